/*
 * Times each frame a page builds on the host, tracks heap and texture use, and reports the figures
 * either through the UI logger or as an overlay string, depending on one process-wide mode. A
 * caller opens one instance per page and brackets each paint with frameStart and frameEnd. It may
 * also report the page as shown or hidden, and calls close once. frameEnd records the frame into
 * FrameTimes and decides when to log or refresh the overlay, and close logs the lifetime summary.
 * The heap-after-collection figure is a single static value shared by every instance, written by
 * collector listeners installed when the first instance opens with reporting on.
 */
package dev.calbevel.armalib.ui.surface;

import dev.calbevel.armalib.ui.ArmaUi;
import dev.calbevel.armaweave.embed.PhaseTimes;
import dev.calbevel.armaweave.embed.TextureStats;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

import javax.management.NotificationEmitter;

/**
 * Measures one page's life: how long the host takes to build each frame, what the heap and
 * textures hold, and how long until it first draws anything after it opens. Opt-in through
 * {@code -Darmalib.ui.stats=log|overlay}; when off, frames are not recorded.
 *
 * <p>These are <em>host</em> times - the cost of building a frame - not the GPU time of drawing it,
 * which does not appear here.
 */
public final class ScreenStats {

    /**
     * OFF records nothing; LOG writes lines to the logger; OVERLAY only rebuilds the string
     * returned by overlay().
     */
    public enum Mode {LOG, OVERLAY, OFF}

    /** The process-wide mode, read once from {@code -Darmalib.ui.stats}; {@code log} when set bare. */
    public static final Mode MODE = mode(System.getProperty("armalib.ui.stats", "off"));

    /**
     * One minute in nanoseconds: the spacing between "still drawing" lines for long-lived pages.
     */
    private static final long MINUTE = 60_000_000_000L;
    /**
     * Half a second in nanoseconds: how often the overlay line is rebuilt.
     */
    private static final long OVERLAY_EVERY = 500_000_000L;
    private static final double MB = 1024.0 * 1024.0;

    private static final MemoryMXBean MEMORY = ManagementFactory.getMemoryMXBean();
    /**
     * Stays -1 until the first collection notification arrives, so summary leaves the
     * after-collection figure out until then; volatile because the notification listener writes it
     * outside the painting code.
     */
    private static volatile long heapAfterGc = -1;
    /**
     * Guarded by the synchronized listen(), so listeners are added at most once per process
     * however many pages open.
     */
    private static boolean listening;

    private final String name;
    private final boolean longLived;
    private final FrameTimes times = new FrameTimes();
    /**
     * Snapshots of the engine's global counters taken at open, so phases() can report only what
     * ran after this page opened.
     */
    private final Map<String, Long> phasesAtOpen = new HashMap<>();
    private final Map<String, Long> wholeAtOpen = new HashMap<>();
    private final long opened;
    private final long heapAtOpen;

    private LongSupplier textureBytes = () -> -1;
    private Supplier<TextureStats> engineTextures = () -> TextureStats.NONE;
    /**
     * Nanoseconds from open to the first frame drawn while shown; -1 means no such frame yet.
     */
    private long firstFrame = -1;
    /**
     * Zero means no frame is in progress, so a frameEnd without a matching frameStart records
     * nothing.
     */
    private long frameStart;
    private long nextLog;
    private long nextOverlay;
    private String overlay = "";
    private boolean closed;
    /**
     * Starts true, so a page that is never told it is hidden counts its very first frame.
     */
    private boolean shown = true;

    private ScreenStats(String name, boolean longLived) {
        this.name = name;
        this.longLived = longLived;
        opened = System.nanoTime();
        // Taken before the OFF check, so the figure exists in every mode, though only close in LOG
        // mode prints it.
        heapAtOpen = heapUsed();
        if (MODE == Mode.OFF) {
            return;
        }
        listen();
        // Both snapshots are taken only while engine phase timing is on; otherwise the maps stay
        // empty.
        if (PhaseTimes.enabled()) {
            for (String n : PhaseTimes.names()) {
                phasesAtOpen.put(n, PhaseTimes.get(n));
            }
            wholeAtOpen.putAll(PhaseTimes.wholeBuilds());
        }
    }

