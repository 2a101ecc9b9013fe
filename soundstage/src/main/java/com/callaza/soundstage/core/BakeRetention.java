/*
 * Tracks entries in an array list where each entry stores its own index, so removal is a
 * constant-time swap. During a frame the caller calls add, drawn and resize, then calls sweep once
 * with the current time. Sweep stamps that time on the drawn entries, closes those idle too long,
 * and trims the oldest off-screen entries while over budget. It then advances the frame counter.
 * Closed entries are only appended to the caller's list; nothing is closed here.
 */
package com.callaza.soundstage.core;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * Retention policy for a collection of entries with recency stamps, capped by a byte budget. Pure
 * logic: the caller supplies the clock and closes what this hands back.
 *
 * <p>Entries drawn in the current or previous frame are kept; older ones close after
 * {@link #idleNanos} unseen; while over budget, the oldest of those close until it fits again.
 *
 * <p>Entries carry their last drawn frame and their registry index, so adding and removing them
 * creates no garbage.
 */
public final class BakeRetention {

  /** How long an off-screen entry survives unseen. */
  public static final long IDLE_NANOS = 10_000_000_000L;

  /** The byte budget: 256 MiB. */
  public static final long BYTE_LIMIT = 256L << 20;

  /** One retained entry. */
  public static class Entry {
    /**
     * drawnNanos is written only by sweep, for entries drawn in that frame, so it holds the sweep
     * time of the last frame the entry was seen.
     */
    private long drawnFrame, drawnNanos;
    private long bytes;
    private int index = -1; // position in the registry list, -1 = not kept

    /** Bytes charged to the budget. */
    public final long bytes() {
      return bytes;
    }

    /** Whether this entry is currently retained. */
    public final boolean kept() {
      return index >= 0;
    }
  }

  private static final Comparator<Entry> OLDEST_FIRST =
      Comparator.comparingLong(entry -> entry.drawnNanos);

  private final long idleNanos, byteLimit;
  private final List<Entry> entries = new ArrayList<>();
  private final List<Entry> candidates = new ArrayList<>(); // reused by the over-budget sweep
  private long frame; // advances once per sweep
  private long bytes;
  private boolean inViewOverLimit; // the previous sweep ended over budget

  /** Production defaults: 10 s idle, 256 MiB. */
  public BakeRetention() {
    this(IDLE_NANOS, BYTE_LIMIT);
  }

  public BakeRetention(long idleNanos, long byteLimit) {
    this.idleNanos = idleNanos;
    this.byteLimit = byteLimit;
  }

  /** Adds a new kept entry, counted as drawn this frame. */
  public void add(final Entry entry, final long entryBytes) {
    // Adding an entry that is already kept would list it twice and charge its bytes twice.
    if (entry.kept()) {
      throw new IllegalStateException("entry is already kept");
    }
    entry.bytes = entryBytes;
    // Marking the entry as drawn this frame makes the next sweep stamp its time, so a new entry is
    // never judged by an unset drawnNanos.
    entry.drawnFrame = frame;
    entry.index = entries.size();
    entries.add(entry);
    bytes += entryBytes; // no immediate enforcement; only sweeps close things
  }

  /** Updates a kept entry's size in the budget. */
  public void resize(final Entry entry, final long entryBytes) {
    // Entries that are not kept are ignored. Example: a kept entry at 100 bytes resized to 150
    // adds 50 to the total.
    if (entry.kept()) {
      bytes += entryBytes - entry.bytes;
      entry.bytes = entryBytes;
    }
  }

  /** The entry is on screen this frame. */
  public void drawn(final Entry entry) {
    // Only the frame is recorded here; the timestamp is taken at the next sweep.
    entry.drawnFrame = frame;
  }

  /**
   * The per-frame closing decision: close idle entries, then the oldest idle entries while over
   * budget, then advance the frame. Closed entries are appended to {@code closing} for the caller
   * to close.
   */
  public void sweep(final long nowNanos, final List<Entry> closing) {
    // Example: at frame 10, entries drawn in frame 9 or 10 are in view. One last drawn in frame 8
    // closes if its stamp is more than idleNanos before now.
    final long keepFrom = frame - 1; // drawn in the previous frame or later: still in view
    // Iterates backwards because remove moves the last entry into the freed slot, and that entry
    // has already been visited.
    for (int i = entries.size() - 1; i >= 0; i--) {
      final Entry entry = entries.get(i);
      if (entry.drawnFrame == frame) {
        entry.drawnNanos = nowNanos;
      } else if (entry.drawnFrame < keepFrom && nowNanos - entry.drawnNanos > idleNanos) {
        remove(entry);
        closing.add(entry);
      }
    }
    if (bytes > byteLimit) {
      // The budget is enforced only here, after idle closing, and entries in view are never
      // closed. If those alone exceed the limit, the sweep ends over budget.
      closeOldest(keepFrom, closing);
    }
    inViewOverLimit = bytes > byteLimit;
    frame++;
  }

  /** Closes entries not in view, oldest first, until the budget fits or none remain. */
  private void closeOldest(long keepFrom, List<Entry> closing) {
    candidates.clear();
    for (int i = 0, n = entries.size(); i < n; i++) {
      final Entry entry = entries.get(i);
      if (entry.drawnFrame < keepFrom) {
        candidates.add(entry);
      }
    }
    // Sorting by last stamped time closes the longest-unseen entries first, and the loop stops as
    // soon as the total fits.
    candidates.sort(OLDEST_FIRST);
    for (int i = 0, n = candidates.size(); i < n && bytes > byteLimit; i++) {
      final Entry entry = candidates.get(i);
      remove(entry);
      closing.add(entry);
    }
    // Drop the references so the scratch list doesn't hold closed entries.
    candidates.clear();
  }

  /** Closes everything. */
  public void removeAll(final List<Entry> closing) {
    closing.addAll(entries);
    for (final Entry entry : entries) {
      entry.index = -1;
    }
    entries.clear();
    bytes = 0;
  }

  /** O(1) swap-removal keeping indices valid: the last entry takes the freed slot. */
  private void remove(final Entry entry) {
    final int index = entry.index;
    // Removing from the tail is O(1). The removed tail entry then fills the hole, unless it is the
    // entry being removed.
    final Entry last = entries.remove(entries.size() - 1);
    if (last != entry) {
      entries.set(index, last);
      last.index = index;
    }
    entry.index = -1;
    bytes -= entry.bytes;
  }

  /** Whether the last sweep ended still over budget. */
  public boolean inViewOverLimit() {
    return inViewOverLimit;
  }

  /** Retained bytes. */
  public long bytes() {
    return bytes;
  }

  /** Kept entries. */
  public int size() {
    return entries.size();
  }
}
