/*
 * Describes a browsing context as a node in a frame tree. parent links upward, child finds the
 * frame held by a given container node, and scriptData carries an engine value that the navigable
 * only stores. The opener, target name and disowning have no-op defaults. A minimal implementation
 * therefore has no opener, and a name passed to targetName(String) is not read back by
 * targetName(), which stays empty.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.dom.Document;

/**
 * A browsing context, such as the one an {@code <iframe>} holds: its place in the
 * frame tree, its container node, its document, and data the engine keeps for it.
 */
public interface Navigable {

    /** The frame above this one, or {@code null} at the top of the tree. */
    Navigable parent();

    /** The container node of this frame. */
    Object container();

    /** The document inside the frame. */
    Document document();

    /** The child frame held inside {@code container}, or {@code null}. */
    Navigable child(final Object container);

    /** Whether this navigable is closed. */
    boolean closed();

    /** The context this one was opened from; {@code null} by default. */
    default Navigable opener() {
        return null;
    }

    /** The frame's target name; empty by default. */
    default String targetName() {
        return "";
    }

    default void targetName(final String name) {
        // The default carries no name, so there is nothing to record.
    }

    /** Severs opener references to this navigable. */
    default void disownOpener() {
        // Nothing to disown by default.
    }

    /** Registers {@code callback} to run for this frame's children. */
    void onChildren(final Runnable callback);

    /** Data the engine stores for this frame; not read by the navigable itself. */
    Object scriptData();

    void scriptData(final Object data);
}
