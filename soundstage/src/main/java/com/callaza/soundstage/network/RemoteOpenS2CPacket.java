/*
 * Tells the client which receiver's remote to open by sending only that receiver's block position.
 * write and read are the codec pair that PAYLOAD binds under the "soundstage"/"remote_open_s2c"
 * id, and type() reports that payload.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/**
 * Tells the client to open the remote for the receiver at the given position.
 */
public record RemoteOpenS2CPacket(BlockPos receiverPos) implements CustomPacketPayload {
    public static final Payload<FriendlyByteBuf, RemoteOpenS2CPacket> PAYLOAD = Payload.of(
            "soundstage", "remote_open_s2c",
            (packet, buf) -> packet.write(buf),
            RemoteOpenS2CPacket::read);

    /**
     * Reads exactly the one position that write sends; no other field follows it.
     */
    private static RemoteOpenS2CPacket read(FriendlyByteBuf buf) {
        return new RemoteOpenS2CPacket(buf.readBlockPos());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(receiverPos);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }
}
