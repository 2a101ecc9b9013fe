/*
 * Lays out a flex container's children and derives the container's flex baselines. flex() clears
 * the two baseline-line fields, runs flexBody and then flexBaselines, which reads those fields
 * back, so the fields only carry data between those two steps. flexBody sorts by order and picks
 * one of three paths: a wrapping column (flexColumns), a wrapping row (greedy line breaking,
 * optional balancing, align-content), or a single line. Every line goes through flexLine, which
 * fills a LineItems with bases and limits, resolves flexible sizes, sizes the cross axis, computes
 * main spacing and writes each item's x and y. The results (flexLines, flexLineAt, lineAt,
 * lineSize, per-item flexMain and flexBase, strutCross) are written onto the boxes.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Flex formatting: line breaking, collapse struts, flex base sizes, main-axis packing,
 * cross-axis placement and the flex baselines, with the {@link LineItems} state handed
 * between the phases of one line.
 */
final class FlexLayout {

  /** the engine this flex layout takes geometry from (intrinsic sizes, measuring, clamps) */
  final Layout lay;

  FlexLayout(Layout lay) {
    this.lay = lay;
  }

  /**
   * Set only by the wrapping-row path of flexBody; every other path leaves them null, so
   * flexBaselines falls back to b.flexLines.
   */
  private List<Box> baseFirstLine;
  private List<Box> baseLastLine;

  /**
   * layout the flex container's children.
   *
   * @param b container; written in place
   * @param cw content width (may be NaN)
   * @param ch content height (may be NaN)
   * @return used content height
   */
  float flex(Box b, float cw, float ch) {
    // Cleared before the body runs so a path that never assigns them cannot leave lines from an
    // earlier call.
    baseLastLine = null;
    baseFirstLine = null;
    float h = flexBody(b, cw, ch);
    // Passes the order-sorted list when flexBody made one, so the fallback "all items" follows the
    // same sequence the lines were built from.
    flexBaselines(b, baseFirstLine, baseLastLine, b.ordered != null ? b.ordered : b.kids);
    return h;
  }

  /** flex baselines: the first/last flex line's baseline, read back from positioned items */
  private void flexBaselines(Box b, List<Box> first, List<Box> last, List<Box> all) {
    // NaN is the result whenever contain suppresses baselines or no line yields a usable item.
    b.lastBase = b.firstBase = Float.NaN;
    String contain = b.style.get("contain", "none");
    // A substring test, so any contain value that mentions layout, content or strict, such as
    // "layout paint", blocks both baselines.
    if (!contain.contains("layout") && !contain.contains("content") && !contain.contains("strict")) {
      boolean row = b.style.isRow();
      // without explicit lines the recorded flex lines give the first and last line
      List<List<Box>> ls = b.flexLines;
      // The column-wrap and single-line paths leave the explicit lines null, so the first and last
      // recorded flex lines are used instead.
      if (first == null && ls != null && !ls.isEmpty()) first = ls.get(0);
      if (last == null && ls != null && !ls.isEmpty()) last = ls.get(ls.size() - 1);
      // With no lines recorded at all, the whole item list stands in for both the first and the
      // last line.
      List<Box> f = first != null ? first : all, l = last != null ? last : all;
      // Only applies with more than one line; with a single line, reversing the stack changes
      // nothing.
      if (b.style.wrapReverse && b.flexLines != null && b.flexLines.size() > 1) {
        // wrap-reverse stacks the lines the other way round: each baseline comes from
        // the edge line only when that line is baseline-aligned
        List<Box> top = b.flexLines.get(0), bottom = b.flexLines.get(b.flexLines.size() - 1);
        // Example: a row with two lines under wrap-reverse whose top line has no BASELINE item, or
        // only one in-flow item, takes its first baseline from the bottom line. A column always
        // takes the bottom line here, because row is false.
        f = row && baselineAligned(b, top, false) ? top : bottom;
        l = row && baselineAligned(b, bottom, true) ? bottom : top;
      }
      // The first baseline searches the chosen line forward and the last baseline searches it
      // backward.
      b.firstBase = flexBaseline(b, f, false, row);
      b.lastBase = flexBaseline(b, l, true, row);
    }
  }
  /** does this item take part in baseline alignment: baseline alignment, no auto block margins, not collapsed */
  private static boolean baselineItem(Box it, Align.Pos al) {
    // Margin indices 0 and 2 are the top and bottom margins. An auto margin on either excludes the
    // item, and a collapsed item counts only when it is absolutely positioned.
    return al.baseline() && !it.style.margin[0].isAuto() && !it.style.margin[2].isAuto() && (!it.style.collapsed || it.style.absolute);
  }
  /** is this flex line baseline-aligned: some in-flow item aligns to the (last) baseline and the line has more than one item */
  private boolean baselineAligned(Box b, List<Box> line, boolean last) {
    // Only in-flow items are counted, so positioned and text children neither add to n nor make a
    // line aligned.
    int n = 0;
    boolean aligned = false;
    for (Box it : line) {
      if (!inFlex(it)) continue;
      n++;
      aligned |= Layout.align(b, it) == (last ? Align.Pos.LAST_BASELINE : Align.Pos.BASELINE);
    }
    // a lone item does not count as baseline-aligned
    return aligned && n > 1;
  }
  /** the baseline of the first/last baseline-aligned item on a flex line, or NaN */
  private float flexBaseline(Box b, List<Box> line, boolean last, boolean row) {
    Box pick = null;
    // Only rows look for a baseline-aligned item. For the first baseline the loop stops at the
    // first match; for the last baseline it keeps overwriting, so the last match wins.
    if (row) for (Box it : line) {
      if (!inFlex(it) || Layout.align(b, it) != (last ? Align.Pos.LAST_BASELINE : Align.Pos.BASELINE)) continue;
      pick = it;
      if (!last) break;
    }
    if (pick == null) {
      // no baseline-aligned item on the line: the first/last in-flow item participates
      for (int i = 0; i < line.size(); i++) {
        // Walks from the end when the last baseline is wanted, so the last in-flow item is picked.
        Box it = line.get(last ? line.size() - 1 - i : i);
        if (inFlex(it)) {
          pick = it;
          break;
        }
      }
    }
    // An item whose central flag differs from the container's is rejected, so the line reports NaN
    // even though an item was found.
    if (pick != null && LineFinisher.central(pick.style) == LineFinisher.central(b.style)) {
      // only an item in the container's own orientation reports a usable baseline
      float bl = last ? pick.lastBase : pick.firstBase;
      // Order matters: the clamped own baseline is used first, a non-NaN fsBase then overrides it,
      // and a synthesized baseline is used only when the value is still NaN.
      bl = LineFinisher.clampedBase(pick, bl, false);
      if (!Float.isNaN(pick.fsBase)) bl = pick.fsBase;
      if (Float.isNaN(bl)) bl = LineFinisher.synthesized(pick);
      // pick.y already includes the container's content offset (placeItems adds contentTop), so
      // the baseline is in the same frame as the item positions.
      return pick.y + bl;
    }
    return Float.NaN;
  }
  /** an in-flow flex item (not text, not positioned)? */
  static boolean inFlex(Box it) {
    // Text boxes and positioned boxes are skipped by every line-based baseline search here.
    return it.kind != Box.Kind.TEXT && !Layout.positioned(it);
  }

  /**
   * Prepass that lays out each line with its collapsed items shown, to record the line's
   * cross size as the strut cross size of those collapsed items.
   */
  private void strutCrosses(Box b, List<List<Box>> lines, List<Box> collapsedKids,
                                   float cw, float ch, float rowGap) {
    // first[li] holds each line's measured cross size; stack starts with the row gaps between
    // lines and then adds each line.
    float[] first = new float[lines.size()];
    float stack = rowGap * (lines.size() - 1);
    for (int li = 0; li < lines.size(); li++) {
      List<Box> fl = lines.get(li);
      // lay out collapsed items with their shown style for the measurement, then restore
      Style[] held = new Style[fl.size()];
      // Collapsed items are swapped to their shown style for this measurement only, so they count
      // at their full size in the line's cross size.
      for (int i = 0; i < held.length; i++)
        if (collapsedKids.contains(fl.get(i))) {
          held[i] = fl.get(i).style;
          fl.get(i).layoutStyle(held[i].shown());
        }
      // Laid out with an indefinite cross size at offset 0, which gives the line's natural cross
      // size. Items are positioned again by the real layout that follows.
      first[li] = flexLine(b, fl, cw, Float.NaN, 0, Float.NaN);
      // Restores the held style of each swapped item; slots without a held style are left
      // untouched.
      for (int i = 0; i < held.length; i++) if (held[i] != null) fl.get(i).layoutStyle(held[i]);
      stack += first[li];
    }
    // a stretching align-content shares the leftover container height between the lines
    Align.Pos ac0 = b.style.alignContent.pos;
    // Example: ch = 300, two lines of 100 and a 20 row gap give stack = 220 and extra = (300 -
    // 220) / 2 = 40, so collapsed items on each line get a strut of 140.
    float extra = !Float.isNaN(ch) && ch > stack && (ac0 == Align.Pos.NORMAL || ac0 == Align.Pos.STRETCH)
                      ? (ch - stack) / lines.size() : 0;
    // Every collapsed item receives the cross size of the line it sat on during the prepass, plus
    // the stretched share.
    for (int li = 0; li < lines.size(); li++)
      for (Box it : lines.get(li))
        if (collapsedKids.contains(it))
          it.strutCross = first[li] + extra;
  }

