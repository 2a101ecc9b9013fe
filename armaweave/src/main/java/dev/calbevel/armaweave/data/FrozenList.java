/*
 * Wraps an object array as a read-only list and hashes its contents once at construction. of()
 * copies the list and checks every element, whereas ofTrusted() takes the caller's array as is;
 * both return the shared EMPTY for zero items. equals uses the stored hash to reject mismatches
 * quickly.
 */
package dev.calbevel.armaweave.data;

import java.util.AbstractList;
import java.util.List;
import java.util.RandomAccess;

/// Immutable list, with the value hash computed once.
public final class FrozenList extends AbstractList<Object> implements RandomAccess, Frozen {
    public static final FrozenList EMPTY = new FrozenList(new Object[0]);

    private final Object[] items;
    private final long hash;

    private FrozenList(Object[] items) {
        this.items = items;
        // The hash is seeded with the length and depends on element order, so [a, b] and [b, a]
        // hash differently.
        long h = Hash.mix(20, items.length);
        for (Object o : items) h = Hash.mix(h, Hash.of(o));
        this.hash = h;
    }

    public static FrozenList of(List<?> values) {
        if (values.isEmpty()) return EMPTY;
        Object[] copy = values.toArray();
        for (Object o : copy) Crossing.require(o);
        return new FrozenList(copy);
    }

    /**
     * The array is not copied; changing it afterwards would leave the stored hash stale.
     */
    public static FrozenList ofTrusted(Object[] copy) {
        return copy.length == 0 ? EMPTY : new FrozenList(copy);
    }

    @Override public Object get(int index) { return items[index]; }
    @Override public int size() { return items.length; }
    @Override public long hash() { return hash; }

    @Override
    public boolean equals(Object o) {
        // Differing hashes reject at once; equal hashes still fall through to the
        // element-by-element list comparison.
        if (o instanceof FrozenList f && f.hash != hash) return false;
        return super.equals(o);
    }

    /**
     * Follows the List contract, so it matches hashCode of other lists with the same elements.
     */
    @Override public int hashCode() { return super.hashCode(); }
}
