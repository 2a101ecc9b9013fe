/*
 * Tests the text shaper on the built-in Roboto face: kerning, ligatures, cluster boundaries, glyph
 * drawing through the shared atlas, and script checks. A final test checks that a declared font
 * face whose loader returns nothing ends in ERROR and tells its watchers.
 */
package dev.calbevel.armaweave.text;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.font.DeclaredFace;
import dev.calbevel.armaweave.font.FontFace;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

class ShaperTest {

    private static FaceChain roboto() {
        Fonts fonts = Fonts.of(Fonts.builtIn(), List.of(), List.of());
        return new FontSet(List.of(), fonts).chain(Font.builder("Roboto", 16f).build());
    }

    @Test
    void shapesWithTheFontsKerningAndLigatures() {
        FaceChain chain = roboto();
        Shaper shaper = Shaper.shared();
        float a = shaper.width(chain, "A", 16), v = shaper.width(chain, "V", 16);
        // Kerning makes "AV" narrower than the widths of "A" and "V" added together.
        assertTrue(a > 0 && shaper.width(chain, "AV", 16) < a + v);
        List<Integer> glyphs = new ArrayList<>();
        float advance = shaper.run(chain, "fi", 16, false, (face, glyph, x, y) -> glyphs.add(glyph));
        // The "fi" ligature comes out as a single glyph.
        assertEquals(1, glyphs.size());
        assertTrue(advance > 0);
        // In "fix" the ligature makes index 0 a two-character cluster ending at 2, while "x" at 2
        // ends at 3.
        assertEquals(2, shaper.clusterEnd(chain, "fix", 0));
        assertEquals(3, shaper.clusterEnd(chain, "fix", 2));
    }

    @Test
    void drawsGlyphCellsFromTheAtlas() {
        List<float[]> cells = new ArrayList<>();
        long seq = Shaper.shared().draw(roboto(), "Hi", 10, 0, 20, 16, 1, GlyphAtlas.shared(),
                (g, x, y, w, h) -> cells.add(new float[]{x, y, w, h}));
        assertEquals(2, cells.size());
        // Two cells are drawn, the second to the right of the first, and the first starts at or
        // after x 10.
        assertTrue(seq > 0 && cells.get(1)[0] > cells.get(0)[0] && cells.get(0)[0] >= 10);
    }

    @Test
    void clustersKeepMarksAndEmojiSequencesTogether() {
        // The combining acute stays in the cluster of the "e" before it.
        assertEquals(2, Shaper.clusterEnd("e\u0301x", 0));
        String family = "\uD83D\uDC69\u200D\uD83D\uDC67";
        // A sequence joined by zero-width joiners forms one cluster, stopping before the following
        // "a".
        assertEquals(family.length(), Shaper.clusterEnd(family + "a", 0));
        assertTrue(Shaper.rtlOnly("\u05E9\u05DC\u05D5\u05DD 12"));
        assertTrue(!Shaper.rtlOnly("abc \u05E9"));
        assertTrue(Shaper.complex("\u0915\u094D\u0937", 0, 3) && !Shaper.complex("text", 0, 4));
    }

    @Test
    void aDeclaredFaceThatSettlesAsItStartsStillTellsItsWatchers() {
        DeclaredFace face = new DeclaredFace(new FontFace("", "Absent", 400, false, null), "absent", () -> null);
        FontSet set = FontSet.lazy(List.of(face), Fonts.of(Fonts.builtIn(), List.of(), List.of()));
        int[] told = {0};
        set.watch(this, () -> told[0]++);
        Shaper.shared().width(set.chain(Font.builder("Absent", 16f).build()), "A", 16);
        assertEquals(DeclaredFace.Status.ERROR, face.status());
        // The loader returns null, so the face settles to ERROR on first use and the watcher runs
        // exactly once.
        assertEquals(1, told[0]);
    }
}
