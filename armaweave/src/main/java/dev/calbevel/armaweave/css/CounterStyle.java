/*
 * Parses @counter-style descriptor text into CounterStyle objects and uses them to render integer
 * counter values as marker text. parse() checks each descriptor on its own, then checks that the
 * chosen system has the symbols it needs. The static block sends the built-in definitions through
 * the same parse() into BUILTIN. At render time a name is looked up in the user map before
 * BUILTIN, and an extends chain is flattened into a standalone copy. initial() then builds the
 * sign, body and padding, and render() follows fallbacks down to decimal when a value is out of
 * range or can't be represented. Media-wrapped definitions are linked through earlier, which
 * active() walks to pick the definition that applies to a Media.State.
 */
package dev.calbevel.armaweave.css;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.LongFunction;

/** Parsed CSS Counter Styles Level 3 @counter-style descriptors plus render(): counter → text. */
public final class CounterStyle {

    /**
     * EXTENDS is only a parse-time marker: flatten() always puts the parent's system in its place,
     * so a style reached through resolve() never carries it.
     */
    public enum System { CYCLIC, NUMERIC, ALPHABETIC, SYMBOLIC, ADDITIVE, FIXED, EXTENDS }

    public System system;
    /**
     * The target of an extends system, kept with the case it was written in and looked up later
     * through lookup().
     */
    String extendsName;
    int first = 1;                         // fixed: first counter value; extends: unused
    /**
     * The parsed symbol strings in declaration order, or null when the descriptor was absent.
     * under() and flatten() share this list rather than copying it.
     */
    List<String> symbols;
    /**
     * Each entry is {Long weight, String symbol}. additive() rejects duplicate weights and any
     * order that isn't strictly descending.
     */
    List<Object[]> additive;               // weight→symbol, weight desc
    String[] negative;                     // sign, then optional suffix ("" when omitted)
    String prefix;
    String suffix;                         // null = inherited from the extended style
    long[][] ranges;                       // null = auto
    /**
     * The minimum grapheme count, with the negative sign and its suffix included. It is null when
     * there is no pad descriptor, and parse caps it at 999,999,999.
     */
    Integer padLen;
    String padSym;
    /**
     * The style that render() tries next when this one can't represent a value; null means
     * decimal.
     */
    String fallback;
    /**
     * When set, render() returns a direction-aware triangle glyph in place of the text it built.
     */
    String disclosure;                     // "open" | "closed"
    Media media;                           // @media condition gating this definition
    CounterStyle earlier;                  // earlier same-name definition, used when media doesn't match

    /**
     * Copies every descriptor field into a new style, then attaches media condition m and the
     * earlier definition before. Lists and arrays are shared with the source, not cloned.
     */
    public CounterStyle under(Media m, CounterStyle before) {
        CounterStyle c = new CounterStyle();
        c.system = system; c.extendsName = extendsName; c.first = first;
        c.symbols = symbols; c.additive = additive; c.negative = negative;
        c.prefix = prefix; c.suffix = suffix; c.ranges = ranges;
        c.padLen = padLen; c.padSym = padSym; c.fallback = fallback;
        c.disclosure = disclosure; c.special = special;
        c.media = m; c.earlier = before;
        return c;
    }

    /** For each name, the most recent definition whose @media condition matches the state
        (or that has none); names with no matching definition are left out. */
    public static java.util.Map<String, CounterStyle> active(java.util.Map<String, CounterStyle> all,
                                                             Media.State state) {
        // A LinkedHashMap keeps the iteration order of the input map.
        java.util.Map<String, CounterStyle> out = new java.util.LinkedHashMap<>();
        for (java.util.Map.Entry<String, CounterStyle> e : all.entrySet()) {
            // Walks earlier from the most recent definition, skipping those whose media condition
            // fails. A definition with no media ends the walk, because it always applies.
            CounterStyle c = e.getValue();
            while (c != null && c.media != null && !c.media.matches(state)) c = c.earlier;
            // A name whose whole chain fails is left out rather than mapped to null.
            if (c != null) out.put(e.getKey(), c);
        }
        return out;
    }

    /** Re-roots the earlier chain of this @media-wrapped style onto <code>base</code>, so that
        <code>base</code> is used when none of the wrapped definitions match. */
    public CounterStyle over(CounterStyle base) {
        // A style without media needs no re-rooting, and a null base leaves the chain unchanged.
        if (base == null || media == null) return this;
        // The recursion rebuilds each media-wrapped link as a copy, so the original chain is
        // untouched, and base becomes the new tail. Example: A(m1) → B(m2) → null becomes A' → B'
        // → base.
        return under(media, earlier == null ? base : earlier.over(base));
    }

    /** Custom renderer for built-ins whose text isn't a plain symbol table (CJK, Ethiopic):
        given the absolute counter value, returns the representation without sign and padding,
        or null if it can't be represented. When set, symbols and additive are unused. */
    LongFunction<String> special;

    /**
     * Stands for an infinite range bound. Its negation is one above Long.MIN_VALUE, so it never
     * clashes with the failed-parse marker that the range checks test for.
     */
    private static final long INF = Long.MAX_VALUE;
    /** Longest run of repeated symbols built for one representation. */
    private static final int MAX_REPEAT = 100_000;
    /**
     * Filled only by the static initializer, with lower-case built-in names as keys.
     */
    private static final Map<String, CounterStyle> BUILTIN = new HashMap<>();
    /**
     * Built-in names that validName() refuses as user style names.
     */
    private static final Set<String> LOCKED = Set.of(
        "decimal", "disc", "square", "circle", "disclosure-open", "disclosure-closed");
    /**
     * Keywords refused as style names, as identifier symbols, and as fallback or extends targets.
     */
    private static final Set<String> BAD_NAMES = Set.of(
        "none", "inherit", "initial", "unset", "revert", "revert-layer", "default");

