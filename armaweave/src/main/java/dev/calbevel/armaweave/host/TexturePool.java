/*
 * Keeps backend render targets for reuse after release, filed in deques by bucketed width and
 * height and also in one release-ordered map that holds the time of each release. acquire reuses
 * the most recently released texture of the same bucket, or creates a new one. release files a
 * texture as idle. Three paths free idle textures oldest first: trim when bytes go over the cap,
 * frame when they have idled for EXPIRY, and clear for all of them. Textures in use are only
 * counted, never freed. After abandon, releases are ignored.
 */
package dev.calbevel.armaweave.host;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A texture pool: backend targets are kept after release and handed out again
 * by size bucket. Idle entries are freed oldest first once the pool is over its
 * cap, and after {@link #EXPIRY} of idling.
 */
public final class TexturePool {
    /** The cap on the total size of textures in bytes (512 MiB) */
    public static final long CAP = 512L << 20;

    /** entries idle this long (nanoseconds) are freed */
    public static final long EXPIRY = 5_000_000_000L;

    /** Creates and destroys a backend target. */
    public interface Targets {
        /**
         * Called only by acquire, with bucketed sizes, when no idle texture of that bucket exists.
         */
        Object target(int w, int h);
        /**
         * Called only from drop, so a backend handle is freed only once it has gone idle and been
         * evicted.
         */
        void free(Object handle);
    }

    public record Texture(Object handle, int width, int height) implements dev.calbevel.armaweave.embed.Texture {
        long bytes() {
            // Four bytes per pixel, in long arithmetic so large sizes cannot overflow int, e.g.
            // 256 by 256 gives 262,144.
            return 4L * width * height;
        }
    }

    private final Targets targets;
    /**
     * Idle textures per bucket key; every texture in a deque is also a key of freeOrder, and drop
     * removes it from both.
     */
    private final Map<Long, ArrayDeque<Texture>> free = new HashMap<>();
    /** insertion-ordered LRU: released entries, oldest first */
    private final LinkedHashMap<Texture, Long> freeOrder = new LinkedHashMap<>();
    private final long cap;
    /**
     * bytes counts every texture created and not yet freed, idle counts the part of that sitting
     * in the deques, and now is the clock last passed to frame(), used to stamp releases.
     */
    private long bytes, idle, now;
    /** lifetime: textures allocated fresh */
    private int created;
    /** abandon() ran: the backend context is gone — late releases must not touch it */
    private boolean abandoned;

    public TexturePool(RasterBackend backend, long cap) {
        this(new Targets() {
            @Override
            public Object target(int w, int h) {
                return backend.target(w, h);
            }

            @Override
            public void free(Object h) {
                backend.free(h);
            }
        }, cap);
    }

    public TexturePool(Targets targets, long cap) {
        this.targets = targets;
        this.cap = cap;
    }

    /** Size buckets: multiples of 64px up to 512, of 256px above. */
    public static int bucket(int n) {
        n = Math.max(1, n);
        // Example: 100 becomes 128, 512 stays 512, 600 becomes 768, and 0 or a negative size
        // becomes 64.
        return n <= 512 ? ((n + 63) / 64) * 64 : ((n + 255) / 256) * 256;
    }

    public Texture acquire(int width, int height) {
        width = bucket(width);
        height = bucket(height);
        var list = free.get(key(width, height));
        var t = list == null ? null : list.pollLast(); // LIFO: the most recently released
        if (t != null) {
            freeOrder.remove(t);
            // A reused texture is already counted in bytes; it only stops counting as idle.
            idle -= t.bytes();
            return t;
        }
        t = new Texture(targets.target(width, height), width, height);
        created++;
        bytes += t.bytes();
        // Creating a texture can push bytes over the cap, so trim may free idle textures of other
        // buckets; if nothing is idle, the pool stays over cap.
        trim();
        return t;
    }

    public void release(Texture t) {
        if (abandoned) return; // the context is gone; abandon() already dropped the bookkeeping
        free.computeIfAbsent(key(t.width, t.height), k -> new ArrayDeque<>()).add(t);
        // The texture is put at the end of the map, so the map stays ordered by release time as
        // long as frame() is given a clock that never goes back.
        freeOrder.put(t, now);
        idle += t.bytes();
        trim();
    }

    private void trim() {
        // [freeOrder] mirrors every deque in [free], so walking it reaches
        // every idle texture, oldest first
        var it = freeOrder.keySet().iterator();
        // Stops as soon as bytes fit under the cap, or once no idle texture is left.
        while (bytes > cap && it.hasNext()) {
            drop(it.next());
            it.remove();
        }
    }

    /** Once per frame: free long-idle entries; in-use textures carry no timestamp. */
    public void frame(long nanos) {
        now = nanos;
        var it = freeOrder.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // Example: a texture released at 1,000,000,000 ns is freed by frame(6,000,000,000),
            // since 5,000,000,000 is not below EXPIRY.
            if (nanos - e.getValue() < EXPIRY) break; // ordered oldest-first
            drop(e.getKey());
            it.remove();
        }
    }

    private void drop(Texture t) {
        // Removes the texture only from its deque; every caller removes it from freeOrder through
        // its own iterator.
        free.get(key(t.width, t.height)).remove(t);
        targets.free(t.handle);
        bytes -= t.bytes();
        idle -= t.bytes();
    }

    public void clear() {
        var it = freeOrder.keySet().iterator();
        while (it.hasNext()) {
            drop(it.next());
            it.remove();
        }
    }

    /**
     * The backend context is gone: forget every idle target WITHOUT freeing it,
     * since freeing would call into a dead context. Any release that arrives
     * later is a no-op.
     */
    public void abandon() {
        abandoned = true;
        free.clear();
        freeOrder.clear();
        idle = bytes = 0;
    }

    private static long key(int w, int h) {
        // Width goes in the high 32 bits and height in the low; bucketed heights are always
        // positive, so they never sign-extend into the width.
        return ((long) w << 32) | h;
    }

    /** Bytes held: in use plus idle. */
    public long bytes() {
        return bytes;
    }

    /** Just the textures in use — what a new acquisition must fit beside. */
    public long inUse() {
        // Example: 300 MiB held with 100 MiB idle gives 200 MiB in use.
        return bytes - idle;
    }

    public int created() {
        return created;
    }

    public long cap() {
        return cap;
    }

    public boolean overCap() {
        return bytes > cap;
    }
}
