/*
 * Adds text-emphasis marks by rewriting the box tree so that each markable cluster of direct text
 * becomes an anonymous ruby. The cluster is the ruby's base and an `rt` holding the mark glyph is
 * its annotation. `emphasize` handles ordinary boxes, while `emphasizeRuby` first regroups a
 * ruby's bases and annotations into inner rubies. Both call `emphasizeText`, which splits text
 * into plain runs and marked clusters. A single `int[]` counter is threaded through every helper
 * so generated boxes get distinct keys, and every new ruby is finished by the builder's
 * `rubyParts` pass.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Content;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.List;

/** Paints `text-emphasis` marks over textual content.
 *  Generation piggybacks on the ruby machinery: a mark is an `rt` glyph laid out under
 *  `display:ruby-text`, so `text-emphasis-position` maps directly onto `ruby-position`. */
final class Emphasis {
    /**
     * Shared builder that supplies style computation, anonymous styles, media and the ruby part
     * pass for every box created here.
     */
    private final BoxBuilder bb;

    Emphasis(BoxBuilder bb) {
        this.bb = bb;
    }

    /** Paints marks over each unit of direct text in `box`. */
    void emphasize(Box box) {
        // A null mark leaves the box untouched. That happens for none, an empty style, an empty
        // quoted string or an unknown shape.
        String mark = emphasisMark(box.style);
        if (mark == null) {
            return;
        }
        // This scan runs first so a box with no direct text keeps its kids list as it is instead
        // of being rebuilt.
        boolean any = false;
        for (Box k : box.kids) {
            any |= k.kind == Box.Kind.TEXT && k.text != null;
        }
        if (!any) {
            return;
        }
        Style st = box.style;
        boolean vertical = st.get("writing-mode").startsWith("vertical");
        String pos = st.get("text-emphasis-position").toLowerCase();
        // In vertical writing the mark goes under only when the position names left; in horizontal
        // writing only when it names under. For example, "over right" in a vertical mode gives
        // under=false, so the rt gets ruby-position over.
        boolean under = vertical ? pos.contains("left") : pos.contains("under");
        String color = st.get("text-emphasis-color");
        List<Box> out = new ArrayList<>();
        // One-element array used as a mutable counter shared by all helpers. Each generated key
        // takes the next value, which keeps keys distinct under this box.
        int[] n = {0};
        // Non-text kids and text kids with null text pass through in order. Each text kid expands
        // in place into plain text and mark rubies.
        for (Box kid : box.kids) {
            if (kid.kind != Box.Kind.TEXT || kid.text == null) {
                out.add(kid);
                continue;
            }
            emphasizeText(box, kid, st, mark, under, color, out, n);
        }
        // The kids are cleared and re-added through add because `out` already holds the final
        // order.
        box.kids.clear();
        for (Box kid : out) {
            box.add(kid);
        }
    }

    /** A ruby holding text and otherwise only `rt`/`rp` children. */
    static boolean simpleRuby(Box r) {
        // The box needs both the ruby tag and a computed ruby role; a box with no style is never
        // simple.
        if (!"ruby".equals(r.tag) || r.style == null || !"ruby".equals(r.style.rubyRole)) {
            return false;
        }
        // Any other element child, such as an rtc or a nested ruby, disqualifies the box. A ruby
        // holding only rt/rp children and no text returns false.
        boolean text = false;
        for (Box k : r.kids) {
            if (k.kind == Box.Kind.TEXT && k.text != null) {
                text = true;
            } else if (!"rt".equals(k.tag) && !"rp".equals(k.tag)) {
                return false;
            }
        }
        return text;
    }

    /** Whether `c` can carry a text-emphasis mark: not whitespace, control, separator or
     *  zero-width space, and not punctuation unless it is one of the marked symbols. */
    private static boolean markedUnit(int c) {
        // Punctuation by BoxBuilder.isPunct is excluded unless markedPunct accepts it, so # still
        // takes a mark.
        int type = Character.getType(c);
        return !Character.isWhitespace(c) && type != Character.CONTROL
                && type != Character.SPACE_SEPARATOR && type != Character.LINE_SEPARATOR
                && type != Character.PARAGRAPH_SEPARATOR && c != 0x200B
                && (!BoxBuilder.isPunct(c) || markedPunct(c));
    }

