/*
 * Keeps every scrolling box's offset in step across reported scroll states, input gestures and
 * fragment navigation. onScroll takes offsets reported back in a ScrollState and mirrors them into
 * PageView's scroll maps and the boxes' paint offsets. Wheel, scrollbar, scroll-part, reveal and
 * fragment paths all end in setScroll, which may snap and then calls moveTo. moveTo commits the
 * offset to the box and maps, queues one ScrollState.Offset per key in pv.scrollTo and asks for a
 * new record. pv.scrollsMoving holds keys whose smooth scroll is still in flight; a non-smooth
 * report or any committed move clears them.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.data.ScrollState;
import dev.calbevel.armaweave.data.Snap;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.Iterator;
import java.util.List;

/** The page's scrolling logic, split out of PageView: the scroll maps, layers and live document
 * stay on PageView and the pointer state on InputState, both touched through their owners. */
final class Scrolling {
    private final PageView pv;
    private final InputState in;
    static final String NEEDED = "needed";

    Scrolling(PageView pv, InputState in) {
        this.pv = pv;
        this.in = in;
    }

    /**
     * Handles one batch of reported offsets: for each, it stores y/x in the maps, decides whether
     * the scroller came to rest, fires a scroll event on change and updates the box's painted
     * offset; a re-record happens only when some offset lies near the band edge of a recorded
     * scroller.
     */
    void onScroll(ScrollState state) {
        pv.actor.check("PageView.scroll");
        boolean edge = false;
        for (ScrollState.Offset o : state.offsets()) {
            // Previous values are read before the puts below; a missing entry counts as 0.
            Float was = pv.scrolls.get(o.key());
            Float wasX = pv.scrollsX.get(o.key());
            pv.scrolls.put(o.key(), o.y());
            pv.scrollsX.put(o.key(), o.x());
            // A non-smooth report counts as coming to rest when the key was moving or either axis
            // changed; remove is evaluated first, so a non-smooth report always clears the moving
            // flag. Example: no earlier entry, not moving, report (0, 0) gives false.
            boolean rested = !o.smooth()
                    && (pv.scrollsMoving.remove(o.key())
                    || o.y() != (was == null ? 0 : was)
                    || o.x() != (wasX == null ? 0 : wasX));
            // A smooth report marks the key moving; the trace fires only when it was not already
            // moving, since add returns false otherwise.
            if (o.smooth() && pv.scrollsMoving.add(o.key()) && InputTrace.ON) InputTrace.movingStarted(o.key());
            if (!o.smooth() && InputTrace.ON) InputTrace.rest(o.key(), o.x(), o.y());
            // Hover needs recomputing only while the pointer is known, that is mouseX is 0 or
            // more.
            if (rested && in.mouseX >= 0) {
                in.hoverStale = true;
                pv.schedule();
            }
            Box box = pv.byKey.get(o.key());
            // The DOM scroll event fires only when the reported offset differs from the stored
            // one.
            if (box != null && (o.y() != (was == null ? 0 : was) || o.x() != (wasX == null ? 0 : wasX)))
                scrollEvent(box);
            if (box != null) {
                // The asked fields keep the raw reported offset, while scrollY/scrollX below are
                // the clamped values used to paint.
                box.scrollAsked = o.y();
                box.askedX = o.x();
                box.askedOrigin = box.scrollOrigin;
                // Paint follows the reported offset, clamped to the box's scroll range.
                box.scrollY = PageView.clamp(o.y(), box.contentHeight - (box.h - box.insetY()));
                // x is held between scrollMin and the horizontal room, floored at 0. Example:
                // contentWidth 500 with a 300 port allows scrollMin..200.
                box.scrollX = Math.max(box.scrollMin,
                        Math.min(o.x(), Math.max(0, box.contentWidth - (box.w - box.insetX()))));
                box.markPaintOwn();
            }
            // Any recorded scroller for this key whose band edge the new offset nears triggers a
            // re-record after the loop.
            for (Frame.Scroller s : pv.recordedScrollers)
                if (o.key().equals(s.key()) && s.nearBandEdge(o.x(), o.y())) {
                    edge = true;
                    if (pv.virtual) pv.layerStack.layerOf(o.key()).markBuild("onScroll");
                }
        }
        MotionMarks.frame(pv, pv.motion.scrollDriven());
        if (pv.liveDoc != null && pv.liveDoc.lazyPending()) pv.liveDoc.geometryChanged();
        if (pv.liveDoc != null && pv.liveDoc.wantsFrame()) pv.wantFrame();
        // Without a near-edge offset the current recording is kept.
        if (!edge) return;
        pv.needRecord = true;
        pv.schedule();
    }

