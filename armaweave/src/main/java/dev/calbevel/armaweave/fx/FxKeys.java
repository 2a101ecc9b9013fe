/*
 * Turns everything that affects an effect pass's output into one comparable cache key. A Builder
 * appends tagged numbers to a growing long array, referenced nodes to a refs array compared by
 * identity, and wrapped keys to a keys array compared by equals. build copies the used prefix of
 * each into an immutable Key whose hash is computed once. Positions are taken relative to a
 * caller-given origin, so content that only moves with that origin keeps its key. Appends
 * accumulate, so callers reset before each new key; buildOr lets a caller keep its previous Key
 * instance when nothing changed.
 */
package dev.calbevel.armaweave.fx;

import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.data.ClipShape;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.host.RasterBackend;

import java.util.Arrays;
import java.util.List;

/** Fingerprints for the effect-pass caches. The Builder folds texture version, size, placement relative
 *  to an origin, opacity, blend, matrix, radii, clip, masks, filter steps and referenced keys into a
 *  single {@link Key}, so any change among them yields a different key. */
public final class FxKeys {
    private FxKeys() {}

    /** A pair of keys: one for the group, one for its backdrop. */
    public record Both(Object group, Object backdrop) {}

    /** A composed effect key. The builder mutates, {@link Builder#build()} snapshots, {@link Builder#buildOr}
     *  returns the caller's previous snapshot when equivalent — keeping the identity stable across frames.
     *  References compare by identity, keys by {@code equals}. */
    public static final class Key {
        /**
         * The numeric fingerprint: section tags, ints, longs and float bit patterns, in append
         * order.
         */
        private final long[] v;
        private final Object[] refs;
        private final Object[] keys;
        private final int hash;

        private Key(final long[] v, final Object[] refs, final Object[] keys) {
            this.v = v;
            this.refs = refs;
            this.keys = keys;
            // Combines the content hash of v, the identity hashes of refs and the equals-based
            // hash of keys, the same three things equals compares, so equal keys share a hash.
            int h = Arrays.hashCode(v);
            for (final Object r : refs) h = h * 31 + System.identityHashCode(r); // identity, not equals()
            hash = h * 31 + Arrays.hashCode(keys);
        }

        @Override public boolean equals(final Object o) {
            if (this == o) return true;
            // The cheap checks come first: the cached hash, the refs length, then the numeric
            // array. The keys length is left to Arrays.equals.
            if (!(o instanceof final Key k) || k.hash != hash || k.refs.length != refs.length || !Arrays.equals(k.v, v)) return false;
            for (int i = 0; i < refs.length; i++) if (k.refs[i] != refs[i]) return false;
            return Arrays.equals(k.keys, keys);
        }

        @Override public int hashCode() { return hash; }

        /** Length of the numeric fingerprint. */
        public int size() { return v.length; }
    }

    /** Reusable builder; {@link #reset()}, then one or more appends, then {@link #build()}/{@link #buildOr}.
     *  Buffers are kept across calls, so a warm builder appends with no allocation. */
    public static final class Builder {
        /**
         * Tags written at the start of each append method, so that the same numbers produced by
         * different methods land under different tags in the fingerprint.
         */
        private static final long GROUP = 1, RUN = 2, OPEN = 3, PLAIN = 4, CLOSE = 5,
                BACKDROP = 6, OWN = 7, LAID = 8, UNDER = 9;
        /**
         * Starting capacities; add, ref and key double these arrays when full, and reset keeps
         * them.
         */
        private long[] v = new long[256];
        private Object[] refs = new Object[4];
        private Object[] keys = new Object[4];
        /**
         * The used lengths of v, refs and keys.
         */
        private int n, nr, nk;

        /**
         * Only the counters are zeroed. build and buildOr read just the prefixes, so stale values
         * past them are ignored, although old refs and keys stay referenced until overwritten.
         */
        public Builder reset() { n = nr = nk = 0; return this; }

        /** Snapshot, copied, so the builder can be reset and reused. */
        public Key build() {
            // Each array is trimmed to its used length, so later appends never reach the Key.
            return new Key(Arrays.copyOf(v, n), Arrays.copyOf(refs, nr), Arrays.copyOf(keys, nk));
        }

        /** {@code last} itself when the current contents fingerprint the same, so an unchanged layer keeps one
         *  stable key; otherwise a fresh snapshot. */
        public Key buildOr(final Key last) {
            // Lengths must match exactly before the numeric prefix is compared.
            if (last != null && last.v.length == n && last.refs.length == nr && last.keys.length == nk
                    && Arrays.equals(last.v, 0, n, v, 0, n)) {
                for (int i = 0; i < nr; i++) if (last.refs[i] != refs[i]) return build();
                // Keys are compared with equals and refs by identity, the same rules Key.equals
                // uses.
                for (int i = 0; i < nk; i++) if (!last.keys[i].equals(keys[i])) return build();
                return last;
            }
            return build();
        }

