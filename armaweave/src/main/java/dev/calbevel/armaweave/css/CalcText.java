/*
 * Rewrites a calc() or other math-function node as canonical text, or gives up with null. write
 * hands the node to function, which splits the arguments on commas and parses each one with a
 * recursive-descent walk (sum, product, factor) over a shared Cursor. While the tree is built,
 * add, multiply and scale normalise it, so like terms are merged before any text exists. body and
 * its helpers then render the tree, sorting terms only on output. Any token outside the grammar
 * throws Fail, which unwinds the whole walk back to write.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Canonical text for {@code calc()} and the math functions.
 *
 * <p>A calc is parsed into a small typed tree and written back out in one fixed
 * order: plain numbers first, then percentages, then other units in unit order,
 * then everything that is not a leaf. Same-unit terms are combined.
 *
 * <p>A math function other than {@code calc()} is written without a {@code calc()}
 * wrapper, and so is a calc that folds to a single leaf in a unit-resolved context,
 * where units with a canonical form are converted through {@link Resolved#value}.
 */
final class CalcText {

    private CalcText() {}

    /** A numeric leaf, an arithmetic node, or {@code FN}: a nested function or identifier. */
    private enum Kind {
        LEAF,
        SUM,
        PRODUCT,
        FN
    }

    /**
     * A typed tree. {@code LEAF} carries a value and a unit ("" for numbers);
     * {@code SUM} holds its terms, ordered on output rather than in storage;
     * {@code PRODUCT} is a factor group weighted by {@code value}; {@code FN}
     * stores a function or identifier name in {@code unit} and its arguments in
     * {@code terms}.
     */
    private record Calc(Kind kind, double value, String unit, List<Calc> terms) {

        static Calc leaf(double v, String unit) {
            return new Calc(Kind.LEAF, v, unit, List.of());
        }

        boolean number() {
            return kind == Kind.LEAF && unit.isEmpty();
        }
    }

    /** Marks text outside the calc grammar; the writer then gives up. */
    private static final class Fail extends RuntimeException {
        /**
         * No message, no suppression and no stack trace, so throwing it as control flow costs
         * little.
         */
        Fail() {
            super(null, null, false, false);
        }
    }

    /** Whether {@code function} is one of the math functions. */
    static boolean isMath(String function) {
        // Lowercased with Locale.ROOT, so MIN or Calc match regardless of case or default locale.
        return MathEval.NAMES.contains(function.toLowerCase(Locale.ROOT));
    }

    /** The canonical text of {@code fn}, or null when it is not safely rewritable. */
    static String write(CssValue.Node fn, ValueWriter.Ctx ctx) {
        // A NumberFormatException from parsing token text also ends in null, just as Fail does.
        try {
            var c = function(fn, ctx);
            var body = body(c);
            // a math function stands alone; a folded leaf drops the wrapper only in a resolved context
            return c.kind == Kind.FN && isMath(c.unit) || ctx.resolved() && c.kind == Kind.LEAF ? body : "calc(" + body + ")";
        } catch (Fail | NumberFormatException e) {
            return null;
        }
    }

    private static Calc function(CssValue.Node fn, ValueWriter.Ctx ctx) {
        var name = fn.text().toLowerCase(Locale.ROOT);
        var args = split(fn.children());
        if (name.equals("calc")) {
            // A top-level comma makes split return several lists, so calc(1px, 2px) fails.
            if (args.size() != 1) {
                throw new Fail();
            }
            return sum(args.get(0), ctx);
        }
        // split always yields at least one list, so args.get(0) exists even when the function has
        // no arguments.
        var strategy = name.equals("round") ? strategy(args.get(0)) : null;
        var parsed = new ArrayList<Calc>();
        // A recognised strategy is not parsed as a number: round(up, 7px, 2px) parses two leaves
        // and evaluates them under the key round:up.
        for (var a : strategy == null ? args : args.subList(1, args.size())) {
            parsed.add(sum(a, ctx));
        }
        // all-leaf arguments fold when they can be evaluated; otherwise the function stays nested
        if (allLeaves(parsed)) {
            var evaluated = evaluate(strategy == null ? name : "round:" + strategy, parsed);
            if (evaluated != null) {
                return evaluated;
            }
        }
        // Reached when an argument is not a single leaf or MathEval returns null; the arguments
        // stay as parsed trees.
        if (strategy != null) {
            parsed.add(0, new Calc(Kind.FN, 0.0, strategy, List.of()));
        }
        return new Calc(Kind.FN, 0.0, name, parsed);
    }

