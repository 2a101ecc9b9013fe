/*
 * Provides the script-facing document operations over one page's element tree, rooted in an owned
 * #document element that the page's root is hung under. Tree, attribute and character-data writes
 * are bracketed by begin/end levels on a custom-element reactions stack, and each write ends in
 * touch, which bumps the version of the node's owning document, updates the base and id caches,
 * tells the host and notes shadow hosts whose slots are compared once the stack empties. Queries,
 * selection, scrolling, form and geometry calls go to the Host when one is attached and return
 * neutral values otherwise. Secondary documents without a page share their creator's actor and
 * reactions stack, so their writes use the same reaction levels.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.css.Supports;
import dev.calbevel.armaweave.css.Syntax;
import dev.calbevel.armaweave.data.FormEntry;
import dev.calbevel.armaweave.html.CdataSection;
import dev.calbevel.armaweave.html.Comment;
import dev.calbevel.armaweave.html.DocumentMode;
import dev.calbevel.armaweave.html.DocumentType;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.HtmlParser;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.ParseSession;
import dev.calbevel.armaweave.html.ProcessingInstruction;
import dev.calbevel.armaweave.html.Text;
import dev.calbevel.armaweave.page.FormEntries;
import dev.calbevel.armaweave.page.PageActor;
import dev.calbevel.armaweave.page.SourceQuery;
import dev.calbevel.armaweave.text.FontSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.function.Consumer;
import java.util.function.LongSupplier;
import java.util.function.Supplier;

/**
 * The {@code Document} surface of a page: tree mutation, attribute, query,
 * form, selection, scrolling and rendering operations over the page's element
 * tree, wrapped in an owned {@code #document} node. Operations that need a live
 * engine answer through the {@link Host}, and fall back to a neutral answer
 * when none is attached.
 */
public final class Document {
	/**
	 * Null only for documents built by the secondary constructor; root(), mode(), characterSet()
	 * and isInert() branch on that.
	 */
	final Page page;
	/**
	 * Field initializers run before the constructor body, so these helpers already exist when the
	 * constructor calls tree.adopt; each keeps a reference back to this document.
	 */
	final DocumentMarkup markup = new DocumentMarkup(this);
	final DocumentTree tree = new DocumentTree(this);
	final DocumentAttributes attrs = new DocumentAttributes(this);
	final DocumentShadow shadow = new DocumentShadow(this);
	/**
	 * Every public entry point calls actor.check with a site name before doing work; secondary
	 * documents reuse their creator's actor.
	 */
	final PageActor actor;
	/**
	 * The top of this document's tree: connected() climbs toward it, event paths and live
	 * collections start from it, and a null-owner node counts as belonging here.
	 */
	final Element node;
	/**
	 * The embedding host, or null.
	 */
	Host host;
	/**
	 * The event listener side, or null.
	 */
	private DomEvents listener;

	/**
	 * The driver's tree steps, run at each mutation.
	 */
	TreeSteps steps;

	/**
	 * Whether scripting is enabled.
	 */
	boolean scripting;

	/**
	 * Whether the document is hidden, recorded here so a visibility change
	 * is announced only on real change.
	 */
	private boolean hidden;

	/**
	 * The custom-element hook, or null: a document without one never
	 * consults it.
	 */
	CustomElements custom;

	/**
	 * The observed attribute names per custom element local name, seeded by
	 * {@link #observeAttributes}.
	 */
	final Map<String, Set<String>> observed = new HashMap<>();

	/**
	 * Local names whose definitions disable shadow roots.
	 */
	final Set<String> shadowDisabled = new HashSet<>();

	/**
	 * The custom element reactions stack. Every guarded operation opens a level
	 * in {@link #begin} and runs what it queued in {@link #end}; script levels
	 * ({@link ScriptQueue}) are opened by {@link #ceReactionsPush} and closed by
	 * {@link #ceReactionsPop}.
	 */
	private final ArrayDeque<List<Runnable>> reactions;

	/**
	 * Told each slot whose assigned nodes differ from its signaled nodes after
	 * a mutation.
	 */
	private Consumer<Element> slotSignal;

	/**
	 * Shadow hosts whose slots must be compared at the next
	 * {@link #processSlots}: insertion-ordered and deduplicated.
	 */
	private final Set<Element> pendingSlots = new LinkedHashSet<>();

	/**
	 * The document's type.
	 */
	boolean htmlDoc = true;
	/**
	 * Kept alongside htmlDoc: createElement0 gives elements the null namespace unless the document
	 * is HTML or this type is application/xhtml+xml.
	 */
	String contentType = "text/html";

	/**
	 * The mutation record sink, or null: records are built only when one is
	 * set.
	 */
	Consumer<MutationRecord> mutationSink;

	/**
	 * The data version: grows on every mutation, counted on the document the
	 * mutated node belongs to.
	 */
	private long version;

	/**
	 * The document holding template contents, created on first use.
	 */
	private Document templates;

	/**
	 * Whether this document is a template contents document.
	 */
	private boolean templateDoc;

	/**
	 * When this document is a template contents document: the document it
	 * serves.
	 */
	private Document templateOwner;

	/**
	 * The parsed text nodes' data, kept in step by {@link #replaceData0}.
	 * Weak-keyed: a dropped node vanishes on its own.
	 */
	final Map<Text, String> parsedText = new WeakHashMap<>();

	/**
	 * The page's root must already exist; the page's content type, when set, overrides the
	 * text/html defaults before the tree is adopted.
	 */
	public Document(final Page page, final PageActor actor) {
		this.page = page;
		this.actor = actor;
		// A fresh stack for a page-backed document; secondary documents receive the creator's
		// stack instead.
		reactions = new ArrayDeque<>();
		// wrap the page's root in a #document node when it has none yet
		final Element root = page.root();
		// A root that already has a parent was wrapped earlier, and that wrapper is reused rather
		// than nested inside a second #document.
		Element top = root.parent();
		if (top == null) {
			top = new Element("#document", Map.of(), 1);
			top.append(root);
		}
		this.node = top;
		// take the page's content type when it has one
		if (page.contentType() != null) {
			contentType = page.contentType();
			// htmlDoc is derived from the type, so a page served as XML turns off HTML name
			// lowercasing in createElement0 and attrName.
			htmlDoc = ParseSession.isHtml(contentType);
		}
		// Runs after node and the content type are settled, handing the whole wrapped tree to the
		// tree helper as this document's.
		tree.adopt(top);
	}

	/**
	 * The document's {@code characterSet}: the source's encoding, UTF-8 when
	 * unknown.
	 */
	public String characterSet() {
		// Secondary documents have no page, and a source with no encoding also yields null; both
		// fall back to UTF-8.
		final String name = page == null ? null : page.source().encoding();
		return name == null ? "UTF-8" : name;
	}

	/**
	 * Reports that the parser added nodes: runs the created reactions of
	 * parser-made custom elements, records the parser's mutations, and refreshes
	 * the version, base and id caches.
	 */
	public void grew() {
		// Opens a reaction level first, so the created reactions queued below run only in end,
		// after the version and caches are brought up to date.
		actor.check("Document.grew");
		final boolean cer = begin();
		try {
			if (custom != null) {
				// parser-made custom elements have no owner yet
				shadowIncluding(node, e -> {
					if (e.owner() == null && e.customName()) {
						react(e, () -> custom.created(e, true));
					}
				});
			}
			if (mutationSink != null) {
				// Records are built only when a sink exists, so parsing without observers does no
				// record work.
				tree.parserRecords(node);
			}
			// One bump per call no matter how many nodes the parser added; readers compare
			// versions, not counts.
			version += 1;
			base.grew();
			ids.grew();
			// New parser nodes are taken in by the tree helper only after the created reactions
			// were queued against them.
			tree.adopt(node);
			if (host != null) {
				// Called only after the caches are refreshed, so the host sees a consistent base
				// and id state.
				host.changed();
			}
		} finally {
			// In finally, so the level is popped and its queued reactions run even when a step
			// above throws.
			end(cer);
		}
	}

	/**
	 * Whether script may run in this document.
	 */
	public void scripting(final boolean on) {
		// Only stored here; the getter below hands it back to callers.
		scripting = on;
	}

	public boolean scripting() {
		return scripting;
	}

	/**
	 * {@code visibilityState}: {@code "visible"} or {@code "hidden"}.
	 */
	public String visibilityState() {
		return hidden ? "hidden" : "visible";
	}

	public boolean hidden() {
		return hidden;
	}

	/**
	 * Called by the driver when the document's visibility changes. Only an
	 * announced change leaves fullscreen and reaches the listener.
	 */
	public void visible(final boolean visible, final boolean announce) {
		actor.check("Document.visible");
		// hidden equals !visible already when the state is unchanged: hidden=true with
		// visible=false, or hidden=false with visible=true, both return here, so repeated calls
		// are no-ops.
		if (hidden != visible) {
			return;
		}
		hidden = !visible;
		// becoming hidden leaves fullscreen
		if (hidden && announce) {
			// Leaving fullscreen needs both a real change to hidden and announce; an unannounced
			// change updates only the flag.
			topLayer.fullyExitFullscreen(true);
		}
		if (announce && listener != null) {
			listener.visibilityChanged();
		}
	}

	/**
	 * Hands the host over (or null).
	 */
	public void host(final Host host) {
		actor.check("Document.host");
		// May be null; every host-backed method below checks for null and falls back to a neutral
		// answer.
		this.host = host;
	}

	/**
	 * Hands the listener side over (or null).
	 */
	public void events(final DomEvents listener) {
		actor.check("Document.events");
		this.listener = listener;
	}

	/**
	 * The current listener side, or null.
	 */
	public DomEvents events() {
		return this.listener;
	}

	/**
	 * Hands the driver's tree steps over.
	 */
	public void treeSteps(final TreeSteps steps) {
		actor.check("Document.treeSteps");
		this.steps = steps;
	}

	/**
	 * The current tree steps. A template contents document without its own
	 * falls back to the owning document's.
	 */
	public TreeSteps treeSteps() {
		// Recursive: when the owner has no steps either, its own fallback runs, ending at the
		// first document that has steps or at null.
		return steps == null && templateOwner != null ? templateOwner.treeSteps() : steps;
	}

	/**
	 * The top-layer registry.
	 */
	final TopLayer topLayer = new TopLayer(this);

	public TopLayer topLayer() {
		return topLayer;
	}

	/**
	 * The base-element cache.
	 */
	final DocumentBase base = new DocumentBase(this);

	/**
	 * The id registry and its verification counters.
	 */
	final DocumentIds ids = new DocumentIds(this);

	public long idWalks() {
		// The registry's verification counters, exposed read-only for checks that the cache and a
		// full walk agree.
		return ids.walks;
	}

	public long idElementsTouched() {
		return ids.touched;
	}

	public boolean idsAgree() {
		return ids.agrees();
	}

	/**
	 * A static, process-wide summary taken from DocumentIds rather than from this instance.
	 */
	public static String idCheckSummary() {
		return DocumentIds.summary();
	}

	/**
	 * The first base element in tree order, from the base cache.
	 */
	public Element baseElement() {
		actor.check("Document.baseElement");
		// Served from the base cache, which grew(), removingSteps, insertedSteps and attribute
		// touches keep current.
		return base.first();
	}

	public long baseSearches() {
		return base.searches;
	}

	public boolean baseAgrees() {
		return base.agrees();
	}

	void removingSteps(final Node n, final Element parent, final int index) {
		// Called before the node is detached, so parent and index still describe its old place;
		// the caches drop it first, then the top layer, host and tree steps hear of it.
		base.removing(n);
		ids.removing(n, parent);
		// a removed node leaves the top layer
		topLayer.removing(n);
		if (host != null) {
			host.removing(n, parent, index);
			// Both host calls run only when a host is attached; frameRemoving follows the general
			// removal notice.
			host.frameRemoving(n);
		}
		if (steps != null) {
			steps.removing(n, parent, index);
		}
	}

	void insertedSteps(final Element parent, final int index, final int count) {
		// parent, index and count describe a run of freshly inserted children, for example index 0
		// and count 1 for the single text node setTextContent0 adds.
		base.inserted(parent, index, count);
		ids.inserted(parent, index, count);
		if (host != null) {
			host.inserted(parent, index, count);
		}
		if (steps != null) {
			steps.inserted(parent, index, count);
		}
	}

