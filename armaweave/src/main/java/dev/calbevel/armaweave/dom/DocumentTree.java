/*
 * Implements the document's child-list mutations. insertBefore0, removeChild0, replaceChild0 and
 * replaceChildren0 validate through ensureValid, then funnel into insert and remove. Those two
 * handle reparenting, adoption, custom element connected and disconnected reactions, host
 * notifications and mutation records. Each entry point first finds which Document owns the parent
 * and forwards to that document's tree when it is not this one, so every change happens on the
 * owner. Fragments are emptied by takeChildren and their children are inserted with per-node
 * records suppressed, so the caller emits one combined record. parserRecords separately turns
 * parser output into records after the fact.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.DocumentType;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;

import java.util.ArrayList;
import java.util.List;

/** Subtree insertion/removal primitives and the document's mutation callbacks. */
final class DocumentTree {

    /**
     * The owning document, whose mutation sink, host and registry every operation uses.
     */
    private final Document self;

    DocumentTree(Document self) {
        this.self = self;
    }

    Node insertBefore0(Node parent, Node n, Node child) {
        self.actor.check("Document.insertBefore");
        Document d = self.docOf(parent);
        // Forwarded before any validation, so the owning document's checks and sink apply.
        if (d != self) return d.tree.insertBefore0(parent, n, child);
        // Inserting a fragment inserts its children in order in its place; the
        // fragment keeps nothing.
        if (Document.isFragment(n)) {
            // The fragment itself is checked first (parent kind, cycles, reference child, document
            // rules), then each child separately.
            ensureValid(parent, n, child, false);
            // A child that may not sit here fails the whole operation before
            // anything moves: the fragment stays whole.
            for (Node k : ((Element) n).children()) ensureValid(parent, k, child, false);
            // takeChildren records the removal from the fragment, and insertAll records one
            // addition for all moved children.
            insertAll((Element) parent, takeChildren((Element) n), child);
            // Returns the fragment, which is now empty.
            return n;
        }
        ensureValid(parent, n, child, false);
        Element into = (Element) parent;
        // Inserting a node before itself keeps it in place.
        Node reference = child;
        // A node cannot be its own reference once it moves, so its next sibling is used. For
        // children [a, n, b], insertBefore(n, n) reinserts n before b and leaves the order
        // unchanged.
        if (reference == n) reference = Document.nextSibling(n);
        insert(into, n, reference);
        return n;
    }

    Node removeChild0(Node parent, Node child) {
        self.actor.check("Document.removeChild");
        // A null child, or one under another parent, throws NotFoundError. Cross-document
        // forwarding happens inside remove instead of here.
        if (child == null || child.parent() != parent) {
            throw new DomException("NotFoundError", "the node is not a child of this node");
        }
        remove(child);
        return child;
    }

    Node replaceChild0(Node parent, Node n, Node child) {
        self.actor.check("Document.replaceChild");
        Document d = self.docOf(parent);
        if (d != self) return d.tree.replaceChild0(parent, n, child);
        if (child == null) throw new DomException("NotFoundError", "no node to replace");
        boolean fragment = Document.isFragment(n);
        // With replace true, the child being replaced is ignored by the doctype and single-element
        // checks.
        ensureValid(parent, n, child, true);
        // Every fragment child is validated before anything moves.
        if (fragment) for (Node k : ((Element) n).children()) ensureValid(parent, k, child, true);
        // Neighbours for the record are read before anything moves.
        Node previous = Document.previousSibling(child);
        Node reference = Document.nextSibling(child);
        // When n is the adjacent sibling it is about to leave, so the next node past it is used.
        // For [x, child, n, y], replacing child with n records reference y.
        if (reference == n) reference = Document.nextSibling(n);
        if (previous == n) previous = Document.previousSibling(n);
        List<Node> added = fragment ? takeChildren((Element) n) : List.of(n);
        // Removal and insertions pass record=false; the single childList record below lists the
        // added nodes and the replaced child together.
        remove(child, false);
        for (Node k : added) insert((Element) parent, k, reference, false);
        if (self.mutationSink != null) {
            self.emit(MutationRecord.childList(parent, new ArrayList<>(added),
                    List.of(child), previous, reference));
        }
        return child;
    }

    void replaceChildren0(Node parent, Node n) {
        self.actor.check("Document.replaceChildren");
        Document d = self.docOf(parent);
        if (d != self) {
            d.tree.replaceChildren0(parent, n);
            return;
        }
        // A null n only clears the children, with nothing to validate.
        if (n != null) ensureValid(parent, n, null, false);
        Element p = (Element) parent;
        List<Node> added = n == null ? List.of()
                : Document.isFragment(n) ? takeChildren((Element) n) : List.of(n);
        // Copied because each remove alters p's child list.
        List<Node> removed = new ArrayList<>(p.children());
        // One mutation record covers the whole swap; per-node records stay
        // silent.
        for (Node k : removed) remove(k, false);
        for (Node k : added) insert(p, k, null, false);
        // No record when both lists are empty, for example a null n on a parent with no children.
        if (self.mutationSink != null && (!added.isEmpty() || !removed.isEmpty())) {
            self.emit(MutationRecord.childList(parent, new ArrayList<>(added),
                    removed, null, null));
        }
    }

