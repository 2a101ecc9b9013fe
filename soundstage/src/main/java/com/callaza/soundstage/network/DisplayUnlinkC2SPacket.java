/*
 * Carries a single block position from client to server, written by write and read back by the
 * buffer constructor; PAYLOAD ties both to the display_unlink_c2s id.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/**
 * Client-to-server packet asking to unlink the display at {@code pos}.
 */
public class DisplayUnlinkC2SPacket implements CustomPacketPayload
{

    public static final Payload<FriendlyByteBuf, DisplayUnlinkC2SPacket> PAYLOAD =
            Payload.of("soundstage", "display_unlink_c2s",
                    (pkt, buf) -> pkt.write(buf),
                    DisplayUnlinkC2SPacket::new);

    public final BlockPos pos;

    public DisplayUnlinkC2SPacket(BlockPos pos)
    {
        this.pos = pos;
    }

    public DisplayUnlinkC2SPacket(FriendlyByteBuf buf)
    {
        // Nothing here checks the position; it is decoded exactly as sent.
        this.pos = buf.readBlockPos();
    }

    public void write(FriendlyByteBuf buf)
    {
        buf.writeBlockPos(this.pos);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type()
    {
        return PAYLOAD.type();
    }
}
