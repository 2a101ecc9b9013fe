/*
 * Recomputes computed styles over a box tree in two ways. recalc(Box, Style) restyles a whole
 * subtree: it strips generated kids, sets each box's style, applies content replacement and pseudo
 * styles, then descends. recalc(Instance, Style) walks instances and restyles only those whose own
 * or inherited dirty bits ask for it, collecting a Restyled record for each changed instance. Both
 * hold ancestors for the whole walk and enter and leave each element as an ancestor around its
 * children, while bb.hidden and bb.targetGroups count enclosing display:none and
 * scroll-target-group boxes. takeLists hands out selects whose options were touched.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Content;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.ImageSets;
import dev.calbevel.armaweave.css.Resize;
import dev.calbevel.armaweave.css.ShareKey;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

final class StyleRecalc {

    /**
     * Shared builder that supplies lookup and compute and holds the hidden, targetGroups and
     * restyled counters that both walks raise and lower.
     */
    private final BoxBuilder bb;
    /**
     * The values 1, 2 and 4 match the pseudo mask restyle reports: before, after, and everything
     * else (marker, first-line, first-letter).
     */
    static final int BEFORE = 1;
    static final int AFTER = 2;
    static final int OTHER = 4;

    StyleRecalc(BoxBuilder bb) {
        this.bb = bb;
    }

    /**
     * Boxes bb.kept reports are left alone entirely, and the ancestor hold is dropped in finally
     * so an exception mid-walk can't leave it held.
     */
    void recalc(Box box, Style parent) {
        if (bb.kept(box)) {
            return;
        }
        Style.holdAncestors();
        try {
            recalcHeld(box, parent);
        } finally {
            Style.dropAncestors();
        }
    }

    private void recalcHeld(Box box, Style parent) {
        // When watches exist, the source element is recorded as styled in this pass; boxes without
        // a source are skipped.
        if (bb.watchesHas() && box.source != null) {
            bb.styledNow.add(box.source);
        }
        // Generated kids from the previous pass are removed first so stale generated boxes don't
        // survive into the new one.
        strip(box);
        Instance in = box.inst;
        // A kept style is reused once; the flag is cleared so the next recalc computes afresh, and
        // stored also makes kids() skip pseudo styles.
        boolean stored = in.keepStyle && in.style != null;
        in.keepStyle = false;
        box.setStyle(stored ? in.style : styleOf(box, parent, BoxBuilder.CACHED));
        // SVG content lives in svgKids, not kids, so it is restyled separately under this box's
        // new style.
        if (box.svgKids != null) {
            svgRestyle(box.svgKids, box.style);
        }
        // Content replacement may clear kids, so numbering must come after it.
        replaceByContent(box);
        List<Box> elements = new ArrayList<>();
        for (Box kid : box.kids) {
            if (kid.kind == Box.Kind.ELEMENT) {
                elements.add(kid);
            }
        }
        // Only element kids are passed to number, in document order.
        BoxBuilder.number(elements);
        kids(box, stored);
    }

    /**
     * Details slots use the details-content pseudo style, others bb.lookup. Each override
     * recomputes with declarations appended after the element's own style attribute: an img styled
     * as a table column or column group gets display:inline, a resizable box with a user-dragged
     * size gets px width and/or height, and a content value that is a single gradient gets the
     * gradientFill declarations.
     */
    Style styleOf(Box box, Style parent, int how) {
        Style s = box.detailsSlot ? slotStyle(box, parent) : bb.lookup(box, parent, how);
        if (box.kind == Box.Kind.ELEMENT && box.tag.equals("img")
                && (s.isTableColumn() || s.isColumnGroup())) {
            String own = box.attrs.get("style");
            s = bb.compute(box.inst, parent, bb.sheet,
                    (own == null ? "" : own + ";") + "display: inline", bb.media);
        }
        // Example: a dragged size {120, 80} with resize vertical appends only height: 80.0px;
        // horizontal appends only width: 120.0px; other values append both.
        float[] dragged = s.resize == Resize.NONE ? null : bb.state.userSize(box.key);
        if (dragged != null) {
            String inline = box.attrs.get("style");
            String size = (s.resize == Resize.VERTICAL ? "" : "width: " + dragged[0] + "px;")
                    + (s.resize == Resize.HORIZONTAL ? "" : "height: " + dragged[1] + "px;");
            String sized = (inline == null ? "" : inline + ";") + size;
            s = bb.moved(box, bb.compute(box.inst, parent, bb.sheet, sized, bb.media), parent, sized, null);
        }
        // place=false keeps replacement from writing srcDensity while only the style is being
        // decided.
        Content.Item r = replacement(box, s, false);
        if (r != null && r.kind() == Content.Kind.GRADIENT) {
            String inline = box.attrs.get("style");
            String filled = (inline == null ? "" : inline + ";") + BoxBuilder.gradientFill(r.a());
            s = bb.moved(box, bb.compute(box.inst, parent, bb.sheet, filled, bb.media), parent, filled, null);
        }
        return s;
    }

    /**
     * pseudo uses the 1, 2, 4 mask; before and after are the previous pseudo styles; svg is 1 when
     * an SVG descendant's values changed and 2 when a foreignObject needs layout; viewed is true
     * when the box showed a style that was neither old nor a view of it.
     */
    record Restyled(Instance inst, Style old, Style now, int pseudo,
                    Style before, Style after, int svg, boolean viewed) {
    }

    /**
     * Selects with a listModel whose option or optgroup instances were dirty but skipped by visit,
     * held without duplicates until takeLists drains them.
     */
    private final List<Box> lists = new ArrayList<>();

    /**
     * Records come out parents before their kids, and a details slot's record comes before its
     * owner's.
     */
    List<Restyled> recalc(Instance root, Style parent) {
        List<Restyled> out = new ArrayList<>();
        Style.holdAncestors();
        try {
            visit(root, parent, 0, out);
        } finally {
            Style.dropAncestors();
        }
        return out;
    }

    private void visit(Instance i, Style parent, int inherited, List<Restyled> out) {
        // The flags are cleared before any work so they count as consumed even on the early
        // returns.
        int bits = i.dirty | inherited;
        boolean below = i.childNeedsStyle;
        i.dirty = 0;
        i.childNeedsStyle = false;
        Box box = i.box;
        // An instance with no box, a box owned by another instance, or an unstyled box (unless bit
        // 2 was inherited) is not restyled; a dirty option there still queues its select, and
        // flagged descendants are cleared.
        if (box == null || box.inst != i || box.style == null && (inherited & Instance.RESTYLE_SUBTREE) == 0) {
            if ((bits != 0 || below) && box != null) {
                listRestyled(box);
            }
            if (below) {
                clear(i);
            }
            return;
        }
        // SVG descendants are not visited as instances, so RECASCADE makes restyle run svgRestyle over
        // svgKids instead.
        if (below && box.svgKids != null) {
            bits |= Instance.RECASCADE;
        }
        // kids is the mask pushed to every child: RESTYLE_SUBTREE passes down, plus whatever restyle returns
        // from StyleDifference.kids; READERS itself is not passed on but gives RECASCADE to each child
        // whose current style readsParent.
        int kids = (bits & Instance.RESTYLE_SUBTREE) != 0 ? Instance.RESTYLE_SUBTREE : 0;
        if (bits != 0) {
            kids |= restyle(i, parent, bits, out);
        }
        // Nothing to walk when no descendant is flagged and nothing was pushed, or when there are
        // no children.
        if (!below && kids == 0 || i.kids.isEmpty()) {
            return;
        }
        // Kids of a dropped or SVG box are never visited; their pending flags are only cleared.
        if (box.stylesDropped || box.svgKids != null) {
            clear(i);
            return;
        }
        Style up = i.style != null ? i.style : box.style;
        boolean none = up.isNone();
        boolean group = targetGroup(box, up);
        // The counters are raised around the children so lookups below see a display:none or
        // scroll-target-group ancestor, and lowered after.
        if (none) {
            bb.hidden++;
        }
        if (group) {
            bb.targetGroups++;
        }
        Style.enterAncestor(i);
        for (Instance k : i.kids) {
            int kb = kids & ~StyleDifference.READERS;
            if ((kids & StyleDifference.READERS) != 0
                    && k.box != null && k.box.style != null
                    && readsParent(k.box.style)) {
                kb |= Instance.RECASCADE;
            }
            // parentOf lets a child under a details slot inherit from the slot's style instead of
            // up.
            visit(k, parentOf(k, up), kb, out);
        }
        Style.leaveAncestor(i);
        if (group) {
            bb.targetGroups--;
        }
        if (none) {
            bb.hidden--;
        }
    }

    /**
     * A style that can't be shared, or that animates, is treated as depending on its parent and
     * redone under READERS.
     */
    private static boolean readsParent(Style s) {
        return !ShareKey.shareable(s) || s.animates() || s.animated;
    }

    /**
     * An option sits under a select or under an optgroup inside one; only a select with a
     * listModel is queued.
     */
    private void listRestyled(Box box) {
        if ("option".equals(box.tag) || "optgroup".equals(box.tag)) {
            Box select = box.parent;
            if (select != null && "optgroup".equals(select.tag)) {
                select = select.parent;
            }
            if (select != null && select.listModel != null && !lists.contains(select)) {
                lists.add(select);
            }
        }
    }

    /**
     * An empty queue returns the immutable empty list; otherwise a copy is returned and the queue
     * reset.
     */
    List<Box> takeLists() {
        if (lists.isEmpty()) {
            return List.of();
        }
        List<Box> out = new ArrayList<>(lists);
        lists.clear();
        return out;
    }

    /**
     * Recurses only into kids whose childNeedsStyle was set.
     */
    private static void clear(Instance i) {
        for (Instance k : i.kids) {
            boolean below = k.childNeedsStyle;
            k.dirty = 0;
            k.childNeedsStyle = false;
            if (below) {
                clear(k);
            }
        }
    }

    /**
     * Anonymous wrappers are skipped to reach the real parent box; if that is a details slot, its
     * style wins.
     */
    private static Style parentOf(Instance k, Style up) {
        Box b = k.box == null ? null : k.box.parent;
        while (b != null && b.kind == Box.Kind.ANONYMOUS) {
            b = b.parent;
        }
        return b != null && b.detailsSlot ? b.style : up;
    }

    /**
     * Recomputes one instance's style and pseudo styles, compares them with what it had, and
     * appends a Restyled record only if something changed. Returns the mask for its children from
     * StyleDifference.kids, or 0 when the main style is unchanged.
     */
    private int restyle(Instance i, Style parent, int bits, List<Restyled> out) {
        Box box = i.box;
        bb.restyled++;
        if (bb.watchesHas() && box.source != null) {
            bb.styledNow.add(box.source);
        }
        Style old = i.style;
        Style ob = i.before;
        Style oa = i.after;
        Style om = i.marker;
        Style ofl = i.firstLineSelf;
        boolean obm = i.beforeMatched;
        boolean oam = i.afterMatched;
        String omi = i.markerInline;
        // how is 1 when bit 1 or 2 is dirty, otherwise 2; bits 4 or 16 alone give 2.
        int how = (bits & 3) != 0 ? BoxBuilder.MATCH : BoxBuilder.CASCADE;
        Style fresh = styleOf(box, parent, how);
        // An equal fresh style is discarded so the old object stays, keeping identity comparisons
        // such as pseudoStand's working.
        boolean same = old != null && StyleDifference.same(old, fresh);
        Style now = same ? old : fresh;
        boolean viewed = box.style != old
                && (old == null || box.style == null || !box.style.viewOf(old));
        if (!same || box.style == null) {
            box.setStyle(now);
        }
        int svg = 0;
        if (box.svgKids != null) {
            // layoutDirty is saved and cleared so only this svgRestyle's foreignObject changes are
            // seen, then restored; 2 overrides 1.
            boolean was = bb.layoutDirty;
            bb.layoutDirty = false;
            if (svgRestyle(box.svgKids, now, 1)) {
                svg = 1;
            }
            if (bb.layoutDirty) {
                svg = 2;
            }
            bb.layoutDirty = was;
        }
        int pseudo = 0;
        boolean shown = bb.hidden == 0 && box.kind == Box.Kind.ELEMENT && !now.isNone();
        if (shown) {
            Style view = box.style;
            // Pseudo lookups run against now, then the box's previous view is put back.
            box.layoutStyle(now);
            // Pseudo styles are redone in full unless pseudoStand allows redoing only the
            // non-shareable ones.
            pseudoStyles(box, !pseudoStand(bits, old, now));
            box.layoutStyle(view);
            // kept swaps an equal new pseudo style back to the old object, so the identity checks
            // below report no change.
            i.before = kept(ob, i.before);
            i.after = kept(oa, i.after);
            i.marker = kept(om, i.marker);
            i.firstLineSelf = kept(ofl, i.firstLineSelf);
            // Example: a new ::before equal to the old gives back ob, so bit 1 stays clear unless
            // beforeMatched flipped.
            pseudo = (i.before != ob || obm != i.beforeMatched ? BEFORE : 0)
                    | (i.after != oa || oam != i.afterMatched ? AFTER : 0)
                    | ((i.marker != om || i.firstLineSelf != ofl || !Objects.equals(omi, i.markerInline)) ? OTHER : 0);
        } else if (!shown && (ob != null || oa != null || om != null || ofl != null || obm || oam || omi != null)) {
            i.firstLineSelf = null;
            i.marker = null;
            i.after = null;
            i.before = null;
            i.afterMatched = false;
            i.beforeMatched = false;
            i.markerInline = null;
            pseudo = (ob == null && !obm ? 0 : BEFORE) | (oa == null && !oam ? 0 : AFTER)
                    | (om == null && ofl == null && omi == null ? 0 : OTHER);
        }
        // Details-slot kids inherit from now, so they are recomputed here and get their own record
        // with no pseudo or svg bits.
        for (Box k : box.kids) {
            if (!k.detailsSlot) {
                continue;
            }
            Style was = k.style;
            Style slot = slotStyle(k, now);
            if (was != null && StyleDifference.same(was, slot)) {
                continue;
            }
            k.setStyle(slot);
            out.add(new Restyled(k.inst, was, slot, 0, null, null, 0, false));
        }
        // First-letter changes join OTHER only if it isn't already set, the sheet has first-letter
        // rules, the box is within LetterReach and the letter changed.
        if ((pseudo & OTHER) == 0 && bb.hasFirstLetter && box.kind == Box.Kind.ELEMENT
                && LetterReach.holds(box) && ApplyDifference.letterChanged(bb, box, !same)) {
            pseudo |= OTHER;
        }
        if (same && pseudo == 0 && svg == 0) {
            return 0;
        }
        out.add(new Restyled(i, old, now, pseudo, ob, oa, svg, viewed));
        return same ? 0 : StyleDifference.kids(bb, old, fresh);
    }

    private boolean svgRestyle(List<Box> kids, Style parent) {
        return svgRestyle(kids, parent, 0);
    }

    /**
     * Element kids go through bb.lookup and other kids take the parent's style, after numbering
     * the element kids. Returns true if any element below got a new style or one differing in
     * value; a changed foreignObject or a change under it sets bb.layoutDirty.
     */
    private boolean svgRestyle(List<Box> kids, Style parent, int how) {
        List<Box> elements = new ArrayList<>();
        for (Box kid : kids) {
            if (kid.kind == Box.Kind.ELEMENT) {
                elements.add(kid);
            }
        }
        BoxBuilder.number(elements);
        boolean changed = false;
        for (Box kid : kids) {
            if (kid.kind != Box.Kind.ELEMENT) {
                kid.setStyle(parent);
                continue;
            }
            Style old = kid.style;
            kid.setStyle(bb.lookup(kid, parent, how));
            changed |= old == null || !old.sameValues(kid.style);
            // A nested svg's own svgKids are followed, otherwise its plain kids.
            boolean below = svgRestyle(kid.svgKids != null ? kid.svgKids : kid.kids, kid.style, how);
            if ("foreignObject".equals(kid.tag)
                    && (below || old == null || !old.sameValues(kid.style))) {
                bb.layoutDirty = true;
            }
            changed |= below;
        }
        return changed;
    }

    /**
     * Only a bits value of exactly 16 on a visible old style at the same viewport qualifies; then
     * the style must be the same object or have the same parent token.
     */
    private boolean pseudoStand(int bits, Style old, Style now) {
        if (bits == Instance.RESTYLE_ANIMATION && old != null && !old.isNone() && old.viewportAt == now.viewportAt) {
            return old == now || bb.styles.parentToken(old, bb.sheet) == bb.styles.parentToken(now, bb.sheet);
        }
        return false;
    }

    /**
     * Null or shareable pseudo styles need no redo in a partial pseudoStyles pass.
     */
    private static boolean ownOnly(Style s) {
        return s == null || ShareKey.shareable(s);
    }

    /**
     * Example: distinct old and now that StyleDifference.same accepts return old; a null or the
     * same object returns now.
     */
    private static Style kept(Style old, Style now) {
        return old != null && now != null && old != now && StyleDifference.same(old, now)
                ? old : now;
    }

    /**
     * True only outside hidden subtrees, for elements, when bb.scrollParts is on and the property
     * is auto.
     */
    private boolean targetGroup(Box box, Style s) {
        return bb.hidden == 0
                && box.kind == Box.Kind.ELEMENT && bb.scrollParts
                && BoxBuilder.prop(s, "scroll-target-group").equals("auto");
    }

    /**
     * A display:none box with a parent, other than svg or a box holding svg, drops its subtree's
     * styles instead of being walked. Otherwise pseudo styles are computed unless the style was
     * stored, text kids take the computed style, and other kids recurse through recalc.
     */
    private void kids(Box box, boolean stored) {
        Style up = box.computed();
        boolean none = up.isNone();
        // A none box that holds svg is still walked, with hidden raised, rather than dropped.
        box.stylesDropped = none && box.parent != null
                && !"svg".equals(box.tag) && !SvgFixup.holdsSvg(box);
        if (box.stylesDropped) {
            drop(box);
            return;
        }
        if (none) {
            bb.hidden++;
        }
        boolean group = targetGroup(box, up);
        if (group) {
            bb.targetGroups++;
        }
        if (bb.hidden == 0 && box.kind == Box.Kind.ELEMENT && !stored) {
            pseudoStyles(box, true);
        }
        boolean element = box.kind == Box.Kind.ELEMENT;
        if (element) {
            Style.enterAncestor(box.inst);
        }
        for (Box kid : box.kids) {
            if (kid.kind == Box.Kind.TEXT) {
                kid.setStyle(up);
                continue;
            }
            recalc(kid, up);
        }
        if (element) {
            Style.leaveAncestor(box.inst);
        }
        if (group) {
            bb.targetGroups--;
        }
        if (none) {
            bb.hidden--;
        }
    }

    /**
     * Resets the container-query fields and clears styles on every kid, visible or hidden,
     * recursively.
     */
    private void drop(Box box) {
        box.inst.cqEnv = 0L;
        box.inst.cqGen = 0;
        for (Box k : box.kids) {
            dropAt(k);
        }
        if (box.hiddenKids != null) {
            for (Box k : box.hiddenKids) {
                dropAt(k);
            }
        }
    }

    private void dropAt(Box k) {
        if (bb.kept(k)) {
            return;
        }
        // Descendants lose their style and pseudo styles; only the top box keeps stylesDropped
        // set.
        k.setStyle(null);
        k.stylesDropped = false;
        Instance i = k.inst;
        i.firstLineSelf = null;
        i.marker = null;
        i.after = null;
        i.before = null;
        i.afterMatched = false;
        i.beforeMatched = false;
        strip(k);
        drop(k);
    }

    /**
     * With all false, only slots whose current style is not shareable are redone. beforeMatched
     * and afterMatched record a matching rule even when it makes no box. A change in containerUses
     * during these calls marks the instance as reading its container.
     */
    private void pseudoStyles(Box box, boolean all) {
        Instance inst = box.inst;
        int containerUses = bb.units.containerUses();
        if (all || !ownOnly(inst.marker)) {
            inst.marker = bb.generatedBoxes.markerStyle(box);
        }
        boolean redoBefore = all || !ownOnly(inst.before);
        boolean redoAfter = all || !ownOnly(inst.after);
        if (redoBefore) {
            Style before = bb.generatedBoxes.pseudoStyle(box, "before");
            inst.beforeMatched = before != null;
            inst.before = makesBox(before) ? before : null;
        }
        if (redoAfter) {
            Style after = bb.generatedBoxes.pseudoStyle(box, "after");
            inst.afterMatched = after != null;
            inst.after = makesBox(after) ? after : null;
        }
        if (all || !ownOnly(inst.firstLineSelf)) {
            inst.firstLineSelf = firstLine(box, inst);
        }
        if (bb.units.containerUses() != containerUses) {
            inst.readsContainer = true;
        }
    }

    /**
     * Only non-generated, non-ruby boxes that are block-level or atomic inline and not table, flex
     * or grid get a first-line style; a computed none yields null.
     */
    private Style firstLine(Box box, Instance inst) {
        if (bb.hasFirstLine && bb.lineNamed(box) && !box.generated && !box.style.isNone()
                && box.style.rubyRole == null
                && (!box.style.isInlineLevel() || box.atomicInline()) && !box.style.isTable()
                && !box.style.isFlex() && !box.style.isGrid()) {
            Style fl = bb.compute(inst, box.style, bb.sheet, null, bb.media, "first-line");
            return fl.isNone() ? null : fl;
        }
        return null;
    }

    /**
     * Example: content " none " trims to none and makes no box; a quoted string does.
     */
    static boolean makesBox(Style ps) {
        if (ps == null || ps.isNone()) {
            return false;
        }
        String c = BoxBuilder.prop(ps, "content").trim();
        return !c.equalsIgnoreCase("normal") && !c.equalsIgnoreCase("none");
    }

    /**
     * The details-content style comes from the owner; an inline result is recomputed with
     * display:block appended.
     */
    private Style slotStyle(Box slot, Style parent) {
        Box owner = slot.parent;
        Style ps = bb.compute(owner.inst, parent, bb.sheet, null, bb.media, "details-content");
        return ps.display == Display.INLINE && !ps.isNone()
                ? bb.compute(owner.inst, parent, bb.sheet, "display: block", bb.media, "details-content")
                : ps;
    }

    /**
     * Anonymous wrappers are searched too, since they can hold generated kids.
     */
    private static void strip(Box box) {
        box.kids.removeIf(kid -> kid.generated);
        for (Box k : box.kids) {
            if (k.kind == Box.Kind.ANONYMOUS) {
                strip(k);
            }
        }
    }

    /**
     * replacedSrc is reset first so a removed replacement clears it; only a url sets it, while a
     * url or gradient clears the kids.
     */
    private void replaceByContent(Box box) {
        box.replacedSrc = null;
        Content.Item r = replacement(box, box.style, true);
        if (r == null) {
            return;
        }
        if (r.kind() == Content.Kind.URL) {
            box.replacedSrc = r.a();
        }
        box.kids.clear();
    }

    /**
     * An image-set is narrowed to one image for the media scale (1 when the scale isn't positive),
     * and place records its resolution. Only values that look like url, filter(url, a gradient or
     * cross-fade are parsed, and exactly one parsed item is required.
     */
    private Content.Item replacement(Box box, Style s, boolean place) {
        if (box.kind != Box.Kind.ELEMENT || s.isNone() || s.display == Display.CONTENTS) {
            return null;
        }
        String c = BoxBuilder.prop(s, "content").trim();
        if (c.regionMatches(true, 0, "image-set(", 0, 10)) {
            ImageSets.Pick pick = ImageSets.pick(c,
                    bb.state.media().scale() > 0 ? bb.state.media().scale() : 1f);
            if (pick != null && !pick.image().equals("none")) {
                c = pick.image();
                if (place) {
                    box.srcDensity = pick.res();
                }
            }
        }
        List<Content.Item> items = !c.startsWith("url(") && !c.startsWith("filter(url(")
                && !c.contains("-gradient(") && !c.regionMatches(true, 0, "cross-fade(", 0, 11)
                        ? null : Content.parse(c);
        if (items == null || items.size() != 1) {
            return null;
        }
        Content.Kind k = items.get(0).kind();
        return k == Content.Kind.URL || k == Content.Kind.GRADIENT ? items.get(0) : null;
    }
}
