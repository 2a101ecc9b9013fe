/*
 * Compiles a CSS value-definition string into a tree of matcher nodes and tests token lists
 * against it. compile runs a recursive-descent Compiler in which | binds loosest, then ||, then
 * &&, then juxtaposition, and postfix multipliers attach to a single atom. Matching works on sets:
 * each node's ends adds every token offset where a match starting at a given offset could stop. A
 * value matches when the root can end exactly at the token count. Every scratch offset set comes
 * from a Run's free list and goes back to it after use, so one Run serves a whole traversal.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * CSS grammar-string compiler. A grammar is compiled once per spec string
 * into a small tree of items, which is then matched against a parsed
 * {@link CssValue} token list by collecting every reachable end offset.
 *
 * <p>Supported syntax:
 * <ul>
 *   <li>{@code a b} juxtaposition, {@code a | b} any-one, {@code a || b}
 *       any non-empty subset (order-free), {@code a && b} full set
 *       (order-free).</li>
 *   <li>{@code [ ... ]} grouping. Bare word alternatives are collected
 *       into one keyword set.</li>
 *   <li>Multipliers {@code ? * + {n,m} #} and the comma-separated form
 *       {@code #{n,m}}; {@code ,} and {@code /} as literal tokens.</li>
 *   <li>{@code name( ... )} function heads, and {@code <type>} references
 *       resolved through {@link GrammarMacros} or {@code GrammarTypes}.</li>
 * </ul>
 */
final class Grammar {

    /**
     * Never null, because seq throws on an empty sequence, so alt always returns a node.
     */
    private final Item root;
    /** True unless the spec contains a case-sensitive type or function name. */
    final boolean lowerCase;
    /** Every bare keyword the grammar spells, lowercased. */
    final Set<String> keywords;

    private Grammar(Item root, boolean lowerCase, Set<String> keywords) {
        this.root = root;
        this.lowerCase = lowerCase;
        this.keywords = keywords;
    }

    /**
     * One Compiler consumes the spec left to right; its cased flag and lowercased word set become
     * this grammar's lowerCase and keywords, including those picked up from inlined macros.
     */
    static Grammar compile(String spec) {
        Compiler c = new Compiler(spec);
        Item root = c.alt();
        // alt stops at a top-level ']' or ')' without consuming it, so leftover text such as "a ]"
        // is rejected here rather than ignored.
        if (c.i < spec.length()) throw new IllegalArgumentException("grammar: " + spec + " at " + c.i);
        return new Grammar(root, !c.cased, c.words);
    }

    /** Matches a standalone property value, one-shot machinery. */
    boolean matches(String value) {
        // A fresh Run per call means no scratch sets are shared with any other traversal.
        return matches(new Run(), CssValue.parse(value));
    }

    /** Matches a tokenized span, reusing the caller's scratch end sets. */
    boolean matches(Run run, List<CssValue.Node> tokens) {
        // Only a match that ends at the last token counts; prefixes that end earlier are discarded
        // by whole.
        return root.whole(run, tokens);
    }

    /** Reusable end sets for one traversal. */
    static final class Run {
        /**
         * Stack of released sets, chained through their link field.
         */
        private Ends free;
        /**
         * Pops a released set, or allocates one when the stack is empty; a popped set is already
         * empty because give clears it before pushing.
         */
        Ends take() {
            Ends e = free;
            if (e == null) return new Ends();
            free = e.link;
            e.link = null;
            return e;
        }
        /**
         * After this the caller must neither read the set nor give it again, since a set pushed
         * twice would be handed to two users at once.
         */
        void give(Ends e) {
            e.clear();
            e.link = free;
            free = e;
        }
    }

    // ---------------------------------------------------------------- AST

    /** A grammar node matched against a token list. */
    private abstract static class Item {
        /** Sets every end position reachable by matching this item in {@code t} from {@code p}. */
        abstract void ends(Run r, List<CssValue.Node> t, int p, Ends out);

