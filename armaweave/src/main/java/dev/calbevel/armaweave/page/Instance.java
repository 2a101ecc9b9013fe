/*
 * Holds the per-element state that selector matching reads for one built box, answering the
 * Selectable queries from the box's source element where there is one and from its own fields
 * otherwise. The builder fills its classes, attributes, handlers and state flags. markStyle and
 * markBoxes record pending work and flag the parent chain so a later pass can find the affected
 * subtrees. When a rebuilt tree reuses an instance, takeOver swaps in the new box and resets tree
 * links and observed state, dropping cached style results unless keepStyle is set. keptOf indexes
 * a tree's instances by box key so they can be found for that reuse.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.bind.Binds;
import dev.calbevel.armaweave.bind.Expr;
import dev.calbevel.armaweave.bind.Scope;
import dev.calbevel.armaweave.bind.Template;
import dev.calbevel.armaweave.css.InlineStyle;
import dev.calbevel.armaweave.css.Selectable;
import dev.calbevel.armaweave.css.Selector;
import dev.calbevel.armaweave.css.Style;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The live presence of one box in the running page: its classes, attributes, element state, values and children, as
 * selector matching reads them.
 */
final class Instance implements Selectable {

  /** The box this presence renders. Replaced when a fresh tree's box takes over (see {@link #takeOver}). */
  Box box;
  /** The cascade result for {@link #box}. */
  Style style;
  /**
   * The instance this one was adopted under. It is null for a tree root and after takeOver, in
   * which case up() falls back to walking the box's ancestors.
   */
  Instance parent;
  /**
   * Starts as the shared immutable empty list, and adopt replaces it with a mutable list on the
   * first child, so children must be added through adopt.
   */
  List<Instance> kids = List.of();

  /** The classes, attributes and values of the element. */
  final Set<String> classes;

  /**
   * Attribute values by name, read by attr and attrNames, and by state() for open, popover, href
   * and aw-time.
   */
  final Map<String, String> attrs;
  final Map<String, Object> values;
  String id;
  Set<String> classesFrozen;
  /** The last {@link InlineStyle} parsed for this element, reused for the same text (see {@link #inlineStyle}). */
  InlineStyle inline;
  /** Position among element siblings. Used only while {@link #peers} is non-empty. */
  int index;
  int siblings;
  /** The shared element-sibling list, else empty. */
  List<Instance> peers = List.of();
  boolean bare;

  /** Whether a selector reads the nearest query container. */
  boolean readsContainer;

  /** This element's {@code position-try} declarations by name. */
  Map<String, String> positionTry;

  /** The anchoring attempt last used for this element. */
  Anchoring.Attempt lastOption;

  /* Element state, read by the matching pseudo-classes in state(). */
  /** {@code :hover}. */
  boolean hover;

  /** {@code :focus}. */
  boolean focus;

  /** {@code :focus-visible}. */
  boolean focusVisible;

  /** {@code :focus-within}. */
  boolean focusWithin;

  /** {@code :active}. */
  boolean active;

  /** Document element: {@code :root}. */
  boolean root;

  /** {@code :drag-source}. */
  boolean dragSource;

  /** {@code :drop-target}. */
  boolean dropTarget;

  /** The drop would land after it rather than before it, which is what {@code :drop-after} reads. */
  boolean dropAfter;

  /** {@code :target}. */
  boolean target;

  /** {@code :target-within}. */
  boolean targetWithin;

  /** {@code :target-current}. */
  boolean targetCurrent;

  /** A view transition is active, so the root matches {@code :active-view-transition}. */
  boolean viewTransitionActive;

  /** {@code :popover-open}. */
  boolean popoverOpen;

  /** {@code :modal}. */
  boolean modal;

  /** {@code :fullscreen}. */
  boolean fullscreen;

  /** {@link #PLAYING}, {@link #MUTED}, {@link #SEEKING} and {@link #BUFFERING} bits for a media element. */
  int media;

