/*
 * Pure rules for the two-block speaker: which half holds the block entity, where to find it, and
 * how a half reacts when a neighbour changes or is broken. Every method works only from half
 * values and flags passed in, so callers read the neighbouring states themselves and apply the
 * returned decision to the world.
 */
package com.callaza.soundstage.block.speaker;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.StringRepresentable;

import org.jetbrains.annotations.Nullable;

/** Rules for the halves of a two-block speaker, with no world access. */
public final class SpeakerHalves {

    private SpeakerHalves() {
    }

    /** Which part of a speaker a block is. */
    public enum Half implements StringRepresentable {
        /** The bottom half of a pair; it holds the speaker. */
        LOWER,
        /** The top half of a pair; the speaker is held by the block below. */
        UPPER,
        /** A speaker block with no upper half; it holds the speaker. */
        LONE;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /** What must happen to a half because its neighbour changed. */
    public enum Change {

        /** Nothing changes. */
        KEEP,

        /** The partner half is in place. */
        TAKE_PARTNER,

        /** The partner half is missing. */
        GONE
    }

    /** Every half but the upper holds the speaker. */
    public static boolean holdsSpeaker(Half half) {
        return half != Half.UPPER;
    }

    /** Where the speaker for this block is: the block below for a half standing on a holder, else this one. */
    public static BlockPos speakerPos(Half half, @Nullable Half below, BlockPos pos) {
        // For example, an UPPER over a LOWER or a LONE returns pos.below(). An UPPER over anything
        // else, or with nothing known below, returns its own pos, as do LOWER and LONE.
        return !holdsSpeaker(half) && below != null && holdsSpeaker(below) ? pos.below() : pos;
    }

    /**
     * What a neighbour change does to this half. Only a lower's up edge and an upper's down edge
     * matter, and a lone half ignores both.
     */
    public static Change onNeighbour(Half half, Direction changed, @Nullable Half neighbour) {
        if (half == Half.LONE) {
            return Change.KEEP;
        }
        // A LOWER watches only UP, and an UPPER watches only DOWN; changes on any other side
        // return KEEP.
        if (changed != (half == Half.LOWER ? Direction.UP : Direction.DOWN)) {
            return Change.KEEP;
        }
        // A lower needs an upper above it; an upper needs a holding half below it.
        boolean supported = half == Half.LOWER ? neighbour == Half.UPPER : neighbour != null && holdsSpeaker(neighbour);
        return supported ? Change.TAKE_PARTNER : Change.GONE;
    }

    /** Whether a lone half may heal: only when the space above is free. */
    public static boolean heals(Half half, boolean aboveFree) {
        return half == Half.LONE && aboveFree;
    }

    /** In creative, breaking a non-holding half that stands on a holder also takes the lower, without drops. */
    public static boolean takesLowerWithoutDrop(boolean creative, Half broken, @Nullable Half below) {
        // Survival breaks, and breaks of a holding half, always return false, so the lower half
        // then drops normally.
        return creative && !holdsSpeaker(broken) && below != null && holdsSpeaker(below);
    }
}
