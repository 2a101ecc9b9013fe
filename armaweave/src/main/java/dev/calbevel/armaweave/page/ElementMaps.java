/*
 * Holds three multimaps keyed by element: the stands of boxes, boxes found under hidden kids, and
 * instances. addTree and dropTree recurse a box tree to add or remove every entry, skipping
 * subtrees in the kept set. addInstances, collect and dropInstances do the same for instance
 * trees. differs reports the first element whose entries disagree with another ElementMaps, which
 * is how ElementIndex checks its patched maps against a fresh walk.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.html.Element;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The html side: what each element stands as, kept by element so its boxes and instances
 * are found without a tree walk.
 */
final class ElementMaps {
  /** The box shown for an element and the box where it stands; they differ for inline
   *  boxes that were split out. */
  record Stands(Box shown, Box at) {}

  /** Every box standing for an element, shown directly or through a split-out box. */
  final ByElement<Stands> boxes = new ByElement<>();

  /** Element boxes found under hidden kids. */
  final ByElement<Box> hidden = new ByElement<>();
  final ByElement<Instance> instances = new ByElement<>();
  /**
   * Counts boxes and instances walked by addTree, dropTree and addInstances. hiddenTree steps are
   * not counted.
   */
  long visited;

  void box(Box b, boolean add) {
    // Only non-generated element boxes with a source stand for themselves, as Stands(b, b).
    if (b.source != null && b.kind == Box.Kind.ELEMENT && !b.generated) {
      put(boxes, b.source, new Stands(b, b), add);
    }
    if (!b.splitOut) return;
    // A split-out box also stands for splitIn and each ancestor of it, up to the first one that
    // lacks a source or is not plain inline. Each of these is recorded with q shown at b.
    for (var q = b.splitIn; q != null && q.source != null && BoxGeometry.plainInline(q); q = q.parent)
      put(boxes, q.source, new Stands(q, b), add);
  }

  private static <T> void put(ByElement<T> map, Element e, T value, boolean add) {
    // Removal builds an equal value, so records match by their components.
    if (add) map.add(e, value); else map.remove(e, value);
  }

  /** Indexes [root]'s tree, skipping kept subtrees; non-text boxes that [settled] does not
   *  map to by their key go to [notIndexed]. */
  void addTree(Box root, Set<Box> kept, Map<String, Box> settled, List<Box> notIndexed) {
    // The isEmpty test skips the set lookup in the common case where nothing is kept.
    if (!kept.isEmpty() && kept.contains(root)) return;
    visited++;
    box(root, true);
    // Text boxes are never tracked as unsettled. A null settled map counts every other box as
    // unsettled.
    if (notIndexed != null && root.kind != Box.Kind.TEXT
        && (settled == null || settled.get(root.key) != root)) notIndexed.add(root);
    for (var k : root.kids) addTree(k, kept, settled, notIndexed);
    // Hidden kids go to the hidden map only, never to boxes.
    if (root.hiddenKids != null)
      for (var h : root.hiddenKids) hiddenTree(h, true);
  }

  void dropTree(Box root, Set<Box> kept) {
    if (!kept.isEmpty() && kept.contains(root)) return;
    visited++;
    box(root, false);
    for (var k : root.kids) dropTree(k, kept);
    if (root.hiddenKids != null)
      for (var h : root.hiddenKids) hiddenTree(h, false);
    if (root.svgKids != null)
      for (var s : root.svgKids) dropTree(s, kept);
  }

  private void hiddenTree(Box b, boolean add) {
    if (b.source != null && b.kind == Box.Kind.ELEMENT && !b.generated)
      put(hidden, b.source, b, add);
    for (var k : b.kids) hiddenTree(k, add);
    if (b.hiddenKids != null)
      for (var k : b.hiddenKids) hiddenTree(k, add);
    if (b.svgKids != null)
      for (var k : b.svgKids) hiddenTree(k, add);
  }

  /** The instances of a tree that have a box and whose box is not kept. */
  static void collect(Instance i, Set<Box> kept, List<Instance> out) {
    // Stops at an instance with no box or with a kept box, without visiting its kids.
    if (i.box == null || !kept.isEmpty() && kept.contains(i.box)) return;
    out.add(i);
    for (var k : i.kids) collect(k, kept, out);
  }

  void dropInstances(List<Instance> gone) {
    for (var i : gone)
      if (i.box != null && i.box.source != null) instances.remove(i.box.source, i);
  }

  void addInstances(Instance i, Set<Box> kept) {
    if (i.box == null || !kept.isEmpty() && kept.contains(i.box)) return;
    visited++;
    if (i.box.source != null) instances.add(i.box.source, i);
    for (var k : i.kids) addInstances(k, kept);
  }

  void clear() { boxes.clear(); hidden.clear(); instances.clear(); }

  /** Describes the first element whose entries differ between the two maps, or null. */
  String differs(ElementMaps other) {
    var bad = diff("box", boxes, other.boxes);
    if (bad == null) bad = diff("hidden box", hidden, other.hidden);
    return bad != null ? bad : diff("instance", instances, other.instances);
  }

  private static <T> String diff(String what, ByElement<T> a, ByElement<T> b) {
    for (var e : a.keys()) {
      var bad = diffAt(what, e, a.values(e), b.values(e), "held", "the walk's");
      if (bad != null) return bad;
    }
    // This second pass catches elements present only in the other map, reported as held 0.
    for (var e : b.keys())
      if (!a.keys().contains(e))
        return diffAt(what, e, List.of(), b.values(e), "held", "the walk's");
    return null;
  }

  private static <T> String diffAt(String what, Element e, List<T> a, List<T> b,
                                   String x, String y) {
    var same = a.size() == b.size();
    for (var i = 0; same && i < a.size(); i++) same = b.contains(a.get(i));
    return same ? null : what + " of " + e.tag() + " line " + e.line() + ": " + x + " "
      + a.size() + ", " + y + " " + b.size();
  }
}
