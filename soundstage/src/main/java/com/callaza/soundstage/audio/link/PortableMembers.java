/*
 * Member table for a carried portable mini speaker. The constructor links one speaker entry, keyed
 * by the session position, with trim 100, mono channel, zero delay and north placement. carriedAt
 * is written as the speaker moves and read by soundsFrom and bounds, so sound and bounds follow
 * the carrier while the table entry stays as it was built.
 */
package com.callaza.soundstage.audio.link;

import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.link.MemberEntry;
import com.callaza.soundstage.core.link.MemberTable;
import com.callaza.soundstage.network.SpeakerSettingsS2CPacket;

import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;

import org.jetbrains.annotations.Nullable;

/**
 * The member table of a carried portable mini speaker: one speaker with fixed settings that sounds
 * from wherever it is carried.
 */
public final class PortableMembers implements MemberSource {

    /** The speaker's fixed trim. */
    public static final int TRIM = 100;

    public static final ChannelMode CHANNEL = ChannelMode.MONO;
    public static final int DELAY_FRAMES = 0;
    public static final SpeakerSettingsS2CPacket.Placement PLACEMENT =
            SpeakerSettingsS2CPacket.Placement.NORTH;

    private final MemberTable table = new MemberTable();

    /** Where the speaker is carried, or {@code null} while unknown. */
    private volatile BlockPos carriedAt;

    public PortableMembers(BlockPos session) {
        table.link(MemberEntry.speaker(session.asLong(), false,
                SpeakerKind.PORTABLE_MINI.name(), TRIM, CHANNEL, DELAY_FRAMES,
                PLACEMENT.yawStep(), PLACEMENT.pitchStep(), PLACEMENT.hang(),
                PLACEMENT.docked(), PLACEMENT.dockX(), PLACEMENT.dockY(), PLACEMENT.dockZ(),
                0));
    }

    /** Sets the position the speaker is carried at. */
    public void carriedAt(BlockPos at) {
        // A volatile write, so readers on other threads see the newest position without locking.
        carriedAt = at;
    }

    @Override
    public MemberTable.Snapshot snapshot() {
        return table.snapshot();
    }

    /** The carried position, or the entry's own position while none is known. */
    @Override
    public long soundsFrom(MemberEntry entry) {
        // Read once into a local, so an update from another thread cannot slip in between the null
        // check and the use.
        BlockPos at = carriedAt;
        return at == null ? entry.pos() : at.asLong();
    }

    @Override
    public boolean moves() {
        return true;
    }

    /** The block at the carried position, or {@code null} while none is known. */
    @Override
    public @Nullable AABB bounds() {
        BlockPos at = carriedAt;
        // A unit cube on the block; e.g. a speaker carried at (2, 64, -3) gives the box from (2,
        // 64, -3) to (3, 65, -2).
        return at == null ? null : new AABB(
                at.getX(), at.getY(), at.getZ(), at.getX() + 1, at.getY() + 1, at.getZ() + 1);
    }
}
