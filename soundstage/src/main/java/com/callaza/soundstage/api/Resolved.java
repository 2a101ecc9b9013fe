/*
 * Holds everything known about one resolved media item: its address and headers, display metadata,
 * subtitle and audio lists, an optional shaped source and a request body. Instances come only from
 * the nested Builder. The Builder starts each field at an empty or "unknown" default, copies
 * collections into immutable ones, and passes its values to the private constructor in build().
 * Because of those defaults, every field except url is never null, and equals, hashCode and
 * toString rely on that.
 */
package com.callaza.soundstage.api;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

/**
 * A resolved item: the media address the decoder opens, the metadata shown for it, and how it is fetched.
 * Everything here is immutable.
 * <p>
 * Default values mean "not known yet": a blank title or author, an empty artwork URL, and a negative
 * {@linkplain #durationMillis() duration}.
 */
public final class Resolved {

    /**
     * The only field the builder does not default; it is null if builder(null) was called, which
     * is why equals compares it with Objects.equals.
     */
    private final String url;
    private final Map<String, String> headers;
    private final String title;
    private final String author;
    private final String artworkUrl;
    /**
     * A negative value means the duration is not known; the builder starts it at -1, and no other
     * bound is checked.
     */
    private final long durationMillis;
    private final List<ExternalSubtitle> subtitles;
    private final boolean ownerConfigured;
    private final Optional<ShapedSource> shaped;
    private final List<PictureSubtitle> pictureSubtitles;
    private final List<AudioOption> audioTracks;
    private final RequestBody body;

    /**
     * Copies references only. A later setter call on the same builder replaces the builder's
     * reference rather than changing a collection this item already holds.
     */
    private Resolved(Builder b) {
        this.url = b.url;
        this.headers = b.headers;
        this.title = b.title;
        this.author = b.author;
        this.artworkUrl = b.artworkUrl;
        this.durationMillis = b.durationMillis;
        this.subtitles = b.subtitles;
        this.ownerConfigured = b.ownerConfigured;
        this.shaped = b.shaped;
        this.pictureSubtitles = b.pictureSubtitles;
        this.audioTracks = b.audioTracks;
        this.body = b.body;
    }

    /**
     * Starts building a resolved item from its media address.
     *
     * @param url the media address for the decoder to open
     * @return a builder with every optional field at its default ("not known yet")
     */
    public static Builder builder(String url) {
        return new Builder(url);
    }

    /**
     * The address the decoder opens.
     *
     * @return the url
     */
    public String url() {
        return url;
    }

    /**
     * Extra headers to send with the media request.
     *
     * @return the headers
     */
    public Map<String, String> headers() {
        return headers;
    }

    /**
     * The title, or an empty string if it is not known yet.
     *
     * @return the title
     */
    public String title() {
        return title;
    }

    /**
     * The author or uploader, or an empty string if not known yet.
     *
     * @return the author
     */
    public String author() {
        return author;
    }

    /**
     * The artwork URL, or an empty string if not known yet.
     *
     * @return the artwork url
     */
    public String artworkUrl() {
        return artworkUrl;
    }

    /**
     * The media duration in milliseconds, or a negative value if not known yet.
     *
     * @return the duration in millis, or negative if unknown
     */
    public long durationMillis() {
        return durationMillis;
    }

    /**
     * Subtitle tracks to attach alongside the media.
     *
     * @return the subtitle list
     */
    public List<ExternalSubtitle> subtitles() {
        return subtitles;
    }

    /**
     * Whether this item comes from an owner-configured source.
     *
     * @return true if the source is owner-configured
     */
    public boolean ownerConfigured() {
        return ownerConfigured;
    }

    /**
     * A source that picks its rendition at open time, if any.
     *
     * @return the shaped source, if this item has one
     */
    public Optional<ShapedSource> shaped() {
        return shaped;
    }

    /**
     * Picture subtitles, if any.
     *
     * @return the picture subtitle list
     */
    public List<PictureSubtitle> pictureSubtitles() {
        return pictureSubtitles;
    }

    /**
     * Alternate audio tracks, if any.
     *
     * @return the alternate audio list
     */
    public List<AudioOption> audioTracks() {
        return audioTracks;
    }

    /**
     * The body to send with the request, or {@link RequestBody#NONE} for none.
     *
     * @return the request body
     */
    public RequestBody body() {
        return body;
    }

