/*
 * Sums resource figures across open decoders: plus adds the four counters field by field, and
 * NONE, all zero, is the starting value for such a sum.
 */
package dev.calbevel.armaweave.media;

/**
 * Known resources held by one open decoder.
 */
public record DecoderResources(long pinnedBytes, long pinRefusals, long deviceBytes, long deviceBlocks
) {
    public static final DecoderResources NONE = new DecoderResources(0L, 0L, 0L, 0L);

    public DecoderResources plus(DecoderResources o) {
        return new DecoderResources(this.pinnedBytes + o.pinnedBytes, this.pinRefusals + o.pinRefusals, this.deviceBytes + o.deviceBytes, this.deviceBlocks + o.deviceBlocks);
    }
}
