/*
 * Turns SVG text from the classpath folder or the host into lists of filled polygons in viewBox
 * units, and caches the result per name. icon goes through a ConcurrentHashMap whose Optional
 * values record misses as well as hits, so load runs once per name until host swaps the source and
 * clears the cache. parse scans the elements with regexes and turns each one into point runs,
 * using Path for d attributes and ellipse or rect for the basic shapes. Runs of three or more
 * points become fill outlines, and every run is also passed to stroke, which adds one quad per
 * segment and a disc per vertex, each wound positively by oriented.
 */
package dev.calbevel.armaweave.font;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * SVG icons ({@code <folder>/<name>.svg} on the classpath) flattened to filled outlines: the fill
 * as-is, plus the stroke expanded to quads and round joints, so an icon stays exact at any size.
 *
 * <h2>What an icon may be</h2>
 * <p>A subset of SVG: {@code <svg viewBox>}, then {@code path} (d: M L H V Z C S Q T A),
 * {@code line}, {@code polyline}, {@code polygon}, {@code circle}, and {@code rect} (plain or rounded
 * corners). fill, stroke, stroke-width, stroke-linecap and viewBox are honoured, whether on the
 * element or inherited from the root. Other elements and attributes are ignored.
 *
 * <p>{@code host(name -> svg)} plugs in an external set; a name the folder does not supply falls
 * through to the host.
 */
public final class IconSet {

    /** One outline: contours flattened to {@code x,y} pairs, in the icon's viewBox units. */
    public record Shape(float[] points) {}

    /** An icon with its intrinsic size: the viewBox width, the box taken as square. */
    public record Icon(float size, List<Shape> shapes) {}

    /**
     * Only the supported element names match, and group 2 stops at the first '>'; a self-closing
     * '/>' leaves a slash in the attribute text, which ATTR skips.
     */
    private static final Pattern ELEMENT = Pattern.compile(
            "<(svg|path|line|polyline|polygon|circle|rect)\\b([^>]*)>");
    /**
     * Only double-quoted values are read; names may contain ':' and '-', so stroke-width and
     * stroke-linecap come through as whole keys.
     */
    private static final Pattern ATTR = Pattern.compile("([a-zA-Z][a-zA-Z0-9:-]*)\\s*=\\s*\"([^\"]*)\"");

    private final String folder;
    /**
     * Optional.empty() stores a miss, because ConcurrentHashMap cannot hold null and
     * computeIfAbsent would otherwise retry a missing name on every call.
     */
    private final Map<String, Optional<Icon>> icons = new ConcurrentHashMap<>();
    /**
     * volatile, so a host set on one thread is seen by loads on others; it is consulted only after
     * the folder lookup fails.
     */
    private volatile Function<String, String> host;

    public IconSet(String folder) {
        // A trailing slash is ensured so that folder + name + ".svg" forms a resource path;
        // "icons" and "icons/" give the same set.
        this.folder = folder.endsWith("/") ? folder : folder + "/";
    }

    /**
     * A set on the default {@code armaweave/icons} folder whose missing names are asked of
     * {@code svgs}.
     */
    public static IconSet withHost(Function<String, String> svgs) {
        var set = new IconSet("armaweave/icons");
        set.host(svgs);
        return set;
    }

    public boolean has(String name) {
        // Loads and caches the icon as a side effect; a cached miss answers false without
        // retrying.
        return icon(name) != null;
    }

    public Icon icon(String name) {
        // computeIfAbsent runs load at most once per name per cache generation, and concurrent
        // callers asking for the same name wait for that one load.
        return icons.computeIfAbsent(name, n -> Optional.ofNullable(load(n))).orElse(null);
    }

    /** Hosts an external set; names the folder does not supply are fetched from {@code svgs}. Clears the cache. */
    public void host(Function<String, String> svgs) {
        host = svgs;
        // Clearing drops cached misses too, so names that failed before a host was set are retried
        // through it; folder icons are simply reloaded.
        icons.clear();
    }

