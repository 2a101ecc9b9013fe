/*
 * Holds an unmodifiable list of per-box scroll offsets. It can lay a newer set over an older one
 * by key, keeping an older offset only where the newer set has no offset for that key.
 */
package dev.calbevel.armaweave.data;

import java.util.ArrayList;
import java.util.List;

/** The scroll offset of every box. */
public record ScrollState(List<ScrollState.Offset> offsets) implements Data {
    public ScrollState {
        offsets = List.copyOf(offsets);
    }

    /** One box's scroll offset, by layer and key. */
    public record Offset(int layer, String key, float x, float y, boolean smooth) implements Data {
        public Offset(final int layer, final String key, final float x, final float y) {
            this(layer, key, x, y, false);
        }
    }

    /**
     * One view's scroll over another, with the newer view winning each box it holds by key. The boxes the newer view
     * does not hold survive through it.
     */
    public static ScrollState after(final ScrollState older, final ScrollState newer) {
        final var merged = new ArrayList<Offset>(older.offsets.size() + newer.offsets.size());
        // Matching is by key alone, ignoring layer. Older {a,b} under newer {b,c} keeps only a
        // here, and the result is a, b, c, with b taken from newer.
        for (final var o : older.offsets) if (!newer.has(o.key())) merged.add(o);
        // When no older offset survives, newer already is the answer, so it is returned as it is.
        if (merged.isEmpty()) return newer;
        merged.addAll(newer.offsets);
        return new ScrollState(merged);
    }

    private boolean has(final String key) {
        for (final var o : offsets) if (o.key().equals(key)) return true;
        return false;
    }
}
