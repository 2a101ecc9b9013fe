/*
 * Turns a CSS-style margin string into four per-side values, each a px length or a percentage,
 * then grows rectangles by them and spells them back. parse expands one to four tokens to top,
 * right, bottom and left. grow resolves percentages against the rectangle's height for top and
 * bottom and its width for left and right. text always writes all four sides.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.css.CssWords;

import java.util.Locale;

/**
 * A margin of one to four lengths, px or percentages, in the order and spelling of CSS box
 * shorthands.
 */
public final class Margin {

    /** No margin. */
    public static final Margin ZERO = new Margin(new double[4], new boolean[4]);

    /**
     * Side values in top, right, bottom, left order; always four entries, whatever the input
     * count.
     */
    private final double[] v;
    /** Whether a side is a percentage of the rectangle's matching axis. */
    private final boolean[] pct;

    private Margin(double[] v, boolean[] pct) {
        this.v = v;
        this.pct = pct;
    }

    /** Parses a margin text; blank is zero, anything but px, % or a bare zero is a SyntaxError. */
    public static Margin parse(String text, String what) {
        // Null and blank input both yield the shared ZERO instance.
        String t = text == null ? "" : text.trim();
        if (t.isEmpty()) return ZERO;
        String[] parts = CssWords.splitSpaces(t);
        if (parts.length > 4)
            throw new DomException("SyntaxError", what + " takes at most four values");
        double[] val = new double[4];
        boolean[] pc = new boolean[4];
        double[] one = new double[parts.length];
        boolean[] onePc = new boolean[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // Units match case-insensitively, so "10PX" is accepted.
            String p = parts[i].toLowerCase(Locale.ROOT);
            try {
                if (p.endsWith("px")) {
                    one[i] = Double.parseDouble(p.substring(0, p.length() - 2));
                } else if (p.endsWith("%")) {
                    one[i] = Double.parseDouble(p.substring(0, p.length() - 1));
                    onePc[i] = true;
                } else if (Double.parseDouble(p) == 0) {
                    one[i] = 0;
                } else {
                    throw new NumberFormatException(p);
                }
            } catch (NumberFormatException e) {
                throw new DomException("SyntaxError",
                        what + " must be lengths in px or %: '" + parts[i] + "'");
            }
        }
        // Picks the token each side copies, e.g. "5px 10%" gives top 5px, right 10%, bottom 5px,
        // left 10%.
        int[] from = switch (parts.length) {
            case 1 -> new int[]{0, 0, 0, 0};
            case 2 -> new int[]{0, 1, 0, 1};
            case 3 -> new int[]{0, 1, 2, 1};
            default -> new int[]{0, 1, 2, 3};
        };
        for (int i = 0; i < 4; i++) {
            val[i] = one[from[i]];
            pc[i] = onePc[from[i]];
        }
        return new Margin(val, pc);
    }

    public boolean isZero() {
        // Checks only the numbers, so a zero percentage also counts as zero.
        for (double d : v) if (d != 0) return false;
        return true;
    }

    /** The rectangle grown by these margins; percentages resolve against its axes. */
    public Rect grow(Rect r) {
        // For a 200-wide rect, a right side of 10% resolves to 20px.
        double top = side(0, r.height()), right = side(1, r.width());
        double bottom = side(2, r.height()), left = side(3, r.width());
        return new Rect(r.x() - left, r.y() - top,
                r.width() + left + right, r.height() + top + bottom);
    }

    private double side(int i, double of) {
        return pct[i] ? v[i] * of / 100 : v[i];
    }

    /** The margin in its spelled form, all four sides, e.g. "0px 10px 0px 10px". */
    public String text() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < 4; i++) {
            if (i > 0) b.append(' ');
            // Whole numbers print without a fraction, so 10.0 prints as 10 while 2.5 stays 2.5.
            b.append(v[i] == Math.rint(v[i]) ? String.valueOf((long) v[i]) : String.valueOf(v[i]))
                    .append(pct[i] ? "%" : "px");
        }
        return b.toString();
    }
}
