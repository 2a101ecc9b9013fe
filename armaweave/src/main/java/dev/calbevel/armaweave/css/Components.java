/*
 * Interpolates (mix) or adds (sum) multi-part length values one component at a time. layers splits
 * both values on top-level commas and repeats each list up to their least common multiple. layer
 * splits each pair of layers into words, expands shorthand counts by a Fill rule chosen from the
 * property name, and combines matching words through Interpolate, clamped by Ranges. It then
 * re-shortens the result. Any mismatch anywhere makes the whole value null.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

final class Components {
    private enum Fill {SINGLE, PAIR, PAIR_AUTO, BOX}

    private Components() {}

    static String mix(String prop, String a, String b, float p) {return layers(prop, a, b, p, false);}

    static String sum(String prop, String a, String b) {return layers(prop, a, b, 0f, true);}

    private static Fill fill(String prop) {
        if (prop.endsWith("-radius")) return Fill.PAIR;
        if (prop.equals("background-size")) return Fill.PAIR_AUTO;
        if (prop.startsWith("border-image-") || prop.startsWith("mask-border-")) return Fill.BOX;
        return Fill.SINGLE;
    }

    private static String layers(String prop, String a, String b, float p, boolean sum) {
        List<String> xs = StyleSheet.splitTop(a, ','), ys = StyleSheet.splitTop(b, ',');
        if (xs.isEmpty() || ys.isEmpty()) return null;
        // With 2 and 3 layers, n = 2 / 1 * 3 = 6. Index i pairs layer i % 2 with layer i % 3.
        // Dividing before multiplying keeps the intermediate value smaller.
        int n = xs.size() / gcd(xs.size(), ys.size()) * ys.size();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            String m = layer(prop, xs.get(i % xs.size()), ys.get(i % ys.size()), p, sum);
            if (m == null) return null;
            out.append(i > 0 ? ", " : "").append(m);
        }
        return out.toString();
    }

    private static int gcd(int a, int b) {return b == 0 ? a : gcd(b, a % b);}

    private static String layer(String prop, String a, String b, float p, boolean sum) {
        Fill fill = fill(prop);
        List<String> x = filled(words(a), fill), y = filled(words(b), fill);
        if (x.isEmpty() || x.size() != y.size()) return null;
        List<String> out = new ArrayList<>(x.size());
        for (int i = 0; i < x.size(); i++) {
            String m = component(prop, x.get(i), y.get(i), p, sum);
            if (m == null) return null;
            out.add(m);
        }
        return String.join(" ", shortest(out, fill));
    }

    private static List<String> shortest(List<String> v, Fill fill) {
        // A radius pair with equal parts prints once, so "5px 5px" becomes "5px".
        if (fill == Fill.PAIR && v.get(0).equals(v.get(1))) return v.subList(0, 1);
        // For four box sides, left is dropped when it equals right, bottom when it equals top, and
        // right when it equals top. So "1px 2px 1px 2px" becomes "1px 2px".
        if (fill != Fill.BOX || v.size() != 4) return v;
        if (!v.get(1).equals(v.get(3))) return v;
        if (!v.get(0).equals(v.get(2))) return v.subList(0, 3);
        return v.get(0).equals(v.get(1)) ? v.subList(0, 1) : v.subList(0, 2);
    }

    static boolean zeroIsLength(String prop) {
        // Returns false only for border-image-*, mask-border-* and tab-size.
        return !prop.startsWith("border-image-") && !prop.startsWith("mask-border-") && !prop.equals("tab-size");
    }

    private static List<String> words(String v) {return Length.words(v.trim().toLowerCase(Locale.ROOT));}

    private static List<String> filled(List<String> w, Fill fill) {
        int n = w.size();
        return switch (fill) {
            case SINGLE -> w;
            case PAIR -> n == 1 ? List.of(w.get(0), w.get(0)) : w;
            case PAIR_AUTO -> n == 1 ? List.of(w.get(0), "auto") : w;
            // Box values that contain fill, or more than four words, are compared exactly as
            // written.
            case BOX -> n >= 1 && n <= 4 && !w.contains("fill") ? box(w) : w;
        };
    }

    private static List<String> box(List<String> w) {
        String top = w.get(0), right = w.size() > 1 ? w.get(1) : top, bottom = w.size() > 2 ? w.get(2) : top, left = w.size() > 3 ? w.get(3) : right;
        return List.of(top, right, bottom, left);
    }

    private static String component(String prop, String a, String b, float p, boolean sum) {
        // Under mix, equal non-numeric words such as auto pass through unchanged; sum always needs
        // numbers. normal paired with a number counts as 0px, and fr combines only with fr.
        if (a.equals(b) && !sum && !isNumeric(a)) return a;
        if (a.equals("normal") && isNumeric(b)) a = "0px";
        if (b.equals("normal") && isNumeric(a)) b = "0px";
        if (!isNumeric(a) || !isNumeric(b) || a.endsWith("fr") != b.endsWith("fr")) return null;
        String m = sum ? Interpolate.sum(a, b) : Interpolate.mixLength(a, b, p);
        return m == null ? null : Ranges.clamp(prop, m);
    }

    private static boolean isNumeric(String t) {return Interpolate.exact(t) != null || Calc.isCalc(t);}
}
