/*
 * Rebuilds the box subtrees of a layer whose instances are marked, instead of rebuilding the whole
 * layer. run walks the marks through make, marked, below and remake. For each marked subtree, plan
 * fills a key-ordered map of old child boxes that may carry over, and keep lets the fresh
 * expansion claim them while the map exists. Any failed splice, a broken expansion or a list
 * recount that fails sends the layer to whole, which marks it for a full rebuild. The kept set,
 * the flagged instances and the key map live only for one remake and are cleared in its finally
 * block.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * One restyle's incremental box construction: rebuilds the marked subtrees afresh, carries over the
 * boxes of unmarked children that can be kept, and falls back to a whole rebuild when that fails.
 */
final class ConstructionPass {

    /** Enables counting of kept and freshly made boxes. */
    static final boolean COUNTED = Boolean.getBoolean("armaweave.construct.check");

    /**
     * The builder whose expansion, styling and counters every rebuild uses; its reuse and rebuild
     * counters are advanced here.
     */
    private final BoxBuilder bb;
    /**
     * Old boxes that can still be claimed, keyed by box key; null outside remake, which is what
     * making() and keptAt test.
     */
    private TreeMap<String, Box> keptByKey;
    /**
     * Identity set of the old boxes claimed by keep during the current remake, handed to the
     * registries and cleared when the remake ends.
     */
    private final Set<Box> kept = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Instances whose keepStyle plan set for this remake; reset to false in its finally block.
     */
    private final List<Instance> flagged = new ArrayList<>();

    /**
     * Set when the expansion returns null; marked and below then stop trying to remake the parent,
     * and run rebuilds the layer whole.
     */
    private boolean broken;
    /**
     * Consumed and reset by the next run, which then starts with a list recount pending.
     */
    boolean countsChanged;

    ConstructionPass(BoxBuilder bb) { this.bb = bb; }

    /**
     * The isEmpty test skips the hash lookup when nothing was kept.
     */
    boolean kept(Box b) { return !kept.isEmpty() && kept.contains(b); }

    boolean making() { return keptByKey != null; }

    Box keptAt(String key) { return keptByKey == null ? null : keptByKey.get(key); }

    /** Drops the kept box at the key and every kept box below it. */
    void releaseBelow(String key) {
        // Outside remake there is nothing to release.
        if (keptByKey == null) return;
        keptByKey.remove(key);
        keptByKey.subMap(key + "/", key + "/\uffff").clear();
    }

    boolean keep(Element child, Box parent, String key) {
        if (keptByKey == null) return false;
        // Removing first lets each old box be claimed at most once, even when the check below
        // refuses it.
        Box old = keptByKey.remove(key);
        // An old box under the same key but built from another element is not reused; it stays out
        // of the map and is not reported to mediaLeft.
        if (old == null || old.source != child) return false;
        parent.add(old);
        // The old box keeps its own instance subtree, now placed under the new parent instance.
        parent.inst.adopt(old.inst);
        kept.add(old);
        bb.boxesReused++;
        return true;
    }

    /** Set once a partial rebuild has spliced boxes in place. */
    boolean partial;

    /** Boxes carried over by rebuilds, counted when {@link #COUNTED} is on. */
    long keptBoxes;

    /** Boxes built fresh by rebuilds, counted when {@link #COUNTED} is on. */
    long made;

    /**
     * Rebuilds the marked subtrees of a layer in place, or the whole layer when that fails or a
     * recount is needed and fails. Returns false when nothing needed rebuilding.
     */
    static boolean run(PageView pv, PageView.Layer l) {
        // A layer without boxes has nothing to rebuild in place.
        if (l.box == null) return false;
        Instance root = l.box.inst;
        if (!root.needsBoxes && !root.childNeedsBoxes) return false;
        ConstructionPass p = l.builder.constructionPass;
        p.broken = false;
        List<Box> made = new ArrayList<>();
        // One-element array so the nested calls and the lambda can raise the recount flag.
        boolean[] recount = {p.countsChanged};
        p.countsChanged = false;
        l.builder.expansion.serialKeys(l.parsed.page().live()); // one scan for the whole rebuild batch
        boolean done = pv.pipeline.tracked(l, () -> p.make(pv, l, root, made, recount));
        // When a recount is needed, a non-null result from Recount ends in a whole rebuild just as
        // a failed splice does.
        if (!done || p.broken || recount[0] && new Recount(l.builder).run(l.box) != null) { whole(l); return true; }
        for (Box b : made) { LayoutMarks.unlaid(b); l.needLayout(b); } // fresh, unmeasured
        pv.pageSel.treeChanged();
        p.partial = true;
        return true;
    }

