/*
 * Builds a two-part key from the site of the top-level document and the site of the fetching
 * document, cutting each URL down to scheme and host with site. Both parts must not be null and
 * the record compares by value. Keys from URLs with the same scheme and host are therefore equal
 * whatever their paths.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.load.Url;

import java.util.Objects;

/**
 * A partition key: the site of the top-level document and the site of the
 * document that issued the fetch.
 *
 * @param topLevelSite the site of the top-level document
 * @param frameSite    the site of the fetching document
 */
public record PartitionKey(String topLevelSite, String frameSite) {
    /** The empty key. */
    public static final PartitionKey NONE = new PartitionKey("", "");

    /**
     * Runs for every key, NONE included, so neither component can be null; the empty string stands
     * for an absent site.
     */
    public PartitionKey {
        Objects.requireNonNull(topLevelSite, "topLevelSite");
        Objects.requireNonNull(frameSite, "frameSite");
    }

    /**
     * The partition key for a fetch, from the two URLs involved. A {@code null}
     * frame URL, or one equal to the top URL, takes the top-level site.
     *
     * @param topUrl   the URL of the top-level document
     * @param frameUrl the URL of the document issuing the fetch
     *
     * @return the key, which equals {@link #NONE} when both are {@code null}
     */
    public static PartitionKey of(final String topUrl, final String frameUrl) {
        final String top = site(topUrl);
        return new PartitionKey(top, frameUrl == null || frameUrl.equals(topUrl) ? top : site(frameUrl));
    }

    /**
     * The site of {@code url}: {@code scheme://host}, or {@code scheme:} when it has
     * no host. {@code null}, or a URL that does not parse, yields the empty string.
     */
    public static String site(final String url) {
        // A null url skips parsing; both it and a null result from Url.parse end in the empty
        // string.
        final Url parsed = url == null ? null : Url.parse(url);
        if (parsed == null) {
            return "";
        }
        return parsed.host() == null || parsed.host().isEmpty()
                ? parsed.scheme() + ":"
                : parsed.scheme() + "://" + parsed.host();
    }
}
