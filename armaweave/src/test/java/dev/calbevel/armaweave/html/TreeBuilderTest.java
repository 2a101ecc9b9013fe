/*
 * Checks how markup becomes a node tree: implied and misnested tags, tables, foreign content,
 * templates, fragments parsed in a context element, and a parse session that pauses at a classic
 * script. `shape` flattens a node into nested tags with text in quotes, so one string assertion
 * checks a whole subtree.
 */
package dev.calbevel.armaweave.html;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import org.junit.jupiter.api.Test;

class TreeBuilderTest {

    /** The tree as nested tags, with text in quotes. */
    private static String shape(Node n) {
        // Text is quoted so that it cannot be mistaken for a tag name in the flattened string.
        if (n instanceof Text t) return '"' + t.text() + '"';
        if (!(n instanceof Element e)) return "";
        // Elements outside the html namespace get a prefix, so an svg element prints as "svg:svg".
        StringBuilder out = new StringBuilder(e.namespace().equals("html") ? "" : e.namespace() + ":").append(e.tag());
        // A template's children live in its `content`, so that is walked when present instead of
        // the element itself.
        List<Node> kids = (e.content() != null ? e.content() : e).children();
        if (!kids.isEmpty()) {
            out.append('(');
            for (Node k : kids) out.append(shape(k)).append(' ');
            // Drops the space left after the last child before the closing parenthesis.
            out.setLength(out.length() - 1);
            out.append(')');
        }
        return out.toString();
    }

    private static String body(String html) {
        return shape(HtmlParser.parse(html).find("body"));
    }

    @Test
    void buildsImpliedMisnestedTableAndForeignContent() {
        // With a doctype the mode is no-quirks; without one, as on the next line, it is quirks.
        Element doc = HtmlParser.parse("<!DOCTYPE html>\n<html>\n<title>T</title><p>a<p>b");
        assertEquals("html(head(title(\"T\")) body(p(\"a\") p(\"b\")))", shape(doc.find("html")));
        assertEquals(DocumentMode.NO_QUIRKS, doc.documentMode());
        assertEquals(DocumentMode.QUIRKS, HtmlParser.parse("<p>x").documentMode());
        assertEquals("body(p(b(\"1\" i(\"2\")) i(\"3\")))", body("<p><b>1<i>2</b>3</i>"));
        // Text that stray inside the table is moved out in front of it as "ab".
        assertEquals("body(\"ab\" table(tbody(tr(td(\"c\")))))", body("<table>a<tr><td>c</td>b</table>"));
        // The newline straight after `<textarea>` is dropped, so its text is just "x".
        assertEquals("body(ul(li(\"a\") li(\"b\")) textarea(\"x\"))", body("<ul><li>a<li>b</ul><textarea>\nx</textarea>"));
        assertEquals("body(svg:svg(svg:foreignObject(p(\"x\")) svg:linearGradient) p)",
                body("<svg><foreignObject><p>x</p></foreignObject><lineargradient/></svg><p>"));
        Element svg = HtmlParser.parse("<svg viewbox='0 0 1 1'>").find("svg");
        // The lower-case attribute read back under the svg spelling `viewBox`.
        assertEquals("0 0 1 1", svg.attr("viewBox"));
        assertEquals("head(template(tr(td(\"c\"))))",
                shape(HtmlParser.parse("<template><tr><td>c</td></tr></template>").find("head")));
        assertEquals("head(template(tr \"ab\"))",
                shape(HtmlParser.parse("<template><tr>a<!---->b</template>").find("head")));
    }

    @Test
    void parsesFragmentsInTheirContext() {
        // In a div context the `td` tag has no effect, leaving text "a" and the `b` element as the
        // two nodes.
        List<Node> nodes = HtmlParser.fragment(new Element("div", Map.of(), 1), "<td>a</td><b>x", false);
        assertEquals(2, nodes.size());
        assertEquals("\"a\"", shape(nodes.get(0)));
        List<Node> raw = HtmlParser.fragment(new Element("textarea", Map.of(), 1), "<b>x</b>", false);
        // In a textarea context the markup stays as literal text.
        assertEquals("\"<b>x</b>\"", shape(raw.get(0)));
    }

    @Test
    void pausesAtAClassicScriptAndTakesWhatItWrites() {
        CompletableFuture<Void> running = new CompletableFuture<>();
        List<ScriptRef> classic = new ArrayList<>();
        List<Runnable> tasks = new ArrayList<>();
        ParseSession[] session = {null};
        ScriptHook hook = new ScriptHook() {
            @Override public CompletionStage<Void> classic(ScriptRef ref) {
                classic.add(ref);
                // The write made while the script runs must be accepted and lands right after the
                // script.
                assertTrue(session[0].write("<i>w</i>"));
                // The future is left incomplete, so the session stays paused until the test
                // completes it.
                return running;
            }
            @Override public void deferred(ScriptRef ref) { }
            @Override public void parsingEnded(ParseSession s) { }
        };
        // Resumption is handed to the `tasks` list instead of running inline, so the test decides
        // when parsing continues.
        session[0] = new ParseSession("<p>a</p><script>go()</script><p>b</p>", new ArrayList<>(), hook, true,
                tasks::add);
        session[0].start();
        assertEquals("go()", classic.get(0).text());
        assertTrue(session[0].paused());
        assertFalse(session[0].closed());
        // A write while paused is also accepted and is placed before the rest of the input.
        assertTrue(session[0].write("<u>"));
        running.complete(null);
        // Completing the script queues one task; running it resumes and finishes parsing.
        tasks.remove(0).run();
        assertTrue(session[0].closed());
        assertEquals("body(p(\"a\") script(\"go()\") i(\"w\") u(p(\"b\")))", shape(session[0].document().find("body")));
        // Once closed, further writes are refused.
        assertFalse(session[0].write("late"));
    }
}