    /** Drops moving keys whose box is gone or no longer a scrolling element. */
    void dropStaleMoving() {
        // An explicit Iterator is needed because removing during a for-each over the set would
        // throw ConcurrentModificationException.
        for (Iterator<String> it = pv.scrollsMoving.iterator(); it.hasNext(); ) {
            String key = it.next();
            Box b = pv.byKey.get(key);
            // A key stays only while its box exists, is an element box and scrolls on at least one
            // axis.
            if (b != null && b.kind == Box.Kind.ELEMENT && (b.style.scrolls() || b.style.scrollsX())) continue;
            it.remove();
            if (InputTrace.ON) InputTrace.dropped(key);
        }
    }

    /**
     * Forwards a scroll event to the live document: the first layer's box reports as the document
     * node, other boxes as their source element; generated or sourceless boxes report nothing.
     */
    private void scrollEvent(Box box) {
        if (pv.liveDoc == null) return;
        if (box == pv.layers.get(0).box) pv.liveDoc.scrolled(pv.liveDoc.node());
        else if (box.source != null && !box.generated) pv.liveDoc.scrolled(box.source);
    }

    /**
     * Returns {maxX, maxY}, each at least 0. Example: contentHeight 1000, h 400, insetY 20 gives
     * maxY 620.
     */
    static float[] scrollRoom(Box p) {
        return new float[]{Math.max(0, p.contentWidth - (p.w - p.insetX())),
                Math.max(0, p.contentHeight - (p.h - p.insetY()))};
    }

    /** A click on a generated scroll part: a target marker scrolls its item's nearest scroller to
     * the item, a button pages its owner. True when a part was hit, even if nothing could move. */
    boolean scrollPart(Box hit) {
        // Walks from the hit box outward; the first generated box carrying a target or button
        // attribute decides the action.
        for (Box b = hit; b != null; b = b.parent) {
            String target = b.attrs.get("aw-scroll-target");
            if (target != null && b.generated) {
                Box t = pv.byKey.get(target);
                Box p = t == null ? null : t.parent;
                while (p != null && !p.style.scrolls() && !p.style.scrollsX()) p = p.parent;
                // An unknown target or one with no scrolling ancestor still counts as a hit and
                // moves nothing.
                if (p == null) return true;
                // Position of the target inside p's content: start from minus p's content origin
                // and add each box's x/y from t up to, but excluding, p.
                float left = -p.contentLeft(), top = -p.contentTop();
                for (Box a = t; a != p; a = a.parent) {
                    left += a.x;
                    top += a.y;
                }
                float[] room = scrollRoom(p);
                // Each axis changes only when p scrolls on it; x is held in [scrollMin, maxX] and
                // y in [0, maxY].
                setScroll(p, p.style.scrollsX() ? Math.max(p.scrollMin, Math.min(left, room[0])) : p.scrollX,
                        p.style.scrolls() ? Math.max(0, Math.min(top, room[1])) : p.scrollY, p.style.smoothScroll);
                return true;
            }
            String dir = b.attrs.get("aw-scroll-button");
            if (dir != null && b.generated) {
                Box p = pv.byKey.get(b.attrs.getOrDefault("aw-scroll-owner", ""));
                if (p == null) return true;
                float[] room = scrollRoom(p);
                // left, right and any inline-prefixed value are horizontal; up, left and any value
                // ending in start move backward. Example: inline-start pans left, down pages
                // forward.
                boolean horiz = dir.equals("left") || dir.equals("right") || dir.startsWith("inline");
                float sign = dir.equals("up") || dir.equals("left") || dir.endsWith("start")
                        ? -1f : 1f;
                // One page is 87.5% of the port. Example: h 400 with insetY 0 pages by 350.
                float page = (horiz ? p.w - p.insetX() : p.h - p.insetY()) * 0.875f;
                float nx = horiz ? Math.max(p.scrollMin, Math.min(room[0], p.scrollX + sign * page)) : p.scrollX;
                float ny = horiz ? p.scrollY : Math.max(0, Math.min(room[1], p.scrollY + sign * page));
                setScroll(p, nx, ny, p.style.smoothScroll);
                return true;
            }
        }
        return false;
    }

