/*
 * Places a box along its offset-path. The path is flattened into polylines: path() data, ray()
 * from the offset position, or the reference box's contour for a bare box keyword. place walks
 * offset-distance along it, turns by offset-rotate (auto follows the tangent) and puts the box's
 * offset-anchor on the point, as a 4×4 matrix in the box's space. outline turns path() and
 * shape() text into closed subpaths for clip and shape-outside.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** offset-path and the offset properties. */
public final class MotionPath {

    private MotionPath() {}

    /**
     * One box's offset: the path and the other offset properties, the boxes
     * {box x, box y in the reference box, reference w, h, box w, h, transform rect x, y, w, h},
     * and the reference box's contour (rounded-corner polygon) or null.
     */
    public record Offset(String path, String distance, String rotate, String position, String anchor, float[] boxes,
            float[] contour) {
        /** This offset with any offset-* properties in the map replaced. */
        public Offset with(Map<String, String> over) {
            // With no overrides the same record is returned; otherwise each missing key keeps this
            // offset's value, and the boxes and contour are always carried over unchanged.
            if (over == null || over.isEmpty()) return this;
            return new Offset(over.getOrDefault("offset-path", path), over.getOrDefault("offset-distance", distance),
                    over.getOrDefault("offset-rotate", rotate), over.getOrDefault("offset-position", position),
                    over.getOrDefault("offset-anchor", anchor), boxes, contour);
        }
    }

    /**
     * Includes margin-box so that coordBox can report it, even though offset-path itself rejects
     * it (see marginBox).
     */
    private static final List<String> BOXES = List.of("content-box", "padding-box", "border-box", "margin-box",
            "fill-box", "stroke-box", "view-box");

    /** The coordinate box a path value names, border-box when it names none. */
    public static String coordBox(String path) {
        // The first word that matches a box keyword, compared in lowercase, wins; for example
        // "ray(45deg) padding-box" gives padding-box.
        for (String w : Shorthands.words(path.trim())) {
            String l = w.toLowerCase(Locale.ROOT);
            if (BOXES.contains(l)) return l;
        }
        return "border-box";
    }

    /** Whether a lowercase offset-path value names margin-box, which offset-path does not accept. */
    public static boolean marginBox(String lower) {
        // The caller must pass lowercase text, because the comparison is exact.
        for (String w : Shorthands.words(lower.trim())) if (w.equals("margin-box")) return true;
        return false;
    }

    /** The closed subpaths {x0, y0, x1, y1, ...} of a path() or shape() value, or null. */
    public static List<float[]> outline(String value, float w, float h, float fs, UnitContext units) {
        String v = value.trim();
        String low = v.toLowerCase(Locale.ROOT);
        int open = v.indexOf('(');
        if (open < 0 || !v.endsWith(")")) return null;
        String body = v.substring(open + 1, v.length() - 1).trim();
        if (low.startsWith("path(")) {
            int comma = body.indexOf(',');
            // Drops a leading fill rule such as "evenodd," unless the whole body is one quoted
            // string, so a comma inside the path data is not mistaken for the separator.
            if (comma >= 0 && !Content.isString(body)) body = body.substring(comma + 1).trim();
            return pathData(Content.unquote(body));
        }
        if (low.startsWith("shape(")) {
            // shape() is first rendered to SVG path markup, and that path's d text is then
            // flattened exactly like path() data.
            String svg = Effects.shapeSvg(v, w, h, fs, fs, units);
            if (svg == null) return null;
            String[] d = CssWords.fields(svg, "\"", "<path d=\"", "\"");
            return d == null ? null : pathData(d[0]);
        }
        return null;
    }

