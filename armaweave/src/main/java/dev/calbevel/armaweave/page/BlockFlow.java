/*
 * Lays out block containers: flow() runs one pass for a box through open, enterSpace, enterClamp
 * and laidContent, then either re-lays for a line clamp or finishes with min/max height limits and
 * content placement. Block-level children are stacked by block(), which moves a Stack cursor
 * through each kid in turn: replay a recorded step, skip or place a float, or size, clear, fit
 * beside floats, lay out, settle and seat it, collapsing margins along the way. Floats go into the
 * float list of the current ConstraintSpace through sizeFloat and putFloat. lay.space is shared
 * state: each pass narrows it and always restores the caller's space, so nested layout calls see
 * the right percent basis, float list and clamp.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.FloatSide;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.text.LineMetrics;

import java.util.ArrayList;
import java.util.List;

/** Block formatting: stacking block-level children and float placement. */
final class BlockFlow {

    /**
     * Per-call state of one flow pass over box b. outer is the caller's space, which flow restores
     * at the end; cs is the narrowed space this pass lays content in. The height fields start from
     * the caller's values and are adjusted by open, flexContent and heightLimits before finish
     * reads them.
     */
    private static final class Pass {
        final Box b;
        final float outerH;
        final ConstraintSpace outer;
        final float width;
        /**
         * Definite border-box height, NaN when auto; it may be filled from an aspect ratio or
         * raised by a flex item's natural height during the pass.
         */
        float defH;
        /**
         * Content-box height: defH minus the vertical insets, never negative, NaN while the height
         * is auto.
         */
        float ch;
        float cw;
        float outerY;
        boolean ratioH, wrapperSized, bfc, clamped;
        /**
         * Count of floats already in the shared float list when this box started; floats the box
         * adds sit after it, and every re-lay truncates back to it so they are not placed twice.
         */
        int mark;
        Floats mine;
        ConstraintSpace cs;
        LineClamp.Clamp scope;
        float content;
        /**
         * Editor height of a textarea, which replaces the content height in contentHeight and in
         * the scroll clamp.
         */
        float editor;
        float minH;
        float maxH;
        /**
         * The ratio-derived height before content floors, NaN when the height was not
         * ratio-derived; a content-keyword min-height uses it instead of the content size.
         */
        float ratioBlock;

        Pass(Box b, float width, float defH, ConstraintSpace cs) {
            this.b = b;
            this.width = width;
            this.defH = defH;
            outer = cs;
            this.cs = cs;
            // Taken before enterSpace narrows the space, so min/max percentages and stretch room
            // resolve against the caller's percent basis, not the box's own.
            outerH = cs.pctH;
        }
    }

    /**
     * Shared layout state; lay.space holds the current constraint space and is swapped by the
     * passes below, always restored in a finally or at the end.
     */
    final Layout lay;

    BlockFlow(Layout lay) {
        this.lay = lay;
    }

    /** the kid's justify-self folded into one mode: 0 none, 1 a form control
     *  under normal alignment, 2 an explicit non-stretch alignment. Sizing and
     *  the used margins both read this. */
    private static int justifyMode(Box g, Box kid, boolean aligns) {
        Style s = kid.style;
        Style gs = g.style;
        if (!aligns || kid.kind != Box.Kind.ELEMENT) {
            return 0;
        }
        if (s.absolute || Floats.is(kid) || kid.inlineLevel()) {
            return 0;
        }
        // Only the container's own children are aligned; a kid whose parent is some other box gets
        // mode 0.
        if (kid.parent != g) {
            return 0;
        }
        Align v = s.justifySelf;
        if (v.is(Align.Pos.AUTO)) {
            // An auto justify-self resolves to normal for a split kid, otherwise to the
            // container's justify-items.
            v = kid.splitIn != null ? Align.NORMAL : gs.justifyItems;
        }
        // Normal alignment (not legacy) leaves ordinary blocks stretched, and only input, select
        // and textarea shrink to fit, giving mode 1.
        if (v.is(Align.Pos.AUTO) || (v.is(Align.Pos.NORMAL) && !v.legacy)) {
            return kid.tag != null && (kid.tag.equals("input") || kid.tag.equals("select")
                    || kid.tag.equals("textarea")) ? 1 : 0;
        }
        // Stretch and any legacy value keep mode 0; any other explicit position, such as center or
        // end, is mode 2, which also turns off the legacy alignKids centring in usedMarginLeft.
        return v.is(Align.Pos.STRETCH) || v.legacy ? 0 : 2;
    }

    private boolean justifyAligns(Box g) {
        // justify-self applies only in a plain block container whose flow matches the current
        // frame, not in flex, grid, table, multicol or inline contexts.
        Style gs = g.style;
        return !gs.isFlex() && !gs.isGrid() && !gs.isTable()
                && gs.phys().flow == lay.space.frame && blockInside(g)
                && !gs.multicol()
                && !Layout.inlineContext(g);
    }

    /** whether a box lays out its content as a block container: true unless it
     *  is inline-level, except for inline-block and inline flow-root. */
    static boolean blockInside(Box g) {
        if (!g.inlineLevel()) {
            return true;
        }
        // Only the exact display strings inline-block and inline flow-root make an inline-level
        // box a block container.
        String d = g.style.get(Layout.I_DISPLAY);
        return d != null && (d.equals("inline-block") || d.equals("inline flow-root"));
    }

    /** whether b sits inside a multicol subtree. */
    static boolean inColumns(Box b) {
        // Starts at the parent, so a multicol box itself does not count as being inside columns.
        for (Box p = b.parent; p != null; p = p.parent) {
            if (p.style != null && p.style.multicol()) {
                return true;
            }
        }
        return false;
    }

    void flow(Box b, float width, float defH, ConstraintSpace cs) {
        // Entry for callers; a first pass is never marked as clamped.
        flow(b, width, defH, cs, false);
    }

    /**
     * The setup steps must run in this order: enterSpace reads the content height open derives,
     * and enterClamp reads the space enterSpace built. The finally restores the caller's space
     * even if content layout throws, and both the clamp re-lay and finish then run in the outer
     * space.
     */
    private void flow(Box b, float width, float defH, ConstraintSpace cs, boolean clamped) {
        Pass p = new Pass(b, width, defH, cs);
        p.clamped = clamped;
        open(p);
        enterSpace(p);
        enterClamp(p);
        try {
            // The clamped flag of the outer call reaches grid layout, telling it the height came
            // from a min/max re-lay.
            p.content = laidContent(p);
        } finally {
            lay.space = p.cs = p.outer;
        }
        // When the clamp re-laid the box, the nested flow calls already ran finish; running it
        // here again would overwrite their result with this measuring pass.
        if (reflowsForClamp(p)) {
            return;
        }
        finish(p);
    }

    /** pass setup: ratio-derived heights, the content box size, table wrapper
     *  sizing and every per-pass reset of the box's flow-result fields. */
    private void open(Pass p) {
        Box b = p.b;
        // An auto-height box with an aspect ratio takes its height from its width. A percentage
        // height with no height sizing entry (sizing[3]) counts as auto here. ratioH records this
        // so naturalHeight and flexContent can still grow the box to its content.
        if (Float.isNaN(p.defH) && !Float.isNaN(ReplacedSizing.aspectOf(b))
                && (b.heightLen().isAuto()
                || b.heightLen().unit() == Length.Unit.PCT && b.style.sizing[3] == null)) {
            p.defH = ReplacedSizing.heightFromWidth(b, p.width);
            p.ratioH = true;
        }
        // A size-contained grid with a known intrinsic height uses that height plus insets as its
        // definite height.
        if (Float.isNaN(p.defH)
                && b.style.containSize && b.style.isGrid()
                && !Float.isNaN(b.style.intrinsicH)) {
            p.defH = b.style.intrinsicH + b.insetY();
        }
        b.w = p.width;
        // Clamped to zero, so insets wider than the box give an empty content box: width 10 with
        // 16 of horizontal insets gives cw 0.
        p.cw = Math.max(0, p.width - b.insetX());
        p.ch = Float.isNaN(p.defH) ? Float.NaN : Math.max(0, p.defH - b.insetY());
        // A table cell outside columns with an auto used height but a px height length takes its
        // content height from that length: with content-box sizing the length is the content
        // height, otherwise the insets come off, e.g. 50px with 10 of insets gives ch 40.
        if (Float.isNaN(p.ch) && b.kind == Box.Kind.ELEMENT
                && b.style.display == Display.TABLE_CELL
                && b.heightLen().unit() == Length.Unit.PX
                && b.style.sizing[3] == null && !inColumns(b)) {
            float spec = b.heightLen().resolve(Float.NaN);
            if (!Float.isNaN(spec)) {
                p.ch = b.style.contentBox ? spec : Math.max(0, spec - b.insetY());
            }
        }
        // wrapperSized is true for a table with a definite height that is a flex or grid item with
        // auto height and no height sizing entry (in a row, or with an auto or content basis), or
        // for a table flagged wrapperDefH; the table is then laid out to the wrapper's height
        // instead of adding its captions.
        p.wrapperSized = !Float.isNaN(p.defH) && b.kind == Box.Kind.ELEMENT
                && b.style.isTable() && b.parent != null
                && (b.parent.style.isFlex() || b.parent.style.isGrid())
                && b.heightLen().isAuto() && b.style.sizing[3] == null
                && (b.parent.style.isRow() || b.basisLen().isAuto()
                || b.style.basisContent)
                || b.wrapperDefH && !Float.isNaN(p.defH) && b.style.isTable();
        // Every flow-result field is reset here, because later steps only set the ones that apply;
        // without this, values from an earlier pass would leak into this one.
        b.escTop = b.escBottom = Margins.NONE;
        b.through = false;
        b.colFrags = null;
        b.fragTall = null;
        b.spin = null;
        b.colRules = null;
        b.rowRules = null;
        b.colRows = null;
        b.pastClip = false;
        b.nestR0 = Float.NaN;
        b.firstBase = Float.NaN;
        b.lastBase = Float.NaN;
    }

    /** percentage height basis and float context: a box that forms its own
     *  formatting context opens a fresh float list, any other shares the
     *  parent's from a mark. */
    private void enterSpace(Pass p) {
        Box b = p.b;
        ConstraintSpace cs = p.cs;
        // The percent basis becomes this box's content height, except for an auto-height #anon
        // anonymous box, which keeps its parent's basis so its children's percentages resolve as
        // if the wrapper were absent.
        if (!(Float.isNaN(p.ch) && b.kind == Box.Kind.ANONYMOUS && b.tag.equals("#anon"))) {
            lay.space = cs = cs.withPctH(p.ch);
        }
        p.outerY = cs.bfcY;
        // A fresh float context opens at the root (no float list yet) or where the box forms its
        // own formatting context.
        p.bfc = cs.floats == null || Margins.formsContext(b);
        p.mark = 0;
        if (p.bfc) {
            // The new context keeps planned floors: its floor origin is the old origin plus this
            // box's bfcY; a NaN origin stays NaN.
            lay.space = cs = cs.newContext(new Floats(),
                    cs.floors != null && !Float.isNaN(cs.floorOrigin) ? cs.floorOrigin + cs.bfcY : cs.floorOrigin);
        } else {
            // Inside a shared context the box starts at the current float count; withFloats and
            // the re-lays use this mark.
            p.mark = cs.floats.size();
        }
        b.floatsBefore = p.mark;
        p.mine = cs.floats;
        // The floor root takes its own float list as the floor list with origin 0, so floors are
        // measured from it.
        if (p.bfc && b == cs.floorRoot && cs.floors != null) {
            lay.space = cs = cs.withFloors(cs.floats, 0);
        }
        p.cs = cs;
    }

