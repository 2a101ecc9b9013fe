package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.FloatSide;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.text.LineMetrics;

import java.util.List;

/**
 * Initial letters: sizing and positioning of ::first-letter boxes
 * styled with initial-letter, and the clearance they impose.
 */
final class InitialLetters {

    private static final int I_INITIAL_LETTER =
            Slots.id("initial-letter");

    private final Layout lay;

    InitialLetters(Layout lay) {
        this.lay = lay;
    }

    /**
     * Whether [b] is a generated ::first-letter box styled with
     * initial-letter.
     */
    static boolean is(Box b) {
        return b != null && b.generated && b.style.initialLetter
                && "::first-letter".equals(b.tag);
    }

    /**
     * The letter box anchoring a first line, if present.
     *
     * @param items the finished first line's items
     * @return the letter box, or null when the line anchors none
     */
    static Box in(List<InlineItems.Item> items) {
        for (InlineItems.Item it : items) {
            if (it.text() == "\u0001" && is(it.atom())) {
                return it.atom();
            }
        }
        return null;
    }

    /**
     * Sizes an initial letter against its block's style.
     *
     * @param letter the styled letter box
     * @param block the letter's block (source of line metrics)
     */
    void size(Box letter, Box block) {
        size(letter, block.style, 0f);
    }

    /**
     * Sizes an initial-letter box so its cap height spans the given
     * number of lines, and positions it by its sink, shifted down by
     * [drop].  The size is always measured from the letter's own
     * style, so sizing again gives the same result.
     *
     * @param letter the styled letter box
     * @param ps the containing block's style
     * @param drop the extra downward shift
     */
    void size(Box letter, Style ps, float drop) {
        float[] v = parse(letter.style.get(I_INITIAL_LETTER));
        if (v == null) {
            return;
        }
        float n = v[0];
        int sink = (int) v[1];
        Font pf = lay.font(ps);
        float lh = lay.lhOf(ps);
        // Rounded strut metrics for the first line's baseline.
        float asc = Math.round(lay.m.ascent(pf));
        float desc = Math.round(lay.m.descent(pf));
        float baseline = LineMetrics.baseline(lh, asc, desc);
        // The span the letter's cap height must cover: n - 1 line
        // heights plus the block's cap height.
        float span = (n - 1) * lh + lay.m.capHeight(pf);
        // The letter's face measured at the block's font size.
        Font probe = Font.builder(letter.style.fontFamily, ps.fontSize)
                .weight(letter.style.fontWeight)
                .italic(letter.style.italic)
                .synthWeight(letter.style.synthWeight)
                .synthStyle(letter.style.synthStyle)
                .features(letter.style.fontFeatures)
                .variations(letter.style.fontVariations)
                .build();
        float cap = lay.m.capHeight(probe);
        if (cap <= 0) {
            return; // no cap height: leave the letter as styled
        }
        float size = ps.fontSize * span / cap;
        // Metrics at the computed size.
        Font sized = Font.builder(probe.family(), size)
                .weight(probe.weight())
                .italic(probe.italic())
                .synthWeight(probe.synthWeight())
                .synthStyle(probe.synthStyle())
                .features(probe.features())
                .variations(probe.variations()).build();
        float ascent = lay.m.ascent(sized);
        float box = ascent + lay.m.descent(sized);
        Style was = letter.style;
        // Start from the letter's own style, not one an earlier
        // sizing produced.
        Style old = was.initialLetter && was.letterOwn != null
                ? was.letterOwn : was;
        // Lines the letter spans but does not sink into raise it
        // above the first line.
        float rise = Math.max(0f, (n - sink) * lh);
        float top = baseline + (Math.min(sink, n) - 1) * lh - ascent;
        // Centered over the spanned lines when the block aligns
        // centrally.
        if (LineFinisher.central(ps)) {
            top = (n * lh - box) / 2f
                    + (Math.min(sink, n) - n) * lh;
        }
        letter.layoutStyle(old.withInitialLetter(size, box, top + rise + drop,
                sink * lh));
        letter.style.letterBase = ps;
        letter.style.letterLift = lay.lineFinisher.strutUp(ps) + rise;
        // Kids sharing the letter's style follow its new style.
        for (Box k : letter.kids) {
            if (k.kind != Box.Kind.ELEMENT || k.style == old
                    || k.style == was) {
                k.layoutStyle(letter.style);
            }
        }
    }

    /**
     * Resizes the letter when the first line's baseline [base]
     * differs from the one it was sized for, and settles it again.
     *
     * @param letter the letter box
     * @param base the first line's baseline offset
     * @param cw the containing block's content width
     * @param cs the ambient constraint space
     */
    void settle(Box letter, float base, float cw, ConstraintSpace cs) {
        float drop = base - letter.style.letterLift;
        if (Math.abs(drop) < 0.01f) {
            return;
        }
        size(letter, letter.style.letterBase, drop);
        lay.blockFlow.settleLetter(letter, cw, cs);
    }

    /**
     * How far below the block's content top the letter float's
     * clearance point lies; 0 without a letter.
     */
    static float clearance(Box b, Box letter, ConstraintSpace cs) {
        if (letter == null) {
            return 0f;
        }
        float y = cs.floats.letterClearY(
                letter.style.floatSide == FloatSide.LEFT);
        return Math.max(0f, y - (cs.bfcY + b.contentTop()));
    }

    /**
     * Parses initial-letter as {size, sink}: the sink defaults to the
     * size's floor (also for 'drop') and is 1 for 'raise'.  Returns
     * null for 'normal', an empty value or unparsable numbers.
     */
    static float[] parse(String v) {
        if (v == null) {
            return null;
        }
        int i = 0;
        int n = v.length();
        while (i < n && Character.isWhitespace(v.charAt(i))) {
            i++;
        }
        int s = i;
        while (i < n && !Character.isWhitespace(v.charAt(i))) {
            i++;
        }
        String first = v.substring(s, i);
        if (first.isEmpty() || first.equalsIgnoreCase("normal")) {
            return null;
        }
        while (i < n && Character.isWhitespace(v.charAt(i))) {
            i++;
        }
        int t = i;
        while (i < n && !Character.isWhitespace(v.charAt(i))) {
            i++;
        }
        String second = v.substring(t, i);
        try {
            float size = Float.parseFloat(first);
            int sink = second.isEmpty() || second.equalsIgnoreCase("drop")
                    ? (int) Math.floor(size)
                    : second.equalsIgnoreCase("raise") ? 1
                    : Integer.parseInt(second);
            return new float[]{size, sink};
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
