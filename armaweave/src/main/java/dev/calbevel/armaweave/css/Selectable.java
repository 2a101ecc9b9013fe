/*
 * An element as the cascade reads it: its tag, id, classes and attributes, its parent, siblings,
 * children, slotted and shadow children, and its named states. Implementations must supply tag(),
 * id(), hasClass(), attr(), parentSelectable() and state(); every other member has a default that
 * describes a lone element with no tree, no shadow root and no quirks. The two namespace helpers
 * build only on attr() and parentSelectable(), so any adapter gets them for free.
 */
package dev.calbevel.armaweave.css;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/// A minimal DOM facade the {@link Cascade} navigates.
public interface Selectable {
    String tag();

    /// Hook for adapters to prepare the element before the cascade reads it; default no-op.
    default void readContainer() {}

    /// True when tag and attribute names must match exactly; false by default.
    default boolean exactNames() { return false; }

    /// True when the document renders in quirks mode; false by default.
    default boolean quirksMode() { return false; }
    /// The given inline style text, parsed under this element's quirks mode.
    default InlineStyle inlineStyle(String text) { return InlineStyle.parse(text, quirksMode()); }
    /// The `@position-try` dictionary for this element, or null.
    default Map<String, String> positionTry() { return null; }
    /// The element id (`"#id"` selectors), or null.
    String id();

    /// True if this element carries the given class (`.name` selectors).
    boolean hasClass(String name);
    /// All of this element's class tokens, or null.
    default Collection<String> classNames() { return null; }

    /// The value of an attribute, or null if absent.
    String attr(String name);

    /// All attribute names, or null.
    default Collection<String> attrNames() { return null; }

    /// A fallback language for this element, or null.
    default String fallbackLanguage() { return null; }

    /// The parent selectable, or null for the root.
    Selectable parentSelectable();

    /// The element's own direction by the first-strong rule, or null if unknown.
    default Boolean firstStrongRtl() { return null; }

    /// The sibling list this element belongs to; the element itself sits at siblingPosition().
    /// Defaults to just this element.
    default List<? extends Selectable> siblingElements() { return List.of(this); }

    /// The child elements; none by default.
    default List<? extends Selectable> childSelectables() { return List.of(); }

    /// The slotted elements; none by default.
    default List<? extends Selectable> slottedSelectables() { return List.of(); }

    /// The shadow root's children; none by default.
    default List<? extends Selectable> shadowSelectables() { return List.of(); }

    /// Count of nodes skipped before this element; 0 by default.
    default int skippedBefore() { return 0; }

    /// This element's index in siblingElements(); 0 by default.
    default int siblingPosition() { return 0; }

    /// True iff the nearest ancestor-or-self `xmlns` attribute declares a non-XHTML namespace.
    default boolean foreignNamespace() {
        // Walks from this element up to the root, so an xmlns on an ancestor also covers
        // descendants that declare none.
        for (Selectable e = this; e != null; e = e.parentSelectable()) {
            String ns = e.attr("xmlns");
            // Stops at the first declaration found, so a closer XHTML declaration overrides a
            // foreign one further up; this always agrees with namespaceUri() not being the XHTML
            // URI.
            if (ns != null) return !ns.equals("http://www.w3.org/1999/xhtml");
        }
        // No declaration anywhere on the chain counts as XHTML.
        return false;
    }

    /// The backend's own node for this element; this element by default. Opaque ({@link Object}).
    default Object sourceNode() { return this; }

    /// The namespace this element's tag lives in: the nearest ancestor-or-self `xmlns`
    /// declaration, defaulting to XHTML.
    default String namespaceUri() {
        // Same nearest-declaration walk as foreignNamespace(), and it costs one attr() call per
        // ancestor on every call.
        for (Selectable e = this; e != null; e = e.parentSelectable()) {
            String ns = e.attr("xmlns");
            if (ns != null) return ns;
        }
        return "http://www.w3.org/1999/xhtml";
    }

    /// The tree this element lives in, or null when the adapter keeps no tree. Opaque ([Object]).
    default Object treeScope() { return null; }

    /// The element's shadow root, or null.
    default Object shadowRoot() { return null; }

    /// This element's assigned slot, or null.
    default Selectable assignedSlot() { return null; }

    /// True if state `name` holds for this element.
    boolean state(String name);
}
