/*
 * Estimates the track position for video from two sources: readings of the local audio via heard,
 * and server reports via heartbeat. heard classifies each reading as followed, held or dropped,
 * against the server's report and the transition grace after start. millisAt then prefers a fresh
 * followed reading, returns NaN for a held one, and otherwise falls back to the report less the
 * lag. paused freezes the estimate and, on resume, shifts the stored stamps forward so paused time
 * is not counted. publish copies one estimate out under a seqlock that lineMillisAt reads without
 * the lock.
 */
package com.callaza.soundstage.core.video;

/**
 * The video's clock: the track position heard from the local audio while a fresh
 * reading agrees with the server's reports, else the server's last report advanced by
 * wall-clock time, less a lag. The reading is published for lock-free readers through
 * a seqlock.
 */
public final class VideoClock {
    /** How far the server's report is taken to run ahead of what is heard. */
    public static final long HEARTBEAT_LAG_MILLIS = 300;
    /** How far behind the server's report a reading may be and still agree with it. */
    public static final long HEARD_BEHIND_LIMIT_MILLIS = 5_000;
    /** How far ahead of the server's report a reading may be and still agree with it. */
    public static final long HEARD_AHEAD_LIMIT_MILLIS = 500;
    /** How long after a generation starts a disagreeing reading is held rather than dropped. */
    public static final long TRANSITION_NANOS = 3_000_000_000L;
    /** How long a reading stands. */
    public static final long HEARD_FRESH_NANOS = 1_000_000_000L;

    /** The most {@link #serverMillis} advances a report past its arrival. */
    public static final long SERVER_CARRY_MILLIS = 1_000;
    /**
     * Added to every estimate millisAt returns, whether from a reading or from a report, but not
     * to serverMillis.
     */
    private final long offsetMillis;
    // Written and read under this monitor, and only there.
    private long generationStartNanos;
    private boolean haveHeartbeat;
    /** The server's last reported position, and the moment it was received. */
    private long heartbeatMillis;
    private boolean heartbeatPaused;
    private long heartbeatNanos;
    /** What the last reading was taken for. */
    private enum Heard { NOTHING, FOLLOWING, HOLDING }

    private Heard heard = Heard.NOTHING;
    private double heardMillis;
    private long heardNanos;
    /** Whether paused, since when, and the position at the pause. */
    private boolean paused;
    private long pausedNanos;
    private double pausedMillis = Double.NaN;
    /** Just resumed, and when: a missing reading is ignored for a while after. */
    private boolean resuming;
    private long resumedNanos;

    /** The published reading: {@code lineSeq} is odd while a write is in progress. */
    private volatile int lineSeq;
    private volatile double lineMillis = Double.NaN;
    private volatile long lineNanos;
    private volatile boolean lineRuns;

    /**
     * @param offsetMillis calibration added to every estimate
     */
    public VideoClock(long offsetMillis) {
        this.offsetMillis = offsetMillis;
    }

    /**
     * A new generation: the server's report and the last reading are forgotten, and
     * the transition grace applies again. The pause state is kept.
     */
    public synchronized void start(long nowNanos) {
        generationStartNanos = nowNanos;
        haveHeartbeat = false;
        heard = Heard.NOTHING;
        resuming = false;
    }

    /** A position report from the server. */
    public synchronized void heartbeat(long trackMillis, boolean paused, long nowNanos) {
        haveHeartbeat = true;
        heartbeatMillis = trackMillis;
        heartbeatPaused = paused;
        heartbeatNanos = nowNanos;
    }

    /** Pausing or resuming the clock. */
    public synchronized void paused(boolean nowPaused, long nowNanos) {
        if (nowPaused == paused) return;
        if (nowPaused) {
            // The position at the pause stands until resumed.
            pausedMillis = millisAt(nowNanos);
            pausedNanos = nowNanos;
        } else {
            // Shift the stamps so the time spent paused does not count.
            heardNanos = resumed(heardNanos, nowNanos);
            heartbeatNanos = resumed(heartbeatNanos, nowNanos);
            // Shifting the generation start keeps the transition grace from expiring while paused.
            generationStartNanos = resumed(generationStartNanos, nowNanos);
            resuming = true;
            resumedNanos = nowNanos;
        }
        paused = nowPaused;
    }

