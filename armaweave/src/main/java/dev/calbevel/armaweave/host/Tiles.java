/*
 * Caches each layer of a frame as a grid of tiles rastered into pooled textures. pend and activate
 * turn the layers of the pending and active frames into Runs, keyed by version, scale, origin and
 * size. Runs that neither frame uses lose their tiles. On each update, every tile that a view
 * needs is marked at priority NOW, SOON or LATER. Tiles left unmarked are evicted, unless the
 * current composite saw them. The queued tiles are handed to Jobs that raster them inline or on
 * worker threads, and each finished Job comes back through complete. update or free must set the
 * pool before any tile can be dropped.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.css.Transforms;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.data.VectorArt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The tile cache of a panel's layers: each layer at one scale and origin is cut
 * into a grid of tiles rastered into pooled textures, filled by priority around
 * what is displayed.
 */
final class Tiles {
    static final int SIZE = 256, UNTILED = 512, ROUND = 64, ALIGN = 4;
/** The LATER band around what is displayed (device pixels). */
static final int INTEREST = 3000;
/** Cap on the SOON band per side, scaled by the run's scale. */
static final int SOON_MAX = 312;
/** Share of the view's larger side the SOON band grows by. */
static final float SOON_SHARE = 0.15f;
/** {@link #queue} priorities */
static final int NOW = 0, SOON = 1, LATER = 2;

    /** One layer at one scale and device x/y origin: a retained tile grid in that exact space. */
    static final class Run {
        /**
         * Every field below is a part of the Key, so a Run never changes once built; a layer
         * change produces a new Key and a new Run.
         */
        final long version;
        final float scale;
        final int x, y, w, h;
        /** the tile size, device pixels */
        final int tw, th;
        /** the tiles covering the run per axis */
        final int cols, rows;
        final OpChunk ops;
        final QuadBuffer quads;
        /** [row * cols + col] */
        final Tile[] grid;

        Run(Key k, Frame.LayerFrame layer) {
            version = k.version;
            scale = k.scale;
            x = k.x;
            y = k.y;
            w = k.w;
            h = k.h;
            var t = tileSize(w, h);
            tw = t[0];
            th = t[1];
            // Ceiling division; for example, w 1000 with tw 512 gives 2 columns.
            cols = (w + tw - 1) / tw;
            rows = (h + th - 1) / th;
            ops = layer.ops();
            quads = layer.quads();
            // Tiles are created lazily by mark, and drop sets a slot back to null.
            grid = new Tile[cols * rows];
        }

        Tile at(int col, int row) {
            return grid[row * cols + col];
        }

        /** Tiles hit testing found unpainted, as grid indices; filed as NOW by the next update. */
        int[] misses = new int[4];
        int missCount;

        void missed(int col, int row) {
            // Grows by doubling when full, so any number of misses is recorded between updates.
            if (missCount == misses.length) misses = Arrays.copyOf(misses, missCount * 2);
            misses[missCount++] = row * cols + col;
        }

        /** The pass that last filed this run's missing pictures, so it happens once per pass. */
        int picturesChecked = -1;
    }

    /** The tile grid's pixel size for a layer at its device size, pool-aligned. */
    static int[] tileSize(int w, int h) {
        // A layer thin on one axis gets longer tiles along the other; a small
        // layer is one tile. Tiles shorter than the default round up to 64, then to 4.
        var dw = SIZE;
        var dh = SIZE;
        if (w < dw) dh = UNTILED;
        if (h < dh) dw = UNTILED;
        if (w < UNTILED && h < UNTILED) dw = dh = UNTILED;
        // Example: 1000 by 100 keeps dh at 256 and sets dw to 512 because h is short, giving 512
        // by 128 tiles; 300 by 200 gets one 320 by 256 tile.
        var tw = w < dw ? Math.min(roundUp(w, ROUND), dw) : dw;
        var th = h < dh ? Math.min(roundUp(h, ROUND), dh) : dh;
        return new int[] {roundUp(tw, ALIGN), roundUp(th, ALIGN)};
    }

