package dev.calbevel.armaweave.css;

import static java.lang.String.format;

import java.util.Locale;
import java.util.Set;
import java.util.function.BiConsumer;

/**
 * The HTML presentational hints: legacy HTML attributes that expand into CSS declarations.
 * Named colors surface as the {@code #rrggbb} color; values prefixed with {@link #MARK} are set
 * on only part of a side family.
 */
final class Presentational {
    private static final String[] SIDES = {"top", "right", "bottom", "left"};
    // U+0001 prefixes values set on only one axis of a side family
    private static final String MARK = "\u0001";
    private static final Set<String> SECTIONS = Set.of("thead", "tbody", "tfoot");

    private Presentational() {}

    private static boolean space(char c) {
        return c == ' ' || c == '\t' || c == '\n' || c == '\f' || c == '\r'; // WHATWG space class (no VT)
    }

    private static boolean digit(char c) {
        return c >= '0' && c <= '9';
    }

    /** Parses a non-negative integer; -1 when absent, invalid or negative. */
    static long nonNegative(String s) {
        if (s == null) return -1;
        int i = 0, n = s.length();
        while (i < n && space(s.charAt(i))) i++;
        boolean negative = false;
        if (i < n && (s.charAt(i) == '-' || s.charAt(i) == '+')) negative = s.charAt(i++) == '-';
        if (i >= n || !digit(s.charAt(i))) return -1;
        long v = 0;
        while (i < n && digit(s.charAt(i))) v = Math.min(v * 10 + (s.charAt(i++) - '0'), 461168601842738790L);
        return negative && v != 0 ? -1 : v;
    }

    /** Parses a dimension value into px or %; null when invalid, or when zero and {@code nonzero}. */
    static String dimension(String s, boolean nonzero) {
        if (s == null) return null;
        int i = 0, n = s.length();
        while (i < n && space(s.charAt(i))) i++;
        if (i >= n || !digit(s.charAt(i))) return null;
        int start = i;
        while (i < n && digit(s.charAt(i))) i++;
        String num = s.substring(start, i);
        boolean trailingDot = false;
        if (i < n && s.charAt(i) == '.') {
            i++;
            int fraction = i;
            while (i < n && digit(s.charAt(i))) i++;
            if (i > fraction) num = num + "." + s.substring(fraction, i);
            else trailingDot = true;
        }
        if (nonzero && num.chars().allMatch(c -> c == '0' || c == '.')) return null;
        return num + (!trailingDot && i < n && s.charAt(i) == '%' ? "%" : "px");
    }

    /** Legacy color value parsing into {@code #rrggbb}; null on error or for transparent. */
    static String legacyColor(String input) {
        if (input == null || input.isEmpty()) return null;
        int start = 0, end = input.length();
        while (start < end && space(input.charAt(start))) start++;
        while (end > start && space(input.charAt(end - 1))) end--;
        String s = input.substring(start, end);
        if (s.equalsIgnoreCase("transparent")) return null;
        Integer named = Colors.keyword(s.toLowerCase(Locale.ROOT));
        if (named != null) return format("#%06x", named);
        if (s.length() == 4 && s.charAt(0) == '#' && s.substring(1).chars().allMatch(Presentational::hexDigit)) {
            return "#" + s.charAt(1) + s.charAt(1) + s.charAt(2) + s.charAt(2) + s.charAt(3) + s.charAt(3);
        }
        StringBuilder sb = new StringBuilder();
        // characters outside the BMP count as "00"
        s.codePoints().forEach(cp -> sb.append(cp > 0xFFFF ? "00" : new String(Character.toChars(cp))));
        if (sb.length() > 128) sb.setLength(128);
        if (sb.length() > 0 && sb.charAt(0) == '#') sb.deleteCharAt(0);
        for (int i = 0; i < sb.length(); i++) {
            if (!hexDigit(sb.charAt(i))) sb.setCharAt(i, '0');
        }
        while (sb.length() == 0 || sb.length() % 3 != 0) sb.append('0');
        int len = sb.length() / 3;
        String[] part = {sb.substring(0, len), sb.substring(len, 2 * len), sb.substring(2 * len)};
        if (len > 8) {
            for (int i = 0; i < 3; i++) part[i] = part[i].substring(len - 8);
            len = 8;
        }
        while (len > 2 && part[0].charAt(0) == '0' && part[1].charAt(0) == '0' && part[2].charAt(0) == '0') {
            for (int i = 0; i < 3; i++) part[i] = part[i].substring(1);
            len--;
        }
        if (len > 2) {
            for (int i = 0; i < 3; i++) part[i] = part[i].substring(0, 2);
        }
        return "#" + pad(part[0]) + pad(part[1]) + pad(part[2]);
    }

