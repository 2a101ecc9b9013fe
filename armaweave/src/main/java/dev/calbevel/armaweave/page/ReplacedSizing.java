/*
 * Works out the aspect ratios and natural sizes that layout uses for replaced boxes: pictures,
 * canvas-like boxes and svg elements. A ratio from style or from svg attributes comes first, then
 * intrinsic picture data that goes through density, zoom, viewBox and marker rules. Every picture
 * lookup records that layout depends on that source. When lay.space.frame is not 0, widths and
 * heights are swapped and ratios inverted, so callers always get values in frame axes. The static
 * helpers that decide when grid items keep a ratio or a natural size at start alignment need no
 * layout state.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Align;
import dev.calbevel.armaweave.css.Numbers;
import dev.calbevel.armaweave.css.Positions;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.image.Svg;
import dev.calbevel.armaweave.image.SvgPath;

final class ReplacedSizing {
    private final Layout lay;

    ReplacedSizing(Layout lay) {
        this.lay = lay;
    }

    /**
     * The order matters. The style or svg aspect wins; size containment then removes the intrinsic
     * ratio; canvases use their natural size; pictures use intrinsic data, or the fallback when it
     * is missing.
     */
    float ratio(Box b) {
        if (!Float.isNaN(aspectOf(b))) {
            return aspectOf(b);
        }
        if (sizeContained(b)) {
            return Float.NaN;
        }
        if (b.canvasLike()) {
            float[] nat = canvasNatural(b);
            return nat[0] / nat[1];
        }
        if (!b.isImage()) {
            return Float.NaN;
        }
        String src = b.imageSrc();
        if (src.startsWith("icon:")) {
            return 1f; // icons are square
        }
        // records that layout depends on this image
        LayoutMarks.readsImage(b, b.hostSrc(src));
        float[] own = lay.m.imageIntrinsic(b.hostSrc(src));
        // Intrinsic data whose ratio is not positive, NaN included, falls back to the style ratio.
        if (own != null && !(own[2] > 0)) {
            return fallbackRatio(b);
        }
        float[] size = viewed(b, lay.m.imageSize(b.hostSrc(src)));
        if (size == null || size[1] <= 0) {
            return fallbackRatio(b); // no usable size: style aspect ratio or none
        }
        return lay.space.frame != 0 ? size[1] / size[0] : size[0] / size[1];
    }

    float[] canvasNatural(Box b) {
        float[] nat = ControlSizes.canvasSize(b);
        return lay.space.frame != 0 ? new float[]{nat[1], nat[0]} : nat;
    }

    /**
     * Gives the style aspect ratio only for non-generated pictures with an auto ratio and a
     * positive aspect; otherwise NaN.
     */
    static float fallbackRatio(Box b) {
        return b.isImage() && !b.generated && b.style.aspectAuto && b.style.aspect > 0
                ? b.style.aspect : Float.NaN;
    }

    /**
     * True for grid items that carry a ratio of their own (not pictures, canvases or svg), share
     * the container's flow, and whose alignment was not set by align-self or, when that is auto,
     * by align-items on the container.
     */
    static boolean ratioAtStart(Box container, Box item) {
        if (!container.style.isGrid() || item.kind != Box.Kind.ELEMENT
                || Float.isNaN(aspectOf(item))
                || item.isImage() || item.canvasLike() || "svg".equals(item.tag)
                || item.style.phys().flow != container.style.phys().flow) {
            return false;
        }
        boolean asked = item.style.alignSelf.is(Align.Pos.AUTO)
                ? container.style.props.containsKey("align-items")
                : item.style.props.containsKey("align-self");
        return !asked;
    }

    static boolean svgNatural(Box container, Box item) {
        return container.style.isGrid() && item.kind == Box.Kind.ELEMENT && "svg".equals(item.tag) &&
                Float.isNaN(aspectOf(item));
    }

    static boolean pictureAtStart(Box container, Box item) {
        if (!container.style.isGrid() || item.kind != Box.Kind.ELEMENT
                || !(item.isImage() || item.canvasLike()
                || svgNatural(container, item))
                || !item.heightLen().isAuto()
                || item.style.phys().flow != container.style.phys().flow) {
            return false;
        }
        boolean asked = item.style.alignSelf.is(Align.Pos.AUTO)
                ? container.style.props.containsKey("align-items")
                : item.style.props.containsKey("align-self");
        return !asked;
    }

    /**
     * Audio never has a ratio. With an auto ratio, a picture or canvas uses the style aspect only
     * when size-contained, and an svg uses its attribute ratio only when it is not size-contained.
     */
    static float aspectOf(Box b) {
        if (b.kind == Box.Kind.ELEMENT && "audio".equals(b.tag)) {
            return Float.NaN;
        }
        boolean contained = sizeContained(b);
        if (b.style.aspectAuto) {
            if (b.isImage() || b.canvasLike()) {
                return contained ? b.style.aspect : Float.NaN;
            }
            float n = contained ? Float.NaN : svgRatio(b);
            if (n > 0) {
                return n;
            }
        }
        // a size-contained svg ignores a ratio taken from its own attributes
        if (contained && "svg".equals(b.tag)
                && b.style.aspect == svgRatio(b)) {
            return Float.NaN;
        }
        return b.style.aspect;
    }

    /**
     * A viewBox with positive extent wins, so viewBox 0 0 40 20 gives 2. Otherwise both width and
     * height must be px lengths, or the result is NaN.
     */
    private static float svgRatio(Box b) {
        if (!"svg".equals(b.tag)) {
            return Float.NaN;
        }
        double[] vb = SvgPath.viewBox(b.attrs.get("viewBox"));

        if (vb != null && vb[2] > 0 && vb[3] > 0) {
            return (float) (vb[2] / vb[3]);
        }
        String w = Svg.cssLength(b.attrs.get("width")), h = Svg.cssLength(b.attrs.get("height"));
        if (w == null || h == null || !w.endsWith("px") || !h.endsWith("px")) {
            return Float.NaN;
        }
        return Numbers.floatOr(w.replace("px", ""), Float.NaN)
                / Numbers.floatOr(h.replace("px", ""), Float.NaN);
    }

    static float svgAttrWidth(Box b) { // width attribute as a positive px value
        String w = Svg.cssLength(b.attrs.get("width"));
        if (w == null || !w.endsWith("px")) {
            return Float.NaN;
        }
        float v = Numbers.floatOr(w.replace("px", ""), Float.NaN);
        return v > 0 ? v : Float.NaN;
    }

    static boolean hintWidth(Box b) {
        return "svg".equals(b.tag) && "100.0%".equals(b.style.get(Layout.I_WIDTH));
    }

    /**
     * Without content-box sizing and with a non-auto ratio, the ratio applies to the border box.
     * Otherwise it applies to the content. For example w=120, insetX=20, ratio 2 and insetY=10
     * gives 60.
     */
    static float heightFromWidth(Box b, float w) {
        if (!b.style.contentBox && !b.style.aspectAuto) {
            return w / aspectOf(b);
        }
        return Math.max(0, w - b.insetX()) / aspectOf(b) + b.insetY();
    }

    static float widthFromHeight(Box b, float h) {
        if (!b.style.contentBox && !b.style.aspectAuto) {
            return h * aspectOf(b);
        }
        return Math.max(0, h - b.insetY()) * aspectOf(b) + b.insetX();
    }

    boolean ratioMain(Box b, Box it) {
        return !b.style.isRow() && !Float.isNaN(ratio(it))
                && it.style.width.isAuto();
    }

    /**
     * Falls back to the picture ratio when there is no style or svg ratio, always across the
     * content box.
     */
    float xferW(Box it, float h) {
        if (!Float.isNaN(aspectOf(it))) {
            return widthFromHeight(it, h);
        }
        return Math.max(0, h - it.insetY()) * ratio(it) + it.insetX();
    }

    float xferH(Box it, float w) {
        if (!Float.isNaN(aspectOf(it))) {
            return heightFromWidth(it, w);
        }
        return Math.max(0, w - it.insetX()) / ratio(it) + it.insetY();
    }

    static boolean naturalWidthKeyword(Box b) {
        // True when a picture or canvas has an explicit width keyword other than auto or stretch.
        Style.Sizing w = b.style.sizing[0];
        return (b.isImage() || b.canvasLike()) && w != null
                && w.fit() != Style.Fit.AUTO
                && w.fit() != Style.Fit.STRETCH;
    }

    static boolean sizeContained(Box b) { // size containment
        return b.style.containSize || b.style.containerType == 2;
    }

    static boolean sizedPicture(Box b, float defH) {
        return !Float.isNaN(defH) && b.isImage() && !b.generated
                && b.style.sizing[4] == null && b.style.sizing[5] == null;
    }

    /**
     * Returns {width, height, ratio} in CSS units, or null when the picture has no intrinsic data.
     * Either size may be NaN.
     */
    float[] natural(Box b, String src) {
        LayoutMarks.readsImage(b, b.hostSrc(src));
        float[] size = lay.m.imageIntrinsic(b.hostSrc(src));

        if (size == null) {
            return size;
        }
        // Divides by density over zoom. For example 400x200 at density 2 and zoom 1 becomes
        // 200x100, and the ratio is left unchanged.
        float d = b.srcDensity / b.style.zoom;
        if (d != 1) {
            size = new float[]{size[0] / d, size[1] / d, size[2]};
        }
        size = viewed(b, size);
        // marker pictures resolve missing sizes against the font size
        if (b.markerPicture) {
            size = markerSize(b, size);
        }
        if (lay.space.frame != 0) { // swap axes for the transposed frame
            // A ratio that is zero or NaN is passed through as it is, not inverted.
            return new float[]{size[1], size[0], size[2] > 0 ? 1f / size[2] : size[2]};
        }
        return size;
    }

    /**
     * Fills a missing axis by resolving auto sizes in a one-em square. The ratio is set again from
     * the result when the height is positive.
     */
    static float[] markerSize(Box b, float[] size) {
        if (!Float.isNaN(size[0]) && !Float.isNaN(size[1])) {
            return size;
        }
        float em = b.style.fontSize;
        float[] used = Positions.size("auto auto",
                size[0],
                size[1], size[2], em, em,
                em, b.style.units());
        return new float[]{used[0], used[1],
                used[1] > 0 ? used[0] / used[1] : size[2]};
    }

    /**
     * The viewBox extent replaces both the size and the ratio; a null size stays null.
     */
    static float[] viewed(Box b, float[] size) { // viewBox replaces both size and ratio
        float[] vb = size != null && b.style.viewBox != null
                ? b.style.viewBox.over(size[0], size[1]) : null;
        return vb == null ? size : new float[]{vb[2], vb[3], vb[2] / vb[3]};
    }

    /**
     * True for an object or embed picture with an auto width, no width keyword, and no natural
     * width.
     */
    boolean relativeWidth(Box b) {
        if (b.kind != Box.Kind.ELEMENT || (!b.tag.equals("object") && !b.tag.equals("embed"))
                || !b.isImage()) {
            return false;
        }
        String src = b.imageSrc();
        if (src == null || src.startsWith("icon:") || !b.style.width.isAuto()
                || b.style.sizing[0] != null) {
            return false;
        }
        float[] size = natural(b, src);
        return size != null && Float.isNaN(size[0]);
    }

    boolean ratioOnly(Box b) { // image with a ratio but no natural width or height
        String src = b.imageSrc();
        if (src == null || src.startsWith("icon:")) {
            return false;
        }
        float[] size = natural(b, src);
        // A size that is zero or NaN counts as missing, but the ratio must be positive.
        return size != null && !(size[0] > 0) && !(size[1] > 0) && size[2] > 0;
    }
}
