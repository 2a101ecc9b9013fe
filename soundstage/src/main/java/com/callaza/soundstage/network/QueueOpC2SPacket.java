/*
 * Carries one queue operation from the client to the server. It holds the receiver position, an
 * action, an entry id and a target index, which are written and read in that order.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public class QueueOpC2SPacket implements CustomPacketPayload {
    public static final Payload<FriendlyByteBuf, QueueOpC2SPacket> PAYLOAD = Payload.of("soundstage", "queue_op_c2s", (packet, buf) -> packet.write(buf), QueueOpC2SPacket::new);

    public QueueOpC2SPacket(BlockPos pos, Action action, long entryId, int targetIndex) {
        this.pos = pos;
        this.action = action;
        this.entryId = entryId;
        this.targetIndex = targetIndex;
    }

    /**
     * Actions are sent with writeEnum and read back through Bounded.readEnum, so reordering the
     * constants changes what existing ids mean.
     */
    public enum Action {
        MOVE, REMOVE, CLEAR, PLAY_NOW, UNDO
    }
    public QueueOpC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.action = Bounded.readEnum(buf, Action.class);
        this.entryId = buf.readLong();
        this.targetIndex = buf.readVarInt();
    }

    public final BlockPos pos;
    public final Action action;
    public final long entryId;
    public final int targetIndex;

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(this.pos);
        buf.writeEnum(this.action);
        buf.writeLong(this.entryId);
        // A negative target index is sent as 0, so this writer never puts a negative index on the
        // wire; for example, -2 arrives as 0.
        buf.writeVarInt(Math.max(0, this.targetIndex));
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }

}
