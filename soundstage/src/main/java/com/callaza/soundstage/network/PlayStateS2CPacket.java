/*
 * Reports a receiver's play state and a held duration in milliseconds to the client. The position
 * is written first, then the state's ordinal as one byte, then a long.
 */
package com.callaza.soundstage.network;

import com.callaza.soundstage.core.PlayState;

import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public record PlayStateS2CPacket(BlockPos receiverPos, PlayState state, long heldMillis) implements CustomPacketPayload {
    public static final Payload<FriendlyByteBuf, PlayStateS2CPacket> PAYLOAD = Payload.of("soundstage", "play_state_s2c", (packet, buf) -> packet.write(buf), PlayStateS2CPacket::read);

    private static PlayStateS2CPacket read(FriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // write sends ordinal(), so PlayState.byId must map each ordinal back to the same
        // constant.
        PlayState state = PlayState.byId(buf.readByte());
        long heldMillis = buf.readLong();
        // Any value below -1 read from the wire is raised to -1; for example, -5 becomes -1. write
        // sends the field exactly as stored.
        return new PlayStateS2CPacket(pos, state, Math.max(-1L, heldMillis));
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(this.receiverPos);
        buf.writeByte(this.state.ordinal());
        buf.writeLong(this.heldMillis);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }

}
