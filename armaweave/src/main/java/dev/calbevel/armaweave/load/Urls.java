/*
 * Static helpers over the Url parser and Encoder that extract a scheme, test for special schemes,
 * resolve and parse URLs, percent-decode text and cut fragments. Parse failures come back as null
 * or an empty path instead of being thrown.
 */
package dev.calbevel.armaweave.load;

import java.nio.charset.StandardCharsets;

/**
 * URL helpers over the WHATWG parser ({@code Url}): the scheme of a URL
 * string, whether a scheme is special, resolution against a base, the
 * pathname, percent-decoding and fragment stripping.
 */
public final class Urls {

    private Urls() {}

    /** The scheme of {@code url}, or {@code null} for a {@code null} url. */
    public static String scheme(String url) {
        return url == null ? null : Url.schemeOf(url);
    }

    /** Whether {@code scheme} is a special scheme. */
    public static boolean special(String scheme) {
        return Url.isSpecial(scheme);
    }

    /**
     * URL-resolves {@code ref} against {@code base} ({@code base} may be
     * {@code null}), returning the resulting URL string, or {@code null} when
     * {@code ref} is {@code null} <em>or</em> does not resolve to a valid URL.
     */
    public static String resolve(String base, String ref) {
        if (ref == null) {
            return null;
        }
        // The base is parsed on its own and handed to the parse of ref; the result is serialized
        // back with href().
        Url resolved = Url.parse(ref, base == null ? null : Url.parse(base));
        return resolved == null ? null : resolved.href();
    }

    /** The pathname of {@code url}, or {@code ""} when it does not parse. */
    public static String path(String url) {
        Url parsed = Url.parse(url);
        return parsed == null ? "" : parsed.pathname();
    }

    /**
     * Percent-decodes {@code s} to a {@code UTF-8} {@code String}; invalid
     * UTF-8 becomes U+FFFD.
     */
    public static String decode(String s) {
        // Strings without '%' come back unchanged; otherwise the decoded bytes are read as UTF-8,
        // and the String constructor replaces malformed sequences with U+FFFD.
        return s.indexOf('%') < 0 ? s : new String(Encoder.percentDecode(s),
                java.nio.charset.StandardCharsets.UTF_8);
    }

    /** {@code url} with the fragment cut at the first {@code #}. */
    public static String withoutFragment(String url) {
        // Only the first '#' matters: "a#b#c" becomes "a".
        int hash = url.indexOf('#');
        return hash < 0 ? url : url.substring(0, hash);
    }
}
