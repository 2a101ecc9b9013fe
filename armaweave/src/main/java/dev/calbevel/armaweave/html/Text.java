/*
 * Models a run of character data as a leaf node whose text can change in place. It keeps the same
 * line, parent, serial, owner and host-data bookkeeping as the other leaves. The sealed permits
 * clause lets CdataSection extend it, so a CDATA section is a kind of Text. Parent and manualSlot
 * are package-visible so the tree code here can set them directly.
 */
package dev.calbevel.armaweave.html;

/**
 * A text leaf. Character references are already decoded. The text is mutable so
 * it can be updated in place while the node keeps its serial and identity.
 */
public sealed class Text implements Node permits CdataSection {

    private String text;
    private final int line;
    private final long serial = Serials.next();
    Element parent;
    private dev.calbevel.armaweave.dom.Document owner;
    private Object hostData;
    private dev.calbevel.armaweave.dom.Document created;
    /** The manually assigned slot, if any. */
    Element manualSlot;

    /**
     * The line is where the text run began; the XML parser passes the line of its first character.
     */
    public Text(String text, int line) {
        this.text = text;
        this.line = line;
    }

    public String text() {
        return text;
    }

    /** Updates the character data in place — the node keeps its serial and identity. */
    public void setText(String text) {
        this.text = text;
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
    public dev.calbevel.armaweave.dom.Document owner() {
        return owner;
    }

    @Override
    public void owner(dev.calbevel.armaweave.dom.Document owner) {
        this.owner = owner;
    }

    @Override
    public Object hostData() {
        return hostData;
    }

    @Override
    public void hostData(Object data) {
        this.hostData = data;
    }

    @Override
    public dev.calbevel.armaweave.dom.Document created() {
        return created;
    }

    @Override
    public void created(dev.calbevel.armaweave.dom.Document doc) {
        if (created == null) created = doc;
    }

    @Override
    public String toString() {
        return "#text \"" + text + "\"";
    }
}
