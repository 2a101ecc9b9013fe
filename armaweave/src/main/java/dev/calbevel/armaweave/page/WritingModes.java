/*
 * Decides the used writing mode and direction of a document, converts a vertical flow root between
 * the logical coordinates its layout uses and its parent's physical coordinates, and handles
 * per-character text orientation. Before layout, enter switches a flow root and its same-flow
 * descendants to logical styles and moves scroll state into logical fields. After layout, map
 * rewrites every stored geometry of the root (fragments, spots, borders, decorations, rules,
 * children) back to physical axes, swaps width and height and restores physical styles; reset
 * restores styles without remapping. All coordinate conversion goes through px and py. The text
 * helpers pick upright or sideways glyphs, reorder bidi runs, split runs for text-combine-upright
 * and measure line extents.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.UnicodeBidi;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/** Writing-mode support: used writing mode and direction, text orientation, text
 *  combine upright, and the mapping of vertical flows between their logical layout
 *  geometry and the parent's physical geometry. */
final class WritingModes {
    /** TCU: the placeholder codepoint a combined upright run paints under.*/
    static final char TCU = '\ufdd0';

    private WritingModes() {}

    /** Enter a flow root: switch its layout style and its same-flow descendants to
     *  logical addressing and turn the physical scroll state into logical scroll. */
    static void enter(Box box, int flow) {
        box.layoutStyle(box.style.logical(flow));
        // Flow 0 needs only the style switch, with no scroll or descendant changes.
        if (flow == 0) return;
        // Logical block-axis scroll: flow 1 mirrors x, so the request is measured back from
        // askedOrigin, e.g. origin 300 and askedX 100 give 200. A NaN request, or a NaN origin
        // under flow 1, gives 0, and the clamp keeps the result non-negative.
        box.scrollAsked = Float.isNaN(box.askedX) ? 0f
                : flow == 1 ? (Float.isNaN(box.askedOrigin) ? 0f
                        : Math.max(0f, box.askedOrigin - box.askedX))
                : box.askedX;
        // Under flow 3 the logical x is mirrored from the origin, preferring askedOrigin over
        // scrollOrigin, e.g. origin 500 and scrollY 120 give 380. Other flows copy scrollY
        // directly, since logical x runs along physical y.
        box.scrollX = flow == 3
                ? Math.max(0f, (Float.isNaN(box.askedOrigin) ? box.scrollOrigin : box.askedOrigin)
                        - box.scrollY)
                : box.scrollY;
        // Only kids sharing this flow recurse. A kid with a different flow gets a logical view of
        // its own style, but its scroll and descendants are left untouched.
        for (Box kid : box.kids) {
            if (kid.style == null) continue;
            if (kid.style.phys().flow == flow) enter(kid, flow);
            else kid.layoutStyle(kid.style.logical(flow));
        }
    }

    /** Used direction: taken from the body unless the root or the body has
     *  containment, in which case the root keeps its own direction. */
    static boolean usedDirection(Style root, Style body) {
        // A null body also falls back to the root's direction.
        return body != null && !contained(root) && !contained(body) ? body.rtl : root.rtl;
    }

    /** The document's principal writing mode: the root box's mode, taken from its
     *  <body> child (a containment body or root associates none and keeps the root). */
    static byte rootMode(Box root) {
        // The root may itself be html or may hold an html element child. A body found directly
        // under the root ends the search at once.
        Box html = "html".equals(root.tag) ? root : null;
        for (Box kid : root.kids) {
            if (kid.kind != Box.Kind.ELEMENT) continue;
            if ("body".equals(kid.tag))
                return !contained(root) && !contained(kid) ? kid.style.wmode : root.style.wmode;
            if ("html".equals(kid.tag)) html = kid;
        }
        // Without an html child, or when the root is html and had no direct body, the root's own
        // mode stands.
        if (html == null || html == root) return root.style.wmode;
        for (Box node : html.kids) {
            if (node.kind != Box.Kind.ELEMENT || !"body".equals(node.tag)) continue;
            // Containment on html or body makes html's used style supply the mode instead of the
            // body's.
            Style body = !contained(html) && !contained(node) ? node.style : html.style.used();
            return body.wmode;
        }
        return html.style.used().wmode;
    }

