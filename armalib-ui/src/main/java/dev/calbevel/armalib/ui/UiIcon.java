/*
 * Icons are defined as resolution-free vector art on a 24-unit grid and turned into per-pixel
 * coverage on demand. The static factories (poly, arc, box, arrowHead, capsule, disc) each return
 * a Shape that tests whether a grid point is inside it. A Builder collects layers, where each
 * layer is shapes to cover minus shapes to punch out, and of validates the name, runs the build
 * callback and freezes the layers. rasterise asks contains for sixteen points per pixel, which
 * unions the layers. The catalogue constants are built at class initialisation, so NAME must stay
 * declared above them or of would see it null.
 */
package dev.calbevel.armalib.ui;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;
import java.util.regex.Pattern;

/**
 * A named glyph icon, held as shapes on a {@link #GRID} by {@link #GRID} grid rather
 * than as pixels.
 *
 * <p>Rendering rasterises against the requested size, giving a coverage value per pixel
 * rather than a colour.
 */
public final class UiIcon {

    /**
     * The grid the glyphs are laid out on, in logical units.
     */
    public static final double GRID = 24.0;

    /**
     * matches() must cover the whole name, and the + makes an empty name fail.
     */
    private static final Pattern NAME = Pattern.compile("[a-z0-9_/.-]+");

    /**
     * Samples per pixel along each axis, so sixteen samples per pixel.
     */
    private static final int SAMPLES = 4;

    private final String name;
    private final List<Layer> layers;

    private UiIcon(String name, List<Layer> layers) {
        this.name = name;
        // List.copyOf freezes the layers, so later calls on a builder the callback kept cannot
        // change a finished icon.
        this.layers = List.copyOf(layers);
    }

    /**
     * An icon from a build of {@link Shape}s.
     *
     * @param name the icon's name; lower case letters, digits and {@code _ / . -}
     */
    public static UiIcon of(String name, UnaryOperator<Builder> build) {
        // A null name fails here with a NullPointerException before any pattern test.
        if (!NAME.matcher(Objects.requireNonNull(name, "name")).matches()) {
            throw new IllegalArgumentException(
                    "an icon name is lower case letters, digits and _ / . -: '" + name + "'");
        }
        // The layers come from the builder the callback returns, which may differ from the fresh
        // one passed in, as long as it is not null.
        return new UiIcon(name, build.apply(new Builder()).layers);
    }

    public String name() {
        return name;
    }

    /**
     * A {@code size} by {@code size} grid of coverage, 0 to 255 per cell.
     *
     * <p>Rasterised by supersampling each pixel on a four by four grid, so the edges are
     * smooth rather than stepped.
     *
     * @param size the grid's side, in pixels
     */
    public int[] rasterise(int size) {
        // A size of 0 yields an empty array and skips the loops, so the infinite unit is never
        // used.
        var alpha = new int[size * size];
        var unit = GRID / size;

        for (var py = 0; py < size; py++) {
            for (var px = 0; px < size; px++) {
                var inside = 0;

                for (var sy = 0; sy < SAMPLES; sy++) {
                    // Each sample sits at the centre of its sub-cell; at size 24 the unit is 1, so
                    // row 0 samples y = 0.125, 0.375, 0.625 and 0.875.
                    var y = (py + (sy + 0.5) / SAMPLES) * unit;
                    for (var sx = 0; sx < SAMPLES; sx++) {
                        var x = (px + (sx + 0.5) / SAMPLES) * unit;

                        if (contains(x, y)) {
                            inside++;
                        }
                    }
                }

                // Adding half of sixteen before dividing rounds to nearest: 16 hits give (4080 +
                // 8) / 16 = 255, 8 give 128, 1 gives 16, and 0 gives 0.
                alpha[py * size + px] = (inside * 255 + SAMPLES * SAMPLES / 2) / (SAMPLES * SAMPLES);
            }
        }

        return alpha;
    }