  /** flex body: orders the items, breaks them into lines and lays the lines out */
  private float flexBody(Box b, float cw, float ch) {
    // All line outputs are cleared first, so a path that does not set them leaves null instead of
    // stale data from an earlier layout.
    List<Box> kids = b.kids;
    b.ordered = null;
    b.flexLines = null;
    b.flexLineAt = null;
    b.lineSize = null;
    b.lineAt = null;
    // A sorted copy is made only when some item has a non-zero order. ArrayList.sort is stable, so
    // items with equal order keep their child order, and b.kids itself is never reordered.
    for (Box k : kids) if (k.style.order != 0) {
      kids = new ArrayList<>(kids);
      kids.sort(Comparator.comparingInt(k2 -> k2.style.order));
      b.ordered = kids;
      break;
    }
    // wrapping column: packs against the definite block size or max-height, else a balanced
    // room, else unbounded
    if (b.style.wrapFlex && !b.style.isRow() && !kids.isEmpty()) {
      float room = columnRoom(b, ch);
      // Balancing is tried only when neither a definite height nor a max-height gave a room, and
      // only when more than one line is requested.
      if (Float.isNaN(room) && b.style.balanceFlex && b.style.flexLineCount > 1)
        room = balancedColumnRoom(b, kids, cw, ch);
      // With no room at all, every item fits on one column line, because the break test can never
      // exceed infinity.
      if (Float.isNaN(room))
        room = Float.POSITIVE_INFINITY;
      if (!Float.isNaN(room)) {
        float r = flexColumns(b, kids, cw, ch, room);
        // The column path records no explicit baseline lines; flexColumns sets b.flexLines, which
        // flexBaselines then uses.
        baseLastLine = baseFirstLine = null;
        return r;
      }
    }
    // flex-wrap:wrap along a row
    if (b.style.wrapFlex && b.style.isRow() && !kids.isEmpty()) {
      // Along a row, the column gap separates items within a line and the row gap separates lines.
      // Each resolves against its own axis and falls back to 0.
      float gap = b.style.columnGap.resolveOr(cw, 0), rowGap = b.style.rowGap.resolveOr(ch, 0);
      List<List<Box>> lines = new ArrayList<>();
      List<Box> line = new ArrayList<>();
      List<Float> outers = new ArrayList<>();
      float used = 0;
      // with collapsed items a first pass breaks the lines with them at full size and
      // measures their strut crosses; the second pass gives them no main size
      List<Box> collapsedKids = new ArrayList<>();
      // An absolutely positioned item is never treated as collapsed here, even when its style is
      // collapsed.
      for (Box it : kids) if (it.style.collapsed && !it.style.absolute) collapsedKids.add(it);
      boolean struts = !collapsedKids.isEmpty();
      // Pass 0 runs only when there are collapsed items. It breaks the lines with them at full
      // size so strutCrosses can measure each line; pass 1 then breaks again with them taking no
      // room.
      for (int pass = struts ? 0 : 1; pass < 2; pass++) {
        lines = new ArrayList<>(); line = new ArrayList<>(); outers = new ArrayList<>(); used = 0;
        for (Box it : kids) {
          // In the final pass a collapsed item adds a zero outer size and joins the current line
          // without ever forcing a break.
          if (pass == 1 && it.style.collapsed && !it.style.absolute) {
            outers.add(0f);
            line.add(it);
            continue;
          }
          // The basis falls back from flex-basis, to the specified width (unless flex-basis is
          // content), to the content width or max-content width.
          float basis = it.basisLen().resolve(cw);
          if (Float.isNaN(basis) && !it.style.basisContent) {
            basis = lay.widthOf(it, cw, cw - Layout.margin(it, 3, cw) - Layout.margin(it, 1, cw));
          }
          if (Float.isNaN(basis)) {
            basis = it.style.basisContent ? lay.intrinsic.contentWidth(it) : lay.intrinsic.maxContent(it);
          }
          // The margin-box size clamped by min/max-width, and never negative even with negative
          // margins.
          float outer = Math.max(0, lay.clampW(it, basis, cw) + Layout.margin(it, 3, cw) + Layout.margin(it, 1, cw));
          outers.add(outer);
          // Breaks only when the line already has an item, so an item wider than cw sits alone on
          // its line. Example: cw = 300, gap = 10, items of 140, 140 and 30 give used = 290 after
          // two items; 290 + 10 + 30 = 330 exceeds 300.01, so the third starts a new line.
          if (!line.isEmpty() && used + gap + outer > cw + 0.01f) {
            lines.add(line);
            line = new ArrayList<>();
            used = 0;
          }
          used += (line.isEmpty() ? 0 : gap) + outer;
          line.add(it);
        }
        lines.add(line);
        // Balancing works on the outer sizes, which hold one entry per kid in kid order;
        // balanceLines relies on that to rebuild the lines.
        if (b.style.balanceFlex) lines = balanceLines(lines, outers, gap, cw, b.style.flexLineCount);
        // Runs only after pass 0, so the strut crosses come from the lines with collapsed items
        // shown.
        if (pass == 0) strutCrosses(b, lines, collapsedKids, cw, ch, rowGap);
      }
      int count = lines.size();
      float y = 0;
      float[] off = new float[count], hs = new float[count];
      // First stacking: each line is laid out at offset y with an indefinite cross size, which
      // gives its natural cross size in hs.
      for (int i = 0; i < count; i++) {
        if (i > 0) y += rowGap;
        off[i] = y;
        hs[i] = flexLine(b, lines.get(i), cw, Float.NaN, y, Float.NaN);
        y += hs[i];
      }
      // without a definite cross size, a min/max-height that moves the stacked lines'
      // extent acts as the container cross size
      if (Float.isNaN(ch)) {
        // Applies the container's min/max-height to the stacked extent plus insets and converts
        // the result back to a content size.
        float natural = Layout.floored(b, Layout.clamp(y + b.insetY(), b.minHeightLen().resolve(Float.NaN),
                                                b.maxHeightLen().resolve(Float.NaN)), b.insetY()) - b.insetY();
        // A definite cross size is adopted only when the clamp actually moved the extent.
        if (Math.abs(natural - y) > 0.01f) ch = natural;
      }
      // The room can be negative when the lines overflow a definite cross size; NaN cross sizes
      // give zero room.
      float room = Float.isNaN(ch) ? 0 : ch - y;
      if (!Float.isNaN(ch)) {
        boolean safe = b.style.alignContent.safe;
        Align.Pos ac = flexFlow(b.style.alignContent.pos);
        boolean flipped = b.style.wrapReverse;
        // FLEX_END always packs to the end. END and START swap under wrap-reverse, because the
        // stack is mirrored afterwards.
        boolean toEnd = switch(ac) {
          case FLEX_END -> true;
          case END -> !flipped;
          case START -> flipped;
          default -> false;
        };
        // Stretch re-lays every line with an equal share of positive room. Example: room = 60 over
        // 3 lines gives each line its natural size plus 20. Negative room leaves the lines as
        // stacked.
        if (ac == Align.Pos.NORMAL || ac == Align.Pos.STRETCH) {
          if (room > 0) {
            float at = 0;
            for (int i = 0; i < count; i++) {
              if (i > 0) at += rowGap;
              off[i] = at;
              hs[i] = flexLine(b, lines.get(i), cw, hs[i] + room / count,
                               at, Float.NaN);
              at += hs[i];
            }
            y = at;
          }
        } else {
          // FreeSpace supplies the leading offset and the extra space between lines for the
          // packing value, the direction and the safe flag.
          float start = FreeSpace.start(ac, toEnd, safe, room, count);
          float between = FreeSpace.between(ac, room, count);
          for (int i = 0; i < count; i++) {
            float dy = start + between * i;
            // Lines are shifted by moving their items' y, with no second layout.
            if (dy != 0) for (Box it : lines.get(i)) it.y += dy;
            off[i] += dy;
          }
          // With positive room the used extent becomes the container's cross size. With overflow,
          // y stays at the lines' own extent.
          if (room > 0) y = ch;
        }
      }
      if (b.style.wrapReverse) {
        // reverse the line stack about the container; safe alignment keeps at least the
        // lines' own extent
        boolean safeStart = b.style.alignContent.safe;
        // Without the safe flag the mirror uses ch even when the lines overflow it; with it, the
        // larger of ch and the extent is used.
        float total = Float.isNaN(ch) ? y : safeStart ? Math.max(ch, y) : ch;
        for (int i = 0; i < count; i++) {
          // Reflects each line about the total: the new offset is total - off - hs. Example: total
          // = 200, off = 0, hs = 50 gives dy = 150, so the line ends at the far edge.
          float dy = total - off[i] - hs[i] - off[i];
          for (Box it : lines.get(i)) it.y += dy;
          off[i] += dy;
        }
      }
      b.flexLines = lines;
      // Stored as interleaved pairs: the line's cross offset at even slots and its cross size at
      // odd slots.
      b.flexLineAt = new float[count * 2];
      for (int i = 0; i < count; i++) {
        b.flexLineAt[2 * i] = off[i];
        b.flexLineAt[2 * i + 1] = hs[i];
      }
      b.lineAt = off;
      b.lineSize = hs;
      // the first/last line for the flex baselines
      baseFirstLine = lines.get(0);
      baseLastLine = lines.get(count - 1);
      // The returned content height is the stacked extent, or ch once positive room was
      // distributed.
      return y;
    }
    // a single line; in a row, collapsed items still get a strut cross size
    List<Box> collapsedKids = new ArrayList<>();
    // On the single-line path a strut cross is measured only for rows; a column's collapsed items
    // keep just their main-size strut.
    for (Box it : kids) if (it.style.collapsed && !it.style.absolute) collapsedKids.add(it);
    if (!collapsedKids.isEmpty() && b.style.isRow())
      strutCrosses(b, List.of(kids), collapsedKids, cw, ch, 0);
    // Here ch is passed as the line's definite cross size for a row, or its main size for a
    // column.
    float r = flexLine(b, kids, cw, ch, 0, Float.NaN);
    // flexLineAt holds one pair: offset 0 and the line's returned size.
    b.flexLines = List.of(kids);
    b.flexLineAt = new float[] {0, r};
    baseLastLine = null;
    baseFirstLine = null;
    return r;
  }

