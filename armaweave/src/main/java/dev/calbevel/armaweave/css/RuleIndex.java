/*
 * Builds buckets of rule numbers, keyed by what a selector needs from an element, and for one
 * element gathers the buckets that its tag, id, classes, attribute names, shadow host status and
 * root state select. Rules are split into groups by the tree their selector is bound to, and into
 * plain and pseudo-element sides that are numbered separately. A caller gets a Pick from pick(),
 * walks its buckets calling hit() for each rule that matches, reads matched(), and then must call
 * release() so the thread's reused Pick is free again. current() says when the index must be
 * rebuilt, and check() and checkRejected() serve the CHECK mode.
 */
package dev.calbevel.armaweave.css;

import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Narrows the rules to try against an element. Each rule is filed under its selector's bucket
 * keys (id, class, tag, attribute, host or root); a selector without keys is filed as open and
 * tried for every element. Hits are rule numbers, listed back in rule order.
 */
final class RuleIndex {

    /** Rule numbers plus a copy of their ancestor key rows, five ints per rule. */
    static final class Bucket {
        /**
         * Rule numbers of this bucket, ascending and without duplicates when built by Buckets, or
         * 0..n-1 for the every-rule bucket.
         */
        final int[] rules;
        final int[] keys;
        Bucket(int[] rules, int[] allRows) {
            this.rules = rules;
            // Row i of keys belongs to rules[i]. For rules {4, 9}, ints 20..24 of allRows go to
            // 0..4 and ints 45..49 go to 5..9, so a caller walking the bucket reads each rule's
            // ancestor keys next to its number.
            this.keys = new int[rules.length * AncestorFilter.ROW];
            for (int i = 0; i < rules.length; i++) {
                System.arraycopy(allRows, rules[i] * AncestorFilter.ROW, keys, i * AncestorFilter.ROW, AncestorFilter.ROW);
            }
        }
    }

    /** The full rule list the index was built for. */
    private final List<StyleSheet.Rule> all;
    /** The rules with a pseudo element; pseudo rule numbers are positions in this list. */
    private final List<StyleSheet.Rule> pseudo = new ArrayList<>();

    /**
     * Rule count at build time; current() compares it with the list again to notice rules added to
     * or removed from the same list.
     */
    private final int size;
    /** Packed ancestor keys, five ints per rule, indexed by rule number; {@link #pseudoRows}
     * is indexed by position in {@link #pseudo}. */
    private final int[] rows;
    private final int[] pseudoRows;

    /** Sorted, deduplicated buckets per key for one quirks setting. */
    private static final class Buckets {
        final Map<String, Bucket> ids = new HashMap<>();
        final Map<String, Bucket> classes = new HashMap<>();
        final Map<String, Bucket> attrs = new HashMap<>();
        final Map<String, Bucket> tags = new HashMap<>();
        final Bucket open;
        final Bucket host;
        final Bucket root;
        /** Every attribute-keyed rule, for elements that cannot list their attribute names. */
        final Bucket anyAttr;
        /**
         * The unfolded key map this was built from, kept so Group can build the quirks variant
         * from it later.
         */
        final Map<String, List<Integer>> source;

        Buckets(Map<String, List<Integer>> keyed, boolean fold, int[] rows) {
            source = keyed;
            Map<String, List<Integer>> merged = keyed;
            if (fold) {
                merged = new HashMap<>();
                for (Map.Entry<String, List<Integer>> e : keyed.entrySet()) {
                    String k = e.getKey();
                    if (k.startsWith("#") || k.startsWith("."))
                        k = k.toLowerCase(Locale.ROOT);
                    merged.computeIfAbsent(k, x -> new ArrayList<>()).addAll(e.getValue());
                }
            }
            Bucket o = null, h = null, r = null;
            List<Integer> every = new ArrayList<>();
            for (Map.Entry<String, List<Integer>> e : merged.entrySet()) {
                String k = e.getKey();
                Bucket v = new Bucket(sorted(e.getValue()), rows);
                if (k.isEmpty()) o = v;
                else if (k.equals("@host")) h = v;
                else if (k.equals("@root")) r = v;
                else {
                    // The first character tells the kind of key; the rest is the name.
                    char c = k.charAt(0);
                    String name = k.substring(1);
                    if (c == '#') ids.put(name, v);
                    else if (c == '.') classes.put(name, v);
                    else if (c == '<') tags.put(name, v);
                    else {
                        attrs.put(name, v);
                        // Attribute rules are also gathered for anyAttr; a rule under two
                        // attribute keys appears twice in this list until sorted() drops the copy.
                        every.addAll(e.getValue());
                    }
                }
            }
            // Open, host and root stay null when no rule has that key; Pick.add ignores null
            // buckets.
            open = o;
            host = h;
            root = r;
            anyAttr = new Bucket(sorted(every), rows);
        }

