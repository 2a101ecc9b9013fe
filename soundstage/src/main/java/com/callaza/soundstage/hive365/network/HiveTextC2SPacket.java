/*
 * Carries a shoutout or request from the client to a screen's receiver. The form byte is written
 * before the text so that the reader knows which cap to apply to the first string. Both sides clip
 * every string to its readUtf cap, and write() also passes the text through TextRequest.clean.
 */
package com.callaza.soundstage.hive365.network;

import com.callaza.soundstage.core.hive365.TextRequest;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/** Receiver-bound Hive365 text: a shoutout or a request, aimed at a screen. */
public record HiveTextC2SPacket(BlockPos screenPos, String stationId, TextRequest.Form form,
                                String first, String second) implements CustomPacketPayload {
    /**
     * Binds the channel id "soundstage:hive365_text_c2s" to this record's writer and reader.
     */
    public static final Payload<FriendlyByteBuf, HiveTextC2SPacket> PAYLOAD =
            Payload.of("soundstage", "hive365_text_c2s",
                    (packet, buf) -> packet.write(buf), HiveTextC2SPacket::read);

    private static HiveTextC2SPacket read(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        String id = buf.readUtf(32);
        TextRequest.Form form = Bounded.of(buf.readByte(), TextRequest.Form.class);
        // A shoutout's first text may be up to 255 characters and a request's up to 120; the
        // second text is always capped at 120.
        int cap = form == TextRequest.Form.SHOUTOUT ? 255 : 120;
        return new HiveTextC2SPacket(pos, id, form, buf.readUtf(cap), buf.readUtf(120));
    }

    private void write(FriendlyByteBuf buf) {
        // Must pick the same cap as read(), or a valid shoutout could fail to decode.
        int cap = form == TextRequest.Form.SHOUTOUT ? 255 : 120;
        buf.writeBlockPos(screenPos);
        buf.writeUtf(clip(stationId, 32), 32);
        buf.writeByte(form.ordinal());
        // Cleaned first and then clipped, so that whatever clean returns still fits the cap.
        buf.writeUtf(clip(TextRequest.clean(first, cap), cap), cap);
        buf.writeUtf(clip(TextRequest.clean(second, 120), 120),
                120);
    }

    // Cut to the cap so writeUtf never rejects the string.
    private static String clip(String s, int max) {
        return s.length() > max ? s.substring(0, max) : s;
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }
}
