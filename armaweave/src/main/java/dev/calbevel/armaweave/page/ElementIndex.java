/*
 * Answers which box, instance or resolved style an html element has by a lookup in ElementMaps
 * instead of a walk of the layer trees. ensure rebuilds the maps whenever the page's layer list or
 * any layer's root box differs by identity from the snapshot taken at the last rebuild. Between
 * rebuilds, replaced, indexed, unindexed and settle patch the maps in place, and they do nothing
 * while the index is not live. The readback object exposes these lookups, with styles and used
 * values, to the dom side.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Media;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.dom.Readback;
import dev.calbevel.armaweave.dom.ViewportMetrics;
import dev.calbevel.armaweave.html.Element;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Where html elements stand: the boxes and instances they produced, and what they resolve
 * to, kept incrementally so questions about an element answer from a map.
 *
 * The maps are rebuilt when the layer stack or a layer's root changed. [differs] checks
 * this index against a walk of the layers.
 */
final class ElementIndex {
  /** How many checks ran, and how many found the index differing from a walk. */
  static final AtomicLong CHECKED = new AtomicLong();
  static final AtomicLong DIFFERED = new AtomicLong();

  private static final System.Logger LOG = System.getLogger("armaweave.element.check");

  private final PageView pv;
  private boolean live;
  /**
   * Snapshot of the layer list and each layer's root at the last rebuild, which ensure compares by
   * identity. replaced updates rootsFor so that a swap it has already applied does not force a
   * rebuild.
   */
  private PageView.Layer[] layersFor = new PageView.Layer[0];
  private Box[] rootsFor = new Box[0];

  final ElementMaps maps = new ElementMaps();

  /** How many times the maps were rebuilt from the layers. */
  int made;

  /** Indexed boxes whose key does not yet map to them. */
  private final List<Box> unsettled = new ArrayList<>();

  ElementIndex(PageView pv) { this.pv = pv; }

  /** How many indexed boxes are not yet settled under their key. */
  int unsettled() { return unsettled.size(); }

  /** Forgets what the index holds; the next ensure rebuilds it from the live layers. */
  void stale() {
    // The patching methods return early until ensure runs again, so the cleared maps are refilled
    // only by a full rebuild.
    live = false;
    maps.clear();
    unsettled.clear();
  }

  /** The box the element is shown as, first in layer and tree order, or null. */
  Box boxOf(Element e) { ensure(); return shown(maps.boxes.first(e, this::before)); }

  private static Box shown(ElementMaps.Stands s) { return s == null ? null : s.shown(); }

  Instance instanceOf(Element e) { ensure(); return maps.instances.first(e, ElementIndex::before); }

  /** A hidden box built for the element, or null. */
  private Box hiddenBox(Element e) {
    ensure();
    return maps.hidden.get(e);
  }

  /** Rebuilds the maps when the layer stack or a layer's root is not what they hold. */
  private void ensure() {
    List<PageView.Layer> layers = pv.layers;
    // Counts as the same only when the index is live and every layer and root are the very objects
    // seen at the last rebuild. A new list holding the same layers still counts as the same.
    var same = live && layersFor.length == layers.size();
    for (int i = 0; same && i < layersFor.length; i++)
      same = layersFor[i] == layers.get(i) && rootsFor[i] == layers.get(i).box;
    if (same) return;
    live = true;
    made++;
    layersFor = layers.toArray(new PageView.Layer[0]);
    rootsFor = new Box[layersFor.length];
    maps.clear();
    unsettled.clear();
    for (var i = 0; i < layersFor.length; i++) {
      var root = rootsFor[i] = layersFor[i].box;
      if (root == null) continue;
      // Set.of() keeps nothing back. Passing byKey with unsettled records every non-text box whose
      // key does not yet map to it.
      maps.addTree(root, Set.of(), pv.byKey, unsettled);
      maps.addInstances(root.inst, Set.of());
    }
  }

  /** Whether [s] comes before [t]: by where they stand, then the box shown at its own place first. */
  private boolean before(ElementMaps.Stands s, ElementMaps.Stands t) {
    // Two stands at one box arise when a split-out box stands for its own element and for an
    // inline ancestor. In that case the stand whose shown box is that box itself comes first.
    return s.at() != t.at() ? before(s.at(), t.at()) : s.shown() == s.at();
  }

  private boolean before(Box a, Box b) {
    // The last argument compares two boxes by layerAt, so lower layers come first.
    return TreeOrder.before(a, b, x -> x.parent, x -> x.kids,
      (x, y) -> layerAt(x) < layerAt(y));
  }

  private static boolean before(Instance a, Instance b) {
    // Instances carry no layer, so the tie rule is always false.
    return TreeOrder.before(a, b, x -> x.parent, x -> x.kids, (x, y) -> false);
  }

