/*
 * Replays recorded layer events against a GPU device. Each pushed layer gets its own offscreen
 * target, which is composited into its parent when it pops. Events are queued with note, replayed
 * one by one through run after start, and ended by finish. Open levels form a stack above a root
 * level that wraps the caller's target. Every intermediate texture comes from take and goes back
 * through give, which track loans in an identity map so close can return anything still out.
 * Filter steps, clip and mask coverages and blend modes each become one or more device passes
 * whose parameters EffectMath builds.
 */
package dev.calbevel.armalib.ui.surface;

import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.fx.BlurPasses;
import dev.calbevel.armaweave.fx.BoxShapes;
import dev.calbevel.armaweave.fx.EffectMath;
import dev.calbevel.armaweave.host.RasterBackend;
import dev.calbevel.armaweave.host.TexturePool;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Runs layer effects (filters, backdrop filters, clips, masks and blending) as separate
 * full-resolution passes into textures borrowed from a {@link TexturePool}, each returned
 * as soon as the next pass has read it. The geometry and pass parameters come from
 * {@link EffectMath}; this class only drives the device.
 */
final class LayerEffects<T> {

    /** The GPU operations the effect passes need. */
    interface Device<T> {
        T make(int width, int height);
        int width(T texture);
        int height(T texture);
        void clear(T target);
        void free(T target);
        /** Run one pass into the destination, reading up to two source textures. */
        void pass(T dst, float[] params, T src, T src2, boolean blend);
        /** Copy the source pixels inside the given screen rectangle into the destination. */
        void copy(T src, EffectMath.Area srcArea, T dst, EffectMath.Area dstArea,
                  int x0, int y0, int x1, int y1);
        /** Make subsequent draws land on this target at this area. */
        void aim(T target, EffectMath.Area clip);
        /** Upload RGBA8 pixels into the target. */
        void upload(T target, int width, int height, ByteBuffer rgba);
    }

    /** One recorded layer event: its position, kind and layer. */
    record Event(int at, int kind, RasterBackend.Layer layer) {
    }

    /**
     * Event kinds: run sends CLIP and MASK to cover, and treats POP and any other value as a pop.
     */
    static final int PUSH = 0;
    static final int CLIP = 1;
    static final int MASK = 2;
    static final int POP = 3;

    private final Device<T> device;
    private final boolean yUp;
    /** This instance's pooled textures. */
    private final TexturePool pool;
    /** Targets currently on loan from the pool. */
    private final Map<T, TexturePool.Texture> leased = new IdentityHashMap<>();
    /**
     * Kept in recording order until forget or close; events() hands out this live list, not a
     * copy.
     */
    private final List<Event> events = new ArrayList<>();
    /**
     * Stack of open levels with the top at the head; when it is empty, drawing lands on root.
     */
    private final ArrayDeque<Level> levels = new ArrayDeque<>();
    private Level root;
    /**
     * Staging buffer for coverage uploads, grown on demand and reused; see coverage.
     */
    private ByteBuffer coverageBytes;

    @SuppressWarnings("unchecked")
    LayerEffects(Device<T> device, boolean yUp) {
        this.device = device;
        this.yUp = yUp;
        // The budget is POOL_BYTES, 96L << 20 or 100,663,296 bytes. The pool deals in untyped
        // handles, so the adapter casts back to T when freeing, which is why the constructor
        // suppresses unchecked warnings.
        this.pool = new TexturePool(
                new TexturePool.Targets() {
                    public Object target(int w, int h) {
                        return device.make(w, h);
                    }

                    public void free(Object t) {
                        device.free((T) t);
                    }
                },
                POOL_BYTES);
        // Blur intermediates are borrowed through take and give, so they are cleared, tracked in
        // leased and returned by close like any other target. Blur passes never use a second
        // source or device blending.
        this.blurs = new BlurPasses<>(
                new BlurPasses.Ops<T>() {
                    public T take(int w, int h) {
                        return LayerEffects.this.take(w, h);
                    }

                    public void give(T t) {
                        LayerEffects.this.give(t);
                    }

                    public void pass(T dst, float[] params, T src) {
                        device.pass(dst, params, src, null, false);
                    }

                    public int texW(T t) {
                        return device.width(t);
                    }

                    public int texH(T t) {
                        return device.height(t);
                    }
                }, yUp);
    }

