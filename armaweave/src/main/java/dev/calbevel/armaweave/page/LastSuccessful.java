/*
 * Collects the attempt each Instance was placed with and, on record, writes each one into that
 * instance's lastOption. An entry whose instance has lost its anchored box is set to null and
 * removed; the other entries stay and are written again on the next record.
 */
package dev.calbevel.armaweave.page;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Remembers the anchoring attempt each instance was last placed with and
 * commits it to the instance's {@code lastOption}.
 */
final class LastSuccessful {

    /** Keyed by instance identity. */
    private final Map<Instance, Anchoring.Attempt> chosen = new IdentityHashMap<>();

    /** Notes the attempt an instance was placed with; a later call replaces it. */
    void placed(Instance in, Anchoring.Attempt at) {
        chosen.put(in, at);
    }

    /**
     * Commits every noted attempt to its instance's {@code lastOption}. An
     * instance whose box is gone or no longer anchored gets null and is
     * forgotten.
     */
    void record() {
        chosen.entrySet().removeIf(e -> {
            Instance in = e.getKey();
            boolean gone = in.box == null || in.box.anchorCtx == null;
            in.lastOption = gone ? null : e.getValue();
            return gone;
        });
    }
}
