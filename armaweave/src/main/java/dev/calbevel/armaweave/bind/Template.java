/*
 * Turns a template string into alternating literal text and parsed expressions, then evaluates
 * them against a Scope. split scans the source once, handling the {{ escape and using closing for
 * nested or quoted braces, and parse turns each directive source into an Expr. sources runs the
 * same split without parsing. eval keeps a lone expression's raw value, while text, pieces and
 * isLive walk the parts in order.
 */
package dev.calbevel.armaweave.bind;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

/**
 * A value template: a string interleaving literal text with {@code {expr}} directives, split once at
 * parse. A template whose only content is one expression evaluates to that expression's raw value;
 * any other template renders to a string.
 */
public final class Template {

    /** Either literal text ({@code String}) or a parsed expression ({@link Expr}), in document order. */
    private final List<Object> parts;

    private Template(List<Object> parts) {
        this.parts = parts;
    }

    /** The unparsed source of one {@code {…}} directive. */
    private record Source(String text) {
    }

    /** Wraps a plain string as a constant template. */
    public static Template literal(String src) {
        // The source is stored as one literal part without scanning, so braces in it are kept
        // verbatim and isConstant is true.
        return new Template(new ArrayList<>(List.of(src)));
    }

    /** Parses a string, splitting out every {@code {expr}} directive. */
    public static Template parse(String src) {
        List<Object> parts = new ArrayList<>();
        for (Object piece : split(src)) {
            parts.add(piece instanceof Source s ? Expr.parse(s.text()) : piece);
        }
        return new Template(parts);
    }

    /** The directive sources {@code src} contains, in order, without parsing them. */
    public static List<String> sources(String src) {
        List<String> out = new ArrayList<>();
        for (Object piece : split(src)) {
            if (piece instanceof Source s) {
                out.add(s.text());
            }
        }
        return out;
    }

    private static List<Object> split(String src) {
        List<Object> out = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        int pos = 0;
        // For "Hi {user.name}!" the result is "Hi ", a Source holding user.name, and "!". A lone }
        // outside a directive is kept as literal text.
        while (pos < src.length()) {
            char c = src.charAt(pos);
            if (c != '{') {
                literal.append(c);
                pos++;
                continue;
            }
            // {{ is an escaped literal brace, not the start of a directive.
            if (pos + 1 < src.length() && src.charAt(pos + 1) == '{') {
                // So "{{x}" renders as the literal text {x}, since the closing brace is then just
                // another character.
                literal.append('{');
                pos += 2;
                continue;
            }
            int close = closing(src, pos + 1);
            if (close < 0) {
                // For example "a {b" throws here, with the whole source in the message.
                throw new IllegalArgumentException("Unclosed '{' in '" + src + "'");
            }
            if (literal.length() > 0) {
                out.add(literal.toString());
            }
            literal.setLength(0);
            out.add(new Source(src.substring(pos + 1, close)));
            pos = close + 1;
        }
        if (literal.length() > 0) {
            out.add(literal.toString());
        }
        return out;
    }

    /** Finds the top-level {@code }} that closes a directive opened just before {@code from}, quote-aware. */
    private static int closing(String src, int from) {
        // depth counts inner braces, so "{f({a})}" closes at its last brace. A quote jumps to the
        // next identical quote character, so braces inside 'x}' are ignored, and an unmatched
        // quote leaves the directive unclosed.
        int depth = 0;
        for (int i = from; i < src.length(); i++) {
            char c = src.charAt(i);
            if (c == '\'' || c == '"') {
                i = src.indexOf(c, i + 1);
                if (i < 0) {
                    return -1;
                }
            } else if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (depth-- == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** True when no directive is present, so the source string is already the rendered value. */
    public boolean isConstant() {
        for (Object part : parts) {
            if (part instanceof Expr) {
                return false;
            }
        }
        return true;
    }

    /** True when any expression currently evaluates to a {@link Live} value. */
    public boolean isLive(Scope scope) {
        for (Object part : parts) {
            // Expressions are evaluated on every call until the first Live result, so reader
            // callbacks may fire for the expressions before it.
            if (part instanceof Expr e && e.eval(scope) instanceof Live) {
                return true;
            }
        }
        return false;
    }

    /**
     * The evaluated pieces alongside the template's literals. A value {@code pick} accepts is kept raw;
     * every other expression result is converted with {@link Expr#text}.
     */
    public List<Object> pieces(Scope scope, Predicate<Object> pick) {
        List<Object> out = new ArrayList<>();
        for (Object part : parts) {
            Object v = part instanceof Expr e ? e.eval(scope) : part;
            // Literal parts come back unchanged whether or not pick accepts them; only expression
            // values that pick rejects are converted to text.
            out.add(pick.test(v) ? v : part instanceof Expr ? Expr.text(v) : v);
        }
        return out;
    }

    /** Evaluates to the raw value of a pure expression, or the rendered string otherwise. */
    public Object eval(Scope scope) {
        // Only a template made of exactly one expression, with no surrounding text, keeps the raw
        // value: "{count}" can give an Integer, while " {count}" gives a String.
        if (parts.size() == 1 && parts.get(0) instanceof Expr e) {
            return e.eval(scope);
        }
        return text(scope);
    }

    /** Renders the template to a string (literal parts verbatim, expression parts {@link Expr#text}). */
    public String text(Scope scope) {
        StringBuilder out = new StringBuilder();
        for (Object part : parts) {
            out.append(part instanceof Expr e ? Expr.text(e.eval(scope)) : (String) part);
        }
        return out.toString();
    }
}
