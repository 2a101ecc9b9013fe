/*
 * Reads CSS colour text into colours in their own space and packs them to ARGB. Hex, named and
 * system colours, rgb(), hsl(), hwb(), lab(), lch(), oklab(), oklch(), color(), color-mix(),
 * light-dark() and the relative "from" forms are read; conversions between spaces go through
 * CIE XYZ (D65, with Bradford adaptation for the D50 spaces). A none component reads as NaN.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** CSS colour parsing, conversion and mixing. */
public final class Colors {

    private Colors() {}

    /** A colour in a named space: three components and alpha, NaN for none. */
    public record Col(String space, double[] c, double a) {}

    /** The alpha byte of an ARGB colour, 0 to 255. */
    public static float alpha(int argb) {
        // The unsigned shift keeps a high alpha from going negative, e.g. 0x80FF0000 gives 128.
        // The result is on the 0 to 255 scale, not 0 to 1.
        return argb >>> 24;
    }

    /** argb with its alpha multiplied by opacity. */
    public static int withOpacity(int argb, float opacity) {
        // Opacity is clamped to 0..1 before scaling: alpha 200 at opacity 0.5 becomes 100. The RGB
        // bits pass through unchanged.
        int a = Math.round((argb >>> 24) * Math.max(0, Math.min(1, opacity)));
        return a << 24 | argb & 0xFFFFFF;
    }

    /** The colour of the canvas in the light or dark scheme. */
    public static int canvas(boolean dark) {
        return dark ? 0xFF121212 : 0xFFFFFFFF;
    }

    /** a and b mixed at t (0 gives a) in premultiplied sRGB. */
    public static int blend(int a, int b, float t) {
        // Both alphas are brought to 0..1 and interpolated. Each channel is premultiplied by its
        // own alpha, interpolated, then divided by the mixed alpha. Opaque red 0xFFFF0000 with
        // transparent 0 at t 0.5 gives alpha 128 and red 255 (127.5 / 0.5), so fading toward
        // transparent does not darken the colour.
        float aa = (a >>> 24) / 255f, ba = (b >>> 24) / 255f;
        float alpha = aa + (ba - aa) * t;
        // A fully transparent result returns 0, which also avoids dividing by a zero alpha below.
        if (alpha <= 0) return 0;
        int out = Math.round(alpha * 255) << 24;
        for (int shift = 16; shift >= 0; shift -= 8) {
            float ca = (a >> shift & 0xFF) * aa, cb = (b >> shift & 0xFF) * ba;
            int v = Math.round((ca + (cb - ca) * t) / alpha);
            out |= Math.max(0, Math.min(255, v)) << shift;
        }
        return out;
    }

    /** Whether text is a colour this reads. */
    public static boolean valid(String text) {
        // current is 0 here, so currentcolor counts as valid.
        return text != null && read(text.trim().toLowerCase(Locale.ROOT), 0) != null;
    }

    /** The ARGB of a colour's text; currentcolor, and any text that is not a colour, give current. */
    public static int parse(String text, int current) {
        if (text == null) return current;
        // The text is lowercased first because read() matches keywords and function names in
        // lowercase only. The result is gamut-mapped, not clipped.
        Col c = read(text.trim().toLowerCase(Locale.ROOT), current);
        return c == null ? current : pack(c, true);
    }

    /** The 0xRRGGBB of a named colour keyword, or null. */
    public static Integer keyword(String name) {
        // Keys are lowercase; the value carries no alpha bits.
        return NAMED.get(name);
    }

    /** The colour that lowercase text reads as, or null. */
    public static Col read(String text, int current) {
        // Callers must pass lowercase text: an uppercase function name falls to the default case
        // and gives null.
        String t = text.trim();
        if (t.isEmpty()) return null;
        // Hex text goes straight to hex(), which refuses any length other than 3, 4, 6 or 8
        // digits.
        if (t.startsWith("#")) return hex(t.substring(1));
        int open = t.indexOf('(');
        if (open < 0) {
            if (t.equals("currentcolor")) return fromArgb(current);
            // transparent is sRGB black with alpha 0.
            if (t.equals("transparent")) return new Col("srgb", new double[3], 0);
            Integer named = NAMED.get(t);
            // Named colours are stored without alpha, so full opacity is added here; system
            // colours already carry it.
            if (named != null) return fromArgb(0xFF000000 | named);
            Integer sys = SYSTEM.get(t);
            return sys != null ? fromArgb(sys) : null;
        }
        // A function form must end in its closing parenthesis; anything after it makes the text
        // unreadable.
        if (!t.endsWith(")")) return null;
        String fn = t.substring(0, open).trim();
        String body = t.substring(open + 1, t.length() - 1).trim();
        try {
            return switch (fn) {
                case "rgb", "rgba", "hsl", "hsla", "hwb", "lab", "lch", "oklab", "oklch" -> function(fn, body, current);
                case "color" -> color(body, current);
                case "color-mix" -> mix(body, current);
                case "light-dark" -> {
                    List<String> a = args(body);
                    // Of the two arguments, the first is the one read.
                    yield a.size() == 2 ? read(a.get(0), current) : null;
                }
                default -> null;
            };
        } catch (NumberFormatException | IndexOutOfBoundsException e) {
            return null;
        }
    }

    /** The ARGB of a colour; gamut maps chroma in oklch first when map is set, else clips. */
    public static int pack(Col col, boolean map) {
        // The colour is converted to sRGB first, with none channels counted as 0. With map set, an
        // out-of-gamut colour is brought in by reducing its oklch chroma. Otherwise, and for any
        // remainder after mapping, channels are clamped to 0..1, so color(srgb 1.2 0.5 0) packed
        // without mapping has red clipped to 255.
        Col s = convert(col, "srgb");
        double[] c = s.c().clone();
        for (int i = 0; i < 3; i++) if (Double.isNaN(c[i])) c[i] = 0;
        if (map && !inGamut(c)) c = mapped(s).c();
        // A none alpha packs as 0, fully transparent.
        double a = Double.isNaN(col.a()) ? 0 : col.a();
        int argb = (int) Math.round(Math.max(0, Math.min(1, a)) * 255) << 24;
        for (int i = 0; i < 3; i++) {
            // Channel i of three lands at bit 16 - 8i: red in bits 16 to 23, green 8 to 15, blue 0
            // to 7. A channel of 0.5 rounds to 128.
            argb |= (int) Math.round(Math.max(0, Math.min(1, c[i])) * 255) << (16 - 8 * i);
        }
        return argb;
    }

