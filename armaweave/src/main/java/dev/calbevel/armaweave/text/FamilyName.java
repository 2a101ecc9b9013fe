/*
 * Validates and normalises CSS font-family lists, and extracts the name from a single entry. list
 * walks the string once with an index: it accepts quoted strings verbatim, rebuilds unquoted
 * entries word by word after ident checks each word, and rejects reserved keywords. name and
 * unescape work on one entry at a time, stripping quotes or collapsing whitespace and then
 * decoding escapes.
 */
package dev.calbevel.armaweave.text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * CSS family-name lists: checking a whole list, and reading the name one entry carries.
 */
public final class FamilyName {

    /** CSS-wide keywords and {@code default}, which can't be an unquoted family name. */
    private static final Set<String> RESERVED = Set.of("inherit", "initial", "unset", "revert", "revert-layer", "default");

    private FamilyName() {}

    /**
     * Checks a comma-separated family list and returns it re-joined with {@code ", "} between entries and single spaces
     * inside unquoted names, or {@code null} when the list is empty or any entry is invalid.
     */
    public static String list(String value) {

        List<String> out = new ArrayList<>();
        int i = 0, n = value.length();
        // Each pass reads one entry and its separator, and the loop ends only by returning.
        // Example: '  Foo   Bar , "X"' becomes 'Foo Bar, "X"', while a trailing comma or an empty
        // entry gives null.
        for (; ; ) {
            while (i < n && space(value.charAt(i))) i++;
            if (i >= n) return null;

            if (value.charAt(i) == '"' || value.charAt(i) == '\'') {

                // A quoted entry runs to the matching quote, backslash escapes included.
                int start = i;
                char q = value.charAt(i++);
                while (i < n && value.charAt(i) != q) i += value.charAt(i) == '\\' ? 2 : 1;
                if (i >= n) return null; // unterminated string
                // The entry is kept with its quotes and escapes untouched, and reserved words are
                // not checked inside quotes.
                out.add(value.substring(start, i + 1));
                i++;
            } else {
                // An unquoted entry is a run of identifiers separated by whitespace.
                var name = new StringBuilder();
                int words = 0;
                while (i < n && value.charAt(i) != ',') {
                    if (space(value.charAt(i))) {
                        i++;
                        continue;
                    }
                    int start = i;
                    while (i < n && value.charAt(i) != ',' && !space(value.charAt(i))) {

                        if (value.charAt(i) == '\\') {
                            if (i + 1 >= n) return null; // a trailing backslash escapes nothing
                            int k = i + 1, h = 0;
                            while (k < n && h < 6 && Character.digit(value.charAt(k), 16) >= 0) {
                                k++;
                                h++;
                            }
                            // A hex escape takes up to six digits and one following whitespace; any other escape
                            // takes the next character.
                            i = h == 0 ? i + 2 : k < n && space(value.charAt(k)) ? k + 1 : k;
                        } else i++;
                    }
                    // A word may end in the whitespace that a hex escape consumed; ident accepts
                    // it, and it is kept so the separating space after it stays a separator.
                    String word = value.substring(start, i);
                    if (!ident(word)) return null;
                    if (words++ > 0) name.append(' ');
                    name.append(word);
                }
                if (words == 0) return null;
                // Whitespace a hex escape consumed at the very end is dropped from the rebuilt name.
                name.setLength(name.toString().stripTrailing().length());
                // The check runs on the whole rebuilt name in lower case, so 'Inherit' is rejected
                // but 'inherit sans' is not.
                if (RESERVED.contains(name.toString().toLowerCase(Locale.ROOT))) { return null; }
                out.add(name.toString());
            }

            while (i < n && space(value.charAt(i))) i++;
            if (i >= n) return String.join(", ", out);
            // Anything after an entry other than whitespace and a comma, such as a second quoted
            // string, invalidates the list.
            if (value.charAt(i) != ',') return null;
            i++;
        }
    }

