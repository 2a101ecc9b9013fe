/*
 * The parsed declarations of one style attribute: each item is read, rebased against the
 * document's location and stored (shorthands expanded, invalid values dropped) into the normal
 * or the important map, as a rule's declarations are. The source text and quirks flag are kept
 * so an element can reuse the parse while its attribute stays the same.
 */
package dev.calbevel.armaweave.css;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** A parsed {@code style} attribute. */
public final class InlineStyle {

    private final String text;
    private final boolean quirks;
    private final Map<String, String> declarations;
    private final Map<String, String> important;

    private InlineStyle(String text, boolean quirks, Map<String, String> declarations, Map<String, String> important) {
        this.text = text;
        this.quirks = quirks;
        this.declarations = Collections.unmodifiableMap(declarations);
        this.important = Collections.unmodifiableMap(important);
    }

    /** Parses attribute text with no base for relative URLs. */
    public static InlineStyle parse(String text, boolean quirks) {
        return parse(text, quirks, "");
    }

    /** Parses attribute text, resolving url() references against base. */
    public static InlineStyle parse(String text, boolean quirks, String base) {
        Map<String, String> normal = new LinkedHashMap<>(), important = new LinkedHashMap<>();
        if (text != null) {
            for (String item : StyleSheet.splitTop(text, ';')) {
                StyleSheet.Decl d = StyleSheet.Decl.parse(item, quirks);
                if (d == null) continue;
                if (base != null && !base.isEmpty()) d = StyleSheet.rebase(d, base);
                d.store(d.important() ? important : normal, null, 0);
            }
        }
        return new InlineStyle(text, quirks, normal, important);
    }

    /** Whether this is the parse of the same text under the same quirks setting. */
    public boolean of(String text, boolean quirks) {
        return this.quirks == quirks && java.util.Objects.equals(this.text, text);
    }

    /** The normal declarations, longhands only, in source order. */
    public Map<String, String> declarations() {
        return declarations;
    }

    /** The {@code !important} declarations. */
    public Map<String, String> important() {
        return important;
    }
}
