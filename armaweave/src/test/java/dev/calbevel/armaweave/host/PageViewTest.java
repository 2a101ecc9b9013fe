/*
 * Headless tests that drive one view end to end: each test loads markup, runs engine frames until
 * the view settles, then checks box geometry, found text, form data, printing or the model bound
 * to the page. `open` builds a fresh engine on the current host thread with an inline page
 * executor and a clock offset by `shift`, then sizes a 400 by 300 view at scale 1 over a backend
 * that only counts draws. `frames` is the one loop that moves the engine, and every wait helper
 * goes through it. Tests needing document internals reach the live `Document` through
 * `ViewInternals`, and `later` moves animation time by growing `shift`.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.bind.Actions;
import dev.calbevel.armaweave.bind.UiAction;
import dev.calbevel.armaweave.bind.UiWritable;
import dev.calbevel.armaweave.data.FindResult;
import dev.calbevel.armaweave.data.FormEntry;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.dom.Document;
import dev.calbevel.armaweave.embed.AppPage;
import dev.calbevel.armaweave.embed.ElementBox;
import dev.calbevel.armaweave.embed.FindOptions;
import dev.calbevel.armaweave.embed.Profile;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.embed.ViewClient;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.image.DecodedImage;
import dev.calbevel.armaweave.input.InputEvent;
import dev.calbevel.armaweave.page.PageExecutor;
import dev.calbevel.armaweave.print.PrintOptions;
import dev.calbevel.armaweave.print.PrintedPages;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.text.GlyphAtlas;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Views on an engine load, lay out, paint and take input, run headless with an inline page executor. */
class PageViewTest {
    /** Counts what the compositor hands a backend that draws nothing. */
    static final class Counting implements RasterBackend {
        /**
         * Bumped once per `draw` call; the other callbacks do nothing, so this is the only trace
         * the compositor leaves.
         */
        int draws;
        @Override public Mode mode() { return Mode.DIRECT; }
        @Override public boolean quads() { return true; }
        @Override public void begin(int width, int height, float scale) {}
        @Override public void glyphs(GlyphAtlas.Page page, int x, int y, int width, int height) {}
        @Override public void freeGlyphs(int page) {}
        @Override public void image(DecodedImage image) {}
        @Override public void draw(OpChunk ops, QuadBuffer quads, Place place) { draws++; }
        @Override public void end() {}
    }

    /// Added to the engine's clock, so a test can move animation time on.
    private final long[] shift = {0};
    /**
     * Fresh per test; `frames` must run on it for a load, layout or future of the view to
     * progress.
     */
    private Surfaces engine;
    private Counting backend;
    private View view;

    @BeforeEach
    void open() {
        // The clock lambda reads `shift[0]` on each call, so a change made by `later` is seen by
        // the next frame without rebuilding the engine.
        engine = new Surfaces(HostThread.current(), PageExecutor.inline(), () -> System.nanoTime() + shift[0]);
        backend = new Counting();
        // An offline profile and `ViewClient.NONE` give the view no host callbacks to wait on.
        view = engine.view("test", backend, Profile.offline(), ViewClient.NONE);
        // The 400 by 300 size at scale 1 is what the layout numbers below are measured against.
        view.resize(400f, 300f, 1f);
    }

    @AfterEach
    void close() {
        // Runs after every test so each view is closed before the next engine is built.
        view.close();
    }

    /** Runs frames until the condition holds; fails after ten seconds. */
    private void until(BooleanSupplier done) {
        frames(engine, done);
    }

    /** Runs the engine's frames until the condition holds; fails after ten seconds. */
    static void frames(Surfaces engine, BooleanSupplier done) {
        // The deadline is fixed once, before the first frame, so the ten seconds cover the whole
        // wait.
        long end = System.nanoTime() + 10_000_000_000L;
        // The condition is tested before any frame runs, so a condition already true costs no
        // frame.
        while (!done.getAsBoolean()) {
            assertTrue(System.nanoTime() < end, "timed out");
            // `beginFrame` comes before `prepare` on each turn; the short park between turns keeps
            // the loop from spinning while work completes.
            engine.beginFrame();
            engine.prepare();
            LockSupport.parkNanos(200_000);
        }
    }

