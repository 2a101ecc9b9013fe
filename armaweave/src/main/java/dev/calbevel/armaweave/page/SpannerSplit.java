/*
 * Cuts the content of multicol containers at column-span: all descendants, so that each spanner
 * becomes a direct child placed between pieces of the blocks that held it. splitKids does this for
 * all of a container's kids in one pass. split does the cutting recursively: piece 0 is the
 * original box and the rest are copies, each wearing a view of the style with its inner edges
 * removed. note stores on each box a key made of the style verdicts that decide cutting. On
 * restyle, cutMoved compares that key, and settle either re-splits the affected chain in place or
 * hands back the container so it can be rebuilt whole.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Slots;
import dev.calbevel.armaweave.css.Style;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/// Spanner segmentation: cutting a multicol container's content at its `column-span: all` descendants.
final class SpannerSplit {

    /**
     * Slot ids resolved once and used for the style reads in spanner and splittable.
     */
    private static final int I_CONTAIN = Slots.id("contain"), I_FILTER = Slots.id("filter"), I_OPACITY = Slots.id("opacity");

    private SpannerSplit() {}

    /// An in-flow, non-float element with `column-span: all`, or a transparent block wrapper whose only
    /// non-blank child is itself a spanner.
    static boolean spanner(Box k) {
        // Absolutely positioned and floating boxes never count as spanners.
        if (k.kind != Box.Kind.ELEMENT || k.style.absolute || k.style.floating) return false;
        if (k.style.spanAll) return true;
        // a transparent wrapper: a plain block with no columns, clipping, transform, containment or filter,
        // no top/bottom border or padding, no own height, and exactly one non-text child plus blank text
        if (k.style.display != Display.BLOCK || k.style.multicol() || k.style.clips()
                || k.style.transformed || !k.style.get(I_CONTAIN).equals("none")
                || !k.style.get(I_FILTER).equals("none")) return false;
        if (topEdge(k) || bottomEdge(k) || ownHeight(k)) return false;
        Box only = null;
        for (Box c : k.kids) {
            if (c.kind == Box.Kind.TEXT) {
                if (c.text != null && !c.text.isBlank()) return false;
            } else {
                if (only != null) return false;
                only = c;
            }
        }
        // Example: a div whose only kids are whitespace text and a column-span: all child is
        // itself a spanner, and so is every such wrapper stacked around it.
        return only != null && spanner(only);
    }

    /// A splittable in-flow block, not itself a spanner, with a spanner somewhere among its in-flow element
    /// descendants reachable through splittable blocks.
    static boolean deepSpanner(Box k) {
        // A spanner is excluded, so no box is both a spanner and a deep spanner; out-of-flow kids
        // are skipped without ending the search.
        if (k.kind != Box.Kind.ELEMENT || k.style.absolute || k.style.floating || spanner(k)
            || !splittable(k)) return false;
        for (Box c : k.kids) {
            if (c.kind != Box.Kind.ELEMENT || c.style.absolute || c.style.floating) continue;
            if (spanner(c) || deepSpanner(c)) return true;
        }
        return false;
    }

    /// the box has a non-auto height
    static boolean ownHeight(Box k) { return !k.style.height.isAuto(); }

    /**
     * Padding and border index 0 are the top side and index 2 the bottom; a positive sum means the
     * box has an edge that split keeps on an end piece.
     */
    private static boolean topEdge(Box k) { return k.style.padding[0].resolveOr(0, 0) + k.style.borderWidth[0] > 0; }

    private static boolean bottomEdge(Box k) { return k.style.padding[2].resolveOr(0, 0) + k.style.borderWidth[2] > 0; }

    /// safe to cut into pieces: a plain block forming no new context, without clipping, transform, containment,
    /// filter or opacity.
    private static boolean splittable(Box k) {
        // Opacity must be exactly the string 1, and Margins.formsContext must report no new
        // context.
        return k.style.display == Display.BLOCK && !Margins.formsContext(k) && !k.style.clips()
            && !k.style.transformed && k.style.get(I_CONTAIN).equals("none")
            && k.style.get(I_FILTER).equals("none") && k.style.get(I_OPACITY).equals("1");
    }

    /// The bits stored in Box#cutKey: every style verdict that decides how the box is cut (see cutMoved).
    private static int key(Box k) {
        Style s = k.style;
        // Bit 1 is always set, so a noted key is never 0, which cutMoved reads as never noted.
        // Bits 16 to 512 are set only for block elements; for example, a splittable plain block
        // with top padding gives 1 | 16 | 64 | 128 = 209.
        int key = 1;
        if (s.spanAll) key |= 2;
        if (s.absolute) key |= 4;
        if (s.floating) key |= 8;
        if (s.display == Display.BLOCK && k.kind == Box.Kind.ELEMENT) {
            key |= 16;
            if (spanner(k)) key |= 32;
            if (splittable(k)) key |= 64;
            if (topEdge(k)) key |= 128;
            if (bottomEdge(k)) key |= 256;
            if (ownHeight(k)) key |= 512;
        }
        return key;
    }

    /// Whether the instance or a descendant reachable through block instances has `column-span: all`.
    private static boolean holdsSpanner(Instance i) {
        if (i.style != null && i.style.spanAll) return true;
        for (Instance k : i.kids) {
            // Instances without a style are skipped with their subtree, and only block instances
            // are descended into.
            if (k.style == null) continue;
            if (k.style.spanAll || (k.style.display == Display.BLOCK && holdsSpanner(k))) return true;
        }
        return false;
    }

    /// Whether a restyle from `old` to `now` may change how this box is cut: its multicol state flipped, or its
    /// cut key drifted from the noted one while it keeps the `now` style. Only counts when a spanner is held below.
    static boolean cutMoved(Box b, Style old, Style now) {
        boolean columns = old.multicol() != now.multicol();
        // b.style == now is an identity test, so the key is compared only once the box wears this
        // exact new style object.
        boolean cut = b.cutKey != 0 && b.style == now && key(b) != b.cutKey;
        return (columns || cut) && holdsSpanner(b.inst);
    }

    /// Re-split after a cut change: walks up from `b` through splittable blocks to the nearest multicol
    /// container, and if the topmost block reached now holds a deep spanner, splits it in place, adding the new
    /// pieces to `made`. Returns the container when the chain already carries pieces (so it must be rebuilt
    /// whole), otherwise null.
    static Box settle(Box b, List<Box> made) {
        if (b.kind != Box.Kind.ELEMENT || b.style == null) return null;
        Box top = b;
        Box m = b.parent;
        // cut records whether b, or any splittable ancestor passed on the way up, is already a
        // piece or an already placed spanner.
        boolean cut = b.slicePieces != null || b.spanFrom != null;
        while (m != null && m.style != null && !m.style.multicol()) {
            // A non-splittable block between b and the container stops the walk, so nothing is
            // changed.
            if (!splittable(m)) return null;
            cut |= m.slicePieces != null || m.spanFrom != null;
            top = m;
            m = m.parent;
        }
        if (m == null || m.style == null) return null;
        // Keys are refreshed on the whole chain before testing, so later cutMoved calls compare
        // against this state.
        note(top);
        if (!deepSpanner(top)) return null;
        // Existing pieces aren't patched here; the caller gets the container back to rebuild.
        if (cut) return m;
        int at = m.kids.indexOf(top);
        List<Box> parts = split(top);
        m.kids.remove(at);
        m.kids.addAll(at, parts);
        // ordered is cleared because the kid list just changed.
        m.ordered = null;
        for (Box p : parts) {
            p.parent = m;
            made.add(p);
        }
        return null;
    }

    /// records the cut key on the box and, through non-multicol blocks, on its descendants
    private static void note(Box k) {
        if (k.kind == Box.Kind.TEXT || k.style == null) return;
        k.cutKey = key(k);
        // Descent stops at non-block and multicol boxes, though those boxes still receive their
        // own key.
        if (k.style.display == Display.BLOCK && !k.style.multicol())
            for (Box c : k.kids) note(c);
    }

    /// Replaces each deep-spanner child of a multicol container with its split pieces and spanners.
    static void splitKids(Box m) {
        // built lazily: a container with no deep spanner allocates nothing
        List<Box> out = null;
        // Example: kids [a, b, c] with only b a deep spanner give out = [a], then b's pieces and
        // spanners, then c.
        for (int i = 0; i < m.kids.size(); i++) {
            Box k = m.kids.get(i);
            note(k);
            if (!deepSpanner(k)) { if (out != null) out.add(k); continue; }
            if (out == null) out = new ArrayList<>(m.kids.subList(0, i));
            for (Box p : split(k)) {
                p.parent = m;
                out.add(p);
            }
        }
        if (out != null) { m.kids.clear(); m.kids.addAll(out); m.ordered = null; }
    }

    /// Cuts `k` at its spanners (direct or through deep-spanner children): the flow content between them goes
    /// into pieces of `k`, the spanners stand between the pieces. An empty piece is kept at a side where `k` has
    /// its own edge (or height) and a spanner would otherwise end the sequence.
    private static List<Box> split(Box k) {
        List<Box> out = new ArrayList<>();
        List<Box> cur = new ArrayList<>();
        // a sequence of flow groups (lists of boxes) and spanner boxes
        List<Object> seq = new ArrayList<>();
        for (Box c : k.kids) {
            if (spanner(c)) {
                // An empty group is never added, so two adjacent spanners have no piece between
                // them.
                if (!cur.isEmpty()) seq.add(cur);
                seq.add(c);
                cur = new ArrayList<>();
                continue;
            }
            // a child holding a spanner deeper down: split it too and merge its pieces into this sequence
            if (deepSpanner(c)) {
                // The child's pieces join the current group as flow, while its spanners break the
                // group as direct ones do. Those spanners already have spanFrom set to the child,
                // and the null test below keeps that value.
                for (Box p : split(c))
                    if (spanner(p)) {
                        if (!cur.isEmpty()) seq.add(cur);
                        seq.add(p);
                        cur = new ArrayList<>();
                    } else
                        cur.add(p);
                continue;
            }
            cur.add(c);
        }
        if (!cur.isEmpty()) seq.add(cur);
        // Example: a box with a top border whose first kid is a spanner goes from [sp, [x]] to
        // [[], sp, [x]], so the border is still drawn above the spanner.
        if (topEdge(k) && (seq.isEmpty() || !(seq.get(0) instanceof List)))
            seq.add(0, new ArrayList<>());
        // The same happens at the end for a bottom edge or an own height.
        if ((bottomEdge(k) || ownHeight(k)) && (seq.isEmpty() || !(seq.get(seq.size() - 1) instanceof List)))
            seq.add(new ArrayList<>());
        int pieces = 0;
        for (Object o : seq) if (o instanceof List) pieces++;
        List<Box> all = new ArrayList<>();
        Style whole = k.style;
        Style parent = parentStyle(k);
        int i = 0;
        for (Object o : seq) {
            if (!(o instanceof List)) {
                Box sp = (Box) o;
                // Set only when unset, so a spanner keeps the innermost block that cut it.
                if (sp.spanFrom == null) sp.spanFrom = k;
                out.add(sp);
                continue;
            }
            @SuppressWarnings("unchecked")
            List<Box> g = (List<Box>) o;
            // the first piece is k itself; every later one is a copy
            Box piece = i == 0 ? k : BoxBuilder.copy(k, i);
            // The piece's old kids are dropped, and the boxes of this group are moved into it and
            // reparented.
            piece.kids.clear();
            for (Box c : g) {
                piece.kids.add(c);
                c.parent = piece;
            }
            // Piece i of pieces gets its edge-stripped view, resolved with the style of k's parent
            // instance.
            piece.layoutStyle(view(whole, i, pieces, parent));
            // Every piece shares the one list all, which holds every piece once the loop ends.
            piece.slicePieces = all;
            all.add(piece);
            out.add(piece);
            i++;
        }
        return out;
    }

    /// The style piece `i` of `n` wears: [whole], or [whole] with the top edge stripped of border, padding and
    /// margin on all but the first piece, and the bottom edge stripped (and height made auto) on all but the last.
    static Style view(Style whole, int i, int n, Style parent) {
        // Example with n = 3: piece 0 loses only its bottom edge, piece 1 both edges, and piece 2
        // only its top.
        if (n == 1) return whole;
        Map<String, String> over = new HashMap<>();
        if (i > 0) {
            over.put("border-top-style", "none");
            over.put("border-top-width", "0px");
            over.put("padding-top", "0px");
            over.put("margin-top", "0px");
        }
        if (i < n - 1) {
            over.put("border-bottom-style", "none");
            over.put("border-bottom-width", "0px");
            over.put("padding-bottom", "0px");
            over.put("margin-bottom", "0px");
            over.put("height", "auto");
        }
        return whole.with(over, parent);
    }

    /// the style of `owner`'s parent instance, or null
    static Style parentStyle(Box owner) {
        Instance up = owner.inst.parent;
        return up == null ? null : up.style;
    }

}
