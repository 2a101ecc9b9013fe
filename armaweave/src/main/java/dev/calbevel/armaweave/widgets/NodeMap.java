/*
 * Draws and drives a pannable, zoomable map of nodes, keeping the user's selection in a
 * caller-owned id set. Node data comes from a supplier that is re-read on every use. plan() groups
 * nodes sharing an x/z spot into stacks, builds their label texts and caches one NodeFan solve for
 * them. getSpots and getStackLabels turn that solve into screen positions relative to the viewport
 * centre. getSpots also publishes the leader lines that draw() paints, so leaders reflect the last
 * getSpots call. The paint returned by slot first syncs the viewport size, refitting when needed,
 * then draws; down, move and up must arrive in that order to pan or box-select.
 */
package dev.calbevel.armaweave.widgets;

import dev.calbevel.armaweave.Canvas;
import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.bind.UiAction;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.page.TextMetrics;
import dev.calbevel.armaweave.text.FontSet;
import dev.calbevel.armaweave.text.Fonts;
import dev.calbevel.armaweave.text.Shaper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import static java.lang.Math.max;
import static java.lang.Math.min;

/**
 * An interactive node map: pan and zoom, click-to-select and drag-to-box-select.
 * Labels are laid out by the {@link NodeFan} layout solver, and the labels of vertically
 * stacked nodes are combined into one line. Which nodes are selected - and therefore
 * drawn highlighted - is owned by the caller through {@code selected}. Hand {@link #slot} to
 * {@link dev.calbevel.armaweave.embed.View#paint(String, dev.calbevel.armaweave.embed.View.SlotPaint)}
 * and route the {@code @UiAction} methods from the view.
 */
public final class NodeMap {

    /** Grid size for grouping nodes at the same horizontal position into a vertical stack. */
    private static final double SAME_SPOT = 0.001;

    /** Slack per label so collision boxes keep a small readable gap. */
    private static final double LABEL_SLACK = 2.0;

    /** One map node: 3D position in blocks, an optional label, and its selectable identity. */
    public record Node(String id, double x, double z, double y, boolean placed, Object data, String label) {

        /** A node without a label. */
        public Node(String id, double x, double z, double y, boolean placed, Object data) {
            // A null label is later read as an empty string by labels(), so the node gets no label
            // box.
            this(id, x, z, y, placed, data, null);
        }

        /**
         * An unlabelled node at height 0.
         */
        public Node(String id, double x, double z, boolean placed, Object data) {
            this(id, x, z, 0.0, placed, data, null);
        }
    }

    /** A rendered node marker: screen position, selection state, and its label (with display box). */
    public record Spot(Node node, double left, double top, boolean selected, boolean pinned, boolean stacked,
                       String label, boolean labelShown, double labelLeft, double labelTop,
                       double labelWidth, String labelAlign) {
        /** A spot without a label. */
        public Spot(Node node, double left, double top, boolean selected, boolean pinned, boolean stacked) {
            // With no label, the label box collapses onto the marker's own top-left corner with
            // zero width and is marked not shown.
            this(node, left, top, selected, pinned, stacked, "", false, left, top, 0.0, "center");
        }

        public String getId() {
            return node.id();
        }

        /**
         * Formats the height via heightText, so 64.0 gives "64" and 63.25 gives "63.3".
         */
        public String getHeight() {
            return heightText(node.y());
        }

        public Object getData() {
            return node.data();
        }

        /**
         * Horizontal distance from the origin, ignoring y; a node at x 3, z 4 reports 5.
         */
        public int getDistance() {
            return (int) Math.round(Math.hypot(node.x(), node.z()));
        }
    }

    /** A combined label for a vertically stacked node group. */
    public record StackLabel(String text, double left, double top, double width) {}

    /** A leader from a stacked node's position to its fanned-out icon; pinned nodes get none. */
    private record Fan(double x, double z, double dx, double dy) {}