    /** Built-ins. */
    static {
        // Every built-in is written as descriptor text and parsed by the same parse() used for
        // user rules; def() leaves out any body that fails.
        def("decimal", "system: numeric; symbols: " + digits(48));
        // Stored unflattened; flatten() merges it with decimal at render time, so pad is the only
        // descriptor it adds.
        def("decimal-leading-zero", "system: extends decimal; pad: 2 \"0\"");
        // Cyclic bullets set a single-space suffix, which replaces the ". " default that parse()
        // would fill in.
        def("disc", "system: cyclic; symbols: \"\u2022\"; suffix: \" \"");
        def("circle", "system: cyclic; symbols: \"\u25e6\"; suffix: \" \"");
        def("square", "system: cyclic; symbols: \"\u25aa\"; suffix: \" \"");
        def("disclosure-open", "system: cyclic; symbols: \"\u25be\"; suffix: \" \"");
        def("disclosure-closed", "system: cyclic; symbols: \"\u25b8\"; suffix: \" \"");
        // Set after parsing because parse() has no descriptor for it; render() checks it to swap
        // in a glyph.
        BUILTIN.get("disclosure-open").disclosure = "open";
        BUILTIN.get("disclosure-closed").disclosure = "closed";
        // latin() quotes 26 consecutive characters starting at the given letter.
        def("lower-alpha", "system: alphabetic; symbols: " + latin('a', 26));
        def("upper-alpha", "system: alphabetic; symbols: " + latin('A', 26));
        def("lower-latin", "system: extends lower-alpha");
        def("upper-latin", "system: extends upper-alpha");
        // Two consecutive code-point runs, 17 and 7 long, are joined into a 24-symbol alphabet.
        def("lower-greek", "system: alphabetic; symbols: " + run(945, 17) + run(963, 7));
        // The range limits additive rendering to 1..3999, so 0 and larger values fall back to
        // decimal. Example: 1994 takes 1000 m, 900 cm, 90 xc and 4 iv, giving mcmxciv.
        def("lower-roman",
            "system: additive; range: 1 3999; additive-symbols: 1000 m, 900 cm, 500 d, 400 cd, 100 c, 90 xc, 50 l, 40 xl, 10 x, 9 ix, 5 v, 4 iv, 1 i");
        def("upper-roman",
            "system: additive; range: 1 3999; additive-symbols: 1000 M, 900 CM, 500 D, 400 CD, 100 C, 90 XC, 50 L, 40 XL, 10 X, 9 IX, 5 V, 4 IV, 1 I");
        // code point of the zero digit for each decimal-digit script
        int[][] zeros = { { 1632 }, { 1776 }, { 2406 }, { 2534 }, { 2662 }, { 2790 }, { 2918 }, { 3046 }, { 3174 },
            { 3302 }, { 3430 }, { 3664 }, { 3792 }, { 3872 }, { 4160 }, { 6112 }, { 6160 } };
        // Pairs by index with zeros, so both arrays must keep the same length and order.
        String[] zn = { "arabic-indic", "persian", "devanagari", "bengali", "gurmukhi", "gujarati", "oriya", "tamil",
            "telugu", "kannada", "malayalam", "thai", "lao", "tibetan", "myanmar", "khmer", "mongolian" };
        // Each script gets ten consecutive digit code points starting from its zero.
        for (int i = 0; i < zn.length; i++) def(zn[i], "system: numeric; symbols: " + digits(zeros[i][0]));
        def("cambodian", "system: extends khmer");
        // Numeric with range 0 infinite, so negative values fail inRange() and fall back to
        // decimal.
        def("cjk-decimal", "system: numeric; range: 0 infinite; suffix: \"\u3001\"; symbols: "
            + quoted("\u3007\u4e00\u4e8c\u4e09\u56db\u4e94\u516d\u4e03\u516b\u4e5d"));
        def("hiragana", "system: alphabetic; suffix: \"\u3001\"; symbols: "
            + quoted("\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051\u3053\u3055\u3057\u3059\u305b\u305d\u305f\u3061\u3064\u3066\u3068\u306a\u306b\u306c\u306d\u306e\u306f\u3072\u3075\u3078\u307b\u307e\u307f\u3080\u3081\u3082\u3084\u3086\u3088\u3089\u308a\u308b\u308c\u308d\u308f\u3090\u3091\u3092\u3093"));
        def("hiragana-iroha", "system: alphabetic; suffix: \"\u3001\"; symbols: "
            + quoted("\u3044\u308d\u306f\u306b\u307b\u3078\u3068\u3061\u308a\u306c\u308b\u3092\u308f\u304b\u3088\u305f\u308c\u305d\u3064\u306d\u306a\u3089\u3080\u3046\u3090\u306e\u304a\u304f\u3084\u307e\u3051\u3075\u3053\u3048\u3066\u3042\u3055\u304d\u3086\u3081\u307f\u3057\u3091\u3072\u3082\u305b\u3059"));
        def("katakana", "system: alphabetic; suffix: \"\u3001\"; symbols: "
            + quoted("\u30a2\u30a4\u30a6\u30a8\u30aa\u30ab\u30ad\u30af\u30b1\u30b3\u30b5\u30b7\u30b9\u30bb\u30bd\u30bf\u30c1\u30c4\u30c6\u30c8\u30ca\u30cb\u30cc\u30cd\u30ce\u30cf\u30d2\u30d5\u30d8\u30db\u30de\u30df\u30e0\u30e1\u30e2\u30e4\u30e6\u30e8\u30e9\u30ea\u30eb\u30ec\u30ed\u30ef\u30f0\u30f1\u30f2\u30f3"));
        def("katakana-iroha", "system: alphabetic; suffix: \"\u3001\"; symbols: "
            + quoted("\u30a4\u30ed\u30cf\u30cb\u30db\u30d8\u30c8\u30c1\u30ea\u30cc\u30eb\u30f2\u30ef\u30ab\u30e8\u30bf\u30ec\u30bd\u30c4\u30cd\u30ca\u30e9\u30e0\u30a6\u30f0\u30ce\u30aa\u30af\u30e4\u30de\u30b1\u30d5\u30b3\u30a8\u30c6\u30a2\u30b5\u30ad\u30e6\u30e1\u30df\u30b7\u30f1\u30d2\u30e2\u30bb\u30b9"));
        // fixed without an integer starts at 1, so 1..12 select a symbol; other values make
        // initial() return null and render() moves on to cjk-decimal.
        def("cjk-earthly-branch", "system: fixed; suffix: \"\u3001\"; fallback: cjk-decimal; symbols: "
            + quoted("\u5b50\u4e11\u5bc5\u536f\u8fb0\u5df3\u5348\u672a\u7533\u9149\u620c\u4ea5"));
        def("cjk-heavenly-stem", "system: fixed; suffix: \"\u3001\"; fallback: cjk-decimal; symbols: "
            + quoted("\u7532\u4e59\u4e19\u4e01\u620a\u5df1\u5e9a\u8f9b\u58ec\u7678"));
        // The weights descend from 9000 to 1. weights() pairs them with code points counting down
        // from the start value given for each style.
        int[] arm = { 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000, 900, 800, 700, 600, 500, 400, 300, 200, 100,
            90, 80, 70, 60, 50, 40, 30, 20, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };
        def("upper-armenian", "system: additive; range: 1 9999; additive-symbols: " + weights(arm, 1364));
        def("lower-armenian", "system: additive; range: 1 9999; additive-symbols: " + weights(arm, 1412));
        def("armenian", "system: extends upper-armenian");
        // geo pairs by index with geoCp. These code points aren't a contiguous run, so they are
        // listed one by one.
        int[] geo = { 10000, 9000, 8000, 7000, 6000, 5000, 4000, 3000, 2000, 1000, 900, 800, 700, 600, 500, 400, 300,
            200, 100, 90, 80, 70, 60, 50, 40, 30, 20, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };
        int[] geoCp = { 4341, 4336, 4335, 4340, 4334, 4333, 4332, 4331, 4330, 4329, 4328, 4327, 4326, 4325, 4324, 4339,
            4322, 4321, 4320, 4319, 4318, 4317, 4338, 4316, 4315, 4314, 4313, 4312, 4311, 4337, 4310, 4309, 4308,
            4307, 4306, 4305, 4304 };
        StringBuilder gs = new StringBuilder();
        // Builds weight "glyph" tuples, each followed by ", ". The next line trims the final
        // separator.
        for (int i = 0; i < geo.length; i++) gs.append(geo[i]).append(" \"").appendCodePoint(geoCp[i]).append("\", ");
        def("georgian", "system: additive; range: 1 19999; additive-symbols: " + gs.substring(0, gs.length() - 2));
        // Combined entries for 19 down to 15 sit above 10 in the table, so the greedy pass takes
        // them before splitting into 10 plus a unit.
        def("hebrew",
            "system: additive; range: 1 10999; additive-symbols: 10000 \"\u05d9\u05f3\", 9000 \"\u05d8\u05f3\", 8000 \"\u05d7\u05f3\", 7000 \"\u05d6\u05f3\", 6000 \"\u05d5\u05f3\", 5000 \"\u05d4\u05f3\", 4000 \"\u05d3\u05f3\", 3000 \"\u05d2\u05f3\", 2000 \"\u05d1\u05f3\", 1000 \"\u05d0\u05f3\", 400 \u05ea, 300 \u05e9, 200 \u05e8, 100 \u05e7, 90 \u05e6, 80 \u05e4, 70 \u05e2, 60 \u05e1, 50 \u05e0, 40 \u05de, 30 \u05dc, 20 \u05db, 19 \"\u05d9\u05d8\", 18 \"\u05d9\u05d7\", 17 \"\u05d9\u05d6\", 16 \"\u05d8\u05d6\", 15 \"\u05d8\u05d5\", 10 \u05d9, 9 \u05d8, 8 \u05d7, 7 \u05d6, 6 \u05d5, 5 \u05d4, 4 \u05d3, 3 \u05d2, 2 \u05d1, 1 \u05d0");
        // Digit glyphs listed from nine down to one; cjk() and cjkText() index this order with 9 -
        // d.
        String cn = "\u4e5d\u516b\u4e03\u516d\u4e94\u56db\u4e09\u4e8c\u4e00";
        // Arguments are: digit glyphs, four unit glyphs, zero, negative sign, omit mode and
        // suffix. Omit 1 drops the digit one only before the tens unit; 2 drops it before every
        // unit; 0 never drops it.
        defCjk("trad-chinese-informal", cn, "\u842c\u5343\u767e\u5341", "\u96f6", "\u8ca0", 1, "\u3001");
        defCjk("simp-chinese-informal", cn, "\u4e07\u5343\u767e\u5341", "\u96f6", "\u8d1f", 1, "\u3001");
        def("cjk-ideographic", "system: extends trad-chinese-informal");
        defCjk("trad-chinese-formal", "\u7396\u634c\u67d2\u9678\u4f0d\u8086\u53c3\u8cb3\u58f9",
            "\u842c\u4edf\u4f70\u62fe", "\u96f6", "\u8ca0", 0, "\u3001");
        defCjk("simp-chinese-formal", "\u7396\u634c\u67d2\u9646\u4f0d\u8086\u53c1\u8d30\u58f9",
            "\u4e07\u4edf\u4f70\u62fe", "\u96f6", "\u8d1f", 0, "\u3001");
        defCjk("japanese-informal", cn, "\u4e07\u5343\u767e\u5341", "\u3007", "\u30de\u30a4\u30ca\u30b9", 2, "\u3001");
        defCjk("japanese-formal", "\u4e5d\u516b\u4e03\u516d\u4f0d\u56db\u53c2\u5f10\u58f1", "\u842c\u9621\u767e\u62fe",
            "\u96f6", "\u30de\u30a4\u30ca\u30b9", 0, "\u3001");
        // The negative sign ends with a space and the suffix is ", ", unlike the Chinese and
        // Japanese styles.
        defCjk("korean-hangul-formal", "\uad6c\ud314\uce60\uc721\uc624\uc0ac\uc0bc\uc774\uc77c",
            "\ub9cc\ucc9c\ubc31\uc2ed", "\uc601", "\ub9c8\uc774\ub108\uc2a4 ", 0, ", ");
        defCjk("korean-hanja-informal", cn, "\u842c\u5343\u767e\u5341", "\u96f6", "\ub9c8\uc774\ub108\uc2a4 ", 2, ", ");
        // The single-entry additive table only lets parse() accept the rule; special on the next
        // line does all the rendering.
        def("ethiopic-numeric", "system: additive; range: 1 infinite; additive-symbols: 1 \"\u1369\"; suffix: \"/ \"");
        BUILTIN.get("ethiopic-numeric").special = CounterStyle::ethiopic;
        defCjk("korean-hanja-formal", "\u4e5d\u516b\u4e03\u516d\u4e94\u56db\u53c3\u8cb3\u58f9",
            "\u842c\u4edf\u767e\u62fe", "\u96f6", "\ub9c8\uc774\ub108\uc2a4 ", 0, ", ");
    }