  /** balanced wrapping column without a definite room: the narrowest room that splits the
   * items into flex-line-count columns */
  float balancedColumnRoom(Box b, List<Box> kids, float cw, float ch) {
    // Each outer size is measured against the full container width as the line width, and floored
    // at 0.
    List<Float> outers = new ArrayList<>();
    for (Box it : kids) outers.add(Math.max(0, columnOuter(it, cw, ch, cw)));
    // The row gap separates items along a column, so it is the gap used for the vertical split.
    return narrowestLines(outers, b.style.rowGap.resolveOr(ch, 0), b.style.flexLineCount);
  }

  /** the smallest possible widest line when splitting the outer sizes into at most {@code k}
   * contiguous {@code gap}-separated lines */
  static float narrowestLines(List<Float> outers, float gap, int k) {
    int n = outers.size();
    // Capping k at n means every line holds at least one item; with no items the result is 0.
    k = Math.min(k, n);
    float[] pre = new float[n + 1];
    // Prefix sums let the width of any run of items be read in constant time.
    for (int i = 0; i < n; i++) pre[i + 1] = pre[i] + outers.get(i);
    // best[i][j]: minimal widest line splitting outers[j..n) into i lines
    float[][] best = new float[k + 1][n + 1];
    for (float[] row : best) Arrays.fill(row, Float.POSITIVE_INFINITY);
    // Only the empty tail with zero lines is reachable at the start, so every split must use
    // exactly i non-empty lines.
    best[0][n] = 0;
    for (int i = 1; i <= k; i++)
      for (int j = 0; j < n; j++)
        for (int e = j; e < n; e++) {
          // Skips cut points whose remaining items cannot be split into the remaining lines.
          if (Float.isInfinite(best[i - 1][e + 1])) continue;
          // The width of items j..e plus the gaps between them.
          float w = pre[e + 1] - pre[j] + gap * (e - j);
          // Example: outers 50, 30, 40 with gap 10 and k = 2. Cutting after the first item gives
          // max(50, 80) = 80; cutting after the second gives max(90, 40) = 90; the result is 80.
          best[i][j] = Math.min(best[i][j], Math.max(w, best[i - 1][e + 1]));
        }
    return best[k][0];
  }

  /** re-split the greedy lines' items into contiguous lines that fit the room, minimizing the
   * summed squared slack; keeps the greedy lines when no such split exists */
  private static List<List<Box>> balanceLines(List<List<Box>> greedy, List<Float> outers,
                                              float gap, float room, int minLines) {
    int n = outers.size();
    // Never fewer lines than the greedy break produced, at least the requested line count, and
    // never more lines than items.
    int k = Math.min(n, Math.max(greedy.size(), minLines));
    // With fewer than two items or lines, or an unknown room, the greedy lines come back
    // unchanged.
    if (n < 2 || k < 2 || Float.isNaN(room)) return greedy;
    float[] pre = new float[n + 1];
    for (int i = 0; i < n; i++) pre[i + 1] = pre[i] + outers.get(i);
    // best[i][j]: minimal slack cost splitting outers[j..n) into i lines
    double[][] best = new double[k + 1][n + 1];
    int[][] cut = new int[k + 1][n + 1];
    for (double[] row : best) Arrays.fill(row, Double.POSITIVE_INFINITY);
    best[0][n] = 0;
    for (int i = 1; i <= k; i++)
      for (int j = 0; j < n; j++)
        for (int e = j; e < n; e++) {
          float used = pre[e + 1] - pre[j] + gap * (e - j);
          // A multi-item run that already overflows only gets longer as e grows, so the loop
          // stops. A single item is always allowed, even when it alone overflows.
          if (e > j && used > room + 0.01f) break;          // longer lines only overflow more
          if (Double.isInfinite(best[i - 1][e + 1])) continue;
          // Squared slack favours even lines. An overflowing single item has negative slack, which
          // squaring still counts as a cost. With an infinite room every cost is infinite, so the
          // greedy lines are kept.
          double cost = (double) (room - used) * (room - used) + best[i - 1][e + 1];
          // A later cut replaces the recorded one when its cost is within 1e-4 of the best so far,
          // so near-ties take the longer current line; best keeps the true minimum.
          if (cost <= best[i][j] + 1e-4) {
            best[i][j] = Math.min(cost, best[i][j]);
            cut[i][j] = e;
          }
        }
    if (Double.isInfinite(best[k][0])) return greedy;
    // rebuild the lines by walking the cuts from (k, 0)
    List<List<Box>> flat = new ArrayList<>();
    // Flattens the greedy lines into one item per slot so the indices match the outer sizes.
    for (List<Box> g : greedy) for (Box x : g) flat.add(List.of(x));
    List<List<Box>> out = new ArrayList<>();
    int at = 0;
    // Rebuilds the lines front to back: cut[i][at] is the last item of the line starting at "at"
    // when i lines remain.
    for (int i = k; i >= 1; i--) {
      int e = cut[i][at];
      List<Box> line = new ArrayList<>();
      for (int j = at; j <= e; j++) line.add(flat.get(j).get(0));
      out.add(line);
      at = e + 1;
    }
    return out;
  }

  /**
   * the main-axis size a column container packs wrapping lines against: a definite block size
   * directly; with none, the max-height as a content size. {@code NaN} = unknown.
   */
  static float columnRoom(Box b, float ch) {
    // A definite block size is used as is.
    if (!Float.isNaN(ch)) return ch;
    float mh = b.maxHeightLen().resolve(Float.NaN);
    if (Float.isNaN(mh)) return Float.NaN;
    // A border-box max-height is turned into a content size. Example: max-height 200 with 20 of
    // vertical insets gives 180; the result is floored at 0.
    return Math.max(0, b.style.contentBox ? mh : mh - b.insetY());
  }

  /** fit-content width within the room; replaced content may shrink below its min-content */
  private float fitContentIn(Box it, float room) {
    // Ratio-bearing svg content takes the whole room.
    if (lay.intrinsic.ratioSvg(it)) return room;
    boolean replaced = it.isImage() || it.isControl() || it.canvasLike()
                       || "svg".equals(it.tag) || "video".equals(it.tag);
    // Example: max-content 300, min-content 80, room 50 gives 80 for ordinary content but 50 for
    // replaced content, which skips the min-content floor.
    return Math.min(lay.intrinsic.maxContent(it), replaced ? room : Math.max(lay.intrinsic.minContent(it), room));
  }

