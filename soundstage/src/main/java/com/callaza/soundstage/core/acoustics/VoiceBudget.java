/*
 * Decides each tick which speakers sound within a fixed budget by changing each speaker's voiced,
 * fadeTicks and challengeTicks fields in place. choose runs fixed stages in order: release
 * advances fades, drops voices that left reach and counts each receiver's non-fading voices; rank
 * lists the unvoiced eligible speakers loudest first; guarantee covers receivers left without a
 * voice; fill spends free slots; challenge lets a much louder speaker displace the quietest voice
 * once the budget is full. The stages share the scratch arrays, and voice and fade keep voicesOf
 * current so that later stages in the same tick see earlier changes. The scratch state is reused
 * between calls, so calls must not overlap.
 */
package com.callaza.soundstage.core.acoustics;

/**
 * The voice budget: which speakers are sounding right now, decided every tick. Speakers already
 * voiced are kept; an unvoiced speaker takes a slot only when it is heard clearly louder than a
 * current voice for long enough.
 */
public final class VoiceBudget {

    /**
     * Supplies the fade length, the steal margin and tick count, and the level threshold used by
     * guarantee.
     */
    private final VoiceRules rules;
    /** Scratch: ordering of the speakers under consideration, loudest first. */
    private int[] order = new int[0];
    /** Scratch: how many non-fading voiced speakers each receiver owns. */
    private int[] voicesOf = new int[0];
    /** Scratch: receivers with an eligible speaker but no non-fading voiced speaker. */
    private boolean[] lacking = new boolean[0];

    public VoiceBudget(VoiceRules rules) {
        this.rules = rules;
    }

    /**
     * Decide this tick's set in place: run each speaker's fade, then, per receiver and budget,
     * pick the loudest speakers.
     *
     * @param speakers      the planned speakers, all of them
     * @param speakerCount  how many {@code speakers} entries to consider
     * @param nonReceivers  per receiver, whether its speakers are kept from being newly voiced
     * @param unbudgeted    per receiver, whether its speakers stay eligible even out of reach
     * @param receiverCount how many receiver ids there are
     * @param budget        how many voices may sound at once
     */
    public void choose(AcousticsPlanner.Speaker[] speakers, int speakerCount, boolean[] nonReceivers,
                       boolean[] unbudgeted, int receiverCount, int budget) {
        // ensure must run first, because every later stage indexes the scratch arrays by speaker
        // position or receiver id.
        ensure(speakerCount, receiverCount);
        int voiced = release(speakers, speakerCount, unbudgeted, receiverCount);
        int candidates = rank(speakers, speakerCount, nonReceivers, unbudgeted);
        voiced = guarantee(speakers, speakerCount, candidates, receiverCount, voiced, budget);
        voiced = fill(speakers, candidates, voiced, budget);
        // After fill, voiced can stay below budget only if every candidate was voiced, so a
        // challenge is needed only when the budget is full.
        if (voiced >= budget) {
            challenge(speakers, speakerCount, candidates);
        }
    }

    /**
     * Grows only, at least doubling the old size: with 8 entries and 9 speakers the new size is
     * 16. Old contents are dropped because each tick rewrites them.
     */
    private void ensure(int speakerCount, int receiverCount) {
        if (order.length < speakerCount) {
            order = new int[Math.max(speakerCount, order.length * 2)];
        }
        if (voicesOf.length < receiverCount) {
            int size = Math.max(receiverCount, voicesOf.length * 2);
            voicesOf = new int[size];
            lacking = new boolean[size];
        }
    }

