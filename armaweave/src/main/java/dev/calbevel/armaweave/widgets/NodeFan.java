/*
 * Lays out icons that share a position by fanning each stack around that point and choosing a side
 * for every label. solve builds a Run, which places stacks from largest to smallest in two passes.
 * Each placement treats everything outside the stack as fixed obstacles, as gathered by around. It
 * ranks candidate fans with Config.beats, picks label sides with the backtracking pick and
 * descend, and falls back to foldStack. After both passes, settleLabels re-chooses every unfolded
 * label in independent groups, using leastBad when the search fails. All per-node state lives in
 * the Run arrays ax, ay, side and folded, which are returned in the Result.
 */
package dev.calbevel.armaweave.widgets;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Fans each stack of icons around its shared position and labels every icon
 * that has room, taking the closest side that stays clear.
 *
 * Arcs are tried from a full ring down to narrower ones. A stack for which no
 * arc fits is placed on a full ring anyway, and its labels are replaced by one
 * combined label when a combined width is given.
 */
final class NodeFan {

    /**
     * Label sides; NONE marks a node with no label (width zero or less) or a folded one.
     */
    static final int BELOW = 0, ABOVE = 1, RIGHT = 2, LEFT = 3, NONE = -1;

    /** Spacing between neighbouring icons in a fan. */
    static final double ICON_GAP = 4.0;

    /**
     * LABEL_GAP separates a label from its icon; MIN_GAP is the smallest Rect.gap allowed between
     * things that must stay apart.
     */
    static final double LABEL_GAP = 1.0, MIN_GAP = 1.0;

    /**
     * Arc widths as fractions of the even ring spacing 2π/k. Index 0 is the full ring, whose first
     * icon sits at the base angle, while narrower arcs are centred on that angle.
     */
    private static final double[] ARCS = {1.0, 0.7, 0.5, 0.35};
    /**
     * Each turn is π/12, so 24 turns reach every 15° rotation of a fan.
     */
    private static final int TURNS = 24;
    /**
     * positions rejects any fan that needs a larger radius.
     */
    private static final double MAX_RADIUS = 80.0;
    /**
     * Upper bound on counted clearance, so all gaps of 6 or more rank alike.
     */
    private static final double CLEARANCE_CAP = 6.0;
    /**
     * Total number of side attempts one pick search may make before giving up.
     */
    private static final int BUDGET = 600;

    record Rect(double x, double y, double w, double h) {
        /**
         * Signed separation: the largest of the four edge-to-edge distances, positive when the
         * rects are apart on some axis and negative when they overlap. Example: x spans 0–10 and
         * 15–20 with equal y spans give 5.
         */
        double gap(Rect o) {
            return Math.max(Math.max(o.x - (x + w), x - (o.x + o.w)),
                    Math.max(o.y - (y + h), y - (o.y + o.h)));
        }
    }

    /**
     * owner is a node index, or −1−t for stack t's combined label, so checks can skip a label's
     * own icon without ever matching a combined label.
     */
    private record Obstacle(Rect rect, int owner) {
    }

    /**
     * Arrays are indexed by node except combined, which is indexed by stack; a label entry is null
     * when the node has no side or is folded.
     */
    record Result(double[] ax, double[] ay, int[] side, Rect[] label, boolean[] folded, Rect[] combined) {
    }

    /**
     * icon is the side length of the square icon; lineHeight is the label height.
     */
    private final double icon, lineHeight;

    NodeFan(double icon, double lineHeight) {
        this.icon = icon;
        this.lineHeight = lineHeight;
    }

    /**
     * {@code stacks} are groups of indices into the arrays. {@code combinedWidth}
     * is zero or less where a folded stack gets no combined label.
     */
    Result solve(double[] x, double[] y, double[] labelWidth, int[][] stacks, double[] combinedWidth) {
        // A fresh Run holds all mutable state; x and y are only read, and positions come back in
        // cloned arrays.
        return new Run(x, y, labelWidth, stacks, combinedWidth).solve();
    }

    Rect iconRect(double cx, double cy) {
        return new Rect(cx - icon / 2, cy - icon / 2, icon, icon);
    }

