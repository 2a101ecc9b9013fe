/*
 * Composites an underlying CSS value with a new one for animation-composite. apply routes by the
 * property's interpolation type: numbers and lengths are added, multi-part values are summed per
 * component, and colours get alpha-weighted addition. Shadow lists are concatenated or paired,
 * while transforms and filters are handled by other classes. Registered custom properties go
 * through RegisteredMix with their syntax. Any failed combination returns the new value unchanged,
 * and repeated builds iteration accumulation from calls to apply.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Applies one {@code animation-composite} operation to an underlying value and a new value for
 * the same CSS property; {@code color} supplies the current colour for colour arithmetic.
 */
public final class Compose {
    /** A composite operator. {@link #REPLACE} keeps the newer value. */
    public enum Op {
        REPLACE, ADD, ACCUMULATE;

        public static Op parse(final String word) {
            String w = word == null ? "" : word.trim().toLowerCase(Locale.ROOT);
            // An unknown, empty or null word means REPLACE.
            return w.equals("add") ? ADD : w.equals("accumulate") ? ACCUMULATE : REPLACE;
        }
    }

    private Compose() {}

    /** Falls back to {@code value} when either input is missing or invalid. */
    public static String apply(String prop, String under, String value, Op op, int color) {
        return apply(prop, null, under, value, op, color);
    }

    /** Registered custom properties use their own syntax when {@code syntax} is given. */
    public static String apply(
            String prop, Syntax syntax, String under, String value, Op op, int color) {
        if (op == Op.REPLACE || under == null || value == null) return value;
        boolean accumulate = op == Op.ACCUMULATE;
        if (syntax != null) {
            String sum = RegisteredMix.compose(syntax, under, value, accumulate, color);
            return sum != null ? sum : value;
        }
        String out =
                switch (Interpolate.type(prop)) {
                    // ADD and ACCUMULATE take the same path here except for shadows, transforms
                    // and filters, which receive the accumulate flag.
                    case NUMBER -> numbers(prop, under, value);
                    case LENGTH -> Interpolate.sum(under, value);
                    case LENGTHS, TRACKS -> Components.sum(prop, under, value);
                    case COLOR -> colors(under, value, color);
                    case SHADOW ->
                            shadows(prop.equals("text-shadow"), under, value, accumulate, color);
                    case TRANSFORM -> TransformCompose.apply(prop, under, value, accumulate);
                    case FILTER -> Effects.compose(under, value, accumulate);
                    default -> null;
                };
        return out != null ? out : value;
    }

    /** Returns {@code value} accumulated after {@code last} repeats {@code repeatCount} times. */
    public static String repeated(
            String prop, Syntax syntax, String last, String value, double repeatCount, int color) {
        // Counts below 1, infinite counts and a missing last value return value unchanged. The
        // fractional part of the count is dropped, so 2.7 repeats twice.
        if (repeatCount < 1 || Double.isInfinite(repeatCount) || last == null) return value;
        String total = null;
        String power = last;
        long whole = (long) repeatCount;
        // Binary exponentiation: accumulate doubled copies of last for each set bit of the count.
        for (long k = whole; k > 0; k >>= 1) {
            if ((k & 1L) != 0) {
                total =
                        total == null
                                ? power
                                : apply(prop, syntax, total, power, Op.ACCUMULATE, color);
            }
            if (k > 1) power = apply(prop, syntax, power, power, Op.ACCUMULATE, color);
        }
        // The current iteration's value is accumulated on top of the repeats.
        return apply(prop, syntax, total, value, Op.ACCUMULATE, color);
    }

    private static String numbers(String prop, String under, String value) {
        final Float x = Numbers.floatOrNull(under.trim());
        final Float y = Numbers.floatOrNull(value.trim());
        // Both sides must parse as floats; otherwise the result is null.
        return x != null && y != null ? Interpolate.fmt(x + y) : null;
    }

    private static String colors(String under, String value, int color) {
        if (!Colors.valid(under) || !Colors.valid(value)) return null;
        return Interpolate.css(
                sum(Colors.parse(under, color), Colors.parse(value, color)));
    }

    /**
     * Alphas add and are capped at 1. Each channel is the alpha-weighted sum divided by the new
     * alpha. Opaque red plus opaque blue gives a = min(1, 2) = 1, red (255 * 1 + 0 * 1) / 1 = 255
     * and blue 255, so magenta. A total alpha of zero returns 0.
     */
    static int sum(int x, int y) {
        final float ax = (x >>> 24) / 255f, ay = (y >>> 24) / 255f;
        final float a = Math.min(1f, ax + ay);
        if (a <= 0f) return 0;
        int out = Math.round(a * 255f) << 24;
        for (int shift = 0; shift <= 16; shift += 8) {
            final float c = ((x >> shift & 0xFF) * ax + (y >> shift & 0xFF) * ay) / a;
            out |= Math.max(0, Math.min(255, Math.round(c))) << shift;
        }
        return out;
    }

    private static String shadows(
            boolean text, String under, String value, boolean accumulate, int color) {
        final List<Interpolate.Shadow> x = Interpolate.shadowList(under, color),
                y = Interpolate.shadowList(value, color);
        if (x == null || y == null) return null;
        final List<Interpolate.Shadow> out = new ArrayList<>();
        // ADD concatenates the lists with the underlying shadows first. ACCUMULATE pairs shadows
        // by index, pads the shorter list with zero-length, zero-colour shadows that copy the
        // other side's inset, and fails if the inset flags differ.
        if (!accumulate) {
            out.addAll(x);
            out.addAll(y);
        } else {
            for (int i = 0; i < Math.max(x.size(), y.size()); i++) {
                Interpolate.Shadow a = i < x.size() ? x.get(i) : null;
                Interpolate.Shadow b = i < y.size() ? y.get(i) : null;
                if (a == null) a = new Interpolate.Shadow(new float[4], 0, b.inset());
                if (b == null) b = new Interpolate.Shadow(new float[4], 0, a.inset());
                if (a.inset() != b.inset()) return null;
                final float[] len = new float[4];
                for (int k = 0; k < 4; k++) len[k] = a.len()[k] + b.len()[k];
                out.add(new Interpolate.Shadow(len, sum(a.color(), b.color()), a.inset()));
            }
        }
        return Interpolate.writeShadows(out, text);
    }
}
