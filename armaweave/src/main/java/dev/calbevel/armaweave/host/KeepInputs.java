/*
 * Records which picture keys each run and each effect group of a frame draws, the latest change
 * time among them, and the scrollers each group spans. The constructor fills spaces once from the
 * group list. scan rebuilds the run and group arrays for a frame and reuses the previous
 * instance's keys for runs whose id and version are unchanged. It also trims the shared change map
 * down to pictures still drawn. changed then sets the epoch of every run or group that draws a
 * key. NONE serves as the empty previous state.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.OpChunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Which pictures each run and group of a frame draws, and when each of them
 * last changed, along with the scrollers each group spans.
 */
final class KeepInputs {

    private KeepInputs() {
        spaces = new int[0][];
    }

    /** Collects the scrollers each of the given groups spans. */
    KeepInputs(Frame frame, Frame.Effect[] groups) {
        // stamp is shared by all groups and marked with g+1, so each group lists a scroller once
        // without the array being cleared between groups.
        spaces = new int[groups.length][];
        final int[] stamp = new int[frame.scrollers().size()];
        for (int g = 0; g < groups.length; g++) {
            spaces[g] = spaces(frame, groups, g, stamp, g + 1);
        }
    }

    /**
     * Per group, the scroller ids it spans, with no repeats.
     */
    final int[][] spaces;
    /**
     * Filled by scan; run arrays are indexed like frame.layers() and group arrays like the groups
     * passed to scan.
     */
    boolean[] liveRun = new boolean[0];
    boolean[] liveGroup = new boolean[0];
    /**
     * The largest change time among a run's or group's pictures, or 0 when none has one.
     */
    long[] runEpoch = new long[0];
    long[] groupEpoch = new long[0];
    /**
     * Set by scan; NONE never has it set.
     */
    boolean scanned;
    private String[][] runPictures = new String[0][];
    private String[][] groupPictures = new String[0][];
    /**
     * Whether a run draws a host texture, carried over with its pictures when the run is
     * unchanged.
     */
    private boolean[] hostRun = new boolean[0];
    /**
     * Kept with runVersion so the next scan can tell which runs are unchanged.
     */
    private int[] runId = new int[0];
    private long[] runVersion = new long[0];

    static final KeepInputs NONE = new KeepInputs();

    /**
     * Reads the pictures each run and group draws, whether it is live, and the
     * latest change time among its pictures. {@code changed} is left holding
     * only the change times of pictures still drawn.
     */
    void scan(Frame frame, Frame.Effect[] groups, Frame.Slot[][] runSlots,
              Map<String, Long> changed, KeepInputs last) {
        scanned = true;
        final var runs = frame.layers();
        final int n = runs.size();
        // Collects the change times of keys still drawn; it replaces changed at the end.
        final var drawn = new HashMap<String, Long>();
        liveRun = new boolean[n];
        hostRun = new boolean[n];
        runPictures = new String[n][];
        runEpoch = new long[n];
        runId = new int[n];
        runVersion = new long[n];
        for (int r = 0; r < n; r++) {
            final var run = runs.get(r);
            runId[r] = run.id();
            runVersion[r] = run.version();
            // A run with the same id and version as last time draws what it drew,
            // so its pictures are taken over rather than read again.
            if (last.unchanged(r, run)) {
                runPictures[r] = last.runPictures[r];
                hostRun[r] = last.hostRun[r];
            } else {
                runPictures[r] = pictures(run.ops(), hostRun, r);
            }
            // Live when it draws a host texture or has any slot other than a link.
            final Frame.Slot[] own = runSlots[r];
            liveRun[r] = hostRun[r];
            if (own != null) {
                for (final var s : own) {
                    if (!(s instanceof Frame.Link)) {
                        liveRun[r] = true;
                    }
                }
            }
            runEpoch[r] = epoch(runPictures[r], changed, drawn);
        }
        liveGroup = new boolean[groups.length];
        groupPictures = new String[groups.length][];
        groupEpoch = new long[groups.length];
        for (int g = 0; g < groups.length; g++) {
            final var e = groups[g];
            // Keys stay null for a group with no clip and no pictures in its masks; a host texture
            // in any of them makes the group live.
            var keys = e.clip() == null ? null : pictures(e.clip(), liveGroup, g);
            for (final var m : e.masks()) {
                keys = join(keys, pictures(m.ops(), liveGroup, g));
            }
            groupPictures[g] = keys;
            groupEpoch[g] = epoch(keys, changed, drawn);
        }
        // Replaced, never merged into: a picture no longer drawn drops its change time.
        changed.clear();
        changed.putAll(drawn);
    }

