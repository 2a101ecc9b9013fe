/*
 * Builds a paint-ready snapshot of a node map and draws its background into a canvas slot. of()
 * shifts spots and stack labels so they are relative to the map centre, and packs what the
 * background needs into one pipe-separated paint string. Kept rebuilds that snapshot only when the
 * map's change counter moves. The painter from slot() lends the canvas to the map for text
 * measurement and reports viewport changes through invalidate. It then decodes the data-view
 * string with Painted and draws the grid, rings, fans, centre marker and selection box.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.client.armaweave.map.NodeMap;

import dev.calbevel.armaweave.Canvas;
import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.embed.View;

import java.util.ArrayList;
import java.util.List;

public record MapView(double cx, double cy, List<NodeMap.Spot> spots, List<NodeMap.StackLabel> stacks, String paint) {

    private static final Font LABEL = Font.of("sans-serif", 7f, false, false);
    private static final Font NAME = Font.of("sans-serif", 7f, true, false);

    public static MapView of(NodeMap map, double nodeWidth, double nodeTop) {
        double cx = map.getCenterX();
        double cy = map.getCenterY();
        List<NodeMap.Spot> read = map.getSpots();
        List<NodeMap.Spot> spots = new ArrayList<>(read.size());
        StringBuilder fans = new StringBuilder();
        for (NodeMap.Spot s : read) {
            spots.add(new NodeMap.Spot(s.node(), s.left() - cx, s.top() - cy, s.selected(),
                    s.pinned(), s.stacked(), s.label(), s.labelShown(),
                    s.labelLeft() - cx, s.labelTop() - cy, s.labelWidth(), s.labelAlign()));
            // Fans are emitted only for stacked spots that are not pinned, as four numbers each:
            // the hub at the node position times zoom, then the offset from the hub to the spot's
            // anchor point.
            if (!s.stacked() || s.pinned()) continue;
            double hubX = s.node().x() * map.zoom;
            double hubY = s.node().z() * map.zoom;
            // Example: node x 10 at zoom 2 gives hubX 20; with left 150, cx 100 and nodeWidth 40
            // the x offset is 150 - 100 + 20 - 20 = 50. Each group starts with ';', so the text
            // opens with an empty piece that read() skips.
            fans.append(';').append(hubX).append(',').append(hubY)
                    .append(',').append(s.left() - cx + nodeWidth / 2 - hubX)
                    .append(',').append(s.top() - cy + nodeTop - hubY);
        }
        List<NodeMap.StackLabel> stacks = new ArrayList<>();
        for (NodeMap.StackLabel g : map.getStackLabels()) stacks.add(new NodeMap.StackLabel(g.text(), g.left() - cx, g.top() - cy, g.width()));
        String box = map.isBoxing() ? map.boxX + "," + map.boxY + "," + map.boxW + "," + map.boxH : "";
        // Field order must match the indexes read() parses: zoom, ring step, ring max, centre
        // label, cx, cy, fans, box, where box is empty when not boxing.
        String paint = map.zoom + "|" + map.ringStep + "|" + map.ringMax + "|" + map.centreLabel
                + "|" + cx + "|" + cy + "|" + fans + "|" + box;
        return new MapView(cx, cy, StableList.frozen(spots), StableList.frozen(stacks), paint);
    }

    // One kept MapView per map, refreshed only when the map itself changed.
    public static final class Kept {
        private final NodeMap map;
        private final double nodeWidth;
        private final double nodeTop;
        private long changes;
        private MapView view;

        public Kept(NodeMap map, double nodeWidth, double nodeTop) {
            this.map = map;
            this.nodeWidth = nodeWidth;
            this.nodeTop = nodeTop;
        }

        /**
         * The first call always builds because view is null; later calls reuse the view until
         * map.changes() returns a different count.
         */
        public MapView get() {
            long now = map.changes();
            if (view == null || now != changes) {
                view = MapView.of(map, nodeWidth, nodeTop);
                changes = now;
            }
            return view;
        }
    }

    public String getTransform() {
        return "translate(" + cx + "px, " + cy + "px)";
    }

    public List<NodeMap.Spot> getSpots() {
        return spots;
    }

    public List<NodeMap.StackLabel> getStacks() {
        return stacks;
    }

    public String getPaint() {
        return paint;
    }

    /**
     * Routes NodeMap text measurement to whichever canvas the slot painter was given last.
     */
    private static final class CanvasMetrics implements NodeMap.Metrics {
        volatile Canvas canvas;

        @Override
        public float textWidth(String text, Font font) {
            return canvas.textWidth(text, font);
        }

        @Override
        public float ascent(Font font) {
            return canvas.ascent(font);
        }
    }

    // Draws one slot's view description, decoded only when it changes.
    private static final class Painted {
        private String from;
        private boolean ok;
        private float z, cx, cy;
        private double ringStep, ringMax;
        private String centre;
        private float[] fans = new float[0];
        private float[] box;

        boolean read(String text) {
            // Unchanged text returns the earlier result without parsing again, a remembered
            // failure included.
            if (text.equals(from)) return ok;
            from = text;
            // The -1 limit keeps trailing empty fields, so "2|10|50||0|0||" still yields eight
            // parts.
            String[] part = text.split("\\|", -1);
            ok = part.length >= 8;
            if (!ok) return false;
            z = (float) Double.parseDouble(part[0]);
            ringStep = Double.parseDouble(part[1]);
            ringMax = Double.parseDouble(part[2]);
            centre = part[3];
            cx = (float) Double.parseDouble(part[4]);
            cy = (float) Double.parseDouble(part[5]);
            List<Float> fan = new ArrayList<>();
            for (String one : part[6].split(";")) {
                if (one.isEmpty()) continue;
                for (String n : one.split(",")) fan.add((float) Double.parseDouble(n));
            }
            fans = new float[fan.size()];
            for (int i = 0; i < fans.length; i++) fans[i] = fan.get(i);
            box = null;
            if (!part[7].isEmpty()) {
                String[] b = part[7].split(",");
                box = new float[]{(float) Double.parseDouble(b[0]), (float) Double.parseDouble(b[1]),
                        (float) Double.parseDouble(b[2]), (float) Double.parseDouble(b[3])};
            }
            return true;
        }

        void draw(Canvas c, float x, float y, float w, float h) {
            float cx = x + this.cx, cy = y + this.cy;
            c.pushClip(x, y, w, h);
            // Grid spacing in map units shrinks as zoom grows: below 6 every 8 units, below 14
            // every 4, otherwise every unit; z 3 gives a 24-pixel gap.
            int step = z < 6 ? 8 : z < 14 ? 4 : 1;
            float gap = step * z;
            // Starts at the first line at or after the left edge that stays aligned to the centre:
            // with cx - x = 50 and gap 24 the first line is at x + 2. Lines at multiples of 16
            // units from the centre are brighter.
            for (float gx = cx - (float) Math.floor((cx - x) / gap) * gap; gx < x + w; gx += gap)
                c.fillRect(gx, y, 1, h, Math.round((gx - cx) / z) % 16 == 0 ? 0x1CFFFFFF : 0x0FFFFFFF);
            for (float gy = cy - (float) Math.floor((cy - y) / gap) * gap; gy < y + h; gy += gap)
                c.fillRect(x, gy, w, 1, Math.round((gy - cy) / z) % 16 == 0 ? 0x1CFFFFFF : 0x0FFFFFFF);
            // near is the distance from the centre to the closest point of the slot (0 when the
            // centre is inside) and far is the distance to the farthest corner, so rings that
            // cannot cross the slot are skipped.
            float outX = Math.max(0, Math.max(x - cx, cx - (x + w)));
            float outY = Math.max(0, Math.max(y - cy, cy - (y + h)));
            float near = (float) Math.hypot(outX, outY);
            float far = (float) Math.hypot(Math.max(cx - x, x + w - cx), Math.max(cy - y, y + h - cy));
            // The ringStep > 0 test keeps a zero or negative step from looping forever; each ring
            // is a round rect whose corner radius is half its size, so it draws as a circle,
            // labelled with its distance.
            for (double ring = ringStep; ringStep > 0 && ring <= ringMax; ring += ringStep) {
                float r = (float) ring * z;
                if (r < near - 1 || r > far + 1) continue;
                c.strokeRoundRect(cx - r, cy - r, r * 2, r * 2, r, 1, 0x26FFFFFF);
                c.text("" + (int) ring, cx + r + 2, cy - 2, LABEL, 0x66FFFFFF);
            }
            // Reads fans four at a time and ignores an incomplete trailing group.
            for (int i = 0; i + 3 < fans.length; i += 4) {
                float hx = cx + fans[i], hy = cy + fans[i + 1];
                c.line(hx, hy, hx + fans[i + 2], hy + fans[i + 3], 1, 0x80FFFFFF);
                c.fillCircle(hx, hy, 2, 0xB0FFFFFF);
            }
            c.fillCircle(cx, cy, 7, 0xFF48B0FF);
            c.fillCircle(cx, cy, 3, 0xFF0B0E12);
            if (!centre.isEmpty()) c.text(centre, cx + 10, cy + 3, NAME, 0xCCFFFFFF);
            if (box != null) {
                // The box is placed from the slot's top-left corner, not from the map centre.
                c.fillRect(x + box[0], y + box[1], box[2], box[3], 0x2248B0FF);
                c.strokeRoundRect(x + box[0], y + box[1], box[2], box[3], 0, 1, 0xAA48B0FF);
            }
            c.popClip();
        }
    }

    public static View.SlotPaint slot(NodeMap map, Runnable invalidate) {
        CanvasMetrics metrics = new CanvasMetrics();
        Painted painted = new Painted();
        return (c, x, y, w, h, values) -> {
            // The map gets the metrics only once, on the first paint, when a canvas exists to
            // measure with.
            if (metrics.canvas == null) {
                metrics.canvas = c;
                map.measure(metrics);
            }
            metrics.canvas = c;
            // When viewport reports true for the new size, the caller is asked to refresh.
            if (map.viewport(w, h)) invalidate.run();
            Object raw = values.get("data-view");
            // Nothing is drawn when data-view is missing, is not a string, or has fewer than eight
            // fields.
            if (raw instanceof String text && painted.read(text)) painted.draw(c, x, y, w, h);
        };
    }
}
