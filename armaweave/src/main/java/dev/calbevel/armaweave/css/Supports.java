/*
 * Answers CSS.supports queries by parsing conditions by hand and passing declarations, selectors
 * and at-rule names to the parsers the stylesheet uses. The public entry points and evalImport
 * trim or wrap their input and call condition. condition splits a chain into parenthesized terms
 * with termEnd and evaluates each one with term. term recurses into condition for nested groups
 * and reaches declaration for property-value pairs. Parse failures surface as runtime exceptions,
 * and every entry point turns them into false.
 */
package dev.calbevel.armaweave.css;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * CSS.supports: evaluates declarations and supports-conditions with the same parsers the stylesheet uses.
 * Malformed input is false.
 */
public final class Supports {
    private Supports() {
    }

    //@formatter:off
    /**
     * {@code CSS.supports(property, value)}: the property must be a known name or a custom property
     * {@code --name}; the pair is then checked as a declaration.
     */
    public static boolean supports(String property, String value) {
        if (property == null || value == null) return false;
        final String name = property.trim();
        // The name is trimmed but the value is passed as given; a custom property needs at least
        // one character after the two dashes.
        if (!SheetScan.propertyName(name) && !(name.startsWith("--") && name.length() > 2)) return false;
        try {
            // Rebuilds the pair as declaration text so it goes through the stylesheet's own
            // declaration parse, for example display and grid become display: grid.
            return declaration(name + ": " + value);
        } catch (RuntimeException e) {
            return false;
        }
    }
    
    /**
     * {@code CSS.supports(condition)}: evaluates a supports-condition; if it doesn't parse, it is retried
     * wrapped in parentheses.
     */
    public static boolean supports(String condition) {
        if (condition == null) return false;
        final String text = condition.trim();
        try {
            // condition throws on text that isn't a chain of parenthesized terms: display: grid
            // fails in termEnd because a colon follows the letters, and the retry then evaluates
            // (display: grid).
            return condition(text);
        } catch (RuntimeException e) {
            // A bare declaration is accepted by retrying it wrapped in parentheses
            return eval("(" + text + ")");
        }
    }
    //@formatter:on

    private static final Set<String> FORMATS = Set.of("truetype", "opentype", "woff", "woff2");
    private static final Set<String> AT_RULES = Set.of("media", "supports", "import", "font-face", "font-feature-values", "font-palette-values", "keyframes",
            "container", "layer", "property", "counter-style", "page", "position-try", "namespace", "view-transition");

    /**
     * Evaluates a condition; anything that fails to parse is false.
     */
    static boolean eval(String condition) {
        try {
            return condition(condition.trim());
        } catch (RuntimeException e) {
            return false;
        }
    }

    //@formatter:off
    /**
     * The supports() argument of an @import: a bare declaration (no leading `(`, no `not`, a `:` and not a
     * function) is wrapped in parentheses before evaluation.
     */
    static boolean evalImport(String arg) {
        final String t = arg.trim();
        // For example, display: flex is wrapped to (display: flex), while selector(a:hover) starts
        // with a function and not (a: b) starts with not, so both pass unchanged.
        final boolean bare = !t.startsWith("(") && SheetScan.notEnd(t) < 0 && t.contains(":")
                && !SheetScan.startsWithFunction(t);
        return eval(bare ? "(" + t + ")" : t);
    }
    
