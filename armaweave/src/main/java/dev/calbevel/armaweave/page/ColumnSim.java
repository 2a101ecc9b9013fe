/*
 * Simulates where column breaks fall in an already laid-out box tree and records them on the
 * shared ColumnLayout: new columns through lay.newCol, plus overflow flags, floors for the next
 * pass and moved offsets. simKids and simSeq walk one flow context's items in order. simOne and
 * simBox send each item to nested-multicol, grid, cuttable, breakable-block or whole-box handling.
 * simBlock then recurses through simContents back into simKids for the box's children. Each item
 * gets a snapshot and a logged-cut mark before it is laid, so recutAvoided and dropOverflowCuts
 * can undo cuts and redo them. The clips stack must be pushed and popped in nesting order, which
 * simBlock does.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Overflow;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The columnizer's forward pass over a flow context. */
final class ColumnSim {
  /**
   * The owning layout: this pass reads and changes its column starts st, its capacities cp, the
   * current column start colStart, the column height hc and its flags.
   */
  final ColumnLayout lay;

  ColumnSim(ColumnLayout lay) {
    this.lay = lay;
  }

  /** Columnize one flow context: in-flow children in order, with
   * splittable floats laid among them by their position. */
  void simKids(List<Box> kids, float pay) {
    // flow() picks the in-flow children; fl then collects floats that can be cut and do not avoid
    // breaking inside.
    List<Box> in = ColumnBreaks.flow(kids);
    List<Box> fl = new ArrayList<>();
    // Table columns take no part in the flow.
    in.removeIf(ColumnBreaks::tableCol);
    for (Box k : in) {
      if (Floats.is(k) && lay.breaks.cuttable(k) && !ColumnBreaks.avoidWord(k.style.breakInside)) fl.add(k);
    }
    // The split applies only when such floats exist and at least one other item remains; if every
    // item is such a float, the list is laid as one ordinary sequence.
    if (!fl.isEmpty() && fl.size() < in.size()) {
      // Columnize the flow and the floats separately: each float is laid
      // once the flow passes its bottom.
      in.removeAll(fl);
      // Sorting by y lets simSeq's float cursor move only forward as item tops grow.
      fl.sort((p, q) -> Float.compare(p.y, q.y));
      simSeq(in, pay, fl);
    } else simSeq(in, pay);
  }

  /**
   * A stream with no separately laid floats.
   */
  void simSeq(List<Box> in, float pay) {
    simSeq(in, pay, List.of());
  }

  /** Per-item columnization state for {@link #simSeq}. */
  private static final class Seq {
    final List<Box> in;
    final List<Box> fl;
    final float pay;
    /**
     * For each item, the size of lay.logged just before it was laid, so cuts logged from that item
     * onward can be unlogged.
     */
    final int[] marks;
    /**
     * For each item, a line-flow snapshot taken at its start; restoring it returns the column
     * state to that point.
     */
    final ColumnFlows.Snap[] snaps;
    /**
     * Index of the next float in fl that is not yet laid.
     */
    int fi;
    /**
     * How many columns the last item's simOne opened.
     */
    int made;
    /**
     * The column count just before the latest item was laid, which is the index of the first
     * column it opened.
     */
    int madeAt = -1;
    /**
     * Index of the single column the predecessor opened, or -1 when it opened none or several.
     */
    int prevMade = -1;
    /**
     * Set by dropOverflowCuts when it undid cuts for the current item; it is reset before each
     * item.
     */
    boolean dropped;
    /**
     * Absolute painted bottom of the predecessor, taking the larger of its height and its float
     * bottom.
     */
    float prevEnd;

    Seq(List<Box> in, List<Box> fl, float pay) {
      this.in = in;
      this.fl = fl;
      this.pay = pay;
      marks = new int[in.size()];
      snaps = new ColumnFlows.Snap[in.size()];
    }
  }

  /** Columnize an ordered stream: forced breaks before and after items,
   * break avoidance between siblings, and the floats in {@code fl}. */
  private void simSeq(List<Box> in, float pay, List<Box> fl) {
    // The list is first filtered and reordered by seqOrder; marks and snaps are sized to that
    // list, not to the caller's.
    Seq q = new Seq(seqOrder(in), fl, pay);
    for (int i = 0; i < q.in.size(); i++) {
      if (i > 0) {
        Box p = q.in.get(i - 1);
        // Absolute coordinates are pay plus the box's y; every comparison below uses these.
        q.prevEnd = pay + p.y + Math.max(tall(p), ColumnPlace.floatBottom(p));
        // Only a predecessor that opened exactly one column is remembered, so the empty-column and
        // madeAbove checks can test that column.
        q.prevMade = q.made == 1 ? q.madeAt : -1;
      }
      Box k = q.in.get(i);
      Box prev = i > 0 ? q.in.get(i - 1) : null;
      // A sized flex item keeps the slip its predecessor took.
      moved.remove(k);
      if (prev != null && moved.containsKey(prev) && sizedItem(k)) moved.put(k, moved.get(prev));
      // top is the item's absolute top, including any slip.
      float top = pay + k.y + moved.getOrDefault(k, 0f);
      // Floats whose bottom lies at or above this item's top are laid before it. With pay 0, a
      // float at y 40 and height 20 is laid before an item at top 60; lower floats wait.
      for (; q.fi < fl.size() && pay + fl.get(q.fi).y + fl.get(q.fi).h <= top + 0.01f; q.fi++)
        simBox(fl.get(q.fi), pay + fl.get(q.fi).y);
      if (top >= clipEnd() - 0.01f) break;  // the clip is full: the rest is hidden
      q.dropped = false;
      // An item starting above the current column may drop the cuts made
      // inside earlier items and start the column at its own top.
      boolean taken = top < lay.colStart - 0.01f && i > 0 && dropOverflowCuts(q, i, top);
      // forcedBreak may open a column and move top; taken tells breaksHere that a forced break has
      // already started the column at top.
      top = forcedBreak(q, i, top, taken);
      // A bottom caption starts at the table's row edge.
      if (k.kind == Box.Kind.ELEMENT && k.style.display == Display.TABLE_CAPTION && k.parent.style.isTable()
          && k.parent.capBottom > 0 && k.y >= k.parent.h - k.parent.capBottom - 0.01f)
        lay.lineFlow.advance(top);
      // A lone column the predecessor opened but left empty moves down to
      // this item's top.
      if (prev != null && q.prevMade == lay.st.size() - 1 && q.prevEnd <= lay.colStart + 0.01f
          && top > lay.colStart + 0.01f && !lay.rowsOn && !lay.breaks.forced(prev.kids)) {
        // The last column start and colStart are kept equal; both move down together.
        lay.st.set(lay.st.size() - 1, top);
        lay.colStart = top;
      }
      // The column count before this item is laid; the columns it opens are the ones from this
      // index on.
      int before = lay.st.size();
      int mark = lay.logged.size();
      // True when the predecessor opened the last column, ended at its start, and this item begins
      // exactly there, so that column really starts with this item.
      boolean madeAbove = q.prevMade == before - 1 && q.prevEnd <= lay.colStart + 0.01f
          && Math.abs(top - lay.colStart) <= 0.01f;
      // Index of the column whose start is checked against top for moveAvoided. The expression
      // parses as (dropped && !taken) || madeAbove; in those cases the item's column is the last
      // existing one.
      int cut = q.dropped && !taken || madeAbove ? before - 1 : before;
      q.marks[i] = mark;
      // Taken before simOne so dropOverflowCuts can later roll back to this item's start.
      q.snaps[i] = lay.lineFlow.new Snap(lay.st.size() - 1);
      q.madeAt = before;
      // Snapshot so a break the pair avoids can be re-cut later.
      ColumnFlows.Snap at = prev != null && (lay.breaks.cuttable(k) || lay.breaks.breakable(k))
          ? lay.lineFlow.new Snap(lay.st.size() - 1) : null;
      simOne(k, top, pay, prev);
      q.made = lay.st.size() - before;
      // Re-cut when the item opened at least two columns and the first one starts exactly at its
      // top; the cut then fell between two siblings that avoid a break.
      if (at != null && lay.st.size() > before + 1 && Math.abs(lay.st.get(before) - top) <= 0.01f
          && ColumnBreaks.avoidBetween(prev, k)) recutAvoided(q, i, top, before, mark, at);
      else if (prev != null && lay.st.size() == cut + 1 && lay.st.get(cut) == top
          && ColumnBreaks.avoidBetween(prev, k)) moveAvoided(q, i, cut, mark);
    }
    // Floats below the last item are laid last; this also runs after the clip-full break, and
    // simBox returns at once for floats past the clip.
    for (; q.fi < fl.size(); q.fi++) simBox(fl.get(q.fi), pay + fl.get(q.fi).y);
  }