  /**
   * Single-bit masks, so several media states share one int. For example, media == 3 sets PLAYING
   * and MUTED, so :playing and :muted match and :paused does not.
   */
  static final int PLAYING = 1, MUTED = 2, SEEKING = 4, BUFFERING = 8;

  /** The active view transition's types, else none. */
  Set<String> vtTypes = Set.of();

  /** Form state bits (see {@link FormStates}). */
  int formFlags;

  /** Drawn selected, which {@code :checked} also reports. */
  boolean selected;

  /** {@code :has()} answers, keyed by the argument. */
  Map<Selector.HasTest, BoxBuilder.HasSeen> hasSeen;

  /** Bindings in effect. */
  Scope scope;

  String[] valueReads;

  /** The {@code each} index this instance was expanded under, or {@code -1}. */
  int eachIndex = -1;

  Template textTemplate;
  Template liveText;
  List<Object> liveParts;

  BoxBuilder builder;
  /** The shape-relevant bindings a box read, or {@code null}. */
  List<String> shapeReads;

  Binds.Path bind;
  /**
   * takeOver clears every one of these handlers, while copyBinding carries over only the click,
   * aux-click, double-click, enter and leave handlers.
   */
  Expr.Call onClick, onAuxClick, onDblClick, onChange, onInput, onSubmit, onContextMenu;
  Expr.Call onMouseEnter, onMouseLeave;
  Expr.Call onDrop, onMouseDown, onMouseMove, onMouseUp;
  Expr.Call onWheel;

  /** The rules the matcher found for this element. */
  List<StyleSheet.Rule> matched;

  Style firstLineSelf;

  /** The {@code ::before} and {@code ::after} styles. */
  Style before, after;

  /** The {@code ::marker} style. */
  Style marker;

  /** Whether {@code ::before}/{@code ::after} rules matched. */
  boolean beforeMatched, afterMatched;

  String markerInline;

  /* Keys of the cached cascade. */
  long styleKey;
  long cqEnv;

  int cqGen;

  /**
   * Bits OR-ed into dirty by markStyle, so requests accumulate. For example,
   * markStyle(RESTYLE_SELF) followed by markStyle(RECASCADE) leaves dirty == 5.
   */
  static final int RESTYLE_SELF = 1, RESTYLE_SUBTREE = 2, RECASCADE = 4, RESTYLE_INLINE = 8;
  static final int RESTYLE_ANIMATION = 16, RESTYLE_PSEUDO_ANIMATION = 32;

  /** Pending style work, as the {@code RESTYLE_*} and {@link #RECASCADE} bits. */
  int dirty;

  /** A descendant has pending style work. */
  boolean childNeedsStyle;

  /** Keeps the cached style results when a fresh box takes over (see {@link #takeOver}). */
  boolean keepStyle;

  /** This box must be re-expanded. */
  boolean needsBoxes;

  /** A descendant set {@link #needsBoxes}. */
  boolean childNeedsBoxes;

  /**
   * Sets readsContainer so that this element's match is known to depend on its nearest query
   * container.
   */
  @Override
  public void readContainer() {
    readsContainer = true;
  }

  /** Flags style work {@code bits} here and marks ancestors, stopping at the first one already marked. */
  void markStyle(int bits) {
    dirty |= bits;
    // Stopping at the first flagged ancestor relies on every ancestor above a flagged one being
    // flagged already, so each call only pays for the newly marked part of the chain.
    for (Instance up = parent; up != null && !up.childNeedsStyle; up = up.parent) {
      up.childNeedsStyle = true;
    }
  }

  /** Flags this box for re-expansion and marks ancestors, stopping at the first one already marked. */
  void markBoxes() {
    needsBoxes = true;
    // Keeps the same rule as markStyle, using its own pair of flags, so box and style work are
    // tracked separately.
    for (Instance up = parent; up != null && !up.childNeedsBoxes; up = up.parent) {
      up.childNeedsBoxes = true;
    }
  }