    /** Everything label layout depends on, computed once per input change and reused between frames. */
    private record Plan(List<Node> nodes, double zoom, double icon, double line,
                        List<String> texts, List<String> stackTexts, Font font, TextMetrics measure,
                        int[][] stacks, boolean[] stacked,
                        NodeFan.Result result) {}

    /** The supplied nodes, re-read on every use. */
    private final Supplier<List<Node>> nodes;
    /**
     * Half of this is subtracted from a solved x to get the icon's left edge; it is also the
     * minimum side margin in fit().
     */
    private final double nodeWidth;
    /**
     * Subtracted from a solved y to get the icon's top edge.
     */
    private final double nodeTop;

    /**
     * Ids currently drawn highlighted. Owned by the caller: add ids to pre-select, read it to
     * apply a group action, and clear it when the selection resets.
     */
    public final Set<String> selected = new LinkedHashSet<>();
    /** Current zoom: screen pixels per world block. */
    public double zoom = 10.0;
    /** Pan offset of the origin from the viewport centre, in pixels. */
    public double panX;
    /**
     * World z maps to screen y, so this pans the z axis.
     */
    public double panY;
    /** Ring radius step in world blocks; a non-positive step draws no rings. */
    public double ringStep = 8.0;
    /**
     * Rings are drawn at every multiple of ringStep up to and including this radius; the defaults
     * give eight rings, 8 to 64.
     */
    public double ringMax = 64.0;
    /**
     * Drawn beside the origin marker only when non-empty.
     */
    public String centreLabel = "";
    /** Icon size used by the label layout; defaults to twice the node top offset. */
    public double iconSize;
    /** Vertical space reserved for each line of node label text. */
    public double labelHeight = 7.0;
    /** Font used for node labels; should match the text height reserved by {@link #labelHeight}. */
    public Font labelFont = Font.of("sans-serif", 6.0F, false, false);
    /** Combines a node name with that node's height in blocks. */
    public BiFunction<String, String, String> heightLabel =
            (label, height) -> label + " · y " + height;
    /** Accurate text measurement for the label font, refreshed by {@link #slot}. */
    private volatile TextMetrics measure;
    /** Cached label layout; rebuilt only when the inputs listed in {@link Plan} change. */
    private Plan plan;

    /**
     * Last known viewport size in pixels; these defaults hold until the first paint or pointer
     * event, and sx, sz, fit and clamping all read them.
     */
    private double width = 600;
    private double height = 360;
    /**
     * False until the first fit, so the first real viewport size always triggers one.
     */
    private boolean fitted;
    /** Whether the user has panned or zoomed; resizing then keeps the view instead of refitting. */
    private boolean touched;
    /**
     * Drag state set by down, updated by move and reset by up.
     */
    private boolean panning;
    private boolean boxing;
    private boolean moved;
    private double downX;
    private double downY;
    private double lastX;
    private double lastY;

    /**
     * Rebuilt by every getSpots call and only read by draw; it is empty until getSpots first runs.
     */
    private volatile List<Fan> fans = List.of();
    /** The viewport-space drag box while box-selecting. */
    public double boxX;
    /**
     * Filled by move while box-selecting, normalised so width and height are never negative.
     */
    public double boxY;
    public double boxW;
    public double boxH;

    /** {@code nodeWidth} and {@code nodeTop} offset each icon box from its solved position. */
    public NodeMap(Supplier<List<Node>> nodes, double nodeWidth, double nodeTop) {
        this.nodes = nodes;
        this.nodeWidth = nodeWidth;
        this.nodeTop = nodeTop;
        // Set once here; later changes to iconSize invalidate the cached plan.
        iconSize = nodeTop * 2.0;
    }

    /** The paint to hand to the layout slot, measuring labels with the given metrics. */
    public View.SlotPaint slot(TextMetrics measure, Runnable refresh) {
        // plan() compares metrics by identity, so passing a new metrics object forces a fresh
        // layout solve.
        this.measure = measure;
        return (c, x, y, w, h, values) -> {
            // viewport returns true only when the size changed, and only then is refresh run, so a
            // paint at a steady size triggers no refresh.
            if (viewport(w, h)) {
                refresh.run();
            }
            draw(c, x, y, w, h);
        };
    }

