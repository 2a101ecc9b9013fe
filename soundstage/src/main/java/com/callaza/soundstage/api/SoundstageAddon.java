/*
 * Contract an addon implements: an identifier, the minimum API version it needs, a register call
 * that receives a Registrar and the Side it runs on, and an optional reload that returns a
 * message.
 */
package com.callaza.soundstage.api;

/**
 * An addon, which registers what it provides on the side it runs on.
 */
public interface SoundstageAddon {

    /**
     * A stable identifier for the addon.
     *
     * @return a stable identifier
     */
    String id();

    /**
     * The minimum Soundstage API version this addon needs.
     *
     * @return a version, e.g. {@code "1"}
     */
    String minimumApi();

    /**
     * Registers onto whichever side this is running on.
     *
     * @param registrar what the addon registers with
     * @param side      which end it is running on
     */
    void register(Registrar registrar, Side side);

    /**
     * Reloads the addon.
     *
     * @return a message about the reload, empty by default
     */
    default String reload() {
        // The empty string means there is no message to report.
        return "";
    }
}
