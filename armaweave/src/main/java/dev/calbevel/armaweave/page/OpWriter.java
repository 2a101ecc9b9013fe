/*
 * Records drawing calls as a flat list of numbered ops in one shared OpChunk builder instead of
 * painting anything. Each draw first passes through touch, which grows the chunk's bounds and the
 * current span's bounds and runs the split callback if the draw overlaps a live rect. Clips and
 * opacities are pushed both as ops and onto the open stack, so finish can close them, build the
 * chunk, hand it to waiting callbacks and replay the same pushes for the next chunk. Nested spans
 * opened with segBegin and closed with segEnd track bounds per stretch and the lowest marks
 * reached when popClip, popOpacity or trim drop ops below a span's start.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Canvas;
import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.data.ClipShape;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.VectorArt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

/**
 * A {@link Canvas} that records what each paint call asks for as ops in an {@link OpChunk}: shapes
 * as geometry, text as glyphs and images by reference.
 */
final class OpWriter implements Canvas {
    /**
     * The one builder every method appends to; sizes, marks and drops all refer to it.
     */
    private final OpChunk.Builder ops = new OpChunk.Builder();
    /**
     * Returned by pixelScale and passed on to the scratch writers that build coverage chunks.
     */
    private final float scale;

    /** Every clip and opacity open at the current point, as {@code {op, args...}}; reopened around
     * the next chunk after {@link #finish}. */
    private final java.util.List<float[]> open = new java.util.ArrayList<>();
    /** The bounding box of everything drawn into the current chunk. */
    private float x0, y0, x1, y1;
    /**
     * Set by the first touch after a finish and cleared by finish; the four bounds fields hold
     * meaning only while it is true.
     */
    private boolean any;

    /** Rects, as {@code {x0, y0, x1, y1}}, that a draw must not overlap without first running {@link #split}. */
    private final java.util.List<float[]> live = new java.util.ArrayList<>();
    /** Run when a draw touches one of the {@link #live} rects. */
    private Runnable split = () -> { };
    /** Callbacks handed the next chunk {@link #finish} builds. */
    private final java.util.List<java.util.function.Consumer<OpChunk>> awaiting = new java.util.ArrayList<>();

    /**
     * Each callback runs once, on the next chunk finish builds, and is then removed.
     */
    void awaitChunk(java.util.function.Consumer<OpChunk> k) { awaiting.add(k); }

    int[] mark() { return ops.mark(); }

    /**
     * The box is {x, y, w, h}, while live rects are stored as corners.
     */
    boolean overLive(float[] b) { return b != null && over(b[0], b[1], b[2], b[3]); }

    private boolean over(float qx, float qy, float qw, float qh) {
        for (float[] r : live) {
            // Strict comparisons mean rects that only share an edge do not overlap: with live {0,
            // 0, 10, 10}, a query at x 10 gives 10 < 10, which is false.
            if (qx < r[2] && qx + qw > r[0] && qy < r[3] && qy + qh > r[1]) return true;
        }
        return false;
    }

    /**
     * One nested stretch of recording: the bounds drawn inside it, the op index it starts at, the
     * bounds of each finished part, and the lowest marks reached by dropping ops below its start.
     */
    static final class Span {
        /**
         * Only the root span held in cur from construction has no parent.
         */
        final Span parent;
        /** Whether anything was drawn inside this span. */
        boolean any;
        float x0, y0, x1, y1;
        /** The bounds of each stretch this span covered before a chunk was finished. */
        List<float[]> parts;
        /** The op index this span starts at. */
        int start;
        /** The lowest mark reached by dropping ops at or below {@link #start}, or {@code null}. */
        int[] low;
        /** The {@link #low} of each stretch this span covered. */
        List<int[]> lows;

        Span(Span parent) { this.parent = parent; }

        void add(float a, float b, float c, float d) {
            // The first rect sets the box outright, so the zero defaults never widen it.
            if (!any) { x0 = a; y0 = b; x1 = c; y1 = d; any = true; return; }
            x0 = Math.min(x0, a); y0 = Math.min(y0, b);
            x1 = Math.max(x1, c); y1 = Math.max(y1, d);
        }

