/*
 * Answers container-query lookups for a box build and detects when container sizes have changed.
 * containerEnv hashes every query's result and the unit bases into one value, memoized per
 * instance until the builder's container generation moves. findAxis, findContainer and
 * containerStyle walk up the parent chain to the nearest matching container and read its measured
 * size from the builder. containersChanged re-measures a subtree, merges in the sizes outside it,
 * refuses size states already seen so that layouts cannot oscillate, and on a real change bumps
 * the generation and collects, through flipped, the boxes whose hash now differs.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.ContainerQuery;
import dev.calbevel.armaweave.css.Selectable;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Container-query state for a build: the per-instance query environment and its memo, the container
 * lookups, and the detection of containers whose measured sizes changed. The measured-size map itself
 * stays on the builder and is reached here through [[bb]].
 */
final class ContainerTracking {
    private final BoxBuilder bb;

    ContainerTracking(BoxBuilder bb) { this.bb = bb; }

    /**
     * Container queries' environment for [[start]]: a hash over every query's result and the unit
     * bases seen from it. For an instance with a box it is memoized per container generation, unless
     * style queries are in use.
     */
    long containerEnv(Selectable start) {
        // Style queries bypass the memo, so each call rehashes.
        if (start instanceof Instance i && i.box != null) {
            Box b = i.box;
            // Bumping containerGen invalidates every memo at once; a stale generation triggers one
            // recompute here.
            if (bb.styleQueries || b.inst().cqGen != bb.containerGen) { b.inst.cqEnv = envOf(i); b.inst.cqGen = bb.containerGen; }
            return b.inst().cqEnv;
        }
        return envOf(start);
    }

    /** Hashes every query's result and the unit bases seen from [[start]]. */
    private long envOf(Selectable start) {
        // The lookup is switched to the builder's finder for the hash and restored in finally even
        // when a query throws.
        ContainerQuery.Lookup outer = ContainerQuery.lookup(bb.finder);
        try {
            long h = 1;
            for (ContainerQuery q : bb.queries)
                h = h * 31 + (q.matches(start, bb.units) ? 1 : 2);
            float[] bases = ContainerQuery.unitBases(start);
            for (float v : bases)
                h = h * 31 + Float.floatToIntBits(v);
            return Hash64.mix(h);
        } finally {
            ContainerQuery.lookup(outer);
        }
    }

    /** Nearest ancestor establishing size containment on the queried axis, as
     *  {width, height, flow flag}; NOT_MEASURED when it has no measured size yet. */
    float[] findAxis(Selectable start, boolean tall) {
        for (Selectable s = start; s != null; s = s.parentSelectable()) {
            if (s instanceof Instance si && si.box != null && si.box.style != null) {
                Box b = si.box;
                int type = b.style.containerType;
                // Boxes without a container type, and foreignObject boxes, are never containers
                // here.
                if (type == 0 || "foreignObject".equals(b.tag)) continue;
                if (type == 1 && (b.style.flow != 0) != tall) continue; // type 1 answers only the axis matching its flow
                float[] size = bb.measured.get(b.key);
                // The nearest matching container ends the search even when it has no measured size
                // yet; null only when none is found.
                if (size == null) return ContainerQuery.NOT_MEASURED;
                // Sizes are divided by the zoom, so a 200-wide box at zoom 2 reports 100.
                return new float[] {size[0] / b.style.zoom, size[1] / b.style.zoom, b.style.flow != 0 ? 1 : 0};
            }
        }
        return null;
    }

    /** The nearest size container whose container-name list holds [[name]] (any when null), as
     *  {width, height, flow flag}; with [[both]] only containers of type 2 count. */
    float[] findContainer(Selectable start, String name, boolean both) {
        Instance c = container(start, name, true, both);
        if (c == null) return null;
        Box b = c.box;
        float[] size = bb.measured.get(b.key);
        if (size == null) return ContainerQuery.NOT_MEASURED;
        // third value: 1 when the container's flow is not the default
        return new float[] {size[0] / b.style.zoom, size[1] / b.style.zoom, b.style.flow != 0 ? 1 : 0};
    }

    /**
     * Style of the nearest container matching [[name]]; with [[sized]] only boxes establishing size
     * containment count, else any styled ancestor or self.
     */
    Style containerStyle(Selectable start, String name, boolean sized, boolean both) {
        Instance c = container(start, name, sized, both);
        return c == null ? null : styleOf(c);
    }

