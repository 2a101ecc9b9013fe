/*
 * Caches values by key in a LinkedHashMap kept in access order, and stamps each entry with the
 * caller's time when it is created or read. trim and dropIdle walk from the least recently
 * accessed end and stop at the first entry used too recently, calling dropped for each entry
 * removed; clear calls dropped for every entry. Times are whatever the caller passes as now, and
 * they are compared by subtraction.
 */
package com.callaza.soundstage.core.video;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.ToLongFunction;

/**
 * The entries that have been used recently enough, bounded by weight as well as by age.
 *
 * <p>Entries are kept in order of use, so the least recently used are released first.
 *
 * @param <K> the key
 * @param <V> the entry
 */
public final class RecentlyUsed<K, V> {

    private static final class Entry<V> {
        final V value;
        long usedAt;

        Entry(V value) {
            this.value = value;
        }
    }

    /**
     * The true third argument keeps access order: a hit in get or computeIfAbsent moves the key to
     * the end, so iteration starts at the least recently used.
     */
    private final LinkedHashMap<K, Entry<V>> entries = new LinkedHashMap<>(16, 0.75F, true);
    private final long limit;
    private final ToLongFunction<V> weight;
    private final BiConsumer<K, V> dropped;

    /**
     * @param limit the most the whole may weigh
     * @param weight what an entry weighs
     * @param dropped called for an entry that is released
     */
    public RecentlyUsed(long limit, ToLongFunction<V> weight, BiConsumer<K, V> dropped) {
        this.limit = limit;
        this.weight = weight;
        this.dropped = dropped;
    }

    public V use(K key, Function<K, V> create, long now) {
        // A new entry is made only when the key is absent, and create is not called for a key
        // already present; weight is not checked here, only in trim.
        Entry<V> entry = entries.computeIfAbsent(key, k -> new Entry<>(create.apply(k)));
        entry.usedAt = now;
        return entry.value;
    }

    public V get(K key, long now) {
        Entry<V> entry = entries.get(key);
        if (entry == null) {
            return null;
        }
        entry.usedAt = now;
        return entry.value;
    }

    /**
     * Releases the least recently used entries while the whole weighs more than the limit, stopping
     * at one used within the window.
     *
     * @param now when
     * @param recent the most recent, in nanoseconds, that may be let go at all
     * @return whether the whole fits
     */
    public boolean trim(long now, long recent) {
        // The weight is summed afresh on each call, so values whose weight changes are measured as
        // they are now.
        long total = 0;
        for (Entry<V> entry : entries.values()) {
            total += weight.applyAsLong(entry.value);
        }
        Iterator<Map.Entry<K, Entry<V>>> it = entries.entrySet().iterator();
        while (total > limit && it.hasNext()) {
            Map.Entry<K, Entry<V>> eldest = it.next();
            // Stops at the first entry used within recent instead of skipping past it, so the
            // whole can stay over the limit, and trim then returns false.
            if (now - eldest.getValue().usedAt <= recent) {
                break;
            }
            total -= weight.applyAsLong(eldest.getValue().value);
            // Removed through the iterator before dropped runs, so dropped sees the entry already
            // gone.
            it.remove();
            dropped.accept(eldest.getKey(), eldest.getValue().value);
        }
        return total <= limit;
    }

    /** Releases what has been idle for longer, in nanoseconds, than {@code idle}. */
    public void dropIdle(long now, long idle) {
        Iterator<Map.Entry<K, Entry<V>>> it = entries.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<K, Entry<V>> eldest = it.next();
            // The same early stop as trim; an entry idle for exactly idle is kept.
            if (now - eldest.getValue().usedAt <= idle) {
                break;
            }
            it.remove();
            dropped.accept(eldest.getKey(), eldest.getValue().value);
        }
    }

    /** Releases everything. */
    public void clear() {
        for (Map.Entry<K, Entry<V>> entry : entries.entrySet()) {
            dropped.accept(entry.getKey(), entry.getValue().value);
        }
        entries.clear();
    }

    public int size() {
        return entries.size();
    }

    public boolean contains(K key) {
        // containsKey does not change the access order, so a check does not count as a use.
        return entries.containsKey(key);
    }
}
