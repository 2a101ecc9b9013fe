/*
 * Payload naming one piece of artwork by a token of at most 32 characters, with a flag choosing
 * the large form; ArtworkS2CPacket carries the same token and flag back. The reading constructor
 * and write must keep the same field order: token, then flag.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public class ArtworkRequestC2SPacket implements CustomPacketPayload {
    public static final Payload<FriendlyByteBuf, ArtworkRequestC2SPacket> PAYLOAD = Payload.of(
            "soundstage",
            "artwork_request_c2s",
            (packet, buf) -> packet.write(buf),
            buf -> new ArtworkRequestC2SPacket(buf));

    public final String token;
    public final boolean large;

    public ArtworkRequestC2SPacket(String token, boolean large) {
        this.token = token;
        this.large = large;
    }

    public ArtworkRequestC2SPacket(FriendlyByteBuf buf) {
        // The 32-character cap matches the one in write, so a longer token fails decoding instead
        // of being read in full.
        this.token = buf.readUtf(32);
        this.large = buf.readBoolean();
    }

    public void write(FriendlyByteBuf buf) {
        // FriendlyByteBuf refuses to encode a token longer than the limit, so the sender fails
        // before the reader's cap is reached.
        buf.writeUtf(token, 32);
        buf.writeBoolean(large);
    }

    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }
}
