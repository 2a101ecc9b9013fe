/*
 * Works out how far a system stays audible. marginDb compares the system's level after propagation
 * loss with the hearing level for one band, and taper derives a distance-dependent cut from the
 * margin at the limit. distanceWhere then bisects for the distance where the tapered margin meets
 * a threshold. reachBlocks takes the best of those over the played bands, and noticedBlocks and
 * faintBlocks fix the threshold from the rules. Nothing is cached, so every bisection step
 * recomputes both losses and the hearing level.
 */
package com.callaza.soundstage.core.acoustics.model;

/** How far a system's sound carries over the ambient hearing level, per band and at its best. */
public final class SystemReach {
    /** The distance searched to when no limit is given. */
    private static final double NO_CAP_BLOCKS = 1_000_000.0;

    /** Bisection steps used to find a distance. */
    private static final int BISECTIONS = 80;

    /**
     * Propagation and hearing are consulted on every margin call; the rules supply the thresholds
     * and the taper's bend start.
     */
    private final Propagation propagation;
    private final Hearing hearing;
    private final ReachRules rules;

    public SystemReach(Propagation propagation, Hearing hearing, ReachRules rules) {
        this.propagation = propagation;
        this.hearing = hearing;
        this.rules = rules;
    }

    /** The rules this reach was built with. */
    public ReachRules rules() {
        return rules;
    }

    public double marginDb(SystemBound bound, int band, Ambient ambient, double r) {
        double night = ambient.night();
        // Loss is computed twice for the same band and distance, once with the full-range shares
        // and air loss and once with the sub ones, and bound.levelDb combines both into one level.
        double full = propagation.lossDb(band, r, night, bound.shares(false), bound.airDb(false));
        double sub = propagation.lossDb(
            band,
            r,
            night,
            bound.shares(true),
            bound.airDb(true)
        );
        return bound.levelDb(band, full, sub) - hearing.levelDb(band, ambient);
    }

    // The largest margin over the bands the system plays.

    public double bestMarginDb(SystemBound bound, Ambient ambient, double r) {
        // Starts at negative infinity, so a system that plays none of the four bands reports that
        // instead of a margin.
        double best = Double.NEGATIVE_INFINITY;
        for (int b = 0; b < 4; b++) {
            if (bound.plays(b)) best = Math.max(best, marginDb(bound, b, ambient, r));
        }
        return best;
    }

    public ReachTaper taper(SystemBound bound, Ambient ambient, double limit) {
        // The negated test also sends NaN, zero and negative limits to NONE, so an unlimited
        // search is never tapered.
        if (!(limit > 0)) return ReachTaper.NONE;
        double m = bestMarginDb(bound, ambient, limit);
        // A system already at or below the hearing level at the limit needs no cut.
        if (m <= 0) return ReachTaper.NONE;
        return new ReachTaper(m, limit, rules.bendStart(limit, m));
    }

    public double marginDb(SystemBound bound, int band, Ambient ambient, ReachTaper taper, double r) {
        return marginDb(bound, band, ambient, r) - taper.cutDb(r);
    }

    // The farthest distance from 1 up to the limit (or NO_CAP_BLOCKS) at which this band's tapered margin
    // still reaches thresholdDb, found by geometric bisection.
    public double distanceWhere(SystemBound bound, int band, Ambient ambient, ReachTaper taper, double thresholdDb, double limit) {
        double rmax = limit > 0 ? limit : NO_CAP_BLOCKS;
        // Below the threshold already at one block: no reach at all.
        if (marginDb(bound, band, ambient, taper, 1) < thresholdDb) return 0;
        // Still meeting the threshold at the search end, so the end itself is returned; an
        // unlimited search then yields NO_CAP_BLOCKS.
        if (marginDb(bound, band, ambient, taper, rmax) >= thresholdDb) return rmax;
        double lo = 1;
        double hi = rmax;
        for (int i = 0; i < BISECTIONS; i++) {
            // The geometric midpoint halves the ratio, not the span: from 1 to 1,000,000 the first
            // probe is 1,000, and 80 halvings shrink hi/lo to practically 1.
            double m = Math.sqrt(lo * hi);
            // lo keeps meeting the threshold and hi keeps missing it, so returning lo gives a
            // distance that passes.
            if (marginDb(bound, band, ambient, taper, m) >= thresholdDb) lo = m;
            else hi = m;
        }
        return lo;
    }

    /**
     * The farthest distance, over the bands the system plays, at which the tapered margin still
     * reaches {@code thresholdDb}, searched out to {@code limit}.
     */
    public double reachBlocks(SystemBound bound, Ambient ambient, double limit, double thresholdDb) {
        ReachTaper taper = taper(bound, ambient, limit);
        // Starts at 0, so bands that are not played, or that already fail at one block, add
        // nothing.
        double best = 0;
        for (int b = 0; b < 4; b++) {
            if (!bound.plays(b)) continue;
            best = Math.max(best, distanceWhere(bound, b, ambient, taper, thresholdDb, limit));
        }
        return best;
    }

    /** The reach at the notice threshold. */
    public double noticedBlocks(SystemBound bound, Ambient ambient, double limit) {
        return reachBlocks(bound, ambient, limit, rules.noticeDb());
    }

    /** The reach at the faint threshold. */
    public double faintBlocks(SystemBound bound, Ambient ambient, double limit) {
        return reachBlocks(bound, ambient, limit, rules.faintDb());
    }
}
