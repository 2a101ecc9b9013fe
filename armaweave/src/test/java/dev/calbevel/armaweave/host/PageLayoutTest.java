/*
 * Loads HTML fragments into a hosted View and checks the geometry that results, read three ways:
 * element boxes, hit tests at points, and image draw calls replayed from the active frame. Each
 * test loads markup, then steps frames through PageViewTest.frames until a condition holds, so
 * assertions read a settled layout. Every test gets a fresh 400 by 600 view at scale 1, closed
 * afterwards. The cases cover border-image tiling, absolute boxes among text, web fonts in WOFF
 * and WOFF2, sibling functions, zoom with transforms and animations, and language-specific glyph
 * forms.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.data.Frame;
import dev.calbevel.armaweave.data.ImageRef;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.VectorArt;
import dev.calbevel.armaweave.embed.ElementBox;
import dev.calbevel.armaweave.embed.Profile;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.embed.ViewClient;
import dev.calbevel.armaweave.font.TrueType;
import dev.calbevel.armaweave.input.InputEvent;
import dev.calbevel.armaweave.page.PageExecutor;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Pages laid out through the parts that the font, style, layout and paint classes call. */
class PageLayoutTest {
    private Surfaces engine;
    private View view;

    @BeforeEach
    void open() {
        // The engine runs on the current host thread with an inline page executor and
        // System.nanoTime as its clock.
        engine = new Surfaces(HostThread.current(), PageExecutor.inline(), System::nanoTime);
        view = engine.view("parts", new PageViewTest.Counting(), Profile.offline(), ViewClient.NONE);
        // The 400 px width sets the room the paragraphs below lay out in; a scale of 1 keeps CSS
        // pixels equal to frame units.
        view.resize(400f, 600f, 1f);
    }

    @AfterEach
    void close() {
        view.close();
    }

    private ElementBox box(String id) {
        // Steps frames until loading ends and the element has a box, so callers never see null for
        // an id that is in the markup.
        PageViewTest.frames(engine, () -> !view.loading() && view.elementBox(id) != null);
        return view.elementBox(id);
    }

    /** The element's box once it is laid out with a width. */
    private ElementBox shown(String id) {
        PageViewTest.frames(engine, () -> !view.loading() && view.elementBox(id) != null && view.elementBox(id).width() > 0);
        return view.elementBox(id);
    }

    /** The image pieces the shown frame draws from 5px above and left of the box, as {x, y, w, h}. */
    private List<float[]> pieces(ElementBox in) {
        List<float[]> out = new ArrayList<>();
        // The frame is reached through HostedView's surface; with no active frame yet, the list is
        // empty and not null.
        Frame frame = ((HostedView) view).surface().activeFrame();
        if (frame == null) return out;
        for (Frame.LayerFrame layer : frame.layers()) {
            if (layer.ops() == null) continue;
            // Only image calls are collected; every other draw call is a no-op, so fills and
            // glyphs never count as pieces.
            layer.ops().replay(new OpChunk.Visitor() {
                @Override public void image(ImageRef img, float x, float y, float w, float h, float u0, float v0, float u1, float v1, float r) {
                    // The 5 px reach above and left of the box takes in pieces drawn into the 5 px
                    // border-image outset of the last div.
                    if (x >= in.x() - 5 && y >= in.y() - 5 && x < in.x() + in.width() && y < in.y() + in.height())
                        out.add(new float[] {x, y, w, h});
                }
                @Override public void rect(float x, float y, float w, float h, int c) {}
                @Override public void roundRect(float x, float y, float w, float h, float a, float b, float c, float d, int col) {}
                @Override public void stroke(float x, float y, float w, float h, float r, float t, int col) {}
                @Override public void line(float x1, float y1, float x2, float y2, float t, int c) {}
                @Override public void circle(float cx, float cy, float r, int c) {}
                @Override public void glyph(int fp, int f, int p, int gw, int adv, float x, float y, float w, float h, int c) {}
                @Override public void vector(VectorArt art, float x, float y, float w, float h) {}
                @Override public void clip(float x, float y, float w, float h, float r) {}
                @Override public void unclip() {}
                @Override public void opacity(float a) {}
                @Override public void unopacity() {}
                @Override public void tweenFill(String k, float x, float y, float w, float h, float[] n, int e, float d) {}
                @Override public void tweenKnob(String k, float x, float y, float w, float h, boolean o, int t0, int t1, int c, float r) {}
            });
        }
        return out;
    }

