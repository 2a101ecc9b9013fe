/*
 * Static helpers behind DOM query and traversal APIs. byTagName, byTagNameNS and byClassName build
 * LiveCollection predicates, which run again on every rebuild of the collection. The child and
 * sibling helpers skip non-element nodes and return null or 0 when nothing qualifies.
 * htmlNamespace decides which elements get lowercase tag matching.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Descendant lookup and element namespace helpers. */
final class Lookups {
    private Lookups() {
    }

    /**
     * Whether an element belongs to HTML for tag lookup. Elements from XML
     * only count when they use the XHTML namespace.
     */
    static boolean htmlNamespace(Element e) {
        return e.namespace().equals("html")
                && (!e.fromXml() || "http://www.w3.org/1999/xhtml".equals(e.namespaceUri()));
    }

    /** Whether this HTML element is exposed by named access even without an id. */
    static boolean allNamed(Element e) {
        // Only elements that pass htmlNamespace can qualify, whatever their tag.
        if (!htmlNamespace(e)) {
            return false;
        }
        return switch (e.tag()) {
            case "a",
                    "button",
                    "embed",
                    "form",
                    "frame",
                    "frameset",
                    "iframe",
                    "img",
                    "input",
                    "map",
                    "meta",
                    "object",
                    "select",
                    "textarea" -> true;
            default -> false;
        };
    }

    static LiveCollection byTagName(Node root, String qualifiedName, boolean html) {
        String q = qualifiedName == null ? "" : qualifiedName;
        if (q.equals("*")) {
            return new LiveCollection(root, false, e -> true);
        }
        // The name is lowered once, outside the predicate. HTML-namespace elements compare against
        // the lowered form and all others compare exactly, so "DIV" in an HTML document matches an
        // HTML div but not a foreign element named "DIV".
        String lower = Names.lower(q);
        return new LiveCollection(root, false, e -> e.qualifiedName().equals(html && htmlNamespace(e) ? lower : q));
    }

    static LiveCollection byTagNameNS(Node root, String namespace, String local) {
        boolean anyNs = "*".equals(namespace);
        // A null or empty namespace becomes null, which matches namespaceURI's null for an empty
        // URI, so either form finds elements without a namespace.
        String ns = namespace == null || namespace.isEmpty() ? null : namespace;
        boolean anyLocal = "*".equals(local);
        return new LiveCollection(root, false, e -> (anyNs || Objects.equals(ns, namespaceURI(e)))
                && (anyLocal || e.localName().equals(local)));
    }

    static String namespaceURI(Node n) {
        // Elements whose tag starts with '#' report no namespace.
        if (n instanceof Element e && !e.tag().startsWith("#")) {
            String u = e.namespaceUri();
            return u.isEmpty() ? null : u;
        }
        return null;
    }

    static LiveCollection byClassName(Node root, String classNames, boolean quirks) {
        List<String> want = classTokens(classNames);
        // An empty or all-whitespace argument gives a collection that never matches.
        if (want.isEmpty()) {
            return new LiveCollection(root, false, e -> false);
        }
        return new LiveCollection(root, false, e -> {
            String c = e.attr("class");
            if (c == null) {
                return false;
            }
            List<String> have = classTokens(c);
            // Every wanted token must appear, in any order and with duplicates ignored: "a b"
            // matches class="b x a".
            for (String w : want) {
                boolean found = false;
                for (String h : have) {
                    // In quirks mode, class names compare case-insensitively.
                    if (quirks ? h.equalsIgnoreCase(w) : h.equals(w)) {
                        found = true;
                    }
                }
                if (!found) {
                    return false;
                }
            }
            return true;
        });
    }

    // Splits on ASCII whitespace only.
    static List<String> classTokens(String s) {
        List<String> out = new ArrayList<>();
        if (s == null) {
            return out;
        }
        for (String t : CssWords.splitRuns(s, " \t\n\f\r")) {
            // Empty tokens are dropped, so the result never contains "".
            if (!t.isEmpty()) {
                out.add(t);
            }
        }
        return out;
    }

    static int childElementCount(Node n) {
        int count = 0;
        // A node that is not an Element counts 0.
        if (n instanceof Element e) {
            for (Node k : e.children()) {
                if (k instanceof Element) {
                    count++;
                }
            }
        }
        return count;
    }

    static Element firstElementChild(Node n) {
        if (n instanceof Element e) {
            for (Node k : e.children()) {
                if (k instanceof Element c) {
                    return c;
                }
            }
        }
        return null;
    }

    static Element lastElementChild(Node n) {
        if (n instanceof Element e) {
            for (int i = e.children().size() - 1; i >= 0; i--) {
                if (e.children().get(i) instanceof Element c) {
                    return c;
                }
            }
        }
        return null;
    }

    static Element previousElementSibling(Node n) {
        Element p = n.parent();
        // A node with no parent has no siblings, so the result is null.
        if (p == null) {
            return null;
        }
        for (int i = p.indexOf(n) - 1; i >= 0; i--) {
            if (p.children().get(i) instanceof Element c) {
                return c;
            }
        }
        return null;
    }

    static Element nextElementSibling(Node n) {
        Element p = n.parent();
        if (p == null) {
            return null;
        }
        for (int i = p.indexOf(n) + 1; i < p.children().size(); i++) {
            if (p.children().get(i) instanceof Element c) {
                return c;
            }
        }
        return null;
    }
}
