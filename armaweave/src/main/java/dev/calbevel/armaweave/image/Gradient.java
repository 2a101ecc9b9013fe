/*
 * Turns CSS gradient source text into a memoised Gradient, then bakes it into a texture of
 * native-order RGBA bytes. key() works out the texel size and packs CSS size, texel size and
 * source text into one string. render() later unpacks that string, re-parses the text through the
 * cache, builds a Shader for the CSS size and samples it at every texel centre. A Shader resolves
 * geometry and stop positions once; at() maps a point to a parameter t and shade() interpolates
 * premultiplied stop colours at t. cross-fade() blends several operand shaders, filter() runs an
 * effect list on baked pixels, and spec() exports simple opaque ramps as flat segments instead.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.css.Calc;
import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Positions;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.css.UnitContext;
import dev.calbevel.armaweave.fx.EffectPixels;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** CSS linear-, radial-, conic- and repeating- gradients (colour stops,
 *  directions, positions, sizes, hints), plus cross-fade() and filter().
 *
 *  Rendering samples the shader once per texel. Stops are interpolated
 *  premultiplied, and the shader returns straight ARGB. */
public final class Gradient implements Cloneable {

    /**
     * Starts every key built by key(); render() skips exactly this many characters and reads the
     * size fields up to the next colon.
     */
    public static final String PREFIX = "gradient:";

    /**
     * Keyed by the exact text given to parse(), so spellings that differ only in spacing or case
     * are separate entries; the cached Gradient objects are handed out to every caller.
     */
    private static final Map<String, Gradient> PARSED = new ConcurrentHashMap<>();

    private enum Kind { LINEAR, RADIAL, CONIC, CROSS }
    /**
     * The u tag says how pos is stored: '%' a percentage, 'a' conic turns, 'p' pixels, 'c' a
     * calc() kept in expr, '?' no position. A hint has argb 0 and a null src.
     */
    private record Stop(int argb, double pos, char u, boolean hint, String src, String expr) {
        Stop(int argb, double pos, char u, boolean hint, String src) { this(argb, pos, u, hint, src, null); }
    }

    private final Kind kind;
    private final boolean repeating;
    /**
     * Colour stops and bare hints, in source order; a stop with two positions appears twice.
     */
    private final List<Stop> stops = new ArrayList<>();

    /**
     * Radians clockwise from "to top"; the default PI points down, the same as "to bottom". Unused
     * while corner is set.
     */
    private double angle = Math.PI;
    /**
     * cornerX and cornerY are each -1 or 1, taken from a "to <side> <side>" pair.
     */
    private boolean corner;
    private int cornerX, cornerY;
    private boolean circle;
    private String extent = "farthest-corner";
    private final List<String> radii = new ArrayList<>();
    /**
     * Horizontal and vertical position words for radial and conic centres; a linear gradient
     * always uses the box centre.
     */
    private String[] at = { "center", "center" };
    /**
     * Conic start angle in turns, subtracted from every sampled angle in Shader.at().
     */
    private double from;
    /** "in oklab" / "in oklch shorter hue": the interpolation space, mixed from
     *  the source text of the stops. */
    private String space;
    /** The filter list of a filter() wrapper, applied at bake time. */
    private String filters;
    /** Only for {@code cross-fade()}: the operands and their weights. The
     *  composite blends premultiplied in sRGB. */
    private List<Gradient> ops;
    /**
     * One weight per operand, in the order of ops; after readCross() they sum to at most one.
     */
    private double[] weights;

    /**
     * Only read() and readCross() create instances; the other fields are filled by config() and
     * the stop loop before the object is cached.
     */
    private Gradient(Kind kind, boolean repeating) {
        this.kind = kind;
        this.repeating = repeating;
    }

    // Reading the source.

    /** Parsed and memoised by the spec string. Null if not a gradient this
     *  class handles. */
    public static Gradient parse(String text) {
        // Two threads that miss together both parse the same text; the later put just replaces the
        // earlier entry.
        Gradient g = PARSED.get(text);
        if (g != null) return g;
        // A malformed gradient is treated as unsupported (null) rather than
        // throwing. Never cached, so it is evaluated again on the next call.
        try { g = read(text); }
        catch (RuntimeException bad) { return null; }
        // A null result (an unknown function) is not cached either.
        if (g != null) {
            // Bounded, so a stream of fresh strings cannot grow the cache forever.
            if (PARSED.size() > 512) PARSED.clear();
            PARSED.put(text, g);
        }
        return g;
    }