    private Icon load(String name) {
        // Uppercase letters, '/', '.' and empty names are rejected before any lookup, and icon
        // then caches them as misses.
        if (!name.matches("[a-z0-9-]+")) return null; // names become resource paths
        var own = loadOwn(name);
        // The folder wins: the host is asked only when the classpath has no readable, parsable
        // file of that name, so a malformed asset also falls through to the host.
        if (own == null && host != null) {
            // A failing host or an unparsable SVG reads as one missing icon.
            try {
                var svg = host.apply(name);
                // A host answering null means it has no such icon.
                return svg == null ? null : parse(svg);
            } catch (RuntimeException e) {
                return null;
            }
        }
        return own;
    }

    private Icon loadOwn(String name) {
        // The path goes through this class's class loader, so the folder is relative to the
        // classpath root with no leading slash; try-with-resources closes the stream on every
        // path.
        try (var in = IconSet.class.getClassLoader().getResourceAsStream(folder + name + ".svg")) {
            if (in == null) return null;
            // Assets are always decoded as UTF-8, whatever encoding an XML declaration names.
            return parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException | RuntimeException e) {
            return null; // a malformed asset degrades to no icon
        }
    }

    /** Parses the subset above; malformed numbers throw. */
    static Icon parse(String svg) {
        // Root attributes start empty, so elements met before any svg tag inherit only the
        // hard-coded defaults below.
        Map<String, String> root = Map.of();
        // 24 stays when there is no svg tag or its viewBox does not split into exactly four parts.
        float size = 24;
        var shapes = new ArrayList<Shape>();
        // Elements are visited in document order with no nesting tracked, so only the element's
        // own attributes and those of the last svg tag seen count.
        for (var m = ELEMENT.matcher(svg); m.find(); ) {
            var a = attrs(m.group(2));
            if (m.group(1).equals("svg")) {
                root = a;
                // Splits on whitespace or commas: "0,0 48 48" gives four parts and size 48; only
                // the width is used.
                var box = a.getOrDefault("viewBox", "0 0 24 24").trim().split("[\\s,]+");
                if (box.length == 4) size = Float.parseFloat(box[2]); // the box is taken as square
                continue;
            }
            // Each attribute falls back first to the root, then to the default; only "none" turns
            // filling off, and any colour string fills alike.
            var fill = a.getOrDefault("fill", root.getOrDefault("fill", "black"));
            var stroke = a.getOrDefault("stroke", root.getOrDefault("stroke", "none"));
            // number strips "px", so stroke-width="2px" reads as 2; a missing width means 1.
            var width = number(a.getOrDefault("stroke-width", root.getOrDefault("stroke-width", "1")));
            // Any linecap other than butt or square counts as round, including unrecognised
            // values; butt and square ends both get no end shape.
            var roundCaps = !"butt".equals(a.getOrDefault("stroke-linecap",
                    root.getOrDefault("stroke-linecap", "butt")))
                    && !"square".equals(a.getOrDefault("stroke-linecap",
                    root.getOrDefault("stroke-linecap", "butt")));

            // Parallel lists: closed.get(i) says whether run i is stroked as a closed contour.
            var lines = new ArrayList<float[]>();
            var closed = new ArrayList<Boolean>();
            switch (m.group(1)) {
                // A path can add several runs, one per subpath.
                case "path" -> Path.parse(a.getOrDefault("d", ""), lines, closed);
                case "line" -> {
                    lines.add(new float[]{number(a.get("x1")), number(a.get("y1")), number(a.get("x2")), number(a.get("y2"))});
                    closed.add(false); // an open stroke: closing it would draw the line twice
                }
                case "polyline", "polygon" -> {
                    // Every number in points is read in order as x,y pairs, so commas and spaces
                    // separate alike.
                    lines.add(numbers(a.getOrDefault("points", "")));
                    closed.add(m.group(1).equals("polygon"));
                }
                case "circle" -> {
                    // A circle is ellipse with r used for both radii, giving a 32-point polygon.
                    lines.add(ellipse(number(a.get("cx")), number(a.get("cy")), number(a.get("r")), number(a.get("r"))));
                    closed.add(true);
                }
                case "rect" -> {
                    // One corner radius serves both axes: rx, else ry, else 0, so elliptical
                    // corners come out circular.
                    lines.add(rect(number(a.get("x")), number(a.get("y")), number(a.get("width")), number(a.get("height")),
                            number(a.getOrDefault("rx", a.getOrDefault("ry", "0")))));
                    closed.add(true);
                }
            }
            // Fill needs at least three points to enclose anything.
            if (!fill.equals("none"))
                for (int i = 0; i < lines.size(); i++)
                    if (lines.get(i).length >= 6) shapes.add(new Shape(lines.get(i)));
            // Stroke and fill are independent, so one element can add both; half the width is the
            // offset on each side of the centre line.
            if (!stroke.equals("none") && width > 0)
                for (int i = 0; i < lines.size(); i++)
                    stroke(lines.get(i), closed.get(i), width / 2, roundCaps, shapes);
        }
        // Shapes keep element order, and each element's stroke pieces follow its fill outline.
        return new Icon(size, shapes);
    }

