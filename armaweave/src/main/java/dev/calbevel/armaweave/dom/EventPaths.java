/*
 * Builds the propagation path DomEvents walks for an event at a node. steps starts at the node's
 * element and climbs with eventParent, which prefers a slotted element's slot, crosses from a
 * shadow root to its host unless the root is embedded or the non-composed event started there, and
 * stops at the document. At each step the target is retargeted to the current element once that
 * element lies outside the current target's tree, and the path is cut where relatedTarget would
 * retarget to the element itself. step records whether an element is a closed shadow root or a
 * slot reached inside a closed tree.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Event paths — the propagation path of an event dispatched at a node, across slots and
 * shadow boundaries, with target and relatedTarget retargeting. {@link DomEvents} walks the
 * result.
 */
final class EventPaths {
  private EventPaths() {}

  // Event types dispatched as non-composed.
  static final Set<String> NOT_COMPOSED = Set.of(
      "mouseenter", "mouseleave", "pointerenter", "pointerleave",
      "change", "submit", "reset", "scroll", "resize", "toggle", "select", "load", "error", "invalid", "cancel", "close");

  /**
   * The propagation steps for {@code n}, target first, each with its retargeted target. Empty
   * when {@code n} has no element to start from, or when {@code related} retargets to the
   * first element itself; the path ends before the first parent {@code related} retargets to.
   */
  static List<DomEvents.Step> steps(Element doc, Node n, boolean composed, Element related) {
    List<DomEvents.Step> steps = new ArrayList<>();
    Element first = n instanceof Element el ? el : n.parent();
    if (first == null) return steps;
    if (related != null && related != first && retarget(related, first) == first) return steps;
    Element firstRoot = rootOf(first);
    Element target = first;
    steps.add(step(first, target, false));
    Element prev = first;
    // firstRoot is fixed to the origin tree's root so a non-composed event stops only at its own
    // shadow boundary.
    for (Element parent = eventParent(doc, first, composed, firstRoot);
         parent != null;
         parent = eventParent(doc, parent, composed, firstRoot)) {
      // prev being slotted means this parent was reached through its slot.
      boolean viaSlot = Element.slotOf(prev) != null;
      // For an event inside host H's shadow tree, the target stays the inner node up to the shadow
      // root, then becomes H when the path reaches H, since H lies outside that root.
      if (!shadowIncludingAncestor(rootOf(target), parent)) {
        // The path ends before a parent that relatedTarget retargets to, so that parent receives
        // no step.
        if (related != null && retarget(related, parent) == parent) break;
        target = parent;
      }
      steps.add(step(parent, target, viaSlot));
      prev = parent;
    }
    return steps;
  }

  private static DomEvents.Step step(Element e, Element target, boolean viaSlot) {
    // The element itself is a closed shadow root.
    boolean closedRoot = e.shadowHost() != null && e.closedShadow();
    boolean slotInClosed = false;
    if (viaSlot) {
      Element r = rootOf(e);
      // The slot's own tree is a closed shadow tree.
      slotInClosed = r.shadowHost() != null && r.closedShadow();
    }
    return new DomEvents.Step(e, target, closedRoot, slotInClosed);
  }

  /**
   * The next element on an event's path: a slotted element's slot; for a shadow root, its host
   * — unless the root is embedded, or the event is non-composed and this is the origin root;
   * otherwise the parent. Null at the document.
   */
  private static Element eventParent(Element doc, Element e, boolean composed, Element firstRoot) {
    Element slot = Element.slotOf(e);
    if (slot != null) return slot;
    if (e.shadowHost() != null) {
      // Embedded roots always end the path; for a non-composed event only the origin root ends it,
      // and deeper roots still cross to their hosts.
      return !embedded(e) && (composed || e != firstRoot) ? e.shadowHost() : null;
    }
    Element p = e.parent();
    // The document element is never a step; its child answers null.
    return p == doc ? null : p;
  }

  /** Whether {@code root} is the shadow root of an HTML {@code <iframe>} or {@code <object>}. */
  static boolean embedded(Element root) {
    Element h = root.shadowHost();
    return h != null && h.namespace().equals("html") && (h.tag().equals("iframe") || h.tag().equals("object"));
  }

  /** The root of {@code e}'s tree — its top ancestor (a detached node roots itself). */
  static Element rootOf(Element e) {
    Element r = e; while (r.parent() != null) r = r.parent(); return r;
  }

  /** Whether {@code a} is {@code b} or a shadow-including ancestor of it: parents, and the
   *  shadow host where a tree has no parent. */
  private static boolean shadowIncludingAncestor(Node a, Node b) {
    // Climbs by parent, crossing to the shadow host when a tree has no parent, so a shadow root
    // counts as an ancestor of nodes in its host's tree.
    for (Node x = b; x != null; x = x.parent() != null ? x.parent() : (x instanceof Element e ? e.shadowHost() : null)) {
      if (x == a) return true;
    }
    return false;
  }

  /** Retargets {@code a} against {@code b}: climbs from {@code a} to the shadow host of its
   *  root until that root has no host or is a shadow-including ancestor of {@code b}. */
  static Element retarget(Element a, Node b) {
    for (;;) {
      Element r = rootOf(a);
      // Stops once a's tree is unhosted or encloses b; otherwise a becomes its root's host and the
      // climb repeats, tree by tree.
      if (r.shadowHost() == null || shadowIncludingAncestor(r, b)) return a;
      a = r.shadowHost();
    }
  }
}