    /**
     * Either `not` followed by a single term, or terms joined by `and` or `or`. Mixing `and` and `or`
     * in one chain is invalid and gives false.
     */
    private static boolean condition(String text) {
        if (text.isEmpty()) return false;
        final int notEnd = SheetScan.notEnd(text);
        if (notEnd >= 0) {
            final String rest = text.substring(notEnd);
            // After not, the rest must be exactly one term, and anything following it makes the
            // whole condition false.
            return termEnd(rest, 0) == rest.length() && !term(rest);
        }
        boolean result = false;
        String op = null;
        int pos = 0;
        while (pos < text.length()) {
            final int end = termEnd(text, pos);
            // Every term is parsed and evaluated even when the result is already fixed, so a
            // malformed later term still throws and rejects the condition.
            final boolean value = term(text.substring(pos, end).trim());
            result = op == null
                    ? value
                    : op.equals("and") ? result && value : result || value;
            pos = end;
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
            if (pos >= text.length()) break;
            final int word = pos;
            while (pos < text.length() && Character.isLetter(text.charAt(pos))) pos++;
            final String next = text.substring(word, pos).toLowerCase(Locale.ROOT);
            if (!next.equals("and") && !next.equals("or")) return false;
            // The keyword must be followed by whitespace and then another term, so (a:b) and(c:d),
            // or a trailing and, returns false.
            if (pos >= text.length() || !Character.isWhitespace(text.charAt(pos))) return false;
            // For example, (a:b) and (c:d) or (e:f) returns false when it reaches the or.
            if (op != null && !op.equals(next)) return false;
            op = next;
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }
        return result;
    }

    // One term, string-aware: a `)` inside a quoted string must not close the
    // wrapper
    //@formatter:on
    private static int termEnd(String text, int from) {
        // An optional function name of letters and hyphens must be followed by '('; depth counting
        // starts at that paren and returns the index just past its matching ')', so
        // selector(a[title=')']) ends at the final paren because the quoted one is skipped.
        int i = from;
        while (i < text.length() && (Character.isLetter(text.charAt(i)) || text.charAt(i) == '-')) i++;
        if (i >= text.length() || text.charAt(i) != '(') throw new IllegalArgumentException("term");
        int depth = 0;
        char quote = 0;
        for (; i < text.length(); i++) {
            final char c = text.charAt(i);
            if (quote != 0) {
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') quote = c;
            else if (c == '(') depth++;
            else if (c == ')' && --depth == 0) return i + 1;
        }
        throw new IllegalArgumentException("unbalanced");
    }

    private static boolean term(String term) {
        final int open = term.indexOf('(');
        // Terms produced by termEnd always contain a '(' and end with ')', so the name and inner
        // slices stay in range.
        final String name = term.substring(0, open).trim().toLowerCase(Locale.ROOT);
        final String inner = term.substring(open + 1, term.length() - 1).trim();
        return switch (name) {

            // <declaration>; parenthesized forms are nested <supports-condition>s
            case "" -> inner.startsWith("(") || SheetScan.notEnd(inner) >= 0 ? condition(inner)
                    : declaration(inner);
            case "selector" -> {
                // The strict flag is on only for this parse and is reset in finally, so a failing
                // selector doesn't leave later parses strict.
                Selector.STRICT.set(true);
                try {
                    Selector.parse(inner);
                    yield true;
                } catch (IllegalArgumentException e) {
                    yield false;
                } finally {
                    Selector.STRICT.set(false);
                }
            }
            // at-rule(@name): the whole argument must be one known at-rule name
            case "at-rule" -> {
                final String rule = SheetScan.atName(inner);
                // atName reads a leading @name, which must cover all of inner, and the @ is
                // dropped for the lookup: @media matches but @media screen does not.
                yield rule.length() == inner.length() && AT_RULES.contains(rule.substring(1));
            }
            case "font-format" -> FORMATS.contains(inner.toLowerCase(Locale.ROOT));
            // Shared with the @font-face parse
            case "font-tech" -> StyleSheet.FONT_TECHS.contains(inner.toLowerCase(Locale.ROOT).trim());

            // Unknown functions are false
            default -> false;
        };
    }

    // The stylesheet's own parse and store, into a throwaway map; custom
    // properties only need a well-formed value
    //@formatter:off
    private static boolean declaration(String text) {
        final StyleSheet.Decl decl = StyleSheet.Decl.parse(text);
        if (decl == null) return false;
        if (decl.prop().startsWith("--")) return !decl.prop().equals("--") && Vars.wellFormed(decl.value());
        // Storing into a fresh map keeps the test away from any real style, and the boolean from
        // store says whether the value was accepted.
        return decl.store(new HashMap<>(), null, 0);
    }
}
//@formatter:on