        /** Bounds as {@code {x, y, w, h}}, or {@code null} if nothing was drawn. */
        float[] bounds() { return any ? new float[] { x0, y0, x1 - x0, y1 - y0 } : null; }
    }

    private Span cur = new Span(null);
    private int floor;

    /** When set, rounded clips are pushed as corner-shape clips carrying these corner exponents. */
    float[] cornerS;

    /** Opens a span nested in the current one, starting at the current op index; pairs with {@link #segEnd}. */
    Span segBegin() {
        // Spans must close innermost first, because segEnd restores cur from the closed span's
        // parent.
        cur = new Span(cur);
        cur.start = ops.size();
        return cur;
    }

    /** Closes {@code under}, folds its bounds into its parent and returns them. */
    float[] segEnd(Span under) {
        // The span must be the current one; closing an outer span while an inner one is open would
        // lose the inner span.
        float[] b = under.bounds();
        cur = under.parent;
        // touch adds only to the current span, so a child's bounds reach its parent only through
        // this fold or through endStretch.
        if (under.any) cur.add(under.x0, under.y0, under.x1, under.y1);
        return b;
    }

    /** Ends the current stretch on every open span: files its low mark and, if {@code run}, its bounds. */
    private void endStretch(boolean run) {
        for (Span s = cur; s != null; s = s.parent) {
            // Within a single pass, each span is filed and folded before its parent, so the
            // parent's filed bounds already include the child.
            if (s.parent == null) continue; // the root span files nothing
            if (s.lows == null) s.lows = new ArrayList<>(2);
            // One entry is filed per stretch even when it is null, so lows lines up with parts
            // when run is true.
            s.lows.add(s.low);
            if (!run) continue;
            if (s.parts == null) s.parts = new ArrayList<>(2);
            s.parts.add(s.bounds());
            // Folding before the reset keeps the parent's box covering everything its children
            // drew in the stretch now ending.
            if (s.any) s.parent.add(s.x0, s.y0, s.x1, s.y1);
        }
        // The reset runs after all filing and also reaches the root, so every span begins the next
        // stretch with no low mark and, when run is true, no bounds.
        for (Span s = cur; s != null; s = s.parent) {
            s.low = null;
            if (run) s.any = false;
        }
    }

    /** Starts a new stretch at the current op index on every open span. */
    private void startStretch() {
        // This runs after the reopen pushes, so those replayed pushes fall below every span's
        // start, and dropping one of them records a low mark.
        floor = ops.size();
        for (Span s = cur; s != null; s = s.parent) s.start = floor;
    }

    /**
     * The list is new, but it holds the same arrays as the open stack.
     */
    java.util.List<float[]> openNow() { return new java.util.ArrayList<>(open); }

    /**
     * Only the open stack is replaced; no push or pop ops are written here.
     */
    void setOpen(java.util.List<float[]> state) { open.clear(); open.addAll(state); }

    /** True when the open clips and opacities equal {@code state} entry by entry. */
    boolean openIs(java.util.List<float[]> state) {
        if (open.size() != state.size()) return false;
        // Entries are compared by content, so equal values in different arrays match.
        for (int i = 0; i < open.size(); i++) if (!java.util.Arrays.equals(open.get(i), state.get(i))) return false;
        return true;
    }

    /**
     * Only one callback is kept; a later call replaces the earlier one.
     */
    void onOverlap(Runnable split) { this.split = split; }

    void live(float x, float y, float w, float h) { live.add(new float[] { x, y, x + w, y + h }); }

    OpWriter(float scale) { this.scale = scale; }

    OpChunk.Builder builder() { return ops; }

    boolean hasDraws() { return any; }

    /** The bounds of everything drawn, as {@code {x, y, w, h}}; all zero if nothing was. */
    float[] bounds() {
        return any ? new float[] { x0, y0, x1 - x0, y1 - y0 } : new float[] { 0, 0, 0, 0 };
    }

