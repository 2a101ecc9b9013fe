/*
 * Keys relayed cover art and prepares its image bytes. token hashes an image URL to a 32-character
 * hex name, and key and tokenOfKey convert between that name and the storage key for either size.
 * shrink runs decode, then scaled for each size, then encode. Decoding refuses oversized input by
 * byte count and by header dimensions before reading pixels, and reads subsampled so the later
 * scaling starts from a smaller image. Nothing is held between calls.
 */
package com.callaza.soundstage.core;

import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/// The shrinking and keying of cover art that the server relays to clients.
///
/// The server fetches the art, shrinks it to two sizes, and a receiver draws whichever it needs.
public final class RelayedArtwork {

    /// The two sizes a cover is shrunk to, by longest side.
    public static final int SMALL_SIDE = 160, LARGE_SIDE = 512;

    /// The largest source worth reading.
    public static final int MAX_SOURCE_BYTES = 2 * 1024 * 1024;

    /// Dimension ceilings, checked against the header before a pixel is decoded, so a small file
    /// declaring huge dimensions is refused before it allocates anything.
    public static final int MAX_SOURCE_SIDE = 8192;
    public static final long MAX_SOURCE_PIXELS = 40_000_000;

    /// The largest encoded size kept; larger output is scaled down further.
    public static final int MAX_ENCODED_BYTES = 900_000;

    /// The length of a token in hex characters.
    public static final int TOKEN_LENGTH = 32;

    /// A token may arrive from a client, so its shape is checked before it is used.
    private static final Pattern TOKEN = Pattern.compile("[0-9a-f]{32}");

    private RelayedArtwork() {}

