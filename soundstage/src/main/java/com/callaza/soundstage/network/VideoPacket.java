/*
 * Carries one step of a video show to the screen block at receiverPos: a START with the screen
 * size and optionally a stream, FRAME pictures, CLOCK times, and a STOP. All four kinds share one
 * wire layout, so width, height, millis and flag mean different things for each kind. The static
 * factories fill the fields and write sends them. The buffer constructor reads them back in the
 * same order, then check refuses values the kind cannot hold. frames cuts a large picture into
 * fragments, whose total and offset fragmentTotal and fragmentOffset read back.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.VideoStream;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/**
 * One step of a projector's show, sent from the server to the screen's blocks.
 *
 * <p>A frame too large to fit one packet is sent in fragments, every one
 * naming the size of the whole unit it came from and where its own bytes go.
 * A fragment is checked against the total it names; memory is bounded by the
 * unit.</p>
 */
public class VideoPacket implements CustomPacketPayload {

    /**
     * The codec pairs write with the buffer constructor, so both must handle the same fields in
     * the same order.
     */
    public static final Payload<FriendlyByteBuf, VideoPacket> PAYLOAD = Payload.of("soundstage", "video", VideoPacket::write, VideoPacket::new);

    /** The most data a unit of a frame may carry, whether in one packet or in fragments. */
    public static final int MAX_DATA = 4 * 1024 * 1024;

    /** The most data a single packet may carry. */
    public static final int MAX_PACKET_DATA = 1_000_000;

    /** The widest or tallest picture a START may name. */
    public static final int MAX_SIDE = 8192;

    /**
     * Shared in place of null, so data.length can always be taken.
     */
    private static final byte[] EMPTY = new byte[0];

    public final BlockPos receiverPos;
    public final Kind kind;
    /** The version of the show a frame belongs to. */
    public final int generation;
    /**
     * A frame's pts or a CLOCK's time; START and STOP carry 0.
     */
    public final long millis;
    /**
     * Set on a START that carries a stream; a frame's needsDisplay; a CLOCK's paused.
     */
    public final boolean flag;
    /**
     * A START carries the screen's width here. A fragment of a FRAME carries the
     * size of the whole unit here and its own offset into that unit in
     * {@link #height}; a whole frame carries 0 in both.
     */
    public final int width;
    /**
     * A START's height cap, or a fragment's offset into its unit.
     */
    public final int height;
    public final byte[] data;

    private VideoPacket(BlockPos receiverPos, Kind kind, int generation, long millis, boolean flag, int width, int height, byte[] data) {
        this.receiverPos = receiverPos;
        this.kind = kind;
        this.generation = generation;
        this.millis = millis;
        this.flag = flag;
        this.width = width;
        this.height = height;
        this.data = data != null ? data : EMPTY;
    }

    /**
     * A START packet that carries the stream to play, encoded, and sets the flag.
     * Without a stream it is the same as a plain START.
     */
    public static VideoPacket start(BlockPos pos, int generation, int widthCap, int heightCap, VideoStream stream) {
        if (stream == null) {
            return start(pos, generation, widthCap, heightCap);
        }
        // The caps go into width and height, which check holds to 0..MAX_SIDE on receipt, so a cap
        // beyond that yields a packet the receiver refuses.
        return new VideoPacket(pos, Kind.START, generation, 0, true, widthCap, heightCap, stream.encode());
    }

    public static VideoPacket start(BlockPos pos, int generation, int widthCap, int heightCap) {
        return new VideoPacket(pos, Kind.START, generation, 0, false, widthCap, heightCap, EMPTY);
    }

    /**
     * The stream a START names, or H264 when this packet is of any other kind.
     */
    public VideoStream stream() {
        // A START's data is decoded afresh on every call; no other kind's data is ever read as a
        // stream.
        return kind == Kind.START ? VideoStream.decode(data) : VideoStream.H264;
    }

    /**
     * The size of the whole unit a frame packet came from, or 0 for a whole
     * picture that travelled in this packet alone.
     */
    public int fragmentTotal() {
        // The kind test keeps a START's width, which is the screen width, from being taken as a
        // total.
        return kind == Kind.FRAME ? width : 0;
    }

    public int fragmentOffset() {
        return kind == Kind.FRAME ? height : 0;
    }

