/*
 * Rewrites string-valued property slots of a Style, turning lengths in font-relative,
 * element-relative and viewport units (and, for gradients, most other units) into px numbers
 * worked out from the element. Each pass looks a property up with Slots.id and skips absent or
 * too-short slots. It then hands the text to CssWords.swapUnits with a unit list and a callback,
 * which returns px text, or null to leave the token as written. fontUnitsToPx chains the
 * clip-path, grid track and transform passes, while viewportUnitsToPx and gradientsToPx are
 * separate entry points. clipUnitsToPx and gradientsToPx refresh s.units with the element's font
 * data and call lengthModes before parsing.
 */
package dev.calbevel.armaweave.css;

import java.util.Locale;

final class StyleUnits {
    private StyleUnits() {}

    /**
     * Units folded in clip-path: unlike FONT_UNITS this list includes rem, and each token goes
     * through Length.parse rather than a per-unit factor.
     */
    private static final String[] CLIP_FONT_UNITS = {"rem", "ex", "ch", "cap", "ic"};
    //@formatter:off
    private static final String[] TRACK_PROPS = {"grid-template-columns", "grid-template-rows", "grid-auto-columns", "grid-auto-rows"};
    private static final String[] FONT_UNITS = {"ex", "ch", "cap", "ic"};
    
    /**
     * A token that Length.parse can't bring to px makes the callback return null, so it stays as
     * written.
     */
    static void clipUnitsToPx(Style s, float root) {
        final int cp = Slots.id("clip-path");
        // Returns before touching the element metrics when there is no clip-path slot, no value,
        // or a value of three characters or fewer.
        if (cp < 0 || s.slots[cp] == null || s.slots[cp].length() <= 3) return;
        s.units.element(s.fontFamily, s.fontWeight, s.italic, s.lineHeight, s.rootLineHeight, s.rootFamily);
        s.lengthModes();
        s.slots[cp] = CssWords.swapUnits(s.slots[cp], CLIP_FONT_UNITS, false, false, (num, unit) -> {
            final Length l = Length.parse(num + unit, s.emSize(), s.fontSize, root, s.units);
            // The float is appended as is, so a whole result such as 16 is written 16.0px.
            return l.unit() != Length.Unit.PX ? null : l.value() + "px";
        });
    }
    
    /**
     * Font-relative units to px: the clip-path, the grid track lists and the transform properties,
     * all against the element's own font metrics.
     */
    //@formatter:on
    static void fontUnitsToPx(Style s, float root) {
        clipUnitsToPx(s, root);
        for (String name : TRACK_PROPS) {
            final int id = Slots.id(name);
            // Slots shorter than three characters can't hold a number and a unit, so they are
            // skipped.
            if (id < 0 || s.slots[id] == null || s.slots[id].length() < 3) continue;
            // Each track token is scaled directly, with no Length.parse: 2ch becomes 2 times the
            // px per ch from Length.fontUnitPx, written in Java float text such as 16.0px.
            s.slots[id] = CssWords.swapUnits(s.slots[id], FONT_UNITS, false, false,
                    (num, unit) -> Float.parseFloat(num) * Length.fontUnitPx(unit, s.fontSize, s.units) + "px");
        }
        // Element-relative lengths inside transforms get the same rewrite.
        transformUnitsToPx(s, root);
    }
    //@formatter:on

    //@formatter:off
    private static final String[] TRANSFORM_PROPS = {"transform", "translate", "transform-origin", "perspective", "perspective-origin"};
    /**
     * Wider than FONT_UNITS: the root-relative forms and lh and rlh are folded here too.
     */
    private static final String[] ELEMENT_UNITS = {"ex", "ch", "cap", "ic", "rex", "rch", "rcap", "ric", "lh", "rlh"};
    //@formatter:on

    /**
     * Element-relative lengths to px in transforms, against the element's own font metrics. A token that
     * doesn't resolve to px is left as written.
     */
    private static void transformUnitsToPx(Style s, float root) {
        for (String name : TRANSFORM_PROPS) {
            final int id = Slots.id(name);
            if (id < 0 || s.slots[id] == null || s.slots[id].length() < 3) continue;
            s.slots[id] = CssWords.swapUnits(s.slots[id], ELEMENT_UNITS, false, false, (num, unit) -> {
                final Length l = Length.parse(num + unit, s.emSize(), s.fontSize, root, s.units);
                // Whole results drop the fraction: 12.0 is written 12px and 12.5 stays 12.5px, and
                // the long cast only tests for wholeness.
                return l.unit() != Length.Unit.PX ? null
                        : (l.value() == (long) l.value() ? Long.toString((long) l.value())
                                : Float.toString(l.value())) + "px";
            });
        }
    }

