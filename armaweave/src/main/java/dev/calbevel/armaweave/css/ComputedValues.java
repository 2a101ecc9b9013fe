/*
 * Serialises computed and resolved values for getComputedStyle: numbers in their shortest form,
 * px lengths, the longhands in name order, the properties whose resolved value needs layout
 * (sizes, insets, margins, paddings, line-height, transforms), and values written through
 * ValueWriter against the style. currentColor is the colour currentcolor stands for.
 */
package dev.calbevel.armaweave.css;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/** Computed-value serialisation. */
public final class ComputedValues {

    private ComputedValues() {}

    /** Properties whose idents keep their case (names authors choose). */
    public static final Set<String> KEEP_CASE = Set.of("animation-name", "view-transition-name", "view-transition-class",
            "container-name", "counter-reset", "counter-increment", "counter-set", "grid-template-areas",
            "grid-area", "grid-row-start", "grid-row-end", "grid-column-start", "grid-column-end", "anchor-name",
            "position-anchor", "timeline-scope", "scroll-timeline-name", "view-timeline-name", "animation-timeline",
            "list-style-type", "font-palette", "position-try-fallbacks", "anchor-scope");

    private static final Set<String> LAYOUT = Set.of("width", "height", "min-width", "min-height", "max-width", "max-height",
            "top", "right", "bottom", "left", "inset-block-start", "inset-block-end", "inset-inline-start", "inset-inline-end",
            "margin-top", "margin-right", "margin-bottom", "margin-left", "padding-top", "padding-right", "padding-bottom",
            "padding-left", "line-height", "transform", "transform-origin", "perspective-origin", "grid-template-columns",
            "grid-template-rows", "block-size", "inline-size");

    private static volatile List<String> longhands;

    /** A number in its shortest form: no trailing zeros, no exponent, at most six decimals. */
    public static String number(double v) {
        if (Double.isNaN(v)) return "NaN";
        if (Double.isInfinite(v)) return v > 0 ? "infinity" : "-infinity";
        double r = Math.round(v * 1e6) / 1e6;
        if (r == (long) r) return Long.toString((long) r);
        return BigDecimal.valueOf(r).stripTrailingZeros().toPlainString();
    }

    /** A px length. */
    public static String px(double v) {
        return number(v) + "px";
    }

    /** Whether the property's resolved value is its used value, so reading it needs layout. */
    public static boolean dependsOnLayout(String prop) {
        return LAYOUT.contains(prop);
    }

    /** Every longhand, sorted by name, as getComputedStyle lists them. */
    public static List<String> longhands() {
        List<String> l = longhands;
        if (l == null) {
            List<String> out = new ArrayList<>();
            for (int i = 0; i < Slots.count(); i++) {
                String n = Slots.name(i);
                if (!n.startsWith("-aw-")) out.add(n);
            }
            Collections.sort(out);
            longhands = l = List.copyOf(out);
        }
        return l;
    }

    /** The colour currentcolor stands for in the style (black without one). */
    public static int currentColor(Style s) {
        return s == null ? 0xFF000000 : s.color;
    }

    /** The resolved value: the used value where layout gives one, else the computed value. */
    public static String value(Style s, String prop, Function<String, String> used) {
        if (used != null) {
            String u = used.apply(prop);
            if (u != null) return u;
        }
        return computedValue(s, prop, used);
    }

    /** The computed value, written in canonical form against the style. */
    public static String computedValue(Style s, String prop, Function<String, String> used) {
        int id = Slots.id(prop);
        if (id < 0) {
            Property p = Properties.get(prop);
            if (p == null || !p.shorthand()) return "";
            List<String> parts = new ArrayList<>();
            for (String l : p.longhands()) parts.add(computedValue(s, l, used));
            return String.join(" ", parts);
        }
        return switch (prop) {
            case "color" -> ColorText.legacy(s.color);
            case "background-color" -> ColorText.legacy(s.background);
            case "font-size" -> px(s.fontSize);
            case "font-weight" -> Integer.toString(s.fontWeight);
            case "opacity" -> number(s.opacity);
            case "display" -> s.display.css();
            case "position" -> s.position.css();
            default -> ValueWriter.write(prop, s.get(prop), s);
        };
    }

    /** An animated value read back: the running value written against the box. */
    public static String animated(Style s, String prop, Object running, float w, float h) {
        String v = String.valueOf(running);
        if (prop.equals("transform")) return Transforms.none(v) ? "none" : matrixText(s, v, w, h);
        return ValueWriter.write(prop, v, s);
    }

    /** The transform resolved against the box as a matrix() or matrix3d(). */
    public static String transform(Style s, float w, float h) {
        return matrixText(s, s.get("transform"), w, h);
    }

    private static String matrixText(Style s, String value, float w, float h) {
        float[] m = Transforms.matrix(value, s.get("translate"), s.get("rotate"), s.get("scale"),
                s.get("transform-origin"), 0, 0, w, h, s.fontSize, s.units, null);
        if (m == null) return "none";
        if (m.length == 6) {
            return "matrix(" + number(m[0]) + ", " + number(m[1]) + ", " + number(m[2]) + ", " + number(m[3]) + ", "
                    + number(m[4]) + ", " + number(m[5]) + ")";
        }
        StringBuilder sb = new StringBuilder("matrix3d(");
        for (int i = 0; i < 16; i++) sb.append(i > 0 ? ", " : "").append(number(m[i]));
        return sb.append(')').toString();
    }
}
