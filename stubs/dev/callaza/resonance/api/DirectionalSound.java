/*
 * Stand-in for the Resonance spatial-audio mod's API (dev.callaza.resonance.api), which no registry
 * serves: a sound that tells the spatialiser how it radiates. Written from Soundstage's
 * ResonanceStreamingSoundInstance, the one class that implements it.
 */
package dev.callaza.resonance.api;

/** A sound whose loudness depends on the listener's direction from its facing. */
public interface DirectionalSound {

    /** The emission shape. */
    RadiationPattern radiationPattern();

    /** The direction the sound faces. */
    Facing facing();

    /** How strongly the beam follows the facing, 0 for none. */
    double directivity();

    /** Half-angle of the beam, in degrees. */
    double beamHalfAngleDegrees();

    /** The radiating aperture's radius, in metres. */
    double apertureRadiusMetres();
}
