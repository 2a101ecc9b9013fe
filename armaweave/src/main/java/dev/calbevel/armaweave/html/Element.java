/*
 * Models one element of a parsed HTML tree: it holds a tag, an ordered attribute map and a list of
 * child nodes, along with per-element state for namespaces, shadow roots, slots, media, canvas and
 * scripts. The tree is built through insert, append and remove, which keep each child's parent
 * field in step through setParent. A shadow tree is an ordinary Element whose host field points
 * back at the element it is attached to. flatChildren, assignedNodes and slotOf compute slot
 * distribution on demand from these links rather than storing it. The static anyShadow flag lets
 * slot lookups return early when no shadow root has been attached.
 */
package dev.calbevel.armaweave.html;

import dev.calbevel.armaweave.canvas.CanvasBitmap;
import dev.calbevel.armaweave.dom.Document;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Children must be added through insert or append for parent() to be correct, because children()
 * hands out the live list and writing to it directly leaves parent links unset.
 */
public final class Element implements Node {
   private final String tag;
   private final Map<String, String> attrs;
   /**
    * This is the live list that children() returns; its order is the order that the walks,
    * textContent and find follow.
    */
   private final List<Node> children = new ArrayList();
   private final int line;
   private final long serial = Serials.next();
   private Document owner;
   Element parent;
   /**
    * Holds a short name, one of "html", "svg" or "mathml" as far as namespaceUri recognises; any
    * other value maps to the XHTML URI.
    */
   private String namespace = "html";
   /**
    * When this is non-null it overrides the URI derived from namespace, and fromXml reports true.
    */
   private String nsUri;
   private String prefix;
   /**
    * Created lazily on the first attrNamespace(name, uri) call and stays null until then.
    */
   private Map<String, String> attrNs;
   /**
    * On a host this is its shadow root; on a shadow root, host points back at the host, and
    * isShadowRoot and treeRoot test that back link.
    */
   private Element shadow;
   private Element host;
   /**
    * Slot code reads these flags from the shadow root, because assignedNodes and slotOf check
    * root.manualSlots.
    */
   private boolean closedShadow;
   private boolean delegatesFocus;
   private boolean manualSlots;
   private boolean clonable;
   private boolean serializable;
   /**
    * Stored inverted so that the default false makes declarative() return true.
    */
   private boolean imperative;
   /**
    * On a slot, manualNodes lists what assign gave it; on an assigned node, manualSlot points back
    * at that slot, and slotOf requires both sides to agree.
    */
   private List<Node> manualNodes;
   private Element manualSlot;
   private boolean defined;
   private List<Node> signaled = List.of();
   private Object hostData;
   private Document created;
   private boolean plain;

   private DocumentMode documentMode;

   private Element formOwner;

   private Element defaultSummary;

   /**
    * Becomes true on the first attachShadow anywhere and nothing here resets it, so in documents
    * without shadow roots the slot methods return at once.
    */
   private static volatile boolean anyShadow;

   private boolean framed;

   private String documentLanguage;

   private int videoW;
   private int videoH;
   private boolean videoShown;

   private boolean mediaScripted;

   private int mediaGeneration;

   private CanvasBitmap canvas;

   /**
    * Copies the caller's map into a LinkedHashMap, which keeps attribute order and means later
    * changes to the caller's map do not reach this element.
    */
   public Element(String tag, Map<String, String> attrs, int line) {
      this(tag, new LinkedHashMap(attrs), line, true);
   }

   /**
    * Takes the given map as its own without copying it, so the caller must not modify that map
    * afterwards; documentMode starts as NO_QUIRKS.
    */
   Element(String tag, LinkedHashMap<String, String> owned, int line, boolean unused) {
      this.documentMode = DocumentMode.NO_QUIRKS;
      this.tag = tag;
      this.attrs = owned;
      this.line = line;
   }

   public boolean plain() {
      return this.plain;
   }

   public void markPlain() {
      this.plain = true;
   }

