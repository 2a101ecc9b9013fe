/*
 * Finds a speaker's run by matching neighbours along the direction its kind and rotation give,
 * through BlockRun.locate. matches decides which neighbours belong to the run, and is also used by
 * the server-side measuring in SpeakerPlacementCheck. changed clears the cached runs on the
 * client, much as runChanged does on the server.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.util.WorldAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Finds the run a speaker stands in: the line of matching speakers along its run
 * direction, and keeps the cached runs of its neighbours in step with changes.
 */
public final class SpeakerRuns {
    private SpeakerRuns() {
    }

    /**
     * The run a speaker stands in, or {@link BlockRun#SINGLE} without a level, for a
     * block that is no speaker, or for a kind without runs.
     */
    public static BlockRun.Place locate(Level level, BlockPos pos, BlockState state) {
        // A null level, a block that is no speaker, or a kind with a group size of one all count
        // as standing alone.
        if (level == null || !(state.getBlock() instanceof SpeakerBlock block)) {
            return BlockRun.SINGLE;
        }
        SpeakerKind kind = block.kind();
        int group = kind.runGroupSize();
        // The rotation is only read for kinds that form runs, and a row with a non-cardinal
        // rotation still ends up alone.
        Direction ray = group > 1 ? kind.run().next(state.getValue(AbstractSpeakerBlock.ROTATION)) : null;
        if (ray == null) {
            return BlockRun.SINGLE;
        }
        // Unlike the lookup in SpeakerPlacementCheck, this predicate does not check the build
        // height or whether a chunk is loaded.
        return BlockRun.locate(k -> matches(state, level.getBlockState(pos.relative(ray, k)), kind), group);
    }

    /** Whether {@code other} joins {@code self} in a run. */
    static boolean matches(BlockState self, BlockState other, SpeakerKind kind) {
        // Block, rotation and mount must all be equal, so two pieces that differ in any of them
        // start separate runs.
        return other.getBlock() == self.getBlock()
                && other.getValue(AbstractSpeakerBlock.ROTATION) == self.getValue(AbstractSpeakerBlock.ROTATION)
                && AbstractSpeakerBlock.mountOf(other) == AbstractSpeakerBlock.mountOf(self)
                // One face spanning the run has to be coherent, so every piece's grillé matches.
                && (!kind.run().drawsAsOne() || other.getValue(AbstractSpeakerBlock.GRILLE) == self.getValue(AbstractSpeakerBlock.GRILLE));
    }

    /**
     * On the client, forgets the cached run of this speaker and of the same-kind
     * speakers lined up with it in every direction.
     */
    public static void changed(SpeakerBlockEntity speaker) {
        Level level = speaker.getLevel();
        // Runs only on the client; on the server, runChanged forgets runs and also schedules the
        // neighbours for measuring.
        if (level == null || !level.isClientSide() || speaker.kind().runGroupSize() <= 1) {
            return;
        }
        speaker.forgetRun();
        // All six directions are walked, not only the run axis, and each one stops at the first
        // gap or other kind, or after 64 blocks.
        for (Direction ray : Direction.values()) {
            for (int k = 1; k <= BlockRun.SCAN_LIMIT; k++) {
                BlockPos at = speaker.getBlockPos().relative(ray, k);
                if (!(WorldAccess.existingBlockEntity(level, at) instanceof SpeakerBlockEntity s)
                        || s.kind() != speaker.kind()) {
                    break;
                }
                s.forgetRun();
            }
        }
    }
}
