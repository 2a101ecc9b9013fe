/*
 * Chooses where a scrolled viewport settles among snap areas given in content coordinates, using
 * the viewport's own place and size. choose() picks a target per axis through pick(): Y first,
 * then X tested against Y's result, then Y again under X's. position(), visible() and covers()
 * judge each area. stopBefore() may then replace a relative scroll's target with an always-stop
 * area crossed on the way, and at() reuses choose() to name the areas already rested on.
 */
package dev.calbevel.armaweave.data;

import java.util.List;

/**
 * Where scrolling may come to rest. Boxes marked to snap name their edge alignment in {@link #areas()}; on settling, the
 * scroll moves onto the nearest rest position, and a relative scroll stops at an always-stop area lying between where it
 * was and where it would rest. A {@code mandatory} snap takes the nearest rest position however far away it is.
 *
 * <p><b>Proximity</b> is a 1/3-of-viewport threshold for non-mandatory snapping: with no target in reach, the scroll
 * rests where it would without snapping.</p>
 */
public record Snap(boolean mandatory, boolean useX, boolean useY, float minX, float maxX, float maxY, float portX, float portY, float portW,
        float portH, List<Snap.Area> areas) implements Data {
    /**
     * NONE alignment on an axis keeps the area out of both pick() and stopBefore() on that axis.
     * order and last only break exact ties in wins().
     */
    public record Area(String key, float x0, float x1, float y0, float y1, byte alignX, byte alignY, boolean always,
            boolean targeted, int order, int last) implements Data {
        public Area(final String key, final float x0, final float x1, final float y0, final float y1, final byte alignX, final byte alignY,
                final boolean always, final int order, final int last) { this(key, x0, x1, y0, y1, alignX, alignY, always, false, order, last); }
        float start(final boolean x) { return x ? x0 : y0; }
        float end(final boolean x) { return x ? x1 : y1; }
        byte align(final boolean x) { return x ? alignX : alignY; }
    }

    /**
     * Where the scroll comes to rest. An axis holding no rest target reports {@code null} for its key.
     */
    public record Pick(float x, float y, String keyX, String keyY) implements Data { }

    static final float PROXIMITY = 1f / 3f;

    public Snap {
        areas = List.copyOf(areas);
    }

    /**
     * Gives the scroll offset that puts the area's start or end on the viewport's matching edge,
     * or centres the area for CENTER and any other value. The result is clamped to [minX, maxX] on
     * X and to [0, maxY] on Y. Example: y0 500, y1 600, portY 20, portH 300 and CENTER give 550 -
     * 170 = 380. Adding 0f turns -0.0 into 0.0.
     */
    float position(final Area area, final boolean x) {
        final float port = x ? portX : portY;
        final float extent = x ? portW : portH;
        final float start = area.start(x), end = area.end(x);
        final float p = switch (area.align(x)) {
            case START -> start - port;
            case END -> end - (port + extent);
            default -> (start + end) / 2f - (port + extent / 2f);
        };
        return Math.max(x ? minX : 0f, Math.min(p, x ? maxX : maxY)) + 0f;
    }

    /**
     * Slack for edge, tie and direction comparisons, so a hundredth of a unit of float noise
     * neither hides an area nor splits a tie.
     */
    private static final float EPS = 0.01f;

    private boolean visible(final Area area, final boolean x, final float p) {
        final float port = x ? portX : portY;
        final float extent = x ? portW : portH;
        return area.end(x) >= p + port - EPS && area.start(x) <= p + port + extent + EPS;
    }

    // Whether the area is longer than the viewport and the viewport rests entirely inside it, not merely overlapping it.
    private boolean covers(final Area a, final boolean x, final float p) {
        final float port = x ? portX : portY;
        final float extent = x ? portW : portH;
        return a.end(x) - a.start(x) > extent && a.start(x) <= p + port + EPS && a.end(x) >= p + port + extent - EPS;
    }

    /**
     * The rest position and the area snapped to on each axis. {@code ex}/{@code ey} is where the scroll would settle if
     * nothing snapped.
     */
    public Pick choose(final Kind kind, final float originX, final float originY, final float ex, final float ey,
            final String preferX, final String preferY) {
        // An axis that a relative scroll did not move along stays where it is. ABSOLUTE and
        // STATIONARY are handled alike throughout.
        final boolean snapX = useX && !(kind == Kind.RELATIVE && ex == originX);
        final boolean snapY = useY && !(kind == Kind.RELATIVE && ey == originY);
        var x = ex;
        var y = ey;
        Area tx = null, ty = null;
        // Y is picked first with no cross-axis test; X is then checked for visibility against Y's rest position.
        if (snapY) {
            ty = pick(false, kind, originY, ey, Float.NaN, preferY);
            if (ty != null) y = resting(ty, false, ey);
        }
        if (snapX) {
            tx = pick(true, kind, originX, ex, snapY ? y : ey, preferX);
            if (tx != null) x = resting(tx, true, ex);
        }
        // Pick Y once more now that X's rest position is known.
        if (snapY && snapX && tx != null) {
            ty = pick(false, kind, originY, ey, x, preferY);
            y = ty == null ? ey : resting(ty, false, ey);
        }
        // Gates are sought between the origin and the snapped rest. A gate's aligned position
        // replaces the target even where covers() had kept the natural end.
        final var gateX = snapX ? stopBefore(true, kind, originX, x) : null;
        final var gateY = snapY ? stopBefore(false, kind, originY, y) : null;
        if (gateX != null) { tx = gateX; x = position(gateX, true); }
        if (gateY != null) { ty = gateY; y = position(gateY, false); }
        return new Pick(x, y, tx == null ? null : tx.key(), ty == null ? null : ty.key());
    }

    /** The areas the scroll already rests on at the given position, each axis keyed only if its snap lies within half a unit. */
    public Pick at(final float originX, final float originY) {
        // With the end equal to the origin, ABSOLUTE admits areas on either side. A key survives
        // only when its rest lies within half a unit of here.
        final var r = choose(Kind.ABSOLUTE, originX, originY, originX, originY, null, null);
        final var tx = r.keyX() != null && Math.abs(r.x() - originX) < 0.5f ? r.keyX() : null;
        final var ty = r.keyY() != null && Math.abs(r.y() - originY) < 0.5f ? r.keyY() : null;
        return new Pick(originX, originY, tx, ty);
    }

    /**
     * A covering area leaves the scroll where it would stop, so a long area can be scrolled
     * through freely. Any other area rests on its aligned position.
     */
    private float resting(final Area a, final boolean x, final float end) {
        return covers(a, x, end) ? end : position(a, x);
    }

    // Which area an axis comes to rest on, or null when none is near enough.
    private Area pick(final boolean x, final Kind kind, final float origin, final float end, final float across, final String prefer) {
        Area best = null;
        float bd = Float.MAX_VALUE;
        final float forward = Math.signum(end - origin);
        for (final var a : areas) {
            if (a.align(x) == 0) continue;
            final float p = covers(a, x, end) ? end : position(a, x);
            // across is the other axis's rest position, or NaN to skip the cross-axis visibility
            // test.
            if (!visible(a, x, p) || (!Float.isNaN(across) && !visible(a, !x, across))) continue;
            // A visible preferred area is returned before the direction and proximity tests, so it
            // wins from any distance.
            if (prefer != null) { if (a.key().equals(prefer)) return a; continue; }
            if (kind == Kind.RELATIVE && (p - origin) * forward <= EPS) continue; // a delta never moves back the way it came
            final float d = Math.abs(p - end);
            // The nearest target; an exact tie is settled by wins().
            if (best == null || d < bd - EPS || (d <= bd + EPS && wins(a, best, p, position(best, x)))) { best = a; bd = d; }
        }
        // The preferred area was not a candidate, so pick as if nothing were preferred.
        if (prefer != null) return pick(x, kind, origin, end, across, null);
        final float extent = x ? portW : portH;
        // Without mandatory, the best target must lie within a third of the viewport extent. With
        // portH 300, a target 120 away gives null and one 90 away is kept.
        return best == null || (!mandatory && bd > extent * PROXIMITY) ? null : best;
    }

    /**
     * Decides only exact ties, where both areas rest within EPS of one place. For b with order 2
     * and last 5, an a with order 4 wins, but one with order 6 or 2 does not.
     */
    private static boolean wins(final Area a, final Area b, final float pa, final float pb) {
        if (Math.abs(pa - pb) > EPS) return false;
        // At one place, a targeted area wins; failing that, an area within the other's order range wins.
        if (a.targeted() != b.targeted()) return a.targeted();
        return b.order() < a.order() && a.order() <= b.last();
    }

    // The nearest always-stop area lying strictly between where the scroll was and where it would come to rest, so that a
    // relative scroll cannot pass straight through one and rest beyond it.
    private Area stopBefore(final boolean x, final Kind kind, final float origin, final float rest) {
        if (kind != Kind.RELATIVE || rest == origin) return null;
        final float forward = Math.signum(rest - origin);
        Area best = null;
        float bd = Float.MAX_VALUE;
        for (final var a : areas) {
            if (!a.always() || a.align(x) == 0) continue;
            final float p = position(a, x);
            final boolean between = forward > 0 ? p > origin + EPS && p < rest - EPS : p < origin - EPS && p > rest + EPS;
            // Distance is measured from the origin, so the first always-stop area met along the
            // travel wins. Visibility and proximity are not consulted.
            if (between && Math.abs(p - origin) < bd) { bd = Math.abs(p - origin); best = a; }
        }
        return best;
    }

    /** How the scroll arrived. An absolute destination admits every anchor, a delta moves forward to an anchor. */
    public enum Kind { ABSOLUTE, RELATIVE, STATIONARY }

    // Edge alignment, from which the rest position of a snapped box is derived against the viewport.
    public static final byte NONE = 0, START = 1, CENTER = 2, END = 3;
}
