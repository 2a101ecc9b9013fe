/*
 * Stand-in for the Resonance spatial-audio mod's API (dev.callaza.resonance.api), which no registry
 * serves: the emission shapes ResonanceStreamingSoundInstance maps a speaker's dispersion onto.
 */
package dev.callaza.resonance.api;

/** How a DirectionalSound radiates around its facing. */
public enum RadiationPattern {
    OMNIDIRECTIONAL,
    CARDIOID,
    BIDIRECTIONAL,
    CONE
}
