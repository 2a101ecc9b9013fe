/*
 * Applies a list of changed names to one live page layer without rebuilding it whole. apply takes
 * the layer's pending change list and walks the instance tree once, collecting instances whose
 * shape reads or value reads the change touches. Touched lists are marked and rebuilt in one
 * construction pass. Named values are then read again in walk order, and the box tree is walked
 * last to update bound text. If the list pass leaves a full build pending, apply returns before
 * names and texts. Any list, name or text change sets the live checker's checkDue flag.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.bind.Scope;
import dev.calbevel.armaweave.bind.Template;
import dev.calbevel.armaweave.css.TextRules;
import dev.calbevel.armaweave.data.LiveRef;
import dev.calbevel.armaweave.data.Snapshot;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Applies a bind change to one live page layer: lists whose shape reads were touched
 * are reconstructed, touched named values are read again, and bound text is updated
 * in place where possible. apply returns a reason when the change cannot be applied. */
final class BoundChanges {
    /** The instances one change touched, collected in a single walk. */
    private static final class Found {
        /**
         * Instances whose shape reads the change touched, in preorder, each to be reconstructed.
         */
        final List<Instance> lists = new ArrayList<>();
        /**
         * Each name-touched instance's named values, captured before any list is rebuilt so the
         * reread can compare against them; keyed by identity.
         */
        final Map<Instance, DomChanges.Names> names = new IdentityHashMap<>();
        /**
         * The box each name-touched instance owned during the walk, compared afterwards to tell
         * whether the list pass gave it a new box.
         */
        final Map<Instance, Box> boxes = new IdentityHashMap<>();
        /**
         * Walk order for the reread, since the identity maps have no stable iteration order.
         */
        final List<Instance> order = new ArrayList<>();
    }

    /**
     * Shared pipeline: gives access to the page view, the refresh and remake counters, and the
     * scope and read-tracking helpers.
     */
    private final Pipeline pipeline;

    BoundChanges(Pipeline pipeline) {
        this.pipeline = pipeline;
    }

    String apply(PageView.Layer l) {
        // The pending list is taken and cleared before the first early return, so every return
        // path consumes it.
        List<String> changed = l.changed;
        l.changed = null;
        Snapshot s = l.snapshot();
        if (s == null || l.box == null) return "no model or no boxes to change";
        PageView pv = pipeline.pv;
        // Root sites are registered under an empty prefix before matching.
        l.sites.register(s.root(), "");
        BoxBuilder b = l.builder;
        // Layer 0 inherits from nothing; every other layer inherits from layer 0's root box.
        b.inheritRoot(l.id == 0 ? null : pv.layers.get(0).box);
        b.expansion.serialKeys(l.parsed.page().live());
        // Sites.touches matches reads against these changes, with a flag choosing shape reads over
        // value reads.
        Sites.Changes changes = new Sites.Changes(changed);
        Found f = new Found();
        walk(l.box.inst, changes, f);
        // any is set before the list pass, so a touched list or name counts as a change even when
        // its reread reports nothing new.
        boolean any = !f.lists.isEmpty() || !f.names.isEmpty();
        if (!f.lists.isEmpty()) {
            String whole = lists(pv, l, f.lists);
            // A reason, or a full build left pending, ends the update here and skips names and
            // texts.
            if (whole != null || l.build) return whole;
        }
        // remade is true when the list pass replaced the box this instance owned during the walk.
        for (Instance i : f.order) any |= names(pv, l, i, f.names.get(i), f.boxes.get(i) != i.box);
        any |= texts(pv, l, l.box, changes);
        if (any) pv.live.checkDue = true;
        return null;
    }

    /**
     * Preorder walk over the instance tree. Only instances that own their box, and whose box has a
     * source, are tested. One instance can land in both lists and names when both of its read
     * kinds are touched.
     */
    private static void walk(Instance i, Sites.Changes changes, Found f) {
        // An unstyled instance ends the descent, so its children are never visited.
        if (i.style == null) return;
        if (i.box != null && i.box.inst == i && i.box.source != null) {
            if (Sites.touches(i.shapeReads, changes, true)) f.lists.add(i);
            if (Sites.touches(i.valueReads, changes, false)) {
                f.names.put(i, DomChanges.Names.of(i));
                f.boxes.put(i, i.box);
                f.order.add(i);
            }
        }
        for (Instance k : i.kids) walk(k, changes, f);
    }

