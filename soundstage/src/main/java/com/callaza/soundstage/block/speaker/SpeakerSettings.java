/*
 * Holds a speaker's user settings as an immutable value and moves them through three channels: a
 * map codec, a network stream codec, and prefixed keys in a SaveView. The map and stream codecs
 * carry the values as given, while the SaveView read path always runs the result through bounded,
 * so loaded settings fit the speaker kind. The static bounded* helpers are public, so other code
 * can apply the same per-field limits to single values.
 */
package com.callaza.soundstage.block.speaker;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import com.callaza.soundstage.core.ChannelMode;

import dev.calbevel.armalib.platform.block.SaveView;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.Mth;

/**
 * User settings of a speaker.
 *
 * <p>SpeakerSettings is a Java record, so it is immutable; the with* methods return adjusted copies.
 *
 * <p>Persistence: fields are stored under a key prefix ({@link #SOUNDBAR_KEYS} for a SoundBar). ChannelMode is
 * written as its enum name; unknown names read back as {@link ChannelMode#MONO}. The stream codec serializes
 * the same fields.
 *
 * @see SpeakerKind
 */
public record SpeakerSettings(ChannelMode channelMode, float pitch, // degrees
                              float yawOffset, int delayMs, // 0..500 once bounded
                              int volumePercent, boolean mirrored) {

    /**
     * Stores the channel mode as its name string and parses it back with parseMode, so an
     * unrecognised name decodes as MONO; decoded numbers are not passed through bounded here.
     */
    public static final Codec<SpeakerSettings> CODEC =
            RecordCodecBuilder.create(instance -> instance.group(
                    Codec.STRING.fieldOf("channel_mode")
                            .forGetter(s -> s.channelMode().name()),
                    Codec.FLOAT.fieldOf("pitch")
                            .forGetter(SpeakerSettings::pitch),
                    Codec.FLOAT.fieldOf("yaw_offset")
                            .forGetter(SpeakerSettings::yawOffset),
                    Codec.INT.fieldOf("delay_ms")
                            .forGetter(SpeakerSettings::delayMs),
                    Codec.INT.fieldOf("volume_percent")
                            .forGetter(SpeakerSettings::volumePercent),
                    // Optional: a missing key defaults to not mirrored.
                    Codec.BOOL.optionalFieldOf("mirrored", false).forGetter(SpeakerSettings::mirrored)
            ).apply(instance, (mode, pitch, yaw, delay, volume, mirrored) -> new SpeakerSettings(parseMode(mode), pitch, yaw, delay, volume, mirrored)));

    /**
     * The decoder calls decode in constructor-argument order, which Java evaluates left to right,
     * so it reads fields in exactly the order the encoder wrote them; reordering either side
     * corrupts every later field.
     */
    public static final StreamCodec<ByteBuf, SpeakerSettings> STREAM_CODEC =
            StreamCodec.of(
                    (buf, s) -> {
                        // The ints use VAR_INT, so small values such as a 0..500 delay take fewer
                        // bytes than a fixed int.
                        ByteBufCodecs.STRING_UTF8.encode(buf, s.channelMode().name());
                        ByteBufCodecs.FLOAT.encode(buf, s.pitch());
                        ByteBufCodecs.FLOAT.encode(buf, s.yawOffset());
                        ByteBufCodecs.VAR_INT.encode(buf, s.delayMs());
                        ByteBufCodecs.VAR_INT.encode(buf, s.volumePercent());
                        ByteBufCodecs.BOOL.encode(buf, s.mirrored());
                    },
                    buf -> new SpeakerSettings(
                            parseMode(ByteBufCodecs.STRING_UTF8.decode(buf)),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.FLOAT.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.VAR_INT.decode(buf),
                            ByteBufCodecs.BOOL.decode(buf)));

    /**
     * Used as a key prefix, so SoundBar keys read like "soundbarDelayMs" rather than "delayMs".
     */
    public static final String SOUNDBAR_KEYS = "soundbar";

    /** Settings with mirroring off. */
    public SpeakerSettings(ChannelMode channelMode, float pitch, float yawOffset, int delayMs, int volumePercent) {
        this(channelMode, pitch, yawOffset, delayMs, volumePercent, false);
    }

    /** The settings as carried by an item, with no baked aim. */
    public SpeakerSettings forItem() {
        // Zeroes only pitch and yaw offset; channel mode, delay, volume and mirroring carry over
        // unchanged.
        return withAim(0.0f, 0.0f);
    }

    public SpeakerSettings withChannelMode(ChannelMode next) {
        return new SpeakerSettings(next, pitch, yawOffset, delayMs, volumePercent, mirrored);
    }

    public SpeakerSettings withDelayMs(int next) {
        return new SpeakerSettings(channelMode, pitch, yawOffset, next, volumePercent, mirrored);
    }

    public SpeakerSettings withVolumePercent(int next) {
        return new SpeakerSettings(channelMode, pitch, yawOffset, delayMs, next, mirrored);
    }

    public SpeakerSettings withAim(float pitch, float yawOffset) {
        return new SpeakerSettings(channelMode, pitch, yawOffset, delayMs, volumePercent, mirrored);
    }

    // -------------------- persistence --------------------

    /**
     * Writes the settings under the given key prefix (an empty prefix uses the plain field names).
     * Mirroring is only persisted when set.
     */
    public void write(SaveView.Writer out, String prefix) {
        out.putString(key(prefix, "channelMode"), channelMode.name());
        out.putFloat(key(prefix, "pitch"), pitch);
        out.putFloat(key(prefix, "yawOffset"), yawOffset);
        out.putInt(key(prefix, "delayMs"), delayMs);
        out.putInt(key(prefix, "volumePercent"), volumePercent);
        // Leaving the key out when false still round-trips, because read defaults a missing
        // "mirrored" to false.
        if (mirrored) {
            out.putBoolean(key(prefix, "mirrored"), true);
        }
    }

    /** Reads a SoundBar's settings. */
    public static SpeakerSettings readSoundbar(SaveView.Reader in) {
        return read(in, SOUNDBAR_KEYS, SpeakerKind.SOUNDBAR);
    }

    /**
     * Reads settings saved by {@link #write}. Every field defaults independently; a missing channel mode
     * falls back to the kind's first valid mode. The result is bounded for the given kind.
     */
    public static SpeakerSettings read(SaveView.Reader in, String prefix, SpeakerKind kind) {
        String storedMode = in.getStringOrNull(key(prefix, "channelMode"));
        // A missing key picks the kind's first valid mode, but an unknown stored name becomes
        // MONO; if MONO is not valid for the kind, bounded then replaces it with that first valid
        // mode.
        ChannelMode mode = storedMode == null ? kind.validModes()[0] : parseMode(storedMode);
        // Defaults are pitch 0, yaw 0, delay 0 and volume 100, and bounded clamps whatever was
        // stored, so a saved delay of 900 loads as 500.
        return new SpeakerSettings(
                mode,
                in.getFloat(key(prefix, "pitch"), 0.0f),
                in.getFloat(key(prefix, "yawOffset"), 0.0f),
                in.getInt(key(prefix, "delayMs"), 0),
                in.getInt(key(prefix, "volumePercent"), 100),
                // A missing key reads as not mirrored.
                in.getBoolean(key(prefix, "mirrored"), false)
        ).bounded(kind);
    }

    /** Applies the per-kind bounds to every field. */
    public SpeakerSettings bounded(SpeakerKind kind) {
        return new SpeakerSettings(
                boundedMode(channelMode, kind),
                boundedPitch(pitch, kind),
                boundedYaw(yawOffset),
                boundedDelayMs(delayMs),
                boundedVolumePercent(volumePercent),
                // Only kinds that support mirroring keep the flag.
                kind.supportsMirror() && mirrored
        );
    }

    /**
     * Returns the mode unchanged when the kind lists it, otherwise the kind's first valid mode;
     * this relies on validModes being non-empty.
     */
    public static ChannelMode boundedMode(ChannelMode mode, SpeakerKind kind) {
        ChannelMode[] modes = kind.validModes();
        for (ChannelMode valid : modes) {
            if (valid == mode) {
                return mode;
            }
        }
        return modes[0];
    }

    public static float boundedPitch(float pitch, SpeakerKind kind) {
        float limit = kind.maxUserPitch();
        // Kinds without tilt always get pitch 0; otherwise pitch is clamped to plus or minus
        // maxUserPitch, e.g. 40 with a limit of 30 becomes 30.
        return kind.supportsTilt() ? boundedAngle(pitch, -limit, limit) : 0.0f;
    }

    public static float boundedYaw(float yaw) {
        return boundedAngle(yaw, -180.0f, 180.0f);
    }

    public static int boundedDelayMs(int delayMs) {
        return Mth.clamp(delayMs, 0, 500);
    }

    public static int boundedVolumePercent(int volumePercent) {
        return Mth.clamp(volumePercent, 0, 100);
    }

    public static float boundedAngle(float value, float min, float max) {
        // NaN and infinities become 0 instead of being clamped, e.g. yaw 200 becomes 180, while
        // NaN becomes 0.
        return Float.isFinite(value) ? Mth.clamp(value, min, max) : 0.0f;
    }

    private static String key(String prefix, String name) {
        // Capitalises the name's first letter after a non-empty prefix: ("soundbar", "pitch")
        // gives "soundbarPitch", while ("", "pitch") gives "pitch".
        return prefix.isEmpty() ? name : prefix + Character.toUpperCase(name.charAt(0)) + name.substring(1);
    }

    private static ChannelMode parseMode(String name) {
        // Matches enum names exactly and case-sensitively, falling back to MONO for null or
        // unknown text.
        for (ChannelMode mode : ChannelMode.values()) {
            if (mode.name().equals(name)) {
                return mode;
            }
        }
        return ChannelMode.MONO;
    }
}
