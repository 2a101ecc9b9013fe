/*
 * Turns curved Java2D shapes into polylines whose deviation from the true curve stays within
 * FLATNESS device pixels, and builds arc, ellipse and rounded-rectangle paths out of cubic curves.
 * of measures each curve's control-point second differences through the transform's linear part,
 * picks a uniform piece count and samples the curve polynomial at those steps. arc sizes its cubic
 * count with arcPieces, so the cubic approximation of a circle keeps to the same budget. Output
 * coordinates stay in user space; only the number of segments depends on the transform.
 */
package dev.calbevel.armaweave.image;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Vector paths made of curves become line paths. Flatness is 1/256 px at the
 * device scale, so the segment count grows with the shape's size. Shapes without
 * curves pass through unchanged (same object).
 */
public final class Flatten {
    /** px */
    public static final double FLATNESS = 1.0 / 256;

    private Flatten() {}

    public static Shape of(Shape s, AffineTransform t) {
        // These types are returned as they are, without iterating their segments.
        if (s instanceof Rectangle2D || s instanceof Line2D) return s;  // already flat
        double a = 1, b = 0, c = 0, d = 1;                  // linear part only --
        if (t != null) { a = t.getScaleX(); b = t.getShearY(); c = t.getShearX(); d = t.getScaleY(); }
                                                            // translation changes no length
        PathIterator it = s.getPathIterator(null);
        Path2D.Double p = new Path2D.Double(it.getWindingRule());
        double[] q = new double[6];
        double x = 0, y = 0;                                // current point (user space)
        boolean curved = false;
        while (!it.isDone()) {
            switch (it.currentSegment(q)) {
                case PathIterator.SEG_MOVETO -> p.moveTo(x = q[0], y = q[1]);
                case PathIterator.SEG_LINETO -> p.lineTo(x = q[0], y = q[1]);
                case PathIterator.SEG_QUADTO -> {       // subdivide so the chord fits the
                    curved = true;                      // flatness budget at the DEVICE scale
                    // m is the device length of P0 - 2P1 + P2; e.g. m = 1 px gives sqrt(1 /
                    // (4/256)) = 8 pieces.
                    double m = len(a, b, c, d, x - 2 * q[0] + q[2], y - 2 * q[1] + q[3]);
                    // flatness(C) = scale * m / (4*n^2) for n uniform pieces
                    int n = Math.max(1, (int) Math.ceil(Math.sqrt(m / (4 * FLATNESS))));
                    // Inner points sit at u = i/n; the last point is taken from q directly so the
                    // current point matches the curve's end exactly.
                    for (int i = 1; i < n; i++) {
                        double u = (double) i / n, v = 1 - u;
                        p.lineTo(v * v * x + 2 * v * u * q[0] + u * u * q[2],
                                 v * v * y + 2 * v * u * q[1] + u * u * q[3]);
                    }
                    p.lineTo(x = q[2], y = q[3]);
                }
                case PathIterator.SEG_CUBICTO -> {      // same budget, Bezier's
                    curved = true;                      // flatness bound
                    // Both second differences of the control polygon are measured, and the larger
                    // one bounds the cubic.
                    double m = Math.max(len(a, b, c, d, x - 2 * q[0] + q[2], y - 2 * q[1] + q[3]),
                                        len(a, b, c, d, q[0] - 2 * q[2] + q[4], q[1] - 2 * q[3] + q[5]));
                    // flatness(B) <= scale * 3m/(4*n^2) for n uniform pieces
                    int n = Math.max(1, (int) Math.ceil(Math.sqrt(0.75 * m / FLATNESS)));
                    for (int i = 1; i < n; i++) {
                        double u = (double) i / n, v = 1 - u;
                        double w0 = v * v * v, w1 = 3 * v * v * u, w2 = 3 * v * u * u, w3 = u * u * u;
                        p.lineTo(w0 * x + w1 * q[0] + w2 * q[2] + w3 * q[4],
                                 w0 * y + w1 * q[1] + w2 * q[3] + w3 * q[5]);
                    }
                    p.lineTo(x = q[4], y = q[5]);
                }
                case PathIterator.SEG_CLOSE -> {
                    p.closePath();
                    // After closePath the current point moves back to the subpath's start, so a
                    // curve that follows is measured from there.
                    Point2D at = p.getCurrentPoint();
                    if (at != null) { x = at.getX(); y = at.getY(); }
                }
            }
            it.next();
        }
        // Without curves the original object is returned and the rebuilt path is discarded.
        return curved ? p : s;
    }

