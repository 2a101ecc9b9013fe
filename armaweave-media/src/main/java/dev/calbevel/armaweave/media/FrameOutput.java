/*
 * Immutable description of the frames a game accepts, assembled by the nested Builder and never
 * changed after build. Every derived copy (withCards, fittedTo, or a caller's own toBuilder edit)
 * goes through toBuilder. That method seeds a new Builder with all four fields, overrides one or
 * two of them and builds again, so untouched fields carry over. The constructor takes unmodifiable
 * copies of the collections, and Fit is immutable too, which lets instances be shared and compared
 * by value with equals and hashCode.
 */
package dev.calbevel.armaweave.media;

import dev.calbevel.armaweave.host.GpuImage;
import dev.calbevel.armaweave.host.VideoFrame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * What the game can do with frames: the formats each video source may emit, and
 * the size, depth and dynamic range it may emit them at.
 *
 * <ul>
 *   <li>{@link #formats()} is the set of {@link VideoFrame.Format formats} a source
 *       may put inside a {@code DecodedFrame}.</li>
 *   <li>{@link #cards()} is the set of {@link GpuImage.Kind} card kinds the game
 *       can import; an empty set means source pixels only.</li>
 *   <li>{@link #cardFormats()} is the layout and modifier candidates for those
 *       cards, or empty when none were negotiated.</li>
 *   <li>{@link #fit()}, when present, is the size, depth and dynamic range the
 *       output will be encoded at.</li>
 * </ul>
 *
 * <p>{@link #yuv()} describes only the shape of the frames: some YUV, no particular
 * bit depth, and no cards. Games that want GPU delivery opt in with
 * {@link #withCards(java.util.Set)} or {@link #withCards(GpuImage.Importer)}.
 */
public final class FrameOutput {

    /**
     * A card kind and layout, with the modifiers offered for it.
     *
     * @param modifiers the image modifiers for this layout, or {@code null} when
     *                  none were offered
     */
    public record CardFormat(GpuImage.Kind kind, VideoFrame.Format layout, long[] modifiers) {
        @Override
        public boolean equals(Object o) {
            return o instanceof CardFormat other
                    && Objects.equals(kind, other.kind)
                    && Objects.equals(layout, other.layout)
                    && Arrays.equals(modifiers, other.modifiers);
        }

        @Override
        public int hashCode() {
            return Objects.hash(kind, layout, Arrays.hashCode(modifiers));
        }
    }

    private final Set<VideoFrame.Format> formats;
    private final Set<GpuImage.Kind> cards;
    /**
     * Holds records whose modifiers arrays are not copied by the constructor, since List.copyOf
     * makes a shallow copy.
     */
    private final List<CardFormat> cardFormats;
    /**
     * May be null, meaning no encoder fit was set; equals, hashCode and toString all accept null
     * here.
     */
    private final Fit fit;

    private FrameOutput(Set<VideoFrame.Format> formats,
                        Set<GpuImage.Kind> cards,
                        List<CardFormat> cardFormats,
                        Fit fit) {
        // Set.copyOf and List.copyOf throw NullPointerException on a null collection or a null
        // element, so a Builder setter given null fails only when build runs; the copies also keep
        // later changes to the caller's collections out of this instance.
        this.formats = Set.copyOf(formats);
        this.cards = Set.copyOf(cards);
        this.cardFormats = List.copyOf(cardFormats);
        this.fit = fit;
    }

    /**
     * Starts an empty output description. Use {@link #toBuilder()} to start from
     * another description instead.
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Starts from this description so one axis can change without restating the
     * others.
     */
    public Builder toBuilder() {
        // The fields are already unmodifiable, and build copies them again, so edits made through
        // the returned builder never reach this instance.
        return new Builder()
                .formats(formats)
                .cards(cards)
                .cardFormats(cardFormats)
                .fit(fit);
    }

    /** The frame formats every source should produce. */
    public Set<VideoFrame.Format> formats() {
        return formats;
    }

    /** The {@link GpuImage.Kind kinds} the game can import. */
    public Set<GpuImage.Kind> cards() {
        return cards;
    }

    /** The layouts and modifiers the cards were negotiated at, or empty. */
    public List<CardFormat> cardFormats() {
        return cardFormats;
    }

    /** The size, depth and dynamic range the output will be encoded at, or {@code null}. */
    public Fit fit() {
        return fit;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof FrameOutput other
                && Objects.equals(formats, other.formats)
                && Objects.equals(cards, other.cards)
                && Objects.equals(cardFormats, other.cardFormats)
                && Objects.equals(fit, other.fit);
    }

    @Override
    public int hashCode() {
        // Combines the same four fields equals compares, in the same order, so equal outputs hash
        // alike.
        int h = 1;
        h = 31 * h + Objects.hashCode(formats);
        h = 31 * h + Objects.hashCode(cards);
        h = 31 * h + Objects.hashCode(cardFormats);
        h = 31 * h + Objects.hashCode(fit);
        return h;
    }

    @Override
    public String toString() {
        return "FrameOutput[formats=" + formats + ", cards=" + cards + ", cardFormats=" + cardFormats
                + ", fit=" + fit + "]";
    }

    /**
     * The size, depth and dynamic range the output will be encoded at.
     */
    public static final class Fit {
        private final int width;
        private final int height;
        private final int bitDepth;
        private final VideoEncoderConfig.HdrToSdr hdrToSdr;

        private Fit(int width, int height, int bitDepth, VideoEncoderConfig.HdrToSdr hdrToSdr) {
            // Only the size is checked, and bitDepth is stored as given, so zero or negative
            // depths pass. A size of 0x1080 throws here, whether it came from of or from an
            // encoder configuration.
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException(
                        "the size must be positive: " + width + "x" + height);
            }
            this.width = width;
            this.height = height;
            this.bitDepth = bitDepth;
            this.hdrToSdr = Objects.requireNonNull(hdrToSdr, "hdrToSdr");
        }

        /**
         * @param width    target width in pixels
         * @param height   target height in pixels
         * @param bitDepth the encoder's bits per colour component
         * @param hdrToSdr what an SDR encoder does with a wide-gamut source
         */
        public static Fit of(int width, int height, int bitDepth, VideoEncoderConfig.HdrToSdr hdrToSdr) {
            return new Fit(width, height, bitDepth, hdrToSdr);
        }

        /** Unpacks the relevant fields of an encoder configuration. */
        public static Fit of(VideoEncoderConfig encoder) {
            // Goes through the same constructor, so an encoder configuration with a non-positive
            // width or height throws IllegalArgumentException, and a null hdrToSdr throws
            // NullPointerException.
            return new Fit(encoder.width(), encoder.height(), encoder.bitDepth(), encoder.hdrToSdr());
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public int bitDepth() {
            return bitDepth;
        }

        public VideoEncoderConfig.HdrToSdr hdrToSdr() {
            return hdrToSdr;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Fit other
                    && width == other.width
                    && height == other.height
                    && bitDepth == other.bitDepth
                    && hdrToSdr == other.hdrToSdr;
        }

        @Override
        public int hashCode() {
            return Objects.hash(width, height, bitDepth, hdrToSdr);
        }

        @Override
        public String toString() {
            return "Fit[" + width + "x" + height + ", " + bitDepth + " bits, " + hdrToSdr + "]";
        }
    }

    /**
     * A mutable builder for {@link FrameOutput}; start it with {@link #builder()}.
     */
    public static final class Builder {
        /**
         * The defaults are empty collections and no fit, so builder().build() yields an output
         * whose accepts returns false for every format.
         */
        private Set<VideoFrame.Format> formats = Set.of();
        private Set<GpuImage.Kind> cards = Set.of();
        private List<CardFormat> cardFormats = List.of();
        private Fit fit;

        private Builder() {}

        /** The frame formats every source should produce. */
        public Builder formats(Set<VideoFrame.Format> formats) {
            // Stored by reference; the copy happens in build, so changes made to the set between
            // this call and build are taken in.
            this.formats = formats;
            return this;
        }

        /** The {@link GpuImage.Kind kinds} the game can import. */
        public Builder cards(Set<GpuImage.Kind> cards) {
            this.cards = cards;
            return this;
        }

        /** The layouts and modifiers the cards were negotiated at. */
        public Builder cardFormats(List<CardFormat> formats) {
            this.cardFormats = formats;
            return this;
        }

        /** The size, depth and dynamic range the output will be encoded at. */
        public Builder fit(Fit fit) {
            this.fit = fit;
            return this;
        }

        /** Assembles the described output. */
        public FrameOutput build() {
            return new FrameOutput(formats, cards, cardFormats, fit);
        }
    }

    /**
     * Any of the YUV formats, at 8 or 10 bits, with no cards and no fit.
     */
    public static FrameOutput yuv() {
        // The builder defaults leave cards empty and the fit null; callers layer those on with
        // withCards and fittedTo.
        return FrameOutput.builder()
                .formats(Set.of(VideoFrame.Format.I420, VideoFrame.Format.NV12,
                        VideoFrame.Format.I010, VideoFrame.Format.P010))
                .build();
    }

    /**
     * Returns a copy with a different {@link #cards()}. Card kinds say nothing
     * about modifiers, so the negotiated formats are dropped rather than paired
     * with the wrong set.
     */
    public FrameOutput withCards(Set<GpuImage.Kind> cards) {
        // Example: an output made by withCards(importer) with two kinds carries four card formats;
        // calling this with any set leaves cards equal to that set and cardFormats empty.
        return toBuilder().cards(cards).cardFormats(List.of()).build();
    }

    /**
     * This output at the size, depth and dynamic range {@code encoder} will run at.
     */
    public FrameOutput fittedTo(VideoEncoderConfig encoder) {
        // Replaces only the fit; formats, cards and cardFormats carry over through toBuilder.
        return toBuilder().fit(Fit.of(encoder)).build();
    }

    /**
     * This output with GPU-memory delivery switched on at the kinds the backend can
     * import, with the backend's modifiers for NV12 and P010 on each kind.
     */
    public FrameOutput withCards(GpuImage.Importer backend) {
        // The kinds set is passed to cards as it is and copied at build.
        Set<GpuImage.Kind> kinds = backend.videoImports();
        List<CardFormat> formats = new ArrayList<>();
        for (GpuImage.Kind kind : kinds) {
            // Only NV12 and P010 get entries, two per kind in the set's iteration order, so two
            // kinds give four CardFormats; other layouts in formats() get none.
            for (VideoFrame.Format layout : new VideoFrame.Format[] {
                    VideoFrame.Format.NV12, VideoFrame.Format.P010 }) {
                long[] modifiers = backend.videoModifiers(kind, layout);
                // A null modifiers array stays null, which CardFormat documents as none offered; a
                // non-null one is cloned so later changes to the backend's array do not alter this
                // output.
                formats.add(new CardFormat(kind, layout,
                        modifiers == null ? null : modifiers.clone()));
            }
        }
        // formats() is left as it was: switching cards on neither adds NV12 or P010 to it nor
        // removes anything.
        return toBuilder().cards(kinds).cardFormats(formats).build();
    }

    /** Whether a source may emit frames in {@code format}. */
    public boolean accepts(VideoFrame.Format format) {
        // Looks only at formats and ignores card kinds and card formats, so a layout listed only
        // in cardFormats is not accepted here.
        return formats.contains(format);
    }
}
