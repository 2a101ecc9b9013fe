/*
 * Builds the hit tree from laid-out boxes. Each element gets one record with its rect, owner key,
 * tag, classes, text, a bit set of interaction flags, a cursor and an optional clip shape. hitOnly
 * walks a box subtree, turns each element into a record with hit(), and passes the new record
 * index down as the parent of its descendants. hitLines and hitFragments add extra records for a
 * box's line fragments and for its column fragments. The Recorder supplies the shared hit list,
 * the current coordinate space and the link and clip-shape helpers.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.css.Radii;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.data.HitTree;

import java.util.Arrays;
import java.util.Set;

/**
 * Hit-tree population - the hit layer.
 */
final class HitBoxes {
    private static final int CLIP_PATH = Slots.id("clip-path");
    private static final int CURSOR = Slots.id("cursor");
    private final Recorder rec;

    HitBoxes(Recorder rec) { this.rec = rec; }

    int hit(Box b, float x, float y, int parent) {
        return hit(b, x, y, b.w, b.h, parent);
    }

    /**
     * The flags are a bit set read back by hit-tree users: 1 focusable, 2 click-like handler, 4
     * wheel, 8 text input, 0x10 disabled, 0x20 paint clip, 0x40 scroll, 0x80 hidden, 0x100
     * pointer-events none, 0x400 generated. 0x200 is never set here, so it marks only the line
     * records from hitLines. The return value is the new record's index, which callers pass on as
     * the parent of child records.
     */
    int hit(Box b, float x, float y, float w, float h, int parent) {
        Style s = b.style;
        int flags = 0;
        if (b.focusable()) flags |= HitTree.FOCUSABLE;
        if (b.inst().onClick != null || b.inst().onDblClick != null
                || b.inst().onMouseDown != null || b.inst().onContextMenu != null) {
            flags |= HitTree.CLICKS;
        }
        if (b.inst().onWheel != null) flags |= HitTree.WHEEL;
        if (b.isTextInput()) flags |= HitTree.TEXT_INPUT;
        if (b.disabled()) flags |= HitTree.DISABLED;
        if (s.clipsPaint()) flags |= HitTree.CLIPS;
        if (s.scrolls() || s.scrollsX()) flags |= HitTree.SCROLLS;
        if (s.hidden) flags |= HitTree.HIDDEN;
        if (s.pointerNone) flags |= HitTree.NO_POINTER;
        if (b.generated || b.detailsSlot) flags |= HitTree.GENERATED;
        // A text input reports its live value through the hooks. A box with fragments reports its
        // painted text, and a box with neither reports null.
        String text = b.isTextInput() ? rec.hooks.inputText(b)
                : b.frags.isEmpty() ? null : TextPaint.hitText(b);
        // Only block-level anchors are recorded as links here, using this record's rect.
        if ("a".equals(b.tag) && !b.inlineLevel()) {
            rec.link(b, x, y, w, h);
        }
        return rec.hits.add(parent, rec.space, x, y, w, h, b.key, b.inst().id, b.tag,
                b.frozenClasses(), text, flags, cursor(b), hitShape(b, x, y, w, h));
    }

    /** One hit rect covering the box's line fragments. */
    void hitLines(Box b, float cx, float cy, int parent) {
        // The union starts inverted so that with no usable fragment x0 stays above x1, and the
        // early return below then adds no record.
        float x0 = Float.MAX_VALUE;
        float y0 = Float.MAX_VALUE;
        float x1 = -Float.MAX_VALUE;
        float y1 = -Float.MAX_VALUE;
        for (Box.Frag f : b.frags) {
            // Atoms get their own records through hitOnly. Hidden or pointer-none fragments, and
            // fragments owned by a layered inline, are left out so the union covers only text this
            // block owns.
            if (f.atom() != null || (f.style() != null && (f.style().hidden || f.style().pointerNone))
                    || b.inlineLayer && Stacking.layeredOwner(f.owner(), b) != null) {
                continue;
            }
            x0 = Math.min(x0, f.x());
            y0 = Math.min(y0, f.y());
            x1 = Math.max(x1, f.x() + f.w());
            y1 = Math.max(y1, f.y() + f.h());
        }
        if (x0 > x1) return;
        // The shape's origin is the block's content corner (cx, cy). HitTesting subtracts it to
        // turn a point back into fragment coordinates before it searches the fragments.
        rec.hits.add(parent, rec.space, cx + x0, cy + y0, x1 - x0, y1 - y0, b.key,
                null, "#lines", Set.of(), null, HitTree.LINES, null,
                new HitTree.Shape(null, null, null, null, null, false, cx, cy));
    }

