/*
 * Reusable per-frame objects for batched draws, so a frame of draws allocates nothing once warm.
 * A pool by position hands out its objects in order of taking; a pool by turn keeps one list per
 * rotation (the normal matrix a draw carries), so a draw with the same turn gets the same object as
 * on the frame before. endFrame starts the next frame; a turn not taken in a frame is forgotten.
 */
package com.callaza.soundstage.core;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Per-frame object pools. */
public final class TurnPool<T> {

    private final Supplier<T> factory;
    private final boolean byTurn;
    private final Map<Turn, Taken<T>> turns = new HashMap<>();
    private final Taken<T> ordered = new Taken<>();

    private static final class Taken<T> {
        final List<T> objects = new ArrayList<>();
        int used;
    }

    /** A rotation as a key: the nine values of a normal matrix. */
    private record Turn(List<Float> values) {
    }

    private TurnPool(Supplier<T> factory, boolean byTurn) {
        this.factory = factory;
        this.byTurn = byTurn;
    }

    /** A pool whose objects follow the turn they are taken for. */
    public static <T> TurnPool<T> byTurn(Supplier<T> factory) {
        return new TurnPool<>(factory, true);
    }

    /** A pool whose objects follow the order they are taken in. */
    public static <T> TurnPool<T> byPosition(Supplier<T> factory) {
        return new TurnPool<>(factory, false);
    }

    /** The next free object for a draw with this turn. */
    public T take(float[] turn) {
        Taken<T> taken = ordered;
        if (byTurn) {
            List<Float> values = new ArrayList<>(turn.length);
            for (float v : turn) values.add(v);
            taken = turns.computeIfAbsent(new Turn(values), k -> new Taken<>());
        }
        if (taken.used == taken.objects.size()) taken.objects.add(factory.get());
        return taken.objects.get(taken.used++);
    }

    /** Frees every object for the next frame and forgets the turns this frame did not take. */
    public void endFrame() {
        ordered.used = 0;
        turns.values().removeIf(t -> t.used == 0);
        for (Taken<T> t : turns.values()) t.used = 0;
    }
}
