/*
 * Parses transform values into functions and builds their matrices. A 2D matrix is six floats
 * {a, b, c, d, e, f} mapping x' = a x + c y + e, y' = b x + d y + f; a 3D one is sixteen floats
 * in column-major order, as matrix3d() lists them. The matrix of a box is built about its
 * transform origin from translate, rotate, scale, the motion-path offset and transform, in that
 * order. The host side multiplies, inverts and flattens matrices, turns a perspective matrix into
 * a plane homography, and sorts 3D planes back to front.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** CSS transforms and the matrix arithmetic behind them. */
public final class Transforms {

    private Transforms() {}

    /** The 2D identity. */
    public static final float[] IDENTITY = {1, 0, 0, 1, 0, 0};

    /** The 3D identity. */
    public static final float[] IDENTITY4 = {1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1};

    /**
     * One transform function: its lowercase name, argument values and their units ("" for a
     * number; a math expression's whole text in place of a unit, with value 0). A blendmatrix
     * carries its progress as values[0] and the two lists it blends as from and to.
     */
    public record Fn(String name, float[] values, String[] units, List<Fn> from, List<Fn> to) {
        public Fn(String name, float[] values, String[] units) {
            this(name, values, units, null, null);
        }
    }

    /** A transform origin resolved against a box, in px. */
    public record Origin(float x, float y, float z) {
        /** The origin of a transform-origin value in a box of w by h. */
        public static Origin of(String value, float w, float h, float em, UnitContext units) {
            float[] o = origin(value, w, h, em, units);
            return o == null ? new Origin(w / 2, h / 2, 0) : new Origin(o[0], o[1], o.length > 2 ? o[2] : 0);
        }
    }

    /**
     * A box's 3D state: the parent's perspective distance and its origin in page space, whether
     * the box joins its parent's 3D context, whether it keeps one for its children, and whether
     * its back face is hidden.
     */
    public record Depth(float distance, float x, float y, boolean joins, boolean preserves, boolean hidden) {
        public static final Depth NONE = new Depth(0, 0, 0, false, false, false);
    }

    /**
     * Everything a box's transform is built from: the four properties, the origin, the box
     * (x, y, w, h), the font size, the 3D state, the container and line unit bases, and the
     * motion-path offset.
     */
    public record Ref(String transform, String translate, String rotate, String scale, String origin, float x, float y,
            float w, float h, float em, Depth depth, float[] cq, MotionPath.Offset offset, float[] lines) {

        public Ref(String transform, String translate, String rotate, String scale, String origin, float x, float y,
                float w, float h, float em) {
            this(transform, translate, rotate, scale, origin, x, y, w, h, em, Depth.NONE, null, null, null);
        }

        private UnitContext units() {
            return cq == null && lines == null ? UnitContext.NONE : UnitContext.lines(cq, lines);
        }

        /** The 2D matrix with some of the properties replaced. */
        public float[] matrix(Map<?, ?> over) {
            Ref r = over.isEmpty() ? this : with(strings(over));
            return Transforms.matrix(r.transform, r.translate, r.rotate, r.scale, r.origin, x, y, w, h, em, units(), r.offset);
        }

        /** The 4×4 matrix, the parent's perspective included, with some properties replaced. */
        public float[] matrix4(Map<?, ?> over) {
            Ref r = over.isEmpty() ? this : with(strings(over));
            UnitContext u = units();
            return Transforms.matrix4(Pose.parse(r.transform, r.translate, r.rotate, r.scale),
                    Origin.of(r.origin, w, h, em, u), x, y, w, h, em, u, depth, r.offset);
        }

        /** A key that is equal for two values of a property exactly when they render the same, or null. */
        public String key(String prop, String value) {
            if (value == null) return null;
            return switch (prop) {
                case "transform", "translate", "rotate", "scale", "transform-origin" -> {
                    float[] m = with(Map.of(prop.equals("transform-origin") ? "origin" : prop, value)).matrix4(Map.of());
                    if (m == null) yield "none";
                    StringBuilder sb = new StringBuilder();
                    for (float v : m) sb.append(Math.round(v * 1000) / 1000f).append(',');
                    yield sb.toString();
                }
                case "opacity" -> Float.toString(MotionTrack.opacity(value));
                default -> null;
            };
        }

        /** This reference with properties replaced (transform, translate, rotate, scale, origin, opacity ignored). */
        public Ref with(Map<String, String> over) {
            return new Ref(over.getOrDefault("transform", transform), over.getOrDefault("translate", translate),
                    over.getOrDefault("rotate", rotate), over.getOrDefault("scale", scale),
                    over.getOrDefault("origin", over.getOrDefault("transform-origin", origin)), x, y, w, h, em, depth, cq,
                    offset == null ? null : offset.with(over), lines);
        }

        /** Whether the matrix leaves the plane: a 3D function or a parent perspective. */
        public boolean three() {
            if (depth != null && (depth.distance() > 0 || depth.joins() || depth.preserves())) return true;
            List<Fn> t = none(transform) ? List.of() : parse(transform);
            if (t != null) for (Fn f : t) if (threeD(f.name())) return true;
            if (!none(rotate)) {
                double[] r = rotateProp(rotate);
                if (r != null && (r[0] != 0 || r[1] != 0)) return true;
            }
            String[] tr = none(translate) ? new String[0] : words(translate);
            String[] sc = none(scale) ? new String[0] : words(scale);
            return tr.length > 2 || sc.length > 2;
        }

        private static Map<String, String> strings(Map<?, ?> m) {
            Map<String, String> out = new java.util.HashMap<>();
            for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
            return out;
        }
    }

