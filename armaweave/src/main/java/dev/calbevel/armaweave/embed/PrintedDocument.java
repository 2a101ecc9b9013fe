package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.host.RasterBackend;

/**
 * A document laid out in pages, each of which can be drawn to a raster backend.
 */
public interface PrintedDocument {
    /** How many pages it has. */
    int pages();

    /** One page's width. */
    float width(final int page);

    /** One page's height. */
    float height(final int page);

    /** One page's rotation. */
    int rotation(final int page);

    /** The scale of the document. */
    float scale();

    /** The document's title. */
    String title();

    /** The document's language. */
    String language();

    /** Draws {@code page} to {@code backend}. */
    void draw(final int page, final RasterBackend backend);
}