  /** The stream's items without blank zero-height inlines, sorted by y in
   * flex, grid and table containers. */
  private static List<Box> seqOrder(List<Box> in) {
    // The list is copied before removal so the caller's list is left unchanged.
    if (in.stream().anyMatch(k -> k.h <= 0.01f && Layout.blankInline(k))) {
      in = new ArrayList<>(in);
      in.removeIf(k -> k.h <= 0.01f && Layout.blankInline(k));
    }
    // In flex, grid and table containers the items are sorted by y, so they are walked top to
    // bottom whatever their list order.
    if (!in.isEmpty() && in.get(0).parent != null
        && (in.get(0).parent.style.isFlex() || in.get(0).parent.style.isGrid() || in.get(0).parent.style.isTable())) {
      in = new ArrayList<>(in);
      in.sort((p, q) -> Float.compare(p.y, q.y));
    }
    // Rows covered by an earlier row's span are removed last, after the sort.
    return spannedRows(in);
  }

  /** Drops table rows that start inside an earlier row's spanned reach;
   * the rest keep their order. */
  private static List<Box> spannedRows(List<Box> in) {
    // Created only when the first row is dropped; until then the input list itself is returned.
    List<Box> out = null;
    // The lowest finite float, so the first row is never dropped.
    float reach = -3.4028235E38f;
    for (int i = 0; i < in.size(); i++) {
      Box k = in.get(i);
      boolean row = TableRows.row(k);
      // A row that starts above the current reach is dropped and extends the reach. With a row at
      // 0 whose reach is 50, a row at 20 is dropped and the reach becomes max(50, 20 + its reach).
      if (row && k.y < reach - 0.01f) {
        if (out == null) out = new ArrayList<>(in.subList(0, i));
        reach = Math.max(reach, k.y + TableRows.reach(k));
      } else {
        if (out != null) out.add(k);
        // A kept row sets the reach from its own extent, replacing the earlier value.
        if (row) reach = k.y + TableRows.reach(k);
      }
    }
    return out == null ? in : out;
  }

  /** Undo the cuts made since the earlier item that started the column
   * holding {@code top} and start a new column at {@code top}, when a
   * forced break or the item's lead does not fit that column. True when
   * a forced break caused it. */
  private boolean dropOverflowCuts(Seq q, int i, float top) {
    Box k = q.in.get(i);
    Box prev = q.in.get(i - 1);
    int j = 0;
    // Finds j, the last column whose start lies at or above top.
    for (; j + 1 < lay.st.size() && lay.st.get(j + 1) <= top + 0.01f; j++) ;
    float lead = lead(k);
    boolean forcedHere = lay.breaks.edge(k, true) || lay.breaks.edge(prev, false);
    // Acts only when top is strictly below column j's start and either a break is forced here or
    // the lead overruns that column's capacity. With a start of 100, a capacity of 200, top 250
    // and a lead of 80, 330 exceeds 300, so the cuts are dropped.
    if (top > lay.st.get(j) + 0.01f
        && (forcedHere || (lead > 0.01f && top + lead > lay.st.get(j) + lay.cp.get(j) + 0.01f))) {
      int m = i - 1;
      // Walks back to the latest earlier item whose snapshot was taken in column j or before;
      // index 0 stops the walk.
      for (; m > 0 && q.snaps[m].from > j; m--) ;
      // Only an item whose snapshot sits exactly in column j started that column; otherwise
      // nothing is undone.
      if (q.snaps[m].from == j) {
        // Cuts from that item onward are unlogged and the column state is restored; then a fresh
        // column opens at top.
        lay.lineFlow.unlog(q.marks[m], lay.logged.size());
        q.snaps[m].restore();
        lay.newCol(top);
        q.dropped = true;
        return forcedHere;
      }
    }
    return false;
  }