    /** Closes everything still open, builds the chunk, hands it to the waiting callbacks, then
     * reopens the same clips and opacities for the next chunk. */
    OpChunk finish() {
        // Entries are closed innermost first: clip entries of kind 7, 16 or 17 get op 8, and
        // opacities get op 10.
        for (int i = open.size() - 1; i >= 0; i--) ops.op(isClip(open.get(i)) ? OpChunk.UNCLIP : OpChunk.UNOPACITY);
        OpChunk out = ops.build();
        // The callbacks receive the chunk before any state is reset.
        for (var k : awaiting) k.accept(out);
        awaiting.clear();
        any = false;
        // Live rects only guard draws within the chunk being recorded.
        live.clear();
        endStretch(true);
        // The same pushes are replayed, so the next chunk begins inside the same clips and
        // opacities.
        for (float[] s : open) reopen(s);
        startStretch();
        return out;
    }

    /** Removes every open clip, leaving the opacities open. Returns each removed clip after its
     * index in the open stack, interleaved as {@code [{i0}, clip0, {i1}, clip1, ...]}. */
    java.util.List<float[]> takeClips() {
        // Only low marks are filed here; bounds keep growing across the take.
        endStretch(false);
        ops.build();
        java.util.List<float[]> out = new java.util.ArrayList<>();
        int gone = 0;
        for (int i = 0; i < open.size(); i++) {
            // Because each removal shifts the remaining entries down, i + gone recovers the
            // original index. With open [opacity, A, B], A is filed at 1 and B at 2, giving [{1},
            // A, {2}, B].
            if (isClip(open.get(i))) { out.add(new float[] { i + gone++ }); out.add(open.remove(i--)); }
        }
        for (float[] s : open) reopen(s);
        startStretch();
        return out;
    }

    /** Puts back the clips {@link #takeClips} removed, at their former indices. */
    void putClips(java.util.List<float[]> taken) {
        endStretch(false);
        ops.build();
        // Inserting in ascending index order restores the positions. Starting from [opacity], A
        // goes back at 1 and then B at 2, because each index assumes the earlier clips are already
        // back.
        for (int i = 0; i < taken.size(); i += 2) open.add((int) taken.get(i)[0], taken.get(i + 1));
        for (float[] s : open) reopen(s);
        startStretch();
    }

    /** One standalone coverage chunk per clip taken by {@link #takeClips}, in the same order. */
    List<OpChunk> clipCoverage(List<float[]> taken, float x, float y, float w, float h) {
        List<OpChunk> out = new ArrayList<>();
        // Odd entries of the taken list hold the clips; even entries hold their indices.
        for (int i = 1; i < taken.size(); i += 2) {
            float[] s = taken.get(i);
            OpWriter mw = new OpWriter(scale);
            // Each clip is drawn into its own scratch writer with the same scale, so none of this
            // writer's open state reaches the coverage chunk.
            if (s[0] == OpChunk.CLIP && s[5] > 0f) { // a rounded rect clip
                mw.fillRoundRect(s[1], s[2], s[3], s[4], s[5], 0xFF000000);
            } else if (s[0] == OpChunk.CLIP) { // a plain rect clip
                mw.fillRect(s[1], s[2], s[3], s[4], 0xFF000000);
            } else { // a corner-shape clip: cover the whole box inside it
                // Putting the clip on the scratch writer's stack as well makes its finish write
                // the closing op 8 after the fill.
                mw.open.add(s);
                mw.reopen(s);
                mw.fillRect(x, y, w, h, 0xFF000000);
            }
            out.add(mw.finish());
        }
        return out;
    }

