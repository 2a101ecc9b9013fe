/*
 * Answers used-value reads for one laid-out box. apply first asks the style's motion for a value
 * running at the captured time; failing that, it sends layout-dependent properties to helpers that
 * read the box's geometry, its parent chain and the viewport size given at construction. The
 * helpers share the box, its style and the Length parsing in length. gap calls margin so that
 * absolute offsets are measured from the margin edge. Any property not handled yields null.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.ComputedValues;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Numbers;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.Transforms;

import java.util.Set;
import java.util.function.Function;

/**
 * Resolves a property's used value for one laid-out box, one read at a time.
 *
 * <p>Resolution order: a running transition or animation wins; otherwise a layout-dependent
 * property is resolved against the laid-out box (a block's resolved width, a relative inset's
 * resolved offset); otherwise the result is `null`.
 */
final class UsedValues implements Function<String, String> {

    /**
     * Tags treated as replaced. An inline box with one of these tags, unless it shows alt text,
     * still reports a width and height.
     */
    private static final Set<String> REPLACED =
            Set.of("img", "video", "canvas", "svg", "iframe", "embed", "object", "audio", "input",
                    "select", "textarea", "meter", "progress", "math");

    /**
     * Sides are indexed 0 to 3 in top, right, bottom, left order, and every side argument below
     * uses these indices. Even indices are vertical sides and odd ones horizontal, and (side + 2)
     * % 4 is the opposite side.
     */
    private static final String[] SIDES = {"top", "right", "bottom", "left"};

    private final Box box;
    private final Style style;
    private final float viewW;
    private final float viewH;
    /**
     * Passed to motion.read, so every read from one instance sees the same animation moment.
     */
    private final long now;

    UsedValues(Box box, float viewW, float viewH, long now) {
        this.box = box;
        this.style = box.style;
        this.viewW = viewW;
        this.viewH = viewH;
        this.now = now;
    }

    @Override
    public String apply(String name) {
        // A running value wins even for properties that do not depend on layout, and it is
        // resolved against the box's width and height.
        var running = style.motion == null ? null : style.motion.read(name, now);
        if (running != null) {
            return ComputedValues.animated(style, name, running, box.w, box.h);
        }
        // Hidden boxes and display: contents boxes report no used value here.
        if (!ComputedValues.dependsOnLayout(name) || style.isNone()
                || style.display == Display.CONTENTS) {
            return null;
        }

        return switch (name) {
            case "width", "height" -> size(name.equals("width"));
            case "line-height" -> lineHeight();
            // A transform of none reads back as null; otherwise it is resolved against the box's
            // width and height.
            case "transform" -> style.get("transform").trim().equalsIgnoreCase("none") ? null
                                                                                               : ComputedValues.transform(style,
                                                                                                                          box.w,
                                                                                                                          box.h);
            case "transform-origin", "perspective-origin" -> {
                var value = style.get(name);
                if (value == null || value.isBlank()) {
                    yield null;
                }

                var o = Transforms.origin(value, box.w, box.h, style.fontSize,
                                          style.units());
                if (o == null) {
                    yield null;
                }

                // The third component is appended only when present and non-zero, so a flat origin
                // reads back as two px values.
                yield ComputedValues.px(o[0]) + " " + ComputedValues.px(o[1]) + (o.length > 2 && o[2] != 0D
                                                                      ? " " + ComputedValues.px(o[2]) : "");
            }
            case "grid-template-columns", "grid-template-rows" ->
                    GridResolved.value(box, name.endsWith("columns"));
            // Automatic minimum sizing reads back as a resolved 0 outside flex and grid containers.
            case "min-width", "min-height" ->
                    style.get(name).trim().equalsIgnoreCase("auto") &&
                    (box.parent == null ||
                            (!box.parent.style.isFlex() && !box.parent.style.isGrid())) ? "0px" : null;
            // Any other name is tried as a margin, padding or inset side, and yields null if none
            // matches.
            default -> marginPaddingInset(name);
        };
    }

    private String marginPaddingInset(String name) {
        // Matching builds each side's candidate names in turn, so margin-right maps to index 1 and
        // bottom to index 2.
        for (var i = 0; i < 4; i++) {
            if (name.equals("margin-" + SIDES[i])) {
                return ComputedValues.px(margin(i));
            }
            if (name.equals("padding-" + SIDES[i])) {
                return ComputedValues.px(box.pad(i));
            }
            if (name.equals(SIDES[i])) {
                return inset(i);
            }
        }

        return null;
    }

    private Length length(String property) {
        return Length.parse(style.get(property), style.fontSize, style.rootFontSize(),
                            style.units());
    }

    /**
     * Used width/height, honouring box-sizing; null for non-replaced inline boxes and for table
     * columns and column groups.
     */
    private String size(boolean horizontal) {
        // Non-replaced inline boxes, and replaced ones falling back to alt text, have no used
        // size.
        if (style.display == Display.INLINE && (!REPLACED.contains(box.tag) || box.showsAlt)) {
            return null;
        }
        if (style.isTableColumn() || style.isColumnGroup()) {
            return null;
        }

        // box.w and box.h are treated as border-box sizes; content-box sizing subtracts the
        // insets, e.g. width 120 with insetX 20 gives 100px.
        var borderBox = !style.contentBox;
        if (horizontal) {
            return ComputedValues.px(borderBox ? box.w : box.w - box.insetX());
        }

        // An auto-height root in flow 0 reports its laid-out content height plus its insets.
        var h = box.h;
        // flowContentHeight is used when it is not NaN, otherwise contentHeight.
        if (box.inst().root && length("height").isAuto() && style.phys().flow == 0) {
            h = (Float.isNaN(box.flowContentHeight) ? box.contentHeight : box.flowContentHeight) + box.insetY();
        }
        return ComputedValues.px(borderBox ? h : h - box.insetY());
    }

