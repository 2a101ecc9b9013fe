/*
 * Builds the element tree from the Tokenizer's tokens with HTML's tree construction: insertion
 * modes, the stack of open elements, the list of active formatting elements with the adoption
 * agency, foster parenting inside tables, template contents, and foreign (SVG and MathML)
 * content. The result hangs under a "#document" element, as XmlParser's does. A whole document is
 * built at once by build(); a ParseSession instead pumps it, and at the end of a classic script
 * element the builder hands the script to the ScriptHook and pauses while the script (or a
 * stylesheet that blocks scripts) is pending, resuming on the page executor. fragment parses
 * markup in the context of an element, as innerHTML does.
 */
package dev.calbevel.armaweave.html;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.Executor;

/** HTML tree construction over the {@link Tokenizer}. */
final class TreeBuilder {
  /**
   * IN_SELECT and IN_SELECT_IN_TABLE share one handler with a flag. So do AFTER_BODY and
   * AFTER_AFTER_BODY, and the three frameset modes share another; run() dispatches on the mode.
   */
  private enum Mode {
    INITIAL, BEFORE_HTML, BEFORE_HEAD, IN_HEAD, IN_HEAD_NOSCRIPT, AFTER_HEAD, IN_BODY, TEXT,
    IN_TABLE, IN_TABLE_TEXT, IN_CAPTION, IN_COLUMN_GROUP, IN_TABLE_BODY, IN_ROW, IN_CELL,
    IN_SELECT, IN_SELECT_IN_TABLE, IN_TEMPLATE, AFTER_BODY, IN_FRAMESET, AFTER_FRAMESET,
    AFTER_AFTER_BODY, AFTER_AFTER_FRAMESET
  }

  /**
   * HTML elements of the special category. special() uses them to stop the li/dd/dt walk and
   * anyOtherEnd, and to find the adoption agency's furthest block.
   */
  private static final Set<String> SPECIAL = Set.of("address", "applet", "area", "article", "aside",
      "base", "basefont", "bgsound", "blockquote", "body", "br", "button", "caption", "center", "col",
      "colgroup", "dd", "details", "dir", "div", "dl", "dt", "embed", "fieldset", "figcaption",
      "figure", "footer", "form", "frame", "frameset", "h1", "h2", "h3", "h4", "h5", "h6", "head",
      "header", "hgroup", "hr", "html", "iframe", "img", "input", "keygen", "li", "link", "listing",
      "main", "marquee", "menu", "meta", "nav", "noembed", "noframes", "noscript", "object", "ol",
      "p", "param", "plaintext", "pre", "script", "search", "section", "select", "source", "style",
      "summary", "table", "tbody", "td", "template", "textarea", "tfoot", "th", "thead", "title",
      "tr", "track", "ul", "wbr", "xmp");
  private static final Set<String> FORMATTING = Set.of("a", "b", "big", "code", "em", "font", "i",
      "nobr", "s", "small", "strike", "strong", "tt", "u");
  /**
   * Elements whose end tags may be implied. generateImplied pops them from the top of the stack.
   */
  private static final Set<String> IMPLIED_END = Set.of("dd", "dt", "li", "optgroup", "option", "p",
      "rb", "rp", "rt", "rtc");
  private static final Set<String> HEADINGS = Set.of("h1", "h2", "h3", "h4", "h5", "h6");
  private static final Set<String> CLOSES_P = Set.of("address", "article", "aside", "blockquote",
      "center", "details", "dialog", "dir", "div", "dl", "fieldset", "figcaption", "figure", "footer",
      "header", "hgroup", "main", "menu", "nav", "ol", "p", "search", "section", "summary", "ul");
  private static final Set<String> VOID = Set.of("area", "br", "embed", "img", "keygen", "wbr",
      "input", "param", "source", "track", "hr", "col", "base", "basefont", "bgsound", "link", "meta",
      "frame");
  /**
   * When one of these is created while a form pointer is set and no template is open, it gets that
   * form as its owner.
   */
  private static final Set<String> FORM_ASSOCIATED = Set.of("button", "fieldset", "input", "object",
      "output", "select", "textarea", "img");
  /**
   * A current node of one of these makes character data go through IN_TABLE_TEXT, and makes
   * fostered content go before the table.
   */
  private static final Set<String> TABLE_CONTEXT = Set.of("table", "tbody", "tfoot", "thead", "tr");
  /**
   * Start tags that leave foreign content: the stack is popped back to HTML or an integration
   * point and the token is reprocessed.
   */
  private static final Set<String> BREAKS_OUT = Set.of("b", "big", "blockquote", "body", "br",
      "center", "code", "dd", "div", "dl", "dt", "em", "embed", "h1", "h2", "h3", "h4", "h5", "h6",
      "head", "hr", "i", "img", "li", "listing", "menu", "meta", "nobr", "ol", "p", "pre", "ruby", "s",
      "small", "span", "strong", "strike", "sub", "sup", "table", "tt", "u", "ul", "var");
  /**
   * Keyed by the lowercased name, so a token name such as "clippath" becomes "clipPath". Names not
   * listed keep their spelling.
   */
  private static final Map<String, String> SVG_TAGS = cased("altGlyph altGlyphDef altGlyphItem "
      + "animateColor animateMotion animateTransform clipPath feBlend feColorMatrix "
      + "feComponentTransfer feComposite feConvolveMatrix feDiffuseLighting feDisplacementMap "
      + "feDistantLight feDropShadow feFlood feFuncA feFuncB feFuncG feFuncR feGaussianBlur feImage "
      + "feMerge feMergeNode feMorphology feOffset fePointLight feSpecularLighting feSpotLight feTile "
      + "feTurbulence foreignObject glyphRef linearGradient radialGradient textPath");
  /**
   * The same lookup for SVG attribute names. For example, "viewbox" becomes "viewBox".
   */
  private static final Map<String, String> SVG_ATTRS = cased("attributeName attributeType "
      + "baseFrequency baseProfile calcMode clipPathUnits diffuseConstant edgeMode filterUnits glyphRef "
      + "gradientTransform gradientUnits kernelMatrix kernelUnitLength keyPoints keySplines keyTimes "
      + "lengthAdjust limitingConeAngle markerHeight markerUnits markerWidth maskContentUnits maskUnits "
      + "numOctaves pathLength patternContentUnits patternTransform patternUnits pointsAtX pointsAtY "
      + "pointsAtZ preserveAlpha preserveAspectRatio primitiveUnits refX refY repeatCount repeatDur "
      + "requiredExtensions requiredFeatures specularConstant specularExponent spreadMethod "
      + "startOffset stdDeviation stitchTiles surfaceScale systemLanguage tableValues targetX targetY "
      + "textLength viewBox viewTarget xChannelSelector yChannelSelector zoomAndPan");

  private static Map<String, String> cased(String names) {
    Map<String, String> m = new HashMap<>();
    for (String n : names.split(" ")) m.put(n.toLowerCase(Locale.ROOT), n);
    return m;
  }

  /**
   * The tokenizer the builder pulls from. skipNewline also takes a token from it directly, and
   * resume inserts written text at its position.
   */
  private final Tokenizer tok;
  private final List<String> errors;
  /**
   * The root every parse builds under. build and pump copy the document mode to it only when the
   * mode is not no-quirks.
   */
  private final Element doc = new Element("#document", Map.of(), 1);
  /**
   * The stack of open elements, bottom at index 0. It is the same list object the tokenizer is
   * given in the constructor.
   */
  private final ArrayList<Element> open = new ArrayList<>();
  /** Active formatting elements; null is a marker. */
  private final ArrayList<Element> active = new ArrayList<>();
  /**
   * A stack of template insertion modes. resetMode takes the top one for a template, and
   * inTemplate replaces the top as it picks a mode.
   */
  private final ArrayList<Mode> templateModes = new ArrayList<>();
  /**
   * Characters gathered in IN_TABLE_TEXT until another token arrives. tableTextDirty records
   * whether any of them is not whitespace.
   */
  private final StringBuilder tableText = new StringBuilder();
  /**
   * original is the mode to return to after TEXT and after IN_TABLE_TEXT.
   */
  private Mode mode = Mode.INITIAL, original = Mode.INITIAL;
  /**
   * context is set only for fragment parsing. adjusted() and resetMode use it in place of the
   * synthetic root.
   */
  private Element head, form, context;
  /**
   * foster is switched on only around an insertion that must go before a table. done stops build's
   * and pump's loops.
   */
  private boolean framesetOk = true, foster, tableTextDirty, done;
  /**
   * Starts as no-quirks. initial() sets it from the doctype, or to quirks when a full document
   * lacks one.
   */
  private DocumentMode documentMode = DocumentMode.NO_QUIRKS;

  /**
   * With no hook, or with scripting off, script() returns at once and no script is handed on.
   */
  private final ScriptHook hook;
  private final boolean scripting;
  /**
   * Continuations after a script or stylesheet stage completes are run through this executor.
   */
  private final Executor page;
  private final ParseSession session;
  /**
   * Called after each pump round and when a script pauses the parse, so the host can look at the
   * tree built so far.
   */
  private Runnable grew;
  /**
   * paused holds the pump loop while a parser-blocking script is pending. closed is set once
   * parsingEnded has been sent. inScript accepts writes while the script runs. waitingSheets means
   * waiting holds a script deferred until sheets empties.
   */
  private boolean paused, closed, inScript, waitingSheets;
  private ScriptRef waiting;
  /** What the running script wrote, parsed next when the parse resumes. */
  private final StringBuilder written = new StringBuilder();
  /** Parser-inserted stylesheets that block scripts until they settle. */
  private final List<Element> sheets = new ArrayList<>();

  /** Keep comments as nodes. */
  boolean keepComments;
  /** Give each template a content fragment that its children go into. */
  boolean templateContents = true;

  /**
   * Builds a whole document with no script hook and scripting off. Continuations run on the
   * calling thread.
   */
  TreeBuilder(String src, List<String> errors) {
    this(src, errors, null, false, Runnable::run, null);
  }

  TreeBuilder(String src, List<String> errors, ScriptHook hook, boolean scripting, Executor page,
      ParseSession session) {
    this.tok = new Tokenizer(src, errors);
    this.errors = errors;
    this.hook = hook;
    this.scripting = scripting;
    this.page = page;
    this.session = session;
    // The tokenizer is handed the builder's stack of open elements.
    tok.openElements = open;
  }

  /** The document being built. */
  Element document() {
    return doc;
  }

  /** Builds the whole document. */
  Element build() {
    while (!done) process(tok.next());
    // Only a quirks or limited-quirks result is pushed onto the document; no-quirks is left as the
    // document's own value.
    if (documentMode != DocumentMode.NO_QUIRKS) doc.adoptMode(documentMode);
    return doc;
  }

  /**
   * Sets the single listener grown() calls. A later call replaces it.
   */
  void onGrow(Runnable grew) {
    this.grew = grew;
  }

  boolean paused() {
    return paused;
  }

  boolean closed() {
    return closed;
  }

