/*
 * Turns raw stylesheet bytes into text and names the encoding to report. decodeSheet first
 * compares the leading bytes against three byte order marks and strips the one that matches.
 * Otherwise it tries named(protocol), declared(data), named(environment) and UTF-8 in turn,
 * reaching each step only when the one before returns null. named normalises every label and maps
 * alias groups, the reported name passes through fallbackFor, and decode and forLabel only wrap
 * these.
 */
package dev.calbevel.armaweave.css;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * Resolves a stylesheet's bytes to text.
 *
 * <p>Precedence, highest first:
 * <ol>
 *   <li>a byte order mark (UTF-8, UTF-16BE, UTF-16LE);</li>
 *   <li>the {@code protocol} charset argument;</li>
 *   <li>a leading {@code @charset} rule;</li>
 *   <li>the {@code environment} encoding;</li>
 *   <li>UTF-8.</li>
 * </ol>
 *
 * <p>Without a byte order mark, a resolved UTF-16 or UTF-32 charset is reported as UTF-8.
 */
public final class Charsets {

    private Charsets() {}

    /**
     * A decoded stylesheet and the encoding it should report.
     *
     * @param text the decoded CSS text
     * @param encoding the reported encoding name
     */
    public record Decoded(String text, String encoding) {}

    /**
     * Decodes {@code data}; see the class doc for precedence.
     *
     * @param data a stylesheet's raw bytes
     * @param protocol the transport charset parameter, or null
     * @param environment the environment encoding, or null
     * @return the decoded text
     */
    public static String decode(byte[] data, String protocol, String environment) {
        return decodeSheet(data, protocol, environment).text();
    }

    /**
     * As {@link #decode}, also reporting the encoding.
     *
     * @param data a stylesheet's raw bytes
     * @param protocol the transport charset parameter, or null
     * @param environment the environment encoding, or null
     * @return the {@link Decoded} stylesheet (text plus reported encoding)
     */
    public static Decoded decodeSheet(byte[] data, String protocol, String environment) {
        // Masking with 0xff makes each signed byte comparable with 0xEF; the three mark bytes are
        // left out of the text.
        if (data.length >= 3
                && (data[0] & 0xff) == 0xEF
                && (data[1] & 0xff) == 0xBB
                && (data[2] & 0xff) == 0xBF) {
            return new Decoded(new String(data, 3, data.length - 3, StandardCharsets.UTF_8), "UTF-8");
        }
        if (data.length >= 2 && (data[0] & 0xff) == 0xFE && (data[1] & 0xff) == 0xFF) {
            // A byte order mark names its own encoding, so UTF-16BE or UTF-16LE is reported here
            // unchanged, unlike on the path below.
            return new Decoded(
                    new String(data, 2, data.length - 2, StandardCharsets.UTF_16BE), "UTF-16BE");
        }
        if (data.length >= 2 && (data[0] & 0xff) == 0xFF && (data[1] & 0xff) == 0xFE) {
            return new Decoded(
                    new String(data, 2, data.length - 2, StandardCharsets.UTF_16LE), "UTF-16LE");
        }

        // A null, blank or unknown protocol label yields null and falls through to the next step
        // instead of failing.
        Charset cs = named(protocol);
        if (cs == null) {
            cs = declared(data);
        }
        if (cs == null) {
            cs = named(environment);
        }
        if (cs == null) {
            cs = StandardCharsets.UTF_8;
        }
        // This String constructor substitutes replacement characters for malformed bytes instead
        // of throwing.
        String text = new String(data, cs);
        // An environment label of UTF-16LE with no mark decodes the bytes as UTF-16LE yet reports
        // UTF-8.
        return new Decoded(text, fallbackFor(cs.name()));
    }

    /** Finds an encoding declared by a leading {@code @charset "...";}, else null. */
    private static Charset declared(byte[] data) {
        // ISO-8859-1 maps each byte to one char, so indexes match byte offsets. Only the first
        // 1024 bytes are examined, and the rule must start at byte 0 with exactly one space before
        // the double quote.
        String head = new String(data, 0, Math.min(data.length, 1024), StandardCharsets.ISO_8859_1);
        if (!head.startsWith("@charset \"")) {
            return null;
        }
        // 10 is the length of the opening text, so @charset "utf-8"; yields the label utf-8. An
        // unknown label returns null, so the environment encoding is tried next.
        int end = head.indexOf("\";", 10);
        if (end < 0) {
            return null;
        }
        Charset cs = named(head.substring(10, end));
        if (cs == null) {
            return null;
        }
        // an @charset naming UTF-16 or UTF-32 is read as UTF-8
        String n = cs.name();
        return n.startsWith("UTF-16") || n.startsWith("UTF-32") ? StandardCharsets.UTF_8 : cs;
    }

    /**
     * The encoding name to report for {@code encoding}.
     *
     * @param encoding the candidate charset name, or null
     * @return the name to use, with UTF-16/32 collapsed to UTF-8
     */
    public static String fallbackFor(String encoding) {
        // The prefix test is case sensitive, so a lowercase utf-16 comes back unchanged, and null
        // is returned as null.
        return encoding != null && (encoding.startsWith("UTF-16") || encoding.startsWith("UTF-32"))
                ? "UTF-8"
                : encoding;
    }

    /** Resolves {@code label} to a charset, or null when it is empty or unknown. */
    public static Charset forLabel(String label) {
        return named(label);
    }

    private static Charset named(String name) {
        if (name == null) {
            return null;
        }
        // Trims the label, cuts it at the first semicolon and drops every quote mark, so "utf-8";
        // x becomes utf-8.
        String n = name.trim();
        int semi = n.indexOf(';');
        if (semi >= 0) {
            n = n.substring(0, semi).trim();
        }
        n = n.replace("\"", "").replace("'", "");
        if (n.isEmpty()) {
            return null;
        }
        // Latin-1 and ASCII labels decode as windows-1252.
        String l = n.toLowerCase(Locale.ROOT);
        // Matched on the lowercased label, so LATIN1 or US-ASCII map here too.
        if (l.equals("iso-8859-1") || l.equals("latin1") || l.equals("us-ascii") || l.equals("ascii") || l.equals("l1")) {
            return Charset.forName("windows-1252");
        }
        if (l.equals("shift_jis")
                || l.equals("shift-jis")
                || l.equals("sjis")
                || l.equals("ms_kanji")
                || l.equals("x-sjis")
                || l.equals("csshiftjis")
                || l.equals("windows-31j")) {
            // every Shift_JIS alias resolves to windows-31j
            return Charset.forName("windows-31j");
        }
        try {
            // Charset.forName throws IllegalCharsetNameException or UnsupportedCharsetException,
            // both subclasses of IllegalArgumentException, so an unknown label yields null.
            return Charset.forName(n);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }
}
