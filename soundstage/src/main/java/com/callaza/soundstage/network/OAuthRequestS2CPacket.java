/*
 * Sends a verification address and a user code from the server to the client. They are written and
 * read in the same order, with length caps of 256 and 64.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import lombok.AllArgsConstructor;
import lombok.Getter;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

@AllArgsConstructor
@Getter
public class OAuthRequestS2CPacket implements CustomPacketPayload {
    public static final Payload<FriendlyByteBuf, OAuthRequestS2CPacket> PAYLOAD = Payload.of("soundstage", "oauth_request", (packet, buf) -> packet.toBytes(buf), OAuthRequestS2CPacket::new);

    public final String verificationUrl;
    public final String userCode;

    public OAuthRequestS2CPacket(FriendlyByteBuf buf) {
        this.verificationUrl = buf.readUtf(256);
        this.userCode = buf.readUtf(64);
    }

    /**
     * These caps must equal the ones in the buffer constructor. The values are passed as given and
     * are not clipped first.
     */
    public void toBytes(FriendlyByteBuf buf) {
        buf.writeUtf(this.verificationUrl, 256);
        buf.writeUtf(this.userCode, 64);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }

}
