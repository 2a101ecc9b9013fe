/*
 * Each tick, works out the subtitle language and, while connected, sends it to the server when it
 * differs from the value last sent successfully. clear() forgets that value, so the next world is
 * sent it again.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.network.SubtitleLanguageC2SPacket;

import dev.calbevel.armalib.platform.client.ClientNetwork;

import java.util.Locale;

import net.minecraft.client.Minecraft;

/**
 * Sends the language a player reads subtitles in to the server whenever it changes.
 *
 * <p>That is the game's language, unless the settings override it.</p>
 */
public final class SubtitleLanguage {

    /**
     * Null until the first successful send. Since equals(null) is false, the first connected tick
     * always sends.
     */
    private static String told;

    private SubtitleLanguage() {}

    /** The game's selected language, lower-cased. */
    public static String gameLanguage() {
        return Minecraft.getInstance().getLanguageManager().getSelected().toLowerCase(Locale.ROOT);
    }

    /** The language captions are fetched in: the settings override, unless the player set none. */
    public static String preferred() {
        String chosen = SoundstageAppearance.subtitleLanguage();
        // A blank or missing override falls back to the game language. For example, a game
        // language of "EN_us" becomes "en_us".
        return (chosen == null || chosen.isBlank()) ? gameLanguage() : chosen;
    }

    /** Ticks. Sends only across a real change, not the same value over again. */
    public static void tick() {
        // Without a connection nothing is sent and told stays as it was.
        if (Minecraft.getInstance().getConnection() == null) {
            return;
        }
        String now = preferred();
        if (now.equals(told)) return;
        // Remembered only once the packet was sent, so a failed send is retried.
        if (ClientNetwork.sendToServer(new SubtitleLanguageC2SPacket(now))) told = now;
    }

    /** Forget what was sent, so the next world is told all over again. */
    public static void clear() {
        told = null;
    }
}