    /** Apply the principal writing mode to the root's children: a child whose
     *  physical mode equals the root's old mode takes the principal mode, and
     *  anonymous top-level children take the root's direction. */
    static void principal(Box root, byte wm, boolean flows) {
        // The root's physical mode before the change. Descendants whose physical mode equals it
        // are the ones switched to wm.
        byte old = root.style.phys().wmode;
        // False unless flows is set, wm is non-zero and differs from old. When false, no mode
        // changes, but anonymous top-level children still take the root direction in used.
        boolean mode = flows && wm != 0 && old != wm;
        for (Box kid : root.kids) used(kid, old, wm, mode, root.style.rtl, true);
    }

    /**
     * Walks a subtree applying the principal mode and direction. Style-less boxes and body
     * elements end the walk, so body keeps its own mode.
     */
    private static void used(Box box, byte old, byte wm, boolean mode, boolean rtl,
            boolean top) {
        if (box.style == null || box.kind == Box.Kind.ELEMENT && "body".equals(box.tag)) return;
        Style base = box.style.used();
        boolean swap = mode && base.phys().wmode == old;
        // The root direction overrides only anonymous boxes at the top level. Every deeper box
        // keeps its used direction.
        Style shown = base.principal(swap ? wm : base.wmode,
                top && box.kind == Box.Kind.ANONYMOUS ? rtl : base.rtl);
        // True when the box currently holds a derived view rather than its used style.
        boolean viewed = box.style != base;
        if (box.style != shown) box.layoutStyle(shown);
        // Descendants are visited only when this box swapped or held a view, so an unaffected
        // subtree is not walked.
        if (swap || viewed)
            for (Box kid : box.kids) used(kid, old, wm, mode, rtl, false);
    }

    private static boolean contained(Style style) {
        // A missing value defaults to none. Any other value counts as containment, and a null
        // return counts as none.
        String value = style.get("contain", "none");
        return value != null && !value.equals("none");
    }

    private static boolean contained(Box box) {
        return contained(box.style);
    }

    /** Convert one flow root's geometry from its inner logical coordinate system back
     *  to the parent's physical system. Descendants with the same flow are mapped
     *  recursively; others are remapped as one box. */
    static void map(Box box, int flow) {
        // The identity set records atomic inlines already mapped through fragments, so each is
        // mapped once by reference even if the kid list also holds it.
        map(box, flow, Collections.newSetFromMap(new IdentityHashMap<>()));
    }