    Rect labelRect(double cx, double cy, double w, int side) {
        // Labels sit LABEL_GAP beyond the icon's half size, and any side value other than the
        // first three falls to LEFT. Example: centre (100, 50), icon 16, width 40, lineHeight 12
        // and BELOW give x 80, y 59.
        double h = icon / 2;
        return switch (side) {
            case BELOW -> new Rect(cx - w / 2, cy + h + LABEL_GAP, w, lineHeight);
            case ABOVE -> new Rect(cx - w / 2, cy - h - LABEL_GAP - lineHeight, w, lineHeight);
            case RIGHT -> new Rect(cx + h + LABEL_GAP, cy - lineHeight / 2, w, lineHeight);
            default -> new Rect(cx - h - LABEL_GAP - w, cy - lineHeight / 2, w, lineHeight);
        };
    }

    /**
     * Candidate fan: px and py per member, who the labelled members with their sides, the radius,
     * how many labels left their first choice, the capped clearance and the turn index.
     */
    private record Config(double[] px, double[] py, int[] who, int[] sides,
                          double radius, int moves, double clearance, int order) {
        boolean beats(Config o) {
            if (o == null) return true;
            // Radius is compared in buckets of 0.75, so 10.0 and 10.4 (both bucket 13) tie and the
            // later criteria decide.
            int a = (int) Math.floor(radius / 0.75);
            int b = (int) Math.floor(o.radius / 0.75);
            if (a != b) return a < b;
            if (moves != o.moves) return moves < o.moves;
            // Clearance is compared in quarter units, with the larger winning; the lower turn
            // index settles the last tie.
            long c = Math.round(clearance * 4), d = Math.round(o.clearance * 4);
            if (c != d) return c > d;
            return order < o.order;
        }
    }

    /** State for a single solve. */
    private final class Run {
        /**
         * n is the node count; every per-node array is indexed by node.
         */
        final int n;
        final double[] x, y, lw, cw;
        final int[][] stacks;
        /**
         * Stack index of each node, or −1 for a node in no stack.
         */
        final int[] stackOf;
        /**
         * Current centres, starting at the input positions and rewritten as stacks are placed.
         */
        final double[] ax, ay;
        final int[] side;
        final boolean[] folded;
        /**
         * Marks stacks placed at least once; around draws unplaced stacks differently.
         */
        final boolean[] placed;
        /**
         * Non-null only for a stack folded with a positive combined width.
         */
        final Rect[] combined;

        Run(double[] x, double[] y, double[] lw, int[][] stacks, double[] cw) {
            this.n = x.length;
            this.x = x;
            this.y = y;
            this.lw = lw;
            this.stacks = stacks;
            this.cw = cw;
            this.ax = x.clone();
            this.ay = y.clone();
            this.side = new int[n];
            this.folded = new boolean[n];
            this.placed = new boolean[stacks.length];
            this.combined = new Rect[stacks.length];
            this.stackOf = new int[n];
            Arrays.fill(stackOf, -1);
            for (int s = 0; s < stacks.length; s++)
                for (int i : stacks[s]) stackOf[i] = s;
            // Every labelled node starts on BELOW, the side around assumes for stacks not yet
            // placed.
            for (int i = 0; i < n; i++) side[i] = lw[i] > 0 ? BELOW : NONE;
        }

        Result solve() {
            // Bigger stacks first.
            Integer[] order = new Integer[stacks.length];
            for (int s = 0; s < order.length; s++) order[s] = s;
            // Arrays.sort on objects is stable, so stacks of equal size keep index order.
            Arrays.sort(order, (a, b) -> Integer.compare(stacks[b].length, stacks[a].length));

            // Two passes over every stack.
            for (int pass = 0; pass < 2; pass++)
                for (int s : order) place(s);

            // The first pass sees later stacks only by their first member; the second re-places
            // each stack against all placed neighbours. Sides are then re-chosen globally, because
            // per-stack choices ignore moves made afterwards.
            settleLabels();

            Rect[] labels = new Rect[n];
            // Label rects are built only from the final sides, so folded and unlabelled nodes get
            // null.
            for (int i = 0; i < n; i++)
                if (side[i] != NONE && !folded[i]) labels[i] = labelRect(ax[i], ay[i], lw[i], side[i]);
            return new Result(ax, ay, side, labels, folded, combined);
        }

