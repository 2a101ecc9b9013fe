/*
 * Decides, for one video, what to report about whether it is watched, from when it was last seen,
 * whether it was drawn and what was last reported. phase gives VIEWED within one second of the
 * last sight. After that it gives KEPT for ten seconds more if the video was drawn and not given
 * up, and RELEASED otherwise. tick asks wanted for what the phase calls for. When nothing new is
 * wanted, it repeats the last report up to twice, a second apart. The caller sends what tick
 * returns and records it with said, which resets the repeats for a new value.
 */
package com.callaza.soundstage.core.video;

/**
 * Tracks whether a video is watched, measured from when it was last seen,
 * and what was last said about it.
 */
public final class WatchState
{
    /** where a sight stands since it was last seen */
    public enum Phase
    {
        /** seen moments ago */
        VIEWED,
        /** not seen lately, but still held */
        KEPT,
        /** let go */
        RELEASED
    }

    /** how long a sight counts as seen after it was last seen */
    public static final long SEEN_WINDOW_NANOS = 1_000_000_000L;

    /** how long a drawn sight is kept after the seen window */
    public static final long KEEP_NANOS = 10_000_000_000L;

    /** how long a said viewing may go unheard before it is said again */
    public static final long REWATCH_NANOS = 2_000_000_000L;

    /** how long after a line is said before it is repeated */
    public static final long REPEAT_NANOS = 1_000_000_000L;

    /** how many times a line is repeated */
    public static final int REPEATS = 2;

    /**
     * Set only by said.
     */
    private Watching told;
    private long toldNanos;
    private volatile long lastSeenNanos;
    private boolean drawn;
    /**
     * Lets a released video report STOPPED even when nothing was ever said.
     */
    private boolean fedUntold;
    private boolean gaveUp;
    private int repeatsLeft;

    /** starts as seen at {@code nowNanos} */
    public WatchState(final long nowNanos)
    {
        this.lastSeenNanos = nowNanos;
    }

    /// whether the video was seen within the seen window
    public boolean seen(final long nowNanos)
    {
        // Seen at t counts until just before t plus one second; exactly one second later it does
        // not.
        return nowNanos - lastSeenNanos < SEEN_WINDOW_NANOS;
    }

    /// where the sight stands between viewed, kept and released
    public Phase phase(final long nowNanos)
    {
        final long since = nowNanos - lastSeenNanos;
        if (since < SEEN_WINDOW_NANOS) return Phase.VIEWED;
        // A drawn video last seen 5 s ago is KEPT; from 11 s it is RELEASED.
        return drawn && !gaveUp && since < SEEN_WINDOW_NANOS + KEEP_NANOS ? Phase.KEPT : Phase.RELEASED;
    }

    /** whether anything was ever drawn from this sight */
    public boolean drawn()
    {
        return drawn;
    }

    /** what was last said about the sight */
    public Watching told()
    {
        return told;
    }

    /** notes a feed before anything was said */
    public void fed()
    {
        // Once anything has been said, feeds are no longer noted.
        if (told == null) fedUntold = true;
    }

    /** stops keeping the sight; it is released until drawn again */
    public void giveUp()
    {
        // Only drawnBy clears this.
        gaveUp = true;
    }

    /** seen without a draw */
    public void glimpsed(final long nowNanos)
    {
        lastSeenNanos = nowNanos;
    }

    /**
     * registers the draw
     *
     * @return whether the sight was not seen lately, or never drawn before
     */
    public boolean drawnBy(final long nowNanos)
    {
        // Tested before lastSeenNanos is updated, so it uses the previous sight.
        final boolean returning = !seen(nowNanos) || !drawn;
        lastSeenNanos = nowNanos;
        drawn = true;
        gaveUp = false;
        return returning;
    }

    /**
     * what to say now; {@code null} says to keep whatever was said
     *
     * @param active  whether anything draws now
     * @param runs whether the play clock runs
     * @param noticed  whether anyone has been nudged recently
     * @param lastUnitNanos  when the play clock last started
     */
    public Watching tick(final long nowNanos, final boolean active, final boolean runs, final boolean noticed,
                                   final long lastUnitNanos)
    {
        final Watching say = wanted(nowNanos, active, runs, noticed, lastUnitNanos);
        // repeat the last line in case it was lost
        if (say == null && told != null && repeatsLeft > 0 && nowNanos - toldNanos >= REPEAT_NANOS) {
            repeatsLeft--;
            // told is not changed here; the caller records a send through said.
            return told;
        }
        return say;
    }

    /// what the phase asks for, before the repeats
    private Watching wanted(final long nowNanos, final boolean active, final boolean runs, final boolean noticed,
                                      final long lastUnitNanos)
    {
        final Watching say;
        switch (phase(nowNanos)) {
            case VIEWED -> {
                // viewing is said again only when it was not said, or has gone unheard
                final boolean level = told != Watching.VIEWING || unheard(nowNanos, runs, noticed, lastUnitNanos);
                // A video only glimpsed and never drawn says nothing while viewed.
                say = drawn && active && level ? Watching.VIEWING : null;
            }
            // KEPT follows only a reported VIEWING; once KEPT is told, nothing more is wanted.
            case KEPT -> say = told == Watching.VIEWING ? Watching.KEPT : null;
            case RELEASED -> {
                // STOPPED is wanted after any report other than STOPPED, or after a feed with
                // nothing said; once STOPPED is told, nothing more.
                final boolean sent = told == null ? fedUntold : told.sent();
                say = sent ? Watching.STOPPED : null;
            }
            default -> say = null;
        }
        return say;
    }

    /// whether a said viewing has gone unanswered too long while the clock runs
    private boolean unheard(final long nowNanos, final boolean runs, final boolean noticed, final long lastUnitNanos)
    {
        // Measured from the later of the last telling and the last clock start.
        return !noticed && runs && nowNanos - Math.max(toldNanos, lastUnitNanos) > REWATCH_NANOS;
    }

    /**
     * records what was said
     *
     * @return whether stopped was said before this
     */
    public boolean said(final Watching state, final long nowNanos)
    {
        // Read before told is replaced.
        final boolean stale = told == Watching.STOPPED;
        // a new line gets its repeats
        if (state != told) repeatsLeft = REPEATS;
        told = state;
        toldNanos = nowNanos;
        return stale;
    }
}