    /**
     * Rebuilds the marked subtrees, then settles spanner splits among the new boxes; when a split
     * marks further boxes, sweeps again and drops the boxes no longer attached to the layer's root.
     */
    private boolean make(PageView pv, PageView.Layer l, Instance root, List<Box> made, boolean[] recount) {
        if (!marked(pv, l, root, made, recount)) return false;
        boolean again = false;
        for (int j = 0, n = made.size(); j < n; j++) {
            // Only the boxes present before the loop are settled, since n is fixed at its start.
            Box m = SpannerSplit.settle(made.get(j), made);
            if (m != null) { m.inst.markBoxes(); again = true; }
        }
        if (!again) return true;
        // The second sweep rebuilds whatever settle marked, which may take in boxes the first
        // sweep made.
        if (!marked(pv, l, root, made, recount)) return false;
        // the second sweep can replace boxes the first made; keep only those still in the tree
        made.removeIf(b -> !within(b, l.box));
        return true;
    }

    /** Rebuilds below the root, or the root itself when that fails; false means the pass goes whole. */
    private boolean marked(PageView pv, PageView.Layer l, Instance root, List<Box> made, boolean[] recount) {
        // An unmarked root is walked first; when it is itself marked, or its walk fails without a
        // broken expansion, the root is remade as a whole.
        return !root.needsBoxes && below(pv, l, root, made, recount)
                || !broken && remake(pv, l, root, made, recount);
    }

    private static boolean within(Box b, Box root) {
        // Climbs to the topmost ancestor; a box spliced out by a later remake ends at a different
        // top than the layer box.
        for (; b.parent != null; b = b.parent) ;
        return b == root;
    }

    /** Marks the layer for a full box rebuild, every instance keeping its style. */
    static void whole(PageView.Layer l) {
        // Every instance keeps its style, so the full rebuild only remakes boxes.
        if (l.box != null) keepAll(l.box.inst);
        l.markBuild("restyle: boxes made again");
    }

    /** Flags every instance in the tree to keep its style. */
    private static void keepAll(Instance i) {
        i.keepStyle = true;
        for (Instance k : i.kids) keepAll(k);
    }

    /** Opposite of [[keepAll]]. Clears keepStyle over the instance tree. */
    static void keepNone(PageView.Layer l) {
        if (l.box != null) keepNone(l.box.inst);
    }

    private static void keepNone(Instance i) {
        i.keepStyle = false;
        for (Instance k : i.kids) keepNone(k);
    }

    /**
     * Walks the children of an unmarked instance: marked children are rebuilt, children with marked
     * descendants are walked in turn, and a child whose walk fails is rebuilt as a whole.
     */
    private boolean below(PageView pv, PageView.Layer l, Instance i, List<Box> made, boolean[] recount) {
        // Cleared before the walk; a child that fails is remade instead, or the failure ends the
        // pass whole.
        i.childNeedsBoxes = false;
        List<Instance> kids = i.kids;
        for (int n = 0; n < kids.size(); n++) {
            Instance k = kids.get(n);
            if (k.needsBoxes) { if (!remake(pv, l, k, made, recount)) return false; }
            else if (k.childNeedsBoxes) {
                if (!below(pv, l, k, made, recount)) {
                    // A broken expansion makes remaking the larger subtree pointless, so the
                    // failure goes straight up.
                    if (broken || !remake(pv, l, k, made, recount)) return false;
                }
            }
        }
        return true;
    }

