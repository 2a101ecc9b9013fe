/*
 * Memoizes the answer to a base[href] query on the document and reruns it only after invalidation.
 * Insertion, removal and attribute hooks clear the known flag when a change could alter the
 * answer, and grew() clears it unconditionally. first() then queries again and counts the search,
 * and agrees() checks the cache against a fresh query.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.List;

/** Caches the document's first base element with an href attribute. */
final class DocumentBase {

    private final Document doc;
    /** The cached base element, or null: valid once {@code known} holds. */
    private Element first;
    /** Whether the cached answer is current. */
    private boolean known;
    /** Number of searches run. */
    long searches;

    DocumentBase(Document doc) {
        this.doc = doc;
    }

    /**
     * The document's first base element with an href attribute, or null.
     *
     * @return the element, or null
     */
    Element first() {
        if (!known) {
            // A null result is cached too: known stays true, so a document with no base is not
            // searched again until something invalidates it.
            first = doc.querySelector(doc.node(), "base[href]");
            known = true;
            searches++;
        }
        return first;
    }

    /**
     * Children arrived under {@code parent} at {@code index}: the cache drops
     * when one of them holds a base element and the parent is connected.
     */
    void inserted(Element parent, int index, int count) {
        if (!known) return;
        List<Node> kids = parent.children();
        // The loop also stops at the child list size in case count overshoots. Insertions under a
        // disconnected parent never invalidate.
        for (int i = index; i < index + count && i < kids.size(); i++) {
            if (holdsBase(kids.get(i)) && doc.connected(parent)) {
                known = false;
                return;
            }
        }
    }

    /** A subtree is leaving: the cache drops when it carries the cached base. */
    void removing(Node node) {
        if (!known || first == null) return;
        // Walks from the cached base up through its ancestors and clears only when the leaving
        // node is the base or one of them.
        for (Node a = first; a != null; a = a.parent()) {
            if (a == node) { known = false; return; }
        }
    }

    /** An attribute changed on {@code e}: only an href on a base element matters. */
    void attributeChanged(Element e, String name) {
        // Any href change on a base element clears the cache, including one that was not cached,
        // since the change may make it match.
        if (known && name.equals("href") && e.tag().equals("base")) known = false;
    }

    /** Drops the cached answer. */
    void grew() {
        known = false;
    }

    private static boolean holdsBase(Node n) {
        if (n instanceof Element e) {
            if (e.tag().equals("base")) return true;
            // Searches the inserted subtree depth first, so a base nested anywhere inside counts.
            for (Node k : e.children()) if (holdsBase(k)) return true;
        }
        return false;
    }

    /** Whether the cache matches a fresh search. */
    boolean agrees() {
        // True whenever nothing is cached, since the next read searches afresh.
        return !known || first == doc.querySelector(doc.node(), "base[href]");
    }
}
