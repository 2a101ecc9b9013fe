/*
 * Parses a whole XML string in one forward scan, keeping its position in pos so that run can stop
 * when paused and later resume. Text is decoded into a pending buffer and only becomes a Text node
 * when flush runs, which happens before any tag, comment or the end of input. Open elements and
 * their namespace scopes live on two parallel stacks: startTag pushes onto both, and endTag pops
 * both and fires elementEnd for each element it closes. Children go to the innermost open element,
 * to its template content fragment, or to the document root when nothing is open. Errors are
 * collected as strings with a line number, and parsing never stops on them.
 */
package dev.calbevel.armaweave.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A small hand-written XML parser building the same {@link Element}/{@link Text}/
 * {@link Comment} node model the HTML {@link TreeBuilder} produces, driven by
 * tag nesting rather than the HTML insertion modes.
 *
 * <p>Decodes the XML entities ({@code &amp; &lt; &gt; &quot; &apos;}) and numeric
 * references; named HTML entities only when the doctype is an XHTML one.
 */
final class XmlParser {

    private final String s;
    private final List<String> errors;
    /**
     * Scan position. Everything before it has been consumed, and run resumes from here.
     */
    private int pos;
    private int line = 1;
    /**
     * Position up to which line has counted newlines; it only moves forward.
     */
    private int lineAt;
    /**
     * Synthetic root that receives top-level nodes and is returned by document().
     */
    private final Element doc = new Element("#document", Map.of(), 1);
    private final ArrayList<Element> open = new ArrayList<>();
    /**
     * Namespace prefix maps, one per open element, where the empty string "" stands for the
     * default namespace.
     */
    private final ArrayList<Map<String, String>> scopes = new ArrayList<>();
    /**
     * Text waiting for flush; textLine holds the line of its first character.
     */
    private final StringBuilder text = new StringBuilder();
    private int textLine;
    /**
     * Turned on by an XHTML DOCTYPE; from then on, decode also resolves named HTML entities.
     */
    private boolean xhtmlEntities;

    /**
     * When set, comments, processing instructions and CDATA sections become
     * real nodes instead of being dropped.
     */
    boolean keepNodes;

    /** Fired with each closed element, innermost first. */
    Consumer<Element> elementEnd;

    /** A {@code <script>} paused the parse — awaiting its completion stage. */
    boolean paused;

    /**
     * Set once the input runs out, and never cleared.
     */
    private boolean finished;

    XmlParser(String s, List<String> errors) {
        this.s = s;
        this.errors = errors;
    }

    /** 1-based line of {@code p}, counted forward from the last position asked for. */
    private int line(int p) {
        // Positions must be asked for in non-decreasing order; asking for an earlier position
        // returns the line of the furthest one counted. Example: with s = "a\nb", line(3) counts
        // the newline and gives 2.
        while (lineAt < p && lineAt < s.length()) {
            if (s.charAt(lineAt++) == '\n')
                line++;
        }
        return line;
    }

    private void error(String msg) {
        errors.add("line " + line(pos) + ": XML: " + msg);
    }

    /**
     * Performs a single run, so if a script pause is set during it, the returned tree is
     * incomplete.
     */
    Element parse() {
        run();
        return doc;
    }

    /** Did {@link #run()} reach the end of input — false while paused. */
    boolean finished() {
        return finished;
    }

    Element document() {
        return doc;
    }

