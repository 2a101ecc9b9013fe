/*
 * Identifies a receiver by dimension name and integer block coordinates, with record equality over
 * all four. A null dimension fails construction.
 */
package com.callaza.soundstage.api.receiver;

import java.util.Objects;

/**
 * Stable identity of a receiver: its dimension and block position.
 */
public record ReceiverKey(String dimension, int x, int y, int z) {

    public ReceiverKey {
        Objects.requireNonNull(dimension, "dimension");
    }

    @Override
    public String toString() {
        return dimension + " " + x + " " + y + " " + z;
    }
}
