/*
 * Expression text is parsed once, by recursive descent, into a tree of Expr lambdas. Each lambda
 * closes over its already-parsed children, so evaluating is just calling eval on the root with a
 * Scope. Precedence runs ternary, or, and, compare, additive, multiplicative, unary, then postfix
 * over primary, each rule calling the next tighter one for its operands. parse, parseCall and
 * parseBindings each build one Parser, consume their grammar and finish with end, so leftover text
 * fails. The static helpers truthy, same, number and text are the coercions every node applies,
 * and each unwraps a Live value before looking at it.
 */
package dev.calbevel.armaweave.bind;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A tiny expression language over a {@link Scope} - the brain of {@code w-bind}, {@code w-edit}
 * and {@code w-action}. It knows nothing of any toolkit: whatever it can read and write arrives
 * through the scope it is evaluated against.
 *
 * <pre>
 * state &gt; 0
 * state &lt; 90 ? 90 : state
 * time &lt; 1 || speed == 1.0
 * muted ? 0 : volume * 100
 * player.stats[getId()].health
 * equip("sword")
 * 'Cost: ' + cost
 * </pre>
 *
 * <p>Supported: numbers, single- or double-quoted strings, {@code true}/{@code false}/{@code null},
 * names and dotted paths, lists {@code [a, b]} and maps {@code {k: v}}, {@code expr[key]} (map key,
 * character of a text, or anything else through {@link Scope#read}), calls {@code path(args)} (a
 * value that is not {@link Invocable} yields null), builtin calls, comparisons, {@code + - * / %},
 * {@code ! && ||}, unary minus, and {@code cond ? then : else}. Text concatenates with {@code +},
 * like Java.
 *
 * <h2>Safety</h2>
 * These expressions come out of files, so this refuses to be a way to run code: no {@code new}, no
 * assignment, no casts - names, paths, literals, arithmetic and what {@link Scope#read} and
 * {@link Scope#lookup} hand out. Limits bound depth, size and text; parsing a hostile string only
 * ever throws.
 */
@FunctionalInterface
public interface Expr {

    /**
     * Caps how many names one parseBindings call may declare; the 33rd name fails.
     */
    int MAX_STATE_NAMES = 32;
    /**
     * Caps the combined length of the two sides of a text concatenation, checked at evaluation
     * rather than at parse time.
     */
    int MAX_TEXT = 65536;
    /**
     * Bounds nesting as counted by Parser.down, which only ternary and prefix operators call;
     * parentheses, list items, keys and arguments all pass through ternary, so they count too.
     */
    int MAX_DEPTH = 32;
    /**
     * Bounds the total number of nodes one Parser creates; the count never goes back down, so all
     * bindings of one parseBindings source share the budget.
     */
    int MAX_NODES = 512;

    /**
     * A name an expression reads: its head, the dotted path written directly after it, and whether
     * an index or a call follows.
     */
    record Ref(String head, List<String> path, boolean open) {
        /**
         * A reference with neither an index nor a call written after it.
         */
        public Ref(String head, List<String> path) {
            this(head, path, false);
        }
    }

    /** Evaluates against {@code scope}. Unknowns yield null; overlong text throws. */
    Object eval(Scope scope);

    /**
     * Parses {@code src}.
     * @param src The expression source.
     * @return The expression.
     * @see #parse(String, List)
     * @throws IllegalArgumentException On a malformed or oversized expression.
     */
    static Expr parse(String src) {
        return parse(src, null);
    }

    /**
     * Parses {@code src}, recording every name it reads. A reference is any name the expression
     * looks up in its scope, with the dotted path written after it; builtin calls and the words
     * {@code true}, {@code false} and {@code null} are not references. A name is recorded whether
     * it resolves or not.
     * @param src The expression source.
     * @param refs Receives one {@link Ref} per reference, in order of appearance; {@code null} to not record.
     * @return The expression.
     */
    static Expr parse(String src, List<Ref> refs) {
        var parser = new Parser(src, refs);
        // ternary is the loosest rule, so it consumes as much as forms one expression; end then
        // rejects the rest, so "a b" parses a and fails on "b".
        var expr = parser.ternary();
        parser.end();
        return expr;
    }

    /**
     * A {@code w-action} expression: a dotted action name, optionally followed by arguments in
     * parentheses.
     */
    record Call(String action, List<Expr> args) {}

    /**
     * Parses a {@code w-action} expression.
     * @param src A call.
     * @return The call.
     */
    static Call parseCall(String src) {
        return parseCall(src, null);
    }

    /**
     * Parses a {@code w-action} expression, recording the names its arguments read. The action
     * name itself is not recorded.
     * @param src The call expression.
     * @param refs Receives one {@link Ref} per reference, in order of appearance; {@code null} to not record.
     * @return The call.
     */
    static Call parseCall(String src, List<Ref> refs) {
        var parser = new Parser(src, refs);
        // The name is dot-joined identifiers; peekDot does not skip whitespace, so "a .b" stops
        // after "a" and end then fails on ".b". ident records nothing, which is why the action
        // name never becomes a reference.
        var action = new StringBuilder(parser.ident());
        while (parser.peekDot()) action.append('.').append(parser.ident());

        var args = new ArrayList<Expr>();
        parser.space();
        // Parentheses are optional: "save" and "save()" both give an empty argument list.
        if (parser.eat('(')) {
            parser.space();
            if (!parser.eat(')')) {
                do {
                    // Each argument is a full expression, so "go(a ? 1 : 2, b)" yields two
                    // arguments.
                    args.add(parser.ternary());
                    parser.space();
                } while (parser.eat(','));
                parser.expect(')');
            }
        }
        parser.end();
        return new Call(action.toString(), args);
    }

    /** A {@code w-edit} expression's value names in parsed form: {@code name: expression} pairs. */
    record Binding(String name, Expr value, List<Ref> reads) {}

    /**
     * Splits a {@code w-edit} attribute into its value names and expressions.
     * @param src The expression, a comma-separated list of {@code name: expression} pairs.
     * @return The bindings, in order.
     */
    static List<Binding> parseBindings(String src) {
        return parseBindings(src, null);
    }

    /**
     * {@link #parseBindings(String)}, recording the names the expressions read. The declared names
     * themselves are not references.
     * @param src The expression, a comma-separated list of {@code name: expression} pairs.
     * @param refs Receives one {@link Ref} per reference, in order of appearance; {@code null} to not record.
     * @return The bindings, in order.
     */
    static List<Binding> parseBindings(String src, List<Ref> refs) {
        var parser = new Parser(src, refs);
        var bindings = new ArrayList<Binding>();
        do {
            parser.space();
            // An empty source yields no bindings, and a trailing comma is tolerated: after "a: 1,"
            // only whitespace is left, so the loop stops.
            if (parser.atEnd()) break;

            var name = parser.ident();
            // ident accepts a leading digit or $, so those are rejected here, along with the three
            // literal words that primary would never read as state.
            if (name.startsWith("$") || Character.isDigit(name.charAt(0)) || Set.of("true", "false", "null").contains(name)) {
                throw parser.error("'" + name + "' can't be a state name");
            }
            for (var existing : bindings) {
                if (existing.name().equals(name)) {
                    throw parser.error("State '" + name + "' is declared twice");
                }
            }
            // Checked after the duplicate test, so a repeated name reports as a duplicate even
            // past the limit.
            if (bindings.size() >= Expr.MAX_STATE_NAMES) throw parser.error("More than " + Expr.MAX_STATE_NAMES + " state names");

            parser.expect(':');
            // The count before parsing the value marks where this binding's references start, so
            // each Binding gets only the names its own expression reads; the slice is copied
            // because later bindings keep appending to refs.
            var mark = refs == null ? 0 : refs.size();
            var value = parser.ternary();
            bindings.add(new Binding(name, value, refs == null ? List.of() : List.copyOf(refs.subList(mark, refs.size()))));
        } while (parser.eat(','));
        parser.end();
        return bindings;
    }

    /**
     * Truthiness: null, false, zero, empty text and empty collections or maps are false; anything
     * else is true.
     * @param value The value.
     * @return Whether it counts as true.
     */
    static boolean truthy(Object value) {
        // A Live is read exactly once here, and the reading is what gets judged.
        value = Live.unwrap(value);
        if (value == null) return false;
        if (value instanceof Boolean b) return b;
        // NaN is not equal to zero, so a value that number() would turn into NaN still counts as
        // true when it is a Number.
        if (value instanceof Number n) return n.doubleValue() != 0;
        if (value instanceof CharSequence s) return !s.isEmpty();
        if (value instanceof Collection<?> c) return !c.isEmpty();
        if (value instanceof Map<?, ?> m) return !m.isEmpty();
        return true;
    }

    /**
     * Equality - by value, except that numbers compare by quantity whatever type they hold, so that
     * {@code 0} written as an integer matches a float {@code 0.0} rather than being quietly false.
     * When either side is a string or an enum, both compare by their text, so
     * {@code active == 'grass'} works for enums.
     * @param a A value.
     * @param b A value.
     * @return Whether they are equal.
     */
    static boolean same(Object a, Object b) {
        a = Live.unwrap(a);
        b = Live.unwrap(b);
        // Covers same-type equality and both sides being null.
        if (Objects.equals(a, b)) return true;
        // Integer 0 and Double 0.0 both widen to 0.0 and match; NaN never matches itself here.
        if (a instanceof Number x && b instanceof Number y) return x.doubleValue() == y.doubleValue();
        if (a instanceof Enum || b instanceof Enum || a instanceof String || b instanceof String) {
            // Text comes from String.valueOf, so an enum matches the text its toString gives; a
            // null never matches text, so null and 'null' stay unequal.
            return a != null && b != null && String.valueOf(a).equals(String.valueOf(b));
        }
        return false;
    }

    /** A number read from any value: booleans as 1 or 0, null as 0, text parsed, anything unparsable as NaN. */
    static double number(Object value) {
        value = Live.unwrap(value);
        if (value instanceof Number n) return n.doubleValue();
        if (value instanceof Boolean b) return b ? 1 : 0;
        try {
            // null reads as 0, and text goes through Double.parseDouble, which ignores surrounding
            // whitespace: " 5 " is 5, "abc" is NaN.
            return value == null ? 0 : Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException ignored) {
            return Double.NaN;
        }
    }

    /** Text for a value, omitting {@code .0} from whole numbers so they read the way they were written. */
    static String text(Object value) {
        value = Live.unwrap(value);
        if (value == null) return "";
        // Only Double and Float are reshaped; Integer and other types print through String.valueOf
        // unchanged.
        if (value instanceof Double || value instanceof Float) {
            var whole = ((Number) value).doubleValue();
            // 3.0 becomes "3"; a float 0.1f widens to 0.10000000149011612, which rounds to 100
            // thousandths and prints as "0.1".
            if (Double.isNaN(whole) || Double.isInfinite(whole)) return String.valueOf(whole);
            if (whole == Math.rint(whole) && !Double.isInfinite(whole)) return String.valueOf((long) whole);
            // Fractions are rounded to three decimal places, hiding the noise a float widened to a
            // double carries.
            return BigDecimal.valueOf(Math.round(whole * 1000d) / 1000d).stripTrailingZeros().toPlainString();
        }
        return String.valueOf(value);
    }

    /** The shared state of a parse - the cursor, the recursion limits and the references found. */
    final class Parser {

        /**
         * The source text; every error message quotes it in full.
         */
        private final String src;
        /**
         * When non-null, primary appends one Ref per state reference in source order.
         */
        private final List<Ref> refs;
        /**
         * The cursor; every rule reads from here and leaves it after what it consumed.
         */
        private int pos;
        /**
         * Current nesting, raised by down and lowered by the caller once the nested part returns.
         */
        private int depth;
        /**
         * Nodes created so far in this whole parse.
         */
        private int nodes;

        Parser(String src, List<Ref> refs) {
            this.src = src;
            this.refs = refs;
        }

        /** Consumes a dot if it is the very next character. */
        boolean peekDot() {
            // Unlike eat, this does not skip whitespace, so a path dot must follow its name
            // directly.
            if (pos < src.length() && src.charAt(pos) == '.') {
                pos++;
                return true;
            }
            return false;
        }

        void space() {
            while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
        }

        /** Consumes {@code c} if it is next. */
        boolean eat(char c) {
            // Skipping whitespace first lets every caller ignore spacing around punctuation and
            // operators.
            space();
            if (pos < src.length() && src.charAt(pos) == c) {
                pos++;
                return true;
            }
            return false;
        }

        boolean eat(String s) {
            space();
            // A plain prefix match, so compare must try "<=" before '<' or "a <= b" would split
            // into '<' followed by "= b".
            if (src.startsWith(s, pos)) {
                pos += s.length();
                return true;
            }
            return false;
        }

        void expect(char c) {
            if (!eat(c)) throw error("Expected '" + c + "'");
        }

        /** Whether only whitespace is left. */
        boolean atEnd() {
            space();
            return pos >= src.length();
        }

        /** Fails unless only whitespace is left. */
        void end() {
            space();
            // The message quotes everything left, so "a )" reports "Unexpected ')'".
            if (pos < src.length()) throw error("Unexpected '" + src.substring(pos) + "'");
        }

        /**
         * Returns rather than throws so callers can write throw error(...) and the compiler sees
         * the branch end.
         */
        IllegalArgumentException error(String message) {
            return new IllegalArgumentException(message + " in '" + src + "'");
        }

        /** Wraps a parsed node, holding the expression to a fixed size. */
        private Expr node(Expr node) {
            // Every literal, reference and operator passes through here once, so a parse fails on
            // its 513th node.
            if (++nodes > Expr.MAX_NODES) throw error("Expression holds more than " + Expr.MAX_NODES + " operations");
            return node;
        }

        /** Counts one level of nesting. */
        private void down() {
            // A failing parse throws, so depth needs no restoring on the error path.
            if (++depth > Expr.MAX_DEPTH) throw error("Expression nests deeper than " + Expr.MAX_DEPTH);
        }

        Expr ternary() {
            // Depth is counted on every ternary call, even when no '?' follows, because ternary is
            // the entry for every nested expression.
            down();
            var cond = or();
            if (!eat('?')) {
                depth--;
                return cond;
            }
            // The then branch and the else branch are both full ternaries, so "a ? b : c ? d : e"
            // groups as "a ? b : (c ? d : e)".
            var then = ternary();
            expect(':');
            var otherwise = ternary();
            depth--;
            // The condition is evaluated once, and only the chosen branch is evaluated.
            return node(s -> Expr.truthy(cond.eval(s)) ? then.eval(s) : otherwise.eval(s));
        }

        Expr or() {
            var left = and();
            while (eat("||")) {
                // left is reassigned in the loop, so it is copied into an effectively final
                // variable the lambda can capture.
                var l = left;
                var r = and();
                left = node(s -> {
                    var a = l.eval(s);
                    // The result is an operand, not a boolean: "'' || 'none'" yields 'none', and
                    // "name || 'none'" yields name when it is truthy; the right side is skipped
                    // when the left is truthy.
                    return Expr.truthy(a) ? a : r.eval(s);
                });
            }
            return left;
        }

        Expr and() {
            var left = compare();
            while (eat("&&")) {
                var l = left;
                var r = compare();
                left = node(s -> {
                    var a = l.eval(s);
                    // A falsy left side is returned as is and the right is never evaluated: "0 &&
                    // x" yields 0.
                    return Expr.truthy(a) ? r.eval(s) : a;
                });
            }
            return left;
        }

        Expr compare() {
            var left = additive();
            while (true) {
                var l = left;
                // Comparisons chain left to right, so "1 < 2 < 3" compares true, read as 1, with 3
                // and yields true.
                if (eat("==")) {
                    var r = additive();
                    left = node(s -> Expr.same(l.eval(s), r.eval(s)));
                } else if (eat("!=")) {
                    var r = additive();
                    left = node(s -> !Expr.same(l.eval(s), r.eval(s)));
                } else if (eat("<=")) {
                    var r = additive();
                    // Ordered comparisons go through number(), so a NaN side makes all four false:
                    // "'abc' < 1" and "'abc' >= 1" are both false.
                    left = node(s -> Expr.number(l.eval(s)) <= Expr.number(r.eval(s)));
                } else if (eat(">=")) {
                    var r = additive();
                    left = node(s -> Expr.number(l.eval(s)) >= Expr.number(r.eval(s)));
                } else if (eat('<')) {
                    var r = additive();
                    left = node(s -> Expr.number(l.eval(s)) < Expr.number(r.eval(s)));
                } else if (eat('>')) {
                    var r = additive();
                    left = node(s -> Expr.number(l.eval(s)) > Expr.number(r.eval(s)));
                } else return left;
            }
        }

        Expr additive() {
            var left = multiplicative();
            while (true) {
                var l = left;
                if (eat('+')) {
                    var r = multiplicative();
                    left = node(s -> {
                        var a = Live.unwrap(l.eval(s));
                        var b = Live.unwrap(r.eval(s));
                        // Numbers add as doubles, so 1 + 2 yields 3.0, which text shows as "3";
                        // any other pair concatenates, so "'1' + 2" yields "12" and "null + 'x'"
                        // yields "x".
                        if (a instanceof Number x && b instanceof Number y) return x.doubleValue() + y.doubleValue();
                        var x = Expr.text(a);
                        var y = Expr.text(b);
                        // The limit is checked before joining, so an oversized concatenation is
                        // never built.
                        if (x.length() + y.length() > Expr.MAX_TEXT) throw new IllegalArgumentException("Text longer than " + Expr.MAX_TEXT + " characters");
                        return x + y;
                    });
                } else if (eat('-')) {
                    var r = multiplicative();
                    // Subtraction is always numeric: "'a' - 1" is NaN.
                    left = node(s -> Expr.number(l.eval(s)) - Expr.number(r.eval(s)));
                } else return left;
            }
        }

        Expr multiplicative() {
            var left = unary();
            while (true) {
                var l = left;
                if (eat('*')) {
                    var r = unary();
                    left = node(s -> Expr.number(l.eval(s)) * Expr.number(r.eval(s)));
                } else if (eat('/')) {
                    var r = unary();
                    left = node(s -> {
                        var a = Expr.number(l.eval(s));
                        var b = Expr.number(r.eval(s));
                        // A zero divisor yields 0 instead of Infinity or NaN: "5 / 0" is 0, while
                        // a NaN divisor is not zero and gives NaN.
                        return b == 0 ? 0 : a / b;
                    });
                } else if (eat('%')) {
                    var r = unary();
                    left = node(s -> {
                        var a = Expr.number(l.eval(s));
                        var b = Expr.number(r.eval(s));
                        // Same zero rule as division: "5 % 0" is 0 and "5 % 3" is 2.0.
                        return b == 0 ? 0 : a % b;
                    });
                } else return left;
            }
        }

        Expr unary() {
            if (eat('!')) {
                // Each prefix operator counts one level, so a run of more than 32 '!' or '-' signs
                // fails.
                down();
                var e = unary();
                depth--;
                return node(s -> !Expr.truthy(e.eval(s)));
            }
            if (eat('-')) {
                down();
                var e = unary();
                depth--;
                return node(s -> -Expr.number(e.eval(s)));
            }
            // Postfix binds tighter than prefix, so "-a[0]" negates the indexed value and "!f()"
            // negates the call's result.
            return postfix(primary());
        }

        /** Indexes, calls and path segments written after a value. */
        private Expr postfix(Expr base) {
            var target = base;
            while (true) {
                // The position before skipping spaces is kept so a path dot can be required to
                // touch the value, while '[' and '(' may follow after whitespace.
                var before = pos;
                space();
                if (pos < src.length() && src.charAt(pos) == '[') {
                    pos++;
                    var t = target;
                    var key = ternary();
                    expect(']');
                    // The key is evaluated afresh on every evaluation, so "stats[id]" follows id
                    // as it changes.
                    target = node(s -> Expr.Parser.index(s, t.eval(s), key.eval(s)));
                } else if (pos < src.length() && src.charAt(pos) == '(') {
                    // A call on the value - listener.stop(), sound.open().
                    pos++;
                    var t = target;
                    var args = new ArrayList<Expr>();
                    space();
                    if (!eat(')')) {
                        do args.add(ternary()); while (eat(','));
                        expect(')');
                    }
                    target = node(s -> {
                        // A value that is not Invocable yields null without evaluating the
                        // arguments; otherwise each argument is evaluated and unwrapped in order.
                        var value = Live.unwrap(t.eval(s));
                        if (value instanceof Invocable call) {
                            var values = new ArrayList<>();
                            for (var arg : args) values.add(Live.unwrap(arg.eval(s)));
                            return call.invoke(values);
                        }
                        return null;
                    });
                } else if (before < src.length() && src.charAt(before) == '.') {
                    // A dot directly after a value is a path segment - obj.field.
                    pos = before + 1;
                    var name = ident();
                    var t = target;
                    // The target is unwrapped before the read, so a path through a Live follows
                    // its current value.
                    target = node(s -> s.read(Live.unwrap(t.eval(s)), name));
                } else {
                    // Rewinds over the skipped whitespace so the caller sees exactly where the
                    // value ended.
                    pos = before;
                    return target;
                }
            }
        }

        private static Object index(Scope s, Object target, Object key) {
            target = Live.unwrap(target);
            key = Live.unwrap(key);
            // A non-text key is looked up in a map directly first.
            if (target instanceof Map<?, ?> m && !(key instanceof String)) {
                var value = m.get(key);
                if (value != null) return value;
            }
            // Text indexes by character; out of range yields null.
            if (target instanceof String text && key instanceof Number n) {
                var index = n.intValue();
                // "abc"[1] yields "b", "abc"[1.9] truncates to index 1, and "abc"[5] or "abc"[-1]
                // yields null.
                return index >= 0 && index < text.length() ? String.valueOf(text.charAt(index)) : null;
            }
            // The key is passed as text, so a Double key 2.0 arrives as "2".
            return s.read(target, Expr.text(key));
        }

        Expr primary() {
            space();
            if (pos >= src.length()) throw error("Expression ends early");
            var c = src.charAt(pos);
            // Parentheses only group, so they add no node of their own.
            if (c == '(') {
                pos++;
                var e = ternary();
                expect(')');
                return e;
            }
            if (c == '[') return list();
            if (c == '{') return map();
            if (c == '\'' || c == '"') {
                var value = string();
                return node(s -> value);
            }
            // Numbers are digits and dots only; a sign comes from unary minus. "1.2.3" and an int
            // beyond Integer.MAX_VALUE both fail as not a number, while "1." parses as 1.0.
            if (Character.isDigit(c)) {
                var start = pos;
                while (pos < src.length() && (Character.isDigit(src.charAt(pos)) || src.charAt(pos) == '.')) pos++;
                var n = src.substring(start, pos);
                final Object value;
                try {
                    // The cast to Object keeps the conditional from unboxing and widening the
                    // Integer to a double, so "2" stays an Integer.
                    value = n.contains(".") ? (Object) Double.parseDouble(n) : Integer.parseInt(n);
                } catch (NumberFormatException e) {
                    throw error("'" + n + "' is not a number");
                }
                return node(s -> value);
            }

            // Anything else must be a name; "@" fails here with "Expected a name".
            var head = ident();
            switch (head) {
                case "true":
                    return node(s -> Boolean.TRUE);
                case "false":
                    return node(s -> Boolean.FALSE);
                case "null":
                    return node(s -> null);
            }
            // A builtin name is treated as one only when it is called; otherwise it reads as a
            // state path.
            if (Builtins.NAMES.contains(head)) {
                // Whitespace may sit between a builtin name and its '(', but when no '(' follows,
                // the name falls through to an ordinary state path.
                var at = pos;
                while (at < src.length() && Character.isWhitespace(src.charAt(at))) at++;
                if (at < src.length() && src.charAt(at) == '(') {
                    pos = at + 1;
                    var args = new ArrayList<Expr>();
                    space();
                    if (!eat(')')) {
                        do args.add(ternary()); while (eat(','));
                        expect(')');
                    }
                    // A builtin call needs at least one argument.
                    if (args.isEmpty()) throw error(head + "() needs a value");
                    var call = args.toArray(new Expr[0]);
                    // Builtin calls return before the reference is recorded, so they never appear
                    // in refs.
                    return node(s -> Builtins.call(head, call, s));
                }
            }
            var path = new ArrayList<String>();
            // Dots are consumed here only when they touch the name; dots after an index or call
            // are taken by postfix instead.
            while (pos < src.length() && src.charAt(pos) == '.') {
                pos++;
                path.add(ident());
            }
            if (refs != null) {
                // Looks ahead without consuming: records whether an index or a call follows.
                var at = pos;
                while (at < src.length() && Character.isWhitespace(src.charAt(at))) at++;
                // open is true when the next non-blank character is '[' or '('; "a.b[c]" records
                // ("a", ["b"], true) and then ("c", [], false).
                refs.add(new Ref(head, List.copyOf(path), at < src.length() && (src.charAt(at) == '[' || src.charAt(at) == '(')));
            }
            return node(s -> {
                // The head is looked up on every evaluation, and each segment is read from the
                // unwrapped previous value.
                var value = s.lookup(head);
                for (var name : path) value = s.read(Live.unwrap(value), name);
                return value;
            });
        }

        /** A string literal in single or double quotes, without escapes. */
        private String string() {
            var quote = src.charAt(pos);
            // With no escapes, a string cannot hold its own quote character; 'say "hi"' holds
            // double quotes inside single ones.
            var end = src.indexOf(quote, pos + 1);
            if (end < 0) throw error("Unclosed string");
            var value = src.substring(pos + 1, end);
            pos = end + 1;
            return value;
        }

        /** A list literal, {@code [a, b, c]}. */
        private Expr list() {
            pos++;
            var items = new ArrayList<Expr>();
            if (!eat(']')) {
                do items.add(ternary()); while (eat(','));
                expect(']');
            }
            return node(s -> {
                var list = new ArrayList<>(items.size());
                // Items are unwrapped and a fresh unmodifiable list is built on each evaluation.
                for (var item : items) list.add(Live.unwrap(item.eval(s)));
                return Collections.unmodifiableList(list);
            });
        }

        /** A map literal, {@code {key: value}}, with bare or quoted keys. An empty map is {@code {}}. */
        private Expr map() {
            pos++;
            var keys = new ArrayList<String>();
            var values = new ArrayList<Expr>();
            if (!eat('}')) {
                do {
                    space();
                    var quoted = pos < src.length() && (src.charAt(pos) == '\'' || src.charAt(pos) == '"');
                    // A key is either a quoted string or a bare identifier.
                    keys.add(quoted ? string() : ident());
                    expect(':');
                    values.add(ternary());
                } while (eat(','));
                expect('}');
            }
            return node(s -> {
                var map = new LinkedHashMap<String, Object>();
                // A repeated key keeps only its last value, because later puts overwrite earlier
                // ones.
                for (var i = 0; i < keys.size(); i++) map.put(keys.get(i), Live.unwrap(values.get(i).eval(s)));
                // The map is wrapped unmodifiable rather than copied, so it keeps key order and may
                // hold null values.
                return Collections.unmodifiableMap(map);
            });
        }

        /** An identifier - letters, digits, underscore and {@code $}. */
        String ident() {
            space();
            var start = pos;
            while (pos < src.length()) {
                var c = src.charAt(pos);
                // Character.isLetterOrDigit accepts any Unicode letter or digit, not only ASCII.
                if (Character.isLetterOrDigit(c) || c == '_' || c == '$') pos++;
                else break;
            }
            // An empty match fails, so any character that cannot start a name ends the parse with
            // an error.
            if (start == pos) throw error("Expected a name");
            return src.substring(start, pos);
        }
    }
}
