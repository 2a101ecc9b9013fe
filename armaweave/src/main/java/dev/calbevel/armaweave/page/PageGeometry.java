/*
 * Answers the frame-geometry queries of a page from its current layout boxes: sizes, border and
 * content rects, the viewport, containment and clipping. Each element is first mapped to its
 * observed box; without a box, queries answer null or false. clipped walks from the target up
 * toward the root, intersecting the rect with the padding box of each clipping ancestor that the
 * target's positioning does not escape.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Position;
import dev.calbevel.armaweave.dom.FrameGeometry;
import dev.calbevel.armaweave.dom.IntersectionObserver;
import dev.calbevel.armaweave.dom.Margin;
import dev.calbevel.armaweave.dom.Rect;
import dev.calbevel.armaweave.html.Element;

/**
 * The geometry of a page. The page's {@link FrameGeometry} face, over the
 * current layout: border rects, the viewport and its pixel ratio, the
 * content-box rounding, and the clip ancestry an intersection observation
 * walks.
 */
final class PageGeometry implements FrameGeometry {
    private final PageView view;

    PageGeometry(PageView view) { this.view = view; }

    private Box box(Element e) { return view.observedBox(e); }

    @Override public Sizes sizes(Element e) {
        Box b = box(e);
        // No sizes are given for an element without a box or for a plain inline box.
        if (b == null || BoxGeometry.plainInline(b))
            return null;
        // The content size is the box less its insets, never negative.
        double cw = Math.max(0, b.w - b.insetX()), ch = Math.max(0, b.h - b.insetY());
        double dpr = pixelRatio();
        double x = layoutX(b) + b.contentLeft(), y = layoutY(b) + b.contentTop();
        // Device sizes round both edges and then subtract, so adjacent boxes snap without gaps.
        // For example, x 10.3 and width 20.4 at ratio 2 give 61 - 21 = 40.
        double dw = Math.round((x + cw) * dpr) - Math.round(x * dpr);
        double dh = Math.round((y + ch) * dpr) - Math.round(y * dpr);
        // pad(3) and pad(0) are the left and top padding, following the same side indexing the
        // border calls use in clipped.
        return new Sizes(b.w, b.h, cw, ch, b.pad(3), b.pad(0), dw, dh, b.style.phys().flow != 0);
    }

    /** Absolute box coordinates — summed up the parents. */
    private static double layoutX(Box b) {
        // Adds the offset of every ancestor, since each box's x is summed up from its parent's.
        double x = b.x;
        for (Box p = b.parent; p != null; p = p.parent) x += p.x;
        return x;
    }
    private static double layoutY(Box b) {
        double y = b.y;
        for (Box p = b.parent; p != null; p = p.parent) y += p.y;
        return y;
    }

    @Override public Rect borderRect(Element e) {
        Box b = box(e);
        Box.Bounds r = b == null ? null : view.borderUnion(b);
        return r == null ? null : new Rect(r.x(), r.y(), r.w(), r.h());
    }

    @Override public Rect viewportRect() {
        return new Rect(0, 0, view.viewWidth(), view.viewHeight());
    }

    @Override public Rect contentRect(Element e) {
        Box b = box(e);
        if (b == null)
            return null;
        return new Rect(PageView.absX(b) + b.contentLeft(), PageView.absY(b) + b.contentTop(),
                Math.max(0, b.w - b.insetX()), Math.max(0, b.h - b.insetY()));
    }

    @Override public boolean inside(Element root, Element target) {
        Box t = box(target);
        if (t == null)
            return false;
        if (root == null)
            return true;  // the view root.
        Box r = box(root);
        // Only strict ancestors count: the walk starts at the target's parent, so a target is
        // never inside itself, and a root without a box matches nothing.
        for (Box k = t.parent; r != null && k != null; k = k.parent)
            if (k == r)
                return true;
        return false;
    }

    @Override public Rect clipped(Element target, Element root, Rect rect, Margin scrollMargin) {
        Box b = box(target);
        if (b == null)
            return null;
        Box stop = root == null ? null : box(root);
        // A fixed box skips ancestors up to the first transformed one, an
        // absolute box up to the first positioned or transformed one.
        int skip = 0;
        // The walk ends at the root's box, whose own clip is not applied, at the top of the tree,
        // or once the rect becomes null.
        for (Box k = b; k.parent != null && rect != null; k = k.parent) {
            Box p = k.parent;
            if (p == stop)
                break;
            // The skip mode comes only from the first fixed or absolute box met while no skip is
            // active.
            if (skip == 0 && k.style != null) {
                if (k.style.position == Position.FIXED)
                    skip = 2;
                else if (k.style.position == Position.ABSOLUTE)
                    skip = 1;
            }
            if (p.style != null) {
                if (skip != 0) {
                    // Ancestors the box escapes are passed over without clipping; the first
                    // ancestor that ends the skip clips as usual.
                    if (skip == 1 ? !p.style.positioned && !p.style.transformed : !p.style.transformed)
                        continue;
                    skip = 0;
                }
                if (p.style.clipsPaint()) {
                    // The clip is the padding box, meaning the border box less its four borders,
                    // with index 0 as top, 1 right, 2 bottom and 3 left.
                    Rect pad = new Rect(PageView.absX(p) + p.border(3), PageView.absY(p) + p.border(0),
                            Math.max(0, p.w - p.border(1) - p.border(3)), Math.max(0, p.h - p.border(0) - p.border(2)));
                    // A scroll container's clip is widened by the scroll margin.
                    if (scrollMargin != null && p.style.scrollContainer())
                        pad = scrollMargin.grow(pad);
                    rect = IntersectionObserver.intersect(rect, pad);
                }
            }
        }
        return rect;
    }

    @Override public boolean hasFocus() { return view.focusKey() != null; }

    @Override public void recordPositionOptions() { view.recordPositionOptions(); }

    @Override public void focusFixup() { view.focusing.focusFixup(); }

    @Override
    public double pixelRatio() { return view.pixelRatio(); }
}