  /** Parses until a script pauses the parse or the input ends. */
  void pump() {
    while (!done && !paused) process(tok.next());
    // The mode is copied to the document on every round, so a paused parse already carries it.
    if (documentMode != DocumentMode.NO_QUIRKS) doc.adoptMode(documentMode);
    // parsingEnded fires exactly once, on the first round that reaches the end of input. Later
    // rounds, and rounds that stop on a pause, only notify the listener.
    if (done && !closed) {
      closed = true;
      grown();
      if (hook != null) hook.parsingEnded(session);
    } else grown();
  }

  /**
   * A listener that throws a RuntimeException is ignored, so the parse continues.
   */
  private void grown() {
    if (grew == null) return;
    try {
      grew.run();
    } catch (RuntimeException ignored) {
      // a failing listener must not stop the parse
    }
  }

  /** document.write from a parser-blocking script, until the parse resumes: the text is parsed next. */
  boolean write(String text) {
    // Writes are taken only while a parser-blocking script is running and parsing has not ended;
    // false leaves them to the caller. Accepted text waits in written until resume.
    if (!inScript || closed) return false;
    written.append(text);
    return true;
  }

  /** A stylesheet has loaded or failed: it no longer blocks scripts. */
  void sheetSettled(Element link) {
    // Only removes the sheet. sheetsLeft decides whether a waiting script can now run.
    sheets.remove(link);
  }

  /** The host has reported every settled sheet: a script waiting on sheets may run now. */
  void sheetsLeft() {
    // A script that was deferred by afterSheets runs once the list is empty. It runs through the
    // page executor, not on the caller's stack.
    if (waitingSheets && sheets.isEmpty()) {
      waitingSheets = false;
      page.execute(() -> runScript(waiting));
    }
  }

  /** Whether a sheet with this {@code media} applies to the screen, and so may block. */
  static boolean blocksByMedia(String media) {
    // Media features are not evaluated; each comma-separated query is judged by its media type
    // alone, and a blank or missing attribute blocks. For example, "print" does not block, "not
    // print" does, "screen and (min-width: 9999px)" does, and "print, screen" does through its
    // second part.
    if (media == null || media.isBlank()) return true;
    for (String part : media.toLowerCase(Locale.ROOT).split(",")) {
      String q = part.strip();
      boolean not = q.startsWith("not ");
      if (not) q = q.substring(4).strip();
      if (q.startsWith("only ")) q = q.substring(5).strip();
      // A query that starts with a feature in parentheses, or is empty, counts as type "all".
      String type = q.startsWith("(") || q.isEmpty() ? "all" : q.split("[\\s(]", 2)[0];
      boolean screen = type.equals("all") || type.equals("screen");
      // A query blocks when it names a screen type without "not", or a non-screen type with "not".
      // An empty part, as in "print,", blocks too.
      if (screen != not || q.isEmpty()) return true;
    }
    return false;
  }

  /** Parses {@code html} as the children of {@code context}. */
  static List<Node> fragment(Element context, String html, boolean scripting, List<String> errors) {
    // A fragment parse has no hook and runs continuations immediately. script() also returns early
    // whenever context is set, so fragment scripts are never handed on.
    TreeBuilder b = new TreeBuilder(html, errors, null, scripting, Runnable::run, null);
    b.context = context;
    b.documentMode = context.documentMode();
    String tag = context.tag();
    if (context.namespace().equals("html")) {
      // The tokenizer starts in the state the context element's own content would use. For
      // example, a textarea context reads the markup as RCDATA, so tags in it stay text.
      switch (tag) {
        case "title", "textarea" -> b.tok.setState(Tokenizer.S.RCDATA);
        case "style", "xmp", "iframe", "noembed", "noframes" -> b.tok.setState(Tokenizer.S.RAWTEXT);
        case "script" -> b.tok.setState(Tokenizer.S.SCRIPT);
        case "noscript" -> { if (scripting) b.tok.setState(Tokenizer.S.RAWTEXT); }
        case "plaintext" -> b.tok.setState(Tokenizer.S.PLAINTEXT);
        default -> { }
      }
      // The context tag is recorded as the last start tag for HTML contexts.
      b.tok.setLastStart(tag);
    }
    // The children are parsed under a synthetic html root, which is then emptied. The returned
    // nodes have no parent from this parse.
    Element root = new Element("html", Map.of(), 1);
    b.doc.append(root);
    b.open.add(root);
    // A template context starts with IN_TEMPLATE on the template mode stack, so resetMode below
    // picks it.
    if (tag.equals("template")) b.templateModes.add(Mode.IN_TEMPLATE);
    b.resetMode();
    // The form pointer is the nearest HTML form among the context and its ancestors, so form
    // controls in the fragment get that form as owner.
    for (Element e = context; e != null; e = e.parent()) {
      if (e.tag().equals("form") && e.namespace().equals("html")) { b.form = e; break; }
    }
    b.build();
    // The list is copied before removal because removing changes the root's own child list while
    // it is being read.
    List<Node> out = new ArrayList<>(root.children());
    for (Node n : out) root.remove(n);
    return out;
  }

  // --- the stack and the insertion point ----------------------------------------------------

  private Element current() {
    return open.isEmpty() ? null : open.get(open.size() - 1);
  }

  /** The current node, or the context element when only the fragment's root is open. */
  private Element adjusted() {
    // In a fragment whose root is the only open element, the context element decides namespaces
    // and integration points.
    return context != null && open.size() == 1 ? context : current();
  }

  private static boolean html(Element e, String tag) {
    return e != null && e.namespace().equals("html") && e.tag().equals(tag);
  }

  private static boolean htmlIn(Element e, Set<String> tags) {
    return e != null && e.namespace().equals("html") && tags.contains(e.tag());
  }

  private boolean onStack(String tag) {
    for (Element e : open) if (html(e, tag)) return true;
    return false;
  }

  private void error(Tokenizer.Token t, String msg) {
    errors.add("line " + t.line + ": " + msg);
  }

  private Element parentFor() {
    Element target = current();
    // Null tells insert to foster: foster is on and the current node is a table-context element.
    if (foster && htmlIn(target, TABLE_CONTEXT)) return null;
    return target;
  }

  /** Inserts {@code n} at the appropriate place: the current node, a template's content, or fostered before the table. */
  private void insert(Node n) {
    // Fostering looks for the last table and the last template on the stack. A template above the
    // table takes the node into its content. With no table, the node goes into the root. Otherwise
    // it goes just before the table in the table's parent, or into the element below the table
    // when the table has no parent.
    Element target = parentFor();
    if (target == null) {
      int table = -1, template = -1;
      for (int i = open.size() - 1; i >= 0; i--) {
        if (table < 0 && html(open.get(i), "table")) table = i;
        if (template < 0 && html(open.get(i), "template")) template = i;
      }
      if (template >= 0 && (table < 0 || template > table)) {
        appendTo(into(open.get(template)), n);
        return;
      }
      if (table < 0) {
        appendTo(open.get(0), n);
        return;
      }
      Element t = open.get(table);
      Element p = t.parent();
      if (p != null) {
        int at = p.indexOf(t);
        // Fostered text before the table merges into a text node already right before it, so
        // repeated fostering yields one text node.
        Node m = merged(p, n, at);
        if (m != null) p.insert(at, m);
        return;
      }
      appendTo(open.get(table - 1), n);
      return;
    }
    appendTo(into(target), n);
  }

  private void appendTo(Element parent, Node n) {
    Node m = merged(parent, n, -1);
    if (m != null) parent.append(m);
  }

  /** Text joins a text node just before its place, returning null; anything else is returned to insert. */
  private static Node merged(Element parent, Node n, int before) {
    // Text other than CDATA joins a text sibling just before the insertion place. For example, "a"
    // then "b" appended to the same parent become one node "ab".
    if (!(n instanceof Text t) || n instanceof CdataSection) return n;
    List<Node> kids = parent.children();
    // A negative before means append, so the last child is the one checked.
    int i = before < 0 ? kids.size() - 1 : before - 1;
    if (i >= 0 && kids.get(i) instanceof Text prev && !(prev instanceof CdataSection)) {
      prev.setText(prev.text() + t.text());
      return null;
    }
    return n;
  }

  private Element into(Element e) {
    // Anything put into a template goes to its content fragment when there is one.
    return e.content() != null && html(e, "template") ? e.content() : e;
  }

  private Element create(Tokenizer.Token t, String ns) {
    // Only the token's name and line are used here; its attributes are copied below after any
    // renaming.
    Element e = new Element(t.name, Map.of(), t.line);
    if (!ns.equals("html")) e.setNamespace(ns);
    for (Map.Entry<String, String> a : t.attrs.entrySet()) {
      String name = a.getKey();
      // SVG attribute names are re-cased, and the one MathML attribute name is fixed in case.
      if (ns.equals("svg")) name = SVG_ATTRS.getOrDefault(name, name);
      else if (ns.equals("mathml") && name.equals("definitionurl")) name = "definitionURL";
      e.attrs().put(name, a.getValue());
      // Only elements outside the HTML namespace get xlink, xml and xmlns attribute namespaces.
      if (!ns.equals("html")) {
        if (name.startsWith("xlink:")) e.attrNamespace(name, "http://www.w3.org/1999/xlink");
        else if (name.startsWith("xml:")) e.attrNamespace(name, "http://www.w3.org/XML/1998/namespace");
        else if (name.equals("xmlns") || name.startsWith("xmlns:")) e.attrNamespace(name, "http://www.w3.org/2000/xmlns/");
      }
    }
    if (ns.equals("html")) {
      // A template gets its content fragment only when templateContents is true. Otherwise into()
      // puts its children on the element itself.
      if (templateContents && t.name.equals("template")) e.content(new Element("#fragment", Map.of(), t.line));
      if (form != null && FORM_ASSOCIATED.contains(t.name) && !onStack("template")) e.formOwner(form);
    }
    return e;
  }

  private Element insertElement(Tokenizer.Token t) {
    return insertElement(t, "html");
  }

  private Element insertElement(Tokenizer.Token t, String ns) {
    Element e = create(t, ns);
    // Elements the parser makes are flagged parser-inserted, copies made by reconstruct and adopt
    // included.
    e.parserInserted(true);
    insert(e);
    open.add(e);
    return e;
  }

  private void insertVoid(Tokenizer.Token t) {
    // A void element goes through the normal insertion, fostering included, and is then popped at
    // once so it never stays open.
    insertElement(t);
    open.remove(open.size() - 1);
  }

  private void insertText(String s, int line) {
    // Empty runs, such as a NUL-only run after stripping, create no text node.
    if (s.isEmpty()) return;
    insert(new Text(s, line));
  }

  private void insertComment(Tokenizer.Token t, Element parent) {
    // Comments are dropped unless keepComments is set. An explicit parent bypasses the insertion
    // point and fostering.
    if (!keepComments) return;
    Comment c = new Comment(t.text(), t.line);
    if (parent != null) parent.append(c);
    else insert(c);
  }

  private Element pop() {
    return open.remove(open.size() - 1);
  }