    /** Wheel: pans a horizontal-flow x-scroller, else scrolls the nearest vertical scroller, closing
     * other select layers. Falls through to ancestors when a scroller is already at its edge. */
    boolean scrollDown(PageView.Hit hit, float notches) {
        // Checks each box outward; a box already at its limit leaves next equal to the current
        // offset, so the walk moves on to its ancestors.
        for (Box b = hit.box(); b != null; b = b.parent) {
            if (b.style.flow == 1 && b.style.scrollsX()) {
                float maxX = Math.max(0, b.contentWidth - (b.w - b.insetX()));
                // Each notch moves x by -128 here, clamped to [scrollMin, maxX].
                float nx = Math.max(b.scrollMin, Math.min(maxX, b.scrollX - notches * 128f));
                if (nx != b.scrollX) {
                    setScroll(b, nx, b.scrollY, false, Snap.Kind.RELATIVE);
                    return true;
                }
            } else if (b.style.scrolls()) {
                float max = Math.max(0, b.contentHeight - (b.h - b.insetY()));
                // Each notch moves y by +128, clamped to [0, max]. Example: scrollY 0, max 100,
                // one notch gives 100.
                float next = Math.max(0, Math.min(max, b.scrollY + notches * 128f));
                if (next != b.scrollY) {
                    // Iterates a copy because closing a layer may change pv.layers.
                    for (PageView.Layer l : List.copyOf(pv.layers))
                        if (l.selectKey != null && l != hit.layer()) pv.layerStack.close(l);
                    // Wheel moves snap relative to their direction, unlike the absolute snapping
                    // of programmatic moves.
                    setScroll(b, b.scrollX, next, false, Snap.Kind.RELATIVE);
                    return true;
                }
            }
        }
        return false;
    }

    /** Horizontal wheel: pans the nearest x-scroller that can still move. */
    boolean scrollAcross(PageView.Hit hit, float notches) {
        for (Box b = hit.box(); b != null; b = b.parent)
            if (b.style.scrollsX()) {
                float max = Math.max(0, b.contentWidth - (b.w - b.insetX()));
                // Each notch moves x by +128, with scrollMin as the lower bound.
                float next = Math.max(b.scrollMin, Math.min(max, b.scrollX + notches * 128f));
                if (next != b.scrollX) {
                    for (PageView.Layer l : List.copyOf(pv.layers))
                        if (l.selectKey != null && l != hit.layer()) pv.layerStack.close(l);
                    setScroll(b, next, b.scrollY, false, Snap.Kind.RELATIVE);
                    return true;
                }
            }
        return false;
    }

    /** Moves one box's scroll. {@code kind}, when given, snaps the axes the box's snap container
     * uses; null skips snapping. */
    void setScroll(Box b, float x, float y) {
        // Programmatic moves default to non-smooth and, through the next overload, to absolute
        // snapping.
        setScroll(b, x, y, false);
    }

    void setScroll(Box b, float x, float y, boolean smooth) {
        setScroll(b, x, y, smooth, Snap.Kind.ABSOLUTE);
    }

    void setScroll(Box b, float x, float y, boolean smooth, Snap.Kind kind) {
        if (kind != null && b.snap != null) {
            // The snap pick is chosen from the current and requested offsets; only the axes the
            // container snaps on are replaced.
            Snap.Pick to = b.snap.choose(kind, b.scrollX, b.scrollY, x, y, null, null);
            if (b.snap.useX()) x = to.x();
            if (b.snap.useY()) y = to.y();
        }
        // moved compares the snapped target with the current offset, so a request that snaps back
        // to where the box sits fires no scroll event.
        moveTo(b, x, y, smooth, x != b.scrollX || y != b.scrollY);
    }

    /** A container just laid out: unless it is moving, its current offset is committed again. */
    void laidOut(Box b) {
        // A moving key is skipped so that layout does not commit over a smooth scroll still in
        // flight; otherwise the offset is re-committed with moved set, firing a scroll event.
        if (!pv.scrollsMoving.contains(b.key)) {
            moveTo(b, b.scrollX, b.scrollY, false, true);
        }
    }