    /**
     * Accepts only "name(args)" with a closing parenthesis at the end. Returns null for an unknown
     * name and throws for a malformed configuration; parse() turns both into null.
     */
    private static Gradient read(String css) {
        String v = css.trim();
        int p = v.indexOf('(');
        if (p < 0 || !v.endsWith(")")) return null;
        // Lower-cased, so "Linear-Gradient(" is accepted too.
        String kw = v.substring(0, p).trim().toLowerCase();
        if (kw.equals("filter")) {
            // filter(<gradient>, <filter list>): the base gradient with the list
            // applied to its baked pixels.
            List<String> fa = StyleSheet.splitTop(v.substring(p + 1, v.length() - 1), ',');
            if (fa.size() != 2) return null;
            // The base goes through parse(), so it is cached and may itself be a filter() or
            // cross-fade().
            Gradient base = parse(fa.get(0).trim());
            // Validate the filter list up front.
            if (base == null || Effects.filter(fa.get(1), 0xFF000000, 16, 16,
                    UnitContext.NONE, id -> null, 1, 1) == null) return null;
            // Object.clone is shallow, so the copy shares the base's stop and radius lists;
            // nothing changes them after read() returns, and only the filters field differs.
            try { Gradient c = (Gradient) base.clone(); c.filters = base.filters == null ? fa.get(1).trim() : base.filters + " " + fa.get(1).trim(); return c; }
            catch (CloneNotSupportedException e) { return null; }
        }
        if (kw.equals("cross-fade")) return readCross(v.substring(p + 1, v.length() - 1));
        // "repeating-" is ten characters, so the remaining keyword is compared without it.
        boolean rep = kw.startsWith("repeating-");
        if (rep) kw = kw.substring(10);
        Kind k = switch (kw) {
            case "linear-gradient" -> Kind.LINEAR;
            case "radial-gradient" -> Kind.RADIAL;
            case "conic-gradient" -> Kind.CONIC;
            default -> null;
        };
        if (k == null) return null;

        Gradient g = new Gradient(k, rep);
        List<String> args = StyleSheet.splitTop(v.substring(p + 1, v.length() - 1), ',');
        // Each argument is the configuration (first only), a colour stop with zero, one or two
        // positions, or a lone position that becomes a hint.
        for (int i = 0; i < args.size(); i++) {
            String a = args.get(i).trim();
            if (a.isEmpty()) return null;
            List<String> w = Length.words(a);
            String color = null;
            List<String> pos = new ArrayList<>();
            // A first argument containing "in" that does not start with a colour
            // is the configuration (with an interpolation space), not a stop.
            boolean conf = i == 0 && w.contains("in") && !w.get(0).contains("(")
                    && !Colors.valid(w.get(0));
            // The first word that is a colour and not a position word is the colour; every other
            // word is a position. "red 10% 20%" gives two red stops, a hard band between 10% and
            // 20%.
            for (String x : conf ? List.<String>of() : w) {
                if (color == null && Colors.valid(x)
                        && !Positions.word(x.toLowerCase())) color = x;
                else pos.add(x.toLowerCase());
            }
            // No colour: the first argument configures the gradient, a later single position is a
            // hint, and anything else rejects the whole gradient.
            if (color == null) {
                // config() throws IllegalArgumentException on words it does not know, which
                // parse() reports as null.
                if (i == 0) g.config(a.toLowerCase());
                else if (pos.size() == 1) g.stops.add(position(0, null, pos.get(0), true, k));
                else return null;
                continue;
            }
            if (pos.size() > 2) return null;
            // The second argument is the fallback value Colors.parse receives.
            int c = Colors.parse(color, -16777216);
            // The '?' tag keeps the position NaN so the Shader can place it at an end or spread it
            // evenly between neighbours.
            if (pos.isEmpty()) g.stops.add(new Stop(c, Double.NaN, '?', false, color));
            for (String p2 : pos) g.stops.add(position(c, color, p2, false, k));
        }
        // Mixing stays in legacy sRGB exactly when every colour is a legacy one.
        // A single modern colour moves the whole ramp to oklab; an explicit srgb
        // over legacy colours falls back to the default path.
        boolean legacy = g.stops.stream().allMatch(s -> s.hint || s.src == null
                || Colors.Mixer.legacy(s.src));
        if (g.space == null && !legacy) g.space = "oklab";
        else if ("srgb".equals(g.space) && legacy) g.space = null;
        // At least one colour stop is needed, and a hint may not come first or last.
        long colours = g.stops.stream().filter(s -> !s.hint).count();
        // "linear-gradient(red, 50%)" is rejected because the last entry is a hint; a leading
        // position-only argument is taken as configuration, never as a hint.
        return colours >= 1 && !g.stops.get(0).hint
                && !g.stops.get(g.stops.size() - 1).hint ? g : null;
    }

    /**
     * Positions are classified in order: percentage, conic angle in turns, calc() kept as text,
     * and otherwise a length in pixels; an angle in a linear gradient therefore reaches
     * Length.parse.
     */
    private static Stop position(int argb, String src, String w, boolean hint, Kind k) {
        // A malformed number such as "x%" throws NumberFormatException, which parse() turns into
        // null.
        if (w.endsWith("%")) return new Stop(argb, Double.parseDouble(w.substring(0, w.length() - 1)), '%', hint, src);
        // calc() is excluded here so a conic calc() keeps its text and is resolved later by the
        // Shader.
        double turns = k == Kind.CONIC && !Calc.isCalc(w) ? angle(w) : Double.NaN;
        if (!Double.isNaN(turns)) return new Stop(argb, turns, 'a', hint, src);
        // calc() positions are kept as text and resolved against the shader's
        // geometry.
        if (Calc.isCalc(w)) return new Stop(argb, 0, 'c', hint, src, w);
        return new Stop(argb, Length.parse(w, 16, 16, UnitContext.NONE)
                .resolveOr(0, 0), 'p', hint, src);
    }

    /**
     * Converts to turns: "90deg" gives 0.25, "200grad" 0.5, "0.25turn" 0.25. "grad" is tested
     * before "rad" because "100grad" also ends in "rad"; unknown units give NaN.
     */
    private static double angle(String w) {
        try {
            if (w.endsWith("deg")) return Double.parseDouble(w.substring(0, w.length() - 3)) / 360;
            if (w.endsWith("grad")) return Double.parseDouble(w.substring(0, w.length() - 4)) / 400;
            if (w.endsWith("rad")) return Double.parseDouble(w.substring(0, w.length() - 3)) / (2 * Math.PI);
            if (w.endsWith("turn")) return Double.parseDouble(w.substring(0, w.length() - 4));
            // A unitless zero is accepted.
            if (w.equals("0")) return 0;
            return Double.NaN;
        } catch (NumberFormatException bad) { return Double.NaN; }
    }

