/*
 * Returns the outcome of a keyed vote to the client that sent it. The station id and vote are
 * echoed back so that StationVotes.answered can match the reply against the one vote it is waiting
 * for. The id is clipped to 32 characters, and the vote and outcome each travel as a one-byte
 * ordinal.
 */
package com.callaza.soundstage.hive365.network;

import com.callaza.soundstage.core.hive365.StationVote;
import com.callaza.soundstage.core.hive365.VoteOutcome;
import com.callaza.soundstage.network.PacketText;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/** The outcome of a keyed vote, back to the voting client. */
public record StationVoteS2CPacket(String stationId, StationVote vote,
                                   VoteOutcome outcome) implements CustomPacketPayload {
    /**
     * Binds the channel id "soundstage:station_vote_s2c" to this record's writer and reader.
     */
    public static final Payload<FriendlyByteBuf, StationVoteS2CPacket> PAYLOAD =
            Payload.of("soundstage", "station_vote_s2c",
                    (packet, buf) -> packet.write(buf), StationVoteS2CPacket::read);

    private static StationVoteS2CPacket read(FriendlyByteBuf buf) {
        // Read in write() order: id, then vote, then outcome.
        return new StationVoteS2CPacket(buf.readUtf(32),
                Bounded.of(buf.readByte(), StationVote.class),
                Bounded.of(buf.readByte(), VoteOutcome.class));
    }

    private void write(FriendlyByteBuf buf) {
        // Clipped to the reader's 32-character cap, so readUtf never rejects a long id.
        buf.writeUtf(PacketText.clip(stationId, 32), 32);
        buf.writeByte(vote.ordinal());
        buf.writeByte(outcome.ordinal());
    }

    @Override
    public @NotNull CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }
}
