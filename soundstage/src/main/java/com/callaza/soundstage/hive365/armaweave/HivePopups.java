/*
 * Lets every station popup take its colours from the station page palette, using the night palette
 * when no tokens are given.
 */
package com.callaza.soundstage.hive365.armaweave;

import com.callaza.soundstage.core.hive365.StationPalette;

/**
 * Shared helpers for the station's popups.
 */
public final class HivePopups {
    private HivePopups() {}

    /**
     * The popup colours, from the same palette as the station page; without tokens the night
     * palette is used.
     */
    public static String colours(StationPalette.Tokens tokens) {
        return StationTvModel.colours(tokens == null ? StationPalette.HIVE_NIGHT : tokens);
    }
}
