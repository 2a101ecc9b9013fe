/*
 * Picks the codec for a copy by walking a fixed preference list and returning the first candidate
 * stream that both the Room and the Encodes check accept; onCard and onProcessor differ only in
 * the list and the bit depth. kbps then scales an H.264 bitrate to the chosen codec.
 */
package com.callaza.soundstage.core.video;

import java.util.List;

/**
 * <h2>Which codec a copy of a video stream is made in.</h2>
 *
 * <p>The first codec in a preference list that both fits the room and can be encoded is chosen.
 * Deep or HDR sources are only copied at ten bits.</p>
 */
public final class CopyCodec {

    /** Whether a stream of this size can be shown. */
    public interface Room {
        /** A room that shows everything. */
        static final Room ANY = (stream, width, height) -> true;

        boolean shows(VideoStream stream, int width, int height);
    }

    /** Whether a stream of this size can be encoded. */
    public interface Encodes {
        boolean encodes(VideoStream stream, int width, int height);
    }

    /** The codecs, smallest bitrate first. */
    static final List<VideoCodec> SMALLEST_FIRST = List.of(VideoCodec.AV1, VideoCodec.HEVC, VideoCodec.VP9, VideoCodec.H264);

    /** The codecs used at ten bits, smallest bitrate first. */
    static final List<VideoCodec> DEEP_SMALLEST_FIRST = List.of(VideoCodec.AV1, VideoCodec.HEVC);

    /** The codecs for software encoding, cheapest to encode first. */
    static final List<VideoCodec> CHEAPEST_FIRST = List.of(VideoCodec.H264, VideoCodec.VP9, VideoCodec.AV1);

    private CopyCodec() {}

    /**
     * The copy to encode on the card: the smallest codec the room shows and the card encodes. A deep
     * or HDR {@code source} is copied at ten bits with its transfer, from the ten-bit codecs only.
     *
     * @return the choice, or {@code null} when no codec fits.
     */
    public static VideoStream onCard(VideoStream source, Room room, Encodes card, int width, int height) {
        // A null source counts as eight-bit, so it gets the full SMALLEST_FIRST list.
        boolean deep = source != null && (source.deep() || source.hdr());
        return choose(deep ? DEEP_SMALLEST_FIRST : SMALLEST_FIRST, deep ? source : null, room, card, width, height);
    }

    /**
     * The copy to encode in software: the cheapest codec the room shows and the software encodes, at
     * eight bits.
     *
     * @return the choice, or {@code null} when no codec fits.
     */
    public static VideoStream onProcessor(Room room, Encodes software, int width, int height) {
        return choose(CHEAPEST_FIRST, null, room, software, width, height);
    }

    /**
     * A non-null deep argument makes every candidate ten-bit with that stream's transfer; there is
     * no fallback to eight bits, so a deep source with no fitting ten-bit codec yields null.
     */
    private static VideoStream choose(List<VideoCodec> codecs, VideoStream deep, Room room, Encodes encodes, int width, int height) {
        for (VideoCodec codec : codecs) {
            VideoStream copy = deep != null ? new VideoStream(codec, 10, deep.transfer()) : VideoStream.of(codec);
            // The room is asked first and && short-circuits, so the encoder is only consulted for
            // codecs the room shows.
            if (room.shows(copy, width, height) && encodes.encodes(copy, width, height)) return copy;
        }
        return null;
    }

    /**
     * A copy's bitrate scaled from the H.264 bitrate by codec: 4000k H.264 becomes 3000k as HEVC or
     * VP9 and 2666k as AV1.
     */
    public static int kbps(VideoCodec codec, int h264Kbps) {
        // Multiplication comes before integer division, so the result truncates: 4000 gives 2666
        // as AV1. H.264 and any other codec keep the input rate.
        return switch (codec) {
            case AV1 -> h264Kbps * 2 / 3;
            case HEVC, VP9 -> h264Kbps * 3 / 4;
            default -> h264Kbps;
        };
    }
}