    // An angle in turns, or a calc() one: a calc() that cannot be evaluated is
    // NaN, a non-finite result counts as zero.
    private static double angleOrCalc(String w) {
        // A calc() result is taken as radians, so a result of PI becomes 0.5 turns.
        if (!Calc.isCalc(w)) return angle(w);
        Float v = Calc.loose(w, 16, 16, 0, UnitContext.NONE);
        return v == null ? Double.NaN : v.isNaN() || v.isInfinite() ? 0 : v / (2 * Math.PI);
    }

    private void config(String a) {
        // Captures the space and any hue method: "to right in oklch longer hue" sets space to
        // "oklch longer hue".
        Matcher in = Pattern.compile("\\bin\\s+(\\S+(\\s+(shorter|longer|increasing|decreasing)\\s+hue)?)").matcher(a);
        if (in.find()) { space = in.group(1).trim(); }
        // Removing the "in" clause leaves only geometry words for the rest of the method.
        a = in.replaceAll(" ").trim();
        List<String> w = new ArrayList<>(Length.words(a));
        if (a.isEmpty() || w.isEmpty()) return;
        if (kind == Kind.LINEAR) {
            if (w.get(0).equals("to")) {
                int sx = 0, sy = 0;
                // Every word after "to" must be a side keyword; repeated sides simply overwrite,
                // and a bare "to" leaves both at zero.
                for (String s : w.subList(1, w.size())) switch (s) {
                    case "left" -> sx = -1; case "right" -> sx = 1;
                    case "top" -> sy = -1; case "bottom" -> sy = 1;
                    default -> throw new IllegalArgumentException(s);
                }
                // One vertical and one horizontal side make a corner; "to top right" gives cornerX
                // 1, cornerY -1.
                if (sx != 0 && sy != 0) { corner = true; cornerX = sx; cornerY = sy; }
                else angle = sx != 0 ? (sx > 0 ? Math.PI / 2 : 3 * Math.PI / 2) : (sy < 0 ? 0 : Math.PI);
            } else {
                // "45deg" gives 0.125 turns, stored as PI/4 radians.
                double t = angleOrCalc(w.get(0));
                if (Double.isNaN(t)) throw new IllegalArgumentException(a); // whole declaration invalid
                angle = t * 2 * Math.PI;
            }
            return;
        }
        // Words before `at` give shape and size (or `from`), words after it the position.
        int atAt = w.indexOf("at");
        // "circle 20px at left top": head is [circle, 20px] and pos is [left, top].
        List<String> pos = atAt < 0 ? List.of() : w.subList(atAt + 1, w.size());
        List<String> head = atAt < 0 ? w : w.subList(0, atAt);
        // A fresh copy is passed, so the word list itself is left untouched.
        if (!pos.isEmpty()) at = Positions.split(new ArrayList<>(pos));
        if (kind == Kind.CONIC) {
            // A conic head may hold only "from <angle>" pairs; any other word makes the
            // declaration invalid.
            for (int i = 0; i < head.size(); i++) if (head.get(i).equals("from") && i + 1 < head.size())
                from = angleOrCalc(head.get(i + 1));
            else if (!head.get(i).equals("from") && !(i > 0 && head.get(i - 1).equals("from")))
                throw new IllegalArgumentException(a);
            if (Double.isNaN(from)) throw new IllegalArgumentException(a); // whole declaration invalid
            return;
        }
        boolean shape = false;
        // Shape, extent keyword and radius lengths may come in any order; a later extent keyword
        // replaces an earlier one.
        for (String s : head) {
            if (s.equals("circle") || s.equals("ellipse")) { circle = s.equals("circle"); shape = true; }
            else if (s.endsWith("-side") || s.endsWith("-corner")) extent = s;
            else if (Positions.word(s)) radii.add(s);
            else throw new IllegalArgumentException(s);
        }
        // Without a shape keyword, a single radius means a circle.
        if (!shape) circle = radii.size() == 1;
        // At most two radii, and a circle takes exactly one.
        if (radii.size() > 2 || (circle && radii.size() > 1)) throw new IllegalArgumentException(a);
    }

    // cross-fade(): weighted premultiplied-sRGB composite of sampled operands.