    // ------------------------------------------------------------------ text

    /** Whether a value is absent or none. */
    public static boolean none(String value) {
        return value == null || value.isBlank() || value.trim().equalsIgnoreCase("none");
    }

    /** Whether a unit slot holds a math expression rather than a unit. */
    public static boolean isMath(String unit) {
        return unit != null && unit.indexOf('(') > 0 && CssWords.startsWithMathFn(unit.toLowerCase(Locale.ROOT));
    }

    /** The space-separated words of a value, functions kept whole. */
    public static String[] words(String value) {
        List<String> w = new ArrayList<>(Shorthands.words(value.trim()));
        w.removeIf(s -> s.equals(","));
        return w.toArray(new String[0]);
    }

    /** A number with its unit, or null. */
    public static Interpolate.Dim dim(String s) {
        return Interpolate.dim(s);
    }

    /** Whether a value parses as a transform list. */
    public static boolean active(String value) {
        List<Fn> l = parse(value);
        return l != null && !l.isEmpty();
    }

    /** The functions of a transform list; empty for none, null when invalid. */
    public static List<Fn> parse(String value) {
        if (none(value)) return List.of();
        String v = value.trim();
        List<Fn> out = new ArrayList<>();
        int i = 0;
        while (i < v.length()) {
            while (i < v.length() && CssWords.space(v.charAt(i))) i++;
            if (i >= v.length()) break;
            int open = v.indexOf('(', i);
            if (open < 0) return null;
            String name = v.substring(i, open).trim().toLowerCase(Locale.ROOT);
            int close = ShapeMix.close(v, open);
            if (close < 0) return null;
            Fn f = function(name, v.substring(open + 1, close));
            if (f == null) return null;
            out.add(f);
            i = close + 1;
        }
        return out;
    }

    private static final Map<String, Integer> ARITY = Map.ofEntries(Map.entry("matrix", 6), Map.entry("matrix3d", 16),
            Map.entry("translate", -2), Map.entry("translatex", 1), Map.entry("translatey", 1), Map.entry("translatez", 1),
            Map.entry("translate3d", 3), Map.entry("scale", -2), Map.entry("scalex", 1), Map.entry("scaley", 1),
            Map.entry("scalez", 1), Map.entry("scale3d", 3), Map.entry("rotate", 1), Map.entry("rotatex", 1),
            Map.entry("rotatey", 1), Map.entry("rotatez", 1), Map.entry("rotate3d", 4), Map.entry("skew", -2),
            Map.entry("skewx", 1), Map.entry("skewy", 1), Map.entry("perspective", 1));