    private static Instance container(Selectable start, String name, boolean sized, boolean both) {
        for (Selectable s = start; s != null; s = s.parentSelectable()) {
            if (!(s instanceof Instance si)) continue;
            // With sized only the box's style counts; otherwise the box style, falling back to the
            // instance style.
            Style st = sized ? si.box == null ? null : si.box.style : styleOf(si);
            if (st == null) continue;
            int type = st.containerType;
            // Without sized the container type is not checked, so any styled ancestor or self
            // whose names match answers.
            if (sized && (type == 0 || "foreignObject".equals(si.box.tag) || both && type != 2)) continue;
            // A null name takes the first candidate.
            if (name == null || st.containerNames.contains(name)) return si;
        }
        return null;
    }

    /** The box's style when there is one, else the instance's. */
    private static Style styleOf(Instance i) {
        return i.box != null && i.box.style != null ? i.box.style : i.style;
    }

    /**
     * Earlier measured-size maps, used to break oscillations: a size map already seen before is not
     * acted on again.
     */
    private final List<Map<String, float[]>> history = new ArrayList<>();

    /** Forgets the size maps seen so far. */
    public void resetContainerHistory() { history.clear(); }

    /**
     * Re-measures the containers under [[root]] and, when their sizes changed to a state not seen
     * before, bumps the container generation and collects the boxes whose query environment flipped.
     * True when any did.
     */
    public boolean containersChanged(Box root) {
        // Nothing to track when the build has no containers.
        if (!bb.containers || root == null) return false;
        Map<String, float[]> now = new HashMap<>();
        measure(root, now);
        // sizes outside the measured subtree carry over
        for (Map.Entry<String, float[]> e : bb.measured.entrySet())
            if (!within(root.key, e.getKey())) now.put(e.getKey(), e.getValue());
        // Unchanged sizes keep the generation and every memo.
        if (sameSizes(now, bb.measured)) return false;
        boolean seen = false;
        for (Map<String, float[]> h : history) seen |= sameSizes(now, h);
        // The previous map joins the history and the new one takes effect even when the state was
        // seen before.
        history.add(bb.measured);
        bb.measured = now;
        // A repeat state is recorded but not acted on: no generation bump and no flipped boxes,
        // which breaks A to B to A loops.
        if (seen) return false; // A->B->A: oscillation
        bb.containerGen++;
        flippedNow = new ArrayList<>();
        flipped(root, flippedNow);
        return !flippedNow.isEmpty();
    }

    /** Boxes whose query environment flipped at the last change [[containersChanged]] acted on. */
    private List<Box> flippedNow = List.of();

    private static void measure(Box b, Map<String, float[]> into) {
        // Text boxes and everything below them are never measured.
        if (b.kind == Box.Kind.TEXT) return;
        if (b.kind == Box.Kind.ELEMENT && b.style.containerType != 0)
            into.put(b.key, new float[]{
              Math.max(0, b.w - b.insetX()),
              Math.max(0, b.h - b.insetY())});
        for (Box kid : b.kids) measure(kid, into);
    }

    /** True when [[key]] is [[rootKey]] or lies below it; an empty root covers every key not starting with '@'. */
    static boolean within(String rootKey, String key) {
        // An empty root key spans every key except those beginning with '@'.
        if (rootKey.isEmpty()) return !key.startsWith("@");
        // The "/" suffix keeps siblings apart: under "a/1", "a/1/3" is inside but "a/10" is not.
        return key.equals(rootKey) || key.startsWith(rootKey + "/");
    }

    private static boolean sameSizes(Map<String, float[]> a, Map<String, float[]> b) {
        if (a.size() != b.size()) return false;
        // A key missing from b gives null, which Arrays.equals never matches with a stored array.
        for (Map.Entry<String, float[]> e : a.entrySet())
            if (!Arrays.equals(e.getValue(), b.get(e.getKey()))) return false;
        return true;
    }

    /** Boxes whose container environment flipped at the last change [[containersChanged]] acted on. */
    public List<Box> flipped() { return flippedNow; }

    private void flipped(Box b, List<Box> out) {
        if (b.kind == Box.Kind.TEXT) return;
        long before = b.inst().cqEnv;
        // An instance never hashed (generation 0) cannot flip, and neither can one whose
        // recomputed hash equals the old one; both are searched further down.
        if (b.inst().cqGen == 0 || containerEnv(b.inst) == before) {
            for (Box kid : b.kids) flipped(kid, out);
        } else out.add(b);
    }
}
