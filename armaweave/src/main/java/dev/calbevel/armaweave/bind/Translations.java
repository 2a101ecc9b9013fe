/*
 * Exposes a translation function as a chain of property reads, so t.menu.open builds the key
 * menu.open one segment at a time through property. Each step creates a new instance sharing the
 * root's lookup, marking flag and missing-key set, and nothing is looked up until invoke or
 * toString calls translate. translate consults the lookup once and either records a missing key or
 * fills in arguments with format.
 */
package dev.calbevel.armaweave.bind;

import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

/**
 * A translation lookup reachable as a property chain. Every member read returns a new instance over a
 * longer dotted key path, and the key becomes text when the chain is invoked or converted to a string.
 *
 * <p>Interpolation is printf-style: {@code %1$s} and {@code %2$d} take the argument at that position,
 * a bare {@code %s}/{@code %d} takes the next argument in order, and {@code %%} is a literal percent.
 * A key the lookup lacks is recorded in {@link #missing()} and, when {@code markMissing} is set,
 * rendered as {@code [key]}; otherwise as the key itself.</p>
 */
public final class Translations implements PropertySource, Invocable {

    private final Function<String, String> lookup;
    private final String path;
    private final boolean markMissing;
    private final Set<String> missing;

    /** Plain resolution: a missing key renders as itself. */
    public Translations(Function<String, String> lookup) {
        this(lookup, false);
    }

    /** With {@code markMissing}, a missing key renders as {@code [key]}; missing keys are recorded either way. */
    public Translations(Function<String, String> lookup, boolean markMissing) {
        this(lookup, "", markMissing, ConcurrentHashMap.newKeySet());
    }

    private Translations(Function<String, String> lookup, String path, boolean markMissing, Set<String> missing) {
        this.lookup = lookup;
        this.path = path;
        this.markMissing = markMissing;
        this.missing = missing;
    }

    /** Keys looked up and not found so far — shared by every instance derived from one root. */
    public Set<String> missing() {
        // The same concurrent set is returned every time, so it stays live and may grow while a
        // caller iterates it.
        return missing;
    }

    @Override
    public Object property(String name) {
        // Segments are joined with dots, and from the root the name starts the path, so root.a.b
        // gives path a.b.
        return new Translations(lookup, path.isEmpty() ? name : path + "." + name, markMissing, missing);
    }

    /**
     * Translates the current path with {@code args}. On the root (empty path) the first argument is the
     * key and the rest are the interpolation arguments; with no arguments the result is empty.
     */
    @Override
    public Object invoke(List<Object> args) {
        if (path.isEmpty()) {
            if (args.isEmpty()) {
                return "";
            }
            // For a root call with ("greet", "Ann"), the key is greet and Ann is the only
            // interpolation argument.
            return translate(String.valueOf(args.get(0)), args.subList(1, args.size()));
        }
        return translate(path, args);
    }

    public String translate(String key, List<Object> args) {
        String text = lookup.apply(key);
        if (text == null) {
            missing.add(key);
            // Arguments are ignored for a missing key; the key, bracketed or not, is the whole
            // result.
            return markMissing ? "[" + key + "]" : key;
        }
        // With no arguments the text is returned unformatted, so a %% in it stays doubled.
        return args.isEmpty() ? text : format(text, args);
    }

    /** printf-style {@code %s} / {@code %d} / {@code %1$s} over the given arguments. */
    static String format(String pattern, List<Object> args) {
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            // A trailing % has no directive after it and is copied as is.
            if (c != '%' || i + 1 >= pattern.length()) {
                out.append(c);
                continue;
            }
            char d = pattern.charAt(i + 1);
            if (d == '%') {
                out.append('%');
                i++;
            } else if (d == 's' || d == 'd') {
                // With pattern "%s and %s" and one argument "a", the result is "a and ".
                // Positional directives do not advance next.
                out.append(next < args.size() ? text(args.get(next)) : "");
                next++;
                i++;
            } else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) {
                    j++;
                }
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$'
                        && (pattern.charAt(j + 1) == 's' || pattern.charAt(j + 1) == 'd')) {
                    // Positions are one-based: "%2$s of %1$s" over (3, 10) gives "10 of 3", and
                    // %0$s or a position past the end gives empty text.
                    int n = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    out.append(n >= 0 && n < args.size() ? text(args.get(n)) : "");
                    i = j + 1;
                } else {
                    // Without $s or $d after the digits, only the % is emitted and the digits are
                    // copied on later iterations, so "%5 off" stays as written.
                    out.append(c);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Whole numbers render without a trailing ".0"; other values by String.valueOf. */
    private static String text(Object v) {
        // 3.0 prints as 3 and 2.5 as 2.5. NaN fails the equality test and infinities are excluded,
        // so both print through String.valueOf.
        if (v instanceof Double d && d == Math.rint(d) && !d.isInfinite()) {
            return String.valueOf(d.longValue());
        }
        if (v instanceof Float f && f == Math.rint(f) && !f.isInfinite()) {
            return String.valueOf(f.longValue());
        }
        return String.valueOf(v);
    }

    @Override
    public String toString() {
        return translate(path, List.of());
    }
}
