/*
 * Declares the fallback source that a face chain asks, in order, for faces its listed faces lack,
 * including faces for variation-selector sequences.
 */
package dev.calbevel.armaweave.text;

/**
 * Supplies faces for code points that the faces of a {@link FaceChain} don't hold. The chain asks its providers in
 * order.
 */
public interface FontProvider {

    /**
     * The face that draws {@code codePoint}, {@link Face#PENDING} while one is still loading, or {@code null} for none.
     */
    Face face(int codePoint, boolean bold, boolean italic);

    /**
     * The face for {@code codePoint} followed by the variation selector {@code selector}, or {@code null}; none by
     * default.
     */
    default Face sequenceFace(int codePoint, int selector, boolean bold, boolean italic) {
        return null;
    }

    /** A provider answering with {@code face} for every code point it has, whatever the style. */
    static FontProvider of(Face face) {
        // The returned provider ignores bold and italic and never answers PENDING.
        return (codePoint, bold, italic) -> face.has(codePoint) ? face : null;
    }
}