  private void popUntil(String tag) {
    // The named element is popped too. The loop also stops on an empty stack when the element is
    // not open.
    while (!open.isEmpty() && !html(pop(), tag)) {
      // pops through the named element
    }
  }

  private void popUntilOneOf(Set<String> tags) {
    while (!open.isEmpty() && !htmlIn(pop(), tags)) {
      // pops through the first of the named elements
    }
  }

  /**
   * With except null, every implied-end element on top is popped. Otherwise the pops stop at the
   * named one.
   */
  private void generateImplied(String except) {
    while (htmlIn(current(), IMPLIED_END) && !html(current(), except)) pop();
  }

  /**
   * The stack is searched from the top. Finding the tag wins, and a scope limit or an extra HTML
   * boundary loses first. For example, with html, body, p, button, span open, inButtonScope("p")
   * is false because button comes first.
   */
  private boolean inScope(String tag, Set<String> extra) {
    for (int i = open.size() - 1; i >= 0; i--) {
      Element e = open.get(i);
      if (html(e, tag)) return true;
      if (scopeLimit(e) || extra.contains(e.tag()) && e.namespace().equals("html")) return false;
    }
    return false;
  }

  /**
   * Scope limits depend on the namespace. Anything not HTML or MathML is judged against the SVG
   * set.
   */
  private static boolean scopeLimit(Element e) {
    String t = e.tag();
    return switch (e.namespace()) {
      case "html" -> Set.of("applet", "caption", "html", "table", "td", "th", "marquee", "object",
          "template").contains(t);
      case "mathml" -> Set.of("mi", "mo", "mn", "ms", "mtext", "annotation-xml").contains(t);
      default -> Set.of("foreignObject", "desc", "title").contains(t);
    };
  }

  private boolean inScope(String tag) {
    return inScope(tag, Set.of());
  }

  private boolean inButtonScope(String tag) {
    return inScope(tag, Set.of("button"));
  }

  private boolean inListScope(String tag) {
    return inScope(tag, Set.of("ol", "ul"));
  }

  /**
   * Table scope stops only at html, table and template. Unlike inScope, it ignores foreign
   * elements.
   */
  private boolean inTableScope(String tag) {
    for (int i = open.size() - 1; i >= 0; i--) {
      Element e = open.get(i);
      if (html(e, tag)) return true;
      if (htmlIn(e, Set.of("html", "table", "template"))) return false;
    }
    return false;
  }

  /**
   * Select scope fails at the first element that is not optgroup or option. For example, a select
   * under an option is still in scope, but one under a div is not.
   */
  private boolean inSelectScope(String tag) {
    for (int i = open.size() - 1; i >= 0; i--) {
      Element e = open.get(i);
      if (html(e, tag)) return true;
      if (!htmlIn(e, Set.of("optgroup", "option"))) return false;
    }
    return false;
  }

  private void closeP() {
    generateImplied("p");
    popUntil("p");
  }

  private void closePInButtonScope() {
    if (inButtonScope("p")) closeP();
  }

  // --- active formatting elements ------------------------------------------------------------

  private void pushFormatting(Element e) {
    // At most three identical entries after the last marker are kept, compared by tag, namespace
    // and attributes. Walking down from the top, the third match found is the oldest of the three,
    // and it is removed before the new entry is added.
    int same = 0;
    for (int i = active.size() - 1; i >= 0 && active.get(i) != null; i--) {
      Element a = active.get(i);
      if (a.tag().equals(e.tag()) && a.namespace().equals(e.namespace()) && a.attrs().equals(e.attrs())
          && ++same == 3) {
        active.remove(i);
        break;
      }
    }
    active.add(e);
  }

  private void reconstruct() {
    // Nothing is rebuilt when the list is empty, or when its last entry is a marker or an element
    // still open.
    if (active.isEmpty()) return;
    int i = active.size() - 1;
    Element entry = active.get(i);
    if (entry == null || open.contains(entry)) return;
    // This steps back to the earliest entry after the last marker or still-open element. Every
    // entry from there to the end is then reopened in order.
    while (i > 0) {
      entry = active.get(i - 1);
      if (entry == null || open.contains(entry)) break;
      i--;
    }
    for (; i < active.size(); i++) {
      Element old = active.get(i);
      // Each reopened entry is a new element with the same tag and attributes, inserted at the
      // current place, pushed on the stack, and put in the list in place of the closed one.
      Element copy = new Element(old.tag(), old.attrs(), old.line());
      copy.parserInserted(true);
      insert(copy);
      open.add(copy);
      active.set(i, copy);
    }
  }

  private void clearToMarker() {
    // Entries are removed up to and including the last marker. An empty list ends the loop too.
    while (!active.isEmpty() && active.remove(active.size() - 1) != null) {
      // drops entries up to and including the last marker
    }
  }

  /** The adoption agency algorithm; false when the end tag is to be handled as "any other end tag". */
  private boolean adopt(Tokenizer.Token t) {
    String subject = t.name;
    // When the current node is the subject and is not in the formatting list, it is just popped.
    if (html(current(), subject) && !active.contains(current())) {
      pop();
      return true;
    }
    // The outer loop runs at most 8 times. For example, "<b>1<p>2</b>3" needs two rounds: the
    // first moves p under body and gives p a new b holding "2"; the second pops that b, so "3"
    // lands in p.
    for (int outer = 0; outer < 8; outer++) {
      Element fmt = null;
      // The formatting element is looked for only after the last marker, by tag name.
      for (int i = active.size() - 1; i >= 0 && active.get(i) != null; i--) {
        if (active.get(i).tag().equals(subject)) { fmt = active.get(i); break; }
      }
      // Returning false makes the caller treat the tag as any other end tag.
      if (fmt == null) return false;
      int fi = open.indexOf(fmt);
      // An entry whose element is no longer open is dropped from the list, and the token is used
      // up.
      if (fi < 0) {
        error(t, "formatting element not open");
        active.remove(fmt);
        return true;
      }
      // A formatting element that is open but out of scope leaves the tree unchanged, and the
      // token is ignored.
      if (!inScope(subject)) {
        error(t, "formatting element not in scope");
        return true;
      }
      if (fmt != current()) error(t, "misnested " + subject);
      Element furthest = null;
      // The furthest block is the lowest special element above the formatting element on the
      // stack.
      for (int i = fi + 1; i < open.size(); i++) {
        if (special(open.get(i))) { furthest = open.get(i); break; }
      }
      // With no furthest block, the stack is popped through the formatting element and it leaves
      // the list. This is what ends the outer loop.
      if (furthest == null) {
        while (pop() != fmt) {
          // pops through the formatting element
        }
        active.remove(fmt);
        return true;
      }
      // The common ancestor is the element just below the formatting element, which is open here.
      Element common = open.get(fi - 1);
      int bookmark = active.indexOf(fmt);
      Element node = furthest, last = furthest;
      int ni = open.indexOf(furthest);
      // This walks down from the furthest block to the formatting element. From the fourth step
      // on, nodes still in the list are removed from it. Nodes not in the list leave the stack.
      // The rest are replaced by fresh copies that take the chain built so far as a child.
      for (int inner = 1; ; inner++) {
        node = open.get(--ni);
        if (node == fmt) break;
        int ai = active.indexOf(node);
        if (inner > 3 && ai >= 0) {
          active.remove(ai);
          // Removing an entry below the bookmark shifts the bookmark down, so it keeps pointing at
          // the same slot.
          if (ai < bookmark) bookmark--;
          ai = -1;
        }
        if (ai < 0) {
          open.remove(ni);
          continue;
        }
        Element copy = new Element(node.tag(), node.attrs(), node.line());
        copy.parserInserted(true);
        active.set(ai, copy);
        open.set(ni, copy);
        node = copy;
        // The first copy made moves the bookmark to just after that node's entry.
        if (last == furthest) bookmark = ai + 1;
        detach(last);
        node.append(last);
        last = node;
      }
      detach(last);
      // When the common ancestor is a table-context element, the stack is cut back to it so
      // parentFor sees it as current and fosters. The full stack and the old foster flag are then
      // restored.
      if (htmlIn(common, TABLE_CONTEXT)) {
        boolean was = foster;
        foster = true;
        List<Element> saved = new ArrayList<>(open);
        open.subList(open.indexOf(common) + 1, open.size()).clear();
        insert(last);
        open.clear();
        open.addAll(saved);
        foster = was;
      } else into(common).append(last);
      // A copy of the formatting element takes all the furthest block's children and becomes its
      // only child.
      Element copy = new Element(fmt.tag(), fmt.attrs(), fmt.line());
      copy.parserInserted(true);
      for (Node k : new ArrayList<>(furthest.children())) {
        furthest.remove(k);
        copy.append(k);
      }
      furthest.append(copy);
      // The copy replaces the old element at the bookmark in the list. On the stack it goes
      // directly above the furthest block.
      int old = active.indexOf(fmt);
      active.remove(old);
      if (old < bookmark) bookmark--;
      active.add(Math.min(bookmark, active.size()), copy);
      open.remove(fmt);
      open.add(open.indexOf(furthest) + 1, copy);
    }
    return true;
  }

  private static void detach(Node n) {
    if (n.parent() != null) n.parent().remove(n);
  }

  private static boolean special(Element e) {
    return switch (e.namespace()) {
      case "html" -> SPECIAL.contains(e.tag());
      case "mathml" -> Set.of("mi", "mo", "mn", "ms", "mtext", "annotation-xml").contains(e.tag());
      default -> Set.of("foreignObject", "desc", "title").contains(e.tag());
    };
  }

  // --- dispatch ------------------------------------------------------------------------------

  private void process(Tokenizer.Token t) {
    // Empty character runs are dropped before dispatch.
    if (t.type == Tokenizer.Type.CHARS && t.str.isEmpty()) return;
    Element a = adjusted();
    // HTML rules apply when there is no adjusted node, at end of input, at an HTML element, at a
    // MathML text integration point (for characters and start tags other than mglyph and
    // malignmark), for an svg start tag in annotation-xml, and for start tags and characters at an
    // HTML integration point. Everything else goes to foreign().
    boolean html = a == null || a.namespace().equals("html") || t.type == Tokenizer.Type.EOF
        || mathText(a) && (t.type == Tokenizer.Type.CHARS
            || t.type == Tokenizer.Type.START && !t.name.equals("mglyph") && !t.name.equals("malignmark"))
        || a.namespace().equals("mathml") && a.tag().equals("annotation-xml")
            && t.type == Tokenizer.Type.START && t.name.equals("svg")
        || htmlPoint(a) && (t.type == Tokenizer.Type.START || t.type == Tokenizer.Type.CHARS);
    if (html) run(mode, t);
    else foreign(t);
  }

  private static boolean mathText(Element e) {
    return e.namespace().equals("mathml") && Set.of("mi", "mo", "mn", "ms", "mtext").contains(e.tag());
  }

  private static boolean htmlPoint(Element e) {
    if (e.namespace().equals("mathml") && e.tag().equals("annotation-xml")) {
      // annotation-xml is an HTML integration point only with an encoding of text/html or
      // application/xhtml+xml, in any case.
      String enc = e.attr("encoding");
      return enc != null && (enc.equalsIgnoreCase("text/html") || enc.equalsIgnoreCase("application/xhtml+xml"));
    }
    return e.namespace().equals("svg") && Set.of("foreignObject", "desc", "title").contains(e.tag());
  }

