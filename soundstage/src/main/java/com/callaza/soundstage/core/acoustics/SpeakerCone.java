package com.callaza.soundstage.core.acoustics;

/**
 * A speaker's emission cone: inner and outer angles in degrees, and the gains
 * applied outside the outer angle.
 */
public record SpeakerCone(float inner, float outer, float outerGain, float outerGainHf) {

    /** A full-sphere cone with no outer attenuation. */
    public static final SpeakerCone OMNI = new SpeakerCone(360, 360, 1, 1);
}
