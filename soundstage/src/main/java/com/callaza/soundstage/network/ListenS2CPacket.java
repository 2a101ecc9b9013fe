/*
 * Immutable record telling the client which source a receiver plays and how, encoded by write and
 * decoded by read in the same field order. Volume is held to 0 to 200 in one unsigned byte. The
 * crossover travels as one byte and passes through SpeakerCrossovers.orDefault on arrival.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.dsp.SpeakerCrossovers;

import dev.calbevel.armalib.platform.network.Payload;

import io.netty.handler.codec.DecoderException;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/**
 * Tells a client what a receiver plays and how: the source key, its revision, the volume,
 * levelling and the speaker crossover.
 */
public record ListenS2CPacket(BlockPos receiverPos, String key, long revision, int volume,
                              boolean levelling, int crossoverHz) implements CustomPacketPayload
{

    public static final Payload<FriendlyByteBuf, ListenS2CPacket> PAYLOAD =
            Payload.of("soundstage", "listen_s2c",
                    (pkt, buf) -> pkt.write(buf),
                    ListenS2CPacket::read);

    /** A packet that names no source. */
    public static ListenS2CPacket none(BlockPos receiverPos)
    {
        // An empty key marks no source, which names() reports as false; the other fields take
        // neutral values, with the crossover at 80.
        return new ListenS2CPacket(receiverPos, "", 0L, 0, false, 80);
    }

    /** Whether the packet names a source. */
    public boolean names()
    {
        return !this.key.isEmpty();
    }

    private static ListenS2CPacket read(FriendlyByteBuf buf)
    {
        BlockPos receiver = buf.readBlockPos();
        String key = buf.readUtf(256);
        long revision = buf.readLong();
        int volume = buf.readUnsignedByte();
        // Values 201 to 255 fit the byte but exceed the volume range, so they fail decoding.
        if (volume > 200)
        {
            throw new DecoderException("Listen packet asks for volume " + volume);
        }
        boolean levelling = buf.readBoolean();
        int crossover = SpeakerCrossovers.orDefault(buf.readUnsignedByte());
        return new ListenS2CPacket(receiver, key, revision, volume, levelling, crossover);
    }

    private void write(FriendlyByteBuf buf)
    {
        buf.writeBlockPos(this.receiverPos);
        buf.writeUtf(this.key, 256);
        buf.writeLong(this.revision);
        // Volume is clamped to 0 to 200 before sending, so this writer never trips the reader's
        // check; e.g. 250 goes out as 200.
        buf.writeByte(Math.max(0, Math.min(200, this.volume)));
        buf.writeBoolean(this.levelling);
        buf.writeByte(this.crossoverHz);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type()
    {
        return PAYLOAD.type();
    }
}
