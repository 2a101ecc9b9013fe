/*
 * Counts hook applications and logs a single info line once a thousand have passed without the
 * cache ever answering. After one cache hit, or after the report, counting stops.
 */
package dev.calbevel.armalib.render.impl;

import dev.calbevel.armalib.render.ArmaRender;

/**
 * Tracks whether ArmaLib's own sampler location cache is used. If the hook
 * keeps being applied without the cache ever answering, another mod handles
 * the lookup, and that is reported once.
 */
public final class SamplerLocations {

    /** Applies the hook counts before it reports. */
    static final int APPLIES_BEFORE_REPORT = 1000;

    private static boolean cached;
    private static boolean reported;
    private static int applies;

    private SamplerLocations() {}

    /**
     * A sampler was answered from our own cache.
     */
    public static void cached() {
        cached = true;
    }

    /**
     * One application was handled by the hook.
     */
    public static void applied() {
        // Short-circuiting means applies only increments while neither flag is set, so it stops
        // growing once either flag is set; the 1000th application triggers the report.
        if (cached || reported || ++applies < APPLIES_BEFORE_REPORT) {
            return;
        }
        reported = true;
        ArmaRender.LOGGER.info("Another mod handles how shaders find their textures,"
                + " so ArmaLib's own cache for it is unused");
    }
}
