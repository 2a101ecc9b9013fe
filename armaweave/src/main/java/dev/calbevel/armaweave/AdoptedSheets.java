/*
 * Keeps each root's adopted sheets and, per build, merges them into one shared order, so that each
 * sheet gets one declaration tree covering every root that adopts it. A pass makes one Reading,
 * calls add once per root, and then calls finish once. finish builds the shared parts in merged
 * order, then the per-root parts, updates each tree with its roots, and keeps only the trees that
 * pass used. A root whose list contradicts the order so far gets Own keys instead. These are
 * canonicalized in ownKeys so that the same root and sheet reuse their tree across passes.
 */
package dev.calbevel.armaweave;

import dev.calbevel.armaweave.css.Trees;
import dev.calbevel.armaweave.dom.AdoptedSheet;
import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Sheets adopted via `adoptedStyleSheets` for each root, and the declaration trees built from
 * them: one per sheet over the roots sharing it, or one per root and sheet where a root's order
 * does not fit the shared one.
 */
final class AdoptedSheets {

    // A sheet built on its own, for one root alone.
    private record Own(Element root, AdoptedSheet sheet) {}

    /**
     * One declaration tree and the key it is kept under: the sheet itself, or an {@code Own}
     * for a sheet built under one root.
     */
    record Part(Object key, AdoptedSheet sheet, Trees trees) {}

    // Live sheets adopted by each root.
    private final Map<Element, List<AdoptedSheet>> byRoot = new WeakHashMap<>();
    // The declaration trees from the last build.
    private Map<Object, Trees> trees = new HashMap<>();
    // Canonical keys for sheets built on their own under one root.
    private final Map<Own, Own> ownKeys = new HashMap<>();

    synchronized List<AdoptedSheet> of(Element root) {
        // byRoot is a WeakHashMap, so the entry for a root that has been collected disappears, and
        // of() then yields the immutable empty list.
        return byRoot.getOrDefault(root, List.of());
    }

    /** Adopt exactly `sheets` for a root; keeps the live objects, `adoptedStyleSheets` semantics. */
    synchronized void set(Element root, List<AdoptedSheet> sheets) {
        // An empty list removes the entry instead of storing it, so byRoot only ever holds roots
        // that adopt at least one sheet.
        if (sheets.isEmpty()) {
            byRoot.remove(root);
        } else {
            // The copy fixes which sheets are adopted and in what order; later edits to the
            // caller's list do not reach it, while the sheet objects themselves stay shared.
            byRoot.put(root, List.copyOf(sheets));
        }
    }

    /**
     * Read the adopted sheets for one build's roots. Each adopted sheet is placed among the
     * sheets already named; a root whose sheets would reverse that order has each of its sheets
     * built on its own, under that root. A shared sheet is built over the roots that read it.
     */
    Reading read() {
        return new Reading();
    }

    /**
     * What one pass accumulates before the sheets it met are built. One instance serves the
     * whole pass.
     */
    final class Reading {
        private final List<AdoptedSheet> order = new ArrayList<>();
        /**
         * Keyed by identity, matching the == test in indexOf, so two distinct sheets that compare
         * equal still get separate entries.
         */
        private final Map<AdoptedSheet, List<Element>> roots = new IdentityHashMap<>();
        private final List<Part> separate = new ArrayList<>();

        /** Read one root's sheets, placing them among the sheets already placed. */
        void add(Element root) {
            List<AdoptedSheet> sheets = of(root);
            if (sheets.isEmpty()) return;
            // For example, with order [A,B], a root adopting [B,A] finds B at 1 and then A at 0,
            // which is not above 1, so that root's sheets are all built on their own.
            if (!fits(sheets)) {
                separate.addAll(ownParts(root, sheets));
                return;
            }
            place(sheets);
            // A root read twice in one pass would be listed twice under each of its sheets.
            for (AdoptedSheet a : sheets) roots.computeIfAbsent(a, k -> new ArrayList<>()).add(root);
        }

        private boolean fits(List<AdoptedSheet> sheets) {
            int last = -1;
            for (AdoptedSheet a : sheets) {
                int at = indexOf(a);
                if (at < 0) continue;
                // Unplaced sheets are skipped. Because the test is <=, a sheet repeated within one
                // root's list also fails, since it finds the same index twice.
                if (at <= last) return false;
                last = at;
            }
            return true;
        }

        private int indexOf(AdoptedSheet a) {
            for (int i = 0; i < order.size(); i++) if (order.get(i) == a) return i;
            return -1;
        }

        // Each new sheet goes just after the one it follows, or before the first of its sheets
        // already placed when it follows none.
        private void place(List<AdoptedSheet> sheets) {
            int after = -1;
            for (int i = 0; i < sheets.size(); i++) {
                AdoptedSheet a = sheets.get(i);
                int at = indexOf(a);
                if (at < 0) {
                    // For example, with order [A,C] and sheets [B,C], B is unplaced with no
                    // predecessor, so firstPlaced returns C's index 1 and the order becomes
                    // [A,B,C]. C is then found at 2.
                    at = after >= 0 ? after + 1 : firstPlaced(sheets);
                    order.add(at, a);
                }
                // This tracks the previous sheet's position, whether found or just inserted, so
                // the next new sheet lands directly after it.
                after = at;
            }
        }

        private int firstPlaced(List<AdoptedSheet> sheets) {
            for (AdoptedSheet a : sheets) {
                int at = indexOf(a);
                if (at >= 0) return at;
            }
            // When none of the sheets is placed yet, they are appended in their own order.
            return order.size();
        }

        private List<Part> ownParts(Element root, List<AdoptedSheet> sheets) {
            List<Part> out = new ArrayList<>();
            for (AdoptedSheet a : sheets) {
                Own key = own(root, a);
                // Reusing the tree kept from the last build under the same canonical key lets a
                // sheet built on its own keep its tree between passes.
                out.add(new Part(key, a, trees.computeIfAbsent(key, k -> new Trees())));
            }
            return out;
        }

        private Own own(Element root, AdoptedSheet a) {
            // Own records compare by value, so the first instance seen is kept and handed back for
            // every equal pair.
            return ownKeys.computeIfAbsent(new Own(root, a), k -> k);
        }

        /** What the pass built; trees the pass no longer uses are dropped. */
        List<Part> finish() {
            Map<Object, Trees> used = new HashMap<>();
            List<Part> parts = new ArrayList<>();
            for (AdoptedSheet a : order) {
                // Every sheet in order was also entered into roots by add, so the roots.get call
                // below finds a list for each shared part.
                parts.add(new Part(a, a, trees.computeIfAbsent(a, k -> new Trees())));
            }
            parts.addAll(separate);
            for (Part p : parts) {
                used.put(p.key(), p.trees());
                // A part built on its own covers only its root; a shared part covers every root
                // that read the sheet in this pass.
                p.trees().update(p.key() instanceof Own o ? List.of(o.root()) : roots.get(p.sheet()));
            }
            // Trees not reached in this pass are dropped here, and the next pass starts from only
            // these.
            trees = used;
            // This prunes the canonical keys to those still backing a tree, so keys for vanished
            // roots or sheets do not pile up.
            ownKeys.keySet().removeIf(k -> !used.containsKey(k));
            return parts;
        }
    }
}