  /**
   * Hands this presence to a fresh {@code box}. When there was a former box, the tree links, observed state, bindings
   * and handlers are cleared, and the cached style results too unless {@link #keepStyle} is set.
   */
  void takeOver(Box now) {
    Box was = box;
    box = now;
    if (was == null) {
      // No former box: nothing to reset.
      return;
    }
    // Clearing parent and kids detaches this instance from the old tree, so it has no parent until
    // something adopts it again.
    parent = null;
    kids = List.of();
    scope = null;
    dirty = 0;
    childNeedsStyle = false;
    childNeedsBoxes = false;
    needsBoxes = false;
    // These collections are final, so they are emptied in place rather than replaced, and a
    // collection returned earlier by classNames() or attrNames() reflects the clearing.
    classes.clear();
    attrs.clear();
    values.clear();
    id = null;
    classesFrozen = null;
    siblings = 0;
    index = 0;
    peers = List.of();
    bare = false;
    dropAfter = false;
    dropTarget = false;
    dragSource = false;
    root = false;
    active = false;
    focusWithin = false;
    focusVisible = false;
    focus = false;
    hover = false;
    fullscreen = false;
    modal = false;
    popoverOpen = false;
    viewTransitionActive = false;
    targetWithin = false;
    target = false;
    media = 0;
    vtTypes = Set.of();
    formFlags = 0;
    selected = false;
    builder = null;
    shapeReads = null;
    valueReads = null;
    eachIndex = -1;
    liveText = null;
    textTemplate = null;
    liveParts = null;
    bind = null;
    onDrop = null;
    onMouseLeave = null;
    onMouseEnter = null;
    onContextMenu = null;
    onSubmit = null;
    onInput = null;
    onChange = null;
    onDblClick = null;
    onAuxClick = null;
    onClick = null;
    onWheel = null;
    onMouseUp = null;
    onMouseMove = null;
    onMouseDown = null;
    if (!keepStyle) {
      dropStyles();
    }
  }

  /** Clears the cached style results. */
  private void dropStyles() {
    style = null;
    // targetCurrent is cleared here with the cached styles rather than with the other state flags
    // in takeOver, so keepStyle also keeps it.
    targetCurrent = false;
    matched = null;
    firstLineSelf = null;
    marker = null;
    after = null;
    before = null;
    afterMatched = false;
    beforeMatched = false;
    markerInline = null;
    styleKey = cqEnv = 0;
    cqGen = 0;
    positionTry = null;
    lastOption = null;
  }

  /**
   * The three collections are created once here and afterwards only cleared, which is why takeOver
   * can empty them in place.
   */
  Instance(Box box) {
    this.box = box;
    classes = new HashSet<>();
    attrs = new HashMap<>();
    values = new HashMap<>();
  }

  /** The instances of {@code root}'s tree by box key, or {@code null} when the root has no instance. */
  static Map<String, Instance> keptOf(Box root) {
    // Returns null rather than an empty map when the root is missing or has no instance.
    if (root != null && root.inst != null) {
      Map<String, Instance> out = new HashMap<>();
      index(root.inst, out);
      return out;
    }
    return null;
  }

  /** Adds every instance under {@code i} whose box has a source, by box key; the first one for a key stays. */
  private static void index(Instance i, Map<String, Instance> out) {
    // A box without a source is not indexed, but its children are still visited, so sourced
    // descendants of such boxes are included.
    if (i.box.source != null) {
      out.putIfAbsent(i.box.key, i);
    }
    for (Instance k : i.kids) {
      index(k, out);
    }
  }

  /** Appends {@code kid} as a child of this instance. */
  void adopt(Instance kid) {
    // Allocating only on the first child keeps childless instances on the shared empty list.
    if (kids.isEmpty()) {
      kids = new ArrayList<>(4);
    }
    kids.add(kid);
    kid.parent = this;
  }

  /** Copies the id, sibling position, builder, binding and click and hover handlers from {@code from}. */
  void copyBinding(Instance from) {
    // Classes, attributes, values, state flags and the other handlers are not copied and keep
    // whatever this instance already holds.
    id = from.id;
    index = from.index;
    siblings = from.siblings;
    builder = from.builder;
    bind = from.bind;
    onClick = from.onClick;
    onAuxClick = from.onAuxClick;
    onDblClick = from.onDblClick;
    onMouseEnter = from.onMouseEnter;
    onMouseLeave = from.onMouseLeave;
  }