   public DocumentMode documentMode() {
      return this.documentMode;
   }

   public boolean quirks() {
      return this.documentMode == DocumentMode.QUIRKS;
   }

   /**
    * Pushes the mode recursively into every element child and into the attached shadow tree; text
    * and other node kinds carry no mode.
    */
   public void adoptMode(DocumentMode mode) {
      this.documentMode = mode;
      Iterator it = this.children.iterator();

      while(it.hasNext()) {
         Node n = (Node)it.next();
         if (n instanceof Element) {
            Element c = (Element)n;
            c.adoptMode(mode);
         }
      }

      if (this.shadow != null) {
         this.shadow.adoptMode(mode);
      }

   }

   public Element formOwner() {
      return this.formOwner;
   }

   void formOwner(Element form) {
      this.formOwner = form;
   }

   public String tag() {
      return this.tag;
   }

   /**
    * Returns the live map, so changes made through it alter the element directly.
    */
   public Map<String, String> attrs() {
      return this.attrs;
   }

   public String attr(String name) {
      return this.attrs.get(name);
   }

   public boolean has(String name) {
      return this.attrs.containsKey(name);
   }

   public List<Node> children() {
      return this.children;
   }

   @Override
   public Element parent() {
      return this.parent;
   }

   @Override
   public int line() {
      return this.line;
   }

   @Override
   public long serial() {
      return this.serial;
   }

   @Override
   public Document owner() {
      return this.owner;
   }

   @Override
   public void owner(Document document) {
      this.owner = document;
   }

   public String namespace() {
      return this.namespace;
   }

   /**
    * An explicit nsUri always wins; otherwise the short name is mapped, for example namespace
    * "svg" with nsUri null gives the SVG namespace URI.
    */
   public String namespaceUri() {
      if (this.nsUri != null) {
         return this.nsUri;
      } else {
         String s;
         switch(this.namespace) {
         case "svg":
            s = "http://www.w3.org/2000/svg";
            break;
         case "mathml":
            s = "http://www.w3.org/1998/Math/MathML";
            break;
         default:
            s = "http://www.w3.org/1999/xhtml";
         }

         return s;
      }
   }

   public boolean fromXml() {
      return this.nsUri != null;
   }

   public String prefix() {
      return this.prefix;
   }

   public void setPrefix(String prefix) {
      // Null and empty are both stored as null, so qualifiedName returns the bare tag for
      // setPrefix("").
      this.prefix = prefix != null && !prefix.isEmpty() ? prefix : null;
   }

   public String localName() {
      return this.tag;
   }

   public String qualifiedName() {
      return this.prefix == null ? this.tag : this.prefix + ":" + this.tag;
   }

   /**
    * An explicit entry in attrNs is checked first; after that, html elements report no namespace
    * and foreign elements recognise a fixed set of prefixed names, so "xlink:href" on an svg
    * element gives the XLink URI but on an html element gives null.
    */
   public String attrNamespace(String qualified) {
      if (this.attrNs != null) {
         String n = this.attrNs.get(qualified);
         if (n != null) {
            return n;
         }
      }

      if (this.namespace.equals("html")) {
         return null;
      } else {
         String s;
         switch(qualified) {
         case "xlink:actuate":
         case "xlink:arcrole":
         case "xlink:href":
         case "xlink:role":
         case "xlink:show":
         case "xlink:title":
         case "xlink:type":
            s = "http://www.w3.org/1999/xlink";
            break;
         case "xml:lang":
         case "xml:space":
            s = "http://www.w3.org/XML/1998/namespace";
            break;
         case "xmlns":
         case "xmlns:xlink":
            s = "http://www.w3.org/2000/xmlns/";
            break;
         default:
            s = null;
         }

         return s;
      }
   }

   /**
    * A null uri removes the override, which brings back the built-in answer; a non-null uri
    * creates the map if it is missing.
    */
   public void attrNamespace(String qualified, String uri) {
      if (uri == null) {
         if (this.attrNs != null) {
            this.attrNs.remove(qualified);
         }
      } else {
         if (this.attrNs == null) {
            this.attrNs = new HashMap();
         }

         this.attrNs.put(qualified, uri);
      }
   }

