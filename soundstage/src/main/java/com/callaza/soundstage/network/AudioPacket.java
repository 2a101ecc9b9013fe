/*
 * Carries one frame of encoded audio for the receiver at a block position. The frame is tagged
 * with a revision, a sequence number and a timecode, and may carry three extra frames, the stream
 * it belongs to, optional mastering settings, a crossover value and a flush flag. The reading
 * constructor and write must keep the same field order. Each length, enum ordinal and volume read
 * from the wire is bounded before use, so a malformed packet fails decoding instead of allocating
 * or indexing out of range. The shorter constructor builds an ordinary packet with flush false.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.dsp.SpeakerCrossovers;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public class AudioPacket implements CustomPacketPayload {

    public static final Payload<FriendlyByteBuf, AudioPacket> PAYLOAD = Payload.of(
        "soundstage", "audio_packet",
        (packet, buf) -> packet.write(buf),
        buf -> new AudioPacket(buf)
    );

    public final BlockPos receiverPos;
    public final long revision;
    public final long sequenceNumber;
    public final byte[] opusData;
    public final SurroundBlock surround;
    public final boolean resumedAfterGap;
    public final Stream stream;
    public final ClientMastering mastering;
    public final int crossoverHz;
    /// Set on flush packets; false for ordinary audio.
    public final boolean flush;
    /**
     * 200000000 nanoseconds is 200 ms.
     */
    public static final long RESUME_GAP_NANOS = 200000000L;

    /**
     * The three arrays travel in this order, each under the same 4000-byte read cap as the main
     * frame.
     */
    public record SurroundBlock(byte[] flFr, byte[] clfe, byte[] slSr) {}

    /**
     * Sent as its ordinal in one unsigned byte, so reordering or inserting constants changes what
     * the other end decodes.
     */
    public enum Stream { SERVER, SHARE }

    @Override public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }

    public AudioPacket(BlockPos receiverPos, long revision, long sequenceNumber, byte[] opusData, boolean resumedAfterGap, long timecodeMillis, SurroundBlock surround, Stream stream, ClientMastering mastering, int crossoverHz) {
        this(receiverPos, revision, sequenceNumber, opusData, resumedAfterGap, timecodeMillis, surround, stream, mastering, crossoverHz, false);
    }
    public AudioPacket(BlockPos receiverPos, long revision, long sequenceNumber, byte[] opusData, boolean resumedAfterGap, long timecodeMillis, SurroundBlock surround, Stream stream, ClientMastering mastering, int crossoverHz, boolean flush) {
        this.flush = flush;
        this.receiverPos = receiverPos;
        this.revision = revision;
        this.sequenceNumber = sequenceNumber;
        this.opusData = opusData;
        this.resumedAfterGap = resumedAfterGap;
        this.timecodeMillis = timecodeMillis;
        this.surround  = surround;
        // A null stream defaults to SERVER, so write can always take an ordinal.
        this.stream = stream == null ? Stream.SERVER : stream;
        this.mastering = mastering;
        // Normalised here and again when read, so the value written is already normalised.
        this.crossoverHz = SpeakerCrossovers.orDefault(crossoverHz);
    }

    /**
     * Declared after the constructors, but assigned in both like every other final field.
     */
    public final long timecodeMillis;

    public AudioPacket(FriendlyByteBuf buf) {
        this.receiverPos = buf.readBlockPos();
        this.revision = buf.readLong();
        this.sequenceNumber = buf.readLong();
        // Caps the frame's length before any of its bytes are read.
        this.opusData = buf.readByteArray(4000);
        this.resumedAfterGap = buf.readBoolean();
        this.timecodeMillis = buf.readLong();
        // A leading boolean says whether the three extra frames follow; if false, none of their
        // bytes are present.
        if (buf.readBoolean()) {
            // Surround frames share the same cap.
            byte[] fl = buf.readByteArray(4000);
            byte[] c = buf.readByteArray(4000);
            byte[] sl = buf.readByteArray(4000);
            this.surround = new SurroundBlock(fl, c, sl);
        } else {
            this.surround = null;
        }
        // Only the known streams are accepted.
        this.stream = Bounded.of(buf.readUnsignedByte(), Stream.class);
        if (buf.readBoolean()) {
            // One unsigned byte can hold 0 to 255, so values from 201 to 255 can arrive and are
            // refused below.
            int volume = buf.readUnsignedByte();
            if (volume > 200) {
                // A volume beyond the mixer's range is refused.
                throw new DecoderException("Audio packet asks for volume " + volume);
            }
            // The levelling flag is only on the wire when mastering is present.
            this.mastering = new ClientMastering(volume, buf.readBoolean());
        } else {
            this.mastering = null;
        }
        // An unsigned byte gives 0 to 255 before normalisation.
        this.crossoverHz = SpeakerCrossovers.orDefault(buf.readUnsignedByte());
        this.flush = buf.readBoolean();
    }

    /// Volume and levelling carried with the audio for the client mixer.
    public record ClientMastering(int volume, boolean levelling) {}

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(this.receiverPos);
        buf.writeLong(this.revision);
        buf.writeLong(this.sequenceNumber);
        // The reader accepts at most 4000 bytes here, so frames must stay within that length.
        buf.writeByteArray(this.opusData);
        buf.writeBoolean(this.resumedAfterGap);
        buf.writeLong(this.timecodeMillis);
        if (this.surround != null) {
            buf.writeBoolean(true);
            buf.writeByteArray(this.surround.flFr());
            buf.writeByteArray(this.surround.clfe());
            buf.writeByteArray(this.surround.slSr());
        } else {
            buf.writeBoolean(false);
        }
        // The ordinal fits in one byte and is checked on read through Bounded.of.
        buf.writeByte(this.stream.ordinal());
        if (this.mastering != null) {
            buf.writeBoolean(true);
            // Clamped to 0 to 200 before writing, so 250 is sent as 200 and a negative value as 0;
            // this writer never trips the reader's volume check.
            buf.writeByte(Math.max(0, Math.min(200, this.mastering.volume())));
            buf.writeBoolean(this.mastering.levelling());
        } else {
            buf.writeBoolean(false);
        }
        buf.writeByte(this.crossoverHz);
        buf.writeBoolean(this.flush);
    }
}