    /**
     * Starts watching one page. A {@code longLived} page is one you may sit on for a while, so it
     * reports while open as well as on close; a short-lived one reports only on close.
     */
    public static ScreenStats open(String name, boolean longLived) {
        return new ScreenStats(name, longLived);
    }

    private static Mode mode(String value) {
        // Matching ignores case and surrounding spaces; any value other than the off spellings and
        // overlay selects LOG.
        return switch (value.trim().toLowerCase(Locale.ROOT)) {
            case "off", "false", "none" -> Mode.OFF;
            case "overlay" -> Mode.OVERLAY;
            default -> Mode.LOG; // bare -Darmalib.ui.stats, or log
        };
    }

    /** Adds effect-texture memory to what this page is charged with. */
    public ScreenStats textures(LongSupplier bytes) {
        textureBytes = bytes;
        return this;
    }

    /** The page-texture engine's own figures, which come out in {@link #summary()}. */
    public ScreenStats engineTextures(Supplier<TextureStats> stats) {
        engineTextures = stats;
        return this;
    }

    /** Call at the top of the page's paint. */
    public void frameStart() {
        frameStart = System.nanoTime();
    }

    /** The same, with a start time the caller already took. */
    public void frameStart(long nanos) {
        frameStart = nanos;
    }

    /**
     * Whether the page is currently shown. A frame drawn while it is hidden does not count as its
     * first frame.
     */
    public void shown(boolean shown) {
        this.shown = shown;
    }

    /** Call at the bottom of the page's paint: records the frame and, once a minute, reports. */
    public void frameEnd() {
        // Nothing is recorded when off or after close, or when frameStart is 0, meaning no
        // frameStart since the last recorded frame.
        if (MODE == Mode.OFF || closed || frameStart == 0) {
            return;
        }
        long now = System.nanoTime();
        // Every frame is added, hidden or shown; the shown flag only decides which frame counts as
        // the first.
        times.add(now - frameStart);
        // Reset so a second frameEnd without a new frameStart is ignored.
        frameStart = 0;
        if (firstFrame < 0 && shown) {
            firstFrame = now - opened;
            // The periodic log clock starts at the first frame, so the first "still drawing" line
            // comes about a minute after it.
            nextLog = now + MINUTE;
            if (MODE == Mode.LOG) {
                ArmaUi.LOGGER.info("Page {} drew its first frame {} ms after opening; heap {} MB",
                        name, ms(firstFrame), mb(heapUsed()));
            }
        } else if (firstFrame >= 0 && longLived && MODE == Mode.LOG && now - nextLog >= 0) {
            // Reached only for long-lived pages in LOG mode after the first frame; subtracting
            // before comparing keeps the deadline check right even if nanoTime wraps.
            nextLog = now + MINUTE;
            ArmaUi.LOGGER.info("Page {} still drawing: {}", name, summary());
        }
        // The overlay line is rebuilt at most every half second; between rebuilds overlay() keeps
        // returning the previous line.
        if (MODE == Mode.OVERLAY && now - nextOverlay >= 0) {
            nextOverlay = now + OVERLAY_EVERY;
            overlay = name + ": " + times.frames() + " frames, median " + ms(times.median())
                    + " ms, p90 " + ms(times.p90()) + " ms, heap " + mb(heapUsed()) + " MB" + textures();
        }
    }

    /** The line to print over the page, or empty; only ever non-empty in {@link Mode#OVERLAY}. */
    public String overlay() {
        return overlay;
    }

    /** The drawn-frame distribution since it opened. */
    public FrameTimes times() {
        return times;
    }

