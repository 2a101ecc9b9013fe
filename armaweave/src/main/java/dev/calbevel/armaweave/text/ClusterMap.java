/*
 * Turns a shaped string into a sorted array of UTF-16 cluster start offsets that ends with the
 * text length, so end can snap any offset to the close of its cluster with a binary search.
 * Candidate boundaries come from the shaping clusters and from invisible formatting controls. Any
 * that land on a mark, joiner or other continuing code point are then dropped.
 */
package dev.calbevel.armaweave.text;

import java.util.Arrays;

/**
 * Cluster boundaries (UTF-16 indices) of one string: {@link #end(int)} rounds an
 * index up to the next cluster boundary.
 * <p>
 * A boundary is kept only when the code point it starts at does not continue
 * the preceding cluster.
 */
final class ClusterMap {

    private final int[] bounds;

    private ClusterMap(int[] bounds) {
        this.bounds = bounds;
    }

    /** For index {@code i}, the next cluster boundary after it (the following one when {@code i} is itself a boundary). */
    int end(int i) {
        // i must lie below the text length, since the final bound has no successor. With bounds 0,
        // 2 and 5, end(0) = 2 and end(2) = 5, while end(3) = 5 comes through the insertion point.
        int k = Arrays.binarySearch(bounds, i);
        return bounds[k >= 0 ? k + 1 : -k - 1];
    }

    /**
     * Derives the boundaries from the shaped output's cluster indices plus the
     * invisible formatting controls, which always stand as clusters of their own.
     */
    static ClusterMap of(Shaped shaped, String text) {
        int n = text.length();
        // Needs shaped.cluster to be set, with every value between 0 and the text length, or the
        // marking below goes out of range.
        boolean[] start = new boolean[n + 1];
        start[0] = true;
        // Each glyph's cluster index starts a cluster.
        for (int g = 0; g < shaped.length(); g++) start[shaped.cluster[g]] = true;
        // Invisible controls break before and after themselves.
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            if (ComplexShaper.invisible(c)) {
                start[i] = true;
                if (i + 1 < n) start[i + 1] = true;
            }
        }
        int[] out = new int[n + 1];
        int count = 0;
        // Stepping by code point means a low surrogate is never a boundary. Offset 0 is kept even
        // when it starts with a mark.
        for (int i = 0; i < n; i += Character.charCount(text.codePointAt(i))) {
            if (start[i] && (i == 0 || !continues(text.codePointAt(i)))) out[count++] = i;
        }
        // The text length closes the last cluster, so end always has a following entry to return
        // for indexes below it.
        out[count++] = n;
        return new ClusterMap(Arrays.copyOf(out, count));
    }

    /** A code point that belongs to the preceding cluster, so it is not a boundary on its own. */
    private static boolean continues(int cp) {
        int t = Character.getType(cp);
        // Non-spacing/enclosing/spacing-combining marks, ZWNJ and ZWJ.
        return t == Character.NON_SPACING_MARK || t == Character.ENCLOSING_MARK
                || t == Character.COMBINING_SPACING_MARK || cp == 0x200C || cp == 0x200D
                // Thai and Lao sara am.
                || cp == 0x0E33 || cp == 0x0EB3
                // Emoji skin-tone modifiers and tag characters.
                || (cp >= 0x1F3FB && cp <= 0x1F3FF) || (cp >= 0xE0020 && cp <= 0xE007F);
    }
}