    private static String pad(String component) {
        return component.length() == 1 ? "0" + component : component;
    }

    private static boolean hexDigit(int c) {
        return digit((char) c) || c >= 'a' && c <= 'f' || c >= 'A' && c <= 'F';
    }

    /** Legacy {@code <font size>}: absolute 1-7 or relative to 3, as a font-size keyword. */
    static String legacyFontSize(String input) {
        if (input == null) return null;
        int i = 0, n = input.length();
        while (i < n && space(input.charAt(i))) i++;
        if (i >= n) return null;
        char mode = 'a';
        if (input.charAt(i) == '+' || input.charAt(i) == '-') mode = input.charAt(i++);
        int start = i;
        while (i < n && digit(input.charAt(i))) i++;
        if (i == start) return null;
        long value = 0;
        for (int k = start; k < i; k++) value = Math.min(value * 10 + (input.charAt(k) - '0'), 1000);
        if (mode == '+') value += 3;
        else if (mode == '-') value = 3 - value;
        value = Math.max(1, Math.min(7, value));
        return new String[]{"x-small", "small", "medium", "large", "x-large", "xx-large", "xxx-large"}[(int) value - 1];
    }

    private static String attr(Selectable el, String name) {
        return el.attr(name);
    }

    private static String lower(String s) {
        return s == null ? "" : s.toLowerCase(Locale.ROOT);
    }

    private static boolean is(String value, String... words) {
        String v = lower(value);
        for (String w : words) {
            if (v.equals(w)) return true;
        }
        return false;
    }

    /** Sets every side to one value. */
    private static void sides(BiConsumer<String, String> out, String pattern, String value) {
        for (String side : SIDES) out.accept(format(pattern, side), value);
    }

    /** Sets the left and right sides only, marked. */
    private static void inline(BiConsumer<String, String> out, String property, String value) {
        out.accept(format("border-left-%s", property), MARK + value);
        out.accept(format("border-right-%s", property), MARK + value);
    }

    /** Sets the top and bottom sides only, marked. */
    private static void block(BiConsumer<String, String> out, String property, String value) {
        out.accept(format("border-top-%s", property), MARK + value);
        out.accept(format("border-bottom-%s", property), MARK + value);
    }

    /** The enclosing {@code <table>} behind a {@code <tr>} (skipping sections), or null. */
    private static Selectable tableOfRow(Selectable tr) {
        Selectable parent = tr.parentSelectable();
        if (parent == null) return null;
        if (parent.tag().equals("table")) return parent;
        Selectable table = SECTIONS.contains(parent.tag()) ? parent.parentSelectable() : null;
        return table != null && table.tag().equals("table") ? table : null;
    }

    /** The enclosing {@code <table>} behind a {@code <td>} (through its row), or null. */
    private static Selectable tableOfCell(Selectable cell) {
        Selectable tr = cell.parentSelectable();
        return tr != null && tr.tag().equals("tr") ? tableOfRow(tr) : null;
    }

    private static void background(Selectable el, BiConsumer<String, String> out) {
        String bg = attr(el, "background");
        if (bg != null && !bg.isBlank()) {
            // order matters: backslashes first; \a keeps its trailing space
            out.accept("background-image", "url(\""
                + bg.strip().replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\a ") + "\")");
        }
        String color = legacyColor(attr(el, "bgcolor"));
        if (color != null) out.accept("background-color", color);
    }

    private static void dim(Selectable el, String name, boolean nonzero, BiConsumer<String, String> out) {
        String d = dimension(attr(el, name), nonzero);
        if (d != null) out.accept(name, d);
    }

    private static void textAlign(Selectable el, boolean tableParts, boolean descendants,
                                  BiConsumer<String, String> out) {
        String a = lower(attr(el, "align"));
        String prefix = descendants ? "-webkit-" : "";
        switch (a) {
            case "center", "middle" -> out.accept("text-align", prefix + "center");
            case "absmiddle" -> { if (tableParts) out.accept("text-align", "center"); }
            case "left", "right" -> out.accept("text-align", prefix + a);
            case "justify" -> out.accept("text-align", a);
            default -> {}
        }
    }

