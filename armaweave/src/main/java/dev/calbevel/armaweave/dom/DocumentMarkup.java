/*
 * Carries out cloning, fragment parsing and markup-driven tree changes for one document. Each
 * entry point that changes the tree wraps its worker between begin and end, and passes end the
 * flag begin returned, inside finally. Each worker first runs the actor check. When the node
 * belongs to another document, the worker hands the call to that document's markup, so nodes are
 * created and owned there. Parsed nodes get their owner and plain marks in parseFragment or ready,
 * and tree insert and remove calls then place them, with one childList record emitted when a
 * mutation sink is set.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.html.CdataSection;
import dev.calbevel.armaweave.html.Comment;
import dev.calbevel.armaweave.html.DocumentType;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.HtmlParser;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.ProcessingInstruction;
import dev.calbevel.armaweave.html.Text;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Serialization and markup insertion of a {@link Document}: cloning, fragment parsing and the
 * "...HTML" members.
 */
final class DocumentMarkup {
	/**
	 * The document this helper works for; every node it creates is given this document as owner.
	 */
	private final Document self;

	DocumentMarkup(Document self) {
		this.self = self;
	}

	/** Clones a node, optionally deep, see {@link Document#cloneNode}. */
	Node cloneNode(Node n, boolean deep) {
		// The flag from begin reaches end in finally, so the bracket closes even when cloning
		// throws.
		boolean cer = self.begin();
		try {
			return cloneNode0(n, deep);
		} finally {
			self.end(cer);
		}
	}

	private Node cloneNode0(Node n, boolean deep) {
		self.actor.check("Document.cloneNode");
		Document d = self.docOf(n);
		// A node of another document is cloned by that document, so the clone belongs to the
		// node's own document.
		if (d != self) return d.markup.cloneNode0(n, deep);
		// Cloning the document node builds a whole new Document with the same type flags; its
		// children are cloned by the copy's own markup so they are owned by the copy.
		if (n instanceof Element e && e.tag().equals("#document")) {
			Document copy = new Document(self, self.htmlDoc, self.contentType);
			if (deep) for (Node k : e.children())
				copy.node.append(copy.markup.cloneOf(k, true));
			return copy.node;
		}
		return cloneOf(n, deep);
	}

	/**
	 * Copies a single node for this document, its children too when {@code deep}, keeping the
	 * source node's {@code plain} status.
	 */
	Node cloneOf(Node n, boolean deep) {
		if (n instanceof Text t) {
			// Each clone keeps its class, text and line, so a CDATA section stays a CDATA section.
			var c = t instanceof CdataSection ? new CdataSection(t.text(), t.line()) : new Text(t.text(), t.line());
			c.owner(self); // a clone belongs to the cloning document
			return c;
		} else if (n instanceof ProcessingInstruction pi) {
			var c = new ProcessingInstruction(pi.target(), pi.data(), pi.line());
			c.owner(self);
			return c;
		} else if (n instanceof Comment cm) {
			var c = new Comment(cm.data(), cm.line());
			c.owner(self);
			return c;
		} else if (n instanceof DocumentType dt) {
			var c = new DocumentType(dt.name(), dt.publicId(), dt.systemId(), dt.line());
			c.owner(self);
			return c;
		}
		var e = (Element) n;
		// The clone starts with the tag, attributes and line, then takes the namespace data, plain
		// mark and document mode from the source.
		var c = new Element(e.tag(), e.attrs(), e.line());
		c.setNamespace(e.namespace());
		c.copyNamesFrom(e);
		if (e.fromXml()) c.setNamespaceUri(e.namespaceUri());
		if (e.plain()) c.markPlain();
		c.adoptMode(e.documentMode());
		// a clone belongs to the cloning document, not to the source
		c.owner(self);
		if (e.scriptStarted()) c.markScriptStarted(); // an already started script stays started
		// a clone of a custom element gets its created reaction in the cloning document's registry
		if (self.custom != null && c.customName())
			self.react(c, () -> self.custom.created(c, false));
		// With a host set, the host copies its per-element state from the source onto the clone.
		if (self.host != null) self.host.cloneState(e, c);
		// A clonable shadow root of the source is cloned with the node, before the children.
		Element sr = e.shadowRoot();
		// Only clonable shadow roots are copied, and their children are always cloned deeply, even
		// for a shallow clone of the host.
		if (sr != null && sr.clonable()) {
			var root = self.attach(c, sr.closedShadow(), sr.delegatesFocus(),
					sr.manualSlots(), true, sr.serializable());
			root.declarative(sr.declarative());
			for (Node k : sr.children())
				root.append(cloneOf(k, true));
		}
		// Children are cloned with deep always true, so one deep call copies the whole subtree.
		if (deep) {
			for (Node k : e.children())
				c.append(cloneOf(k, true));
			if (e.content() != null) { // a template's template contents are cloned too
				// Template contents are cloned by the template document's markup, so the copy is
				// owned by that document and not by this one.
				var f = (Element) self.templateDocument().markup.cloneOf(e.content(), true);
				c.content(f);
			}
		}
		return c;
	}

