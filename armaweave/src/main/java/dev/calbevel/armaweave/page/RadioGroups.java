/*
 * Builds a one-time index of the named radio inputs under a root. Each radio is filed first by its
 * form owner, compared by identity, and then by its name. groupOf repeats the same owner and name
 * lookup, so two radios share a group exactly when both keys match. The index is a snapshot: a
 * radio added after of() ran is not found, and groupOf then returns only that element.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * Indexes the radio inputs under a root by form owner and name, so the members of a
 * radio group can be found directly.
 */
final class RadioGroups {
    private final Element root;
    /**
     * An IdentityHashMap compares owners by reference, so two equal-looking forms keep separate
     * groups.
     */
    private final Map<Element, Map<String, List<Element>>> byOwner = new IdentityHashMap<>();

    /**
     * This sentinel key files every radio that has no form owner together.
     */
    private static final Element NONE = new Element("none", Map.of(), 0);

    private RadioGroups(Element root) {
        this.root = root;
    }

    static RadioGroups of(Element root) {
        RadioGroups g = new RadioGroups(root);
        FormEntries.walk(root, e -> {
            if (e.tag().equals("input") && "radio".equals(FormEntries.type(e))) {
                String name = e.attr("name");
                // Radios without a name, or with an empty one, are never indexed; groupOf treats
                // each of them as its own group.
                if (name != null && !name.isEmpty()) {
                    Element owner = FormEntries.owner(e);
                    g.byOwner.computeIfAbsent(owner == null ? NONE : owner, k -> new HashMap<>())
                            .computeIfAbsent(name, k -> new ArrayList<>()).add(e);
                }
            }
        });
        return g;
    }

    Element root() {
        return root;
    }

    /** The radios sharing the element's name and form owner, or just the element when none are indexed. */
    List<Element> groupOf(Element el) {
        String name = el.attr("name");
        if (name == null || name.isEmpty()) {
            return List.of(el);
        }
        Element owner = FormEntries.owner(el);
        Map<String, List<Element>> named = byOwner.get(owner == null ? NONE : owner);
        List<Element> group = named == null ? null : named.get(name);
        // A found group is the index's own list, in walk order, and includes el itself.
        return group == null ? List.of(el) : group;
    }
}
