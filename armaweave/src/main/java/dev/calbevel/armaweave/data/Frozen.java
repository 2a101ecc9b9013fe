/*
 * Implemented by FrozenCell, FrozenList and FrozenMap; Hash.of uses their hash() directly.
 */
package dev.calbevel.armaweave.data;

/// A frozen value with a 64-bit content hash.
public interface Frozen extends Data {
    long hash();
}
