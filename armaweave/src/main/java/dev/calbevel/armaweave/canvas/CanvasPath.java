/*
 * Records canvas-style path calls as two parallel streams: byte command codes in cmds and
 * coordinates in pts. These streams are later replayed into a java.awt Path2D, or into another
 * CanvasPath through addPath. Every public builder rejects non-finite input, opens a subpath
 * implicitly when none is open, and writes through cmd and pt, which grow the arrays and keep
 * curX/curY equal to the last stored point. Quadratics, ellipses, rounded corners and arcTo all
 * reduce to cubics through bezier and arcSegments. Stored points are already mapped by the input
 * transform, so user() inverts it to recover the current point for curve math. Points recorded
 * before input is called are never remapped.
 */
package dev.calbevel.armaweave.canvas;

import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.NoninvertibleTransformException;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.util.Arrays;

/**
 * A <em>path recorder</em>: it accumulates path-construction calls
 * ({@code moveTo}, {@code lineTo}, {@code bezierCurveTo}, {@code ellipse}, …)
 * into a command/point stream and later converts it to a {@link Shape}
 * ({@link #toShape(boolean)}).
 *
 * <p>Quadratic curves and arcs are stored as cubic Béziers (arcs as segments of
 * at most 90 degrees). Points are mapped through the transform supplied by
 * {@link #input(AffineTransform)} as they are recorded; curve math that needs
 * the current point ({@code quadraticCurveTo}, {@code arcTo}) maps it back into
 * user space first. {@link #addPath} / {@link #transformed} take an explicit
 * matrix; a matrix with non-finite entries is ignored. Non-finite coordinates
 * are ignored.
 *
 * <p>A construction operation with no current point behaves as {@code moveTo};
 * {@code closePath} returns the current point to the subpath start.
 */
public final class CanvasPath {

    /**
     * Each code consumes a fixed number of doubles from pts: MOVE and LINE two, CUBIC six, CLOSE
     * none. addPath and toShape rely on this to walk pts with their own cursor.
     */
    public static final byte MOVE = 0, LINE = 1, CUBIC = 2, CLOSE = 3;
    private static final double PI = Math.PI;
    /** Bezier tangent-length factor for cubic arc segments (4/3). */
    private static final double K = 1.3333333333333333;

    /**
     * Initial capacities; both arrays grow by doubling, and only the first nc and np slots hold
     * meaningful data.
     */
    private byte[] cmds = new byte[16];
    private double[] pts = new double[64]; //moveTo/lineTo store x,y; cubic stores 3 (x,y) pairs
    /**
     * nc counts commands and np counts doubles, so np is always even and equals twice the stored
     * point count.
     */
    private int nc, np;
    private double startX, startY; //subpath start (close + implicit moveTo)
    /**
     * These hold the mapped position, because pt sets them after applying the input transform.
     */
    private double curX, curY;     //current point
    private boolean open;          //a current point exists (subpath in progress)
    /**
     * input() stores a copy, so later changes to the caller's AffineTransform do not reach this
     * path.
     */
    private AffineTransform in;    //transform applied to recorded points (null = identity)

    public CanvasPath() {}

    /** Deep copy of the commands, points and subpath state (the input transform is not copied). */
    public CanvasPath(CanvasPath from) {
        // The copy is sized to at least the initial capacities, so the doubling in cmd and pt
        // never starts from an empty array.
        cmds = Arrays.copyOf(from.cmds, Math.max(16, from.nc));
        pts = Arrays.copyOf(from.pts, Math.max(64, from.np));
        // The copy starts with a null input transform, so points recorded on it are stored
        // unmapped until input is called.
        nc = from.nc;
        np = from.np;
        startX  = from.startX;   startY = from.startY;
        curX    = from.curX;     curY   = from.curY;
        open    = from.open;
    }

    /** The user->device matrix applied to recorded points; null or identity disables it. */
    public void input(AffineTransform t) { in = (t == null || t.isIdentity()) ? null : new AffineTransform(t); }

    /** Current point mapped back into the user space, or NaN if the incoming transform is degenerate. */
    private double[] user() {
        // A fresh array is needed because inverseTransform writes its result back in place.
        double[] a = { curX, curY };
        if (in == null) return a;
        // For example, with a scale-by-2 input, a stored current point (10, 4) maps back to (5,
        // 2), the space that callers give their control points in.
        try { in.inverseTransform(a, 0, a, 0, 1); }
        catch (NoninvertibleTransformException e) { return new double[]{ Double.NaN, Double.NaN }; }
        return a;
    }