    private static double len(double a, double b, double c, double d, double dx, double dy) {
        // The 2x2 matrix [a c; b d] maps the vector; translation cancels in a difference of
        // points.
        return Math.hypot(a * dx + c * dy, b * dx + d * dy);    // device length of a
    }                                                           // control-span vector

    /**
     * Number of cubic pieces (at most a quarter turn each, at most 64) for a
     * circular arc of device radius r to stay within FLATNESS.
     */
    public static int arcPieces(double r, double turn) {
        double t = Math.abs(turn);
        // The small epsilon stops an exact quarter turn from rounding up to two pieces; a zero
        // turn still yields one piece.
        int n = Math.max(1, (int) Math.ceil(t / (Math.PI / 2) - 1e-9));     // <= quarter arc/piece
        while (n < 64) {
            // q is a quarter of each piece's angle; pieces are added until the bound passes, e.g.
            // r=100 over a quarter turn fails at n=1 (about 0.027) and passes at n=2 (about
            // 0.0004).
            double q = t / n / 4;
            double sq = Math.sin(q), cq = Math.cos(q);
            if (r * 2.0 / 27 * Math.pow(sq, 6) / (cq * cq) <= FLATNESS) break;
            n++;
        }
        // The result is capped at 64 even if the bound is not yet met.
        return n;
    }

    /** Append an arc (parametric angles a0->a1 radians, ellipse radii rx,ry) as cubics. */
    public static void arc(Path2D p, double cx, double cy, double rx, double ry,
                           double a0, double a1) {
        // The larger radius sizes both axes, and the radii are used in the path's own units as
        // passed.
        int n = arcPieces(Math.max(rx, ry), a1 - a0);
        // k is the tangent length for a cubic spanning da, about 0.5523 for a quarter turn; a
        // negative sweep makes da negative and the pieces run the other way.
        double da = (a1 - a0) / n, k = 4.0 / 3 * Math.tan(da / 4);
        for (int i = 0; i < n; i++) {
            double t0 = a0 + i * da, t1 = t0 + da;
            double c0 = Math.cos(t0), s0 = Math.sin(t0), c1 = Math.cos(t1), s1 = Math.sin(t1);
            // p must already end at the arc's start point, because only curveTo segments are
            // appended.
            p.curveTo(cx + rx * (c0 - k * s0), cy + ry * (s0 + k * c0),
                      cx + rx * (c1 + k * s1), cy + ry * (s1 - k * c1),
                      cx + rx * c1, cy + ry * s1);
        }
    }

    public static Path2D ellipse(double cx, double cy, double rx, double ry) {
        // With y pointing down, increasing angle runs clockwise, and angle -PI/2 is the top point
        // (cx, cy - ry).
        Path2D.Double p = new Path2D.Double();                  // starts at 12 o'clock, clockwise
        p.moveTo(cx, cy - ry);
        for (int q = 0; q < 4; q++) arc(p, cx, cy, rx, ry, -Math.PI / 2 + q * Math.PI / 2, q * Math.PI / 2);
        p.closePath();
        return p;
    }

    public static Path2D roundRect(double x, double y, double w, double h, double rx, double ry) {
        Path2D.Double p = new Path2D.Double();
        // The path runs clockwise from the top edge through the four corners; rx and ry are used
        // as given, with no limit against w and h.
        p.moveTo(x + rx, y);
        p.lineTo(x + w - rx, y);
        arc(p, x + w - rx, y + ry, rx, ry, -Math.PI / 2, 0);
        p.lineTo(x + w, y + h - ry);
        arc(p, x + w - rx, y + h - ry, rx, ry, 0, Math.PI / 2);
        p.lineTo(x + rx, y + h);
        arc(p, x + rx, y + h - ry, rx, ry, Math.PI / 2, Math.PI);
        p.lineTo(x, y + ry);
        arc(p, x + rx, y + ry, rx, ry, Math.PI, 3 * Math.PI / 2);
        p.closePath();
        return p;
    }
}