	/**
	 * The template contents document fragment of an HTML template element, owned by the template
	 * document; null for any other element.
	 *
	 * <p>Created on first get and attached to the template. Contents that have no owner yet are
	 * given to the template document here.
	 */
	Element templateContent(Element template) {
		self.actor.check("Document.templateContent");
		// Only an element named template in the html namespace has contents; any other element
		// gets null.
		if (!template.tag().equals("template") || !template.namespace().equals("html"))
			return null;
		Document td = self.templateDocument();
		// The first get makes an empty fragment owned by the template document and stores it on
		// the template, so later gets return that same fragment.
		if (template.content() == null) {
			var f = new Element("#fragment", Map.of(), template.line());
			f.owner(td);
			template.content(f);
		} else if (template.content().owner() == null) {
			// The parser builds the contents before any document owns them, they join the
			// template document here.
			self.tree.ownAll(template.content(), td);
		}
		return template.content();
	}

	/** The nodes a fragment parse with {@code context} as the element in view makes out of {@code html}. */
	List<Node> parseFragment(Element context, String html) {
		// Passes runScripts false, so every parsed script comes out marked as started.
		return parseFragment(context, html, false);
	}

	/**
	 * Parses {@code html} as if assigned to {@code context}'s {@code innerHTML}.
	 *
	 * <p>The nodes join the owner of {@code context}: a fragment parsed for an element of
	 * another document than this one comes out in that document.
	 */
	private List<Node> parseFragment(Element context, String html, boolean runScripts) {
		self.actor.check("Document.parseFragment");
		Document d = self.docOf(context);
		// A context from another document is parsed there, so the nodes come out owned by that
		// document.
		if (d != self) return d.markup.parseFragment(context, html, runScripts);
		// A null markup parses as an empty one.
		List<Node> nodes = HtmlParser.fragment(context, html == null ? "" : html, self.scripting);
		// fragment nodes begin life parser-trusted
		for (Node k : nodes) {
			// Top-level non-element nodes only get an owner; each element gets its whole subtree
			// marked plain and owned, and is then handed to tree.adopt.
			k.owner(self);
			if (k instanceof Element e) {
				e.walkAll(x -> {
					x.markPlain();
					x.owner(self);
					// Without runScripts, every parsed script element is marked already started.
					if (!runScripts && x.tag().equals("script")) x.markScriptStarted();
				});
				self.tree.adopt(e);
			}
		}
		return nodes;
	}

	/** Serializes a node, or only its children when not {@code outer}. */
	String serialize(Node n, boolean outer) {
		self.actor.check("Document.serialize");
		Document d = self.docOf(n);
		if (d != self) return d.serialize(n, outer);
		var w = new HtmlWriter(self.htmlDoc, self.scripting, false, List.of());
		StringBuilder out = new StringBuilder();
		// With outer the node itself is written; otherwise only an element's children are written,
		// and any other node yields an empty string.
		if (outer) {
			w.write(out, n);
		} else if (n instanceof Element e) {
			w.writeChildren(out, e);
		}
		return out.toString();
	}

