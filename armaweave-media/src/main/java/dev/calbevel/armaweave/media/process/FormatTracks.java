/*
 * Turns one host stream description (a facts array plus codec name, extradata, language and title)
 * into a MediaTrack, and decides how that track's packets must be rewritten. map fills the generic
 * fields and flags first. codec then tries audio names, then video names, then subtitle names, and
 * the chosen Form and any parameter sets travel in Mapped. sample later applies that Form to each
 * packet. For ADTS it can still fill the track's config, codec and sample rate on the first
 * packet, so the same Mapped, and its track, must be used for every packet of a stream.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.CodecString;
import dev.calbevel.armaweave.media.ColorInfo;
import dev.calbevel.armaweave.media.PcmFormat;
import dev.calbevel.armaweave.media.container.CodecRecords;
import dev.calbevel.armaweave.media.container.MediaTrack;
import dev.calbevel.armaweave.media.wire.Msg;
import dev.calbevel.armaweave.media.wire.WaveFormat;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * Maps the host's stream descriptions onto container tracks. {@link Mapped} is the result: the
 * track, how to convert each of its packets, and any parameter sets to prepend to key frames.
 */
final class FormatTracks {
    private FormatTracks() {}

    /**
     * Builds the track for one stream. The timescale is fixed at microseconds; the file's duration
     * stands in when the stream has none.
     */
    static Mapped map(Msg.Stream s, int index, long fileMicros) {
        long[] f = s.facts();
        MediaTrack t = new MediaTrack();
        t.id = index;
        t.timescale = UNIT;
        // Slot 16 is the stream's own duration, with Long.MIN_VALUE meaning unknown. When it is
        // unknown the file duration is used, and if that is unknown too the duration is 0.
        // Negative results clamp to 0.
        long d = f[Msg.Stream.DURATION];
        t.durationUnits = Math.max(0, d != Msg.Stream.NO_TIME ? d
            : fileMicros == Long.MIN_VALUE ? 0 : fileMicros);
        // Only kinds 0, 1 and 3 get a handler; any other kind leaves it empty, which also keeps
        // captions off in flags.
        t.handler = switch ((int) f[Msg.Stream.TYPE]) {
            case Msg.Stream.VIDEO -> "vide";
            case Msg.Stream.AUDIO -> "soun";
            case Msg.Stream.SUBTITLE -> "text";
            default -> "";
        };
        t.width = (int) f[Msg.Stream.WIDTH];
        t.height = (int) f[Msg.Stream.HEIGHT];
        t.sampleRate = (int) f[Msg.Stream.RATE];
        t.channels = (int) f[Msg.Stream.CHANNELS];
        t.bitDepth = (int) f[Msg.Stream.DEPTH];
        aspect(t, f[Msg.Stream.SAR_NUM], f[Msg.Stream.SAR_DEN]);
        // Slots 14 and 15 form a rate num/den, and one frame lasts den/num seconds in nanoseconds:
        // 30/1 gives 1000000000/30 = 33333333. The field is left unset when either slot is not
        // positive.
        if (f[Msg.Stream.FPS_NUM] > 0 && f[Msg.Stream.FPS_DEN] > 0) t.defaultDurationNanos = UNIT * 1000 * f[Msg.Stream.FPS_DEN] / f[Msg.Stream.FPS_NUM];
        t.color = color(f);
        flags(t, s, (int) f[Msg.Stream.DISPOSITION]);
        return codec(t, s, f);
    }

    /**
     * Widens the display to the sample aspect ratio and keeps the height; width 720 with 16/15
     * gives 768. Square, non-positive or widthless cases leave the display size unset.
     */
    private static void aspect(MediaTrack t, long num, long den) {
        if (num <= 0 || den <= 0 || num == den || t.width <= 0) return;
        t.displayWidth = (int) Math.round((double) t.width * num / den);
        t.displayHeight = t.height;
    }

    private static ColorInfo color(long[] f) {
        int p = (int) f[Msg.Stream.PRIMARIES], tr = (int) f[Msg.Stream.TRANSFER], m = (int) f[Msg.Stream.MATRIX], r = (int) f[Msg.Stream.RANGE];
        // When primaries, transfer and matrix are all 2 and range is 0, the track gets no colour
        // info (null); any other combination is kept exactly as given.
        return p == 2 && tr == 2 && m == 2 && r == 0 ? null : new ColorInfo(p, tr, m, r, null);
    }

