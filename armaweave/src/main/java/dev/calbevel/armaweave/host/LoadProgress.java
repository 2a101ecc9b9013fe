/*
 * Turns page-load events into values for a loading bar: start, commit, painted, asked, answered
 * and end update a small state machine, and next derives the bar's value from it. Reported values
 * only rise, by at least STEP each time, and stay at or below CEILING until end reports 1.0. Calls
 * before start or after end are ignored, except end.
 */
package dev.calbevel.armaweave.host;

/// The loading bar's progress while a page loads, as pure decisions: each call returns the value
/// to show, or {@link #NONE} when the bar should stay as it is.
final class LoadProgress {
    /// Where a load reads as soon as it starts.
    static final double INITIAL = 0.1;

    /// The least progress worth repainting the bar for.
    static final double STEP = 0.02;

    /// The most progress shown before the load ends.
    static final double CEILING = 0.9;

    /// The "say nothing" verdict.
    static final double NONE = -1;

    /// A page load is in flight between `start` and `end`.
    private boolean loading;

    /// The current load committed.
    private boolean committed;

    /// The current load painted after committing.
    private boolean painted;

    /// Requests the current load asked for.
    private int asked;

    /// Requests answered so far.
    private int answered;

    /// The last value reported.
    private double told = 1.0;

    /// A load started: reset its state and start the bar at {@link #INITIAL}.
    double start() {
        loading = true;
        painted = committed = false;
        answered = asked = 0;
        return told = INITIAL;
    }

    /// The load committed.
    double commit() {
        if (!loading) return NONE;

        committed = true;
        return next();
    }

    /// The committed load painted, counted once.
    double painted() {
        if (!loading || !committed || painted) return NONE;

        painted = true;
        return next();
    }

    /// The load asked for one more request.
    double asked() {
        if (loading) asked++;
        return NONE;
    }

    /// One of the asked requests was answered.
    double answered() {
        // Answers beyond the asked count are ignored, so the request share never exceeds one.
        if (!loading || answered >= asked) return NONE;

        answered++;
        return next();
    }

    /// The load ended: report 1.0 unless it was already reported with no load in flight.
    double end() {
        boolean awake = loading;
        loading = false;
        // A second end, or an end before any start, stays silent because 1.0 was already told.
        if (!awake && told == 1) return NONE;

        return told = 1;
    }

    /// The current progress, or {@code -1} when it has not moved by {@link #STEP} since last told.
    private double next() {
        // Until commit, asked and answered only count; nothing is reported.
        if (!committed) return NONE;

        // Example: committed, not painted, 2 of 4 requests answered gives 0.1 + 0.2 + 0.25 = 0.55,
        // and 0.65 once painted; with no requests asked the share counts as full, so committed and
        // painted reaches 0.9.
        double value = INITIAL + 0.2
                       + (painted ? 0.1 : 0)
                       + (asked == 0 ? 1 : (double) answered / asked) / 2; // The request share
        value = Math.min(CEILING, value);
        if (value < told + STEP) return NONE;

        return told = value;
    }
}
