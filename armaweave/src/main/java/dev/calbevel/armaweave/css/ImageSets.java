/*
 * Reads image-set(): each option is an image (url(), a string or a gradient) with an optional
 * resolution (x, dppx, dpi, dpcm) and type(). pick chooses the option whose resolution is the
 * smallest one at or above the device scale, else the largest. keep normalises the value
 * (the -webkit- prefix dropped, a missing resolution written 1x); resolve replaces every
 * image-set() with the option picked at scale 1. Both give null for an invalid set.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** image-set() values. */
public final class ImageSets {

    private ImageSets() {}

    /** The chosen option: its image and resolution in dppx. */
    public record Pick(String image, float res) {}

    private record Option(String image, float res, String type) {}

    /** The option chosen for a device scale, or null when the set is invalid or empty. */
    public static Pick pick(String value, float scale) {
        List<Option> opts = options(value);
        if (opts == null || opts.isEmpty()) return null;
        Option best = null;
        for (Option o : opts) {
            if (o.type != null && !supported(o.type)) continue;
            if (o.res >= scale && (best == null || best.res < scale || o.res < best.res)) best = o;
            else if (best == null || best.res < scale && o.res > best.res) best = o;
        }
        return best == null ? null : new Pick(best.image, best.res);
    }

    /** The value with each image-set() normalised, or null when one is invalid. */
    public static String keep(String value) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        for (int at = find(value, 0); at >= 0; at = find(value, from)) {
            int close = close(value, value.indexOf('(', at));
            if (close < 0) return null;
            List<Option> opts = options(value.substring(at, close + 1));
            if (opts == null || opts.isEmpty()) return null;
            out.append(value, from, at).append("image-set(");
            for (int i = 0; i < opts.size(); i++) {
                Option o = opts.get(i);
                if (i > 0) out.append(", ");
                out.append(o.image).append(' ').append(ComputedValues.number(o.res)).append('x');
                if (o.type != null) out.append(" type(").append(o.type).append(')');
            }
            out.append(')');
            from = close + 1;
        }
        return out.append(value.substring(from)).toString();
    }

    /** The value with each image-set() replaced by its option at scale 1, or null when one is invalid. */
    public static String resolve(String value) {
        StringBuilder out = new StringBuilder();
        int from = 0;
        for (int at = find(value, 0); at >= 0; at = find(value, from)) {
            int close = close(value, value.indexOf('(', at));
            if (close < 0) return null;
            Pick p = pick(value.substring(at, close + 1), 1);
            if (p == null) return null;
            String img = Content.isString(p.image()) ? "url(" + p.image() + ")" : p.image();
            out.append(value, from, at).append(img);
            from = close + 1;
        }
        return out.append(value.substring(from)).toString();
    }

    private static boolean supported(String type) {
        String t = Content.unquote(type.trim()).toLowerCase(Locale.ROOT);
        return List.of("image/png", "image/jpeg", "image/gif", "image/webp", "image/svg+xml", "image/x-icon",
                "image/vnd.microsoft.icon", "image/bmp", "image/apng").contains(t);
    }

    private static int find(String v, int from) {
        String low = v.toLowerCase(Locale.ROOT);
        int a = low.indexOf("image-set(", from);
        if (a > 0 && low.startsWith("-webkit-", a - 8)) a -= 8;
        return a;
    }

    private static int close(String v, int open) {
        int depth = 0;
        char quote = 0;
        for (int i = open; i < v.length(); i++) {
            char c = v.charAt(i);
            if (quote != 0) { if (c == quote) quote = 0; continue; }
            if (c == '"' || c == '\'') quote = c;
            else if (c == '(') depth++;
            else if (c == ')' && --depth == 0) return i;
        }
        return -1;
    }

    private static List<Option> options(String value) {
        String v = value.trim();
        int open = v.indexOf('(');
        if (open < 0 || !v.endsWith(")")) return null;
        List<Option> out = new ArrayList<>();
        for (String item : StyleSheet.splitTop(v.substring(open + 1, v.length() - 1), ',')) {
            List<String> w = Shorthands.words(item.trim());
            if (w.isEmpty()) return null;
            String image = w.get(0);
            String low = image.toLowerCase(Locale.ROOT);
            if (!(Content.isString(image) || low.startsWith("url(") || low.contains("gradient("))) return null;
            float res = Float.NaN;
            String type = null;
            for (String t : w.subList(1, w.size())) {
                String tl = t.toLowerCase(Locale.ROOT);
                if (tl.startsWith("type(") && tl.endsWith(")") && type == null) type = t.substring(5, t.length() - 1);
                else if (Float.isNaN(res) && (res = resolution(tl)) >= 0) continue;
                else return null;
            }
            out.add(new Option(image, Float.isNaN(res) ? 1 : res, type));
        }
        return out;
    }

    private static float resolution(String t) {
        String[] units = {"dppx", "dpcm", "dpi", "x"};
        float[] per = {1, 2.54f / 96, 1f / 96, 1};
        for (int i = 0; i < units.length; i++) {
            if (t.endsWith(units[i]) && Numbers.isNumber(t.substring(0, t.length() - units[i].length()))) {
                float r = Float.parseFloat(t.substring(0, t.length() - units[i].length())) * per[i];
                return r > 0 ? r : -1;
            }
        }
        return -1;
    }
}