    private static Gradient readCross(String body) {
        // Each part is "[share] image [share]", with the percentage allowed first or last.
        List<String> parts = StyleSheet.splitTop(body, ',');
        Gradient g = new Gradient(Kind.CROSS, false);
        g.ops = new ArrayList<>();
        int n = parts.size();
        g.weights = new double[n];
        double given = 0; int open = 0;
        for (int i = 0; i < n; i++) {
            String item = parts.get(i).trim();
            List<String> w = Length.words(item);
            double share = Double.NaN;
            // The percentage word is removed, so what remains must be the single image.
            if (!w.isEmpty() && w.get(0).endsWith("%")) share = Double.parseDouble(w.remove(0).replace("%", "")) / 100;
            else if (w.size() > 1 && w.get(w.size() - 1).endsWith("%")) share = Double.parseDouble(w.remove(w.size() - 1).replace("%", "")) / 100;
            // A NaN share fails neither range test, so an operand without a percentage passes
            // here.
            if (w.size() != 1 || share < 0 || share > 1) return null;
            String img = w.get(0);
            if (img.toLowerCase().startsWith("image(") && img.endsWith(")"))
                img = img.substring(6, img.length() - 1).trim();
            // A bare colour becomes a two-stop solid linear gradient, so every operand has a
            // shader.
            Gradient o = Colors.valid(img) ? parse("linear-gradient(" + img + ", " + img + ")") : parse(img);
            if (o == null) return null;
            g.ops.add(o);
            g.weights[i] = share;
            if (Double.isNaN(share)) open++; else given += share;
        }
        // Unweighted operands split what is left: "red 30%, blue" gives blue 0.7. With 80% and 60%
        // plus one open operand, each is 0 and total 1.4, so the shares become 0.571 and 0.429.
        double each = open == 0 ? 0.0 : Math.max(0, 1 - given) / open;
        double total = given + each * open;
        for (int i = 0; i < n; i++) {
            if (Double.isNaN(g.weights[i])) g.weights[i] = each;
            // Shares summing past one are normalised.
            if (total > 1) g.weights[i] /= total;
        }
        // An empty operand list gives null rather than a gradient with nothing to sample.
        return n == 0 ? null : g;
    }

    /**
     * For each texel, sums every operand's colour times its alpha and weight, then divides by the
     * summed alpha. Opaque red at weight 0.5 over a transparent operand gives a=0.5, r=127.5, so
     * the texel is red 255 with alpha 128.
     */
    private static DecodedImage renderCross(String key, Gradient g, float cw, float ch, int tw, int th) {
        ByteBuffer px = ByteBuffer.allocateDirect(tw * th * 4).order(ByteOrder.nativeOrder());
        int[] argb = new int[tw * th];
        Shader[] sh = new Shader[g.ops.size()];
        // Every operand is shaded at the same CSS size, so the operands line up pixel for pixel.
        for (int i = 0; i < sh.length; i++) sh[i] = g.ops.get(i).shader(cw, ch);
        for (int y = 0; y < th; y++) for (int x = 0; x < tw; x++) {
            double r = 0, gr = 0, b = 0, a = 0;
            for (int i = 0; i < sh.length; i++) {
                int c = sh[i].at((x + 0.5f) * cw / tw, (y + 0.5f) * ch / th);
                double al = (c >>> 24) / 255.0 * g.weights[i];
                r += ((c >> 16) & 0xFF) * al; gr += ((c >> 8) & 0xFF) * al; b += (c & 0xFF) * al; a += al;
            }
            // Alpha is clamped to one while the colour channels are divided by the unclamped sum.
            int ia = (int) Math.round(Math.min(1, a) * 255);
            argb[y * tw + x] = ia << 24
              | (int) (a > 0 ? Math.min(255, Math.round(r / a)) : 0) << 16
              | (int) (a > 0 ? Math.min(255, Math.round(gr / a)) : 0) << 8
              | (int) (a > 0 ? Math.min(255, Math.round(b / a)) : 0);
        }
        if (g.filters != null) filter(argb, tw, th, g.filters, tw / cw);
        for (int c : argb) px.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
        // Flipping sets the limit to the bytes written and rewinds to zero for the reader.
        px.flip();
        return new DecodedImage(key, tw, th, tw, th, px);
    }

    // The cache key and the bake.

    public static String key(String text, float cssW, float cssH, float scale) {
        // A box with no area has no key, so no bake is requested for it.
        if (cssW <= 0 || cssH <= 0) return null;
        Gradient g = parse(text);
        if (g == null) return null;
        // The texel count is the CSS size times scale rounded up, capped by side(): 100.3 CSS
        // pixels at scale 2 give 201 texels.
        int tw = Math.max(1, Math.min(g.side(true), (int) Math.ceil(cssW * scale)));
        int th = Math.max(1, Math.min(g.side(false), (int) Math.ceil(cssH * scale)));
        // A quantised 1xN / Nx1 dimension is uniform along it. Canonicalise it to a
        // 1 css-pixel extent so one bake serves every length along it. A corner
        // direction keeps the real size because its direction depends on it.
        float kw = g.kind == Kind.LINEAR && tw == 1 && !g.corner ? 1 : tw == (int) Math.ceil(cssW * scale) ? tw / scale : cssW;
        // An uncapped axis records texels over scale (201 / 2 = 100.5) so the shader covers
        // exactly the texels; a capped axis records the real CSS size; a flat linear axis records
        // 1.
        float kh = g.kind == Kind.LINEAR && th == 1 && !g.corner ? 1 : th == (int) Math.ceil(cssH * scale) ? th / scale : cssH;
        // A key looks like "gradient:100.5,1.0,201,1:" followed by the source text; the floats
        // print with a decimal point.
        return PREFIX + kw + "," + kh + "," + tw + "," + th + ":" + text;
    }

    /** A linear gradient that does not vary along an axis needs only one texel
     *  on it; everything else is capped by {@link TextureLimit#side()}. */
    private int side(boolean horizontal) {
        // Only a linear gradient can be flat along one axis: angle 0 or PI has no horizontal
        // component, so its width is one texel.
        if (kind == Kind.LINEAR) {
            if (corner) return TextureLimit.side();
            // The direction's component along this axis.
            double along = horizontal ? Math.abs(Math.sin(angle)) : Math.abs(Math.cos(angle));
            if (along < 1e-6) return 1;
        }
        return TextureLimit.side();
    }