    /** The paint to hand to the layout slot. Fitting is deferred to the slot's real size. */
    public View.SlotPaint slot(Fonts fonts, Runnable refresh) {
        // Widths and ascents come from the shared Shaper using each font's chain from this set.
        var set = new FontSet(java.util.List.of(), fonts);
        return slot(new TextMetrics() {
            @Override public float textWidth(String text, Font font) {
                return Shaper.shared().width(set.chain(font), text, font.size());
            }
            @Override public float ascent(Font font) {
                return set.chain(font).ascent(font.size());
            }
        }, refresh);
    }

    public void register(View view, String id, Fonts fonts) {
        // The refresh is a no-op, so resizes still refit the view but nothing else is notified.
        view.paint(id, slot(fonts, () -> {}));
    }

    private boolean viewport(double w, double h) {
        // Sizes within half a pixel count as unchanged; 600.3 against 600 does not refit.
        if (Math.abs(w - width) < 0.5 && Math.abs(h - height) < 0.5 && fitted) return false;
        width = w;
        height = h;
        // The view refits on every size change until the user pans or zooms; after that only the
        // stored size changes and pan stays relative to the centre.
        if (!fitted || !touched) { fitted = true; fit(); }
        return true;
    }

    private double sx(double wx) {
        // World to screen: with width 600, panX 0 and zoom 10, world x 5 maps to 350.
        return width / 2 + panX + wx * zoom;
    }

    private double sz(double wz) {
        return height / 2 + panY + wz * zoom;
    }

    public double getCenterX() {
        return width / 2 + panX;
    }

    public double getCenterY() {
        return height / 2 + panY;
    }

    public boolean isBoxing() {
        return boxing && moved;
    }

    public double getZoom() {
        return zoom;
    }

    private static String heightText(double y) {
        // Whole heights print without a decimal point, others round to one decimal: 70.0 gives
        // "70", 12.34 gives "12.3".
        return y == Math.rint(y) ? Long.toString((long) y) : Double.toString(Math.round(y * 10) / 10.0);
    }

    private static boolean same(Node a, Node b) {
        // Label and data are not compared here; label changes are caught separately through the
        // texts comparison in plan().
        return a.x() == b.x() && a.z() == b.z() && a.y() == b.y()
                && a.placed() == b.placed() && a.id().equals(b.id());
    }

    /** A node label's collision box width in pixels, slack included. */
    private double labelWidth(String label) {
        // An empty label takes no space at all, slack included.
        if (label.isEmpty()) return 0;
        var m = measure;
        // Without metrics, width is estimated at 0.55 of the font size per character; ten
        // characters at size 6 give 33, plus 2 slack is 35.
        double w = m != null
                ? m.textWidth(label, labelFont)
                : label.length() * labelFont.size() * 0.55;
        return w + LABEL_SLACK;
    }

    /** Label texts and stack groups derived from the nodes. */
    private record Labels(String[] texts, boolean[] stacked, int[][] stacks, List<String> stackTexts) {}

