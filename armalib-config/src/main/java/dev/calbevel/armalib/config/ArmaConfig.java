/*
 * Guards the one-time startup of the config library. init registers the server-side config sync
 * and the operator-settings handlers, and initClient registers the client sync. Each runs its work
 * at most once per process.
 */
package dev.calbevel.armalib.config;

import dev.calbevel.armalib.config.client.ConfigClientSync;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Entry point of ArmaLib Config: the library that stores its own configs in AON.
 */
public final class ArmaConfig {

    /** The mod identifier. The networking channels publish under {@code "armalib_config:..."}. */
    public static final String MOD_ID = "armalib_config";

    /** The logger of this library. */
    public static final Logger LOGGER = LoggerFactory.getLogger("ArmaLib Config");

    /**
     * Both flags are read and written only inside the synchronized methods, which lock the class,
     * so concurrent callers always see each other's writes.
     */
    private static boolean initialised;

    private static boolean clientInitialised;

    private ArmaConfig() {}

    /**
     * Registers the network channels and hooks this side needs. Safe to call from several libraries:
     * only the first call does the work.
     */
    public static synchronized void init() {
        if (initialised) {
            return;
        }
        // The flag is set before the sub-inits run, so if one of them throws, a later call returns
        // at once instead of running them again.
        initialised = true;
        ConfigSync.init();
        OperatorSettings.init();
    }

    /**
     * The client half of {@link #init()}: sets up the client side of the config sync. Only the first
     * call does the work.
     */
    public static synchronized void initClient() {
        if (clientInitialised) {
            return;
        }
        clientInitialised = true;
        ConfigClientSync.init();
    }
}