    /** Rounded hit clip and/or clip-path or clip rect shape for this box, or null. */
    private HitTree.Shape hitShape(Box b, float x, float y, float w, float h) {
        Style s = b.style;
        float[] rx = null;
        float[] ry = null;
        // Radii are skipped for column-fragmented boxes and empty rects. They are kept only when
        // some horizontal and some vertical radius are both positive, because a zero on either
        // axis gives square corners.
        if (b.colFrags == null && w > 0 && h > 0 && !Radii.square(s.radLenX, s.radLenY)) {
            float[] xy = Radii.resolveXY(s.radLenX, s.radLenY, w, h, s.cornerS);
            if (Radii.max(Arrays.copyOfRange(xy, 0, 4)) > 0
                    && Radii.max(Arrays.copyOfRange(xy, 4, 8)) > 0) {
                rx = Arrays.copyOfRange(xy, 0, 4);
                ry = Arrays.copyOfRange(xy, 4, 8);
            }
        }
        float[] poly = null;
        int[] ends = null;
        boolean evenOdd = false;
        float ox = x;
        float oy = y;
        String v = s.get(CLIP_PATH).trim();
        // url() references and "none" are not turned into polygons. The outline is sized to the
        // reference box, and its origin moves to that box's corner, so the polygon stays relative
        // to it.
        if (!v.equals("none") && !v.startsWith("url(") && w > 0 && h > 0) {
            String kind = Effects.shapeBox(v);
            float[] r = kind.equals("border-box") ? new float[] {x, y, w, h}
                    : b.refBox(kind, x, y);
            ClipShapes.Outline o = rec.clipShapes.outline(s, v, r[2], r[3]);
            if (o.poly() != null) {
                poly = o.poly();
                ends = o.ends();
                evenOdd = o.evenOdd();
                ox = r[0];
                oy = r[1];
            }
        }
        // A clip rect is used only when clip-path gave no polygon. Its values are in top, right,
        // bottom, left order, and a NaN side falls back to the box edge. For example, {NaN, 50,
        // NaN, 10} on a 100x40 box gives the quad 10,0 50,0 50,40 10,40, relative to (x, y).
        if (poly == null && s.clipRect != null) {
            float[] k = s.clipRect;
            float l = Float.isNaN(k[3]) ? 0 : k[3];
            float t = Float.isNaN(k[0]) ? 0 : k[0];
            float r = Float.isNaN(k[1]) ? w : k[1];
            float bt = Float.isNaN(k[2]) ? h : k[2];
            poly = new float[] {l, t, r, t, r, bt, l, bt};
            ends = new int[] {4};
        }
        return rx == null && poly == null ? null
                : new HitTree.Shape(rx, ry, rx == null ? null : s.cornerS, poly, ends, evenOdd, ox, oy);
    }

    /**
     * An explicit cursor always wins. Under auto the order is disabled, then text input, then
     * clickable controls and href anchors, then draggable. Null means no cursor is implied.
     */
    private static String cursor(Box b) {
        String css = b.style.get(CURSOR);
        if (!css.equals("auto")) return css;
        if (b.disabled()) return "default";
        if (b.isTextInput()) return "text";
        if (b.inst().onClick != null || b.tag.equals("button") || b.isButtonInput()
                || b.isImageButton() || b.isPicker() || b.tag.equals("select")
                || b.isCheckbox() || b.isRange()
                || b.tag.equals("a") && b.attrs.containsKey("href")) {
            return "pointer";
        }
        if (b.attrs.containsKey("draggable")) return "grab";
        return null;
    }

    /** Record hit boxes only. */
    void hitOnly(Box b, float ox, float oy, int parent) {
        if (b.kind == Box.Kind.TEXT) return;
        // An absolutely positioned element gets back the scroll offset it must not follow before
        // its position is computed.
        if (b.kind == Box.Kind.ELEMENT && b.style != null && b.style.absolute) {
            float[] back = ScrollChain.unmoved(b);
            ox += back[0];
            oy += back[1];
        }
        float x = ox + b.x + RelativeShift.shiftX(b);
        float y = oy + b.y + RelativeShift.shiftY(b);
        // Only elements get records. Other non-text boxes pass their parent index through, so
        // their descendants attach to the nearest element.
        int me = b.kind == Box.Kind.ELEMENT ? hit(b, x, y, parent) : parent;
        boolean scrolls = b.style.clips() && (b.style.scrolls() || b.style.scrollsX());
        // Inside a clipping scroller the children keep the unscrolled origin. Any other box
        // subtracts its own scroll offset from its children's origin.
        float cx = scrolls ? x : x - b.scrollX;
        float cy = scrolls ? y : y - b.scrollY;
        // Atoms are reached through the fragments. The kids loop skips any kid already placed in a
        // fragment, so no box is recorded twice.
        for (Box.Frag f : b.frags) {
            if (f.atom() != null) hitOnly(f.atom(), cx, cy, me);
        }
        for (Box kid : b.kids) {
            if (kid.kind != Box.Kind.TEXT && !Stacking.inFrags(b.frags, kid)) {
                hitOnly(kid, cx, cy, me);
            }
        }
    }

    /** Fragment hit targets for a multi-column element. */
    void hitFragments(Box b, float x, float y, int hitParent) {
        if (b.colFrags == null || b.kind != Box.Kind.ELEMENT) return;
        // colFrags holds groups of four (x, y, w, h), and the first four entries are skipped. With
        // a length of 12, i takes 4 and 8, so two extra records are added. The bound i + 3 drops a
        // trailing partial group.
        for (int i = 4; i + 3 < b.colFrags.length; i += 4) {
            hit(b, x + b.colFrags[i], y + b.colFrags[i + 1],
                    b.colFrags[i + 2], b.colFrags[i + 3], hitParent);
        }
    }
}
