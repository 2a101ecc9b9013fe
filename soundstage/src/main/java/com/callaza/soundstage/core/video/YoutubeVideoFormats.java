/*
 * Picks a YouTube audio stream and a video-only picture stream to play together, using only
 * formats whose content length is known. The audio is ranked first, and with no audio there is no
 * choice at all. A picture format's height comes from its itag, and its codec comes from its MIME
 * type and codecs parameter. The format picked is the tallest at or under the cap, or the shortest
 * when none is that low. The room-aware overload also limits codecs to those the room passes,
 * filters by bitrate and prefers formats the room plays smoothly. When no format has a passable
 * codec, it falls back to the plain overload.
 */
package com.callaza.soundstage.core.video;

import dev.lavalink.youtube.track.format.StreamFormat;

import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/**
 * Chooses a YouTube video format and a matching audio format from a track's stream formats.
 *
 * <p>Only formats with a known content length are considered. Video formats are ranked by height against a target
 * height: the tallest at or under the target where any fits, else the shortest available.
 */
public final class YoutubeVideoFormats {

    /** The chosen video and audio formats; {@code fits} is false when no video format fit the bitrate limit. */
    public record Choice(StreamFormat video, int videoHeight, StreamFormat audio, boolean fits) {
        /**
         * Shorthand for a choice made within the limits, so fits is always true.
         */
        public Choice(StreamFormat video, int videoHeight, StreamFormat audio) {
            this(video, videoHeight, audio, true);
        }
    }

    /** Picture height by itag. */
    static final Map<Integer, Integer> HEIGHTS = Map.ofEntries(
            Map.entry(160, 144),
            Map.entry(133, 240), Map.entry(134, 360), Map.entry(135, 480), Map.entry(212, 480),
            Map.entry(136, 720), Map.entry(298, 720), Map.entry(137, 1080), Map.entry(299, 1080),
            Map.entry(264, 1440), Map.entry(266, 2160),

            Map.entry(278, 144),
            Map.entry(242, 240), Map.entry(243, 360), Map.entry(244, 480), Map.entry(245, 480),
            Map.entry(246, 480), Map.entry(247, 720), Map.entry(302, 720), Map.entry(248, 1080),
            Map.entry(303, 1080), Map.entry(271, 1440), Map.entry(308, 1440), Map.entry(313, 2160),
            Map.entry(315, 2160), Map.entry(272, 2160),

            Map.entry(394, 144), Map.entry(395, 240), Map.entry(396, 360), Map.entry(397, 480),
            Map.entry(398, 720), Map.entry(399, 1080), Map.entry(400, 1440), Map.entry(401, 2160),

            Map.entry(694, 144), Map.entry(695, 240), Map.entry(696, 360), Map.entry(697, 480),
            Map.entry(698, 720), Map.entry(699, 1080), Map.entry(700, 1440), Map.entry(701, 2160));

    /** The codec rank of a format that is not a usable picture stream. */
    private static final int NOT_A_PICTURE = -1;

    private YoutubeVideoFormats() {}

    /**
     * No surround preference and no chosen audio track, so default-flagged audio streams are used
     * where any exist.
     */
    public static Optional<Choice> choose(final List<StreamFormat> formats, final int cap) {
        return choose(formats, cap, false);
    }

    /** Prefers multichannel audio when {@code surround} is set, stereo otherwise. */
    public static Optional<Choice> choose(final List<StreamFormat> formats, final int cap, final boolean surround) {
        // A null track means the default-flagged streams, or all streams when none is flagged.
        return choose(formats, cap, surround, null);
    }

    /**
     * The audio stream to play: non-DRC first, then multichannel where {@code surround} is set and stereo otherwise,
     * then the highest bitrate. With a track given, only that track's streams are considered; otherwise the streams
     * flagged as the default audio track, if any are flagged.
     */
    public static Optional<StreamFormat> chooseSound(final List<StreamFormat> formats, final boolean surround,
            final YoutubeAudioTracks.Track track) {
        final var sound = formats.stream().filter(YoutubeVideoFormats::isSound).toList();
        // min() picks the first in this order. Boolean keys sort false first, so non-DRC streams
        // win. In surround mode, streams with 6 or more channels beat those with fewer; otherwise,
        // streams with 1 or 2 channels beat wider ones. The reversed bitrate key then puts the
        // highest bitrate first.
        final Comparator<StreamFormat> more = Comparator.comparing(StreamFormat::isDrc)
                .thenComparing(f -> surround ? f.getAudioChannels() < 6 : f.getAudioChannels() > 2)
                .thenComparing(Comparator.comparingLong(StreamFormat::getBitrate).reversed());
        if (track != null) {
            return sound.stream().filter(f -> YoutubeAudioTracks.carries(f, track)).min(more);
        }
        // If no stream carries the default flag, the filter below keeps every sound stream.
        final var flagged = sound.stream().anyMatch(StreamFormat::isDefaultAudioTrack);
        return sound.stream().filter(f -> !flagged || f.isDefaultAudioTrack()).min(more);
    }

