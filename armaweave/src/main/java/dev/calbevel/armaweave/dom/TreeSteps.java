package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;

/**
 * Hooks called around changes to the node tree. All default to no-ops.
 */
public interface TreeSteps {
    /** {@code node} is about to leave {@code parent} at {@code index}. */
    default void removing(Node node, Element parent, int index) {}

    /** {@code count} consecutive children of {@code parent} now occupy
     *  {@code [index, index + count)}. */
    default void inserted(Element parent, int index, int count) {}

    /** {@code node}'s data over {@code [offset, offset + count)} is being
     *  replaced by {@code length} chars. */
    default void replacingData(Node node, int offset, int count, int length) {}

    /** {@code node} is split at {@code offset}; {@code fresh} holds the tail. */
    default void splitting(Text node, int offset, Text fresh) {}

    /** The attribute {@code localName} in {@code namespace} changed on
     *  {@code element}. */
    default void attributeChanged(Element element, String localName, String namespace) {}
}
