/*
 * Serializes a node tree to markup through mutual recursion between write and writeChildren. The
 * constructor flags fix the mode: HTML versus XML rules, whether noscript text is emitted raw, and
 * which shadow roots appear. write dispatches on node type; an element emits its start tag and
 * escaped attributes, then writeChildren. writeChildren first emits any declarative shadow-root
 * template, then the template content or ordinary children. In XML mode, childless elements
 * self-close and namespace declarations are added where the namespace changes.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.CdataSection;
import dev.calbevel.armaweave.html.Comment;
import dev.calbevel.armaweave.html.DocumentType;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.ProcessingInstruction;
import dev.calbevel.armaweave.html.Text;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** HTML and XML serialization of a node tree. */
final class HtmlWriter {
    private final boolean htmlDoc;
    private final boolean scripting;
    private final boolean serializeShadow;
    private final List<Element> serializeRoots;

    HtmlWriter(boolean htmlDoc, boolean scripting, boolean serializeShadow, List<Element> serializeRoots) {
        this.htmlDoc = htmlDoc;
        this.scripting = scripting;
        this.serializeShadow = serializeShadow;
        this.serializeRoots = serializeRoots;
    }

    private static final Set<String> VOID =
            Set.of("area", "base", "basefont", "bgsound", "br", "col", "embed", "frame", "hr", "img", "input", "keygen",
                    "link", "meta", "param", "source", "track", "wbr");
    private static final Set<String> RAW =
            Set.of("style", "script", "xmp", "iframe", "noembed", "noframes", "plaintext");

    private void writeShadow(StringBuilder out, Element host) {
        Element shadow = host.shadowRoot();
        // && binds tighter than ||, so a shadow root is emitted when it is serializable and
        // serializeShadow is set, or whenever it is listed in serializeRoots.
        if (shadow == null || !(serializeShadow && shadow.serializable() || serializeRoots.contains(shadow))) {
            return;
        }
        out.append("<template shadowrootmode=\"").append(shadow.closedShadow() ? "closed" : "open").append('"');
        if (shadow.delegatesFocus()) {
            out.append(" shadowrootdelegatesfocus=\"\"");
        }
        if (shadow.clonable()) {
            out.append(" shadowrootclonable=\"\"");
        }
        if (shadow.serializable()) {
            out.append(" shadowrootserializable=\"\"");
        }
        out.append('>');
        for (Node k : shadow.children()) {
            write(out, k);
        }
        out.append("</template>");
    }

    void writeChildren(StringBuilder out, Element e) {
        writeShadow(out, e);
        // A non-shadow HTML template writes its content fragment instead of its own children; a
        // null content writes nothing.
        Element from = e.tag().equals("template") && e.namespace().equals("html") && !e.isShadowRoot() ? e.content() : e;
        if (from != null) {
            for (Node k : from.children()) {
                write(out, k);
            }
        }
    }

