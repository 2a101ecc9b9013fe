/*
 * Routes receiver notices: toViewers spreads a notice over everyone viewing a position, toPlayer
 * targets one player, and offerUndo sends an undo offer. Each path asks ReceiverViews for the
 * position's current viewers on every call. Viewers get a ReceiverNoticeS2CPacket carrying the
 * encoded text and two long ids, while anyone else is reached only through the private hotbar
 * fall-back, which drops INFO. The UUID overloads resolve the starter through the server's player
 * list and then join the ServerPlayer path.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.network.ReceiverNoticeS2CPacket;
import com.callaza.soundstage.util.PlayerMessage;

import dev.calbevel.armalib.platform.network.Network;

import java.util.List;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The delivery router for {@link ReceiverNoticeS2CPacket}: sends a notice about the receiver at a position to the players
 * viewing it.
 *
 * <h2>Routing rule</h2>
 *
 * <ol>
 * <li>If any player is viewing the receiver at {@code (level,pos)}, the packet goes to <em>each such viewer</em>.</li>
 * <li>If nobody views that position, the method falls back to a hotbar {@link PlayerMessage#actionBar} delivered to
 * {@code starter} (non-null) or nobody (null starter). INFO notices are never shown on the hotbar.</li>
 * </ol>
 */
public final class ReceiverNotices {

    private ReceiverNotices() {
    }

    //=== toViewers (fan out, or hotbar fall-back) ===========================================================================

    /**
     * Fan a notice to every player viewing {@code (level,pos)}, or to {@code starter} via hotbar if nobody views it.
     *
     * @param level    the receiver's level.
     * @param pos      the receiver's position.
     * @param starter  the player whose command produced this notice, or null.
     * @param key      the notice text.
     * @param severity visual treatment of the notice.
     */
    public static void toViewers(ServerLevel level, BlockPos pos, @Nullable ServerPlayer starter, PlayerText key,
            ReceiverNoticeS2CPacket.Severity severity) {
        // Passes no reply target and a zero id, so no packet from this overload ever carries an
        // undo id.
        toViewers(level, pos, starter, key, severity, null, 0L);
    }

    /**
     * As above, but {@code undo} is stamped only on the packet sent to {@code replyTo}, and only when that player is a
     * viewer; every other packet carries 0.
     */
    public static void toViewers(ServerLevel level, BlockPos pos, @Nullable ServerPlayer starter, PlayerText key,
            ReceiverNoticeS2CPacket.Severity severity, @Nullable ServerPlayer replyTo, long undo) {
        List<ServerPlayer> viewers = ReceiverViews.of(level, pos);
        if (viewers.isEmpty()) {
            // No viewer: collapse to the hotbar of the starter.
            hotbar(starter, key, severity);
            return;
        }
        // The text is encoded once here and sent as words to every viewer.
        String reason = key.encode(256);
        for (ServerPlayer viewer : viewers)
            Network.sendToPlayer(viewer, new ReceiverNoticeS2CPacket(pos, severity, reason, 0L, viewer == replyTo ? undo : 0L));
    }

    /** UUID-flavoured overload for callers that hold a player UUID, resolved against the server. */
    public static void toViewers(ServerLevel level, BlockPos pos, @Nullable UUID starterId, PlayerText key,
            ReceiverNoticeS2CPacket.Severity severity) {
        toViewers(level, pos, starterId, key, severity, null, 0L);
    }

    public static void toViewers(ServerLevel level, BlockPos pos, @Nullable UUID starterId, PlayerText key,
            ReceiverNoticeS2CPacket.Severity severity, @Nullable ServerPlayer replyTo, long undo) {
        MinecraftServer server = level.getServer();
        // A UUID with no online player resolves to null, so the hotbar fall-back then shows
        // nothing.
        ServerPlayer starter = starterId == null ? null : server.getPlayerList().getPlayer(starterId);
        toViewers(level, pos, starter, key, severity, replyTo, undo);
    }

    /*
     * A notice for one player: sent as a packet if they are viewing {@code (level,pos)}, otherwise folded to their hotbar.
     */
    public static void toPlayer(ServerLevel level, BlockPos pos, ServerPlayer viewer, PlayerText key,
            ReceiverNoticeS2CPacket.Severity severity) {
        toPlayer(level, pos, viewer, 0L, key, severity);
    }

    /** As {@link #toPlayer(ServerLevel, BlockPos, ServerPlayer, PlayerText, ReceiverNoticeS2CPacket.Severity)}, with a request id carried on the packet. */
    public static void toPlayer(ServerLevel level, BlockPos pos, ServerPlayer viewer, long undo, PlayerText key,
            ReceiverNoticeS2CPacket.Severity severity) {
        // The viewer list is fetched again for each call, so a player who closed the receiver's
        // screen gets the hotbar instead.
        if (ReceiverViews.of(level, pos).contains(viewer))
            Network.sendToPlayer(viewer, new ReceiverNoticeS2CPacket(pos, severity, key.encode(256), 0L, undo));
        else
            hotbar(viewer, key, severity);
    }

    /*
     * Deliver an undo offer ONLY if the player is a viewer of the receiver. Never hotbar: an offer needs the receiver's
     * screen.
     */
    public static void offerUndo(ServerLevel level, BlockPos pos, ServerPlayer refused, PlayerText key, long undo) {
        // A player who is not viewing simply gets nothing; unlike toPlayer there is no hotbar
        // fall-back.
        if (!ReceiverViews.of(level, pos).contains(refused))
            return;
        // The id goes in the first long slot, the one toViewers and toPlayer always leave at 0,
        // and the second slot is 0; an offer is always sent as INFO.
        Network.sendToPlayer(refused, new ReceiverNoticeS2CPacket(pos, ReceiverNoticeS2CPacket.Severity.INFO,
                key.encode(256), undo, 0L));
    }

    //=== display source =====================================================================================================

    /*
     * The words for a reason: a literal text keeps its words, anything else becomes a nested key with its arguments.
     */
    public static String reason(PlayerText actual) {
        // A literal is passed through as its words; a keyed text is rebuilt with PlayerText.nested
        // from its key and its arguments.
        return actual.isLiteral() ? actual.words() : PlayerText.nested(actual.key(), actual.args().toArray());
    }

    //=== Hotbar helper (single-line ActionBar only) =========================================================================
    /*
     * Fall-back path. WARNING renders yellow and REFUSED red on the action bar; INFO and a null player are dropped.
     */
    private static void hotbar(@Nullable ServerPlayer starter, PlayerText key, ReceiverNoticeS2CPacket.Severity severity) {
        // INFO is dropped here, so an INFO notice reaches only viewers and is never shown on
        // anyone's hotbar.
        if (starter == null || severity == ReceiverNoticeS2CPacket.Severity.INFO)
            return;
        // REFUSED is the only severity that turns red; every other severity that gets this far is
        // shown in yellow.
        PlayerMessage.actionBar(starter, PlayerMessage.of(key)
                .withStyle(severity == ReceiverNoticeS2CPacket.Severity.REFUSED ? ChatFormatting.RED : ChatFormatting.YELLOW));
    }
}
