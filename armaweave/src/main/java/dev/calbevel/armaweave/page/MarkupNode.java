/*
 * Wraps a parsed Element so selector matching can walk it, with the parent wrapper fixed at
 * construction. Child and sibling lists build fresh wrappers on every call, so positions are found
 * by comparing sourceNode identity, not wrapper identity. Structural pseudo-classes and top-layer
 * states are answered from the element and its owner document, and form-control states from
 * FormStates.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Selectable;
import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Adapter from a parsed {@link Element} tree to {@link Selectable}. Caches the element's
 *  class set on first use. */
final class MarkupNode implements Selectable {
    private final Element el;
    private final Selectable parent;
    /**
     * Built on the first hasClass call and kept for this wrapper's lifetime.
     */
    private Set<String> classes;

    MarkupNode(Element el, Selectable parent) { this.el = el; this.parent = parent; }

    private static List<Selectable> kids(Element of, Selectable parent) {
        var out = new ArrayList<Selectable>();
        // Text and other non-element children are skipped; each wrapper gets the given parent.
        for (var n : of.children()) if (n instanceof Element e) out.add(new MarkupNode(e, parent));
        return out;
    }

    @Override public String tag() { return el.tag(); }
    @Override public Object sourceNode() { return el; }
    @Override public String namespaceUri() { return el.namespaceUri(); }
    @Override public boolean quirksMode() { return el.quirks(); }
    /**
     * A missing id reads as an empty string, so callers never see null.
     */
    @Override public String id() { String id = el.attr("id"); return id == null ? "" : id; }

    @Override public boolean hasClass(String name) {
        if (classes == null) {
            classes = new HashSet<>();
            String c = el.attr("class");
            // Whitespace is split with CssWords, empty tokens are dropped and repeated class names
            // collapse in the set.
            if (c != null) for (var t : CssWords.splitSpaces(c.trim()))
                if (!t.isEmpty()) classes.add(t);
        }
        return classes.contains(name);
    }

    @Override public String attr(String name) { return el.attr(name); }
    @Override public Collection<String> attrNames() { return el.attrs().keySet(); }

    @Override public Selectable parentSelectable() { return parent; }

    @Override public String fallbackLanguage() { return el.fallbackLanguage(); }

    @Override public List<? extends Selectable> siblingElements() {
        // A MarkupNode parent's children are rebuilt from its element; another parent is asked for
        // its list, and a node without a parent is its own only sibling.
        if (parent instanceof MarkupNode p) return kids(p.el, parent);
        return parent != null ? parent.childSelectables() : List.of(this);
    }

    /**
     * Counts earlier DOM element siblings whose tag is in BoxBuilder.SKIPPED and that do not
     * appear in the selectable sibling list, matched by source node.
     */
    @Override public int skippedBefore() {
        var dom = el.parent();
        if (dom == null) return 0;
        var sib = siblingElements();
        int n = 0;
        for (var k : dom.children()) {
            if (k == el) break;
            if (k instanceof Element e && BoxBuilder.SKIPPED.contains(e.tag())) {
                boolean listed = false;
                for (var s : sib) if (s.sourceNode() == e) listed = true;
                if (!listed) n++;
            }
        }
        return n;
    }

    @Override public int siblingPosition() {
        var sib = siblingElements();
        // Matched by source element, since wrappers are rebuilt each call; an element not found
        // reports position 0, the same as the first.
        for (int i = 0; i < sib.size(); i++) if (sib.get(i).sourceNode() == el) return i;
        return 0;
    }

    @Override public List<? extends Selectable> childSelectables() {
        return kids(el, this);
    }

    @Override public boolean state(String pseudo) {
        switch (pseudo) {
            // A selected option counts as checked as well.
            case "checked": return el.has("checked") || el.has("selected");
            case "disabled": return Box.canDisable(el.tag()) && el.has("disabled");
            case "enabled": return Box.canDisable(el.tag()) && !el.has("disabled");
            case "empty": return el.emptyForSelectors();
            case "popover-open": return el.owner() != null && el.owner().topLayer().showing(el);
            case "modal": return el.owner() != null && el.owner().topLayer().modal(el);
            case "fullscreen": return el.owner() != null && el.owner().topLayer().fullscreen(el);
            // && binds tighter than ||: open when showing in the owner's top layer, or when a
            // details or dialog has the open attribute.
            case "open": return el.owner() != null && el.owner().topLayer().showing(el) || openable(el) && el.has("open");
            // details and dialog are closed without open; other elements are closed only as a
            // popover not showing in a top layer.
            case "closed": return openable(el) ? !el.has("open") : el.has("popover") && (el.owner() == null || !el.owner().topLayer().showing(el));
            case "visited": return (el.tag().equals("a") || el.tag().equals("area")) && "".equals(el.attr("href"));
            case "defined": return !el.customName() || el.defined();
            case "hover": case "focus": case "focus-visible":
            case "focus-within": case "active":
                // Interaction states come from the owner document; a detached element has none.
                return el.owner() != null && el.owner().uiState(el, pseudo);
            case "root":
                // With no parent, or directly under the synthetic "aw-document" container.
                return parent == null || "aw-document".equals(parent.tag());
            default:
                // Remaining states are form-control states.
                int bit = FormStates.bit(pseudo);
                // Names FormStates does not know match nothing.
                if (bit == 0) return false;
                if (!FormStates.concerns(el.tag())) return bit == FormStates.READ_ONLY;
                return (FormStates.of(el, el.attrs()::get, el.has("disabled"), null) & bit) != 0;
        }
    }
    private static boolean openable(Element e) { return e.tag().equals("details") || e.tag().equals("dialog"); }
}