        void place(int s) {
            int[] members = stacks[s];
            int k = members.length;
            boolean[] inside = new boolean[n];
            for (int i : members) {
                inside[i] = true;
                // Resets any fold from an earlier pass before re-placing.
                folded[i] = false;
                if (lw[i] > 0) side[i] = BELOW;
            }
            // Drops this stack's old combined label, which would otherwise survive a successful
            // re-fan.
            combined[s] = null;
            List<Obstacle> fixed = around(s, inside);

            // The fan is centred on the first member's input position, and all members spread out
            // from that point.
            double sx = x[members[0]], sy = y[members[0]];
            // For k = 1 this is 2π, and positions gives radius 0, so a lone icon stays where it
            // is.
            double ring = 2 * Math.PI / k;
            Config best = null;

            // The loop stops at the first arc width that yields any valid config, so a wider arc
            // always wins over a narrower one; beats only ranks turns within that width.
            for (int arc = 0; arc < ARCS.length && best == null; arc++) {
                double step = ring * ARCS[arc];
                for (int t = 0; t < TURNS; t++) {
                    Config c = tryConfig(members, fixed, sx, sy, step, arc == 0, t);
                    if (c != null && c.beats(best)) best = c;
                }
            }

            if (best != null) apply(members, best);
            else foldStack(s, members, fixed, sx, sy, ring);
            // Set after apply or fold, so later around calls draw every member and its chosen
            // label.
            placed[s] = true;
        }

        void apply(int[] members, Config c) {
            for (int j = 0; j < members.length; j++) {
                ax[members[j]] = c.px[j];
                ay[members[j]] = c.py[j];
            }
            // Only labelled members appear in who; unlabelled ones keep NONE.
            for (int j = 0; j < c.who.length; j++) side[c.who[j]] = c.sides[j];
        }

        double[][] positions(int k, double sx, double sy, double step, boolean ring, int t) {
            // Turns alternate around straight up: 0, +1, -1, +2, -2, ...
            int turn = t == 0 ? 0 : (t % 2 == 1 ? (t + 1) / 2 : -(t / 2));
            // The base angle −π/2 points toward negative y and moves 15° per turn.
            double base = -Math.PI / 2 + turn * Math.PI / 12;
            // An arc is centred on base; for example, k=3 starts one step before it.
            double first = ring ? base : base - (k - 1) / 2.0 * step;
            double[] cos = new double[k], sin = new double[k];
            for (int j = 0; j < k; j++) {
                cos[j] = Math.cos(first + j * step);
                sin[j] = Math.sin(first + j * step);
            }
            double r = 0;
            for (int a = 0; a < k; a++)
                for (int b = a + 1; b < k; b++) {
                    // Chebyshev distance between unit-circle points; scaled by r, it must reach
                    // icon + ICON_GAP so the square icons stay apart. Example: icon 16 on a full
                    // ring with k=4, where neighbours differ by 1 on both axes, gives r = 20.
                    double along = Math.max(Math.abs(cos[a] - cos[b]), Math.abs(sin[a] - sin[b]));
                    // Coincident directions need an infinite radius, which the MAX_RADIUS check
                    // rejects.
                    r = Math.max(r, along < 1e-9 ? Double.POSITIVE_INFINITY : (icon + ICON_GAP) / along);
                }
            if (r > MAX_RADIUS) return null;
            double[] px = new double[k], py = new double[k];
            for (int j = 0; j < k; j++) {
                px[j] = sx + r * cos[j];
                py[j] = sy + r * sin[j];
            }
            // The third row carries the radius for ranking.
            return new double[][]{px, py, {r}};
        }

        Config tryConfig(int[] members, List<Obstacle> fixed, double sx, double sy,
                                 double step, boolean ring, int t) {
            int k = members.length;
            double[][] pos = positions(k, sx, sy, step, ring, t);
            if (pos == null) return null;
            double[] px = pos[0], py = pos[1];

            // Clearance drops from the cap to the smallest icon-to-obstacle gap; any gap below
            // MIN_GAP rejects this turn.
            double clearance = CLEARANCE_CAP;
            for (int j = 0; j < k; j++) {
                Rect r = iconRect(px[j], py[j]);
                for (Obstacle o : fixed) {
                    double g = r.gap(o.rect);
                    if (g < MIN_GAP) return null;
                    clearance = Math.min(clearance, g);
                }
            }

            List<Obstacle> all = new ArrayList<>(fixed);
            // Each icon is owned by its own node, so a label ignores its own icon but still avoids
            // its siblings.
            for (int j = 0; j < k; j++) all.add(new Obstacle(iconRect(px[j], py[j]), members[j]));

            int[] who = withLabels(members);
            double[] cx = new double[who.length], cy = new double[who.length];
            int[][] prefs = new int[who.length][];
            for (int w = 0; w < who.length; w++) {
                int j = indexOf(members, who[w]);
                cx[w] = px[j];
                cy[w] = py[j];
                // Preferred sides face outward from the stack centre.
                prefs[w] = preferences(px[j] - sx, py[j] - sy, NONE);
            }
            int[] sides = new int[who.length];
            double[] reach = {clearance};
            // reach carries the icon clearance in and comes back lowered by the chosen labels'
            // gaps.
            if (!pick(who, cx, cy, all, prefs, sides, reach)) return null;

            int moves = 0;
            for (int w = 0; w < who.length; w++)
                if (sides[w] != prefs[w][0]) moves++;
            return new Config(px, py, who, sides, pos[2][0], moves, reach[0], t);
        }