    //@formatter:off
    /** Properties whose viewport units are resolved to px per element. */
    private static final String[] VIEWPORT_PROPS = {"transform", "translate", "transform-origin", "perspective", "perspective-origin", "clip-path", "filter", "backdrop-filter", "shape-outside", "box-shadow"};
    //@formatter:on
    private static final String[] VIEWPORT_UNITS = viewportUnits();

    /**
     * Builds 24 names, four prefixes times six axes, in the order vw, vh, vi, vb, vmin, vmax, svw
     * and so on up to dvmax; the array size must grow with either list or the fill overflows it.
     */
    private static String[] viewportUnits() {
        final String[] out = new String[24];
        int n = 0;
        for (String pre : new String[]{"", "s", "l", "d"})
            for (String axis : new String[]{"w", "h", "i", "b", "min", "max"}) out[n++] = pre + "v" + axis;
        return out;
    }

    /**
     * Folds every viewport unit token in a {@link #VIEWPORT_PROPS} value to px against the element's units;
     * tokens the viewport can't resolve are left as written.
     */
    static void viewportUnitsToPx(Style s) {
        for (String name : VIEWPORT_PROPS) {
            final int id = Slots.id(name);
            if (id < 0 || s.slots[id] == null || s.slots[id].length() < 3) continue;
            s.slots[id] = CssWords.swapUnits(s.slots[id], VIEWPORT_UNITS, false, false, (num, unit) -> {
                // The unit is lowercased before the lookup, and a NaN from Length.viewportPx marks
                // a unit the viewport can't resolve, so returning null keeps that token.
                final float v = Length.viewportPx(Float.parseFloat(num), unit.toLowerCase(Locale.ROOT), s.units);
                return Float.isNaN(v) ? null : (v == (long) v ? Long.toString((long) v) : Float.toString(v)) + "px";
            });
        }
    }

    //@formatter:off
    private static final String[] GRADIENT_PROPS = {"background-image", "mask-image", "border-image-source", "list-style-image"};
    private static final String[] GRADIENT_UNITS = {"em", "ex", "ch", "cap", "ic", "rem", "rex", "rch", "rcap", "ric", "lh", "rlh", "vw", "vh", "vi", "vb", "vmin", "vmax", "svw", "svh", "svi", "svb", "svmin", "svmax", "lvw", "lvh", "lvi", "lvb", "lvmin", "lvmax", "dvw", "dvh", "dvi", "dvb", "dvmin", "dvmax", "cqw", "cqh", "cqi", "cqb", "cqmin", "cqmax", "cm", "mm", "in", "pt", "pc", "q"};
    
    /**
     * Gradient lengths to px, and {@code currentColor} to the element's computed {@code color}. Only values
     * containing a gradient and no url() or quoted string are rewritten.
     */
    //@formatter:on
    static void gradientsToPx(Style s, float root) {
        // The metrics are prepared before any slot is checked, because em, lh and the other font
        // units in the gradient list depend on them.
        s.units.element(s.fontFamily, s.fontWeight, s.italic, s.lineHeight, s.rootLineHeight, s.rootFamily);
        s.lengthModes();
        for (String name : GRADIENT_PROPS) {
            final int id = Slots.id(name);
            if (id < 0 || s.slots[id] == null || !s.slots[id].contains("gradient(")) continue;
            String v = s.slots[id];
            // Values with url() or a quoted string are skipped entirely, so unit-like text inside
            // a path or a string is never rewritten.
            if (v.contains("url(") || v.indexOf('"') >= 0 || v.indexOf('\'') >= 0) continue;
            v = CssWords.swapUnits(v, GRADIENT_UNITS, true, true, (num, unit) -> {
                final Length l = Length.parse(num + unit, s.emSize(), s.fontSize, root, s.units);
                if (l.unit() != Length.Unit.PX) return null;
                final float px = l.value();
                return (px == (long) px ? Long.toString((long) px) : Float.toString(px)) + "px";
            });
            // The gate excludes url()/strings: a currentcolor there would be text, not the color.
            if (v.toLowerCase().contains("currentcolor")) {
                // Channels with alpha, so a translucent color keeps it.
                final String rgb = "rgb(" + ((s.color >> 16) & 0xff) + " " + ((s.color >> 8) & 0xff) + " "
                        + (s.color & 0xff) + " / " + ((s.color >>> 24) / 255f) + ")";
                // s.color is read as ARGB, so 0x80FF0000 gives rgb(255 0 0 / 0.5019608).
                v = CssWords.replaceWord(v, "currentcolor", rgb);
            }
            s.slots[id] = v;
        }
    }
}