  /** Start a new column for a forced break before the item or after its
   * predecessor; returns the item's (possibly moved) top. */
  private float forcedBreak(Seq q, int i, float top, boolean taken) {
    Box k = q.in.get(i);
    Box prev = i > 0 ? q.in.get(i - 1) : null;
    float pay = q.pay;
    // The first child of a layout-contained parent ignores its own break-before.
    boolean lone = i == 0 && k.parent != null && k.parent.style != null && k.parent.style.containLayout;
    // The new column opens on the item's margin edge, unless it is a float
    // or a first child that does not start a later line.
    boolean own = prev == null && ColumnBreaks.laterLineStart(k);
    // mt is the item's top margin, clamped at 0. It is 0 for floats and for a first child that
    // does not start a later line, so the column then opens on the border edge.
    float mt = prev == null && !own || Floats.is(k)
        ? 0 : Math.max(0, Layout.margin(k, 0, k.parent.w));
    // A break before the item (unless lone) or after its predecessor counts only when breaksHere
    // confirms that it does not fall on the current column's start.
    if (((!lone && lay.breaks.edge(k, true)) || (prev != null && lay.breaks.edge(prev, false)))
        && breaksHere(prev, pay, prev == null ? top : top - mt, taken)) {
      // Records a floor for the next pass before the column is opened.
      floorBreak(k, pay, mt, top);
      // An item at or below its block parent's end, but inside the current
      // column, moves to the column's end and starts the next one there.
      Box par = k.parent;
      if (!lay.oof && par != null && par != lay.placement.mc && ColumnPlace.blockFlow(par) && !Floats.is(k)
          && top >= pay + par.h - 0.01f && top < lay.colStart + lay.hc - 0.01f) {
        float to = lay.colStart + lay.hc;
        // Recording the shift in moved lets later sized flex items and later passes place the item
        // lower. With colStart 0, hc 500 and top 420, the slip is 80 and the new column opens at
        // 500.
        moved.put(k, to - top);
        top = to;
        lay.newCol(to);
      } else lay.newCol(Math.max(Math.max(lay.colStart, prevEnd(prev, pay)), top - mt));
    }
    return top;
  }

  private void floorBreak(Box k, float pay, float mt, float top) {
    // The floor is stored in floorsNext for this item only when the floor plus the top margin lies
    // below the item's top.
    float low = BreakFloors.below(k, pay, lay.placement.mc, lay.colStart + lay.hc);
    if (low + mt > top + 0.01f) lay.floorsNext.put(k, low + mt);
  }

  /** Whether a forced break at {@code top} starts a new column rather than
   * falling on the current column's start. */
  private boolean breaksHere(Box prev, float pay, float top, boolean taken) {
    // A break below the column start always opens a column.
    if (top > lay.colStart + 0.01f) return true;
    // At the column start, a column still opens when the predecessor began in this column (unless
    // the break was already taken) or ended below its start.
    return prev != null && ((!taken && pay + prev.y >= lay.colStart - 0.01f)
        || prevEnd(prev, pay) > lay.colStart + 0.01f);
  }

  /** The item was cut right at its top against a predecessor it avoids
   * breaking from: re-cut from the start of the avoiding chain, or from a
   * break inside one of its members, and lay the item again. */
  private void recutAvoided(Seq q, int i, float top, int before, int mark, ColumnFlows.Snap at) {
    Box k = q.in.get(i);
    Box prev = q.in.get(i - 1);
    List<Box> in = q.in;
    float pay = q.pay;
    // j is the first item of the chain of avoiding siblings that ends at the predecessor.
    int j = LineCuts.chainStart(in, i - 1, ColumnBreaks::avoidBetween);
    float jt = pay + in.get(j).y;
    // Start of the column that was current when the item began.
    float prevStart = lay.st.get(before - 1);
    int from = q.marks[j];
    // Re-cutting at the chain's start helps only when that start lies strictly below this column's
    // start; otherwise a column would open at the same place.
    if (!(jt > prevStart + 0.01f)) {
      // The chain already starts the previous column: look for a break
      // inside its members instead, last first.
      from = mark;
      jt = Float.NaN;
      // The search stops at the first member, scanning from the predecessor back, that offers an
      // inner break.
      for (int m = i - 1; m >= j && Float.isNaN(jt); m--) {
        jt = lay.lineFlow.innerBreak(in.get(m), pay + in.get(m).y, prevStart);
        if (!Float.isNaN(jt)) from = q.marks[m];
      }
    }
    // With no usable break, the original cut stays.
    if (Float.isNaN(jt)) return;
    // Undo the cuts logged from the chosen mark, roll back to the snapshot taken before the item,
    // open the column at jt and lay the item again.
    lay.lineFlow.unlog(from, lay.logged.size());
    at.restore();
    lay.newCol(jt);
    simOne(k, top, pay, prev);
  }

  /** A column starts at the item's top against a predecessor it avoids
   * breaking from: move that column's start up to a break inside the
   * avoiding chain, or to the chain's start, when the result fits. */
  private void moveAvoided(Seq q, int i, int before, int mark) {
    Box k = q.in.get(i);
    List<Box> in = q.in;
    float pay = q.pay;
    // Same chain search as in recutAvoided; here the column at index before is the one that starts
    // at the item's top.
    int j = LineCuts.chainStart(in, i - 1, ColumnBreaks::avoidBetween);
    float jt = pay + in.get(j).y;
    float prevStart = lay.st.get(before - 1);
    boolean relocated = false;
    // The last chain member with an inner break decides; it is used only
    // if the item still fits below it.
    float ib = Float.NaN;
    for (int m = i - 1; m >= j; m--) {
      float c = lay.lineFlow.innerBreak(in.get(m), pay + in.get(m).y, prevStart);
      if (Float.isNaN(c)) continue;
      // An inner break c is used only if the item's bottom still fits one column measured from c.
      // With c at 400, an item bottom of 850 and hc 500, 450 fits and the break is taken.
      if (pay + k.y + k.h - c <= lay.hc + 0.01f) ib = c;
      // Only the last member with an inner break is considered, even when its break does not fit.
      break;
    }
    if (!Float.isNaN(ib)) {
      // The column starts higher, so the avoided sibling boundary now falls inside it.
      lay.st.set(before, ib);
      lay.colStart = ib;
      relocated = true;
    } else if (LineCuts.movesUp(jt, prevStart, pay + k.y + k.h, lay.hc)) {
      lay.lineFlow.unlog(q.marks[j], mark);
      lay.st.set(before, jt);
      lay.colStart = jt;
      relocated = true;
    }
    // While balancing, a chain that cannot move counts as overflow.
    if (!relocated && lay.balancing && jt <= prevStart + 0.01f
        && (Float.isNaN(lay.cap) || pay + k.y + k.h - Math.max(jt, prevStart) <= lay.cap + 0.01f))
      lay.overflowed = true;
  }

