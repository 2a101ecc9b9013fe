/*
 * Identifies a media file as an MP4 or WebM container, or as a plain sound file, and condenses its
 * track list into a MediaProbe. The probe records the duration, the sound and subtitle tracks, and
 * the first playable video's size, colour, pixel format, bit rate and B-frame use. read and
 * readOther are the entry points, and both finish in probe, which walks the tracks once in file
 * order and hands each field to a small lookup helper. The instance methods then answer playback
 * questions against the same track list. Every index stored in MediaProbe is a position in
 * info.tracks().
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.ColorInfo;
import dev.calbevel.armaweave.media.container.ByteSource;
import dev.calbevel.armaweave.media.container.ContainerReader;
import dev.calbevel.armaweave.media.container.MediaInfo;
import dev.calbevel.armaweave.media.container.MediaTrack;
import dev.calbevel.armaweave.media.container.Mp4Demuxer;
import dev.calbevel.armaweave.media.container.Probe;
import dev.calbevel.armaweave.media.container.WebmDemuxer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.function.Predicate;

/**
 * A read container's {@link MediaInfo} together with the {@link MediaProbe}
 * derived from its tracks.
 */
public record ModuleMedia(MediaInfo info, MediaProbe probe) {

    /**
     * Whether the first twelve bytes of a file look like an MP4 or WebM container.
     */
    public static boolean reads(byte[] head) {
        // The length check comes first, so a short or truncated head never reaches either sniffer.
        return head.length >= 12
                && (Mp4Demuxer.looksLikeMp4(head) || WebmDemuxer.looksLikeWebm(head));
    }

    /**
     * Reads {@code source} as an MP4/WebM container or as a plain sound file, or
     * returns {@code null} when it is neither.
     */
    public static ModuleMedia read(ByteSource source) throws IOException {
        // Only the first twelve bytes are fetched; that is all reads needs to tell the formats
        // apart.
        byte[] head = source.read(0, 12);
        if (!reads(head)) {
            // A head that is not MP4 or WebM gets a second chance as a sound file; anything else
            // yields null rather than an exception.
            SoundFileDemuxer sound = SoundFileDemuxer.looksLike(head) ? SoundFileDemuxer.open(source) : null;
            if (sound == null) {
                return null;
            }
            // An audio-only file is wrapped in the same MediaInfo a container yields.
            MediaInfo info = MediaInfo.of("sound", sound.durationNanos(), sound.tracks());
            // The file length is passed along so probe can fall back on it for a bit rate when the
            // video track has no samples.
            return new ModuleMedia(info, probe(info, source.length()));
        }
        // The header check runs before Probe.read, so any IOException it throws propagates out of
        // read unchanged.
        MatroskaHeader.check(source);
        MediaInfo info = Probe.read(source);
        return new ModuleMedia(info, probe(info, source.length()));
    }

    /**
     * Reads {@code source} with the help of {@code others}' demuxer, or returns
     * {@code null} when reading fails.
     */
    public static ModuleMedia readOther(ByteSource source, ContainerReader others) {
        // Unlike read, this path skips the head sniff and turns any IOException into null, so
        // callers cannot tell a decline from a read failure.
        try {
            MatroskaHeader.check(source);
            MediaInfo info = Probe.read(source, others);
            return new ModuleMedia(info, probe(info, source.length()));
        } catch (IOException declined) {
            return null;
        }
    }

    /**
     * Whether {@code sound} is {@code null} or names a track whose format
     * {@link ModuleSoundFormats} reads.
     */
    public boolean carries(MediaProbe.Sound sound) {
        // A null sound means nothing was chosen, which counts as carried so callers need no
        // separate null check.
        if (sound == null) {
            return true;
        }
        // An index outside the track list gives a null track, and therefore false.
        MediaTrack track = track(sound.index());
        return track != null && ModuleSoundFormats.reads(track);
    }

