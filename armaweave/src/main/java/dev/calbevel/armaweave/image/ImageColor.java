/*
 * Works out whether an image's own bytes describe a colour space other than sRGB and builds a
 * ColorTransform for it, then turns decoded rasters into packed ARGB ints. of() sniffs PNG, JPEG
 * or WebP and walks that format's chunks or marker segments to find an ICC profile, or, for PNG,
 * gamma and chromaticities; cicp() builds the same kind of transform from coded primaries and
 * transfer values. withoutProfile() removes the JPEG profile segments that iccSegments() finds, so
 * the profile is not applied twice. argb() hands back raw samples for a transform to correct, and
 * srgb() hands back pixels already converted to sRGB.
 */
package dev.calbevel.armaweave.image;

import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Reads the colour space an image carries and turns it into an sRGB
 * {@link ColorTransform}. Each format stores colour differently:
 * PNG keeps an ICC profile in an {@code iCCP} chunk or states the colour
 * primaries and gamma in {@code gAMA}/{@code cHRM} directly, JPEG carries a profile in
 * its {@code APP2} marker segments, and WebP a profile in its {@code ICCP}
 * chunk. An sRGB image gives no transform.
 */
final class ImageColor {
    /** The largest profile a JPEG's 255 APP2 segments can hold, 65519 bytes each; inflate() refuses a longer one. */
    private static final int MAX_PROFILE = 255 * 65519;

    private ImageColor() {}

