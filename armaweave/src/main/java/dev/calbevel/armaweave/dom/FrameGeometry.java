/*
 * Lets an engine supply element and viewport geometry to DOM code. IntersectionObserver.update
 * takes the root rectangle from viewportRect or contentRect, then calls borderRect, inside and
 * clipped for each target. The default hooks do nothing, and hasFocus reports false unless
 * overridden.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;

/** Frame seam for engine-owned DOM geometry providers. */
public interface FrameGeometry {
    /** Border-box, content-box and device-pixel sizes of an element, plus its writing direction. */
    record Sizes(
            double borderWidth,
            double borderHeight,
            double contentWidth,
            double contentHeight,
            double contentX,
            double contentY,
            double deviceWidth,
            double deviceHeight,
            boolean vertical) {
    }

    Sizes sizes(Element element);

    Rect borderRect(Element target);

    Rect viewportRect();

    Rect contentRect(Element root);

    boolean inside(Element root, Element target);

    /**
     * In IntersectionObserver a null result counts as not intersecting, and root is null for the
     * viewport.
     */
    Rect clipped(Element target, Element root, Rect rect, Margin margin);

    double pixelRatio();

    default void focusFixup() {
    }

    default void recordPositionOptions() {
    }

    default boolean hasFocus() {
        return false;
    }
}
