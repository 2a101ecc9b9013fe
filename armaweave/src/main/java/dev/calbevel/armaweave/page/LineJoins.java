package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Collapse;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.TextAlign;

import java.util.ArrayList;
import java.util.List;

/// Line-walk probes for whether adjacent inline items or boxes may be broken
/// apart: pure reads of the item and box graph they are handed.
final class LineJoins {

    private LineJoins() {
    }

    /// Whether two boxes sit under a `nowrap` nearest common ancestor.
    @SuppressWarnings("PMD.CompareObjectsWithEquals")
    static boolean nowrapBoxes(Box a, Box b) {
        if (a == b) return a.style != null && a.style.nowrap();
        for (Box x = a; x != null; x = x.parent)
            for (Box y = b; y != null; y = y.parent)
                if (x == y) return x.style != null && x.style.nowrap();
        return false;
    }

    /// Whether the seam between two items is `nowrap`: both styles when they
    /// share an owner, otherwise the nearest common ancestor's.
    @SuppressWarnings("PMD.CompareObjectsWithEquals")
    static boolean nowrapBetween(InlineItems.Item a, InlineItems.Item b) {
        if (a.owner() == b.owner()) return a.style().nowrap() && b.style().nowrap();
        for (Box x = a.owner(); x != null; x = x.parent)
            for (Box y = b.owner(); y != null; y = y.parent)
                if (x == y) return x.style != null && x.style.nowrap();
        return false;
    }

    /// Whether an item may not be broken from its predecessor.
    static boolean joined(InlineItems.Item it, InlineItems.Item prev) {
        if (it.space()) return false;
        if (it.style().splitChars || prev.style().splitChars) {
            if (!it.style().uaxBreakAll || !prev.style().uaxBreakAll || it.fresh()
                    || it.atom() != null || it.live() != null || prev.atom() != null
                    || prev.live() != null
                    || it.text() == null || prev.text() == null || it.text().isEmpty()
                    || prev.text().isEmpty() || it.text() == "\n" || it.text() == "\u0001"
                    || prev.text() == "\n" || prev.text() == "\u0001")
                return false;
            int last = prev.text().codePointBefore(prev.text().length());
            int first = it.text().codePointAt(0);
            return !LineBreaks.breakAllBetween(last, first, InlineItems.breakLevel(it.style(), it.owner()));
        }
        var after = prev.atom() == null && prev.live() == null && prev.text() != null && !prev.text().isEmpty() &&
                (glue(prev.text().charAt(prev.text().length() - 1)) ||
                        it.atom() != null && cgj(prev.text().charAt(prev.text().length() - 1)) ||
                        prev.text().charAt(prev.text().length() - 1) == '\u00A0' &&
                                it.atom() == null && it.live() == null &&
                                it.text() != null && !it.text().isEmpty() &&
                                (it.style().textAlign.justifies() ||
                                        it.style().textAlignLast == dev.calbevel.armaweave.css.TextAlign.JUSTIFY));
        var before = it.atom() == null && it.live() == null && it.text() != null && !it.text().isEmpty() &&
                glue(it.text().charAt(0)) ||
                it.atom() == null && it.live() == null && prev.atom() != null &&
                        it.text() != null && !it.text().isEmpty() && cgj(it.text().charAt(0));
        return after || before || noBreakAcross(it, prev, false) || combinedJoined(it, prev);
    }

    /// Between two text runs when either is combined.
    static boolean combinedJoined(InlineItems.Item it, InlineItems.Item prev) {
        if (!it.combined() && !prev.combined() || it.fresh() ||
                it.atom() != null || it.live() != null ||
                prev.atom() != null || prev.live() != null ||
                it.text() == null || prev.text() == null ||
                it.text().isEmpty() || prev.text().isEmpty() ||
                it.text() == "\n" || it.text() == "\u0001" ||
                prev.text() == "\n" || prev.text() == "\u0001" ||
                it.style().lineBreakAnywhere) return false;
        int last = prev.text().codePointBefore(prev.text().length());
        int first = it.text().codePointAt(0);
        if (last == ' ' || first == ' ' || last == '\u00A0' || first == '\u00A0') return false;
        return !LineBreaks.breaksBetween(last, first, InlineItems.breakLevel(it.style(), it.owner()));
    }

