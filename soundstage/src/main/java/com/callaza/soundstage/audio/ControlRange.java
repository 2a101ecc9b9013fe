/*
 * Decides whether a player is close enough to control a receiver or one of its member speakers.
 * Distances are squared and measured to block centres, and ControlReach applies the limits. The
 * nearest-speaker distance and the hearing check are passed to ControlReach as suppliers, so they
 * are computed only if it calls them. The nearest speaker comes from the receiver's audience boxes
 * when an audience exists, and otherwise from laying out the receiver's validated audio members.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.addon.ReceiverHooks;
import com.callaza.soundstage.audio.link.MemberSource;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.core.ControlReach;
import com.callaza.soundstage.core.link.MemberBoxes;
import com.callaza.soundstage.core.link.MemberEntry;

import dev.calbevel.armalib.platform.Players;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * How far away a control press still lands: {@link ControlReach}, given the
 * player's distance to the receiver, to its nearest speaker, and whether the
 * player hears it.
 */
public final class ControlRange {

    private ControlRange() {
    }

    /** May this player reach the receiver at {@code pos}? */
    public static boolean allows(ServerPlayer player, BlockPos pos) {
        var level = Players.level(player);
        return ControlReach.allows(distanceSq(player, pos),
                () -> nearestSpeakerSq(level, pos, player), () -> heard(level, pos, player));
    }

    /**
     * May this player reach a member speaker at {@code member}, which belongs
     * to the receiver at {@code receiver}?
     */
    public static boolean allowsMember(ServerPlayer player, BlockPos member, @Nullable BlockPos receiver) {
        return ControlReach.allowsMember(distanceSq(player, member),
                () -> receiver != null && IAudioReceiver.withinControlRange(player, receiver));
    }

    private static double distanceSq(ServerPlayer player, BlockPos pos) {
        // The 0.5 offsets measure to the block's centre. For block (0,0,0) and a player at
        // (3.5,0.5,0.5), the result is 9.
        return player.distanceToSqr(pos.getX() + .5, pos.getY() + .5, pos.getZ() + .5);
    }

    /**
     * Squared distance from the player to the receiver's nearest speaker, or
     * infinity when there is no receiver at {@code pos}.
     */
    private static double nearestSpeakerSq(ServerLevel level, BlockPos pos, ServerPlayer player) {
        // This stays infinite when neither an audience nor a receiver is found at the position.
        double nearest = Double.POSITIVE_INFINITY;
        var audience = ReceiverAudiences.of(level, pos);
        if (audience != null) {
            nearest = audience.speakerBoxes().distanceSq(player.getX(), player.getY(), player.getZ());
        } else {
            // No audience yet: measured from the receiver's members.
            var receiver = ReceiverDirectory.receiver(level, pos);
            if (receiver != null)
                nearest = layOut(receiver.members()).distanceSq(player.getX(), player.getY(), player.getZ());
        }
        return nearest;
    }

    /** The validated audio members of the source, placed where they sound from. */
    private static MemberBoxes layOut(MemberSource source) {
        var boxes = new MemberBoxes();
        List<MemberEntry> members = source.members();
        for (int i = 0; i < members.size(); i++) {
            var member = members.get(i);
            // Members that are not audio or not yet validated take no box.
            if (!member.audio() || !member.validated()) continue;
            // soundsFrom returns a packed position, which the BlockPos static getters unpack.
            long at = source.soundsFrom(member);
            boxes.add(BlockPos.getX(at), BlockPos.getY(at), BlockPos.getZ(at));
        }
        // The boxes are finished before distanceSq is asked of them.
        boxes.finish();
        return boxes;
    }

    /** Whether the player is among the receiver's hearers and not muted there. */
    private static boolean heard(ServerLevel level, BlockPos pos, ServerPlayer player) {
        var audience = ReceiverAudiences.of(level, pos);
        if (audience == null || !audience.hearers().contains(player)) return false;
        // When no mutes are registered at all, the receiver key lookup is skipped.
        return !ReceiverHooks.hasMutes()
                || !ReceiverHooks.muted(ReceiverDirectory.key(level, pos), player.getUUID());
    }
}