    /**
     * Rejects reserved keywords and the locked built-ins, both compared lower-cased, so "Decimal"
     * is refused too.
     */
    public static boolean validName(String name) {
        return CssWords.isIdent(name, false, false, false)
            && !BAD_NAMES.contains(name.toLowerCase(java.util.Locale.ROOT))
            && !LOCKED.contains(name.toLowerCase(java.util.Locale.ROOT));
    }

    public static CounterStyle parse(String body) {
        // Fields still null here mark descriptors that weren't given; defaults are filled in only
        // after the loop.
        CounterStyle d = new CounterStyle();
        // symbols and additive-symbols are kept as raw text, checked in the loop and parsed after
        // it, so the last valid declaration wins.
        String sys = null, sym = null, add = null;
        for (String part : StyleSheet.splitTop(body, ';')) {
            StyleSheet.Decl decl = StyleSheet.Decl.parse(part);
            // Declarations that don't parse are skipped, and unknown property names fall through
            // the switch.
            if (decl == null) continue;
            String v = decl.value().trim();
            switch (decl.prop().toLowerCase(java.util.Locale.ROOT)) {
                case "system" -> {
                    // A scratch object is used so that an invalid system value leaves d's earlier
                    // system, first and extendsName as they were.
                    CounterStyle t = new CounterStyle();
                    if (t.system(v)) {
                        d.system = t.system; d.first = t.first; d.extendsName = t.extendsName;
                    }
                }
                case "symbols" -> { if (symbolList(v) != null) sym = v; }
                case "additive-symbols" -> { if (additive(v) != null) add = v; }
                case "negative" -> {
                    // Takes one or two symbols, a sign and an optional suffix. One invalid token
                    // rejects the whole declaration.
                    List<String> t = Content.tokens(v);
                    String[] n = new String[t.size() == 2 ? 2 : 1];
                    boolean ok = t.size() >= 1 && t.size() <= 2;
                    for (int i = 0; ok && i < t.size(); i++) { n[i] = symbol(t.get(i)); ok = n[i] != null; }
                    if (ok) d.negative = n;
                }
                case "prefix", "suffix" -> {
                    // Exactly one token is accepted; symbol() unquotes a string or checks an
                    // identifier.
                    String s = Content.tokens(v).size() == 1 ? symbol(v) : null;
                    if (s != null) { if (decl.prop().equalsIgnoreCase("prefix")) d.prefix = s; else d.suffix = s; }
                }
                case "range" -> { long[][] r = ranges(v); if (r != null) d.ranges = r; }
                case "pad" -> {
                    List<String> t = Content.tokens(v);
                    if (t.size() == 2) {
                        // The length and the symbol may come in either order. If the first token
                        // parses as an integer it is the length, otherwise the second token is.
                        int a = Calc.integer(t.get(0), 0) != Long.MIN_VALUE ? 0 : 1;
                        long n = Calc.integer(t.get(a), 0);
                        String s = symbol(t.get(1 - a));
                        // The upper cap keeps the cast to int from overflowing. A zero or negative
                        // length is stored, but pad() then ignores it.
                        if (n != Long.MIN_VALUE && n <= 999_999_999 && s != null) {
                            d.padLen = (int) n; d.padSym = s; }
                    }
                }
                case "fallback" -> { if (CssWords.isIdent(v, true, false, false)
                        && !BAD_NAMES.contains(v.toLowerCase(java.util.Locale.ROOT))) d.fallback = v; }
            }
        }
        // A rule with no system is symbolic, so the check below requires symbols for it.
        if (d.system == null) d.system = System.SYMBOLIC;
        // Extends styles keep prefix and suffix null so that flatten() can tell "not given" apart
        // and inherit the parent's values.
        if (d.system != System.EXTENDS) {
            if (d.prefix == null) d.prefix = "";
            if (d.suffix == null) d.suffix = ". ";
        }
        if (sym != null) d.symbols = symbolList(sym);
        if (add != null) d.additive = additive(add);
        // Numeric and alphabetic need at least two symbols because the count is used as their
        // base. Extends may carry neither symbols nor additive-symbols.
        boolean ok = switch (d.system) {
            case CYCLIC, SYMBOLIC, FIXED -> d.symbols != null;
            case NUMERIC, ALPHABETIC -> d.symbols != null && d.symbols.size() >= 2;
            case ADDITIVE -> d.additive != null;
            case EXTENDS -> d.symbols == null && d.additive == null && add == null && sym == null;
        };
        // A null result means the whole rule is invalid.
        return ok ? d : null;
    }

