/*
 * Renders a shorthand's text from a map of its longhand values, with "" meaning it cannot be
 * written. supports says whether write has a writer for a name. write checks css-wide keywords
 * first, then hands off to LayeredText, four-side collapsing, sequences of non-initial parts,
 * border sides and special forms, and falls back to a pair for any other two-longhand shorthand.
 * Longhand names and their order come from BlockModel.longhands, and most writers call methods on
 * the looked-up values, so v must hold every longhand the shorthand expands to.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Shorthand writing: how a known shorthand renders from its expanded
 * longhands.
 */
final class ShorthandText {

    private ShorthandText() {}

    /** Shorthands that write back as four ordered sides. */
    private static final Set<String> QUADS = Set.of(
        "margin", "padding", "inset", "scroll-margin", "scroll-padding",
        "border-width", "border-style", "border-color");

    /** Shorthands written as their non-initial longhands in order. */
    private static final Map<String, List<String>> SEQUENCES = Map.ofEntries(
        Map.entry("outline", List.of("outline-width", "outline-style", "outline-color")),
        Map.entry("column-rule", List.of("column-rule-width", "column-rule-style", "column-rule-color")),
        Map.entry("row-rule", List.of("row-rule-width", "row-rule-style", "row-rule-color")),
        Map.entry("list-style", List.of("list-style-position", "list-style-image", "list-style-type")),
        Map.entry("text-emphasis", List.of("text-emphasis-style", "text-emphasis-color")),
        Map.entry("columns", List.of("column-width", "column-count")),
        Map.entry("text-decoration", List.of(
            "text-decoration-line", "text-decoration-style",
            "text-decoration-color", "text-decoration-thickness")),
        Map.entry("container", List.of("container-name", "container-type")),
        Map.entry("text-wrap", List.of("text-wrap-mode", "text-wrap-style")),
        Map.entry("text-spacing", List.of("text-spacing-trim", "text-autospace")),
        Map.entry("position-try", List.of("position-try-order", "position-try-fallbacks")),
        Map.entry("font-variant", List.of(
            "font-variant-ligatures", "font-variant-caps",
            "font-variant-alternates", "font-variant-numeric",
            "font-variant-east-asian", "font-variant-position",
            "font-variant-emoji")),
        Map.entry("scroll-timeline", List.of(
            "scroll-timeline-name", "scroll-timeline-axis")),
        Map.entry("view-timeline", List.of(
            "view-timeline-name", "view-timeline-axis", "view-timeline-inset")));

    /** border-top/right/bottom/left: the three parts in order. */
    private static final Set<String> SIDES_OF_BORDER = Set.of(
        "border-top", "border-right", "border-bottom", "border-left");

    static boolean supports(String sh) {
        // "all" is excluded before any other test.
        if (sh.equals("all")) return false;
        if (QUADS.contains(sh) || SEQUENCES.containsKey(sh)
                || SIDES_OF_BORDER.contains(sh)) {
            return true;
        }
        if (Set.of("border", "border-radius", "flex", "font", "grid-row",
                "grid-column", "grid-area", "font-synthesis").contains(sh)) {
            return true;
        }
        if (LayeredText.handles(sh)) return true;
        if (BlockModel.longhands(sh).size() == 3 && sh.startsWith("border-")
                && (sh.contains("-start") || sh.contains("-end"))) return true;
        // Matches write's default branch, which renders a pair; radius names are kept out here
        // too.
        return BlockModel.longhands(sh).size() == 2 && !sh.endsWith("-radius");
    }

