/*
 * Exposes an element's style attribute through DeclarationBlock. text() rereads the attribute on
 * every call and write() stores back through the document, so the base class's parsing and
 * serialization always act on the current attribute. get and set turn camel-case names into CSS
 * property names with hyphenate.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.css.DeclarationBlock;
import dev.calbevel.armaweave.html.Element;

/** Live view of an element's {@code style} attribute as a declaration block. */
public final class InlineStyle extends DeclarationBlock {
    private final Document doc;
    private final Element el;

    InlineStyle(Document doc, Element el) {
        this.doc = doc;
        this.el = el;
    }

    @Override
    protected String text() {
        return el.attr("style");
    }

    @Override
    protected void write(String text) {
        // The element's current owner document is preferred; the document captured at construction
        // is used only when the owner is null.
        Document now = el.owner();
        (now != null ? now : doc).writeAttribute(el, "style", text);
    }

    /**
     * Converts a camel-case property name such as {@code backgroundColor} to
     * {@code background-color}, mapping {@code cssFloat} to {@code float} and
     * giving a leading {@code webkit} prefix its leading dash.
     */
    public static String hyphenate(String camel) {
        if (camel.equals("cssFloat")) {
            return "float";
        }
        StringBuilder out = new StringBuilder();
        // "webkitTransform" becomes "-webkit-transform"; "webkitx" gains no leading dash because
        // the character after the prefix is lowercase.
        if (camel.startsWith("webkit") && camel.length() > 6 && Character.isUpperCase(camel.charAt(6))) {
            out.append('-');
        }
        for (int i = 0; i < camel.length(); i++) {
            char c = camel.charAt(i);
            // Each uppercase letter becomes a dash plus its lowercase form, so "borderTopWidth"
            // becomes "border-top-width".
            if (Character.isUpperCase(c)) {
                out.append('-').append(Character.toLowerCase(c));
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    /** Camel-case property read, e.g. {@code get("borderTopWidth")}; honors the css-float quirk. */
    public String get(String camel) {
        return getPropertyValue(hyphenate(camel));
    }

    /** Camel-case property write, e.g. {@code set("borderTopWidth", "1px")}. */
    public void set(String camel, String value) {
        // The empty string is passed as the priority, so values are set without important.
        setProperty(hyphenate(camel), value, "");
    }
}
