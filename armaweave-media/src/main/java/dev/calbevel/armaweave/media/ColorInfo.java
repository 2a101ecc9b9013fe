/*
 * Holds the colour codes a stream declares, optionally with HDR mastering and light-level data, as
 * immutable records whose with-methods return changed copies.
 */
package dev.calbevel.armaweave.media;

/**
 * Compressed-bitstream colour characterisation (CICP): what an AV1/VP9 stream declares about its colour. Values are
 * raw CICP codes ({@code 2} unspecified, {@code 1} BT.709 / sRGB, {@code 9} BT.2020, {@code 16} ST 2084,
 * {@code 18} HLG, …); {@code range} is {@code 0} unspecified, {@code 1} limited, {@code 2} full.
 *
 * @param hdr see {@link HdrMetadata}; {@code null} when absent.
 */
public record ColorInfo(int primaries, int transfer, int matrix, int range, ColorInfo.HdrMetadata hdr) {
    /**
     * All three codes 2, range 0 and no HDR: exactly the values isSpecified treats as absent.
     */
    public static final ColorInfo UNSPECIFIED = new ColorInfo(2, 2, 2, 0, null);

    public ColorInfo withHdr(HdrMetadata h) {
        return new ColorInfo(this.primaries, this.transfer, this.matrix, this.range, h);
    }

    public boolean isPq() {
        return this.transfer == 16;
    }

    public boolean isHlg() {
        return this.transfer == 18;
    }

    public boolean isSpecified() {
        // True if any field differs from UNSPECIFIED, so a stream stating only range 1 counts as
        // specified.
        return this.primaries != 2 || this.transfer != 2 || this.matrix != 2 || this.range != 0 || this.hdr != null;
    }

    /**
     * SMPTE ST 2086 mastering display (primaries and white point in CIE xy, luminance in nits) and CTA-861 content
     * light level ({@code maxCll}, {@code maxFall}, in nits).
     */
    public record HdrMetadata(float redX, float redY, float greenX, float greenY, float blueX, float blueY,
            float whiteX, float whiteY, float maxLuminance, float minLuminance, int maxCll, int maxFall) {

        public ColorInfo.HdrMetadata withLight(int cll, int fall) {
            return new HdrMetadata(redX, redY, greenX, greenY, blueX, blueY, whiteX, whiteY, maxLuminance, minLuminance,
                    cll, fall);
        }

        /**
         * Takes the mastering display values from m but keeps this record's maxCll and maxFall, so
         * two partial sources can be merged; withLight does the reverse.
         */
        public ColorInfo.HdrMetadata withMastering(ColorInfo.HdrMetadata m) {
            return new HdrMetadata(m.redX, m.redY, m.greenX, m.greenY, m.blueX, m.blueY, m.whiteX, m.whiteY,
                    m.maxLuminance, m.minLuminance, maxCll, maxFall);
        }
    }
}