    private static void map(Box box, int flow, Set<Box> atoms) {
        Extents.dropOwn(box);
        // Logical width becomes physical height: a logical 200 by 50 box is 50 wide and 200 tall
        // physically.
        float physW = box.h, physH = box.w;
        // Under flow 1 with scrolling, content overflowing the inner height shifts the mirrored x
        // origin, e.g. contentHeight 500, h 300 and insetY 20 give 500 - 280 = 220. Content that
        // fits gives 0.
        float offX = flow == 1 && box.style.scrolls()
                ? Math.max(0f, box.contentHeight - (box.h - box.insetY())) : 0f;
        // The flow 3 counterpart: width overflow shifts the mirrored y origin.
        float offY = flow == 3 && box.style.scrollsX()
                ? Math.max(0f, box.contentWidth - (box.w - box.insetX())) : 0f;
        // Block-axis scroll, captured before scrollX and scrollY are rewritten below.
        float blockScroll = box.scrollY;
        if (!box.frags.isEmpty()) {
            List<Box.Frag> out = new ArrayList<>(box.frags.size());
            for (Box.Frag f : box.frags) {
                float x = offX + px(flow, physW, physH, f.x(), f.y(), f.w(), f.h());
                float y = offY + py(flow, physW, physH, f.x(), f.y(), f.w(), f.h());
                // Width and height swap, and the fragment style returns to its physical form.
                out.add(new Box.Frag(f.text(), f.style() == null ? null : f.style().phys(),
                        f.atom(), f.owner(), f.live(), x, y, f.h(), f.w(), f.rtl(),
                        f.combined(), f.spBox()));
                // Map each atomic inline once, from the first fragment that holds it.
                if (f.atom() != null && atoms.add(f.atom()))
                    child(f.atom(), flow, physW, physH, offX, offY, atoms);
            }
            box.frags = out; box.hitTextFrags = null;
        }
        if (box.spots != null) {
            float[] sp = new float[box.spots.length];
            // Spots are x, y, w, h quadruples. A trailing partial group stays zero in the new
            // array.
            for (int i = 0; i + 3 < sp.length; i += 4) {
                float x = box.spots[i], y = box.spots[i + 1], w = box.spots[i + 2], h = box.spots[i + 3];
                sp[i] = offX + px(flow, physW, physH, x, y, w, h); sp[i + 1] = offY + py(flow, physW, physH, x, y, w, h);
                sp[i + 2] = h; sp[i + 3] = w;
            }
            box.spots = sp;
        }
        if (box.collapsed != null && !box.collapsed.segs.isEmpty()) {
            // Collapsed border segments and their pieces get the same offsets, with the horizontal
            // flag flipped.
            box.collapsed.segs = physical(box.collapsed.segs, flow, physW, physH, offX, offY);
            if (box.collapsed.pieces != null) box.collapsed.pieces.replaceAll(list ->
                    physical(list, flow, physW, physH, offX, offY));
        }
        if (box.decors != null) {
            List<Box.Decor> out = new ArrayList<>(box.decors.size());
            for (Box.Decor d : box.decors) {
                float w = d.x1() - d.x0(), h = d.y1() - d.y0();
                float x = offX + px(flow, physW, physH, d.x0(), d.y0(), w, h), y = offY + py(flow, physW, physH, d.x0(), d.y0(), w, h);
                // Decor stores x0, x1, y0, y1, so the physical x extent is the logical height and
                // the y extent the logical width.
                out.add(new Box.Decor(d.box(), x, x + h, y, y + w, d.first(), d.last(), d.own()));
            }
            box.decors = out;
        }
        // Column fragments, column rules, row rules and spin are mapped without the scroll
        // offsets, unlike fragments, spots and borders.
        box.colFrags = quads(box.colFrags, flow, physW, physH);
        box.colRules = quads(box.colRules, flow, physW, physH);
        box.rowRules = segs(box.rowRules, flow, physW, physH);
        box.spin = quads(box.spin, flow, physW, physH);
        // Atomic inlines already mapped through fragments are skipped. The rest use the same
        // offsets.
        for (Box kid : box.kids)
            if (!atoms.contains(kid)) child(kid, flow, physW, physH, offX, offY, atoms);
        // Sizes swap only after all contents were mapped against physW and physH.
        box.w = physW; box.h = physH;
        float cw = box.contentWidth, sx = box.scrollX;
        box.contentWidth = box.contentHeight; box.contentHeight = cw;
        // Express scroll in the physical offsets used by rendering and scroll paths.
        box.scrollX = flow == 1 ? offX - Math.min(offX, Math.max(0f, blockScroll)) : blockScroll;
        // scrollOrigin keeps the mirrored axis offset, which enter reads back when the box is laid
        // out again.
        box.scrollOrigin = flow == 3 ? offY : offX;
        box.scrollY = flow == 3 ? offY - Math.min(offY, Math.max(0f, sx)) : sx;
        // The physical style is restored last, after all geometry is physical.
        box.layoutStyle(box.style.phys());
    }

    /**
     * Gap rule segments map like quads, without scroll offsets, and the vertical flag flips with
     * the axes.
     */
    private static List<GapRules.Seg> segs(List<GapRules.Seg> items, int flow, float pw,
            float ph) {
        if (items == null) return null;
        List<GapRules.Seg> out = new ArrayList<>(items.size());
        for (GapRules.Seg s : items)
            out.add(new GapRules.Seg(px(flow, pw, ph, s.x(), s.y(), s.w(), s.h()),
                    py(flow, pw, ph, s.x(), s.y(), s.w(), s.h()), s.h(), s.w(),
                    !s.vertical(), s.color(), s.style(), s.width()));
        return out;
    }

    /**
     * Unlike segs, these take the scroll offsets o and oy.
     */
    private static List<CollapsedBorders.Seg> physical(List<CollapsedBorders.Seg> items,
            int flow, float pw, float ph, float o, float oy) {
        List<CollapsedBorders.Seg> out = new ArrayList<>(items.size());
        for (CollapsedBorders.Seg s : items)
            out.add(new CollapsedBorders.Seg(o + px(flow, pw, ph, s.x(), s.y(), s.w(), s.h()),
                    oy + py(flow, pw, ph, s.x(), s.y(), s.w(), s.h()), s.h(), s.w(),
                    s.width(), s.style(), s.color(), !s.horizontal()));
        return out;
    }