    private <T> T await(CompletableFuture<T> f) {
        // `join` runs only after `isDone`, so it does not block; a future that failed throws here
        // and fails the test.
        until(f::isDone);
        return f.join();
    }

    private ElementBox shown(String id) {
        // A box with zero width counts as not yet laid out, so a box that appears before layout is
        // not returned early.
        until(() -> !view.loading() && view.elementBox(id) != null && view.elementBox(id).width() > 0);
        return view.elementBox(id);
    }

    private void click(String id) {
        ElementBox b = shown(id);
        // Pointing at the box centre keeps the hit inside it even when its edges fall between
        // pixels.
        float x = b.x() + b.width() / 2, y = b.y() + b.height() / 2;
        // The move comes first so hover state is set before the press, then button 0 is pressed
        // and released at the same point.
        view.input(InputEvent.Pointer.move(x, y));
        view.input(InputEvent.Pointer.press(x, y, 0));
        view.input(InputEvent.Pointer.release(x, y, 0));
    }

    @Test
    void htmlTextLaysOutAndComposites() {
        view.loadHtml("<title>Jobs</title><p id=a style='width:120px'>Hello world, wrapped over lines of text</p>",
            "about:blank");
        ElementBox a = shown("a");
        assertEquals(120f, a.width(), 0.5f);
        assertTrue(a.height() > 0);
        assertEquals("Jobs", await(view.documentTitle()));
        // Compositing is reached through the hosted surface, so the view is cast to its hosted
        // type here.
        HostedSurface s = ((HostedView) view).surface();
        until(() -> s.activeFrame() != null);
        // The test opens and closes the backend frame itself, as the engine's own frame loop
        // would.
        backend.begin(400, 300, 1f);
        s.composite();
        backend.end();
        assertTrue(backend.draws > 0);
    }

    @Test
    void dataUrlLoads() {
        view.navigate("data:text/html,<div id=d style='height:40px'>data page</div>");
        assertEquals(40f, shown("d").height(), 0.5f);
    }

    @Test
    void clickOnLinkNavigates() {
        view.loadHtml("<a id=l style='display:inline-block' href='data:text/html,<p id=next>next</p>'>go</a>",
            "about:blank");
        click("l");
        assertNotNull(shown("next"));
    }

    @Test
    void typingFillsTheFocusedInput() {
        Greeter model = new Greeter();
        // The `bind` attribute ties the input to the model's writable `name` field, which starts
        // as "Bob".
        view.show(AppPage.markup("form.html", "<input id=i bind=\"name\">", model));
        shown("i");
        // The view takes focus first, then the element, and the text event is sent only once a
        // focused element is reported.
        view.focus(true);
        view.focusElement("i", true);
        until(() -> view.focusedElement() != null);
        view.input(new InputEvent.Text("Ada"));
        until(() -> "Ada".equals(model.name));
    }

    @Test
    void findsTextInPage() {
        // The last paragraph holds "go go" twice: once starting inside "ago" and once as whole
        // words.
        view.loadHtml("<p>needle one</p><p>hay</p><p>needle two</p><p>ago go go</p>", "about:blank");
        until(() -> !view.loading());
        FindResult r = await(view.find("needle", FindOptions.DEFAULT));
        assertEquals(2, r.count());
        // The rejected "go go" inside "ago" overlaps the whole word after it.
        assertEquals(1, await(view.find("go go", FindOptions.builder().wholeWord(true).build())).count());
    }

    /** A model the app page binds. */
    public static final class Greeter {
        @UiWritable
        public String name = "Bob";
        public int saves;

        @UiAction
        public void save() { saves++; }
    }