    private static int roundUp(int v, int step) {
        // The result is never below step, so a zero or negative v still gives one step.
        return Math.max(step, ((v + step - 1) / step) * step);
    }

    /**
     * One tile. Its texture is a pool bucket at least the tile's size; its
     * contents are whatever was rastered into it.
     */
    static final class Tile {
        final Run run;
        /** [row * run.cols + col] */
        final int index;
        final int x, y, w, h;
        TexturePool.Texture texture;
        /** the contents class the backend reported; -1 never rastered, 0 needs no texture */
        int contents = -1;
        /** the pass that last needed it: eviction spares what the frame drew */
        int pass;
        /** the composite that last touched it: eviction spares it too */
        int seen = -1;
        /** the in-flight raster filling it, when there is one */
        Job job;
        /**
         * Rastering threw. Marked, it is skipped until the layer changes, and its
         * region keeps drawing from ops.
         */
        boolean failed;

        Tile(Run run, int index) {
            this.run = run;
            this.index = index;
            var col = index % run.cols;
            var row = index / run.cols;
            x = run.x + col * run.tw;
            y = run.y + row * run.th;
            // Tiles in the last column or row are clipped to the run; for example, column 1 of a
            // 1000-wide run with tw 512 is 488 wide.
            w = Math.min(run.tw, run.w - col * run.tw);
            h = Math.min(run.th, run.h - row * run.th);
        }

        /** Holds pixels — crop it, never skip it. */
        boolean ready() {
            // Contents of 0 also count as ready, even though complete gives such a tile no
            // texture.
            return contents >= 0;
        }
    }

    /**
     * A tile's raster, possibly handed off-thread. Everything read from the run
     * is captured up front; the finished job is queued back on [done].
     */
    static final class Job implements Runnable {
        /**
         * Orders jobs by priority, then by creation order within a priority.
         */
        static final Comparator<Job> ORDER =
            Comparator.<Job>comparingInt(j -> j.need)
                .thenComparingLong(j -> j.seq);
        private final long seq = SEQ.incrementAndGet();
        private static final AtomicLong SEQ = new AtomicLong();
        final Tiles owner;
        final Tile tile;
        final TexturePool.Texture texture;
        /** the priority that filed it: 0 something displayed waits on it */
        final int need;
        private final RasterBackend backend;
        private final OpChunk ops;
        private final QuadBuffer quads;
        private final float scale;
        private final int x, y, w, h, runX, runY;
        private final Queue<Job> done;
        private final Runnable wake;
        volatile boolean stale;

        /**
         * Kept when raster throws; in that case complete looks only at failed.
         */
        int contents = RasterBackend.MIXED;
        Throwable failed;

        Job(Tiles owner, Tile tile, TexturePool.Texture texture, int need,
            Queue<Job> done, Runnable wake) {
            this.owner = owner;
            this.tile = tile;
            this.texture = texture;
            this.need = need;
            backend = owner.backend;
            ops = tile.run.ops;
            quads = tile.run.quads;
            scale = tile.run.scale;
            x = tile.x;
            y = tile.y;
            w = tile.w;
            h = tile.h;
            runX = tile.run.x;
            runY = tile.run.y;
            this.done = done;
            this.wake = wake;
        }

        @Override
        public void run() {
            // A raster whose tile was dropped meanwhile is not worth doing
            if (!stale) raster();
            // Added to done even when stale or failed, so complete always gets the job back and
            // can release its texture.
            done.add(this);
            if (wake != null) wake.run();
        }

        void raster() {
            try {
                backend.raster(texture.handle(), ops, quads, scale,
                    x, y, runX, runY);
                contents = backend.contents(texture.handle(), w, h);
            } catch (RuntimeException | LinkageError | OutOfMemoryError
                     | StackOverflowError e) {
                failed = e;
            }
        }
    }

    /** A layer at one scale and origin, until it changes. */
    private record Key(long version, float scale, int x, int y, int w, int h) {}

    private static final System.Logger LOG = System.getLogger("ArmaWeave");