    /**
     * Disposition bit 1 marks the default track and 0x40 a forced one. For kind, 0x8 wins over
     * 0x100, which wins over 0x80, and 0x80 counts only on text tracks. A null or empty language
     * becomes "und", and a null title becomes an empty name.
     */
    private static void flags(MediaTrack t, Msg.Stream s, int disposition) {
        t.defaultTrack = (disposition & Msg.Stream.DEFAULT) != 0;
        t.forced = (disposition & Msg.Stream.FORCED) != 0;
        t.language = s.language() == null || s.language().isEmpty() ? "und" : s.language();
        t.name = s.title() == null ? "" : s.title();
        if ((disposition & Msg.Stream.COMMENT) != 0) t.kind = "commentary";
        else if ((disposition & Msg.Stream.VISUAL_IMPAIRED) != 0) t.kind = "descriptions";
        else if ((disposition & Msg.Stream.HEARING_IMPAIRED) != 0 && "text".equals(t.handler)) t.kind = "captions";
    }

    /**
     * Microseconds per second; it serves as the timescale and scales frame durations.
     */
    private static final long UNIT = 1000000L;

    /** How each packet is converted before it is written. */
    enum Form {
        /** Pass through.  */
        AS_IS,
        /** Annex B stream: key frames without their own SPS get the parameter sets prepended. */
        ANNEX_B,
        /** ADTS-framed AAC: headers are stripped, the first one supplying the config if needed. */
        ADTS,
    }

    /** A track, how to convert its packets, and the parameter sets to prepend to key frames. */
    record Mapped(MediaTrack track, Form form, byte[] parameterSets) {}

    /**
     * audioCodec and videoCodec each return null when the name is not theirs. Whatever is left is
     * a subtitle or unknown codec, written as is with the host's name as its codec string; only
     * ASS/SSA keep the extradata as config.
     */
    private static Mapped codec(MediaTrack t, Msg.Stream s, long[] f) {
        // Null extradata becomes empty, so the later length checks need no null test.
        byte[] x = s.extradata() == null ? new byte[0] : s.extradata();
        int profile = (int) f[Msg.Stream.PROFILE], level = (int) f[Msg.Stream.LEVEL];
        Mapped m = audioCodec(t, s.codec(), f, x, profile);
        if (m == null) m = videoCodec(t, s.codec(), x, profile, level);
        if (m != null) return m;
        switch (s.codec()) {
            case "subrip" -> { t.codecId = Codec.SUBRIP; t.codec = "subrip"; }
            case "ass", "ssa" -> { t.codecId = Codec.ASS; t.codec = "ass"; t.config = x; }
            case "webvtt" -> { t.codecId = Codec.WEBVTT; t.codec = "wvtt"; }
            case "mov_text" -> { t.codecId = Codec.TX3G; t.codec = "tx3g"; }
            default -> t.codec = s.codec();
        }
        return new Mapped(t, Form.AS_IS, new byte[0]);
    }