  /** Push a float whose first piece does not fit its column down to the
   * next column's start: true if it was pushed. */
  private boolean pushFloat(Box f, float ay) {
    // top is the float's margin edge; column j is the one holding it.
    float top = ay - Layout.margin(f, 0, f.parent.w);
    int j = 0;
    for (; j + 1 < lay.st.size() && lay.st.get(j + 1) <= top + 0.01f; j++) ;
    float s = lay.st.get(j);
    float end = s + lay.cp.get(j);
    Float nat = lay.natTop.get(f);
    // A floored float whose natural top was at or above the column's start but now sits lower is
    // floored back to that start and is not pushed.
    if (lay.floors.containsKey(f) && nat != null && top > s + 0.01f && nat <= s + 0.01f) {
      lay.floorsNext.put(f, s);
      return false;
    }
    float fp = firstPiece(f);
    float mb = Math.max(0, Layout.margin(f, 2, f.parent.w));
    // A float that fits but whose bottom margin does not moves with its
    // whole outer height.
    if (mb > 0 && ay + f.h <= end + 0.01f && ay + f.h + mb > end + 0.01f) fp = f.h + mb;
    // No push when the first piece is unknown, the float already starts its column, or the first
    // piece fits.
    if (Float.isNaN(fp) || top <= s + 0.01f || ay + fp <= end + 0.01f) return false;
    // The push target is the next column's start, limited to the current column's end; when there
    // is no next column it is that end.
    float to = j + 1 < lay.st.size() ? Math.min(lay.st.get(j + 1), end) : end;
    if (to <= top + 0.01f) return false;
    // The floor takes effect through floorsNext, not by moving the float now.
    lay.floorsNext.put(f, to);
    // A first piece taller than a column overflows.
    float whole = ay - top + fp;
    if (whole > lay.hc + 0.01f && (Float.isNaN(lay.cap) || lay.hc < lay.cap - 0.01f)) lay.overflowed = true;
    return true;
  }

  /** Whether no context-forming float, absolute, inline-level or non-block
   * ancestor lies between the float and the container. */
  private boolean ownFloat(Box f) {
    // Walks from the float's parent up to the multicol container, excluding the container itself.
    for (Box p = f.parent; p != null && p != lay.placement.mc; p = p.parent) {
      if (Margins.formsContext(p) && (Floats.is(p) || p.style.absolute || p.inlineLevel()
          || (p.style.display != Display.BLOCK && p.style.display != Display.FLOW_ROOT))) return false;
    }
    return true;
  }

  /** The height of the float's first piece: its whole height and bottom
   * margin when it cannot break; else its first {@code orphans} lines in
   * an inline context; else Float.NaN. */
  private float firstPiece(Box f) {
    // An unbreakable float counts whole, bottom margin included.
    boolean whole = ColumnBreaks.avoidWord(f.style.breakInside) || ColumnBreaks.monolith(f)
        || (!lay.breaks.cuttable(f) && !lay.breaks.breakable(f));
    if (whole) return f.h + Math.max(0, Layout.margin(f, 2, f.parent.w));
    if (!Layout.inlineContext(f)) return Float.NaN;
    List<float[]> ls = lay.placement.lines(f);
    if (ls.isEmpty()) return Float.NaN;
    // Otherwise the first piece is the height of the first lines, as many as the orphans value.
    return LineCuts.firstLines(ls, f.style.orphans);
  }

  private static float prevEnd(Box p, float pay) {
    // A missing predecessor gives the lowest finite float, so a max() that takes it ignores it.
    return p == null ? -3.4028235E38f : pay + p.y + tall(p);
  }

  /** The height at the top of the item that cannot be broken: the whole
   * item when it does not break, else the deepest lead of its first
   * in-flow children (0 for cuttable items and inline contexts). */
  float lead(Box k) {
    if (k.kind != Box.Kind.ELEMENT) return 0;
    // Unbreakable items lead with their whole height.
    if (ColumnBreaks.avoidWord(k.style.breakInside) || (!lay.breaks.cuttable(k) && !lay.breaks.breakable(k))) return k.h;
    if (lay.breaks.cuttable(k) || Layout.inlineContext(k)) return 0;
    // first is the topmost y among element flow children; only the children at that y are looked
    // at.
    float first = Float.MAX_VALUE, r = 0;
    for (Box c : k.kids) if (ColumnBreaks.flowKid(c) && !Floats.is(c) && c.kind == Box.Kind.ELEMENT)
      first = Math.min(first, c.y);
    for (Box c : k.kids) if (ColumnBreaks.flowKid(c) && !Floats.is(c) && c.kind == Box.Kind.ELEMENT && c.y <= first + 0.01f) {
      float l = lead(c);
      // The lead runs to the deepest child top plus its recursive lead. Children at y 10 with
      // leads 30 and 0 give 40.
      if (l > 0.01f) r = Math.max(r, c.y + l);
    }
    return r;
  }

  /** How far items were moved down from their static position. */
  final Map<Box, Float> moved = new IdentityHashMap<>();
  /**
   * An identity set of items whose line is avoided; avoidedLine(items, on) adds them or takes them
   * out.
   */
  private final Set<Box> avoidedLine = Collections.newSetFromMap(new IdentityHashMap<>());

  void avoidedLine(List<Box> items, boolean on) {
    if (on) avoidedLine.addAll(items);
    else avoidedLine.removeAll(items);
  }

  /** Whether {@code b} is or lies inside an avoided-line item. */
  boolean inAvoidedLine(Box b) {
    // An empty set answers without walking the ancestors.
    if (avoidedLine.isEmpty()) return false;
    for (Box p = b; p != null; p = p.parent) if (avoidedLine.contains(p)) return true;
    return false;
  }

  final Map<Box, Float> pulled = new IdentityHashMap<>();

  /** Whether the item sits in a flex container that breaks along the
   * columns and has a fixed or max-clamped height. */
  static boolean sizedItem(Box k) {
    Box p = k.parent;
    // The container must be flex, break along the columns and have a fixed or clamped height per
    // sizedY.
    return p != null && p.style != null && p.style.isFlex() && ColumnBreaks.along(p) && sizedY(p);
  }

  /** Lay one item at {@code top}: rigid items as a parallel flow, the
   * rest through {@link #simBox}. */
  private void simOne(Box k, float top, float pay, Box prev) {
    // Rigid items are laid through lineFlow.parallel as a single one-item flow.
    if (ColumnBreaks.rigidItem(k)) {
      if (prev != null && k.parent.style.isFlex()) {
        // A gap between flex items that crosses the column end starts a
        // new column at the item.
        float pe = pay + prev.y + prev.h;
        float mb = Layout.margin(prev, 2, prev.parent.w);
        float mt = Layout.margin(k, 0, k.parent.w);
        // The new column opens only if the item's margin edge lies past the column end while the
        // predecessor and its margin end inside it. With colStart 0, hc 500, the predecessor
        // ending at 450 with a 20 margin and the item's edge at 520, gapLate records 20 at top.
        if (top - mt - (pe + mb) > 0.01f && top - mt > lay.colStart + lay.hc + 0.01f
            && pe + mb <= lay.colStart + lay.hc + 0.01f && pe > lay.colStart + 0.01f) {
          lay.gapLate.put(top, Math.max(0, top - (lay.colStart + lay.hc)));
          lay.newCol(top);
        }
      }
      float mb = Layout.margin(k, 2, k.parent.w);
      // The flow runs from the item's top to its bottom plus its bottom margin.
      lay.lineFlow.parallel(List.of(List.of(k)), top, top + k.h + mb, pay, true, true);
    } else {
      // A sized flex item that cannot break first advances the line flow to its own top.
      if (sizedItem(k) && !lay.breaks.breakable(k) && !lay.breaks.cuttable(k)) lay.lineFlow.advance(top);
      simBox(k, top);
    }
  }

