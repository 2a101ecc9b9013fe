/*
 * Works out the counter operations each box makes and opens counter scopes in the builder's shared
 * Counters. A reset with no start value, which here comes from a reversed ol without a start
 * attribute, is resolved before the scope opens. enterCounters walks ahead through the box's
 * ::before, subtree and ::after, and through any following siblings that share the scope. During
 * that walk, touch records each increment and set of the counter into a trail, and
 * Counters.reversedStart reduces the trail to the start. startCounters must run first, since it
 * installs the Counters instance that enterCounters writes to.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Content;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.List;

/**
 * Counter scope lookahead and touch tracking for {@link BoxBuilder}.
 */
final class CounterScopes {

    /**
     * The builder whose counters, hidden and quoteDepth fields are reset here; it also supplies
     * style lookup and pseudo-element computation for the lookahead.
     */
    private final BoxBuilder bb;

    CounterScopes(BoxBuilder bb) {
        this.bb = bb;
    }

    /** Fresh counter state for a document or fragment. */
    void startCounters() {
        // A new Counters holds only its root frame, so no instance or barrier survives from an
        // earlier document.
        bb.counters = new Counters();
        bb.hidden = 0;
        bb.quoteDepth = 0;
    }

    /**
     * The counter operations a styled element makes: reset, increment and set, including the
     * list, list-item and {@code <li value>} defaults.
     */
    private void effective(Box box, Style st, List<Object[]> resets, List<Object[]> incs,
            List<Object[]> sets) {
        // A display:contents box contributes no operations, matching the boxless frame
        // enterCounters opens for it.
        if (st.display == Display.CONTENTS) {
            return;
        }
        resets.addAll(BoxBuilder.ops(st, "counter-reset", 0));
        incs.addAll(BoxBuilder.ops(st, "counter-increment", 1));
        sets.addAll(BoxBuilder.ops(st, "counter-set", 0));
        var ol = box.tag.equals("ol");
        // ol and ul reset list-item unless counter-reset is given explicitly
        if ((ol || box.tag.equals("ul")) && st.props.get("counter-reset") == null) {
            var start = ol ? BoxBuilder.intAttr(box, "start") : null;
            if (ol && box.attrs.containsKey("reversed")) {
                // A null start marks the value as unknown, to be found by lookahead; the true flag
                // makes the counter reversed. With start=5 the reset is 6, so the first item's
                // negated increment gives 5.
                resets.add(new Object[]{"list-item", start == null ? null : start + 1, true});
            } else {
                // One below start, so the first item's increment of 1 lands on it: start=3 resets
                // to 2 and the first li shows 3.
                resets.add(new Object[]{"list-item", start == null ? 0 : start - 1, false});
            }
        }
        if ((st.display == Display.LIST_ITEM || st.inlineListItem || st.inlineBlockItem)
                && !BoxBuilder.names(incs, "list-item")) {
            // The implicit item increment carries the true flag, which Counters negates on a
            // reversed counter and touch always negates; an explicit list-item increment
            // suppresses it.
            incs.add(new Object[]{"list-item", 1, true});
        }
        var value = box.tag.equals("li") ? BoxBuilder.intAttr(box, "value") : null;
        // A value attribute becomes a two-element set of list-item unless counter-set already
        // names it.
        if (value != null && !BoxBuilder.names(sets, "list-item")) {
            sets.add(new Object[]{"list-item", value});
        }
    }