    /**
     * Used `line-height`: `normal` gives null; a percentage or a unitless multiplier resolves
     * against the font size; a px length gives that length; anything else gives null.
     */
    private String lineHeight() {
        if (style.lineHeightNormal) {
            return null;
        }

        var v = style.get("line-height").trim();
        // A percentage scales the font size, e.g. 150% at font size 16 gives 24px; a unitless 1.5
        // gives the same.
        if (v.endsWith("%")) {
            return ComputedValues.px(Double.parseDouble(v.substring(0, v.length() - 1)) / 100D *
                                     style.fontSize);
        }
        if (Numbers.isNumber(v)) {
            return ComputedValues.px(Double.parseDouble(v) * style.fontSize);
        }

        var l = Length.parse(v, style.fontSize, style.rootFontSize(), style.units());
        // Lengths in any unit other than px yield null.
        return l != null && l.unit() == Length.Unit.PX ? ComputedValues.px(l.value()) : null;
    }

    /** The box's padding base for percentage resolution, 0 when unset. */
    private float base() {
        // NaN marks an unset base.
        return Float.isNaN(box.padBase) ? 0f : box.padBase;
    }

    /** Used margin: a specified length resolves against the padding base; `auto` is derived below. */
    private float margin(int side) {
        var m = length("margin-" + SIDES[side]);
        // A specified margin resolves through resolveOr against the padding base, with 0 as the
        // fallback.
        if (m != null && !m.isAuto()) {
            return m.resolveOr(base(), 0f);
        }

        // An auto horizontal margin of an in-flow block reads back as the space it takes up
        // inside the parent's content box; elsewhere it reads back as 0.
        if (side % 2 != 0 && box.parent != null) {
            var p = box.parent;
            if (p.style.isFlex() || p.style.isGrid() || style.absolute || style.floating) {
                return 0f;
            }

            // room is the parent's content width, and left is the box's offset from the parent's
            // content-left edge. For example, room 500, left 100 and width 300 give a left margin
            // of 100 and a right margin of 100. Negative results are clamped to 0.
            var room = p.w - p.insetX();
            var left = box.x - p.contentLeft();
            return side == 3 ? Math.max(0f, left) : Math.max(0f, room - left - box.w);
        }

        return 0f;
    }

    /**
     * Used position offsets: a relatively positioned box resolves a side against its parent's
     * content size, an `auto` side taking the negated opposite side; an absolutely or fixed
     * positioned box reports the gap between its margin box and the containing block's edge.
     */
    private String inset(int side) {
        // Only positioned boxes report offsets.
        if (!style.positioned) {
            return null;
        }

        var name = SIDES[side];
        var vertical = side % 2 == 0;
        if (style.absolute || style.fixed) {
            return ComputedValues.px(gap(side));
        }

        var p = box.parent;
        // Vertical sides resolve against the parent's content height and horizontal ones against
        // its content width; with no parent the base is 0.
        var of = p == null ? 0f : vertical ? p.h - p.insetY() : p.w - p.insetX();
        var l = length(name);
        if (l != null && !l.isAuto()) {
            return ComputedValues.px(l.resolveOr(of, 0f));
        }

        // An auto side mirrors the opposite side negated: top auto with bottom 10px reads -10px.
        // When both sides are auto, the result is 0.
        var opposite = length(SIDES[(side + 2) % 4]);
        return ComputedValues.px(opposite == null || opposite.isAuto() ? 0D : -opposite.resolveOr(of, 0f));
    }

    /** The gap on `side` between the box's margin edge and its containing block's padding box. */
    private float gap(int side) {
        // cb stays null for fixed boxes, and when no positioned or transformed element ancestor
        // exists, which selects the root/viewport block below.
        Box cb = null;
        if (!style.fixed) {
            for (var p = box.parent; p != null; p = p.parent) {
                if (p.kind == Box.Kind.ELEMENT && p.source != null &&
                    (p.style.positioned || p.style.transformed)) {
                    cb = p;
                    break;
                }
            }
        }

        float x = box.x, y = box.y;
        // Ancestor offsets are summed up to but excluding cb, so x and y end up relative to cb's
        // origin, or to the root when cb is null.
        for (var p = box.parent; p != null && p != cb; p = p.parent) {
            x += p.x;
            y += p.y;
        }

        float cx, cy, cw, ch;
        if (cb != null) {
            cx = cb.border(3);
            cy = cb.border(0);
            cw = cb.w - cb.border(1) - cb.border(3); // the padding box
            ch = cb.h - cb.border(0) - cb.border(2);
        } else {
            var root = box;
            while (root.parent != null) {
                root = root.parent;
            }

            cx = 0f;
            cy = 0f;
            // Fixed boxes use the viewport width, others the root box's width; the height is the
            // viewport height either way.
            cw = style.fixed ? viewW : root.w;
            ch = viewH;
        }

        return switch (side) {
            // Each side is the distance from the margin edge to the matching containing-block
            // edge. For example, on the right, cx 0, cw 800, x 100, w 200 and margin 10 give 490.
            case 0 -> y - margin(0) - cy;
            case 1 -> (cx + cw) - (x + box.w + margin(1));
            case 2 -> (cy + ch) - (y + box.h + margin(2));
            default -> x - margin(3) - cx;
        };
    }
}
