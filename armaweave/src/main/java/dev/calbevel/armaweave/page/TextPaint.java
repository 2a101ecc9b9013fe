/*
 * Paints a block's inline content into the shared recorder's canvas: each inline box's piece
 * backgrounds, borders, shadows and outlines, then text fragments with their shadows, decoration
 * lines and selection, find or custom-highlight overlays, in horizontal or vertical writing.
 * Blocks enter through frags or inlineInOrder, layered inline elements through paintInline, and
 * nested floats, layered inlines and absolutes are found by walking down the inline element tree.
 * Each text fragment goes frag, fragBody, then the vertical, live-text or flat path, and flatFrag
 * works out the decoration geometry once with lines() and reuses it for shadows, highlights and
 * plain text. Every clip, opacity group or transformed layer pushed here is popped or left again
 * before its method returns, and nothing is stored between calls except a box's hit-text cache.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.css.Colors;
import dev.calbevel.armaweave.css.Effects;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.Transforms;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.MarqueeMotion;
import dev.calbevel.armaweave.data.VectorArt;
import dev.calbevel.armaweave.text.FaceChain;
import dev.calbevel.armaweave.text.GlyphAtlas;
import dev.calbevel.armaweave.text.LineMetrics;
import dev.calbevel.armaweave.text.Shaper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Paints inline text fragments: the inline boxes' decorations, text-decoration lines
 * (with skip-ink, skip-spaces and insets), vertical runs, selection and find highlights,
 * and text shadows. Shares the recorder's draw state. */
final class TextPaint {
    /**
     * Canvas, fonts, metrics, hooks, hit boxes and effect groups all come from this recorder; this
     * class keeps no painting state of its own.
     */
    private final Recorder rec;
    /**
     * Given this instance, so highlight painting can call back into the text and decoration
     * drawing here through the Pen built by pen().
     */
    private final HighlightPaint highlights;

    TextPaint(Recorder rec) { this.rec = rec; this.highlights = new HighlightPaint(rec, this); }

    // One inline box's decoration piece: background and border, or (outlines) its outline.
    // Unless box-decoration-break is clone, a piece that doesn't start or end the box
    // drops the border and radii on that side.
    private void decor(Walk w, Box blk, Box.Decor d, float cx, float cy) { decor(w, blk, d, cx, cy, false); }
    /**
     * With outlines false it paints background, box shadows and inset shadows; with outlines true
     * it paints only the outline, skipping boxes without outline width and atomic inlines, whose
     * outlines are not drawn here.
     */
    private void decor(Walk w, Box blk, Box.Decor d, float cx, float cy, boolean outlines) {
        Box a = d.box();
        Style s = a.style;
        if (rec.hid(w, s)) return;
        if (outlines && (s.outlineWidth <= 0 || a.atomicInline())) return;
        boolean clone = s.get("box-decoration-break").equals("clone");
        // The border widths and radii are copied because the cut sides are zeroed per piece, which
        // must not touch the shared style.
        float[] bw = s.borderWidth.clone();
        float[] rd = s.radii.clone();
        float[] edge = d.borderRect(blk);
        float left = edge[0], right = edge[2];
        // the cut sides follow the block's flow direction
        int flow = blk.style.phys().flow;
        // Sides are indexed top 0, right 1, bottom 2, left 3, so horizontal flow cuts the left
        // side before and the right side after; other flows remap the sides through Style.turns.
        int cutFirst = flow == 0 ? 3 : Style.turns(flow)[3], cutLast = flow == 0 ? 1 : Style.turns(flow)[1];
        // Zeroing a side also clears the radii at that side's index and the next index mod 4, so
        // for the left side (3) radii 3 and 0 go.
        if (!d.first() && !clone) { bw[cutFirst] = 0; rd[(cutFirst + 1) % 4] = 0; rd[cutFirst] = 0; }
        if (!d.last() && !clone) { bw[cutLast] = 0; rd[(cutLast + 1) % 4] = 0; rd[cutLast] = 0; }
        float top = edge[1], bottom = edge[3];
        // The piece's border rectangle is relative to the block, so the block origin is added
        // before device snapping; r comes back as x, y, width, height.
        float[] r = rec.snap(cx + left, cy + top, right - left, bottom - top);
        Walk own = w.child();
        if (outlines) {
            // a zero-width piece still gets its outline
            if (r[2] >= 0 && r[3] > 0) rec.shadows.outline(own, rec.c, a, r);
        } else {
            // Backgrounds need a positive area, unlike the outline branch above, which accepts
            // zero width.
            if (r[2] <= 0 || r[3] <= 0) return;
            rec.shadows.inlineShadow(own, blk, d, r, clone, s.radii);
            // These walk fields tell the background painter which block and origin this piece
            // belongs to, along with the decoration style from d.own().
            own.inlineBlk = blk; own.inlineX = cx; own.inlineY = cy; own.decorStyle = d.own();
            rec.boxPaint.background(own, a, r[0], r[1], r[2], r[3], rd, bw, true);
            // Inset shadows are drawn after the background so they land on top of it.
            inlineInset(own, blk, d, r, clone, rd, bw);
        }
    }

    // Inset box shadows of an inline piece. A box split into several horizontal pieces
    // paints its shadows over the whole joined box, clipped to this piece's padding box.
    private void inlineInset(Walk walk, Box blk, Box.Decor d, float[] r, boolean clone, float[] rd, float[] bw) {
        Box a = d.box();
        boolean any = false;
        // Only inset shadows matter here; outer ones were already drawn by inlineShadow.
        for (Shadows.BoxShadow sh : Shadows.boxShadows(a.style)) any |= sh.inset();
        if (!any) return;
        float off = 0, all = 0;
        int pieces = 0;
        boolean before = true;
        // Pieces are only joined for horizontal flow without cloning; in any other case the loop
        // is skipped, pieces stays 0 and every piece gets its own inset shadows.
        if (!clone && blk.decors != null && Style.flowOf(blk.style.wmode) == 0) {
            for (Box.Decor o : blk.decors) {
                if (o.box() != a) continue;
                if (o == d) before = false;
                // off sums the widths of this box's pieces listed before d, and all sums every
                // piece of the box; list order stands for order within the box.
                float w = o.x1() - o.x0();
                if (before) off += w;
                all += w;
                pieces++;
            }
        }
        // A box with one piece here paints its inset shadows over that piece alone, using the
        // radii and widths already cut above.
        if (pieces < 2) { rec.shadows.insetShadows(walk, rec.c, a, r, rd, false, bw, null); return; }
        // Example: pieces of 30 and 50 with d second gives off 30 and all 80; left to right with
        // r[0] 0 the whole box spans -30 to 50, while right to left with r[0] 100 and width 50 it
        // starts at 100+50+30-80 = 100, so the earlier piece extends to the right.
        float[] whole = blk.style.rtl ? new float[]{r[0] + r[2] + off - all, r[1], all, r[3]}
                : new float[]{r[0] - off, r[1], all, r[3]};
        float[] wbw = a.style.borderWidth;
        // The clip is this piece's padding box, using the cut border widths, so a cut side adds no
        // border inset.
        rec.c.pushClip(r[0] + bw[3], r[1] + bw[0], Math.max(0, r[2] - bw[1] - bw[3]),
                Math.max(0, r[3] - bw[0] - bw[2]));
        // The joined box uses the style's full radii and border widths, since it stands for the
        // box without breaks.
        rec.shadows.insetShadows(walk, rec.c, a, whole, a.style.radii, false, wbw, null);
        rec.c.popClip();
    }

    // Paints line by line: per visual line, decorations, then text, then outlines, so a
    // later line lands above an earlier one.
    private void fragsByLine(Walk w, Box b, float x, float cx, float cy, int hit) {
        java.util.List<Box.Frag> all = b.frags;
        // Bands are built from text fragments only; fragments and decorations are later assigned
        // to a band by their vertical middle.
        List<float[]> bands = lineBands(all);
        // For each line, pass 0 paints decorations, pass 1 text and pass 2 outlines, so all three
        // layers of one line finish before the next line starts.
        for (int n = 0; n < bands.size(); n++)
            for (int pass = 0; pass < 3; pass++)
                if (pass == 1) {
                    for (int i = 0; i < all.size(); i++) {
                        Box.Frag f = all.get(i);
                        if (f.atom() != null || f.text() == null) continue;
                        if (bandOf(bands, f.y() + f.h() / 2) != n) continue;
                        // Text owned by a layered inline is skipped because paintInline paints it
                        // with that element.
                        if (b.inlineLayer && Stacking.layeredOwner(f.owner(), b) != null) continue;
                        // With a strip set on the walk, only fragments whose origin lies inside it
                        // are painted.
                        if (w.strip != null && !PaintShapes.inStrip(w.strip, cx + f.x(), cy + f.y())) continue;
                        frag(b, f, all, i, x, cx, cy, hit);
                    }
                } else
                    for (Box.Decor d : b.decors) {
                        if (bandOf(bands, (d.y0() + d.y1()) / 2) != n) continue;
                        if (b.inlineLayer && Stacking.layeredOwner(d.box(), b) != null) continue;
                        decor(w, b, d, cx, cy, pass == 2);
                    }
    }

    /**
     * True when some decoration belongs to a box that does not hold the block's first text
     * fragment, found by walking up from that fragment's owner and stopping at b.
     */
    static boolean decorsOverText(Box b) {
        if (b.decors == null || b.decors.isEmpty()) return false;
        // the owner of the first text fragment
        Box lead = null;
        for (Box.Frag f : b.frags)
            if (f.atom() == null && f.text() != null) { lead = f.owner(); break; }
        if (lead == null) return false;
        for (Box.Decor d : b.decors) {
            Box o = lead;
            while (o != null && o != d.box() && o != b) o = o.parent;
            if (o != d.box()) return true;
        }
        return false;
    }

    /**
     * Scans for any fragment that wraps an atomic inline box.
     */
    static boolean hasAtoms(java.util.List<Box.Frag> all) {
        for (int i = 0; i < all.size(); i++) if (all.get(i).atom() != null) return true;
        return false;
    }

    // One step of the in-order inline walk: a decoration, a text fragment or an outline.
    private record InlineItem(Box.Decor decor, int frag, boolean outline) {}

