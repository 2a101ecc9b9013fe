/*
 * Implements contenteditable editing over a Document: it resolves editing hosts from attribute
 * states, places and moves a caret as (node, offset) points across text leaves, re-expresses held
 * points across tree mutations, and performs deletion, text insertion, Enter and Shift-Enter.
 * Deletion and caret stepping first flatten the host into its text leaves with texts and turn
 * element points into leaf points with textPoint. Enter and Shift-Enter first turn a text point
 * into a child boundary with beside or splitInlines, then rearrange whole nodes. Every mutation is
 * issued through Document calls, and each mutator returns the new caret point for the caller to
 * hold. The remapping functions are pure and keep a held point valid after each such call.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.Comment;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

/**
 * The mechanics of {@code contenteditable}: which elements are editable, the caret as a
 * {@code (node, offset)} point, and the node surgery editing needs.
 *
 * <p>Every mutation goes through {@link Document}, so the helpers here hold no state of
 * their own.
 */
public final class Editing {

  private Editing() {}

  /** A caret position: a node and an offset into it (character offset for text, child index
   *  for elements). */
  public record Point(Node node, int offset) {}

  // ---- editability --------------------------------------------------------------------------

  /** Normalized {@code contenteditable} state: {@code "true"}, {@code "false"},
   *  {@code "plaintext-only"}, or {@code null} (absent/invalid — the value inherits). */
  static String state(Element e) {
    // A null result means the attribute is absent, and the element's state then inherits.
    String v = e.attr("contenteditable");
    if (v == null) return null;
    return switch (v.toLowerCase(Locale.ROOT)) {
      // An empty value counts as true, so contenteditable="" yields "true"; any unrecognized value
      // falls to the default and returns null.
      case "", "true" -> "true";
      case "false" -> "false";
      case "plaintext-only" -> "plaintext-only";
      default -> null;
    };
  }

  /**
   * The editing host governing {@code n}: the outermost inclusive ancestor with an editable
   * {@code contenteditable} state, walking up from {@code n} (or its parent, for a non-element)
   * and stopping at the first {@code contenteditable=false} ancestor. {@code null} when none.
   */
  public static Element editingHost(Node n) {
    // Text and comment nodes start from their parent element; a null node leaves e null, so the
    // loop is skipped and null is returned.
    Element e = n instanceof Element el ? el : n == null ? null : n.parent();
    Element host = null;
    while (e != null) {
      String s = state(e);
      if ("false".equals(s)) break;
      // host is overwritten on every editable level, so the outermost editable ancestor below the
      // first false wins: for div(true) > span(true) > text, host ends as the div.
      if (s != null) host = e;
      e = e.parent();
    }
    return host;
  }

  /**
   * Whether {@code e} is itself an editing host: it carries an editable
   * {@code contenteditable} state and is the host {@link #editingHost} resolves for it.
   */
  public static boolean isEditingHost(Element e) {
    // plaintext-only counts as editable here; a nested contenteditable=true inside another host
    // fails the last test because editingHost resolves to the outer host.
    return e != null && state(e) != null && !"false".equals(state(e)) && editingHost(e) == e;
  }

  /** Whether {@code n} is editable — it lives in an editing host's subtree. */
  public static boolean editable(Node n) { return editingHost(n) != null; }

  // ---- defaults -----------------------------------------------------------------------------

  /** Elements treated as opaque boundaries: the caret scanners ({@link #initialCaret},
   *  {@link #texts}) do not descend into them. */
  private static final Set<String> OPAQUE = Set.of(
      "input", "img", "hr", "textarea", "select", "button", "video", "audio", "iframe",
      "object", "embed", "canvas", "meter", "progress", "svg", "math");

  /**
   * Where the caret goes in a host: the first non-collapsible character of the first text
   * leaf, before a leading {@code <br>}, at the start of an element holding a
   * {@code contenteditable=false} or opaque child — or at the host's start otherwise.
   *
   * @param keepsWhiteSpace whether whitespace inside an element's text is preserved rather
   *   than collapsed; the host supplies it from style
   */
  public static Point initialCaret(Element host, Predicate<Element> keepsWhiteSpace) {
    Point p = scan(host, keepsWhiteSpace);
    return p != null ? p : new Point(host, 0);
  }

