/*
 * Turns a speaker's block state and hang into the facing and run position sent in the settings
 * packet, and spreads a hang change to every speaker it affects. The method "of" reads the
 * rotation, the top of the hang's aim, and the run index. hangChanged clears cached placement, and
 * on the server it also marks membership changed and schedules placement checks. For hanging kinds
 * it does this along the vertical run of same-kind speakers.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.audio.link.MemberChanges;
import com.callaza.soundstage.network.SpeakerSettingsS2CPacket;
import com.callaza.soundstage.util.WorldAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/** A speaker's facing and its place in a hanging run, and what to refresh when its hang changes. */
public final class SpeakerPlacement {

    private SpeakerPlacement() {
    }

    /** Where the speaker faces and where it sits in its run, for the settings packet. */
    public static SpeakerSettingsS2CPacket.Placement of(SpeakerBlockEntity speaker) {
        BlockState state = speaker.getBlockState();
        if (!state.hasProperty(AbstractSpeakerBlock.ROTATION)) {
            return SpeakerSettingsS2CPacket.Placement.NORTH; // no rotation to report
        }
        // Each of the 16 steps is 22.5 degrees: rotation 4 gives 90, and with a yaw offset of 10
        // on the hang's top, the yaw sent is 80.
        float baseYaw = state.getValue(AbstractSpeakerBlock.ROTATION) * 360.0F / 16.0F;
        // Both yaw and pitch come from the top of the hang, so every speaker in a run aims alike.
        SpeakerBlockEntity aim = speaker.hangTop();
        float yaw = baseYaw - aim.getYawOffset();

        // Kind is null for blocks other than SpeakerBlock, and such a block is reported as a
        // single, non-run placement.
        SpeakerKind kind = state.getBlock() instanceof SpeakerBlock block ? block.kind() : null;
        BlockRun.Place place = kind != null && kind.run().hangs() ? speaker.run() : BlockRun.SINGLE;
        return SpeakerSettingsS2CPacket.Placement.of(yaw, SpeakerAim.facePitch(kind, speaker.getMount(), aim.getPitch(), place.index()), place.length());
    }

    /**
     * Forgets the speaker's cached placement and, on the server, marks it changed and schedules a
     * placement check. For hanging kinds the same is done for the run of same-kind speakers above
     * and below.
     */
    public static void hangChanged(SpeakerBlockEntity speaker) {
        Level level = speaker.getLevel();

        // The cache is cleared on both sides; everything after this line runs on the server only.
        speaker.forgetPlacement();
        if (level == null || level.isClientSide()) {
            return;
        }
        MemberChanges.changed(level, speaker.getBlockPos());
        SpeakerPlacementCheck.schedule(level, speaker.getBlockPos());

        if (!speaker.kind().run().hangs()) {
            return;
        }
        speaker.forgetRun();
        // Walk the run up and down, at most 64 blocks each way.
        for (Direction direction : new Direction[] {Direction.UP, Direction.DOWN}) {
            var at = speaker.getBlockPos();
            for (int k = 1; k <= BlockRun.SCAN_LIMIT; k++) {
                at = at.relative(direction);
                // The walk stops at the first position with no speaker or with a speaker of
                // another kind, so only the speakers touching this one in a straight line are
                // refreshed.
                if (!(WorldAccess.existingBlockEntity(level, at) instanceof SpeakerBlockEntity s) || s.kind() != speaker.kind()) {
                    break;
                }
                s.forgetRun();
                s.forgetPlacement();
                MemberChanges.changed(level, at);
                SpeakerPlacementCheck.schedule(level, at);
            }
        }
    }
}