    /**
     * Everything needed for the bake is recovered from the key alone; any exception while reading
     * it or shading yields a failure image instead.
     */
    public static DecodedImage render(String key) {
        try {
            // Searching from after the prefix finds the colon that ends the size fields, since the
            // numbers contain no colon; the source text after it may contain colons.
            int colon = key.indexOf(':', PREFIX.length());
            String[] n = key.substring(PREFIX.length(), colon).split(",");
            Gradient g = parse(key.substring(colon + 1));
            float cw = Float.parseFloat(n[0]), ch = Float.parseFloat(n[1]);
            int tw = Integer.parseInt(n[2]), th = Integer.parseInt(n[3]);
            if (g == null) return DecodedImage.failure(key);
            if (g.kind == Kind.CROSS) return renderCross(key, g, cw, ch, tw, th);
            // The shader gets the CSS size, not the texel size, so pixel stop positions stay in
            // CSS pixels.
            Shader s = g.shader(cw, ch);
            ByteBuffer px = ByteBuffer.allocateDirect(tw * th * 4).order(ByteOrder.nativeOrder());
            int[] argb = new int[tw * th];
            // Sample at texel centres, in CSS pixels.
            for (int y = 0; y < th; y++) for (int x = 0; x < tw; x++)
                argb[y * tw + x] = s.at((x + 0.5f) * cw / tw, (y + 0.5f) * ch / th);
            // tw / cw is texels per CSS pixel (201 / 100.5 = 2), taken from the height when the
            // width was canonicalised to one texel, so pixel lengths in the filter list are scaled
            // to texels.
            if (g.filters != null) filter(argb, tw, th, g.filters, tw == 1 && cw == 1 ? th / ch : tw / cw);
            // Bytes go out as R, G, B, A; the byte cast keeps the low eight bits of each shifted
            // channel.
            for (int c : argb) px.put((byte) (c >> 16)).put((byte) (c >> 8)).put((byte) c).put((byte) (c >>> 24));
            px.flip();
            return new DecodedImage(key, tw, th, tw, th, px);
        } catch (RuntimeException bad) {
            return DecodedImage.failure(key);
        }
    }

    // filter(): runs on the baked pixels.

    public static void filter(int[] argb, int w, int h, String list, float scale) {
        // The list is parsed with placeholder sizes; a list it rejects leaves the pixels
        // unchanged.
        List<Effects.Step> steps = Effects.filter(list, 0xFF000000, 16, 16, UnitContext.NONE, id -> null, w, h);
        if (steps == null) return;
        // The effect steps work on premultiplied pixels; the baked pixels here are
        // straight, so convert around them.
        for (int i = 0; i < argb.length; i++) { int c = argb[i], a = c >>> 24;
            // Premultiplies each texel: red 200 at alpha 128 becomes round(200 * 128 / 255) = 100.
            argb[i] = a == 255 ? c : (a << 24) | (Math.round((c >> 16 & 255) * a / 255f) << 16)
                | (Math.round((c >> 8 & 255) * a / 255f) << 8) | Math.round((c & 255) * a / 255f); }
        // Effect steps are rescaled from CSS pixels to texels before they run.
        for (Effects.Step st : Effects.scaled(steps, scale)) EffectPixels.apply(argb, w, h, st);
        for (int i = 0; i < argb.length; i++) { int c = argb[i], a = c >>> 24;
            // Alpha 0 and 255 need no division; other texels are divided back out and clamped to
            // 255.
            if (a != 0 && a != 255) argb[i] = (a << 24)
                | (Math.min(255, Math.round((c >> 16 & 255) * 255f / a)) << 16)
                | (Math.min(255, Math.round((c >> 8 & 255) * 255f / a)) << 8)
                | Math.min(255, Math.round((c & 255) * 255f / a)); }
    }

    /** An opaque, non-repeating linear or radial gradient as flat RGB segments
     *  along its line (or radius): the break positions {@code t} and each
     *  segment's start and end colours. */
    public record Spec(boolean radial, double ax, double ay, double bx, double by,
            double rx, double ry, double[] t, int[] from, int[] to) {}

    /**
     * Returns null whenever the result cannot be drawn as flat opaque segments, so the caller
     * falls back to baking.
     */
    public Spec spec(float w, float h) {
        // Conic, cross-fade and repeating gradients need the baked path, and so do
        // translucent stops and interpolation hints.
        if (kind == Kind.CONIC || kind == Kind.CROSS || repeating || filters != null) return null;
        Shader s = shader(w, h);
        // A stop alpha below 254.5 would round under 255 and so is not opaque.
        for (float[] c : s.col) if (c[3] < 254.5f) return null;
        // Index 0 is skipped because the first stop never carries a hint; after mixInSpace() every
        // hint is NaN.
        for (int i = 1; i < s.hint.length; i++) if (!Double.isNaN(s.hint[i])) return null;
        // Breakpoints: 0, 1 and every stop position strictly inside the ramp.
        TreeSet<Double> cuts = new TreeSet<>(List.of(0.0, 1.0));
        // The sorted set drops repeats: stops at 0, 0.5, 0.5, 1 give cuts 0, 0.5, 1, and stops
        // outside 0..1 are left out.
        for (double p : s.pos) if (p > 0 && p < 1) cuts.add(p);
        double[] t = new double[cuts.size()];
        int k = 0; for (double c : cuts) t[k++] = c;
        int[] from = new int[t.length - 1], to = new int[t.length - 1];
        // Each segment's end colours, sampled just inside its ends.
        double eps = 1e-7;
        for (int i = 0; i + 1 < t.length; i++) {
            // The offsets read just inside each segment, so at a hard stop each side gets its own
            // colour rather than the colour on the far side.
            from[i] = s.shade(t[i] + eps) & 0xFFFFFF;
            to[i] = s.shade(t[i + 1] - eps) & 0xFFFFFF;
        }
        // Linear endpoints are the centre plus or minus half the line along the direction: a
        // 200x100 box to the right gives (0, 50) and (200, 50). Radial returns the centre and both
        // radii.
        if (kind == Kind.LINEAR)
            // t = 0.5 + ((x-cx)dx + (y-cy)dy)/len: the two endpoints of that line.
            return new Spec(false, s.cx - s.dx * s.len / 2, s.cy - s.dy * s.len / 2,
                s.cx + s.dx * s.len / 2, s.cy + s.dy * s.len / 2, 0, 0, t, from, to);
        // Radial: the centre and both radii.
        return new Spec(true, s.cx, s.cy, 0, 0, s.rx, s.ry, t, from, to);
    }