    /**
     * Whether a grid point lies on the icon: covered where added, not where punched out.
     */
    private boolean contains(double x, double y) {
        // Layers are a plain union, so a layer's holes never cut into other layers, and their
        // order does not change the result.
        for (var layer : layers) {
            if (layer.contains(x, y)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public String toString() {
        return "UiIcon[" + name + "]";
    }

    /**
     * A point set, tested against a point on the grid.
     */
    public interface Shape {

        boolean contains(double x, double y);

    }

    /**
     * One drawing operation: shapes to cover, and shapes to punch out of them.
     */
    private record Layer(List<Shape> add, List<Shape> holes) {

        /**
         * A layer with no cover shapes never contains anything, whatever its holes.
         */
        boolean contains(double x, double y) {
            var in = false;
            for (var shape : add) {
                if (shape.contains(x, y)) {
                    in = true;
                    break;
                }
            }

            if (!in) {
                return false;
            }

            for (var hole : holes) {
                if (hole.contains(x, y)) {
                    return false;
                }
            }

            return true;
        }

    }

    /**
     * Builds an icon from its operations.
     */
    public static final class Builder {

        /**
         * Each add or layer call appends exactly one layer.
         */
        private final List<Layer> layers = new ArrayList<>();

        /**
         * Covers the shape.
         */
        public Builder add(Shape shape) {
            // A single shape with no holes.
            layers.add(new Layer(List.of(shape), List.of()));
            return this;
        }

        /**
         * Covers {@code add}, then punches {@code holes} out of it, as one operation.
         */
        public Builder layer(List<Shape> add, List<Shape> holes) {
            // The holes cut only this layer's cover shapes, which is why frames with a cut-out are
            // drawn this way while their other parts are separate adds.
            layers.add(new Layer(add, holes));
            return this;
        }

    }

    // ---- shapes ----

    /**
     * A straight-edged polygon, tested with the non-zero winding rule.
     */
    public static Shape poly(double... xy) {
        // The lambda keeps the varargs array itself, and an odd trailing number is ignored because
        // n is length / 2.
        return (x, y) -> {
            var winding = 0;
            var n = xy.length / 2;

            for (var i = 0; i < n; i++) {
                var x0 = xy[2 * i];
                var y0 = xy[2 * i + 1];
                var x1 = xy[2 * ((i + 1) % n)];
                var y1 = xy[2 * ((i + 1) % n) + 1];

                // The sign of this cross product shows which side of the edge (x0, y0) to (x1, y1)
                // the point is on.
                var side = (x1 - x0) * (y - y0) - (x - x0) * (y1 - y0);

                // The half-open test y0 <= y < y1 counts a vertex lying exactly on the point's row
                // once, not twice, with upward and downward crossings cancelling each other.
                if (y0 <= y) {
                    if (y1 > y && side > 0) {
                        winding++;
                    }
                } else {
                    if (y1 <= y && side < 0) {
                        winding--;
                    }
                }
            }

            // Any non-zero winding is inside, so overlapping or self-crossing outlines stay
            // filled.
            return winding != 0;
        };
    }

    /**
     * The band of {@code halfWidth} around a sweep of circle.
     *
     * @param cx the circle's centre x
     * @param cy the circle's centre y
     * @param radius the radius to the band's centre
     * @param halfWidth half the band's thickness
     * @param fromDegrees where the sweep starts, measured from east
     * @param toDegrees where the sweep ends; a sweep of 360 or more is a full turn
     */
    public static Shape arc(double cx, double cy, double radius, double halfWidth, double fromDegrees, double toDegrees) {
        return (x, y) -> {
            var dx = x - cx;
            var dy = y - cy;

            var distance = Math.sqrt(dx * dx + dy * dy);
            // The radial band is tested first, so the angle is only worked out for points near the
            // ring.
            if (Math.abs(distance - radius) > halfWidth) {
                return false;
            }

            // atan2 gives -180 to 180 degrees, with angles growing toward +y.
            var degrees = Math.toDegrees(Math.atan2(dy, dx));
            var sweep = toDegrees - fromDegrees;

            // Only the difference counts, so 0 to 360 and -90 to 270 are both full rings.
            if (sweep >= 360) {
                return true;
            }

            // The offset from the start is folded into 0 to 360; for the arc -60 to 200 (sweep
            // 260) a point at -90 gives ((-30 % 360) + 360) % 360 = 330, outside, while one at 0
            // gives 60, inside. When toDegrees is below fromDegrees the sweep is negative and no
            // point matches.
            var from = ((degrees - fromDegrees) % 360 + 360) % 360;
            return from <= sweep;
        };
    }

    /**
     * A rounded box.
     */
    public static Shape box(double x0, double y0, double x1, double y1, double radius) {
        return (x, y) -> {
            // Points outside the outer rectangle are rejected before the corner test.
            if (x < x0 || x > x1 || y < y0 || y > y1) {
                return false;
            }

            // The point is clamped into the rectangle shrunk by radius, and it is inside if it
            // lies within radius of that clamp; for box(6, 6, 18, 18, 2), (6.5, 6.5) clamps to (8,
            // 8) at distance² 4.5 > 4 and falls in the rounded-off corner, while (10, 6.5) clamps
            // to (10, 8) at 2.25 and is inside. A radius of 0 gives a square-cornered box.
            var cx = Math.max(x0 + radius, Math.min(x1 - radius, x));
            var cy = Math.max(y0 + radius, Math.min(y1 - radius, y));

            return (x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius;
        };
    }

    /**
     * A filled triangular arrowhead, point at {@code (tipX, tipY)}.
     *
     * @param dx the head's direction, need not be a unit vector
     * @param dy see {@code dx}
     * @param length how far the head runs back from the tip
     * @param halfWidth half the head's width at its base
     */
    public static Shape arrowHead(double tipX, double tipY, double dx, double dy, double length, double halfWidth) {
        // The direction is normalised so length and halfWidth are in grid units whatever its
        // scale.
        var norm = Math.hypot(dx, dy);
        var ux = dx / norm;
        var uy = dy / norm;

        // The centre of the base lies length back from the tip along the direction.
        var baseX = tipX - ux * length;
        var baseY = tipY - uy * length;

        // (-uy, ux) is perpendicular to the direction; for tip (20, 6.5), direction (1, 0), length
        // 4.6 and halfWidth 3.1 the base centre is (15.4, 6.5) and its corners are (15.4, 9.6) and
        // (15.4, 3.4).
        return poly(
                tipX, tipY,
                baseX - uy * halfWidth, baseY + ux * halfWidth,
                baseX + uy * halfWidth, baseY - ux * halfWidth);
    }

    /**
     * A round-capped stroke - the points within {@code radius} of a segment.
     */
    public static Shape capsule(double x0, double y0, double x1, double y1, double radius) {
        var dx = x1 - x0;
        var dy = y1 - y0;
        // This is the squared length, which keeps the projection below free of a square root.
        var length = dx * dx + dy * dy;

        return (x, y) -> {
            // t is the point's projection onto the segment, clamped to 0..1 so the nearest point
            // stays on it; for capsule(5, 13.5, 5, 10, 1.1) the point (5, 15) projects to -0.43,
            // clamps to (5, 13.5), and at distance 1.5 lies outside. A zero-length segment makes
            // this a disc around (x0, y0).
            var t = length == 0 ? 0 : Math.max(0, Math.min(1, ((x - x0) * dx + (y - y0) * dy) / length));
            var ex = x - (x0 + t * dx);
            var ey = y - (y0 + t * dy);

            return ex * ex + ey * ey <= radius * radius;
        };
    }

    /**
     * A filled circle.
     */
    public static Shape disc(double cx, double cy, double radius) {
        return (x, y) -> (x - cx) * (x - cx) + (y - cy) * (y - cy) <= radius * radius;
    }

    /**
     * The two looped arrows shared by repeat and repeat one.
     */
    private static Builder repeat(Builder icon) {
        // The same builder is returned, so callers can chain more shapes after it, as REPEAT_ONE
        // does.
        return icon
                .add(capsule(5, 13.5, 5, 10, 1.1))
                .add(arc(8.5, 10, 3.5, 1.1, 180, 270))
                .add(capsule(8.5, 6.5, 16, 6.5, 1.1))
                .add(arrowHead(20, 6.5, 1, 0, 4.6, 3.1))
                .add(capsule(19, 10.5, 19, 14, 1.1))
                .add(arc(15.5, 14, 3.5, 1.1, 0, 90))
                .add(capsule(15.5, 17.5, 8, 17.5, 1.1))
                .add(arrowHead(4, 17.5, -1, 0, 4.6, 3.1));
    }

    /**
     * A gear: the hub disc and eight teeth, with the axle hole cut back out of them in
     * the same operation.
     */
    private static Builder gear(Builder icon) {
        var body = new ArrayList<Shape>();
        body.add(disc(12, 12, 6.6));

        for (var i = 0; i < 8; i++) {
            // Eight teeth, one every 45 degrees around the centre (12, 12).
            var angle = Math.toRadians(i * 45);
            var ux = Math.cos(angle);
            var uy = Math.sin(angle);
            var inner = 5.5;
            var outer = 9.8;
            var half = 1.7;

            // Each tooth is a rectangle running radially from 5.5 to 9.8, offset by 1.7 either
            // side along the perpendicular (-uy, ux).
            body.add(poly(
                    12 + ux * inner - uy * half, 12 + uy * inner + ux * half,
                    12 + ux * outer - uy * half, 12 + uy * outer + ux * half,
                    12 + ux * outer + uy * half, 12 + uy * outer - ux * half,
                    12 + ux * inner + uy * half, 12 + uy * inner - ux * half));
        }

        // Hub and teeth share one layer, so the axle hole is cut out of all of them at once.
        return icon.layer(body, List.of(disc(12, 12, 2.9)));
    }

    // ---- catalogue ----

    public static final UiIcon PLAY = of("play", icon -> icon.add(poly(8, 5, 19, 12, 8, 19)));

    public static final UiIcon PAUSE = of("pause", icon -> icon
            .add(box(6.5, 5, 10.5, 19, 1))
            .add(box(13.5, 5, 17.5, 19, 1)));

    public static final UiIcon STOP = of("stop", icon -> icon.add(box(6, 6, 18, 18, 2)));

    public static final UiIcon NEXT = of("next", icon -> icon
            .add(poly(5.5, 6, 15, 12, 5.5, 18))
            .add(box(15.5, 6, 18.5, 18, 1)));

    /**
     * Shuffle: two traces crossing into arrowheads at top-right and bottom-right. The
     * second trace is broken where it crosses the first.
     */
    public static final UiIcon SHUFFLE = of("shuffle", icon -> icon
            .add(capsule(4, 17.5, 15.2, 7.3, 1.1))
            .add(arrowHead(19.5, 4.5, 1, -0.93, 6.4, 3.4))
            .add(capsule(4, 6.5, 8.2, 10.4, 1.1))
            .add(capsule(11.4, 13.4, 15.2, 16.9, 1.1))
            .add(arrowHead(19.5, 19.5, 1, 0.93, 6.4, 3.4)));

    public static final UiIcon REPEAT = of("repeat", UiIcon::repeat);

    /**
     * Repeat, with a figure one in the middle.
     */
    public static final UiIcon REPEAT_ONE = of("repeat_one", icon -> repeat(icon)
            .add(box(11.3, 9.8, 12.9, 14.6, 0.3))
            .add(capsule(10.2, 10.9, 12.1, 9.8, 0.8)));

    /**
     * Each arc spans -55 to 55 degrees, a sweep of 110 centred on +x.
     */
    public static final UiIcon VOLUME = of("volume", icon -> icon
            .add(box(3, 9, 7, 15, 0.6))
            .add(poly(6, 9, 11.5, 4.5, 11.5, 19.5, 6, 15))
            .add(arc(11.5, 12, 4.4, 1.05, -55, 55))
            .add(arc(11.5, 12, 8.2, 1.05, -55, 55)));

    public static final UiIcon VOLUME_OFF = of("volume_off", icon -> icon
            .add(box(3, 9, 7, 15, 0.6))
            .add(poly(6, 9, 11.5, 4.5, 11.5, 19.5, 6, 15))
            .add(capsule(15, 9, 21, 15, 1.05))
            .add(capsule(21, 9, 15, 15, 1.05)));

    /**
     * A box radius of 0 gives a plain stem rectangle.
     */
    public static final UiIcon MUSIC = of("music", icon -> icon
            .add(disc(8.5, 17, 3.3))
            .add(box(10.6, 4, 12.6, 17, 0.0))
            .add(poly(12.6, 4, 18.5, 6.5, 18.5, 9.6, 12.6, 7.1)));

    public static final UiIcon QUEUE = of("queue", icon -> icon
            .add(box(3.5, 5.5, 16, 7.5, 1))
            .add(box(3.5, 10.5, 16, 12.5, 1))
            .add(box(3.5, 15.5, 10.5, 17.5, 1))
            .add(poly(13.5, 13.5, 20.5, 17.5, 13.5, 21.5)));

    /**
     * Only the screen frame carries the cut-out; the stand and base are separate layers, so the
     * hole cannot touch them.
     */
    public static final UiIcon DISPLAY = of("display", icon -> icon
            .layer(List.of(box(2.5, 4, 21.5, 17, 1.8)), List.of(box(4.6, 6.1, 19.4, 14.9, 0.4)))
            .add(box(11, 17, 13, 19.6, 0.0))
            .add(box(7.5, 19.4, 16.5, 21, 0.8)));

    /**
     * A speaker: cabinet, a ring driver with a hub disc, and a tweeter above it.
     */
    public static final UiIcon SPEAKER = of("speaker", icon -> icon
            .layer(List.of(box(5.5, 2.5, 18.5, 21.5, 2.2)), List.of(box(7.4, 4.4, 16.6, 19.6, 1)))
            .add(arc(12, 14.6, 3.3, 1.05, 0, 360))
            .add(disc(12, 14.6, 1.0))
            .add(disc(12, 8.2, 1.5)));

    public static final UiIcon SETTINGS = of("settings", UiIcon::gear);

    /**
     * The shackle arc from 180 to 360 keeps the half with y below 10.5: a point straight toward -y
     * is at -90 degrees, which folds to 90, inside the 180 sweep.
     */
    public static final UiIcon LOCK = of("lock", icon -> icon
            .layer(List.of(box(5.5, 10.5, 18.5, 20.5, 1.8)), List.of(disc(12, 14.4, 1.6), box(11.3, 14.4, 12.7, 17.6, 0.3)))
            .add(arc(12, 10.5, 4.2, 1.15, 180, 360)));

    /**
     * The shackle is raised to 7.2, and one leg at x = 7.8 (the arc's left end) reaches down into
     * the body, leaving the right side open.
     */
    public static final UiIcon UNLOCK = of("unlock", icon -> icon
            .layer(List.of(box(5.5, 10.5, 18.5, 20.5, 1.8)), List.of(disc(12, 14.4, 1.6), box(11.3, 14.4, 12.7, 17.6, 0.3)))
            .add(arc(12, 7.2, 4.2, 1.15, 180, 360))
            .add(capsule(7.8, 7.2, 7.8, 10.8, 1.15)));

    public static final UiIcon CLOSE = of("close", icon -> icon
            .add(capsule(6.5, 6.5, 17.5, 17.5, 1.3))
            .add(capsule(17.5, 6.5, 6.5, 17.5, 1.3)));

    public static final UiIcon PLUS = of("plus", icon -> icon
            .add(box(11, 5, 13, 19, 1))
            .add(box(5, 11, 19, 13, 1)));

    public static final UiIcon FOLDER = of("folder", icon -> icon
            .add(poly(3, 5.5, 9.5, 5.5, 11.5, 7.5, 21, 7.5, 21, 19, 3, 19)));

    public static final UiIcon UP = of("up", icon -> icon
            .add(capsule(6.5, 15, 12, 9.5, 1.4))
            .add(capsule(12, 9.5, 17.5, 15, 1.4)));

    public static final UiIcon DOWN = of("down", icon -> icon
            .add(capsule(6.5, 9, 12, 14.5, 1.4))
            .add(capsule(12, 14.5, 17.5, 9, 1.4)));

    public static final UiIcon CHEVRON_RIGHT = of("chevron_right", icon -> icon
            .add(capsule(9.5, 6.5, 15, 12, 1.4))
            .add(capsule(15, 12, 9.5, 17.5, 1.4)));

    public static final UiIcon SHARE = of("share", icon -> icon
            .add(disc(12, 12, 2.3))
            .add(arc(12, 12, 5.6, 1.1, -50, 50))
            .add(arc(12, 12, 5.6, 1.1, 130, 230))
            .add(arc(12, 12, 9.2, 1.1, -45, 45))
            .add(arc(12, 12, 9.2, 1.1, 135, 225)));

    /**
     * Pop-out: a frame cut open at its top-right corner, with an arrow leaving it.
     */
    public static final UiIcon POPOUT = of("popout", icon -> icon
            .layer(List.of(box(3, 6, 17, 21, 1.8)), List.of(box(4.8, 7.8, 15.2, 19.2, 0.4), box(10, 3, 22, 14, 0.0)))
            .add(capsule(10.5, 13.5, 19.5, 4.5, 1.2))
            .add(capsule(13.5, 4.5, 19.5, 4.5, 1.2))
            .add(capsule(19.5, 4.5, 19.5, 10.5, 1.2)));

    public static final UiIcon CHECK = of("check", icon -> icon
            .add(capsule(5.5, 12.5, 10, 17, 1.4))
            .add(capsule(10, 17, 18.5, 7, 1.4)));

    /**
     * The 260-degree sweep leaves a 100-degree gap, and the arrowhead marks one end of the ring.
     */
    public static final UiIcon RESET = of("reset", icon -> icon
            .add(arc(12, 12, 6.5, 1.15, -60, 200))
            .add(arrowHead(18.2, 5.6, 0.45, -1, 5.0, 3.2)));

    /**
     * The dot and bar are holes in the disc, so they show as uncovered within it.
     */
    public static final UiIcon INFO = of("info", icon -> icon
            .layer(List.of(disc(12, 12, 9)), List.of(disc(12, 7.6, 1.4), box(10.9, 10.4, 13.1, 17.2, 0.6))));

}