    @Test
    void appPageShowsModelAndRunsActions() {
        Greeter model = new Greeter();
        // The template shows `name` through `{name}`, shows "saved" only while `saves` is
        // non-zero, and wires the button to the `save` action collected from the model.
        view.show(AppPage.builder("app.html", model)
            .html("<p id=g>Hello {name}</p><b if=\"saves\">saved</b><style></style><p id=n else>unsaved</p>"
                + "<button id=b onClick=\"save\">Save</button>")
            .actions(new Actions().from(model)).build());
        shown("g");
        assertNotNull(shown("n"), "a style element between if and else keeps the chain");
        // "Bob" appears once, inside `g`, so the count shows the model value was substituted.
        assertEquals(1, await(view.find("Bob", FindOptions.DEFAULT)).count());
        click("b");
        until(() -> model.saves == 1);
    }

    @Test
    void linesWrapAtSpacesUnlessNowrapAndBreakAtBr() {
        view.loadHtml("<p id=n style='width:50px;white-space:nowrap'>aaa bbb ccc</p>"
            + "<p id=w style='width:50px'>aaa bbb ccc</p><p id=b style='width:300px'>aaa<br>bbb</p>", "about:blank");
        // The nowrap paragraph stays on one line whatever its width, so its height is the unit
        // line height.
        float line = shown("n").height();
        // At 50px each word takes its own line, so the wrapping paragraph is three lines tall.
        assertEquals(3 * line, shown("w").height(), 0.5f);
        assertEquals(2 * line, shown("b").height(), 0.5f);
    }

    @Test
    void aPressOnAShownPopoverLeavesItOpen() {
        ViewInternals.loadLive(view, Page.Source.NONE, "<div id=p popover><b id=in>in</b></div>");
        until(() -> ViewInternals.document(view) != null && ViewInternals.document(view).getElementById("p") != null);
        Document d = ViewInternals.document(view);
        Element p = d.getElementById("p");
        // Shows the popover in the top layer before each light-dismiss check.
        d.topLayer().togglePopover(p, true, null);
        // As a press on its box or inside it reaches the live top layer.
        d.topLayer().lightDismiss(p);
        // A press on a descendant of the popover also leaves it showing.
        d.topLayer().lightDismiss(d.getElementById("in"));
        assertTrue(d.topLayer().showing(p));
        // A press on the body, outside the popover, closes it.
        d.topLayer().lightDismiss(d.body());
        assertFalse(d.topLayer().showing(p));
    }

    @Test
    void aFloatedContentsElementAddsNoLineBreaksToTheRenderedText() {
        ViewInternals.loadLive(view, Page.Source.NONE, "<p id=p>x<span style='display:contents;float:left'>y</span>z</p>");
        until(() -> ViewInternals.document(view) != null && ViewInternals.document(view).getElementById("p") != null);
        CompletableFuture<String> text = new CompletableFuture<>();
        ViewInternals.post(view, d -> text.complete(d.renderedText(d.getElementById("p"))));
        assertEquals("xyz", await(text), "display: contents makes no box, so its float blockifies nothing");
    }

    @Test
    void anAdoptedNodeKeepsItsCreatingDocumentApartFromItsHostData() {
        ViewInternals.loadLive(view, Page.Source.NONE, "<p>");
        until(() -> ViewInternals.document(view) != null);
        // `other` is a second document, so the text node starts out created by a document other
        // than `d`.
        Document d = ViewInternals.document(view), other = d.createHTMLDocument("t");
        dev.calbevel.armaweave.html.Text t = other.createTextNode("x");
        t.hostData("cache");
        d.adoptNode(t);
        // Adoption moves the node into `d` but `created()` still reports `other`, and setting host
        // data afterwards leaves that unchanged.
        assertEquals(other, t.created());
        t.hostData("later");
        assertEquals(other, t.created());
        assertEquals("later", t.hostData());
    }

