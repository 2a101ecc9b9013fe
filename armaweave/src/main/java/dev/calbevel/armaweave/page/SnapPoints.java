/*
 * Builds the snap description for one scroller. SnapPoints.of reads the scroller's snap type and
 * scroll padding, then collect walks its element descendants. It keeps those whose nearest
 * clipping ancestor is the scroller and whose alignment isn't none, and packs them with the
 * snapport into a Snap. The start/end flips are worked out once per scroller and passed down the
 * whole walk. align and offset are standalone helpers that turn one alignment word and an extent
 * into a scroll offset.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Length;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.data.Snap;

import java.util.ArrayList;
import java.util.List;

/// Resolves the snap points a scroller may rest at, from the scroller's own `scroll-snap-type` and each descendant's
/// `scroll-snap-align` plus scroll margins, into a [Snap]; [#offset] resolves an alignment word against a rect.
final class SnapPoints {
    private SnapPoints() {
    }

    /// overscroll containment flags, set where `overscroll-behavior` isn't `auto`: bit 0 X, bit 1 Y
    static int contain(Box b) {
        // Example: a non-auto X with an auto Y gives 1; both non-auto gives 3.
        return (b.style.get("overscroll-behavior-x").equals("auto") ? 0 : 1)
            | (b.style.get("overscroll-behavior-y").equals("auto") ? 0 : 2);
    }

    /**
     * Returns null when the type is none or when nothing below snaps. Logical axes map by flow:
     * when flow isn't 0, block means X and inline means Y, so block gives useX true and useY
     * false; in flow 0 it's the other way round.
     */
    static Snap of(Box scroller, float maxX, float maxY) {
        List<String> type = Length.words(scroller.style.get("scroll-snap-type"));
        String axis = type.get(0);
        if (axis.equals("none")) return null;
        boolean vertical = scroller.style.phys().flow != 0;
        boolean inline = axis.equals("inline");
        boolean block = axis.equals("block");
        boolean both = axis.equals("both");
        boolean useX = axis.equals("x") || both || (vertical ? block : inline);
        boolean useY = axis.equals("y") || both || (vertical ? inline : block);
        Style s = scroller.style;
        float roomX = ScrollChain.port(scroller, true);
        float roomY = ScrollChain.port(scroller, false);
        // Padding percentages resolve against the port on the same axis; the snapport is the port
        // less both paddings, floored at 0 so large padding can't make it negative.
        float padL = s.scrollPx("scroll-padding-left", roomX);
        float padR = s.scrollPx("scroll-padding-right", roomX);
        float padT = s.scrollPx("scroll-padding-top", roomY);
        float padB = s.scrollPx("scroll-padding-bottom", roomY);
        List<Snap.Area> areas = new ArrayList<>();
        collect(scroller, scroller, flips(scroller), areas);
        if (areas.isEmpty()) return null;
        // vertical-flow scrollers start their range at 0, others at the scroller's scrollMin
        return new Snap(type.size() > 1 && type.get(1).equals("mandatory"), useX, useY,
            vertical ? 0f : scroller.scrollMin, maxX, maxY, padL, padT,
            Math.max(0f, roomX - padL - padR), Math.max(0f, roomY - padT - padB), areas);
    }

    /// per-axis flips of start/end alignment, from the scroller's flow and direction
    private static boolean[] flips(Box scroller) {
        int flow = scroller.style.phys().flow;
        boolean rtl = scroller.style.rtl;
        // Flow 0 flips X only for rtl and never flips Y; any other flow flips X when it is 1, and
        // flips Y when "flow is 3" and rtl disagree, so flow 3 flips Y without rtl and not with
        // it.
        return new boolean[]{flow == 0 ? rtl : flow == 1, flow == 0 ? false : (flow == 3) != rtl};
    }

    /// recursive: an element yields a snap area only if its nearest clipping ancestor is this scroller. Each area
    /// records the index range of the areas collected from its own subtree
    private static void collect(Box scroller, Box at, boolean[] flip, List<Snap.Area> out) {
        for (Box kid : at.kids) {
            if (kid.kind != Box.Kind.ELEMENT) continue;
            // The slot is taken before recursing so this area precedes every area its subtree
            // adds; non-element kids are skipped along with their whole subtree.
            int slot = -1;
            Snap.Area area = areaOf(scroller, kid, flip);
            // Kids inside a nested clipping box are still visited, but their owner is that box, so
            // they add nothing here.
            if (area != null && ownerOf(kid) == scroller) {
                slot = out.size();
                out.add(area);
            }
            collect(scroller, kid, flip, out);
            if (slot >= 0) {
                Snap.Area a = out.get(slot);
                // The range is inclusive and counts the area itself: an area at slot 2 with two
                // descendant areas gets 2..4, a leaf gets 2..2.
                out.set(slot, new Snap.Area(a.key(), a.x0(), a.x1(), a.y0(), a.y1(), a.alignX(), a.alignY(),
                    a.always(), a.targeted(), slot, out.size() - 1));
            }
        }
    }

    /// the nearest clipping element above `b`, or the topmost box reached
    private static Box ownerOf(Box b) {
        Box p = ScrollChain.up(b);
        // Non-element and unstyled boxes are climbed past; the loop also stops at a box with no
        // parent, so with no clipping element the top is returned.
        while (p != null && p.parent != null
                && (p.kind != Box.Kind.ELEMENT || p.style == null || !p.style.clips())) {
            p = ScrollChain.up(p);
        }
        return p;
    }

    /// the snap area in the scroller's frame, extended by the element's scroll margins; null when it doesn't snap
    private static Snap.Area areaOf(Box scroller, Box kid, boolean[] flip) {
        List<String> align = Length.words(kid.style.get("scroll-snap-align"));
        // With a single word, first and last are the same, so it applies to both axes.
        String block = align.get(0);
        String inline = align.get(align.size() - 1);
        boolean vertical = scroller.style.phys().flow != 0;
        byte ax = alignment(vertical ? block : inline, flip[0]);
        byte ay = alignment(vertical ? inline : block, flip[1]);
        if (ax == 0 && ay == 0) return null;
        float left = ScrollChain.placeIn(kid, scroller, true);
        float top = ScrollChain.placeIn(kid, scroller, false);
        Style s = kid.style;
        // Margins grow the rect outward on each side; the two trailing zeros are the subtree
        // range, which collect sets afterwards.
        return new Snap.Area(kid.key, left - s.scrollPx("scroll-margin-left"), left + kid.w + s.scrollPx("scroll-margin-right"),
            top - s.scrollPx("scroll-margin-top"), top + kid.h + s.scrollPx("scroll-margin-bottom"), ax, ay,
            s.get("scroll-snap-stop").equals("always"),
            kid.inst != null && kid.inst.target, 0, 0);
    }

    /// 1 start, 2 center, 3 end, 0 none; `flip` swaps start and end
    private static byte alignment(String word, boolean flip) {
        return switch (word) {
            case "start" -> flip ? (byte) 3 : (byte) 1;
            case "end" -> flip ? (byte) 1 : (byte) 3;
            case "center" -> (byte) 2;
            default -> 0;
        };
    }

    /// the `scroll-snap-align` word for an axis: the last word for [horizontal], the first otherwise
    static String align(Box b, boolean horizontal) {
        List<String> align = Length.words(b.style.get("scroll-snap-align"));
        return horizontal ? align.get(align.size() - 1) : align.get(0);
    }

    /// the scroll offset aligning `start..end` to `align` within `room` minus the scroll padding,
    /// or NaN for none/unknown
    static float offset(String align, float start, float end, float room, float padStart, float padEnd) {
        // Example with start 100, end 300, room 400 and both pads 20: start gives 80, end gives
        // 300 - 380 = -80, center gives 200 - (20 + 180) = 0.
        return switch (align) {
            case "start" -> start - padStart;
            case "end" -> end - (room - padEnd);
            case "center" -> (start + end) / 2 - (padStart + (room - padStart - padEnd) / 2);
            default -> Float.NaN;
        };
    }
}
