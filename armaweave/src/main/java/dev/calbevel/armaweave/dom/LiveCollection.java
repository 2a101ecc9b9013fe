/*
 * get and size both go through items(), so every AbstractList read, including iteration, sees the
 * current tree. items() rebuilds the cache by walking from root whenever the owner document or its
 * version has changed. match selects the elements, and childrenOnly limits the walk to direct
 * children.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.RandomAccess;
import java.util.function.Predicate;

/**
 * A live element collection (getElementsByTagName and friends): every read
 * revalidates against the owner document and its mutation version, rebuilding
 * the list of matching elements when either changed.
 */
public final class LiveCollection extends AbstractList<Element> implements RandomAccess {
    private final Node root;
    private final boolean childrenOnly;
    private final Predicate<Element> match;
    private List<Element> cache = List.of();
    private Document seenDoc;
    private long seenVersion;
    /**
     * The flag forces the first build even when a detached root's null document and version 0
     * match the initial seen values.
     */
    private boolean built;

    LiveCollection(Node root, boolean childrenOnly, Predicate<Element> match) {
        this.root = root;
        this.childrenOnly = childrenOnly;
        this.match = match;
    }

    private List<Element> items() {
        Document d = root.owner();
        long v = d == null ? 0 : d.version();
        if (!built || d != seenDoc || v != seenVersion) {
            List<Element> out = new ArrayList<>();
            // A root that is not an Element yields an empty collection.
            if (root instanceof Element r) {
                collect(r, out);
            }
            cache = out;
            seenDoc = d;
            seenVersion = v;
            built = true;
        }
        return cache;
    }

    /**
     * Matching happens before recursing, giving depth-first preorder, which is tree order.
     */
    private void collect(Element parent, List<Element> out) {
        for (Node k : parent.children()) {
            if (k instanceof Element e) {
                if (match.test(e)) {
                    out.add(e);
                }
                if (!childrenOnly) {
                    collect(e, out);
                }
            }
        }
    }

    @Override
    public Element get(int index) {
        return items().get(index);
    }

    @Override
    public int size() {
        return items().size();
    }

    /** WebIDL indexed access: out-of-range or negative yields null, not an exception. */
    public Element item(int index) {
        List<Element> l = items();
        // Out-of-range indexes return null here, while get throws.
        return index < 0 || index >= l.size() ? null : l.get(index);
    }

    /** WebIDL named access: first element with a matching id, else first HTML element with a matching name. */
    public Element namedItem(String name) {
        // An empty name returns null early, so elements with id="" or name="" are never returned.
        if (name == null || name.isEmpty()) {
            return null;
        }
        // The id pass runs over the whole list first, so an id match anywhere beats an earlier
        // element matched only by name.
        for (Element e : items()) {
            if (name.equals(e.attr("id"))) {
                return e;
            }
        }
        for (Element e : items()) {
            if (e.namespace().equals("html") && name.equals(e.attr("name"))) {
                return e;
            }
        }
        return null;
    }
}
