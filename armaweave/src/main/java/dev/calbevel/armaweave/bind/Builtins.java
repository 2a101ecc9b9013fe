/*
 * Evaluates the built-in functions of the expression language. Numeric functions return a Double
 * computed from their evaluated arguments, and points turns a series of numbers into the
 * coordinate text of an SVG polyline. Arguments arrive as unevaluated expressions, and each
 * function evaluates them against the scope itself. points writes into a per-thread buffer that is
 * reused across calls and dropped when it grows too large.
 */
package dev.calbevel.armaweave.bind;

import java.util.List;
import java.util.Set;

/**
 * The functions an expression can call.
 */
final class Builtins {
    private Builtins() {}

    /**
     * Every name call handles; a name no case matches lands in the default branch, which computes
     * clamp.
     */
    static final Set<String> NAMES =
            Set.of("round", "floor", "ceil", "abs", "min", "max", "clamp", "sin", "cos", "points");

    /** One reusable buffer per thread for {@code points}, dropped once a result grows it past 1 MiB. */
    private static final ThreadLocal<StringBuilder> OUT = ThreadLocal.withInitial(() -> new StringBuilder(16384));

    /**
     * Calls a builtin by name with its parsed argument expressions against {@code s}.
     *
     * @param name the function token in the expression text
     * @param a the evaluated-later child expressions passed as arguments
     * @param s the scope used while evaluating a sub-expression
     * @return a {@link Double}, or a {@link String} for {@code points}
     */
    static Object call(final String name, final Expr[] a, final Scope s) {
        /* points builds text rather than a number, so it evaluates its own arguments. */
        if (name.equals("points")) return points(a, s);

        // Every numeric function evaluates its first argument before choosing a case.
        double x = Expr.number(a[0].eval(s));
        return switch (name) {
            case "round" -> {
                // Rounds half up: 2.5 gives 3 and -2.5 gives -2.
                if (a.length < 2) yield Math.floor(x + 0.5);
                // The digit count is clamped to 0..9. For round(3.14159, 2), k is 100 and
                // floor(314.659) / 100 gives 3.14.
                final double k = Math.pow(10, Math.max(0, Math.min(9, Expr.number(a[1].eval(s)))));
                yield Math.floor(x * k + 0.5) / k;
            }
            case "floor" -> Math.floor(x);
            case "ceil" -> Math.ceil(x);
            case "abs" -> Math.abs(x);
            case "sin" -> Math.sin(x);
            case "cos" -> Math.cos(x);
            case "min", "max" -> {
                final boolean min = name.equals("min");
                /* Any NaN argument makes the result NaN. */
                for (int i = 1; i < a.length; i++) {
                    final double v = Expr.number(a[i].eval(s));
                    x =
                            Double.isNaN(v) || Double.isNaN(x)
                                    ? Double.NaN
                                    : min ? Math.min(x, v) : Math.max(x, v);
                }
                yield x;
            }
            default -> {
                // clamp needs exactly three arguments and yields NaN otherwise. When the floor
                // exceeds the ceiling, the ceiling wins: clamp(5, 8, 2) gives 2.
                if (a.length != 3) yield Double.NaN;
                final double v = Expr.number(a[1].eval(s));
                final double hi = Expr.number(a[2].eval(s));
                /* Raise to the floor, then cap at the ceiling. */
                yield Math.min(hi, Math.max(x, v));
            }
        };
    }

    /**
     * Builds an SVG polyline "points" string from a {@link List}, {@code double[]}, {@code float[]} or {@code int[]} of values,
     * mapping y into a fixed {@code width/height} viewport with optional {@code lo}/{@code hi} bounds. Output is the points text only
     * (no outer {@code points=}): use with a {@code polyline} element.
     *
     * @param a unevaluated argument expressions: value source, width, height, optional lo, optional hi
     * @param s scope used while evaluating each argument
     * @return points string for SVG, or {@code ""} when the series is empty or invalid
     */
    private static Object points(final Expr[] a, final Scope s) {
        if (a.length < 3) return "";
        final Object src = Live.unwrap(a[0].eval(s));
        final double w = Expr.number(a[1].eval(s));
        final double h = Expr.number(a[2].eval(s));

        // Without bounds, the series is scaled as if it ran from -1 to 1.
        final double lo = a.length > 3 ? Expr.number(a[3].eval(s)) : -1;
        final double hi = a.length > 4 ? Expr.number(a[4].eval(s)) : 1;

        // Any other source, including null, counts as an empty series and gives an empty string.
        final int n =
                src instanceof final List<?> l
                        ? l.size()
                        : src instanceof final double[] d
                                ? d.length
                                : src instanceof final float[] f
                                        ? f.length
                                        : src instanceof final int[] ix ? ix.length : 0;
        
        // Bounds with hi not above lo would give a zero or negative scale, so they also produce an
        // empty string.
        if (n == 0 || Double.isNaN(w) || Double.isNaN(h) || hi <= lo) return "";

        final StringBuilder out = OUT.get();
        out.setLength(0);

        // Points are spaced evenly across the width, and a single point sits at x 0. For width
        // 100, height 50 and values -1, 0, 1, step is 50 and k is 25, giving "0,50 50,25 100,0".
        // Higher values are drawn higher because SVG y grows downward.
        final double step = n > 1 ? w / (n - 1) : 0;
        final double k = h / (hi - lo);
        
        for (int i = 0; i < n; i++) {
            final double v =
                    src instanceof final List<?> l ? Expr.number(l.get(i))
                            : src instanceof final double[] d
                                    ? d[i]
                                    : src instanceof final float[] f
                                            ? f[i]
                                            : ((int[]) src)[i];

            /* A NaN sample is drawn at the bottom edge; others are clamped to lo..hi. */
            final double y =
                    Double.isNaN(v) ? h : h - (Math.min(hi, Math.max(lo, v)) - lo) * k;

            if (i > 0) out.append(' ');
            fixed(out, i * step);
            out.append(',');
            fixed(out, y);
        }

        // The text is copied out before the buffer may be dropped, so the next call on this thread
        // starts with a fresh small buffer.
        final String text = out.toString();
        
        // 1 << 20 is a capacity of 1,048,576 characters.
        if (out.capacity() > 1 << 20) OUT.remove();
        
        return text;
    }

    /**
     * Appends {@code v} rounded to two decimals, without trailing zeros in the fraction.
     *
     * @param out target buffer to append fixed-precision decimal
     * @param v the number to print
     */
    private static void fixed(final StringBuilder out, final double v) {
        // Works in whole hundredths: 3.14159 becomes 314 and prints "3.14", 2.5 prints "2.5", and
        // 0.05 prints "0.05". A value that rounds to zero prints "0" with no sign.
        long c = Math.round(v * 100);
        
        if (c < 0) {
            out.append('-');
            c = -c;
        }
        
        out.append(c / 100);
        
        final long f = c % 100;
        if (f != 0) {
            out.append('.').append((char) ('0' + f / 10));
            if (f % 10 != 0) out.append((char) ('0' + f % 10));
        }
    }
}
