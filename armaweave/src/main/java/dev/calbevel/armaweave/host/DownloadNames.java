/*
 * Chooses the filename to save a download under, and tells whether a Content-Disposition asks for
 * saving. suggest tries the header's filename, then the download attribute, then the address's
 * last path segment, and takes the first that cleans to something non-empty. filename parses the
 * header's parameters with value and decodeExtended. clean and fit turn any candidate into a bare
 * name of at most 255 UTF-8 bytes. Every method is static and keeps no state.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.load.Urls;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * The saved name of a download: the server's {@code filename} parameter, the
 * {@code download} attribute's value or the address's last segment, stripped
 * to its leaf and cleaned.
 *
 * <p>Cleaning drops everything before the last separator, replaces control
 * characters and the Windows-reserved marks, and trims leading and trailing
 * dots and spaces; when nothing is left, a fixed fallback name is used.
 */
final class DownloadNames {

    /** The name used when nothing survives cleaning. */
    private static final String FALLBACK = "download";

    /** Cannot be instantiated. */
    private DownloadNames() {
    }

    /**
     * Whether a {@code Content-Disposition} asks for the document to be saved.
     *
     * @param disposition the header's value, or {@code null} when not sent
     * @return {@code true} when saving is asked for
     */
    static boolean attachment(String disposition) {
        if (disposition == null) {
            return false;
        }
        String v = disposition.strip();
        int end = 0;
        // The disposition type is the first token, ending at a semicolon or whitespace; e.g.
        // "Attachment; filename=a" gives true, while "inline" or "attachments" give false.
        while (end < v.length() && v.charAt(end) != ';' && !Character.isWhitespace(v.charAt(end))) {
            end++;
        }
        return v.substring(0, end).equalsIgnoreCase("attachment");
    }

    /**
     * The saved filename to suggest: the server's name when it gave one, else
     * the {@code download} value, else the URL's own last segment, cleaned.
     *
     * @param disposition the {@code Content-Disposition} value, or {@code null}
     * @param attribute   the {@code download} attribute's value, or {@code null}
     * @param url         the request's address
     * @return the suggested filename, never empty
     */
    static String suggest(String disposition, String attribute, String url) {
        String name = filename(disposition);
        // Each candidate is tested by cleaning it, so a header name such as "../", which cleans to
        // empty, falls through to the attribute and then to the address.
        if (name == null || clean(name).isEmpty()) {
            name = attribute;
        }
        if (name == null || clean(name).isEmpty()) {
            name = lastSegment(url);
        }
        String cleaned = clean(name == null ? "" : name);
        // Even the address may leave nothing, e.g. a path of only slashes, so the fixed name is
        // the last resort.
        return cleaned.isEmpty() ? FALLBACK : cleaned;
    }

    /**
     * The server's named filename: the decoded {@code filename*} parameter,
     * else the plain {@code filename}, else {@code null}.
     *
     * @param disposition the {@code Content-Disposition} value, or {@code null}
     * @return the named filename, or {@code null}
     */
    static String filename(String disposition) {
        if (disposition == null) {
            return null;
        }
        String plain = null, extended = null;
        // Parameters start after the first semicolon. The loop ends once no semicolon is left,
        // since indexOf then gives -1.
        int i = disposition.indexOf(';');
        while (i >= 0 && i < disposition.length()) {
            i++;
            while (i < disposition.length() && Character.isWhitespace(disposition.charAt(i))) {
                i++;
            }
            int eq = i;
            while (eq < disposition.length() && disposition.charAt(eq) != '='
                && disposition.charAt(eq) != ';') {
                eq++;
            }
            // A parameter with no '=' before the next semicolon or the end is skipped whole.
            if (eq >= disposition.length() || disposition.charAt(eq) == ';') {
                i = disposition.indexOf(';', eq);
                continue;
            }
            String key = disposition.substring(i, eq).strip().toLowerCase(Locale.ROOT);
            StringBuilder value = new StringBuilder();
            // value returns the index of the next semicolon, or -1 to end the scan.
            i = value(disposition, eq + 1, value);
            // Only the first of each key is kept, and filename* wins over filename whatever their
            // order. A filename* that fails to decode leaves extended null, so a later one may
            // still be tried; e.g. filename="a.txt"; filename*=UTF-8''a%20b.txt gives "a b.txt".
            if (key.equals("filename*") && extended == null) {
                extended = decodeExtended(value.toString());
            } else if (key.equals("filename") && plain == null) {
                plain = value.toString();
            }
        }
        return extended != null ? extended : plain;
    }

