/*
 * Line geometry of an inline formatting context read back from its fragments, for boxes placed
 * among lines: line boxes (one [top, bottom] per line, relative to the block's top; a fragment
 * starts a new line when it lies below the current one), the line a fragment is on, the content
 * area of an inline box around a fragment's baseline, outside list markers, and absolutely
 * positioned boxes whose containing block is an inline split into pieces.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;

import java.util.ArrayList;
import java.util.List;

/// Reads line boxes back from fragments and places boxes held by split inlines.
final class InlineAbsolutes {
    private static final float EPS = 0.01f;
    private final Layout lay;

    InlineAbsolutes(Layout lay) { this.lay = lay; }

    /// One [top, bottom] per line of `b`, in fragment order, relative to `b`'s top.
    List<float[]> lineBoxes(Box b) {
        List<float[]> out = new ArrayList<>();
        float[] cur = null;
        for (Box.Frag f : b.frags) {
            if (cur == null || f.y() >= cur[1] - EPS) {
                cur = new float[] {f.y(), f.y() + f.h()};
                out.add(cur);
            } else {
                cur[0] = Math.min(cur[0], f.y());
                cur[1] = Math.max(cur[1], f.y() + f.h());
            }
        }
        return out;
    }

    /// The index of the line holding the fragment's middle, or the last line.
    static int lineIndex(List<float[]> lines, Box.Frag f) {
        float mid = f.y() + f.h() / 2;
        for (int i = 0; i < lines.size(); i++) if (mid <= lines.get(i)[1] + EPS) return i;
        return lines.size() - 1;
    }

    /// The content area of inline box `e` on the line of text fragment `f`, as [top, bottom]:
    /// `e`'s ascent and descent around the fragment's baseline.
    float[] contentArea(Box.Frag f, Box e) {
        float asc = lay.asc(f.style()), desc = lay.desc(f.style());
        float base = f.y() + (f.h() - asc - desc) / 2 + asc;
        float[] area = lay.lineBreaker.contentArea(e.style);
        return new float[] {base - area[0], base + area[1]};
    }

    /// Whether `kid` is `b`'s list marker placed outside its lines.
    static boolean marksOutside(Box b, Box kid) {
        return kid.generated && "::marker".equals(kid.tag) && kid.style.absolute
            && (b.style.display == Display.LIST_ITEM || kid.parent == b);
    }

    /// Places positioned `kid`, whose containing block is the inline split into the pieces of
    /// `head`, against the rectangle from its first piece's start to its last piece's end.
    /// False when the pieces have no fragments to measure.
    boolean placeInSplit(Box kid, Box head) {
        Box host = LineSplits.splitHost(head);
        if (host == null || head.pieces == null) return false;
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (Box piece : head.pieces) {
            Box blk = piece.parent;
            float dx = 0, dy = 0;
            while (blk != null && blk.kind == Box.Kind.ELEMENT && blk.inlineLevel() && !blk.atomicInline())
                blk = blk.parent;
            if (blk == null) continue;
            for (Box a = blk; a != null && a != host; a = a.parent) { dx += a.x; dy += a.y; }
            for (Box.Frag f : blk.frags) {
                if (!LineFinisher.holds(piece, f.atom() != null ? f.atom() : f.owner())) continue;
                x0 = Math.min(x0, dx + f.x()); x1 = Math.max(x1, dx + f.x() + f.w());
                y0 = Math.min(y0, dy + f.y()); y1 = Math.max(y1, dy + f.y() + f.h());
            }
        }
        if (x0 > x1) return false;
        lay.outOfFlow.placeIn(host, kid, false, x0, y0, x1 - x0, y1 - y0, false);
        return true;
    }
}
