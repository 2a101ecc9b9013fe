/*
 * Stores string keys and their values in parallel arrays, in the order the Builder received them,
 * along with an optional origin reference. One 64-bit hash is computed over all key/value pairs at
 * construction. Lookups go through at(), which scans the keys linearly for small maps and uses a
 * HashMap index for larger ones. The Builder checks each value before accepting it, and build()
 * fixes its contents into a new map.
 */
package dev.calbevel.armaweave.data;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

/// Immutable string-keyed map; equals compares the size first.
public final class FrozenMap extends AbstractMap<String, Object> implements Frozen {
    public static final FrozenMap EMPTY = new FrozenMap(new String[0], new Object[0], null);
    /**
     * Size threshold for the index: eight keys are scanned, nine or more are indexed.
     */
    private static final int SCAN = 8;

    private final String[] keys;
    private final Object[] values;
    private final Map<String, Integer> index;
    private final ObjectRef origin;
    private final long hash;

    private FrozenMap(String[] keys, Object[] values, ObjectRef origin) {
        this.keys = keys;
        this.values = values;
        this.origin = origin;
        long h = Hash.mix(21, keys.length);
        // Each step folds in a key hash and then its value hash, so the result depends on
        // insertion order.
        for (int i = 0; i < keys.length; i++) h = Hash.mix(Hash.mix(h, Hash.text(keys[i])), Hash.of(values[i]));
        this.hash = h;
        // Maps larger than SCAN get a hash index; smaller ones are scanned linearly.
        if (keys.length > SCAN) {
            Map<String, Integer> at = new HashMap<>(keys.length * 2);
            // With duplicate keys, the index keeps the last position while the linear scan finds
            // the first; size() counts every duplicate.
            for (int i = 0; i < keys.length; i++) at.put(keys[i], i);
            this.index = at;
        } else {
            this.index = null;
        }
    }

    public static Builder builder() { return new Builder(); }

    /// The object this map was built from, or null.
    public ObjectRef origin() { return origin; }

    @Override public long hash() { return hash; }

    /**
     * Returns the array position or -1. A null or non-String key finds nothing on either path.
     */
    private int at(Object key) {
        if (index != null) {
            Integer i = index.get(key);
            return i == null ? -1 : i;
        }
        for (int i = 0; i < keys.length; i++) if (keys[i].equals(key)) return i;
        return -1;
    }

    @Override
    public Object get(Object key) {
        int i = at(key);
        return i < 0 ? null : values[i];
    }

    @Override public boolean containsKey(Object key) { return at(key) >= 0; }
    @Override public int size() { return keys.length; }
    /**
     * Positional access without lookup; i runs from 0 to size() - 1 in insertion order.
     */
    public String key(int i) { return keys[i]; }
    public Object value(int i) { return values[i]; }

    @Override
    public Set<Entry<String, Object>> entrySet() {
        // A new view is built on each call; its entries are immutable and iterate in insertion
        // order.
        return new AbstractSet<>() {
            @Override
            public Iterator<Entry<String, Object>> iterator() {
                return new Iterator<>() {
                    private int i;
                    @Override public boolean hasNext() { return i < keys.length; }
                    @Override public Entry<String, Object> next() {
                        // Required by the Iterator contract once the keys are exhausted.
                        if (i >= keys.length) throw new NoSuchElementException();
                        int at = i++;
                        return new AbstractMap.SimpleImmutableEntry<>(keys[at], values[at]);
                    }
                };
            }

            @Override public int size() { return keys.length; }
        };
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof FrozenMap f && f.keys.length != keys.length) return false;
        return super.equals(o);
    }

    /**
     * Uses AbstractMap, the sum of entry hash codes, which stays consistent with equality to other
     * maps.
     */
    @Override public int hashCode() { return super.hashCode(); }

    public static final class Builder {
        private final List<String> keys = new ArrayList<>();
        private final List<Object> values = new ArrayList<>();

        /**
         * Only the value is checked; keys are not deduplicated here.
         */
        public Builder put(String key, Object value) {
            Crossing.require(value);
            keys.add(key);
            values.add(value);
            return this;
        }

        public FrozenMap build(ObjectRef origin) {
            // Snapshots the current lists into arrays, so puts after build() do not affect the
            // returned map.
            return new FrozenMap(keys.toArray(new String[0]), values.toArray(), origin);
        }
    }
}
