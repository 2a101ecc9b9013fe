/*
 * Joins Invocable and Data into one type, with no members of its own.
 */
package dev.calbevel.armaweave.data;

import dev.calbevel.armaweave.bind.Invocable;

public interface PureFunction extends Invocable, Data {}