    /** Re-emits the push op of one saved open-state entry. */
    private void reopen(float[] s) {
        // Clip kind 7 replays five floats, kind 16 twelve and kind 17 twenty, matching what its
        // push wrote. Any other kind is replayed as an opacity with one float.
        if (s[0] == OpChunk.CLIP) ops.op(OpChunk.CLIP).f(s[1]).f(s[2]).f(s[3]).f(s[4]).f(s[5]);
        else if (s[0] == OpChunk.CLIP_XY) {
            ops.op(OpChunk.CLIP_XY); for (int i = 1; i <= 12; i++) ops.f(s[i]);
        } else if (s[0] == OpChunk.CLIP_CS) {
            ops.op(OpChunk.CLIP_CS); for (int i = 1; i <= 20; i++) ops.f(s[i]);
        } else ops.op(OpChunk.OPACITY).f(s[1]);
    }

    private static boolean isClip(float[] s) { return s[0] == OpChunk.CLIP || s[0] == OpChunk.CLIP_XY || s[0] == OpChunk.CLIP_CS; }

    /** The intersection of the open clips' rects as {@code {x, y, w, h}}, or {@code null} if none is open. */
    float[] clipNow() {
        float[] r = null;
        for (float[] s : open) {
            if (!isClip(s)) continue;
            if (r == null) { r = new float[] { s[1], s[2], s[3], s[4] }; continue; }
            // Only the rect part of each clip counts, and corners are ignored. For {0, 0, 10, 10}
            // and {5, 5, 10, 10} the result is {5, 5, 5, 5}; disjoint rects get a width or height
            // clamped to 0.
            float nx = Math.max(r[0], s[1]), ny = Math.max(r[1], s[2]);
            float np = Math.min(r[0] + r[2], s[1] + s[3]), nq = Math.min(r[1] + r[3], s[2] + s[4]);
            r = new float[] { nx, ny, Math.max(0, np - nx), Math.max(0, nq - ny) };
        }
        return r;
    }

    /** The open clips that have rounded or shaped corners, outermost first; plain rects are skipped. */
    List<ClipShape> shapes() {
        List<ClipShape> out = null;
        for (float[] s : open) {
            ClipShape c = null;
            // A rounded kind-7 clip uses its single radius for every corner, in both x and y.
            if (s[0] == OpChunk.CLIP && s[5] > 0f) {
                float[] r = { s[5], s[5], s[5], s[5] };
                c = new ClipShape(s[1], s[2], s[3], s[4], r, r, null, null);
            } else if (s[0] == OpChunk.CLIP_XY || s[0] == OpChunk.CLIP_CS) {
                // Kinds 16 and 17 keep the x radii at indices 5 to 8 and the y radii at 9 to 12.
                float[] rx = Arrays.copyOfRange(s, 5, 9), ry = Arrays.copyOfRange(s, 9, 13);
                boolean cs = s[0] == OpChunk.CLIP_CS; // only CLIP_CS carries corner exponents and insets
                // A clip whose x or y radii sum to zero or less is treated as a plain rect and
                // skipped.
                if (rx[0] + rx[1] + rx[2] + rx[3] <= 0f || ry[0] + ry[1] + ry[2] + ry[3] <= 0f) continue;
                // Kind 17 also passes its corner exponents from indices 13 to 16 and its insets
                // from 17 to 20.
                c = new ClipShape(s[1], s[2], s[3], s[4], rx, ry, cs ? Arrays.copyOfRange(s, 13, 17) : null,
                    cs ? Arrays.copyOfRange(s, 17, 21) : null);
            } else continue;
            if (out == null) out = new ArrayList<>();
            out.add(c);
        }
        // With no shaped clips the result is an immutable empty list rather than null.
        return out == null ? List.of() : out;
    }

    /** One standalone coverage chunk per open rounded or corner-shape clip. */
    List<OpChunk> roundedClipCoverage(float x, float y, float w, float h) {
        List<OpChunk> out = new ArrayList<>();
        // Unlike clipCoverage, this walks the live open stack and skips plain rect clips and
        // opacities.
        for (float[] s : open) {
            if (s[0] == OpChunk.CLIP && s[5] > 0f) {
                OpWriter mw = new OpWriter(scale);
                mw.fillRoundRect(s[1], s[2], s[3], s[4], s[5], 0xFF000000);
                out.add(mw.finish());
            } else if (isClip(s) && s[0] != OpChunk.CLIP) {
                // A corner-shape clip covers the whole box inside it.
                OpWriter mw = new OpWriter(scale);
                mw.open.add(s);
                mw.reopen(s);
                mw.fillRect(x, y, w, h, 0xFF000000);
                out.add(mw.finish());
            }
        }
        return out;
    }

