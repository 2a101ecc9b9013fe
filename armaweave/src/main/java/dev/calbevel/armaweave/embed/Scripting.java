package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.dom.Document;

/**
 * Opens the scripting context of a document.
 */
@FunctionalInterface
public interface Scripting {

    /**
     * Open the document's scripting context in the given environment.
     *
     * @param document the document
     * @param environment the document's scripting environment
     * @return the document's scripts
     */
    DocumentScripts open(Document document, ScriptEnvironment environment);
}
