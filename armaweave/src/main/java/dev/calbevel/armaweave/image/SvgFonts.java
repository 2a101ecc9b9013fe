/*
 * Stores a font set in a parsed SVG root's fonts field, so those fonts are scoped to that document
 * tree.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.text.FontSet;

/**
 * Attaches a font set to the root of a parsed SVG document.
 */
public final class SvgFonts {
    private SvgFonts() {}

    /** Scope {@code fonts} to the document rooted at {@code root}. */
    public static void set(Svg.Node root, FontSet fonts) {
        root.fonts = fonts;
    }
}
