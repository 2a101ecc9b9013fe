/*
 * Parses custom-property syntax strings into alternatives, tests values against them, and rewrites
 * matched values into computed form. parse caches every distinct string's result, failures
 * included, so read runs only once per string. A value takes the first alternative whose literal
 * or compiled Grammar accepts it. The + and # multipliers split the value into space- or
 * comma-separated items, and each item is checked on its own. compute reuses match, writes each
 * item through ValueWriter under a property of that type, and joins the items with the
 * multiplier's separator. problem combines parse, matches and independent to validate a
 * registration.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The {@code syntax} descriptor of registered custom properties: a
 * {@code |}-alternation of data types and literal keywords, or the universal
 * {@code *}.
 *
 * <p>The data types are length, number, percentage, length-percentage, color,
 * image, url, integer, angle, time, resolution, transform-function,
 * custom-ident, transform-list and string, optionally followed by the
 * {@code +} or {@code #} multiplier.</p>
 *
 * <p>When a value is bound to a registered property, the matched type's
 * computed-value rules are applied by writing the value as a property of that
 * type would be written. Types without such a property keep the value as
 * written.</p>
 */
public final class Syntax {

    /** Marks a syntax string that does not parse; cached so it is not read again. */
    private static final Syntax INVALID = new Syntax(true, List.of());

    /** The data type names supported. */
    private static final Set<String> TYPES = Set.of(
            "length", "number", "percentage", "length-percentage", "color", "image", "url",
            "integer", "angle", "time", "resolution", "transform-function", "custom-ident",
            "transform-list", "string");

    /** CSS-wide keywords, which cannot be literal identifiers in a syntax. */
    private static final Set<String> RESERVED = Set.of("inherit", "initial", "unset", "revert",
            "revert-layer", "default");

    /** One {@code |}-alternative: a data type or a literal identifier. */
    record Part(String type, String ident, char multiplier, Grammar grammar) {}

    /**
     * Keyed by the raw text, untrimmed, so "<length>" and " <length>" are separate entries that
     * hold equal descriptors; a ConcurrentHashMap lets parse run from several threads.
     */
    private static final Map<String, Syntax> CACHE = new ConcurrentHashMap<>();

    /**
     * True for "*" and also for INVALID, but parse never returns INVALID, so callers only see it
     * for "*".
     */
    private final boolean universal;
    private final List<Part> parts;

    private Syntax(boolean universal, List<Part> parts) {
        this.universal = universal;
        this.parts = parts;
    }

    /** The descriptor parsed from a syntax string, or null when invalid (cached). */
    public static Syntax parse(String text) {
        if (text == null) return null;
        // A failed parse stores INVALID rather than null, because computeIfAbsent records no
        // mapping for a null result and the string would be read again on every call.
        Syntax s = CACHE.computeIfAbsent(text, Syntax::read);
        return s == INVALID ? null : s;
    }

    private static Syntax read(String text) {
        String s = trim(text);
        if (s.equals("*")) return new Syntax(true, List.of());
        List<Part> parts = new ArrayList<>();
        // If any one alternative fails, the whole string is invalid.
        for (String piece : StyleSheet.splitTop(s, '|')) {
            Part p = part(trim(piece));
            if (p == null) return INVALID;
            parts.add(p);
        }
        // A string that yields no alternatives, such as one that is empty after trimming, also
        // ends as INVALID.
        return parts.isEmpty() ? INVALID : new Syntax(false, List.copyOf(parts));
    }

    private static boolean white(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
    }

    /**
     * Strips only the CSS whitespace characters, unlike String.trim, which removes every character
     * up to U+0020.
     */
    private static String trim(String s) {
        int start = 0, end = s.length();
        while (start < end && white(s.charAt(start))) start++;
        while (end > start && white(s.charAt(end - 1))) end--;
        return s.substring(start, end);
    }

    private static Part part(String text) {
        if (text.isEmpty()) return null;
        if (text.charAt(0) != '<') {
            // Reserved keywords are compared case-insensitively, so "Inherit" is rejected as a
            // literal.
            return CssWords.isIdent(text, false, true, false) && !RESERVED.contains(text.toLowerCase(Locale.ROOT))
                    ? new Part(null, text, ' ', null)
                    : null;
        }
        int close = text.indexOf('>');
        if (close < 0) return null;
        String name = text.substring(1, close);
        String tail = text.substring(close + 1);
        // For example, "<length>+" gives name "length" and tail "+". "<length>++" has a
        // two-character tail and "<foo>" is an unknown type, so both are rejected. Type names are
        // matched case-sensitively.
        if (!TYPES.contains(name) || tail.length() > 1) return null;
        char multiplier = tail.isEmpty() ? ' ' : tail.charAt(0);
        if (multiplier != ' ' && multiplier != '+' && multiplier != '#') return null;
        // <transform-list> already is a list and takes no multiplier.
        if (multiplier != ' ' && name.equals("transform-list")) return null;
        // transform-list is compiled as one or more transform functions, so it matches a
        // space-separated list as a single item, with no splitting into items.
        String spec = name.equals("transform-list") ? "<transform-function>+" : "<" + name + ">";
        return new Part(name, null, multiplier, Grammar.compile(spec));
    }

