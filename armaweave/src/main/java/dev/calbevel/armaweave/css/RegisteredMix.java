/*
 * Interpolation and composition of registered custom properties by their @property syntax. Two
 * values of the same kind mix item by item: numbers and dimensions of one unit linearly, other
 * length mixes through calc(), colours and transforms through their property mixers. Values of
 * different kinds, or lists of different lengths, flip at the midpoint (discrete).
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** Mixing of registered custom properties. */
public final class RegisteredMix {

    private RegisteredMix() {}

    /** The value at p between a and b under the syntax. */
    public static String between(Syntax syntax, String a, String b, float p, int color) {
        String ka = syntax.kind(a), kb = syntax.kind(b);
        if (ka == null || !ka.equals(kb)) return p < 0.5f ? a : b;
        switch (ka) {
            case "color":
                return Interpolate.mix("color", a, b, p, color);
            case "transform-list", "transform-function":
                return Transforms.mix("transform", a, b, p);
            default:
                break;
        }
        List<String> x = items(a), y = items(b);
        if (x.size() != y.size()) return p < 0.5f ? a : b;
        boolean commas = a.contains(",");
        List<String> out = new ArrayList<>();
        for (int i = 0; i < x.size(); i++) {
            String m = one(ka, x.get(i), y.get(i), p);
            if (m == null) return p < 0.5f ? a : b;
            out.add(m);
        }
        return String.join(commas ? ", " : " ", out);
    }

    /** The value added to (or accumulated onto) under, or null when the syntax cannot add. */
    public static String compose(Syntax syntax, String under, String value, boolean accumulate, int color) {
        String ka = syntax.kind(under), kb = syntax.kind(value);
        if (ka == null || !ka.equals(kb)) return null;
        if (ka.equals("color")) {
            int u = Colors.parse(under, color), v = Colors.parse(value, color);
            int out = 0;
            for (int shift = 0; shift <= 24; shift += 8) out |= Math.min(255, (u >>> shift & 0xFF) + (v >>> shift & 0xFF)) << shift;
            return ColorText.legacy(out);
        }
        if (ka.startsWith("transform")) return under.trim() + " " + value.trim();
        List<String> x = items(under), y = items(value);
        if (x.size() != y.size()) return null;
        List<String> out = new ArrayList<>();
        for (int i = 0; i < x.size(); i++) {
            Interpolate.Dim d = Interpolate.dim(x.get(i)), e = Interpolate.dim(y.get(i));
            if (d == null || e == null) return null;
            if (d.unit().equalsIgnoreCase(e.unit())) out.add(ComputedValues.number(d.value() + e.value()) + d.unit());
            else out.add("calc(" + x.get(i) + " + " + y.get(i) + ")");
        }
        return String.join(under.contains(",") ? ", " : " ", out);
    }

    private static String one(String kind, String a, String b, float p) {
        Interpolate.Dim d = Interpolate.dim(a.trim()), e = Interpolate.dim(b.trim());
        if (d == null || e == null) return a.trim().equals(b.trim()) ? a.trim() : null;
        boolean integer = kind.equals("integer");
        if (d.unit().toLowerCase(Locale.ROOT).equals(e.unit().toLowerCase(Locale.ROOT))) {
            double v = d.value() + (e.value() - d.value()) * p;
            return (integer ? Long.toString(Math.round(v)) : ComputedValues.number(v)) + d.unit();
        }
        if (kind.startsWith("length") || kind.equals("percentage")) {
            return "calc(" + a.trim() + " * " + ComputedValues.number(1 - p) + " + " + b.trim() + " * " + ComputedValues.number(p) + ")";
        }
        return null;
    }

    private static List<String> items(String v) {
        List<String> out = new ArrayList<>();
        if (v.contains(",")) for (String s : StyleSheet.splitTop(v, ',')) out.add(s.trim());
        else out.addAll(Shorthands.words(v.trim()));
        return out;
    }
}