	/**
	 * The HTML markup of an element's children: {@code getHTML} with the two options.
	 * {@code shadowRoots} lists the shadow roots to serialize, null for none.
	 */
	String getHTML(Element el, boolean serializableShadowRoots, List<Element> shadowRoots) {
		self.actor.check("Document.getHTML");
		Document d = self.docOf(el);
		if (d != self) return d.getHTML(el, serializableShadowRoots, shadowRoots);
		StringBuilder out = new StringBuilder();
		// A null shadowRoots becomes an empty list before the writer receives it.
		new HtmlWriter(self.htmlDoc, self.scripting, serializableShadowRoots,
				shadowRoots == null ? List.of() : shadowRoots).writeChildren(out, el);
		return out.toString();
	}

	/** Parses a markup and makes it the element's children: {@code innerHTML} assignment. */
	void setInnerHTML(Element el, String html) {
		boolean cer = self.begin();
		try {
			setInnerHTML0(el, html);
		} finally {
			self.end(cer);
		}
	}

	/** Parses a markup and replaces the element in its parent: {@code outerHTML} assignment. */
	void setOuterHTML(Element el, String html) {
		boolean cer = self.begin();
		try {
			setOuterHTML0(el, html);
		} finally {
			self.end(cer);
		}
	}

	private void setOuterHTML0(Element el, String html) {
		self.actor.check("Document.setOuterHTML");
		Document d = self.docOf(el);
		if (d != self) {
			d.markup.setOuterHTML0(el, html);
			return;
		}
		Element parent = el.parent();
		// A parentless element and the document element cannot be replaced; both raise
		// NoModificationAllowedError.
		if (parent == null)
			throw new DomException("NoModificationAllowedError", "the element has no parent");
		if (parent == self.node)
			throw new DomException("NoModificationAllowedError", "the element is the document element");
		// A parent whose tag starts with '#' is not used as the parse context; a new body element
		// is used in its place.
		Element ctx = parent.tag().startsWith("#") ? new Element("body", Map.of(), 0) : parent;
		List<Node> nodes = parseFragment(ctx, html);
		// Both siblings are read before removal: after is the insertion reference, and together
		// with before it fills the record.
		Node after = Document.nextSibling(el), before = Document.previousSibling(el);
		// Removal and insertions pass false, and a single childList record emitted afterwards
		// names the new nodes as added and el as removed.
		self.tree.remove(el, false);
		for (Node k : nodes) self.tree.insert(parent, k, after, false);
		if (self.mutationSink != null)
			self.emit(MutationRecord.childList(parent, new ArrayList<>(nodes), List.of(el), before, after));
	}

	/** Parses a markup and inserts the nodes at a position relative to the element: {@code insertAdjacentHTML}. */
	void insertAdjacentHTML(Element el, String position, String html) {
		boolean cer = self.begin();
		try {
			insertAdjacentHTML0(el, position, html);
		} finally {
			self.end(cer);
		}
	}