    boolean any() {
        return !events.isEmpty();
    }

    List<Event> events() {
        return events;
    }

    /**
     * Drops the recorded events without touching any open level or texture.
     */
    void forget() {
        events.clear();
    }

    /** Queue one event. */
    void note(int at, int kind, RasterBackend.Layer layer) {
        events.add(new Event(at, kind, layer));
    }

    /** Copy a {@link RasterBackend.Layer}, including its masks and place. */
    static RasterBackend.Layer copy(RasterBackend.Layer l) {
        // Arrays are cloned and lists copied, so later edits to the source layer don't reach this
        // copy.
        var c = new RasterBackend.Layer();
        c.x = l.x;
        c.y = l.y;
        c.w = l.w;
        c.h = l.h;
        c.opacity = l.opacity;
        c.blend = l.blend;
        c.filter = List.copyOf(l.filter);
        c.backdrop = List.copyOf(l.backdrop);
        c.box = l.box == null ? null : l.box.clone();
        c.radii = l.radii == null ? null : l.radii.clone();
        c.radiiXY = l.radiiXY == null ? null : l.radiiXY.clone();
        c.shape = l.shape == null ? null : l.shape.clone();
        c.localBox = l.localBox == null ? null : l.localBox.clone();
        var parts = new ArrayList<RasterBackend.Layer.Part>();
        // Each mask part is rebuilt carrying only its luminance flag and op.
        for (var m : l.masks) {
            var q = new RasterBackend.Layer.Part();
            q.luminance = m.luminance;
            q.op = m.op;
            parts.add(q);
        }
        c.masks = parts;
        // The place is copied into the new layer's own place object rather than shared.
        c.place.set(l.place);
        return c;
    }

    /** The coverage pass's placement: the layer's place, unclipped and fully opaque. */
    static RasterBackend.Place cover(RasterBackend.Layer l) {
        var p = new RasterBackend.Place();
        p.set(l.place);
        p.clipW = -1;
        p.opacity = 1;
        return p;
    }

    /** Open a pass: the root level is where drawing outside any layer lands. */
    void start(T target, EffectMath.Area area) {
        // Any levels still open are dropped here without returning their textures; finish returns
        // them, so it belongs before the next start.
        levels.clear();
        root = new Level(target, area);
        device.aim(target, area);
    }

    /** Apply one recorded layer event. */
    void run(Event e) {
        switch (e.kind()) {
            case PUSH -> push(e.layer());
            case CLIP, MASK -> cover(e.kind() == MASK);
            default -> pop(e.layer());
        }
    }

    /** Return the textures of every level still open. */
    void finish() {
        // A level can hold a layer target, a clip coverage and any number of mask coverages, and
        // all of them go back. The root target belongs to the caller and is never given back.
        while (!levels.isEmpty()) {
            var l = levels.pop();
            give(l.target);
            if (l.clip != null) give(l.clip);
            for (var m : l.masks) give(m);
        }
        root = null;
    }

    /** Release every target and empty the pool. */
    void close() {
        finish();
        events.clear();
        // The keys are copied first because give removes entries from leased while the loop runs.
        // This catches anything still on loan that no level holds.
        for (var t : List.copyOf(leased.keySet())) give(t);
        pool.clear();
    }

    private T take(int w, int h) {
        // A pooled texture may be a reused one, so it is cleared before use. Every texture
        // returned here must later pass through give.
        var texture = pool.acquire(w, h);
        @SuppressWarnings("unchecked")
        T t = (T) texture.handle();
        leased.put(t, texture);
        device.clear(t);
        return t;
    }

    private void give(T t) {
        // When t is not a current loan, it is freed directly on the device rather than released to
        // the pool.
        var texture = leased.remove(t);
        if (texture != null) pool.release(texture);
        else device.free(t);
    }

    /** The pool's current size in bytes. */
    long bytes() {
        return pool.bytes();
    }