    /**
     * Like {@link #choose(List, int, boolean, YoutubeAudioTracks.Track)}, restricted to the codecs the room can pass
     * through. Where no format has such a codec, the choice falls back to the unrestricted one.
     */
    public static Optional<Choice> choose(final List<StreamFormat> formats, final int cap, final boolean surround, final YoutubeAudioTracks.Track track,
            final PictureRoom room) {
        final var audio = chooseSound(formats, surround, track);
        // Without audio there is nothing to pair a picture with, so no picture is chosen either.
        if (audio.isEmpty()) return Optional.empty();
        final var pictures = formats.stream()
                .filter(f -> codecRank(f) != NOT_A_PICTURE && room.passable().contains(codecOf(f)))
                .toList();
        // The fallback ignores the room's codecs, bitrate limit and smoothness.
        if (pictures.isEmpty()) return choose(formats, cap, surround, track);
        // When no height is at or under the cap, only the pictures of the shortest height stay
        // candidates, and the later ordering settles the pick among them.
        final boolean fits = pictures.stream().anyMatch(f -> heightOf(f) <= cap);
        final int low = pictures.stream().mapToInt(YoutubeVideoFormats::heightOf).min().orElse(0);
        final var up = pictures.stream().filter(f -> fits ? heightOf(f) <= cap : heightOf(f) == low).toList();

        // Among the formats within the bitrate limit, the tallest, preferring those the room plays smoothly; when
        // none is within the limit, the lowest bitrate.
        final Comparator<StreamFormat> codecFirst = Comparator.comparingInt(YoutubeVideoFormats::codecPreference)
                .thenComparingLong(YoutubeVideoFormats::bitrateOrMost);
        // Formats over the room's bitrate limit are dropped. A limit of zero or less, or a format
        // without a reported bitrate, always passes.
        final var link = up.stream().filter(f -> fits(f, room.maxBitsPerSecond())).toList();
        final var smooth = link.stream().filter(f -> playsSmoothly(f, room.smooth())).toList();
        if (!link.isEmpty()) {
            // Height descends and the codec order puts AV1 first, so a 1080 AV1 format beats a
            // 1080 H.264 one, which beats any 720 format. smooth is used only when it is
            // non-empty.
            final var video = (smooth.isEmpty() ? link : smooth).stream().min(Comparator
                    .comparingInt(YoutubeVideoFormats::heightOf).reversed()
                    .thenComparing(codecFirst)).orElseThrow();
            return Optional.of(new Choice(video, heightOf(video), audio.get()));
        }
        // No candidate is within the bitrate limit, so the lowest bitrate is taken. Unknown
        // bitrates count as the largest. The Choice is marked as not fitting.
        final var video = up.stream().min(Comparator.comparingLong(YoutubeVideoFormats::bitrateOrMost)
                .thenComparing(codecFirst)).orElseThrow();
        return Optional.of(new Choice(video, heightOf(video), audio.get(), false));
    }

    /** Whether the room plays this format smoothly at its height, 16:9 width and frame rate. */
    private static boolean playsSmoothly(final StreamFormat format, final PictureRoom.Smooth smooth) {
        final int height = heightOf(format);
        // The width is derived from the height, so the check always assumes a 16:9 frame.
        return smooth.plays(codecOf(format), PictureSize.sixteenByNineWidth(height), height, frameRateOf(format));
    }

    /**
     * Whether the format's bitrate is within {@code maxBits}. A limit of zero or less, or a format without a
     * reported bitrate, always fits.
     */
    private static boolean fits(final StreamFormat format, final long maxBits) {
        // The bitrate is compared in the same units as maxBitsPerSecond, with no conversion.
        return maxBits <= 0 || format.getBitrate() <= 0 || format.getBitrate() <= maxBits;
    }

