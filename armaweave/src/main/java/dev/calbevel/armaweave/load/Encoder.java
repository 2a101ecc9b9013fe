/*
 * Percent-encoding and -decoding for the URL parser, with the WHATWG URL standard's encode sets,
 * numbered as the parser passes them: 0 C0 control (opaque paths and hosts), 1 fragment, 2 query,
 * 3 special query, 4 path, 5 userinfo. A code point in the set is written as the %XX escapes of
 * its UTF-8 bytes, anything else as itself. Also splits host text into labels on '.'.
 */
package dev.calbevel.armaweave.load;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

/** The URL standard's percent-encode sets and percent-decoding. */
final class Encoder {

    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Encoder() {}

    /** Whether {@code cp} is in encode set {@code set}. */
    private static boolean in(int cp, int set) {
        if (cp < 0x20 || cp > 0x7E) return true;
        if (set == 0) return false;
        if (set == 1) return cp == ' ' || cp == '"' || cp == '<' || cp == '>' || cp == '`';
        boolean query = cp == ' ' || cp == '"' || cp == '#' || cp == '<' || cp == '>';
        if (set == 2) return query;
        if (set == 3) return query || cp == '\'';
        boolean path = query || cp == '?' || cp == '^' || cp == '`' || cp == '{' || cp == '}';
        if (set == 4) return path;
        return path || cp == '/' || cp == ':' || cp == ';' || cp == '=' || cp == '@'
                || cp >= '[' && cp <= ']' || cp == '|';
    }

    /** Appends {@code cp}, percent-encoded when it is in {@code set}. */
    static void append(StringBuilder out, int cp, int set) {
        if (!in(cp, set)) {
            out.appendCodePoint(cp);
            return;
        }
        // A lone surrogate has no UTF-8 form and is encoded as U+FFFD, as a UTF-8 encoder does.
        if (cp >= 0xD800 && cp <= 0xDFFF) cp = 0xFFFD;
        for (byte b : new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8)) {
            out.append('%').append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
        }
    }

    /** {@code s} with every code point in {@code set} percent-encoded. */
    static String encode(String s, int set) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); ) {
            int cp = s.codePointAt(i);
            i += Character.charCount(cp);
            append(out, cp, set);
        }
        return out.toString();
    }

    /** The UTF-8 bytes of {@code s} with each valid %XX escape replaced by its byte. */
    static byte[] percentDecode(String s) {
        byte[] in = s.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(in.length);
        for (int i = 0; i < in.length; i++) {
            int hi, lo;
            if (in[i] == '%' && i + 2 < in.length && (hi = Character.digit(in[i + 1], 16)) >= 0
                    && (lo = Character.digit(in[i + 2], 16)) >= 0) {
                out.write(hi << 4 | lo);
                i += 2;
            } else {
                out.write(in[i]);
            }
        }
        return out.toByteArray();
    }

    /** The labels of a host, split on '.', empty labels kept. */
    static String[] splitDots(String s) {
        return s.split("\\.", -1);
    }

    static int[] codePoints(String s) {
        return s.codePoints().toArray();
    }
}