    @Test
    void aContainerQueryFollowsItsContainersWidth() {
        // The container is 200px wide, which meets `min-width: 100px`, so `#q` takes 30px; the
        // `style()` query sits in the same sheet as well.
        view.loadHtml("<style>@container (min-width: 100px) { #q { width: 30px } }"
            + " @container style(--x: 1) { p { color: red } }</style><div style='container-type:inline-size;width:200px'>"
            + "<p id=q style='height:5px'></p></div>", "about:blank");
        // The wait ends only once the queried width has been applied, so reaching the end of the
        // loop is the assertion.
        until(() -> !view.loading() && view.elementBox("q") != null && view.elementBox("q").width() == 30f);
    }

    @Test
    void lineThatDoesNotFitBesideAFloatMovesBelowIt() {
        // The float takes 150 of the 200px, leaving 50px beside it, which is too narrow for the
        // 80px `t`.
        view.loadHtml("<div style='width:200px'><div style='float:left;width:150px;height:100px'></div>"
            + "<span id=t style='display:inline-block;width:80px;height:10px'></span>"
            + "<span id=u style='display:inline-block;width:40px;height:10px'></span></div>", "about:blank");
        ElementBox t = shown("t"), u = shown("u");
        // `t` moves below the float: 8px body margin plus the float's 100px height gives 108.
        assertEquals(108f, t.y(), 0.5f);
        // `u` at 40px fits on the same line after `t`, since 80 + 40 stays within 200.
        assertEquals(t.x() + 80f, u.x(), 0.5f);
        assertEquals(t.y(), u.y(), 0.5f);
    }

    @Test
    void absoluteBoxTakesItsInsetsOrItsStaticPosition() {
        view.loadHtml("<div style='position:relative;width:200px;height:100px'>"
            + "<div id=x style='position:absolute;right:10px;bottom:20px;width:30px;height:40px'></div>"
            + "<span id=s style='position:absolute'>s</span></div>", "about:blank");
        ElementBox x = shown("x"), s = shown("s");
        // With the container at (8, 8): left edge 8 + 200 - 10 right inset - 30 width = 168.
        assertEquals(8f + 200f - 10f - 30f, x.x(), 0.5f);
        // Top edge 8 + 100 - 20 bottom inset - 40 height = 48.
        assertEquals(8f + 100f - 20f - 40f, x.y(), 0.5f);
        // With no insets the span keeps its static position, the container's top-left corner at
        // (8, 8).
        assertEquals(8f, s.x(), 0.5f);
        assertEquals(8f, s.y(), 0.5f);
    }

    @Test
    void interCharacterJustifySpreadsOnlyAfterTheLastTab() {
        String box = "<i id=%s style='display:inline-block;width:10px;height:5px'></i>";
        // The first `%s` is a text prefix and the second the box id, so one template gives a plain
        // line and a line that starts with right-to-left letters.
        String p = "<p style='width:200px;white-space:pre-wrap;text-align:justify;text-justify:inter-character'>ab\tcd %sef"
            + box + " ghijklmnopqrstuvwxyzabcdefghijklmnop</p>";
        view.loadHtml(String.format(p, "", "s") + String.format(p, "\u05d0\u05d1 ", "t"), "about:blank");
        // Justification pushes the 10px box flush against the right edge: 8 + 200 - 10 = 198.
        assertEquals(8f + 200f - 10f, shown("s").x(), 0.5f);
        assertEquals(8f + 200f - 10f, shown("t").x(), 0.5f, "a bidi line too");
    }

    @Test
    void lineClampKeepsItsFirstLines() {
        view.loadHtml("<p id=one style='width:50px'>aaa</p><p id=c style='width:50px;display:-webkit-box;"
            + "-webkit-box-orient:vertical;-webkit-line-clamp:2;overflow:hidden'>aaa bbb ccc ddd</p>", "about:blank");
        // The clamped paragraph would wrap to four lines at 50px but keeps only two, twice the
        // height of the one-line paragraph.
        assertEquals(2 * shown("one").height(), shown("c").height(), 0.5f);
    }

