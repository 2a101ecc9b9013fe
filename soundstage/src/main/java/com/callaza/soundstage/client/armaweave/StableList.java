/*
 * Caches a frozen copy of a list so that repeated calls with equal contents return the identical
 * object. It starts from a frozen empty list.
 */
package com.callaza.soundstage.client.armaweave;

import dev.calbevel.armaweave.data.FrozenList;

import java.util.List;

/** One list and the frozen copy most recently built from it, matched by value: a list equal
 *  to the last one hands back the same frozen copy instead of a new one. */
public final class StableList<T> {

    private List<T> last = frozen(List.of());

    public List<T> of(List<T> items) {
        if (!items.equals(last)) last = frozen(items);
        return last;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> frozen(List<T> items) { return (List<T>) (List<?>) FrozenList.of(items); }
}
