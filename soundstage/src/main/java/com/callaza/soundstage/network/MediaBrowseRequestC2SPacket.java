/*
 * Carries one block position from the client to the server as a media-browse request. The position
 * is the whole payload: it is written as a single BlockPos and rebuilt by the buffer constructor
 * that PAYLOAD registers as the decoder.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public class MediaBrowseRequestC2SPacket implements CustomPacketPayload {
    public static final Payload<FriendlyByteBuf, MediaBrowseRequestC2SPacket> PAYLOAD = Payload.of("soundstage", "media_browse_request_c2s", (packet, buf) -> packet.write(buf), MediaBrowseRequestC2SPacket::new);

    public MediaBrowseRequestC2SPacket(BlockPos pos) {
        this.pos = pos;
    }

    public MediaBrowseRequestC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
    }

    public final BlockPos pos;

    /**
     * The buffer constructor must read exactly what is written here, and the position is the only
     * field on the wire.
     */
    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }

}