    /**
     * Reads one parameter value starting at {@code at} into {@code out},
     * handling the quoted form, and returns the index the next parameter scan
     * starts from.
     */
    private static int value(String s, int at, StringBuilder out) {
        int i = at;
        while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
            i++;
        }
        // A quoted value runs to the next unescaped quote, with a backslash taking the following
        // character literally; without a closing quote it runs to the end.
        if (i < s.length() && s.charAt(i) == '"') {
            i++;
            while (i < s.length() && s.charAt(i) != '"') {
                if (s.charAt(i) == '\\' && i + 1 < s.length()) {
                    i++;
                }
                out.append(s.charAt(i++));
            }
            // Anything between the closing quote and the next semicolon is ignored.
            return s.indexOf(';', i);
        }
        // An unquoted value runs to the next semicolon or the end and is stripped of surrounding
        // whitespace.
        int end = s.indexOf(';', i);
        out.append(s, i, end < 0 ? s.length() : end);
        String t = out.toString().strip();
        out.setLength(0);
        out.append(t);
        return end;
    }

    /**
     * Decodes an extended value, {@code UTF-8''name} or
     * {@code ISO-8859-1''name}, or {@code null} when it is not such a thing.
     */
    private static String decodeExtended(String v) {
        // The form is charset'language'encoded, and fewer than two quotes means no such value. The
        // language between the quotes is ignored.
        int firstQuote = v.indexOf('\''), secondQuote = firstQuote < 0 ? -1 : v.indexOf('\'', firstQuote + 1);
        if (secondQuote < 0) {
            return null;
        }
        Charset cs;
        try {
            cs = Charset.forName(v.substring(0, firstQuote).strip());
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!cs.equals(StandardCharsets.UTF_8) && !cs.equals(StandardCharsets.ISO_8859_1)) {
            return null;
        }
        String enc = v.substring(secondQuote + 1);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < enc.length(); i++) {
            char c = enc.charAt(i);
            // A percent sign with two hex digits becomes one byte, and any other character is
            // written as its UTF-8 bytes; the whole byte string is then decoded with the named
            // charset, so UTF-8''a%20b gives "a b".
            if (c == '%' && i + 2 < enc.length() && Character.digit(enc.charAt(i + 1), 16) >= 0
                && Character.digit(enc.charAt(i + 2), 16) >= 0) {
                out.write(Character.digit(enc.charAt(i + 1), 16) * 16 + Character.digit(enc.charAt(i + 2), 16));
                i += 2;
            } else {
                byte[] raw = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(raw, 0, raw.length);
            }
        }
        return new String(out.toByteArray(), cs);
    }

    /** The decoded last path segment of an address, or {@code null}. */
    private static String lastSegment(String url) {
        String path = Urls.path(url);
        if (path == null) {
            return null;
        }
        // Trailing slashes are skipped first, so "/docs/report.pdf/" gives report.pdf and a path
        // of only slashes gives null. The segment is then percent-decoded.
        int q = path.length() - 1;
        while (q >= 0 && path.charAt(q) == '/') {
            q--;
        }
        if (q < 0) {
            return null;
        }
        int from = path.lastIndexOf('/', q) + 1;
        return Urls.decode(path.substring(from, q + 1));
    }

    /**
     * Strips a candidate name to a bare filename: everything before the last
     * separator is dropped, control characters and the Windows-reserved marks
     * become underscores, leading and trailing dots and spaces are removed, and
     * a result over 255 bytes of UTF-8 is clipped. The empty string is allowed;
     * the caller picks the fallback.
     */
    static String clean(String name) {
        // Both slash and backslash count as separators, so only what follows the last one of
        // either survives.
        int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        String last = cut < 0 ? name : name.substring(cut + 1);
        StringBuilder out = new StringBuilder(last.length());
        for (int i = 0; i < last.length(); i++) {
            char c = last.charAt(i);
            // Control characters, DEL and the marks : * ? " < > | become underscores.
            out.append(c < 0x20 || c == 0x7F || ":*?\"<>|".indexOf(c) >= 0 ? '_' : c);
        }
        int from = 0, to = out.length();
        // Dots and spaces are trimmed from both ends; e.g. C:\tmp\..report?.txt. keeps
        // "..report?.txt.", maps it to "..report_.txt." and trims to "report_.txt".
        while (from < to && (out.charAt(from) == '.' || out.charAt(from) == ' ')) {
            from++;
        }
        while (to > from && (out.charAt(to - 1) == ' ' || out.charAt(to - 1) == '.')) {
            to--;
        }
        return fit(out.substring(from, to));
    }

    /**
     * Clips a name to 255 bytes of UTF-8, keeping a short extension by dropping
     * characters from the end of the stem until the bytes fit.
     */
    private static String fit(String name) {
        if (name.getBytes(StandardCharsets.UTF_8).length <= 255) {
            return name;
        }
        int dot = name.lastIndexOf('.');
        // An extension is kept only when the last dot is not the first character and, dot
        // included, it is at most 16 characters long; otherwise the whole name is clipped from its
        // end.
        String ext = dot > 0 && name.length() - dot <= 16 ? name.substring(dot) : "";
        String stem = ext.isEmpty() ? name : name.substring(0, dot);
        // One character is dropped per pass until the UTF-8 bytes fit; e.g. 300 a's plus .pdf ends
        // as 251 a's plus .pdf, 255 bytes.
        while (!stem.isEmpty()
            && (stem + ext).getBytes(StandardCharsets.UTF_8).length > 255) {
            stem = stem.substring(0, stem.offsetByCodePoints(stem.length(), -1));
        }
        return stem + ext;
    }
}