    /**
     * Commits an offset everywhere it is kept: box, asked fields and scroll maps; it also ends any
     * moving state, refreshes hover and dependent layers and requests a new record.
     */
    private void moveTo(Box b, float x, float y, boolean smooth, boolean moved) {
        b.scrollX = x;
        b.scrollY = y;
        b.scrollAsked = y;
        b.askedX = x;
        b.askedOrigin = b.scrollOrigin;
        pv.scrolls.put(b.key, y);
        pv.scrollsX.put(b.key, x);
        pv.scrollsMoving.remove(b.key);
        if (moved) scrollEvent(b);
        // The pointer may now sit over different content.
        if (!smooth && in.mouseX >= 0) {
            in.hoverStale = true;
        }
        // Dropping earlier queued offsets for this key before the add below leaves at most one
        // pending offset per key.
        pv.scrollTo.removeIf(offset -> offset.key().equals(b.key));
        PageView.Layer l = pv.layerStack.layerOf(b.key);
        // A layer whose layout is anchored must be laid out again once its offset changes.
        if (l.layout != null && l.layout.anchored()) l.layoutNeeded = true;
        // Re-place ordinary popups, which may be anchored to the scrolled content.
        for (PageView.Layer other : pv.layers) {
            if (other.topEl == null || other.box == null || other.kind != Open.Kind.POPUP || other.fills())
                continue;
            pv.pipeline.place(other);
        }
        // The queued offset names the layer id as well as the box key.
        pv.scrollTo.add(new ScrollState.Offset(l.id, b.key, x, y, smooth));
        if (pv.virtual) l.markBuild("setScroll");
        b.markPaintOwn();
        pv.recordAgain();
    }

    /** Pointer released: snaps a dragged snap container to its current offset. */
    void endDrag(String key) {
        // A null or unknown key does nothing; a snap container is snapped absolutely from where
        // the drag left it.
        Box b = key == null ? null : pv.byKey.get(key);
        if (b != null && b.snap != null) setScroll(b, b.scrollX, b.scrollY, false, Snap.Kind.ABSOLUTE);
    }

    /** A press on the nearest vertical scroller's scrollbar strip: remembers the grab offset in
     * `in.scrollGrab` and drags there; true when the press landed on the bar. */
    boolean grabScrollbar(Box target, float x, float y) {
        // Only the nearest vertical scroller without pointerNone is tested; any false return below
        // stops the walk rather than trying ancestors.
        for (Box b = target; b != null; b = b.parent) {
            if (!b.style.scrolls() || b.style.pointerNone) continue;
            float room = b.h - b.insetY();
            // Content within half a pixel of the port counts as not overflowing, so no bar is
            // shown.
            if (b.contentHeight <= room + 0.5f) return false;
            // `scrollbar-width: none` leaves no bar to grab
            if (b.style.scrollbarWidth == 0) return false;
            float right = PageView.absX(b) + b.w - b.border(1);
            // The bar is a 6px strip inside the right border.
            if (x < right - 6 || x > right) return false;
            // The track is the inner height less 2px at each end; the thumb is proportional but at
            // least 12px. Example: h 200, no borders, room 200, contentHeight 800 gives track 196,
            // thumb 49, and at scrollY 300 of 600 a thumb top of absY+75.5.
            float track = b.h - b.border(0) - b.border(2) - 4;
            float thumb = Math.max(12, track * room / b.contentHeight);
            float top = PageView.absY(b) + b.border(0) + 2
                    + (track - thumb) * (b.scrollY / (b.contentHeight - room));
            // A press on the thumb keeps its offset within it; a press elsewhere on the strip
            // centres the thumb under the pointer, so the first drag jumps.
            in.scrollGrab = y >= top && y <= top + thumb ? y - top : thumb / 2f;
            in.scrollDragKey = b.key;
            dragScrollbar(b, y);
            return true;
        }
        return false;
    }

    /** The horizontal counterpart of {@link #grabScrollbar}, along the bottom edge. */
    boolean grabScrollbarAcross(Box target, float x, float y) {
        for (Box b = target; b != null; b = b.parent) {
            if (!b.style.scrollsX() || b.style.pointerNone) continue;
            float room = b.w - b.insetX(), total = scrollWidth(b);
            if (total <= room + 0.5f) return false;
            if (b.style.scrollbarWidth == 0) return false;
            float bottom = PageView.absY(b) + b.h - b.border(2);
            if (y < bottom - 6 || y > bottom) return false;
            float track = b.w - b.border(3) - b.border(1) - 4;
            float thumb = Math.max(12, track * room / total);
            float left = PageView.absX(b) + b.border(3) + 2
                    + (track - thumb) * ((b.scrollX - b.scrollMin) / (total - room));
            in.scrollGrabX = x >= left && x <= left + thumb ? x - left : thumb / 2f;
            in.scrollDragKeyX = b.key;
            dragScrollbarAcross(b, x);
            return true;
        }
        return false;
    }

