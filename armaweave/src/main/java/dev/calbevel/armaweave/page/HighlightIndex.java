/*
 * Maps custom highlight ranges in the live document onto layout boxes. For each laid-out text
 * fragment it reports which highlight looks apply to which character stretches. On first use,
 * ensure walks the DOM nodes covered by every span of every layer. It records Cover entries on the
 * box of each text node's parent, in that box's "kept" offsets as computed by BoxGeometry.kept.
 * runs later maps a fragment's slice of those offsets back to character indices and resolves each
 * layer's style through look. Every cache lasts until reset clears it.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Selector;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.dom.CustomHighlights;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class HighlightIndex {
    private final PageView pv;
    /**
     * Layer snapshot taken by ensure; a Cover's layer field indexes into it, and looks are always
     * collected in ascending index order.
     */
    private CustomHighlights.Layer[] layers;
    /**
     * Null until ensure runs; keyed by box identity, holding text covers and collapsed-whitespace
     * covers for that box.
     */
    private Map<Box, List<Cover>> covers;

    record Run(int from, int to, List<HighlightLook> looks) {}

    record Runs(List<Run> runs, List<HighlightLook> gap) {}

    /**
     * from and to are kept offsets in the parent box. When space is true, from is the whitespace
     * run's kept position and to is its occurrence number at that position.
     */
    private record Cover(int layer, int from, int to, boolean space) {}

    /**
     * Per fragment index: the kept start offset within the owner box, or -1 for atoms and non-text
     * fragments. Also the kept position and occurrence number of the run held by spBox, with
     * spaceAt -1 when there is none.
     */
    private record Spots(int[] before, int[] spaceAt, int[] spaceNth) {}

    private record Place(int base, Map<Integer, Integer> spaces) {}

    /**
     * Both caches are keyed by Box identity; looks is keyed first by highlight name.
     */
    private final Map<Box, Spots> spots = new IdentityHashMap<>();
    private final Map<String, Map<Box, HighlightLook>> looks = new HashMap<>();

    HighlightIndex(PageView pv) {
        this.pv = pv;
    }

    void reset() {
        layers = null;
        covers = null;
        spots.clear();
        looks.clear();
    }

    private List<CustomHighlights.Layer> source() {
        CustomHighlights h = pv.liveDoc == null ? null : pv.liveDoc.customHighlights();
        return h == null ? List.of() : h.layers();
    }

    /**
     * bases is shared by all layers, so places runs once per parent element, when its first text
     * child is reached.
     */
    private void ensure() {
        if (covers != null) return;
        covers = new IdentityHashMap<>();
        List<CustomHighlights.Layer> all = source();
        layers = all.toArray(new CustomHighlights.Layer[0]);
        Map<Text, Place> bases = new IdentityHashMap<>();
        for (int i = 0; i < layers.length; i++) {
            for (CustomHighlights.Span s : layers[i].spans()) walk(i, s, bases);
        }
    }

    boolean any() {
        ensure();
        return layers.length > 0;
    }

    /**
     * Climbs from each covered box past plain inline ancestors. Each covered box adds one entry,
     * so the same block can appear more than once.
     */
    List<Box> coveredBlocks() {
        ensure();
        List<Box> out = new ArrayList<>();
        for (Box b : covers.keySet()) {
            Box blk = b;
            while (blk != null && BoxGeometry.plainInline(blk)) blk = blk.parent;
            if (blk != null) out.add(blk);
        }
        return out;
    }

    /**
     * Visits nodes in document order from the span start up to, but not including, stop. An
     * element endpoint with offset i means its i-th child, or the node after the element when i is
     * past the last child. A text endpoint is included and trimmed by its offset.
     */
    private void walk(int layer, CustomHighlights.Span s, Map<Text, Place> bases) {
        Node stop = s.endNode() instanceof Element e ? childOrAfter(e, s.endOffset()) : after(s.endNode());
        for (Node k = s.startNode() instanceof Element e ? childOrAfter(e, s.startOffset()) : s.startNode();
                k != null && k != stop; k = next(k)) {
            if (k instanceof Text t) {
                int from = k == s.startNode() ? s.startOffset() : 0;
                int to = k == s.endNode() ? s.endOffset() : t.text().length();
                if (to > from) cover(layer, t, from, to, bases);
            }
        }
    }

    private void cover(int layer, Text t, int from, int to, Map<Text, Place> bases) {
        Element p = t.parent();
        Box pb = p == null ? null : pv.elements.boxOf(p);
        // Text whose parent has no styled box gets no cover.
        if (pb == null || pb.style == null) return;
        boolean keep = pb.style.preserves();
        if (!bases.containsKey(t)) places(p, keep, bases);
        int base = bases.get(t).base;
        String data = t.text();
        List<Cover> list = covers.computeIfAbsent(pb, b -> new ArrayList<>());
        // Character offsets become kept offsets in the parent box; for example, base 10 and
        // kept(data, 3) = 2 give 12.
        int a = base + BoxGeometry.kept(data, from, keep), z = base + BoxGeometry.kept(data, to, keep);
        if (z > a) list.add(new Cover(layer, a, z, false));
        // Preserved whitespace is already inside the text cover, so only collapsed runs need
        // separate space covers.
        if (keep) return;
        Map<Integer, Integer> spaces = bases.get(t).spaces;
        for (int c = from; c < to; c++) {
            // One space cover is added per run whose first character lies in [from, to). It is
            // matched later by the run's kept position plus its number from places.
            Integer nth = runStart(data, c) ? spaces.get(c) : null;
            if (nth != null) list.add(new Cover(layer, base + BoxGeometry.kept(data, c, keep), nth, true));
        }
    }

    private static boolean runStart(String data, int c) {
        return space(data.charAt(c)) && (c == 0 || !space(data.charAt(c - 1)));
    }

    private static boolean space(char c) {
        return Character.isWhitespace(c) && c != '\u00A0';
    }

    /**
     * Gives each text child its running kept base and numbers its whitespace runs by kept
     * position. Runs that land on the same position, separated by an element child, get 0 and then
     * 1. A run at the same position as the previous one with no element between gets no entry.
     */
    private static void places(Element p, boolean keep, Map<Text, Place> out) {
        int sum = 0, last = -1;
        Map<Integer, Integer> counted = new HashMap<>();
        for (Node c : p.children()) {
            if (c instanceof Text x) {
                String data = x.text();
                Map<Integer, Integer> spaces = new HashMap<>();
                for (int i = 0; i < data.length() && !keep; i++) {
                    if (runStart(data, i)) {
                        int at = sum + BoxGeometry.kept(data, i, false);
                        if (at != last) spaces.put(i, counted.merge(at, 1, Integer::sum) - 1);
                        last = at;
                    }
                }
                out.put(x, new Place(sum, spaces));
                sum += BoxGeometry.kept(data, data.length(), keep);
            } else last = -1;
        }
    }

    private static Node childOrAfter(Element e, int i) {
        return i < e.children().size() ? e.children().get(i) : after(e);
    }

    private static Node next(Node n) {
        if (n instanceof Element e && !e.children().isEmpty()) return e.children().get(0);
        return after(n);
    }

    private static Node after(Node n) {
        for (Node c = n; c != null; c = c.parent()) {
            Element p = c.parent();
            if (p == null) return null;
            int i = p.indexOf(c);
            if (i + 1 < p.children().size()) return p.children().get(i + 1);
        }
        return null;
    }

    /**
     * Cached per block; all must be the block's whole fragment list in order, because the offsets
     * accumulate across it. For example, an owner split into fragments of kept lengths 5 and 4
     * gives before values 0 and 5. Space runs are numbered per spBox the same way places numbers
     * them.
     */
    private Spots spots(Box blk, List<Box.Frag> all) {
        Spots s = spots.get(blk);
        if (s != null) return s;
        int[] before = new int[all.size()], spaceAt = new int[all.size()], spaceNth = new int[all.size()];
        Map<Box, Integer> seen = new IdentityHashMap<>();
        Map<Box, Map<Integer, Integer>> spaces = new IdentityHashMap<>();
        for (int j = 0; j < all.size(); j++) {
            Box.Frag f = all.get(j);
            spaceAt[j] = -1;
            if (f.atom() != null || f.text() == null || f.owner() == null) {
                before[j] = -1;
                continue;
            }
            before[j] = seen.getOrDefault(f.owner(), 0);
            if (f.spBox() != null) {
                spaceAt[j] = seen.getOrDefault(f.spBox(), 0);
                spaceNth[j] = spaces.computeIfAbsent(f.spBox(), b -> new HashMap<>())
                        .merge(spaceAt[j], 1, Integer::sum) - 1;
            }
            boolean keep = f.owner().style != null && f.owner().style.preserves();
            seen.put(f.owner(), before[j] + BoxGeometry.kept(f.text(), f.text().length(), keep));
        }
        s = new Spots(before, spaceAt, spaceNth);
        spots.put(blk, s);
        return s;
    }

    /**
     * Returns null when no highlight touches the fragment. gap carries the looks for the collapsed
     * run held before the fragment.
     */
    Runs runs(Box blk, List<Box.Frag> all, int at) {
        ensure();
        if (covers.isEmpty()) return null;
        Box.Frag f = all.get(at);
        List<Cover> mine = covers.get(f.owner()), held = f.spBox() == null ? null : covers.get(f.spBox());
        if (mine == null && held == null) return null;
        Spots sp = spots(blk, all);
        List<HighlightLook> gap = held == null ? null : spaceLooks(held, f, sp.spaceAt[at], sp.spaceNth[at]);
        List<Run> runs = mine == null ? List.of() : stretches(mine, f, sp.before[at]);
        return runs.isEmpty() && gap == null ? null : new Runs(runs, gap);
    }

    private List<HighlightLook> spaceLooks(List<Cover> held, Box.Frag f, int at, int nth) {
        TreeSet<Integer> on = new TreeSet<>();
        // A space cover applies only when both its recorded position and its occurrence number
        // match the fragment's run.
        for (Cover c : held) if (c.space && c.from == at && c.to == nth) on.add(c.layer);
        List<HighlightLook> out = looksOf(on, f);
        return out.isEmpty() ? null : out;
    }

    /**
     * Clips each text cover to the fragment's kept window [at, at+n), converts the result to
     * character indices, and splits at every boundary. For example, layer 0 on [2,6) and layer 1
     * on [4,8) give runs [2,4) {0}, [4,6) {0,1} and [6,8) {1}. Stretches with no styled look are
     * dropped.
     */
    private List<Run> stretches(List<Cover> mine, Box.Frag f, int at) {
        String t = f.text();
        boolean keep = f.owner().style != null && f.owner().style.preserves();
        int n = BoxGeometry.kept(t, t.length(), keep);
        List<int[]> pieces = new ArrayList<>();
        TreeSet<Integer> cuts = new TreeSet<>();
        for (Cover c : mine) {
            int lo = Math.max(c.from, at), hi = Math.min(c.to, at + n);
            if (c.space || lo >= hi) continue;
            int a = BoxGeometry.charsFor(t, lo - at, keep), z = BoxGeometry.charsFor(t, hi - at, keep);
            pieces.add(new int[] {c.layer, a, z});
            cuts.add(a);
            cuts.add(z);
        }
        List<Run> out = new ArrayList<>();
        Integer[] points = cuts.toArray(new Integer[0]);
        for (int i = 0; i + 1 < points.length; i++) {
            TreeSet<Integer> on = new TreeSet<>();
            for (int[] p : pieces) if (p[1] <= points[i] && points[i + 1] <= p[2]) on.add(p[0]);
            List<HighlightLook> ls = looksOf(on, f);
            if (!ls.isEmpty()) out.add(new Run(points[i], points[i + 1], ls));
        }
        return out;
    }

    private List<HighlightLook> looksOf(TreeSet<Integer> on, Box.Frag f) {
        List<HighlightLook> out = new ArrayList<>(on.size());
        for (int layer : on) {
            HighlightLook look = look(layers[layer].name(), f.owner());
            if (look.styled) out.add(look);
        }
        return out;
    }

    /**
     * Memoized per name and box. The parent box's look is resolved first, recursively, and each
     * box inherits it wherever it declares nothing itself.
     */
    private HighlightLook look(String name, Box owner) {
        if (owner == null) return HighlightLook.NONE;
        Map<Box, HighlightLook> cache = looks.computeIfAbsent(name, k -> new IdentityHashMap<>());
        HighlightLook known = cache.get(owner);
        if (known != null) return known;
        HighlightLook parent = owner.parent == null ? HighlightLook.NONE : look(name, owner.parent);
        PageView.Layer l = pv.layerStack.layerOf(owner.key);
        String pseudo = Selector.highlightPseudo(name);
        // own holds only what the pseudo declares on this box. full resolves the same rules with
        // the box's style as base and is built only when own declares something.
        Style own = l.builder != null && owner.inst != null ? l.builder.highlightStyle(owner, null, pseudo) : null;
        Style full = own != null && !own.names().isEmpty() ? l.builder.highlightStyle(owner, owner.style, pseudo) : null;
        HighlightLook made = HighlightLook.of(own, full, parent);
        cache.put(owner, made);
        return made;
    }
}