	private void insertAdjacentHTML0(Element el, String position, String html) {
		self.actor.check("Document.insertAdjacentHTML");
		Document d = self.docOf(el);
		if (d != self) {
			d.markup.insertAdjacentHTML0(el, position, html);
			return;
		}
		// Positions match case-insensitively; a null position becomes empty and so falls to the
		// SyntaxError case.
		String pos = position == null ? "" : position.toLowerCase(Locale.ROOT);
		// The position is checked before the parse; sibling positions parse in the parent's context.
		Element parent = el.parent(), ctx;
		switch (pos) {
			case "beforebegin", "afterend" -> {
				// Sibling positions need a parent that is an element other than the document node.
				if (parent == null || parent == self.node)
					throw new DomException("NoModificationAllowedError", "the element has no parent element");
				ctx = parent.tag().startsWith("#") ? new Element("body", Map.of(), 0) : parent;
			}
			case "afterbegin", "beforeend" -> ctx = el;
			default -> throw new DomException("SyntaxError", "'" + position + "' is not a valid position");
		}
		// an html element context parses as body
		if (ctx.tag().equals("html") && ctx.namespace().equals("html"))
			ctx = new Element("body", Map.of(), 0);
		List<Node> nodes = parseFragment(ctx, html);
		// The && binds first, so into is the parent for beforebegin and afterend, and el for
		// afterbegin and beforeend.
		Element into = pos.startsWith("before") && pos.endsWith("begin") || pos.equals("afterend") ? parent : el;
		// A template target receives the nodes in its template contents rather than as children.
		if (into.tag().equals("template") && into.namespace().equals("html")) into = templateContent(into);
		if (self.docOf(into) != self) // the nodes join the document of the element they go into
			for (Node k : nodes) self.tree.ownAll(k, self.docOf(into));
		// beforebegin inserts before el, afterbegin before the first child, afterend before el's
		// next sibling; a null ref appends.
		Node ref = switch (pos) {
			case "beforebegin" -> el;
			case "afterbegin" -> into.children().isEmpty() ? null : into.children().get(0);
			case "afterend" -> Document.nextSibling(el);
			default -> null; // beforeend
		};
		self.tree.insertAll(into, nodes, ref);
	}

	/**
	 * Parses {@code html} and inserts its nodes at a position relative to a node, with
	 * declarative shadow root conversion and opt-in script execution. A sibling position of a
	 * parentless node inserts nothing.
	 */
	void insertHtmlUnsafe(Node el, MarkupPlace place, String html, boolean runScripts) {
		boolean cer = self.begin();
		try {
			insertHtmlUnsafe0(el, place, html, runScripts);
		} finally {
			self.end(cer);
		}
	}

	private void insertHtmlUnsafe0(Node el, MarkupPlace place, String html, boolean runScripts) {
		self.actor.check("Document.insertHtmlUnsafe");
		Document d = self.docOf(el);
		if (d != self) {
			d.markup.insertHtmlUnsafe0(el, place, html, runScripts);
			return;
		}
		// The position errors first, the tree part, as in insertAdjacentHTML.
		boolean sibling = place != MarkupPlace.APPEND && place != MarkupPlace.PREPEND;
		Element parent = el.parent();
		if (sibling) {
			// Unlike insertAdjacentHTML, a missing parent returns without inserting instead of
			// throwing.
			if (parent == null) return;// a parentless sibling position has nowhere to insert
			if (parent == self.node)
				throw new DomException("NoModificationAllowedError", "the node's parent is the document");
		}
		// For child positions el is cast to Element directly.
		Element context = sibling ? parent : (Element) el;
		// a shadow root parses in the context of its host
		Element host = context.shadowHost() != null ? context.shadowHost() : context;
		// a "#" node or an html element context parses as body
		Element ctx = !host.tag().startsWith("#") && !(host.tag().equals("html") && host.namespace().equals("html"))
				? host : new Element("body", Map.of(), 0);
		List<Node> nodes = parseFragment(ctx, html, runScripts);
		// Declarative shadow roots of the fragment are attached, then every node goes live.
		nodes = HtmlParser.declarativeShadows(host, nodes, ctx == host && context.shadowHost() == null);
		// Each node, its subtree and its shadow roots get this document as owner, are marked plain
		// and have scripts flagged before insertion.
		for (Node k : nodes) ready(k, runScripts);
		// A template's nodes go into its template contents.
		Element into = context.tag().equals("template") && context.namespace().equals("html")
				? templateContent(context) : context;
		if (self.docOf(into) != self) // the nodes join the document of the element they go into
			for (Node k : nodes) self.tree.ownAll(k, self.docOf(into));
		// REPLACE uses el's next sibling as the reference, read before el is removed, so the new
		// nodes land where el was.
		Node ref = switch (place) {
			case PREPEND -> into.children().isEmpty() ? null : into.children().get(0);
			case BEFORE -> el;
			case AFTER, REPLACE -> Document.nextSibling(el);
			default -> null;
		};
		if (place != MarkupPlace.REPLACE) {
			self.tree.insertAll(into, nodes, ref);
			return;
		}
		// replace: one childList with the removed node and the nodes together
		Node before = Document.previousSibling(el);
		// el is removed only after ref and before are read; the single record names the nodes as
		// added and el as removed.
		self.tree.remove(el, false);
		for (Node k : nodes) self.tree.insert(into, k, ref, false);
		if (self.mutationSink != null)
			self.emit(MutationRecord.childList(into, new ArrayList<>(nodes), List.of(el), before, ref));
	}