    @Test
    void aTableWithAPixelWidthIsAsWideAsItsCaption() {
        view.loadHtml("<table id=t style='width:50px'><caption><span style='display:inline-block;width:120px'>"
            + "</span></caption><tr><td>a</td></tr></table>", "about:blank");
        // The 120px caption content is wider than the table's 50px, so the table grows to 120.
        assertEquals(120f, shown("t").width(), 0.5f);
    }

    @Test
    void printedPagesCountFromOneUnderARootCounterReset() {
        view.loadHtml("<html style='counter-reset: x'><style>@page { @top-center { content: 'page ' counter(page) } }"
            + "</style><p id=a>a</p></html>", "about:blank");
        shown("a");
        // Printing the page yields printed pages; only the first page is read below.
        PrintedPages doc = (PrintedPages) await(view.print(PrintOptions.builder().build()));
        List<String> texts = new ArrayList<>();
        // The margin box text appears as text in the hit boxes of the page parts' frames.
        for (var part : doc.list().get(0).parts())
            for (var h : part.frame().hits().boxes()) if (h.text() != null) texts.add(h.text());
        // The root's `counter-reset: x` must not reset the page counter, so the first page still
        // reads "page 1".
        assertTrue(texts.contains("page 1"), texts.toString());
    }

    @Test
    void columnsTakeTheFlowInTurn() {
        // 200px with no gap splits into two 100px columns, and the 100px of content is balanced
        // 50px per column.
        view.loadHtml("<div style='column-count:2;column-gap:0;width:200px'><p id=a style='margin:0;height:50px'>a</p>"
            + "<p id=b style='margin:0;height:50px'>b</p></div>", "about:blank");
        ElementBox a = shown("a"), b = shown("b");
        assertEquals(a.y(), b.y(), 0.5f);
        // `b` starts the second column, 100px to the right at the same top as `a`.
        assertEquals(a.x() + 100f, b.x(), 0.5f);
    }

    @Test
    void flexRowSharesFreeSpaceAndColumnStacks() {
        // The row has 520px less two 12px gaps, leaving 496px shared 1:2:1.
        view.loadHtml("<style>.row { display: flex; gap: 12px; align-items: center; width: 520px }"
            + " .row div { height: 50px }</style><div class=row><div id=a style='flex:1'></div>"
            + "<div id=b style='flex:2'></div><div id=c style='flex:1'></div></div>"
            + "<div style='display:flex;flex-direction:column'><p id=d style='margin:0;height:20px'></p>"
            + "<p id=e style='margin:0;height:20px'></p></div><div style='display:flex;height:100px'>"
            + "<div style='padding:10px 0'><svg id=p viewBox='0 0 2 1' style='height:50%'></svg></div></div>"
            + "<div style='float:left'><div id=m style='display:flex;"
            + "column-gap:10px'><p style='margin:0;width:20px'>m</p><p style='margin:0;width:20px'>m</p>"
            + "<p style='position:absolute'>m</p></div></div>", "about:blank");
        ElementBox d = shown("d"), a = view.elementBox("a"), b = view.elementBox("b"), c = view.elementBox("c");
        // 496 / 4 = 124 for each flex:1 item.
        assertEquals(124f, a.width(), 0.5f);
        // Twice 124 for the flex:2 item.
        assertEquals(248f, b.width(), 0.5f);
        assertEquals(124f, c.width(), 0.5f);
        // `b` starts after `a`'s 124px plus a 12px gap.
        assertEquals(a.x() + 136f, b.x(), 0.5f);
        // `c` starts after `b`'s 248px plus a 12px gap.
        assertEquals(b.x() + 260f, c.x(), 0.5f);
        assertEquals(a.y(), c.y(), 0.5f);
        // In the column flex `e` stacks directly under the 20px-tall `d`.
        assertEquals(d.y() + 20f, view.elementBox("e").y(), 0.5f);
        // The item stretches to 100px, its 10px top and bottom padding leave 80px, the svg's 50%
        // is 40px, and its 2:1 viewBox makes it 80px wide.
        assertEquals(80f, view.elementBox("p").width(), 0.5f, "twice half a stretched padded item's content height");
        // The float shrinks to two 20px items plus one 10px gap, 50px, since the absolute child
        // adds neither width nor a gap.
        assertEquals(50f, view.elementBox("m").width(), 0.5f, "an absolute item takes no gap in the min-content width");
    }

