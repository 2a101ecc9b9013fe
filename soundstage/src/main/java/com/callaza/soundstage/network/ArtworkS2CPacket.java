/*
 * Carries artwork as PNG bytes for a token and size flag, or, through later, an empty reply with
 * the later flag set. On the wire it is token, large flag, later flag, a var-int length, then the
 * bytes. Both the write path and the reading constructor hold to a 900000-byte limit, so no size
 * is allocated that the other end would refuse.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import io.netty.handler.codec.DecoderException;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public class ArtworkS2CPacket implements CustomPacketPayload {
    public static final Payload<FriendlyByteBuf, ArtworkS2CPacket> PAYLOAD = Payload.of(
            "soundstage",
            "artwork_s2c",
            (packet, buf) -> packet.write(buf),
            buf -> new ArtworkS2CPacket(buf));

    public final String token;
    public final boolean large;
    public final byte[] png;
    public final boolean later;

    public ArtworkS2CPacket(String token, boolean large, byte[] png) {
        this(token, large, png, false);
    }

    private ArtworkS2CPacket(String token, boolean large, byte[] png, boolean later) {
        this.token = token;
        this.large = large;
        // A null picture becomes an empty array, so write can always take its length.
        this.png = png == null ? new byte[0] : png;
        this.later = later;
    }

    /**
     * The reply has no picture, so its png is the empty array and only the flags carry meaning.
     */
    public static ArtworkS2CPacket later(String token, boolean large) {
        return new ArtworkS2CPacket(token, large, null, true);
    }

    public ArtworkS2CPacket(FriendlyByteBuf buf) {
        this.token = buf.readUtf(32);
        this.large = buf.readBoolean();
        this.later = buf.readBoolean();
        int size = buf.readVarInt();
        // Refuses an impossible size before allocating for it.
        if (size < 0 || size > 900000) {
            throw new DecoderException("Artwork of " + size + " bytes is larger than a picture may be");
        }
        // A size of 0 is accepted and gives an empty picture, which is what both a later reply and
        // an oversize picture arrive as.
        this.png = new byte[size];
        buf.readBytes(this.png);
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeUtf(token, 32);
        buf.writeBoolean(large);
        // Field order must match the reading constructor: token, large, later, then the
        // length-prefixed bytes.
        buf.writeBoolean(later);
        // Artwork the receiver would refuse is sent empty instead.
        byte[] sent = png.length > 900000 ? new byte[0] : png;
        // At the boundary, exactly 900000 bytes is sent and accepted, while 900001 bytes is sent
        // as length 0.
        buf.writeVarInt(sent.length);
        buf.writeBytes(sent);
    }

    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }
}
