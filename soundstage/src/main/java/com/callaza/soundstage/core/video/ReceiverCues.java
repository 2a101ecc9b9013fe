/*
 * Holds the cues one receiver should display and answers which cue is on screen at a track
 * position. apply replaces or extends the list according to generation. It keeps a running byte
 * count from SubtitleBudget.bytesOf that rises and falls with each cue added or evicted. The
 * lookups scan the whole list on each call and pick the latest-starting cue that contains the
 * position.
 */
package com.callaza.soundstage.core.video;

import java.util.ArrayList;
import java.util.List;

/**
 * What a player has been told to show.
 *
 * <p>Cues arrive as packets, each carrying a generation. A packet of a new generation replaces
 * everything held; a packet of the same generation adds to it, after clearing it when it asks for a
 * reset. At most {@link #MAX_HELD_CUES} are held, the oldest going first.
 */
public final class ReceiverCues {

    /** The most cues held at once. */
    public static final int MAX_HELD_CUES = 500;

    /** A fixed amount counted for the receiver itself on top of its cue text. */
    static final long RECEIVER_BYTES = 256L;

    /**
     * MIN_VALUE marks that nothing has been applied, but a packet carrying that generation is
     * treated as the same generation and appended.
     */
    private int generation = Integer.MIN_VALUE;
    private final List<SubtitleCue> cues = new ArrayList<>();
    /**
     * The sum of bytesOf over the held cues, kept in step with every add and removal.
     */
    private long bytes;

    /** Applies a packet of cues. */
    public void apply(int packetGeneration, boolean reset, List<SubtitleCue> incoming) {
        if (packetGeneration != generation) {
            // A different generation replaces everything held.
            generation = packetGeneration;
            cues.clear();
            bytes = 0L;
        } else if (reset) {
            cues.clear();
            bytes = 0L;
        }
        // The oldest cue goes once the count is reached.
        for (SubtitleCue cue : incoming) {
            // With 500 held, a packet of 3 evicts the 3 oldest, one before each add, so no more
            // than MAX_HELD_CUES are ever held.
            if (cues.size() >= MAX_HELD_CUES) {
                bytes -= SubtitleBudget.bytesOf(cues.remove(0));
            }
            cues.add(cue);
            bytes += SubtitleBudget.bytesOf(cue);
        }
    }

    /** The bytes of cue text held, plus {@link #RECEIVER_BYTES}. */
    public long bytes() {
        return RECEIVER_BYTES + bytes;
    }

    /** The generation held here, or {@link Integer#MIN_VALUE} before anything has been applied. */
    public int generation() {
        return generation;
    }

    /** The active cue's text at a position, or null outside any cue. */
    public String activeText(long trackMillis) {
        SubtitleCue active = active(trackMillis);
        return active == null ? null : active.visibleText(trackMillis);
    }

    private SubtitleCue active(long trackMillis) {
        SubtitleCue active = null;
        for (SubtitleCue cue : cues) {
            // The later start wins when cues overlap.
            if (cue.containsMillis(trackMillis) && (active == null || cue.startMs() >= active.startMs())) {
                active = cue;
            }
        }
        return active;
    }

    /** The number of cues held. */
    public int size() {
        return cues.size();
    }

    /** The end of the cue on screen, or null outside any cue. */
    public Long endAt(long trackMillis) {
        SubtitleCue active = active(trackMillis);
        return active == null ? null : active.endMs();
    }

    /** The start of the cue on screen, or null outside any cue. */
    public Long startAt(long trackMillis) {
        SubtitleCue active = active(trackMillis);
        return active == null ? null : active.startMs();
    }
}
