/*
 * Orders the indices of an icon's size variants for use as a window icon. It drops non-positive
 * sizes and repeated sizes, picks the size closest to BASE to go first, and follows it with the
 * rest in ascending size. The returned values index into the input array.
 */
package dev.calbevel.armaweave.host;

import java.util.ArrayList;
import java.util.List;

/** Icon-size ordering: the variant nearest a preferred size first, the rest by size. */
public final class WindowIcon {

    /** The preferred window icon size. */
    public static final int BASE = 32;

    private WindowIcon() {
    }

    /**
     * Variant indices ordered for a window icon: the one nearest {@link #BASE} first (larger preferred
     * on a tie), the rest ascending by size. Duplicate sizes collapse to their first occurrence;
     * non-positive sizes are absent.
     */
    public static int[] order(int[] sizes) {
        // dedupe by size, first occurrence wins
        List<Integer> kept = new ArrayList<>();

        for (int i = 0; i < sizes.length; i++) {
            if (sizes[i] <= 0) {
                continue;

            }

            boolean seen = false;

            // This is a linear scan over the kept entries, quadratic in the number of variants,
            // which is cheap for the few sizes an icon has.
            for (int k : kept) {
                if (sizes[k] == sizes[i]) {
                    seen = true;

                    break;
                }
            }

            if (!seen) {
                kept.add(i);

            }
        }

        if (kept.isEmpty()) {
            return new int[0];

        }

        int base = kept.get(0);

        for (int i : kept) {
            int d = Math.abs(sizes[i] - BASE);

            int best = Math.abs(sizes[base] - BASE);

            // Example: for sizes [16, 24, 40], both 24 and 40 are 8 from 32, so the larger one,
            // index 2, wins and the result is [2, 0, 1].
            if (d < best || (d == best && sizes[i] > sizes[base])) {
                base = i;

            }
        }

        int[] out = new int[kept.size()];

        out[0] = base;

        int n = 1;

        int first = base;

        // After dedupe the sizes are distinct, so the comparator gives a strict order.
        for (int i : kept.stream().filter(x -> x != first).sorted((a, b) -> Integer.compare(sizes[a], sizes[b])).toList()) {
            out[n++] = i;

        }

        return out;
    }

}
