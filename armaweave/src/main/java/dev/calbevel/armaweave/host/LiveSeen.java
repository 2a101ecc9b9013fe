/*
 * Detects whether any live text or gauge value changed since the previous frame by flattening
 * every value of those slots, in run, slot and value order, into one array and comparing it
 * position by position with the last pass. A value that moves to a different position therefore
 * counts as a change.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.Frame;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

/// The values shown on the previous frame, one per value a {@link Frame.LiveText} or
/// {@link Frame.Gauge} resolves against {@link Compositor.Slots#resolve live state}.
final class LiveSeen {
    private Object[] seen = new Object[0];
    private boolean fresh = true;

    /// Forget what was shown - the next {@link #changed} call only records, marking nothing.
    void reset() {
        fresh = true;
    }

    /// `true` when some slot in these views shows a value it did not show at the last call.
    boolean changed(Frame.Slot[][] runSlots, int[] runView, Compositor.Slots slots) {
        boolean changed = false;
        int i = 0;
        for (int r = 0; r < runSlots.length; r++) {
            Frame.Slot[] list = runSlots[r];
            if (list == null) continue;

            for (Frame.Slot s : list) {
                Collection<Object> values = s instanceof Frame.LiveText t ? t.parts() : s instanceof Frame.Gauge b ? b.values().values() : null;
                if (values == null) continue;

                for (Object v : values) {
                    // runView is read in step with runSlots, so it needs an entry for every run
                    // that has a slot list.
                    Object now = slots.resolve(runView[r], v);
                    // Grows by doubling from eight entries and never shrinks.
                    if (i == seen.length) seen = Arrays.copyOf(seen, Math.max(8, i * 2));
                    // Right after a reset the values are only recorded, never reported as changed.
                    if (!fresh && !Objects.equals(seen[i], now)) changed = true;
                    seen[i++] = now;
                }
            }
        }
        // Drop values left over from slots no longer present.
        Arrays.fill(seen, i, seen.length, null);
        fresh = false;
        return changed;
    }
}
