/*
 * Renders element effects through a stack of offscreen levels. Opening a level pushes either a
 * kept target or a fresh one taken from Ops, and may seed the fresh one with a backdrop cut from
 * the parent, then blurred, clipped and masked by a static cut. Closing pops the level, runs
 * filter steps, clip coverage and masks over it, and may store the result in the kept store. It
 * then composites the result into the parent with shape cut, opacity and blend, and redirects
 * drawing back to the parent. Every temporary target is taken from Ops and given back once, unless
 * the kept store holds it. Opens and closes must balance, begin/end bracket a keep run, and passes
 * counts every program pass.
 */
package dev.calbevel.armaweave.fx;

import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.gpu.FrameOwners;

import java.util.ArrayDeque;
import java.util.List;

/**
 * The backend-independent effect DAG logic: the open/close level stack, backdrop cut + blur, kept
 * temporal inputs, the static cache, masks, clips, and compositing, expressed over {@link EffectMath}
 * plans and per-pass {@link Ops}.
 */
public final class EffectPasses<T> {
    /** The native-target operations one render path supplies; everything else is shared. */
    public interface Ops<T> {
        /**
         * Passed into every EffectMath plan and into BlurPasses, so one flag decides the vertical
         * orientation of all passes.
         */
        boolean yUp();
        /** The bottom-most level — the surface itself. */
        Level<T> root();
        /**
         * Paired with give: every target obtained here is handed back through give, except targets
         * that a kept entry now owns.
         */
        T take(int w, int h);
        void give(T t);
        int texW(T t);
        int texH(T t);
        /** One program pass into {@code dst}, sampling {@code src} and optionally a second input. */
        void pass(T dst, float[] params, T src, T fg, boolean alpha);
        /** Copies the region {@code (x0,y0)-(x1,y1)} between targets. */
        void copy(T src, EffectMath.Area sa, T dst, EffectMath.Area da, int x0, int y0, int x1, int y1);
        /**
         * Writes the alpha bytes of a Cut into the target over the given area; cut() uses it
         * before sampling that target as the second input.
         */
        void upload(T target, EffectMath.Area a, byte[] alpha);
        void reference(T target, EffectMath.Area a, Effects.Reference r);
        /**
         * Points subsequent drawing at the target; open calls it for the new level and close calls
         * it for the parent.
         */
        void into(T target, EffectMath.Area a);
        /** Alpha-cover one clip (or mask, when {@code mask >= 0}) into {@code cov}. */
        void cover(T cov, EffectMath.Area a, Closing c, int mask);
        void backdropClip(T cov, EffectMath.Area a, Opening o, int i);
    }

    /** A pluggable blur. */
    public interface Blur<T> {
        /** Blurs {@code src} over the area {@code a}. */
        T blur(T src, EffectMath.Area a, float std, boolean edge, boolean alpha);
    }

    /**
     * When kept is true the target belongs to the kept store, so reset and close must not give it
     * back.
     */
    public record Level<T>(T target, EffectMath.Area area, boolean kept) {
        public Level(T target, EffectMath.Area area) {
            this(target, area, false);
        }
    }

    /** The geometry, backdrop and cache keys of an opening level. */
    public interface Opening {
        int x();
        int y();
        int w();
        int h();

        /** The backdrop-filter chain of this element. */
        List<Effects.Step> backdrop();
        /** The region under the element in physical pixels, or {@code null} for no backdrop. */
        int[] box();

        /** The static cut for the backdrop region {@code (x0,y0)-(x1,y1)}, or {@code null}. */
        Cut cut(int x0, int y0, int x1, int y1);

        /** The number of clips applied to the backdrop. */
        int backdropClips();
        /** The key of a kept level to draw into instead of a fresh target; {@code null} = none. */
        default Object reuse() { return null; }
        /** The key the backdrop cut is kept under; {@code null} = don't keep. */
        default Object backdropKey() { return null; }
        /** The previously kept entry to drop before opening a new level; {@code null} = none. */
        default Object was() { return null; }
        /** The previously kept backdrop-cut entry to drop before cutting a new one; {@code null} = none. */
        default Object backdropWas() { return null; }
    }