    /**
     * Parses until paused or the input ends; can be called again to resume, since
     * the scan position lives in {@link #pos}.
     */
    void run() {
        int n = s.length();
        while (pos < n && !paused) {
            // Everything up to the next '<', or to the end of input, is character data.
            int lt = s.indexOf('<', pos);
            if (lt < 0)
                lt = n;
            if (lt > pos) {
                // The first chunk of a text run fixes its line.
                if (text.length() == 0)
                    textLine = line(pos);
                appendText(pos, lt);
                pos = lt;
                // Loops again rather than falling through, so paused and the end of input are
                // checked between chunks.
                continue;
            }
            if (s.startsWith("<!--", pos)) {
                int from = pos + 4;
                int end = s.indexOf("-->", from);
                if (keepNodes) {
                    flush();
                    int at = pos;
                    // An unterminated comment takes the rest of the input as its text; skipTo then
                    // reports the error and moves to the end.
                    Comment c = new Comment(s.substring(from, end < 0 ? n : end), line(at));
                    into(open.isEmpty() ? doc : open.get(open.size() - 1)).append(c);
                }
                skipTo("-->", 4, "unterminated comment");
            } else if (s.startsWith("<![CDATA[", pos)) {
                int end = s.indexOf("]]>", pos + 9);
                // CDATA becomes a node only inside an element; at top level it goes into the text
                // buffer instead.
                if (keepNodes && !open.isEmpty()) {
                    flush();
                    into(open.get(open.size() - 1))
                            .append(new CdataSection(s.substring(pos + 9, end < 0 ? n : end), line(pos)));
                    if (end < 0)
                        error("unterminated CDATA section");
                    pos = end < 0 ? n : end + 3;
                } else {
                    // Without a node to hold it, CDATA content merges into the surrounding text.
                    if (text.length() == 0)
                        textLine = line(pos);
                    if (end < 0) {
                        error("unterminated CDATA section");
                        text.append(s, pos + 9, n);
                        pos = n;
                    } else {
                        text.append(s, pos + 9, end);
                        pos = end + 3;
                    }
                }
            } else if (s.startsWith("<?", pos)) {
                int from = pos + 2;
                int end = s.indexOf("?>", from);
                String body = s.substring(from, end < 0 ? n : end);
                int sp = 0;
                while (sp < body.length() && !Character.isWhitespace(body.charAt(sp)))
                    sp++;
                String target = body.substring(0, sp);
                // The xml target counts as the declaration only at the very start of the input.
                // Neither the declaration nor a processing instruction with an empty target is
                // kept as a node.
                boolean decl = target.equalsIgnoreCase("xml") && from == 2;
                if (keepNodes && !decl && !target.isEmpty()) {
                    flush();
                    int at = pos;
                    // Example: <?pi  a b?> gives target pi and data "a b".
                    String data = body.substring(sp).stripLeading();
                    into(open.isEmpty() ? doc : open.get(open.size() - 1))
                            .append(new ProcessingInstruction(target, data, line(at)));
                }
                skipTo("?>", 2, "unterminated processing instruction");
            } else if (s.startsWith("<!", pos)) {
                // Covers DOCTYPE and any other <! declaration that is neither a comment nor CDATA.
                doctype();
            } else if (s.startsWith("</", pos))
                endTag();
            else
                startTag();
        }
        // End handling runs once: pending text is flushed, and only the innermost element still
        // open is reported.
        if (pos >= n && !finished) {
            finished = true;
            flush();
            if (!open.isEmpty())
                error("unclosed element " + open.get(open.size() - 1).tag());
        }
    }

    private void ended(Element e) {
        if (elementEnd != null)
            elementEnd.accept(e);
    }

    private void skipTo(String end, int from, String msg) {
        // The from offset skips the opening marker, so <!--> is not closed by its own dashes.
        int e = s.indexOf(end, pos + from);
        if (e < 0) {
            error(msg);
            pos = s.length();
        } else {
            pos = e + end.length();
        }
    }

