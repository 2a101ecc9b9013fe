/*
 * Places absolutely positioned and fixed boxes. staticPosition records where a box would have
 * stood in its parent's flow (staticX/staticY, relative to the parent). place and placeIn size the
 * box against its containing block (the holder's padding box, or the viewport for the outermost
 * list), lay it out with absBase and placing set so percentage and inset-derived heights resolve
 * (see DefiniteHeights), and position it with Anchoring: the insets, margins and static position
 * per axis, and for anchored boxes each position-try attempt in order until one fits.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.CssWords;

import java.util.List;

/// Sizing and placement of out-of-flow (absolute and fixed) boxes.
final class OutOfFlowLayout {
    private final Layout lay;
    /// The containing block height of the box being laid out, NaN outside placement.
    float absBase = Float.NaN;
    /// The positioned box being laid out, or null.
    Box placing;

    OutOfFlowLayout(Layout lay) { this.lay = lay; }

    /// The shift an anchored box takes so it follows its anchor's relative shift rather than
    /// its own ancestors'.
    static final class AnchorCtx {
        final Box kid, anchor;

        AnchorCtx(Box kid, Box anchor) { this.kid = kid; this.anchor = anchor; }

        float shiftX() { return shift(true); }

        float shiftY() { return shift(false); }

        private float shift(boolean x) {
            if (anchor == null) return 0;
            float own = (x ? RelativeShift.shiftX(anchor) : RelativeShift.shiftY(anchor))
                - RelativeShift.carried(anchor, x);
            return RelativeShift.chainShift(kid, null, x) - RelativeShift.chainShift(anchor, null, x) - own;
        }
    }

    /// Records where `kid` would stand in `b`'s flow, relative to `b`.
    void staticPosition(Box b, Box kid, boolean inline, ConstraintSpace space) {
        boolean rtl = b.style.rtl;
        kid.staticEnd = rtl;
        kid.staticEndY = false;
        kid.staticX = (rtl ? b.w - b.border(1) - b.pad(1) : b.contentLeft())
            + (inline ? StaticAnchor.startIndent(b, kid, rtl) : 0);
        float y = b.contentTop();
        if (inline && !b.frags.isEmpty()) {
            Box.Frag first = b.frags.get(0);
            y = first.y();
        } else {
            Box prev = null;
            for (Box k : b.kids) {
                if (k == kid) break;
                if (k.kind == Box.Kind.TEXT || k.style == null || k.style.absolute || Floats.is(k) || k.style.isNone())
                    continue;
                prev = k;
            }
            float cw = Math.max(0, b.w - b.insetX());
            if (prev != null) y = prev.y + prev.h + Math.max(0, Layout.margin(prev, 2, cw));
        }
        kid.staticY = y;
    }

    /// Whether `k`'s containing block is an inline split into pieces, placed by its host
    /// through [InlineAbsolutes#placeInSplit].
    boolean inPositionedInline(Box k) {
        Box head = LineSplits.splitHead(k);
        return head != null && head.pieces != null && !head.pieces.isEmpty();
    }

    /// Places `kid` against `container`'s padding box, or the viewport when `view` is set.
    void place(Box container, Box kid, boolean view) {
        float x, y, w, h;
        if (view || kid.style.fixed && container.parent == null) {
            x = 0;
            y = 0;
            for (Box p = container; p != null; p = p.parent) { x -= p.x; y -= p.y; }
            w = lay.viewW;
            h = Float.isNaN(lay.viewH) ? container.h : lay.viewH;
        } else {
            x = container.border(3);
            y = container.border(0);
            w = Math.max(0, container.w - container.border(1) - container.border(3));
            h = Math.max(0, container.h - container.border(0) - container.border(2));
        }
        placeIn(container, kid, view, x, y, w, h, false);
    }

    /// Sizes and positions `kid` in the containing block (x, y, w, h), given relative to
    /// `container`'s top left. With `sized` set the box keeps its laid-out size.
    void placeIn(Box container, Box kid, boolean view, float x, float y, float w, float h, boolean sized) {
        kid.holder = container;
        // The offset of kid's parent from the container, to turn container coordinates into
        // the parent's.
        float ox = 0, oy = 0;
        for (Box p = kid.parent; p != null && p != container; p = p.parent) { ox += p.x; oy += p.y; }
        Anchoring.Rect cb = new Anchoring.Rect(x, y, w, h);
        Anchoring.Lookup look = Anchoring.uses(kid.style) ? anchors(container, kid) : name -> null;
        List<Anchoring.Attempt> attempts = Anchoring.attempts(kid.style, lay.tries);
        boolean vertical = kid.style.wmode != 0;
        attempts = Anchoring.ordered(kid.style, vertical, attempts, a -> Anchoring.values(kid.style, a, look, cb));
        float baseKeep = absBase;
        Box placingKeep = placing;
        float px = 0, py = 0;
        Anchoring.Attempt chosen = null;
        try {
            for (int i = 0; i < attempts.size(); i++) {
                Anchoring.Attempt at = attempts.get(i);
                Anchoring.Values v = Anchoring.values(kid.style, at, look, cb);
                Anchoring.Rect a = v.area;
                if (!sized) size(kid, v, a);
                Anchoring.Rect an = look.find(null);
                float statX = (kid.parent == null ? 0 : ox) + kid.staticX;
                if (kid.staticEnd) statX -= kid.w + v.m[1] + v.m[3];
                float statY = (kid.parent == null ? 0 : oy) + kid.staticY;
                float nx = Anchoring.axis(a.x(), a.r(), v.l, v.r, kid.w, v.m[3], v.m[1], v.autoM[3], v.autoM[1],
                    v.areaMode, an == null ? 0 : an.x(), an == null ? 0 : an.r(), statX,
                    Anchoring.alignOf(kid.style.justifySelf, container, kid, true));
                float ny = Anchoring.axis(a.y(), a.b(), v.t, v.b, kid.h, v.m[0], v.m[2], v.autoM[0], v.autoM[2],
                    v.areaMode, an == null ? 0 : an.y(), an == null ? 0 : an.b(), statY,
                    Anchoring.alignOf(kid.style.alignSelfRaw, container, kid, false));
                // Outside an area, both insets and no auto margin: the self alignment places the box.
                if (!v.areaMode && !Float.isNaN(v.l) && !Float.isNaN(v.r) && !v.autoM[3] && !v.autoM[1])
                    nx = a.x() + AbsAlign.start(container, kid, true, v.l, v.r, a.w(), v.m[3], v.m[1], kid.w);
                if (!v.areaMode && !Float.isNaN(v.t) && !Float.isNaN(v.b) && !v.autoM[0] && !v.autoM[2])
                    ny = a.y() + AbsAlign.start(container, kid, false, v.t, v.b, a.h(), v.m[0], v.m[2], kid.h);
                // The first attempt stands unless a later one fits where it does not.
                if (i == 0) { px = nx; py = ny; chosen = at; }
                if (attempts.size() == 1 || Anchoring.fits(new Anchoring.Rect(nx - v.m[3], ny - v.m[0],
                        kid.w + v.m[1] + v.m[3], kid.h + v.m[0] + v.m[2]), cb)) {
                    px = nx; py = ny; chosen = at;
                    break;
                }
            }
        } finally {
            absBase = baseKeep;
            placing = placingKeep;
        }
        kid.x = px - ox;
        kid.y = py - oy;
        kid.absPlaced = true;
        if (look.find(null) != null || attempts.size() > 1) {
            lay.anchored = true;
            kid.anchorCtx = new AnchorCtx(kid, anchorBox);
            if (kid.inst != null && chosen != null) lay.lastSuccessful.placed(kid.inst, chosen);
        } else {
            kid.anchorCtx = null;
        }
        anchorBox = null;
    }

    /// Lays `kid` out at the size the values and its style give in area `a`.
    private void size(Box kid, Anchoring.Values v, Anchoring.Rect a) {
        float mx = v.m[1] + v.m[3], my = v.m[0] + v.m[2];
        float l = Float.isNaN(v.l) ? 0 : v.l, r = Float.isNaN(v.r) ? 0 : v.r;
        float room = Math.max(0, a.w() - l - r - mx);
        float sw = !Float.isNaN(v.w) ? v.w : lay.widthOf(kid, a.w(), room);
        if (Float.isNaN(sw)) {
            boolean both = !Float.isNaN(v.l) && !Float.isNaN(v.r) && !v.autoW;
            sw = both && !replaced(kid) ? room : lay.intrinsic.shrinkToFit(kid, a.w(), room);
        }
        float width = lay.clampW(kid, sw, a.w());
        absBase = a.h();
        placing = kid;
        float defH = !Float.isNaN(v.h) ? v.h : Layout.specH(kid, a.h());
        if (Float.isNaN(defH) && !Float.isNaN(v.t) && !Float.isNaN(v.b) && !v.autoH
                && kid.heightLen().isAuto() && !replaced(kid))
            defH = Math.max(0, a.h() - v.t - v.b - my);
        lay.layout(kid, width, defH, lay.space.withFloats(null).withPctH(a.h()));
    }

    private static boolean replaced(Box b) { return b.isImage() || b.canvasLike() || b.isControl(); }

    /// The box whose anchor the last lookup found.
    private Box anchorBox;

    /// Finds anchors by `anchor-name` among the boxes laid out before `kid`, as rectangles
    /// relative to `container`.
    private Anchoring.Lookup anchors(Box container, Box kid) {
        return name -> {
            String n = name != null ? name : kid.style.get("position-anchor");
            if (n == null || n.equals("none") || n.equals("auto")) return null;
            Box root = lay.rootBox != null ? lay.rootBox : container;
            Box found = find(root, n, kid, container);
            if (found == null) return null;
            if (name == null) anchorBox = found;
            float x = found.x, y = found.y;
            for (Box p = found.parent; p != null; p = p.parent) { x += p.x; y += p.y; }
            for (Box p = container; p != null; p = p.parent) { x -= p.x; y -= p.y; }
            return new Anchoring.Rect(x, y, found.w, found.h);
        };
    }

    /// The last box in tree order whose anchor-name lists `name`, leaving out `kid` and the
    /// boxes after its containing block `end`, which are not laid out yet.
    private static Box find(Box b, String name, Box kid, Box end) {
        Box out = null;
        for (Box k : b.kids) {
            if (k == kid) continue;
            if (k.kind == Box.Kind.ELEMENT && k.style != null) {
                String names = k.style.get("anchor-name");
                if (names != null)
                    for (String w : CssWords.splitSpacesCommas(names.trim())) if (w.equals(name)) out = k;
                Box deeper = find(k, name, kid, end);
                if (deeper != null) out = deeper;
            }
            for (Box p = end; p != null; p = p.parent) if (p == k) return out;
        }
        return out;
    }
}