    /** Scrollable width measured from {@code scrollMin}. */
    private static float scrollWidth(Box b) {
        // Width measured from scrollMin, never less than the port. Example: contentWidth 500, port
        // 300, scrollMin -100 gives 600.
        return Math.max(b.contentWidth, b.w - b.insetX()) - b.scrollMin;
    }

    /** Drags the horizontal thumb, keeping the grab offset the press remembered. */
    void dragScrollbarAcross(Box b, float x) {
        float room = b.w - b.insetX(), total = scrollWidth(b);
        float track = b.w - b.border(3) - b.border(1) - 4;
        float thumb = Math.max(12, track * room / total);
        // Inverts the thumb position into a fraction of the track; max(1, ...) avoids dividing by
        // zero when the thumb fills the track, and the fraction is clamped to [0, 1].
        float t = (x - in.scrollGrabX - PageView.absX(b) - b.border(3) - 2) / Math.max(1, track - thumb);
        // Passing null skips snapping during the drag; endDrag snaps on release.
        setScroll(b, b.scrollMin + Math.max(0, Math.min(1, t)) * (total - room), b.scrollY, false, null);
    }

    /**
     * Vertical drag: the same inverse mapping, giving y as fraction times the maximum offset, with
     * no snapping.
     */
    void dragScrollbar(Box b, float y) {
        float room = b.h - b.insetY();
        float track = b.h - b.border(0) - b.border(2) - 4;
        float thumb = Math.max(12, track * room / b.contentHeight);
        float t = (y - in.scrollGrab - PageView.absY(b) - b.border(0) - 2) / Math.max(1, track - thumb);
        setScroll(b, b.scrollX, Math.max(0, Math.min(1, t)) * (b.contentHeight - room), false, null);
    }

    /** Arms `fragment` on a layer and updates its :target element; a built, mounted layer gets the
     * target change marked and a frame scheduled. */
    void showFragment(PageView.Layer l, String fragment) {
        // The fragment is stored even when the layer is not built yet, so scrollToFragments can
        // apply it later.
        l.fragment = fragment;
        if (l.builder == null || l.root == null) return;
        Element was = l.builder.targetEl;
        Element now = Links.fragmentTarget(l.root, fragment);
        // Stops when builder.target returns false; then no target change is marked.
        if (!l.builder.target(now)) return;
        // A layer still building or without a box is only armed; no marks or frame are requested.
        if (l.build || l.box == null) return;
        l.builder.marks.targetChanged(
                was == null ? null : pv.elements.instanceOf(was),
                now == null ? null : pv.elements.instanceOf(now));
        pv.schedule();
    }

    /** Scrolls each laid-out layer to its armed fragment once (the fragment clears when applied),
     * then handles fragments of embedded documents. */
    void scrollToFragments() {
        // Only layers that are laid out and not rebuilding apply their fragment; clearing it first
        // makes each fragment apply once.
        for (PageView.Layer l : pv.layers)
            if (l.fragment != null && l.box != null && !l.build && !l.layoutNeeded) {
                String fragment = l.fragment;
                l.fragment = null;
                scrollToFragment(l, l.root, fragment);
            }
        // Embedded documents are handled in a second pass over the same ready layers.
        for (PageView.Layer l : pv.layers)
            if (l.box != null && !l.build && !l.layoutNeeded)
                scrollEmbedded(l);
    }

