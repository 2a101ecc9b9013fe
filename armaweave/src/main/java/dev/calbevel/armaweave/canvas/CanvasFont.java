/*
 * Turns a font shorthand string into a Font and a normalized text form. tokens splits on
 * whitespace but keeps quoted names together. parse consumes leading keywords, then one size token
 * resolved through size and an optional line-height, and joins the remaining tokens as the family
 * list. Style and weight reach the Font; variant and stretch appear only in the canonical text,
 * and line-height is dropped.
 */
package dev.calbevel.armaweave.canvas;

import dev.calbevel.armaweave.Font;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The Canvas2D {@code font} shorthand parser:
 * {@code [ [ style || variant || weight || stretch ]? size line-height? family ]} &mdash;
 * produces a {@link Font} (size, family list, weight and slant) plus the canonicalized
 * shorthand text (numeric weight, absolute size in px). {@link #INITIAL} is the initial font.
 */
public record CanvasFont(Font font, String text) {

    /**
     * Must stay declared before INITIAL: static fields initialize in order, and building INITIAL
     * calls parse, which reads this list.
     */
    private static final List<String> STRETCH = List.of("ultra-condensed", "extra-condensed", "condensed",
            "semi-condensed", "semi-expanded", "expanded", "extra-expanded", "ultra-expanded");

    /** The canvas initial font ({@code 10px sans-serif}). */
    public static final CanvasFont INITIAL = parse("10px sans-serif", 10.0);

    /**
     * Parses a shorthand declaration, or null for an unparseable one.
     *
     * @param value the declaration, e.g. {@code italic bold 12px/1.5 'Inter', sans-serif}
     * @param base  the base size for {@code larger}/{@code smaller}, {@code em}/{@code ex}
     *              and percentages
     * @return the parsed font and its canonical text, or null when unparseable
     */
    public static CanvasFont parse(String value, double base) {
        List<String> t = tokens(value.trim());
        int i = 0;
        String style = null, variant = null, stretch = null;
        int weight = 400;
        boolean weightSet = false;
        // Preamble: style, variant, weight and stretch keywords in any order; later ones win.
        for (; i < t.size(); i++) {
            String k = t.get(i).toLowerCase(Locale.ROOT);
            // normal can stand for any of the four keywords, so it is skipped without setting one.
            if (k.equals("normal")) continue;
            else if (k.equals("italic") || k.equals("oblique")) style = k;
            else if (k.equals("small-caps")) variant = k;
            else if (STRETCH.contains(k)) stretch = k;
            else if (weightOf(k) > 0) { weight = weightOf(k); weightSet = true; }
            else break; // the size token
        }
        // Keywords alone, with no size token after them, are rejected.
        if (i >= t.size()) return null;
        String sizeToken = t.get(i);
        int slash = sizeToken.indexOf('/');
        // In the inline form, 12px/1.5 keeps 12px. A token starting with / keeps its slash and
        // then fails to parse as a size.
        if (slash > 0) sizeToken = sizeToken.substring(0, slash); // inline line-height
        double size = size(sizeToken.toLowerCase(Locale.ROOT), base);
        // Rejects NaN, which comes from an unknown unit or keyword, and negative sizes such as
        // -5px; zero is accepted.
        if (Double.isNaN(size) || size < 0) return null;
        if (slash < 0 && i + 1 < t.size() && t.get(i + 1).startsWith("/"))
            i += t.get(i + 1).equals("/") && i + 2 < t.size() ? 2 : 1; // spaced line-height: skip it, the family follows
        else if (slash > 0 && slash == t.get(i).length() - 1 && i + 1 < t.size())
            i++; // trailing slash: the line-height is the next token, the family follows
        List<String> family = t.subList(i + 1, t.size());
        // A family is required, and a lone token starting with / is a line-height with no family
        // after it.
        if (family.isEmpty() || (family.get(0).startsWith("/") && family.size() == 1)) return null;
        // Re-joins the tokens with single spaces, so runs of whitespace outside quotes collapse in
        // both the Font and the text.
        String families = String.join(" ", family);
        if (families.startsWith("/")) return null;

        // Canonical text: absolute size in px, numeric weight.
        StringBuilder text = new StringBuilder();
        if (style != null) text.append(style).append(' ');
        if (variant != null) text.append(variant).append(' ');
        // Weight 400 is left out as the default, and 700 prints as bold. Example: italic bold
        // 12pt/1.5 'Inter', sans-serif gives italic bold 16px 'Inter', sans-serif.
        if (weightSet && weight != 400) text.append(weight == 700 ? "bold" : String.valueOf(weight)).append(' ');
        if (stretch != null) text.append(stretch).append(' ');
        text.append(trim(size)).append("px ").append(families);

        Font f = Font.builder(families, (float) size).weight(weight).italic(style != null).build();
        return new CanvasFont(f, text.toString());
    }

    /** Canonical size text: 10.0 &rarr; "10px"; fractional sizes keep their value. */
    public static String px(double v) {
        return trim(v) + "px";
    }

    private static String trim(double v) {
        // Whole values print without a decimal: 16.0 gives 16, while 13.5 stays 13.5.
        return v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /** A CSS length in px; {@code normal} is 0. */
    public static double length(String value, double base) {
        String k = value.trim().toLowerCase(Locale.ROOT);
        return k.equals("normal") ? 0 : size(k, base);
    }

    private static int weightOf(String k) {
        return switch (k) {
            case "bold", "bolder" -> 700;
            case "lighter" -> 300;
            // bolder and lighter map to fixed weights rather than relative ones. The pattern
            // admits 1 to 999 without leading zeros, or 1000, so 12 is a weight but 12px is not.
            default -> k.matches("[1-9][0-9]{0,2}|1000") ? Integer.parseInt(k) : 0; // 1..1000
        };
    }

    /** A CSS absolute or relative size in px ({@code larger}/{@code smaller}, {@code em}/{@code ex}, units). */
    private static double size(String k, double base) {
        return switch (k) {
            case "xx-small" -> 9;
            case "x-small" -> 10;
            case "small" -> 13;
            case "medium" -> 16;
            case "large" -> 18;
            case "x-large" -> 24;
            case "xx-large" -> 32;
            case "xxx-large" -> 48;
            case "larger" -> base * 1.2;
            case "smaller" -> base / 1.2;
            default -> {
                // The loop walks back over trailing letters and % to split the number from the
                // unit: 2.5em gives 2.5 and em.
                int u = k.length();
                while (u > 0 && Character.isLetter(k.charAt(u - 1)) || u > 0 && k.charAt(u - 1) == '%') u--;
                // A unit with no number before it, such as px alone, is not a size.
                if (u == 0) yield Double.NaN;
                double n;
                try { n = Double.parseDouble(k.substring(0, u)); } catch (NumberFormatException e) { yield Double.NaN; }
                yield switch (k.substring(u)) {
                    case "px" -> n;
                    // Points convert at 96px per 72pt, so 12pt gives 16.
                    case "pt" -> n * 4 / 3;
                    case "pc" -> n * 16;
                    case "in" -> n * 96;
                    case "cm" -> n * 96 / 2.54;
                    case "mm" -> n * 96 / 25.4;
                    case "q" -> n * 96 / 101.6;
                    // With base 16, 2em gives 32 and 50% gives 8.
                    case "em", "rem" -> n * base;
                    case "ex" -> n * base / 2; // the x-height approximation
                    case "%" -> n * base / 100;
                    default -> Double.NaN;
                };
            }
        };
    }

    private static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        char quote = 0;
        for (char c : s.toCharArray()) {
            // Inside quotes every character, whitespace included, joins the token until the
            // matching quote closes it. An unclosed quote runs to the end of the string.
            if (quote != 0) {
                cur.append(c);
                if (c == quote) quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
                cur.append(c);
            } else if (Character.isWhitespace(c)) {
                if (cur.length() > 0) out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }
}
