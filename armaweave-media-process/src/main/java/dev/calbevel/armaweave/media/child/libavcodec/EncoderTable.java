/*
 * Chooses which FFmpeg encoder names to try for a wire codec. With a card, it gives VideoToolbox
 * names on a Mac, and elsewhere one name per hardware family in Cards, in a fixed order. Without a
 * card, it gives the libav software encoders. makes narrows Cards to the families that can take a
 * codec, and stem supplies the name prefix those families share. The table also holds the software
 * encoders' limits and the sound encoder names.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import dev.calbevel.armaweave.media.wire.Limit;

import java.util.ArrayList;
import java.util.List;

/** Which FFmpeg encoders serve each wire codec. */
final class EncoderTable {

    /** Which hardware encoder families the machine has. */
    record Cards(boolean nvenc, boolean vaapi, boolean qsv, boolean amf) {

        static final Cards NONE = new Cards(false, false, false, false);
    }

    /**
     * A shared empty result, and the type template for toArray below.
     */
    private static final String[] NONE = new String[0];

    /** The limits of the software encoders. */
    private static final Limit[] SOFTWARE = {
        new Limit("AAC", new int[]{2}, 32, false),
        new Limit("OPUS", new int[0], 32, false),
        new Limit("AVC", new int[]{66, 77, 100}, 8, true),
        new Limit("VP8", new int[0], 8, true),
        new Limit("VP9", new int[]{0}, 8, true),
        new Limit("AV1", new int[]{0}, 10, true)};

    /**
     * Only static methods; the class is never instantiated.
     */
    private EncoderTable() {
    }

    /**
     * The encoder names to try for a codec: the card's hardware encoders when {@code card} is
     * set, otherwise the software ones.
     */
    static String[] video(String codec, boolean card, boolean mac, Cards cards) {
        if (card) {
            return mac ? appleCard(codec) : otherCard(codec, cards);
        }
        // AV1 lists SVT-AV1 before libaom, and HEVC has no software encoder here, so it gets an
        // empty array.
        return switch (codec) {
            case "AVC" -> new String[]{"libopenh264"};
            case "VP8" -> new String[]{"libvpx"};
            case "VP9" -> new String[]{"libvpx-vp9"};
            case "AV1" -> new String[]{"libsvtav1", "libaom-av1"};
            default -> NONE;
        };
    }

    /** Apple answers the card's request with VideoToolbox, or with nothing at all. */
    private static String[] appleCard(String codec) {
        return switch (codec) {
            case "AVC" -> new String[]{"h264_videotoolbox"};
            case "HEVC" -> new String[]{"hevc_videotoolbox"};
            default -> NONE;
        };
    }

    /**
     * Names come out in the order NVENC, VAAPI, QSV, AMF, and only for the families present. No
     * families gives an empty array.
     */
    private static String[] otherCard(String codec, Cards cards) {
        String stem = stem(codec);
        if (stem == null) {
            return NONE;
        }
        List<String> out = new ArrayList<>(4);
        if (cards.nvenc()) {
            out.add(stem + "_nvenc");
        }
        if (cards.vaapi()) {
            out.add(stem + "_vaapi");
        }
        if (cards.qsv()) {
            out.add(stem + "_qsv");
        }
        if (cards.amf()) {
            out.add(stem + "_amf");
        }
        // A zero-length array cannot hold the names, so toArray allocates a new one and the shared
        // NONE is never written to.
        return out.toArray(NONE);
    }

    /** The FFmpeg name stem a wire codec's encoders carry, or null for one nothing encodes. */
    static String stem(String codec) {
        return switch (codec) {
            case "AVC" -> "h264";
            case "HEVC" -> "hevc";
            case "AV1" -> "av1";
            case "VP8" -> "vp8";
            case "VP9" -> "vp9";
            default -> null;
        };
    }

    /**
     * The cards that can encode the codec: NVENC and AMF encode neither VP8 nor VP9, and QSV does
     * not encode VP8.
     */
    static Cards makes(Cards cards, String codec) {
        // VAAPI is kept for every codec. A non-video codec such as AAC returns the same flags it
        // was given.
        boolean vp8 = codec.equals("VP8");
        boolean vp = vp8 || codec.equals("VP9");
        return new Cards(
                cards.nvenc() && !vp,
                cards.vaapi(),
                cards.qsv() && !vp8,
                cards.amf() && !vp);
    }

    /** A copy of the software encoders' limits. */
    static Limit[] software() {
        // Callers get their own array, but the Limit objects in it are shared.
        return SOFTWARE.clone();
    }

    /** The FFmpeg encoder for a sound codec, or null for one nothing encodes. */
    static String sound(String codec) {
        return switch (codec) {
            case "AAC" -> "aac";
            case "OPUS" -> "libopus";
            default -> null;
        };
    }
}