    private static Mapped audioCodec(MediaTrack t, String name, long[] f,
                                     byte[] x, int profile) {
        return switch (name) {
            case "aac" -> {
                t.codecId = Codec.AAC;
                // With an AudioSpecificConfig the packets are raw AAC; without one they are ADTS
                // and the first header supplies the config.
                if (x.length > 0) yield audio(t, "", x, Form.AS_IS);
                // Without a config the string is first guessed from the profile (profile + 1, or 2
                // when unknown); adts replaces it from the first header.
                t.codec = CodecString.aac(profile >= 0 ? profile + 1 : 2);
                yield new Mapped(t, Form.ADTS, new byte[0]);
            }
            case "mp3" -> {
                t.codecId = Codec.MP3;
                // MP3 and MP2 never keep extradata as config.
                yield audio(t, "mp3", new byte[0], Form.AS_IS);
            }
            case "opus" -> {
                t.codecId = Codec.OPUS;
                yield audio(t, "opus", x, Form.AS_IS);
            }
            case "vorbis" -> {
                t.codecId = Codec.VORBIS;
                yield audio(t, "vorbis", x, Form.AS_IS);
            }
            case "flac" -> {
                t.codecId = Codec.FLAC;
                yield audio(t, "flac", flac(x), Form.AS_IS);
            }
            case "ac3" -> {
                t.codecId = Codec.AC3;
                yield audio(t, "ac-3", x, Form.AS_IS);
            }
            case "eac3" -> {
                t.codecId = Codec.EAC3;
                yield audio(t, "ec-3", x, Form.AS_IS);
            }
            case "dts" -> {
                t.codecId = Codec.DTS;
                yield audio(t, "dtsc", x, Form.AS_IS);
            }
            case "truehd" -> {
                t.codecId = Codec.TRUEHD;
                yield audio(t, "mlpa", x, Form.AS_IS);
            }
            case "mp2" -> {
                t.codecId = Codec.MP2;
                yield audio(t, "mp2", new byte[0], Form.AS_IS);
            }
            case "wmav1" -> wma(t, f, x, Codec.WMA1, "wmav1", 0x160);
            case "wmav2" -> wma(t, f, x, Codec.WMA2, "wmav2", 0x161);
            case "wmapro" -> wma(t, f, x, Codec.WMAPRO, "wmapro", 0x162);
            // Any other name is tried as PCM, which returns null for non-PCM names so videoCodec
            // gets its turn.
            default -> pcm(t, name);
        };
    }

    /**
     * Maps FFmpeg's {@code pcm_*} decoder names onto a {@link PcmFormat}; a trailing "le" is
     * dropped, mu-law and A-law get their own names. Null when the name is not a known PCM format.
     */
    private static Mapped pcm(MediaTrack t, String name) {
        if (!name.startsWith("pcm_")) return null;
        // For example, pcm_s16le becomes "pcm-s16", pcm_s24be stays "pcm-s24be" and pcm_mulaw
        // becomes "ulaw". PcmFormat.of then decides whether the name is supported.
        String s = name.equals("pcm_mulaw") ? "ulaw"
            : name.equals("pcm_alaw") ? "alaw"
            : "pcm-" + (name.endsWith("le") ? name.substring(4, name.length() - 2) : name.substring(4));
        PcmFormat f = PcmFormat.of(s);
        if (f == null) return null;
        t.codecId = Codec.PCM;
        return audio(t, f.codecString(), new byte[0], Form.AS_IS);
    }

    private static Mapped videoCodec(MediaTrack t, String name, byte[] x,
                                     int profile, int level) {
        switch (name) {
            case "h264", "hevc" -> {
                return video(t, x, name.equals("hevc"), profile, level);
            }
            // 6A is MPEG-1 Visual's object type indication
            case "mpeg1video" -> {
                t.codecId = Codec.MPEG1;
                t.codec = "mp4v.6A";
                t.config = x;
            }
            case "mpeg2video" -> {
                t.codecId = Codec.MPEG2;
                t.codec = "mp4v." + mpeg2Object(profile);
                t.config = x;
            }
            case "mpeg4" -> {
                t.codecId = Codec.MPEG4;
                t.codec = mpeg4(profile, level);
                t.config = x;
            }
            case "wmv1" -> {
                t.codecId = Codec.WMV1;
                t.codec = "wmv1";
                t.config = x;
            }
            case "wmv2" -> {
                t.codecId = Codec.WMV2;
                t.codec = "wmv2";
                t.config = x;
            }
            case "wmv3" -> {
                t.codecId = Codec.WMV3;
                t.codec = "wmv3";
                t.config = x;
            }
            case "vc1" -> {
                t.codecId = Codec.VC1;
                t.codec = "vc-1";
                t.config = x;
            }
            case "msmpeg4v1" -> {
                t.codecId = Codec.MSMPEG4V1;
                t.codec = "mp41";
                t.config = x;
            }
            case "msmpeg4v2" -> {
                t.codecId = Codec.MSMPEG4V2;
                t.codec = "mp42";
                t.config = x;
            }
            case "msmpeg4v3" -> {
                t.codecId = Codec.MSMPEG4V3;
                t.codec = "mp43";
                t.config = x;
            }
            case "h263" -> {
                t.codecId = Codec.H263;
                t.codec = "h263";
                t.config = x;
            }
            case "flv1" -> {
                t.codecId = Codec.FLV1;
                t.codec = "flv1";
                t.config = x;
            }
            case "vp8" -> {
                t.codecId = Codec.VP8;
                t.codec = "vp8";
            }
            case "vp9" -> {
                t.codecId = Codec.VP9;
                // Unknown bit depth is taken as 8
                if (t.bitDepth == 0) t.bitDepth = 8;
                // The VP9 profile is clamped to 0 or more, and the level is derived from the frame
                // size rather than taken from the host.
                t.codec = CodecString.vp9(Math.max(0, profile), CodecString.vp9Level(t.width, t.height),
                    t.bitDepth);
            }
            case "av1" -> {
                return av1(t, x, profile, level);
            }
            default -> {
                return null;
            }
        }
        // Every case that falls out of the switch writes packets unchanged and has no parameter
        // sets.
        return new Mapped(t, Form.AS_IS, new byte[0]);
    }

