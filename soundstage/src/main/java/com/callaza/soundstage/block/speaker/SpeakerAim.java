/*
 * Computes a speaker's pitch from the kind's base pitch for its mount plus a tilt, clamped, and
 * for a hanging kind adds the aim of the chosen section; with a null kind the base is 0 and no
 * section aim is added.
 */
package com.callaza.soundstage.block.speaker;

import net.minecraft.util.Mth;

/**
 * The pitch of a speaker's hinged box.
 */
public final class SpeakerAim {

    private SpeakerAim() {
    }

    /** The hinge pitch: the kind's base pitch for the mount plus the tilt, clamped. */
    public static float hingePitch(SpeakerKind kind, SpeakerMount mount, float tilt) {
        float base = kind != null ? kind.basePitch(mount) : 0f;
        // Example: a base of -10 with a tilt of -100 gives -110, clamped to -105.
        return Mth.clamp(base + tilt, -105f, 85f);
    }

    /** The hinge pitch plus, for a hanging kind, the aim of the section at {@code hangIndex}. */
    public static float facePitch(SpeakerKind kind, SpeakerMount mount, float tilt,
                                  int hangIndex) {
        float hinge = hingePitch(kind, mount, tilt);
        // Added after the clamp, so a hanging speaker can go past it: -105 plus section 1's -3.75
        // gives -108.75.
        return kind != null && kind.run().hangs()
            ? hinge + LineArrayHang.sectionAimDegrees(hangIndex)
            : hinge;
    }
}