    /**
     * Advance fades and silence voiced speakers that left reach, so a speaker you long since left
     * stops sounding even if no new one arrives to steal its slot. Counts each receiver's voices to
     * gate guarantees, and flags the receivers with an eligible speaker that no voice covers.
     * Returns how many speakers are voiced.
     */
    private int release(AcousticsPlanner.Speaker[] speakers, int speakerCount, boolean[] unbudgeted,
                        int receiverCount) {
        // The arrays may be longer than receiverCount and still hold last tick's values, so the
        // used range is cleared first.
        for (int r = 0; r < receiverCount; r++) {
            voicesOf[r] = 0;
            lacking[r] = false;
        }
        int voiced = 0;
        for (int i = 0; i < speakerCount; i++) {
            AcousticsPlanner.Speaker s = speakers[i];
            // A speaker whose fade reaches zero on this tick goes silent: fadeTicks 1 becomes 0
            // and voiced becomes false.
            if (s.fadeTicks > 0 && --s.fadeTicks == 0) {
                s.voiced = false;
            }
            // Only non-fading voices are dropped for leaving reach, and a fading voice finishes
            // its fade. Receivers marked unbudgeted keep their voices even out of reach.
            if (s.voiced && s.fadeTicks == 0 && !s.inReach && !unbudgeted[s.receiver]) {
                s.voiced = false;
            }
            // Fading voices still sound and fill a budget slot, so they count toward voiced. They
            // are left out of voicesOf, so a receiver whose only voice is fading can be lacking.
            if (s.voiced) {
                voiced++;
                if (s.fadeTicks == 0) {
                    voicesOf[s.receiver]++;
                }
            }
        }
        for (int i = 0; i < speakerCount; i++) {
            AcousticsPlanner.Speaker s = speakers[i];
            if (!s.voiced && (s.inReach || unbudgeted[s.receiver]) && voicesOf[s.receiver] == 0) {
                lacking[s.receiver] = true;
            }
        }
        return voiced;
    }

    /** Rank loudest-first the eligible speakers not already voiced; all others lose their challenge streak. */
    private int rank(AcousticsPlanner.Speaker[] speakers, int speakerCount, boolean[] nonReceivers,
                     boolean[] unbudgeted) {
        int candidates = 0;
        for (int i = 0; i < speakerCount; i++) {
            AcousticsPlanner.Speaker s = speakers[i];
            // Voiced speakers, speakers out of reach on budgeted receivers, and speakers of
            // nonReceivers are never candidates, so a lacking nonReceiver never gets a guaranteed
            // slot.
            if (s.voiced || (!s.inReach && !unbudgeted[s.receiver]) || nonReceivers[s.receiver]) {
                s.challengeTicks = 0;
                continue;
            }
            order[candidates++] = i;
        }
        // Shell sort by heard level, descending.
        for (int gap = candidates / 2; gap > 0; gap /= 2) {
            for (int i = gap; i < candidates; i++) {
                int held = order[i];
                float level = speakers[held].heard;
                int j = i;
                while (j >= gap && speakers[order[j - gap]].heard < level) {
                    order[j] = order[j - gap];
                    j -= gap;
                }
                order[j] = held;
            }
        }
        return candidates;
    }

    /**
     * Give the loudest assured candidate of every lacking receiver a slot before the budget
     * otherwise fills; when the budget is full, fade the weakest spare voice instead. Voices already
     * fading count as slots being freed for such needs.
     */
    private int guarantee(AcousticsPlanner.Speaker[] speakers, int speakerCount, int candidates,
                          int receiverCount, int voiced, int budget) {
        // These voices are slots that will free up once their fades end.
        int fading = 0;
        for (int i = 0; i < speakerCount; i++) {
            if (speakers[i].voiced && speakers[i].fadeTicks > 0) {
                fading++;
            }
        }
        for (int c = 0; c < candidates; c++) {
            AcousticsPlanner.Speaker s = speakers[order[c]];
            // Because order is loudest first and lacking is cleared at the first match, each
            // receiver gets at most one guaranteed candidate, its loudest one that passes
            // rules.assures.
            if (!lacking[s.receiver] || s.voiced || !rules.assures(s.heard)) {
                continue;
            }
            lacking[s.receiver] = false;
            if (voiced < budget) {
                voice(s);
                voiced++;
                continue;
            }
            // Budget full: free a slot from a receiver that owns at least two voices, unless a fade already covers it.
            if (fading-- <= 0) {
                // Passing -1 limits victims to receivers that own at least two non-fading voices,
                // so no receiver loses its last voice here.
                AcousticsPlanner.Speaker victim = quietestVoiced(speakers, speakerCount, -1);
                if (victim != null) {
                    fade(victim);
                }
            }
        }
        return voiced;
    }

