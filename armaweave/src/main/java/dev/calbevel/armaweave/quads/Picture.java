/*
 * Describes the picture for one quad in one of two forms. The first is rgba bytes, four per pixel
 * in row order, made by converting packed argb or by decoding an encoded image. The second is a
 * reference to a texture that is already uploaded, plus the sub-rect of it to sample. The
 * constructors are private, so every instance comes from the static factories. Those factories
 * leave rgba null for textures and leave external null for decoded pixels.
 */
package dev.calbevel.armaweave.quads;

import dev.calbevel.armaweave.embed.DecodedPicture;

/**
 * A picture for one quad: either decoded rgba pixels or an external texture
 * object with a texture sub-rect.
 */
public final class Picture {

    public final int width, height;

    /** Decoded rgba bytes, or null for an external texture. */
    public final byte[] rgba;

    /** Opaque texture object for external pictures; null for decoded rgba. */
    public final Object external;

    /** Texture sub-rect for external pictures. */
    public final float u0, v0, u1, v1;

    private Picture(int width, int height, byte[] rgba) {
        // Decoded pixels always sample the whole image, so the sub-rect is fixed at 0,0 to 1,1.
        this(width, height, rgba, null, 0, 0, 1, 1);
    }

    private Picture(int width, int height, byte[] rgba, Object external, float u0, float v0, float u1, float v1) {
        this.width = width;
        this.height = height;
        this.rgba = rgba;
        this.external = external;
        this.u0 = u0;
        this.v0 = v0;
        this.u1 = u1;
        this.v1 = v1;
    }

    /** Picture drawn from an already-uploaded external texture, covering the whole texture. */
    public static Picture external(int w, int h, Object texture) {
        return new Picture(w, h, null, texture, 0, 0, 1, 1);
    }

    /** As {@link #external} with an explicit sub-rect (atlas slice). */
    public static Picture external(int w, int h, Object texture, float u0, float v0, float u1, float v1) {
        return new Picture(w, h, null, texture, u0, v0, u1, v1);
    }

    /** Converts packed argb pixels to an rgba picture. */
    public static Picture fromArgb(int w, int h, int[] argb) {
        // argb must hold at least w*h entries. Each pixel becomes four bytes in r, g, b, a order;
        // for example, 0x80FF0000 becomes FF, 00, 00, 80.
        byte[] out = new byte[w * h * 4];
        for (int i = 0; i < w * h; i++) {
            int p = argb[i];
            out[i * 4] = (byte) (p >> 16);     // r
            out[i * 4 + 1] = (byte) (p >> 8);  // g
            out[i * 4 + 2] = (byte) p;         // b
            out[i * 4 + 3] = (byte) (p >>> 24);// a
        }
        return new Picture(w, h, out);
    }

    /** Decode an encoded image to rgba, or null when it cannot be decoded. */
    public static Picture decode(byte[] bytes) {
        // Returns null when decoding fails. Otherwise the decoded pixels are copied into a fresh
        // array of width*height*4 bytes, so the picture does not depend on the decoder's buffer.
        DecodedPicture d = DecodedPicture.decode(bytes, 0, 0);
        if (d == null) return null;
        byte[] out = new byte[d.width() * d.height() * 4];
        d.rgba().get(out);
        return new Picture(d.width(), d.height(), out);
    }
}
