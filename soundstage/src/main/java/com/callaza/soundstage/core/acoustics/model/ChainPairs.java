/*
 * A reusable set of chains and their ordered pairs. Chains are added first, with add returning
 * each chain's position. pair then fetches every pair's table from ChainTables and computes its
 * in-step moments. After that, moments and at read pairs by position. Indices are i * count + j,
 * so pair must run after the last add.
 */
package com.callaza.soundstage.core.acoustics.model;

/**
 * Every pair of a set of chains, resolved once: their tables plus their in-step and
 * delayed moments, indexed by chain positions.
 */
public final class ChainPairs {
    private static final int DELAYS = 4;

    /**
     * Sized for four chains, so the pair arrays start at 4 * 4 = 16.
     */
    private Chain[] chains = new Chain[4];
    private double[][] tables = new double[16][];
    private double[] signs = new double[16];
    private double[][] inStep = new double[16][];
    private double[][][] delayed = new double[16][][];
    private double[][] delays = new double[16][];
    private int[] nextDelay = new int[16];
    private GroupCoherence law;
    private int count;

    public int count() {
        return count;
    }

    /** Resets without freeing; add() overwrites the slots it returns. */
    public void clear() {
        count = 0;
    }

    public int add(Chain chain) {
        // Matching is by reference, so adding the same Chain twice returns its first position.
        for (int i = 0; i < count; i++) if (chains[i] == chain) return i;
        if (count == chains.length) {
            // Doubles capacity; the old positions keep their chains.
            Chain[] grown = new Chain[2 * count];
            System.arraycopy(chains, 0, grown, 0, count);
            chains = grown;
        }
        chains[count] = chain;
        return count++;
    }

    /** Resolve every table and in-step moment set of this set's pairs. */
    public void pair(ChainTables all) {
        law = all.law();
        // The pair arrays are replaced only when too small; otherwise their slots are overwritten
        // below.
        if (tables.length < count * count) {
            tables = new double[count * count][];
            signs = new double[count * count];
            inStep = new double[count * count][];
            delayed = new double[count * count][][];
            delays = new double[count * count][];
            nextDelay = new int[count * count];
        }
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < count; j++) {
                int k = i * count + j;
                tables[k] = all.table(chains[i], chains[j]);
                // Tables are built with the lower id first, so an ordered pair taken the other way
                // reads them with sign -1.
                signs[k] = chains[i].id() <= chains[j].id() ? 1 : -1;
                inStep[k] = new double[24];
                law.moments(chains[i], chains[j], 0, inStep[k]);
                delayed[k] = new double[DELAYS][];
                delays[k] = new double[DELAYS];
                nextDelay[k] = 0;
            }
        }
    }

    /** A pair's moments at a path difference: the in-step set where the law places the
     *  delay below its range, else one of a few recently asked delays. */
    public double[] moments(int i, int j, double dr) {
        int k = i * count + j;
        // A negative position from the law means the in-step set applies, whatever the value of
        // dr.
        if (law.position(dr) < 0) return inStep[k];

        // Matches are by exact equality of dr.
        for (int d = 0; d < DELAYS; d++)
            if (delayed[k][d] != null && delays[k][d] == dr)
                return delayed[k][d];

        // Slots are replaced round robin: a fifth distinct delay overwrites the oldest. A caller
        // must not keep a returned array past four further distinct delays.
        int d = nextDelay[k];
        nextDelay[k] = (d + 1) % DELAYS;
        if (delayed[k][d] == null) delayed[k][d] = new double[24];
        delays[k][d] = dr;
        law.moments(chains[i], chains[j], dr, delayed[k][d]);
        return delayed[k][d];
    }

    /** The pair's table value, its sign flipped when dr is negative. */
    public double at(int i, int j, int band, double position, double dr) {
        int k = i * count + j;
        // A negative dr flips the pair's sign.
        return GroupCoherence.at(tables[k], band, position,
                dr < 0 ? -signs[k] : signs[k]);
    }
}
