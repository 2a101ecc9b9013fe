/*
 * Holds one catalogue entry for a downloadable pack as an immutable value built through Builder.
 * The builder collects fields with defaults, build hands them all to the private constructor, and
 * toBuilder copies every field back so a pack can be turned into a changed one. PackInstaller
 * reads filesFor to pick a platform's downloads, id and version to name the install folder, and
 * notice with licenceText to decide which extra files to write. equals, hashCode and toString
 * cover all fifteen fields, so two packs are equal only when every field is equal, including the
 * licence text and the file lists.
 */
package dev.calbevel.armaweave.media.settings;

import dev.calbevel.armaweave.media.Codec;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A pack the player may download, as the catalogue describes it: what it adds,
 * its licence and notice, its version, and which files each platform fetches.
 */
public final class Pack {
    /**
     * Names the pack's folder under the packs folder, and becomes the sole provider when providers
     * is empty; List.of rejects null, so a pack with neither an id nor providers fails in build.
     */
    private final String id;
    private final String title;
    private final String providedBy;
    private final Set<Codec> adds;
    private final long bytes;
    private final String licenceName;
    private final String licenceText;
    private final String termsUrl;
    private final String attribution;
    /**
     * Names the installed folder packs/<id>/<version> and the hidden .<version>.part and
     * .<version>.download paths beside it, so each version of a pack has its own folder.
     */
    private final String version;
    private final int termsVersion;
    /**
     * Keyed by platform name; each value lists the files that platform fetches, in the order
     * PackInstaller fetches and unpacks them.
     */
    private final Map<String, List<PackFile>> files;
    private final List<String> providers;
    /**
     * Empty by default; a non-empty notice makes PackInstaller write NOTICE.txt and LICENSE.txt,
     * the latter from licenceText, which must then be non-null.
     */
    private final String notice;
    private final String releaseUrl;

    /**
     * Only providers is normalised here, and the other fields are stored as given. List.copyOf
     * makes an unmodifiable copy and throws on a null element, and a null providers list fails on
     * isEmpty. For example, providers [] with id "voices" becomes ["voices"].
     */
    private Pack(String id, String title, String providedBy, Set<Codec> adds, long bytes, String licenceName,
            String licenceText, String termsUrl, String attribution, String version, int termsVersion,
            Map<String, List<PackFile>> files, List<String> providers, String notice, String releaseUrl) {
        // a pack that names no providers is provided by itself
        providers = providers.isEmpty() ? List.of(id) : List.copyOf(providers);
        this.id = id;
        this.title = title;
        this.providedBy = providedBy;
        this.adds = adds;
        this.bytes = bytes;
        this.licenceName = licenceName;
        this.licenceText = licenceText;
        this.termsUrl = termsUrl;
        this.attribution = attribution;
        this.version = version;
        this.termsVersion = termsVersion;
        this.files = files;
        this.providers = providers;
        this.notice = notice;
        this.releaseUrl = releaseUrl;
    }

