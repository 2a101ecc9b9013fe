/*
 * Records one Changed per affected holder, snapshotting the sources of its old kids while its
 * instance still holds them, then marks boxes, runs ConstructionPass, and only afterwards marks
 * sibling-dependent restyles and :has() flips for each record. Pending restyles run before any box
 * is marked. Any step that leaves layer.build set ends the work with a reason string, and each
 * check that can require a full rebuild returns at once instead of finishing the other parents.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Selector;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** The child-list changes of the live update. Changed parents get their boxes rebuilt, their kids
 *  restyled where sibling selectors read them, and the :has() anchors around them flipped. Changes that
 *  can't be applied in place return the reason for a full rebuild. */
final class ChildLists {
    private final PageView pv;
    /**
     * Used to find an element's instance in a layer and the :has() anchors around it.
     */
    private final DomChanges names;

    ChildLists(PageView pv, DomChanges names) {
        this.pv = pv;
        this.names = names;
    }

    /** One changed parent. Before is the holder's old kids, null when the holder has no instance. */
    private record Changed(Element holder, Element parent, List<Element> before) {}

    /** Applies the child-list changes of the given parents to the layer. Null when done, else the reason
     *  for a full rebuild. */
    String apply(PageView.Layer layer, Set<Element> parents) {
        List<Changed> lists = new ArrayList<>();
        for (Element parent : parents) {
            // This is checked for each parent before the connected filter, and it stops the whole
            // apply.
            if (rootChanged(layer, parent)) return "the document element changed";
            // Disconnected parents add no record.
            if (!pv.live.connected(parent)) continue;
            if (LiveUpdates.inHead(parent)) {
                if (!pv.live.headSame()) return "<base> or color-scheme <meta> changed";
                // A parent in the head goes on only while the head is unchanged and a box is shown
                // for it.
                if (names.shownAt(layer, parent) == null) continue;
            }
            // A shadow root's kids are held by its host.
            Element holder = parent.shadowHost() != null ? parent.shadowHost() : parent;
            lists.add(changed(layer, holder, parent));
            Element tree = parent.treeRoot();
            // When the parent sits in a shadow tree whose slot assignments moved, the host is
            // recorded as well, being both holder and parent.
            if (tree != null && tree.shadowHost() != null && tree.takeSlotsMoved()) {
                lists.add(changed(layer, tree.shadowHost(), tree.shadowHost()));
            }
        }
        // With no records nothing is marked and the restyle below does not run.
        if (lists.isEmpty()) return null;
        // Pending restyle marks run before any child-list marking; the next check catches a
        // restyle that set layer.build.
        if (RestyleStep.marked(layer)) RestyleStep.runBeforeChange(pv, layer);
        if (layer.build) return "a restyle made the boxes whole";
        boolean any = false;
        // The |= keeps marking every holder after one has already returned true.
        for (Changed change : lists) any |= markBoxes(layer, change);
        // Building the new boxes can turn the layer into a whole rebuild.
        if (any && ConstructionPass.run(pv, layer) && layer.build) {
            return "a child list's boxes made the layer whole";
        }
        for (Changed change : lists) {
            // Both run after construction, record by record.
            places(layer, change);
            anchors(layer, change);
        }
        return null;
    }

    /** True when the document element changed, its root box no longer matching the live document root. */
    private boolean rootChanged(PageView.Layer layer, Element parent) {
        // Only layer 0: true when the parent is the live document node and the layer's root box
        // comes from an element other than the live document root.
        return layer.id == 0 && pv.liveDoc != null && parent == pv.liveDoc.node()
                && layer.box != null && layer.box.source != pv.live.documentRoot();
    }

    /** Marks the holder's boxes for rebuilding. Returns false when no box was laid for it. */
    private boolean markBoxes(PageView.Layer layer, Changed change) {
        Instance holder = names.shownAt(layer, change.holder());
        if (holder == null) return false;
        ConstructionClimb.mark(layer.builder, holder, holder.style, holder.style);
        // Slots of the holder's shadow root pick up the new kids, so they are marked too.
        Element root = change.holder().shadowRoot();
        // Only when the holder's own box comes from the holder element; the recursive walk finds
        // slots nested at any depth below it.
        if (root != null && holder.box.source == change.holder()) slots(layer.builder, holder, root);
        return true;
    }