    /**
     * Sets the epoch to frame rather than taking the larger value, for each run and group that
     * draws the key.
     */
    void changed(String key, long frame) {
        for (int r = 0; r < runPictures.length; r++) {
            if (draws(runPictures[r], key)) {
                runEpoch[r] = frame;
            }
        }
        for (int g = 0; g < groupPictures.length; g++) {
            if (draws(groupPictures[g], key)) {
                groupEpoch[g] = frame;
            }
        }
    }

    boolean hasPictures(boolean group, int i) {
        return (group ? groupPictures : runPictures)[i] != null;
    }

    private boolean unchanged(int r, Frame.LayerFrame run) {
        // A run index past the old arrays, as always happens against NONE, never counts as
        // unchanged.
        return r < runVersion.length && runId[r] == run.id() && runVersion[r] == run.version();
    }

    private static int[] spaces(Frame frame, Frame.Effect[] groups, int g, int[] stamp, int mark) {
        final var e = groups[g];
        var out = new int[4];
        int n = add(out, 0, e.scroller(), stamp, mark);
        // The scrollers of the groups that start within this group's span.
        int end = e.end();
        // Groups are taken in order while they start at or before end and nest deeper; the first
        // that doesn't is a later sibling, which ends the span. For example, a group with layer 2
        // and end 5 that has a deeper child ending at 8 raises end to 8, so later deeper groups
        // starting at up to 8 and runs 2 through 7 are included.
        for (int j = g + 1; j < groups.length && groups[j].layer() <= end && groups[j].depth() > e.depth(); j++) {
            // Grown before each add, since add writes at most one entry.
            if (n + 1 > out.length) {
                out = Arrays.copyOf(out, out.length * 2);
            }
            n = add(out, n, groups[j].scroller(), stamp, mark);
            // Only a deeper group widens the span.
            if (groups[j].depth() > e.depth()) {
                end = Math.max(end, groups[j].end());
            }
        }
        // Then the scrollers of the runs within the span.
        final var runs = frame.layers();
        for (int r = e.layer(); r < end && r < runs.size(); r++) {
            if (n + 1 > out.length) {
                out = Arrays.copyOf(out, out.length * 2);
            }
            n = add(out, n, runs.get(r).scroller(), stamp, mark);
        }
        // Trimmed to the entries actually written.
        return Arrays.copyOf(out, n);
    }

    // Adds a scroller once per mark; ids out of range are skipped.
    private static int add(int[] out, int n, int s, int[] stamp, int mark) {
        // A negative id or one past the scroller count is skipped, as is one already stamped with
        // this mark.
        if (s >= 0 && s < stamp.length && stamp[s] != mark) {
            stamp[s] = mark;
            out[n] = s;
            return n + 1;
        }
        return n;
    }

    // The keys of the pictures the ops draw, or null for none; a host texture
    // marks the slot live instead.
    private static String[] pictures(OpChunk ops, boolean[] live, int at) {
        List<String> keys = null;
        String lastKey = null;
        for (final Object ref : ops.refs()) {
            if (ref instanceof ImageRef image) {
                if (image instanceof ImageRef.HostTexture) {
                    live[at] = true;
                    continue;
                }
                // A repeat of the previous key is skipped without a search.
                final String k = image.key();
                if (k.equals(lastKey)) {
                    continue;
                }
                lastKey = k;
                if (keys == null) {
                    keys = new ArrayList<>(2);
                }
                // A linear search, with the repeat check above sparing the most common case.
                if (!keys.contains(k)) {
                    keys.add(k);
                }
            }
        }
        return keys == null ? null : keys.toArray(new String[0]);
    }

    private static String[] join(String[] a, String[] b) {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        // Concatenated without removing duplicates; a key drawn by two masks appears twice, which
        // epoch and draws both tolerate.
        final var out = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, out, a.length, b.length);
        return out;
    }

    private static long epoch(String[] keys, Map<String, Long> changed, Map<String, Long> drawn) {
        if (keys == null) {
            return 0;
        }
        long at = 0;
        // Each key's change time is also copied into drawn so scan keeps it. For example, keys a
        // at 5, b with no time and c at 9 give 9.
        for (final var k : keys) {
            final Long c = changed.get(k);
            if (c != null) {
                drawn.put(k, c);
                at = Math.max(at, c);
            }
        }
        return at;
    }

    private static boolean draws(String[] keys, String key) {
        if (keys == null) {
            return false;
        }
        for (final var k : keys) {
            if (k.equals(key)) {
                return true;
            }
        }
        return false;
    }
}