    /** One open effect level: where its descendants paint. */
    private final class Level {
        final T target;
        final EffectMath.Area area;
        /** Clip coverage, multiplied in at pop. */
        T clip;
        final List<T> masks = new ArrayList<>();

        Level(T target, EffectMath.Area area) {
            this.target = target;
            this.area = area;
        }
    }

    /** Byte budget of the texture pool. */
    private static final long POOL_BYTES = 96L << 20;

    /**
     * Pairs a screen rectangle with the backing texture's own width and height, as the EffectMath
     * parameter builders expect.
     */
    private EffectMath.Area area(int x, int y, int w, int h, T t) {
        return new EffectMath.Area(x, y, w, h, device.width(t), device.height(t));
    }

    private EffectMath.Area area(EffectMath.Area a, T t) {
        return area(a.x(), a.y(), a.w(), a.h(), t);
    }

    private Level current() {
        // Root answers when no layer is open, so popping the outermost layer composites into the
        // caller's target.
        return levels.isEmpty() ? root : levels.peek();
    }

    private void push(RasterBackend.Layer layer) {
        var parent = current();
        // Zero or negative sizes are clamped to one pixel, so take never asks for an empty
        // texture.
        int w = Math.max(1, layer.w);
        int h = Math.max(1, layer.h);
        var t = take(w, h);
        var a = area(layer.x, layer.y, w, h, t);
        int[] b = layer.box;
        // Backdrop filter: grab what lies below the box, filter it, and draw it into the
        // new layer through the box's shape coverage.
        if (!layer.backdrop.isEmpty() && b != null && b[2] > 0 && b[3] > 0) {
            var bt = take(b[2], b[3]);
            var ba = area(b[0], b[1], b[2], b[3], bt);
            // The part of the box inside the parent's area: the only part that can be read.
            var pa = parent.area;
            // Example: a box at x 10 with width 50, over a parent area at x 0 with width 40, gives
            // x0 10 and x1 40, so only 30 columns are copied.
            int x0 = Math.max(b[0], pa.x()), y0 = Math.max(b[1], pa.y());
            int x1 = Math.min(b[0] + b[2], pa.x() + pa.w());
            int y1 = Math.min(b[1] + b[3], pa.y() + pa.h());
            // The copy happens before the new level is pushed and aimed, so it reads the parent's
            // pixels as drawn so far.
            if (x1 > x0 && y1 > y0) device.copy(parent.target, pa, bt, ba, x0, y0, x1, y1);
            // Filtered with edge set to true, the only caller that sets it.
            bt = steps(bt, ba, layer.backdrop, true);
            if (x1 > x0 && y1 > y0) {
                // The shape coverage spans only the readable overlap and is uploaded as RGBA with
                // every channel carrying the alpha.
                var ct = take(x1 - x0, y1 - y0);
                device.upload(ct, x1 - x0, y1 - y0, coverage(BoxShapes.backdropAlpha(
                        layer, x0, y0, x1 - x0, y1 - y0), x1 - x0, y1 - y0));
                var ca = area(x0, y0, x1 - x0, y1 - y0, ct);
                var q = EffectMath.cut(yUp, a, x0, y0, x1, y1, area(ba, bt), ca);
                // Blends the filtered backdrop, masked by the coverage, into the new layer; both
                // temporaries go back right after.
                device.pass(t, q, bt, ct, true);
                give(ct);
            }
            give(bt);
        }
        // The new level becomes current, and later draws land on it until its pop.
        levels.push(new Level(t, a));
        device.aim(t, a);
    }

    /** Open a clip or mask coverage target on the current level and draw into it. */
    private void cover(boolean mask) {
        var l = levels.peek();
        // A clip or mask with no open layer is ignored.
        if (l == null) return;
        // Coverage targets match the level's area so they line up pixel for pixel at pop.
        var t = take(l.area.w(), l.area.h());
        // Masks accumulate in recording order, which masks() folds in reverse.
        if (mask) l.masks.add(t);
        else l.clip = t;
        device.aim(t, area(l.area, t));
    }

