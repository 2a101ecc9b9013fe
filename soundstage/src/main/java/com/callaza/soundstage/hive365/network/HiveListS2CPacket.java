/*
 * Carries one part of a station's Hive365 list from server to client as an opaque byte array. The
 * write and read sides handle the fields in the same order: station id, part as a byte, then the
 * data.
 */
package com.callaza.soundstage.hive365.network;

import com.callaza.soundstage.core.hive365.HiveLists;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/** One part of a station's Hive365 list, server to client, as raw bytes. */
public record HiveListS2CPacket(String stationId, HiveLists.Part part, byte[] data) implements CustomPacketPayload {
    // Longest station id written or read.
    private static final int MAX_ID = 32;

    /**
     * Binds the channel id "soundstage:hive365_list_s2c" to this record's writer and reader.
     */
    public static final Payload<FriendlyByteBuf, HiveListS2CPacket> PAYLOAD =
            Payload.of("soundstage", "hive365_list_s2c",
                    (packet, buf) -> packet.write(buf), HiveListS2CPacket::read);

    private static HiveListS2CPacket read(FriendlyByteBuf buf) {
        // A longer id makes readUtf fail, so write() cuts the id to the same cap.
        String id = buf.readUtf(MAX_ID);
        // The part travels as its ordinal in one byte, so the enum order must match on both sides.
        HiveLists.Part part = Bounded.of(buf.readByte(), HiveLists.Part.class);
        // The data array is read with a cap of 262144 bytes.
        byte[] data = buf.readByteArray(HiveLists.MAX_PART_BYTES);
        return new HiveListS2CPacket(id, part, data);
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeUtf(stationId.length() > MAX_ID ? stationId.substring(0, MAX_ID) : stationId, MAX_ID);
        buf.writeByte(part.ordinal());
        buf.writeByteArray(data);
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }
}