    /**
     * Skips a {@code <!…>} declaration including a bracketed internal subset and
     * quoted literals, so a {@code >} inside them never ends it early. An XHTML
     * {@code DOCTYPE} turns on named HTML entities.
     */
    private void doctype() {
        // depth counts the [ and ] of an internal subset, and quote holds the open quote
        // character, so a > inside either is skipped.
        int depth = 0;
        char quote = 0;
        for (int i = pos; i < s.length(); i++) {
            char c = s.charAt(i);
            if (quote != 0) {
                if (c == quote)
                    quote = 0;
            } else if (c == '"' || c == '\'') {
                quote = c;
            } else if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth <= 0) {
                // The XHTML public id counts only if it lies inside this same declaration, before
                // its closing >.
                int xh = s.indexOf("-//W3C//DTD XHTML", pos);
                if (s.startsWith("<!DOCTYPE", pos) && xh >= 0 && xh < i)
                    xhtmlEntities = true;
                pos = i + 1;
                return;
            }
        }
        error("unterminated declaration");
        pos = s.length();
    }

    private static boolean nameChar(char c) {
        // Whitespace and control characters, all of which are at or below space, end a name, as do
        // the markup characters listed.
        return c > ' ' && c != '/' && c != '>' && c != '=' && c != '<' && c != '"' && c != '\'';
    }

    private void startTag() {
        int start = pos++;
        int startLine = line(start);
        int n = s.length();
        int ns = pos;
        while (pos < n && nameChar(s.charAt(pos)))
            pos++;
        // Example: in "a < b" the '<' has no name after it, so it is kept as literal text and
        // scanning resumes just after it.
        if (pos == ns) {
            error("'<' not followed by a name");
            if (text.length() == 0)
                textLine = line(start);
            text.append('<');
            return;
        }
        // Pending text belongs before this element, so it is flushed first.
        flush();
        String qname = s.substring(ns, pos);
        Map<String, String> attrs = new LinkedHashMap<>();
        boolean selfClose = false;
        while (pos < n) {
            while (pos < n && s.charAt(pos) <= ' ')
                pos++;
            if (pos >= n)
                break;
            char c = s.charAt(pos);
            if (c == '>') {
                pos++;
                break;
            }
            // A '/' that is not followed by '>' is skipped.
            if (c == '/') {
                pos++;
                if (pos < n && s.charAt(pos) == '>') {
                    pos++;
                    selfClose = true;
                    break;
                }
                continue;
            }
            int as = pos;
            while (pos < n && nameChar(s.charAt(pos)))
                pos++;
            // A character that cannot start a name, such as a stray quote, is skipped one at a
            // time.
            if (pos == as) {
                pos++;
                continue;
            }
            String an = s.substring(as, pos);
            while (pos < n && s.charAt(pos) <= ' ')
                pos++;
            String value = "";
            if (pos < n && s.charAt(pos) == '=') {
                pos++;
                while (pos < n && s.charAt(pos) <= ' ')
                    pos++;
                if (pos < n && (s.charAt(pos) == '"' || s.charAt(pos) == '\'')) {
                    char q = s.charAt(pos++);
                    int ve = s.indexOf(q, pos);
                    if (ve < 0) {
                        error("unterminated attribute value");
                        ve = n;
                    }
                    value = decode(pos, ve, true);
                    // Moves past the closing quote, or to the end of input if the value is
                    // unterminated.
                    pos = Math.min(n, ve + 1);
                } else {
                    error("attribute value without quotes");
                    int vs = pos;
                    while (pos < n && s.charAt(pos) > ' ' && s.charAt(pos) != '>')
                        pos++;
                    value = decode(vs, pos, true);
                }
            } else {
                // The attribute still gets the empty value "".
                error("attribute without a value");
            }
            // When an attribute is duplicated, the first value wins.
            if (attrs.containsKey(an)) {
                error("duplicate attribute " + an);
            } else {
                attrs.put(an, value);
            }
        }
        // The scope is inherited from the parent and copied only when this element declares xmlns
        // attributes, so elements without declarations share their parent's map.
        Map<String, String> scope = scopes.isEmpty() ? Map.<String, String>of() : scopes.get(scopes.size() - 1);
        boolean copied = false;
        for (Map.Entry<String, String> entry : attrs.entrySet()) {
            String k = entry.getKey();
            if (!k.equals("xmlns") && !k.startsWith("xmlns:"))
                continue;
            if (!copied)
                scope = new HashMap<>(scope);
            copied = true;
            // A plain xmlns maps the empty prefix, and xmlns:x maps the prefix x.
            scope.put(k.equals("xmlns") ? "" : k.substring(6), entry.getValue());
        }
        int colon = qname.indexOf(':');
        String prefix = colon < 0 ? "" : qname.substring(0, colon);
        String local = colon < 0 ? qname : qname.substring(colon + 1);
        String uri = scope.get(prefix);
        String space = uri == null || uri.equals(XHTML) ? "html"
                : uri.equals(SVG) ? "svg" : uri.equals(MATH) ? "mathml" : "html";
        Element e = new Element(uri == null ? qname : local, attrs, startLine);
        e.setNamespace(space);
        e.setNamespaceUri(uri == null ? "" : uri);
        // A prefix is recorded only when it resolved to a URI.
        if (uri != null && colon >= 0)
            e.setPrefix(prefix);
        Element parent = into(open.isEmpty() ? doc : open.get(open.size() - 1));
        parent.append(e);
        // Template contents — only the HTML namespace's <template>,
        // so an <svg:template> stays an ordinary element.
        if (templateContents && space.equals("html") && e.tag().equals("template"))
            e.content(new Element("#fragment", Map.of(), e.line()));
        if (!selfClose) {
            open.add(e);
            scopes.add(scope);
        } else {
            // A self-closed element is never pushed, so it is reported as ended at once.
            ended(e);
        }
    }

    private void endTag() {
        flush();
        int ns = pos + 2;
        int p = ns;
        while (p < s.length() && nameChar(s.charAt(p)))
            p++;
        String name = s.substring(ns, p);
        int gt = s.indexOf('>', p);
        // Anything between the name and '>' is ignored; without a '>', the rest of the input is
        // consumed.
        pos = gt < 0 ? s.length() : gt + 1;
        // The search starts from the innermost element, and a match deeper down closes everything
        // above it, each reported innermost first. Example: with a, b and c open, </a> closes c, b
        // and then a, with one error.
        for (int i = open.size() - 1; i >= 0; i--) {
            Element e = open.get(i);
            if (matches(e, name)) {
                if (i != open.size() - 1)
                    error("end tag " + name + " closes unclosed elements");
                while (open.size() > i) {
                    Element closed = open.remove(open.size() - 1);
                    scopes.remove(scopes.size() - 1);
                    ended(closed);
                }
                return;
            }
        }
        // An unmatched end tag is dropped and nothing is closed.
        error("end tag " + name + " has no start tag");
    }

    /** A close tag closes an element if the names agree raw or on the local part. */
    private static boolean matches(Element e, String qname) {
        if (e.tag().equals(qname))
            return true;
        int c = qname.indexOf(':');
        // Example: </svg:rect> closes an element whose tag is rect.
        return c >= 0 && e.tag().equals(qname.substring(c + 1));
    }

    /**
     * When set, each HTML-namespace template gets a content fragment, and into then routes the
     * template's children there.
     */
    boolean templateContents = true;

    private static final String XHTML = "http://www.w3.org/1999/xhtml";

    private static final String SVG = "http://www.w3.org/2000/svg";

    private static final String MATH = "http://www.w3.org/1998/Math/MathML";

    /** Where children of {@code parent} go — a {@code <template>}'s content fragment when one exists. */
    private Element into(Element parent) {
        // The tag and namespace checks make an svg template that has content still act as an
        // ordinary parent.
        return parent.content() != null && parent.namespace().equals("html") && parent.tag().equals("template")
                ? parent.content() : parent;
    }

    private void flush() {
        if (text.length() == 0)
            return;
        Element parent = into(open.isEmpty() ? doc : open.get(open.size() - 1));
        // Whitespace-only text outside any element is dropped; any other text, including text at
        // top level, becomes a node.
        if (open.isEmpty() && text.toString().isBlank()) {
        } else {
            parent.append(new Text(text.toString(), textLine));
        }
        text.setLength(0);
    }

    /** Decodes character data in [from,to) into the pending text. */
    private void appendText(int from, int to) {
        text.append(decode(from, to, false));
    }

    /**
     * Decodes entity references in [from,to); in attribute values TAB, CR and LF
     * also become spaces. Without a '&amp;' the slice is taken as is.
     */
    private String decode(int from, int to, boolean attr) {
        // Fast path: with no '&' within [from,to), only attribute whitespace needs changing.
        if (s.indexOf('&', from) < 0 || s.indexOf('&', from) >= to) {
            String raw = s.substring(from, to);
            return attr ? normalize(raw) : raw;
        }
        StringBuilder out = new StringBuilder(to - from);
        int i = from;
        while (i < to) {
            char c = s.charAt(i);
            if (c == '&') {
                int semi = s.indexOf(';', i);
                // A reference needs a ';' inside the slice within 12 characters of the '&', so
                // names of up to 11 characters are tried.
                if (semi > i && semi < to && semi - i <= 12) {
                    String name = s.substring(i + 1, semi);
                    String resolved = switch (name) {
                        case "amp" -> "&";
                        case "lt" -> "<";
                        case "gt" -> ">";
                        case "quot" -> "\"";
                        case "apos" -> "'";
                        // Example: #x41 gives A. Any name other than the five XML ones resolves
                        // only after an XHTML DOCTYPE has been seen.
                        default -> name.startsWith("#") ? numeric(name)
                                : xhtmlEntities ? Entities.get(name) : null;
                    };
                    if (resolved != null) {
                        out.append(resolved);
                        i = semi + 1;
                        continue;
                    }
                }
                // Point the error at the reference, then restore the scan position.
                int saved = pos;
                pos = i;
                error("unknown entity reference");
                pos = saved;
            }
            // An unresolved '&' is kept literally, and scanning goes on from the next character.
            out.append(attr && (c == '\n' || c == '\t' || c == '\r') ? ' ' : c);
            i++;
        }
        return out.toString();
    }

    private static String normalize(String raw) {
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            // Copies the string only when something needs replacing.
            if (c == '\n' || c == '\t' || c == '\r')
                return raw.replace('\n', ' ').replace('\t', ' ').replace('\r', ' ');
        }
        return raw;
    }

    private static String numeric(String name) {
        if (name.length() < 2 || name.charAt(0) != '#')
            return null;
        try {
            // Only a lowercase x selects hex, so &#X41; fails to parse and counts as unknown.
            boolean hex = name.charAt(1) == 'x';
            int code = Integer.parseInt(name.substring(hex ? 2 : 1), hex ? 16 : 10);
            // Zero, values above U+10FFFF and surrogates become U+FFFD; a number too large for int
            // throws and counts as unknown.
            if (code <= 0 || code > 0x10FFFF || (code >= 0xD800 && code <= 0xDFFF))
                return "\uFFFD";
            return new String(Character.toChars(code));
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
