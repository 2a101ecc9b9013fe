/*
 * Tokenizes one CSS value into a tree of Node records in a single recursive-descent pass. All
 * reading methods share the cursor i. list loops over tokens until its closing bracket, and next
 * picks a token kind from the current char and advances i past it. Bracket blocks and functions
 * recurse into list, so their children nest. Each node keeps a text for reading and src, the exact
 * source slice it covered. Escapes are decoded only in strings and url bodies; elsewhere they stay
 * raw in the node text.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;

/**
 * CSS value tokenizer: the text is split into typed pieces (identifier, number,
 * percentage, dimension with its unit, string, function call, hash, delimiter),
 * and each side reads the pieces it understands
 */
public final class CssValue {

    public enum Kind { IDENT, NUMBER, DIMENSION, PERCENT, STRING, URL, HASH, DELIM, COMMA, FUNCTION, BLOCK, OTHER }

    /**
     * For DIMENSION, text is the number and unit the unit; for FUNCTION, text is the name and
     * children the arguments; for BLOCK, text is the opening bracket. src always includes quotes
     * and closers.
     */
    public record Node(Kind kind, String text, String unit, List<Node> children, String src) {
        /**
         * Only meaningful for DELIM nodes, whose text is always one char.
         */
        public boolean delim(char c) { return kind == Kind.DELIM && text.charAt(0) == c; }
    }

    /**
     * s is the text being read and i the shared read position; every token method leaves i just
     * past what it consumed.
     */
    private final String s;
    private int i;

    private CssValue(String s) { this.s = s; }

    public static List<Node> parse(String text) {
        // '\0' means no closer, so the top level reads to the end of the text; a stray ) at top
        // level becomes a DELIM token.
        return new CssValue(text).list('\0');
    }

