/*
 * Tests the TrueType reader on the bundled Roboto face: its name, vertical metrics, code-point
 * lookups, glyph outlines including a composite, and pair kerning through the OpenType layout. It
 * also covers the IconSet SVG path parser on arcs and trailing numbers, and the Raster's clipping
 * of edges past its right side. Bytes that are not a font must be refused.
 */
package dev.calbevel.armaweave.font;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;
import org.junit.jupiter.api.Test;

class TrueTypeTest {

    /**
     * Loads Roboto from the test classpath and parses it afresh on each call, so no test shares a
     * TrueType instance.
     */
    private static TrueType roboto() throws IOException {
        try (InputStream in = TrueTypeTest.class.getResourceAsStream("/armaweave/fonts/Roboto-Regular.ttf")) {
            return new TrueType(in.readAllBytes());
        }
    }

    @Test
    void readsMetricsGlyphsOutlinesAndKerning() throws IOException {
        TrueType t = roboto();
        assertEquals("Roboto", t.family);
        assertEquals(2048, t.unitsPerEm);
        assertTrue(t.ascender > 0 && t.descender < 0 && t.capHeight > 0);
        int a = t.glyph('A'), v = t.glyph('V');
        assertTrue(a > 0 && v > 0 && t.advance(a) > 0);
        // A code point with no mapping in the font must report false rather than fall back to some
        // glyph.
        assertFalse(t.has(0x6C34));
        assertFalse(t.outline(a).segments().isEmpty());
        // é is a composite of e and the accent.
        assertTrue(t.outline(t.glyph(0xE9)).segments().size() > t.outline(t.glyph('e')).segments().size());
        // The space glyph has an advance but no contours, so its outline has no segments.
        assertTrue(t.outline(t.glyph(' ')).segments().isEmpty());
        // Lays out the pair A then V for the Latin script with no optional features; a negative
        // first adjustment means kerning pulls V in under A.
        OpenType.Layout pair = t.opentype().layout(new int[]{a, v}, 2, Features.NONE, "latn", t::advance, t.coords());
        assertTrue(pair.adjust()[0] < 0);
    }

    @Test
    void iconPathsTakeRunTogetherArcFlagsAndEndAtNumbersAfterClose() {
        // The host function returns SVG source by icon name: "test-arc" gets the arc, and any
        // other name gets a closed triangle followed by the bare numbers "5 5".
        IconSet icons = IconSet.withHost(n -> "<svg viewBox=\"0 0 20 20\"><path d=\""
            + (n.equals("test-arc") ? "M0 10 A10 10 0 0110 0 L10 10 Z" : "M0 0 L10 0 L10 10 Z 5 5") + "\"/></svg>");
        // Large-arc 0 and sweep 1 bend the quarter circle round the centre (10, 10), into the box's top-left quarter.
        float[] arc = icons.icon("test-arc").shapes().get(0).points();
        boolean through = false;
        // Points come as flat x, y pairs; the loop looks for one that is both in the top-left
        // quarter and within 0.1 of radius 10 from (10, 10).
        for (int i = 0; i + 1 < arc.length; i += 2)
            through |= arc[i] < 5 && arc[i + 1] < 5 && Math.abs(Math.hypot(arc[i] - 10, arc[i + 1] - 10) - 10) < 0.1;
        assertTrue(through);
        // The timeout fails the test instead of hanging it if parsing the numbers after Z never
        // finishes.
        assertNotNull(assertTimeoutPreemptively(Duration.ofSeconds(10), () -> icons.icon("test-close")));
    }

    @Test
    void rasterClipsAShapeRunningPastItsRightEdge() {
        // A square from x 2 to 7 on a 4x4 raster covers columns 2 and 3 of every row, and nothing
        // spills into the next row.
        Raster r = new Raster(4, 4);
        // Two vertical edges in opposite directions, down at x 7 and up at x 2, enclose the
        // square; x 7 lies past the 4-column width.
        r.line(7, 0, 7, 4);
        r.line(2, 4, 2, 0);
        byte[] c = r.coverage();
        for (int y = 0; y < 4; y++) {
            // Full coverage is stored as the byte 0xFF, which Java reads as -1.
            assertArrayEquals(new byte[] {0, 0, -1, -1}, Arrays.copyOfRange(c, y * 4, y * 4 + 4));
        }
    }

    @Test
    void refusesWhatIsNotAFont() {
        // 64 zero bytes carry no font header, so the constructor must throw instead of returning
        // an empty face.
        assertThrows(IllegalArgumentException.class, () -> new TrueType(new byte[64]));
    }
}