    /**
     * Maps x, y, w, h quadruples with width and height swapped. A partial trailing group stays
     * zero.
     */
    private static float[] quads(float[] src, int flow, float pw, float ph) {
        if (src == null) return null;
        float[] out = new float[src.length];
        for (int i = 0; i + 3 < src.length; i += 4) {
            out[i] = px(flow, pw, ph, src[i], src[i + 1], src[i + 2], src[i + 3]);
            out[i + 1] = py(flow, pw, ph, src[i], src[i + 1], src[i + 2], src[i + 3]);
            out[i + 2] = src[i + 3];
            out[i + 3] = src[i + 2];
        }
        return out;
    }

    /** Map a direct child's position, static position and size to physical
     *  coordinates; a child with the same flow is mapped as a whole subtree. */
    static void child(Box kid, int flow, float pw, float ph, float o, float oy,
            Set<Box> atoms) {
        // Text and never-placed inline boxes carry no geometry of their own; they
        // are mapped from the origin.
        boolean unplaced = kid.kind == Box.Kind.TEXT || (neverPlaced(kid) && !atoms.contains(kid));
        // An unplaced kid maps from a zero box at the origin.
        float x = unplaced ? 0 : kid.x, y = unplaced ? 0 : kid.y;
        float w = unplaced ? 0 : kid.w, h = unplaced ? 0 : kid.h;
        kid.x = o + px(flow, pw, ph, x, y, w, h);
        kid.y = oy + py(flow, pw, ph, x, y, w, h);
        // The static position maps as a zero-size point.
        float sx = kid.staticX, sy = kid.staticY;
        kid.staticX = o + px(flow, pw, ph, sx, sy, 0, 0);
        kid.staticY = oy + py(flow, pw, ph, sx, sy, 0, 0);
        // Swap the static end flags to the physical axes, flipping the mirrored one.
        boolean endX = kid.staticEnd, endY = kid.staticEndY;
        if (flow != 0) {
            // Flow 1 mirrors x, so the physical x end flag is the inverted logical y flag. Flow 3
            // inverts the other one.
            kid.staticEnd = flow == 1 ? !endY : endY;
            kid.staticEndY = flow == 3 ? !endX : endX;
        }
        // A same-flow kid remaps its whole subtree with the shared atom set. Any other kid only
        // swaps size, and its inner geometry is kept.
        if (kid.style != null && kid.style.phys().flow == flow) map(kid, flow, atoms);
        else {
            // w and h are the values read above, so an unplaced kid ends with zero size.
            kid.w = h; kid.h = w;
            Extents.dropOwn(kid);
            if (kid.style != null) kid.layoutStyle(kid.style.phys());
        }
    }

    /** True for plain inline boxes that are neither atomic inlines nor flex or
     *  grid items, which get no position of their own. */
    static boolean neverPlaced(Box box) {
        // A style-less box is never counted.
        return box.style != null && box.inlineLevel() && !box.atomicInline()
                && !item(box);
    }

    /** True for a never-placed box whose parent has a vertical flow, so its
     *  geometry is only produced by mapping. */
    static boolean mappedOnly(Box box) {
        return box.parent != null && box.parent.style != null
                && box.parent.style.phys().flow != 0 && neverPlaced(box);
    }

    private static boolean item(Box box) {
        // A box without a parent is never an item.
        Style s = box.parent == null ? null : box.parent.style;
        return s != null && (s.isFlex() || s.isGrid());
    }

    // Physical offset of a logical shift: the axes swap, flow 1 mirrors the
    // resulting x and flow 3 the resulting y.
    static float[] physicalMove(int flow, float fill, float progression) {
        // For example, fill 10 and progression 4 give (-4, 10) under flow 1 and (4, -10) under
        // flow 3. Any other non-zero flow swaps without mirroring.
        return flow == 0 ? new float[] {fill, progression}
                : new float[] {flow == 1 ? -progression : progression,
                        flow == 3 ? -fill : fill};
    }

    // Top-left of a logical (x, y) box extent mapped to physical coordinates. For
    // flow 1: phys_x = pw - y - h, phys_y = x; for flow 3: phys_x = y, phys_y = ph - x - w.
    static float px(int flow, float pw, float ph, float x, float y, float w, float h) {
        // For example, flow 1 with pw 300, y 40 and h 20 gives 240. Every flow other than 1,
        // including 0, returns y, so the axes always swap.
        return flow == 1 ? pw - y - h : y;
    }