    /** Expands a polyline into the quads and round joints that make up its stroke. */
    private static void stroke(float[] p, boolean closed, float half, boolean roundCaps, List<Shape> out) {
        // n counts points; with fewer than two there is no segment to stroke.
        int n = p.length / 2;
        if (n < 2) return;
        // A closed run also strokes the segment from the last point back to the first, through the
        // modulo index below.
        int segments = closed ? n : n - 1;
        for (int i = 0; i < segments; i++) {
            float x0 = p[i * 2], y0 = p[i * 2 + 1], x1 = p[((i + 1) % n) * 2], y1 = p[((i + 1) % n) * 2 + 1];
            float dx = x1 - x0, dy = y1 - y0, len = (float) Math.hypot(dx, dy);
            if (len < 1e-5f) continue; // a zero-length segment: nothing to stroke
            // (nx, ny) is the left unit normal scaled by half: a segment from (0,0) to (4,0) with
            // half 1 gives normal (0,1) and the quad (0,1),(4,1),(4,-1),(0,-1).
            float nx = -dy / len * half, ny = dx / len * half;
            // Quads only overlap at joints, with no mitring; the discs added below fill the wedges
            // between them.
            out.add(oriented(new float[]{x0 + nx, y0 + ny, x1 + nx, y1 + ny, x1 - nx, y1 - ny, x0 - nx, y0 - ny}));
        }
        for (int i = 0; i < n; i++) {
            // Ends get a round cap only when the cap is round; every joint is round.
            boolean end = !closed && (i == 0 || i == n - 1);
            // Each disc is a 32-point circle of radius half centred on the vertex; a closed run
            // gets one at every vertex.
            if (!end || roundCaps) out.add(oriented(ellipse(p[i * 2], p[i * 2 + 1], half, half)));
        }
    }

    /** Normalises winding so every shape has a non-negative signed area. */
    private static Shape oriented(float[] pts) {
        // Shoelace sum, twice the signed area, accumulated in double: (0,0),(1,0),(1,1) gives 0 +
        // 1 + 0 = 1, so that order is kept.
        double area = 0;
        int n = pts.length / 2;
        for (int i = 0; i < n; i++) {
            int j = (i + 1) % n;
            area += pts[i * 2] * pts[j * 2 + 1] - pts[j * 2] * pts[i * 2 + 1];
        }
        if (area < 0) {
            // Reversing the point order flips the sign of the area; a zero area keeps the input
            // order.
            var r = new float[pts.length];
            for (int i = 0; i < n; i++) {
                r[i * 2] = pts[(n - 1 - i) * 2];
                r[i * 2 + 1] = pts[(n - 1 - i) * 2 + 1];
            }
            pts = r;
        }
        return new Shape(pts);
    }

    static float[] ellipse(float cx, float cy, float rx, float ry) {
        // Always 32 points whatever the radius, starting at (cx + rx, cy) and heading toward +y,
        // with no repeated closing point.
        int steps = 32;
        var out = new float[steps * 2];
        for (int i = 0; i < steps; i++) {
            double t = 2 * Math.PI * i / steps;
            out[i * 2] = cx + (float) Math.cos(t) * rx;
            out[i * 2 + 1] = cy + (float) Math.sin(t) * ry;
        }
        return out;
    }