    /** Punctuation that still carries a mark. */
    private static boolean markedPunct(int c) {
        return switch (c) {
            case 0x0023, 0x0025, 0x0026, 0x0040, 0x00A7, 0x00B6 -> true;      // # % & @ § ¶
            case 0x0609, 0x060A, 0x066A, 0x2030, 0x2031 -> true;              // percent and per-mille signs
            case 0x204A, 0x204B, 0x2053, 0x303D -> true;
            case 0xFE5F, 0xFE60, 0xFE6A, 0xFE6B -> true;                      // small forms
            case 0xFF03, 0xFF05, 0xFF06, 0xFF20 -> true;                      // ＃ ％ ＆ ＠
            default -> false;
        };
    }

    /** Whether `m` glues onto the mark before it, so a cluster is marked once. */
    private static boolean combining(int m) {
        // These code points extend the preceding marked unit, so a base letter with its accents or
        // selectors forms one cluster and gets one mark.
        int mt = Character.getType(m);
        return mt == Character.NON_SPACING_MARK || mt == Character.COMBINING_SPACING_MARK
                || mt == Character.ENCLOSING_MARK || m == 0x200D
                || (m >= 0xFE00 && m <= 0xFE0F);    // variation selectors pick the glyph form
    }

    /**
     * Counts the clusters that would get a mark. A marked unit and the combining code points after
     * it count once, and unmarked code points count zero. For example, "e" plus U+0301, then a
     * space, then "x" gives 2.
     */
    private static int markCount(String t) {
        int n = 0;
        for (int i = 0; i < t.length(); ) {
            int c = t.codePointAt(i);
            i += Character.charCount(c);
            if (!markedUnit(c)) {
                continue;
            }
            n++;
            while (i < t.length() && combining(t.codePointAt(i))) {
                i += Character.charCount(t.codePointAt(i));
            }
        }
        return n;
    }

    /** The `rt` that carries one mark glyph. A string mark stands upright in vertical
     *  writing. */
    private Box markNote(Box parent, Box like, Style st, String mark, boolean under, String color, int[] n) {
        // Reads the raw text-emphasis-style tokens rather than the mark, because emphasisMark
        // returns a string mark and a shape glyph in the same form.
        boolean upright = st.get("writing-mode").startsWith("vertical")
                && Content.tokens(st.get("text-emphasis-style")).stream().anyMatch(Content::isString);
        // The rt key takes the counter and advances it, and the glyph text takes the next value,
        // so each call uses two numbers.
        Box rt = new Box(Box.Kind.ELEMENT, "rt", parent.key + "/~emph" + (n[0]++), null);
        rt.parent = parent;
        // Setting text-emphasis-style to none keeps the mark glyph from being emphasized again.
        // The rt's style is computed from st, with half the font size and the emphasis color.
        rt.setStyle(bb.compute(rt.inst, st, BoxBuilder.EMPTY,
                "display: ruby-text; font-size: 50%; white-space: nowrap; line-height: normal; "
                + "text-emphasis-style: none; font-variant-east-asian: normal; color: " + color
                + "; ruby-position: " + (under ? "under" : "over")
                + (upright ? "; text-orientation: upright" : ""), bb.media));
        Box mt = emphasisText(rt, like, mark, n[0]++);
        mt.setStyle(rt.style);
        rt.add(mt);
        return rt;
    }

    /** Wraps an `rt` in its own `rtc` at the emphasis position. */
    private Box markLevel(Box ruby, Box rt, Style st, boolean under, int[] n) {
        // Used only for a single-unit base, where the mark becomes an extra annotation level
        // inside r rather than a nested ruby.
        Box rtc = new Box(Box.Kind.ELEMENT, "rtc", ruby.key + "/~emphc" + (n[0]++), null);
        rtc.parent = ruby;
        rtc.setStyle(bb.anonStyle(rtc, st, "display: ruby-text-container; ruby-position: "
                + (under ? "under" : "over")));
        // markNote made the ruby the rt's parent, so this reparents it to the container it is
        // added to.
        rt.parent = rtc;
        rtc.add(rt);
        return rtc;
    }

