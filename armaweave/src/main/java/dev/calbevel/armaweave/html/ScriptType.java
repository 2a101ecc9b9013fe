/*
 * The kind of a script element, from its type string as HTML's "prepare the script element" step
 * derives it: a JavaScript MIME type is a classic script, "module" a module and "importmap" an
 * import map; anything else is a data block that never runs, for which of gives null.
 */
package dev.calbevel.armaweave.html;

import java.util.Locale;
import java.util.Set;

/** What a {@code <script>} holds. */
public enum ScriptType {
    CLASSIC,
    MODULE,
    IMPORT_MAP;

    /** The JavaScript MIME type essences HTML recognises. */
    private static final Set<String> JAVASCRIPT = Set.of(
        "application/ecmascript", "application/javascript", "application/x-ecmascript",
        "application/x-javascript", "text/ecmascript", "text/javascript", "text/javascript1.0",
        "text/javascript1.1", "text/javascript1.2", "text/javascript1.3", "text/javascript1.4",
        "text/javascript1.5", "text/jscript", "text/livescript", "text/x-ecmascript",
        "text/x-javascript");

    /**
     * The element's type string: a missing or empty type (and, in HTML, no language) means
     * text/javascript; a language alone gives text/ plus the language; otherwise the trimmed type.
     */
    public static String block(Element el, boolean svg) {
        String type = el.attr("type");
        String language = svg ? null : el.attr("language");
        if (type == null || type.isEmpty()) {
            if (type == null && language != null && !language.isEmpty()) return "text/" + language;
            return "text/javascript";
        }
        return type.strip();
    }

    /** The kind a type string runs as, or null for a data block. */
    public static ScriptType of(String block) {
        String t = block.toLowerCase(Locale.ROOT);
        if (t.equals("module")) return MODULE;
        if (t.equals("importmap")) return IMPORT_MAP;
        int semi = t.indexOf(';');
        return JAVASCRIPT.contains((semi < 0 ? t : t.substring(0, semi)).strip()) ? CLASSIC : null;
    }
}