    /** A chunk holding one opaque black rect. */
    OpChunk rectCoverage(float x, float y, float w, float h) {
        // The writer is fresh, so none of this writer's clips or opacities apply to the rect.
        OpWriter mw = new OpWriter(scale);
        mw.fillRect(x, y, w, h, 0xFF000000);
        return mw.finish();
    }

    /** A chunk holding one opaque black polygon. */
    OpChunk polyCoverage(float[] points) {
        OpWriter mw = new OpWriter(scale);
        mw.fillPolys(0xFF000000, new float[][] { points });
        return mw.finish();
    }

    /** The product of every open opacity. */
    float opacity() {
        float a = 1f;
        // Nested opacities multiply, so 0.5 inside 0.4 gives 0.2.
        for (float[] s : open) if (s[0] == OpChunk.OPACITY) a *= s[1];
        return a;
    }

    /** The intersection of the open clips' rects as {@code {x, y, w, h}}, or {@code null} if none is open. */
    float[] clip() {
        float[] out = null;
        for (float[] s : open) {
            if (!isClip(s)) continue;
            if (out == null) out = new float[] { s[1], s[2], s[3], s[4] };
            else {
                float nx = Math.max(out[0], s[1]), ny = Math.max(out[1], s[2]);
                float np = Math.min(out[0] + out[2], s[1] + s[3]), nq = Math.min(out[1] + out[3], s[2] + s[4]);
                out = new float[] { nx, ny, Math.max(0, np - nx), Math.max(0, nq - ny) };
            }
        }
        return out;
    }

    @Override public float pixelScale() { return scale; }

    /** Grows the drawn bounds by a rect, running {@link #split} first if it overlaps a live rect. */
    void touch(float x, float y, float w, float h) {
        // The split callback runs before this draw's bounds are added, so it sees the state from
        // just before the draw.
        if (over(x, y, w, h)) split.run();
        // Only the current span grows here; the chunk-wide box below grows alongside it.
        cur.add(x, y, x + w, y + h);
        if (!any) { x0 = x; y0 = y; x1 = x + w; y1 = y + h; any = true; return; }
        x0 = Math.min(x0, x); y0 = Math.min(y0, y);
        x1 = Math.max(x1, x + w); y1 = Math.max(y1, y + h);
    }

    /**
     * A glyph from an atlas: the {@code w × h} cell at {@code (u, v)} on {@code page}, drawn at
     * {@code (x, y)} with size {@code (dw, dh)} in {@code argb}.
     */
    void glyph(int page, int u, int v, int w, int h, float x, float y, float dw, float dh, int argb) {
        touch(x, y, dw, dh);
        // The op carries four floats followed by six ints in this fixed order.
        ops.op(OpChunk.GLYPH).f(x).f(y).f(dw).f(dh).i(page).i(u).i(v).i(w).i(h).i(argb);
    }

    @Override public void fillRect(float x, float y, float w, float h, int argb) {
        // A colour whose alpha byte is zero, such as 0x00FFFFFF, records nothing, not even bounds.
        if (argb >>> 24 == 0) return;
        touch(x, y, w, h);
        ops.op(OpChunk.RECT).f(x).f(y).f(w).f(h).i(argb);
    }

    /** An image recorded by reference. */
    void image(ImageRef ref, float x, float y, float w, float h,
               float u0, float v0, float u1, float v1, float radius) {
        touch(x, y, w, h);
        // The reference is stored in the builder, and its returned index becomes the op's last
        // operand.
        int image = ops.ref(ref);
        ops.op(OpChunk.IMAGE).f(x).f(y).f(w).f(h).f(u0).f(v0).f(u1).f(v1).f(radius).i(image);
    }

