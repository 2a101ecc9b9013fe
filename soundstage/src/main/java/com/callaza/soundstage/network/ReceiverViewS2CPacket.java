/*
 * Serializes a snapshot of a receiver's state for the client as five optional sections picked by a
 * bit mask: 1 controls, 2 the current track, 4 the queue, 8 linked members and 16 display walls.
 * write sends the position and a reachable flag. Only when reachable does it add the mask byte and
 * each flagged section in ascending bit order. read follows that same order exactly, so adding or
 * reordering a section must change both sides. Each writer clamps numbers and truncates lists to
 * the bounds its reader checks; input outside those bounds raises DecoderException.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.PlayState;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.view.ReceiverView;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/**
 * Everything a client sees about a receiver, as a set of independent parts. A set {@link #sections() bit}
 * names a part the payload carries; parts whose bit is cleared are read back as their defaults.
 */
public record ReceiverViewS2CPacket(BlockPos pos, boolean reachable, int sections, ReceiverView view)
        implements CustomPacketPayload {
    /**
     * Binds the "soundstage"/"receiver_view_s2c" id to write and read; type() hands back this
     * payload's type.
     */
    public static final Payload<FriendlyByteBuf, ReceiverViewS2CPacket> PAYLOAD = Payload.of(
            "soundstage", "receiver_view_s2c",
            (packet, buf) -> packet.write(buf),
            ReceiverViewS2CPacket::read);

    /**
     * Caps on the audio option and queue lists: writers send at most this many, and readers pass
     * them to Bounded.count as the limit.
     */
    public static final int MAX_AUDIO_OPTIONS = 64;
    public static final int MAX_QUEUE_ENTRIES = 10_001;

    /**
     * Text length limits shared by readUtf on decode and by PacketText.clip and writeUtf on
     * encode, so each text field has one bound for both sides.
     */
    static final int MAX_AUDIO_KEY = 64;
    static final int MAX_AUDIO_LABEL = 320;
    static final int MAX_QUEUE_ARTIST = 120;

    static final int MAX_TEXT = 256;
    static final int MAX_ADDRESS = 2048;
    /**
     * A byte budget for the queue rows in writeQueue, unlike the other limits, which bound counts
     * or numeric ranges.
     */
    static final int MAX_QUEUE_BYTES = 655360;
    static final int MAX_MEMBERS = 1024;
    static final int MAX_KIND = 32;
    static final int MAX_WALLS = 256;
    /**
     * Inclusive upper bounds: readControls rejects larger values and writeControls clamps down to
     * them.
     */
    static final int MAX_LOOP_MODE = 2;
    static final int MAX_CROSSOVER = 1000;

    /** Keeps only the known section bits, and none at all for an unreachable receiver. */
    public ReceiverViewS2CPacket {
        // Example: reachable with 0x25 keeps 0x05 (controls and queue); unreachable with 0x1f
        // becomes 0, so has() is false for every section.
        sections = reachable ? (sections & 0x1f) : 0;
    }

    /** A view for a receiver the player cannot reach; it carries no parts. */
    public static ReceiverViewS2CPacket away(BlockPos pos) {
        return new ReceiverViewS2CPacket(pos, false, 0, ReceiverView.EMPTY);
    }

    /**
     * True when any bit of the argument is set in sections, so a combined mask such as 3 asks
     * whether controls or track is present.
     */
    public boolean has(int section) {
        return (sections & section) != 0;
    }

    private static ReceiverViewS2CPacket read(FriendlyByteBuf buf) {
        var pos = buf.readBlockPos();
        // An unreachable receiver carries nothing after the flag, matching write's early return.
        if (!buf.readBoolean()) return away(pos);
        int sections = buf.readUnsignedByte();
        // Unknown bits are refused here rather than masked off as the constructor does.
        if ((sections & ~0x1f) != 0) {
            throw new DecoderException("Receiver view names parts " + sections);
        }
        // Sections are read in bit order 1, 2, 4, 8, 16, the order write uses; an absent section
        // takes its default or an empty list.
        var controls = (sections & 1) != 0 ? readControls(buf) : ReceiverView.Controls.DEFAULT;
        var track = (sections & 2) != 0 ? readTrack(buf) : ReceiverView.Track.NONE;
        var queue = (sections & 4) != 0 ? readQueue(buf) : List.<ReceiverView.QueueRow>of();
        var group = (sections & 8) != 0 ? readMembers(buf) : List.<ReceiverView.Member>of();
        var screens = (sections & 0x10) != 0 ? readDisplays(buf) : ReceiverView.Displays.NONE;
        return new ReceiverViewS2CPacket(pos, true, sections,
                new ReceiverView(controls, track, queue, group, screens));
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(reachable);
        if (!reachable) return;
        // The mask fits one byte because the constructor keeps it within 0x1f.
        buf.writeByte(sections);
        if (has(1)) writeControls(buf, view.controls());
        if (has(2)) writeTrack(buf, view.track());
        if (has(4)) writeQueue(buf, view.queue());
        if (has(8)) writeMembers(buf, view.members());
        if (has(16)) writeDisplays(buf, view.displays());
    }

    private static ReceiverView.Controls readControls(FriendlyByteBuf buf) {
        int volume = buf.readVarInt();
        int loop = buf.readVarInt();
        int crossover = buf.readVarInt();
        // Ranges are inclusive: volume 0 to 200, loop 0 to MAX_LOOP_MODE, crossover 0 to
        // MAX_CROSSOVER.
        if (volume < 0 || volume > 200 || loop < 0 || loop > MAX_LOOP_MODE
                || crossover < 0 || crossover > MAX_CROSSOVER) {
            throw new DecoderException("Receiver view names volume " + volume + ", loop "
                    + loop + ", crossover " + crossover);
        }
        boolean shuffle = buf.readBoolean();
        boolean locked = buf.readBoolean();
        // The owner sits behind a presence flag, so null goes out as false with no UUID after it.
        UUID owner = buf.readBoolean() ? buf.readUUID() : null;
        boolean picture = buf.readBoolean();
        boolean levelling = buf.readBoolean();
        boolean browse = buf.readBoolean();
        boolean playing = buf.readBoolean();
        return new ReceiverView.Controls(volume, loop, shuffle, locked, owner, picture, levelling, crossover,
                browse, playing);
    }

    private static void writeControls(FriendlyByteBuf buf, ReceiverView.Controls controls) {
        // The clamping keeps the reader's range check from failing: a volume of 250 goes out as
        // 200, and -5 goes out as 0.
        buf.writeVarInt(Math.max(0, Math.min(200, controls.volume())));
        buf.writeVarInt(Math.max(0, Math.min(MAX_LOOP_MODE, controls.loopMode())));
        buf.writeVarInt(Math.max(0, Math.min(MAX_CROSSOVER, controls.crossoverHz())));
        buf.writeBoolean(controls.shuffle());
        buf.writeBoolean(controls.locked());
        buf.writeBoolean(controls.owner() != null);
        if (controls.owner() != null) buf.writeUUID(controls.owner());
        buf.writeBoolean(controls.picture());
        buf.writeBoolean(controls.levelling());
        buf.writeBoolean(controls.browse());
        buf.writeBoolean(controls.playing());
    }

    private static ReceiverView.Track readTrack(FriendlyByteBuf buf) {
        var title = buf.readUtf(MAX_TEXT);
        var artist = buf.readUtf(MAX_TEXT);
        var thumbnail = buf.readUtf(MAX_ADDRESS);
        // The writer sends the state's ordinal as one byte. Position, duration and seeks pass
        // through with no range check.
        var state = PlayState.byId(buf.readByte());
        long position = buf.readLong();
        long duration = buf.readLong();
        int seeks = buf.readVarInt();
        AudioChoice.Offer audio = buf.readBoolean() ? readAudio(buf) : null;
        return new ReceiverView.Track(title, artist, thumbnail, state, position, duration, seeks, audio);
    }

    private static void writeTrack(FriendlyByteBuf buf, ReceiverView.Track track) {
        buf.writeUtf(PacketText.clip(track.title(), MAX_TEXT), MAX_TEXT);
        buf.writeUtf(PacketText.clip(track.artist(), MAX_TEXT), MAX_TEXT);
        buf.writeUtf(PacketText.clip(track.thumbnail(), MAX_ADDRESS), MAX_ADDRESS);
        buf.writeByte(track.state().ordinal());
        buf.writeLong(track.position());
        buf.writeLong(track.duration());
        buf.writeVarInt(track.seeks());
        buf.writeBoolean(track.audio() != null);
        if (track.audio() != null) writeAudio(buf, track.audio());
    }

    private static AudioChoice.Offer readAudio(FriendlyByteBuf buf) {
        // The option count goes through Bounded.count with MAX_AUDIO_OPTIONS as the limit. Each
        // option is a key followed by a label.
        int count = Bounded.count(buf, MAX_AUDIO_OPTIONS, "audio tracks");
        List<AudioChoice.Option> options = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            options.add(new AudioChoice.Option(buf.readUtf(MAX_AUDIO_KEY), buf.readUtf(MAX_AUDIO_LABEL)));
        }
        var selected = buf.readUtf(MAX_AUDIO_KEY);
        // defaultLabel and missingLanguage each sit behind a presence flag, while selected is
        // always sent.
        var defaultLabel = buf.readBoolean() ? buf.readUtf(MAX_AUDIO_LABEL) : null;
        var missingLanguage = buf.readBoolean() ? buf.readUtf(MAX_AUDIO_LABEL) : null;
        return new AudioChoice.Offer(options, selected, defaultLabel, missingLanguage);
    }

    private static void writeAudio(FriendlyByteBuf buf, AudioChoice.Offer audio) {
        var options = audio.options();
        // Only the first MAX_AUDIO_OPTIONS options are sent; a list of 70 goes out as 64.
        int count = Math.min(options.size(), MAX_AUDIO_OPTIONS);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            buf.writeUtf(PacketText.clip(options.get(i).key(), MAX_AUDIO_KEY), MAX_AUDIO_KEY);
            buf.writeUtf(PacketText.clip(options.get(i).label(), MAX_AUDIO_LABEL), MAX_AUDIO_LABEL);
        }
        buf.writeUtf(PacketText.clip(audio.selected(), MAX_AUDIO_KEY), MAX_AUDIO_KEY);
        buf.writeBoolean(audio.defaultLabel() != null);
        if (audio.defaultLabel() != null) {
            buf.writeUtf(PacketText.clip(audio.defaultLabel(), MAX_AUDIO_LABEL), MAX_AUDIO_LABEL);
        }
        buf.writeBoolean(audio.missingLanguage() != null);
        if (audio.missingLanguage() != null) {
            buf.writeUtf(PacketText.clip(audio.missingLanguage(), MAX_AUDIO_LABEL), MAX_AUDIO_LABEL);
        }
    }

    private static List<ReceiverView.QueueRow> readQueue(FriendlyByteBuf buf) {
        // The count is a fixed four-byte int rather than a VarInt because writeQueue patches it in
        // after the rows are written.
        int size = Bounded.count(buf.readInt(), MAX_QUEUE_ENTRIES, "queued tracks");
        List<ReceiverView.QueueRow> rows = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            // The title is read before the constructor call because the record takes id first.
            // Java evaluates the remaining arguments left to right, which gives id, artist,
            // duration in wire order.
            var title = buf.readUtf(MAX_TEXT);
            rows.add(new ReceiverView.QueueRow(buf.readLong(), title,
                    buf.readUtf(MAX_QUEUE_ARTIST), buf.readLong()));
        }
        return rows;
    }

    private static void writeQueue(FriendlyByteBuf buf, List<ReceiverView.QueueRow> queue) {
        // A zero placeholder holds the count slot, and setInt later overwrites it with the number
        // of rows actually written.
        int countAt = buf.writerIndex();
        buf.writeInt(0);
        int start = buf.writerIndex();
        int sent = 0;
        for (var row : queue) {
            // Stops at MAX_QUEUE_ENTRIES rows, or once the rows written since start exceed
            // MAX_QUEUE_BYTES. The check runs before each row, so the last row written can take
            // the total past the byte limit. For example, once the rows so far take 655400 bytes,
            // no further row is written.
            if (sent == MAX_QUEUE_ENTRIES || buf.writerIndex() - start > MAX_QUEUE_BYTES) break;
            buf.writeUtf(PacketText.clip(row.title(), MAX_TEXT), MAX_TEXT);
            buf.writeLong(row.id());
            buf.writeUtf(PacketText.clip(row.artist(), MAX_QUEUE_ARTIST), MAX_QUEUE_ARTIST);
            buf.writeLong(row.durationMillis());
            sent++;
        }
        buf.setInt(countAt, sent);
    }

    private static List<ReceiverView.Member> readMembers(FriendlyByteBuf buf) {
        // The member count is bounded by MAX_MEMBERS. The channel byte, which the writer sends as
        // an ordinal, is resolved through Bounded.of against ChannelMode.
        int count = Bounded.count(buf, MAX_MEMBERS, "linked speakers");
        List<ReceiverView.Member> members = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long pos = buf.readLong();
            var kind = buf.readUtf(MAX_KIND);
            var channel = Bounded.of(buf.readUnsignedByte(), ChannelMode.class);
            members.add(new ReceiverView.Member(pos, kind, channel));
        }
        return members;
    }

    private static void writeMembers(FriendlyByteBuf buf, List<ReceiverView.Member> members) {
        // A list longer than MAX_MEMBERS is cut to its first MAX_MEMBERS entries.
        int count = Math.min(members.size(), MAX_MEMBERS);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            var member = members.get(i);
            buf.writeLong(member.pos());
            buf.writeUtf(PacketText.clip(member.kind(), MAX_KIND), MAX_KIND);
            buf.writeByte(member.channel().ordinal());
        }
    }

    private static ReceiverView.Displays readDisplays(FriendlyByteBuf buf) {
        // The unloaded count comes before the walls and must lie between 0 and MAX_MEMBERS.
        int unloaded = buf.readVarInt();
        if (unloaded < 0 || unloaded > MAX_MEMBERS) {
            throw new DecoderException("Receiver view names " + unloaded + " screens not loaded");
        }
        int count = Bounded.count(buf, MAX_WALLS, "displays");
        List<ReceiverView.Wall> walls = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            long anchor = buf.readLong();
            int width = buf.readUnsignedByte();
            int height = buf.readUnsignedByte();
            int facing = buf.readUnsignedByte();
            // Each wall is 1 to 16 blocks on a side, and its facing must index FACINGS. The fill
            // flag is read last, after these checks pass.
            if (width < 1 || height < 1 || width > 16
                    || height > 16 || facing >= ReceiverView.Wall.FACINGS.size()) {
                throw new DecoderException("Receiver view names a " + width + " by " + height
                        + " display facing " + facing);
            }
            walls.add(new ReceiverView.Wall(anchor, width, height, facing, buf.readBoolean()));
        }
        return new ReceiverView.Displays(walls, unloaded);
    }

    private static void writeDisplays(FriendlyByteBuf buf, ReceiverView.Displays displays) {
        // The writer clamps these to what the reader accepts: a width of 20 goes out as 16, a
        // width of 0 as 1, and facing is held to the last FACINGS index.
        buf.writeVarInt(Math.max(0, Math.min(MAX_MEMBERS, displays.unloaded())));
        int count = Math.min(displays.walls().size(), MAX_WALLS);
        buf.writeVarInt(count);
        for (int i = 0; i < count; i++) {
            var wall = displays.walls().get(i);
            buf.writeLong(wall.anchor());
            buf.writeByte(Math.max(1, Math.min(16, wall.width())));
            buf.writeByte(Math.max(1, Math.min(16, wall.height())));
            buf.writeByte(Math.max(0, Math.min(ReceiverView.Wall.FACINGS.size() - 1, wall.facing())));
            buf.writeBoolean(wall.fill());
        }
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }
}