  private void foreign(Tokenizer.Token t) {
    switch (t.type) {
      case CHARS -> {
        // NUL in foreign content becomes U+FFFD instead of being dropped as in the body.
        String s = t.str.replace('\0', '\uFFFD');
        if (!s.isBlank()) framesetOk = false;
        insertText(s, t.line);
      }
      case COMMENT -> insertComment(t, null);
      case DOCTYPE -> error(t, "doctype in foreign content");
      case START -> {
        // A font tag breaks out only with a color, face or size attribute. Otherwise it is an SVG
        // or MathML element named font.
        boolean font = t.name.equals("font") && (t.attrs.containsKey("color") || t.attrs.containsKey("face")
            || t.attrs.containsKey("size"));
        if (BREAKS_OUT.contains(t.name) || font) {
          error(t, "html start tag in foreign content");
          while (!current().namespace().equals("html") && !mathText(current()) && !htmlPoint(current())) pop();
          // The stack has been popped back to an HTML element or an integration point, so the
          // token is reprocessed by the current insertion mode.
          run(mode, t);
          return;
        }
        String ns = adjusted().namespace();
        // New elements take the adjusted node's namespace. SVG tag names are re-cased first.
        if (ns.equals("svg")) t.name = SVG_TAGS.getOrDefault(t.name, t.name);
        insertElement(t, ns);
        if (t.selfClosing) pop();
      }
      case END -> {
        // </br> and </p> also leave foreign content and are handled under HTML rules.
        if (t.name.equals("br") || t.name.equals("p")) {
          error(t, "html end tag in foreign content");
          while (!current().namespace().equals("html") && !mathText(current()) && !htmlPoint(current())) pop();
          run(mode, t);
          return;
        }
        // This walks down from the top, skipping the root, and matches names in any case. A match
        // pops through that element; the first HTML element reached hands the tag to the insertion
        // mode. For example, </svg> inside svg > g pops g and svg.
        for (int i = open.size() - 1; i > 0; i--) {
          Element e = open.get(i);
          if (e.tag().equalsIgnoreCase(t.name)) {
            while (open.size() > i) pop();
            return;
          }
          if (e.namespace().equals("html")) {
            run(mode, t);
            return;
          }
        }
      }
      default -> run(mode, t);
    }
  }

  /** Leading whitespace of a character run is handled apart from the rest. */
  private Tokenizer.Token splitWs(Tokenizer.Token t, Mode m) {
    // The leading whitespace is sent through mode m on its own and the rest is returned. For
    // example, "  x" becomes "  " processed now and "x" returned. A run with no leading
    // whitespace, or all whitespace, comes back unchanged.
    int i = 0;
    while (i < t.str.length() && ws(t.str.charAt(i))) i++;
    if (i == 0 || i == t.str.length()) return t;
    run(m, chars(t.str.substring(0, i), t.line));
    return chars(t.str.substring(i), t.line);
  }

  private static Tokenizer.Token chars(String s, int line) {
    Tokenizer.Token c = new Tokenizer.Token(Tokenizer.Type.CHARS, line);
    c.str = s;
    return c;
  }

  private static boolean ws(char c) {
    return c == ' ' || c == '\t' || c == '\n' || c == '\f' || c == '\r';
  }

  private static boolean blank(Tokenizer.Token t) {
    for (int i = 0; i < t.str.length(); i++) if (!ws(t.str.charAt(i))) return false;
    return true;
  }

  /**
   * A synthetic start tag with no attributes, used for implied html, head, body, colgroup, tbody,
   * tr and p.
   */
  private static Tokenizer.Token start(String name, int line) {
    Tokenizer.Token s = new Tokenizer.Token(Tokenizer.Type.START, line);
    s.name = name;
    s.attrs = new LinkedHashMap<>();
    return s;
  }

  private void run(Mode m, Tokenizer.Token t) {
    switch (m) {
      case INITIAL -> initial(t);
      case BEFORE_HTML -> beforeHtml(t);
      case BEFORE_HEAD -> beforeHead(t);
      case IN_HEAD -> inHead(t);
      case IN_HEAD_NOSCRIPT -> inHeadNoscript(t);
      case AFTER_HEAD -> afterHead(t);
      case IN_BODY -> inBody(t);
      case TEXT -> text(t);
      case IN_TABLE -> inTable(t);
      case IN_TABLE_TEXT -> inTableText(t);
      case IN_CAPTION -> inCaption(t);
      case IN_COLUMN_GROUP -> inColumnGroup(t);
      case IN_TABLE_BODY -> inTableBody(t);
      case IN_ROW -> inRow(t);
      case IN_CELL -> inCell(t);
      case IN_SELECT, IN_SELECT_IN_TABLE -> inSelect(t, m == Mode.IN_SELECT_IN_TABLE);
      case IN_TEMPLATE -> inTemplate(t);
      case AFTER_BODY, AFTER_AFTER_BODY -> afterBody(t, m == Mode.AFTER_AFTER_BODY);
      case IN_FRAMESET, AFTER_FRAMESET, AFTER_AFTER_FRAMESET -> frameset(t, m);
    }
  }

  private void initial(Tokenizer.Token t) {
    if (t.type == Tokenizer.Type.CHARS) t = splitWs(t, Mode.INITIAL);
    if (t.type == Tokenizer.Type.CHARS && blank(t)) return;
    switch (t.type) {
      case COMMENT -> insertComment(t, doc);
      case DOCTYPE -> {
        // The public and system ids are null when the doctype lacks them. quirksOf needs that
        // difference, not an empty string.
        String pub = t.hasPublic ? t.publicId.toString() : null;
        String sys = t.hasSystem ? t.systemId.toString() : null;
        doc.append(new DocumentType(t.name, pub, sys, t.line));
        documentMode = quirksOf(t, pub, sys);
        mode = Mode.BEFORE_HTML;
      }
      default -> {
        // A document without a doctype is in quirks mode. A fragment keeps the mode it took from
        // its context.
        if (context == null) documentMode = DocumentMode.QUIRKS;
        mode = Mode.BEFORE_HTML;
        beforeHtml(t);
      }
    }
  }

  private static DocumentMode quirksOf(Tokenizer.Token t, String pub, String sys) {
    String p = pub == null ? "" : pub.toLowerCase(Locale.ROOT);
    String s = sys == null ? null : sys.toLowerCase(Locale.ROOT);
    // A forced-quirks doctype, a name other than html, or any listed public id gives quirks. The
    // two HTML 4.01 prefixes give quirks only without a system id, and limited quirks with one.
    if (t.forceQuirks || !t.name.equals("html") || p.equals("-//w3o//dtd w3 html strict 3.0//en//")
        || p.equals("-/w3c/dtd html 4.0 transitional/en") || p.equals("html")
        || "http://www.ibm.com/data/dtd/v11/ibmxhtml1-transitional.dtd".equals(s)
        || p.startsWith("+//silmaril//dtd html pro v0r11 19970101//") || p.startsWith("-//as//dtd html 3.0 aswedit + extensions//")
        || p.startsWith("-//advasoft ltd//dtd html 3.0 aswedit + extensions//") || p.startsWith("-//ietf//dtd html")
        || p.startsWith("-//metrius//dtd metrius presentational//") || p.startsWith("-//microsoft//dtd internet explorer ")
        || p.startsWith("-//netscape comm. corp.//dtd ") || p.startsWith("-//o'reilly and associates//dtd html ")
        || p.startsWith("-//softquad software//dtd hotmetal pro ") || p.startsWith("-//softquad//dtd hotmetal pro ")
        || p.startsWith("-//spyglass//dtd html 2.0 extended//") || p.startsWith("-//sq//dtd html 2.0 hotmetal + extensions//")
        || p.startsWith("-//sun microsystems corp.//dtd hotjava html//") || p.startsWith("-//sun microsystems corp.//dtd hotjava strict html//")
        || p.startsWith("-//w3c//dtd html 3") || p.startsWith("-//w3c//dtd html 4.0 ") || p.startsWith("-//w3c//dtd w3 html//")
        || p.startsWith("-//w3o//dtd w3 html 3.0//") || p.startsWith("-//webtechs//dtd mozilla html")
        || p.startsWith("-//w3c//dtd html experimental ")
        || s == null && (p.startsWith("-//w3c//dtd html 4.01 frameset//") || p.startsWith("-//w3c//dtd html 4.01 transitional//")))
      return DocumentMode.QUIRKS;
    if (p.startsWith("-//w3c//dtd xhtml 1.0 frameset//") || p.startsWith("-//w3c//dtd xhtml 1.0 transitional//")
        || s != null && (p.startsWith("-//w3c//dtd html 4.01 frameset//") || p.startsWith("-//w3c//dtd html 4.01 transitional//")))
      return DocumentMode.LIMITED_QUIRKS;
    return DocumentMode.NO_QUIRKS;
  }

  private void beforeHtml(Tokenizer.Token t) {
    if (t.type == Tokenizer.Type.CHARS) t = splitWs(t, Mode.BEFORE_HTML);
    switch (t.type) {
      case DOCTYPE -> error(t, "stray doctype");
      case COMMENT -> insertComment(t, doc);
      case CHARS -> { if (blank(t)) return; implyHtml(t); }
      case START -> {
        if (t.name.equals("html")) {
          // An explicit html start tag keeps its attributes. An implied root has none.
          Element e = create(t, "html");
          doc.append(e);
          open.add(e);
          mode = Mode.BEFORE_HEAD;
        } else implyHtml(t);
      }
      case END -> {
        // Only head, body, html and br end tags imply the root. Any other end tag here is ignored.
        if (Set.of("head", "body", "html", "br").contains(t.name)) implyHtml(t);
        else error(t, "stray end tag " + t.name);
      }
      case EOF -> implyHtml(t);
    }
  }

  private void implyHtml(Tokenizer.Token t) {
    // The implied root is pushed and the same token is reprocessed in BEFORE_HEAD.
    Element e = new Element("html", Map.of(), t.line);
    doc.append(e);
    open.add(e);
    mode = Mode.BEFORE_HEAD;
    beforeHead(t);
  }

  private void beforeHead(Tokenizer.Token t) {
    if (t.type == Tokenizer.Type.CHARS) t = splitWs(t, Mode.BEFORE_HEAD);
    switch (t.type) {
      case CHARS -> { if (!blank(t)) implyHead(t); }
      case COMMENT -> insertComment(t, null);
      case DOCTYPE -> error(t, "stray doctype");
      case START -> {
        // An html start tag here goes to the body rules, which merge its attributes into the root.
        if (t.name.equals("html")) inBody(t);
        else if (t.name.equals("head")) {
          head = insertElement(t);
          mode = Mode.IN_HEAD;
        } else implyHead(t);
      }
      case END -> {
        if (Set.of("head", "body", "html", "br").contains(t.name)) implyHead(t);
        else error(t, "stray end tag " + t.name);
      }
      case EOF -> implyHead(t);
    }
  }