    /** The colour transform this file's own bytes declare, or {@code null} when it declares none. */
    static ColorTransform of(byte[] b) {
        // Input shorter than 12 bytes counts as having no colour description; webp() starts its
        // chunk walk at offset 12.
        if (b == null || b.length < 12) return null;
        try {
            // Matches the first four bytes of the PNG signature; the JPEG test below is the
            // two-byte SOI marker.
            if ((b[0] & 0xFF) == 137 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return png(b);
            if ((b[0] & 0xFF) == 0xFF && (b[1] & 0xFF) == 0xD8) return jpeg(b);
            if (WebpDecoder.isWebp(b)) return webp(b);
        } catch (RuntimeException | DataFormatException ignored) {
            // A damaged colour chunk costs only the profile, never the image.
        }
        return null;
    }

    // --- PNG ---------------------------------------------------------------

    /** A PNG's {@code iCCP} profile, else its {@code gAMA} + {@code cHRM}, else {@code null} (sRGB). */
    static ColorTransform png(byte[] b) throws DataFormatException {
        // xy stays null until a cHRM chunk is read, and gamma stays 0 until a gAMA chunk is read;
        // the checks after the loop test exactly these defaults.
        double[] xy = null;
        double gamma = 0;
        // Chunks begin after the 8-byte signature, and each is length(4) + type(4) + data +
        // CRC(4), which is why 12 is added to len.
        int pos = 8;
        while (pos + 12 <= b.length) {
            int len = be32(b, pos);
            // be32 turns a length with its high bit set into a negative number; that, or a chunk
            // running past the buffer, ends the walk and keeps whatever was already read.
            if (len < 0 || len > b.length - pos - 12) break;
            String type = new String(b, pos + 4, 4, StandardCharsets.ISO_8859_1);
            int data = pos + 8;
            if (type.equals("IDAT") || type.equals("IEND")) break; // chunks that follow cannot change the colour model

            if (type.equals("sRGB")) return null; // by definition

            if (type.equals("iCCP")) {
                int nul = data;
                while (nul < data + len && b[nul] != 0) nul++;
                // iCCP data is a NUL-terminated profile name, one compression-method byte, then
                // the zlib stream, so nul + 2 skips the NUL and that byte; with no NUL or no
                // stream after it, the image is treated as sRGB.
                if (nul + 2 >= data + len) return null;
                return IccProfile.toSrgb(inflate(b, nul + 2, data + len - nul - 2));
            }
            // gAMA stores gamma times 100000, so 45455 becomes 0.45455.
            if (type.equals("gAMA") && len >= 4) gamma = be32(b, data) / 100000.0;
            if (type.equals("cHRM") && len >= 32) {
                // white, red, green, blue — stored order; IccProfile wants r, g, b, white
                xy = new double[8];
                // Moves each value six slots along: white x (i=0) lands in slot 6, white y in slot
                // 7 and red x (i=2) in slot 0, so the array reads r, g, b, white.
                for (int i = 0; i < 8; i++) xy[(i + 6) % 8] = be32(b, data + 4 * i) / 100000.0;
            }
            pos += 12 + len;
        }
        // A cHRM chunk with no gAMA chunk also ends up here, so it gives no transform.
        if (gamma <= 0) return null;               // no colour description at all: sRGB
        // Example: gamma 0.45455 gives 1/gamma ≈ 2.2, inside 2.1..2.3, so with no cHRM the result
        // is null; the same gamma with cHRM, or a gamma outside the range, builds a transform,
        // using SRGB_XY primaries when no cHRM chunk was read.
        if (xy == null && 1.0 / gamma >= 2.1
                && 1.0 / gamma <= 2.3) return null; // a bare 2.2 gamma is treated as sRGB
        return IccProfile.fromChromaticities(xy != null ? xy : IccProfile.SRGB_XY, gamma);
    }

    private static byte[] inflate(byte[] b, int off, int len) throws DataFormatException {
        Inflater inf = new Inflater();
        try {
            inf.setInput(b, off, len);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            while (!inf.finished()) {
                int n = inf.inflate(buf);
                // A truncated stream makes inflate return 0 on every call and a stream that needs
                // a dictionary cannot move on either, so without this break the loop would never
                // end.
                if (n == 0 && (inf.needsInput() || inf.needsDictionary())) break; // truncated: keep what was read
                // A stream that inflates past MAX_PROFILE is refused before it can fill the heap, and
                // of() turns that into no profile.
                if (out.size() > MAX_PROFILE - n) throw new DataFormatException("profile over " + MAX_PROFILE + " bytes");
                out.write(buf, 0, n);
            }
            return out.toByteArray();
        } finally {
            // end() frees the Inflater's native zlib state even when inflate throws.
            inf.end();
        }
    }

    // --- JPEG (APP2 ICC_PROFILE chunks) ------------------------------------

    /** A JPEG's embedded ICC profile as a transform, or {@code null} when it has none. */
    static ColorTransform jpeg(byte[] b) {
        // Keyed by each segment's sequence number, so the pieces join in sequence order whatever
        // their order in the file; if a number repeats, the later segment replaces the earlier
        // one.
        TreeMap<Integer, byte[]> chunks = new TreeMap<>();
        for (int[] seg : iccSegments(b))
            chunks.put(b[seg[0] + 16] & 0xFF, Arrays.copyOfRange(b, seg[0] + 18, seg[0] + seg[1]));
        if (chunks.isEmpty()) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] c : chunks.values()) out.writeBytes(c);
        return IccProfile.toSrgb(out.toByteArray());
    }

    /**
     * The JPEG stream with its {@code APP2} ICC segments removed, so a reader
     * does not apply the profile on top of the separate transform.
     * Non-ICC {@code APP2} data is kept.
     */
    static byte[] withoutProfile(byte[] b) {
        List<int[]> segs = iccSegments(b);
        // With no profile segments, the input array itself is returned rather than a copy.
        if (segs.isEmpty()) return b;
        ByteArrayOutputStream out = new ByteArrayOutputStream(b.length);
        int from = 0;
        for (int[] seg : segs) {
            // Segments come back in file order, so copying each gap up to the next segment start
            // and then jumping past that segment drops exactly the profile bytes.
            out.write(b, from, seg[0] - from);
            from = seg[0] + seg[1];
        }
        out.write(b, from, b.length - from);
        return out.toByteArray();
    }

    /** Every {@code APP2} segment carrying an ICC profile, as {offset, length} pairs. */
    private static List<int[]> iccSegments(byte[] b) {
        List<int[]> found = new ArrayList<>();
        int pos = 2;
        // The walk also stops at the first marker position that does not hold 0xFF.
        while (pos + 4 <= b.length && (b[pos] & 0xFF) == 0xFF) {
            int marker = b[pos + 1] & 0xFF;
            if (marker == 0xFF) { pos++; continue; }     // fill byte
            if (marker == 0xDA || marker == 0xD9) break; // reached the pixels
            // TEM and the RSTn markers stand alone with no length field, so only their two marker
            // bytes are skipped.
            if (marker == 0x01 || (marker >= 0xD0 && marker <= 0xD7)) { pos += 2; continue; }
            // The big-endian length counts its own two bytes but not the marker, so a segment
            // spans 2 + len bytes.
            int len = ((b[pos + 2] & 0xFF) << 8) | (b[pos + 3] & 0xFF);
            if (len < 2 || pos + 2 + len > b.length) break;
            // len >= 16 keeps the 11-character identifier, its NUL and the sequence and count
            // bytes inside the segment.
            if (marker == 0xE2 && len >= 16
                    && new String(b, pos + 4, 11, StandardCharsets.ISO_8859_1).equals("ICC_PROFILE")
                    && b[pos + 15] == 0) // NUL terminating the identifier
                found.add(new int[]{pos, 2 + len});
            pos += 2 + len;
        }
        return found;
    }

    // --- CICP --------------------------------------------------------------

    /** An H.273 colour description as a transform, or {@code null} when it is absent or unknown. */
    static ColorTransform cicp(ImageDecoders.Cicp c) {
        if (c == null) return null;
        // Each array holds r, g, b, white xy pairs, the same layout png() builds from cHRM; a
        // primaries code not listed gives null, so the image is left unconverted.
        double[] xy = switch (c.primaries()) {
            case 1 -> IccProfile.SRGB_XY;
            case 5 -> new double[]{0.64, 0.33, 0.29, 0.60, 0.15, 0.06, 0.3127, 0.3290};
            case 6, 7 -> new double[]{0.63, 0.34, 0.31, 0.595, 0.155, 0.07, 0.3127, 0.3290};
            case 9 -> new double[]{0.708, 0.292, 0.170, 0.797, 0.131, 0.046, 0.3127, 0.3290};
            case 4 -> new double[]{0.67, 0.33, 0.21, 0.71, 0.14, 0.08, 0.31, 0.316};
            case 11 -> new double[]{0.680, 0.320, 0.265, 0.690, 0.150, 0.060, 0.3140, 0.3510};
            case 12 -> new double[]{0.680, 0.320, 0.265, 0.690, 0.150, 0.060, 0.3127, 0.3290};
            default -> null;
        };
        if (xy == null) return null;
        // t is a 256-entry table that maps each 8-bit encoded value i/255 to linear light.
        float[] t = new float[256];
        for (int i = 0; i < 256; i++) {
            double v = i / 255.0;
            switch (c.transfer()) {
                case 0, 2, 13 -> t[i] = (float) ColorTransform.srgbDecode(v);
                // Linear below 0.081 (divided by 4.5) and a 1/0.45 power above it; for example v =
                // 0.5 gives (0.599/1.099)^2.22 ≈ 0.26.
                case 1, 6, 14, 15 -> t[i] = (float) (v < 0.081 ? v / 4.5 : Math.pow((v + 0.099) / 1.099, 1 / 0.45));
                case 4 -> t[i] = (float) Math.pow(v, 2.2);
                case 5 -> t[i] = (float) Math.pow(v, 2.8);
                case 8 -> t[i] = (float) v; // linear
                // An unlisted transfer code returns from the whole method on the very first
                // sample, so a partly filled table never reaches fromCurve.
                default -> { return null; }
            }
        }
        return IccProfile.fromCurve(xy, t);
    }

    // --- WebP (ICCP chunk) -------------------------------------------------

    /** A WebP's ICCP chunk as a transform, or {@code null}. */
    static ColorTransform webp(byte[] b) {
        // After the 12-byte RIFF header, each chunk is a four-character type and a little-endian
        // 32-bit size; the size is read as a long so values above 2^31−1 stay positive and fail
        // the bounds check.
        for (int pos = 12; pos + 8 <= b.length;) {
            long size = (b[pos + 4] & 0xFFL) | ((b[pos + 5] & 0xFFL) << 8)
                    | ((b[pos + 6] & 0xFFL) << 16) | ((b[pos + 7] & 0xFFL) << 24);
            if (size > b.length - pos - 8) break;
            String type = new String(b, pos, 4, StandardCharsets.ISO_8859_1);
            if (type.equals("ICCP"))
                return IccProfile.toSrgb(Arrays.copyOfRange(b, pos + 8, pos + 8 + (int) size));
            // Odd-sized payloads carry one padding byte, so a size of 5 moves pos on by 8 + 5 + 1
            // = 14.
            pos += 8 + (int) size + (int) (size & 1);
        }
        return null;
    }

    // --- pixels ------------------------------------------------------------

    /**
     * The raster's samples as ARGB without any colour-space conversion, for
     * images whose colour transform is applied separately. Indexed, sRGB and
     * unusual band layouts go through {@link #srgb} instead.
     */
    static int[] argb(BufferedImage im) {
        int w = im.getWidth(), h = im.getHeight();
        ColorModel cm = im.getColorModel();
        Raster r = im.getRaster();
        int bands = r.getNumBands();
        // The band count must equal the colour model's component count so that band i is component
        // i; an indexed model, a model already in sRGB, or an unusual layout is handed to srgb()
        // instead.
        if (cm instanceof IndexColorModel || cm.getColorSpace().isCS_sRGB()
                || bands != cm.getNumComponents()
                || (bands != 1 && bands != 2 && bands != 3 && bands != 4)) return srgb(im);
        boolean alpha = cm.hasAlpha();
        int[] max = new int[bands];
        // For example, 16-bit samples give a max of 65535 and 8-bit samples give 255.
        for (int i = 0; i < bands; i++) max[i] = (1 << cm.getComponentSize(i)) - 1;
        int[] out = new int[w * h];
        int[] row = new int[w * bands];
        for (int y = 0; y < h; y++) {
            r.getPixels(0, y, w, 1, row);
            for (int x = 0; x < w; x++) {
                int o = x * bands;
                // Alpha is the last band when the model has one; with one or two bands, the single
                // grey sample fills red, green and blue.
                int a = alpha ? scale(row[o + bands - 1], max[bands - 1]) : 255;
                int red = scale(row[o], max[0]);
                int green = bands >= 3 ? scale(row[o + 1], max[1]) : red;
                int blue = bands >= 3 ? scale(row[o + 2], max[2]) : red;
                out[y * w + x] = a << 24 | red << 16 | green << 8 | blue;
            }
        }
        return out;
    }

    /** The image as sRGB ARGB pixels. */
    static int[] srgb(BufferedImage im) {
        int w = im.getWidth(), h = im.getHeight();
        Raster r = im.getRaster();
        ColorModel cm = im.getColorModel();
        // Fast path for unpremultiplied, pixel-interleaved sRGB bytes;
        // everything else goes through getRGB.
        if (cm instanceof ComponentColorModel && cm.getTransferType() == DataBuffer.TYPE_BYTE
                && !cm.isAlphaPremultiplied() && cm.getColorSpace().isCS_sRGB()
                && r.getDataBuffer() instanceof DataBufferByte db && db.getNumBanks() == 1
                && r.getSampleModel() instanceof PixelInterleavedSampleModel sm
                && r.getSampleModelTranslateX() == 0 && r.getSampleModelTranslateY() == 0
                && db.getOffset() == 0 && sm.getNumBands() == cm.getNumComponents()
                && (sm.getNumBands() == 3 || sm.getNumBands() == 4)
                && sm.getPixelStride() == sm.getNumBands())
            return interleaved(db.getData(), sm, w, h);
        // getRGB converts any colour model to default sRGB ARGB, one pixel at a time, so it is
        // slower than the fast path.
        return im.getRGB(0, 0, w, h, null, 0, w);
    }

    /**
     * Reads 3- or 4-band interleaved bytes as ARGB; without an alpha band
     * every pixel is opaque.
     */
    private static int[] interleaved(byte[] data, PixelInterleavedSampleModel sm, int w, int h) {
        // The offsets come from the sample model, so BGR or ABGR byte orders are read correctly
        // without assuming red comes first; the checks in srgb() make y·stride + x·n + offset the
        // exact byte index.
        int[] off = sm.getBandOffsets();
        int n = sm.getPixelStride(), stride = sm.getScanlineStride();
        // ao is −1 when there is no fourth band.
        int ro = off[0], go = off[1], bo = off[2], ao = n == 4 ? off[3] : -1;
        int[] out = new int[w * h];
        for (int y = 0; y < h; y++) {
            int i = y * stride, o = y * w;
            for (int x = 0; x < w; x++, i += n) {
                int a = ao < 0 ? 255 : data[i + ao] & 0xFF;
                out[o + x] = a << 24 | (data[i + ro] & 0xFF) << 16
                        | (data[i + go] & 0xFF) << 8 | data[i + bo] & 0xFF;
            }
        }
        return out;
    }

    /** Rescales a sample in {@code 0..max} to {@code 0..255}, rounding. */
    private static int scale(int v, int max) {
        // Adding max/2 before dividing rounds the result: a 16-bit 32768 gives (32768·255 +
        // 32767)/65535 = 128; the long product keeps v·255 from overflowing for wide samples.
        return max == 255 ? v : (int) ((v * 255L + max / 2) / max);
    }

    /**
     * Big-endian 32-bit read; the result is negative when the top bit is set.
     */
    private static int be32(byte[] b, int o) {
        return ((b[o] & 0xFF) << 24) | ((b[o + 1] & 0xFF) << 16)
                | ((b[o + 2] & 0xFF) << 8) | (b[o + 3] & 0xFF);
    }
}