    /** tokens until the close bracket or the end */
    private List<Node> list(char close) {
        List<Node> out = new ArrayList<>();
        while (i < s.length()) {
            char c = s.charAt(i);
            if (isSpace(c)) { i++; continue; }
            // Comments are dropped entirely; an unclosed one runs to the end.
            if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '*') {
                int end = s.indexOf("*/", i + 2);
                i = end < 0 ? s.length() : end + 2;
                continue;
            }
            // Consuming the closer here lets the caller's src slice include it; a missing closer
            // ends the block at the end of the text.
            if (c == close && close != '\0') { i++; return out; }
            out.add(next());
        }
        return out;
    }

    private static boolean isSpace(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    private static boolean nameStart(char c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c == '_' || c >= 0x80;
    }

    private static boolean nameChar(char c) {
        return nameStart(c) || c >= '0' && c <= '9' || c == '-';
    }

    private static boolean digit(char c) {
        return c >= '0' && c <= '9';
    }

    private Node next() {
        int start = i;
        char c = s.charAt(i);
        if (c == '"' || c == '\'') return string(start);
        if (c == ',') { i++; return new Node(Kind.COMMA, ",", null, List.of(), ","); }
        if (c == '(' || c == '[' || c == '{') {
            i++;
            List<Node> kids = list(c == '(' ? ')' : c == '[' ? ']' : '}');
            return new Node(Kind.BLOCK, String.valueOf(c), null, kids, s.substring(start, i));
        }
        // A lone # not followed by a name char falls through and becomes a DELIM.
        if (c == '#' && i + 1 < s.length() && nameChar(s.charAt(i + 1))) {
            i++;
            while (i < s.length() && nameChar(s.charAt(i))) i++;
            return new Node(Kind.HASH, s.substring(start, i), null, List.of(), s.substring(start, i));
        }
        // Numbers are tried before names, so "-5px" is a dimension while "-webkit-x" and "--x" are
        // idents.
        if (startsNumber(i)) return number(start);
        // A '-' starts a word only before a name start or another '-'; a "-" before a space is a
        // DELIM.
        if (nameStart(c) || c == '-' && i + 1 < s.length() && (nameStart(s.charAt(i + 1)) || s.charAt(i + 1) == '-') || c == '\\' && i + 1 < s.length())
            return word(start);
        i++;
        return new Node(Kind.DELIM, String.valueOf(c), null, List.of(), String.valueOf(c));
    }

    private boolean startsNumber(int at) {
        char c = s.charAt(at);
        if (digit(c)) return true;
        int n = at + 1;
        if ((c == '+' || c == '-') && n < s.length()) {
            if (digit(s.charAt(n))) return true;
            // A sign needs a digit after it, or a '.' and a digit, so "+.5" is a number while "+."
            // is not.
            return s.charAt(n) == '.' && n + 1 < s.length() && digit(s.charAt(n + 1));
        }
        return c == '.' && n < s.length() && digit(s.charAt(n));
    }

    private Node number(int start) {
        if (s.charAt(i) == '+' || s.charAt(i) == '-') i++;
        while (i < s.length() && digit(s.charAt(i))) i++;
        // A '.' joins the number only when a digit follows, so in "1.x" the number is 1.
        if (i + 1 < s.length() && s.charAt(i) == '.' && digit(s.charAt(i + 1))) {
            i++;
            while (i < s.length() && digit(s.charAt(i))) i++;
        }
        if (i < s.length() && (s.charAt(i) == 'e' || s.charAt(i) == 'E')) {
            int e = i + 1;
            if (e < s.length() && (s.charAt(e) == '+' || s.charAt(e) == '-')) e++;
            // The exponent is taken only when a digit follows e and its optional sign, so "1em"
            // yields a DIMENSION of 1 with unit em.
            if (e < s.length() && digit(s.charAt(e))) {
                i = e;
                while (i < s.length() && digit(s.charAt(i))) i++;
            }
        }
        String num = s.substring(start, i);
        if (i < s.length() && s.charAt(i) == '%') {
            i++;
            return new Node(Kind.PERCENT, num, "%", List.of(), s.substring(start, i));
        }
        // A unit may start with '-' only before a name start, so "5-3" reads as 5 and -3 while
        // "5-x" is 5 with unit -x.
        if (i < s.length() && (nameStart(s.charAt(i))
                || s.charAt(i) == '-' && i + 1 < s.length() && nameStart(s.charAt(i + 1)))) {
            // the unit stops at an escape
            int u = i;
            while (i < s.length() && nameChar(s.charAt(i))) i++;
            return new Node(Kind.DIMENSION, num, s.substring(u, i), List.of(), s.substring(start, i));
        }
        return new Node(Kind.NUMBER, num, null, List.of(), num);
    }

    private Node word(int start) {
        // escapes are part of the name and kept raw
        while (i < s.length() && (nameChar(s.charAt(i)) || s.charAt(i) == '\\' && i + 1 < s.length()))
            if (s.charAt(i) == '\\') { i = escapeEnd(i + 1); } else { i++; }
        String name = s.substring(start, i);
        // A name directly followed by ( is a function; "url(" with an unquoted body is diverted to
        // unquotedUrl instead.
        if (i < s.length() && s.charAt(i) == '(') {
            i++;
            // url( with an unquoted body: raw content up to the first )
            if (name.equalsIgnoreCase("url")) {
                int j = i;
                while (j < s.length() && isSpace(s.charAt(j))) j++;
                if (j < s.length() && s.charAt(j) != '"' && s.charAt(j) != '\'') return unquotedUrl(start, j);
            }
            List<Node> kids = list(')');
            return new Node(Kind.FUNCTION, name, null, kids, s.substring(start, i));
        }
        return new Node(Kind.IDENT, name, null, List.of(), name);
    }

    /** end of the CSS escape whose body starts at at, optional following space included */
    private int escapeEnd(int at) {
        int k = at;
        while (k < s.length() && k < at + 6 && Character.digit(s.charAt(k), 16) >= 0) k++;
        // This only measures the escape and never decodes it; a hex escape also takes one
        // following whitespace char.
        if (k == at) return at + 1; // backslash before a char
        return k < s.length() && isSpace(s.charAt(k)) ? k + 1 : k;
    }

    private Node unquotedUrl(int start, int from) {
        int end = from, last = from;
        while (end < s.length() && s.charAt(end) != ')') {
            if (s.charAt(end) == '\\') last = end + 2;
            else if (!isSpace(s.charAt(end))) last = end + 1;
            end += s.charAt(end) == '\\' ? 2 : 1;
        }
        int stop = Math.min(end, s.length());
        String body = s.substring(from, Math.min(last, stop));
        i = Math.min(stop + 1, s.length()); // consume the ) when present
        // Spaces are trimmed before escapes are decoded, so an escaped space at the edge of the
        // body survives.
        return new Node(Kind.URL, unescape(body), null, List.of(), s.substring(start, i));
    }

    private Node string(int start) {
        char q = s.charAt(i++);
        StringBuilder out = new StringBuilder();
        // An unescaped newline does not end the string here; an unclosed string runs to the end of
        // the text.
        while (i < s.length() && s.charAt(i) != q) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length()) {
                i = escape(out, i);
                continue;
            }
            out.append(c);
            i++;
        }
        // Steps past the closing quote, or stays at the end when there is none.
        i = Math.min(i + 1, s.length());
        return new Node(Kind.STRING, out.toString(), null, List.of(), s.substring(start, i));
    }

    /** CSS escape sequence starting at the backslash → appended text */
    private int escape(StringBuilder out, int at) {
        int j = at + 1;
        char c = s.charAt(j);
        // An escaped newline is a line continuation and adds nothing.
        if (c == '\n') return j + 1; // escaped newline → nothing
        int k = j;
        while (k < s.length() && k < j + 6 && Character.digit(s.charAt(k), 16) >= 0) k++;
        if (k == j) { out.append(c); return j + 1; }
        int cp = Integer.parseInt(s.substring(j, k), 16);
        // NUL, code points above 0x10FFFF and surrogates become U+FFFD; for "\41 " the output is A
        // and the space is consumed.
        out.appendCodePoint(cp == 0 || cp > 0x10FFFF || cp >= 0xD800 && cp <= 0xDFFF ? 0xFFFD : cp);
        return k < s.length() && isSpace(s.charAt(k)) ? k + 1 : k;
    }

    /** unescape a raw (url-unquoted) body with the escape rules of the tokenizer */
    private static String unescape(String body) {
        if (body.indexOf('\\') < 0) return body;
        CssValue p = new CssValue(body);
        StringBuilder out = new StringBuilder();
        // A new instance is used only for its cursor and escape; a lone backslash at the very end
        // is copied literally.
        while (p.i < body.length())
            if (body.charAt(p.i) == '\\' && p.i + 1 < body.length()) p.i = p.escape(out, p.i);
            else out.append(body.charAt(p.i++));
        return out.toString();
    }
}
