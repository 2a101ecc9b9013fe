/*
 * Holds the owner id "soundstage" and joins paths under it, so id("volume") gives
 * "soundstage/volume".
 */
package com.callaza.soundstage.config;

/** The ArmaConfig owner id of Soundstage's settings. */
public final class SettingIds {
    public static final String SPEC = "soundstage";

    private SettingIds() {
    }

    public static String id(String path) {
        return SPEC + "/" + path;
    }
}