    public boolean isEmpty() { return nc == 0; }

    //accessors so a rasterizer can replay the stream
    public int commands() { return nc; }
    /**
     * Valid indices run from 0 to commands() - 1.
     */
    public byte command(int i) { return cmds[i]; }
    /**
     * Returns a trimmed copy, so callers cannot alter the stored stream; the values are mapped
     * device-space points.
     */
    public double[] points() { return Arrays.copyOf(pts, np); }

    /** Discard every recorded command and point. */
    public void clear() { np = 0; nc = 0; open = false; }

    private void cmd(byte c) {
        // cmds.length is never zero, since both constructors size it to at least 16, so doubling
        // always adds room.
        if (nc == cmds.length) cmds = Arrays.copyOf(cmds, nc * 2);
        cmds[nc++] = c;
    }

    private void pt(double x, double y) {
        // Mapping happens here, so every builder stores transformed points and curX/curY end up in
        // the same space.
        if (in != null) { double[] a = { x, y }; in.transform(a, 0, a, 0, 1); x = a[0]; y = a[1]; }
        // One doubling suffices because at most two slots are added and the length is at least 64.
        if (np + 2 > pts.length) pts = Arrays.copyOf(pts, pts.length * 2);
        pts[np++] = x;
        pts[np++] = y;
        curX = x;
        curY = y;
    }

    private static boolean finite(double... v) {
        // Rejects NaN and both infinities; an empty argument list counts as finite.
        for (double d : v) if (Double.isNaN(d) || Double.isInfinite(d)) return false;
        return true;
    }

    /** Begin a new subpath at (x, y). */
    public void moveTo(double x, double y) {
        // A rejected coordinate leaves the streams and the current point unchanged.
        if (!finite(x, y)) return;
        cmd(MOVE);
        pt(x, y);
        // The start is copied from the mapped point, so closePath restores a position in the same
        // space as curX/curY.
        startX = curX;
        startY = curY;
        open = true;
    }

    //start a subpath if none is open (the implicit move of a command issued with no current point)
    private void ensure(double x, double y) { if (!open) moveTo(x, y); }

    /** Add a straight line to (x, y); begins a subpath if none is open. */
    public void lineTo(double x, double y) {
        if (!finite(x, y)) return;
        // With no open subpath the point starts a new one instead of adding a segment, so a lone
        // lineTo records only a MOVE.
        if (!open) {
            moveTo(x, y);
            return;
        }
        cmd(LINE);
        pt(x, y);
    }

    /** Close the current subpath back to its start; does not begin a new subpath. */
    public void closePath() {
        // open stays true after closing, so a following lineTo continues from the start point
        // without recording a new MOVE.
        if (!open) return;
        cmd(CLOSE);
        curX = startX;  //the current point is now the subpath start
        curY = startY;
    }

    /** Quadratic Bézier from the current point via control (cx, cy) to (x, y), elevated to an equivalent cubic. */
    public void quadraticCurveTo(double cx, double cy, double x, double y) {
        if (!finite(cx, cy, x, y)) return;
        ensure(cx, cy); //no current point -> move to the control point (implicit moveTo behaviour)
        //degree elevation: the cubic controls lie 2/3 of the way from each end point to the quadratic control
        double[] c0 = user();
        // NaN means the input transform cannot be inverted; the implicit moveTo from ensure may
        // already be recorded, but no curve is added.
        double x0 = c0[0], y0 = c0[1];
        if (Double.isNaN(x0)) return;
        // Worked example: from (0,0) via (3,3) to (6,0) gives c1 = (2,2) and c2 = (4,2), a cubic
        // tracing the same curve.
        double c1x = x0 + 2.0 / 3.0 * (cx - x0), c1y = y0 + 2.0 / 3.0 * (cy - y0),
               c2x = x  + 2.0 / 3.0 * (cx - x),  c2y = y  + 2.0 / 3.0 * (cy - y);
        // These controls are in user space, like the arguments, and bezier maps them through the
        // input transform.
        bezier(c1x, c1y, c2x, c2y, x, y);
    }

