/*
 * Keeps process-wide totals per slot in atomic arrays indexed by the phase constants, whose values
 * are positions in NAMES. Callers take a stamp with start or cpuStart and later pass it to add or
 * addCpu, which charge the elapsed wall or thread-CPU nanos to a slot; count, tally and mark bump
 * counting slots instead. ON and TRACE are fixed when the class loads, so when both are off every
 * call returns early and stamps are 0. Under TRACE, phase spans, marks, whole-pipeline builds and
 * build cycles are also committed as JFR events.
 */
package dev.calbevel.armaweave;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLongArray;
import java.util.concurrent.atomic.LongAdder;

/**
 * Where the time goes. Hot paths take a stamp and charge the time since it
 * to a phase; some slots count events instead of time.
 *
 * <p>
 * The counters run only when the {@code armaweave.phases} or
 * {@code armaweave.trace} property is set; tracing also records jfr events.
 */
public final class Phases {
    private Phases() {}

    /**
     * Read once at class load; setting the property later has no effect on a running process.
     */
    public static final boolean TRACE = Boolean.getBoolean("armaweave.trace");
    /** Whether the counters run, jfr included, pay only when asked. */
    public static final boolean ON = TRACE || Boolean.getBoolean("armaweave.phases");

    /**
     * Slots 0 to 9 hold nanoseconds and 10 onward hold counts; each constant must stay equal to
     * its name's index in NAMES.
     */
    public static final int PARSE = 0;
    public static final int MATCH = 1;
    public static final int CASCADE = 2;
    public static final int BUILD = 3;
    public static final int LAYOUT = 4;
    public static final int RECORD = 5;
    public static final int PAINT = 6;
    public static final int IMAGE = 7;
    public static final int FONT = 8;
    public static final int CSS = 9;

    /** Counted events rather than time. */
    public static final int PASSES = 10;
    public static final int FRAMES = 11;
    public static final int LIVE_PARSE = 12;
    /** Container-query flips. */
    public static final int CQ_FLIPS = 13;
    /** Boxes re-recorded, against the boxes copied below. */
    public static final int BOXES_PAINTED = 14;
    public static final int BOXES_COPIED = 15;
    /** Layers skipped. */
    public static final int LAYERS_SKIPPED = 16;

    public static final String[] NAMES =
            { "parse", "match", "cascade", "build", "layout", "record", "paint", "image", "font",
                    "css", "passes", "frames", "live-parse", "cq-flips", "painted", "copied",
                    "skipped" };
    /**
     * Length follows NAMES, so a new slot needs both a constant and a name at the matching
     * position.
     */
    private static final AtomicLongArray TOTAL = new AtomicLongArray(NAMES.length);

    /** CPU nanos each phase's runs spent, read alongside the wall totals. */
    private static final AtomicLongArray CPU = new AtomicLongArray(NAMES.length);
    /**
     * Null when the counters are off; cpuStart and addCpu check ON before touching it.
     */
    private static final ThreadMXBean THREADS =
            ON ? ManagementFactory.getThreadMXBean() : null;

    /** The stamp for {@link #add(int, long)}, 0 when the counters are off. */
    public static long start() {
        return ON ? System.nanoTime() : 0;
    }

    /** The stamp for {@link #addCpu(int, long)}, 0 when the counters are off. */
    public static long cpuStart() {
        // Thread CPU time is per thread, so the stamp must be charged by addCpu on the same thread
        // that took it.
        return ON ? THREADS.getCurrentThreadCpuTime() : 0;
    }

    /** Charges the CPU this thread has spent since the stamp to a phase. */
    public static void addCpu(final int phase, final long start) {
        if (!ON) {
            return;
        }
        CPU.addAndGet(phase, THREADS.getCurrentThreadCpuTime() - start);
    }

    /** The CPU nanos a phase has spent across every thread. */
    public static long cpu(final int phase) {
        // Not gated on ON, so it returns 0 for every phase when the counters are off.
        return CPU.get(phase);
    }