    private final RasterBackend backend;
    private final ImageHost images;
    /** Woken when a displayed tile finishes rastering, so the frame can repaint. */
    private final Runnable wake;
    /** Tiles filed as NOW whose raster has not completed yet. */
    private int nowInFlight;
    /** Latched once a tile's rastering threw, so the warning is logged once per cache. */
    private boolean warned;

    /** Cached runs by key. Resolved into the active/pending slots per frame. */
    private final Map<Key, Run> runs = new HashMap<>();

    private Run[] active, pending;
    /** bumped per update(); eviction spares the tiles the drawn frames still use */
    private int pass;
    /**
     * Anything that can change the needed set — a run, a miss, the frames —
     * marks dirty; a clean repeat with the same views returns the last answer
     * without another walk.
     */
    private boolean dirty = true;

    /** the views the cache was last gathered for — a new one means new work */
    private long viewSign;

    /** Tiles rastered so far. */
    private long rastered;

    /** the per-priority queues, emptied per update() so a scroll re-files them */
    private final List<List<Tile>> queue =
        List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    /** the kept area of the layer being marked */
    private final int[] kept = new int[4];
    /** the view of the layer being marked */
    private final float[] view = new float[4];
    /** a frame was drawn since the last gather: it used whatever the cache holds */
    private boolean shownSince;

    Run[] active() {
        return active;
    }

    /** the pool tiles release their textures to */
    private TexturePool pool;

    Tiles(RasterBackend backend, ImageHost images,
          Runnable wake) {
        this.backend = backend;
        this.images = images;
        this.wake = wake;
    }

    /** Tiles rastered so far. */
    long rastered() {
        return rastered;
    }

    void pend(Frame f) {
        pending = resolve(f);
        // A pending frame replaces the old one, so runs only the old pending frame used are
        // dropped here.
        retain();
        dirty = true;
    }

    /**
     * The swap: the pending frame becomes the active one.
     */
    void activate() {
        active = pending;
        pending = null;
        retain();
        dirty = true;
        // a swap exists because a frame was just drawn — it owes the cache a gather
        shownSince = true;
    }

    /** A run for every layer (null when it has no ops or sits under a turned scroller). */
    private Run[] resolve(Frame f) {
        var layers = f.layers();
        var out = new Run[layers.size()];
        var scale = f.scale();
        // Layers under a non-translation transform get no tiles (see turned)
        var turned = turned(f);
        for (int i = 0; i < out.length; i++) {
            var l = layers.get(i);
            if (l.ops().isEmpty()) continue;
            // The scroller index is checked against the array, so a layer whose scroller is out of
            // range still gets a run.
            if (turned != null && l.scroller() >= 0 && l.scroller() < turned.length && turned[l.scroller()])
                continue;
            var x = (int) Math.floor(l.x() * scale);
            var y = (int) Math.floor(l.y() * scale);
            // The same layer at the same scale, origin and size finds its existing Run, and its
            // already rastered tiles, again.
            out[i] = runs.computeIfAbsent(new Key(l.version(), scale, x, y,
                Compositor.deviceW(l, scale), Compositor.deviceH(l, scale)), k -> new Run(k, l));
        }
        return out;
    }

    /**
     * The scrollers under a transform that is more than a translation, their own
     * or inherited from an ancestor scroller; null when there is none.
     */
    static boolean[] turned(Frame f) {
        var list = f.scrollers();
        boolean[] own = null;
        for (var slot : f.slots()) {
            if (!(slot instanceof Frame.Transform tr)) continue;
            // Transforms whose scroller is out of range are ignored.
            if (tr.scroller() < 0 || tr.scroller() >= list.size()) continue;
            // A transform its track animates is skipped
            if (tr.track() != null && tr.track().transforms()) continue;
            // The matrix is taken with an empty map; a null result counts as no turn.
            var m = tr.ref().matrix(Map.of());
            if (m != null && !Transforms.translation(m)) {
                if (own == null) own = new boolean[list.size()];
                own[tr.scroller()] = true;
            }
        }
        if (own == null) return null;
        // Walk up the parents; the depth bound stops a cyclic chain
        boolean[] out = new boolean[own.length];
        // Each scroller walks its parent chain, OR-ing in the own flags. The walk ends at a
        // scroller that is its own parent, at an index out of range, or after more steps than
        // there are scrollers. Example: scroller 2 with parent 1, where 1 is its own parent, gets
        // own[2] | own[1].
        for (int i = 0; i < out.length; i++)
            for (int s = i, p = 0; s >= 0 && s < own.length && p <= own.length && !out[i];
                 s = list.get(s).parent() == s ? -1 : list.get(s).parent(), p++)
                out[i] |= own[s];
        return out;
    }

