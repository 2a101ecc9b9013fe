/*
 * 64-bit hashes for cache keys and generated ids: mix scrambles one value with the SplitMix64
 * finaliser, and of hashes a string through the FNV-1a text hash of data.Hash.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.Hash;

/// Stable 64-bit hashing for style, parse and id keys.
final class Hash64 {
    private Hash64() {}

    /// Scrambles all bits of `h`, so sums and products of mixed values stay spread.
    static long mix(long h) {
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        return h ^ (h >>> 31);
    }

    /// The hash of a string's text; null hashes as the empty string.
    static long of(String s) {
        return Hash.text(s == null ? "" : s);
    }
}
