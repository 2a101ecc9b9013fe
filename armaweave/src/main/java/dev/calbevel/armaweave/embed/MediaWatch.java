/*
 * Declares the callbacks a view uses to report changes to its media elements and their removal. It
 * adds two optional hooks with defaults: command delivery, which does nothing, and canPlayType,
 * which answers with an empty string.
 */
package dev.calbevel.armaweave.embed;

/**
 * Subscribes to the media elements of one view: the view reports when an
 * element's state changes and when an element goes away.
 */
public interface MediaWatch {

    /** The element's state changed. */
    void changed(MediaElement element);

    /** The element left the document. */
    void removed(MediaElement element);

    /** Delivers a command for one element. The default ignores it. */
    default void command(final MediaCommand command) {}

    /**
     * Answers {@code canPlayType} for {@code type}. The default is {@code ""},
     * meaning no support is claimed.
     */
    default String canPlayType(final String type) {
        return "";
    }
}
