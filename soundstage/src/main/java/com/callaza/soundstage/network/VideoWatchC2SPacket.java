/*
 * A client-to-server payload that carries a receiver position and a Watching state. write puts the
 * block position first and the state's ordinal second, as one byte. read takes them back in the
 * same order.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.video.Watching;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/**
 * Client to server: the watch state a player reports for the receiver at {@code receiverPos}.
 */
public record VideoWatchC2SPacket(BlockPos receiverPos, Watching state) implements CustomPacketPayload {

    /**
     * Pairs the channel id with the writer and reader. type() returns this payload's type, so
     * sending and dispatch use the same id.
     */
    public static final Payload<FriendlyByteBuf, VideoWatchC2SPacket> PAYLOAD =
        Payload.of("soundstage", "video_watch_c2s", (b, buf) -> b.write(buf), VideoWatchC2SPacket::read);

    private static VideoWatchC2SPacket read(FriendlyByteBuf buf) {
        // The position must be read first, because write puts it before the state byte.
        BlockPos pos = buf.readBlockPos();

        // The state byte goes through Bounded rather than a raw ordinal lookup.
        return new VideoWatchC2SPacket(
            pos, Bounded.of(buf.readByte(), Watching.class));
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(receiverPos);
        // One byte per state. read maps the byte back through Bounded.of with the Watching class.
        buf.writeByte(state.ordinal());
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }
}
