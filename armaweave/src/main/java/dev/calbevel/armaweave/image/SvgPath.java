/*
 * Turns SVG attribute strings into Java2D geometry: path data becomes a Path2D, a transform list
 * becomes one AffineTransform, and lengths, viewBox and preserveAspectRatio become numbers or a
 * viewport transform. The path parser and the float-list reader share the Scan cursor, which holds
 * the only parsing state, a string and a position. Elliptical arcs from the parser go through arc,
 * which appends cubic pieces to the same path. Every entry point reports bad input through a
 * partial result, NaN or null rather than by throwing, so callers must check for those values.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.css.Calc;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.UnitContext;

import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure-Java SVG-number layer: the {@code d} path parser, the
 * {@code transform} function list, and the length / viewBox / fit
 * grammar. Path data reduces to a {@link Path2D}; the elliptical arc
 * is converted to cubic pieces by the centre-parameterised method.
 */
public final class SvgPath {

    /**
     * Static helpers only; the private constructor keeps the class from being instantiated.
     */
    private SvgPath() {
    }

    /**
     * Parse an SVG {@code d} path to a {@link Path2D.Double} (lines,
     * quadratic and cubic curves). Forgiving by contract:
     * a malformed number, flag, or unknown command stops parsing and keeps
     * the segments built so far — a broken path never throws.
     */
    public static Path2D.Double parse(String d) {
        Path2D.Double p = new Path2D.Double();
        if (d == null) return p;
        Scan s = new Scan(d);
        // Reset after a moveto to the matching lineto, so extra coordinate pairs after M draw
        // lines; other commands keep their letter so their coordinates repeat.
        char cmd = 0;   // implicit command for repeated coordinates
        char prev = 0;  // previous segment (for S/T reflection)
        // A relative first moveto starts from these zeros, so "m 5 5" and "M 5 5" land on the same
        // point.
        double x = 0, y = 0, sx = 0, sy = 0, lcx = 0, lcy = 0; // current point, subpath start, last control point
        boolean open = false; // set after a closepath: the next non-moveto segment starts a new subpath there
        while (true) {
            s.skip();
            if (s.end()) break;
            char c = s.peek();
            // 'e' and 'E' are excluded because they can begin an exponent and never name a
            // command.
            if (Character.isLetter(c) && c != 'e' && c != 'E') {
                cmd = c;
                s.pos++;
            } else if (cmd == 0 || cmd == 'z' || cmd == 'Z') {
                break; // implicit numbers with no prior command: malformed
            }
            if (prev == 0 && cmd != 'M' && cmd != 'm') break; // must begin with a moveto
            boolean rel = Character.isLowerCase(cmd);
            // The offset is taken before the segment moves the point, so every coordinate in a
            // relative segment is measured from the segment's starting point.
            double ox = rel ? x : 0, oy = rel ? y : 0;
            char C = Character.toUpperCase(cmd);
            // After Z the current point is back at the subpath start, and any drawing segment
            // other than a moveto first opens a new subpath there.
            if (open && C != 'M') p.moveTo(x, y);
            open = false;
            switch (C) {
                case 'M' -> {
                    double nx = s.num(), ny = s.num();
                    // Checking only the last value is enough: if nx failed, no input was consumed,
                    // so ny fails as well.
                    if (Double.isNaN(ny)) return p;
                    x = sx = nx + ox;
                    y = sy = ny + oy;
                    p.moveTo(x, y);
                    cmd = rel ? 'l' : 'L'; // coordinate pairs after a moveto act as linetos
                }
                case 'Z' -> {
                    p.closePath();
                    x = sx;
                    y = sy;
                    open = true;
                }
                case 'L' -> {
                    double nx = s.num(), ny = s.num();
                    if (Double.isNaN(ny)) return p;
                    p.lineTo(x = nx + ox, y = ny + oy);
                }
                case 'H' -> {
                    double nx = s.num();
                    if (Double.isNaN(nx)) return p;
                    p.lineTo(x = nx + ox, y);
                }
                case 'V' -> {
                    double ny = s.num();
                    if (Double.isNaN(ny)) return p;
                    p.lineTo(x, y = ny + oy);
                }
                case 'C' -> {
                    // Any NaN operand makes the checked sum NaN, so one test rejects the whole
                    // segment even if earlier numbers parsed.
                    double x1 = s.num() + ox, y1 = s.num() + oy, x2 = s.num() + ox, y2 = s.num() + oy,
                            nx = s.num() + ox, ny = s.num() + oy;
                    if (Double.isNaN(x1 + y1 + x2 + y2 + nx + ny)) return p;
                    p.curveTo(x1, y1, x2, y2, nx, ny);
                    lcx = x2;
                    lcy = y2;
                    x = nx;
                    y = ny;
                }
                case 'S' -> {
                    // Only a preceding C or S supplies a control point to mirror; otherwise the
                    // first control point is the current point. For example, current (10,10) and
                    // last control (8,6) give (12,14).
                    boolean refl = prev == 'C' || prev == 'S';
                    double x1 = refl ? 2 * x - lcx : x, y1 = refl ? 2 * y - lcy : y;
                    double x2 = s.num() + ox, y2 = s.num() + oy, nx = s.num() + ox, ny = s.num() + oy;
                    if (Double.isNaN(x1 + y1 + x2 + y2 + nx + ny)) return p;
                    p.curveTo(x1, y1, x2, y2, nx, ny);
                    lcx = x2;
                    lcy = y2;
                    x = nx;
                    y = ny;
                }
                case 'Q' -> {
                    double x1 = s.num() + ox, y1 = s.num() + oy, nx = s.num() + ox, ny = s.num() + oy;
                    if (Double.isNaN(x1 + y1 + nx + ny)) return p;
                    p.quadTo(x1, y1, nx, ny);
                    // The quadratic control point is stored so a following T can mirror it, in the
                    // same way S mirrors a cubic one.
                    lcx = x1;
                    lcy = y1;
                    x = nx;
                    y = ny;
                }
                case 'T' -> {
                    boolean refl = prev == 'Q' || prev == 'T';
                    double x1 = refl ? 2 * x - lcx : x, y1 = refl ? 2 * y - lcy : y;
                    double nx = s.num() + ox, ny = s.num() + oy;
                    if (Double.isNaN(x1 + y1 + nx + ny)) return p;
                    p.quadTo(x1, y1, nx, ny);
                    lcx = x1;
                    lcy = y1;
                    x = nx;
                    y = ny;
                }
                case 'A' -> {
                    double rx = s.num(), ry = s.num(), rot = s.num();
                    // Flags are read one character at a time, so packed input such as "0010,10"
                    // yields large=0, sweep=0 and then the coordinates.
                    int laf = s.flag(), swf = s.flag();
                    double nx = s.num() + ox, ny = s.num() + oy;
                    if (Double.isNaN(rx + ry + rot + nx + ny) || laf < 0 || swf < 0) return p;
                    arc(p, x, y, rx, ry, rot, laf == 1, swf == 1, nx, ny);
                    x = nx;
                    y = ny;
                }
                default -> {
                    return p; // unknown command byte: stop the walk, keep what we have
                }
            }
            // The uppercase letter is recorded, so S and T reflection works whether the earlier
            // curve was absolute or relative.
            prev = C;
        }
        return p;
    }