    /**
     * Sets system, first and extendsName on this object. It returns false when the value is empty,
     * has the wrong token count or has an unknown keyword.
     */
    private boolean system(String v) {
        List<String> t = Content.tokens(v);
        if (t.isEmpty()) return false;
        String w = t.get(0).toLowerCase(java.util.Locale.ROOT);
        switch (w) {
            case "cyclic", "numeric", "alphabetic", "symbolic", "additive" -> {
                if (t.size() != 1) return false;
                system = System.valueOf(w.toUpperCase(java.util.Locale.ROOT)); return true; }
            case "fixed" -> {
                // Plain fixed starts at 1; an explicit integer must fit in an int.
                long n = t.size() == 2 ? Calc.integer(t.get(1), Integer.MIN_VALUE) : 1;
                if (t.size() > 2 || n == Long.MIN_VALUE || n > Integer.MAX_VALUE) return false;
                system = System.FIXED; first = (int) n; return true; }
            case "extends" -> {
                if (t.size() != 2 || !CssWords.isIdent(t.get(1), true, false, false)
                    || BAD_NAMES.contains(t.get(1).toLowerCase(java.util.Locale.ROOT))) return false;
                system = System.EXTENDS; extendsName = t.get(1); return true; }
        }
        return false;
    }

    /**
     * One bad token invalidates the whole list, and an empty list is treated as absent.
     */
    private static List<String> symbolList(String v) {
        List<String> list = new ArrayList<>();
        for (String t : Content.tokens(v)) { String s = symbol(t); if (s == null) return null; list.add(s); }
        return list.isEmpty() ? null : list;
    }