    static float py(int flow, float pw, float ph, float x, float y, float w, float h) {
        // For example, flow 3 with ph 400, x 30 and w 100 gives 270.
        return flow == 3 ? ph - x - w : x;
    }

    /** Restore the physical layout style on a flow root and its descendants,
     *  recursing into those with the same flow. */
    static void reset(Box box, int flow) {
        // Mirrors enter's traversal but leaves scroll fields alone.
        box.layoutStyle(box.style.phys());
        if (flow == 0) return;
        for (Box kid : box.kids) {
            if (kid.style == null) continue;
            if (kid.style.phys().flow == flow) reset(kid, flow);
            else kid.layoutStyle(kid.style.phys());
        }
    }

    // --- Text orientation and text-combine-upright -----------

    /** True when the run lays out in consecutive upright cells: upright
     *  orientation in a vertical mode. */
    static boolean uprightRun(Style style) {
        return style.textOrient == 1
                && (style.wmode == 1 || style.wmode == 2);
    }

    /** Whether a codepoint stands upright in a line: upright orientation in a
     *  vertical mode, sideways orientation and modes 3 and 4 never, otherwise
     *  by codepoint class. */
    static boolean upright(Style style, int cp) {
        // textOrient 1 decides by mode alone, before the codepoint is looked at.
        if (style.textOrient == 1)
            return style.wmode == 1 || style.wmode == 2;
        if (style.textOrient == 2 || style.wmode == 3 || style.wmode == 4) return false;
        return mixedUpright(cp);
    }

    /** Codepoints that stand upright under mixed orientation: East Asian scripts,
     *  fullwidth forms and a set of symbols. */
    static boolean mixedUpright(int cp) {
        // Plain range tests with no table. Anything outside these ranges, such as Latin letters,
        // is sideways.
        return cp >= 0x1100 && cp <= 0x11FF          // Hangul Jamo
                || cp >= 0x2E80 && cp <= 0xA4CF     // CJK radicals..Yi
                || cp >= 0xAC00 && cp <= 0xD7FF     // Hangul syllables
                || cp >= 0xF900 && cp <= 0xFAFF     // CJK compatibility
                || cp >= 0xFE10 && cp <= 0xFE1F     // vertical forms
                || cp >= 0xFE30 && cp <= 0xFE4F     // CJK compatibility forms
                || cp >= 0xFF01 && cp <= 0xFF60 && cp != 0xFF0D && (cp < 0xFF1C || cp > 0xFF1E) // fullwidth forms except hyphen-minus and < = >
                || cp >= 0xFFE0 && cp <= 0xFFE7     // fullwidth signs
                || cp >= 0x1F000 && cp <= 0x1FAFF   // symbol planes
                || cp >= 0x20000 && cp <= 0x3FFFF   // CJK extensions
                || cp == 0x00A7 || cp == 0x00A9 || cp == 0x00AE      // § © ®
                || cp == 0x00B1 || cp == 0x00BC || cp == 0x00BD || cp == 0x00BE // ± ¼ ½ ¾
                || cp == 0x00D7 || cp == 0x00F7                      // × ÷
                || cp >= 0x2150 && cp <= 0x218F     // number forms
                || cp >= 0x2460 && cp <= 0x24FF     // enclosed alphanumerics
                || cp >= 0x25A0 && cp <= 0x25FF     // geometric shapes
                || cp >= 0x2600 && cp <= 0x26FF && cp != 0x2690   // misc symbols except U+2690
                ;
    }