    /** A box in parent coordinates and its alpha coverage. */
    public record Cut(int[] box, byte[] alpha) {
    }

    /** The subtree clip and styling a close applies. */
    public interface Closing {
        List<Effects.Step> filter();
        boolean hasClip();
        int maskCount();
        boolean maskLuminance(int i);
        int maskOp(int i);
        /** An extra clip rect {@code (x0,y0,x1,y1)} in parent coordinates for the composite, or
         * {@code null}. */
        int[] cut();
        BoxShapes.Shaped shaped();
        float opacity();
        Effects.Blend blend();
        /** The static cache entry key ({@code null} = don't cache). */
        default Object key() { return null; }
    }

    private final Ops<T> ops;
    private final boolean yUp;
    /**
     * Open levels, innermost first through push/peek; the root never enters the deque.
     */
    private final ArrayDeque<Level<T>> levels = new ArrayDeque<>();
    private final Blur<T> blur;
    /** Kept results; may borrow an external store through {@link #owners}. */
    private final Kept<T> kept = new Kept<>();
    /**
     * When off, all cache keys are ignored, begin/end do nothing, and every result is released
     * after use.
     */
    private boolean keeping = true;
    /**
     * True only with a supplied blur, which then counts one pass per call; BlurPasses instead
     * counts each internal pass through the wrapping Ops.
     */
    private final boolean ownBlur;
    /** Logical passes run. */
    private long passes;
    private long backdropsKept;
    /**
     * Fetched lazily from Ops and cached until reset.
     */
    private Level<T> root;

    public EffectPasses(Ops<T> ops) {
        this.ops = ops;
        this.yUp = ops.yUp();
        // Adapts Ops for BlurPasses so every blur sub-pass bumps the pass counter and runs with no
        // second input and no blending.
        BlurPasses<T> blurs = new BlurPasses<>(new BlurPasses.Ops<>() {
            @Override
            public T take(int w, int h) {
                return ops.take(w, h);
            }

            @Override
            public void give(T o) {
                ops.give(o);
            }

            @Override
            public void pass(T dst, float[] params, T src) {
                passes += 1;
                ops.pass(dst, params, src, null, false);
            }

            @Override
            public int texW(T o) {
                return ops.texW(o);
            }

            @Override
            public int texH(T o) {
                return ops.texH(o);
            }
        }, yUp);
        // The CSS std is turned into a sigma through EffectMath.sigma here, whereas a supplied
        // Blur receives std unchanged.
        this.blur = (src, a, std, edge, alpha) -> blurs.blur(src, a, EffectMath.sigma(std), edge, alpha);
        this.ownBlur = false;
    }

    /** Uses the given blur instead of {@link BlurPasses}; each blur counts as one pass. */
    public EffectPasses(Ops<T> ops, Blur<T> blur) {
        this.ops = ops;
        this.yUp = ops.yUp();
        this.blur = blur;
        this.ownBlur = true;
    }

    /** The innermost open level, or the root when none is open. */
    public Level<T> current() {
        if (levels.isEmpty()) {
            if (root == null) root = ops.root();
            return root;
        }
        return levels.peek();
    }

    /** Releases open levels abandoned half-rendered and forgets the remembered root. */
    public void reset() {
        while (!levels.isEmpty()) {
            Level<T> l = levels.pop();
            // Kept levels are owned by the kept store, so only fresh targets are released here.
            if (!l.kept()) ops.give(l.target());
        }
        root = null;
    }

    /** Hands the kept store its frame owners. */
    public void owners(FrameOwners owners) {
        kept.owners(owners);
    }

    /** Switches keeping on/off. */
    public void keeping(boolean on) {
        this.keeping = on;
    }

    /** Opens a keep run. */
    public void begin() {
        if (keeping) kept.begin();
    }

    /** Closes a keep run: unused entries release. */
    public void end() {
        if (keeping) kept.end(ops::give);
    }

