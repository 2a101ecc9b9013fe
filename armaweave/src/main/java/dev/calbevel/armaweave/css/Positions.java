/*
 * Turns position and image-size values into offsets and dimensions for a box. split sorts the
 * words into a horizontal string and a vertical string. axis then turns each string into an offset
 * against the free space on its axis, through len, which parses with Length. The size overloads
 * derive a ratio only when both intrinsic dimensions are positive, and they hand off to
 * defaultSize when both requested dimensions are auto. The class keeps no mutable state.
 */
package dev.calbevel.armaweave.css;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Parsing the CSS {@code <position>} grammar and positioning geometry. A position value is an optionally
 * {@code top}/{@code bottom} and {@code left}/{@code right} keyword pair, with {@code center} filling the
 * axis it names alone, or two length-percentage offsets where a percentage is measured against the free
 * space along its axis, so that {@code 100%}/{@code 100%} lands the element on the far edges. Image size
 * resolves the same way, including {@code cover}/{@code contain} against the image's aspect ratio (ratio
 * {@code <= 0} meaning no intrinsic ratio, in which case both fill the box).
 */
public final class Positions {
    /**
     * center is in neither set, so it can stand on either axis, and the split logic never treats
     * it as a fixed side.
     */
    private static final Set<String> X = Set.of("left", "right");
    private static final Set<String> Y = Set.of("top", "bottom");

    private Positions() {
    }

    /** True for a position keyword or a word that starts like a length or {@code calc()}. */
    public static boolean word(String w) {
        if (w.equals("center") || X.contains(w) || Y.contains(w)) {
            return true;
        }
        // An empty word becomes a space so that charAt is never called on it, which leaves
        // Calc.isCalc to decide the result.
        char c = w.isEmpty() ? ' ' : w.charAt(0);
        return (Character.isDigit(c) || c == '.' || c == '-' || c == '+' || Calc.isCalc(w));
    }

    /**
     * Splits a position value into the horizontal and vertical words, each involving only its own axis, so
     * they can be resolved independently. Handles two values whatever their order, three and four values
     * where a keyword may take an offset (for example {@code right 10px bottom 20px}), and a lone value,
     * which fixes the axis it gives and centres the other.
     */
    public static String[] split(List<String> words) {
        int n = words.size();
        if (n == 0 || n > 4) {
            throw new IllegalArgumentException("one to four position values");
        }
        if (n == 1) {
            String a = words.get(0);
            // Only top or bottom alone goes to the vertical slot, so "10px" gives {"10px",
            // "center"} and "top" gives {"center", "top"}.
            return Y.contains(a) ? new String[]{"center", a} : new String[]{a, "center"};
        }
        if (n == 2) {
            String a = words.get(0);
            String b = words.get(1);
            // The pair keeps its order unless the first word is vertical or the second is
            // horizontal. For example, "center right" becomes {"right", "center"}.
            if (!Y.contains(a) && !X.contains(b)) {
                return new String[]{a, b};
            }
            // Two edges of the same axis cannot be split across both axes, so the value is
            // rejected instead of swapped.
            if (Y.contains(b) && Y.contains(a) || X.contains(a) && X.contains(b)) {
                throw new IllegalArgumentException("two edges on one axis");
            }
            return new String[]{b, a};
        }
        // General case: a bare keyword starts an edge group, an offset joins the group its edge opened.
        List<String> groups = new ArrayList<>();
        for (String w : words) {
            boolean edge = w.equals("center") || X.contains(w) || Y.contains(w);
            // "right 10px bottom 20px" gives the groups "right 10px" and "bottom 20px". An offset
            // that comes before any keyword opens its own group.
            if (edge || groups.isEmpty()) {
                groups.add(w);
            } else {
                groups.set(groups.size() - 1, groups.get(groups.size() - 1) + " " + w);
            }
        }
        if (groups.size() != 2) {
            throw new IllegalArgumentException("two edges expected");
        }
        String a = groups.get(0);
        String b = groups.get(1);
        String ka = a.split(" ")[0];
        String kb = b.split(" ")[0];
        // The first word of each group decides the swap, so "bottom 20px right 10px" becomes
        // {"right 10px", "bottom 20px"}.
        if (Y.contains(ka) || X.contains(kb)) {
            return new String[]{b, a};
        }
        return new String[]{a, b};
    }

