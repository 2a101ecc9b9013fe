/*
 * Holds one processing instruction as a tree leaf: a fixed target, data that can be replaced, and
 * the same Node bookkeeping of line, parent, serial, owner and host data. The serial comes from
 * the shared counter at construction, and parent is package-visible so the tree code in this
 * package can set it directly.
 */
package dev.calbevel.armaweave.html;

/**
 * A processing-instruction leaf — {@code <?target data?>}.
 */
public final class ProcessingInstruction implements Node {

    private final String target;
    private String data;
    private final int line;
    private final long serial = Serials.next();
    Element parent;
    private dev.calbevel.armaweave.dom.Document owner;
    private Object hostData;
    private dev.calbevel.armaweave.dom.Document created;

    public ProcessingInstruction(String target, String data, int line) {
        this.target = target;
        this.data = data;
        this.line = line;
    }

    public String target() {
        return target;
    }

    public String data() {
        return data;
    }

    /**
     * The target stays fixed; only the data changes, and the node keeps its serial.
     */
    public void setData(String data) {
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
        // Debug form; for example, target foo with data bar prints #pi foo "bar".
        return "#pi " + target + " \"" + data + "\"";
    }
}
