/*
 * An immutable browse row, made through a Builder that takes the id, kind and title up front and
 * fills the optional fields later. The required values are stored exactly as passed, null
 * included. The optional strings are normalized to "", and the duration defaults to
 * UNKNOWN_DURATION. `equals` relies on that split, null-tolerant for the required strings and
 * direct for the normalized ones.
 */
package com.callaza.soundstage.api;

import java.util.Objects;

/**
 * One row shown to the user: a folder to descend into or an item that plays.
 */
public final class Entry {
    /**
     * The longest identifier.
     */
    public static final int MAX_ID = 256;
    /**
     * These limits and MAX_ID are declared for callers. The builder does not check or trim against
     * them.
     */
    public static final int MAX_TITLE = 200;
    public static final int MAX_DESCRIPTION = 1000;
    /**
     * The {@code durationMillis} that means not advertised.
     */
    public static final long UNKNOWN_DURATION = -1L;
    private final String id;
    private final Kind kind;
    private final String title;
    private final String subtitle;
    private final String artworkUrl;
    private final long durationMillis;
    private final String description;
    private final boolean live;

    /**
     * Copies the builder's values, so reusing or changing the builder does not alter a built
     * entry.
     */
    private Entry(Builder b) {
        this.id = b.id;
        this.kind = b.kind;
        this.title = b.title;
        this.subtitle = b.subtitle;
        this.artworkUrl = b.artworkUrl;
        this.durationMillis = b.durationMillis;
        this.description = b.description;
        this.live = b.live;
    }

    /**
     * Starts an entry.
     *
     * @param id    the provider's own identifier for follow-up calls
     * @param kind  the entry's {@link Kind}
     * @param title the row's primary text
     */
    public static Builder builder(String id, Kind kind, String title) {
        return new Builder(id, kind, title);
    }

    /**
     * @return the provider's own identifier for follow-up calls
     */
    public String id() {
        return id;
    }

    /**
     * @return the entry's kind
     */
    public Kind kind() {
        return kind;
    }

    /**
     * @return the row's primary text
     */
    public String title() {
        return title;
    }

    /**
     * @return secondary text (artist, album, episode of…), or {@code ""}
     */
    public String subtitle() {
        return subtitle;
    }

    /**
     * @return an artwork URL, or {@code ""} for none
     */
    public String artworkUrl() {
        return artworkUrl;
    }

    /**
     * @return the length in milliseconds, or {@link #UNKNOWN_DURATION} when unknown
     */
    public long durationMillis() {
        return durationMillis;
    }

    /**
     * @return the plain-text synopsis or credits, or {@code ""}
     */
    public String description() {
        return description;
    }

    /**
     * @return whether this entry is live
     */
    public boolean live() {
        return live;
    }

    /**
     * Value equality over every field.
     */
    @Override
    public boolean equals(Object o) {
        // `id` and `title` go through Objects.equals because `builder` stores them unchecked and
        // they may be null. `kind` is an enum compared by identity. The other strings are never
        // null.
        return o instanceof Entry e && durationMillis == e.durationMillis && live == e.live
                && Objects.equals(id, e.id) && kind == e.kind && Objects.equals(title, e.title)
                && subtitle.equals(e.subtitle) && artworkUrl.equals(e.artworkUrl)
                && description.equals(e.description);
    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields that `equals` compares, so equal entries hash alike.
        return Objects.hash(id, kind, title, subtitle, artworkUrl, durationMillis, description, live);
    }

    @Override
    public String toString() {
        // Prints only the identifying fields and leaves out the longer description and artwork
        // URL.
        return "Entry[" + id + ", " + kind + ", " + title + "]";
    }

    /**
     * Builds an {@link Entry}; only {@code id}, {@code kind} and {@code title} are required.
     */
    public static final class Builder {
        private final String id;
        private final Kind kind;
        private final String title;
        private String subtitle = "";
        private String artworkUrl = "";
        /**
         * Starts at UNKNOWN_DURATION, so an entry built without `duration` reports -1 rather than
         * 0.
         */
        private long durationMillis = UNKNOWN_DURATION;
        private String description = "";
        private boolean live;

        private Builder(String id, Kind kind, String title) {
            // Stored without checks, so a null id, kind or title reaches the built entry.
            this.id = id;
            this.kind = kind;
            this.title = title;
        }

        /**
         * Sets the secondary text, e.g. the artist.
         */
        public Builder subtitle(String subtitle) {
            this.subtitle = subtitle == null ? "" : subtitle;
            return this;
        }

        /**
         * Sets the artwork URL.
         */
        public Builder artwork(String artworkUrl) {
            // A null URL becomes "", which the getter treats as no artwork.
            this.artworkUrl = artworkUrl == null ? "" : artworkUrl;
            return this;
        }

        /**
         * Sets the length in milliseconds, or {@link Entry#UNKNOWN_DURATION} (the default) when unknown.
         */
        public Builder duration(long millis) {
            // Stored as given, with no check, so negative values other than -1 are kept too.
            this.durationMillis = millis;
            return this;
        }

        /**
         * Sets the plain-text synopsis or credits.
         */
        public Builder description(String description) {
            this.description = description == null ? "" : description;
            return this;
        }

        /**
         * Marks the row as live.
         */
        public Builder live(boolean live) {
            this.live = live;
            return this;
        }

        /**
         * Builds the entry.
         */
        public Entry build() {
            return new Entry(this);
        }
    }
}
