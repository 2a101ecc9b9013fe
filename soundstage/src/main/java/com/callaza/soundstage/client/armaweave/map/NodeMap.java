/*
 * Lays out a zoomable, pannable top-down map of nodes from a supplier and tracks the user's
 * selection. labels() groups nodes that share a spot and builds their texts. plan() measures those
 * texts and hands scaled positions to NodeFan, caching the result until zoom, font, metrics, sizes
 * or node content change. getSpots() and getStackLabels() shift the cached layout by the live pan
 * into screen coordinates, while changes() returns a stamp that callers can compare to know when
 * to redraw. The pointer gestures down, move and up must come in that order; they share drag state
 * that decides between panning and box selection.
 */
package com.callaza.soundstage.client.armaweave.map;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.bind.UiAction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * A top-down map of positioned nodes, with markers and labels placed so they
 * keep off each other. Placement is solved at the current zoom, so it is
 * redone whenever the zoom or the nodes change.
 */
public final class NodeMap
{
    /**
     * One positioned point: {@code x} and {@code z} on the map plane, {@code y}
     * its height. Only {@code placed} nodes can be box-selected, selected by
     * {@link #selectAll()} or framed by {@link #fit()}; unplaced ones are kept
     * inside the view.
     *
     * {@code label} names the node; nodes sharing a spot get their height
     * appended and a joint label for the whole spot. {@code null} means no label.
     */
    public record Node(String id, double x, double z, double y, boolean placed, Object data, String label)
    {
        /**
         * Same node with no label.
         */
        public Node(String id, double x, double z, double y, boolean placed, Object data)
        {
            this(id, x, z, y, placed, data, null);
        }

        /**
         * Same node at height 0 with no label.
         */
        public Node(String id, double x, double z, boolean placed, Object data)
        {
            this(id, x, z, 0, placed, data, null);
        }
    }

    /**
     * Grid step for grouping positions, e.g. x 1.0004 and 1.0002 both round to key 1000 and count
     * as one spot.
     */
    private static final double SAME_SPOT = 0.001;

    /** Padding added to every measured label width. */
    private static final double LABEL_SLACK = 2d;

    /** Where a node is drawn, its selection, and the label to print beside it. */
    public record Spot(Node node, double left, double top, boolean selected, boolean pinned, boolean stacked,
                       String label, boolean labelShown, double labelLeft, double labelTop, double labelWidth,
                       String labelAlign)
    {
        /** A spot with no label shown. */
        public Spot(Node node, double left, double top, boolean selected, boolean pinned, boolean stacked)
        {
            // The label box defaults to the marker's own corner, zero width and centred, so a
            // caller reading it still gets sane numbers.
            this(node, left, top, selected, pinned, stacked, "", false, left, top, 0, "center");
        }

        public String getId()
        {
            return node.id();
        }

        public String getHeight()
        {
            return heightText(node.y());
        }

        public Object getData()
        {
            return node.data();
        }

        public int getDistance()
        {
            // Horizontal distance from the origin, ignoring height, e.g. x 3, z 4 gives 5.
            return (int) Math.round(Math.hypot(node.x(), node.z()));
        }
    }

    /** Everything stacked at one spot, read as a single label alongside it. */
    public record StackLabel(String text, double left, double top, double width) { }

    /** Measures label text in a given font. */
    public interface Metrics
    {
        float textWidth(String text, Font font);

        float ascent(Font font);
    }

    /**
     * Snapshot of every live input to drawing besides the plan, compared by record equality in
     * changes().
     */
    private record Seen(double panX, double panY, double width, double height, double ringStep, double ringMax,
                        String centre, Set<String> picked, boolean boxing, double boxX, double boxY, double boxW, double boxH)
    {
    }

    /** A stacked node's offset from its true position, kept for drawing fan lines. */
    private record Fan(double x, double z, double dx, double dy) { }

    /**
     * A solved layout together with the inputs it was solved for, so plan() can tell whether it
     * still holds.
     */
    private record Plan(List<Node> nodes, double zoom, double icon, double line, List<String> texts,
                        List<String> stackTexts, Font font, Metrics measure, int[][] stacks, boolean[] stacked,
                        NodeFan.Result result)
    {
    }

