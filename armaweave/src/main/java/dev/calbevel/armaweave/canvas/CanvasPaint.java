/*
 * A sealed family of three paint sources: solid, gradient and pattern. GradientBuilder gathers
 * stops one by one, keeps them sorted as they arrive, and snapshot turns them into an
 * immutable-sized Gradient whose arrays no longer share storage with the builder.
 */
package dev.calbevel.armaweave.canvas;

import java.util.Arrays;

/**
 * A resolved paint source: a solid color, a gradient, or a picture texture.
 * Transform matrices are the six affine doubles
 * {@code [m00, m10, m01, m11, m02, m12]}. {@link Gradient#g()} per kind:
 * {@code LINEAR} → {x0, y0, x1, y1}; {@code RADIAL} → {sx, sy, r0, ex, ey, r1};
 * {@code CONIC} → {rotation, x, y}.
 */
public sealed interface CanvasPaint {

    record Solid(int argb) implements CanvasPaint {}

    record Gradient(int kind, double[] g, double[] offsets, int[] argb)
            implements CanvasPaint {
        public static final int LINEAR = 0, RADIAL = 1, CONIC = 2;
    }

    /**
     * A picture texture. {@code m} is the pattern's transform, applied before
     * the device transform when painted.
     */
    record Pattern(CanvasImage image, boolean repeatX, boolean repeatY, double[] m)
            implements CanvasPaint {}

    /**
     * Collects color stops in offset order; {@link #snapshot} hands out an
     * isolated copy.
     */
    final class GradientBuilder {
        private final int kind;
        private final double[] g;
        /**
         * Parallel arrays of capacity 4, grown by doubling; only the first n entries are live.
         */
        private double[] offsets = new double[4];
        private int[] colours = new int[4];
        private int n;

        public GradientBuilder(int kind, double... geometry) {
            this.kind = kind;
            // The geometry is cloned so later changes to the caller's array do not reach the
            // builder.
            this.g = geometry.clone();
        }

        /** Insert in offset order; an equal offset goes in arrival order. */
        public void addColorStop(double offset, int argb) {
            if (n == offsets.length) {
                offsets = java.util.Arrays.copyOf(offsets, n * 2);
                colours = java.util.Arrays.copyOf(colours, n * 2);
            }
            // This scans back only past strictly larger offsets, so a repeated offset lands after
            // its equals; for example, adding 0.5 to [0, 0.5, 1] inserts at index 2.
            int at = n;
            while (at > 0 && offsets[at - 1] > offset) at--;
            System.arraycopy(offsets, at, offsets, at + 1, n - at);
            System.arraycopy(colours, at, colours, at + 1, n - at);
            offsets[at] = offset;
            colours[at] = argb;
            n++;
        }

        public Gradient snapshot() {
            // Copies are trimmed to n, so further addColorStop calls on the builder do not alter a
            // gradient already handed out.
            return new Gradient(kind, g.clone(),
                    java.util.Arrays.copyOf(offsets, n),
                    java.util.Arrays.copyOf(colours, n));
        }
    }
}