    /** The colour in another space; none components carry over where the space keeps them. */
    public static Col convert(Col col, String space) {
        // The same space returns the colour itself, none channels intact. Otherwise none channels
        // are zeroed before conversion, and NaN comes back only where the target makes one: the
        // hue of a grey in lch, oklch, hsl or hwb.
        if (col.space().equals(space)) return col;
        double[] xyz = toXyz(col.space(), zeroNone(col.c()));
        double[] out = fromXyz(space, xyz);
        return new Col(space, out, col.a());
    }

    // ---- mixing

    /** Interpolates a list of colours in one space, for gradient ramps and color-mix(). */
    public static final class Mixer {
        /**
         * The interpolation space, hue method and colours are read once in of() and shared by
         * every at() call.
         */
        private final String space;
        private final String hue;
        private final List<Col> cols;

        private Mixer(String space, String hue, List<Col> cols) {
            this.space = space;
            this.hue = hue;
            this.cols = cols;
        }

        /** A mixer over the colour texts in the space ("oklab", "hsl longer hue", ...), or null. */
        public static Mixer of(String spec, List<String> colours) {
            // No spec means oklab. The first word must be one of SPACES, hsl or hwb; plain "xyz"
            // is not accepted here, though color-mix() takes it.
            String[] w = CssWords.splitSpaces(spec == null ? "oklab" : spec.toLowerCase(Locale.ROOT));
            if (w.length == 0 || !SPACES.contains(w[0]) && !w[0].equals("hsl") && !w[0].equals("hwb")) return null;
            // A spec of three or more words ending in "hue" names the hue method in its second
            // word ("hsl longer hue" gives longer). Otherwise the method is shorter, which the
            // default case of hue() handles.
            String hue = w.length >= 3 && w[w.length - 1].equals("hue") ? w[1] : "shorter";
            List<Col> cols = new ArrayList<>();
            for (String s : colours) {
                // currentcolor in a ramp reads as opaque black, and one unreadable colour makes
                // the whole mixer null.
                Col c = read(s.trim().toLowerCase(Locale.ROOT), 0xFF000000);
                if (c == null) return null;
                cols.add(c);
            }
            return new Mixer(w[0], hue, cols);
        }

        /** Whether a colour's text is a legacy sRGB form (hex, named, rgb(), hsl(), hwb()). */
        public static boolean legacy(String colour) {
            String t = colour.trim().toLowerCase(Locale.ROOT);
            // Text with no parenthesis counts as legacy, so named colours and keywords such as
            // transparent do too.
            if (t.startsWith("#") || !t.contains("(")) return true;
            return t.startsWith("rgb") || t.startsWith("hsl") || t.startsWith("hwb");
        }

        /** The ARGB at fraction f between colour i and colour i + 1. */
        public int at(int i, double f) {
            // Indexes past the end clamp to the last colour, so at(last, f) gives the last colour
            // for any f.
            Col a = cols.get(Math.min(i, cols.size() - 1)), b = cols.get(Math.min(i + 1, cols.size() - 1));
            return pack(between(a, b, f, space, hue), true);
        }
    }

    /**
     * Interpolates in the given space with premultiplied alpha. The hue channel is interpolated by
     * angle and never premultiplied.
     */
    private static Col between(Col a, Col b, double f, String space, String hue) {
        Col x = convert(a, space), y = convert(b, space);
        // A none alpha takes the other colour's alpha; if both are none the alpha is 1.
        double xa = Double.isNaN(x.a()) ? (Double.isNaN(y.a()) ? 1 : y.a()) : x.a();
        double ya = Double.isNaN(y.a()) ? xa : y.a();
        int hi = hueIndex(space);
        double[] out = new double[3];
        for (int k = 0; k < 3; k++) {
            double p = x.c()[k], q = y.c()[k];
            // A none channel takes the other colour's value; if both are none the channel is 0.
            if (Double.isNaN(p)) p = Double.isNaN(q) ? 0 : q;
            if (Double.isNaN(q)) q = p;
            if (k == hi) {
                out[k] = hue(p, q, f, hue);
            } else {
                out[k] = ((p * xa) + ((q * ya) - (p * xa)) * f);
            }
        }
        double alpha = xa + (ya - xa) * f;
        // Un-premultiplies every non-hue channel; at alpha 0 the channels are left as computed.
        if (alpha > 0) for (int k = 0; k < 3; k++) if (k != hi) out[k] /= alpha;
        return new Col(space, out, alpha);
    }

    /**
     * Moves one endpoint by 360 so the interpolation goes the chosen way round, then wraps.
     * Shorter: 350 to 10 has d of -340, so q becomes 370 and the midpoint 360 wraps to 0. Longer:
     * 10 to 20 moves p to 370, giving 195 at 0.5.
     */
    private static double hue(double p, double q, double f, String mode) {
        double d = q - p;
        switch (mode) {
            case "longer" -> { if (d > 0 && d < 180) p += 360; else if (d > -180 && d <= 0) q += 360; }
            case "increasing" -> { if (q < p) q += 360; }
            case "decreasing" -> { if (p < q) p += 360; }
            default -> { if (d > 180) p += 360; else if (d < -180) q += 360; }
        }
        // The double modulo keeps negative angles within 0..360.
        return ((p + (q - p) * f) % 360 + 360) % 360;
    }

