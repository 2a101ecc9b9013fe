/*
 * Tracks one stylesheet-declared font face through an asynchronous read, from unloaded to loaded
 * or failed, and applies the font-display block and swap timeline to it. `start` runs the reader
 * once and caches its future, then records start and settle times under the object's monitor. It
 * also notes whether the read finished before `start` returned. Callbacks registered with
 * `onStart` and `onSettled` are queued until the matching transition, and `period`, `nextBoundary`
 * and `usable` compare timestamps against the display's period lengths.
 */
package dev.calbevel.armaweave.font;

import dev.calbevel.armaweave.ViewException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;

/// A face declared by a stylesheet, not necessarily read yet.
public final class DeclaredFace {
    public enum Status {
        UNLOADED,
        LOADING,
        LOADED,
        ERROR
    }

    private final FontFace match;
    private final String key;
    private final Supplier<CompletableFuture<FontFace>> reader;
    private final List<Runnable> listeners = new ArrayList<>();
    private final List<Runnable> starters = new ArrayList<>();
    private final Predicate<Object> condition;
    private final String display;
    private volatile Status status = Status.UNLOADED;
    /**
     * Set once by the first `start`; every later call returns this same future.
     */
    private CompletableFuture<FontFace> future;
    private volatile FontFace face;
    private volatile long startedAt;
    private volatile long settledAt;
    /**
     * True when the read completed on the starting thread before `start` returned, as with the
     * synchronous-supplier constructors.
     */
    private volatile boolean immediate;
    private Thread starter;
    private volatile boolean returned;

    /// Read synchronously by the given supplier.
    public DeclaredFace(FontFace match, String key, Supplier<FontFace> reader) {
        this(match, key, reader, null);
    }

    public DeclaredFace(
        FontFace match,
        String key,
        Supplier<FontFace> reader,
        Predicate<Object> condition
    ) {
        this(
            match,
            key,
            condition,
            "auto",
            () -> {
                try {
                    var f = reader.get();
                    return f != null ? CompletableFuture.completedFuture(f) :
                        CompletableFuture.failedFuture(
                            new ViewException("No source of the face could be read", 0)
                        );
                } catch (RuntimeException e) {
                    return CompletableFuture.failedFuture(e);
                }
            }
        );
    }

    /// Read asynchronously; display selects the CSS font-display timeline.
    public DeclaredFace(
        FontFace match,
        String key,
        Predicate<Object> condition,
        String display,
        Supplier<CompletableFuture<FontFace>> reader
    ) {
        this.match = match;
        this.key = key;
        this.condition = condition;
        this.display = display == null ? "auto" : display;
        this.reader = reader;
    }

    public Predicate<Object> condition() {
        return condition;
    }

    public FontFace match() {
        return match;
    }

    public String key() {
        return key;
    }

    public String display() {
        return display;
    }

    public Status status() {
        return status;
    }

    /**
     * A completion callback on another thread blocks on this monitor until `start` returns, so
     * only a same-thread callback can see `returned` still false. Starters run while the lock is
     * held and before the reader is called.
     */
    public synchronized CompletableFuture<FontFace> start() {
        if (future != null) return future;
        var mine = future = new CompletableFuture<FontFace>();
        status = Status.LOADING;
        for (var r : starters) {
            r.run();
        }
        starters.clear();
        startedAt = System.nanoTime();
        // Lets the completion callback tell whether the read settled before start() returned.
        starter = Thread.currentThread();
        returned = false;
        CompletableFuture<FontFace> inner;
        try {
            inner = reader.get();
        } catch (RuntimeException e) {
            inner = CompletableFuture.failedFuture(e);
        }
        inner.whenComplete(
            (f, e) -> {
                List<Runnable> run;
                synchronized (this) {
                    settledAt = System.nanoTime();
                    immediate = Thread.currentThread() == starter && !returned;
                    face = e == null ? f : null;
                    status = face != null ? Status.LOADED : Status.ERROR;
                    run = new ArrayList<>(listeners);
                    listeners.clear();
                }
                if (face != null) mine.complete(face);
                else mine.completeExceptionally(
                    e != null ? e : new ViewException("No source of the face could be read", 0)
                );
                // Listeners run however the read settled; for one that settled before start()
                // returned, they are those queued before start, run on its thread under the lock.
                for (var r : run) {
                    r.run();
                }
            }
        );
        returned = true;
        return mine;
    }

    public FontFace load() {
        try {
            // A failed read makes `join` throw a CompletionException, which is a RuntimeException,
            // so the method returns null.
            return start().join();
        } catch (RuntimeException e) {
            return null;
        }
    }

    public boolean wasRead() {
        return status != Status.UNLOADED;
    }

    public void onStart(Runnable r) {
        synchronized (this) {
            if (future == null) {
                starters.add(r);
                return;
            }
        }
        // Runs outside the lock when the face has already started.
        r.run();
    }

    public void onSettled(Runnable r) {
        synchronized (this) {
            if (status == Status.UNLOADED || status == Status.LOADING) {
                listeners.add(r);
                return;
            }
        }
        r.run();
    }

    private static final long MS = 1_000_000L;
    /**
     * A quarter of the long range, so adding it to a block period or a timestamp never overflows.
     */
    private static final long FOREVER = Long.MAX_VALUE / 4;

    // Block and swap period lengths in nanoseconds.
    static long[] periods(String display) {
        return switch (display) {
            case "swap" -> new long[] { 0L, FOREVER };
            // A 100 ms block, then swap until 3 s after the start; later arrivals fall into
            // FAILURE.
            case "fallback" -> new long[] { 100 * MS, 2_900 * MS };
            case "optional" -> new long[] { 100 * MS, 0L };
            default -> new long[] { 3_000 * MS, FOREVER };
        };
    }

    public enum Period {
        BLOCK,
        SWAP,
        FAILURE
    }

    public Period period(long now) {
        var p = periods(display);
        var elapsed = now - startedAt;
        // With "fallback", 1 s after start is past the 100 ms block but below 3 s, so the result
        // is SWAP.
        return elapsed < p[0] ? Period.BLOCK :
            elapsed < p[0] + p[1] ? Period.SWAP : Period.FAILURE;
    }

    public long nextBoundary(long now) {
        var p = periods(display);
        var elapsed = now - startedAt;
        if (elapsed < p[0]) return startedAt + p[0];
        // An unbounded swap period has no further boundary, so Long.MAX_VALUE means no timer needs
        // to be set.
        if (elapsed < p[0] + p[1] && p[1] < FOREVER) return startedAt + p[0] + p[1];
        return Long.MAX_VALUE;
    }

    public boolean usable() {
        if (status != Status.LOADED) return false;
        // A read that settled before its own start() returned ignores the display timeline.
        if (immediate) return true;
        var p = periods(display);
        // With "optional", a face that settled 150 ms after start fails 150 < 100 + 0 and is not
        // usable; "swap" and "auto" accept a load at any time.
        return settledAt - startedAt < p[0] + p[1] || p[1] >= FOREVER;
    }
}
