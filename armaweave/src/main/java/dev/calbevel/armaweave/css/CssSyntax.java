/*
 * Scans raw CSS text by component boundaries and rewrites it into a form the parser can walk. skip
 * is the core step: it jumps over one escape, string or bracketed block, recursing into nested
 * blocks and treating an unquoted url( body as opaque; find, blockEnd and prepare are built on it.
 * prepare makes one left-to-right pass. In that pass it blanks comments, closes unterminated
 * strings and decodes some escapes. It also tracks open brackets on a stack so it can close them
 * at the end, and it marks bad unquoted urls.
 */
package dev.calbevel.armaweave.css;

/** Syntax helpers: boundary skipping and escape handling */
final class CssSyntax {
    private CssSyntax() {}

    /**
     * Name characters include digits, '-', '_' and any non-ASCII char; prepare uses this to find
     * the name run that ends at the current output position.
     */
    private static boolean nameChar(int c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z' || c >= '0' && c <= '9'
                || c == '_' || c == '-' || c >= 0x80;
    }

    /** whether the ( at paren follows url or bad-uri */
    private static boolean urlBefore(CharSequence s, int paren) {
        // The bad-uri marker is matched exactly, as prepare writes it. url matches in any case but
        // must not be the tail of a longer name, so "myurl(" does not qualify while "URL(" after a
        // space does.
        if (paren >= 7 && s.subSequence(paren - 7, paren).toString().equals("bad-uri")) return true;
        return paren >= 3 && s.subSequence(paren - 3, paren).toString().equalsIgnoreCase("url")
                && (paren == 3 || !nameChar(s.charAt(paren - 4)));
    }

    private static char closer(char open) {
        // Only the three openers are passed in; anything other than ( or [ maps to }.
        return open == '(' ? ')' : open == '[' ? ']' : '}';
    }

    /** end (exclusive) of the escape starting at the backslash */
    static int escapeEnd(String s, int i) {
        int len = s.length(), j = i + 1;
        if (j >= len) return len;
        // A hex escape takes up to six hex digits, then one whitespace char, with CRLF counted as
        // one; for "\41 b" the end is just after the space, before b.
        if (Character.digit(s.charAt(j), 16) >= 0) {
            int k = j;
            while (k < len && k < j + 6 && Character.digit(s.charAt(k), 16) >= 0) k++;
            return s.startsWith("\r\n", k) ? k + 2 : k < len && " \t\n\r\f".indexOf(s.charAt(k)) >= 0 ? k + 1 : k;
        }
        // A non-hex escape covers the next char only, or both chars of a following CRLF.
        return s.startsWith("\r\n", j) ? j + 2 : j + 1;
    }

    /** one component from → (string consumes to its end, blocks recurse) */
    static int skip(String s, int i) {
        int len = s.length();
        // i must be below s.length(); every caller loops while i is in range.
        char c = s.charAt(i);
        if (c == '\\') return escapeEnd(s, i);
        if (c == '"' || c == '\'') {
            for (int j = i + 1; j < len; ) {
                char d = s.charAt(j);
                if (d == c) return j + 1;
                if (d == '\\') { j = escapeEnd(s, j); continue; }
                // An unescaped newline ends the string without being consumed, so it is left as
                // the next component for the caller.
                if (d == '\n' || d == '\r' || d == '\f') return j;
                j++;
            }
            return len;
        }
        if (c == '(' || c == '[' || c == '{') {
            // url( with an unquoted token: its content is opaque (may contain quotes of
            // any kind) up to the first )
            if (c == '(' && urlBefore(s, i)) {
                int j = i + 1;
                while (j < len && Character.isWhitespace(s.charAt(j))) j++;
                if (j < len && s.charAt(j) != '"' && s.charAt(j) != '\'') {
                    while (j < len) {
                        char d = s.charAt(j);
                        if (d == ')') return j + 1;
                        // A backslash skips the following char too, so an escaped ) does not close
                        // the url; if the scan steps past the end, len is returned.
                        j += d == '\\' ? 2 : 1;
                    }
                    return len;
                }
            }
            char close = closer(c);
            // Each child is skipped whole, so a closer inside a nested block or string does not
            // end the outer block early. For "(a[)])" the inner ) is swallowed by the [ block and
            // the result is 6.
            for (int j = i + 1; j < len; ) {
                if (s.charAt(j) == close) return j + 1;
                j = skip(s, j);
            }
            // An unclosed block runs to the end of the text.
            return len;
        }
        return i + 1;
    }