    /** Presentation declarations an element's HTML attributes emit; unknown elements emit none. */
    static void html(Selectable el, BiConsumer<String, String> out) {
        switch (el.tag()) {
            case "html" -> metaColorScheme(el, out);
            case "body" -> body(el, out);
            case "table" -> table(el, out);
            case "caption" -> { if (is(attr(el, "align"), "bottom")) out.accept("caption-side", "bottom"); }
            case "colgroup" -> {
                dim(el, "width", false, out);
                // the groups rule consults the enclosing <table>
                Selectable table = el.parentSelectable();
                if (table != null && table.tag().equals("table") && is(attr(table, "rules"), "groups")) {
                    inline(out, "width", "1px");
                    inline(out, "style", "solid");
                }
            }
            case "col" -> dim(el, "width", false, out);
            case "thead", "tbody", "tfoot" -> {
                tablePart(el, out);
                dim(el, "height", false, out);
                Selectable table = el.parentSelectable();
                if (table != null && table.tag().equals("table") && is(attr(table, "rules"), "groups")) {
                    block(out, "width", "1px");
                    block(out, "style", "solid");
                }
            }
            case "tr" -> {
                tablePart(el, out);
                dim(el, "height", false, out);
                Selectable table = tableOfRow(el);
                if (table != null && is(attr(table, "rules"), "rows")) {
                    block(out, "width", "1px");
                    block(out, "style", "solid");
                }
            }
            case "td", "th" -> cell(el, out);
            case "a", "area" -> link(el, out);
            case "font" -> {
                String color = legacyColor(attr(el, "color"));
                if (color != null) out.accept("color", color);
                String face = attr(el, "face");
                if (face != null && !face.isBlank()) out.accept("font-family", face.strip());
                String size = legacyFontSize(attr(el, "size"));
                if (size != null) out.accept("font-size", size);
            }
            case "hr" -> hr(el, out);
            case "br" -> {
                String c = lower(attr(el, "clear"));
                if (c.equals("left") || c.equals("right")) out.accept("clear", c);
                else if (c.equals("all") || c.equals("both")) out.accept("clear", "both");
            }
            case "p", "h1", "h2", "h3", "h4", "h5", "h6" -> {
                if (is(attr(el, "align"), "left", "right", "center", "justify")) {
                    textAlign(el, false, false, out);
                }
            }
            case "div" -> textAlign(el, false, true, out);
            case "ol", "ul" -> listType(el, !el.tag().equals("ul"), !el.tag().equals("ol"), out);
            case "li" -> listType(el, true, true, out);
            case "img", "embed", "object", "iframe", "input" -> embedded(el, el.tag(), out);
            case "video" -> {
                dim(el, "width", false, out);
                dim(el, "height", false, out);
                ratio(el, true, out);
            }
            case "canvas" -> ratio(el, false, out);
            default -> {}
        }
    }

    /** Ordered and unordered list-style types from the type attribute. */
    private static void listType(Selectable el, boolean ordered, boolean unordered,
                                 BiConsumer<String, String> out) {
        String t = attr(el, "type");
        if (t == null) return;
        if (ordered) {
            switch (t) {
                case "1" -> out.accept("list-style-type", "decimal");
                case "a" -> out.accept("list-style-type", "lower-alpha");
                case "A" -> out.accept("list-style-type", "upper-alpha");
                case "i" -> out.accept("list-style-type", "lower-roman");
                case "I" -> out.accept("list-style-type", "upper-roman");
                default -> {}
            }
        }
        String u = lower(t);
        if (unordered && (u.equals("none") || u.equals("disc") || u.equals("circle") || u.equals("square"))) {
            out.accept("list-style-type", u);
        }
    }

    private static void table(Selectable el, BiConsumer<String, String> out) {
        long spacing = nonNegative(attr(el, "cellspacing"));
        if (spacing >= 0) out.accept("border-spacing", spacing + "px");
        background(el, out);
        String align = lower(attr(el, "align"));
        if (align.equals("left") || align.equals("right")) {
            out.accept("float", align);
        } else if (align.equals("center")) {
            out.accept("margin-left", MARK + "auto");
            out.accept("margin-right", MARK + "auto");
        }
        dim(el, "height", false, out);
        dim(el, "width", true, out);
        String bc = legacyColor(attr(el, "bordercolor"));
        if (bc != null) sides(out, "border-%s-color", bc);
        String rules = lower(attr(el, "rules"));
        String frame = lower(attr(el, "frame"));
        if (is(rules, "none", "groups", "rows", "cols", "all")) {
            sides(out, "border-%s-style", "hidden");
            out.accept("border-collapse", "collapse");
        }
        String border = attr(el, "border");
        if (border != null) {
            long w = nonNegative(border);
            sides(out, "border-%s-width", (w < 0 ? 1 : w) + "px");
            if (w != 0) sides(out, "border-%s-style", "outset");
        }
        String[] styles = switch (frame) {
            case "above" -> new String[]{"outset", "hidden", "hidden", "hidden"};
            case "below" -> new String[]{"hidden", "hidden", "outset", "hidden"};
            case "hsides" -> new String[]{"outset", "hidden", "outset", "hidden"};
            case "vsides" -> new String[]{"hidden", "outset", "hidden", "outset"};
            case "lhs" -> new String[]{"hidden", "hidden", "hidden", "outset"};
            case "rhs" -> new String[]{"hidden", "outset", "hidden", "hidden"};
            case "box", "border" -> new String[]{"outset", "outset", "outset", "outset"};
            case "void" -> new String[]{"hidden", "hidden", "hidden", "hidden"};
            default -> null;
        };
        if (styles != null) {
            for (int i = 0; i < 4; i++) out.accept("border-" + SIDES[i] + "-style", styles[i]);
        }
    }