    /** line-clamp scope: open a clamp at a clamp root (measuring for an auto
     *  clamp not yet settled), drop the scope at a new formatting context, and
     *  register the boxes a measuring clamp reads. */
    private void enterClamp(Pass p) {
        Box b = p.b;
        ConstraintSpace cs = p.cs;
        // clampedOut is recomputed on every pass from the clamp set.
        b.clampedOut = lay.clamps.clampedAbs.contains(b);
        // The settled auto-clamp count is consumed on each pass; reflowsForClamp puts the next
        // count back before each re-lay.
        Integer settled = lay.clamps.autoClamp.remove(b);
        if (LineClamp.clampRoot(b)) {
            lay.taint++;
        }
        if (cs.clamp == null && LineClamp.clampRoot(b)) {
            // The line count is the settled count if any, else line-clamp when positive, else
            // Integer.MAX_VALUE, meaning no line limit.
            LineClamp.Clamp nc = new LineClamp.Clamp(b, settled == null
                    ? (b.style.lineClamp > 0 ? b.style.lineClamp : Integer.MAX_VALUE) : settled);
            nc.originY = cs.bfcY;
            nc.units = b.style.clampAuto;
            nc.measuring = b.style.clampAuto && settled == null;
            // A measuring auto clamp needs a height limit: the definite height or max-height,
            // whichever is smaller, raised to min-height. Example: defH 200, max 150, min 160
            // gives min(200, 150) = 150, then max(150, 160) = 160. With no finite limit measuring
            // is turned off. The limit then loses the padding and border read at side 2.
            if (nc.measuring) {
                float lim = Float.isNaN(p.defH) ? Float.NaN : p.defH;
                float mx = b.maxHeightLen().resolve(p.outerH);
                if (!Float.isNaN(mx) && (Float.isNaN(lim) || mx < lim)) {
                    lim = mx;
                }
                float mn = b.minHeightLen().resolve(p.outerH);
                if (!Float.isNaN(lim) && !Float.isNaN(mn)) {
                    lim = Math.max(lim, mn);
                }
                if (Float.isNaN(lim) || Float.isInfinite(lim)) {
                    nc.measuring = false;
                }
                nc.limit = lim - b.pad(2) - b.border(2);
            }
            // Only a non-measuring clamp with lines left gets an order from the clamp set.
            if (nc.left > 0 && !nc.measuring) {
                nc.order = lay.clamps.clampOrder(b);
            }
            lay.space = cs = cs.withClamp(nc);
        } else if (p.bfc && (b.kind != Box.Kind.ANONYMOUS || b.atomicInline())) {
            lay.space = cs = cs.withClamp(null);
        }
        LineClamp.Clamp scope = cs.clamp;
        // Under a measuring clamp each descendant element records its offset, its own height
        // (definite, or intrinsic plus insets for a size-contained box other than select, else
        // NaN) and its resolved min/max heights, so the clamp can work out how many lines fit.
        if (scope != null && scope.measuring && scope.root != b
                && b.kind == Box.Kind.ELEMENT) {
            float pct = DefiniteHeights.percentBlock(b, p.outerH);
            float own = !Float.isNaN(p.defH) ? p.defH
                    : ReplacedSizing.sizeContained(b) && !"select".equals(b.tag)
                    ? b.insetY() + (Float.isNaN(b.style.intrinsicH) ? 0 : b.style.intrinsicH)
                    : Float.NaN;
            scope.boxes.put(b, new float[]{cs.bfcY, own,
                    b.minHeightLen().resolve(pct), b.maxHeightLen().resolve(pct)});
        }
        // The clamp root shows its content again before it is laid out; hiding past the end
        // happens after layout in reflowsForClamp.
        if (scope != null && scope.root == b) {
            lay.clamps.unhide(b);
        }
        p.cs = cs;
        p.scope = scope;
    }

    /** lay out the box's content by kind (checked in order): text 0, controls,
     *  table, flex/grid, columns, otherwise line boxes or block children. */
    private float laidContent(Pass p) {
        Box b = p.b;
        float content;
        if (b.kind == Box.Kind.TEXT) {
            content = 0;
        } else if (b.isControl()) {
            // A control whose picture is sized by a definite height, and whose height did not come
            // from a ratio, keeps the content height already derived; every other control asks the
            // control sizes.
            content = !p.ratioH && ReplacedSizing.sizedPicture(b, p.defH) ? p.ch
                    : lay.controlSizes.controlContentHeight(b, p.cw);
            if (b.tag.equals("textarea")) {
                p.editor = lay.controlSizes.editor(b, p.cw);
            }
        } else if (b.style.isTable()) {
            content = tableContent(p);
        } else if (b.style.isFlex()) {
            content = flexContent(p);
        } else if (b.style.isGrid()) {
            // A grid without lanes resolves its children's percentages against an indefinite
            // basis.
            if (!b.style.lanes) {
                lay.space = p.cs = p.cs.withPctH(Float.NaN);
            }
            content = lay.grid.lay(b, p.cw, p.ch, p.clamped);
            if (b.style.rtl) {
                mirrorKids(b, p.cw);
            }
        } else if (b.style.multicol()) {
            content = columnContent(p);
        } else if (!Layout.inlineContext(b) && (!b.rubyBase || !b.kids.isEmpty())) {
            content = block(b, p.cw, b.pctAuto ? Float.NaN : p.ch, p.cs);
        } else {
            content = inlineContent(p);
        }
        // Every kind of content then goes through the list marker, float enclosure and float
        // ordering steps.
        return withFloats(p, content);
    }

    private float tableContent(Pass p) {
        Box b = p.b;
        // The nesting offset reaches the table only when the current nest holds it; otherwise NaN.
        float content = lay.tables.lay(b, p.cw, p.ch, p.wrapperSized,
                p.cs.nest != null && p.cs.nest.holds(b) ? p.outerY : Float.NaN);
        float tmin = b.minHeightLen().resolve(p.outerH);
        // An auto-height table shorter than its resolved min-height, with no min-height sizing
        // entry and not a flex or grid item, is laid again at that height after dropping the
        // floats it added. Example: min 300, content 200, insets 20: 300 > 220, so it re-lays with
        // a content height of 280.
        if (Float.isNaN(p.ch) && tmin > content + b.insetY() + 0.01f
                && b.style.sizing[4] == null
                && (b.parent == null
                || !b.parent.style.isFlex() && !b.parent.style.isGrid())) {
            p.mine.truncate(p.mark);
            content = lay.tables.lay(b, p.cw, tmin - b.insetY(), false, Float.NaN);
        }
        return content;
    }

    private float flexContent(Pass p) {
        Box b = p.b;
        // A ratio-derived height on a single-line or row flex container can be too small for its
        // items: lay once with an indefinite height, cap at max-height minus insets, and if the
        // result exceeds ch grow ch, defH and the percent basis. Example: ch 100, natural 140,
        // max-height 130 with insets 10 gives min(140, 120) = 120, so ch 120 and defH 130.
        if (p.ratioH
                && (!b.style.wrapFlex || b.style.isRow())
                && !b.style.itemClips()
                && b.minHeightLen().isAuto() && b.style.sizing[4] == null
                && !ReplacedSizing.sizeContained(b)) {
            float nat = lay.flexLayout.flex(b, p.cw, Float.NaN);
            float mx = b.maxHeightLen().resolve(p.outerH);
            if (!Float.isNaN(mx)) {
                nat = Math.min(nat, Math.max(0, mx - b.insetY()));
            }
            if (nat > p.ch + 0.01f) {
                p.ch = nat;
                p.defH = nat + b.insetY();
                lay.space = p.cs = p.cs.withPctH(p.ch);
            }
        }
        float content = lay.flexLayout.flex(b, p.cw, p.ch);
        // Only row flex containers are mirrored for RTL; a column's cross positions are left as
        // laid.
        if (b.style.rtl && b.style.isRow()) {
            mirrorKids(b, p.cw);
        }
        return content;
    }

    private float columnContent(Pass p) {
        Box b = p.b;
        ColumnLayout.Nest nn = p.cs.nest != null ? p.cs.nest : p.cs.pageNest;
        // The nesting offset is the current cell offset for a table cell, else the box's own
        // context offset, and only when the nest holds the box.
        float nestY = nn != null && nn.holds(b)
                ? (b.style.isTableCell() ? lay.cellY : p.outerY) : Float.NaN;
        float content = new ColumnLayout(lay).lay(b, p.cw,
                b.style.isTableCell() ? Float.NaN : p.ch, nestY);
        return lay.clamps.discardColumns(b, p.cw, p.ch, content);
    }

    private float inlineContent(Pass p) {
        Box b = p.b;
        float content = lay.lineBreaker.inline(b, p.cw, p.cs);
        // An empty anonymous box that lay.phantom accepts is marked through, so margins collapse
        // across it.
        if (content == 0 && b.kind == Box.Kind.ANONYMOUS && b.frags.isEmpty()
                && lay.phantom(b, p.cw)) {
            b.through = true;
        } else if (content == 0 && b.kind == Box.Kind.ELEMENT && b.frags.isEmpty()
                && Float.isNaN(p.ch) && Float.isNaN(ReplacedSizing.aspectOf(b))
                && (!b.style.containSize || !(b.style.intrinsicH > 0))
                && !Margins.formsContext(b)
                && !(b.minHeightLen().resolve(Float.NaN) > 0)
                && b.style.sizing[4] == null && b.style.sizing[3] == null
                && b.insetY() == 0 && b.lonelyMarker == null && lay.phantom(b, p.cw)) {
            boolean held = false;
            for (Box k : b.kids) {
                if (Floats.is(k)) {
                    held = true;
                }
            }
            b.through = true;
            b.adjFloat = held;
        }
        return content;
    }

    private float withFloats(Pass p, float content) {
        Box b = p.b;
        if (b.style.display == Display.LIST_ITEM) {
            // A list item's content height is widened to hold its marker; see markerReach.
            content = markerReach(b, content, p.cw, p.mark, p.cs);
        }
        // A formatting-context root grows to enclose its floats, measured from its content top:
        // floats ending at 180 with a content top of 20 and content 100 give 160. Flex, grid and
        // the clamp root are left as laid.
        if (p.bfc && !b.style.isFlex() && !b.style.isGrid()
                && (p.scope == null || p.scope.root != b)) {
            content = Math.max(content, p.mine.bottom() - b.contentTop());
        }
        if (!b.style.isFlex() && !b.style.isGrid() && !b.style.isTable()) {
            orderFloats(b);
        }
        return content;
    }