    /** skip a { } block at open, return the index of the closing brace */
    static int blockEnd(String s, int open) {
        // skip returns just past the closer, so one less is the brace index; when the block is
        // unclosed skip returns len and the result is the last index of the text.
        return skip(s, open) - 1;
    }

    /** earliest index ≥ from, at component boundaries, holding any char of stops */
    static int find(String s, int from, String stops) {
        // Stepping by skip means stop chars inside strings, escapes or nested brackets are never
        // seen; in "a(;);b" with stops ";" the result is 4.
        for (int i = from; i < s.length(); i = skip(s, i))
            if (stops.indexOf(s.charAt(i)) >= 0) return i;
        return s.length();
    }

    /**
     * Canonicalize the source for the parser: comments → space (keeping their newlines),
     * escapes decoded where safe, unterminated strings and brackets closed, bad
     * unquoted urls marked as bad-uri.
     */
    static String prepare(String src) {
        int len = src.length();
        StringBuilder out = new StringBuilder(len);
        // open is a stack of expected closers: an opener pushes one, a matching closer pops it,
        // and whatever remains is appended in reverse after the loop.
        StringBuilder open = new StringBuilder();
        boolean inUrl = false;
        // output length just after a kept hex escape that has fewer than six digits and no
        // terminating whitespace, or -1
        int hexOpen = -1;
        for (int i = 0; i < len; ) {
            char c = src.charAt(i);
            if (c == '/' && i + 1 < len && src.charAt(i + 1) == '*') {
                int end = src.indexOf("*/", i + 2);
                end = end < 0 ? len : end + 2;
                // Newlines inside the comment are kept so line positions in the output still match
                // the source, then one space stands for the rest of the comment.
                for (int k = i; k < end; k++) if (src.charAt(k) == '\n') out.append('\n');
                out.append(' ');
                i = end;
                continue;
            }
            if (c == '"' || c == '\'') {
                int end = skip(src, i);
                // The string counts as closed only if skip stopped just after an unescaped
                // matching quote. A string cut by a newline is copied as-is; only one that runs to
                // the end of the text gets a closing quote.
                boolean closed = end - 1 > i && src.charAt(end - 1) == c && !escapedAt(src, end - 1);
                String str = src.substring(i, end);
                if (!closed && end >= len) {
                    if (str.endsWith("\\") && !escapedAt(src, len - 1)) str = str.substring(0, str.length() - 1); // a trailing lone backslash is dropped
                    str = str + c; // an unterminated string is closed at the end
                }
                out.append(str);
                i = end;
                continue;
            }
            if (c == '\\') {
                // CSS escape: backslash + up to 6 hex digits + one optional space, or
                // backslash + one char; a backslash before a newline stays
                int j = i + 1;
                // A trailing backslash is likewise copied unchanged.
                if (j >= len || src.charAt(j) == '\n') { out.append(c); i++; continue; }
                int cp, end;
                boolean openHex = false;
                if (Character.digit(src.charAt(j), 16) >= 0) {
                    int k = j;
                    while (k < len && k < j + 6 && Character.digit(src.charAt(k), 16) >= 0) k++;
                    // At most six hex digits are read, so parseInt cannot overflow an int; values
                    // above 0x10FFFF are filtered below.
                    cp = Integer.parseInt(src.substring(j, k), 16);
                    end = escapeEnd(src, i); // includes the optional space
                    openHex = end == k && k - j < 6;
                } else { cp = src.codePointAt(j); end = j + Character.charCount(cp); }
                // decode only where the decoded char cannot change how the preceding name
                // run tokenizes: letters unless the run is numeric, digits and '-' only
                // inside a non-numeric name run
                int rs = out.length();
                while (rs > 0 && nameChar(out.charAt(rs - 1))) rs--;
                // rs is the start of the name run ending the output so far. nameStart means there
                // is no such run, and runOk is false when the run begins with a digit, as in
                // "12\70x".
                boolean nameStart = rs == out.length(), runOk = nameStart || out.charAt(rs) < '0' || out.charAt(rs) > '9';
                // lone marks a run that is exactly "-", where a decoded digit would start a
                // number; only another '-' may join it.
                boolean lone = out.length() - rs == 1 && !nameStart && out.charAt(rs) == '-';
                // For "a\62 c", b follows a letter run and is decoded, giving "abc". For "\31 0"
                // at the start the digit stays escaped, because no run precedes it.
                boolean decode = cp >= 0x80 && cp != 0xFFFD && !Character.isWhitespace(cp)
                        || ((cp >= 'a' && cp <= 'z' || cp >= 'A' && cp <= 'Z' || cp == '_') && runOk)
                        || ((cp >= '0' && cp <= '9' || cp == '-') && !nameStart && runOk && (!lone || cp == '-'));
                // NUL, out-of-range and surrogate code points are never decoded and stay in
                // escaped form.
                if (cp == 0 || cp > 0x10FFFF || cp >= 0xD800 && cp < 0xE000) decode = false;
                // A hex digit right after a kept open hex escape would extend that escape.
                if (out.length() == hexOpen && Character.digit(cp, 16) >= 0) decode = false;
                if (decode) out.appendCodePoint(cp);
                else { out.append(src, i, end); if (openHex) hexOpen = out.length(); }
                i = end;
                continue;
            }
            if (c == '(' || c == '[' || c == '{') {
                open.append(closer(c));
                // at url( with an unquoted body the content is copied as-is; a bad one
                // is marked bad-uri
                if (c == '(' && urlBefore(out, out.length())) {
                    int j = i + 1;
                    while (j < len && Character.isWhitespace(src.charAt(j))) j++;
                    if (j < len && src.charAt(j) != '"' && src.charAt(j) != '\'') {
                        int end = skip(src, i);
                        boolean closed = end - 1 > i && src.charAt(end - 1) == ')' && !escapedAt(src, end - 1);
                        // The body excludes the closing ) when present. If it is bad, the "url"
                        // just written is replaced by "bad-uri" and the raw body follows it.
                        if (!badUrl(src.substring(i + 1, closed ? end - 1 : end))) out.append(src, i, end);
                        else {
                            out.setLength(out.length() - 3);
                            out.append("bad-uri").append(src, i, end);
                        }
                        if (!closed) out.append(')');
                        // The opener was pushed above, but this block has been copied whole, so
                        // its closer is popped again.
                        open.setLength(open.length() - 1);
                        i = end;
                        continue;
                    }
                }
            } else if ((c == ')' || c == ']' || c == '}') && open.length() > 0
                    && open.charAt(open.length() - 1) == c) open.setLength(open.length() - 1);
            out.append(c);
            i++;
        }
        // For "a(b[c" the remaining stack ")]" is emitted reversed, giving "a(b[c])".
        for (int k = open.length() - 1; k >= 0; k--) out.append(open.charAt(k));
        return out.toString();
    }

    /** unquoted url content containing quotes, (, whitespace or control chars makes the
     * url bad; escapes are skipped */
    private static boolean badUrl(String inner) {
        // Surrounding whitespace is allowed, so "url( a.png )" stays valid while "url(a b)" is
        // bad.
        String t = inner.strip();
        for (int k = 0; k < t.length(); k++) {
            char c = t.charAt(k);
            // k lands on the last char of the escape so the loop increment moves past it; escaped
            // quotes or spaces never reach the check.
            if (c == '\\') k = escapeEnd(t, k) - 1;
            else if (c == '"' || c == '\'' || c == '(' || c <= ' ' || c == 0x7F) return true;
        }
        return false;
    }

    /** an odd number of preceding backslashes means the char itself is escaped */
    private static boolean escapedAt(String s, int i) {
        int n = 0;
        while (i - 1 - n >= 0 && s.charAt(i - 1 - n) == '\\') n++;
        return n % 2 == 1;
    }
}
