/*
 * Builds the three kinds of mutation record through package-private factories. Each factory fills
 * the fields that do not apply to its kind with null, or with empty lists for the node lists, so
 * readers can access every field without checking the type first.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Node;

import java.util.List;

/**
 * One observed change: a childList edits children (added and removed), an attributes change
 * carries the attribute's name and namespace, and a characterData edits a text node; oldValue
 * is the value before the change.
 */
public record MutationRecord(String type, Node target, List<Node> addedNodes,
        List<Node> removedNodes, Node previousSibling, Node nextSibling,
        String attributeName, String attributeNamespace, String oldValue) {

    static MutationRecord childList(Node target, List<Node> added, List<Node> removed,
            Node previous, Node next) {
        // Only this kind sets the sibling fields; its attribute fields and oldValue stay null.
        return new MutationRecord("childList", target, added, removed, previous, next,
                null, null, null);
    }

    static MutationRecord attributes(Node target, String name, String namespace, String old) {
        return new MutationRecord("attributes", target, List.of(), List.of(), null, null,
                name, namespace, old);
    }

    static MutationRecord characterData(Node target, String old) {
        return new MutationRecord("characterData", target, List.of(), List.of(),
                null, null, null, null, old);
    }
}