    /** line-clamp re-laying: hide past a settled clamp's end, and on a measuring
     *  pass settle the line count that fits the limit and re-lay out, dropping
     *  one line at a time while the content still overflows — true if it re-laid
     *  and finish must not run. */
    private boolean reflowsForClamp(Pass p) {
        Box b = p.b;
        LineClamp.Clamp scope = p.scope;
        // A settled clamp hides everything after its last shown line once the root is laid.
        if (scope != null && scope.root == b && !scope.measuring && scope.end != null) {
            lay.clamps.hideAfter(b, scope.end);
        }
        if (scope != null && scope.root == b && scope.measuring) {
            // With no line bottoms recorded nothing limits the lines, so the count stays
            // unlimited.
            int fit = scope.bottoms.isEmpty() ? Integer.MAX_VALUE : scope.fit();
            lay.clamps.autoClamp.put(b, fit);
            // In a shared float context the floats from this measuring pass are dropped first; a
            // new context started its own list and needs no truncation.
            if (!p.bfc) {
                p.mine.truncate(p.mark);
            }
            flow(b, p.width, p.defH, p.cs);
            // Each step drops one line and re-lays until the content fits the limit or one line is
            // left: fit 4 with overflow tries 3, then 2, then 1. An unlimited count never loops.
            while (fit > 1 && fit != Integer.MAX_VALUE
                    && b.contentHeight > scope.limit + 0.01f) {
                lay.clamps.autoClamp.put(b, --fit);
                if (!p.bfc) {
                    p.mine.truncate(p.mark);
                }
                flow(b, p.width, p.defH, p.cs);
            }
            // Each nested flow already ran its own finish, so the caller must stop here.
            return true;
        }
        return false;
    }

    /** closing measurements: fieldset content, the natural height clamped by
     *  the min/max limits (re-laying at the clamped height where it changes),
     *  then content placement. */
    private void finish(Pass p) {
        Box b = p.b;
        Box fc = Layout.fieldsetContent(b);
        float content = p.content;
        // A fieldset's content box adds how far its inner content box's content plus insets
        // exceeds that box's laid height; size containment ignores it.
        if (fc != null && !b.style.containSize) {
            content += fc.contentHeight + fc.insetY() - fc.h;
        }
        content = Math.max(0, content);
        p.content = content;
        boolean field = b.tag != null && b.tag.equals("textarea");
        // A textarea reports its editor height rather than its laid content.
        b.contentHeight = field ? p.editor : content;
        float h = naturalHeight(p);
        heightLimits(p);
        float clamped = Layout.floored(b, Layout.clamp(h, p.minH, p.maxH), b.insetY());
        // An auto-height box that min/max shrank by more than half a pixel, or a fieldset element
        // they grew, is laid again with the clamped height as definite; the clamped flag is true
        // only when it shrank. Example: natural 300, max 200 re-lays with defH 200 and clamped
        // true. The re-lay runs its own finish, so this pass returns.
        if (Float.isNaN(p.defH) && (clamped < h - 0.5f
                || clamped > h + 0.01f
                && b.kind == Box.Kind.ELEMENT && b.style.fieldsetContent != null)) {
            if (!p.bfc) {
                p.mine.truncate(p.mark);
            }
            flow(b, p.width, clamped, p.cs, clamped < h - 0.5f);
            return;
        }
        // A box grown by min-height alone keeps its layout but drops the margins escaping its
        // bottom, since content no longer reaches that edge.
        if (Float.isNaN(p.defH) && clamped > h + 0.01f) {
            b.escBottom = Margins.NONE;
        }
        b.h = clamped;
        // Placement gets the editor height for a textarea so scrolling is clamped against it.
        placeContent(b, content, field ? p.editor : content);
    }

    /** the box's height before min/max limits: the definite or ratio-derived
     *  size, else content plus insets, with calc() heights and the ratio and
     *  table content floors. */
    private float naturalHeight(Pass p) {
        Box b = p.b;
        float content = p.content;
        // containerType 2 or size containment makes the height ignore content and use intrinsicH,
        // or 0 when that is NaN; select and canvas-like boxes keep their content.
        boolean noContent = (b.style.containerType == 2
                || b.style.containSize)
                && !"select".equals(b.tag) && !b.canvasLike();
        // For an auto height: content (or the intrinsic size) plus insets, less lift under size
        // containment; otherwise the definite height as given.
        float h = Float.isNaN(p.defH) ? (noContent
                ? (Float.isNaN(b.style.intrinsicH) ? 0 : b.style.intrinsicH)
                : content) + b.insetY()
                - (b.style.containSize ? b.lift : 0) : p.defH;
        Style.Sizing hk = b.style.sizing[3];
        // A calc() height that is not a stretch fit is applied over an auto height, or over a
        // ratio height when its fit is auto, resolving against the caller's percent basis.
        if (hk != null && hk.calc() != null && hk.fit() != Style.Fit.STRETCH
                && (Float.isNaN(p.defH) || p.ratioH && hk.fit() == Style.Fit.AUTO)) {
            h = Layout.calcOr(b, hk, h, Float.isNaN(p.outerH) ? Float.NaN : p.outerH);
        }
        p.ratioBlock = p.ratioH ? h : Float.NaN;
        // A ratio height is a floor, not a cap: the box still grows to hold its content unless it
        // clips, is a control, has a non-auto min-height, containerType 2 or size containment.
        if (p.ratioH && !b.isControl() && !b.style.itemClips()
                && b.minHeightLen().isAuto() && b.style.sizing[4] == null
                && b.style.containerType != 2
                && !ReplacedSizing.sizeContained(b)) {
            h = Math.max(h, content + b.insetY());
        }
        // A definite table height gets its captions added, unless the wrapper set it; either way
        // the table never ends shorter than content plus insets.
        if (b.style.isTable() && !Float.isNaN(p.defH)) {
            h = Math.max(p.wrapperSized ? p.defH : p.defH + b.capTop + b.capBottom,
                    content + b.insetY());
        }
        return h;
    }

    /** a content-size keyword's block size: the ratio-transferred height for
     *  images and canvases, else the content's border box. */
    private float keywordBlock(Pass p, float content) {
        Box b = p.b;
        // An image or canvas with a known ratio takes its height from its width through the ratio,
        // ignoring content.
        if ((b.isImage() || b.canvasLike())
                && !Float.isNaN(lay.replaced.ratio(b))) {
            return lay.replaced.xferH(b, p.width);
        }
        return content + b.insetY();
    }

    /** the box's height limits: min/max length, intrinsic and stretch
     *  keywords, and calc() variants, leaving each bound NaN where unset. */
    private void heightLimits(Pass p) {
        Box b = p.b;
        float content = p.content;
        float outerH = p.outerH;
        float pctH = DefiniteHeights.percentBlock(b, outerH);
        // The min/max lengths resolve against the box's percent block basis; resolveMin handles
        // min-height's own rules.
        float minH = b.minHeightLen().resolveMin(pctH);
        float maxH = b.maxHeightLen().resolve(pctH);
        float fill = HeightQuirks.fill(lay, b, outerH);
        // A quirks fill height raises min-height; a NaN min fails the comparison, so the fill is
        // taken.
        if (!Float.isNaN(fill) && !(minH >= fill)) {
            minH = fill;
        }
        // Content-size keywords (with a fit other than auto) replace the limit with the keyword's
        // block size; min-height prefers the ratio height when the box has one.
        if (Layout.isContentKeyword(b.style.sizing[4]) && b.style.sizing[4].fit() != Style.Fit.AUTO) {
            minH = Float.isNaN(p.ratioBlock) ? keywordBlock(p, content) : p.ratioBlock;
        }
        if (Layout.isContentKeyword(b.style.sizing[5]) && b.style.sizing[5].fit() != Style.Fit.AUTO) {
            maxH = keywordBlock(p, content);
        }
        float contentBox = content + b.insetY();
        // Tables and table cells are never capped below their content box by max-height.
        if (b.style.isTable() && !Float.isNaN(maxH)) {
            maxH = Math.max(maxH, contentBox);
        }
        if (b.style.isTableCell() && !Float.isNaN(maxH)) {
            maxH = Math.max(maxH, contentBox);
        }
        if (b.style.sizing[4] != null && b.style.sizing[4].calc() != null) {
            Style.Sizing mk = b.style.sizing[4];
            // calc() basis: auto fit uses content for ratio boxes and 0 otherwise, stretch uses
            // the caller's basis, and the rest the content box.
            float basis = mk.fit() == Style.Fit.AUTO ? p.ratioH ? contentBox : 0
                    : mk.fit() == Style.Fit.STRETCH ? outerH : contentBox;
            minH = Layout.calcOr(b, mk, basis, outerH);
        }
        if (b.style.sizing[5] != null && b.style.sizing[5].calc() != null) {
            Style.Sizing mk = b.style.sizing[5];
            maxH = Layout.calcOr(b, mk, mk.fit() == Style.Fit.STRETCH ? outerH : contentBox, outerH);
        }
        // With a definite outer height, other non-calc, non-content sizing keywords resolve to the
        // stretch room, never negative.
        if (!Float.isNaN(outerH)) {
            float room = Math.max(0, Layout.stretchFill(b, outerH));
            if (b.style.sizing[4] != null && b.style.sizing[4].calc() == null
                    && !Layout.isContentKeyword(b.style.sizing[4])) {
                minH = room;
            }
            if (b.style.sizing[5] != null && b.style.sizing[5].calc() == null
                    && !Layout.isContentKeyword(b.style.sizing[5])) {
                maxH = room;
            }
        }
        p.minH = minH;
        p.maxH = maxH;
    }