	/**
	 * The steps of a character-data replacement, told to the host and the
	 * tree steps.
	 */
	private void replacingSteps(final Node n, final int offset, final int count, final int length) {
		// Offset, removed count and inserted length mirror the replaceData0 arguments after
		// clamping, so listeners can shift positions that fall after the change.
		if (host != null) {
			host.replacingData(n, offset, count, length);
		}
		if (steps != null) {
			steps.replacingData(n, offset, count, length);
		}
	}

	/**
	 * Told after the fresh node was inserted but before the original is truncated, so both nodes
	 * are in the tree with the full data still in t.
	 */
	private void splittingSteps(final Text t, final int offset, final Text fresh) {
		if (host != null) {
			host.splitting(t, offset, fresh);
		}
		if (steps != null) {
			steps.splitting(t, offset, fresh);
		}
	}

	/**
	 * An event's propagation path: the nodes of its composed event steps.
	 */
	public List<Element> eventPath(final Node n) {
		final List<Element> path = new ArrayList<>();
		// Always computed as composed, so the path runs across shadow boundaries whatever the
		// event type.
		for (final DomEvents.Step s : eventSteps(n, true)) {
			path.add(s.node());
		}
		return path;
	}

	/**
	 * Whether an event of this type is composed unless told otherwise.
	 */
	public static boolean composedByDefault(final String type) {
		// An event type is composed by default unless it appears in the EventPaths not-composed
		// set.
		return !EventPaths.NOT_COMPOSED.contains(type);
	}

	/**
	 * Builds an event with its path, taking {@code relatedTarget} from the
	 * details when it is an element.
	 */
	public DomEvents.Event event(final String type, final Element target, final boolean bubbles,
			final boolean cancelable, final Map<String, Object> details) {
		// Composition is decided from the type alone here; callers cannot override it through this
		// builder.
		final boolean composed = composedByDefault(type);
		final List<DomEvents.Step> steps = eventSteps(target, composed,
				details != null && details.get("relatedTarget") instanceof Element r ? r : null);
		final List<Element> path = new ArrayList<>();
		for (final DomEvents.Step s : steps) {
			path.add(s.node());
		}
		// The path list is a projection of the steps' nodes, so both describe the same propagation
		// order.
		return new DomEvents.Event(type, target, path, bubbles, cancelable, details, composed, steps);
	}

	public List<DomEvents.Step> eventSteps(final Node n, final boolean composed) {
		return eventSteps(n, composed, null);
	}

	/**
	 * The event steps of a target, computed from the tree by {@link EventPaths}.
	 */
	public List<DomEvents.Step> eventSteps(final Node n, final boolean composed, final Element related) {
		actor.check("Document.eventSteps");
		// The #document node is passed as the outer bound for the path computation.
		return EventPaths.steps(node, n, composed, related);
	}

	/**
	 * Retargets {@code a} against {@code b}.
	 */
	public static Element retarget(final Element a, final Node b) {
		return EventPaths.retarget(a, b);
	}

	/**
	 * The root node; a composed lookup continues from a shadow root's host.
	 */
	public Node getRootNode(final Node n, final boolean composed) {
		// Climbs parents to the top of the node's own tree, which is a shadow root when the node
		// lives inside one.
		Node r = n;
		while (r.parent() != null) {
			r = r.parent();
		}
		// Only a composed lookup crosses out: for a node in a shadow tree under a connected host,
		// it recurses from the host and ends at the #document node.
		if (composed && r instanceof Element e && e.shadowHost() != null) {
			return getRootNode(e.shadowHost(), true);
		}
		return r;
	}

	/**
	 * Runs an element's activation behaviour through the host.
	 */
	public void activate(final Element el) {
		actor.check("Document.activate");
		// Detached elements get no activation, even with a host attached.
		if (host != null && connected(el)) {
			host.activate(el);
		}
	}

	/**
	 * A form's {@code submit()}.
	 */
	public void submit(final Element form) {
		actor.check("Document.submit");
		// The form check comes first, so a non-form throws even when no host is attached.
		if (!FormEntries.isForm(form)) {
			throw new IllegalArgumentException("submit: not a form element");
		}
		if (host != null && connected(form)) {
			// The third argument is true here and false in requestSubmit; the submitter is always
			// null for submit().
			host.submitForm(form, null, true);
		}
	}

	/**
	 * A form's {@code reset()}.
	 */
	public void resetForm(final Element form) {
		actor.check("Document.resetForm");
		if (!FormEntries.isForm(form)) {
			throw new IllegalArgumentException("resetForm: not a form element");
		}
		if (host != null && connected(form)) {
			host.resetForm(form);
		}
	}

	/**
	 * The form's entry list for a submission. Empty when not hosted.
	 */
	public List<FormEntry> formEntries(final Element form, final Element submitter) {
		actor.check("Document.formEntries");
		// Not hosted means no entries rather than an entries list read from attributes.
		return host == null ? List.of() : host.formEntries(form, submitter);
	}

	/**
	 * The control's validity flags, 0 when not hosted.
	 */
	public int validityFlags(final Element control) {
		actor.check("Document.validityFlags");
		// 0 is the no-flags answer used whenever no host is attached.
		return host == null ? 0 : host.validityFlags(control);
	}

	/**
	 * The validation message: "" when not hosted.
	 */
	public String validationMessage(final Element control) {
		actor.check("Document.validationMessage");
		return host == null ? "" : host.validationMessage(control);
	}

	/**
	 * Whether the control is a candidate for constraint validation.
	 */
	public boolean willValidate(final Element control) {
		actor.check("Document.willValidate");
		// Short-circuits: without a host no control is a validation candidate.
		return host != null && host.willValidate(control);
	}

	/**
	 * The custom validity message: "" when not hosted.
	 */
	public String customValidity(final Element control) {
		actor.check("Document.customValidity");
		return host == null ? "" : host.customValidity(control);
	}

	public void setCustomValidity(final Element control, final String message) {
		actor.check("Document.setCustomValidity");
		if (host != null) {
			// A null message is stored as "", matching the "" that customValidity returns when not
			// hosted.
			host.customValidity(control, message == null ? "" : message);
		}
	}

	/**
	 * A form's {@code requestSubmit(submitter)}: the submitter must be a submit
	 * button owned by this form.
	 */
	public void requestSubmit(final Element form, final Element submitter) {
		actor.check("Document.requestSubmit");
		// Checks run in order: a non-form or a non-submit-button submitter throws
		// IllegalArgumentException, a submitter owned by another form throws NotFoundError; all
		// before the host is consulted.
		if (!FormEntries.isForm(form)) {
			throw new IllegalArgumentException("requestSubmit: not a form element");
		}
		if (submitter != null) {
			if (!FormEntries.isListed(submitter) || !FormEntries.isSubmitButton(submitter)) {
				throw new IllegalArgumentException("requestSubmit: the submitter is not a submit button");
			}
			if (FormEntries.owner(submitter) != form) {
				throw new DomException("NotFoundError", "the submitter is not owned by this form");
			}
		}
		// A null submitter passes the checks and reaches the host as null.
		if (host != null && connected(form)) {
			host.submitForm(form, submitter, false);
		}
	}

	/**
	 * {@code CSS.supports(property, value)}.
	 */
	public static boolean supports(final String property, final String value) {
		// Static: CSS feature queries need no document state and are answered by Supports.
		return Supports.supports(property, value);
	}

	/**
	 * {@code CSS.supports(condition)}.
	 */
	public static boolean supports(final String condition) {
		return Supports.supports(condition);
	}

	/**
	 * {@code element.focus()}.
	 */
	public void focus(final Element el) {
		actor.check("Document.focus");
		// Focus is requested only for connected elements; blur below passes any element to the
		// host.
		if (host != null && connected(el)) {
			host.focus(el);
		}
	}

	/**
	 * Pointer capture: whether it got set.
	 */
	public boolean setPointerCapture(final Element el) {
		actor.check("Document.setPointerCapture");
		// Short-circuits, so a detached element or a missing host reports false without asking the
		// host.
		return host != null && connected(el) && host.setPointerCapture(el);
	}

	public void releasePointerCapture(final Element el) {
		actor.check("Document.releasePointerCapture");
		if (host != null) {
			host.releasePointerCapture(el);
		}
	}

	public boolean hasPointerCapture(final Element el) {
		return host != null && host.hasPointerCapture(el);
	}

	/**
	 * Whether a pointer button is pressed.
	 */
	public boolean pointerButtonsDown() {
		// Answered by the host; false without one.
		return host != null && host.pointerButtonsDown();
	}

	/**
	 * One UI state pseudo-class, answered by the host.
	 */
	public boolean uiState(final Element el, final String pseudo) {
		return host != null && host.uiState(el, pseudo);
	}

	/**
	 * {@code element.blur()}.
	 */
	public void blur(final Element el) {
		actor.check("Document.blur");
		if (host != null) {
			host.blur(el);
		}
	}

	/**
	 * {@code document.activeElement}: the focused element retargeted against
	 * the document.
	 */
	public Element activeElement() {
		actor.check("Document.activeElement");
		// Retargeting against the document node turns a focused element inside a shadow tree into
		// its outermost shadow host.
		final Element active = host == null ? null : host.activeElement();
		return active == null ? null : EventPaths.retarget(active, node);
	}

	/**
	 * {@code shadowRoot.activeElement}: the focused element retargeted against
	 * {@code root}, null when it lies outside that tree.
	 */
	public Element activeElement(final Element root) {
		actor.check("Document.activeElement");
		// For a shadow root: the focused element is retargeted against root, then kept only when
		// the result lives in root's tree; a focus elsewhere in the document yields null.
		final Element active = host == null ? null : host.activeElement();
		if (active == null) {
			return null;
		}
		final Element seen = EventPaths.retarget(active, root);
		return EventPaths.rootOf(seen) == root ? seen : null;
	}

	/**
	 * The {@code #document} node.
	 */
	public Element node() {
		return node;
	}

	public Element documentElement() {
		// Goes through root(), so a page-backed document answers the page's root and others their
		// first element child.
		return root();
	}

	/**
	 * The body element (or a frameset in a non-HTML document), null without a
	 * root.
	 */
	public Element body() {
		final Element r = root();
		if (r == null) {
			return null;
		}
		// HTML documents search by name; other documents accept only a direct XHTML child named
		// body or frameset of an XHTML html root.
		return htmlDoc ? r.find("body") : htmlChild(r, "body", "frameset");
	}

	public Element head() {
		final Element r = root();
		if (r == null) {
			return null;
		}
		return htmlDoc ? r.find("head") : htmlChild(r, "head", null);
	}

	// in a non-HTML document only a direct XHTML child of an XHTML html root
	// answers
	private static Element htmlChild(final Element r, final String first, final String second) {
		// A root that is not an html element in the XHTML namespace gives null at once.
		if (!(r.tag().equals("html") && "http://www.w3.org/1999/xhtml".equals(r.namespaceUri()))) {
			return null;
		}
		// Takes the first direct child in either name, in child order; head() passes null as
		// second, which never equals a tag.
		for (final Node k : r.children()) {
			if (k instanceof final Element e && "http://www.w3.org/1999/xhtml".equals(e.namespaceUri())
					&& (e.tag().equals(first) || e.tag().equals(second))) {
				return e;
			}
		}
		return null;
	}

	private Element root() {
		// a page-backed document answers the page's root; others their first
		// element child
		if (page != null) {
			// A page-backed document answers the page's root even if its #document node holds
			// other children.
			return page.root();
		}
		// Comments, doctypes and text before the first element child are skipped.
		for (final Node k : node.children()) {
			if (k instanceof final Element e) {
				return e;
			}
		}
		return null;
	}

	/**
	 * The document mode: the page root's mode, no-quirks without a page.
	 */
	DocumentMode mode() {
		// Secondary documents have no page and so are always no-quirks; elements they create adopt
		// that mode.
		return page != null ? page.root().documentMode() : DocumentMode.NO_QUIRKS;
	}

	/**
	 * {@code document.createElement}: a detached element owned by this
	 * document.
	 */
	public Element createElement(final String name) {
		// The level opened here collects the created reaction that createElement0 may queue, and
		// end runs it before the caller gets the element.
		final boolean cer = begin();
		try {
			return createElement0(name);
		} finally {
			end(cer);
		}
	}

