/*
 * Describes a track immutably. It is assembled through a Builder that starts from defaults and
 * normalises every setter input. Track.builder(title) creates the builder, and each chained setter
 * replaces one field. build() then creates a new Track from the builder's current values. Defaults
 * are an empty artist and link, source "web", UNKNOWN_LENGTH, not live and no addedBy. On a built
 * Track the string fields are never null, while addedBy may be.
 */
package com.callaza.soundstage.api.receiver;

import java.util.Objects;
import java.util.UUID;

/**
 * A playable, platform-neutral track. {@link #source} defaults to {@code "web"}.
 */
public final class Track {

    /** Value of {@link #lengthMillis} when the length is unknown. */
    public static final long UNKNOWN_LENGTH = -1L;

    private final String title;
    private final String artist;
    private final String source;
    private final String link;
    private final long lengthMillis;
    private final boolean live;
    private final UUID addedBy;

    /**
     * Copies each field from the builder, so changing the builder later does not alter this track.
     */
    private Track(Builder b) {
        this.title = b.title;
        this.artist = b.artist;
        this.source = b.source;
        this.link = b.link;
        this.lengthMillis = b.lengthMillis;
        this.live = b.live;
        this.addedBy = b.addedBy;
    }

    /** Builds a track titled {@code title}; other fields take defaults until set. */
    public static Builder builder(String title) {
        return new Builder(title);
    }

    /** Display name. */
    public String title() { return title; }

    /** Author or channel name, or empty when unknown. */
    public String artist() { return artist; }

    /** Which source this track comes from. */
    public String source() { return source; }

    /** The track's link, or empty. */
    public String link() { return link; }

    /** Runtime in milliseconds, or {@link #UNKNOWN_LENGTH}. */
    public long lengthMillis() { return lengthMillis; }

    /** Whether this is a live stream. */
    public boolean live() { return live; }

    /** Who added it, if known. */
    public UUID addedBy() { return addedBy; }

    @Override
    public String toString() {
        // Shows only title and source; artist, link, length and the adder are left out.
        return "Track[" + title + " (" + source + ")]";
    }

    /** Builder for {@link Track}; see {@link Track#builder}. */
    public static final class Builder {

        private final String title;
        private String artist = "";
        private String source = "web";
        private String link = "";
        private long lengthMillis = UNKNOWN_LENGTH;
        private boolean live;
        private UUID addedBy;

        private Builder(String title) {
            // A null title becomes the empty string instead of failing, so builder(null) is
            // accepted.
            this.title = Objects.requireNonNullElse(title, "");
        }

        /** Author, channel, or similar; empty when unknown. */
        public Builder artist(String artist) {
            this.artist = Objects.requireNonNullElse(artist, "");
            return this;
        }

        /** Source name; {@code null} falls back to {@code "web"}. */
        public Builder source(String source) {
            // Unlike the other string setters, null here restores the default "web" instead of
            // becoming empty.
            this.source = Objects.requireNonNullElse(source, "web");
            return this;
        }

        /** The track's link. */
        public Builder link(String link) {
            this.link = Objects.requireNonNullElse(link, "");
            return this;
        }

        /** Length in ms; negative values become {@link Track#UNKNOWN_LENGTH}. */
        public Builder lengthMillis(long lengthMillis) {
            // Every negative value collapses to -1: lengthMillis(-500) stores UNKNOWN_LENGTH,
            // lengthMillis(0) keeps 0, and 180000 stays 180000.
            this.lengthMillis = lengthMillis < 0 ? UNKNOWN_LENGTH : lengthMillis;
            return this;
        }

        /** Whether this is a live stream. */
        public Builder live(boolean live) {
            // Independent of lengthMillis, so a live track may still carry a length.
            this.live = live;
            return this;
        }

        /** Who added it, if known. */
        public Builder addedBy(UUID addedBy) {
            this.addedBy = addedBy;
            return this;
        }

        /** Builds the immutable track. */
        public Track build() {
            return new Track(this);
        }
    }
}
