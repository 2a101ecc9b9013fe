/*
 * Finds where lines may break inside a word, following UAX #14 pair rules with strictness
 * tailoring on top. A class table is read once from a bundled resource into sorted triples, and
 * classOf resolves a code point's class under a tailoring. step feeds code points one at a time
 * through a shared State and asks decide whether a break lies before each. breaksBetween and split
 * drive step, while breakAllBetween uses fixed character lists and class tests for break-all.
 */
package dev.calbevel.armaweave.page;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * UAX #14 line-break opportunities, with the CSS line-break strictness levels as
 * tailoring.
 */
final class LineBreaks {
    /**
     * Each constant is the index of its name in NAMES, so load maps a table name to a class by
     * position; the two lists must keep the same order.
     */
    static final int AL = 0, ID = 1, H2 = 2, H3 = 3, JL = 4, JV = 5, JT = 6, OP = 7, CL = 8,
        CP = 9, NS = 10, EX = 11, PO = 12, PR = 13, QU = 14, BA = 15, BB = 16, HY = 17,
        SY = 18, IS = 19, NU = 20, IN = 21, GL = 22, WJ = 23, ZW = 24, ZWJ = 25, CM = 26,
        HL = 27, CB = 28, B2 = 29, SP = 30, BK = 31, RI = 32, EB = 33, EM = 34, CJ = 35;
    private static final String[] NAMES = {"AL", "ID", "H2", "H3", "JL", "JV", "JT", "OP",
        "CL", "CP", "NS", "EX", "PO", "PR", "QU", "BA", "BB", "HY", "SY", "IS", "NU", "IN",
        "GL", "WJ", "ZW", "ZWJ", "CM", "HL", "CB", "B2", "SP", "BK", "RI", "EB", "EM", "CJ"};

    /**
     * Levels fill the low two bits of a tailoring value; e.g. LOOSE | NOT_CJ is 6, and 6 & LEVELS
     * gives 2.
     */
    static final int STRICT = 0;
    static final int NORMAL = 1;
    static final int LOOSE = 2;
    /** Mask of the strictness level in a tailoring value; the NOT_CJ bit keeps
     *  U+301C and U+30A0 at their own class. */
    static final int LEVELS = 3;
    static final int NOT_CJ = 4;

    // Ranges of start, end and class from the bundled table; code points outside it read as AL.
    private static final int[] TABLE = load();

