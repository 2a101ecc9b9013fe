/*
 * font-variant-alternates: historical-forms and the functional values, whose names are looked up
 * in the @font-feature-values blocks of the sheet being cascaded, turned into OpenType features.
 */
package dev.calbevel.armaweave.css;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** Feature settings from font-variant-alternates. */
public final class FontSizing {

    private FontSizing() {}

    /** The sheet whose @font-feature-values the current cascade reads. */
    static final ThreadLocal<StyleSheet> SHEET = new ThreadLocal<>();

    /** The features a font-variant-alternates value turns on for a family list. */
    public static Map<String, Integer> alternates(String value, String families) {
        Map<String, Integer> out = new LinkedHashMap<>();
        if (value == null || value.isBlank() || value.trim().equals("normal")) return out;
        StyleSheet sheet = SHEET.get();
        for (String t : Shorthands.words(value.trim())) {
            String l = t.toLowerCase(Locale.ROOT);
            if (l.equals("historical-forms")) {
                out.put("hist", 1);
                continue;
            }
            int open = l.indexOf('(');
            if (open < 0 || !l.endsWith(")") || sheet == null) continue;
            String kind = l.substring(0, open);
            for (String name : StyleSheet.splitTop(t.substring(open + 1, t.length() - 1), ',')) {
                int[] v = sheet.featureValue(families, kind, name.trim());
                if (v == null || v.length == 0) continue;
                switch (kind) {
                    case "stylistic" -> out.put("salt", v[0]);
                    case "swash" -> out.put("swsh", v[0]);
                    case "ornaments" -> out.put("ornm", v[0]);
                    case "annotation" -> out.put("nalt", v[0]);
                    case "styleset" -> { for (int n : v) if (n >= 1 && n <= 20) out.put(String.format(Locale.ROOT, "ss%02d", n), 1); }
                    case "character-variant" -> {
                        if (v[0] >= 1 && v[0] <= 99) out.put(String.format(Locale.ROOT, "cv%02d", v[0]), v.length > 1 ? v[1] : 1);
                    }
                    default -> { }
                }
            }
        }
        return out;
    }
}