    /** Charges the window since the stamp to a phase, trace gets a span. */
    public static void add(final int phase, final long start) {
        if (!ON) {
            return;
        }
        final var nanos = System.nanoTime() - start;
        TOTAL.addAndGet(phase, nanos);
        if (TRACE) {
            final var e = new PhaseEvent();
            // Fields are filled only when the event will be recorded, so a disabled event costs no
            // string lookup.
            if (e.shouldCommit()) {
                e.phase = NAMES[phase];
                e.nanos = nanos;
                e.commit();
            }
        }
    }

    /** Whole-pipeline builds by what set them off, counted when the counters run. */
    private static final ConcurrentHashMap<String, LongAdder> WHOLE = new ConcurrentHashMap<>();

    public static void wholeBuild(final String reason) {
        if (!ON) {
            return;
        }
        // One adder per distinct reason, created on first use, so concurrent callers with the same
        // reason share a counter.
        WHOLE.computeIfAbsent(reason, k -> new LongAdder()).increment();
        if (TRACE) {
            final var e = new WholeBuildEvent();
            if (e.shouldCommit()) {
                e.reason = reason;
                e.commit();
            }
        }
    }

    /** The whole-pipeline builds so far, by reason. */
    public static Map<String, Long> wholeBuilds() {
        // A TreeMap gives a snapshot sorted by reason; later builds do not change it.
        final Map<String, Long> out = new TreeMap<>();
        WHOLE.forEach((k, v) -> out.put(k, v.sum()));
        return out;
    }

    /**
     * Begins a build cycle as a jfr event while tracing, else returns null.
     *
     * <p>
     * The arguments are filled in by {@link #buildEnd}, which ends the
     * interval and commits it when recording.
     */
    public static Object buildStart() {
        // Returns Object so callers can hold the event without depending on its type; null stands
        // for not tracing.
        if (!TRACE) {
            return null;
        }
        final var e = new BuildEvent();
        e.begin();
        return e;
    }

    public static void buildEnd(final Object event, final String kind, final long cascades,
            final long rebuilt, final long kept, final int changes, final String first) {
        // Null from buildStart, or anything that is not a BuildEvent, is ignored.
        if (!(event instanceof BuildEvent e)) {
            return;
        }
        // The interval is closed before the commit check so its duration covers only the build,
        // not the filling of fields.
        e.end();
        if (!e.shouldCommit()) {
            return;
        }
        e.kind = kind;
        e.cascades = cascades;
        e.rebuilt = rebuilt;
        e.kept = kept;
        e.changes = changes;
        e.first = first;
        e.commit();
    }

    /** Adds an amount counted alongside the duration phases. */
    public static void tally(final int phase, final long n) {
        // Adds to the same array as the timed phases, so it belongs on a counting slot.
        if (ON) {
            TOTAL.addAndGet(phase, n);
        }
    }

    /** Counts one event rather than a stretch of time. */
    public static void count(final int phase) {
        if (ON) {
            TOTAL.incrementAndGet(phase);
        }
    }

    /**
     * Counts one event and, while tracing, places it as a zero-length span
     * against the phase spans on the trace's threads.
     */
    public static void mark(final int phase) {
        // Unlike count, a trace also gets a zero-length event, which places the occurrence in time
        // among the phase spans.
        if (!ON) {
            return;
        }
        TOTAL.incrementAndGet(phase);
        if (TRACE) {
            final var e = new PhaseEvent();
            if (e.shouldCommit()) {
                e.phase = NAMES[phase];
                e.nanos = 0;
                e.commit();
            }
        }
    }

    /** The total nanos for a phase, counts for the counted ones. */
    public static long get(final int phase) {
        return TOTAL.get(phase);
    }

    /** Clears the wall and CPU totals. */
    public static void reset() {
        // The whole-build counts by reason are not cleared here.
        for (int i = 0; i < NAMES.length; i++) {
            TOTAL.set(i, 0);
            CPU.set(i, 0);
        }
    }
}
