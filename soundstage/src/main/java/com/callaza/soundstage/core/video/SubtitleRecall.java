/*
 * Keeps the owner's subtitle choice per track key and decides, when a receiver moves to a track,
 * whether to push that remembered choice to the player. chosen writes to the memory, and recall
 * reads it and throttles repeat answers per receiver and track through a small access-ordered map.
 * All three entry points synchronize on the instance.
 */
package com.callaza.soundstage.core.video;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers which subtitle choice the owner made per track, keyed by the track's hash. {@code ""} recalls nothing.
 */
public final class SubtitleRecall {

    private final SubtitleChoice.Memory memory = new SubtitleChoice.Memory();
    /**
     * Access order combined with removal past ASKED_CAPACITY keeps the 64 most recently used
     * receiver and track pairs.
     */
    private final Map<String, Long> asked = new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, Long> eldest) {
            return size() > ASKED_CAPACITY;
        }
    };

    /** How long before the same receiver is asked again for the same track. */
    public static final long ASK_AGAIN_NANOS = 1_000_000_000L;

    private static final int ASKED_CAPACITY = 64;

    /** A short SHA-256 digest of the identifier; empty when there is nothing to match by. */
    public static String trackKey(String identifier) {
        if (identifier == null || identifier.isEmpty()) {
            return "";
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(identifier.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 bytes of the digest, which gives 32 hex characters.
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Records the owner's choice for the track it was made on. */
    public synchronized void chosen(String track, String choice) {
        if (track == null || track.isEmpty()) {
            return;
        }
        memory.put(track, choice);
    }

    public synchronized String remembered(String track) {
        // A null or empty track reads as auto.
        return track == null || track.isEmpty() ? "auto" : memory.get(track);
    }

    /**
     * The choice to set on the player after a change of track, or {@code null} if nothing should change. The same receiver is asked
     * again for the same track only once {@link #ASK_AGAIN_NANOS} has passed since the last ask.
     */
    public synchronized String recall(String receiver, String track, String current, Collection<String> offered, long nowNanos) {
        if (track == null || track.isEmpty()) {
            return null;
        }
        String remembered = memory.get(track);
        // Nothing changes when the choice is auto or the player already shows it.
        if ("auto".equals(remembered) || remembered.equals(current)) {
            return null;
        }
        // off is always applicable; any other choice must be among the offered ones.
        if (!"off".equals(remembered) && !offered.contains(remembered)) {
            // Waits until the remembered track is offered.
            return null;
        }
        // Example: an ask at 0 records the time, an ask at 0.5 s returns null, and one at 1 s
        // returns the choice again.
        String at = receiver + '|' + track;
        Long last = asked.get(at);
        if (last != null && nowNanos - last < ASK_AGAIN_NANOS) {
            return null;
        }
        asked.put(at, nowNanos);
        return remembered;
    }
}
