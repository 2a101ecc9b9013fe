/*
 * Builds clip outlines in canvas space and rasterizes them into one-byte-per-pixel anti-aliased
 * coverage masks. A layer's box gets circular or elliptical corners, then goes through its
 * projective or affine matrix for backdrop cuts. Clip-shape chains are intersected into a single
 * outline. Projection clips each flattened ring against the divisor plane before dividing. Shaped
 * wraps a chain with its pixel window and compares position-independently, so equal chains at
 * different offsets can share one mask.
 */
package dev.calbevel.armaweave.fx;

import dev.calbevel.armaweave.data.ClipShape;
import dev.calbevel.armaweave.host.RasterBackend;
import dev.calbevel.armaweave.image.Flatten;
import dev.calbevel.armaweave.page.CornerGeometry;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.FlatteningPathIterator;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A layer's clip border as geometry: rounded or elliptical boxes, projected or
 * affine-transformed, or the intersection of a chain of clip shapes, plus their
 * anti-aliased coverage masks. */
public final class BoxShapes {

    private BoxShapes() {}

    /** The backdrop cut of a layer: its local box under the projective matrix if there
     * is one, else under the affine matrix, else the untransformed shape or box. */
    public static Shape backdropCut(RasterBackend.Layer layer) {
        // localBox is read as x, y, w, h.
        float[] lb = layer.localBox;
        float[] m = layer.place.matrix;
        // The projective matrix wins over the affine one; both need a local box to apply to.
        if (lb != null && layer.place.matrix3 != null)
            // Cut in the layer's own frame and map it through the projective matrix.
            return projected(box(layer, lb[0], lb[1], lb[2], lb[3]), layer.place.matrix3);
        if (lb != null && m != null)
            return new AffineTransform(m[0], m[1], m[2], m[3], m[4], m[5])
                    .createTransformedShape(box(layer, lb[0], lb[1], lb[2], lb[3]));
        // Without a local box, the explicit shape rectangle is preferred over the layer box,
        // already in canvas coordinates.
        int[] sh = layer.shape != null ? layer.shape : layer.box;
        return box(layer, sh[0], sh[1], sh[2], sh[3]);
    }

    /** The coverage mask for a pixel window {@code [x,y,w,h]} of the backdrop cut. */
    public static byte[] backdropAlpha(RasterBackend.Layer layer, int x, int y, int w, int h) {
        return alpha(backdropCut(layer), x, y, w, h);
    }

    /** A layer's clip-shape chain together with the pixel window its mask covers. */
    public static final class Shaped {
        private final List<RasterBackend.ShapeClip> shapes;
        private final int x, y, w, h;

        public Shaped(List<RasterBackend.ShapeClip> shapes, int x, int y, int w, int h) {
            // List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list
            // cannot alter equality or hashing.
            this.shapes = List.copyOf(shapes);
            this.x = x; this.y = y; this.w = w; this.h = h;
        }

        /** Equal sizes and shapes, with each shape's translation taken relative to the
         * window origin, so the same chain at another position compares equal. */
        @Override public boolean equals(Object o) {
            // Size and chain length are checked first, so sameChain can index both lists in step.
            return o instanceof Shaped r && r.w == w && r.h == h && r.shapes.size() == shapes.size()
                    && sameChain(r);
        }

        /** Compares the chains shape by shape, translations relative to each origin. */
        private boolean sameChain(Shaped r) {
            for (int i = 0; i < shapes.size(); i++) {
                RasterBackend.ShapeClip a = this.shapes.get(i), b = r.shapes.get(i);
                float[] m = a.map(), n = b.map();
                // The linear parts must match exactly; only the translation is compared relative
                // to the window.
                if (m[0] != n[0] || m[1] != n[1] || m[2] != n[2] || m[3] != n[3]) return false;
                // Computed in double so subtracting the window origin adds no float rounding. For
                // example, translation 105 at x=100 and 205 at x=200 both give 5.
                double tx = (double) m[4] - x, ty = (double) m[5] - y;
                if (tx != (double) n[4] - r.x || ty != (double) n[5] - r.y) return false;
                if (!a.shape().equals(b.shape())) return false;
            }
            return true;
        }