    /**
     * The track index of the sound to play: the surround sound when surround is
     * requested and it is carried and decodable, otherwise the main sound when it
     * is carried and decodable, otherwise {@code -1}.
     */
    public int runSound(MediaProbe chosen, boolean surround, Predicate<MediaTrack> decodable) {
        // Surround is only looked up when requested, so a false flag falls straight through to the
        // main sound.
        Optional<MediaProbe.Sound> five = surround ? chosen.surroundSound() : Optional.empty();
        // The predicate is only reached once carries has passed, so it always receives a non-null
        // track.
        if (five.isPresent() && carries(five.get()) && decodable.test(track(five.get().index()))) {
            return five.get().index();
        }
        MediaProbe.Sound played = chosen.sound().orElse(null);
        if (played != null && carries(played) && decodable.test(track(played.index()))) {
            return played.index();
        }
        // -1 means neither candidate could be played, including the case where the probe has no
        // sound at all.
        return -1;
    }

    /** The track at {@code index} in the file's order, or {@code null} out of range. */
    public MediaTrack track(int index) {
        List<MediaTrack> tracks = info.tracks();
        // Negative or too-large indices give null instead of throwing, which lets carries and
        // runSound pass indices through unchecked.
        return index >= 0 && index < tracks.size() ? tracks.get(index) : null;
    }

    /** The container's first video track. */
    public MediaTrack video() {
        return info.firstVideo();
    }

    /** Builds the {@link MediaProbe} for the tracks of {@code info}. */
    static MediaProbe probe(MediaInfo info, long fileBytes) {
        // Indices are the loop position i, not a per-kind counter, so they can be fed back to
        // track(int).
        List<MediaProbe.Sound> sounds = new ArrayList<>();
        List<MediaProbe.Subtitle> subtitles = new ArrayList<>();
        MediaTrack video = null;
        List<MediaTrack> tracks = info.tracks();
        for (int i = 0; i < tracks.size(); i++) {
            MediaTrack t = tracks.get(i);
            // Only the first playable video is kept; later or unplayable video tracks match no
            // branch and are ignored.
            if (t.isVideo() && video == null && t.playable()) {
                video = t;
            } else if (t.isAudio()) {
                // A kind of exactly "commentary" marks commentary, while any kind starting with
                // "description" marks a described-audio track.
                sounds.add(new MediaProbe.Sound(
                        i, t.channels, language(t), t.defaultTrack, title(t),
                        "commentary".equals(t.kind), t.kind.startsWith("description")));
            } else if (t.isText() || "text".equals(t.handler) || "sbtl".equals(t.handler)
                    || "subt".equals(t.handler)) {
                // Timed-text tracks are recognised either by type or by the handler names "text",
                // "sbtl" or "subt".
                subtitles.add(new MediaProbe.Subtitle(
                        i, subtitleCodec(t), language(t), t.defaultTrack, t.forced, title(t)));
            }
        }
        // An unknown or zero duration becomes Long.MAX_VALUE milliseconds; for example
        // 90,500,000,000 ns gives 90500 ms.
        long millis = info.durationNanos() > 0 ? info.durationNanos() / 1_000_000 : Long.MAX_VALUE;
        boolean audio = !sounds.isEmpty();
        // An audio-only or subtitle-only file gets zero size and frame rate, unstated colour and
        // an unknown format.
        if (video == null) {
            return new MediaProbe(millis, audio, false, 0, 0.0, sounds,
                    VideoColour.UNSTATED, false, subtitles, 0, null, MediaProbe.VideoFormat.UNKNOWN);
        }
        MediaProbe.VideoFormat format = new MediaProbe.VideoFormat(
                codecName(video.codecId),
                pixelFormat(video),
                bitsPerSecond(video, info.durationNanos(), fileBytes),
                bFrames(video));
        // Negative widths or heights are clamped to 0 so the probe never reports a negative size.
        return new MediaProbe(millis, audio, true, Math.max(0, video.height), video.frameRate(),
                sounds, colour(video.color), false, subtitles, Math.max(0, video.width), null, format);
    }

    /** The codec family name, or {@code null} for codecs not listed. */
    static String codecName(Codec codec) {
        // Codecs outside these five return null, and so does any unlisted video codec's format
        // name.
        return switch (codec) {
            case AVC -> "h264";
            case HEVC -> "hevc";
            case AV1 -> "av1";
            case VP9 -> "vp9";
            case VP8 -> "vp8";
            default -> null;
        };
    }

