/*
 * Answers point queries against the last recorded frame. Open layers are searched from the topmost
 * down, tooltips and layers without a root box are skipped, and each layer's hit records are
 * walked with the inverse matrices from HitSpaces. hitOwner turns each record into a box,
 * honouring inert and pointer-events none and checking individual line fragments where one rect
 * would cover too much. hitAt stops at the first box hit, while elementsAt gathers every element
 * under the point. Both treat a modal or menu layer as a barrier to the layers below.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.HitTree;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/** Hit testing across layers, grounded in the last frame's hit tree. */
final class HitTesting {
    private final PageView pv;
    /**
     * The spaces are cached per frame and rebuilt when the last frame changes identity.
     */
    private HitSpaces spaces;

    HitTesting(PageView pv) {
        this.pv = pv;
    }

    PageView.Hit hitAt(float px, float py) {
        hitReady();
        // A modal or menu layer that finds nothing, or only a backdrop, returns a backdrop hit.
        // This stops lower layers from receiving the point. Other layers let the search fall
        // through.
        for (int i = pv.layers.size() - 1; i >= 0; i--) {
            PageView.Layer l = pv.layers.get(i);
            if (l.kind == Open.Kind.TOOLTIP || l.box == null) continue;
            Box box = topAt(l, px, py);
            // On a modal layer, the root, body or backdrop element counts as backdrop.
            boolean backdrop = box == null || l.kind == Open.Kind.MODAL && isBackdrop(box);
            if (!backdrop) return new PageView.Hit(l, box, false);
            if (l.kind == Open.Kind.MODAL || l.kind == Open.Kind.MENU) {
                return new PageView.Hit(l, null, true);
            }
        }
        // When nothing is hit, the result is the base layer with no box.
        return new PageView.Hit(pv.layers.get(0), null, false);
    }

    private void hitReady() {
        // A pending record is run first so the hit tree matches the current layout. This happens
        // only when nothing is dirty.
        if (pv.needRecord && !pv.dirty()) pv.pipeline.run();
    }

    /**
     * Per-scroller inverse matrices for the last frame's hit tree, against the
     * current scroll offsets and clock.
     */
    float[] hitInverse() {
        if (spaces == null || spaces.frame() != pv.last) {
            spaces = new HitSpaces(pv.last);
        }
        return spaces.inverse(pv.scrolls, pv.scrollsX, pv.clock.getAsLong());
    }

    private Frame.ViewLayer viewOf(PageView.Layer l) {
        if (pv.last != null) for (var v : pv.last.views()) {
            if (v.id() == l.id) return v;
        }
        return null;
    }

    private Box topAt(PageView.Layer l, float px, float py) {
        var v = viewOf(l);
        if (v == null) return null;
        Box[] found = new Box[1];
        // The callback returns true at the first record that resolves to a box, which ends the
        // walk. Records that resolve to null let it go on to the next.
        pv.last.hits().walk(v.firstHit(), v.hits(), px, py, hitInverse(), null, (h, x, y) -> {
            found[0] = hitOwner(h, x, y);
            return found[0] != null;
        });
        return found[0];
    }

    private Box hitOwner(HitTree.HitBox h, float x, float y) {
        Box b = pv.byKey.get(h.key());
        if (b == null || b.inert()) return null;
        // Line-union records from hitLines carry the block's content origin. Subtracting it gives
        // block-local coordinates for the fragment search.
        if (h.has(HitTree.LINES)) {
            return fragOwner(b, x - h.shape().ox(), y - h.shape().oy());
        }
        // A non-atomic inline element on a layered line is hit only where one of
        // its own fragments lies under the point; the gaps in its union rect hit
        // nothing.
        if (b.kind == Box.Kind.ELEMENT && b.inlineLevel() && !b.atomicInline()) {
            Box blk = Stacking.lineOwner(b);
            if (blk != null && blk.inlineLayer) {
                // (x0, y0) is the top-left of this element's own text fragments, which is where
                // its record's rect begins. For example, a record at h.x = 100 with x0 = 20 maps a
                // point at x = 105 to rx = 25 before the fragment test.
                float x0 = Float.MAX_VALUE;
                float y0 = Float.MAX_VALUE;
                for (Box.Frag f : blk.frags) {
                    if (f.atom() == null && f.text() != null
                            && Stacking.layeredOwner(f.owner(), blk) == b) {
                        x0 = Math.min(x0, f.x());
                        y0 = Math.min(y0, f.y());
                    }
                }
                float rx = x - h.x() + x0;
                float ry = y - h.y() + y0;
                for (Box.Frag f : blk.frags) {
                    if (f.atom() == null && Stacking.layeredOwner(f.owner(), blk) == b
                            && rx >= f.x() && rx < f.x() + f.w()
                            && ry >= f.y() && ry < f.y() + f.h()) {
                        return b;
                    }
                }
                return null;
            }
        }
        return b;
    }

