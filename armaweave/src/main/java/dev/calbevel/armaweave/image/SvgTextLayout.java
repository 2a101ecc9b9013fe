/*
 * Turns one SVG text element and its nested tspan and a children into shaped glyph pieces with
 * absolute pen origins. lay first walks the tree with collect, which builds one
 * whitespace-collapsed string, an Element per node in pre-order (parents referenced by index), and
 * Spans tying character ranges to the element that owns them. positions fills per-character
 * x/y/dx/dy arrays, and pieces cuts the spans into shaped Pieces. vertical and horizontal then
 * fill each piece's y and x, so both need the piece list first. Element fields such as to, anchor,
 * rel, size and chain are filled in after construction, some lazily by chainOf.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.text.Face;
import dev.calbevel.armaweave.text.FaceChain;
import dev.calbevel.armaweave.text.FontSet;
import dev.calbevel.armaweave.text.Shaper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Lays out one text element: collapses the source whitespace, spreads the characters across the
 * <code>x</code>/<code>y</code>/<code>dx</code>/<code>dy</code> lists, places every &lt;tspan&gt; on its own
 * baseline, splits the text into glyph runs, and shapes them.
 *
 * <p>The positions are kept in parallel per-character arrays. A run of text is then turned into pieces that
 * each keep the style that produced them, cut wherever a positioned character starts.
 */
final class SvgTextLayout {

    /**
     * Only static methods are used; the class is never instantiated.
     */
    private SvgTextLayout() {}

    /** The shaped pieces and the horizontal stretch applied to them. */
    record Laid(List<Piece> pieces, double stretch) {}

    /** One shaped glyph and the pen origin it paints at. */
    record Glyph(Face face, int glyph, float x, float y) {}

    /**
     * A run of shaped glyphs that keeps the style which produced it. x and y are the absolute pen origin
     * on the enclosing text element's line.
     */
    static final class Piece {

        private final Map<String, String> st;
        /**
         * Index into Text.elements of the element whose span produced this piece.
         */
        private final int element;
        /**
         * Character range in the collapsed string; from also indexes the per-character position
         * arrays.
         */
        private final int from;
        private final int to;
        private final double size;
        private final FaceChain chain;
        private final List<Glyph> glyphs = new ArrayList<>();
        /**
         * The shaper's returned width. spacing is the letter and word spacing added after it;
         * horizontal counts both, while adjust and anchor measure with advance alone.
         */
        private double advance;
        private double spacing;
        private double x;
        private double y;
        /**
         * Baseline offset of the owning element plus its anchor's alignment offset, set by
         * vertical.
         */
        private double rel;

        Piece(Map<String, String> st, int element, int from, int to, double size, FaceChain chain) {
            this.st = st;
            this.element = element;
            this.from = from;
            this.to = to;
            this.size = size;
            this.chain = chain;
        }

        FaceChain chain() {
            return chain;
        }

        Map<String, String> st() {
            return st;
        }

        double size() {
            return size;
        }

        List<Glyph> glyphs() {
            return glyphs;
        }

        double x() {
            return x;
        }

        double y() {
            return y;
        }

        double advance() {
            return advance;
        }
    }

    /** One node of the text tree, carrying the inherited style and enough to finish placing its run. */
    private static final class Element {

        final Svg.Node node;
        final Map<String, String> st;
        /**
         * Index of the parent Element, or -1 for the root; parents always come before their
         * children.
         */
        final int parent;
        /**
         * Start offset in the collapsed string at the time the node is visited; to is set after
         * the children, so the range also covers descendants' text.
         */
        final int from;
        int to;
        /**
         * Index of the nearest element, itself or an ancestor, whose baseline-shift has a non-zero
         * kind; -1 when there is none.
         */
        int anchor = -1;
        /**
         * Baseline offset relative to the anchor (or to the root when unanchored); above and below
         * are the inline box extents.
         */
        double rel;
        double above;
        double below;
        /**
         * size and chain stay unset until chainOf first runs for this element.
         */
        double size;
        String align;
        FaceChain chain;

        Element(Svg.Node node, Map<String, String> st, int parent, int from) {
            this.node = node;
            this.st = st;
            this.parent = parent;
            this.from = from;
        }
    }

    /** A contiguous run of the collapsed string together with the element that owns it. */
    private record Span(int element, int from, int to) {}

    /** The collapsed string plus the per-character position lists it is measured against. */
    private static final class Text {