    /**
     * Asked afresh on every plan, selection and fit, so the node list may change between calls.
     */
    private final Supplier<List<Node>> nodes;
    /**
     * Marker box size: a marker's left edge sits nodeWidth/2 left of its point, its top nodeTop
     * above.
     */
    private final double nodeWidth;
    private final double nodeTop;

    /** Ids of the selected nodes. */
    public final Set<String> selected = new LinkedHashSet<>();

    // --- View -----------------------------------------------------------

    public double zoom = 10;
    /**
     * Screen offset of the map origin from the viewport centre, in pixels.
     */
    public double panX, panY;

    /**
     * Read here only into the change stamp; drawing them is left to the caller.
     */
    public double ringStep = 8, ringMax = 64;

    public String centreLabel = "";

    /**
     * Passed to NodeFan as the icon size; starts at twice nodeTop.
     */
    public double iconSize;

    /**
     * Line height handed to NodeFan; changing it forces a re-solve.
     */
    public double labelHeight = 7;
    public Font labelFont = Font.of("sans-serif", 6f, false, false);

    /** Joins a node's label and its height text. */
    public BiFunction<String, String, String> heightLabel = (label, height) -> label + " · y " + height;

    /**
     * Compared by identity in plan(), so setting a new Metrics instance re-solves even if it
     * measures the same.
     */
    private volatile Metrics measure;
    private Plan plan;
    /**
     * The exact list instance the plan was last confirmed against, allowing an identity shortcut.
     */
    private List<Node> planFrom;
    private Seen seen;
    /**
     * Bumped on every re-solve and every change of the Seen snapshot.
     */
    private long changes;
    private double width = 600, height = 360;
    /**
     * fitted is set once the first viewport call has fitted; touched marks a pan or zoom by the
     * user since the last fit.
     */
    private boolean fitted, touched;
    private boolean panning, boxing, moved;
    private double downX, downY, lastX, lastY;

    /** Fan lines of stacked nodes, refreshed by {@link #getSpots()}. */
    private volatile List<Fan> fans = List.of();

    /**
     * Selection box in screen pixels, always with non-negative width and height.
     */
    public double boxX, boxY, boxW, boxH;

    public NodeMap(Supplier<List<Node>> nodes, double nodeWidth, double nodeTop)
    {
        this.nodes = nodes;
        this.nodeWidth = nodeWidth;
        this.nodeTop = nodeTop;
        iconSize = nodeTop * 2;
    }

    // --- Measuring ------------------------------------------------------

    /** Sets the metrics used to size labels. */
    public void measure(Metrics metrics)
    {
        // The next plan() sees a different instance and re-measures all labels.
        this.measure = metrics;
    }

    /**
     * @return whether the viewport changed. The view is refitted until the
     *         user has panned or zoomed it.
     */
    public boolean viewport(double w, double h)
    {
        // Sizes within half a pixel count as unchanged, e.g. 600.3 against 600, unless no fit has
        // happened yet.
        if (Math.abs(w - width) < 0.5 && Math.abs(h - height) < 0.5 && fitted) return false;
        width = w;
        height = h;

        // Until the user pans or zooms, every resize refits; after that a resize keeps the user's
        // view.
        if (!fitted || !touched) {
            fitted = true;
            fit();
        }
        return true;
    }

    /** Screen position of a map coordinate under the live view. */
    private double sx(double x)
    {
        // E.g. width 600, panX 0, zoom 10: map x 5 lands at 350.
        return width / 2 + panX + x * zoom;
    }

    private double sz(double z)
    {
        return height / 2 + panY + z * zoom;
    }

    /** Screen position of the map origin. */
    public double getCenterX()
    {
        return width / 2 + panX;
    }

    public double getCenterY()
    {
        return height / 2 + panY;
    }

    public boolean isBoxing()
    {
        // A box only exists once the drag has gone past the 3 pixel threshold in move().
        return boxing && moved;
    }

    public double getZoom()
    {
        return zoom;
    }