    /** Fills closed polygons, given as flat {@code x, y} lists, by recording them as one vector item. */
    void fillPolys(int argb, float[]... polys) {
        if (argb >>> 24 == 0) return;
        // These locals hide the bounds fields; the fields change only through touch inside vector.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        int total = 0;
        for (float[] p : polys) {
            // total counts floats, not points; if every polygon is empty the method records
            // nothing.
            total += p.length;
            for (int i = 0; i < p.length; i += 2) {
                x0 = Math.min(x0, p[i]); x1 = Math.max(x1, p[i]);
                y0 = Math.min(y0, p[i + 1]); y1 = Math.max(y1, p[i + 1]);
            }
        }
        if (total == 0) return;
        float[] pts = new float[total];
        int[] ends = new int[polys.length];
        boolean[] closed = new boolean[polys.length];
        // Points are stored relative to the polygons' top-left corner.
        int at = 0;
        for (int k = 0; k < polys.length; k++) {
            float[] p = polys[k];
            for (int i = 0; i < p.length; i += 2) { pts[at++] = p[i] - x0; pts[at++] = p[i + 1] - y0; }
            // ends holds running point counts, so two triangles give {3, 6}.
            ends[k] = at / 2; closed[k] = true;
        }
        // The six-float array is an identity 2D transform, because the points are already placed
        // relative to (x0, y0).
        VectorArt.Item item = new VectorArt.Item(pts, ends, closed, new float[] { 1f, 0, 0, 1, 0, 0 },
            argb, true, 0, 0f, 0, 0, 4f);
        vector(new VectorArt(List.of(item), false), x0, y0, x1 - x0, y1 - y0);
    }

    /** A vector picture recorded by reference. */
    void vector(VectorArt art, float x, float y, float w, float h) {
        touch(x, y, w, h);
        int at = ops.ref(art);
        ops.op(OpChunk.VECTOR).f(x).f(y).f(w).f(h).i(at);
    }

    /** A rounded fill animating towards {@code edge} over {@code exact} milliseconds, keyed by {@code source}. */
    void tweenFill(String source, float x, float y, float w, float h, float[] r, int edge, float exact) {
        touch(x, y, w, h);
        int at = ops.ref(source);
        // r must hold at least four radii, and exact is written before edge.
        ops.op(OpChunk.TWEEN_FILL).f(x).f(y).f(w).f(h).f(r[0]).f(r[1]).f(r[2]).f(r[3]).f(exact).i(edge).i(at);
    }

    /** A toggle knob animating to its {@code on} state over {@code exact} milliseconds, keyed by {@code source}. */
    void tweenKnob(String source, float x, float y, float w, float h,
            boolean on, int track, int thumbOn, int thumbOff, float exact) {
        touch(x, y, w, h);
        int at = ops.ref(source);
        ops.op(OpChunk.TWEEN_KNOB).f(x).f(y).f(w).f(h).f(exact).i(on ? 1 : 0).i(track).i(thumbOn).i(thumbOff).i(at);
    }

    @Override public void fillRoundRect(float x, float y, float w, float h, float radius, int argb) {
        // A radius of zero or less records the plain rect op 0 instead.
        if (radius <= 0) { fillRect(x, y, w, h, argb); return; }
        fillRoundRect(x, y, w, h, new float[] { radius, radius, radius, radius }, argb);
    }

    @Override public void fillRoundRect(float x, float y, float w, float h, float[] radius, int argb) {
        if (argb >>> 24 == 0) return;
        touch(x, y, w, h);
        // radius must hold at least four entries, one per corner.
        ops.op(OpChunk.ROUND_RECT).f(x).f(y).f(w).f(h)
           .f(radius[0]).f(radius[1]).f(radius[2]).f(radius[3]).i(argb);
    }

