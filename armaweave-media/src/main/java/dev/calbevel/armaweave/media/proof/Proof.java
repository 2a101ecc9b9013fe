/*
 * Records one measured result: which provider took which clip, that clip's codec, depth and size,
 * three pass flags, a fill rate and a note. Instances come only from the nested Builder, whose
 * defaults are null, zero and false, so a proof reads not decoded, not correct and off card unless
 * a caller sets otherwise. toBuilder copies every field into a fresh builder so a changed copy can
 * be derived, and equals, hashCode and toString cover all eleven fields in the same order.
 */
package dev.calbevel.armaweave.media.proof;

import dev.calbevel.armaweave.media.Codec;

import java.util.Objects;

/**
 * One measured clip arrival: which provider handled which clip, and how it went.
 */
public final class Proof {
    /** The provider taking the frames. */
    private final String provider;
    /** The bundled clip's name. */
    private final String clip;
    /** The clip's codec. */
    private final Codec codec;
    /** The clip's bit depth. */
    private final int bitDepth;
    /** The clip's coded frame width (zero for audio). */
    private final int width;
    /** The clip's coded frame height (zero for audio). */
    private final int height;
    /** Whether the clip decoded. */
    private final boolean decoded;
    /** Whether the clip's recorded expectation held. */
    private final boolean correct;
    /** Whether the payload stayed on the card. */
    private final boolean onCard;
    /** The fill rate — pixels handled per second. */
    private final double pixelsPerSecond;
    /** A free-form note on the result. */
    private final String note;

    /**
     * Stores each argument as given; its only caller is Builder.build, so there are no range or
     * null checks here.
     */
    private Proof(String provider, String clip, Codec codec, int bitDepth, int width, int height,
                  boolean decoded, boolean correct, boolean onCard, double pixelsPerSecond, String note) {
        this.provider = provider;
        this.clip = clip;
        this.codec = codec;
        this.bitDepth = bitDepth;
        this.width = width;
        this.height = height;
        this.decoded = decoded;
        this.correct = correct;
        this.onCard = onCard;
        this.pixelsPerSecond = pixelsPerSecond;
        this.note = note;
    }

    /** A builder holding the documented defaults. */
    public static Builder builder() { return new Builder(); }

    /** A builder pre-filled from this proof. */
    public Builder toBuilder() {
        // Copies all eleven fields, so setting one value on the result and building changes only
        // that field.
        return builder()
            .provider(provider).clip(clip).codec(codec).bitDepth(bitDepth)
            .width(width).height(height)
            .decoded(decoded).correct(correct).onCard(onCard)
            .pixelsPerSecond(pixelsPerSecond).note(note);
    }

    public String provider() { return provider; }

    public String clip() { return clip; }

    public Codec codec() { return codec; }

    public int bitDepth() { return bitDepth; }

    public int width() { return width; }

    public int height() { return height; }

    public boolean decoded() { return decoded; }

    public boolean correct() { return correct; }

    public boolean onCard() { return onCard; }

    /**
     * Returns whatever the caller set; nothing here derives it from width, height or timing, and
     * it stays 0.0 if never set.
     */
    public double pixelsPerSecond() { return pixelsPerSecond; }

    public String note() { return note; }

    @Override
    public boolean equals(Object other) {
        // Compares the rate with Double.compare rather than ==, so two NaN rates count as equal
        // and 0.0 differs from -0.0, which keeps equals consistent with Double.hashCode.
        return other instanceof Proof p
            && Objects.equals(provider, p.provider) && Objects.equals(clip, p.clip)
            && Objects.equals(codec, p.codec) && bitDepth == p.bitDepth
            && width == p.width && height == p.height
            && decoded == p.decoded && correct == p.correct && onCard == p.onCard
            && Double.compare(pixelsPerSecond, p.pixelsPerSecond) == 0 && Objects.equals(note, p.note);
    }

    @Override
    public int hashCode() {
        // Folds the fields in the same order as equals with a 31 multiplier; Double.hashCode
        // hashes the rate's bit pattern, matching the Double.compare test, so equal proofs always
        // hash equally.
        int h = 1;
        h = 31 * h + Objects.hashCode(provider);
        h = 31 * h + Objects.hashCode(clip);
        h = 31 * h + Objects.hashCode(codec);
        h = 31 * h + Integer.hashCode(bitDepth);
        h = 31 * h + Integer.hashCode(width);
        h = 31 * h + Integer.hashCode(height);
        h = 31 * h + Boolean.hashCode(decoded);
        h = 31 * h + Boolean.hashCode(correct);
        h = 31 * h + Boolean.hashCode(onCard);
        h = 31 * h + Double.hashCode(pixelsPerSecond);
        h = 31 * h + Objects.hashCode(note);
        return h;
    }

    @Override
    public String toString() {
        // Concatenation prints unset text fields as null and the rate in Double's default form,
        // for example 1.0E8 for a hundred million.
        return "Proof[provider=" + provider + ", clip=" + clip + ", codec=" + codec + ", bitDepth=" + bitDepth
            + ", width=" + width + ", height=" + height + ", decoded=" + decoded + ", correct=" + correct
            + ", onCard=" + onCard + ", pixelsPerSecond=" + pixelsPerSecond + ", note=" + note + "]";
    }

    /** Editable builder for {@link Proof}. */
    public static final class Builder {
        /**
         * Every field starts at null, zero or false, so a builder given only a provider and clip
         * builds a proof whose three flags read false and whose rate is 0.0.
         */
        private String provider = null;
        private String clip = null;
        private Codec codec = null;
        private int bitDepth = 0;
        private int width = 0;
        private int height = 0;
        private boolean decoded = false;
        private boolean correct = false;
        private boolean onCard = false;
        private double pixelsPerSecond = 0.0;
        private String note = null;

        /**
         * Private so builders come only from Proof.builder or toBuilder.
         */
        private Builder() {}

        public Builder provider(String v) { provider = v; return this; }

        public Builder clip(String v) { clip = v; return this; }

        public Builder codec(Codec v) { codec = v; return this; }

        public Builder bitDepth(int v) { bitDepth = v; return this; }

        public Builder width(int v) { width = v; return this; }

        public Builder height(int v) { height = v; return this; }

        public Builder decoded(boolean v) { decoded = v; return this; }

        public Builder correct(boolean v) { correct = v; return this; }

        public Builder onCard(boolean v) { onCard = v; return this; }

        /**
         * Accepts any double, including negative, NaN or infinite values, without checks.
         */
        public Builder pixelsPerSecond(double v) { pixelsPerSecond = v; return this; }

        public Builder note(String v) { note = v; return this; }

        public Proof build() {
            // Each call builds a new Proof from the current values, so one builder can yield
            // several proofs that differ only in what was set between calls.
            return new Proof(provider, clip, codec, bitDepth, width, height, decoded, correct, onCard,
                pixelsPerSecond, note);
        }
    }
}
