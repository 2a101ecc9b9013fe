/*
 * Pairs whether packed libraries exist here with a readable platform name.
 */
package dev.calbevel.armalib.audio;

public record NativeSupport(boolean supported, String name) {
}
