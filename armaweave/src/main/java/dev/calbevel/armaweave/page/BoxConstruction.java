/*
 * Builds a box subtree depth first. construct handles one box in three steps: before enters
 * counters and adds the marker, ::before and scroll marker group; kids walks the children,
 * recursing into elements and handling text, first letters and run-ins; after adds ::after and
 * scroll parts and leaves counters. The kept boxes then replace the box's children and the box is
 * normalized. bb.hidden counts enclosing display:none boxes, so generated content is only made for
 * shown elements. Marker groups and their scrollers are parallel stacks. constructAll puts every
 * run-in's style attribute back once the whole tree is built.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** Structural construction for the box builder: the recursive descent that builds
 * kept children, generated boxes, markers, first letters, scroll marker groups and
 * run-ins, and normalizes the built subtree. State shared with the rest of box
 * building lives in BoxBuilder and is reached through {@code bb}. */
final class BoxConstruction {
    /**
     * Shared builder state: counters, generated boxes, first letters, scroll controls, and the
     * hidden and quote depths.
     */
    private final BoxBuilder bb;

    /** The scroll markers collected for each open scroll marker group. */
    private final ArrayDeque<List<Box>> markerGroups = new ArrayDeque<>();
    /** The scrollers those groups belong to. */
    private final ArrayDeque<Box> markerScrollers = new ArrayDeque<>();
    /** Whether the element being built handles its scroll parts, and whether it
     * pushed a marker group. */
    private boolean ownGroup;
    private boolean groupPushed;
    /** The run-in being restyled and rebuilt, which does not enter or leave its
     * counters again. */
    private Box runInAgain;
    /** Every run-in whose style attribute was overridden, mapped to its computed style
     * and original style attribute, restored once construction is over. */
    private final Map<Box, Object[]> ranIns = new IdentityHashMap<>();

    BoxConstruction(BoxBuilder bb) {
        this.bb = bb;
    }

    /** Constructs the tree, then restores the run-ins' styles. */
    void constructAll(Box box) {
        // Restoring inside finally puts the original style attributes back even when construction
        // throws.
        try {
            construct(box);
        } finally {
            // Each entry holds the computed style at index 0 and the original attribute, possibly
            // null, at index 1.
            for (Map.Entry<Box, Object[]> e : ranIns.entrySet())
                usedOnly(e.getKey(), (Style) e.getValue()[0], (String) e.getValue()[1]);
            ranIns.clear();
        }
    }