    /// The token a track's art is relayed under: the head of the SHA-256 of the image URL, so
    /// tracks sharing an image share a token.
    public static String token(String url) {
        try {
            var digest = MessageDigest.getInstance("SHA-256")
                    .digest(url.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 bytes of the 32-byte digest, which HexFormat writes as 32
            // lowercase characters matching TOKEN.
            return HexFormat.of().formatHex(digest, 0, TOKEN_LENGTH / 2);
        } catch (NoSuchAlgorithmException e) {
            // Every Java platform is required to provide SHA-256, so this path is not expected to
            // run.
            throw new IllegalStateException(e);
        }
    }

    /// Whether a string has the shape of a token, checked before it is used as one.
    public static boolean isToken(String token) {
        return token != null && TOKEN.matcher(token).matches();
    }

    public static final String PREFIX = "soundstage-art:";

    /// The key a token's image is stored under, in the large or small size.
    public static String key(String token, boolean large) {
        // The large size is the bare prefix plus token, and the small one adds SMALL_SUFFIX, so
        // one token gives two distinct keys.
        return PREFIX + token + (large ? "" : SMALL_SUFFIX);
    }

    /// The token a key was made from, or null when the key is not an art key.
    public static String tokenOfKey(String key) {
        if (key == null || !key.startsWith(PREFIX)) {
            return null;
        }
        var token = key.substring(PREFIX.length());
        // Stripping the suffix first lets both sizes map back to the same token. Anything left
        // that is not exactly 32 lowercase hex characters answers null.
        if (token.endsWith(SMALL_SUFFIX)) {
            token = token.substring(0, token.length() - SMALL_SUFFIX.length());
        }
        return isToken(token) ? token : null;
    }

    /// Whether a key holds the large size.
    public static boolean isLargeKey(String key) {
        // Looks only at the suffix, so any key not ending in it counts as large.
        return key != null && !key.endsWith(SMALL_SUFFIX);
    }

    public static final String SMALL_SUFFIX = "/s";

    /// A shrunk cover in both sizes, PNG-encoded.
    public record Sizes(byte[] small, byte[] large) {
        public int bytes() {
            return small.length + large.length;
        }
    }

    /// Decodes and shrinks to both sizes.
    public static Sizes shrink(byte[] raw) throws IOException {
        var image = decode(raw);
        // Both sizes are scaled from the same decoded image, not the small one from the large.
        return new Sizes(encode(scaled(image, SMALL_SIDE)), encode(scaled(image, LARGE_SIDE)));
    }

    /// Reads a source image's dimensions from its header and refuses it before any pixel is
    /// allocated, then decodes it subsampled towards twice the large size.
    static BufferedImage decode(byte[] raw) throws IOException {
        // Empty or oversize input is refused before any image reader is created.
        if (raw == null || raw.length == 0 || raw.length > MAX_SOURCE_BYTES) {
            throw new IOException("no image");
        }
        try (var input = ImageIO.createImageInputStream(new ByteArrayInputStream(raw))) {
            if (input == null) {
                throw new IOException("not an image");
            }
            var readers = ImageIO.getImageReaders(input);
            if (!readers.hasNext()) {
                throw new IOException("not an image");
            }
            var reader = readers.next();
            try {
                // The stream is read forward only and metadata is skipped.
                reader.setInput(input, true, true);
                int width = reader.getWidth(0);
                int height = reader.getHeight(0);
                // Dimensions come from the header alone. The product is taken as a long so that
                // 8192 by 8192 does not overflow an int before it is compared.
                if (width <= 0 || height <= 0 || width > MAX_SOURCE_SIDE || height > MAX_SOURCE_SIDE
                        || (long) width * height > MAX_SOURCE_PIXELS) {
                    throw new IOException("refused a " + width + "x" + height + " image");
                }
                // Integer division against 1024: a 4000x3000 source gives 3 and decodes to about
                // 1334x1000, while anything up to 2047 on its longest side decodes at full size.
                int subsample = Math.max(1, Math.max(width, height) / (LARGE_SIDE * 2));
                var parameters = reader.getDefaultReadParam();
                parameters.setSourceSubsampling(subsample, subsample, 0, 0);
                var image = reader.read(0, parameters);
                if (image == null) {
                    throw new IOException("not an image");
                }
                return image;
            } finally {
                // The reader is disposed even when decoding throws. The stream is closed by the
                // enclosing try.
                reader.dispose();
            }
        }
    }

    /// Scales so the longest side fits `maxSide`, stepping down by no more than half at a time.
    static BufferedImage scaled(BufferedImage image, int maxSide) {
        int w = image.getWidth(), h = image.getHeight();
        // The factor is capped at 1, so smaller images are never enlarged.
        double factor = Math.min(1, (double) maxSide / Math.max(w, h));
        int tw = Math.max(1, (int) Math.round(w * factor));
        int th = Math.max(1, (int) Math.round(h * factor));
        var current = image;
        int cw = w, ch = h;
        do {
            // Each pass halves a side but never below its target, and a half that would fall short
            // jumps straight to the target. For 1334x1000 into 512 the target is 512x384: one pass
            // gives 667x500, and the next gives 512x384.
            cw = Math.max(tw, cw / 2 < tw ? tw : cw / 2);
            ch = Math.max(th, ch / 2 < th ? th : ch / 2);
            // Every pass draws into a new ARGB image, so even an image already within maxSide is
            // copied once at its own size.
            var next = new BufferedImage(cw, ch, BufferedImage.TYPE_INT_ARGB);
            var g = next.createGraphics();
            try {
                g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
                g.drawImage(current, 0, 0, cw, ch, null);
            } finally {
                g.dispose();
            }
            current = next;
        } while (cw != tw || ch != th);
        return current;
    }

    /// Encodes as PNG, scaling down by a quarter until it fits [#MAX_ENCODED_BYTES] or the width
    /// reaches 16.
    static byte[] encode(BufferedImage image) throws IOException {
        var current = image;
        while (true) {
            var out = new ByteArrayOutputStream();
            if (!ImageIO.write(current, "png", out)) {
                throw new IOException("could not write PNG");
            }
            // The width floor ends the loop even if the PNG never fits, and the last encoding is
            // returned as it is.
            if (out.size() <= MAX_ENCODED_BYTES || current.getWidth() <= 16) {
                return out.toByteArray();
            }
            // Each retry scales the longest side to three quarters, so 512 goes to 384, then 288.
            current = scaled(current, Math.max(current.getWidth(), current.getHeight()) * 3 / 4);
        }
    }
}
