/*
 * Pairs a value with a CellRef; its hash combines a seed, the value hash and the ref hash.
 */
package dev.calbevel.armaweave.data;

public record FrozenCell(Object value, CellRef ref) implements Frozen {
    public FrozenCell { Crossing.require(value); }

    @Override
    public long hash() { return Hash.mix(Hash.mix(13, Hash.of(value)), ref.hash()); }
}