    /** Builds the children of a box, including its generated boxes, and normalizes it. */
    void construct(Box box) {
        // Boxes the construction pass keeps are counted and not rebuilt.
        if (bb.constructionPass.kept(box)) { bb.liveKeptBoxes++; return; }
        if (box.stylesDropped) { box.hiddenSvg = null; return; }
        if (box.kind == Box.Kind.ELEMENT && "img".equals(box.tag)) AltText.construct(bb, box);
        List<Box> kept = new ArrayList<>();
        boolean none = box.style.isNone();
        // Must balance the decrement below. Example: a none box inside another none box gives
        // hidden 2, and builtShown is false for both and their descendants.
        if (none) bb.hidden++;
        box.builtShown = bb.hidden == 0;
        // Only shown elements get generated content
        boolean live = box.builtShown && box.kind == Box.Kind.ELEMENT;
        boolean markerOpen = false;
        // Quote depth before the element, restored in after when contain: style applies.
        int quotes = bb.quoteDepth;
        if (live) markerOpen = before(box, kept);
        // With no first-letter rule, lettered starts true and the letter search is skipped.
        boolean lettered = !bb.hasFirstLetter;
        // A ::before box may hold the first letter
        if (!lettered && live && LetterReach.holds(box)) {
            for (Box k : kept)
                if (k.generated && "::before".equals(k.tag)) lettered = bb.firstLetter.letterIn(box, k);
        }
        // The flags before just set for this box are saved in locals, because the children's
        // before calls overwrite the fields.
        boolean ownGroup0 = ownGroup;
        boolean pushed0 = groupPushed;
        ownGroup = false;
        kids(box, kept, live, lettered);
        if (live) after(box, kept, ownGroup0, pushed0, markerOpen, quotes);
        if (none) bb.hidden--;
        SvgFixup.noteHidden(box);
        box.kids.clear();
        // contain content-hidden drops every kept child, generated ones included.
        if (!box.style.contentHidden) box.kids.addAll(kept);
        // A textarea shows its value in place of its children
        if (box.kind == Box.Kind.ELEMENT && "textarea".equals(box.tag)) {
            box.kids.clear();
            Object v = box.values.get("value");
            // A non-string value counts as empty; CRLF and lone CR become LF. Example: "a\r\nb\rc"
            // becomes "a\nb\nc".
            String s = (v instanceof String j ? j : "").replace("\r\n", "\n").replace('\r', '\n');
            if (!s.isEmpty()) {
                // The text box's key is derived from the textarea's key, and it shares the
                // textarea's scope and style.
                Box t = new Box(Box.Kind.TEXT, "#text", box.key + "/#value", null);
                t.inst.scope = box.inst.scope;
                t.setStyle(box.style);
                t.setCollapsed(s, box.style, () -> InlineItems.langOf(box));
                box.add(t);
            }
        }
        // Fieldset content gets its wrapper box except under display: contents.
        if (live && box.style.fieldsetContent != null
                && box.style.display != Display.CONTENTS) bb.generatedBoxes.contentBox(box);
        bb.boxFixup.normalize(box);
        // Multicolumn boxes have their spanners split out after normalizing.
        if (live && box.style.multicol()) SpannerSplit.splitKids(box);
    }

    private boolean before(Box box, List<Box> kept) {
        // A run-in built again keeps the counter scope it already entered
        if (box != runInAgain) bb.counterScopes.enterCounters(box);
        // markerScope is reset so it reflects only this box's marker; if the marker opened a
        // counter scope, after leaves it.
        bb.markerScope = false;
        Box marker = bb.generatedBoxes.marker(box);
        boolean markerOpen = bb.markerScope;
        if (marker != null) kept.add(marker);
        Box before = bb.generatedBoxes.pseudo(box, "before", box.inst.before,
                box.inst.beforeMatched);
        if (before != null) kept.add(before);
        if (bb.scrollParts) {
            // targetGroups counts open auto target groups and is decremented in after.
            if (BoxBuilder.prop(box.style, "scroll-target-group").equals("auto")) bb.targetGroups++;
            Box mark = bb.scrollControls.scrollMarker(box);
            // A marker joins only the innermost open group, and only if it scrolls with that
            // group's scroller.
            if (mark != null && !markerGroups.isEmpty() && scrolls(box, markerScrollers.peek()))
                markerGroups.peek().add(mark);
            // A scroller opens a marker group unless scroll-marker-group is none
            boolean scroller = box.inst.root || box.style.contentScrolls || box.style.scrollContainer();
            boolean grouped = scroller && !BoxBuilder.prop(box.style, "scroll-marker-group").equals("none");
            if (grouped) { markerGroups.push(new ArrayList<>()); markerScrollers.push(box); }
            // ownGroup is set whenever scroll parts are on, even when no group was pushed;
            // scrollParts then receives null markers.
            ownGroup = true;
            groupPushed = grouped;
        }
        return markerOpen;
    }