    @Test
    void gridPlacesAnItemOnALineNamedInARepeat() {
        view.loadHtml("<div style='display:grid;grid-template-columns:repeat(2, [Col] 50px)'>"
            + "<div id=g style='grid-column:Col 2;height:5px'></div></div>", "about:blank");
        // Each repeat puts a `Col` line before a 50px track, so `Col 2` is the second column's
        // start, 50px in from the body margin of 8.
        assertEquals(8f + 50f, shown("g").x(), 0.5f);
    }

    @Test
    void formEntriesOfAFormFoundByItsId() {
        // The unchecked checkbox `d` has no entry, the select reports its selected `o2`, and the
        // button adds an entry only when named as submitter.
        view.loadHtml("<form id=f><input name=t value=a><input type=checkbox name=c value=x checked>"
            + "<input type=checkbox name=d><select name=s><option>o1<option selected>o2</select>"
            + "<textarea name=ta>txt</textarea><button id=go name=b value=v>Go</button></form>", "about:blank");
        shown("go");
        List<FormEntry> plain = List.of(new FormEntry("t", "a", false), new FormEntry("c", "x", false),
            new FormEntry("s", "o2", false), new FormEntry("ta", "txt", false));
        assertEquals(plain, await(view.formEntries("f", null)));
        List<FormEntry> submitted = new ArrayList<>(plain);
        submitted.add(new FormEntry("b", "v", false));
        // Passing `go` as submitter appends the button's name and value after the controls.
        assertEquals(submitted, await(view.formEntries("f", "go")));
    }

    /** Moves the clock on by `seconds` and runs a few frames. */
    private void later(int seconds) {
        // A value in the shared array, so the clock lambda built in `open` reads the new offset.
        shift[0] += seconds * 1_000_000_000L;
        // Five frames let the clock jump reach computed style and layout before boxes are read;
        // none of them waits.
        for (int i = 0; i < 5; i++) {
            engine.beginFrame();
            engine.prepare();
        }
    }

    @Test
    void animationAndTransitionMoveWithTheClock() {
        // `#a` animates 0 to 1000px over 100s, hovering `#t` moves it from 10 to 1010px over 100s,
        // and `#d` moves the same way but only after a 100s delay.
        view.loadHtml("<style>@keyframes g { from { width: 0px } to { width: 1000px } }"
            + " #a { animation: g 100s linear; height: 10px }"
            + " #t { width: 10px; height: 10px; transition: width 100s linear } #t:hover { width: 1010px }"
            + " #d { width: 10px; height: 5px; transition: width 100s linear 100s } #t:hover #d { width: 1010px }</style>"
            + "<div id=a></div><div id=t><div id=d></div></div>", "about:blank");
        ElementBox t = shown("t");
        // The pointer rests inside `t`, which sets `:hover` for `t` and its child `d`.
        view.input(InputEvent.Pointer.move(t.x() + 2, t.y() + 2));
        // The wait ends once the transition has begun, so the clock jump below starts from a
        // running transition.
        until(() -> view.elementBox("t").width() > 10.5f);
        later(50);
        // Halfway through a linear 0 to 1000px run gives 500, within 20px.
        assertEquals(500f, view.elementBox("a").width(), 20f);
        // Halfway from 10 to 1010 gives 510.
        assertEquals(510f, view.elementBox("t").width(), 20f);
        // Still in its delay, the delayed transition keeps the old width.
        assertEquals(10f, view.elementBox("d").width(), 0.5f);
    }
}