    private static Fn function(String name, String body) {
        Integer arity = ARITY.get(name);
        if (arity == null) return null;
        List<String> args = new ArrayList<>();
        for (String a : StyleSheet.splitTop(body, ',')) if (!a.isBlank()) args.add(a.trim());
        int n = args.size();
        if (arity > 0 ? n != arity : n < 1 || n > -arity) return null;
        float[] v = new float[n];
        String[] u = new String[n];
        for (int k = 0; k < n; k++) {
            String a = args.get(k);
            if (isMath(a)) {
                u[k] = a;
                continue;
            }
            if (name.equals("perspective") && a.equalsIgnoreCase("none")) {
                u[k] = "none";
                continue;
            }
            Interpolate.Dim d = dim(a);
            if (d == null) return null;
            v[k] = d.value();
            u[k] = d.unit().toLowerCase(Locale.ROOT);
            boolean angle = name.startsWith("rotate") && (!name.equals("rotate3d") || k == 3) || name.startsWith("skew");
            if (angle && !u[k].isEmpty() && angleScale(u[k]) == 0) return null;
            if (angle && u[k].isEmpty() && v[k] != 0) return null;
        }
        return new Fn(name, v, u);
    }

    private static double angleScale(String unit) {
        return switch (unit) {
            case "deg" -> Math.PI / 180;
            case "rad" -> 1;
            case "grad" -> Math.PI / 200;
            case "turn" -> 2 * Math.PI;
            default -> 0;
        };
    }

    /** An angle in radians. */
    public static double angle(float value, String unit) {
        return value * angleScale(unit.toLowerCase(Locale.ROOT));
    }

    /** A scale factor: a number, or a percentage divided by 100; NaN for anything else. */
    public static double number(float value, String unit) {
        return unit.isEmpty() ? value : unit.equals("%") ? value / 100.0 : Double.NaN;
    }

    /** A math expression's value: radians when angle, else a number (percentages / 100). NaN when invalid. */
    public static double scalar(String math, boolean angle) {
        try {
            return new Eval(math.trim(), angle).sum();
        } catch (RuntimeException e) {
            return Double.NaN;
        }
    }

    /** A tiny evaluator for unit-free or angle math in transform arguments. */
    private static final class Eval {
        private final String s;
        private final boolean angle;
        private int i;

        Eval(String s, boolean angle) { this.s = s; this.angle = angle; }

        double sum() {
            double v = product();
            while (true) {
                skip();
                if (i < s.length() && (s.charAt(i) == '+' || s.charAt(i) == '-')) {
                    char op = s.charAt(i++);
                    double r = product();
                    v = op == '+' ? v + r : v - r;
                } else return v;
            }
        }

        private double product() {
            double v = atom();
            while (true) {
                skip();
                if (i < s.length() && (s.charAt(i) == '*' || s.charAt(i) == '/')) {
                    char op = s.charAt(i++);
                    double r = atom();
                    v = op == '*' ? v * r : v / r;
                } else return v;
            }
        }

        private double atom() {
            skip();
            if (s.charAt(i) == '(') {
                i++;
                double v = sum();
                skip();
                i++;
                return v;
            }
            int end = CssWords.number(s, i);
            if (end > i) {
                double v = Double.parseDouble(s.substring(i, end));
                int u = end;
                while (u < s.length() && (Character.isLetter(s.charAt(u)) || s.charAt(u) == '%')) u++;
                String unit = s.substring(end, u).toLowerCase(Locale.ROOT);
                i = u;
                if (unit.isEmpty()) return v;
                if (unit.equals("%") && !angle) return v / 100;
                double sc = angleScale(unit);
                if (!angle || sc == 0) throw new IllegalArgumentException(unit);
                return v * sc;
            }
            int st = i;
            while (i < s.length() && (Character.isLetter(s.charAt(i)) || s.charAt(i) == '-')) i++;
            String fn = s.substring(st, i).toLowerCase(Locale.ROOT);
            skip();
            if (i >= s.length() || s.charAt(i) != '(') {
                return switch (fn) {
                    case "pi" -> Math.PI;
                    case "e" -> Math.E;
                    default -> throw new IllegalArgumentException(fn);
                };
            }
            i++;
            List<Double> args = new ArrayList<>();
            while (true) {
                args.add(sum());
                skip();
                if (s.charAt(i) == ',') { i++; continue; }
                if (s.charAt(i) == ')') { i++; break; }
                throw new IllegalArgumentException(s);
            }
            return switch (fn) {
                case "calc", "-webkit-calc" -> args.get(0);
                case "min" -> args.stream().mapToDouble(Double::doubleValue).min().orElseThrow();
                case "max" -> args.stream().mapToDouble(Double::doubleValue).max().orElseThrow();
                case "clamp" -> Math.max(args.get(0), Math.min(args.get(1), args.get(2)));
                case "abs" -> Math.abs(args.get(0));
                case "sign" -> Math.signum(args.get(0));
                case "sqrt" -> Math.sqrt(args.get(0));
                case "pow" -> Math.pow(args.get(0), args.get(1));
                case "sin" -> Math.sin(args.get(0));
                case "cos" -> Math.cos(args.get(0));
                case "tan" -> Math.tan(args.get(0));
                default -> throw new IllegalArgumentException(fn);
            };
        }

