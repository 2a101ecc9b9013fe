/*
 * An immutable description of a subtitle file fetched separately from the stream, made through a
 * Builder. Optional strings are normalized to "", and headers are always an unmodifiable map,
 * either the empty Map.of() or a Map.copyOf of what the caller gave. `url` is stored exactly as
 * passed and may be null, which is why `equals` treats it differently from the other fields.
 */
package com.callaza.soundstage.api;

import java.util.Map;
import java.util.Objects;

/** A subtitle file offered alongside an item, not muxed into the stream. */
public final class ExternalSubtitle {
    private final String url;
    private final Map<String, String> headers;
    private final String language;
    private final String title;
    private final boolean isDefault;
    private final boolean forced;

    private ExternalSubtitle(Builder b) {
        this.url = b.url;
        // The map held here is unmodifiable, so `headers()` returns it directly and a caller
        // cannot change this subtitle through it.
        this.headers = b.headers;
        this.language = b.language;
        this.title = b.title;
        this.isDefault = b.isDefault;
        this.forced = b.forced;
    }

    /** Starts a subtitle file at the given URL. */
    public static Builder builder(String url) {
        return new Builder(url);
    }

    /** @return the URL of the file */
    public String url() {
        return url;
    }

    /** @return the headers to send when fetching the file, or an empty map */
    public Map<String, String> headers() {
        return headers;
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
        // `url` uses Objects.equals because it may be null. `headers`, `language` and `title` are
        // never null, so `equals` is called on them directly.
        return o instanceof ExternalSubtitle s && isDefault == s.isDefault && forced == s.forced
                && Objects.equals(url, s.url) && headers.equals(s.headers)
                && language.equals(s.language) && title.equals(s.title);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, headers, language, title, isDefault, forced);
    }

    @Override
    public String toString() {
        // Only the header names are printed, not their values, so secrets such as a bearer token
        // stay out of the string.
        return "ExternalSubtitle[" + url + ", headers " + headers.keySet() + ", " + language + ", "
                + title + (isDefault ? ", default" : "") + (forced ? ", forced]" : "]");
    }

    /** Builds an {@link ExternalSubtitle}; only {@code url} is required. */
    public static final class Builder {
        private final String url;
        /**
         * Starts as the empty immutable map, so a subtitle built without `headers` still returns a
         * non-null map.
         */
        private Map<String, String> headers = Map.of();
        private String language = "";
        private String title = "";
        private boolean isDefault;
        private boolean forced;

        private Builder(String url) {
            this.url = url;
        }

        /** Sets the per-request headers (for example a bearer token). */
        public Builder headers(Map<String, String> headers) {
            // Map.copyOf detaches the subtitle from the caller's map, so later changes to that map
            // do not show through. It throws NullPointerException if any key or value is null.
            this.headers = headers == null ? Map.of() : Map.copyOf(headers);
            return this;
        }

        /** Sets the spoken-language code, e.g. {@code "en"}. */
        public Builder language(String language) {
            // A null language becomes "", which the getter documents as unknown.
            this.language = language == null ? "" : language;
            return this;
        }

        /** Sets the track's own title. */
        public Builder title(String title) {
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
        public ExternalSubtitle build() {
            return new ExternalSubtitle(this);
        }
    }
}
