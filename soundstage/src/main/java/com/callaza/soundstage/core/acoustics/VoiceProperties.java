/*
 * Passes source-property plans from the offering side to an executor. offer publishes a new plan
 * through a volatile field and reports whether it is the same plan, a change, or a change that
 * needs a rebuild. take hands each published plan out once, by checking it against the plan it
 * last returned.
 */
package com.callaza.soundstage.core.acoustics;

/**
 * The plan's per voice {@link SourceProperties}. The planner offers the plan fresh each tick;
 * this only asks the executor to recompute when the plan actually changed, so the usual case is
 * {@link Offer#SAME}, one local compare.
 */
public final class VoiceProperties {

    /** The outcome of an {@link #offer}. */
    public enum Offer {
        /** An identical plan, nothing to do. */
        SAME,
        /** A new plan, apply it. */
        CHANGED,
        /** A plan that leaves exponent falloff, the executor must be rebuilt. */
        RESTART
    }

    /** Volatile so the offering thread's same-reference test needs no lock. */
    private volatile SourceProperties current;

    /** The plan last taken, so one plan reaches the executor once. */
    private SourceProperties taken;

    public Offer offer(SourceProperties planned) {
        // One volatile read: an identical plan is the usual case.
        SourceProperties held = current;
        // Compares by reference: an equal but distinct plan counts as CHANGED, and a null offer
        // counts as no change.
        if (planned == null || planned == held) {
            return Offer.SAME;
        }
        // A RESTART is not stored, so current and take still hold the previous plan.
        if (held != null && turnsOff(planned, held)) {
            return Offer.RESTART;
        }
        current = planned;
        return Offer.CHANGED;
    }

    /** The plan the executor should next render. */
    public SourceProperties current() {
        return current;
    }

    /** The new plan not yet taken, each plan exactly once; {@code null} if already taken. */
    public SourceProperties take() {
        SourceProperties next = current;
        // taken is a plain field, unlike current, and is compared by reference to what was last
        // returned.
        if (next == taken) {
            return null;
        }
        taken = next;
        return next;
    }

    /** True only when the falloff changes away from exponent. */
    public static boolean turnsOff(SourceProperties next, SourceProperties held) {
        // Exponent to exponent, or any change starting from a non-exponent falloff, returns false.
        return held.falloff() == SourceProperties.Falloff.EXPONENT
                && next.falloff() != SourceProperties.Falloff.EXPONENT;
    }
}