    @Override public void fillRoundRect(float x, float y, float w, float h,
            float[] rx, float[] ry, int argb) {
        if (argb >>> 24 == 0) return;
        touch(x, y, w, h);
        ops.op(OpChunk.ROUND_RECT_XY).f(x).f(y).f(w).f(h);
        for (int i = 0; i < 4; i++) ops.f(rx[i]);
        for (int i = 0; i < 4; i++) ops.f(ry[i]);
        ops.i(argb);
    }

    @Override public void strokeRoundRect(float x, float y, float w, float h,
            float[] rx, float[] ry, float width, int argb) {
        if (argb >>> 24 == 0) return;
        // The bounds reach half the stroke plus a pixel past the shape; a width of 4 gives g = 3,
        // so the box starts 3 left and is 6 wider.
        float g = width / 2f + 1f;
        touch(x - g, y - g, w + 2 * g, h + 2 * g);
        ops.op(OpChunk.STROKE_XY).f(x).f(y).f(w).f(h);
        for (int i = 0; i < 4; i++) ops.f(rx[i]);
        for (int i = 0; i < 4; i++) ops.f(ry[i]);
        ops.f(width).i(argb);
    }

    @Override public void strokeRoundRect(float x, float y, float w, float h,
            float radius, float width, int argb) {
        if (argb >>> 24 == 0) return;
        float g = width / 2f + 1f; // half the stroke plus one pixel beyond it
        touch(x - g, y - g, w + 2 * g, h + 2 * g);
        ops.op(OpChunk.STROKE).f(x).f(y).f(w).f(h).f(radius).f(width).i(argb);
    }

    @Override public void line(float x1, float y1, float x2, float y2, float width, int argb) {
        if (argb >>> 24 == 0) return;
        float g = width / 2f + 1f;
        // The box spans both endpoints in any direction. From (10, 0) to (0, 0) with width 2, g is
        // 2 and the box is {-2, -2, 14, 4}.
        touch(Math.min(x1, x2) - g, Math.min(y1, y2) - g, Math.abs(x2 - x1) + 2 * g, Math.abs(y2 - y1) + 2 * g);
        ops.op(OpChunk.LINE).f(x1).f(y1).f(x2).f(y2).f(width).i(argb);
    }

    @Override public void fillCircle(float cx, float cy, float r, int argb) {
        if (argb >>> 24 == 0) return;
        // The bounds reach one pixel past the circle on every side.
        touch(cx - r - 1, cy - r - 1, 2 * r + 2, 2 * r + 2);
        ops.op(OpChunk.CIRCLE).f(cx).f(cy).f(r).i(argb);
    }

    @Override public void pushClip(float x, float y, float w, float h) { pushClip(x, y, w, h, 0f); }

    @Override public void pushClip(float x, float y, float w, float h, float radius) {
        // With corner exponents set, a rounded clip becomes a corner-shape clip with its radius
        // capped at half the shorter side.
        if (cornerS != null && radius > 0f) {
            // A radius of 20 on a 30 × 100 box is capped at 15.
            float c = Math.min(radius, Math.min(w, h) / 2f);
            float[] rx = { c, c, c, c };
            pushClip(x, y, w, h, rx, rx);
            return;
        }
        // The stored entry repeats the op's operands, so reopen and the coverage methods can
        // replay it.
        open.add(new float[] { OpChunk.CLIP, x, y, w, h, radius });
        ops.op(OpChunk.CLIP).f(x).f(y).f(w).f(h).f(radius);
    }

    /** The number of open clips and opacities. */
    int depth() { return open.size(); }

