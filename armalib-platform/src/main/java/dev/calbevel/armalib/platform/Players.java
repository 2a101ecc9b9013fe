/*
 * Loader-neutral questions about a server player: the level it is in, its name, the language its
 * client reported, whether it hosts the game (only a client's own world has a host), and two ways
 * to show it a message.
 */
package dev.calbevel.armalib.platform;

import dev.calbevel.armalib.platform.impl.PlayerLanguage;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

/**
 * Server players.
 */
public final class Players {

    private Players() {
    }

    /** The level the player is in. */
    public static ServerLevel level(ServerPlayer player) {
        return player.level();
    }

    /** The player's name. */
    public static String name(ServerPlayer player) {
        return player.getScoreboardName();
    }

    /** The language code the player's client reported, or null before it has (or where no mixin adds it). */
    public static String language(ServerPlayer player) {
        return player instanceof PlayerLanguage language ? language.armalib$language() : null;
    }

    /** Whether the player hosts the game: the player of the client whose own world this server runs. */
    public static boolean isHost(ServerPlayer player) {
        if (!Platform.isClient()) {
            return false;
        }
        Minecraft client = Minecraft.getInstance();
        LocalPlayer local = client.player;
        return client.getSingleplayerServer() == player.getServer() && local != null && local.getUUID().equals(player.getUUID());
    }

    /** Shows {@code message} above the player's hotbar. */
    public static void actionBar(Player player, Component message) {
        player.displayClientMessage(message, true);
    }

    /** Posts {@code message} to the player's chat. */
    public static void chat(Player player, Component message) {
        player.displayClientMessage(message, false);
    }
}