    /** align-content offset of a block container's content, the centred
     *  baseline of single-line controls, and the scroll offset clamped to the
     *  content's overflow. */
    private void placeContent(Box b, float content, float scrolled) {
        BlockStep.inside(b);
        b.alignDy = 0;
        if (b.kind == Box.Kind.ELEMENT && Margins.alignsBlockContent(b)) {
            Align ac = Margins.alignContent(b);
            // Free space is the content box minus laid content; safe alignment clamps overflow to
            // 0 so content never moves above the top. Example: h 200, insets 20, content 100 give
            // free 80: center shifts 40, end 80.
            float free = b.h - b.insetY() - content;
            if (!ac.unsafe && free < 0) {
                free = 0;
            }
            float dy = switch (ac.pos) {
                case CENTER -> free / 2;
                case END, FLEX_END, LAST_BASELINE -> free;
                default -> 0;
            };
            if (dy != 0) {
                // The shift moves the laid children; alignDy keeps the amount for later readers.
                TableLayout.shift(b, dy);
            }
            b.alignDy = dy;
        }
        if (b.isControl() && (b.isTextInput() || b.isButtonInput() || b.isPicker()
                || b.tag.equals("button") || b.tag.equals("select"))) {
            float lh = lay.lhOf(b.style);
            // Single-line controls centre one line in their content box and put the baseline
            // within it: content top plus half the spare height, plus the line's baseline offset.
            // A list box instead places its baseline one unit below its content top.
            b.lastBase = b.firstBase = b.contentTop() + (b.h - b.insetY() - lh) / 2
                    + LineMetrics.baseline(lh, lay.asc(b.style), lay.desc(b.style));
            if (b.isListBox()) {
                b.lastBase = b.firstBase = b.contentTop() + 1
                        + LineMetrics.baseline(lh, lay.asc(b.style), lay.desc(b.style));
            }
        }
        if (b.style.scrollableY()) {
            float room = b.h - b.insetY();
            // The asked scroll offset is limited to the overflow: scrolled 500 in a room of 200
            // with 400 asked gives min(400, 300) = 300; no overflow gives 0.
            b.scrollY = Math.max(0, Math.min(b.scrollAsked,
                    Math.max(0, scrolled - room)));
        } else {
            b.scrollY = 0;
        }
    }

    private static void orderFloats(Box b) {
        b.ordered = null;
    }

    /** size and lay out a float: its width shrinks to fit unless set; returns
     *  its margin-box width. */
    float sizeFloat(Box kid, float cw, ConstraintSpace cs) {
        // Horizontal margins resolve against the containing width first, so the available width
        // excludes them.
        float ml = Layout.margin(kid, 3, cw);
        float mr = Layout.margin(kid, 1, cw);
        float kw;
        // The float's own padding adjustment is active only while its width is measured and is
        // always switched off afterwards.
        float[] kept = lay.ownPadding(kid, cw);
        try {
            float sw = lay.widthOf(kid, cw, cw - ml - mr);
            // Without a specified width the float shrinks to fit: max-content capped by the
            // available width, but never under min-content. Example: available 300, min 50, max
            // 400 gives 300.
            kw = lay.clampW(kid, Float.isNaN(sw)
                    ? Math.max(lay.intrinsic.minContent(kid),
                    Math.min(lay.intrinsic.maxContent(kid), cw - ml - mr))
                    : sw, cw);
        } finally {
            Layout.ownPaddingOff(kid, kept);
        }
        // The float is laid at its final width before being placed, so putFloat can use its real
        // height.
        lay.layout(kid, kw, Layout.specH(kid, HeightQuirks.base(lay, kid, cs == null ? Float.NaN : cs.pctH)));
        return kw + ml + mr;
    }

    /** a float's margins (top, right, bottom, left); an initial letter adds its
     *  block's text-indent on its floating side. */
    private static float[] floatMargins(Box kid, float cw) {
        float[] m = {Layout.margin(kid, 0, cw), Layout.margin(kid, 1, cw),
                Layout.margin(kid, 2, cw), Layout.margin(kid, 3, cw)};
        if (InitialLetters.is(kid)) {
            Box blk = kid.parent;
            // Climbs to the nearest block-level ancestor (or the root) to read the text-indent
            // that an initial letter adds on its floating side.
            while (blk != null && blk.parent != null && blk.style.isInlineLevel()) {
                blk = blk.parent;
            }
            if (blk != null) {
                m[kid.style.floatSide == FloatSide.LEFT ? 3 : 1] += blk.style.textIndent.resolveOr(cw, 0);
            }
        }
        return m;
    }

    /** re-place an initial letter's float vertically in the float list. */
    void settleLetter(Box kid, float cw, ConstraintSpace cs) {
        float[] m = floatMargins(kid, cw);
        // The letter's margin-box height is handed to the float list, which may move it; the
        // result is converted back to the context's coordinates with the top margin added.
        Floats.Rect r = cs.floats.settleLetter(kid.h + m[0] + m[2],
                ShapeOutline.of(kid, m[3], m[0], m[1], m[2], cw, lay.m));
        kid.y = r.y() - cs.bfcY + m[0];
    }

    void putFloat(Box kid, float minY, float cx0, float cw, ConstraintSpace cs) {
        float[] m = floatMargins(kid, cw);
        float mt = m[0];
        float mr = m[1];
        float mb = m[2];
        float ml = m[3];
        // The float starts no higher than minY and below any float it must clear.
        float top = Math.max(minY, cs.floats.clearY(kid.style.clearLeft, kid.style.clearRight, minY));
        // With planned floors the float's natural top is recorded in absolute terms, then it is
        // pushed down to its planned floor if one exists.
        if (cs.floors != null && !Float.isNaN(cs.floorOrigin)) {
            cs.floorNat.put(kid, top + cs.floorOrigin);
            Float f = cs.floors.get(kid);
            if (f != null) {
                top = Math.max(top, f - cs.floorOrigin);
            }
        }
        // Marks ancestors as holding floats, stopping at the first one already marked.
        for (Box p = kid.parent; p != null; p = p.parent) {
            if (p.hasFloats) {
                break;
            }
            p.hasFloats = true;
        }
        ShapeOutline of = ShapeOutline.of(kid, ml, mt, mr, mb, cw, lay.m);
        // Floats are placed by margin box within the content edges cx0 to cx0 + cw; initial
        // letters are flagged to the float list.
        Floats.Rect r = cs.floats.place(kid.style.floatSide == FloatSide.LEFT,
                kid.w + ml + mr, kid.h + mt + mb, top, cx0, cx0 + cw, of, InitialLetters.is(kid));
        // The returned rectangle is in context coordinates; subtracting the context origin and
        // adding the margin gives the float's border-box position.
        kid.x = r.x() - cs.bfcX + ml;
        kid.y = r.y() - cs.bfcY + mt;
    }

    /** the nearest planned floor strictly inside the band from y to y + h, or
     *  Float.MAX_VALUE if none. */
    private float edgeAfter(float y, float h, ConstraintSpace cs) {
        float e = Float.MAX_VALUE;
        // Floors apply only while the current float list is the floor list; otherwise no edge is
        // reported. The 0.01 tolerance keeps a floor exactly at either band edge out.
        if (cs.floors != null && cs.floats == cs.floorFloats) {
            for (float f : cs.floors.values()) {
                if (f > y + 0.01f && f < y + h - 0.01f) {
                    e = Math.min(e, f);
                }
            }
        }
        return e;
    }

    /** where a kid beside floats crosses a planned floor, open a hole from that
     *  edge down to where the band beside the floats is clear again, moving the
     *  kid's children below it down. */
    private void hole(Box kid, float x, float y, ConstraintSpace cs) {
        float e = edgeAfter(y, kid.h, cs);
        if (e == Float.MAX_VALUE) {
            return;
        }
        // rest is the part of the kid below the floor. Example: kid at 100, height 80, floor 150
        // gives rest 30. The loop walks down float edges from the floor until the band beside the
        // floats is as wide as the kid, or no later edge exists.
        float rest = y + kid.h - e;
        float at = e;
        while (true) {
            float[] band = cs.floats.band(at, rest, x, x + kid.w);
            if (band[0] <= x + 0.01f && band[1] >= x + kid.w - 0.01f) {
                break;
            }
            float next = cs.floats.nextEdge(at, rest);
            if (Float.isNaN(next) || next <= at + 0.01f) {
                break;
            }
            at = next;
        }
        // A hole under 0.01 is not opened.
        if (at - e <= 0.01f) {
            return;
        }
        // The hole offset is relative to the kid's top: 150 − 100 = 50 above. Children at or below
        // it move down by its height, and the kid grows by the same amount.
        kid.holeAt = e - y;
        kid.holeH = at - e;
        for (Box k : kid.kids) {
            if (k.y >= kid.holeAt - 0.01f) {
                k.y += kid.holeH;
            }
        }
        kid.h += kid.holeH;
    }

    /** lay out a segment of b's kids as b's block flow in a fresh float
     *  context, restoring the kids and the constraint space afterwards. */
    float blockOf(Box b, List<Box> seg, float cw, float ch, ConstraintSpace cs) {
        // The kids list is swapped for the segment and always restored, together with the caller's
        // space, even if layout throws.
        List<Box> keep = new ArrayList<>(b.kids);
        ConstraintSpace outer = cs;
        Floats f = new Floats();
        // One new float list serves as both float list and floor list, both with origin 0.
        lay.space = cs = cs.newContext(f, 0).withFloors(f, 0);
        b.kids.clear();
        b.kids.addAll(seg);
        try {
            return block(b, cw, ch, cs);
        } finally {
            b.kids.clear();
            b.kids.addAll(keep);
            lay.space = outer;
        }
    }

    /** shift the floats laid since mark by dy, so collapsing wrappers carry the
     *  floats they own. */
    private void shiftFloats(int mark, float dy, ConstraintSpace cs) {
        // Only floats added after mark move, so earlier floats of the context stay put.
        if (dy != 0 && cs.floats.size() > mark) {
            cs.floats.shift(mark, dy);
        }
    }

    /** extend a list item's content height to hold its marker: a lone marker in
     *  an empty item sets the height, and an absolutely placed marker that
     *  reaches past the first line box extends it. */
    private float markerReach(Box b, float content, float cw, int mark, ConstraintSpace cs) {
        // Only an item with no content uses its lone marker: it takes the larger of the item's and
        // marker's line heights, or the marker size in horizontal flow, and the item stops passing
        // margins through.
        Box mk = content == 0 ? b.lonelyMarker : null;
        if (mk != null) {
            content = Math.max(Math.max(lay.lhOf(b.style), lay.lhOf(mk.style)),
                    b.style.phys().flow != 0 ? 0 : markerSize(mk, cw));
            b.through = false;
        }
        for (Box k : b.kids) {
            if (k.generated && "::marker".equals(k.tag) && k.style.absolute) {
                float size = markerSize(k, cw);
                if (!(size > 0)) {
                    continue;
                }
                // In vertical flow the marker's size is simply a floor on the content height.
                if (b.style.phys().flow != 0) {
                    content = Math.max(content, size);
                    continue;
                }
                // Line boxes exist only when the item laid inline fragments.
                List<float[]> lines = b.frags.isEmpty() ? List.of()
                        : lay.inlineAbs.lineBoxes(b);
                if (!lines.isEmpty() && !Float.isNaN(b.firstBase)) {
                    // With lines and a first baseline the marker is put on that baseline; a push
                    // moves the content down, so the line boxes are fetched again.
                    float push = markerOnBaseline(b, k, size, cw, mark, cs);
                    if (push > 0) {
                        content += push;
                        lines = lay.inlineAbs.lineBoxes(b);
                    }
                }
                // The marker's bottom edge (its top, top margin and size) extends the content when
                // there are no lines or it reaches past the first line box's bottom.
                float end = k.staticY + Layout.margin(k, 0, cw) + size;
                if (lines.isEmpty() || end > lines.get(0)[1] + 0.01f) {
                    content = Math.max(content, end - b.contentTop());
                }
            }
        }
        return content;
    }