    // --- Placement ------------------------------------------------------

    /** A height, whole where it can be: "3", "2.5". */
    private static String heightText(double y)
    {
        // Values round to one decimal, e.g. 2.46 gives round(24.6)=25, so "2.5"; a rounded value
        // that is whole prints without a fraction, e.g. 2.96 gives "3".
        return Math.round(y * 10d) % 10 == 0 ? Long.toString(Math.round(y * 10d) / 10) : Double.toString(Math.round(y * 10d) / 10d);
    }

    private static boolean same(Node a, Node b)
    {
        // Only fields that affect placement are compared; data is ignored and labels are checked
        // separately through the texts.
        return a.x() == b.x() && a.z() == b.z() && a.y() == b.y()
                && a.placed() == b.placed() && a.id().equals(b.id());
    }

    /** Width of a label as laid out, or 0 for an empty one. */
    private double labelWidth(String text)
    {
        // An empty label takes no room, not even the slack.
        if (text.isEmpty()) return 0;

        var m = measure;
        // Without metrics, width is estimated at 0.55 of the font size per character, e.g. 10
        // characters at size 6 give 33 plus 2 slack.
        return (m == null ? text.length() * labelFont.size() * 0.55 : m.textWidth(text, labelFont)) + LABEL_SLACK;
    }

    /** Per-node label texts, plus the stacks of nodes sharing a spot and their joint texts. */
    private record Labels(String[] texts, boolean[] stacked, int[][] stacks, List<String> stackTexts) { }

    /**
     * Names what the map draws, without spacing anything out.
     *
     * <p>A node alone at its spot shows its own label. Where two or more share
     * a spot, each label gets the node's height appended, and the spot reads
     * once more jointly with all its labels and heights.
     */
    private Labels labels(List<Node> all)
    {
        int n = all.size();

        // Group nodes whose positions round to the same spot.
        Map<String, List<Integer>> groups = new LinkedHashMap<>();
        for (int i = 0; i < n; i++) {
            var node = all.get(i);
            // Keys are grid cells of SAME_SPOT; the linked map keeps first-seen order so stacks
            // come out in node order.
            groups.computeIfAbsent(Math.round(node.x() / SAME_SPOT) + "," + Math.round(node.z() / SAME_SPOT),
                    k -> new ArrayList<>()).add(i);
        }

        String[] texts = new String[n];
        boolean[] onSpot = new boolean[n];
        List<int[]> stacks = new ArrayList<>();
        List<String> stackTexts = new ArrayList<>();

        for (var group : groups.values()) {
            // A lone node shows its label unchanged, or nothing when it has none.
            if (group.size() == 1) {
                int i = group.get(0);
                texts[i] = all.get(i).label() == null ? "" : all.get(i).label();
                continue;
            }

            // Highest first.
            group.sort((a, b) -> Double.compare(all.get(b).y(), all.get(a).y()));
            stacks.add(group.stream().mapToInt(Integer::intValue).toArray());

            List<String> postures = new ArrayList<>();
            List<Double> heights = new ArrayList<>();
            for (int i : group) {
                var node = all.get(i);
                onSpot[i] = true;

                String posture = node.label() == null ? "" : node.label();
                // With the default joiner, label "stand" at y 2.5 reads "stand · y 2.5"; an
                // unlabelled node stays blank.
                texts[i] = posture.isEmpty() ? "" : heightLabel.apply(posture, heightText(node.y()));

                // Labels keep their highest-first order and appear once; heights are deduplicated
                // by their value rounded to one decimal.
                if (!posture.isEmpty() && !postures.contains(posture)) postures.add(posture);
                if (!heights.contains(Math.round(node.y() * 10d) / 10d)) heights.add(Math.round(node.y() * 10d) / 10d);
            }

            // Joint heights run ascending, e.g. "stand" at 3 and "sit" at 1 give "stand, sit · y
            // 1, 3".
            heights.sort(Double::compare);
            // A spot with no labelled node gets an empty joint text, which labelWidth sizes as 0.
            stackTexts.add(postures.isEmpty()
                    ? ""
                    : heightLabel.apply(String.join(", ", postures),
                                        String.join(", ", heights.stream().map(NodeMap::heightText).toList())));
        }

        return new Labels(texts, onSpot, stacks.toArray(new int[0][]), stackTexts);
    }