  @Override
  public String tag() {
    return box.tag;
  }

  @Override
  public boolean exactNames() {
    // Only elements whose source reports fromXml use exact names, and a box with no source element
    // never does.
    return box.source != null && box.source.fromXml();
  }

  @Override
  public Object sourceNode() {
    // A sourceless box has no element to stand for it, so the instance itself serves as the node
    // identity.
    return box.source != null ? box.source : this;
  }

  @Override
  public String namespaceUri() {
    return box.source != null ? box.source.namespaceUri() : Selectable.super.namespaceUri();
  }

  @Override
  public String id() {
    return id;
  }

  @Override
  public Map<String, String> positionTry() {
    return positionTry;
  }

  @Override
  public boolean hasClass(String name) {
    return classes.contains(name);
  }

  /** Whether this element's document follows quirks rules. */
  @Override
  public boolean quirksMode() {
    return box.source != null && box.source.quirks();
  }

  /** Parses {@code text} as this element's inline style, reusing the last parse when it was of the same input. */
  @Override
  public InlineStyle inlineStyle(String text) {
    // The cache check covers both the text and the quirks flag, since the same text may parse
    // differently under quirks rules. Only the latest parse is kept, so alternating between two
    // texts parses again each time.
    boolean quirks = quirksMode();
    InlineStyle last = inline;
    if (last != null && last.of(text, quirks)) {
      return last;
    }
    return inline = InlineStyle.parse(text, quirks,
        box.from == null ? "" : box.from.cssBase());
  }

  @Override
  public Collection<String> classNames() {
    return classes;
  }

  @Override
  public String attr(String name) {
    return attrs.get(name);
  }

  @Override
  public Collection<String> attrNames() {
    return attrs.keySet();
  }

  @Override
  public String fallbackLanguage() {
    return box.fallbackLanguage();
  }

  @Override
  public Boolean firstStrongRtl() {
    return box.firstStrongRtl();
  }

  /** The parent instance, else the instance of the nearest non-anonymous ancestor box. */
  private Instance up() {
    // The box walk serves instances that were never adopted. Anonymous boxes are passed over, and
    // the first non-anonymous box's inst is returned even when it is null, which ends the ancestor
    // chain.
    if (parent != null) {
      return parent;
    }
    for (Box b = box.parent; b != null; b = b.parent) {
      if (b.kind != Box.Kind.ANONYMOUS) {
        return b.inst;
      }
    }
    return null;
  }

  @Override
  public Selectable parentSelectable() {
    Instance up = up();
    // The DOM adjustment applies only when some shadow root exists and this box has a source;
    // otherwise the layout parent is the answer.
    if (up == null || box.source == null || !Element.anyShadow()) {
      return up;
    }
    // When the DOM parent is not the layout parent, prefer the DOM parent (or its shadow host) among the ancestors.
    Element dom = box.source.parent();
    if (dom == null || dom == up.box.source) {
      return up;
    }
    // When the DOM parent reports a shadow host, the host is looked for instead. If neither is
    // found among the layout ancestors, the layout parent is returned.
    Element want = dom.shadowHost() != null ? dom.shadowHost() : dom;
    for (Instance i = up; i != null; i = i.up()) {
      if (i.box.source == want) {
        return i;
      }
    }
    return up;
  }

  @Override
  public Object treeScope() {
    // A sourceless box takes the tree scope of its nearest ancestor with a source, found by
    // recursing up through up().
    if (box.source != null) {
      return box.source.treeRoot();
    }
    Instance up = up();
    return up == null ? null : up.treeScope();
  }

  @Override
  public Object shadowRoot() {
    return box.source == null ? null : box.source.shadowRoot();
  }

