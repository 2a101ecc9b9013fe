/*
 * Walks from a box up through its parents and fails on the first check that trips, with each check
 * switched on or off by its flag.
 */
package dev.calbevel.armaweave.page;

/** Visibility checks for boxes. A box counts as visible if it has a style, isn't hidden, isn't under
 *  opacity 0, and isn't under a content-visibility: auto box that is away from the screen. */
final class CheckVisibility {
    private CheckVisibility() {}

    /** True when box is visible. opacity enables the opacity-0 check along the ancestor chain, visibility
     *  the hidden check of the box itself, and autoSkipped the on-screen test of content-visibility: auto
     *  ancestors. */
    static boolean check(PageView pv, Box box, boolean opacity, boolean visibility, boolean autoSkipped) {
        if (box == null || box.style == null) return false;
        if (visibility && box.computed().hidden) return false;
        for (Box at = box; at != null; at = at.parent) {
            // Unstyled ancestors are skipped, and the walk goes on past them.
            if (at.style == null) continue;
            if (opacity && at.computed().opacity == 0f) return false;
            // The box itself is exempt; only an auto ancestor that is off screen hides it.
            if (autoSkipped && at != box
                    && "auto".equals(at.computed().get("content-visibility")) && !onScreen(pv, at)) {
                return false;
            }
        }
        return true;
    }

    private static boolean onScreen(PageView pv, Box box) {
        Box.Bounds bounds = pv.borderUnion(box);
        // Any overlap with the view counts: x = -50, w = 40 ends at -10, so it fails x + w > 0 and
        // is off screen; null bounds also count as off screen.
        return bounds != null && bounds.x() < pv.viewWidth() && bounds.y() < pv.viewHeight()
                && bounds.x() + bounds.w() > 0 && bounds.y() + bounds.h() > 0;
    }
}
