/*
 * Classifies a window-relative point as a resize edge or corner, a drag area, or normal. The
 * border band is checked first, when the window is resizable. After that, the layers published
 * through layers() are scanned top-down, and the first whose bounds contain the point decides
 * through its stride-5 drag rects. The layer list sits in a volatile field replaced whole, so at()
 * reads a consistent list while another thread publishes a new one.
 */
package dev.calbevel.armaweave.host;

import java.util.List;

/**
 * The window hit-test: which resize edge a hover is on, else whether the frontmost view containing
 * it has a drag region there. A mapper feeds {@link #layers} the current stacking order and drag
 * rects, then routes a hover through {@link #at}.
 */
public final class WindowHit {

    /** The resizable border band, in window-logical points. */
    public static final float RESIZE_BORDER = 5f;

    /** A hover classification. */
    public enum Area {
        NORMAL,
        DRAG,
        TOP_LEFT,
        TOP,
        TOP_RIGHT,
        RIGHT,
        BOTTOM_RIGHT,
        BOTTOM,
        BOTTOM_LEFT,
        LEFT
    }

    /** One visible view: its window-logical bounds and its drag regions (stride-5 rects, or null). */
    public record Layer(SurfaceRouter.Rect rect, float[] drag) {

        public Layer {
            // defensive copy: later changes to the caller's array don't show here
            drag = drag == null ? null : drag.clone();

        }

    }

    /** The visible layers, bottom-to-top. */
    private volatile List<Layer> layers = List.of();

    /** Replaces the layer list. */
    public void layers(List<Layer> bottomToTop) {
        // List.copyOf takes a snapshot the caller cannot change later; a null list or null element
        // throws.
        this.layers = List.copyOf(bottomToTop);
    }

    /**
     * The resize edge or corner at the point when resizable, else DRAG where the frontmost layer
     * containing the point has a drag rect claiming it, else NORMAL.
     */
    public Area at(float x, float y, float width, float height, boolean resizable) {
        if (resizable) {
            Area edge = edge(x, y, width, height);

            if (edge != Area.NORMAL) {
                return edge;

            }
        }

        List<Layer> all = layers;

        // The scan runs from the end of the list, so the topmost layer containing the point
        // decides and the layers below it are not consulted.
        for (int i = all.size() - 1; i >= 0; i--) {
            Layer layer = all.get(i);

            if (!layer.rect().contains(x, y)) {
                continue;

            }

            // A containing layer with no drag rects answers NORMAL, even if a layer beneath it
            // would drag.
            if (layer.drag() == null) {
                return Area.NORMAL;

            }

            // Drag rects are in the layer's own coordinates, so the point is shifted by the
            // layer's origin first.
            return drag(layer.drag(), x - layer.rect().x(), y - layer.rect().y()) ? Area.DRAG : Area.NORMAL;
        }

        return Area.NORMAL;
    }

    /**
     * Whether a drag rect claims {@code (x, y)} — rect {@code i} sits at {@code 5i}, drag flag at
     * {@code 5i+4}; the last rect containing the point decides.
     */
    static boolean drag(float[] rects, float x, float y) {
        // The scan runs backward, so a later rect overrides an earlier one that overlaps it; only
        // a flag of exactly 1 means drag. A trailing partial rect of fewer than 5 floats is never
        // read.
        for (int i = rects.length - 5; i >= 0; i -= 5) {
            if (x >= rects[i] && x < rects[i] + rects[i + 2] && y >= rects[i + 1] && y < rects[i + 1] + rects[i + 3]) {
                return rects[i + 4] == 1f;

            }
        }

        return false;
    }

    /** The resize edge or corner the point lies on, else {@code NORMAL}; points outside the window are {@code NORMAL}. */
    private static Area edge(float x, float y, float width, float height) {
        if ((x < 0) || (y < 0) || x >= width || y >= height) {
            return Area.NORMAL;

        }

        float b = RESIZE_BORDER;

        // Example with width 800 and height 600: (3, 8) is in the left band and within 10 of the
        // top, so it is TOP_LEFT; (3, 20) is LEFT; (400, 597) is BOTTOM.
        float c = 2 * b;

        boolean left = x < b;

        boolean right = x >= width - b;

        boolean top = y < b;

        boolean bottom = y >= height - b;

        if (!left && !right && !top && !bottom) {
            return Area.NORMAL;

        }

        // A corner is one axis in the border band and the other within twice its width; corners
        // are checked before the single edges.
        boolean nearLeft = x < c;

        boolean nearRight = x >= width - c;

        boolean nearTop = y < c;

        boolean nearBottom = y >= height - c;

        if ((top && nearLeft) || (left && nearTop)) {
            return Area.TOP_LEFT;

        }

        if ((top && nearRight) || (right && nearTop)) {
            return Area.TOP_RIGHT;

        }

        if ((bottom && nearLeft) || (left && nearBottom)) {
            return Area.BOTTOM_LEFT;

        }

        if ((bottom && nearRight) || (right && nearBottom)) {
            return Area.BOTTOM_RIGHT;

        }

        if (top) {
            return Area.TOP;

        }

        if (bottom) {
            return Area.BOTTOM;

        }

        // At this point only the left or right band is hit without any corner, so false for left
        // means RIGHT.
        return left ? Area.LEFT : Area.RIGHT;
    }

}
