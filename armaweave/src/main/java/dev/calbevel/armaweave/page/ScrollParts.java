/*
 * Holds the scroll-part state that BoxBuilder reads during a build through targetCurrent,
 * targetCurrentId and scrollEnd. sync recomputes that state from the PageView's layers: ended
 * buttons and current marker targets from every scroll owner, then the current targets of grouped
 * fragment links. The three sets are replaced only if one of them differs, and then every layer
 * with scroll parts is marked for a rebuild. A build therefore sees the last sync's state, and a
 * changing sync triggers a build that picks up the new sets.
 */
package dev.calbevel.armaweave.page;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The state behind the generated scrolling parts: the current targets of
 * scroll markers and grouped fragment links, and the scroll buttons that
 * are at the end of their scroll range.
 */
final class ScrollParts {
    private final PageView pv;

    /**
     * Keys of the boxes that are currently targeted.
     */
    private Set<String> currentTargets = new HashSet<>();

    /**
     * Each entry is the owner's key, "|", and the button's physical direction, written by
     * collectParts and read by scrollEnd.
     */
    private Set<String> endButtons = new HashSet<>();

    /** Document ids of the same targets. */
    private Set<String> currentIds = new HashSet<>();

    /** The number of scroll owners and links the syncs have looked at. */
    long partsLooked;

    ScrollParts(PageView pv) {
        this.pv = pv;
    }

    boolean targetCurrent(String key) {
        return currentTargets.contains(key);
    }

    boolean targetCurrentId(String id) {
        return currentIds.contains(id);
    }

    boolean scrollEnd(String key, String direction) {
        return endButtons.contains(key + "|" + direction);
    }

    /**
     * Recomputes the current targets and ended buttons. Returns whether they
     * changed, in which case every layer with scroll parts is marked for a
     * rebuild.
     */
    boolean sync() {
        Set<String> marks = new HashSet<>();
        Set<String> ends = new HashSet<>();
        Set<String> ids = new HashSet<>();
        for (PageView.Layer l : pv.layers) {
            if (l.box == null || l.builder == null || !l.builder.hasScrollParts()) {
                continue;
            }
            partsLooked += l.registry.scrollOwners.size()
                    + l.registry.links.size();
            // Markers are collected before links, and both add to the same marks set.
            for (Box owner : l.registry.scrollOwners) {
                collectParts(owner, marks, ends);
            }
        }
        for (PageView.Layer l : pv.layers) {
            if (l.box == null || l.builder == null || !l.builder.hasScrollParts()) {
                continue;
            }
            linkTargets(l.registry, marks, ids);
        }
        // When all three sets are equal, nothing is replaced and no layer is marked.
        if (marks.equals(currentTargets) && ends.equals(endButtons)
                && ids.equals(currentIds)) {
            return false;
        }
        // The sets are replaced rather than modified in place.
        currentIds = ids;
        currentTargets = marks;
        endButtons = ends;
        for (PageView.Layer l : pv.layers) {
            if (l.builder != null && l.builder.hasScrollParts()) {
                l.markBuild("syncScrollParts");
            }
        }
        return true;
    }

    private void linkTargets(BoxRegistry registry, Set<String> marks,
            Set<String> ids) {
        if (registry.links.isEmpty()) {
            return;
        }
        // Targets of grouped fragment links, by their nearest scrolling
        // ancestor; each scroller picks one current target among its own.
        Map<Box, List<Box>> byScroller = new LinkedHashMap<>();
        for (Box link : registry.links) {
            if (BoxRegistry.isFragmentLink(link) && grouped(link)) {
                // The href after its first character names the target id; an unknown id leaves t
                // null and the link is skipped.
                Box t = registry.byId.get(link.attrs.get("href").substring(1));
                Box p = t == null ? null : t.parent;
                while (p != null && !p.style.scrolls() && !p.style.scrollsX()) {
                    p = p.parent;
                }
                if (p != null) {
                    // LinkedHashMap keeps link order, so pick sees each scroller's targets in the
                    // order of the registry's links; a target linked twice appears twice.
                    byScroller.computeIfAbsent(p, x -> new ArrayList<>()).add(t);
                }
            }
        }
        for (Map.Entry<Box, List<Box>> e : byScroller.entrySet()) {
            Box t = ScrollSelect.pick(e.getKey(), e.getValue());
            marks.add(t.key);
            if (t.inst().id != null) {
                ids.add(t.inst().id);
            }
        }
    }

    /** Whether the link or one of its ancestors declares
     *  {@code scroll-target-group: auto}. */
    private static boolean grouped(Box link) {
        for (Box b = link; b != null; b = b.parent) {
            if (b.style != null
                    && "auto".equals(b.style.props.get("scroll-target-group"))) {
                return true;
            }
        }
        return false;
    }

    private void collectParts(Box b, Set<String> marks, Set<String> ends) {
        Box group = pv.byKey.get(b.key + "/::scroll-marker-group");
        // A button is at its end when the scroll position is within half a
        // pixel of the limit in its direction.
        for (Box k : b.scrollButtons == null ? List.<Box>of() : b.scrollButtons) {
            String dir = k.attrs.get("aw-scroll-button");
            if (dir == null) {
                continue;
            }
            // Index 0 is the horizontal scroll limit and index 1 the vertical one.
            float[] room = Scrolling.scrollRoom(b);
            boolean back = dir.equals("up") || dir.equals("left")
                    || dir.endsWith("start");
            boolean horiz = dir.equals("left") || dir.equals("right")
                    || dir.startsWith("inline");
            float at = horiz ? b.scrollX : b.scrollY;
            float max = horiz ? room[0] : room[1];
            // Horizontally the lower bound is scrollMin, vertically zero. For example, scrollY
            // 299.6 with room 300 marks down as ended, since 299.6 >= 299.5.
            float min = horiz ? b.scrollMin : 0;
            if (back ? at <= min + .5f : at >= max - .5f) {
                ends.add(b.key + "|" + dir);
            }
        }
        if (group == null || group.kids.isEmpty()) {
            return;
        }
        // The current marker's target is picked among the group's targets.
        List<Box> targets = new ArrayList<>();
        for (Box m : group.kids) {
            // Markers whose target key finds no box are skipped.
            Box t = pv.byKey.get(m.attrs.getOrDefault("aw-scroll-target", ""));
            if (t != null) {
                targets.add(t);
            }
        }
        // pick may return null, in which case this owner adds no current target.
        Box best = ScrollSelect.pick(b, targets);
        if (best != null) {
            marks.add(best.key);
        }
    }
}