    private void pop(RasterBackend.Layer layer) {
        // A pop with no matching push does nothing.
        if (levels.isEmpty()) return;
        var l = levels.pop();
        var a = l.area;
        // The order at pop is filters, then clip coverage, then masks. Each step gives back its
        // input and yields a fresh target.
        T t = steps(l.target, a, layer.filter, false);
        if (l.clip != null) t = multiply(t, a, l.clip, false);
        if (!l.masks.isEmpty()) t = masks(t, a, l.masks, layer.masks);
        var parent = current();
        var pa = parent.area;
        // Composite only where the layer overlaps the parent, narrowed by the place's clip.
        int x0 = Math.max(a.x(), pa.x()), y0 = Math.max(a.y(), pa.y());
        int x1 = Math.min(a.x() + a.w(), pa.x() + pa.w());
        int y1 = Math.min(a.y() + a.h(), pa.y() + pa.h());
        var place = layer.place;
        if (place.clipped()) {
            // Example: an overlap from 0 to 100 with a place clip starting at 20 and 50 wide
            // narrows to 20 to 70. The float clip bounds are truncated by the int casts.
            x0 = Math.max(x0, (int) place.clipX);
            y0 = Math.max(y0, (int) place.clipY);
            x1 = Math.min(x1, (int) (place.clipX + place.clipW));
            y1 = Math.min(y1, (int) (place.clipY + place.clipH));
        }
        // Opacity is clamped to 0..1, so 1.5 draws at 1 and -0.2 at 0.
        float opacity = Math.max(0f, Math.min(1f, layer.opacity));
        // Normal blending draws straight onto the parent; other modes need a copy of what
        // lies below.
        if (x1 > x0 && y1 > y0 && layer.blend == Effects.Blend.NORMAL) {
            var q = EffectMath.copy(yUp, pa, x0, y0, x1, y1, area(a, t), opacity);
            // With device blending on, the layer is composited straight over the parent.
            device.pass(parent.target, q, t, null, true);
        } else if (x1 > x0 && y1 > y0) {
            // The parent's pixels under the overlap are copied out because the blend pass reads
            // them as its second source while writing into the parent; device blending stays off.
            var below = take(x1 - x0, y1 - y0);
            var ba = area(x0, y0, x1 - x0, y1 - y0, below);
            device.copy(parent.target, pa, below, ba, x0, y0, x1, y1);
            var q = EffectMath.blend(yUp, pa, x0, y0, x1, y1, area(a, t), ba, opacity, layer.blend);
            device.pass(parent.target, q, t, below, false);
            give(below);
        }
        // The layer's target is returned whether or not anything overlapped, and the parent is
        // aimed again so later draws land there.
        give(t);
        device.aim(parent.target, pa);
    }

    /**
     * Fold the mask coverages together from the last to the first, then multiply the
     * result onto the source once.
     */
    private T masks(T src, EffectMath.Area a, List<T> covers, List<RasterBackend.Layer.Part> parts) {
        T acc = null;
        for (int i = covers.size() - 1; i >= 0; i--) {
            var c = covers.get(i);
            // When there are fewer parts than covers, a fresh default Part stands in.
            var part = i < parts.size() ? parts.get(i) : new RasterBackend.Layer.Part();
            var d = take(a.w(), a.h());
            var da = area(a, d);
            // The first pass has no accumulator yet, so it reads the cover as both sources and is
            // told not to combine. Later passes combine the cover with the running result. Example
            // with three covers: index 2 alone, then 1 with that result, then 0.
            var q = EffectMath.cover(yUp, da, part.luminance, part.op, acc != null);
            device.pass(d, q, c, acc == null ? c : acc, false);
            // Each cover and each superseded accumulator goes back as soon as it has been read.
            give(c);
            if (acc != null) give(acc);
            acc = d;
        }
        // Emptied because every cover in it has been returned.
        covers.clear();
        // pop only calls this with masks present, so the loop has run at least once and acc is
        // set.
        return multiply(src, a, acc, false);
    }

