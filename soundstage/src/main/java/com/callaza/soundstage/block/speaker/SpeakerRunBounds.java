/*
 * Builds the box a speaker spans from its kind and its place in a run. Tall kinds span their full
 * height whatever their run, rows reach out by the run's length around the block, and hanging
 * columns get a cube around the column's top sized by how far the hang reaches.
 */
package com.callaza.soundstage.block.speaker;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The volume a speaker spans, sized to the run it is part of: its full height for
 * a tall speaker, the row's reach around it for a row, and the hang's reach around
 * the column's top for a hanging column.
 */
final class SpeakerRunBounds {
    private SpeakerRunBounds() {
    }

    /** The box, or {@code null} for a lone speaker of single height. */
    @Nullable
    static AABB of(SpeakerKind kind, BlockPos pos, BlockRun.Place place) {
        // Height is checked first, so a tall kind that also has a run still gets only its own
        // column.
        if (kind.heightBlocks() > 1) {
            return new AABB(pos.getX(), pos.getY(), pos.getZ(),
                    pos.getX() + 1.0, pos.getY() + kind.heightBlocks(), pos.getZ() + 1.0);
        }
        return switch (kind.run().shape()) {
            case LONE -> null;
            // Reaches the run's length out on both horizontal axes.
            case ROW -> {
                // A row of length 3 at x = 10 spans x from 7 to 14 on both horizontal axes, since
                // the box does not depend on which way the row runs.
                int length = place.length();
                yield new AABB(pos.getX() - length, pos.getY(), pos.getZ() - length,
                        pos.getX() + length + 1.0, pos.getY() + 1.0, pos.getZ() + length + 1.0);
            }
            // A cube around the column's top, as far out as the hang reaches.
            case HANGING_COLUMN -> {
                // A hanging column extends downward, so rising by place.index() from pos reaches
                // the column's top, and the cube is centred on that block.
                double drop = LineArrayHang.reachBlocks(place.index());
                BlockPos anchor = pos.above(place.index());
                yield new AABB(anchor.getX() + 0.5 - drop, anchor.getY() + 0.5 - drop, anchor.getZ() + 0.5 - drop,
                        anchor.getX() + 0.5 + drop, anchor.getY() + 0.5 + drop, anchor.getZ() + 0.5 + drop);
            }
        };
    }
}