    /** Wraps one unit in its own ruby, so marks stop at clusters. */
    private Box markRuby(Box parent, Box like, String baseText, Style st, String mark, boolean under,
                          String color, int[] n) {
        // One number goes to the ruby key, one to its base text and two to the mark note.
        Box ruby = new Box(Box.Kind.ELEMENT, "ruby", parent.key + "/~emphr" + (n[0]++), null);
        ruby.parent = parent;
        ruby.emphasisRuby = true;
        ruby.setStyle(bb.anonStyle(ruby, st, "display: ruby; text-emphasis-style: none; ruby-position: "
                + (under ? "under" : "over")));
        // The base text goes in first and the mark rt second; rubyParts then runs over the
        // finished pair.
        ruby.add(emphasisText(ruby, like, baseText, n[0]++));
        ruby.add(markNote(ruby, like, st, mark, under, color, n));
        bb.rubyParts.rubyParts(ruby);
        return ruby;
    }

    /** Emphasis on a ruby: each base run and its annotations become an inner ruby. A base of a
     *  single unit gets its mark as a separate annotation level; longer bases are marked unit
     *  by unit. */
    void emphasizeRuby(Box r, String mark) {
        Style st = r.style;
        boolean vertical = st.get("writing-mode").startsWith("vertical");
        String pos = st.get("text-emphasis-position").toLowerCase();
        boolean under = vertical ? pos.contains("left") : pos.contains("under");
        String color = st.get("text-emphasis-color");
        int[] n = {0};
        List<Box> out = new ArrayList<>();
        List<Box> base = new ArrayList<>();
        List<Box> ann = new ArrayList<>();
        // The kids are copied because r.kids is cleared and refilled at the end.
        List<Box> kids = new ArrayList<>(r.kids);
        // Runs one step past the end, using k == null as a sentinel that flushes the last pending
        // group.
        for (int i = 0; i <= kids.size(); i++) {
            Box k = i < kids.size() ? kids.get(i) : null;
            boolean isText = k != null && k.kind == Box.Kind.TEXT;
            // A text child that follows annotations starts a new pair, so `a rt b rt` groups as
            // (a, rt) and (b, rt). Adjacent texts join one base, and adjacent non-text kids join
            // one annotation list.
            if (k == null || isText && !ann.isEmpty()) {
                // a base run and its annotations close into one inner ruby
                if (!base.isEmpty()) {
                    Box inner = new Box(Box.Kind.ELEMENT, "ruby", r.key + "/~pair" + (n[0]++), null);
                    inner.parent = r;
                    inner.setStyle(bb.anonStyle(inner, st, "display: ruby; text-emphasis-style: none"));
                    // The single-unit test only applies to a base of exactly one text node. The
                    // text is stripped so surrounding spaces do not count.
                    String text = base.size() == 1 ? base.get(0).text.strip() : "";
                    // The base needs exactly one marked cluster and exactly one non-combining code
                    // point. A single letter with an accent qualifies, but "ab" does not.
                    boolean one = !text.isEmpty() && markCount(text) == 1
                            && text.codePoints().filter(c -> !combining(c)).count() == 1;
                    List<Box> marked = new ArrayList<>();
                    // A base of several units is split cluster by cluster into mark rubies nested
                    // inside the inner ruby.
                    if (!one) {
                        for (Box b : base) {
                            emphasizeText(inner, b, st, mark, under, color, marked, n);
                        }
                    }
                    for (Box b : one ? base : marked) {
                        inner.add(b);
                    }
                    for (Box a : ann) {
                        inner.add(a);
                    }
                    bb.rubyParts.rubyParts(inner);
                    out.add(inner);
                    // The single-unit mark follows the inner ruby as a sibling rtc of r, keyed off
                    // r.
                    if (one) {
                        out.add(markLevel(r, markNote(r, base.get(0), st, mark, under, color, n),
                                st, under, n));
                    }
                }
                // The lists are reset after every flush, whether or not a pair was built.
                base = new ArrayList<>();
                ann = new ArrayList<>();
            }
            if (k == null) {
                break;
            }
            if (isText) {
                base.add(k);
            } else {
                ann.add(k);
            }
        }
        r.kids.clear();
        for (Box k : out) {
            r.add(k);
        }
    }