    void write(StringBuilder out, Node n) {
        if (n instanceof Comment c) {
            out.append("<!--").append(c.data()).append("-->");
        } else if (n instanceof ProcessingInstruction pi) {
            // HTML serializes a PI without the closing '?'.
            out.append("<?").append(pi.target());
            // In HTML mode a space is always written even for empty data ("<?t >"); XML writes
            // "<?t?>" for empty data and "<?t d?>" otherwise.
            if (htmlDoc) {
                out.append(' ').append(pi.data()).append('>');
            } else {
                out.append(pi.data().isEmpty() ? "" : " " + pi.data()).append("?>");
            }
        } else if (n instanceof CdataSection cd && !htmlDoc) {
            out.append("<![CDATA[").append(cd.text()).append("]]>");
        } else if (n instanceof DocumentType t) {
            out.append("<!DOCTYPE ").append(t.name());
            // HTML doctypes carry only the name. In XML, a public id writes both ids, even when
            // the system id is empty.
            if (!htmlDoc && !t.publicId().isEmpty()) {
                out.append(" PUBLIC \"").append(t.publicId()).append("\" \"").append(t.systemId()).append('"');
            } else if (!htmlDoc && !t.systemId().isEmpty()) {
                out.append(" SYSTEM \"").append(t.systemId()).append('"');
            }
            out.append('>');
        } else if (n instanceof Text t) {
            // <style>/<script> contents serialize verbatim.
            Element p = t.parent();
            // Text is raw only in HTML documents, under an HTML-namespace parent that is in RAW
            // or, with scripting on, is noscript.
            boolean raw = htmlDoc && p != null && p.namespace().equals("html")
                    && (RAW.contains(p.tag()) || (scripting && p.tag().equals("noscript")));
            // In XML mode the no-break space is turned back into the literal character, since
            // &nbsp; is not a predefined XML entity. A literal "&nbsp;" in the text was already
            // escaped to "&amp;nbsp;", so it is unaffected.
            out.append(raw ? t.text() : (htmlDoc ? escape(t.text(), false)
                    : escape(t.text(), false).replace("&nbsp;", "\u00a0")));
        } else {
            Element e = (Element) n;
            // Tags starting with '#' are containers without markup of their own; only their
            // children are written.
            if (e.tag().startsWith("#")) {
                writeChildren(out, e); // document / fragment root
                return;
            }
            out.append('<').append(e.qualifiedName());
            if (!htmlDoc) {
                writeNamespace(out, e);
            }
            for (Map.Entry<String, String> a : e.attrs().entrySet()) {
                out.append(' ').append(a.getKey()).append("=\"").append(htmlDoc ? escape(a.getValue(), true)
                        : escape(a.getValue(), true).replace("&nbsp;", "\u00a0")).append('"');
            }
            // XML self-closes any childless element, HTML-namespace ones included.
            if (!htmlDoc && e.children().isEmpty()) {
                out.append("/>");
                return;
            }
            out.append('>');
            // HTML void elements have no end tag.
            if (htmlDoc && e.namespace().equals("html") && VOID.contains(e.tag())) {
                return;
            }
            writeChildren(out, e);
            out.append("</").append(e.qualifiedName()).append('>');
        }
    }

    private static void writeNamespace(StringBuilder out, Element e) {
        // Declare the namespace when it differs from the parent's and no xmlns attribute is present.
        String ns = e.namespaceUri();
        Element p = e.parent();
        // A top-level element, or one under a '#' container, inherits "", so any non-empty
        // namespace is declared on it.
        String inherited = p != null && !p.tag().startsWith("#") ? p.namespaceUri() : "";
        String attr = e.prefix() == null ? "xmlns" : "xmlns:" + e.prefix();
        // For example, an SVG element under an XHTML parent with no xmlns attribute gets xmlns set
        // to the SVG namespace URI.
        if (!ns.equals(inherited) && !e.has(attr)) {
            out.append(' ').append(attr).append("=\"").append(escape(ns, true)).append('"');
        }
    }

    /**
     * The builder is allocated only at the first character needing an entity, copying the prefix
     * before it; text with nothing to escape returns s itself. For example, "a<b" gives "a&lt;b".
     * Quotes are escaped only in attribute mode, and U+00A0 always becomes &nbsp;.
     */
    private static String escape(String s, boolean attr) {
        StringBuilder b = null;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            String entity =
                    switch (c) {
                        case '&' -> "&amp;";
                        case '<' -> "&lt;";
                        case '>' -> "&gt;";
                        case '"' -> attr ? "&quot;" : null;
                        case '\u00a0' -> "&nbsp;";
                        default -> null;
                    };
            if (entity != null && b == null) {
                b = new StringBuilder(s.length() + 8).append(s, 0, i);
            }
            if (b != null) {
                b.append(entity != null ? entity : String.valueOf(c));
            }
        }
        return b == null ? s : b.toString();
    }
}
