/*
 * Decides which sound tracks the server decodes, by codec and channel count, and which of those go
 * to a module decoder rather than LavaPlayer's own decoders. reads gates ModuleSound before a
 * decoder is chosen, and byModule lists the same module cases ModuleSound's decoder switch picks.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.container.MediaTrack;

/** The sound codecs the server reads, with the channel counts it reads them at. */
public final class ModuleSoundFormats {

    /** The most channels any sound is read with. */
    public static final int MAX_CHANNELS = 8;

    private ModuleSoundFormats() {
    }

    /** Whether the server reads the sound of the track itself. */
    public static boolean reads(MediaTrack track) {
        // Named 16- or 24-bit PCM is judged only by its channel count, whatever its codec id says.
        if (isPcm(track)) return track.channels <= MAX_CHANNELS;
        return reads(track.codecId, track.channels);
    }

    /** Whether the track is raw 16- or 24-bit little-endian PCM. */
    public static boolean isPcm(MediaTrack track) {
        return "pcm_s16le".equals(track.codec) || "pcm_s24le".equals(track.codec);
    }

    /** Whether the server reads the codec at the given channel count. */
    public static boolean reads(Codec codec, int channels) {
        return switch (codec) {
            // These codecs are accepted from zero up to eight channels; the enum values absent
            // from both groups are never read.
            case AAC, FLAC, OPUS, AC3, EAC3, DTS, TRUEHD, ALAC, PCM, WMAPRO -> channels <= MAX_CHANNELS;
            case MP2, WMA1, WMA2 -> channels <= 2;
            case MP3, VORBIS -> channels <= 2;
            default -> false;
        };
    }

    /** Whether the codec at the given channel count is decoded by a module decoder. */
    public static boolean byModule(Codec codec, int channels) {
        return switch (codec) {
            // Opus up to stereo is decoded by LavaPlayer's router; only wider Opus goes to a
            // module.
            case OPUS -> channels > 2;
            case AC3, EAC3, DTS, TRUEHD, ALAC, PCM, WMAPRO, MP2, WMA1, WMA2 -> true;
            default -> false;
        };
    }
}
