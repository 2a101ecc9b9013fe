/*
 * Stand-in for the Resonance spatial-audio mod's API (dev.callaza.resonance.api), which no registry
 * serves: the direction a DirectionalSound faces, as ResonanceStreamingSoundInstance builds it.
 */
package dev.callaza.resonance.api;

/** A facing vector in world axes. */
public record Facing(double x, double y, double z) {
}
