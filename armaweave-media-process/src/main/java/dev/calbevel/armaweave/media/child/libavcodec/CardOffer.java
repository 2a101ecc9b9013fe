/*
 * Decides which card encoding paths to offer and what each of them can encode. The boolean helpers
 * each answer one offer question from facts gathered elsewhere, and most offer a path only where
 * no wrapper of ours or of the system already covers it. forCodec narrows the raw grants from
 * EncoderTable to one codec using the driver and the VAAPI caps. claims walks every codec,
 * collects the limit of each granted encoder that the predicate reports present, and merges them
 * into one limit per codec.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import dev.calbevel.armaweave.media.wire.Limit;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** The pure halves of what the stack offers the card: which paths it takes, what they encode. */
final class CardOffer {
    /** Wrapper id of our own nvenc backend. */
    private static final String OWN_NVENC = "nvenc";
    /** Wrapper id of the system vaapi backend. */
    private static final String SYSTEM_VAAPI = "vaapi";
    /** Wrapper id of our own VideoToolbox backend. */
    private static final String OWN_VIDEOTOOLBOX = "apple";
    /** Wrapper id of our own Media Foundation backend. */
    private static final String OWN_MEDIA_FOUNDATION = "dxva";
    /**
     * The order in which claims visits codecs, and so the order of its merged result.
     */
    private static final String[] CODECS = { "AVC", "HEVC", "AV1", "VP8", "VP9" };

    private CardOffer() {}

    /** nvenc is offered where the driver is present and our own nvenc wrapper is not. */
    static boolean nvenc(boolean device, boolean encodes) {
        // A present device whose wrapper does not encode gives true; a present device whose
        // wrapper encodes gives false.
        return device && !encodes;
    }

    static boolean ownNvenc(String wrapper, String[] codecs) {
        // a wrapper counts only if it lists some encodes
        return wrapper.equals(OWN_NVENC) && codecs.length > 0;
    }

    /** VideoToolbox is offered unless our own wrapper is present. */
    static boolean videoToolbox(boolean ownWrapper) {
        return !ownWrapper;
    }

    /**
     * As with nvenc, a wrapper with an empty codec list does not count.
     */
    static boolean ownVideoToolbox(String wrapper, String[] codecs) {
        return wrapper.equals(OWN_VIDEOTOOLBOX) && codecs.length > 0;
    }

    /** vaapi is offered unless the system vaapi wrapper answers. */
    static boolean vaapi(boolean ownPathAnswers) {
        return !ownPathAnswers;
    }

    static boolean systemVaapi(String wrapper, String[] codecs) {
        return wrapper.equals(SYSTEM_VAAPI) && codecs.length > 0;
    }

    /** The vendor encode limits per codec; nvenc takes AVC and HEVC, and AV1 where it can. */
    private static final Limit[] VIDEO_ENCODES = {
            new Limit("AVC", new int[] { 66, 77, 100 }, 8, true),
            new Limit("HEVC", new int[] { 1, 2 }, 10, true),
            new Limit("AV1", new int[] { 0 }, 10, true),
            new Limit("VP9", new int[] { 0, 2 }, 10, true) };

    static Limit[] nvencLimits(boolean av1) {
        // VP9 is never among the nvenc limits, and AV1 joins AVC and HEVC only when av1 is true.
        return av1
                ? new Limit[] { VIDEO_ENCODES[0], VIDEO_ENCODES[1], VIDEO_ENCODES[2] }
                : new Limit[] { VIDEO_ENCODES[0], VIDEO_ENCODES[1] };
    }

    /** A vendor library is offered where its device is present and no other way answers. */
    static boolean vendor(boolean hardwareLibrary, boolean ownSupersets) {
        return hardwareLibrary && !ownSupersets;
    }

    /** Whether a Media Foundation or system vaapi wrapper encodes anything. */
    static boolean otherWay(String wrapper, String[] codecs) {
        return (wrapper.equals(OWN_MEDIA_FOUNDATION) || wrapper.equals(SYSTEM_VAAPI)) && codecs.length > 0;
    }

    /** The card encoders this build's libavcodec carries. */
    private static final Set<String> PACK_CARD = Set.of(
            "h264_nvenc", "hevc_nvenc", "av1_nvenc",
            "h264_vaapi", "hevc_vaapi", "av1_vaapi", "vp8_vaapi", "vp9_vaapi",
            "h264_qsv", "hevc_qsv", "vp9_qsv");

    static boolean packHas(String encoder) {
        // An exact name lookup, so only the eleven listed encoders count as carried.
        return PACK_CARD.contains(encoder);
    }

    /**
     * The raw card grants narrowed to one codec: nvenc AV1 only where the driver encodes it,
     * vaapi only where the caps list the codec, qsv only where a vendor limit fits under them.
     */
    static EncoderTable.Cards forCodec(EncoderTable.Cards raw, VaapiCaps mine, boolean nvencAv1, String codec) {
        // makes supplies the raw grants for this codec. nvenc AV1 is then dropped unless the
        // driver encodes it, and qsv needs a vendor limit that underQuickSync still answers for,
        // so VP8, which has no vendor limit, never gets qsv.
        EncoderTable.Cards m = EncoderTable.makes(raw, codec);
        Limit vendor = vendorLimit(codec);
        return new EncoderTable.Cards(
                m.nvenc() && (nvencAv1 || !codec.equals("AV1")),
                m.vaapi() && mine.has(codec),
                m.qsv() && vendor != null && mine.underQuickSync(vendor) != null,
                m.amf());
    }

    /** The encode limits of every card encoder granted and present, merged per codec. */
    static Limit[] claims(EncoderTable.Cards raw, VaapiCaps mine, boolean nvencAv1,
            Predicate<String> encoder) {
        List<Limit> out = new ArrayList<>();
        for (String codec : CODECS) {
            String stem = EncoderTable.stem(codec);
            EncoderTable.Cards m = forCodec(raw, mine, nvencAv1, codec);
            Limit vendor = vendorLimit(codec);
            // nvenc and amf contribute the vendor limit unchanged; the encoder name is the stem
            // plus the backend suffix, and the predicate decides whether that encoder exists.
            if (m.nvenc() && encoder.test(stem + "_nvenc") || m.amf() && encoder.test(stem + "_amf"))
                out.add(vendor);
            // qsv contributes the vendor limit as narrowed by underQuickSync, and nothing when
            // that gives null.
            Limit qsv = m.qsv() && encoder.test(stem + "_qsv") ? mine.underQuickSync(vendor) : null;
            if (qsv != null)
                out.add(qsv);
            // vaapi contributes the caps' own limit for the codec rather than a vendor limit.
            if (m.vaapi() && encoder.test(stem + "_vaapi"))
                out.add(mine.limit(codec));
        }
        // Merging with an empty second list folds several backends of one codec into a single
        // limit, so nvenc and vaapi AVC become one AVC entry.
        return EncodeLimits.merge(out.toArray(new Limit[0]), new Limit[0]);
    }

    /** The vendor limit for a codec, or null where there is none. */
    private static Limit vendorLimit(String codec) {
        // A linear search over four entries, in which VP8 finds none.
        for (Limit l : VIDEO_ENCODES)
            if (l.codec().equals(codec))
                return l;
        return null;
    }
}
