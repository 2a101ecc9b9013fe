/*
 * Runs the audio thread for a MediaPlayer. Each pass checks the generation, places the run on the
 * clock, drains decoded output into the sink, and feeds another chunk only when the ring is below
 * its target. A new generation goes through restart, which flushes the sink and resets the
 * decoder. The first pass after that goes through place, which picks the starting chunk and
 * decides between starting at the clock and joining at the first output. A format change mid-track
 * flushes the decoder, and the decoder is closed and reopened once it has drained. All run state
 * lives in one Run object owned by this thread.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.AudioData;
import dev.calbevel.armaweave.media.AudioDecoder;
import dev.calbevel.armaweave.media.AudioDecoderConfig;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.container.MediaTrack;

import java.util.Arrays;

/**
 * The audio half of {@link MediaPlayer}: decodes the audio track and feeds the sink, pacing
 * itself by the sink's buffered time. Parked while there is nothing to do and woken by its
 * {@link Poke}.
 *
 * <p>Everything it knows about a run of sound lives in one {@code Run}: {@code restart} resets
 * the run on a new generation and {@code place} puts it on the clock.
 */
final class AudioLoop implements Runnable {

    /** The ring target a run starts with. */
    private static final long START_NANOS = 200_000_000;

    /** The ceiling the ring may grow to, under repeated underflow. */
    private static final long MAX_NANOS = 3_000_000_000L;

    /** How far before the playhead Opus decoding starts. */
    private static final long OPUS_PREROLL_NANOS = 80_000_000;

    /** A first chunk starting further than this past the playhead is joined late. */
    private static final long LATE_NANOS = 100_000_000;

    private final MediaPlayer p;
    private final Poke poke = new Poke();

    /** Where a run starts: the chunk index, and whether it joins the clock at its first output. */
    record Placement(int cursor, boolean join) {}

    /** The state of one run of sound. */
    private static final class Run {
        /**
         * Run fields: seen is the last generation handled, with -1 forcing a restart on the first
         * pass. cursor is the next chunk to feed. capacity is the ring target. silence is gap time
         * still to write. pending means the decoder has input whose output has not yet been seen.
         * held is converted output not yet written. reformat means a format switch is under way.
         * flushed means the end-of-stream flush was sent.
         */
        MediaTrack track;
        MediaTrack format;
        AudioDecoder dec;
        int seen = -1;
        int cursor;
        long capacity = AudioLoop.START_NANOS;
        long silence;
        boolean pending;
        boolean flushed;
        boolean placed;
        boolean reformat;
        boolean drainWaited;
        boolean wrote;
        boolean underflow;
        AudioData held;
        SoundConverter converter;
        final SoundOutput out = new SoundOutput();
    }

    AudioLoop(MediaPlayer player) {
        p = player;
    }

    void wake() {
        poke.wake();
    }

    private void sleep(Run r, long surplusNanos, boolean more) {
        if (p.playing() && more) {
            // Sleeps roughly as long as the ring is over its target, but never less than 1 ms.
            // When nothing is playing or no chunks are left, it waits on the idle interval if
            // output is still expected, and otherwise until stopped or woken.
            poke.await(Math.max(1_000_000, surplusNanos));
        } else if (r.pending) {
            poke.await(p.idleNanos());
        } else {
            poke.await(p::stopped);
        }
    }

