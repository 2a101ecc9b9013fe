/*
 * Splits the laid-out screen layer into pages and records the paint frames each page needs.
 * paginate lays the tree out again until the floor maps stop changing, at most five times. It runs
 * Pagination on the horizontal or vertical axis, then records extra frames through recordAgain.
 * The fields fixedMode, stretched, stretchFrom, stretchGap, held and cutMap are set only around
 * those recording passes and reset afterwards. That way each pass records one variant: stretched
 * gaps, sliced backgrounds, header and footer windows, or one layer of fixed, absolute and
 * z-indexed content. It also gathers heading text and string-set values into Str entries by
 * document offset.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.page.Pagination.Gap;
import dev.calbevel.armaweave.page.Pagination.Pg;
import dev.calbevel.armaweave.page.Pagination.Str;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

final class Paginating {
    final PageView pv;
    /** Which part of the painting the next recording pass keeps (0 = everything). */
    int  fixedMode;
    /**
     * Stretches to extend during the current gap recording, or null. recorded sets it together
     * with stretchFrom and stretchGap, and withGaps and withAbsGaps clear it.
     */
    List<Recorder.Stretch> stretched;
    float stretchFrom, stretchGap;
    /**
     * Head and foot windows as {start, end} pairs for the recording pass started by withOwn; null
     * otherwise.
     */
    List<float[]> held;
    /**
     * For each box with a sliced background image, flattened (cut, gap height) pairs from
     * pageCuts, or null when no box needs cutting.
     */
    Map<Box, float[]> cutMap;

    Paginating(PageView pv) {
        this.pv = pv;
    }

    Pagination.Result paginate(Pagination.Geometry geo, int base, Pagination.Anchor from,
            float absFrom, java.util.Map<String, Float> carry) {
        pv.actor.check("PageView.paginate");
        PageView.Layer screen = pv.layers.get(0);
        if (screen.box == null || pv.last == null) throw new IllegalStateException("nothing laid out");
        Layout lay = screen.layout();
        Map<Box, Float> floors = new IdentityHashMap<>();
        boolean relaid = false;
        byte rootWm = WritingModes.rootMode(screen.box);
        int vflow = Float.isNaN(pv.height) ? 0 : Style.flowOf(rootWm);
        // One-slot array so the flowTap lambda can hand its string list back out of the layout
        // call.
        final List<Str>[] strAt = new List[]{List.of()};
        Pagination pg;
        List<Pg> pages;
        try {
            if (vflow != 0) {
                final Pagination[] vp = new Pagination[1];
                final List<Pg>[] vpages = new List[1];
                // The vertical pass asks the page geometry only for content width; every other
                // query goes through geo's contentWidth.
                Pagination.Geometry across = geo::contentWidth;
                // Lay out again until the floors settle, at most a few passes.
                for (int vi = 0; ; ) {
                    Map<Box, Float> in   = floors;
                    Map<Box, Float> nat  = new IdentityHashMap<>();
                    // The first pass passes no floors (null) so natural sizes are measured; later
                    // passes feed back the floors found before.
                    lay.space = lay.space.withFloorMaps(vi == 0 ? null : floors, nat)
                            .withFloorRoot(screen.box);
                    // The callback runs inside layoutLayer, so breaks, flowAbs marks and strings
                    // are computed on the tree as that pass leaves it.
                    lay.flowTap = root -> {
                        vp[0] = new Pagination(lay, across).vertical()
                                .resume(base, from).floors(in, nat);
                        vpages[0] = vp[0].breaks(root);
                        markFlowAbs(root, 0, vpages[0]);
                        strAt[0] = strings(root);
                    };
                    pv.pipeline.layoutLayer(screen);
                    Map<Box, Float> nx = vp[0].floorsNext();
                    // Stops once the floors come back unchanged or after the fifth layout (vi 0 to
                    // 4), so oscillating floors cannot loop forever.
                    if (nx.equals(floors) || vi >= 4) break;
                    floors = nx; vi++;
                }
                pg = vp[0]; pages = vpages[0]; relaid = true;
            } else {
            for (int iter = 0; ; ) {
                pg = new Pagination(lay, geo).resume(base, from, absFrom, carry)
                        .floors(floors, lay.space.floorNat);
                pages = pg.breaks(screen.box);
                Map<Box, Float> nx = pg.floorsNext();
                Map<Box, Float> fx = pg.pageFixNext();
                // Horizontal flow needs both stable floors and no new page fixes; otherwise it
                // stores the fixes and lays out again, again capped at five passes.
                if ((nx.equals(floors) && fx.isEmpty()) || iter >= 4) break;
                lay.pageFix.putAll(fx);
                floors = nx;
                lay.space = lay.space.withFloorMaps(floors.isEmpty() ? null : floors, new IdentityHashMap<>())
                        .withFloorRoot(screen.box);
                pv.pipeline.layoutLayer(screen);
                relaid = true;
                iter++;
            }
            }
        } finally {
            lay.flowTap = null;
            // Always drops the tap and floor maps, even on failure, so later layouts of this
            // Layout see no pagination state.
            lay.space = lay.space.withFloorMaps(null, null).withFloorRoot(null);
        }
        // A relayout or moved content makes pv.last stale, so a fresh frame is recorded before
        // gaps and cuts are built on it.
        if (relaid || pg.moved()) recordAgain();
        if (vflow == 0) markFlowAbs(screen.box, screen.box.y, pages);
        List<Gap> absGaps = vflow != 0 ? List.of()
                : absGaps(screen.box, pages, pg.absTops(), geo, base);
        cutMap = pageCuts(pages, absGaps, pg.absTops());
        pages = withGaps(pages);
        absGaps = withAbsGaps(absGaps, pg.absTops());
        if (cutMap != null) recordAgain();
        pages = withOwn(pages);
        Frame fixer = null;
        float docH = vflow != 0 ? pg.docEnd() : screen.box.h;
        // Each fixedMode value from 1 to 7 records one layer variant into its own frame; mode 5
        // re-records flow when positive-z content was split out as posAbs. fixedMode goes back to
        // 0 before returning.
        if (hasFixed(screen.box)) {
            boolean pinFixed = hasFixed(screen.box, true);
            fixedMode = 1;
            Frame flow = recordAgain();
            if (pinFixed) { fixedMode = 2; fixer = recordAgain(); }
            Frame posAbs = null;
            if (pinFixed && hasPositiveZ(screen.box)) {
                fixedMode = 4; posAbs = recordAgain();
                fixedMode = 5; flow = recordAgain();
            }
            Frame absF = null;
            if (hasFixed(screen.box, false)) { fixedMode = 3; absF = recordAgain(); }
            Frame negF = null, negA = null;
            if (hasNegative(screen.box, true))  { fixedMode = 6; negF = recordAgain(); }
            if (hasNegative(screen.box, false)) { fixedMode = 7; negA = recordAgain(); }
            fixedMode = 0;
            cutMap = null;
            return new Pagination.Result(pages, flow, docH, fixer, vflow != 0 ? strAt[0] : strings(screen.box),
                    absF, posAbs, pg.absTops(), vflow, negF, negA, pg.absAt(), absGaps);
        }
        cutMap = null;
        return new Pagination.Result(pages, pv.last, docH, null, vflow != 0 ? strAt[0] : strings(screen.box),
                null, null, pg.absTops(), vflow, null, null, pg.absAt(), absGaps);
    }

    /**
     * Sets flowAbs on a box that is ICB-absolute with offsets 0 and 2 auto, has no break before it
     * or inside it, and fits on one non-blank page within 0.01. Example: y=100, deep end 300 on
     * page 0 to 500 gives true. It recurses with absolute y so every level is checked.
     */
    private static void markFlowAbs(Box b, float ay, List<Pg> pages) {
        for (int i = 0; i < b.kids.size(); i++) {
            Box k = b.kids.get(i);
            if (k.kind != Box.Kind.ELEMENT || k.style == null) continue;
            float y = ay + k.y;
            k.flowAbs = false;
            if (k.icbAbs() && k.style.offset != null && k.style.offset[0].isAuto() && k.style.offset[2].isAuto()) {
                float end = deepEnd(k, y);
                boolean brk = AbsLayer.beforeBreak(b, i);
                List<Float> cr = new ArrayList<>();
                AbsLayer.breakIn(k, y, cr);
                if (!cr.isEmpty()) brk = true;
                for (Pg pg : pages) {
                    if (pg.blank()) continue;
                    if (!brk && y >= pg.top() - 0.01f && end <= pg.bottom() + 0.01f) {
                        k.flowAbs = true;
                        break;
                    }
                }
            }
            markFlowAbs(k, y, pages);
        }
    }

    /**
     * The lowest absolute edge of the box, extended by non-fixed element descendants unless this
     * box clips.
     */
    private static float deepEnd(Box b, float ay) {
        float e = ay + b.h;
        if (b.style.clips()) return e;
        for (Box k : b.kids)
            if (k.kind == Box.Kind.ELEMENT && k.style != null && !k.style.fixed)
                e = Math.max(e, deepEnd(k, ay + k.y));
        return e;
    }

    /**
     * Returns the input unchanged when no page has a gap. Otherwise each gap gets its own recorded
     * frame stretched from that page's bottom, and pv.last is restored afterwards.
     */
    private List<Pg> withGaps(List<Pg> pages) {
        if (pages.stream().noneMatch(pg -> pg.gap() != null)) return pages;
        Frame keep = pv.last;
        List<Pg> out = new ArrayList<>(pages.size());
        try {
            for (Pg pg : pages) out.add(pg.gap() == null ? pg : pg.withGap(recorded(pg.gap(), pg.bottom())));
        } finally {
            stretched = null; pv.last = keep;
        }
        return out;
    }

    private List<Gap> withAbsGaps(List<Gap> gaps, List<Float> tops) {
        // All-null means no absolute gaps, so nothing is recorded.
        if (gaps.stream().allMatch(java.util.Objects::isNull)) return gaps;
        Frame keep = pv.last;
        List<Gap> out = new ArrayList<>(gaps.size());
        try {
            for (int k = 0; k < gaps.size(); k++) out.add(gaps.get(k) == null ? null
                    : recorded(gaps.get(k), tops.get(k + 1)));
        } finally {
            stretched = null; pv.last = keep;
        }
        return out;
    }

    /**
     * The stretch fields stay set until the caller clears them, and the returned Gap keeps the
     * same height and stretches plus the new frame.
     */
    private Gap recorded(Gap g, float from) {
        this.stretched = g.open(); this.stretchFrom = from; this.stretchGap = g.height();
        return new Gap(stretchGap, stretched, recordAgain());
    }

    private static List<Gap> absGaps(Box root, List<Pg> pages, List<Float> tops,
            Pagination.Geometry geo, int base) {
        List<Gap> out = new ArrayList<>();
        for (int k = 0; k + 1 < tops.size() && k < pages.size(); k++) {
            // Leftover room is the page's content height minus the span between consecutive
            // absolute tops. Example: height 1000 with tops 0 and 800 leaves 200.
            float left = geo.contentHeight(k + base, pages.get(k).name(), false)
                    - (tops.get(k + 1) - tops.get(k));
            List<Recorder.Stretch> open = new ArrayList<>();
            if (left > 0.01f) AbsLayer.stretches(root, root.x, root.y, tops.get(k + 1), open);
            // A null entry means page k has no absolute content to stretch.
            out.add(open.isEmpty() ? null : new Gap(left, open, null));
        }
        return out;
    }

    /**
     * Only pages with a nonzero over value get a separate frame. Bit 1 adds the head windows and
     * bit 2 adds the foot windows, read as consecutive pairs.
     */
    private List<Pg> withOwn(List<Pg> pages) {
        if (pages.stream().noneMatch(p -> p.over() != 0)) return pages;
        Frame keep = pv.last;
        int mode = fixedMode;
        // Keyed by the flattened window list, so pages with equal windows share one recorded frame
        // instead of recording again.
        java.util.Map<List<Float>, Frame> made = new java.util.HashMap<>();
        List<Pg> out = new ArrayList<>(pages.size());
        try {
            // Forces the flow-only mode when fixed or ICB-absolute content exists; the caller's
            // mode is restored in finally.
            fixedMode = hasFixed(pv.layers.get(0).box) ? 1 : 0;
            for (Pg p : pages) {
                if (p.over() == 0) { out.add(p); continue; }
                List<float[]> windows = new ArrayList<>();
                List<Float> key = new ArrayList<>();
                if (p.head() != null && (p.over() & 1) != 0)
                    for (int k = 0; k + 1 < p.head().length; k += 2) {
                        windows.add(new float[]{p.head()[k], p.head()[k + 1]});
                    }
                if (p.foot() != null && (p.over() & 2) != 0)
                    for (int k = 0; k + 1 < p.foot().length; k += 2) {
                        windows.add(new float[]{p.foot()[k], p.foot()[k + 1]});
                    }
                for (float[] w : windows) { key.add(w[0]); key.add(w[1]); }
                Frame f = made.get(key);
                if (f == null) {
                    this.held = windows; f = recordAgain(); made.put(key, f);
                }
                out.add(p.withOwn(f));
            }
        } finally {
            held = null; pv.last = keep; fixedMode = mode;
        }
        return out;
    }

    private static Map<Box, float[]> pageCuts(List<Pg> pages, List<Gap> absGaps, List<Float> absTops) {
        Map<Box, List<Float>> made = null;
        // Walks page gaps first, then absolute gaps. The absolute gap at index k cuts at
        // absTops[k+1].
        for (int i = 0; i < pages.size() + absGaps.size(); i++) {
            boolean abs = i >= pages.size();
            Gap g = abs ? absGaps.get(i - pages.size()) : pages.get(i).gap();
            if (g == null) continue;
            float cut = abs ? absTops.get(i - pages.size() + 1) : pages.get(i).bottom();
            for (Recorder.Stretch st : g.open()) {
                Style s = st.box().style;
                // Only boxes with a background image and box-decoration-break other than clone
                // (slice by default) need cut positions; cloned backgrounds are skipped.
                if (!PaintShapes.imaged(s) || s.get("box-decoration-break", "slice").equals("clone")) continue;
                if (made == null) made = new IdentityHashMap<>();
                List<Float> l = made.computeIfAbsent(st.box(), k -> new ArrayList<>());
                l.add(cut); l.add(g.height());
            }
        }
        // Null, not an empty map, signals that no re-recording for cuts is needed.
        if (made == null) return null;
        Map<Box, float[]> out = new IdentityHashMap<>();
        made.forEach((b, list) -> {
            float[] a = new float[list.size()];
            for (int j = 0; j < a.length; j++) a[j] = list.get(j);
            out.put(b, a);
        });
        return out;
    }

    /**
     * Clearing pv.recorder before record makes this pass start from a null recorder; the result is
     * read back from pv.last.
     */
    private Frame recordAgain() { pv.recorder = null; pv.recording.record(0L, 0L, false); return pv.last; }

    private static List<Str> strings(Box root) {
        List<Str> out = new ArrayList<>();
        collectStrings(root, root.y, out);
        return out;
    }

    private static void collectStrings(Box b, float ay, List<Str> out) {
        if (b.kind != Box.Kind.ELEMENT || b.style == null) return;
        // Headings h1 to h6 become entries named "#h1" to "#h6" with whitespace collapsed; empty
        // headings are skipped.
        if (b.tag != null && b.tag.length() == 2 && b.tag.charAt(0) == 'h'
                && b.tag.charAt(1) >= '1' && b.tag.charAt(1) <= '6') {
            String t = textOf(b).replaceAll("\\s+", " ").trim();
            if (!t.isEmpty()) out.add(new Str(ay, "#" + b.tag, t));
        }
        String v = b.style.props.get("string-set");
        if (v != null && !v.equals("none"))
            for (String part : v.split(",(?=\\s*[-\\w]+\\s)")) {
                String t = part.trim();
                int sp = t.indexOf(' ');
                if (sp >= 0) out.add(new Str(ay, t.substring(0, sp),
                        stringValue(b, t.substring(sp + 1).trim())));
            }
        for (Box k : b.kids) collectStrings(k, ay + k.y, out);
    }

    private static String textOf(Box b) {
        if (b.kind == Box.Kind.TEXT) return b.text == null ? "" : b.text;
        StringBuilder s = new StringBuilder();
        for (Box k : b.kids) s.append(textOf(k));
        return s.toString();
    }

    /**
     * Concatenates quoted literals, attr(name) values (empty if missing) and content() text,
     * skipping anything else. Example: "Ch. " attr(n) with n=3 gives Ch. 3.
     */
    private static String stringValue(Box b, String v) {
        StringBuilder out = new StringBuilder();
        int i = 0, n = v.length();
        while (i < n) {
            char c = v.charAt(i);
            if (c == '"' || c == '\'') {
                int j = v.indexOf(c, i + 1);
                // An unterminated quote takes the rest of the value as literal text.
                if (j < 0) j = n;
                out.append(v, i + 1, j);
                i = j + 1;
            } else if (v.startsWith("content(", i) || v.startsWith("attr(", i)) {
                int j = v.indexOf(')', i);
                // An unclosed content( or attr( ends parsing, keeping what was built so far.
                if (j < 0) break;
                if (v.charAt(i) == 'a') {
                    out.append(b.attrs.getOrDefault(v.substring(i + 5, j).trim(), ""));
                } else {
                    out.append(textOf(b).replaceAll("\\s+", " ").trim());
                }
                i = j + 1;
            } else i++;
        }
        return out.toString();
    }

    private static boolean hasFixed(Box b) {
        return hasFixed(b, true) || hasFixed(b, false);
    }

    private static boolean hasPositiveZ(Box b) {
        if (b.kind == Box.Kind.ELEMENT && b.style != null && b.style.positioned
                && !b.style.fixed && b.style.zIndex > 0) return true;
        for (Box k : b.kids) if (hasPositiveZ(k)) return true;
        return false;
    }

    private static boolean hasNegative(Box b, boolean fixed) {
        if (b.kind == Box.Kind.ELEMENT && b.style != null && b.style.zIndex < 0
                && (fixed ? b.style.fixed : b.icbAbs())) return true;
        for (Box k : b.kids) if (hasNegative(k, fixed)) return true;
        return false;
    }

    private static boolean hasFixed(Box b, boolean fixed) {
        if (b.kind == Box.Kind.ELEMENT && b.style != null
                && (fixed ? b.style.fixed : b.icbAbs())) return true;
        for (Box k : b.kids) if (hasFixed(k, fixed)) return true;
        return false;
    }

}
