/*
 * Holds an immutable snapshot of one audio or video element as seen in a document: its src, its
 * source alternates, playback flags, preload policy, whether script drives it, and a generation
 * number for the observation. Snapshots come from the Builder, either fresh from builder(element,
 * video) or through toBuilder to derive a changed copy. build hands the builder to the private
 * constructor, which copies the sources list and turns a null preload into an empty string. equals
 * compares every field, generation included, so two observations of one element with different
 * generations are unequal.
 */
package dev.calbevel.armaweave.embed;

import java.util.List;
import java.util.Objects;

/**
 * One {@code <audio>}/{@code <video>} element in the rendered document.
 *
 * <p>Instances are immutable and built through {@link Builder}.
 */
public final class MediaElement {

    /** The source element. */
    private final Object element;

    /** Whether this is a video element rather than audio-only media. */
    private final boolean video;

    /** The element-level media resource, when one was declared. */
    private final String src;

    /** The declared source alternates in document order. */
    private final List<Source> sources;

    /** The autoplay flag. */
    private final boolean autoplay;

    /** The muted flag. */
    private final boolean muted;

    /** The loop flag. */
    private final boolean loop;

    /** The controls flag. */
    private final boolean controls;

    /** Whether the element declares text tracks. */
    private final boolean textTracks;

    /** The declared preload policy. */
    private final String preload;

    /** Whether page script drives this element. */
    private final boolean scripted;

    /** The generation of this observation. */
    private final int generation;

    /** Copies the builder state; a {@code null} preload becomes empty. */
    private MediaElement(final Builder builder) {
        // Reads the builder's fields once, so changes made to the builder after build() do not
        // reach this snapshot.
        element = builder.element;
        video = builder.video;
        src = builder.src;
        autoplay = builder.autoplay;
        muted = builder.muted;
        loop = builder.loop;
        controls = builder.controls;
        textTracks = builder.textTracks;
        // List.copyOf rejects a null list or a null entry with NullPointerException, so such input
        // fails at build(). The stored list is unmodifiable and detached from the caller's list.
        sources = List.copyOf(builder.sources);
        // Normalising here means preload() is never null, even when a caller set it to null on the
        // builder.
        preload = builder.preload == null ? "" : builder.preload;
        scripted = builder.scripted;
        generation = builder.generation;
    }

    /**
     * @return whether this element declares a media resource — through {@code src} or a {@code <source>} child
     */
    public boolean hasResource() {
        // True when either path declares media. A null src with an empty sources list gives false,
        // while any non-null src, or a single Source, gives true.
        return src != null || !sources.isEmpty();
    }

    /**
     * One declared {@code <source>} alternate.
     *
     * @param url the candidate URL
     * @param type the MIME type
     */
    public record Source(String url, String type) { }

    /**
     * Starts a builder for {@code element}.
     *
     * @param element the source element
     * @param video whether the element is a video
     * @return an empty builder
     */
    public static Builder builder(final Object element, final boolean video) {
        return new Builder(element, video);
    }

    /**
     * Converts to a mutable builder copy.
     *
     * @return a builder initialized with this snapshot
     */
    public Builder toBuilder() {
        // Element and video have no setters, so they carry over fixed, and a different element
        // needs a fresh builder(). The sources list is shared, but it is unmodifiable and
        // Builder.sources replaces it rather than adding to it, so this snapshot cannot change
        // through the new builder.
        final Builder builder = new Builder(element, video);
        builder.src = src;
        builder.sources = sources;
        builder.autoplay = autoplay;
        builder.muted = muted;
        builder.loop = loop;
        builder.controls = controls;
        builder.textTracks = textTracks;
        builder.preload = preload;
        builder.scripted = scripted;
        builder.generation = generation;
        return builder;
    }

    /**
     * @return the source element
     */
    public Object element() {
        return element;
    }

    /**
     * @return {@code true} for a {@code <video>}, {@code false} for {@code <audio>}
     */
    public boolean video() {
        return video;
    }

    /**
     * @return the element's {@code src}, or {@code null}
     */
    public String src() {
        return src;
    }

    /**
     * @return the element's {@code <source>} children, in order
     */
    public List<Source> sources() {
        return sources;
    }

    /**
     * @return the autoplay flag
     */
    public boolean autoplay() {
        return autoplay;
    }

    /**
     * @return the muted flag
     */
    public boolean muted() {
        return muted;
    }

    /**
     * @return the loop flag
     */
    public boolean loop() {
        return loop;
    }

    /**
     * @return the controls flag
     */
    public boolean controls() {
        return controls;
    }

    /**
     * @return whether the element declares text tracks
     */
    public boolean textTracks() {
        return textTracks;
    }

    /**
     * @return the preload policy, or an empty string when unset
     */
    public String preload() {
        return preload;
    }

    /**
     * @return {@code true} when page script drives this element
     */
    public boolean scripted() {
        return scripted;
    }