  @Override
  public Selectable assignedSlot() {
    if (box.source == null || !Element.anyShadow()) {
      return null;
    }
    // Only a light-DOM child of a shadow host is assigned.
    Element dom = box.source.parent();
    if (dom == null || dom.shadowRoot() == null) {
      return null;
    }
    // The slot is the nearest slot ancestor below the host.
    for (Instance i = up(); i != null; i = i.up()) {
      if (i.box.source != null && Element.isSlot(i.box.source)) {
        return i;
      }
      if (i.box.source == dom) {
        break;
      }
    }
    return null;
  }

  @Override
  public int skippedBefore() {
    // Counts preceding DOM siblings whose tag is in BoxBuilder.SKIPPED and that no entry of
    // siblingElements represents, so position matching can take elements that produced no instance
    // into account. For example, with DOM children x, y and this element, where x has a skipped
    // tag and no listed instance and y has none, the result is 1.
    Element dom = box.source == null ? null : box.source.parent();
    if (dom == null) {
      return 0;
    }
    List<Instance> sib = siblingElements();
    int n = 0;
    // Counts the preceding siblings with a skipped tag that no listed sibling instance represents.
    for (Node k : dom.children()) {
      if (k == box.source) {
        break;
      }
      if (k instanceof Element e && BoxBuilder.SKIPPED.contains(e.tag())) {
        boolean listed = false;
        for (Instance s : sib) {
          if (s.box.source == e) {
            listed = true;
          }
        }
        if (!listed) {
          n++;
        }
      }
    }
    return n;
  }

  @Override
  public List<Instance> siblingElements() {
    // A non-empty shared peers list takes precedence over the parent's kids.
    if (!peers.isEmpty()) {
      return peers;
    }
    Instance up = up();
    // An instance missing from its parent's kids counts as having no siblings.
    return up != null && up.kids.contains(this) ? up.kids : List.of(this);
  }

  @Override
  public int siblingPosition() {
    if (!peers.isEmpty()) {
      return index;
    }
    // indexOf gives -1 when this instance is absent from the list, and Math.max turns that into
    // position 0.
    return Math.max(0, siblingElements().indexOf(this));
  }

  /** This element's selector-visible children: the markup children for a shadow host, a closed {@code <details>} or
   *  a {@code <slot>} whose flat children differ from its children; the box list otherwise. */
  @Override
  public List<? extends Selectable> childSelectables() {
    Element src = box.source;
    if (src == null) {
      return kids;
    }
    boolean host = src.shadowRoot() != null;
    boolean partial = host || src.tag().equals("details") && !attrs.containsKey("open")
        || Element.anyShadow() && Element.isSlot(src) && src.flatChildren() != src.children();
    return partial ? fromMarkup(src.children()) : kids;
  }

  /** Each element among {@code nodes}, as the presence painting it or a boxless markup wrapper otherwise. */
  private List<Selectable> fromMarkup(List<Node> nodes) {
    List<Selectable> out = new ArrayList<>();
    for (Node n : nodes) {
      // Text and other non-element nodes are dropped. An element found under this instance is
      // answered by its existing presence, so its state flags still match; any other element gets
      // a MarkupNode created with this instance.
      if (n instanceof Element e) {
        Instance made = find(this, e);
        out.add(made != null ? made : new MarkupNode(e, this));
      }
    }
    return out;
  }

  /** The presence painting {@code e} somewhere under {@code in}, or null when nothing expanded it. */
  private static Instance find(Instance in, Element e) {
    // Depth-first search over the whole subtree that returns the first match in pre-order, so each
    // lookup can visit every descendant.
    for (Instance k : in.kids) {
      if (k.box.source == e) {
        return k;
      }
      Instance deeper = find(k, e);
      if (deeper != null) {
        return deeper;
      }
    }
    return null;
  }

  @Override
  public List<? extends Selectable> slottedSelectables() {
    // A non-slot element and a null flat assignment both yield an empty list.
    List<Node> flat = box.source != null && Element.isSlot(box.source) ? box.source.flatAssigned() : null;
    return flat == null ? List.of() : fromMarkup(flat);
  }