  private void implyHead(Tokenizer.Token t) {
    // An implied head is recorded in head like an explicit one, so afterHead can reopen it later.
    head = insertElement(start("head", t.line));
    mode = Mode.IN_HEAD;
    inHead(t);
  }

  private void inHead(Tokenizer.Token t) {
    if (t.type == Tokenizer.Type.CHARS) t = splitWs(t, Mode.IN_HEAD);
    switch (t.type) {
      case CHARS -> {
        // Whitespace between head elements is kept as text in head. Other text ends the head.
        if (blank(t)) insertText(t.str, t.line);
        else leaveHead(t);
      }
      case COMMENT -> insertComment(t, null);
      case DOCTYPE -> error(t, "stray doctype");
      case START -> {
        switch (t.name) {
          case "html" -> inBody(t);
          case "base", "basefont", "bgsound", "link", "meta" -> {
            Element e = insertElement(t);
            // These elements are popped at once. sheet() then checks whether a link is a blocking
            // stylesheet.
            pop();
            sheet(e);
          }
          case "title" -> rawText(t, Tokenizer.S.RCDATA);
          // style and noframes both go through sheet(), which only records style and link
          // elements.
          case "noframes", "style" -> sheet(rawText(t, Tokenizer.S.RAWTEXT));
          case "noscript" -> {
            // With scripting on, noscript content is raw text. With it off, its content is parsed
            // as markup in IN_HEAD_NOSCRIPT.
            if (scripting) rawText(t, Tokenizer.S.RAWTEXT);
            else {
              insertElement(t);
              mode = Mode.IN_HEAD_NOSCRIPT;
            }
          }
          case "script" -> {
            // The tokenizer switches to script data, and text() calls script() when the element's
            // end tag arrives.
            insertElement(t);
            tok.setState(Tokenizer.S.SCRIPT);
            original = mode;
            mode = Mode.TEXT;
          }
          case "template" -> {
            insertElement(t);
            // The marker keeps the template's formatting elements apart from those outside it.
            // endTemplate clears up to it.
            active.add(null);
            framesetOk = false;
            mode = Mode.IN_TEMPLATE;
            templateModes.add(Mode.IN_TEMPLATE);
          }
          case "head" -> error(t, "second head");
          default -> leaveHead(t);
        }
      }
      case END -> {
        switch (t.name) {
          case "head" -> {
            pop();
            mode = Mode.AFTER_HEAD;
          }
          case "body", "html", "br" -> leaveHead(t);
          case "template" -> endTemplate(t);
          default -> error(t, "stray end tag " + t.name);
        }
      }
      case EOF -> leaveHead(t);
    }
  }

  /** Remembers a parser-inserted stylesheet that blocks scripts until it settles. */
  private void sheet(Element e) {
    // rel is padded with spaces so "stylesheet" matches as a whole space-separated token. For
    // example, "alternate stylesheet" matches and "stylesheets" does not. A link also needs an
    // href.
    boolean link = e.tag().equals("link") && e.attr("href") != null && e.attr("rel") != null
        && (" " + e.attr("rel").toLowerCase(Locale.ROOT) + " ").matches(".*\\sstylesheet\\s.*");
    if ((link || e.tag().equals("style")) && blocksByMedia(e.attr("media"))) sheets.add(e);
  }

  private void endTemplate(Tokenizer.Token t) {
    // With no template open, the end tag is ignored.
    if (!onStack("template")) {
      error(t, "stray template end tag");
      return;
    }
    generateImplied(null);
    popUntil("template");
    clearToMarker();
    if (!templateModes.isEmpty()) templateModes.remove(templateModes.size() - 1);
    resetMode();
  }

  private void leaveHead(Tokenizer.Token t) {
    // Assumes head is the current node, as it is when IN_HEAD was entered by opening head.
    pop();
    mode = Mode.AFTER_HEAD;
    afterHead(t);
  }

  /**
   * Shared by title, style, noframes, xmp, iframe, noembed and scripted noscript: after the start
   * tag the tokenizer reads raw text and the builder waits in TEXT.
   */
  private Element rawText(Tokenizer.Token t, Tokenizer.S state) {
    Element e = insertElement(t);
    tok.setState(state);
    original = mode;
    mode = Mode.TEXT;
    return e;
  }

  private void inHeadNoscript(Tokenizer.Token t) {
    if (t.type == Tokenizer.Type.CHARS) t = splitWs(t, Mode.IN_HEAD_NOSCRIPT);
    // Comments, whitespace and a few head elements are handled by the head rules without closing
    // the noscript.
    boolean headToken = t.type == Tokenizer.Type.COMMENT || t.type == Tokenizer.Type.CHARS && blank(t)
        || t.type == Tokenizer.Type.START && Set.of("basefont", "bgsound", "link", "meta", "noframes", "style")
            .contains(t.name);
    if (t.type == Tokenizer.Type.DOCTYPE) error(t, "stray doctype");
    else if (t.type == Tokenizer.Type.START && t.name.equals("html")) inBody(t);
    else if (t.type == Tokenizer.Type.END && t.name.equals("noscript")) {
      pop();
      mode = Mode.IN_HEAD;
    } else if (headToken) inHead(t);
    else if (t.type == Tokenizer.Type.END && !t.name.equals("br")) error(t, "stray end tag " + t.name);
    else {
      pop();
      mode = Mode.IN_HEAD;
      inHead(t);
    }
  }

  private void afterHead(Tokenizer.Token t) {
    if (t.type == Tokenizer.Type.CHARS) t = splitWs(t, Mode.AFTER_HEAD);
    switch (t.type) {
      case CHARS -> {
        if (blank(t)) insertText(t.str, t.line);
        else implyBody(t);
      }
      case COMMENT -> insertComment(t, null);
      case DOCTYPE -> error(t, "stray doctype");
      case START -> {
        switch (t.name) {
          case "html" -> inBody(t);
          case "body" -> {
            insertElement(t);
            framesetOk = false;
            mode = Mode.IN_BODY;
          }
          case "frameset" -> {
            insertElement(t);
            mode = Mode.IN_FRAMESET;
          }
          case "base", "basefont", "bgsound", "link", "meta", "noframes", "script", "style", "template",
              "title" -> {
            error(t, t.name + " after head");
            // Head-only elements seen after the head are inserted into it: head is pushed back for
            // that token only. remove(Object) takes it off again whichever position it sits in.
            open.add(head);
            inHead(t);
            open.remove(head);
          }
          case "head" -> error(t, "second head");
          default -> implyBody(t);
        }
      }
      case END -> {
        // </template> is handled by the head rules, which close an open template.
        if (t.name.equals("template")) inHead(t);
        else if (Set.of("body", "html", "br").contains(t.name)) implyBody(t);
        else error(t, "stray end tag " + t.name);
      }
      case EOF -> implyBody(t);
    }
  }

  private void implyBody(Tokenizer.Token t) {
    // An implied body starts IN_BODY and the same token is reprocessed there.
    insertElement(start("body", t.line));
    mode = Mode.IN_BODY;
    inBody(t);
  }

  private void inBody(Tokenizer.Token t) {
    switch (t.type) {
      case CHARS -> {
        // NUL is removed from body text. A run that was only NUL does nothing, not even
        // reconstruction.
        String s = t.str.indexOf('\0') < 0 ? t.str : t.str.replace("\0", "");
        if (s.isEmpty()) return;
        reconstruct();
        insertText(s, t.line);
        if (!s.isBlank()) framesetOk = false;
      }
      case COMMENT -> insertComment(t, null);
      case DOCTYPE -> error(t, "stray doctype");
      case START -> bodyStart(t);
      case END -> bodyEnd(t);
      case EOF -> {
        // End of input inside a template goes to the template rules. Otherwise the parse is done.
        if (!templateModes.isEmpty()) inTemplate(t);
        else done = true;
      }
    }
  }