    static String write(String sh, Map<String, String> v) {
        List<String> names = BlockModel.longhands(sh);
        String keyword = commonKeyword(names, v); // a keyword mixed with anything else writes nothing
        if (keyword != null) return keyword.isEmpty() ? "" : keyword;
        if (LayeredText.handles(sh)) return LayeredText.write(sh, v);
        if (QUADS.contains(sh)) return quad(names, v);
        // The order is omitted when it is "normal": order "normal" with fallbacks "a" gives "a";
        // otherwise both are written, as in "most-width a".
        if (sh.equals("position-try")) {
            return v.get("position-try-order").equals("normal")
                ? v.get("position-try-fallbacks")
                : v.get("position-try-order") + " " + v.get("position-try-fallbacks");
        }
        if (SEQUENCES.containsKey(sh)) return sequence(SEQUENCES.get(sh), v);
        // border-* names containing -start or -end whose expansion has three longhands are written
        // like border-top.
        if (SIDES_OF_BORDER.contains(sh)
                || names.size() == 3 && sh.startsWith("border-") && sh.contains("-start")
                || names.size() == 3 && sh.startsWith("border-") && sh.contains("-end")) {
            return sequence(names, v);
        }
        return switch (sh) {
            case "border" -> border(v);
            case "border-radius" -> radius(names, v);
            case "flex" -> all(names, v);
            case "font" -> font(v);
            case "font-synthesis" -> synthesis(names, v);
            case "grid-row", "grid-column" ->
                gridLines(v.get(names.get(0)), v.get(names.get(1)));
            case "grid-area" -> gridArea(names, v);
            default -> names.size() == 2 && !sh.endsWith("-radius")
                ? pair(names, v) : "";
        };
    }

    /** The shared keyword if every part is a css-wide keyword, "" if mixed, else null. */
    private static String commonKeyword(List<String> names, Map<String, String> v) {
        // A shared keyword wins, such as inherit on every part giving "inherit". Mixed keywords,
        // or a keyword beside a plain value, give "", so write returns "".
        int count = 0;
        for (String n : names) if (Values.GLOBAL.contains(v.get(n))) count++;
        if (count == 0) return null;
        if (count < names.size()) return "";
        for (String n : names) if (!v.get(n).equals(v.get(names.get(0)))) return "";
        return v.get(names.get(0));
    }

    /**
     * Every part is written in order, initial or not.
     */
    private static String all(List<String> names, Map<String, String> v) {
        List<String> out = new ArrayList<>();
        for (String n : names) out.add(v.get(n));
        return String.join(" ", out);
    }

    /** Top/right/bottom/left collapsing the way CSS shorthands do. */
    private static String quad(List<String> names, Map<String, String> v) {
        // The order is top, right, bottom, left. "1 2 3 4" stays whole; "1 2 3 2" gives "1 2 3";
        // "1 2 1 2" gives "1 2"; "1 1 1 1" gives "1".
        String t = v.get(names.get(0));
        String r = v.get(names.get(1));
        String b = v.get(names.get(2));
        String l = v.get(names.get(3));
        if (!r.equals(l)) return t + " " + r + " " + b + " " + l;
        if (!t.equals(b)) return t + " " + r + " " + b;
        return t.equals(r) ? t : t + " " + r;
    }

    private static String pair(List<String> names, Map<String, String> v) {
        String a = v.get(names.get(0));
        String b = v.get(names.get(1));
        return a.equals(b) ? a : a + " " + b;
    }

    /** True if value is the longhand's initial value. */
    static boolean initial(String longhand, String value) {
        // Compared case-insensitively. An unknown name, a shorthand row or a row without an
        // initial value returns false, so the value is kept.
        Property row = Properties.get(longhand);
        return row != null && !row.shorthand() && row.initial() != null
            && row.initial().equalsIgnoreCase(value);
    }

    /** Non-initial parts joined; all-initial still needs one word to round-trip. */
    private static String sequence(List<String> names, Map<String, String> v) {
        List<String> out = new ArrayList<>();
        for (String n : names) if (!initial(n, v.get(n))) out.add(v.get(n));
        // When every part is initial, the first part's value is written so the text still parses;
        // outline at its initials writes the outline-width value.
        return out.isEmpty() ? v.get(names.get(0)) : String.join(" ", out);
    }

    /**
     * Each of width, style and color must be the same on all four sides, or border gives ""; the
     * top side then stands for all.
     */
    private static String border(Map<String, String> v) {
        String[] sides = {"top", "right", "bottom", "left"};
        for (String kind : new String[] {"width", "style", "color"}) {
            for (String s : sides) {
                if (!v.get("border-" + s + "-" + kind)
                        .equals(v.get("border-top-" + kind))) return "";
            }
        }
        return sequence(List.of("border-top-width", "border-top-style", "border-top-color"), v);
    }