    private static float[] rect(float x, float y, float w, float h, float r) {
        // The radius is clamped to half the shorter side: a 10 by 4 rect with rx 5 gets r 2, so
        // its short ends become semicircles.
        r = Math.min(r, Math.min(w, h) / 2);
        if (r <= 0) return new float[]{x, y, x + w, y, x + w, y + h, x, y + h};
        var pts = new ArrayList<Float>();
        // Corner arc centres, each inset by r from both adjacent sides, in the same order the arcs
        // are traced.
        float[][] centres = {{x + w - r, y + r}, {x + w - r, y + h - r}, {x + r, y + h - r}, {x + r, y + r}};
        // Each corner sweeps a quarter turn in 9 points from angle (c-1)·90°: corner 0 runs from
        // -90° on the top edge to 0° on the right edge, and the straight sides are the gaps
        // between corners, 36 points in all.
        for (int c = 0; c < 4; c++)
            for (int i = 0; i <= 8; i++) {
                double t = Math.PI * (c - 1) / 2.0 + Math.PI / 2.0 * i / 8; // top-right, bottom-right, bottom-left, top-left
                pts.add(centres[c][0] + (float) Math.cos(t) * r);
                pts.add(centres[c][1] + (float) Math.sin(t) * r);
            }
        var out = new float[pts.size()];
        for (int i = 0; i < out.length; i++) out[i] = pts.get(i);
        return out;
    }

    private static Map<String, String> attrs(String text) {
        var out = new HashMap<String, String>();
        // A repeated attribute keeps its last value.
        for (var m = ATTR.matcher(text); m.find(); ) out.put(m.group(1), m.group(2));
        return out;
    }

    private static float number(String s) {
        // A missing or blank value reads as 0, so a circle without r gives a zero-size shape
        // rather than an error; other unparsable text throws NumberFormatException.
        return s == null || s.isBlank() ? 0 : Float.parseFloat(s.trim().replace("px", ""));
    }

