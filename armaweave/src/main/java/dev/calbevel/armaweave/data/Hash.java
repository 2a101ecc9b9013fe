/*
 * Produces 64-bit hashes. mix folds one value into a running hash, text hashes a character
 * sequence, and of dispatches on type with a distinct seed for each kind. Integer 1 and Long 1
 * hash alike (both use seed 4 on 1L), and so do Float 1.0f and Double 1.0, but Integer 1 and
 * Double 1.0 differ.
 */
package dev.calbevel.armaweave.data;

import java.math.BigDecimal;
import java.math.BigInteger;

/// SplitMix64-style mixing and a value hash for frozen values and scalars.
public final class Hash {
    /**
     * Fixed result for null, so null still yields a deterministic hash.
     */
    private static final long NULL = 0x6A09E667F3BCC909L;

    private Hash() {}

    public static long mix(long h, long v) {
        // Order matters: mix(mix(h, a), b) generally differs from mix(mix(h, b), a).
        h ^= v + 0x9E3779B97F4A7C15L + (h << 6) + (h >>> 2);
        h *= 0xBF58476D1CE4E5B9L;
        return h ^ (h >>> 31);
    }

    /// FNV-1a content hash of a character sequence, then mixed.
    public static long text(CharSequence s) {
        long h = 0xCBF29CE484222325L;
        // Works over UTF-16 char units, one per step.
        for (int i = 0; i < s.length(); i++) h = (h ^ s.charAt(i)) * 0x100000001B3L;
        return mix(3, h);
    }

    /// The value hash. Types outside the frozen family and the known scalars fall back to hashCode().
    public static long of(Object v) {
        if (v == null) return NULL;
        if (v instanceof Frozen f) return f.hash();
        if (v instanceof String s) return text(s);
        if (v instanceof Boolean b) return mix(2, b ? 1 : 0);
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return mix(4, ((Number) v).longValue());
        }
        if (v instanceof Double || v instanceof Float) {
            return mix(5, Double.doubleToLongBits(((Number) v).doubleValue()));
        }
        if (v instanceof Character c) return mix(6, c);
        // Goes through toString, so BigDecimal 1.0 and 1.00 hash differently.
        if (v instanceof BigDecimal || v instanceof BigInteger) return mix(7, text(v.toString()));
        if (v instanceof Enum<?> e) return mix(8, text(e.name()));
        // The result is only as stable as that class's own hashCode.
        return mix(9, v.hashCode());
    }
}