    private Labels labels(List<Node> all) {
        int n = all.size();
        // Insertion order keeps stacks in the order of their first node, so stack indices are
        // stable between identical inputs.
        var groups = new LinkedHashMap<String, List<Integer>>();
        for (int i = 0; i < n; i++) {
            // The key rounds x and z to a thousandth-block grid and ignores y, so nodes at
            // different heights in one spot share a group; x 1.0004 keys as 1000, x 1.0006 as
            // 1001.
            groups.computeIfAbsent(
                            Math.round(all.get(i).x() / SAME_SPOT) + "," + Math.round(all.get(i).z() / SAME_SPOT),
                            k -> new ArrayList<>())
                    .add(i);
        }
        var texts = new String[n];
        var stacked = new boolean[n];
        var stacks = new ArrayList<int[]>();
        var stackTexts = new ArrayList<String>();
        for (var group : groups.values()) {
            // A lone node keeps its raw label with no height suffix and is not marked stacked.
            if (group.size() == 1) {
                int i = group.get(0);
                texts[i] = all.get(i).label() == null ? "" : all.get(i).label();
                continue;
            }
            // Highest y first, so each stack array lists its members top-down.
            group.sort((a, b) -> Double.compare(all.get(b).y(), all.get(a).y()));
            stacks.add(group.stream().mapToInt(Integer::intValue).toArray());
            var labels = new ArrayList<String>();
            var heights = new ArrayList<Double>();
            for (int i : group) {
                var node = all.get(i);
                stacked[i] = true;
                var label = node.label() == null ? "" : node.label();
                // Every labelled stack member gets its own text with its height; an empty label
                // stays empty.
                texts[i] = label.isEmpty() ? "" : heightLabel.apply(label, heightText(node.y()));
                // The combined text lists each distinct name once and each distinct height once,
                // ascending; two "Chest" nodes at y 70 and 64 give "Chest · y 64, 70".
                if (!label.isEmpty() && !labels.contains(label)) labels.add(label);
                if (!heights.contains(node.y())) heights.add(node.y());
            }
            heights.sort(Double::compare);
            stackTexts.add(labels.isEmpty() ? "" : heightLabel.apply(
                    String.join(", ", labels),
                    String.join(", ", heights.stream().map(NodeMap::heightText).toList())));
        }
        // The stacks array and stackTexts are parallel, one entry per group of two or more nodes.
        return new Labels(texts, stacked, stacks.toArray(new int[0][]), stackTexts);
    }

    /** The label layout, reused while none of its inputs changed since the last solve. */
    private Plan plan() {
        // Labels are rebuilt on every call because they are needed to decide whether the cached
        // solve is still valid.
        var all = nodes.get();
        int n = all.size();
        var labels = labels(all);
        var texts = Arrays.asList(labels.texts());
        var cached = plan;
        // Every layout input must match before the node-by-node comparison below; the metrics must
        // be the very same object.
        if (cached != null && cached.zoom == zoom && cached.font.equals(labelFont)
                && cached.measure == measure
                && cached.texts.equals(texts)
                && cached.stackTexts.equals(labels.stackTexts())
                && cached.nodes.size() == n && cached.icon == iconSize
                && cached.line == labelHeight) {
            boolean unchanged = true;
            // Stops at the first node that differs in position, placement or id.
            for (int i = 0; unchanged && i < n; i++) unchanged = same(all.get(i), cached.nodes.get(i));
            if (unchanged) {
                plan = new Plan(List.copyOf(all), cached.zoom, cached.icon, cached.line, cached.texts,
                        cached.stackTexts, cached.font, cached.measure, cached.stacks, cached.stacked,
                        cached.result);
                return plan;
            }
        }
        var px = new double[n];
        var pz = new double[n];
        var widths = new double[n];
        for (int i = 0; i < n; i++) {
            // Positions are pixel offsets from the origin without pan, so panning never
            // invalidates the cache; zooming always does.
            px[i] = all.get(i).x() * zoom;
            pz[i] = all.get(i).z() * zoom;
            widths[i] = labelWidth(labels.texts()[i]);
        }
        var stackWidths = new double[labels.stacks().length];
        for (int group = 0; group < stackWidths.length; group++) {
            stackWidths[group] = labelWidth(labels.stackTexts().get(group));
        }
        // The result supplies solved icon centres (ax, ay), a label box and side per node, and a
        // combined box per stack.
        var result = new NodeFan(iconSize, labelHeight)
                .solve(px, pz, widths, labels.stacks(), stackWidths);
        // The node list is stored as a copy, so the next call compares against this snapshot.
        plan = new Plan(List.copyOf(all), zoom, iconSize, labelHeight,
                texts, labels.stackTexts(), labelFont, measure, labels.stacks(), labels.stacked(), result);
        return plan;
    }