    /**
     * Every field takes part. Only url may be null, so the rest are compared with equals directly.
     * Two items built from the same builder state compare equal.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Resolved r
                && durationMillis == r.durationMillis
                && ownerConfigured == r.ownerConfigured
                && Objects.equals(url, r.url)
                && headers.equals(r.headers)
                && title.equals(r.title)
                && author.equals(r.author)
                && artworkUrl.equals(r.artworkUrl)
                && subtitles.equals(r.subtitles)
                && shaped.equals(r.shaped)
                && pictureSubtitles.equals(r.pictureSubtitles)
                && audioTracks.equals(r.audioTracks)
                && body.equals(r.body);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items get equal hashes, as HashMap and HashSet
        // require.
        return Objects.hash(url, headers, title, author, artworkUrl, durationMillis,
                subtitles, ownerConfigured, shaped, pictureSubtitles, audioTracks, body);
    }

    @Override
    public String toString() {
        // Only the header names are printed, never their values, alongside the url and title.
        return "Resolved[" + url + ", headers " + headers.keySet() + ", " + title + "]";
    }

    /**
     * Builder for {@link Resolved}. Starts from "every optional field unknown", so a resolution only
     * sets what it knows.
     */
    public static final class Builder {

        /**
         * Set once by builder(url) and never defaulted, unlike every field below it.
         */
        private final String url;
        private Map<String, String> headers = Map.of();
        private String title = "";
        private String author = "";
        private String artworkUrl = "";
        /**
         * -1 is the "not known yet" default that durationMillis() documents.
         */
        private long durationMillis = -1;
        private List<ExternalSubtitle> subtitles = List.of();
        private boolean ownerConfigured;
        private Optional<ShapedSource> shaped = Optional.empty();
        private List<PictureSubtitle> pictureSubtitles = List.of();
        private List<AudioOption> audioTracks = List.of();
        private RequestBody body = RequestBody.NONE;

        private Builder(String url) {
            this.url = url;
        }

        public Builder headers(Map<String, String> headers) {
            // Map.copyOf takes an immutable snapshot, so later changes to the caller's map do not
            // reach the item. It throws NullPointerException for a null key or value inside the
            // map.
            this.headers = headers == null ? Map.of() : Map.copyOf(headers);
            return this;
        }

        public Builder title(String title) {
            this.title = title == null ? "" : title;
            return this;
        }

        public Builder author(String author) {
            this.author = author == null ? "" : author;
            return this;
        }

        public Builder artwork(String artworkUrl) {
            this.artworkUrl = artworkUrl == null ? "" : artworkUrl;
            return this;
        }

        public Builder duration(long durationMillis) {
            this.durationMillis = durationMillis;
            return this;
        }

        public Builder subtitles(List<ExternalSubtitle> subtitles) {
            // List.copyOf snapshots the list and throws NullPointerException if any element is
            // null, while a null list becomes empty; pictureSubtitles and audioTracks behave the
            // same way.
            this.subtitles = subtitles == null ? List.of() : List.copyOf(subtitles);
            return this;
        }

        public Builder ownerConfigured(boolean ownerConfigured) {
            this.ownerConfigured = ownerConfigured;
            return this;
        }

        public Builder shaped(ShapedSource shaped) {
            // A null source clears any earlier value to empty, the same as
            // shapedOptional(Optional.empty()).
            this.shaped = Optional.ofNullable(shaped);
            return this;
        }

        public Builder shapedOptional(Optional<ShapedSource> shaped) {
            // The Optional is stored as given; only a null Optional is replaced by an empty one.
            this.shaped = shaped == null ? Optional.empty() : shaped;
            return this;
        }

        public Builder pictureSubtitles(List<PictureSubtitle> subtitles) {
            this.pictureSubtitles = subtitles == null ? List.of() : List.copyOf(subtitles);
            return this;
        }

        public Builder audioTracks(List<AudioOption> tracks) {
            this.audioTracks = tracks == null ? List.of() : List.copyOf(tracks);
            return this;
        }

        public Builder body(RequestBody body) {
            // Null maps to RequestBody.NONE, so body() never returns null.
            this.body = body == null ? RequestBody.NONE : body;
            return this;
        }

        /** Builds the immutable resolved item. */
        public Resolved build() {
            // May be called more than once: each call makes a new item from the current values,
            // and items built from unchanged state are equal.
            return new Resolved(this);
        }
    }
}
