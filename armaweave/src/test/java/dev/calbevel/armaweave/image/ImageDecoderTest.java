/*
 * Decodes PNG, JPEG, GIF, WebP, ICO and SVG bytes into `DecodedImage` values and reads pixels back
 * as 0xRRGGBBAA for comparison. Lossy formats are compared per channel within a tolerance through
 * `near`, and PNG, JPEG and GIF input is made at run time with ImageIO. A last test checks that an
 * animation whose frames overflow its memory window still reaches a later frame.
 */
package dev.calbevel.armaweave.image;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HexFormat;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;

class ImageDecoderTest {
    /** A 4x4 image, red on the left half and blue on the right, made by Debian's cwebp -lossless. */
    private static final String WEBP_LOSSLESS = "524946461e000000574542505650384c120000002f03c000000f10f3bffff31f0e3a10d1ff00";
    /** The same image made by cwebp -q 100 (lossy VP8). */
    private static final String WEBP_LOSSY = "524946466c000000574542505650382060000000f003009d012a0400040000000025a80274ba01f8"
            + "01f8014a03f002b403f8065007e8002ddacbc2c000feffff50c7ff8bd03ff9a30a0fffbcecf5469084cffe30dbfde767aa3484267fff186"
            + "dffde4ed26601777f79883101805ddffebc000000";

    private static DecodedImage decode(byte[] bytes) {
        // A null result fails here, so each test below can assume a decoded image.
        DecodedImage d = ImageDecoder.decodeNow("test", bytes, 0, 0);
        assertNotNull(d);
        return d;
    }

    /** The pixel at (x, y) as 0xRRGGBBAA. */
    private static int rgba(DecodedImage d, int x, int y) {
        ByteBuffer p = d.pixels();
        // Four bytes per pixel read big-endian give 0xRRGGBBAA; pixel (2, 1) of a 3-wide image
        // starts at byte (1 * 3 + 2) * 4 = 20.
        return p.order(ByteOrder.BIG_ENDIAN).getInt((y * d.width() + x) * 4);
    }

    private static boolean near(int rgba, int expected, int tolerance) {
        // Checks each of the four channel bytes at shifts 0, 8, 16 and 24 on its own, so one
        // channel off by more than the tolerance fails.
        for (int shift = 0; shift < 32; shift += 8) {
            if (Math.abs((rgba >>> shift & 0xFF) - (expected >>> shift & 0xFF)) > tolerance) return false;
        }
        return true;
    }

    private static byte[] write(BufferedImage image, String format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO returns false when it has no writer for the format, which fails the test here.
        assertTrue(ImageIO.write(image, format, out));
        return out.toByteArray();
    }

    @Test
    void decodesPngJpegAndGif() throws IOException {
        BufferedImage argb = new BufferedImage(3, 2, BufferedImage.TYPE_INT_ARGB);
        argb.setRGB(0, 0, 0xFFFF0000);
        argb.setRGB(2, 1, 0x800000FF);
        DecodedImage png = decode(write(argb, "png"));
        assertEquals(3, png.width());
        // Opaque red given as ARGB reads back as 0xFF0000FF in RGBA order.
        assertEquals(0xFF0000FF, rgba(png, 0, 0));
        // Blue at alpha 0x80 is allowed to be one step off in any channel.
        assertTrue(near(rgba(png, 2, 1), 0x0000FF80, 1));

        BufferedImage rgb = new BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 16; y++) for (int x = 0; x < 16; x++) rgb.setRGB(x, y, 0xC82828);
        // JPEG is lossy, so the centre of a flat 16x16 block is compared within 10 per channel.
        assertTrue(near(rgba(decode(write(rgb, "jpg")), 8, 8), 0xC82828FF, 10));

