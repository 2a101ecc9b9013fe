/*
 * Refers to a live value by id. sample is carried along but stays out of hash(), so refs with
 * equal ids hash alike.
 */
package dev.calbevel.armaweave.data;

/**
 * A reference by id; only the id takes part in the hash.
 */
public record LiveRef(int id, String sample) implements Frozen {
    public LiveRef(int id) { this(id, ""); }
    @Override public long hash() { return Hash.mix(11L, id); }
}
