/*
 * Turns CSS `filter`, `mix-blend-mode` and `clip-path` values into things a renderer can draw.
 * `filter` text is parsed into an ordered list of `Step` records, and neighbouring color matrices
 * are merged into one. Helpers then rescale, transform, place or measure the spread of that list
 * before it is drawn. Separate string-level helpers interpolate or add two `filter` values for
 * animation. Blend compositing works on packed ARGB ints through a nine-float scratch buffer.
 * `clip-path` shapes become a white-filled SVG string whose viewport is the element box,
 * optionally widened to fit overflow.
 */
package dev.calbevel.armaweave.css;

import dev.calbevel.armaweave.ImageStore;
import dev.calbevel.armaweave.image.Svg;
import dev.calbevel.armaweave.image.SvgFilter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.function.Function;

/** CSS filter, blend and clip-path math: parsing {@code filter} values into
 *  steps, color matrices, filter interpolation, blend compositing and
 *  clip-path shapes rendered as SVG. */
public final class Effects {
    private Effects() {}

    /** A filter op for one draw: a Gaussian blur, a color matrix, a drop
     *  shadow, or an SVG filter reference. */
    public sealed interface Step permits Blur, Matrix, Shadow, Reference {}
    /** Gaussian blur with the given standard deviation, in layout px. */
    public record Blur(float std) implements Step {}
    /** A 4&times;5 color matrix (20 row-major floats) applied to pixels. */
    public record Matrix(float[] m) implements Step {}
    /** A {@code drop-shadow}: offset, blur, and color, in layout px. */
    public record Shadow(float dx, float dy, float std, int color) implements Step {}
    /** A {@code url(...)} filter reference resolved to an SVG {@code <filter>}
     *  node, with the source scale ({@code sx}/{@code sy}), origin
     *  ({@code ox}/{@code oy}), filter box, viewport and layout size that
     *  feed its filter context. */
    public record Reference(Svg.Node node, float sx, float sy, float ox, float oy,
                            float bx, float by, float bw, float bh, float vw, float vh, float lw, float lh) implements Step {
        /** A reference at unit scale and zero origin whose box, viewport and
         *  layout size are all {@code w}x{@code h}. */
        public static Reference box(Svg.Node node, float w, float h) {
            // For example, `box(node, 200, 100)` gives scale 1, origin (0, 0), and a filter box,
            // viewport and layout size that are all 200x100; `at`, `times` and `over` then adjust
            // single parts of this geometry.
            return new Reference(node, 1, 1, 0, 0, 0, 0, w, h, w, h, w, h);
        }
        /** The filter context for this geometry. */
        public SvgFilter.Ctx ctx() {
            // The layout size `lw`/`lh` is not passed into the context; only `reach` reads it. The
            // font size comes from the referenced node itself.
            return new SvgFilter.Ctx(ox, oy, sx, sy, bx, by, bw, bh, vw, vh, SvgFilter.fontSize(node));
        }
        /** The same geometry with the source scale multiplied by {@code k}. */
        public Reference times(float k) {
            return new Reference(node, sx * k, sy * k, ox, oy, bx, by, bw, bh, vw, vh, lw, lh);
        }
        /** The same geometry at another origin. */
        public Reference at(float ox, float oy) {
            return new Reference(node, sx, sy, ox, oy, bx, by, bw, bh, vw, vh, lw, lh);
        }
        /** How far the filter region spills past the scaled source box on each
         *  side (left, top, right, bottom), in px; zeros when the region is
         *  unknown. */
        public float[] reach() {
            // The region is computed at a zero origin so the placement offset cannot change the
            // spill. Negative first and second entries mean the region starts before the source
            // box. The third and fourth entries are compared with the scaled layout size: with `r
            // = {-10, -5, 220, 100}`, `lw = 200` and `sx = 1`, the result is `{10, 5, 20, 0}`.
            int[] r = SvgFilter.region(node, at(0, 0).ctx());
            if (r == null) return new float[4];
            return new float[]{Math.max(0, -r[0]), Math.max(0, -r[1]),
                    Math.max(0, r[2] - w() * sx), Math.max(0, r[3] - h() * sy)};
        }
        /** The same geometry over another filter box. */
        public Reference over(float bx, float by, float bw, float bh) {
            return new Reference(node, sx, sy, ox, oy, bx, by, bw, bh, vw, vh, lw, lh);
        }
        /**
         * These read the layout size, not the filter box `bw`/`bh`, so `reach` measures spill
         * against the element itself.
         */
        private float w() { return lw; }
        private float h() { return lh; }
    }

    /** The {@code mix-blend-mode} values this engine composites. */
    public enum Blend {
        NORMAL, MULTIPLY, SCREEN, OVERLAY, DARKEN, LIGHTEN, COLOR_DODGE,
        COLOR_BURN, HARD_LIGHT, SOFT_LIGHT, DIFFERENCE, EXCLUSION, HUE,
        SATURATION, COLOR, LUMINOSITY, PLUS_LIGHTER;

        /** Maps a {@code mix-blend-mode} value; null or anything unknown is
         *  {@link #NORMAL}. */
        public static Blend of(String v) {
            if (v == null) return NORMAL;
            // Hyphens become underscores so CSS keywords match constant names, e.g. " Color-Dodge
            // " trims and uppercases to `COLOR_DODGE`.
            try { return Blend.valueOf(v.trim().toUpperCase(Locale.ROOT).replace('-', '_')); }
            catch (IllegalArgumentException e) { return NORMAL; }
        }
    }

    /** The identity color matrix (20 row-major values). */
    public static final float[] IDENTITY = {1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0};

    /** Parses a {@code filter} value into its steps, preserving order.
     *  Returns null when any function is malformed (unbalanced parentheses),
     *  unknown, or has an invalid argument. */
    public static List<Step> filter(String value, int currentColor, float fontSize, float rootSize, UnitContext units) {
        // With no resolver, a `url()` that is not an inline SVG data URL resolves to no node, so
        // the whole value parses to null.
        return filter(value, currentColor, fontSize, rootSize, units, null, 0, 0);
    }

    /** As {@link #filter(String, int, float, float, UnitContext)}, resolving
     *  {@code url(...)} references through {@code refs} (and inline
     *  {@code data:image/svg+xml} filters), with {@code w}x{@code h} the box a
     *  reference starts from. */
    public static List<Step> filter(String value, int currentColor, float fontSize, float rootSize, UnitContext units,
                                    Function<String, Svg.Node> refs, float w, float h) {
        // An absent, blank or `none` value gives an empty list, which callers can tell apart from
        // the null returned for invalid input.
        if (value == null) return List.of();
        String v = value.trim();
        if (v.isEmpty() || v.equals("none")) return List.of();
        List<Step> out = new ArrayList<>();
        // Set once a drop-shadow with a context-dependent color has been seen;
        // url() references after it take a tainted source.
        boolean taint = false;
        // Each pass reads one `name(...)` group starting at `i` and then resumes just after its
        // closing parenthesis.
        for (int i = 0, n = v.length(); i < n; ) {
            while (i < n && Character.isWhitespace(v.charAt(i))) i++;
            if (i >= n) break; // trailing whitespace only
            int open = v.indexOf('(', i);
            // A name with no opening parenthesis, such as a bare keyword, makes the whole value
            // invalid.
            if (open < 0) return null;
            int close = matching(v, open);
            if (close < 0) return null;
            // Names are lowercased, so `BLUR(2px)` is read as `blur`.
            String name = v.substring(i, open).trim().toLowerCase(Locale.ROOT);
            Step s;
            if (name.equals("url")) {
                // A resolver lookup is only attempted when the reference has a `#` fragment;
                // anything else yields no node and so invalidates the value.
                String ref = CssWords.unquote(v.substring(open + 1, close).trim());
                Svg.Node node = ref.regionMatches(true, 0, "data:image/svg+xml", 0, 18)
                        ? dataFilter(ref) : refs != null && ref.indexOf('#') >= 0 ? refs.apply(ref) : null;
                // Only `url()` steps that come after a context-coloured drop-shadow get the
                // tainted node; earlier references keep the plain one, because `taint` is only set
                // once the shadow has been parsed.
                s = node == null ? null : Reference.box(taint ? node.withTaintedSource() : node, w, h);
            } else {
                String arg = v.substring(open + 1, close).trim();
                s = function(name, arg, currentColor, fontSize, rootSize, units);
                if (name.equals("drop-shadow") && shadowColorTainted(arg)) taint = true;
            }
            // One bad function invalidates the entire value rather than being skipped, so no
            // partial step list is ever returned.
            if (s == null) return null;
            out.add(s);
            i = close + 1;
        }
        // Merging runs once here, after all steps are known, because a merge depends on both
        // neighbouring matrices.
        return fold(out);
    }

    /** True when a {@code drop-shadow} color depends on context: currentcolor
     *  (also implied when no color is given), {@code color-mix},
     *  {@code color()} or {@code light-dark}. */
    private static boolean shadowColorTainted(String arg) {
        // The substring checks run on lowercased text, so `CurrentColor` or `COLOR-MIX(...)` also
        // count.
        String a = arg.toLowerCase(Locale.ROOT);
        if (a.contains("currentcolor") || a.contains("color-mix") || a.contains("color(")
                || a.contains("light-dark")) return true;
        for (String t : tokens(arg))
            if (length(t, 16, 16) == null && filterLength(t, 16, 16, UnitContext.NONE) == null) return false;
        return true;
    }

    /** A {@code url(data:image/svg+xml,...#id)} reference: the embedded SVG's
     *  {@code <filter>} with that id, or null. */
    private static Svg.Node dataFilter(String url) {
        // The fragment must come after the first comma, so the id is never taken from inside the
        // data scheme prefix.
        int hash = url.lastIndexOf('#'), comma = url.indexOf(',');
        if (hash < 0 || comma < 0 || hash < comma) return null;
        // Only the text before the fragment is decoded; a null body means the data URL could not
        // be read as text.
        String body = ImageStore.dataText(url.substring(0, hash));
        if (body == null) return null;
        Svg.Node root = Svg.parseFile(body);
        return root == null ? null : filterById(root, url.substring(hash + 1));
    }

    private static Svg.Node filterById(Svg.Node n, String id) {
        // The search is depth-first in document order. The first node whose id matches settles
        // that subtree: it is returned if it is a `filter` element, otherwise that branch gives
        // null and the search continues with the remaining siblings.
        if (id.equals(n.attrs.get("id"))) return n.tag.equals("filter") ? n : null;
        for (Svg.Node k : n.kids) {
            Svg.Node f = filterById(k, id);
            if (f != null) return f;
        }
        return null;
    }

