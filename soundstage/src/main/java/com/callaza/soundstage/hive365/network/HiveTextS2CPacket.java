/*
 * Carries the server's outcome for a sent shoutout or request back to the client. It has three
 * fields: the station id, clipped to 32 characters, and the form and outcome, each sent as a
 * one-byte ordinal.
 */
package com.callaza.soundstage.hive365.network;

import com.callaza.soundstage.core.hive365.TextRequest;
import com.callaza.soundstage.core.hive365.VoteOutcome;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/** The server's outcome for a sent shoutout or request. */
public record HiveTextS2CPacket(String stationId, TextRequest.Form form,
                                VoteOutcome outcome) implements CustomPacketPayload {
    /**
     * Binds the channel id "soundstage:hive365_text_s2c" to this record's writer and reader.
     */
    public static final Payload<FriendlyByteBuf, HiveTextS2CPacket> PAYLOAD =
            Payload.of("soundstage", "hive365_text_s2c",
                    (packet, buf) -> packet.write(buf), HiveTextS2CPacket::read);

    private static HiveTextS2CPacket read(FriendlyByteBuf buf) {
        String id = buf.readUtf(32);
        // Form and outcome are read back from their ordinals, so both enums must keep the same
        // order on client and server.
        TextRequest.Form form = Bounded.of(buf.readByte(), TextRequest.Form.class);
        return new HiveTextS2CPacket(id, form, Bounded.of(buf.readByte(), VoteOutcome.class));
    }

    private void write(FriendlyByteBuf buf) {
        // Clipped to the 32-char read cap.
        String id = stationId.length() > 32 ? stationId.substring(0, 32) : stationId;
        buf.writeUtf(id, 32);
        // Form is written before outcome, the same order that read() expects.
        buf.writeByte(form.ordinal());
        buf.writeByte(outcome.ordinal());
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }
}
