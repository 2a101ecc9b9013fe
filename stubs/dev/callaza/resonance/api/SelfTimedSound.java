/*
 * Stand-in for the Resonance spatial-audio mod's API (dev.callaza.resonance.api), which no registry
 * serves: marks a sound that times its own playback (Soundstage's streams start in sync by
 * themselves), so the spatialiser leaves its timing alone. ResonanceStreamingSoundInstance
 * implements it and calls nothing on it.
 */
package dev.callaza.resonance.api;

/** A sound that schedules its own start and pacing. */
public interface SelfTimedSound {
}