  /**
   * Depth-first, in child order, returning the first candidate found; null means the subtree
   * offered none, and initialCaret then falls back to the host's start.
   */
  private static Point scan(Element el, Predicate<Element> keeps) {
    List<Node> kids = el.children();
    for (int i = 0; i < kids.size(); i++) {
      Node k = kids.get(i);
      if (k instanceof Text t) {
        // Skip insignificant whitespace: collapsible characters outside preserved white-space
        // can't render. Characters not in the set — NBSP (U+00A0) above all — are content.
        String d = t.text();
        if (!d.isEmpty()) {
          // The preserve test is asked of el, the text's parent, so with preserved white-space any
          // non-empty text takes the caret at 0, even if it holds only spaces.
          if (keeps.test(el)) return new Point(t, 0);
          for (int j = 0; j < d.length(); j++) {
            // For "  hi" outside preserved white-space, the first non-collapsible character is at
            // index 2, giving (t, 2).
            if (!collapsible(d.charAt(j))) return new Point(t, j);
          }
        }
      } else if (k instanceof Element c) {
        // The point is a child index in el, so it sits just before the br.
        if (c.tag().equals("br")) return new Point(el, i); // before the br → its row
        // The answer is offset 0 of el, not the index of c, so the caret goes to the start of the
        // element containing the boundary.
        if ("false".equals(state(c)) || OPAQUE.contains(c.tag())) return new Point(el, 0);
        // A null result means the child held nothing usable, so the scan continues with the next
        // sibling.
        Point p = scan(c, keeps);
        if (p != null) return p;
      }
    }
    return null;
  }

  /** The white-space collapse set: space, tab, and newlines — NBSP (U+00A0) is content and
   *  never part of it. */
  static boolean collapsible(char c) {
    // Exactly space, tab, LF, CR and form feed; every other character, NBSP included, counts as
    // content.
    return c == ' ' || c == '\t' || c == '\n' || c == '\r' || c == '\f';
  }

  // ---- points, containment, order -----------------------------------------------------------

  /** Whether {@code n} is {@code ancestor} or a descendant of it (walks {@link Node#parent()});
   *  false when either is null. */
  public static boolean inside(Node ancestor, Node n) {
    if (ancestor == null || n == null) return false;
    for (Node p = n; p != null; p = p.parent()) if (p == ancestor) return true;
    return false;
  }

  /** Whether {@code a} is {@code n} or one of its ancestors. */
  static boolean inclusiveAncestor(Node a, Node n) {
    for (Node p = n; p != null; p = p.parent()) if (p == a) return true;
    return false;
  }

  /** Index of {@code n} among its parent's children; 0 for a parentless node. */
  static int indexOf(Node n) {
    Element p = n.parent();
    return p == null ? 0 : p.children().indexOf(n);
  }

  /** Node length: characters for {@link Text} and {@link Comment}, children for
   *  {@link Element}. */
  static int length(Node n) {
    if (n instanceof Text t) return t.text().length();
    if (n instanceof Comment c) return c.data().length();
    if (n instanceof Element e) return e.children().size();
    return 0;
  }

  /**
   * Relative order of two points (negative = {@code a} first). A point <i>inside</i> a child
   * counts as after that child; two points in sibling subtrees order by their branches under
   * the deepest common ancestor. Points in different trees always answer {@code 1}.
   */
  public static int compare(Point a, Point b) {
    if (a.node() == b.node()) return Integer.compare(a.offset(), b.offset());
    // a contains b: b's ancestor child under a versus a's offset places b.
    if (inclusiveAncestor(a.node(), b.node())) {
      // Climbs from b to the child of a that contains it; the loop ends because a is an inclusive
      // ancestor of b and the nodes differ.
      Node c = b.node();
      while (c.parent() != a.node()) c = c.parent();
      // A point inside child k counts as after boundary k: with a = (div, 2), b inside child 1
      // gives 1 (a is later), and b inside child 2 gives -1; distinct nodes never compare equal.
      return indexOf(c) < a.offset() ? 1 : -1;
    }
    // Mirrors the case above by swapping the arguments and negating the result.
    if (inclusiveAncestor(b.node(), a.node())) return -compare(b, a);
    // Neither node contains the other here; unrelated trees make before answer false, which is why
    // they compare as 1.
    return before(a.node(), b.node()) ? -1 : 1;
  }

