/*
 * Turns phase changes of CSS transition and animation runs into named events and buffers them
 * until a consumer drains them. Each observe call compares the phase stored on a run with the
 * phase its Timing computes at the given clock value. It writes the new phase and iteration back
 * onto the run, then queues start, end, iteration or run events whose due value is back-dated to
 * when the edge was crossed. cancel and cancelAt move a run to phase 3 and queue a cancel event.
 * next tells a scheduler the clock value of the run's next possible edge.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Timing;
import dev.calbevel.armaweave.dom.CssRun;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

/// The transition/animation event queue: each observation of a run enqueues the events
/// its phase change owes, stamped with their elapsed time and due clock value; delivery
/// drains them in due order.
final class CssEvents {
    private final List<Event> queue = new ArrayList<>();
    /**
     * Defaults to nobody listening, so until hearing is called, observe and cancelAt only update
     * the run record and queue nothing.
     */
    private BooleanSupplier hearing = () -> false;
    private Runnable wake = () -> {};

    // Whether anyone listens, and the callback run when the queue becomes non-empty.
    void hearing(BooleanSupplier hearing, Runnable wake) { this.hearing = hearing; this.wake = wake; }
    boolean wanted() { return hearing.getAsBoolean(); }
    boolean pending() { return !queue.isEmpty(); }

    // The queued events, drained in due order (the run's serial breaks ties).
    List<Event> take() {
        // Copying then clearing means events enqueued while the caller handles this batch go to
        // the next take, and since the queue is empty again they trigger a fresh wake.
        List<Event> out = new ArrayList<>(queue);
        queue.clear();
        // List.sort is stable, so events of one run with the same due value keep their enqueue
        // order, e.g. start before end.
        out.sort(Comparator.comparingLong(Event::due).thenComparingLong(e -> e.run().serial));
        return out;
    }

    /**
     * elapsed is in seconds, because the millisecond values are divided by 1000 on the way in; due
     * is a clock value never later than the observation that queued it.
     */
    record Event(String type, CssRun run, double elapsed, long due) {}

    /// Observe one run at `now`: update its recorded phase and iteration, and enqueue
    /// the events owed by the phase change. Runs without an owner are ignored.
    void observe(CssRun run, Timing t, long now) {
        if (run.owner == null) return;
        Timing.Computed c = t.compute(now);
        int before = run.phase, after = c.phase();
        double was = run.iteration;
        run.phase = after;
        run.iteration = c.currentIteration();
        if (!wanted()) return; // the record stays current even when nobody listens
        // A transition seen for the first time owes its run event first.
        if (before == 3 && run.transition) {
            add(run, "run", start(t, c), t, now);
            before = 0;
        }
        // Phase 3 (set by cancelAt, and the state a run is in before its first observation) is
        // treated as phase 0, so a run first seen already in phase 2 owes both start and end.
        if (before == 3) before = 0;
        // Staying in phase 1 is not a no-op: it falls through to the iteration check.
        if (before == after && after != 1) return;
        switch (before) {
            case 0 -> { if (after != 0) started(run, t, c, after, now); }
            case 1 -> {
                if (after == 1) { iterated(run, t, c, was, now); break; }
                // Leaving phase 1 forward to phase 2 stamps the end at the end edge; going back to
                // phase 0 stamps it at the start edge.
                add(run, "end", after == 2 ? end(t, c) : start(t, c), t, now);
            }
            default -> {
                // Going from phase 2 back to phase 0 crosses the whole active interval in reverse,
                // so start is stamped at the end edge and end at the start edge.
                if (after == 0) {
                    add(run, "start", end(t, c), t, now);
                    add(run, "end", start(t, c), t, now);
                }
                else if (after == 1) add(run, "start", end(t, c), t, now);
            }
        }
    }

    private void started(CssRun run, Timing t, Timing.Computed c, int after, long now) {
        add(run, "start", start(t, c), t, now);
        if (after == 2) add(run, "end", end(t, c), t, now);
    }

    private void iterated(CssRun run, Timing t, Timing.Computed c, double was, long now) {
        double current = c.currentIteration();
        // Without a known iteration on both sides, or with no change, there is no boundary to
        // report.
        if (Double.isNaN(was) || Double.isNaN(current) || was == current) return;
        // The crossed boundary: a forward crossing reports the current iteration's
        // start, a backward crossing the boundary above the current iteration.
        double boundary = was > current ? current + 1 : current;
        // Example: iterationStart 0, duration 1000 ms, was 1, current 2 gives boundary 2 and
        // elapsed 2000 ms, queued as 2 s; was 3, current 1 also gives boundary 2.
        add(run, "iteration", (boundary - t.iterationStart()) * t.duration(), t, now);
    }

    /// A discarded run: marks it cancelled and enqueues its cancel event, stamped at
    /// the run's current local time.
    void cancel(CssRun run, long now) {
        // A transition that had already reached phase 2 is not flagged as cancelled; every
        // animation is.
        run.cancelled = !run.transition || run.phase != 2;
        if (run.timing == null) { run.phase = 3; return; } // never built
        Timing t = run.running();
        Timing.Computed c = t.compute(now);
        cancelAt(run, Double.isNaN(c.localTime()) ? Double.NaN : c.localTime(), now);
    }

    /// Cancel at an explicit local time.
    void cancelAt(CssRun run, double local, long now) {
        int phase = run.phase;
        run.phase = 3;
        run.iteration = Double.NaN;
        // Phase and iteration are reset before this check, so even an unheard cancel leaves the
        // run in phase 3; runs already in phase 3 or phase 2 owe no cancel event.
        if (!wanted() || run.owner == null || phase == 3
                || phase == 2 || run.timing == null) return;
        Timing.Computed c = run.running().at(local, false);
        double active = Double.isNaN(local) ? 0
                : Math.max(Math.min(local - run.timing.delay(), c.activeDuration()), 0);
        // Unlike the other events, cancel is due at now itself rather than back-dated.
        enqueue(new Event(name(run, "cancel"), run, active / 1000, now));
    }

    // Wakes the loop only when the queue goes from empty to non-empty.
    private void enqueue(Event e) {
        boolean first = queue.isEmpty();
        queue.add(e);
        if (first) wake.run();
    }

    private static double start(Timing t, Timing.Computed c) {
        // Elapsed time at the start edge: a negative delay means the run began part-way in, e.g.
        // delay -300 ms gives 300, clamped to the active duration; any positive delay gives 0.
        return Math.max(Math.min(-t.delay(), c.activeDuration()), 0);
    }

    private static double end(Timing t, Timing.Computed c) {
        return Math.max(Math.min(c.endTime() - t.delay(), c.activeDuration()), 0);
    }

    private void add(CssRun run, String kind, double elapsed, Timing t, long now) {
        enqueue(new Event(name(run, kind), run, elapsed / 1000,
                due(t, t.delay() + elapsed, now)));
    }

    private static String name(CssRun run, String kind) {
        return (run.transition ? "transition" : "animation") + kind;
    }

    private static long due(Timing t, double local, long now) {
        if (t.held() || t.rate() <= 0) return now; // held clocks land on the observation
        // Local time is in milliseconds and the clock advances 1e6 units per millisecond at rate
        // 1, so start 0, delay 500, elapsed 0 gives 500000000; the min keeps an edge from being
        // due after the observation that found it.
        return Math.min(now, t.start() + (long) (local / t.rate() * 1e6));
    }

    /// The next clock value where the run's observable phase can change — its start,
    /// an iteration boundary or its end — or `Long.MAX_VALUE` when there is none.
    static long next(Timing t, long now) {
        if (t.held() || t.rate() <= 0) return Long.MAX_VALUE;
        // Local time in milliseconds, scaled by the playback rate.
        double local = (now - t.start()) / 1e6 * t.rate();
        Timing.Computed c = t.compute(now);
        double active = c.activeDuration();
        double edge;
        // Before the active phase the next edge is the delay, clamped into [0, endTime].
        if (c.phase() == 0) edge = Math.max(Math.min(t.delay(), c.endTime()), 0);
        else if (c.phase() == 1) edge = nextEdge(t, local, active, c.endTime());
        else return Long.MAX_VALUE;
        // Rounding up lands the wake-up on or just after the edge, so the following observe sees
        // the new phase rather than the old one.
        return Double.isInfinite(edge) ? Long.MAX_VALUE
                : t.start() + (long) Math.ceil(edge / t.rate() * 1e6);
    }

    private static double nextEdge(Timing t, double local, double active, double endTime) {
        double end = Math.max(Math.min(t.delay() + active, endTime), 0);
        if (t.duration() <= 0) return end; // instant iterations: only the end edge
        double boundary = t.delay()
                + (Math.floor((local - t.delay()) / t.duration() + t.iterationStart()) + 1
                        - t.iterationStart()) * t.duration();
        if (Double.isInfinite(t.iterations()) && Double.isInfinite(active)) return boundary; // endless
        return Math.min(boundary, end);
    }

}
