/*
 * Pushes spatial properties onto an OpenAL source, writing only the groups that differ from what
 * the source last held and that the context's capabilities and the caller's cone ownership permit.
 * write compares next with last and calls apply, which writes inside a deferred-update batch when
 * possible. held then rebuilds the properties the source really holds after a partial write. When
 * that result is passed back as last, groups that were not written still differ from next and are
 * tried again.
 */
package com.callaza.soundstage.engine;

import com.callaza.soundstage.core.acoustics.SourceProperties;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.AL11;
import org.lwjgl.openal.EXTEfx;
import org.lwjgl.openal.EXTSourceRadius;
import org.lwjgl.openal.SOFTDeferredUpdates;

/**
 * Writes {@link SourceProperties} onto an OpenAL source, sparsely: only the groups (falloff, radius, cone, cone HF)
 * that changed and that the context and caller allow are written. The AL error flag is drained after writing.
 */
public final class SourceWriter {

    private SourceWriter() {}

    // Group bits of a write
    private static final int FALLOFF = 1 << 0;
    private static final int RADIUS = 1 << 1;
    private static final int CONE = 1 << 2;
    private static final int CONE_HF = 1 << 3;
    private static final int ALL = FALLOFF | RADIUS | CONE | CONE_HF;

    /**
     * Applies {@code next} over {@code last} and returns the state the source now holds: {@code next} where every group
     * went through, otherwise {@code last} (or the vanilla state) with only the written groups taken from {@code next}.
     */
    public static SourceProperties write(
            int source,
            SourceProperties next,
            SourceProperties last,
            EngineCaps caps,
            boolean ownsCone) {
        // Equal inputs need no AL call. equals is called on next because last may be null on a
        // first write.
        if (next.equals(last)) return last;

        // Nothing that changed can be written.
        if (last != null && (~unchanged(next, last) & writable(caps, ownsCone)) == 0) return last;

        int done = apply(source, next, last, caps, ownsCone);
        // Drains any error the writes raised, so it is not reported against a later, unrelated AL
        // call.
        AL10.alGetError();
        if (done == ALL) return next;
        // Without a last state, groups that were not written are taken from the vanilla properties
        // for next's range.
        SourceProperties base = last != null ? last : SourceProperties.vanilla(next.range());
        return held(base, next, done);
    }

    /**
     * Turns off air absorption on the source when EFX is available, and drains the error flag.
     */
    public static void noAirAbsorption(int source, EngineCaps caps) {
        if (!caps.efx()) return;
        AL10.alSourcef(source, EXTEfx.AL_AIR_ABSORPTION_FACTOR, 0f);
        AL10.alGetError();
    }

    /**
     * Writes every changed, writable group and returns the bits of the groups the source now holds. Writes are batched
     * with deferred updates when supported and not already deferred.
     */
    private static int apply(int source, SourceProperties next, SourceProperties last, EngineCaps caps, boolean ownsCone) {
        // Groups that are already equal start as done, so they count toward ALL without being
        // written.
        int done = unchanged(next, last);
        int writable = writable(caps, ownsCone);
        // A batch starts only when none is already open, so a batch the caller opened is neither
        // nested nor ended early by the finally block.
        boolean defer = caps.deferredUpdates() && !AL10.alGetBoolean(SOFTDeferredUpdates.AL_DEFERRED_UPDATES_SOFT);
        if (defer) {
            SOFTDeferredUpdates.alDeferUpdatesSOFT();
        }

        try {
            if ((done & FALLOFF) == 0 && (writable & FALLOFF) != 0) {
                // Falloff counts as done only when writeFalloff reports a write, because it can
                // refuse depending on the source's distance model; the other groups count as soon
                // as they are written.
                if (writeFalloff(source, next)) done |= FALLOFF;
            }
            if ((done & RADIUS) == 0 && (writable & RADIUS) != 0) {
                AL10.alSourcef(source, EXTSourceRadius.AL_SOURCE_RADIUS, next.radius());
                done |= RADIUS;
            }
            if ((done & CONE) == 0 && (writable & CONE) != 0) {
                writeCone(source, next);
                done |= CONE;
            }
            if ((done & CONE_HF) == 0 && (writable & CONE_HF) != 0) {
                AL10.alSourcef(source, EXTEfx.AL_CONE_OUTER_GAINHF, next.coneOuterGainHf());
                done |= CONE_HF;
            }
            return done;
        } finally {
            // Processing in finally applies the batch even if a write throws, so the context is
            // not left deferring.
            if (defer) {
                SOFTDeferredUpdates.alProcessUpdatesSOFT();
            }
        }
    }