    /** Marks every changed list for reconstruction, runs one construction pass, and
     * then marks the surviving items of each list for restyle. */
    private String lists(PageView pv, PageView.Layer l, List<Instance> lists) {
        // Pending restyle marks are flushed first; if that leaves a full build pending, nothing is
        // marked.
        if (RestyleStep.marked(l)) RestyleStep.runBeforeChange(pv, l);
        if (l.build) return null;
        BoxBuilder b = l.builder;
        // Each list's children are copied before the pass, which replaces the contents of h.kids.
        List<List<Instance>> before = new ArrayList<>(lists.size());
        for (Instance h : lists) {
            before.add(List.copyOf(h.kids));
            // A list hidden with display: none is remade from its styled parent
            Instance at = h.style.isNone() && h.parent != null && h.parent.style != null
                    ? h.parent : h;
            // The climb is marked with the same style as both old and new.
            ConstructionClimb.mark(b, at, at.style, at.style);
            pipeline.subtreesRemade++;
        }
        // If the pass ran and left a build pending, placement restyle is skipped; otherwise only
        // lists still attached are handled.
        if (ConstructionPass.run(pv, l) && l.build) return null;
        for (int n = 0; n < lists.size(); n++) {
            Instance h = lists.get(n);
            if (attached(l, h)) {
                places(b, h, before.get(n));
                b.marks.hasReached(h, null, true);
            }
        }
        return null;
    }

    /** Marks items that were already in the list before the rebuild for restyle when
     * sibling selectors are read. Without later-sibling reads, the unchanged leading
     * items are skipped. */
    private static void places(BoxBuilder b, Instance h, List<Instance> before) {
        // Without sibling selector reads, item order cannot affect style, so nothing is marked.
        if (!b.readsSiblings()) return;
        // The mark bits are RESTYLE_SELF when the invalidation has nothing above, and
        // RESTYLE_SUBTREE otherwise.
        int bits = b.invalidation().above.isEmpty() ? Instance.RESTYLE_SELF : Instance.RESTYLE_SUBTREE;
        int first = 0;
        // When only earlier siblings are read, the common leading run is skipped. Example: before
        // [a,b,c], after [a,b,x,c] gives first 2; x is new and unmarked, c is marked. With
        // later-sibling reads first stays 0 and a, b and c are all marked.
        if (!b.readsLaterSiblings()) while (first < before.size()
                && first < h.kids.size() && h.kids.get(first) == before.get(first)) first++;
        // Identity set, so distinct instances are never merged by equals.
        Set<Instance> was = Collections.newSetFromMap(new IdentityHashMap<>());
        was.addAll(before);
        for (int n = first; n < h.kids.size(); n++) {
            Instance k = h.kids.get(n);
            if (was.contains(k)) k.markStyle(bits);
        }
    }

    /** Reads an instance's named values again. Reports whether any of them changed. */
    private boolean names(PageView pv, PageView.Layer l, Instance i, DomChanges.Names was, boolean remade) {
        // An instance that the list pass detached is skipped and counts as unchanged.
        if (!attached(l, i)) return false;
        pipeline.sitesRefreshed++;
        return pv.live.names.reread(l, i, was, Set.of(), remade);
    }

    /** Whether an instance still owns its box and is reachable from the layer's root. */
    static boolean attached(PageView.Layer l, Instance i) {
        // The instance must be its box's owner, then every step up must be listed in its parent's
        // kids, and the top must be the layer's root instance; each contains check is linear in
        // the sibling count.
        if (i.box == null || i.box.inst != i) return false;
        Instance at = i;
        while (at.parent != null) {
            if (!at.parent.kids.contains(at)) return false;
            at = at.parent;
        }
        return l.box != null && at == l.box.inst;
    }

