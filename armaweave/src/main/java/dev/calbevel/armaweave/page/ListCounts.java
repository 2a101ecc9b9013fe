/*
 * Decides whether counter and list-marker results computed for an old box tree can be reused for a
 * freshly built one. signature reduces the boxes that matter for counting to one ordered hash, and
 * token and countsOf hash the style and attributes that affect counting. stand combines a
 * signature comparison with carry. carry pairs the generated count-showing boxes by key and copies
 * their text from old to fresh. Copying happens in place as boxes match, so a false result can
 * leave some fresh text already replaced.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Display;
import dev.calbevel.armaweave.css.Style;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** List-marker counting: order signatures over counter-bearing boxes,
 *  style counting hashes, and the restyle carry of generated counter
 *  text. */
final class ListCounts {
  private ListCounts() {}

  /** Order signature of the counter/list-bearing boxes under b: each box's
   *  token is folded in preorder with its depth and the shallowest depth
   *  seen since the previous counted box (text excluded). */
  static long signature(Box b) {
    // state = {signature, shallowest depth since the last counted box}
    long[] state = {0, 0x7FFFFFFFL};
    // The root's depth 0 replaces the starting maximum on the first visit, unless the root is
    // text, in which case the signature is 0.
    walk(b, 0, state);
    return state[0];
  }

  private static void walk(Box b, int depth, long[] state) {
    // Text boxes end the descent, so nothing beneath them is visited.
    if (b.kind == Box.Kind.TEXT) return;
    // Records how far up the walk climbed between counted boxes. Two li at depth 2 under one
    // parent fold shallowest 2 for the second li. Under two uncounted depth-1 parents the second
    // li folds 1, so the signatures differ though the depths match.
    state[1] = Math.min(state[1], depth);
    int t = token(b);
    if (t != 0) {
      state[0] = Hash64.mix(((state[0] * 31L + t) * 31L + depth) * 31L + state[1]);
      // Resetting to this box's depth starts the next climb measurement here.
      state[1] = depth;
    }
    for (dev.calbevel.armaweave.page.Box k : b.kids) walk(k, depth + 1, state);
  }

  /** Counting hash of a style (odd), or 0 for no style or a `none` one. */
  static int countsOf(Style s) {
    // No style and a none style share 0, which a real style never yields because of the final | 1.
    if (s == null || s.isNone()) return 0;
    // content enters the hash only when it mentions quote or counter, so other content edits leave
    // the hash unchanged.
    return Objects.hash(
        s.display == Display.LIST_ITEM || s.inlineListItem || s.inlineBlockItem,
        s.props.get("counter-reset"), s.props.get("counter-increment"),
        s.props.get("counter-set"),
        s.display == Display.CONTENTS, s.containStyle,
        (s.props.get("content") != null && (s.props.get("content").contains("quote")
            || s.props.get("content").contains("counter"))) ? s.props.get("content") : null,
        BoxBuilder.prop(s, "list-style-type")) | 1;
  }

  /** Identity token of a counter- or list-bearing element box; 0 for boxes
   *  that take no part in counting. */
  private static int token(Box k) {
    Style s = k.style;
    // Only element boxes with a displayed style can take part.
    if (k.kind != dev.calbevel.armaweave.page.Box.Kind.ELEMENT || s == null || s.isNone()) return 0;
    boolean item = s.display == Display.LIST_ITEM || s.inlineListItem
        || s.inlineBlockItem;
    // Counting content is read only on generated boxes, and ol, ul and li tags only on
    // non-generated ones.
    String ct = k.generated ? s.props.get("content") : null;
    boolean counted = ct != null && (ct.contains("quote") || ct.contains("counter"));
    boolean structure = !k.generated && (k.tag.equals("ol") || k.tag.equals("ul")
        || k.tag.equals("li"));
    // A box with none of these features returns 0 and leaves no trace in signature.
    if (!item && !counted && !structure && s.props.get("counter-reset") == null
        && s.props.get("counter-increment") == null && s.props.get("counter-set") == null
        && !s.containStyle && s.display != Display.CONTENTS) return 0;
    int h = Objects.hash(item, s.props.get("counter-reset"),
        s.props.get("counter-increment"), s.props.get("counter-set"),
        s.display == Display.CONTENTS, s.containStyle) | 1;
    // Kind-specific extras: the counting content text, the start and reversed attributes of lists,
    // or the value of an item.
    if (counted) h = h * 31 + ct.hashCode();
    else if (k.tag.equals("ol") || k.tag.equals("ul"))
      h = h * 31 + Objects.hash(k.tag, k.attrs.get("start"),
          k.attrs.containsKey("reversed"));
    else if (k.tag.equals("li"))
      h = h * 31 + Objects.hashCode(k.attrs.get("value"));
    return h;
  }