    /** Flattens SVG path data into subpaths; curves are sampled. */
    static List<float[]> pathData(String d) {
        // The tokens are Character commands and Float numbers. x, y is the current point, sx, sy
        // the subpath start, and lcx, lcy the last cubic control point, which S reflects.
        List<Object> toks = new ArrayList<>();
        CssWords.pathTokens(d, toks);
        List<float[]> out = new ArrayList<>();
        List<Float> cur = new ArrayList<>();
        float x = 0, y = 0, sx = 0, sy = 0, lcx = 0, lcy = 0;
        char cmd = 'M', last = 0;
        int i = 0;
        while (i < toks.size()) {
            if (toks.get(i) instanceof Character c) {
                cmd = c;
                i++;
                // Z moves the current point back to the subpath start without adding a vertex; a
                // subpath is kept only when it holds at least two points.
                if (c == 'Z' || c == 'z') {
                    x = sx;
                    y = sy;
                    if (cur.size() > 2) out.add(floats(cur));
                    cur = new ArrayList<>();
                    last = c;
                    continue;
                }
            }
            // When no command token comes first, the previous command repeats, as SVG allows. An
            // unknown command, or too few tokens left, makes the whole data unreadable (null).
            char up = Character.toUpperCase(cmd);
            int n = switch (up) { case 'M', 'L', 'T' -> 2; case 'H', 'V' -> 1; case 'Q', 'S' -> 4; case 'C' -> 6; case 'A' -> 7; default -> 0; };
            if (n == 0 || i + n > toks.size()) return null;
            float[] a = new float[n];
            for (int k = 0; k < n; k++) {
                if (!(toks.get(i + k) instanceof Float f)) return null;
                a[k] = f;
            }
            i += n;
            boolean rel = Character.isLowerCase(cmd);
            // Relative commands add the current point; absolute ones add zero.
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (up) {
                case 'M' -> {
                    // Each moveto flushes the previous subpath. Later coordinate pairs then read
                    // as lineto (l or L), so "M 0 0 10 10" draws a line.
                    if (cur.size() > 2) out.add(floats(cur));
                    cur = new ArrayList<>();
                    x = a[0] + ox;
                    y = a[1] + oy;
                    sx = x;
                    sy = y;
                    cur.add(x);
                    cur.add(y);
                    cmd = rel ? 'l' : 'L';
                }
                // T is drawn as a straight line to its end point.
                case 'L', 'T' -> { x = a[0] + ox; y = a[1] + oy; cur.add(x); cur.add(y); }
                case 'H' -> { x = a[0] + ox; cur.add(x); cur.add(y); }
                case 'V' -> { y = a[0] + oy; cur.add(x); cur.add(y); }
                case 'Q', 'C', 'S' -> {
                    // An S reflects the previous control point only after C or S. After Q it uses
                    // the current point, even though lcx and lcy were set.
                    boolean smooth = "CS".indexOf(Character.toUpperCase(last)) >= 0;
                    // Q is raised to a cubic with controls two thirds of the way toward the
                    // quadratic control. From (0,0), Q 30 0 30 30 gives controls (20,0) and
                    // (30,10).
                    float[] pts = up == 'Q' ? new float[] {x, y, x + 2 * (a[0] + ox - x) / 3, y + 2 * (a[1] + oy - y) / 3,
                                    a[2] + ox + 2 * (a[0] - a[2]) / 3, a[3] + oy + 2 * (a[1] - a[3]) / 3, a[2] + ox, a[3] + oy}
                            : up == 'S' ? new float[] {x, y, smooth ? 2 * x - lcx : x, smooth ? 2 * y - lcy : y, a[0] + ox, a[1] + oy, a[2] + ox, a[3] + oy}
                            : new float[] {x, y, a[0] + ox, a[1] + oy, a[2] + ox, a[3] + oy, a[4] + ox, a[5] + oy};
                    // Sixteen samples, from t = 1/16 to 1; the start point is already in cur, so
                    // it is not added twice.
                    for (int k = 1; k <= 16; k++) {
                        float t = k / 16f, r = 1 - t;
                        cur.add(r * r * r * pts[0] + 3 * r * r * t * pts[2] + 3 * r * t * t * pts[4] + t * t * t * pts[6]);
                        cur.add(r * r * r * pts[1] + 3 * r * r * t * pts[3] + 3 * r * t * t * pts[5] + t * t * t * pts[7]);
                    }
                    lcx = pts[4];
                    lcy = pts[5];
                    x = pts[6];
                    y = pts[7];
                }
                // An arc becomes a straight line to its end point; its radii and flags are read
                // but not used.
                case 'A' -> { x = a[5] + ox; y = a[6] + oy; cur.add(x); cur.add(y); }
                default -> { }
            }
            // After a moveto, last holds L or l rather than M, because cmd was rewritten.
            last = cmd;
        }
        // A trailing subpath without Z is still emitted, open.
        if (cur.size() > 2) out.add(floats(cur));
        return out;
    }

