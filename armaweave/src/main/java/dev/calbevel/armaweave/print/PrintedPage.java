/*
 * Holds one sheet of print output as plain data. The two shorter constructors fill the remaining
 * fields, with rotation 0 and, in the shortest, no headings and an empty language. The size given
 * is the sheet's unrotated size, and any non-zero rotation swaps the placed size; for example,
 * 816x1056 with rotation 90 is placed as 1056x816.
 */
package dev.calbevel.armaweave.print;

import dev.calbevel.armaweave.data.Frame;

import java.util.List;

/**
 * One laid-out sheet: its number, its {@code width} and {@code height}, whether it is
 * blank, the {@link Part parts} drawn into it in paint order, the headings anchored on it,
 * its language, and its rotation.
 */
public record PrintedPage(int number, float width, float height, boolean blank,
                          List<Part> parts, List<Heading> headings, String lang,
                          int rotation) {

    /// Upright constructor: rotation 0.
    public PrintedPage(int number, float width, float height, boolean blank,
                       List<Part> parts, List<Heading> headings, String lang) {
        // Chains to the full constructor with rotation 0.
        this(number, width, height, blank, parts, headings, lang, 0);
    }

    /// Constructor without headings or language.
    public PrintedPage(int number, float width, float height, boolean blank,
                       List<Part> parts) {
        // Chains with an empty heading list and "" as the language, so it is upright as well.
        this(number, width, height, blank, parts, List.of(), "");
    }

    /// The sheet's width as placed: the height when rotated, the width otherwise.
    public float outWidth() { return rotation == 0 ? width : height; }

    /// The sheet's height as placed; see {@link #outWidth()}.
    public float outHeight() { return rotation == 0 ? height : width; }

    /// A heading anchored on this page: its outline {@code level}, its {@code title} and
    /// its position.
    public record Heading(int level, String title, float x, float y) {}

    /// One frame drawn on the sheet: the frame, its offset on the sheet, and the clip
    /// rectangle.
    public record Part(Frame frame, float dx, float dy,
                       float clipX, float clipY, float clipW, float clipH) {}
}
