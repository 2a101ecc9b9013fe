/*
 * Builds the server-to-client settings snapshot for a receiver and codes it on the wire. of
 * filters a member table snapshot into Speaker records; write clamps the set-wide values and packs
 * each speaker into fixed bytes plus optional dock bytes. read mirrors that layout and throws
 * DecoderException on the first out-of-range value, so a bad packet is refused whole. Placement
 * turns angles and block offsets into the step units Speaker carries.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.core.acoustics.Aim;
import com.callaza.soundstage.core.acoustics.ReachLimit;
import com.callaza.soundstage.core.link.MemberEntry;
import com.callaza.soundstage.core.link.MemberTable;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/// The server's settings for a receiver and its audio members: the set-wide volume, lift and reach cap, the member
/// table's revision, and each validated speaker's kind, trim, channel, delay, aim, hang, dock and placement.
/// Every value is range-checked on read.
public record SpeakerSettingsS2CPacket(BlockPos receiverPos, int volume, int lift, int reachCap, long revision,
                                       List<Speaker> speakers) implements CustomPacketPayload {
    // The fixed bytes of one speaker on the wire (the optional dock bytes not counted), used to bound the count.
    static final int SPEAKER_BYTES = 19;
    // The flags byte: the hang minus one in the low two bits, the dock flag above them.
    private static final int HANG_BITS = 3;
    /**
     * Example: hang 3, docked, gives the flags (3 - 1) | 4 = 6, and read turns 6 back into hang 3,
     * docked.
     */
    private static final int DOCKED_BIT = 4;

    /// One speaker's settings as sent to the client.
    public record Speaker(BlockPos pos, SpeakerAcoustics kind, int trim, ChannelMode channel, int delayFrames, int yawStep, int pitchStep, int hang, boolean docked, int dockX, int dockY, int dockZ, int placement) {
        /// Dock offsets are counted in steps of an eighth of a block.
        public static final float DOCK_STEPS_PER_BLOCK = 8.0F;
    }

    /// Build the packet from the server's member table.
    public static SpeakerSettingsS2CPacket of(BlockPos receiverPos, int volume, int lift, int reachCap,
                                             MemberTable.Snapshot snapshot) {
        return new SpeakerSettingsS2CPacket(receiverPos, volume, lift, reachCap,
                snapshot.revision(), wireMembers(snapshot));
    }

    private static List<Speaker> wireMembers(MemberTable.Snapshot snapshot) {
        // Sized for every member, even though members that are filtered out are skipped.
        List<Speaker> members = new ArrayList<>(snapshot.members().size());
        for (MemberEntry member : snapshot.members()) {
            // Only validated audio members of a known speaker kind are sent.
            SpeakerAcoustics kind = member.audio() && member.validated()
                    ? SpeakerAcoustics.named(member.kind()) : null;
            if (kind == null) continue;
            members.add(new Speaker(BlockPos.of(member.pos()), kind, member.trim(),
                    member.channel(), member.delayFrames(), member.yawStep(), member.pitchStep(),
                    member.hang(), member.docked(),
                    member.dockX(), member.dockY(), member.dockZ(), member.placement()));
        }
        // Unmodifiable copy, so the packet's list cannot change after it is built.
        return List.copyOf(members);
    }

    /// A speaker's aim, hang and dock offsets in wire units.
    public record Placement(int yawStep, int pitchStep, int hang, boolean docked, int dockX, int dockY, int dockZ) {
        /// Facing north, level, hang 1, not docked.
        public static final Placement NORTH = new Placement(0, 0, 1, false, 0, 0, 0);

        /// An undocked placement from yaw and pitch angles, with the hang clamped to 1..4.
        public static Placement of(float yaw, float pitch, int hang) {
            // The hang is clamped: 0 becomes 1 and 7 becomes 4.
            return new Placement(Aim.yawStep(yaw), Aim.pitchStep(pitch), clampHang(hang), false, 0, 0, 0);
        }

        /// A docked placement: the yaw is kept, pitch is level, and each block offset becomes dock steps.
        public static Placement docked(float yaw, double blockX, double blockY, double blockZ) {
            // A docked placement always has pitch step 0 and hang 1, whatever the caller's pitch.
            return new Placement(Aim.yawStep(yaw), 0, 1, true, dockStep(blockX), dockStep(blockY), dockStep(blockZ));
        }

        // Saturates to a signed byte rather than wrapping.
        private static int dockStep(double blocks) {
            // Example: 0.3 blocks is 2.4 steps, rounded to 2; 20 blocks is 160, saturated to 127;
            // -20 blocks gives -128.
            long step = Math.round(blocks * Speaker.DOCK_STEPS_PER_BLOCK);
            return (int) Math.max(Byte.MIN_VALUE, Math.min(Byte.MAX_VALUE, step));
        }
    }

    private static int clampHang(int hang) {
        // Shared by Placement.of and write, so both keep the hang in 1..4, which fits the two flag
        // bits once one is taken off.
        return Math.max(1, Math.min(4, hang));
    }

    public static final Payload<FriendlyByteBuf, SpeakerSettingsS2CPacket> PAYLOAD = Payload.of("soundstage", "speaker_settings_s2c", SpeakerSettingsS2CPacket::write, SpeakerSettingsS2CPacket::read);

    private static SpeakerSettingsS2CPacket read(FriendlyByteBuf buf) {
        BlockPos receiverPos = buf.readBlockPos();
        // Unsigned reads give 0..255 and 0..65535; the check below narrows volume to 0..200 and
        // lift to 0..25.
        int volume = buf.readUnsignedByte();
        int lift = buf.readUnsignedByte();
        int cap = buf.readUnsignedShort();
        if (volume > 200 || lift > 25 || !ReachLimit.valid(cap))
            throw new io.netty.handler.codec.DecoderException("Speaker settings name volume " + volume + ", lift " + lift + " and reach " + cap);
        long revision = buf.readLong();
        int count = buf.readVarInt();
        // Refuse a count the remaining bytes cannot hold before allocating for it.
        if (count < 0 || count > buf.readableBytes() / SPEAKER_BYTES)
            throw new io.netty.handler.codec.DecoderException("Speaker settings name " + count + " speakers, more than they hold");
        List<Speaker> speakers = new ArrayList<>(count);
        for (int i = 0; i < count; i++) speakers.add(readSpeaker(buf));
        // Unmodifiable, like the list of.
        return new SpeakerSettingsS2CPacket(receiverPos, volume, lift, cap, revision, List.copyOf(speakers));
    }

    private static Speaker readSpeaker(FriendlyByteBuf buf) {
        BlockPos pos = BlockPos.of(buf.readLong());
        // Kind and channel arrive as ordinals and are mapped back through Bounded.of.
        SpeakerAcoustics kind = Bounded.of(buf.readUnsignedByte(), SpeakerAcoustics.class);
        int trim = buf.readUnsignedByte();
        ChannelMode channel = Bounded.of(buf.readUnsignedByte(), ChannelMode.class);
        int delay = buf.readUnsignedByte();
        // Yaw is read unsigned and pitch signed, so pitch can be negative and is checked against
        // the Aim bounds below.
        int yaw = buf.readUnsignedByte();
        int pitch = buf.readByte();
        int flags = buf.readUnsignedByte();
        int placement = buf.readInt();
        // Refuse out-of-range values and unknown flag bits before the optional dock bytes are read.
        if (trim > 100 || delay > 25 || pitch < Aim.MIN_PITCH_STEP || pitch > Aim.MAX_PITCH_STEP
                || (flags & ~(HANG_BITS | DOCKED_BIT)) != 0
                || !com.callaza.soundstage.core.acoustics.model.Placement.valid(placement))
            throw new io.netty.handler.codec.DecoderException("Speaker settings out of bounds: trim "
                    + trim + ", delay " + delay + ", pitch " + pitch + ", flags " + flags
                    + ", placement " + placement);
        boolean docked = (flags & DOCKED_BIT) != 0;
        int dockX = docked ? buf.readByte() : 0;
        int dockY = docked ? buf.readByte() : 0;
        int dockZ = docked ? buf.readByte() : 0;
        return new Speaker(pos, kind, trim, channel, delay, yaw, pitch,
                (flags & HANG_BITS) + 1, docked,
                dockX, dockY, dockZ, placement);
    }

    /**
     * Field order must match read and readSpeaker exactly; any change here needs the same change
     * there and in SPEAKER_BYTES.
     */
    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(receiverPos);
        // Clamped to the ranges read() accepts.
        buf.writeByte(Math.max(0, Math.min(200, volume)));
        buf.writeByte(Math.max(0, Math.min(25, lift)));
        buf.writeShort(ReachLimit.of(reachCap));
        buf.writeLong(revision);
        buf.writeVarInt(speakers.size());
        for (Speaker speaker : speakers) {
            buf.writeLong(speaker.pos().asLong());
            buf.writeByte(speaker.kind().ordinal());
            buf.writeByte(Math.max(0, Math.min(100, speaker.trim())));
            buf.writeByte(speaker.channel().ordinal());
            // writeByte keeps only the low eight bits of each of these values.
            buf.writeByte(speaker.delayFrames());
            buf.writeByte(speaker.yawStep());
            buf.writeByte(speaker.pitchStep());
            // The hang (1..4, sent as 0..3) and the dock flag share one byte.
            buf.writeByte((clampHang(speaker.hang()) - 1) | (speaker.docked() ? DOCKED_BIT : 0));
            // Sanitized so the receiver's check accepts it.
            buf.writeInt(com.callaza.soundstage.core.acoustics.model.Placement.sanitize(speaker.placement()));
            // The dock offsets follow only for docked speakers.
            if (speaker.docked()) {
                buf.writeByte(speaker.dockX());
                buf.writeByte(speaker.dockY());
                buf.writeByte(speaker.dockZ());
            }
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }
}