  private void bodyStart(Tokenizer.Token t) {
    String n = t.name;
    switch (n) {
      case "html" -> {
        error(t, "stray html start tag");
        if (!onStack("template") && !open.isEmpty()) {
          // Attributes of a stray html tag are added to the root without replacing existing ones.
          // This is skipped while a template is open.
          for (Map.Entry<String, String> a : t.attrs.entrySet()) open.get(0).attrs().putIfAbsent(a.getKey(), a.getValue());
        }
      }
      case "base", "basefont", "bgsound", "link", "meta", "noframes", "script", "style", "template", "title" -> inHead(t);
      case "body" -> {
        error(t, "second body");
        // Attributes of a second body go to the body only when it is second on the stack and no
        // template is open.
        if (open.size() > 1 && html(open.get(1), "body") && !onStack("template")) {
          framesetOk = false;
          for (Map.Entry<String, String> a : t.attrs.entrySet()) open.get(1).attrs().putIfAbsent(a.getKey(), a.getValue());
        }
      }
      case "frameset" -> {
        // A frameset can replace the body only while framesetOk holds and the body is second on
        // the stack. The body is detached and all but the root popped first.
        if (!framesetOk || open.size() < 2 || !html(open.get(1), "body")) return;
        detach(open.get(1));
        while (open.size() > 1) pop();
        insertElement(t);
        mode = Mode.IN_FRAMESET;
      }
      case "address", "article", "aside", "blockquote", "center", "details", "dialog", "dir", "div", "dl",
          "fieldset", "figcaption", "figure", "footer", "header", "hgroup", "main", "menu", "nav", "ol", "p",
          "search", "section", "summary", "ul" -> {
        closePInButtonScope();
        insertElement(t);
      }
      case "h1", "h2", "h3", "h4", "h5", "h6" -> {
        closePInButtonScope();
        // A heading directly inside another heading closes the outer one first.
        if (htmlIn(current(), HEADINGS)) {
          error(t, "nested heading");
          pop();
        }
        insertElement(t);
      }
      case "pre", "listing" -> {
        closePInButtonScope();
        insertElement(t);
        // skipNewline drops a newline right after the tag from the next token.
        skipNewline();
        framesetOk = false;
      }
      case "form" -> {
        // Outside a template a second form is ignored while one is set. Inside one, nested forms
        // are allowed and the pointer is left alone.
        if (form != null && !onStack("template")) {
          error(t, "nested form");
          return;
        }
        closePInButtonScope();
        Element f = insertElement(t);
        if (!onStack("template")) form = f;
      }
      case "li", "dd", "dt" -> {
        framesetOk = false;
        Set<String> same = n.equals("li") ? Set.of("li") : Set.of("dd", "dt");
        // This walks down the stack: an open li (or dd/dt) is closed with its implied ends. The
        // walk stops at any special element other than address, div and p.
        for (int i = open.size() - 1; i >= 0; i--) {
          Element e = open.get(i);
          if (htmlIn(e, same)) {
            generateImplied(e.tag());
            popUntil(e.tag());
            break;
          }
          if (special(e) && !htmlIn(e, Set.of("address", "div", "p"))) break;
        }
        closePInButtonScope();
        insertElement(t);
      }
      case "plaintext" -> {
        closePInButtonScope();
        insertElement(t);
        tok.setState(Tokenizer.S.PLAINTEXT);
      }
      case "button" -> {
        if (inScope("button")) {
          error(t, "nested button");
          generateImplied(null);
          popUntil("button");
        }
        reconstruct();
        insertElement(t);
        framesetOk = false;
      }
      case "a" -> {
        // An a still in the list after the last marker is closed through the adoption agency. It
        // is then removed from both lists in case adoption left it there, so anchors never nest.
        for (int i = active.size() - 1; i >= 0 && active.get(i) != null; i--) {
          if (active.get(i).tag().equals("a")) {
            Element a = active.get(i);
            error(t, "nested a");
            Tokenizer.Token end = new Tokenizer.Token(Tokenizer.Type.END, t.line);
            end.name = "a";
            adopt(end);
            active.remove(a);
            open.remove(a);
            break;
          }
        }
        reconstruct();
        pushFormatting(insertElement(t));
      }
      case "b", "big", "code", "em", "font", "i", "s", "small", "strike", "strong", "tt", "u" -> {
        reconstruct();
        pushFormatting(insertElement(t));
      }
      case "nobr" -> {
        reconstruct();
        // An open nobr in scope is closed by adoption before a new one is opened, then formatting
        // is reconstructed again.
        if (inScope("nobr")) {
          Tokenizer.Token end = new Tokenizer.Token(Tokenizer.Type.END, t.line);
          end.name = "nobr";
          adopt(end);
          reconstruct();
        }
        pushFormatting(insertElement(t));
      }
      case "applet", "marquee", "object" -> {
        reconstruct();
        insertElement(t);
        // The marker stops formatting elements from outside the element reopening inside it.
        active.add(null);
        framesetOk = false;
      }
      case "table" -> {
        // In quirks mode a table may sit inside an open p.
        if (documentMode != DocumentMode.QUIRKS) closePInButtonScope();
        insertElement(t);
        framesetOk = false;
        mode = Mode.IN_TABLE;
      }
      case "area", "br", "embed", "img", "keygen", "wbr" -> {
        reconstruct();
        insertVoid(t);
        framesetOk = false;
      }
      case "input" -> {
        reconstruct();
        insertVoid(t);
        String type = t.attrs.get("type");
        // A hidden input leaves framesetOk as it was. Any other type clears it.
        if (type == null || !type.equalsIgnoreCase("hidden")) framesetOk = false;
      }
      case "param", "source", "track" -> insertVoid(t);
      case "hr" -> {
        closePInButtonScope();
        insertVoid(t);
        framesetOk = false;
      }
      case "image" -> {
        error(t, "image start tag");
        // The tag is renamed to img and handled again as a start tag.
        t.name = "img";
        bodyStart(t);
      }
      case "textarea" -> {
        insertElement(t);
        tok.setState(Tokenizer.S.RCDATA);
        original = mode;
        framesetOk = false;
        // The mode is set to TEXT before skipNewline, because skipNewline processes the next token
        // at once and it must be read as textarea text.
        mode = Mode.TEXT;
        skipNewline();
      }
      case "xmp" -> {
        closePInButtonScope();
        reconstruct();
        framesetOk = false;
        rawText(t, Tokenizer.S.RAWTEXT);
      }
      case "iframe" -> {
        framesetOk = false;
        rawText(t, Tokenizer.S.RAWTEXT);
      }
      case "noembed" -> rawText(t, Tokenizer.S.RAWTEXT);
      case "select" -> {
        reconstruct();
        insertElement(t);
        framesetOk = false;
        // A select opened in a table mode gets the variant that lets table tags close it.
        mode = Set.of(Mode.IN_TABLE, Mode.IN_CAPTION, Mode.IN_TABLE_BODY, Mode.IN_ROW, Mode.IN_CELL).contains(mode)
            ? Mode.IN_SELECT_IN_TABLE : Mode.IN_SELECT;
      }
      case "optgroup", "option" -> {
        // An open option is closed by a new option or optgroup.
        if (html(current(), "option")) pop();
        reconstruct();
        insertElement(t);
      }
      case "rb", "rtc" -> {
        // Inside ruby, rb and rtc close every implied-end element, while rp and rt keep an open
        // rtc.
        if (inScope("ruby")) generateImplied(null);
        insertElement(t);
      }
      case "rp", "rt" -> {
        if (inScope("ruby")) generateImplied("rtc");
        insertElement(t);
      }
      case "math", "svg" -> {
        reconstruct();
        // math and svg open foreign content. create re-cases SVG attributes, and a self-closing
        // tag is popped at once.
        insertElement(t, n.equals("svg") ? "svg" : "mathml");
        if (t.selfClosing) pop();
      }
      // Table-part start tags outside a table are ignored.
      case "caption", "col", "colgroup", "frame", "head", "tbody", "td", "tfoot", "th", "thead", "tr" ->
          error(t, "stray " + n + " start tag");
      default -> {
        if (n.equals("noscript") && scripting) {
          rawText(t, Tokenizer.S.RAWTEXT);
          return;
        }
        reconstruct();
        insertElement(t);
      }
    }
  }

  /** A newline right after {@code <pre>}, {@code <listing>} or {@code <textarea>} is dropped. */
  private void skipNewline() {
    // The next token is taken and processed immediately, with only one leading "\n" removed. For
    // example, "<pre>\n\nx" keeps one newline before "x".
    Tokenizer.Token next = tok.next();
    if (next.type == Tokenizer.Type.CHARS && next.str.startsWith("\n")) next.str = next.str.substring(1);
    process(next);
  }

  private void bodyEnd(Tokenizer.Token t) {
    String n = t.name;
    switch (n) {
      case "template" -> inHead(t);
      case "body", "html" -> {
        // Needs body in scope. </html> is also processed again in AFTER_BODY, while </body> only
        // switches modes.
        if (!inScope("body")) {
          error(t, "stray " + n + " end tag");
          return;
        }
        mode = Mode.AFTER_BODY;
        if (n.equals("html")) afterBody(t, false);
      }
      case "address", "article", "aside", "blockquote", "button", "center", "details", "dialog", "dir", "div",
          "dl", "fieldset", "figcaption", "figure", "footer", "header", "hgroup", "listing", "main", "menu", "nav",
          "ol", "pre", "search", "section", "summary", "ul" -> {
        if (!inScope(n)) {
          error(t, "stray " + n + " end tag");
          return;
        }
        // The implied ends are popped, then everything through the named element, even if
        // something else was current.
        generateImplied(null);
        popUntil(n);
      }
      case "form" -> {
        // Inside a template, </form> closes an open form like any block. Outside, the form pointer
        // is cleared first, and the form is removed from the stack alone, leaving the elements
        // above it open.
        if (onStack("template")) {
          if (!inScope("form")) return;
          generateImplied(null);
          popUntil("form");
          return;
        }
        Element f = form;
        form = null;
        if (f == null || !open.contains(f) || !inScope("form")) return;
        generateImplied(null);
        open.remove(f);
      }
      case "p" -> {
        // A stray </p> inserts an empty p and closes it, giving "<p></p>".
        if (!inButtonScope("p")) {
          error(t, "stray p end tag");
          insertElement(start("p", t.line));
        }
        closeP();
      }
      case "li" -> {
        // li and dd/dt close only when found in scope. Elements under the one named are popped
        // with it.
        if (!inListScope("li")) return;
        generateImplied("li");
        popUntil("li");
      }
      case "dd", "dt" -> {
        if (!inScope(n)) return;
        generateImplied(n);
        popUntil(n);
      }
      case "h1", "h2", "h3", "h4", "h5", "h6" -> {
        boolean any = false;
        // Any heading level in scope counts, and the nearest heading is closed whatever its level.
        // For example, </h2> closes an open h1.
        for (String h : HEADINGS) any |= inScope(h);
        if (!any) return;
        generateImplied(null);
        popUntilOneOf(HEADINGS);
      }
      case "a", "b", "big", "code", "em", "font", "i", "nobr", "s", "small", "strike", "strong", "tt", "u" -> {
        if (!adopt(t)) anyOtherEnd(t);
      }
      case "applet", "marquee", "object" -> {
        if (!inScope(n)) return;
        generateImplied(null);
        popUntil(n);
        // Closing applet, marquee or object clears the formatting list to the marker they pushed.
        clearToMarker();
      }
      case "br" -> {
        error(t, "br end tag");
        // </br> acts as a <br> start tag without attributes.
        bodyStart(start("br", t.line));
      }
      default -> anyOtherEnd(t);
    }
  }

  /**
   * From the top down, the first HTML element with the tag is popped through, after its implied
   * ends. A special element reached first means the tag is ignored.
   */
  private void anyOtherEnd(Tokenizer.Token t) {
    for (int i = open.size() - 1; i >= 0; i--) {
      Element e = open.get(i);
      if (html(e, t.name)) {
        generateImplied(t.name);
        while (open.size() > i) pop();
        return;
      }
      if (special(e)) {
        error(t, "stray " + t.name + " end tag");
        return;
      }
    }
  }

  private void text(Tokenizer.Token t) {
    switch (t.type) {
      case CHARS -> insertText(t.str, t.line);
      case EOF -> {
        // End of input inside raw text pops the element and processes EOF again in the mode that
        // opened it.
        error(t, "end of input in " + current().tag());
        pop();
        mode = original;
        run(mode, t);
      }
      case END -> {
        // Any end tag in TEXT closes the current element and restores the mode.
        Element e = pop();
        mode = original;
        if (e.tag().equals("script") && e.namespace().equals("html")) script(e);
      }
      default -> { }
    }
  }

  // --- scripts -------------------------------------------------------------------------------

  /** A script element just ended: hand it to the host, pausing while a parser-blocking one is pending. */
  private void script(Element el) {
    // Scripts are handed on only with a hook, with scripting on and outside fragment parsing. A
    // type that ScriptType.of maps to null is a data block and is left alone.
    if (hook == null || !scripting || context != null) return;
    String block = ScriptType.block(el, false);
    ScriptType kind = ScriptType.of(block);
    if (kind == null) return;
    String src = el.attr("src");
    // An external script's body text is ignored, and an inline script with no text does nothing.
    String text = src == null ? el.textContent() : "";
    if (src == null && text.isEmpty()) return;
    if (kind == ScriptType.CLASSIC && el.attr("nomodule") != null) return;
    // Marked as started before any hand-off. A classic script with nomodule was already skipped
    // above.
    el.markScriptStarted();
    boolean async = el.attr("async") != null, defer = el.attr("defer") != null;
    boolean module = kind == ScriptType.MODULE;
    ScriptRef ref = new ScriptRef(el, text, src, null, block, el.attr("nonce"), async, defer, module, false, el.line());
    // Modules and external async or defer scripts go to deferred() and the parse keeps going. An
    // inline classic script is parser-blocking even with async.
    if (module || src != null && (async || defer)) {
      hook.deferred(ref);
      return;
    }
    // An import map is handed over through classic() without pausing the parse.
    if (kind == ScriptType.IMPORT_MAP) {
      hook.classic(ref);
      return;
    }
    // The parse pauses and the listener runs, so the host sees the tree up to the script. When the
    // hook reports pending blocking sheets, the script waits for them on the page executor.
    paused = true;
    grown();
    CompletionStage<Void> blocking = hook.sheetsBlockingScripts();
    if (blocking != null && !blocking.toCompletableFuture().isDone()) {
      blocking.whenComplete((v, e) -> page.execute(() -> afterSheets(ref)));
    } else afterSheets(ref);
  }

