/*
 * An immutable snapshot of frame counts plus the clock reading it was taken at. The factory stores
 * the counts as given, without checks, and equality covers all four fields.
 */
package dev.calbevel.armaweave.media.play;

import java.util.Objects;

/// A playback-quality report: video frame totals as `getVideoPlaybackQuality()`.
public final class PlaybackQuality
    {
    /**
     * Read on the reporter's clock; the class itself makes no link between this reading and the
     * counts.
     */
    private final long creationNanos;
    private final long total;
    private final long dropped;
    private final long corrupted;

    private PlaybackQuality(long creationNanos, long total, long dropped, long corrupted)
        {
        this.creationNanos = creationNanos;
        this.total = total;
        this.dropped = dropped;
        this.corrupted = corrupted;
        }

    /// A quality report for the given counts.
    public static PlaybackQuality of(long creationNanos, long total, long dropped, long corrupted)
        {
        return new PlaybackQuality(creationNanos, total, dropped, corrupted);
        }

    /// The reporting clock reading, in nanoseconds.
    public long creationNanos()
        {
        return creationNanos;
        }

    /// The frames made ready to present.
    public long totalVideoFrames()
        {
        return total;
        }

    /// The frames given up.
    public long droppedVideoFrames()
        {
        return dropped;
        }

    /// The frames reported corrupt.
    public long corruptedVideoFrames()
        {
        return corrupted;
        }

    @Override
    public boolean equals(Object o)
        {
        // Two reports with the same counts but different clock readings are unequal.
        return o instanceof PlaybackQuality other && creationNanos == other.creationNanos && total == other.total && dropped == other.dropped && corrupted == other.corrupted;
        }

    @Override
    public int hashCode()
        {
        return Objects.hash(creationNanos, total, dropped, corrupted);
        }

    @Override
    public String toString()
        {
        // The clock reading is left out of the text, even though it takes part in equality.
        return "PlaybackQuality[total=" + total + ", dropped=" + dropped + ", corrupted=" + corrupted + "]";
        }
    }
