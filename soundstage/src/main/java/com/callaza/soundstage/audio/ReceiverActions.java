/*
 * Decides whether a player may perform an action on a receiver and returns the refusal text, or
 * null to let the action proceed. refusal checks lock rights first; beyondLock then applies the
 * permission node and addon gates, on the server only. allow sends any refusal to the player as a
 * REFUSED notice.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.addon.ReceiverHooks;
import com.callaza.soundstage.addon.ReceiverPermissions;
import com.callaza.soundstage.api.receiver.Action;
import com.callaza.soundstage.api.receiver.ActionRequest;
import com.callaza.soundstage.api.receiver.Receiver;
import com.callaza.soundstage.api.receiver.ReceiverKey;
import com.callaza.soundstage.api.receiver.Verdict;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.network.ReceiverNoticeS2CPacket;

import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Every receiver action answers two questions: what soundstage allows, and what the server
 * allows on top of it. Soundstage refuses first and says why; addons get the rest.
 */
public final class ReceiverActions {
    private ReceiverActions() {
    }

    @Nullable
    public static PlayerText refusal(Level level, BlockPos pos, @Nullable IAudioReceiver receiver,
                                     Player player, Action action) {
        // LOCK needs an existing receiver whose lock the player may toggle. Other actions on a
        // missing receiver pass this layer and fall through to the server checks.
        if (action == Action.LOCK) {
            if (receiver == null || !receiver.mayToggleLock(player)) {
                return PlayerText.of("chat.soundstage.lock.owner_only");
            }
        } else if (receiver != null && !receiver.mayControl(player)) {
            return PlayerText.of("chat.soundstage.locked");
        }
        return beyondLock(level, pos, receiver, player, action);
    }

    /** The server-side layers: the node gate, then external actors. */
    @Nullable
    public static PlayerText beyondLock(Level level, BlockPos pos, @Nullable IAudioReceiver receiver,
                                        Player player, Action action) {
        // Client-side calls are never refused here, so only the lock check applies there.
        if (!(player instanceof ServerPlayer server) || !(level instanceof ServerLevel serverLevel)) {
            return null;
        }
        // Addons receive a receiver handle only when a receiver exists at pos.
        return afterLock(action, server.getUUID(), ReceiverDirectory.key(serverLevel, pos),
                receiver == null ? null : ReceiverDirectory.handle(serverLevel, pos),
                asked -> ReceiverPermissions.allows(server, asked));
    }

    @Nullable
    static PlayerText afterLock(Action action, UUID player, ReceiverKey key,
                                @Nullable Receiver receiver,
                                Predicate<Action> node) {
        // The permission node refuses before any addon is asked; a refusing verdict's text comes
        // from ApiTracks.reason.
        if (!node.test(action)) return PlayerText.of("chat.soundstage.refused.not_allowed");
        // Skip building a request when no addon gates actions.
        if (!ReceiverHooks.hasActionGates()) return null;
        Verdict verdict = ReceiverHooks.action(
                new ActionRequest(player, action, key, receiver));
        return verdict.allowed() ? null : ApiTracks.reason(verdict);
    }

    /** Gate and refuse audibly. True when the action may proceed. */
    public static boolean allow(ServerLevel level, BlockPos pos, @Nullable IAudioReceiver receiver,
                                ServerPlayer player, Action action) {
        PlayerText refused = refusal(level, pos, receiver, player, action);
        if (refused == null) return true;
        ReceiverNotices.toPlayer(level, pos, player, refused,
                ReceiverNoticeS2CPacket.Severity.REFUSED);
        return false;
    }
}