    /// The base an anonymous ruby pair wraps, null when the pair is not anonymous.
    static Box pairBase(Box pair) {
        if (!pair.anonPair) return null;
        for (var c : pair.kids) if (c.rubyBase) return c;
        return null;
    }

    /// Whether the seam between two items' edge texts may not break, reading
    /// into an atom's anonymous ruby pair base for its edge text.
    static boolean noBreakAcross(InlineItems.Item it, InlineItems.Item prev, boolean wordRun) {
        if (it.joined() || it.fresh() || it.live() != null ||
                prev.live() != null) return false;
        // An atom counts only through the edge text of its pair base.
        Box pt = prev.atom() == null ? null : pairEdge(prev.atom(), true);
        Box nt = it.atom() == null ? null : pairEdge(it.atom(), false);
        if (prev.atom() != null && pt == null || it.atom() != null && nt == null) return false;
        String a = pt == null ? prev.text() : pt.text;
        String b = nt == null ? it.text() : nt.text;
        if (a == null || b == null || a.isEmpty() || b.isEmpty() ||
                a == "\n" || a == "\u0001" || b == "\n" || b == "\u0001") return false;
        return noBreakBetween(a.codePointBefore(a.length()),
                pt == null ? prev.style() : pt.style,
                b.codePointAt(0),
                nt == null ? it.style() : nt.style,
                InlineItems.breakLevel(nt == null ? it.style() : nt.style,
                        nt == null ? it.owner() : nt),
                !wordRun, !wordRun);
    }

    /// The edge text box of an anonymous ruby pair's base, or null when the
    /// edge is not plain non-space text.
    static Box pairEdge(Box pair, boolean end) {
        Box base = pairBase(pair);
        Box t = base == null ? null : edgeText(base, end);
        if (t == null || t == base) return null;
        int c = end ? t.text.codePointBefore(t.text.length()) : t.text.codePointAt(0);
        return Character.isWhitespace(c) || Character.isSpaceChar(c) ? null : t;
    }

    private static Box edgeText(Box b, boolean end) {
        for (int n = b.kids.size(), i = 0; i < n; i++) {
            var k = b.kids.get(end ? n - 1 - i : i);
            if (k.kind == Box.Kind.TEXT) {
                if (k.inst.liveText != null) return b;
                if (k.text != null && !k.text.isEmpty()) return k;
                continue;
            }
            if (k.kind != Box.Kind.ELEMENT || k.isControl() || k.isImage() ||
                    k.style.absolute || k.style.floating ||
                    k.style.display != dev.calbevel.armaweave.css.Display.INLINE) return b;
            Box t = edgeText(k, end);
            if (t == k) return b;
            if (t != null) return t;
        }
        return null;
    }

    /// Whether the line breaker finds no break between two adjacent code
    /// points, with break-anywhere and minimum-character styles allowing one.
    static boolean noBreakBetween(int a, Style as, int b, Style bs,
                                  int level,
                                  boolean anywhere, boolean chars) {
        if (as.collapse == Collapse.BREAK_SPACES && LineText.hangSep(a) && !glue((char) a))
            return false;
        if (a == ' ') return false;
        if (anywhere && (as.breakAnywhere || bs.breakAnywhere) ||
                chars && (as.minChar || bs.minChar))
            return false;
        String seam = new String(Character.toChars(a)) + new String(Character.toChars(b));
        return LineBreaks.split(seam, true, level).size() == 1;
    }

    /// Narrow NBSP, word joiner, ZWNBSP, ZWJ, or any other glue-class
    /// character except NBSP.
    static boolean glue(char c) {
        return c == '\u202F' || c == '\u2060' || c == '\uFEFF' || c == '\u200D' ||
                c != '\u00A0' && LineBreaks.glueClass(c);
    }

    /// Combining grapheme joiner.
    static boolean cgj(char c) {
        return c == '\u034F';
    }

    /// The inline ancestors with `wrap-inside: avoid` around an item,
    /// outermost first; an atom's chain starts at its owner's parent.
    static List<Box> avoidChain(InlineItems.Item it) {
        var x = it.atom() != null ? it.owner().parent : it.owner();
        var chain = new ArrayList<Box>();
        for (; x != null && x.kind == Box.Kind.ELEMENT &&
                x.style.display == dev.calbevel.armaweave.css.Display.INLINE; x = x.parent)
            if ("avoid".equals(x.style.get("wrap-inside", "auto")))
                chain.add(0, x);
        return chain;
    }
}
