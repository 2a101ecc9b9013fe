/*
 * Holds the colour description a stream states, and derives from it the transfer actually in
 * effect, whether the picture is HDR, and a short label. effectiveTransfer drives isHdr and
 * describe; for a stated profile it falls back on baseLayer, where profile 5 means no compatible
 * base. Strings are compared after stripping and lower-casing, with a blank string taken as
 * unstated.
 */
package com.callaza.soundstage.core.video;

import java.util.Locale;
import java.util.Set;

/**
 * The colour a stream states for its pictures: transfer, primaries, matrix, sample
 * range, and a Dolby Vision configuration when there is one.
 *
 * @param transfer the transfer characteristic; null when unstated
 * @param primaries the colour primaries; null when unstated
 * @param matrix the YUV to RGB matrix; null when unstated
 * @param range the sample range; null when unstated
 * @param dolbyVisionProfile the Dolby Vision profile, or {@link #NO_DOLBY_VISION}
 * @param dolbyVisionCompatibility the Dolby Vision base layer compatibility id
 */
public record VideoColour(String transfer, String primaries, String matrix, String range,
                          int dolbyVisionProfile, int dolbyVisionCompatibility) {

    /** No Dolby Vision configuration. */
    public static final int NO_DOLBY_VISION = -1;

    /** No colour stated at all. */
    public static final VideoColour UNSTATED =
            new VideoColour(null, null, null, null, NO_DOLBY_VISION, NO_DOLBY_VISION);

    /** The HDR transfer curves. */
    static final String PQ = "smpte2084", HLG = "arib-std-b67";

    private static final Set<String> PRIMARIES = Set.of("bt2020", "bt709", "smpte431", "smpte432");

    /**
     * The transfer the picture is in: the stated one when it is PQ or HLG; otherwise,
     * for Dolby Vision, the one its base layer implies.
     */
    public String effectiveTransfer() {
        String tagged = lower(transfer);
        // A stated PQ or HLG curve wins over anything the profile implies.
        if (PQ.equals(tagged) || HLG.equals(tagged)) return tagged;
        if (dolbyVisionProfile == NO_DOLBY_VISION) return tagged;
        // For example, an unstated transfer with profile 8 and compatibility 1 yields PQ; with
        // profile 5 the base is 0, which also yields PQ.
        return switch (baseLayer()) {
            case 0, 1, 6 -> PQ;              // SMPTE ST 2084
            case 4 -> HLG;                   // ARIB STD-B67
            default -> tagged;               // other bases keep the stated transfer
        };
    }

    /** Whether the effective transfer is PQ or HLG. */
    public boolean isHdr() {
        String effective = effectiveTransfer();
        return PQ.equals(effective) || HLG.equals(effective);
    }

    /** Whether the picture is Dolby Vision with no compatible base layer, so its colours will be off. */
    public boolean colourWillBeOff() {
        // True for profile 5, and for any profile whose compatibility id is 0.
        return dolbyVisionProfile != NO_DOLBY_VISION && baseLayer() == 0;
    }

    /** Profile 5 has no compatible base layer; other profiles name theirs in the compatibility id. */
    private int baseLayer() {
        return dolbyVisionProfile == 5 ? 0 : dolbyVisionCompatibility;
    }

    /** A short summary: the curve, the primaries, and the Dolby Vision profile if any. */
    public String describe() {
        // effectiveTransfer is worked out twice here; any curve other than PQ or HLG, including
        // none, reads as SDR.
        String curve = PQ.equals(effectiveTransfer()) ? "PQ"
                : HLG.equals(effectiveTransfer()) ? "HLG" : "SDR";
        // Primaries that are unstated or outside the known set are shown as bt2020; for example,
        // HLG with no primaries gives "HLG, bt2020".
        String text = curve + ", " + known(primaries, PRIMARIES, "bt2020");
        return dolbyVisionProfile == NO_DOLBY_VISION ? text
                : text + ", Dolby Vision profile " + dolbyVisionProfile;
    }

    /** A known name, else the given default. */
    private static String known(String value, Set<String> allowed, String otherwise) {
        String key = lower(value);
        return key != null && allowed.contains(key) ? key : otherwise;
    }

    private static String lower(String value) {
        // For example, " BT709 " becomes "bt709"; null or blank gives null.
        return value == null || value.isBlank() ? null : value.strip().toLowerCase(Locale.ROOT);
    }
}
