/*
 * Keeps lookup sets over a laid box tree: boxes standing for images or embedded content keyed by
 * their source element, boxes owning scroll parts, in-page links, and the first box for each id.
 * built clears everything and walks a whole tree, and replaced drops one subtree's entries and
 * adds another's while leaving shared kept boxes alone. What is recorded depends on the BoxBuilder
 * flags: scroll owners need scrollParts, and ids and links also need scrollMarkers. differs
 * rebuilds from scratch and reports the first registry that disagrees, as a consistency check.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.html.Element;

import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Registries over the laid box tree: image-like boxes by source element, boxes with scroll parts, fragment links and
 *  boxes by id. {@link #built} re-seeds them from a whole tree; {@link #replaced} swaps one subtree for another. */
final class BoxRegistry {
    /**
     * Several boxes may share one source element, so each element maps to a list of boxes.
     */
    final ByElement<Box> images = new ByElement<>();
    final Set<Box> scrollOwners = new LinkedHashSet<>(); // boxes with scroll buttons or groups, and the root
    final Set<Box> links = new LinkedHashSet<>();        // <a href="#frag">
    final Map<String, Box> byId = new HashMap<>();       // id → first box with it

    /** Clear every registry and fill it from {@code root}'s tree. */
    void built(Box root, BoxBuilder bb) {
        images.clear();
        scrollOwners.clear();
        links.clear();
        byId.clear();
        // An empty kept set means no box is skipped.
        if (root != null) add(root, Collections.emptySet(), bb);
    }

    /** {@code fresh} replaced {@code old}: drop the old subtree's entries and add the new one's, skipping the
     *  {@code kept} boxes both share. */
    void replaced(Box old, Box fresh, Set<Box> kept, BoxBuilder bb) {
        // Dropping first lets the fresh subtree claim ids the old one held, since ids are added
        // with putIfAbsent.
        drop(old, kept);
        add(fresh, kept, bb);
    }

    /** Walk the subtree adding its entries, but not into a kept box. */
    private void add(Box b, Set<Box> kept, BoxBuilder bb) {
        // A kept box stops the walk, so its whole subtree keeps the entries it already has.
        if (!kept.isEmpty() && kept.contains(b)) return;
        // Only real element boxes are noted; generated boxes and those without a source element
        // are passed through.
        if (b.kind == Box.Kind.ELEMENT && !b.generated && b.source != null) note(b, bb);
        for (Box k : b.kids) add(k, kept, bb);
    }

    private void note(Box b, BoxBuilder bb) {
        // A replaced source marks an image whatever the tag is; otherwise only the embed, object
        // and input tags do.
        if (b.replacedSrc != null) images.add(b.source, b);
        else switch (b.tag) {
            case "embed", "object", "input" -> images.add(b.source, b);
            default -> {}
        }
        if (!bb.scrollParts) return;
        // The root, which has no parent, is always a scroll owner once scroll parts are on.
        if (b.parent == null || b.scrollButtons != null || b.scrollGroup != null) scrollOwners.add(b);
        if (!bb.scrollMarkers) return;
        // The walk is pre-order, so the first box in tree order keeps an id.
        if (b.inst.id != null) byId.putIfAbsent(b.inst.id, b);
        if (b.tag.equals("a") && isFragmentLink(b)) links.add(b);
    }

    /** Is this an in-page link: an {@code href} starting with {@code #} and naming a non-empty fragment? */
    static boolean isFragmentLink(Box b) {
        String href = b.attrs.get("href");
        // A bare "#" is rejected by the length test.
        return href != null && href.length() > 1 && href.charAt(0) == '#';
    }

    /** Forget {@code b}'s subtree's entries, skipping a kept box. */
    private void drop(Box b, Set<Box> kept) {
        if (!kept.isEmpty() && kept.contains(b)) return;
        // Removals take both key and box, so an entry now held by a different box is left in
        // place.
        if (b.source != null) images.remove(b.source, b);
        scrollOwners.remove(b);
        links.remove(b);
        if (b.inst != null && b.inst.id != null) byId.remove(b.inst.id, b);
        for (Box k : b.kids) drop(k, kept);
    }

    /** The first registry that disagrees with a fresh walk of {@code root}, or null when all agree. */
    String differs(Box root, BoxBuilder bb) {
        BoxRegistry walked = new BoxRegistry();
        walked.built(root, bb);
        String bad = diffBy("image boxes", images, walked.images);
        if (bad != null) return bad;
        if (!same(scrollOwners, walked.scrollOwners)) return "scroll parts";
        if (!same(links, walked.links)) return "scroll links";
        if (!same(byId.values(), walked.byId.values())) return "boxes by id";
        return null;
    }

    private static String diffBy(String what, ByElement<Box> kept, ByElement<Box> walked) {
        for (Element e : kept.keys()) {
            List<Box> a = kept.values(e), b = walked.values(e);
            boolean same = a.size() == b.size();
            // Two lists that are the same size count as equal when every held box is present in
            // the walked list, whatever its order.
            for (int i = 0; same && i < a.size(); i++) same = contains(b, a.get(i)); // presence, not position
            if (!same) return what + " (" + e.tag() + " line " + e.line() + ": held "
                + a.size() + ", the tree's " + b.size() + ")";
        }
        // This pass catches elements that the fresh walk found but the registry lacks.
        for (Element e : walked.keys())
            if (!kept.keys().contains(e)) return what + " (" + e.tag() + " line " + e.line() + " not held)";
        return null;
    }

    private static boolean contains(List<Box> list, Box v) {
        for (Box x : list) if (x == v) return true;
        return false;
    }

    private static boolean same(Iterable<Box> a, Iterable<Box> b) {
        // Identity sets compare boxes by reference and ignore order and duplicates.
        Set<Box> x = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Box> y = Collections.newSetFromMap(new IdentityHashMap<>());
        for (Box k : a) x.add(k);
        for (Box k : b) y.add(k);
        return x.equals(y);
    }
}
