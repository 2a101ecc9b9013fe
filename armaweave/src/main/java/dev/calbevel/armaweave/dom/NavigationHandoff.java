/*
 * Describes a navigation passed between pages. Leaving is the plain record for the outgoing side,
 * while implementations expose the same route fields and create the view transition run for a
 * given listener.
 */
package dev.calbevel.armaweave.dom;

/**
 * A navigation handed over between pages: its type, the URL and history index it comes
 * from and goes to, and the view transition run for it.
 */
public interface NavigationHandoff {

    /** What a leaving navigation carries. */
    public record Leaving(String type, String from, String entry,
            int fromIndex, int entryIndex, boolean browserUi, boolean crossOriginRedirect) {}

    String type();

    String from();

    String entry();

    int fromIndex();

    int entryIndex();

    /** The view transition run for this navigation, reporting to the given listener. */
    ViewTransitionRun transition(ViewTransitionRun.Listener listener);
}
