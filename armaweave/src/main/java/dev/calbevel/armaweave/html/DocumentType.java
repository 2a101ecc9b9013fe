/*
 * Doctype node whose name and ids are fixed at construction; only the parent, owner and host data
 * can change afterwards.
 */
package dev.calbevel.armaweave.html;

import dev.calbevel.armaweave.dom.Document;

/**
 * The {@code <!DOCTYPE …>} node. Missing public and system ids are stored as
 * empty strings.
 */
public final class DocumentType implements Node {
    private final String name, publicId, systemId;
    private final int line;
    /**
     * Taken once when the node is built and never changed afterwards.
     */
    private final long serial = Serials.next();
    /**
     * Package-private with no setter here, so only code in this package links a doctype to its
     * parent.
     */
    Element parent;

    private Document owner;
    /**
     * Opaque value kept for the host and returned as stored.
     */
    private Object hostData;
    private Document created;

    public DocumentType(String name, String publicId, String systemId, int line){
        this.name = name;
        this.publicId = publicId == null ? "" : publicId;
        this.systemId = systemId == null ? "" : systemId;
        this.line = line;
    }

    public String name(){ return name; }
    public String publicId(){ return publicId; }
    public String systemId(){ return systemId; }

    @Override public int line(){ return line; }
    @Override public Element parent(){ return parent; }
    @Override public long serial(){ return serial; }

    @Override public Document owner() { return owner; }
    @Override public void owner(Document document) { this.owner = document; }

    @Override public Object hostData() { return hostData; }
    @Override public void hostData(Object data) { this.hostData = data; }

    @Override public Document created() { return created; }
    @Override public void created(Document doc) { if (created == null) created = doc; }

    @Override
    public String toString(){ return "#doctype " + name; }
}
