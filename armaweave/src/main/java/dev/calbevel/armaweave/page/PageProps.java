/*
 * Reads properties of host values for page code, passing through only values that Crossing.isData
 * accepts. A frozen-cell target is read through its value; get also unwraps a frozen-cell result,
 * while cell keeps it. Anything that is not data is reported through Strict.violation and read as
 * null.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.bind.Props;
import dev.calbevel.armaweave.data.Crossing;
import dev.calbevel.armaweave.data.FrozenCell;
import dev.calbevel.armaweave.data.Strict;

/**
 * Page-facing property reads of host values. Reading from a value that is
 * not data, or reading a property whose value is not data, is reported as
 * a strict violation and answers null.
 */
public final class PageProps {
    private PageProps() {}

    /** The page-facing read of a property; a frozen cell is unwrapped to its value. */
    public static Object get(Object target, String name) {
        Object found = cell(target, name);
        return found instanceof FrozenCell cell ? cell.value() : found;
    }

    /** Reads a property, keeping a frozen cell as a cell. */
    public static Object cell(Object target, String name) {
        if (target instanceof FrozenCell cell)
            target = cell.value();
        // A null target, or a cell holding null, reads as null without a violation.
        if (target == null)
            return null;
        if (!Crossing.isData(target)) {
            Strict.violation("page read", "'" + name + "' was read from a "
                    + target.getClass().getName() + ", which is not data");
            return null;
        }
        Object found = Props.get(target, name);
        if (!Crossing.isData(found)) {
            Strict.violation("page read", "'" + name + "' of a " + target.getClass().getSimpleName()
                    + " is a " + found.getClass().getName() + ", which is not data");
            return null;
        }
        return found;
    }
}
