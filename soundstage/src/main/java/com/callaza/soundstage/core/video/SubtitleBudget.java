/*
 * Tracks subtitle memory and worker counts in one object. Workers call claim before they start and
 * release with the same viewer when they finish, while add records the bytes held as cues are
 * loaded or dropped. claim and release share the running count and the per-viewer map under the
 * object's lock. The byte total is an atomic counter that add updates without that lock, so claim
 * sees whatever total add last published. bytesOf gives the estimates callers pass to add.
 */
package com.callaza.soundstage.core.video;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Caps the memory spent holding subtitles and the number of workers that may
 * run at once, overall and per viewer.
 */
public final class SubtitleBudget {

    /** 256 MiB. */
    public static final long SERVER_BYTES = 256L << 20;

    /** 20 MiB. */
    public static final long READER_BYTES = 20L << 20;

    public static final int VIEWER_READERS = 4;

    /** One cue's fixed cost without text, reveals or pixels. */
    private static final int CUE_OVERHEAD = 48;
    /** One reveal's cost. */
    private static final int REVEAL_BYTES = 24;

    private final long limit;
    /** Room a claim needs to see free below the limit before it may start. */
    private final long startBytes;
    private final int readers;
    private final int perViewer;
    private final AtomicLong held = new AtomicLong();
    /**
     * Workers per viewer. release removes an entry when its count would drop to zero, so the map
     * holds only viewers with running workers.
     */
    private final Map<Object, Integer> byViewer = new HashMap<>();
    private int running;

    /** A byte limit only: no start margin and no worker caps. */
    public SubtitleBudget(long bytes) { this(bytes, 0, Integer.MAX_VALUE, Integer.MAX_VALUE); }

    public SubtitleBudget(long limit, long startBytes, int readers, int perViewer) {
        this.limit = limit;
        this.startBytes = startBytes;
        this.readers = readers;
        this.perViewer = perViewer;
    }

    /** Take one worker's slot, or decline one that would break a cap: the
     *  total readers, the byte room, or one viewer's share. */
    public synchronized boolean claim(Object viewer) {
        // Starting needs startBytes of headroom, not just room below the limit. Example: with
        // limit 100 and startBytes 30, claims fail once 70 bytes are held, while full() stays
        // false until 100.
        if (running >= readers || held.get() + startBytes >= limit) return false;
        // A null viewer counts only toward the overall reader cap, never toward a per-viewer
        // share.
        if (viewer != null && byViewer.getOrDefault(viewer, 0) >= perViewer) return false;
        running++;
        if (viewer != null) byViewer.merge(viewer, 1, Integer::sum);
        return true;
    }

    public synchronized void release(Object viewer) {
        running--;
        if (viewer != null) byViewer.computeIfPresent(viewer, (k, n) -> n > 1 ? n - 1 : null);
    }

    public synchronized int running() { return running; }

    public long startBytes() { return startBytes; }

    /** Record held bytes (negative to free them); may push {@link #full} past the limit. */
    public void add(long bytes) { held.addAndGet(bytes); }

    public boolean full() { return held.get() >= limit; }

    public long held() { return held.get(); }

    public long limit() { return limit; }

    /** Estimated in-memory size of a track's cues. */
    public static long bytesOf(CueTrack track) {
        long bytes = 0;
        for (SubtitleCue cue : track.cues()) bytes += bytesOf(cue);
        return bytes;
    }

    public static long bytesOf(SubtitleCue cue) {
        // Text counts two bytes per char. Example: a 10-char cue with 2 reveals and no picture is
        // 48 + 20 + 48 = 116 bytes.
        return CUE_OVERHEAD + (long) cue.text().length() * Character.BYTES
                + cue.reveals().size() * (long) REVEAL_BYTES
                + (cue.picture() == null ? 0 : cue.picture().bytes());
    }
}
