/*
 * Queues reports from block events and carries them out later in flush. changed records positions
 * whose block entity may have changed, and left records a member unlinking from its receiver; both
 * keep immutable copies in Coalescer queues. flush first handles each changed position,
 * revalidating a receiver that stands there or telling the receiver of a party box, speaker or
 * screen that its member changed, and then delivers the left reports. Only loaded block entities
 * are touched, so reports about unloaded positions do nothing.
 */
package com.callaza.soundstage.audio.link;

import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.SpeakerEndpoint;
import com.callaza.soundstage.network.Coalescer;
import com.callaza.soundstage.util.WorldAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;

import org.jetbrains.annotations.Nullable;

/**
 * Collects block changes and members leaving their receivers, and hands them to the receivers
 * involved when flushed.
 */
public final class MemberChanges {

    /**
     * Holds the level itself, so equal positions in different levels stay separate entries.
     */
    private record Change(ServerLevel level, BlockPos pos) {
    }

    /** A member leaving the receiver it was linked to. */
    private record Left(ServerLevel level, BlockPos member, BlockPos receiver, boolean screen) {
    }

    private static final Coalescer<Change> PENDING = new Coalescer<>();
    private static final Coalescer<Left> LEFT = new Coalescer<>();

    private MemberChanges() {
    }

    // Marks a position changed so it is looked at on the next flush.
    public static void changed(@Nullable Level level, BlockPos pos) {
        // Only server levels are tracked.
        if (level instanceof ServerLevel serverLevel) {
            // Copied with immutable, so a mutable position the caller reuses cannot change the
            // queued entry.
            PENDING.add(new Change(serverLevel, pos.immutable()));
        }
    }

    // Reports that a member left its receiver; nothing is reported without a receiver.
    public static void left(@Nullable Level level, BlockPos member, @Nullable BlockPos receiver,
                            boolean screen) {
        if (level instanceof ServerLevel serverLevel && receiver != null) {
            LEFT.add(new Left(serverLevel, member.immutable(), receiver.immutable(), screen));
        }
    }

    /**
     * Whether the position now holds a different block from {@code was}. Reads only an already
     * loaded chunk, so an unloaded one counts as not replaced.
     */
    public static boolean replaced(Level level, BlockPos pos, BlockState was) {
        // getChunkNow hands back only a chunk already loaded. The block-to-chunk shift floors, so
        // x = -1 lands in chunk -1.
        LevelChunk chunk = level.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(pos.getX()), SectionPos.blockToSectionCoord(pos.getZ()));
        // Compares blocks, not states, so a new state of the same block does not count as a
        // replacement.
        return chunk != null && chunk.getBlockState(pos).getBlock() != was.getBlock();
    }

    /**
     * Changes are applied before leaves, so a receiver updates from changed positions before it
     * hears who left.
     */
    public static void flush() {
        for (Change change : PENDING.drain()) {
            apply(change.level(), change.pos());
        }
        for (Left left : LEFT.drain()) {
            // The receiver may have unloaded since the report, and the report is then dropped.
            BlockEntity found = WorldAccess.blockEntityIfLoaded(left.level(), left.receiver());
            if (found instanceof ReceiverBlockEntity receiver) {
                receiver.memberLeft(left.member(), left.screen());
            }
        }
    }

    /** Discards both queues. */
    public static void forgetAll() {
        PENDING.clear();
        LEFT.clear();
    }

    private static void apply(ServerLevel level, BlockPos pos) {
        BlockEntity found = WorldAccess.blockEntityIfLoaded(level, pos);
        // A receiver at the position rechecks all its members, and nothing else is done for it.
        if (found instanceof ReceiverBlockEntity receiver) {
            receiver.validateMembers();
            return;
        }
        // The checks below are not exclusive: a block entity that matches several types gets each
        // update.
        if (found instanceof PartyBoxBlockEntity box) {
            box.members().changed(box);
        }
        // Only endpoints acting as speakers are passed on, to the receiver they play for.
        if (found instanceof SpeakerEndpoint member && member.isSpeaker()) {
            // The remembered receiver position may be unloaded or hold something else, and then
            // nothing happens.
            if (receiverAt(level, member.playsFor()) instanceof ReceiverBlockEntity speakerReceiver) {
                speakerReceiver.members().memberChanged(member);
            }
        }
        if (found instanceof ScreenBlockEntity screen) {
            if (receiverAt(level, screen.getReceiverPos()) instanceof ReceiverBlockEntity screenReceiver) {
                screenReceiver.members().screenChanged(screen);
            }
        }
    }

    // The loaded block entity at a remembered receiver position, if any.
    private static @Nullable BlockEntity receiverAt(ServerLevel level, @Nullable BlockPos pos) {
        // A member with no receiver gives null, which the callers' instanceof checks reject.
        return pos == null ? null : WorldAccess.blockEntityIfLoaded(level, pos);
    }
}
