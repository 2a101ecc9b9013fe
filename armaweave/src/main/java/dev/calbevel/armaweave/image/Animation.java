package dev.calbevel.armaweave.image;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * The frames of one animated image and their timeline. Playback is a pure
 * function of elapsed time, so a caller that falls behind repositions instead
 * of catching up.
 *
 * <p>When the decoded strip does not fit {@link #WINDOW_BYTES}, only a window
 * of frames stays resident: a producer thread re-runs the decode
 * ({@link Replay}) and refills the window ahead of the consumer, and stops once
 * nobody has asked for a frame for {@link #IDLE_MS}.
 */
public final class Animation {

    /** Frame delays below this are replaced by {@link #DEFAULT_DELAY_MS}. */
    static final int MIN_DELAY_MS = 20;
    /** Delay used for frames whose own delay is too short. */
    static final int DEFAULT_DELAY_MS = 100;

    /** Decoded frame bytes a strip may keep resident: 16 MB. */
    static final long WINDOW_BYTES = 16L * 1024 * 1024;

    /** Largest canvas, in pixels, a decoder accepts. */
    static final long MAX_CANVAS_PIXELS = Integer.MAX_VALUE - 8L;

    /**
     * Time since a frame was last asked for after which a producer waiting
     * on a full window gives up.
     */
    static final long IDLE_MS = 5_000L;

    /** Re-runs the source once for a single decode pass. */
    interface Replay {
        void run(Builder passBuilder) throws IOException;
    }

    /**
     * Takes one full-canvas frame of a pass. Returns {@code false} to abandon
     * the pass.
     */
    interface Sink {
        boolean offer(int index, int[] canvas, int width, int height);
    }

    /** One resident frame: pixels at the resize box, with its position in the strip. */
    private record Item(int index, ByteBuffer pixels) {}

    private final Replay replay;
    private final long[] ends;
    private final ArrayDeque<Item> resident = new ArrayDeque<>();
    /** Frames in one loop. */
    private final int count;
    private final int loops;
    private final int width;
    private final int height;
    private final int window;
    /** Every frame, when the first pass kept them all; otherwise null. */
    private final ByteBuffer[] whole;

    /** Last frame the consumer was given: used when no frame can be produced. */
    private ByteBuffer last;
    /** Generation of the live producer; a stale thread notices and stops. */
    private int gen;
    /** First index the live producer still intends to hand over. */
    private int next;
    /** Index the consumer waits for, so nothing before it is kept. */
    private int skipTo = -1;
    /** Whether a producer thread is running. */
    private boolean producing;
    private boolean failed;
    /** When a frame was last asked for; a producer idle that long stops. */
    private long lastUse;

    private Animation(Replay replay, List<ByteBuffer> head, long[] ends, int loops, int width, int height) {
        this.replay = replay;
        this.ends = ends;
        this.count = ends.length;
        this.loops = loops;
        this.width = width;
        this.height = height;
        // Window capacity in frames: at least two, at most the whole strip
        this.window = (int) Math.max(2L, Math.min(count, WINDOW_BYTES / Math.max(1L, (long) width * height * 4)));
        this.lastUse = System.nanoTime();
        for (int i = 0; i < head.size(); i++) resident.add(new Item(i, head.get(i)));
        this.whole = head.size() >= count ? head.toArray(new ByteBuffer[0]) : null;
        // The producer resumes right after the frames the first pass kept
        this.next = head.size() % count;
        this.last = head.get(0);
    }

    public int count() {
        return count;
    }

    public long frameBytes() {
        return (long) width * height * 4;
    }

    /** Frames currently in the ring. */
    synchronized int resident() {
        return resident.size();
    }

    /** One loop's duration. */
    public long periodMs() {
        return ends[ends.length - 1];
    }

    /** Play-through count: 0 forever, {@code n} stops after n loops. */
    public int loops() {
        return loops;
    }

    /** Whether playback has finished {@link #loops} loops at {@code elapsedMs}; after that the last frame is held. */
    public boolean finished(long elapsedMs) {
        return loops > 0 && elapsedMs >= periodMs() * loops;
    }

    /**
     * Frame due at {@code elapsedMs} after playback started. The phase depends
     * only on elapsed time, so a laggard repositions instead of catching up
     * on the ticks it missed.
     */
    public int frameAt(long elapsedMs) {
        if (elapsedMs <= 0) return 0;
        if (finished(elapsedMs)) return count - 1;
        long t = elapsedMs % periodMs();
        int lo = 0;
        int hi = ends.length - 1;
        while (lo < hi) {
            int mid = (lo + hi) >>> 1;
            if (ends[mid] > t) hi = mid;
            else lo = mid + 1;
        }
        return lo;
    }

    /** Whether {@link #frame} for this index returns without waiting. */
    public synchronized boolean has(int index) {
        return locate(index) != null;
    }

    /**
     * Decoded frame at {@code index}. When it has not been produced yet this
     * waits until it is; if the producer fails, the last frame given out is
     * returned instead.
     */
    public synchronized DecodedImage frame(String src, int index, int srcWidth, int srcHeight) {
        ByteBuffer b = locate(index);
        while (b == null && !failed) {
            try {
                wait(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
            b = locate(index);
        }
        if (b == null) b = last;
        return new DecodedImage(src, srcWidth, srcHeight, width, height, b.duplicate());
    }

    private ByteBuffer locate(int index) {
        if (whole != null) return whole[index];
        lastUse = System.nanoTime();
        for (Item it : resident) {
            if (it.index != index) continue;
            while (resident.peekFirst() != it) resident.pollFirst();
            last = it.pixels;
            if (!producing && !failed && resident.size() < window) start(next);
            notifyAll();
            return it.pixels;
        }
        if (failed) return null;
        // Inside the filling window but not arrived yet: wait until it does
        // Everything resident comes before it, so make room for it to arrive
        if (producing && Math.floorMod(index - next, count) < window) {
            resident.clear();
            notifyAll();
            return null;
        }
        // Outside it: drop the window and decode forward to the asked frame
        resident.clear();
        if (producing && index >= next) skipTo = index;
        else start(index);
        notifyAll();
        return null;
    }

    private void start(int skip) {
        gen++;
        skipTo = skip;
        next = skip;
        producing = true;
        final int g = gen;
        Thread t = new Thread(() -> produce(g), "armaweave-animation");
        t.setDaemon(true);
        t.start();
    }

    private void produce(int g) {
        boolean ok = true;
        try {
            for (;;) {
                int[] n = {0};
                replay.run(new Builder((i, canvas, w, h) -> {
                    n[0]++;
                    return offer(g, i, canvas, w, h);
                }));
                synchronized (this) {
                    if (gen != g || n[0] == 0) break;
                }
            }
        } catch (IOException | RuntimeException e) {
            ok = false;
        }
        synchronized (this) {
            if (gen == g) {
                producing = false;
                failed = !ok;
                notifyAll();
            }
        }
    }

    /**
     * Hands one frame of a pass to the window. Frames before {@code skipTo}
     * are passed over; while the window is full this waits, and abandons the
     * producer once the consumer has been gone for {@link #IDLE_MS}.
     */
    private boolean offer(int g, int index, int[] canvas, int w, int h) {
        synchronized (this) {
            if (gen != g) return false; // a newer pass has taken over
            if (skipTo >= 0 && index < skipTo) {
                next = (index + 1) % count;
                return true;
            }
        }
        ByteBuffer px = ImageDecoder.shrinkPixels(canvas, w, h, width, height);
        synchronized (this) {
            while (gen == g && resident.size() >= window) {
                long left = IDLE_MS - (System.nanoTime() - lastUse) / 1_000_000;
                if (left <= 0) {
                    // The consumer has gone: drop the producer instead of
                    // parking a decoder thread. Bumping gen retires this pass;
                    // a later request calls start() again.
                    producing = false;
                    gen++;
                    return false;
                }
                try {
                    wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
            if (gen != g) return false;
            if (skipTo >= 0 && index < skipTo) {
                next = (index + 1) % count;
                return true;
            }
            skipTo = -1;
            next = (index + 1) % count;
            resident.add(new Item(index, px));
            notifyAll();
            return true;
        }
    }

    /**
     * Collects frames and their delays into a {@link DecodedImage}; the
     * decoders push full-canvas frames without knowing anything about
     * resizing, which this owns.
     */
    static final class Builder {

        private final int maxW;
        private final int maxH;
        /** Present when this builder serves one pass of a resident strip. */
        private final Sink sink;
        private final List<ByteBuffer> frames = new ArrayList<>();
        private final List<Integer> delays = new ArrayList<>();
        private ByteBuffer first;
        private int seen;
        private int srcW, srcH, loopCount, sw, sh;
        private ColorTransform color;

        Builder(int maxW, int maxH) {
            this.maxW = maxW;
            this.maxH = maxH;
            this.sink = null;
        }

        private Builder(Sink sink) {
            this.maxW = 0;
            this.maxH = 0;
            this.sink = sink;
        }

        /** Play-through count: 0 forever, {@code n} stops after n loops. */
        void loops(int n) {
            this.loopCount = n;
        }

        /** Converts every frame's colours before anything else reads them. */
        void color(ColorTransform t) {
            this.color = t;
        }

        /**
         * One frame as full-canvas ARGB. Frames past {@link #WINDOW_BYTES} are
         * not kept; the timeline still keeps their delays.
         *
         * @return {@code false} to end the decode
         */
        boolean frame(int[] canvas, int w, int h, int delayMs) {
            int index = seen++;
            if (color != null) canvas = color.converted(canvas);
            if (sink != null) return sink.offer(index, canvas, w, h);
            if (srcW == 0) {
                srcW = w;
                srcH = h;
                int[] size = ImageDecoder.fit(w, h, maxW, maxH);
                sw = size[0];
                sh = size[1];
            }
            // The first frame is kept whatever it costs, so there is always
            // something to show
            if (index == 0 || (long) (index + 1) * sw * sh * 4 <= WINDOW_BYTES) {
                ByteBuffer px = ImageDecoder.shrinkPixels(canvas, w, h, sw, sh);
                if (first == null) first = px;
                frames.add(px);
            }
            delays.add(delayMs < MIN_DELAY_MS ? DEFAULT_DELAY_MS : delayMs);
            return true;
        }

        /**
         * @param replay re-runs the source for another pass, for a strip that
         *               outgrows the window
         */
        DecodedImage build(String src, Replay replay) {
            if (first == null) return DecodedImage.failure(src);
            DecodedImage image = new DecodedImage(src, srcW, srcH, sw, sh, first.duplicate());
            if (delays.size() > 1) {
                long[] ends = new long[delays.size()];
                long t = 0;
                for (int i = 0; i < ends.length; i++) ends[i] = t += delays.get(i);
                image.animation(new Animation(replay, frames, ends, loopCount, sw, sh));
            }
            return image;
        }
    }
}
