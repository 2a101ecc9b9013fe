/*
 * Static screen state shared by the station screens. HiveRequests empties the typed fields here
 * after a successful send. version moves only on text writes and clear(), never on page or palette
 * changes, and clear() keeps the current palette.
 */
package com.callaza.soundstage.hive365.client;

/** The TV screen state: the page each receiver is showing, the typed artist, title and message,
 *  and the current palette. {@link #version} moves whenever a typed field changes. */
public final class HiveTvState {
    /** More receivers than this and the page map restarts; pages then fall back to Listen. */
    private static final int MAX = 64;
    private static final java.util.Map<net.minecraft.core.BlockPos, String> PAGES = new java.util.HashMap<>();
    private static String artist = "";
    private static String title = "";
    private static String message = "";
    private static com.callaza.soundstage.core.hive365.StationPalette.Tokens tokens
            = com.callaza.soundstage.core.hive365.StationPalette.HIVE_NIGHT;
    private static long version;

    private HiveTvState() {}

    public static String page(net.minecraft.core.BlockPos receiverPos) {
        // A receiver never set, or one dropped when the map restarted, shows the listen page.
        return PAGES.getOrDefault(receiverPos, "listen");
    }

    public static void page(net.minecraft.core.BlockPos receiverPos, String page) {
        // Rather than evicting one entry, a 65th distinct receiver wipes all stored pages and then
        // stores itself. Updating a receiver already stored never clears the map.
        if (PAGES.size() >= MAX && !PAGES.containsKey(receiverPos)) {
            PAGES.clear();
        }
        // immutable() keeps the map key from changing if the caller reuses a mutable position.
        PAGES.put(receiverPos.immutable(), page);
    }

    public static String artist() {
        return artist;
    }

    public static String title() {
        return title;
    }

    public static String message() {
        return message;
    }

    public static void artist(String value) {
        // Every write bumps version, even when the value is unchanged.
        artist = value;
        version++;
    }

    public static void title(String value) {
        title = value;
        version++;
    }

    public static void message(String value) {
        message = value;
        version++;
    }

    public static long version() {
        return version;
    }

    public static com.callaza.soundstage.core.hive365.StationPalette.Tokens tokens() {
        return tokens;
    }

    /** Null keeps the current palette. */
    public static void tokens(com.callaza.soundstage.core.hive365.StationPalette.Tokens value) {
        if (value != null) {
            tokens = value;
        }
    }

    /** Resets the pages and typed fields so they do not survive into the next world. */
    public static void clear() {
        PAGES.clear();
        artist = "";
        title = "";
        message = "";
        version++;
    }
}