    /** Call when the page closes: reports the whole life, and any engine phases. Once. */
    public void close() {
        // Repeat calls return here, so the lifetime line is logged at most once.
        if (closed) {
            return;
        }
        // Set before the mode check, so frameEnd stops recording after close in every mode.
        closed = true;
        if (MODE != Mode.LOG) {
            return;
        }
        // The phase counters are global, so this covers every page that was active since this one
        // opened, not this page alone.
        String phases = PhaseTimes.enabled() ? "; engine phases since it opened (all pages together): " + phases() : "";
        // Lifetime in seconds with one decimal; for example, 12_345_000_000 ns prints as 12.3.
        ArmaUi.LOGGER.info("Page {} closed after {} s: {}; heap {} MB at open{}", name,
                String.format(Locale.ROOT, "%.1f", (System.nanoTime() - opened) / 1e9), summary(),
                mb(heapAtOpen), phases);
    }

    /** One line describing the page as it stands. */
    private String summary() {
        // Read once, so the negative check and the printed value agree even if a collection
        // updates the field in between.
        long after = heapAfterGc;
        return (firstFrame < 0 ? "no frame drawn" : "first frame after " + ms(firstFrame) + " ms")
                + ", " + times.frames() + " frames, host time a frame median " + ms(times.median())
                + " ms, p90 " + ms(times.p90()) + " ms; heap " + mb(heapUsed()) + " MB now"
                + (after < 0 ? "" : ", " + mb(after) + " MB after the last collection")
                + textures();
    }

    private String textures() {
        // A pool reporting zero bytes leaves out the tile part, and a negative effect-texture
        // count, which the default supplier returns as -1, leaves out that part.
        TextureStats pool = engineTextures.get();
        long bytes = textureBytes.getAsLong();
        // The tile budget reported is 128 MiB.
        String tiles = pool.bytes() == 0 ? "" : "; page tiles " + mb(pool.tiles()) + " MB of "
                + mb(pool.bytes()) + " MB held of a " + mb(134_217_728L) + " MB budget ("
                + mb(pool.inUse()) + " in use, " + mb(pool.idle()) + " idle)";
        return tiles + (bytes < 0 ? "" : "; effect textures " + mb(bytes) + " MB");
    }

    /** The engine phases that ran since this page opened, summed across every page. */
    private String phases() {
        StringBuilder out = new StringBuilder();
        for (String n : PhaseTimes.names()) {
            // Delta since open; a phase absent at open counts from zero, and a phase with no
            // change is left out.
            long v = PhaseTimes.get(n) - phasesAtOpen.getOrDefault(n, 0L);
            if (v == 0) {
                continue;
            }
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(n).append(' ').append(ms(v)).append(" ms");
        }
        // Full-tree rebuilds since the page opened, per key.
        Map<String, Long> whole = new TreeMap<>();
        PhaseTimes.wholeBuilds().forEach((k, value) -> {
            long d = value - wholeAtOpen.getOrDefault(k, 0L);
            if (d != 0) {
                whole.put(k, d);
            }
        });
        if (!whole.isEmpty()) {
            out.append("; whole rebuilds ").append(whole);
        }
        // Reports "none" when neither a phase nor a whole rebuild changed.
        return out.length() == 0 ? "none" : out.toString();
    }

    private static long heapUsed() {
        return MEMORY.getHeapMemoryUsage().getUsed();
    }

    /** Records the heap after each collection; registered once per process. */
    private static synchronized void listen() {
        if (listening) {
            return;
        }
        listening = true;
        for (GarbageCollectorMXBean gc : ManagementFactory.getGarbageCollectorMXBeans()) {
            // Only collectors that emit JMX notifications get a listener; the filter passes only
            // garbage-collection notifications, and each one stores the heap in use right after
            // that collection.
            if (gc instanceof NotificationEmitter emitter) {
                emitter.addNotificationListener((n, handback) -> heapAfterGc = heapUsed(),
                        n -> "com.sun.management.gc.notification".equals(n.getType()), null);
            }
        }
    }

    private static String ms(long nanos) {
        // For example, 16_666_667 ns formats as 16.67. The root locale keeps the decimal separator
        // a dot whatever the system locale.
        return String.format(Locale.ROOT, "%.2f", nanos / 1e6);
    }

    private static String mb(long bytes) {
        // For example, 3_145_728 bytes divided by 1_048_576 formats as 3.0.
        return String.format(Locale.ROOT, "%.1f", bytes / MB);
    }
}
