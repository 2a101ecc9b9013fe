/*
 * Bundles a shown document with the settings it renders under and the child sources its
 * inline-frame elements name. PrintFrames reads the frames map to find the source for each frame,
 * and Relayout opens each nested source the same way it opens the top one.
 */
package dev.calbevel.armaweave.print;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.embed.ViewSettings;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.page.ParseCache;
import dev.calbevel.armaweave.page.ShownDocument;
import dev.calbevel.armaweave.text.Fonts;

import java.util.Map;

/**
 * A source document to print: its {@link ShownDocument shown} form, the
 * {@link ViewSettings} it renders under, and the nested sources its frames name.
 *
 * @param doc      The shown document.
 * @param settings The settings the document renders under.
 * @param frames   Sources keyed by the element standing in for them, recursively.
 */
public record PrintSource(ShownDocument doc, ViewSettings settings,
                          Map<Element, PrintSource> frames) {

    /** The fonts this document lays out in, from its settings. */
    public Fonts fonts() {
        // Fonts come from the settings, not from the parsed document.
        return settings.fonts();
    }

    /** The resolver the shown document fetches through. */
    public Page.Source source() {
        return doc.source();
    }

    /**
     * A source without frames, parsed from {@code html} through the shared parse cache
     * and rendered with the given fonts.
     */
    public static PrintSource of(String html, Page.Source source,
                                 Fonts fonts, boolean plain) {
        // Parsing goes through the shared cache with the same source, html, fonts and plain flag.
        var parsed = ParseCache.shared()
            .forView(source, html, fonts, plain);
        // The settings carry only the fonts, and the empty frames map means PrintFrames finds no
        // child source for any frame in this document.
        return new PrintSource(ShownDocument.of(parsed, source),
            ViewSettings.builder().fonts(fonts).build(), Map.of());
    }
}