        /** Hash a composite group relative to its own position, plus its visible part of the frame. */
        public Builder group(final RasterBackend.Layer layer, final int frameW, final int frameH,
                             final float scale, final int effects, final int mode, final long pictures) {
            // The layer is keyed relative to its own x,y, so its position drops out. The next four
            // values record the part inside the frame: a layer at x=-10 with w=100 in a frame 50
            // wide adds 10 as the hidden left part and min(100, 60)=60 as the right edge in layer
            // coordinates.
            add(GROUP); layer(layer, layer.x, layer.y);
            add(Math.max(0, -layer.x)); add(Math.max(0, -layer.y));
            add(Math.min(layer.w, frameW - layer.x)); add(Math.min(layer.h, frameH - layer.y));
            add(scale); add(effects); add(mode); add(pictures);
            return this;
        }

        /** A run: its content {@code version}, size, pictures and placement relative to the origin. */
        public Builder run(final long version, final int w, final int h, final long pictures,
                           final RasterBackend.Place place, final int ox, final int oy) {
            // The content is represented only by version, so new pixels rekey only when the
            // version changes.
            add(RUN); add(version); add(w); add(h); add(pictures); place(place, ox, oy);
            return this;
        }

        /** An opening isolation, with its opacity and blend. */
        public Builder open(final RasterBackend.Layer inner, final int ox, final int oy, final long pictures) {
            // Opacity and blend are added after the layer geometry; the blend is stored by its
            // enum ordinal.
            add(OPEN); layer(inner, ox, oy); add(inner.opacity); add(inner.blend.ordinal()); add(pictures);
            return this;
        }

        /** A plain step marker. */
        public Builder plain() { add(PLAIN); return this; }

        /** A closing marker. */
        public Builder close() { add(CLOSE); return this; }

        /** A backdrop: its size, the layer relative to its corner, and the {@code base} it is cut from. */
        public Builder backdrop(final RasterBackend.Layer layer, final int x0, final int y0, final int x1, final int y1,
                                final float scale, final int effects, final int mode, final long base) {
            // The backdrop's width and height come from its corners, and the layer is keyed
            // relative to (x0,y0). A backdrop that moves together with its layer therefore keeps
            // its key, while base is folded in as it is.
            add(BACKDROP); add(x1 - x0); add(y1 - y0); layer(layer, x0, y0);
            add(scale); add(effects); add(mode); add(base);
            return this;
        }

        /** An isolation that owns its ops (by hash), with its placement. */
        public Builder own(final OpChunk ops, final RasterBackend.Place place, final int ox, final int oy) {
            // The ops are identified only by chunk hash and size, so two chunks with the same hash
            // and size key alike.
            add(OWN); chunk(ops); place(place, ox, oy);
            return this;
        }

        /** A laid-out layer, keyed relative to the origin and by the given key. */
        public Builder laid(final RasterBackend.Layer inner, final Object key, final int ox, final int oy) {
            // The given key goes to the keys array and is compared by equals, not folded into the
            // numbers.
            add(LAID); layer(inner, ox, oy); add(inner.opacity); add(inner.blend.ordinal()); key(key);
            return this;
        }

        /** An area keyed by where it sits and the key it wraps, not by content. */
        public Builder under(final Object key, final int x0, final int y0, final int x1, final int y1, final int ox, final int oy) {
            // For example, x0=30, y0=40, x1=80, y1=90 with origin (10,10) adds 20, 30, 50, 50.
            add(UNDER); add(x0 - ox); add(y0 - oy); add(x1 - x0); add(y1 - y0); key(key);
            return this;
        }

        /**
         * Appends every layer property that the key covers, in a fixed order. Lists and optional
         * parts are prefixed by a count or a presence flag, so values of one part cannot be read
         * as the next.
         */
        private void layer(final RasterBackend.Layer l, final int ox, final int oy) {
            add(l.x - ox); add(l.y - oy); add(l.w); add(l.h); // relative to the origin
            place(l.place, ox, oy);
            steps(l.filter);
            steps(l.backdrop);
            rect(l.box, ox, oy);
            floats(l.radii);
            floats(l.radiiXY);
            rect(l.shape, ox, oy);
            // A presence flag, then the first two values shifted by the origin and the last two as
            // they are.
            if (l.localBox == null) add(0); else { add(1); add(l.localBox[0] - ox); add(l.localBox[1] - oy); add(l.localBox[2]); add(l.localBox[3]); }
            chunk(l.clip);
            // The mask count, then for each mask its chunk, a 0/1 luminance flag and its op.
            add(l.masks.size());
            for (final RasterBackend.Layer.Part m : l.masks) { chunk(m.ops); add(m.luminance ? 1 : 0); add(m.op); }
            add(l.backdropClip.size());
            for (final OpChunk c : l.backdropClip) chunk(c);
        }