        /** Matches the whole token span. Alt overrides it to stop as soon
         * as one alternative reaches the span's end. */
        boolean whole(Run r, List<CssValue.Node> t) {
            // All ends reachable from offset 0 are collected first, and only then is the offset
            // equal to the token count tested.
            Ends out = r.take();
            ends(r, t, 0, out);
            boolean all = out.get(t.size());
            r.give(out);
            return all;
        }
    }

    private static final class Words extends Item {
        final String[] words;
        Words(List<String> words) { this.words = words.toArray(new String[0]); }
        void ends(Run r, List<CssValue.Node> t, int p, Ends out) {
            // Consumes exactly one identifier token whose text equals any listed word ignoring
            // case; at the end of the list, or on any other token kind, it adds nothing.
            if (p >= t.size() || t.get(p).kind() != CssValue.Kind.IDENT) return;
            String text = t.get(p).text();
            for (String w : words) if (w.equalsIgnoreCase(text)) { out.set(p + 1); return; }
        }
    }

    private static final class Punct extends Item {
        final char c;
        Punct(char c) { this.c = c; }
        void ends(Run r, List<CssValue.Node> t, int p, Ends out) {
            if (p >= t.size()) return;
            CssValue.Node n = t.get(p);
            // ',' is matched by token kind COMMA, and any other character by the node's delim
            // check; either way exactly one token is consumed.
            if (c == ',' ? n.kind() == CssValue.Kind.COMMA : n.delim(c)) out.set(p + 1);
        }
    }

    /** {@code name( ... )}: contents must match the sub grammar exactly. */
    private static final class Fn extends Item {
        final String name;
        final Item body;
        Fn(String name, Item body) { this.name = name; this.body = body; }
        void ends(Run r, List<CssValue.Node> t, int p, Ends out) {
            // The function token must have the same name ignoring case; its children are matched
            // from offset 0 and must be consumed completely, and the whole call then counts as the
            // single token at p.
            if (p >= t.size() || t.get(p).kind() != CssValue.Kind.FUNCTION
                || !t.get(p).text().equalsIgnoreCase(name)) return;
            List<CssValue.Node> kids = t.get(p).children();
            Ends in = r.take();
            body.ends(r, kids, 0, in);
            if (in.get(kids.size())) out.set(p + 1);
            r.give(in);
        }
    }

    /** A value type leaf, matched by its {@code GrammarTypes} type. */
    private static final class Typed extends Item {
        final GrammarTypes.Type type;
        Typed(GrammarTypes.Type type) { this.type = type; }
        void ends(Run r, List<CssValue.Node> t, int p, Ends out) {
            // A type reports at most one end, and a negative value means no match, so a type leaf
            // never branches.
            int end = type.end(r, t, p);
            if (end >= 0) out.set(end);
        }
    }

    private static final class Seq extends Item {
        final Item[] items;
        Seq(List<Item> items) { this.items = items.toArray(new Item[0]); }
        /**
         * Each end of item i-1 becomes a start for item i; for "a b" on [a, b], items[0] from 0
         * gives {1}, items[1] from 1 gives {2}, and out receives {2}.
         */
        void ends(Run r, List<CssValue.Node> t, int p, Ends out) {
            Ends cur = r.take();
            items[0].ends(r, t, p, cur);
            // Once no offset survives, no later item can start, so the remaining items are skipped
            // and nothing is added to out.
            for (int i = 1; i < items.length && !cur.isEmpty(); i++) {
                Ends next = r.take();
                for (int q = cur.next(0); q >= 0; q = cur.next(q + 1)) items[i].ends(r, t, q, next);
                r.give(cur);
                cur = next;
            }
            out.or(cur);
            r.give(cur);
        }
    }

    private static final class Alt extends Item {
        final Item[] items;
        Alt(List<Item> items) { this.items = items.toArray(new Item[0]); }
        void ends(Run r, List<CssValue.Node> t, int p, Ends out) {
            // The ends of every alternative are added to the same set.
            for (Item it : items) it.ends(r, t, p, out);
        }
        /**
         * Ends from earlier alternatives stay in out, so the test after each one covers every
         * alternative tried so far and stops at the first full match.
         */
        boolean whole(Run r, List<CssValue.Node> t) {
            Ends out = r.take();
            boolean all = false;
            for (int i = 0; i < items.length && !all; i++) {
                items[i].ends(r, t, 0, out);
                all = out.get(t.size());
            }
            r.give(out);
            return all;
        }
    }

