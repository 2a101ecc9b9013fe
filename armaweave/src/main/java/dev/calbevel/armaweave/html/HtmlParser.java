/*
 * Turns source text into an element tree. HTML input is normalized (line endings, one leading BOM)
 * and handed to TreeBuilder, and the finished tree is then walked by attachShadows to move
 * declarative shadow-root templates onto their hosts. The content-type overloads first ask isXml
 * and send XML to XmlParser after the same normalization, with no shadow step. declarativeShadows
 * gives callers holding loose nodes the same attachment without a full parse.
 */
package dev.calbevel.armaweave.html;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * HTML5 front door: inputs get the spec's preprocessing first (CR/CRLF → LF,
 * a leading BOM dropped), then the tree builder runs, and declarative shadow
 * roots are attached afterwards. XML inputs go to the XML parser.
 */
public final class HtmlParser {
  private HtmlParser() {}

  /** Parses a full document. */
  public static Element parse(String src) {
    // A fresh list is passed, so errors from this overload are discarded.
    return parse(src, new ArrayList<>());
  }

  /** As {@link #parse(String)}, also reporting tokenizer errors. */
  public static Element parse(String src, List<String> errors) {
    return parse(src, errors, false);
  }

  /** As {@link #parse(String)}, with the builder's template contents turned off. */
  public static Element parseBound(String src) {
    return parse(src, new ArrayList<>(), true);
  }

  /** Shared implementation; {@code bindContents} turns the builder's template contents off. */
  private static Element parse(String src, List<String> errors, boolean bindContents) {
    // Skips both copies when no CR is present. CRLF is replaced before lone CR; otherwise "\r\n"
    // would become two newlines.
    var normal = src.indexOf('\r') < 0 ? src : src.replace("\r\n", "\n").replace('\r', '\n');
    // Runs after line-ending normalization and removes at most one BOM.
    if (!normal.isEmpty() && normal.charAt(0) == '\ufeff') normal = normal.substring(1); // BOM
    var builder = new TreeBuilder(normal, errors);
    // Only parseBound passes true, so template contents are off on that path alone.
    builder.templateContents = !bindContents;
    var doc = builder.build();
    // Runs on the finished tree, so templates move only once the whole document exists.
    attachShadows(doc);
    return doc;
  }

  /** Parses a fragment in {@code context}. */
  public static List<Node> fragment(Element context, String html, boolean scripting) {
    // Unlike parse, this applies no line-ending or BOM preprocessing and no shadow attachment, and
    // its error list is discarded.
    return TreeBuilder.fragment(context, html, scripting, new ArrayList<>());
  }

  /** `<template shadowrootmode>` children attach as their parent's shadow root, recursively. */
  static void attachShadows(Element e) {
    // size() is re-read on each pass because attachShadow removes children from e during the loop.
    for (int i = 0; i < e.children().size(); i++) {
      var child = e.children().get(i);
      if (!(child instanceof Element c)) continue;
      // Without the i-- the sibling that shifts into slot i would be skipped. Recursing into c
      // reaches templates nested in the moved shadow content, since its former content children
      // now sit directly under c.
      if (attachShadow(e, c)) { // c left e's children: descend into it, then step back one slot
        attachShadows(c);
        i--;
      } else attachShadows(c);
    }
  }

  /**
   * Collects {@code nodes} in a scratch fragment; when {@code hostMayTake}, the first
   * shadow-root template among them attaches to {@code host}. Shadow roots inside are
   * then attached, and the fragment's remaining children are returned.
   */
  public static List<Node> declarativeShadows(Element host, List<Node> nodes, boolean hostMayTake) {
    // The scratch element gives the loose nodes a common parent, so attachShadow can remove from
    // it and attachShadows can walk it.
    var holder = new Element("#fragment", Map.of(), 0);
    for (var n : nodes) holder.append(n);
    // Iterates a copy because a successful attach removes the template from holder. A host that
    // already has a shadow root rejects later templates, so at most one attaches to host.
    if (hostMayTake)
      for (var k : new ArrayList<>(holder.children()))
        if (k instanceof Element c && attachShadow(host, holder, c)) break;
    // Shadow templates nested inside the collected nodes attach to their own parents here.
    attachShadows(holder);
    // The list is copied before removal, so every node leaves the scratch holder while the caller
    // keeps the original order.
    var out = new ArrayList<>(holder.children());
    for (var k : out) holder.remove(k);
    return out;
  }