    /**
     * Expects exactly three top-level arguments: "in <space> [<method> hue]" and two colour items,
     * each with an optional percentage.
     */
    private static Col mix(String body, int current) {
        List<String> a = args(body);
        if (a.size() != 3 || !a.get(0).startsWith("in ")) return null;
        String spec = a.get(0).substring(3).trim();
        String[] w = CssWords.splitSpaces(spec);
        String space = w[0];
        // Unlike Mixer.of, plain xyz is accepted here; toXyz and fromXyz treat it as xyz-d65.
        if (!SPACES.contains(space) && !space.equals("hsl") && !space.equals("hwb") && !space.equals("xyz")) return null;
        String hue = w.length >= 3 && w[w.length - 1].equals("hue") ? w[1] : "shorter";
        Object[] c1 = mixItem(a.get(1), current), c2 = mixItem(a.get(2), current);
        if (c1 == null || c2 == null) return null;
        double p1 = (Double) c1[1], p2 = (Double) c2[1];
        // Missing percentages default to a half each, or to the complement of the one given, so
        // "red 30%, blue" gives blue 0.7.
        if (Double.isNaN(p1) && Double.isNaN(p2)) { p1 = 0.5; p2 = 0.5; }
        else if (Double.isNaN(p1)) p1 = 1 - p2;
        else if (Double.isNaN(p2)) p2 = 1 - p1;
        // Weights are normalised by their sum, and a sum below 1 also scales alpha: "red 20%, blue
        // 20%" mixes half and half at 0.4 of the alpha. A sum above 1 is only normalised, and a
        // zero sum gives null.
        double sum = p1 + p2;
        if (sum <= 0) return null;
        // The fraction passed is measured toward the second colour, so a p2/sum of 0.7 lands 70%
        // of the way to it.
        Col m = between((Col) c1[0], (Col) c2[0], p2 / sum, space, hue);
        return sum < 1 ? new Col(m.space(), m.c(), m.a() * sum) : m;
    }

    private static Object[] mixItem(String text, int current) {
        String[] w = CssWords.splitSpaces(text);
        double pct = Double.NaN;
        StringBuilder colour = new StringBuilder();
        for (String word : w) {
            // A word becomes the weight only when it is a number followed by % and the colour text
            // gathered so far sits outside any parenthesis. A percentage inside an unfinished
            // rgb(...) therefore stays with the colour, while "40%" after the closing parenthesis
            // becomes the weight 0.4. The percentage may come before or after the colour.
            if (word.endsWith("%") && CssWords.isNumber(word.substring(0, word.length() - 1), true) && depth(colour.toString(), colour.length()) == 0) {
                pct = Double.parseDouble(word.substring(0, word.length() - 1)) / 100;
            } else {
                colour.append(colour.length() > 0 ? " " : "").append(word);
            }
        }
        Col c = read(colour.toString(), current);
        return c == null ? null : new Object[] {c, pct};
    }

    // ---- functions

    private static Col function(String fn, String body, int current) {
        // rgb and rgba are read in srgb and hsla in hsl; every other name is already a space name.
        String space = switch (fn) { case "rgb", "rgba" -> "srgb"; case "hsla" -> "hsl"; default -> fn; };
        Col from = null;
        // In the relative form, the first top-level word after "from" is the origin colour and the
        // rest are its component expressions.
        if (body.startsWith("from ")) {
            List<String> w = topWords(body.substring(5));
            from = read(w.get(0), current);
            if (from == null) return null;
            body = String.join(" ", w.subList(1, w.size()));
        }
        List<String> parts = new ArrayList<>();
        String alpha = null;
        // The comma form is taken only without "from" and when the body has a comma: three
        // components and an optional fourth alpha.
        boolean legacy = from == null && body.contains(",");
        if (legacy) {
            List<String> a = args(body);
            if (a.size() == 4) alpha = a.remove(3);
            if (a.size() != 3) return null;
            parts.addAll(a);
        } else {
            // In the space form the alpha follows the last slash outside parentheses, so a slash
            // inside calc() stays with its component.
            int slash = body.lastIndexOf('/');
            if (slash >= 0 && depth(body, slash) == 0) {
                alpha = body.substring(slash + 1).trim();
                body = body.substring(0, slash);
            }
            parts.addAll(topWords(body));
            if (parts.size() != 3) return null;
        }
        // Channel names resolve against the origin colour converted into the function's space.
        Map<String, Double> vars = from == null ? Map.of() : vars(convert(from, space));
        double[] c = new double[3];
        for (int i = 0; i < 3; i++) c[i] = component(space, i, parts.get(i), vars);
        // With no alpha given the result is opaque, or in the relative form keeps the origin's
        // alpha.
        double a = alpha == null ? (from == null ? 1 : vars.get("alpha")) : alphaValue(alpha, vars);
        // sRGB components are read on a 0..255 scale (numbers as written, percentages times 2.55,
        // channel names scaled by vars()) and brought to 0..1 here, so rgb(255 50% 0) gives 1,
        // 0.5, 0.
        if (space.equals("srgb")) for (int i = 0; i < 3; i++) c[i] /= 255;
        return new Col(space, c, a);
    }

    /**
     * color() takes a space word then three components, optionally followed by "/ alpha".
     * Percentages are divided by 100 whatever the space.
     */
    private static Col color(String body, int current) {
        Col from = null;
        if (body.startsWith("from ")) {
            List<String> w = topWords(body.substring(5));
            from = read(w.get(0), current);
            if (from == null) return null;
            body = String.join(" ", w.subList(1, w.size()));
        }
        String alpha = null;
        int slash = body.lastIndexOf('/');
        if (slash >= 0 && depth(body, slash) == 0) {
            alpha = body.substring(slash + 1).trim();
            body = body.substring(0, slash);
        }
        List<String> w = topWords(body);
        if (w.size() != 4) return null;
        // "xyz" is the same as xyz-d65.
        String space = w.get(0).equals("xyz") ? "xyz-d65" : w.get(0);
        if (!SPACES.contains(space)) return null;
        Map<String, Double> vars = from == null ? Map.of() : vars(convert(from, space));
        // vars() scales sRGB channels by 255 for rgb(), but color() works in 0..1, so they are
        // scaled back.
        if (from != null && space.equals("srgb")) for (String k : new String[] {"r", "g", "b"}) vars.put(k, vars.get(k) / 255);
        double[] c = new double[3];
        for (int i = 0; i < 3; i++) {
            String v = w.get(i + 1);
            c[i] = v.equals("none") ? Double.NaN : v.endsWith("%") ? Double.parseDouble(v.substring(0, v.length() - 1)) / 100
                    : vars.containsKey(v) ? vars.get(v) : calc(v, vars);
        }
        double a = alpha == null ? (from == null ? 1 : vars.get("alpha")) : alphaValue(alpha, vars);
        return new Col(space, c, a);
    }

