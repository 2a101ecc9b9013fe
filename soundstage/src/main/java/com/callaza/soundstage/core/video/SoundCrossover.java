/*
 * A state machine for one video's fall-back to sound only. pictureGivenUp moves FULL to OPENING,
 * opened settles it into READY or REFUSED, soundRun turns READY into SOUND, and took confirms or
 * refuses the sound. pictureBack returns to FULL from any state. retake is polled to decide
 * whether to hold, retake now or go on as asked, and all methods are synchronized.
 */
package com.callaza.soundstage.core.video;

/**
 * Tracks the change from a video with pictures to its sound alone, once the
 * pictures are given up.
 */
public final class SoundCrossover
{
    public enum State
    {
        /** The pictures are kept. */
        FULL,
        /** The pictures were given up; the sound is being opened. */
        OPENING,
        /** The sound opened and is ready to be taken. */
        READY,
        /** The sound is playing. */
        SOUND,
        /** The sound could not be had. */
        REFUSED,
    }

    /** What a retake should do. */
    public enum Retake
    {
        /** Go on as asked. */
        AS_ASKED,
        /** Wait: the sound is still opening. */
        HOLD,
        /** Retake now. */
        NOW,
    }

    /** How long the sound may be opening before it is counted as refused. */
    public static final long LATE_NANOS = 20_000_000_000L;

    private State state = State.FULL;
    private long openingSinceNanos;
    private long fromMillis;
    /** Whether a retake was asked while the sound was opening. */
    private boolean held;

    /**
     * The pictures were given up; the sound starts opening from the position.
     *
     * @return whether this started the opening
     */
    public synchronized boolean pictureGivenUp(long nowNanos, long positionMillis)
    {
        if (state != State.FULL)
        {
            return false;
        }
        state = State.OPENING;
        openingSinceNanos = nowNanos;
        // A negative position is clamped to zero, so the sound never opens before the start.
        fromMillis = Math.max(0L, positionMillis);
        return true;
    }

    /**
     * The sound finished opening, with or without sound.
     *
     * @return whether the sound may be taken
     */
    public synchronized boolean opened(boolean sound)
    {
        if (state != State.OPENING)
        {
            // A late answer, after retake has already counted the opening as refused, changes
            // nothing and gives false.
            return false;
        }
        state = sound ? State.READY : State.REFUSED;
        return sound;
    }

    /**
     * What a retake should do now. An opening that has run past
     * {@link #LATE_NANOS} is counted as refused.
     *
     * @param asked whether a retake was asked
     */
    public synchronized Retake retake(boolean asked, long nowNanos)
    {
        // Example: with the opening started at 5 s and polled at 25 s, the 20 s limit is reached
        // and the state becomes REFUSED before anything else is decided.
        if (state == State.OPENING && nowNanos - openingSinceNanos >= LATE_NANOS)
        {
            state = State.REFUSED;
        }
        if (state == State.OPENING)
        {
            // An ask during the opening is remembered, since the caller is told to hold.
            held |= asked;
            return Retake.HOLD;
        }
        // READY always retakes now; REFUSED retakes now only if a retake was asked during the
        // opening. Either way the remembered ask is spent.
        boolean due = state == State.READY || held && state == State.REFUSED;
        held = false;
        return due ? Retake.NOW : Retake.AS_ASKED;
    }

    /**
     * Whether the run is a sound run; a ready sound becomes the playing one.
     */
    public synchronized boolean soundRun()
    {
        if (state == State.READY)
        {
            state = State.SOUND;
        }
        // OPENING counts as a sound run too, so a run can start before the sound has opened.
        return state == State.SOUND || state == State.OPENING;
    }

    /**
     * The sound was taken, with or without sound.
     *
     * @return whether the sound is playing
     */
    public synchronized boolean took(boolean sound)
    {
        if (state == State.OPENING || state == State.READY || state == State.SOUND)
        {
            // A take settles an opening, ready or playing state; from FULL or REFUSED it changes
            // nothing.
            state = sound ? State.SOUND : State.REFUSED;
        }
        return state == State.SOUND;
    }

    /** The pictures are back; everything starts over. */
    public synchronized void pictureBack()
    {
        state = State.FULL;
        held = false;
    }

    public synchronized State state()
    {
        return state;
    }

    /** The position the sound opens from, in milliseconds. */
    public synchronized long fromMillis()
    {
        return fromMillis;
    }
}
