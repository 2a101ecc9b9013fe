/*
 * Maps a fixed set of link ids to web addresses and opens them only through the UI's confirmation
 * step. An unknown id does nothing, and post links given from elsewhere pass only when they use
 * https.
 */
package com.callaza.soundstage.hive365.client;

import dev.calbevel.armalib.ui.UiLinks;

import java.net.URI;
import java.util.Map;

/** Opens the station's web links after the player confirms them. */
public final class HiveLinks {
    private static final Map<String, String> LINKS = Map.of("link-discord", "https://discord.gg/hive365",
            "link-dj",
            "https://docs.google.com/forms/d/e/1FAIpQLSf_8A-9uqbmu6G0HgfFJlR0sool9kNMBeI6H-dD9Y14mQx5vA/viewform",
            "link-ingame", "https://hive365.radio/downloads", "link-privacy",
            "https://hive365.radio/privacy");

    private HiveLinks() {}

    /**
     * True only for the four ids held in LINKS.
     */
    public static boolean has(String id) {
        return LINKS.containsKey(id);
    }

    public static void open(String id) {
        String url = LINKS.get(id);
        if (url != null) {
            UiLinks.confirm(URI.create(url));
        }
    }

    /** Opens an https track-post link exactly as given; any other scheme is ignored. */
    public static void openPost(String url) {
        // A null or non-https string is dropped. URI.create throws IllegalArgumentException on a
        // malformed address, and that exception is swallowed, so a bad post link simply opens
        // nothing.
        if (url != null && url.startsWith("https://")) {
            try {
                UiLinks.confirm(URI.create(url));
            } catch (IllegalArgumentException ignored) {}
        }
    }
}