    /**
     * Names the three channels for relative colours and brings them to the numeric scale the
     * functions read. sRGB channels are multiplied by 255, and the hsl and hwb channels after hue
     * by 100. A none channel or alpha reads as 0, and other RGB spaces use r, g and b.
     */
    private static Map<String, Double> vars(Col c) {
        Map<String, Double> m = new HashMap<>();
        String[] names = switch (c.space()) {
            case "srgb" -> new String[] {"r", "g", "b"};
            case "hsl" -> new String[] {"h", "s", "l"};
            case "hwb" -> new String[] {"h", "w", "b"};
            case "lab", "oklab" -> new String[] {"l", "a", "b"};
            case "lch", "oklch" -> new String[] {"l", "c", "h"};
            case "xyz-d50", "xyz-d65" -> new String[] {"x", "y", "z"};
            default -> new String[] {"r", "g", "b"};
        };
        for (int i = 0; i < 3; i++) {
            double v = Double.isNaN(c.c()[i]) ? 0 : c.c()[i];
            if (c.space().equals("srgb")) v *= 255;
            if ((c.space().equals("hsl") || c.space().equals("hwb")) && i > 0) v *= 100;
            m.put(names[i], v);
        }
        m.put("alpha", Double.isNaN(c.a()) ? 0 : c.a());
        return m;
    }

    /**
     * Percentages scale per space and channel. In srgb 100% is 255. In lab 100% is 100 for L and
     * 125 for a and b; in lch chroma is 150. In oklab and oklch 100% is 1 for L and 0.4 for the
     * others. In hsl and hwb a percentage is its bare number, and every value there, number or
     * percentage, is then divided by 100, so hsl(120 50% 25%) reads s 0.5 and l 0.25.
     */
    private static double component(String space, int i, String v, Map<String, Double> vars) {
        if (v.equals("none")) return Double.NaN;
        boolean hueAt = hueIndex(space) == i;
        if (hueAt) return angle(v, vars);
        double pctScale = switch (space) {
            case "srgb" -> 2.55;
            case "hsl", "hwb" -> 1;
            case "lab", "lch" -> i == 0 ? 1 : space.equals("lab") ? 1.25 : 1.5;
            case "oklab" -> i == 0 ? 0.01 : 0.004;
            case "oklch" -> i == 0 ? 0.01 : 0.004;
            default -> 0.01;
        };
        double out = v.endsWith("%") ? Double.parseDouble(v.substring(0, v.length() - 1)) * pctScale
                : vars.containsKey(v) ? vars.get(v) : calc(v, vars);
        if (space.equals("hsl") || space.equals("hwb")) out /= 100;
        return out;
    }

    /**
     * Channel names win, then units: 100grad gives 90 and 0.5turn gives 180, and a bare number is
     * degrees. grad is tested before rad, which it also ends with.
     */
    private static double angle(String v, Map<String, Double> vars) {
        if (vars.containsKey(v)) return vars.get(v);
        String[] units = {"deg", "grad", "rad", "turn"};
        double[] scale = {1, 0.9, 180 / Math.PI, 360};
        for (int k = 0; k < units.length; k++) {
            if (v.endsWith(units[k])) return Double.parseDouble(v.substring(0, v.length() - units[k].length())) * scale[k];
        }
        return calc(v, vars);
    }

    /**
     * A percentage or number, clamped to 0..1, so 150% reads as 1.
     */
    private static double alphaValue(String v, Map<String, Double> vars) {
        if (v.equals("none")) return Double.NaN;
        double a = v.endsWith("%") ? Double.parseDouble(v.substring(0, v.length() - 1)) / 100
                : vars.containsKey(v) ? vars.get(v) : calc(v, vars);
        return Math.max(0, Math.min(1, a));
    }

    /** A number, or calc() over numbers and the relative colour's channel names. */
    private static double calc(String v, Map<String, Double> vars) {
        if (v.startsWith("calc(") && v.endsWith(")")) return new Expr(v.substring(5, v.length() - 1), vars).sum();
        return Double.parseDouble(v);
    }

    /** A small arithmetic reader for calc() in relative colours. */
    private static final class Expr {
        private final String s;
        private final Map<String, Double> vars;
        private int i;

        Expr(String s, Map<String, Double> vars) { this.s = s; this.vars = vars; }

        double sum() {
            double v = product();
            while (true) {
                skip();
                if (i < s.length() && s.charAt(i) == '+') { i++; v += product(); }
                else if (i < s.length() && s.charAt(i) == '-') { i++; v -= product(); }
                else return v;
            }
        }

        private double product() {
            double v = atom();
            while (true) {
                skip();
                if (i < s.length() && s.charAt(i) == '*') { i++; v *= atom(); }
                else if (i < s.length() && s.charAt(i) == '/') { i++; v /= atom(); }
                else return v;
            }
        }

        private double atom() {
            skip();
            // After the inner sum the cursor steps over the closing parenthesis.
            if (s.charAt(i) == '(') { i++; double v = sum(); skip(); i++; return v; }
            // CssWords.number returns an end past i when a number starts at i.
            int end = CssWords.number(s, i);
            if (end > i) { double v = Double.parseDouble(s.substring(i, end)); i = end; return v; }
            int st = i;
            while (i < s.length() && Character.isLetter(s.charAt(i))) i++;
            Double v = vars.get(s.substring(st, i));
            if (v == null) throw new NumberFormatException(s);
            return v;
        }

