package dev.calbevel.armaweave.opengl;

import dev.calbevel.armaweave.example.PageToPng;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

/** GlBackend draws a page's rounded box, text glyphs and image into a GL framebuffer (Xvfb and Mesa). */
class GlBackendTest {

    @Test
    void drawsBoxesTextAndImages(@TempDir Path dir) throws Exception {
        assumeTrue(System.getenv("DISPLAY") != null, "needs a display (run under xvfb-run)");
        BufferedImage blue = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 30; y++) for (int x = 0; x < 40; x++) blue.setRGB(x, y, 0x0078FF);
        ImageIO.write(blue, "png", dir.resolve("blue.png").toFile());
        Files.writeString(dir.resolve("page.html"), "<!doctype html><html><body style='margin:0;background:white'>"
                + "<div style='font:40px Roboto;height:60px;color:black'>Glyphs</div>"
                + "<div style='width:200px;height:80px;background:#ff0000;border-radius:20px'></div>"
                + "<img src='blue.png' width='80' height='60'></body></html>");

        BufferedImage shot = PageToPng.render(dir.resolve("page.html"), 320, 240, null);

        // The box is red inside, and its rounded corner leaves the page's white.
        assertTrue(near(shot.getRGB(100, 100), 0xFF0000), "box fill");
        assertTrue(near(shot.getRGB(1, 61), 0xFFFFFF), "rounded corner");
        // The image is drawn below the box.
        assertTrue(near(shot.getRGB(40, 170), 0x0078FF), "image");
        // The text's glyphs put dark pixels in its line, where the page is otherwise white.
        int dark = 0;
        for (int y = 0; y < 60; y++) for (int x = 0; x < 200; x++) if ((shot.getRGB(x, y) & 0xFF) < 80) dark++;
        assertTrue(dark > 100, "glyph pixels: " + dark);
    }

    private static boolean near(int argb, int rgb) {
        for (int shift = 0; shift <= 16; shift += 8) {
            if (Math.abs((argb >> shift & 0xFF) - (rgb >> shift & 0xFF)) > 24) return false;
        }
        return true;
    }
}
