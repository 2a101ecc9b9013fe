/*
 * An immutable description of a subtitle track carried inside the media file, found by its index
 * and made through a Builder. A null language or title becomes "", so `equals`, `hashCode` and
 * `toString` use the strings without null checks. The two flags default to false when not set.
 */
package com.callaza.soundstage.api;

import java.util.Objects;

/** A subtitle track muxed into a file. */
public final class PictureSubtitle {
    private final int index;
    private final String language;
    private final String title;
    private final boolean isDefault;
    private final boolean forced;

    /**
     * Copies the builder's values, so changing the builder later does not alter a built subtitle.
     */
    private PictureSubtitle(Builder b) {
        this.index = b.index;
        this.language = b.language;
        this.title = b.title;
        this.isDefault = b.isDefault;
        this.forced = b.forced;
    }

    /** Starts a subtitle with the given index. */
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

    /** @return the track's own title, or {@code ""} */
    public String title() {
        return title;
    }

    /** @return whether this is the item's default track */
    public boolean isDefault() {
        return isDefault;
    }

    /** @return whether the track carries forced captions */
    public boolean forced() {
        return forced;
    }

    @Override
    public boolean equals(Object o) {
        // All fields are compared, and the strings directly, because the builder never lets them
        // be null.
        return o instanceof PictureSubtitle s && index == s.index && isDefault == s.isDefault
                && forced == s.forced && language.equals(s.language) && title.equals(s.title);
    }

    @Override
    public int hashCode() {
        // Hashes the same five fields that `equals` compares, so equal subtitles hash alike.
        return Objects.hash(index, language, title, isDefault, forced);
    }

    @Override
    public String toString() {
        // Each flag is appended only when true. For example, index 2 in "en" titled "Signs",
        // forced but not default, prints as PictureSubtitle[2, en, Signs, forced].
        return "PictureSubtitle[" + index + ", " + language + ", " + title
                + (isDefault ? ", default" : "") + (forced ? ", forced]" : "]");
    }

    /** Builds a {@link PictureSubtitle}; only {@code index} is required. */
    public static final class Builder {
        /**
         * The index is fixed when `builder` is called and is stored without a range check.
         */
        private final int index;
        private String language = "";
        private String title = "";
        private boolean isDefault;
        private boolean forced;

        private Builder(int index) {
            this.index = index;
        }

        /** Sets the spoken-language code, e.g. {@code "en"}. */
        public Builder language(String language) {
            // A null language becomes "", which the getter documents as unknown.
            this.language = language == null ? "" : language;
            return this;
        }

        /** Sets the track's own title. */
        public Builder title(String title) {
            // A null title becomes "", so the built subtitle never holds null there.
            this.title = title == null ? "" : title;
            return this;
        }

        /** Sets whether this is the item's default track. */
        public Builder defaultTrack(boolean isDefault) {
            this.isDefault = isDefault;
            return this;
        }

        /** Sets whether the track carries forced captions. */
        public Builder forced(boolean forced) {
            this.forced = forced;
            return this;
        }

        /** Builds the subtitle. */
        public PictureSubtitle build() {
            return new PictureSubtitle(this);
        }
    }
}