        private void skip() { while (i < s.length() && s.charAt(i) == ' ') i++; }
    }

    /**
     * Short forms double each digit ("f0a" becomes "ff00aa"). Eight digits are RRGGBBAA and are
     * rotated to ARGB, so "ff000080" is red at alpha 0x80. The digits are parsed as a long because
     * eight hex digits can exceed an int.
     */
    private static Col hex(String h) {
        if (!CssWords.isHex(h)) return null;
        int n = h.length();
        if (n == 3 || n == 4) {
            StringBuilder sb = new StringBuilder();
            for (char c : h.toCharArray()) sb.append(c).append(c);
            h = sb.toString();
            n *= 2;
        }
        if (n != 6 && n != 8) return null;
        long v = Long.parseLong(h, 16);
        int argb = n == 6 ? (int) (0xFF000000L | v) : (int) ((v & 0xFF) << 24 | v >>> 8);
        return fromArgb(argb);
    }

    /**
     * Channels and alpha go to 0..1 in sRGB.
     */
    private static Col fromArgb(int argb) {
        return new Col("srgb", new double[] {(argb >> 16 & 0xFF) / 255.0, (argb >> 8 & 0xFF) / 255.0, (argb & 0xFF) / 255.0},
                (argb >>> 24) / 255.0);
    }

    // ---- text helpers