    /** Whether a kept entry lives under {@code key}. */
    public boolean keeps(Object key) {
        // Reports false while keeping is off, even if an entry still sits in the store.
        return keeping && key != null && kept.get(key) != null;
    }

    /** Releases everything: open levels, kept entries, and the remembered root. */
    public void clear() {
        reset();
        // Open levels go first so their fresh targets are released before the store frees its own.
        kept.clear(ops::give);
    }

    /** Live kept entries. */
    public int keptResults() {
        return kept.size();
    }

    public long keptBytes() {
        return kept.bytes();
    }

    public long passes() {
        return passes;
    }

    /** Backdrop cuts served from the kept store. */
    public long backdropsKept() {
        return backdropsKept;
    }

    /**
     * Intersects box b (x, y, w, h) with the area and writes edge coordinates x0, y0, x1, y1. For
     * example, b = {10,10,50,50} and area 0,0,40,100 give {10,10,40,60} and true; touching edges
     * give false.
     */
    public static boolean region(int[] b, int ax, int ay, int aw, int ah, int[] out) {
        out[0] = Math.max(b[0], ax);
        out[1] = Math.max(b[1], ay);
        out[2] = Math.min(b[0] + b[2], ax + aw);
        out[3] = Math.min(b[1] + b[3], ay + ah);
        return out[2] > out[0] && out[3] > out[1];
    }

    public void open(Opening o) {
        // Clamped to at least one pixel, so a zero-sized element still gets a valid target.
        int w = Math.max(1, o.w());
        int h = Math.max(1, o.h());
        Level<T> reused = keeping && o.reuse() != null ? kept.get(o.reuse()) : null;
        if (reused != null) {
            // Reuse the kept target as is: no copy, no cut.
            T t = reused.target();
            // Keeps the element's geometry but uses the kept texture's size, and marks the level
            // kept so close skips filters and never gives it back; into is not called, so nothing
            // is drawn over it.
            levels.push(new Level<>(t, new EffectMath.Area(o.x(), o.y(), w, h, ops.texW(t), ops.texH(t)), true));
            return;
        }
        // The stale entry is dropped before taking a new target, so its texture returns to Ops
        // first.
        if (keeping) kept.drop(o.was(), ops::give);
        // Read before the push, so the parent is the enclosing level or the root.
        Level<T> parent = current();
        T t = ops.take(w, h);
        EffectMath.Area a = new EffectMath.Area(o.x(), o.y(), w, h, ops.texW(t), ops.texH(t));
        int[] b = o.box();
        // A backdrop needs a non-empty filter chain and a box with positive width and height.
        if (!o.backdrop().isEmpty() && b != null && b[2] > 0 && b[3] > 0) backdrop(o, parent, t, a, b);
        levels.push(new Level<>(t, a));
        ops.into(t, a);
    }

    private void backdrop(Opening o, Level<T> parent, T t, EffectMath.Area a, int[] b) {
        EffectMath.Area pa = parent.area();
        int[] r = new int[4];
        // Only the part of the box inside the parent can be sampled; if nothing overlaps, the new
        // level starts empty.
        if (!region(b, pa.x(), pa.y(), pa.w(), pa.h(), r)) return;
        int x0 = r[0], y0 = r[1], x1 = r[2], y1 = r[3];
        // The cut-and-blur result is kept under its own key, sparing the parent copy and blur passes.
        Object key = keeping ? o.backdropKey() : null;
        Level<T> held = key == null ? null : kept.get(key);
        boolean keep = false;
        if (held != null) {
            // A hit skips the parent copy, the filter chain and the clip passes entirely.
            backdropsKept += 1;
        } else {
            if (keeping) kept.drop(o.backdropWas(), ops::give);
            held = cutBackdrop(o, parent, x0, y0, x1, y1);
            // keep is true only when the store accepted the entry; held itself stays an unkept
            // level, so the release test below needs both flags.
            keep = key != null && kept.put(key, new Level<>(held.target(), held.area(), true));
        }
        T k = held.target();
        // Describes the clipped backdrop region with the held texture's real size, which a kept
        // entry may not share with a fresh take.
        EffectMath.Area ka = new EffectMath.Area(x0, y0, x1 - x0, y1 - y0, ops.texW(k), ops.texH(k));
        // The backdrop region is clipped again to the element's own area, since the level cannot
        // hold pixels outside it.
        int cx0 = Math.max(x0, a.x());
        int cy0 = Math.max(y0, a.y());
        int cx1 = Math.min(x1, a.x() + a.w());
        int cy1 = Math.min(y1, a.y() + a.h());
        if (cx1 > cx0 && cy1 > cy0) {
            pass(t, EffectMath.copy(yUp, a, cx0, cy0, cx1, cy1, ka, 1), k, null, true);
        }
        // Released only when the texture neither came from the store nor was just put into it.
        if (!held.kept() && !keep) ops.give(k);
    }