    /**
     * Drop the retained grid of every run neither the active nor the pending
     * frame uses.
     */
    private void retain() {
        // Compared by identity, so only Runs held by the active or pending arrays are kept.
        var used = Collections.<Run>newSetFromMap(new IdentityHashMap<>());
        if (active != null) for (var r : active) if (r != null) used.add(r);
        if (pending != null) for (var r : pending) if (r != null) used.add(r);
        var it = runs.values().iterator();
        while (it.hasNext()) {
            var r = it.next();
            if (used.contains(r)) continue;
            for (var t : r.grid) if (t != null) drop(t);
            it.remove();
        }
    }

    /** Releases every tile's texture to the given pool and forgets all runs. */
    void free(TexturePool pool) {
        // Keeps the pool so that later drops release into it.
        this.pool = pool;
        for (var r : runs.values())
            for (var t : r.grid) if (t != null) drop(t);
        runs.clear();
        pending = active = null;
    }

    /**
     * Bytes of textures held by this cache, at their bucket size.
     */
    long textureBytes() {
        long n = 0;
        for (var r : runs.values())
            for (var t : r.grid) {
                if (t == null) continue;
                if (t.texture != null) n += t.texture.bytes();
                // In flight holds a bucket-sized one all the same
                if (t.job != null) n += t.job.texture.bytes();
            }
        return n;
    }

    private void drop(Tile t) {
        // Clearing the slot means the next mark of this index builds a new Tile, with no contents
        // and no failure mark.
        t.run.grid[t.index] = null;
        // Uses the pool field, which update or free must already have set.
        if (t.texture != null) pool.release(t.texture);
        t.texture = null;
        // The job still owns its texture: it will be released when it lands
        if (t.job != null) t.job.stale = true;
        t.job = null;
    }

    /**
     * Re-raster what is needed and not yet filled; true when every tile the
     * waiting frame displays is ready or failed.
     */
    boolean update(Frame shown, Frame waiting, Compositor c, Surfaces.Backend state) {
        // Taken before anything else, so the evictions and drops below release into the pool that
        // is current now.
        pool = state.pool;
        // A clean repeat with the same views answers with the last result
        var sign = shown == null ? 0 : c.viewSign(shown);
        // The early return skips marking, eviction and dispatch together. Anything that changes
        // which tiles are needed must set dirty.
        if (!dirty && sign == viewSign) return lastReady;
        viewSign = sign;
        dirty = false;
        pass++;
        // Needs are re-filed every update from the current views, never carried over
        for (var q : queue) q.clear();
        // Displayed needs first, the waiting frame's before the shown one's; ready
        // is judged on the waiting frame's displayed tiles alone
        shows.clear();
        if (waiting != null) want(waiting, pending, c, NOW);
        // shows holds the waiting frame's tiles first, so the first waitingShows entries are the
        // only ones ready() checks. With no waiting frame that count is 0, and the result is true.
        var waitingShows = shows.size();
        if (shown != null) {
            want(shown, active, c, NOW);
            // Tiles hit testing missed are displayed needs too
            misses(active);
        }
        // Then the bands around them
        for (var need = SOON; need <= LATER; need++) {
            // Bands go from nearest to farthest, and for each band waiting comes before shown.
            // Because a tile is filed only at the first need that reaches it in a pass, it stays
            // at its best priority.
            if (waiting != null) want(waiting, pending, c, need);
            if (shown != null) want(shown, active, c, need);
        }

        // Runs after marking, so the tiles marked this pass have pass equal to the current value
        // and are kept.
        evict();
        // While a waiting frame has not been shown, only displayed needs are rastered
        dispatch(state, waiting != null && !shownSince ? NOW : LATER);
        shownSince = false;
        var ready = ready(waitingShows);
        lastReady = ready;
        return ready;
    }

