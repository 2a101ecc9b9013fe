package dev.calbevel.armaweave.font;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import org.junit.jupiter.api.Test;

class TrueTypeTest {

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
        assertFalse(t.has(0x6C34));
        assertFalse(t.outline(a).segments().isEmpty());
        // é is a composite of e and the accent.
        assertTrue(t.outline(t.glyph(0xE9)).segments().size() > t.outline(t.glyph('e')).segments().size());
        assertTrue(t.outline(t.glyph(' ')).segments().isEmpty());
        OpenType.Layout pair = t.opentype().layout(new int[]{a, v}, 2, Features.NONE, "latn", t::advance, t.coords());
        assertTrue(pair.adjust()[0] < 0);
    }

    @Test
    void refusesWhatIsNotAFont() {
        assertThrows(IllegalArgumentException.class, () -> new TrueType(new byte[64]));
    }
}