  /** Whether {@code a} precedes {@code b}: the earlier branch at the first point where their
   *  root paths differ wins. False when they share no root. */
  private static boolean before(Node a, Node b) {
    // i counts the shared root-first prefix, so pa.get(i) and pb.get(i) are the diverging children
    // of one common parent.
    List<Node> pa = path(a), pb = path(b);
    int i = 0;
    while (i < pa.size() && i < pb.size() && pa.get(i) == pb.get(i)) i++;
    // i == 0 means different roots; the other two guards catch the containment case, which compare
    // has already handled.
    if (i == 0 || i >= pa.size() || i >= pb.size()) return false;
    return indexOf(pa.get(i)) < indexOf(pb.get(i));
  }

  /** Root-first ancestor chain of {@code n} (inclusive). */
  private static List<Node> path(Node n) {
    List<Node> out = new ArrayList<>();
    // Prepending builds the chain root-first, at a cost quadratic in depth.
    for (Node p = n; p != null; p = p.parent()) out.add(0, p);
    return out;
  }

  // ---- point remapping: how a held point follows the tree as nodes come and go ------------

  /** Re-expresses {@code p} across {@code node}'s removal from {@code parent} at {@code index}:
   *  a point on/in the removed subtree moves to the parent at the old position; a later
   *  point in the parent shifts down one. */
  public static Point removing(Point p, Node node, Element parent, int index) {
    if (p == null) return null;
    // A point on the removed node or anywhere in its subtree collapses to the gap the node leaves
    // behind.
    if (inclusiveAncestor(node, p.node())) return new Point(parent, index);
    // Removing index 2 turns (parent, 3) into (parent, 2); (parent, 2) itself stays because it was
    // before the removed child.
    if (p.node() == parent && p.offset() > index) return new Point(parent, p.offset() - 1);
    return p;
  }

  /** Re-expresses {@code p} across an insertion of {@code count} nodes at child {@code index}
   *  of {@code parent}: points in the parent after {@code index} shift up by {@code count}. */
  public static Point inserted(Point p, Element parent, int index, int count) {
    if (p == null) return null;
    // Strictly greater, so a point exactly at index stays before the new nodes: inserting 2 at
    // index 1 keeps (parent, 1) and turns (parent, 3) into (parent, 5).
    if (p.node() == parent && p.offset() > index) return new Point(parent, p.offset() + count);
    return p;
  }

  /** Re-expresses {@code p} across {@code node}.replaceData(offset, count, data of length
   *  {@code length}): points before the range stay, points after it move by the length
   *  delta, interior points clamp to the range start. */
  public static Point replacing(Point p, Node node, int offset, int count, int length) {
    if (p == null || p.node() != node) return p;
    int o = p.offset();
    // For offset 2, count 3 and length 1: o = 4 or o = 5 clamps to 2 (the range end is inclusive),
    // o = 7 becomes 5, and o = 2 stays.
    if (o > offset && o <= offset + count) return new Point(node, offset); // interior → clamp
    if (o > offset + count) return new Point(node, o + length - count); // after → move
    return p;                                                           // before → stay
  }

  /** Re-expresses {@code p} across {@code node}.splitText(offset): the fresh Text follows
   *  immediately, so offsets past the split migrate into it, and a parent point right after
   *  {@code node} shifts up one. */
  public static Point splitting(Point p, Text node, int offset, Text fresh) {
    if (p == null) return null;
    // Splitting "hello" at 2 moves offset 4 to (fresh, 2); an offset equal to the split point
    // stays at the end of the original node.
    if (p.node() == node && p.offset() > offset) return new Point(fresh, p.offset() - offset);
    Element parent = node.parent();
    // Only the parent offset exactly one past node shifts, on to the position after fresh.
    if (parent != null && p.node() == parent && p.offset() == parent.indexOf(node) + 1) {
      return new Point(parent, p.offset() + 1);
    }
    return p;
  }

  // ---- navigation ---------------------------------------------------------------------------

  /** The text leaves of {@code host} in document order, not descending into
   *  {@code contenteditable=false} or opaque elements. */
  static List<Text> texts(Element host) {
    List<Text> out = new ArrayList<>();
    collect(host, out);
    return out;
  }