	private Element createElement0(final String name) {
		actor.check("Document.createElement");
		// Rejected names throw InvalidCharacterError before any element exists; validName has the
		// rule.
		if (!validName(name)) {
			throw new DomException("InvalidCharacterError", "'" + name + "' is not a valid element name");
		}
		// HTML documents lowercase the name, others keep its case
		final Element e = new Element(htmlDoc ? name.toLowerCase(Locale.ROOT) : name, Map.of(), 0);
		// outside HTML and XHTML documents the element has the null namespace
		if (!htmlDoc && !contentType.equals("application/xhtml+xml")) {
			e.setNamespaceUri("");
		}
		// The element is marked plain, then takes the document's mode and owner, before any
		// created reaction is queued for it.
		e.markPlain();
		e.adoptMode(mode());
		e.owner(this);
		// Queued only when a custom-element hook is installed and the name is a custom one.
		if (custom != null && e.customName()) {
			react(e, () -> custom.created(e, true));
		}
		return e;
	}

	/**
	 * {@code document.createTextNode}.
	 */
	public Text createTextNode(final String data) {
		actor.check("Document.createTextNode");
		// The node gets this document as owner but stays detached until inserted.
		final Text t = new Text(data, 0);
		t.owner(this);
		return t;
	}

	/**
	 * {@code document.createComment}.
	 */
	public Comment createComment(final String data) {
		actor.check("Document.createComment");
		// A null comment text becomes an empty one.
		final Comment c = new Comment(data == null ? "" : data, 0);
		c.owner(this);
		return c;
	}

	/**
	 * {@code document.createProcessingInstruction(target, data)}.
	 */
	public ProcessingInstruction createProcessingInstruction(final String target, final String data) {
		actor.check("Document.createProcessingInstruction");
		// The target must start with a letter, underscore, colon or a character at or above
		// U+00C0, and continue with those, digits, dot, hyphen or U+00B7; null throws as well.
		if (target == null || !target.matches("[A-Za-z_:\\u00C0-\\uFFFF][A-Za-z0-9_:.\\-\\u00B7\\u00C0-\\uFFFF]*")) {
			throw new DomException("InvalidCharacterError", "the target is not a valid name");
		}
		final String d = data == null ? "" : data;
		// "?>" anywhere in the data would close the instruction early, so it is refused.
		if (d.contains("?>")) {
			throw new DomException("InvalidCharacterError", "the data contains \"?>\"");
		}
		final ProcessingInstruction pi = new ProcessingInstruction(target, d, 0);
		pi.owner(this);
		return pi;
	}

	/**
	 * {@code createCDATASection(data)}: refused in HTML documents.
	 */
	public CdataSection createCDATASection(final String data) {
		actor.check("Document.createCDATASection");
		// Only non-HTML documents, such as those made by createDocument or parseFromString with an
		// XML type, accept CDATA sections.
		if (htmlDoc) {
			throw new DomException("NotSupportedError", "CDATA sections are not supported in HTML documents");
		}
		final String d = data == null ? "" : data;
		// The section's own terminator cannot appear in its data.
		if (d.contains("]]>")) {
			throw new DomException("InvalidCharacterError", "the data contains \"]]>\"");
		}
		final CdataSection c = new CdataSection(d, 0);
		c.owner(this);
		return c;
	}

	/**
	 * {@code createDocumentType(name, publicId, systemId)}.
	 */
	public DocumentType createDocumentType(final String name, final String publicId, final String systemId) {
		actor.check("Document.createDocumentType");
		// doctype names may not hold whitespace, nul or '>'
		if (!validDoctypeName(name)) {
			throw new DomException("InvalidCharacterError", "'" + name + "' is not a valid doctype name");
		}
		final DocumentType t = new DocumentType(name, publicId, systemId, 0);
		t.owner(this);
		return t;
	}

