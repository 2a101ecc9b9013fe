/*
 * Answers selector queries directly on the Element tree by wrapping elements in MarkupNode shims
 * that Selector can match. Each public call takes the parsed selector list from a per-thread cache
 * and makes a fresh identity map of shims. It then runs its walk inside Selector.withScopeRoot, so
 * the scope is in place for every match. Each element first passes the literal prefilter mayCarry,
 * and only then is the full Selector match run on its shim.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Selector;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/// Source-level CSS selector queries over an [Element] tree: descendants of a scope (`select`) or the nearest
/// ancestor-or-self (`closest`) matching a selector.
///
/// A [MarkupNode] shim is built per element on demand and cached in an IdentityHashMap so identity is stable
/// across the query, with parents resolving to the same shims.
public final class SourceQuery {

    private SourceQuery() {}

    /// All descendants of `scope` matching `selector`, in document order; first-only if `first` is true.
    public static List<Element> select(Element scope, String selector, boolean first) {
        // The shim map is local to this call, so shims never outlive one query.
        Query q = parsed(selector);
        Map<Element, MarkupNode> seen = new IdentityHashMap<>();
        List<Element> out = new ArrayList<>();
        // The scope itself is never tested: collect starts from its children.
        Selector.withScopeRoot(scopeNode(scope, seen), () -> collect(scope, q, seen, out, first));
        return out;
    }

    /// `e` or, if `climb`, its nearest ancestor matching `selector`, or null. Stops at `#` nodes.
    public static Element closest(Element e, String selector, boolean climb) {
        Query q = parsed(selector);
        Map<Element, MarkupNode> seen = new IdentityHashMap<>();
        return Selector.withScopeRoot(node(e, seen), () -> {
            Element at = e;
            // e itself is tested first; a # tag, on e or on any ancestor, ends the search with
            // null. With climb off, only e is ever tested.
            while (at != null && !at.tag().startsWith("#")) {
                // q.all is set for a bare *, which every element matches without running the
                // selector.
                if (q.all || anyMatch(q, at, seen)) return at;
                at = climb ? at.parent() : null;
            }
            return null;
        });
    }

    /// True if `e` matches any selector of the (comma-separated) list. A cheap literal gate ([#mayCarry]) skips
    /// full evaluation for selectors the element can't satisfy.
    private static boolean anyMatch(Query q, Element e, Map<Element, MarkupNode> seen) {
        for (int i = 0; i < q.keys.length; i++)
            if (mayCarry(e, q.keys[i]) && q.selectors.get(i).matches(node(e, seen))) return true;
        return false;
    }

    /// The selector scope node: a normal element uses its cached shim; a `#` pseudo-scope gets a parentless shim.
    private static MarkupNode scopeNode(Element scope, Map<Element, MarkupNode> seen) {
        // A # scope gets a new shim on every call and is never stored in seen.
        return scope.tag().startsWith("#") ? new MarkupNode(scope, null) : node(scope, seen);
    }

    /// A selector list parsed once and reused for every element in the walk. `keys` holds each selector's
    /// element key for [#mayCarry].
    private record Query(List<Selector> selectors, String[] keys, boolean all) {}

    /// Per-thread access-ordered LRU cache of parsed selector lists, capped at 512 entries.
    private static final ThreadLocal<Map<String, Query>> PARSED = ThreadLocal.withInitial(() -> new LinkedHashMap<String, Query>(64, 0.75f, true) {
        @Override protected boolean removeEldestEntry(Map.Entry<String, Query> e) { return size() > 512; }
    });

    private static Query parsed(String selector) {
        Map<String, Query> m = PARSED.get();
        Query q = m.get(selector);
        if (q == null) {
            List<Selector> list = Selector.parseList(selector);
            String[] keys = new String[list.size()];
            for (int i = 0; i < keys.length; i++) keys[i] = list.get(i).elementKey();
            // all is true only when the whole list, stripped of surrounding whitespace, is *.
            m.put(selector, q = new Query(list, keys, selector.strip().equals("*")));
        }
        return q;
    }

    /// Whether the element may carry the key's literal id, class, attribute name or tag (never a false negative).
    /// A `null` key can't prune. Comparisons are case-insensitive against the raw attribute values, without
    /// tokenizing.
    private static boolean mayCarry(Element e, String key) {
        if (key == null) return true;
        // The first character names the kind and the rest is the literal; any other first
        // character means a tag key, still compared from index 1.
        return switch (key.charAt(0)) {
            case '#' -> {
                String v = e.attr("id");
                yield v != null && v.length() == key.length() - 1 && v.regionMatches(true, 0, key, 1, v.length());
            }
            case '.' -> {
                String v = e.attr("class");
                if (v == null) yield false;
                int n = key.length() - 1;
                // Substring search over the raw class value, so key .foo passes an element with
                // class xfooy; such false positives are left for the full match to reject.
                for (int i = 0; i + n <= v.length(); i++)
                    if (v.regionMatches(true, i, key, 1, n)) yield true;
                yield false;
            }
            case '[' -> {
                // any attribute whose full name or local part (after `:`) equals the key's name. Presence, not value.
                for (String a : e.attrs().keySet()) {
                    // For xlink:href, from is 6 and the local part href matches key [href; a name
                    // without a colon has from 0, so both tests compare the whole name.
                    int from = a.indexOf(':') + 1, n = key.length() - 1;
                    if ((a.length() == n && a.regionMatches(true, 0, key, 1, n))
                            || (a.length() - from == n && a.regionMatches(true, from, key, 1, n))) yield true;
                }
                yield false;
            }
            default -> { String v = e.tag(); yield v.length() == key.length() - 1 && v.regionMatches(true, 0, key, 1, v.length()); }
        };
    }

    /// Document-order DFS for all matches (`first` off) or the first match. Returns whether to stop (first hit).
    private static boolean collect(Element of, Query q, Map<Element, MarkupNode> seen,
                                   List<Element> out, boolean first) {
        for (Node n : of.children()) {
            if (!(n instanceof Element c)) continue;
            // Pre-order: each element is added before its descendants, which yields document
            // order.
            if (q.all || anyMatch(q, c, seen)) out.add(c);
            // In first mode out starts empty, so any addition is the first hit, and the true
            // result unwinds every level of the walk.
            if (first && !out.isEmpty()) return true;
            if (collect(c, q, seen, out, first)) return true;
        }
        return false;
    }

    /// Identity-stable shim: every call for the same element returns the same [MarkupNode], and parents resolve
    /// to their shim too, up to the first `#` node.
    private static MarkupNode node(Element e, Map<Element, MarkupNode> seen) {
        MarkupNode known = seen.get(e);
        if (known != null) return known;
        // Ancestors are shimmed first through the recursion, so each chain is built once and later
        // elements reuse their parent's shim; a # parent gets null instead.
        MarkupNode made = new MarkupNode(e, (e.parent() != null && !e.parent().tag().startsWith("#"))
                ? node(e.parent(), seen) : null);
        seen.put(e, made);
        return made;
    }
}