    /** Reorder a line's text into visual order by its bidi runs, reversing the
     *  right-to-left runs; under bidi-override the whole text is reversed when
     *  the direction is right-to-left. */
    static String visual(String text, boolean rtl, UnicodeBidi unicodeBidi) {
        // Under override the direction alone decides. StringBuilder.reverse keeps surrogate pairs
        // in order.
        if (unicodeBidi != null && unicodeBidi.override()) return rtl ? new StringBuilder(text).reverse().toString() : text;
        // Fast path: text with no bidi characters in a left-to-right paragraph is already in
        // visual order.
        if (!Bidi.requiresBidi(text.toCharArray(), 0, text.length()) && !rtl) return text;
        Bidi bidi = new Bidi(text, rtl ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT);
        if (bidi.isLeftToRight()) return text;
        int n = bidi.getRunCount();
        // reorderVisually takes an Object array, hence the boxed run indices.
        byte[] levels = new byte[n]; Integer[] idx = new Integer[n];
        for (int i = 0; i < n; i++) { levels[i] = (byte) bidi.getRunLevel(i); idx[i] = i; }
        Bidi.reorderVisually(levels, 0, idx, 0, n);
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < n; i++) {
            String run = text.substring(bidi.getRunStart(idx[i]), bidi.getRunLimit(idx[i]));
            // Odd embedding levels are right-to-left, so those runs have their characters reversed
            // after run reordering.
            out.append((bidi.getRunLevel(idx[i]) & 1) == 1 ? new StringBuilder(run).reverse() : run);
        }
        return out.toString();
    }

    /** Whether text-combine-upright applies: all or digits, in a vertical mode. */
    static boolean combines(Style style) {
        return (style.tcuAll || style.tcuDigits > 0)
                && (style.wmode == 1 || style.wmode == 2);
    }

    /** Split text into plain parts and TCU-led combined parts: the whole text
     *  under "all", else the ASCII digit runs no longer than the digit limit.
     *  Null when nothing combines. */
    static java.util.List<String> combineSplit(String text, Style style) {
        // Not sole: blank text combines nothing.
        return combineSplit(text, style, false);
    }

    /** `sole`: a blank run still combines into one cell instead of vanishing. */
    static java.util.List<String> combineSplit(String text, Style style, boolean sole) {
        java.util.List<String> parts = new java.util.ArrayList<>();
        if (style.tcuAll) {
            // Preserved white space: the whole run verbatim in one TCU cell.
            if (style.preserves())
                return text.isEmpty() ? null : new java.util.ArrayList<>(java.util.List.of(TCU + text));
            // Empty text combines nothing, and blank text only when sole.
            if (text.isEmpty() || (text.isBlank() && !sole)) return null;
            // Collapse white space to single spaces inside the cell.
            parts.add(TCU + CssWords.squeeze(text.strip(), " \t\n\r\f", " "));
            return parts;
        }
        // plain marks where pending uncombined text starts.
        int plain = 0, i = 0;
        while (i < text.length()) {
            if (text.charAt(i) >= '0' && text.charAt(i) <= '9') {
                int j = i;
                while (j < text.length() && text.charAt(j) >= '0' && text.charAt(j) <= '9') j++;
                // Only ASCII digit runs no longer than tcuDigits combine. For example, with limit
                // 2, "ab123c45" gives "ab123c" and TCU+"45", while "123" stays plain; a limit of 0
                // combines nothing.
                if (j - i <= style.tcuDigits) {
                    if (i > plain) parts.add(text.substring(plain, i));
                    parts.add(TCU + text.substring(i, j));
                    plain = j;
                }
                i = j;
            } else i++;
        }
        // Null when no run qualified, so callers can tell that nothing combined.
        if (parts.isEmpty()) return null;
        if (plain < text.length()) parts.add(text.substring(plain));
        return parts;
    }

    /** A run's line extent: upright cells advance by the font size, sideways runs
     *  by their measured width, plus letter spacing per cell (non-spacing marks
     *  are not counted as cells). */
    static float lineLength(String text, Style style, Font font, TextMetrics metrics) {
        float len = 0;
        for (int i = 0; i < text.length();) {
            boolean up = upright(style, text.codePointAt(i));
            int j = i;
            // Non-spacing marks join the current run whatever their orientation, so they stay with
            // their base character.
            while (j < text.length() && (upright(style, text.codePointAt(j)) == up
                    || Character.getType(text.codePointAt(j)) == Character.NON_SPACING_MARK))
                j += Character.charCount(text.codePointAt(j));
            String run = text.substring(i, j);
            int n = 0;
            for (int k = 0; k < run.length(); k = run.offsetByCodePoints(k, 1))
                if (Character.getType(run.codePointAt(k)) != Character.NON_SPACING_MARK) n++;
            // Font size per cell applies only under uprightRun. Upright characters under mixed
            // orientation are measured by the metrics. For example, three upright cells at size 16
            // with spacing 2 give 54.
            len += (up && uprightRun(style) ? style.fontSize * n : metrics.textWidth(run, font))
                    + style.letterSpacing * n;
            i = j;
        }
        return len;
    }

}
