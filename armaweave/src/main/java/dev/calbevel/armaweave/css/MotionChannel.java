/*
 * Gives each motion property (transform, translate, rotate, scale, opacity, or any other name as
 * plain text) a strategy object that parses its CSS text into a typed value, supplies the identity
 * value, blends two values at progress p and writes the result back as CSS. mixText chains these
 * steps: it parses both endpoints, mixes them and writes the result, and gives up with null as
 * soon as a step yields null. Each channel holds one composition slot from 0 to SLOTS-1, and text
 * channels hold -1. The parsed forms are a list of Transforms.Fn, a translate3d Fn, double[4]
 * rotations, double[3] scales, a Float, and raw strings.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A motion property's behaviour: how its text {@linkplain #parse parses}, what "none"
 * {@linkplain #none means}, how two endpoints {@linkplain #mix blend}, how a value
 * {@linkplain #write serialises} back, and which composition slot it owns. Tabulated by property
 * ({@link #BY_PROP}); a property the table does not name gets a text channel.
 */
abstract class MotionChannel {

    /** Number of composition slots. */
    static final int SLOTS = 5;
    /** Sentinel for an unset rotation. */
    static final double[] NO_ROTATION = new double[0];

    /**
     * Shared singletons with slots transform 0, translate 1, rotate 2, scale 3, opacity 4;
     * TRANSLATE and SCALE keep their concrete types, so their narrowed parse results (Fn,
     * double[]) can be used without a cast.
     */
    static final MotionChannel TRANSFORM = new Transform();
    static final MotionChannel ROTATE = new Rotate();
    static final MotionChannel OPACITY = new Opacity();
    static final Translate TRANSLATE = new Translate();
    static final Scale SCALE = new Scale();

    /** Property → channel: the one place a motion property is known. */
    private static final Map<String, MotionChannel> BY_PROP = Map.of(
            "transform", TRANSFORM, "translate", TRANSLATE, "rotate", ROTATE,
            "scale", SCALE, "opacity", OPACITY);

    /** The composition slot it owns, or -1 for a text channel. */
    final int slot;

    /**
     * Private, so the nested classes below are the only channels that can exist.
     */
    private MotionChannel(int slot) {
        this.slot = slot;
    }

    /** The channel, or a new text channel for a property the table does not name. */
    static MotionChannel of(String prop) {
        // Table channels are shared instances, but each call for an unlisted property builds a
        // fresh Text channel.
        MotionChannel c = BY_PROP.get(prop);
        return c != null ? c : new Text(prop);
    }

    /** Parses the property's text, or {@code null} when it isn't this grammar. */
    abstract Object parse(String text);

    /** The parsed identity: what an empty side means. */
    abstract Object none();

    /** Blends two parsed values by p, or returns {@code null} when they have no common form. */
    abstract Object mix(Object x, Object y, float p, int from);

    /** Serialises a parsed value back to CSS text. */
    abstract String write(Object value);

    /** The text between {@code a} and {@code b} at {@code p} for {@code prop}, or {@code null} when
     *  either side does not parse or the blend has no common form. */
    static String mixText(String prop, String a, String b, float p) {
        // Reads the table directly: a Text channel would mix through Interpolate and come back
        // here, so a property the table does not name has no blend.
        MotionChannel c = BY_PROP.get(prop);
        if (c == null) {
            return null;
        }
        Object x = c.parse(a);
        Object y = c.parse(b);
        if (x == null || y == null) {
            return null;
        }
        // Passes 0 as from; among the channels shown, only Text forwards that argument. Example
        // for opacity: "0.2" and "0.6" at p=0.5 give 0.4, which fmt writes back.
        Object m = c.mix(x, y, p, 0);
        return m == null ? null : c.write(m);
    }

    /**
     * Blends transform function lists, pairing functions index by index when both lists line up,
     * and otherwise wraps both lists in a single blendmatrix function.
     */
    private static final class Transform extends MotionChannel {

        Transform() { super(0); }

        @Override Object parse(String t) { return Transforms.parse(t); }

        @Override Object none() { return List.<Transforms.Fn>of(); }

