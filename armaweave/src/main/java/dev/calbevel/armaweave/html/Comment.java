/*
 * Comment node with editable text, its source line, a serial fixed at construction, and plain
 * slots for the owning document and host data.
 */
package dev.calbevel.armaweave.html;

import dev.calbevel.armaweave.dom.Document;

/** A {@code <!-- … -->} comment node; {@code parent} is the element holding it. */
public final class Comment implements Node {
    private String data;
    private final int line;
    private final long serial = Serials.next();
    /**
     * Package-private with no setter here, so only code in this package can set the holding
     * element.
     */
    Element parent;

    private Document owner;
    /**
     * Opaque per-node value for the host; it is stored and returned without being inspected.
     */
    private Object hostData;
    private Document created;

    public Comment(String data, int line) {
        this.data = data;
        this.line = line;
    }

    public String data() {
        return data;
    }

    public void setData(String data) {
        // The text can be replaced, unlike the line and serial, which are final.
        this.data = data;
    }

    @Override
    public int line() {
        return line;
    }

    @Override
    public Element parent() {
        return parent;
    }

    @Override
    public long serial() {
        return serial;
    }

    @Override
    public Document owner() {
        return owner;
    }

    @Override
    public void owner(Document document) {
        owner = document;
    }

    @Override
    public Object hostData() {
        return hostData;
    }

    @Override
    public void hostData(Object data) {
        hostData = data;
    }

    @Override
    public Document created() {
        return created;
    }

    @Override
    public void created(Document doc) {
        if (created == null) created = doc;
    }

    @Override
    public String toString() {
        return "#comment \"" + data + "\"";
    }
}
