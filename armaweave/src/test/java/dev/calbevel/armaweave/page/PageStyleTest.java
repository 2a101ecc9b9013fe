/*
 * Parses small HTML pages and computes element styles through the engine's cascade, checking
 * specificity, inline style, layers, !important, inheritance, em lengths, writing modes and colour
 * functions. Style is computed by walking from an element up to the root and recomputing each
 * ancestor's style as the parent style. Further tests check selector matching and specificity on
 * the parsed tree, rejection of malformed selector text, and matching of a ::part selector against
 * hand-built Selectable records.
 */
package dev.calbevel.armaweave.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Media;
import dev.calbevel.armaweave.css.Selectable;
import dev.calbevel.armaweave.css.Selector;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;

/** A parsed page styled through the engine's own cascade. */
class PageStyleTest {

    @Test
    void parsedPageIsStyledBySelectorsCascadeAndInheritance() {
        Page page = Page.parse("""
                <!doctype html><html><head><style>
                p { color: red; margin-top: 1em }
                div > p { color: green }
                #a.big { color: blue }
                .big { font-size: 20px }
                p:nth-child(2) { font-weight: bold }
                @media (min-width: 10000px) { p { color: yellow } }
                </style></head><body><div class="big">
                <p id="a" class="big">x</p><p style="color: rgb(1, 2, 3)">y</p><span>z</span>
                </div><aside style="writing-mode: vertical-rl; width: 10px; height: 30px"></aside></body></html>""");
        List<Element> ps = new ArrayList<>();
        // collect walks depth-first in document order, so ps.get(0) is p#a and ps.get(1) is the
        // styled second p.
        collect(page.root(), "p", ps);
        Element span = page.root().find("span");

        Style a = style(page, ps.get(0)), b = style(page, ps.get(1)), s = style(page, span);
        // Colours are packed ARGB; #a.big has specificity (1,1,0), which beats (0,0,2) for div > p
        // and (0,0,1) for p.
        assertEquals(0xFF0000FF, a.color, "#a.big outranks div > p and p");
        assertEquals(0xFF010203, b.color, "the style attribute outranks the sheet");
        assertEquals(20f, b.fontSize, "font-size inherits from div.big");
        // margin-top is 1em on an element whose font-size is 20px, so it resolves to 1 × 20 = 20.
        assertEquals(20f, b.margin[0].resolve(0), "1em resolves against the inherited font size");
        // The second p is the second child of the div, so p:nth-child(2) makes it bold, while the
        // first keeps the normal 400.
        assertEquals(700, b.fontWeight);
        assertEquals(400, a.fontWeight);
        assertEquals(Display.BLOCK, a.display);
        assertEquals(Display.INLINE, s.display);
        // No colour rule matches the span or the div, so it gets the initial opaque black.
        assertEquals(0xFF000000, s.color, "span inherits the initial colour, not p's");
        Style v = style(page, page.root().find("aside"));
        assertEquals(0, a.flow);
        assertEquals(1, v.flow, "vertical-rl lays out in the first turn");
        // In the turned flow the logical block size is taken from the physical width, 10px, not
        // the 30px height.
        assertEquals(10f, v.logical(v.flow).height.resolve(0), "the turned view's block size is the width");
    }

    @Test
    void cascadeOrdersLayersImportanceAndInlineStyle() {
        Page page = Page.parse("""
                <style>
                @layer base, theme;
                @layer theme { p { color: red !important; margin-left: 3px } }
                @layer base { p { color: blue !important; margin-left: 1px } }
                p { color: green; margin-left: 2px; padding-left: 4px !important }
                </style><p style="color: yellow; padding-left: 9px">t</p>""");
        Style p = style(page, page.root().find("p"));
        // Important declarations reverse layer order, so base's blue beats theme's red; normal
        // inline yellow cannot beat either.
        assertEquals(0xFF0000FF, p.color, "among important rules the earlier layer wins, over inline normal");
        // For normal rules, unlayered 2px wins over layered 1px and 3px.
        assertEquals(2f, p.margin[3].resolve(0), "among normal rules unlayered style beats every layer");
        assertEquals(4f, p.padding[3].resolve(0), "an important author rule beats a normal inline one");
    }

