/*
 * Captures what one writer emitted during a region so that output can be appended again later
 * without re-recording it. A Start snapshot is taken when the region begins. `of` then compares
 * the recorder and writer against that snapshot and rejects regions that changed depth, effects,
 * holds or timing. Otherwise it turns the writer's edges since the snapshot into Steps, each tied
 * to the layers and slots created before it. `fits` checks that the recorder is back in a state
 * where the capture holds, and `replay` appends steps, layers, slots and scrollers with ids
 * shifted past what the recorder now holds.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.OpChunk;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntFunction;
import java.util.function.IntUnaryOperator;

// Captures what a region added to the recorder, so a later pass can append it
// again with layer, scroller and effect numbers shifted instead of re-recording.
final class Cuts {
  /**
   * Kinds shared by Edge and Step: a cut of recorded ops, a take of clips, and a put of taken
   * clips back.
   */
  static final int CUT = 0, TAKE = 1, PUT = 2;

  /**
   * One transition the recorder logged. `of` keeps only edges whose writer is the region's own,
   * and reads layersAt, slotsAt and slotsAfter as positions in the recorder's layer and slot
   * lists.
   */
  record Edge(OpWriter writer, int kind, int no, OpChunk chunk, int[] pre, int[] post,
      List<float[]> open, List<float[]> taken,
      List<IntFunction<Frame.Slot>> queued, int layersAt, int slotsAt, int slotsAfter,
      boolean kept, boolean late) {}
  /**
   * Replay form of an Edge. `from` is the lower position the chunk is appended from, and `trim`
   * says the writer must trim there first. `to` is the edge's pre position. layersTo and slotsTo
   * count how many captured layers and slots must be re-added before this step runs.
   */
  record Step(int kind, OpChunk chunk, int[] from, boolean trim, int[] to, float[] bounds,
      List<float[]> open, List<float[]> taken,
      List<IntFunction<Frame.Slot>> own, int layersTo, int slotsTo) {}

  // Snapshot of the recorder and writer state at the start of a region.
  static final class Start {
    final int edges, cuts, layers, scrollers, slots, pending, other, fxDepth, fxSeq;
    final int holds, holdReads, depth;
    final boolean late, topBlends;
    final Recorder.Fx top;
    final int[] mark;
    Start(Recorder r, OpWriter w, int[] mark) {
      edges = r.edges.size(); cuts = r.cuts; layers = r.layers.size();
      scrollers = r.scrollers.size(); slots = r.slots.size();
      pending = r.pending.size(); other = r.otherAdds;
      fxDepth = r.fx.size(); fxSeq = r.fxSeq; holds = r.holds.size(); holdReads = r.holdReads;
      depth = w.depth(); late = r.lateRuns;
      top = r.fx.peek(); topBlends = top != null && top.blends()[0];
      this.mark = mark;
    }
    /**
     * True once the region made a cut, layer, scroller or slot, or advanced the effect sequence;
     * depth, holds and pending are not compared here.
     */
    boolean changed(Recorder r) {
      return r.cuts != cuts || r.layers.size() != layers || r.scrollers.size() != scrollers
          || r.slots.size() != slots || r.fxSeq != fxSeq;
    }
  }

  final Step[] steps;
  final List<Frame.LayerFrame> layers;
  final List<Frame.Scroller> scrollers;
  final List<Frame.Slot> slots;
  final int[] scrollerHits;
  final int layers0, scrollers0, fxDepth0, fxSeq0, fxSpan;
  final boolean blends, late;
  final List<float[]> base;
  final float[] tail, all;
  // Copy of the hold stack when the region read it; null otherwise.
  final List<float[]> holds;
  // Index of the first cut step, or -1 when there is none.
  final int first;
  final boolean firstKept, headKeeps;
  // Whether the writer trims at the tail's start before the tail is appended.
  final boolean tailTrim;

  private Cuts(Step[] steps, List<Frame.LayerFrame> layers,
      List<Frame.Scroller> scrollers, List<Frame.Slot> slots, int[] scrollerHits,
      Start s, Recorder r, List<float[]> base, float[] tail, float[] all,
      List<float[]> holds, int first, boolean firstKept, boolean headKeeps, boolean tailTrim) {
    this.steps = steps; this.layers = layers; this.scrollers = scrollers;
    this.slots = slots; this.scrollerHits = scrollerHits;
    layers0 = s.layers; scrollers0 = s.scrollers;
    // fxSpan is how many effect sequence numbers the region used. Replay advances fxSeq by the
    // same amount and shifts each effect's order by where fxSeq stands at replay time.
    fxDepth0 = s.fxDepth; fxSeq0 = s.fxSeq; fxSpan = r.fxSeq - s.fxSeq;
    // True only when the enclosing effect was not blending at the snapshot but is blending now.
    // Replay can then switch blending on in whatever effect encloses it at that point.
    blends = s.top != null && !s.topBlends && s.top.blends()[0]; late = s.late;
    this.base = base; this.tail = tail; this.all = all; this.holds = holds;
    this.first = first; this.firstKept = firstKept; this.headKeeps = headKeeps;
    this.tailTrim = tailTrim;
  }

  // Whether the recorder is in the same state the region was captured in.
  boolean fits(Recorder r) {
    // Timing mode and the writer's open clip must match what was left after capture; holds are
    // compared only when the region read them.
    if (r.lateRuns != late || !r.c.openIs(base)) return false;
    if (holds != null && !sameHolds(r.holds)) return false;
    // When a cut exists, whether it kept output depends on the writer having draws, pending
    // entries, or a head that keeps. The capture fits only if that outcome now equals the recorded
    // firstKept.
    return first < 0 || (r.c.hasDraws() || !r.pending.isEmpty() || headKeeps) == firstKept;
  }
  private boolean sameHolds(List<float[]> now) {
    if (now.size() != holds.size()) return false;
    for (int i = 0; i < now.size(); i++) if (!Arrays.equals(now.get(i), holds.get(i))) return false;
    return true;
  }
  // Whether each of the four positions in `a` is at least the one in `b`.
  private static boolean atLeast(int[] a, int[] b) {
    for (int i = 0; i < 4; i++) if (a[i] < b[i]) return false;
    return true;
  }

  static Cuts of(Recorder r, Start s, OpWriter w, OpWriter.Span span, Seg seg,
      int hitBase, int hitParent, float[] tail, boolean layer) {
    // Only a region that left depth, effects, holds and timing as they were can be replayed.
    if (w.depth() != s.depth || r.fx.size() != s.fxDepth || r.holds.size() != s.holds
        || r.lateRuns != s.late || !layer && r.otherAdds != s.other) return null;
    int cutsMine = 0, partsMine = span.parts == null ? 0 : span.parts.size(),
        lowsMine = span.lows == null ? 0 : span.lows.size();
    List<Edge> mine = new java.util.ArrayList<>();
    for (int i = s.edges; i < r.edges.size(); i++) if (r.edges.get(i).writer() == w) mine.add(r.edges.get(i));
    for (Edge e : mine) if (e.kind() == CUT) cutsMine++;
    // Each cut must pair with exactly one part bound from the span, and each edge with exactly one
    // low entry; otherwise nothing is captured.
    if (cutsMine != partsMine || lowsMine != mine.size()) return null;
    List<Frame.LayerFrame> layers = new java.util.ArrayList<>();
    List<Frame.Slot> slots = new java.util.ArrayList<>();
    Step[] steps = new Step[mine.size()];
    int[] at = s.mark;
    int li = s.layers, si = s.slots, k = 0, part = 0, first = -1;
    boolean firstKept = false, headKeeps = false;
    float[] all = tail;
    for (Edge e : mine) {
      boolean cut = e.kind() == CUT;
      int[] low = span.lows.get(k);
      int[] lo = low != null ? low : at;
      // The first edge, and every take or put, may not carry a low of its own. The chosen lower
      // bound may not exceed the running position or the edge's pre position in any of the four
      // coordinates.
      if (k == 0 && low != null || !cut && low != null || !atLeast(at, lo) || !atLeast(e.pre(), lo)) return null;
      float[] bounds = cut ? span.parts.get(part++) : null;
      List<IntFunction<Frame.Slot>> own = List.of();
      if (cut) {
        while (li < e.layersAt()) layers.add(r.layers.get(li++));
        // A kept cut skips the single layer at layersAt, so that layer is not captured. Slots from
        // slotsAt up to slotsAfter are skipped the same way on the next line.
        if (e.kept()) li = e.layersAt() + 1;
        while (si < e.slotsAt()) slots.add(r.slots.get(si++));
        si = e.slotsAfter();
        // For the cut numbered as the snapshot's cut count, entries queued before the region are
        // left out by starting at the snapshot's pending size. Later cuts contribute their whole
        // queue.
        if (e.kept()) own = e.queued().subList(e.no() == s.cuts ? s.pending : 0, e.queued().size());
        // headKeeps records whether the first cut brings bounds or queued entries of its own;
        // `fits` combines it with live writer state to compare against firstKept.
        if (first < 0) { first = k; firstKept = e.kept(); headKeeps = bounds != null || !own.isEmpty(); }
        all = union(all, bounds);
      }
      steps[k++] = new Step(e.kind(), cut ? e.chunk() : null, lo, low != null, e.pre(), bounds,
          e.open(), e.taken(), own, layers.size(), slots.size());
      // The next edge's default lower bound is where this one ended.
      at = e.post();
      // A cut recorded under different timing cannot be replayed.
      if (cut && e.late() != s.late) return null;
    }
    while (li < r.layers.size()) layers.add(r.layers.get(li++));
    while (si < r.slots.size()) slots.add(r.slots.get(si++));
    // The span's own low bound, if any, becomes the tail's start and sets tailTrim. It requires at
    // least one step and may not lie past the last position or the writer's current mark.
    int[] lo = span.low == null ? at : span.low;
    if (steps.length == 0 && span.low != null || !atLeast(at, lo) || !atLeast(w.mark(), lo)) return null;
    seg.from = lo;
    boolean trim = span.low != null;
    // Every slot must be of a kind `moved` can shift.
    for (Frame.Slot slot : slots) if (moved(slot, l -> l, l -> l, 0, 0) == null) return null;
    // Scrollers the region created, copied into a new list so later growth of the recorder's list
    // does not alter the capture.
    List<Frame.Scroller> scrollers = new java.util.ArrayList<>(r.scrollers.subList(s.scrollers, r.scrollers.size()));
    // A scroller bound to a hit box before this region, other than the parent, cannot be remapped.
    int[] scrollerHits = new int[scrollers.size()];
    for (int i = 0; i < scrollerHits.length; i++) {
      int id = s.scrollers + i;
      int box = r.hits.bound(id) ? r.hits.boxOf(id) : -1;
      if (box >= 0 && box < hitBase && box != hitParent) return null;
      // -1 marks a scroller with no bound hit box; replay skips it.
      scrollerHits[i] = box;
    }
    List<float[]> holds = null;
    // Holds are snapshotted only when the region read them, and `fits` compares them only in that
    // case.
    if (r.holdReads != s.holdReads) {
      holds = new java.util.ArrayList<>();
      for (float[] h : r.holds) holds.add(h.clone());
    }
    return new Cuts(steps, layers, scrollers, slots, scrollerHits, s, r, w.openNow(), tail, all, holds,
        first, firstKept, headKeeps, trim);
  }

  /**
   * Bounding box of two x, y, w, h rectangles, with null treated as empty; for {0,0,10,10} and
   * {5,5,10,10} the result is {0,0,15,15}.
   */
  private static float[] union(float[] a, float[] b) {
    if (a == null) return b;
    if (b == null) return a;
    float x0 = Math.min(a[0], b[0]), y0 = Math.min(a[1], b[1]);
    return new float[] {x0, y0, Math.max(a[0] + a[2], b[0] + b[2]) - x0, Math.max(a[1] + a[3], b[1] + b[3]) - y0};
  }

  // Appends the captured structure, renumbering layers, scrollers and effect
  // order after what the recorder holds now.
  void replay(Recorder r, Seg s, int hitStart, int hitParent) {
    OpWriter c = r.c;
    // Each shift is the current size minus the snapshot size. With layers0 at 3 and five layers
    // now, lShift is 2: captured layer 4 becomes 6, while layer 1, made before the region, stays
    // 1.
    int lShift = r.layers.size() - layers0, sShift = r.scrollers.size() - scrollers0,
        dShift = r.fx.size() - fxDepth0, oShift = r.fxSeq - fxSeq0;
    IntUnaryOperator lm = l -> l >= layers0 ? l + lShift : l;
    IntUnaryOperator sm = x -> x >= scrollers0 ? x + sShift : x;
    for (Frame.Scroller sc : scrollers) r.scrollers.add(sc.moved(sm.applyAsInt(sc.id()), sm.applyAsInt(sc.parent())));
    for (int i = 0; i < scrollerHits.length; i++) {
      int box = scrollerHits[i];
      // A box at or after the segment's hit base keeps its offset, counted from hitStart instead;
      // any lower box is bound to hitParent.
      if (box >= 0) r.hits.scroller(scrollers0 + i + sShift, box >= s.hitBase ? box - s.hitBase + hitStart : hitParent);
    }
    int li = 0, si = 0;
    // Layers and slots are re-added in the recorded interleaving, so each step sees the same
    // counts it saw when captured.
    for (Step st : steps) {
      while (li < st.layersTo()) madeAgain(r, layers.get(li++), sm);
      while (si < st.slotsTo()) r.slots.add(moved(slots.get(si++), lm, sm, dShift, oShift));
      if (st.kind() == CUT) {
        // A trimmed step first cuts the writer back to its lower position; the chunk between from
        // and to is then appended, and the cut's bounds are marked as touched.
        if (st.trim()) c.trim(st.from()[0]);
        RecordKeep.append(c, st.chunk(), st.from(), st.to());
        if (st.bounds() != null) c.touch(st.bounds()[0], st.bounds()[1], st.bounds()[2], st.bounds()[3]);
      }
      c.setOpen(st.open());
      // A cut re-queues its own entries, counts them as link adds and cuts in the recorder. Takes
      // and puts re-run the clip stack changes, with the captured clips for a put.
      if (st.kind() == CUT) { r.pending.addAll(st.own()); r.linkAdds += st.own().size(); r.cut(); }
      else if (st.kind() == TAKE) r.takeClips(); else r.putClips(st.taken());
    }
    while (li < layers.size()) madeAgain(r, layers.get(li++), sm);
    while (si < slots.size()) r.slots.add(moved(slots.get(si++), lm, sm, dShift, oShift));
    if (tailTrim) c.trim(s.from[0]);
    RecordKeep.append(c, s.chunk, s.from, s.to);
    if (tail != null) c.touch(tail[0], tail[1], tail[2], tail[3]);
    // Restoring the open clip captured at the end leaves the writer in the state `fits` compared
    // against.
    c.setOpen(base);
    r.fxSeq += fxSpan;
    // Carry over a blend the region switched on in the enclosing effect.
    if (blends && !r.fx.isEmpty()) r.fx.peek().blends()[0] = true;
  }

  /**
   * The same remap replay applies to scroller ids, with the shift supplied by the caller; ids from
   * before the region are unchanged.
   */
  int scrollerAfter(int scroller, int shift) {
    return scroller >= scrollers0 ? scroller + shift : scroller;
  }

  private static void madeAgain(Recorder r, Frame.LayerFrame l, IntUnaryOperator sm) {
    // The copy is numbered by its new position in the recorder's list, not by the captured id.
    r.layers.add(new Frame.LayerFrame(r.layers.size(), l.kind(), sm.applyAsInt(l.scroller()),
        l.x(), l.y(), l.w(), l.h(), l.ops(), null, l.version(), l.late()));
  }

  // Copies a slot with its layer and scroller ids remapped; null for an unknown kind.
  static Frame.Slot moved(Frame.Slot s, IntUnaryOperator r, IntUnaryOperator sc,
      int depthShift, int orderShift) {
    if (s instanceof Frame.Animated a) return new Frame.Animated(r.applyAsInt(a.layer()), a.key(), a.track());
    if (s instanceof Frame.Wake w) return new Frame.Wake(r.applyAsInt(w.layer()), w.at());
    if (s instanceof Frame.LiveText t) return new Frame.LiveText(r.applyAsInt(t.layer()),
        t.x(), t.y(), t.w(), t.h(), t.parts(), t.font(), t.chain(), t.color(), t.lineHeight());
    if (s instanceof Frame.MarqueeBox m) return new Frame.MarqueeBox(r.applyAsInt(m.layer()),
        sc.applyAsInt(m.scroller()), m.spec(), m.view(), m.content());
    // Transform and Sticky carry only scroller ids, so only the scroller map applies; Effect is
    // the only kind whose depth and order are shifted.
    if (s instanceof Frame.Transform t) return new Frame.Transform(sc.applyAsInt(t.scroller()),
        t.ref(), t.track(), t.opacity());
    if (s instanceof Frame.Context3d d) return new Frame.Context3d(r.applyAsInt(d.layer()),
        r.applyAsInt(d.end()));
    if (s instanceof Frame.Effect e) return new Frame.Effect(r.applyAsInt(e.layer()), r.applyAsInt(e.end()),
        sc.applyAsInt(e.scroller()), e.depth() + depthShift, e.order() + orderShift,
        e.x(), e.y(), e.w(), e.h(), e.radii(), e.opacity(), e.blend(), e.filter(),
        e.backdrop(), e.isolate(), e.clip(), e.masks(), e.cut(), e.fades());
    if (s instanceof Frame.Sticky k) return new Frame.Sticky(sc.applyAsInt(k.scroller()),
        sc.applyAsInt(k.over()), k.loY(), k.spanY(), k.hiY(), k.backY(), k.loX(), k.spanX(), k.hiX(), k.backX());
    if (s instanceof Frame.Gauge g) return new Frame.Gauge(r.applyAsInt(g.layer()), g.tag(), g.x(), g.y(),
        g.w(), g.h(), g.values(), g.colors(), g.radius());
    if (s instanceof Frame.Custom c) return new Frame.Custom(r.applyAsInt(c.layer()), c.name(),
        c.x(), c.y(), c.w(), c.h(), c.values());
    if (s instanceof Frame.Video v) return new Frame.Video(r.applyAsInt(v.layer()), v.element(),
        v.x(), v.y(), v.w(), v.h(), v.fit(), v.position(), v.fontSize(), v.radius());
    if (s instanceof Frame.Link l) return new Frame.Link(r.applyAsInt(l.layer()),
        l.x(), l.y(), l.w(), l.h(), l.href());
    if (s instanceof Frame.Caret c) return new Frame.Caret(r.applyAsInt(c.layer()),
        c.x(), c.y(), c.w(), c.h(), c.color());
    // This null is what makes `of` reject any region that holds a slot of another kind.
    return null;
  }
}
