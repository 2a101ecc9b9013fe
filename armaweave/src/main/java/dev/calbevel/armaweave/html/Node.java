/*
 * Defines what every tree node provides: a source line, a parent link, a serial id, the owning
 * document, the creating document and one host-data slot. The creating document is kept apart
 * from the host data, so neither overwrites the other.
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
     * The document this node was created in, if one was recorded; otherwise {@code null}.
     */
    dev.calbevel.armaweave.dom.Document created();

    /** @see #created() — first creator wins; a second call leaves the record as it is. */
    void created(dev.calbevel.armaweave.dom.Document doc);

    /** Engine-owned host-cache slot. */
    Object hostData();

    /** Stores an engine-owned host-cache value in the node slot. */
    void hostData(Object data);
}
