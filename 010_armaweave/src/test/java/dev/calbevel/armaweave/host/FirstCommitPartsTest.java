package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.font.TrueType;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** W1: first-commit parts that pages reach through the engine, laid out in a headless view. */
class FirstCommitPartsTest {
    private final PageJobsTest pages = new PageJobsTest();
    private View view;

    @BeforeEach
    void open() {
        pages.open();
        view = pages.view;
    }

    @AfterEach
    void close() {
        pages.close();
    }

    private static String font(String file) throws IOException {
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("010_armaweave/src/test/data", file)));
    }

    private boolean hits(String id, float x, float y) {
        return view.elementsFromPoint(x, y).stream().anyMatch(h -> id.equals(h.id()));
    }

    @Test
    void woffAndWoff2FacesAreUnwrapped() throws IOException {
        TrueType roboto;
        try (InputStream in = TrueType.class.getResourceAsStream("/armaweave/fonts/Roboto-Regular.ttf")) {
            roboto = new TrueType(in.readAllBytes());
        }
        view.loadHtml("<style>@font-face{font-family:W1;src:url(data:font/woff;base64," + font("roboto-i.woff") + ")}"
            + "@font-face{font-family:W2;src:url(data:font/woff2;base64," + font("roboto-i.woff2") + ")}"
            + "span{font-size:40px;display:inline-block}</style><span id=a style='font-family:W1,monospace'>iiiiiiiiii</span>"
            + "<br><span id=b style='font-family:W2,monospace'>iiiiiiiiii</span>", "about:blank");
        float tenI = 400f * roboto.advance(roboto.glyph('i')) / roboto.unitsPerEm;
        assertEquals(tenI, pages.shown("a").width(), 0.5f);
        assertEquals(tenI, pages.shown("b").width(), 0.5f);
    }

    @Test
    void siblingIndexAndCountResolve() {
        view.loadHtml("<style>li{width:calc(sibling-index()*10px);height:calc(sibling-count()*1px)}</style>"
            + "<ul><li id=a><li id=b><li id=c></ul>", "about:blank");
        assertEquals(10f, pages.shown("a").width(), 0.5f);
        assertEquals(30f, pages.shown("c").width(), 0.5f);
        assertEquals(3f, pages.shown("c").height(), 0.5f);
    }

    @Test
    void zoomScalesTranslationsAndPaths() {
        view.loadHtml("<div style='zoom:2'><div id=t style='width:10px;height:10px;transform:translateX(10px)'></div>"
            + "<div id=m style='width:10px;height:10px;transform:matrix(1,0,0,1,10,0)'></div>"
            + "<div id=c style='width:20px;height:10px;clip-path:path(\"M0 0 H10 V10 H0 Z\")'></div></div>", "about:blank");
        pages.shown("c");
        // Each 20 px box starts at x 8: moved by 20 it spans 28..48; the clip keeps 8..28.
        assertTrue(hits("t", 44, 10) && !hits("t", 20, 10));
        assertTrue(hits("m", 44, 30) && !hits("m", 20, 30));
        assertTrue(hits("c", 24, 50));
    }

    @Test
    void langPicksTheFontsLanguageSystem() {
        String b = "\u0431".repeat(100);
        view.loadHtml("<style>@font-face{font-family:D;src:local('DejaVu Sans')}span{font:20px D;display:inline-block}</style>"
            + "<p lang=en><span id=n>" + b + "</span><p lang=sr><span id=s>" + b + "</span><p>"
            + "<span id=o style=\"font-language-override:'SRB'\">" + b + "</span>", "about:blank");
        // Serbian has its own form of the letter, 10 units narrower in DejaVu Sans.
        assertEquals(pages.shown("o").width(), pages.shown("s").width(), 0.01f);
        assertTrue(pages.shown("n").width() > pages.shown("o").width() + 5);
    }
}
