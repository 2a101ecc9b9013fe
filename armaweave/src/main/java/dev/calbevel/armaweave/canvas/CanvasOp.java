/*
 * An immutable record of one drawing command. Each static factory fills only the fields its kind
 * uses and leaves the rest null, zero or false. FILL, STROKE and CLEAR carry device-space geometry
 * and a draw state. PUT carries pixels, a position and a dirty rect under the initial state.
 */
package dev.calbevel.armaweave.canvas;

/**
 * One retained canvas command: device-space geometry, the op's
 * {@link DrawState} snapshot, its paint or stroke, and (for PUT) the pixels,
 * position and dirty rect.
 */
public final class CanvasOp {

    public enum Kind { FILL, STROKE, CLEAR, PUT }

    /** A recorded stroke. */
    public record Stroke(double width, int cap, int join, double miter,
                         double[] dash, double dashOffset) {
        /**
         * Cap and join codes are plain ints, and which value means what is fixed only by these
         * constants.
         */
        public static final int CAP_BUTT = 0, CAP_ROUND = 1, CAP_SQUARE = 2;
        public static final int JOIN_ROUND = 0, JOIN_BEVEL = 1, JOIN_MITER = 2;
    }

    public final Kind kind;
    /** The draw state this op lands with. */
    public final DrawState state;
    /** Device-space coverage geometry (FILL/STROKE/CLEAR). */
    public final CanvasPath path;
    /** Fill rule; stroked geometry uses nonzero. */
    public final boolean evenOdd;
    public final CanvasPaint paint;
    public final Stroke stroke;

    /** PUT: where the pixels are stamped. */
    public final int x, y;
    /** PUT: the dirty rect (dirtyX, dirtyY, dirtyW, dirtyH); all zero when none
     * was given. */
    public final int dirtyX, dirtyY, dirtyW, dirtyH;

    /** PUT: the pixels to stamp. */
    public final CanvasImage pixels;
    /** Sample out-of-image texels clamped to the nearest edge texel instead of
     * transparent. */
    public final boolean clamp;

    /**
     * When dirty is non-null it must hold at least four entries, read as x, y, w, h.
     */
    private CanvasOp(Kind kind, DrawState state, CanvasPath path, boolean evenOdd,
            CanvasPaint paint, Stroke stroke, CanvasImage pixels, int x, int y,
            int[] dirty, boolean clamp) {
        this.kind = kind;
        this.state = state;
        this.path = path;
        this.evenOdd = evenOdd;
        this.paint = paint;
        this.stroke = stroke;
        this.pixels = pixels;
        this.clamp = clamp;
        this.x = x;
        this.y = y;
        // A null dirty rect leaves all four fields zero, so a zero width and height is how "no
        // rect given" shows.
        this.dirtyX = dirty == null ? 0 : dirty[0];
        this.dirtyY = dirty == null ? 0 : dirty[1];
        this.dirtyW = dirty == null ? 0 : dirty[2];
        this.dirtyH = dirty == null ? 0 : dirty[3];
    }

    public static CanvasOp fill(DrawState s, CanvasPath devicePath, boolean evenOdd, CanvasPaint paint) {
        return new CanvasOp(Kind.FILL, s, devicePath, evenOdd, paint, null, null, 0, 0, null, false);
    }

    /**
     * A nonzero {@link Kind#FILL} of {@code devicePath} with a
     * {@link CanvasPaint.Pattern}, sampling out-of-image texels clamped to the
     * edge.
     */
    public static CanvasOp image(DrawState s, CanvasPath devicePath,
            CanvasPaint.Pattern picture) {
        // Always nonzero, and the only factory that sets clamp, so edge texels extend past the
        // picture instead of fading to transparent.
        return new CanvasOp(Kind.FILL, s, devicePath, false, picture, null, null, 0, 0,
                null, true);
    }

    public static CanvasOp stroke(DrawState s, CanvasPath devicePath, CanvasPaint paint, Stroke stroke) {
        // evenOdd is forced false because stroked outlines are filled with the nonzero rule.
        return new CanvasOp(Kind.STROKE, s, devicePath, false, paint, stroke, null, 0, 0, null, false);
    }

    public static CanvasOp clear(DrawState s, CanvasPath devicePath) {
        // CLEAR has no paint; only its geometry and state are recorded.
        return new CanvasOp(Kind.CLEAR, s, devicePath, false, null, null, null, 0, 0, null, false);
    }

    /**
     * @param dirty a {x, y, w, h} rect, or null for none
     */
    public static CanvasOp put(CanvasImage pixels, int x, int y, int[] dirty) {
        // PUT ignores the current draw state and always records DrawState.INITIAL with no path.
        return new CanvasOp(Kind.PUT, DrawState.INITIAL, null, false, null, null, pixels, x, y, dirty, false);
    }
}
