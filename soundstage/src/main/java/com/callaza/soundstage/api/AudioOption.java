/*
 * An immutable description of one selectable audio track, made only through its Builder. The
 * builder sets every optional field: a null language or title becomes "", and a negative channel
 * count becomes 0. Because of that, `equals` and `toString` can use the strings directly without
 * null checks, and a value of 0 reads as unknown.
 */
package com.callaza.soundstage.api;

import java.util.Objects;

/** A selectable audio track on an item. */
public final class AudioOption {
    private final int index;
    private final String language;
    private final int channels;
    private final String title;
    private final boolean isDefault;

    /**
     * The builder's values are copied at build time, so changing the builder afterwards leaves a
     * built option unchanged.
     */
    private AudioOption(Builder b) {
        this.index = b.index;
        this.language = b.language;
        this.channels = b.channels;
        this.title = b.title;
        this.isDefault = b.isDefault;
    }

    /**
     * Starts an option with the given index.
     */
    public static Builder builder(int index) {
        return new Builder(index);
    }

    /** @return the track's index */
    public int index() {
        return index;
    }

    /** @return the spoken-language code, or {@code ""} when unknown */
    public String language() {
        return language;
    }

    /** @return the channel count, or {@code 0} when unknown */
    public int channels() {
        return channels;
    }

    /** @return the track's own title, or {@code ""} */
    public String title() {
        return title;
    }

    /** @return whether this is the item's default track */
    public boolean isDefault() {
        return isDefault;
    }

    @Override
    public boolean equals(Object o) {
        // `language` and `title` are never null, because the builder starts them at "" and maps
        // null to "". This is why `equals` can be called on them directly.
        return o instanceof AudioOption a && index == a.index && channels == a.channels
                && isDefault == a.isDefault && language.equals(a.language) && title.equals(a.title);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields that `equals` compares, so equal options hash alike.
        return Objects.hash(index, language, channels, title, isDefault);
    }

    @Override
    public String toString() {
        return "AudioOption[" + index + ", " + language + ", " + channels + " channels, " + title
                + (isDefault ? ", default]" : "]");
    }

    /**
     * Builds an {@link AudioOption}; only {@code index} is required.
     */
    public static final class Builder {
        /**
         * The index is fixed when `builder` is called and is the only value without a default. It
         * is stored as given, with no range check.
         */
        private final int index;
        private String language = "";
        private int channels;
        private String title = "";
        private boolean isDefault;

        private Builder(int index) {
            this.index = index;
        }

        /**
         * Sets the spoken-language code, e.g. {@code "en"}.
         */
        public Builder language(String language) {
            // A null language becomes "", which the getter documents as unknown.
            this.language = language == null ? "" : language;
            return this;
        }

        /**
         * Sets the channel count.
         */
        public Builder channels(int channels) {
            // A negative count is clamped to 0, which means unknown; for example, `channels(-2)`
            // stores 0. Positive values are kept as given.
            this.channels = Math.max(0, channels);
            return this;
        }

        /**
         * Sets the track's own title.
         */
        public Builder title(String title) {
            this.title = title == null ? "" : title;
            return this;
        }

        /**
         * Sets whether this is the item's default track.
         */
        public Builder defaultTrack(boolean isDefault) {
            this.isDefault = isDefault;
            return this;
        }

        /**
         * Builds the option.
         */
        public AudioOption build() {
            return new AudioOption(this);
        }
    }
}