        private void skip() {
            while (i < s.length() && CssWords.space(s.charAt(i))) i++;
        }
    }

    /** The rotate property as {x, y, z, radians}; null when invalid. */
    public static double[] rotateProp(String value) {
        String[] w = words(value);
        double x = 0, y = 0, z = 1, a = Double.NaN;
        List<Double> nums = new ArrayList<>();
        for (String t : w) {
            String l = t.toLowerCase(Locale.ROOT);
            switch (l) {
                case "x" -> { x = 1; y = 0; z = 0; }
                case "y" -> { x = 0; y = 1; z = 0; }
                case "z" -> { x = 0; y = 0; z = 1; }
                default -> {
                    if (isMath(l)) { a = scalar(l, true); continue; }
                    Interpolate.Dim d = dim(l);
                    if (d == null) return null;
                    if (d.unit().isEmpty()) nums.add((double) d.value());
                    else {
                        double sc = angleScale(d.unit().toLowerCase(Locale.ROOT));
                        if (sc == 0) return null;
                        a = d.value() * sc;
                    }
                }
            }
        }
        if (nums.size() == 3) { x = nums.get(0); y = nums.get(1); z = nums.get(2); }
        else if (!nums.isEmpty()) return null;
        if (Double.isNaN(a)) return null;
        return new double[] {x, y, z, a};
    }