    /**
     * Why {@code initial} is not acceptable for a property of this {@code syntax},
     * or null when it is.
     */
    public static String problem(String name, String syntax, String initial) {
        // The name must be "--" followed by at least one more character, so "--" alone fails.
        if (name == null || !name.startsWith("--") || name.length() < 3) {
            return "the name must be a custom property";
        }
        Syntax s = parse(syntax);
        if (s == null) return "missing or unsupported syntax";
        // The universal syntax accepts any initial value, even a missing one, so no further checks
        // apply.
        if (s.universal) return null;
        if (initial == null) return "initial-value is required when the syntax is not *";
        if (!s.matches(initial)) return "initial-value is not of the syntax";
        if (!independent(initial)) return "initial-value depends on the element";
        return null;
    }

    /** Accepts every value. */
    public boolean universal() {
        return universal;
    }

    /**
     * The first alternative {@code value} matches, or null. Empty values and
     * CSS-wide keywords match none.
     */
    Part match(String value) {
        String v = value.trim();
        // CSS-wide keywords are compared in lower case, so "INHERIT" matches no alternative.
        if (v.isEmpty() || Values.GLOBAL.contains(v.toLowerCase(Locale.ROOT))) return null;
        // The first-listed alternative that accepts the value wins, so the order of alternatives
        // decides the kind reported and how the value is computed.
        for (Part p : parts) {
            if (matches(p, v)) return p;
        }
        return null;
    }

    private static boolean matches(Part p, String v) {
        // Literal identifiers are compared case-sensitively with equals.
        if (p.type == null) return p.ident.equals(v);
        if (p.multiplier == ' ') return p.grammar.matches(v);
        List<String> items = items(p, v);
        // A value that splits into no items matches nothing.
        if (items.isEmpty()) return false;
        for (String item : items) {
            if (!p.grammar.matches(item)) return false;
        }
        return true;
    }

    /** The list items a {@code +}/{@code #} multiplier splits a value into. */
    static List<String> items(Part p, String v) {
        if (p.multiplier == '#') {
            List<String> out = new ArrayList<>();
            // A # value splits at top-level commas and each item is trimmed, so "1px , 2px" gives
            // "1px" and "2px".
            for (String item : StyleSheet.splitTop(v, ',')) out.add(item.trim());
            return out;
        }
        return Shorthands.words(v);
    }

    /** True when {@code value} parses as this syntax. */
    public boolean matches(String value) {
        return universal || match(value) != null;
    }

    /** The data type {@code value} matches, "ident" for literal identifiers; null otherwise. */
    String kind(String value) {
        // The universal syntax reports no kind, because it matches no alternative.
        Part p = universal ? null : match(value);
        return p == null ? null : p.type == null ? "ident" : p.type;
    }

    /**
     * Whether a value does not depend on the element: it has no {@code var()}
     * or {@code attr()} and no font- or container-relative units.
     */
    public static boolean independent(String value) {
        String t = value.toLowerCase(Locale.ROOT);
        // The test is a plain substring check on the lower-cased text, so "VAR(" also counts.
        if (t.contains("var(") || t.contains("attr(")) return false;
        return !uses(t, FONT_UNITS);
    }

    /** Units that resolve against the element's fonts or its container. */
    private static final Set<String> FONT_UNITS = Set.of("em", "ex", "ch", "cap", "ic", "lh",
            "rem", "rex", "rch", "rcap", "ric", "rlh", "cqw", "cqh", "cqi", "cqb", "cqmin", "cqmax");

    /** Whether {@code value} contains any of {@code units} as a real dimension. */
    static boolean uses(String value, Set<String> units) {
        for (CssValue.Node n : CssValue.parse(value.toLowerCase(Locale.ROOT))) {
            if (uses(n, units)) return true;
        }
        return false;
    }

    private static boolean uses(CssValue.Node n, Set<String> units) {
        // Only DIMENSION nodes count, so a bare word "em" does not. Children are searched
        // recursively, so a unit nested inside a function still counts.
        if (n.kind() == CssValue.Kind.DIMENSION && units.contains(n.unit().toLowerCase(Locale.ROOT))) return true;
        for (CssValue.Node c : n.children()) {
            if (uses(c, units)) return true;
        }
        return false;
    }