    /** set a marker's top so its baseline sits on the item's first baseline.
     *  Where the marker needs more room above that baseline than the line has,
     *  the item's content shifts down; returns that shift. */
    private float markerOnBaseline(Box b, Box k, float size, float cw, int mark, ConstraintSpace cs) {
        // above is the room the marker needs over its baseline: its top margin plus its own first
        // baseline, or its whole size when it has none.
        float above = Layout.margin(k, 0, cw) + (Float.isNaN(k.firstBase) ? size : k.firstBase);
        float lineTop = k.staticY;
        float base = b.firstBase;
        // The push is the shortfall between that room and the room between the line's top and the
        // item's baseline; trimming gives none. Example: top margin 0, marker baseline 14, line
        // top 20, item baseline 30: 14 − 10 = 4.
        float push = lay.trimming(b, true) ? 0 : Math.max(0, above - (base - lineTop));
        if (push > 0) {
            // The push moves the item's content, the floats it laid since mark, and the static
            // positions of its other absolutely positioned kids together, so they stay in line.
            TableLayout.shift(b, push);
            shiftFloats(mark, push, cs);
            for (Box o : b.kids) {
                if (o != k && o.style != null && o.style.absolute) {
                    o.staticY += push;
                }
            }
            base += push;
        }
        // The marker's top is set so its baseline meets the item's (shifted) baseline.
        k.staticY = base - above;
        return push;
    }

    /** place a marker's top (staticY) on the item's first baseline, for a
     *  horizontal item without fragments. */
    void markerStands(Box b, Box k) {
        float cw = Math.max(0, b.w - b.insetX());
        // Vertical items, items without a baseline and items with fragments keep the marker's
        // position as it is.
        if (b.style.phys().flow == 0 && !Float.isNaN(b.firstBase)
                && b.frags.isEmpty()) {
            float size = markerSize(k, cw);
            k.staticY = b.firstBase - Layout.margin(k, 0, cw)
                    - (Float.isNaN(k.firstBase) ? size : k.firstBase);
            return;
        }
    }

    private float markerSize(Box k, float cw) {
        float w = lay.widthOf(k, cw, cw);
        if (Float.isNaN(w)) {
            w = lay.intrinsic.maxContent(k);
        }
        // The padding basis and pass are recorded on the marker before it is laid out at its
        // clamped width.
        k.padBase = cw;
        k.padPass = lay.pass;
        lay.layout(k, lay.clampW(k, Math.max(0, w), cw), Float.NaN);
        return k.h;
    }

    /** resolve one kid's used margin-left once its width is known: a parent's
     *  legacy alignment centres or right-aligns a narrower kid, auto margins
     *  share the slack, and in RTL an over-constrained kid keeps its right
     *  margin unless justified. */
    private static float usedMarginLeft(Box b, Box kid, float cw, boolean sized, float kw,
                                        float ml, float mr, int jMode) {
        boolean autoL = kid.style.margin[3].isAuto();
        boolean autoR = kid.style.margin[1].isAuto();
        boolean jAligned = jMode != 0;
        // Legacy alignment applies only to a sized, narrower kid with no auto margins and no align
        // attribute, unless justify-self is explicit: 'c' centres by adding half the slack, e.g.
        // cw 500, kw 300, no margins gives 100; 'r' pushes it right.
        if (b.style.alignKids != 0 && sized && !autoL && !autoR
                && kw + ml + mr < cw - 0.01f && !kid.attrs.containsKey("align")
                && jMode != 2) {
            if (b.style.alignKids == 'c') {
                ml += (cw - kw - ml - mr) / 2;
            } else if (b.style.alignKids == 'r') {
                ml = cw - kw - mr;
            }
        } else if (sized && autoL && autoR) {
            // Two auto margins centre a sized kid, and a lone auto left margin right-aligns it;
            // neither goes negative.
            ml = Math.max(0, (cw - kw) / 2);
        } else if (sized && autoL) {
            ml = Math.max(0, cw - kw - mr);
        } else if ((sized || kw > cw - ml - mr + 0.01f) && b.style.rtl && !autoR && !jAligned) {
            ml = cw - kw - mr;
        }
        return ml;
    }

    /** one kid's sizing result: the specified width, the used border-box
     *  width, the definite height, and whether a table sized itself to fit. */
    static final class KidSize {
        /**
         * Specified width from the kid's style, NaN when auto.
         */
        float sw;
        float kw;
        float defH;
        /**
         * True when a table had no specified width and the table sizing chose it, so
         * roomBesideFloats may resize it to the room beside floats.
         */
        boolean tableFit;
    }

    /** whether the kid's size reads only its own style — none of the sizing
     *  keyword, control, frame, percent-padding or ratio-dependent inputs that
     *  would make a recorded KidSize stale. */
    private static boolean sizeReadsStyleOnly(Box kid, int jMode) {
        Style.Sizing[] k = kid.style.sizing;
        // Used both when storing a kid's size for reuse in settleKid and when recording a step in
        // recordStep.
        return jMode == 0 && k[0] == null && k[1] == null && k[2] == null
                && k[3] == null && !kid.isControl() && !kid.style.isFrame()
                && kid.style.padCalcY == null && !kid.percentPadding()
                && Float.isNaN(ReplacedSizing.aspectOf(kid));
    }

    private void size(KidSize s, Box kid, float cw, float ch, float ml, float mr, int jMode) {
        float sw = lay.widthOf(kid, cw, cw - ml - mr);
        boolean tableFit = false;
        // A table with no width sizing entry is always sized by the table layout, which may
        // override a specified width.
        if (kid.kind != Box.Kind.TEXT && kid.style.isTable()
                && kid.style.sizing[0] == null) {
            tableFit = Float.isNaN(sw);
            sw = lay.tables.width(kid, sw, cw - ml - mr);
        }
        // Images, svg, canvas-like boxes, frames, video and audio with auto width use their
        // max-content width, unless their width is relative.
        if (Float.isNaN(sw) && kid.kind == Box.Kind.ELEMENT
                && !lay.replaced.relativeWidth(kid)
                && (kid.isImage() || "svg".equals(kid.tag) || kid.canvasLike()
                || kid.style.isFrame() || "video".equals(kid.tag)
                || "audio".equals(kid.tag))) {
            sw = lay.intrinsic.maxContent(kid);
        }
        // An svg at width 100.0% with a ratio and a definite height takes its width from that
        // height instead.
        if (!Float.isNaN(sw) && "svg".equals(kid.tag)
                && "100.0%".equals(kid.style.get(Layout.I_WIDTH))
                && !Float.isNaN(ReplacedSizing.aspectOf(kid))) {
            float sh0 = Layout.specH(kid, ch);
            if (!Float.isNaN(sh0)) {
                sw = ReplacedSizing.widthFromHeight(kid, sh0);
            }
        }
        // A non-float element with a ratio and definite height derives its width; when it doesn't
        // clip, min-width is auto and there is no min-width entry, the ratio minimum is a floor.
        if (Float.isNaN(sw) && kid.kind == Box.Kind.ELEMENT
                && !Float.isNaN(ReplacedSizing.aspectOf(kid)) && !Floats.is(kid)) {
            float hh = Layout.specH(kid, ch);
            if (!Float.isNaN(hh)) {
                sw = !kid.style.itemClips() && kid.style.minWidth.isAuto()
                        && kid.style.sizing[1] == null
                        ? Math.max(ReplacedSizing.widthFromHeight(kid, hh), lay.intrinsic.ratioMin(kid))
                        : ReplacedSizing.widthFromHeight(kid, hh);
            }
        }
        // A justify-aligned kid shrinks to fit: max-content, capped by the available width, but at
        // least min-content.
        if (jMode != 0 && Float.isNaN(sw)) {
            sw = Math.min(lay.intrinsic.maxContent(kid), Math.max(lay.intrinsic.minContent(kid), cw - ml - mr));
        }
        // An auto-width kid fills the width left by its margins, and an element is never narrower
        // than its own insets.
        float kw = lay.clampW(kid, Float.isNaN(sw) ? cw - ml - mr : sw, cw);
        if (Float.isNaN(sw) && kid.kind == Box.Kind.ELEMENT) {
            kw = Math.max(kw, kid.insetX());
        }
        s.sw = sw;
        s.kw = kw;
        s.tableFit = tableFit;
        // The definite height uses the quirks-adjusted basis derived from the container's content
        // height.
        s.defH = Layout.specH(kid, HeightQuirks.base(lay, kid, ch));
    }

    /** the margin a collapsed chain reaches: beyond the held margins at the top
     *  edge, else its own value. */
    private static float chainReach(Margins chain, Margins held, boolean atTop) {
        return atTop ? chain.beyond(held) : chain.value();
    }

    /** the margins handed to a kid entering layout: none once cleared, the
     *  parent's held margins at the top edge, else the pending chain plus the
     *  kid's top margin. */
    private static Margins heldFor(boolean cleared, boolean atTop, Margins parentHeld,
                                   Margins pending, float mt) {
        if (cleared) {
            return Margins.NONE;
        }
        return atTop ? parentHeld : pending.add(mt);
    }

    /** the per-kid flow cursor shared by the block stacking steps. */
    private static final class Stack {
        /**
         * Shared by all the stacking steps for one block: the finals describe the container, the
         * rest are reset for every kid by sizeKid and startClearance, or carried across kids (y,
         * pending, escaped, placedAny, adj, sealed, topThrough).
         */
        final Box b;
        final float cw, ch, x0;
        final ConstraintSpace cs;
        /**
         * openTop and openBottom mean a plain element with no top, or no bottom, padding and
         * border, so kids' margins may collapse through that edge; openBottom also needs an auto
         * height.
         */
        final boolean plain, openTop, autoH, noMin, openBottom, aligns;
        final Margins held0;
        final KidSize ks = new KidSize();
        float y;
        /**
         * Collapsed margins met since the last placed kid, still waiting to be resolved by the
         * next kid or by closeBlock.
         */
        Margins pending = Margins.NONE;
        /**
         * The margins that escaped through the container's top edge, handed back as its escTop.
         */
        Margins escaped = Margins.NONE;
        /**
         * sealed marks that the last kid was cleared through, so its bottom margins cannot escape
         * through the container's bottom.
         */
        boolean placedAny, floatHere, adj, sealed;
        /**
         * Empty kids met at the open top edge, whose positions are fixed once the top margins are
         * resolved.
         */
        List<Box> topThrough;
        /**
         * est is the kid's estimated top before layout, est0 its value before clearance, needPre
         * the clearance needed (−infinity when none), and known the real height of a kid beside
         * floats, once measured.
         */
        float ml, mr, mt, mb, left, est, est0, needPre, known, kwFull;
        float sw, kw, defH, pad;
        /**
         * fmark is the float count before the kid, so its floats can be rolled back; tries counts
         * layout attempts, and only a first-try placement records a step.
         */
        int fmark, tries, jMode;
        boolean cleared, clears, beside;
        boolean tableFit;
        boolean autoL, autoR, sized;
        boolean keeps;
        boolean worked;
        /**
         * keyState caches key(): 1 means key holds the result, 2 means the lookup found none.
         */
        int keyState; // 0 unset, 1 set, 2 asked and absent
        KidStep.Key key;
        float[] usedBand;

