/*
 * Defines what every tree node provides: a source line, a parent link, a serial id, the owning
 * document and one host-data slot. The default created methods reuse that same slot to remember
 * the creating document, so the creating document and other host data share one place.
 */
package dev.calbevel.armaweave.html;

/**
 * A node in the parsed tree — a sealed taxonomy so exhaustive {@code switch}
 * patterns cover every case. The {@link #serial()} is the node's stable identity.
 */
public sealed interface Node permits Element, Text, Comment, ProcessingInstruction, DocumentType {

    /** 1-based source line where the node starts. */
    int line();

    /** The parent {@link Element}, or {@code null} for the root / detached. */
    Element parent();

    /** The monotonic per-node id. */
    long serial();

    /** The owning {@code Document} for this node's tree. */
    dev.calbevel.armaweave.dom.Document owner();

    /** Rebinds this node to a new owner. */
    void owner(dev.calbevel.armaweave.dom.Document document);

    /**
     * The document this node was created in, if one was recorded in
     * {@link #hostData()}; otherwise {@code null}.
     */
    default dev.calbevel.armaweave.dom.Document created() {
        // Returns null once the slot holds anything other than a Document, such as engine cache
        // data.
        return hostData() instanceof dev.calbevel.armaweave.dom.Document d ? d : null;
    }

    /** @see #created() — first creator wins. */
    default void created(dev.calbevel.armaweave.dom.Document doc) {
        // Writes only into an empty slot, so a second call, or host data stored earlier, leaves
        // the slot as it is.
        if (hostData() == null)
            hostData(doc);
    }

    /** Engine-owned host-cache slot. */
    Object hostData();

    /** Stores an engine-owned host-cache value in the node slot. */
    void hostData(Object data);
}
