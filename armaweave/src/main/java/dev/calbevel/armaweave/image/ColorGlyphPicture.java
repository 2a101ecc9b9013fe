/*
 * Turns a face's color-bitmap glyphs into pictures. key records the face in a static weak registry
 * under its id and encodes glyph, ppem and target size. render looks the face up again, fetches
 * that strike's PNG and hands it to ImageDecoder, so a key renders only while its face is still
 * reachable and still registered under that id.
 */
package dev.calbevel.armaweave.image;

import dev.calbevel.armaweave.font.ColorBitmaps;

import java.lang.ref.WeakReference;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A font color-bitmap glyph strike as a picture:
 * <code>cglyph:faceId,glyph,ppem,w,h</code>. The strike's PNG is decoded at
 * the requested size.
 */
public final class ColorGlyphPicture {
    public static final String PREFIX = "cglyph:";

    /* faceId -> the face's color bitmaps, held weakly. */
    private static final Map<Integer, WeakReference<ColorBitmaps>> FONTS = new ConcurrentHashMap<>();

    private ColorGlyphPicture() {
    }

    public static String key(int faceId, ColorBitmaps font, int glyph, int ppem, int w, int h) {
        /* Re-register the face whenever the id has no entry, a collected one,
           or a different face. */
        WeakReference<ColorBitmaps> known = FONTS.get(faceId);
        if (known == null || known.get() != font) FONTS.put(faceId, new WeakReference<>(font));
        // Example: face 3, glyph 42, ppem 64 at 32x32 gives "cglyph:3,42,64,32,32". Locale.ROOT
        // keeps the digits plain ASCII.
        return String.format(Locale.ROOT, PREFIX + "%d,%d,%d,%d,%d", faceId, glyph, ppem, w, h);
    }

    public static DecodedImage render(String key) {
        try {
            // Field order: face id, glyph, ppem, target width, target height.
            String[] n = key.substring(PREFIX.length()).split(",");
            WeakReference<ColorBitmaps> font = FONTS.get(Integer.parseInt(n[0]));
            ColorBitmaps source = font == null ? null : font.get();
            ColorBitmaps.Bitmap bitmap = source == null ? null
                    : source.strike(Integer.parseInt(n[1]), Integer.parseInt(n[2]));
            // A collected face, an unknown id or a glyph with no strike at that ppem all fail
            // here.
            if (bitmap == null) return DecodedImage.failure(key);
            return ImageDecoder.decode(new ImageDecoder.Job(
                    key, bitmap.png(), Integer.parseInt(n[3]), Integer.parseInt(n[4]), null));
        } catch (Exception bad) {
            return DecodedImage.failure(key);
        }
    }
}
