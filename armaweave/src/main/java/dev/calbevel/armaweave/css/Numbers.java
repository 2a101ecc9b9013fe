/*
 * Lenient number reading for values that have already been tokenized: each helper accepts a CSS
 * number (sign, digits, fraction, exponent) and nothing else, so "12px" or "1,5" are not numbers.
 */
package dev.calbevel.armaweave.css;

/** Plain number tests and parses over CSS text. */
public final class Numbers {

    private Numbers() {}

    /** Whether text is a whole CSS number. */
    public static boolean isNumber(String text) {
        return CssWords.isNumber(text, true);
    }

    /** Whether text is an integer that fits an int, with an optional sign. */
    public static boolean isInt(String text) {
        if (text == null || text.isEmpty()) return false;
        String t = text.charAt(0) == '+' || text.charAt(0) == '-' ? text.substring(1) : text;
        if (!CssWords.digits(t)) return false;
        try {
            Integer.parseInt(text);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** The number text holds, or null when it is not a number. */
    public static Float floatOrNull(String text) {
        return isNumber(text) ? Float.parseFloat(text) : null;
    }

    /** The number text holds, or fallback when it is not a number. */
    public static float floatOr(String text, float fallback) {
        Float f = floatOrNull(text == null ? null : text.trim());
        return f != null ? f : fallback;
    }

    /** The integer text holds, or fallback when it is not one. */
    public static int intOr(String text, int fallback) {
        String t = text == null ? null : text.trim();
        return isInt(t) ? Integer.parseInt(t) : fallback;
    }
}