    /** Pre-insertion validity for a tree insert (and the replace paths). A
     *  bare fragment inserted as a whole is validated via its children
     *  individually by the caller. */
    void ensureValid(Node parent, Node n, Node child, boolean replace) {
        // Rejects non-Element parents and elements whose tag is "#text".
        if (!(parent instanceof Element p) || p.tag().equals("#text")) {
            throw new DomException("HierarchyRequestError",
                    "this node type cannot have children");
        }
        if (n == null) throw new DomException("HierarchyRequestError", "no node to insert");
        // The parent cannot be, or live inside, the node being inserted.
        for (Node a = parent; a != null;
                a = a.parent() != null ? a.parent()
                        : (a instanceof Element ae ? ae.shadowHost() : null)) {
            if (a == n) {
                throw new DomException("HierarchyRequestError",
                        "a node cannot be inserted into itself or its descendant");
            }
        }
        if (child != null && child.parent() != parent) {
            throw new DomException("NotFoundError",
                    "the reference node is not a child of this node");
        }
        // Documents cannot be inserted; doctypes live only directly under a
        // document.
        if (n instanceof Element e && e.tag().startsWith("#")
                && !Document.isFragment(n)) {
            throw new DomException("HierarchyRequestError",
                    "a document or fragment cannot be inserted as a child");
        }
        if (n instanceof DocumentType && p != self.node) {
            throw new DomException("HierarchyRequestError",
                    "a doctype can only be a child of a document");
        }
        // A second doctype is an error unless it is n itself or, when replacing, the child being
        // removed.
        if (p == self.node && n instanceof DocumentType) for (Node k : p.children()) {
            if (k instanceof DocumentType && k != n && (!replace || k != child)) {
                throw new DomException("HierarchyRequestError",
                        "a document can have only one doctype");
            }
        }
        // A document takes no text and at most one element child.
        if (p == self.node) {
            if (n instanceof Text) {
                throw new DomException("HierarchyRequestError",
                        "a document cannot have a text child");
            }
            // A fragment destined for a document may hold no Text and at most one element.
            if (Document.isFragment(n)) {
                int elements = 0;
                for (Node k : ((Element) n).children()) {
                    if (k instanceof Text) {
                        throw new DomException("HierarchyRequestError",
                                "a document cannot have a text child");
                    }
                    if (k instanceof Element) elements++;
                }
                if (elements > 1) {
                    throw new DomException("HierarchyRequestError",
                            "a document can have only one element child");
                }
            }
            // adds is true when n is an element or, for a fragment, when it holds one. Then any
            // existing element child other than n, or the replaced child, throws. A document
            // already holding an html element rejects inserting another element, but accepts
            // replacing html with it.
            boolean adds = n instanceof Element;
            if (Document.isFragment(n)) {
                adds = false;
                for (Node k : ((Element) n).children()) {
                    if (k instanceof Element) { adds = true; break; }
                }
            }
            for (Node k : adds ? p.children() : List.<Node>of()) if (k instanceof Element) {
                if (k != n && (!replace || k != child)) {
                    throw new DomException("HierarchyRequestError",
                            "a document can have only one element child");
                }
            }
        }
    }

    /**
     * This overload always records its own mutation.
     */
    void insert(Element into, Node n, Node reference) {
        insert(into, n, reference, true);
    }