    // Paints the inline content in document order: runs of decorations and text are
    // split by atomic inlines, which are placed as their own steps.
    void inlineInOrder(Walk w, Box b, float x, float cx, float cy, Recorder.Corners inner, int hit,
                       int hitParent, boolean textShown) {
        java.util.List<Box.Frag> all = b.frags;
        // decorations of layered boxes are painted in those boxes' own layers
        java.util.List<Box.Decor> decs = new java.util.ArrayList<>();
        if (b.decors != null)
            for (Box.Decor d : b.decors) {
                if (b.inlineLayer && Stacking.layeredOwner(d.box(), b) != null) continue;
                decs.add(d);
            }
        // group by visual line only when there are decorations and more than one line
        List<float[]> bands = decs.isEmpty() ? null : lineBands(all);
        if (bands != null && bands.size() < 2) bands = null;
        int groups = bands == null ? 1 : bands.size();
        // steps holds, in paint order, either an atomic inline Box or a list of InlineItem runs
        // between atoms.
        java.util.List<Object> steps = new java.util.ArrayList<>();
        // run is not reset between lines, so a line's text and outlines stay in the same run as
        // the next line's items until an atom closes it.
        java.util.List<InlineItem> run = new java.util.ArrayList<>();
        for (int n = 0; n < groups; n++) {
            java.util.List<Integer> g = new java.util.ArrayList<>();
            for (int i = 0; i < all.size(); i++) {
                Box.Frag f = all.get(i);
                // A fragment counts as text only if it has text, no atom, is not owned by a
                // layered inline and passes the strip test; atoms are always kept.
                boolean text = f.atom() == null && f.text() != null
                    && !(b.inlineLayer && Stacking.layeredOwner(f.owner(), b) != null)
                    && !(w.strip != null && !PaintShapes.inStrip(w.strip, cx + f.x(), cy + f.y()));
                if (!(text || f.atom() != null)) continue;
                if (bands == null || bandOf(bands, f.y() + f.h() / 2) == n) g.add(i);
            }
            java.util.List<Box.Decor> mine = new java.util.ArrayList<>();
            for (Box.Decor d : decs) if (bands == null || bandOf(bands, (d.y0() + d.y1()) / 2) == n) mine.add(d);
            // the position in this group of the first fragment each box contains
            java.util.IdentityHashMap<Box, Integer> first = new java.util.IdentityHashMap<>();
            for (int p = 0; p < g.size(); p++) {
                Box.Frag f = all.get(g.get(p));
                for (Box o = f.atom() != null ? f.atom() : f.owner(); o != null && o != b; o = o.parent)
                    first.putIfAbsent(o, p);
            }
            // decorations go just before their box's first fragment, or first when it has none here
            java.util.Map<Integer, java.util.List<Box.Decor>> at = new java.util.HashMap<>();
            for (Box.Decor d : mine) {
                // A decoration whose box has no fragment in this group gets key -1 and is emitted
                // before the group's first fragment.
                int start = first.getOrDefault(d.box(), -1);
                at.computeIfAbsent(start, k -> new java.util.ArrayList<>()).add(d);
            }
            // Position -1 only flushes those leading decorations; from 0 on, each position first
            // adds the decorations that start there and then its fragment.
            for (int p = -1; p < g.size(); p++) {
                java.util.List<Box.Decor> here = at.get(p);
                if (here != null) for (Box.Decor d : here) run.add(new InlineItem(d, -1, false));
                if (p < 0) continue;
                Box.Frag f = all.get(g.get(p));
                // An atom closes the current run, so decorations and text before it paint below it
                // and the ones after paint above.
                if (f.atom() != null) {
                    if (!run.isEmpty()) steps.add(run);
                    run = new java.util.ArrayList<>();
                    steps.add(f.atom());
                } else
                    run.add(new InlineItem(null, g.get(p), false));
            }
            // outlines close the line's run
            for (Box.Decor d : mine) {
                Style ds = d.box().style;
                if (ds.outlineWidth > 0 && !d.box().atomicInline()) run.add(new InlineItem(d, -1, true));
            }
        }
        if (!run.isEmpty()) steps.add(run);
        for (Object st : steps)
            if (st instanceof Box atom) {
                // rec.inlineStep decides whether the atom is queued for later or placed at once.
                if (rec.inlineStep(w, atom)) rec.queueAtom(w, atom, cx, cy, inner, hit);
                else rec.place(w, atom, cx, cy, inner, hit);
            } else if (textShown) {
                java.util.List<InlineItem> items = (java.util.List<InlineItem>) st;
                // The body takes the walk and hit index it is run with, so the same steps can be
                // played now or later by the queue.
                java.util.function.ObjIntConsumer<Walk> body = (pw, h) -> {
                    for (InlineItem it : items) {
                        if (it.decor() != null) decor(pw, b, it.decor(), cx, cy, it.outline());
                        else frag(b, all.get(it.frag()), all, it.frag(), x, cx, cy, h);
                    }
                };
                // With a deferring walk that carries text, the run is queued with the recorder and
                // replayed later; otherwise it paints now with hitParent.
                if (w.defer && w.text != null) rec.queue(w, cx, cy, inner, hitParent, body);
                else body.accept(w, hitParent);
            }
    }

    // The y-bands of the visual lines, ascending: a text fragment starting above the
    // previous band's end extends that band, otherwise it opens a new one.
    private static java.util.List<float[]> lineBands(java.util.List<Box.Frag> all) {
        java.util.List<float[]> bands = new java.util.ArrayList<>();
        // The fragments are copied before sorting so b.frags keeps its order, which the
        // index-based lookups elsewhere depend on.
        java.util.List<Box.Frag> sorted = new java.util.ArrayList<>(all);
        sorted.sort((p, q) -> Float.compare(p.y(), q.y()));
        for (Box.Frag f : sorted) {
            if (f.atom() != null || f.text() == null) continue;
            float[] last = bands.isEmpty() ? null : bands.get(bands.size() - 1);
            // Example: text at y 0 height 20, y 5 height 20 and y 30 height 20 gives bands 0 to 25
            // and 30 to 50, because 5 starts before 25 and 30 does not.
            if (last == null || f.y() >= last[1] - .01f) bands.add(new float[]{f.y(), f.y() + f.h()});
            else last[1] = Math.max(last[1], f.y() + f.h());
        }
        return bands;
    }

    // the last band starting at or above a mid-y, 0 when none does
    private static int bandOf(List<float[]> bands, float mid) {
        // Example with bands starting at 0 and 30: a middle of 27 gives band 0, a middle of 40
        // gives 1, and a middle above every band start also gives 0.
        int best = 0;
        for (int i = 0; i < bands.size(); i++) if (bands.get(i)[0] <= mid + .01f) best = i;
        return best;
    }

    /**
     * Paints a block's fragments in three layers, decorations, then text, then outlines, unless
     * decorated text covers several lines.
     */
    void frags(Walk w, Box b, float x, float cx, float cy, int hit) {
        // decorated text over several lines paints line by line
        if (b.decors != null && b.frags.size() > 1 && !b.decors.isEmpty()) {
            float first = Float.NaN;
            boolean several = false;
            for (Box.Frag f : b.frags) {
                if (f.atom() != null || f.text() == null) continue;
                if (Float.isNaN(first)) first = f.y();
                else if (f.y() > first + .01f) { several = true; break; }
            }
            if (several) { fragsByLine(w, b, x, cx, cy, hit); return; }
        }
        // decorations, then text, then outlines
        if (b.decors != null) for (Box.Decor d : b.decors) {
            if (b.inlineLayer && Stacking.layeredOwner(d.box(), b) != null) continue;
            decor(w, b, d, cx, cy);
        }
        java.util.List<Box.Frag> all = b.frags;
        for (int i = 0; i < all.size(); i++) {
            Box.Frag f = all.get(i);
            if (f.atom() != null || f.text() == null) continue;
            if (b.inlineLayer && Stacking.layeredOwner(f.owner(), b) != null) continue;
            if (w.strip != null && !PaintShapes.inStrip(w.strip, cx + f.x(), cy + f.y())) continue;
            frag(b, f, all, i, x, cx, cy, hit);
        }
        if (b.decors != null) for (Box.Decor d : b.decors) {
            if (b.inlineLayer && Stacking.layeredOwner(d.box(), b) != null) continue;
            decor(w, b, d, cx, cy, true);
        }
    }

    // places the floats nested inside non-atomic inline elements
    void floatsInInline(Walk w, Box k, float cx, float cy, Recorder.Corners inner, int hit) {
        // Only non-atomic inline elements are looked into; the kids of an atomic inline or a block
        // are not searched here.
        if (k.kind != Box.Kind.ELEMENT) return;
        if (!k.inlineLevel() || k.atomicInline()) return;
        for (Box g : k.kids) {
            // Floats are placed with the caller's origin; non-float kids are walked in turn, and
            // non-element kids return at once.
            if (g.kind == Box.Kind.ELEMENT && Floats.is(g)) rec.place(w, g, cx, cy, inner, hit);
            else floatsInInline(w, g, cx, cy, inner, hit);
        }
    }

    // layered inline elements and absolutely positioned boxes nested in inlines
    void layeredInlines(Walk w, Box k, float cx, float cy, Recorder.Corners inner, int hit) { layeredInlines(w, k, cx, cy, inner, hit, false); }

    /**
     * held tells whether an enclosing layered inline paints the absolutes met below, so they are
     * not placed a second time.
     */
    private void layeredInlines(Walk w, Box k, float cx, float cy, Recorder.Corners inner, int hit, boolean held) {
        if (k.kind != Box.Kind.ELEMENT) return;
        if (!k.inlineLevel()) return;
        // An atomic inline is reported to the recorder and not descended into.
        if (k.atomicInline()) { rec.atomMet(w, k); return; }
        boolean layered = Stacking.layered(k);
        if (layered) rec.kid(w, k, cx, cy, inner, hit);
        // absolutes held by a layered inline are painted with it instead
        boolean keeps = layered ? holdsAbsolute(k) : held;
        for (Box g : k.kids)
            if (g.kind == Box.Kind.ELEMENT && g.style.absolute) {
                // An absolute child's origin adds the offsets of its non-atomic inline ancestors;
                // when kept, it is left to paintHeldAbsolute.
                if (!keeps) rec.kid(w, g, absoluteX(g, cx), absoluteY(g, cy), inner, hit);
            } else layeredInlines(w, g, cx, cy, inner, hit, keeps);
    }

    // adds the x offsets of the non-atomic inline ancestors
    private static float absoluteX(Box g, float cx) {
        // Walks up while the parent is a non-atomic inline element, adding each one's x. Example:
        // two such parents at x 10 and 5 turn cx 100 into 115.
        Box p = g.parent;
        while (p != null && p.kind == Box.Kind.ELEMENT && p.inlineLevel() && !p.atomicInline()) {
            cx += p.x;
            p = p.parent;
        }
        return cx;
    }

    // adds the y offsets of the non-atomic inline ancestors
    private static float absoluteY(Box g, float cy) {
        Box p = g.parent;
        while (p != null && p.kind == Box.Kind.ELEMENT && p.inlineLevel() && !p.atomicInline()) {
            cy += p.y;
            p = p.parent;
        }
        return cy;
    }

    // an inline with effects or opacity paints its absolute descendants itself
    private boolean holdsAbsolute(Box b) {
        // In ghost mode inlines never hold absolutes, since ghost painting skips effects and
        // opacity throughout this class.
        return !rec.ghost && (b.style.effects || b.style.opacity < 1f) && hasAbsolute(b);
    }

    /**
     * Looks at element kids, descending through plain non-layered, non-atomic inlines; a layered
     * inline is not searched, as it holds its own absolutes.
     */
    private static boolean hasAbsolute(Box b) {
        for (Box g : b.kids)
            if (g.kind == Box.Kind.ELEMENT)
                if (g.style.absolute || (g.inlineLevel() && !g.atomicInline() && !Stacking.layered(g) && hasAbsolute(g))) return true;
        return false;
    }

    // paints the absolutes held by an inline, descending through plain nested inlines
    private void paintHeldAbsolute(Walk w, Box b, float cx, float cy, int hit) {
        // Uses the same offset rule as layeredInlines and paints with no corner clip, inside
        // whatever effect group the caller opened.
        for (Box g : b.kids) {
            if (g.kind != Box.Kind.ELEMENT) continue;
            if (g.style.absolute) rec.paint(w, g, absoluteX(g, cx), absoluteY(g, cy), null, hit);
            else if (g.inlineLevel() && !g.atomicInline() && !Stacking.layered(g)) paintHeldAbsolute(w, g, cx, cy, hit);
        }
    }