    /**
     * The placement the map stands at. Rebuilt only when the view settings,
     * the labels or the nodes actually changed.
     *
     * Nodes are compared by hand on position, height, placement and id rather
     * than by record equality.
     */
    private Plan plan()
    {
        // The supplier is called on every plan, so the shortcuts below matter for cost.
        List<Node> all = nodes.get();
        var kept = plan;

        boolean sameView = kept != null && kept.zoom == zoom && kept.font.equals(labelFont)
                && kept.measure == measure && kept.icon == iconSize && kept.line == labelHeight;

        // Fast path: same view and the very list instance that was last checked.
        if (sameView && all == planFrom) return kept;

        int n = all.size();
        var found = labels(all);
        var text = Arrays.asList(found.texts());

        // A new list with equal texts and nodes keeps the plan and only records the new instance,
        // without bumping changes.
        if (sameView && kept.texts.equals(text) && kept.stackTexts.equals(found.stackTexts()) && kept.nodes.size() == n) {
            boolean unchanged = true;

            for (int i = 0; unchanged && i < n; i++) {
                unchanged = same(all.get(i), kept.nodes.get(i));
            }

            if (unchanged) {
                planFrom = all;
                // Data the placement ignores may still differ; the spots then carry the new nodes.
                if (!kept.nodes.equals(all)) {
                    plan = new Plan(List.copyOf(all), kept.zoom, kept.icon, kept.line, kept.texts, kept.stackTexts,
                            kept.font, kept.measure, kept.stacks, kept.stacked, kept.result);
                    changes++;
                }
                return plan;
            }
        }

        // Positions are scaled to pixels relative to the origin, so the solved layout is tied to
        // this zoom.
        double[] x = new double[n + 1], y = new double[n + 1], width = new double[n + 1];

        for (int i = 0; i < n; i++) {
            x[i] = all.get(i).x() * zoom;
            y[i] = all.get(i).z() * zoom;
            width[i] = labelWidth(found.texts()[i]);
        }

        double[] combinedWidth = new double[found.stacks().length];

        for (int s = 0; s < combinedWidth.length; s++) {
            combinedWidth[s] = labelWidth(found.stackTexts().get(s));
        }

        // Stack members and joint labels are solved together with the single nodes, each joint
        // text sized by combinedWidth.
        var result = new NodeFan(iconSize, labelHeight).solve(x, y, width, found.stacks(), combinedWidth);
        // Nodes are stored as an unmodifiable copy so the next comparison is against what was
        // solved, not a list mutated since.
        plan = new Plan(List.copyOf(all), zoom, iconSize, labelHeight, text, found.stackTexts(), labelFont, measure,
                found.stacks(), found.stacked(), result);
        planFrom = all;
        changes++;
        return plan;
    }

    /**
     * Stamp that moves whenever what is drawn moves -- the placement, pan,
     * size, rings, centre label, selection or selection box.
     */
    public long changes()
    {
        // Called first so a re-solve bumps the stamp before the view is compared.
        plan();

        boolean box = isBoxing();
        // This snapshot holds the live selection set; equality compares its contents.
        var now = new Seen(panX, panY, width, height, ringStep, ringMax, centreLabel, selected,
                           box, boxX, boxY, boxW, boxH);

        if (!now.equals(seen)) {
            // The stored snapshot copies the selection, since the live set keeps changing and
            // would otherwise always compare equal.
            seen = new Seen(panX, panY, width, height, ringStep, ringMax, centreLabel,
                            Set.copyOf(selected), box, boxX, boxY, boxW, boxH);
            changes++;
        }

        return changes;
    }

    // --- Spots ----------------------------------------------------------