  private static void collect(Element e, List<Text> out) {
    for (Node k : e.children()) {
      // Comments and other non-text nodes are skipped; only Text children become leaves.
      if (k instanceof Text t) out.add(t);
      else if (k instanceof Element c && !"false".equals(state(c)) && !OPAQUE.contains(c.tag())) collect(c, out);
    }
  }

  /** The text-leaf form of a point: a Text point passes through; an element point becomes
   *  the first leaf at/after it in document order, else the end of the last leaf. Null when
   *  the host has no text. */
  static Point textPoint(List<Text> texts, Point p) {
    // A text point passes through even if it is not one of these leaves; step checks for that.
    if (p.node() instanceof Text) return p;
    for (Text t : texts) {
      // The first leaf whose start is at or after p wins: for (div, 1), a leaf in child 0 starts
      // before p and a leaf in child 1 is chosen.
      if (compare(new Point(t, 0), p) >= 0) return new Point(t, 0);
    }
    if (texts.isEmpty()) return null;
    Text last = texts.get(texts.size() - 1);
    // Every leaf lies before p, so the point goes to the end of the last leaf.
    return new Point(last, last.text().length());
  }

  /** One caret movement step in UTF-16 code units, crossing leaf boundaries within the host:
   *  {@code forward} → next position, else previous. Steps over a surrogate pair whole. At a
   *  host edge the point stays where it is. */
  public static Point step(Element host, Point p, boolean forward) {
    // The leaf list is rebuilt on every call, so each step costs time linear in the host's size.
    List<Text> texts = texts(host);
    Point at = textPoint(texts, p);
    if (at == null) return p;
    Text t = (Text) at.node();
    int i = texts.indexOf(t), o = at.offset();
    // This covers a Text point that texts excluded, such as one inside an opaque or
    // contenteditable=false element.
    if (i < 0) return p; // point outside the host's text leaves
    while (true) {
      String d = t.text();
      // In "a" followed by a surrogate pair, offset 1 is a high surrogate and moves to 3; a high
      // surrogate at the last index moves by one only.
      if (forward && o < d.length()) return new Point(t, o + (Character.isHighSurrogate(d.charAt(o)) && o + 1 < d.length() ? 2 : 1));
      if (!forward && o > 0) return new Point(t, o - (Character.isLowSurrogate(d.charAt(o - 1)) && o > 1 ? 2 : 1));
      // At a leaf's edge the walk moves to the neighbouring leaf and loops, so leaving the end of
      // "ab" forward lands at ("cd", 1) and empty leaves are passed over.
      int j = forward ? i + 1 : i - 1;
      // The answer is the text-leaf form, so an element point at a host edge still comes back
      // normalized to a leaf.
      if (j < 0 || j >= texts.size()) return new Point(t, o); // host edge: no move
      i = j; t = texts.get(i); o = forward ? 0 : t.text().length();
    }
  }

  // ---- surgery ------------------------------------------------------------------------------

  /**
   * Deletes the span between two points (either order), through {@code doc}. Returns the
   * collapsed start point.
   */
  public static Point delete(Document doc, Element host, Point a, Point b) {
    // After the swap a is never later than b.
    if (compare(a, b) > 0) { Point t = a; a = b; b = t; }
    List<Text> texts = texts(host);
    Point s = textPoint(texts, a), e = textPoint(texts, b);
    // With no text, or with the ends meeting at one leaf position, nothing is removed and the
    // earlier point returns unchanged.
    if (s == null || e == null || compare(s, e) >= 0) return a;
    Text st = (Text) s.node(), et = (Text) e.node();
    if (st == et) {
      doc.deleteData(st, s.offset(), e.offset() - s.offset());
      return s;
    }
    // Whole nodes strictly between the two ends leave with their subtrees.
    List<Node> gone = new ArrayList<>();
    // The two-flag array is shared by every recursive call, so the walk's progress survives
    // returning from a subtree.
    between(host, st, et, gone, new boolean[] {false, false});
    // between collects whole nodes without descending into them, so no collected node lies inside
    // another.
    for (Node n : gone) if (n.parent() != null) doc.removeChild(n.parent(), n);
    // Truncating the start leaf and then the head of the end leaf are separate nodes, so the end
    // offset still holds after the first call.
    doc.deleteData(st, s.offset(), st.text().length() - s.offset());
    doc.deleteData(et, 0, e.offset());
    return new Point(st, s.offset());
  }

