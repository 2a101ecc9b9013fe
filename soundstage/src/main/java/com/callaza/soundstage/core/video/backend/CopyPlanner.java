/*
 * Turns encoder facts into copy plans: Plan.decide is given the pass-through decision, the source
 * and a Server built from the same facts on each call. A plan made before the facts settle is
 * marked as awaiting a check.
 */
package com.callaza.soundstage.core.video.backend;

import com.callaza.soundstage.core.video.Passthrough;

/**
 * Plans video copying from encoder facts. Plans made while the facts are not yet settled are marked as awaiting a
 * check.
 */
public final class CopyPlanner {

    private final EncoderFacts facts;

    public CopyPlanner(final EncoderFacts facts) {
        // A null facts argument is replaced, so facts is never null and every capability reads
        // false.
        this.facts = facts == null ? EncoderFacts.NONE : facts;
    }

    /** The encoder facts in use; {@link EncoderFacts#NONE} when none were given. */
    public EncoderFacts facts() {
        return facts;
    }

    /** The server's capabilities, built from the facts. */
    public Plan.Server server() {
        return new Plan.Server(facts);
    }

    /** Whether the facts are settled. */
    public boolean settled() {
        return facts.settled();
    }

    /** Decides a plan for the source; unsettled facts mark it as awaiting a check. */
    public Plan plan(final Passthrough.Decision pass, final Plan.Source source) {
        final var decision = Plan.decide(pass, source, server());
        // Settledness is read at each call, so the same planner can mark early plans and leave
        // later ones as decided.
        return settled() ? decision : decision.awaitingCheck();
    }
}