    /**
     * A tile that failed to raster paints from ops, so it counts as ready.
     */
    private boolean ready(int waitingShows) {
        var ready = true;
        for (var i = 0; i < waitingShows; i++)
            ready &= shows.get(i).ready() || shows.get(i).failed;
        return ready;
    }

    private boolean lastReady = true;

    /** the tiles the displayed needs touch */
    private final List<Tile> shows = new ArrayList<>();

    /** bumped once per composite, for {@link Tile#seen} */
    private int composite;

    /** Marks, at one need, the tiles each layer's view needs, grown by that need's band. */
    private void want(Frame f, Run[] rs, Compositor c, int need) {
        if (rs == null) return;
        var layers = f.layers();
        for (var i = 0; i < rs.length && i < layers.size(); i++) {
            var run = rs[i];
            // Layers without a run, and layers that kept() rejects, are skipped; kept() also fills
            // [kept], which mark clips against.
            if (run == null || !Compositor.kept(f, layers.get(i), kept)) continue;
            c.viewIn(f, layers.get(i), view);
            var s = run.scale;
            var x0 = (int) Math.floor(view[0] * s);
            var y0 = (int) Math.floor(view[1] * s);
            var x1 = (int) Math.ceil((view[0] + view[2]) * s);
            // The view is in layer units, and multiplying by the run's scale gives device pixels,
            // rounded outward.
            var y1 = (int) Math.ceil((view[1] + view[3]) * s);
            // NOW is the view itself, SOON a share of the view deep (capped),
            // LATER the whole interest band
            var grow = need == NOW ? 0
                : need == SOON ? (int) Math.min(SOON_MAX * s, Math.max(x1 - x0, y1 - y0) * SOON_SHARE)
                : INTEREST;
            mark(run, x0 - grow, y0 - grow, x1 + grow, y1 + grow, need);
        }
    }

    /** Marks every tile of the run overlapping the rectangle, clipped to the run and to [kept]. */
    private void mark(Run run, int x0, int y0, int x1, int y1, int need) {
        x0 = Math.max(x0, Math.max(run.x, kept[0]));
        y0 = Math.max(y0, Math.max(run.y, kept[1]));
        x1 = Math.min(x1, Math.min(run.x + run.w, kept[0] + kept[2]));
        y1 = Math.min(y1, Math.min(run.y + run.h, kept[1] + kept[3]));
        // Nothing is marked when the rectangle lies outside the run or the kept area.
        if (x1 <= x0 || y1 <= y0) return;
        var c0 = (x0 - run.x) / run.tw;
        // x1 is exclusive, hence the minus one. Example: with run.x 0 and tw 512, x0 100 and x1
        // 600 give columns 0 through 1.
        var c1 = (x1 - 1 - run.x) / run.tw;
        var r0 = (y0 - run.y) / run.th;
        var r1 = (y1 - 1 - run.y) / run.th;
        for (var r = r0; r <= r1; r++)
            for (var col = c0; col <= c1; col++) mark(run, r * run.cols + col, need);
    }

    /** Marks one tile: filed at the first need reaching it this pass; NOW also records it as shown. */
    private void mark(Run run, int index, int need) {
        var t = run.grid[index];
        if (t == null) t = run.grid[index] = new Tile(run, index);
        if (t.pass != pass) {
            t.pass = pass;
            // Tiles that are ready, in flight or failed are kept from eviction by the pass stamp
            // but are not queued.
            if (!t.ready() && t.job == null && !t.failed) queue.get(need).add(t);
        }
        // Added every time NOW reaches the tile, so the same tile can appear more than once in
        // shows.
        if (need == NOW) shows.add(t);
    }