    private void kids(Box box, List<Box> kept, boolean live, boolean lettered) {
        Box runIn = null;
        box.hiddenSvg = null; // rebuilt from the children below
        for (Box kid : box.kids) {
            if (kid.kind == Box.Kind.TEXT) {
                // Text is collapsed under the parent's style before it is tested for blankness.
                kid.setCollapsed(kid.text, box.style, () -> InlineItems.langOf(box));
                // Visible text ends a pending run-in, which then has no block to run into
                if (runIn != null && (!kid.text.isBlank()
                        || !kid.text.isEmpty() && box.style.preserves())) {
                    runInto(box, kept, runIn, null);
                    runIn = null;
                }
                if (live && !lettered && !kid.text.isBlank() && LetterReach.holds(box)) {
                    lettered = true;
                    Box letter = bb.firstLetter.firstLetter(box, kid, box.style);
                    if (letter != null) {
                        kept.add(letter);
                        // The text box follows the letter box only if it still has text.
                        if (!kid.text.isEmpty()) kept.add(kid);
                        continue;
                    }
                }
                kept.add(kid);
                continue;
            }
            // Element children are built before being placed, so their styles and generated boxes
            // exist for the checks below.
            construct(kid);
            // Hidden element children are recorded apart from the kept ones
            if (kid.style.isNone() && kid.kind == Box.Kind.ELEMENT && !kid.stylesDropped) {
                if (box.hiddenSvg == null) box.hiddenSvg = new ArrayList<>();
                box.hiddenSvg.add(kid);
            }
            // A pending run-in runs into the next shown in-flow box
            if (runIn != null && !kid.style.isNone() && !Floats.is(kid) && !kid.style.absolute) {
                runInto(box, kept, runIn, kid);
                runIn = null;
            }
            // A new run-in is still added to kept below; runInto may later remove it and move it
            // into the next block.
            if (!kid.style.isNone() && kid.style.display == Display.RUN_IN
                    && !Floats.is(kid) && !kid.style.absolute) runIn = kid;
            if (!kid.style.isNone()) {
                if (live && !lettered && LetterReach.holds(box))
                    lettered = bb.firstLetter.letterIn(box, kid);
                // A child's scroll marker group is placed before or after the child per
                // groupBefore, its scroll buttons right after it, and both are reparented to this
                // box.
                Box group = kid.scrollGroup;
                if (group != null) group.parent = box;
                if (group != null && kid.groupBefore) kept.add(group);
                kept.add(kid);
                if (kid.scrollButtons != null) for (Box b : kid.scrollButtons) {
                    b.parent = box; kept.add(b);
                }
                if (group != null && !kid.groupBefore) kept.add(group);
            }
        }
        // A run-in at the end of a container has nothing to run into
        if (runIn != null) runInto(box, kept, runIn, null);
    }

    private void after(Box box, List<Box> kept, boolean ownGroup0, boolean pushed0,
                       boolean markerOpen, int quotes) {
        // ::after is added after all children, before the scroll parts.
        Box after = bb.generatedBoxes.pseudo(box, "after", box.inst.after, box.inst.afterMatched);
        if (after != null) kept.add(after);
        if (bb.scrollParts && BoxBuilder.prop(box.style, "scroll-target-group").equals("auto")) bb.targetGroups--;
        // The scroller is popped before scrollParts, which gets this box's collected markers or
        // null when no group was pushed.
        if (ownGroup0) {
            if (pushed0) markerScrollers.pop();
            bb.scrollControls.scrollParts(box, kept, pushed0 ? markerGroups.pop() : null);
        }
        // The marker's counter scope is left before the element's own.
        if (markerOpen) bb.counters.leave();
        // A run-in built again skips leaving, since it skipped entering; with contain: style the
        // barrier is lifted before the scope is left.
        if (box != runInAgain) {
            if (box.style.containStyle) bb.counters.unbarrier();
            bb.counters.leave();
        }
        // contain: style restores the quote depth from before the element
        if (box.style.containStyle) bb.quoteDepth = quotes;
    }

    /** Whether every in-flow child of {@code b} is text or inline-level, counting an
     * inline box only when its own content is inline too. */
    private static boolean inlineContent(Box b) {
        // Floats and out-of-flow children are ignored. Example: an inline child that contains a
        // block makes the result false.
        for (Box k : b.kids)
            if (k.kind != Box.Kind.TEXT && !Floats.is(k) && !BoxFixup.outOfFlow(k)
                    && (!k.inlineLevel()
                        || k.style.display == Display.INLINE && !inlineContent(k)))
                return false;
        return true;
    }