        @Override public int hashCode() {
            // Hashes only the window-relative translation, never the absolute one, so chains that
            // equals treats as the same hash the same.
            int hash = w * 31 + h;
            for (RasterBackend.ShapeClip c : shapes) {
                float[] m = c.map();
                hash = hash * 31 + Float.hashCode(m[0]) + 7 * Float.hashCode(m[3]);
                hash = hash * 31 + Double.hashCode((double) m[4] - x);
                hash = hash * 31 + Double.hashCode((double) m[5] - y);
                hash = hash * 31 + Float.hashCode(c.shape().w()) + 7 * Float.hashCode(c.shape().h());
            }
            return hash;
        }

        /** The window and the coverage mask of the chain's outline. */
        public EffectPasses.Cut cut() {
            // The mask is rasterized on every call; nothing here caches it.
            return new EffectPasses.Cut(new int[]{x, y, w, h},
                    alpha(outline(shapes), x, y, w, h));
        }
    }

    /** The layer's clip-shape chain over its window, or {@code null} when the layer is
     * not clipped or has no shapes. */
    public static Shaped shaped(RasterBackend.Layer layer) {
        RasterBackend.Place p = layer.place;
        // Returns null for an empty chain, so outline never receives an empty list from here.
        if (!p.clipped() || p.shapes == null || p.shapes.isEmpty()) return null;
        return new Shaped(p.shapes, layer.x, layer.y,
                Math.max(1, layer.w), Math.max(1, layer.h));
    }

    /** The canvas-space outline of a chain: the intersection of its shapes' outlines. */
    public static Shape outline(List<RasterBackend.ShapeClip> clips) {
        // Fails on an empty list. A single shape is returned as is, without the Area conversion.
        Shape all = outline(clips.get(0));
        if (clips.size() == 1) return all;
        Area a = new Area(all);
        // Each intersection goes through java.awt.geom.Area, which resolves overlapping curves
        // into one region.
        for (int i = 1; i < clips.size(); i++) a.intersect(new Area(outline(clips.get(i))));
        return a;
    }

    /** One shape in canvas space. The local geometry is built at the map's scale k and
     * the map is applied with k divided back out, so curves are flattened at the
     * resolution they are drawn at. */
    public static Shape outline(RasterBackend.ShapeClip c) {
        ClipShape s = c.shape();
        float[] m = c.map();
        // The absolute determinant is the map's area scale, and its square root is the mean linear
        // scale. A uniform scale of 2 gives det 4 and k 2.
        double det = Math.abs((double) m[0] * m[3] - (double) m[1] * m[2]);
        // A singular map would make k 0 and the later division undefined, so k falls back to 1.
        float k = det > 0 ? (float) Math.sqrt(det) : 1f;
        // The first four fitted values are the x radii and the next four the y radii for the tl,
        // tr, br, bl corners.
        float[] xy = s.fitted();
        Shape local;
        // Without a corners value, the shape is a box with elliptical corners built at scale k.
        if (s.corners() == null) {
            local = ellipses(s.x() * k, s.y() * k, s.w() * k, s.h() * k,
                    Arrays.copyOfRange(xy, 0, 4), Arrays.copyOfRange(xy, 4, 8), k);
        } else {
            // Shaped corners: trace the contour polygon of the inset-expanded box.
            float[] in = s.inset();
            float[] rx = new float[4], ry = new float[4];
            for (int i = 0; i < 4; i++) { rx[i] = s.rx()[i] * k; ry[i] = s.ry()[i] * k; }
            // The insets widen the box per side: in[0] top, in[1] right, in[2] bottom, in[3] left.
            // For example, x=10 with in[3]=2 starts at 8.
            float[] poly = CornerGeometry.contour(
                    (s.x() - in[3]) * k, (s.y() - in[0]) * k,
                    (s.w() + in[1] + in[3]) * k, (s.h() + in[0] + in[2]) * k,
                    rx, ry, s.corners(), in[0] * k, in[1] * k, in[2] * k, in[3] * k);
            Path2D.Float path = new Path2D.Float();
            // The polygon is flat x,y pairs; a trailing odd value is ignored.
            for (int i = 0; i + 1 < poly.length; i += 2)
                if (i == 0) path.moveTo(poly[0], poly[1]);
                else path.lineTo(poly[i], poly[i + 1]);
            path.closePath();
            local = path;
        }
        // Dividing the linear part by k undoes the scale baked into the local geometry, leaving
        // the map's net effect. The translation is left unscaled.
        return new AffineTransform(m[0] / k, m[1] / k, m[2] / k, m[3] / k, m[4], m[5])
                .createTransformedShape(local);
    }