  /** Collects nodes strictly between {@code start} and {@code end} in a document-order walk
   *  (state: {seenStart, seenEnd}), skipping subtrees containing the end. */
  private static void between(Element e, Node start, Node end, List<Node> out, boolean[] state) {
    for (Node k : new ArrayList<>(e.children())) {
      // Once the end has been seen, every caller up the recursion stops too.
      if (state[1]) return;
      if (k == end) { state[1] = true; return; }
      // After the start, a sibling that does not hold the end leaves whole; one that holds it is
      // descended so only its content before the end is taken.
      if (state[0] && !inclusiveAncestor(k, end)) { out.add(k); continue; }
      if (k == start) { state[0] = true; continue; }
      // In <p>[start]<b>x</b></p><p><i>y</i>[end]</p>, the b is collected, then the second p is
      // descended, the i is collected and the walk stops at end.
      if (k instanceof Element c) between(c, start, end, out, state);
    }
  }

  /**
   * Inserts text at a point, through {@code doc}. An element point uses the adjacent text
   * leaf (the preceding one preferred) or a new empty one. Outside preserved white-space, a
   * typed space that would collapse is stored as NBSP, and a stored NBSP that typing after it
   * makes visible turns back into a space. Returns the caret after the inserted text.
   *
   * @param keepsWhiteSpace whether whitespace inside an element's text is preserved rather
   *   than collapsed
   */
  public static Point insert(Document doc, Point p, String s, Predicate<Element> keepsWhiteSpace) {
    Text t;
    int o;
    if (p.node() instanceof Text txt) { t = txt; o = p.offset(); }
    else if (p.node() instanceof Element el) {
      // Use the text leaf beside p (preceding preferred); when there is none, create one in
      // place so the typed text has somewhere to go.
      List<Node> kids = el.children();
      // An offset past the child count is clamped to the end of the element.
      int i = Math.min(p.offset(), kids.size());
      if (i > 0 && kids.get(i - 1) instanceof Text prev) { t = prev; o = prev.text().length(); }
      else if (i < kids.size() && kids.get(i) instanceof Text next) { t = next; o = 0; }
      else {
        // With no text on either side, an empty leaf is created at index i and the caret goes to
        // its start.
        t = doc.createTextNode("");
        doc.insertBefore(el, t, i < kids.size() ? kids.get(i) : null);
        o = 0;
      }
    } else return p; // neither text nor element: nothing to insert into
    String d = t.text();
    // Clamps an out-of-range text offset to the end of the text.
    o = Math.min(o, d.length());
    // A detached leaf is treated as not preserving white-space.
    boolean keeps = t.parent() != null && keepsWhiteSpace.test(t.parent());
    final int start = o;
    String put = s;
    String head = d.substring(0, start), tail = d.substring(start);
    // Only the exact one-space string gets this treatment; longer strings are inserted as given.
    if (!keeps && s.equals(" ")) {
      // A typed space that would collapse away (start of run, after collapsible whitespace,
      // or end of run) is stored as NBSP.
      boolean vanish = head.isEmpty() || tail.isEmpty()
          || Editing.collapsible(head.charAt(head.length() - 1));
      if (vanish) put = "\u00A0";
    } else if (!keeps && !s.isEmpty() && !Editing.collapsible(s.charAt(0)) && head.endsWith("\u00A0")
        && head.length() > 1
        && head.charAt(head.length() - 2) != '\u00A0'
        && !Editing.collapsible(head.charAt(head.length() - 2))) {
      // A stored NBSP between visible characters no longer needs to be one: it converts back
      // to an ordinary space before the text lands. A lone NBSP, or one after another NBSP
      // or whitespace, stays.
      head = head.substring(0, head.length() - 1) + " ";
    }
    // head differs only when its last character was swapped, so exactly one character at start - 1
    // is replaced; the length is unchanged and start stays valid for the insertion below.
    if (!head.equals(d.substring(0, start))) doc.replaceData(t, start - 1, 1, head.substring(start - 1));
    doc.insertData(t, start, put);
    // head.length() equals start, so the caret lands just after the inserted text.
    return new Point(t, head.length() + put.length());
  }

  // ---- block structure: Enter and Shift-Enter against the host -----------------------------