  /** A clipping ancestor being laid: its box, top, height and the column
   * its top fell in. */
  private record Clip(Box box, float top, float h, int col) {}

  /**
   * A stack of clips being laid; simBlock pushes and pops entries in nesting order.
   */
  final List<Clip> clips = new ArrayList<>();

  /** The lowest y that the clipping ancestors still show. */
  float clipEnd() {
    // With no clips the end is positive infinity, so nothing is hidden.
    float e = Float.POSITIVE_INFINITY;
    for (Clip c : clips) {
      float end = c.top + c.h;
      // Repeated table parts inside the clip take up its room.
      for (int j = c.col; j < lay.st.size() && j < lay.rp.size(); j++) for (ColumnLayout.Rep r : lay.rp.get(j))
        if (inside(r.table(), c.box)) end -= r.len();
      // A sized clip also loses the room its columns leave unused.
      if (sizedY(c.box)) for (int j = c.col + 1; j < lay.st.size() && j <= lay.cp.size(); j++)
        end -= Math.max(0, lay.st.get(j - 1) + lay.cp.get(j - 1) - lay.st.get(j));
      // The tightest clip wins.
      e = Math.min(e, end);
    }
    return e;
  }

  /** The deepest last column row of nested multicol boxes below
   * {@code kids}, at {@code pay}. */
  static float rowsReach(List<Box> kids, float pay) {
    float r = 0;
    for (Box k : kids) {
      // Text and absolute boxes are skipped; recursion passes each child's absolute y as the new
      // pay.
      if (k.kind == Box.Kind.TEXT || k.style.absolute) continue;
      float y = pay + k.y;
      // The last colRows entry is taken as the offset of the last row.
      if (k.colRows != null && k.colRows.length > 0 && k.style.multicol())
        r = Math.max(r, y + k.colRows[k.colRows.length - 1]);
      r = Math.max(r, rowsReach(k.kids, y));
    }
    return r;
  }

  /** Whether the box has a fixed, non-percentage height, or is clamped at
   * its max-height. */
  static boolean sizedY(Box b) {
    Length h = b.heightLen();
    if (!h.isAuto() && h.unit() != Length.Unit.PCT) return true;
    // The box counts as clamped when its max-height resolves to a number and its height has
    // reached it, within 0.01.
    float mx = b.maxHeightLen().resolve(Float.NaN);
    return !Float.isNaN(mx) && b.h >= mx - 0.01f;
  }

  static boolean inside(Box b, Box ancestor) {
    for (Box p = b; p != null; p = p.parent) if (p == ancestor) return true;
    return false;
  }

  /** Lay out one box whose paint area starts at {@code ay}, breaking
   * within it when it does not all fit the current column. */
  void simBox(Box box, float ay) {
    // Boxes starting past the visible clip are not laid.
    if (ay >= clipEnd() - 0.01f) return;
    // An own float that pushFloat sends to the next column needs nothing more in this pass.
    if (Floats.is(box) && box.kind == Box.Kind.ELEMENT && ownFloat(box) && pushFloat(box, ay)) return;
    float ce = clipEnd();
    // bottom is clipped to the visible end.
    float bottom = Math.min(ay + tall(box), ce);
    // An unbreakable float also needs room for its bottom margin.
    float fb = Floats.is(box) && box.kind == Box.Kind.ELEMENT
        && (ColumnBreaks.avoidWord(box.style.breakInside) || (!lay.breaks.cuttable(box) && !lay.breaks.breakable(box)))
        ? Math.max(0, Layout.margin(box, 2, box.parent.w)) : 0;
    // A nested multicol box with colRows is handled entirely by simNested.
    if (!Float.isNaN(box.nestR0) && box.style.multicol() && simNested(box, ay)) return;
    // A box that fits the current column without forced breaks needs nothing.
    if (bottom + fb - lay.colStart <= lay.hc + 0.01f
        && Math.min(ay + flowReach(box), ce) - lay.colStart <= lay.hc + 0.01f
        && !forced(box)) return;
    // Grids that break by rows and have more than one row start go to simGrid directly.
    if (gridRows(box) && !ColumnBreaks.avoidWord(box.style.breakInside)
        && ColumnBreaks.flow(box.kids).isEmpty() && box.gridLines.rowStart().length > 1) {
      simGrid(box, ay);
      return;
    }
    // Dispatch order: cuttable first, then breakable unless it avoids breaking and fits one
    // column, and otherwise laid whole.
    if (lay.breaks.cuttable(box)) { simCuttable(box, ay, bottom); return; }
    if (lay.breaks.breakable(box) && !(ColumnBreaks.avoidWord(box.style.breakInside) && bottom - ay <= lay.hc + 0.01f)) {
      simBlock(box, ay);
      return;
    }
    simWhole(box, ay, bottom, fb);
  }

  /** The painted height: a table row's whole row group, else the box's. */
  private static float tall(Box box) {
    // A table row is measured by its whole row group's end, so group members are not split apart.
    return TableRows.row(box) ? TableRows.end(TableRows.group(box)) : box.h;
  }

  private float flowReach(Box box) {
    if (!TableRows.row(box)) return lay.placement.flowReach(box);
    float r = 0;
    // For a row, the reach is the largest over the group, each measured from this row's y.
    for (Box g : TableRows.group(box)) r = Math.max(r, g.y - box.y + lay.placement.flowReach(g));
    return r;
  }

  private boolean forced(Box box) {
    // Without any forced breaks in the layout, no box is searched.
    if (!lay.forcedAny) return false;
    if (!TableRows.row(box)) return lay.breaks.forced(box.kids);
    for (Box g : TableRows.group(box)) if (lay.breaks.forced(g.kids)) return true;
    return false;
  }

