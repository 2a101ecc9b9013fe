/*
 * Holds the audibility thresholds and computes where a reach's bend starts.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * The scene's reach as the audibility searches read it: the notice and faint levels, and the
 * envelope and slope of the bend before the cut-off.
 */
public record ReachRules(double noticeDb, double faintDb, double bendEarliest, double bendLatest, double bendDbPerHalving) {
    /**
     * Where the bend starts: the limit halved once per {@code bendDbPerHalving} of margin, held
     * between {@code bendEarliest} and {@code bendLatest} of the limit.
     */
    public double bendStart(double limit, double marginDb) {
        // With limit 100, margin 6 dB and 6 dB per halving, start is 50. Bounds of 0.3 and 0.8
        // keep it within 30 to 80, and a zero margin gives 100, clamped to 80.
        double start = limit * Math.pow(2.0, -marginDb / bendDbPerHalving);
        return Math.max(bendEarliest * limit, Math.min(bendLatest * limit, start));
    }
}
