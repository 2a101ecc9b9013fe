/*
 * Binds namespace prefixes in attr() references to their URIs when a sheet is parsed:
 * attr(xlink|href) becomes attr({http://www.w3.org/1999/xlink}href), the form the generated
 * content code looks up. Unknown prefixes are left as written.
 */
package dev.calbevel.armaweave.css;

import java.util.Map;

/** attr() namespace binding. */
public final class Attrs {

    private Attrs() {}

    /** The value with attr(prefix|name) rewritten to attr({uri}name). */
    public static String bind(String value, Map<String, String> namespaces) {
        StringBuilder out = new StringBuilder();
        String low = value.toLowerCase(java.util.Locale.ROOT);
        int from = 0;
        for (int at = low.indexOf("attr(", from); at >= 0; at = low.indexOf("attr(", from)) {
            int start = at + 5;
            int end = start;
            while (end < value.length() && value.charAt(end) != ')' && value.charAt(end) != ',' && !CssWords.space(value.charAt(end))) end++;
            String ref = value.substring(start, end);
            int bar = ref.indexOf('|');
            out.append(value, from, start);
            if (bar > 0 && namespaces != null && namespaces.containsKey(ref.substring(0, bar))) {
                out.append('{').append(namespaces.get(ref.substring(0, bar))).append('}').append(ref.substring(bar + 1));
            } else if (bar == 0) {
                out.append(ref.substring(1));
            } else {
                out.append(ref);
            }
            from = end;
        }
        return out.append(value.substring(from)).toString();
    }
}