    /** Expands one marked subtree afresh and splices it over [[old]], keepable children carrying
     *  over their boxes. False when the subtree can't be spliced; [[broken]] marks a failed
     *  expansion, after which the pass goes whole. */
    private boolean remake(PageView pv, PageView.Layer l, Instance x, List<Box> made, boolean[] recount) {
        // The old box, its parent box and its slot are captured first, because the splice after
        // the expansion writes the fresh box back into that slot.
        Box old = x.box;
        Box holder = old == null ? null : old.parent;
        Instance up = x.parent;
        boolean top = up == null;
        int at = holder == null ? -1 : holder.kids.indexOf(old);
        if (old == null || old.inst != x || old.source == null
          || !(top ? old == l.box : up.box != null && up.style != null && at >= 0)) return false;
        // Saved so they can be written back onto x once the expansion has run.
        int index = x.index, siblings = x.siblings, eachIndex = x.eachIndex;
        List<Instance> peers = x.peers;
        Map<String, Instance> instances = new HashMap<>();
        keptByKey = new TreeMap<>(); // each sibling claims its own old child, by key
        long shown; // countShown before the rebuild
        Box fresh;
        try {
            plan(x, instances, false);
            // Snapshot of every claimable old child, taken before the expansion consumes the map.
            List<Box> candidates = new ArrayList<>(keptByKey.values());
            List<Instance> before = pv.elements.instancesBelow(x, candidates);
            bb.counterScopes.startCounters();
            // Compared after the splice to tell ListCounts whether the shown count moved.
            shown = bb.countShown;
            fresh = bb.expansion.again(old.source, pv.pipeline.current(l, x.scope), old.key, top ? null : up.box, instances);
            if (fresh == null) { broken = true; return false; } // teardown via finally
            x.parent = up; x.index = index; x.siblings = siblings; x.eachIndex = eachIndex; x.peers = peers;
            if (top && l.parentStyle == null) { // page box: wire its tree state before use
                // A non-zero layer inherits from layer 0's box; layer 0 inherits from nothing.
                bb.inheritRoot(l.id == 0 ? null : pv.layers.get(0).box);
                bb.pageRoot(fresh, l.prefix);
                if (l.id != 0) l.inherited = BoxBuilder.Inherited.of(pv.layers.get(0).box);
            }
            bb.style(fresh, top ? l.parentStyle : up.style);
            l.registry.replaced(old, fresh, kept, bb);
            pv.elements.replaced(l, old, fresh, kept, before, candidates);
        } finally {
            // Old children the expansion never claimed are reported as left, on success, failure
            // or exception alike.
            for (Box left : keptByKey.values()) bb.mediaLeft(left); // this rebuild's unconsumed old children
            keptByKey = null;
            for (Instance f : flagged) f.keepStyle = false;
            flagged.clear();
            // count reads kept, so it must run before kept.clear below.
            if (COUNTED) count(old); // the stats read `kept` -- clear only after
            bb.mediaLeft(instances);
            kept.clear();
        }
        if (top) {
            // A new page-level box takes over the old one's indexed children and replaces it as
            // the layer's box and, when it was, as its indexed root.
            fresh.indexedKids = old.indexedKids;
            if (l.indexedRoot == old) l.indexedRoot = fresh;
            l.box = fresh;
        } else { holder.kids.set(at, fresh); fresh.parent = holder; }
        made.add(fresh);
        bb.liveRebuilds++;
        // A false answer from ListCounts leaves a recount pending for run.
        if (!ListCounts.stand(old, fresh, bb.counted, bb.countShown != shown)) recount[0] = true;
        return true;
    }

    private void plan(Instance x, Map<String, Instance> instances, boolean hidden) {
        // The first instance met in preorder stands for its key.
        if (x.box.source != null) instances.putIfAbsent(x.box.key, x); // representative per key
        if (x.style != null) { x.keepStyle = true; flagged.add(x); }
        // Once under a display:none style, every descendant is planned as hidden.
        boolean under = hidden || x.style != null && x.style.isNone(); // inside a display:none subtree
        for (Instance k : x.kids) {
            if (k.box == null) continue;
            // A keepable child is offered whole and its subtree is not visited; other children are
            // planned in turn so their own children may still be kept.
            if (keepable(x, k, k.box, under)) keptByKey.put(k.box.key, k.box);
            else plan(k, instances, under);
        }
    }

    /**
     * A child's box may carry over only when neither it nor anything below it is marked, it is a
     * styled element box built with the same visibility, and it takes part in none of the structures
     * built across boxes: run-in, ruby, display:contents, splits, scroll parts, slices, spans and
     * stale first letters.
     */
    private boolean keepable(Instance x, Instance k, Box b, boolean hidden) {
        Style ps = x.style, s = b.style;
        if (k.needsBoxes || k.childNeedsBoxes || b.inst != k || b.source == null || b.generated
          || b.detailsSlot
          || s == null || k.style == null || ps == null || ps.isNone() || s.isNone()
          || x.box.svgKids != null || ps.rubyRole != null) return false;
        // The box must have been built shown exactly when it is now outside display:none; hidden
        // false with builtShown true passes, hidden true with builtShown true does not.
        if (b.builtShown == hidden) return false;
        if (ps.display == Display.RUN_IN) return false;
        if (s.display == Display.CONTENTS || s.rubyRole != null || b.rubyOf != null || b.rubyOrigin != null
          || b.ranIn || ConstructionClimb.holdsRunIn(b)
          || b.pieces != null || b.splitOut || b.splitIn != null
          || b.scrollGroup != null || b.scrollButtons != null || bb.scrollParts) return false;
        if (b.slicePieces != null || b.spanFrom != null) return false;
        // With first-letter styling in use, a box whose first letter LetterReach reports stale is
        // remade.
        return !bb.hasFirstLetter || !LetterReach.stale(b);
    }

    /** Adds this rebuild's kept and freshly made box counts to the statistics. */
    private void count(Box old) {
        partial = true;
        long k = 0;
        for (Box b : kept) k += size(b);
        keptBoxes += k;
        // Fresh boxes are the instance's current subtree minus the kept ones, never below zero; a
        // 40-box tree holding 30 kept boxes adds 10.
        made += Math.max(0, size(old.inst.box) - k);
    }

    /**
     * Counts the box and all its descendants, so a leaf counts 1.
     */
    static long size(Box b) { long n = 1; for (Box k : b.kids) n += size(k); return n; }

}
