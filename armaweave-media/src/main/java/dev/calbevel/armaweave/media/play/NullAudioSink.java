/*
 * Stands in for an audio device by keeping only durations: each write adds its buffer's length to
 * `writtenNanos`, and while started, the wall clock moves `playedNanos` toward that total. Clock
 * and buffer readings therefore behave as they would on a device. A writer blocks while more than
 * half a second is unplayed, and playback, `start`, `flush` or `close` releases it. All state
 * changes happen under the instance monitor, and every call that reads the clock runs `advance`
 * first.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.AudioData;

/// A soundless [AudioSink]: the same clock and buffer contract, with silence in place of
/// sound.
public final class NullAudioSink implements AudioSink
    {
    /**
     * Half a second of unplayed audio; a write waits while more than this is buffered.
     */
    private static final long CAPACITY_NANOS = 500_000_000L;

    private long writtenNanos;
    private long playedNanos;
    /**
     * The wall-clock reading at the last advance while started, or -1 while paused or never
     * started.
     */
    private long startedAt = -1;
    private boolean closed;
    /**
     * Each flush bumps this, so a writer that was waiting across the flush drops its buffer
     * instead of adding it to the emptied timeline.
     */
    private long generation;

    @Override
    public void open(int sampleRate, int channels)
        {
        }

    @Override
    public void write(AudioData data)
        {
        long add = data.durationNanos();
        synchronized (this)
            {
            long gen = generation;
            advance();
            while (!closed && gen == generation && writtenNanos - playedNanos > CAPACITY_NANOS)
                {
                try
                    {
                    // While paused it waits for a notify. While started it sleeps about as long as
                    // the excess takes to play, with a floor of 2 ms: 700 ms written and 100 ms
                    // played is 100 ms over, so it waits 100 ms.
                    wait(startedAt < 0 ? 0 : Math.max(2, (writtenNanos - playedNanos - CAPACITY_NANOS) / 1_000_000));
                    }
                catch (InterruptedException interrupted)
                    {
                    // The interrupt flag is kept for the caller, and the buffer is not counted.
                    Thread.currentThread().interrupt();
                    return;
                    }
                advance();
                }
            if (!closed && gen == generation)
                {
                writtenNanos += add;
                }
            }
        }

    /// Move `playedNanos` up by the wall clock since the last call - a started sink "plays" at
    /// real time, never past what was written.
    private void advance()
        {
        if (startedAt < 0)
            {
            return;
            }
        long now = System.nanoTime();
        long d = now - startedAt;
        // Playback stops at the written end: 300 ms elapsed with only 200 ms buffered adds 200 ms,
        // so an underrun leaves no debt to repay later.
        playedNanos += Math.min(d, Math.max(0, writtenNanos - playedNanos));
        startedAt = now;
        }

    @Override
    public synchronized long playedNanos()
        {
        advance();
        return playedNanos;
        }

    @Override
    public synchronized long bufferedNanos()
        {
        advance();
        return Math.max(0, writtenNanos - playedNanos);
        }

    @Override
    public synchronized void start()
        {
        if (startedAt < 0)
            {
            startedAt = System.nanoTime();
            }
        notifyAll();
        }

    @Override
    public synchronized void pause()
        {
        advance();
        // Advancing before clearing the start keeps the time played up to the pause.
        startedAt = -1;
        }

    @Override
    public synchronized void flush()
        {
        writtenNanos = 0;
        playedNanos = 0;
        if (startedAt >= 0)
            {
            // A started sink keeps running from now, so time that passed before the flush is not
            // credited to the new timeline.
            startedAt = System.nanoTime();
            }
        generation++;
        notifyAll();
        }

    @Override
    public void volume(float gain)
        {
        }

    @Override
    public synchronized void close()
        {
        closed = true;
        notifyAll();
        }
    }