    /** The groups this context and caller may write. */
    private static int writable(EngineCaps caps, boolean ownsCone) {
        // The cone needs the caller to own it, and its HF gain needs EFX as well. Example: EFX and
        // radius present, no distance-model extension, ownsCone true gives RADIUS, CONE and
        // CONE_HF.
        return (caps.sourceDistanceModel() ? FALLOFF : 0)
                | (caps.sourceRadius() ? RADIUS : 0)
                | (ownsCone ? CONE : 0)
                | (ownsCone && caps.efx() ? CONE_HF : 0);
    }

    /** The groups that are the same in {@code next} and {@code last}. */
    private static int unchanged(SourceProperties next, SourceProperties last) {
        return (next.sameFalloff(last) ? FALLOFF : 0)
                | (next.sameRadius(last) ? RADIUS : 0)
                | (next.sameCone(last) ? CONE : 0)
                | (next.sameConeHf(last) ? CONE_HF : 0);
    }

    /**
     * Writes the falloff only when the source's distance model is linear or exponent-clamped; an exponent falloff
     * switches the source to the exponent-clamped model, any other only updates the range on a linear source.
     */
    private static boolean writeFalloff(int source, SourceProperties next) {
        int held = AL10.alGetSourcei(source, AL10.AL_DISTANCE_MODEL);
        // A source under any other distance model is left alone, and the group stays unwritten.
        if (held != AL11.AL_LINEAR_DISTANCE && held != AL11.AL_EXPONENT_DISTANCE_CLAMPED) return false;

        if (next.falloff() != SourceProperties.Falloff.EXPONENT) {
            // A non-exponent falloff on an exponent-clamped source is refused rather than switched
            // back to linear.
            if (held == AL11.AL_LINEAR_DISTANCE) {
                AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, next.range());
                return true;
            }
            return false;
        }
        AL10.alSourcef(source, AL10.AL_REFERENCE_DISTANCE, next.referenceDistance());
        AL10.alSourcef(source, AL10.AL_ROLLOFF_FACTOR, next.exponent());
        AL10.alSourcef(source, AL10.AL_MAX_DISTANCE, next.range());
        // The model is switched last, after the reference, rolloff and maximum distance are in
        // place.
        AL10.alSourcei(source, AL10.AL_DISTANCE_MODEL, AL11.AL_EXPONENT_DISTANCE_CLAMPED);
        return true;
    }

    private static void writeCone(int source, SourceProperties next) {
        AL10.alSource3f(source, AL10.AL_DIRECTION, next.dirX(), next.dirY(), next.dirZ());
        AL10.alSourcef(source, AL10.AL_CONE_INNER_ANGLE, next.coneInner());
        AL10.alSourcef(source, AL10.AL_CONE_OUTER_ANGLE, next.coneOuter());
        AL10.alSourcef(source, AL10.AL_CONE_OUTER_GAIN, next.coneOuterGain());
    }

    /**
     * The state a {@link #apply partial write} leaves behind: the written groups from {@code next}, the rest from
     * {@code base}.
     */
    private static SourceProperties held(SourceProperties base, SourceProperties next, int done) {
        boolean falloff = (done & FALLOFF) != 0;
        boolean radius = (done & RADIUS) != 0;
        boolean cone = (done & CONE) != 0;
        boolean hf = (done & CONE_HF) != 0;
        // The four falloff fields move together, as do the six cone fields, so no group is ever
        // half taken from next.
        return new SourceProperties(
                falloff ? next.falloff() : base.falloff(),
                falloff ? next.range() : base.range(),
                falloff ? next.referenceDistance() : base.referenceDistance(),
                falloff ? next.exponent() : base.exponent(),
                radius ? next.radius() : base.radius(),
                cone ? next.dirX() : base.dirX(),
                cone ? next.dirY() : base.dirY(),
                cone ? next.dirZ() : base.dirZ(),
                cone ? next.coneInner() : base.coneInner(),
                cone ? next.coneOuter() : base.coneOuter(),
                cone ? next.coneOuterGain() : base.coneOuterGain(),
                hf ? next.coneOuterGainHf() : base.coneOuterGainHf());
    }
}