    /** The attributes shared by table sections, rows, and cells. */
    private static void tablePart(Selectable el, BiConsumer<String, String> out) {
        background(el, out);
        textAlign(el, true, true, out);
        String v = lower(attr(el, "valign"));
        if (is(v, "top", "middle", "bottom", "baseline")) out.accept("vertical-align", v);
    }

    /**
     * <td>/<th>: the table's cellpadding, border, and rules flow onto the cell itself, then the
     * shared attributes, nowrap, and the two nonzero dimensions ("0" is not valid here).
     */
    private static void cell(Selectable el, BiConsumer<String, String> out) {
        Selectable table = tableOfCell(el);
        if (table != null) {
            long pad = nonNegative(attr(table, "cellpadding"));
            if (pad >= 0) sides(out, "padding-%s", pad + "px");
            String border = attr(table, "border");
            if (border != null && nonNegative(border) != 0) {
                sides(out, "border-%s-width", "1px");
                sides(out, "border-%s-style", "inset");
            }
            switch (lower(attr(table, "rules"))) {
                case "none", "groups", "rows" -> {
                    sides(out, "border-%s-width", "1px");
                    sides(out, "border-%s-style", "none");
                }
                case "cols" -> {
                    sides(out, "border-%s-width", "1px");
                    block(out, "style", "none");
                    inline(out, "style", "solid");
                }
                case "all" -> {
                    sides(out, "border-%s-width", "1px");
                    sides(out, "border-%s-style", "solid");
                }
                default -> {}
            }
        }
        tablePart(el, out);
        if (attr(el, "nowrap") != null) {
            // in quirks mode a td/th with a positive length width keeps wrapping
            boolean wraps = el.quirksMode() && (el.tag().equals("td") || el.tag().equals("th"))
                && lengthWidth(attr(el, "width"));
            out.accept("white-space-collapse", "collapse");
            out.accept("text-wrap-mode", wraps ? "wrap" : "nowrap");
        }
        dim(el, "height", true, out);
        dim(el, "width", true, out);
    }

    /** Whether a width attribute is a positive length. */
    private static boolean lengthWidth(String v) {
        if (v == null) return false;
        return CssWords.positiveLength(v);
    }

    /**
     * The document's color-scheme meta in its head, applied on the root html element only.
     */
    private static void metaColorScheme(Selectable el, BiConsumer<String, String> out) {
        if (el.parentSelectable() != null) return;
        for (Selectable head : el.childSelectables()) {
            if (!head.tag().equals("head")) continue;
            for (Selectable m : head.childSelectables()) {
                if (m.tag().equals("meta") && is(attr(m, "name"), "color-scheme")) {
                    String content = attr(m, "content");
                    if (content != null && !content.isBlank()) {
                        out.accept("color-scheme", content.trim());
                        return;
                    }
                }
            }
        }
    }

    private static void body(Selectable el, BiConsumer<String, String> out) {
        background(el, out);
        String text = legacyColor(attr(el, "text"));
        if (text != null) out.accept("color", text);
        String h = attr(el, "marginheight") != null ? attr(el, "marginheight") : attr(el, "topmargin");
        String w = attr(el, "marginwidth") != null ? attr(el, "marginwidth") : attr(el, "leftmargin");
        String b = attr(el, "marginheight") != null ? attr(el, "marginheight") : attr(el, "bottommargin");
        String r = attr(el, "marginwidth") != null ? attr(el, "marginwidth") : attr(el, "rightmargin");
        margin(out, "margin-top", h);
        margin(out, "margin-bottom", b);
        margin(out, "margin-left", w);
        margin(out, "margin-right", r);
    }