  /** Block-level tags Enter splits at. */
  private static final Set<String> BLOCKS = Set.of(
      "p", "div", "h1", "h2", "h3", "h4", "h5", "h6", "li", "blockquote",
      "dd", "dt", "section", "article", "header", "footer", "main", "nav", "aside", "figure",
      "figcaption");
  /**
   * insertParagraph uses these to leave a heading at its end for a fresh div instead of a second
   * heading.
   */
  private static final Set<String> HEADINGS =
      Set.of("h1", "h2", "h3", "h4", "h5", "h6");

  /** Ensures a point sits BESIDE a child rather than inside a Text: splits the run and
   *  answers the element above it; an element point passes through. An offset at either end
   *  of the text answers the position before/after it without splitting. */
  private static Point beside(Document doc, Point p) {
    if (p.node() instanceof Text t) {
      Element up = t.parent();
      int at = indexOf(t);
      // Ends of the text need no split: offset 0 is the boundary before the leaf and the full
      // length is the boundary after it.
      if (p.offset() <= 0) return new Point(up, at);
      if (p.offset() >= t.text().length()) return new Point(up, at + 1);
      doc.splitText(t, p.offset());
      // Splitting "hello" at 2 leaves "he" at index at and "llo" following it, and the point sits
      // between them.
      return new Point(up, at + 1);
    }
    return p;
  }

  /** Whether {@code n} shows nothing: empty text, or an element other than {@code <br>} or an
   *  opaque one whose children are all blank. Other nodes count as blank. */
  private static boolean blank(Node n) {
    if (n instanceof Text t) return t.text().isEmpty();
    if (n instanceof Element e) {
      // A br or opaque element always shows something, so <span><br></span> is not blank while
      // <span><b></b></span> is.
      if (e.tag().equals("br") || OPAQUE.contains(e.tag())) return false;
      for (Node k : e.children()) if (!blank(k)) return false;
      return true;
    }
    // Comments and any other node kinds count as blank; whitespace-only text does not, since it is
    // non-empty.
    return true;
  }

  /** An empty block gets a placeholder {@code <br>} so it keeps a line the caret can stand
   *  on. */
  private static void hold(Document doc, Element block) {
    if (blank(block)) doc.appendChild(block, doc.createElement("br"));
  }

  /** Shallow clone of {@code e} without its id. */
  private static Element copy(Document doc, Element e) {
    Element c = (Element) doc.cloneNode(e, false);
    // The id is dropped so the original and its copy never share one.
    doc.removeAttribute(c, "id");
    return c;
  }

  /** Moves {@code from.children[i..]} into {@code to}, in order (no copies). */
  private static void move(Document doc, Element from, int i, Element to) {
    // The children are snapshotted first so the loop does not iterate the live list while nodes
    // leave it.
    List<Node> kids = new ArrayList<>(from.children().subList(Math.min(i, from.children().size()), from.children().size()));
    for (Node k : kids) doc.appendChild(to, k);
  }

  /** The block that splits for {@code n}: its nearest ancestor in BLOCKS below the host, else
   *  the host. */
  private static Element blockOf(Element host, Node n) {
    // The walk stops at the host, so blocks above the host never count; reaching a null parent
    // also falls back to the host.
    for (Element e = n instanceof Element el ? el : n.parent(); e != null && e != host; e = e.parent()) {
      if (BLOCKS.contains(e.tag())) return e;
    }
    return host;
  }

  /**
   * Splits every element between the point and {@code block}, so the point becomes a child
   * boundary of the block. An element left blank by the cut is removed and the point stays
   * at its position.
   *
   * @return the boundary point: {@code (block, k)} — {@code k} children of the block precede
   *   the caret
   */
  private static Point splitInlines(Document doc, Element block, Point p) {
    p = beside(doc, p);
    // Each pass cuts one inline level: the children from the offset move into a shallow copy
    // placed right after the element, and the point rises to the boundary between the two.
    while (p.node() != block && p.node() instanceof Element e) {
      Element fresh = copy(doc, e);
      move(doc, e, p.offset(), fresh);
      Element up = e.parent();
      int at = indexOf(e);
      doc.insertBefore(up, fresh, at + 1 < up.children().size() ? up.children().get(at + 1) : null);
      // Empty after the cut: the element comes out and the point stays at its boundary.
      if (blank(e) && !e.tag().equals("br")) {
        doc.removeChild(up, e);
        p = new Point(up, at);
      } else p = new Point(up, at + 1);
    }
    return p;
  }

