/*
 * Client-to-server command for the speaker at a block position: an Action plus a string, an int
 * and a long whose meaning depends on the action. PAYLOAD pairs write with the buffer constructor,
 * so both must keep the same field order: position, action, string, int, long.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

public class SpeakerControlC2SPacket implements CustomPacketPayload
{
    public static final Payload<FriendlyByteBuf, SpeakerControlC2SPacket> PAYLOAD = Payload.of("soundstage", "speaker_control_c2s", SpeakerControlC2SPacket::write, SpeakerControlC2SPacket::new);

    /**
     * Constants travel by position through writeEnum, so reordering or inserting them changes what
     * each number means on the wire.
     */
    public enum Action {
        PLAY_PAUSE,
        SKIP,
        SET_VOLUME,
        QUEUE,
        REQUEST_SYNC,
        CLOSE_SYNC,
        STOP,
        TOGGLE_LOOP,
        TOGGLE_SHUFFLE,
        TOGGLE_LOCK,
        SEEK,
        TOGGLE_PICTURE,
        TOGGLE_LEVELLING,
        CHOOSE_AUDIO,
        SET_CROSSOVER,
        QUEUE_FOUND
    }

    /**
     * Applied to stringData both when writing and when reading; a longer string is refused by the
     * buffer on either side.
     */
    public static final int MAX_STRING_LENGTH = 4096;

    public final BlockPos pos;
    public final Action action;
    public final String stringData;
    public final int intData;
    public final long longData;

    /**
     * Actions without arguments send an empty string and zeros.
     */
    public SpeakerControlC2SPacket(BlockPos pos, Action action) {
        this(pos, action, "", 0, 0L);
    }

    public SpeakerControlC2SPacket(BlockPos pos, Action action, String stringData, int intData) {
        this(pos, action, stringData, intData, 0L);
    }

    public SpeakerControlC2SPacket(BlockPos pos, Action action, String stringData, int intData, long longData) {
        this.pos = pos;
        this.action = action;
        this.stringData = stringData;
        this.intData = intData;
        this.longData = longData;
    }

    /**
     * Reads in exactly the order write uses; the action comes back through Bounded.readEnum.
     */
    public SpeakerControlC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.action = Bounded.readEnum(buf, Action.class);
        this.stringData = buf.readUtf(MAX_STRING_LENGTH);
        this.intData = buf.readInt();
        this.longData = buf.readLong();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeEnum(action);
        buf.writeUtf(stringData, MAX_STRING_LENGTH);
        buf.writeInt(intData);
        buf.writeLong(longData);
    }


    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() { return PAYLOAD.type(); }
}
