/*
 * Static bidirectional-text helpers. needed is a cheap check that scans UTF-16 code units for
 * right-to-left ranges. firstStrongRtl finds the base direction from the first strong character.
 * visualOrder turns embedding levels into a visual permutation by reversing runs, with optional
 * per-position bars that split runs.
 */
package dev.calbevel.armaweave.page;

/**
 * Bidirectional text helpers: a quick check for right-to-left content, the
 * first strong direction of a text, and visual reordering from embedding levels.
 */
final class BidiText {
    private BidiText() {
    }

    /**
     * True when {@code s} holds characters from right-to-left ranges or
     * right-to-left controls. Looks at character codes only.
     */
    static boolean needed(final CharSequence s) {
        for (int i = 0; i < s.length(); i++) {
            final char c = s.charAt(i);
            // The first test, c >= 0x0590, rules out all lower code units before the range checks
            // run.
            if (c >= 0x0590 && (c <= 0x08FF
                    || c >= 0xFB1D && c <= 0xFDFF
                    || c >= 0xFE70 && c <= 0xFEFE
                    || c == 0x200F || c == 0x202B || c == 0x202E || c == 0x2067 || c == 0x2068
                    || c >= 0xD802 && c <= 0xD803   // high surrogates of supplementary rtl ranges
                    || c == 0xD83A || c == 0xD83B)) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when the first strong character of {@code s} is right-to-left;
     * {@code fallback} when there is none.
     */
    static boolean firstStrongRtl(final CharSequence s, final boolean fallback) {
        // Walks by code point so surrogate pairs are classified as one character; weak and neutral
        // characters are skipped until an L, R or AL character decides.
        for (int i = 0; i < s.length(); ) {
            final int cp = Character.codePointAt(s, i);
            i += Character.charCount(cp);
            final byte d = Character.getDirectionality(cp);
            if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                return false;
            }
            if (d == Character.DIRECTIONALITY_RIGHT_TO_LEFT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) {
                return true;
            }
        }
        return fallback;
    }

    /**
     * Visual-order permutation from the given levels: {@code out[v]} is the
     * logical index shown at visual position {@code v}.
     */
    static int[] visualOrder(final byte[] levels) {
        return visualOrder(levels, null);
    }

    /**
     * Visual-order permutation from the given levels: {@code out[v]} is the
     * logical index shown at visual position {@code v}. When {@code bars} is
     * non-null, a non-negative {@code bars[j]} stops runs above that level from
     * reaching across position {@code j}.
     */
    static int[] visualOrder(final byte[] levels, final int[] bars) {
        final int n = levels.length;
        final int[] out = new int[n];
        // lo starts at 127 as a marker above any real level and ends at the lowest odd level; hi
        // is the highest level.
        byte hi = 0, lo = 127;
        for (int i = 0; i < n; i++) {
            out[i] = i;
            hi = (byte) Math.max(hi, levels[i]);
            if ((levels[i] & 1) == 1) {
                lo = (byte) Math.min(lo, levels[i]);
            }
        }
        if (bars != null) {
            for (final int v : bars) {
                // An odd bar level can lower lo, so reversal may start even when no level in the
                // array is odd.
                if (v >= 0 && (v & 1) == 1) {
                    lo = (byte) Math.min(lo, v);
                }
            }
        }
        // no odd level: the order stays logical
        if (lo == 127) {
            return out;
        }
        // Levels are copied and swapped along with out, so later passes see the levels in the
        // order already reversed.
        final byte[] l = levels.clone();
        // Standard reversal: from the highest level down to the lowest odd one, each maximal run
        // at or above the current level is reversed. Example: levels [0,1,1,2] give hi 2 and lo 1.
        // At level 2 the single-item run is unchanged; at level 1 positions 1 to 3 reverse, giving
        // out [0,3,2,1]. Level 0 is never reversed.
        for (int level = hi; level >= lo; level--) {
            int i = 0;
            while (i < n) {
                if (l[i] < level) {
                    i++;
                    continue;
                }
                int j = i;
                // A bar at position j ends the run before j when the current level is above the
                // bar's value; the run's first position never ends it.
                while (j < n && l[j] >= level && !(j > i && bars != null && bars[j] >= 0 && level > bars[j])) {
                    j++;
                }
                for (int a = i, b = j - 1; a < b; a++, b--) {
                    final int t = out[a];
                    out[a] = out[b];
                    out[b] = t;
                    final byte u = l[a];
                    l[a] = l[b];
                    l[b] = u;
                }
                i = j;
            }
        }
        return out;
    }

}