    private static Box fragOwner(Box blk, float x, float y) {
        // Fragments are searched from last to first, and the first one containing the point
        // decides the answer.
        for (int i = blk.frags.size() - 1; i >= 0; i--) {
            var f = blk.frags.get(i);
            if (f.atom() != null || f.style() != null && f.style().hidden) continue;
            if (blk.inlineLayer && Stacking.layeredOwner(f.owner(), blk) != null) continue;
            if (x < f.x() || x >= f.x() + f.w() || y < f.y() || y >= f.y() + f.h()) continue;
            Box o = f.owner();
            // The climb goes from the fragment owner past pointer-none and inert ancestors, but
            // not beyond the block. If the block itself is one of these, the result is null.
            while (o != null && o != blk && (o.style.pointerNone || o.inert())) {
                o = o.parent;
            }
            return o == null || o.style.pointerNone || o.inert() ? null : o;
        }
        return null;
    }

    private static boolean isBackdrop(Box box) {
        return box.inst().root || box.tag.equals("body") || box.hasClass("av-backdrop");
    }

    /**
     * Every element under a point, topmost layer first, stopping after a modal
     * or menu layer. Null for a point outside the page.
     */
    List<Element> elementsAt(float px, float py) {
        // Points outside the page give null rather than an empty list.
        if (px < 0 || py < 0 || px >= pv.width || py >= pv.height) return null;
        hitReady();
        var found = new LinkedHashSet<Element>();
        for (int i = pv.layers.size() - 1; i >= 0; i--) {
            PageView.Layer l = pv.layers.get(i);
            if (l.kind == Open.Kind.TOOLTIP || l.box == null) continue;
            var v = viewOf(l);
            if (v == null) continue;
            List<Box> boxes = new ArrayList<>();
            // Returning false keeps the walk going, so every record under the point contributes.
            pv.last.hits().walk(v.firstHit(), v.hits(), px, py, hitInverse(), null, (h, x, y) -> {
                Box b = hitOwner(h, x, y);
                if (b == null) return false;
                boxes.add(b);
                // For a line hit, also name the owner's ancestors up to the block.
                if (h.has(HitTree.LINES)) {
                    Box blk = pv.byKey.get(h.key());
                    // Ancestors strictly between the owner and the block are added. The block is
                    // left out, and none are added when the owner is the block itself.
                    for (Box a = b.parent; a != null && b != blk && a != blk; a = a.parent) {
                        if (!a.style.pointerNone && !a.inert()) boxes.add(a);
                    }
                }
                return false;
            });
            for (Box b : boxes) {
                Element e = null;
                // Each box is reported as its nearest element ancestor's source. The linked set
                // drops duplicates but keeps the first-hit order.
                for (Box a = b; a != null && e == null; a = a.parent) {
                    if (a.kind == Box.Kind.ELEMENT) e = a.source;
                }
                if (e != null) found.add(e);
            }
            // The search stops after any modal or menu layer, even one where nothing was hit.
            if (l.kind == Open.Kind.MODAL || l.kind == Open.Kind.MENU) break;
        }
        return new ArrayList<>(found);
    }
}
