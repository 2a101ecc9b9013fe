/*
 * Helpers for deciding whether elements may reuse one computed style. parentInputs() packs every
 * parent property that feeds a child's cascade into one list that can be compared and hashed.
 * elementFree() and readsElement() exclude elements whose own tag, attributes or declaration
 * values change the result. shareable(), parentReads() and sameReads() use the parent reads
 * recorded in a style's PropMap. When two parents' lists are equal, their children see the same
 * inherited inputs.
 */
package dev.calbevel.armaweave.css;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/// Keys and checks for sharing computed styles between elements.
public final class ShareKey {
    private ShareKey() {}

    /**
     * Slot ids are looked up once, when the class loads.
     */
    private static final int I_TRANSFORM_STYLE = Slots.id("transform-style");
    private static final int I_MATH_STYLE = Slots.id("math-style");

    /// The parent's inputs to a child's cascade under the given sheet, as an
    /// equality-comparable list.
    public static Object parentInputs(Style parent, StyleSheet sheet) {
        // Inherited values depend on the sheet, so the same parent can yield different keys under
        // different sheets.
        Cascade.Inherited inherited = parent.inheritedFor(sheet);
        // List equality and hashing go element by element and in order. Any parent field that a
        // child's cascade reads must be listed here, or children of parents that differ in that
        // field would wrongly share a style.
        return Arrays.asList(inherited.map(), new Customs(inherited.customs()),
                parent.regSheet, parent.schemeDark, parent.zoom, parent.docZoom,
                parent.rootFontSize, parent.rootLineHeight, parent.rootFamily, parent.rootVertical,
                parent.lineHeight, parent.fontSize, parent.specifiedSize, parent.fitScale,
                parent.sizeKw, parent.monoSized, parent.mathDepth, parent.lang, parent.get(I_MATH_STYLE),
                parent.fontWeight, parent.fontFamily, parent.color, parent.caret,
                parent.accent, parent.rtl, parent.wmode,
                parent.flow, parent.textAlign, parent.selectMode, parent.legacyFlex,
                parent.transformed && "preserve-3d".equals(parent.get(I_TRANSFORM_STYLE)),
                parent.viewportDefault,
                parent.overflowX, parent.overflowY, parent.isFlex() || parent.isGrid(),
                parent.wordSpacing, parent.letterSpacing,
                parent.tabSize, parent.tabIsLength,
                parent.outlineWidth, parent.outlineOffset);
    }

    /// Customs compared by identity or by map content.
    private record Customs(PropMap.Customs layer) {
        /**
         * The identity check saves a map comparison when both keys hold the same layer.
         */
        @Override public boolean equals(Object o) {
            return o instanceof Customs c
                    && (c.layer == layer || c.layer.map.equals(layer.map));
        }
        /**
         * To stay consistent with equals, layer.hash() must be equal for any two layers whose maps
         * are equal.
         */
        @Override public int hashCode() {
            return layer.hash();
        }
    }

    /// Tags whose elements are never grouped for sharing.
    private static final Set<String> SELF_READING = Set.of("html", "body",
            "fieldset", "svg", "bdi", "input", "textarea", "select", "button");

    /// An element that may share a style: under a parent, outside the self-reading tag
    /// set, not a frame, and without any own dir/lang/xml:lang attribute.
    public static boolean elementFree(Selectable el) {
        // The root, which has no parent, never shares. Nor does an element with its own dir or
        // lang attributes, since those change its direction and language.
        return el.parentSelectable() != null && !SELF_READING.contains(el.tag())
                && !Style.isFrame(el)
                && el.attr("dir") == null && el.attr("lang") == null
                && el.attr("xml:lang") == null;
    }

    /// The cascade's hint pairs for this element.
    public static List<String> hints(Selectable el) {
        return Cascade.hintPairs(el);
    }

    /// True when any of this element's declaration values reads the element,
    /// per [#readsElement(String)].
    public static boolean readsElement(Map<String, String> declarations) {
        // Any single value that reads the element is enough; an empty map gives false.
        for (String v : declarations.values()) if (readsElement(v)) return true;
        return false;
    }

    /// True when this value names attr() or a `sibling-` function such as
    /// sibling-index()/sibling-count(), compared case-insensitively.
    public static boolean readsElement(String v) {
        // For example, "ATTR(data-x)" matches at its "(", and "sibling-index()" matches at its
        // first "-".
        if (v == null) return false;
        // attr(: the 4 chars right before a '(' are "attr".
        for (int i = v.indexOf('('); i >= 0; i = v.indexOf('(', i + 1))
            if (i >= 4 && v.regionMatches(true, i - 4, "attr", 0, 4)) return true;
        // sibling-: the 7 chars right before a '-' are "sibling".
        for (int i = v.indexOf('-'); i >= 0; i = v.indexOf('-', i + 1))
            if (i >= 7 && v.regionMatches(true, i - 7, "sibling", 0, 7)) return true;
        return false;
    }

    /// True when this style's props are a {@link PropMap} without parent reads.
    public static boolean shareable(Style s) {
        // A PropMap whose parentReads is not null, or props of any other type, make the style not
        // shareable.
        return s.props instanceof PropMap pm && pm.parentReads == null;
    }

    /// The parent reads recorded in this style's {@link PropMap}, or null.
    public static List<String> parentReads(Style s) {
        return s.props instanceof PropMap pm ? pm.parentReads : null;
    }

    /// True when every key inherits to the same value in both styles.
    public static boolean sameReads(List<String> keys, Style a, Style b) {
        // An empty key list counts as matching.
        for (String k : keys)
            if (!Objects.equals(
                    Cascade.inheritedValue(a, k), Cascade.inheritedValue(b, k)))
                return false;
        return true;
    }
}
