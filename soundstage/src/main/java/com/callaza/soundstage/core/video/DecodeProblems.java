/*
 * Counts problem reasons and passes each reason to the report consumer only when its count first
 * reaches one, so repeats add to the count silently.
 */
package com.callaza.soundstage.core.video;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The decoder session's one voice for when things go wrong.
 *
 * <p>A misbehaving source can repeat the same problem many times a second, so
 * each reason is reported once, the first time it comes up; counts keep running
 * so the end of a run can name what actually went wrong.
 */
public final class DecodeProblems {
    /**
     * Insertion order keeps reasons in the order they first came up.
     */
    private final Map<String, Integer> counts = new LinkedHashMap<>();
    private final Consumer<String> report;

    public DecodeProblems(Consumer<String> report) {
        this.report = report;
    }

    /** One problem: reported only on the first time its reason comes up. */
    public void count(String reason) {
        final int n = counts.merge(reason, 1, Integer::sum);
        // With a null consumer counting goes on and nothing is reported.
        if (n == 1 && report != null) report.accept(reason);
    }

    /** How often this reason has come up. */
    public int countOf(String reason) { return counts.getOrDefault(reason, 0); }

    /** Problems of every reason together. */
    public int total() {
        int total = 0;
        for (int n : counts.values()) total += n;
        return total;
    }

    /**
     * An unmodifiable copy: later counts do not change it.
     */
    public Map<String, Integer> counts() { return Map.copyOf(counts); }
}