        @Override Object mix(Object x0, Object y0, float p, int from) {
            List<Transforms.Fn> a = (List<Transforms.Fn>) x0;
            List<Transforms.Fn> b = (List<Transforms.Fn>) y0;
            // Two empty lists stay empty, and writeList prints that as "none".
            if (a.isEmpty() && b.isEmpty()) return a;
            // An empty side becomes the identity of the other side, so none to rotate(90deg) pairs
            // rotate(0deg) with rotate(90deg), because the units carry over.
            List<Transforms.Fn> x = a.isEmpty() ? neutral(b) : a, y = b.isEmpty() ? neutral(a) : b;
            // Pairing needs equal lengths and no blendmatrix already on either side; a nested
            // blend can't be lerped value by value.
            List<Transforms.Fn> out = x.size() == y.size() && !mixes(x) && !mixes(y)
                    ? matched(x, y, p) : null;
            if (out != null) return out;
            // No aligned pairing: one blendmatrix carries both endpoint lists, 3D if either side is.
            String name = threeD(a) || threeD(b) ? "blendmatrix3d" : "blendmatrix";
            // The fallback keeps the original a and b, not their neutral forms, with p as its only
            // meaningful value and empty units.
            return List.of(new Transforms.Fn(name, new float[]{p, 0, 0}, new String[]{"", "", ""}, a, b));
        }

        // Pairs functions by index; null when a pair differs in name, arity or unit, or uses math.
        private static List<Transforms.Fn> matched(List<Transforms.Fn> x, List<Transforms.Fn> y, float p) {
            List<Transforms.Fn> out = new ArrayList<>(x.size());
            for (int i = 0; i < x.size(); i++) {
                Transforms.Fn f = x.get(i), g = y.get(i);
                // A pair with a different name or argument count rules out pairing for the whole
                // list, not just that function.
                if (!f.name().equals(g.name()) || f.values().length != g.values().length) return null;
                float[] v = new float[f.values().length];
                String[] u = new String[v.length];
                for (int k = 0; k < v.length; k++) {
                    String uf = f.units()[k];
                    String ug = g.units()[k];
                    // A unitless zero fits any unit, so translate(0) against translate(10px) still
                    // pairs.
                    boolean zeroF = f.values()[k] == 0 && uf.isEmpty();
                    boolean zeroG = g.values()[k] == 0 && ug.isEmpty();
                    // A math unit on either side, or a real unit clash such as px against %, sends
                    // the blend to the blendmatrix fallback.
                    if (Transforms.isMath(uf) || Transforms.isMath(ug)
                            || (!uf.equals(ug) && !zeroF && !zeroG)) return null;
                    // The unit comes from f unless f's is empty. Example: 0 and 10px at p=0.5 give
                    // 5px.
                    u[k] = uf.isEmpty() ? ug : uf;
                    v[k] = f.values()[k] + (g.values()[k] - f.values()[k]) * p;
                }
                out.add(new Transforms.Fn(f.name(), v, u));
            }
            return out;
        }

        /** The identity counterpart of each function in {@code like}: zeros, ones for scales, identity
         *  matrices; rotate3d keeps its axis, and the units carry over. */
        private static List<Transforms.Fn> neutral(List<Transforms.Fn> like) {
            List<Transforms.Fn> out = new ArrayList<>();
            for (Transforms.Fn f : like) {
                float[] v = new float[f.values().length];
                String n = f.name();
                // Covers scale, scalex, scale3d and the like: every argument becomes 1, so the
                // scale leaves size unchanged.
                if (n.startsWith("scale")) Arrays.fill(v, 1);
                // Copies the axis from the first three values and leaves the angle at 0.
                if (n.equals("rotate3d")) System.arraycopy(f.values(), 0, v, 0, 3);
                if (n.equals("matrix")) v = new float[]{1, 0, 0, 1, 0, 0};
                if (n.equals("matrix3d")) {
                    v = new float[16];
                    // Sets indices 0, 5, 10 and 15, the diagonal of a 4x4 matrix stored as 16
                    // values.
                    for (int i = 0; i < 16; i += 5) v[i] = 1;
                }
                // Units are cloned, so later edits to the neutral list's units can't reach the
                // source function's array.
                out.add(new Transforms.Fn(n, v, f.units().clone(), f.from(), f.to()));
            }
            return out;
        }

        private static boolean mixes(List<Transforms.Fn> list) {
            for (Transforms.Fn f : list) if (f.name().startsWith("blendmatrix")) return true;
            return false;
        }

