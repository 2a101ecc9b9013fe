/*
 * Static text scanners for the stylesheet parser. Predicates classify a token or line (at-rule
 * start, nesting head, property name, layer name, container units), and finders return the index
 * just past a recognized construct, or -1 or null when it is absent. The value rewriters
 * legacyNames, lowerCalls and rebaseUrls are copy-on-write: a StringBuilder is created only at the
 * first change, and otherwise the input string itself is returned. The url helpers (urlEnd,
 * urlText, quotedString, quotedUrl) are composed by url and rebaseUrls, so the two agree on where
 * a url() token ends.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Pure text scanning for the stylesheet parser: string/name primitives and the
 * small queries that decide how a sheet is read...whether a line is a
 * declaration, what an at-rule is called. No grammar lives in state; every
 * method takes its input and returns a value.
 */
final class SheetScan {

    private SheetScan() {}

    /**
     * value is the target text, bare is true only for an unquoted url(...) target, and end is the
     * index just past the token in the scanned string.
     */
    record Url(String value, boolean bare, int end) {}

    /**
     * ASCII letters, digits and underscore only; hyphen and non-ASCII characters are excluded here
     * and handled by nameChar and start.
     */
    static boolean word(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z')
            || (c >= '0' && c <= '9') || c == '_';
    }

    private static boolean nameChar(char c) { return word(c) || c == '-'; }

    /**
     * Identifier-start test: any char at or above 0x80 qualifies, while digits and '-' never do.
     */
    private static boolean start(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || c == '_'
            || c >= 0x80;
    }

    /** "@" plus a name means an at-rule; a lone @ at end of text is no such thing. */
    static boolean atStart(String s, int at) {
        // At least one char must follow '@'. Examples: "@-x" and "@--" are true; "@-1" and "@1"
        // are false.
        if (at + 1 >= s.length() || s.charAt(at) != '@') return false;
        char c = s.charAt(at + 1);
        if (start(c) || c == '\\') return true;
        if (c != '-' || at + 2 >= s.length()) return false;
        char d = s.charAt(at + 2);
        return start(d) || d == '-' || d == '\\';
    }

    static String atName(String text) {
        int end = 1;
        while (end < text.length() && nameChar(text.charAt(end))) end++;
        return end == 1 ? "@" : text.substring(0, end).toLowerCase(Locale.ROOT);
    }

    /** "name :" with nothing after the colon: the head of a block that nests. */
    static boolean declarationHead(String s) {
        // Accepts up to two leading dashes, then an ASCII letter or underscore, then name chars
        // and optional spaces. "--x :" is true; "color: red" is false.
        int i = 0, n = s.length();
        while (i < 2 && i < n && s.charAt(i) == '-') i++;
        if (i >= n || (!(s.charAt(i) >= 'a' && s.charAt(i) <= 'z')
                && !(s.charAt(i) >= 'A' && s.charAt(i) <= 'Z')
                && s.charAt(i) != '_')) return false;
        while (i < n && nameChar(s.charAt(i))) i++;
        while (i < n && CssWords.space(s.charAt(i))) i++;
        // The colon must be the very last char, so any value text after it disqualifies the line.
        return i == n - 1 && s.charAt(i) == ':';
    }

    /** Valid CSS custom-property name: optional -, -, then ident chars. */
    static boolean propertyName(String s) {
        // Zero to two leading dashes are accepted; "", "-" and "--1x" return false.
        int i = 0, n = s.length();
        while (i < 2 && i < n && s.charAt(i) == '-') i++;
        // start() admits chars at or above 0x80, so the second test narrows the first name char to
        // an ASCII letter or underscore.
        if (i >= n || !start(s.charAt(i)) || s.charAt(i) >= 0x80) return false;
        for (i++; i < n; i++) if (!nameChar(s.charAt(i))) return false;
        return true;
    }

    /** Index just past "not" and its following spaces if t opens with it, or -1. */
    static int notEnd(String t) {
        // A space must follow "not" directly, so "nothing" and "not(" return -1. "NOT  a" returns
        // 5.
        if (t.length() < 4 || !t.regionMatches(true, 0, "not", 0, 3)
                || !CssWords.space(t.charAt(3))) {
            return -1;
        }
        int i = 4;
        while (i < t.length() && CssWords.space(t.charAt(i))) i++;
        return i;
    }