        /** Sorted with duplicates removed. */
        private static int[] sorted(List<Integer> l) {
            // Example: [7, 2, 7, 4] sorts to [2, 4, 7, 7], and the loop keeps 2, 4 and 7, so n is
            // 3 and a three-int copy is returned. When nothing was dropped, the sorted array
            // itself is returned.
            int[] a = new int[l.size()];
            for (int i = 0; i < a.length; i++)
                a[i] = l.get(i);
            Arrays.sort(a);
            int n = 0;
            for (int i = 0; i < a.length; i++)
                if (n == 0 || a[i] != a[n - 1])
                    a[n++] = a[i];
            return n == a.length ? a : Arrays.copyOf(a, n);
        }
    }

    /** Rules grouped by the tree their selector is bound to: any tree, the document, or one
     * shadow tree. */
    private final Group everywhere = new Group();
    private final Group document = new Group();
    /**
     * Shadow groups are looked up by the identity of the tree object, not by equals.
     */
    private final Map<Object, Group> shadow = new IdentityHashMap<>();
    /**
     * Fixed when the index is built. With no shadow tree anywhere, every rule goes into everywhere
     * and pick() skips the tree lookup; current() turns false once a shadow tree appears.
     */
    private final boolean flat = !Element.anyShadow();

    /**
     * Every-rule buckets for elements that lack a tag or a class list, built lazily by
     * everyRule().
     */
    private volatile Bucket everyPlain, everyPseudo;

    /** Turns on the consistency checks below; read from a system property. */
    static final boolean CHECK = Boolean.getBoolean("armaweave.ruleindex.check");

    /** The keyed rule numbers of one group and their buckets; quirks buckets are built on first use. */
    private static final class Group {
        final Map<String, List<Integer>> keyed = new HashMap<>();
        final Map<String, List<Integer>> pseudoKeyed = new HashMap<>();
        /**
         * Stays true for a group that no rule was filed into, so pick() can skip the group.
         */
        boolean empty = true;
        private Buckets plain, pseudoPlain;
        private volatile Buckets plainQuirks, pseudoQuirks;
        private int[] rows, pseudoRows;

        /**
         * Must run before buckets(): the plain Buckets are made here, and the quirks Buckets later
         * read plain.source and these rows.
         */
        void build(int[] rows, int[] pseudoRows) {
            this.rows = rows;
            this.pseudoRows = pseudoRows;
            plain = new Buckets(keyed, false, rows);
            pseudoPlain = new Buckets(pseudoKeyed, false, pseudoRows);
        }

        /**
         * Quirks buckets are built from the unfolded source maps on first request and stored in
         * volatile fields. Two threads may each build one; the later write replaces the earlier
         * one with equal contents.
         */
        Buckets buckets(boolean pseudoRules, boolean quirks) {
            if (!quirks) return pseudoRules ? pseudoPlain : plain;
            Buckets b = pseudoRules ? pseudoQuirks : plainQuirks;
            if (b != null) return b;
            b = new Buckets(pseudoRules ? pseudoPlain.source : plain.source, true,
                    pseudoRules ? pseudoRows : rows);
            if (pseudoRules) pseudoQuirks = b; else plainQuirks = b;
            return b;
        }
    }

    /**
     * A rule whose selector has no ancestor keys keeps five zero ints in its row.
     */
    private static int[] ancestorRows(List<StyleSheet.Rule> rules) {
        int[] rows = new int[rules.size() * AncestorFilter.ROW];
        for (int i = 0; i < rules.size(); i++) {
            AncestorFilter.Keys k = rules.get(i).selector().ancestorKeys();
            if (k != null) AncestorFilter.pack(k, rows, i * AncestorFilter.ROW);
        }
        return rows;
    }

    RuleIndex(List<StyleSheet.Rule> rules) {
        this.all = rules;
        this.size = rules.size();
        // Files each rule under its bucket keys in the group of its bound tree; pseudo rules
        // are numbered by their position in the pseudo list.
        for (int i = 0; i < size; i++) {
            Selector sel = rules.get(i).selector();
            // Under flat, every selector is treated as unbound, whatever tree it names.
            Object tree = flat ? null : sel.boundTree();
            Group g = tree == null ? everywhere
                    : tree == Selector.DOCUMENT ? document
                    : shadow.computeIfAbsent(tree, k -> new Group());
            g.empty = false;
            if (sel.pseudoElement() != null) {
                // The pseudo number is taken before the add, so the first pseudo rule is 0; pseudo
                // numbers index pseudo and pseudoRows, never all.
                file(g.pseudoKeyed, sel.bucketKeys(), pseudo.size());
                pseudo.add(rules.get(i));
            } else
                file(g.keyed, sel.bucketKeys(), i);
        }
        // Rows are built after filing because pseudo is only complete at this point; all groups
        // share the same two row arrays.
        this.rows = ancestorRows(rules);
        this.pseudoRows = ancestorRows(pseudo);
        everywhere.build(rows, pseudoRows);
        document.build(rows, pseudoRows);
        for (Group g : shadow.values())
            g.build(rows, pseudoRows);
    }