    /** Cubic Bézier from the current point via controls (c1x, c1y) and (c2x, c2y) to (x, y). */
    public void bezierCurveTo(double c1x, double c1y, double c2x, double c2y, double x, double y) {
        if (!finite(c1x, c1y, c2x, c2y, x, y)) return;
        ensure(c1x, c1y); //no current point -> move to the first control point
        bezier(c1x, c1y, c2x, c2y, x, y);
    }

    //emits one cubic; assumes a current point exists
    private void bezier(double c1x, double c1y, double c2x, double c2y, double x, double y) {
        // Exactly three points follow each CUBIC, in the order first control, second control, end;
        // curX/curY finish at the end point.
        cmd(CUBIC);
        pt(c1x, c1y);
        pt(c2x, c2y);
        pt(x, y);
    }

    /** Closed rectangle subpath at (x, y) with size (w, h), winding clockwise in y-down space. */
    public void rect(double x, double y, double w, double h) {
        if (!finite(x, y, w, h)) return;
        // moveTo always starts a fresh subpath, so the rectangle never connects to earlier
        // geometry.
        moveTo(x, y);
        lineTo(x + w, y);
        lineTo(x + w, y + h);
        lineTo(x, y + h);
        closePath();
        moveTo(x, y); //begin a new subpath at the rectangle origin
    }

    /**
     * Closed rounded-rectangle subpath at (x, y) with size (w, h) and per-corner
     * radii {@code rx[k]}/{@code ry[k]} in corner order top-left, top-right,
     * bottom-right, bottom-left. Negative w/h are normalized first, then the
     * radii are scaled by a shared ratio so adjacent corners never exceed an
     * edge; the corner arcs are recorded as cubics. Afterwards a new subpath is
     * begun at the start point.
     */
    public void roundRect(double x, double y, double w, double h, double[] rx, double[] ry) {
        if (!finite(x, y, w, h)) return;
        // The radii are cloned so normalizing and scaling never change the caller's arrays; both
        // arrays must hold at least four entries.
        double[] ux = rx.clone(), uy = ry.clone();
        // A horizontal flip mirrors corners left to right, e.g. x = 10 and w = -4 become x = 6 and
        // w = 4, with top-left and top-right swapped.
        if (w < 0) { x += w; w = -w; swap(ux, 0, 1); swap(ux, 2, 3); swap(uy, 0, 1); swap(uy, 2, 3); }
        // A vertical flip swaps top-left with bottom-left and top-right with bottom-right.
        if (h < 0) { y += h; h = -h; swap(ux, 0, 3); swap(ux, 1, 2); swap(uy, 0, 3); swap(uy, 1, 2); }
        //each corner radius scaled so adjacent corners never exceed their shared edge
        double f = 1;
        // Worked example: w = 100 with top radii 80 and 40 gives a ratio of 100/120. f is the
        // smallest ratio over all four edges, and every radius is scaled by it, keeping the
        // corners' proportions.
        f = Math.min(f, ratio(w, ux[0] + ux[1]));  //top
        f = Math.min(f, ratio(w, ux[3] + ux[2]));  //bottom
        f = Math.min(f, ratio(h, uy[0] + uy[3]));  //left
        f = Math.min(f, ratio(h, uy[1] + uy[2]));  //right
        for (int i = 0; i < 4; i++) { ux[i] *= f; uy[i] *= f; }

        //corner centres and their start angles on the ellipse, clockwise in y-down
        moveTo(x + ux[0], y); //start on the top edge, after the top-left corner
        lineTo(x + w - ux[1], y);
        // Angle -PI/2 points straight up in y-down space; each corner sweeps +PI/2 from its start
        // angle and ends on the next edge.
        corner(x + w - ux[1], y + uy[1], ux[1], uy[1], -PI / 2); //top-right
        lineTo(x + w, y + h - uy[2]);
        corner(x + w - ux[2], y + h - uy[2], ux[2], uy[2], 0);   //bottom-right
        lineTo(x + ux[3], y + h);
        corner(x + ux[3], y + h - uy[3], ux[3], uy[3], PI / 2);  //bottom-left
        lineTo(x, y + uy[0]);
        corner(x + ux[0], y + uy[0], ux[0], uy[0], PI);          //top-left
        closePath();                 //return to the start point
        moveTo(x + ux[0], y);        //begin a new subpath at the start point
    }