        int[] withLabels(int[] members) {
            return Arrays.stream(members).filter(i -> lw[i] > 0).toArray();
        }

        int indexOf(int[] members, int node) {
            for (int j = 0; j < members.length; j++)
                if (members[j] == node) return j;
            // who is drawn from members, so tryConfig always finds the node.
            return -1;
        }

        /**
         * No fan fits: put the stack on a full ring at the best turn, drop its
         * individual labels and, if it has a combined width, give it one
         * combined label on the clearest side.
         */
        void foldStack(int s, int[] members, List<Obstacle> fixed,
                               double sx, double sy, double ring) {
            int k = members.length;
            double[][] best = null;
            long bestKey = Long.MAX_VALUE;
            for (int t = 0; t < TURNS; t++) {
                // Only full rings are tried here; turns that exceed MAX_RADIUS are skipped.
                double[][] pos = positions(k, sx, sy, ring, true, t);
                if (pos == null) continue;
                // Unlike tryConfig, overlapping turns are kept; their clearance goes negative and
                // ranks lower.
                double clear = CLEARANCE_CAP;
                for (int j = 0; j < k; j++) {
                    Rect r = iconRect(pos[0][j], pos[1][j]);
                    for (Obstacle o : fixed) clear = Math.min(clear, r.gap(o.rect));
                }
                // A smaller key wins: radius bucket first, then larger clearance in quarter units,
                // then lower turn. Example: radius 20, clearance 2.5 and t=3 give 26×1,000,000 −
                // 1,000 + 3.
                long key = (long) Math.floor(pos[2][0] / 0.75) * 1_000_000L
                        - Math.round(clear * 4) * 100L + t;
                if (best == null || key < bestKey) {
                    best = pos;
                    bestKey = key;
                }
            }
            // When every turn is too wide, members keep their current positions and the BELOW
            // sides set by place.
            if (best == null) return;
            for (int j = 0; j < k; j++) {
                ax[members[j]] = best[0][j];
                ay[members[j]] = best[1][j];
            }
            // With no combined width the stack is not marked folded, so its members keep their
            // labels and settleLabels places them.
            if (cw[s] <= 0) return;

            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
            for (int j = 0; j < k; j++) {
                minX = Math.min(minX, best[0][j] - icon / 2);
                maxX = Math.max(maxX, best[0][j] + icon / 2);
                minY = Math.min(minY, best[1][j] - icon / 2);
                maxY = Math.max(maxY, best[1][j] + icon / 2);
            }
            double w = cw[s], mx = (minX + maxX) / 2, my = (minY + maxY) / 2;
            // Candidates below, above, right and left of the icons' bounding box, in that order.
            Rect[] options = {
                    new Rect(mx - w / 2, maxY + LABEL_GAP, w, lineHeight),
                    new Rect(mx - w / 2, minY - LABEL_GAP - lineHeight, w, lineHeight),
                    new Rect(maxX + LABEL_GAP, my - lineHeight / 2, w, lineHeight),
                    new Rect(minX - LABEL_GAP - w, my - lineHeight / 2, w, lineHeight)
            };
            Rect chosen = options[0];
            double most = Double.NEGATIVE_INFINITY;
            for (Rect option : options) {
                double clear = CLEARANCE_CAP;
                for (Obstacle o : fixed) clear = Math.min(clear, option.gap(o.rect));
                // The first candidate that clears fixed obstacles by MIN_GAP wins; otherwise the
                // one with the largest clearance does, with ties keeping the earlier.
                if (clear >= MIN_GAP) {
                    chosen = option;
                    break;
                }
                if (clear > most) {
                    most = clear;
                    chosen = option;
                }
            }
            combined[s] = chosen;
            // Folded members lose their side, so solve gives them no label and around skips their
            // labels.
            for (int i : members) {
                folded[i] = true;
                side[i] = NONE;
            }
        }