    private static float[] floats(List<Float> l) {
        float[] f = new float[l.size()];
        for (int i = 0; i < f.length; i++) f[i] = l.get(i);
        return f;
    }

    /** The matrix that moves the box onto its path, or null when the path is none or unreadable. */
    static float[] place(Offset off, float x, float y, float w, float h, Transforms.Origin origin, float em,
            UnitContext units) {
        if (off == null || Transforms.none(off.path())) return null;
        float[] b = off.boxes();
        // Without boxes, the box serves as its own reference box, placed at 0,0.
        float refW = b == null ? w : b[2], refH = b == null ? h : b[3];
        float bx = b == null ? 0 : b[0], by = b == null ? 0 : b[1];
        String path = off.path().trim();
        String low = path.toLowerCase(Locale.ROOT);
        // The start point defaults to the box's centre, measured in reference-box coordinates.
        float[] start = position(off.position(), refW, refH, bx + w / 2, by + h / 2, em, units);
        float px, py;
        double tangent;
        if (low.startsWith("ray(")) {
            String body = path.substring(4, path.length() - 1);
            double ang = 0;
            for (String t : Shorthands.words(body)) {
                Interpolate.Dim d = Transforms.dim(t);
                // The last word that has a unit sets the angle; words without a unit are skipped.
                if (d != null && !d.unit().isEmpty()) ang = Transforms.angle(d.value(), d.unit());
            }
            // offset-distance is resolved with the larger reference side as its basis and 0 as its
            // fallback.
            float dist = Length.parse(off.distance(), em, em, units).resolveOr(Math.max(refW, refH), 0);
            px = start[0] + (float) (Math.sin(ang) * dist);
            // Angle 0 points up, because y grows downward. At 90deg and distance 50 the point
            // moves 50 right; the tangent is then 0, pointing right.
            py = start[1] - (float) (Math.cos(ang) * dist);
            tangent = ang - Math.PI / 2;
        } else {
            // Priority: path() or shape() data, then the rounded-corner contour, then the plain
            // reference rectangle closed back to 0,0. Only the first subpath is walked.
            List<float[]> lines = low.startsWith("path(") || low.startsWith("shape(") ? outline(path, refW, refH, em, units)
                    : off.contour() != null ? List.of(off.contour()) : List.of(new float[] {0, 0, refW, 0, refW, refH, 0, refH, 0, 0});
            if (lines == null || lines.isEmpty()) return null;
            float[] line = lines.get(0);
            // At least two points are needed to form a segment.
            if (line.length < 4) return null;
            double total = 0;
            for (int k = 2; k + 1 < line.length; k += 2) total += Math.hypot(line[k] - line[k - 2], line[k + 1] - line[k - 1]);
            double want = Length.parse(off.distance(), em, em, units).resolveOr((float) total, 0);
            // The distance is clamped to the path, so 150% of a 200-long path stops at its end.
            want = Math.max(0, Math.min(total, want));
            px = line[0];
            py = line[1];
            tangent = Math.atan2(line[3] - line[1], line[2] - line[0]);
            double walked = 0;
            // Walks the segments until the running length reaches want, then interpolates inside
            // that segment. On (0,0)-(100,0)-(100,100) with want 150, the first segment leaves
            // walked = 100; the second gives f = 0.5, the point (100,50) and a tangent of π/2.
            for (int k = 2; k + 1 < line.length; k += 2) {
                double seg = Math.hypot(line[k] - line[k - 2], line[k + 1] - line[k - 1]);
                tangent = Math.atan2(line[k + 1] - line[k - 1], line[k] - line[k - 2]);
                if (walked + seg >= want && seg > 0) {
                    double f = (want - walked) / seg;
                    px = (float) (line[k - 2] + (line[k] - line[k - 2]) * f);
                    py = (float) (line[k - 1] + (line[k + 1] - line[k - 1]) * f);
                    break;
                }
                walked += seg;
                // Until the target segment is found, the point sits at each passed vertex, so a
                // path that is used up ends at its last vertex.
                px = line[k];
                py = line[k + 1];
            }
        }
        double rot = rotation(off.rotate(), tangent);
        // An auto or missing anchor uses the transform origin; otherwise the anchor is a position
        // inside the box, defaulting to its centre.
        float[] anchor = off.anchor() == null || off.anchor().equals("auto")
                ? new float[] {origin.x(), origin.y()} : position(off.anchor(), w, h, w / 2, h / 2, em, units);
        // The matrix works in origin-relative coordinates, as matrix4 applies it about the origin.
        float[] m = translate(px - bx - origin.x(), py - by - origin.y());
        // Order matters. First move the anchor to the origin, then rotate about it, then move it
        // to the path point. With bx = 0, origin (50,25), anchor (50,25) and point (200,100), the
        // box's centre lands on (200,100).
        m = Transforms.multiply4(m, rotateZ(rot));
        return Transforms.multiply4(m, translate(origin.x() - anchor[0], origin.y() - anchor[1]));
    }

