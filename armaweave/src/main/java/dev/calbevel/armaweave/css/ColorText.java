/*
 * Writes parsed CSS colour nodes as canonical text. write chooses a path by node kind and function
 * name. Hash colours and colours in legacy spaces are packed to ARGB and written as rgb() or
 * rgba(). Other spaces keep a modern functional form, and color-mix is rebuilt argument by
 * argument. In resolved output, color-mix, alpha() and relative colours are first evaluated by
 * Colors.read against the current colour. keyword covers currentcolor, transparent, named and
 * system colours, and null means the value was not written.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;

final class ColorText {
    private ColorText() {}

    static String write(CssValue.Node node, ValueWriter.Ctx context) {
        if (node.kind() == CssValue.Kind.HASH) return hash(node.src());
        // Any node that is neither a hash token nor a function, and any function not listed below,
        // gives null.
        if (node.kind() != CssValue.Kind.FUNCTION) return null;
        String function = node.text().toLowerCase(Locale.ROOT);
        // These functions are evaluated only for resolved output. Otherwise color-mix keeps its
        // specified form, while alpha() and relative forms of the listed functions give null.
        if (context.resolved() && (function.equals("color-mix") || function.equals("alpha") || relative(node)))
            return resolvedFunction(node, context);
        return switch (function) {
            case "rgb", "rgba", "hsl", "hsla", "hwb", "lab", "lch", "oklab", "oklch", "color" -> absolute(node, function, context);
            case "color-mix" -> mix(node, context);
            default -> null;
        };
    }

    private static final Set<String> FUNCTION_SPACES = Set.of("lab", "lch", "oklab", "oklch", "hsl", "hwb");

    static String current(ValueWriter.Ctx context) { return legacy(currentArgb(context)); }

    private static int currentArgb(ValueWriter.Ctx context) { return ComputedValues.currentColor(context.style()); }

    static String keyword(String value, ValueWriter.Ctx context) {
        if (value.equals("currentcolor")) return current(context);
        // transparent is the all-zero ARGB value, so it takes the rgba() form with zero alpha.
        if (value.equals("transparent")) return legacy(0);
        Integer named = Colors.keyword(value);
        // The alpha byte is forced to 255, so a named colour always prints as rgb().
        if (named != null) return legacy(0xFF000000 | named);
        return system(value, context) ? legacy(Colors.parse(value, currentArgb(context))) : null;
    }

    private static boolean system(String value, ValueWriter.Ctx context) {
        if (!Colors.valid(value)) return false;
        // A keyword accepted by Colors.valid counts as a system colour only when there is no
        // property name, when Properties does not know the name, or when the property animates as
        // a colour.
        var property = context.prop().isEmpty() ? null : Properties.get(context.prop());
        return property == null || property.animation() == Property.Animation.COLOR;
    }

    private static String resolvedFunction(CssValue.Node node, ValueWriter.Ctx context) {
        Colors.Col color = Colors.read(node.src().toLowerCase(Locale.ROOT), currentArgb(context));
        if (color == null) return null;
        // NaN marks a none component.
        boolean none = Double.isNaN(color.a());
        for (double component : color.c()) none |= Double.isNaN(component);
        boolean legacySpace = color.space().equals("srgb") || color.space().equals("hsl") || color.space().equals("hwb");
        // Only colours in srgb, hsl or hwb that have no none component are converted to srgb and
        // written as color(srgb ...).
        if (legacySpace && !none) return modern(Colors.convert(color, "srgb"), "color");
        // lab, lch, oklab, oklch, hsl and hwb keep their own function name; any other space is
        // written inside color().
        return modern(color, FUNCTION_SPACES.contains(color.space()) ? color.space() : "color");
    }

    private static String hash(String src) {
        Colors.Col color = Colors.read(src.toLowerCase(Locale.ROOT), 0);
        return color == null ? null : legacy(Colors.pack(color, false));
    }

    private static boolean relative(CssValue.Node node) {
        var children = node.children();
        return !children.isEmpty() && children.get(0).kind() == CssValue.Kind.IDENT
                && children.get(0).text().equalsIgnoreCase("from");
    }

    private static String absolute(CssValue.Node node, String function, ValueWriter.Ctx context) {
        // Relative colour syntax is not written in unresolved output.
        if (relative(node)) return null;
        Colors.Col color = Colors.read(node.src().toLowerCase(Locale.ROOT), 0);
        if (color == null) return null;
        boolean none = Double.isNaN(color.a());
        for (double component : color.c()) none |= Double.isNaN(component);
        // && binds tighter than ||, so this reads: no none component, and either srgb from a
        // function other than color(), or hsl, or hwb. Those cases print as legacy rgb()/rgba().
        if (!none && (color.space().equals("srgb") && !function.equals("color") || color.space().equals("hsl")
                || color.space().equals("hwb")))
            return legacy(Colors.pack(color, false));
        // An srgb colour that reaches this line switches to color() only in resolved output.
        return modern(color, context.resolved() && color.space().equals("srgb") ? "color" : function);
    }

    static String legacy(int argb) {
        // Red sits in bits 16 to 23, green in 8 to 15 and blue in 0 to 7. The unsigned shift gives
        // an alpha of 0 to 255 with no sign extension.
        String rgb = (argb >> 16 & 0xFF) + ", " + (argb >> 8 & 0xFF) + ", " + (argb & 0xFF);
        int a = argb >>> 24;
        return a == 255 ? "rgb(" + rgb + ")" : "rgba(" + rgb + ", " + alpha(a) + ")";
    }

    /**
     * Looks for the fewest decimals that round back to the same byte. For 128, zero digits gives
     * 1, which maps to 255, but one digit gives 0.5, which maps to round(127.5) = 128. After six
     * digits it falls back to the full quotient.
     */
    private static String alpha(int byteValue) {
        for (int digits = 0; digits < 6; digits++) {
            double scale = Math.pow(10, digits);
            double candidate = Math.round(byteValue / 255.0 * scale) / scale;
            if (Math.round(candidate * 255) == byteValue) return ComputedValues.number(candidate);
        }
        return ComputedValues.number(byteValue / 255.0);
    }

    private static String modern(Colors.Col color, String name) {
        String space = color.space();
        boolean hue = space.equals("hsl") || space.equals("hwb");
        List<String> parts = new ArrayList<>();
        double[] v = color.c();
        for (int i = 0; i < 3; i++) parts.add(component(space, i, v[i]));
        // srgb always prints as color(srgb ...). hsl and hwb use their own name unless color() is
        // asked for.
        boolean asColor = name.equals("color") || space.equals("srgb");
        String fn = asColor ? "color" : hue ? space : name;
        String out = fn + "(" + (asColor ? space + " " : "") + String.join(" ", parts);
        // An alpha of NaN prints as / none, and an alpha of exactly 1.0 leaves out the slash part.
        if (Double.isNaN(color.a())) return out + " / none)";
        return color.a() == 1.0 ? out + ")" : out + " / " + ComputedValues.number(color.a()) + ")";
    }

    private static String component(String space, int i, double v) {
        if (Double.isNaN(v)) return "none";
        // The hue is at index 0 in hsl and hwb and at index 2 in lch and oklch. Other spaces have
        // no hue. Hues wrap into [0, 360), so -30 becomes (-30 % 360 + 360) % 360 = 330.
        boolean polar = (!space.equals("hsl") && !space.equals("hwb")) ? ((space.equals("lch") || space.equals("oklch")) && i == 2) : i == 0;
        if (polar) return ComputedValues.number((v % 360 + 360) % 360);
        // hsl and hwb store their non-hue parts as fractions, so 0.5 prints as 50 followed by %.
        if (space.equals("hsl") || space.equals("hwb")) return ComputedValues.number(v * 100) + "%";
        return ComputedValues.number(v);
    }

    private static String mix(CssValue.Node node, ValueWriter.Ctx context) {
        List<List<CssValue.Node>> args = new ArrayList<>();
        List<CssValue.Node> cur = new ArrayList<>();
        // Splits the children at commas into groups. There must be exactly three: the
        // interpolation method and two colour groups, each of which may carry a percentage.
        for (CssValue.Node k : node.children()) {
            if (k.kind() == CssValue.Kind.COMMA) {
                args.add(cur);
                cur = new ArrayList<>();
                continue;
            }
            cur.add(k);
        }
        args.add(cur);
        if (args.size() != 3) return null;
        String method = method(args.get(0));
        if (method == null) return null;
        String[] colour = new String[2];
        String[] pct = new String[2];
        for (int i = 0; i < 2; i++) {
            for (CssValue.Node k : args.get(i + 1)) {
                if (k.kind() == CssValue.Kind.PERCENT) pct[i] = ComputedValues.number(Double.parseDouble(k.text()));
                else colour[i] = ValueWriter.component(k, context);
            }
            if (colour[i] == null) return null;
        }
        // One missing percentage becomes 100 minus the other. For color-mix(in srgb, red 30%,
        // blue), the second percentage becomes 70.
        if (pct[0] != null && pct[1] == null) pct[1] = rest(pct[0]);
        else if (pct[1] != null && pct[0] == null) pct[0] = rest(pct[1]);
        // If the first percentage is 50, the second is already filled, so comparing it cannot hit
        // null. A 50/50 split drops both percentages.
        if (pct[0] != null && pct[0].equals("50") && pct[1].equals("50")) {
            pct[1] = null;
            pct[0] = null;
        }
        // The method is left out when it is exactly in oklab.
        return "color-mix(" + (method.equals("in oklab") ? "" : method + ", ") + colour[0]
                + (pct[0] == null ? "" : " " + pct[0] + "%") + ", "
                + colour[1] + (pct[1] == null ? "" : " " + pct[1] + "%") + ")";
    }

    private static String rest(String pct) { return ComputedValues.number(100 - Double.parseDouble(pct)); }

    /**
     * Accepts "in <space>" (two nodes) or "in <space> <how> hue" (four nodes); any other count
     * gives null. xyz is renamed xyz-d65, and a shorter hue method is dropped.
     */
    private static String method(List<CssValue.Node> in) {
        if (in.size() < 2 || in.get(0).kind() != CssValue.Kind.IDENT || !in.get(0).text().equalsIgnoreCase("in")) return null;
        String space = in.get(1).text().toLowerCase(Locale.ROOT);
        if (space.equals("xyz")) space = "xyz-d65";
        if (in.size() == 2) return "in " + space;
        if (in.size() != 4) return null;
        String how = in.get(2).text().toLowerCase(Locale.ROOT);
        return how.equals("shorter") ? "in " + space : "in " + space + " " + how + " hue";
    }
}