        BufferedImage indexed = new BufferedImage(4, 4, BufferedImage.TYPE_BYTE_INDEXED);
        indexed.setRGB(3, 3, 0xFFFF0000);
        DecodedImage gif = decode(write(indexed, "gif"));
        assertEquals(4, gif.height());
        assertEquals(0xFF0000FF, rgba(gif, 3, 3));
        // Pixels never set in the indexed image read back as opaque black.
        assertEquals(0x000000FF, rgba(gif, 0, 0));
    }

    @Test
    void decodesLosslessAndLossyWebp() {
        DecodedImage lossless = decode(HexFormat.of().parseHex(WEBP_LOSSLESS));
        assertEquals(4, lossless.width());
        // The left half is red, at (0, 3), and the right half blue, at (3, 0), with exact values
        // from the lossless file.
        assertEquals(0xFF0000FF, rgba(lossless, 0, 3));
        assertEquals(0x0000FFFF, rgba(lossless, 3, 0));
        DecodedImage lossy = decode(HexFormat.of().parseHex(WEBP_LOSSY));
        // The lossy file is compared within 8 per channel.
        assertTrue(near(rgba(lossy, 0, 0), 0xFF0000FF, 8));
        assertTrue(near(rgba(lossy, 3, 3), 0x0000FFFF, 8));
    }

    @Test
    void decodesAnIcoBitmapWithItsAlpha() {
        // The little-endian order makes each `putInt` below store its bytes low byte first.
        ByteBuffer ico = ByteBuffer.allocate(22 + 40 + 16 + 8).order(ByteOrder.LITTLE_ENDIAN);
        ico.putShort((short) 0).putShort((short) 1).putShort((short) 1);
        ico.put((byte) 2).put((byte) 2).put((byte) 0).put((byte) 0).putShort((short) 1).putShort((short) 32)
                .putInt(64).putInt(22);
        ico.putInt(40).putInt(2).putInt(4).putShort((short) 1).putShort((short) 32).putInt(0).putInt(0)
                .putInt(0).putInt(0).putInt(0).putInt(0);
        // Rows bottom up, each pixel as blue, green, red, alpha.
        ico.putInt(0xFF00FF00).putInt(0xFF00FF00).putInt(0xFFFF0000).putInt(0x00000000);
        DecodedImage d = decode(ico.array());
        assertEquals(2, d.width());
        assertEquals(0xFF0000FF, rgba(d, 0, 0));
        // The last pixel written has alpha 0, and that alpha is kept.
        assertEquals(0, rgba(d, 1, 0) & 0xFF);
        // 0xFF00FF00 is stored as 00 FF 00 FF, opaque green, which fills the bottom row.
        assertEquals(0x00FF00FF, rgba(d, 1, 1));
    }

    @Test
    void rastersSvg() throws IOException {
        String svg = "<svg xmlns='http://www.w3.org/2000/svg' width='4' height='4'>"
                + "<rect width='4' height='4' fill='#00ff00'/></svg>";
        DecodedImage d = decode(svg.getBytes(StandardCharsets.UTF_8));
        assertEquals(4, d.width());
        assertTrue(near(rgba(d, 2, 2), 0x00FF00FF, 2));
        // An image element with a filter is painted through it.
        BufferedImage green = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 4; y++) for (int x = 0; x < 4; x++) green.setRGB(x, y, 0x00FF00);
        String image = "<svg xmlns='http://www.w3.org/2000/svg' width='4' height='4'><image width='4' height='4'"
                + " filter='invert(1)' href='data:image/png;base64,"
                + Base64.getEncoder().encodeToString(write(green, "png")) + "'/></svg>";
        // Inverting pure green gives magenta, 0xFF00FFFF.
        assertTrue(near(rgba(decode(image.getBytes(StandardCharsets.UTF_8)), 2, 2), 0xFF00FFFF, 2));
    }

    @Test
    void animationReachesALaterFrameWhileItsWindowIsFull() throws Exception {
        // Four 4 MB frames fill the 16 MB window, so a strip of eight is replayed by a producer.
        int[] canvas = new int[1024 * 1024];
        Animation.Replay replay = into -> {
            // The loop body is empty: the condition draws each frame and stops early once `frame`
            // returns false.
            for (int i = 0; i < 8 && into.frame(canvas, 1024, 1024, 100); i++) { }
        };
        Animation.Builder b = new Animation.Builder(1024, 1024);
        // Runs the producer once against the builder before the animation is built.
        replay.run(b);
        Animation a = b.build("anim", replay).animation();
        // Asks for frame 1; the test then waits up to five seconds for frame 6 to become
        // available.
        a.frame("anim", 1, 1024, 1024);
        long end = System.nanoTime() + 5_000_000_000L;
        while (!a.has(6) && System.nanoTime() < end) Thread.sleep(10);
        assertTrue(a.has(6));
    }
}