  // One wrapping-column item's margin-box outer size along the column: the basis (or height,
  // or measured content height) clamped by min/max-height, floored by the automatic minimum.
  private float columnOuter(Box it, float cw, float ch, float across) {
    // The width comes from the specified width against the line width minus horizontal margins,
    // else fit-content within that space.
    float w = lay.widthOf(it, cw, across - Layout.margin(it, 3, cw) - Layout.margin(it, 1, cw));
    if (Float.isNaN(w))
      w = fitContentIn(it, across - Layout.margin(it, 3, cw) - Layout.margin(it, 1, cw));
    w = lay.clampW(it, w, cw);
    float h = it.basisLen().resolve(ch);
    float contentH = Float.NaN;
    // The specified height is skipped when the basis is intrinsic, so a measurement is forced
    // instead.
    if (Float.isNaN(h) && !it.style.basisIntrinsic) h = it.heightLen().resolve(ch);
    if (Float.isNaN(h)) {
      lay.measure(it, w, Float.NaN);
      // An intrinsic basis takes the content height plus insets; otherwise the measured box height
      // is used.
      h = contentH = it.style.basisIntrinsic ? Math.max(0, it.contentHeight) + it.insetY() : it.h;
    }
    float hyp = Layout.clampH(it, h);
    // automatic minimum: the content height, capped by a definite height or max-height
    if (it.minHeightLen().isAuto() && it.style.sizing[4] == null && !it.style.itemClips()
        && Float.isNaN(lay.replaced.ratio(it))) {
      // Reuses the earlier measurement when one was made, so the item is measured at most once for
      // the minimum.
      if (Float.isNaN(contentH)) {
        lay.measure(it, w, Float.NaN);
        contentH = it.h;
      }
      float least = contentH;
      float sh = it.heightLen().resolve(ch), mh = it.maxHeightLen().resolve(ch);
      if (!Float.isNaN(sh)) least = Math.min(least, sh);
      if (!Float.isNaN(mh)) least = Math.min(least, mh);
      hyp = Math.max(hyp, least);
    }
    // Adds the top and bottom margins to give the margin-box size along the column.
    return hyp + Layout.margin(it, 0, cw) + Layout.margin(it, 2, cw);
  }

  /** split the column items into lines along the main axis, greedy, then balanced when
   * balance is on */
  List<List<Box>> columnLines(List<Box> kids, float cw, float ch, float room,
                                     float gap, float across, Style bs) {
    List<List<Box>> lines = new ArrayList<>();
    List<Box> line = new ArrayList<>();
    List<Float> outers = new ArrayList<>();
    float used = 0;
    for (Box it : kids) {
      float outer = Math.max(0, columnOuter(it, cw, ch, across));
      outers.add(outer);
      // The same greedy rule as the row break, but against the column room; an infinite room keeps
      // all items on one line.
      if (!line.isEmpty() && used + gap + outer > room + 0.01f) {
        lines.add(line);
        line = new ArrayList<>();
        used = 0;
      }
      used += (line.isEmpty() ? 0 : gap) + outer;
      line.add(it);
    }
    lines.add(line);
    // Balancing sees one outer size per item in order, as balanceLines needs.
    if (bs.balanceFlex) lines = balanceLines(lines, outers, gap, room, bs.flexLineCount);
    return lines;
  }

  /** column-wrap: stack whole lines along the row; each line is as wide as its widest item,
   * with leftover width stretched or distributed per align-content */
  private float flexColumns(Box b, List<Box> kids, float cw, float ch, float room) {
    // Items in a column are separated by the row gap; the lines stand side by side separated by
    // the column gap.
    float gap = b.style.rowGap.resolveOr(ch, 0), colGap = b.style.columnGap.resolveOr(cw, 0);
    // Lines are broken with the full container width as each item's available width.
    List<List<Box>> lines = columnLines(kids, cw, ch, room, gap, cw, b.style);
    int n = lines.size();
    float[] lw = new float[n], off = new float[n];
    float tallest = 0;
    // items whose width follows their main size through an aspect ratio need a second pass
    // once the first has resolved their main size (flexMain)
    boolean pending = true;
    for (int pass = 0; pass < 2 && pending; pass++) {
      boolean useMain = pass == 1;
      pending = false;
      float sum = colGap * (n - 1);
      for (int i = 0; i < n; i++) {
        // Each pass recomputes the line widths from scratch.
        lw[i] = 0;
        for (Box it : lines.get(i)) {
          float w = lay.widthOf(it, cw, cw - Layout.margin(it, 3, cw) - Layout.margin(it, 1, cw));
          if (Float.isNaN(w))
            w = Float.isNaN(cw) ? lay.intrinsic.maxContent(it)
                                : Math.min(lay.intrinsic.maxContent(it), Math.max(lay.intrinsic.minContent(it), cw - Layout.margin(it, 3, cw) - Layout.margin(it, 1, cw)));
          if (lay.replaced.ratioMain(b, it)) {
            if (useMain && !Float.isNaN(it.flexMain)) {
              // transfer the main size when the height is explicit or flexing changed it
              if (!it.heightLen().isAuto() || Math.abs(it.flexMain - it.flexBase) > 0.01f)
                w = lay.replaced.xferW(it, it.flexMain);
            } else pending = true;
          }
          // A line is as wide as its widest clamped margin-box item.
          lw[i] = Math.max(lw[i], lay.clampW(it, w, cw) + Layout.margin(it, 3, cw)
                                      + Layout.margin(it, 1, cw));
        }
        sum += lw[i];
      }
      // leftover width: stretch spreads it into the lines, otherwise align-content places them
      Align ac = b.style.alignContent;
      boolean stretchy = ac.is(Align.Pos.NORMAL) || ac.is(Align.Pos.STRETCH);
      // Example: cw = 400, line widths 100 and 120 with a 20 column gap give sum = 240, so each
      // line grows by 80 and the lines fill cw exactly.
      if (sum < cw && stretchy) {
        for (int i = 0; i < n; i++) lw[i] += (cw - sum) / n;
        sum = cw;
      }
      float x = 0, between = 0;
      // Only free space is distributed; overflowing lines keep x = 0 and no extra spacing.
      if (sum < cw && !stretchy) {
        boolean safe = ac.safe;
        Align.Pos a = flexFlow(ac.pos);
        float free = cw - sum;
        // wrap-reverse and rtl each flip the cross direction, so when both are set they cancel
        // out.
        boolean flipped = b.style.wrapReverse != b.style.rtl;  // both flip: back to natural
        boolean toEnd = switch(a) {
          case FLEX_END -> true;
          case END -> b.style.rtl ? flipped : !flipped;
          case START -> b.style.rtl ? !flipped : flipped;
          default -> false;
        };
        x = FreeSpace.start(a, toEnd, safe, free, n);
        between = FreeSpace.between(a, free, n);
      }
      tallest = 0;
      for (int i = 0; i < n; i++) {
        if (i > 0) x += colGap + between;
        off[i] = x;
        // A column flexLine returns the line's main extent, so tallest becomes the height of the
        // longest column.
        tallest = Math.max(tallest, flexLine(b, lines.get(i), cw, ch, x, lw[i]));
        x += lw[i];
      }
    }
    // indefinite height: lay the lines out again against the used container height when
    // items flex or justify, or when min/max-height caps the lines
    if (Float.isNaN(ch) && n > 0) {
      Align.Pos jp = b.style.justify.pos;
      // Any justify value other than a start-like one, a reversed direction, or any growing item
      // means the main sizes depend on the container height.
      boolean flexes = (jp != Align.Pos.NORMAL && jp != Align.Pos.START
                             && jp != Align.Pos.FLEX_START && jp != Align.Pos.LEFT)
                           || b.style.flexDirection.reverse();
      for (List<Box> l : lines)
        for (Box it : l) flexes |= it.style.grow > 0;
      float natural = tallest + b.insetY();
      Style.Sizing hk = b.style.sizing[3];
      // A calc height sizing that is not stretch replaces the natural height before the clamp.
      if (hk != null && hk.calc() != null && hk.fit() != Style.Fit.STRETCH)
        natural = Layout.calcOr(b, hk, natural, Float.NaN);
      float use = Layout.floored(b, Layout.clamp(natural,
          b.minHeightLen().resolve(Float.NaN), b.maxHeightLen().resolve(Float.NaN)), b.insetY()) - b.insetY();
      // The lines are laid out again at the used height when items would move, or when
      // min/max-height caps the height below the tallest line.
      if (flexes || use < tallest - 0.01f) {
        tallest = 0;
        for (int i = 0; i < n; i++)
          tallest = Math.max(tallest, flexLine(b, lines.get(i), cw, use, off[i], lw[i]));
      }
    }
    // wrap-reverse and rtl each mirror the columns along the row; both together cancel
    if (b.style.wrapReverse != b.style.rtl)
      for (int i = 0; i < n; i++) {
        // Mirrors each column about cw: the new offset is cw - off - lw. Example: cw = 400, off =
        // 0, lw = 100 gives dx = 300.
        float dx = cw - off[i] - lw[i] - off[i];
        for (Box it : lines.get(i)) it.x += dx;
        off[i] += dx;
      }
    b.flexLines = lines;
    b.lineAt = off;
    b.lineSize = lw;
    // An indefinite height reports the tallest column; a definite one reports ch unchanged.
    return Float.isNaN(ch) ? tallest : ch;
  }

