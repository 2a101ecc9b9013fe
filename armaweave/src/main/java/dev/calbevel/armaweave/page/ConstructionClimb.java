/*
 * Decides where a partial rebuild must start after an element changes. mark marks the changed
 * element's boxes, then asks owner for the ancestor the rebuild starts from and marks that one
 * too. owner handles the root-wide and parent-wide cases first, then repeatedly calls step, which
 * returns either the same instance, when a rebuild can start there, or some ancestor to climb to.
 * The root ends the climb, because the loop runs only while the instance has a parent.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Style;

import java.util.Objects;

/**
 * Where a partial construction may start: {@link #mark} marks a changed element, and the
 * ancestor {@link #owner} climbs to, for rebuilding.
 */
final class ConstructionClimb {

    private ConstructionClimb() {}

    /** Marks a changed element's boxes, and those of the ancestor a rebuild has to start from. */
    static void mark(BoxBuilder bb, Instance i, Style old, Style now) {
        // A details slot stands for its parent: the climb starts there.
        Box b = i.box;
        // The box is read before the swap, so the slot test applies to the changed element's own
        // box.
        if (b != null && b.detailsSlot && b.parent != null) i = b.parent.inst;
        // An element hidden both before and after shows nothing either way, so nothing is marked.
        if (old != null && now != null && old.isNone() && now.isNone()) return;
        i.markBoxes();
        Instance at = owner(bb, i, old, now);
        // When the climb stops at the element itself, it is not marked a second time.
        if (at != i) at.markBoxes();
    }

    /** The instance a rebuild for a change from {@code old} to {@code now} on {@code i} starts at. */
    static Instance owner(BoxBuilder bb, Instance i, Style old, Style now) {
        // The root is found first, because several rules below return it directly.
        Instance root = i;
        while (root.parent != null) root = root.parent;
        if (bb.scrollMarkers) return root;                        // scroll markers: always rebuild from the root
        Instance at = i;
        // An element hosting scroll buttons is rebuilt from its parent.
        if (bb.scrollParts && at.parent != null && holdsButtons(bb, at)) at = at.parent;
        if (old != null && now != null) {
            // A body change that can reach the viewport rebuilds from the root.
            if (i.box != null && "body".equals(i.box.tag) && bodyReachesRoot(old, now)) return root;
            // Applies only when the change itself reaches the parent, and only where a parent
            // exists; the climb below may go higher still.
            if (reachesParent(old, now) && at.parent != null)
                at = at.parent;
            // A column-span change rebuilds from the multicol container.
            if (old.spanAll != now.spanAll) at = multicol(at);
        }
        // Stops when step returns the same instance. Step returns an ancestor otherwise, so each
        // round moves up and the loop ends at the root at the latest.
        while (at.parent != null) {
            Instance up = step(bb, at);
            if (up == at) break;          // the rebuild can start here
            at = up;
        }
        return at;
    }

    /** Whether an element box has scroll buttons or matches a scrollbar pseudo. */
    private static boolean holdsButtons(BoxBuilder bb, Instance i) {
        Box b = i.box;
        return b != null && b.kind == Box.Kind.ELEMENT
                && (b.scrollButtons != null || bb.pseudoMatches(b));
    }