        /** Icons and labels outside stack {@code s}, plus other stacks' combined labels, as obstacles. */
        List<Obstacle> around(int s, boolean[] inside) {
            List<Obstacle> out = new ArrayList<>();
            for (int j = 0; j < n; j++) {
                if (inside[j]) continue;
                int t = stackOf[j];
                // An unplaced stack still sits at its shared input position, so one icon and its
                // default BELOW label stand for the whole stack.
                if (t >= 0 && !placed[t]) {
                    // A stack not yet placed is represented by its first member
                    // with a label below.
                    if (stacks[t][0] == j) {
                        out.add(new Obstacle(iconRect(ax[j], ay[j]), j));
                        if (lw[j] > 0) out.add(new Obstacle(labelRect(ax[j], ay[j], lw[j], BELOW), j));
                    }
                } else {
                    out.add(new Obstacle(iconRect(ax[j], ay[j]), j));
                    if (side[j] != NONE && !folded[j])
                        out.add(new Obstacle(labelRect(ax[j], ay[j], lw[j], side[j]), j));
                }
            }
            for (int t = 0; t < stacks.length; t++)
                if (t != s && combined[t] != null) out.add(new Obstacle(combined[t], -1 - t));
            return out;
        }

        /**
         * Label the icons that are not folded, in groups whose possible label
         * areas come close to one another.
         */
        void settleLabels() {
            List<Integer> who = new ArrayList<>();
            for (int i = 0; i < n; i++) if (side[i] != NONE && !folded[i]) who.add(i);
            if (who.isEmpty()) return;

            // Every icon and every combined label is something to keep clear of.
            List<Obstacle> obstacles = new ArrayList<>();
            // Only icons and combined labels are obstacles here; labels in other groups cannot
            // come within MIN_GAP of this group's labels, because groups are split at that
            // distance.
            for (int i = 0; i < n; i++) obstacles.add(new Obstacle(iconRect(ax[i], ay[i]), i));
            for (int t = 0; t < stacks.length; t++)
                if (combined[t] != null) obstacles.add(new Obstacle(combined[t], -1 - t));

            int m = who.size();
            Rect[] reach = new Rect[m];
            for (int a = 0; a < m; a++) {
                int i = who.get(a);
                Rect r = iconRect(ax[i], ay[i]);
                // The union covers the icon and all four label candidates, the widest area any
                // side choice can use.
                for (int s = 0; s < 4; s++) r = union(r, labelRect(ax[i], ay[i], lw[i], s));
                reach[a] = r;
            }
            int[] parent = new int[m];
            for (int a = 0; a < m; a++) parent[a] = a;
            for (int a = 0; a < m; a++)
                for (int b = a + 1; b < m; b++)
                    if (reach[a].gap(reach[b]) < MIN_GAP) parent[find(parent, a)] = find(parent, b);

            for (int root = 0; root < m; root++) {
                List<Integer> part = new ArrayList<>();
                // Each root collects its group; indices that are not roots find nothing and are
                // skipped.
                for (int a = 0; a < m; a++) if (find(parent, a) == root) part.add(a);
                if (part.isEmpty()) continue;

                int[] ids = part.stream().mapToInt(who::get).toArray();
                double[] cx = new double[ids.length], cy = new double[ids.length];
                int[][] prefs = new int[ids.length][];
                for (int a = 0; a < ids.length; a++) {
                    int i = ids[a];
                    cx[a] = ax[i];
                    cy[a] = ay[i];
                    // Stacked icons prefer the side facing away from where the fan moved them.
                    int s = stackOf[i];
                    // Unstacked nodes get a zero offset, so the scores tie and the order is the
                    // current side, then BELOW, ABOVE, RIGHT, LEFT.
                    double ox = s < 0 ? 0 : ax[i] - x[i], oy = s < 0 ? 0 : ay[i] - y[i];
                    prefs[a] = preferences(ox, oy, side[i]);
                }
                int[] sides = new int[ids.length];
                if (!pick(ids, cx, cy, obstacles, prefs, sides, new double[]{CLEARANCE_CAP}))
                    leastBad(ids, cx, cy, obstacles, prefs, sides);
                for (int a = 0; a < ids.length; a++) side[ids[a]] = sides[a];
            }
        }