    @Test
    void borderImageTilesItsEdgesByRepeatAndShrinksOverlappingWidthsInItsOutset() throws IOException {
        var png = new ByteArrayOutputStream();
        // A blank 30 by 30 PNG with a slice of 10 splits into a 3 by 3 grid of 10 px parts;
        // without fill, the middle part is not drawn.
        ImageIO.write(new BufferedImage(30, 30, BufferedImage.TYPE_INT_ARGB), "png", png);
        String src = "border-image-source:url(data:image/png;base64," + Base64.getEncoder().encodeToString(png.toByteArray())
            + ");border-image-slice:10;";
        view.loadHtml("<style>div { border:10px solid; " + src + " margin:0 }</style>"
            + "<div id=round style='width:200px;height:100px;border-image-repeat:round'></div>"
            + "<div id=repeat style='width:200px;height:100px;border-image-repeat:repeat'></div>"
            + "<div id=space style='width:200px;height:100px;border-image-repeat:space'></div>"
            + "<div id=wide style='margin-top:20px;box-sizing:border-box;width:100px;height:40px;border-image-width:60px;"
            + "border-image-outset:5px'></div>", "about:blank");
        ElementBox wide = box("wide");
        // Waits until the last div's pieces are in the frame before counting any of the boxes.
        PageViewTest.frames(engine, () -> !pieces(wide).isEmpty());
        // Each edge tile is 10 px, so a 200 by 100 area takes 20 tiles on each long edge and 10 on
        // each short one; with four corners that is 64 pieces.
        assertEquals(64, pieces(box("round")).size());
        assertEquals(68, pieces(box("repeat")).size());
        assertEquals(64, pieces(box("space")).size());
        // 60px widths on the 110 x 50 outset area shrink by 50/120 to 25.
        float[] corner = pieces(wide).get(0);
        // The first piece is the top-left corner, pushed out 5 px by the outset on both axes.
        assertEquals(wide.x() - 5, corner[0], 0.5f);
        assertEquals(wide.y() - 5, corner[1], 0.5f);
        assertEquals(25f, corner[2], 0.5f);
        assertEquals(25f, corner[3], 0.5f);
    }

    @Test
    void absoluteBoxAmongTextStandsWhereAnInFlowBoxWould() {
        // Each positioned box is followed by a zero-width in-flow marker.
        String abs = "<span id=a%d style='position:absolute;height:1px'></span>"
            + "<i id=m%d style='display:inline-block;height:1px'></i>";
        // The format's two %d take the same index, so each absolute box a i is paired with its
        // marker m i.
        view.loadHtml("<p style='text-align:center'>aaa bbb" + abs.formatted(1, 1) + " ccc ddd</p>"
            + "<p>aaa <b style='padding-left:20px;border-left:5px solid'>" + abs.formatted(2, 2) + "bbb</b> ccc</p>"
            + "<p dir=rtl>aaa bbb" + abs.formatted(3, 3) + " ccc ddd</p>"
            + "<p style='text-align:center'>one two<br>" + abs.formatted(4, 4) + "three four</p>", "about:blank");
        // Centred, after an inline box's start edges, in a right-to-left paragraph, and after a line break.
        for (int i = 1; i <= 4; i++) assertEquals(box("m" + i).x(), box("a" + i).x(), 0.5f, "case " + i);
        // The box stands at the top of the marker's line, as it does on the first paragraph's line.
        assertEquals(box("m1").y() - box("a1").y(), box("m4").y() - box("a4").y(), 0.5f, "the line after the break");
    }

    @Test
    void absoluteBoxWithBothInsetsTakesItsSelfAlignment() {
        // The inset:0 box fills the 200 by 100 container, and the self-alignment then places the
        // 50 by 20 child inside it.
        view.loadHtml("<div style='position:relative;width:200px;height:100px'><div id=c style='position:absolute;"
            + "inset:0;width:50px;height:20px;justify-self:center;align-self:end'></div></div>", "about:blank");
        ElementBox c = box("c");
        // With the body's 8 px margin, centring gives 8 + (200 - 50) / 2 = 83 and end alignment
        // gives 8 + 100 - 20 = 88.
        assertEquals(83f, c.x(), 0.5f);
        assertEquals(88f, c.y(), 0.5f);
    }

    private static String font(String file) throws IOException {
        // The path is resolved against the working directory, so these tests read the fonts only
        // when run from the folder that holds armaweave.
        return Base64.getEncoder().encodeToString(Files.readAllBytes(Path.of("armaweave/src/test/data", file)));
    }

    private boolean hits(String id, float x, float y) {
        // Matches any element at the point, so the probed element counts even when another lies
        // above it.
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
        // Ten glyphs at 40 px take 10 × 40 × advance / unitsPerEm; a monospace fallback would give
        // another width, so a match shows the wrapped face was used.
        float tenI = 400f * roboto.advance(roboto.glyph('i')) / roboto.unitsPerEm;
        assertEquals(tenI, shown("a").width(), 0.5f);
        assertEquals(tenI, shown("b").width(), 0.5f);
    }