  // The cross size (width) of a column flex item: its specified width, else stretched to the
  // line width, else fit-content within it; clamped and at least its insets.
  private float columnCross(Box b, Box it, float cw, float ch, float across, float cs, float ce) {
    Style s = it.style;
    float w = lay.widthOf(it, cw, across - cs - ce);
    // A width:100% svg with an aspect ratio takes its width from a specified height through the
    // ratio; with no height it falls through to stretch or fit-content.
    if (it.tag.equals("svg") && "100.0%".equals(s.get(Layout.I_WIDTH)) && !Float.isNaN(ReplacedSizing.aspectOf(it)))
      w = Float.isNaN(Layout.specH(it, ch)) ? Float.NaN : ReplacedSizing.widthFromHeight(it, Layout.specH(it, ch));
    if (Float.isNaN(w))
      w = Layout.stretches(b, it) ? across - cs - ce : fitContentIn(it, across - cs - ce);
    // noXfer is set only for the clampW call and is reset in the finally block, even when clampW
    // throws.
    lay.noXfer = s.width.isAuto() && !Float.isNaN(lay.replaced.ratio(it)) && !Layout.stretches(b, it);
    // The cross size never drops below the item's horizontal insets.
    try { return Math.max(lay.clampW(it, w, cw), it.insetX()); } finally { lay.noXfer = false; }
  }

  // Per-line working state for flexLine: the line's items plus their parallel per-item
  // arrays (sizes, bases, min/max, cross sizes, struts, main and cross margins, gaps),
  // the baseline groups and the main-axis spacing.
  static final class LineItems {

    /**
     * Every array below is indexed like items, so slot i always describes items.get(i).
     */
    final List<Box> items;
    final int n;
    /**
     * size is the resolved main size, bases the flex base, min/max the main limits, cross a column
     * item's width, strut a collapsed item's kept size, ms/me the main-axis margins, cs/ce the
     * cross-axis margins, and gp the gap after each item.
     */
    final float[] size, min, max, cross, bases, strut, ms, me, cs, ce, gp;

    FlexBaselines.Groups baselines;
    /**
     * autoShare is the space given to each auto main margin; start and between are the leading
     * offset and the extra space after every item.
     */
    float autoShare, start, between;

    LineItems(List<Box> items) {
      this.items = items;
      n = items.size();
      size = new float[n];
      min = new float[n];
      max = new float[n];
      cross = new float[n];
      bases = new float[n];
      strut = new float[n];
      ms = new float[n];
      me = new float[n];
      cs = new float[n];
      ce = new float[n];
      gp = new float[n];
    }
  }

  /** lays out one flex line; returns its cross size (row) or main extent (column) */
  float flexLine(Box b, List<Box> items, float cw, float ch, float crossOffset, float lineW) {
    boolean row = b.style.isRow();
    // Margin indices run 0 top, 1 right, 2 bottom, 3 left, so a row starts at the left, or at the
    // right under rtl, and a column starts at the top.
    int mainStart = row ? (b.style.rtl ? 1 : 3) : 0;   // 0 top|3 left|1 right|2 bottom
    int mainEnd = row ? (b.style.rtl ? 3 : 1) : 2;
    int n = items.size();
    // An empty line returns 0 before anything is measured or written.
    if (n == 0) return 0;
    // The gap along the main axis: the column gap for rows and the row gap for columns.
    float gap = row ? b.style.columnGap.resolveOr(cw, 0) : b.style.rowGap.resolveOr(ch, 0);
    float availMain = row ? cw : ch;
    LineItems ln = new LineItems(items);
    // Must run first: the margins, bases and limits it fills feed the gaps, the fixed space and
    // the flexing.
    flexBases(b, ln, cw, ch, lineW, row, mainStart, mainEnd);
    float gapSum = collapseGaps(ln, gap);
    // space taken by margins and gaps
    float fixed = gapSum;
    for (int i = 0; i < n; i++)
      fixed += ln.ms[i] + ln.me[i];
    boolean indefinite = Float.isNaN(availMain);
    // an indefinite column height may still be bounded by min/max-height
    if (!row && indefinite)
      availMain = boundedColumnMain(b, ln, fixed, availMain);
    // With no main size the items keep their clamped bases and are never grown or shrunk.
    if (!Float.isNaN(availMain))
      resolveFlexible(ln, row, availMain - fixed);
    for (int i = 0; i < n; i++) {
      // Stored on each item because flexColumns reads flexMain and flexBase in its second pass.
      items.get(i).flexMain = ln.size[i];
      items.get(i).flexBase = ln.bases[i];
    }
    float lineCross = row ? rowCross(b, ln, cw, ch) : columnLayout(b, ln, cw, ch, lineW, indefinite);

    // total is the line's used main extent: gaps plus every item's size and main margins.
    float total = gapSum;
    int autos = 0;
    for (int i = 0; i < n; i++) {
      total += ln.size[i] + ln.ms[i] + ln.me[i];
      Box it = items.get(i);
      // Each auto main-side margin counts separately, so an item with both auto takes two shares.
      if (it.style.margin[mainStart].isAuto()) autos++;
      if (it.style.margin[mainEnd].isAuto()) autos++;
    }
    mainSpacing(b, ln, row, availMain, total, autos);
    // Column baseline groups are built after the items are laid out; rows build theirs inside
    // rowCross.
    if (!row) ln.baselines = FlexBaselines.groups(b, ln, false, cw);
    placeItems(b, ln, row, mainStart, mainEnd, availMain, total, lineCross, crossOffset);
    // A row returns its cross size, a column its main extent.
    return row ? lineCross : total;
  }

  /** the gap after each item up to the last visible one; collapsed items take none */
  private static float collapseGaps(LineItems ln, float gap) {
    // lastVisible is the last item that is not a collapsed in-flow item; it stays -1 when every
    // item is collapsed.
    int lastVisible = -1;
    for (int i = 0; i < ln.n; i++)
      if (!ln.items.get(i).style.collapsed || ln.items.get(i).style.absolute) lastVisible = i;
    float gapSum = 0;
    // Gaps are assigned only before the last visible item, and collapsed items get none. Example:
    // A, B (collapsed), C with gap 10 gives gp = [10, 0, 0] and a sum of 10.
    for (int i = 0; i < lastVisible; i++) {
      Box gi = ln.items.get(i);
      ln.gp[i] = gi.style.collapsed && !gi.style.absolute ? 0 : gap;
      gapSum += ln.gp[i];
    }
    return gapSum;
  }

  /** the column main size when min/max-height moves the items' wanted height, else unchanged */
  private static float boundedColumnMain(Box b, LineItems ln, float fixed, float availMain) {
    // The wanted height is the fixed space plus every item's clamped size.
    float want = fixed;
    for (int i = 0; i < ln.n; i++)
      want += ln.size[i];
    float lo = b.minHeightLen().resolve(Float.NaN);
    float hi = b.maxHeightLen().resolve(Float.NaN);
    float bounded = Layout.floored(b, Layout.clamp(want + b.insetY(), lo, hi), b.insetY()) - b.insetY();
    // An exact comparison: any change from the clamp makes the bounded height the main size;
    // otherwise NaN stays.
    return bounded != want ? bounded : availMain;
  }

  /** grows/shrinks the items into the free space */
  private static void resolveFlexible(LineItems ln, boolean row, float free) {
    float[] inner = new float[ln.n];
    for (int i = 0; i < ln.n; i++)
      inner[i] = Math.max(0, ln.bases[i] - (row ? ln.items.get(i).insetX() : ln.items.get(i).insetY()));
    // flexLine reads ln.size right after this call as the items' resolved main sizes.
    IntrinsicSizes.flexSizes(ln.items, ln.size, ln.bases, inner, ln.min, ln.max, free);
  }

  /** measures the row items, resolves the line cross size and stretches the items to it */
  private float rowCross(Box b, LineItems ln, float cw, float ch) {
    float lineCross = 0;
    for (int i = 0; i < ln.n; i++) {
      Box it = ln.items.get(i);
      float hs = Layout.specH(it, ch);
      // With a definite container height, a stretched item without its own height is measured at
      // the line height minus its cross margins, clamped and at least its insets.
      if (Float.isNaN(hs) && Layout.stretches(b, it) && !Float.isNaN(ch))
        hs = Math.max(Layout.clampH(it, ch - ln.cs[i] - ln.ce[i]), it.insetY());
      // A collapsed item is measured at its strut width, since its main size is zero.
      lay.measure(it, it.style.collapsed ? ln.strut[i] : ln.size[i], hs);
      lineCross = Math.max(lineCross,
          it.style.collapsed && !Float.isNaN(it.strutCross) ? it.strutCross : it.h + ln.cs[i] + ln.ce[i]);
    }
    ln.baselines = FlexBaselines.groups(b, ln, true, cw);
    // The baseline groups can make the line taller than any single item, for example when items
    // are shifted to share a baseline.
    lineCross = Math.max(lineCross, ln.baselines.extent());
    float crossAvail = rowCrossAvail(b, ch, lineCross);
    stretchRowItems(b, ln, ch, crossAvail);
    return crossAvail;
  }

