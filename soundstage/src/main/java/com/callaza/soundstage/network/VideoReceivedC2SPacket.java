/*
 * A client-to-server message holding one long, marker, sent as a single long under the id
 * soundstage:video_received_c2s.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public record VideoReceivedC2SPacket(long marker) implements CustomPacketPayload {

    /**
     * read and write are private and are reached only through this codec.
     */
    public static final Payload<FriendlyByteBuf, VideoReceivedC2SPacket> PAYLOAD = Payload.of("soundstage", "video_received_c2s", VideoReceivedC2SPacket::write, VideoReceivedC2SPacket::read);

    private static VideoReceivedC2SPacket read(FriendlyByteBuf buf) {
        return new VideoReceivedC2SPacket(buf.readLong());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeLong(marker);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }

}