    /** Where every node and its label are drawn under the live view. */
    public List<Spot> getSpots()
    {
        Plan p = plan();
        NodeFan.Result r = p.result;
        double cx = getCenterX(), cy = getCenterY();

        List<Spot> out = new ArrayList<>();
        List<Fan> lines = new ArrayList<>();

        for (int i = 0; i < p.nodes.size(); i++) {
            var n = p.nodes.get(i);
            // How far the solver moved the marker from its true position, in pixels.
            double dx = r.ax()[i] - n.x() * zoom, dy = r.ay()[i] - n.z() * zoom;

            double left = cx + r.ax()[i] - nodeWidth / 2;
            double top = cy + r.ay()[i] - nodeTop;
            double moveX = 0, moveY = 0;
            boolean pinned = false;

            if (!n.placed()) {
                // Unplaced markers stay 2 pixels inside the sides and keep 30 pixels clear at the
                // bottom, e.g. width 600 and nodeWidth 20 allow left 2 to 578.
                double l = Math.max(2, Math.min(width - nodeWidth - 2, left));
                double t = Math.max(2, Math.min(height - 30, top));
                // Unplaced nodes are kept in view; a clamped one is pinned and gets no fan line.
                pinned = l != left || t != top;
                moveX = l - left;
                moveY = t - top;
                left = l;
                top = t;
            }

            // Only stacked, unclamped markers get a fan line back to their true position.
            if (p.stacked[i] && !pinned) lines.add(new Fan(n.x(), n.z(), dx, dy));
            var label = r.label()[i];

            String text = p.texts.get(i);

            // The solver placed no label here; the text is still carried but marked hidden.
            if (label == null) {
                out.add(new Spot(n, left, top, selected.contains(n.id()), pinned, p.stacked[i], text,
                                 false, left, top, 0, "center"));
            } else {
                // Side code 2 aligns left, 3 right, anything else centre.
                String align = r.side()[i] == 2
                        ? "left" : r.side()[i] == 3 ? "right" : "center";

                // The label moves with its clamped marker.
                double labelLeft = cx + label.x() + moveX;

                // A pinned marker's label is also held 2 pixels inside the viewport width.
                if (pinned) labelLeft = Math.max(2, Math.min(width - label.w() - 2, labelLeft));

                out.add(new Spot(n, left, top, selected.contains(n.id()), pinned, p.stacked[i], text, true,
                                 labelLeft, cy + label.y() + moveY, label.w(), align));
            }
        }

        // Replaced wholesale each call so readers see one consistent list.
        fans = lines;
        return out;
    }

    /** The joint labels that name a stacked spot once, not once per point. */
    public List<StackLabel> getStackLabels()
    {
        Plan p = plan();
        double cx = getCenterX(), cy = getCenterY();
        List<StackLabel> out = new ArrayList<>();

        for (int s = 0; s < p.stacks.length; s++) {
            var box = p.result.combined()[s];
            // A null box means the solver placed no joint label for that stack, so none is
            // returned.
            if (box != null) out.add(new StackLabel(p.stackTexts.get(s), cx + box.x(), cy + box.y(), box.w()));
        }

        return out;
    }

    public int getSelectedCount()
    {
        return selected.size();
    }

    // --- View gestures ---------------------------------------------------

    @UiAction
    public void pick(String id, boolean add)
    {
        // With add, an id toggles; without it, the selection becomes just that id.
        if (add) {
            if (!selected.remove(id)) selected.add(id);
        } else {
            selected.clear();
            selected.add(id);
        }
    }

    @UiAction
    public void selectAll()
    {
        // Unplaced nodes are skipped; the existing selection is kept and extended.
        for (var n : nodes.get()) {
            if (n.placed()) selected.add(n.id());
        }
    }

    @UiAction
    public void clearSelection()
    {
        selected.clear();
    }

    @UiAction
    public void down(double x, double y, double w, double h, boolean add)
    {
        // The caller's viewport size is taken here so screen maths during the drag uses it.
        width = w;
        height = h;
        downX = lastX = x;
        downY = lastY = y;
        moved = false;
        // A drag with add draws a selection box, any other drag pans.
        boxing = add;
        panning = !add;
        boxX = x;
        boxY = y;
        boxW = boxH = 0;
    }

