/*
 * Converts buffered DOM edits for one layer into restyle keys and box marks. read() drains the
 * buffered node edits, together with elements whose children changed. It returns a mixed list of
 * Read records and Text nodes, and collects the elements whose child lists need syncing. mark()
 * then turns each entry into style, has(), and construction marks on the layer's BoxBuilder.
 * reread() and again() run the same diff-then-mark path for a single instance outside the buffer.
 * The diff compares a Names snapshot taken before the instance's names are re-expanded with the
 * instance afterwards, so the snapshot must be taken first.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Selector;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Turns buffered DOM edits into restyle keys and box marks for a layer. */
final class DomChanges {
  private final PageView pv;

  DomChanges(PageView pv) {
    this.pv = pv;
  }

  /** Whether a changed name is handled here rather than left in the buffer. */
  static boolean takes(String name) {
    // Only the ":focus own" name is left in the buffer; read() splits every other name off into
    // the set it handles.
    return !name.equals(":focus own");
  }

  /** What a read saw of an edit: the element, its bound instance if any, the changed keys, how far
   * the change reaches, the restyle kind, and whether boxes must be rebuilt or the element was
   * hidden. */
  record Read(Element el, Instance inst, Set<String> keys, int reach, int restyle,
      boolean boxes, boolean gone) {}

  /** A snapshot of an instance's naming, for diffing after a re-read. */
  record Names(Map<String, String> attrs, Map<String, Object> values, Set<String> classes,
      String id, int states) {
    /**
     * Copies the maps and set into new collections, so later updates to the instance's own
     * collections leave the snapshot as it was.
     */
    static Names of(Instance i) {
      return new Names(new HashMap<>(i.attrs), new HashMap<>(i.values), new HashSet<>(i.classes),
          i.id, DomChanges.states(i));
    }
  }