    private static void margin(BiConsumer<String, String> out, String property, String value) {
        long v = nonNegative(value);
        if (v >= 0) out.accept(property, v + "px");
    }

    /**
     * Link colors read the enclosing <body> (its link/vlink/alink attributes).
     */
    private static void link(Selectable el, BiConsumer<String, String> out) {
        if (attr(el, "href") == null) return;
        Selectable body = el.parentSelectable();
        while (body != null && !body.tag().equals("body")) body = body.parentSelectable();
        if (body == null) return;
        boolean visited = el.state("visited");
        String c = legacyColor(attr(body, visited ? "vlink" : "link"));
        if (c != null) out.accept("color", c);
        String active = legacyColor(attr(body, "alink"));
        if (active != null && el.state("active")) out.accept("color", active);
    }

    private static void hr(Selectable el, BiConsumer<String, String> out) {
        String align = lower(attr(el, "align"));
        switch (align) {
            case "left" -> {
                out.accept("margin-left", "0");
                out.accept("margin-right", "auto");
            }
            case "right" -> {
                out.accept("margin-left", "auto");
                out.accept("margin-right", "0");
            }
            case "center" -> {
                out.accept("margin-left", "auto");
                out.accept("margin-right", "auto");
            }
            default -> {}
        }
        boolean shaded = attr(el, "color") == null && attr(el, "noshade") == null;
        if (!shaded) sides(out, "border-%s-style", "solid");
        long size = nonNegative(attr(el, "size"));
        if (size >= 0) {
            if (!shaded) sides(out, "border-%s-width", (size / 2.0) + "px");
            else if (size == 1) out.accept("border-bottom-width", "0");
            else if (size > 1) out.accept("height", (size - 2) + "px");
        }
        dim(el, "width", false, out);
        String color = legacyColor(attr(el, "color"));
        if (color != null) out.accept("color", color);
    }

    /**
     * The aspect-ratio from width and height; both are required.
     */
    private static void ratio(Selectable el, boolean dimensions, BiConsumer<String, String> out) {
        String w = attr(el, "width");
        String h = attr(el, "height");
        if (w == null || h == null) return;
        String a, b;
        // dimension mode skips percentages; integer mode needs both values valid
        if (dimensions) {
            a = dimension(w, false);
            b = dimension(h, false);
            if (a == null || b == null || a.endsWith("%") || b.endsWith("%")) return;
            a = a.substring(0, a.length() - 2);
            b = b.substring(0, b.length() - 2);
        } else {
            long x = nonNegative(w), y = nonNegative(h);
            if (x < 0 || y < 0) return;
            a = Long.toString(x);
            b = Long.toString(y);
        }
        out.accept("aspect-ratio", "auto " + a + " / " + b);
    }

    private static void embedded(Selectable el, String tag, BiConsumer<String, String> out) {
        // only image inputs take these hints
        if (tag.equals("input") && !is(attr(el, "type"), "image")) return;
        String align = lower(attr(el, "align"));
        switch (align) {
            case "left", "right" -> out.accept("float", align);
            case "top", "baseline", "bottom" -> out.accept("vertical-align", align);
            case "texttop" -> out.accept("vertical-align", "text-top");
            case "absmiddle", "abscenter" -> out.accept("vertical-align", "middle");
            case "center", "middle" -> out.accept("vertical-align", "-webkit-baseline-middle");
            default -> {}
        }
        if (!tag.equals("iframe")) {
            String hs = dimension(attr(el, "hspace"), false);
            String vs = dimension(attr(el, "vspace"), false);
            if (hs != null) {
                out.accept("margin-left", hs);
                out.accept("margin-right", hs);
            }
            if (vs != null) {
                out.accept("margin-top", vs);
                out.accept("margin-bottom", vs);
            }
        }
        if (tag.equals("iframe")) {
            String fb = attr(el, "frameborder");
            if (fb != null && nonNegative(fb) <= 0 && !CssWords.isNegativeNumber(fb)) {
                sides(out, "border-%s-width", "0");
            }
        } else if (!tag.equals("embed")) {
            long border = nonNegative(attr(el, "border"));
            if (border > 0) {
                sides(out, "border-%s-width", border + "px");
                sides(out, "border-%s-style", "solid");
            }
        }
        dim(el, "width", false, out);
        dim(el, "height", false, out);
        // the ratio is image/input only (dimensions mode)
        if (tag.equals("img") || tag.equals("input")) ratio(el, true, out);
    }
}
