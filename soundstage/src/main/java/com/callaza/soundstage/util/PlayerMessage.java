/*
 * Turns a PlayerText, given either as an object or as an encoded string, into a chat component for
 * a given reader locale. Components are then handed to the platform's Players helper. The
 * overloads without a locale fall back to English.
 */
package com.callaza.soundstage.util;

import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.core.video.SubtitleChoice;

import dev.calbevel.armalib.platform.Players;

import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.entity.player.Player;

/** Renders {@link PlayerText} as components and delivers them to a player's chat or
 *  action bar, skipping a null player. */
public final class PlayerMessage {

    /** Translation key for the locked message. */
    public static final String LOCKED = "chat.soundstage.locked";

    /** Translation key for the shared "not allowed" refusal. */
    public static final String NOT_ALLOWED = "chat.soundstage.refused.not_allowed";

    private PlayerMessage() {}

    /** As {@link #of(PlayerText, Locale)} in English. */
    public static MutableComponent of(PlayerText message) {
        return of(message, Locale.ENGLISH);
    }

    /** A component rendering the message for {@code reader}. Literal messages become
     *  literal text; otherwise each arg is rendered as a nested translatable message,
     *  as a subtitle language name for {@code reader} (or the raw code when unknown),
     *  or passed through as-is. */
    public static MutableComponent of(PlayerText message, Locale reader) {
        // Literal messages skip translation and argument resolution entirely.
        if (message.isLiteral()) return Component.literal(message.words());
        Object[] resolved = new Object[message.args().size()];
        for (int i = 0; i < resolved.length; i++) {
            String arg = message.args().get(i);
            // Each argument is tested as a nested message first, then as a language code. A nested
            // message wins if both match, and anything else is passed on as the plain string.
            PlayerText nested = PlayerText.nestedIn(arg);
            String language = PlayerText.languageIn(arg);
            if (nested != null) {
                // Only one level is resolved: the nested message's own args are handed to
                // translatable as raw strings.
                resolved[i] = Component.translatable(nested.key(), nested.args().toArray());
            } else if (language != null) {
                String name = SubtitleChoice.languageName(language, reader);
                // Falls back to the code itself when SubtitleChoice has no name for it in the
                // reader's locale, so the placeholder is never filled with null.
                resolved[i] = name == null ? language : name;
            } else {
                resolved[i] = arg;
            }
        }
        return Component.translatable(message.key(), resolved);
    }

    /** As {@link #of(PlayerText)} over an encoded string. */
    public static MutableComponent decoded(String encoded) {
        return of(PlayerText.decode(encoded));
    }

    /** As {@link #decoded(String)} in {@code reader}'s language. */
    public static MutableComponent decoded(String encoded, Locale reader) {
        return of(PlayerText.decode(encoded), reader);
    }

    /** Shows {@code message} on {@code player}'s action bar, or does nothing for a null player. */
    public static void actionBar(Player player, Component message) {
        // The null check lets callers forward a possibly missing player without guarding it
        // themselves.
        if (player != null) Players.actionBar(player, message);
    }

    /** Posts {@code message} to {@code player}'s chat, or does nothing for a null player. */
    public static void chat(Player player, Component message) {
        if (player != null) Players.chat(player, message);
    }
}