    /** The unit quaternion {x, y, z, w} of a rotation by angle about (x, y, z). */
    public static double[] quaternion(double x, double y, double z, double angle) {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len == 0) return new double[] {0, 0, 0, 1};
        double s = Math.sin(angle / 2) / len;
        return new double[] {x * s, y * s, z * s, Math.cos(angle / 2)};
    }

    /** Spherical interpolation between unit quaternions. */
    public static double[] slerp(double[] a, double[] b, float p) {
        double dot = a[0] * b[0] + a[1] * b[1] + a[2] * b[2] + a[3] * b[3];
        dot = Math.max(-1, Math.min(1, dot));
        if (dot == 1) return a.clone();
        double theta = Math.acos(dot);
        double sin = Math.sqrt(1 - dot * dot);
        double wa = Math.sin((1 - p) * theta) / sin, wb = Math.sin(p * theta) / sin;
        if (Double.isNaN(wa) || Double.isInfinite(wa)) return a.clone();
        return new double[] {a[0] * wa + b[0] * wb, a[1] * wa + b[1] * wb, a[2] * wa + b[2] * wb, a[3] * wa + b[3] * wb};
    }

    /** The interpolated value of a transform property. */
    public static String mix(String prop, String a, String b, float p) {
        return MotionChannel.mixText(prop, a, b, p);
    }

    /** Whether a transform-origin value is valid. */
    public static boolean validOrigin(String value) {
        return origin(value, 100, 100, 16, UnitContext.NONE) != null;
    }

    /** A perspective distance in px; 0 for none or an invalid value. */
    public static float distance(String value, float em, UnitContext units) {
        if (none(value)) return 0;
        float v = Length.parse(value, em, em, units).resolve(0);
        return Float.isNaN(v) || v < 0 ? 0 : Math.max(1, v);
    }

    /** A transform origin {x, y, z} in px against a w by h box; null when invalid. */
    public static float[] origin(String value, float w, float h, float em, UnitContext units) {
        if (value == null || value.isBlank()) return new float[] {w / 2, h / 2, 0};
        String[] t = words(value);
        if (t.length == 0 || t.length > 3) return null;
        String x = null, y = null;
        float z = 0;
        List<String> free = new ArrayList<>();
        for (int k = 0; k < t.length; k++) {
            String l = t[k].toLowerCase(Locale.ROOT);
            if (k == 2) {
                Length len = Length.parse(l, em, em, units);
                if (len.unit() != Length.Unit.PX && !(len.unit() == Length.Unit.CALC)) return null;
                z = len.resolve(0);
                continue;
            }
            switch (l) {
                case "left", "right" -> { if (x != null) return null; x = l.equals("left") ? "0%" : "100%"; }
                case "top", "bottom" -> { if (y != null) return null; y = l.equals("top") ? "0%" : "100%"; }
                case "center" -> free.add("50%");
                default -> free.add(l);
            }
        }
        for (String f : free) {
            if (x == null) x = f;
            else if (y == null) y = f;
            else return null;
        }
        if (x == null) x = "50%";
        if (y == null) y = "50%";
        float ox = Length.parse(x, em, em, units).resolve(w), oy = Length.parse(y, em, em, units).resolve(h);
        if (Float.isNaN(ox) || Float.isNaN(oy)) return null;
        return new float[] {ox, oy, z};
    }

    // ------------------------------------------------------------------ matrices

    /** The 2D matrix of a box, or null when it has no transform or the value is invalid. */
    public static float[] matrix(String transform, String translate, String rotate, String scale, String origin,
            float x, float y, float w, float h, float em, UnitContext units) {
        return matrix(transform, translate, rotate, scale, origin, x, y, w, h, em, units, null);
    }

    /** As above, with a motion-path offset. */
    public static float[] matrix(String transform, String translate, String rotate, String scale, String origin,
            float x, float y, float w, float h, float em, UnitContext units, MotionPath.Offset offset) {
        if (none(transform) && none(translate) && none(rotate) && none(scale) && offset == null) return null;
        List<Fn> t = none(transform) ? List.of() : parse(transform);
        if (t == null) return null;
        Pose pose = new Pose(t, none(translate) ? null : MotionChannel.TRANSLATE.parse(translate),
                none(rotate) ? null : rotateProp(rotate), none(scale) ? null : MotionChannel.SCALE.parse(scale));
        return matrix(pose, Origin.of(origin, w, h, em, units), x, y, w, h, em, units, offset);
    }

    /** The 2D matrix of a pose about an origin in a box at (x, y). */
    public static float[] matrix(Pose pose, Origin origin, float x, float y, float w, float h, float em, UnitContext units,
            MotionPath.Offset offset) {
        return affine(matrix4(pose, origin, x, y, w, h, em, units, Depth.NONE, offset));
    }

    /** The 4×4 matrix of a pose about an origin in a box at (x, y), with the parent's perspective. */
    public static float[] matrix4(Pose pose, Origin origin, float x, float y, float w, float h, float em,
            UnitContext units, Depth depth, MotionPath.Offset offset) {
        float ox = x + origin.x(), oy = y + origin.y(), oz = origin.z();
        float[] m = translate4(ox, oy, oz);
        if (pose.translate() != null) {
            Fn f = pose.translate();
            m = multiply4(m, translate4(len(f, 0, w, em, units), len(f, 1, h, em, units), len(f, 2, 0, em, units)));
        }
        if (pose.rotate() != null && pose.rotate().length == 4) {
            double[] r = pose.rotate();
            m = multiply4(m, rotate4(r[0], r[1], r[2], r[3]));
        }
        if (pose.scale() != null && pose.scale().length == 3) {
            double[] s = pose.scale();
            m = multiply4(m, scale4((float) s[0], (float) s[1], (float) s[2]));
        }
        if (offset != null) {
            float[] o = MotionPath.place(offset, x, y, w, h, origin, em, units);
            if (o != null) m = multiply4(m, o);
        }
        if (pose.transform() != null) for (Fn f : pose.transform()) m = multiply4(m, fn4(f, w, h, em, units));
        m = multiply4(m, translate4(-ox, -oy, -oz));
        if (depth != null && depth.distance() > 0) {
            float[] p = IDENTITY4.clone();
            p[11] = -1 / depth.distance();
            m = multiply4(multiply4(multiply4(translate4(depth.x(), depth.y(), 0), p), translate4(-depth.x(), -depth.y(), 0)), m);
        }
        return m;
    }

    private static float len(Fn f, int k, float base, float em, UnitContext units) {
        if (k >= f.values().length) return 0;
        String u = f.units()[k];
        if (isMath(u)) return Length.parse(u, em, em, units).resolveOr(base, 0);
        if (u.isEmpty()) return f.values()[k];
        if (u.equals("%")) return base * f.values()[k] / 100;
        return Length.parse(f.values()[k] + u, em, em, units).resolveOr(base, 0);
    }

    private static float ang(Fn f, int k) {
        String u = f.units()[k];
        if (isMath(u)) return (float) scalar(u, true);
        return (float) angle(f.values()[k], u.isEmpty() ? "deg" : u);
    }

    private static float num(Fn f, int k) {
        String u = f.units()[k];
        if (isMath(u)) return (float) scalar(u, false);
        return (float) number(f.values()[k], u);
    }

    /** The 4×4 matrix of one function. */
    private static float[] fn4(Fn f, float w, float h, float em, UnitContext units) {
        float[] v = f.values();
        return switch (f.name()) {
            case "matrix" -> new float[] {num(f, 0), num(f, 1), 0, 0, num(f, 2), num(f, 3), 0, 0, 0, 0, 1, 0, num(f, 4), num(f, 5), 0, 1};
            case "matrix3d" -> {
                float[] m = new float[16];
                for (int i = 0; i < 16; i++) m[i] = num(f, i);
                yield m;
            }
            case "translate" -> translate4(len(f, 0, w, em, units), v.length > 1 ? len(f, 1, h, em, units) : 0, 0);
            case "translatex" -> translate4(len(f, 0, w, em, units), 0, 0);
            case "translatey" -> translate4(0, len(f, 0, h, em, units), 0);
            case "translatez" -> translate4(0, 0, len(f, 0, 0, em, units));
            case "translate3d" -> translate4(len(f, 0, w, em, units), len(f, 1, h, em, units), len(f, 2, 0, em, units));
            case "scale" -> scale4(num(f, 0), v.length > 1 ? num(f, 1) : num(f, 0), 1);
            case "scalex" -> scale4(num(f, 0), 1, 1);
            case "scaley" -> scale4(1, num(f, 0), 1);
            case "scalez" -> scale4(1, 1, num(f, 0));
            case "scale3d" -> scale4(num(f, 0), num(f, 1), num(f, 2));
            case "rotate", "rotatez" -> rotate4(0, 0, 1, ang(f, 0));
            case "rotatex" -> rotate4(1, 0, 0, ang(f, 0));
            case "rotatey" -> rotate4(0, 1, 0, ang(f, 0));
            case "rotate3d" -> rotate4(num(f, 0), num(f, 1), num(f, 2), ang(f, 3));
            case "skew" -> skew4(ang(f, 0), v.length > 1 ? ang(f, 1) : 0);
            case "skewx" -> skew4(ang(f, 0), 0);
            case "skewy" -> skew4(0, ang(f, 0));
            case "perspective" -> {
                float[] m = IDENTITY4.clone();
                float d = "none".equals(f.units()[0]) ? 0 : len(f, 0, 0, em, units);
                if (d > 0) m[11] = -1 / Math.max(1, d);
                yield m;
            }
            case "blendmatrix", "blendmatrix3d" -> blend(f, w, h, em, units);
            default -> IDENTITY4.clone();
        };
    }

    private static float[] blend(Fn f, float w, float h, float em, UnitContext units) {
        float[] a = IDENTITY4.clone(), b = IDENTITY4.clone();
        if (f.from() != null) for (Fn g : f.from()) a = multiply4(a, fn4(g, w, h, em, units));
        if (f.to() != null) for (Fn g : f.to()) b = multiply4(b, fn4(g, w, h, em, units));
        float p = f.values()[0];
        double[] da = decompose(a), db = decompose(b);
        if (da == null || db == null) {
            float[] m = new float[16];
            for (int i = 0; i < 16; i++) m[i] = a[i] + (b[i] - a[i]) * p;
            return m;
        }
        double[] d = new double[da.length];
        for (int i = 0; i < d.length; i++) d[i] = da[i] + (db[i] - da[i]) * p;
        double turn = db[2] - da[2];
        if (Math.abs(turn) > Math.PI) d[2] = da[2] + (turn - Math.signum(turn) * 2 * Math.PI) * p;
        float[] m = translate4((float) d[0], (float) d[1], 0);
        m = multiply4(m, rotate4(0, 0, 1, d[2]));
        m = multiply4(m, skew4((float) Math.atan(d[5]), 0));
        return multiply4(m, scale4((float) d[3], (float) d[4], 1));
    }

    /** A 2D matrix as {tx, ty, angle, sx, sy, skew}; null when it has 3D parts or is singular. */
    private static double[] decompose(float[] m) {
        if (m[2] != 0 || m[3] != 0 || m[6] != 0 || m[7] != 0 || m[8] != 0 || m[9] != 0 || m[10] != 1 || m[11] != 0
                || m[14] != 0 || m[15] != 1) return null;
        double a = m[0], b = m[1], c = m[4], d = m[5];
        double sx = Math.hypot(a, b);
        if (sx == 0) return null;
        double ang = Math.atan2(b, a);
        double ca = a / sx, sa = b / sx;
        double skew = (ca * c + sa * d);
        double sy = -sa * c + ca * d;
        if (sy == 0) return null;
        return new double[] {m[12], m[13], ang, sx, sy, skew / sy};
    }

    private static float[] translate4(float x, float y, float z) {
        float[] m = IDENTITY4.clone();
        m[12] = x;
        m[13] = y;
        m[14] = z;
        return m;
    }

    private static float[] scale4(float x, float y, float z) {
        float[] m = IDENTITY4.clone();
        m[0] = x;
        m[5] = y;
        m[10] = z;
        return m;
    }

    private static float[] skew4(float ax, float ay) {
        float[] m = IDENTITY4.clone();
        m[4] = (float) Math.tan(ax);
        m[1] = (float) Math.tan(ay);
        return m;
    }

    private static float[] rotate4(double x, double y, double z, double a) {
        double len = Math.sqrt(x * x + y * y + z * z);
        if (len == 0) return IDENTITY4.clone();
        x /= len;
        y /= len;
        z /= len;
        double c = Math.cos(a), s = Math.sin(a), t = 1 - c;
        return new float[] {
            (float) (t * x * x + c), (float) (t * x * y + s * z), (float) (t * x * z - s * y), 0,
            (float) (t * x * y - s * z), (float) (t * y * y + c), (float) (t * y * z + s * x), 0,
            (float) (t * x * z + s * y), (float) (t * y * z - s * x), (float) (t * z * z + c), 0,
            0, 0, 0, 1};
    }

    /** a × b for 2D matrices (b applied first). */
    public static float[] multiply(float[] a, float[] b) {
        return new float[] {a[0] * b[0] + a[2] * b[1], a[1] * b[0] + a[3] * b[1], a[0] * b[2] + a[2] * b[3],
            a[1] * b[2] + a[3] * b[3], a[0] * b[4] + a[2] * b[5] + a[4], a[1] * b[4] + a[3] * b[5] + a[5]};
    }

    /** a × b for 4×4 matrices (b applied first). */
    public static float[] multiply4(float[] a, float[] b) {
        float[] out = new float[16];
        for (int col = 0; col < 4; col++) {
            for (int row = 0; row < 4; row++) {
                float s = 0;
                for (int k = 0; k < 4; k++) s += a[k * 4 + row] * b[col * 4 + k];
                out[col * 4 + row] = s;
            }
        }
        return out;
    }

    /** The inverse of a 2D matrix, or null when it is singular. */
    public static float[] invert(float[] m) {
        double det = (double) m[0] * m[3] - (double) m[1] * m[2];
        if (det == 0 || Double.isNaN(det)) return null;
        double a = m[3] / det, b = -m[1] / det, c = -m[2] / det, d = m[0] / det;
        return new float[] {(float) a, (float) b, (float) c, (float) d, (float) (-(a * m[4] + c * m[5])),
            (float) (-(b * m[4] + d * m[5]))};
    }

    /** The bounds {minX, minY, maxX, maxY} of a rectangle under a 2D matrix. */
    public static float[] bounds(float[] m, float x, float y, float w, float h) {
        float[] xs = {x, x + w, x, x + w}, ys = {y, y, y + h, y + h};
        float l = Float.MAX_VALUE, t = Float.MAX_VALUE, r = -Float.MAX_VALUE, b = -Float.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            float px = m[0] * xs[i] + m[2] * ys[i] + m[4], py = m[1] * xs[i] + m[3] * ys[i] + m[5];
            l = Math.min(l, px);
            t = Math.min(t, py);
            r = Math.max(r, px);
            b = Math.max(b, py);
        }
        return new float[] {l, t, r, b};
    }

    /** Whether a 2D matrix only translates. */
    public static boolean translation(float[] m) {
        return m == null || m[0] == 1 && m[1] == 0 && m[2] == 0 && m[3] == 1;
    }

    /** A 4×4 translation. */
    public static float[] shift4(float dx, float dy) {
        return translate4(dx, dy, 0);
    }

    /** A 4×4 matrix flattened into the plane: its z row and column reset. */
    public static float[] flat4(float[] m) {
        float[] f = m.clone();
        f[2] = 0;
        f[6] = 0;
        f[8] = 0;
        f[9] = 0;
        f[10] = 1;
        f[11] = 0;
        f[14] = 0;
        return f;
    }

    /** The 2D part of a 4×4 matrix. */
    public static float[] affine(float[] m) {
        if (m == null) return null;
        float w = m[15] == 0 ? 1 : m[15];
        return new float[] {m[0] / w, m[1] / w, m[4] / w, m[5] / w, m[12] / w, m[13] / w};
    }

    /** The depth (z after projection) of a plane point. */
    public static float depth(float[] m, float x, float y) {
        float z = m[2] * x + m[6] * y + m[14];
        float w = m[3] * x + m[7] * y + m[15];
        return w == 0 ? z : z / w;
    }

    /** Whether the plane faces away from the viewer. */
    public static boolean backFacing(float[] m) {
        return normalZ(m) < 0;
    }

    private static float normalZ(float[] m) {
        return m[0] * m[5] - m[1] * m[4];
    }

    /** The plane's projective map {h0..h8} (row-major 3×3), or null when it has no perspective. */
    public static float[] homography(float[] m) {
        if (m[3] == 0 && m[7] == 0 && m[15] == 1) return null;
        if (m[15] <= 1e-6f) return null;
        return new float[] {m[0], m[4], m[12], m[1], m[5], m[13], m[3], m[7], m[15]};
    }

    /** The affine map that agrees with a homography at three corners of a box, or null when a corner is behind the viewer. */
    public static float[] fit(float[] hm, float x, float y, float w, float h) {
        float[] p0 = project(hm, x, y), p1 = project(hm, x + w, y), p2 = project(hm, x, y + h);
        if (p0 == null || p1 == null || p2 == null || w == 0 || h == 0) return null;
        float a = (p1[0] - p0[0]) / w, b = (p1[1] - p0[1]) / w, c = (p2[0] - p0[0]) / h, d = (p2[1] - p0[1]) / h;
        return new float[] {a, b, c, d, p0[0] - a * x - c * y, p0[1] - b * x - d * y};
    }

    private static float[] project(float[] hm, float x, float y) {
        float w = hm[6] * x + hm[7] * y + hm[8];
        if (w <= 1e-6f) return null;
        return new float[] {(hm[0] * x + hm[1] * y + hm[2]) / w, (hm[3] * x + hm[4] * y + hm[5]) / w};
    }

    /** Sorts out[from..to) by their keys, farthest first, keeping equal keys in order. */
    public static void backToFront(int[] out, float[] keys, int from, int to) {
        Integer[] idx = new Integer[to - from];
        for (int i = 0; i < idx.length; i++) idx[i] = from + i;
        Arrays.sort(idx, (p, q) -> Float.compare(keys[p], keys[q]));
        int[] vals = new int[idx.length];
        float[] ks = new float[idx.length];
        for (int i = 0; i < idx.length; i++) {
            vals[i] = out[idx[i]];
            ks[i] = keys[idx[i]];
        }
        System.arraycopy(vals, 0, out, from, vals.length);
        System.arraycopy(ks, 0, keys, from, ks.length);
    }

    private static boolean threeD(String name) {
        return switch (name) {
            case "matrix3d", "translate3d", "translatez", "scale3d", "scalez", "rotate3d", "rotatex", "rotatey",
                    "perspective", "blendmatrix3d" -> true;
            default -> false;
        };
    }
}