    /**
     * The FFmpeg-style yuv pixel-format name derived from the codec's chroma
     * subsampling and bit depth, or {@code null} when the chroma is unknown.
     */
    static String pixelFormat(MediaTrack t) {
        // Without a known chroma no name is built, so unmapped profiles report no pixel format.
        String chroma = chroma(t.codecId, t.codec);
        if (chroma == null) {
            return null;
        }
        // A missing bit depth is taken as 8; for example 10-bit 4:2:0 gives "yuv420p10le" and
        // 8-bit 4:2:2 gives "yuv422p".
        int depth = t.bitDepth > 0 ? t.bitDepth : 8;
        if (depth == 8) {
            // Only full-range 4:2:0 H.264 gets the "yuvj420p" name.
            boolean full = t.color != null && t.color.range() == 2;
            // Full range is read from a colour range of 2, the same code that range() maps to
            // "pc".
            return full && chroma.equals("420") && t.codecId == Codec.AVC
                    ? "yuvj420p" : "yuv" + chroma + "p";
        }
        // Higher bit depths use the little-endian name.
        return "yuv" + chroma + "p" + depth + "le";
    }

    /**
     * The chroma subsampling named by the profile in a codec string; {@code null}
     * when the profile is unreadable or not mapped.
     */
    static String chroma(Codec codec, String text) {
        // The codec string is split on dots, and parts[1] is the profile field; a null string
        // leaves no parts and so yields null for the profile-based codecs.
        String[] parts = text == null ? new String[0] : text.split("\\.");
        return switch (codec) {
            case AVC -> {
                // profile_idc (hex): 122 is 4:2:2, 244 and 44 are 4:4:4, others 4:2:0
                int profile = parts.length > 1 && parts[1].length() >= 2
                        ? hex(parts[1].substring(0, 2)) : -1;
                // The first two characters are parsed as hex, so "avc1.7A0028" reads "7A" as 122
                // and gives "422"; unparsable text gives -1 and then null.
                yield profile == 122 ? "422" : profile == 244 || profile == 44 ? "444" : profile < 0 ? null : "420";
            }
            case HEVC -> {
                // general_profile_idc 1 to 3 are 4:2:0
                int profile = parts.length > 1 ? number(parts[1].replaceAll("^[A-Ca-c]", "")) : -1;
                // A leading profile-space letter A to C is stripped first, so "hev1.A2.4.L120"
                // still reads profile 2 and gives "420".
                yield profile >= 1 && profile <= 3 ? "420" : null;
            }
            // profile 0 is 4:2:0, profile 1 is 4:4:4
            case AV1 -> {
                // The profile field is read as decimal, so "av01.0.08M.08" gives 0 and "420".
                int profile = parts.length > 1 ? number(parts[1]) : -1;
                yield profile == 0 ? "420" : profile == 1 ? "444" : null;
            }
            // profiles 0 and 2 are 4:2:0
            case VP9 -> {
                // Profiles 1 and 3 are not mapped and give null, so no pixel format is named for
                // them.
                int profile = parts.length > 1 ? number(parts[1]) : -1;
                yield profile == 0 || profile == 2 ? "420" : null;
            }
            case VP8 -> "420";
            default -> null;
        };
    }

    /** The signalled colour as FFmpeg-style {@code color_*} names. */
    static VideoColour colour(ColorInfo c) {
        // A track with no colour info maps to the shared UNSTATED value rather than to a record of
        // nulls.
        if (c == null) {
            return VideoColour.UNSTATED;
        }
        // The last two fields are left unknown.
        return new VideoColour(transfer(c.transfer()), primaries(c.primaries()),
                matrix(c.matrix()), range(c.range()), -1, -1);
    }

    /**
     * Each colour table maps numeric codes to names and returns null for any code not listed, so
     * unknown values stay unnamed instead of failing.
     */
    private static String transfer(int code) {
        return switch (code) {
            case 1 -> "bt709";
            case 6 -> "smpte170m";
            case 13 -> "iec61966-2-1";
            case 14 -> "bt2020-10";
            case 15 -> "bt2020-12";
            case 16 -> "smpte2084";
            case 18 -> "arib-std-b67";
            default -> null;
        };
    }

    private static String primaries(int code) {
        return switch (code) {
            case 1 -> "bt709";
            case 5 -> "bt470bg";
            case 6 -> "smpte170m";
            case 9 -> "bt2020";
            case 11 -> "smpte431";
            case 12 -> "smpte432";
            default -> null;
        };
    }