    /** The offset along one axis for a word describing it, against the free space on that axis. */
    public static float axis(String value, float free, float fontSize, UnitContext units) {
        List<String> w = Length.words(value.trim().toLowerCase());
        if (w.size() >= 2) {
            float off = len(w.get(1), free, fontSize, units);
            // Far edges count back from the free space: with free 200, "right 10px" gives 190.
            return w.get(0).equals("right") || w.get(0).equals("bottom") ? free - off : off;
        }
        return switch (w.get(0)) {
            case "left", "top" -> 0f;
            case "right", "bottom" -> free;
            case "center" -> free / 2f;
            // A bare length is measured from the near edge, so with free 200, "50%" gives 100.
            default -> len(w.get(0), free, fontSize, units);
        };
    }

    private static float len(String w, float base, float fontSize, UnitContext units) {
        // The font size fills both font-relative arguments, and the axis extent is passed to
        // resolveOr along with 0.
        return Length.parse(w, fontSize, fontSize, units).resolveOr(base, 0f);
    }

    /** Resolves an image size word for an image of the given intrinsic size in a box. */
    public static float[] size(String value, float iw, float ih, float aw, float ah, float fontSize, UnitContext units) {
        // Without two positive intrinsic dimensions, all three values become NaN, and since NaN >
        // 0 is false, no ratio is used.
        boolean has = iw > 0 && ih > 0;
        return size(value, has ? iw : Float.NaN, has ? ih : Float.NaN, has ? iw / ih : Float.NaN, aw, ah, fontSize, units);
    }

    /** Resolves an image size word given the image's intrinsic width, height, and aspect ratio. */
    public static float[] size(String value, float iw, float ih, float ratio, float aw, float ah, float fontSize, UnitContext units) {
        String v = value.trim().toLowerCase();
        boolean hasRatio = ratio > 0;
        if (v.equals("cover") || v.equals("contain")) {
            if (hasRatio) {
                // For a 400x200 box and ratio 1, wider is true, so contain gives 200x200 and cover
                // gives 400x400.
                boolean wider = aw / ah > ratio;
                boolean fitHeight = v.equals("contain") ? wider : !wider;
                return fitHeight ? new float[]{ah * ratio, ah} : new float[]{aw, aw / ratio};
            }
            return new float[]{aw, ah};
        }
        List<String> w = Length.words(v);
        // Missing words count as auto, so "50%" sets the width from aw and leaves the height auto.
        String a = w.isEmpty() ? "auto" : w.get(0);
        String b = w.size() > 1 ? w.get(1) : "auto";
        float tw = a.equals("auto") ? Float.NaN : len(a, aw, fontSize, units);
        float th = b.equals("auto") ? Float.NaN : len(b, ah, fontSize, units);
        if (Float.isNaN(tw) && Float.isNaN(th)) {
            return defaultSize(iw, ih, ratio, aw, ah);
        }
        if (Float.isNaN(tw)) {
            // With ratio 2 and a height of 100, the width becomes 200. Without a ratio, the
            // intrinsic width is used, and failing that the box width.
            tw = hasRatio ? th * ratio : (!Float.isNaN(iw) ? iw : aw);
        }
        if (Float.isNaN(th)) {
            th = hasRatio ? tw / ratio : (!Float.isNaN(ih) ? ih : ah);
        }
        // Negative lengths are clamped to zero.
        return new float[]{Math.max(0, tw), Math.max(0, th)};
    }

    /** Resolves the default {@code auto} size from the image's intrinsic size and the drawing area. */
    private static float[] defaultSize(float iw, float ih, float ratio, float aw, float ah) {
        boolean w = !Float.isNaN(iw);
        boolean h = !Float.isNaN(ih);
        if (w && h) {
            return new float[]{iw, ih};
        }
        if (ratio > 0) {
            if (w) {
                return new float[]{iw, iw / ratio};
            }
            if (h) {
                return new float[]{ih * ratio, ih};
            }
            // With a ratio but no intrinsic dimension, the image fits inside the box in the same
            // way as contain.
            return aw / ah > ratio ? new float[]{ah * ratio, ah} : new float[]{aw, aw / ratio};
        }
        // Without a ratio, each missing intrinsic dimension takes the box's value for that axis.
        return new float[]{w ? iw : aw, h ? ih : ah};
    }
}
