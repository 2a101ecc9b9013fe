/*
 * Places each converted audio buffer on a running output timeline: an anchor time plus the frames
 * counted since. Comparing a buffer's timestamp with the expected next time decides whether
 * silence goes first, the buffer's head is trimmed, or the whole buffer is skipped. A pending join
 * re-anchors at the caller's clock, and a rate change re-anchors at the current timeline end. The
 * caller writes each returned `Step` to the sink in order.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.AudioData;

import java.util.Arrays;

/// The audio writer's side of one play's timeline: an anchor plus the frames written since,
/// against which each converted buffer is placed. A buffer starting late enough gets silence
/// before it, one starting early enough loses its head or is skipped.
final class SoundOutput
    {
    /**
     * One hour in nanoseconds, the amount the anchor moves on each periodic rebase.
     */
    private static final long HOUR = 3_600_000_000_000L;

    private long anchor;
    private long frames;
    /**
     * Zero until the first buffer, and `expected` treats that as meaning no frames are written
     * yet.
     */
    private int rate;
    private boolean joinPending;

    /// The scheduling of one converted buffer: `silenceNanos` of inserted silence first (0
    /// when the buffer continues the timeline) and then the buffer `data` itself (`null`
    /// once fully skipped).
    record Step(boolean join, long silenceNanos, AudioData data)
        {
        }

    /// Anchor the timeline at `nanos`, with no frames written yet.
    void start(long nanos)
        {
        anchor = nanos;
        frames = 0;
        this.joinPending = false;
        }

    /// Re-anchor the timeline at the clock given with the next buffer.
    void joinAtFirst()
        {
        this.joinPending = true;
        }

    /// Whether the next buffer will re-anchor the timeline.
    boolean joining()
        {
        return joinPending;
        }

    /// The nanoseconds the timeline expects next.
    long expected()
        {
        // Example: anchor 0 with 48000 frames at 48000 Hz expects 1,000,000,000 ns.
        return rate == 0 ? anchor : anchor + (frames * 1_000_000_000L) / (long) rate;
        }

    /// Consume the next converted buffer at the media `clockNanos`. The caller writes the
    /// silence and the data to the sink.
    Step next(AudioData data, long clockNanos)
        {
        boolean join = this.joinPending;
        if (join)
            {
            // A join restarts the count at the given clock, so the gap below is measured against
            // the clock rather than the old timeline.
            start(clockNanos);
            }
        if (rate != data.sampleRate())
            {
            // The rate changed: re-anchor at the timeline end.
            anchor = expected();
            frames = 0;
            rate = Math.max(1, data.sampleRate());
            }
        long expected = expected();
        long duration = data.durationNanos();
        long gap = data.ptsNanos() - expected;
        // A joining buffer takes any gap as silence and trims any overlap; otherwise up to
        // half a buffer of gap and a whole buffer of overlap pass unchanged.
        long tolerance = join ? 0 : duration;
        long silenceNanos = 0;
        // For a 20 ms buffer expected at 100 ms, a timestamp of 115 ms (gap 15 > 10) gets 15 ms of
        // silence first, while 108 ms passes unchanged. A joining buffer gets silence for any
        // positive gap.
        if (gap > (join ? 0 : duration / 2))
            {
            silenceNanos = gap;
        }
        else if (gap < -tolerance)
            {
            // A buffer fully behind the timeline is skipped; one partly behind loses its head.
            data = data.ptsNanos() + data.durationNanos() <= expected ? null : trim(data, -gap);
        }
        // Silence frames use the same rate arithmetic as `silence`, so the count matches what the
        // caller writes.
        frames += silenceNanos * rate / 1_000_000_000L + (data == null ? 0 : data.frames());
        // Re-anchor each hour so the frame count stays small.
        if (frames >= (long) rate * 3600)
            {
            anchor += HOUR;
            frames -= (long) rate * 3600;
        }
        return new Step(join, silenceNanos, data);
    }

    /// `nanos` of silence in `like`'s format.
    static AudioData silence(AudioData like, long nanos)
        {
        // The frame count truncates, so a few nanoseconds under one frame produce no bytes.
        int frames = (int) (nanos * like.sampleRate() / 1_000_000_000L);
        byte[] pcm = new byte[frames * like.format().bytesPerSample() * Math.max(1, like.channels())];
        return like.toBuilder().pcm(pcm).build();
        }

    /// `data` without its first `nanos`.
    static AudioData trim(AudioData data, long nanos)
        {
        int frame = data.format().bytesPerSample() * Math.max(1, data.channels());
        // The skip is capped at the buffer's frames, but the timestamp still moves by the full
        // `nanos`.
        int skip = (int) Math.min(data.frames(), nanos * data.sampleRate() / 1_000_000_000L) * frame;
        return data.toBuilder().pcm(Arrays.copyOfRange(data.pcm(), skip, data.pcm().length))
                .ptsNanos(data.ptsNanos() + nanos).build();
        }
    }