    public Shader shader(float w, float h) {
        // A cross-fade answers with its first operand's shader, so spec() and direct callers see
        // only that operand.
        if (kind == Kind.CROSS) return ops.get(0).shader(w, h);   // cross-fade has no shader of its own
        return new Shader(this, w, h);
    }

    /** Geometry and resolved stops; {@link #at} returns straight sRGB ARGB. */
    public static final class Shader {
        private final Gradient g;
        private final double w, h, cx, cy;
        /**
         * len is the gradient line length in pixels, used to turn pixel stops into fractions; a
         * radial shader sets it to rx.
         */
        private double dx, dy, len = 1, rx = 1, ry = 1;
        private double[] pos, hint;
        /**
         * Each entry is red, green and blue times alpha, then alpha, all on a 0..255 scale.
         */
        private float[][] col;   // premultiplied

        Shader(Gradient g, double w, double h) {
            this.g = g; this.w = w; this.h = h;
            String[] p = g.at;
            // Positions may calc() to non-finite pixels. Keep them on a finite large
            // canvas so the later arithmetic stays finite.
            cx = g.kind == Kind.LINEAR ? w / 2 : finite(Positions.axis(p[0], (float) w, 16, UnitContext.NONE));
            cy = g.kind == Kind.LINEAR ? h / 2 : finite(Positions.axis(p[1], (float) h, 16, UnitContext.NONE));
            if (g.kind == Kind.LINEAR) {
                if (g.corner) {
                    double n = Math.hypot(w, h);   // box diagonal
                    // The direction is perpendicular to the diagonal through the other two
                    // corners, so those corners sit at t = 0.5. For 200x100 "to top right": dx =
                    // 0.447, dy = -0.894.
                    dx = g.cornerX * h / n; dy = g.cornerY * w / n;
                } else { dx = Math.sin(g.angle); dy = -Math.cos(g.angle); }
                // The box's corners projected onto the direction span len pixels, so t runs from 0
                // at one corner to 1 at the far one; 200x100 to the right gives 200.
                len = Math.abs(w * dx) + Math.abs(h * dy);
            } else if (g.kind == Kind.RADIAL) {
                radial();
            }
            // Each hint is attached to the colour stop after it; the colour between
            // the two stops is half way at the hint's position.
            List<Stop> colours = new ArrayList<>(); List<Double> hints = new ArrayList<>();
            double pendingHint = Double.NaN;
            for (Stop s : g.stops) {
                // A hint is resolved in the same units as stops and stored against the next colour
                // stop.
                if (s.hint) { pendingHint = resolve(s); continue; }
                colours.add(s); hints.add(pendingHint); pendingHint = Double.NaN;
            }
            int n = colours.size();
            pos = new double[n]; hint = new double[n]; col = new float[n][];
            for (int i = 0; i < n; i++) {
                Stop s = colours.get(i);
                // Positions become fractions of the gradient line (turns for conic); '?' stops
                // stay NaN until spaced below.
                pos[i] = s.u == '?' ? Double.NaN : resolve(s); hint[i] = hints.get(i);
                // Stop colours are kept premultiplied.
                int c = s.argb; float a = (c >>> 24) / 255f;
                col[i] = new float[] { ((c >> 16) & 255) * a, ((c >> 8) & 255) * a, (c & 255) * a, a * 255 };
            }
            // An unpositioned first stop sits at 0 and an unpositioned last one at 1;
            // then decreasing positions are clamped to be non-decreasing.
            if (Double.isNaN(pos[0])) pos[0] = 0;
            boolean spaced = g.space != null;
            if (Double.isNaN(pos[n - 1])) pos[n - 1] = 1;
            // NaN stops are skipped, so the clamp runs only over positioned stops: 0, 0.6, 0.3
            // becomes 0, 0.6, 0.6.
            double max = pos[0];
            for (int i = 0; i < n; i++) {
                if (Double.isNaN(pos[i])) continue;
                pos[i] = Math.max(pos[i], max); max = pos[i];
            }
            // Interior unspecified runs interpolate between their resolved neighbours.
            for (int i = 1; i < n; ) {
                // Ends when pos[n - 1] is reached, which is always set, so the inner scan cannot
                // run past the array.
                if (!Double.isNaN(pos[i])) { i++; continue; }
                int j = i; while (Double.isNaN(pos[j])) j++;
                // [0, NaN, NaN, 0.9] becomes [0, 0.3, 0.6, 0.9].
                for (int k = i; k < j; k++) pos[k] = pos[i - 1] + (pos[j] - pos[i - 1]) * (k - i + 1) / (j - i + 1);
                i = j;
            }
            // Mixing runs after positions are final, because it samples along each finished
            // segment.
            if (spaced) mixInSpace(colours);
        }