    private static String synthesis(List<String> names, Map<String, String> v) {
        List<String> out = new ArrayList<>();
        // Lists the suffix of each longhand set to "auto": style "none" with weight "auto" gives
        // "weight"; no "auto" at all gives "none".
        for (String n : names) if (v.get(n).equals("auto")) {
            out.add(n.substring("font-synthesis-".length()));
        }
        return out.isEmpty() ? "none" : String.join(" ", out);
    }

    private static String radius(List<String> names, Map<String, String> v) {
        String[] x = new String[4], y = new String[4];
        for (int i = 0; i < 4; i++) {
            // The first word of each corner value is its horizontal radius; a second word, when
            // present, is its vertical radius.
            List<String> w = Shorthands.words(v.get(names.get(i)));
            x[i] = w.get(0);
            y[i] = w.get(w.size() > 1 ? 1 : 0); // one value is square
        }
        // The four horizontal and four vertical radii are collapsed separately with quad. Corners
        // all "4px 8px" give "4px / 8px"; all "4px" give "4px".
        String h = quad(List.of("0", "1", "2", "3"),
            Map.of("0", x[0], "1", x[1], "2", x[2], "3", x[3]));
        String vert = quad(List.of("0", "1", "2", "3"),
            Map.of("0", y[0], "1", y[1], "2", y[2], "3", y[3]));
        return h.equals(vert) ? h : h + " / " + vert;
    }

    private static boolean named(String line) {
        // A single word starting with a letter, other than auto or span, counts as a named line.
        return !line.equals("auto") && !line.isEmpty()
            && Character.isLetter(line.codePointAt(0))
            && line.indexOf(' ') < 0 && !line.equals("span");
    }

    /**
     * True if the end line can be left out: with a name the end repeats it;
     * without, the end is auto.
     */
    private static boolean implied(String start, String end) {
        return named(start) ? end.equals(start) : end.equals("auto");
    }

    /**
     * Start "a" with end "a" gives "a"; "2" with "auto" gives "2"; "2" with "3" gives "2 / 3".
     */
    private static String gridLines(String start, String end) {
        return implied(start, end) ? start : start + " / " + end;
    }

    private static String gridArea(List<String> names, Map<String, String> v) {
        // The values are read as row-start, column-start, row-end and column-end, the order
        // gridArea expects from names.
        String rs = v.get(names.get(0)), cs = v.get(names.get(1));
        String re = v.get(names.get(2)), ce = v.get(names.get(3));
        // Values drop only from the end: row-end may drop only if column-end did, and column-start
        // only if both did. rs "1", cs "2", re "auto", ce "auto" gives "1 / 2"; all "a" gives "a".
        boolean dropEnd = implied(cs, ce);
        boolean dropRow = dropEnd && implied(rs, re);
        boolean dropColumn = dropRow && implied(rs, cs);
        List<String> out = new ArrayList<>(List.of(rs));
        if (!dropColumn) out.add(cs);
        if (!dropRow) out.add(re);
        if (!dropEnd) out.add(ce);
        return String.join(" / ", out);
    }

    private static String font(Map<String, String> v) {
        // any non-initial part the shorthand cannot spell declines the whole
        for (Map.Entry<String, String> e : v.entrySet()) {
            String n = e.getKey();
            // These are the longhands the font text can hold; any other longhand must be at its
            // initial value.
            boolean spoken = Set.of("font-style", "font-variant-caps",
                "font-weight", "font-stretch", "font-width", "font-size",
                "line-height", "font-family").contains(n);
            if (!spoken && !initial(n, e.getValue())) return "";
        }
        String caps = v.get("font-variant-caps");
        // The only non-initial caps value font can write is small-caps.
        if (!initial("font-variant-caps", caps) && !caps.equals("small-caps")) return "";
        List<String> out = new ArrayList<>();
        for (String n : new String[]{"font-style", "font-variant-caps", "font-weight", "font-stretch", "font-width"}) {
            String x = v.get(n);
            // The null test allows font-stretch or font-width to be absent from v.
            if (x != null && !initial(n, x)) out.add(x);
        }
        String lh = v.get("line-height");
        // size "12px", line-height "1.5", family "serif" and weight "bold" give "bold 12px / 1.5
        // serif"; line-height "normal" or absent writes the size alone.
        out.add(lh != null && !lh.equals("normal") ? v.get("font-size") + " / " + lh : v.get("font-size"));
        out.add(v.get("font-family"));
        return String.join(" ", out);
    }

}