  private boolean simNested(Box box, float ay) {
    // A first row at offset 0 means the nested box wants to start a fresh column.
    boolean push = box.colRows != null && box.colRows.length > 0 && box.colRows[0] == 0;
    if (ay > lay.colStart + 0.01f && (push || ay + box.contentTop() >= lay.colStart + lay.hc - 0.01f)) lay.newCol(ay);
    // The room left in this column for the nested box; record it when it
    // differs from what the nested layout assumed.
    float real = lay.colStart + lay.hc - ay - box.contentTop();
    if (Math.abs(real - box.nestR0) > 0.01f) lay.pending.put(box, real);
    // enterClone runs only with rows present and is undone by leaveClone below.
    boolean cl = box.colRows != null && lay.enterClone(box, ay);
    // Each nested row boundary below the current column start opens a column.
    if (box.colRows != null) for (float r : box.colRows) if (ay + r > lay.colStart + 0.01f) lay.newCol(ay + r);
    if (cl) lay.leaveClone();
    // Without rows, false returns control to simBox's other cases.
    return box.colRows != null;
  }

  /** Lay a box that is cut at column ends, honouring break-inside avoid. */
  private void simCuttable(Box box, float ay, float bottom) {
    // An avoiding box that fits one column moves to a new column if needed and is never cut.
    if (ColumnBreaks.avoidWord(box.style.breakInside) && box.h <= lay.hc + 0.01f) {
      if (ay > lay.colStart + 0.01f) lay.newCol(ay);
      return;
    }
    if (lay.balancing && ColumnBreaks.avoidWord(box.style.breakInside)
        && (Float.isNaN(lay.cap) || box.h <= lay.cap + 0.01f)) {
      if (ay > lay.colStart + 0.01f) lay.newCol(ay);
      // While balancing, overflow is flagged only for a box taller than the column outside nested
      // layout.
      lay.overflowed |= box.h > lay.hc && Float.isNaN(lay.nestH);
      return;
    }
    // An avoiding box taller than the cap overflows at any target.
    boolean tallAvoid = lay.balancing && ColumnBreaks.avoidWord(box.style.breakInside)
        && !Float.isNaN(lay.cap) && box.h > lay.cap + 0.01f;
    // With rows on, jumpRow may place an avoiding box in the next row and end this pass.
    if (ColumnBreaks.avoidWord(box.style.breakInside) && lay.rowsOn && lay.jumpRow(ay, box.h)) {
      lay.overflowed |= tallAvoid && lay.hc < lay.cap - 0.01f;
      return;
    }
    // badStart marks an avoiding box that begins at the start of the first column.
    lay.badStart |= ColumnBreaks.avoidWord(box.style.breakInside) && lay.st.size() == 1
        && ay <= lay.colStart + 0.01f;
    if (ColumnBreaks.avoidWord(box.style.breakInside) && ay > lay.colStart + 0.01f) lay.newCol(ay);
    lay.overflowed |= tallAvoid && lay.hc < lay.cap - 0.01f;
    Style ps = box.parent.style;
    boolean ownFlow = ps.isGrid() || ps.isFlex();
    // While balancing, a box that fits a column starts a new one instead
    // of being cut.
    if (lay.balancing && box.h <= lay.hc + 0.01f && (Float.isNaN(lay.cap) || lay.hc < lay.cap - 0.01f)
        && (!ownFlow || ColumnFlows.avoidSide(box, true))) {
      if (ay > lay.colStart + 0.01f) lay.newCol(ay);
      return;
    }
    boolean cl = lay.enterClone(box, ay);
    float inTop = ay + box.contentTop();
    float inBottom = bottom - (box.insetY() - box.contentTop());
    // Each turn opens one column. The hc check keeps a zero column height from looping forever.
    // With colStart 0, hc 300 and bottom 900, columns open at 300 and 600, then the loop stops.
    while (Math.min(bottom, clipEnd()) - lay.colStart > lay.hc + 0.01f && lay.hc > 0.01f) {
      // at is the current column's end.
      float at = lay.colStart + lay.hc;
      if (at < inTop - 0.01f) {
        // The column would end above the content: break before the box,
        // or at its content top.
        if (ay > lay.colStart + 0.01f) { lay.newCol(ay); continue; }
        lay.newCol(Math.min(inTop, bottom));
        continue;
      }
      // A column start at or below the content's bottom leaves nothing to cut, which is recorded
      // as overflow.
      if (!(inBottom > lay.colStart + 0.01f)) {
        // No content left below the column start: overflow.
        lay.overflowed = true;
        lay.lineFlow.monoEnd = Math.max(lay.lineFlow.monoEnd, bottom);
        break;
      }
      // The next column opens at the column end or the content bottom, whichever is higher.
      lay.newCol(Math.min(at, inBottom));
    }
    if (cl) lay.leaveClone();
  }

  /** A box laid in one piece: break before it when it does not fit, or
   * record the overflow. */
  private void simWhole(Box box, float ay, float bottom, float fb) {
    // A sized flex item that does not fit moves to the next column.
    if (sizedItem(box) && ay > lay.colStart + 0.01f && ay < lay.colStart + lay.hc - 0.01f
        && bottom + fb - lay.colStart > lay.hc + 0.01f && !lay.placement.firstOverflow(box)) {
      // The box moves to the column end; merge adds this slip to any earlier one.
      float to = lay.colStart + lay.hc;
      moved.merge(box, to - ay, Float::sum);
      bottom += to - ay;
      ay = to;
      lay.newCol(to);
    }
    // A float's break point is its margin edge.
    float from = Floats.is(box) && box.kind == Box.Kind.ELEMENT ? ay - Layout.margin(box, 0, box.parent.w) : ay;
    // Break before the box only when it sits lower in the column than the header and clone lead
    // allow; the first overflowing box stays.
    if (from > lay.colStart + 0.01f && ay - lay.colStart > lay.headAt(ay) + lay.cloneLead() + 0.01f && !lay.placement.firstOverflow(box))
      lay.newCol(from < ay ? from : lay.breaks.breakTop(box, ay));
    // With rows on, a box still not fitting may jump to the next row.
    if (lay.rowsOn && ay + box.h + fb - lay.colStart > lay.hc + 0.01f) lay.jumpRow(ay, box.h);
    lay.badStart |= lay.st.size() == 1 && bottom + fb - lay.colStart > lay.hc + 0.01f;
    // Overflow is flagged and monoEnd raised when the box and its float margin run past the column
    // end.
    lay.overflowed |= bottom + fb - lay.colStart > lay.hc + 0.01f;
    if (bottom + fb - lay.colStart > lay.hc + 0.01f) lay.lineFlow.monoEnd = Math.max(lay.lineFlow.monoEnd, bottom + fb);
  }