    private static void swap(double[] a, int i, int j) { double t = a[i]; a[i] = a[j]; a[j] = t; }

    /**
     * Returns 1 when the radii fit the side, including a zero sum; otherwise it returns the factor
     * below 1 that makes them fit exactly.
     */
    private static double ratio(double side, double sum) { return sum > side ? side / sum : 1; }

    //one rounded corner: a 90-degree elliptical arc starting at angle 'from';
    //a corner with both radii zero is left sharp and the edges meet directly
    private void corner(double cx, double cy, double rx, double ry, double from) {
        // The corner is skipped only when both radii are zero or less; a single zero radius still
        // records cubics.
        if (rx <= 0 && ry <= 0) return;
        // The preceding lineTo ends exactly at this arc's start point, so the corner joins without
        // a gap.
        arcSegments(cx, cy, rx, ry, 0, from, from + PI / 2);
    }

    /** Circular arc: swept about (x, y) from {@code start} to {@code end} (radians, y-down) by radius r, connected to the current point by a line. */
    public void arc(double x, double y, double r, double start, double end, boolean ccw) {
        if (!finite(x, y, r, start, end)) return;
        // Non-finite input is silently ignored before the sign check, so only a finite negative
        // radius throws.
        if (r < 0) throw new IllegalArgumentException("negative radius");
        ellipse(x, y, r, r, 0, start, end, ccw);
    }

    /** Elliptical arc with rotated ellipse radii from an angle window, connected to the previous point by a line. */
    public void ellipse(double x, double y, double rx, double ry, double rot, double start, double end, boolean ccw) {
        if (!finite(x, y, rx, ry, rot, start, end)) return;
        if (rx < 0 || ry < 0) throw new IllegalArgumentException("negative radius");
        //sweep, clamped to a full turn and wrapped into the requested direction
        double sweep = end - start;
        // Worked example: start 0 and end -PI/2 drawn clockwise gives sweep -PI/2, wrapped to
        // 3PI/2. A zero sweep stays zero and still yields one degenerate cubic.
        if (!ccw && sweep >= 2 * PI) sweep = 2 * PI;
        else if (ccw && sweep <= -2 * PI) sweep = -2 * PI;
        else if (!ccw && sweep < 0) sweep = mod(sweep, 2 * PI);
        else if ( ccw && sweep > 0) sweep = -mod(-sweep, 2 * PI);
        double cr = Math.cos(rot), sr = Math.sin(rot);
        // The start point is the rotated ellipse point at angle start.
        double sx = x + rx * Math.cos(start) * cr - ry * Math.sin(start) * sr;
        double sy = y + rx * Math.cos(start) * sr + ry * Math.sin(start) * cr;
        // With no current point, this lineTo becomes the moveTo that opens the subpath.
        lineTo(sx, sy);             //joined to the previous point by a line
        if (rx == 0 && ry == 0) return; //zero radii: only the line to the start point
        arcSegments(x, y, rx, ry, rot, start, start + sweep);
    }

    /**
     * Java's % keeps the dividend's sign, so a negative remainder is shifted into [0, m).
     */
    private static double mod(double a, double m) { double r = a % m; return r < 0 ? r + m : r; }

    //flatten centre (cx,cy), radii (rx,ry), rotation rot, sweep a0->a1 into <=90deg cubic Bezier segments
    private void arcSegments(double cx, double cy, double rx, double ry, double rot, double a0, double a1) {
        double sweep = a1 - a0;
        // The 1e-9 tolerance keeps an exact quarter turn as one segment instead of two after
        // rounding; a full turn gives four segments.
        int n = Math.max(1, (int) Math.ceil(Math.abs(sweep) / (PI / 2) - 1.0e-9));
        double step = sweep / n;
        // Tangent length per unit radius; for a 90-degree step, 4/3 * tan(PI/8) is about 0.5523.
        double k = K * Math.tan(step / 4);
        double cr = Math.cos(rot), sr = Math.sin(rot);
        for (int i = 0; i < n; i++) {
            double s = a0 + step * i, e = s + step;
            double cs = Math.cos(s), ss = Math.sin(s);
            double ce = Math.cos(e), se = Math.sin(e);
            // The controls lie along the unit-circle tangents at the segment's two ends before
            // local scales, rotates and translates them.
            double[] p1 = local(cx, cy, rx, ry, cr, sr, cs - k * ss, ss + k * cs);
            double[] p2 = local(cx, cy, rx, ry, cr, sr, ce + k * se, se - k * ce);
            double[] p3 = local(cx, cy, rx, ry, cr, sr, ce, se);
            if (!open) moveTo(p3[0], p3[1]); //no current point -> begin at the segment end
            bezier(p1[0], p1[1], p2[0], p2[1], p3[0], p3[1]);
        }
    }