  @Override
  public List<? extends Selectable> shadowSelectables() {
    Element root = box.source == null ? null : box.source.shadowRoot();
    // Only a shadow host answers with its box children; any other element answers with none.
    return root == null ? List.of() : kids;
  }

  @Override
  public boolean state(String pseudo) {
    // Names not listed fall to the default branch, which first asks FormStates for a form bit and
    // otherwise handles vt-type:NAME; any other name yields false.
    String tag = box.tag;
    return switch (pseudo) {
      case "hover" -> hover;
      case "focus" -> focus;
      case "focus-visible" -> focusVisible;
      case "focus-within" -> focusWithin;
      case "target" -> target;
      case "target-within" -> targetWithin;
      case "active" -> active;
      // Both cases require a tag that can be disabled, so an element that cannot be disabled
      // matches neither :disabled nor :enabled.
      case "disabled" -> Box.canDisable(tag) && box.disabled();
      case "enabled" -> Box.canDisable(tag) && !box.disabled();
      case "checked" -> box.checked() || selected;
      case "defined" -> box.source == null || !box.source.customName() || box.source.defined();
      case "has-slotted" -> box.source != null && Element.isSlot(box.source) && box.source.flatAssigned() != null
          && !box.source.flatAssigned().isEmpty();
      // Holds when the root flag is set, or for an html box whose parent box has the tag
      // aw-document.
      case "root" -> root || tag.equals("html") && box.parent != null && "aw-document".equals(box.parent.tag);
      case "target-current" -> targetCurrent;
      // Matches when aw-time equals the pseudo-class name, so aw-time="past" matches :past and not
      // :future.
      case "past", "future" -> pseudo.equals(attrs.get("aw-time"));
      case "visited" -> box.source != null
          && (tag.equals("a") || tag.equals("area"))
          && "".equals(attrs.get("href"));
      case "active-view-transition" -> root && viewTransitionActive;
      case "popover-open" -> popoverOpen;
      case "modal" -> modal;
      case "fullscreen" -> fullscreen;
      case "open" -> popoverOpen || openable(tag) && attrs.containsKey("open");
      // For dialog and details, closed means there is no open attribute. Other elements need a
      // popover attribute with the popover not open, so an element that is neither matches neither
      // :open nor :closed.
      case "closed" -> openable(tag) ? !attrs.containsKey("open") : attrs.containsKey("popover") && !popoverOpen;
      case "drag-source" -> dragSource;
      case "drop-target" -> dropTarget;
      // Both drop-before and drop-after require dropTarget, so dropAfter on its own matches
      // nothing.
      case "drop-before" -> dropTarget && !dropAfter;
      case "drop-after" -> dropTarget && dropAfter;
      case "empty" -> box.source != null && box.source.emptyForSelectors();
      // These match only media boxes, and :paused is simply the absence of the PLAYING bit.
      case "playing" -> MediaControls.media(box) && (media & PLAYING) != 0;
      case "paused" -> MediaControls.media(box) && (media & PLAYING) == 0;
      case "muted" -> MediaControls.media(box) && (media & MUTED) != 0;
      case "seeking" -> MediaControls.media(box) && (media & SEEKING) != 0;
      case "buffering" -> MediaControls.media(box) && (media & BUFFERING) != 0;
      default -> {
        // substring(8) removes the vt-type: prefix, so vt-type:slide tests for slide in vtTypes,
        // and only on the root.
        int bit = FormStates.bit(pseudo);
        yield bit != 0 ? (formFlags & bit) != 0
            : pseudo.startsWith("vt-type:") && root && vtTypes.contains(pseudo.substring(8));
      }
    };
  }

  /** Which elements can be opened and closed: a {@code <dialog>} or {@code <details>}. */
  private static boolean openable(String tag) {
    return tag.equals("dialog") || tag.equals("details");
  }

  @Override
  public String toString() {
    // String.valueOf prints null for a missing box instead of throwing.
    return String.valueOf(box);
  }
}
