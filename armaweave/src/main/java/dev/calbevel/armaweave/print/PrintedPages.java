/*
 * Presents a finished print as a PrintedDocument whose pages are drawn on demand. Each draw call
 * decodes the images for one sheet, using the document's own source for the sheet's parts and each
 * child document's source for its images, hands them to the backend, and then paints the sheet
 * through Paged at the document's scale. The lists are copied when the record is built, and the
 * title is never null.
 */
package dev.calbevel.armaweave.print;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.embed.PrintedDocument;
import dev.calbevel.armaweave.host.RasterBackend;
import dev.calbevel.armaweave.image.DecodedImage;

import java.util.List;

/**
 * A printed document: the laid-out {@link PrintedPage sheets}, the source and child
 * documents their frames paint from, drawn onto a caller's {@link RasterBackend} via
 * {@link Paged}.
 */
public record PrintedPages(List<PrintedPage> list,
                           Page.Source source, List<Subdocument> frames,
                           float scale, String title) implements PrintedDocument {

    /// Canonical form: copy the lists and keep the title non-null.
    public PrintedPages {
        // Copying detaches the record from the caller's lists and makes them unmodifiable;
        // List.copyOf also rejects null elements.
        list = List.copyOf(list);
        frames = List.copyOf(frames);
        // A null title becomes "", so callers never see null.
        title = title == null ? "" : title;
    }

    /**
     * The laid-out sheets behind a printed document.
     *
     * @throws IllegalArgumentException when {@code document} is not a {@link PrintedPages}.
     */
    public static List<PrintedPage> of(PrintedDocument document) {
        // Only instances of this record are accepted; any other PrintedDocument throws.
        if (document instanceof PrintedPages p) return p.list;
        throw new IllegalArgumentException(
            "not a document a view printed: " + document);
    }

    /**
     * The resolver behind an image: the source of the first child document that draws
     * it, {@link #source} otherwise.
     */
    public Page.Source sourceOf(String src) {
        // Scans every image of every child frame in list order and returns the first match's
        // source, so lookups take time in proportion to the number of images.
        for (var d : frames)
            for (var r : d.frame().images())
                if (ImageRef.source(r.key()).equals(src)) return d.source();
        return source;
    }

    @Override public int pages() { return list.size(); }

    /**
     * Reports the stored, unrotated width; the rotation is reported separately.
     */
    @Override public float width(int page) { return list.get(page).width(); }

    @Override public float height(int page) { return list.get(page).height(); }

    @Override public int rotation(int page) { return list.get(page).rotation(); }

    /// The first page's language stands for the document.
    @Override public String language() {
        // An empty document reports "".
        return list.isEmpty() ? "" : list.get(0).lang();
    }

    @Override
    public void draw(int page, RasterBackend backend) {
        // An out-of-range page index throws from List.get before anything is drawn.
        var p = list.get(page);
        // Decoded images go to the backend before the page draws.
        for (var d : PrintImages.decode(p, source, frames)) {
            // Images are decoded afresh on every draw call and released right after the backend
            // takes them.
            backend.image(d);
            d.release();
        }
        Paged.draw(p, backend, scale);
    }
}
