package dev.calbevel.armalib.platform.impl;

/**
 * Read access to a player's client language.
 */
public interface PlayerLanguage {

    /** The player's language code. */
    String armalib$language();
}
