/*
 * Maps each element, compared by identity, to either one value stored directly or a private Many
 * list once a second distinct value arrives; add, remove and every reader branch on which of the
 * two forms is held. A list never keeps duplicates and collapses back to a bare value when only
 * one item is left, so a Many always holds at least two items.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;

/** Element to values, several values per element held as a list. */
final class ByElement<T> {
    /**
     * Values here are either a bare T or a Many, never both for one key; identity keys keep equal
     * but distinct elements apart.
     */
    private final Map<Element, Object> map = new IdentityHashMap<>();

    @SuppressWarnings("unchecked")
    T get(Element key) {
        Object held = map.get(key);
        // With several values this returns the earliest one still held.
        return held instanceof Many<?> many ? (T) many.items.get(0) : (T) held;
    }

    @SuppressWarnings("unchecked")
    T first(Element key, BiPredicate<T, T> before) {
        Object held = map.get(key);
        if (!(held instanceof Many<?>)) return (T) held;
        T best = null;
        for (T item : ((Many<T>) held).items) {
            // before(item, best) true means item wins, so on a tie the earlier item stays.
            if (best == null || before.test(item, best)) best = item;
        }
        return best;
    }

    @SuppressWarnings("unchecked")
    void add(Element key, T value) {
        Object held = map.get(key);
        if (held == null) {
            map.put(key, value);
        } else if (held instanceof Many<?> many) {
            Many<T> list = (Many<T>) many;
            // A value already in the list is ignored.
            if (!list.items.contains(value)) list.items.add(value);
        } else if (!held.equals(value)) {
            Many<T> list = new Many<>();
            list.items.add((T) held);
            list.items.add(value);
            map.put(key, list);
        }
    }

    @SuppressWarnings("unchecked")
    void remove(Element key, T value) {
        Object held = map.get(key);
        if (value.equals(held)) {
            map.remove(key);
        } else if (held instanceof Many<?> many) {
            Many<T> list = (Many<T>) many;
            list.items.removeIf(value::equals);
            // Example: [a, b] minus a leaves b stored bare again.
            if (list.items.size() == 1) map.put(key, list.items.get(0));
        }
    }

    @SuppressWarnings("unchecked")
    List<T> values(Element key) {
        Object held = map.get(key);
        // For a list the backing list itself is returned, so changes to it change the map.
        return held instanceof Many<?> many ? (List<T>) many.items
                : held == null ? List.of() : List.of((T) held);
    }

    void clear() { map.clear(); }

    Set<Element> keys() { return map.keySet(); }

    private static final class Many<T> {
        final List<T> items = new ArrayList<>(2);
    }
}
