/*
 * Picks a closing page's resource fate from two flags.
 */
package dev.calbevel.armalib.ui.surface;

/** What happens to a closing page's resources. */
enum PageDisposal {
    /** The page is still current: its resources stay. */
    KEEP,
    /** A child of this page took over: the resources go with it. */
    FOLLOW_CHILD,
    /** Neither: the resources are freed. */
    FREE;

    static PageDisposal of(boolean isOpen, boolean replacementHereNext) {
        // An open page keeps its resources even when a replacement comes next.
        if (isOpen) return KEEP;
        return replacementHereNext ? FOLLOW_CHILD : FREE;
    }
}