    /** Core tree insertion: reparenting, adoption and observer hooks. When
     *  {@code record} is false the insertion itself queues no mutation record;
     *  the caller emits a combined one. */
    void insert(Element into, Node n, Node reference, boolean record) {
        Document owner = into.owner();
        // Inserting into another document's tree is delegated to that document.
        if (owner != null && owner != self) {
            owner.tree.insert(into, n, reference, record);
            return;
        }
        Element old = n.parent();
        if (old != null) {
            Document from = self.docOf(old);
            // A node from another document leaves through that document's remove, which emits its
            // own record.
            if (from != self) from.tree.remove(n, true);
            else {
                self.touchKids(old);
                boolean wasConnected = self.custom != null && self.connected(old);
                // This removal record is emitted whenever a sink exists, regardless of the record
                // flag.
                if (self.mutationSink != null) {
                    self.emit(MutationRecord.childList(old, List.of(), List.of(n),
                            Document.previousSibling(n), Document.nextSibling(n)));
                }
                // Removing steps run before the node leaves its old parent.
                self.removingSteps(n, old, old.indexOf(n));
                old.remove(n);
                // The old location's sheets and its image and media choice are refreshed.
                sheetTouch(old, n);
                if (n instanceof Element gone && gone.tag().equals("source")) {
                    self.imageSiblings(old);
                    self.mediaOf(old);
                }
                // Moving out of a connected tree fires disconnected before the
                // node is inserted again.
                if (wasConnected) Document.shadowIncluding(n, e -> {
                    if (e.customName()) self.react(e, () -> self.custom.disconnected(e));
                });
            }
        }
        // The position is taken after n has left its old parent. Moving within one parent
        // therefore uses updated indexes: for [a, n, b], inserting n before b gives at = 1. A null
        // reference appends.
        int at = reference == null ? into.children().size() : into.indexOf(reference);
        // Read before insertion so the record names the node that precedes n.
        Node previous = at == 0 ? null : into.children().get(at - 1);
        into.insert(at, n);
        self.insertedSteps(into, at, 1);
        // Adoption runs after placement, so adopted callbacks see n already in its new parent.
        adopt(n);
        if (self.host != null) self.host.forget(n);
        // Frames below the node are reported to the host after insertion.
        List<Element> frames = self.imagesBelow(n);
        self.touchKids(into);
        sheetTouch(into, n);
        // Inserting into a connected tree fires connected across the inserted
        // subtree (shadow-including).
        if (self.custom != null && self.connected(into)) {
            Document.shadowIncluding(n, e -> {
                if (e.customName()) self.react(e, () -> self.custom.connected(e));
            });
        }
        if (record && self.mutationSink != null) {
            self.emit(MutationRecord.childList(into, List.of(n), List.of(), previous, reference));
        }
        if (frames != null) for (Element f : frames) self.host.frameInserted(f);
    }

    /** Tells the host its style sheets changed when a sheet source joins or
     *  leaves a connected parent, or anything joins a style or link element. */
    void sheetTouch(Node into, Node what) {
        // Nothing happens without a host or when the target parent is not connected.
        if (self.host == null || into == null || !self.connected(into)) return;
        if (holdsSheetSource(what)
                || (into instanceof Element ie
                        && (ie.tag().equals("style") || ie.tag().equals("link")))) {
            // Sheets of the shadow tree the node joins, or the document's.
            Node top = into;
            while (top.parent() != null) top = top.parent();
            Element shadowHost = top instanceof Element r ? r.shadowHost() : null;
            if (shadowHost != null) self.host.sheetsChanged(shadowHost);
            else self.host.sheetsChanged();
        }
    }

    /** Whether the subtree holds a style or link element, or a shadow root
     *  with adopted sheets. */
    boolean holdsSheetSource(Node n) {
        // Recurses over light children only. A nested shadow root is checked just for adopted
        // sheets; its own style or link children are not walked.
        if (n instanceof Element e) {
            if (e.tag().equals("style") || e.tag().equals("link")) return true;
            if (e.shadowRoot() != null && self.page.hasAdoptedSheets(e.shadowRoot())) {
                return true;
            }
            for (Node k : e.children()) if (holdsSheetSource(k)) return true;
        }
        return false;
    }

    void remove(Node n) {
        remove(n, true);
    }

    void remove(Node n, boolean record) {
        // n must have a parent, since from is dereferenced below.
        Element from = n.parent();
        Document owner = self.docOf(from);
        if (owner != self) {
            owner.tree.remove(n, record);
            return;
        }
        if (record && self.mutationSink != null) {
            self.emit(MutationRecord.childList(from, List.of(), List.of(n),
                    Document.previousSibling(n), Document.nextSibling(n)));
        }
        self.touchKids(from);
        // Both flags are sampled before detaching, while from's connectivity still describes n.
        boolean sheets = holdsSheetSource(n) && self.connected(from);
        boolean wasConnected = self.custom != null && self.connected(from);
        self.removingSteps(n, from, from.indexOf(n));
        from.remove(n);
        // A source removal makes the former parent recompute its image and media choice.
        if (n instanceof Element gone && gone.tag().equals("source")) {
            // A removed source changes the parent's image and media choice.
            self.imageSiblings(from);
            self.mediaOf(from);
        }
        forgetAll(n);
        // Leaving a connected tree fires disconnected for custom elements.
        if (wasConnected) disconnectedAll(n);
        if (sheets) sheetTouch(from, n);
    }

    /** Disconnected across the whole shadow-including tree below a node,
     *  each fired through the custom element reactions queue. */
    void disconnectedAll(Node n) {
        Document.shadowIncluding(n, e -> {
            if (e.customName()) self.react(e, () -> self.custom.disconnected(e));
        });
    }