    /**
     * A rule with no keys goes under the empty key and is tried for every element. A rule with
     * several keys is filed under each of them, so it can be hit more than once, which matched()
     * folds.
     */
    private static void file(Map<String, List<Integer>> into, List<String> keys, int at) {
        if (keys == null)
            into.computeIfAbsent("", k -> new ArrayList<>()).add(at);
        else
            for (String key : keys)
                into.computeIfAbsent(key, k -> new ArrayList<>()).add(at);
    }

    /** False once the rules changed or the shadow regime flipped. */
    boolean current(List<StyleSheet.Rule> rules) {
        // The list is compared by identity, not equality: a different list holding the same rules
        // still needs a new index.
        return rules == all && rules.size() == size && (!flat || !Element.anyShadow());
    }

    /** The buckets of rules that may match one element. */
    Pick pick(Selectable el, boolean pseudoRules) {
        // The caller owns the returned Pick until it calls release().
        Pick p = Pick.take(pseudoRules ? pseudo : all);
        // Without a tag or a class list the element cannot be keyed, so every rule of the chosen
        // side is picked.
        if (el.classNames() == null || el.tag() == null) {
            p.add(everyRule(pseudoRules));
            return p;
        }
        boolean quirks = el.quirksMode();
        if (!everywhere.empty) fill(p, el, everywhere.buckets(pseudoRules, quirks));
        if (flat) return p;
        AncestorFilter f = AncestorFilter.of(el);
        // The tree comes from the ancestor filter when one exists for the element, and from the
        // element otherwise; a null tree means the document.
        Object tree = f != null ? f.treeOf(el) : el.treeScope();
        // shadow.get returns null for a tree that no rule is bound to, and fillGroup skips a null
        // group.
        fillGroup(p, el, tree == null ? document : shadow.get(tree), pseudoRules, quirks);
        return p;
    }

    private static void fillGroup(Pick p, Selectable el, Group g, boolean pseudoRules, boolean quirks) {
        if (g != null && !g.empty) fill(p, el, g.buckets(pseudoRules, quirks));
    }

    /** A bucket holding every rule of one side, built once. */
    private Bucket everyRule(boolean pseudoRules) {
        Bucket a = pseudoRules ? everyPseudo : everyPlain;
        if (a != null) return a;
        // Numbers 0..n-1, so for three pseudo rules the bucket is {0, 1, 2}, with all pseudo rows
        // copied.
        int[] n = new int[pseudoRules ? pseudo.size() : size];
        for (int i = 0; i < n.length; i++) n[i] = i;
        a = new Bucket(n, pseudoRules ? pseudoRows : rows);
        // A race may build this bucket twice; both copies carry the same contents.
        if (pseudoRules) everyPseudo = a; else everyPlain = a;
        return a;
    }

    private static void fill(Pick p, Selectable el, Buckets b) {
        p.add(b.open);
        // Tag keys are always looked up in lower case, but id and class names only in quirks mode,
        // which matches the folded keys of quirks buckets.
        p.add(b.tags.get(el.tag().toLowerCase(Locale.ROOT)));
        boolean quirks = el.quirksMode();
        String id = el.id();
        if (id != null && !id.isEmpty())
            p.add(b.ids.get(quirks ? id.toLowerCase(Locale.ROOT) : id));
        for (String c : el.classNames())
            p.add(b.classes.get(quirks ? c.toLowerCase(Locale.ROOT) : c));
        // Attribute names are read only when some rule is keyed by one; a null name list falls
        // back to all attribute rules.
        if (!b.attrs.isEmpty()) {
            Collection<String> attrNames = el.attrNames();
            if (attrNames == null)
                p.add(b.anyAttr);
            else for (String a : attrNames)
                p.add(b.attrs.get(a.toLowerCase(Locale.ROOT)));
        }
        // @host rules are tried only on shadow hosts, and @root rules only on elements whose root
        // state is set.
        if (b.host != null && el.shadowRoot() != null) p.add(b.host);
        if (b.root != null && el.state("root")) p.add(b.root);
    }

    /** The buckets and hits for one match, on an object reused per thread. */
    static final class Pick {