    /** Copies the region under the element out of the parent, runs the backdrop chain over it, and
     * applies the entry's static cut — the result the backdrop composite samples. */
    private Level<T> cutBackdrop(Opening o, Level<T> parent, int x0, int y0, int x1, int y1) {
        // Sized to the parent-clipped region, so the copy below reads exactly x0..x1 by y0..y1.
        T bt = ops.take(x1 - x0, y1 - y0);
        EffectMath.Area ba = new EffectMath.Area(x0, y0, x1 - x0, y1 - y0, ops.texW(bt), ops.texH(bt));
        copy(parent.target(), parent.area(), bt, ba, x0, y0, x1, y1);
        // Edge mode is on for backdrops; steps may replace bt and release the old texture.
        bt = steps(bt, ba, o.backdrop(), true);
        for (int i = 0; i < o.backdropClips(); i++) {
            T cv = ops.take(ba.w(), ba.h());
            ops.backdropClip(cv, ba, o, i);
            // masked releases both bt and cv, so only the returned texture stays alive.
            bt = masked(bt, ba, cv);
        }
        T out = ops.take(x1 - x0, y1 - y0);
        EffectMath.Area oa = new EffectMath.Area(x0, y0, x1 - x0, y1 - y0, ops.texW(out), ops.texH(out));
        Cut cut = o.cut(x0, y0, x1, y1);
        // out only receives content through the static cut; with no cut, or with no overlap, it is
        // returned as taken.
        if (cut != null) {
            int[] cb = cut.box();
            int cx0 = Math.max(x0, cb[0]);
            int cy0 = Math.max(y0, cb[1]);
            int cx1 = Math.min(x1, cb[0] + cb[2]);
            int cy1 = Math.min(y1, cb[1] + cb[3]);
            if (cx1 > cx0 && cy1 > cy0) {
                // sized() is used because steps may have replaced bt with a texture of a different
                // size than the original take.
                cut(out, oa, cx0, cy0, cx1, cy1, bt, sized(ba, bt), cut, true);
            }
        }
        // The filtered copy is no longer needed; only out survives as the backdrop result.
        ops.give(bt);
        return new Level<>(out, oa);
    }

    /** Uploads the cut's alpha and passes {@code src} through it into {@code dst}. */
    private void cut(T dst, EffectMath.Area da, int x0, int y0, int x1, int y1, T src, EffectMath.Area sa, Cut cut,
            boolean blend) {
        int[] cb = cut.box();
        // A temporary texture sized to the cut box, holding only the alpha; it is given back right
        // after the pass.
        T ct = ops.take(cb[2], cb[3]);
        EffectMath.Area ca = new EffectMath.Area(cb[0], cb[1], cb[2], cb[3], ops.texW(ct), ops.texH(ct));
        ops.upload(ct, ca, cut.alpha());
        pass(dst, EffectMath.cut(yUp, da, x0, y0, x1, y1, sa, ca), src, ct, blend);
        ops.give(ct);
    }