        /**
         * Greedy: each label in turn takes the side with the largest clearance against other
         * nodes' obstacles and the labels already chosen. A later side must win by more than 1e-9,
         * so ties keep the preferred side.
         */
        void leastBad(int[] ids, double[] cx, double[] cy, List<Obstacle> obstacles, int[][] prefs, int[] sides) {
            Rect[] chosen = new Rect[ids.length];
            for (int a = 0; a < ids.length; a++) {
                double most = Double.NEGATIVE_INFINITY;
                for (int side : prefs[a]) {
                    Rect r = labelRect(cx[a], cy[a], lw[ids[a]], side);
                    double clear = CLEARANCE_CAP;
                    for (Obstacle o : obstacles)
                        if (o.owner != ids[a]) clear = Math.min(clear, r.gap(o.rect));
                    for (int b = 0; b < a; b++) clear = Math.min(clear, r.gap(chosen[b]));
                    if (clear > most + 1e-9) {
                        most = clear;
                        sides[a] = side;
                        chosen[a] = r;
                    }
                }
            }
        }

        boolean pick(int[] who, double[] cx, double[] cy, List<Obstacle> obstacles,
                             int[][] prefs, int[] sides, double[] reach) {
            Rect[] rects = new Rect[who.length];
            int[] visits = {0};
            // visits is shared by the whole recursion, which caps total side attempts at BUDGET.
            if (!descend(0, who, cx, cy, obstacles, prefs, sides, rects, visits)) return false;
            // Clearance starts from the value passed in and is lowered by each label's gap to
            // foreign obstacles and to earlier labels.
            double clear = reach[0];
            for (int a = 0; a < who.length; a++) {
                for (Obstacle o : obstacles)
                    if (o.owner != who[a]) clear = Math.min(clear, rects[a].gap(o.rect));
                for (int b = 0; b < a; b++) clear = Math.min(clear, rects[a].gap(rects[b]));
            }
            reach[0] = clear;
            return true;
        }

        boolean descend(int a, int[] who, double[] cx, double[] cy, List<Obstacle> obstacles,
                                int[][] prefs, int[] sides, Rect[] rects, int[] visits) {
            if (a == who.length) return true;
            for (int side : prefs[a]) {
                // Once the budget is exhausted the whole search fails, even if a valid assignment
                // exists.
                if (++visits[0] > BUDGET) return false;
                Rect r = labelRect(cx[a], cy[a], lw[who[a]], side);
                if (clear(r, who[a], obstacles, rects, a)) {
                    sides[a] = side;
                    rects[a] = r;
                    // The search is depth-first in preference order, so the first result found
                    // keeps earlier labels on their most preferred sides.
                    if (descend(a + 1, who, cx, cy, obstacles, prefs, sides, rects, visits)) return true;
                }
            }
            return false;
        }

        boolean clear(Rect r, int owner, List<Obstacle> obstacles, Rect[] chosen, int count) {
            // The label's own icon shares its owner and is ignored.
            for (Obstacle o : obstacles)
                if (o.owner != owner && r.gap(o.rect) < MIN_GAP) return false;
            // Only labels chosen earlier in this search are checked.
            for (int b = 0; b < count; b++)
                if (r.gap(chosen[b]) < MIN_GAP) return false;
            return true;
        }
    }

    /** Sides ordered by how far they point along (outX, outY), with the current side, if any, first. */
    static int[] preferences(double outX, double outY, int current) {
        // Scores how far each side points along the outward direction. Example: (3, −5) gives the
        // order ABOVE, RIGHT, LEFT, BELOW.
        double[] score = {outY, -outY, outX, -outX};
        Integer[] sides = {BELOW, ABOVE, RIGHT, LEFT};
        // The sort is stable, so tied scores keep BELOW, ABOVE, RIGHT, LEFT.
        Arrays.sort(sides, (a, b) -> Double.compare(score[b], score[a]));
        int[] out = new int[4];
        int at = 0;
        // A current side goes first and is not repeated later in the list.
        if (current >= 0) out[at++] = current;
        for (int s : sides) if (s != current) out[at++] = s;
        return out;
    }

    private static Rect union(Rect a, Rect b) {
        double x = Math.min(a.x, b.x), y = Math.min(a.y, b.y);
        // Smallest rect covering both.
        return new Rect(x, y, Math.max(a.x + a.w, b.x + b.w) - x, Math.max(a.y + a.h, b.y + b.h) - y);
    }

    private static int find(int[] parent, int a) {
        while (parent[a] != a) {
            // Path halving: each step points a node at its grandparent, which shortens later
            // lookups.
            parent[a] = parent[parent[a]];
            a = parent[a];
        }
        return a;
    }
}
