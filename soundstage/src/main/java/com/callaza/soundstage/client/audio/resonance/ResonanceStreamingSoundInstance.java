/*
 * Adapts a streaming speaker sound so the Resonance audio library can read its directional
 * behaviour. The static create method builds the instance from the speaker's and the receiver's
 * block positions and passes it through the inherited initialize step. The getters then turn the
 * inherited acoustics and facing snapshot into Resonance's pattern, its facing record and the beam
 * figures. Carrying the speaker in a pocket overrides both the pattern and the directivity, so a
 * carried speaker radiates evenly whatever its acoustics are set to.
 */
package com.callaza.soundstage.client.audio.resonance;

import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.client.audio.ClientSpeaker;
import com.callaza.soundstage.client.audio.StreamingSoundInstance;
import com.callaza.soundstage.core.SpeakerAcoustics;

import dev.callaza.resonance.api.DirectionalSound;
import dev.callaza.resonance.api.Facing;
import dev.callaza.resonance.api.RadiationPattern;
import dev.callaza.resonance.api.SelfTimedSound;

import net.minecraft.core.BlockPos;

/**
 * A {@link StreamingSoundInstance} that also publishes the speaker's directivity to
 * Resonance as a {@link DirectionalSound} ({@link RadiationPattern} and {@link Facing})
 * and a {@link SelfTimedSound}.
 *
 * <p>This class links Resonance's API ({@code dev.callaza.resonance.api}).
 */
public class ResonanceStreamingSoundInstance extends StreamingSoundInstance implements DirectionalSound, SelfTimedSound {

    /** Builds a streaming instance for {@code speaker}→{@code receiver}. */
    public static StreamingSoundInstance create(ClientSpeaker speaker, ClientAudioReceiver receiver) {
        // The constructor takes only the two positions, so the instance is handed to initialize,
        // and create returns that result typed as the base class.
        return initialize(new ResonanceStreamingSoundInstance(speaker.pos(), receiver.receiverPos), speaker, receiver);
    }

    protected ResonanceStreamingSoundInstance(BlockPos pos, BlockPos receiverPos) {
        super(pos, receiverPos);
    }

    /** This instance never owns a cone. */
    @Override
    public boolean ownsCone() {
        return false;
    }

    /** The speaker's dispersion as Resonance's emission shape; carried ones radiate omnidirectionally. */
    public RadiationPattern radiationPattern() {
        // This is checked before the acoustics are read, so a pocketed speaker yields
        // OMNIDIRECTIONAL whatever dispersion it was set to.
        if (isCarriedInPocket()) return RadiationPattern.OMNIDIRECTIONAL;
        return radiationPattern(getAcoustics().getDispersion());
    }

    /** Maps a speaker dispersion onto Resonance's matching emission shape. */
    public static RadiationPattern radiationPattern(SpeakerAcoustics.Dispersion dispersion) {
        // The switch expression has no default, so adding a Dispersion constant without a case
        // here stops compilation rather than falling through silently.
        return switch (dispersion) {
            case CARDIOID -> RadiationPattern.CARDIOID;
            case BIDIRECTIONAL -> RadiationPattern.BIDIRECTIONAL;
            case CONE -> RadiationPattern.CONE;
            case OMNIDIRECTIONAL -> RadiationPattern.OMNIDIRECTIONAL;
        };
    }

    /** The speaker's facing as Resonance's record. */
    public Facing facing() {
        return facing(facingSnapshot());
    }

    public static Facing facing(StreamingSoundInstance.FacingVector v) {
        // The three components are copied one to one with no normalisation, so the vector's length
        // is whatever the snapshot held.
        return new Facing(v.x(), v.y(), v.z());
    }

    /**
     * How strongly the beam follows the speaker's facing; zero while the speaker is
     * carried in a pocket.
     */
    public double directivity() {
        // A pocketed speaker gets 0.0, matching the omnidirectional pattern above, so it is not
        // beamed whatever directivity its acoustics hold.
        return isCarriedInPocket() ? 0.0 : getAcoustics().getDirectivity();
    }

    /** Half-angle of the beam, in degrees. */
    public double beamHalfAngleDegrees() {
        // Unlike the pattern and the directivity, this value is not overridden when the speaker is
        // carried; the stored angle is still reported while directivity is zero.
        return getAcoustics().getBeamAngle();
    }

    /** The speaker's aperture radius, in metres. */
    public double apertureRadiusMetres() {
        return getAcoustics().getApertureRadiusMetres();
    }

}
