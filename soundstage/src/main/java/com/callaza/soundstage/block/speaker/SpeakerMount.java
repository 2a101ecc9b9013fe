/*
 * Names the three ways a speaker can be mounted and handles the 16-step rotation values that
 * speaker states use. A wall mount snaps its rotation to one of four quarter turns by going
 * through wallFacing and back through wallRotation, while floor and ceiling keep any of the 16
 * steps. The name is used both as the serialized state value and in the translation key.
 */
package com.callaza.soundstage.block.speaker;

import java.util.Locale;

import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.NotNull;

/** Where a speaker is fixed: floor, wall or ceiling. */
public enum SpeakerMount implements StringRepresentable {

    /** Set on the floor. */
    FLOOR,
    /** Against a wall, snapped to a quarter turn, see {@link #wallFacing}. */
    WALL,
    /** Hung from a ceiling. */
    CEILING;

    public static final SpeakerMount[] FLOOR_ONLY = { FLOOR };
    public static final SpeakerMount[] WALL_AND_CEILING = { CEILING, WALL };
    public static final SpeakerMount[] FLOOR_AND_WALL = { FLOOR, WALL };
    public static final SpeakerMount[] ALL = { FLOOR, WALL, CEILING };

    /**
     * Snaps a 16-step rotation to the nearest quarter turn: 0 is north, 4 west, 8 south, 12 east.
     */
    public static Direction wallFacing(int rotation) {
        // Adding 2 before dividing by 4 rounds to the nearest quarter, and ties go up: 1 gives
        // north, 2 gives west, 6 gives south, and 14 gives (16>>2)&3 = 0, which is north again.
        // The mask wraps values of 16 and above.
        return switch (((rotation + 2) >> 2) & 3) {
            case 1 -> Direction.WEST;
            case 2 -> Direction.SOUTH;
            case 3 -> Direction.EAST;
            default -> Direction.NORTH;
        };
    }

    /** The rotation that turns a wall speaker to this direction. */
    public static int wallRotation(Direction face) {
        return switch (face) {
            case WEST -> 4;
            case SOUTH -> 8;
            case EAST -> 12;
            // North, and the vertical directions, map to 0.
            default -> 0;
        };
    }

    /** A wall speaker snaps to a quarter turn; floor and ceiling keep the rotation. */
    public static int rotationOnMount(SpeakerMount mount, int rotation) {
        // For example, a wall mount at 7 snaps to south and returns 8, while a floor mount at 7
        // stays at 7.
        return mount == WALL ? wallRotation(wallFacing(rotation)) : rotation;
    }

    @Override
    public @NotNull String getSerializedName() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** Translation key for the mount's name. */
    public String key() {
        return "gui.soundstage.speaker.mount." + name().toLowerCase(Locale.ROOT);
    }
}
