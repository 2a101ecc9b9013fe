/*
 * Carries one bound value together with exactly one target, and the constructor checks both.
 */
package dev.calbevel.armaweave.data;

/// A value written through a binding, targeting either a [CellRef]
/// cell or the member `name` of an [ObjectRef] owner.
public record BindWrite(CellRef cell, ObjectRef owner, String name, Object value) implements Data {
    /// Exactly one of the two targets.
    public BindWrite {
        // Equal nullness means both targets or neither was given.
        if ((cell == null) == (owner == null)) {
            throw new IllegalArgumentException("a cell or an owner, not both");
        }
        // The value is only checked shallowly, so its contents are not inspected.
        Crossing.require(value);
    }

    /// A cell-targeted write.
    public BindWrite(CellRef cell, Object value) {
        this(cell, null, null, value);
    }
}