    /** Endpoint → centre parameterisation of an elliptical arc, appended as cubic pieces. */
    static void arc(Path2D p, double x1, double y1, double rx, double ry, double deg,
                    boolean large, boolean sweep, double x2, double y2) {
        // Identical endpoints return before any path element is added, so the arc leaves no trace
        // at all.
        if (x1 == x2 && y1 == y2) return; // empty arc draws nothing
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        if (rx == 0 || ry == 0) {
            p.lineTo(x2, y2); // degenerate radius draws a straight segment
            return;
        }
        double phi = Math.toRadians(deg % 360);
        double cp = Math.cos(phi), sp = Math.sin(phi);
        double dx = (x1 - x2) / 2, dy = (y1 - y2) / 2;
        // Rotating the half-chord by -phi moves it into the ellipse's own axes, where the centre
        // solution is simple.
        double xp = cp * dx + sp * dy, yp = -sp * dx + cp * dy;
        // Above 1 means the radii cannot span the endpoints. For example, rx=ry=1 with a
        // half-chord of 2 gives lam 4, so both radii are doubled to 2.
        double lam = xp * xp / (rx * rx) + yp * yp / (ry * ry);
        if (lam > 1) { // scale the radii up until the ellipse reaches both endpoints
            rx *= Math.sqrt(lam);
            ry *= Math.sqrt(lam);
        }
        double num = rx * rx * ry * ry - rx * rx * yp * yp - ry * ry * xp * xp;
        double den = rx * rx * yp * yp + ry * ry * xp * xp;
        // Clamping at zero absorbs rounding after the radius scale-up, where num can come out
        // slightly negative instead of exactly zero.
        double coef = den == 0 ? 0 : Math.sqrt(Math.max(0, num / den));
        // Of the two centres that fit, this sign choice picks the one that gives the
        // large-or-small arc requested for the sweep direction.
        if (large == sweep) coef = -coef;
        double cxp = coef * rx * yp / ry, cyp = -coef * ry * xp / rx;
        double ecx = cp * cxp - sp * cyp + (x1 + x2) / 2, ecy = sp * cxp + cp * cyp + (y1 + y2) / 2;
        double ux = (xp - cxp) / rx, uy = (yp - cyp) / ry, vx = (-xp - cxp) / rx, vy = (-yp - cyp) / ry;
        // t1 is the start angle on the unit circle. ang is the signed angle from the start vector
        // to the end vector, and its raw range is (-π, π].
        double t1 = Math.atan2(uy, ux), ang = Math.atan2(ux * vy - uy * vx, ux * vx + uy * vy);
        if (!sweep && ang > 0) ang -= 2 * Math.PI;       // make the sweep's sign match the sweep flag
        else if (sweep && ang < 0) ang += 2 * Math.PI;
        int n  = Flatten.arcPieces(Math.max(rx, ry), ang); // piece count from the radius and sweep
        // h is half of one piece's angle. k = 4/3·tan(piece/4) is the standard cubic handle
        // length: a quarter-circle piece gives about 0.5523.
        double h = (ang / n) / 2;
        double k  = 4.0 / 3.0 * Math.tan(h / 2);
        for (int i = 0; i < n; i++) {
            double a1 = t1 + i * 2 * h, a2 = a1 + 2 * h;
            double c1 = Math.cos(a1), s1 = Math.sin(a1), c2 = Math.cos(a2), s2 = Math.sin(a2);
            // unit-circle control points and end point, mapped back through the rotated ellipse
            double[] ctl = { c1 - k * s1, s1 + k * c1, c2 + k * s2, s2 - k * c2, c2, s2 };
            double[] m = new double[6];
            for (int j = 0; j < 6; j += 2) {
                m[j]     = ecx + rx * ctl[j] * cp - ry * ctl[j + 1] * sp;
                m[j + 1] = ecy + rx * ctl[j] * sp + ry * ctl[j + 1] * cp;
            }
            if (i == n - 1) {
                m[4] = x2; // snap the final end point onto the command's stated endpoint, no drift
                m[5] = y2;
            }
            p.curveTo(m[0], m[1], m[2], m[3], m[4], m[5]);
        }
    }