    @Override
    public void run() {
        poke.bind();
        Run r = new Run();
        try {
            while (!p.stopped()) {
                poke.clear();
                int g = p.audioGeneration();
                // When restart returns false, the indexing wait gave up; the loop begins again and
                // re-reads the generation.
                if (g != r.seen && !restart(r, g)) continue;
                if (r.track == null) {
                    sleep(r, 0, false);
                    continue;
                }
                // Placement fails while the playhead lies beyond the indexed chunks and the
                // demuxer is not yet complete. The loop waits for a wake and tries again.
                if (!r.placed && !place(r)) {
                    poke.await(p::stopped);
                    continue;
                }
                if (r.dec != null && !r.dec.alive()) {
                    // A dead decoder ends the loop; failure code 3 is also the one used for
                    // runtime exceptions below.
                    p.failed(3, String.valueOf(r.dec.failure()));
                    return;
                }
                AudioSink sink = p.sink();
                // Output arriving means the decoder's earlier input has produced something, so the
                // pending flag no longer applies.
                if (drain(r, sink, g)) r.pending = false;
                underflow(r, sink, p.playing());
                // Feed only when nothing is waiting to be written and the ring is below target.
                if (r.reformat || r.silence != 0 || r.held != null || r.cursor >= r.track.count
                    || sink.bufferedNanos() >= r.capacity) {
                    if (finish(r, sink, g)) p.audioDone();
                    // For example, 350 ms buffered against a 200 ms target gives a 150 ms sleep. A
                    // negative surplus gives the 1 ms minimum.
                    sleep(r, sink.bufferedNanos() - r.capacity, r.cursor < r.track.count);
                    continue;
                }
                // feed returns false only when no decoder could be opened; that failure has
                // already been reported, so the thread stops.
                if (!feed(r)) return;
            }
        } catch (RuntimeException e) {
            p.failed(3, e.toString());
        } finally {
            // Closes whatever decoder is still held, however the loop ended.
            if (r.dec != null) r.dec.close();
        }
    }

    /** Resets the run for generation {@code g}: the sink flushes, the decoder resets or closes,
     *  and the run's state starts over. Returns {@code false} when the indexing wait gave up. */
    private boolean restart(Run r, int g) {
        MediaTrack wanted = p.audioTrack();
        // On a track switch the old decoder is closed, so the new track gets a decoder opened for
        // its own format.
        if (wanted != r.track && r.dec != null) {
            r.dec.close();
            r.dec = null;
        }
        r.track = wanted;
        // With no audio track the sink is left as it is; the loop will just sleep until something
        // changes.
        if (wanted == null) {
            r.seen = g;
            return true;
        }
        if (!p.awaitIndexed(g, p::audioGeneration, poke)) return false;
        AudioSink sink = p.sink();
        if (sink != null) sink.flush();
        // A decoder kept mid-reformat is closed rather than reset, so the next feed opens one for
        // the current format. capacity is not reset: a ring target grown by underflow carries into
        // the new generation.
        if (r.dec != null && !r.reformat) r.dec.reset();
        else if (r.dec != null) {
            r.dec.close();
            r.dec = null;
        }
        r.underflow = false;
        r.wrote = false;
        r.drainWaited = false;
        r.reformat = false;
        r.placed = false;
        r.flushed = false;
        r.pending = false;
        r.held = null;
        r.silence = 0;
        // The converter is rebuilt so output matches the sink's current rate and channel count.
        r.converter = new SoundConverter(p.sinkRate(), p.sinkChannels());
        r.seen = g;
        return true;
    }

    private boolean place(Run r) {
        Placement at = placement(r.track, p.clockNanos(), p.demuxer().complete(), p.clockHooked());
        if (at == null) {
            p.soundLate();
            return false;
        }
        // Decoding may start before the placed chunk so the decoder has warmed up by the playhead;
        // the codec is read from the format at the placed chunk.
        r.cursor = prerolled(r.track, at.cursor(), p.clockNanos(), p.demuxer().format(r.track, at.cursor()).codecId);
        if (at.join()) {
            p.soundLate();
            r.out.joinAtFirst();
        } else r.out.start(p.clockNanos());
        r.placed = true;
        return true;
    }

    /**
     * Where the run starts to play at {@code clock}: the chunk holding the playhead. Past the
     * last chunk this is the end when the demuxer is complete, and {@code null} otherwise. The
     * run joins late when the clock is not hooked or the chunk starts well past the playhead.
     */
    static Placement placement(MediaTrack track, long clock, boolean complete, boolean hooked) {
        int i = containing(track, clock);
        if (i >= track.count) {
            return complete ? new Placement(i, false) : null;
        }
        // Example: with the clock hooked at 1.00 s and the chunk starting at 1.25 s, the 250 ms
        // lead is over 100 ms, so the run joins late.
        return new Placement(i, !hooked || track.ptsNanos(i) - clock > LATE_NANOS);
    }

