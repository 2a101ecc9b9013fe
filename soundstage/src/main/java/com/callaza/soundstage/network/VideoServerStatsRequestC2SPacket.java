/*
 * A client-to-server message naming a block position and an open flag, sent as the position
 * followed by one boolean.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public record VideoServerStatsRequestC2SPacket(BlockPos pos, boolean open) implements CustomPacketPayload {

    /**
     * The codec's read takes the fields back in the order write puts them, position before flag;
     * changing one side alone shifts every byte after it.
     */
    public static final Payload<FriendlyByteBuf, VideoServerStatsRequestC2SPacket> PAYLOAD = Payload.of("soundstage", "video_server_stats_request_c2s", VideoServerStatsRequestC2SPacket::write, VideoServerStatsRequestC2SPacket::read);

    private static VideoServerStatsRequestC2SPacket read(FriendlyByteBuf buf) {
        return new VideoServerStatsRequestC2SPacket(buf.readBlockPos(), buf.readBoolean());
    }

    private void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeBoolean(open);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }

}