    @Test
    void siblingIndexAndCountResolve() {
        view.loadHtml("<style>li{width:calc(sibling-index()*10px);height:calc(sibling-count()*1px)}</style>"
            + "<ul><li id=a><li id=b><li id=c></ul>", "about:blank");
        // sibling-index() counts from 1, so a gets 10 px and c gets 30 px, while sibling-count()
        // is 3 for every item.
        assertEquals(10f, shown("a").width(), 0.5f);
        assertEquals(30f, shown("c").width(), 0.5f);
        assertEquals(3f, shown("c").height(), 0.5f);
    }

    @Test
    void zoomScalesTranslationsAndPaths() {
        String t = "width:10px;height:10px;transform:translateX(10px)";
        // Each 10 px tall box becomes 20 px under zoom 2, stacking from y 8 as 8, 28, 48 and 68,
        // so probes at y 10, 30, 50 and 78 hit t, m, c and i in turn.
        view.loadHtml("<div style='zoom:2'><div id=t style='" + t + "'></div>"
            + "<div id=m style='width:10px;height:10px;transform:matrix(1,0,0,1,10,0)'></div>"
            + "<div id=c style='width:20px;height:10px;clip-path:path(\"M0 0 H10 V10 H0 Z\")'></div>"
            + "<div style='" + t + "'><div id=i style='width:10px;height:10px;transform:inherit'></div></div></div>", "about:blank");
        // All four boxes lay out in one pass, so waiting on the last one is enough.
        shown("i");
        // Each 20 px box starts at x 8: moved by 20 it spans 28..48; the clip keeps 8..28; moved twice 48..68.
        assertTrue(hits("t", 44, 10) && !hits("t", 20, 10));
        assertTrue(hits("m", 44, 30) && !hits("m", 20, 30));
        assertTrue(hits("c", 24, 50));
        assertTrue(hits("i", 60, 78) && !hits("i", 70, 78));
    }

    @Test
    void zoomScalesAnimatedAndTransitionedValuesOnce() {
        view.loadHtml("<style>@keyframes g{to{transform:translateX(20px)}} .z div{width:20px;height:10px}"
            + "#c{clip-path:inset(0px 0px 0px 0px);transition:clip-path 100s linear -50s}"
            + ".z:hover #c{clip-path:inset(0px 0px 0px 20px)}</style>"
            + "<div class=z style='zoom:2'><div id=a style='animation:g 100s linear -50s'></div><div id=c></div></div>", "about:blank");
        shown("c");
        // The pointer at (300, 10) lies over the zoomed .z block, so the hover rule starts the
        // clip-path transition.
        view.input(InputEvent.Pointer.move(300, 10));
        // The -50 s delay puts the transition half way as soon as it starts; the wait ends once x
        // 20 on c's row is clipped away.
        PageViewTest.frames(engine, () -> !hits("c", 20, 38));
        // Half way, 10 px on under zoom 2: the 8..48 boxes move to 28..68 and clip to 28..48.
        assertTrue(hits("a", 60, 18) && !hits("a", 20, 18));
        assertTrue(hits("c", 40, 38));
    }

    @Test
    void offsetRotateAnimationLetsThePageShow() {
        view.loadHtml("<style>@keyframes r{to{offset-rotate:90deg}}</style><div id=a style='width:20px;height:10px;"
            + "offset-path:path(\"M0 0 H100\");animation:r 100s linear -50s'></div>", "about:blank");
        // A -50 s delay puts the rotation half way at load, and a laid-out width of 20 px shows
        // the page still reaches layout.
        assertEquals(20f, shown("a").width(), 0.5f);
    }

    @Test
    void langPicksTheFontsLanguageSystem() {
        String b = "\u0431".repeat(100);
        // The face comes from the fonts found by local(), so these widths depend on DejaVu Sans
        // being present.
        view.loadHtml("<style>@font-face{font-family:D;src:local('DejaVu Sans')}span{font:20px D;display:inline-block}</style>"
            + "<p lang=en><span id=n>" + b + "</span><p lang=sr><span id=s>" + b + "</span><p>"
            + "<span id=o style=\"font-language-override:'SRB'\">" + b + "</span><p lang=en><ruby><input id=r lang=sr value=" + b
            + " style='display:block;field-sizing:content;font:20px D;padding:0;border:0'></ruby>", "about:blank");
        // Serbian has its own form of the letter, 10 units narrower in DejaVu Sans.
        assertEquals(shown("o").width(), shown("s").width(), 0.01f);
        // An input that ruby lays out inline keeps its own language.
        assertEquals(shown("o").width(), shown("r").width(), 0.01f);
        // Under English the letters take their wider default form, so the 100 of them come out
        // more than 5 px wider than under the SRB override.
        assertTrue(shown("n").width() > shown("o").width() + 5);
    }
}
