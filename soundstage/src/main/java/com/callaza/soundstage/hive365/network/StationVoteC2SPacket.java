/*
 * Asks the server to cast a keyed vote for the receiver of the given screen. It carries the screen
 * position, the station id clipped to 32 characters, and the vote as a one-byte ordinal, written
 * and read in that order.
 */
package com.callaza.soundstage.hive365.network;

import com.callaza.soundstage.core.hive365.StationVote;
import com.callaza.soundstage.network.PacketText;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/** A vote aimed at a screen's receiver, for the server to cast. */
public record StationVoteC2SPacket(BlockPos screenPos, String stationId,
                                   StationVote vote) implements CustomPacketPayload {
    /**
     * Binds the channel id "soundstage:station_vote_c2s" to this record's writer and reader.
     */
    public static final Payload<FriendlyByteBuf, StationVoteC2SPacket> PAYLOAD =
            Payload.of("soundstage", "station_vote_c2s",
                    (packet, buf) -> packet.write(buf), StationVoteC2SPacket::read);

    private static StationVoteC2SPacket read(FriendlyByteBuf buf) {
        // Field order matches write(): position, then id, then vote.
        return new StationVoteC2SPacket(buf.readBlockPos(), buf.readUtf(32),
                Bounded.of(buf.readByte(), StationVote.class));
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(screenPos);
        // Clipped to the same 32-character cap that read() passes to readUtf.
        buf.writeUtf(PacketText.clip(stationId, 32), 32);
        // The vote travels as its ordinal, so StationVote must keep the same order on both sides.
        buf.writeByte(vote.ordinal());
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }
}
