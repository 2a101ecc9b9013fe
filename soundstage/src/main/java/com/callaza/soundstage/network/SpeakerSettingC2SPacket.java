/*
 * Carries a block position, a Setting and two floats, written and read in that order by write and
 * the buffer constructor that PAYLOAD pairs. The aim and of factories fill the floats, and the
 * receiver reads one-value settings back through intValue.
 */
package com.callaza.soundstage.network;

import dev.calbevel.armalib.platform.network.Bounded;
import dev.calbevel.armalib.platform.network.Payload;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.jetbrains.annotations.NotNull;

/// One speaker's setting changed from the client: aim, delay, volume, grille, channel, mount or the mirror flip.
/// Every setting rides the same two floats; aim uses both (pitch and yaw), the one-value settings only the first.
public class SpeakerSettingC2SPacket implements CustomPacketPayload {
    public static final Payload<FriendlyByteBuf, SpeakerSettingC2SPacket> PAYLOAD = Payload.of("soundstage", "speaker_setting_c2s", SpeakerSettingC2SPacket::write, SpeakerSettingC2SPacket::new);

    /**
     * Sent by position through writeEnum and read back with Bounded.readEnum, so the constant
     * order is part of the wire format.
     */
    public enum Setting { AIM, DELAY, VOLUME, GRILLE, CHANNEL, MOUNT, MIRROR }

    public final BlockPos pos;
    public final Setting setting;
    /**
     * Read from the buffer as any float, including NaN or infinity; intValue turns non-finite
     * values into 0.
     */
    public final float a;
    public final float b;

    public SpeakerSettingC2SPacket(BlockPos pos, Setting setting, float a, float b) {
        this.pos = pos;
        this.setting = setting;
        this.a = a;
        this.b = b;
    }

    /// Aim a speaker: pitch in the first value, yaw in the second.
    public static SpeakerSettingC2SPacket aim(BlockPos pos, float pitchSteps, float yawSteps) {
        return new SpeakerSettingC2SPacket(pos, Setting.AIM, pitchSteps, yawSteps);
    }

    /// A setting that carries a single integer value.
    public static SpeakerSettingC2SPacket of(BlockPos pos, Setting setting, int value) {
        // The int is stored as a float and b is fixed at 0; for example 7 travels as 7.0 and
        // intValue gives 7 back.
        return new SpeakerSettingC2SPacket(pos, setting, value, 0f);
    }

    public SpeakerSettingC2SPacket(FriendlyByteBuf buf) {
        this.pos = buf.readBlockPos();
        this.setting = Bounded.readEnum(buf, Setting.class);
        this.a = buf.readFloat();
        this.b = buf.readFloat();
    }

    public void write(FriendlyByteBuf buf) {
        buf.writeBlockPos(pos);
        buf.writeEnum(setting);
        buf.writeFloat(a);
        buf.writeFloat(b);
    }

    /// The first value rounded to an integer, or 0 when it is not finite.
    public int intValue() {
        // Examples: 2.4 gives 2, 2.5 gives 3, -2.5 gives -2, and NaN or infinity gives 0.
        return Float.isFinite(a) ? Math.round(a) : 0;
    }

    @Override
    public @NotNull Type<? extends CustomPacketPayload> type() {
        return PAYLOAD.type();
    }
}
