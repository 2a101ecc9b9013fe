/*
 * Carries the fit mode a client chose for the screen at a block position to the server. PAYLOAD
 * binds the "soundstage"/"screen_fit_mode_c2s" id to write and to the buffer constructor. Both
 * handle the position first and then the mode as a VarInt, and that order must stay matched.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public class ScreenFitModeC2SPacket implements CustomPacketPayload {
    public static final Payload<FriendlyByteBuf, ScreenFitModeC2SPacket> PAYLOAD = Payload.of(
            "soundstage", "screen_fit_mode_c2s",
            (packet, buf) -> packet.write(buf),
            ScreenFitModeC2SPacket::new);

    public final BlockPos pos;
    public final int fitMode;

    public ScreenFitModeC2SPacket(BlockPos pos, int fitMode) {
        this.pos = pos;
        this.fitMode = fitMode;
    }

    /**
     * The decoding constructor keeps fitMode exactly as read; this class applies no range check to
     * it.
     */
    public ScreenFitModeC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.fitMode = buf.readVarInt();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeVarInt(fitMode);
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }
}