    /**
     * Parse the {@code transform} function list into one composed affine,
     * points apply left-to-right (first function outermost). Returns
     * {@code null} if any function is malformed — the forgiving "drop the
     * whole chain" contract; never throws. All angles are degrees.
     */
    public static AffineTransform transform(String v) {
        // An identity result means "no transform", while null means a malformed chain, so callers
        // can tell them apart.
        AffineTransform t = new AffineTransform();
        if (v == null || v.isBlank() || v.trim().equals("none")) return t;
        String s = v.trim();
        int pos = 0;
        while (pos < s.length()) {
            while (pos < s.length() && (Character.isWhitespace(s.charAt(pos)) || s.charAt(pos) == ',')) pos++;
            if (pos >= s.length()) break;
            // Arguments cannot nest parentheses, because the first ')' after pos ends the
            // function.
            int lp = s.indexOf('(', pos), rp = s.indexOf(')', pos);
            if (lp < 0 || rp < lp) return null;
            String name = s.substring(pos, lp).trim().toLowerCase(Locale.ROOT);
            List<Double> a = new ArrayList<>();
            // Reject empty args (leading/trailing or doubled comma).
            String argtext = s.substring(lp + 1, rp).trim();
            // Splitting would silently drop empty pieces, so empty arguments are rejected on the
            // raw text first.
            if (argtext.startsWith(",") || argtext.endsWith(",") || argtext.matches("(?s).*,\\s*,.*")) return null;
            for (String w : CssWords.splitSpacesCommas(argtext)) {
                if (!w.isEmpty()) {
                    // Only a plain decimal with an optional exponent is accepted; unit suffixes
                    // such as "10px" or "45deg" fail the pattern and drop the chain.
                    double val = w.matches("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?")
                            ? Double.parseDouble(w) : Double.NaN;
                    if (Double.isNaN(val)) return null; // non-numeric arg drops the whole chain
                    a.add(val);
                }
            }
            int n = a.size();
            double a0 = n > 0 ? a.get(0) : 0;
            switch (name) {
                case "matrix" -> {
                    if (n != 6) return null;
                    // Each step post-multiplies t, so the first function is outermost:
                    // "translate(10) scale(2)" maps (1,0) to (2,0) and then to (12,0).
                    t.concatenate(new AffineTransform(a.get(0), a.get(1), a.get(2), a.get(3), a.get(4), a.get(5)));
                }
                case "translate" -> t.translate(a0, n > 1 ? a.get(1) : 0); // translate(tx) leaves ty = 0
                case "translatex" -> t.translate(a0, 0);
                case "translatey" -> t.translate(0, a0);
                case "scale" -> t.scale(a0, n > 1 ? a.get(1) : a0);        // scale(s) is uniform
                case "scalex" -> t.scale(a0, 1);
                case "scaley" -> t.scale(1, a0);
                case "rotate" -> {
                    if (n == 3) t.rotate(Math.toRadians(a0), a.get(1), a.get(2));
                    else if (n == 1) t.rotate(Math.toRadians(a0));
                    else return null;
                }
                case "skewx" -> t.shear(Math.tan(Math.toRadians(a0)), 0);
                case "skewy" -> t.shear(0, Math.tan(Math.toRadians(a0)));
                default -> {
                    return null; // unknown function (perspective, ...) drops the chain
                }
            }
            // This test runs after the switch, so a function with no arguments, such as "scale()",
            // rejects the chain even though its case already applied a zero argument.
            if (n == 0) return null;
            pos = rp + 1;
        }
        return t;
    }