  /** the row line's cross size: the definite height, else the line's extent (clamped by
   * min/max-height for a single line) */
  private static float rowCrossAvail(Box b, float ch, float lineCross) {
    // A definite height is the cross size directly, with no clamp.
    if (!Float.isNaN(ch)) return ch;
    // A wrapping line takes its own extent; min/max-height is applied to the whole stack in
    // flexBody.
    if (b.style.wrapFlex) return lineCross;
    return Layout.floored(b, Layout.clamp(lineCross + b.insetY(), b.minHeightLen().resolve(Float.NaN),
                                          b.maxHeightLen().resolve(Float.NaN)), b.insetY()) - b.insetY();
  }

  /** stretches auto-height row items to the line cross size when the height was indefinite */
  private void stretchRowItems(Box b, LineItems ln, float ch, float crossAvail) {
    for (int i = 0; i < ln.n; i++) {
      Box it = ln.items.get(i);
      // Only when the height was indefinite; with a definite height the stretch was already
      // applied when rowCross measured the items.
      if (Float.isNaN(ch) && Layout.stretches(b, it) && it.heightLen().isAuto()) {
        float target = Layout.clampH(it, crossAvail - ln.cs[i] - ln.ce[i]);
        // already at the target and nothing depends on the height: just record it
        if (!(Math.abs(it.h - target) > 0.01f) && !Layout.pctKid(it) && it.minHeightLen().isAuto()
            && it.maxHeightLen().unit() == Length.Unit.NONE)
          it.givenH = target;
        else
          lay.layout(it, it.style.collapsed ? ln.strut[i] : ln.size[i], target);
      }
    }
  }

  /** lays out the column items at their cross and main sizes; returns the line width */
  private float columnLayout(Box b, LineItems ln, float cw, float ch, float lineW, boolean mainIndefinite) {
    for (int i = 0; i < ln.n; i++) {
      Box it = ln.items.get(i);
      float size = ln.size[i];
      float ar = lay.replaced.ratio(it);
      // sized means the main size is either explicit or was moved by flexing.
      boolean sized = !it.heightLen().isAuto() || Math.abs(size - ln.bases[i]) > 0.01f;
      // a non-stretched aspect-ratio item takes its width from the resolved main size
      if (!Float.isNaN(ar) && sized && it.style.width.isAuto() && Layout.align(b, it) != Align.Pos.STRETCH)
        ln.cross[i] = lay.clampW(it, lay.replaced.xferW(it, size), cw);
      // percentage-cyclic items re-measure their cross size against the flexed main size
      if (it.pctCyclic && !mainIndefinite && it.style.width.isAuto() && !Layout.stretches(b, it)) {
        // The flexed content height is exposed as flexedBase only while the cross size is measured
        // again, and is NaN again in the finally block.
        it.flexedBase = Math.max(0, size - it.insetY());
        // The intrinsic data is dropped before and after, so no measurement under the temporary
        // base is reused later.
        IntrinsicSizes.dropIntrinsic(it);
        try {
          ln.cross[i] = columnCross(b, it, cw, ch, Float.isNaN(lineW) ? cw : lineW, ln.cs[i], ln.ce[i]);
        } finally {
          it.flexedBase = Float.NaN;
          IntrinsicSizes.dropIntrinsic(it);
        }
      }
      layoutColumnItem(it, ln, i, ch, mainIndefinite);
    }
    // The line width is lineW when given, else the container width.
    return Float.isNaN(lineW) ? cw : lineW;
  }

  /** lays out one column item; with an indefinite main size it keeps its measured height
   * unless that differs from the flexed size */
  private void layoutColumnItem(Box it, LineItems ln, int i, float ch, boolean mainIndefinite) {
    float cross = ln.cross[i];
    float size = ln.size[i];
    // Measurement is used only when the main size was indefinite, no flex-basis resolves, the
    // height is auto or the basis is not auto or is content, and there is no positive min-height.
    if (mainIndefinite && Float.isNaN(it.basisLen().resolve(ch))
        && (it.heightLen().isAuto() || !it.basisLen().isAuto() || it.style.basisContent)
        && !(it.minHeightLen().resolve(ch) > 0)) {
      lay.measure(it, cross, Float.NaN);
      // The item is laid out again at the flexed size only when the measured height differs by
      // more than 0.01; pctAuto is set just for that layout.
      if (Math.abs(it.h - size) > 0.01f) {
        it.pctAuto = true;
        lay.layout(it, cross, size);
        it.pctAuto = false;
      }
    } else {
      // A collapsed item is laid out at its strut so it keeps its size while taking no main space.
      lay.layout(it, cross, it.style.collapsed ? ln.strut[i] : size);
    }
  }

  /**
   * flex bases and min/max sizes per item, with the per-item main and cross margins.
   * Collapsed items keep their size as a strut and take no main space.
   */
  private void flexBases(Box b, LineItems ln, float cw, float ch, float lineW, boolean row, int mainStart, int mainEnd) {
    for (int i = 0; i < ln.n; i++) {
      Box it = ln.items.get(i);
      // Records the container's content width for rows, or its border width minus horizontal
      // insets for columns, together with the current layout pass.
      it.padBase = row ? cw : b.w - b.insetX();
      it.padPass = lay.pass;
      ln.ms[i] = Layout.margin(it, mainStart, cw);
      ln.me[i] = Layout.margin(it, mainEnd, cw);
      // Cross margins are top and bottom for rows, left and right for columns.
      ln.cs[i] = Layout.margin(it, row ? 0 : 3, cw);
      ln.ce[i] = Layout.margin(it, row ? 2 : 1, cw);
      float basis = row ? rowMainSizes(b, ln, i, cw, ch) : columnMainSizes(b, ln, i, cw, ch, lineW);
      // The stored base is floored at 0, but the size below is clamped from the raw basis.
      ln.bases[i] = Math.max(0, basis);
      // a border-box item never sizes below its padding and border
      if (!it.style.contentBox) {
        float inset = row ? it.insetX() : it.insetY();
        ln.min[i] = Math.max(ln.min[i], inset);
        ln.max[i] = Math.max(ln.max[i], inset);
      }
      ln.size[i] = Layout.clamp(basis, ln.min[i], ln.max[i]);
      // collapsed item: no main size or margins; its size is kept as a strut
      if (it.style.collapsed && !it.style.absolute) {
        ln.strut[i] = ln.size[i];
        // The strut keeps the clamped size, while everything that would take main space is zeroed.
        ln.size[i] = ln.bases[i] = ln.min[i] = ln.max[i] = ln.ms[i] = ln.me[i] = 0f;
      }
    }
  }

  /** row-item main sizes for one item: min-width, max-width, ratio clamps; returns the basis */
  private float rowMainSizes(Box b, LineItems ln, int i, float cw, float ch) {
    Box it = ln.items.get(i);
    Style s = it.style;
    float basis = rowBasis(b, it, cw, ch, ln.ms[i], ln.me[i], ln.cs[i], ln.ce[i]);
    float[] min = ln.min, max = ln.max;
    min[i] = lay.minW(it, cw);
    // A table's min-width is raised to the table's smallest width ignoring its specified width.
    if (!Float.isNaN(min[i]) && s.isTable()) min[i] = Math.max(min[i], lay.tables.leastIgnoringWidth(it));
    if (Float.isNaN(min[i]))
      min[i] = autoMinWidth(b, ln, i, cw, ch);
    // A calc min-width sizing whose fit is AUTO replaces the minimum computed so far.
    if (s.sizing[1] != null && s.sizing[1].fit() == Style.Fit.AUTO)
      min[i] = Layout.calcOr(it, s.sizing[1], min[i], cw);
    // fluid controls without a min-width may shrink to a small floor
    if (Float.isNaN(s.minWidth.resolve(cw)) && ControlSizes.fluid(it))
      min[i] = Math.min(min[i], it.tag.equals("select") ? ControlSizes.SELECT_MIN : ControlSizes.FLUID_MIN);
    float mx = lay.maxW(it, cw);
    max[i] = Float.isNaN(mx) ? Float.POSITIVE_INFINITY : mx;
    // auto-width aspect-ratio items transfer max/min-height into the width limits
    float ar = lay.replaced.ratio(it);
    // A width:100% svg with an aspect ratio counts as auto-width for the ratio transfers.
    boolean autoW = s.width.isAuto() || (it.tag.equals("svg") && "100.0%".equals(s.get(Layout.I_WIDTH))
                                    && !Float.isNaN(ReplacedSizing.aspectOf(it)));
    if (!Float.isNaN(ar) && autoW && s.minWidth.isAuto() && !s.itemClips()) {
      float mxh = it.maxHeightLen().resolve(ch);
      if (!Float.isNaN(mxh))
        min[i] = Math.min(min[i], lay.replaced.xferW(it, mxh));
    }
    // Only non-growing items get the transferred max/min-height as width limits.
    if (!Float.isNaN(ar) && autoW && s.grow == 0) {
      float mxh = it.maxHeightLen().resolve(ch);
      if (!Float.isNaN(mxh))
        max[i] = Math.min(max[i], lay.replaced.xferW(it, mxh));
      float mnh = it.minHeightLen().resolve(ch);
      if (!Float.isNaN(mnh))
        min[i] = Math.max(min[i], lay.replaced.xferW(it, mnh));
    }
    return basis;
  }

