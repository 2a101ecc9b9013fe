/*
 * Holds one shaped run as parallel per-glyph arrays behind read-only accessors. Index i in faces,
 * glyphs, x and, when present, y and cluster all describe the same glyph, and the run's width is
 * stored as given rather than derived from the positions.
 */
package dev.calbevel.armaweave.text;

/** A shaped run: a face, glyph and position per glyph, with the width of the whole run. */
public final class Shaped {

    final Face[] faces;
    final int[] glyphs;
    final float[] x;          // horizontal position per glyph
    /** Vertical offset per glyph, or null when no glyph is offset. */
    final float[] y;
    final float width;
    final int tofu;
    final boolean provisional;
    /** Source-cluster index per glyph, or null when none was recorded. */
    int[] cluster;


    /**
     * Used when no glyph has a vertical offset; y stays null, so y(i) reports zero without needing
     * an array.
     */
    Shaped(Face[] faces, int[] glyphs, float[] x, float width, int tofu, boolean provisional) {
        this(faces, glyphs, x, null, width, tofu, provisional);
    }


    Shaped(Face[] faces, int[] glyphs, float[] x, float[] y, float width, int tofu, boolean provisional) {
        this.faces = faces;
        this.glyphs = glyphs;
        this.x = x;
        this.y = y;
        this.width = width;
        this.tofu = tofu;
        this.provisional = provisional;
    }


    /**
     * The count comes from the glyphs array; the accessors index the other per-glyph arrays with
     * the same i.
     */
    public int length() {
        return glyphs.length;
    }


    public Face face(int i) {
        return faces[i];
    }


    public int glyph(int i) {
        return glyphs[i];
    }


    public float x(int i) {
        return x[i];
    }


    public float y(int i) {
        return y == null ? 0f : y[i];
    }


    public float width() {
        return width;
    }


    public int tofu() {
        return tofu;
    }


    public boolean provisional() {
        return provisional;
    }
}
