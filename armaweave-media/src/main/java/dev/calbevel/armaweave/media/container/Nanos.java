/*
 * Saturating arithmetic for converting tick counts at an integer timescale to nanoseconds and
 * back. Values are split into whole seconds and a remainder so that exact integer math holds over
 * most of the range. SPLIT is Long.MAX_VALUE divided by NS, the largest second count whose
 * nanoseconds still fit. of(90090, 90000) gives 1 second plus 90 * 1e9 / 90000, so 1_001_000_000.
 */
package dev.calbevel.armaweave.media.container;

/** Integer timescale to nanosecond conversion. */
public final class Nanos {
    private static final long NS = 1_000_000_000L, SPLIT = 9223372036L;

    private Nanos() {}

    /**
     * Converts {@code units} at {@code timescale} ticks per second to signed
     * nanoseconds, saturating on overflow. A non-positive timescale gives 0.
     */
    public static long of(long units, long timescale) {
        if (timescale <= 0) return 0;
        long q = units / timescale, r = units % timescale;
        // Above SPLIT the product r * NS could overflow, so the fractional
        // part falls back to floating point there.
        long part = timescale <= SPLIT
                ? r * NS / timescale
                : (long) ((double) r * NS / timescale);
        if (q < SPLIT && q > -SPLIT) return q * NS + part;
        return add(multiply(q, NS), part);
    }

    /** Converts nanoseconds back to units at {@code timescale}, saturating on overflow. */
    static long units(long nanos, long timescale) {
        long r = nanos % NS;
        // With timescale at most SPLIT and the remainder under NS, r * timescale stays in range.
        // The result rounds toward zero.
        long part = timescale <= SPLIT
                ? r * timescale / NS
                : (long) ((double) r * timescale / NS);
        return add(multiply(nanos / NS, timescale), part);
    }

    /** Multiplies, saturating at the limits of {@code long}. */
    static long multiply(long a, long b) {
        long hi = Math.multiplyHigh(a, b), lo = a * b;
        // The product fits exactly when the high word is the sign extension of the low word.
        if (hi == (lo >> 63)) return lo;
        return hi < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
    }

    /** Adds, saturating at the limits of {@code long}. */
    static long add(long a, long b) {
        long s = a + b;
        // Overflow occurred when the sum's sign differs from both operands' signs.
        if (((a ^ s) & (b ^ s)) < 0) return a < 0 ? Long.MIN_VALUE : Long.MAX_VALUE;
        return s;
    }

    static int toInt(long v) { return (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, v)); }
}