    /**
     * The name an entry carries, escapes decoded: without its quotes when quoted, with whitespace runs collapsed to
     * single spaces when not.
     */
    public static String name(String entry) {

        String s = entry.trim();
        if (!s.isEmpty() && (s.charAt(0) == '"' || s.charAt(0) == '\'')) {

            // An unterminated quoted name loses only its opening quote.
            char q = s.charAt(0);
            // A lone quote character has length 1 and ends with itself, so the length check sends
            // it to substring(1), giving an empty name.
            return unescape(s.endsWith(String.valueOf(q)) && s.length() > 1 ? s.substring(1, s.length() - 1) : s.substring(1));
        }
        var b = new StringBuilder();
        boolean gap = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // gap is set only after some text, so leading whitespace never adds a space; 'Foo \t
            // Bar' becomes 'Foo Bar'.
            if (space(c)) gap = b.length() > 0;
            else {
                if (gap) b.append(' ');
                gap = false;
                b.append(c);
                // The escaped character, or a hex escape's digits and its one terminating
                // whitespace, is copied along with its backslash, so it survives collapsing and
                // reaches unescape intact.
                if (c == '\\' && i + 1 < s.length()) {
                    int j = i + 1;
                    while (j < s.length() && j < i + 7 && Character.digit(s.charAt(j), 16) >= 0) j++;
                    if (j == i + 1) j++;
                    else if (j < s.length() && space(s.charAt(j))) j++;
                    b.append(s, i + 1, j);
                    i = j - 1;
                }
            }
        }
        return unescape(b.toString());
    }

    /** Whether {@code entry} is a quoted string. */
    public static boolean quoted(String entry) {
        String s = entry.trim();
        return !s.isEmpty() && (s.charAt(0) == '"' || s.charAt(0) == '\'');
    }

    /** CSS whitespace. */
    private static boolean space(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    /**
     * Whether {@code s} is a CSS identifier: not starting with a digit, nor with a hyphen followed by a digit or by
     * nothing, and made of letters, digits, hyphens, underscores, non-ASCII characters, escapes and the whitespace that
     * may follow a hex escape.
     */
    private static boolean ident(String s) {

        if (s.isEmpty()) return false;
        char c = s.charAt(0);
        if (c >= '0' && c <= '9') return false;

        // Rejects '-' alone and '-5x', while '-x' and '--x' pass this check.
        if (c == '-' && (s.length() == 1 || s.charAt(1) >= '0' && s.charAt(1) <= '9')) return false;

        for (int i = 0; i < s.length(); i++) {

            c = s.charAt(i);
            if (c == '\\') {
                // An escaped character is skipped unchecked, but a backslash at the end or before
                // a newline makes the word invalid.
                if (i + 1 >= s.length() || s.charAt(i + 1) == '\n') return false;
                i++;
                continue;
            }

            // Characters at or above 0x80 always pass.
            if ((c < 'a' || c > 'z') && (c < 'A' || c > 'Z') && (c < '0' || c > '9') && c != '-' && c != '_' && c < 0x80 && !space(c)) return false;
        }
        return true;
    }

    /**
     * Decodes CSS escapes: a hex escape becomes its code point (U+FFFD for zero, surrogates and anything past U+10FFFF)
     * and consumes one following whitespace; any other escape stands for the next character. A trailing backslash is
     * kept.
     */
    private static String unescape(String s) {

        if (s.indexOf('\\') < 0) return s;
        var out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) out.append(c);
            else {
                int j = i + 1;
                while (j < s.length() && j < i + 7 && Character.digit(s.charAt(j), 16) >= 0) j++;
                if (j == i + 1) out.append(s.charAt(++i));
                else {
                    int cp = Integer.parseInt(s.substring(i + 1, j), 16);
                    // Example: '\41 x' reads 41, appends 'A', consumes the space and continues at
                    // 'x', giving 'Ax'; '\0' gives U+FFFD.
                    out.appendCodePoint(cp == 0 || cp > 0x10FFFF || cp >= 0xD800 && cp < 0xE000 ? 0xFFFD : cp);
                    if (j < s.length() && space(s.charAt(j))) j++;
                    i = j - 1;
                }
            }
        }
        return out.toString();
    }

}
