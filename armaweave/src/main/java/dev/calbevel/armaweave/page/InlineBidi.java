package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Collapse;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.UnicodeBidi;
import dev.calbevel.armaweave.text.Shaper;

import java.text.Bidi;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class InlineBidi {

    final Layout lay;

    Para para;
    Box pendingOwner;
    private static final char LRE = '\u202a', RLE = '\u202b', PDF = '\u202c';
    private static final char LRO = '\u202d', RLO = '\u202e';
    private static final char LRI = '\u2066', RLI = '\u2067', FSI = '\u2068', PDI = '\u2069';
    float[] gapX;
    float[] gapW;

    InlineBidi(Layout lay) { this.lay = lay; }

    record Para(Map<InlineItems.Item, byte[]> levels, boolean rtl,
                Map<InlineItems.Item, Boolean> dir,
                Set<InlineItems.Item> visual, Map<InlineItems.Item, int[]> bars) {
        Para(Map<InlineItems.Item, byte[]> levels, boolean rtl) {
            this(levels, rtl, null);
        }

        Para(Map<InlineItems.Item, byte[]> levels, boolean rtl,
             Map<InlineItems.Item, Boolean> dir) {
            this(levels, rtl, dir, new IdentityHashMap<>());
        }

        Para(Map<InlineItems.Item, byte[]> levels, boolean rtl,
             Map<InlineItems.Item, Boolean> dir,
             Map<InlineItems.Item, int[]> bars) {
            this(levels, rtl, dir, Collections.newSetFromMap(new IdentityHashMap<>()), bars);
        }

        boolean rtlOf(List<InlineItems.Item> line) {
            if (dir == null) return rtl;
            for (InlineItems.Item it : line) {
                Boolean d = dir.get(it);
                if (d != null) return d;
            }
            return rtl;
        }
    }

    Para bidi(Box b, List<InlineItems.Item> items) {
        boolean need = b.style.rtl
                || bidiOf(b).override();
        for (int i = 0; i < items.size() && !need; i++) {
            InlineItems.Item it = items.get(i);
            need = (it.style() != null && it.style().rtl)
                    || (it.atom() == null && it.text() != null && BidiText.needed(it.text()));
        }
        if (!need) return null;
        if (items.isEmpty()) return new Para(new IdentityHashMap<>(), b.style.rtl);
        if (bidiOf(b) == UnicodeBidi.PLAINTEXT
                && items.stream().anyMatch(it -> it.text() == "\n")) {
            Map<InlineItems.Item, byte[]> all = new IdentityHashMap<>();
            Map<InlineItems.Item, Boolean> dirs = new IdentityHashMap<>();
            Map<InlineItems.Item, int[]> allBars = new IdentityHashMap<>();
            boolean first = b.style.rtl, prev = first;
            for (int from = 0; from < items.size();) {
                int to = from;
                while (to < items.size()
                        && items.get(to).text() != "\n") to++;
                if (to < items.size()) to++;
                List<InlineItems.Item> seg = items.subList(from, to);
                Para p = bidiSegment(b, seg, strong(seg) ? null : prev);
                prev = p.rtl;
                if (from == 0) first = p.rtl;
                all.putAll(p.levels);
                allBars.putAll(p.bars);
                for (InlineItems.Item it : seg) dirs.put(it, p.rtl);
                from = to;
            }
            return new Para(all, first, dirs, allBars);
        }
        return bidiSegment(b, items, null);
    }

    void placeholderLevels(Box b, List<InlineItems.Item> items) {
        List<LineBreaker.LineAbs> marks = lay.lineBreaker.lineAbs;
        if (marks == null || marks.isEmpty()) return;
        if (para == null) {
            for (LineBreaker.LineAbs m : marks) m.levels()[0] = m.levels()[1] = 0;
            return;
        }
        List<InlineItems.Item> with = new ArrayList<>(items.size() + marks.size());
        Map<InlineItems.Item, LineBreaker.LineAbs> pseudo = new IdentityHashMap<>();
        for (int i = 0, m = 0, u = 0; i <= items.size(); i++) {
            while (m < marks.size() && marks.get(m).before() <= u) {
                LineBreaker.LineAbs mark = marks.get(m);
                if (mark.fresh() && i < items.size()
                        && !afterBreak(items, i)) break;
                InlineItems.Item ph = new InlineItems.Item(null, mark.box().style,
                        mark.box(), mark.box().parent, null, 0, 0, null);
                pseudo.put(ph, mark);
                with.add(ph);
                m++;
            }
            if (i == items.size()) break;
            InlineItems.Item it = items.get(i);
            with.add(it);
            if (it.text() != "\u0001" && it.text() != "\n")
                u += it.atom() != null ? 1
                        : it.text() == null ? 0 : LineBreaker.units(it.text());
        }
        Para p = bidi(b, with);
        if (p == null) return;
        byte base = (byte) (p.rtl ? 1 : 0), before = base;
        for (InlineItems.Item it : with) {
            byte[] lv = p.levels.get(it);
            LineBreaker.LineAbs mark = pseudo.get(it);
            if (mark != null) {
                mark.levels()[0] = lv == null ? base : lv[1];
                mark.levels()[1] = before;
                continue;
            }
            if (lv != null && lv.length > 1
                    && (it.atom() != null || it.text() != null && it.text() != "\u0001"
                    && it.text() != "\n" && LineBreaker.units(it.text()) > 0))
                before = lv[lv.length - 1];
        }
    }

    private static boolean afterBreak(List<InlineItems.Item> items, int i) {
        int j = i - 1;
        while (j >= 0 && items.get(j).text() == "\u0001") j--;
        return j >= 0 && items.get(j).text() == "\n";
    }

    private static UnicodeBidi bidiOf(Box b) {
        return b.kind == Box.Kind.ANONYMOUS && b.tag.equals("#anon") && b.parent != null
                ? bidiOf(b.parent) : b.style.unicodeBidi;
    }

    private static boolean strong(List<InlineItems.Item> seg) {
        for (InlineItems.Item it : seg) {
            if (it.atom() != null || it.text() == null) continue;
            for (int i = 0; i < it.text().length(); i++) {
                byte d = Character.getDirectionality(it.text().charAt(i));
                if (d == Character.DIRECTIONALITY_LEFT_TO_RIGHT || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT
                        || d == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC) return true;
            }
        }
        return false;
    }

    void carry(InlineItems.Item from, InlineItems.Item to) {
        para.levels.put(to, para.levels.get(from));
        int[] bar = para.bars.get(from);
        if (bar != null) para.bars.put(to, bar);
        if (para.dir != null) para.dir.put(to, para.dir.get(from));
    }

    private Para bidiSegment(Box b, List<InlineItems.Item> items, Boolean fixed) {
        int n = items.size();
        int[] at = new int[n], sp = new int[n], ctl = new int[n], from = new int[n];
        StringBuilder sb = new StringBuilder();
        if (bidiOf(b).override())
                sb.append(b.style.rtl ? RLO : LRO);
        List<Box> open = List.of();
        for (int i = 0; i < n; i++) {
            InlineItems.Item it = items.get(i);
            sp[i] = -1;
            from[i] = sb.length();
            if (it.space()) {
                List<Box> in = it.spBox() != null ? embeddingsAt(it.spBox(), b)
                        : commonPrefix(open, embeddings(it, b));
                open = moveTo(sb, open, in);
                sp[i] = sb.length();
                sb.append(' ');
            }
            ctl[i] = sb.length();
            open = moveTo(sb, open, embeddings(it, b));
            at[i] = sb.length();
            if (it.atom() != null) sb.append('\ufffc');
            else if (it.text() == "\n")
                sb.append(open.isEmpty()
                        && !bidiOf(b).override() ? '\u2029' : '\u2028');
            else if (it.text() == InlineItems.TAB)
                sb.append('\t');
            else if (it.text() == null || it.text() == "\u0001") {}
            else sb.append(it.text());
        }
        var bidi = new Bidi(sb.toString(), fixed != null
                ? (fixed ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT)
                : bidiOf(b) == UnicodeBidi.PLAINTEXT ? Bidi.DIRECTION_DEFAULT_LEFT_TO_RIGHT
                : b.style.rtl ? Bidi.DIRECTION_RIGHT_TO_LEFT : Bidi.DIRECTION_LEFT_TO_RIGHT);
        Map<InlineItems.Item, byte[]> levels = new IdentityHashMap<>();
        Map<InlineItems.Item, int[]> bars = new IdentityHashMap<>();
        for (int i = 0; i < n; i++) {
            InlineItems.Item it = items.get(i);
            int len = it.atom() != null ? 1
                    : it.text() == null || it.text() == "\n" || it.text() == "\u0001" ? 0
                    : it.text().length();
            byte[] lv = new byte[len + 1];
            for (int c = 0; c < len; c++) lv[c + 1] = (byte) bidi.getLevelAt(at[i] + c);
            lv[0] = sp[i] >= 0 ? (byte) bidi.getLevelAt(sp[i])
                    : len > 0 ? lv[1] : (byte) bidi.getBaseLevel();
            int gapBar = isolateLevel(sb, bidi, from[i],
                    sp[i] >= 0 ? sp[i] : at[i]);
            int itemBar = sp[i] >= 0 ? isolateLevel(sb, bidi, ctl[i], at[i]) : -1;
            if (gapBar >= 0 || itemBar >= 0) bars.put(it, new int[]{gapBar, itemBar});
            levels.put(it, lv);
        }
        return new Para(levels, (bidi.getBaseLevel() & 1) == 1, null, bars);
    }

    private static int isolateLevel(StringBuilder sb, Bidi bidi, int from, int to) {
        int out = -1;
        for (int c = from; c < to; c++) {
            char x = sb.charAt(c);
            if (x >= '\u2066' && x <= '\u2069')
                out = out < 0 ? bidi.getLevelAt(c) : Math.min(out, bidi.getLevelAt(c));
        }
        return out;
    }

    private static List<Box> commonPrefix(List<Box> a, List<Box> c) {
        int k = 0;
        while (k < a.size() && k < c.size() && a.get(k) == c.get(k)) k++;
        return a.subList(0, k);
    }

    private static List<Box> moveTo(StringBuilder sb, List<Box> open, List<Box> want) {
        int keep = 0;
        while (keep < open.size() && keep < want.size() && open.get(keep) == want.get(keep)) keep++;
        for (int k = open.size() - 1; k >= keep; k--) closeBidi(sb, open.get(k).style);
        for (int k = keep; k < want.size(); k++) openBidi(sb, want.get(k).style);
        return want;
    }

    static List<Box> embeddings(InlineItems.Item it, Box b) {
        return embeddingsAt(it.atom() != null ? it.atom().parent : it.owner(), b);
    }

    private static List<Box> embeddingsAt(Box from, Box b) {
        List<Box> out = null;
        for (Box o = from; o != null && o != b; o = o.parent)
            if (o.kind != Box.Kind.TEXT && o.style != null
                    && o.style.unicodeBidi != UnicodeBidi.NORMAL) {
                if (out == null) out = new ArrayList<>();
                out.add(0, o);
            }
        return out == null ? List.of() : out;
    }

    private static void openBidi(StringBuilder sb, Style s) {
        switch (s.unicodeBidi) {
            case EMBED -> sb.append(s.rtl ? RLE : LRE);
            case ISOLATE -> sb.append(s.rtl ? RLI : LRI);
            case BIDI_OVERRIDE -> sb.append(s.rtl ? RLO : LRO);
            case ISOLATE_OVERRIDE -> sb.append(s.rtl ? RLI : LRI).append(s.rtl ? RLO : LRO);
            case PLAINTEXT -> sb.append(FSI);
            default -> {}
        }
    }

    private static void closeBidi(StringBuilder sb, Style s) {
        switch (s.unicodeBidi) {
            case EMBED, BIDI_OVERRIDE -> sb.append(PDF);
            case ISOLATE, PLAINTEXT -> sb.append(PDI);
            case ISOLATE_OVERRIDE -> sb.append(PDF).append(PDI);
            default -> {}
        }
    }

    void splitLevels(List<InlineItems.Item> line, List<Float> xs,
                     List<InlineItems.Item> out, List<Float> outXs) {
        for (int i = 0; i < line.size(); i++) {
            InlineItems.Item it = line.get(i);
            byte[] lv = para.levels.get(it);
            String t = it.text();
            if (lv == null || it.atom() != null || it.live() != null || t == null
                    || lv.length != t.length() + 1 || uniform(lv)) {
                out.add(it);
                outXs.add(xs.get(i));
                continue;
            }
            float x = xs.get(i);
            InlineItems.Edges e = it.edges();
            for (int s = 0, c = 1; c <= t.length(); c++) {
                if (c < t.length() && lv[c + 1] == lv[s + 1]) continue;
                boolean first = s == 0, last = c == t.length();
                String piece = t.substring(s, c);
                float pre = first && e != null ? e.pre() : 0, post = last && e != null ? e.post() : 0;
                InlineItems.Edges pe = e == null ? null
                        : first || last ? new InlineItems.Edges(first ? e.starts() : List.of(), pre,
                        last ? e.ends() : List.of(), post) : null;
                boolean kept = last && !Float.isNaN(it.tls());
                float w = lay.lineBreaker.tw(piece, it.style()) + pre + post
                        - (kept ? it.style().letterSpacing : 0);
                InlineItems.Item p = kept ? new InlineItems.Item(piece, it.style(), null, it.owner(),
                        null, w, it.h(), first ? it.sp() : null, !first || it.joined(),
                        first && it.fresh(), it.va(), pe, false, it.tls())
                        : new InlineItems.Item(piece, it.style(), null, it.owner(), null, w, it.h(),
                        first ? it.sp() : null, !first || it.joined(), first && it.fresh(), it.va(), pe);
                if (first && it.spBox() != null) p = p.withSpBox(it.spBox());
                byte[] pl = new byte[c - s + 1];
                pl[0] = first ? lv[0] : lv[s + 1];
                System.arraycopy(lv, s + 1, pl, 1, c - s);
                para.levels.put(p, pl);
                if (first && para.bars.containsKey(it)) para.bars.put(p, para.bars.get(it));
                if (para.dir != null) para.dir.put(p, para.dir.get(it));
                out.add(p);
                outXs.add(x);
                x += w;
                s = c;
            }
        }
    }

    private static boolean uniform(byte[] lv) {
        for (int i = 2; i < lv.length; i++) if (lv[i] != lv[1]) return false;
        return true;
    }

    float visualOrder(List<InlineItems.Item> line, List<Float> xs, float[] vx, boolean[] rtlAt, float cw) {
        int n = line.size();
        boolean paraRtl = para.rtlOf(line);
        byte base = (byte) (paraRtl ? 1 : 0);
        byte[] lv = new byte[2 * n];
        float[] w = new float[2 * n];
        float lead = n == 0 ? 0 : xs.get(0), end = lead;
        for (int i = 0; i < n; i++) {
            InlineItems.Item it = line.get(i);
            byte[] l = para.levels.get(it);
            byte own = l == null ? base : l.length > 1 ? l[1] : l[0];
            lv[2 * i + 1] = own;
            lv[2 * i] = l == null || i == 0 ? own : l[0];
            w[2 * i] = i == 0 ? 0 : xs.get(i) - end;
            w[2 * i + 1] = it.w();
            end = xs.get(i) + it.w();
        }
        for (int i = n - 1; i >= 0; i--) {
            InlineItems.Item it = line.get(i);
            if (it.atom() != null || it.text() == null || !it.text().isBlank()
                    || i == n - 1 && it.text() != "\n"
                    && it.style().collapse
                    == Collapse.BREAK_SPACES) break;
            lv[2 * i + 1] = base;
            lv[2 * i] = base;
        }
        int[] bar = new int[2 * n];
        Arrays.fill(bar, -1);
        for (int i = 0; i < n; i++) {
            int[] bs = para.bars.get(line.get(i));
            if (bs == null || i == 0 && bs[1] < 0) continue;
            if (i > 0) bar[2 * i] = bs[0];
            bar[2 * i + 1] = bs[1];
        }
        int[] order = BidiText.visualOrder(lv, bar);
        visualWidths(line, lv, w);
        moveEdges(line, order, w, cw);
        visualSpacing(line, order, w, lv);
        float x = paraRtl ? 0 : lead;
        gapX = new float[n];
        gapW = new float[n];
        for (int k : order) {
            if ((k & 1) == 1) {
                vx[k / 2] = x;
                rtlAt[k / 2] = (lv[k] & 1) == 1;
            } else {
                gapX[k / 2] = x;
                gapW[k / 2] = w[k];
            }
            x += w[k];
        }
        if (n > 0 && order.length > 0 && order[order.length - 1] == 2 * (n - 1) + 1
                && (lv[2 * (n - 1) + 1] & 1) == 0) {
            x -= LineBreaker.trail(line.get(n - 1),
                    line);
        }
        return x + (paraRtl ? lead : 0);
    }

    private void visualWidths(List<InlineItems.Item> line, byte[] lv, float[] w) {
        for (int i = 0; i < line.size(); i++) {
            InlineItems.Item it = line.get(i);
            if ((lv[2 * i + 1] & 1) == 0) continue;
            InlineItems.Item moved = reversedWidth(it);
            if (moved != it) {
                line.set(i, moved);
                w[2 * i + 1] = moved.w();
            }
        }
    }

    void visualWidths(List<InlineItems.Item> items) {
        if (para == null) return;
        for (int i = 0; i < items.size(); i++) {
            InlineItems.Item it = items.get(i);
            byte[] l = para.levels.get(it);
            if (l == null || l.length < 2 || (l[1] & 1) == 0
                    || !uniform(l)) continue;
            InlineItems.Item moved = reversedWidth(it);
            if (moved != it) items.set(i, moved);
        }
    }

    private InlineItems.Item reversedWidth(InlineItems.Item it) {
        String t = it.text();
        if (para.visual.contains(it) || it.atom() != null || it.live() != null
                || t == null || t == "\n" || t == "\u0001" || t.length() < 2 || it.combined()
                || t.indexOf('\u00ad') >= 0
                || BidiText.needed(t)
                || Shaper.complex(t, 0, t.length()) || t.chars().anyMatch(ch -> Character.isSurrogate((char) ch)))
            return it;
        StringBuilder r = new StringBuilder(t).reverse();
        float tw = lay.lineBreaker.tw(r.toString(), it.style()), old = lay.lineBreaker.tw(t, it.style());
        if (Math.abs(tw - old) < 1e-3f) return it;
        InlineItems.Item moved = new InlineItems.Item(it.text(), it.style(), it.atom(),
                it.owner(), it.live(), it.w() + tw - old, it.h(), it.sp(),
                it.joined(), it.fresh(), it.va(), it.edges(), it.combined(), it.tls(), it.spBox());
        carry(it, moved);
        para.visual.add(moved);
        return moved;
    }

    Box[] visNext;

    private void visualSpacing(List<InlineItems.Item> line, int[] order, float[] w, byte[] lv) {
        int n = line.size();
        visNext = null;
        boolean moved = false;
        int last = -1;
        for (int k : order) {
            if ((k & 1) == 0) continue;
            if (k / 2 < last) moved = true;
            last = k / 2;
        }
        if (!moved) return;
        visualAutospace(line, order, w, lv);
        Box[] next = new Box[n];
        int p = -1;
        boolean gap = false;
        for (int k : order) {
            if ((k & 1) == 0) {
                if (w[k] > 0.01f) gap = true;
                continue;
            }
            int q = k / 2;
            if (p >= 0 && !gap && lettersOf(line.get(p)) && lettersOf(line.get(q))) {
                Box a = commonAncestor(line.get(p).owner(), line.get(q).owner());
                if (a != null && a.style != null) {
                    InlineItems.Item old = line.get(p);
                    float want = a.style.letterSpacing;
                    InlineItems.Item now = withTrail(old, want);
                    if (now != old) {
                        line.set(p, now);
                        w[2 * p + 1] = now.w();
                    }
                    next[p] = line.get(q).owner();
                }
            }
            p = q;
            gap = false;
        }
        if (p >= 0 && lettersOf(line.get(p))) {
            InlineItems.Item old = line.get(p);
            InlineItems.Item now = withTrail(old, 0f);
            if (now != old) {
                line.set(p, now);
                w[2 * p + 1] = now.w();
            }
        }
        visNext = next;
    }

    private void visualAutospace(List<InlineItems.Item> line, int[] order, float[] w, byte[] lv) {
        int n = line.size();
        boolean any = false;
        // Strip autospace gaps placed in logical order; they are recomputed in visual order below.
        for (int i = 0; i < n; i++) {
            InlineItems.Item it = line.get(i);
            InlineItems.Edges g = it.edges();
            if (lettersOf(it) && g != null && g.starts().isEmpty() && g.ends().isEmpty()
                    && g.post() == 0f && !(g.pre() <= 0f) && !(it.style().fontSize <= 0f)
                    && !(Math.abs(g.pre() - it.style().fontSize / 8f) > 1e-3f)
                    && InlineItems.autospaceOn(it.style())) {
                InlineItems.Item bare = new InlineItems.Item(it.text(), it.style(), null, it.owner(), null,
                        it.w() - g.pre(), it.h(), it.sp(), it.joined(), it.fresh(), it.va(), null,
                        it.combined(), it.tls(), it.spBox());
                carry(it, bare);
                line.set(i, bare);
                w[2 * i + 1] = bare.w();
                any = true;
            }
        }
        if (!any) return;
        int p = -1;
        boolean gap = false;
        for (int k : order) {
            if ((k & 1) == 0) {
                if (w[k] > 0.01f) gap = true;
                continue;
            }
            int q = k / 2;
            if (p >= 0 && !gap && lettersOf(line.get(p)) && lettersOf(line.get(q))) {
                InlineItems.Item a = line.get(p), b = line.get(q);
                String left = (lv[2 * p + 1] & 1) == 1 ? firstCluster(a.text()) : a.text();
                String right = (lv[2 * q + 1] & 1) == 1 ? lastCluster(b.text()) : b.text();
                float g = InlineItems.autospace(left, right, line.get(Math.max(p, q)).style());
                if (g > 0f) {
                    InlineItems.Edges e = b.edges();
                    InlineItems.Item gapped = new InlineItems.Item(b.text(), b.style(), null,
                            b.owner(), null, b.w() + g, b.h(), b.sp(),
                            b.joined(), b.fresh(), b.va(), new InlineItems.Edges(e == null ? List.of() : e.starts(),
                            (e == null ? 0f : e.pre()) + g, e == null ? List.of() : e.ends(),
                            e == null ? 0f : e.post()), b.combined(), b.tls(), b.spBox());
                    carry(b, gapped);
                    line.set(q, gapped);
                    w[2 * q + 1] = gapped.w();
                }
            }
            p = q;
            gap = false;
        }
    }

    private static String firstCluster(String t) {
        return t.substring(0, Math.min(t.length(), Shaper.clusterEnd(t, 0)));
    }
    private static String lastCluster(String t) {
        int i = 0, last = 0;
        while (i < t.length()) { last = i; i = Shaper.clusterEnd(t, i); }
        return t.substring(last);
    }

    private static boolean lettersOf(InlineItems.Item it) {
        return it.atom() == null && it.live() == null && it.text() != null
                && it.text() != "\n" && it.text() != "\u0001"
                && it.text() != InlineItems.TAB && !it.text().isEmpty()
                && !it.combined() && !it.text().isBlank();
    }

    private static Box commonAncestor(Box a, Box b) {
        for (Box x = a; x != null; x = x.parent) if (LineFinisher.holds(x, b)) return x;
        return null;
    }

    private InlineItems.Item withTrail(InlineItems.Item it, float want) {
        float have = LineBreaker.trail(it);
        if (have == want || WritingModes.uprightRun(it.style())
                || lay.m.spacedClusters(it.text(), lay.font(it.style())) == 0)
            return it;
        InlineItems.Edges e = it.edges() != null ? it.edges()
                : new InlineItems.Edges(List.of(), 0, List.of(), 0);
        float post = e.post() - (Float.isNaN(it.tls()) ? 0f : have) + want;
        InlineItems.Item moved = new InlineItems.Item(it.text(), it.style(), null,
                it.owner(), null, it.w() - have + want, it.h(), it.sp(),
                it.joined(), it.fresh(), it.va(), new InlineItems.Edges(e.starts(), e.pre(),
                e.ends(), post), it.combined(), want, it.spBox());
        carry(it, moved);
        return moved;
    }

    private void moveEdges(List<InlineItems.Item> line, int[] order, float[] w, float cw) {
        int n = line.size();
        int[] vis = new int[n];
        for (int k = 0, p = 0; k < order.length; k++)
            if ((order[k] & 1) == 1) vis[p++] = order[k] / 2;
        Set<Box> els = new LinkedHashSet<>();
        for (InlineItems.Item it : line)
            if (it.edges() != null) {
                els.addAll(it.edges().starts());
                els.addAll(it.edges().ends());
            }
        if (els.isEmpty()) return;
        List<List<Box>> starts = new ArrayList<>(), ends = new ArrayList<>();
        for (InlineItems.Item it : line) {
            starts.add(it.edges() == null ? new ArrayList<>() : new ArrayList<>(it.edges().starts()));
            ends.add(it.edges() == null ? new ArrayList<>() : new ArrayList<>(it.edges().ends()));
        }
        boolean[] changed = new boolean[n];
        for (Box a : els) {
            int left = -1, right = -1;
            for (int v = 0; v < n; v++) {
                InlineItems.Item it = line.get(vis[v]);
                if (it.atom() != null && !it.atom().atomicInline()) continue;
                Box o = it.atom() != null ? it.atom().parent : it.owner();
                if (o == a || LineFinisher.encloses(a, o)) {
                    if (left < 0) left = vis[v];
                    right = vis[v];
                }
            }
            if (left < 0) continue;
            int from_s = -1, from_e = -1;
            for (int i = 0; i < n; i++) {
                if (starts.get(i).contains(a)) from_s = i;
                if (ends.get(i).contains(a)) from_e = i;
            }
            int ws = a.style.rtl ? right : left, we = a.style.rtl ? left : right;
            if (from_s >= 0 && from_s != ws) {
                starts.get(from_s).remove(a);
                starts.get(ws).add(a);
                changed[ws] = changed[from_s] = true;
            }
            if (from_e >= 0 && from_e != we) {
                ends.get(from_e).remove(a);
                ends.get(we).add(a);
                changed[we] = changed[from_e] = true;
            }
        }
        for (int i = 0; i < n; i++) {
            if (!changed[i]) continue;
            InlineItems.Item it = line.get(i);
            List<Box> st = starts.get(i), en = ends.get(i);
            st.sort(Comparator.comparingInt(LineFinisher::depth));
            en.sort(Comparator.comparingInt((Box x) -> LineFinisher.depth(x)).reversed());
            float pre = 0, post = 0;
            for (Box a : st) pre += InlineItems.startEdge(a, cw);
            for (Box a : en) post += InlineItems.endEdge(a, cw);
            float oldPre = it.edges() == null ? 0 : it.edges().pre();
            float oldPost = it.edges() == null ? 0 : it.edges().post();
            float nw = it.w() - oldPre - oldPost + pre + post;
            InlineItems.Item moved = new InlineItems.Item(it.text(), it.style(),
                    it.atom(), it.owner(), it.live(), nw, it.h(), it.sp(),
                    it.joined(), it.fresh(), it.va(), st.isEmpty() && en.isEmpty() ? null
                    : new InlineItems.Edges(st, pre, en, post), it.combined(), it.tls(), it.spBox());
            byte[] lv = para.levels.get(it);
            if (lv != null) para.levels.put(moved, lv);
            if (para.dir != null && para.dir.containsKey(it)) para.dir.put(moved, para.dir.get(it));
            line.set(i, moved);
            w[2 * i + 1] = nw;
        }
    }
}