  /** Read the buffered edits: returns the reads and text nodes to mark, and collects into
   * {@code lists} every element whose child list needs syncing. */
  List<Object> read(PageView.Layer l, List<Element> kids, Map<Node, Set<String>> nodes,
      Set<Element> lists) {
    List<Object> out = new ArrayList<>();
    for (Element p : kids) {
      // Only connected elements that are not shadow hosts get an :empty check. The element is
      // added to lists in every case, even when it is not connected.
      Read empty = p.shadowHost() == null && pv.live.connected(p) ? emptied(l, p) : null;
      if (empty != null) out.add(empty);
      lists.add(p);
    }
    // The buffer is edited in place: text entries and fully handled element entries are removed,
    // and partly handled ones keep only their remaining names.
    Iterator<Map.Entry<Node, Set<String>>> it = nodes.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<Node, Set<String>> e = it.next();
      if (e.getKey() instanceof Text t) {
        it.remove();
        Element p = t.parent();
        if (p == null || !pv.live.connected(t)) continue;
        // Skipped without marking when the live view reports the parent as a hidden head and
        // headSame holds.
        if (pv.live.hiddenHead(p) && pv.live.headSame()) continue;
        out.add(t);
        // A text child counts for :empty too
        Read empty = p.shadowHost() == null ? emptied(l, p) : null;
        if (empty != null) out.add(empty);
      } else if (e.getKey() instanceof Element el) {
        // A null name set stands for an edit of the whole element. Later code treats null as
        // "every name": lists() then adds every candidate, and differ() may rebuild boxes.
        Set<String> mine = e.getValue() == null ? null : new HashSet<>();
        if (mine == null) it.remove();
        else {
          // Split the names into those taken now and those left in the buffer
          Set<String> rest = new HashSet<>();
          for (String name : e.getValue()) (takes(name) ? mine : rest).add(name);
          // If every name is left in the buffer, the entry stays unchanged and the element gets no
          // read this round.
          if (mine.isEmpty()) continue;
          if (rest.isEmpty()) it.remove();
          else e.setValue(rest);
        }
        if (!pv.live.connected(el)) continue;
        if (pv.live.hiddenHead(el) && pv.live.headSame()) continue;
        // Shadow hosts only get their child list synced; no Read is made for them.
        if (el.shadowHost() != null) {
          lists.add(el);
          continue;
        }
        Read r = names(l, el, mine);
        out.add(r);
        lists(l, el, mine, r, lists);
      }
    }
    return out;
  }

  /** Collect the elements whose child lists may move with this edit: the element above it, an
   * edited details or shadow host, the host of a slotted element's parent, and the host of a
   * renamed slot. */
  private void lists(PageView.Layer l, Element el, Set<String> names, Read r,
      Set<Element> lists) {
    Element p = el.parent();
    Element above = up(el);
    // The element above is added when the edit hid the element, or when the element had no
    // instance (null keys) but the element above has one.
    if (above != null && (r.gone() || r.keys() == null && instanceOf(l, above) != null)) lists.add(above);
    if (el.tag().equals("details") && (names == null || names.contains("open"))) lists.add(el);
    if (names == null && el.shadowRoot() != null) lists.add(el);
    if ((names == null || names.contains("slot")) && p != null && p.shadowRoot() != null) lists.add(p);
    // A renamed slot moves children between slots, so the shadow host of the slot's tree must
    // resync its child list.
    Element tree = Element.isSlot(el) && (names == null || names.contains("name")) ? el.treeRoot()
        : null;
    if (tree != null && tree.shadowHost() != null) lists.add(tree.shadowHost());
  }

  /** Flip an instance's stored emptiness if it no longer matches the element, returning the
   * {@code :empty} read to mark, or null when nothing moved. */
  private Read emptied(PageView.Layer l, Element p) {
    Instance i = instanceOf(l, p);
    // Returns null when the element has no instance in this layer, or when the stored flag already
    // matches. For example, bare=true with a new text child flips it to false.
    if (i == null || i.bare == p.emptyForSelectors()) return null;
    i.bare = !i.bare;
    Set<String> keys = Set.of(":empty");
    // Reach 0 and no box rebuild. The restyle kind is 1 only when some stored selector reads
    // ":empty"; otherwise it is 0.
    return new Read(p, null, keys, 0, readBy(keys, l.builder.invalidation()) ? 1 : 0, false, false);
  }

  /** State pseudo-classes tracked per instance; the index is the bit in {@link #states}. */
  private static final String[] STATE_NAMES = {
      "checked", "disabled", "enabled", "open", "closed", "visited", "popover-open", "modal",
      "valid", "invalid", "user-valid", "user-invalid", "required", "optional", "in-range",
      "out-of-range", "placeholder-shown", "read-only", "read-write", "default", "indeterminate",
      "fullscreen"};

  private static int states(Instance i) {
    int bits = 0;
    // Packs each tracked state into its array index. For example, checked alone gives 0b1, and
    // checked with disabled gives 0b11.
    for (int k = 0; k < STATE_NAMES.length; k++) if (i.state(STATE_NAMES[k])) bits |= 1 << k;
    return bits;
  }

  private Read names(PageView.Layer l, Element el, Set<String> given) {
    Instance i = instanceOf(l, el);
    // An element with no instance gives a Read with null keys; mark() then only touches has()
    // anchors for it.
    if (i == null) return new Read(el, null, null, 0, 0, false, false);
    Names was = Names.of(i);
    // The snapshot must be taken before expansion.names() re-derives the instance's names. Its
    // return value is passed as the shown flag.
    return differ(l, i, was, given, l.builder.expansion.names(i.box), false);
  }

  /** Whether an attribute only matters to selectors and never forces a box rebuild. */
  static boolean styleOnly(String attr) {
    // Any attribute not listed here, including "style", clears selectorsOnly in differ(). Every
    // non-style attribute outside this list also forces a box rebuild.
    return attr.equals("class") || attr.equals("id") || attr.equals("role") || attr.equals("title")
        || attr.startsWith("data-") || attr.startsWith("aria-");
  }

  /** Diff an instance's naming against a snapshot: collects the selector keys that changed
   * (attributes, classes, id, states), how far the change reaches, the restyle kind, and whether
   * boxes must be rebuilt. */
  Read differ(PageView.Layer l, Instance i, Names was, Set<String> given, boolean shown,
      boolean bound) {
    Element el = i.box.source;
    BoxBuilder b = l.builder;
    Map<String, String> attrs = was.attrs();
    Map<String, Object> values = was.values();
    Set<String> classes = was.classes();
    String id = was.id();
    int states = was.states();
    Selector.Deps deps = b.invalidation();
    Set<String> keys = new HashSet<>();
    Set<String> changed = new HashSet<>();
    if (given != null && given.contains(":defined")) keys.add(":defined");
    differ(attrs, i.attrs, changed);
    differ(values, i.values, changed);
    for (String n : changed) {
      String low = n.toLowerCase(Locale.ROOT);
      // Attribute keys are the lowercased name after an opening bracket. One is added only when
      // the Deps report that the old and new values flip a stored attribute test.
      if (deps.attrFlips(low, attrs.get(n), i.attrs.get(n))) keys.add("[" + low);
    }
    for (String c : classes) if (!i.classes.contains(c)) keys.add("." + c);
    for (String c : i.classes) if (!classes.contains(c)) keys.add("." + c);
    if (!Objects.equals(id, i.id)) {
      // The old id is keyed only when non-empty. The new id is keyed whenever it is non-null.
      if (id != null && !id.isEmpty()) keys.add("#" + id);
      if (i.id != null) keys.add("#" + i.id);
    }
    // XOR leaves only the states that changed. Old 0b01 (checked) against new 0b10 (disabled)
    // gives 0b11, so both ":checked" and ":disabled" become keys.
    int flipped = states ^ states(i);
    for (int k = 0; k < STATE_NAMES.length; k++) if ((flipped & 1 << k) != 0) keys.add(":" + STATE_NAMES[k]);
    boolean custom = el.tag().indexOf('-') >= 0; // custom element names contain a hyphen
    boolean selectorsOnly = true;
    // Boxes start dirty when the element is no longer shown. They also start dirty for a
    // whole-element edit (given null) on an element without a shadow root.
    boolean boxes = !shown || given == null && el.shadowRoot() == null;
    Set<String> low = new HashSet<>();
    for (String n : changed) {
      String name = n.toLowerCase(Locale.ROOT);
      // Skipped names do not enter low, so they affect neither reach, restyle kind, nor the box
      // flag.
      if (custom && !GLOBAL_ATTRIBUTES.contains(name)) continue; // custom elements: global attributes only
      low.add(name);
      if (!styleOnly(name)) selectorsOnly = false;
      if (!name.equals("style") && !styleOnly(name)) boxes = true;
    }
    // Grouping is start, or reversed, or (value on an li). A value change on any other tag does
    // not set countsChanged.
    if (low.contains("start") || low.contains("reversed") || low.contains("value") && el.tag().equals("li")) {
      b.constructionPass.countsChanged = true;
    }
    // Restyle kinds: 2 for a shadow host with no given names; 0 when the change is selector-only,
    // unread by any selector, and no attr() function is read; 8 when only "style" changed and
    // nothing reads the keys; otherwise 1. For example, a lone class change that no selector reads
    // gives 0, while a lone style change gives 8.
    boolean read = readBy(keys, deps);
    // 2: shadow host with no given names, 0: no selector reads the change, 8: only the style
    // attribute changed, 1: anything else
    int restyle = given == null && el.shadowRoot() != null ? 2
        : selectorsOnly && !read && !b.readsAttrFunction() ? 0
        : low.size() == 1 && low.contains("style") && !read ? 8 : 1;
    // The instance is carried in the Read only when bound is set. Gone is simply the negation of
    // shown.
    return new Read(el, bound ? i : null, keys, attributeReach(el, low), restyle, boxes, !shown);
  }

  /** Add to {@code out} every key whose value differs between the two maps or is in only one. */
  private static <V> void differ(Map<String, V> was, Map<String, V> now, Set<String> out) {
    for (Map.Entry<String, V> e : was.entrySet()) {
      // A key whose value became null, or which was removed, differs here because get() on the new
      // map returns null.
      if (!Objects.equals(e.getValue(), now.get(e.getKey()))) out.add(e.getKey());
    }
    // Keys present only in the new map are added as well, so additions, removals, and value
    // changes all count.
    for (String k : now.keySet()) if (!was.containsKey(k)) out.add(k);
  }

  /** Whether any changed key is read by a stored selector, in any position. */
  private static boolean readBy(Set<String> keys, Selector.Deps d) {
    // Checks every dependency set kept by the Deps, so any selector position counts as a read.
    for (String k : keys) {
      if (d.subject.contains(k) || d.ancestor.contains(k) || d.sibling.contains(k)
          || d.wild.contains(k) || d.has.contains(k) || d.hasAny.contains(k)) return true;
    }
    return false;
  }

  /** Attributes that still count on custom elements. */
  private static final Set<String> GLOBAL_ATTRIBUTES = Set.of("style", "hidden", "dir",
      "lang", "xml:lang", "tabindex", "contenteditable", "draggable", "popover", "inert",
      "id", "slot", "part", "exportparts", "is", "autofocus", "title", "accesskey");

  /** How far an attribute change reaches: bit 1 re-reads the subtree below, bit 2 the later
   * siblings. */
  private static int attributeReach(Element el, Set<String> names) {
    int reach = 0;
    for (String name : names) {
      switch (name) {
        // Bit 1 re-reads the subtree and bit 2 the later siblings. For example, "lang" together
        // with "is" gives 1|3 = 3.
        case "lang", "xml:lang", "dir", "inert", "part", "exportparts" -> reach |= 1;
        case "contenteditable", "is" -> reach |= 3;
        // On custom elements (tags with a hyphen) these three names reach nothing beyond the
        // element itself.
        case "disabled", "open", "name" -> reach |= el.tag().indexOf('-') >= 0 ? 0 : 3;
        default -> {}
      }
    }
    return reach;
  }

  /** Mark every collected read and text edit. */
  boolean mark(PageView.Layer l, List<Object> read) {
    boolean any = false;
    // Entries that are not Reads can only be the Text nodes that read() added.
    for (Object o : read) any |= o instanceof Read r ? mark(l, r) : text(l, (Text) o);
    return any;
  }

  /** Mark one read: the has() anchors, the boxes of a hidden element, the restyle with its reach,
   * and a construction climb when boxes must be rebuilt. */
  boolean mark(PageView.Layer l, Read r) {
    BoxBuilder b = l.builder;
    // No instance is used when keys are null (no instance at read time) or when the element was
    // hidden. A carried instance takes precedence over a new lookup.
    Instance i = r.keys() == null || r.gone() ? null : r.inst() != null ? r.inst() : instanceOf(l, r.el());
    // A hidden element passes null keys, so every has() list around it is treated as possibly
    // flipped.
    Set<String> keys = r.gone() ? null : r.keys();
    // A bound instance reports through marks.hasReached; otherwise the has() anchors are found by
    // walking the DOM.
    boolean any = r.inst() != null ? b.marks.hasReached(r.inst(), keys, false) : anchors(l, r.el(), keys);
    if (r.gone()) goneBoxes(l, r);
    if (i == null) return any;
    if (r.restyle() != 0) {
      // The subtree and sibling re-reads run before namesChanged, so the names they re-expand are
      // current when the marks are applied.
      if ((r.reach() & 1) != 0) below(b, i);
      if ((r.reach() & 2) != 0) later(b, i);
      b.marks.namesChanged(i, r.keys(), r.reach(), r.restyle());
      any = true;
    }
    // Subtree reach also triggers a construction climb, because inherited values such as lang or
    // dir can change boxes below.
    if (r.boxes() || (r.reach() & 1) != 0) {
      ConstructionClimb.mark(b, i, i.style, i.style);
      any = true;
    }
    return any;
  }

  /** Mark the boxes of a read's instance dirty and climb from its styled parent. */
  private void goneBoxes(PageView.Layer l, Read r) {
    Instance g = r.inst() != null ? r.inst() : instanceOf(l, r.el());
    // Nothing is marked when the instance has no parent, or its parent is unstyled; the climb
    // needs the parent's style.
    if (g == null || g.parent == null || g.parent.style == null) return;
    g.markBoxes();
    ConstructionClimb.mark(l.builder, g.parent, g.parent.style, g.parent.style);
  }

  /** Re-read the names of every bound box below the instance and mark their boxes. */
  private static void below(BoxBuilder b, Instance i) {
    for (Instance k : i.kids) {
      // Only boxes bound back to this instance with a source are re-expanded. Every descendant
      // gets markBoxes either way.
      if (k.box != null && k.box.inst == k && k.box.source != null) b.expansion.names(k.box);
      k.markBoxes();
      below(b, k);
    }
  }

  /** Re-read the names of every bound box among the instance's later siblings. */
  private static void later(BoxBuilder b, Instance i) {
    if (i.parent == null) return;
    boolean past = false;
    // Only siblings after i in the parent's list are touched. Unlike below(), these siblings are
    // not given box marks.
    for (Instance s : i.parent.kids) {
      if (s == i) past = true;
      else if (past && s.box != null && s.box.inst == s && s.box.source != null) {
        b.expansion.names(s.box);
      }
    }
  }

  /** Climb from the nearest shown instance around an element that has none of its own. */
  private boolean around(PageView.Layer l, Element el) {
    Instance a = shownAt(l, up(el));
    // Returns false when no shown instance exists up the chain, so the caller reports that nothing
    // was marked.
    if (a == null) return false;
    ConstructionClimb.mark(l.builder, a, a.style, a.style);
    return true;
  }

  /** Nearest instance at or around an element, or null when there is none or it is hidden
   * outside a select. */
  Instance shownAt(PageView.Layer l, Element el) {
    for (Element at = el; at != null; at = up(at)) {
      Instance a = instanceOf(l, at);
      // The first element that has an instance decides the result; the search does not continue
      // past a hidden one. A hidden instance inside a select still counts.
      if (a != null) return hidden(a) && !optionOf(a) ? null : a;
    }
    return null;
  }

  private static Element up(Element e) {
    // The assigned slot comes first. A parentless element climbs to its shadow host, and a parent
    // that has a shadow host is replaced by that host.
    Element slot = Element.slotOf(e);
    if (slot != null) return slot;
    Element p = e.parent();
    return p == null ? e.shadowHost() : p.shadowHost() != null ? p.shadowHost() : p;
  }

  /** Whether the instance or an ancestor is unstyled or display:none (unless it holds SVG). */
  static boolean hidden(Instance i) {
    for (Instance a = i; a != null; a = a.parent) {
      if (a.style == null) return true;
      // The first display:none ancestor ends the climb. It counts as hidden unless its box holds
      // SVG.
      if (a.style.isNone()) {
        return a.box == null || !SvgFixup.holdsSvg(a.box);
      }
    }
    return false;
  }

  /** Re-read an instance's names unless it was just remade, diff against the snapshot and mark
   * the result. Returns whether anything was marked. */
  boolean reread(PageView.Layer l, Instance i, Names was, Set<String> given, boolean remade) {
    BoxBuilder b = l.builder;
    boolean shown = true;
    if (!remade) {
      // Skipped when the instance was just remade, in which case shown stays true. Otherwise the
      // scope is refreshed and names are re-expanded inside pipeline.tracked, whose result gives
      // shown.
      i.scope = pv.pipeline.current(l, i.scope);
      shown = pv.pipeline.tracked(l, () -> b.expansion.names(i.box));
    }
    // The instance is carried in the Read, and so goes through hasReached, only when the source
    // element is not plain.
    Read r = differ(l, i, was, given, shown, !i.box.source.plain());
    boolean any = mark(l, r);
    // Any styled box also gets a paint mark and a request for a new record, even when the diff
    // found nothing.
    if (i.box.style != null) {
      i.box.markPaint();
      pv.needRecord = true;
    }
    if (r.gone() && i.parent != null && i.parent.style != null) {
      ConstructionClimb.mark(b, i.parent, i.parent.style, i.parent.style);
      any = true;
    }
    return any;
  }

  /** Re-read an element's names after an attribute edit. False when the layer is building or the
   * element has no instance. */
  boolean again(PageView.Layer l, Element el, String attr) {
    // Returns false while the layer is building. That is the only case, besides a missing
    // instance, where it does not report true; the result of reread() is not passed on.
    Instance i = l.build ? null : instanceOf(l, el);
    if (i == null) return false;
    Names was = Names.of(i);
    // The expansion's entry for the element is dropped after the snapshot is taken, so the re-read
    // derives fresh names.
    l.builder.expansion.forget(el);
    reread(l, i, was, Set.of(attr), false);
    return true;
  }

  /** Mark the has() anchors around a node, or around its parent for a non-element. */
  void anchorsOnly(PageView.Layer l, Node n) {
    // A text or other non-element node uses its parent. Passing null keys means every has() list
    // around the element is included.
    Element el = n instanceof Element e ? e : n.parent();
    if (el != null) anchors(l, el, null);
  }

  /** Mark the has() match lists around an element that the changed keys may flip; null keys
   * match every list. */
  private boolean anchors(PageView.Layer l, Element el, Set<String> keys) {
    BoxBuilder b = l.builder;
    // Returns early when no has() tests are watched, or when none of the given keys is read inside
    // a has() argument.
    if (!b.watchesHas() || keys != null && !readByHas(keys, b.invalidation())) return false;
    // Identity keys group the found tests by the exact element that holds them.
    Map<Element, Map<Selector.HasTest, BoxBuilder.HasSeen>> out = new IdentityHashMap<>();
    hasAround(b, out, el, keys);
    boolean any = false;
    for (Map.Entry<Element, Map<Selector.HasTest, BoxBuilder.HasSeen>> a : out.entrySet()) {
      Instance at = instanceOf(l, a.getKey());
      if (at != null) any |= b.marks.hasFlipped(at, a.getValue());
    }
    return any;
  }

  /** Whether any changed key is read inside a has() argument. */
  private static boolean readByHas(Set<String> keys, Selector.Deps d) {
    for (String k : keys) {
      if (d.has.contains(k) || d.hasAny.contains(k)) return true;
    }
    return false;
  }

  /** Collect the has() tests that may read the element: on its ancestors (through slots and
   * shadow hosts) and, when sibling arguments exist, on the earlier siblings along the way. */
  void hasAround(BoxBuilder b, Map<Element, Map<Selector.HasTest, BoxBuilder.HasSeen>> out,
      Element el, Set<String> keys) {
    // Scope bits: 1 for ancestors, 2 for the element's own earlier siblings, 4 for earlier
    // siblings anywhere on the path. The element's own previous sibling is tested with 6, and an
    // ancestor's earlier sibling with 4 only.
    int sub = 1, sib = 2, sibSub = 4;
    Set<Element> seen = Collections.newSetFromMap(new IdentityHashMap<>());
    ArrayDeque<Element> todo = new ArrayDeque<>();
    todo.add(el);
    while (!todo.isEmpty()) {
      Element at = todo.poll();
      // Slot and parent chains can meet again, so each element is visited once.
      if (!seen.add(at)) continue;
      // The element's own tests are skipped, because has() only reads other elements.
      if (at != el) hasAt(out, at, sub, keys);
      Element parent = at.parent();
      if (b.hasSiblingArgs && parent != null) {
        for (Node k : parent.children()) {
          if (k == at) break;
          if (k instanceof Element e) hasAt(out, e, at == el ? sib | sibSub : sibSub, keys);
        }
      }
      Element slot = at.assignedSlot();
      if (slot != null) todo.add(slot);
      Element up = parent != null ? parent : at.shadowHost();
      if (up != null) todo.add(up);
    }
  }

  /** Add an element's has() tests that cover the given scope and read the keys. */
  void hasAt(Map<Element, Map<Selector.HasTest, BoxBuilder.HasSeen>> out, Element el,
      int scope, Set<String> keys) {
    // Looks up the instance without the layer ownership check made by instanceOf().
    Instance i = pv.elements.instanceOf(el);
    Map<Selector.HasTest, BoxBuilder.HasSeen> seen = i == null ? null : i.hasSeen;
    if (seen == null) return;
    for (Map.Entry<Selector.HasTest, BoxBuilder.HasSeen> e : seen.entrySet()) {
      if ((e.getKey().scope() & scope) != 0 && e.getKey().reads(keys)) {
        // The first HasSeen found for a test is kept, and later duplicates are ignored.
        out.computeIfAbsent(el, k -> new HashMap<>()).putIfAbsent(e.getKey(), e.getValue());
      }
    }
  }

  /** Text content edit: update the text box in place when possible, otherwise climb from the
   * holding instance. */
  private boolean text(PageView.Layer l, Text t) {
    Element p = t.parent();
    Element slot = Element.slotOf(t);
    if (p.shadowRoot() != null && slot == null) return false; // unslotted child of a shadow host
    // The holder is the assigned slot, or the parent's shadow host when it has one, or the parent
    // itself.
    Element holder = slot != null ? slot : p.shadowHost() != null ? p.shadowHost() : p;
    Instance h = instanceOf(l, holder);
    if (h == null) return around(l, holder);
    // A hidden holder is not marked unless it sits inside a select.
    if (hidden(h) && !optionOf(h)) return false;
    dirAuto(h);
    Box tb = h.box.style == null ? null
        : textBox(h.box, h.box.key + "/n" + t.serial());
    // The boxes are rebuilt from the holder when no matching text box exists or when inPlace()
    // refuses.
    if (tb == null || !inPlace(l.builder, h, tb, t.text())) {
      ConstructionClimb.mark(l.builder, h, h.style, h.style);
      return true;
    }
    // The in-place path updates the collapsed text, asks for layout of that box only, and tells
    // the page selection that the tree changed.
    tb.setCollapsed(t.text(), tb.style, () -> InlineItems.langOf(tb));
    l.needLayout(tb);
    pv.pageSel.treeChanged();
    return true;
  }

  /** Whether the instance or an ancestor is a select box. */
  static boolean optionOf(Instance h) {
    for (Instance a = h; a != null; a = a.parent) {
      // Checks the box tag rather than the DOM, and walks from the instance itself up to the root.
      if (a.box != null && "select".equals(a.box.tag)) return true;
    }
    return false;
  }

  /** Find the text box with the given key among the kids, looking into anonymous boxes. */
  private static Box textBox(Box in, String key) {
    for (Box k : in.kids) {
      if (k.kind == Box.Kind.TEXT && key.equals(k.key)) return k;
      // Anonymous boxes are searched depth-first; other box kinds are not entered.
      if (k.kind == Box.Kind.ANONYMOUS) {
        Box deeper = textBox(k, key);
        if (deeper != null) return deeper;
      }
    }
    return null;
  }

  /** Whether a text box can take the new text in place instead of rebuilding its boxes. */
  static boolean inPlace(BoxBuilder b, Instance h, Box tb, String text) {
    // Refuses for SVG content, for blank old text, and for new text that collapses to blank.
    if (tb.style == null || tb.text == null || BoxBuilder.inSvg(tb) || h.box.svgKids != null
        || tb.text.isBlank() || tb.style.collapseSpaces(text).isBlank()) return false;
    if (tb.style.rubyRole != null || h.box.ranIn) return false;
    if (tb.style.display == Display.RUN_IN) return false;
    if (Emphasis.emphasisMark(tb.style) != null) return false;
    // A generated ::first-letter sibling refuses at once. Otherwise, when first-letter rules
    // exist, LetterReach must return no refusal.
    for (Box k : tb.parent.kids) if (k.generated && "::first-letter".equals(k.tag)) return false;
    return !b.hasFirstLetter || LetterReach.refusal(h.box, b::letterNamed) == null;
  }

  /** Restyle every ancestor with dir=auto, since its direction may depend on the text. */
  static void dirAuto(Instance h) {
    for (Instance a = h; a != null; a = a.parent) {
      String dir = a.attrs.get("dir");
      // The check includes the holder itself, and the "auto" match ignores case. Every matching
      // ancestor gets markStyle(RESTYLE_SUBTREE).
      if (dir != null && dir.equalsIgnoreCase("auto")) a.markStyle(Instance.RESTYLE_SUBTREE);
    }
  }

  /** The element's instance when it is bound to its own box and owned by this layer, else null. */
  Instance instanceOf(PageView.Layer l, Element el) {
    Instance i = pv.elements.instanceOf(el);
    // The instance counts only when its box points back to it, the box's source is this element,
    // and the layer has a box and owns the box key.
    return i != null && i.box != null && i.box.inst == i && i.box.source == el && l.box != null
        && l.owns(i.box.key) ? i : null;
  }
}