    /** Marks the box of every slot of the root under instance. */
    private static void slots(BoxBuilder builder, Instance instance, Element root) {
        for (Instance kid : instance.kids) {
            Element source = kid.box == null ? null : kid.box.source;
            // Only slots whose tree root is this shadow root are marked, but the walk still
            // recurses through every kid.
            if (source != null && Element.isSlot(source) && source.treeRoot() == root) {
                ConstructionClimb.mark(builder, kid, kid.style, kid.style);
            }
            slots(builder, kid, root);
        }
    }

    /** Restyles the kids whose sibling selectors may match differently after the change. For a shadow
     *  host every kid is marked; otherwise the old kids past the unchanged prefix are marked, or all old
     *  kids when later siblings are read. */
    private void places(PageView.Layer layer, Changed change) {
        BoxBuilder builder = layer.builder;

        // No restyle when sibling selectors aren't read or the holder had no instance when it was
        // recorded.
        if (builder.readsSiblings() && change.before() != null) {
            // 1 when the invalidation's above set is empty, else 2.
            int bits = builder.invalidation().above.isEmpty() ? Instance.RESTYLE_SELF : Instance.RESTYLE_SUBTREE;
            // For a shadow host whose own kids changed, every element child found through names is
            // marked, with no compare against the holder's kids.
            if (change.parent() == change.holder() && change.holder().shadowRoot() != null) {
                for (Node child : change.parent().children()) {
                    Instance inst = child instanceof Element el
                            ? names.instanceOf(layer, el) : null;
                    if (inst != null) inst.markStyle(bits);
                }
                return;
            }
            Instance holder = names.instanceOf(layer, change.holder());
            if (holder == null) return;
            List<Element> before = change.before();
            int first = 0;
            // Skips the unchanged prefix. Example: before [a, b, c], kids now [a, x, b, c] gives
            // first = 1; b and c are marked, and x is not because it wasn't there before. When
            // later siblings are read, first stays 0, so a is marked too.
            if (!builder.readsLaterSiblings()) {
                for (; first < before.size() && first < holder.kids.size(); first++) {
                    Instance kid = holder.kids.get(first);
                    if ((kid.box == null ? null : kid.box.source) != before.get(first)) break;
                }
            }
            Set<Element> seen = Collections.newSetFromMap(new IdentityHashMap<Element, Boolean>());
            seen.addAll(before);
            for (int idx = first; idx < holder.kids.size(); idx++) {
                Instance kid = holder.kids.get(idx);
                // Kids that are new since the snapshot are not marked here.
                if (kid.box != null && seen.contains(kid.box.source)) kid.markStyle(bits);
            }
            return;
        }
    }

    /** Flips the :has() anchors around the parent after its kids changed and marks their boxes. */
    private void anchors(PageView.Layer layer, Changed change) {
        BoxBuilder builder = layer.builder;
        if (!builder.watchesHas()) return;
        Map<Element, Map<Selector.HasTest, BoxBuilder.HasSeen>> out = new IdentityHashMap<>();
        // Anchor tests at the holder and around it are gathered into out, keyed by anchor element.
        names.hasAt(out, change.holder(), 1, null);
        names.hasAround(builder, out, change.holder(), null);
        // With sibling arguments inside :has(), every element child of the parent is also checked
        // as a place an anchor can be reached from.
        if (builder.hasSiblingArgs) {
            for (Node child : change.parent().children()) {
                if (child instanceof Element el) names.hasAt(out, el, 6, null);
            }
        }
        for (Map.Entry<Element, Map<Selector.HasTest, BoxBuilder.HasSeen>> entry : out.entrySet()) {
            Instance anchor = names.instanceOf(layer, entry.getKey());
            // Anchors with no instance in this layer are skipped.
            if (anchor != null) builder.marks.hasFlipped(anchor, entry.getValue());
        }
    }

    private Changed changed(PageView.Layer layer, Element holder, Element parent) {
        Instance inst = names.instanceOf(layer, holder);
        // The snapshot is taken when the record is made; it is null when the holder has no
        // instance, and places then does nothing.
        return new Changed(holder, parent, inst == null ? null : elements(inst.kids));
    }

    private static List<Element> elements(List<Instance> kids) {
        List<Element> out = new ArrayList<>(kids.size());
        // A kid without a box adds null, which keeps indexes aligned with holder.kids for the
        // prefix compare.
        for (Instance kid : kids) out.add(kid.box == null ? null : kid.box.source);
        return out;
    }
}