        /** Whether the list holds any function that only exists in 3D space. */
        private static boolean threeD(List<Transforms.Fn> list) {
            // Decides only between blendmatrix3d and blendmatrix for the fallback; any listed name
            // on either side picks 3D.
            for (Transforms.Fn f : list) switch (f.name()) {
                case "matrix3d", "translate3d", "translatez", "scale3d", "scalez",
                        "rotate3d", "rotatex", "rotatey", "perspective", "blendmatrix3d" -> { return true; }
                default -> {}
            }
            return false;
        }

        @Override String write(Object value) { return writeList((List<Transforms.Fn>) value); }

        private static String writeList(List<Transforms.Fn> list) {
            // null and empty both write as "none", the keyword for no transform.
            if (list == null || list.isEmpty()) return "none";
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) out.append(' ');
                writeFn(list.get(i), out);
            }
            return out.toString();
        }

        private static void writeFn(Transforms.Fn f, StringBuilder out) {
            // A blend writes its progress and both endpoint lists exactly.
            if (f.name().startsWith("blendmatrix")) {
                // Progress goes through fmt, while both endpoint lists go through writeExact so
                // their values keep full precision.
                out.append(f.name()).append('(').append(Interpolate.fmt(f.values()[0])).append(", ")
                        .append(writeExact(f.from())).append(", ").append(writeExact(f.to())).append(')');
                return;
            }
            out.append(f.name()).append('(');
            for (int k = 0; k < f.values().length; k++) {
                if (k > 0) out.append(", ");
                String u = f.units()[k];
                // A math unit holds the whole expression text, so the value is left out.
                if (Transforms.isMath(u)) out.append(u); else out.append(Interpolate.fmt(f.values()[k])).append(u);
            }
            out.append(')');
        }

        /** Writes a list with whole values as integers and the rest at full float precision. */
        private static String writeExact(List<Transforms.Fn> list) {
            if (list == null || list.isEmpty()) return "none";
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < list.size(); i++) {
                if (i > 0) out.append(' ');
                Transforms.Fn f = list.get(i);
                // A nested blend inside an endpoint writes through writeFn, which recurses back
                // into writeExact for its own endpoints.
                if (f.name().startsWith("blendmatrix")) { writeFn(f, out); continue; }
                out.append(f.name()).append('(');
                for (int k = 0; k < f.values().length; k++) {
                    if (k > 0) out.append(", ");
                    String u = f.units()[k];
                    out.append(Transforms.isMath(u) ? u : whole(f.values()[k]) + u);
                }
                out.append(')');
            }
            return out.toString();
        }

        private static String whole(float v) {
            // Whole values below 1e7 print as integers, so 3.0f gives "3"; others use
            // Float.toString in lower case, so 1.0E-5 gives "1.0e-5" and 0.25f stays "0.25".
            return v == Math.rint(v) && Math.abs(v) < 1e7
                    ? String.valueOf((long) v) : Float.toString(v).toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Scale values are three factors, and an unset factor defaults to 1.
     */
    static final class Scale extends MotionChannel {

        Scale() { super(3); }

        /** {@code double[]{sx, sy, sz}} -- a single value sets both x and y, an unset z stays 1. */
        @Override double[] parse(String t) {
            if (Transforms.none(t)) return (double[]) none();
            String[] w = Transforms.words(t);
            // Takes one to three words, and any other count fails to parse.
            if (w.length == 0 || w.length > 3) return null;
            double[] s = {1, 1, 1};
            for (int i = 0; i < w.length; i++) {
                if (Transforms.isMath(w[i])) {
                    s[i] = Transforms.scalar(w[i], false);
                } else {
                    Interpolate.Dim d = Transforms.dim(w[i]);
                    if (d == null) return null;
                    s[i] = Transforms.number(d.value(), d.unit());
                }
                // A NaN result from either path rejects the whole value.
                if (Double.isNaN(s[i])) return null;
            }
            // Example: "2" gives {2, 2, 1}, while "2 3" gives {2, 3, 1}.
            if (w.length == 1) s[1] = s[0];
            return s;
        }

        @Override Object none() { return new double[]{1, 1, 1}; }

        @Override Object mix(Object x0, Object y0, float p, int from) {
            double[] x = (double[]) x0, y = (double[]) y0, out = new double[3];
            // Each factor is rounded to float before the lerp, so the blend works in float
            // precision even though values are stored as doubles.
            for (int i = 0; i < 3; i++) out[i] = (float) x[i] + ((float) y[i] - (float) x[i]) * p;
            return out;
        }

        @Override String write(Object value) {
            double[] s = (double[]) value;
            // Always writes all three factors, even when z is 1.
            return Interpolate.fmt((float) s[0]) + " " + Interpolate.fmt((float) s[1])
                    + " " + Interpolate.fmt((float) s[2]);
        }
    }

    /**
     * Translations are held as one translate3d Fn whose unit slots carry either a unit or a whole
     * math expression.
     */
    static final class Translate extends MotionChannel {

        Translate() { super(1); }

        /** Up to three lengths; x and y may be math expressions, z may be neither math nor a percentage. */
        @Override Transforms.Fn parse(String t) {
            if (Transforms.none(t)) return (Transforms.Fn) none();
            String[] w = Transforms.words(t);
            if (w.length == 0 || w.length > 3) return null;
            float[] v = new float[3];
            // Unset axes default to 0px, so "10px" gives translate3d(10px, 0px, 0px).
            String[] u = {"px", "px", "px"};
            for (int i = 0; i < w.length; i++) {
                if (Transforms.isMath(w[i])) {
                    if (i == 2) return null;   // math is not accepted for z
                    // The expression text takes the unit slot and leaves the value at 0.
                    u[i] = w[i];
                } else {
                    Interpolate.Dim d = Transforms.dim(w[i]);
                    if (d == null || i == 2 && d.unit().equals("%")) return null;
                    v[i] = d.value();
                    u[i] = d.unit();
                }
            }
            return new Transforms.Fn("translate3d", v, u);
        }

        @Override Object none() { return new Transforms.Fn("translate3d", new float[3], new String[]{"px", "px", "px"}); }

        @Override Object mix(Object x0, Object y0, float p, int from) {
            Transforms.Fn x = (Transforms.Fn) x0, y = (Transforms.Fn) y0;
            float[] v = new float[3];
            String[] u = new String[3];
            for (int i = 0; i < 3; i++) {
                String ux = x.units()[i], uy = y.units()[i];
                float xv = x.values()[i], yv = y.values()[i];
                // Example: calc(50% + 2px) against 20px at p=0.25 gives "calc((calc(50% + 2px)) *
                // 0.75 + (20px) * 0.25)".
                if (Transforms.isMath(ux) || Transforms.isMath(uy)) {
                    // Math on either side: a weighted calc of both operands.
                    u[i] = "calc((" + text(x, i) + ") * " + Interpolate.fmt(1 - p) + " + (" + text(y, i) + ") * "
                            + Interpolate.fmt(p) + ")";
                } else if (ux.equals(uy) || xv == 0 || yv == 0) {
                    // The unit comes from the nonzero side, so 0 against 4em keeps em.
                    u[i] = xv == 0 ? uy : ux;
                    v[i] = xv + (yv - xv) * p;
                } else {
                    // Units that differ with both values nonzero, such as 10px against 50%, can't
                    // blend, and mixText then returns null.
                    return null;
                }
            }
            return new Transforms.Fn("translate3d", v, u);
        }

        /** One operand inside a calc: its math text, or value and unit, with a unitless zero as 0px. */
        private static String text(Transforms.Fn f, int i) {
            String u = f.units()[i];
            if (Transforms.isMath(u)) return u;
            return f.values()[i] == 0 && u.isEmpty() ? "0px" : Interpolate.fmt(f.values()[i]) + u;
        }

        @Override String write(Object value) {
            Transforms.Fn f = (Transforms.Fn) value;
            StringBuilder out = new StringBuilder();
            for (int i = 0; i < 3; i++) {
                if (i > 0) out.append(' ');
                String u = f.units()[i];
                if (Transforms.isMath(u)) out.append(u); else out.append(Interpolate.fmt(f.values()[i])).append(u);
            }
            return out.toString();
        }
    }

    /**
     * Rotations are held as {x, y, z, radians}, with the NO_ROTATION array standing for none.
     */
    private static final class Rotate extends MotionChannel {

        Rotate() { super(2); }

        /** double[] = {x, y, z, radians}, or the sentinel NO_ROTATION for none. */
        @Override double[] parse(String t) {
            // NO_ROTATION is compared by reference in mix and write, so this exact array must be
            // returned rather than a new empty one.
            if (Transforms.none(t)) return NO_ROTATION;
            return Transforms.rotateProp(t);
        }

        @Override Object none() { return NO_ROTATION; }

        /** On a shared axis the angle lerps; otherwise the two rotations slerp as quaternions. */
        @Override Object mix(Object x0, Object y0, float p, int from) {
            double[] x = (double[]) x0, y = (double[]) y0;
            // None against none becomes a zero turn about z; none against a rotation becomes a
            // zero turn about that rotation's axis, so the shared-axis lerp below applies.
            if (x == NO_ROTATION) x = y == NO_ROTATION ? new double[]{0, 0, 1, 0} : new double[]{y[0], y[1], y[2], 0};
            if (y == NO_ROTATION) y = new double[]{x[0], x[1], x[2], 0};
            double lx = Math.sqrt(x[0] * x[0] + x[1] * x[1] + x[2] * x[2]);
            double ly = Math.sqrt(y[0] * y[0] + y[1] * y[1] + y[2] * y[2]);
            // Compares unit axes within 1e-6; opposite axes or a zero-length axis fall through to
            // slerp.
            boolean same = lx > 0 && ly > 0
                    && Math.abs(x[0] / lx - y[0] / ly) < 1e-6
                    && Math.abs(x[1] / lx - y[1] / ly) < 1e-6
                    && Math.abs(x[2] / lx - y[2] / ly) < 1e-6;
            // Keeps x's unnormalised axis and lerps only the angle, so 0 to 720 degrees keeps its
            // full turns.
            if (same) return new double[]{x[0], x[1], x[2], x[3] + (y[3] - x[3]) * p};
            double[] q = Transforms.slerp(Transforms.quaternion(x[0], x[1], x[2], x[3]),
                    Transforms.quaternion(y[0], y[1], y[2], y[3]), p);
            // Clamping guards acos and sqrt against rounding just past ±1.
            double w = Math.max(-1, Math.min(1, q[3]));
            double sin = Math.sqrt(1 - w * w);
            // A near-zero half-angle sine means almost no rotation, so the axis would be
            // undefined; it writes as a zero turn about z.
            if (sin < 1e-9) return new double[]{0, 0, 1, 0};
            // The vector part divided by sin(θ/2) gives the axis, and 2·acos(w) gives θ.
            return new double[]{q[0] / sin, q[1] / sin, q[2] / sin, 2 * Math.acos(w)};
        }

        @Override String write(Object value) {
            double[] r = (double[]) value;
            if (r == NO_ROTATION) return "0deg";
            String deg = Interpolate.fmt((float) Math.toDegrees(r[3])) + "deg";
            // A positive z axis writes as the angle alone, so {0, 0, 1, π/2} gives "90deg".
            if (r[0] == 0 && r[1] == 0 && r[2] > 0) return deg;
            return Interpolate.fmt((float) r[0]) + " " + Interpolate.fmt((float) r[1])
                    + " " + Interpolate.fmt((float) r[2]) + " " + deg;
        }
    }

    private static final class Opacity extends MotionChannel {

        Opacity() { super(4); }

        /**
         * The text is trimmed before parsing, and a parse failure returns null.
         */
        @Override Float parse(String t) { return Numbers.floatOrNull(t.trim()); }

        @Override Object none() { return 1f; }

        @Override Object mix(Object x, Object y, float p, int from) {
            float v = (Float) x + ((Float) y - (Float) x) * p;
            // The clamp matters when p lies outside [0, 1]: 0.2 to 1 at p=1.5 gives 1.4, which is
            // clamped to 1.
            return Math.max(0, Math.min(1, v));
        }

        @Override String write(Object value) { return Interpolate.fmt((Float) value); }
    }

    /** A property the table does not name: its text blends through {@link Interpolate#mix}, and it
     *  owns no composition slot. */
    private static final class Text extends MotionChannel {

        /**
         * The property name that Interpolate.mix receives along with the two strings.
         */
        private final String prop;

        Text(String prop) { super(-1); this.prop = prop; }

        /**
         * Keeps the text unchanged, so parsing never fails here and write returns it as is.
         */
        @Override Object parse(String t) { return t; }

        @Override Object none() { return ""; }

        @Override Object mix(Object x, Object y, float p, int from) {
            // The only channel that uses from; the others ignore it.
            return Interpolate.mix(prop, (String) x, (String) y, p, from);
        }

        @Override String write(Object value) { return (String) value; }
    }
}