  /**
   * automatic minimum width of a row item: its content minimum (zero when it clips), adjusted
   * by an aspect ratio's transferred cross size, capped by a specified width or max-width.
   */
  private float autoMinWidth(Box b, LineItems ln, int i, float cw, float ch) {
    Box it = ln.items.get(i);
    Style s = it.style;
    // A clipping item has no content minimum; a table uses its least width ignoring its specified
    // width.
    float min = s.itemClips() ? 0
                    : s.isTable() ? lay.tables.leastIgnoringWidth(it) : lay.intrinsic.contentMin(it);
    float arr = lay.replaced.ratio(it);
    // a definite cross size, or the stretched line height
    float crossDef = Layout.specH(it, ch);
    // A stretched item's height is the container height minus its cross margins, but only when
    // that height is definite.
    if (Float.isNaN(crossDef) && Layout.stretches(b, it) && !Float.isNaN(ch))
      crossDef = ch - ln.cs[i] - ln.ce[i];
    if (!s.itemClips() && !Float.isNaN(arr) && !Float.isNaN(crossDef))
      // images and canvases take the transferred size alone
      min = !it.isImage() && !it.canvasLike() ? Math.max(min, lay.replaced.xferW(it, crossDef))
          : lay.replaced.xferW(it, crossDef);
    // without a cross size a min-height transfers as a floor
    float mnh = it.minHeightLen().resolve(ch);
    // A min-height transfers only when no cross size was found.
    if (!s.itemClips() && !Float.isNaN(arr) && Float.isNaN(crossDef) && !Float.isNaN(mnh))
      min = Math.max(min, lay.replaced.xferW(it, mnh));
    float sw = lay.widthOf(it, cw, cw - ln.ms[i] - ln.me[i]), mw = lay.maxW(it, cw);
    // A specified width or max-width caps the automatic minimum only while min-width is auto.
    if (!Float.isNaN(sw) && s.minWidth.isAuto()) min = Math.min(min, sw);
    if (!Float.isNaN(mw) && s.minWidth.isAuto()) min = Math.min(min, mw);
    return min;
  }

  /**
   * column item: the cross size, then the flex basis from flex-basis, height or the measured
   * content height (with aspect-ratio transfers); min/max come from {@link #columnLimits}.
   */
  private float columnMainSizes(Box b, LineItems ln, int i, float cw, float ch, float lineW) {
    Box it = ln.items.get(i);
    Style s = it.style;
    // The cross size against this line's width, or the container width when no line width is
    // given.
    ln.cross[i] = columnCross(b, it, cw, ch, Float.isNaN(lineW) ? cw : lineW, ln.cs[i], ln.ce[i]);
    // measurements use the cross size against the full container width
    float cross0 = !Float.isNaN(lineW) && lineW != cw ? columnCross(b, it, cw, ch, cw, ln.cs[i], ln.ce[i])
                                                      : ln.cross[i];
    float basis = it.basisLen().resolve(ch);
    // The specified height is the basis only for an auto flex-basis that is neither content nor
    // intrinsic.
    if (Float.isNaN(basis) && !s.basisContent && !s.basisIntrinsic && it.basisLen().isAuto())
      basis = it.heightLen().resolve(ch);
    if (s.isTable()) {
      it.wrapperDefH = false;
      // a table with an explicit height takes the height it lays out at
      if (!Float.isNaN(basis) && it.basisLen().isAuto() && !it.heightLen().isAuto()
          && s.sizing[3] == null) {
        lay.measure(it, cross0, basis);
        basis = it.h;
        it.wrapperDefH = true;
      }
    }
    float contentH = Float.NaN;
    if (Float.isNaN(basis)) {
      lay.measure(it, cross0, Float.NaN);
      basis = contentH = it.h;
      // Without a ratio, a content or intrinsic basis, or any min/max-height, makes the basis the
      // content height plus insets instead of the box height.
      if (Float.isNaN(lay.replaced.ratio(it))
          && (s.basisContent || s.basisIntrinsic || !Float.isNaN(it.minHeightLen().resolve(ch))
              || !Float.isNaN(it.maxHeightLen().resolve(ch))))
        basis = contentH = Math.max(0, it.contentHeight) + it.insetY();
      // An auto-height ratio item with min/max-height takes the larger of the ratio-derived height
      // and its content height (0 when it clips).
      if (!Float.isNaN(lay.replaced.ratio(it)) && it.heightLen().isAuto() && !s.basisContent
          && (!Float.isNaN(it.minHeightLen().resolve(ch)) || !Float.isNaN(it.maxHeightLen().resolve(ch))))
        basis = contentH = Math.max(lay.replaced.xferH(it, cross0),
                                    s.itemClips() ? 0 : Math.max(0, it.contentHeight) + it.insetY());
      // A content basis on a ratio item with a specified width takes its height from the ratio
      // alone.
      if (s.basisContent && !Float.isNaN(lay.replaced.ratio(it)) && !s.width.isAuto())
        basis = contentH = lay.replaced.xferH(it, cross0);
    }
    // The content height measured here is passed along so the limits need no second measurement.
    columnLimits(b, ln, i, cw, ch, cross0, contentH);
    return basis;
  }

  /** min/max main sizes (heights) of a column item */
  private void columnLimits(Box b, LineItems ln, int i, float cw, float ch, float cross0, float contentH) {
    Box it = ln.items.get(i);
    Style s = it.style;
    float[] min = ln.min, max = ln.max;
    min[i] = it.minHeightLen().resolve(ch);
    if (Float.isNaN(min[i])) {
      // automatic minimum: the content height, capped by a definite height or max-height
      if (s.itemClips()) min[i] = 0;
      else {
        if (Float.isNaN(contentH)) { lay.measure(it, cross0, Float.NaN); contentH = it.h; }
        min[i] = contentH;
        // A ratio item with a specified or stretched width is at least its ratio-derived height.
        if (!Float.isNaN(lay.replaced.ratio(it))
            && (!s.width.isAuto() || Layout.stretches(b, it)))
          min[i] = Math.max(min[i], lay.replaced.xferH(it, cross0));
        float sh = it.heightLen().resolve(ch), mh = it.maxHeightLen().resolve(ch);
        // Only an auto min-height, with no min-height sizing function or an AUTO one, lets a
        // specified height or max-height cap the minimum.
        boolean autoMin = it.minHeightLen().isAuto()
                              && (s.sizing[4] == null || s.sizing[4].fit() == Style.Fit.AUTO);
        if (!Float.isNaN(sh) && autoMin) min[i] = Math.min(min[i], sh);
        if (!Float.isNaN(mh) && autoMin) min[i] = Math.min(min[i], mh);
      }
    }
    // A min-height sizing function with fit AUTO replaces the minimum computed so far.
    if (s.sizing[4] != null && s.sizing[4].fit() == Style.Fit.AUTO)
      min[i] = Layout.calcOr(it, s.sizing[4], min[i], ch);
    if (s.isTable() && !s.itemClips()) {
      // A table that does not clip never goes below its measured height.
      lay.measure(it, cross0, Float.NaN);
      min[i] = Math.max(min[i], it.h);
    }
    max[i] = it.maxHeightLen().resolveOr(ch, Float.POSITIVE_INFINITY);
    // a height-auto aspect-ratio item transfers max/min-width into its height limits
    float ar = lay.replaced.ratio(it);
    // For an auto-height ratio item, max-width caps both height limits and a positive min-width
    // raises the minimum.
    if (!Float.isNaN(ar) && it.heightLen().isAuto()) {
      float mxw = lay.maxW(it, cw), mnw = lay.minW(it, cw);
      if (!Float.isNaN(mxw)) {
        if (it.minHeightLen().isAuto())
          min[i] = Math.min(min[i], lay.replaced.xferH(it, mxw));
        max[i] = Math.min(max[i], lay.replaced.xferH(it, mxw));
      }
      if (!Float.isNaN(mnw) && mnw > 0) min[i] = Math.max(min[i], lay.replaced.xferH(it, mnw));
    }
  }

