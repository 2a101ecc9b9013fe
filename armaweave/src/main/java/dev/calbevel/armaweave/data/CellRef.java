/*
 * Identifies a cell by its integer id; its hash mixes the id.
 */
package dev.calbevel.armaweave.data;

/// A handle to a cell by its id.
public record CellRef(int id) implements Frozen {
    @Override

    public long hash() {
        return Hash.mix(10L, id);
    }
}