  /** A breakable block: lay its contents, tracking clones, tables and
   * clipping. */
  private void simBlock(Box box, float ay) {
    // Any alignment shift is undone before laying, and alignDy is reset so it is not undone twice.
    if (box.alignDy != 0) {
      TableLayout.shift(box, -box.alignDy);
      box.alignDy = 0;
    }
    boolean cl = lay.enterClone(box, ay);
    boolean tb = lay.enterTable(box, ay);
    // A clipping block hides the flow past its end.
    boolean clipped = box.style.overflowY == Overflow.CLIP;
    // The clip stores the column index current at the block's top, for use in clipEnd.
    if (clipped) clips.add(new Clip(box, ay, box.h, lay.st.size() - 1));
    // The finally block pops the clip and limits monoEnd to the visible end, even if laying
    // throws.
    try {
      simContents(box, ay);
    } finally {
      if (clipped) {
        lay.lineFlow.monoEnd = Math.min(lay.lineFlow.monoEnd, clipEnd());
        clips.remove(clips.size() - 1);
      }
    }
    // The table and clone entries are popped in reverse order of entry.
    if (tb) lay.tabs.remove(lay.tabs.size() - 1);
    if (cl) lay.leaveClone();
  }

  /** A broken box's contents: lines for inline contexts, flex lines,
   * grid rows, table rows, or block flow. */
  private void simContents(Box box, float ay) {
      if (Layout.inlineContext(box)) {
        lay.lineFlow.simLines(box, ay, box.h);
        simLineFloats(box, ay);
      } else if (ColumnBreaks.flexRows(box) || ColumnBreaks.flexCols(box)) {
        if (ColumnBreaks.flexRows(box)) simRows(box, ay);
        else lay.lineFlow.simFlexCols(box, ay);
        // A sized flex container reaches its content-box bottom.
        if (sizedY(box)) lay.lineFlow.advance(ay + box.h - (box.insetY() - box.contentTop()));
      } else if (gridRows(box)) simGrid(box, ay);
      else if (TableRows.row(box)) lay.lineFlow.row(box, ay);
      else simFlow(box, ay);
      // Tables that break along the columns get their end handled by keepEnd after their rows.
      if (box.style.isTable() && ColumnBreaks.along(box)) lay.breaks.keepEnd(box, ay);
      if (ColumnBreaks.tableTail(box)) lay.lineFlow.advance(ay + box.h - (box.insetY() - box.contentTop()));
  }

  /** Lay the floats of an inline context, skipping unbreakable ones at
   * the top of a box that starts the column. */
  void simLineFloats(Box box, float ay) {
    for (Box f : lay.breaks.lineFloats(box)) {
      // Unbreakable floats at the content top of a box that starts the column are skipped; all
      // others are laid.
      if (lay.breaks.cuttable(f) || lay.breaks.breakable(f) || ay > lay.colStart + 0.01f || f.y > box.contentTop() + 0.01f)
        simBox(f, ay + f.y);
    }
  }

  /** Lay a block's flow children, then advance to the block's end unless
   * a column started before the previous one was full. */
  private void simFlow(Box box, float ay) {
    // st0 is the column count before the children are laid.
    int st0 = lay.st.size();
    simKids(box.kids, ay);
    lay.breaks.keepLastChild(box, ay, st0);
    boolean pushed = false;
    // pushed is true when a column opened here starts before the previous column was full. A
    // column at 0 with hc 500, followed by one at 400, counts.
    for (int i = Math.max(1, st0); i < lay.st.size(); i++) pushed |= lay.st.get(i - 1) + lay.hc > lay.st.get(i) + 0.01f;
    Style ps = box.parent == null ? null : box.parent.style;
    // Only block boxes, or sized flex boxes, that are not tables and whose parent is neither flex
    // nor grid advance to their end; balancing with absolute children skips it.
    if (!pushed && !box.style.isTable() && (box.style.display == Display.BLOCK
            || (box.style.isFlex() && sizedY(box))) && (!lay.balancing || !ColumnBreaks.absKids(box))
        && ps != null && !ps.isFlex() && !ps.isGrid()) advanceBlockEnd(box, ay);
  }

  /** Advance the flow to the block's content-box end. */
  private void advanceBlockEnd(Box box, float ay) {
    // end is the content-box bottom: the height minus the insets below the content.
    float end = ay + box.h - (box.insetY() - box.contentTop());
    Box lk = null;
    // lk ends as the last element flow child.
    for (Box c : box.kids) if (ColumnBreaks.flowKid(c) && !Floats.is(c) && c.kind == Box.Kind.ELEMENT) lk = c;
    // Look through generated fieldset content wrappers to the last flow child.
    float lkTop = lk == null ? 0 : ay + lk.y;
    // Descends through generated fieldset wrappers, adding each nested y so lkTop stays absolute.
    for (Box in; lk != null && lk.generated && "::fieldset-content".equals(lk.tag); lk = in) {
      in = null;
      for (Box c : lk.kids) if (ColumnBreaks.flowKid(c) && !Floats.is(c) && c.kind == Box.Kind.ELEMENT) in = c;
      if (in == null) break;
      lkTop += in.y;
    }
    if (lk != null) {
      // When the block's end is only the last child's bottom margin and
      // the child itself fits the column, stop at the column's end.
      float mb = Layout.margin(lk, 2, box.w);
      float lb = lkTop + lk.h;
      float colEnd = lay.colStart + lay.hc;
      // With colStart 0, hc 500, a last child ending at 480 with a 40 margin and an end of 520,
      // the end becomes 500 and the margin does not push the flow on.
      if (mb > 0.01f && Math.abs(end - (lb + mb)) <= 0.01f && lb <= colEnd + 0.01f
          && end > colEnd + 0.01f) end = colEnd;
    }
    lay.lineFlow.advance(end);
    lay.breaks.breakBeforeEnd(box, ay);
  }

  /** One flex line or grid band: its in-flow items, its painted top and
   * end, whether it leads, and whether it is rigid. */
  record Line(List<Box> items, float top, float end, boolean lead,
              boolean rigid, /** Grid band edges; null for flex lines. */
              boolean[] edges) {
    /**
     * Flex lines carry no band edges.
     */
    Line(List<Box> items, float top, float end, boolean lead, boolean rigid) {
      this(items, top, end, lead, rigid, null);
    }
  }

  /** Lay a flex row container as a sequence of its flex lines. */
  private void simRows(Box box, float ay) {
    List<Line> lines = new ArrayList<>();
    // Lines are visited in rowOrder's order; empty lines are skipped.
    for (int li : ColumnBreaks.rowOrder(box)) {
      List<Box> items = ColumnBreaks.flow(box.flexLines.get(li));
      if (!items.isEmpty()) {
        // flexLineAt holds two entries per line, an offset from the content top and a length.
        float top = ay + box.contentTop() + box.flexLineAt[2 * li];
        lines.add(new Line(items, top, top + box.flexLineAt[2 * li + 1], false, rigidLine(box, items)));
      }
    }
    lay.lineFlow.simLineSeq(lines, ay);
  }

