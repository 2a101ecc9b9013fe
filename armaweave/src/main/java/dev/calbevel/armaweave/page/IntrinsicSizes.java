/*
 * Computes max-content and min-content widths of layout boxes, caching each result on the box both
 * for the current epoch and, through the widthsKept bits, across later layouts. maxContent and
 * minContent first try those caches, then measure through maxOwn or minOwn, which pick one
 * strategy by box kind and style (tables, px widths, orthogonal flow, aspect ratios, containment,
 * text, controls, grid, flex, multicol, inline runs or block children), and finally apply sizing
 * keywords and min/max clamps. The counters unkept, framed and rooms are shared by every nested
 * measurement: each call snapshots them, and keep compares the snapshot afterwards to learn
 * whether anything measured below it depended on context. Inline content is walked kid by kid into
 * one float array of line and piece totals, while autoLast, runEnd and runText carry text state
 * between neighbouring text kids and are saved and restored around each inline walk.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;
import dev.calbevel.armaweave.css.Collapse;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.function.DoubleConsumer;

final class IntrinsicSizes {
    /**
     * The layout whose epoch, pass, space and helper objects every measurement reads; keep records
     * it as the owner of a box's kept widths.
     */
    final Layout lay;

    /**
     * Uses the current pass's inset only when the box's padding was set in this pass (padPass
     * equals lay.pass); otherwise it falls back to insetXAt(0).
     */
    private float inX(Box b) { return b.padPass == lay.pass ? b.insetX() : b.insetXAt(0); }
    /**
     * Same pass check as inX, for the padding of one side.
     */
    private float padIn(Box b, int side) { return b.padPass == lay.pass ? b.pad(side) : b.padAt(side, 0); }
    IntrinsicSizes(Layout lay) { this.lay = lay; }

    /**
     * Bits in Box.widthsKept: bit marks a kept result, bit << 4 marks that it read the room (pctH,
     * icbW, icbH), bit << 6 marks that it was unkept only because of a nonzero frame; MAX uses 1,
     * 16 and 64, MIN uses 2, 32 and 128.
     */
    static final byte MAX = 1, MIN = 2;

    /**
     * SCANNED, PCT_INSIDE and ACROSS share widthsKept with the MAX/MIN flags and survive when keep
     * resets the flags for a new owner or style.
     */
    static final byte SCANNED = 4;
    static final byte PCT_INSIDE = 8;

    static final short ACROSS = 1 << 8;
    /**
     * Running counters shared by all nested measurements: unkept counts results that must not be
     * kept, framed counts those unkept only because the frame is nonzero, rooms counts reads of
     * room-dependent values. Callers compare snapshots rather than absolute values, and unwind
     * restores a snapshot.
     */
    int unkept, framed, rooms;
    /**
     * True only while ratioMin runs; it blocks kept results and keeping, and stops minOwn from
     * sizing through the aspect ratio again.
     */
    private boolean ratioContent;
    /**
     * The text of the last measured text piece for autospacing across text kids; null after a
     * space, a box edge, a br or an atomic kid.
     */
    private String autoLast;

    /**
     * Returns the value after the own fit keyword and calc but before keyword clamps and
     * min/max-width, without reading or storing either cache.
     */
    float maxContentRaw(Box b) { return maxContent(b, true, false); }

    /**
     * Content height used by flex sizing: measureH minus vertical insets when measured, else the
     * resolved height. A percentage resolves against the parent's measureH or px height less the
     * parent's insets; for example parent 200 with insetY 20, child 50% with insetY 10 gives 90 -
     * 10 = 80. NaN when no height is definite.
     */
    private static float intrinsicHeight(Box b) {
        if (!Float.isNaN(b.measureH)) return Math.max(0, b.measureH - b.insetY());
        float h = b.heightLen().resolve(Float.NaN);
        if (Float.isNaN(h) && b.heightLen().unit() == Length.Unit.PCT && b.parent != null) {
            Box p = b.parent;
            float ph = !Float.isNaN(p.measureH) ? p.measureH
                     : p.heightLen().unit() == Length.Unit.PX ? p.heightLen().resolve(Float.NaN) : Float.NaN;
            if (!Float.isNaN(ph)) h = b.heightLen().resolve(Math.max(0, ph - p.insetY()));
        }
        return Float.isNaN(h) ? h : Math.max(0, h - b.insetY());
    }

    float maxContent(Box b) { return maxContent(b, false, false); }
    /**
     * raw stops before the clamps and skips storing; skip measures content alone, ignoring the own
     * fit keyword, calc, px width, max-width and both caches.
     */
    private float maxContent(Box b, boolean raw, boolean skip) {
        if (!raw && !skip) {
            // An epoch hit still replays the counter effects of the cached result through reused,
            // so an enclosing measurement learns what this one depended on.
            if (b.maxEpoch == lay.epoch) { reused(b, MAX); return b.maxWidth; }
            if (kept(b, MAX, b.maxEpoch)) return keptMax(b);
        }
        lay.measured++;
        // Snapshots the counters before measuring; a box that cannot keep its own result bumps
        // unkept, which makes keep see a change and leave the MAX bit clear.
        int from = unkept, fromFramed = framed, fromRooms = rooms; if (!keepable(b)) unkept++;
        float v = maxOwn(b, skip);
        Style.Sizing own = b.style.sizing[0];
        // A MIN fit keyword replaces the measured value with the content min-content; FIT applies
        // the fit-content formula to it.
        if (own != null && !skip && own.fit() == Style.Fit.MIN) v = contentMin(b);
        else if (own != null && !skip && own.fit() == Style.Fit.FIT) v = fitContentContribution(b, own, v);
        if (own != null && !skip && own.calc() != null) v = Layout.calcOr(b, own, v, Float.NaN);
        if (raw) return v;
        // Keyword min/max-width limits come before the numeric clamp, so a numeric min-width still
        // wins over a smaller keyword max.
        if (!skip) v = keywordClamp(b, v);
        // Clamps between min-width (0 when it does not resolve) and max-width (none when NaN or
        // under skip), then passes the result and the horizontal inset through Layout.floored.
        v = Layout.floored(b, Layout.clamp(v,
            b.style.minWidth.resolve(0), skip ? Float.NaN : b.style.maxWidth.resolve(Float.NaN)), inX(b));
        // A table's max-content is never below its min-content.
        if (!skip && b.kind != Box.Kind.TEXT && b.style.isTable())
            v = Math.max(v, minContent(b));
        if (skip) return v;
        // Stores the value for this epoch and lets keep decide, from the counter snapshot, which
        // kept flags to set.
        b.maxWidth = v; b.maxEpoch = lay.epoch; keep(b, MAX, from, fromFramed, fromRooms); return v;
    }

    /**
     * True only when the box's own measurement is context-free and the frame is zero; with a
     * nonzero frame it counts framed so keep can mark the result as unkept only for that reason.
     */
    private boolean keepable(Box b) {
        if (!ratioContent && keepsOwn(b)) {
            if (lay.space.frame == 0) return true;
            framed++;
            return false;
        }
        return false;
    }

    /**
     * Whether the box's own width depends on nothing but itself. Text always does; elements are
     * rejected for a flow that differs from the frame without being orthogonal to it, subCols or
     * subRows, percentage padding, ruby bases, tables, multicol, lanes, controls, non-atomic
     * inline boxes, anonPair boxes, wrapping or balanced column flex, or any sizing keyword in
     * slots 0 to 2.
     */
    private boolean keepsOwn(Box b) {
        if (b.kind == Box.Kind.TEXT) return true;
        Style s = b.style;
        // ortho is true when exactly one of frame and flow is zero.
        boolean ortho = lay.space.frame == 0 != (s.flow == 0);
        if (s.flow != lay.space.frame && !ortho || b.subCols != null
                || b.subRows != null || b.percentPadding() || b.rubyBase) return false;
        if (s.isTable() || s.multicol() || s.lanes || b.isControl())
            return false;
        if (b.inlineLevel() && !b.atomicInline() && !b.flexOrGridItem()) return false;
        if (b.anonPair) return false;
        if (s.isFlex() && !s.isRow() && (s.wrapFlex || s.balanceFlex)) return false;
        return s.sizing[0] == null && s.sizing[1] == null && s.sizing[2] == null;
    }

    /**
     * A kept width is valid only when its bit is set, the epoch was not reset to -1 by
     * dropIntrinsic, the same layout and style object produced it, the frame is zero, no ratio
     * measurement is running, and, if it read the room, the room still matches and the context is
     * plain.
     */
    private boolean kept(Box b, byte bit, int epoch) {
        return (b.widthsKept & bit) != 0 && epoch != -1
            && b.widthsBy == lay && b.widthsStyle == b.style && lay.space.frame == 0 && !ratioContent
            && ((b.widthsKept & (bit << 4)) == 0
                || b.ortho.sameRoom(lay.space.pctH, lay.icbW, lay.icbH) && lay.plainContext());
    }

    /**
     * Records which kept flags the fresh result earns, by comparing the counters with the snapshot
     * taken before measuring.
     */
    private void keep(Box b, byte bit, int from, int fromFramed, int fromRooms) {
        // A different owner or style invalidates all MAX/MIN flags while SCANNED, PCT_INSIDE and
        // ACROSS survive.
        if (b.widthsBy != lay || b.widthsStyle != b.style) {
            b.widthsBy = lay; b.widthsStyle = b.style;
            b.widthsKept = (short) (b.widthsKept & (SCANNED | PCT_INSIDE | ACROSS));
        }
        // Clears this bit's kept, room and framed flags before setting them anew.
        int k = b.widthsKept & ~(bit | (bit << 4) | (bit << 6));
        // No unkept increment below means the result is kept; if rooms moved too, keepRoom also
        // stores the room. For example, MAX with unkept unchanged and rooms going 5 to 6 ends with
        // flags 1 and 16. If every unkept increment was a framed one, only bit << 6 is set.
        if (unkept == from) k = rooms == fromRooms ? k | bit : keepRoom(b, k | bit, bit);
        else if (unkept - from == framed - fromFramed) k |= bit << 6;
        b.widthsKept = (short) k;
    }

    /**
     * Only one room is stored per box, so a room-dependent result for the other bit is dropped
     * when that room differs from the current one, then the current room is recorded.
     */
    private int keepRoom(Box b, int k, byte bit) {
        OrthoMeasures o = OrthoMeasures.of(b);
        int other = bit == MAX ? MIN : MAX;
        if ((k & (other << 4)) != 0 && !o.sameRoom(lay.space.pctH, lay.icbW, lay.icbH))
            k &= ~(other | (other << 4));
        o.room(lay.space.pctH, lay.icbW, lay.icbH);
        return k | (bit << 4);
    }

    /**
     * Replays a cached result's dependencies into the counters: unkept if it was not kept, framed
     * as well if it was unkept only for framing, or a room read if it was kept with a room.
     */
    private void reused(Box b, byte bit) {
        int k = b.widthsKept;
        if ((k & bit) == 0) {
            unkept++;
            if ((k & (bit << 6)) != 0) framed++;
        } else if ((k & (bit << 4)) != 0) roomRead();
    }

    /**
     * Also counts the read in the layout's viewReads.
     */
    void roomRead() { rooms++; lay.viewReads++; }

    boolean inRatio() { return ratioContent; }

    /**
     * Restores a counter snapshot taken earlier, undoing whatever nested measurements added.
     */
    void unwind(int unkept, int framed, int rooms) {
        this.unkept = unkept; this.framed = framed; this.rooms = rooms;
    }

    /**
     * Returns the width kept from an earlier layout and stamps it with the current epoch. With
     * RelayoutCheck.ON it first forces a fresh measurement by setting maxEpoch to -1, hands both
     * values to RelayoutCheck.width, and puts the kept value back because the fresh measurement
     * overwrote maxWidth.
     */
    private float keptMax(Box b) {
        lay.measuredKept++;
        if ((b.widthsKept & (MAX << 4)) != 0) roomRead();
        float v = b.maxWidth;
        if (RelayoutCheck.ON) {
            b.maxEpoch = -1; RelayoutCheck.width(b, v, maxContent(b), (b.widthsKept & MAX) != 0, "max");
            b.maxWidth = v;
        }
        b.maxEpoch = lay.epoch; return v;
    }

    /**
     * Min-content counterpart of keptMax, with the same check and restore steps.
     */
    private float keptMin(Box b) {
        lay.measuredKept++;
        if ((b.widthsKept & (MIN << 4)) != 0) roomRead();
        float v = b.minWidth;
        if (RelayoutCheck.ON) {
            b.minEpoch = -1; RelayoutCheck.width(b, v, minContent(b), (b.widthsKept & MIN) != 0, "min");
            b.minWidth = v;
        }
        b.minEpoch = lay.epoch; return v;
    }

    /**
     * Picks the first matching strategy in a fixed order: tables, then a px width (not under
     * skip), orthogonal flow, aspect ratio, size containment, text, controls, grid, flex,
     * multicol, inline context, and finally block children.
     */
    private float maxOwn(Box b, boolean skip) {
        Length width = b.style.width;
        float v;
        if (b.kind != Box.Kind.TEXT && b.style.isTable()
                && (b.style.flow == lay.space.frame || !b.inlineLevel()))
            v = lay.tables.intrinsic(b, true);
        else if (b.kind != Box.Kind.TEXT && !skip && width.unit() == Length.Unit.PX) v = width.resolve(Float.NaN);
        else if (b.style.flow != lay.space.frame) v = lay.across(b, true);
        else if (widthFromRatio(b)) v = ratioWidth(b);
        else if (b.kind == Box.Kind.ELEMENT && !b.style.multicol() && !"select".equals(b.tag)
                && (b.style.containerType != 0 || b.style.containSize || b.style.containInline))
            v = (Float.isNaN(b.style.intrinsicW) ? 0 : b.style.intrinsicW) + inX(b);
        else if (b.kind == Box.Kind.TEXT) {
            // Text is stripped and put in visual order before measuring it in the box's font.
            String t = LineBreaker.visualText(b, b.text.strip());
            v = lay.m.textWidth(t, lay.font(b.style));
        }
        else if (b.isControl()) v = lay.controlSizes.controlWidth(b);
        else if (b.style.isGrid()) v = lay.grid.intrinsic(b, true);
        else if (b.style.isFlex()) v = flexMax(b);
        else if (b.kind == Box.Kind.ELEMENT && b.style.multicol()) v = multicolWidth(b, true) + inX(b);
        else if (Layout.inlineContext(b)) {
            // The longest line from the max-content sweep, raised to the widest piece from the
            // min-content sweep so max-content never falls below min-content.
            v = inlineWidth(b, false);
            v = Math.max(v, inlineWidth(b, true));
            v += inX(b);
        } else {
            // most is the widest child or the widest run of adjacent floats. For example floats of
            // 100 and 150 followed by a 200 block give run 250 and most 250; a following clearing
            // float of 80 restarts run at 80.
            float most = 0, run = 0;
            for (Box kid : b.kids) {
                if (Layout.positioned(kid)) continue;
                float w = maxContent(kid) + Layout.margin(kid, 3, 0) + Layout.margin(kid, 1, 0);
                // adjacent floats add up side by side; a clear starts a new run
                if (Floats.is(kid) && kid.kind == Box.Kind.ELEMENT) {
                    if (kid.style.clearLeft || kid.style.clearRight) run = 0;
                    run += w; most = Math.max(most, run);
                } else { run = 0; most = Math.max(most, w); }
            }
            v = most + inX(b);
        }
        return v;
    }

    /**
     * Row flex sums its items and column flex takes the widest; a wrapping or balanced column
     * packs items into columns first and sums their widths.
     */
    private float flexMax(Box b) {
        boolean row = b.style.isRow();
        float sum = 0, most = 0, sh = intrinsicHeight(b);
        // room is the column's main-size limit for wrapping; NaN means items are not packed into
        // columns.
        float room = !row && b.style.wrapFlex ? FlexLayout.columnRoom(b, sh) : Float.NaN;
        if (!row && Float.isNaN(room) && b.style.balanceFlex && b.style.flexLineCount > 1)
            room = lay.flexLayout.balancedColumnRoom(b, b.kids, Float.NaN, sh);
        if (!Float.isNaN(room)) {
            float cg = b.style.columnGap.resolveOr(0, 0);
            List<Box> ordered = new ArrayList<>(b.kids);
            ordered.sort(Comparator.comparingInt(k -> k.style.order));
            // Each packed column is as wide as its widest outer item, plus one column gap after
            // it.
            for (List<Box> col : lay.flexLayout.columnLines(ordered, Float.NaN, sh, room,
                    b.style.rowGap.resolveOr(0, 0), Float.POSITIVE_INFINITY, b.style)) {
                float w = 0;
                // When a column holds an item sized by its ratio along the main axis, flexLine
                // runs first so those items get flexMain.
                if (col.stream().anyMatch(k -> lay.replaced.ratioMain(b, k)))
                    lay.flexLayout.flexLine(b, col, Float.NaN, room, 0, Float.POSITIVE_INFINITY);
                for (Box kid : col) {
                    float kw = maxContent(kid);
                    // A ratio item whose main size was fixed by flexing takes the width
                    // transferred from flexMain, when its height is not auto or its flexed size
                    // differs from its base by more than .01.
                    if (lay.replaced.ratioMain(b, kid) && !Float.isNaN(kid.flexMain)
                            && (!kid.heightLen().isAuto()
                                || Math.abs(kid.flexMain - kid.flexBase) > .01f))
                        kw = lay.replaced.xferW(kid, kid.flexMain);
                    w = Math.max(w, kw + Layout.margin(kid, 3, 0) + Layout.margin(kid, 1, 0));
                }
                sum += w + cg;
            }
            // Drops the last column's trailing gap: columns 100 and 120 with gap 10 give sum 240
            // and most 230.
            most = sum - cg;
        }
        // When columns were packed the loop runs over an empty list so items are not counted a
        // second time.
        if (row && !b.style.wrapFlex && !b.kids.isEmpty()) sum = rowMaxContent(b);
        else for (Box kid : Float.isNaN(room) ? b.kids : List.<Box>of()) {
            // Absolute items never contribute, and collapsed items only in a row.
            if (kid.style.absolute || row && kid.style.collapsed) continue;
            float outer = (row && b.style.wrapFlex ? wrapContribution(kid) : maxContent(kid))
                    + Layout.margin(kid, 3, 0) + Layout.margin(kid, 1, 0);
            sum += outer; most = Math.max(most, outer);
        }
        // Adds one gap between each pair of in-flow items, counted by flowKids.
        if (row) sum += b.style.columnGap.resolveOr(0, 0) * Math.max(0, flowKids(b) - 1);
        // balanced lines: the narrowest width that fits the items in the requested line count
        if (row && b.style.balanceFlex && b.style.flexLineCount > 1 && b.kids.size() > 1) {
            List<Box> ordered = new ArrayList<>(b.kids);
            ordered.sort(Comparator.comparingInt(k -> k.style.order));
            List<Float> outers = new ArrayList<>();
            for (Box kid : ordered)
                outers.add(Math.max(0, maxContent(kid) + Layout.margin(kid, 3, 0) + Layout.margin(kid, 1, 0)));
            // Replaces the plain sum with the narrowest width that fits the ordered outer sizes in
            // flexLineCount lines.
            sum = FlexLayout.narrowestLines(outers, b.style.columnGap.resolveOr(0, 0), b.style.flexLineCount);
        }
        // a wrapping row is never narrower than its widest item's min-content
        if (row && b.style.wrapFlex) for (Box kid : b.kids)
            if (!kid.style.collapsed && !kid.style.absolute)
                sum = Math.max(sum, minContent(kid) + Layout.margin(kid, 3, 0) + Layout.margin(kid, 1, 0));
        // A row takes the summed width and a column the widest, each plus the container's
        // horizontal inset.
        return (row ? sum : most) + inX(b);
    }

    /**
     * A wrapping row item's contribution with a definite basis: shrink 0 keeps it at least the
     * basis, grow 0 caps it at the basis. For example max-content 200, basis 150 and grow 0 give
     * 150.
     */
    private float wrapContribution(Box k) {
        float c = maxContent(k);
        float basis = k.style.basisContent ? Float.NaN : k.basisLen().resolve(Float.NaN);
        if (Float.isNaN(basis)) return c;
        float base = Math.max(basis, inX(k));
        if (k.style.shrink == 0) c = Math.max(c, base);
        if (k.style.grow == 0) c = Math.min(c, base);
        return c;
    }

    /**
     * Max-content of a single-line row: it finds the largest flex fraction any item needs to reach
     * its contribution from its base, then sizes every item as base plus that fraction times grow
     * (or times shrink and inner base), clamps it, and floors it at its automatic minimum.
     */
    private float rowMaxContent(Box b) {
        int n = b.kids.size();
        float[] base = new float[n], contrib = new float[n], xfer = new float[n];
        Arrays.fill(xfer, Float.NaN);
        float fraction = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < n; i++) {
            Box k = b.kids.get(i);
            if (k.style.collapsed || k.style.absolute) continue;
            float m = Layout.margin(k, 3, 0) + Layout.margin(k, 1, 0);
            contrib[i] = maxContent(k) + m;
            // ratio is NaN for items without an aspect ratio; sh is the container's definite
            // height, NaN when auto.
            float ratio = lay.replaced.ratio(k), sh = b.heightLen().resolve(Float.NaN);
            if (!Float.isNaN(ratio) && !Float.isNaN(sh)
                    && k.style.width.isAuto() && k.heightLen().isAuto()
                    && Layout.align(b, k) == Align.Pos.STRETCH) {
                // A stretched ratio item's cross size is the container height less its insets and
                // the item's vertical margins; its width is that content height times the ratio.
                // For example sh 220, container insetY 20, no margins, item insetY 0 and ratio 1.5
                // give 300 plus the item inset.
                float cross = sh - b.insetY() - Layout.margin(k, 0, 0) - Layout.margin(k, 2, 0);
                contrib[i] = Math.max(0, cross - k.insetY()) * ratio + inX(k) + m;
                // xfer keeps the transferred border-box width so the automatic minimum uses it
                // instead of the content min-content.
                xfer[i] = contrib[i] - m;
            } else if (!Float.isNaN(ratio) && !Float.isNaN(sh)
                    && k.style.width.isAuto() && k.heightLen().unit() == Length.Unit.PCT
                    && k.style.sizing[3] == null) {
                // a %-height item with an aspect ratio against a definite container height:
                // the width follows from the resolved height through the ratio
                float inner = b.style.contentBox ? sh : sh - b.insetY();
                float h = k.heightLen().resolve(Math.max(0, inner));
                contrib[i] = Math.max(0, k.style.contentBox ? h : h - k.insetY())
                    * ratio + inX(k) + m;
                xfer[i] = contrib[i] - m;
            }
            // base includes the item's horizontal margins, like contrib.
            float basis = k.style.basisContent ? Float.NaN : k.basisLen().resolve(Float.NaN);
            base[i] = Float.isNaN(basis) ? contrib[i] : Math.max(basis, inX(k)) + m;
            float diff = contrib[i] - base[i], f = 0;
            // A positive gap is divided by grow when grow is at least 1 and multiplied by it below
            // 1: a gap of 60 gives 30 for grow 2 and also 30 for grow 0.5. A negative gap is
            // divided by shrink times the inner base: -40 with shrink 1 and base 200 gives -0.2.
            if (diff > 0) f = k.style.grow >= 1 ? diff / k.style.grow
                    : k.style.grow > 0 ? diff * k.style.grow : 0;
            else if (diff < 0 && k.style.shrink > 0 && base[i] > 0)
                f = diff / (k.style.shrink * Math.max(0, base[i] - m));
            fraction = Math.max(fraction, f);
        }
        // No in-flow item leaves the fraction at zero.
        if (fraction == Float.NEGATIVE_INFINITY) fraction = 0;
        float sum = 0;
        for (int i = 0; i < n; i++) {
            Box k = b.kids.get(i);
            if (k.style.collapsed || k.style.absolute) continue;
            float m = Layout.margin(k, 3, 0) + Layout.margin(k, 1, 0), size = base[i] - m;
            // Continuing the example, a fraction of -0.2 with shrink 1 and base 200 takes 40 off,
            // leaving 160; a non-negative fraction adds nothing to items with grow 0.
            size += fraction >= 0 ? fraction * k.style.grow
                : fraction * k.style.shrink * Math.max(0, base[i] - m);
            // Size is floored at zero and then clamped by the item's min/max-width.
            size = lay.clampW(k, Math.max(0, size), Float.NaN);
            // an automatic minimum floors the item at its content (or transferred) size,
            // capped by a definite width
            if (k.style.minWidth.isAuto() && !k.style.itemClips()) {
                float sw = k.style.width.resolve(Float.NaN);
                float least = Float.isNaN(xfer[i]) ? contentMin(k) : xfer[i];
                size = Math.max(size, Float.isNaN(sw) ? least : Math.min(least, sw));
            }
            sum += size + m;
        }
        return sum;
    }

    /**
     * Resolves flexible lengths: size holds the hypothetical sizes on entry and the resolved sizes
     * on return, and all arrays run parallel to items. Items are frozen, free space is shared by
     * grow or by shrink times inner size, targets are clamped to min and max, and violators are
     * frozen until no item is open.
     */
    static void flexSizes(List<Box> items, float[] size, float[] base, float[] inner,
            float[] min, float[] max, float avail) {
        int n = items.size();
        float hyp = 0;
        for (int i = 0; i < n; i++) hyp += size[i];
        // The whole line grows when the hypothetical sizes sum below avail, and shrinks otherwise.
        boolean grow = hyp < avail;
        boolean[] frozen = new boolean[n];
        float[] target = new float[n], hypo = size.clone();
        for (int i = 0; i < n; i++) {
            Style st = items.get(i).style;
            float factor = grow ? st.grow : st.shrink;
            // Items with a zero factor, or whose base exceeds (when growing) or falls below (when
            // shrinking) their hypothetical size, freeze at the hypothetical size.
            if (factor != 0 && (grow ? !(base[i] > hypo[i]) : !(base[i] < hypo[i]))) target[i] = base[i];
            else { frozen[i] = true; target[i] = hypo[i]; }
        }
        float initial = avail; // initial free space; caps the distribution when the factors sum below 1
        for (int i = 0; i < n; i++) initial -= frozen[i] ? target[i] : base[i];
        // Each round either freezes every open item (zero violation) or at least one violator, so
        // n + 1 rounds are enough.
        for (int round = 0; round <= n; round++) {
            float free = avail, factors = 0, scaled = 0; int open = 0;
            for (int i = 0; i < n; i++) {
                free -= frozen[i] ? target[i] : base[i];
                if (!frozen[i]) { open++; Style st = items.get(i).style; factors += grow ? st.grow : st.shrink;
                        scaled += st.shrink * inner[i]; }
            }
            if (open == 0) break;
            // When the open factors sum below 1, only that share of the initial free space is
            // handed out: avail 300, two bases of 100 and grow 0.25 each give initial 100, factors
            // 0.5, cap 50 and 25 per item.
            if (factors < 1) { float cap = initial * factors; if (Math.abs(cap) < Math.abs(free)) free = cap; }
            for (int i = 0; i < n; i++) {
                if (frozen[i]) continue;
                Style st = items.get(i).style;
                // Shrinking weights each item by shrink times its inner size, so larger items give
                // up more.
                if (grow) target[i] = base[i] + (factors > 0 ? free * st.grow / factors : 0);
                else target[i] = base[i] + (scaled > 0 ? free * st.shrink * inner[i] / scaled : 0);
            }
            float violation = 0; boolean[] lo = new boolean[n], hi = new boolean[n];
            for (int i = 0; i < n; i++) {
                if (frozen[i]) continue;
                // The sign of the summed clamp difference decides the freeze: positive freezes the
                // items raised to their min, negative those lowered to their max, zero freezes
                // all.
                float c = Layout.clamp(target[i], min[i], max[i]), d = c - target[i];
                violation += d;
                if (d > 0) lo[i] = true; else if (d < 0) hi[i] = true;
                target[i] = c;
            }
            for (int i = 0; i < n; i++) {
                if (frozen[i]) continue;
                if (violation == 0 || (violation > 0 ? lo[i] : hi[i])) frozen[i] = true;
            }
        }
        // Writes the targets back into size, the caller's output.
        System.arraycopy(target, 0, size, 0, n);
    }

    /**
     * Only non-text boxes with an aspect ratio, a definite height and no natural-width keyword
     * size their width from the ratio.
     */
    private boolean widthFromRatio(Box b) {
        if (b.kind == Box.Kind.TEXT) return false;
        if (Float.isNaN(ReplacedSizing.aspectOf(b))) return false;
        if (Float.isNaN(definiteHeight(b))) return false;
        return !ReplacedSizing.naturalWidthKeyword(b);
    }

    private float ratioWidth(Box b) {
        // The definite height is clamped by min/max-height before it goes through the ratio.
        float w = ReplacedSizing.widthFromHeight(b, Layout.clampH(b, definiteHeight(b)));
        // a non-image box with an automatic minimum is floored at its min-content
        if (b.kind == Box.Kind.ELEMENT && !b.isImage() && b.style.minWidth.isAuto()
                && b.style.sizing[1] == null && !b.style.itemClips()
                && !ReplacedSizing.sizeContained(b)) w = Math.max(w, ratioMin(b));
        // definiteHeight already counted the result as unkept, so a ratio-sized width is never
        // kept.
        return w;
    }

    static boolean compressibleControl(Box b) {
        return fieldControl(b) && !b.style.plainControl;
    }

    /**
     * Select, textarea, progress, meter and inputs other than button, reset, submit, color and
     * image count; a box showing alt content never does.
     */
    private static boolean fieldControl(Box b) {
        if (b.kind != Box.Kind.ELEMENT || b.showsAlt) return false;
        switch (b.tag) {
            case "select", "textarea", "progress", "meter" -> { return true; }
            case "input" -> {
                String t = b.type();
                return !t.equals("button") && !t.equals("reset") && !t.equals("submit")
                    && !t.equals("color") && !t.equals("image");
            }
            default -> { return false; }
        }
    }

    /**
     * Percentage and calc lengths depend on the containing block, so intrinsic sizing treats them
     * specially.
     */
    private static boolean cyclic(Length l) { return l.unit() == Length.Unit.PCT || l.unit() == Length.Unit.CALC; }

    float minContent(Box b) { return minContent(b, false); }
    /**
     * Mirrors maxContent: skip measures the content alone and bypasses the caches, px width, own
     * keyword and clamps.
     */
    private float minContent(Box b, boolean skip) {
        if (!skip) {
            if (b.minEpoch == lay.epoch) { reused(b, MIN); return b.minWidth; }
            if (kept(b, MIN, b.minEpoch)) return keptMin(b);
        }
        lay.measured++;
        int from = unkept, fromFramed = framed, fromRooms = rooms; if (!keepable(b)) unkept++;
        float v = minOwn(b, skip);
        Style.Sizing own = b.style.sizing[0];
        // A MAX fit keyword replaces the value with the content max-content; FIT uses fit-content.
        if (own != null && !skip && own.fit() == Style.Fit.MAX)
            v = contentWidth(b);
        else if (own != null && !skip && own.fit() == Style.Fit.FIT)
            v = fitContentContribution(b, own, v);
        if (own != null && !skip && own.calc() != null) v = Layout.calcOr(b, own, v, Float.NaN);
        if (!skip) v = keywordClamp(b, v);
        // a scroll container in a flex or grid parent (without a px width), or an svg
        // with a percentage width, contributes no more than its insets
        if (b.style.scrollContainer() && !b.tag.equals("input")
                && !b.tag.equals("textarea") && !b.tag.equals("select")
                && (b.kind != Box.Kind.TEXT && b.parent != null
                    && (b.parent.style.isFlex() || b.parent.style.isGrid())
                    && (skip || b.style.width.unit() != Length.Unit.PX)
                    || b.tag.equals("svg") && (cyclic(b.style.width) || cyclic(b.style.maxWidth))))
            v = Math.min(v, inX(b));
        // An image with a percentage max-height and an aspect ratio is capped by that max-height
        // transferred through the ratio. For example parent content height 300, max-height 50%,
        // insetY 0 and ratio 2 give 300 plus inX.
        if (!skip && b.kind == Box.Kind.ELEMENT && b.isImage()
                && b.maxHeightLen().unit() == Length.Unit.PCT && !Float.isNaN(lay.replaced.ratio(b))) {
            float base = pctBaseHeight(b.parent);
            unkept++; // depends on the parent's height, so never kept
            if (!Float.isNaN(base)) v = Math.min(v,
                    Math.max(0, b.maxHeightLen().resolve(base) - b.insetY()) * lay.replaced.ratio(b) + inX(b));
        }
        // compress makes images, and canvases in the frame's flow, resolve a percentage or calc
        // max-width against zero instead of ignoring it.
        boolean compress = b.kind == Box.Kind.ELEMENT
            && (b.isImage() || (b.canvasLike() && b.style.flow == lay.space.frame))
            && cyclic(b.style.maxWidth);
        // a table's min-content is not capped by its max-width
        if (!skip && b.kind != Box.Kind.TEXT)
            v = Layout.floored(b, Layout.clamp(v, b.style.minWidth.resolve(0),
                b.style.isTable() ? Float.NaN : b.style.maxWidth.resolve(compress ? 0 : Float.NaN)), inX(b));
        if (skip) return v;
        // Stores and keeps the result as maxContent does, under the MIN bits.
        b.minWidth = v; b.minEpoch = lay.epoch; keep(b, MIN, from, fromFramed, fromRooms); return v;
    }

    /**
     * Same strategy order as maxOwn, with min-content rules: percentage-sized images, field
     * controls and canvases shrink, text measures its widest word, nowrap or ruby-base inline
     * content keeps full lines, and a single-line row flex sums its items' minimum contributions.
     */
    private float minOwn(Box b, boolean skip) {
        float v;
        // ratioWidth reaches ratioMin, which runs minContent again with ratioContent set; the
        // later ratioContent check stops that from sizing by ratio a second time.
        if (b.kind != Box.Kind.TEXT && b.style.isTable()
                && (b.style.flow == lay.space.frame || !b.inlineLevel()))
            v = lay.tables.intrinsic(b, false);
        else if (b.kind != Box.Kind.TEXT && !skip && b.style.width.unit() == Length.Unit.PX)
            v = b.style.width.resolve(Float.NaN);
        // images, field controls and canvases with a percentage width or max-width
        // shrink down to that length resolved against zero
        else if (b.kind == Box.Kind.ELEMENT && !skip
                && (b.isImage() || compressibleControl(b)
                    || b.canvasLike() && b.style.flow == lay.space.frame)
                && (cyclic(b.style.width) || cyclic(b.style.maxWidth)))
            v = Math.max(inX(b), (cyclic(b.style.width) ? b.style.width : b.style.maxWidth).resolve(0));
        else if (b.style.flow != lay.space.frame) v = lay.across(b, false);
        else if (b.kind != Box.Kind.TEXT && !ratioContent && widthFromRatio(b)) v = ratioWidth(b);
        else if (b.kind == Box.Kind.ELEMENT && !b.style.multicol() && !"select".equals(b.tag)
                && (b.style.containerType != 0 || b.style.containSize
                    || b.style.containInline))
            v = (Float.isNaN(b.style.intrinsicW) ? 0 : b.style.intrinsicW) + inX(b);
        else if (b.kind == Box.Kind.TEXT)
            v = b.style.nowrap() ? lay.m.textWidth(b.text.strip(), lay.font(b.style))
                : widestWord(b.text, b.style, b);
        else if (b.isControl()) v = cyclic(b.style.width) && fieldControl(b)
            ? inX(b) : lay.controlSizes.controlWidth(b);
        else if (b.style.isGrid()) v = lay.grid.intrinsic(b, false);
        else if (b.style.isFlex() && b.style.isRow() && !b.style.wrapFlex) {
            // Sum of each in-flow item's min-content contribution plus its margins.
            float sum = 0;
            for (Box kid : b.kids) {
                if (kid.style.collapsed || kid.style.absolute) continue;
                float m = Layout.margin(kid, 3, 0) + Layout.margin(kid, 1, 0);
                // A clipping item with a non-px width and automatic min-width contributes nothing
                // of its own content.
                float c = kid.style.itemClips() && kid.style.width.unit() != Length.Unit.PX
                    && kid.style.minWidth.isAuto() ? 0 : minContent(kid);
                float basis = kid.style.basisContent ? Float.NaN : kid.basisLen().resolve(Float.NaN);
                // A definite basis floors the contribution at the basis when shrink is 0 and caps
                // it at the basis when grow is 0, though an automatic minimum keeps the content
                // min-content.
                if (!Float.isNaN(basis)) {
                    basis = Math.max(basis, inX(kid));
                    if (kid.style.shrink == 0) c = Math.max(c, basis);
                    if (kid.style.grow == 0)
                        c = Math.max(Math.min(c, basis),
                            kid.style.minWidth.isAuto() && !kid.style.itemClips()
                                ? contentMin(kid) : 0);
                }
                sum += c + m;
            }
            // Adds the column gaps between kids and the container's inset.
            v = sum + b.style.columnGap.resolveOr(0, 0) * Math.max(0, flowKids(b) - 1)
                + inX(b);
        }
        else if (b.kind == Box.Kind.ELEMENT && b.style.multicol())
            v = multicolWidth(b, false) + inX(b);
        // nowrap and ruby-base content cannot break, so its min-content is its full width
        else if (Layout.inlineContext(b) && !b.style.isFlex())
            v = (!b.style.nowrap() && !b.rubyBase ? inlineWidth(b, true) : inlineWidth(b, false)) + inX(b);
        else {
            // A block's min-content is its widest child's min-content plus margins.
            float most = 0;
            for (Box kid : b.kids) if (!Layout.positioned(kid))
                most = Math.max(most, minContent(kid) + Layout.margin(kid, 3, 0) + Layout.margin(kid, 1, 0));
            v = most + inX(b);
        }
        return v;
    }

    // the parent's definite content height as a percentage base; NaN (and the parent
    // flagged as cyclic) when it has none
    private static float pctBaseHeight(Box p) {
        if (p == null || p.style == null) return Float.NaN;
        // A flexed base size set on the parent wins over its declared height.
        if (!Float.isNaN(p.flexedBase)) return p.flexedBase;
        float h = p.heightLen().unit() == Length.Unit.PX
                ? p.heightLen().resolve(Float.NaN) : Float.NaN;
        if (Float.isNaN(h)) { p.pctCyclic = true; return Float.NaN; }
        // Only a px height counts: 300 with insetY 20 gives a base of 280.
        return Math.max(0, h - p.insetY());
    }

    // the box's definite height, resolving percentages against the containing
    // ancestors; NaN when it is not definite
    private float definiteHeight(Box b) {
        // The result depends on ancestors, so any measurement that asks for it is never kept.
        unkept++;
        if (!Float.isNaN(b.measureH)) return b.measureH;
        float h = b.heightLen().resolve(Float.NaN);
        if (Float.isNaN(h) && b.heightLen().unit() == Length.Unit.PCT
                && b.style.sizing[3] == null) {
            // An already resolved area height is the base when present.
            if (!Float.isNaN(b.areaH))
                return b.heightLen().resolve(b.areaH);
            Box p = b.parent; boolean abs = b.style.absolute;
            // an absolutely positioned box resolves against its nearest positioned ancestor
            for (; abs && p != null && (!p.style.positioned || p.shiftOnly);
                    p = p.shiftOnly && p.splitIn != null ? p.splitIn : p.parent);
            // No ancestor left: a non-absolute box with a parent has no definite base, while the
            // root or an absolute box resolves against the initial containing block height, which
            // counts as a view read.
            if (p == null) {
                lay.viewReads++;
                return b.parent != null && !abs ? Float.NaN : b.heightLen().resolve(lay.icbH);
            }
            // HeightQuirks may name another holder whose height is the base; a null holder means
            // the initial containing block.
            if (!abs && HeightQuirks.applies(b)) {
                Box q = HeightQuirks.holder(b);
                if (q == null) { lay.viewReads++; return b.heightLen().resolve(lay.icbH); }
                if (q != b) p = q;
            }
            // tables, flex, grid and lanes containers give in-flow children no definite base here
            if (!abs && (p.style.isTable() || p.style.isFlex() || p.style.isGrid()
                    || p.style.lanes))
                return Float.NaN;
            float ph;
            // Recurses up the ancestors; ph != ph tests for NaN after the assignment. An absolute
            // box subtracts only the base's vertical borders, an in-flow box its full vertical
            // inset: 400 with insetY 40 and 50% give 180.
            return p.kind != Box.Kind.ELEMENT || (ph = definiteHeight(p)) != ph ? Float.NaN
                : b.heightLen().resolve(Math.max(0, ph
                    - (abs ? p.border(0) + p.border(2) : p.insetY())));
        }
        return h;
    }

    // forgets the cached max/min widths of the whole subtree
    static void dropIntrinsic(Box b) {
        // Setting both epochs to -1 makes the epoch check and kept both fail, forcing fresh
        // measurements.
        b.maxEpoch = -1; b.minEpoch = -1;
        for (Box k : b.kids) dropIntrinsic(k);
    }

    // fit-content(L): min(max-content, max(min-content, L))
    private float fitContentContribution(Box b, Style.Sizing k, float plain) {
        // With no argument or one that does not resolve, the plain value stands. With max-content
        // 300 and min-content 80, a limit of 200 gives 200, 50 gives 80 and 400 gives 300.
        if (k.arg() == null) return plain;
        float limit = k.arg().resolve(Float.NaN);
        if (Float.isNaN(limit)) return plain;
        float mx = contentWidth(b), mn = Math.min(contentMin(b), mx);
        return Math.min(mx, Math.max(mn, limit));
    }

    // applies keyword min-width / max-width limits
    private float keywordClamp(Box b, float v) {
        // Slot 1 holds the min-width keyword and slot 2 the max-width keyword; an AUTO minimum
        // defers to lay.minW.
        Style.Sizing lo = b.style.sizing[1], hi = b.style.sizing[2];
        if (lo != null) {
            float f = lo.fit() == Style.Fit.AUTO ? lay.minW(b, Float.NaN) : keywordLimit(b, lo, 0);
            if (!Float.isNaN(f) && v < f) v = f;
        }
        if (hi != null) {
            float f = keywordLimit(b, hi, Float.POSITIVE_INFINITY);
            if (!Float.isNaN(f) && v > f) v = f;
        }
        return v;
    }

    // the width a sizing keyword stands for; NaN when there is none. `cyclic`
    // replaces a fit-content argument that does not resolve.
    private float keywordLimit(Box b, Style.Sizing k, float cyclic) {
        // The cyclic value decides an unresolvable fit-content argument: 0 for min-width gives
        // min-content, infinity for max-width gives max-content. A FIT without argument equals
        // max-content.
        switch (k.fit()) {
            case MIN -> { return contentMin(b); }
            case MAX -> { return contentWidth(b); }
            case FIT -> {
                float mx = contentWidth(b);
                float mn = Math.min(contentMin(b), mx);
                float limit = k.arg() == null ? mx : k.arg().resolve(Float.NaN);
                if (Float.isNaN(limit)) limit = cyclic;
                return Math.min(mx, Math.max(mn, limit));
            }
            default -> { return Float.NaN; }
        }
    }

    /**
     * Searches in-flow descendant elements for a column spanner, without entering a box that forms
     * its own context.
     */
    private static boolean hasSpanner(Box b) {
        if (Margins.formsContext(b)) return false;
        for (Box k : b.kids)
            if (k.kind == Box.Kind.ELEMENT && !k.style.absolute && !k.style.floating
                    && (k.style.spanAll || hasSpanner(k))) return true;
        return false;
    }

    /**
     * Column count times the widest column content plus gaps, at least as wide as the widest
     * spanner. For example content 100, three columns and gap 16 give 332; with column-width 150
     * the max-content is 150 × 3 + 32 = 482. A normal gap equals the font size.
     */
    private float multicolWidth(Box b, boolean max) {
        Style s = b.style;
        float gap = s.columnGapNormal ? s.fontSize : s.columnGap.resolveOr(0, 0);
        float wReq = s.columnWidth.isAuto() ? Float.NaN : s.columnWidth.resolveOr(0, 0);
        int n = Math.max(1, s.columnCount);
        float col = 0, span = 0;
        if (s.containSize || s.containInline || s.containerType != 0) {
            // size containment: the contained intrinsic width stands in for the content
            col = Float.isNaN(s.intrinsicW) ? 0 : s.intrinsicW;
        } else if (Layout.inlineContext(b)) {
            // The inline sweep gives pieces for min-content and lines for max-content.
            col = inlineWidth(b, !max);
        } else for (Box k : b.kids) {
            if (k.kind == Box.Kind.TEXT || k.style.absolute && k.kind == Box.Kind.ELEMENT) continue;
            float w = (max ? maxContent(k) : minContent(k)) + Layout.margin(k, 3, 0) + Layout.margin(k, 1, 0);
            // Spanners span all columns, so they are measured apart and only set a floor for the
            // result.
            if (k.kind == Box.Kind.ELEMENT && !k.style.floating
                    && (k.style.spanAll || hasSpanner(k))) span = Math.max(span, w);
            else col = Math.max(col, w);
        }
        float w;
        // With a column-width and no column count, max-content is that width alone; the count is
        // taken as at least 1 elsewhere.
        if (Float.isNaN(wReq)) w = col * n + gap * (n - 1);
        else if (max && s.columnCount <= 0) w = wReq;
        else w = (max ? Math.max(col, wReq) : wReq) * n + gap * (n - 1);
        return Math.max(w, span);
    }

    // extra width from autospacing between adjacent pieces, including the
    // boundary with the previous text node
    private float autoExtra(String t, Style s, Box owner, boolean first) {
        // Adds the autospace between adjacent pieces within each word and, for the first line,
        // between the previous text kid's last piece and this text's first piece.
        float x = 0;
        // The cross-kid gap counts only when the text does not start with a space, since a space
        // ends the autospace run.
        if (first && autoLast != null && !t.isEmpty() && t.charAt(0) != ' ') {
            String f = lay.inlineItems.pieces(t.indexOf(' ') < 0 ? t : t.substring(0, t.indexOf(' ')), s, owner).get(0);
            x += InlineItems.autospace(autoLast, f, s);
        }
        for (String word : CssWords.splitChar(t, ' ')) {
            String before = null;
            for (String piece : word.isEmpty() ? java.util.List.<String>of()
                    : lay.inlineItems.pieces(word, s, owner)) {
                if (before != null) x += InlineItems.autospace(before, piece, s);
                before = piece;
            }
        }
        return x;
    }

    private float trimCut(String t, Style s, Box kid, String before) {
        if (s.nowrap() || s.preserves()) return 0;
        // b is the last code point of the previous text when this text continues it without a
        // leading space, else -1.
        int b = before == null || before.isEmpty() || t.isEmpty() || t.charAt(0) == ' '
            ? -1 : before.codePointBefore(before.length());
        return lay.lineBreaker.trimGain(t, s, kid, b);
    }

    // last code point of the open run of text (-1 when it ended in a space or break)
    private int runEnd = -1;
    // the text box that ended that run
    private Box runText;
    // whether text starting with `first` in box t cannot break from the open run
    private static boolean continues(int open, Box openText, int first, Box t) {
        // open below zero means the previous run ended in a space or break, so nothing continues
        // it.
        return open >= 0 && (LineJoins.nowrapBoxes(openText, t)
            || LineJoins.noBreakBetween(open, openText.style, first, t.style,
                InlineItems.breakLevel(t.style, t), false, true));
    }

    // min-content pieces of one line of text; a first piece that cannot break
    // from the open run joins the previous piece
    private void runPieces(String ln, Box kid, boolean atEnd, int open, Box openText, float joint,
            float[] join, float[] a) {
        // Widths of the unbreakable pieces of one text line for the min-content sweep, with
        // handling for how the first piece meets the open run.
        Style s = kid.style;
        boolean bs = s.collapse == Collapse.BREAK_SPACES;
        String t = bs ? s.transform(ln) : s.transform(ln).trim();
        if (t.isEmpty()) { piece(0, true, a); return; }
        List<Float> segs = new ArrayList<>();
        wordPieces(ln, s, kid, atEnd, w -> segs.add((float) w));
        // Cursive join deltas widen the first and last pieces.
        if (join != null && !segs.isEmpty()) {
            segs.set(0, segs.get(0) + join[0]);
            segs.set(segs.size() - 1, segs.get(segs.size() - 1) + join[1]);
        }
        String all = s.transform(ln);
        int first = t.codePointAt(0), last = t.codePointBefore(t.length());
        boolean leadSpace = all.charAt(0) <= ' ';
        int from = 0;
        // A preserved break-spaces leading space, or a first piece that cannot break from the open
        // run, is added to the last piece through edge; a collapsible leading space only flushes
        // the pending start edge.
        if (bs && leadSpace && open >= 0 && !segs.isEmpty()) {
            edge(segs.get(0) + a[3], true, a); a[3] = 0; from = 1;
        } else if (!leadSpace && continues(open, openText, first, kid)) {
            // A single piece following a first-letter uses joint, the width measured together with
            // that letter.
            edge((segs.size() == 1 && !Float.isNaN(joint) ? joint : segs.get(0)) + a[3], true, a); a[3] = 0; from = 1;
        } else if (leadSpace && open >= 0 && a[3] != 0) { edge(a[3], true, a); a[3] = 0; }
        for (int i = from; i < segs.size(); i++) piece(segs.get(i), true, a);
        // The run stays open with the last code point unless the line ends in a space or control
        // character.
        runEnd = all.charAt(all.length() - 1) <= ' ' ? -1 : last;
        runText = kid;
    }

    /**
     * Unsplittable text for the min-content sweep: one piece, merged into the previous piece when
     * it cannot break from the open run.
     */
    private void wholePiece(String t, Box kid, int open, Box openText, float w, float[] a) {
        if (!t.isEmpty() && t.charAt(0) > ' ' && continues(open, openText, t.codePointAt(0), kid)) {
            edge(w + a[3], true, a); a[3] = 0;
        } else piece(w, true, a);
        runEnd = !t.isEmpty() && t.charAt(t.length() - 1) > ' '
            ? t.codePointBefore(t.length()) : -1;
        runText = kid;
    }

    /**
     * A ruby pair is one piece whose first base text may continue the open run and whose last base
     * text opens the next; without a last edge the run state is left as it was.
     */
    private void pairPiece(Box pair, int open, float w, float[] a) {
        Box first = LineJoins.pairEdge(pair, false), last = LineJoins.pairEdge(pair, true);
        if (first != null && continues(open, runText, first.text.codePointAt(0), first)) {
            edge(w + a[3], true, a); a[3] = 0;
        } else piece(w, true, a);
        if (last == null) { return; }
        runEnd = last.text.codePointBefore(last.text.length());
        runText = last;
    }

    private float inlineWidth(Box b, boolean widest) {
        // widest: the widest unbreakable piece (min-content); else the longest line (max-content)
        float[] a = {0, Float.NaN, 0, 0, 0, 0, 0, 0, 0, 0, Float.NaN, 0, 0};
        // Saves the text run state because atomic kids and ruby pairs measure nested inline
        // content with the same fields, and starts this block with no open run.
        String saved = autoLast; int savedRun = runEnd; Box savedRunText = runText; autoLast = null; runEnd = -1;
        try { inlineWidth(b, widest, a); }
        finally { autoLast = saved; runEnd = savedRun; runText = savedRunText; }
        // The max-content sweep leaves its last line open, so it is closed here.
        if (!widest) lineEnd(a);
        // Nothing measured leaves a[1] NaN and gives zero.
        if (Float.isNaN(a[1])) return 0;
        float first = 0, last = 0; // hanging punctuation at the block's edges
        if (b.style.hangFirst || b.style.hangLast) {
            Box t1 = edgeText(b, true), t2 = edgeText(b, false);
            String x1 = t1 == null ? "" : t1.text.strip(), x2 = t2 == null ? "" : t2.text.strip();
            if (b.style.hangFirst && !x1.isEmpty() && LineText.opening(x1.codePointAt(0)))
                first = lay.m.textWidth(x1.substring(0, Character.charCount(x1.codePointAt(0))), lay.font(t1.style));
            // The closing mark hangs only in the piece sweep or when there is no later line (a[2]
            // zero).
            if (b.style.hangLast && (widest || a[2] == 0) && !x2.isEmpty()
                    && LineText.closing(x2.codePointBefore(x2.length())))
                last = lay.m.textWidth(new String(Character.toChars(x2.codePointBefore(x2.length()))), lay.font(t2.style));
        }
        float indent = LineFinisher.indent(b, 0);
        // Here the piece before the last one stays as a[11], so only the last piece loses the
        // closing mark.
        if (widest && a[5] != 1)  // the last piece is not on the first line, so only it hangs the closing mark
            return Math.max(Math.max(0, a[1] + indent - first), last == 0 ? a[2] : Math.max(a[11], a[4] - last));
        return Math.max(Math.max(0, a[1] + indent - first - last), a[2]);
    }

    /**
     * Finds the first or last non-blank text, descending into inline elements and skipping floats
     * and absolute boxes; any other box ends the search with null.
     */
    private static Box edgeText(Box b, boolean first) {
        for (int i = 0; i < b.kids.size(); i++) {
            Box k = b.kids.get(first ? i : b.kids.size() - 1 - i);
            if (k.kind == Box.Kind.TEXT) { if (!k.text.isBlank()) return k; }
            else if (k.kind == Box.Kind.ELEMENT && k.style.display == Display.INLINE) {
                Box r = edgeText(k, first); if (r != null) return r;
            } else if (!Floats.is(k) && !k.style.absolute)
                return null;
        }
        return null;
    }

    /**
     * True when b or an inline ancestor up to the first non-inline box is a ruby base or anonPair.
     */
    private static boolean pairPart(Box b) {
        for (Box o = b; o != null && o.kind != Box.Kind.TEXT; o = o.parent) {
            if (o.rubyBase || o.anonPair) return true;
            if (!o.inlineLevel()) return false;
        }
        return false;
    }

    // a: [0] current line, [1] first line or piece, [2] widest later line or piece,
    // [3] pending start edge, [4] last piece, [5] last piece is on the first line,
    // [6] collapsible space pending, [7] trailing letter-spacing, [8] hanging separator,
    // [9] line's leading edges and floats, [10] start of the trailing blank run,
    // [11] [2] before the last piece, [12] pair overhang

    private static void lineEnd(float[] a) {
        a[0] -= a[7] + a[8];                // trailing letter-spacing and held separator hang past the edge
        a[7] = 0; a[8] = 0; a[9] = 0; a[10] = Float.NaN;
        // The first finished line goes to a[1]; later ones raise a[2].
        if (Float.isNaN(a[1])) a[1] = a[0]; else a[2] = Math.max(a[2], a[0]);
        a[0] = 0;
    }

    /**
     * Adds one piece, first absorbing the pending start edge in a[3]; a non-zero piece clears the
     * trailing spacing, separator and blank-run state.
     */
    private void piece(float w, boolean widest, float[] a) {
        w += a[3]; a[3] = 0; a[4] = w;
        if (w != 0) { a[7] = 0; a[8] = 0; a[10] = Float.NaN; }
        // a[5] records whether this piece is the first one.
        a[5] = Float.isNaN(a[1]) ? 1 : 0;
        if (!widest) { a[0] += w; return; }
        // In the piece sweep the first piece sets a[1]; later ones raise a[2], keeping its
        // previous value in a[11].
        if (Float.isNaN(a[1])) a[1] = w; else { a[11] = a[2]; a[2] = Math.max(a[2], w); }
    }

    // adds w to the current line, or in the widest sweep to the last piece
    private void edge(float w, boolean widest, float[] a) {
        // In the piece sweep the width joins the first piece while it is also the last, otherwise
        // the last piece, whose new width can raise a[2].
        if (w != 0) {
            if (!widest) a[0] += w;
            else if (a[5] == 1 && !Float.isNaN(a[1])) a[1] += w;
            else if (!Float.isNaN(a[1])) { a[4] += w; a[2] = Math.max(a[2], a[4]); }
        }
    }

    // whether a collapsible blank text kid contributes nothing: at the start of
    // a line, or with only blanks, floats and positioned boxes after it to the block's end
    private static boolean edgeSpace(Box b, int at, float[] a, boolean widest) {
        // Blank collapsible text (document spaces only, inside ruby pairs) adds nothing at the
        // start of a max-content line or when nothing but blanks, floats and positioned boxes
        // follow to the block end.
        Box kid = b.kids.get(at);
        if ((pairPart(b) ? LineText.onlyDocSpace(kid.text) : kid.text.isBlank())
                && !kid.style.collapse.preKeyword() && kid.style.collapse != Collapse.BREAK_SPACES) {
            // a[0] equal to a[9] means the line holds only leading edges and floats so far.
            if (!widest && a[0] == a[9] && a[3] == 0) return true;
            for (int i = at + 1; i < b.kids.size(); i++) {
                Box n = b.kids.get(i);
                if (Floats.is(n) || n.kind == Box.Kind.ELEMENT && n.style.absolute
                        || n.kind == Box.Kind.TEXT && n.text.isBlank()) continue;
                return false;
            }
            return lastInBlock(b, at);
        }
        return false;
    }

    /**
     * Strips collapsible spaces at the start of a line or the first piece and at the end of the
     * block; preserved text and wrapping text in the piece sweep are returned unchanged.
     */
    private static String edgeTrim(Box b, int at, float[] a, boolean widest) {
        String t = b.kids.get(at).text;
        Style cs = b.kids.get(at).style;
        if (cs.collapse.preKeyword() || cs.collapse == Collapse.BREAK_SPACES) return t;
        if (widest && !cs.nowrap()) return t;
        boolean keepSep = pairPart(b);
        if (widest ? Float.isNaN(a[1]) && a[3] == 0 : a[0] == a[9] && a[3] == 0)
            t = keepSep ? LineText.stripDocLeading(t) : t.stripLeading();
        return lastInBlock(b, at) ? keepSep ? LineText.stripDocTrailing(t) : t.stripTrailing() : t;
    }

    private static boolean lastInBlock(Box b, int at) { return lastInBlock(b, at, false); }
    // whether nothing but floats, positioned boxes and blank text (and, with
    // textless, inline boxes without text) follows up to the end of the block
    private static boolean lastInBlock(Box b, int at, boolean textless) {
        // Walks up through non-atomic inline ancestors, checking siblings after each, and stops at
        // the block (or an atomic, flex or grid item) boundary.
        int from = at + 1; Box o = b;
        for (;;) {
            for (int i = from; i < o.kids.size(); i++) {
                Box n = o.kids.get(i);
                if (Floats.is(n) || n.kind == Box.Kind.ELEMENT && n.style.absolute
                        || n.kind == Box.Kind.TEXT && n.text.isBlank()) continue;
                if (textless && textless(n)) continue;
                return false;
            }
            if (!o.inlineLevel() || o.atomicInline() || o.flexOrGridItem() || o.parent == null)
                return true;
            from = o.parent.kids.indexOf(o) + 1; o = o.parent;
        }
    }
    // an inline box (not a br) with no non-blank text inside
    private static boolean textless(Box n) {
        // A br or a non-inline box is never textless; floats and absolute boxes inside are
        // ignored.
        if (n.kind != Box.Kind.ELEMENT || n.style.display != Display.INLINE
                || n.tag.equals("br")) return false;
        for (Box k : n.kids)
            if (Floats.is(k) || k.kind == Box.Kind.ELEMENT && k.style.absolute) continue;
            else if (k.kind == Box.Kind.TEXT ? !k.text.isBlank() : !textless(k)) return false;
        return true;
    }

    // whether the next content after kid `at`, within the block, starts with a forced break
    private static boolean breakFollows(Box b, int at) {
        // Skips empty text, floats and absolute boxes, climbing inline ancestors until a block
        // boundary, where it answers false.
        int from = at + 1; Box o = b;
        while (true) {
            for (int i = from; i < o.kids.size(); i++) {
                Box n = o.kids.get(i);
                if (Floats.is(n) || n.kind == Box.Kind.ELEMENT && n.style.absolute
                        || n.kind == Box.Kind.TEXT && n.text.isEmpty()) continue;
                return startsWithBreak(n);
            }
            if (!o.inlineLevel() || o.atomicInline() || o.flexOrGridItem() || o.parent == null)
                return false;
            from = o.parent.kids.indexOf(o) + 1; o = o.parent;
        }
    }

    private static boolean startsWithBreak(Box n) {
        // Text starts with a break only when it preserves newlines and begins with one; a br
        // counts unless its display is contents.
        if (n.kind == Box.Kind.TEXT) return n.style.preserves() && n.text.startsWith("\n");
        if (n.kind != Box.Kind.ELEMENT) return false;
        if (n.tag.equals("br")) return n.style.display != Display.CONTENTS;
        if (n.style.display != Display.INLINE) return false;
        for (Box k : n.kids) {
            if (k.kind == Box.Kind.TEXT && k.text.isEmpty()) continue;
            return startsWithBreak(k);
        }
        return false;
    }

    private float[] joinDeltas(Box b, int at, Box kid, String tl, boolean first, boolean last) {
        // A leading join applies only to the first line and a trailing one only to the last, each
        // needing a cursive neighbour in the same direction.
        boolean lead = first && LineText.startsCursive(tl) && joinsNeighbor(b, at, kid, false);
        boolean trail = last && LineText.endsCursive(tl) && joinsNeighbor(b, at, kid, true);
        if (!lead && !trail) return null;
        String word = tl.trim();
        if (word.indexOf(' ') < 0) // single word: its own leading+trailing joins
            return new float[] { lay.lineBreaker.joinDelta(word, kid.style, lead, trail), 0 };
        // With several words, the lead delta is for the first word and the trail delta for the
        // last.
        float l = lead ? lay.lineBreaker.joinDelta(word.substring(0, word.indexOf(' ')), kid.style, true, false) : 0;
        float t = trail ? lay.lineBreaker.joinDelta(word.substring(word.lastIndexOf(' ') + 1), kid.style, false, true) : 0;
        return new float[] { l, t };
    }

    private boolean joinsNeighbor(Box b, int at, Box kid, boolean next) {
        // The neighbour must share the direction, and its transformed text must start (next) or
        // end (previous) cursive.
        Box n = JoinNeighbors.of(b, at, next);
        if (n == null || n.style.rtl != kid.style.rtl) return false;
        String t = n.style.transform(n.text);
        return next ? LineText.startsCursive(t) : LineText.endsCursive(t);
    }

    // width of text measured together with a preceding ::first-letter of the same
    // font and spacing, minus the letter; NaN otherwise
    private float afterLetterWidth(Box b, int at, Box kid, String text) {
        // Applies only directly after a generated ::first-letter holding one text kid, not an
        // initial letter, with the same font, letter spacing and word spacing, and with both texts
        // single words. For example the width of letter plus text measured together, minus the
        // letter measured alone.
        Box prev = at > 0 ? b.kids.get(at - 1) : null;
        if (prev == null || !prev.generated || !"::first-letter".equals(prev.tag)
                || prev.kids.size() != 1 || prev.kids.get(0).kind != Box.Kind.TEXT
                || prev.style.initialLetter) return Float.NaN;
        Style ls = prev.kids.get(0).style;
        if (!lay.font(ls).equals(lay.font(kid.style)) || ls.letterSpacing != kid.style.letterSpacing
                || ls.wordSpacing != kid.style.wordSpacing) return Float.NaN;
        String lt = ls.transform(prev.kids.get(0).text);
        if (lt.isEmpty() || text.isEmpty() || text.indexOf(' ') >= 0 || lt.indexOf(' ') >= 0)
            return Float.NaN;
        return lay.lineBreaker.twSpaced(lt + text, kid.style) - lay.lineBreaker.twSpaced(lt, ls);
    }

    // the letter-spacing an atomic inline carries when text directly follows it
    static float atomSpacing(Box atom) {
        // Walks up from the atomic box to find the next in-flow content; when it starts with a
        // non-space text character the enclosing parent's letter spacing is returned, otherwise 0.
        Box c = atom, p;
        while ((p = c.parent) != null && (p.inlineLevel() || p.kind == Box.Kind.ANONYMOUS
                || p.kind == Box.Kind.ELEMENT)) {
            int i = p.kids.indexOf(c);
            for (int j = i + 1; j < p.kids.size(); j++) {
                Box n = p.kids.get(j);
                if (Floats.is(n) || n.kind == Box.Kind.ELEMENT && n.style.absolute) continue;
                Box t = firstLetterBox(n);
                if (t == null) return 0;
                return t == n && n.kind == Box.Kind.TEXT || t.kind == Box.Kind.TEXT
                    ? p.style.letterSpacing : 0;
            }
            // A block, atomic or flex/grid-item parent ends the search with no spacing.
            if (!p.inlineLevel() || p.atomicInline() || p.flexOrGridItem()) return 0;
            c = p;
        }
        return 0;
    }

    private static Box firstLetterBox(Box n) {
        // Returns the text box whose first character is not whitespace, descending through inline
        // elements; null for anything else.
        if (n.kind == Box.Kind.TEXT)
            return n.text == null || n.text.isEmpty() || Character.isWhitespace(n.text.charAt(0))
                ? null : n;
        if (n.kind != Box.Kind.ELEMENT || n.style.display != Display.INLINE) return null;
        for (Box k : n.kids) {
            if (k.kind == Box.Kind.TEXT && (k.text == null || k.text.isEmpty())) continue;
            return firstLetterBox(k);
        }
        return null;
    }

    // the letter-spacing of the inline ancestor whose content ends after this text
    private static float trailOwner(Box t) {
        // Climbs while this text is the last kid of a non-atomic inline parent; the first parent
        // where it is not last, or the parent above the chain, supplies the spacing.
        Box c = t, p;
        while (c.parent != null && c.parent.inlineLevel() && !c.parent.atomicInline()) {
            p = c.parent;
            if (p.kids.indexOf(c) < p.kids.size() - 1) return p.style.letterSpacing;
            c = p;
        }
        return c.parent != null ? c.parent.style.letterSpacing : t.style.letterSpacing;
    }

    // max-content of a ruby pair measured with the tab offset of its position x
    private float pairMax(Box pair, float x) {
        InlineItems items = lay.inlineItems;
        // tabShift is raised by x only for the pair's own measurement and restored in finally.
        float outer = items.tabShift; items.tabShift = outer + x;
        try { return maxContent(pair); } finally { items.tabShift = outer; }
    }

    /**
     * Walks the kids of one inline container, recursing into non-atomic inline boxes and adding
     * text, atomic kids and box edges to a.
     */
    private void inlineWidth(Box b, boolean widest, float[] a) {
        for (int at = 0; at < b.kids.size(); at++) {
            Box kid = b.kids.get(at);
            if (kid.kind == Box.Kind.TEXT) textKid(b, at, kid, widest, a);
            else if (Layout.positioned(kid)) continue;
            else if (!widest && kid.kind == Box.Kind.ELEMENT && kid.tag.equals("wbr")
                    && InlineItems.wordSpaceFor(kid.style) != null) wbrSpace(kid, a);
            else if (kid.kind == Box.Kind.ELEMENT && kid.tag.equals("br")) {
                // a <br> ends the line, except inside ruby
                a[6] = 0; autoLast = null; runEnd = -1;
                // Inside ruby, or with display contents, a br only resets the run state.
                if (!widest && kid.style.display != Display.CONTENTS
                        && !InlineItems.inRuby(b)) lineEnd(a);
            }
            else if (kid.atomicInline() || !kid.inlineLevel()) {
                // An atomic or block kid ends any collapsible space, autospace and text run; the
                // run end is kept in open for a ruby pair.
                a[6] = 0; autoLast = null; int open = runEnd; runEnd = -1;
                a[12] = 0;
                float pairMax = kid.anonPair ? pairMax(kid,
                    widest ? 0 : a[0]) : Float.NaN;
                // The piece sweep caps an atomic kid's min-content at its max-width; the line
                // sweep uses max-content, or pairMax for a ruby pair.
                float pw = widest ? (kid.atomicInline() ? Math.min(minContent(kid),
                    maxLimit(kid)) : minContent(kid)) : kid.anonPair ? pairMax
                    : maxContent(kid);
                if (kid.anonPair && b.parent != null) {
                    unkept++; // the overhang depends on the surrounding line
                    // The overhang's two sides shrink the pair's width; the end side stays in
                    // a[12] for a following tab-led text.
                    float[] ov = lay.inlineItems.overhang(
                        kid, b, pairMax, a[0], Float.isNaN(a[10]) ? Float.NaN : a[0] - a[10]);
                    pw -= ov[0] + ov[1]; a[12] = ov[1];
                }
                // a clearing float starts a new line
                if (Floats.is(kid) && !widest && (kid.style.clearLeft
                        || kid.style.clearRight) && a[0] != 0) lineEnd(a);
                float before = a[0];
                if (kid.atomicInline() && !Floats.is(kid) && !kid.style.absolute)
                    pw += atomSpacing(kid);
                float mw = pw + Layout.margin(kid, 3, 0) + Layout.margin(kid, 1, 0);
                if (widest && kid.anonPair) pairPiece(kid, open, mw, a);
                else piece(mw, widest, a);
                // A float's width is counted in a[9] as part of the line's leading material, so
                // blank text after it still counts as at line start.
                if (Floats.is(kid) && !widest) a[9] += a[0] - before;
            } else {
                if (kid.percentPadding()) unkept++;
                // Start and end sides swap in right-to-left text: side 3 starts the box in ltr,
                // side 1 in rtl.
                int ls = kid.style.rtl ? 1 : 3, rs = kid.style.rtl ? 3 : 1;
                float l = Layout.margin(kid, ls, 0) + padIn(kid, ls) + kid.border(ls);
                float r = Layout.margin(kid, rs, 0) + padIn(kid, rs) + kid.border(rs);
                // The piece sweep holds the start edge in a[3] for the next piece; the line sweep
                // adds it to the line and, at line start, to a[9].
                if (widest) a[3] += l;
                else { if (a[0] == a[9]) a[9] += l; a[0] += l; }
                if (l != 0) autoLast = null; // the box's start edge ends the autospace run
                inlineWidth(kid, widest, a);
                if (r != 0) autoLast = null; // the box's end edge ends the autospace run
                edge(r, widest, a);
            }
        }
    }

    /**
     * A wbr adds the word space in the max-content sweep unless it sits at a forced break edge; a
     * collapsible space merges with a preceding one.
     */
    private void wbrSpace(Box kid, float[] a) {
        if (InlineItems.atForcedEdge(kid, true) || InlineItems.atForcedEdge(kid, false)) return;
        String sp = InlineItems.wordSpaceFor(kid.style);
        boolean collapsible = sp.equals(" ") && !kid.style.preserves();
        if (collapsible && a[6] == 1) return; // collapses into the preceding space
        piece(lay.lineBreaker.tw(sp, kid.style), false, a);
        a[6] = collapsible ? 1 : 0; autoLast = null;
    }

    private void textKid(Box b, int at, Box kid, boolean widest, float[] a) {
        float reach = a[12]; a[12] = 0; // the pair overhang, spent only by a tab-led run
        // The open run is taken over here and reset so this text starts it afresh.
        int open = runEnd; Box openText = runText; runEnd = -1;
        // a blank combined-upright text alone in its inline box takes one em
        if (kid.style.tcuAll && WritingModes.combines(kid.style) && !kid.style.preserves()
                && !kid.text.isEmpty() && kid.text.isBlank() && b.kids.size() == 1 && b.inlineLevel()) {
            piece(kid.style.fontSize, widest, a); a[6] = 0; return;
        }
        // Blank edge text is dropped before any splitting.
        if (edgeSpace(b, at, a, widest)) return;
        boolean keep = kid.style.collapse.preKeyword() || kid.style.collapse == Collapse.BREAK_SPACES;
        boolean ruby = keep && InlineItems.inRuby(b);
        // Preserved text inside ruby becomes one line, other preserved text splits on newlines
        // (the -1 limit keeps empty trailing lines), and collapsible text is edge-trimmed.
        String[] lines = ruby ? new String[] { kid.text.replace('\n', ' ') }
            : keep && (!kid.style.tcuAll || !WritingModes.combines(kid.style)) ? kid.text.split("\n", -1)
            : keep ? new String[] { kid.text } : new String[] { edgeTrim(b, at, a, widest) };
        // zero-width spaces take the word space in the max-content sweep
        String wst = !widest && kid.text.indexOf('\u200b') >= 0 ? InlineItems.wordSpaceFor(kid.style) : null;
        for (int n = 0; wst != null && n < lines.length; n++) {
            boolean first = n == 0 && !kid.text.isEmpty() && kid.text.charAt(0) == '\u200b'
                && InlineItems.atForcedEdge(kid, true);
            boolean last = n == lines.length - 1 && !kid.text.isEmpty()
                && kid.text.charAt(kid.text.length() - 1) == '\u200b' && InlineItems.atForcedEdge(kid, false);
            lines[n] = InlineItems.wordSpaced(lines[n], kid.style, wst, first || n > 0, last || n < lines.length - 1);
        }
        if (!keep) {
            String t = lines[0];
            // a[6] marks a trailing collapsible space, so a following leading space is dropped in
            // the line sweep.
            if (a[6] == 1 && !widest && t.startsWith(" ")) t = t.substring(1); // collapses into the previous space
            if (t.isEmpty()) return;
            a[6] = t.endsWith(" ") ? 1 : 0;
            lines[0] = t;
        } else a[6] = 0;
        for (int n = 0; n < lines.length; n++) {
            // Each preserved newline ends a line in the line sweep, and lines after the first
            // never continue the open run.
            if (n > 0 && !widest) lineEnd(a);
            if (n > 0) open = -1;
            List<String> parts = WritingModes.combines(kid.style)
                ? WritingModes.combineSplit(kid.style.transform(lines[n]), kid.style) : null;
            // Combined-upright text splits into parts; a part beginning with U+FDD0 counts as one
            // em.
            if (parts != null) {
                for (String part : parts)
                    piece(part.charAt(0) == '\ufdd0' ? kid.style.fontSize
                        : widest && !kid.style.nowrap() ? widestWord(part, kid.style, kid)
                        : lay.lineBreaker.tw(part, kid.style), widest, a);
            } else if (lines[n].indexOf('\t') >= 0 && kid.style.preserves()) {
                String tabbed = kid.style.transform(lines[n]);
                float x0 = widest ? 0 : a[0];
                float run = a[10];
                // A tab-led line starts at the pair overhang past the line position, so its tab
                // stops are measured from there.
                piece(tabbedWidth(tabbed, kid.style, widest, tabbed.charAt(0) == '\t' ? x0 + reach : x0), widest, a);
                if (!widest) a[10] = blankRunStart(tabbed, kid.style, x0, run);
            } else {
                String ln = LineBreaker.visualText(kid, lines[n]);
                // with a text-indent the first word stands apart on the first line
                if (widest && !kid.style.nowrap() && Float.isNaN(a[1]) && LineFinisher.indent(b, 0) != 0) {
                    String lead = ln.stripLeading(); int sp = lead.indexOf(' ');
                    if (sp > 0 && !lead.substring(sp).isBlank()) {
                        piece(widestWord(lead.substring(0, sp), kid.style, kid), true, a);
                        ln = lead.substring(sp + 1);
                    }
                }
                // The first-letter joint applies only to the first line, and in the piece sweep
                // only when a run is open.
                float joint = n <= 0 && (!widest || open >= 0) ? afterLetterWidth(b, at, kid, kid.style.transform(ln))
                    : Float.NaN;
                String tl = kid.style.transform(ln);
                float[] join = joinDeltas(b, at, kid, tl, n == 0, n == lines.length - 1);
                boolean byWords = widest && !kid.style.nowrap();
                // In the line sweep extra adds autospacing and removes trim gain; join deltas are
                // added here unless runPieces adds them per piece.
                float extra = (widest ? 0
                    : autoExtra(tl, kid.style, kid, n == 0) - trimCut(tl, kid.style, kid, n == 0 ? autoLast : null))
                    + (join != null && !byWords ? join[0] + join[1] : 0);
                autoLast = !tl.isEmpty() && !tl.endsWith(" ") ? tl : null;
                float heldSep = a[8];
                float runX0 = a[0];
                float prevRun = a[10];
                // On the last line, text ending in spaced glyphs takes its trailing letter spacing
                // from trailOwner instead of its own style.
                float own = !widest && n == lines.length - 1 && !pairPart(b)
                    && lay.m.lastSpaced(tl, lay.font(kid.style)) ? trailOwner(kid) : kid.style.letterSpacing;
                // atEnd marks text ending the block or followed by a forced break, where the
                // trailing letter spacing is kept by wordPieces.
                boolean atEnd = widest && (n < lines.length - 1 || lastInBlock(b, at, true) || breakFollows(b, at))
                    && !pairPart(b);
                // At such an end, nowrap text drops its own trailing letter spacing.
                float cut = atEnd && kid.style.nowrap() && lay.m.lastSpaced(tl, lay.font(kid.style))
                    ? kid.style.letterSpacing : 0;
                if (byWords) runPieces(ln, kid, atEnd, open, openText, joint, join, a);
                else if (widest) wholePiece(tl, kid, open, openText,
                    (!Float.isNaN(joint) ? joint : lay.lineBreaker.twSpaced(tl, kid.style)) + extra
                    + (own - kid.style.letterSpacing) - cut, a);
                else piece((!Float.isNaN(joint) ? joint
                    : widest ? lay.lineBreaker.twSpaced(tl, kid.style) : lay.lineBreaker.twWords(tl, kid.style))
                    + extra + (own - kid.style.letterSpacing) - cut, widest, a);
                if (!widest) a[10] = blankRunStart(tl, kid.style, runX0, prevRun);
                if (!widest && own != 0 && !pairPart(b) && lay.m.lastSpaced(tl, lay.font(kid.style)))
                    a[7] = own;
                // trailing hanging separators and collapsible spaces hang past the line end
                if (!widest && !pairPart(b)) {
                    // k scans back over trailing hanging separators and collapsible spaces.
                    int k;
                    for (k = tl.length(); k > 0 && (LineText.hangSep(tl.codePointBefore(k))
                            || tl.charAt(k - 1) == ' ' && !kid.style.preserves());
                            k -= Character.charCount(tl.codePointBefore(k)));
                    float run = k != tl.length() && LineText.hangs(kid.style)
                        && !tl.substring(k).codePoints().noneMatch(LineText::hangSep)
                        ? lay.lineBreaker.tw(tl.substring(k), kid.style) : 0;
                    if (run == 0 && k < tl.length() && !kid.style.preserves()
                            && LineFinisher.allChars(tl.substring(k), c -> c == ' '))
                        run = lay.lineBreaker.tw(tl.substring(k), kid.style);
                    // When the whole text hangs, its width adds to the separator run held from the
                    // previous text.
                    a[8] = k == 0 ? heldSep + run : run;
                }
            }
        }
    }

    float shrinkToFit(Box kid, float cw, float avail) {
        // Applies the kid's own padding resolved against cw for the measurement and restores it in
        // finally.
        float[] kept = lay.ownPadding(kid, cw);
        try { return shrinkFit(kid, cw, avail); }
        finally { Layout.ownPaddingOff(kid, kept); }
    }
    // an svg sized only by its aspect ratio, with an auto (or hinted) width
    boolean ratioSvg(Box b) {
        return "svg".equals(b.tag) && ReplacedSizing.aspectOf(b) > 0
            && Float.isNaN(lay.heights.replacedHeight(b, false))
            && Float.isNaN(ReplacedSizing.svgAttrWidth(b))
            && (b.style.width.isAuto() || ReplacedSizing.hintWidth(b));
    }
    private float shrinkFit(Box kid, float cw, float avail) {
        // An svg sized only by its ratio takes all the available width.
        if (ratioSvg(kid)) return avail;
        Box up = kid.parent;
        while (up != null && up.kind == Box.Kind.ANONYMOUS) up = up.parent;
        // Non-generated atomic non-controls outside grid and flex parents never go below their
        // clamped min-content: max 400, min 100 and avail 50 give 100, while the other path gives
        // 50.
        if (!kid.generated && kid.atomicInline() && !kid.isControl()
                && (up == null || (!up.style.isGrid() && !up.style.isFlex())))
            return Math.min(maxContent(kid), Math.max(lay.clampW(kid, minContent(kid), cw), avail));
        return Math.min(maxContent(kid), avail);
    }

    // the box's max-width, or infinity when it has none
    private static float maxLimit(Box b) {
        float m = b.style.maxWidth.resolve(Float.NaN);
        return Float.isNaN(m) ? Float.POSITIVE_INFINITY : m;
    }
    private float tabbedWidth(String text, Style style, boolean minContent) {
        return tabbedWidth(text, style, minContent, 0);
    }
    // width of text with preserved tabs starting at column `from`; with
    // minContent, its widest segment instead
    private float tabbedWidth(String text, Style style, boolean minContent, float from) {
        // A nonzero tab shift makes the width depend on position, so the result is not kept.
        if (lay.inlineItems.tabShift != 0) unkept++;
        // an initial letter measures its tab stops in the base style
        Style sb = style.initialLetter && style.letterBase != null ? style.letterBase : style;
        float sp = Math.max(1, lay.m.textWidth(" ", lay.font(sb)))
            + sb.letterSpacing + sb.wordSpacing;
        // A tab size given as a length is used directly, otherwise it counts space advances: space
        // 5 with no spacing and tab-size 8 give a step of 40.
        float step = Math.max(1, style.tabIsLength ? style.tabSize : style.tabSize * sp);
        String[] segs = text.split("\t", -1);
        float x = lay.inlineItems.tabShift + from;
        float most = 0;
        for (int i = 0; i < segs.length; i++) {
            most = Math.max(most, !style.nowrap() && minContent
                ? widestWord(segs[i], style, null) : lay.lineBreaker.tw(segs[i], style));
            x += lay.lineBreaker.tw(segs[i], style);
            if (i + 1 < segs.length) {
                // a tab stop closer than half an em skips to the next one
                float w = step - x % step;
                // For example x 37 with step 40 leaves 3, under half of a 16 font size, so x moves
                // 43 to 80.
                x += w < style.fontSize / 2 ? w + step : w;
            }
        }
        // Returns the width measured from the start column, or the widest segment for min-content.
        return minContent ? most : x - lay.inlineItems.tabShift - from;
    }

    // where the trailing run of overhanging spaces (and preserved tabs) starts;
    // NaN when there is none, `prev` (or x0) when the whole text is blank
    private float blankRunStart(String t, Style style, float x0, float prev) {
        // For example "ab" followed by two spaces at x0 10 gives 10 plus the width of "ab".
        int k = t.length();
        while (k > 0 && (InlineItems.overhangSpace(t.charAt(k - 1))
                || (t.charAt(k - 1) == '\t' && style.preserves()))) k--;
        if (k == t.length()) return Float.NaN;
        if (k == 0) return Float.isNaN(prev) ? x0 : prev;
        String head = t.substring(0, k);
        return x0 + (head.indexOf('\t') >= 0 ? tabbedWidth(head, style, false, x0) : lay.lineBreaker.tw(head, style));
    }

    private static int flowKids(Box b) {
        int n = 0;
        for (Box k : b.kids) if (!k.style.collapsed && !k.style.absolute) n++;
        return n;
    }

    private float widestWord(String text, Style style, Box owner) {
        float[] most = {0};
        // Keeps the largest width that wordPieces reports.
        wordPieces(text, style, owner, false, w -> most[0] = Math.max(most[0], (float) w));
        return most[0];
    }
    // reports the width of every unbreakable piece of the text
    private void wordPieces(String text, Style style, Box owner, boolean atEnd, DoubleConsumer out) {
        // Only owned, wrapping, collapsible text applies the per-piece trim.
        boolean trims = owner != null && !style.nowrap() && !style.preserves();
        // Break-spaces keeps each space attached to the word before it; other modes trim and split
        // on spaces.
        String[] words = style.collapse == Collapse.BREAK_SPACES
            ? CssWords.splitAfterSpace(style.transform(text))
            : CssWords.splitChar(style.transform(text).trim(), ' ').toArray(new String[0]);
        for (int wi = 0; wi < words.length; wi++) {
            String word = words[wi];
            if (word.isEmpty()) continue;
            java.util.List<String> parts = lay.inlineItems.pieces(word, style, owner);
            for (int pi = 0; pi < parts.size(); pi++) {
                String piece = parts.get(pi);
                if (!style.minChar) {
                    // trailing hanging separators take no width
                    String shown = piece;
                    if (style.collapse != Collapse.BREAK_SPACES)
                        while (!shown.isEmpty() && LineText.hangSep(shown.charAt(shown.length() - 1)))
                            shown = shown.substring(0, shown.length() - 1);
                    if (shown.isEmpty()) { out.accept(0); continue; }
                    // the trailing letter-spacing is dropped, except at the end of the text
                    float cut = (pi + 1 >= parts.size() && (!atEnd || wi + 1 != words.length))
                        || style.letterSpacing == 0 || !lay.m.lastSpaced(shown, lay.font(style))
                        ? 0 : style.letterSpacing;
                    if (trims) cut += lay.lineBreaker.pieceTrim(piece, style, owner,
                        pi > 0 ? parts.get(pi - 1).codePointBefore(parts.get(pi - 1).length()) : -1,
                        pi + 1 < parts.size() ? parts.get(pi + 1).codePointAt(0) : -1);
                    out.accept(lay.lineBreaker.tw(shown, style) - cut);
                } else for (int i = 0; i < piece.length(); ) { // break at every grapheme cluster
                    int next = lay.m.clusterEnd(piece, i, lay.font(style));
                    out.accept(lay.lineBreaker.tw(piece.substring(i, next), style));
                    i = next;
                }
            }
        }
    }

    // min-content measured while sizing from an aspect ratio
    float ratioMin(Box b) { ratioContent = true; try { return contentMin(b); } finally { ratioContent = false; } }
    // max-content and min-content of the content alone, without the box's own sizing
    float contentWidth(Box b) { return maxContent(b, false, true); }
    /**
     * Both go through the skip path, so they never touch the caches and ignore the box's own px
     * width, keywords and clamps.
     */
    float contentMin(Box b) { return minContent(b, true); }
}