   /**
    * The prefix is always copied, even when it is null, but attrNs is replaced only when the
    * source has one, so an existing map here survives a source that has none.
    */
   public void copyNamesFrom(Element from) {
      this.prefix = from.prefix;
      if (from.attrNs != null) {
         this.attrNs = new HashMap(from.attrNs);
      }

   }

   public void setNamespaceUri(String uri) {
      this.nsUri = uri;
   }

   public void setNamespace(String namespace) {
      this.namespace = namespace;
   }

   public Element shadowRoot() {
      return this.shadow;
   }

   public boolean framed() {
      return this.framed;
   }

   public void framed(boolean framed) {
      this.framed = framed;
   }

   public Element shadowHost() {
      return this.host;
   }

   public void documentLanguage(String language) {
      this.documentLanguage = language;
   }

   public String fallbackLanguage() {
      // Walks up through parents and crosses from a shadow root to its host when parent is null;
      // the first non-null documentLanguage ends the search, and an empty one means no language,
      // so the method returns null without looking further.
      for(Element e = this; e != null; e = e.parent() != null ? e.parent() : e.shadowHost()) {
         if (e.documentLanguage != null) {
            return e.documentLanguage.isEmpty() ? null : e.documentLanguage;
         }
      }

      return null;
   }

   public boolean closedShadow() {
      return this.closedShadow;
   }

   public boolean isShadowRoot() {
      return this.host != null;
   }

   /**
    * These options affect slotting only when set on the shadow root element, because that is the
    * element from which assignedNodes and slotOf read manualSlots.
    */
   public void shadowOptions(boolean delegatesFocus, boolean manualSlots, boolean clonable, boolean serializable) {
      this.delegatesFocus = delegatesFocus;
      this.manualSlots = manualSlots;
      this.clonable = clonable;
      this.serializable = serializable;
   }

   public boolean delegatesFocus() {
      return this.delegatesFocus;
   }

   public boolean manualSlots() {
      return this.manualSlots;
   }

   public boolean clonable() {
      return this.clonable;
   }

   public boolean serializable() {
      return this.serializable;
   }

   public boolean declarative() {
      return !this.imperative;
   }

   public void declarative(boolean on) {
      this.imperative = !on;
   }

   public boolean defined() {
      return this.defined;
   }

   public void defined(boolean on) {
      this.defined = on;
   }

   public List<Node> signaledNodes() {
      return this.signaled;
   }

   public void signaledNodes(List<Node> nodes) {
      this.signaled = nodes;
   }

   public int videoWidth() {
      return this.videoW;
   }

   public int videoHeight() {
      return this.videoH;
   }

   public boolean videoShown() {
      return this.videoShown;
   }

   public void video(int width, int height, boolean shown) {
      this.videoW = width;
      this.videoH = height;
      this.videoShown = shown;
   }

   public boolean mediaScripted() {
      return this.mediaScripted;
   }

   public void mediaScripted(boolean scripted) {
      this.mediaScripted = scripted;
   }

   public int mediaGeneration() {
      return this.mediaGeneration;
   }

   /**
    * Uses pre-increment, so the first call returns 1 and mediaGeneration then returns the same
    * value.
    */
   public int nextMediaGeneration() {
      return ++this.mediaGeneration;
   }

   public CanvasBitmap canvas() {
      return this.canvas;
   }

   public void canvas(CanvasBitmap bitmap) {
      this.canvas = bitmap;
   }

   @Override
   public Object hostData() {
      return this.hostData;
   }

   @Override
   public void hostData(Object data) {
      this.hostData = data;
   }

   @Override
   public Document created() {
      return created;
   }

   @Override
   public void created(Document doc) {
      if (created == null) created = doc;
   }

