/*
 * Chooses how a subtitle track's samples are decoded and turns text samples into cues. decoder
 * returns a stateless text decoder for the four text codecs, and separate picture decoders for PGS
 * and VobSub. The text path runs through cue, which sends each codec's bytes through its own
 * extraction helper before CueParser builds the cue; every helper strips trailing NUL padding
 * through utf8.
 */
package com.callaza.soundstage.core.video;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.container.MediaTrack;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Turns one subtitle sample's bytes into a cue, and picks the decoder for a subtitle track.
 */
public final class SubtitleSamples {

    private SubtitleSamples() {
    }

    /** The largest text sample read. */
    public static final int MAX_SAMPLE_BYTES = 64 * 1024;

    public static final String PGS = "S_HDMV/PGS";
    public static final String VOBSUB = "S_VOBSUB";

    /**
     * The decoder for one subtitle track's samples. {@code all} is the file's tracks: a VobSub track decodes against a video track's
     * dimensions. {@code null} for a codec this mod does not read.
     */
    public static CueDecoder decoder(MediaTrack track, List<MediaTrack> all, DecodeProblems problems) {
        // Text codecs are matched by codecId before the picture codecs are matched by the codec
        // string.
        if (reads(track.codecId)) {
            return new Text(track.codecId);
        }
        if (PGS.equals(track.codec)) {
            return new PgsDecoder(problems);
        }
        if (VOBSUB.equals(track.codec)) {
            // VobSub takes the first video track's size, or zero width and height when there is
            // none.
            for (MediaTrack video : all) {
                if (video.isVideo()) {
                    return VobSubDecoder.of(track.config, video.width, video.height, problems);
                }
            }
            return VobSubDecoder.of(track.config, 0, 0, problems);
        }
        return null;
    }

    /**
     * Text decoding keeps no state, so reset does nothing and pixels, allocated and refused stay
     * at zero.
     */
    private record Text(Codec codec) implements CueDecoder {
        public int maxSampleBytes() {
            return MAX_SAMPLE_BYTES;
        }
        public SubtitleCue decode(byte[] data, long startMs, long endMs) {
            return SubtitleSamples.cue(codec, data, startMs, endMs);
        }
        public void reset() {
        }
        public long pixels() {
            return 0;
        }
        public long allocated() {
            return 0;
        }
        public boolean refused() {
            return false;
        }
    }

    /** Whether this codec's text the reader turns into a cue. */
    public static boolean reads(Codec codec) {
        return codec == Codec.SUBRIP || codec == Codec.ASS || codec == Codec.WEBVTT || codec == Codec.TX3G;
    }

    /** The cue one sample paints between the two edges, or {@code null} for a sample with no data in it. */
    public static SubtitleCue cue(Codec codec, byte[] data, long startMs, long endMs) {
        if (data == null || data.length == 0) {
            return null;
        }
        return switch (codec) {
            case SUBRIP -> CueParser.cue(startMs, endMs, utf8(data, 0, data.length), false);
            case ASS -> CueParser.cue(startMs, endMs, assText(utf8(data, 0, data.length)), false);
            // A WebVTT sample may be boxed or bare text; only WebVTT passes true as the last
            // argument.
            case WEBVTT -> CueParser.cue(startMs, endMs,
                    boxed(data) ? vttPayload(data) : utf8(data, 0, data.length), true);
            case TX3G -> CueParser.cue(startMs, endMs, tx3g(data), false);
            default -> null;
        };
    }

    /**
     * The plain text of one ASS event: the field after the first eight, with override groups and drawings removed.
     */
    private static final int ASS_FIELDS = 9;