        Stack(Box b, float cw, float ch, ConstraintSpace cs, boolean aligns) {
            this.b = b;
            this.cw = cw;
            this.ch = ch;
            this.cs = cs;
            this.aligns = aligns;
            plain = b.kind == Box.Kind.ELEMENT && !Margins.formsContext(b);
            openTop = plain && b.contentTop() == 0;
            autoH = Float.isNaN(ch) && Float.isNaN(ReplacedSizing.aspectOf(b));
            noMin = !(b.minHeightLen().resolve(Float.NaN) > 0);
            openBottom = plain && autoH && b.pad(2) + b.border(2) == 0;
            y = b.contentTop();
            x0 = b.contentLeft();
            // Only an open top passes the parent's held margins into the first kid.
            held0 = openTop ? cs.held : Margins.NONE;
        }

        boolean atTop() {
            // True until a kid contributes layout, for an open top only.
            return !placedAny && openTop;
        }
    }

    private float block(Box b, float cw, float ch, ConstraintSpace cs) {
        // Each kid is replayed from a recorded step, skipped (floats and clamped-out kids), or
        // fully placed; closeBlock then returns the content height.
        Stack s = new Stack(b, cw, ch, cs, justifyAligns(b));
        b.adjFloat = false;
        for (Box kid : b.kids) {
            if (!stepped(s, kid) && !skipsKid(s, kid)) {
                placeKid(s, kid);
            }
        }
        return closeBlock(s);
    }

    /** kids that take no flow step: floats (placed, or dropped under an
     *  exhausted clamp) and in-flow kids hidden by an exhausted clamp. */
    private boolean skipsKid(Stack s, Box kid) {
        ConstraintSpace cs = s.cs;
        // Under an exhausted, settled clamp floats are dropped and kept only for absolute
        // descendants.
        if (Floats.is(kid) && cs.clamp != null && cs.clamp.left == 0 && !cs.clamp.measuring) {
            kid.clampedOut = true;
            lay.keepAbsOfClamped(kid);
            return true;
        }
        if (Floats.is(kid)) {
            s.floatHere = true;
            // A float before any placed kid at an open top makes the container adjacent to a
            // float, which changes how clearance and margin escape are handled.
            if (!s.placedAny && s.openTop) {
                s.adj = true;
            }
            sizeFloat(kid, s.cw, cs);
            // At the open top the float goes at the current y, since margins there may still
            // escape; elsewhere it goes below the pending collapsed margins.
            putFloat(kid, cs.bfcY + (!s.placedAny && s.openTop ? s.y : s.y + s.pending.value()),
                    cs.bfcX + s.x0, s.cw, cs);
            return true;
        }
        // Once the clamp has no lines left, in-flow kids collapse to zero height at the cursor and
        // emit nothing.
        if (cs.clamp != null && cs.clamp.left == 0 && !cs.clamp.measuring) {
            kid.clampedOut = true;
            kid.x = s.x0;
            kid.y = s.y;
            kid.w = s.cw;
            kid.h = 0;
            kid.frags = List.of();
            kid.through = false;
            kid.escTop = kid.escBottom = Margins.NONE;
            lay.keepAbsOfClamped(kid);
            return true;
        }
        return false;
    }

    private void placeKid(Stack s, Box kid) {
        lay.kidsPlaced++;
        // Decided before placement, because placing the kid changes the cursor state stepsOn
        // reads.
        boolean carry = stepsOn(s);
        float y0 = s.y;
        Margins in = s.pending;
        if (kid.kind != Box.Kind.TEXT && kid.style.isTable()) {
            // Tables are prepared before sizing, since sizing reads the table width.
            lay.tables.prepare(kid);
        }
        sizeKid(s, kid);
        startClearance(s, kid);
        // The room beside floats is searched again every time layoutPasses reports that the kid's
        // real height moved it.
        do {
            if (s.beside) {
                roomBesideFloats(s, kid);
            }
        } while (layoutPasses(s, kid));
        settleKid(s, kid);
        // Cleared empty kids, empty kids that pass margins through, and kids with content each
        // resolve margins differently; only the last can record a step.
        if (kid.through && s.cleared) {
            clearedThrough(s, kid);
        } else if (kid.through) {
            passedThrough(s, kid);
        } else {
            inFlow(s, kid);
            if (carry) {
                recordStep(s, kid, y0, in);
            }
        }
    }

    /** whether the next kid may replay or record a step: after the first
     *  placed kid, with no floats, float adjacency or pending through kids, in
     *  a plain context that has a step key. */
    private boolean stepsOn(Stack s) {
        ConstraintSpace cs = s.cs;
        // Steps are used only with an empty float list and no stretch room or transfer flag, since
        // those change sizing.
        return s.placedAny && !s.adj && s.topThrough == null
                && cs.floats != null && cs.floats.isEmpty()
                && !lay.noXfer && Float.isNaN(lay.stretchRoom)
                && lay.plainContext()
                && key(s) != null;
    }

    /** the step key for this block's context, reusing the box's stored key
     *  when it is the same; null inside a multicol subtree. */
    private KidStep.Key key(Stack s) {
        // The key is computed at most once per block call.
        if (s.keyState != 0) {
            return s.key;
        }
        s.keyState = 2;
        Box b = s.b;
        for (Box p = b; p != null; p = p.parent) {
            if (p.style != null && p.style.multicol()) {
                return null;
            }
        }
        // A stored key equal to the new one is reused, so stepped can compare keys by identity
        // across passes.
        KidStep.Key k = new KidStep.Key(s.cw, s.ch, s.x0, s.cs.pctH, b, s.aligns);
        if (b.stepKey != null && b.stepKey.same(k)) {
            k = b.stepKey;
        } else {
            b.stepKey = k;
        }
        s.key = k;
        s.keyState = 1;
        return k;
    }

    /** replay a recorded step for an unchanged kid: place it at the recorded
     *  gap and carry the recorded margins out. */
    private boolean stepped(Stack s, Box kid) {
        ItemMemo m = kid.memo;
        if (!(m != null && m.step != null && stepsOn(s))) {
            return false;
        }
        KidStep st = m.step;
        // A step is valid only for the same key object, a kid needing no layout in itself or
        // below, the same style and unchanged memo, from this pass or one marked later, and the
        // same incoming margins.
        if (!(st.key == s.key && !kid.needsLayout && !kid.childNeedsLayout
                && !kid.through && kid.showing == null && m.style == kid.style
                && (m.pass == lay.pass || m.later) && m.unchanged(kid)
                && st.in.same(s.pending))) {
            return false;
        }
        // In verification mode the kid is laid for real and compared; the step is not used.
        if (RelayoutCheck.ON) {
            checkStep(s, kid, st);
            return true;
        }
        // Replay: the kid sits at the recorded gap below the cursor and its recorded outgoing
        // margins become pending.
        float y = s.y + st.gap;
        kid.holeH = 0;
        kid.x = st.x;
        kid.y = y;
        s.y = y + kid.h;
        s.pending = st.out;
        s.sealed = false;
        // The argument tells whether the memo came from an earlier pass.
        lay.stepped(m.pass != lay.pass);
        return true;
    }

    /** verification: lay the kid for real and compare its position and the
     *  carried margins with the recorded step, bit for bit. */
    private void checkStep(Stack s, Box kid, KidStep st) {
        float y = s.y + st.gap;
        placeKid(s, kid);
        // Positions and y are compared as raw bits, so any difference, even −0 against 0, counts
        // as a mismatch.
        boolean same = KidStep.bits(kid.y) == KidStep.bits(y)
                && KidStep.bits(kid.x) == KidStep.bits(st.x)
                && s.pending.same(st.out)
                && KidStep.bits(s.y) == KidStep.bits(y + kid.h);
        RelayoutCheck.step(kid, same);
    }

    /** record a reusable step — margins in and out, the gap and the kid's x —
     *  after a first-try, uncleared, non-beside placement of an element whose
     *  size reads only its style. */
    private void recordStep(Stack s, Box kid, float y0, Margins in) {
        ItemMemo m = kid.memo;
        // Steps are recorded only for first-try, uncleared, non-clearing, non-beside placements
        // whose size was either freshly computed or kept, and depends only on style.
        if (!(m != null && s.tries == 1 && !s.cleared && !s.clears && !s.beside
                && (s.keeps || !s.worked)
                && sizeReadsStyleOnly(kid, s.jMode))) {
            return;
        }
        // Split, own-flow, showing and through kids, and kids whose memo shows outgoing effects or
        // viewport reads, are excluded too, as are blocks with floats.
        if (kid.kind != Box.Kind.ELEMENT || kid.splitIn != null || kid.ownFlow >= 0
                || kid.showing != null || kid.through) {
            return;
        }
        if (!m.out.isEmpty() || m.made != null || m.readsView
                || !s.cs.floats.isEmpty()) {
            return;
        }
        // The gap is the incoming margins merged with the kid's escaped top margins plus its top
        // margin, which is how far below the cursor the kid is placed.
        m.step = new KidStep(s.key, in, s.pending,
                in.merge(kid.escTop).add(s.mt).value(), kid.x);
    }

