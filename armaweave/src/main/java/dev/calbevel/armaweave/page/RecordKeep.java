/*
 * Captures everything a region emits into the shared recorder as a `Seg`: its op range, hits,
 * links, drawn entries, image reads, text pieces and deferred kids. It replays a `Seg` later by
 * appending that op range and rebasing hit indices, scrollers and orders onto the current state.
 * `measure` snapshots recorder counters before running the body, compares them afterwards, and
 * returns null whenever anything escaped the region. `fits` and `still` decide whether replay is
 * allowed. Layer `Seg`s live in two identity maps swapped by `begin`, so `begin` must run once per
 * frame before the layer calls.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.HitTree;
import dev.calbevel.armaweave.data.OpChunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;

/// Captures recorded op regions as `Seg`s and replays them; layer `Seg`s are
/// retained from one frame to the next.
final class RecordKeep {
    private final Recorder r;
    /// Layers retained by the previous frame, and those retained by this one.
    private IdentityHashMap<Box, Seg> layers = new IdentityHashMap<>();
    /**
     * Keyed by `Box` identity, not equality; a layer not put here during a frame is dropped at the
     * next `begin`.
     */
    private IdentityHashMap<Box, Seg> layersNow = new IdentityHashMap<>();

    RecordKeep(final Recorder r) {
        this.r = r;
    }

    /// Frame start: this frame's layers become last frame's, and the map
    /// for this frame starts empty.
    void begin() {
        // Swapping reuses both maps instead of allocating; clearing after the swap discards layers
        // that went unused for a whole frame.
        final var last = layersNow;
        layersNow = layers;
        layers = last;
        layersNow.clear();
    }

    /// The retained `Seg` for a layer root, or null when copying is off, this
    /// is not a plain pass, the subtree needs painting, or the `Seg` no longer
    /// fits or matches the box.
    Seg keptLayer(final Walk w, final Box root, final boolean copyLayers) {
        final Seg s = copyLayers && r.reuse && r.plainPass(w) ? layers.get(root) : null;
        // Zero origin and null clip are passed because `recordLayer` measures with exactly those
        // values; any other arguments would never match a layer `Seg`.
        return s != null && !root.needsPaint && !root.childNeedsPaint && fits(w, s, 0, 0, null) && still(s, root) ? s : null;
    }

    /// Record a layer's ops and, on a plain non-scratch pass, retain them for
    /// the next frame.
    void recordLayer(final Walk w, final Box root, final Runnable body) {
        // A hit parent of -1 with `layer` true lets `measure` ignore `otherAdds` changes and
        // always keep pending links.
        final Seg s = measure(w, body, 0, 0, null, -1, true);
        // Scratch passes still emit the ops, but the `Seg` is not retained.
        if (s != null && !r.scratch && r.plainPass(w)) {
            // Must run before storing, or `still` would compare against unset fields.
            placed(s, root);
            layersNow.put(root, s);
        }
    }

    /// Replay a retained layer and keep it for the next frame.
    void copyLayer(final Walk w, final Box root, final Seg s) {
        // -1 matches the hit parent given to `measure` in `recordLayer`, so hits parented outside
        // the layer map back to -1.
        copy(w, s, -1);
        layersNow.put(root, s);
    }

    /// Are two clip-corners structurally equal?
    static boolean same(final Recorder.Corners a, final Recorder.Corners b) {
        // The identity check also covers both being null.
        if (a == b) return true;
        if (a == null || b == null) return false;
        return a.x() == b.x() && a.y() == b.y() && a.w() == b.w() && a.h() == b.h()
                && Arrays.equals(a.radii(), b.radii()) && Arrays.equals(a.xy(), b.xy());
    }

    /// Can `s` be replayed in the current recorder state: same epoch, origin,
    /// space, draw kind, band and clip, not over live ops, unchanged image
    /// reads, still-chaining text pieces and fitting cuts?
    boolean fits(final Walk w, final Seg s, final float ox, final float oy, final Recorder.Corners clip) {
        // `chunk` stays null until the writer's `awaitChunk` callback delivers it, so a fresh
        // `Seg` can't replay before then; origins use exact `==`.
        return s.chunk != null
                && s.epoch == r.epoch && s.ox == ox && s.oy == oy
                && s.space == r.space && s.kind == r.kind && Arrays.equals(s.band, r.band)
                && same(s.corners, clip)
                && !r.c.overLive(s.bounds)
                && (r.images == null || r.images.unchanged(s.reads))
                && (s.pieces.isEmpty() || w.defer && w.text != null && chained(w.resumes, s.pieces))
                && (s.cuts == null || s.cuts.fits(r));
    }

    /// Does every piece's chain start with the walker's resumes?
    private static boolean chained(final Recorder.Resume[] resumes, final List<Recorder.Piece> pieces) {
        for (final var p : pieces) {
            // A longer chain passes if its prefix matches: resumes [a,b] accept chain [a,b,c] but
            // reject [a].
            if (p.chain().length < resumes.length) return false;
            for (var i = 0; i < resumes.length; i++) if (!resumes[i].equals(p.chain()[i])) return false;
        }
        return true;
    }

    /// Does `s` still match the box's layout, shifted position, size and the
    /// canvas dims it was placed with?
    boolean still(final Seg s, final Box b) {
        // Canvas dims use `Float.compare`, so NaN matches NaN while 0.0 and -0.0 differ; box
        // values use `==`.
        return s.laid == b.laid && s.bw == b.w && s.bh == b.h
                && s.bx == b.x + RelativeShift.shiftX(b) && s.by == b.y + RelativeShift.shiftY(b)
                && Float.compare(s.cw, r.canvasW) == 0 && Float.compare(s.ch, r.canvasH) == 0;
    }

    /// Store the box's layout, shifted position, size and the canvas dims on
    /// `s`, for `still` to compare against.
    void placed(final Seg s, final Box b) {
        s.laid = b.laid;
        // Storing the shifted position means a change in relative shift alone invalidates the
        // layer.
        s.bx = b.x + RelativeShift.shiftX(b);
        s.by = b.y + RelativeShift.shiftY(b);
        s.bw = b.w;
        s.bh = b.h;
        s.cw = r.canvasW;
        s.ch = r.canvasH;
    }

    /// The unpainted kids logged since `k0`, or null when one sits at another
    /// level or depth, or when their count differs from the `later` kids added.
    private List<Recorder.Kid> setAside(final int k0, final int later0, final Recorder.Level level,
                                        final int depth) {
        // The shared empty list is swapped for an `ArrayList` only when the first kid is found.
        var left = List.<Recorder.Kid>of();
        for (var i = k0; i < r.kidLog.size(); i++) {
            final Recorder.Kid k = r.kidLog.get(i);
            if (k.painted) continue;
            // A single unpainted kid at another level or depth makes the whole region
            // non-replayable.
            if (k.level() != level || k.depth() != depth) return null;
            if (left.isEmpty()) left = new ArrayList<>();
            left.add(k);
        }
        // Example: later0=3 and later=5 with two kids collected returns the list; with three kids
        // it returns null.
        return r.later - later0 == left.size() ? left : null;
    }

    /// Run `body` and capture what it emitted as a `Seg`, or null when the
    /// emission can't be replayed on its own (the writer, page positions, draw
    /// kind, space or text list changed, an image read is not transferable,
    /// kids or hits escape the region, or the cuts can't be captured).
    Seg measure(final Walk w0, final Runnable body, final float ox, final float oy,
                        final Recorder.Corners clipCorners, final int hitParent, final boolean layer) {
        // Captured before the body so a writer swap during it is caught by `r.c == w`.
        final OpWriter w = r.c;
        final var k0 = r.kidLog.size();
        final var depth0 = r.levels.size();
        final Recorder.Level level0 = r.levels.peek();
        // This mark becomes `s.from`; the ops between it and the end mark form the captured range.
        final int[] m0 = w.mark();
        final OpWriter.Span span = w.segBegin();
        final var h0 = r.hits.size();
        final var pp0 = r.pagePos.size();
        final var pend0 = r.pending.size();
        final var drawn0 = r.drawn.size();
        final var later0 = r.later;
        final var link0 = r.linkAdds;
        final var st = new Cuts.Start(r, w, m0);
        final var img0 = r.images == null ? 0 : r.images.mark();
        final long seq0 = r.atlasSeq;
        final Frame.Kind kind0 = r.kind;
        final int space0 = r.space;
        final var n0 = w0.order.n;
        final List<Recorder.Piece> q = w0.text;
        final var q0 = q == null ? 0 : q.size();
        // Reset so `mine` counts only what the body raised, then restored to the larger value:
        // seq0=7 and body reaching 4 gives mine=4 and r.atlasSeq=7.
        r.atlasSeq = 0;
        body.run();
        final float[] bounds = w.segEnd(span);
        final long mine = r.atlasSeq;
        r.atlasSeq = Math.max(seq0, mine);
        // A parted region is captured as a cut sequence (`s.cuts`).
        final var parted = st.changed(r);
        var pure = r.c == w && r.pagePos.size() == pp0 && r.kind == kind0 && r.space == space0
                && (w0.text == q || q == null && w0.text.isEmpty())
                && (parted || layer || r.otherAdds == st.other);
        final var reads = r.images == null ? ImageTable.Reads.NONE : r.images.readsSince(img0);
        // A null result from `readsSince` means the image reads can't be transferred.
        pure &= reads != null;
        List<HitTree.HitBox> mineHits = null;
        List<Recorder.Piece> pieces = List.of();
        final var kids = pure ? setAside(k0, later0, level0, depth0) : null;
        pure &= kids != null && ownHits(kids, h0, hitParent);
        if (pure) {
            mineHits = r.hits.since(h0);
            for (final var h : mineHits) {
                // A hit may hang under another hit of the region (index at least `h0`) or under
                // `hitParent`; any other parent escapes.
                if (h.parent() >= h0 || h.parent() == hitParent) continue;
                pure = false;
                break;
            }
            if (pure && q != null && q.size() > q0) {
                // Capture the text pieces added by the region; each must hang
                // under `hitParent` or a hit of the region.
                pieces = new ArrayList<>(q.subList(q0, q.size()));
                final var end = r.hits.size();
                for (final var p : pieces)
                    if (p.hit() != hitParent && (p.hit() < h0 || p.hit() >= end)) {
                        pure = false;
                        break;
                    }
            }
        }
        // Returning null leaves the body's ops in the writer; only the capture is abandoned.
        if (!pure) return null;
        final var s = new Seg();
        s.epoch = r.epoch;
        s.ox = ox;
        s.oy = oy;
        s.space = r.space;
        s.kind = r.kind;
        s.band = r.band;
        s.corners = clipCorners;
        s.from = m0;
        s.to = w.mark();
        s.bounds = bounds;
        // If `Cuts.of` can't capture the parted region, no `Seg` is returned.
        if (parted && (s.cuts = Cuts.of(r, st, w, span, s, h0, hitParent, bounds, layer)) == null) return null;
        // A parted `Seg`'s extent is the union of its cuts.
        if (parted) s.bounds = s.cuts.all;
        s.hits = mineHits;
        s.hitBase = h0;
        s.atlasSeq = mine;
        s.pieces = pieces;
        s.kids = kids;
        // Links are taken from `pend0` only while the cuts are unchanged;
        // otherwise the whole pending list is kept.
        final var linkFrom = r.cuts == st.cuts ? pend0 : 0;
        // Non-layer regions keep links only when `linkAdds` grew during the body.
        if (r.pending.size() > linkFrom && (layer || r.linkAdds > link0))
            s.links = new ArrayList<>(r.pending.subList(linkFrom, r.pending.size()));
        if (r.drawn.size() > drawn0)
            s.drawn = new ArrayList<>(r.drawn.subList(drawn0, r.drawn.size()));
        s.reads = reads;
        // Order depth, start and span let `copy` rebase kid and piece orders and advance the
        // walker.
        s.orderDepth = w0.order.at.length;
        s.orderFrom = n0;
        s.orderSpan = w0.order.n - n0;
        w.awaitChunk(chunk -> s.chunk = chunk);
        return s;
    }

    /// Emit a region from the `Seg`: re-add its hits rebased past the hits
    /// already laid (hits parented outside the region go under `hitParent`),
    /// then its ops (as cuts when parted), links, drawn entries, image reads,
    /// text pieces and kids with their orders shifted to the current walk.
    void copy(final Walk w, final Seg s, final int hitParent) {
        // Captured hit h0+i is re-added at start+i: with hitBase 10, parent 12 and start 40 the
        // copy's parent is 42.
        final var start = r.hits.size();
        // Scroller indices move by the number of scrollers added since the cuts were captured.
        final var scrollerShift = s.cuts == null ? 0 : r.scrollers.size() - s.cuts.scrollers0;
        for (final var h : s.hits)
            r.hits.addCopy(h,
                    h.parent() >= s.hitBase ? h.parent() - s.hitBase + start : hitParent,
                    s.cuts == null ? h.scroller() : s.cuts.scrollerAfter(h.scroller(), scrollerShift));
        // Parted `Seg`s replay cut by cut; otherwise the op range is appended and its bounds
        // touched so the writer's extent covers it.
        if (s.cuts != null) s.cuts.replay(r, s, start, hitParent);
        else {
            append(r.c, s.chunk, s.from, s.to);
            if (s.bounds != null) r.c.touch(s.bounds[0], s.bounds[1], s.bounds[2], s.bounds[3]);
        }
        r.atlasSeq = Math.max(r.atlasSeq, s.atlasSeq);
        r.pending.addAll(s.links);
        r.linkAdds += s.links.size();
        r.drawn.addAll(s.drawn);
        if (r.images != null) r.images.replay(s.reads);
        // Orders were numbered from `orderFrom`: if orderFrom=5 and n is now 9, the first level
        // after the prefix gains 4.
        final var shift = w.order.n - s.orderFrom;
        final var at = w.order.at;
        for (final var p : s.pieces)
            w.text.add(p.at(p.hit() >= s.hitBase ? p.hit() - s.hitBase + start : hitParent,
                    copiedOrder(at, p.order()[0], s, shift),
                    s.cuts == null ? Integer.MAX_VALUE : s.cuts.scrollers0, scrollerShift));
        for (final var k : s.kids)
            r.kid(w, k.box(), k.cx(), k.cy(), k.inner(),
                    k.hit() >= s.hitBase ? k.hit() - s.hitBase + start : hitParent,
                    copiedOrder(at, k.order(), s, shift), k.cut());
        // Advancing by the captured span keeps the next sibling ordered after the copied content.
        w.order.n += s.orderSpan;
    }

    /// Append the ops between two marks, only when the range is non-empty.
    static void append(final OpWriter c, final OpChunk chunk, final int[] from, final int[] to) {
        // Only mark slots 0 and 3 are compared; when neither advanced, nothing is appended.
        if (to[0] > from[0] || to[3] > from[3]) c.builder().append(chunk, from, to);
    }

    /// Rebase a captured order onto the current stack `at`: the part below the
    /// `Seg`'s depth is replaced by `at`, and the first level after it is
    /// shifted by `shift`.
    private static int[] copiedOrder(final int[] at, final int[] order, final Seg s, final int shift) {
        // Example: at=[2,7], order=[1,4,6], orderDepth=1 gives [2,7,4,6], then index 2 becomes
        // 4+shift; order must be longer than orderDepth or the shift index is out of bounds.
        final var k = new int[at.length + order.length - s.orderDepth];
        System.arraycopy(at, 0, k, 0, at.length);
        System.arraycopy(order, s.orderDepth, k, at.length, order.length - s.orderDepth);
        k[at.length] += shift;
        return k;
    }

    /// Does every kid's hit lie within the region (from `h0`) or equal
    /// `hitParent`?
    private static boolean ownHits(final List<Recorder.Kid> kids, final int h0, final int hitParent) {
        // Same rule as hits in `measure`: a kid's hit must come from the region or be `hitParent`.
        for (final var k : kids)
            if (k.hit() < h0 && k.hit() != hitParent) return false;
        return true;
    }
}