  private void afterSheets(ScriptRef ref) {
    // Stylesheets this builder recorded and still unsettled also hold the script. It is parked in
    // waiting until sheetsLeft finds the list empty.
    if (!sheets.isEmpty()) {
      waiting = ref;
      waitingSheets = true;
      return;
    }
    runScript(ref);
  }

  /** Runs a parser-blocking script; until the parse resumes, what it writes is parsed next. */
  private void runScript(ScriptRef ref) {
    CompletionStage<Void> running;
    // Writes are accepted from here until resume. A classic() that throws counts as finished, so
    // the parse resumes.
    inScript = true;
    try {
      running = hook.classic(ref);
    } catch (RuntimeException e) {
      running = null;
    }
    if (running != null && !running.toCompletableFuture().isDone()) {
      // A script still running resumes the parse on the page executor when it completes, whether
      // it succeeded or not.
      running.whenComplete((v, e) -> page.execute(this::resume));
    } else resume();
  }

  private void resume() {
    inScript = false;
    // Written text is inserted at the tokenizer's current point, so it is parsed before the rest
    // of the input. pump() may pause again at another script.
    if (written.length() > 0) tok.insertAtPoint(written.toString());
    written.setLength(0);
    paused = false;
    pump();
  }

  // --- tables --------------------------------------------------------------------------------

  private void clearTo(Set<String> tags) {
    while (!htmlIn(current(), tags)) pop();
  }

  private void inTable(Tokenizer.Token t) {
    switch (t.type) {
      case CHARS -> {
        // Text straight inside a table part is buffered in IN_TABLE_TEXT. Text anywhere else in
        // table mode is fostered.
        if (htmlIn(current(), TABLE_CONTEXT)) {
          tableText.setLength(0);
          tableTextDirty = false;
          original = mode;
          mode = Mode.IN_TABLE_TEXT;
          inTableText(t);
        } else tableAnything(t);
      }
      case COMMENT -> insertComment(t, null);
      case DOCTYPE -> error(t, "stray doctype");
      case START -> {
        switch (t.name) {
          case "caption" -> {
            // The stack is popped back to the table, or to a template or the root, before a
            // caption, colgroup or section is opened.
            clearTo(Set.of("table", "template", "html"));
            active.add(null);
            insertElement(t);
            mode = Mode.IN_CAPTION;
          }
          case "colgroup" -> {
            clearTo(Set.of("table", "template", "html"));
            insertElement(t);
            mode = Mode.IN_COLUMN_GROUP;
          }
          case "col" -> {
            clearTo(Set.of("table", "template", "html"));
            // A col without a colgroup gets an implied colgroup and is reprocessed in it. Cells
            // and rows get an implied tbody in the same way.
            insertElement(start("colgroup", t.line));
            mode = Mode.IN_COLUMN_GROUP;
            inColumnGroup(t);
          }
          case "tbody", "tfoot", "thead" -> {
            clearTo(Set.of("table", "template", "html"));
            insertElement(t);
            mode = Mode.IN_TABLE_BODY;
          }
          case "td", "th", "tr" -> {
            clearTo(Set.of("table", "template", "html"));
            insertElement(start("tbody", t.line));
            mode = Mode.IN_TABLE_BODY;
            inTableBody(t);
          }
          case "table" -> {
            error(t, "nested table");
            // A table start tag inside a table closes the open table, when it is in table scope,
            // and is processed again.
            if (!inTableScope("table")) return;
            popUntil("table");
            resetMode();
            run(mode, t);
          }
          case "style", "script", "template" -> inHead(t);
          case "input" -> {
            String type = t.attrs.get("type");
            // A non-hidden input is fostered like other content. A hidden one stays in the table.
            if (type == null || !type.equalsIgnoreCase("hidden")) {
              tableAnything(t);
              return;
            }
            insertVoid(t);
          }
          case "form" -> {
            // A form in a table is inserted and closed at once, becoming the form pointer, unless
            // a template is open or a form is already set.
            if (onStack("template") || form != null) return;
            form = insertElement(t);
            pop();
          }
          default -> tableAnything(t);
        }
      }
      case END -> {
        switch (t.name) {
          case "table" -> {
            if (!inTableScope("table")) return;
            popUntil("table");
            resetMode();
          }
          case "body", "caption", "col", "colgroup", "html", "tbody", "td", "tfoot", "th", "thead", "tr" ->
              error(t, "stray " + t.name + " end tag");
          case "template" -> inHead(t);
          default -> tableAnything(t);
        }
      }
      // End of input in a table follows the body rules.
      case EOF -> inBody(t);
    }
  }

  /**
   * foster is on only for this one token, so every insertion the body rules make for it goes
   * before the table.
   */
  private void tableAnything(Tokenizer.Token t) {
    error(t, "content fostered out of a table");
    foster = true;
    inBody(t);
    foster = false;
  }

  /**
   * Characters are gathered until another token arrives. Whitespace-only text goes into the table
   * itself. Any other character sends the whole buffer through the body rules with fostering. For
   * example, "a " inside a table ends up before the table. The mode is then restored and the token
   * reprocessed.
   */
  private void inTableText(Tokenizer.Token t) {
    if (t.type == Tokenizer.Type.CHARS) {
      String s = t.str.replace("\0", "");
      tableText.append(s);
      if (!s.isBlank()) tableTextDirty = true;
      return;
    }
    String s = tableText.toString();
    tableText.setLength(0);
    if (tableTextDirty) {
      foster = true;
      inBody(chars(s, t.line));
      foster = false;
    } else insertText(s, t.line);
    mode = original;
    run(mode, t);
  }

  private void inCaption(Tokenizer.Token t) {
    boolean ends = t.type == Tokenizer.Type.END && t.name.equals("caption");
    boolean leaves = t.type == Tokenizer.Type.START && Set.of("caption", "col", "colgroup", "tbody", "td", "tfoot",
        "th", "thead", "tr").contains(t.name) || t.type == Tokenizer.Type.END && t.name.equals("table");
    // A caption closes only when in table scope. A tag that starts another table part, or
    // </table>, is then processed again in IN_TABLE.
    if (ends || leaves) {
      if (!inTableScope("caption")) return;
      generateImplied(null);
      popUntil("caption");
      clearToMarker();
      mode = Mode.IN_TABLE;
      if (leaves) inTable(t);
    } else if (t.type == Tokenizer.Type.END && Set.of("body", "col", "colgroup", "html", "tbody", "td", "tfoot",
        "th", "thead", "tr").contains(t.name)) {
      error(t, "stray " + t.name + " end tag");
    } else inBody(t);
  }

  private void inColumnGroup(Tokenizer.Token t) {
    if (t.type == Tokenizer.Type.CHARS) t = splitWs(t, Mode.IN_COLUMN_GROUP);
    // Cases that do not return fall through to the end: non-blank text, other start tags and other
    // end tags close the colgroup and are processed again in IN_TABLE.
    switch (t.type) {
      case CHARS -> {
        if (blank(t)) {
          insertText(t.str, t.line);
          return;
        }
      }
      case COMMENT -> {
        insertComment(t, null);
        return;
      }
      case START -> {
        if (t.name.equals("html")) { inBody(t); return; }
        if (t.name.equals("col")) { insertVoid(t); return; }
        if (t.name.equals("template")) { inHead(t); return; }
      }
      case END -> {
        if (t.name.equals("colgroup")) {
          if (html(current(), "colgroup")) {
            pop();
            mode = Mode.IN_TABLE;
          }
          return;
        }
        if (t.name.equals("col")) return;
        if (t.name.equals("template")) { inHead(t); return; }
      }
      case EOF -> { inBody(t); return; }
      default -> { return; }
    }
    // When the current node is not a colgroup (for example a template), the token is ignored
    // instead.
    if (!html(current(), "colgroup")) return;
    pop();
    mode = Mode.IN_TABLE;
    inTable(t);
  }

  private void inTableBody(Tokenizer.Token t) {
    // Clearing to these pops everything above the current table section, or above a template or
    // the root.
    Set<String> body = Set.of("tbody", "tfoot", "thead", "template", "html");
    if (t.type == Tokenizer.Type.START && t.name.equals("tr")) {
      clearTo(body);
      insertElement(t);
      mode = Mode.IN_ROW;
    } else if (t.type == Tokenizer.Type.START && (t.name.equals("th") || t.name.equals("td"))) {
      // A cell directly in a table section gets an implied tr and is processed in IN_ROW.
      error(t, "cell outside a row");
      clearTo(body);
      insertElement(start("tr", t.line));
      mode = Mode.IN_ROW;
      inRow(t);
    } else if (t.type == Tokenizer.Type.END && Set.of("tbody", "tfoot", "thead").contains(t.name)) {
      if (!inTableScope(t.name)) return;
      clearTo(body);
      pop();
      mode = Mode.IN_TABLE;
    } else if (t.type == Tokenizer.Type.START && Set.of("caption", "col", "colgroup", "tbody", "tfoot", "thead")
        .contains(t.name) || t.type == Tokenizer.Type.END && t.name.equals("table")) {
      // Needs some open section in table scope. It is closed and the token processed again in
      // IN_TABLE.
      if (!inTableScope("tbody") && !inTableScope("thead") && !inTableScope("tfoot")) return;
      clearTo(body);
      pop();
      mode = Mode.IN_TABLE;
      inTable(t);
    } else if (t.type == Tokenizer.Type.END && Set.of("body", "caption", "col", "colgroup", "html", "td", "th", "tr")
        .contains(t.name)) {
      error(t, "stray " + t.name + " end tag");
    } else inTable(t);
  }

  private void inRow(Tokenizer.Token t) {
    Set<String> row = Set.of("tr", "template", "html");
    if (t.type == Tokenizer.Type.START && (t.name.equals("th") || t.name.equals("td"))) {
      clearTo(row);
      insertElement(t);
      mode = Mode.IN_CELL;
      // The marker keeps formatting elements from outside the cell from reopening inside it.
      active.add(null);
    } else if (t.type == Tokenizer.Type.END && t.name.equals("tr")) {
      if (!inTableScope("tr")) return;
      clearTo(row);
      pop();
      mode = Mode.IN_TABLE_BODY;
    } else if (t.type == Tokenizer.Type.START && Set.of("caption", "col", "colgroup", "tbody", "tfoot", "thead", "tr")
        .contains(t.name) || t.type == Tokenizer.Type.END && t.name.equals("table")) {
      // A new row part or </table> closes the open row and is processed again in IN_TABLE_BODY.
      if (!inTableScope("tr")) return;
      clearTo(row);
      pop();
      mode = Mode.IN_TABLE_BODY;
      inTableBody(t);
    } else if (t.type == Tokenizer.Type.END && Set.of("tbody", "tfoot", "thead").contains(t.name)) {
      // </tbody>, </thead> or </tfoot> closes the row only when both the section and a tr are in
      // table scope.
      if (!inTableScope(t.name) || !inTableScope("tr")) return;
      clearTo(row);
      pop();
      mode = Mode.IN_TABLE_BODY;
      inTableBody(t);
    } else if (t.type == Tokenizer.Type.END && Set.of("body", "caption", "col", "colgroup", "html", "td", "th")
        .contains(t.name)) {
      error(t, "stray " + t.name + " end tag");
    } else inTable(t);
  }