    /** size the current kid: margins, width, the used left edge and the
     *  starting position estimate. */
    private void sizeKid(Stack s, Box kid) {
        Box b = s.b;
        ConstraintSpace cs = s.cs;
        float cw = s.cw;
        float ch = s.ch;
        s.ml = Layout.margin(kid, 3, cw);
        s.mr = Layout.margin(kid, 1, cw);
        s.jMode = justifyMode(b, kid, s.aligns);
        boolean jAligned = s.jMode != 0;
        s.pad = kid.padBase;
        // A stored size may be reused only with no floats, no transfer flag and no stretch room.
        boolean keeps = cs.floats.isEmpty() && !lay.noXfer && Float.isNaN(lay.stretchRoom);
        int views = lay.viewReads;
        // worked is true when the size had to be computed now rather than reused.
        boolean worked = !keeps || kid.memo == null
                || !kid.memo.sizeKept(lay, kid, cs, cw, ch, s.jMode, s.ks);
        s.worked = worked;
        if (worked) {
            size(s.ks, kid, cw, ch, s.ml, s.mr, s.jMode);
        }
        // A computed size is kept for reuse only if computing it read no viewport values.
        s.keeps = keeps && worked && lay.viewReads == views;
        s.sw = s.ks.sw;
        s.kw = s.ks.kw;
        s.defH = s.ks.defH;
        s.tableFit = s.ks.tableFit;
        s.autoL = kid.style.margin[3].isAuto();
        s.autoR = kid.style.margin[1].isAuto();
        // sized means the kid has a specified width or ends narrower than its available width, so
        // margins can place it.
        s.sized = !Float.isNaN(s.sw) || s.kw < cw - s.ml - s.mr - 0.01f;
        s.ml = usedMarginLeft(b, kid, cw, s.sized, s.kw, s.ml, s.mr, s.jMode);
        s.left = s.x0 + s.ml;
        if (jAligned && !s.autoL && !s.autoR) {
            // Explicit justification offsets the kid within the room left by its margins, unless
            // auto margins already place it.
            s.left += Grid.absOffset(b, kid, true, cw - s.ml - s.mr, s.kw);
        }
        s.mt = Layout.margin(kid, 0, cw);
        s.mb = Layout.margin(kid, 2, cw);
        // At the open top the kid starts at the cursor, its margins being free to escape;
        // elsewhere it starts below the pending margins collapsed with its top margin.
        s.est = !s.placedAny && s.openTop ? s.y : s.y + s.pending.valueWith(s.mt);
        s.est0 = s.est;
        s.fmark = cs.floats.size();
        // Element or anonymous-table kids that form their own context must sit beside floats, not
        // under them.
        s.beside = ((kid.kind == Box.Kind.ELEMENT || kid.anonTable)
                && !cs.floats.isEmpty() && Margins.formsContext(kid));
        s.known = 0;
        s.kwFull = s.kw;
        s.tries = 0;
        s.usedBand = null;
    }

    /** clearance: a clearing kid or a planned break floor may push the
     *  estimate below the position its collapsed margins would give. */
    private void startClearance(Stack s, Box kid) {
        ConstraintSpace cs = s.cs;
        s.needPre = Float.NEGATIVE_INFINITY;
        s.cleared = false;
        s.clears = kid.kind == Box.Kind.ELEMENT && !kid.style.absolute
                && (kid.style.clearLeft || kid.style.clearRight);
        float below = breakFloor(cs, kid);
        // Without clearance and without a planned floor, the estimate stands.
        if (!s.clears && below == Float.NEGATIVE_INFINITY) {
            return;
        }
        // reach is where collapsed margins alone would put the kid: past the held margins at the
        // top, else the pending margins with its top margin.
        float reach = s.atTop() ? chainReach(s.pending.add(s.mt), s.held0, true)
                : s.pending.valueWith(s.mt);
        // Clearance is measured from that position in context coordinates, except at the top or
        // next to a float, where it is measured from −infinity.
        float from = !s.atTop() && !s.adj
                ? cs.bfcY + Math.max(s.est, s.y + reach) : Float.NEGATIVE_INFINITY;
        float need = Math.max(s.clears
                ? cs.floats.clearY(kid.style.clearLeft, kid.style.clearRight, from) - cs.bfcY
                : Float.NEGATIVE_INFINITY, below);
        s.needPre = need;
        // Clearance applies when it lies below where margins would put the kid, or whenever the
        // container is adjacent to a float. Example: est 100, needed 140 sets est to 140 and marks
        // the kid cleared.
        if (need > Math.max(s.est, s.y + reach) || s.adj && need > Float.NEGATIVE_INFINITY) {
            s.est = need;
            s.cleared = true;
        }
    }

    /** a kid's planned break floor relative to the formatting context, or -inf
     *  where none is planned. */
    private static float breakFloor(ConstraintSpace cs, Box kid) {
        // Floors are absolute; subtracting the origin and the context offset makes them relative
        // to the current formatting context.
        if (cs.floors != null && !Float.isNaN(cs.floorOrigin)
                && kid.kind != Box.Kind.TEXT && !Floats.is(kid)) {
            Float f = cs.floors.get(kid);
            return f == null ? Float.NEGATIVE_INFINITY : f - cs.floorOrigin - cs.bfcY;
        }
        return Float.NEGATIVE_INFINITY;
    }

    /** find room beside the floats for a kid that avoids them, moving its
     *  estimate down past float edges until it fits or no edge is left. */
    private void roomBesideFloats(Stack s, Box kid) {
        ConstraintSpace cs = s.cs;
        float cw = s.cw;
        float x0 = s.x0;
        // A kid with auto width or a stretch keyword fills whatever room the band leaves.
        boolean fillsRoom = Float.isNaN(s.sw) || Layout.stretchKeyword(kid);
        float bStart;
        float room;
        while (true) {
            // The band height is the specified height, else the height measured so far, at least
            // 0.01, and cut at the next planned floor.
            float bandH = !Float.isNaN(Layout.specH(kid, s.ch))
                    ? Math.max(0.01f, Layout.specH(kid, s.ch))
                    : Math.max(0.01f, s.known);
            bandH = Math.max(0.01f, Math.min(bandH,
                    edgeAfter(cs.bfcY + s.est, bandH, cs) - cs.bfcY - s.est));
            // a negative left margin widens the queried band past the content edge
            float lo = cs.bfcX + x0 + Math.min(0, s.ml);
            float[] band = cs.floats.band(cs.bfcY + s.est, bandH, lo, cs.bfcX + x0 + cw);
            s.usedBand = band;
            // A float intruding from the left moves the start right, but never left of the kid's
            // own margin edge.
            bStart = band[0] > lo + 0.01f ? Math.max(band[0], cs.bfcX + x0 + s.ml)
                    : cs.bfcX + x0 + s.ml;
            room = band[1] - bStart - s.mr;
            float roomAll = band[1] - (band[0] > lo + 0.01f ? band[0] : cs.bfcX + x0);
            boolean autoShare = s.sized && s.autoL;
            // A sized kid with an auto left margin shares the band's room: centred with both
            // margins auto, else pushed right.
            if (autoShare) {
                s.ml = Math.max(0, s.autoR ? (roomAll - s.kw) / 2 : roomAll - s.kw - s.mr);
                bStart = (band[0] > lo + 0.01f ? band[0]
                        : cs.bfcX + x0) + s.ml;
                room = roomAll - s.ml - s.mr;
            }
            float next = cs.floats.nextEdge(cs.bfcY + s.est, bandH);
            if (s.tableFit) {
                // A table that sized itself, or a stretch-width kid, is re-sized to fit the room;
                // stretchRoom is set only while its width is measured.
                s.kw = lay.clampW(kid, lay.tables.width(kid, Float.NaN, room), cw);
            }
            if (Layout.stretchKeyword(kid)) {
                lay.stretchRoom = room;
                try {
                    float w2 = lay.widthOf(kid, cw, room);
                    s.kw = lay.clampW(kid, Float.isNaN(w2) ? room : w2, cw);
                } finally {
                    lay.stretchRoom = Float.NaN;
                }
            }
            // A filling kid moves down only when no room is left; any other kid moves when its
            // width exceeds the room. Either way it moves to the next float edge, which counts as
            // clearance, until no edge remains.
            if (fillsRoom ? room < -0.01f && !Float.isNaN(next)
                    : (autoShare ? s.kw > roomAll + 0.01f
                    : s.kw > room + Math.max(0, s.mr) + 0.01f) && !Float.isNaN(next)) {
                s.est = next - cs.bfcY;
                s.cleared = true;
                continue;
            }
            break;
        }
        if (fillsRoom) {
            // A filling kid takes the room, capped at its full width: full 500 in room 320 gives
            // 320.
            s.kw = Math.max(0, Math.min(s.kwFull, room));
        }
        s.left = bStart - cs.bfcX;
    }

    /** lay the kid out, re-laying once where its clearance changes with its
     *  escaped margins; true when the floats beside it moved it and room must
     *  be found again. */
    private boolean layoutPasses(Stack s, Box kid) {
        ConstraintSpace cs = s.cs;
        float outX = cs.bfcX;
        float outY = cs.bfcY;
        int pass = 0;
        for (;;) {
            if (kid.splitIn != null) {
                // Split kids read their own y during layout, so it is set first.
                kid.y = s.est;
            }
            if (s.tries++ > 0) {
                // Each retry recomputes the definite height, since a move may change its basis.
                s.defH = Layout.specH(kid, HeightQuirks.base(lay, kid, s.ch));
            }
            // The kid is laid at its estimated position in context coordinates and receives the
            // margins heldFor chooses.
            lay.layout(kid, s.kw, s.defH, cs.at(outX + s.left, outY + s.est,
                    heldFor(s.cleared, s.atTop(), s.held0, s.pending, s.mt)));
            // Only an auto-height kid with real height beside floats can have moved: its true band
            // is checked.
            if (s.beside && Float.isNaN(Layout.specH(kid, s.ch)) && kid.h > 0.01f) {
                if (besideMoved(s, kid)) {
                    return true;
                }
            }
            // Clearance is checked again at most once, after the kid's escaped top margins are
            // known; a kid forming its own context escapes none.
            if (pass == 0 && s.needPre > Float.NEGATIVE_INFINITY
                    && !Margins.formsContext(kid)) {
                if (reclear(s, kid)) {
                    pass = 1;
                    continue;
                }
            }
            return false;
        }
    }

    /** after laying a kid beside floats: whether its real height meets a
     *  different band than the one it was sized for, or it no longer fits and
     *  must move below the next float edge — rolling back the floats laid
     *  inside it either way. */
    private boolean besideMoved(Stack s, Box kid) {
        ConstraintSpace cs = s.cs;
        float lo = cs.bfcX + s.x0 + Math.min(0, s.ml);
        float kh = Math.max(0.01f, Math.min(kid.h,
                edgeAfter(cs.bfcY + s.est, kid.h, cs) - cs.bfcY - s.est));
        float[] bb = cs.floats.band(cs.bfcY + s.est, kh, lo, cs.bfcX + s.x0 + s.cw);
        float bs = bb[0] > lo + 0.01f ? Math.max(bb[0], cs.bfcX + s.x0 + s.ml)
                : cs.bfcX + s.x0 + s.ml;
        float nx = cs.floats.nextEdge(cs.bfcY + s.est, kh);
        // If the real height reaches a band of a different width than the one it was sized for,
        // its floats are rolled back and the search runs again with that height.
        if (s.usedBand != null && kh > s.known + 0.01f
                && (bb[0] > s.usedBand[0] + 0.01f
                || bb[1] < s.usedBand[1] - 0.01f)) {
            cs.floats.truncate(s.fmark);
            s.known = kh;
            return true;
        }
        // If the laid kid is wider than the band's room and a float edge lies lower, it moves to
        // that edge and is marked cleared.
        if (kid.w > bb[1] - bs + Math.max(0, s.mr) + 0.01f && !Float.isNaN(nx)
                && nx - cs.bfcY > s.est + 0.01f) {
            cs.floats.truncate(s.fmark);
            s.known = kh;
            s.est = nx - cs.bfcY;
            s.cleared = true;
            return true;
        }
        return false;
    }