        /**
         * One Pick per thread is reused, along with its parts and hits arrays, across matches.
         */
        private static final ThreadLocal<Pick> HOME = ThreadLocal.withInitial(Pick::new);
        private List<StyleSheet.Rule> rules;
        private Bucket[] parts = new Bucket[16];
        private int[] hits = new int[16];
        private int buckets, hitCount;
        private boolean busy;

        private static Pick take(List<StyleSheet.Rule> rules) {
            Pick p = HOME.get();
            // A pick taken while this thread's own is still in use gets a fresh object.
            if (p.busy) p = new Pick();
            p.busy = true;
            p.rules = rules;
            p.hitCount = 0;
            p.buckets = 0;
            return p;
        }

        private void add(Bucket bucket) {
            if (bucket == null || bucket.rules.length == 0) return;
            // Doubles the array when it is full: the seventeenth bucket grows it from 16 to 32
            // slots.
            if (buckets == parts.length) parts = Arrays.copyOf(parts, buckets * 2);
            parts[buckets++] = bucket;
        }

        int buckets() { return buckets; }

        Bucket bucket(int k) { return parts[k]; }

        /**
         * The number counts in the list the pick was taken for: all rules, or the pseudo list.
         */
        StyleSheet.Rule rule(int number) { return rules.get(number); }

        void hit(int number) {
            // Same doubling growth as parts.
            if (hitCount == hits.length) hits = Arrays.copyOf(hits, hitCount * 2);
            hits[hitCount++] = number;
        }

        /** The hit rules in rule order, each once even if hit through several buckets. */
        List<StyleSheet.Rule> matched() {
            List<StyleSheet.Rule> out = new ArrayList<>(hitCount);
            // Example: hits 5, 2, 5 sort to 2, 5, 5 and yield rules 2 and 5. The sort reorders the
            // hits array in place.
            if (hitCount > 1) Arrays.sort(hits, 0, hitCount);
            int last = -1;
            for (int i = 0; i < hitCount; i++)
                if (hits[i] != last) out.add(rules.get(last = hits[i]));
            return out;
        }

        /** The number of rules across all picked buckets. */
        int tries() {
            int n = 0;
            // A rule that sits in two buckets is counted twice.
            for (int k = 0; k < buckets; k++) n += parts[k].rules.length;
            return n;
        }

        /**
         * Dropping the list lets the next take() on this thread reuse the Pick; without this call
         * the thread's Pick stays busy and every later take() allocates a new one.
         */
        void release() { busy = false; rules = null; }
    }

    /** Throws if a rule outside every picked bucket still matches the element. */
    static void check(Selectable el, String pseudoName, Pick pick) {
        // Every rule number reachable through any picked bucket is set. Each other rule of the
        // picked side is then run through its full selector, and a match means the index left that
        // rule out.
        BitSet in = new BitSet();
        for (int k = 0; k < pick.buckets(); k++)
            for (int n : pick.bucket(k).rules) in.set(n);
        for (int n = 0; n < pick.rules.size(); n++)
            if (!in.get(n)) {
                Selector sel = pick.rules.get(n).selector();
                if (pseudoName == null ? sel.matches(el) : sel.matchesPseudo(pseudoName, el)) {
                    // The message is printed before the throw, so it shows even if a caller
                    // catches the exception.
                    String msg = "rule index left out " + sel
                            + (pseudoName == null ? "" : " (::" + pseudoName + ")")
                            + " for " + describe(el) + " keys " + sel.bucketKeys();
                    System.err.println("armaweave.ruleindex.check: " + msg);
                    throw new IllegalStateException(msg);
                }
            }
    }

    /** Checks that a rule turned down by its ancestor keys does not match the element. */
    static void checkRejected(StyleSheet.Rule rule, Selectable el, String pseudoName) {
        Selector sel = rule.selector();
        // With no pseudo name given, a rule that has its own pseudo element is matched as that
        // pseudo element.
        String name = pseudoName != null ? pseudoName : sel.pseudoElement();
        if (name == null ? sel.matches(el, null) : sel.matchesPseudo(name, el, null)) {
            String msg = "ancestor keys turned down " + sel + " for " + describe(el);
            System.err.println("armaweave.ruleindex.check: " + msg);
            throw new IllegalStateException(msg);
        }
    }

    private static String describe(Selectable el) {
        // Builds text such as "div#main.a.b (quirks)"; String.valueOf prints "null" for a missing
        // tag.
        StringBuilder b = new StringBuilder(String.valueOf(el.tag()));
        if (el.id() != null && !el.id().isEmpty()) b.append('#').append(el.id());
        Collection<String> classes = el.classNames();
        if (classes != null) for (String c : classes)
            b.append('.').append(c);
        if (el.shadowRoot() != null) b.append(" (shadow host)");
        if (el.quirksMode()) b.append(" (quirks)");
        return b.toString();
    }
}