    /**
     * Resolve an SVG length to user units: share
     * arithmetic (1% → {@code ref/100}), {@code px} numeric, font-relative
     * {@code em/ex} from the given font size, {@code rem} at 16,
     * absolute units at their CSS pixel ratios.
     *
     * @param ref the axis / container reference for {@code %}
     * @param em  the font size
     */
    public static double length(String v, double ref, double em) {
        if (v == null) return Double.NaN;
        String s = v.trim().toLowerCase(Locale.ROOT);
        if (s.isEmpty()) return Double.NaN;
        // The '(' must follow at least one character, so a function name has to come before it.
        if (s.indexOf('(') > 0 && Calc.isCalc(s)) {
            // calc()/min()/max()/clamp() body through the shared engine,
            // with the root size taken as 16.
            Float r = Calc.loose(s, (float) em, 16f, (float) ref, UnitContext.NONE);
            return r == null ? Double.NaN : r;
        }
        double f = 1;
        // Order matters: "rem" is tested before "em", which it ends with, and a negative factor
        // means that multiple of em. For example, "1.5ex" with em 16 gives 0.5·16·1.5 = 12.
        for (String[] u : new String[][] { {"%", "0"}, {"px", "1"}, {"rem", "16"}, {"em", "-1"}, {"ex", "-0.5"},
                {"pt", "1.3333333333"}, {"pc", "16"}, {"in", "96"}, {"cm", "37.795275591"},
                {"mm", "3.7795275591"}, {"q", "0.94488188977"} }) {
            if (s.endsWith(u[0])) {
                s = s.substring(0, s.length() - u[0].length()).trim();
                double k = Double.parseDouble(u[1]);
                // Percent uses the reference: "50%" with ref 200 gives 2 per unit, so 100.
                // Absolute units use the listed ratio, so "12pt" gives about 16.
                f = u[0].equals("%") ? ref / 100 : k < 0 ? -k * em : k; // negative factor: multiple of the font size
                break;
            }
        }
        try {
            // A number with no known suffix keeps factor 1, so a bare "12" is taken as 12 user
            // units.
            return Double.parseDouble(s) * f;
        } catch (NumberFormatException bad) {
            return Double.NaN; // forgiving: a bad length resolves nothing, never throws
        }
    }