        /** A placement: offsets, opacity, run size, the clip rect and shapes, and matrices where present,
         *  positions taken relative to the origin. */
        private void place(final RasterBackend.Place p, final int ox, final int oy) {
            final boolean moved = p.matrix == null; // with a matrix the offsets are kept as they are
            // Without a matrix, both offset pairs are shifted by the origin; dx=110 with ox=100
            // adds 10. With a matrix, dx stays 110 and the matrix translation is shifted below
            // instead.
            add(moved ? p.dx - ox : p.dx); add(moved ? p.dy - oy : p.dy);
            add(moved ? p.opsDx - ox : p.opsDx); add(moved ? p.opsDy - oy : p.opsDy);
            add(p.opacity); add(p.runW); add(p.runH);
            // A clipped flag, then the clip rect relative to the origin, then the clip shapes;
            // unclipped adds just 0.
            if (p.clipped()) { add(1); add(p.clipX - ox); add(p.clipY - oy); add(p.clipW); add(p.clipH); shapes(p, ox, oy); }
            else add(0);
            // The matrix's e,f translation is keyed relative to the origin too.
            if (p.matrix == null) add(0); else { final float[] m = p.matrix; add(m.length); for (int i = 0; i < 4; i++) add(m[i]); add(m[4] - ox); add(m[5] - oy); }
            // matrix3 values are added whole and the origin is appended as is, so unlike the 2D
            // matrix, a matrix3 placement's key changes whenever the origin does.
            if (p.matrix3 == null) add(0); else { add(p.matrix3.length); for (final float f : p.matrix3) add(f); add(ox); add(oy); }
        }

        private void shapes(final RasterBackend.Place p, final int ox, final int oy) {
            // Null and an empty list both add 0, so they key alike.
            add(p.shapes == null ? 0 : p.shapes.size());
            if (p.shapes == null) return;
            for (final RasterBackend.ShapeClip c : p.shapes) {
                // As with the placement matrix, entries 4 and 5 of the map are shifted by the
                // origin and the first four are kept.
                final float[] m = c.map();
                for (int i = 0; i < 4; i++) add(m[i]);
                add(m[4] - ox); add(m[5] - oy);
                final ClipShape k = c.shape();
                add(k.x()); add(k.y()); add(k.w()); add(k.h());
                floats(k.rx()); floats(k.ry());
                // A flag for corners; the inset is only keyed when corners are present.
                add(k.corners() == null ? 0 : 1);
                if (k.corners() != null) { floats(k.corners()); floats(k.inset()); }
            }
        }

        /**
         * Each known step adds a type tag from 1 to 4 and then its fields. An unrecognised step
         * type adds nothing beyond being counted in the size.
         */
        private void steps(final List<Effects.Step> steps) {
            add(steps.size());
            for (final Effects.Step s : steps) {
                if (s instanceof final Effects.Blur b) { add(1); add(b.std()); }
                else if (s instanceof final Effects.Matrix m) { add(2); floats(m.m()); }
                else if (s instanceof final Effects.Shadow sh) { add(3); add(sh.dx()); add(sh.dy()); add(sh.std()); add(sh.color()); }
                else if (s instanceof final Effects.Reference r) {
                    // The referenced node goes into refs and is compared by identity; its numeric
                    // parameters follow.
                    add(4); ref(r.node());
                    add(r.sx()); add(r.sy()); add(r.ox()); add(r.oy());
                    add(r.bx()); add(r.by()); add(r.bw()); add(r.bh());
                    add(r.vw()); add(r.vh());
                    add(r.lw()); add(r.lh());
                }
            }
        }

        /** A rect keyed by its length, then its position relative to the origin, then the rest; null as 0. */
        private void rect(final int[] r, final int ox, final int oy) {
            // For example, {5,6,7,8} with origin (2,2) adds 4, 3, 4, 7, 8.
            if (r == null) { add(0); return; }
            add(r.length); add(r[0] - ox); add(r[1] - oy);
            for (int i = 2; i < r.length; i++) add(r[i]);
        }

        private void floats(final float[] f) {
            if (f == null) { add(-1); return; } // distinct from 0-length so null and empty key apart
            add(f.length);
            for (final float x : f) add(x);
        }

        private void chunk(final OpChunk c) {
            if (c == null) { add(0); return; }
            add(1); add(c.hash()); add(c.size()); // hash and length
        }

        /**
         * The raw bit pattern is masked to 32 bits so a negative float doesn't sign-extend. This
         * also means 0.0 and -0.0 give different keys.
         */
        private void add(final float f) { add(Float.floatToIntBits(f) & 0xffffffffL); }
        /**
         * The capacity is never zero, so doubling always makes room.
         */
        private void add(final long x) { if (n == v.length) v = Arrays.copyOf(v, n * 2); v[n++] = x; }
        private void ref(final Object o) { if (nr == refs.length) refs = Arrays.copyOf(refs, nr * 2); refs[nr++] = o; }
        private void key(final Object k) { if (nk == keys.length) keys = Arrays.copyOf(keys, nk * 2); keys[nk++] = k; }
    }
}