  private void closeCell() {
    // The cell is closed through its implied ends, the formatting list is cleared to the cell's
    // marker, and the mode goes back to IN_ROW.
    generateImplied(null);
    popUntilOneOf(Set.of("td", "th"));
    clearToMarker();
    mode = Mode.IN_ROW;
  }

  private void inCell(Tokenizer.Token t) {
    if (t.type == Tokenizer.Type.END && (t.name.equals("td") || t.name.equals("th"))) {
      if (!inTableScope(t.name)) return;
      closeCell();
    } else if (t.type == Tokenizer.Type.START && Set.of("caption", "col", "colgroup", "tbody", "td", "tfoot", "th",
        "thead", "tr").contains(t.name)) {
      // A new cell or table part closes the current cell, when one is in table scope, and is
      // processed again in IN_ROW.
      if (!inTableScope("td") && !inTableScope("th")) return;
      closeCell();
      inRow(t);
    } else if (t.type == Tokenizer.Type.END && Set.of("body", "caption", "col", "colgroup", "html").contains(t.name)) {
      error(t, "stray " + t.name + " end tag");
    } else if (t.type == Tokenizer.Type.END && Set.of("table", "tbody", "tfoot", "thead", "tr").contains(t.name)) {
      // An end tag for an enclosing table part closes the cell and is processed again in IN_ROW,
      // only when that part is in table scope.
      if (!inTableScope(t.name)) return;
      closeCell();
      inRow(t);
    } else inBody(t);
  }

  private void inSelect(Tokenizer.Token t, boolean table) {
    // In a select inside a table, table tags close the select and are processed again. An end tag
    // needs its element in table scope, or it is ignored.
    if (table && Set.of("caption", "table", "tbody", "tfoot", "thead", "tr", "td", "th").contains(t.name)
        && (t.type == Tokenizer.Type.START || t.type == Tokenizer.Type.END)) {
      if (t.type == Tokenizer.Type.END && !inTableScope(t.name)) return;
      popUntil("select");
      resetMode();
      run(mode, t);
      return;
    }
    switch (t.type) {
      // NUL is removed from option text. An empty result inserts nothing.
      case CHARS -> insertText(t.str.replace("\0", ""), t.line);
      case COMMENT -> insertComment(t, null);
      case START -> {
        switch (t.name) {
          case "html" -> inBody(t);
          case "option" -> {
            if (html(current(), "option")) pop();
            insertElement(t);
          }
          case "optgroup" -> {
            if (html(current(), "option")) pop();
            if (html(current(), "optgroup")) pop();
            insertElement(t);
          }
          case "hr" -> {
            if (html(current(), "option")) pop();
            if (html(current(), "optgroup")) pop();
            insertVoid(t);
          }
          // A nested select works as </select>. input, keygen and textarea close the select and
          // are processed again.
          case "select", "input", "keygen", "textarea" -> {
            error(t, t.name + " inside select");
            if (!inSelectScope("select")) return;
            popUntil("select");
            resetMode();
            if (!t.name.equals("select")) run(mode, t);
          }
          case "script", "template" -> inHead(t);
          default -> error(t, t.name + " inside select");
        }
      }
      case END -> {
        switch (t.name) {
          case "optgroup" -> {
            // </optgroup> first closes an option directly inside the optgroup. Then the optgroup
            // closes only if it is the current node.
            if (html(current(), "option") && open.size() > 1 && html(open.get(open.size() - 2), "optgroup")) pop();
            if (html(current(), "optgroup")) pop();
          }
          case "option" -> { if (html(current(), "option")) pop(); }
          case "select" -> {
            if (!inSelectScope("select")) return;
            popUntil("select");
            resetMode();
          }
          case "template" -> inHead(t);
          default -> error(t, "stray " + t.name + " end tag");
        }
      }
      case EOF -> inBody(t);
      default -> { }
    }
  }

  private void inTemplate(Tokenizer.Token t) {
    switch (t.type) {
      case CHARS, COMMENT, DOCTYPE -> inBody(t);
      case START -> {
        // The first start tag in a template chooses the template's mode, for example IN_ROW for
        // td. It replaces the top of the template mode stack, and the token is processed in that
        // mode.
        Mode next = switch (t.name) {
          case "base", "basefont", "bgsound", "link", "meta", "noframes", "script", "style", "template", "title" -> null;
          case "caption", "colgroup", "tbody", "tfoot", "thead" -> Mode.IN_TABLE;
          case "col" -> Mode.IN_COLUMN_GROUP;
          case "tr" -> Mode.IN_TABLE_BODY;
          case "td", "th" -> Mode.IN_ROW;
          default -> Mode.IN_BODY;
        };
        if (next == null) {
          inHead(t);
          return;
        }
        templateModes.set(templateModes.size() - 1, next);
        mode = next;
        run(mode, t);
      }
      case END -> {
        if (t.name.equals("template")) inHead(t);
        else error(t, "stray " + t.name + " end tag");
      }
      case EOF -> {
        // With no template left open, end of input ends the parse.
        if (!onStack("template")) {
          done = true;
          return;
        }
        error(t, "end of input in template");
        // An unclosed template at end of input is popped, its marker and mode dropped, and EOF
        // processed again until no template is open.
        popUntil("template");
        clearToMarker();
        templateModes.remove(templateModes.size() - 1);
        resetMode();
        run(mode, t);
      }
    }
  }

  private void afterBody(Tokenizer.Token t, boolean afterAfter) {
    // Leading whitespace is split off and handled by the body rules. The rest counts as content
    // after body.
    if (t.type == Tokenizer.Type.CHARS) t = splitWs(t, mode);
    switch (t.type) {
      case CHARS -> {
        if (blank(t)) {
          inBody(t);
          return;
        }
      }
      case COMMENT -> {
        // After the body, comments go to the root element. After </html> they go to the document.
        insertComment(t, afterAfter ? doc : open.get(0));
        return;
      }
      case DOCTYPE -> {
        if (afterAfter) inBody(t);
        return;
      }
      case START -> {
        if (t.name.equals("html")) {
          inBody(t);
          return;
        }
      }
      case END -> {
        // </html> after the body moves to AFTER_AFTER_BODY. A second </html> there goes back into
        // the body below.
        if (t.name.equals("html") && !afterAfter) {
          mode = Mode.AFTER_AFTER_BODY;
          return;
        }
      }
      case EOF -> {
        done = true;
        return;
      }
    }
    // Other content after the body reopens IN_BODY and is processed there.
    error(t, "content after body");
    mode = Mode.IN_BODY;
    inBody(t);
  }

  private void frameset(Tokenizer.Token t, Mode m) {
    if (t.type == Tokenizer.Type.CHARS) {
      StringBuilder w = new StringBuilder();
      // Only the whitespace characters of a run are kept in frameset modes. In
      // AFTER_AFTER_FRAMESET even those are not inserted.
      for (char c : t.str.toCharArray()) if (ws(c)) w.append(c);
      if (m != Mode.AFTER_AFTER_FRAMESET) insertText(w.toString(), t.line);
      return;
    }
    switch (t.type) {
      case COMMENT -> insertComment(t, m == Mode.AFTER_AFTER_FRAMESET ? doc : null);
      case START -> {
        switch (t.name) {
          case "html" -> inBody(t);
          case "frameset" -> { if (m == Mode.IN_FRAMESET) insertElement(t); }
          case "frame" -> { if (m == Mode.IN_FRAMESET) insertVoid(t); }
          case "noframes" -> inHead(t);
          default -> error(t, t.name + " in frameset");
        }
      }
      case END -> {
        if (m == Mode.IN_FRAMESET && t.name.equals("frameset") && open.size() > 1) {
          pop();
          // The last frameset closing moves to AFTER_FRAMESET. A nested one does not, nor does one
          // in a fragment.
          if (context == null && !html(current(), "frameset")) mode = Mode.AFTER_FRAMESET;
        } else if (m == Mode.AFTER_FRAMESET && t.name.equals("html")) mode = Mode.AFTER_AFTER_FRAMESET;
      }
      case EOF -> done = true;
      default -> { }
    }
  }

  /** Resets the insertion mode from the stack of open elements. */
  private void resetMode() {
    // The mode follows the topmost element on the stack that decides one. At the bottom, a
    // fragment uses its context element instead of the synthetic root. Foreign elements map to ""
    // and never match.
    for (int i = open.size() - 1; i >= 0; i--) {
      Element node = open.get(i);
      boolean last = i == 0;
      if (last && context != null) node = context;
      String tag = node.namespace().equals("html") ? node.tag() : "";
      switch (tag) {
        case "select" -> {
          mode = Mode.IN_SELECT;
          // A select looks down the stack for a table before any template, choosing
          // IN_SELECT_IN_TABLE. The search stops above the root, and never runs for the context
          // element.
          for (int j = i - 1; j > 0 && !last; j--) {
            if (html(open.get(j), "template")) break;
            if (html(open.get(j), "table")) { mode = Mode.IN_SELECT_IN_TABLE; break; }
          }
          return;
        }
        // A cell decides the mode only above the bottom. A td or th used as a fragment context
        // falls through to IN_BODY.
        case "td", "th" -> { if (!last) { mode = Mode.IN_CELL; return; } }
        case "tr" -> { mode = Mode.IN_ROW; return; }
        case "tbody", "thead", "tfoot" -> { mode = Mode.IN_TABLE_BODY; return; }
        case "caption" -> { mode = Mode.IN_CAPTION; return; }
        case "colgroup" -> { mode = Mode.IN_COLUMN_GROUP; return; }
        case "table" -> { mode = Mode.IN_TABLE; return; }
        case "template" -> { mode = templateModes.isEmpty() ? Mode.IN_TEMPLATE : templateModes.get(templateModes.size() - 1); return; }
        case "head" -> { if (!last) { mode = Mode.IN_HEAD; return; } }
        case "body" -> { mode = Mode.IN_BODY; return; }
        case "frameset" -> { mode = Mode.IN_FRAMESET; return; }
        // The root gives BEFORE_HEAD until a head has been seen, then AFTER_HEAD.
        case "html" -> { mode = head == null ? Mode.BEFORE_HEAD : Mode.AFTER_HEAD; return; }
        default -> { }
      }
      // When the bottom entry decides nothing, the mode is IN_BODY.
      if (last) {
        mode = Mode.IN_BODY;
        return;
      }
    }
    mode = Mode.IN_BODY;
  }
}
