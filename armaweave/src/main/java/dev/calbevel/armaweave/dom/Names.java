/*
 * Validates a namespace and qualified-name pair and returns the split result, throwing
 * DomException with a DOM error name on failure. Character checks run before the namespace rules,
 * so a malformed name reports InvalidCharacterError even when its namespace is also wrong. The
 * namespace constants and small helpers that classify a URI and lower-case names sit alongside.
 */
package dev.calbevel.armaweave.dom;

import java.util.Locale;

/**
 * Namespace validation and extraction for element and attribute names: a qualified name is
 * split at its first colon into prefix and local name, an empty namespace counts as none, and
 * a prefix without a namespace, the xml prefix off its namespace, and the xmlns name or prefix
 * off the XMLNS namespace (or the XMLNS namespace on other names) all throw NamespaceError.
 */
final class Names {

    static final String HTML = "http://www.w3.org/1999/xhtml";
    static final String SVG = "http://www.w3.org/2000/svg";
    static final String MATHML = "http://www.w3.org/1998/Math/MathML";
    static final String XML = "http://www.w3.org/XML/1998/namespace";
    static final String XMLNS = "http://www.w3.org/2000/xmlns/";
    static final String XLINK = "http://www.w3.org/1999/xlink";

    record Qualified(String namespace, String prefix, String local) {}

    private Names() {}

    /** Extracts and validates namespace, prefix, and local name, or throws DomException. */
    static Qualified extract(String namespace, String qualifiedName) {
        // Null and empty namespaces are treated alike, so the later checks only test for null.
        String ns = namespace == null || namespace.isEmpty() ? null : namespace;
        String q = qualifiedName == null ? "" : qualifiedName;
        int colon = q.indexOf(':');
        // Only the first colon splits, so in "a:b:c" the local name "b:c" fails ncName and throws
        // InvalidCharacterError.
        String prefix = colon < 0 ? null : q.substring(0, colon);
        String local = colon < 0 ? q : q.substring(colon + 1);
        if (!ncName(local) || (prefix != null && !ncName(prefix)))
            throw new DomException("InvalidCharacterError", "'" + q + "' is not a valid qualified name");
        if (prefix != null && ns == null)
            throw new DomException("NamespaceError", "a prefix needs a namespace");
        if ("xml".equals(prefix) && !XML.equals(ns))
            throw new DomException("NamespaceError", "the xml prefix needs the XML namespace");
        if (("xmlns".equals(q) || "xmlns".equals(prefix)) && !XMLNS.equals(ns))
            throw new DomException("NamespaceError", "xmlns needs the XMLNS namespace");
        // Together with the check above, this makes the XMLNS namespace and the xmlns name or
        // prefix require each other.
        if (XMLNS.equals(ns) && !"xmlns".equals(q) && !"xmlns".equals(prefix))
            throw new DomException("NamespaceError", "the XMLNS namespace is for xmlns names only");
        return new Qualified(ns, prefix, local);
    }

    /** A name without colons: starts with a letter or underscore, then letters, digits, '-', '.' or middle dot. */
    private static boolean ncName(String s) {
        if (s.isEmpty()) return false;
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            i += Character.charCount(c);
            boolean start = c == '_' || Character.isLetter(c);
            boolean rest = start || Character.isDigit(c) || c == '-' || c == '.' || c == 0xB7;
            // i equals the first code point's width only on the first pass, so that character must
            // meet the stricter start rule; a leading digit or '-' fails.
            if (i == Character.charCount(c) ? !start : !rest) return false;
        }
        return true;
    }

    /** The namespace family of a namespace URI; anything else counts as html. */
    static String kind(String uri) {
        // Null and unknown URIs fall through to html.
        if (SVG.equals(uri)) return "svg";
        if (MATHML.equals(uri)) return "mathml";
        return "html";
    }

    static boolean isHtmlUri(String uri) {
        return HTML.equals(uri);
    }

    /** Locale-independent lower-casing. */
    static String lower(String s) {
        // Locale.ROOT keeps the result independent of the default locale, which could otherwise
        // change mappings such as the Turkish dotted I.
        return s.toLowerCase(Locale.ROOT);
    }
}
