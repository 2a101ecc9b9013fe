/*
 * Builds the /soundstage command tree and carries out its operator subcommands status, reload and
 * oauth. The root opens to operators or to anyone who clears at least one add-on command's level,
 * while each built-in child repeats the operator check. Status turns live relays and the panel's
 * picture rows into receiver entries that VideoStatusLines renders as chat lines or cards. Reload
 * re-reads settings at once, then waits for the add-on reload and finishes on the server thread.
 * OAuth starts a sign-in whose listener reports back to the sender as it progresses.
 */
package com.callaza.soundstage.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.callaza.soundstage.addon.Addons;
import com.callaza.soundstage.api.Side;
import com.callaza.soundstage.audio.YoutubeAccount;
import com.callaza.soundstage.audio.media.MediaBrowseRequests;
import com.callaza.soundstage.audio.media.PanelStats;
import com.callaza.soundstage.audio.video.VideoRelay;
import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.core.video.NoPictureReason;
import com.callaza.soundstage.core.video.VideoStatusLines;
import com.callaza.soundstage.core.video.backend.ServerVideoStats;
import com.callaza.soundstage.network.OAuthRequestS2CPacket;
import com.callaza.soundstage.network.ServerSettingsRows;
import com.callaza.soundstage.util.PlayerMessage;

