/*
 * Positions map node icons and picks a side for each node's label. Stacks are placed largest
 * first, in two passes, through a shared Run: each placement reads every other node's current
 * icon, label and combined-label boxes as obstacles. It then tries full rings and then narrower
 * arcs at 24 rotations, keeping the best-scoring Config, or falls back to foldStack when no arc
 * can be labeled. Once all icons are fixed, settleLabels re-chooses every active label side,
 * searching together within groups whose labels could touch.
 */
package com.callaza.soundstage.client.armaweave.map;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Places each node's icon and label. Nodes sharing a point form a stack, which either fans out into a ring with
 * a label per member, or folds into a single combined label when no ring fits.
 * <p>Distances between shapes are Chebyshev gaps; a pair closer than {@link #MIN_GAP} is a collision, while a gap
 * larger than {@link #CLEARANCE_CAP} is not graded any further.
 */
final class NodeFan {
    /** Label side relative to its icon. */
    static final int BELOW = 0;
    /**
     * Side values must stay 0 to 3 in this order: preferences indexes its score array by side
     * value, and settleLabels loops s from 0 to 3 to cover every side.
     */
    static final int ABOVE = 1;
    static final int RIGHT = 2;
    static final int LEFT = 3;
    /** No label of its own: unlabeled or folded into a combined label. */
    static final int NONE = -1;

    /** Space kept between neighbouring icons in a fan. */
    static final double ICON_GAP = 4.0;
    /** Space between an icon and its label. */
    static final double LABEL_GAP = 1.0;
    /** Chebyshev distance a pair of shapes must keep between them to count as clear. */
    static final double MIN_GAP = 1.0;

    /**
     * Fractions of the even-ring step tried in turn. Only 1.0 gives a full ring starting at the
     * base angle; the others squeeze members into an arc centred on it. For example, with 4
     * members the step is π/2, so 0.5 spaces them π/4 apart.
     */
    private static final double[] ARCS = {1.0, 0.7, 0.5, 0.35};
    /** Rotations tried per arc. */
    private static final int TURNS = 24;
    /** Largest fan radius accepted. */
    private static final double MAX_RADIUS = 80.0;
    /** Upper bound on the clearance used for scoring. */
    private static final double CLEARANCE_CAP = 6.0;
    /** Label-assignment effort cap. */
    private static final int BUDGET = 600;

    private final double icon;        // glyph size
    private final double lineHeight;  // label height

    record Rect(double x, double y, double w, double h) {
        double gap(Rect other) {
            // Each axis difference is positive when the boxes are separated on that axis and
            // negative when they overlap. The result is negative only when the boxes overlap on
            // both axes.
            double dx = Math.max(other.x - (x + w), x - (other.x + other.w));
            double dy = Math.max(other.y - (y + h), y - (other.y + other.h));
            // Example: (0,0,10,10) against (12,0,5,5) gives dx = max(2, -17) = 2 and dy = max(-10,
            // -5) = -5, so the gap is 2. Boxes apart on both axes report the larger axis gap, not
            // a Euclidean distance.
            return Math.max(dx, dy);
        }
    }

    /**
     * Owner lets a label skip only its own node's icon. Combined labels get negative owners, so
     * they never match a node index.
     */
    private record Obstacle(Rect rect, int owner) {} // owner: node index, or -1 - stackIndex

    /**
     * All arrays are indexed by node except combined, which is indexed by stack. ax, ay and side
     * are the Run's own arrays. label entries are null for unlabeled or folded nodes.
     */
    record Result(double[] ax, double[] ay, int[] side, Rect[] label, boolean[] folded, Rect[] combined) {}

    NodeFan(double icon, double lineHeight) {
        this.icon = icon;
        this.lineHeight = lineHeight;
    }

    /**
     * Every call builds a fresh Run, so nothing carries over between calls. x, y and labelWidth
     * must share one length, and combinedWidth needs one entry per stack. Nodes in no stack keep
     * their anchor positions.
     */
    Result solve(double[] x, double[] y, double[] labelWidth, int[][] stacks, double[] combinedWidth) {
        return new Run(x, y, labelWidth, stacks, combinedWidth).solve();
    }

    Rect iconRect(double cx, double cy) {
        return new Rect(cx - icon / 2, cy - icon / 2, icon, icon);
    }

    /**
     * h is half the icon, so the label starts LABEL_GAP past the icon edge. Any side value outside
     * BELOW, ABOVE and RIGHT, including NONE, lands on the LEFT branch. Example: icon 10,
     * lineHeight 12, w 30 at (0,0) BELOW gives (-15, 6, 30, 12), exactly 1.0 from its own icon.
     */
    Rect labelRect(double cx, double cy, double w, int side) {
        double h = icon / 2;
        return switch (side) {
            case BELOW -> new Rect(cx - w / 2, cy + h + LABEL_GAP, w, lineHeight);
            case ABOVE -> new Rect(cx - w / 2, cy - h - LABEL_GAP - lineHeight, w, lineHeight);
            case RIGHT -> new Rect(cx + h + LABEL_GAP, cy - lineHeight / 2, w, lineHeight);
            default -> new Rect(cx - h - LABEL_GAP - w, cy - lineHeight / 2, w, lineHeight);
        };
    }

    /** A candidate fan: icon positions, label sides for labeled members, and its score inputs. */
    private record Config(double[] px, double[] py, int[] who, int[] sides, double radius, int moves, double clearance,
                          int order) {
        /** Smaller radius first, then fewer labels moved off their preferred side, then more clearance. */
        boolean beats(Config o) {
            // A null rival means nothing has been kept yet.
            if (o == null) return true;
            // Radii are bucketed into 0.75-wide bands so near-equal fans tie and later criteria
            // decide. Example: radii 10.0 and 10.4 both fall in band 13, while 10.6 falls in band
            // 14.
            int a = (int) Math.floor(radius / 0.75);
            int b = (int) Math.floor(o.radius / 0.75);
            if (a != b) return a < b;
            if (moves != o.moves) return moves < o.moves;
            // Clearance is compared in rounded quarter units: 2.1 becomes 8 and 2.2 becomes 9.
            long c = Math.round(clearance * 4.0);
            long d = Math.round(o.clearance * 4.0);
            if (c != d) return c > d;
            // order is the rotation index, so the rotation nearest straight up wins remaining
            // ties.
            return order < o.order;
        }
    }

    private final class Run {
        final int n;
        final double[] x, y; // anchors
        final double[] lw;
        final double[] cw;
        final int[][] stacks;
        /**
         * Stack index of each node, or -1 for nodes in no stack. A node listed in two stacks keeps
         * the later one.
         */
        final int[] stackOf;

        final double[] ax, ay;   // resolved icon centers
        final int[] side;        // BELOW..LEFT, or NONE when unlabeled or folded
        final boolean[] folded;
        /**
         * Before its stack is placed, around represents that stack by its first member alone.
         */
        final boolean[] placed;  // stacks already placed
        final Rect[] combined;   // folded-stack label boxes, indexed by stack

        Run(double[] x, double[] y, double[] lw, int[][] stacks, double[] cw) {
            n = x.length;
            this.x = x; this.y = y; this.lw = lw; this.stacks = stacks; this.cw = cw;
            // Starting at the anchors keeps unstacked nodes and not-yet-placed stacks at their
            // anchors for obstacle checks.
            ax = x.clone();
            ay = y.clone();
            side = new int[n];
            folded = new boolean[n];
            placed = new boolean[stacks.length];
            combined = new Rect[stacks.length];
            stackOf = new int[n];
            Arrays.fill(stackOf, -1);
            for (int s = 0; s < stacks.length; s++) for (int node : stacks[s]) stackOf[node] = s;
            // A label width of zero or less means the node is unlabeled.
            for (int i = 0; i < n; i++) side[i] = lw[i] > 0.0 ? BELOW : NONE;
        }

        Result solve() {
            Integer[] order = new Integer[stacks.length];
            for (int s = 0; s < order.length; s++) order[s] = s;
            // Largest stacks first.
            Arrays.sort(order, (a, b) -> Integer.compare(stacks[b].length, stacks[a].length));
            // The second pass sees every other stack in its placed position.
            for (int pass = 0; pass < 2; pass++) for (int s : order) place(s);
            // Must run after both passes, because it treats every icon as fixed.
            settleLabels();
            Rect[] labels = new Rect[n];
            for (int i = 0; i < n; i++) {
                if (side[i] == NONE || folded[i]) continue;
                labels[i] = labelRect(ax[i], ay[i], lw[i], side[i]);
            }
            return new Result(ax, ay, side, labels, folded, combined);
        }

        /** Scatter the stack into a fan it can label, or fold it into one combined label. */
        void place(int s) {
            int[] mem = stacks[s];
            int m = mem.length;
            boolean[] isMem = new boolean[n];
            for (int i : mem) {
                isMem[i] = true;
                // Resetting fold state and sides lets a second-pass placement start fresh after a
                // first-pass fold.
                folded[i] = false;
                if (lw[i] > 0.0) side[i] = BELOW;
            }
            combined[s] = null;
            List<Obstacle> living = around(s, isMem);
            // The fan is centred on the first member's anchor; a stack with no members fails here.
            // Other members' anchors are not used.
            double cx = x[mem[0]], cy = y[mem[0]];
            // Even-ring angle between members; for example, 3 members gives 2π/3.
            double step = 2 * Math.PI / m;

            Config best = null;
            // The search stops after the first arc that yields any valid config, so a wider arc
            // always wins over a tighter one. Within an arc, all rotations compete through beats.
            for (int a = 0; a < ARCS.length && best == null; a++) {
                double spread = step * ARCS[a];
                for (int t = 0; t < TURNS; t++) {
                    Config c = tryConfig(mem, living, cx, cy, spread, a == 0, t);
                    if (c != null && c.beats(best)) best = c;
                }
            }
            if (best != null) apply(mem, best); else foldStack(s, mem, living, cx, cy, step);
            // Set even when foldStack found no ring and moved nothing.
            placed[s] = true;
        }

        void apply(int[] mem, Config c) {
            for (int j = 0; j < mem.length; j++) {
                ax[mem[j]] = c.px[j];
                ay[mem[j]] = c.py[j];
            }
            // Only labeled members appear in who, so unlabeled members keep NONE.
            for (int j = 0; j < c.who.length; j++) side[c.who[j]] = c.sides[j];
        }

        /**
         * Icon centers for a fan of {@code m} members around (cx, cy), plus the radius that keeps them apart;
         * null when that radius exceeds {@link #MAX_RADIUS}. A full ring starts at the rotated base angle, a
         * partial arc is centered on it.
         */
        double[][] positions(int m, double cx, double cy, double spread, boolean atAnchor, int turn) {
            // steps 0, 1, -1, 2, -2, ... walk outward from straight up in both directions
            int k = turn == 0 ? 0 : turn % 2 == 1 ? (turn + 1) / 2 : -turn / 2;
            // k runs from -11 to 12, in steps of 15 degrees; y grows downward, so -π/2 points up.
            double start = -Math.PI / 2 + k * Math.PI / 12.0;
            // Example: 3 members with spread π/3 start at -150 degrees, putting them at -150, -90
            // and -30, centred on straight up.
            if (!atAnchor) start -= (m - 1) / 2.0 * spread;
            double[] cosA = new double[m], sinA = new double[m];
            for (int j = 0; j < m; j++) {
                cosA[j] = Math.cos(start + j * spread);
                sinA[j] = Math.sin(start + j * spread);
            }
            double radius = 0.0;
            for (int a = 0; a < m; a++) for (int b = a + 1; b < m; b++) {
                // Centres on the ring are radius times this Chebyshev separation apart. Requiring
                // icon + ICON_GAP between centres leaves at least ICON_GAP between the icon boxes.
                // Example: 2 members at -90 and 90 degrees differ by 2 in sine, so icon 10 needs
                // radius (10 + 4) / 2 = 7.
                double best = Math.max(Math.abs(cosA[a] - cosA[b]), Math.abs(sinA[a] - sinA[b]));
                // Coinciding directions can never separate, so their required radius is infinite
                // and the whole ring is rejected. A single member has no pairs and stays on the
                // anchor with radius 0.
                double need = best < 1e-9 ? Double.POSITIVE_INFINITY : (icon + ICON_GAP) / best;
                radius = Math.max(radius, need);
            }
            if (radius > MAX_RADIUS) return null;

            double[] px = new double[m], py = new double[m];
            for (int j = 0; j < m; j++) {
                px[j] = cx + radius * cosA[j];
                py[j] = cy + radius * sinA[j];
            }
            // The radius travels as a one-element third row.
            return new double[][]{px, py, {radius}};
        }

        Config tryConfig(int[] mem, List<Obstacle> living, double cx, double cy, double spread,
                         boolean atAnchor, int turn) {
            int m = mem.length;
            double[][] ring = positions(m, cx, cy, spread, atAnchor, turn);
            if (ring == null) return null;
            double[] px = ring[0], py = ring[1];
            // Starting at the cap means gaps beyond CLEARANCE_CAP all score alike.
            double clearance = CLEARANCE_CAP;
            for (int j = 0; j < m; j++) {
                Rect icon = iconRect(px[j], py[j]);
                for (Obstacle o : living) {
                    double g = icon.gap(o.rect);
                    // Members are only checked against outside obstacles here; positions already
                    // keeps them apart from each other.
                    if (g < MIN_GAP) return null;
                    clearance = Math.min(clearance, g);
                }
            }

            List<Obstacle> discs = new ArrayList<>(living);
            // Adding the fan's own icons makes each label clear its siblings' icons; the owner
            // lets it overlap only its own.
            for (int j = 0; j < m; j++) discs.add(new Obstacle(iconRect(px[j], py[j]), mem[j]));

            int[] who = withLabels(mem);
            double[] lx = new double[who.length], ly = new double[who.length];
            int[][] prefs = new int[who.length][];
            for (int w = 0; w < who.length; w++) {
                int j = indexOf(mem, who[w]);
                lx[w] = px[j]; ly[w] = py[j];
                // Labels prefer to face away from the fan centre. Example: a member at offset (0,
                // -7) ranks ABOVE, RIGHT, LEFT, BELOW.
                prefs[w] = preferences(px[j] - cx, py[j] - cy, NONE);
            }
            int[] chosen = new int[who.length];
            // A one-element array lets pick lower the score to include label gaps.
            double[] labelClear = {clearance};
            if (!pick(who, lx, ly, discs, prefs, chosen, labelClear)) return null;

            int moves = 0;
            // moves counts labels that did not get their first preference.
            for (int w = 0; w < who.length; w++) if (chosen[w] != prefs[w][0]) moves++;
            return new Config(px, py, who, chosen, ring[2][0], moves, labelClear[0], turn);
        }

        int[] withLabels(int[] mem) {
            return Arrays.stream(mem).filter(i -> lw[i] > 0.0).toArray();
        }

        int indexOf(int[] arr, int v) {
            for (int j = 0; j < arr.length; j++) if (arr[j] == v) return j;
            return -1;
        }

        /**
         * No fan fits with labels: spread the icons on the best full ring and, when the stack has a combined
         * label, put it on the first side of the ring's bounds that stays clear (or the clearest one).
         */
        void foldStack(int s, int[] mem, List<Obstacle> living, double cx, double cy, double step) {
            int m = mem.length;
            double[][] best = null;
            long bestScore = Long.MAX_VALUE;
            for (int t = 0; t < TURNS; t++) {
                // Folding only tries full rings centred on the base angle.
                double[][] ring = positions(m, cx, cy, step, true, t);
                if (ring == null) continue;
                double clear = CLEARANCE_CAP;
                for (int j = 0; j < m; j++) {
                    Rect icon = iconRect(ring[0][j], ring[1][j]);
                    // Unlike tryConfig, collisions do not reject a ring; they lower its score
                    // through negative clearance.
                    for (Obstacle o : living) clear = Math.min(clear, icon.gap(o.rect));
                }
                // The radius band outweighs clearance, which outweighs rotation. Example: radius 7
                // (band 9), clearance 6 and t = 3 give 9,000,000 - 2,400 + 3.
                long score = (long) Math.floor(ring[2][0] / 0.75) * 1_000_000L - Math.round(clear * 4) * 100L + t;
                if (best == null || score < bestScore) { best = ring; bestScore = score; }
            }
            // With no ring under MAX_RADIUS, icons stay where they are and members stay unfolded,
            // with the sides place reset.
            if (best == null) return;
            for (int j = 0; j < m; j++) {
                ax[mem[j]] = best[0][j];
                ay[mem[j]] = best[1][j];
            }
            // Without a combined label, icons are spread but members keep their own labels and are
            // not marked folded.
            if (cw[s] <= 0.0) return;

            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (int j = 0; j < m; j++) {
                // Bounds cover the icon boxes, not just their centres.
                minX = Math.min(minX, best[0][j] - icon / 2);
                maxX = Math.max(maxX, best[0][j] + icon / 2);
                minY = Math.min(minY, best[1][j] - icon / 2);
                maxY = Math.max(maxY, best[1][j] + icon / 2);
            }
            double w = cw[s];
            double mx = (minX + maxX) / 2, my = (minY + maxY) / 2;
            Rect[] snug = {
                    new Rect(mx - w / 2, maxY + LABEL_GAP, w, lineHeight),                // below
                    new Rect(mx - w / 2, minY - LABEL_GAP - lineHeight, w, lineHeight),   // above
                    new Rect(maxX + LABEL_GAP, my - lineHeight / 2, w, lineHeight),       // right
                    new Rect(minX - LABEL_GAP - w, my - lineHeight / 2, w, lineHeight),   // left
            };
            Rect chosen = snug[0];
            double chosenClear = Double.NEGATIVE_INFINITY;
            for (Rect r : snug) {
                double clear = CLEARANCE_CAP;
                for (Obstacle o : living) clear = Math.min(clear, r.gap(o.rect));
                // The first side that clears MIN_GAP wins, in the order below, above, right, left.
                // Otherwise the side with the largest clearance is kept. Only outside obstacles
                // are tested.
                if (clear >= MIN_GAP) { chosen = r; break; }
                if (clear > chosenClear) { chosenClear = clear; chosen = r; }
            }
            combined[s] = chosen;
            for (int i : mem) {
                // Every member loses its own label, labeled or not.
                folded[i] = true;
                side[i] = NONE;
            }
        }

        List<Obstacle> around(int s, boolean[] isMem) {
            List<Obstacle> living = new ArrayList<>();
            for (int j = 0; j < n; j++) {
                if (isMem[j]) continue;
                int t = stackOf[j];
                if (t >= 0 && !placed[t]) {
                    // An unplaced stack counts as its first member with a label below.
                    if (stacks[t][0] != j) continue;
                    living.add(new Obstacle(iconRect(ax[j], ay[j]), j));
                    if (lw[j] > 0.0) living.add(new Obstacle(labelRect(ax[j], ay[j], lw[j], BELOW), j));
                    continue;
                }
                living.add(new Obstacle(iconRect(ax[j], ay[j]), j));
                // Unstacked and placed nodes contribute their current label box, unless they are
                // unlabeled or folded.
                if (side[j] != NONE && !folded[j])
                    living.add(new Obstacle(labelRect(ax[j], ay[j], lw[j], side[j]), j));
            }
            for (int t = 0; t < stacks.length; t++) {
                if (t == s || combined[t] == null) continue;
                // The current stack's own combined label is excluded, since place clears and may
                // rebuild it.
                living.add(new Obstacle(combined[t], -1 - t));
            }
            return living;
        }

        /**
         * Reassigns label sides once all icons are fixed. Labels whose reachable areas come close are solved
         * together; a group with no collision-free assignment gets the least bad one.
         */
        void settleLabels() {
            List<Integer> set = new ArrayList<>();
            // Only nodes that currently show their own label take part.
            for (int i = 0; i < n; i++) if (side[i] != NONE && !folded[i]) set.add(i);
            if (set.isEmpty()) return;

            List<Obstacle> fixed = new ArrayList<>();
            // All icons are included; each label skips only its own through the owner.
            for (int i = 0; i < n; i++) fixed.add(new Obstacle(iconRect(ax[i], ay[i]), i));
            for (int t = 0; t < stacks.length; t++)
                if (combined[t] != null) fixed.add(new Obstacle(combined[t], -1 - t));

            int m = set.size();
            Rect[] reach = new Rect[m];
            for (int a = 0; a < m; a++) {
                int i = set.get(a);
                Rect r = iconRect(ax[i], ay[i]);
                // reach bounds the icon plus all four possible label boxes.
                for (int s = 0; s < 4; s++) r = union(r, labelRect(ax[i], ay[i], lw[i], s));
                reach[a] = r;
            }
            int[] parent = new int[m];
            for (int a = 0; a < m; a++) parent[a] = a;
            for (int a = 0; a < m; a++) for (int b = a + 1; b < m; b++)
                if (reach[a].gap(reach[b]) < MIN_GAP) parent[find(parent, a)] = find(parent, b);

            for (int root = 0; root < m; root++) {
                List<Integer> part = new ArrayList<>();
                for (int a = 0; a < m; a++) if (find(parent, a) == root) part.add(a);
                // Indices that are not roots collect no members.
                if (part.isEmpty()) continue;
                int[] mem = part.stream().mapToInt(set::get).toArray();
                double[] lx = new double[mem.length], ly = new double[mem.length];
                int[][] prefs = new int[mem.length][];
                for (int a = 0; a < mem.length; a++) {
                    int i = mem[a];
                    lx[a] = ax[i]; ly[a] = ay[i];
                    // Stacked nodes prefer the side facing away from their anchor.
                    int s = stackOf[i];
                    // Unstacked nodes get a zero direction, so after their current side the order
                    // falls back to BELOW, ABOVE, RIGHT, LEFT.
                    double dx = s < 0 ? 0 : ax[i] - x[i];
                    double dy = s < 0 ? 0 : ay[i] - y[i];
                    prefs[a] = preferences(dx, dy, side[i]);
                }
                int[] chosen = new int[mem.length];
                // The clearance pick reports is not used here; only success matters.
                if (!pick(mem, lx, ly, fixed, prefs, chosen, new double[]{CLEARANCE_CAP})) leastBad(mem, lx, ly, fixed, prefs, chosen);
                for (int a = 0; a < mem.length; a++) side[mem[a]] = chosen[a];
            }
        }

        void leastBad(int[] mem, double[] lx, double[] ly, List<Obstacle> fixed, int[][] prefs, int[] chosen) {
            Rect[] placed = new Rect[mem.length];
            for (int a = 0; a < mem.length; a++) {
                double best = Double.NEGATIVE_INFINITY;
                for (int s : prefs[a]) {
                    Rect label = labelRect(lx[a], ly[a], lw[mem[a]], s);
                    double clear = CLEARANCE_CAP;
                    for (Obstacle o : fixed) if (o.owner != mem[a]) clear = Math.min(clear, label.gap(o.rect));
                    for (int b = 0; b < a; b++) clear = Math.min(clear, label.gap(placed[b]));
                    // Greedy in member order, judging each label against fixed boxes and labels
                    // already chosen. The first side always sets chosen and placed, and later
                    // sides must beat it by more than 1e-9.
                    if (clear > best + 1e-9) { best = clear; chosen[a] = s; placed[a] = label; }
                }
            }
        }

        boolean pick(int[] who, double[] lx, double[] ly, List<Obstacle> fixed, int[][] prefs, int[] chosen, double[] clear) {
            Rect[] placed = new Rect[who.length];
            int[] explored = {0};
            // Backtracking returns the first assignment in preference order, or false when none
            // exists or the budget runs out.
            if (!descend(0, who, lx, ly, fixed, prefs, chosen, placed, explored)) return false;
            // The result is the minimum of the incoming clearance and every label's gap to fixed
            // boxes and to the other labels.
            double worst = clear[0];
            for (int a = 0; a < who.length; a++) {
                for (Obstacle o : fixed) if (o.owner != who[a]) worst = Math.min(worst, placed[a].gap(o.rect));
                for (int b = 0; b < a; b++) worst = Math.min(worst, placed[a].gap(placed[b]));
            }
            clear[0] = worst;
            return true;
        }

        boolean descend(int a, int[] who, double[] lx, double[] ly, List<Obstacle> fixed, int[][] prefs,
                        int[] chosen, Rect[] placed, int[] explored) {
            if (a == who.length) return true;
            for (int s : prefs[a]) {
                // The counter is shared across the whole search. Once it passes BUDGET, every
                // pending level also returns false, even if an assignment existed.
                if (++explored[0] > BUDGET) return false;
                Rect label = labelRect(lx[a], ly[a], lw[who[a]], s);
                if (clear(label, who[a], fixed, placed, a)) {
                    chosen[a] = s;
                    placed[a] = label;
                    if (descend(a + 1, who, lx, ly, fixed, prefs, chosen, placed, explored)) return true;
                }
            }
            return false;
        }

        boolean clear(Rect a, int ignore, List<Obstacle> fixed, Rect[] placed, int count) {
            // A label must keep MIN_GAP from every obstacle not owned by its node and from all
            // labels placed before it.
            for (Obstacle o : fixed) if (o.owner != ignore && a.gap(o.rect) < MIN_GAP) return false;
            for (int b = 0; b < count; b++) if (a.gap(placed[b]) < MIN_GAP) return false;
            return true;
        }
    }

    /**
     * Sides ordered by how far they face along (outX, outY), with {@code current} first when it is set. Ties keep
     * the order BELOW, ABOVE, RIGHT, LEFT.
     */
    static int[] preferences(double outX, double outY, int current) {
        // Scores follow side values, so score[s] rates side s along the outward direction.
        double[] score = {outY, -outY, outX, -outX};
        Integer[] order = {BELOW, ABOVE, RIGHT, LEFT};
        // The sort is stable and descending, so tied sides keep BELOW, ABOVE, RIGHT, LEFT order.
        Arrays.sort(order, (a, b) -> Double.compare(score[b], score[a]));
        int[] out = new int[4];
        int at = 0;
        // NONE is negative, so it is never put first.
        if (current >= 0) out[at++] = current;
        for (int s : order) if (s != current) out[at++] = s;
        return out;
    }

    private static Rect union(Rect a, Rect b) {
        double x = Math.min(a.x, b.x), y = Math.min(a.y, b.y);
        // Smallest box containing both.
        return new Rect(x, y, Math.max(a.x + a.w, b.x + b.w) - x, Math.max(a.y + a.h, b.y + b.h) - y);
    }

    private static int find(int[] parent, int a) {
        // Path halving: each visited node is pointed at its grandparent, shortening later lookups.
        while (parent[a] != a) { parent[a] = parent[parent[a]]; a = parent[a]; }
        return a;
    }
}