    /** Splits a function's arguments on its top-level commas. */
    private static List<List<CssValue.Node>> split(List<CssValue.Node> nodes) {
        var out = new ArrayList<List<CssValue.Node>>();
        var cur = new ArrayList<CssValue.Node>();
        for (var n : nodes) {
            if (n.kind() == CssValue.Kind.COMMA) {
                out.add(cur);
                cur = new ArrayList<>();
            } else {
                cur.add(n);
            }
        }
        // The last run is always added, so a function with no commas gives one argument, and a
        // trailing comma gives an empty last argument that factor then rejects.
        out.add(cur);
        return out;
    }

    private static boolean allLeaves(List<Calc> list) {
        for (var c : list) {
            if (c.kind != Kind.LEAF) {
                return false;
            }
        }
        return true;
    }

    /** The rounding strategy of a {@code round()} first argument, or null when it is not one. */
    private static String strategy(List<CssValue.Node> arg) {
        // Only a lone identifier naming one of the four strategies counts; anything else leaves
        // the first argument to be parsed as a value.
        if (arg.size() == 1 && arg.get(0).kind() == CssValue.Kind.IDENT) {
            var word = arg.get(0).text().toLowerCase(Locale.ROOT);
            return word.equals("nearest") || word.equals("up") || word.equals("down")
                            || word.equals("to-zero")
                    ? word
                    : null;
        }
        return null;
    }

    /** Folds {@code a} through the math table; null when it cannot be evaluated. */
    private static Calc evaluate(String name, List<Calc> a) {
        var values = new ArrayList<MathEval.Value>();
        for (var c : a) {
            values.add(new MathEval.Value(c.value, c.unit));
        }
        var out = MathEval.apply(name, values);
        return out == null ? null : Calc.leaf(out.v(), out.unit());
    }

    /** Walks the arithmetic nodes of a calc argument with one token of lookahead. */
    private static final class Cursor {
        final List<CssValue.Node> t;
        final ValueWriter.Ctx ctx;
        /**
         * Index of the next unread token; the parsing methods advance it, never op.
         */
        int i;

        Cursor(List<CssValue.Node> t, ValueWriter.Ctx ctx) {
            this.t = t;
            this.ctx = ctx;
        }

        boolean more() {
            return i < t.size();
        }

        boolean op(char c) {
            return more() && t.get(i).delim(c);
        }
    }

    /**
     * Works left to right: each later term is read as a product, and subtraction adds the term
     * scaled by -1, so 10px - 4px yields one 6px leaf.
     */
    private static Calc sum(List<CssValue.Node> nodes, ValueWriter.Ctx ctx) {
        var c = new Cursor(nodes, ctx);
        var out = product(c);
        while (c.more()) {
            var minus = c.op('-');
            // Any other token between terms, such as two numbers side by side, ends the parse.
            if (!minus && !c.op('+')) {
                throw new Fail();
            }
            c.i++;
            var next = product(c);
            out = add(out, minus ? scale(next, -1) : next);
        }
        return out;
    }

    private static Calc product(Cursor c) {
        var out = factor(c);
        // Division becomes multiplication by a reciprocal: in 10px / 4 the 4 becomes a 0.25 leaf,
        // and multiply scales 10px to 2.5px.
        while (c.op('*') || c.op('/')) {
            var div = c.op('/');
            c.i++;
            var next = factor(c);
            if (div) {
                // only a plain number is accepted as a divisor
                if (!next.number()) {
                    throw new Fail();
                }
                next = Calc.leaf(1.0 / next.value, "");
            }
            out = multiply(out, next);
        }
        return out;
    }