    @Test
    void mixedAndRelativeColoursResolve() {
        Page page = Page.parse("<p style='color: color-mix(in srgb, hsl(240 100% 50%), red)'>a</p>"
                + "<p style='color: color(from rgb(51 102 153) srgb r g b)'>b</p>");
        List<Element> ps = new ArrayList<>();
        collect(page.root(), "p", ps);
        // hsl(240 100% 50%) is pure blue; mixed evenly with red, the red byte is 255 / 2 ≈ 0x80,
        // allowed to differ by 1.
        assertEquals(0x80, style(page, ps.get(0)).color >> 16 & 0xFF, 1, "the percentages inside hsl() are no mix weight");
        // 51, 102 and 153 are 0x33, 0x66 and 0x99, so channels passed through unchanged give
        // 0xFF336699.
        assertEquals(0xFF336699, style(page, ps.get(1)).color, "relative sRGB channels keep their value");
    }

    @Test
    void aFloatedWebkitInlineBoxIsBlockLevel() {
        Page page = Page.parse("<span style='display: -webkit-inline-box; float: left'>x</span>");
        // Floating blockifies the inline box, so the display becomes the block-level FLEX.
        assertEquals(Display.FLEX, style(page, page.root().find("span")).display);
    }

    @Test
    void selectorsMatchStructureAndRejectInvalidText() {
        Page page = Page.parse("<ul><li>1</li><li class=x>2</li><li>3</li></ul>");
        List<Element> li = new ArrayList<>();
        collect(page.root(), "li", li);
        MarkupNode second = markup(li.get(1)), third = markup(li.get(2));
        // The third li follows li.x, is the last child, and its parent is a ul.
        assertTrue(Selector.parse("ul > li.x + li:last-child").matches(third));
        // The third li is at an odd position, so :not(:nth-child(odd)) fails.
        assertFalse(Selector.parse("li:not(:nth-child(odd))").matches(third));
        assertTrue(Selector.parse("ul:has(> .x) li:nth-child(2 of li)").matches(second));
        // :is() takes the specificity of its most specific argument, here #i.
        assertEquals(Selector.parse("#i").specificity(), Selector.parse(":is(#i, p)").specificity());
        assertEquals(Selector.parse("slot[name=a] span::before").specificity(),
                Selector.parse("slot[name=a]::slotted(span)").specificity(), "the slot's compound counts once");
        // Each string is malformed and must make parseList throw IllegalArgumentException.
        for (String bad : new String[] {"li >", "li[", ":nth-child(x)", "::nope", "a,,b"}) {
            assertThrowsIllegal(bad);
        }
    }

    @Test
    void aPartFollowedByAStateMatchesOnlyInThatState() {
        Object shadow = new Object();
        // The host owns a shadow root; the spans below are placed in that root's tree scope, which
        // lets ::part reach them.
        El host = new El("x-foo", null, null, shadow, null, false);
        Selector sel = Selector.parse("x-foo::part(label):hover");
        // The same part-labelled span matches only when its hover state is true.
        assertFalse(sel.matches(new El("span", "label", host, null, shadow, false)));
        assertTrue(sel.matches(new El("span", "label", host, null, shadow, true)));
    }

    /**
     * A hand-built Selectable whose id and classes are always absent; only the part attribute and
     * the hover state vary.
     */
    private record El(String tag, String part, Selectable parentSelectable, Object shadowRoot, Object treeScope,
            boolean hover) implements Selectable {
        public String id() { return null; }
        public boolean hasClass(String name) { return false; }
        public String attr(String name) { return name.equals("part") ? part : null; }
        public boolean state(String name) { return hover && name.equals("hover"); }
    }

    /**
     * Returns on IllegalArgumentException and fails if the text parses; any other exception
     * propagates.
     */
    private static void assertThrowsIllegal(String text) {
        try {
            Selector.parseList(text);
        } catch (IllegalArgumentException expected) {
            return;
        }
        throw new AssertionError("accepted " + text);
    }

    private static Style style(Page page, Element e) {
        Element p = e.parent();
        // Recursion stops at an element whose parent is missing or is a "#" node such as the
        // document, which then has no parent style.
        Style parent = p == null || p.tag().startsWith("#") ? null : style(page, p);
        return Style.compute(markup(e), parent, page.sheet(), e.attr("style"), Media.State.DEFAULT);
    }

    /**
     * Builds the MarkupNode chain that selectors match against, mirroring the element's ancestors
     * up to the same "#" boundary.
     */
    private static MarkupNode markup(Element e) {
        Element p = e.parent();
        return new MarkupNode(e, p == null || p.tag().startsWith("#") ? null : markup(p));
    }

    private static void collect(Element e, String tag, List<Element> out) {
        for (Node n : e.children()) {
            if (n instanceof Element k) {
                if (k.tag().equals(tag)) out.add(k);
                collect(k, tag, out);
            }
        }
    }
}
