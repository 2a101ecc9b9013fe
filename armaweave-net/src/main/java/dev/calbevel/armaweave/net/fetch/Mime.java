/*
 * Reads Content-Type header values. essence reduces one value to a lowercase type/subtype, or null
 * if malformed. extract and charset split every header line on commas outside quotes and let the
 * last valid type win. charset keeps the charset parameter that belongs to that final type.
 * JAVASCRIPT holds lowercase essences to compare against essence output.
 */
package dev.calbevel.armaweave.net.fetch;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class Mime {

    private Mime() {}

    static final Set<String> JAVASCRIPT = Set.of(
            "application/ecmascript", "application/javascript", "application/x-ecmascript",
            "application/x-javascript", "text/ecmascript", "text/javascript", "text/javascript1.0",
            "text/javascript1.1", "text/javascript1.2", "text/javascript1.3", "text/javascript1.4",
            "text/javascript1.5", "text/jscript", "text/livescript", "text/x-ecmascript",
            "text/x-javascript");

    /**
     * A token character is visible ASCII excluding space and the separator characters listed.
     */
    private static boolean tokenChar(char c) {
        return c > ' ' && c < 0x7f && "\"(),/:;<=>?@[\\]{}".indexOf(c) < 0;
    }

    /**
     * Parameters are dropped, and both sides of the first '/' must be non-empty tokens. For
     * example, " Text/HTML; charset=x" gives "text/html", while "text/", "/html", "a/b/c" and
     * "text/ html" give null.
     */
    static String essence(String input) {
        if (input == null) {
            return null;
        }
        String s = input.strip();
        int semi = s.indexOf(';');
        String e = (semi < 0 ? s : s.substring(0, semi)).strip();
        int slash = e.indexOf('/');
        if (slash <= 0 || slash == e.length() - 1) {
            return null;
        }
        for (int i = 0; i < e.length(); i++) {
            if (i != slash && !tokenChar(e.charAt(i))) {
                return null;
            }
        }
        return e.toLowerCase(Locale.ROOT);
    }

    static String extract(List<String> contentTypes) {
        if (contentTypes == null) {
            return null;
        }
        String result = null;
        for (String raw : contentTypes) {
            for (String part : splitCommas(raw)) {
                String e = essence(part);
                if (e != null && !e.equals("*/*")) {
                    result = e;
                }
            }
        }
        return result;
    }

    /**
     * A new type resets the charset to that part's own, which may be null. A repeat of the same
     * type without a charset keeps the earlier one. For example, "text/html;charset=gbk,
     * text/html" gives gbk, but "text/html;charset=gbk, text/plain" gives null.
     */
    static String charset(List<String> contentTypes) {
        if (contentTypes == null) {
            return null;
        }
        String charset = null;
        String essence = null;
        for (String raw : contentTypes) {
            for (String part : splitCommas(raw)) {
                String e = essence(part);
                if (e == null || e.equals("*/*")) {
                    continue;
                }
                String own = parameter(part, "charset");
                if (!e.equals(essence)) {
                    charset = own;
                    essence = e;
                } else if (own != null) {
                    charset = own;
                }
            }
        }
        return charset;
    }

    /**
     * Walks the ';'-separated parameters, not splitting on ';' inside double quotes. The name is
     * compared case-insensitively and the first match is returned with one pair of surrounding
     * quotes removed; escapes are left as they are.
     */
    private static String parameter(String value, String name) {
        int semi = value.indexOf(';');
        while (semi >= 0) {
            int next = semi + 1, end = next;
            boolean quoted = false;
            while (end < value.length() && (quoted || value.charAt(end) != ';')) {
                if (value.charAt(end) == '"') {
                    quoted = !quoted;
                }
                end++;
            }
            String param = value.substring(next, end).strip();
            int eq = param.indexOf('=');
            if (eq > 0 && param.substring(0, eq).strip().equalsIgnoreCase(name)) {
                String v = param.substring(eq + 1).strip();
                if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
                    v = v.substring(1, v.length() - 1);
                }
                return v;
            }
            // end is at the next ';' or at the end of the value, so the next pass starts from that
            // semicolon.
            semi = end < value.length() ? end : -1;
        }
        return null;
    }

    /**
     * Quote characters stay in the parts. The result always has at least one element, an empty
     * string for empty input.
     */
    private static List<String> splitCommas(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                quoted = !quoted;
            }
            if (c == ',' && !quoted) {
                out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        out.add(cur.toString());
        return out;
    }
}