    /** viewBox {@code min-x min-y width height}: 4 numbers or {@code null} (bad box drops). */
    public static double[] viewBox(String v) {
        if (v == null || v.isBlank()) return null;
        // Exactly four tokens are required, so "0 0 100" or a fifth value rejects the whole box.
        String[] w = CssWords.splitSpacesCommas(v.trim());
        if (w.length != 4) return null;
        double[] out = new double[4];
        try {
            for (int i = 0; i < 4; i++) out[i] = Double.parseDouble(w[i]);
        } catch (NumberFormatException bad) {
            return null;
        }
        return out;
    }

    /**
     * preserveAspectRatio → the viewBox-to-viewport transform for a
     * {@code vw×vh} viewport: meet (default) / slice / none plus the nine
     * alignments; an unrecognised align word centres (forgiving).
     * A null viewBox yields the identity, a non-positive size {@code null}.
     */
    public static AffineTransform fit(double[] vb, String ar, double vw, double vh) {
        if (vb == null) return new AffineTransform();
        // A zero or negative width or height would make the scale ratios infinite or negative, so
        // this case returns null rather than a transform.
        if (vb[2] <= 0 || vb[3] <= 0) return null; // non-positive viewBox size: no transform
        String[] w = ar == null ? new String[0] : CssWords.splitSpaces(ar.trim());
        int i = 0;
        // A leading "defer" is skipped, and the align word is read from the next token.
        if (w.length > 0 && w[0].equals("defer")) i = 1;
        String align = w.length > i && !w[i].isEmpty() ? w[i] : "xMidYMid";
        boolean slice = w.length > i + 1 && w[i + 1].equals("slice");
        // Example: viewBox 0 0 100 50 in a 200×200 viewport gives sx=2 and sy=4.
        double sx = vw / vb[2], sy = vh / vb[3];
        AffineTransform t = new AffineTransform();
        if (align.equals("none")) { // non-uniform stretch, no meet/slice
            t.scale(sx, sy);
            t.translate(-vb[0], -vb[1]);
            return t;
        }
        // Meet takes the smaller ratio, so the whole box fits (2 in the example). Slice takes the
        // larger, so the box covers the viewport (4).
        double s = slice ? Math.max(sx, sy) : Math.min(sx, sy);
        double fx = align.startsWith("xMin") ? 0 : align.startsWith("xMax") ? 1 : 0.5;
        double fy = align.endsWith("YMin") ? 0 : align.endsWith("YMax") ? 1 : 0.5;
        // The leftover space is split by the alignment fraction. In the example, meet with
        // xMidYMid gives a vertical offset of (200−100)·0.5 = 50, and slice gives a horizontal
        // offset of (200−400)·0.5 = −100.
        t.translate((vw - vb[2] * s) * fx, (vh - vb[3] * s) * fy);
        t.scale(s, s);
        // This is applied to points first, so the viewBox origin moves to zero before scaling and
        // alignment.
        t.translate(-vb[0], -vb[1]);
        return t;
    }