        /** Replace the stop ramp with one sampled from a mixer in the requested
         *  space. Every segment is subdivided, and its hint is folded into the
         *  samples. */
        private void mixInSpace(List<Stop> colours) {
            // Rebuilds pos, hint and col as a dense ramp whose samples come from the mixer with a
            // segment index and a fraction; shade() then only interpolates linearly between them.
            int n = pos.length;
            // Mix from the source text, not from the quantised argb, so 8-bit
            // rounding does not drift into the mix.
            List<String> src = new ArrayList<>();
            for (Stop s : colours) src.add(s.src != null ? s.src : rgba(s.argb));
            Colors.Mixer mixer = Colors.Mixer.of(g.space, src);
            // If the mixer cannot be made, the premultiplied stops from the constructor stay in
            // use.
            if (mixer == null) return;
            List<Double> np = new ArrayList<>(); List<Double> nh = new ArrayList<>();
            List<float[]> nc = new ArrayList<>();
            if (n < 2) return;              // nothing to ramp between; keep stops as given
            for (int i = 0; i + 1 < n; i++) {
                double w = pos[i + 1] - pos[i];
                np.add(pos[i]); nc.add(premultiplied(mixer.at(i, 0)));
                if (w > 0) {
                    // Four samples per pixel of segment, between 64 and 4096: a quarter of a
                    // 200-pixel line gives 200. Conic keeps len at 1, so its segments get the
                    // minimum of 64.
                    int steps = (int) Math.min(4096, Math.max(64, Math.ceil(w * len * 4)));
                    double hx = Double.NaN;
                    if (!Double.isNaN(hint[i + 1])) {
                        // The same hint curve as shade(): a hint a quarter into the segment gives
                        // hx = 0.5, so fraction 0.25 maps to 0.5.
                        double hh = Math.min(0.999999, Math.max(1e-6, (hint[i + 1] - pos[i]) / w));
                        hx = Math.log(0.5) / Math.log(hh);
                    }
                    for (int k = 1; k < steps; k++) {
                        double f = (double) k / steps;
                        np.add(pos[i] + w * f);
                        nc.add(premultiplied(mixer.at(i, Double.isNaN(hx) ? f : Math.pow(f, hx))));
                    }
                }
                // A zero-width segment adds both ends at one position, which shade() treats as a
                // hard step.
                np.add(pos[i + 1]); nc.add(premultiplied(mixer.at(i, 1)));
            }
            // Hints are now part of the samples, so every new hint is NaN.
            for (int i = 0; i < np.size(); i++) nh.add(Double.NaN);
            pos = np.stream().mapToDouble(Double::doubleValue).toArray();
            hint = nh.stream().mapToDouble(Double::doubleValue).toArray();
            col = nc.toArray(new float[0][]);
        }

        // Straight ARGB to premultiplied RGBA floats.
        private static float[] premultiplied(int m) {
            float al = (m >>> 24) / 255f;
            return new float[] { ((m >> 16) & 255) * al, ((m >> 8) & 255) * al, (m & 255) * al, al * 255 };
        }

        /**
         * Writes a CSS colour for stops without source text: 0x80FF0000 becomes "rgb(255 0 0 /
         * 0.5019607843137255)".
         */
        private static String rgba(int c) {
            return "rgb(" + ((c >> 16) & 255) + " " + ((c >> 8) & 255) + " " + (c & 255)
                + " / " + ((c >>> 24) / 255.0) + ")";
        }

        /**
         * Converts a stop to a parameter: 50% gives 0.5, and 50px on a 200-pixel line gives 0.25;
         * 'a' turns pass through unchanged.
         */
        private double resolve(Stop s) {
            double d = switch (s.u) {
                case '%' -> s.pos / 100;
                // Against the gradient line's length; conic calc is in turns.
                case 'c' -> calc(s.expr);
                case 'p' -> s.pos / len;
                default -> s.pos;   // turns
            };
            return d;
        }
        /** NaN becomes 0; everything else is clamped to +-1e9. */
        private static double finite(double v) {
            return Double.isNaN(v) ? 0 : Math.max(-1e9, Math.min(1e9, v));
        }
        private double calc(String expr) {
            boolean conic = g.kind == Kind.CONIC;
            // The fourth argument is the basis Calc.loose receives: a full turn in radians for
            // conic, the line length otherwise.
            Float v = Calc.loose(expr, 16, 16, conic ? (float) (2 * Math.PI) : (float) len, UnitContext.NONE);
            // A calc() that cannot be evaluated places the stop at 0.
            double d = v == null || v.isNaN() ? 0 : (double) v;
            // Conic calc resolves in radians (percentages of a full turn); convert
            // to turns. Others are pixels along the gradient line.
            if (conic) d /= 2 * Math.PI;
            else d /= len;
            return Math.max(-1e9, Math.min(1e9, d));   // canvas + calc() can overflow to ±inf
        }