  /** main-axis spacing of the line: auto-margin share, start offset and between-item space */
  private static void mainSpacing(Box b, LineItems ln, boolean row, float availMain, float total, int autos) {
    int n = ln.n;
    // auto margins absorb positive free space before justify-content
    float leftover = Float.isNaN(availMain) ? 0 : availMain - total;
    float autoShare = 0;
    if (autos > 0 && leftover > 0) {
      // Auto margins take all positive free space before justify-content. Example: availMain 500,
      // total 380 and 2 auto margins give each 60, and justify sees no leftover.
      autoShare = leftover / autos;
      leftover = 0;
    }
    boolean safe = b.style.justify.safe;
    Align.Pos jc = flexFlow(b.style.justify.pos);
    boolean rev = b.style.flexDirection.reverse();
    // END and START swap under a reversed direction. LEFT and RIGHT depend on rtl for rows, and on
    // flow for columns.
    boolean toEnd = switch(jc) {
      case FLEX_END -> true;
      case END -> !rev;
      case START -> rev;
      case RIGHT -> row ? b.style.rtl == rev : b.style.flow != 0 || rev;
      case LEFT -> row ? b.style.rtl != rev : b.style.flow == 0 && rev;
      default -> false;
    };
    float start = FreeSpace.start(jc, toEnd, safe, leftover, n);
    float between = FreeSpace.between(jc, leftover, n);
    // reversed lines advance from the main end
    if (rev)
      start = ((Float.isNaN(availMain) || (safe && leftover < 0) ? total : availMain) - start);
    ln.autoShare = autoShare;
    ln.start = start;
    ln.between = between;
  }

  /** places each item along the main axis and at its cross position */
  private static void placeItems(Box b, LineItems ln, boolean row, int mainStart, int mainEnd,
                                float availMain, float total, float lineCross, float crossOffset) {
    boolean rev = b.style.flexDirection.reverse();
    float pos = ln.start;
    for (int i = 0; i < ln.n; i++) {
      Box it = ln.items.get(i);
      float before = ln.ms[i] + (it.style.margin[mainStart].isAuto() ? ln.autoShare : 0);
      float after = ln.me[i] + (it.style.margin[mainEnd].isAuto() ? ln.autoShare : 0);
      float main;
      if (rev) {
        // Reversed placement first steps over the item's end margin and size, then over its start
        // margin, its gap and the extra spacing.
        pos -= after + ln.size[i];
        main = pos; pos -= before + ln.gp[i] + ln.between;
      } else {
        pos += before;
        // The gap and extra spacing are also added after the last item, but pos is not read after
        // the loop.
        main = pos; pos += ln.size[i] + after + ln.gp[i] + ln.between;
      }
      float c = crossPosition(b, ln, i, row, lineCross);
      if (row) {
        // Positions include the container's content edge, so they are in the same frame as the
        // container.
        it.x = b.contentLeft() + main;
        it.y = b.contentTop() + crossOffset + c;
      } else {
        it.x = b.contentLeft() + crossOffset + c;
        it.y = b.contentTop() + main;
      }
    }
  }

  /**
   * cross-axis position for one placed item: auto margins absorb free space, else
   * align-self/align-items with the safe-alignment clamp, or the baseline offset
   *
   * @param ln the line (placed sizes, {@code baselines} set)
   * @param i the item's index
   * @param row row-flex (cross axis vertical) or column-flex
   * @param lineCross the computed line cross size
   * @return the cross position within the line
   */
  private static float crossPosition(Box b, LineItems ln, int i, boolean row, float lineCross) {
    Box it = ln.items.get(i);
    float cs = ln.cs[i];
    // room is the free cross space inside the line after the item's margins; it is negative when
    // the item overflows.
    float itemCross = row ? it.h : it.w, room = lineCross - cs - ln.ce[i] - itemCross;
    Align.Pos al = Layout.align(b, it);
    int crossStart = row ? 0 : 3, crossEnd = row ? 2 : 1;
    boolean autoStart = it.style.margin[crossStart].isAuto(), autoEnd = it.style.margin[crossEnd].isAuto();
    // a safe alignment keeps an overflowing item at the cross start
    Align raw = rawAlign(b, it);
    // With the safe flag and overflow, the item is pinned to the cross start whatever the
    // alignment.
    boolean safeFit = raw.safe && room < 0;
    // flex-start lies at the far cross edge under wrap-reverse (and rtl in a column)
    boolean flexFar = row ? b.style.wrapReverse : b.style.rtl != b.style.wrapReverse;
    // at = 0 means start, 1 means end, 2 means centre. The resolved self-alignment decides first;
    // anything else falls back to the computed align value.
    int at = switch(SelfAlign.resolve(flexFlow(raw.pos), b, it, !row)) {
      case FLEX_END -> flexFar ? 0 : 1;
      case END -> !row && b.style.rtl ? 0 : 1;
      case START -> !row && b.style.rtl ? 1 : 0;
      case FLEX_START -> flexFar ? 1 : 0;
      default -> switch(al) {
        case FLEX_END -> flexFar ? 0 : 1;
        case STRETCH, NORMAL, FLEX_START -> flexFar ? 1 : 0;
        case CENTER -> 2;
        case BASELINE, LAST_BASELINE -> flexFar ? 1 : 0;
        default -> 0;
      };
    };
    if (safeFit) at = !row && b.style.rtl ? 1 : 0;
    // Auto cross margins take over from alignment and share only positive room. Example: room 40
    // with both margins auto gives cs + 20.
    float c = (autoStart || autoEnd) ? (autoStart && autoEnd ? cs + Math.max(0, room) / 2
                                                     : autoStart ? cs + Math.max(0, room) : cs)
                  : switch(at) {
      case 1 -> cs + room; case 2 -> cs + room / 2; default -> cs; };
    // A baseline-shifted item takes its offset from the baseline groups, overriding every case
    // above.
    if (ln.baselines != null && ln.baselines.flush[i] != 0) c = ln.baselines.offset(i, lineCross);
    return c;
  }

  /**
   * the flex base size of a ROW item, before the min/max clamp: flex-basis, else the
   * specified width, else flex-basis:content or the max-content width, with the
   * perpendicular-flow and aspect-ratio adjustments
   */
  private float rowBasis(Box b, Box it, float cw, float ch, float ms, float me, float cs, float ce) {
    Style s = it.style;
    // A percentage basis resolves against the content width.
    float basis = it.basisLen().resolve(cw);
    if (Float.isNaN(basis) && !s.basisContent)
      basis = lay.widthOf(it, cw, cw - ms - me);
    if (Float.isNaN(basis)) {
      basis = s.basisContent ? lay.intrinsic.contentWidth(it) : lay.intrinsic.maxContentRaw(it);
      // an item in a perpendicular flow sizes across its definite or stretched height
      if (!s.basisContent && (it.style.phys().flow == 0) != (b.style.phys().flow == 0)) {
        float hs0 = Layout.specH(it, ch);
        if (Float.isNaN(hs0) && Layout.stretches(b, it) && !Float.isNaN(ch))
          hs0 = Math.max(Layout.clampH(it, ch - cs - ce), it.insetY());
        if (!Float.isNaN(hs0)) basis = lay.acrossAt(it, hs0);
      }
      // an aspect ratio transfers a definite or stretched cross size
      float ratio = lay.replaced.ratio(it);
      float crossH = Layout.specH(it, ch);
      if (Float.isNaN(crossH) && Layout.stretches(b, it) && !Float.isNaN(ch))
        crossH = ch - cs - ce;
      // With an aspect ratio and a definite or stretched height, an auto width or content basis
      // takes the width from the ratio, replacing the earlier value.
      if (!Float.isNaN(ratio) && !Float.isNaN(crossH) && (s.width.isAuto() || s.basisContent))
        basis = lay.replaced.xferW(it, crossH);
    }
    // width:100% on an aspect-ratio <svg>: sized from its height through the ratio, else
    // the available width
    if (it.basisLen().isAuto() && it.tag.equals("svg") && "100.0%".equals(s.get(Layout.I_WIDTH)) && !Float.isNaN(ReplacedSizing.aspectOf(it))) {
      float sh0 = Layout.specH(it, ch);
      if (Float.isNaN(sh0) && Layout.stretches(b, it) && !Float.isNaN(ch))
        sh0 = Math.max(Layout.clampH(it, ch - cs - ce), it.insetY());
      // Example: no height and cw = 300 with 10 margins on each side give a basis of 280; with a
      // height, the width is derived from it through the ratio.
      basis = Float.isNaN(sh0) ? Math.max(0, cw - ms - me)
                  : ReplacedSizing.widthFromHeight(it, sh0);
    }
    return basis;
  }

  /** the item's align-self, or the container's align-items when auto */
  static Align rawAlign(Box container, Box item) {
    // An AUTO align-self defers to the container's align-items.
    return item.style.alignSelf.is(Align.Pos.AUTO) ? container.style.alignItems : item.style.alignSelf;
  }

  /** maps flow-start/flow-end to flex-start/flex-end */
  static Align.Pos flexFlow(Align.Pos v) {
    // FLOW_START and FLOW_END become FLEX_START and FLEX_END; every other value passes through
    // unchanged.
    return v == Align.Pos.FLOW_START ? Align.Pos.FLEX_START : v == Align.Pos.FLOW_END ? Align.Pos.FLEX_END : v;
  }

}