    static String assText(String event) {
        // Splitting with a limit of nine keeps any commas in the text field inside it; an event
        // with fewer fields is used whole.
        String[] fields = event.split(",", ASS_FIELDS);
        String text = fields.length == ASS_FIELDS ? fields[8] : event;
        StringBuilder shown = new StringBuilder(text.length());
        boolean drawing = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                // A brace with no closing brace after it is copied as ordinary text.
                int end = text.indexOf('}', i);
                if (end > i) {
                    drawing = drawingAfter(text, i + 1, end, drawing);
                    i = end;
                    continue;
                }
            }
            if (!drawing) {
                shown.append(c);
            }
        }
        // The ASS escapes \N and \n become newlines and \h becomes a space.
        return shown.toString().replace("\\N", "\n").replace("\\n", "\n").replace("\\h", " ");
    }

    /**
     * The mode a curly group leaves the run in: {@code \p} with a positive scale starts drawing and {@code \p0} ends it; a drawing is
     * vector commands, not text.
     */
    private static boolean drawingAfter(String text, int from, int to, boolean drawing) {
        // Every \p in the group is applied in order, so the last one wins: {\p1\p0} ends with
        // drawing off.
        int at = text.indexOf("\\p", from);
        while (at >= 0 && at < to) {
            int scale = 0;
            int digit = at + 2;
            while (digit < to && Character.isDigit(text.charAt(digit))) {
                // Example: \p12 reads a scale of 12 and turns drawing on.
                scale = scale * 10 + text.charAt(digit++) - '0';
            }
            // A lone \p without digits leaves the mode as it was.
            if (digit > at + 2) {
                drawing = scale > 0;
            }
            at = text.indexOf("\\p", at + 2);
        }
        return drawing;
    }

    /** A TX3G sample: a 16-bit length, the text, and optional style and hyperlink boxes this mod has no use for. */
    static String tx3g(byte[] data) {
        if (data.length < 2) {
            return "";
        }
        // The stated length is capped at what the sample holds.
        int length = Math.min(((data[0] & 0xFF) << 8) | (data[1] & 0xFF), data.length - 2);
        // Text beginning with the FE FF byte order mark is read as UTF-16 big-endian, starting
        // after the mark.
        if (length >= 2 && (data[2] & 0xFF) == 0xFE && (data[3] & 0xFF) == 0xFF) {
            return new String(data, 4, length - 2, StandardCharsets.UTF_16BE);
        }
        return utf8(data, 2, length);
    }

    /** Whether the sample is a boxed WebVTT cue. */
    private static boolean boxed(byte[] data) {
        if (data.length < 8) {
            return false;
        }
        // The box type sits in bytes 4 to 7, after the 32-bit size.
        String type = new String(data, 4, 4, StandardCharsets.US_ASCII);
        return type.equals("vttc") || type.equals("vtte") || type.equals("vtta");
    }

    /** The text in one boxed WebVTT cue: its payload boxes, one per line; settings, ids and sources are left out. */
    static String vttPayload(byte[] data) {
        StringBuilder text = new StringBuilder();
        ByteBuffer in = ByteBuffer.wrap(data);
        while (in.remaining() >= 8) {
            int at = in.position();
            int size = in.getInt();
            String type = new String(data, at + 4, 4, StandardCharsets.US_ASCII);
            // A size below the header or beyond the data stops parsing; adding four counts the
            // type bytes not yet consumed.
            if (size < 8 || size > in.remaining() + 4) {
                break;
            }
            if (type.equals("vttc")) {
                in.position(at + 8); // step into the cue box's children
                continue;
            }
            if (type.equals("payl")) {
                if (!text.isEmpty()) {
                    text.append('\n');
                }
                // Payload text starts after the eight-byte header.
                text.append(utf8(data, at + 8, size - 8));
            }
            // Any other box, such as settings or ids, is stepped over whole.
            in.position(at + size);
        }
        return text.toString();
    }

    /** UTF-8 with trailing NUL padding removed. */
    private static String utf8(byte[] data, int from, int length) {
        int end = from + Math.max(0, length);
        // Example: "Hi" followed by two zero bytes ends at index 2.
        while (end > from && data[end - 1] == 0) {
            end--;
        }
        return new String(data, from, end - from, StandardCharsets.UTF_8);
    }
}