    private static int matching(String v, int open) {
        // Nesting is counted from the opening parenthesis, so for `drop-shadow(1px 1px rgb(0 0
        // 0))` the final `)` is returned, not the one closing `rgb`. The result is -1 when the
        // text ends before depth returns to zero.
        int depth = 0;
        for (int i = open; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c == '(') depth++;
            else if (c == ')' && --depth == 0) return i;
        }
        return -1;
    }

    private static Step function(String name, String arg, int currentColor,
                                 float fs, float rs, UnitContext units) {
        switch (name) {
            case "blur" -> {
                // The negative check runs after resolving math functions.
                Float p = arg.isEmpty() ? Float.valueOf(0f) : filterLength(arg, fs, rs, units);
                return p == null || p < 0 ? null : new Blur(p);
            }
            case "brightness", "contrast", "saturate", "grayscale", "sepia", "invert", "opacity" -> {
                // Empty parentheses mean full strength, so `grayscale()` behaves like
                // `grayscale(1)`.
                Float a = arg.isEmpty() ? Float.valueOf(1f) : amount(arg);
                if (a == null || a < 0) return null;
                // These ratios clamp to [0,1]; brightness/contrast/saturate
                // take unbounded input.
                if (name.equals("grayscale") || name.equals("sepia")
                        || name.equals("invert") || name.equals("opacity")) a = Math.min(1f, a);
                return new Matrix(matrix(name, a));
            }
            case "hue-rotate" -> {
                // Angles accept deg, grad, rad and turn units, plus a bare 0; anything else
                // returns null.
                Float deg = arg.isEmpty() ? Float.valueOf(0f) : angle(arg);
                return deg == null ? null : new Matrix(hueRotate(deg));
            }
            case "drop-shadow" -> { return shadow(arg, currentColor, fs, rs, units); }
            default -> { return null; } // unknown function: the whole value is invalid
        }
    }

    private static Step shadow(String arg, int currentColor, float fs, float rs, UnitContext units) {
        // Every length token is collected in order wherever it appears; at most one valid color
        // token is accepted, and a second color or any other token rejects the shadow.
        List<Float> lengths = new ArrayList<>();
        String color = null;
        for (String t : tokens(arg)) {
            Float px = filterLength(t, fs, rs, units);
            if (px != null && color == null || px != null && lengths.isEmpty()) lengths.add(px);
            // The color may lead or trail the lengths.
            else if (px != null) lengths.add(px);
            else if (color == null && Colors.valid(t)) color = t;
            else return null;
        }
        // Only the x and y offsets plus an optional blur are allowed; a spread value (a fourth
        // length) is rejected.
        if (lengths.size() < 2 || lengths.size() > 3) return null; // x y [blur]
        float blur = lengths.size() == 3 ? lengths.get(2) : 0;
        if (blur < 0) return null;
        // No color argument means currentcolor.
        int argb = color == null ? currentColor : Colors.parse(color, currentColor);
        return new Shadow(lengths.get(0), lengths.get(1), blur, argb);
    }

    /** Top-level tokens of an argument list, splitting on whitespace and
     *  commas but not inside parentheses. */
    public static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        // `start` is -1 while no token is open; `depth` keeps separators inside parentheses from
        // splitting a token.
        int depth = 0, start = -1;
        for (int i = 0; i <= s.length(); i++) {
            // A virtual trailing space flushes the last token without a separate check after the
            // loop.
            char c = i < s.length() ? s.charAt(i) : ' ';
            if (c == '(') depth++;
            if (c == ')') depth--;
            // For example, `calc(1px + 2px), red` gives `["calc(1px + 2px)", "red"]`, because the
            // inner spaces are at depth 1.
            boolean gap = depth == 0 && (Character.isWhitespace(c) || c == ',');
            if (gap) {
                if (start >= 0) { out.add(s.substring(start, i)); start = -1; }
            } else if (start < 0) start = i;
        }
        return out;
    }

    /** A {@link #length} with a fallback to {@link Length} for math functions
     *  (calc/min/max/clamp); percentages are refused since there is no basis. */
    static Float filterLength(String t, float fs, float rs, UnitContext units) {
        // Plain lengths are tried first; the math-function path only runs for text that `length`
        // rejects.
        Float plain = length(t, fs, rs);
        if (plain != null) return plain;
        if (CssWords.startsWithMathFn(t.trim().toLowerCase(Locale.ROOT))
                && !t.contains("%")) {
            // The percentage basis is 0 and the fallback is NaN, so a math expression that cannot
            // resolve is reported as null instead of a number.
            float v = Length.parse(t.trim(), fs, rs, units).resolveOr(0f, Float.NaN);
            return Float.isNaN(v) ? null : v;
        }
        return null;
    }

    /** Parses a {@code <length>} as pixels, or null when not a length; a bare
     *  number counts only when it is 0. */
    static Float length(String t, float fs, float rs) {
        // Trailing letters are taken as the unit: `2em` with `fs = 16` gives 32, `1in` gives 96,
        // `12pt` gives 16.
        t = t.trim().toLowerCase(Locale.ROOT);
        int u = t.length();
        while (u > 0 && Character.isLetter(t.charAt(u - 1))) u--;
        String digits = t.substring(0, u);
        // A string with no numeric part before the unit, such as a bare `em`, is not a length.
        if (!Numbers.isNumber(digits)) return null;
        float n = Float.parseFloat(digits);
        String unit = t.substring(u);
        return switch (unit) {
            case "px" -> n;
            // A unitless nonzero length is invalid CSS.
            case "" -> n == 0 ? 0f : null;
            case "em" -> n * fs;
            case "rem" -> n * rs;
            case "pt" -> n * 4f / 3f;
            case "pc" -> n * 16f;
            case "in" -> n * 96f;
            case "cm" -> n * 96f / 2.54f;
            case "mm" -> n * 96f / 25.4f;
            case "q" -> n * 96f / 101.6f;
            default -> null;
        };
    }

    /** A number, or {@code n%} as a ratio; null when neither. */
    static Float amount(String t) {
        // `50%` gives 0.5, `0.5` gives 0.5, and text that is not a number gives null.
        t = t.trim();
        if (t.endsWith("%")) {
            Float f = Numbers.floatOrNull(t.substring(0, t.length() - 1));
            return f == null ? null : f / 100f;
        }
        return Numbers.floatOrNull(t);
    }

    private static Float scaled(String t, int unit, float k) {
        // `unit` is the length of the suffix to drop, and `k` converts the remaining number to
        // degrees.
        Float f = Numbers.floatOrNull(t.substring(0, t.length() - unit));
        return f == null ? null : f * k;
    }

    /** A CSS {@code <angle>} in degrees, or null when not an angle. */
    static Float angle(String t) {
        t = t.trim().toLowerCase(Locale.ROOT);
        // Examples: `0.5turn` gives 180, `100grad` gives 90, `1rad` gives about 57.3.
        if (t.endsWith("deg")) return scaled(t, 3, 1f);
        // `grad` is tested before `rad` because every `grad` value also ends in `rad`.
        if (t.endsWith("grad")) return scaled(t, 4, 0.9f);
        if (t.endsWith("rad")) { Float r = Numbers.floatOrNull(t.substring(0, t.length() - 3)); return r == null ? null : (float) Math.toDegrees(r); }
        if (t.endsWith("turn")) return scaled(t, 4, 360f);
        // Bare "0" only: a unitless nonzero angle is invalid CSS.
        Float bare = Numbers.floatOrNull(t);
        return bare != null && bare == 0f ? 0f : null;
    }

    /** The color matrix for a filter function at amount {@code a}, row-major;
     *  grayscale uses 0.2126/0.7152/0.0722 luma weights. Unknown names give
     *  the identity. */
    public static float[] matrix(String name, float a) {
        // The identity is cloned so the shared `IDENTITY` array is never changed. `s` is the
        // remaining share of the identity, so `a = 0` leaves a ratio filter as the identity.
        float[] m = IDENTITY.clone();
        float s = 1 - a;
        switch (name) {
            case "grayscale" -> { // grayscale matrix, lerped from identity
                // At `a = 1` (`s = 0`), every RGB row is the plain weight triple. At `a = 0`, the
                // diagonal becomes `0.2126 + 0.7874 = 1` and the off-diagonal entries become 0.
                m[0] = 0.2126f + 0.7874f * s;  m[1] = 0.7152f - 0.7152f * s;  m[2]  = 0.0722f - 0.0722f * s;
                m[5] = 0.2126f - 0.2126f * s;  m[6] = 0.7152f + 0.2848f * s;  m[7]  = 0.0722f - 0.0722f * s;
                m[10]= 0.2126f - 0.2126f * s;  m[11]= 0.7152f - 0.7152f * s;  m[12] = 0.0722f + 0.9278f * s;
            }
            case "sepia" -> { // sepia matrix, lerped from identity
                m[0] = 0.393f + 0.607f * s;    m[1] = 0.769f - 0.769f * s;     m[2]  = 0.189f - 0.189f * s;
                m[5] = 0.349f - 0.349f * s;    m[6] = 0.686f + 0.314f * s;     m[7]  = 0.168f - 0.168f * s;
                m[10]= 0.272f - 0.272f * s;    m[11]= 0.534f - 0.534f * s;     m[12] = 0.131f + 0.869f * s;
            }
            case "saturate" -> {
                // Saturate interpolates with `a` directly. At `a = 1`, `0.213 + 0.787 = 1` gives
                // the identity, `a = 0` gives equal grey rows, and `a > 1` pushes past the
                // identity.
                m[0] = 0.213f + 0.787f * a;    m[1] = 0.715f - 0.715f * a;     m[2]  = 0.072f - 0.072f * a;
                m[5] = 0.213f - 0.213f * a;    m[6] = 0.715f + 0.285f * a;     m[7]  = 0.072f - 0.072f * a;
                m[10]= 0.213f - 0.213f * a;    m[11]= 0.715f - 0.715f * a;     m[12] = 0.072f + 0.928f * a;
            }
            // Only the RGB scale changes; the offset column and alpha row keep their identity
            // values.
            case "brightness" -> { m[0] = m[6] = m[12] = a; }
            // Offsets are in unit channel space, so `contrast(2)` maps a channel `c` to `2c -
            // 0.5`, which keeps 0.5 fixed.
            case "contrast" -> { m[0] = m[6] = m[12] = a; m[4] = m[9] = m[14] = 0.5f - 0.5f * a; }
            // `invert(1)` maps `c` to `1 - c`; `invert(0.5)` maps every channel to 0.5.
            case "invert" -> { m[0] = m[6] = m[12] = 1 - 2 * a; m[4] = m[9] = m[14] = a; }
            // Entry 18 is the alpha row's own alpha coefficient, so only alpha is scaled.
            case "opacity" -> m[18] = a;
        }
        return m;
    }

    /** The {@code hue-rotate()} matrix. */
    public static float[] hueRotate(float degrees) {
        // At 0 degrees, `c = 1` and `si = 0`, so each diagonal sums to 1 and each off-diagonal
        // entry to 0, which is the identity. The alpha row and the offsets stay as in `IDENTITY`.
        double rad = Math.toRadians(degrees);
        float c = (float) Math.cos(rad), si = (float) Math.sin(rad);
        float[] m = IDENTITY.clone();
        m[0] = 0.213f + c * 0.787f + si * -0.213f;    m[1] = 0.715f + c * -0.715f + si * -0.715f;    m[2] = 0.072f + c * -0.072f + si * 0.928f;
        m[5] = 0.213f + c * -0.213f + si * 0.143f;    m[6] = 0.715f + c * 0.285f + si * 0.140f;      m[7] = 0.072f + c * -0.072f + si * -0.283f;
        m[10]= 0.213f + c * -0.213f + si * -0.787f;   m[11]= 0.715f + c * -0.715f + si * 0.715f;     m[12] = 0.072f + c * 0.928f + si * 0.072f;
        return m;
    }

    /** Composes two row-major 4&times;5 color matrices: {@code first} applied
     *  to the color, then {@code second}. */
    public static float[] then(float[] first, float[] second) {
        // The result is `second × first`, with the fifth column treated as an affine offset.
        // Example: `brightness(0.5)` then `invert(1)` gives a red scale of `-1 × 0.5 = -0.5` and
        // an offset of `1 + (-1 × 0) = 1`.
        float[] out = new float[20];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 5; c++) {
                // Only the offset column starts from `second`'s own offset. The sum over `k` then
                // adds `second` applied to `first`'s column `c`, which for `c = 4` is `first`'s
                // offset.
                float v = c == 4 ? second[r * 5 + 4] : 0f;
                for (int k = 0; k < 4; k++)
                    v += second[r * 5 + k] * first[k * 5 + c];
                out[r * 5 + c] = v;
            }
        }
        return out;
    }

    /** Every output channel stays within [0,1] for every input in [0,1], so
     *  no clipping happens between this matrix and the next one. */
    static boolean bounded(float[] m) {
        // Per row, the lowest output over inputs in [0,1] is the offset plus all negative
        // coefficients, and the highest is the offset plus all positive ones.
        for (int r = 0; r < 4; r++) {
            float lo = m[r * 5 + 4], hi = lo;
            for (int k = 0; k < 4; k++) {
                lo += Math.min(0, m[r * 5 + k]);
                hi += Math.max(0, m[r * 5 + k]);
            }
            // `brightness(2)` reaches `hi = 2` and fails. `invert(1)` spans exactly [0, 1] and
            // passes. The small tolerance absorbs float rounding in folded products.
            if (lo < -1e-5f || hi > 1.00001f) return false;
        }
        return true;
    }

    /** Folds consecutive color matrices into one when the earlier one is
     *  {@link #bounded}; other steps stay as they are. */
    static List<Step> fold(List<Step> in) {
        // `grayscale(1) sepia(1)` collapses into one matrix. `brightness(2) grayscale(1)` stays as
        // two steps, because the first one would otherwise skip the clip to 1 that happens between
        // them.
        List<Step> out = new ArrayList<>(in.size());
        for (Step s : in) {
            // Only the earlier matrix has to be bounded; the later one can be anything, because
            // its output is clipped the same way whether or not it was merged.
            if (s instanceof Matrix m && !out.isEmpty() && out.get(out.size() - 1) instanceof Matrix p
                    && bounded(p.m()))
                out.set(out.size() - 1, new Matrix(then(p.m(), m.m())));
            else out.add(s);
        }
        return out;
    }

    /** The margin the chain draws outside the element's box (left, top,
     *  right, bottom), in layout px: a blur spreads by 3&sigma;, a reference
     *  by its {@link Reference#reach}, and a shadow by 3&sigma; around its
     *  offset copy; color matrices spread nothing. */
    public static float[] outsets(List<Step> steps) {
        // Margins add up because each step spreads the output of the steps before it.
        float l = 0, t = 0, r = 0, b = 0;
        for (Step s : steps) {
            if (s instanceof Blur bl) {
                // A blur gets 3σ of margin on all four sides.
                float k = 3 * bl.std();
                l += k; t += k; r += k; b += k;
            } else if (s instanceof Reference ref) {
                float[] g = ref.reach();
                l += g[0]; t += g[1]; r += g[2]; b += g[3];
            } else if (s instanceof Shadow sh) {
                float k = 3 * sh.std();
                // Each side keeps the larger of the unshifted spread and the shifted copy's
                // spread. With `dx = 5` and `std = 2`, so `k = 6`, the left side grows by 6 and
                // the right side by 11.
                l = Math.max(l + k, l - sh.dx() + k);
                r = Math.max(r + k, r + sh.dx() + k);
                t = Math.max(t + k, t - sh.dy() + k);
                b = Math.max(b + k, b + sh.dy() + k);
            }
        }
        return new float[]{l, t, r, b};
    }

    /** Stamps the placement origin into every {@link Reference}; the same
     *  list when there is none. */
    public static List<Step> placed(List<Step> steps, float ox, float oy) {
        // With no references, the caller gets back the same list object, not a copy.
        boolean any = false;
        for (Step s : steps) if (s instanceof Reference) { any = true; break; }
        if (!any) return steps;
        List<Step> out = new ArrayList<>(steps.size());
        for (Step s : steps) out.add(s instanceof Reference r ? r.at(ox, oy) : s);
        return out;
    }

    /** Scales every {@link Reference}'s source scale by {@code k}, leaving
     *  other steps untouched; the same list when {@code k} is 1. */
    public static List<Step> scaledReferences(List<Step> steps, float k) {
        // Only references change; blur and shadow lengths stay as they are, unlike in `scaled`.
        if (k == 1f) return steps;
        List<Step> out = new ArrayList<>(steps.size());
        for (Step s : steps) out.add(s instanceof Reference r ? r.times(k) : s);
        return out;
    }

    /** Maps steps through the 2&times;2 transform {@code [a c; b d]}: shadow
     *  offsets are transformed, blur sigmas scale by
     *  {@code sqrt(|det|)}, and other steps pass through. The same list when
     *  empty or the scale is not finite. */
    public static List<Step> through(List<Step> steps, float a, float b, float c, float d) {
        // `k` is the factor by which the transform scales area, taken as a square root, so a
        // uniform scale of 2 (`a = d = 2`, `b = c = 0`) doubles every sigma.
        float k = (float) Math.sqrt(Math.abs(a * d - b * c));
        // A NaN or infinite scale, for example from infinite matrix entries, returns the list
        // unchanged.
        if (steps.isEmpty() || Float.isNaN(k) || Float.isInfinite(k)) return steps;
        List<Step> out = new ArrayList<>(steps.size());
        for (Step s : steps) {
            if (s instanceof Blur bl) out.add(new Blur(bl.std() * k));
            else if (s instanceof Shadow sh) {
                // Offsets go through the full matrix while sigmas only take the uniform factor.
                // With `a = 2`, `d = 0.5` and `b = c = 0`, the determinant is 1, so a (4, 4)
                // shadow becomes (8, 2) with its sigma kept.
                out.add(new Shadow(a * sh.dx() + c * sh.dy(), b * sh.dx() + d * sh.dy(),
                        sh.std() * k, sh.color()));
            } else out.add(s);
        }
        return out;
    }

    /** Scales a step list by {@code k}: blur std, shadow offsets and blur,
     *  and a reference's source scale; color matrices pass through. */
    public static List<Step> scaled(List<Step> steps, float k) {
        // Unlike `scaledReferences`, this also scales blur and shadow lengths, and a `k` of 1
        // still builds a new list.
        if (steps.isEmpty()) return steps;
        List<Step> out = new ArrayList<>(steps.size());
        for (Step s : steps) {
            if (s instanceof Reference r) out.add(r.times(k));
            else if (s instanceof Blur b) out.add(new Blur(b.std() * k));
            else if (s instanceof Shadow sh) out.add(new Shadow(sh.dx() * k, sh.dy() * k, sh.std() * k, sh.color()));
            else out.add(s);
        }
        return out;
    }

    /** Interpolates two {@code filter} values function by function at
     *  {@code p}. An empty side takes the other side's initial values; a
     *  shorter list is padded at the end with initial values of the longer
     *  list's remaining functions. Null when the lists cannot be
     *  interpolated. */
    public static String mix(String a, String b, float p) {
        // Example: `blur(2px)` against `blur(4px) grayscale(1)` at `p = 0.5`: the first list is
        // padded with `grayscale(0)` and the result is `blur(3px) grayscale(0.5)`.
        List<String[]> fa = functions(a), fb = functions(b);
        if (fa == null || fb == null) return null;
        // Two `none` sides interpolate to the string `none`.
        if (fa.isEmpty() && fb.isEmpty()) return "none";
        if (fa.isEmpty()) fa = initial(fb);
        if (fb.isEmpty()) fb = initial(fa);
        // This fires when an empty side has to copy a function that has no known initial value.
        if (fa == null || fb == null) return null;
        if (fa.size() != fb.size()) {
            boolean second = fa.size() < fb.size();
            List<String[]> padded = padded(second ? fa : fb, second ? fb : fa);
            if (padded == null) return null; // mismatched heads
            if (second) fa = padded; else fb = padded;
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < fa.size(); i++) {
            String[] x = fa.get(i), y = fb.get(i);
            // Functions at the same position must have the same name; there is no fallback that
            // swaps whole lists.
            if (!x[0].equals(y[0])) return null;
            // Amounts are clamped after interpolation, because a `p` outside [0, 1] can overshoot
            // the valid range.
            String m = x[0].equals("drop-shadow") ? mixShadow(x[1], y[1], p) : clampArg(x[0], mixNumber(x[1], y[1], p));
            if (m == null) return null;
            if (i > 0) out.append(' ');
            out.append(x[0]).append('(').append(m).append(')');
        }
        return out.toString();
    }

    /** Combines {@code b} onto {@code a}: with {@code accumulate} and
     *  matching function names (no drop-shadow), the amounts add, less the
     *  identity value of ratio functions; otherwise the lists are
     *  concatenated. Null when either list is malformed. */
    static String compose(String a, String b, boolean accumulate) {
        // For example, accumulating `brightness(1.5)` with `brightness(2)` gives
        // `brightness(2.5)`, and `blur(2px)` with `blur(3px)` gives `blur(5px)`.
        List<String[]> fa = functions(a), fb = functions(b);
        if (fa == null || fb == null) return null;
        // When one side is empty, the other side's original text is returned as it was.
        if (fa.isEmpty() || fb.isEmpty()) return fa.isEmpty() ? b : a;
        // Pairing needs equal lengths and equal names at every position; drop-shadows always fall
        // back to concatenation.
        boolean pairs = accumulate && fa.size() == fb.size();
        for (int i = 0; pairs && i < fa.size(); i++)
            pairs = fa.get(i)[0].equals(fb.get(i)[0]) && !fa.get(i)[0].equals("drop-shadow");
        // Without pairing, `b` is appended after `a`, so both chains apply in sequence.
        if (!pairs) return a.trim() + " " + b.trim();
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < fa.size(); i++) {
            String name = fa.get(i)[0];
            String u = unit(fa.get(i)[1]), v = unit(fb.get(i)[1]);
            float x = amount(fa.get(i)[1], u), y = amount(fb.get(i)[1], v);
            boolean percent = u.equals("%") || v.equals("%");
            // A percentage on either side makes both amounts plain ratios, so `grayscale(50%)`
            // plus `grayscale(0.25)` prints unitless 0.75. Mismatched real units fall back to
            // concatenation.
            if (Float.isNaN(x) || Float.isNaN(y) || !percent && !u.isEmpty() && !v.isEmpty() && !u.equals(v))
                return a.trim() + " " + b.trim();
            // Functions whose no-op value is 1 subtract one identity, so adding two no-ops stays a
            // no-op: 1 + 1 - 1 = 1.
            float identity = name.equals("brightness") || name.equals("contrast") || name.equals("opacity")
                    || name.equals("saturate") ? 1f : 0f;
            if (i > 0) out.append(' ');
            out.append(name).append('(').append(Interpolate.fmt(x + y - identity))
                    .append(percent ? "" : u.isEmpty() ? v : u).append(')');
        }
        return out.toString();
    }

    /** The number before {@code unit}, a percentage as a ratio; NaN when it
     *  does not parse. */
    private static float amount(String arg, String unit) {
        // `unit` must be the argument's actual suffix, as returned by `unit(String)`, because its
        // length is what is cut off.
        Float f = Numbers.floatOrNull(arg.substring(0, arg.length() - unit.length()));
        return f == null ? Float.NaN : unit.equals("%") ? f / 100f : f;
    }

    /** Clamps an interpolated argument to its valid range: ratio functions to
     *  [0,1], the others to at least 0; hue-rotate is left as is. */
    private static String clampArg(String name, String mixed) {
        // An argument that cannot be parsed is passed through unchanged, not rejected.
        if (mixed == null || name.equals("hue-rotate")) return mixed;
        String u = unit(mixed);
        Float v = Numbers.floatOrNull(mixed.substring(0, mixed.length() - u.length()));
        if (v == null) return mixed;
        boolean ratio = name.equals("grayscale") || name.equals("sepia")
                || name.equals("invert") || name.equals("opacity");
        // For example, an interpolated `invert(1.2)` becomes `1` and `blur(-1px)` becomes `0px`,
        // while `brightness(1.4)` is left alone.
        float c = Math.max(0f, ratio ? Math.min(1f, v) : v);
        // The original text is returned when nothing changed, so formatting and units are kept.
        return c == v ? mixed : Interpolate.fmt(c) + u;
    }

    /** The function list, or null when malformed; an empty list IS
     *  {@code none}. Each entry is [name, argument]. */
    static List<String[]> functions(String v) {
        // A null value is treated the same as `none`.
        v = v == null ? "none" : v.trim();
        List<String[]> out = new ArrayList<>();
        if (v.equals("none")) return out;
        for (int i = 0; i < v.length(); ) {
            while (i < v.length() && Character.isWhitespace(v.charAt(i))) i++;
            if (i >= v.length()) break;
            // A missing `(` leaves `close` at -1, so any bare keyword makes the whole list
            // malformed.
            int open = v.indexOf('(', i), close = open < 0 ? -1 : matching(v, open);
            if (close < 0) return null;
            // Names are lowercased but arguments keep their case, because colors and units are
            // compared later.
            out.add(new String[]{v.substring(i, open).trim().toLowerCase(Locale.ROOT), v.substring(open + 1, close).trim()});
            i = close + 1;
        }
        return out;
    }

    /** The shorter list extended with the initial values of the longer list's
     *  remaining functions, or null when their shared heads disagree. */
    private static List<String[]> padded(List<String[]> shorter, List<String[]> longer) {
        // For example, `[blur]` against `[blur, sepia]` gives `[blur, sepia(0)]`; `[sepia]`
        // against `[blur, sepia]` clashes at index 0.
        for (int i = 0; i < shorter.size(); i++)
            if (!shorter.get(i)[0].equals(longer.get(i)[0])) return null; // head clash
        // Only the functions past the shorter list's length are padded with their initial values.
        List<String[]> rest = initial(longer.subList(shorter.size(), longer.size()));
        if (rest == null) return null;
        List<String[]> out = new ArrayList<>(shorter);
        out.addAll(rest);
        return out;
    }

    /** Each function at its initial (no-op) value, or null for an
     *  unrecognized name. */
    private static List<String[]> initial(List<String[]> like) {
        List<String[]> out = new ArrayList<>();
        for (String[] f : like) {
            // These are the no-op arguments. The drop-shadow value is a full shadow, so it goes
            // through `mixShadow` like any other.
            String zero = switch (f[0]) {
                case "blur" -> "0px";
                case "hue-rotate" -> "0deg";
                case "grayscale", "sepia", "invert" -> "0";
                case "brightness", "contrast", "opacity", "saturate" -> "1";
                case "drop-shadow" -> "0px 0px 0px transparent";
                default -> null;
            };
            if (zero == null) return null;
            out.add(new String[]{f[0], zero});
        }
        return out;
    }

    /** Interpolates two {@code drop-shadow()} arguments: the lengths
     *  numerically and, unless equal, the colors premultiplied by alpha. Null
     *  when either side does not parse or differing colors involve
     *  currentcolor. */
    static String mixShadow(String a, String b, float p) {
        String[] x = shadowParts(a), y = shadowParts(b);
        if (x == null || y == null) return null;
        StringBuilder out = new StringBuilder();
        // Blur is always present here, because `shadowParts` fills in `0px` when it is missing.
        for (int i = 0; i < 3; i++) {
            String m = mixNumber(x[i], y[i], p);
            if (m == null) return null;
            // A bare number such as `0` gets a `px` suffix so the result is still a valid length.
            out.append(CssWords.endsWithUnitChar(m) ? m : m + "px").append(' ');
        }
        // Identical color text is copied as it is, which keeps `currentcolor` usable when both
        // sides use it.
        if (x[3].equalsIgnoreCase(y[3])) return out.append(x[3]).toString();
        if (x[3].equalsIgnoreCase("currentcolor") || y[3].equalsIgnoreCase("currentcolor")) return null;
        // Colors are parsed against opaque black as the current-color fallback.
        int ca = Colors.parse(x[3], 0xFF000000), cb = Colors.parse(y[3], 0xFF000000);
        float aa = (ca >>> 24) / 255f, ab = (cb >>> 24) / 255f;
        // Channels are mixed premultiplied and then divided by the mixed alpha. From `0xFFFF0000`
        // to `0x00000000` at `p = 0.5`, alpha is 0.5 and red is `(255 + (0 - 255) × 0.5) / 0.5 =
        // 255`, so the color fades out instead of darkening.
        float alpha = aa + (ab - aa) * p;
        // A zero alpha would make the division below undefined, so it is written as `transparent`.
        if (alpha <= 0f) return out.append("transparent").toString();
        float[] rgb = new float[3];
        for (int k = 0; k < 3; k++) {
            float pa = ((ca >> (16 - 8 * k)) & 255) * aa, pb = ((cb >> (16 - 8 * k)) & 255) * ab;
            rgb[k] = (pa + (pb - pa) * p) / alpha;
        }
        return out.append("rgba(").append(Math.round(rgb[0])).append(", ")
                .append(Math.round(rgb[1])).append(", ").append(Math.round(rgb[2]))
                .append(", ").append(alpha).append(')').toString();
    }

    /** A drop-shadow's [x, y, blur, color] as unresolved strings, or null
     *  when not a shadow. */
    private static String[] shadowParts(String arg) {
        // The tokens are kept as text so their units reach `mixNumber`; the fixed 16px font sizes
        // only decide whether a token is a length.
        List<String> lengths = new ArrayList<>();
        String color = null;
        for (String t : tokens(arg)) {
            if (filterLength(t, 16, 16, UnitContext.NONE) != null) lengths.add(t);
            else if (color == null) color = t;
            else return null;
        }
        if (lengths.size() < 2 || lengths.size() > 3) return null;
        return new String[]{lengths.get(0), lengths.get(1),
                lengths.size() > 2 ? lengths.get(2) : "0px", color == null ? "currentcolor" : color};
    }

    /** One interpolated number: percentages become unitless ratios, other
     *  units must agree (or one side be unitless); null when either side does
     *  not parse. */
    static String mixNumber(String a, String b, float p) {
        // Examples: `10px` to `20px` at `p = 0.25` gives `12.5px`; `50%` to `1` at 0.5 gives
        // `0.75`; `1em` to `2px` gives null.
        String ua = unit(a), ub = unit(b);
        boolean pa = ua.equals("%"), pb = ub.equals("%");
        try {
            float x = Float.parseFloat(a.substring(0, a.length() - ua.length())) / (pa ? 100 : 1);
            float y = Float.parseFloat(b.substring(0, b.length() - ub.length())) / (pb ? 100 : 1);
            // The unit comes from whichever side has one, so `0` to `4px` at 0.5 gives `2px`.
            String unit = pa || pb ? "" : !ua.isEmpty() ? ua : ub;
            if (!pa && !pb && !ua.isEmpty() && !ub.isEmpty() && !ua.equals(ub)) return null;
            float v = x + (y - x) * p;
            // Whole results print without a fraction ("0px", not "0.0px").
            return (v == Math.rint(v) ? String.valueOf((long) v) : String.valueOf(v)) + unit;
        } catch (NumberFormatException | StringIndexOutOfBoundsException e) {
            return null;
        }
    }

    private static String unit(String v) {
        // Letters and `%` are stripped from the end, so `12.5px` gives `px`, `50%` gives `%`, and
        // `3` gives an empty string.
        int u = v.length();
        while (u > 0 && (Character.isLetter(v.charAt(u - 1)) || v.charAt(u - 1) == '%')) u--;
        return v.substring(u);
    }

    // ---- Blend compositing ----

    /** The separable blend {@code B(Cb, Cs)} for one channel in [0,1]. */
    public static float separable(Blend mode, float cb, float cs) {
        // Arguments are the backdrop channel first, then the source channel.
        return switch (mode) {
            case MULTIPLY -> cb * cs;
            case SCREEN -> cb + cs - cb * cs;
            // overlay is hard-light with the operands swapped
            case OVERLAY -> hardLight(cs, cb);
            case DARKEN -> Math.min(cb, cs);
            case LIGHTEN -> Math.max(cb, cs);
            case HARD_LIGHT -> hardLight(cb, cs);
            case DIFFERENCE -> Math.abs(cb - cs);
            case EXCLUSION -> cb + cs - 2 * cb * cs;
            // For example, `cb = 0.25` and `cs = 0.5` give `0.25 / 0.5 = 0.5`. A zero backdrop
            // stays 0 and a full source gives 1, which avoids dividing by zero.
            case COLOR_DODGE -> cb == 0 ? 0 : cs >= 1 ? 1 : Math.min(1, cb / (1 - cs));
            // For example, `cb = 0.75` and `cs = 0.5` give `1 - 0.25 / 0.5 = 0.5`. A full backdrop
            // stays 1 and a zero source gives 0.
            case COLOR_BURN -> cb >= 1 ? 1 : cs <= 0 ? 0 : 1 - Math.min(1, (1 - cb) / cs);
            case SOFT_LIGHT -> {
                if (cs <= 0.5f) yield cb - (1 - 2 * cs) * cb * (1 - cb);
                // For a dark backdrop (at most 0.25), `d` is a cubic; otherwise it is the square
                // root. Lighter sources then move `cb` towards `d`.
                float d = cb <= 0.25f ? ((16 * cb - 12) * cb + 4) * cb : (float) Math.sqrt(cb);
                yield cb + (2 * cs - 1) * (d - cb);
            }
            default -> cs; // normal, plus-lighter and the non-separable modes
        };
    }

    private static float hardLight(float cb, float cs) {
        // A light source screens with `2cs - 1`, so `cs = 0.75` screens with 0.5.
        return cs <= 0.5f ? cb * 2 * cs : separable(Blend.SCREEN, cb, 2 * cs - 1);
    }

    /** Blends the source color {@code cs} with the backdrop {@code cb} (rgb
     *  triples in [0,1]) and returns {@code B(Cb, Cs)}. */
    public static float[] blend(Blend mode, float[] cb, float[] cs) {
        // Slots 0 to 2 hold the source and 3 to 5 the backdrop, which is the layout `mix` expects.
        // The result is read from slots 6 to 8.
        float[] t = new float[9]; // [Cs rgb, Cb rgb, result rgb]
        System.arraycopy(cs, 0, t, 0, 3);
        System.arraycopy(cb, 0, t, 3, 3);
        mix(mode, t);
        return Arrays.copyOfRange(t, 6, 9);
    }

    private static void mix(Blend mode, float[] t) {
        // The non-separable modes build their result in slots 6 to 8 in two stages: `setSat`
        // writes there first, then `setLum` reads and rewrites the same slots.
        switch (mode) {
            case HUE -> { setSat(t, 0, sat(t, 3), 6); setLum(t, 6, lum(t, 3), 6); }   // SetLum(SetSat(Cs, Sat(Cb)), Lum(Cb))
            case SATURATION -> { setSat(t, 3, sat(t, 0), 6); setLum(t, 6, lum(t, 3), 6); } // SetLum(SetSat(Cb, Sat(Cs)), Lum(Cb))
            case COLOR -> setLum(t, 0, lum(t, 3), 6);                                  // SetLum(Cs, Lum(Cb))
            case LUMINOSITY -> setLum(t, 3, lum(t, 0), 6);                             // SetLum(Cb, Lum(Cs))
            default -> { // per-channel separable blend
                // Each channel is passed backdrop first, to match `separable`'s argument order.
                for (int i = 0; i < 3; i++) t[6 + i] = separable(mode, t[3 + i], t[0 + i]);
            }
        }
    }

    /**
     * These package-level forms read the triple at offset 0 of a plain RGB array.
     */
    static float lum(float[] c) { return lum(c, 0); }
    static float sat(float[] c) { return sat(c, 0); }

    /* Lum and Sat of the rgb triple starting at offset o */
    private static float lum(float[] t, int o) { return 0.3f * t[o] + 0.59f * t[o + 1] + 0.11f * t[o + 2]; }
    /**
     * Saturation is the spread between the largest and smallest channel; grey gives 0.
     */
    private static float sat(float[] t, int o) { return Math.max(t[o], Math.max(t[o + 1], t[o + 2])) - Math.min(t[o], Math.min(t[o + 1], t[o + 2])); }

    /**
     * Every channel is shifted by the same luminance difference. If a channel then falls outside
     * [0,1], all three are pulled towards the new luminance until the extreme channel sits at 0 or
     * 1, which keeps the luminance. `from` and `to` may be the same slot.
     */
    private static void setLum(float[] t, int from, float l, int to) {
        float d = l - lum(t, from);
        for (int i = 0; i < 3; i++) t[to + i] = t[from + i] + d;
        float ll = lum(t, to);
        float n = Math.min(t[to], Math.min(t[to + 1], t[to + 2])), x = Math.max(t[to], Math.max(t[to + 1], t[to + 2]));
        for (int i = to; i < to + 3; i++) {
            // `ll` is computed once before the loop, so later channels are pulled towards the same
            // luminance as earlier ones.
            if (n < 0) t[i] = ll + (t[i] - ll) * ll / (ll - n);
            if (x > 1) t[i] = ll + (t[i] - ll) * (1 - ll) / (x - ll);
        }
    }

    /**
     * The channels are ranked, then rewritten so the smallest becomes 0 and the largest becomes
     * `s`, with the middle one scaled in proportion. `from` must differ from `to`, because zeroing
     * the output first would otherwise erase the source before it is read.
     */
    private static void setSat(float[] t, int from, float s, int to) {
        int max = 0, min = 0;
        for (int i = 1; i < 3; i++) {
            if (t[from + i] > t[from + max]) max = i;
            if (t[from + i] < t[from + min]) min = i;
        }
        t[to + 2] = t[to + 1] = t[to] = 0;
        if (max == min) return; // achromatic: all channels 0
        int mid = 3 - max - min;
        // Source (0.2, 0.5, 0.8) with `s = 0.3` gives min 0, mid `(0.5 - 0.2) × 0.3 / 0.6 = 0.15`,
        // and max 0.3.
        t[to + mid] = (t[from + mid] - t[from + min]) * s / (t[from + max] - t[from + min]);
        t[to + max] = s;
    }

    /** Composites {@code src} over {@code dst} with blend {@code mode},
     *  allocating its own scratch buffer. */
    public static int composite(Blend mode, int src, int dst) {
        // A fresh scratch buffer per call; loops over many pixels should pass their own buffer to
        // the four-argument form.
        return composite(mode, src, dst, new float[9]);
    }

    /** As {@link #composite(Blend, int, int)}, with {@code t} a reusable
     *  scratch buffer of at least 9 floats. A transparent source leaves the
     *  backdrop; {@link Blend#PLUS_LIGHTER} adds channels with saturation;
     *  other modes use co = as(1-ab)Cs + as*ab*B(Cb,Cs) + (1-as)ab*Cb. */
    public static int composite(Blend mode, int src, int dst, float[] t) {
        // Example with `NORMAL`: src `0x80800000` (half-alpha red) over dst `0xFF0000FF` gives `as
        // ≈ 0.502` and `Cs` red = 1. Red comes out as about 0.502, giving 128, and blue as about
        // 0.498, giving 127. The result is `0xFF80007F`.
        int sa = src >>> 24, da = dst >>> 24;
        if (sa == 0) return dst; // transparent source: unchanged backdrop
        if (mode == Blend.PLUS_LIGHTER) { // saturating per-channel sum of source and backdrop
            // Each sum is capped at 255, so `0x80FF0000 + 0x80800000` gives alpha 255 and red 255.
            int a = Math.min(255, sa + da), r = Math.min(255, (src >> 16 & 255) + (dst >> 16 & 255));
            int g = Math.min(255, (src >> 8 & 255) + (dst >> 8 & 255)), b = Math.min(255, (src & 255) + (dst & 255));
            return a << 24 | r << 16 | g << 8 | b;
        }
        // Because `sa` is nonzero here, dividing by `as` below cannot divide by zero.
        float as = sa / 255f, ab = da / 255f;
        // Channels divided by their alpha; a transparent backdrop reads as 0.
        t[0] = ((src >> 16) & 255) / 255f / as; t[1] = ((src >> 8) & 255) / 255f / as; t[2] = (src & 255) / 255f / as; // Cs
        // The backdrop is only divided when its alpha is nonzero; otherwise it is read as black.
        t[3] = da == 0 ? 0 : ((dst >> 16) & 255) / 255f / ab; t[4] = da == 0 ? 0 : ((dst >> 8) & 255) / 255f / ab; t[5] = da == 0 ? 0 : (dst & 255) / 255f / ab; // Cb
        int m = 0; // NORMAL, or a transparent backdrop, uses the source color as B
        // `m` switches the blended term between the source color (slot 0) and the mixed result
        // (slot 6).
        if (mode != Blend.NORMAL && da != 0) { mix(mode, t); m = 6; } // B(Cb,Cs) at t+6
        // Output alpha is source-over: `as + ab(1 - as)`.
        float ao = as + ab * (1 - as);
        int out = Math.round(Math.min(1, ao) * 255) << 24;
        for (int i = 0; i < 3; i++) {
            // The three terms are source-only coverage, the overlap area carrying the blend
            // (clamped to [0,1]), and backdrop-only coverage.
            float co = as * (1 - ab) * t[0 + i] + as * ab * Math.max(0, Math.min(1, t[m + i])) + (1 - as) * ab * t[3 + i];
            // Clamp to [0, ao] before packing so a channel cannot spill into
            // its neighbor.
            out |= Math.round(Math.max(0, Math.min(ao, co)) * 255) << (16 - 8 * i);
        }
        return out;
    }

    // ---- clip-path ----

    /** The reference box named in a {@code clip-path} value:
     *  {@code margin-box}, {@code padding-box} or {@code content-box}, with
     *  {@code fill-box} mapped to {@code content-box}; otherwise
     *  {@code border-box}. */
    public static String shapeBox(String v) {
        // The first matching token wins, so `circle() padding-box` gives `padding-box`.
        // `stroke-box` and `view-box` fall through to `border-box`.
        for (String t : tokens(v))
            switch (t) {
                case "margin-box", "padding-box", "content-box" -> { return t; }
                case "fill-box" -> { return "content-box"; }
                default -> { }
            }
        return "border-box";
    }

    /** Like {@link #shapeSvg}, but the SVG's viewport grows (by at most 4096px
     *  per side) to cover a shape that overflows the element box. */
    public static String shapeSvgWide(String value, float w, float h, float fs, float root, UnitContext units) {
        // This relies on `shapeSvg` emitting exactly one ellipse, polygon or path element with
        // double-quoted attributes.
        String svg = shapeSvg(value, w, h, fs, root, units);
        if (svg == null) return null;
        // Bounds of the emitted ellipse, polygon or path.
        float l = 0, t = 0, r = w, b = h;
        String[] g;
        if ((g = CssWords.fields(svg, "\"", "<ellipse cx=\"", "\" cy=\"", "\" rx=\"", "\" ry=\"", "\"")) != null) {
            float cx = Float.parseFloat(g[0]), cy = Float.parseFloat(g[1]);
            float rx = Float.parseFloat(g[2]), ry = Float.parseFloat(g[3]);
            l = cx - rx; t = cy - ry; r = cx + rx; b = cy + ry;
        } else if ((g = CssWords.fields(svg, "\"", "<polygon points=\"", "\"")) != null) {
            // For polygons, the bounds start inverted so the first point sets all four sides.
            t = l = Float.MAX_VALUE; b = r = -Float.MAX_VALUE;
            for (String pt : CssWords.splitSpaces(g[0])) {
                String[] xy = CssWords.splitOn(pt, ',');
                float x = Float.parseFloat(xy[0]), y = Float.parseFloat(xy[1]);
                l = Math.min(l, x); r = Math.max(r, x); t = Math.min(t, y); b = Math.max(b, y);
            }
        } else if ((g = CssWords.fields(svg, "\"", "<path d=\"", "\"")) != null) {
            float[] pb = pathBounds(g[0]);
            // A path whose bounds cannot be worked out keeps the unwidened SVG.
            if (pb == null) return svg;
            l = pb[0]; t = pb[1]; r = pb[2]; b = pb[3];
        } else return svg;
        // The bounds are rounded outwards. The right and bottom edges are rounded relative to
        // `w`/`h`, so a fractional element size is kept exactly: for `w = 100.5` and `r = 120.2`,
        // the result is `100.5 + 20 = 120.5`.
        l = (float) Math.floor(l); t = (float) Math.floor(t);
        r = w + (float) Math.ceil(r - w); b = h + (float) Math.ceil(b - h);
        float pad = 4096;
        // The viewport always contains the element box and never extends more than 4096px past it
        // on any side.
        l = Math.max(Math.min(l, 0), -pad); t = Math.max(Math.min(t, 0), -pad);
        r = Math.min(Math.max(r, w), w + pad); b = Math.min(Math.max(b, h), h + pad);
        // Nothing overflowed, so the original string is returned as it is.
        if (l == 0 && t == 0 && r == w && b == h) return svg;
        // Replace the header written by svg() with a wider viewport.
        String head = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + w
                + "\" height=\"" + h + "\" viewBox=\"0 0 " + w + " " + h + "\">";
        // The header is cut by the length of a string rebuilt the same way `svg` writes it, so the
        // two formats must stay identical. For an ellipse with `cx = 50` and `rx = 80` in a
        // 100-wide box, `l = -30` and `r = 130`, so the viewBox starts at -30 and is 160 wide.
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + (r - l)
                + "\" height=\"" + (b - t)
                + "\" viewBox=\"" + l + " " + t + " " + (r - l) + " " + (b - t) + "\">"
                + svg.substring(head.length());
    }

    /** Bounds of a path's points (arcs expanded by their larger radius
     *  around the end point), or null on grammar this does not parse. */
    private static float[] pathBounds(String d) {
        float[] bb = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
        // Numbers before any command letter are read as a move.
        char cmd = 'M';
        float x = 0, y = 0, sx = 0, sy = 0;
        List<Object> toks = new ArrayList<>();
        CssWords.pathTokens(d, toks);
        for (int i = 0; i < toks.size();) {
            // A command letter only changes the current command; the numbers that follow repeat it
            // until the next letter.
            if (toks.get(i) instanceof Character c) { cmd = c; i++;
                // Close takes no numbers and moves the cursor back to the start of the current
                // subpath.
                if (c == 'Z' || c == 'z') { x = sx; y = sy; continue; } }
            int n = switch (Character.toUpperCase(cmd)) {
                case 'M', 'L', 'T' -> 2; case 'H', 'V' -> 1;
                case 'Q', 'S' -> 4; case 'C' -> 6; case 'A' -> 7; default -> 0;
            };
            // An unknown command, or too few numbers left for one repetition, makes the bounds
            // unknown.
            if (n == 0 || i + n > toks.size()) return null;
            float[] v = new float[n];
            for (int k = 0; k < n; k++)
                if (toks.get(i + k) instanceof Float f) v[k] = f; else return null;
            i += n;
            boolean rel = Character.isLowerCase(cmd);
            // Relative commands add the current point; absolute ones add zero.
            float ox = rel ? x : 0, oy = rel ? y : 0;
            switch (Character.toUpperCase(cmd)) {
                case 'H' -> x = v[0] + ox;
                case 'V' -> y = v[0] + oy;
                // An arc is bounded by a square of its larger radius around its end point, a
                // coarse box rather than the exact curve extent.
                case 'A' -> {
                    x = v[5] + ox; y = v[6] + oy;
                    float rr = Math.max(v[0], v[1]);
                    bb[0] = Math.min(bb[0], x - rr); bb[1] = Math.min(bb[1], y - rr);
                    bb[2] = Math.max(bb[2], x + rr); bb[3] = Math.max(bb[3], y + rr);
                }
                default -> { // points: x1 y1 x2 y2 ...
                    // Control points count towards the bounds too, so curves get a box that
                    // contains the control polygon.
                    for (int k = 0; k + 1 < n; k += 2) {
                        bb[0] = Math.min(bb[0], v[k] + ox); bb[1] = Math.min(bb[1], v[k + 1] + oy);
                        bb[2] = Math.max(bb[2], v[k] + ox); bb[3] = Math.max(bb[3], v[k + 1] + oy);
                    }
                    x = v[n - 2] + ox; y = v[n - 1] + oy;
                }
            }
            // Later pairs after a move are lines, so `M 0 0 10 10` bounds both points and the
            // subpath start is kept for close.
            if (Character.toUpperCase(cmd) == 'M') { sx = x; sy = y;
                cmd = rel ? 'l' : 'L'; /* further pairs after a move are lines */ }
            // Each segment's end point is always added, which covers `H` and `V` as well.
            bb[0] = Math.min(bb[0], x); bb[1] = Math.min(bb[1], y);
            bb[2] = Math.max(bb[2], x); bb[3] = Math.max(bb[3], y);
        }
        // A path with no points leaves the bounds inverted and returns null.
        return bb[0] > bb[2] ? null : bb;
    }

    /** The {@code viewBox} of an SVG string as [minX, minY, w, h], or null
     *  when it has none. */
    public static float[] viewBox(String svg) {
        // The four numbers are taken from the first `viewBox` attribute; this assumes they are
        // separated by single spaces.
        String[] g = CssWords.fields(svg, " \"", "viewBox=\"", " ", " ", " ", "\"");
        if (g == null) return null;
        return new float[]{Float.parseFloat(g[0]), Float.parseFloat(g[1]),
                Float.parseFloat(g[2]), Float.parseFloat(g[3])};
    }

    /** Builds a white-filled SVG mask of {@code w}x{@code h} for a
     *  {@code clip-path} value: a basic shape function ({@code inset},
     *  {@code rect}, {@code xywh}, {@code circle}, {@code ellipse},
     *  {@code polygon}, {@code shape}, {@code path}) or a reference-box
     *  keyword drawn as the full rectangle. Null when it does not parse. */
    public static String shapeSvg(String value, float w, float h, float fs, float root, UnitContext units) {
        // Only the first token containing a function call is used, so in `circle() padding-box`
        // the keyword is handled separately by `shapeBox`.
        String v = value.trim();
        // The first token holding a function call.
        int open = -1;
        for (String t : tokens(v))
            if (t.indexOf('(') > 0) { v = t; open = t.indexOf('('); break; }
        // A negative size skips shapes and falls through to the keyword check. A NaN size passes
        // this test.
        if (open >= 0 && v.endsWith(")") && !(w < 0) && !(h < 0)) {
            String name = v.substring(0, open).trim().toLowerCase(Locale.ROOT);
            String arg = v.substring(open + 1, v.length() - 1).trim();
            String rule = "nonzero";
            // A leading fill rule is cut off together with the comma after it, e.g. `evenodd, 0 0,
            // 10 0, 5 10` leaves the bare point list.
            if (arg.startsWith("evenodd") || arg.startsWith("nonzero")) {
                rule = arg.substring(0, 7);
                arg = CssWords.afterComma(arg.substring(7)).trim();
            }
            return switch (name) {
                case "inset" -> inset(arg, w, h, fs, root, units);
                case "rect", "xywh" -> rectShape(name, arg, w, h, fs, root, units);
                case "circle", "ellipse" ->
                    ellipse(name.equals("circle"), arg, w, h, fs, root, units);
                case "polygon" -> polygon(arg, w, h, fs, root, units, rule);
                case "shape" -> shape(arg, w, h, fs, root, units, rule);
                case "path" -> {
                    // Strip CSS escaped line breaks.
                    String d = CssWords.dropEscapedBreaks(CssWords.unquote(arg));
                    // Double quotes are removed from the path data so it cannot end the `d`
                    // attribute early.
                    yield d.isEmpty() ? null
                            : svg(w, h, "<path d=\"" + d.replace("\"", "") + "\"", rule);
                }
                default -> null;
            };
        }
        // Reference-box keywords all clip to the full w x h rectangle.
        return CssWords.in(value.trim(), "margin-box", "border-box", "padding-box", "content-box", "fill-box", "stroke-box", "view-box")
                ? svg(w, h, "<rect width=\"" + w + "\" height=\"" + h + "\"", "nonzero") : null;
    }

    /** The commands of a {@code shape()} argument, split on commas outside
     *  parentheses. */
    private static List<String> shapeCommands(String arg) {
        List<String> cmds = new ArrayList<>();
        int depth = 0, from = 0;
        for (int i = 0; i <= arg.length(); i++) {
            // A virtual trailing comma adds the last command, so `from 0 0, line to 5 5` gives two
            // commands.
            char ch = i < arg.length() ? arg.charAt(i) : ',';
            if (ch == '(') depth++;
            if (ch == ')') depth--;
            if (ch == ',' && depth == 0) {
                cmds.add(arg.substring(from, i).trim());
                from = i + 1;
            }
        }
        return cmds;
    }

    /** The {@code shape()} function: a {@code from} point followed by
     *  move/line/hline/vline/curve/smooth/arc/close commands, emitted as an
     *  SVG path; null when any command is invalid. */
    private static String shape(String arg, float w, float h, float fs, float root, UnitContext units, String rule) {
        List<String> cmds = shapeCommands(arg);
        // At least a `from` point and one more command are needed.
        if (cmds.size() < 2 || !cmds.get(0).toLowerCase(Locale.ROOT).startsWith("from ")) return null;
        StringBuilder d = new StringBuilder();
        // The text after `from ` must be a single point; its absolute numbers become the move-to.
        String start = pair(cmds.get(0).substring(5), w, h, fs, root, units);
        if (start == null) return null;
        d.append("M").append(start);
        // `cur` tracks the absolute pen position, which relative commands need for control points
        // and arc ends; `sub` is where `close` returns.
        float[] cur = nums(start), sub = cur.clone(); // cursor + subpath start for close
        for (int i = 1; i < cmds.size(); i++) {
            // Slashes get spaces around them so `a / b` control pairs split into their own tokens.
            List<String> t = new ArrayList<>(tokens(cmds.get(i).toLowerCase(Locale.ROOT).replace("/", " / ")));
            if (t.isEmpty()) return null;
            String cmd = t.remove(0);
            if (cmd.equals("close")) {
                if (!t.isEmpty()) return null;
                d.append("Z");
                cur = sub.clone(); // Z returns to the subpath start
                continue;
            }
            // Every command other than `close` needs `to` (absolute) or `by` (relative) followed
            // by at least one argument.
            if (t.isEmpty() || (!t.get(0).equals("to") && !t.get(0).equals("by"))) return null;
            boolean rel = t.remove(0).equals("by");
            if (t.isEmpty()) return null;
            float[] end;
            switch (cmd) {
                case "move", "line" -> {
                    String p = pair(String.join(" ", t), w, h, fs, root, units);
                    if (p == null) return null;
                    // The coordinates are written as given, with a lowercase command when
                    // relative, so SVG adds them to the current point itself.
                    d.append(cmd.equals("move") ? (rel ? "m" : "M") : (rel ? "l" : "L")).append(p);
                    float[] v = nums(p);
                    cur = rel ? new float[]{cur[0] + v[0], cur[1] + v[1]} : v;
                    if (cmd.equals("move")) sub = cur.clone(); // the subpath restarts
                }
                case "hline", "vline" -> { // one coordinate on the matching axis
                    if (t.size() != 1) return null;
                    boolean hz = cmd.equals("hline");
                    // A lone coordinate resolves percentages against width for `hline` and height
                    // for `vline`.
                    Float v = coord(t.get(0), hz ? w : h, fs, root, units);
                    if (v == null) return null;
                    d.append(hz ? (rel ? "h" : "H") : (rel ? "v" : "V")).append(v).append(' ');
                    // The other axis of the cursor is unchanged.
                    cur = hz ? new float[]{rel ? cur[0] + v : v, cur[1]}
                             : new float[]{cur[0], rel ? cur[1] + v : v};
                }
                case "curve", "smooth" -> {
                    int with = t.indexOf("with");
                    // The end point is everything before `with`; when there is no `with`, all the
                    // tokens are the end point.
                    String to = pair(String.join(" ", with < 0 ? t : t.subList(0, with)), w, h, fs, root, units);
                    if (to == null) return null;
                    float[] tv = nums(to);
                    end = rel ? new float[]{cur[0] + tv[0], cur[1] + tv[1]} : tv;
                    if (with < 0) { // only smooth may omit the control point
                        if (cmd.equals("curve")) return null;
                        // `T` is written with absolute coordinates even for `by`, because `end`
                        // has already been resolved.
                        d.append("T").append(end[0]).append(' ').append(end[1]).append(' ');
                        cur = end;
                        continue;
                    }
                    String ctl = String.join(" ", t.subList(with + 1, t.size()));
                    String[] c = CssWords.splitSpacedSlash(ctl);
                    // Control points are resolved to absolute positions, which is why the
                    // uppercase `S`, `C` and `Q` commands are used.
                    float[] c1 = control(c[0], rel, cur, end, w, h, fs, root, units);
                    float[] c2 = c.length > 1 ? control(c[1], rel, cur, end, w, h, fs, root, units) : null;
                    // At most two control points; if a second one is given it must resolve.
                    if (c1 == null || c.length > 2 || (c.length > 1 && c2 == null)) return null;
                    if (cmd.equals("smooth")) {
                        if (c2 != null) return null; // smooth takes one control
                        d.append("S").append(c1[0]).append(' ').append(c1[1]).append(' ');
                    } else if (c2 != null) {
                        d.append("C").append(c1[0]).append(' ').append(c1[1]).append(' ')
                         .append(c2[0]).append(' ').append(c2[1]).append(' ');
                    } else d.append("Q").append(c1[0]).append(' ').append(c1[1]).append(' ');
                    d.append(end[0]).append(' ').append(end[1]).append(' ');
                    cur = end;
                }
                case "arc" -> {
                    int of = t.indexOf("of");
                    if (of < 0) return null;
                    String to = pair(String.join(" ", t.subList(0, of)), w, h, fs, root, units);
                    if (to == null) return null;
                    List<String> rest = new ArrayList<>(t.subList(of + 1, t.size()));
                    boolean cw = false, large = false; String rot = "0";
                    List<String> radii = new ArrayList<>();
                    // Flags can come in any order among the radii, and a later flag overrides an
                    // earlier one.
                    for (int k = 0; k < rest.size(); k++) {
                        String r = rest.get(k);
                        switch (r) {
                            case "cw" -> cw = true;
                            case "ccw" -> cw = false;
                            case "large" -> large = true;
                            case "small" -> large = false;
                            case "rotate" -> {
                                if (++k >= rest.size()) return null;
                                Float a = angle(rest.get(k));
                                if (a == null) return null;
                                rot = String.valueOf((float) a);
                            }
                            default -> radii.add(r);
                        }
                    }
                    if (radii.isEmpty() || radii.size() > 2) return null;
                    // One radius resolves percentages against the normalized
                    // diagonal; two resolve against width and height.
                    float ref = (float) (Math.hypot(w, h) / Math.sqrt(2));
                    boolean two = radii.size() == 2;
                    Float rx = lp(radii.get(0), two ? w : ref, fs, root, units);
                    // With one radius, both `rx` and `ry` come from the same token.
                    Float ry = lp(radii.get(radii.size() - 1), two ? h : ref, fs, root, units);
                    if (rx == null || ry == null) return null;
                    float[] av = nums(to);
                    // The pen moves to the absolute end point while `to` is written as given,
                    // matching the lowercase `a` when relative.
                    cur = rel ? new float[]{cur[0] + av[0], cur[1] + av[1]} : av;
                    d.append(rel ? "a" : "A").append(rx).append(' ').append(ry).append(' ')
                     .append(rot).append(' ').append(large ? 1 : 0).append(' ')
                     .append(cw ? 1 : 0).append(' ').append(to);
                }
                default -> { return null; } // unknown command invalidates the whole shape
            }
        }
        return svg(w, h, "<path d=\"" + d + "\"", rule);
    }

    private static float[] nums(String pair) {
        // This relies on the `"x y "` format that `pair` returns.
        String[] a = CssWords.splitSpaces(pair.trim());
        return new float[]{Float.parseFloat(a[0]), Float.parseFloat(a[1])};
    }

    /** A control point, optionally suffixed {@code from start|end|origin};
     *  without a suffix it is relative to the start point for relative
     *  commands and absolute otherwise. */
    private static float[] control(String c, boolean rel, float[] start, float[] end,
                                   float w, float h, float fs, float root, UnitContext units) {
        String v = c.trim();
        // Without a suffix, relative commands measure from the current point and absolute ones
        // from the origin.
        float[] from = rel ? start : new float[]{0, 0};
        for (String k : new String[]{"start", "end", "origin"})
            if (v.endsWith(" from " + k)) {
                // This strips `" from "` (six characters) plus the keyword, e.g. `10px 5px from
                // end` leaves `10px 5px`.
                v = v.substring(0, v.length() - k.length() - 6);
                from = k.equals("start") ? start : k.equals("end") ? end : new float[]{0, 0};
            }
        String p = pair(v, w, h, fs, root, units);
        if (p == null) return null;
        float[] q = nums(p);
        // The returned point is always absolute.
        return new float[]{from[0] + q[0], from[1] + q[1]};
    }

    /** A two-token point, keywords accepted in either order, as
     *  {@code "x y "}; null when it does not parse. */
    private static String pair(String v, float w, float h, float fs, float root, UnitContext units) {
        List<String> t = tokens(v);
        if (t.size() != 2) return null;
        String a = t.get(0), b = t.get(1);
        // `top left` is swapped to `left top`, so each keyword resolves against the right axis.
        if (a.equals("top") || a.equals("bottom") || b.equals("left") || b.equals("right")) {
            String k = a; a = b; b = k; // put the horizontal token first
        }
        Float x = coord(a, w, fs, root, units), y = coord(b, h, fs, root, units);
        // The trailing space lets callers append the next path command straight away.
        return x == null || y == null ? null : x + " " + y + " ";
    }

    /**
     * Keywords map to 0, the full extent or half of it; anything else is a length-percentage
     * against the extent.
     */
    private static Float coord(String t, float extent, float fs, float root, UnitContext units) {
        return switch (t) {
            case "left", "top" -> 0f;
            case "right", "bottom" -> extent;
            case "center" -> extent / 2;
            default -> lp(t, extent, fs, root, units);
        };
    }

    /**
     * `shapeSvgWide` rebuilds this header character for character to find where it ends, so
     * changing the format here means changing it there too.
     */
    private static String svg(float w, float h, String shape, String rule) {
        return "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"" + w + "\" height=\"" + h
                + "\" viewBox=\"0 0 " + w + " " + h + "\">" + shape
                + " fill=\"#fff\" fill-rule=\"" + rule + "\"/></svg>";
    }

    /** A length-percentage in px: {@code %} resolves against {@code base},
     *  math functions go through {@link Length}; null when it does not
     *  parse. */
    public static Float lp(String t, float base, float fs, float root, UnitContext units) {
        // `25%` with `base = 200` gives 50. `2em` uses the font size, and `calc(...)` resolves
        // against `base`.
        t = t.trim();
        if (t.endsWith("%")) {
            Float a = amount(t);
            return a == null ? null : a * base;
        }
        Float plain = length(t, fs, root);
        if (plain != null) return plain;
        if (CssWords.startsWithMathFn(t.toLowerCase(Locale.ROOT))) {
            float v = Length.parse(t, fs, root, units).resolveOr(base, Float.NaN);
            return Float.isNaN(v) ? null : v;
        }
        return null;
    }

    // ---- inset() ----
    private static String inset(String arg, float w, float h, float fs, float root, UnitContext units) {
        // Anything after the `round` keyword becomes the corner radii passed to `box`.
        String[] parts = CssWords.splitWord(arg, "round");
        List<String> t = tokens(parts[0]);
        if (t.isEmpty() || t.size() > 4) return null;
        float[] side = new float[4]; // top right bottom left (CSS shorthand)
        for (int i = 0; i < 4; i++) {
            // Missing sides follow the CSS shorthand: one value fills all four sides, two give
            // top/bottom and left/right, and with three values the left side copies the right.
            String s = t.get(i < t.size() ? i : (i == 3 && t.size() > 1 ? 1 : i == 2 ? 0 : i == 1 ? 0 : 0));
            Float v = lp(s, i % 2 == 0 ? h : w, fs, root, units); // % of height on top/bottom
            if (v == null) return null;
            side[i] = v;
        }
        // For example, `inset(10px 20px)` in a 100x50 box gives sides 10, 20, 10, 20, so the
        // rectangle is at (20, 10) and is 60x30. Negative sizes are clamped to 0 in `box`.
        float x = side[3], y = side[0], rw = w - side[1] - side[3], rh = h - side[0] - side[2];
        return box(x, y, rw, rh, parts.length > 1 ? parts[1] : "", w, h, fs, root, units);
    }

    // ---- rect() / xywh() ----
    // rect() order is top right bottom left, where auto is the box edge;
    // xywh() is x y width height.
    private static String rectShape(String name, String arg, float w, float h, float fs, float root, UnitContext units) {
        String[] parts = CssWords.splitWord(arg, "round");
        if (parts[0].indexOf(',') >= 0) return null; // commas are invalid here
        List<String> t = tokens(parts[0]);
        if (t.size() != 4) return null;
        float[] v = new float[4]; // rect: top right bottom left | xywh: x y w h
        for (int i = 0; i < 4; i++) {
            // `auto` is only accepted by `rect()` and means that side's box edge: 0 for top and
            // left, `w` for right and `h` for bottom.
            boolean auto = t.get(i).equals("auto") && name.equals("rect");
            Float f = auto ? Float.valueOf(i == 1 ? w : i == 2 ? h : 0)
                           : lp(t.get(i), name.equals("rect") ? (i % 2 == 0 ? h : w) : (i % 2 == 0 ? w : h), fs, root, units);
            if (f == null) return null;
            v[i] = f;
        }
        String round = parts.length > 1 ? parts[1] : "";
        // `rect(10px auto 40px 5px)` gives top 10, right `w`, bottom 40, left 5, so the rectangle
        // is at (5, 10) with size `w - 5` by 30.
        return name.equals("xywh")
                ? box(v[0], v[1], v[2], v[3], round, w, h, fs, root, units)
                : box(v[3], v[0], v[1] - v[3], v[2] - v[0], round, w, h, fs, root, units);
    }

    /** A rectangle path from x/y/width/height and {@code round} radii; a
     *  corner with a zero radius on either axis is square, and the radii are
     *  scaled to fit by {@link Radii#scaleXY}. */
    private static String box(float x, float y, float rw, float rh, String round,
                              float w, float h, float fs, float root, UnitContext units) {
        // A rectangle whose size would be negative collapses to zero size instead of flipping.
        rw = Math.max(0, rw);
        rh = Math.max(0, rh);
        // Text after `/` gives separate vertical radii; without it, both axes use the same values
        // against their own basis.
        String[] halves = round.split("/");
        float[] rx = corners(tokens(halves[0]), w, fs, root, units);
        float[] ry = halves.length > 1 ? corners(tokens(halves[1]), h, fs, root, units)
                                       : corners(tokens(halves[0]), h, fs, root, units);
        if (rx == null || ry == null) return null;
        // A corner with a zero radius on either axis is made square on both axes, so a half-zero
        // radius never draws a flat arc.
        for (int i = 0; i < 4; i++) if (rx[i] == 0 || ry[i] == 0) { rx[i] = 0; ry[i] = 0; }
        // Eight values come back: four horizontal radii for top-left, top-right, bottom-right and
        // bottom-left, then the four vertical radii in the same order.
        float[] r = Radii.scaleXY(rx, ry, rw, rh);
        // The path runs clockwise from the end of the top-left curve, with each corner being
        // either an arc or a straight line.
        String d = "M" + (x + r[0]) + " " + y
                + "H" + (x + rw - r[1]) + arc(r[1], r[5], x + rw, y + r[5])
                + "V" + (y + rh - r[6]) + arc(r[2], r[6], x + rw - r[2], y + rh)
                + "H" + (x + r[3]) + arc(r[3], r[7], x, y + rh - r[7])
                + "V" + (y + r[4]) + arc(r[0], r[4], x + r[0], y) + "Z";
        return svg(w, h, "<path d=\"" + d + "\"", "nonzero");
    }

    /** Up to four corner radii expanded like the border-radius shorthand,
     *  negatives clamped to 0; all zeros when none are given, null when one
     *  does not parse. */
    public static float[] corners(List<String> rt, float base, float fs, float root, UnitContext units) {
        float[] r = new float[4];
        for (int i = 0; i < 4; i++) {
            // With no radii, all four corners stay 0.
            if (rt.isEmpty()) break;
            // Shorthand expansion: one value fills all corners, two give `a b a b`, and three give
            // `a b c b`.
            String t = rt.get(i < rt.size() ? i : (i == 3 && rt.size() > 1 ? 1 : 0));
            Float v = lp(t, base, fs, root, units);
            if (v == null) return null;
            r[i] = Math.max(0, v);
        }
        return r;
    }

    private static String arc(float rx, float ry, float x, float y) {
        // A corner with a zero radius becomes a straight line to the corner point. Sweep flag 1
        // draws the arc clockwise, matching the path's direction.
        return (rx <= 0 || ry <= 0) ? "L" + x + " " + y
                : "A" + rx + " " + ry + " 0 0 1 " + x + " " + y;
    }

    private static String ellipse(boolean circle, String arg, float w, float h,
                                  float fs, float root, UnitContext units) {
        // Padding the text with spaces finds `at` even at the very start or end. The padded index
        // is one more than the space's index in `arg`, which the substrings below correct for.
        int at = (" " + arg + " ").indexOf(" at ");
        String radii = at < 0 ? arg : arg.substring(0, Math.max(0, at - 1));
        if (at >= 0 && at + 3 > arg.length()) return null;
        String pos = at < 0 ? "" : arg.substring(at + 3);
        // The position is resolved first because `side` and `corner` measure from the center.
        float[] c = position(pos, w, h, fs, root, units);
        if (c == null) return null;
        List<String> t = tokens(radii);
        if (t.size() > (circle ? 1 : 2)) return null;
        float rx, ry;
        if (circle) {
            // A missing radius means `closest-side`.
            String s = t.isEmpty() ? "closest-side" : t.get(0);
            Float r = side(s, c[0], w, c[1], h);
            if (r == null) r = corner(s, c, w, h);
            // This line is only reached for a non-keyword radius; a percentage radius uses the box
            // diagonal divided by √2 as its basis.
            if (r == null) r = lp(s, (float) (Math.hypot(w, h) / Math.sqrt(2)), fs, root, units); // % of the normalized diagonal
            if (r == null || r < 0) return null;
            rx = ry = r;
        } else {
            String sx = t.isEmpty() ? "closest-side" : t.get(0);
            String sy = t.size() < 2 ? sx : t.get(1);
            // A NaN `cy` limits each ellipse radius to distances along its own axis.
            Float x = side(sx, c[0], w, Float.NaN, 0), y = side(sy, c[1], h, Float.NaN, 0);
            if (x == null) x = corner(sx, c, w, h);
            if (y == null) y = corner(sy, c, w, h);
            if (x == null) x = lp(sx, w, fs, root, units);
            if (y == null) y = lp(sy, h, fs, root, units);
            if (x == null || y == null || x < 0 || y < 0) return null;
            rx = x;
            ry = y;
        }
        return svg(w, h, "<ellipse cx=\"" + c[0] + "\" cy=\"" + c[1]
                + "\" rx=\"" + rx + "\" ry=\"" + ry + "\"", "nonzero");
    }

    /** closest/farthest-corner: distance from the center to the nearest or
     *  farthest corner; null for other keywords. */
    private static Float corner(String s, float[] c, float w, float h) {
        // With the center at (30, 40) in a 100x100 box: `closest-corner` gives `hypot(30, 40) =
        // 50`, and `farthest-corner` gives `hypot(70, 60) ≈ 92.2`.
        boolean near = s.equals("closest-corner");
        if (!near && !s.equals("farthest-corner")) return null;
        double dx0 = Math.abs(c[0]), dx1 = Math.abs(w - c[0]);
        double dy0 = Math.abs(c[1]), dy1 = Math.abs(h - c[1]);
        double dx = near ? Math.min(dx0, dx1) : Math.max(dx0, dx1);
        double dy = near ? Math.min(dy0, dy1) : Math.max(dy0, dy1);
        return (float) Math.hypot(dx, dy);
    }

    /** closest/farthest-side distance; with a NaN {@code cy} only the x axis
     *  counts. Null for other keywords. */
    public static Float side(String s, float cx, float w, float cy, float h) {
        // With the center at (30, 40) in a 100x100 box, `closest-side` gives 30 and
        // `farthest-side` gives 70.
        boolean near = s.equals("closest-side");
        if (!near && !s.equals("farthest-side")) return null;
        float a = Math.abs(cx), b = Math.abs(w - cx);
        float v = near ? Math.min(a, b) : Math.max(a, b);
        if (!Float.isNaN(cy)) {
            float c = Math.abs(cy), d = Math.abs(h - cy);
            v = near ? Math.min(v, Math.min(c, d)) : Math.max(v, Math.max(c, d));
        }
        return v;
    }

    /** A shape position: empty is the center, one or two keyword/length
     *  values, or the 3-4 value edge-offset form; null when invalid. */
    public static float[] position(String pos, float w, float h, float fs, float root, UnitContext units) {
        List<String> t = tokens(pos);
        // An empty position puts the center of the box.
        if (t.isEmpty()) return new float[]{w / 2, h / 2};
        if (t.size() > 4) return null;
        if (t.size() > 2) return edges(t, w, h, fs, root, units);
        String x = t.get(0), y = t.size() > 1 ? t.get(1) : "center";
        // `top left` or `center right` is swapped so the first value is horizontal; one value
        // leaves the vertical axis at `center`.
        if (x.equals("top") || x.equals("bottom") || y.equals("left") || y.equals("right")) {
            String k = x; x = y; y = k; // vertical-first order swaps the axes
        }
        // Keywords are tried first; any other token is a length-percentage on its own axis.
        Float px = keyword(x, w, "left", "right"), py = keyword(y, h, "top", "bottom");
        if (px == null) px = lp(x, w, fs, root, units);
        if (py == null) py = lp(y, h, fs, root, units);
        return px == null || py == null ? null : new float[]{px, py};
    }

    /** The 3-4 value position form: {@code <edge> [<offset>]} sets that
     *  axis's offset from the named edge, {@code center} fills a free axis. */
    private static float[] edges(List<String> t, float w, float h, float fs, float root, UnitContext units) {
        // Example: `right 10px bottom 20%` in a 200x100 box gives x = 190 and y = 80.
        Float x = null, y = null;
        boolean centerX = false, centerY = false;
        for (int i = 0; i < t.size(); i++) {
            String k = t.get(i);
            boolean horizontal = k.equals("left") || k.equals("right");
            boolean vertical = k.equals("top") || k.equals("bottom");
            if (k.equals("center")) {
                // `center` fills the horizontal axis first, then the vertical one; a third
                // `center`, or one with both axes taken, is invalid.
                if (x == null && !centerX) centerX = true;
                else if (y == null && !centerY) centerY = true;
                else return null;
            } else {
                if (!horizontal && !vertical) return null;
                float off = 0; // a missing offset is 0
                // The token after an edge keyword is its offset unless it is itself a keyword.
                if (i + 1 < t.size()
                        && !CssWords.in(t.get(i + 1), "left", "right", "top", "bottom", "center")) {
                    Float v = lp(t.get(++i), horizontal ? w : h, fs, root, units);
                    if (v == null) return null;
                    off = v;
                }
                if (horizontal) {
                    // Naming the same axis twice makes the position invalid.
                    if (x != null) return null;
                    x = k.equals("left") ? off : w - off;
                } else {
                    if (y != null) return null;
                    y = k.equals("top") ? off : h - off;
                }
            }
        }
        // An axis that was never set defaults to the middle of the box.
        return new float[]{x != null ? x : w / 2, y != null ? y : h / 2};
    }

    /**
     * `start` maps to 0, `end` to the full size and `center` to half; other tokens give null, so
     * `lp` is tried next.
     */
    private static Float keyword(String s, float size, String start, String end) {
        if (s.equals(start)) return 0f;
        if (s.equals(end)) return size;
        return s.equals("center") ? size / 2 : null;
    }

    // ---- polygon() ----

    /** A polygon from length-percentage pairs; an optional leading
     *  {@code round <length>} (no percentage) rounds its corners when it has
     *  at least three points. */
    private static String polygon(String arg, float w, float h, float fs, float root, UnitContext units, String rule) {
        float round = 0;
        // `round` must be followed by whitespace and its radius must be ended by a comma before
        // the points.
        if (arg.startsWith("round") && arg.length() > 5 && Character.isWhitespace(arg.charAt(5))) {
            int comma = arg.indexOf(',');
            if (comma < 0) return null;
            // The basis is 0 because percentages are refused right after; math functions can still
            // resolve.
            Float r = lp(arg.substring(5, comma).trim(), 0, fs, root, units);
            if (r == null || r < 0 || arg.substring(5, comma).trim().endsWith("%")) return null;
            round = r;
            arg = arg.substring(comma + 1).trim();
        }
        List<float[]> pts = new ArrayList<>();
        // The points are separated by commas, and each point must be exactly two
        // length-percentages.
        for (String pair : CssWords.splitOn(arg, ',')) {
            List<String> t = tokens(pair);
            if (t.size() != 2) return null;
            Float x = lp(t.get(0), w, fs, root, units), y = lp(t.get(1), h, fs, root, units);
            if (x == null || y == null) return null;
            pts.add(new float[]{x, y});
        }
        // Without a radius, or with fewer than three points, a plain `polygon` element is written.
        if (round <= 0 || pts.size() < 3)
            return svg(w, h, "<polygon points=\""
                    + pts.stream().map(p -> p[0] + "," + p[1]).reduce((a, b) -> a + " " + b)
                    .orElse("") + "\"", rule);
        return svg(w, h, "<path d=\"" + roundedPolygon(pts, round) + "\"", rule);
    }

    /** A closed path through the points with each corner replaced by an arc
     *  of the given radius; zero-length or collinear corners stay sharp. */
    private static String roundedPolygon(List<float[]> pts, float radius) {
        // For each vertex, `u` points back along the incoming edge and `v` along the outgoing one.
        int n = pts.size();
        StringBuilder d = new StringBuilder();
        for (int i = 0; i < n; i++) {
            float[] a = pts.get((i + n - 1) % n), p = pts.get(i), b = pts.get((i + 1) % n);
            double ux = a[0] - p[0], uy = a[1] - p[1], vx = b[0] - p[0], vy = b[1] - p[1];
            double lu = Math.hypot(ux, uy), lv = Math.hypot(vx, vy);
            // The sign of the cross product gives the turn direction and later picks the arc's
            // sweep flag.
            double cross = (p[0] - a[0]) * (b[1] - p[1]) - (p[1] - a[1]) * (b[0] - p[0]);
            if (lu == 0 || lv == 0 || Math.abs(cross) < 1e-9) { // degenerate corner: plain vertex
                d.append(i == 0 ? 'M' : 'L').append(p[0]).append(' ').append(p[1]);
                continue;
            }
            ux /= lu; uy /= lu; vx /= lv; vy /= lv;
            // `theta` is the inside angle between the two edges. For a right angle with radius 10,
            // `tan(45°) = 1`, so the arc starts 10px along each edge; a radius that needs more
            // than half the shorter edge is cut down.
            double theta = Math.acos(Math.max(-1, Math.min(1, ux * vx + uy * vy)));
            double tan = Math.tan(theta / 2);
            // The tangent distance is capped at half the shorter edge, which
            // shrinks the arc radius to match.
            double t = Math.min(radius / tan, Math.min(lu, lv) / 2), r = t * tan;
            d.append(i == 0 ? 'M' : 'L').append((float) (p[0] + ux * t)).append(' ').append((float) (p[1] + uy * t));
            // Left and right turns get opposite sweep flags, so the arc always bulges towards the
            // corner it replaces.
            d.append('A').append((float) r).append(' ').append((float) r).append(" 0 0 ")
             .append(cross > 0 ? 1 : 0).append(' ').append((float) (p[0] + vx * t)).append(' ').append((float) (p[1] + vy * t));
        }
        // The closing `Z` links the last corner's arc back to the first corner's entry point.
        return d.append('Z').toString();
    }
}