    /** Fill free budget loudest candidate first, regardless of receiver needs. */
    private int fill(AcousticsPlanner.Speaker[] speakers, int candidates, int voiced, int budget) {
        // Runs after guarantee, so guaranteed voices already count against the budget.
        for (int c = 0; c < candidates && voiced < budget; c++) {
            AcousticsPlanner.Speaker s = speakers[order[c]];
            if (!s.voiced) {
                voice(s);
                voiced++;
            }
        }
        return voiced;
    }

    /**
     * Settle a contest: the loudest unvoiced candidate against the quietest voice it may take. The
     * candidate must be heard at least the steal margin louder for the configured number of
     * consecutive ticks before the voice fades; otherwise its streak restarts.
     */
    private void challenge(AcousticsPlanner.Speaker[] speakers, int speakerCount, int candidates) {
        // The first unvoiced entry in order is the loudest, so it becomes the challenger and only
        // its streak can grow.
        AcousticsPlanner.Speaker challenger = null;
        for (int c = 0; c < candidates; c++) {
            AcousticsPlanner.Speaker s = speakers[order[c]];
            if (s.voiced) {
                continue;
            }
            if (challenger == null) {
                challenger = s;
            } else {
                s.challengeTicks = 0; // not the loudest one, streak broken
            }
        }
        if (challenger == null) {
            return;
        }
        // Besides receivers with two or more voices, the challenger may also take the last voice
        // of its own receiver.
        AcousticsPlanner.Speaker victim = quietestVoiced(speakers, speakerCount, challenger.receiver);
        // With a 3 dB margin and a victim at -20, a challenger at -18 fails because -18 < -17 and
        // its streak resets; a challenger at -16 passes.
        if (victim == null || challenger.heard < victim.heard + rules.stealMarginDb()) {
            challenger.challengeTicks = 0;
            return;
        }
        // With stealTicks 3 the victim is faded on the third qualifying tick in a row: the streak
        // goes 1, 2, then 3, which is not below 3.
        if (++challenger.challengeTicks < rules.stealTicks()) {
            return;
        }
        // The challenger is not voiced here. It competes for the freed slot on a later tick, after
        // the fade ends.
        challenger.challengeTicks = 0;
        fade(victim);
    }

    /**
     * The quietest voiced, non-fading speaker whose receiver keeps another voice or is
     * {@code sameReceiver}, or {@code null} if none exists.
     *
     * @param sameReceiver
     *         a receiver whose last voice may also be taken; -1 for none
     */
    private AcousticsPlanner.Speaker quietestVoiced(AcousticsPlanner.Speaker[] speakers, int speakerCount,
                                                    int sameReceiver) {
        AcousticsPlanner.Speaker quietest = null;
        for (int i = 0; i < speakerCount; i++) {
            AcousticsPlanner.Speaker s = speakers[i];
            // Voices that are already fading are skipped, so no voice is faded twice and its
            // receiver's count is never lowered twice.
            if (s.voiced && s.fadeTicks <= 0
                    && (voicesOf[s.receiver] >= 2 || s.receiver == sameReceiver)
                    && (quietest == null || s.heard < quietest.heard)) {
                quietest = s;
            }
        }
        return quietest;
    }

    private void voice(AcousticsPlanner.Speaker s) {
        s.voiced = true;
        s.fadeTicks = 0;
        s.challengeTicks = 0;
        // Counted at once so that quietestVoiced, called later in the same tick, sees the new
        // voice.
        voicesOf[s.receiver]++;
    }

    private void fade(AcousticsPlanner.Speaker s) {
        // voiced stays true, so the speaker keeps sounding and keeps its budget slot until release
        // counts fadeTicks down to zero.
        s.fadeTicks = rules.fadeTicks();
        voicesOf[s.receiver]--;
    }
}