    /** Anti-aliased coverage of {@code s} over the pixel window, one byte per pixel. */
    private static byte[] alpha(Shape s, int x, int y, int w, int h) {
        // Premultiplied ARGB keeps coverage in the top byte of each int.
        BufferedImage shape = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB_PRE);
        Graphics2D k = shape.createGraphics();
        k.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        k.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, RenderingHints.VALUE_STROKE_PURE);
        // Shifts the window origin to pixel (0,0), so shape coordinates stay in canvas space.
        k.translate(-x, -y);
        k.fill(Flatten.of(s, k.getTransform()));
        k.dispose();
        int[] px = ((DataBufferInt) shape.getRaster().getDataBuffer()).getData();
        byte[] out = new byte[w * h];
        // The top byte is coverage 0..255. Values above 127 read as negative Java bytes, so
        // consumers must mask with 0xff.
        for (int i = 0; i < out.length; i++) out[i] = (byte) (px[i] >>> 24);
        return out;
    }

    /** A layer's box as a shape: elliptical corners when the layer has rx/ry radii,
     * else circular corners when any radius is positive, else the plain rect. */
    public static Shape box(RasterBackend.Layer layer, float x, float y, float w, float h) {
        float[] xy = layer.radiiXY;
        // Null radii count as all zero.
        float[] r = layer.radii == null ? new float[4] : layer.radii;
        if (xy != null) return ellipses(x, y, w, h, Arrays.copyOfRange(xy, 0, 4),
                Arrays.copyOfRange(xy, 4, 8), 1f);
        // Written as !(r > 0) so NaN radii also fall through to the plain rectangle.
        if (!(r[0] > 0) && !(r[1] > 0) && !(r[2] > 0) && !(r[3] > 0))
            return new Rectangle2D.Float(x, y, w, h);
        return corners(x, y, w, h, r[0], r[1], r[2], r[3]);
    }

    /** A shape projected by the row-major 3x3 matrix {@code h}: the outline is flattened
     * into polygons, each clipped to the side where the projective divisor stays above
     * a small positive bound, and its vertices projected and clamped to ±1e6. */
    public static Shape projected(Shape s, float[] h) {
        // Vertices must keep the projective divisor above this bound so the division stays finite
        // and positive.
        double near = 1e-6;
        Path2D.Double out = new Path2D.Double();
        // Curves are flattened to within 0.1 units, so the projection only has to map straight
        // edges.
        PathIterator it = new FlatteningPathIterator(s.getPathIterator(null), .1);
        double[] c = new double[6];
        List<double[]> ring = new ArrayList<>();
        while (!it.isDone()) {
            int t = it.currentSegment(c);
            // A close finishes the current ring. A new moveto drops any ring that was left open.
            if (t == PathIterator.SEG_CLOSE) { project(out, ring, h, near); ring.clear(); }
            else {
                if (t == PathIterator.SEG_MOVETO) ring.clear();
                ring.add(new double[]{c[0], c[1]});
            }
            it.next();
        }
        // Projects a final ring that never saw a close segment.
        if (!ring.isEmpty()) project(out, ring, h, near);
        return out;
    }

    private static void project(Path2D.Double out, List<double[]> ring, float[] h, double near) {
        List<double[]> kept = new ArrayList<>();
        for (int i = 0; i < ring.size(); i++) {
            // The modulo wraps the last vertex back to the first, so the closing edge is clipped
            // too.
            double[] a = ring.get(i), b = ring.get((i + 1) % ring.size());
            double wa = h[6] * a[0] + h[7] * a[1] + h[8] - near;
            double wb = h[6] * b[0] + h[7] * b[1] + h[8] - near;
            // Keeps vertices strictly in front of the plane w = near.
            if (wa > 0) kept.add(a);
            if ((wa > 0) != (wb > 0)) {         // edge crosses the plane -> insert the split point
                // Linear interpolation of the divisor to where it crosses zero. For example, wa=2
                // and wb=-1 give f=2/3 along the edge.
                double f = wa / (wa - wb);
                kept.add(new double[]{a[0] + f * (b[0] - a[0]), a[1] + f * (b[1] - a[1])});
            }
        }
        boolean first = true;
        for (double[] p : kept) {
            // Split points sit exactly on the plane and can round below it; max keeps the divisor
            // at least near.
            double w = Math.max(near, h[6] * p[0] + h[7] * p[1] + h[8]);
            // Clamping to ±1e6 bounds points projected near the plane, where division by a tiny
            // divisor would blow up.
            double x = Math.max(-1e6, Math.min(1e6, (h[0] * p[0] + h[1] * p[1] + h[2]) / w));
            double y = Math.max(-1e6, Math.min(1e6, (h[3] * p[0] + h[4] * p[1] + h[5]) / w));
            if (first) { out.moveTo(x, y); first = false; } else out.lineTo(x, y);
        }
        // A ring wholly behind the plane keeps nothing and adds no subpath.
        if (!first) out.closePath();
    }

    /** Axis-aligned box with elliptical corners: per-corner radii {@code rx}, {@code ry}
     * (tl, tr, br, bl) scaled by {@code s} and capped at the box's width and height. */
    public static Path2D ellipses(float x, float y, float w, float h,
            float[] rx, float[] ry, float s) {
        float[] a = new float[4], b = new float[4];
        for (int i = 0; i < 4; i++) {
            // Each radius is capped at the full width or height, not half.
            a[i] = Math.min(rx[i] * s, w);
            b[i] = Math.min(ry[i] * s, h);
        }
        Path2D.Double p = new Path2D.Double();
        p.moveTo(x + a[0], y);                                  // top-left end
        p.lineTo(x + w - a[1], y);                              // top -> top-right
        corner(p, x + w - a[1], y + b[1], a[1], b[1], -Math.PI / 2);     // top-right: -90° → 0°
        p.lineTo(x + w, y + h - b[2]);                          // right -> bottom-right
        corner(p, x + w - a[2], y + h - b[2], a[2], b[2], 0);            // bottom-right: 0° → 90°
        p.lineTo(x + a[3], y + h);                              // bottom -> bottom-left
        corner(p, x + a[3], y + h - b[3], a[3], b[3], Math.PI / 2);      // bottom-left: 90° → 180°
        p.lineTo(x, y + b[0]);                                  // left -> top-left
        corner(p, x + a[0], y + b[0], a[0], b[0], Math.PI);              // top-left: 180° → 270°
        p.closePath();
        return p;
    }

    /** Box with circular corners. Each radius is capped at {@code min(w,h)/2} when all
     * four are equal, otherwise at {@code min(w,h)}. */
    public static Path2D corners(float x, float y, float w, float h,
            float tl, float tr, float br, float bl) {
        // For example, w=100, h=40 with all radii 30 gives a cap of 20, a pill shape. With unequal
        // radii the cap would be 40.
        float m = (tl == tr && tr == br && br == bl) ? Math.min(w, h) / 2f : Math.min(w, h);
        tl = Math.min(tl, m); tr = Math.min(tr, m); br = Math.min(br, m); bl = Math.min(bl, m);
        Path2D.Double p = new Path2D.Double();
        p.moveTo(x + tl, y);
        p.lineTo(x + w - tr, y);
        corner(p, x + w - tr, y + tr, tr, tr, -Math.PI / 2);     // top-right: -90° → 0°
        p.lineTo(x + w, y + h - br);
        corner(p, x + w - br, y + h - br, br, br, 0);            // bottom-right: 0° → 90°
        p.lineTo(x + bl, y + h);
        corner(p, x + bl, y + h - bl, bl, bl, Math.PI / 2);      // bottom-left: 90° → 180°
        p.lineTo(x, y + tl);
        corner(p, x + tl, y + tl, tl, tl, Math.PI);              // top-left: 180° → 270°
        p.closePath();
        return p;
    }

    /** A corner arc centered ({@code cx}, {@code cy}) with radii (a, b), swept from
     * {@code t} to {@code t + 90°}. */
    private static void corner(Path2D p, double cx, double cy, double a, double b, double t) {
        // For example, the top-right corner with a=0 and b=5 ends at (x+w, y+5): a square corner
        // rather than an arc.
        if (a <= 0 || b <= 0) {          // degenerate corner -> a line to the arc's end point
            p.lineTo(cx + Math.max(a, 0) * Math.cos(t + Math.PI / 2),
                    cy + Math.max(b, 0) * Math.sin(t + Math.PI / 2));
            return;
        }
        // The arc is drawn by Flatten.arc from angle t to t + 90°.
        Flatten.arc(p, cx, cy, a, b, t, t + Math.PI / 2);
    }
}