    /** The next instance up the climb, or {@code at} itself when a rebuild can start at it.
     *  {@code at} has a parent. */
    private static Instance step(BoxBuilder bb, Instance at) {
        Box b = at.box;
        // Only a displayed element owning its own box can be a starting point.
        if (b != null && b.inst == at && b.style != null && at.style != null
                && b.style.display != Display.CONTENTS && !b.style.isNone()) {
            // Under a display:none ancestor, jump above the outermost one.
            Instance hidden = null;
            // Keeps overwriting hidden, so it ends at the outermost display:none ancestor below
            // the root. For html > body(none) > div(none) > p, starting from p, it ends at body,
            // and the climb jumps to html.
            for (Instance up = at.parent; up != null; up = up.parent)
                if (up.style != null && up.style.isNone() && up.parent != null) hidden = up;
            if (hidden != null) return hidden.parent;
            // Inside an svg's boxes, rebuild from the nearest box holding svg kids.
            for (Box p = b.parent; p != null; p = p.parent) if (p.svgKids != null) return p.inst;
            Box holder = holder(b);
            Box parentBox = at.parent.box;
            // A rebuild can start here only when the nearest non-anonymous ancestor box is the
            // parent's box and this box still sits in its parent's kids; otherwise the climb
            // continues.
            if (holder == parentBox && b.parent.kids.contains(b)) {
                // Split or fragmented boxes, and inline boxes mixed with blocks, climb.
                if (b.pieces != null || b.splitOut || b.splitIn != null
                        || parentBox.kind == Box.Kind.ELEMENT && BoxBuilder.plainInline(parentBox)
                        || BoxBuilder.plainInline(b) && BoxFixup.holdsBlock(b)) return at.parent;
                // Run-ins merge with their neighbours.
                if (b.ranIn || holdsRunIn(b) || parentBox.ranIn
                        || at.parent.style != null && at.parent.style.display == Display.RUN_IN) return at.parent;
                // Ruby parts are built together with their ruby.
                if (b.style.rubyRole != null && !"ruby".equals(b.style.rubyRole)
                        || parentBox.style != null && parentBox.style.rubyRole != null
                        || b.rubyOf != null || b.rubyOrigin != null) return at.parent;
                // Select and optgroup contents are built with their container.
                if (b.parent != null && ("select".equals(b.parent.tag) || "optgroup".equals(b.parent.tag))) return at.parent;
                // A box ::first-letter can reach climbs.
                if (bb.hasFirstLetter && LetterReach.refusal(b, bb::letterNamed) != null) return at.parent;
                // Column slices and spanners are rebuilt from their multicol container.
                if (b.slicePieces != null || b.spanFrom != null) {
                    Instance mc = multicol(at);
                    // With no multicol ancestor, the box falls through and the rebuild starts at
                    // itself.
                    if (mc != at) return mc;
                }
                return at;
            }
            return at.parent;
        }
        return at.parent;
    }

    /** True when a body style change reaches the root: writing mode, direction or containment. */
    static boolean bodyReachesRoot(Style a, Style b) {
        // Objects.equals handles a contain property missing from either style.
        return a.wmode != b.wmode || a.rtl != b.rtl
                || !Objects.equals(a.props.get("contain"), b.props.get("contain"));
    }

    /** True when a style change reaches the parent: display, float or positioning changed, or
     *  the box is display:contents or run-in. */
    static boolean reachesParent(Style a, Style b) {
        // Display contents and run-in on the old style alone are enough, even when nothing else
        // changed.
        return a.isNone() != b.isNone() || a.display != b.display
                || a.floating != b.floating || a.absolute != b.absolute
                || a.display == Display.CONTENTS || a.display == Display.RUN_IN;
    }

    /** The nearest ancestor box that is neither anonymous nor a generated fieldset content box. */
    static Box holder(Box b) {
        Box h = b.parent;
        // Skips any number of anonymous wrappers and generated fieldset content boxes, and returns
        // null when no other ancestor exists.
        while (h != null && (h.kind == Box.Kind.ANONYMOUS
                || h.generated && "::fieldset-content".equals(h.tag))) h = h.parent;
        return h;
    }

    /** Whether the first child box, directly or inside an anonymous wrapper, is a run-in. */
    static boolean holdsRunIn(Box b) {
        // Looks only at the first child and one level of anonymous wrapper; a run-in further down
        // is not detected.
        if (b.kids.isEmpty()) return false;
        Box first = b.kids.get(0);
        if (first.ranIn) return true;
        return first.kind == Box.Kind.ANONYMOUS
                && !first.kids.isEmpty() && first.kids.get(0).ranIn;
    }

    /** The nearest multicol ancestor of {@code at}, or {@code at} itself when there is none. */
    private static Instance multicol(Instance at) {
        // Starts from the parent, so an instance is never its own multicol container.
        for (Instance up = at.parent; up != null; up = up.parent)
            if (up.style != null && up.style.multicol()) return up;
        return at;
    }
}