    private static Mapped audio(MediaTrack t, String codec, byte[] config, Form form) {
        t.config = config;
        // For AAC the passed name is ignored and the string comes from the config's audio object
        // type, so config must be assigned first, as it is on the line above.
        t.codec = t.codecId == Codec.AAC ? CodecString.aac(CodecRecords.audioObjectType(config)) : codec;
        return new Mapped(t, form, new byte[0]);
    }

    /** The WMA family's config is a wave format header built from the stream's facts. */
    private static Mapped wma(MediaTrack t, long[] f, byte[] extra, Codec codec,
                               String name, int tag) {
        t.codecId = codec;
        // Slot 20 is passed divided by 8 and slot 19 as is, followed by 16 and the stream's
        // extradata. The written header becomes the track config.
        WaveFormat fmt = new WaveFormat(tag, t.channels, t.sampleRate,
            (int) (f[Msg.Stream.BIT_RATE] / 8), (int) f[Msg.Stream.BLOCK_ALIGN], 16, extra);
        return audio(t, name, fmt.write(), Form.AS_IS);
    }

    /** ISO/IEC 14496-2 profile_and_level_indication; {@code 0xF0+L} is Advanced Simple (L0-L5). */
    private static String mpeg4(int profile, int level) {
        // Levels outside 0 to 5 give the bare "mp4v.20". Profile 0 with level 0 maps to 8, and
        // profile 15 with level 3 gives "mp4v.20.243", because 0xF0 + 3 is printed in decimal.
        if (level < 0 || level > 5) return "mp4v.20";
        return switch (profile) {
            case 0 -> "mp4v.20." + (level == 0 ? 8 : level);
            case 15 -> "mp4v.20." + (0xF0 + level);
            default -> "mp4v.20";
        };
    }

    private static String mpeg2Object(int profile) {
        return switch (profile) {
            case 0 -> "65";
            case 1 -> "64";
            case 2 -> "63";
            case 3 -> "62";
            case 5 -> "60";
            default -> "61"; // 4 and anything else: main
        };
    }