   /**
    * Built once and cached: its parent is set to this element but it is never added to children,
    * so traversals, textContent and find do not see it.
    */
   public Element defaultSummary() {
      if (this.defaultSummary == null) {
         Element s = new Element("summary", Map.of(), 0);
         s.markPlain();
         s.owner = this.owner;
         s.append(new Text("Details", 0));
         s.parent = this;
         this.defaultSummary = s;
      }

      return this.defaultSummary;
   }

   /**
    * Returns null until defaultSummary has been called once, so callers can tell whether the
    * summary has been built without building it.
    */
   public Element madeDefaultSummary() {
      return this.defaultSummary;
   }

   public static boolean anyShadow() {
      return anyShadow;
   }

   /**
    * Sets the root's host and closed flag, which turns it into a shadow root for isShadowRoot and
    * treeRoot.
    */
   public void attachShadow(Element root, boolean closed) {
      this.shadow = root;
      root.host = this;
      root.closedShadow = closed;
      anyShadow = true;
   }

   /**
    * Follows parent links only, without crossing into hosts, and returns the nearest
    * ancestor-or-self that is a shadow root; returns null for elements in the light tree.
    */
   public Element treeRoot() {
      for(Element e = this; e != null; e = e.parent) {
         if (e.host != null) {
            return e;
         }
      }

      return null;
   }

   public static boolean isSlot(Element e) {
      return e.tag.equals("slot") && e.namespace.equals("html");
   }

   /**
    * A host returns its shadow root's children, and a slot returns its assigned nodes when it has
    * any; otherwise the element's own children are returned, which for a slot are its fallback
    * content.
    */
   public List<Node> flatChildren() {
      if (this.shadow != null) {
         return this.shadow.children;
      } else if (anyShadow && isSlot(this)) {
         List<Node> assigned = this.assignedNodes();
         if (assigned != null && !assigned.isEmpty()) {
            return assigned;
         }
      }

      return this.children;
   }

   /**
    * Returns null outside a shadow tree. In manual mode it keeps only assigned nodes that are
    * still children of the host. In named mode only the first slot in tree order with a given name
    * receives nodes, so a second slot named "a" gets null; elements match by their slot attribute,
    * and text goes only to the slot whose name is "".
    */
   public List<Node> assignedNodes() {
      final Element root = this.treeRoot();
      if (root == null) {
         return null;
      } else {
         String name;
         if (root.manualSlots) {
            List<Node> out = new ArrayList();
            if (this.manualNodes != null) {
               Iterator it = this.manualNodes.iterator();

               while(it.hasNext()) {
                  Node n = (Node)it.next();
                  // A node that was assigned but later moved out of the host is skipped here,
                  // while manualNodes itself is left unchanged.
                  if (n.parent() == root.host) {
                     out.add(n);
                  }
               }
            }

            return out;
         } else {
            name = this.attrs.getOrDefault("name", "");
            // A one-element array serves as a mutable holder, because the lambda cannot assign a
            // local variable.
            final Element[] first = new Element[]{null};
            root.walkSlots((e) -> {
               if (first[0] == null && e.attrs.getOrDefault("name", "").equals(name)) {
                  first[0] = e;
               }

            });
            if (first[0] != this) {
               return null;
            } else {
               List<Node> out = new ArrayList();
               Iterator it = root.host.children.iterator();

               while(it.hasNext()) {
                  Node n = (Node)it.next();
                  if (n instanceof Element) {
                     Element e = (Element)n;
                     if (e.attrs.getOrDefault("slot", "").equals(name)) {
                        out.add(e);
                     }
                  } else if (name.isEmpty() && n instanceof Text) {
                     out.add(n);
                  }
               }

               return out;
            }
         }
      }
   }

   /**
    * Returns null when assignedNodes does, and otherwise expands any slots among the assigned
    * nodes into what they in turn hold.
    */
   public List<Node> flatAssigned() {
      List<Node> assigned = this.assignedNodes();
      if (assigned == null) {
         return null;
      } else {
         List<Node> out = new ArrayList();
         Iterator it = assigned.iterator();

         while(it.hasNext()) {
            Node n = (Node)it.next();
            flattenInto(n, out);
         }

         return out;
      }
   }