    /** re-check clearance against the margins the kid actually escaped; true
     *  when the estimate changed and the kid must be laid out again. */
    private boolean reclear(Stack s, Box kid) {
        // hyp is where the kid's top would land with its escaped margins included.
        float hyp = s.y + chainReach(s.pending.merge(kid.escTop).add(s.mt), s.held0, s.atTop());
        if (s.clears) {
            s.cs.floats.ask(s.cs.bfcY + hyp);
        }
        // Clearance now holds if the needed position lies below hyp, or next to a float; the kid
        // is laid again only when that or the estimate changes, after its floats are rolled back.
        boolean cleared = s.needPre > hyp + 0.001f || s.adj;
        float est = cleared ? s.needPre : s.est0;
        if (cleared == s.cleared && Math.abs(est - s.est) <= 0.001f) {
            return false;
        }
        s.cs.floats.truncate(s.fmark);
        s.est = est;
        s.cleared = cleared;
        return true;
    }

    /** settle the kid after layout: keep its size for reuse, open a hole where
     *  it crosses a floor beside floats, place auto-margined kids of another
     *  writing mode, set its x and add step margins. */
    private void settleKid(Stack s, Box kid) {
        Box b = s.b;
        ConstraintSpace cs = s.cs;
        // A first-try, style-only size is stored with the basis it was computed under.
        if (s.keeps && s.tries == 1 && kid.memo != null
                && sizeReadsStyleOnly(kid, s.jMode)) {
            kid.memo.sized(kid, s.ks, s.cw, s.ch, cs.pctH, s.pad, s.jMode);
        }
        kid.holeH = 0;
        // Holes are opened only without a floor root.
        if (s.beside && cs.floorRoot == null) {
            hole(kid, cs.bfcX + s.left, cs.bfcY + s.est, cs);
        }
        // An auto-width, auto-margined kid in the other writing mode is placed after layout, using
        // its real width.
        if (Float.isNaN(s.sw) && s.autoL && kid.kind == Box.Kind.ELEMENT && kid.ownFlow >= 0
                && (kid.ownFlow == 0) != (cs.frame == 0)) {
            s.left = s.x0 + Math.max(0, s.autoR ? (s.cw - kid.w) / 2 : s.cw - kid.w - s.mr);
        }
        kid.x = s.left;
        // An html kid of aw-document in own flow 1 is placed against the right edge of its margin
        // box.
        if (kid.ownFlow == 1 && "aw-document".equals(b.tag) && "html".equals(kid.tag)) {
            kid.x = s.left + s.cw - s.ml - s.mr - kid.w;
        }
        // BlockStep may add extra top and bottom margins, which take part in collapsing from here
        // on.
        float[] step = BlockStep.margins(kid, s.mt, s.mb);
        if (step != null) {
            s.mt += step[0];
            s.mb += step[1];
        }
    }

    private void clearedThrough(Stack s, Box kid) {
        // an empty kid that was cleared sits at the clearance, its margins below it
        Margins chain = Margins.NONE.merge(kid.escTop).add(s.mt);
        kid.through = false;
        // y is set so that adding the collapsed chain lands back on the clearance; the kid's
        // margins, bottom included, stay pending below it.
        s.y = s.est - chain.value();
        s.pending = chain.add(s.mb);
        kid.y = s.est;
        lay.clamps.clampUnit(kid, s.b, s.est, s.mb, s.cw, s.cs);
        s.topThrough = null;
        s.placedAny = true;
        s.sealed = true;
        s.adj = false;
    }

    private void passedThrough(Stack s, Box kid) {
        // zero-sized kid passed its leading margins up through the empty chain
        s.pending = s.pending.merge(kid.escTop).add(s.mt);
        // The kid sits at the collapsed chain's position, and its tail is how much its bottom
        // margin added to the chain.
        kid.y = s.y + s.pending.value();
        lay.clamps.clampUnit(kid, s.b, s.y, s.mb, s.cw, s.cs);
        float chainBefore = s.pending.value();
        s.pending = s.pending.add(s.mb);
        kid.throughTail = s.pending.value() - chainBefore;
        // At the open top the kid stays at the cursor until a real kid or closeBlock fixes where
        // the escaped margins end.
        if (s.atTop()) {
            if (s.topThrough == null) {
                s.topThrough = new ArrayList<>();
            }
            s.topThrough.add(kid);
            kid.y = s.y;
        }
        if (s.atTop() && kid.adjFloat) {
            s.adj = true;
        }
        // Floats laid inside the kid move with it, except at an open top before any kid is placed.
        if (s.placedAny || !s.openTop) {
            shiftFloats(s.fmark, kid.y - s.est, s.cs);
        }
    }

    /** kid contributes layout: resolve the chain's top edge — cleared, escaping
     *  through the parent's top, or between two real margins — seat the kid and
     *  carry its bottom margin forward. */
    private void inFlow(Stack s, Box kid) {
        ConstraintSpace cs = s.cs;
        s.pending = s.pending.merge(kid.escTop).add(s.mt);
        // A cleared kid sits at its clearance, and the margins above it are dropped.
        if (s.cleared) {
            s.y = s.est;
            s.pending = Margins.NONE;
        } else if (!s.atTop() || (s.clears && s.floatHere
                && cs.floats.clearY(kid.style.clearLeft, kid.style.clearRight, cs.bfcY)
                > cs.bfcY)) {
            s.y += s.pending.value();
            if (s.topThrough != null) {
                for (Box t : s.topThrough) {
                    t.y = s.y;
                }
            }
        } else {
            s.escaped = s.pending;
        }
        s.topThrough = null;
        kid.y = s.y;
        // Floats laid inside the kid follow it from its estimate to its final y.
        shiftFloats(s.fmark, kid.y - s.est, cs);
        s.y += kid.h;
        lay.clamps.clampUnit(kid, s.b, s.y, s.mb, s.cw, cs);
        s.placedAny = true;
        s.sealed = false;
        s.adj = false;
        // Only the kid's bottom-escaped margins and its own bottom margin carry on to the next
        // kid.
        s.pending = kid.escBottom.add(s.mb);
    }

    private float closeBlock(Stack s) {
        Box b = s.b;
        b.adjFloat = s.adj;
        // A container with no real kids passes its pending margins up as its top margins and takes
        // no height.
        if (passesThrough(s)) {
            b.through = true;
            b.escTop = s.pending;
            return 0;
        }
        // With only empty kids at an open top, their margins escape through the top; otherwise the
        // empty top kids sit below the pending margins.
        if (!s.placedAny && s.openTop && s.topThrough != null) {
            s.escaped = s.pending;
            s.pending = Margins.NONE;
        } else if (s.topThrough != null) {
            for (Box t : s.topThrough) {
                t.y = s.y + s.pending.value();
            }
        }
        float y = s.y;
        // Trailing margins escape through an open bottom unless the last kid was cleared through;
        // otherwise they count in the height.
        if (s.placedAny && s.openBottom && !s.sealed) {
            b.escBottom = s.pending;
        } else {
            y += s.pending.value();
        }
        b.escTop = s.escaped;
        if (b.anonPair && RubyRows.rowAt(b) >= 0) {
            // A ruby pair lays its rows and its height comes from them.
            y = b.contentTop() + lay.rubyRows.place(b, s.cw, Float.NaN, Float.NaN);
        }
        edgeBaselines(b, s.cw);
        return (y - b.contentTop());
    }

    private static boolean passesThrough(Stack s) {
        Box b = s.b;
        // An explicit 0px height without a sizing entry counts as auto for passing through.
        boolean zeroH = b.heightLen().unit() == Length.Unit.PX
                && b.heightLen().resolve(Float.NaN) == 0 && b.style.sizing[3] == null;
        // Only a plain element with open top and bottom, no min-height and nothing placed can pass
        // through, and only when every kid passes through, floats or is absolutely positioned.
        if (s.placedAny || !s.plain || !(s.autoH || zeroH) || !s.noMin
                || !s.openTop || b.pad(2) + b.border(2) != 0) {
            return false;
        }
        if (b.style.containSize && b.style.intrinsicH > 0 && s.autoH) {
            return false;
        }
        for (Box k : b.kids) {
            if (!k.through && !Floats.is(k)
                    && (k.kind != Box.Kind.ELEMENT || !k.style.absolute)) {
                return false;
            }
        }
        return true;
    }

    /** last and first baselines from the edge in-flow kids: through, floated
     *  and layout-contained kids are skipped; for the last baseline the first
     *  ruby base with a baseline takes precedence. */
    private static void edgeBaselines(Box b, float cw) {
        outer:
        for (int i = b.kids.size() - 1; i >= 0; i--) {
            Box kid = b.kids.get(i);
            // An edge kid in the same writing-mode axis contributes its margin-box bottom as the
            // baseline.
            boolean edge = LineFinisher.edgeBaseline(kid)
                    && (kid.style.wmode == 0) == (b.style.wmode == 0);
            if (kid.through || Floats.is(kid) || kid.style.containLayout
                    || Float.isNaN(kid.lastBase) && !edge) {
                continue;
            }
            b.lastBase = kid.y + (edge
                    ? kid.h + Layout.margin(kid, 2, cw)
                    // a scroll container's baseline past its border edge falls back to that edge
                    : kid.style.scrollContainer() && kid.lastBase > kid.h
                    ? kid.h : kid.lastBase);
            // For the last baseline the first ruby base with a baseline takes precedence over the
            // last kid.
            for (Box rb : b.kids) {
                if (rb.rubyBase && !Float.isNaN(rb.lastBase)) {
                    b.lastBase = rb.y + rb.lastBase;
                    break;
                }
            }
            break outer;
        }
        for (Box kid : b.kids) {
            // A scroll container with no first baseline, or one past its bottom, uses its bottom
            // edge.
            float base = kid.style.scrollContainer() && (Float.isNaN(kid.firstBase)
                    || kid.firstBase > kid.h) ? kid.h : kid.firstBase;
            if (kid.through || Floats.is(kid) || kid.style.containLayout || Float.isNaN(base)) {
                continue;
            }
            b.firstBase = kid.y + base;
            return;
        }
    }

    /** RTL mirror of placed in-flow children: reflect each kid's x across the
     *  content box, and for row lanes mirror its area span as well. */
    private static void mirrorKids(Box b, float cw) {
        float l = b.contentLeft();
        for (Box k : b.kids) {
            // Text, floats and out-of-flow kids keep their positions.
            if (k.kind == Box.Kind.TEXT || Floats.is(k) || k.style.position.outOfFlow()) {
                continue;
            }
            // x reflects across the content box: left 10, cw 200, x 20, w 50 gives 20 + 200 − 20 −
            // 50 = 150, so the 10 units left of the kid become 10 units right of it.
            k.x = 2 * l + cw - k.x - k.w;
            // Row lanes also reflect the kid's area span within the content width.
            if (!Float.isNaN(k.areaS) && b.style.lanes && !b.lanesCol) {
                float s0 = k.areaS;
                k.areaS = cw - k.areaE;
                k.areaE = cw - s0;
            }
        }
    }

}