    /**
     * Frame packets for a picture, in one packet when it fits one and in as many
     * fragments as it takes when it does not. Fragments are exact slices of the
     * stream -- concatenated in order, they are the frame.
     */
    public static List<VideoPacket> frames(BlockPos pos, int generation, long pts, boolean needsDisplay, byte[] stream) {
        // A stream of exactly MAX_PACKET_DATA bytes still goes whole, with total and offset 0. For
        // example, 2,500,000 bytes makes (2,500,000 + 999,999) / 1,000,000 = 3 fragments at
        // offsets 0, 1,000,000 and 2,000,000, the last holding 500,000 bytes, and each names a
        // total of 2,500,000.
        if (stream.length <= MAX_PACKET_DATA) {
            return List.of(frame(pos, generation, pts, needsDisplay, stream));
        }
        // Bounded before anything is allocated.
        if (stream.length > MAX_DATA) {
            // check on the receiver refuses a total above MAX_DATA, so the sender fails here
            // instead.
            throw new IllegalArgumentException("a unit of " + stream.length + " bytes");
        }
        List<VideoPacket> packets = new ArrayList<>((stream.length + MAX_PACKET_DATA - 1) / MAX_PACKET_DATA);
        for (int offset = 0; offset < stream.length; offset += MAX_PACKET_DATA) {
            byte[] part = Arrays.copyOfRange(stream, offset, Math.min(stream.length, offset + MAX_PACKET_DATA));
            packets.add(new VideoPacket(pos, Kind.FRAME, generation, pts, needsDisplay, stream.length, offset, part));
        }
        return packets;
    }

    public static VideoPacket frame(BlockPos pos, int generation, long pts, boolean needsDisplay, byte[] stream) {
        // Total and offset of 0 mark a whole picture, which check skips and fragmentTotal reports
        // as 0.
        return new VideoPacket(pos, Kind.FRAME, generation, pts, needsDisplay, 0, 0, stream);
    }

    public static VideoPacket clock(BlockPos pos, int generation, long millis, boolean paused) {
        return new VideoPacket(pos, Kind.CLOCK, generation, millis, paused, 0, 0, EMPTY);
    }

    public static VideoPacket stop(BlockPos pos, int generation) {
        return new VideoPacket(pos, Kind.STOP, generation, 0, false, 0, 0, EMPTY);
    }

    public VideoPacket(FriendlyByteBuf buf) {
        this.receiverPos = buf.readBlockPos();
        // The kind arrives as the byte write took from its ordinal.
        this.kind = Bounded.of(buf.readByte(), Kind.class);
        this.generation = buf.readInt();
        this.millis = buf.readLong();
        this.flag = buf.readBoolean();
        this.width = buf.readInt();
        this.height = buf.readInt();
        // Capped before the array is made.
        this.data = buf.readByteArray(MAX_DATA);
        // Runs only after every field is read, since each kind's rules depend on width, height and
        // data together.
        check();
    }

    private void check() {
        if (kind == Kind.START) {
            if (width < 0 || width > MAX_SIDE || height < 0 || height > MAX_SIDE) {
                throw new DecoderException("A picture of " + width + "x" + height);
            }
            try {
                // Decoded only to turn an unreadable stream into a DecoderException; the result is
                // dropped.
                VideoStream.decode(data);
            } catch (IllegalArgumentException thrown) {
                throw new DecoderException("A stream that cannot be read: " + thrown.getMessage());
            }
        } else if (kind == Kind.FRAME && width != 0) {
            // The long cast keeps offset plus length from wrapping. A unit of 2,500,000 with a
            // 500,000-byte piece at 2,000,000 ends exactly at 2,500,000 and passes; a 600,000-byte
            // piece there fails. CLOCK and STOP get no check.
            if (width < 0 || width > MAX_DATA || height < 0 || (long) height + data.length > width) {
                throw new DecoderException("A piece of " + data.length + " bytes at " + height + " of a unit of " + width);
            }
        }
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(receiverPos);
        buf.writeByte(kind.ordinal());
        buf.writeInt(generation);
        buf.writeLong(millis);
        buf.writeBoolean(flag);
        buf.writeInt(width);
        buf.writeInt(height);
        buf.writeByteArray(data);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }

    /**
     * Sent as the ordinal, so the order of these constants is part of the wire format.
     */
    public enum Kind {
        START,
        FRAME,
        CLOCK,
        STOP
    }
}
