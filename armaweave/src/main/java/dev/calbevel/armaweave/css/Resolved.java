/*
 * Turns a dimension into its canonical unit for resolved values: absolute and font- or
 * viewport-relative lengths to px (against the style when one is given), angles to deg, times
 * to s, frequencies to hz and resolutions to dppx. Units with no canonical form (%, fr, flex)
 * are kept as written.
 */
package dev.calbevel.armaweave.css;

import java.util.Locale;

/** Canonical units of resolved dimensions. */
public final class Resolved {

    private Resolved() {}

    /** The canonical unit a unit converts to, or null when it has none. */
    public static String canonical(String unit) {
        String u = unit.toLowerCase(Locale.ROOT);
        if (Length.isUnit(u)) return "px";
        return switch (u) {
            case "deg", "rad", "grad", "turn" -> "deg";
            case "s", "ms" -> "s";
            case "hz", "khz" -> "hz";
            case "dppx", "x", "dpi", "dpcm" -> "dppx";
            default -> null;
        };
    }

    /** The value of a dimension in its canonical unit; lengths against the style's fonts and viewport. */
    public static double value(double v, String unit, Style style) {
        String u = unit.toLowerCase(Locale.ROOT);
        switch (u) {
            case "deg": return v;
            case "rad": return Math.toDegrees(v);
            case "grad": return v * 0.9;
            case "turn": return v * 360;
            case "s": return v;
            case "ms": return v / 1000;
            case "hz": return v;
            case "khz": return v * 1000;
            case "dppx", "x": return v;
            case "dpi": return v / 96;
            case "dpcm": return v * 2.54 / 96;
            default: break;
        }
        float fs = style == null ? Style.DEFAULT_FONT_SIZE : style.fontSize;
        float root = style == null ? Style.DEFAULT_FONT_SIZE : style.rootFontSize;
        UnitContext units = style == null ? UnitContext.NONE : style.units;
        Length l = Length.parse((float) v + u, fs, root, units);
        float px = l.unit() == Length.Unit.PX ? l.value() : Float.NaN;
        return Float.isNaN(px) ? v : px;
    }

    /** A dimension written in its canonical unit (as written when it has none). */
    public static String dimension(double v, String unit, Style style) {
        String c = canonical(unit);
        if (c == null) return ComputedValues.number(v) + unit.toLowerCase(Locale.ROOT);
        return ComputedValues.number(value(v, unit, style)) + c;
    }
}