   /**
    * Replaces a slot with its assigned nodes, or with its own children when it has none, and
    * recurses so that nested slots flatten completely; every node that is not a slot is added as
    * it is.
    */
   private static void flattenInto(Node n, List<Node> out) {
      if (n instanceof Element && isSlot((Element)n)) {
         List<Node> inner = ((Element)n).assignedNodes();
         Iterator it;
         Node x;
         if (inner != null && !inner.isEmpty()) {
            it = inner.iterator();

            while(it.hasNext()) {
               x = (Node)it.next();
               flattenInto(x, out);
            }
         } else {
            it = ((Element)n).children.iterator();

            while(it.hasNext()) {
               x = (Node)it.next();
               flattenInto(x, out);
            }
         }
      } else {
         out.add(n);
      }

   }

   /**
    * A preorder walk over element descendants that still enters slots to find slots nested inside
    * them; it follows children only, so nested shadow trees are not searched. The outer loop runs
    * exactly once.
    */
   private void walkSlots(Consumer<Element> visitor) {
      Iterator it = this.children.iterator();

      while(true) {
         while(it.hasNext()) {
            Node child = (Node)it.next();
            if (child instanceof Element) {
               Element e = (Element)child;
               if (isSlot(e)) {
                  visitor.accept(e);
               }

               e.walkSlots(visitor);
            }
         }

         return;
      }
   }

   public Element assignedSlot() {
      return slotOf(this);
   }

   /**
    * Only children of a host can be slotted, and comments, processing instructions and doctypes
    * never are. In manual mode the back link, the slot's tree root and the slot's manualNodes must
    * all agree. In named mode text uses the name "", and the first slot in tree order with a
    * matching name attribute is returned.
    */
   public static Element slotOf(Node n) {
      Element p = n.parent();
      if (anyShadow && p != null && p.shadow != null && !(n instanceof Comment) && !(n instanceof ProcessingInstruction) && !(n instanceof DocumentType)) {
         final Element root = p.shadow;
         if (root.manualSlots) {
            Element s = n instanceof Element ? ((Element)n).manualSlot : ((Text)n).manualSlot;
            return s != null && s.treeRoot() == root && s.manualNodes != null && s.manualNodes.contains(n) ? s : null;
         } else {
            final String name = n instanceof Element ? ((Element)n).attrs.getOrDefault("slot", "") : "";
            final Element[] found = new Element[]{null};
            root.walkSlots((e) -> {
               if (found[0] == null && e.attrs.getOrDefault("name", "").equals(name)) {
                  found[0] = e;
               }

            });
            return found[0];
         }
      } else {
         return null;
      }
   }

   /**
    * First clears the back links of the previous assignments, then takes each new node away from
    * any other slot it was in. Duplicates keep their first position, so assign([a, b, a]) leaves
    * manualNodes as [a, b].
    */
   public void assign(List<? extends Node> nodes) {
      Iterator it;
      Node n;
      if (this.manualNodes != null) {
         it = this.manualNodes.iterator();

         while(it.hasNext()) {
            n = (Node)it.next();
            setManualSlot(n, (Element)null);
         }
      }

      ArrayList set = new ArrayList();
      it = nodes.iterator();

      while(it.hasNext()) {
         n = (Node)it.next();
         Element was = n instanceof Element ? ((Element)n).manualSlot : ((Text)n).manualSlot;
         if (was != null && was != this && was.manualNodes != null) {
            was.manualNodes.remove(n);
         }

         setManualSlot(n, this);
         if (!set.contains(n)) {
            set.add(n);
         }
      }

      this.manualNodes = set;
   }

