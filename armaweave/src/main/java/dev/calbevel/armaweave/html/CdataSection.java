/*
 * Text node for CDATA content; only its debug string differs from the Text it extends.
 */
package dev.calbevel.armaweave.html;

/** A CDATA section, a kind of {@link Text} node. */
public final class CdataSection extends Text {
    public CdataSection(String text, int line) { super(text, line); }

    @Override
    public String toString() {
        return "#cdata \"" + text() + "\"";
    }
}