    private static Mapped video(MediaTrack t, byte[] x, boolean hevc, int profile, int level) {
        t.codecId = hevc ? Codec.HEVC : Codec.AVC;
        // A first byte of 1 is taken as the configurationVersion of a length-prefixed record; any
        // other extradata, including none, is treated as Annex B.
        if (x.length > 0 && x[0] == 1) {
            // The extradata is an avcC/hvcC record
            CodecRecords.Parsed r = hevc ? CodecRecords.hvcC(x, "hvc1") : CodecRecords.avcC(x);
            t.config = x;
            t.codec = r.codecString();
            if (t.bitDepth == 0) t.bitDepth = r.bitDepth();
            // A record that reports a NAL length of 0 falls back to 4-byte length prefixes.
            t.nalLength = r.nalLength() == 0 ? 4 : r.nalLength();
            t.parameterSets = r.parameterSets();
            return new Mapped(t, Form.AS_IS, new byte[0]);
        }
        // Annex B (or bare NALs): the codec string comes from the SPS when there is one, and the
        // extradata is kept to prepend to key frames that lack their own SPS.
        if (hevc) {
            // Type 33 is the HEVC SPS. Without one, the string uses the host profile (at least 1)
            // and level (at least 0).
            byte[] sps = nal(x, 33, true);
            t.codec = sps == null ? "hev1." + Math.max(1, profile) + ".0.L" + Math.max(0, level)
                : CodecRecords.hvcC(hvcPrefix(sps), "hev1").codecString();
        } else {
            byte[] sps = nal(x, 7, false);
            // With an SPS, the three bytes after its NAL header give profile, constraint flags and
            // level. Without one, only the low byte of the profile is used and the constraint byte
            // is 0.
            t.codec = sps == null ? CodecString.avc(profile & 0xff, 0, Math.max(0, level))
                : CodecString.avc(sps[1] & 0xff, sps[2] & 0xff, sps[3] & 0xff);
        }
        if (t.bitDepth == 0) t.bitDepth = 8;
        // Packets keep their start codes, and the whole extradata becomes the buffer that sample
        // prepends to key frames.
        return new Mapped(t, Form.ANNEX_B, x);
    }

    /** Just enough of an SPS for profile_tier_level: the 12 bytes an hvcC header needs. */
    private static byte[] hvcPrefix(byte[] sps) {
        // Skips the two-byte HEVC NAL header and strips emulation prevention bytes, so offsets
        // match the RBSP.
        byte[] rbsp = unescape(sps, 2);
        // 23 bytes is the hvcC header length before its arrays, so hvcC can parse the buffer;
        // every field past the copied profile bytes stays zero.
        byte[] r = new byte[23];
        r[0] = 1; // configurationVersion
        // RBSP byte 0 holds the VPS id and sub-layer fields. Bytes 1 to 12 are the general
        // profile, tier, flags and level, which hvcC stores at the same offsets; a shorter SPS
        // leaves them zero.
        if (rbsp.length >= 13) System.arraycopy(rbsp, 1, r, 1, 12); // general_profile_space..level
        return r;
    }

    private static Mapped av1(MediaTrack t, byte[] x, int profile, int level) {
        t.codecId = Codec.AV1;
        if (t.bitDepth == 0) t.bitDepth = 8;
        // An av1C record starts with 0x81 (marker and version 1)
        if (x.length >= 4 && (x[0] & 0xFF) == 0x81) {
            CodecRecords.Parsed r = CodecRecords.av1C(x);
            t.config = x;
            t.codec = r.codecString();
            t.parameterSets = r.parameterSets();
        } else {
            // Without an av1C record the string is built from the clamped profile and level, false
            // as third argument, and the bit depth already defaulted to 8.
            t.codec = CodecString.av1(Math.max(0, profile), Math.max(0, level), false, t.bitDepth);
        }
        return new Mapped(t, Form.AS_IS, new byte[0]);
    }

    /** A bare 34-byte STREAMINFO block gets the "fLaC" magic and its metadata block header. */
    private static byte[] flac(byte[] x) {
        // Any other length is taken as already framed and returned unchanged.
        if (x.length != 34) return x;
        byte[] out = new byte[42];
        out[0] = 'f';
        out[1] = 'L';
        out[2] = 'a';
        out[3] = 'C';
        out[4] = (byte) 0x80; // STREAMINFO, last
        // Bytes 5 to 7 are the 24-bit big-endian block length (34), with bytes 5 and 6 left zero.
        out[7] = 34;
        System.arraycopy(x, 0, out, 8, 34);
        return out;
    }

    /** Converts a packet into the form its track describes. */
    static byte[] sample(Mapped m, byte[] data, boolean key) {
        return switch (m.form()) {
            case AS_IS -> data;
            case ADTS -> adts(m.track(), data);
            case ANNEX_B -> {
                // Only key frames get parameter sets, and only when the stream had extradata.
                if (!key || m.parameterSets().length == 0) yield data;
                int type = m.track().codecId == Codec.HEVC ? 33 : 7;
                // A key frame that already contains an SPS stays unchanged; otherwise the
                // extradata goes in front, start codes intact.
                yield nal(data, type, m.track().codecId == Codec.HEVC) != null ? data
                    : concat(m.parameterSets(), data);
            }
        };
    }