    /**
     * @return the generation of this observation
     */
    public int generation() {
        return generation;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof MediaElement that)) {
            return false;
        }
        // The element is compared with Objects.equals, so equality depends on the element's own
        // equals. Every other field, including generation and scripted, must match as well.
        return Objects.equals(element, that.element)
                && video == that.video
                && Objects.equals(src, that.src)
                && Objects.equals(sources, that.sources)
                && autoplay == that.autoplay
                && muted == that.muted
                && loop == that.loop
                && controls == that.controls
                && textTracks == that.textTracks
                && Objects.equals(preload, that.preload)
                && scripted == that.scripted
                && generation == that.generation;
    }

    @Override
    public int hashCode() {
        // Mixes the fields with the usual multiply-by-31 scheme. scripted is left out, but every
        // field that is hashed is also compared in equals, so equal snapshots still hash alike.
        int result = Objects.hashCode(element);
        result = 31 * result + Boolean.hashCode(video);
        result = 31 * result + Objects.hashCode(src);
        result = 31 * result + Objects.hashCode(sources);
        result = 31 * result + Boolean.hashCode(autoplay);
        result = 31 * result + Boolean.hashCode(muted);
        result = 31 * result + Boolean.hashCode(loop);
        result = 31 * result + Boolean.hashCode(controls);
        result = 31 * result + Boolean.hashCode(textTracks);
        result = 31 * result + Objects.hashCode(preload);
        result = 31 * result + generation;
        return result;
    }

    @Override
    public String toString() {
        // Lists every field in declaration-like order. An unset src prints as "src=null", and a
        // cleared preload prints as "preload=" with nothing after it.
        return "MediaElement[element=" + element
                + ", video=" + video
                + ", src=" + src
                + ", sources=" + sources
                + ", autoplay=" + autoplay
                + ", muted=" + muted
                + ", loop=" + loop
                + ", controls=" + controls
                + ", textTracks=" + textTracks
                + ", preload=" + preload
                + ", scripted=" + scripted
                + ", generation=" + generation + "]";
    }

    /**
     * Mutable assembly state for {@link MediaElement}.
     *
     * <p>A builder starts with no sources and an empty preload.
     */
    public static final class Builder {

        /** The source element. */
        private Object element;

        /** Whether this is a video element rather than audio-only media. */
        private boolean video;

        /** The element-level media resource, when one was declared. */
        private String src;

        /** The declared source alternates in document order. */
        private List<Source> sources = List.of();

        /** The autoplay flag. */
        private boolean autoplay;

        /** The muted flag. */
        private boolean muted;

        /** The loop flag. */
        private boolean loop;

        /** The controls flag. */
        private boolean controls;

        /** Whether the element declares text tracks. */
        private boolean textTracks;

        /** The declared preload policy. */
        private String preload = "";

        /** Whether page script drives this element. */
        private boolean scripted;

        /** The generation of this observation. */
        private int generation;

        /** Creates a builder for {@code element}. */
        private Builder(final Object element, final boolean video) {
            // Only element and video are fixed at creation. Every other field keeps its default
            // until a setter changes it: no sources, an empty preload, false flags and generation
            // 0.
            this.element = element;
            this.video = video;
        }

        /**
         * Sets the element-level media resource.
         *
         * @param src the URL, or {@code null}
         * @return this builder
         */
        public Builder src(final String src) {
            this.src = src;
            return this;
        }

        /**
         * Sets the declared source alternates.
         *
         * @param sources the sources in document order
         * @return this builder
         */
        public Builder sources(final List<Source> sources) {
            // Stores the reference without copying. The copy happens in build(), so edits to the
            // caller's list made before build() do show up in the snapshot.
            this.sources = sources;
            return this;
        }

        /**
         * Sets the autoplay flag.
         *
         * @param autoplay the flag value
         * @return this builder
         */
        public Builder autoplay(final boolean autoplay) {
            this.autoplay = autoplay;
            return this;
        }

        /**
         * Sets the muted flag.
         *
         * @param muted the flag value
         * @return this builder
         */
        public Builder muted(final boolean muted) {
            this.muted = muted;
            return this;
        }

        /**
         * Sets the loop flag.
         *
         * @param loop the flag value
         * @return this builder
         */
        public Builder loop(final boolean loop) {
            this.loop = loop;
            return this;
        }

        /**
         * Sets the controls flag.
         *
         * @param controls the flag value
         * @return this builder
         */
        public Builder controls(final boolean controls) {
            this.controls = controls;
            return this;
        }

        /**
         * Sets whether text tracks are declared.
         *
         * @param textTracks the flag value
         * @return this builder
         */
        public Builder textTracks(final boolean textTracks) {
            this.textTracks = textTracks;
            return this;
        }

        /**
         * Sets the declared preload policy.
         *
         * @param preload the preload value
         * @return this builder
         */
        public Builder preload(final String preload) {
            // Accepts null, which build() turns into an empty string.
            this.preload = preload;
            return this;
        }

        /**
         * Sets whether page script drives the element.
         *
         * @param scripted the flag value
         * @return this builder
         */
        public Builder scripted(final boolean scripted) {
            this.scripted = scripted;
            return this;
        }

        /**
         * Sets the generation.
         *
         * @param generation the generation value
         * @return this builder
         */
        public Builder generation(final int generation) {
            // Stored as given. equals treats snapshots differing only here as different, so
            // callers use it to tell observations of one element apart.
            this.generation = generation;
            return this;
        }

        /**
         * Creates the immutable snapshot.
         *
         * @return the media element
         */
        public MediaElement build() {
            // Each call makes a new snapshot from the current state, so one builder can be changed
            // and built again to produce related snapshots.
            return new MediaElement(this);
        }
    }
}