    /**
     * A reading of the local audio's track position, or NaN when it has none.
     *
     * <p>With a server report, a reading is followed when it agrees with the report
     * within {@link #HEARD_BEHIND_LIMIT_MILLIS} behind and {@link #HEARD_AHEAD_LIMIT_MILLIS}
     * ahead; one that disagrees is held during the transition and dropped after it.
     * Without a report, readings are held during the transition and followed after it.
     */
    public synchronized void heard(double trackMillis, long nowNanos) {
        if (paused) return;
        if (Double.isNaN(trackMillis)) {
            // Shortly after resuming, a missing reading keeps the last one.
            if (resuming && nowNanos - resumedNanos < HEARD_FRESH_NANOS) return;
            heard = Heard.NOTHING;
            return;
        }
        if (resuming) resuming = false;
        // Measured against the generation start, which a resume may have shifted.
        boolean transition = nowNanos - generationStartNanos < TRANSITION_NANOS;
        if (haveHeartbeat) {
            double server = serverMillisAt(nowNanos);
            // For example, a report of 60,000 ms received 200 ms ago gives 60,200, so readings
            // from 55,200 to 60,700 agree; a reading of 61,000 disagrees and is held in the first
            // three seconds, then dropped after that.
            boolean agrees = trackMillis >= server - HEARD_BEHIND_LIMIT_MILLIS
                    && trackMillis <= server + HEARD_AHEAD_LIMIT_MILLIS;
            heard = agrees ? Heard.FOLLOWING : (transition ? Heard.HOLDING : Heard.NOTHING);
        } else {
            // With no report to compare, a reading during the transition is held, and so yields
            // NaN from millisAt; after the transition it is followed.
            heard = transition ? Heard.HOLDING : Heard.FOLLOWING;
        }
        heardMillis = trackMillis;
        heardNanos = nowNanos;
    }

    /** The estimate for this instant, or NaN when nothing answers it. */
    public synchronized double millisAt(long nowNanos) {
        if (paused) return pausedMillis;
        // A reading older than HEARD_FRESH_NANOS is ignored, and the server fallback answers
        // instead.
        if (heard != Heard.NOTHING && nowNanos - heardNanos <= HEARD_FRESH_NANOS) {
            if (heard == Heard.HOLDING) return Double.NaN;
            return heardMillis + millisBetween(heardNanos, nowNanos) + offsetMillis;
        }
        if (!haveHeartbeat) return Double.NaN;
        // Unlike serverMillis, this fallback advances the report without the SERVER_CARRY_MILLIS
        // limit.
        return serverMillisAt(nowNanos) - HEARTBEAT_LAG_MILLIS + offsetMillis;
    }

    /** The server's last report advanced to now, or NaN when there is none. */
    public synchronized double serverMillis(long nowNanos) {
        if (!haveHeartbeat) return Double.NaN;
        if (heartbeatPaused) return heartbeatMillis;
        // Advanced at most SERVER_CARRY_MILLIS past the report.
        return heartbeatMillis + Math.min(millisBetween(heartbeatNanos, nowNanos), SERVER_CARRY_MILLIS);
    }

    /** Publish this instant's reading for lock-free readers; NaN for none. */
    public synchronized void publish(long nowNanos, double millis) {
        boolean runs = !Double.isNaN(millis) && runs(nowNanos);
        // The first increment makes lineSeq odd so readers spin; the second makes it even again
        // once all three fields are written. Writers are serialized by the monitor, so the count
        // never goes odd twice.
        lineSeq++;
        lineMillis = millis;
        lineNanos = nowNanos;
        lineRuns = runs;
        lineSeq++;
    }

    /** The published reading advanced to now while it runs; otherwise as published.
     * Spins only while a write is in progress. */
    public double lineMillisAt(long nowNanos) {
        for (;;) {
            int seq = lineSeq;
            if ((seq & 1) != 0) { Thread.onSpinWait(); continue; }
            double millis = lineMillis;
            long at = lineNanos;
            boolean runs = lineRuns;
            // A changed sequence means a write overlapped these reads, so the values may be mixed,
            // and they are read again.
            if (seq != lineSeq) continue;
            return runs ? millis + millisBetween(at, nowNanos) : millis;
        }
    }

    /** Whether the published clock was moving. */
    public boolean lineRuns() {
        return lineRuns;
    }

    private boolean runs(long nowNanos) {
        if (paused) return false;
        // A fresh held reading reports the clock as stopped; a stale reading, or none, falls back
        // to the report's pause flag.
        if (heard != Heard.NOTHING && nowNanos - heardNanos <= HEARD_FRESH_NANOS) return heard == Heard.FOLLOWING;
        return haveHeartbeat && !heartbeatPaused;
    }

    /** A stamp from before the pause is shifted by the pause's length; one taken
     *  during it moves to now. */
    private long resumed(long atNanos, long nowNanos) {
        // For example, paused at 10 s and resumed at 14 s: a stamp at 9 s becomes 13 s, and one at
        // 11 s becomes 14 s.
        return atNanos <= pausedNanos ? atNanos + (nowNanos - pausedNanos) : nowNanos;
    }

    private double serverMillisAt(long nowNanos) {
        return heartbeatPaused ? heartbeatMillis : heartbeatMillis + millisBetween(heartbeatNanos, nowNanos);
    }

    private static double millisBetween(long fromNanos, long toNanos) {
        // Negative spans count as 0, so a stamp later than the current time never adds a negative
        // amount.
        return Math.max(0, toNanos - fromNanos) / 1_000_000.0;
    }
}