    /** Nodes to draw, at their solved icon and label positions. */
    public List<Spot> getSpots() {
        var cached = plan();
        var layout = cached.result;
        double cx = getCenterX();
        double cy = getCenterY();
        var spots = new ArrayList<Spot>();
        var lines = new ArrayList<Fan>();
        for (int i = 0; i < cached.nodes.size(); i++) {
            var node = cached.nodes.get(i);
            // Offset from the node's true position to its solved icon, used as the leader vector.
            double dx = layout.ax()[i] - node.x() * zoom;
            double dy = layout.ay()[i] - node.z() * zoom;
            // Adds the origin's screen position to turn solved offsets into viewport coordinates.
            double left = cx + layout.ax()[i] - nodeWidth / 2;
            double top = cy + layout.ay()[i] - nodeTop;
            double slideX = 0;
            double slideY = 0;
            boolean pinned = false;
            // Unplaced nodes are clamped into the viewport with a 2-pixel margin and 30 pixels
            // kept clear at the bottom.
            if (!node.placed()) {
                double x = max(2, min(width - nodeWidth - 2, left));
                double y = max(2, min(height - 30, top));
                // Pinned means clamping actually moved the icon; an icon solved at left -10 is
                // moved to 2, so pinned is true and slideX is 12.
                pinned = x != left || y != top;
                slideX = x - left;
                slideY = y - top;
                left = x;
                top = y;
            }
            // Pinned icons no longer sit at their solved offset, so they get no leader.
            if (cached.stacked[i] && !pinned) lines.add(new Fan(node.x(), node.z(), dx, dy));
            var box = layout.label()[i];
            var text = cached.texts.get(i);
            // A null box means the solver gave this label no place, so it is reported as not
            // shown.
            if (box == null) {
                spots.add(new Spot(node, left, top, selected.contains(node.id()), pinned, cached.stacked[i], text,
                        false, left, top, 0, "center"));
            } else {
                // Side 2 aligns the text left and side 3 right; any other side centres it.
                String align = layout.side()[i] == 2 ? "left"
                        : layout.side()[i] == 3 ? "right" : "center";
                spots.add(new Spot(node, left, top, selected.contains(node.id()), pinned, cached.stacked[i], text,
                        true, cx + box.x() + slideX, cy + box.y() + slideY, box.w(), align));
            }
        }
        // Replaces the leader list draw paints, so leaders only update when spots are read.
        fans = lines;
        return spots;
    }

    /** One combined label per vertically stacked node group that received a box. */
    public List<StackLabel> getStackLabels() {
        var cached = plan();
        var layout = cached.result;
        double cx = getCenterX();
        double cy = getCenterY();
        var labels = new ArrayList<StackLabel>();
        for (int group = 0; group < cached.stacks.length; group++) {
            var box = layout.combined()[group];
            if (box != null) {
                labels.add(new StackLabel(cached.stackTexts.get(group),
                        cx + box.x(), cy + box.y(), box.w()));
            }
        }
        return labels;
    }

    public int getSelectedCount() {
        return selected.size();
    }

    @UiAction
    public void pick(String id, boolean keep) {
        // With keep the id is toggled; otherwise it becomes the only selection.
        if (keep) { if (!selected.remove(id)) selected.add(id); }
        else { selected.clear(); selected.add(id); }
    }

    @UiAction
    public void selectAll() {
        // Adds to the existing selection and skips unplaced nodes.
        for (var node : nodes.get()) if (node.placed()) selected.add(node.id());
    }

    @UiAction
    public void clearSelection() {
        selected.clear();
    }

    @UiAction
    public void down(double lx, double ly, double cw, double ch, boolean shift) {
        // The viewport size is taken from the event, so coordinates stay consistent even before
        // the first paint.
        width = cw;
        height = ch;
        lastX = lx;
        downX = lx;
        lastY = ly;
        downY = ly;
        moved = false;
        // Shift starts a box selection; any other press starts a pan.
        boxing = shift;
        panning = !shift;
        boxX = lx;
        boxY = ly;
        boxH = 0;
        boxW = 0;
    }

