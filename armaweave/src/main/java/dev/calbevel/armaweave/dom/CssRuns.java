/*
 * Indexes CSS animation and transition runs by owning element. add and remove keep each owner's
 * list in insertion order and drop lists that become empty. Lookups return new lists built on each
 * call, not views, and changed() forwards a run's owner and pseudo to the document after the
 * thread check.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * The registry of CSS-started runs per element, kept in one per-element list
 * in insertion order. Not thread-safe.
 */
public final class CssRuns {

    private final Document doc;
    /**
     * Keyed by identity, so two elements that compare equal still keep separate lists.
     */
    private final Map<Element, List<CssRun>> byOwner = new IdentityHashMap<>();

    CssRuns(Document doc) {
        this.doc = doc;
    }

    /** Records a run with its owner. */
    public void add(CssRun run) {
        if (run.owner != null) {
            // A run with no owner is never stored, and remove on it does nothing.
            byOwner.computeIfAbsent(run.owner, e -> new ArrayList<>(2)).add(run);
        }
    }

    /** Drops a run. */
    public void remove(CssRun run) {
        var list = run.owner == null ? null : byOwner.get(run.owner);
        if (list == null) return;
        list.remove(run);
        // Removing the last run also removes the key, so byOwner never holds an empty list.
        if (list.isEmpty()) byOwner.remove(run.owner);
    }

    /** The owner's runs on one pseudo, in insertion order. */
    public List<CssRun> of(Element owner, String pseudo) {
        var all = byOwner.get(owner);
        if (all == null) return List.of();
        var out = new ArrayList<CssRun>(all.size());
        for (CssRun r : all) {
            // Compared with Objects.equals, so "" (the element box) and null select different
            // runs.
            if (Objects.equals(r.pseudo, pseudo)) out.add(r);
        }
        return out;
    }

    /** Every CSS-started run. */
    public List<CssRun> all() {
        var out = new ArrayList<CssRun>();
        for (var l : byOwner.values()) out.addAll(l);
        return out;
    }

    /** A run changed: report its owner's pseudo to the document. */
    public void changed(CssRun run) {
        doc.checkThread("CssRuns.changed");
        // A run with no owner is not reported.
        if (run.owner != null) doc.effectsChanged(run.owner, run.pseudo);
    }
}