    /** A string, or an identifier that isn't a reserved name. */
    private static String symbol(String t) {
        if (Content.isString(t)) return Content.unquote(t);
        // Identifiers are unescaped before the identifier check, so escaped characters are judged
        // as the characters they stand for.
        String id = unescape(t);
        return CssWords.isIdent(id, false, false, false)
            && !BAD_NAMES.contains(id.toLowerCase(java.util.Locale.ROOT)) ? id : null;
    }

    /**
     * A backslash followed by one to six hex digits becomes that code point, and a backslash
     * before any other character keeps only that character. Example: \41 gives A and \-x gives -x.
     * A trailing lone backslash is kept as it is.
     */
    private static String unescape(String t) {
        if (t.indexOf('\\') < 0) return t;
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < t.length(); i++) {
            char c = t.charAt(i);
            if (c == '\\' && i + 1 < t.length()) {
                int j = i + 1;
                while (j < t.length() && j < i + 7 && Character.digit(t.charAt(j), 16) >= 0) j++;
                // No hex digit follows, so the next character is copied literally and skipped.
                if (j == i + 1) b.append(t.charAt(++i));
                else {
                    int cp = Integer.parseInt(t.substring(i + 1, j), 16);
                    b.appendCodePoint(Character.isValidCodePoint(cp) ? cp : 0xFFFD); i = j - 1; }
            } else b.append(c);
        }
        return b.toString();
    }

    private static long[][] ranges(String v) {
        // auto gives null, the same as an invalid value, so inRange() falls back to the system
        // default.
        if (v.equalsIgnoreCase("auto")) return null;
        List<long[]> out = new ArrayList<>();
        for (String pair : Content.commas(v)) {
            List<String> t = Content.tokens(pair);
            // Each comma-separated pair needs exactly two tokens, and one bad pair rejects the
            // whole descriptor.
            if (t.size() != 2) return null;
            // infinite maps to -INF on the low side and to INF on the high side. Example: "1
            // infinite, -5 -1" gives {1, MAX} and {-5, -1}.
            long lo = bound(t.get(0), -INF), hi = bound(t.get(1), INF);
            if (lo == Long.MIN_VALUE || hi == Long.MIN_VALUE || lo > hi) return null;
            out.add(new long[] { lo, hi });
        }
        return out.isEmpty() ? null : out.toArray(new long[0][]);
    }

    private static long bound(String s, long inf) {
        if (s.equalsIgnoreCase("infinite")) return inf;
        return Calc.integer(s, -INF);
    }

    /**
     * Each tuple is a weight and a symbol in either order. A duplicate weight, or a weight not
     * strictly below the one before it, rejects the list; initial() relies on that descending
     * order for its greedy walk.
     */
    private static List<Object[]> additive(String v) {
        List<Object[]> out = new ArrayList<>();
        Set<Long> seen = new HashSet<>();
        for (String tuple : Content.commas(v)) {
            List<String> t = Content.tokens(tuple);
            if (t.size() != 2) return null;
            int a = Calc.integer(t.get(0), 0) != Long.MIN_VALUE ? 0 : 1;
            long w = Calc.integer(t.get(a), 0);
            if (w == Long.MIN_VALUE) return null;
            String s = symbol(t.get(1 - a));
            if (s == null || !seen.add(w)) return null;
            out.add(new Object[] { w, s });
        }
        if (out.isEmpty()) return null;
        for (int i = 1; i < out.size(); i++) if ((long) out.get(i)[0] >= (long) out.get(i - 1)[0]) return null;
        return out;
    }

    /** symbols(): anonymous. */
    public static CounterStyle symbolsFunction(String spec) {
        // Takes the text between the first '(' and the last ')'. resolve() only calls this for
        // specs that start with symbols(.
        String inner = spec.substring(spec.indexOf('(') + 1, spec.lastIndexOf(')')).trim();
        List<String> t = Content.tokens(inner);
        if (t.isEmpty()) return null;
        String type = "symbolic", w = t.get(0).toLowerCase(java.util.Locale.ROOT);
        // additive and extends aren't accepted as a type here. A leading bare word like that stays
        // a symbol token and fails the string check below.
        if (Set.of("cyclic", "numeric", "alphabetic", "symbolic", "fixed").contains(w)) {
            type = w; t = t.subList(1, t.size()); }
        // The anonymous style is rebuilt as descriptor text with a single-space suffix and passed
        // to parse(), so the same validity rules apply. Example: symbols(cyclic "*") becomes a
        // cyclic style with one symbol.
        StringBuilder body = new StringBuilder("system: " + type + "; suffix: \" \"; symbols: ");
        for (String s : t) { if (!Content.isString(s)) return null; body.append(s).append(' '); }
        body.append(";");
        return parse(body.toString());
    }

    /** True when the extends chain starting at name leads back to name. */
    private static boolean cycle(String name, Map<String, CounterStyle> user) {
        // seen stops walks that loop without returning to name. For a → b → c → b, cycle(a)
        // returns false; cycle(b) is true.
        Set<String> seen = new HashSet<>();
        String n = name;
        CounterStyle c;
        while ((c = lookup(n, user)) != null && c.system == System.EXTENDS) {
            n = c.extendsName;
            if (n.equals(name)) return true;
            if (!seen.add(n)) return false;
        }
        return false;
    }

    private static CounterStyle flatten(String name, Map<String, CounterStyle> user) {
        CounterStyle me = lookup(name, user);
        // Unknown names resolve to decimal.
        if (me == null) return BUILTIN.get("decimal");
        if (me.system != System.EXTENDS) return me;
        // A style inside a cycle extends decimal instead. A chain that only loops further up is
        // caught when the recursion reaches a member of that loop.
        CounterStyle parent = flatten(cycle(name, user) ? "decimal" : me.extendsName, user);
        CounterStyle c = new CounterStyle();
        // The system and its symbol tables always come from the parent; only descriptors an
        // extends rule may set can override it.
        c.system = parent.system;
        c.first = parent.first;
        c.symbols = parent.symbols;
        c.additive = parent.additive;
        c.negative = me.negative != null ? me.negative : parent.negative;
        c.prefix = me.prefix != null ? me.prefix : parent.prefix;
        c.suffix = me.suffix != null ? me.suffix : parent.suffix;
        c.ranges = me.ranges != null ? me.ranges : parent.ranges;
        c.padLen = me.padLen != null ? me.padLen : parent.padLen;
        // padSym follows padLen, so the pad length and pad symbol always come from the same rule.
        c.padSym = me.padLen != null ? me.padSym : parent.padSym;
        c.fallback = me.fallback != null ? me.fallback : parent.fallback;
        c.special = parent.special;
        c.disclosure = parent.disclosure;
        // A fresh merged copy is built on every call; nothing is cached.
        return c;
    }

    /** User styles first, then built-ins (built-in names match case-insensitively). */
    private static CounterStyle lookup(String name, Map<String, CounterStyle> user) {
        // An exact-case user entry wins. Otherwise a built-in name matches in any case, and a user
        // style stored under the lower-case name is preferred. Example: "DECIMAL" returns a user
        // "decimal" entry if one exists.
        CounterStyle c = user == null ? null : user.get(name);
        if (c != null) return c;
        String lower = name.toLowerCase(java.util.Locale.ROOT);
        if (BUILTIN.containsKey(lower)) return user != null && user.containsKey(lower) ? user.get(lower) : BUILTIN.get(lower);
        return null;
    }

    private static CounterStyle resolve(String spec, Map<String, CounterStyle> user) {
        // Case-insensitive test for the symbols( prefix.
        if (spec.regionMatches(true, 0, "symbols(", 0, 8)) {
            CounterStyle c = symbolsFunction(spec);
            return c != null ? c : BUILTIN.get("decimal");    // invalid symbols() → decimal
        }
        return flatten(spec, user);
    }

    private boolean inRange(long n) {
        // An explicit range list replaces the system default, and its bounds are inclusive.
        // Without one, alphabetic and symbolic need n ≥ 1, additive needs n ≥ 0, and the other
        // systems accept every value.
        if (ranges != null) { for (long[] r : ranges) if (n >= r[0] && n <= r[1]) return true; return false; }
        return switch (system) {
            case CYCLIC, FIXED, NUMERIC -> true;
            case ALPHABETIC, SYMBOLIC -> n >= 1;
            case ADDITIVE -> n >= 0;
            case EXTENDS -> true;
        };
    }

    /** Initial representation with sign and padding. Null when unrepresentable. */
    private String initial(long n) {
        // Only these systems use the negative descriptor. Cyclic and fixed work with n as it is.
        boolean neg = n < 0 && (system == System.SYMBOLIC || system == System.ALPHABETIC
            || system == System.NUMERIC || system == System.ADDITIVE);
        long a = neg ? -n : n;
        String body;
        // special receives the absolute value and leaves sign and padding to the code below.
        if (special != null) { body = special.apply(a); if (body == null) return null; }
        else switch (system) {
            // floorMod keeps the index in range for zero and negative n. Example: with three
            // symbols, n = 0 gives index 2, the last symbol.
            case CYCLIC -> body = symbols.get(Math.floorMod(n - 1, symbols.size()));
            case NUMERIC -> {
                int base = symbols.size();
                StringBuilder b = new StringBuilder();
                if (a == 0) b.append(symbols.get(0));
                // Positional notation with the symbol count as base. Example: with ten digit
                // symbols, a = 305 inserts 5, 0 and 3 in turn, giving "305".
                for (; a > 0; a /= base) b.insert(0, symbols.get((int) (a % base)));
                body = b.toString(); }
            case ALPHABETIC -> {
                if (a < 1) return null;
                StringBuilder b = new StringBuilder();
                int base = symbols.size();
                // Bijective base: subtracting one before each digit removes any zero digit.
                // Example: with 26 letters, a = 28 gives 27 % 26 = 1 (b), then a = 1 gives 0 (a),
                // so the result is "ab".
                for (; a > 0; a /= base) { a -= 1; b.insert(0, symbols.get((int) (a % base))); }
                body = b.toString(); }
            case SYMBOLIC -> {
                if (a < 1) return null;
                // The symbols cycle, and each full pass adds one more repeat. Example: with
                // symbols x and y, a = 3 gives index 0 and two repeats, "xx".
                String s = symbols.get((int) ((a - 1) % symbols.size()));
                long times = (a - 1) / symbols.size() + 1;
                if (times > MAX_REPEAT / Math.max(1, s.length())) return null;   // too long to build
                body = s.repeat((int) times); }
            case ADDITIVE -> {
                StringBuilder b = new StringBuilder();
                // Zero is representable only when the table has a weight-0 entry.
                if (a == 0) {
                    for (Object[] t : additive) if ((long) t[0] == 0) return pad(t[1].toString(), 0);
                    return null; }
                // Greedy pass from the largest weight. Example: with weights 5 and 3, a = 11 takes
                // 5 twice and leaves 1; 3 doesn't fit, so the result is null.
                for (Object[] t : additive) {
                    long w = (long) t[0];
                    if (w == 0 || w > a) continue;
                    long times = a / w;
                    if (times > MAX_REPEAT) return null;      // too long to build
                    b.append(t[1].toString().repeat((int) times));
                    a -= times * w;
                    if (a == 0) break; }
                // A remainder means the weights can't sum to a exactly.
                if (a != 0) return null;
                body = b.toString(); }
            case FIXED -> {
                // Fixed maps first through first + count - 1 onto the symbols in order.
                long i = n - first;
                if (i < 0 || i >= symbols.size()) return null;
                body = symbols.get((int) i); }
            default -> { return null; }
        }
        if (neg) {
            // Without a negative descriptor the sign is a hyphen-minus with no suffix.
            String[] ng = negative != null ? negative : new String[] { "-" };
            String tail = ng.length > 1 ? ng[1] : "";
            // The sign and its suffix count toward the pad length. Example: pad 3 "0" on -5 pads
            // "5" to "05", giving "-05".
            String padded = pad(body, graphemes(ng[0]) + graphemes(tail));
            return padded == null ? null : ng[0] + padded + tail;
        }
        return pad(body, 0);
    }

    private String pad(String s, int extra) {
        // extra counts the negative sign and its suffix toward the padded length
        if (padLen == null || padLen <= 0) return s;
        // Length is counted in graphemes, not chars.
        int len = graphemes(s) + extra;
        if (len >= padLen) return s;
        // Returns null rather than build more than MAX_REPEAT characters, which makes render() try
        // the fallback.
        if (padLen - len > MAX_REPEAT / Math.max(1, padSym.length())) return null;   // too long to build
        return padSym.repeat(padLen - len) + s;
    }

    /**
     * Counts user-perceived characters with BreakIterator's character instance, so a base letter
     * plus a combining mark counts as one.
     */
    private static int graphemes(String s) {
        java.text.BreakIterator it = java.text.BreakIterator.getCharacterInstance();
        it.setText(s);
        int n = 0;
        while (it.next() != java.text.BreakIterator.DONE) n++;
        return n;
    }

    /**
     * Uses wmode 0 and left-to-right.
     */
    public static String render(long n, String spec, Map<String, CounterStyle> user) {
        return render(n, spec, user, (byte) 0, false);
    }

    /** The disclosure triangle glyph for the writing mode and direction. */
    public static String disclosureGlyph(boolean closed, byte wmode, boolean rtl) {
        // Open: ▾ for wmode 0, ◂ for 1 or 3, ▸ otherwise. Closed: for wmode 0, ▸ or ◂ by
        // direction; otherwise ▴ when rtl equals (wmode != 4), else ▾. Example: closed, wmode 4,
        // rtl false gives ▴.
        if (!closed) return wmode == 0 ? "▾"
            : wmode == 1 || wmode == 3 ? "◂" : "▸";
        if (wmode == 0) return rtl ? "◂" : "▸";
        return rtl == (wmode != 4) ? "▴" : "▾";
    }

    public static String render(long n, String spec, Map<String, CounterStyle> user,
                                byte wmode, boolean rtl) {
        if (spec.equalsIgnoreCase("none")) return "";
        // seen stops fallback loops. Meeting a name twice, or failing at decimal itself, ends with
        // decimal's text.
        Set<String> seen = new HashSet<>();
        String name = spec;
        while (true) {
            CounterStyle c = resolve(name, user);
            // Out-of-range and unrepresentable values both move on to the fallback.
            String s = c.inRange(n) ? c.initial(n) : null;
            if (s != null) return c.disclosure != null
                ? disclosureGlyph(c.disclosure.equals("closed"), wmode, rtl) : s;
            String key = name.toLowerCase(java.util.Locale.ROOT);
            if (!seen.add(key) || key.equals("decimal")) {
                // Built-in decimal is used directly, without a range check, as the last resort.
                return BUILTIN.get("decimal").initial(n);
            }
            // Fallback names go through resolve() again, so they may be user styles or extends
            // chains.
            name = c.fallback != null ? c.fallback : "decimal";
        }
    }

    public static String marker(long n, String spec, Map<String, CounterStyle> user) {
        return marker(n, spec, user, (byte) 0, false);
    }

    /** prefix + representation + suffix. `none` → empty. */
    public static String marker(long n, String spec, Map<String, CounterStyle> user,
                                byte wmode, boolean rtl) {
        if (spec.equalsIgnoreCase("none")) return "";
        // Prefix and suffix come from the requested style even when render() took the text from a
        // fallback.
        CounterStyle c = resolve(spec, user);
        return c.prefix + render(n, spec, user, wmode, rtl) + c.suffix;
    }

    /** Registers a built-in style when its body parses. */
    private static void def(String name, String body) {
        // An invalid body is dropped without any error.
        CounterStyle c = parse(body);
        if (c != null) BUILTIN.put(name, c);
    }

    /**
     * Ten quoted, space-separated consecutive code points starting at zero.
     */
    private static String digits(int zero) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 10; i++) b.append('"').appendCodePoint(zero + i).append("\" ");
        return b.toString();
    }

    private static String run(int from, int count) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++) b.append('"').appendCodePoint(from + i).append("\" ");
        return b.toString();
    }

    /** Additive tuples pairing each weight with descending code points starting at from. */
    private static String weights(int[] w, int from) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < w.length; i++) b.append(w[i]).append(" \"").appendCodePoint(from - i).append("\", ");
        return b.substring(0, b.length() - 2);
    }

    private static String latin(char first, int count) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < count; i++) b.append('"').append((char) (first + i)).append("\" ");
        return b.toString();
    }

    /**
     * Builds an additive table for 1..9999: thousands, hundreds and tens tuples with the unit
     * glyph appended, then bare digits, then zero. defCjk() replaces both its range and its
     * rendering.
     */
    private static String cjk(String nums, String units, String zero, String neg, int omit, String suffix) {
        StringBuilder b = new StringBuilder();
        int[] places = { 1000, 100, 10 };
        // units.charAt(p + 1) picks the unit glyph for 1000, 100 and 10 in turn. units.charAt(0)
        // is left for cjkText's 10^4 marker.
        for (int p = 0; p < 3; p++) for (int d = 9; d >= 1; d--) {
            // Under omit 2 the digit one is dropped before every unit; under omit 1 only before
            // the tens unit.
            boolean drop = d == 1 && (omit == 2 || omit == 1 && p == 2);
            b.append(d * places[p]).append(" \"").append(drop ? "" : nums.substring(9 - d, 10 - d))
                .append(units.charAt(p + 1)).append("\", ");
        }
        for (int d = 9; d >= 1; d--) b.append(d).append(" \"").append(nums, 9 - d, 10 - d).append("\", ");
        b.append("0 \"").append(zero).append('"');
        // cjk-decimal is the fallback for values outside the range.
        return "system: additive; range: -999999999999999 999999999999999; fallback: cjk-decimal; "
            + "additive-symbols: " + b + "; negative: \"" + neg + "\"; suffix: \"" + suffix + "\"";
    }

    private static void defCjk(String name, String nums, String units, String zero, String neg,
                               int omit, String suffix) {
        def(name, cjk(nums, units, zero, neg, omit, suffix));
        CounterStyle c = BUILTIN.get(name);
        // When def() rejected the body there is nothing to patch.
        if (c == null) return;
        // the special renderer reaches further than the additive table
        c.ranges = new long[][] { { -9999999999999999L, 9999999999999999L } };
        // chinese is passed to cjkText as zeros, so only the Chinese styles insert zero glyphs.
        boolean chinese = name.contains("chinese"), korean = name.startsWith("korean");
        boolean simp = name.startsWith("simp");
        String yi = simp ? "亿"
            : korean && name.contains("hangul") ? "억" : "億";
        // Chinese styles combine the 10^4 unit with yi for the top group; the other styles use a
        // single glyph.
        String top = chinese ? "" + units.charAt(0) + yi
            : korean && name.contains("hangul") ? "조" : "兆";
        String[] marks = { "", units.substring(0, 1), yi, top }; // markers after the 10^0, 10^4, 10^8, 10^12 groups
        // The lambda captures this style's tables and is called with the absolute value.
        c.special = a -> cjkText(a, nums, units, zero, omit, chinese, marks, korean);
    }

    /**
     * Splits a into four-digit groups from 10^12 down. It writes each group's digits with their
     * place units, followed by the group's marker.
     */
    private static String cjkText(long a, String nums, String units, String zero, int omit,
                                  boolean zeros, String[] marks, boolean korean) {
        if (a == 0) return zero;
        // Values over sixteen digits return null, and render() falls back to cjk-decimal.
        if (a > 9999999999999999L) return null;
        StringBuilder out = new StringBuilder();
        boolean skipped = false;
        for (int g = 3; g >= 0; g--) {
            long v = (long) (a / Math.pow(10, 4 * g)) % 10000;
            // The top group takes everything above 10^12 without a modulus; with the sixteen-digit
            // cap it still stays under 10000.
            if (g == 3) v = a / 1000000000000L; else v = (a / (long) Math.pow(10, 4 * g)) % 10000;
            // An empty group writes nothing but is remembered, so a zero can go in before the next
            // group.
            if (v == 0) { skipped = true; continue; }
            // With zeros on, a zero is written between groups when the group has fewer than four
            // digits or a group was skipped. Example: 10001 gives one, the 10^4 marker, zero, one.
            if (zeros && out.length() > 0 && (v < 1000 || skipped)) out.append(zero);
            skipped = false;
            // Korean separates groups with a space.
            if (korean && out.length() > 0) out.append(' ');
            boolean started = false, pending = false;
            for (int place = 3; place >= 0; place--) {
                int d = (int) (v / (long) Math.pow(10, place) % 10);
                // A zero after a non-zero digit sets pending, and it is written once before the
                // next non-zero digit, so 1005 gets a single zero. Trailing zeros write nothing.
                if (d == 0) { pending |= started; continue; }
                if (pending && zeros) out.append(zero);
                pending = false;
                // Omit 2 drops a 1 before any unit; omit 1 drops it only before a group-leading
                // tens unit, so 10 shows just the unit but 110 keeps both ones.
                boolean drop = d == 1 && (place > 0 &&
                    (omit == 2 || omit == 1 && place == 1 && !started)
                    || korean && omit == 2 && g == 1 && v == 1); // Korean drops the 1 of a lone 10^4 group
                if (!drop) out.append(nums.charAt(9 - d));
                // Places 3, 2 and 1 map to unit indexes 1, 2 and 3.
                if (place > 0) out.append(units.charAt(4 - place));
                started = true;
            }
            out.append(marks[g]);
        }
        return out.toString();
    }

    /**
     * Quotes each code point separately, so surrogate pairs stay whole.
     */
    private static String quoted(String chars) {
        StringBuilder b = new StringBuilder();
        chars.codePoints().forEach(c -> b.append('"').appendCodePoint(c).append("\" "));
        return b.toString();
    }

    /**
     * Splits a into base-10000 groups from the top. Each non-zero group writes its hundreds pair
     * and hundred sign, then its low pair, then one ten-thousand sign per level.
     */
    private static String ethiopic(long a) {
        if (a < 1) return null;   // 0 falls back to decimal
        StringBuilder out = new StringBuilder();
        int groups = 0;
        // Counts the base-10000 groups.
        for (long r = a; r > 0; r /= 10000) groups++;
        for (int m = groups - 1; m >= 0; m--) {
            int g = (int) (a / (long) java.lang.Math.pow(10000, m) % 10000);
            if (g == 0) continue;
            int h = g / 100, l = g % 100;
            if (h > 0) {
                // A hundreds digit of one is written as the hundred sign alone.
                if (h > 1) out.append(pair(h));
                out.append('\u137B');                 // hundred
            }
            // A lone 1 in a group above the lowest is left out, so 10000 renders as just one
            // ten-thousand sign.
            if (l > 0) { if (!(h == 0 && l == 1 && m > 0)) out.append(pair(l)); }
            out.append("\u137C".repeat(m));           // ten thousand, once per group level
        }
        return out.toString();
    }

    private static String pair(int v) {
        StringBuilder b = new StringBuilder();
        // The tens digit maps into a run starting at 0x1372 and the units digit into one starting
        // at 0x1369, each offset by digit − 1; a zero digit writes nothing. Example: 25 gives
        // 0x1373 then 0x136D.
        if (v >= 10) b.appendCodePoint(0x1372 + v / 10 - 1);
        if (v % 10 != 0) b.appendCodePoint(0x1369 + v % 10 - 1);
        return b.toString();
    }
}
