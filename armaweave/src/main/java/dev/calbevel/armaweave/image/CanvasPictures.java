/*
 * Exposes canvas bitmaps as pictures: register assigns an id and stores a weak reference, key
 * names one frame of that id, and render parses the key, finds the bitmap and asks it for that
 * frame. The registry is a static concurrent map shared by every caller.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.canvas.CanvasBitmap;

import java.lang.ref.WeakReference;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The {@code canvas:N@V} source scheme: a canvas bitmap's frame {@code V},
 * looked up by the bitmap's registered id {@code N}. A bitmap that is gone or
 * no longer has the requested frame renders as a failure.
 */
public final class CanvasPictures {
    public static final String PREFIX = "canvas:";

    /**
     * incrementAndGet starts ids at 1, and an id is never handed out twice.
     */
    private static final AtomicLong NEXT = new AtomicLong();

    /* Bitmaps are keyed by id but held weakly, so registration does not keep
       them alive. */
    private static final Map<Long, WeakReference<CanvasBitmap>> BITMAPS = new ConcurrentHashMap<>();

    private CanvasPictures() {
    }

    /** Registers a bitmap and hands out its process-unique canvas id. */
    public static long register(CanvasBitmap bitmap) {
        long id = NEXT.incrementAndGet();
        BITMAPS.put(id, new WeakReference<>(bitmap));
        return id;
    }

    /** The cache key for canvas {@code id}'s frame {@code version}. */
    public static String key(long id, long version) {
        return PREFIX + id + "@" + version;
    }

    static DecodedImage render(String key) {
        try {
            // A key without '@' gives -1 here, the substring below throws, and the catch returns a
            // failure.
            int at = key.indexOf('@');
            long id = Long.parseLong(key.substring(PREFIX.length(), at));
            int end = at + 1;
            while (end < key.length() && Character.isDigit(key.charAt(end))) end++;
            long version = Long.parseLong(key.substring(at + 1, end));
            WeakReference<CanvasBitmap> ref = BITMAPS.get(id);
            CanvasBitmap bitmap = ref == null ? null : ref.get();
            DecodedImage d = bitmap == null ? null : bitmap.picture(version);
            /* The bitmap has been collected: drop its stale entry (only if it
               is still this same reference). */
            if (bitmap == null && ref != null) BITMAPS.remove(id, ref);
            // The frame is re-labelled with the requested key, so suffix flags such as "#nearest"
            // still reach the image. A live bitmap without that frame also fails, but keeps its
            // entry.
            return d == null ? DecodedImage.failure(key) : d.withSrc(key);
        } catch (RuntimeException bad) {
            return DecodedImage.failure(key);
        }
    }
}
