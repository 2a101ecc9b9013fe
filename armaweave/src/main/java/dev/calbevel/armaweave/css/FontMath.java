/*
 * Font properties whose math holds font-relative lengths (font-size: calc(1em + 2px), font-style:
 * oblique calc(...)) are validated and resolved by first turning each font-relative length into
 * px through a caller's conversion.
 */
package dev.calbevel.armaweave.css;

import java.util.Locale;
import java.util.function.BiFunction;

/** Math over font-relative units in font properties. */
public final class FontMath {

    private FontMath() {}

    private static final String[] FONT_UNITS = {"em", "rem", "ex", "rex", "ch", "rch", "cap", "rcap", "ic", "ric", "lh", "rlh"};

    /** Whether the property's math may use font-relative units that resolve against the font. */
    public static boolean applies(String prop) {
        return prop.equals("font-size") || prop.equals("font-style") || prop.equals("font-weight")
                || prop.equals("font-width") || prop.equals("font-stretch") || prop.equals("line-height");
    }

    /** Whether the value is math holding a font-relative length. */
    public static boolean holdsMath(String value) {
        String v = value.toLowerCase(Locale.ROOT);
        if (v.indexOf('(') < 0 || !Calc.isCalc(v.trim()) && !v.contains("calc(")) return false;
        return !CssWords.swapUnits(v, FONT_UNITS, true, true, (n, u) -> "0px").equals(v);
    }

    /** The value with every font-relative length replaced by px from unitPx(number, unit). */
    public static String resolve(String prop, String value, UnitContext units, BiFunction<Float, String, Float> unitPx) {
        return CssWords.swapUnits(value, FONT_UNITS, true, true, (n, u) -> {
            Float px = unitPx.apply(Float.parseFloat(n), u);
            return px == null || px.isNaN() ? null : ComputedValues.number(px) + "px";
        });
    }
}