    /**
     * Reveals the fragment's element through every scroll ancestor outward. Horizontally it
     * scrolls only as far as needed, while vertically it aligns the top to the port start unless
     * snap alignment applies.
     */
    private void scrollToFragment(PageView.Layer layer, Element doc, String fragment) {
        Element indicated = Links.fragmentTarget(doc, fragment);
        if (indicated == null) {
            // Only a fragment naming the top resets the root; an unmatched one scrolls nothing.
            if (Links.isTop(fragment) && layer.box != null && (layer.box.scrollX != 0 || layer.box.scrollY != 0))
                setScroll(layer.box, 0, 0, layer.box.style.smoothScroll);
            return;
        }
        Box box = pv.boxOf(indicated);
        if (box == null) return;
        boolean nearest = true; // only the nearest scrollable ancestor honours snap alignment
        for (Box p = ScrollChain.up(box); p != null; p = ScrollChain.up(p)) {
            float nextX = p.scrollX, nextY = p.scrollY;
            String snapX = nearest ? SnapPoints.align(box, true) : "none";
            String snapY = nearest ? SnapPoints.align(box, false) : "none";
            // The nearest flag clears at the first ancestor scrollable on either axis, so outer
            // ancestors ignore snap alignment.
            if (p.style.scrollableX() || p.style.scrollableY()) nearest = false;
            float[] max = scrollRoom(p);
            if (p.style.scrollableX()) {
                float left = ScrollChain.placeIn(box, p, true);
                float room = ScrollChain.port(p, true);
                float from = left - box.style.scrollPx("scroll-margin-left");
                float to = left + box.w + box.style.scrollPx("scroll-margin-right");
                float padL = p.style.scrollPx("scroll-padding-left");
                float padR = p.style.scrollPx("scroll-padding-right");
                if (!snapX.equals("none")) nextX = SnapPoints.offset(snapX, from, to, room, padL, padR);
                else if (from < p.scrollX + padL) nextX = from - padL;
                else if (to > p.scrollX + room - padR) nextX = to - room + padR;
                nextX = Math.max(0, Math.min(nextX, max[0]));
            }
            if (p.style.scrollableY()) {
                float top = ScrollChain.placeIn(box, p, false);
                float from = top - box.style.scrollPx("scroll-margin-top");
                float room = ScrollChain.port(p, false);
                float padT = p.style.scrollPx("scroll-padding-top");
                float padB = p.style.scrollPx("scroll-padding-bottom");
                // Example: top 500, no margin, padT 20 gives 480, then clamped to maxY.
                nextY = snapY.equals("none") ? from - padT
                        : SnapPoints.offset(snapY, from, top + box.h + box.style.scrollPx("scroll-margin-bottom"),
                        room, padT, padB);
                nextY = Math.max(0, Math.min(nextY, max[1]));
            }
            // Also settles a box that is still moving even when the target equals its offset.
            if (scrollsTo(p, nextX, nextY)) setScroll(p, nextX, nextY, p.style.smoothScroll);
        }
    }

    private void scrollEmbedded(PageView.Layer l) {
        // Runs once per root.
        if (l.embedRoot == l.root || l.root == null) return;
        l.embedRoot = l.root;
        scrollEmbedded(l, l.root);
    }

    /**
     * Recurses through shadow roots and child elements; an object's fragment comes from data, an
     * iframe's from src.
     */
    private void scrollEmbedded(PageView.Layer l, Element el) {
        Element shadow = el.shadowRoot();
        boolean object = el.tag().equals("object");
        if (shadow != null && (object || el.tag().equals("iframe"))) {
            String src = el.attr(object ? "data" : "src");
            String fragment = src == null ? null : Links.fragment(src);
            // Only a fragment that names an element in the embedded document scrolls.
            if (fragment != null && Links.fragmentTarget(shadow, fragment) != null)
                scrollToFragment(l, shadow, fragment);
        }
        if (shadow != null) scrollEmbedded(l, shadow);
        for (Node n : el.children()) if (n instanceof Element child) scrollEmbedded(l, child);
    }

    void scrollIntoView(Box box, String block, String inline, boolean smooth, boolean auto) {
        reveal(box, block, inline, smooth, auto);
    }

    void scrollIntoView(Box box) {
        // Defaults: needed on both axes, not smooth, but auto lets a smooth-scroll style animate.
        reveal(box, "needed", "needed", false, true);
    }