import dev.calbevel.armalib.platform.Operators;
import dev.calbevel.armalib.platform.network.Network;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class SoundstageCommand {

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher, CommandBuildContext context, Commands.CommandSelection selection) {
        // The root must also let add-on users through even though they fail the operator check, or
        // their commands under it would be unreachable; the operator-only children stay closed to
        // them.
        LiteralArgumentBuilder<CommandSourceStack> root = Commands.literal("soundstage")
            .requires(source -> Operators.requirement().test(source) || AddonCommands.anyAllowed(source))
            .then(Commands.literal("oauth").requires(Operators.requirement())
                .executes(ctx -> {
                    triggerOAuthFlow(ctx.getSource());
                    return 1;
                }))
            .then(Commands.literal("status").requires(Operators.requirement())
                .executes(ctx -> {
                    status(ctx.getSource());
                    return 1;
                }))
            .then(Commands.literal("reload").requires(Operators.requirement())
                .executes(ctx -> {
                    reload(ctx.getSource());
                    return 1;
                }));
        // Add-on commands ride along, gated per command by the level each one asked for.
        AddonCommands.addTo(root);
        // Add-on literals are attached before this call, so they register as part of the same
        // tree.
        dispatcher.register(root);
    }

    /**
     * {@code /soundstage status} - a quick read of the server's video work: the receivers
     * making video, what each is showing, and the players watching them.
     */
    public static void status(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // A player gets the lines in chat; otherwise they go to the command source.
        Consumer<Component> tell = player != null
            ? player::sendSystemMessage : source::sendSystemMessage;
        for (PlayerText line : videoStatus()) tell.accept(PlayerMessage.of(line));
    }

    /**
     * The server's current video work as {@code /soundstage status} describes it.
     */
    public static List<PlayerText> videoStatus() {
        return VideoStatusLines.lines(statusReceivers());
    }

    /** The same read as {@link #videoStatus()}, as structured cards. */
    public static List<VideoStatusLines.Card> videoCards() {
        return VideoStatusLines.cards(statusReceivers());
    }

    /**
     * One entry per live relay, built from the panel's picture rows and the players watching it.
     */
    private static List<VideoStatusLines.Receiver> statusReceivers() {
        // Picture rows are fetched once and looked up per relay; a relay without a row gets null,
        // which receiver reads as no panel row.
        var rows = PanelStats.picturesByReceiver();
        List<VideoStatusLines.Receiver> receivers = new ArrayList<>();
        // Only live relays are listed, so a row whose relay is not in live() never appears.
        for (VideoRelay relay : VideoRelay.live()) {
            List<VideoStatusLines.Player> viewers = new ArrayList<>();
            for (VideoRelay.Viewer viewer : relay.watchers()) {
                // Each viewer is recorded by UUID string, scoreboard name and capabilities.
                viewers.add(new VideoStatusLines.Player(
                    viewer.player().getUUID().toString(),
                    viewer.player().getScoreboardName(),
                    viewer.capabilities()));
            }
            receivers.add(receiver(relay, rows.get(relay), viewers));
        }
        return receivers;
    }

    /** One relay as its status entry reads, from its picture row or, without one, its passthrough state. */
    private static VideoStatusLines.Receiver receiver(
        VideoRelay relay,
        PanelStats.ReceiverPicture made,
        List<VideoStatusLines.Player> viewers
    ) {
        String position = relay.position().toShortString();
        // made, its row and the relay's last decision may each be null, and picture falls back to
        // an empty string so that the joins below never see null.
        var row = made == null ? null : made.row();
        var decision = relay.lastDecision();
        var passed = decision == null ? null : decision.passed();
        String picture = decision == null ? "" : decision.picture();
        // Without a picture row the relay reads as SENT only while it is passing through and its
        // last decision carries passed data; anything else reads as NONE.
        if (row == null) {
            if (relay.passing() && passed != null) {
                return new VideoStatusLines.Receiver(position, VideoStatusLines.Picture.SENT, "",
                    viewers, passed.cantShow(), passed.picture());
            }
            return new VideoStatusLines.Receiver(position, VideoStatusLines.Picture.NONE, "", viewers, 0, "");
        }
        // Held-out and waiting rows return before size or way are looked at.
        if (row.state() == ServerVideoStats.State.HELD_OUT) {
            return new VideoStatusLines.Receiver(position, VideoStatusLines.Picture.HELD, "held", viewers, 0, "");
        }
        if (row.state() == ServerVideoStats.State.WAITING) {
            // The reason is the row's translation key with its shared prefix removed, so
            // "gui.soundstage.page.decoders.reason_given_up" becomes "given_up", which reads as
            // SOUND_ONLY while every other reason stays WAITING.
            String reason = row.reason().replace("gui.soundstage.page.decoders.reason_", "");
            var kind = reason.equals("given_up")
                ? VideoStatusLines.Picture.SOUND_ONLY : VideoStatusLines.Picture.WAITING;
            return new VideoStatusLines.Receiver(position, kind, reason, viewers, 0, "");
        }
        // The size is shown only when both dimensions are positive: 1280 and 720 give "1280x720",
        // and a zero width gives "".
        String copied = row.width() > 0 && row.height() > 0
            ? row.width() + "x" + row.height() : "";
        // why reads "source" when the decision passed, the decision's own reason otherwise, and an
        // empty string without a decision.
        String why = decision == null ? "" : decision.pass() ? "source" : decision.why();
        // As a switch expression over the enum with no default, it must name every Way constant,
        // so adding a constant won't compile until it is handled here.
        return switch (row.way()) {
            // cantShow and picture come from the passed data and fall back to 0 and the decision's
            // picture when there is none.
            case PASSED_THROUGH -> new VideoStatusLines.Receiver(position, VideoStatusLines.Picture.SENT, "", viewers,
                passed == null ? 0 : passed.cantShow(),
                passed == null ? picture : passed.picture());
            case PROVIDER -> new VideoStatusLines.Receiver(position, VideoStatusLines.Picture.ADDON, "",
                viewers, 0, copied);
            // A picture P and a copied size of 640x360 give "P → 640x360"; if either is empty the
            // two are simply joined, which leaves whichever one is set.
            case PROCESSOR, CARD -> new VideoStatusLines.Receiver(position, row.way() == ServerVideoStats.Way.CARD
                ? VideoStatusLines.Picture.CARD : VideoStatusLines.Picture.PROCESSOR,
                why, viewers, 0, !picture.isEmpty() && !copied.isEmpty()
                    ? picture + " → " + copied : picture + copied);
            // made is non-null here because row was read from it. A NONE reason reads as no
            // picture at all, and any other becomes "unmade_" plus the lowercased enum name, using
            // Locale.ROOT so the text doesn't change with the server's locale.
            case SOUND_ONLY -> made.noPicture() == NoPictureReason.NONE
                ? new VideoStatusLines.Receiver(position, VideoStatusLines.Picture.NONE, "", viewers, 0, "")
                : new VideoStatusLines.Receiver(position, VideoStatusLines.Picture.SOUND_ONLY,
                "unmade_" + made.noPicture().name().toLowerCase(Locale.ROOT), viewers, 0, picture);
        };
    }

    /**
     * {@code /soundstage reload} - re-reads the server settings file, reloads the add-ons and
     * refreshes any open media browsers.
     */
    public static void reload(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // A player gets the lines in chat; otherwise they go to the command source.
        Consumer<Component> tell = player != null
            ? player::sendSystemMessage : source::sendSystemMessage;
        MinecraftServer server = source.getServer();
        // The settings file is re-read synchronously, and its result lines are sent before the
        // add-on reload begins.
        for (var line : ServerSettingsRows.reloadFile(server, source.getTextName())) {
            tell.accept(PlayerMessage.of(line));
        }
        // Sent before the add-on reload starts, so the sender sees progress at once.
        tell.accept(Component.translatable("chat.soundstage.reload.addons"));
        // The reload completes asynchronously; the results are handled on the game thread.
        Addons.reload(Side.SERVER)
            .thenAccept(lines -> server.execute(() -> {
                // Settings rows are refreshed after every completed reload, even when no add-ons
                // report a line.
                ServerSettingsRows.refresh();
                // The early return also skips the media browser refresh when there are no add-on
                // lines.
                if (lines.isEmpty()) {
                    tell.accept(Component.translatable("chat.soundstage.reload.no_addons"));
                    return;
                }
                for (String line : lines) {
                    tell.accept(Component.translatable("chat.soundstage.reload.addon_line", line));
                }
                // Refresh media browsers that are open.
                int refreshed = MediaBrowseRequests.refreshOpen(server);
                // A count of one picks the singular key, and zero sends nothing.
                if (refreshed > 0) {
                    tell.accept(Component.translatable(refreshed == 1 ? "chat.soundstage.reload.refreshed_one"
                        : "chat.soundstage.reload.refreshed", refreshed));
                }
            }));
    }

    /**
     * The nil UUID, used as the signer's id when the command comes from the console.
     */
    private static final UUID CONSOLE = new UUID(0L, 0L);

    /**
     * Starts a YouTube sign-in. A calling player's client is sent the address and code in a
     * packet; for the console, or when the packet can't be sent, they go to chat instead.
     */
    public static void triggerOAuthFlow(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        // Replies go to the sender only: a player in chat, otherwise the command source.
        Consumer<Component> send = player != null
            ? player::sendSystemMessage : source::sendSystemMessage;
        // startSignIn returns null once the sign-in has started and an outcome key when it
        // refuses; the listener can be called later, so player and send are captured for those
        // callbacks.
        String refused = YoutubeAccount.startSignIn(
            player != null ? player.getUUID() : CONSOLE,
            source.getServer(),
            new YoutubeAccount.SignInListener() {
                @Override
                public void shown(YoutubeAccount.SignIn signIn) {
                    // The || short-circuits, so the console never reaches sendToPlayer and goes
                    // straight to the chat line.
                    if (player == null
                            || !Network.sendToPlayer(player, new OAuthRequestS2CPacket(
                            signIn.address(), signIn.code()))) {
                        send.accept(Component.translatable(
                            "chat.soundstage.oauth.go_to", signIn.address(), signIn.code()));
                    }
                }

                @Override
                public void ended(String outcome) {
                    // A null outcome ends the flow without a message.
                    if (outcome != null) send.accept(Component.translatable(chatKey(outcome)));
                }
            }
        );
        // Either "starting" or the refusal's key is sent, so the sender always gets one immediate
        // reply.
        send.accept(Component.translatable(refused == null
            ? "chat.soundstage.oauth.starting" : chatKey(refused)));
    }

    /** The chat key for a sign-in outcome; unknown outcomes are used as the key as they are. */
    private static String chatKey(String outcome) {
        // Only the short "in" and the three account keys are mapped; for example,
        // "gui.soundstage.server.account.expired" becomes "chat.soundstage.oauth.expired".
        return switch (outcome) {
            case "in" -> "chat.soundstage.oauth.signed_in";
            case "gui.soundstage.server.account.youtube_off" -> "chat.soundstage.oauth.youtube_off";
            case "gui.soundstage.server.account.expired" -> "chat.soundstage.oauth.expired";
            case "gui.soundstage.server.account.denied" -> "chat.soundstage.oauth.denied";
            default -> outcome;
        };
    }
}
