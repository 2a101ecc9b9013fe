/*
 * Exposes the engine's phase timers by name instead of by index, as a static front for Phases that
 * cannot be instantiated. get finds a name's position in Phases.NAMES and reads that index, so it
 * relies on the order of NAMES matching the timer indices.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.Phases;

import java.util.List;
import java.util.Map;

/**
 * Access to the engine's phase timers, by the names in {@code Phases.NAMES}.
 */
public final class PhaseTimes {

    private PhaseTimes() {
    }

    /** Whether this build records phase timings. */
    public static boolean enabled() {
        return Phases.ON;
    }

    /** The phase names, in order. */
    public static List<String> names() {
        return List.of(Phases.NAMES);
    }

    /** The reading of the phase named {@code name}, or {@code 0} if there is no such phase. */
    public static long get(final String name) {
        // A linear search; a null or unknown name matches nothing and returns 0, which looks the
        // same as a phase whose reading is 0.
        for (int i = 0; i < Phases.NAMES.length; i++) {
            if (Phases.NAMES[i].equals(name)) {
                return Phases.get(i);
            }
        }
        return 0L;
    }

    /** The whole-build readings, as {@code Phases} reports them. */
    public static Map<String, Long> wholeBuilds() {
        return Phases.wholeBuilds();
    }
}