    //map a unit-circle point (ux, uy) through the ellipse rotation+scale+translation to canvas space
    private static double[] local(double cx, double cy, double rx, double ry, double cr, double sr, double ux, double uy) {
        // Order of operations: scale by the radii, rotate by rot, then translate to the centre.
        double px = rx * ux, py = ry * uy;
        return new double[]{ cx + px * cr - py * sr, cy + px * sr + py * cr };
    }

    /**
     * Arc of radius r tangent to the line from the current point to (x1, y1)
     * and the line from (x1, y1) to (x2, y2), computed in the user space
     * supplied by {@link #input(AffineTransform)} and connected to the current
     * point by a straight line. Coincident points, collinear tangents and
     * r == 0 degenerate to a line to (x1, y1).
     */
    public void arcTo(double x1, double y1, double x2, double y2, double r) {
        if (!finite(x1, y1, x2, y2, r)) return;
        if (r < 0) throw new IllegalArgumentException("negative radius");
        ensure(x1, y1); //no current point -> moveTo(x1, y1), and the arc degenerates to a line
        //the current point in user space; NaN = the incoming transform is not invertible
        double[] c0 = user();
        double x0 = c0[0], y0 = c0[1];
        if (Double.isNaN(x0)) return;
        // a points from the corner back to the current point and b from the corner toward (x2,
        // y2); the sign of their cross product gives the turn direction, and zero means collinear.
        double ax = x0 - x1, ay = y0 - y1, bx = x2 - x1, by = y2 - y1;
        double cross = ax * by - ay * bx;
        if ((x0 == x1 && y0 == y1) || (x1 == x2 && y1 == y2) || r == 0 || cross == 0) {
            lineTo(x1, y1);
            return;
        }
        double la = Math.hypot(ax, ay), lb = Math.hypot(bx, by);
        double cosT = (ax * bx + ay * by) / (la * lb);
        // The clamp keeps rounding from pushing the cosine outside acos's domain.
        double half = Math.acos(Math.max(-1, Math.min(1, cosT))) / 2; //half the interior angle
        double tan = Math.tan(half);
        // Worked example: a right angle gives half = PI/4 and tan = 1, so d = r and each tangent
        // point lies r from the corner.
        double d = r / tan;             //tangent length from (x1, y1) to the tangent points
        double t1x = x1 + ax / la * d, t1y = y1 + ay / la * d; //tangent point on the incoming leg
        double t2x = x1 + bx / lb * d, t2y = y1 + by / lb * d; //tangent point on the outgoing leg
        double bis = Math.hypot(ax / la + bx / lb, ay / la + by / lb); //bisector length
        double ucx = (ax / la + bx / lb) / bis, ucy = (ay / la + by / lb) / bis;
        // The centre lies on the unit bisector at r / sin(half) from the corner. For example,
        // corner (20,0) with legs toward (0,0) and (20,20) and r = 10 gives centre (10,10).
        double cx = x1 + ucx * (r / Math.sin(half)), cy = y1 + ucy * (r / Math.sin(half)); //the circle centre
        lineTo(t1x, t1y); //straight line to the first tangent point
        double s = Math.atan2(t1y - cy, t1x - cx);
        double e = Math.atan2(t2y - cy, t2x - cx);
        double sweep = e - s; //wrapped below into the direction given by the turn
        if (cross > 0) { if (sweep > 0) sweep -= 2 * PI; } else { if (sweep < 0) sweep += 2 * PI; }
        arcSegments(cx, cy, r, r, 0, s, s + sweep);
    }

