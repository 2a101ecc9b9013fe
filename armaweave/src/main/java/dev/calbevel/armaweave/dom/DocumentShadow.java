/*
 * Implements shadow-root attachment and slot queries for a Document, and reaches all shared state
 * through the held `self` reference. attachShadow runs attachShadow0 between self.begin and
 * self.end, so reactions queued during attachment are settled afterwards. attachShadow0 first
 * validates the init strings and the host. It then either reuses a matching declarative root or
 * creates a new one through self.attach. assignedNodes, assignedElements and flattened read a
 * slot's assignment, and flattened recurses through nested slots. assign validates and stores a
 * manual assignment, then marks the shadow host changed.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/** A document's shadow DOM: roots, slotting, and assignment (shadow trees, assignedSlot). */
final class DocumentShadow {

    /**
     * The owning document; tree, reaction and change bookkeeping all go through it.
     */
    private final Document self;

    DocumentShadow(Document self) {
        this.self = self;
    }

    /**
     * Built-in HTML tags allowed to host a shadow root. Any other non-custom tag throws
     * NotSupportedError, while custom-named elements skip this list.
     */
    private static final Set<String> SHADOW_HOSTS = Set.of(
            "article", "aside", "blockquote", "body", "div", "footer", "h1", "h2", "h3",
            "h4", "h5", "h6", "header", "main", "nav", "p", "section", "span");

    Element attachShadow(Element hostElement, Document.ShadowInit init) {
        // begin returns a flag that must be handed back to end. The finally makes end run even
        // when validation throws partway.
        boolean reactions = self.begin();
        try {
            return attachShadow0(hostElement, init);
        } finally {
            self.end(reactions);
        }
    }

    private Element attachShadow0(Element hostElement, Document.ShadowInit init) {
        self.actor.check("Document.attachShadow");
        boolean closed;
        // Mode strings match exactly, so "Open" or an empty string throws IllegalArgumentException
        // before any DOM check runs.
        switch (init.mode()) {
            case "open" -> closed = false;
            case "closed" -> closed = true;
            default -> throw new IllegalArgumentException("mode must be open or closed");
        }
        boolean manual;
        switch (init.slotAssignment()) {
            case "named" -> manual = false;
            case "manual" -> manual = true;
            default -> throw new IllegalArgumentException("slotAssignment must be named or manual");
        }
        // Runs after the init strings are decoded, so a bad mode on a non-HTML host is reported as
        // IllegalArgumentException, not DomException.
        if (!hostElement.namespace().equals("html")) {
            throw new DomException("NotSupportedError", "only HTML elements can host a shadow root");
        }
        boolean custom = hostElement.customName();
        if (!custom && !SHADOW_HOSTS.contains(hostElement.tag())) {
            throw new DomException("NotSupportedError",
                    "<" + hostElement.tag() + "> cannot host a shadow root");
        }
        // A custom element that disabled shadow roots can have none attached.
        if (custom && self.shadowDisabled.contains(hostElement.tag())) {
            throw new DomException("NotSupportedError",
                    "this custom element disabled shadow roots");
        }
        // An existing declarative root of the same mode is reused: it loses
        // its children and stops being declarative.
        Element current = hostElement.shadowRoot();
        if (current != null) {
            // Reuse needs both a declarative root and the same mode. A non-declarative root, or a
            // declarative open root requested as closed, throws.
            if (!current.declarative() || current.closedShadow() != closed) {
                throw new DomException("NotSupportedError",
                        "the element already has a shadow root");
            }
            // The removed children are forgotten and, if connected, fire
            // disconnected reactions.
            boolean wasConnected = self.custom != null && self.connected(current);
            // Iterates a copy because current.remove changes the list being walked.
            for (Node k : new ArrayList<>(current.children())) {
                current.remove(k);
                self.tree.forgetAll(k);
                if (wasConnected) self.tree.disconnectedAll(k);
            }
            current.declarative(false);
            self.changedNode(hostElement);
            return current;
        }
        // The new root gets the closed and manual flags decoded above; the remaining init options
        // pass through unchanged.
        Element root = self.attach(hostElement, closed,
                init.delegatesFocus(), manual,
                init.clonable(), init.serializable());
        self.changedNode(hostElement);
        return root;
    }

    /** Slotted nodes; with flatten, nested slots are flattened recursively and
     *  a slot without assignment contributes its fallback content. */
    List<Node> assignedNodes(Element slot, boolean flatten) {
        self.actor.check("Document.assignedNodes");
        // A non-slot, or a slot with no tree root, yields an empty list rather than an error.
        if (!Element.isSlot(slot) || slot.treeRoot() == null) return new ArrayList<>();
        if (flatten) return flattened(slot);
        List<Node> assigned = slot.assignedNodes();
        // Returns a copy, so callers cannot alter the slot's own list; a null assignment becomes
        // an empty list.
        return assigned == null ? new ArrayList<>() : new ArrayList<>(assigned);
    }

    /**
     * Filters assignedNodes down to elements; for example, an assignment of [text, span] gives
     * [span].
     */
    List<Element> assignedElements(Element slot, boolean flatten) {
        List<Element> out = new ArrayList<>();
        for (Node n : assignedNodes(slot, flatten)) if (n instanceof Element e) {
            out.add(e);
        }
        return out;
    }

    /**
     * Uses the assignment when it is non-empty. Otherwise it uses the slot's own Element and Text
     * children as fallback. Each candidate that is itself a slot with a tree root is replaced by
     * its own flattened list. Example: slot A is assigned [slot B, p], and B has no assignment but
     * a fallback child em; the result is [em, p].
     */
    private List<Node> flattened(Element slot) {
        List<Node> out = new ArrayList<>();
        List<Node> from = slot.assignedNodes();
        if (from == null || from.isEmpty()) {
            from = new ArrayList<>();
            for (Node k : slot.children()) if (k instanceof Element || k instanceof Text) {
                from.add(k);
            }
        }
        for (Node k : from) {
            if (k instanceof Element e && Element.isSlot(e) && e.treeRoot() != null) {
                out.addAll(flattened(e));
            } else out.add(k);
        }
        return out;
    }

    /** The slot a node is assigned to; null on closed trees. */
    Element assignedSlot(Node n) {
        Element slot = Element.slotOf(n);
        // A slot whose tree root is a closed shadow root is reported as null, as if the node had
        // no slot.
        return slot != null && !slot.treeRoot().closedShadow() ? slot : null;
    }

    void assign(Element slot, List<? extends Node> nodes) {
        self.actor.check("Document.assign");
        if (!Element.isSlot(slot)) {
            throw new DomException("InvalidNodeTypeError", "assign is for slot elements");
        }
        // Every node is checked before slot.assign runs, so one bad entry leaves the existing
        // assignment untouched.
        for (Node n : nodes) if (!(n instanceof Element) && !(n instanceof Text)) {
            throw new IllegalArgumentException("only elements and text nodes can be assigned");
        }
        slot.assign(nodes);
        Element root = slot.treeRoot();
        // Only a slot inside a shadow root marks its host changed; a slot in a light tree triggers
        // nothing here.
        if (root != null && root.shadowHost() != null) self.changedNode(root.shadowHost());
        self.end(false);
    }
}