        /**
         * Collapsed text of the whole element, including descendants.
         */
        final StringBuilder chars = new StringBuilder();
        final List<Element> elements = new ArrayList<>();
        /**
         * Non-empty, non-overlapping and in string order, because collect appends them as it
         * reads.
         */
        final List<Span> spans = new ArrayList<>();
        /**
         * x and y hold NaN where no absolute position applies; dx and dy hold 0 there.
         */
        double[] x;
        double[] y;
        double[] dx;
        double[] dy;
    }

    static Laid lay(Svg.Node n, Map<String, String> st, double[] vp, FontSet fonts) {
        Text t = new Text();
        // Parent -1 makes element 0 the root.
        collect(n, st, -1, t);
        trimEnd(t);
        // Whitespace-only or empty content yields no pieces and a stretch of 1.
        if (t.chars.length() == 0) {
            return new Laid(List.of(), 1.0);
        }
        positions(t, vp);
        String s = t.chars.toString();
        // Resolved against the viewport width and the root font size; 0 means no textLength.
        double total = textLength(n, vp, SvgPainter.fontSize(st));
        // textLength spreads the clusters apart unless lengthAdjust asks to stretch the glyphs instead.
        boolean spread = total > 0.0 && !"spacingAndGlyphs".equals(n.attrs.get("lengthadjust"));
        List<Piece> pieces = pieces(t, s, fonts, spread);
        vertical(t, pieces, fonts);
        double stretch = horizontal(t, s, pieces, total, spread);
        return new Laid(pieces, stretch);
    }

    private static void collect(Svg.Node n, Map<String, String> st, int parent, Text t) {
        // The index is taken before the children are added, which gives pre-order numbering.
        int me = t.elements.size();
        Element e = new Element(n, st, parent, t.chars.length());
        t.elements.add(e);
        for (Svg.Node k : n.kids) {
            if (k.tag.equals("#text")) {
                int from = t.chars.length();
                append(t.chars, k.text);
                // Text that collapses to nothing (such as leading whitespace) adds no span.
                if (t.chars.length() > from) {
                    t.spans.add(new Span(me, from, t.chars.length()));
                }
            } else if (k.tag.equals("tspan") || k.tag.equals("a")) {
                // A display:none child adds neither characters nor an element; other children get
                // the style from SvgPainter.inherit.
                if (!"none".equals(k.props.get("display"))) collect(k, SvgPainter.inherit(k, st), me, t);
            }
        }
        e.to = t.chars.length();
    }