    @UiAction
    public void move(double x, double y)
    {
        // Movement over 3 pixels from the press latches moved until the next down.
        if (Math.hypot(x - downX, y - downY) > 3) moved = true;

        if (panning) {
            // Small jitter still pans, but only a real drag stops automatic refitting.
            if (moved) touched = true;
            panX += x - lastX;
            panY += y - lastY;
        } else if (boxing) {
            // The box is normalised so dragging up or left still gives positive size.
            boxX = Math.min(downX, x);
            boxY = Math.min(downY, y);
            boxW = Math.abs(x - downX);
            boxH = Math.abs(y - downY);
        }

        // Panning is incremental, so the last point must follow every move.
        lastX = x;
        lastY = y;
    }

    @UiAction
    public void up(double x, double y)
    {
        // Nodes inside the box by their true, unfanned screen position are added to the selection,
        // which is not cleared first.
        if (boxing && moved) {
            for (var n : nodes.get()) {
                if (!n.placed()) continue;
                double px = sx(n.x()), pz = sz(n.z());
                if (px >= boxX && px <= boxX + boxW && pz >= boxY && pz <= boxY + boxH) selected.add(n.id());
            }
        } else if (!moved && !boxing) {
            selected.clear();
        }

        moved = boxing = panning = false;
    }

    @UiAction
    public void wheel(double x, double y, double delta, double w, double h)
    {
        width = w;
        height = h;
        // Each wheel step scales by 1.15, positive delta zooming out, e.g. zoom 10 and delta 1
        // give about 8.7.
        zoomTo(zoom * Math.pow(1.15, -delta), x, y);
    }

    @UiAction
    public void zoom(double value)
    {
        // Buttons zoom about the viewport centre, so the point there stays put.
        zoomTo(value, width / 2, height / 2);
    }

    @UiAction
    public void zoomBy(double factor)
    {
        zoomTo(zoom * factor, width / 2, height / 2);
    }

    /** Holds the world point under (x, y) fixed while the zoom changes. */
    private void zoomTo(double next, double x, double y)
    {
        touched = true;
        // Zoom is held between 3 and 40 pixels per map unit.
        next = Math.max(3, Math.min(40, next));

        // E.g. width 600, panX 0, zoom 10, cursor 400: wx is 10; at zoom 20 panX becomes -100, and
        // sx(10) is again 400.
        double wx = (x - width / 2 - panX) / zoom;
        double wz = (y - height / 2 - panY) / zoom;

        zoom = next;
        panX = x - width / 2 - wx * zoom;
        panY = y - height / 2 - wz * zoom;
    }

    /** Frames every placed node and the origin, with room around the edge for labels and markers. */
    @UiAction
    public void fit()
    {
        // Clearing touched lets later resizes refit until the user pans or zooms again.
        touched = false;
        // Bounds start at zero so the origin is always inside the frame.
        double minX = 0, maxX = 0, minZ = 0, maxZ = 0;

        for (var n : nodes.get()) {
            if (!n.placed()) continue;
            minX = Math.min(minX, n.x());
            maxX = Math.max(maxX, n.x());
            minZ = Math.min(minZ, n.z());
            maxZ = Math.max(maxZ, n.z());
        }

        // A span of at least 1 avoids dividing by zero when all nodes share one x or z.
        double spanX = Math.max(1, maxX - minX);
        double spanZ = Math.max(1, maxZ - minZ);

        double room = nodeWidth;
        // The widest label, or the marker width if larger, is reserved on both sides; labels of
        // unplaced nodes count too.
        for (String text : labels(nodes.get()).texts()) room = Math.max(room, labelWidth(text));

        // E.g. width 600, room 50, spanX 20 give 25; height 360, spanZ 10 give 27; the smaller,
        // 25, is used, clamped to 3 to 40.
        zoom = Math.max(3, Math.min(40, Math.min((width - room * 2) / spanX, (height - 90) / spanZ)));
        // Centres the bounding box on the viewport.
        panX = -(minX + maxX) / 2 * zoom;
        panY = -(minZ + maxZ) / 2 * zoom;
    }
}