    /** Codec preference at the same height: AV1 first, then VP9, then H.264. */
    private static int codecPreference(final StreamFormat format) {
        return switch (codecOf(format)) {
            case AV1 -> 0;
            case VP9 -> 1;
            // H.264, and anything else codecOf maps, ranks last.
            default -> 2;
        };
    }

    /** The codec named by {@link #codecRank}. */
    public static VideoCodec codecOf(final StreamFormat format) {
        // A non-picture format (rank -1) also maps to H264 through the default branch, so callers
        // filter with codecRank first.
        return switch (codecRank(format)) {
            case 2 -> VideoCodec.AV1;
            case 1 -> VideoCodec.VP9;
            default -> VideoCodec.H264;
        };
    }

    /**
     * Room-independent choice. Height is ranked against the cap, then codecRank ascending puts
     * H.264 before VP9 before AV1 at equal height, then the lowest bitrate wins. The result always
     * reports fits as true, even when nothing was at or under the cap.
     */
    public static Optional<Choice> choose(final List<StreamFormat> formats, final int cap, final boolean surround, final YoutubeAudioTracks.Track track) {
        final var audioMatches = chooseSound(formats, surround, track);
        if (audioMatches.isEmpty()) return Optional.empty();

        final var pictures = formats.stream().filter(f -> codecRank(f) != NOT_A_PICTURE).toList();
        // Unlike the room overload, an empty picture list ends the search here.
        if (pictures.isEmpty()) return Optional.empty();

        final boolean fitted = pictures.stream().anyMatch(f -> heightOf(f) <= cap);
        // When some format fits, the tallest fitting one is wanted, so the height order is
        // reversed. Otherwise the smallest height over the cap is wanted.
        final Comparator<StreamFormat> byHeight = fitted
                ? Comparator.comparingInt(YoutubeVideoFormats::heightOf).reversed()
                : Comparator.comparingInt(YoutubeVideoFormats::heightOf);
        // The list is non-empty and the filter keeps at least one element, so orElseThrow cannot
        // throw here.
        final var video = pictures.stream()
                .filter(f -> !fitted || heightOf(f) <= cap)
                .min(byHeight
                        .thenComparingInt(YoutubeVideoFormats::codecRank)
                        .thenComparingLong(YoutubeVideoFormats::bitrateOrMost))
                .orElseThrow();
        return Optional.of(new Choice(video, heightOf(video), audioMatches.get()));
    }

    /** Itags served at 60 frames per second. */
    private static final Set<Integer> SIXTY_FPS = Set.of(
            298, 299, 302, 303, 308, 315,
            334, 335, 336, 337,
            694, 695, 696, 697, 698, 699, 700, 701);

    /** The format's codecs, bitrate (zero when unknown) and frame rate. */
    public static YoutubeStreams.PictureFormat pictureFormat(final StreamFormat format) {
        // A negative, unknown bitrate is reported as 0.
        return new YoutubeStreams.PictureFormat(codecsOf(format), Math.max(0, format.getBitrate()), frameRateOf(format));
    }

    /** The format's frame rate: 60 for known 60fps itags, otherwise as estimated from the AV1 level, or 30. */
    static double frameRateOf(final StreamFormat format) {
        // The itag table wins, and only itags outside it are estimated from the codecs string.
        if (SIXTY_FPS.contains(format.getItag())) return 60;
        return av1FrameRate(codecsOf(format), heightOf(format));
    }

    /** AV1 maximum display rate in pixels per second, indexed by level; zero where no level is defined. */
    private static final long[] AV1_DISPLAY_RATE = {
            4_423_680, 8_363_520, 0, 0, 19_975_680, 31_950_720, 0, 0, 70_778_880, 141_557_760, 0, 0,
            267_386_880, 534_773_760, 1_069_547_520, 1_069_547_520, 1_069_547_520,
            2_139_095_040, 4_278_190_080L, 4_278_190_080L,
    };