    public void close(Closing c) {
        // A close with no open level is ignored.
        if (levels.isEmpty()) return;
        Level<T> l = levels.pop();
        EffectMath.Area a = l.area();
        T t = l.target();
        // Whether `t` lives in the kept store: kept opens start there, others enter it only if the put
        // succeeds.
        boolean held = l.kept();
        // A kept level already holds filtered, clipped and masked pixels, so those steps are
        // skipped for it.
        if (!held) {
            // Order matters: filters run first, then the clip coverage, then masks; each step
            // consumes the previous texture.
            t = steps(t, a, c.filter(), false);
            if (c.hasClip()) t = coverage(t, a, c);
            if (c.maskCount() > 0) t = masks(t, a, c);
            Object key = keeping ? c.key() : null;
            held = key != null && kept.put(key, new Level<>(t, a, true));
        }
        Level<T> parent = current();
        // Only a reused level passes its key, which allows composite to look up the shape cut kept
        // for it.
        composite(c, parent, t, a, l.kept() ? c.key() : null);
        if (!held) ops.give(t);
        // Drawing resumes in the parent after the composite.
        ops.into(parent.target(), parent.area());
    }

    /** The shape and rect a kept edge cut was made for. */
    private record Edge(BoxShapes.Shaped shape, int x0, int y0, int x1, int y1) {
    }

    /** Blends the closed layer into the parent, intersected with the parent and the closing's cut. A
     * reused layer may also reuse its kept shape cut. */
    private void composite(Closing c, Level<T> parent, T t, EffectMath.Area a, Object reused) {
        // Composite bounds are the layer clipped to the parent. For example, a layer at
        // (10,10,100,50), a parent at (0,0,80,200) and cut {0,0,60,40} give 10,10 to 60,40.
        EffectMath.Area pa = parent.area();
        int x0 = Math.max(a.x(), pa.x());
        int y0 = Math.max(a.y(), pa.y());
        int x1 = Math.min(a.x() + a.w(), pa.x() + pa.w());
        int y1 = Math.min(a.y() + a.h(), pa.y() + pa.h());
        // Unlike box arrays, this cut is already in x0, y0, x1, y1 form, so it is intersected
        // directly.
        int[] cut = c.cut();
        if (cut != null) {
            x0 = Math.max(x0, cut[0]);
            y0 = Math.max(y0, cut[1]);
            x1 = Math.min(x1, cut[2]);
            y1 = Math.min(y1, cut[3]);
        }
        if (x1 <= x0 || y1 <= y0) return;
        T src = t;
        boolean keptEdge = false;
        BoxShapes.Shaped round = c.shaped();
        if (round != null) {
            // The edge is recorded relative to the layer origin, together with its shape, so a
            // later reuse matches only the same shape and bounds.
            Edge edge = reused == null ? null
                    : new Edge(round, x0 - a.x(), y0 - a.y(), x1 - a.x(), y1 - a.y());
            Level<T> had = edge == null ? null : kept.edge(reused, edge);
            if (had != null) {
                src = had.target();
                keptEdge = true;
            } else {
                src = ops.take(a.w(), a.h());
                // Writes the shape-cut copy of t into a fresh target without blending; this copy
                // then replaces t as the composite source.
                cut(src, a, x0, y0, x1, y1, t, a, round.cut(), false);
                keptEdge = edge != null && kept.keepEdge(reused, edge, new Level<>(src, a, true), ops::give);
            }
        }
        // Clamped to [0,1], so 1.4 becomes 1 and -0.2 becomes 0.
        float opacity = Math.max(0, Math.min(1, c.opacity()));
        if (c.blend() == Effects.Blend.NORMAL) {
            pass(parent.target(), EffectMath.copy(yUp, pa, x0, y0, x1, y1, a, opacity), src, null, true);
        } else {
            // A non-normal blend reads the parent pixels, which the pass overwrites, so they are
            // first copied into a separate target.
            T below = ops.take(x1 - x0, y1 - y0);
            EffectMath.Area ba = new EffectMath.Area(x0, y0, x1 - x0, y1 - y0, ops.texW(below), ops.texH(below));
            copy(parent.target(), pa, below, ba, x0, y0, x1, y1);
            pass(parent.target(), EffectMath.blend(yUp, pa, x0, y0, x1, y1, a, ba, opacity, c.blend()), src, below, false);
            ops.give(below);
        }
        // The shape-cut copy is released unless the store took it as a kept edge.
        if (src != t && !keptEdge) ops.give(src);
    }

