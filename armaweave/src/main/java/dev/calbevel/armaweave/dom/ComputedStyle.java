/*
 * Exposes a read-only computed-style view of one element or one of its pseudo-elements. The
 * constructor turns the pseudo argument into a key once. Every read then flushes the document:
 * layout for layout-dependent properties, style otherwise. It then asks the Readback for the
 * resolved style and used values and serializes them through ComputedValues. An unrecognized
 * pseudo or a null readback makes every read answer empty or zero. Properties are indexed as the
 * fixed longhand list followed by the custom properties in sorted order.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.css.ComputedValues;
import dev.calbevel.armaweave.css.Selector;
import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The live computed-style object: resolved from the element's style at each
 * read and never written.
 */
public final class ComputedStyle {

    /**
     * Names accepted after a double colon, compared after lowercasing; a name outside this set
     * gives null unless the highlight or view-transition branch has already handled it.
     */
    private static final Set<String> PSEUDOS = Set.of(
            "before", "after", "marker", "first-line", "first-letter",
            "selection", "placeholder", "backdrop",
            "file-selector-button", "target-text", "search-text",
            "spelling-error", "grammar-error",
            "details-content", "checkmark", "picker-icon",
            "scroll-marker", "scroll-marker-group", "scroll-button");

    //The legacy single-colon forms that must stay accepted
    private static final Set<String> LEGACY = Set.of("before", "after",
            "first-line", "first-letter");

    private final Document document;
    private final Readback readback;
    private final Element element;
    /** The normalized pseudo-element key, "" for the element itself, null when unrecognized. */
    private final String pseudo;

    ComputedStyle(Document document, Readback readback, Element element, String pseudo) {
        this.document = document;
        this.readback = readback;
        this.element = element;
        // Parsed once, so a pseudo that is not recognized stays null for the life of this object
        // and every read answers empty.
        this.pseudo = parsePseudo(pseudo);  //null when unrecognized
    }

    /**
     * Null or empty means the element itself (""). For example "::BEFORE" gives "before", ":after"
     * gives "after", and ":marker" gives null because only the legacy four take one colon.
     * "before" without a colon also gives null. Whitespace-only input passes the empty check,
     * trims to "" and then gives null.
     */
    static String parsePseudo(String p) {
        if (p == null || p.isEmpty()) return "";
        String s = p.trim();
        // The functional forms are matched case-insensitively on their prefix (12 and 17
        // characters long) and handed to the selector parser without lowercasing, so their
        // arguments keep the parser's form.
        if (s.regionMatches(true, 0, "::highlight(", 0, 12)) return highlightKey(s);
        if (s.regionMatches(true, 0, "::view-transition", 0, 17)) return transitionKey(s);
        String t = s.toLowerCase(Locale.ROOT);
        if (t.startsWith("::")) {
            String n = t.substring(2);
            return PSEUDOS.contains(n) ? n : null;
        }
        if (t.startsWith(":")) {
            String n = t.substring(1);
            return LEGACY.contains(n) ? n : null;
        }
        return null;
    }

    /** A ::view-transition[-part] pseudo-element key as written, or null if unrecognized. */
    private static String transitionKey(String s) {
        try {
            // A malformed selector makes parse throw IllegalArgumentException, which becomes null.
            // Any key containing '*' is also refused.
            String key = Selector.parse(s).pseudoElement();
            return key != null && key.startsWith("view-transition")
                    && !key.contains("*")
                    ? key : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A ::highlight(name) key as written, or null when unrecognized. */
    private static String highlightKey(String s) {
        try {
            String key = Selector.parse(s).pseudoElement();
            return key != null && key.startsWith("highlight(") ? key : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Resolves for get* reads: layout-dependent properties flush layout,
     * other reads flush the style only.
     */
    private Readback.Resolved resolved(String property) {
        // Null here makes every public reader answer empty or zero without flushing anything.
        if (pseudo == null || readback == null) return null;
        // A null property (from length and item) takes the style-only flush. The flush must come
        // before resolve so the readback sees the current tree.
        if (property != null && ComputedValues.dependsOnLayout(property)) {
            document.flushLayout();
        } else {
            document.flushStyle();
        }
        return readback.resolve(element, pseudo);
    }

    /** Resolved custom-property names, sorted for a stable index order. */
    private static List<String> customs(Readback.Resolved r) {
        // Rebuilt and sorted on every call, so item(i) gives the same name for the same set of
        // customs whatever order the map iterates in.
        var out = new ArrayList<>(r.style().customProperties().keySet());
        Collections.sort(out);
        return out;
    }

    /**
     * The number of CSS properties for which the interface returns a computed
     * value. Resolved from the element's style.
     *
     * @return the number of properties, or 0 when nothing can be resolved
     */
    public int length() {
        var r = resolved(null);
        // For example, 300 longhands and 2 custom properties give 302.
        return r == null ? 0 : ComputedValues.longhands().size()
                + r.style().customProperties().size();
    }

    /**
     * The property at {@code index}.
     *
     * @param index zero-based
     * @return the property name, or the empty string when out of range
     */
    public String item(int index) {
        var r = resolved(null);
        if (r == null || index < 0) return "";
        var longhands = ComputedValues.longhands();
        // Indexes below the longhand count name longhands; the rest index the sorted customs. With
        // 300 longhands, index 301 reads customs[1], and anything past the end gives "".
        if (index < longhands.size()) return longhands.get(index);
        var customs = customs(r);
        int at = index - longhands.size();
        return at < customs.size() ? customs.get(at) : "";
    }

    /**
     * The property's serialized value. A property with no value returns the
     * empty string.
     *
     * @param property the property name or a {@code --} custom property
     * @return the serialized value, or empty
     */
    public String getPropertyValue(String property) {
        if (property == null) return "";
        // Custom names are looked up as written and pass null, so only the style is flushed. Other
        // names are lowercased both to choose the flush and for the lookup.
        var r = resolved(property.startsWith("--") ? null : property.toLowerCase(Locale.ROOT));
        if (r == null) return "";
        if (property.startsWith("--")) {
            Map<String, String> customs = r.style().customProperties();
            String v = customs.get(property);
            // A missing custom property gives ""; a present one is trimmed of surrounding
            // whitespace.
            return v == null ? "" : v.trim();
        }
        return ComputedValues.value(r.style(),
                property.toLowerCase(Locale.ROOT), r.used());
    }

    /**
     * The property's computed value. Custom properties are read like
     * {@link #getPropertyValue(String)}.
     */
    public String computedValue(String property) {
        // Null and custom names take getPropertyValue's path, which answers "" for null.
        if (property == null || property.startsWith("--")) {
            return getPropertyValue(property);
        }
        var r = resolved(property.toLowerCase(Locale.ROOT));
        if (r == null) return "";
        return ComputedValues.computedValue(r.style(),
                property.toLowerCase(Locale.ROOT), r.used());
    }

    /** Importance is not tracked, so priority is always empty. */
    public String getPropertyPriority(String property) {
        return "";
    }

    /** The full serialization is not built; cssText returns the empty string. */
    public String cssText() {
        return "";
    }
}