    /** Comma-separated arguments at depth zero, trimmed. */
    private static List<String> args(String body) {
        // Tracks parenthesis depth so commas inside nested functions stay in their argument. The
        // last piece is always added, so a body without commas gives one argument.
        List<String> out = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i < body.length(); i++) {
            char c = body.charAt(i);
            if (c == '(') depth++;
            else if (c == ')') depth--;
            else if (c == ',' && depth == 0) { out.add(body.substring(from, i).trim()); from = i + 1; }
        }
        out.add(body.substring(from).trim());
        return out;
    }

    /** Space-separated words at depth zero. */
    private static List<String> topWords(String body) {
        // A space past the end acts as a final separator and flushes the last word; runs of
        // separators give no empty words.
        List<String> out = new ArrayList<>();
        int depth = 0, from = -1;
        for (int i = 0; i <= body.length(); i++) {
            char c = i < body.length() ? body.charAt(i) : ' ';
            if (c == '(') depth++;
            else if (c == ')') depth--;
            boolean sep = depth == 0 && CssWords.space(c);
            if (sep && from >= 0) { out.add(body.substring(from, i)); from = -1; }
            else if (!sep && from < 0) from = i;
        }
        return out;
    }

    /**
     * The net parenthesis depth before index at.
     */
    private static int depth(String s, int at) {
        int d = 0;
        for (int i = 0; i < at; i++) { if (s.charAt(i) == '(') d++; else if (s.charAt(i) == ')') d--; }
        return d;
    }

    // ---- spaces

    private static final List<String> SPACES = List.of("srgb", "srgb-linear", "display-p3", "a98-rgb", "prophoto-rgb",
            "rec2020", "xyz-d50", "xyz-d65", "lab", "lch", "oklab", "oklch");

    /**
     * The hue channel's index: first in hsl and hwb, third in lch and oklch, and -1 where there is
     * none.
     */
    private static int hueIndex(String space) {
        return switch (space) { case "hsl", "hwb" -> 0; case "lch", "oklch" -> 2; default -> -1; };
    }

    private static double[] zeroNone(double[] c) {
        double[] o = c.clone();
        for (int i = 0; i < 3; i++) if (Double.isNaN(o[i])) o[i] = 0;
        return o;
    }

    /**
     * The 1e-4 slack keeps rounding noise from matrix round trips from triggering gamut mapping.
     */
    private static boolean inGamut(double[] c) {
        for (double v : c) if (v < -1e-4 || v > 1 + 1e-4) return false;
        return true;
    }

    /** Reduces oklch chroma until the colour fits sRGB. */
    private static Col mapped(Col srgb) {
        // Keeps oklch lightness and hue and bisects chroma 24 times between 0 and the colour's own
        // chroma, keeping the largest tested chroma that fits. Lightness at or above 1 gives
        // white, and at or below 0 gives black. pack() then clamps whatever remains within the
        // tolerance.
        double[] lch = fromXyz("oklch", toXyz("srgb", zeroNone(srgb.c())));
        if (lch[0] >= 1) return new Col("srgb", new double[] {1, 1, 1}, srgb.a());
        if (lch[0] <= 0) return new Col("srgb", new double[3], srgb.a());
        double lo = 0, hi = lch[1];
        for (int k = 0; k < 24; k++) {
            double mid = (lo + hi) / 2;
            if (inGamut(fromXyz("srgb", toXyz("oklch", new double[] {lch[0], mid, lch[2]})))) lo = mid; else hi = mid;
        }
        return new Col("srgb", fromXyz("srgb", toXyz("oklch", new double[] {lch[0], lo, lch[2]})), srgb.a());
    }

    /**
     * 3x3 matrices stored row by row and applied by mul(). The ones used as-is give D65 XYZ from
     * linear-light RGB; ProPhoto's gives D50 XYZ and is followed by D50_TO_D65.
     */
    private static final double[] SRGB_TO_XYZ = {0.41239079926595934, 0.357584339383878, 0.1804807884018343,
        0.21263900587151027, 0.715168678767756, 0.07219231536073371, 0.01933081871559182, 0.11919477979462598, 0.9505321522496607};
    private static final double[] P3_TO_XYZ = {0.4865709486482162, 0.26566769316909306, 0.1982172852343625,
        0.2289745640697488, 0.6917385218365064, 0.079286914093745, 0, 0.04511338185890264, 1.043944368900976};
    private static final double[] A98_TO_XYZ = {0.5766690429101305, 0.1855582379065463, 0.1882286462349947,
        0.29734497525053605, 0.6273635662554661, 0.07529145849399788, 0.02703136138641234, 0.07068885253582723, 0.9913375368376388};
    private static final double[] PROPHOTO_TO_XYZ50 = {0.7977604896723027, 0.13518583717574031, 0.0313493495815248,
        0.2880711282292934, 0.7118432178101014, 0.00008565396060525902, 0, 0, 0.8251046025104601};
    private static final double[] REC2020_TO_XYZ = {0.6369580483012914, 0.14461690358620832, 0.1688809751641721,
        0.2627002120112671, 0.6779980715188708, 0.05930171646986196, 0, 0.028072693049087428, 1.060985057710791};
    private static final double[] D50_TO_D65 = {0.955473421488075, -0.02309845494876471, 0.06325924320057072,
        -0.0283697093338637, 1.0099953980813041, 0.021041441191917323, 0.012314014864481998, -0.020507649298898964, 1.330365926242124};
    /**
     * The D50 white as XYZ from its chromaticity x, y: X = x / y, Y = 1, Z = (1 - x - y) / y.
     */
    private static final double[] D50 = {0.3457 / 0.3585, 1, (1 - 0.3457 - 0.3585) / 0.3585};

    private static double[] mul(double[] m, double[] v) {
        return new double[] {m[0] * v[0] + m[1] * v[1] + m[2] * v[2], m[3] * v[0] + m[4] * v[1] + m[5] * v[2],
            m[6] * v[0] + m[7] * v[1] + m[8] * v[2]};
    }

    /**
     * Inverts by adjugate over determinant; fromXyz recomputes the inverse on each call.
     */
    private static double[] inv(double[] m) {
        double a = m[0], b = m[1], c = m[2], d = m[3], e = m[4], f = m[5], g = m[6], h = m[7], k = m[8];
        double det = a * (e * k - f * h) - b * (d * k - f * g) + c * (d * h - e * g);
        return new double[] {(e * k - f * h) / det, (c * h - b * k) / det, (b * f - c * e) / det,
            (f * g - d * k) / det, (a * k - c * g) / det, (c * d - a * f) / det,
            (d * h - e * g) / det, (b * g - a * h) / det, (a * e - b * d) / det};
    }

    /**
     * The sRGB transfer curve applied to the magnitude, with the sign restored so out-of-gamut
     * negatives mirror.
     */
    private static double srgbLinear(double v) {
        double a = Math.abs(v);
        return Math.copySign(a <= 0.04045 ? a / 12.92 : Math.pow((a + 0.055) / 1.055, 2.4), v);
    }

    private static double srgbGamma(double v) {
        double a = Math.abs(v);
        return Math.copySign(a <= 0.0031308 ? a * 12.92 : 1.055 * Math.pow(a, 1 / 2.4) - 0.055, v);
    }

    private static double[] each(double[] c, java.util.function.DoubleUnaryOperator f) {
        return new double[] {f.applyAsDouble(c[0]), f.applyAsDouble(c[1]), f.applyAsDouble(c[2])};
    }

    private static double[] toXyz(String space, double[] c) {
        return switch (space) {
            case "srgb" -> mul(SRGB_TO_XYZ, each(c, Colors::srgbLinear));
            case "srgb-linear" -> mul(SRGB_TO_XYZ, c);
            case "display-p3" -> mul(P3_TO_XYZ, each(c, Colors::srgbLinear));
            // A98 RGB uses a pure power of 563/256, again keeping the sign.
            case "a98-rgb" -> mul(A98_TO_XYZ, each(c, v -> Math.copySign(Math.pow(Math.abs(v), 563 / 256.0), v)));
            // ProPhoto is linear below 16/512 and a 1.8 power above. The inverse in fromXyz tests
            // 1/512, the same break point seen from the linear side.
            case "prophoto-rgb" -> mul(D50_TO_D65, mul(PROPHOTO_TO_XYZ50, each(c, v -> Math.abs(v) <= 16 / 512.0 ? v / 16
                    : Math.copySign(Math.pow(Math.abs(v), 1.8), v))));
            case "rec2020" -> mul(REC2020_TO_XYZ, each(c, v -> {
                double a = Math.abs(v);
                return Math.copySign(a < 0.08124285829863151 ? a / 4.5 : Math.pow((a + 0.09929682680944) / 1.09929682680944, 1 / 0.45), v);
            }));
            // "xyz" is an alias of xyz-d65, the hub every conversion passes through.
            case "xyz-d65", "xyz" -> c;
            case "xyz-d50" -> mul(D50_TO_D65, c);
            case "lab" -> mul(D50_TO_D65, labToXyz50(c));
            case "lch" -> mul(D50_TO_D65, labToXyz50(polar(c)));
            case "oklab" -> oklabToXyz(c);
            case "oklch" -> oklabToXyz(polar(c));
            // hsl and hwb convert by way of sRGB.
            case "hsl" -> toXyz("srgb", hslToRgb(c));
            case "hwb" -> toXyz("srgb", hwbToRgb(c));
            default -> c;
        };
    }

    private static double[] fromXyz(String space, double[] x) {
        return switch (space) {
            case "srgb" -> each(mul(inv(SRGB_TO_XYZ), x), Colors::srgbGamma);
            case "srgb-linear" -> mul(inv(SRGB_TO_XYZ), x);
            case "display-p3" -> each(mul(inv(P3_TO_XYZ), x), Colors::srgbGamma);
            case "a98-rgb" -> each(mul(inv(A98_TO_XYZ), x), v -> Math.copySign(Math.pow(Math.abs(v), 256 / 563.0), v));
            case "prophoto-rgb" -> each(mul(inv(PROPHOTO_TO_XYZ50), mul(inv(D50_TO_D65), x)),
                    v -> Math.abs(v) >= 1 / 512.0 ? Math.copySign(Math.pow(Math.abs(v), 1 / 1.8), v) : 16 * v);
            case "rec2020" -> each(mul(inv(REC2020_TO_XYZ), x), v -> {
                double a = Math.abs(v);
                return Math.copySign(a > 0.018053968510807 ? 1.09929682680944 * Math.pow(a, 0.45) - 0.09929682680944 : 4.5 * a, v);
            });
            case "xyz-d65", "xyz" -> x;
            case "xyz-d50" -> mul(inv(D50_TO_D65), x);
            case "lab" -> xyz50ToLab(mul(inv(D50_TO_D65), x));
            case "lch" -> unpolar(xyz50ToLab(mul(inv(D50_TO_D65), x)));
            case "oklab" -> xyzToOklab(x);
            case "oklch" -> unpolar(xyzToOklab(x));
            case "hsl" -> rgbToHsl(fromXyz("srgb", x));
            case "hwb" -> rgbToHwb(fromXyz("srgb", x));
            default -> x;
        };
    }

    /**
     * LCh to Lab: the hue in degrees turns chroma into a and b by cosine and sine.
     */
    private static double[] polar(double[] lch) {
        double h = Math.toRadians(lch[2]);
        return new double[] {lch[0], lch[1] * Math.cos(h), lch[1] * Math.sin(h)};
    }

    private static double[] unpolar(double[] lab) {
        double c = Math.hypot(lab[1], lab[2]);
        double h = (Math.toDegrees(Math.atan2(lab[2], lab[1])) + 360) % 360;
        // Chroma below 1e-6 gives a none hue, since a grey has no meaningful angle.
        return new double[] {lab[0], c, c < 1e-6 ? Double.NaN : h};
    }

    /**
     * The CIE Lab constants: the threshold of the linear segment and its slope.
     */
    private static final double EPS = 216.0 / 24389, KAPPA = 24389.0 / 27;

    private static double[] labToXyz50(double[] lab) {
        double fy = (lab[0] + 16) / 116, fx = lab[1] / 500 + fy, fz = fy - lab[2] / 200;
        double x = Math.pow(fx, 3) > EPS ? Math.pow(fx, 3) : (116 * fx - 16) / KAPPA;
        double y = lab[0] > KAPPA * EPS ? Math.pow(fy, 3) : lab[0] / KAPPA;
        double z = Math.pow(fz, 3) > EPS ? Math.pow(fz, 3) : (116 * fz - 16) / KAPPA;
        return new double[] {x * D50[0], y * D50[1], z * D50[2]};
    }

    private static double[] xyz50ToLab(double[] xyz) {
        double[] f = new double[3];
        for (int i = 0; i < 3; i++) {
            double v = xyz[i] / D50[i];
            // Cube root above EPS and the linear segment below, the inverse of labToXyz50's split.
            f[i] = v > EPS ? Math.cbrt(v) : (KAPPA * v + 16) / 116;
        }
        return new double[] {116 * f[1] - 16, 500 * (f[0] - f[1]), 200 * (f[1] - f[2])};
    }

    private static final double[] XYZ_TO_LMS = {0.8190224379967030, 0.3619062600528904, -0.1288737815209879,
        0.0329836539323885, 0.9292868615863434, 0.0361446663506424, 0.0481771893596242, 0.2642395317527308, 0.6335478284694309};
    private static final double[] LMS_TO_OKLAB = {0.2104542683093140, 0.7936177747023054, -0.0040720430116193,
        1.9779985324311684, -2.4285922420485799, 0.4505937096174110, 0.0259040424655478, 0.7827717124575296, -0.8086757549230774};

    /**
     * XYZ goes to cone responses, then a cube root, then a second matrix; oklabToXyz inverts each
     * step in reverse order.
     */
    private static double[] xyzToOklab(double[] xyz) {
        return mul(LMS_TO_OKLAB, each(mul(XYZ_TO_LMS, xyz), Math::cbrt));
    }

    private static double[] oklabToXyz(double[] lab) {
        return mul(inv(XYZ_TO_LMS), each(mul(inv(LMS_TO_OKLAB), lab), v -> v * v * v));
    }

    /**
     * Each channel uses an offset n (0 red, 8 green, 4 blue) and k = (n + h/30) mod 12. For hsl(0
     * 1 0.5), a is 0.5; red's k of 0 gives factor -1 and value 1, while green's k of 8 and blue's
     * k of 4 give factor 1 and value 0.
     */
    private static double[] hslToRgb(double[] hsl) {
        // The hue is wrapped into 0..360 first.
        double h = ((hsl[0] % 360) + 360) % 360, s = hsl[1], l = hsl[2];
        double[] out = new double[3];
        int[] n = {0, 8, 4};
        for (int i = 0; i < 3; i++) {
            double k = (n[i] + h / 30) % 12;
            double a = s * Math.min(l, 1 - l);
            out[i] = l - a * Math.max(-1, Math.min(k - 3, Math.min(9 - k, 1)));
        }
        return out;
    }

    private static double[] hwbToRgb(double[] hwb) {
        double w = hwb[1], b = hwb[2];
        // When whiteness and blackness add to 1 or more, the result is grey at w / (w + b): 0.6
        // and 0.6 give 0.5.
        if (w + b >= 1) {
            double g = w / (w + b);
            return new double[] {g, g, g};
        }
        // Otherwise the pure hue at full saturation is scaled into the range between w and 1 - b.
        double[] rgb = hslToRgb(new double[] {hwb[0], 1, 0.5});
        for (int i = 0; i < 3; i++) rgb[i] = rgb[i] * (1 - w - b) + w;
        return rgb;
    }

    private static double[] rgbToHsl(double[] rgb) {
        double max = Math.max(rgb[0], Math.max(rgb[1], rgb[2])), min = Math.min(rgb[0], Math.min(rgb[1], rgb[2]));
        double l = (max + min) / 2, d = max - min, h = Double.NaN, s = 0;
        // A grey (max equals min) keeps hue NaN, read as none, and saturation 0.
        if (d != 0) {
            s = l == 0 || l == 1 ? 0 : (max - l) / Math.min(l, 1 - l);
            // Adding 6 wraps a negative hue in the red sector into 300..360 degrees once it is
            // multiplied by 60.
            if (max == rgb[0]) h = (rgb[1] - rgb[2]) / d + (rgb[1] < rgb[2] ? 6 : 0);
            else if (max == rgb[1]) h = (rgb[2] - rgb[0]) / d + 2;
            else h = (rgb[0] - rgb[1]) / d + 4;
            h *= 60;
        }
        return new double[] {h, s, l};
    }

    private static double[] rgbToHwb(double[] rgb) {
        double[] hsl = rgbToHsl(rgb);
        // Whiteness is the smallest channel and blackness is 1 minus the largest; the hue comes
        // from hsl.
        double w = Math.min(rgb[0], Math.min(rgb[1], rgb[2])), b = 1 - Math.max(rgb[0], Math.max(rgb[1], rgb[2]));
        return new double[] {hsl[0], w, b};
    }

    // ---- keywords

    private static final Map<String, Integer> NAMED = new HashMap<>();
    private static final Map<String, Integer> SYSTEM = new HashMap<>();

    static {
        // Space-separated pairs of name and six hex digits, read two words at a time below.
        String table = "aliceblue f0f8ff antiquewhite faebd7 aqua 00ffff aquamarine 7fffd4 azure f0ffff beige f5f5dc "
            + "bisque ffe4c4 black 000000 blanchedalmond ffebcd blue 0000ff blueviolet 8a2be2 brown a52a2a "
            + "burlywood deb887 cadetblue 5f9ea0 chartreuse 7fff00 chocolate d2691e coral ff7f50 cornflowerblue 6495ed "
            + "cornsilk fff8dc crimson dc143c cyan 00ffff darkblue 00008b darkcyan 008b8b darkgoldenrod b8860b "
            + "darkgray a9a9a9 darkgreen 006400 darkgrey a9a9a9 darkkhaki bdb76b darkmagenta 8b008b "
            + "darkolivegreen 556b2f darkorange ff8c00 darkorchid 9932cc darkred 8b0000 darksalmon e9967a "
            + "darkseagreen 8fbc8f darkslateblue 483d8b darkslategray 2f4f4f darkslategrey 2f4f4f "
            + "darkturquoise 00ced1 darkviolet 9400d3 deeppink ff1493 deepskyblue 00bfff dimgray 696969 "
            + "dimgrey 696969 dodgerblue 1e90ff firebrick b22222 floralwhite fffaf0 forestgreen 228b22 "
            + "fuchsia ff00ff gainsboro dcdcdc ghostwhite f8f8ff gold ffd700 goldenrod daa520 gray 808080 "
            + "green 008000 greenyellow adff2f grey 808080 honeydew f0fff0 hotpink ff69b4 indianred cd5c5c "
            + "indigo 4b0082 ivory fffff0 khaki f0e68c lavender e6e6fa lavenderblush fff0f5 lawngreen 7cfc00 "
            + "lemonchiffon fffacd lightblue add8e6 lightcoral f08080 lightcyan e0ffff lightgoldenrodyellow fafad2 "
            + "lightgray d3d3d3 lightgreen 90ee90 lightgrey d3d3d3 lightpink ffb6c1 lightsalmon ffa07a "
            + "lightseagreen 20b2aa lightskyblue 87cefa lightslategray 778899 lightslategrey 778899 "
            + "lightsteelblue b0c4de lightyellow ffffe0 lime 00ff00 limegreen 32cd32 linen faf0e6 magenta ff00ff "
            + "maroon 800000 mediumaquamarine 66cdaa mediumblue 0000cd mediumorchid ba55d3 mediumpurple 9370db "
            + "mediumseagreen 3cb371 mediumslateblue 7b68ee mediumspringgreen 00fa9a mediumturquoise 48d1cc "
            + "mediumvioletred c71585 midnightblue 191970 mintcream f5fffa mistyrose ffe4e1 moccasin ffe4b5 "
            + "navajowhite ffdead navy 000080 oldlace fdf5e6 olive 808000 olivedrab 6b8e23 orange ffa500 "
            + "orangered ff4500 orchid da70d6 palegoldenrod eee8aa palegreen 98fb98 paleturquoise afeeee "
            + "palevioletred db7093 papayawhip ffefd5 peachpuff ffdab9 peru cd853f pink ffc0cb plum dda0dd "
            + "powderblue b0e0e6 purple 800080 rebeccapurple 663399 red ff0000 rosybrown bc8f8f royalblue 4169e1 "
            + "saddlebrown 8b4513 salmon fa8072 sandybrown f4a460 seagreen 2e8b57 seashell fff5ee sienna a0522d "
            + "silver c0c0c0 skyblue 87ceeb slateblue 6a5acd slategray 708090 slategrey 708090 snow fffafa "
            + "springgreen 00ff7f steelblue 4682b4 tan d2b48c teal 008080 thistle d8bfd8 tomato ff6347 "
            + "turquoise 40e0d0 violet ee82ee wheat f5deb3 white ffffff whitesmoke f5f5f5 yellow ffff00 "
            + "yellowgreen 9acd32";
        String[] w = table.split(" ");
        // Stored without alpha; read() adds it.
        for (int i = 0; i < w.length; i += 2) NAMED.put(w[i], Integer.parseInt(w[i + 1], 16));
        String sys = "canvas ffffff canvastext 000000 linktext 0000ee visitedtext 551a8b activetext ff0000 "
            + "buttonface efefef buttontext 000000 buttonborder 767676 field ffffff fieldtext 000000 "
            + "highlight 3390ff highlighttext ffffff selecteditem 3390ff selecteditemtext ffffff mark ffff00 "
            + "marktext 000000 graytext 808080 accentcolor 3390ff accentcolortext ffffff";
        String[] s = sys.split(" ");
        // System colours get opaque alpha when loaded.
        for (int i = 0; i < s.length; i += 2) SYSTEM.put(s[i], 0xFF000000 | Integer.parseInt(s[i + 1], 16));
    }
}