  /** Attaches {@code c} as {@code host}'s shadow root when it is a shadow-root template and host has none. */
  static boolean attachShadow(Element host, Element c) {
    return attachShadow(host, host, c);
  }

  static boolean attachShadow(Element host, Element from, Element c) {
    var mode = c.attr("shadowrootmode");
    // Example: a mode of "Open" qualifies while "none" does not; on any failed check nothing is
    // moved.
    if (!c.tag().equals("template") || mode == null || host.shadowRoot() != null
        || !(mode.equalsIgnoreCase("open") || mode.equalsIgnoreCase("closed"))) return false;
    // from is the parent the template is taken out of: the host itself for attachShadows, the
    // scratch holder for declarativeShadows.
    from.remove(c);
    var contents = c.content();
    if (contents != null) { // a parsed template: its children move under it
      // Iterates a copy because each child is removed from contents inside the loop; children keep
      // their order under c.
      for (var k : new ArrayList<>(contents.children())) { contents.remove(k); c.append(k); unown(k); }
      // Afterwards the template holds its children directly, with no separate content fragment.
      c.content(null);
    }
    // The flag is true only for a closed mode.
    host.attachShadow(c, mode.equalsIgnoreCase("closed"));
    // Options come from attribute presence alone, so shadowrootclonable="false" still counts as
    // set.
    c.shadowOptions(c.has("shadowrootdelegatesfocus"), false, c.has("shadowrootclonable"),
        c.has("shadowrootserializable"));
    return true;
  }

  private static void unown(Node n) {
    // Clears owner on n and, recursively, on every descendant node, text included.
    n.owner(null);
    if (n instanceof Element e) for (var k : e.children()) unown(k);
  }

  /** Parses as XML when {@link #isXml} says so, as HTML otherwise. */
  public static Element parse(String src, List<String> errors, String name) {
    return parse(src, errors, name, false);
  }

  /** Parses by content type; {@code scriptVisible} keeps comments (and other nodes in XML). */
  public static Element parse(String src, List<String> errors, String name, boolean scriptVisible) {
    return parse(src, errors, name, scriptVisible, false);
  }

  /** Parses by content type; {@code bindContents} turns template contents off, as in {@link #parseBound(String)}. */
  public static Element parse(String src, List<String> errors, String name, boolean scriptVisible,
      boolean bindContents) {
    // Non-XML input takes the same path as the private parse, and also sets keepComments.
    if (!isXml(name, src)) {
      // Same preprocessing as the string overload.
      var normal = src.indexOf('\r') < 0 ? src : src.replace("\r\n", "\n").replace('\r', '\n');
      if (!normal.isEmpty() && normal.charAt(0) == '\ufeff') normal = normal.substring(1);
      var builder = new TreeBuilder(normal, errors);
      builder.keepComments = scriptVisible;
      builder.templateContents = !bindContents;
      var doc = builder.build();
      attachShadows(doc);
      return doc;
    }
    // XML gets the same normalization; scriptVisible maps to keepNodes, and there is no shadow
    // attachment step.
    var normal = src.indexOf('\r') < 0 ? src : src.replace("\r\n", "\n").replace('\r', '\n');
    if (!normal.isEmpty() && normal.charAt(0) == '\ufeff') normal = normal.substring(1);
    var xml = new XmlParser(normal, errors);
    xml.templateContents = !bindContents;
    xml.keepNodes = scriptVisible;
    return xml.parse();
  }

  /** XML by name or content type, or when the input is {@code <?xml} mentioning the XHTML namespace. */
  public static boolean isXml(String name, String src) {
    if (name != null) {
      // Locale.ROOT keeps the lowercasing independent of the default locale.
      var n = name.toLowerCase(Locale.ROOT);
      // Suffixes match file names and prefixes match content types, so a type may carry
      // parameters, as in "text/xml; charset=utf-8".
      if (n.endsWith(".xhtml") || n.endsWith(".xht") || n.endsWith(".xml") || n.endsWith(".svg")
          || n.startsWith("image/svg+xml")
          || n.startsWith("application/xhtml+xml") || n.startsWith("text/xml") || n.startsWith("application/xml"))
        return true;
    }
    // A null name, or one matching nothing, falls through to sniffing the text.
    int i = 0;
    if (!src.isEmpty() && src.charAt(0) == '\ufeff') i = 1;
    // The declaration must start right after an optional BOM, but the namespace URI may appear
    // anywhere. XML without that URI and without a matching name is parsed as HTML.
    return src.startsWith("<?xml", i) && src.contains("http://www.w3.org/1999/xhtml");
  }
}
