/*
 * A growable set of token offsets for the grammar matcher: the positions at which a grammar item
 * can finish. Sets are pooled by the matcher through the link field, so clear empties one for reuse.
 */
package dev.calbevel.armaweave.css;

import java.util.Arrays;

/** A bit set of end offsets. */
final class Ends {

    /** The next released set in the matcher's free list. */
    Ends link;

    private long[] words = new long[1];

    /** Adds offset i. */
    void set(int i) {
        int w = i >>> 6;
        if (w >= words.length) words = Arrays.copyOf(words, Math.max(w + 1, words.length * 2));
        words[w] |= 1L << i;
    }

    /** Whether offset i is in the set. */
    boolean get(int i) {
        int w = i >>> 6;
        return w < words.length && (words[w] & 1L << i) != 0;
    }

    /** The smallest offset at or after from, or -1. */
    int next(int from) {
        int w = from >>> 6;
        if (w >= words.length) return -1;
        long bits = words[w] & -1L << from;
        while (true) {
            if (bits != 0) return w * 64 + Long.numberOfTrailingZeros(bits);
            if (++w >= words.length) return -1;
            bits = words[w];
        }
    }

    /** Whether the set is empty. */
    boolean isEmpty() {
        for (long x : words) if (x != 0) return false;
        return true;
    }

    /** Adds every offset of other. */
    void or(Ends other) {
        if (other.words.length > words.length) words = Arrays.copyOf(words, other.words.length);
        for (int i = 0; i < other.words.length; i++) words[i] |= other.words[i];
    }

    /** Empties the set. */
    void clear() {
        Arrays.fill(words, 0);
    }
}
