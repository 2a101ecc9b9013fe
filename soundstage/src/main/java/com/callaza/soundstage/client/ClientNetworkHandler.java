/*
 * Decides on the client whether a server's sign-in request may open the sign-in screen. Commands
 * the player sends are handed to one shared OAuthPrompt with a System.nanoTime timestamp, and so
 * are sign-in clicks; leaving a server makes it forget them. A request or link is accepted only
 * for a verification address, and then only on a local server or when the prompt yields a request.
 * A refused request may leave a chat hint, and it is logged at debug level.
 */
package com.callaza.soundstage.client;

import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.core.OAuthPrompt;
import com.callaza.soundstage.network.OAuthRequestS2CPacket;
import com.callaza.soundstage.util.PlayerMessage;

import dev.calbevel.armalib.platform.client.event.ClientPlayerEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientNetworkHandler {

    // The sign-in screen opens only when the player asked for it, or in their own world.
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    private static final OAuthPrompt PROMPT = new OAuthPrompt();

    private static boolean refusalLogged;

    public static void init() {
        // Timestamps come from System.nanoTime, so they can only be compared with other nanoTime
        // readings taken in this process.
        ClientPlayerEvents.COMMAND_SENT.register(command -> PROMPT.commandSent(command, System.nanoTime()));
        ClientPlayerEvents.LEAVE.register(player -> PROMPT.forget());
    }

    public static void handleOAuthRequest(OAuthRequestS2CPacket packet) {
        boolean own = Minecraft.getInstance().isLocalServer();
        boolean verificationAddress = OAuthPrompt.isVerificationAddress(packet.getVerificationUrl());
        // Because of short-circuiting, PROMPT.take is called only for a verification address on a
        // server that is not local, so a local world never consults the prompt.
        if (verificationAddress && (own || PROMPT.take(System.nanoTime()))) {
            ArmaWeaveScreens.openOAuth(packet.getVerificationUrl(), packet.getUserCode());
            return;
        }
        // A refused verification address adds a chat hint every time; any other address adds no
        // hint.
        if (verificationAddress) hintTypeTheCommand();
        // The flag is never reset, so the debug line appears at most once per client run, however
        // many requests are refused.
        if (!refusalLogged) {
            refusalLogged = true;
            LOGGER.debug("Soundstage: a YouTube sign-in screen this player did not ask for was not opened");
        }
    }

    // The player clicked to sign in; remembered as a request.
    public static void signInClicked() { PROMPT.asked(System.nanoTime()); }

    // Accepts a sign-in link only for a verification address the player asked for.
    public static boolean acceptsSignIn(String rawUrl) {
        return OAuthPrompt.isVerificationAddress(rawUrl)
                && (Minecraft.getInstance().isLocalServer() || PROMPT.take(System.nanoTime()));
    }

    private static void hintTypeTheCommand() {
        Minecraft minecraft = Minecraft.getInstance();
        // Without a player there is no chat to write to, so the hint is dropped.
        if (minecraft.player == null) return;
        var hint = Component.translatable("chat.soundstage.oauth.type_it");
        PlayerMessage.chat(minecraft.player, hint);
    }

}
