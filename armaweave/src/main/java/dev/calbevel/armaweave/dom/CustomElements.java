package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;

/**
 * Bridge from the core DOM to custom-element lifecycle callbacks. The runtime
 * supplies the implementation.
 */
public interface CustomElements {

    /** An element with a custom name was created. */
    void created(Element element, boolean parserCreated);

    /** A custom element was inserted into a document. */
    void connected(Element element);

    /** A custom element was removed from a document. */
    void disconnected(Element element);

    /** A custom element was adopted into a new document. */
    void adopted(Element element, Document oldDocument, Document newDocument);

    /** An observed attribute changed on a custom element. */
    void attributeChanged(Element element, String name, String oldValue, String newValue);

    /** A reaction callback threw. */
    default void reactionError(Element element, RuntimeException error) {
    }
}