    /**
     * Indexed by the ADTS sampling frequency index; indices 13 to 15 have no entry.
     */
    private static final int[] AAC_RATES = {
        96000, 88200, 64000, 48000, 44100, 32000, 24000, 22050, 16000, 12000, 11025, 8000, 7350
    };

    /**
     * Strips the ADTS header (7 bytes, or 9 with a CRC). While the track has no config, the header
     * supplies its AudioSpecificConfig and, if unknown, its sample rate.
     */
    private static byte[] adts(MediaTrack t, byte[] d) {
        // Data that is too short or lacks the 12-bit sync word is treated as raw and returned
        // unchanged.
        if (d.length < 7 || (d[0] & 0xFF) != 0xFF || (d[1] & 0xF0) != 0xF0) return d;
        // A set protection_absent bit means no CRC, giving a 7-byte header; a clear bit means 9
        // bytes.
        int header = (d[1] & 1) != 0 ? 7 : 9;
        // Only the first ADTS packet of a track without config builds one, mutating the track that
        // every later packet shares.
        if (t.config.length == 0) {
            int aot = ((d[2] & 0xFF) >> 6) + 1;
            int rate = (d[2] & 0xFF) >> 2 & 0xF;
            int channels = ((d[2] & 1) << 2) | ((d[3] & 0xFF) >> 6);
            // Packs 5 bits of object type, 4 bits of rate index and 4 bits of channel
            // configuration; aot 2, rate index 4 and 2 channels give 0x12 0x10.
            t.config = new byte[]{
                (byte) ((aot << 3) | (rate >> 1)), (byte) (((rate & 1) << 7) | (channels << 3))
            };
            t.codec = CodecString.aac(aot);
            if (t.sampleRate == 0 && rate < AAC_RATES.length) t.sampleRate = AAC_RATES[rate];
        }
        // A packet that is only a header yields an empty payload.
        return d.length <= header ? new byte[0] : Arrays.copyOfRange(d, header, d.length);
    }

    /** The first NAL of {@code type} in an Annex B buffer, start codes stripped. */
    static byte[] nal(byte[] d, int type, boolean hevc) {
        // at is the first byte after a start code, and end is the same for the next one, or -1.
        // The result is null when there is no start code or no NAL of the type.
        for (int at = next(d, 0); at >= 0 && at < d.length; ) {
            int end = next(d, at);
            // HEVC keeps the type in bits 1 to 6 of the first header byte, AVC in the low 5 bits.
            int t = hevc ? (d[at] >> 1) & 0x3F : d[at] & 0x1F;
            // end - 3 drops the next 00 00 01, and Math.max keeps the copy from going negative
            // when a NAL is empty.
            int stop = end < 0 ? d.length : end - 3;
            if (t == type) return Arrays.copyOfRange(d, at, Math.max(at, stop));
            at = end;
        }
        return null;
    }

    /**
     * Returns the index just past the first 00 00 01 at or after from, or -1; a four-byte start
     * code is found by its last three bytes.
     */
    private static int next(byte[] d, int from) {
        for (int i = from; i + 2 < d.length; i++)
            if (d[i] == 0 && d[i + 1] == 0 && d[i + 2] == 1) return i + 3;
        return -1;
    }

    /** Removes emulation prevention bytes from a NAL unit, starting at {@code from}. */
    private static byte[] unescape(byte[] unit, int from) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(unit.length);
        int zeros = 0;
        for (int i = from; i < unit.length; i++) {
            int b = unit[i] & 0xFF;
            // A 0x03 after two zeros is an emulation prevention byte, so it is dropped and the
            // zero count restarts.
            if (zeros >= 2 && b == 0x03) {
                zeros = 0;
                continue;
            }
            zeros = b == 0 ? zeros + 1 : 0;
            out.write(b);
        }
        return out.toByteArray();
    }

    /**
     * Parameter sets come first, then the packet.
     */
    private static byte[] concat(byte[] a, byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(a.length + b.length);
        out.write(a, 0, a.length);
        out.write(b, 0, b.length);
        return out.toByteArray();
    }
}