    /** A CSS-style float-list prefix parse (stops at the first non-number). */
    public static double[] numbers(String v) {
        if (v == null) return new double[0];
        Scan s = new Scan(v);
        List<Double> out = new ArrayList<>();
        while (true) {
            s.skip();
            if (s.end()) break;
            double n = s.num();
            // num consumes nothing on failure, so stopping here is what prevents an endless loop
            // on input such as "1 2 px".
            if (Double.isNaN(n)) break;
            out.add(n);
        }
        double[] a = new double[out.size()];
        for (int i = 0; i < a.length; i++) a[i] = out.get(i);
        return a;
    }

    /**
     * A scanner over SVG path data. {@link #num()} follows the SVG number
     * grammar exactly: an optional sign, then digits, {@code .digits}, or
     * {@code digits.digits}, then an optional exponent; it consumes
     * nothing and returns {@link Double#NaN} on no match. This grammar —
     * not Java's {@code Double.parseDouble} syntax — is what makes {@code .5.5} tokenize as
     * two numbers and {@code 1e2.5} as {@code [1e2, 0.5]}.
     */
    static final class Scan {
        final String s;
        /**
         * The cursor is shared by every read. parse, flag and num all advance this one field, so
         * calls must happen in grammar order.
         */
        int pos;

        Scan(String s) {
            this.s = s;
        }

        boolean end() {
            return pos >= s.length();
        }

        char peek() {
            return s.charAt(pos);
        }

        /** Skip whitespace and comma separators between coordinates. */
        void skip() {
            while (pos < s.length()) {
                char c = s.charAt(pos);
                if (Character.isWhitespace(c) || c == ',') pos++;
                else break;
            }
        }

        /** Read one arc flag ({@code 0}/{@code 1}); the ONLY place that grammar is special-cased. */
        int flag() {
            skip();
            if (end()) return -1;
            char c = s.charAt(pos);
            // Anything other than a single '0' or '1' fails here; the caller treats the -1 as the
            // end of the path.
            if (c != '0' && c != '1') return -1;
            pos++;
            return c - '0';
        }

        /** Scan one number (or {@code NaN}), SVG grammar, leaving {@code pos} past it. */
        double num() {
            skip();
            int start = pos;
            int n = s.length();
            if (pos < n && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) pos++;
            int digits = 0;
            while (pos < n && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
                pos++;
                digits++;
            }
            if (pos < n && s.charAt(pos) == '.') {
                pos++;
                while (pos < n && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
                    pos++;
                    digits++;
                }
            }
            // A lone sign or lone dot has no digits, so the position is rolled back to before the
            // sign as well.
            if (digits == 0) { // forms are '.'digits and digits['.'digits]: at least one digit
                pos = start; // required, or no number at all
                return Double.NaN;
            }
            if (pos < n && (s.charAt(pos) == 'e' || s.charAt(pos) == 'E')) {
                int mark = pos++;
                if (pos < n && (s.charAt(pos) == '+' || s.charAt(pos) == '-')) pos++;
                int exp = 0;
                while (pos < n && s.charAt(pos) >= '0' && s.charAt(pos) <= '9') {
                    pos++;
                    exp++;
                }
                // "1e" or "1e+" keeps only "1", and the rest is left for the caller. In parse, a
                // leftover 'e' is not a command, so the next numeric read fails and parsing stops.
                if (exp == 0) pos = mark; // exponent without digits is not part of the number
            }
            // The scanned text always matches the decimal grammar checked above, so parseDouble
            // receives valid input here.
            return Double.parseDouble(s.substring(start, pos));
        }
    }
}