    /** One axis's scroll offset that brings [from, to] into the port. "needed" keeps the offset
     * when the range is already fully visible, else centers it when entirely outside and aligns to
     * the nearest edge otherwise. A snap alignment other than "none" overrides the keyword. */
    static float alignedScroll(String snap, String align, float from, float to,
                               float scroll, float room, float padStart, float padEnd, float max) {
        // Padding narrows the visible port. Example for needed: scroll 0, room 300, no padding,
        // range [350, 400] lies wholly past the port end, so it becomes center and returns 375 -
        // 150 = 225.
        float portStart = scroll + padStart, portEnd = scroll + room - padEnd;
        if (align.equals("needed")) {
            if (from >= portStart && to <= portEnd) return scroll;
            align = to <= portStart || from >= portEnd ? "center" : "nearest";
        }
        float next;
        if (!snap.equals("none")) {
            next = SnapPoints.offset(snap, from, to, room, padStart, padEnd);
        } else if (align.equals("start")) {
            next = from - padStart;
        } else if (align.equals("end")) {
            next = to - room + padEnd;
        } else if (align.equals("center")) {
            // Puts the range midpoint at the middle of the padded port.
            next = (from + to) / 2f - (padStart + (room - padStart - padEnd) / 2f);
        } else {
            // Nearest: a range past neither edge, or overflowing both, keeps the offset; otherwise
            // it aligns the start edge if it is before and fits, or after and too long, else the
            // end. Example: [250, 350] in a 300 port at 0 gives 350 - 300 = 50.
            boolean before = from < portStart, after = to > portEnd;
            boolean longer = to - from > portEnd - portStart;
            next = before == after ? scroll
                    : before != longer ? from - padStart : to - room + padEnd;
        }
        return PageView.clamp(next, max);
    }

    /** Walks the scroll chain outward, scrolling each scrollable ancestor to reveal the box. */
    private void reveal(Box box, String block, String inline, boolean smooth, boolean auto) {
        boolean nearest = true; // only the nearest scrollable ancestor honours snap alignment
        for (Box p = ScrollChain.up(box); p != null; p = ScrollChain.up(p)) {
            boolean sx = p.style.scrollableX(), sy = p.style.scrollableY();
            String snapX = nearest ? SnapPoints.align(box, true) : "none";
            String snapY = nearest ? SnapPoints.align(box, false) : "none";
            // The snap flag clears at the first scrollable ancestor, as in scrollToFragment.
            if (sx || sy) nearest = false;
            float nextX = p.scrollX, nextY = p.scrollY;
            float[] max = scrollRoom(p);
            if (sx) {
                float left = ScrollChain.placeIn(box, p, true);
                nextX = alignedScroll(snapX, inline, left - box.style.scrollPx("scroll-margin-left"),
                        left + box.w + box.style.scrollPx("scroll-margin-right"), p.scrollX,
                        ScrollChain.port(p, true), p.style.scrollPx("scroll-padding-left"),
                        p.style.scrollPx("scroll-padding-right"), max[0]);
            }
            if (sy) {
                float top = ScrollChain.placeIn(box, p, false);
                nextY = alignedScroll(snapY, block, top - box.style.scrollPx("scroll-margin-top"),
                        top + box.h + box.style.scrollPx("scroll-margin-bottom"), p.scrollY,
                        ScrollChain.port(p, false), p.style.scrollPx("scroll-padding-top"),
                        p.style.scrollPx("scroll-padding-bottom"), max[1]);
            }
            if (scrollsTo(p, nextX, nextY))
                setScroll(p, nextX, nextY, smooth || auto && p.style.smoothScroll);
        }
    }

    /** True when the offset changes, or when the box is still moving and must be settled. */
    private boolean scrollsTo(Box p, float x, float y) {
        return x != p.scrollX || y != p.scrollY || pv.scrollsMoving.contains(p.key);
    }

    /** Scrolls every scrolling ancestor just enough to show the rectangle, given in
     * {@code blk}'s coordinates. */
    void revealRect(Box blk, float x, float y, float w, float h) {
        // Uses scrolls/scrollsX and raw content sizes, with fixed needed alignment, no padding and
        // no snapping.
        for (Box n = blk; n != null; n = n.parent) {
            boolean sx = n.style.scrollsX(), sy = n.style.scrolls();
            if (sx || sy) {
                float nextX = n.scrollX, nextY = n.scrollY;
                if (sx) {
                    float room = n.w - n.insetX();
                    nextX = alignedScroll("none", "needed", x - n.contentLeft(),
                            x - n.contentLeft() + w, n.scrollX, room, 0, 0, n.contentWidth - room);
                }
                if (sy) {
                    float room = n.h - n.insetY();
                    nextY = alignedScroll("none", "needed", y - n.contentTop(),
                            y - n.contentTop() + h, n.scrollY, room, 0, 0, n.contentHeight - room);
                }
                if (scrollsTo(n, nextX, nextY)) setScroll(n, nextX, nextY, n.style.smoothScroll);
            }
            // Shifts the rectangle into the parent's coordinates by adding this box's position and
            // removing its scroll.
            x += n.x - n.scrollX;
            y += n.y - n.scrollY;
        }
    }
}