    /**
     * The chunk decoding actually starts at for chunk {@code i}: Opus starts up to
     * {@link #OPUS_PREROLL_NANOS} before the playhead, Vorbis one chunk earlier, others in place.
     */
    static int prerolled(MediaTrack track, int i, long clock, Codec codec) {
        // At or before the track's first chunk there is nothing earlier to preroll from, and past
        // the end there is nothing to decode.
        if (i >= track.count || i <= track.first()) return i;
        if (codec == Codec.OPUS) {
            // min keeps the start from moving after chunk i. Example: with a playhead at 1.00 s,
            // decoding starts at the chunk holding 0.92 s.
            return Math.min(i, containing(track, clock - OPUS_PREROLL_NANOS));
        }
        return codec == Codec.VORBIS ? i - 1 : i;
    }

    /** Index of the chunk playing at {@code nanos}, or the chunk count when it is past the end. */
    private static int containing(MediaTrack track, long nanos) {
        int n = track.count;
        if (n <= track.first()) return n;
        int i = track.firstAtOrAfter(nanos);
        // The chunk found starts before nanos but has already ended by it, so the next chunk is
        // the one playing.
        if (track.ptsNanos(i) < nanos && track.ptsNanos(i) + track.durationNanos(i) <= nanos) {
            return i + 1;
        }
        // The previous chunk still spans nanos, so it is the one playing. Example: with chunks at
        // 20 ms and 40 ms, each 20 ms long, a lookup of 25 ms that lands on the 40 ms chunk steps
        // back to the 20 ms chunk.
        if (i > track.first() && track.ptsNanos(i - 1) + track.durationNanos(i - 1) > nanos) {
            return i - 1;
        }
        return i;
    }

    /**
     * Underflow: having written since the last flush and running dry while playing means the
     * backlog ran out. Each new underflow doubles the ring target, up to {@link #MAX_NANOS}.
     */
    private static void underflow(Run r, AudioSink sink, boolean playing) {
        // Running dry after the end-of-stream flush is the track ending, not an underflow, so it
        // is excluded.
        boolean dry = playing && r.wrote && !r.flushed && sink.bufferedNanos() <= 0;
        // Counts only the moment the ring goes dry, not every dry pass. The target goes 200, 400,
        // 800 and 1600 ms, then is capped at 3000 ms.
        if (dry && !r.underflow) {
            r.capacity = Math.min(MAX_NANOS, r.capacity * 2);
        }
        r.underflow = dry;
    }

    private boolean feed(Run r) {
        MediaTrack f = p.demuxer().format(r.track, r.cursor);
        // A different format object at a stream start forces a reformat even when the decoder
        // setup matches.
        boolean fresh = r.dec != null && f != r.format && p.demuxer().startsStream(r.track, r.cursor);
        // The chunk is not consumed here. The old decoder is flushed, drain empties it, and
        // drained closes it; the next feed then opens a decoder for f at the same cursor.
        if (r.dec != null && f != r.format && (fresh || !sameSetup(f, r.format))) {
            if (!r.reformat) {
                r.reformat = true;
                r.dec.flush();
                r.pending = true;
            }
            return true;
        }
        // A changed format that needs no reformat keeps the decoder and simply records f.
        if (r.dec == null && (r.dec = open(f)) == null) return false;
        r.format = f;
        r.dec.decode(p.demuxer().chunk(r.track, r.cursor++));
        r.pending = true;
        return true;
    }

    /** Whether two tracks share a decoder setup: codec, rate, layout and codec config. */
    static boolean sameSetup(MediaTrack a, MediaTrack b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.codecId == b.codecId
            && a.codec.equals(b.codec)
            && a.sampleRate == b.sampleRate
            && a.channels == b.channels
            && Arrays.equals(a.config, b.config);
    }