  /**
   * Whether the old tree's counter results stand for the fresh one: the
   * order signature must match when counting is involved, and changed
   * counter text must be carried over.
   */
  static boolean stand(Box old, Box fresh, boolean counted, boolean shownChanged) {
    // The signature check costs two full walks, so it runs only when counting is involved.
    if (counted && signature(old) != signature(fresh)) return false;
    // When shown text did not change, a passing signature check is enough.
    return !shownChanged || carry(old, fresh);
  }

  /** Copy the text of the old generated counter boxes into the fresh ones;
   *  false when it cannot be carried. */
  static boolean carry(Box old, Box fresh) {
    Map<String, dev.calbevel.armaweave.page.Box> oldShown = new HashMap<>();
    shown(old, oldShown);
    return carry(fresh, oldShown);
  }

  /** Collect generated boxes that show a count, by key. */
  private static void shown(dev.calbevel.armaweave.page.Box b, Map<String,
      dev.calbevel.armaweave.page.Box> into) {
    for (dev.calbevel.armaweave.page.Box k : b.kids) {
      // A later box with the same key replaces an earlier one, and the box passed in is never
      // collected itself.
      if (k.generated && k.showsCount) into.put(k.key, k);
      shown(k, into);
    }
  }

  private static boolean carry(dev.calbevel.armaweave.page.Box b, Map<String,
      dev.calbevel.armaweave.page.Box> oldShown) {
    for (dev.calbevel.armaweave.page.Box k : b.kids) {
      // Every fresh count-showing box needs an old counterpart, while old boxes with no fresh
      // match are ignored.
      if (k.generated && k.showsCount) {
        dev.calbevel.armaweave.page.Box o = oldShown.get(k.key);
        if (o == null) return false;             // no old counterpart
        if (o != k && !copy(o, k)) return false; // text contract differs
      }
      if (!carry(k, oldShown)) return false;
    }
    return true;
  }

  /** Reuse is legal only for the same content, list-style-type, writing
   *  mode and direction, and the same child structure. */
  private static boolean copy(dev.calbevel.armaweave.page.Box o, dev.calbevel.armaweave.page.Box k) {
    if (!Objects.equals(o.style.props.get("content"), k.style.props.get("content"))
        || !Objects.equals(o.style.props.get("list-style-type"),
            k.style.props.get("list-style-type")) || o.style.wmode != k.style.wmode
        || o.style.rtl != k.style.rtl) return false;
    return copyText(o, k);
  }

  private static boolean copyText(dev.calbevel.armaweave.page.Box o, dev.calbevel.armaweave.page.Box k) {
    // Children must match one to one in number and kind; text children take the old text and
    // element children recurse.
    if (o.kids.size() != k.kids.size()) return false;
    for (int i = 0; i < k.kids.size(); i++) {
      dev.calbevel.armaweave.page.Box a = o.kids.get(i), b = k.kids.get(i);
      if (a.kind != b.kind) return false;
      if (a.kind == dev.calbevel.armaweave.page.Box.Kind.TEXT) b.text = a.text;
      else if (!copyText(a, b)) return false;
    }
    return true;
  }
}
