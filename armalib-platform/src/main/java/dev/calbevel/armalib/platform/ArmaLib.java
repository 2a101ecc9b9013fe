/*
 * Names the platform library and holds its logger.
 */
package dev.calbevel.armalib.platform;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ArmaLib's platform layer: events, networking, registration and permissions over the loader.
 */
public final class ArmaLib {

    /** The mod id of the platform library. */
    public static final String MOD_ID = "armalib_platform";

    /** The logger of the platform library. */
    public static final Logger LOGGER = LoggerFactory.getLogger("ArmaLib");

    private ArmaLib() {
    }
}