    /** The files {@code platform} downloads, or none. */
    public List<PackFile> filesFor(String platform) {
        // A platform the map lacks gets an empty list, which install turns into an IOException
        // naming the pack's title and the platform.
        return files.getOrDefault(platform, List.of());
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * Fields are copied by reference, so the new builder starts from this pack's values; setting
     * one field and calling build gives a pack equal to this one except for that field.
     */
    public Builder toBuilder() {
        Builder b = new Builder();
        b.id = id;
        b.title = title;
        b.providedBy = providedBy;
        b.adds = adds;
        b.bytes = bytes;
        b.licenceName = licenceName;
        b.licenceText = licenceText;
        b.termsUrl = termsUrl;
        b.attribution = attribution;
        b.version = version;
        b.termsVersion = termsVersion;
        b.files = files;
        b.providers = providers;
        b.notice = notice;
        b.releaseUrl = releaseUrl;
        return b;
    }

    public String id() {
        return id;
    }

    public String title() {
        return title;
    }

    public String providedBy() {
        return providedBy;
    }

    public Set<Codec> adds() {
        return adds;
    }

    public long bytes() {
        return bytes;
    }

    public String licenceName() {
        return licenceName;
    }

    public String licenceText() {
        return licenceText;
    }

    public String termsUrl() {
        return termsUrl;
    }

    public String attribution() {
        return attribution;
    }

    public String version() {
        return version;
    }

    public int termsVersion() {
        return termsVersion;
    }

    public Map<String, List<PackFile>> files() {
        return files;
    }

    public List<String> providers() {
        return providers;
    }

    public String notice() {
        return notice;
    }

    public String releaseUrl() {
        return releaseUrl;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pack x && (Objects.equals(id, x.id) && Objects.equals(title, x.title)
                && Objects.equals(providedBy, x.providedBy) && Objects.equals(adds, x.adds) && bytes == x.bytes
                && Objects.equals(licenceName, x.licenceName) && Objects.equals(licenceText, x.licenceText)
                && Objects.equals(termsUrl, x.termsUrl) && Objects.equals(attribution, x.attribution)
                && Objects.equals(version, x.version) && termsVersion == x.termsVersion
                && Objects.equals(files, x.files) && Objects.equals(providers, x.providers)
                && Objects.equals(notice, x.notice) && Objects.equals(releaseUrl, x.releaseUrl));
    }

    @Override
    public int hashCode() {
        // Combines the fields in the same order that equals compares them, each step being h = 31
        // * h + the field's hash and starting from 1, so equal packs always hash alike.
        int h = 1;
        h = 31 * h + Objects.hashCode(id);
        h = 31 * h + Objects.hashCode(title);
        h = 31 * h + Objects.hashCode(providedBy);
        h = 31 * h + Objects.hashCode(adds);
        h = 31 * h + Long.hashCode(bytes);
        h = 31 * h + Objects.hashCode(licenceName);
        h = 31 * h + Objects.hashCode(licenceText);
        h = 31 * h + Objects.hashCode(termsUrl);
        h = 31 * h + Objects.hashCode(attribution);
        h = 31 * h + Objects.hashCode(version);
        h = 31 * h + Integer.hashCode(termsVersion);
        h = 31 * h + Objects.hashCode(files);
        h = 31 * h + Objects.hashCode(providers);
        h = 31 * h + Objects.hashCode(notice);
        h = 31 * h + Objects.hashCode(releaseUrl);
        return h;
    }

    @Override
    public String toString() {
        // Includes the full licence text and every file of every platform, so the string can be
        // long.
        return "Pack[id=" + id + ", title=" + title + ", providedBy=" + providedBy + ", adds=" + adds + ", bytes="
                + bytes + ", licenceName=" + licenceName + ", licenceText=" + licenceText + ", termsUrl=" + termsUrl
                + ", attribution=" + attribution + ", version=" + version + ", termsVersion=" + termsVersion
                + ", files=" + files + ", providers=" + providers + ", notice=" + notice + ", releaseUrl=" + releaseUrl
                + "]";
    }

    /**
     * Starts with null for most strings, empty collections, zero for the numbers, and an empty
     * notice and releaseUrl, so a pack built without a notice installs no notice files. Each
     * setter stores its value as given and returns the builder for chaining.
     */
    public static final class Builder {
        private String id = null;
        private String title = null;
        private String providedBy = null;
        private Set<Codec> adds = Set.of();
        private long bytes = 0L;
        private String licenceName = null;
        private String licenceText = null;
        private String termsUrl = null;
        private String attribution = null;
        private String version = null;
        private int termsVersion = 0;
        private Map<String, List<PackFile>> files = Map.of();
        private List<String> providers = List.of();
        private String notice = "";
        private String releaseUrl = "";

        private Builder() {}

        public Builder id(String v) {
            id = v;
            return this;
        }

        public Builder title(String v) {
            title = v;
            return this;
        }

        public Builder providedBy(String v) {
            providedBy = v;
            return this;
        }

        public Builder adds(Set<Codec> v) {
            adds = v;
            return this;
        }

        public Builder bytes(long v) {
            bytes = v;
            return this;
        }

        public Builder licenceName(String v) {
            licenceName = v;
            return this;
        }

        public Builder licenceText(String v) {
            licenceText = v;
            return this;
        }

        public Builder termsUrl(String v) {
            termsUrl = v;
            return this;
        }

        public Builder attribution(String v) {
            attribution = v;
            return this;
        }

        public Builder version(String v) {
            version = v;
            return this;
        }

        public Builder termsVersion(int v) {
            termsVersion = v;
            return this;
        }

        public Builder files(Map<String, List<PackFile>> v) {
            files = v;
            return this;
        }

        public Builder providers(List<String> v) {
            providers = v;
            return this;
        }

        public Builder notice(String v) {
            notice = v;
            return this;
        }

        public Builder releaseUrl(String v) {
            releaseUrl = v;
            return this;
        }

        /**
         * Each call makes a new Pack from the current fields, so one builder can produce several
         * packs.
         */
        public Pack build() {
            return new Pack(id, title, providedBy, adds, bytes, licenceName, licenceText, termsUrl, attribution,
                    version, termsVersion, files, providers, notice, releaseUrl);
        }
    }
}