    private static int[] load() {
        List<int[]> rows = new ArrayList<>();
        // A missing resource leaves the table empty, so every code point then reads as AL; a read
        // error is rethrown unchecked.
        try (InputStream in = LineBreaks.class.getResourceAsStream("/armaweave/linebreak.txt")) {
            if (in != null) {
                for (String line : new String(in.readAllBytes(),
                                              StandardCharsets.US_ASCII).split("\n")) {
                    // Each line is read as hex start, hex end and class name separated by single
                    // spaces; lines with another field count are skipped, and unknown class names
                    // fall back to AL.
                    String[] f = line.split(" ");
                    if (f.length == 3) {
                        int c = -1;
                        for (int i = 0; i < NAMES.length; i++) {
                            if (NAMES[i].equals(f[2])) {
                                c = i;
                            }
                        }
                        int cls = f[2].equals("LF") || f[2].equals("CR") || f[2].equals("NL")
                            ? BK : c;   // line ends count as mandatory breaks
                        if (cls < 0) {
                            cls = AL;
                        }
                        rows.add(new int[] {Integer.parseInt(f[0], 16),
                            Integer.parseInt(f[1], 16), cls});
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        // Flattened to triples so rawClass can binary search; that requires the rows to be sorted
        // by start and not to overlap.
        int[] t = new int[rows.size() * 3];
        for (int i = 0; i < rows.size(); i++) {
            System.arraycopy(rows.get(i), 0, t, i * 3, 3);
        }
        return t;
    }

    private LineBreaks() {
    }

    /**
     * Binary search over the triples: a code point within a row's start and end takes that row's
     * class. With rows (0x30 0x39 NU) and (0x41 0x5A AL), 0x35 yields NU, while 0x3A falls between
     * rows and yields AL.
     */
    private static int rawClass(int cp) {
        int lo = 0;
        int hi = TABLE.length / 3 - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            if (cp < TABLE[mid * 3]) {
                hi = mid - 1;
            } else if (cp > TABLE[mid * 3 + 1]) {
                lo = mid + 1;
            } else {
                return TABLE[mid * 3 + 2];
            }
        }
        return AL;
    }

    /** Whether {@code cp} is glue: GL, WJ or ZWJ. */
    static boolean glueClass(int cp) {
        // Uses the raw class, so tailoring never turns a code point into or out of glue.
        int c = rawClass(cp);
        return c == GL || c == WJ || c == ZWJ;
    }

    /** Iteration marks, which read as ID under loose tailoring. */
    private static boolean iterationMark(int cp) {
        return cp == 0x3005 || cp == 0x303B || cp == 0x309D || cp == 0x309E
            || cp == 0x30FD || cp == 0x30FE;
    }

    /** The class of {@code cp} under the tailoring: CJ resolves to NS under strict
     *  and to ID otherwise, and loose turns some further classes into ID. */
    static int classOf(int cp, int tailoring) {
        int level = tailoring & LEVELS;
        int c = rawClass(cp);
        if (c == CJ) {
            return level == STRICT ? NS : ID;
        }
        // The wave dash and the double hyphen read as ID in normal and loose,
        // unless NOT_CJ is set.
        if (level >= NORMAL && (cp == 0x301C || cp == 0x30A0) && (tailoring & NOT_CJ) == 0) {
            return ID;
        }
        if (level == LOOSE && iterationMark(cp)) {
            return ID;
        }
        // Under loose, inseparable characters read as ID.
        if (level == LOOSE && c == IN) {
            return ID;
        }
        return c;
    }

    /**
     * Tailoring 0 is STRICT, so this form resolves CJ to NS; decide uses it for the lookahead code
     * point and breakAllBetween for both sides.
     */
    private static int classOf(int cp) {
        return classOf(cp, 0);
    }

    private static boolean eastAsian(int cp) {
        // Fixed code point ranges, including supplementary planes; decide uses them only in its
        // quote, opening-bracket and closing-parenthesis rules.
        return cp >= 0x1100 && cp <= 0x115F || cp >= 0x2E80 && cp <= 0xA4CF
            || cp >= 0xAC00 && cp <= 0xD7A3 || cp >= 0xF900 && cp <= 0xFAFF
            || cp >= 0xFE10 && cp <= 0xFE6F || cp >= 0xFF00 && cp <= 0xFF60
            || cp >= 0xFF61 && cp <= 0xFFDC
            || cp >= 0xFFE0 && cp <= 0xFFE6 || cp >= 0x1F300 && cp <= 0x1F64F
            || cp >= 0x20000 && cp <= 0x3FFFD;
    }

    /** Centred punctuation that loose tailoring lets break after ideographic classes. */
    private static boolean centered(int cp) {
        return cp == ':' || cp == ';' || cp == 0x30FB || cp == 0xFF1A || cp == 0xFF1B
            || cp == 0xFF65 || cp == 0x203C || cp >= 0x2047 && cp <= 0x2049
            || cp == 0xFF01 || cp == 0xFF1F;
    }

    private static final class State {
        /**
         * Classes and code points of the last two bases, -1 before any code point; attached marks
         * leave them unchanged.
         */
        int prev = -1, prev2 = -1, prevCp = -1, prev2Cp = -1;
        int ri;             // region-indicator run length
        int number;         // 1 = inside a number, 2 = right after its closing bracket
        boolean openQuote;  // an opening quote that glues to what follows
        boolean zwj;        // the previous codepoint was a real ZWJ
    }

    private static boolean idLike(int c) {
        return c == ID || c == EB || c == EM || c == H2 || c == H3
            || c == JL || c == JV || c == JT;
    }

    /**
     * Steps one codepoint into the scan and reports whether a break lies before it.
     * Combining marks and ZWJ attach to the preceding base and take over its class;
     * nothing breaks right after a ZWJ.
     *
     * @param next the following codepoint, or -1 at the end
     */
    private static boolean step(State s, int cp, int next, int level) {
        // The level parameter carries the whole tailoring value, NOT_CJ bit included; classOf and
        // decide mask it themselves.
        int b = classOf(cp, level);
        int a = s.prev;
        boolean attaches = b == CM || b == ZWJ || Character.getType(cp) == Character.COMBINING_SPACING_MARK
            || Character.getType(cp) == Character.ENCLOSING_MARK
            || Character.getType(cp) == Character.NON_SPACING_MARK;
        // No break before the first code point or right after a ZWJ; an attaching mark may break
        // only after ZW, BK or a space, where it has no base.
        boolean brk = a < 0 || s.zwj ? false : (!attaches || a == ZW || a == BK || a == SP)
            && decide(s, a, b, cp, next, level);
        // Returning here leaves prev, prevCp and the quote and regional-indicator state untouched,
        // so the next code point is judged against the base.
        if (attaches && a >= 0 && a != ZW && a != BK && a != SP) {
            // An attached mark keeps the base's class and state.
            s.zwj = rawClass(cp) == ZWJ;
            return brk;
        }
        if (b == CM || b == ZWJ) {
            b = AL;     // a mark with no base to attach to reads as AL
        }
        s.zwj = rawClass(cp) == ZWJ;
        // An initial quote at the start or after an opener, a quote, glue, a break
        // or a space glues to what follows.
        int type = Character.getType(cp);
        // Set after decide has run, so decide sees the flag only for the following code point and
        // refuses a break right after the quote.
        s.openQuote = b == QU && type == Character.INITIAL_QUOTE_PUNCTUATION
            && (a < 0 || a == OP || a == QU || a == GL || a == ZW || a == BK || a == SP);
        // ri counts the run of regional indicators ending here; decide reads the count before this
        // update, i.e. up to and including a.
        s.ri = b == RI ? (a == RI ? s.ri + 1 : 1) : 0;
        s.number = b == NU ? 1 : s.number == 1 && (b == SY || b == IS) ? 1
            : s.number == 1 && (b == CL || b == CP) ? 2 : 0;
        s.prev2 = a;
        s.prev = b;
        s.prev2Cp = s.prevCp;
        s.prevCp = cp;
        return brk;
    }

    /** The pair decision for classes (a, b); the first rule that matches decides. */
    private static boolean decide(State s, int a, int b, int cp, int next, int tailoring) {
        // Rules run in a fixed order and each returns as soon as it matches, so later rules never
        // see a pair an earlier one settled; moving a rule changes results.
        int level = tailoring & LEVELS;
        if (a == ZW) {
            return true;
        }
        if (b == ZW || b == BK || b == SP) {
            return false;
        }
        if (a == BK) {
            return true;
        }
        if (a == WJ || b == WJ) {
            return false;
        }
        if (a == GL || (b == GL && a != SP && a != BA && a != HY)) {
            return false;
        }
        // No break before closing punctuation, exclamation or separators, except under loose when
        // a centred mark follows an ideographic class.
        if (b == CL || b == CP || b == EX || b == IS || b == SY) {
            return level == LOOSE && idLike(a) && centered(cp);
        }
        if (a == OP) {
            return false;
        }
        if (s.openQuote) {
            return false;
        }
        int type = Character.getType(cp);
        if (b == QU && type == Character.FINAL_QUOTE_PUNCTUATION) {
            // The end of the word counts as a space, so a final quote at the end never takes a
            // break before it.
            int n = next < 0 ? SP : classOf(next);
            if (n == SP || n == GL || n == WJ || n == CL || n == QU || n == CP
                || n == EX || n == IS || n == SY || n == BK || n == ZW) {
                return false;
            }
        }
        if ((a == CL || a == CP) && b == NS) {
            return false;
        }
        // Quotes break only between East Asian neighbours.
        if (b == QU && (type == Character.FINAL_QUOTE_PUNCTUATION
            || !eastAsian(s.prevCp) || next < 0 || !eastAsian(next))) {
            return false;
        }
        // Here prevCp is the quote itself and prev2Cp the code point before it; with no such code
        // point the break is refused.
        if (a == QU && (Character.getType(s.prevCp) == Character.INITIAL_QUOTE_PUNCTUATION
            || s.prev2Cp < 0 || !eastAsian(s.prev2Cp) || !eastAsian(cp))) {
            return false;
        }
        if (a == CB || b == CB) {
            return true;
        }
        if (b == BA || b == HY || b == NS) {
            // Loose lets centred nonstarters and some dashes break after ideographic classes.
            return level == LOOSE && idLike(a) && (b == NS && centered(cp) || cp == 0x2010 || cp == 0x2013);
        }
        if (a == BB) {
            return false;
        }
        // No break after a hyphen or BA whose own predecessor was HL.
        if (s.prev2 == HL && (a == HY || a == BA)) {
            return false;
        }
        if (a == SY && b == HL) {
            return false;
        }
        if (b == IN) {
            return level == LOOSE && idLike(a);
        }
        if (a == IN) {
            return level == LOOSE && (idLike(b) || b == IN);
        }
        if ((a == AL || a == HL) && b == NU || a == NU && (b == AL || b == HL)) {
            return false;
        }
        if (a == PR && (b == ID || b == EB || b == EM)) {
            return level == LOOSE;
        }
        if ((a == ID || a == EB || a == EM) && b == PO) {
            return level == LOOSE;
        }
        if ((a == PR || a == PO) && (b == AL || b == HL)
            || (a == AL || a == HL) && (b == PR || b == PO)) {
            return false;
        }
        // Numbers hold together with their prefixes, postfixes and separators.
        if ((a == CL || a == CP || a == NU) && (b == PO || b == PR)) {
            return false;
        }
        if ((a == PO || a == PR) && (b == OP || b == NU)) {
            return false;
        }
        if ((a == HY || a == IS || a == NU || a == SY) && b == NU) {
            return false;
        }
        // Hangul syllable sequences.
        if (a == JL && (b == JL || b == JV || b == H2 || b == H3)
            || (a == JV || a == H2) && (b == JV || b == JT)
            || (a == JT || a == H3) && b == JT) {
            return false;
        }
        if ((a == JL || a == JV || a == JT || a == H2 || a == H3) && b == PO) {
            return false;
        }
        if (a == PR && (b == JL || b == JV || b == JT || b == H2 || b == H3)) {
            return false;
        }
        if ((a == AL || a == HL) && (b == AL || b == HL)) {
            return false;
        }
        if (a == IS && (b == AL || b == HL)) {
            return false;
        }
        if ((a == AL || a == HL || a == NU) && b == OP && !eastAsian(cp)) {
            return false;
        }
        if (a == CP && !eastAsian(s.prevCp) && (b == AL || b == HL || b == NU)) {
            return false;
        }
        if (a == RI && b == RI) {
            // s.ri counts indicators up to a: odd means b closes a pair, even means a pair just
            // ended. For three indicators, the second follows ri 1 and stays joined, the third
            // follows ri 2 and may break.
            return s.ri % 2 == 0;  // regional indicators pair up
        }
        if (a == EB && b == EM) {
            return false;
        }
        // Any pair no rule claims may break.
        return true;
    }

    /** Whether {@code cp} is a combining mark. */
    private static boolean mark(int cp) {
        int type = Character.getType(cp);
        return type == Character.COMBINING_SPACING_MARK || type == Character.ENCLOSING_MARK
            || type == Character.NON_SPACING_MARK;
    }

    /** Whether a break lies between adjacent codepoints {@code before} and {@code after},
     *  judged with no context before them. */
    static boolean breaksBetween(int before, int after) {
        return breaksBetween(before, after, 0);
    }

    static boolean breaksBetween(int before, int after, int tailoring) {
        State s = new State();
        // A fresh State gives no earlier context: the first step only primes prev with before, and
        // the second step's result is the answer. E.g. two AL letters give false.
        step(s, before, after, tailoring);
        return step(s, after, -1, tailoring);
    }

    /** Whether break-all may break between {@code before} and {@code after}. */
    static boolean breakAllBetween(int before, int after, int tailoring) {
        // A ZWJ on either side, or a combining mark after, never allows a break, keeping clusters
        // whole.
        if (before == 0x200D || after == 0x200D || mark(after)) {
            return false;
        }
        // Closing punctuation never starts a line, opening punctuation and currency
        // signs never end one.
        if ("!?.,:;)]}%'\"/\u00a0\u2060\u202f\u2011\u00bb\u2019\u201d\u2026\u203c\u203d".indexOf(after) >= 0
            && after < 65536) {
            return false;
        }
        if ("([{'\"$+\\\u00a0\u2060\u202f\u2011\u00ab\u2018\u201c\u00a3\u00a5\u20ac".indexOf(before) >= 0
            && before < 65536) {
            return false;
        }
        int a = classOf(before);
        int b = classOf(after);
        // A BA code point after may break only when it is a hyphen, and U+2010 or U+2013 also need
        // loose; OP or QU before, and QU after, block too.
        return b != CL && b != NS && b != EX && b != PO
            && (b != BA || hyphen(after) && ((tailoring & LEVELS) >= LOOSE
                || after != 0x2010 && after != 0x2013))
            && a != OP && a != QU && b != QU;
    }

    private static boolean hyphen(int cp) {
        return cp == '-' || cp >= 0x2010 && cp <= 0x2013 && cp != 0x2011;
    }

    /** Split a word at its break opportunities. */
    static List<String> split(String word) {
        return split(word, true, 0);
    }

    static List<String> split(String word, boolean cjk) {
        return split(word, cjk, 0);
    }

    /** Classes that stay together inside a word when {@code cjk} splitting is off. */
    private static boolean keepLetter(int cp, int tailoring) {
        int c = classOf(cp, tailoring);
        return c == AL || c == HL || c == NU || c == ID || idLike(c)
            || c == CM || c == ZWJ;
    }

    /** Split a word at its break opportunities.
     *
     * @param cjk whether breaks between letter-like classes count too; otherwise
     *            only breaks after hyphens, after U+3000 or next to other classes do */
    static List<String> split(String word, boolean cjk, int tailoring) {
        // Plain ASCII words without hyphens stay whole.
        boolean plain = true;
        // Words made only of ASCII with no hyphen return whole without running the scan, even
        // where UAX rules would allow a break.
        for (int i = 0; i < word.length() && plain; i++) {
            plain = word.charAt(i) < 0x80 && !hyphen(word.charAt(i));
        }
        if (plain) {
            return List.of(word);
        }
        // out is created on the first break, so an unbroken word returns List.of(word); a broken
        // one returns an ArrayList whose pieces concatenate back to word.
        List<String> out = null;
        int start = 0;
        int prev = -1;
        boolean joined = false;    // whether the last non-hyphen codepoint was a letter or digit
        State st = new State();
        for (int i = 0; i < word.length(); ) {
            int cp = word.codePointAt(i);
            // A hyphen after a letter or digit breaks after it, except an ASCII
            // hyphen before a digit and a hyphen before another hyphen.
            boolean afterHyphen = prev >= 0 && hyphen(prev) && joined
                && (!Character.isDigit(cp) || prev != '-') && !hyphen(cp);
            int next = i + Character.charCount(cp) < word.length()
                ? word.codePointAt(i + Character.charCount(cp)) : -1;
            // step runs on every code point, even when its answer goes unused, so the state tracks
            // the whole text.
            boolean uax = step(st, cp, next, tailoring);
            // afterHyphen forces a break whatever UAX says; otherwise the UAX break counts only if
            // prev is not a hyphen and, when cjk is off, prev is U+3000 or either side fails
            // keepLetter. E.g. 'a--b' splits only before 'b'.
            if (prev >= 0 && (afterHyphen || !hyphen(prev) && (cjk || prev == 0x3000
                || !keepLetter(prev, tailoring) || !keepLetter(cp, tailoring)) && uax)) {
                if (out == null) {
                    out = new ArrayList<>();
                }
                out.add(word.substring(start, i));
                start = i;
            }
            // Hyphens leave joined as it was, so a run of hyphens still looks back to the letter
            // before it.
            if (!hyphen(cp)) {
                joined = Character.isLetterOrDigit(cp);
            }
            prev = cp;
            i += Character.charCount(cp);
        }
        if (out == null) {
            return List.of(word);
        }
        out.add(word.substring(start));
        return out;
    }
}
