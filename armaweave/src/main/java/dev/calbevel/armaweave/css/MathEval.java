/*
 * Evaluates one CSS math function from arguments already reduced to Value pairs. apply dispatches
 * by name. The comparison, rounding and remainder functions require all operands to share one unit
 * and keep it. Trigonometry converts angle units to radians and returns plain numbers, the inverse
 * functions return degrees, and powers and logarithms accept only unitless operands. Every path
 * returns through apply, which discards null, NaN and infinite results, so callers need only a
 * null check.
 */
package dev.calbevel.armaweave.css;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * The CSS math functions: same-unit versions of
 * {@code min|max|clamp|abs|hypot|round|mod|rem}, {@code sign}, the
 * trigonometry over angle units, and powers and logarithms over bare
 * numbers. Unsupported unit combinations and non-finite results give null.
 */
final class MathEval {
    private MathEval() {}

    /** A number with its unit: "deg" for angles, "" for plain numbers. */
    record Value(double v, String unit) {}

    static final Set<String> NAMES = Set.of("calc", "min", "max", "clamp", "round", "mod", "rem",
        "sin", "cos", "tan", "asin", "acos", "atan", "atan2",
        "pow", "sqrt", "hypot", "log", "exp", "abs", "sign");

    static Value apply(String name, List<Value> a) {
        // Rounding names carry their strategy after a colon, as in round:down, so they are matched
        // by prefix before the switch.
        Value out = name.startsWith("round") ? sameUnit(name, a) : switch (name) {
            case "min", "max", "clamp", "abs", "hypot", "mod", "rem" -> sameUnit(name, a);
            // sign drops the operand's unit: sign(-3deg) gives -1 with no unit.
            case "sign" -> a.size() == 1 ? new Value(Math.signum(a.get(0).v), "") : null;
            case "sin", "cos", "tan" -> trig(name, a);
            case "asin", "acos", "atan" -> a.size() == 1 && a.get(0).unit.isEmpty() ? inverse(name, a.get(0).v) : null;
            // atan2 accepts any unit both arguments share, since the ratio cancels it; the result
            // is in degrees.
            case "atan2" -> a.size() == 2 && a.get(0).unit.equals(a.get(1).unit)
                ? degrees(Math.atan2(a.get(0).v, a.get(1).v)) : null;
            default -> numbers(name, a);
        };
        // NaN or infinity is not a usable CSS value: reject it
        return out == null || Double.isNaN(out.v) || Double.isInfinite(out.v) ? null : out;
    }

    /** min/max/clamp/abs/hypot/round/mod/rem over operands of one unit. */
    private static Value sameUnit(String name, List<Value> a) {
        String unit = a.get(0).unit;
        for (Value x : a) if (!x.unit.equals(unit)) return null;
        double[] v = new double[a.size()];
        for (int i = 0; i < v.length; i++) v[i] = a.get(i).v;
        // round with a single unitless argument rounds to a step of 1: round(2.5) becomes
        // floor(3.0) * 1 = 3.
        if (name.startsWith("round") && v.length == 1 && unit.isEmpty()) v = new double[]{v[0], 1};
        Double r = stepped(name, v);
        return r == null ? null : new Value(r, unit);
    }

    private static Double stepped(String name, double[] v) {
        return switch (name) {
            case "min" -> Arrays.stream(v).min().orElse(Double.NaN);
            case "max" -> Arrays.stream(v).max().orElse(Double.NaN);
            // clamp(min, value, max): clamp(0, 5, 3) gives max(0, min(5, 3)) = 3, and when the max
            // is below the min, the min wins.
            case "clamp" -> v.length == 3 ? Math.max(v[0], Math.min(v[1], v[2])) : null;
            case "abs" -> v.length == 1 ? Math.abs(v[0]) : null;
            // Example: hypot(3px, 4px) = 5px, keeping the shared unit.
            case "hypot" -> Math.sqrt(Arrays.stream(v).map(x -> x * x).sum());
            default -> v.length == 2 ? step(name, v[0], v[1]) : null;
        };
    }

    /** Two-operand rounding and remainders: round's strategies plus mod (floored) and rem (truncated). */
    private static double step(String name, double a, double b) {
        // mod takes the divisor's sign: mod(-7, 3) = -7 - 3 * floor(-2.33) = 2, whereas rem keeps
        // the dividend's, so rem(-7, 3) = -1. A zero divisor gives NaN in both, which apply
        // rejects.
        if (name.equals("mod")) return a - b * Math.floor(a / b);
        if (name.equals("rem")) return a % b;
        double q = a / b;
        return switch (name) {
            case "round:up" -> Math.ceil(q) * b;
            case "round:down" -> Math.floor(q) * b;
            case "round:to-zero" -> (q < 0 ? Math.ceil(q) : Math.floor(q)) * b;
            // The default nearest strategy rounds halves upward: round(-2.5) gives floor(-2.0) =
            // -2.
            default -> Math.floor(q + 0.5) * b;
        };
    }

    private static Value trig(String name, List<Value> a) {
        if (a.size() != 1) return null;
        double x = radians(a.get(0));
        if (Double.isNaN(x)) return null;
        double r = name.equals("sin") ? Math.sin(x) : name.equals("cos") ? Math.cos(x) : Math.tan(x);
        return new Value(r, "");
    }

    private static double radians(Value x) {
        return switch (x.unit) {
            // A unitless argument counts as radians; grad converts at 0.9 degrees each and turn at
            // 360.
            case "" , "rad" -> x.v;
            case "deg" -> Math.toRadians(x.v);
            case "grad" -> Math.toRadians(x.v * 0.9);
            case "turn" -> Math.toRadians(x.v * 360);
            // Any other unit gives NaN, which trig turns into null.
            default -> Double.NaN;
        };
    }

    private static Value inverse(String name, double v) {
        return degrees(name.equals("asin") ? Math.asin(v) : name.equals("acos") ? Math.acos(v) : Math.atan(v));
    }

    private static Value degrees(double radians) {
        return new Value(Math.toDegrees(radians), "deg");
    }

    private static Value numbers(String name, List<Value> a) {
        // Any operand with a unit, angles included, makes the whole call null.
        for (Value x : a) if (!x.unit.isEmpty()) return null;
        double x = a.get(0).v;
        return switch (name) {
            case "sqrt" -> a.size() == 1 ? new Value(Math.sqrt(x), "") : null;
            case "exp" -> a.size() == 1 ? new Value(Math.exp(x), "") : null;
            case "pow" -> a.size() == 2 ? new Value(Math.pow(x, a.get(1).v), "") : null;
            // Two-argument log uses the second as the base: log(8, 2) = 3. A negative argument
            // gives NaN, and so null from apply.
            case "log" -> a.size() == 1 ? new Value(Math.log(x), "")
                : a.size() == 2 ? new Value(Math.log(x) / Math.log(a.get(1).v), "") : null;
            default -> null;
        };
    }
}