    /**
     * Pushes a corner-shape clip for {@code sh} inset by the given edges, stored as
     * {@code {17, x, y, w, h, rx[4], ry[4], s[4], top, right, bottom, left}}; missing corner
     * exponents default to 1.
     */
    void pushShapedClip(CornerGeometry.Shape sh, float top, float right, float bottom, float left) {
        float[] c = new float[21];
        c[0] = OpChunk.CLIP_CS;
        // Insets shrink the box: with x 0, w 100, left 5 and right 10, the clip becomes x 5, w 85.
        c[1] = sh.x() + left; c[2] = sh.y() + top;
        c[3] = sh.w() - left - right; c[4] = sh.h() - top - bottom;
        System.arraycopy(sh.rx(), 0, c, 5, 4);
        System.arraycopy(sh.ry(), 0, c, 9, 4);
        if (sh.s() == null) Arrays.fill(c, 13, 17, 1f);
        else System.arraycopy(sh.s(), 0, c, 13, 4);
        // The insets are kept as well, so shapes can pass them on with the clip.
        c[17] = top; c[18] = right; c[19] = bottom; c[20] = left;
        open.add(c);
        ops.op(OpChunk.CLIP_CS);
        for (int i = 1; i <= 20; i++) ops.f(c[i]);
    }

    /** A clip with elliptical corner radii, stored as {@code {16, x, y, w, h, rx[4], ry[4]}}. */
    @Override public void pushClip(float x, float y, float w, float h, float[] rx, float[] ry) {
        if (cornerS != null) {
            // While cornerS is set, every elliptical clip becomes a shaped clip with no inset.
            pushShapedClip(new CornerGeometry.Shape(x, y, w, h, rx, ry, cornerS), 0f, 0f, 0f, 0f);
            return;
        }
        float[] s = new float[13];
        s[0] = OpChunk.CLIP_XY;
        s[1] = x; s[2] = y; s[3] = w; s[4] = h;
        System.arraycopy(rx, 0, s, 5, 4);
        System.arraycopy(ry, 0, s, 9, 4);
        open.add(s);
        ops.op(OpChunk.CLIP_XY);
        for (int i = 1; i <= 12; i++) ops.f(s[i]);
    }

    @Override public void popClip() {
        // Pushes and pops must nest; this removes whatever entry is last without checking its
        // kind.
        open.remove(open.size() - 1);
        // A clip that enclosed nothing is dropped instead of closed.
        if (ops.lastKind() == OpChunk.CLIP || ops.lastKind() == OpChunk.CLIP_XY || ops.lastKind() == OpChunk.CLIP_CS) drop();
        else ops.op(OpChunk.UNCLIP);
    }

    @Override public void pushOpacity(float opacity) {
        open.add(new float[] { OpChunk.OPACITY, opacity });
        ops.op(OpChunk.OPACITY).f(opacity);
    }

    @Override public void popOpacity() {
        // As with popClip, the last entry is removed whatever its kind.
        open.remove(open.size() - 1);
        // An opacity that enclosed nothing is dropped instead of closed.
        if (ops.lastKind() == OpChunk.OPACITY) drop();
        else ops.op(OpChunk.UNOPACITY);
    }

    /** Drops ops until at most {@code size} remain. */
    void trim(int size) { while (ops.size() > size) drop(); }

    /** Drops the last op and records the resulting mark as the low point of every open span it
     * reached below the start of. */
    private void drop() {
        // The size before the drop is compared with span starts: the walk goes outward only while
        // the dropped op lay below the span's start.
        int bytes = ops.size();
        ops.dropLast();
        int[] m = null;
        for (Span s = cur; s != null && bytes <= s.start; s = s.parent) {
            // The mark is taken once and only if some span qualifies; a span keeps whichever mark
            // has the smaller first entry.
            if (m == null) m = ops.mark();
            if (s.low == null || m[0] < s.low[0]) s.low = m;
        }
    }

    @Override public void image(String src, float x, float y, float w, float h) {
        // Images must go through the ImageRef overload.
        throw new UnsupportedOperationException("images are recorded by reference");
    }

    @Override public void text(String text, float x, float y, Font font, int argb) {
        // Text must be recorded through glyph.
        throw new UnsupportedOperationException("text is recorded as glyphs");
    }

    /**
     * This canvas measures nothing, so widths are always zero.
     */
    @Override public float textWidth(String text, Font font) { return 0; }

    /**
     * Ascent is always zero here as well.
     */
    @Override public float ascent(Font font) { return 0; }
}