    /**
     * Files the tiles hit testing missed as displayed needs.
     */
    private void misses(Run[] forest) {
        if (forest == null) return;
        for (var run : forest) {
            if (run == null) continue;
            for (var i = 0; i < run.missCount; i++)
                mark(run, run.misses[i], NOW);
            // Cleared once filed; a miss recorded later waits for the next update.
            run.missCount = 0;
        }
    }

    /**
     * Hit testing reached a tile with no pixels: it is filed on the next update.
     */
    void missed(Run run, int col, int row) {
        run.missed(col, row);
        // Makes sure the next update does not return early with the old answer.
        dirty = true;
    }

    /**
     * Release the tiles neither this pass nor the current composite used.
     */
    private void evict() {
        for (var r : runs.values())
            for (var t : r.grid)
                if (t != null && t.pass != pass && t.seen != composite) drop(t);
    }

    /** Starts one composite: returns its number, for {@link Tile#seen}. */
    int composing() {
        return ++composite;
    }

    /** Rasters the queued tiles of every need up to [last], in need order. */
    private void dispatch(Surfaces.Backend state, int last) {
        var threads = backend.rastersOffThread();
        // Needs left undispatched must be gathered again by the next update
        if (last < LATER) dirty = true;
        for (var need = 0; need <= last; need++)
            for (var t : queue.get(need)) {
                var run = t.run;
                // Speculative tiles stop once a new texture would not fit beside those in use
                if (need > NOW && state.pool.inUse() + 4L * run.tw * run.th > state.pool.cap()) break;
                // A run's missing pictures are requested once per pass
                if (images != null && run.picturesChecked != pass) {
                    run.picturesChecked = pass;
                    wantMissing(run, images);
                }
                // Only NOW jobs carry wake, so only a displayed tile that lands asks for a
                // repaint.
                var job = new Job(this, t, state.pool.acquire(run.tw, run.th), need, state.done, need == NOW ? wake : null);
                t.job = job;
                // Paired with the decrement in complete, which runs for every job, stale or not.
                if (need == NOW) nowInFlight++;
                if (threads) RasterWorkers.submit(job);
                else {
                    // Without worker threads the raster runs here, and complete runs before the
                    // next tile is dispatched.
                    job.raster();
                    complete(job, state.pool);
                }
            }
    }

    /** A finished job: point its tile at the texture, or mark why it could not. */
    void complete(Job j, TexturePool pool) {
        if (j.need == NOW) nowInFlight--;
        var t = j.tile;
        // A tile dropped while it was rastering returns its texture: nothing else
        // holds it
        if (j.stale || t.job != j) {
            pool.release(j.texture);
            return;
        }
        t.job = null;
        dirty = true;
        // Counts failed rasters as well as successful ones.
        rastered++;
        if (j.failed != null) {
            pool.release(j.texture);
            // failed stays set until the tile is dropped, since mark never queues a failed tile.
            t.failed = true;
            if (!warned) LOG.log(System.Logger.Level.WARNING,
                "a tile failed to raster; it is drawn from its ops", j.failed);
            warned = true;
            return;
        }
        t.contents = j.contents;
        // With contents 0 the tile is ready but holds no texture, and it draws without one.
        if (t.contents == RasterBackend.EMPTY) pool.release(j.texture);
        else t.texture = j.texture;
        // A tile can read a picture's pixels — and the picture may not be here yet
        if (images != null) wantMissing(t.run, images);
    }

    int nowInFlight() {
        return nowInFlight;
    }

    /** Requests every picture a run's ops draw that the host does not have. */
    private static void wantMissing(Run run, ImageHost images) {
        for (var ref : run.ops.refs())
            if (ref instanceof ImageRef i && !images.has(i)) images.want(i);
    }