  /** Whether every item of the line has a fixed height and no break
   * avoidance, monolith, clone or break rules of its own. */
  private static boolean rigidLine(Box box, List<Box> items) {
    for (Box k : items) {
      Length h = k.heightLen();
      if (h.isAuto() || h.unit() == Length.Unit.PCT || k.kind != Box.Kind.ELEMENT
          || ColumnBreaks.avoidWord(k.style.breakInside) || ColumnBreaks.monolith(k)
          || ColumnLayout.clone(k) || ColumnBreaks.breakRules(k)) return false;
    }
    return true;
  }

  /** Lay a grid as a sequence of row bands: items spanning overlapping
   * rows share one band, and rows no item fills become empty bands. */
  private void simGrid(Box box, float ay) {
    Grid.Lines gl = box.gridLines;
    float ct = ay + box.contentTop();
    List<Box> items = ColumnBreaks.flow(box.kids);
    // Lanes that run down as columns are laid in parallel, one flow per lane.
    if (lanesDown(box)) {
      // Column lanes flow in parallel, one flow per column.
      float[] cs = gl.colStart(), ce = gl.colEnd();
      List<List<Box>> flows = new ArrayList<>();
      for (int c = 0; c < cs.length; c++) flows.add(new ArrayList<>());
      for (Box k : items) {
        // The item's margin-box edges, relative to the content's left side.
        float x = k.x - Layout.margin(k, 3, box.w) - box.contentLeft();
        float r = k.x + k.w + Layout.margin(k, 1, box.w) - box.contentLeft();
        int c = 0, z = 0;
        // c is the last lane starting at or left of the item's left edge; z is the last lane
        // starting before its right edge.
        for (int i = 0; i < cs.length; i++) {
          if (cs[i] <= x + 0.01f) c = i;
          if (cs[i] < r - 0.01f) z = i;
        }
        // An item spanning several lanes falls back to plain flow.
        if (z > c && ce[z] > ce[c] + 0.01f) { simKids(box.kids, ay); return; }
        flows.get(c).add(k);
      }
      flows.removeIf(List::isEmpty);
      if (!flows.isEmpty())
        lay.lineFlow.parallel(flows, ct, ay + box.h - (box.insetY() - box.contentTop()), ay, false, false);
      return;
    }
    // Row starts and ends come from GapRules.ownRows; with no rows nothing is laid.
    float[] rs = GapRules.ownRows(box, gl.rowStart(), true), re = GapRules.ownRows(box, gl.rowEnd(), false);
    if (rs.length == 0) return;
    // An empty grid lays one empty band per row.
    if (items.isEmpty()) {
      List<Line> rows = new ArrayList<>();
      for (int r = 0; r < rs.length; r++) rows.add(new Line(List.of(), ct + rs[r], ct + re[r], r > 0, true));
      lay.lineFlow.simLineSeq(rows, ay);
      return;
    }
    int[][] sp = new int[items.size()][];
    Integer[] o = new Integer[items.size()];
    // Row edges where some item starts or ends.
    boolean[] edges = new boolean[rs.length + 1];
    for (int i = 0; i < sp.length; i++) {
      sp[i] = rowSpan(box, items.get(i));
      o[i] = i;
      edges[sp[i][0]] = true;
      edges[sp[i][1] + 1] = true;
    }
    // Order items by their first row, then by y.
    Arrays.sort(o, (p, q) -> sp[p][0] != sp[q][0] ? Integer.compare(sp[p][0], sp[q][0])
        : Float.compare(items.get(p).y, items.get(q).y));
    // Items whose row spans overlap form one band.
    List<Line> lines = new ArrayList<>();
    // Bands grow greedily while the next item starts at or above the band's last row. Spans [0,1],
    // [1,2] and [4,4] give bands covering rows 0 to 2 and row 4.
    for (int i = 0; i < o.length;) {
      int a = sp[o[i]][0], z = sp[o[i]][1];
      List<Box> grp = new ArrayList<>();
      for (; i < o.length && sp[o[i]][0] <= z; i++) {
        z = Math.max(z, sp[o[i]][1]);
        grp.add(items.get(o[i]));
      }
      // A lanes band is rigid only for a single fixed row; otherwise a set height or fixed rows
      // make it rigid.
      boolean rigid = box.style.lanes
          ? a == z && box.gridLines.fixedRows(a, z)
          : (!box.heightLen().isAuto() || box.gridLines.fixedRows(a, z));
      lines.add(new Line(grp, ct + rs[a], ct + re[z], a > 0, rigid, edges));
    }
    // Rows no band covers still take up their height as empty bands.
    boolean[] held = new boolean[rs.length];
    // A row is held when some band's top and end enclose it.
    for (Line ln : lines) for (int r = 0; r < rs.length; r++)
      held[r] |= ln.top() <= ct + rs[r] + 0.01f && ct + re[r] <= ln.end() + 0.01f;
    for (int r = 0; r < rs.length; r++)
      if (!held[r] && re[r] > rs[r] + 0.01f)
      lines.add(new Line(List.of(), ct + rs[r], ct + re[r], r > 0, true));
    // Bands are sorted by top, since empty bands were appended after the others.
    lines.sort((p, q) -> Float.compare(p.top(), q.top()));
    lay.lineFlow.simLineSeq(lines, ay);
  }

  /** Whether the box is a lanes container whose lanes are columns. */
  static boolean lanesDown(Box b) {
    return b.style.lanes && GridLanes.columns(b.style);
  }

  /** The first and last row an item's margin box (or placed area)
   * overlaps. */
  static int[] rowSpan(Box g, Box k) {
    float[] rs = g.gridLines.rowStart();
    float top, bot;
    // With a placed area, entries 1 and 3 give its top and height relative to the grid; otherwise
    // the margin box is used.
    if (k.area != null) {
      top = k.area[1] - g.contentTop();
      bot = top + k.area[3];
    } else {
      top = k.y - Layout.margin(k, 0, g.w) - g.contentTop();
      bot = k.y + k.h + Layout.margin(k, 2, g.w) - g.contentTop();
    }
    int a = 0, z = 0;
    for (int r = 0; r < rs.length; r++) {
      // a is the last row starting at or above the top; z is the last row starting before the
      // bottom, never less than a.
      if (rs[r] <= top + 0.01f) a = r;
      if (rs[r] < bot - 0.01f) z = r;
    }
    return new int[]{a, Math.max(a, z)};
  }

  /** Whether the box is a grid element breaking along the columns with
   * known grid lines. */
  static boolean gridRows(Box b) {
    return b.kind == Box.Kind.ELEMENT && b.style.isGrid() && ColumnBreaks.along(b) && b.gridLines != null;
  }
}