    // Paints a layered inline element's own fragments, shifted by the relative offsets
    // up to its block; effects, held absolutes, or opacity over decorations go through
    // effect groups.
    void paintInline(Walk w, Box b, Box blk, float cx, float cy, int hitParent) {
        Style s = b.style;
        java.util.List<Box.Frag> all = blk.frags;
        float sx = 0, sy = 0;
        // Relative offsets of b and every ancestor below the block are summed, since the block's
        // fragment positions leave them out.
        for (Box o = b; o != null && o != blk; o = o.parent) { sx += RelativeShift.shiftX(o); sy += RelativeShift.shiftY(o); }
        // Bounds start inverted, so after the loop x0 > x1 means b owns no text fragment here.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (Box.Frag f : all) {
            if (f.atom() != null || f.text() == null) continue;
            if (Stacking.layeredOwner(f.owner(), blk) != b) continue;
            x0 = Math.min(x0, f.x()); y0 = Math.min(y0, f.y());
            x1 = Math.max(x1, f.x() + f.w()); y1 = Math.max(y1, f.y() + f.h());
        }
        boolean abs = holdsAbsolute(b);
        if (x0 > x1 && !abs) return;
        // A hit box is added only when b has text; otherwise the parent's hit index stands in.
        int own = x0 > x1 ? hitParent : rec.hitBoxes.hit(b, cx + sx + x0, cy + sy + y0, x1 - x0, y1 - y0, hitParent);
        boolean hidden = rec.hid(w, s);
        // A hidden inline that holds absolutes still goes to paintInlineFx, which then skips its
        // own parts but paints the absolutes.
        if (hidden && !abs) return;
        // Effect groups are used for held absolutes, for effects, or for opacity when b has
        // decorations, since faded backgrounds and text are then grouped per line; ghost mode
        // never uses them.
        if (abs || !rec.ghost && (s.effects || s.opacity < 1f && hasDecor(b, blk))) {
            // at packs the block origin and the relative shift, as cx, cy, sx, sy.
            paintInlineFx(w, b, blk, all, new float[]{cx, cy, sx, sy}, own, abs, hidden);
            return;
        }
        // Opacity over text alone is applied as one opacity layer around all of the inline's
        // parts.
        boolean faded = s.opacity < 1f && !rec.ghost;
        if (faded) rec.c.pushOpacity(s.opacity);
        inlinePart(w, b, blk, all, cx + sx, cy + sy, -Float.MAX_VALUE, Float.MAX_VALUE, own);
        if (faded) rec.c.popOpacity();
    }

    private static boolean hasDecor(Box b, Box blk) {
        if (blk.decors != null) for (Box.Decor d : blk.decors) if (Stacking.layeredOwner(d.box(), blk) == b) return true;
        return false;
    }

    // the inline's decorations, text and outlines whose top lies within [y0, y1)
    private void inlinePart(Walk w, Box b, Box blk, List<Box.Frag> all, float cx, float cy,
            float y0, float y1, int hit) {
        // Only pieces whose top lies in [y0, y1) are painted, which lets paintInlineFx split the
        // inline into per-line groups; the three loops keep the decorations, text, outlines order.
        if (blk.decors != null) for (Box.Decor d : blk.decors) if (Stacking.layeredOwner(d.box(), blk) == b
            && d.y0() >= y0 && d.y0() < y1) decor(w, blk, d, cx, cy);
        for (int i = 0; i < all.size(); i++) {
            Box.Frag f = all.get(i);
            if (f.atom() != null || f.text() == null) continue;
            if (Stacking.layeredOwner(f.owner(), blk) == b && f.y() >= y0 && f.y() < y1)
                frag(blk, f, all, i, cx, cx, cy, hit);
        }
        if (blk.decors != null) for (Box.Decor d : blk.decors) if (Stacking.layeredOwner(d.box(), blk) == b
            && d.y0() >= y0 && d.y0() < y1) decor(w, blk, d, cx, cy, true);
    }

    // Paints the inline in effect groups, one per line (or one for all lines), each
    // closed with its own bounds and the clip-path reference box of the joined lines.
    private void paintInlineFx(Walk w, Box b, Box blk, List<Box.Frag> all, float[] at, int hit,
                               boolean abs, boolean hidden) {
        // cx and cy include the relative shift; the held absolutes below use the unshifted origin
        // at[0], at[1], since they are positioned on their own.
        float cx = at[0] + at[2], cy = at[1] + at[3];
        Style s = b.style;
        // per line, keyed by its y: the text extent [0..3] and the decoration extent [4..7]
        java.util.TreeMap<Float, float[]> lines = new java.util.TreeMap<>();
        for (Box.Frag f : all) {
            if (f.atom() != null || f.text() == null) continue;
            if (Stacking.layeredOwner(f.owner(), blk) != b) continue;
            float[] l = lines.computeIfAbsent(f.y(), k -> new float[]{
                Float.MAX_VALUE, f.y(), -Float.MAX_VALUE, f.y() + f.h(), Float.NaN, 0, 0, 0});
            l[0] = Math.min(l[0], f.x());
            l[2] = Math.max(l[2], f.x() + f.w());
            l[3] = Math.max(l[3], f.y() + f.h());
        }
        if (lines.isEmpty() && !abs) return;
        if (lines.isEmpty()) {
            // no text: only the held absolutes, in one group
            Recorder.Fx group = rec.effectGroups.openFx();
            paintHeldAbsolute(w, b, at[0], at[1], hit);
            rec.effectGroups.closeFx(group, b, cx, cy, false);
            return;
        }
        // each decoration joins the line at or above its top, extended by padding and border
        if (blk.decors != null) for (Box.Decor d : blk.decors) {
            if (Stacking.layeredOwner(d.box(), blk) != b) continue;
            Map.Entry<Float, float[]> e = lines.floorEntry(d.y0());
            float[] l = e == null ? lines.firstEntry().getValue() : e.getValue();
            Style ds = d.box().style;
            // The decoration rectangle is grown by the box's top and bottom padding, resolved
            // against the block's content width, and by its top and bottom border widths.
            float dy0 = d.y0() - ds.padding[0].resolveOr(blk.w - blk.insetX(), 0) - ds.borderWidth[0];
            float dy1 = d.y1() + ds.padding[2].resolveOr(blk.w - blk.insetX(), 0) + ds.borderWidth[2];
            l[4] = Float.isNaN(l[4]) ? d.x0() : Math.min(l[4], d.x0());
            l[5] = Float.isNaN(l[4]) || l[7] == 0 ? dy0 : Math.min(l[5], dy0);
            l[6] = Math.max(l[6], d.x1());
            l[7] = Math.max(l[7], dy1);
        }
        // merge all lines into one
        if (lines.size() > 1 && (!s.effects
                || !s.get("filter").trim().equals("none") || !s.get("backdrop-filter").trim().equals("none"))) {
            float[] u = {Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE,
                    Float.NaN, 0, 0, 0};
            for (float[] l : lines.values()) {
                u[0] = Math.min(u[0], l[0]); u[1] = Math.min(u[1], l[1]);
                u[2] = Math.max(u[2], l[2]); u[3] = Math.max(u[3], l[3]);
                if (!Float.isNaN(l[4])) {
                    u[4] = Float.isNaN(u[4]) ? l[4] : Math.min(u[4], l[4]);
                    u[5] = u[7] == 0 ? l[5] : Math.min(u[5], l[5]); u[6] = Math.max(u[6], l[6]); u[7] = Math.max(u[7], l[7]);
                }
            }
            // The merged entry keeps the first line's key so group bounds start at the top line.
            float first = lines.firstKey();
            lines.clear();
            lines.put(first, u);
        }
        // Margins for margin-box are resolved against this block content width.
        float cw = blk.w - blk.insetX();
        String box = Effects.shapeBox(s.get("clip-path"));
        float[] bw = s.borderWidth;
        List<Float> keys = new ArrayList<>(lines.keySet());
        float[][] refs = new float[keys.size()][];
        float total = 0;
        // Each line's reference box starts as its text extent and becomes its decoration extent
        // when it has one and the box is not content-box.
        for (int i = 0; i < refs.length; i++) {
            float[] l = lines.get(keys.get(i));
            float[] r = {l[0], l[1], l[2], l[3]};
            // the clip-path reference box of this line
            if (!Float.isNaN(l[4]) && !box.equals("content-box")) {
                r = new float[]{l[4], l[5], l[6], l[7]};
                if (box.equals("padding-box")) {
                    // For padding-box the left border is removed only on the first line and the
                    // right border only on the last, as the lines form one box joined end to end.
                    r[0] += i == 0 ? bw[3] : 0; r[1] += bw[0];
                    r[2] -= i == refs.length - 1 ? bw[1] : 0; r[3] -= bw[2];
                }
            }
            if (box.equals("margin-box")) {
                r[0] -= Layout.margin(b, 3, cw); r[1] -= Layout.margin(b, 0, cw);
                r[2] += Layout.margin(b, 1, cw); r[3] += Layout.margin(b, 2, cw);
            }
            refs[i] = r;
            // total is the width of all lines' reference boxes added together.
            total += r[2] - r[0];
        }
        float done = 0;
        for (int i = 0; i < refs.length; i++) {
            float[] l = lines.get(keys.get(i)), r = refs[i];
            // Each group paints the parts whose top lies from its own line key up to the next
            // line's key; the first group also takes anything above it.
            float y1 = i + 1 < keys.size() ? keys.get(i + 1) : Float.MAX_VALUE;
            Recorder.Fx group = rec.effectGroups.openFx();
            if (!hidden) inlinePart(w, b, blk, all, cx, cy,
                i == 0 ? -Float.MAX_VALUE : keys.get(i), y1, hit);
            // Held absolutes are painted inside the last group, so they share its effects.
            if (abs && i == refs.length - 1) paintHeldAbsolute(w, b, at[0], at[1], hit);
            // the lines laid end to end form one reference box
            float[] ref = {cx + r[0] - done, cy + r[1], total, r[3] - r[1]};
            done += r[2] - r[0];
            // The group's bounds are the union of the line's text extent and its decoration extent
            // when it has one.
            float lx = Math.min(l[0], Float.isNaN(l[4]) ? l[0] : l[4]);
            float ly = Math.min(l[1], Float.isNaN(l[4]) ? l[1] : l[5]);
            float lx1 = Math.max(l[2], Float.isNaN(l[4]) ? l[2] : l[6]);
            float ly1 = Math.max(l[3], Float.isNaN(l[4]) ? l[3] : l[7]);
            rec.effectGroups.closeFx(group, b, cx + lx, cy + ly, lx1 - lx, ly1 - ly, ref, false);
        }
    }

    // one text fragment, faded by its line's opacity
    private void frag(Box b, Box.Frag f, java.util.List<Box.Frag> all, int at,
                      float x, float cx, float cy, int hit) {
        // lineFade below 1 wraps the fragment in an opacity layer; ghost mode never does.
        float fade = f.style().lineFade;
        if (fade >= 1 || rec.ghost) { fragBody(b, f, all, at, x, cx, cy, hit); return; }
        rec.c.pushOpacity(fade);
        fragBody(b, f, all, at, x, cx, cy, hit);
        rec.c.popOpacity();
    }
    private void fragBody(Box b, Box.Frag f, java.util.List<Box.Frag> all, int at,
                          float x, float cx, float cy, int hit) {
        float lh = f.h();
        float tx = cx + f.x(), ty = cy + f.y();
        Font font = rec.font(f.style());
        int color = f.style().textFill;
        // The link area is recorded before the hidden check, so hidden text still gets its link
        // rectangle.
        rec.link(f.owner(), tx, ty, f.w(), lh);
        if (f.style().hidden) return;
        if (f.style().wmode != 0) { verticalFrag(f, all, at, tx, ty, font, color, hit); return; }
        // live text gets its own slot
        Box live = f.live();
        if (live != null && live.inst.liveParts != null) {
            // Live text gets at least the fragment's width, or the room left to the block's right
            // edge x + b.w when that is larger.
            float room = Math.max(f.w(), x + b.w - tx);
            List<Object> parts = live.inst.liveParts;
            rec.slot(tx, ty, room, lh, id -> new Frame.LiveText(id, tx, ty, room, lh,
                parts, font, rec.fonts.chain(font), color, lh));
            return;
        }
        flatFrag(b, f, all, at, tx, ty, font, color);
    }

    // A fragment in vertical writing: shadows first, then the text, each with its
    // decoration lines (line-through after the glyphs).
    private void verticalFrag(Box.Frag f, java.util.List<Box.Frag> all, int at, float tx, float ty, Font font, int color, int hit) {
        java.util.List<Style.Shadow> shadows = f.style().textShadows;
        java.util.List<Box> vdecor = TextDecor.decorators(f.owner());
        // vreach is how far down the column the decoration lines run, the fragment's height unless
        // the gap below is bridged.
        float vreach = f.h();
        // the lines reach down to the next fragment of the column when it shares all decorators
        if (!vdecor.isEmpty()) {
            // Searches both ways through list neighbours in the same column, stopping at the first
            // with another x, for the nearest fragment starting at or below this one's bottom.
            Box.Frag below = null;
            for (int dir = -1; dir <= 1; dir += 2)
                for (int j = at + dir; j >= 0 && j < all.size() && all.get(j).x() == f.x(); j += dir)
                    if (all.get(j).atom() == null && all.get(j).y() >= f.y() + f.h()
                        && (below == null || all.get(j).y() < below.y())) below = all.get(j);
            // Example: a fragment at y 0 height 40 with a match at y 46 sharing all decorators
            // gets vreach 46, so the lines cross the 6-unit gap.
            if (below != null && TextDecor.decorators(below.owner()).containsAll(vdecor))
                vreach = below.y() - f.y();
        }
        // Shadows go from the last listed to the first, so the first-listed shadow lies on top,
        // and all shadows lie below the main text.
        for (int i = shadows.size() - 1; i >= 0; i--) {
            Style.Shadow sh = shadows.get(i);
            // blurred shadows paint into an effect group
            Recorder.Fx soft = sh.blur() > 0 && !rec.ghost ? rec.effectGroups.openFx() : null;
            verticalDecor(all, f, vdecor, vreach, tx + sh.dx(), ty + sh.dy(), sh.color(), true, false);
            if (f.combined()) combinedRun(f, tx + sh.dx(), ty + sh.dy(), font, sh.color(), hit);
            else verticalRun(f, tx + sh.dx(), ty + sh.dy(), font, sh.color(), hit);
            verticalDecor(all, f, vdecor, vreach, tx + sh.dx(), ty + sh.dy(), sh.color(), true, true);
            if (soft != null) rec.effectGroups.softShadow(soft, tx + sh.dx(), ty + sh.dy(), f.w(), f.h(), sh.blur());
        }
        // Decorations other than line-through go under the glyphs, and the through pass follows
        // them, as for each shadow.
        verticalDecor(all, f, vdecor, vreach, tx, ty, color, false, false);
        if (f.combined()) combinedRun(f, tx, ty, font, color, hit);
        else verticalRun(f, tx, ty, font, color, hit);
        verticalDecor(all, f, vdecor, vreach, tx, ty, color, false, true);
    }

    // A fragment's decoration geometry: the decorating boxes, the reach of the lines,
    // their phases and spans (six values per decorator).
    private record Lines(List<Box> decor, float reach, float[] phase, float[] span) {}

    private void flatFrag(Box b, Box.Frag f, java.util.List<Box.Frag> all, int at, float tx, float ty,
                          Font font, int color) {
        float lh = f.h();
        List<Style.Shadow> shadows = f.style().textShadows;
        // The decoration geometry is computed once and shared by the shadows, highlight pens and
        // the final text.
        Lines ln = lines(all, at, f);
        int[] sel = rec.hooks.pageSelected(b, f);
        Style hs = sel == null ? null : rec.hooks.highlight(f.owner());
        // The selection background is filled before shadows and text so both paint over it.
        float[] sx = sel == null ? null : selectionFill(f, all, at, sel, hs, tx, ty, font, color);
        // Find ranges are only asked for when nothing is selected in this fragment, so a selection
        // always wins over find marks.
        List<int[]> found = sel != null ? List.of() : rec.hooks.findRanges(b, f);
        Mark[] marks = found.isEmpty() ? null : findMarks(f, found, tx, ty, lh, font, color);
        // custom highlight ranges
        HighlightIndex.Runs hl = rec.hooks.customRuns(b, all, at);
        if (hl != null) {
            highlights.fills(f, at > 0 ? all.get(at - 1) : null, hl, tx, ty, font);
            rec.drewSelection(b);
        }
        if (sel != null || !found.isEmpty()) rec.drewSelection(b);
        // Text shadows paint under every text pass below, including selected or marked text.
        for (int i = shadows.size() - 1; i >= 0; i--) {
            Style.Shadow sh = shadows.get(i);
            // blurred shadows paint into an effect group
            Recorder.Fx soft = sh.blur() > 0 && !rec.ghost ? rec.effectGroups.openFx() : null;
            textRun(f, ln.reach, tx + sh.dx(), ty + sh.dy(), lh, font, sh.color(),
                ln.decor, ln.phase, ln.span, true);
            if (soft != null) rec.effectGroups.softShadow(soft, tx + sh.dx(), ty+ sh.dy(), ln.reach, lh, sh.blur());
        }
        if (hl != null && hl.gap() != null)
            highlights.gapLines(f, at > 0 ? all.get(at - 1) : null, hl, tx, color,
                    pen(b, all, at, f, ln, tx, ty, font));
        // Only one text pass runs: the selection split when its range is non-empty and a highlight
        // style exists, else the find marks, else custom highlight runs, else plain text.
        if (sx != null && sx[1] > sx[0] && hs != null) selectedText(f, ln, sx[0], sx[1], hs, tx, ty, font, color);
        else if (marks != null) markedText(f, ln, marks, tx, ty, font, color);
        else if (hl != null && !hl.runs().isEmpty())
            highlights.draw(f, hl, ln.reach, tx, ty, font, color, pen(b, all, at, f, ln, tx, ty, font));
        else {
            Style fs = f.style();
            // A stroke is only drawn with a positive width and a visible stroke color, and never
            // in ghost mode.
            Style stroke = fs.textStrokeWidth > 0 && Colors.alpha(fs.textStroke) > 0 && !rec.ghost ? fs : null;
            textRun(f, ln.reach, tx, ty, lh, font, color, ln.decor, ln.phase, ln.span, false, stroke);
        }
    }

    private HighlightPaint.Pen pen(Box b, List<Box.Frag> all, int idx, Box.Frag f, Lines ln, float tx, float ty, Font font) {
        // The pen lets highlight painting draw this fragment's text and lines at its origin,
        // without knowing the decoration geometry.
        return new HighlightPaint.Pen() {
            @Override public void text(int c, float dx, float dy, boolean shadow) {
                textRun(f, ln.reach, tx + dx, ty + dy, f.h(), font, c, ln.decor, ln.phase, ln.span, shadow);
            }
            @Override public void lines(Style s, int c, int bit, float a, float c1, boolean lead) {
                // A leading line starts where the previous fragment's highlight line began, so the
                // two join; otherwise it starts at its own x0.
                highlightLines(f, font, s, c, bit, a, c1, tx, ty, lead ? joinedStart(b, all, idx, tx) : a);
            }
        };
    }

    // Where a highlight's decoration line starts when it joins the highlight of the
    // previous fragment on the same line.
    private float joinedStart(Box b, java.util.List<Box.Frag> all, int idx, float tx) {
        Box.Frag f = all.get(idx), p = idx > 0 ? all.get(idx - 1) : null;
        // With no text predecessor on the same line the line starts at this fragment's own origin.
        if (p == null || p.atom() != null || p.text() == null || !sameLine(p, f)) return tx;
        // gap is the drawing x of the previous fragment's right edge. Example: previous at x 0
        // width 50, this one at x 60 drawn at tx 160, gives 150.
        float gap = tx - (f.x() - (p.x() + p.w()));
        HighlightIndex.Runs pr = rec.hooks.customRuns(b, all, idx - 1);
        if (pr == null || pr.runs().isEmpty()) return gap;
        HighlightIndex.Run last = pr.runs().get(pr.runs().size() - 1);
        // Unless the previous fragment's last highlight run reaches its text end, the line only
        // joins from the gap.
        if (last.to() != p.text().length()) return gap;
        // In the example above px is 100, the previous fragment's drawing origin.
        float px = tx - (f.x() - p.x()); // the previous fragment's origin
        // A run that covers the whole previous fragment and bridges its gap joins further back;
        // otherwise the line starts where that run starts, measured with letter-spacing.
        return last.from() == 0 && pr.gap() != null
                ? joinedStart(b, all, idx - 1, px)
                : px + prefixWidth(p, p.text().substring(0, last.from()), rec.font(p.style()));
    }

    // a highlight's decoration lines over [x0, x1], phased from start
    private void highlightLines(Box.Frag f, Font font, Style decor, int color, int bit,
            float x0, float x1, float tx, float ty, float start) {
        FaceChain own = rec.fonts.chain(font);
        // shift turns drawing x back into fragment x; the baseline is snapped to device pixels
        // with a scale of at least 1.
        float k = Math.max(1f, rec.scale), shift = tx - f.x();
        float raw = ty + LineMetrics.baseline(f.h(), Math.round(own.ascent(font.size())), Math.round(own.descent(font.size())));
        // Passing MAX_VALUE and -MAX_VALUE as run start and end makes decorate treat both ends as
        // run ends, so the line spans exactly x0 to x1 with phase x0 - start.
        decorate(decor, x1 - x0, x0, Math.round(raw * k) / k, color, bit, k,
                x0 - start, x0 - shift, x1 - shift, Float.MAX_VALUE, -Float.MAX_VALUE, f, font, tx);
    }

    private Lines lines(java.util.List<Box.Frag> all, int at, Box.Frag f) {
        java.util.List<Box> decor = TextDecor.decorators(f.owner());
        float reach = f.w();
        // per decorator: { inset start, inset end, run start, run end, reach, lead }
        float[] sp = new float[6 * decor.size()];
        // Neighbours are only looked up when the fragment has decorators.
        int ri = decor.isEmpty() ? -1 : neighbour(all, at, true);
        int li = decor.isEmpty() ? -1 : neighbour(all, at, false);
        Box.Frag right = ri < 0 ? null : all.get(ri), left = li < 0 ? null : all.get(li);
        for (int d = 0; d < decor.size(); d++) {
            Box db = decor.get(d);
            sp[6 * d + 4] = f.w();
            // unless all spaces are skipped, the line bridges the gap to a decorated neighbour
            if ((db.style.skipSpaces & 4) == 0) {
                if (right != null && right.atom() == null && lined(all, at, ri, right, db)) {
                    // The line reaches to the right neighbour's start, covering the gap, and the
                    // fragment's overall reach grows with it.
                    sp[6 * d + 4] = right.x() - f.x(); reach = Math.max(reach, sp[6 * d + 4]);
                }
                // The left gap is only taken here when the left fragment is not itself decorated
                // by db, since otherwise that fragment's reach already covers it.
                if (left != null && left.atom() == null && !TextDecor.decorators(left.owner()).contains(db)
                    && lined(all, at, li, left, db)) sp[6 * d + 5] = f.x() - (left.x() + left.w());
            }
        }
        // the decorator's run on this line and the fragment's phase within it
        float[] phase = new float[decor.size()];
        // The run extends over the contiguous same-line list neighbours decorated by the same box;
        // phase is this fragment's distance from the run start, so patterns such as wavy lines
        // stay continuous.
        for (int d = 0; d < phase.length; d++) {
            float start = f.x() - sp[6 * d + 5];
            float end = f.x() + sp[6 * d + 4];
            for (int dir = -1; dir <= 1; dir += 2)
                for (int j = at + dir; j >= 0 && j < all.size() && sameLine(all.get(j), f); j += dir) {
                    Box.Frag g = all.get(j);
                    if (g.atom() == null && g.text() != null && TextDecor.decorators(g.owner()).contains(decor.get(d))) {
                        start = Math.min(start, g.x()); end = Math.max(end, g.x() + g.w());
                    }
                }
            phase[d] = f.x() - start;
            sp[6 * d + 2] = start; sp[6 * d + 3] = end;
        }
        // Insets are applied first and skipEnds can only move the inset ends further inward,
        // because it uses max and min on them.
        for (int d = 0; d < phase.length; d++) insetSpan(all, at, decor.get(d), sp, 6 * d);
        for (int d = 0; d < phase.length; d++) skipEnds(all, f, decor.get(d), sp, 6 * d);
        return new Lines(decor, reach, phase, sp);
    }

    /** Sets the inset start and end of a decorator's run from its decoration insets. Unless
     * box-decoration-break is clone, only the box's first and last fragments are inset. */
    private void insetSpan(java.util.List<Box.Frag> all, int at, Box db, float[] sp, int o) {
        Style ds = db.style;
        // Without insets, the inset span is just the run span.
        if (ds.decorInsetL[0] == null && ds.decorInsetL[1] == null && !ds.decorInsetAuto) { sp[o] = sp[o + 2]; sp[o + 1] = sp[o + 3]; return; }
        boolean clone = ds.get("box-decoration-break").equals("clone");
        // whether the box has text fragments before or after this one
        boolean before = false, after = false;
        // Unless cloned, the box's fragments on every line count, so only its first fragment is
        // inset at the start and its last at the end.
        if (!clone) for (int j = 0; j < all.size() && !(before && after); j++) {
            Box.Frag g = all.get(j);
            if (j != at && g.atom() == null && g.text() != null
                        && TextDecor.decorators(g.owner()).contains(db)) if (j < at) before = true; else after = true;
        }
        // percentages resolve against the run, or the whole box when not cloned
        float room = clone ? sp[o + 3] - sp[o + 2] : boxExtent(all, db, false);
        float a = ds.decorInsetAuto ? rec.autoInset(ds) : ds.decorInsetL[0] == null ? 0 : ds.decorInsetL[0].resolveOr(room, 0);
        float z = ds.decorInsetAuto ? rec.autoInset(ds) : ds.decorInsetL[1] == null ? 0 : ds.decorInsetL[1].resolveOr(room, 0);
        // In right-to-left text the start inset belongs on the right, so the two values swap, and
        // so do the before and after tests below.
        if (ds.rtl) { float t = a; a = z; z = t; }
        // Example: start inset 4 on the box's first fragment with the run at 10 gives an inset
        // start of 14; a later fragment keeps 10.
        sp[o] = sp[o + 2] + ((ds.rtl ? after : before) ? 0 : a);
        sp[o + 1] = sp[o + 3] - ((ds.rtl ? before : after) ? 0 : z);
    }

    private static boolean spaceChar(int c) { return Character.isWhitespace(c) || Character.isSpaceChar(c); }

    // fills the selection's background and returns its x range
    private float[] selectionFill(Box.Frag f, List<Box.Frag> all, int at, int[] sel,
            Style hs, float tx, float ty, Font font, int color) {
        Box.Frag next = at + 1 < all.size() ? all.get(at + 1) : null;
        String t = f.text();
        // The range is clamped to the text; sel[1] beyond the text means the selection runs on
        // past this fragment.
        int from = Math.min(sel[0], t.length()), to = Math.min(sel[1], t.length());
        float sx0 = tx + width(t.substring(0, from), font), sx1;
        if (sel[1] > t.length())
            // a selection past the text reaches the next fragment, or one space further
            sx1 = next != null && next.atom() == null && next.y() == f.y() && next.x() > f.x()
                    ? tx + next.x() - f.x() : tx + f.w() + width(" ", font);
        else sx1 = tx + width(t.substring(0, to), font);
        // Right-to-left text mirrors the range. Example: tx 0, width 100, range 10 to 30 becomes
        // 70 to 90.
        if (f.rtl()) { float l = tx + f.w() - (sx1 - tx); float r = tx + f.w() - (sx0 - tx); sx0 = l; sx1 = r; }
        // A visible declared highlight background wins; otherwise the --selection-color property
        // or its default is parsed, with the text color as fallback.
        int tint = hs != null && hs.names().contains("background-color") && Colors.alpha(hs.background) > 0
                ? hs.background : Colors.parse(f.style().get("--selection-color", "rgba(70, 179, 255, 0.35)"), color);
        if (sx1 > sx0) rec.c.fillRect(sx0, ty, sx1 - sx0, f.h(), tint);
        // The range is returned even when empty; flatFrag then skips the three-clip pass.
        return new float[]{sx0, sx1};
    }

    // paints the text in three clips: before, inside and after the selection
    private void selectedText(Box.Frag f, Lines ln, float sx0, float sx1, Style hs, float tx, float ty,
            Font font, int color) {
        float lh = f.h();
        int hcolor = hs.names().contains("color") ? hs.color : color;
        // Clips reach 4 units around the fragment and 8 past its reach, so overhanging glyphs and
        // decorations are not cut off at the fragment's edges.
        float wide = Math.max(ln.reach, f.w()) + 8, top = ty - 4, tall = lh + 8;
        if (sx0 > tx - 4) {
            rec.c.pushClip(tx - 4, top, sx0 - (tx - 4), tall);
            textRun(f, ln.reach, tx, ty, lh, font, color, ln.decor, ln.phase, ln.span, false);
            rec.c.popClip();
        }
        // selected part: shadows, text, then the highlight's decoration lines
        rec.c.pushClip(sx0, top, sx1 - sx0, tall);
        // Highlight shadows are drawn only when the highlight style declares text-shadow, and only
        // inside the selected clip.
        if (hs.names().contains("text-shadow"))
            for (int i = hs.textShadows.size() - 1; i >= 0; i--) {
                Style.Shadow sh = hs.textShadows.get(i);
                textRun(f, ln.reach, tx + sh.dx(), ty + sh.dy(), lh, font, sh.color(), ln.decor, ln.phase, ln.span, true);
            }
        textRun(f, ln.reach, tx, ty, lh, font, hcolor, ln.decor, ln.phase, ln.span, false);
        String line = hs.get("text-decoration-line");
        if (!line.equals("none") && !line.isEmpty()) {
            // These lines use plain size-based metrics. Example: size 14 gives thickness 1 and a
            // baseline 12.88 below the centred 16.1-unit text box.
            float th = Math.max(1, font.size() / 14f);
            float base = ty + (lh - font.size() * 1.15f) / 2 + font.size() * 0.92f;
            int dc = hs.names().contains("text-decoration-color") ? hs.decorColor : hcolor;
            if (line.contains("underline")) rec.c.fillRect(sx0, base + font.size() * .1f, sx1 - sx0, th, dc);
            if (line.contains("overline")) rec.c.fillRect(sx0, base - font.size() * .85f, sx1 - sx0, th, dc);
            if (line.contains("line-through")) rec.c.fillRect(sx0, base - font.size() * .30f, sx1 - sx0, th, dc);
        }
        rec.c.popClip();
        // The part after the selection repaints the whole run in the normal color, clipped to the
        // right of sx1.
        if (tx + wide > sx1) {
            rec.c.pushClip(sx1, top, tx + wide - sx1, tall);
            textRun(f, ln.reach, tx, ty, lh, font, color, ln.decor, ln.phase, ln.span, false);
            rec.c.popClip();
        }
    }

    // paints the text clipped between and inside the find marks
    private void markedText(Box.Frag f, Lines ln, Mark[] marks, float tx, float ty, Font font, int color) {
        float lh = f.h();
        float top = ty - 4, tall = lh + 8;
        // done starts 4 units left of the fragment and follows the marks, which come sorted by x,
        // painting normal text in each gap.
        float done = tx - 4;
        float end = tx + Math.max(ln.reach, f.w()) + 8;
        for (Mark m : marks) {
            if (m.x0 > done) {
                rec.c.pushClip(done, top, m.x0 - done, tall);
                textRun(f, ln.reach, tx, ty, lh, font, color, ln.decor, ln.phase, ln.span, false);
                rec.c.popClip();
            }
            rec.c.pushClip(m.x0, top, m.x1 - m.x0, tall);
            textRun(f, ln.reach, tx, ty, lh, font, m.text, ln.decor, ln.phase, ln.span, false);
            rec.c.popClip();
            done = m.x1;
        }
        if (end > done) {
            rec.c.pushClip(done, top, end - done, tall);
            textRun(f, ln.reach, tx, ty, lh, font, color, ln.decor, ln.phase, ln.span, false);
            rec.c.popClip();
        }
    }

    // a find match's x range and its text color
    private record Mark(float x0, float x1, int text) {}
    /**
     * Find fill colors and text color, parsed from hex literals with the same ARGB values as
     * fallback.
     */
    private static final int FIND_FILL = Colors.parse("#f2cf4a", 0xFFF2CF4A);
    private static final int FIND_CURRENT_FILL = Colors.parse("#f28a30", 0xFFF28A30);
    private static final int FIND_TEXT = Colors.parse("#17140a", 0xFF17140A);

    // fills the find matches and returns their marks sorted by x, null when none
    private Mark[] findMarks(Box.Frag f, List<int[]> found, float tx, float ty, float lh, Font font,
            int color) {
        String t = f.text();
        Style all = rec.hooks.findStyle(f.owner(), false), cur = rec.hooks.findStyle(f.owner(), true);
        List<Mark> out = new ArrayList<>();
        for (int[] r : found) {
            // Match offsets are clamped to the text; r[2] equal to 1 marks the current match.
            float x0 = tx + width(t.substring(0, Math.min(r[0], t.length())), font);
            float x1 = tx + width(t.substring(0, Math.min(r[1], t.length())), font);
            if (f.rtl()) { float l = tx + f.w() - (x1 - tx); float rr = tx + f.w() - (x0 - tx); x0 = l; x1 = rr; }
            if (x1 <= x0) continue;
            boolean now = r[2] == 1;
            // The current match uses the current style's declared background or color, falling
            // back to the general find style, then to the default fills.
            Style bg = now && declares(cur, "background-color") ? cur : declares(all, "background-color") ? all : null;
            Style fg = now && declares(cur, "color") ? cur : declares(all, "color") ? all : null;
            int fill = bg != null ? bg.background : now ? FIND_CURRENT_FILL : FIND_FILL;
            rec.c.fillRect(x0, ty, x1 - x0, lh, fill);
            // Text keeps its own color when a declared background is visible, and otherwise uses
            // the default find text color.
            out.add(new Mark(x0, x1, fg != null ? fg.color : bg != null && Colors.alpha(fill) > 0 ? color : FIND_TEXT));
        }
        out.sort((p, q) -> Float.compare(p.x0, q.x0));
        // Zero-width matches are dropped, so an all-empty result returns null and the plain text
        // path runs.
        return out.isEmpty() ? null : out.toArray(new Mark[0]);
    }

    private static boolean declares(Style s, String name) { return s != null && s.names().contains(name); }

    // Decoration lines of a vertical fragment; through selects the line-through pass.
    private void verticalDecor(java.util.List<Box.Frag> all, Box.Frag f, java.util.List<Box> decor,
            float reach, float tx, float ty, int shadowColor, boolean shadow, boolean through) {
        // The scale factor never drops below 1, so snapping never gets coarser than a whole unit.
        float k = Math.max(1, rec.scale);
        Style fs = f.style();
        boolean sideways = fs.wmode == 3 || fs.wmode == 4 || fs.textOrient == 2, ccw = fs.wmode == 4;
        // Decorators are visited from last to first, as in textRun.
        for (int di = decor.size() - 1; di >= 0; di--) {
            Box db = decor.get(di);
            Style d = db.style;
            // A decorator is skipped when its color, or in a shadow pass the shadow color, is
            // fully transparent.
            if (!shadow && Colors.alpha(d.decorColor) == 0 || shadow && Colors.alpha(shadowColor) == 0) continue;
            int color = shadow ? shadowColor : d.decorColor;
            Font df = rec.font(d);
            FaceChain chain = rec.fonts.chain(df);
            TextDecor.Metrics m = new TextDecor.Metrics(chain.ascent(d.fontSize), chain.descent(d.fontSize),
                chain.xHeight(d.fontSize), chain.underline(d.fontSize));
            float t = TextDecor.thickness(d, m, k), w = f.w(), mid = tx + w / 2;
            // whether the underline goes on the right side of the column
            boolean right = false;
            if (!sideways) {
                String pos = d.get("text-underline-position");
                if (pos.contains("right")) right = true;
                else if (!pos.contains("left")) {
                    // otherwise by the nearest lang attribute's primary subtag
                    String lang = null;
                    for (Box o = f.owner(); o != null && lang == null; o = o.parent) lang = o.attrs == null ? null : o.attrs.get("lang");
                    String l = lang == null ? "" : lang.toLowerCase(java.util.Locale.ROOT);
                    int dash = l.indexOf('-');
                    String primary = dash < 0 ? l : l.substring(0, dash);
                    right = primary.equals("ja") || primary.equals("ko") || primary.equals("mn");
                }
            }
            // Upright lines sit half a font size either side of the column's middle.
            float half = fs.fontSize / 2;
            float from = ty, to = ty + reach;
            // decoration insets along the column
            if (d.decorInsetL[0] != null || d.decorInsetL[1] != null || d.decorInsetAuto) {
                float start = f.y(), end = f.y() + f.h();
                // start and end cover the fragments of this column decorated by db; before and
                // after say whether the box has fragments earlier or later, counting only this
                // column when cloned.
                boolean clone = d.get("box-decoration-break").equals("clone"), before = false, after = false, seen = false;
                for (Box.Frag g : all) {
                    if (g == f) { seen = true; continue; }
                    if (g.atom() == null && g.text() != null && TextDecor.decorators(g.owner()).contains(db)) {
                        if (g.x() == f.x()) { start = Math.min(start, g.y()); end = Math.max(end, g.y() + g.h()); }
                        if (clone && g.x() != f.x()) continue;
                        if (seen) after = true; else before = true;
                    }
                }
                float room = clone ? end - start : boxExtent(all, db, true);
                float ia = d.decorInsetAuto ? rec.autoInset(d) : d.decorInsetL[0] == null ? 0 : d.decorInsetL[0].resolveOr(room, 0);
                float iz = d.decorInsetAuto ? rec.autoInset(d) : d.decorInsetL[1] == null ? 0 : d.decorInsetL[1].resolveOr(room, 0);
                // Counter-clockwise and right-to-left each reverse the column's direction, so the
                // start and end insets swap when exactly one holds.
                boolean flip = ccw != d.rtl;
                if (flip) { float swap = ia; ia = iz; iz = swap; }
                float off = ty - f.y();
                // The start inset applies only where the box starts, or on every column when
                // cloned; both positions are in drawing coordinates.
                if ((flip ? !after : !before) || clone) from = off + start + ia;
                if ((flip ? !before : !after) || clone) to = off + end - iz;
                if (to <= from) continue;
            }
            // baseX is the sideways run's baseline across the column, placed so ascent and descent
            // are centred in the width.
            float baseX = ccw ? tx + (w + m.ascent() - m.descent()) / 2f
                : tx + (w - m.ascent() + m.descent()) / 2f;
            // Example: decorLines 5 draws the underline in the first pass and the line-through in
            // the through pass.
            for (int line : new int[]{1, 2, 4}) {
                if ((d.decorLines & line) == 0 || (line == 4) != through) continue;
                float off = Float.isNaN(d.underlineOffset) ? 0 : d.underlineOffset;
                float at;
                // (line == 1) == right puts an underline on the right side or an overline on the
                // left side at mid + half; the other pairings go to mid - half - t; the offset
                // only moves underlines.
                if (sideways) at = 0;
                else if (line == 4) at = mid - t / 2;
                else if (line == 1 == right) at = mid + half + (line == 1 ? off : 0);
                else at = mid - half - (line == 1 ? off : 0) - t;
                float top = sideways ? TextDecor.top(line, d, m, 0, t, k) : Math.round(at * k) / k;
                // The line is laid out horizontally and this sink transposes each rectangle into
                // the column, mirroring for clockwise sideways text and keeping at least one
                // device pixel.
                TextDecor.Sink sink = (rx, ry, rw, rh) -> {
                    // turns the line's rect into the column, snapped to device pixels
                    float lo = sideways ? ccw ? baseX + ry : baseX - ry - rh : ry, hi = lo + rh;
                    float l = Math.round(rx * k) / k, r = Math.round((rx + rw) * k) / k;
                    float u = Math.round(lo * k) / k, v = Math.round(hi * k) / k;
                    rec.c.fillRect(u, l, Math.max(v - u, 1f / k), Math.max(r - l, 1f / k), color);
                };
                // The ink test band is three thicknesses for double lines, two for wavy and one
                // otherwise.
                float extent = d.decorStyle.equals("double") ? 3 * t
                    : d.decorStyle.equals("wavy") ? 2 * t : t;
                // Upright text is cut per glyph cell in column coordinates, while sideways text is
                // cut along its own width, counted from the text end when counter-clockwise.
                List<float[]> free = !sideways ? verticalInkFree(f, tx, ty, rec.font(fs), d, line, top, top + extent, from, to)
                    : inkFree(f.text(), rec.font(fs), fs, line, top, top + extent, t,
                        ccw ? width(f.text(), rec.font(fs)) - (to - ty) : from - ty,
                        ccw ? width(f.text(), rec.font(fs)) - (from - ty) : to - ty);
                // With nothing to skip, the line runs from from to to, phased from the fragment's
                // top.
                if (free == null) TextDecor.line(d.decorStyle, from, to - from, top, t, k, from - ty, sink);
                else if (!sideways) for (float[] part : free) {
                    TextDecor.line(d.decorStyle, part[0], part[1] - part[0], top, t, k, part[0] - ty, sink);
                } else {
                    // sideways parts are measured along the text; counter-clockwise runs from its end
                    float len = width(f.text(), rec.font(fs));
                    for (float[] part : free) {
                        float a = ccw ? len - part[1] : part[0], z = ccw ? len - part[0] : part[1];
                        TextDecor.line(d.decorStyle, ty + a, z - a, top, t, k, a, sink);
                    }
                }
            }
        }
    }

    // Paints a vertical fragment: upright glyphs one per cell down the column, other
    // runs drawn horizontally under a rotation.
    void verticalRun(Box.Frag f, float tx, float ty, Font font, int color, int hit) {
        Style s = f.style();
        String t = f.text();
        float across = f.w(), y = ty, ls = s.letterSpacing;
        for (int i = 0; i < t.length(); ) {
            boolean up = WritingModes.upright(s, t.codePointAt(i));
            // the run continues while the orientation stays the same; combining marks join it
            int j = i;
            // A run continues while the orientation stays the same; non-spacing marks join it
            // whatever their orientation.
            while (j < t.length() && (WritingModes.upright(s, t.codePointAt(j)) == up
                    || Character.getType(t.codePointAt(j)) == Character.NON_SPACING_MARK)) j += Character.charCount(t.codePointAt(j));
            String run = t.substring(i, j);
            if (up) {
                for (int k = 0, e; k < run.length(); k = e) {
                    // a glyph with its combining marks
                    e = run.offsetByCodePoints(k, 1);
                    while (e < run.length() && Character.getType(run.codePointAt(e)) == Character.NON_SPACING_MARK)
                        e = run.offsetByCodePoints(e, 1);
                    String g = run.substring(k, e);
                    float gw = width(g, font);
                    // Each cell is one em tall for upright runs and the glyph's width otherwise,
                    // and the glyph is centred across the column.
                    float cell = WritingModes.uprightRun(s) ? s.fontSize : gw;
                    // a slanted face is drawn upright from the plain face under a skew
                    float shear = rec.ghost ? 0 : rec.fonts.chain(font).faceFor(g.codePointAt(0)).outlineShear();
                    if (shear != 0) {
                        Font plain = Font.builder(font.family(), font.size()).weight(font.weight())
                            .italic(false).synthWeight(font.synthWeight()).synthStyle(font.synthStyle())
                            .features(font.features()).variations(font.variations()).palette(font.palette())
                            .adjust(font.adjust()).build();
                        Recorder.Saved skewed = moved(
                            "skewY(" + (float) Math.toDegrees(Math.atan(shear)) + "deg)", "50% 50%",
                            tx, y, across, cell, s.fontSize, hit);
                        text(g, tx + (across - gw) / 2, y + centreShift(cell, plain), cell, plain, color);
                        rec.leave(skewed);
                    } else text(g, tx + (across - gw) / 2, y + centreShift(cell, font), cell, font, color);
                    // Letter-spacing is added after every upright cell.
                    y += cell + ls;
                }
            } else {
                // A sideways run's length counts letter-spacing once per code point.
                float len = width(run, font) + ls * run.codePointCount(0, run.length());
                boolean ccw = s.wmode == 4;
                float k = Math.max(1, rec.scale);
                float ey = ccw ? y + len : y;
                // The rotation origin is the run's top for clockwise and its bottom for
                // counter-clockwise, snapped to device pixels; along puts the snapping residue
                // back inside the rotated layer.
                float ox = Math.round((ccw ? tx : tx + across) * k) / k, oy = Math.round(ey * k) / k;
                float along = ccw ? oy - ey : ey - oy;
                // In ghost mode no rotation layer is entered and the run is drawn unrotated.
                Recorder.Saved turned = rec.ghost ? null : turned(ccw, ox, oy, len, across, s.fontSize, hit);
                spaced(new Box.Frag(run, s, null, f.owner(), null, 0, 0, len, across),
                    ox + along, LineFinisher.central(s) ? oy + centreShift(across, font) : oy,
                    across, font, color);
                if (turned != null) rec.leave(turned);
                y += len;
            }
            i = j;
        }
    }

    // a combined run in one upright cell, squeezed horizontally when wider than the em
    private void combinedRun(Box.Frag f, float tx, float ty, Font font, int color, int hit) {
        String shown = WritingModes.visual(f.text(), f.style().rtl, f.style().unicodeBidi);
        float em = f.h(), nw = width(shown, font);
        // Example: text 30 wide in a 20 em cell gives scale 2/3 and starts (w - 20)/2 in, so the
        // squeezed text is centred.
        float sx = nw > em ? em / nw : 1, ox = tx + (f.w() - nw * sx) / 2;
        Recorder.Saved squeezed = sx < 1 && !rec.ghost ? squeezed(ox, ty, nw, em, sx, hit) : null;
        // Letter-spacing is removed for combined text, which fills one cell.
        spaced(new Box.Frag(shown, f.style().withoutLetterSpacing(), null, f.owner(),
            null, 0, 0, nw, em), ox, ty, em, font, color);
        if (squeezed != null) rec.leave(squeezed);
    }

    // enters a transformed layer scaling the run horizontally
    private Recorder.Saved squeezed(float ox, float oy, float w, float h, float sx, int hit) {
        // The scale is about the run's top-left corner.
        Transforms.Ref ref = new Transforms.Ref("scale(" + sx + ", 1)", "none", "none", "none",
            "0px 0px", ox, oy, w, h, h);
        // A new scroller id is the current count, registered with a hit entry and a transform slot
        // before being entered; callers must pair the returned state with rec.leave.
        int id = rec.scrollers.size();
        float[] cut = rec.clipped(-1e6f, -1e6f, 2e6f, 2e6f);
        rec.scrollers.add(new Frame.Scroller(id, rec.space, null, ox, oy, w, h,
            cut[0], cut[1], cut[2], cut[3], rec.c.shapes(), w, h, 0, 0, w, h, 0, 0, 0, false,
            false, false, 0, 0, null, 0));
        rec.hits.scroller(id, rec.hits.add(hit, rec.space, ox, oy, 0, 0, null, null, "text",
            java.util.Set.of(), null, 384, null));
        rec.slots.add(new Frame.Transform(id, ref, null, 1));
        Recorder.Saved saved = rec.enter(Frame.Kind.SCROLLER, id);
        // The band is reset after entering, since positions inside the layer are in the
        // transformed space.
        rec.band = null;
        return saved;
    }

    // enters a layer rotated a quarter turn for a sideways run
    private Recorder.Saved turned(boolean ccw, float ox, float oy, float len, float across,
                                  float em, int hit) {
        return moved(ccw ? "rotate(-90deg)" : "rotate(90deg)", "0px 0px", ox, oy, len, across, em, hit);
    }

    // enters a transformed layer for a piece of text; left again with rec.leave
    Recorder.Saved moved(String transform, String origin, float ox, float oy, float len, float across, float em,
            int hit) {
        // The same layer setup as squeezed, with the transform and origin given by the caller.
        Transforms.Ref ref = new Transforms.Ref(transform, "none", "none", "none", origin, ox, oy, len, across, em);
        int id = rec.scrollers.size();
        // The clip is taken from a rectangle of two million units square, so only the enclosing
        // clips limit the layer.
        float[] cut = rec.clipped(-1e6f, -1e6f, 2e6f, 2e6f);
        rec.scrollers.add(new Frame.Scroller(id, rec.space, null, ox, oy, len, across,
            cut[0], cut[1], cut[2], cut[3], rec.c.shapes(), len, across, 0, 0, len, across, 0, 0, 0, false,
            false, false, 0, 0, null, 0));
        rec.hits.scroller(id, rec.hits.add(hit, rec.space, ox, oy, 0, 0, null, null, "text",
            Set.of(), null, 384, null));
        rec.slots.add(new Frame.Transform(id, ref, null, 1));
        Recorder.Saved saved = rec.enter(Frame.Kind.SCROLLER, id);
        rec.band = null;
        return saved;
    }

    void marqueeBox(Box b, int id) {
        MarqueeMotion.Spec spec = MarqueeMotion.of(b.attrs.get("behavior"), b.attrs.get("direction"),
            b.attrs.get("scrollamount"), b.attrs.get("scrolldelay"), b.attrs.containsKey("truespeed"),
            b.attrs.get("loop"));
        boolean horizontal = spec.direction().horizontal();
        // The view is the box's inner size along the marquee direction, and the content size is
        // measured the same way.
        float view = horizontal ? b.w - b.insetX() : b.h - b.insetY();
        float content = horizontal ? b.contentWidth : b.contentHeight;
        rec.addSlot(layer -> new Frame.MarqueeBox(layer, id, spec, view, content));
    }

    // the box's text for hit testing, cached until its fragments change
    static String hitText(Box b) {
        // The cache is checked by list identity, so a new fragment list rebuilds it and a list
        // changed in place does not.
        if (b.hitTextFrags != b.frags) {
            String only = b.frags.size() == 1 ? b.frags.get(0).text() : null;
            // A single text fragment is used as it is; otherwise every fragment's text is joined
            // with spaces; both are stripped.
            b.hitText = only != null ? only.strip() : lineText(b.frags).strip();
            b.hitTextFrags = b.frags;
        }
        return b.hitText;
    }

    private static String lineText(List<Box.Frag> frags) {
        StringBuilder out = new StringBuilder();
        for (Box.Frag f : frags) if (f.text() != null) out.append(f.text()).append(' ');
        return out.toString();
    }

    void text(String s, float x, float y, float lineHeight, Font f, int color) {
        text(s, x, y, lineHeight, f, color, false);
    }

    void text(String s, float x, float y, float lineHeight, Font f, int color, boolean rtl) {
        text(s, x, y, lineHeight, f, color, rtl, null);
    }

    // shapes and draws a string; a stroke is drawn as vector art before or after the fill
    private void text(String s, float x, float y, float lineHeight, Font f, int color, boolean rtl, Style stroke) {
        // Null or empty strings draw nothing.
        if (s == null || s.isEmpty()) return;
        if (stroke != null) {
            float[] box = new float[4];
            VectorArt art = TextStroke.art(rec.fonts.chain(f), s, rtl, x, y, lineHeight, f.size(), rec.scale,
                stroke.textStroke, stroke.textStrokeWidth, box);
            // If no stroke art is produced the text is drawn plainly below; otherwise the stroke
            // goes before or after the fill by strokeFirst.
            if (art != null) {
                if (stroke.strokeFirst) rec.c.vector(art, box[0], box[1], box[2], box[3]);
                text(s, x, y, lineHeight, f, color, rtl, null);
                if (!stroke.strokeFirst) rec.c.vector(art, box[0], box[1], box[2], box[3]);
                return;
            }
        }
        long need = Shaper.shared().draw(rec.fonts.chain(f), s, rtl, x, y, lineHeight, f.size(), rec.scale, rec.atlas,
            new Shaper.Sink() {
                @Override public void glyph(GlyphAtlas.Glyph g, float gx, float gy, float gw, float gh) {
                    rec.c.glyph(g.page(), g.u(), g.v(), g.width(), g.height(), gx, gy, gw, gh, color);
                }
                @Override public void layer(GlyphAtlas.Glyph g, float gx, float gy, float gw, float gh, int argb) {
                    // Color glyph layers keep their own color, only scaled by the text color's
                    // alpha.
                    rec.c.glyph(g.page(), g.u(), g.v(), g.width(), g.height(), gx, gy, gw, gh,
                        Colors.withOpacity(argb, (color >>> 24) / 255f));
                }
                @Override public void picture(String key, int w, int h, float gx, float gy, float gw, float gh) {
                    // Picture glyphs are skipped when pictures are disabled, when the text is
                    // fully transparent, or when the image is not available yet.
                    if (rec.shadows.noPictures() || color >>> 24 == 0) return;
                    ImageRef ref = ImageRef.of(key, w, h);
                    if (rec.images.need(ref) == null) return;
                    rec.drawn.add(ref);
                    float a = (color >>> 24) / 255f;
                    if (a < 1) rec.c.pushOpacity(a);
                    rec.c.image(ref, gx, gy, gw, gh, 0, 0, 1, 1, 0);
                    if (a < 1) rec.c.popOpacity();
                }
            }, f.palette());
        // The largest atlas sequence reported by the shaper is kept in the recorder.
        rec.atlasSeq = Math.max(rec.atlasSeq, need);
    }

    // repaints a fragment with its decoration lines in one color
    void coverage(List<Box.Frag> all, int at, float tx, float ty, int color) {
        Box.Frag f = all.get(at);
        Lines ln = lines(all, at, f);
        // Passing shadow true makes the decoration lines use the given color too, so the fragment
        // repaints in one color.
        textRun(f, ln.reach, tx, ty, f.h(), rec.font(f.style()), color, ln.decor, ln.phase, ln.span, true);
    }

    void spaced(Box.Frag f, float tx, float ty, float lh, Font font, int color) {
        spaced(f, tx, ty, lh, font, color, null);
    }

    // Draws a fragment with letter-spacing: joining (cursive) runs are drawn whole,
    // other text cluster by cluster with the spacing after each.
    private void spaced(Box.Frag f, float tx, float ty, float lh, Font font, int color,
            Style stroke) {
        float ls = f.style().letterSpacing;
        String s = f.text();
        // Without letter-spacing the whole fragment is shaped at once.
        if (ls == 0 || s == null) { text(s, tx, ty, lh, font, color, f.rtl(), stroke); return; }
        List<String> parts = new ArrayList<>();
        List<Boolean> cur = new ArrayList<>();
        // The text splits into alternating parts of joining and non-joining clusters, so cursive
        // runs stay shaped together.
        for (int i = 0; i < s.length(); ) {
            boolean c = joins(s.codePointAt(i));
            int j = i;
            while (j < s.length() && joins(s.codePointAt(j)) == c)
                j = rec.metrics.clusterEnd(s, j, font);
            parts.add(s.substring(i, j));
            cur.add(c);
            i = j;
        }
        float x = tx;
        for (int k = 0; k < parts.size(); k++) {
            // Right-to-left parts are laid out from the last to the first so they run left to
            // right on screen.
            int p = f.rtl() ? parts.size() - 1 - k : k;
            String part = parts.get(p);
            // Joining parts get no letter-spacing inside them and advance by their plain width.
            if (cur.get(p)) { text(part, x, ty, lh, font, color, f.rtl(), stroke); x += width(part, font); continue; }
            List<String> units = new ArrayList<>();
            for (int i = 0; i < part.length(); ) {
                int j = rec.metrics.clusterEnd(part, i, font);
                units.add(part.substring(i, j));
                i = j;
            }
            // simple left-to-right text uses the joined measure of its clusters
            TextMetrics.Joined joined = units.size() > 1 && !f.rtl()
                && !Shaper.complex(part, 0, part.length())
                ? rec.metrics.join(units.toArray(new String[0]), font, false) : null;
            if (joined != null) {
                for (int u = 0; u < units.size(); u++) {
                    String g = joined.paint()[u];
                    if (g.isEmpty() && joined.widths()[u] == 0) continue;
                    text(g, x, ty, lh, font, color, false, stroke);
                    x += joined.widths()[u]
                        + (Shaper.unspaced(units.get(u).codePointAt(0)) ? 0 : ls);
                }
                continue;
            }
            for (int i = 0; i < part.length(); ) {
                int j = rec.metrics.clusterEnd(part, i, font);
                String g = part.substring(i, j);
                text(g, x, ty, lh, font, color, false, stroke);
                // Example: letter-spacing 2 with clusters 7 and 8 wide puts the second at x + 9
                // and ends at x + 19; unspaced clusters get no spacing.
                x += width(g, font) + (Shaper.unspaced(g.codePointAt(0)) ? 0 : ls);
                i = j;
            }
        }
    }

    // cursive letters and the zero-width joiner are not split by letter-spacing
    private static boolean joins(int cp) { return Shaper.cursive(cp) || cp == 0x200D; }

    /** Width of [s] in [f]. */
    float width(String s, Font f) { return rec.metrics.textWidth(s, f); }

    // width of a prefix of the fragment's text, with letter-spacing for each spaced cluster
    float prefixWidth(Box.Frag f, String s, Font font) {
        float ls = f.style().letterSpacing;
        // Example: a 30-wide prefix of three spaced clusters with letter-spacing 2 measures 36.
        return width(s, font) + (ls == 0 ? 0 : ls * rec.metrics.spacedClusters(s, font));
    }

    String ellipsize(String text, Font f, float width) {
        return ellipsize(text, f, width, "\u2026");
    }

    // cuts the text until it fits together with the mark
    String ellipsize(String text, Font f, float width, String mark) {
        // The text is shortened one char at a time from the end until it fits the room left by the
        // mark; when nothing fits, only the mark remains.
        float room = width - width(mark, f);
        int cut = text.length();
        while (cut > 0 && width(text.substring(0, cut), f) > room) cut--;
        // Trailing whitespace is dropped so the mark sits right after the last visible char.
        return text.substring(0, cut).stripTrailing() + mark;
    }

    // ---- text decorations ----

    // The parts of [from, to] not crossed by glyph ink in the band [lo, hi]; null when
    // ink isn't skipped or nothing is crossed.
    private List<float[]> inkFree(String text, Font tf, Style d, int line, float lo, float hi, float t, float from,
            float to) {
        String mode = d.get("text-decoration-skip-ink");
        // Line-through is never broken around ink, and neither is any line when skip-ink is none
        // or the text is empty.
        if (mode.equals("none") || line == 4 || text == null || text.isEmpty()) return null;
        List<float[]> cuts = InkSkip.cuts(rec.fonts.chain(tf), text, tf.size(), sub -> width(sub, tf), lo, hi, 1f,
            mode.equals("all"));
        if (cuts.isEmpty()) return null;
        List<float[]> free = new ArrayList<>();
        float at = from;
        // Cuts are removed from [from, to]. Example: 0 to 100 with cuts 20 to 30 and 50 to 60
        // leaves 0 to 20, 30 to 50 and 60 to 100.
        for (float[] cut : cuts) {
            if (cut[1] <= at) continue;
            if (cut[0] >= to) break;
            if (cut[0] > at) free.add(new float[]{at, cut[0]});
            at = Math.max(at, cut[1]);
        }
        if (at < to) free.add(new float[]{at, to});
        return free;
    }

    // The ink-free parts of a vertical line over [from, to]: upright glyphs are cut per
    // cell, sideways runs across the column.
    private List<float[]> verticalInkFree(Box.Frag f, float tx, float ty,
                                  Font font, Style d, int line, float x0, float x1, float from,
                                  float to) {
        String mode = d.get("text-decoration-skip-ink");
        String t = f.text();
        if (mode.equals("none") || line == 4 || t == null || t.isEmpty()) return null;
        if (f.combined()) return null;
        boolean all = mode.equals("all");
        Style s = f.style();
        FaceChain chain = rec.fonts.chain(font);
        // y follows the column as verticalRun does, so cuts line up with where the glyphs are
        // drawn.
        float k = Math.max(1, rec.scale), across = f.w(), y = ty, ls = s.letterSpacing;
        List<float[]> cuts = new ArrayList<>();
        for (int i = 0; i < t.length(); ) {
            boolean up = WritingModes.upright(s, t.codePointAt(i));
            int j = i;
            while (j < t.length() && (WritingModes.upright(s, t.codePointAt(j)) == up
                    || Character.getType(t.codePointAt(j)) == Character.NON_SPACING_MARK)) j += Character.charCount(t.codePointAt(j));
            String run = t.substring(i, j);
            if (up) {
                for (int q = 0, e; q < run.length(); q = e) {
                    e = run.offsetByCodePoints(q, 1);
                    while (e < run.length() && Character.getType(run.codePointAt(e)) == Character.NON_SPACING_MARK)
                        e = run.offsetByCodePoints(e, 1);
                    String g = run.substring(q, e);
                    float gw = width(g, font);
                    float cell = WritingModes.uprightRun(s) ? s.fontSize : gw;
                    float gx = tx + (across - gw) / 2;
                    // Each upright glyph's cut positions are mapped onto the column from that
                    // glyph's centred baseline, snapped to device pixels.
                    float baseline = Math.round((y + (gw + Math.round(chain.ascent(font.size()))
                        - Math.round(chain.descent(font.size()))) / 2) * k) / k;
                    List<float[]> c = InkSkip.cuts(chain, g, font.size(), sub -> width(sub, font),
                        x0 - gx, x1 - gx, 1f, all, true);
                    for (float[] cut : c) cuts.add(new float[]{baseline + cut[0], baseline + cut[1]});
                    y += cell + ls;
                }
            } else {
                float len = width(run, font) + ls * run.codePointCount(0, run.length());
                float baseX = tx + (across - Math.round(chain.ascent(font.size()))
                    + Math.round(chain.descent(font.size()))) / 2;
                // Sideways runs measure the band from baseX inward, so the bounds are swapped and
                // subtracted.
                for (float[] c : InkSkip.cuts(chain, run, font.size(), sub -> width(sub, font), baseX - x1,
                        baseX - x0, 1f, all))
                    cuts.add(new float[]{y + c[0], y + c[1]});
                y += len;
            }
            i = j;
        }
        if (cuts.isEmpty()) return null;
        // Cuts from different glyphs and runs are sorted before being subtracted from [from, to]
        // as in inkFree.
        cuts.sort((p, q) -> Float.compare(p[0], q[0]));
        List<float[]> free = new ArrayList<>();
        float at = from;
        for (float[] cut : cuts) {
            if (cut[1] <= at) continue;
            if (cut[0] >= to) break;
            if (cut[0] > at) free.add(new float[]{at, cut[0]});
            at = Math.max(at, cut[1]);
        }
        if (at < to) free.add(new float[]{at, to});
        return free;
    }

    // shift that centres the font's ascent and descent in a box of height h
    private float centreShift(float h, Font font) {
        FaceChain chain = rec.fonts.chain(font);
        // Example: box 30 with ascent 16 and descent 4 gives (30-16-4)/2 = 5, less the leading the
        // line metrics put above.
        float a = Math.round(chain.ascent(font.size())), d = Math.round(chain.descent(font.size()));
        return (h - a - d) / 2 - LineMetrics.leadingAbove(h, a, d);
    }

    // the fragment's text with its decoration lines: underline and overline below the text, line-through above
    private void textRun(Box.Frag f, float reach, float tx, float ty, float lh, Font font, int color,
            List<Box> decor, float[] phase, float[] span, boolean shadow) {
        textRun(f, reach, tx, ty, lh, font, color, decor, phase, span, shadow, null);
    }

    private void textRun(Box.Frag f, float reach, float tx, float ty, float lh, Font font, int color,
            List<Box> decor, float[] phase, float[] span, boolean shadow, Style stroke) {
        FaceChain own = rec.fonts.chain(font);
        // Centred text moves down so its ascent and descent sit in the middle of the line.
        if (LineFinisher.central(f.style())) ty += centreShift(lh, font);
        if (decor.isEmpty()) { spaced(f, tx, ty, lh, font, color, stroke); return; }
        float k = Math.max(1, rec.scale);
        // The baseline is computed from rounded ascent and descent, then shifted per decorator and
        // snapped.
        float raw = ty + LineMetrics.baseline(lh, Math.round(own.ascent(font.size())),
            Math.round(own.descent(font.size())));
        float[] shifts = decorShifts(f.owner(), decor);
        for (int i = decor.size() - 1; i >= 0; i--) {
            Style d = decor.get(i).style;
            // Which 3 draws underlines and overlines before the glyphs; in a shadow pass the
            // shadow color replaces each decoration color.
            decorateSkipping(f, font, d, span[6*i+4], tx, Math.round((raw + shifts[i]) * k) / k,
                shadow ? color : d.decorColor, 3, k, phase[i], span, 6*i);
        }
        spaced(f, tx, ty, lh, font, color, stroke);
        for (int i = decor.size() - 1; i >= 0; i--) {
            Style d = decor.get(i).style;
            // Which 4 draws line-through after the glyphs so it crosses them.
            decorateSkipping(f, font, d, span[6*i+4], tx, Math.round((raw + shifts[i]) * k) / k,
                shadow ? color : d.decorColor, 4, k, phase[i], span, 6*i);
        }
    }

    // Each decorator's baseline shift: the vertical-align shifts of the boxes between
    // the owner and the decorator, stopping at an atomic inline or absolute box.
    static float[] decorShifts(Box owner, List<Box> decor) {
        float[] out = new float[decor.size()];
        float sum = 0;
        // Walks up from the owner; a decorator's entry gets the sum before its own shift is added,
        // so its own vertical-align is not counted.
        for (Box b = owner; b != null; b = b.parent) {
            int at = -1;
            for (int i = 0; i < out.length; i++) if (decor.get(i) == b) at = i;
            if (at >= 0) out[at] = sum;
            if (b.style != null && b.parent != null && b.parent.style != null
                && b.kind == Box.Kind.ELEMENT)
                sum += switch (b.style.verticalAlign) {
                    // Example: a sup inside a decorating box whose font size is 15 adds 15/3+1 = 6
                    // to that box's shift; sub with the same size adds -4.
                    case SUB -> -(b.parent.style.fontSize / 5 + 1);
                    case SUPER -> b.parent.style.fontSize / 3 + 1;
                    // Length values resolve against the line height, or 1.2 times the font size
                    // when it is normal; NaN counts as 0.
                    case LENGTH -> { float v = b.style.verticalLength.resolve(b.style.lineHeightNormal ? b.style.fontSize * 1.2f
                            : b.style.lineHeight); yield Float.isNaN(v) ? 0 : v; }
                    default -> 0;
                };
            // The walk stops after an atomic inline or absolute box, so decorators beyond it get
            // no entry and stay 0.
            if (b.kind == Box.Kind.ELEMENT && (b.atomicInline() || b.style.absolute)) break;
        }
        return out;
    }

    // the nearest fragment on the same line to the right (or left), -1 when none
    private static int neighbour(List<Box.Frag> all, int at, boolean right) {
        Box.Frag f = all.get(at);
        int best = -1;
        for (int dir = -1; dir <= 1; dir += 2)
            for (int j = at + dir; j >= 0 && j < all.size() && sameLine(all.get(j), f); j += dir) {
                Box.Frag g = all.get(j);
                if (right) {
                    if (g.x() >= f.x() + f.w() && (best < 0 || g.x() < all.get(best).x()))
                        best = j;
                } else if (g.x() + g.w() <= f.x()
                    && (best < 0 || g.x() + g.w() > all.get(best).x() + all.get(best).w()))
                    best = j;
            }
        return best;
    }

    // The decorator's extent along the inline axis: its text on each line plus its
    // padding and borders at both ends.
    private static float boxExtent(java.util.List<Box.Frag> all, Box db, boolean vertical) {
        Map<Float, float[]> lines = new HashMap<>();
        for (Box.Frag g : all) {
            if (g.atom() != null || g.text() == null || !TextDecor.decorators(g.owner()).contains(db)) continue;
            // Fragments are grouped by line, keyed by y for horizontal text and x for vertical,
            // and each line adds its full span.
            float a = vertical ? g.y() : g.x(), z = a + (vertical ? g.h() : g.w());
            float[] r = lines.computeIfAbsent(vertical ? g.x() : g.y(), k -> new float[]{a, z});
            r[0] = Math.min(r[0], a);
            r[1] = Math.max(r[1], z);
        }
        int s0 = vertical ? 0 : 3, s1 = vertical ? 2 : 1;
        // Example: horizontal lines spanning 40 and 60 with padding 2 and border 1 on each inline
        // end give 106.
        float sum = db.pad(s0) + db.border(s0) + db.pad(s1) + db.border(s1);
        for (float[] r : lines.values()) sum += r[1] - r[0];
        return sum;
    }

    private static boolean allSpaces(String t) {
        // An empty string counts as all spaces.
        for (int i = 0; i < t.length(); ) { if (!spaceChar(t.codePointAt(i))) return false; i += Character.charCount(t.codePointAt(i)); }
        return true;
    }

    // Moves the inset start and end of a decorator's run past leading and trailing
    // spaces when text-decoration-skip-spaces asks for it.
    private void skipEnds(List<Box.Frag> all, Box.Frag f, Box db, float[] span, int o) {
        Style ds = db.style;
        // Bits 1 and 2 skip spaces at the line's start and end; bit 4 skips all spaces.
        if ((ds.skipSpaces & 3) == 0 && (ds.skipSpaces & 4) == 0) return;
        List<Box.Frag> run = new ArrayList<>();
        for (Box.Frag g : all)
            if (sameLine(g, f) && g.atom() == null && g.text() != null
                && TextDecor.decorators(g.owner()).contains(db)) run.add(g);
        if (run.isEmpty()) return;
        run.sort((p, q) -> Float.compare(p.x(), q.x()));
        // whether the run starts or ends the line, ignoring fragments of only spaces
        boolean atStart = true, atEnd = true;
        float first = run.get(0).x(), last = run.get(run.size() - 1).x() + run.get(run.size() - 1).w();
        for (Box.Frag g : all) {
            if (!sameLine(g, f) || run.contains(g)) continue;
            boolean bare = g.atom() == null && g.text() != null && allSpaces(g.text());
            if (g.x() + g.w() <= first + .01f && !bare) atStart = false;
            if (g.x() >= last - .01f && !bare) atEnd = false;
        }
        boolean skipAll = (ds.skipSpaces & 4) != 0;
        if (skipAll || (ds.skipSpaces & 1) != 0 && atStart)
            for (int q = 0; q < run.size(); q++) {
                Box.Frag g = run.get(q);
                String t = g.text();
                int n = 0;
                while (n < t.length() && spaceChar(t.charAt(n))) n++;
                // Leading spaces move the inset start past them; a fragment of only spaces moves
                // it to the next fragment's x or its own right edge.
                if (n == 0) break;
                if (n != t.length()) {
                    span[o] = Math.max(span[o], g.x() + width(t.substring(0, n), rec.font(g.style())));
                    break;
                }
                // only spaces: start at the next fragment
                span[o] = Math.max(span[o], q + 1 < run.size()
                    ? run.get(q + 1).x() : g.x() + g.w());
            }
        if (skipAll || (ds.skipSpaces & 2) != 0 && atEnd) {
            boolean allSpace = false;
            for (int q = run.size() - 1; q >= 0; q--) {
                Box.Frag g = run.get(q);
                String t = g.text();
                int n = t.length();
                while (n > 0 && spaceChar(t.charAt(n - 1))) n--;
                // A fragment with no trailing spaces ends the scan; if later fragments were all
                // spaces, the end moves to this fragment's right edge.
                if (n == t.length()) {
                    if (allSpace) span[o + 1] = Math.min(span[o + 1], g.x() + g.w());
                    return;
                }
                // Trailing spaces move the end back to the last non-space char, or to the
                // fragment's start when it is all spaces, and the scan goes on to the left.
                span[o + 1] = Math.min(span[o + 1], n == 0 ? g.x()
                    : g.x() + width(t.substring(0, n), rec.font(g.style())));
                if (n > 0) return;
                allSpace = true;
            }
        }
    }

    // decorates a fragment, word by word when all spaces are skipped
    private void decorateSkipping(Box.Frag f, Font font, Style d, float reach, float x, float baseline,
            int color, int which, float k, float phase, float[] span, int at) {
        String t = f.text();
        // With all spaces skipped and at least one space in the text, each word is decorated
        // separately, measured by prefix widths from the fragment's start.
        if ((d.skipSpaces & 4) != 0 && t != null && !t.codePoints().noneMatch(TextPaint::spaceChar)) {
            for (int i = 0; i < t.length(); ) {
                while (i < t.length() && spaceChar(t.charAt(i))) i++;
                int j = i;
                while (j < t.length() && !spaceChar(t.charAt(j))) j++;
                if (j > i) {
                    float x0 = width(t.substring(0, i), font), x1 = width(t.substring(0, j), font);
                    decorate(d, x1 - x0, x + x0, baseline, color, which, k, phase + x0, span[at], span[at + 1], span[at + 2], span[at + 3],
                        f, font, x);
                }
                i = j;
            }
            return;
        }
        // Otherwise the line starts lead units to the left, bridging the gap to an undecorated
        // left neighbour, with the phase moved back to match.
        float lead = span[at + 5];
        decorate(d, reach + lead, x - lead, baseline, color, which, k, phase - lead, span[at], span[at + 1], span[at + 2], span[at + 3],
            f, font, x);
    }

    // Draws the decoration lines selected by which over [x, x + reach], limited to the
    // inset span [lo, hi] at the run's ends and broken around glyph ink.
    private void decorate(Style d, float reach, float x, float baseline, int color, int which, float k, float phase,
            float lo, float hi, float start, float end, Box.Frag ink, Font inkFont, float drawX) {
        if ((d.decorLines & which) == 0 || Colors.alpha(color) == 0) return;
        // shift turns fragment coordinates into drawing coordinates, for shadows and highlights
        // drawn at an offset.
        float shift = drawX - ink.x();
        // Example: lo 14, start 10, fragment at 10 drawn at 10 gives a = 14; a fragment at 30 only
        // clamps to at least 14; the end works the same way with hi and end.
        float a = x - shift <= start + .01f ? lo + shift : Math.max(x, lo + shift);
        float b = x - shift + reach >= end - .01f ? hi + shift : Math.min(x + reach, hi + shift);
        if (b <= a) return;
        // The phase moves with the clipped start so the pattern stays where it was.
        phase += a - x;
        x = a;
        reach = b - a;
        Font df = rec.font(d);
        FaceChain chain = rec.fonts.chain(df);
        TextDecor.Metrics m = new TextDecor.Metrics(chain.ascent(d.fontSize), chain.descent(d.fontSize),
            chain.xHeight(d.fontSize), chain.underline(d.fontSize));
        float t = TextDecor.thickness(d, m, k);
        for (int line : new int[]{1, 2, 4}) {
            if ((d.decorLines & which & line) == 0) continue;
            float top = TextDecor.top(line, d, m, baseline, t, k);
            TextDecor.Sink sink = (rx, ry, rw, rh) -> {
                float l = Math.round(rx * k) / k, r = Math.round((rx + rw) * k) / k;
                rec.c.fillRect(l, ry, Math.max(r - l, 1f / k), rh, color);
            };
            float extent = d.decorStyle.equals("double") ? 3 * t : d.decorStyle.equals("wavy") ? 2 * t : t;
            // The ink band is relative to the baseline and the range to the drawing x, matching
            // inkFree's text coordinates.
            List<float[]> free = inkFree(ink.text(), inkFont, ink.style(), line, top - baseline,
                top - baseline + extent, t, x - drawX, x - drawX + reach);
            if (free == null) TextDecor.line(d.decorStyle, x, reach, top, t, k, phase, sink);
            else for (float[] part : free)
                TextDecor.line(d.decorStyle, drawX + part[0], part[1] - part[0], top, t, k,
                    phase + part[0] - (x - drawX), sink);
        }
    }

    // whether two fragments overlap vertically
    private static boolean sameLine(Box.Frag a, Box.Frag b) {
        // Example: fragments spanning 0 to 20 and 20 to 40 overlap by 0, so they are not on the
        // same line.
        return Math.min(a.y() + a.h(), b.y() + b.h()) - Math.max(a.y(), b.y()) > .01f;
    }

    // whether a neighbouring fragment, or the space box between the two, is decorated by db
    private static boolean lined(java.util.List<Box.Frag> all, int a, int n, Box.Frag neighbour, Box db) {
        // The spBox of whichever fragment has the higher index decides when set; otherwise the
        // neighbour's owner does.
        Box holder = all.get(Math.max(a, n)).spBox();
        return TextDecor.decorators(holder != null ? holder : neighbour.owner()).contains(db);
    }
}
