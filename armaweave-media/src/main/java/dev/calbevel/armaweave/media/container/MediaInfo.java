/*
 * Holds one parser's result: the container format name, the total duration in nanoseconds and the
 * track list, with value equality over all three. The list is stored as given, not copied, so
 * later changes to it show through tracks, equals and the first-track lookups.
 */
package dev.calbevel.armaweave.media.container;

import java.util.List;
import java.util.Objects;

/** What a container holds: one description that every parser fills. */
public final class MediaInfo {

    private final String container;
    private final long durationNanos;
    private final List<MediaTrack> tracks;

    private MediaInfo(String container, long durationNanos, List<MediaTrack> tracks) {
        this.container = container;
        this.durationNanos = durationNanos;
        this.tracks = tracks;
    }

    /**
     * Does no checking; a null tracks list is stored as is.
     */
    public static MediaInfo of(String container, long durationNanos, List<MediaTrack> tracks) {
        return new MediaInfo(container, durationNanos, tracks);
    }

    /** Name of the container format. */
    public String container() {
        return container;
    }

    /** How long the media is, in nanoseconds. */
    public long durationNanos() {
        return durationNanos;
    }

    public List<MediaTrack> tracks() {
        return tracks;
    }

    @Override
    public boolean equals(Object o) {
        // Tracks are compared with List equality, so the same tracks in a different order are not
        // equal.
        return o instanceof MediaInfo m
                && Objects.equals(container, m.container)
                && durationNanos == m.durationNanos
                && Objects.equals(tracks, m.tracks);
    }

    @Override
    public int hashCode() {
        return Objects.hash(container, durationNanos, tracks);
    }

    @Override
    public String toString() {
        return "MediaInfo[container=" + container + ", durationNanos=" + durationNanos + ", tracks=" + tracks + "]";
    }

    /** First playable video track, or {@code null} if there is none in this container. */
    public MediaTrack firstVideo() {
        // Walks the list in order, so the earliest playable video track is returned; defaultTrack
        // plays no part.
        for (MediaTrack t : tracks) {
            if (t.isVideo() && t.playable()) {
                return t;
            }
        }
        return null;
    }

    /** First playable audio track, or {@code null} if there is none in this container. */
    public MediaTrack firstAudio() {
        // Walks the list in order like firstVideo, so the earliest playable audio track wins,
        // whatever its flags.
        for (MediaTrack t : tracks) {
            if (t.isAudio() && t.playable()) {
                return t;
            }
        }
        return null;
    }
}
