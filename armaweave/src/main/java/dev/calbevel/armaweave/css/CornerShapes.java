/*
 * Maps a corner-shape value between its keyword or superellipse(...) text and a numeric exponent,
 * with NaN meaning unparseable input. parse reads the text and canon prints an exponent back in
 * one fixed superellipse form. normalize and mix each run text through parse and then canon.
 * halfCorner turns an exponent into a fraction for geometry, and value reads a computed string
 * back as a float, falling back to 1.
 */
package dev.calbevel.armaweave.css;

import java.math.BigDecimal;
import java.math.MathContext;
import java.util.Locale;

public final class CornerShapes {
    public static final String INITIAL = "superellipse(1)";

    private CornerShapes() {}

    public static double parse(String text) {
        String t = text.trim().toLowerCase(Locale.ROOT);
        return switch (t) {
            case "round" -> 1.0;
            case "bevel" -> 0.0;
            case "scoop" -> -1.0;
            case "notch" -> Double.NEGATIVE_INFINITY;
            case "square" -> Double.POSITIVE_INFINITY;
            case "squircle" -> 2.0;
            default -> {
                if (t.startsWith("superellipse(") && t.endsWith(")")) {
                    // 13 is the length of "superellipse(", so this takes the text between the
                    // parentheses; for "superellipse( 3.5 )" in is "3.5".
                    String in = t.substring(13, t.length() - 1).trim();
                    if (in.equals("infinity")) yield Double.POSITIVE_INFINITY;
                    if (in.equals("-infinity")) yield Double.NEGATIVE_INFINITY;
                    // only a bare number is accepted
                    if (in.isEmpty() || Length.numberEnd(in) != in.length()) yield Double.NaN;
                    yield Double.parseDouble(in);
                }
                yield Double.NaN;
            }
        };
    }

    /** Canonical computed value: 6 significant digits, trailing zeros stripped, integers
     * exact. */
    public static String canon(double s) {
        if (s == Double.POSITIVE_INFINITY) return "superellipse(infinity)";
        if (s == Double.NEGATIVE_INFINITY) return "superellipse(-infinity)";
        // Whole values below 1e9 in magnitude print exactly, so 2.0 gives "superellipse(2)". Other
        // values round to six significant digits, so 1/3 gives "0.333333" and 2.5 stays "2.5".
        String n = s == Math.rint(s) && Math.abs(s) < 1e9
                ? String.valueOf((long) s)
                : new BigDecimal(s).round(new MathContext(6)).stripTrailingZeros().toPlainString();
        return "superellipse(" + n + ")";
    }

    /** Input declaration → canonical computed string, null if unparseable */
    public static String normalize(String text) {
        double s = parse(text);
        return Double.isNaN(s) ? null : canon(s);
    }

    /** mixing: linear in s; null when either end is unparseable or infinite */
    public static String mix(String a, String b, float p) {
        double x = parse(a), y = parse(b);
        // An infinite end would make x + (y - x) * p NaN or infinite, so such pairs return null
        // instead.
        if (Double.isNaN(x) || Double.isNaN(y) || Double.isInfinite(x) || Double.isInfinite(y)) return null; // discrete
        // At p = 0.25 between 1 and 3 this gives 1.5, printed as superellipse(1.5).
        return canon(x + (y - x) * p);
    }

    /** Half-corner fraction 0.5^(1/2^|s|), mirrored (1 - c) for negative s; notch → 0,
     * square → 1. */
    public static double halfCorner(double s) {
        if (s == Double.NEGATIVE_INFINITY) return 0;
        if (s == Double.POSITIVE_INFINITY) return 1;
        // For s = 1, c = 0.5^(1/2) ≈ 0.7071, and for s = 0, c = 0.5; s = -1 mirrors to about
        // 0.2929.
        double c = Math.pow(0.5, 1 / Math.pow(2, Math.abs(s)));
        return s < 0 ? 1 - c : c;
    }

    /** numeric value of a computed corner shape; the initial value and unparseable text
     * read as 1 */
    public static float value(String computed) {
        if (computed.equals(INITIAL)) return 1;
        double s = parse(computed);
        return Double.isNaN(s) ? 1 : (float) s;
    }
}