    @UiAction
    public void move(double lx, double ly) {
        // Movement counts only after more than 3 pixels from the press point, so a slightly
        // jittery click still counts as a click.
        if (Math.hypot(lx - downX, ly - downY) > 3) moved = true;
        if (panning) {
            // A short jitter pans the view but does not stop later resizes from refitting.
            if (moved) touched = true;
            panX += lx - lastX;
            panY += ly - lastY;
        } else if (boxing) {
            // Normalised so dragging up or left still gives a box with positive size.
            boxX = min(downX, lx);
            boxY = min(downY, ly);
            boxW = Math.abs(lx - downX);
            boxH = Math.abs(ly - downY);
        }
        lastX = lx;
        lastY = ly;
    }

    @UiAction
    public void up(double lx, double ly) {
        // Box selection adds to the current selection and tests each placed node's true screen
        // position, not its fanned icon position.
        if (boxing && moved) {
            for (var node : nodes.get()) {
                if (!node.placed()) continue;
                double px = sx(node.x());
                double pz = sz(node.z());
                if (px >= boxX && px <= boxX + boxW && pz >= boxY && pz <= boxY + boxH) {
                    selected.add(node.id());
                }
            }
        } else if (!moved && !boxing) {
            selected.clear();
        }
        moved = false;
        boxing = false;
        panning = false;
    }

    @UiAction
    public void wheel(double lx, double ly, double delta, double cw, double ch) {
        width = cw;
        height = ch;
        // Each unit of delta scales zoom by 1.15, with negative delta zooming in: at zoom 10,
        // delta 1 gives about 8.7.
        zoomTo(zoom * Math.pow(1.15, -delta), lx, ly);
    }

    /** Absolute zoom about the viewport centre, clamped to the supported scale range. */
    @UiAction
    public void zoom(double value) {
        zoomTo(value, width / 2, height / 2);
    }

    @UiAction
    public void zoomBy(double factor) {
        zoomTo(zoom * factor, width / 2, height / 2);
    }

    private void zoomTo(double next, double lx, double ly) {
        // Any zoom counts as user interaction, so later resizes keep the view.
        touched = true;
        // Zoom is always kept between 3 and 40 pixels per block.
        next = max(3, min(40, next));
        // The world point under the anchor is computed at the old zoom, then pan is reset so it
        // stays under the anchor. At width 600, pan 0 and zoom 10, an anchor at 400 is world x 10;
        // at zoom 20 panX becomes -100.
        double wx = (lx - width / 2 - panX) / zoom;
        double wz = (ly - height / 2 - panY) / zoom;
        zoom = next;
        panX = lx - width / 2 - wx * zoom;
        panY = ly - height / 2 - wz * zoom;
    }

    @UiAction
    public void fit() {
        touched = false;
        // Bounds start at zero, so the origin is always inside the fitted area.
        double minX = 0, maxX = 0, minZ = 0, maxZ = 0;
        for (var node : nodes.get()) {
            if (!node.placed()) continue;
            minX = min(minX, node.x());
            maxX = max(maxX, node.x());
            minZ = min(minZ, node.z());
            maxZ = max(maxZ, node.z());
        }
        // A span of at least one block keeps the division finite when all nodes share an x or z.
        double spanX = max(1, maxX - minX);
        double spanZ = max(1, maxZ - minZ);
        double margin = nodeWidth;
        // The side margin is the widest single-node label or nodeWidth, whichever is larger; 90
        // pixels of height are reserved.
        for (var label : labels(nodes.get()).texts()) margin = max(margin, labelWidth(label));
        // Width 600, margin 40 and an x span of 52 give 520 / 52 = 10; the smaller of the two axis
        // zooms wins, then the 3 to 40 clamp applies.
        zoom = max(3, min(40, min((width - margin * 2) / spanX, (height - 90.0) / spanZ)));
        // Centres the bounding box, including the origin, in the viewport.
        panX = -(minX + maxX) / 2 * zoom;
        panY = -(minZ + maxZ) / 2 * zoom;
    }