	private static boolean validDoctypeName(final String name) {
		// Scanned per char; an empty name passes, because the loop finds nothing to reject.
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			if (c == '\t' || c == '\n' || c == '\f' || c == '\r' || c == ' ' || c == '\0' || c == '>') {
				return false;
			}
		}
		return true;
	}

	/**
	 * The first doctype child of the document node.
	 */
	public DocumentType doctype() {
		actor.check("Document.doctype");
		// Only direct children of the document node are searched, and the first doctype wins.
		for (final Node k : node.children()) {
			if (k instanceof final DocumentType t) {
				return t;
			}
		}
		return null;
	}

	/**
	 * A detached, owned {@code #fragment} container that {@link #isFragment}
	 * recognizes.
	 */
	public Element createDocumentFragment() {
		actor.check("Document.createDocumentFragment");
		// The marker tag is what isFragment tests, so tree operations treat this element as a
		// fragment whose children are inserted.
		final Element f = new Element("#fragment", Map.of(), 0);
		f.owner(this);
		return f;
	}

	public static boolean isFragment(final Node n) {
		// A tag check only: any element named #fragment counts, owned or not.
		return n instanceof Element e && e.tag().equals("#fragment");
	}

	/**
	 * Validates a qualified name and extracts namespace, prefix and local name.
	 *
	 * @return {namespace, prefix, local}, namespace and prefix nullable.
	 */
	public static String[] validateAndExtract(final String namespace, final String qualifiedName) {
		// The record from Names is flattened to a three-slot array: namespace, prefix, local.
		final Names.Qualified q = Names.extract(namespace, qualifiedName);
		return new String[]{q.namespace(), q.prefix(), q.local()};
	}

	public static boolean isValidName(final String name) {
		return validName(name);
	}

	/**
	 * The element name rule: non-empty, starting with a letter, underscore or
	 * colon, and free of whitespace, {@code /}, {@code >}, nul, {@code <} and
	 * {@code =}.
	 */
	static boolean validName(final String name) {
		if (name == null || name.isEmpty()) {
			return false;
		}
		final int first = name.codePointAt(0);
		// The first character is read as a code point, so a supplementary letter may start the
		// name; for example "_x" and ":a" pass, "1a" fails.
		if (!Character.isLetter(first) && first != '_' && first != ':') {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			final char c = name.charAt(i);
			// Later characters are checked one char at a time, so only the listed whitespace and
			// punctuation reject; "a-b.c" passes, "a b" fails.
			if (Character.isWhitespace(c) || c == '/' || c == '>' || c == '\0' || c == '<' || c == '=') {
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends a node as the last child.
	 */
	public Node appendChild(final Node parent, final Node child) {
		// A null reference child makes insertBefore append.
		return insertBefore(parent, child, null);
	}

	/**
	 * Inserts a node before a reference child ({@code null} appends).
	 */
	public Node insertBefore(final Node parent, final Node n, final Node child) {
		// Every mutation entry point follows this shape: open a level, run the tree helper, and
		// close it in finally so queued reactions run even when validation throws.
		final boolean cer = begin();
		try {
			return tree.insertBefore0(parent, n, child);
		} finally {
			end(cer);
		}
	}

	public Node removeChild(final Node parent, final Node child) {
		final boolean cer = begin();
		try {
			return tree.removeChild0(parent, child);
		} finally {
			end(cer);
		}
	}

	public Node replaceChild(final Node parent, final Node n, final Node child) {
		final boolean cer = begin();
		try {
			return tree.replaceChild0(parent, n, child);
		} finally {
			end(cer);
		}
	}

	/**
	 * {@code replaceChildren}.
	 */
	public void replaceChildren(final Node parent, final Node n) {
		final boolean cer = begin();
		try {
			tree.replaceChildren0(parent, n);
		} finally {
			end(cer);
		}
	}

	/**
	 * Runs the insertion validity checks without mutating anything, for callers
	 * that insert later.
	 */
	public void checkInsert(final Node parent, final Node n, final Node child) {
		actor.check("Document.checkInsert");
		// false tells the tree helper this is a check only; nothing is mutated.
		tree.ensureValid(parent, n, child, false);
		// a fragment's children are checked one by one as well
		if (isFragment(n)) {
			// A fragment is checked both as a whole and child by child, so a fragment whose
			// children could not go under parent fails here as the later insertion would.
			for (final Node k : ((Element) n).children()) {
				tree.ensureValid(parent, k, child, false);
			}
		}
	}

	/**
	 * The sibling after {@code n}, {@code null} when detached or last.
	 */
	static Node nextSibling(final Node n) {
		final Element p = n.parent();
		if (p == null) {
			return null;
		}
		// The i >= 0 guard covers a node its parent's indexOf cannot find.
		final int i = p.indexOf(n);
		return i >= 0 && i + 1 < p.children().size() ? p.children().get(i + 1) : null;
	}

	public boolean isConnected(final Node n) {
		return connected(n);
	}

	/**
	 * Whether the node reaches this document's node through parents and shadow
	 * hosts.
	 */
	boolean connected(final Node n) {
		// Each step goes to the parent, or from a shadow root to its host, so nodes inside
		// attached shadow trees count as connected; reaching null means the chain ends in some
		// other tree.
		for (Node cur = n; cur != null; cur = cur.parent() != null ? cur.parent() : cur instanceof Element e
				? e.shadowHost()
				: null) {
			if (cur == node) {
				return true;
			}
		}
		return false;
	}

	private void touch(final Node at) {
		touch(at, null, false);
	}

	/**
	 * A change of {@code parent}'s children.
	 */
	void touchKids(final Element parent) {
		touch(parent, null, true);
	}

	private void touch(final Node at, final String attribute, final boolean kids) {
		touch(at, attribute, kids, null);
	}

	/**
	 * The mutation tail: bumps the version of the node's document, updates the
	 * base and id caches for an attribute change, tells the host when the node
	 * is connected, and notes the slots to compare.
	 */
	private void touch(final Node at, final String attribute, final boolean kids, final String old) {
		(at == null ? this : docOf(at)).version += 1;
		// The base and id caches are told only for attribute changes on elements, and on the
		// caches of the node's own document, which may differ from this one.
		if (!kids && attribute != null && at instanceof final Element e) {
			docOf(at).base.attributeChanged(e, attribute);
			docOf(at).ids.attributeChanged(e, attribute);
		}
		// The host hears of changes to connected nodes only: a children change as childrenChanged
		// on the element, anything else as nodeChanged with the attribute name and old value.
		if (host != null && at != null && connected(at)) {
			if (kids) {
				host.childrenChanged((Element) at);
			} else {
				host.nodeChanged(at, attribute, old);
			}
		}
		// Slot bookkeeping is skipped entirely until slotChanges installs a signal.
		if (slotSignal != null && at != null) {
			slotTouched(at);
		}
	}

	/**
	 * Notes the shadow hosts a touched node may affect: the node itself, its
	 * parent, and the host of the tree it lives in.
	 */
	private void slotTouched(final Node at) {
		// Up to three hosts are noted: the node itself when it hosts a shadow root, its parent
		// when that hosts one, and the host of the shadow tree the node lives in.
		if (at instanceof final Element e && e.shadowRoot() != null) {
			pendingSlots.add(e);
		}
		final Element p = at.parent();
		if (p != null && p.shadowRoot() != null) {
			pendingSlots.add(p);
		}
		// A non-element uses its parent's tree root; a detached non-element has none and adds
		// nothing here.
		final Element r = at instanceof final Element asElement ? EventPaths.rootOf(asElement)
				: p == null ? null : EventPaths.rootOf(p);
		if (r != null && r.shadowHost() != null) {
			pendingSlots.add(r.shadowHost());
		}
	}

	/**
	 * For each pending host, compares every slot's assigned nodes with its
	 * signaled nodes, and signals the slots that differ.
	 */
	private void processSlots() {
		// Nothing to do without a signal or a noted host, which keeps end cheap for documents
		// without shadow trees.
		if (slotSignal == null || pendingSlots.isEmpty()) {
			return;
		}
		// The set is copied and cleared before any slot is signalled, so hosts noted by mutations
		// made inside a signal land in the set for a later pass instead of disturbing this loop.
		final List<Element> hosts = new ArrayList<>(pendingSlots);
		pendingSlots.clear();
		for (final Element h : hosts) {
			final Element root = h.shadowRoot();
			// A noted host can lose its shadow root before the comparison; it is skipped.
			if (root == null) {
				continue;
			}
			root.walk(s -> {
				if (!(Element.isSlot(s))) {
					return;
				}
				List<Node> now = s.assignedNodes();
				// A null assigned list counts as empty, and a copy is taken so the stored signaled
				// list is not the list the slot keeps changing.
				now = now == null ? List.of() : new ArrayList<>(now);
				final List<Node> was = s.signaledNodes();
				// Compared by identity and position: was [a, b] and now [a, b] is unchanged, while
				// [a] against [a, b] or [b, a] against [a, b] differs.
				boolean same = was.size() == now.size();
				for (int i = 0; same && i < now.size(); i++) {
					same = was.get(i) == now.get(i);
				}
				if (same) {
					return;
				}
				// The new list is stored before the signal, so a signal that mutates and reaches a
				// later pass compares against what it was just told.
				s.signaledNodes(now);
				slotSignal.accept(s);
			});
		}
	}

	/**
	 * The stored attribute name: lowercased on HTML elements that did not come
	 * from XML.
	 */
	static String attrName(final Element e, final String name) {
		// HTML-namespace elements not marked as coming from XML store names lowercased: "DATA-X"
		// is stored as "data-x"; others keep the case given.
		return e.namespace().equals("html") && !e.fromXml() ? name.toLowerCase(Locale.ROOT) : name;
	}

	/**
	 * {@code Element.getAttribute(name)}: null when absent.
	 */
	public String getAttribute(final Element e, final String name) {
		actor.check("Document.getAttribute");
		// null when absent, because the lookup uses the same stored name the setter wrote.
		return e.attr(attrName(e, name));
	}

	public boolean hasAttribute(final Element e, final String name) {
		actor.check("Document.hasAttribute");
		return e.has(attrName(e, name));
	}

	/**
	 * {@code setAttribute(name, value)}.
	 */
	public void setAttribute(final Element e, final String name, final String value) {
		final boolean cer = begin();
		try {
			attrs.setAttribute0(e, name, value);
		} finally {
			end(cer);
		}
	}

	/**
	 * {@code removeAttribute(name)}.
	 */
	public void removeAttribute(final Element e, final String name) {
		final boolean cer = begin();
		try {
			attrs.removeAttribute0(e, name);
		} finally {
			end(cer);
		}
	}

	/**
	 * Image attributes whose change affects image loading.
	 */
	static final Set<String> IMAGE_ATTRIBUTES = Set.of("loading", "src", "srcset", "sizes", "crossorigin");
	/**
	 * Source attributes whose change affects a picture's image.
	 */
	static final Set<String> SOURCE_ATTRIBUTES = Set.of("srcset", "sizes", "media", "type");
	/**
	 * Media element attributes whose change the media link needs.
	 */
	static final Set<String> MEDIA_ATTRIBUTES = Set.of("src", "autoplay", "muted", "loop", "controls", "preload");
	/**
	 * Source attributes whose change affects a media element.
	 */
	static final Set<String> MEDIA_SOURCE_ATTRIBUTES = Set.of("src", "type");
	private CustomHighlights customHighlights;
	private Readback readback;

	/**
	 * Tells the host a video or audio parent changed.
	 */
	void mediaOf(final Element parent) {
		// Only a video or audio parent is passed on, and mediaTouch itself asks again that it is
		// connected.
		if (parent != null && (parent.tag().equals("video") || parent.tag().equals("audio"))) {
			mediaTouch(parent);
		}
	}

	/**
	 * {@code document.fonts}: the host's font set, or null when not hosted.
	 */
	public FontSet fontSet() {
		// Null without a host; callers must expect no font set.
		return host == null ? null : host.fontSet();
	}

	/**
	 * Reports a canvas change to the host.
	 */
	public void canvasChanged(final Element canvas, final boolean resized) {
		// Canvas changes on detached canvases are dropped.
		if (host != null && connected(canvas)) {
			host.canvasChanged(canvas, resized);
		}
	}

	/**
	 * The document's {@link MediaLink}, created on first use.
	 */
	private MediaLink mediaLink;

	public MediaLink media() {
		// Built lazily on first use, then kept for the document's lifetime.
		if (mediaLink == null) {
			mediaLink = new MediaLink(this);
		}
		return mediaLink;
	}

	void mediaTouch(final Element media) {
		if (host != null && connected(media)) {
			host.mediaChanged(media);
		}
	}

	void imageSiblings(final Element parent) {
		// Only img children of a picture parent are re-evaluated, every one of them, since a
		// source change can change which image a picture shows.
		if (host != null && parent != null && parent.tag().equals("picture")) {
			for (final Node k : parent.children()) {
				if (k instanceof final Element c && c.tag().equals("img")) {
					host.imageChanged(c);
				}
			}
			return;
		}
	}

	/**
	 * Tells the host about every image and media element in the subtree,
	 * shadow trees included, and about a picture or media parent of a
	 * {@code <source>}; returns the connected iframes found, or null.
	 */
	List<Element> imagesBelow(final Node n) {
		// Without a host there is no one to tell, and a non-element subtree holds no images.
		if (host == null || !(n instanceof final Element e)) {
			return null;
		}
		final List<Element> frames = new ArrayList<>(0);
		// Walks shadow trees too; img goes to the host, video and audio through mediaTouch, and
		// only connected iframes are collected for the caller.
		shadowIncluding(e, x -> {
			final String tag = x.tag();
			if (tag.equals("img")) {
				host.imageChanged(x);
			} else if (tag.equals("video") || tag.equals("audio")) {
				mediaTouch(x);
			} else if (tag.equals("iframe") && connected(x)) {
				frames.add(x);
			}
		});
		// An inserted or removed source element also refreshes its picture's images and its media
		// parent.
		if (e.tag().equals("source")) {
			imageSiblings(e.parent());
			mediaOf(e.parent());
		}
		// null stands for no frames, so callers avoid an empty list on the common path.
		return frames.isEmpty() ? null : frames;
	}

	/**
	 * The image's load state, {@link ImageState#NONE} when not hosted.
	 */
	public ImageState imageState(final Element img) {
		actor.check("Document.imageState");
		return host == null ? ImageState.NONE : host.imageState(img);
	}

	/**
	 * An image's load state: completeness, natural size and current source.
	 */
	public record ImageState(boolean complete, int naturalWidth, int naturalHeight, String currentSrc) {

		/**
		 * The not-hosted answer: complete, zero natural size, empty current source.
		 */
		public static final ImageState NONE = new ImageState(true, 0, 0, "");
	}

	/**
	 * The embedding host a document reports to.
	 */
	public interface Host extends DocumentHost {
	}

	void changedNode(final Node n) {
		changedNode(n, null);
	}

	/**
	 * A change of an element's children: the host forgets it, and a style or
	 * link element's sheet is refreshed.
	 */
	void changedKids(final Element e) {
		// The host drops what it holds for the element before the touch, so the childrenChanged it
		// receives is answered from fresh state.
		if (host != null) {
			host.forget(e);
		}
		touchKids(e);
		// The second argument is the element itself only for style and link elements, null
		// otherwise.
		tree.sheetTouch(e, !e.tag().equals("style") && !e.tag().equals("link") ? null : e);
	}

	void changedNode(final Node n, final String attribute) {
		changedNode(n, attribute, null);
	}

	void changedNode(final Node n, final String attribute, final String old) {
		// Same order as changedKids: forget, touch with the old value, then refresh a style or
		// link sheet.
		if (host != null) {
			host.forget(n);
		}
		touch(n, attribute, false, old);
		if (n instanceof final Element e) {
			tree.sheetTouch(e, !e.tag().equals("style") && !e.tag().equals("link") ? null : e);
		} else if (n.parent() != null && n.parent().tag().equals("style")) {
			// a text change inside a style element changes its sheet
			tree.sheetTouch(n.parent(), n.parent());
		}
	}

	/**
	 * Stores an attribute value with its record, change and reaction.
	 */
	void writeAttribute(final Element e, final String name, final String value) {
		// The old value is read from the put so the mutation record and the reaction see what was
		// replaced (null for a new attribute); the record comes first, then the change notice, and
		// the reaction last.
		final String old = e.attrs().put(name, value);
		attrs.attributeRecord(e, name, old);
		changedNode(e, name, old);
		attrs.attributeReaction(e, name, old, value);
	}

	/**
	 * {@code node.textContent}: null for the document node and doctypes.
	 */
	public String textContent(final Node n) {
		actor.check("Document.textContent");
		// The document node answers null; comments and processing instructions answer their data.
		if (n == node) {
			return null;
		}
		if (n instanceof final Comment c) {
			return c.data();
		}
		if (n instanceof final ProcessingInstruction pi) {
			return pi.data();
		}
		if (n instanceof DocumentType) {
			return null;
		}
		// Anything past the checks above is read as Text or Element; other node kinds would fail
		// the cast.
		return n instanceof final Text t ? t.text() : ((Element) n).textContent();
	}

	/**
	 * {@code CharacterData.replaceData(offset, count, data)}.
	 */
	public void replaceData(final Node n, final int offset, final int count, final String data) {
		final boolean cer = begin();
		try {
			// A null insertion is treated as "", so replaceData with null data deletes.
			replaceData0(n, offset, count, data == null ? "" : data);
		} finally {
			end(cer);
		}
	}

	public void insertData(final Node n, final int offset, final String data) {
		// Inserting is a replace that removes nothing at offset.
		replaceData(n, offset, 0, data);
	}

	public void deleteData(final Node n, final int offset, final int count) {
		// Deleting is a replace with empty data.
		replaceData(n, offset, count, "");
	}

	private void replaceData0(final Node n, final int offset, final int count, final String data) {
		actor.check("Document.replaceData");
		// A node owned by another document is handed to that document, so its version, records and
		// caches are the ones updated.
		final Document d = docOf(n);
		if (d != this) {
			d.replaceData0(n, offset, count, data);
			return;
		}
		final String old = n instanceof final Text t ? t.text()
				: n instanceof final Comment c ? c.data() : n instanceof final ProcessingInstruction pi ? pi.data() : null;
		// Only text, comments and processing instructions carry data; other nodes throw.
		if (old == null) {
			throw new IllegalArgumentException("not character data");
		}
		// offset may equal the length, which appends; anything past it throws IndexSizeError
		// before any change.
		if (offset < 0 || offset > old.length()) {
			throw new DomException("IndexSizeError", "offset " + offset + " is past the end of the data");
		}
		// computed in long so a huge count cannot overflow
		final int end = (int) Math.min((long) offset + Math.max(0, count), old.length());
		// Example: "abcdef", offset 2, count 2, data "XY" gives end 4 and "ab" + "XY" + "ef" =
		// "abXYef".
		final String now = old.substring(0, offset) + data + old.substring(end);
		if (n instanceof final Text t1) {
			t1.setText(now);
			// Map.replace updates only nodes already present, so parsedText never gains entries
			// from script-made text.
			parsedText.replace(t1, now);
		} else if (n instanceof final Comment c1) {
			c1.setData(now);
		} else {
			((ProcessingInstruction) n).setData(now);
		}
		if (mutationSink != null) {
			// The record carries the old data, taken before the write above.
			emit(MutationRecord.characterData(n, old));
		}
		// end - offset is the count actually removed after clamping, not the requested count.
		replacingSteps(n, offset, end - offset, data.length());
		if (n instanceof Text) {
			// Text goes through changedNode so a style element's sheet follows its text; comments
			// and instructions only get the touch.
			changedNode(n);
		} else {
			touch(n);
		}
	}

	/**
	 * {@code Text.splitText(offset)}: the tail moves into a new text node
	 * inserted after {@code t}.
	 */
	public Text splitText(final Text t, final int offset) {
		final boolean cer = begin();
		try {
			// The level is opened before the ownership check, and the call forwarded to another
			// document opens its own as well.
			actor.check("Document.splitText");
			final Document d = docOf(t);
			if (d != this) {
				return d.splitText(t, offset);
			}
			final String data = t.text();
			if (offset < 0 || offset > data.length()) {
				throw new DomException("IndexSizeError", "offset " + offset + " is past the end of the data");
			}
			// Example: "hello" split at 2 makes fresh "llo", and the original is truncated to "he"
			// further down.
			final Text fresh = createTextNode(data.substring(offset));
			final Element parent = t.parent();
			if (parent != null) {
				final int at = parent.indexOf(t);
				// The fresh node goes before the original's next sibling, or is appended when the
				// original was last.
				final Node next = at + 1 < parent.children().size() ? parent.children().get(at + 1) : null;
				insertBefore(parent, fresh, next);
				splittingSteps(t, offset, fresh);
			}
			// Truncation runs last, after insertion and the split steps, so listeners see the tail
			// in both nodes briefly; a detached text node is truncated without any insertion.
			replaceData0(t, offset, data.length() - offset, "");
			return fresh;
		} finally {
			end(cer);
		}
	}

	/**
	 * {@code node.textContent = text}.
	 */
	public void setTextContent(final Node n, final String text) {
		final boolean cer = begin();
		try {
			setTextContent0(n, text);
		} finally {
			end(cer);
		}
	}

	private void setTextContent0(final Node n, final String text) {
		// Forwarded to the owning document like replaceData0, so changes are counted where the
		// node lives.
		actor.check("Document.setTextContent");
		final Document d = docOf(n);
		if (d != this) {
			d.setTextContent0(n, text);
			return;
		}
		final String s = text == null ? "" : text;
		if (n instanceof Text || n instanceof Comment || n instanceof ProcessingInstruction) {
			// For character data the whole value is replaced: Integer.MAX_VALUE is clamped to the
			// length in replaceData0.
			replaceData0(n, 0, Integer.MAX_VALUE, s);
			return;
		}
		// the document node and doctypes ignore the write
		if (n == node || n instanceof DocumentType) {
			return;
		}
		final Element e = (Element) n;
		// Taken before the children go, since connected(e) is checked once and reused for each
		// removed child's disconnection.
		final boolean wasConnected = custom != null && connected(e);
		// A copy of the child list, because removing from e.children() while iterating it would
		// skip nodes.
		final List<Node> removed = new ArrayList<>(e.children());
		Node sheetGone = null;
		for (final Node k : removed) {
			// The first child that holds a sheet source is remembered while the children are still
			// in place, so the sheet can be refreshed after they are gone.
			if (sheetGone == null && tree.holdsSheetSource(k)) {
				sheetGone = k;
			}
		}
		for (final Node k : removed) {
			// removingSteps runs before remove so indexOf still finds the child; since children go
			// first to last, the index is always 0.
			removingSteps(k, e, e.indexOf(k));
			e.remove(k);
			tree.forgetAll(k);
			if (wasConnected) {
				tree.disconnectedAll(k);
			}
		}
		Text added = null;
		// An empty string removes everything and adds no text node.
		if (!s.isEmpty()) {
			added = new Text(s, 0);
			e.append(added);
			tree.adopt(added);
			insertedSteps(e, 0, 1);
		}
		// No record when nothing was removed and nothing added, e.g. an empty string on a
		// childless element; changedKids still runs.
		if (mutationSink != null && (added != null || !removed.isEmpty())) {
			emit(MutationRecord.childList(e, added == null ? List.of() : List.of(added), removed, null, null));
		}
		changedKids(e);
		if (sheetGone != null) {
			tree.sheetTouch(e, sheetGone);
		}
	}

	/**
	 * {@code document.getElementById(id)}: null for a null or empty id.
	 */
	public Element getElementById(final String id) {
		actor.check("Document.getElementById");
		// Null or empty ids never match, even where an element has id="".
		if (id == null || id.isEmpty()) {
			return null;
		}
		return ids.find(id);
	}

	/**
	 * {@code getElementById} scoped to a root: the id registry for the document
	 * node, a tree walk otherwise.
	 */
	public Element getElementById(final Node root, final String id) {
		actor.check("Document.getElementById");
		// A non-element root also yields null.
		if (id == null || id.isEmpty() || !(root instanceof final Element r)) {
			return null;
		}
		if (r == node) {
			return ids.find(id);
		}
		// A one-slot array lets the lambda record the first match; the walk runs on but later
		// matches are ignored.
		final Element[] found = {null};
		r.walk(e -> {
			if (found[0] == null && id.equals(e.attr("id"))) {
				found[0] = e;
			}
		});
		return found[0];
	}

	public Element querySelector(final Node scope, final String selector) {
		actor.check("Document.querySelector");
		// select with first=true may stop early; an empty hit list gives null.
		final List<Element> hits = select(scope, selector, true);
		return hits.isEmpty() ? null : hits.get(0);
	}

	public List<Element> querySelectorAll(final Node scope, final String selector) {
		actor.check("Document.querySelectorAll");
		return select(scope, selector, false);
	}

	/**
	 * Runs a selector query under an element scope; a selector that does not
	 * parse throws {@code SyntaxError}.
	 */
	private List<Element> select(final Node scope, final String selector, final boolean first) {
		// A non-element scope, such as a text node, matches nothing.
		if (!(scope instanceof final Element e)) {
			return List.of();
		}
		try {
			return SourceQuery.select(e, selector, first);
		} catch (final IllegalArgumentException | IndexOutOfBoundsException ex) {
			// A parse failure surfaces as either exception type from the query code and is
			// rethrown as SyntaxError quoting the selector.
			throw new DomException("SyntaxError", "'" + selector + "' is not a valid selector");
		}
	}

	public boolean matches(final Element e, final String selector) {
		actor.check("Document.matches");
		try {
			// closest with false answers about e alone; matching means the result is e itself.
			return SourceQuery.closest(e, selector, false) == e;
		} catch (final IllegalArgumentException | IndexOutOfBoundsException ex) {
			throw new DomException("SyntaxError", "'" + selector + "' is not a valid selector");
		}
	}

	public Element closest(final Element e, final String selector) {
		actor.check("Document.closest");
		try {
			return SourceQuery.closest(e, selector, true);
		} catch (final IllegalArgumentException | IndexOutOfBoundsException ex) {
			throw new DomException("SyntaxError", "'" + selector + "' is not a valid selector");
		}
	}

	public void flushStyle() {
		actor.check("Document.flushStyle");
		if (host != null) {
			host.flushStyle();
		}
	}

	public void flushLayout() {
		actor.check("Document.flushLayout");
		if (host != null) {
			host.flushLayout();
		}
	}

	/**
	 * {@code getBoundingClientRect()}: {@link Rect#EMPTY} when not hosted or
	 * not connected.
	 */
	public Rect getBoundingClientRect(final Element e) {
		// Layout is flushed first, even when no host answers, so the host reads current geometry;
		// a null rect becomes EMPTY.
		flushLayout();
		if (host != null && connected(e)) {
			final Rect r = host.rect(e);
			return r == null ? Rect.EMPTY : r;
		}
		return Rect.EMPTY;
	}

	public Offsets offsets(final Element e) {
		flushLayout();
		if (host != null && connected(e)) {
			// Returns null, not an empty value, when not hosted or detached.
			return host.offsets(e);
		}
		return null;
	}

	public List<Rect> getClientRects(final Element e) {
		flushLayout();
		if (host != null && connected(e)) {
			return host.rects(e);
		}
		return List.of();
	}

	public boolean checkVisibility(final Element e, final boolean opacity, final boolean visibility,
			final boolean autoSkipped) {
		flushLayout();
		// Short-circuits: detached or not hosted reads as not visible.
		return host != null && connected(e) && host.visible(e, opacity, visibility, autoSkipped);
	}

	/**
	 * A document selection: anchor and focus positions.
	 */
	public record Selection(Node anchorNode, int anchorOffset, Node focusNode, int focusOffset) {
		public boolean collapsed() {
			// Compared by identity: both ends on the same node at the same offset.
			return anchorNode == focusNode && anchorOffset == focusOffset;
		}
	}

	/**
	 * A text control's selection.
	 */
	public record TextSelection(int start, int end, String direction) {
	}

	public Selection selection() {
		actor.check("Document.selection");
		// Null without a host; layout is flushed only when a host will answer.
		if (host == null) {
			return null;
		}
		flushLayout();
		return host.selection();
	}

	/**
	 * Sets the document selection, offsets clamped to each node's length; both
	 * ends must be connected.
	 */
	public void setSelection(Selection s) {
		actor.check("Document.setSelection");
		if (host == null) {
			return;
		}
		if (s != null) {
			// Both ends must reach this document; a null selection skips the checks and goes to
			// the host as a clear.
			if (!connected(s.anchorNode()) || !connected(s.focusNode())) {
				throw new IllegalArgumentException("selection outside the document");
			}
			// Offsets are clamped per node: 12 on a node of length 5 becomes 5, and -3 becomes 0.
			s = new Selection(s.anchorNode(), clampTo(s.anchorNode(), s.anchorOffset()), s.focusNode(),
					clampTo(s.focusNode(), s.focusOffset()));
		}
		flushLayout();
		host.selection(s);
	}

	public CustomHighlights customHighlights() {
		return customHighlights;
	}

	public void customHighlights(final CustomHighlights highlights) {
		actor.check("Document.customHighlights");
		customHighlights = highlights;
	}

	public void highlightsChanged() {
		actor.check("Document.highlightsChanged");
		if (host != null) {
			host.highlightsChanged();
		}
	}

	private static int clampTo(final Node n, final int offset) {
		return Math.max(0, Math.min(offset, Editing.length(n)));
	}

	public TextSelection textSelection(final Element control) {
		actor.check("Document.textSelection");
		if (host == null) {
			return null;
		}
		flushLayout();
		return host.textSelection(control);
	}

	/**
	 * Sets a text control's selection; an unknown direction reads
	 * {@code "none"}.
	 */
	public void setTextSelection(final Element control, final int start, final int end, final String direction) {
		actor.check("Document.setTextSelection");
		if (host == null) {
			return;
		}
		flushLayout();
		// Any direction other than "forward" or "backward", including null, is stored as "none".
		final String d = !"forward".equals(direction) && !"backward".equals(direction) ? "none" : direction;
		// Negative positions are floored at 0; start is not reordered against end.
		host.textSelection(control, new TextSelection(Math.max(0, start), Math.max(0, end), d));
	}

	public List<Rect> textRects(final Text t, final int start, final int end) {
		flushLayout();
		// A text node counts as connected through its parent, so a detached one gets no rects.
		if (host != null && t.parent() != null && connected(t.parent())) {
			return host.textRects(t, start, end);
		}
		return List.of();
	}

	/**
	 * {@code document.elementsFromPoint(x, y)}: hits retargeted out of shadow
	 * trees, deduplicated, with the root element last.
	 */
	public List<Element> elementsFromPoint(final double x, final double y) {
		flushLayout();
		if (host == null) {
			return List.of();
		}
		// A null list from the host means no hits.
		final List<Element> raw = host.elementsAt(x, y);
		if (raw == null) {
			return List.of();
		}
		// Insertion order is hit order, and adding an element that is already present leaves it
		// where it first appeared.
		final LinkedHashSet<Element> out = new LinkedHashSet<>();
		for (final Element e : raw) {
			Element at = e;
			// Each hit is replaced by its shadow host, repeatedly, until it lies in a tree with no
			// host, so a hit two shadow levels deep reports the outermost host.
			for (Element h = EventPaths.rootOf(at).shadowHost(); h != null; h = EventPaths.rootOf(at).shadowHost()) {
				at = h;
			}
			if (connected(at)) {
				out.add(at);
			}
		}
		// The root element is added at the end of the list.
		final Element root = root();
		if (root != null) {
			out.add(root);
		}
		return new ArrayList<>(out);
	}

	public Element elementFromPoint(final double x, final double y) {
		final List<Element> all = elementsFromPoint(x, y);
		// The first element of the list, or null when there is none.
		return all.isEmpty() ? null : all.get(0);
	}

	public void readback(final Readback readback) {
		actor.check("Document.readback");
		this.readback = readback;
	}

	/**
	 * The rendered text of an element, null without a readback.
	 */
	public String renderedText(final Element e) {
		actor.check("Document.renderedText");
		// Without a readback there is nothing to read rendered text from; style is flushed before
		// reading.
		if (readback == null) {
			return null;
		}
		flushStyle();
		return RenderedText.of(readback, e);
	}

	public MediaQueryList matchMedia(final String query) {
		actor.check("Document.matchMedia");
		// The readback is passed as it stands, null included, and the list is built on each call.
		return new MediaQueryList(this, readback, query);
	}

	public String sheetSource(final Element owner) {
		actor.check("Document.sheetSource");
		// Uses page directly, so these sheet calls assume a page-backed document.
		return page.sheetSource(owner);
	}

	public void editSheet(final Element owner, final String css) {
		editSheet(owner, () -> css);
	}

	public void editSheet(final Element owner, final Supplier<String> css) {
		actor.check("Document.editSheet");
		// After the page edits the sheet, the owner is touched so dependents refresh.
		page.editSheet(owner, css);
		tree.sheetTouch(owner, owner);
	}

	public boolean sheetEditStands(final Element owner, final Supplier<String> css) {
		actor.check("Document.sheetEditStands");
		return page.sheetEditStands(owner, css);
	}

	/**
	 * {@code CSS.registerProperty}: an invalid definition throws
	 * {@link IllegalArgumentException}, a second registration of a name
	 * {@link IllegalStateException}.
	 */
	public void registerProperty(final String name, final String syntax, final boolean inherits,
			final String initialValue) {
		actor.check("Document.registerProperty");
		// Syntax.problem returns a message for an invalid definition and null for a valid one; the
		// page reports a duplicate name by returning false.
		final String problem = Syntax.problem(name, syntax, initialValue);
		if (problem != null) {
			throw new IllegalArgumentException(problem);
		}
		if (!page.registerProperty(name, new StyleSheet.Registration(syntax, inherits, initialValue))) {
			throw new IllegalStateException(name + " is registered already");
		}
		if (host != null) {
			// Styles are re-evaluated only after a successful registration.
			host.sheetsChanged();
		}
	}

	public void adoptedSheets(final List<AdoptedSheet> sheets) {
		actor.check("Document.adoptedSheets");
		page.adoptedSheets(sheets);
		if (host != null) {
			host.sheetsChanged();
		}
	}

	public void adoptedSheets(final Element shadowRoot, final List<AdoptedSheet> sheets) {
		actor.check("Document.adoptedSheets");
		// A shadow root's sheets notify only for its connected host.
		page.adoptedSheets(shadowRoot, sheets);
		final Element owner = shadowRoot.shadowHost();
		if (host != null && owner != null && connected(owner)) {
			host.sheetsChanged(owner);
		}
	}

	public ViewportMetrics viewport() {
		actor.check("Document.viewport");
		flushLayout();
		// Layout is flushed first so the metrics are current; null without a readback.
		return readback == null ? null : readback.viewport();
	}

	/**
	 * {@code document.scrollingElement}: the body in quirks mode, the root
	 * element otherwise.
	 */
	public Element scrollingElement() {
		actor.check("Document.scrollingElement");
		// In quirks mode the body scrolls the page; otherwise the root element does.
		return mode() == DocumentMode.QUIRKS ? body() : root();
	}

	public ScrollMetrics scrollMetrics(final Element e) {
		flushLayout();
		if (host != null && connected(e)) {
			// The second argument tells the host the element stands for the viewport.
			return host.scrollMetrics(e, e == scrollingElement());
		}
		return null;
	}

	public void scrollTo(final Element e, final double x, final double y, final boolean smooth) {
		scrollElement(e, x, y, smooth, false);
	}

	// the scrolling element scrolls the viewport (a null target)
	private void scrollElement(final Element e, final double x, final double y, final boolean smooth,
			final boolean relative) {
		flushLayout();
		if (host != null && connected(e)) {
			// Scrolling the scrolling element is passed on as a null target, which the host reads
			// as the viewport.
			final Element target = e == scrollingElement() ? null : e;
			if (relative) {
				host.scrollBy(target, x, y, smooth);
			} else {
				host.scrollTo(target, x, y, smooth);
			}
			return;
		}
	}

	public void scrollViewport(final double x, final double y, final boolean smooth) {
		scrollViewport(x, y, smooth, false);
	}

	private void scrollViewport(final double x, final double y, final boolean smooth, final boolean relative) {
		// Layout is flushed before scrolling so the host works on current geometry.
		actor.check("Document.scrollViewport");
		flushLayout();
		if (host == null) {
			return;
		}
		if (relative) {
			host.scrollBy(null, x, y, smooth);
		} else {
			host.scrollTo(null, x, y, smooth);
		}
	}

	/**
	 * Scrolls an element, or the viewport for a null element, by a delta from
	 * its current position.
	 */
	public void scrollBy(final Element e, final double dx, final double dy, final boolean smooth) {
		if (e == null) {
			// A null element means the viewport: the current scroll position plus the delta is
			// passed on with the relative flag set.
			final ViewportMetrics v = viewport();
			if (v != null) {
				scrollViewport(v.scrollX() + dx, v.scrollY() + dy, smooth, true);
			}
			return;
		}
		// Null metrics, when not hosted or detached, mean no scroll.
		final ScrollMetrics m = scrollMetrics(e);
		if (m != null) {
			scrollElement(e, m.scrollLeft() + dx, m.scrollTop() + dy, smooth, true);
		}
	}

	/**
	 * {@code scrollIntoView}: block defaults to {@code "start"}, inline to
	 * {@code "nearest"}.
	 */
	public void scrollIntoView(final Element e, final String block, final String inline, final boolean smooth) {
		flushLayout();
		if (host != null && connected(e)) {
			// Null block reads as "start" and null inline as "nearest".
			host.scrollIntoView(e, block == null ? "start" : block, inline == null ? "nearest" : inline, smooth);
			return;
		}
	}

	private final List<MediaQueryList> watched = new ArrayList<>();
	private Runnable unhook;

	/**
	 * Watches a media query list; the first watch hooks into the readback's
	 * environment changes.
	 */
	void watch(final MediaQueryList q) {
		// Adding the same list twice is ignored, so one unwatch always removes it.
		if (watched.contains(q)) {
			return;
		}
		watched.add(q);
		if (unhook == null && readback != null) {
			// One hook serves all lists; an environment change is routed through rendering when it
			// is hosted, otherwise every list is re-evaluated at once.
			unhook = readback.onEnvironment(() -> {
				if (rendering.hosted()) {
					rendering.mediaChanged();
				} else {
					reevaluateMedia();
				}
			});
		}
	}

	void reevaluateMedia() {
		// Iterates a copy, so a list that unwatches itself during reevaluate does not break the
		// loop.
		for (final MediaQueryList w : List.copyOf(watched)) {
			w.reevaluate();
		}
	}

	/**
	 * Stops watching a media query list; the last one unhooks.
	 */
	void unwatch(final MediaQueryList q) {
		watched.remove(q);
		// The hook is released when the last list goes, and cleared so the next watch hooks again.
		if (watched.isEmpty() && unhook != null) {
			unhook.run();
			unhook = null;
		}
	}

	private final Rendering rendering = new Rendering(this);
	private ViewTransitionPort viewTransitions;

	void checkThread(final String site) {
		actor.check(site);
	}

	public void frames(final FrameGeometry geometry, final Runnable wake) {
		actor.check("Document.frames");
		rendering.page(geometry, wake);
	}

	public void viewTransitions(final ViewTransitionPort port) {
		actor.check("Document.viewTransitions");
		viewTransitions = port;
	}

	public ViewTransitionPort viewTransitions() {
		return viewTransitions;
	}

	public void renderingSteps(final RenderingHost host) {
		actor.check("Document.renderingSteps");
		rendering.host(host);
	}

	public RenderingHost renderingHost() {
		return rendering.host();
	}

	public void requestFrame() {
		actor.check("Document.requestFrame");
		rendering.requestFrame();
	}

	private final ElementEffects effects = new ElementEffects(this);
	private final CssRuns cssRuns = new CssRuns(this);

	public ElementEffects effects() {
		return effects;
	}

	public CssRuns cssRuns() {
		return cssRuns;
	}

	void effectsChanged(final Element target, final String pseudo) {
		if (host != null) {
			// Animation changes reach the host and always mark rendering as needing an update.
			host.effectsChanged(target, pseudo);
		}
		rendering.animationsChanged();
	}

	public void clock(final LongSupplier clock) {
		rendering.clock(clock);
	}

	public long clockNanos() {
		return rendering.clockNanos();
	}

	public void cssEventsQueued() {
		rendering.cssEventsQueued();
	}

	public void animationsDue(final long clockNanos) {
		actor.check("Document.animationsDue");
		rendering.animationsDue(clockNanos);
	}

	public long animationsDue() {
		return rendering.animationsDue();
	}

	public ResizeObserver resizeObserver() {
		actor.check("Document.resizeObserver");
		return rendering.resizeObserver();
	}

	public IntersectionObserver intersectionObserver(final IntersectionObserver.Options options) {
		actor.check("Document.intersectionObserver");
		return rendering.intersectionObserver(options);
	}

	public void scrolled(final Node target) {
		actor.check("Document.scrolled");
		rendering.scrolled(target);
	}

	public boolean wantsFrame() {
		return rendering.wants();
	}

	public void updateTheRendering(final double now, final Runnable animations) {
		actor.check("Document.updateTheRendering");
		rendering.update(now, animations);
	}

	public void geometryChanged() {
		rendering.geometryChanged();
	}

	public void lazyLoad(final Element target, final Runnable resume) {
		actor.check("Document.lazyLoad");
		rendering.lazyLoad(target, resume);
	}

	public void lazyCancel(final Element target) {
		actor.check("Document.lazyCancel");
		rendering.lazyCancel(target);
	}

	public boolean lazyPending() {
		return rendering.lazyPending();
	}

	public void viewportResized() {
		rendering.resized();
	}

	public ComputedStyle computedStyle(final Element e, final String pseudo) {
		actor.check("Document.computedStyle");
		return new ComputedStyle(this, readback, e, pseudo);
	}

	public Node cloneNode(final Node n, final boolean deep) {
		// Cloning, parsing and serialization are carried out by the markup helper.
		return markup.cloneNode(n, deep);
	}

	public Element templateContent(final Element template) {
		return markup.templateContent(template);
	}

	public List<Node> parseFragment(final Element context, final String html) {
		return markup.parseFragment(context, html);
	}

	public String serialize(final Node n, final boolean outer) {
		return markup.serialize(n, outer);
	}

	public String getHTML(final Element el, final boolean serializableShadowRoots, final List<Element> shadowRoots) {
		return markup.getHTML(el, serializableShadowRoots, shadowRoots);
	}

	public void setHtmlUnsafe(final Element el, final String html, final boolean runScripts) {
		markup.setHtmlUnsafe(el, html, runScripts);
	}

	public void insertHtmlUnsafe(final Node el, final MarkupPlace place, final String html, final boolean runScripts) {
		markup.insertHtmlUnsafe(el, place, html, runScripts);
	}

	public void setInnerHTML(final Element el, final String html) {
		markup.setInnerHTML(el, html);
	}

	public void setOuterHTML(final Element el, final String html) {
		markup.setOuterHTML(el, html);
	}

	public void insertAdjacentHTML(final Element el, final String position, final String html) {
		markup.insertAdjacentHTML(el, position, html);
	}

	/**
	 * The options of {@code attachShadow}.
	 */
	public record ShadowInit(String mode, boolean delegatesFocus, String slotAssignment, boolean clonable,
			boolean serializable) {
		public ShadowInit(final String mode) {
			// The one-argument form defaults to no focus delegation, named slot assignment, not
			// clonable and not serializable.
			this(mode, false, "named", false, false);
		}
	}

	public Element attachShadow(final Element hostElement, final ShadowInit init) {
		return shadow.attachShadow(hostElement, init);
	}

	/**
	 * Builds an owned shadow root and attaches it to the host element.
	 */
	Element attach(final Element hostElement, final boolean closed, final boolean delegatesFocus,
			final boolean manual, final boolean clonable, final boolean serializable) {
		// The root is set up like a created element (plain, document mode, owner) before being
		// attached, and its options and declarative flag are set after attachment.
		final Element root = new Element("#shadow-root", Map.of(), 0);
		root.markPlain();
		root.adoptMode(mode());
		root.owner(this);
		hostElement.attachShadow(root, closed);
		root.shadowOptions(delegatesFocus, manual, clonable, serializable);
		root.declarative(false);
		return root;
	}

	/**
	 * {@code element.shadowRoot}: null for closed and embedded roots.
	 */
	public Element shadowRoot(final Element hostElement) {
		final Element r = hostElement.shadowRoot();
		// Closed roots and embedded ones are hidden from this getter though the element keeps
		// them.
		return r != null && !r.closedShadow() && !EventPaths.embedded(r) ? r : null;
	}

	public static boolean isShadowRoot(final Node n) {
		return n instanceof Element e && e.isShadowRoot();
	}

	public List<Node> assignedNodes(final Element slot, final boolean flatten) {
		return shadow.assignedNodes(slot, flatten);
	}

	public List<Element> assignedElements(final Element slot, final boolean flatten) {
		return shadow.assignedElements(slot, flatten);
	}

	public Element assignedSlot(final Node n) {
		return shadow.assignedSlot(n);
	}

	public void assign(final Element slot, final List<? extends Node> nodes) {
		shadow.assign(slot, nodes);
	}

	public void slotChanges(final Consumer<Element> signal) {
		actor.check("Document.slotChanges");
		// Installing a signal turns on slot tracking in touch; null turns it off.
		slotSignal = signal;
	}

	public void customElements(final CustomElements hook) {
		actor.check("Document.customElements");
		custom = hook;
	}

	public void observeAttributes(final String localName, final Set<String> attributes) {
		actor.check("Document.observeAttributes");
		// Set.copyOf takes an unmodifiable snapshot, so the caller's set can change afterwards
		// without affecting this element name.
		observed.put(localName, Set.copyOf(attributes));
	}

	public void disableShadow(final String localName) {
		actor.check("Document.disableShadow");
		shadowDisabled.add(localName);
	}

	/**
	 * Marks a custom element defined, once.
	 */
	public void markDefined(final Element e) {
		actor.check("Document.markDefined");
		// A second call returns early, so the :defined change is announced once.
		if (e.defined()) {
			return;
		}
		e.defined(true);
		// ":defined" is passed in the attribute slot of the change, so the host restyles the
		// element.
		changedNode(e, ":defined");
	}

	/**
	 * The HTML elements with the given local name, shadow trees included, in
	 * shadow-including tree order.
	 */
	public List<Element> upgradeCandidates(final String localName) {
		actor.check("Document.upgradeCandidates");
		final List<Element> out = new ArrayList<>();
		// Matches HTML-namespace elements only, in the same order the walk below visits.
		shadowIncluding(node, e -> {
			if (e.tag().equals(localName) && e.namespace().equals("html")) {
				out.add(e);
			}
		});
		return out;
	}

	/**
	 * Visits every element in shadow-including tree order: an element, then its
	 * shadow tree, then its children.
	 */
	static void shadowIncluding(final Node n, final Consumer<Element> visit) {
		// Example: a host H with shadow child S and light child L is visited H, S, L, so shadow
		// contents come before light children.
		if (n instanceof final Element e) {
			visit.accept(e);
			if (e.shadowRoot() != null) {
				for (final Node k : e.shadowRoot().children()) {
					shadowIncluding(k, visit);
				}
			}
			for (final Node k : e.children()) {
				shadowIncluding(k, visit);
			}
			return;
		}
	}

	/**
	 * Opens a reactions level and returns whether the caller must close it:
	 * inside a script level the reactions wait for that level instead.
	 */
	boolean begin() {
		// Inside a script level nothing is pushed and false is returned, so the reactions land in
		// the script level and run at its pop.
		if (reactions.peek() instanceof ScriptQueue) {
			return false;
		}
		reactions.push(new ArrayList<>(0));
		return true;
	}

	/**
	 * Closes the level {@link #begin} opened when {@code pushed}, running its
	 * reactions in order; once the stack is empty, the slots are compared.
	 */
	void end(final boolean pushed) {
		// Only a caller that pushed pops; the reactions run in the order queued.
		if (pushed) {
			for (final Runnable r : reactions.pop()) {
				r.run();
			}
		}
		// Slots are compared only at the outermost close, so nested operations signal once.
		if (reactions.isEmpty()) {
			processSlots();
		}
	}

	/**
	 * A script level on the reactions stack.
	 */
	private static final class ScriptQueue extends ArrayList<Runnable> {
	}

	/**
	 * Opens a script level, called at an execution context's entry.
	 */
	public void ceReactionsPush() {
		actor.check("Document.ceReactionsPush");
		// Each push must be matched by ceReactionsPop, which pops whatever level is on top.
		reactions.push(new ScriptQueue());
	}

	/**
	 * Closes the top level and runs its reactions, called at the context's
	 * exit.
	 */
	public void ceReactionsPop() {
		actor.check("Document.ceReactionsPop");
		// Like end, but always pops; reactions run first, then slots once the stack is empty.
		for (final Runnable r : reactions.pop()) {
			r.run();
		}
		if (reactions.isEmpty()) {
			processSlots();
		}
	}

	/**
	 * Enqueues a custom element reaction for {@code e}.
	 */
	public void enqueueReaction(final Element e, final Runnable reaction) {
		actor.check("Document.enqueueReaction");
		// Script-queued reactions share the same error handling and level rules as internal ones.
		react(e, reaction);
	}

	/**
	 * Queues a reaction on {@code e} with this document's custom-element hook.
	 */
	void react(final Element e, final Runnable call) {
		react(custom, e, call);
	}

	/**
	 * Queues a reaction on the current level, or runs it at once when no level
	 * is open; a reaction's runtime exception goes to the hook.
	 */
	void react(final CustomElements hook, final Element e, final Runnable call) {
		// A failing reaction is reported to the hook and does not stop the reactions queued after
		// it.
		final Runnable safe = () -> {
			try {
				call.run();
			} catch (final RuntimeException ex) {
				hook.reactionError(e, ex);
			}
		};
		// With no level open the reaction runs at once; otherwise it joins the top level.
		if (reactions.isEmpty()) {
			safe.run();
		} else {
			reactions.peek().add(safe);
		}
	}

	/**
	 * A secondary document without a page, sharing its creator's actor and
	 * reactions stack.
	 */
	Document(final Document creator, final boolean html, final String type) {
		// A secondary document has no page, no version history and its own #document node, which
		// it owns directly.
		this.page = null;
		this.actor = creator.actor;
		// Sharing the stack means a write on this document inside a creator's level queues there
		// and runs when that level closes.
		this.reactions = creator.reactions;
		this.htmlDoc = html;
		this.contentType = type;
		this.node = new Element("#document", Map.of(), 1);
		this.node.owner(this);
	}

	/**
	 * Whether this document has no page.
	 */
	public boolean isInert() {
		// Inert means page-less; the page-based operations cannot serve such a document.
		return page == null;
	}

	public boolean isHtmlDocument() {
		return htmlDoc;
	}

	public String contentType() {
		return contentType;
	}

	/**
	 * {@code createHTMLDocument(title)}: {@code html > head [> title], body};
	 * a null title adds no title element.
	 */
	public Document createHTMLDocument(final String title) {
		actor.check("Document.createHTMLDocument");
		// The new document builds html > head, then an optional title, then body, so body always
		// follows head.
		final Document d = new Document(this, true, "text/html");
		final Element html = d.plain("html");
		final Element head = d.plain("head");
		d.node.append(html);
		html.append(head);
		if (title != null) {
			final Element t = d.plain("title");
			final Text text = new Text(title, 0);
			// The title text is built directly, so its owner is set by hand.
			text.owner(d);
			t.append(text);
			head.append(t);
		}
		html.append(d.plain("body"));
		return d;
	}

	private Element plain(final String tag) {
		// Same setup as createElement0 without name checks or custom-element reactions.
		final Element e = new Element(tag, Map.of(), 0);
		e.markPlain();
		e.adoptMode(mode());
		e.owner(this);
		return e;
	}

	/**
	 * {@code createDocument(namespace, qualifiedName)}: the content type follows
	 * the namespace, and a non-empty qualified name appends one element.
	 */
	public Document createDocument(final String namespace, final String qualifiedName) {
		actor.check("Document.createDocument");
		// An empty namespace counts as none. XHTML gives application/xhtml+xml, SVG image/svg+xml,
		// and anything else application/xml.
		final String ns = namespace == null || namespace.isEmpty() ? null : namespace;
		final String type = "http://www.w3.org/1999/xhtml".equals(ns) ? "application/xhtml+xml"
				: "http://www.w3.org/2000/svg".equals(ns) ? "image/svg+xml" : "application/xml";
		final Document d = new Document(this, false, type);
		final String q = qualifiedName == null ? "" : qualifiedName;
		if (!q.isEmpty()) {
			// The element comes from createElementNS0 of the new document, so it is owned there
			// and uses that document's mode.
			d.node.append(d.createElementNS0(ns, q));
		}
		return d;
	}

	/**
	 * {@code parseFromString(string, type)}: parses into a fresh document; an
	 * XML parse with errors yields a lone {@code parsererror} element.
	 */
	public Document parseFromString(final String src, final String type) {
		actor.check("Document.parseFromString");
		// Only exactly "text/html" parses as HTML; any other type is passed to the parser as XML.
		final boolean html = type.equals("text/html");
		final var errors = new ArrayList<String>();
		final Element root = HtmlParser.parse(src, errors, html ? null : type, true);
		final Document d = new Document(this, html, type);
		// An XML parse with any error discards the tree and shows only the first error in a
		// parsererror element.
		if (!html && !errors.isEmpty()) {
			final Element pe = d.createElementNS0("http://www.mozilla.org/newlayout/xml/parsererror.xml",
					"parsererror");
			final Text msg = new Text("XML Parsing Error: " + errors.get(0), 0);
			msg.owner(d);
			pe.append(msg);
			d.node.append(pe);
			return d;
		}
		// move the parsed nodes over to the new document
		for (final Node k : new ArrayList<>(root.children())) {
			d.node.append(k);
			d.tree.adopt(k);
		}
		return d;
	}

	/**
	 * The document holding template contents, created on first use; a template
	 * contents document is its own.
	 */
	Document templateDocument() {
		// A template contents document is its own template document, so nested templates never
		// create another level.
		if (this.templateDoc) {
			return this;
		}
		// Built lazily, HTML, and linked back so treeSteps can fall back to this document's.
		if (templates == null) {
			templates = new Document(this, true, "text/html");
			templates.templateDoc = true;
			templates.templateOwner = this;
		}
		return templates;
	}

	/**
	 * The document a node belongs to: its owner, or this document when it has
	 * none.
	 */
	Document docOf(final Node n) {
		// Nodes without an owner are treated as this document's, which is how touch and emit route
		// them.
		final Document d = n.owner();
		return d != null ? d : this;
	}

	/**
	 * {@code adoptNode(node)}: documents and shadow roots are refused.
	 */
	public Node adoptNode(final Node n) {
		final boolean cer = begin();
		try {
			actor.check("Document.adoptNode");
			// Document nodes and attached shadow roots are refused before any change.
			if (n instanceof final Element e && e.tag().equals("#document")) {
				throw new DomException("NotSupportedError", "a document cannot be adopted");
			}
			if (n instanceof final Element root && root.shadowHost() != null) {
				throw new DomException("HierarchyRequestError", "a shadow root cannot be adopted");
			}
			// A node with a parent is first removed from it, with the second argument true, then
			// adopted.
			if (n.parent() != null) {
				tree.remove(n, true);
			}
			tree.adopt(n);
			return n;
		} finally {
			end(cer);
		}
	}

	/**
	 * {@code importNode(node, deep)}: a clone into this document; documents and
	 * shadow roots are refused.
	 */
	public Node importNode(final Node n, final boolean deep) {
		final boolean cer = begin();
		try {
			actor.check("Document.importNode");
			// Same refusals as adoptNode, both with NotSupportedError here; the source node itself
			// is not changed.
			if (n instanceof final Element e && e.tag().equals("#document")) {
				throw new DomException("NotSupportedError", "a document cannot be imported");
			}
			if (n instanceof final Element root && root.shadowHost() != null) {
				throw new DomException("NotSupportedError", "a shadow root cannot be imported");
			}
			return markup.cloneOf(n, deep);
		} finally {
			end(cer);
		}
	}

	/**
	 * {@code createElementNS(namespace, qualifiedName)}: the name's case is
	 * kept.
	 */
	public Element createElementNS(final String namespace, final String qualifiedName) {
		final boolean cer = begin();
		try {
			return createElementNS0(namespace, qualifiedName);
		} finally {
			end(cer);
		}
	}

	private Element createElementNS0(final String namespace, final String qualifiedName) {
		actor.check("Document.createElementNS");
		// Names.extract validates the name and splits prefix, local name and namespace.
		final Names.Qualified q = Names.extract(namespace, qualifiedName);
		final Element e = new Element(q.local(), Map.of(), 0);
		e.setNamespace(Names.kind(q.namespace()));
		// a null namespace reads as ""; an HTML kind with a different URI keeps
		// that URI
		if (q.namespace() == null) {
			// A null namespace is stored as ""; an HTML-kind namespace given under a URI other
			// than the HTML one keeps that URI.
			e.setNamespaceUri("");
		} else if (e.namespace().equals("html") && !Names.isHtmlUri(q.namespace())) {
			e.setNamespaceUri(q.namespace());
		}
		e.setPrefix(q.prefix());
		e.markPlain();
		e.adoptMode(mode());
		e.owner(this);
		// Custom created reactions are queued the same way createElement0 queues them.
		if (custom != null && e.customName()) {
			react(e, () -> custom.created(e, true));
		}
		return e;
	}

	/**
	 * {@code node.namespaceURI}.
	 */
	public String namespaceURI(final Node n) {
		return Lookups.namespaceURI(n);
	}

	/**
	 * {@code Element.getAttributeNames()}, in stored order.
	 */
	public List<String> attributeNames(final Element e) {
		// A copy in the attribute map's key order, so later changes do not alter the returned
		// list.
		return new ArrayList<>(e.attrs().keySet());
	}

	public String attributeNamespace(final Element e, final String qualified) {
		return e.attrNamespace(qualified);
	}

	/**
	 * The prefix of a namespaced attribute's qualified name, or null.
	 */
	public String attributePrefix(final Element e, final String qualified) {
		final int c = qualified.indexOf(':');
		// Only a namespaced attribute has a prefix, and a leading colon does not count:
		// "xlink:href" gives "xlink", ":x" gives null.
		return e.attrNamespace(qualified) != null && c > 0 ? qualified.substring(0, c) : null;
	}

	public String attributeLocalName(final Element e, final String qualified) {
		return DocumentAttributes.localOf(qualified, e.attrNamespace(qualified));
	}

	/**
	 * {@code getAttributeNS(namespace, local)}: null when absent.
	 */
	public String getAttributeNS(final Element e, final String namespace, final String local) {
		actor.check("Document.getAttributeNS");
		// The key found may be the attribute's original qualified name, so the value is read by
		// that key.
		final String key = attrs.findAttribute(e, namespace, local);
		return key == null ? null : e.attr(key);
	}

	public boolean hasAttributeNS(final Element e, final String namespace, final String local) {
		actor.check("Document.hasAttributeNS");
		return attrs.findAttribute(e, namespace, local) != null;
	}

	/**
	 * {@code setAttributeNS}: an existing attribute with the same namespace and
	 * local name keeps its key; a new one is stored under the qualified name.
	 */
	public void setAttributeNS(final Element e, final String namespace, final String qualifiedName,
			final String value) {
		final boolean cer = begin();
		try {
			actor.check("Document.setAttributeNS");
			final Document d = docOf(e);
			if (d != this) {
				d.setAttributeNS(e, namespace, qualifiedName, value);
				return;
			}
			// An existing attribute with the same namespace and local name keeps its stored key
			// even if the new prefix differs.
			final Names.Qualified q = Names.extract(namespace, qualifiedName);
			final String found = attrs.findAttribute(e, q.namespace(), q.local());
			final String key = found != null ? found : qualifiedName;
			final String old = e.attrs().put(key, value);
			// The namespace is recorded only for a new key; an existing key keeps the namespace it
			// has.
			if (found == null) {
				e.attrNamespace(key, q.namespace());
			}
			attrs.attributeRecord(e, key, old);
			changedNode(e, key, old);
			// The reaction gets the local name, while the record and change notice use the stored
			// key.
			attrs.attributeReaction(e, q.local(), old, value);
		} finally {
			end(cer);
		}
	}

	/**
	 * {@code removeAttributeNS}: a miss is silent.
	 */
	public void removeAttributeNS(final Element e, final String namespace, final String local) {
		final boolean cer = begin();
		try {
			actor.check("Document.removeAttributeNS");
			final Document d = docOf(e);
			if (d != this) {
				d.removeAttributeNS(e, namespace, local);
				return;
			}
			// A missing attribute changes nothing and emits no record.
			final String key = attrs.findAttribute(e, namespace, local);
			if (key != null) {
				attrs.removeKey(e, key);
			}
		} finally {
			end(cer);
		}
	}

	/**
	 * {@code getElementsByTagName(qualifiedName)}.
	 */
	public LiveCollection getElementsByTagName(final Node root, final String qualifiedName) {
		actor.check("Document.getElementsByTagName");
		// HTML matching follows the root's document, not this one.
		return Lookups.byTagName(root, qualifiedName, docOf(root).htmlDoc);
	}

	/**
	 * {@code getElementsByTagNameNS(namespace, local)}.
	 */
	public LiveCollection getElementsByTagNameNS(final Node root, final String namespace, final String local) {
		actor.check("Document.getElementsByTagNameNS");
		return Lookups.byTagNameNS(root, namespace, local);
	}

	/**
	 * {@code getElementsByClassName(names)}, matched in quirks fashion for a
	 * quirks root or document.
	 */
	public LiveCollection getElementsByClassName(final Node root, final String classNames) {
		actor.check("Document.getElementsByClassName");
		// Quirks applies when the root element is quirks or its document's mode is quirks.
		final boolean quirks = root instanceof final Element r && r.quirks()
				|| docOf(root).mode() == DocumentMode.QUIRKS;
		return Lookups.byClassName(root, classNames, quirks);
	}

	/**
	 * {@code getElementsByName(name)}: HTML elements whose {@code name}
	 * attribute equals the name exactly.
	 */
	public LiveCollection getElementsByName(final String name) {
		actor.check("Document.getElementsByName");
		// Null matches only elements whose name attribute is "".
		final String n = name == null ? "" : name;
		return new LiveCollection(node, false, e -> e.namespace().equals("html") && n.equals(e.attr("name")));
	}

	/**
	 * HTML elements with the given local name.
	 */
	public LiveCollection htmlElements(final String localName) {
		actor.check("Document.htmlElements");
		// Rooted at the #document node, so only connected elements are listed.
		return new LiveCollection(node, false,
				e -> e.namespace().equals("html") && e.tag().equals(localName));
	}

	/**
	 * {@code document.links}: HTML a and area elements with an {@code href}.
	 */
	public LiveCollection links() {
		actor.check("Document.links");
		// Only HTML a and area elements with href count; an empty href still counts.
		return new LiveCollection(node, false, e -> e.namespace().equals("html")
				&& (e.tag().equals("a") || e.tag().equals("area")) && e.has("href"));
	}

	/**
	 * {@code document.all}: every element.
	 */
	public LiveCollection allElements() {
		actor.check("Document.allElements");
		return new LiveCollection(node, false, e -> true);
	}

	/**
	 * The {@code document.all} named lookup: elements whose {@code id} matches,
	 * or whose {@code name} matches among the {@link #isAllNamed} set.
	 */
	public LiveCollection allNamed(final String name) {
		actor.check("Document.allNamed");
		// By precedence, an id match counts for any element, while a name match counts only for
		// elements in the isAllNamed set.
		return new LiveCollection(node, false,
				e -> name.equals(e.attr("id")) || Lookups.allNamed(e) && name.equals(e.attr("name")));
	}

	/**
	 * Whether the element's {@code name} counts in {@code document.all}'s named
	 * lookup.
	 */
	public static boolean isAllNamed(final Element e) {
		return Lookups.allNamed(e);
	}

	/**
	 * The live {@code children} collection: the parent's element children.
	 */
	public LiveCollection children(final Node parent) {
		actor.check("Document.children");
		// Rooted at the given parent, with the true flag this class passes nowhere else.
		return new LiveCollection(parent, true, e -> true);
	}

	public int childElementCount(final Node n) {
		return Lookups.childElementCount(n);
	}

	public Element firstElementChild(final Node n) {
		return Lookups.firstElementChild(n);
	}

	public Element lastElementChild(final Node n) {
		return Lookups.lastElementChild(n);
	}

	public Element previousElementSibling(final Node n) {
		return Lookups.previousElementSibling(n);
	}

	public Element nextElementSibling(final Node n) {
		return Lookups.nextElementSibling(n);
	}

	/**
	 * Sets the mutation record sink ({@code null} unhooks).
	 */
	public void mutations(final Consumer<MutationRecord> sink) {
		actor.check("Document.mutations");
		// Null stops record building across all mutation paths.
		mutationSink = sink;
	}

	public Consumer<MutationRecord> mutations() {
		return mutationSink;
	}

	/**
	 * The data version.
	 */
	public long version() {
		return version;
	}

	/**
	 * Sends a record to the sink of its target's document.
	 */
	void emit(final MutationRecord r) {
		// Sent to the sink of the target's document, which may be another document's.
		final Document d = docOf(r.target());
		if (d.mutationSink != null) {
			d.mutationSink.accept(r);
		}
	}

	/**
	 * The sibling before {@code n}, {@code null} when detached or first.
	 */
	static Node previousSibling(final Node n) {
		final Element p = n.parent();
		if (p == null) {
			return null;
		}
		final int i = p.indexOf(n);
		// i > 0 also rules out a node its parent cannot find.
		return i > 0 ? p.children().get(i - 1) : null;
	}

	static Node lastChild(final Element e) {
		// Null for an element without children.
		return e.children().isEmpty() ? null : e.children().get(e.children().size() - 1);
	}

	/**
	 * The inline-style surface over the {@code style} attribute.
	 */
	public InlineStyle style(final Element el) {
		actor.check("Document.style");
		// A new wrapper over the element's style attribute on each call.
		return new InlineStyle(this, el);
	}

	/* --- form controls ------------------- */

	/**
	 * A form control's {@code value}.
	 */
	public String value(final Element e) {
		actor.check("Document.value");
		// The host is passed through as is, null included.
		return FormControls.value(host, e);
	}

	public void setValue(final Element e, final String v) {
		actor.check("Document.setValue");
		FormControls.setValue(this, host, e, v);
	}

	/**
	 * {@code defaultValue}: a textarea's text content, otherwise the
	 * {@code value} attribute ("" when absent).
	 */
	public String defaultValue(final Element e) {
		actor.check("Document.defaultValue");
		// A textarea's default value is its text content; other controls use the value attribute,
		// "" when absent.
		if (e.tag().equals("textarea")) {
			return e.textContent();
		}
		return e.attr("value") == null ? "" : e.attr("value");
	}

	/**
	 * {@code defaultValue = v}: a textarea's text content, otherwise the
	 * {@code value} attribute.
	 */
	public void setDefaultValue(final Element e, final String v) {
		actor.check("Document.setDefaultValue");
		// Goes through setTextContent and setAttribute, so records, reactions and touches follow.
		if (e.tag().equals("textarea")) {
			setTextContent(e, v);
		} else {
			setAttribute(e, "value", v == null ? "" : v);
		}
	}

	/**
	 * {@code checked}: the host's state, the attribute when not hosted.
	 */
	public boolean checked(final Element e) {
		actor.check("Document.checked");
		// Not hosted, the attribute's presence is the answer.
		return host != null ? host.checked(e) : e.has("checked");
	}

	public void setChecked(final Element e, final boolean on) {
		actor.check("Document.setChecked");
		// Only checkable controls change, and only when hosted.
		if (host != null && FormControls.isCheck(e)) {
			host.checked(e, on);
		}
	}

	/**
	 * {@code defaultChecked}: the attribute's presence.
	 */
	public boolean defaultChecked(final Element e) {
		return e.has("checked");
	}

	/**
	 * {@code defaultChecked = on}: sets or removes the attribute.
	 */
	public void setDefaultChecked(final Element e, final boolean on) {
		// Setting writes an empty value; clearing removes the attribute.
		if (on) {
			setAttribute(e, "checked", "");
		} else {
			removeAttribute(e, "checked");
		}
	}

	/**
	 * {@code disabled}: the attribute's presence.
	 */
	public boolean disabled(final Element e) {
		actor.check("Document.disabled");
		// Only the attribute counts here.
		return e.has("disabled");
	}

	/**
	 * {@code disabled = on}: sets or removes the attribute.
	 */
	public void setDisabled(final Element e, final boolean on) {
		actor.check("Document.setDisabled");
		if (on) {
			setAttribute(e, "disabled", "");
		} else {
			removeAttribute(e, "disabled");
		}
	}

	/**
	 * {@code selectedIndex}: -1 when not hosted.
	 */
	public int selectedIndex(final Element select) {
		actor.check("Document.selectedIndex");
		// -1, no selection, when not hosted.
		return host == null ? -1 : host.selectedIndex(select);
	}

	public void setSelectedIndex(final Element select, final int index) {
		actor.check("Document.setSelectedIndex");
		if (host != null) {
			host.selectedIndex(select, index);
		}
	}

	/**
	 * {@code selected}: the host's state, the attribute when not hosted.
	 */
	public boolean selected(final Element option) {
		actor.check("Document.selected");
		// Hosted state wins; otherwise the selected attribute's presence.
		return host != null ? host.selected(option) : option.has("selected");
	}

	/**
	 * {@code selected = on}, applied by the host.
	 */
	public void setSelected(final Element option, final boolean on) {
		actor.check("Document.setSelected");
		if (host != null) {
			host.selected(option, on);
		}
	}

	/**
	 * {@code defaultSelected}: the attribute's presence.
	 */
	public boolean defaultSelected(final Element option) {
		return option.has("selected");
	}

	/**
	 * A select's options.
	 */
	public List<Element> options(final Element select) {
		// The list comes from FormControls.
		return FormControls.options(select);
	}

}
