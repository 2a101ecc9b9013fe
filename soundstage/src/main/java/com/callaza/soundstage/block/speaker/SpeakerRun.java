/*
 * Describes how a speaker kind groups with its neighbours and gives the direction a run extends
 * for a block rotation. A row extends toward the clockwise side of its facing, a hanging column
 * always extends downward, and a lone kind has no direction at all.
 */
package com.callaza.soundstage.block.speaker;

import net.minecraft.core.Direction;

import org.jetbrains.annotations.Nullable;

/**
 * How a speaker kind joins its neighbours into a run: the run's shape and its size.
 */
public record SpeakerRun(Shape shape, int size) {
    /**
     * ROW runs horizontally and HANGING_COLUMN vertically; only ROW draws as one joined face.
     */
    public enum Shape {
        /** No run: every speaker stands alone. */
        LONE,
        /** Pieces line up towards the facing's clockwise side. */
        ROW,
        /** Pieces hang downward in a column. */
        HANGING_COLUMN
    }

    /** The run of a kind that never joins others. */
    public static final SpeakerRun LONE = new SpeakerRun(Shape.LONE, 1);

    public static SpeakerRun row(int size) {
        return new SpeakerRun(Shape.ROW, size);
    }

    public static SpeakerRun hangingColumn(int size) {
        return new SpeakerRun(Shape.HANGING_COLUMN, size);
    }

    public boolean hangs() {
        return shape == Shape.HANGING_COLUMN;
    }

    public boolean drawsAsOne() {
        return shape == Shape.ROW;
    }

    /**
     * The direction the run continues in for the given rotation, or {@code null}
     * when the kind has no run or a row's rotation is not a cardinal one.
     */
    @Nullable
    public Direction next(int rotation) {
        // For a row, only rotations 0, 4, 8 and 12 in the low four bits give a direction: rotation
        // 4 faces WEST, whose clockwise side is NORTH, and rotation 20 wraps to 4 as well.
        Direction angle = switch (shape) {
            case LONE -> null;
            case HANGING_COLUMN -> Direction.DOWN;
            case ROW -> {
                Direction facing = switch (rotation & 0xF) {
                    case 0 -> Direction.NORTH;
                    case 8 -> Direction.SOUTH;
                    case 4 -> Direction.WEST;
                    case 12 -> Direction.EAST;
                    default -> null;
                };
                yield facing == null ? null : facing.getClockWise();
            }
        };
        return angle;
    }
}