    /** Collapses each run of whitespace to a single space, dropped entirely at the start of the string. */
    private static void append(StringBuilder out, String text) {
        // Collapsing reads the last character already in out, so it also works across text nodes:
        // "a " followed by " b" gives "a b".
        if (text == null) return;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            boolean white = c == ' ' || c == '\t' || c == '\n' || c == '\r';
            if (!white) out.append(c);
            else if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') out.append(' ');
        }
    }

    private static void trimEnd(Text t) {
        int len = t.chars.length();
        // append never writes two spaces in a row, so at most one trailing space can exist.
        if (len == 0 || t.chars.charAt(len - 1) != ' ') return;
        t.chars.setLength(len - 1);
        for (Element e : t.elements) e.to = Math.min(e.to, len - 1);
        // Walks back from the last span: a span lying wholly past the cut is removed, the one that
        // straddles it is shortened, and the walk stops at the first span ending at or before it.
        // Example: "ab " with spans (0,2) and (2,3) keeps (0,2) and drops (2,3).
        for (int i = t.spans.size() - 1; i >= 0; i--) {
            Span s = t.spans.get(i);
            if (s.to <= len - 1) break;
            if (s.from >= len - 1) t.spans.remove(i);
            else t.spans.set(i, new Span(s.element, s.from, len - 1));
        }
    }

    // ------------------------------------------------------------------
    // Positions.

    private static void positions(Text t, double[] vp) {
        // x lists resolve against the viewport width and y lists against its height, each at the
        // element's own font size.
        int len = t.chars.length();
        t.x = filled(len, Double.NaN);
        t.y = filled(len, Double.NaN);
        t.dx = filled(len, 0.0);
        t.dy = filled(len, 0.0);
        // Elements run in pre-order, so a descendant's list overwrites its ancestor's values on
        // the characters it covers.
        for (Element e : t.elements) {
            double fs = SvgPainter.fontSize(e.st);
            spread(t, e, lengths(e.node.attrs.get("x"), vp[0], fs), t.x);
            spread(t, e, lengths(e.node.attrs.get("y"), vp[1], fs), t.y);
            spread(t, e, lengths(e.node.attrs.get("dx"), vp[0], fs), t.dx);
            spread(t, e, lengths(e.node.attrs.get("dy"), vp[1], fs), t.dy);
        }
    }

    private static double[] filled(int n, double v) {
        double[] a = new double[n];
        Arrays.fill(a, v);
        return a;
    }

    /** Assigns successive list entries to successive characters of the element. */
    private static void spread(Text t, Element e, double[] values, double[] into) {
        // Steps one code point at a time, so a surrogate pair takes one value, stored at its first
        // index. Extra values are ignored, and with too few the rest keep their values. Example:
        // x="10 20" on "abc" sets x[0]=10 and x[1]=20 and leaves x[2] as it was.
        int k = 0;
        for (int i = e.from; i < e.to && k < values.length; i += Character.charCount(t.chars.codePointAt(i))) {
            into[i] = values[k++];
        }
    }

    /** A <em>list-of-lengths</em>: comma- or space-separated, each resolved like any other length. */
    static double[] lengths(String v, double ref, double fs) {
        if (v == null || v.isBlank()) return new double[0];
        List<Double> out = new ArrayList<>();
        for (int i = 0, n = v.length(); i < n; ) {
            while (i < n && (v.charAt(i) == ',' || Character.isWhitespace(v.charAt(i)))) i++;
            int start = i;
            while (i < n && v.charAt(i) != ',' && !Character.isWhitespace(v.charAt(i))) i++;
            // After the separators are skipped, this only happens at the end of the string.
            if (i == start) break;
            double d = SvgPath.length(v.substring(start, i), ref, fs);
            // A token that SvgPath.length reports as NaN ends the list, and the values before it
            // are kept.
            if (Double.isNaN(d)) break;
            out.add(d);
        }
        double[] a = new double[out.size()];
        for (int k = 0; k < a.length; k++) a[k] = out.get(k);
        return a;
    }

    // ------------------------------------------------------------------
    // Runs.

    /**
     * Splits each span into shaped pieces, cutting before positioned characters, at every cluster when
     * <code>spread</code> or letter spacing applies, and after spaces when word spacing applies.
     */
    private static List<Piece> pieces(Text t, String s, FontSet fonts, boolean spread) {
        List<Piece> out = new ArrayList<>();
        for (Span sp : t.spans) {
            Element e = t.elements.get(sp.element);
            // Letter and word spacing come from the style of the span's own element.
            double ls = spacing(e.st.get("letter-spacing"), e.st);
            double ws = spacing(e.st.get("word-spacing"), e.st);
            // One piece per cluster, so adjust can move each one or each can carry its own letter
            // spacing.
            boolean eachCluster = spread || ls != 0.0;
            int from = sp.from;
            for (int i = sp.from; i < sp.to; ) {
                // Clamped so a cluster never runs past this span into text owned by another
                // element.
                int end = Math.min(sp.to, Shaper.clusterEnd(s, i));
                // i > from prevents empty pieces. A word-spacing cut falls right after a space, so
                // "ab cd" becomes "ab " and "cd".
                boolean cut =
                        i > from
                                && (positioned(t, i)
                                        || eachCluster
                                        || ws != 0.0 && s.charAt(i - 1) == ' ');
                if (cut) {
                    out.add(shape(t, e, sp.element, s, from, i, fonts, ls, ws));
                    from = i;
                }
                i = end;
            }
            // The remaining text is always emitted, so every span yields at least one piece.
            out.add(shape(t, e, sp.element, s, from, sp.to, fonts, ls, ws));
        }
        return out;
    }

    private static boolean positioned(Text t, int i) {
        return !Double.isNaN(t.x[i]) || !Double.isNaN(t.y[i]) || t.dx[i] != 0.0 || t.dy[i] != 0.0;
    }

    private static Piece shape(
            Text t,
            Element e,
            int element,
            String s,
            int from,
            int to,
            FontSet fonts,
            double ls,
            double ws) {
        // Must come before the Piece is built: chainOf is what sets e.size.
        FaceChain chain = chainOf(e, fonts);
        Piece p = new Piece(e.st, element, from, to, e.size, chain);
        String text = s.substring(from, to);
        p.advance =
                Shaper.shared()
                        .run(
                                chain,
                                text,
                                (float) e.size,
                                Shaper.rtlOnly(text),
                                (face, glyph, x, y) -> p.glyphs.add(new Glyph(face, glyph, x, y)));
        int clusters = 0;
        int spaces = 0;
        // Counts by cluster start. Example: ls=2, ws=4 and text "ab " give 3 clusters and 1 space,
        // so spacing = 2·3 + 4·1 = 10.
        for (int i = 0; i < text.length(); i = Shaper.clusterEnd(text, i)) {
            clusters++;
            if (text.charAt(i) == ' ') spaces++;
        }
        p.spacing = ls * clusters + ws * spaces;
        return p;
    }

    private static FaceChain chainOf(Element e, FontSet fonts) {
        // Cached per element; shape and shift both go through here, so the chain and size are
        // computed once.
        if (e.chain == null) {
            e.size = SvgPainter.fontSize(e.st);
            e.chain = SvgText.chain(fonts, e.st);
        }
        return e.chain;
    }

    private static double spacing(String v, Map<String, String> st) {
        // Missing, blank, "normal" or unparsable values give 0; the element's font size serves as
        // both the reference and the font size for the length.
        if (v == null || v.isBlank() || v.trim().equals("normal")) return 0.0;
        double d = SvgPath.length(v, SvgPainter.fontSize(st), SvgPainter.fontSize(st));
        return Double.isNaN(d) ? 0.0 : d;
    }

    // ------------------------------------------------------------------
    // Horizontal placement.

    /** Lays the pen out, fits the run to <code>textLength</code>, and anchors each chunk on its first piece. */
    private static double horizontal(Text t, String s, List<Piece> pieces, double total, boolean spread) {
        // A single pen runs across all pieces: an absolute x resets it and dx is added on top.
        // Example: A (advance 10, spacing 2) at 0, then B with no x and dx=3, gives B.x = 0+10+2+3
        // = 15.
        double pen = 0.0;
        for (Piece p : pieces) {
            if (!Double.isNaN(t.x[p.from])) pen = t.x[p.from];
            pen += t.dx[p.from];
            p.x = pen;
            pen += p.advance + p.spacing;
        }
        // Fitting happens before anchoring, so anchors measure the adjusted positions.
        double stretch = total > 0.0 ? adjust(pieces, total, spread) : 1.0;
        int start = 0;
        // A new chunk starts at every piece whose first character has an absolute x or y; running
        // to size() inclusive flushes the last chunk.
        for (int i = 1; i <= pieces.size(); i++) {
            if (i == pieces.size() || startsChunk(t, pieces.get(i))) {
                anchor(pieces, start, i, stretch);
                start = i;
            }
        }
        return stretch;
    }

    private static double textLength(Svg.Node n, double[] vp, double fs) {
        double d = SvgPath.length(n.attrs.get("textlength"), vp[0], fs);
        // Zero, negative, NaN and infinite values all become 0, meaning "no textLength".
        return d > 0.0 && Double.isFinite(d) ? d : 0.0;
    }

    /** Either fits the run to {@code total} or spreads its clusters along it, returning the stretch to report. */
    private static double adjust(List<Piece> pieces, double total, boolean spread) {
        if (pieces.isEmpty()) return 1.0;
        Piece first = pieces.get(0);
        double start = first.x;
        double end = start;
        // The natural extent runs from the first piece to the furthest right edge and ignores
        // spacing.
        for (Piece p : pieces) end = Math.max(end, p.x + p.advance);
        double natural = end - start;
        if (!(natural > 0.0)) return 1.0;
        if (!spread) {
            // Example: natural 100 and total 150 give k=1.5, so a piece at start+40 moves to
            // start+60; k is returned so the glyphs can be stretched to match.
            double k = total / natural;
            for (Piece p : pieces) p.x = start + (p.x - start) * k;
            return k;
        }
        if (pieces.size() < 2) return 1.0;
        // The difference is shared equally between gaps. Example: 4 pieces, natural 100, total 130
        // give extra=10, moving pieces 1 to 3 by 10, 20 and 30; a smaller total gives a negative
        // extra, which pulls them together.
        double extra = (total - natural) / (pieces.size() - 1);
        for (int i = 1; i < pieces.size(); i++) pieces.get(i).x += extra * i;
        return 1.0;
    }

    private static boolean startsChunk(Text t, Piece p) {
        return !Double.isNaN(t.x[p.from]) || !Double.isNaN(t.y[p.from]);
    }

    private static void anchor(List<Piece> pieces, int from, int to, double stretch) {
        Piece first = pieces.get(from);
        String a = first.st.get("text-anchor");
        // A missing or "start" anchor leaves the chunk as laid; unrecognised values fall through
        // to a shift of 0.
        if (a == null || a.equals("start")) return;
        double start = first.x;
        double end = start;
        for (int i = from; i < to; i++) {
            Piece p = pieces.get(i);
            // Advances are scaled by the stretch so the measured width matches the stretched
            // glyphs.
            end = Math.max(end, p.x + p.advance * stretch);
        }
        // Example: a chunk from 10 to 70 shifts by -30 for middle and by -60 for end.
        double shift = a.equals("middle") ? -(end - start) / 2.0 : a.equals("end") ? -(end - start) : 0.0;
        for (int i = from; i < to; i++) pieces.get(i).x += shift;
    }

    // ------------------------------------------------------------------
    // Vertical placement.

    /** Places every run on its own baseline, resolving each element's shift against its parent. */
    private static void vertical(Text t, List<Piece> pieces, FontSet fonts) {
        // Pre-order numbering means each parent is shifted before its children read its rel,
        // anchor and size.
        for (int i = 0; i < t.elements.size(); i++) shift(t, i, fonts);
        // The line box is built from the root's inline box plus the items of all elements that own
        // pieces.
        double[] line = SvgTextBaselines.lineBox(t.elements.get(0).above, t.elements.get(0).below, lineItems(t, pieces));
        double pen = 0.0;
        for (Piece p : pieces) {
            Element e = t.elements.get(p.element);
            p.rel = e.rel + (e.anchor < 0 ? 0.0 : anchored(t.elements.get(e.anchor), line));
            // An absolute y sets the pen so that this piece's shifted baseline lands exactly on
            // it. Example: y=50 and rel=-5 give pen=55; a later piece with rel 0 and no y then
            // sits at 55.
            if (!Double.isNaN(t.y[p.from])) pen = t.y[p.from] - p.rel;
            pen += t.dy[p.from];
            // The dominant-baseline offset for the element's chain and size is added last.
            p.y = pen + p.rel + SvgTextBaselines.dominant(e.node, e.st, e.chain, e.size);
        }
    }

    private static double anchored(Element a, double[] line) {
        return SvgTextBaselines.aligned(a.align, a.above, a.below, line);
    }

    /**
     * The items the line box is built from: each unanchored element's box at its offset, and once per
     * anchoring element its alignment kind and box.
     */
    private static List<double[]> lineItems(Text t, List<Piece> pieces) {
        List<double[]> out = new ArrayList<>();
        boolean[] seen = new boolean[t.elements.size()];
        for (Piece p : pieces) {
            Element e = t.elements.get(p.element);
            if (e.anchor < 0) {
                // Unanchored items are {0, top, bottom} with the top and bottom already offset by
                // the element's rel.
                out.add(new double[] {0.0, e.rel - e.above, e.rel + e.below});
            } else if (!seen[e.anchor]) {
                seen[e.anchor] = true;
                Element a = t.elements.get(e.anchor);
                out.add(new double[] {SvgTextBaselines.kind(a.align), a.above, a.below});
            }
        }
        return out;
    }

    private static void shift(Text t, int i, FontSet fonts) {
        Element e = t.elements.get(i);
        FaceChain chain = chainOf(e, fonts);
        double[] box = SvgTextBaselines.inlineBox(e.st, chain, e.size);
        e.above = box[0];
        e.below = box[1];
        // The root only needs its box; it keeps rel 0 and no anchor.
        if (e.parent < 0) return;
        Element up = t.elements.get(e.parent);
        // Read from the node's own props rather than the inherited style, so the shift is not
        // inherited as a value.
        String v = e.node.props.get("baseline-shift");
        // An alignment-kind shift makes the element its own anchor with rel 0; its place then
        // comes from SvgTextBaselines.aligned against the line box.
        if (SvgTextBaselines.kind(v) != 0) {
            e.anchor = i;
            e.align = v.trim();
            e.rel = 0.0;
            return;
        }
        e.anchor = up.anchor;
        // Otherwise the element keeps its parent's anchor and subtracts the raise from the
        // parent's offset, so a positive raise gives a smaller y.
        e.rel = up.rel - SvgTextBaselines.raise(v, up.size, e.above + e.below, e.size);
    }
}