    /** Has the host forget a removed subtree, shadow roots included. */
    void forgetAll(Node n) {
        // Does nothing when no host is attached. Otherwise it recurses through children and shadow
        // roots so the whole subtree is forgotten.
        if (self.host == null) return;
        self.host.forget(n);
        self.host.detached(n);
        if (n instanceof Element e) {
            for (Node k : e.children()) forgetAll(k);
            if (e.shadowRoot() != null) forgetAll(e.shadowRoot());
        }
    }

    /** Moves a node and its whole subtree to this document (DOM adopt):
     *  fires adoptedCallback for each custom element whose document actually
     *  changes, and puts template content inside the template document. */
    void adopt(Node n) {
        // The previous owner is captured before it is overwritten, for leaving and the adopted
        // callback.
        Document was = n.owner();
        leaving(n, was, self);
        n.owner(self);
        if (n instanceof Element e) {
            // The previous document's registry handles the callback if it has
            // one, otherwise this document's.
            CustomElements hook = was != null && was.custom != null
                    ? was.custom : self.custom;
            // No callback when the node had no owner or stays in the same document.
            if (hook != null && was != null && was != self && e.customName()) {
                self.react(hook, e, () -> hook.adopted(e, was, self));
            }
            // Shadow roots and children move along; template content goes to
            // the template document.
            if (e.shadowRoot() != null) adopt(e.shadowRoot());
            for (Node k : e.children()) adopt(k);
            // Template content is rehomed without adoption hooks, into this document's template
            // document.
            if (e.content() != null) ownAll(e.content(), self.templateDocument());
        }
    }

    /** Called when a node leaves another document for a new one. */
    private static void leaving(Node n, Document was, Document to) {
        // n.created is called only when the document actually changes.
        if (was != null && was != to) n.created(was);
    }

    /** Sets the owner across a subtree without adoption hooks; template
     *  content goes to the target's template document. */
    void ownAll(Node n, Document d) {
        // Unlike adopt, this fires no custom element callbacks.
        leaving(n, n.owner(), d);
        n.owner(d);
        if (n instanceof Element e) {
            if (e.shadowRoot() != null) ownAll(e.shadowRoot(), d);
            for (Node k : e.children()) ownAll(k, d);
            if (e.content() != null) ownAll(e.content(), d.templateDocument());
        }
    }

    /** Removes all children of a fragment for bulk insertion, without any
     *  reactions: fragment contents never connect. */
    List<Node> takeChildren(Element fragment) {
        // Copied so the fragment can be emptied while iterating.
        List<Node> kids = new ArrayList<>(fragment.children());
        // The children leave the fragment in a single record.
        if (!kids.isEmpty()) self.emit(MutationRecord.childList(fragment,
                List.of(), kids, null, null));
        // Removing steps still run for each child.
        for (Node k : kids) {
            // Index 0 holds because each child is taken from the front, so the next one is always
            // first.
            self.removingSteps(k, fragment, 0);
            fragment.remove(k);
        }
        return kids;
    }

    void insertAll(Element into, List<Node> nodes, Node ref) {
        // The predecessor is read before insertion; when appending, it is the current last child.
        Node previous = ref == null ? Document.lastChild(into) : Document.previousSibling(ref);
        for (Node k : nodes) insert(into, k, ref, false);
        if (self.mutationSink != null && !nodes.isEmpty()) {
            self.emit(MutationRecord.childList(into, new ArrayList<>(nodes),
                    List.of(), previous, ref));
        }
    }

    /** Emits records for what the parser attached since the last call: nodes
     *  without an owner become one childList addition per parent, and text
     *  that changed becomes a characterData record. */
    void parserRecords(Element parent) {
        // Nodes without an owner count as newly parsed. All of them under one parent go into one
        // record whose previous sibling is taken from the first, even when they are not
        // contiguous.
        List<Node> fresh = null;
        Node previous = null;
        for (Node k : parent.children()) {
            if (k.owner() == null) {
                if (fresh == null) {
                    fresh = new ArrayList<>();
                    previous = Document.previousSibling(k);
                }
                fresh.add(k);
            } else if (k instanceof Text t) {
                String was = self.parsedText.get(t);
                if (was != null && !was.equals(t.text())) {
                    self.emit(MutationRecord.characterData(t, was));
                }
            }
            // Every text node's current value is stored, so the next call compares against this
            // snapshot.
            if (k instanceof Text t) self.parsedText.put(t, t.text());
        }
        if (fresh != null) {
            self.emit(MutationRecord.childList(parent, fresh, List.of(), previous, null));
        }
        // Recurses into element children after this parent's record, including freshly parsed
        // ones.
        for (Node k : parent.children()) if (k instanceof Element e) parserRecords(e);
    }
}