    /** Updates text boxes whose value reads the change touched. Reports whether any
     * text was changed or marked for reconstruction. */
    private boolean texts(PageView pv, PageView.Layer l, Box b, Sites.Changes changes) {
        boolean any = false;
        // Text boxes are leaves and are updated only when they have both a template and a scope
        // and their value reads are touched.
        if (b.kind == Box.Kind.TEXT) return b.inst.textTemplate != null
                && b.inst.scope != null && Sites.touches(b.inst.valueReads, changes, false)
                && text(pv, l, b);
        for (int i = 0; i < b.kids.size(); i++) any |= texts(pv, l, b.kids.get(i), changes);
        // Children in svgKids are searched the same way as ordinary kids.
        if (b.svgKids != null) for (int i = 0; i < b.svgKids.size(); i++)
            any |= texts(pv, l, b.svgKids.get(i), changes);
        return any;
    }

    /**
     * Expands the text template again under the current scope, records its reads anew, and either
     * replaces the text in place or marks the holder for reconstruction. Returns whether anything
     * changed or was marked.
     */
    private boolean text(PageView pv, PageView.Layer l, Box t) {
        pipeline.sitesRefreshed++;
        BoxBuilder b = l.builder;
        Scope scope = pipeline.current(l, t.inst.scope);
        Template tpl = t.inst.textTemplate;
        StringBuilder shown = new StringBuilder();
        // The expansion is opened inside tracked, and the finally closes it even if pieces throws,
        // storing the fresh reads in valueReads.
        List<Object> pieces = pipeline.tracked(l, () -> {
            b.expansion.open();
            try {
                // LiveRef values stay as objects in pieces; everything else comes back as plain
                // pieces.
                return tpl.pieces(scope, v -> v instanceof LiveRef);
            } finally {
                t.inst.valueReads = b.expansion.close();
            }
        });
        boolean live = false;
        for (Object piece : pieces) {
            if (piece instanceof LiveRef ref) {
                live = true;
                shown.append(ref.sample());
            } else shown.append(piece);
        }
        // The new scope is stored before any early return.
        t.inst.scope = scope;
        Instance h = holder(t);
        if (h == null) return false;
        // Switching between live and static text cannot be done in place. Example: no LiveRef now
        // but liveText still set gives true != false, so the holder is remade.
        if (live != (t.inst.liveText != null)) return remake(b, h);
        if (live) t.inst.liveParts = List.copyOf(pieces);
        if (t.style == null) return false;
        // Spaces are collapsed under the box's style before comparing, so a change that collapses
        // to the same text does nothing.
        String text = t.style.collapseSpaces(shown.toString(), () -> InlineItems.langOf(t));
        if (text.equals(t.text)) return false;
        // dir=auto is re-resolved on the holder before the hidden check.
        DomChanges.dirAuto(h);
        // Text inside a hidden element is left alone unless it belongs to an option
        if (DomChanges.hidden(h) && !DomChanges.optionOf(h)) return false;
        // Text that cannot be replaced in place is reconstructed with its holder
        if (!DomChanges.inPlace(b, h, t, text)) return remake(b, h);
        t.text = text;
        // breakOpens is computed from the uncollapsed text, not from text.
        t.breakOpens = t.style.collapsesBreaks() && TextRules.opensWithBreak(shown.toString());
        l.needLayout(t);
        pv.pageSel.treeChanged();
        return true;
    }

    /**
     * Marks the holder for reconstruction and returns true, so the caller counts it as a change.
     */
    private static boolean remake(BoxBuilder b, Instance h) {
        ConstructionClimb.mark(b, h, h.style, h.style);
        return true;
    }

    /** The nearest enclosing element box from the source that owns its instance. */
    private static Instance holder(Box t) {
        Box p = t.parent;
        while (p != null) {
            // Generated boxes, and boxes whose instance now owns another box, are passed over.
            if (p.kind == Box.Kind.ELEMENT && p.source != null && !p.generated && p.inst.box == p)
                return p.inst;
            p = p.parent;
        }
        return null;
    }
}