    /**
     * Drop the cached tiles a re-uploaded picture touches, so they re-raster
     * from the new pixels. Returns true when any tile was dropped.
     */
    boolean invalidate(String key) {
        var any = false;

        // Only runs whose refs include the picture are searched for its draw bounds.
        for (var run : runs.values()) {
            if (!draws(run.ops, key)) continue;
            var r = pictureArea(run.ops, key);
            // The ref is present but no image draw matched, so a very large rectangle is used.
            if (r[0] > r[2])
                // No bounds were found: treat the whole run as touched
                r = new float[] {-8.5070587E37f, -8.5070587E37f, 8.5070587E37f, 8.5070587E37f};
            // One device pixel of margin around the picture's bounds
            var x0 = (int) (Math.floor(r[0] * run.scale) - 1);
            var y0 = (int) (Math.floor(r[1] * run.scale) - 1);
            var x1 = (int) (Math.ceil(r[2] * run.scale) + 1);
            var y1 = (int) (Math.ceil(r[3] * run.scale) + 1);
            for (var t : run.grid)
                if (t != null && t.x < x1 && t.y < y1
                    && t.x + t.w > x0 && t.y + t.h > y0) {
                    drop(t);
                    any = true;
                }
        }
        // update() must run again before the next frame reads the changed set
        dirty |= any;
        return any;
    }

    private static boolean draws(OpChunk ops, String key) {
        for (var ref : ops.refs()) if (ref instanceof ImageRef i && i.key().equals(key)) return true;
        return false;
    }

    /** The bounds of every draw of the picture, in layer units; empty (min > max) when there is none. */
    private static float[] pictureArea(OpChunk ops, String key) {
        // Starts empty, with min above max, so any image draw replaces it.
        var b = new float[] {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        ops.replay(new PictureArea(key, b));
        return b;
    }

    private static final class PictureArea implements OpChunk.Visitor {
        private final String key;
        private final float[] out;

        PictureArea(String key, float[] out) {
            this.key = key;
            this.out = out;
        }

        @Override
        public void image(ImageRef ref, float x, float y, float w, float h,
                          float u0, float v0, float u1, float v1, float radius) {
            if (!ref.key().equals(key)) return;
            // Taking min and max of both ends keeps a draw with negative width or height inside
            // the bounds.
            out[0] = Math.min(out[0], Math.min(x, x + w)); out[1] = Math.min(out[1], Math.min(y, y + h));
            out[2] = Math.max(out[2], Math.max(x, x + w)); out[3] = Math.max(out[3], Math.max(y, y + h));
        }

        /**
         * Draws other than images leave the bounds as they are.
         */
        @Override public void rect(float x, float y, float w, float h, int c) {}
        @Override public void roundRect(float x, float y, float w, float h,
                                        float tl, float tr, float br, float bl, int c) {}
        @Override public void stroke(float x, float y, float w, float h, float f, float s, int c) {}
        @Override public void line(float x1, float y1, float x2, float y2, float s, int c) {}
        @Override public void circle(float x, float y, float r, int c) {}
        @Override public void glyph(int p, int a, int b, int c, int d, float x, float y, float w, float h, int col) {}
        @Override public void vector(VectorArt vector, float x, float y, float w, float h) {}
        @Override public void clip(float x, float y, float w, float h, float radius) {}
        @Override public void unclip() {}
        @Override public void opacity(float alpha) {}
        @Override public void unopacity() {}
        @Override public void tweenFill(String id, float fx, float fy, float fw, float fh, float[] r, int color, float sec) {}
        @Override public void tweenKnob(String id, float fx, float fy, float fw, float fh, boolean horizontal, int group, int fill, int knob, float sec) {}
    }

    /** Ready tiles: the total, then a count per contents class. */
    long[] counts() {
        var out = new long[4];
        for (var run : runs.values()) {
            for (var tile : run.grid) {
                if (tile == null || !tile.ready()) continue;
                out[0] +=1;
                // A tile whose contents class is c lands in slot 1 + c; tiles with no contents
                // yet, -1, were skipped above.
                out[1 + tile.contents] +=1;
            }
        }
        return out;
    }
}