        // closest-* / farthest-* against the gradient origin.
        private void radial() {
            // Distances from the centre to the left, right, top and bottom edges; a centre outside
            // the box makes some negative.
            double l = cx, r = w - cx, t = cy, b = h - cy;
            boolean side = g.extent.endsWith("-side"), closest = g.extent.startsWith("closest");
            // An explicit radius wins.
            if (!g.radii.isEmpty()) {
                // Explicit radii resolve against width and height; a circle reuses the first for
                // both.
                rx = Length.parse(g.radii.get(0), 16, 16, UnitContext.NONE).resolveOr((float) w, 0);
                ry = g.circle ? rx : Length.parse(g.radii.get(1), 16, 16, UnitContext.NONE).resolveOr((float) h, 0);
            } else if (side) {
                // In a 200x100 box centred at (50, 50), closest-side gives 50 and 50; a
                // farthest-side circle takes max(150, 50) = 150.
                double sx = closest ? Math.min(l, r) : Math.max(l, r), sy = closest ? Math.min(t, b) : Math.max(t, b);
                rx = g.circle ? (closest ? Math.min(sx, sy) : Math.max(sx, sy)) : sx;
                ry = g.circle ? rx : sy;
            } else {
                double ex = closest ? Math.min(l, r) : Math.max(l, r), ey = closest ? Math.min(t, b) : Math.max(t, b);
                if (g.circle) rx = ry = Math.hypot(ex, ey);
                else {
                    // The ellipse passes through the chosen corner while keeping
                    // the aspect ratio of the side distances.
                    double sx = closest ? Math.min(l, r) : Math.max(l, r), sy = closest ? Math.min(t, b) : Math.max(t, b);
                    // In a 200x100 box with a centred farthest-corner ellipse, sx=100, sy=50,
                    // ratio 2, ry = sqrt(2500 + 2500) = 70.7 and rx = 141.4.
                    double ratio = sy < 1e-6 ? 1e6 : sx / sy;
                    ry = Math.sqrt(ex * ex / (ratio * ratio) + ey * ey);
                    rx = ratio * ry;
                }
            }
            // Keep both radii positive.
            rx = Math.max(rx, 0.001); ry = Math.max(ry, 0.001);
            len = rx;   // pixel stop positions are measured along the x radius
        }

        /**
         * Maps a point in CSS pixels to the ramp parameter, then shades it.
         */
        public int at(double x, double y) {
            double t = switch (g.kind) {
                // 0.5 where the projection is 0 (the gradient line's midpoint).
                case LINEAR -> ((x - cx) * dx + (y - cy) * dy) / len + .5;
                // The ellipse distance, 1 exactly on the ellipse edge.
                case RADIAL -> Math.hypot((x - cx) / rx, (y - cy) / ry);
                // The y axis points down, so atan2(dx, -dy) is 0 straight up and grows clockwise:
                // a point to the right gives 0.25. Subtracting from and wrapping keeps the result
                // in [0, 1).
                case CONIC -> { double a = Math.atan2(x - cx, -(y - cy)) / (2 * Math.PI) - g.from;
                                yield a - Math.floor(a); }
                case CROSS -> 0;   // cross-fade samples its operands instead
            };
            return shade(t);
        }

        /** Interpolate the stop row at parameter {@code t}. */
        private int shade(double t) {
            // Finds the segment holding t and interpolates its two premultiplied ends, applying a
            // hint curve if one is set.
            int n = pos.length;
            if (g.repeating) {
                double span = pos[n - 1] - pos[0];
                // A repeating ramp with no length shows its last colour everywhere.
                if (span <= 1e-9) return pack(col[n - 1]);
                // Wrap t into the first repeat.
                t = pos[0] + (t - pos[0] - Math.floor((t - pos[0]) / span) * span);
            }
            // Parameters before the first or after the last stop take that stop's colour.
            if (t <= pos[0]) return pack(col[0]);
            if (t >= pos[n - 1]) return pack(col[n - 1]);
            // The scan moves past stops equal to t, so at a hard stop the later colour wins.
            int i = 0;
            while (i < n - 2 && t >= pos[i + 1]) i++;
            double span = pos[i + 1] - pos[i];
            // A zero-width segment gives f = 1, the colour of its end.
            double f = span <= 0 ? 1 : (t - pos[i]) / span;
            // A hint raises f to the power that maps the hint's position to 0.5.
            if (!Double.isNaN(hint[i + 1]) && span > 0) {
                double hh = Math.min(0.999999, Math.max(1e-6, (hint[i + 1] - pos[i]) / span));
                // The exponent maps the hint's position to 0.5: a hint at 0.25 of the segment
                // gives exponent 0.5.
                f = Math.pow(f, Math.log(0.5) / Math.log(hh));
            }
            float[] a = col[i], b = col[i + 1];
            float[] m = new float[4];
            // Mixing premultiplied components stops a transparent stop's colour from tinting its
            // neighbour.
            for (int k = 0; k < 4; k++) m[k] = (float) (a[k] + (b[k] - a[k]) * f);
            return pack(m);
        }

        /** Premultiplied floats back to straight ARGB. */
        private static int pack(float[] c) {
            float a = c[3];
            // Zero alpha returns fully transparent black, with no division.
            if (a <= 0) return 0;
            float k = 255f / a;
            int r = Math.min(255, Math.round(c[0] * k)), gg = Math.min(255, Math.round(c[1] * k)),
                b = Math.min(255, Math.round(c[2] * k));
            // [100, 0, 0, 127.5] gives k = 2, red 200 and alpha 128.
            return Math.round(a) << 24 | r << 16 | gg << 8 | b;
        }
    }
}