    /**
     * Append every command of {@code other} mapped by the affine matrix
     * {@code m}. A matrix with non-finite entries is ignored so the stream
     * stays finite.
     */
    public void addPath(CanvasPath other, AffineTransform m) {
        // An empty source appends nothing, not even a moveTo.
        if (other.isEmpty()) return;
        double[] mm = new double[6];
        // getMatrix fills m00, m10, m01, m11, m02, m12, which is the order the expressions below
        // read them in.
        m.getMatrix(mm);
        if (!finite(mm)) return;
        int p = 0, count = other.nc;
        for (int i = 0; i < count; i++) {
            byte c = other.cmds[i];
            // This per-command point count keeps p aligned with the source's pts.
            int n = (c == CUBIC) ? 3 : (c == CLOSE) ? 0 : 1;
            double[] q = new double[n * 2];
            for (int k = 0; k < n; k++) {
                double x = other.pts[p++], y = other.pts[p++];
                q[k * 2]     = mm[0] * x + mm[2] * y + mm[4];
                q[k * 2 + 1] = mm[1] * x + mm[3] * y + mm[5];
            }
            switch (c) {
                case MOVE  -> moveTo(q[0], q[1]);
                case LINE  -> lineTo(q[0], q[1]);
                // bezier is called directly because the replay has already opened a subpath before
                // any CUBIC in the source stream.
                case CUBIC -> bezier(q[0], q[1], q[2], q[3], q[4], q[5]);
                default    -> closePath();
            }
        }
    }

    /**
     * A <em>new</em> path: this recording transformed by {@code m}, with the
     * current point and subpath start mapped alongside so the result can be
     * extended correctly.
     */
    public CanvasPath transformed(AffineTransform m) {
        CanvasPath out = new CanvasPath();
        out.addPath(this, m);
        // The replay leaves out's current point at its last mapped stored point; this copies the
        // source's state instead, so a path ending after closePath resumes at the mapped start.
        if (open) { //carry the current point and subpath start through the same affine map
            double[] a = { curX, curY, startX, startY };
            m.transform(a, 0, a, 0, 2);
            out.curX = a[0];  out.curY = a[1];
            out.startX = a[2]; out.startY = a[3];
            out.open = true;
        }
        return out;
    }

    /** Whether a subpath (current point) is in progress. */
    public boolean hasSubpath() { return open; }

    /**
     * Import an existing {@link Shape}; its quadratic segments are elevated to cubics.
     */
    public static CanvasPath of(Shape shape) {
        CanvasPath out = new CanvasPath();
        double[] c = new double[6];
        // A null transform yields the shape's own coordinates; SEG_CLOSE falls to the default
        // branch.
        for (PathIterator it = shape.getPathIterator(null); !it.isDone(); it.next()) {
            switch (it.currentSegment(c)) {
                case PathIterator.SEG_MOVETO  -> out.moveTo(c[0], c[1]);
                case PathIterator.SEG_LINETO  -> out.lineTo(c[0], c[1]);
                // The fresh path has no input transform, so user() returns the current point
                // unchanged during degree elevation.
                case PathIterator.SEG_QUADTO  -> out.quadraticCurveTo(c[0], c[1], c[2], c[3]);
                case PathIterator.SEG_CUBICTO -> out.bezierCurveTo(c[0], c[1], c[2], c[3], c[4], c[5]);
                default -> out.closePath();
            }
        }
        return out;
    }

    /** The recording as a {@link Shape}; {@code evenOdd} selects the fill rule. */
    public Path2D.Double toShape(boolean evenOdd) {
        Path2D.Double s = new Path2D.Double(evenOdd ? Path2D.WIND_EVEN_ODD : Path2D.WIND_NON_ZERO);
        // p walks pts in step with the commands, advanced by each command's point count; CLOSE
        // consumes nothing.
        int p = 0;
        for (int i = 0; i < nc; i++) {
            switch (cmds[i]) {
                case MOVE  -> { s.moveTo(pts[p], pts[p + 1]); p += 2; }
                case LINE  -> { s.lineTo(pts[p], pts[p + 1]); p += 2; }
                case CUBIC -> { s.curveTo(pts[p], pts[p + 1], pts[p + 2], pts[p + 3], pts[p + 4], pts[p + 5]); p += 6; }
                default    -> s.closePath();
            }
        }
        return s;
    }
}
