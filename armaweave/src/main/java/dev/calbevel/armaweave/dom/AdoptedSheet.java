/*
 * Pairs a constructed sheet's CSS text source with its base URL and media list; the text comes
 * through the supplier on each read, and fixed text is wrapped in a constant lambda.
 */
package dev.calbevel.armaweave.dom;

import java.util.function.Supplier;

/**
 * An adopted constructed stylesheet together with the address it was written
 * against. The text is read through a supplier each time it is asked for.
 *
 * @param source the sheet's live CSS text
 * @param base the sheet's base URL
 * @param media the sheet's media query list
 */
public record AdoptedSheet(Supplier<String> source, String base, String media) {

    /** An adopted sheet whose text never changes. */
    public AdoptedSheet(String css, String base, String media) {
        this(() -> css, base, media);
    }

    /** The sheet's CSS text as of now. */
    public String css() {
        // Calls the supplier on every read, so two reads can differ when the source changes.
        return this.source.get();
    }
}