  /**
   * Enter: splits the caret's block at the point, through {@code doc}, and gives any empty
   * side a placeholder {@code <br>}. A host with no enclosing block splits into two
   * {@code <div>}s; Enter at the end of a heading continues in a fresh {@code <div>}.
   *
   * @return the caret's home on the later side
   */
  public static Point insertParagraph(Document doc, Element host, Point at,
                                      Predicate<Element> keepsWhiteSpace) {
    Element block = blockOf(host, at.node());
    // After this, exactly i children of block precede the caret.
    Point p = splitInlines(doc, block, at);
    int i = p.offset();
    Element second;
    if (block == host) {
      // No enclosing block: the host's children are split into two <div>s.
      Element first = doc.createElement("div");
      second = doc.createElement("div");
      List<Node> kids = new ArrayList<>(host.children());
      // Host children [A, B, C] with i = 1 give first = [A] and second = [B, C]; appending moves
      // them, leaving the host empty for the two divs.
      for (int k = 0; k < kids.size(); k++) doc.appendChild(k < i ? first : second, kids.get(k));
      doc.appendChild(host, first); doc.appendChild(host, second);
      hold(doc, first);
    } else {
      // Heading-end Enter breaks out to a fresh div; the normal case continues a copy.
      boolean atEnd = tail(block, i);
      // Only a heading split with nothing visible after the caret gets a div; trailing blank nodes
      // still move into it.
      second = HEADINGS.contains(block.tag()) && atEnd ? doc.createElement("div") : copy(doc, block);
      move(doc, block, i, second);
      Element up = block.parent();
      int bi = indexOf(block);
      // second is placed immediately after block in its parent.
      doc.insertBefore(up, second, bi + 1 < up.children().size() ? up.children().get(bi + 1) : null);
      // Enter at the very start of a block leaves it empty, so it receives a placeholder br.
      hold(doc, block);
    }
    hold(doc, second);
    // The caret goes to the first usable position of the later side, found the same way as for a
    // freshly focused host.
    return initialCaret(second, keepsWhiteSpace);
  }

  /** Whether a point at child {@code i} of the block is effectively the block's end: every
   *  child from there on is blank. */
  private static boolean tail(Element block, int i) {
    List<Node> kids = block.children();
    for (int k = i; k < kids.size(); k++) if (!blank(kids.get(k))) return false;
    return true;
  }

  /**
   * Shift-Enter: inserts a {@code <br>} beside the point, through {@code doc}, plus a trailing
   * placeholder {@code <br>} when nothing visible follows the break up to its block, so the
   * new line can hold the caret.
   *
   * @return the point just after the inserted break (the start of a following text node when
   *   there is one)
   */
  public static Point insertLineBreak(Document doc, Element host, Point at) {
    Element block = blockOf(host, at.node());
    Point p = beside(doc, at);
    // beside always answers an element point, so the cast holds.
    Element up = (Element) p.node();
    int i = p.offset();
    Element br = doc.createElement("br");
    doc.insertBefore(up, br, i < up.children().size() ? up.children().get(i) : null);
    // The break ends its line when everything after it is blank, up through the ancestors
    // to the block.
    boolean last = true;
    Element e = up;
    int from = indexOf(br) + 1;
    // Checks the siblings after the br, then the siblings after each enclosing element, up to the
    // block: for <p>ab|</p> nothing visible follows, so last stays true.
    while (last) {
      for (int k = from; k < e.children().size(); k++)
        if (!blank(e.children().get(k))) { last = false; break; }
      // Stops at the block or at the root, whichever comes first.
      if (e == block || e.parent() == null) break;
      from = indexOf(e) + 1;
      e = e.parent();
    }
    // The placeholder goes immediately after the new br.
    if (last) doc.insertBefore(up, doc.createElement("br"),
        indexOf(br) + 1 < up.children().size() ? up.children().get(indexOf(br) + 1) : null);
    int bi = indexOf(br);
    // Text after the break takes the caret at its start; otherwise the caret is the element point
    // just after the br, which is before any placeholder.
    return bi + 1 < up.children().size() && up.children().get(bi + 1) instanceof Text t
        ? new Point(t, 0) : new Point(up, bi + 1);
  }
}