    private static float[] numbers(String s) {
        var out = new ArrayList<Float>();
        // Uses the path number grammar, so "1-2" yields 1 and -2 and exponents such as 1e3 are
        // accepted.
        for (var m = Path.NUMBER.matcher(s); m.find(); ) out.add(Float.parseFloat(m.group()));
        var r = new float[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    /** The path grammar above: flattens to absolute float runs, reflects C/S/Q/T controls, approximates A. */
    static final class Path {
        /**
         * Numbers may run together without separators: "10.5.5" scans as 10.5 and .5.
         */
        static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
        /**
         * Commands and numbers are taken in one pass; commas, spaces and unknown letters fall
         * between matches and are skipped.
         */
        private static final Pattern TOKEN = Pattern.compile(
                "[MmLlHhVvCcSsQqTtAaZz]|[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");

        private final List<String> tokens = new ArrayList<>();
        private int at;

        static void parse(String d, List<float[]> lines, List<Boolean> closed) {
            var p = new Path();
            for (var m = TOKEN.matcher(d); m.find(); ) p.tokens.add(m.group());
            p.run(lines, closed);
        }

        private boolean number() {
            // True when a number comes next; number tokens start with a digit, sign or dot, never
            // a letter.
            return at < tokens.size() && !Character.isLetter(tokens.get(at).charAt(0));
        }

        private float next() {
            // Throws when a command runs out of tokens or meets a letter early, and the callers of
            // parse turn that into a missing icon.
            return Float.parseFloat(tokens.get(at++));
        }

        private boolean flag() {
            // An arc flag is a single 0 or 1 and may run into the next number, as in "0110".
            var t = tokens.get(at);
            if (t.length() > 1 && (t.charAt(0) == '0' || t.charAt(0) == '1')) {
                tokens.set(at, t.substring(1));
                return t.charAt(0) == '1';
            }
            return next() != 0;
        }

        private void run(List<float[]> lines, List<Boolean> closed) {
            var cur = new ArrayList<Float>();
            // (x, y) is the current point, (sx, sy) the subpath start used by Z, and (cx, cy) the
            // last curve control, reflected by S and T.
            float x = 0, y = 0, sx = 0, sy = 0, cx = 0, cy = 0;
            // last is the previous command in upper case; S and T reflect the control only after
            // their own curve family, and otherwise use the current point.
            char cmd = 'M', last = 'M';
            while (at < tokens.size()) {
                // A letter starts a new command; bare numbers repeat the current one.
                if (!number()) cmd = tokens.get(at++).charAt(0);
                boolean rel = Character.isLowerCase(cmd);
                char up = Character.toUpperCase(cmd);
                if (up == 'Z') {
                    // A closed run needs at least two points, four floats, so a lone moveto
                    // followed by Z adds nothing; the closing segment is implied, not appended.
                    if (cur.size() >= 4) {
                        lines.add(array(cur));
                        closed.add(true);
                    }
                    cur = new ArrayList<>();
                    // Z moves the current point back to the subpath start, so a following relative
                    // command is measured from there.
                    x = sx;
                    y = sy;
                    last = 'Z';
                    // Bare numbers after Z take no command, so the path ends there.
                    if (number()) break;
                    continue;
                }
                // A command without arguments ends the path.
                if (!number()) break;
                switch (up) {
                    case 'M' -> {
                        if (cur.size() >= 4) {
                            lines.add(array(cur));
                            closed.add(false);
                        }
                        cur = new ArrayList<>();
                        // A relative moveto starts from the current point; at the start x and y
                        // are 0, so m and M agree there.
                        x = (rel ? x : 0) + next();
                        y = (rel ? y : 0) + next();
                        sx = x;
                        sy = y;
                        add(cur, x, y);
                        // Changing cmd makes further bare number pairs read as lineto with the
                        // same relativity.
                        cmd = rel ? 'l' : 'L'; // implicit lines follow a moveto
                    }
                    case 'L' -> {
                        x = (rel ? x : 0) + next();
                        y = (rel ? y : 0) + next();
                        add(cur, x, y);
                    }
                    case 'H' -> {
                        x = (rel ? x : 0) + next();
                        add(cur, x, y);
                    }
                    case 'V' -> {
                        y = (rel ? y : 0) + next();
                        add(cur, x, y);
                    }
                    case 'C', 'S' -> {
                        float x1, y1;
                        if (up == 'C') {
                            x1 = (rel ? x : 0) + next();
                            y1 = (rel ? y : 0) + next();
                        } else {
                            boolean smooth = last == 'C' || last == 'S';
                            // Reflects the previous second control through the current point:
                            // current (10,0) and previous control (8,2) give (12,-2).
                            x1 = smooth ? 2 * x - cx : x;
                            y1 = smooth ? 2 * y - cy : y;
                        }
                        // Relative controls and end point are all measured from this segment's
                        // start, because x and y change only after sampling.
                        float x2 = (rel ? x : 0) + next(), y2 = (rel ? y : 0) + next(), ex = (rel ? x : 0) + next(), ey = (rel ? y : 0) + next();
                        // 16 evenly spaced samples in t, the last landing on the end point; the
                        // start point is already in cur.
                        for (int i = 1; i <= 16; i++) {
                            float t = i / 16f, u = 1 - t;
                            add(cur, u * u * u * x + 3 * u * u * t * x1 + 3 * u * t * t * x2 + t * t * t * ex,
                                    u * u * u * y + 3 * u * u * t * y1 + 3 * u * t * t * y2 + t * t * t * ey);
                        }
                        cx = x2;
                        cy = y2;
                        x = ex;
                        y = ey;
                    }
                    case 'Q', 'T' -> {
                        float x1, y1;
                        if (up == 'Q') {
                            x1 = (rel ? x : 0) + next();
                            y1 = (rel ? y : 0) + next();
                        } else {
                            boolean smooth = last == 'Q' || last == 'T';
                            x1 = smooth ? 2 * x - cx : x;
                            y1 = smooth ? 2 * y - cy : y;
                        }
                        float ex = (rel ? x : 0) + next(), ey = (rel ? y : 0) + next();
                        // Quadratics get 12 samples.
                        for (int i = 1; i <= 12; i++) {
                            float t = i / 12f, u = 1 - t;
                            add(cur, u * u * x + 2 * u * t * x1 + t * t * ex,
                                    u * u * y + 2 * u * t * y1 + t * t * ey);
                        }
                        // The single quadratic control is saved, so a following T reflects it.
                        cx = x1;
                        cy = y1;
                        x = ex;
                        y = ey;
                    }
                    case 'A' -> {
                        // Negative radii are used as their magnitudes, and a flag counts as set
                        // when it is nonzero.
                        float rx = Math.abs(next()), ry = Math.abs(next()), rot = next();
                        boolean large = flag(), sweep = flag();
                        float ex = (rel ? x : 0) + next(), ey = (rel ? y : 0) + next();
                        arc(cur, x, y, rx, ry, rot, large, sweep, ex, ey);
                        x = ex;
                        y = ey;
                    }
                    default -> at++;
                }
                last = up;
            }
            if (cur.size() >= 4) {
                lines.add(array(cur));
                closed.add(false); // an open d is still stroked: closing it here draws the chord too
            }
        }

        /** Endpoint-form arc → line segments, through its centre parametrisation. */
        private static void arc(List<Float> cur, float x0, float y0, float rx, float ry, float rotDeg,
                                boolean large, boolean sweep, float x1, float y1) {
            // A zero radius reduces the arc to a straight line to its end point.
            if (rx == 0 || ry == 0) {
                add(cur, x1, y1);
                return;
            }
            double phi = Math.toRadians(rotDeg), cos = Math.cos(phi), sin = Math.sin(phi);
            double dx = (x0 - x1) / 2.0, dy = (y0 - y1) / 2.0;
            // (xp, yp) is half the chord from end to start, rotated into the ellipse's own axes.
            double xp = cos * dx + sin * dy, yp = -sin * dx + cos * dy;
            // lambda > 1 means no ellipse of these radii passes through both points; scaling both
            // radii by sqrt(lambda) makes it just fit, with its centre at the chord midpoint.
            double lambda = xp * xp / (rx * rx) + yp * yp / (ry * ry);
            if (lambda > 1) { // radii too small for the endpoints: scale them up
                rx *= (float) Math.sqrt(lambda);
                ry *= (float) Math.sqrt(lambda);
            }
            double num = rx * rx * ry * ry - rx * rx * yp * yp - ry * ry * xp * xp;
            double den = rx * rx * yp * yp + ry * ry * xp * xp;
            // num / den can fall slightly below 0 through rounding after the radii are scaled, so
            // it is clamped; the sign picks which of the two centres the large and sweep flags
            // select.
            double k = Math.sqrt(Math.max(0, num / den)) * (large == sweep ? -1 : 1);
            double cxp = k * rx * yp / ry, cyp = -k * ry * xp / rx;
            double ccx = cos * cxp - sin * cyp + (x0 + x1) / 2.0, ccy = sin * cxp + cos * cyp + (y0 + y1) / 2.0;
            // a0 and a1 are the start and end angles on the unit circle once the radii are divided
            // out.
            double a0 = Math.atan2((yp - cyp) / ry, (xp - cxp) / rx);
            double a1 = Math.atan2((-yp - cyp) / ry, (-xp - cxp) / rx);
            double delta = a1 - a0;
            // delta is made positive for sweep and negative otherwise, so a large arc's magnitude
            // can exceed π.
            if (sweep && delta < 0) delta += 2 * Math.PI;
            if (!sweep && delta > 0) delta -= 2 * Math.PI;
            // About one step per π/16 of sweep, at least 4: a half turn gives 16 steps.
            int steps = Math.max(4, (int) Math.ceil(Math.abs(delta) / (Math.PI / 16)));
            for (int i = 1; i <= steps; i++) {
                double t = a0 + delta * i / steps, ex = rx * Math.cos(t), ey = ry * Math.sin(t);
                // Each sample is rotated back by phi and shifted to the centre; the start point is
                // not repeated, and the last sample lands on the end point up to rounding.
                add(cur, (float) (cos * ex - sin * ey + ccx), (float) (sin * ex + cos * ey + ccy));
            }
        }

        private static void add(List<Float> cur, float x, float y) {
            cur.add(x);
            cur.add(y);
        }

        private static float[] array(List<Float> list) {
            var r = new float[list.size()];
            for (int i = 0; i < r.length; i++) r[i] = list.get(i);
            return r;
        }
    }
}
