/*
 * Collects which style scopes a mutation dirtied before restyling. A null host marks the whole
 * tree, and any other host is added to an identity set. Callers query pending, only or hosts, then
 * clear.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.html.Element;

/** The style-mutation dirty set between scopes: a whole mutation masks any host, else styling scopes to the hosts the handler actually touched. */
final class PendingSheets {
    private boolean whole;
    /**
     * Identity-based, so two distinct hosts that compare equal still count separately.
     */
    private final java.util.Set<Element> hosts = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());

    void mark(Element shadowHost) {
        // A null host stands for the whole tree, which makes only() return null from then on until
        // clear.
        if (shadowHost == null) whole = true;
        else hosts.add(shadowHost);
    }

    boolean pending() { return whole || !hosts.isEmpty(); }

    /** The lone touched shadow host, or null when the whole tree is marked or several hosts are. */
    Element only() { return !whole && hosts.size() == 1 ? hosts.iterator().next() : null; }

    /** A snapshot copy of the touched hosts. */
    java.util.Set<Element> hosts() {
        // A copy, so the caller can keep iterating it after clear or further marks.
        java.util.Set<Element> out = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
        out.addAll(hosts);
        return out;
    }

    void clear() { whole = false; hosts.clear(); }
}
