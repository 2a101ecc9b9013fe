/*
 * Carries out attribute setting and removal for a Document, with every side effect a change
 * triggers. A call on an element owned by another document is forwarded to that document's
 * instance, so the work runs against the owner. After the attribute map changes, it emits the
 * mutation record and tree-step notice, then reports the node change, and then prompts image or
 * media handling. It then touches the sheet for link and style elements and finally queues the
 * custom-element reaction, in that order. Helpers translate between stored keys, which may carry a
 * prefix, and a namespace plus local name.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;

import java.util.Objects;
import java.util.Set;

/**
 * Attributes facet: set/remove (with the attribute record, mutation log,
 * image/sheet touches, and custom-element attribute reactions) plus
 * attribute lookup helpers. This class owns only behavior.
 */
final class DocumentAttributes {

    private final Document self;

    DocumentAttributes(Document self) {
        this.self = self;
    }

    /** setAttribute's body; forwards to the element's own document. */
    void setAttribute0(Element e, String name, String value) {
        self.actor.check("Document.setAttribute");
        Document d = self.docOf(e);
        // Forwarding keeps records and sheet touches in the element's own document; the target
        // runs the actor check again.
        if (d != self) {
            d.attrs.setAttribute0(e, name, value);
            return;
        }
        // Validation comes before any change, so an invalid name throws DomException with
        // InvalidCharacterError and leaves the attributes untouched.
        if (!Document.validName(name)) {
            throw new DomException("InvalidCharacterError",
                    "'" + name + "' is not a valid attribute name");
        }
        String key = Document.attrName(e, name);
        // put returns the prior value, null when the attribute is new, and that value travels on
        // as the old value to the record, the node report and the reaction.
        String old = e.attrs().put(key, value);
        attributeRecord(e, key, old);
        self.changedNode(e, key, old);
        imageAttribute(e, key);
        // The sheet touch receives both the parent and the element.
        if (sheetAttribute(e, key)) self.tree.sheetTouch(e.parent(), e);
        // Here the reaction receives the local name, as removeKey passes it.
        attributeReaction(e, localOf(key, e.attrNamespace(key)), old, value);
    }

    /** Whether the attribute affects a link or style element's sheet. */
    static boolean sheetAttribute(Element e, String key) {
        // For example, a link's href or a style element's media gives true; any other tag gives
        // false.
        return switch (e.tag()) {
            case "link" -> key.equals("href") || key.equals("rel") || key.equals("media")
                    || key.equals("disabled") || key.equals("type") || key.equals("title");
            case "style" -> key.equals("media") || key.equals("type") || key.equals("title");
            default -> false;
        };
    }

    /** removeAttribute's body; forwards to the element's own document. */
    void removeAttribute0(Element e, String name) {
        self.actor.check("Document.removeAttribute");
        Document d = self.docOf(e);
        if (d != self) {
            d.attrs.removeAttribute0(e, name);
            return;
        }
        String key = Document.attrName(e, name);
        // No name validation here, unlike setAttribute: a name that is not stored just finds
        // nothing.
        removeKey(e, key);
    }

    /** Removes one attribute already resolved to its storage key. */
    void removeKey(Element e, String key) {
        // The namespace is read before removal because the records below need it and the entry is
        // cleared afterwards.
        String ns = e.attrNamespace(key);
        String old = e.attrs().remove(key);
        // An attribute that was absent produces no record, notice, report or reaction.
        if (old != null) {
            if (self.mutationSink != null) self.emit(MutationRecord.attributes(e, localOf(key, ns), ns, old));
            if (self.steps != null) self.steps.attributeChanged(e, localOf(key, ns), ns);
            //removing open is reported to the top layer
            if (key.equals("open")) self.topLayer.openRemoved(e);
            // Cleared only after the records and steps have used the namespace.
            e.attrNamespace(key, null);
            self.changedNode(e, key, old);
            imageAttribute(e, key);
            if (sheetAttribute(e, key)) self.tree.sheetTouch(e.parent(), e);
            attributeReaction(e, localOf(key, ns), old, null);
        }
    }

    /** Strips the prefix from a namespaced qualified attribute key. */
    static String localOf(String qualified, String ns) {
        // For example, "xlink:href" with a namespace gives "href". With no namespace, or a colon
        // at index 0, the key comes back whole.
        int c = qualified.indexOf(':');
        return ns != null && c > 0 ? qualified.substring(c + 1) : qualified;
    }

    /** Reports one attribute mutation to the observers. */
    void attributeRecord(Element e, String key, String old) {
        // Returns before the namespace lookup when there is neither a mutation sink nor steps.
        if (self.mutationSink == null && self.steps == null) return;
        String ns = e.attrNamespace(key);
        String local = localOf(key, ns);
        if (self.mutationSink != null) self.emit(MutationRecord.attributes(e, local, ns, old));
        if (self.steps != null) self.steps.attributeChanged(e, local, ns);
    }

    /** Reports image and media attribute changes that affect loading. */
    void imageAttribute(Element e, String key) {
        // With no host, all image and media reports are skipped.
        if (self.host == null) return;
        String tag = e.tag();
        if (tag.equals("img")) {
            if (Document.IMAGE_ATTRIBUTES.contains(key)) self.host.imageChanged(e);
        } else if (tag.equals("source")) {
            // For a source element the two checks are independent, so one key can both rerun its
            // image siblings and touch its parent's media.
            if (Document.SOURCE_ATTRIBUTES.contains(key)) self.imageSiblings(e.parent());
            if (Document.MEDIA_SOURCE_ATTRIBUTES.contains(key)) self.mediaOf(e.parent());
        } else if ((tag.equals("video") || tag.equals("audio")) && Document.MEDIA_ATTRIBUTES.contains(key)) {
            self.mediaTouch(e);
        }
    }

    /**
     * Queues attributeChangedCallback when {@code name} is in the element's
     * observed set, with the old and new values.
     */
    void attributeReaction(Element e, String name, String old, String value) {
        if (self.custom == null) return;
        Set<String> names = self.observed.get(e.tag());
        // All three must hold: the tag has an observed set, the set holds the name, and the
        // element has a custom name.
        if (names == null || !names.contains(name) || !e.customName()) return;
        // The callback is queued through react rather than run here; the lambda captures the name
        // and both values.
        self.react(e, () -> self.custom.attributeChanged(e, name, old, value));
    }

    /** An element's raw attribute key for a namespaced lookup, or null. */
    String findAttribute(Element e, String namespace, String local) {
        // Null and empty namespaces are treated alike as no namespace.
        String ns = namespace == null || namespace.isEmpty() ? null : namespace;
        for (String key : e.attrs().keySet()) {
            String kns = e.attrNamespace(key);
            // Gives the first key, in the map's iteration order, whose namespace and local name
            // both match.
            if (Objects.equals(kns, ns) && localOf(key, kns).equals(local)) return key;
        }
        return null;
    }

}