  /** Which live layer [root] is the root of, or the number past them when it is none. */
  private int layerAt(Box root) {
    for (var i = 0; i < layersFor.length; i++)
      if (layersFor[i].box == root) return i;
    // A root that belongs to no live layer gets an index past all of them, so it sorts after every
    // layer.
    return layersFor.length;
  }

  /** The instances of [x]'s subtree whose boxes are not among [candidates]; null when the
   *  index is not live. */
  List<Instance> instancesBelow(Instance x, Collection<Box> candidates) {
    if (!live) return null;
    var out = new ArrayList<Instance>();
    // The candidates are copied into a HashSet so that each instance's box lookup is a hash
    // lookup.
    ElementMaps.collect(x, new HashSet<>(candidates), out);
    return out;
  }

  /** Swaps [old]'s tree for [fresh] in the maps, dropping [before] and the instances under
   *  candidates that are not kept. */
  void replaced(PageView.Layer l, Box old, Box fresh, Set<Box> kept, List<Instance> before,
                List<Box> candidates) {
    if (!live) return;
    // Kept subtrees are skipped by both the drop and the add, so their existing entries stay
    // untouched.
    maps.dropTree(old, kept);
    maps.dropInstances(before);
    for (var c : candidates) {
      if (kept.contains(c)) continue;
      var gone = new ArrayList<Instance>();
      ElementMaps.collect(c.inst, Set.of(), gone);
      maps.dropInstances(gone);
    }
    maps.addTree(fresh, kept, pv.byKey, unsettled);
    maps.addInstances(fresh.inst, kept);
    // Recording fresh as the layer's root keeps ensure from treating this swap as a changed root
    // and rebuilding.
    for (var i = 0; i < layersFor.length; i++)
      if (layersFor[i] == l && rootsFor[i] == old) rootsFor[i] = fresh;
  }

  /** Indexes [b], dropping [prev] when it is another box. */
  void indexed(Box b, Box prev) {
    if (!live) return;
    // prev leaves first, so the element never holds both the stale box and the new one.
    if (prev != null && prev != b) maps.box(prev, false);
    maps.box(b, true);
  }

  void unindexed(Box b) { if (live) maps.box(b, false); }

  /** Drops boxes under [top] from the unsettled list once their key maps to them; boxes
   *  no longer attached leave the maps. */
  void settle(Box top) {
    if (!live || unsettled.isEmpty()) return;
    // The predicate returns true to leave the list. A box under top that is still attached leaves
    // once byKey maps its key to it. A box no longer attached also leaves the maps. Boxes outside
    // top wait for a later call.
    unsettled.removeIf(b -> {
      if (!under(b, top)) return false;
      if (attached(b)) return pv.byKey.get(b.key) == b;
      maps.box(b, false);
      return true;
    });
  }

  private static boolean under(Box b, Box top) {
    for (var p = b; p != null; p = p.parent) if (p == top) return true;
    return false;
  }

  /** Whether [b]'s parent chain reaches a live layer root through parents whose kids
   *  hold each step. */
  private boolean attached(Box b) {
    var q = b;
    // A box whose parent pointer remains, but which its parent's kids no longer hold, counts as
    // detached at that step.
    for (var up = q.parent; up != null; up = q.parent) {
      if (!up.kids.contains(q)) return false;
      q = up;
    }
    // The topmost ancestor must be a live layer's root; a detached subtree's own top is not.
    for (var l : layersFor) if (l.box == q) return true;
    return false;
  }

  /** Walks the layers into fresh maps and compares them with the index. Null when they
   *  agree; else what differed first, and the index turns stale. */
  String differs() {
    // Calling ensure first means the index and the walk cover the same layers.
    ensure();
    var whole = new ElementMaps();
    for (var l : layersFor) {
      if (l.box == null) continue;
      // A null settled map and a null list skip unsettled tracking, which only the live index
      // keeps.
      whole.addTree(l.box, Set.of(), null, null);
      whole.addInstances(l.box.inst, Set.of());
    }
    CHECKED.incrementAndGet();
    var bad = maps.differs(whole);
    // maps.differs compares which entries each element has. firstDiffers then checks that both
    // sides pick the same first entry.
    if (bad == null) bad = firstDiffers(whole);
    if (bad == null) return null;
    DIFFERED.incrementAndGet();
    LOG.log(System.Logger.Level.WARNING, "The element index differs from a walk's: " + bad);
    // Marking the index not live makes the next lookup rebuild it from the layers.
    live = false;
    return bad;
  }

