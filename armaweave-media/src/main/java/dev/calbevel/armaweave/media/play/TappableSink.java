/*
 * Forwards the sink contract to whichever side is current: the real sink, or the tap the supplier
 * offers. Nearly every call first asks the supplier via `tap`, and a change, including a tap
 * closing, triggers the switch. Opening, start state and gain are tracked so a newly chosen side
 * can be set up to match. `base` carries the elapsed clock across switches, so `playedNanos` keeps
 * rising while sides change.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.AudioData;

import java.util.function.Supplier;

/// A switchable audio output: the real [AudioSink] normally, the supplied [MediaTap] while
/// one is open.
///
/// Everything written lands in the current side. On a switch the real sink is paused and
/// flushed, the clock base carries over, and the new side is opened, gain-matched and
/// started if the sink was started.
final class TappableSink implements AudioSink
    {
    private final AudioSink real;
    /**
     * Polled on nearly every call; what it returns at that moment decides the side.
     */
    private final Supplier<MediaTap> taps;

    /// Tracked for the hand-over - only ever set under `this`.
    private int rate;
    private int channels;
    private boolean started;
    private float gain = 1f;

    /// The side written to - null is the real sink. Only ever replaced under `this`.
    private MediaTap active;
    /// The clock carried over from previous sides.
    private long base;

    TappableSink(AudioSink real, Supplier<MediaTap> taps)
        {
        this.real = real;
        this.taps = taps;
        }

    /**
     * A closed tap counts as none, so the real sink takes over again once the tap closes.
     */
    private synchronized MediaTap tap()
        {
        MediaTap current = taps.get();
        if (current != null && current.closed())
            {
            current = null;
            }
        if (current != active)
            {
            switchTo(current);
            }
        return active;
        }

    private void switchTo(MediaTap next)
        {
        MediaTap was = active;
        if (was != null)
            {
            // Leaving a tap adds everything it accepted, played or still buffered, since those
            // buffers are gone with it.
            base += was.playedNanos() + was.bufferedNanos();
            }
        else
            {
            // Leaving the real sink adds its played plus buffered time to the base, taken before
            // it is flushed below.
            base += real.playedNanos() + real.bufferedNanos();
            }
        active = next;
        if (next != null)
            {
            // The real sink is paused and emptied so it stops sounding while the tap receives the
            // writes.
            real.pause();
            real.flush();
            next.open(rate, channels);
            next.gain(gain);
            if (started)
                {
                next.start();
                }
            }
        else
            {
            // Returning to the real sink starts from an empty buffer, and it restarts only if
            // playback was started.
            real.flush();
            if (started)
                {
                real.start();
                }
            }
        }

    @Override
    public synchronized void open(int sampleRate, int channels)
        {
        // Kept so a tap chosen later can be opened with the same format.
        this.rate = sampleRate;
        this.channels = channels;
        real.open(sampleRate, channels);
        MediaTap current = tap();
        if (current != null)
            {
            current.open(sampleRate, channels);
            }
        }

    @Override
    public void write(AudioData data)
        {
        // Runs outside the monitor, so other calls can proceed while a write is in progress.
        MediaTap current = tap();
        if (current != null)
            {
            current.write(data);
            }
        else
            {
            real.write(data);
            }
        }

    @Override
    public long playedNanos()
        {
        MediaTap current = tap();
        // While the tap is active, its clock restarts from zero and the base supplies the time
        // from earlier sides.
        return current == null ? real.playedNanos() + base : base + current.playedNanos();
        }

    @Override
    public long bufferedNanos()
        {
        MediaTap current = tap();
        // Buffered time belongs to the current side only; the base is never added here.
        return current == null ? real.bufferedNanos() : current.bufferedNanos();
        }

    @Override
    public void start()
        {
        MediaTap current = tap();
        synchronized (this)
            {
            // Recorded so a later switch knows whether to start the new side.
            started = true;
            }
        if (current != null)
            {
            current.start();
            }
        else
            {
            real.start();
            }
        }

    @Override
    public void pause()
        {
        MediaTap current = tap();
        synchronized (this)
            {
            started = false;
            }
        if (current != null)
            {
            current.pause();
            }
        else
            {
            real.pause();
            }
        }

    @Override
    public void flush()
        {
        MediaTap current = tap();
        synchronized (this)
            {
            // The carried clock restarts with the flushed timeline.
            base = 0;
            }
        if (current != null)
            {
            current.flush();
            }
        // The real sink is flushed even while a tap is current, so it holds nothing stale when
        // control returns.
        real.flush();
        }

    @Override
    public void volume(float level)
        {
        MediaTap current = tap();
        synchronized (this)
            {
            gain = level;
            }
        if (current != null)
            {
            current.gain(level);
            }
        // The real sink always takes the level, so it plays at the right gain once a tap closes.
        real.volume(level);
        }

    @Override
    public void close()
        {
        // Only the real sink is closed here.
        real.close();
        }
    }