    /**
     * The computed value of {@code value} for the matched type; values that
     * match no data type are returned trimmed.
     *
     * @param s the element's style, for the font-relative forms
     */
    public String compute(String value, Style s) {
        String v = value.trim();
        if (universal) return v;
        Part p = match(v);
        // Literal identifiers and values that match no alternative come back only trimmed.
        if (p == null || p.type == null) return v;
        if (p.multiplier == ' ') return item(p.type, v, s);
        List<String> out = new ArrayList<>();
        for (String item : items(p, v)) out.add(item(p.type, item, s));
        // Items are rejoined with a single separator, so "1px   2px" under + becomes "1px 2px",
        // and a # list is joined with ", ".
        return String.join(p.multiplier == '#' ? ", " : " ", out);
    }

    private static String item(String type, String v, Style s) {
        // Each type is written as a property taking that type would write it.
        return switch (type) {
            case "length", "length-percentage", "percentage" -> ValueWriter.write("min-height", v, s);
            case "number" -> ValueWriter.write("flex-grow", v, s);
            // The value is written as a number first and then rounded, so "2.5" gives 3 and "-2.5"
            // gives -2.
            case "integer" -> integer(ValueWriter.write("flex-grow", v, s));
            case "angle" -> ValueWriter.write("rotate", v, s);
            case "time" -> ValueWriter.write("transition-duration", v, s);
            case "resolution" -> resolution(v);
            case "color" -> ValueWriter.write("background-color", v, s);
            // functionCase restores the camelCase names of any lower-case transform functions in
            // the written text.
            case "transform-function", "transform-list" -> functionCase(ValueWriter.write("transform", v, s));
            case "image" -> ValueWriter.write("background-image", v, s);
            default -> v;
        };
    }

    /** camelCase names of the transform functions, keyed by their lower-case form. */
    private static final Map<String, String> FUNCTIONS = functions();

    private static Map<String, String> functions() {
        Map<String, String> m = new HashMap<>();
        for (String name : new String[]{"translateX", "translateY", "translateZ", "scaleX",
                "scaleY", "scaleZ", "rotateX", "rotateY", "rotateZ", "skewX", "skewY"}) {
            m.put(name.toLowerCase(Locale.ROOT), name);
        }
        return m;
    }

    /** Restores the camelCase spelling of transform function names in a written value. */
    private static String functionCase(String written) {
        var out = new StringBuilder(written.length());
        int word = -1;
        // The loop runs one step past the end with a sentinel space so that a trailing word is
        // flushed. A word is replaced only when '(' follows it directly, so "translatex(1px)"
        // becomes "translateX(1px)". A bare "translatex" or an upper-case "TRANSLATEX(" stays as
        // it is.
        for (int i = 0; i <= written.length(); i++) {
            char c = i < written.length() ? written.charAt(i) : ' ';
            if (Character.isLetterOrDigit(c)) {
                if (word < 0) word = i;
            } else {
                if (word >= 0) {
                    String w = written.substring(word, i);
                    out.append(c == '(' ? FUNCTIONS.getOrDefault(w, w) : w);
                    word = -1;
                }
                // The sentinel at the end is not copied to the output.
                if (i < written.length()) out.append(c);
            }
        }
        return out.toString();
    }

    /** Round-half-up, per the <integer> computed value. */
    private static String integer(String written) {
        try {
            // floor(x + 0.5) rounds halves toward positive infinity, so 2.5 gives 3 and -2.5 gives
            // -2. Text that does not parse as a plain number is returned unchanged.
            return ComputedValues.number(Math.floor(Double.parseDouble(written) + 0.5));
        } catch (NumberFormatException e) {
            return written;
        }
    }

    /** The resolution in dppx. */
    private static String resolution(String v) {
        Float dppx = Calc.resolution(v, 16f, UnitContext.NONE);
        // When Calc yields nothing, a single plain dimension is converted here, and anything else
        // is kept as written.
        if (dppx == null) {
            List<CssValue.Node> t = CssValue.parse(v);
            if (t.size() != 1 || t.get(0).kind() != CssValue.Kind.DIMENSION) return v;
            double n = Double.parseDouble(t.get(0).text());
            String unit = t.get(0).unit().toLowerCase(Locale.ROOT);
            // dpi is divided by 96, so 192dpi gives 2dppx. dpcm is multiplied by 2.54/96, so
            // 96dpcm gives 2.54dppx. Any other unit keeps its number unchanged.
            dppx = (float) (unit.equals("dpi") ? n / 96 : unit.equals("dpcm") ? n * 2.54 / 96 : n);
        }
        return ComputedValues.number(dppx.floatValue()) + "dppx";
    }
}