    /** Spread an alpha coverage into all four RGBA channels, flipping rows when y is up. */
    private ByteBuffer coverage(byte[] alpha, int w, int h) {
        // Four bytes per pixel; alpha is read row-major, w by h.
        int bytes = w * h * 4;
        if (coverageBytes == null || coverageBytes.capacity() < bytes) {
            // The buffer only grows, so it is reused across passes.
            coverageBytes = ByteBuffer.allocateDirect(bytes);
        }
        var buf = coverageBytes;
        // The absolute puts below leave the position alone; the limit marks how many bytes are in
        // use.
        buf.clear().limit(bytes);
        for (int y = 0; y < h; y++) {
            // Example with w 2, h 3 and y up: source row 0 starts at byte 2*2*4 = 16, the start of
            // the last row.
            int row = (yUp ? h - 1 - y : y) * w * 4;
            for (int x = 0; x < w; x++) {
                byte c = alpha[y * w + x];
                buf.put(row + x * 4, c).put(row + x * 4 + 1, c)
                   .put(row + x * 4 + 2, c).put(row + x * 4 + 3, c);
            }
        }
        return buf;
    }

    /** Multiply the source by a coverage texture; both inputs are returned to the pool. */
    private T multiply(T src, EffectMath.Area a, T coverage, boolean luminance) {
        // The result is a fresh target of the area's size, owned by the caller, who must give it
        // back.
        var d = take(a.w(), a.h());
        var q = EffectMath.mask(yUp, area(a, d), area(a, src), area(a, coverage), luminance);
        device.pass(d, q, src, coverage, false);
        give(coverage);
        give(src);
        return d;
    }

    /** Apply a filter list to a buffer, one pass per step. */
    private T steps(T src, EffectMath.Area a, List<Effects.Step> steps, boolean edge) {
        for (var s : steps) {
            // Each branch consumes src and leaves src pointing at the new result.
            if (s instanceof Effects.Blur b) {
                src = blur(src, a, b.std(), edge, false);
            } else if (s instanceof Effects.Matrix m) {
                var d = take(a.w(), a.h());
                var q = EffectMath.matrix(yUp, area(a, d), area(a, src), m.m());
                device.pass(d, q, src, null, false);
                give(src);
                src = d;
            } else if (s instanceof Effects.Shadow sh) {
                // The shadow's blur runs with alpha set; the pass then reads the original and the
                // blurred copy together.
                var shade = blur(src, a, sh.std(), false, true);
                var d = take(a.w(), a.h());
                device.pass(d, shadow(area(a, d), area(a, src), area(a, shade), sh), src, shade, false);
                // A blur too small to matter returns the source itself, which must not be
                // returned twice.
                if (shade != src) give(shade);
                give(src);
                src = d;
            }
        }
        return src;
    }

    /**
     * The shadow pass parameters: the whole-pixel part of the offset comes from
     * {@link EffectMath#shadow}, and a fractional part interpolates the offset
     * parameters toward the next whole offset.
     */
    private float[] shadow(EffectMath.Area d, EffectMath.Area src, EffectMath.Area shade, Effects.Shadow sh) {
        // floor keeps the fraction non-negative: dx 2.25 gives ix 2 and fx 0.25, and dx -1.5 gives
        // ix -2 and fx 0.5.
        int ix = (int) Math.floor(sh.dx()), iy = (int) Math.floor(sh.dy());
        float fx = sh.dx() - ix, fy = sh.dy() - iy;
        float[] p = EffectMath.shadow(yUp, d, src, shade, ix, iy, sh.color());
        if (fx != 0 || fy != 0) {
            // A second parameter set at the next whole offset on both axes; only entries 20 and 21
            // are interpolated, by fx and fy respectively.
            float[] q = EffectMath.shadow(yUp, d, src, shade, ix + 1, iy + 1, sh.color());
            p[20] += fx * (q[20] - p[20]);
            p[21] += fy * (q[21] - p[21]);
        }
        return p;
    }

    /** One blur; returns the source itself when the kernel would move nothing. */
    private T blur(T src, EffectMath.Area a, float std, boolean edge, boolean alpha) {
        // sigma comes from the step's std through EffectMath, and a radius below one pixel skips
        // the passes entirely.
        float sigma = EffectMath.sigma(std);
        if (EffectMath.radius(sigma) < 1) return src;
        return blurs.blur(src, area(a, src), sigma, edge, alpha);
    }

    /** The blur passes, run through this instance's pool and device. */
    private final BlurPasses<T> blurs;
}