    private void pass(T dst, float[] params, T t0, T t1, boolean blend) {
        passes += 1;
        ops.pass(dst, params, t0, t1, blend);
    }

    private void copy(T src, EffectMath.Area sa, T dst, EffectMath.Area da, int x0, int y0, int x1, int y1) {
        passes += 1;
        ops.copy(src, sa, dst, da, x0, y0, x1, y1);
    }

    /** The area {@code a} with the texture size of {@code t}. */
    private EffectMath.Area sized(EffectMath.Area a, T t) {
        return new EffectMath.Area(a.x(), a.y(), a.w(), a.h(), ops.texW(t), ops.texH(t));
    }

    /** Blurs unless {@code std <= 0}; a supplied blur counts as one pass. */
    private T blur(T src, EffectMath.Area a, float std, boolean edge, boolean alpha) {
        // Returns src itself when no blur is needed; callers compare the result with src before
        // releasing it.
        if (std <= 0) return src;
        if (ownBlur) passes += 1;
        return blur.blur(src, a, std, edge, alpha);
    }

    private T coverage(T src, EffectMath.Area a, Closing c) {
        T cv = ops.take(a.w(), a.h());
        ops.cover(cv, a, c, -1);
        return masked(src, a, cv);
    }

    /**
     * Consumes both inputs: src and coverage are released and the masked result is returned.
     */
    private T masked(T src, EffectMath.Area a, T coverage) {
        T d = ops.take(a.w(), a.h());
        pass(d, EffectMath.mask(yUp, a, a, a, false), src, coverage, false);
        ops.give(coverage);
        ops.give(src);
        return d;
    }

    private T masks(T src, EffectMath.Area a, Closing c) {
        T acc = null;
        // Walks the masks from last to first. The first iteration uses its own coverage for both
        // inputs with the combine flag off; each later one combines with the accumulator. With
        // three masks, index 2 seeds and indices 1 and 0 combine.
        for (int i = c.maskCount() - 1; i >= 0; i--) {
            T cv = ops.take(a.w(), a.h());
            ops.cover(cv, a, c, i);
            T d = ops.take(a.w(), a.h());
            pass(d, EffectMath.cover(yUp, a, c.maskLuminance(i), c.maskOp(i), acc != null),
                    cv, acc == null ? cv : acc, false);
            ops.give(cv);
            if (acc != null) ops.give(acc);
            acc = d;
        }
        return masked(src, a, acc);
    }

    private T steps(T src, EffectMath.Area a, List<Effects.Step> steps, boolean edge) {
        for (Effects.Step s : steps) {
            if (s instanceof Effects.Blur bl) {
                T b = blur(src, a, bl.std(), edge, false);
                if (b != src) ops.give(src);
                src = b;
            } else if (s instanceof Effects.Matrix mm) {
                T d = ops.take(a.w(), a.h());
                pass(d, EffectMath.matrix(yUp, a, a, mm.m()), src, null, false);
                ops.give(src);
                src = d;
            } else if (s instanceof Effects.Reference r) {
                // Applied by the backend in place.
                ops.reference(src, a, r);
            } else if (s instanceof Effects.Shadow sh) {
                // The shadow blurs alpha only; if std is zero or less, shade equals src, which is
                // why the release below checks for that.
                T shade = blur(src, a, sh.std(), false, true);
                T d = ops.take(a.w(), a.h());
                // Offsets are rounded to whole pixels by Math.round, so 2.5 becomes 3 and -2.5
                // becomes -2.
                pass(d, EffectMath.shadow(yUp, a, a, a, Math.round(sh.dx()), Math.round(sh.dy()), sh.color()),
                        src, shade, false);
                if (shade != src) ops.give(shade);
                ops.give(src);
                src = d;
            }
        }
        return src;
    }
}