    /** Turns {@code runIn} into an inline at the start of the following block when it
     * holds only inline content and that block is an element, and into a block
     * otherwise. */
    private void runInto(Box parent, List<Box> kept, Box runIn, Box next) {
        boolean inlineOnly = inlineContent(runIn);
        Display nd = next == null ? null : next.style.display;
        // Only a block or flow-root next box can take the run-in inline.
        boolean block = nd == Display.BLOCK || nd == Display.FLOW_ROOT;
        String own = runIn.attrs.get("style");
        String inline = own == null ? "" : own;
        // Remember the computed style and the original attribute, put back after construction
        ranIns.putIfAbsent(runIn, new Object[] { runIn.inst.style, own });
        boolean merge = inlineOnly && block && next.kind == Box.Kind.ELEMENT;
        runIn.attrs.put("style",
                inline + ";display: " + (merge ? "inline" : "block") + " !important");
        // While set, before and after skip the run-in's counters during its rebuild.
        runInAgain = runIn;
        runIn.ranIn = true;
        // A run-in that cannot merge stays in place, rebuilt as a block.
        if (!merge) {
            again(runIn, parent.style);
            runInAgain = null;
            return;
        }
        // On merge the run-in leaves the parent's kept list and becomes next's first child, inside
        // its leading anonymous box if there is one, otherwise next is normalized again.
        kept.remove(runIn);
        runIn.parent = next;
        again(runIn, parent.style);
        runInAgain = null;
        if (!next.kids.isEmpty() && next.kids.get(0).kind == Box.Kind.ANONYMOUS) {
            Box first = next.kids.get(0);
            first.kids.add(0, runIn);
            runIn.parent = first;
        } else {
            next.kids.add(0, runIn);
            bb.boxFixup.normalize(next);
        }
    }

    /** Puts the computed style and the original style attribute back on a run-in,
     * keeping the style it was built with as its layout style. */
    private static void usedOnly(Box runIn, Style computed, String own) {
        // The style built under the override becomes the layout style while the computed style is
        // put back.
        Style sp = runIn.style;
        runIn.setStyle(computed);
        runIn.layoutStyle(sp);
        if (own == null) runIn.attrs.remove("style");
        else runIn.attrs.put("style", own);
    }

    /** Restyles a run-in under its parent's style and constructs it again. */
    private void again(Box runIn, Style parent) {
        // The run-in is restyled under its parent's style so the overriding display applies, then
        // built again.
        bb.styleRecalc.recalc(runIn, parent);
        construct(runIn);
    }

    /** Whether {@code box} scrolls with {@code scroller}: every absolute or fixed box
     * passed on the way up must have a containing block at or below the scroller. */
    private static boolean scrolls(Box box, Box scroller) {
        // Climbs from box to the scroller; only absolute or fixed boxes are checked.
        for (Box e = box; e != null && e != scroller; e = e.parent) {
            if (e.style == null || (!e.style.absolute && !e.style.fixed)) continue;
            boolean found = false;
            // Searches ancestors for a containing block: a transformed, layout- or
            // paint-contained, or filtered box, or for an absolute box any positioned box.
            for (Box q = e.parent; q != null && !found; q = q.parent) {
                if (q.style != null) found = q.style.transformed || q.style.containLayout
                        || q.style.containPaint
                        || !"none".equals(q.style.props.getOrDefault("filter", "none"))
                        || (e.style.absolute && !e.style.fixed && q.style.positioned);
                // The scroller is tested before the search stops, so it may serve as the
                // containing block. Example: a fixed box with no such ancestor up to the scroller
                // makes the result false.
                if (q == scroller) break;
            }
            if (!found) return false;
        }
        return true;
    }
}