	/**
	 * Gives a freshly parsed node and its subtree, shadow roots included, to this document and
	 * marks its elements plain; scripts are marked already started unless they are to run.
	 */
	private void ready(Node k, boolean runScripts) {
		// Unlike parseFragment, this recursion also reaches shadow roots, including any that
		// declarativeShadows has just attached.
		k.owner(self);
		if (!(k instanceof Element e)) return;
		e.markPlain();
		if (!runScripts && e.tag().equals("script")) e.markScriptStarted();
		if (e.shadowRoot() != null) ready(e.shadowRoot(), runScripts);
		for (Node c : e.children()) ready(c, runScripts);
	}

	/** {@code setHTMLUnsafe}: replaces the element's children with the parsed nodes, declarative shadow roots included. */
	void setHtmlUnsafe(Element el, String html, boolean runScripts) {
		boolean cer = self.begin();
		try {
			setInnerHTML0(el, html, true, runScripts);
		} finally {
			self.end(cer);
		}
	}

	private void setInnerHTML0(Element el, String html) { setInnerHTML0(el, html, false, false); }

	/** Clears the element and inserts the parsed nodes, converting declarative shadow roots when {@code shadows}. */
	private void setInnerHTML0(Element el, String html, boolean shadows, boolean runScripts) {
		self.actor.check("Document.setInnerHTML");
		Document d = self.docOf(el);
		if (d != self) {
			d.markup.setInnerHTML0(el, html, shadows, runScripts);
			return;
		}
		// The context of the fragment parse is the shadow host when el is a shadow root.
		Element context = el.shadowHost() != null ? el.shadowHost() : el;
		List<Node> nodes = parseFragment(context, html, runScripts);
		if (shadows) {
			// Whether el had a shadow root is read before conversion, so only a root attached by
			// this call is readied below.
			boolean hostHadRoot = el.shadowRoot() != null;
			nodes = HtmlParser.declarativeShadows(el, nodes, el.shadowHost() == null);
			for (Node k : nodes) ready(k, runScripts);
			// a shadow root newly attached to el goes live too
			if (!hostHadRoot && el.shadowRoot() != null) ready(el.shadowRoot(), runScripts);
		}
		Element target = el.tag().equals("template") && el.namespace().equals("html") ? templateContent(el) : el;
		if (self.docOf(target) != self) // the nodes join the document of the element they go into
			for (Node k : nodes) self.tree.ownAll(k, self.docOf(target));
		// The old children are copied first because removing them changes the live children list.
		List<Node> old = new ArrayList<>(target.children());
		for (Node k : old) self.tree.remove(k, false);
		for (Node k : nodes) self.tree.insert(target, k, null, false);
		// No record is emitted when nothing was removed and nothing was added.
		if (self.mutationSink != null && (!old.isEmpty() || !nodes.isEmpty()))
			self.emit(MutationRecord.childList(target, new ArrayList<>(nodes), old, null, null));
		// When the nodes went into a template's contents, the template itself is passed to
		// changedKids.
		if (target == el) return;
		self.changedKids(el);
	}
}
