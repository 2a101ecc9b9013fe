/*
 * Acts as a HitTree.Visit callback that maps each visited box to its nearest enclosing element and
 * keeps each element once, by key, in first-seen order. Each kept element becomes an ElementHit
 * whose page position comes from tree.onPage with the scroll arrays, and whose box and scroll are
 * multiplied by zoom. stop always returns false so the walk visits everything; withRoot then may
 * add the root box and returns a read-only view of the list. Nothing is ever cleared, so an
 * instance serves one walk.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.HitTree;
import dev.calbevel.armaweave.embed.ElementBox;
import dev.calbevel.armaweave.embed.ElementHit;
import dev.calbevel.armaweave.page.Recorder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.IntFunction;

/**
 * Resolves engine hits to the elements they belong to: each visited box is
 * walked up to its nearest element, which is reported once, in visit order,
 * with its page box and scroll chain scaled by the zoom.
 */
final class ElementHits implements HitTree.Visit {

    private final HitTree tree;
    private final float[] scrollX;
    private final float[] scrollY;
    private final IntFunction<float[]> scrollOfBox;
    private final float zoom;

    private final List<ElementHit> found = new ArrayList<>();
    /**
     * Keys already reported, kept in step with found; contains scans it linearly.
     */
    private final List<String> keys = new ArrayList<>();

    ElementHits(HitTree tree, float[] scrollX, float[] scrollY,
                IntFunction<float[]> scrollOfBox, float zoom) {
        this.tree = tree;
        this.scrollX = scrollX;
        this.scrollY = scrollY;
        this.scrollOfBox = scrollOfBox;
        this.zoom = zoom;
    }

    /** Records the element a visited box belongs to; never stops the walk. */
    @Override
    public boolean stop(HitTree.HitBox hit, float localX, float localY) {
        HitTree.HitBox e = elementOf(hit);
        if (e != null) add(e);
        // Returning false lets the walk go on past every box.
        return false;
    }

    /** Adds the box at {@code rootIndex} when it is an element not flagged
     * 512, then returns the hits found. */
    List<ElementHit> withRoot(int rootIndex) {
        // An out-of-range root index is ignored and only the visited hits are returned.
        if (rootIndex >= 0 && rootIndex < tree.boxes().size()) {
            HitTree.HitBox r = tree.boxes().get(rootIndex);
            // The root is added after the visited boxes, so it comes last unless it was already
            // reported.
            if (element(r) && !r.has(HitTree.LINES)) add(r);
        }
        // A view over found, not a copy, so later additions show through it.
        return Collections.unmodifiableList(found);
    }

    /** The host-facing hit for an element box, scaled by the zoom. */
    ElementHit of(HitTree.HitBox b) {
        float[] at = tree.onPage(b, scrollX, scrollY);
        // E.g. zoom 1.5 turns a box at 100, 40 of width 200 into 150, 60 with width 300.
        return ElementHit.builder()
                .id(b.id()).tag(b.tag()).classes(b.classes())
                .box(new ElementBox(at[0] * zoom, at[1] * zoom, b.w() * zoom, b.h() * zoom))
                .scroll(HostUnits.scroll(scrollOfBox.apply(b.index()), zoom))
                .build();
    }

    private void add(HitTree.HitBox e) {
        // Duplicates are detected by key equality, so the first visit of an element fixes its
        // place in the order.
        if (keys.contains(e.key())) return; // already reported
        keys.add(e.key());
        found.add(of(e));
    }

    private HitTree.HitBox elementOf(HitTree.HitBox hit) {
        HitTree.HitBox b = hit;
        // A LINES box resolves through its parent, unless that parent is HIDDEN or NO_POINTER.
        if (b.has(HitTree.LINES)) {
            // A LINES box never stands for itself, even if it is an element; the search
            // starts from its parent.
            b = parent(b);
            if (b == null || b.has(HitTree.HIDDEN | HitTree.NO_POINTER)) return null;
        }
        while (b != null && !element(b)) b = parent(b);
        return b;
    }

    private static boolean element(HitTree.HitBox b) {
        // A keyed box that is neither GENERATED nor a framed key.
        return b.key() != null && !b.has(HitTree.GENERATED) && !Recorder.framed(b.key());
    }

    private HitTree.HitBox parent(HitTree.HitBox b) {
        // A negative parent index marks the root.
        return b.parent() < 0 ? null : tree.boxes().get(b.parent());
    }
}