    /**
     * Estimates an AV1 stream's frame rate from the level in its codecs string: 60 where the level's display rate
     * allows at least 50 frames per second at this height's 16:9 size, else 30. Non-AV1 codecs, unknown levels and
     * unparseable strings give 30.
     */
    static double av1FrameRate(final String codecs, final int height) {
        // A format with a missing codecs parameter fails this prefix test and gets 30.
        if (!codecs.startsWith("av01.") || height <= 0) return 30;
        // Skips the profile field, so cut is the dot before the level. For "av01.0.08M.08", cut is
        // 6 and the level read is "08", giving 8.
        final int cut = codecs.indexOf('.', 5);
        // At least two characters must follow the dot for the two-digit substring.
        if (cut < 0 || codecs.length() < cut + 3) return 30;
        final int level;
        try {
            level = Integer.parseInt(codecs.substring(cut + 1, cut + 3));
        } catch (final NumberFormatException e) {
            return 30;
        }
        // parseInt accepts "-1", so negative levels are rejected along with the undefined zero
        // entries.
        if (level < 0 || level >= AV1_DISPLAY_RATE.length || AV1_DISPLAY_RATE[level] == 0) return 30;
        final long pixels = (long) PictureSize.sixteenByNineWidth(height) * height;
        // Level 8 gives 70,778,880 pixels per second. With a 1920 by 1080 picture (2,073,600
        // pixels) that is about 34 frames per second, so 30. Level 9 gives about 68, so 60.
        return (double) AV1_DISPLAY_RATE[level] / pixels >= 50 ? 60 : 30;
    }

    /** The format's picture height; 0 for itags not in {@link #HEIGHTS}. */
    static int heightOf(final StreamFormat format) {
        return HEIGHTS.getOrDefault(format.getItag(), 0);
    }

    /** 0 for H.264, 1 for VP9, 2 for 8-bit AV1; {@link #NOT_A_PICTURE} for anything else. */
    static int codecRank(final StreamFormat format) {
        // Formats of unknown length or unlisted itag are never pictures, which also keeps audio
        // itags out.
        if (!hasLength(format) || heightOf(format) == 0) return NOT_A_PICTURE;
        final var mime = mimeOf(format);
        final var codecs = codecsOf(format);
        // A codecs string naming more than one stream is muxed.
        if (codecs.contains(",")) return NOT_A_PICTURE;

        if (mime.equals("video/mp4") && codecs.startsWith("avc1.")) return 0;
        // Only VP9 profile 0, or the bare "vp9" name.
        if (mime.equals("video/webm") && (codecs.equals("vp9") || codecs.startsWith("vp09.00."))) return 1;
        if (mime.equals("video/mp4") && codecs.startsWith("av01.")) {
            // Only AV1 whose bit-depth field is 08.
            final var fields = codecs.split("\\.");
            // "av01.0.08M.08" splits into four fields with "08" last, so it ranks 2. A 10-bit "10"
            // field gives -1.
            return fields.length >= 4 && fields[3].equals("08") ? 2 : NOT_A_PICTURE;
        }
        return NOT_A_PICTURE;
    }

    /** AAC in MP4 or Opus in WebM, with a known length. */
    static boolean isSound(final StreamFormat format) {
        if (!hasLength(format)) return false;
        final var mime = mimeOf(format);
        final var codecs = codecsOf(format);
        return (mime.equals("audio/mp4") && codecs.startsWith("mp4a."))
                || (mime.equals("audio/webm") && codecs.equals("opus"));
    }

    /** Whether the content length is known: positive and not Long.MAX_VALUE. */
    private static boolean hasLength(final StreamFormat format) {
        final long length = format.getContentLength();
        // Long.MAX_VALUE is treated as an unknown length, the same as zero or negative.
        return length > 0 && length != Long.MAX_VALUE;
    }

    /** An unknown (negative) bitrate ranks last in ascending order. */
    private static long bitrateOrMost(final StreamFormat format) {
        final long rate = format.getBitrate();
        // Zero is kept as zero, so it ranks as the cheapest, unlike negative values.
        return rate < 0 ? Long.MAX_VALUE : rate;
    }

    private static String mimeOf(final StreamFormat format) {
        // Locale.ROOT keeps lowercasing independent of the default locale, for example Turkish
        // dotted and dotless i.
        return format.getType().getMimeType().toLowerCase(Locale.ROOT);
    }

    private static String codecsOf(final StreamFormat format) {
        final var value = format.getType().getParameter("codecs");
        // Whitespace is stripped so exact matches such as "opus" and "vp9" still work.
        return value == null ? "" : value.strip().toLowerCase(Locale.ROOT);
    }
}