    /**
     * {@code a || b} (any non-empty subset, any order) and, with
     * {@code all}, {@code a && b} (every term, any order). Each step tries
     * every term not used yet from the current offset.
     */
    private static final class Any extends Item {
        final Item[] items;
        final boolean all;
        Any(List<Item> items, boolean all) { this.items = items.toArray(new Item[0]); this.all = all; }
        /**
         * start stays fixed through the recursion so that step can tell whether any term has been
         * consumed yet.
         */
        void ends(Run r, List<CssValue.Node> t, int p, Ends out) {
            step(r, t, p, p, 0, out);
        }
        private void step(Run r, List<CssValue.Node> t, int start, int p, int used, Ends out) {
            // For || any offset past start is an end, while && requires every bit set; for "a ||
            // b" on [b, a], b from 0 reaches 1 (reported), then a from 1 reaches 2 (reported),
            // giving {1, 2}.
            if (all ? used == (1 << items.length) - 1 : p > start) out.set(p);
            for (int k = 0; k < items.length; k++) {
                if ((used >> k & 1) != 0) continue;
                Ends e = r.take();
                items[k].ends(r, t, p, e);
                // Each end of term k becomes a new offset with bit k marked used, so no term is
                // matched twice along one path.
                for (int q = e.next(0); q >= 0; q = e.next(q + 1)) step(r, t, start, q, used | 1 << k, out);
                r.give(e);
            }
        }
    }

    private static final class Opt extends Item {
        final Item item;
        Opt(Item item) { this.item = item; }
        void ends(Run r, List<CssValue.Node> t, int p, Ends out) {
            // The start offset itself is always an end, so an optional item never fails.
            out.set(p);
            item.ends(r, t, p, out);
        }
    }

    /** {@code e*}-family: matches {@code min..max} repetitions. */
    private static final class Rep extends Item {
        final Item item;
        final int min, max;
        final boolean commas;   // "a#" comma-separated
        Rep(Item item, int min, int max, boolean commas) {
            this.item = item; this.min = min; this.max = max; this.commas = commas;
        }
        void ends(Run r, List<CssValue.Node> t, int p, Ends out) {
            // Zero repetitions leave the position unchanged.
            if (min == 0) out.set(p);
            Ends cur = r.take();
            cur.set(p);
            // cur holds the offsets after k-1 repetitions; because once only keeps ends past its
            // start, the token count bounds the rounds even when max is Integer.MAX_VALUE.
            for (int k = 1; k <= max && k <= t.size() + 1; k++) {
                Ends next = r.take();
                for (int q = cur.next(0); q >= 0; q = cur.next(q + 1)) {
                    once(r, t, q, k, next);
                }
                r.give(cur);
                cur = next;
                if (cur.isEmpty()) break;
                // With "a#" on [a, COMMA, a], round 1 gives {1} and round 2 consumes the comma and
                // gives {3}; round 3 finds no token and stops, leaving {1, 3}.
                if (k >= min) out.or(cur);
            }
            r.give(cur);
        }
        /**
         * One repetition from {@code q}; ends strictly after it. Commas
         * separate repetitions 2..max; an empty outcome (a comma with
         * nothing after it) is rejected rather than looped on.
         */
        private void once(Run r, List<CssValue.Node> t, int q, int k, Ends next) {
            int from = q;
            // A comma token must sit before the second and later repetitions; it is consumed but
            // is not part of the item.
            if (commas && k > 1) {
                if (q >= t.size() || t.get(q).kind() != CssValue.Kind.COMMA) return;
                from = q + 1;
            }
            Ends e = r.take();
            item.ends(r, t, from, e);
            // An item that can match empty reports an end equal to from; dropping it guarantees
            // that each repetition advances.
            for (int x = e.next(0); x >= 0; x = e.next(x + 1)) if (x > from) next.set(x);
            r.give(e);
        }
    }