  /** The first element whose first box or instance differs between the two maps. */
  private String firstDiffers(ElementMaps whole) {
    // Boxes compare by Stands equality, and instances compare by identity.
    for (var e : whole.boxes.keys())
      if (!maps.boxes.first(e, this::before).equals(whole.boxes.first(e, this::before)))
        return "first box of " + e.tag() + " line " + e.line();
    for (var e : whole.instances.keys())
      if (maps.instances.first(e, ElementIndex::before)
          != whole.instances.first(e, ElementIndex::before))
        return "first instance of " + e.tag() + " line " + e.line();
    return null;
  }

  /** What an element resolves to without a box: its styled instance, or for a popover or
   *  dialog a style computed from its markup. Null when neither holds. */
  private Readback.Resolved contents(Element e, String pseudo) {
    // Only the element itself, with no pseudo, looks for an instance. A pseudo, or an element that
    // is neither a popover nor a dialog, gets null when no styled instance exists.
    var in = pseudo.isEmpty() ? instanceOf(e) : null;
    if (in != null && in.style != null) return new Readback.Resolved(in.style, null);
    if (!pseudo.isEmpty() || !(e.has("popover") || e.tag().equals("dialog"))) return null;
    return unmade(e);
  }

  /** The style an element would compute from its markup, its parent's resolved style and
   *  the first layer's sheet. */
  private Readback.Resolved unmade(Element e) {
    // The parent resolves through readback, so a chain of unboxed ancestors resolves upward.
    // Without a resolved parent, nothing is computed.
    var up = e.parent() == null ? null : readback.resolve(e.parent(), "");
    if (up == null) return null;
    // This always styles against the first layer's sheet, whatever layer the element would appear
    // in.
    var s = Style.compute(markup(e), up.style(),
      pv.layers.get(0).sheet, e.attr("style"), pv.media());
    return new Readback.Resolved(s, null);
  }

  /** The element's markup node with its element ancestors, for styling without a box. */
  private static MarkupNode markup(Element e) {
    var p = e.parent();
    // The chain stops at the root or at a parent whose tag starts with "#".
    return new MarkupNode(e, p == null || p.tag().startsWith("#") ? null : markup(p));
  }

  private final List<Runnable> environmentListeners = new ArrayList<>();

  /** Runs the listeners registered for environment changes. */
  void environmentChanged() {
    if (environmentListeners.isEmpty()) return;
    // A copy is iterated so that a listener which unregisters itself through the runnable from
    // onEnvironment does not disturb the loop.
    for (var r : List.copyOf(environmentListeners)) r.run();
  }

  final Readback readback = new Readback() {
    @Override
    public Resolved resolve(Element e, String pseudo) {
      var b = boxOf(e);
      // A shown box wins over a hidden one. A hidden box's style comes from its instance's
      // builder.
      var origin = b != null ? b : hiddenBox(e);
      if (origin == null) return contents(e, pseudo);
      var own = b != null ? b.style : origin.inst().builder.hiddenStyle(origin);
      // Used values come only with a shown box; a hidden box resolves to a style alone.
      if (pseudo.isEmpty())
        return new Resolved(own, b == null ? null :
          new UsedValues(b, pv.width, pv.height, pv.motion.now()));
      if (pseudo.startsWith("view-transition")) {
        // View-transition pseudos resolve only for an element whose box belongs to a root
        // instance.
        var k = b != null && b.inst().root ? pv.transitions.pseudo(pseudo) : null;
        return k == null ? null : new Resolved(k.style,
          new UsedValues(k, pv.width, pv.height, pv.motion.now()));
      }
      // A pseudo such as "before" matches a generated kid tagged "::before".
      if (b != null)
        for (var k : b.kids)
          if (k.generated && k.tag.equals("::" + pseudo))
            return new Resolved(k.style,
              new UsedValues(k, pv.width, pv.height, pv.motion.now()));
      // Any other pseudo, or one with no matching generated kid, resolves to a highlight style
      // derived from the element's own style, with no used values.
      return new Resolved(origin.inst().builder.highlightStyle(origin, own, pseudo), null);
    }

    @Override public Media.State media() { return pv.media(); }

    @Override public Runnable onEnvironment(Runnable listener) {
      environmentListeners.add(listener);
      // The returned runnable unregisters the listener. remove drops one occurrence, so a listener
      // added twice needs both runnables.
      return () -> environmentListeners.remove(listener);
    }

    @Override public ViewportMetrics viewport() {
      var root = pv.layers.get(0).box;
      // Width and height are rounded and given for both size pairs. Scroll comes from the first
      // layer's root, or is 0 when there is no root.
      float w = Math.round(pv.width);
      float h = Math.round(pv.height);
      return new ViewportMetrics(w, h, w, h, PageView.pixelRatio(pv.settings), pv.scale,
        root == null ? 0 : PageView.cssScrollX(root),
        root == null ? 0 : PageView.cssScrollY(root));
    }
  };
}