    private static String matrix(int code) {
        return switch (code) {
            case 0 -> "gbr";
            case 1 -> "bt709";
            case 5 -> "bt470bg";
            case 6 -> "smpte170m";
            case 9 -> "bt2020nc";
            case 10 -> "bt2020c";
            default -> null;
        };
    }

    /**
     * Codes other than 1 and 2, including 0, give null.
     */
    private static String range(int code) {
        return code == 1 ? "tv" : code == 2 ? "pc" : null;
    }

    private static String language(MediaTrack t) {
        // The language is trimmed first, so a value of only spaces counts as empty.
        String language = t.language == null ? "" : t.language.trim();
        // Empty text and "und", in any case, both become null so that callers see a single absent
        // value.
        return language.isEmpty() || language.equalsIgnoreCase("und") ? null : language;
    }

    private static String title(MediaTrack t) {
        // Blank names become null, but a non-blank name is returned untrimmed.
        return t.name == null || t.name.isBlank() ? null : t.name;
    }

    /** The ffprobe {@code codec_name} of a timed-text track, by codec id or codec string. */
    private static String subtitleCodec(MediaTrack t) {
        // Codec ids are checked first; only ids not listed here fall back to the raw codec string.
        return switch (t.codecId) {
            case SUBRIP -> "subrip";
            case ASS -> "ass";
            case WEBVTT -> "webvtt";
            case TX3G -> "mov_text";
            case TTML -> "ttml";
            case CEA608 -> "eia_608";
            default -> switch (t.codec == null ? "" : t.codec) {
                case "S_HDMV/PGS" -> "hdmv_pgs_subtitle";
                case "S_VOBSUB" -> "dvd_subtitle";
                // Any other codec string is reported lowercased with the root locale, so the
                // result does not depend on the platform language.
                default -> t.codec == null ? null : t.codec.toLowerCase(Locale.ROOT);
            };
        };
    }

    private static long bitsPerSecond(MediaTrack t, long durationNanos, long fileBytes) {
        // Samples before first() are left out of both the byte total and the time span.
        int from = t.first();
        int n = t.count;
        // The track's own duration is preferred, and the file duration is used when the track
        // reports none.
        long span = t.durationNanos() > 0 ? t.durationNanos() : durationNanos;
        long bytes = 0;
        if (n > from) {
            for (int i = from; i < n; i++) {
                bytes += t.sizeAt(i);
            }
            // span from the first sample's decode time to the end of the last sample
            long sampleSpan = Math.round((t.dtsAt(n - 1) - t.dtsAt(from)) * 1e9 / t.timescale)
                    + t.durationNanos(n - 1);
            // A span of zero or less from the sample times keeps the earlier duration instead.
            if (sampleSpan > 0) {
                span = sampleSpan;
            }
        } else {
            // Without samples, the whole file's size is averaged over the duration.
            bytes = fileBytes;
        }
        // A zero span would divide by zero, so the rate is 0 instead.
        if (span <= 0) {
            return 0;
        }
        // A negative byte total, such as a negative file length, is clamped to 0.
        if (bytes <= 0) {
            bytes = 0;
        }
        // rates below 16 kbit/s are reported as 0
        long bits = (long) (bytes * 8.0 * 1e9 / span);
        // For example 1,000,000 bytes over a 2,000,000,000 ns span gives 4,000,000 bits per
        // second, while 1,000 bytes over one second gives 8,000, which is reported as 0.
        return bits < MediaProbe.LEAST_PLAUSIBLE_BITS ? 0 : bits;
    }

    /**
     * B-frame presence from the composition times: 1 when they vary across samples,
     * 0 when they are all equal, -1 when the track has no samples.
     */
    private static int bFrames(MediaTrack t) {
        // The scan covers the same sample range as bitsPerSecond, starting from first().
        int from = t.first();
        int n = t.count;
        if (n <= from) {
            return -1;
        }
        // Every later composition time is compared with the first, so a single differing sample is
        // enough to return 1.
        int cts = t.ctsAt(from);
        for (int i = from + 1; i < n; i++) {
            if (t.ctsAt(i) != cts) {
                return 1;
            }
        }
        return 0;
    }

    /**
     * Bad hex returns -1, which chroma treats as an unreadable profile.
     */
    private static int hex(String text) {
        try {
            return Integer.parseInt(text, 16);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Bad decimal text, including an empty field, returns -1, which matches no profile and so
     * gives null.
     */
    private static int number(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