    private static double rotation(String rotate, double tangent) {
        // A null rotate counts as auto, so a missing value follows the tangent.
        String r = rotate == null ? "auto" : rotate.trim().toLowerCase(Locale.ROOT);
        double extra = 0;
        boolean auto = false, reverse = false;
        for (String t : Shorthands.words(r)) {
            if (t.equals("auto")) auto = true;
            else if (t.equals("reverse")) { auto = true; reverse = true; }
            else {
                Interpolate.Dim d = Transforms.dim(t);
                if (d != null && !d.unit().isEmpty()) extra = Transforms.angle(d.value(), d.unit());
            }
        }
        // reverse adds half a turn to the tangent, and a fixed angle is added on top. "auto 90deg"
        // gives tangent + π/2; a bare angle ignores the tangent.
        return (auto ? tangent + (reverse ? Math.PI : 0) : 0) + extra;
    }

    private static float[] position(String value, float w, float h, float dx, float dy, float em, UnitContext units) {
        // normal, auto, or a value Transforms.origin cannot read all fall back to the default
        // point dx, dy.
        if (value == null || value.equals("normal") || value.equals("auto")) return new float[] {dx, dy};
        float[] o = Transforms.origin(value, w, h, em, units);
        return o == null ? new float[] {dx, dy} : new float[] {o[0], o[1]};
    }

    private static float[] translate(float x, float y) {
        float[] m = Transforms.IDENTITY4.clone();
        // Translation sits in elements 12 and 13 of the 4×4 matrix.
        m[12] = x;
        m[13] = y;
        return m;
    }

    /**
     * Rotation by a radians about z, filling the upper-left 2×2 block.
     */
    private static float[] rotateZ(double a) {
        float[] m = Transforms.IDENTITY4.clone();
        float c = (float) Math.cos(a), s = (float) Math.sin(a);
        m[0] = c;
        m[1] = s;
        m[4] = -s;
        m[5] = c;
        return m;
    }
}