   /**
    * Only Element and Text carry a manualSlot field; other node kinds are silently ignored.
    */
   private static void setManualSlot(Node n, Element slot) {
      if (n instanceof Element) {
         ((Element)n).manualSlot = slot;
      } else if (n instanceof Text) {
         ((Text)n).manualSlot = slot;
      }

   }

   public boolean customName() {
      // Requires the html namespace and either no explicit URI or the XHTML one, so an element
      // created with some other nsUri never counts even if its tag passes.
      return this.namespace.equals("html") && (this.nsUri == null || this.nsUri.equals("http://www.w3.org/1999/xhtml")) && validCustomName(this.tag);
   }

   private static final Set<String> RESERVED = Set.of("annotation-xml", "color-profile", "font-face", "font-face-src", "font-face-uri", "font-face-format", "font-face-name", "missing-glyph");
   private boolean slotsMoved;
   private boolean scriptStarted;
   private boolean parserInserted;
   private Element content;

   /**
    * Rejects names shorter than 2, names whose first char lies outside 'a'..'z', names without
    * code point 45 and the RESERVED names, so "font-face" fails whatever its characters are; every
    * remaining code point must fall in one of the listed ranges.
    */
   public static boolean validCustomName(String name) {
      if (name.length() < 2 || name.charAt(0) < 'a' || name.charAt(0) > 'z' || name.indexOf(45) < 0 || RESERVED.contains(name)) {
         return false;
      } else {
         int i = 0;

         while(i < name.length()) {
            int c = name.codePointAt(i);
            // Advances by Character.charCount so that a surrogate pair is checked as a single code
            // point.
            i += Character.charCount(c);
            boolean ok = c == 45 || c == 46 || c == 95 || c == 183 || c >= 48 && c <= 57 || c >= 97 && c <= 122 || c >= 192 && c <= 214 || c >= 216 && c <= 246 || c >= 248 && c <= 893 || c >= 895 && c <= 8191 || c >= 8204 && c <= 8205 || c >= 8255 && c <= 8256 || c >= 8304 && c <= 8591 || c >= 11264 && c <= 12271 || c >= 12289 && c <= 55295 || c >= 63744 && c <= 64975 || c >= 65008 && c <= 65533 || c >= 65536 && c <= 983039;
            if (!ok) {
               return false;
            }
         }

         return true;
      }
   }

   /**
    * List.add throws when the index is outside 0..size; the node is not taken out of any previous
    * parent's children, so the caller must detach it first.
    */
   public void insert(int index, Node node) {
      this.children.add(index, node);
      setParent(node, this);
      this.slotMoved(node);
   }

   /**
    * When the inserted or removed subtree contains a slot, this flags the shadow root that holds
    * this element, so distribution can be recomputed later.
    */
   private void slotMoved(Node node) {
      if (anyShadow && node instanceof Element && holdsSlot((Element)node)) {
         Element root = this.treeRoot();
         if (root != null) {
            root.slotsMoved = true;
         }

      }
   }

   /**
    * Depth-first search that stops at the first slot found in the subtree.
    */
   private static boolean holdsSlot(Element e) {
      if (isSlot(e)) {
         return true;
      } else {
         Iterator it = e.children.iterator();

         Node k;
         do {
            if (!it.hasNext()) {
               return false;
            }

            k = (Node)it.next();
         } while(!(k instanceof Element) || !holdsSlot((Element)k));

         return true;
      }
   }

   /**
    * Reads and clears the flag, so each change is reported only once.
    */
   public boolean takeSlotsMoved() {
      boolean was = this.slotsMoved;
      this.slotsMoved = false;
      return was;
   }

   /**
    * Compares by identity rather than equals, and returns -1 when the node is absent.
    */
   public int indexOf(Node node) {
      for(int i = 0; i < this.children.size(); ++i) {
         if (this.children.get(i) == node) {
            return i;
         }
      }

      return -1;
   }

   /**
    * The parent is cleared only if it still points here, so a node that belongs to another parent
    * is left alone even when it was not found in this list.
    */
   public void remove(Node node) {
      int i = this.indexOf(node);
      if (i >= 0) {
         this.children.remove(i);
         this.slotMoved(node);
      }

      if (node.parent() == this) {
         setParent(node, (Element)null);
      }

   }