    private AudioDecoder open(MediaTrack format) {
        try {
            AudioDecoderConfig c = Tracks.audio(format);
            // Failure code 4 marks a missing decoder; returning null makes feed stop the thread.
            return p.decoders().openAudio(c);
        } catch (MediaException e) {
            p.failed(4, "no decoder: " + e.getMessage());
            return null;
        }
    }

    /**
     * Flushes the decoder once the track is complete and fully fed, then reports done once
     * the flushed output has all been written.
     */
    private boolean finish(Run r, AudioSink sink, int g) {
        // The end-of-stream flush is sent only once: after every chunk has been fed, the demuxer
        // is complete, and no reformat is under way.
        // With no decoder open there is nothing to flush, so done is checked on the same pass.
        if (!r.flushed && r.cursor >= r.track.count && p.demuxer().complete()
            && !r.reformat) {
            r.flushed = true;
            if (r.dec != null) {
                r.dec.flush();
                r.pending = true;
                return false;
            }
        }
        if (r.flushed && r.silence <= 0 && r.held == null) {
            // If the flush is still producing output, the track is not done yet; done is reported
            // only on a pass where drain found nothing more.
            if (drain(r, sink, g)) return false;
            r.pending = false;
            return true;
        }
        return false;
    }

    /**
     * Writes pending silence and held output, then polls decoded output, until the ring
     * reaches its target or the generation changes. Returns whether any output was polled.
     */
    private boolean drain(Run r, AudioSink sink, int g) {
        boolean any = false;
        while (g == p.audioGeneration() && !p.closed()) {
            if (r.silence > 0) {
                // Silence is written only up to the ring target, whereas held output below is
                // always written in full.
                if (sink.bufferedNanos() >= r.capacity) break;
                // Silence is cut in pieces no longer than the held buffer, and at least 1 ms,
                // using held as the template.
                AudioData s = SoundOutput.silence(r.held, Math.min(r.silence, Math.max(1_000_000, r.held.durationNanos())));
                if (s.frames() > 0) sink.write(s);
                // If the sink produced zero frames of silence, the remainder is dropped so the
                // loop cannot spin.
                r.silence = s.frames() > 0 ? Math.max(0, r.silence - s.durationNanos()) : 0;
                r.wrote = true;
                continue;
            }
            if (r.held != null) {
                sink.write(r.held);
                r.held = null;
                r.wrote = true;
                p.soundDecoded();
                continue;
            }
            AudioData d = r.dec == null ? null : r.dec.poll();
            if (d == null) {
                // Only a poll that returns nothing on the first try advances the reformat; a drain
                // that did get output leaves it alone.
                if (r.reformat && !any) drained(r);
                break;
            }
            any = true;
            // Fresh output restarts the two-pass count in drained.
            r.drainWaited = false;
            if (!accept(r, sink, d)) break;
        }
        return any;
    }

    /** Ends a reformat: the first idle pass only marks it, the next closes the decoder. */
    private static void drained(Run r) {
        // It takes two drain calls in a row with no output before the decoder is closed, so late
        // output is not lost.
        if (!r.drainWaited) {
            r.drainWaited = true;
            return;
        }
        r.dec.close();
        r.dec = null;
        r.drainWaited = false;
        r.reformat = false;
    }

    /** Converts one decoded buffer and hands it to the run's output; on a join the sink is
     *  flushed first. {@code false} when the join was refused. */
    private boolean accept(Run r, AudioSink sink, AudioData decoded) {
        AudioData d = r.converter.convert(decoded);
        // The clock mark is taken only while the output is still waiting to join.
        MediaPlayer.ClockMark mark = r.out.joining() ? p.clockMark() : null;
        SoundOutput.Step step = r.out.next(d, mark == null ? 0 : mark.nanos());
        if (step.join()) {
            sink.flush();
            // If the join is refused, held and silence are left as they were, so this buffer is
            // dropped.
            if (!p.joinSound(mark)) return false;
        }
        r.held = step.data();
        // Both are written by later drain iterations: the silence first, then the held data.
        r.silence = step.silenceNanos();
        return true;
    }
}