    /**
     * Whether this element resets a counter whose start value is not yet known.
     */
    boolean looksAhead(Box box) {
        if (box.style.display == Display.CONTENTS) {
            return false;
        }
        var resets = new ArrayList<Object[]>();
        var incs = new ArrayList<Object[]>();
        var sets = new ArrayList<Object[]>();
        // Same computation enterCounters uses, so both agree on whether a reset has an unknown
        // start.
        effective(box, box.style, resets, incs, sets);
        for (var r : resets) {
            if (r[1] == null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Opens a counter scope for {@code box}, resolving any reset whose start is unknown
     * (a reversed list) by looking ahead through the subtree it governs.
     */
    void enterCounters(Box box) {
        // a display:contents box only fixes the scope its children nest in
        if (box.style.display == Display.CONTENTS) {
            bb.counters.enterBoxless();
            return;
        }
        var resets = new ArrayList<Object[]>();
        var incs = new ArrayList<Object[]>();
        var sets = new ArrayList<Object[]>();
        effective(box, box.style, resets, incs, sets);
        for (var r : resets) {
            if (r[1] != null) {
                continue;
            }
            // a value-less reset counts down; gather every touch in its scope to learn
            // the start value
            var trail = new ArrayList<long[]>();
            // The box's own increments and sets come first in document order, before its generated
            // content and children.
            touch((String) r[0], incs, sets, trail);
            pseudoTouch(box, box.style, "before", (String) r[0], trail);
            scope(box.kids, box, box.style, (String) r[0], trail, true);
            pseudoTouch(box, box.style, "after", (String) r[0], trail);
            // following siblings fall in the scope too when they inherit the name
            if (box.parent != null && (Counters.siblingsInherit((String) r[0])
                    || !bb.counters.inherits((String) r[0]))) {
                var at = box.parent.kids.indexOf(box);
                // A box missing from its parent's kids gets no sibling walk.
                if (at >= 0) {
                    scope(box.parent.kids.subList(at + 1, box.parent.kids.size()),
                            box.parent, box.parent.style, (String) r[0], trail, false);
                }
            }
            // Three plain li children give a trail of three {-1, none} entries, so reversedStart
            // returns 3 + 1 = 4 and the items count 3, 2, 1.
            r[1] = Counters.reversedStart(trail);
        }
        // remember whether any counter was touched at all
        bb.counted |= !resets.isEmpty() || !incs.isEmpty() || !sets.isEmpty();
        // Entered only after every unknown start has been filled in, since enter casts each reset
        // value to int.
        bb.counters.enter(resets, incs, sets);
        // contain: style hides counters created outside from inside the box
        if (box.style.containStyle) {
            // The barrier mark is taken after enter, so it counts every instance made so far.
            bb.counters.barrier();
        }
    }

    /**
     * Walks the effect on {@code name} of {@code kids} and their subtrees, gathering the
     * counter touches into {@code trail} in document order. Stops at the first element that
     * resets the counter and returns whether it did. A box that contains its style is not
     * walked into.
     */
    private boolean scope(List<Box> kids, Box parent, Style parentStyle, String name,
            List<long[]> trail, boolean inside) {
        var elements = new ArrayList<Box>();
        for (var k : kids) {
            if (k.kind == Box.Kind.ELEMENT && !k.generated) {
                elements.add(k);
            }
        }
        // Numbering runs only when the whole child list is passed; the subList view from the
        // sibling walk is never that same list object.
        if (kids == parent.kids) {
            BoxBuilder.number(elements);
        }
        for (var k : elements) {
            // Style is looked up against the walked parent's style, since these boxes have not
            // been entered yet.
            var st = bb.lookup(k, parentStyle);
            // A display:none element and its subtree add nothing to the trail.
            if (st.isNone()) {
                continue;
            }
            var resets = new ArrayList<Object[]>();
            var incs = new ArrayList<Object[]>();
            var sets = new ArrayList<Object[]>();
            effective(k, st, resets, incs, sets);
            if (BoxBuilder.names(resets, name)) {
                // a nested reset of a counter siblings don't inherit only scopes its own
                // subtree; otherwise the scope ends here
                if (inside && !Counters.siblingsInherit(name)) {
                    continue;
                }
                return true;
            }
            // An element's own operations count even when it contains style; only its
            // pseudo-elements and subtree are skipped.
            touch(name, incs, sets, trail);
            // a style-containing box is not walked into
            if (st.containStyle) {
                continue;
            }
            pseudoTouch(k, st, "before", name, trail);
            // The nested call's result is not used, so the walk resumes with the next element once
            // a subtree has been walked.
            scope(k.kids, k, st, name, trail, true);
            pseudoTouch(k, st, "after", name, trail);
        }
        return false;
    }

    /** The counter touches the element's ::before or ::after generated content adds. */
    private void pseudoTouch(Box k, Style st, String pseudo, String name, List<long[]> trail) {
        // Skipped cheaply when no pseudo rules exist or none match this element.
        if (!bb.hasPseudo || !bb.pseudoMatches(k)) {
            return;
        }
        var ps = bb.compute(k.inst, st, bb.sheet, null, bb.media, pseudo);
        // Without a parsable content value the pseudo-element generates nothing, so its counter
        // operations are ignored.
        if (ps.isNone() || Content.parse(BoxBuilder.prop(ps, "content")) == null) {
            return;
        }
        touch(name, BoxBuilder.ops(ps, "counter-increment", 1), BoxBuilder.ops(ps, "counter-set", 0), trail);
    }

    /**
     * Records one element's effect on {@code name} into {@code trail}: the summed increment
     * (negated where flagged) and the last set value, or {@link Long#MIN_VALUE} for none.
     */
    private static void touch(String name, List<Object[]> incs, List<Object[]> sets, List<long[]> trail) {
        // The sum is kept in a long so adding several int amounts cannot wrap.
        long inc = 0; var set = Long.MIN_VALUE; var hit = false;
        for (var i : incs) {
            if (!i[0].equals(name)) continue;
            hit = true;
            // Flagged amounts are negated, treating the counter as reversed: a flagged 1 adds -1.
            inc += i.length > 2 && Boolean.TRUE.equals(i[2]) ? -(int) i[1] : (int) i[1];
        }
        for (var s : sets) {
            if (!s[0].equals(name)) continue;
            hit = true;
            // Later sets replace earlier ones, so the last set of the name wins.
            set = (int) s[1];
        }
        // An element whose increments cancel, such as +1 and a flagged 1, with no set, leaves no
        // entry.
        if (hit && (inc != 0 || set != Long.MIN_VALUE)) {
            trail.add(new long[]{inc, set});
        }
    }
}