    /**
     * Walks the text by code point. Each marked unit, with the combining code points after it,
     * becomes one mark ruby, and unmarked code points gather into a run that is emitted as plain
     * text. For example, "ab c" with letters marked and the space unmarked gives ruby(a), ruby(b),
     * text(" "), ruby(c).
     */
    private void emphasizeText(Box box, Box kid, Style st, String mark, boolean under, String color,
                                List<Box> out, int[] n) {
        StringBuilder run = new StringBuilder();
        String t = kid.text;
        for (int i = 0; i < t.length(); ) {
            int c = t.codePointAt(i);
            int e = i + Character.charCount(c);
            boolean marked = markedUnit(c);
            // Only a marked unit absorbs the combining code points after it. After an unmarked
            // one, each is judged on its own in the next iteration.
            while (marked && e < t.length() && combining(t.codePointAt(e))) {
                e += Character.charCount(t.codePointAt(e));
            }
            if (!marked) {
                run.append(t, i, e);
            } else {
                // Pending plain text is flushed before the ruby to keep document order.
                if (run.length() > 0) {
                    out.add(emphasisText(box, kid, run.toString(), n[0]++));
                    run.setLength(0);
                }
                out.add(markRuby(box, kid, t.substring(i, e), st, mark, under, color, n));
            }
            i = e;
        }
        if (run.length() > 0) {
            out.add(emphasisText(box, kid, run.toString(), n[0]++));
        }
    }

    /**
     * The new text node copies the source's generated flag and inst scope. It takes the parent's
     * style when the parent has one, otherwise the source's. Callers pass a fresh counter value
     * for a unique key.
     */
    private Box emphasisText(Box parent, Box like, String text, int n) {
        Box t = new Box(Box.Kind.TEXT, "#text", parent.key + "/#emph" + n, null);
        t.generated = like.generated;
        t.inst.scope = like.inst.scope;
        t.setStyle(parent.style != null ? parent.style : like.style);
        t.text = text;
        t.parent = parent;
        return t;
    }

    /** The mark glyph for a style: a quoted string is the mark itself; otherwise
     *  `filled`/`open` sets the fill and a shape token (or the writing mode's default) picks
     *  the glyph. */
    static String emphasisMark(Style s) {
        // Tokens are read left to right: the later of open and filled wins, a quoted string
        // returns at once, and the last other token is the shape. For example, "open triangle"
        // gives △, while a bare "open" in horizontal writing falls back to circle and gives ○.
        String v = s.get("text-emphasis-style").trim();
        if (v.isEmpty() || v.equalsIgnoreCase("none")) {
            return null;
        }
        boolean open = false;
        String shape = null;
        for (String w : Content.tokens(v)) {
            String l = w.toLowerCase();
            if (l.equals("open")) {
                open = true;
            } else if (l.equals("filled")) {
                open = false;
            } else if (Content.isString(w)) {
                String str = Content.unquote(w);
                // An empty quoted string means no mark.
                return str.isEmpty() ? null : str;
            } else {
                shape = l;
            }
        }
        if (shape == null) {
            shape = s.get("writing-mode").startsWith("vertical") ? "sesame" : "circle";
        }
        return switch (shape) {
            case "dot" -> open ? "◦" : "•";
            case "circle" -> open ? "○" : "●";
            case "double-circle" -> open ? "◎" : "◉";
            case "triangle" -> open ? "△" : "▲";
            case "sesame" -> open ? "﹆" : "﹅";
            // An unknown shape token yields null, so callers skip emphasis.
            default -> null;
        };
    }
}
