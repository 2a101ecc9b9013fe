/*
 * Records an action call on a layer, passing its arguments through FrozenList.of.
 */
package dev.calbevel.armaweave.data;

import java.util.List;

/// A call of a named action on a layer; the arguments are frozen.
public record ActionCall(int layer, String action, List<Object> args) implements Data {
    public ActionCall {
        args = FrozenList.of(args);
    }
}