    private static final Font LABEL = Font.of("sans-serif", 6, false, false);
    private static final Font NAME = Font.of("sans-serif", 7, true, false);

    /** Paints the grid, rings, leaders, centre marker and box selection. */
    private void draw(Canvas c, float x, float y, float cw, float ch) {
        float z = (float) zoom;
        float cx = x + (float) getCenterX();
        float cy = y + (float) getCenterY();
        c.pushClip(x, y, cw, ch);

        // Grid lines every 8 blocks below zoom 6, every 4 below 14, otherwise every block.
        int stepCells = z < 6 ? 8 : (z < 14 ? 4 : 1);
        float step = stepCells * z;
        // Starts at the first grid line at or left of the viewport edge that is aligned to the
        // origin.
        for (float gx = cx - (float) Math.floor((cx - x) / step) * step; gx < x + cw; gx += step) {
            // Cell is the line's distance from the origin in blocks; every 16th line, on either
            // side, uses the brighter colour.
            int cell = Math.round((gx - cx) / z);
            c.fillRect(gx, y, 1, ch, cell % 16 == 0 ? 0x1CFFFFFF : 0x0FFFFFFF);
        }
        for (float gy = cy - (float) Math.floor((cy - y) / step) * step; gy < y + ch; gy += step) {
            int cell = Math.round((gy - cy) / z);
            c.fillRect(x, gy, cw, 1, cell % 16 == 0 ? 0x1CFFFFFF : 0x0FFFFFFF);
        }

        // Nearest and farthest distances from the origin to the viewport; rings wholly outside
        // that range are skipped.
        float outsideX = max(0, max(x - cx, cx - (x + cw)));
        float outsideY = max(0, max(y - cy, cy - (y + ch)));
        float nearest = (float) Math.hypot(outsideX, outsideY);
        float farthest = (float) Math.hypot(max(cx - x, x + cw - cx), max(cy - y, y + ch - cy));
        // Checking ringStep in the condition stops the loop before it starts for a non-positive
        // step.
        for (double r = ringStep; ringStep > 0 && r <= ringMax; r += ringStep) {
            float pr = (float) r * z;
            if (pr < nearest - 1 || pr > farthest + 1) continue;
            c.strokeRoundRect(cx - pr, cy - pr, pr * 2, pr * 2, pr, 1, 0x26FFFFFF);
            // Each ring is labelled with its radius in whole blocks just right of the origin row.
            c.text((int) r + "", cx + pr + 2, cy - 2, LABEL, 0x66FFFFFF);
        }

        for (var fan : fans) {
            // Leaders start at the node's true position with the current pan, using the pixel
            // offsets from the last getSpots call.
            float fx = x + (float) sx(fan.x());
            float fy = y + (float) sz(fan.z());
            c.line(fx, fy, fx + (float) fan.dx(), fy + (float) fan.dy(), 1, 0x80FFFFFF);
            c.fillCircle(fx, fy, 2, 0xB0FFFFFF);
        }

        // The origin marker is drawn after grid, rings and leaders so it stays on top.
        c.fillCircle(cx, cy, 7, 0xFF48B0FF);
        c.fillCircle(cx, cy, 3, 0xFF0B0E12);
        if (!centreLabel.isEmpty()) {
            c.text(centreLabel, cx + 10, cy + 3, NAME, 0xCCFFFFFF);
        }

        // The box appears only once the drag has passed the movement threshold.
        if (isBoxing()) {
            float bx = x + (float) boxX;
            float by = y + (float) boxY;
            c.fillRect(bx, by, (float) boxW, (float) boxH, 0x2248B0FF);
            c.strokeRoundRect(bx, by, (float) boxW, (float) boxH, 0, 1, 0xAA48B0FF);
        }
        c.popClip();
    }
}