    private static Calc factor(Cursor c) {
        // A trailing operator, as in 1px +, runs out of tokens here.
        if (!c.more()) {
            throw new Fail();
        }
        // The index moves past the token before dispatch, so nested calls read from the next one.
        var n = c.t.get(c.i++);
        return switch (n.kind()) {
            case NUMBER -> Calc.leaf(Double.parseDouble(n.text()), "");
            case PERCENT -> Calc.leaf(Double.parseDouble(n.text()), "%");
            case DIMENSION -> dimension(n, c.ctx);
            case BLOCK -> {
                // Only a parenthesised block is a sub-expression; square or curly blocks fail.
                if (n.text().equals("(")) {
                    yield sum(n.children(), c.ctx);
                }
                throw new Fail();
            }
            case FUNCTION -> nested(n, c.ctx);
            // identifiers such as named constants are kept by name
            case IDENT -> new Calc(Kind.FN, 0.0, n.text().startsWith("--") ? n.text() : n.text().toLowerCase(Locale.ROOT), List.of());
            default -> throw new Fail();
        };
    }

    private static Calc dimension(CssValue.Node n, ValueWriter.Ctx ctx) {
        var v = Double.parseDouble(n.text());
        var unit = n.unit().toLowerCase(Locale.ROOT);
        // Converting at parse time lets the converted value merge with leaves already in the
        // canonical unit.
        if (ctx.resolved() && Resolved.canonical(unit) != null) {
            return Calc.leaf(Resolved.value(v, unit, ctx.style()), Resolved.canonical(unit));
        }
        return Calc.leaf(v, unit);
    }

    private static Calc nested(CssValue.Node n, ValueWriter.Ctx ctx) {
        var name = n.text().toLowerCase(Locale.ROOT);
        // A nested math function may fold to a leaf; any other function keeps its arguments as
        // parsed sums and never folds.
        if (MathEval.NAMES.contains(name)) {
            return function(n, ctx);
        }
        var args = new ArrayList<Calc>();
        for (var a : split(n.children())) {
            args.add(sum(a, ctx));
        }
        return new Calc(Kind.FN, 0.0, name, args);
    }

    private static Calc scale(Calc c, double by) {
        // Returns the same instance, so a factor of 1 adds no product wrapper.
        if (by == 1) {
            return c;
        }
        // Scaling a sum distributes over its terms; a function is wrapped as a one-factor product
        // weighted by the scale.
        return switch (c.kind) {
            case LEAF -> Calc.leaf(c.value * by, c.unit);
            case PRODUCT -> new Calc(Kind.PRODUCT, c.value * by, "", c.terms);
            case SUM -> {
                var t = new ArrayList<Calc>();
                for (var x : c.terms) {
                    t.add(scale(x, by));
                }
                yield new Calc(Kind.SUM, 0, "", t);
            }
            case FN -> new Calc(Kind.PRODUCT, by, "", List.of(c));
        };
    }

    private static Calc multiply(Calc a, Calc b) {
        // A plain-number factor on either side folds into the other, so 2 * 3px becomes a 6px
        // leaf.
        if (a.number()) {
            return scale(b, a.value);
        }
        if (b.number()) {
            return scale(a, b.value);
        }
        // two non-number factors stay a product; one LEAF factor is always first
        if (a.kind != Kind.LEAF && b.kind != Kind.LEAF) {
            var f = new ArrayList<Calc>();
            f.add(a);
            f.add(b);
            return new Calc(Kind.PRODUCT, 1, "", f);
        }
        var leaf = a.kind == Kind.LEAF ? a : b;
        var other = a.kind == Kind.LEAF ? b : a;
        return new Calc(Kind.PRODUCT, 1, "", List.of(leaf, other));
    }

