/*
 * Owns treatment identity: each distinct Chain.Key gets one Chain with the next id, starting at 0.
 * Pair tables come from GroupCoherence.table and are cached, up to MAX_PAIRS, by an unordered pair
 * key. Chains are never dropped, so ids stay dense, while pair tables are evicted least recently
 * used first.
 */
package com.callaza.soundstage.core.acoustics.model;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The chains of distinct treatments, and one table per pair of them, built once
 * and kept up to a fixed number of pairs.
 */
public final class ChainTables {
    private final GroupCoherence law;
    private final Propagation propagation;
    private final Map<Chain.Key, Chain> chains = new HashMap<>();

    /** Pair tables kept before the least recently asked one is dropped. */
    private static final int MAX_PAIRS = 128;

    /** Access-ordered, so eviction drops the least recently asked pair. */
    private final Map<Long, double[]> pairs =
            new LinkedHashMap<Long, double[]>(16, 0.75f, true) {
                // Runs after each put; with access order on, get also refreshes a pair, so the
                // entry dropped is the one asked for longest ago.
                @Override protected boolean removeEldestEntry(Map.Entry<Long, double[]> eldest) {
                    return size() > MAX_PAIRS;
                }
            };
    private int nextId;

    public ChainTables(GroupCoherence law, Propagation propagation) {
        this.law = law;
        this.propagation = propagation;
    }

    public GroupCoherence law() {
        return law;
    }

    /** The single owner of treatment identity; ids are dense within here. */
    public Chain chain(Part p) {
        Chain.Key key = Chain.Key.of(p);
        Chain chain = chains.get(key);
        if (chain == null) {
            // Ids follow creation order, so the first distinct treatment is 0, the next 1, and so
            // on.
            chain = new Chain(key, nextId++, law.programme(),
                    propagation.ground(), propagation.air());
            chains.put(key, chain);
        }
        return chain;
    }

    /** One table per unordered pair, built with the lower-id chain first. */
    double[] table(Chain a, Chain b) {
        Chain first = a.id() <= b.id() ? a : b;
        Chain second = first == a ? b : a;
        // Packs the lower id into the high 32 bits: ids 2 and 5 in either order give (2 << 32) |
        // 5. Ids are never negative, so the OR does not sign-extend.
        long key = (long) first.id() << 32 | second.id();
        double[] table = pairs.get(key);
        if (table == null) {
            table = law.table(first, second);
            pairs.put(key, table);
        }
        return table;
    }

    public int pairCount() {
        return pairs.size();
    }

    /** Bytes held by the pair tables' values. */
    public long pairBytes() {
        long bytes = 0;
        // Eight bytes per double, summed as long so large totals do not overflow int.
        for (double[] table : pairs.values()) bytes += 8L * table.length;
        return bytes;
    }
}
