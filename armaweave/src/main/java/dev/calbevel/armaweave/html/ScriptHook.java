/*
 * Lets the host run scripts and page lifecycle events for a parse. ParseSession calls classic for
 * scripts that run now and deferred for the rest, then parsingEnded. After deferListDone it calls
 * domContentLoaded, pictures and load, in that order. Only classic and deferred must be
 * implemented; the other methods default to no-ops or null, and the default parsingEnded releases
 * DOMContentLoaded at once.
 */
package dev.calbevel.armaweave.html;

import dev.calbevel.armaweave.dom.Document;

import java.util.concurrent.CompletionStage;

/**
 * The host's script-scheduling callback — the parser hands scripts off and the
 * host decides how and when they run.
 */
public interface ScriptHook {

    /** Called with the session the hook serves; a no-op by default. */
    default void attach(ParseSession session) {
    }

    /** Notified when a document is created; a no-op by default. */
    default void documentCreated(Document document) {
    }

    /**
     * A classic script that must run now. Returns a stage to await before parsing
     * on, or {@code null} if the script ran synchronously; a pending stage pauses
     * the parser.
     */
    CompletionStage<Void> classic(ScriptRef ref);

    /** A deferred script: a module, or an external with {@code async} or {@code defer}. */
    void deferred(ScriptRef ref);

    /**
     * A stage the parser awaits for blocking stylesheets before the next classic
     * script, or {@code null} when nothing blocks.
     */
    default CompletionStage<Void> sheetsBlockingScripts() {
        return null;
    }

    /**
     * Parsing reached the end. The host must eventually call
     * {@link ParseSession#deferListDone()}; by default it does so at once.
     */
    default void parsingEnded(ParseSession session) {
        // A host that overrides this and never calls deferListDone never receives domContentLoaded
        // or load.
        session.deferListDone();
    }

    /** Called once, posted as a task, when {@code DOMContentLoaded} is due. */
    default void domContentLoaded() {
    }

    /**
     * Work after {@code DOMContentLoaded} that {@code load} waits for, or
     * {@code null} if there is none.
     */
    default CompletionStage<Void> pictures() {
        return null;
    }

    /** Called, posted as a task, once pictures and stylesheets have settled. */
    default void load() {
    }
}
