/*
 * Reads and writes the value of form controls. A select reads and writes through the host's
 * selected index, matched against its options. Textareas and text-like inputs use the host's
 * form-value storage, while checkable and button-like inputs mirror the value attribute. Other
 * elements fall back to the plain attribute. With no host, reads use the raw attribute and writes
 * to host-backed controls are dropped. options and optionValue are shared by both the read and
 * write paths.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** HTML <code>value</code> semantics over raw DOM storage, including <code>select</code> delegation to engine selection state. */
final class FormControls {
    private FormControls() {
    }

    /**
     * A missing type attribute counts as "text", and the result is folded with Locale.ROOT, so
     * "CHECKBOX" compares equal to "checkbox".
     */
    static String type(Element e) {
        String t = e.attr("type");
        return t == null ? "text" : t.toLowerCase(Locale.ROOT);
    }

    static boolean isCheck(Element e) {
        return e.tag().equals("input") && (type(e).equals("checkbox") || type(e).equals("radio"));
    }

    /**
     * Without a host there is no engine state to ask, so every element reports its value
     * attribute, or "" when it has none.
     */
    static String value(Document.Host host, Element e) {
        if (host == null) {
            return e.attr("value") == null ? "" : e.attr("value");
        }
        return switch (e.tag()) {
            // select.value is the value of its selected option, not direct
            // option markup.
            case "select" -> {
                // An index outside the option list, such as -1 after an assignment that matched
                // nothing, yields "".
                int i = host.selectedIndex(e);
                List<Element> o = options(e);
                yield i >= 0 && i < o.size() ? optionValue(o.get(i)) : "";
            }
            case "textarea" -> host.formValue(e);
            case "option" -> optionValue(e);
            // A checkbox or radio with no value attribute reports "on", and a file input always
            // reports "".
            case "input" -> isCheck(e) ? (e.attr("value") == null ? "on" : e.attr("value"))
                    : type(e).equals("file") ? ""
                    : List.of("hidden", "image", "submit", "reset", "button").contains(type(e))
                            ? (e.attr("value") == null ? "" : e.attr("value")) : host.formValue(e);
            default -> e.attr("value") == null ? "" : e.attr("value");
        };
    }

    static void setValue(Document doc, Document.Host host, Element e, String v) {
        // Null is stored as the empty string.
        String s = v == null ? "" : v;
        switch (e.tag()) {
            // select.value selects an existing option (-1 when none match).
            case "select" -> {
                List<Element> o = options(e);
                int at = -1;
                // The loop stops at the first match, so duplicate option values select the
                // earliest one: for options "a", "b", "a", assigning "a" gives index 0.
                for (int i = 0; i < o.size() && at < 0; i++) {
                    if (optionValue(o.get(i)).equals(s)) {
                        at = i;
                    }
                }
                // Without a host, the computed index is discarded and the selection is unchanged.
                if (host != null) {
                    host.selectedIndex(e, at);
                }
            }
            // CRLF is replaced before lone CR, so "a\r\nb\rc" becomes "a\nb\nc" rather than
            // gaining an extra line.
            case "textarea" -> {
                if (host != null) {
                    // Value assignment normalizes CRLF/CR to LF.
                    host.formValue(e, s.replace("\r\n", "\n").replace('\r', '\n'));
                }
            }
            // Button-like and checkable inputs store the value attribute;
            // text-like controls store the engine's form value.
            case "input" -> {
                if (isCheck(e) || type(e).equals("hidden") || type(e).equals("image") || type(e).equals("submit")
                        || type(e).equals("reset") || type(e).equals("button")) {
                    // Reflected attribute for these value modes.
                    doc.setAttribute(e, "value", s);
                } else if (type(e).equals("file")) {
                    // Only the empty string is accepted; it passes silently without touching any
                    // state.
                    if (!s.isEmpty()) {
                        throw new DomException("InvalidStateError", "a file input's value can only be cleared");
                    }
                } else if (host != null) {
                    boolean multi = false; // scalar textual controls
                    // Line breaks are removed, not replaced: "a\r\nb" is stored as "ab".
                    host.formValue(e, multi ? s : s.replace("\r", "").replace("\n", ""));
                }
            }
            default -> doc.setAttribute(e, "value", s);
        }
    }

    /** <code>HTMLSelectElement.options</code>: option children and options inside optgroup children, in tree order. */
    static List<Element> options(Element select) {
        // Only one optgroup level is searched, so options nested deeper or under any other child
        // element are not collected.
        List<Element> out = new ArrayList<>();
        for (Node k : select.children()) {
            if (k instanceof Element c) {
                if (c.tag().equals("option")) {
                    out.add(c);
                } else if (c.tag().equals("optgroup")) {
                    for (Node g : c.children()) {
                        if (g instanceof Element o && o.tag().equals("option")) {
                            out.add(o);
                        }
                    }
                }
            }
        }
        return out;
    }

    /** An option's value: the value attr, else its text with whitespace runs collapsed and trimmed. */
    static String optionValue(Element o) {
        // has() is checked instead of a null attr, so an empty value attribute returns "" and not
        // the text.
        if (o.has("value")) {
            return o.attr("value");
        }
        // For example, text "  a \n  b " becomes "a b".
        return o.textContent().strip().replaceAll("[ \t\n\f\r]+", " ");
    }
}