   /**
    * Sets the parent link but, like insert, does not remove the node from an earlier parent's
    * list.
    */
   public void append(Node node) {
      this.children.add(node);
      setParent(node, this);
   }

   /**
    * Each concrete node class has its own parent field, so this sets it by type; any other Node
    * implementation is left unchanged.
    */
   private static void setParent(Node node, Element parent) {
      if (node instanceof Element) {
         Element element = (Element)node;
         element.parent = parent;
      } else if (node instanceof Text) {
         Text text = (Text)node;
         text.parent = parent;
      } else if (node instanceof Comment) {
         Comment comment = (Comment)node;
         comment.parent = parent;
      } else if (node instanceof ProcessingInstruction) {
         ProcessingInstruction pi = (ProcessingInstruction)node;
         pi.parent = parent;
      } else if (node instanceof DocumentType) {
         DocumentType type = (DocumentType)node;
         type.parent = parent;
      }

   }

   public boolean scriptStarted() {
      return this.scriptStarted;
   }

   public void markScriptStarted() {
      this.scriptStarted = true;
   }

   public boolean parserInserted() {
      return this.parserInserted;
   }

   void parserInserted(boolean now) {
      this.parserInserted = now;
   }

   public Element content() {
      return this.content;
   }

   public void content(Element fragment) {
      this.content = fragment;
   }

   /**
    * Comments and processing instructions are ignored, while any text child counts as content, so
    * children [Comment] give true and [Text] gives false.
    */
   public boolean emptyForSelectors() {
      Iterator it = this.children.iterator();

      Node n;
      do {
         if (!it.hasNext()) {
            return true;
         }

         n = (Node)it.next();
      } while(n instanceof Comment || n instanceof ProcessingInstruction);

      return false;
   }

   /**
    * Searches depth-first in preorder, checking each child before its descendants; it never
    * matches this element itself, compares tags case-sensitively and does not look into shadow or
    * content.
    */
   public Element find(String tag) {
      Iterator it = this.children.iterator();

      while(it.hasNext()) {
         Node child = (Node)it.next();
         if (child instanceof Element) {
            Element element = (Element)child;
            if (element.tag.equals(tag)) {
               return element;
            }

            Element found = element.find(tag);
            if (found != null) {
               return found;
            }
         }
      }

      return null;
   }

   /**
    * Visits this element first and then its descendant elements in document order, but never
    * enters shadow roots or content.
    */
   public void walk(Consumer<Element> visitor) {
      visitor.accept(this);
      Iterator it = this.children.iterator();

      while(it.hasNext()) {
         Node child = (Node)it.next();
         if (child instanceof Element) {
            Element element = (Element)child;
            element.walk(visitor);
         }
      }

   }

   /**
    * Same order as walk, but after the children it also walks the content fragment.
    */
   public void walkAll(Consumer<Element> visitor) {
      visitor.accept(this);
      Iterator it = this.children.iterator();

      while(it.hasNext()) {
         Node child = (Node)it.next();
         if (child instanceof Element) {
            Element element = (Element)child;
            element.walkAll(visitor);
         }
      }

      if (this.content != null) {
         this.content.walkAll(visitor);
      }

   }

   /**
    * Concatenates text descendants in document order; comments are dropped, and shadow and content
    * are not included.
    */
   public String textContent() {
      StringBuilder out = new StringBuilder();
      Iterator it = this.children.iterator();

      while(it.hasNext()) {
         Node child = (Node)it.next();
         if (child instanceof Text) {
            Text text = (Text)child;
            out.append(text.text());
         } else if (child instanceof Element) {
            Element element = (Element)child;
            out.append(element.textContent());
         }
      }

      return out.toString();
   }

   @Override
   public String toString() {
      return "<" + this.tag + "> at line " + this.line;
   }
}
