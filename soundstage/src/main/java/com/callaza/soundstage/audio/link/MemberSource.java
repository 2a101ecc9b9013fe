/*
 * Where a receiver's members come from: a linked receiver's member table, a party box's own
 * speakers, or a carried portable speaker. Audiences read the snapshot, place each member where it
 * sounds from, and re-place every tick only for a source that moves.
 */
package com.callaza.soundstage.audio.link;

import com.callaza.soundstage.core.link.MemberEntry;
import com.callaza.soundstage.core.link.MemberTable;

import java.util.List;

import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/** The members of one receiver. */
@FunctionalInterface
public interface MemberSource {

    /** The current members, with their revision. */
    MemberTable.Snapshot snapshot();

    /** The current members. */
    default List<MemberEntry> members() {
        return snapshot().members();
    }

    /** The revision of the current members; it changes whenever they do. */
    default long revision() {
        return snapshot().revision();
    }

    /** Whether any member plays a channel only a film's own 5.1 sound carries. */
    default boolean wantsSurround() {
        for (MemberEntry entry : members()) {
            switch (entry.channel()) {
                case CENTER, SURROUND_LEFT, SURROUND_RIGHT, LFE -> {
                    return true;
                }
                default -> { }
            }
        }
        return false;
    }

    /** The packed block position a member sounds from: its own, unless the source carries it. */
    default long soundsFrom(MemberEntry entry) {
        return entry.pos();
    }

    /** Whether members move between snapshots, so they must be placed again each time. */
    default boolean moves() {
        return false;
    }

    /** The box the members stand in when the source knows it, else null. */
    default @Nullable AABB bounds() {
        return null;
    }
}
