/*
 * The env() variables a view can present: the safe-area insets, the title-bar area, the virtual
 * keyboard insets and the viewport segments. accept checks an embedder's map against these names
 * and keeps an immutable copy; value reads one variable, with its documented default when the
 * embedder set none, or null for an unknown name so the caller takes the fallback.
 */
package dev.calbevel.armaweave.css;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/** CSS environment variables. */
public final class Env {

    private Env() {}

    private static final Map<String, String> DEFAULTS = new LinkedHashMap<>();

    static {
        for (String side : new String[] {"top", "right", "bottom", "left"}) {
            DEFAULTS.put("safe-area-inset-" + side, "0px");
            DEFAULTS.put("safe-area-max-inset-" + side, "0px");
            DEFAULTS.put("keyboard-inset-" + side, "0px");
        }
        DEFAULTS.put("keyboard-inset-width", "0px");
        DEFAULTS.put("keyboard-inset-height", "0px");
        for (String k : new String[] {"x", "y", "width", "height"}) DEFAULTS.put("titlebar-area-" + k, "0px");
        for (String k : new String[] {"top", "left", "bottom", "right", "width", "height"}) {
            DEFAULTS.put("viewport-segment-" + k, null);
        }
    }

    /** The variable a name refers to (indices after it ignored), or null when there is none. */
    public static String key(String name) {
        String[] w = CssWords.splitSpaces(name.trim().toLowerCase(Locale.ROOT));
        if (w.length == 0 || !DEFAULTS.containsKey(w[0])) return null;
        for (int i = 1; i < w.length; i++) if (!CssWords.digits(w[i])) return null;
        return w[0];
    }

    /** The value of env(name) under the given variables, or null when it has none. */
    public static String value(String name, Map<String, String> env) {
        String[] w = CssWords.splitSpaces(name.trim());
        String k = key(name);
        if (k == null) return null;
        String full = String.join(" ", w).toLowerCase(Locale.ROOT);
        if (env != null && env.containsKey(full)) return env.get(full);
        if (env != null && env.containsKey(k)) return env.get(k);
        return DEFAULTS.get(k);
    }

    /**
     * An immutable copy of the variables; an unknown name or an empty value throws
     * IllegalArgumentException.
     */
    public static Map<String, String> accept(Map<String, String> env) {
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, String> e : env.entrySet()) {
            String k = e.getKey() == null ? null : key(e.getKey());
            if (k == null) throw new IllegalArgumentException("unknown environment variable: " + e.getKey());
            if (e.getValue() == null || e.getValue().isBlank())
                throw new IllegalArgumentException("empty value for " + e.getKey());
            out.put(e.getKey().trim().toLowerCase(Locale.ROOT), e.getValue().trim());
        }
        return Map.copyOf(out);
    }
}