    /**
     * Flattens one level of nested sums, then merges leaves of equal unit: adding 3px to the sum
     * 1px + 2% gives the terms 4px and 2%.
     */
    private static Calc add(Calc a, Calc b) {
        var terms = new ArrayList<Calc>();
        for (var x : List.of(a, b)) {
            if (x.kind == Kind.SUM) {
                terms.addAll(x.terms);
            } else {
                terms.add(x);
            }
        }
        var merged = new ArrayList<Calc>();
        for (var x : terms) {
            // same-unit leaves combine in place, keeping their written order
            var at = -1;
            // The x.kind test in the loop condition keeps non-leaves from ever merging; each unit
            // holds at most one slot in merged.
            for (int j = 0; j < merged.size() && x.kind == Kind.LEAF; j++) {
                if (merged.get(j).kind == Kind.LEAF && merged.get(j).unit.equals(x.unit)) {
                    at = j;
                }
            }
            if (at >= 0) {
                merged.set(at, Calc.leaf(merged.get(at).value + x.value, x.unit));
            } else {
                merged.add(x);
            }
        }
        // A sum that merges down to one term, as in 1px + 2px, collapses to that term.
        return merged.size() == 1 ? merged.get(0) : new Calc(Kind.SUM, 0, "", merged);
    }

    /** Output order: numbers, percentages, then other units; non-leaves last. */
    private static int rank(Calc c) {
        if (c.kind != Kind.LEAF) {
            return 3;
        }
        return c.unit.isEmpty() ? 0 : c.unit.equals("%") ? 1 : 2;
    }

    private static String body(Calc c) {
        return switch (c.kind) {
            case LEAF -> ComputedValues.number(c.value) + ValueWriter.unit(c.unit);
            case SUM -> sumText(c);
            case PRODUCT -> productText(c);
            case FN -> {
                // an identifier is written bare, a function with its arguments
                if (c.terms.isEmpty()) {
                    // An identifier written in a calc is stored with no terms, so it prints as its
                    // bare name.
                    yield c.unit;
                }
                var args = new ArrayList<String>();
                for (var a : c.terms) {
                    args.add(body(a));
                }
                yield c.unit + "(" + String.join(", ", args) + ")";
            }
        };
    }

    private static String sumText(Calc c) {
        // Sorts a copy, so the tree itself keeps its written order.
        var terms = new ArrayList<>(c.terms);
        terms.sort((x, y) -> {
            var r = Integer.compare(rank(x), rank(y));
            // units of the same rank sort by name
            return r == 0 && rank(x) == 2 ? x.unit.compareTo(y.unit) : r;
        });
        var out = new StringBuilder();
        for (var t : terms) {
            // Only leaves and products carry a sign, and the magnitude is printed after the minus.
            // With the terms 10px and -2%, the percentage ranks first and the text is -2% + 10px.
            var negative = (t.kind == Kind.LEAF && t.value < 0) || (t.kind == Kind.PRODUCT && t.value < 0);
            var shown = negative ? scale(t, -1) : t;
            // A product inside a sum is parenthesised when it has several factors or a weight
            // other than 1.
            var group = shown.kind == Kind.PRODUCT && (shown.terms.size() > 1 || shown.value != 1);
            var text = group ? "(" + body(shown) + ")" : body(shown);
            if (out.length() == 0) {
                out.append(negative ? "-" + text : text);
            } else {
                out.append(negative ? " - " : " + ").append(text);
            }
        }
        return out.toString();
    }

    private static String productText(Calc c) {
        var parts = new ArrayList<String>();
        // A weight of 1 is omitted; a function scaled by 2 prints as 2 * followed by the function
        // text.
        if (c.value != 1) {
            parts.add(ComputedValues.number(c.value));
        }
        var factors = new ArrayList<>(c.terms);
        // Leaf factors rank ahead of non-leaves, and factors of equal rank keep their stored order
        // because List.sort is stable.
        factors.sort((x, y) -> Integer.compare(rank(x), rank(y)));
        for (var f : factors) {
            parts.add(f.kind == Kind.SUM ? "(" + body(f) + ")" : body(f));
        }
        return String.join(" * ", parts);
    }
}