    // ------------------------------------------------------------- parser

    private static final class Compiler {
        /**
         * The spec being compiled; i is the read cursor into it.
         */
        final String s;
        int i;
        /**
         * Set by case-sensitive type references, by function heads, and by inlined macros that
         * contain either.
         */
        boolean cased;
        /**
         * Lowercased bare keywords, filled by atom and inline.
         */
        final Set<String> words = new HashSet<>();
        Compiler(String s) { this.s = s; }

        /**
         * Only ASCII spaces are skipped.
         */
        private void skip() { while (i < s.length() && s.charAt(i) == ' ') i++; }
        /**
         * Tests for an operator after spaces without consuming it.
         */
        private boolean at(String op) { skip(); return s.startsWith(op, i); }

        Item alt() {
            List<Item> out = new ArrayList<>();
            out.add(or());
            // A single bar separates alternatives, and a double bar is left for or().
            while (at("|") && !at("||")) { i++; out.add(or()); }
            // An Alt is built only for two or more alternatives; a lone term is returned
            // unwrapped.
            return out.size() == 1 ? out.get(0) : new Alt(flatten(out));
        }

        /** Nested alternations are inlined and bare-word sets pour into one matcher. */
        private static List<Item> flatten(List<Item> items) {
            List<Item> out = new ArrayList<>();
            List<String> words = new ArrayList<>();
            for (Item it : items) {
                // Bracketed groups compile to their own Alt, which is inlined here; "[a | b] | c"
                // becomes one Words node {a, b, c}.
                if (it instanceof Alt alt) out.addAll(Arrays.asList(alt.items));
                else out.add(it);
            }
            List<Item> kept = new ArrayList<>();
            for (Item it : out) {
                if (it instanceof Words w) words.addAll(Arrays.asList(w.words));
                else kept.add(it);
            }
            // The merged word matcher goes first; order does not change the union of ends, only
            // how soon Alt.whole can stop.
            if (!words.isEmpty()) kept.add(0, new Words(words));
            return kept;
        }
        private Item or() {
            List<Item> out = new ArrayList<>();
            out.add(and());
            while (at("||")) { i += 2; out.add(and()); }
            return out.size() == 1 ? out.get(0) : new Any(out, false);
        }
        private Item and() {
            List<Item> out = new ArrayList<>();
            out.add(seq());
            while (at("&&")) { i += 2; out.add(seq()); }
            return out.size() == 1 ? out.get(0) : new Any(out, true);
        }
        private Item seq() {
            List<Item> out = new ArrayList<>();
            while (true) {
                skip();
                // Any bar (also the first of "||"), "&&", ']' or ')' ends the sequence and is left
                // for the caller.
                if (i >= s.length() || s.charAt(i) == '|' || s.startsWith("&&", i)
                    || s.charAt(i) == ']' || s.charAt(i) == ')') break;
                out.add(postfix(atom()));
            }
            // Reached for forms such as "a | | b" or "[]".
            if (out.isEmpty()) throw new IllegalArgumentException("grammar: empty at " + i + " in " + s);
            return out.size() == 1 ? out.get(0) : new Seq(out);
        }
        private Item atom() {
            char c = s.charAt(i);
            if (c == '[') {
                i++;
                Item in = alt();
                expect(']');
                return in;
            }
            if (c == '<') {
                // For "<length-percentage [0,inf]>" the name is "length-percentage" and the
                // argument text "[0,inf]"; with no space the argument is "".
                int close = s.indexOf('>', i);
                String body = s.substring(i + 1, close);
                i = close + 1;
                int sp = body.indexOf(' ');
                String name = sp < 0 ? body : body.substring(0, sp);
                String macro = GrammarMacros.of(name);
                // A macro name takes precedence over a type of the same name.
                if (macro != null) return inline(macro);
                if (GrammarTypes.cased(name)) cased = true;
                return new Typed(GrammarTypes.get(name, sp < 0 ? "" : body.substring(sp + 1).trim()));
            }
            // ',' and '/' each match one literal token.
            if (c == ',' || c == '/') { i++; return new Punct(c); }
            // identifier word, or a function head ident(
            int from = i;
            while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '-')) i++;
            // Any other character that cannot start a word, such as a lone '&', is a syntax error.
            if (from == i) throw new IllegalArgumentException("grammar: " + s.charAt(i) + " at " + i + " in " + s);
            String word = s.substring(from, i);
            // Only a '(' directly after the word, with no space, makes a function head.
            if (i < s.length() && s.charAt(i) == '(') {
                i++;
                Item in = alt();
                expect(')');
                cased = true;   // a function head marks the grammar as case-sensitive
                return new Fn(word, in);
            }
            // The keyword set stores lowercase, while the Words node keeps the spelling and
            // compares ignoring case.
            words.add(word.toLowerCase(Locale.ROOT));
            return new Words(List.of(word));
        }

        /**
         * Compiles a macro's grammar in place, taking over its case flag
         * and keywords.
         */
        private Item inline(String spec) {
            // Uses a separate Compiler with its own cursor, so macros that reference other macros
            // are expanded recursively.
            Compiler in = new Compiler(spec);
            Item item = in.alt();
            cased |= in.cased;
            words.addAll(in.words);
            return item;
        }
        private void expect(char c) {
            skip();
            if (i < s.length() && s.charAt(i) == c) { i++; return; }
            throw new IllegalArgumentException("grammar: " + c + " in " + s);
        }

        private Item postfix(Item item) {
            // No spaces are skipped, so a multiplier must touch its atom; several can stack, each
            // wrapping the result of the previous one.
            while (i < s.length()) {
                char c = s.charAt(i);
                if (c == '?') { item = new Opt(item); i++; }
                else if (c == '*') { item = new Rep(item, 0, Integer.MAX_VALUE, false); i++; }
                else if (c == '+') { item = new Rep(item, 1, Integer.MAX_VALUE, false); i++; }
                else if (c == '#') { item = hashed(item); i++; }
                else if (c == '{') item = counted(item);
                else break;
            }
            return item;
        }
        /** {@code #} (one or more, comma-separated) or {@code #{n,m}}. */
        private Item hashed(Item item) {
            // "#{6}" yields range [6, 6]; i stops on '}' and the caller's i++ steps past it.
            if (i + 1 < s.length() && s.charAt(i + 1) == '{') {
                i++;
                int close = s.indexOf('}', i);
                int[] r = range(s.substring(i + 1, close));
                i = close;
                return new Rep(item, r[0], r[1], true);
            }
            return new Rep(item, 1, Integer.MAX_VALUE, true);
        }
        private Item counted(Item item) {
            int close = s.indexOf('}', i);
            int[] r = range(s.substring(i + 1, close));
            // Unlike hashed, this moves past '}' itself because postfix does not advance for '{'.
            i = close + 1;
            return new Rep(item, r[0], r[1], false);
        }
        private static int[] range(String body) {
            int comma = body.indexOf(',');
            // "{4}" means exactly four, "{1,}" means one or more with max Integer.MAX_VALUE, and
            // "{1,4}" means one to four.
            if (comma < 0) {
                int n = Integer.parseInt(body);
                return new int[]{n, n};
            }
            String hi = body.substring(comma + 1).trim();
            return new int[]{Integer.parseInt(body.substring(0, comma).trim()),
                hi.isEmpty() ? Integer.MAX_VALUE : Integer.parseInt(hi)};
        }
    }

    /** CSS math function names, compared lowercased. */
    static final Set<String> MATH = Set.of("calc", "min", "max", "clamp", "round",
        "mod", "rem", "sin", "cos", "tan", "asin", "acos", "atan", "atan2",
        "pow", "sqrt", "hypot", "log", "exp", "abs", "sign", "sibling-index", "sibling-count");

    /**
     * True only for a function token whose name, lowercased with the root locale, is in MATH.
     */
    static boolean math(CssValue.Node n) {
        return n.kind() == CssValue.Kind.FUNCTION && MATH.contains(n.text().toLowerCase(Locale.ROOT));
    }
}