    /** True if t opens with a function call. */
    static boolean startsWithFunction(String t) {
        int i = 0;
        while (i < t.length() && nameChar(t.charAt(i))) i++;
        // The '(' must follow the name directly. "calc(" is true; "(a)" is false because no name
        // precedes it; "calc (" is false.
        if (i <= 0 || i >= t.length() || t.charAt(i) != '(') return false;
        return true;
    }

    /** Dotted layer name: idents separated by single dots. */
    static boolean layerName(String s) {
        // piece records whether the current dot-separated segment holds at least one name char.
        boolean piece = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // A dot is rejected at the start, after another dot, or as the last char. "a.b" is
            // true; "a..b", "a." and "" are false.
            if (nameChar(c)) piece = true;
            else if (c != '.' || !piece || i + 1 >= s.length()) return false;
            else piece = false;
        }
        return piece;
    }

    /** True if value has a container-relative unit glued to a digit: 100cqw. */
    static boolean containerUnits(String s) {
        // walk to a 'c'/'C'; container units are digit-glued, so a cq
        // preceded by anything but a digit or dot cannot be one
        for (int i = 1; i + 2 < s.length(); i++) {
            // Starts at 1 because cqAfter reads the preceding char, and i + 2 < length guarantees
            // room for a three-letter unit. "100cqw" matches at i = 3; "calc(1cqmin)" matches at i
            // = 6.
            char c = s.charAt(i);
            if ((c == 'c' || c == 'C')
                    && (s.charAt(i + 1) == 'q' || s.charAt(i + 1) == 'Q')
                    && cqAfter(s, i)) return true;
        }
        return false;
    }

    private static boolean cqAfter(String s, int i) {
        // Requires a digit or '.' directly before the 'c'.
        char before = s.charAt(i - 1);
        if (before != '.' && (before < '0' || before > '9')) return false;
        for (String unit : new String[] {"cqw", "cqh", "cqi", "cqb",
                "cqmin", "cqmax"}) {
            // The unit must end the string or be followed by a non-name char, so "10cqwx" is
            // rejected. regionMatches returns false when the unit would run past the end.
            if (s.regionMatches(true, i, unit, 0, unit.length())
                    && (i + unit.length() == s.length()
                        || !nameChar(s.charAt(i + unit.length())))) {
                return true;
            }
        }
        return false;
    }

    /** Index of ! opening a trailing !important, or -1. */
    static int important(String value) {
        // Trailing spaces are skipped first. For "red !important", end = 14, "important" matches
        // at index 5, and index 4 holds '!', so 4 is returned.
        int end = value.length();
        while (end > 0 && CssWords.space(value.charAt(end - 1))) end--;
        // Needs room for '!' plus the nine letters.
        if (end < 10 || !value.regionMatches(true, end - 9, "important", 0, 9)) {
            return -1;
        }
        int i = end - 10;
        while (i >= 0 && CssWords.space(value.charAt(i))) i--;
        return i >= 0 && value.charAt(i) == '!' ? i : -1;
    }

    /** Canonicalize -webkit-prefixed names anywhere inside a value. */
    static String legacyNames(String value) {
        StringBuilder out = null;
        int copied = 0, scan = 0, i;
        while ((i = value.indexOf("-webkit-", scan)) >= 0) {
            int end = i + 8;
            while (end < value.length()
                    && (value.charAt(end) >= 'a' && value.charAt(end) <= 'z'
                        || value.charAt(end) == '-')) {
                end++;
            }
            // A "-webkit-" with no lowercase letter or hyphen after it is left as is; scanning
            // resumes one char later.
            if (end == i + 8) { scan = i + 1; continue; }
            if (out == null) out = new StringBuilder(value.length());
            // The prefixed run, made of lowercase letters and hyphens only, is replaced by what
            // Properties.canonical returns for it. In "-webkit-box-shadow 1px" the run is
            // "-webkit-box-shadow".
            out.append(value, copied, i).append(Properties.canonical(
                value.substring(i, end)));
            // Both the copy point and the search resume after the run, so text inside a replaced
            // run is never searched again.
            copied = scan = end;
        }
        return out == null ? value : out.append(value, copied, value.length())
            .toString();
    }

    /**
     * Lowercase a var(/env( function name. Identifiers ending in var are
     * spared.
     */
    static String lowerCalls(String value) {
        StringBuilder out = null;
        // A match is exactly three letters immediately followed by '('; "var (" with a space is
        // not touched.
        for (int i = 0; i + 4 <= value.length(); i++) {
            if (value.charAt(i + 3) != '(') continue;
            // A name char before the match means it is the tail of a longer identifier, so
            // "myvar(" is left alone.
            if (i > 0 && nameChar(value.charAt(i - 1))) continue;
            boolean call = value.regionMatches(true, i, "var", 0, 3)
                || value.regionMatches(true, i, "env", 0, 3);
            if (!call) continue;
            String name = value.substring(i, i + 3);
            String lower = name.toLowerCase(Locale.ROOT);
            if (!name.equals(lower)) {
                // The builder starts as a full copy. Each replacement keeps the same length, so
                // indices into value stay valid for out. "VAR(--x)" becomes "var(--x)".
                if (out == null) out = new StringBuilder(value);
                out.replace(i, i + 3, lower);
            }
        }
        return out == null ? value : out.toString();
    }

    static String unquoted(String s) {
        // Strips at most one quote at each end, each end tested on its own. A lone `"` gives "".
        int from = !s.isEmpty() && (s.charAt(0) == '"' || s.charAt(0) == '\'') ? 1 : 0;
        int to = s.length();
        if (to > from && (s.charAt(to - 1) == '"' || s.charAt(to - 1) == '\'')) to--;
        return s.substring(from, to);
    }

    /** Index of the next char from which cannot continue an identifier. */
    static int identEnd(String s, int from) {
        int i = from, n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            // Chars at or above 0x80 always continue an identifier.
            if (nameChar(c) || c >= 0x80) { i++; continue; }
            // A backslash followed by a newline, or as the last char, ends the identifier instead
            // of starting an escape.
            if (c == '\\' && i + 1 < n && s.charAt(i + 1) != '\n') {
                i = escapeEnd(s, i + 1);
                continue;
            }
            break;
        }
        return i;
    }

    /** i sits just after a backslash; the index just past the escape sequence. */
    private static int escapeEnd(String s, int i) {
        // The caller guarantees i < length. A non-hex char is escaped by itself and takes one
        // position.
        if (!hex(s.charAt(i))) return i + 1;
        int j = i;
        while (j < s.length() && j < i + 6 && hex(s.charAt(j))) j++;
        // Up to six hex digits are read, and one following space, tab or newline is consumed as
        // part of the escape. For "31 a", with i at '3', the result is the index of 'a'.
        if (j < s.length() && (s.charAt(j) == ' ' || s.charAt(j) == '\t'
                || s.charAt(j) == '\n')) j++;
        return j;
    }

    private static boolean hex(char c) {
        return (c >= '0' && c <= '9') || (c >= 'a' && c <= 'f') || (c >= 'A' && c <= 'F');
    }

    /**
     * The function name at the start of s when it holds a backslash escape
     * and is followed by (, or null.
     */
    static String escapedFunction(String s) {
        int i = 0, n = s.length();
        boolean slash = false;
        // Scans until a quote, a paren or a space.
        while (i < n && "\"'()".indexOf(s.charAt(i)) < 0
                && !CssWords.space(s.charAt(i))) {
            slash |= s.charAt(i) == '\\';
            i++;
        }
        // A result is returned only when a backslash was seen and the stop char is '('. "x\y(1)"
        // gives "x\y"; "f(1)" gives null.
        return slash && i < n && s.charAt(i) == '(' ? s.substring(0, i) : null;
    }

    /**
     * A url() token or quoted string at the start of s, trimmed to its target
     * plus the index just past its end, or null.
     */
    static Url url(String s) {
        int i = 0, n = s.length();
        // The "url(" prefix is matched case-insensitively, and spaces after it are skipped.
        if (s.regionMatches(true, 0, "url(", 0, 4)) {
            i = 4;
            while (i < n && CssWords.space(s.charAt(i))) i++;
            Url quoted = quotedUrl(s, i);
            if (quoted != null) return quoted;
            int from = i;
            while (i < n) {
                char c = s.charAt(i);
                // A backslash takes the next char with it, so an escaped ')' or space stays in the
                // target.
                if (c == '\\' && i + 1 < n) { i += 2; continue; }
                // A backslash as the final char stops the scan; the closing-paren test below then
                // decides the result.
                if (c == ')' || CssWords.space(c) || c == '\\') break;
                i++;
            }
            int end = i;
            while (end < n && CssWords.space(s.charAt(end))) end++;
            // Only spaces may sit between the target and ')'. "url(a b)" gives null; "url( a )"
            // gives value "a" with bare true.
            return end < n && s.charAt(end) == ')'
                ? new Url(s.substring(from, i), true, end + 1) : null;
        }
        // A bare quoted string yields bare false, with end just past the closing quote.
        return n > 0 && (s.charAt(0) == '"' || s.charAt(0) == '\'')
            ? quotedString(s, 0) : null;
    }

    /** url(" ... ") target plus the index past the close paren, or null. */
    private static Url quotedUrl(String s, int i) {
        // Only a quote at i starts the quoted form; otherwise url falls back to the unquoted scan.
        if (i >= s.length() || (s.charAt(i) != '"' && s.charAt(i) != '\'')) return null;
        Url str = quotedString(s, i);
        if (str == null) return null;
        int end = str.end();
        while (end < s.length() && CssWords.space(s.charAt(end))) end++;
        return end < s.length() && s.charAt(end) == ')'
            ? new Url(str.value(), false, end + 1) : null;
    }

    /** A string token at i, or null when no closing quote remains. */
    private static Url quotedString(String s, int i) {
        // The closing quote is the next occurrence of the opening quote character.
        int close = s.indexOf(s.charAt(i), i + 1);
        return close < 0 ? null
            : new Url(s.substring(i + 1, close), false, close + 1);
    }

    record Layer(String name, int end) {} // name null = anonymous

    /**
     * Callback for rebaseUrls; a null return leaves that url as written.
     */
    interface UrlSwap { String swap(String url); }

    /** An @import layer token at s[0..] (case-insensitive), or null. */
    static Layer importLayer(String s) {
        if (!s.regionMatches(true, 0, "layer", 0, 5)) return null;
        int i = 5, n = s.length();
        while (i < n && CssWords.space(s.charAt(i))) i++;
        // "layer(x)" and "layer  (x)" give name "x", with end just past ')'. The text between the
        // parens is taken as is.
        if (i < n && s.charAt(i) == '(') {
            int close = s.indexOf(')', i);
            if (close >= 0) return new Layer(s.substring(i + 1, close), close + 1);
        }
        // An unclosed paren glued to "layer", as in "layer(", or a longer word such as "layers",
        // gives null. "layer" or "layer (x" gives an anonymous layer ending at 5.
        boolean glued = n > 5 && (nameChar(s.charAt(5)) || s.charAt(5) == '(');
        return glued ? null : new Layer(null, 5);
    }

    /** Index of the condition's ( when s[0..] opens with supports, or -1. */
    static int supportsOpen(String s) {
        // "supports(" returns 8 and "supports  (" returns 10; "supportsx(" returns -1.
        if (!s.regionMatches(true, 0, "supports", 0, 8)) return -1;
        int i = 8;
        while (i < s.length() && CssWords.space(s.charAt(i))) i++;
        return i < s.length() && s.charAt(i) == '(' ? i : -1;
    }

    /**
     * A u+ range token: [lo, hi], or null.
     * Forms: single hex, lo-hi, ?-wildcards.
     */
    static int[] unicodeRange(String item) {
        // The prefix is u or U followed by '+', with at least one char after it.
        if (item.length() < 3 || (item.charAt(0) != 'u' && item.charAt(0) != 'U')
                || item.charAt(1) != '+') {
            return null;
        }
        int i = 2, n = item.length();
        while (i < n && hex(item.charAt(i))) i++;
        int digits = i - 2;
        // All hex: "U+26" gives [0x26, 0x26], provided there are one to six digits.
        if (i == n) {
            return digits >= 1 && digits <= 6
                ? new int[] {parse(item, 2, i, '0'), parse(item, 2, i, '0')} : null;
        }
        // "u+0-7F" gives [0, 127]; each side needs one to six hex digits and nothing may follow.
        if (item.charAt(i) == '-') { // explicit hex range
            int from = i + 1, j = from;
            while (j < n && hex(item.charAt(j))) j++;
            return digits >= 1 && digits <= 6 && j == n
                && j - from >= 1 && j - from <= 6
                ? new int[] {parse(item, 2, i, '0'), parse(item, from, j, '0')} : null;
        }
        // Everything after the hex digits must be '?'. "u+4??" has 1 digit and 2 marks, giving
        // [0x400, 0x4FF], that is [1024, 1279]. "u+??????" gives [0, 0xFFFFFF].
        int marks = n - i; // wildcard range: ? may follow the hex digits
        for (int k = i; k < n; k++) if (item.charAt(k) != '?') return null;
        return digits <= 5 && marks >= 1 && marks <= 6 && digits + marks <= 6
            ? new int[] {parse(item, 2, n, '0'), parse(item, 2, n, 'F')} : null;
    }

    private static int parse(String s, int from, int to, char fill) {
        int v = 0;
        for (int i = from; i < to; i++) {
            char c = s.charAt(i);
            // Each '?' is read as the fill digit, '0' for the low bound and 'F' for the high
            // bound. At most six hex digits reach here, so the value fits in an int.
            v = v * 16 + Character.digit(c == '?' ? fill : c, 16);
        }
        return v;
    }

    /**
     * Rewrite every url() target in value through fn, emitting canonical
     * quoted form; fn returning null leaves that url as authored.
     */
    static String rebaseUrls(String value, UrlSwap fn) {
        StringBuilder out = null;
        int copied = 0, n = value.length();
        for (int i = 0; i + 4 <= n; i++) {
            if (!value.regionMatches(true, i, "url(", 0, 4)) continue;
            // urlEnd returns -1 for an unquoted target holding a quote, backslash or space, or for
            // a quoted one holding a backslash; such urls are skipped and kept verbatim.
            int end = urlEnd(value, i + 4);
            if (end < 0) continue;
            String swapped = fn.swap(urlText(value, i + 4, end));
            if (swapped != null) {
                if (out == null) out = new StringBuilder(n + 16);
                // The rewritten target is always wrapped in double quotes, and the swapped text is
                // appended as is. "a url(x.png) b" with fn returning "/x.png" becomes `a
                // url("/x.png") b`.
                out.append(value, copied, i).append("url(\"").append(swapped)
                    .append("\")");
                copied = end;
            }
            // Moves past the whole token so its contents are not rescanned; the loop increment
            // then lands on end.
            i = end - 1;
        }
        return out == null ? value : out.append(value, copied, n).toString();
    }

    /** The target inside url(...): the span between the parens, quotes dropped. */
    private static String urlText(String s, int from, int end) {
        // end - 1 is the index of ')'. Precondition: urlEnd returned end for this from.
        int a = from, b = end - 1;
        while (CssWords.space(s.charAt(a))) a++;
        while (b > a && CssWords.space(s.charAt(b - 1))) b--;
        char c = s.charAt(a);
        // A quoted target drops the first and last chars of the trimmed span. "url()" gives "".
        return c == '"' || c == '\'' ? s.substring(a + 1, b - 1) : s.substring(a, b);
    }

    /** i sits just after url(: index just past its closing ), or -1 when unsound. */
    private static int urlEnd(String s, int from) {
        int i = from, n = s.length();
        while (i < n && CssWords.space(s.charAt(i))) i++;
        if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\'')) {
            char q = s.charAt(i);
            int j = i + 1;
            while (j < n && s.charAt(j) != q && s.charAt(j) != '\\') j++;
            if (j >= n || s.charAt(j) != q) return -1;
            j++;
            while (j < n && CssWords.space(s.charAt(j))) j++;
            return j < n && s.charAt(j) == ')' ? j + 1 : -1;
        }
        // Spaces, quotes and backslashes end an unquoted target, and only spaces may then precede
        // ')'.
        int j = i; // unquoted target: stop at any terminator verbatim
        while (j < n && ")\"'\\".indexOf(s.charAt(j)) < 0
                && !CssWords.space(s.charAt(j))) j++;
        int end = j;
        while (end < n && CssWords.space(s.charAt(end))) end++;
        return end < n && s.charAt(end) == ')' ? end + 1 : -1;
    }

    /** Split a value into words at top-level spaces, parens kept with their word. */
    static List<String> wordsTop(String s) {
        List<String> out = new ArrayList<>();
        // from is -1 while no word is in progress; depth counts open parens, so spaces inside them
        // stay in the word.
        int depth = 0, from = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (depth == 0 && (CssWords.space(c))) {
                if (from >= 0) out.add(s.substring(from, i));
                from = -1;
                continue;
            }
            if (from < 0) from = i;
            if (c == '(') depth++;
            else if (c == ')' && depth > 0) depth--;
        }
        if (from >= 0) out.add(s.substring(from));
        return out;
    }

}
