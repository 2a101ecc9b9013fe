/*
 * Holds the voice-budget parameters and derives values from them: the slot count left after the
 * game's reservation, whether a heard level earns a guaranteed slot, and the gain of a fading
 * voice.
 */
package com.callaza.soundstage.core.acoustics;

/**
 * The parameters of the voice budget: how many streaming channels the engine draws from,
 * how many are reserved for the game, and the rules under which one speaker may take
 * another's slot.
 */
public record VoiceRules(int streamingPool, int reservedForGame, int stealTicks, float stealMarginDb,
                         int fadeTicks, float guaranteeDb) {

    /** The voiced budget for the current streaming pool, never below 1: something always plays. */
    public int slots() {
        return slotsFor(streamingPool);
    }

    /** The voiced budget for a given streaming pool. */
    public int slotsFor(int streamingPool) {
        // A pool of 32 with 8 reserved gives 24 slots; a pool of 4 with 8 reserved gives -4, which
        // is raised to 1.
        return Math.max(1, streamingPool - reservedForGame);
    }

    /** Whether a receiver-heard level is strong enough to be guaranteed a slot. */
    public boolean assures(double heardDb) {
        return heardDb >= guaranteeDb;
    }

    /** The amplitude gain of a fading-out voice: full while not fading, ramping down over the fade. */
    public float fadeGain(AcousticsPlanner.Speaker s) {
        // With fadeTicks 4, a speaker at 4 plays at 4/5 = 0.8 and at 1 plays at 0.2. The +1 keeps
        // the first fade tick below full gain and avoids dividing by zero when fadeTicks is 0.
        return s.fadeTicks > 0 ? (float) s.fadeTicks / (fadeTicks + 1) : 1f;
    }
}
