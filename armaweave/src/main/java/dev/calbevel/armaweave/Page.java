/*
 * Parses HTML into an element tree, expands includes, embeds framed documents, normalizes the tree
 * to an html root with head and body, and derives the stylesheet and declared font faces from it.
 * Source carries the document's address, profile, headers and load routing, and every resource
 * load it makes tries a handed response first, then the request handler (reported to a Watch),
 * then the profile. The public parse entry points all lead to one private parse that checks the
 * limits, builds the tree and fills in a new Page. A growing page is instead built around a
 * streamed tree and updated by repeated grew calls. Sheet, parts, base, linked, load errors,
 * pending sheets and fonts are always re-derived together through SheetReading, by grew, by
 * restyle or by the first parse.
 */
package dev.calbevel.armaweave;

import dev.calbevel.armaweave.css.Charsets;
import dev.calbevel.armaweave.css.CssWords;
import dev.calbevel.armaweave.css.StyleSheet;
import dev.calbevel.armaweave.dom.AdoptedSheet;
import dev.calbevel.armaweave.dom.Document;
import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.PartitionKey;
import dev.calbevel.armaweave.embed.Profile;
import dev.calbevel.armaweave.embed.RequestHandler;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.ScriptEnvironment;
import dev.calbevel.armaweave.embed.WebSocketLoader;
import dev.calbevel.armaweave.font.DeclaredFace;
import dev.calbevel.armaweave.font.FontFace;
import dev.calbevel.armaweave.html.DocumentEncoding;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.HtmlParser;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.html.ParseSession;
import dev.calbevel.armaweave.html.Text;
import dev.calbevel.armaweave.image.Svg;
import dev.calbevel.armaweave.load.Integrity;
import dev.calbevel.armaweave.load.Urls;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

/**
 * A parsed document and the style rules it declares.
 */
public final class Page {
	/**
	 * Observes one page's resource loading. {@link #asking} runs before each request is routed;
	 * {@link #answered} runs when the answer completes, with the response or the failure.
	 */
	public interface Watch {
		/**
		 * Runs on the calling thread before the handler or profile is consulted; a response handed
		 * to the source skips it, so that request gets no asking call.
		 */
		void asking(ResourceRequest request);

		/**
		 * Registered with whenComplete, so it runs on the thread that completes the answer, or at
		 * once when the answer is already done; the caller gets the original future, so its
		 * outcome does not depend on this call.
		 */
		void answered(ResourceRequest request, ResourceResponse response, Throwable failure);
	}

	/**
	 * Where a document came from: the {@link #url} it was served from, the {@link #profile} it loads through
	 * and the {@link #headers} it was served with, plus the optional request handler, partition, view id,
	 * handed response and encoding that follow it through its transformations.
	 */
	public record Source(
			String url,
			Profile profile,
			Map<String, String> headers,
			RequestHandler requests,
			PartitionKey partition,
			int viewId,
			Handed handed,
			String encoding) {
		/** No origin: about:blank under an offline profile. */
		public static final Source NONE = new Source("about:blank", Profile.offline(), Map.of());

		/**
		 * A null header map becomes empty and any other is copied immutably; a missing partition
		 * is derived from the url passed as both arguments, which is how served() gets a fresh
		 * partition.
		 */
		public Source {
			Objects.requireNonNull(url, "url");
			Objects.requireNonNull(profile, "profile");
			headers = headers == null ? Map.of() : Map.copyOf(headers);
			partition = partition == null ? PartitionKey.of(url, url) : partition;
		}

		/** The standard source: address, profile and headers. */
		public Source(String url, Profile profile, Map<String, String> headers) {
			// Leaves handler, partition, view id, handed response and encoding unset; the compact
			// constructor then derives the partition.
			this(url, profile, headers, null, null, 0, null, null);
		}

		public static Source of(Profile profile, String url) {
			return new Source(url, profile, Map.of());
		}

		/** A source under an offline profile. */
		public static Source of(String url) {
			return new Source(url, Profile.offline(), Map.of());
		}

		/** The same document served from a different address with new headers, as after a redirect; the partition is derived anew. */
		public Source served(String finalUrl, Map<String, String> served) {
			// Passing null for the partition makes the compact constructor derive it from
			// finalUrl; the handed response and encoding are kept, and the handed response still
			// matches only the address it was created for.
			return new Source(finalUrl, profile, served, requests, null, viewId, handed, encoding);
		}

		/** This source holding a response already fetched for its own address, handed to the first matching request. */
		public Source handing(ResourceResponse response) {
			// The handed response is keyed by this source's current url without its fragment, so
			// only a request for that address can take it.
			return new Source(url, profile, headers, requests, partition, viewId, new Handed(url, response), encoding);
		}

		/** This source under a request handler and view id: the resources it loads ask that handler first. */
		public Source viewed(RequestHandler handler, int view) {
			// Every request loaded through the returned source is stamped with this view id by
			// from(partition, viewId).
			return new Source(url, profile, headers, handler, partition, view, handed, encoding);
		}

		/** This source with the name of its document encoding. */
		public Source encoded(String name) {
			return new Source(url, profile, headers, requests, partition, viewId, handed, name);
		}

		/** Resolve a (possibly relative) href against the document's address; null when unresolvable. */
		public String resolve(String ref) {
			return Urls.resolve(url, ref);
		}

		/** Resolve an image reference against the document's address; null, empty, {@code #fragment} and unresolvable references are kept as given. */
		public String picture(String name) {
			// A fragment such as "#icon" or an empty value comes back unchanged; anything else
			// goes through Urls.resolve against the document's url, and a null resolution falls
			// back to the reference as written.
			if (name == null || name.isEmpty() || name.charAt(0) == '#')
				return name;
			String to = resolve(name);

			return to == null ? name : to;
		}

		/** The stylesheet base URL: the address when it has a scheme, empty otherwise. */
		public String cssBase() {
			// The url itself is never null, so the result is never null either.
			return Urls.scheme(url) != null ? url : "";
		}

		/** A GET request for a reference of this document: resolved when possible, initiated by the document under its partition and view. */
		public ResourceRequest request(String ref, ResourceRequest.Destination destination) {
			String to = resolve(ref);
			// An unresolvable reference is kept as written, so a later fetch can report it by its
			// own text; the document url is passed as the initiator.
			return ResourceRequest.get(to == null ? ref : to, destination, url).from(partition, viewId);
		}

		/** Fetch a resource the document asked for, whole and integrity-checked. Images go through the profile's shared {@link ImageStore}. */
		public CompletableFuture<ResourceResponse> fetch(ResourceRequest request) {
			// A url without a scheme is answered at once with an INVALID_ADDRESS error and is
			// never routed, so neither the handler nor the profile sees it.
			if (Urls.scheme(request.url()) == null)
				return CompletableFuture.completedFuture(ResourceResponse.error(request.url(), LoadError.INVALID_ADDRESS,
						"Not an address relative to " + url));
			// Restamps the request with this document's partition and view, even one built
			// elsewhere; images hand loadWhole to the shared store as its loader, so they take the
			// same handed, handler and profile path.
			ResourceRequest mine = request.from(partition, viewId);
			if (mine.destination() == ResourceRequest.Destination.IMAGE)
				return ImageStore.of(profile).fetch(mine, this::loadWhole);

			return loadWhole(mine);
		}

		/**
		 * Like {@link #fetch}, but the response is neither buffered whole nor integrity-checked. Failures land in
		 * the result rather than throwing.
		 */
		public CompletableFuture<ResourceResponse> open(ResourceRequest request) {
			// Same scheme check as fetch, then the plain load path without loadWhole's buffering
			// or Integrity.verify.
			if (Urls.scheme(request.url()) == null)
				return CompletableFuture.completedFuture(ResourceResponse.error(request.url(), LoadError.INVALID_ADDRESS,
						"Not an address relative to " + url));

			return load(request.from(partition, viewId));
		}

		/** Open a web socket through the profile, under this document's partition and view. */
		public WebSocketLoader.Channel openWebSocket(WebSocketLoader.Request request, WebSocketLoader.Events events) {
			return profile.webSockets().open(request.from(partition, viewId), events);
		}

		/** Load, buffer the body whole, and verify its integrity. */
		private CompletableFuture<ResourceResponse> loadWhole(ResourceRequest request) {
			// The body is buffered whole before Integrity.verify sees it, and verification gets
			// both the original request and the buffered response.
			return load(request).thenCompose(ResourceResponse::whole).thenApply(r -> Integrity.verify(request, r));
		}

		/** The one load path everything here shares: a handed response first, then the request handler (watched when it is a {@link Watch}), then the profile. */
		private CompletableFuture<ResourceResponse> load(ResourceRequest request) {
			// take consumes the handed response, so only the first matching request gets it and
			// later ones fall through to the handler or profile.
			ResourceResponse own = handed == null ? null : handed.take(request);
			if (own != null)
				return CompletableFuture.completedFuture(own);
			// The watch is consulted only when the request handler itself implements Watch.
			if (requests instanceof Watch w) {
				w.asking(request);
				// Returns answer and not the stage whenComplete creates, so an exception thrown by
				// answered never reaches the caller.
				CompletableFuture<ResourceResponse> answer = route(request);
				answer.whenComplete((r, e) -> w.answered(request, r, e));

				return answer;
			}

			return route(request);
		}

		/** The request handler's answer when it gives one, else the profile's; a throwing handler answers with an error response. */
		private CompletableFuture<ResourceResponse> route(ResourceRequest request) {
			// A handler may decline by returning null, which falls through to the profile; a
			// RuntimeException from onResource becomes an error response rather than a failed
			// future, while a future the handler later fails is returned as it is.
			RequestHandler h = requests;
			if (h != null) {
				try {
					CompletableFuture<ResourceResponse> answer = h.onResource(request);
					if (answer != null)
						return answer;
				} catch (RuntimeException e) {
					return CompletableFuture.completedFuture(
							ResourceResponse.error(request.url(), "The request handler failed: " + e));
				}
			}

			return profile.load(request);
		}

		/** Fetch synchronously; failures come back as an error response. */
		public ResourceResponse get(ResourceRequest request) {
			try {
				// join wraps failures in CompletionException; the cause, when present, is
				// unwrapped and its toString becomes the error text.
				return fetch(request).join();
			} catch (CompletionException | CancellationException e) {
				Throwable why = e.getCause() != null ? e.getCause() : e;

				return ResourceResponse.error(request.url(), String.valueOf(why));
			}
		}

		/** Fetch synchronously and return the bytes, or throw with the failure. */
		public byte[] bytes(String ref, ResourceRequest.Destination destination) throws IOException {
			ResourceResponse r = get(request(ref, destination));
			// An error response becomes a checked IOException carrying the failure text.
			if (!r.ok())
				throw new IOException(r.failure());

			return r.bytes();
		}
	}

	/**
	 * A response already fetched for the document's own address, held until a matching request takes it.
	 */
	public static final class Handed implements AutoCloseable {
		/**
		 * Stored without its fragment, so requests that differ only in fragment still match.
		 */
		private final String url;
		/**
		 * getAndSet(null) makes take and close one-shot even across threads, so the response is
		 * handed out or closed at most once.
		 */
		private final AtomicReference<ResourceResponse> response;

		Handed(String url, ResourceResponse response) {
			this.url = Urls.withoutFragment(url);
			this.response = new AtomicReference<>(response);
		}

		/** The held response when the request is a GET for an image, audio or video at this address and it has not been taken yet; otherwise null. */
		public ResourceResponse take(ResourceRequest request) {
			ResourceRequest.Destination d = request.destination();
			// Only GET requests with an image, audio or video destination qualify; a request for
			// the same address with any other destination is never served from here.
			if ((d != ResourceRequest.Destination.IMAGE && d != ResourceRequest.Destination.AUDIO
					&& d != ResourceRequest.Destination.VIDEO)
					|| !request.method().equals("GET")
					|| !url.equals(Urls.withoutFragment(request.url())))
				return null;

			return response.getAndSet(null);
		}

		@Override
		public void close() {
			// Closes the response only when no request took it; a taken response is not closed
			// here.
			ResourceResponse r = response.getAndSet(null);
			if (r != null)
				r.close();
		}
	}


	/**
	 * A served document as text, decoded by {@link DocumentEncoding}.
	 */
	public static String documentText(ResourceResponse response, Locale locale) {
		// Decodes with no parent charset as fallback.
		return decodeDocument(response, null, locale).text();
	}

	public static String documentText(ResourceResponse response) {
		return documentText(response, Locale.getDefault());
	}

	/**
	 * Just the sniffed encoding of a served document, without decoding it.
	 */
	public static Charset sniffDocument(ResourceResponse response, Charset parent, Locale locale) {
		try {
			// Only the sniffed charset is used; an IOException from reading the body is rethrown
			// unchecked, so callers handle no checked exception.
			return DocumentEncoding.sniff(response.bytes(), response.charset(), parent, locale).charset();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * A served document as text together with the charset that decoded it.
	 */
	public static DocumentEncoding.Decoded decodeDocument(ResourceResponse response, Charset parent, Locale locale) {
		try {
			// parent is the fallback handed to DocumentEncoding; embedDocuments passes the host's
			// encoding for same-origin frames and null otherwise.
			return DocumentEncoding.decode(response.bytes(), response.charset(), parent, locale);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Page limits bounding the parse; {@link ViewException} says which was hit.
	 */
	public record Limits(int maxChars, int maxDepth, int maxElements, int maxRules) {
		/**
		 * Extra characters {@code <include>}s may read beyond the page's own text when {@link #maxChars()}
		 * is unbounded.
		 */
		public static final long INCLUDE_CHARS = 1L << 24;

		/**
		 * Every limit is Integer.MAX_VALUE, which expandIncludes treats as an unbounded character
		 * count.
		 */
		public static final Limits DEFAULT = new Limits(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
		/**
		 * Caps the text at 64 * 1024 = 65536 characters, nesting depth at 32, elements at 2000 and
		 * rules at 500.
		 */
		public static final Limits REMOTE = new Limits(64 * 1024, 32, 2000, 500);
	}

	/** Faces declared by the sheet's @font-face rules. */
	private final List<DeclaredFace> declared = new ArrayList<>();

	/** A key for the page's content: the hash of its markup when parsed. */
	public String key() {
		// A page built by of() carries the key it was given; parse and growing set it to the hex
		// form of the markup's String.hashCode.
		return key;
	}

	/**
	 * The faces the stylesheet declared.
	 */
	public synchronized List<DeclaredFace> declaredFaces() {
		// Copied under the page monitor, the same one loadFonts holds while it refills the list,
		// so a reader never sees a half-built list.
		return List.copyOf(declared);
	}

	/** The declared faces that load. */
	public List<FontFace> fonts() {
		// Faces whose load returns null are skipped, so the result can be shorter than
		// declaredFaces.
		List<FontFace> out = new ArrayList<>();
		for (DeclaredFace d : declaredFaces()) {
			FontFace f = d.load();
			if (f != null) {
				out.add(f);
			}
		}

		return out;
	}

	private final Element root;

	/**
	 * Not final because grew and restyle reassign it on every derivation.
	 */
	private StyleSheet sheet;
	private List<String> linked;

	/**
	 * @param root   the root element
	 * @param sheet  the style rules
	 * @param linked stylesheet links that could not be read
	 */
	private Page(Element root, StyleSheet sheet, List<String> linked) {
		this.root = root;
		this.sheet = sheet;
		this.linked = linked;
	}

	public Element root() {
		return root;
	}

	private String key = "";
	/** Parser diagnostics for this document. */
	private List<String> htmlErrors = List.of();
	/** Diagnostics for linked-stylesheet loads. */
	private List<String> loadErrors = List.of();
	/** A live page: {@link #document} serves a {@link Document} for it. */
	private boolean live;
	/**
	 * Created lazily by document() for a live page and kept from then on.
	 */
	private Document document;

	public StyleSheet sheet() {
		return sheet;
	}

	/** Diagnostics: the sheet's and the loads', plus parser errors or, without those, SVG elements that are not drawn. */
	public List<String> diagnostics() {
		// When parser errors exist the SVG scan is skipped, and each parser message is prefixed
		// with "HTML: ".
		if (!htmlErrors.isEmpty()) {
			List<String> all = new ArrayList<>(sheet.diagnostics());
			all.addAll(loadErrors);
			for (String e : htmlErrors) {
				all.add("HTML: " + e);
			}

			return all;
		}

		// A TreeSet sorts the unknown names and drops duplicates, so the summary lists each name
		// once, in order.
		Set<String> unknown = new TreeSet<>();
		root.walk(el -> {
			if (el.tag().equals("svg")) {
				Svg.unknown(el, unknown);
			}
		});

		// With nothing to add, the sheet's diagnostics are returned as the sheet gives them,
		// without a copy.
		if (unknown.isEmpty() && loadErrors.isEmpty()) {
			return sheet.diagnostics();
		}

		List<String> all = new ArrayList<>(sheet.diagnostics());
		all.addAll(loadErrors);
		if (!unknown.isEmpty()) {
			all.add("SVG elements not drawn: " + String.join(", ", unknown));
		}

		return all;
	}

	/** Stylesheet links that could not be read. */
	public List<String> linked() {
		return linked;
	}

	/**
	 * Build a page around an already-built tree and sheet, with no source.
	 */
	public static Page of(Element root, StyleSheet sheet, String key) {
		// The linked list starts empty and mutable; source stays Source.NONE and limits stay
		// DEFAULT.
		Page page = new Page(root, sheet, new ArrayList<>());
		page.key = key;

		return page;
	}

	public static Page parse(String html) {
		return parse(html, Source.NONE, Limits.DEFAULT);
	}

	public static Page parse(String html, Source source) {
		return parse(html, source, Limits.DEFAULT);
	}

	public static Page parse(String html, Source source, Limits limits) {
		// Not plain, not live, and frame documents embedded in the tree.
		return parse(html, source, limits, false, false, false);
	}

	/** Parse with every element marked plain and no {@code <include>} expansion. */
	public static Page parsePlain(String html) {
		return parsePlain(html, Source.NONE, Limits.DEFAULT);
	}

	public static Page parsePlain(String html, Source source) {
		return parsePlain(html, source, Limits.DEFAULT);
	}

	public static Page parsePlain(String html, Source source, Limits limits) {
		// plain=true also turns off include expansion, because parse expands includes only for
		// non-plain pages.
		return parse(html, source, limits, true, false, false);
	}

	/** Parse for a view: frame documents are not embedded here, the page hosts them instead. */
	public static Page parseForView(String html, Source source, Limits limits, boolean plain) {
		// viewFrames=true skips embedding; the frames are marked after parsing instead.
		return parse(html, source, limits, plain, false, true);
	}

	/** A live, plain parse whose {@link #document} is available. */
	public static Page parseLive(String html, Source source, Limits limits) {
		// live is set only after parse returns, so document() works from then on; the parser
		// itself also receives live=true.
		Page page = parse(html, source, limits, true, true, false);
		page.live = true;

		return page;
	}

	/**
	 * A live page over a tree that grows as markup streams in; {@code sheetArrival} runs when streamed
	 * stylesheet loads arrive.
	 *
	 * @param errors the parser's diagnostics list, kept by reference
	 */
	public static Page growing(Element root, String html, Source source, Limits limits, List<String> errors, Runnable sheetArrival) {
		// Starts from the user-agent sheet until grew derives the real one; sheetArrival is
		// registered on the cache's loads before that first derivation.
		Page page = new Page(root, UserAgent.sheet(), new ArrayList<>());
		if (sheetArrival != null) {
			page.styleCache.loads().async(sheetArrival);
		}
		page.key = Integer.toHexString(html.hashCode());
		page.source = source;
		// Kept by reference, so errors the parser adds later show up in diagnostics without
		// copying.
		page.htmlErrors = errors;
		page.live = true;
		page.markup = html;
		page.limits = limits;

		// styleCount starts at -1, so this first call always derives styles even though the stream
		// has not ended.
		page.grew(false);

		return page;
	}

	// State a growing page re-derives its styles from.
	private String markup = "", contentType;

	public Page contentType(String type) {
		contentType = type;
		return this;
	}

	public String contentType() {
		return contentType;
	}

	private Limits limits = Limits.DEFAULT;
	/**
	 * parse replaces it with the cache used for the first derivation, so later derivations reuse
	 * that cache.
	 */
	private StyleCache styleCache = new StyleCache();
	/**
	 * Edits, registrations and adopted sheets live here and are passed to every re-derivation; the
	 * first derivation in parse gets null instead.
	 */
	private final SheetEdits sheetEdits = new SheetEdits();
	/**
	 * -1 means no derivation yet, so any real count differs from it.
	 */
	private int styleCount = -1;
	private boolean embedded, framesHosted, hasFrames, scripting;

	/**
	 * Let this page host its frame documents: they are no longer embedded when the stream ends, and the
	 * frames in the tree are marked.
	 */
	public void hostsFrames() {
		// Setting embedded stops grew from embedding frame documents when the stream ends.
		embedded = true;
		framesHosted = true;
		// Starts from the root's parent when it has one, so nodes beside the html element are
		// scanned too.
		hasFrames = markFrames(root.parent() != null ? root.parent() : root);
	}

	public boolean framesHosted() {
		return framesHosted;
	}

	public boolean hasFrames() {
		return hasFrames;
	}

	/**
	 * Mark the frame documents in {@code el}'s subtree {@linkplain Element#framed framed}, shadow roots
	 * included; true when any was found.
	 */
	private static boolean markFrames(Element el) {
		boolean any = false;
		for (Node n : el.children()) {
			if (n instanceof Element child) {
				if (framesDocument(child)) {
					child.framed(true);
					any = true;
				}
				any |= markFrames(child);
			}
		}

		// The shadow root is scanned only when present; && binds tighter than ||, so a frame found
		// among the children still counts.
		return el.shadowRoot() != null && markFrames(el.shadowRoot()) || any;
	}

	/**
	 * Whether an element frames a document: an iframe always, an {@code <object>}/{@code <embed>} when its
	 * type or address names HTML and its type is not an image.
	 */
	public static boolean framesDocument(Element el) {
		String tag = el.tag();
		if (tag.equals("iframe")) {
			return true;
		}

		if (!tag.equals("object") && !tag.equals("embed")) {
			return false;
		}

		// An object names its document in data and an embed in src; a missing or blank address
		// never frames.
		String src = el.attr(tag.equals("object") ? "data" : "src");
		if (src == null || src.isBlank()) {
			return false;
		}

		String type = el.attr("type") == null ? "" : el.attr("type").toLowerCase(Locale.ROOT);
		// An image type wins over the address: type=image/svg+xml with src=page.html is not a
		// frame.
		if (type.startsWith("image/")) {
			return false;
		}

		if (type.equals("text/html") || type.equals("application/xhtml+xml")) {
			return true;
		}

		// Case-insensitive prefix test over the first 14 characters, the length of
		// "data:text/html".
		if (src.regionMatches(true, 0, "data:text/html", 0, 14)) {
			return true;
		}

		// Falls back to the extension after cutting query and fragment: "Doc.HTML?x=1#top" becomes
		// "doc.html" and matches, as do htm, xhtml, xhtm and xht.
		return src.replaceAll("[?#].*", "").toLowerCase(Locale.ROOT).matches(".*\\.(x?html?|xht)");
	}

	/**
	 * Update a growing page: mark it plain, embed frame documents once the stream has ended, set the
	 * language, and re-derive the styles when the stream ended or the number of style and link elements
	 * changed. False when nothing was re-derived.
	 */
	public boolean grew(boolean ended) {
		// Starts from the root's parent when it has one, so marking and embedding also reach
		// content outside the html element.
		Element top = root.parent() != null ? root.parent() : root;

		// Repeated on every call because streamed markup adds elements that are not yet marked;
		// elements already plain are marked again.
		literal(top);

		// Embedding happens once, after the stream ends, and only if hostsFrames has not taken it
		// over.
		if (ended && !embedded) {
			embedded = true;
			// Frame loads go straight into sheetLoads, next to the sheet loads.
			embedDocuments(top, source, limits, 0, sheetLoads, new Parent(source.url(), source.encoding()));
		}
		if (framesHosted) {
			hasFrames = markFrames(top);
		}

		if (ended) {
			// The language is settled only at the end, when every meta element has arrived.
			language(top, root, source.headers().get("content-language"));
		}

		// An array lets the lambda increment the count; link elements count whatever their rel.
		int[] count = {0};
		root.walk(e -> {
			if (e.tag().equals("style") || e.tag().equals("link")) {
				count[0]++;
			}
		});

		// With two style elements last time and two now, this returns false without re-deriving; a
		// third one arriving, or ended=true, re-derives.
		if (!ended && count[0] == styleCount) {
			return false;
		}
		styleCount = count[0];

		// Same assignments as in restyle: sheet, parts, base, linked, errors, loads and pending
		// all come from one derivation and are replaced together.
		Styles styles = styles(root, markup, source, limits, scripting, styleCache, sheetEdits);
		sheet = styles.sheet;
		sheetParts = styles.parts;
		sheetBase = styles.base;
		linked = styles.linked;
		loadErrors = styles.loadErrors;
		// putAll merges, so outcomes for elements no longer in the tree are not removed.
		sheetLoads.putAll(styles.loads);
		pendingSheets = styles.pending;
		// Fonts are declared again from the new sheet; a rule seen before gets its face back from
		// declaredByRule.
		loadFonts(source, limits);

		return true;
	}

	/**
	 * Switch scripting on or off and restyle.
	 */
	public void scripting(boolean on) {
		// Stored before restyle so that the derivation reads the new value.
		scripting = on;

		restyle();
	}

	/** The per-source sheets of the last style derivation. */
	private List<StyleSheet> sheetParts = List.of();
	/** The base sheet of the last style derivation. */
	private StyleSheet sheetBase;

	public List<StyleSheet> sheetParts()  {
		return sheetParts;
	}

	public StyleSheet sheetBase() {
		return sheetBase;
	}

	/**
	 * The current source text of the sheet {@code owner} holds, edits included.
	 */
	public String sheetSource(Element owner) {
		// Only a style element passes its text; for any other owner, such as a link, the edit
		// store gets null.
		return sheetEdits.source(owner, owner.tag().equals("style") ? owner.textContent() : null);
	}

	/**
	 * Record an edit of the sheet {@code owner} holds.
	 */
	public void editSheet(Element owner, Supplier<String> css) {
		sheetEdits.edit(owner, owner.tag().equals("style") ? owner.textContent() : null, css);
	}

	/** Whether the edit made through {@code css} still stands for {@code owner}. */
	public boolean sheetEditStands(Element owner, Supplier<String> css) {
		return sheetEdits.stands(owner, owner.tag().equals("style") ? owner.textContent() : null, css);
	}

	/** Register a custom property. */
	public boolean registerProperty(String name, StyleSheet.Registration registration) {
		// The registration goes into the shared edit store and is read at the next derivation;
		// nothing is restyled here.
		return sheetEdits.register(name, registration);
	}

	/** Set the document's adopted sheets. */
	public void adoptedSheets(java.util.List<AdoptedSheet> sheets) {
		// Takes effect at the next restyle or grew; nothing is re-derived here.
		sheetEdits.adopted(sheets);
	}

	/** Set a shadow root's adopted sheets. */
	public void adoptedSheets(Element shadowRoot, java.util.List<AdoptedSheet> sheets) {
		sheetEdits.inRoots().set(shadowRoot, sheets);
	}

	public boolean hasAdoptedSheets(Element shadowRoot) {
		return !sheetEdits.inRoots().of(shadowRoot).isEmpty();
	}

	/**
	 * Re-derive the styles from the tree as it stands now.
	 */
	public void restyle() {
		// Unlike grew, always re-derives and never touches frames, plain marking or language.
		Styles styles = styles(root, markup, source, limits, scripting, styleCache, sheetEdits);
		sheet = styles.sheet;
		sheetParts = styles.parts;
		sheetBase = styles.base;
		linked = styles.linked;
		loadErrors = styles.loadErrors;
		sheetLoads.putAll(styles.loads);
		pendingSheets = styles.pending;
		loadFonts(source, limits);
	}

	/**
	 * One derivation's outputs: loads maps each element to its address and outcome, parts holds
	 * the per-source sheets, pending lists the sheets still loading.
	 */
	record Styles(StyleSheet sheet, List<String> linked, List<String> loadErrors, Map<Element, String[]> loads,
			List<StyleSheet> parts, StyleSheet base, List<PendingSheet> pending) {}

	private static Styles styles(Element root, String html, Source source, Limits limits, boolean scripting, StyleCache cache, SheetEdits edits) {
		return SheetReading.read(root, html, source, limits, scripting, cache, edits);
	}


	/** Load outcomes per element: the address and {@code load} or {@code error}. */
	private final Map<Element, String[]> sheetLoads = Collections.synchronizedMap(new IdentityHashMap<>());

	public Map<Element, String[]> sheetLoads() {
		// Iterating a Collections.synchronizedMap requires holding its lock, which the copy
		// constructor does while it iterates.
		synchronized (sheetLoads) {
			// A copy, not a view.
			return new IdentityHashMap<>(sheetLoads);
		}
	}

	/**
	 * Starts with Source.NONE and default limits; loadFonts calls use with the page's own source
	 * and limits before any face is declared.
	 */
	private final FaceReader faceReader = new FaceReader(Source.NONE, Limits.DEFAULT);

	/** The reader that declares this page's faces. */
	public FaceReader faceReader() {
		return faceReader;
	}

	/** Declared faces kept per rule across re-derivations. */
	private final Map<StyleSheet.FontFaceRule, DeclaredFace> declaredByRule = new java.util.concurrent.ConcurrentHashMap<>();

	/**
	 * Synchronized like declaredFaces: the list is cleared and refilled under the same monitor.
	 */
	private synchronized void loadFonts(Source source, Limits limits) {
		declared.clear();
		faceReader.use(source, limits);
		for (StyleSheet.FontFaceRule rule : sheet.fontFaces()) {
			// computeIfAbsent keeps one DeclaredFace per rule across derivations, so a rule seen
			// before keeps the face already declared for it.
			declared.add(declaredByRule.computeIfAbsent(rule, faceReader::declare));
		}
	}

	static boolean mediaBlocks(String media) {
		return ParseSession.blocksByMedia(media);
	}

	/** A {@code <link rel=preload as=style>}. */
	static boolean preloadsStyle(Element link) {
		String rel = link.attr("rel");
		String as = link.attr("as");

		// Both attributes are required; as is trimmed and compared ignoring case, while rel is
		// searched token by token, so rel="Preload next" with as=" STYLE " qualifies.
		return rel != null && as != null
				&& as.trim().equalsIgnoreCase("style")
				&& hasToken(rel, "preload");
	}

	/** Whether a whitespace-separated list holds a token, ignoring case. */
	static boolean hasToken(String list, String token) {
		int n = list.length();
		int i = 0;
		// Each pass skips whitespace, then takes one run of non-whitespace as a token; for "a
		// Preload" and "preload", "a" fails on length and "Preload" matches ignoring case.
		while (i < n) {
			for ( ;
				 i < n && Character.isWhitespace(list.charAt(i));
				 i++) {

		}
			int start = i;
			for ( ;
				 i < n && !Character.isWhitespace(list.charAt(i));
				 i++) {

		}
			if (i - start == token.length() && list.regionMatches(true, start, token, 0, token.length())) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Does a rel value name a stylesheet? Case-insensitive, and never an alternate one.
	 */
	static boolean stylesheetLink(String rel) {
		if (rel == null) {
			return false;
		}
		boolean sheet = false;
		// Splits on HTML whitespace, and "alternate" anywhere rejects the value: "stylesheet
		// alternate" gives false, "STYLESHEET" gives true.
		for (String token : CssWords.splitRuns(rel.trim(), " \t\n\f\r")) {
			if (token.equalsIgnoreCase("alternate")) {
				return false;
			}
			sheet |= token.equalsIgnoreCase("stylesheet");
		}

		return sheet;
	}

	/** Tags moved into the head when they come before any content. */
	private static final Set<String> HEAD_TAGS = Set.of("title", "meta", "link", "style", "base", "script");

	/**
	 * Return an html root with head and body: a lone SVG element from XML is returned as is; without a body
	 * or frameset, head tags before any content go into an existing or new head, blank text before content
	 * is dropped, and everything else moves into a new body after the head.
	 */
	static Element withHeadAndBody(Element doc) {
		// Looks for an html element among the direct children first, then anywhere below, unless
		// the node is a #document.
		Element root = (Element) doc.children().stream()
				.filter(child -> child instanceof Element element && element.tag().equals("html"))
				.findFirst()
				.orElse(null);
		if (root == null && !doc.tag().equals("#document")) {
			root = doc.find("html");
		}
		// A single element child that is an svg from XML in the svg namespace is returned alone,
		// with no html, head or body.
		if (root == null
				&& doc.children().stream().filter(child -> child instanceof Element).count() == 1
				&& doc.children().stream().anyMatch(child -> child instanceof Element element
						&& element.tag().equals("svg") && element.namespace().equals("svg") && element.fromXml())) {
			return (Element) doc.children().stream().filter(child -> child instanceof Element).findFirst().get();
		}
		if (root == null) {
			root = new Element("html", Map.of(), 1);
			for (Node node : new java.util.ArrayList<>(doc.children())) {
				root.append(node);
			}
		}

		java.util.List<Node> kids = new java.util.ArrayList<>(root.children());
		// Only a root with neither body nor frameset is rebuilt; one that has either is returned
		// as it is.
		if (root.find("body") == null && root.find("frameset") == null) {
			Element head = null;
			Element body = new Element("body", Map.of(), 1);
			boolean content = false;
			java.util.List<Node> out = new java.util.ArrayList<>();
			// Children [blank text, title, p, meta] give head(title) and body(p, meta): the blank
			// text is dropped, title goes into a new head, p starts the content, so the meta after
			// it lands in the body.
			for (Node node : kids) {
				if (node instanceof Element e && e.tag().equals("head")) {
					head = e;
					out.add(e);
				} else if (!content && node instanceof Text t && t.text().isBlank()) {
					// blank text before any content is dropped
				} else if (!content && node instanceof Element tagged && HEAD_TAGS.contains(tagged.tag())) {
					if (head == null) {
						head = new Element("head", Map.of(), tagged.line());
						out.add(head);
					}
					head.append(tagged);
				} else {
					content = true;
					body.append(node);
				}
			}
			// A head is always present; when none existed or was made, a new one is put first.
			if (head == null) {
				out.add(0, new Element("head", Map.of(), 1));
			}
			out.add(body);
			// The children are cleared, then appended again in order: heads as they were met, then
			// the body.
			root.children().clear();
			for (Node n : out) {
				root.append(n);
			}
		}

		return root;
	}

	/**
	 * Replace each {@code <include src>} with a template holding the fetched document's body (or the whole
	 * document when it has none), expanded recursively within the nesting and size limits.
	 */
	private static void expandIncludes(Element el, Source source, Limits limits, int depth, long[] read) {
		// kids is the live child list, so kids.set replaces the include in place while the index
		// walk continues over the same positions.
		java.util.List<Node> kids = el.children();
		for (int i = 0; i < kids.size(); i++) {
			if (!(kids.get(i) instanceof Element child)) {
				continue;
			}
			if (!child.tag().equals("include")) {
				expandIncludes(child, source, limits, depth, read);
			} else {
				// depth counts include levels from 0, so nine nested levels are allowed and a
				// tenth throws.
				if (depth > 8) {
					throw new ViewException("Includes nest deeper than 8", child.line());
				}
				String src = child.attr("src");
				if (src == null) {
					throw new ViewException("<include> needs src", child.line());
				}
				// Loaded synchronously with the EMPTY destination through the source's full fetch
				// path; any failure aborts the parse, naming the include's line.
				ResourceResponse r = source.get(source.request(src, ResourceRequest.Destination.EMPTY));
				if (!r.ok()) {
					throw new ViewException("Could not read include " + src + ": " + r.failure(), child.line());
				}
				String html = documentText(r, source.profile().settings().primaryLocale());
				// read[0] is the running total of page and included text; read[1] holds the page's
				// own length for the unbounded cap.
				read[0] += html.length();
				// Included text counts against the page's limit; an unbounded page gets extra headroom
				// over its own length.
				long cap = limits.maxChars() == Integer.MAX_VALUE
						? read[1] + Limits.INCLUDE_CHARS
						: limits.maxChars();
				// An unbounded 1000-character page may read up to 1000 + 16777216 characters in
				// total; with maxChars 65536, the page and its includes together must stay within
				// 65536.
				if (read[0] > cap) {
					throw new ViewException(
							"Page and its includes are larger than " + limits.maxChars() + " characters",
							child.line());
				}
				// The parsed part is searched for a body, and the body's children, or else the
				// part's own children, become the template's content.
				Element part = HtmlParser.parseBound(html);
				Element body = part.find("body");
				Element from = body != null ? body : part;
				// Nested includes are expanded before the children move, one level deeper and
				// against the same running count.
				expandIncludes(from, source, limits, depth + 1, read);
				// The template keeps the include's attributes, line and document mode.
				Element frag = new Element("template", child.attrs(), child.line());
				for (Node node : from.children()) {
					frag.append(node);
				}
				frag.adoptMode(child.documentMode());
				kids.set(i, frag);
			}
		}
	}

	// Visit elements in tree order, not descending into a plain template that is not a shadow root.
	static void walkLive(Element el, java.util.function.Consumer<Element> visitor) {
		visitor.accept(el);
		// Stops at a plain template; a template attached as a shadow root (shadowHost set) is
		// still entered.
		if (el.plain() && el.tag().equals("template") && el.shadowHost() == null) {
			return;
		}
		for (Node n : el.children()) {
			if (n instanceof Element child) {
				walkLive(child, visitor);
			}
		}
	}

	/** Mark an element and everything below it, template content and shadow roots included, plain. */
	private static void literal(Element el) {
		// Unlike walkLive, descends into template content and shadow roots as well.
		el.markPlain();
		for (Node n : el.children()) {
			if (n instanceof Element child) {
				literal(child);
			}
		}
		if (el.content() != null) {
			literal(el.content());
		}
		if (el.shadowRoot() != null) {
			literal(el.shadowRoot());
		}
	}

	/** A host document's address and encoding, passed to the frames it embeds. */
	private record Parent(String url, String encoding) {}

	/** Give each {@code <iframe>} and HTML {@code <object>} a shadow holding an {@code aw-document} with its framed document (parsed from {@code srcdoc} or fetched, and embedded recursively), recording iframe and object loads in {@code loads}. */
	private static void embedDocuments(Element el, Source source, Limits limits, int depth,
			Map<Element, String[]> loads, Parent parent) {
		// Children are handled first, so frames nested in the host tree are embedded before their
		// ancestors are examined.
		for (Node n : el.children()) {
			if (n instanceof Element child) {
				embedDocuments(child, source, limits, depth, loads, parent);
			}
		}

		boolean object = el.tag().equals("object");
		// An element that already has a shadow root is left alone.
		if (object || el.tag().equals("iframe")) {
			if (el.shadowRoot() != null) {
				return;
			}
		} else {
			return;
		}

		// depth counts frame nesting from 0, so framed documents are embedded down to depth 4,
		// five levels in all; deeper frames get no shadow.
		if (depth > 4) {
			return;
		}

		// Every iframe reports a load: srcdoc frames as about:srcdoc, frames without src as about:blank.
		if (!object && loads != null) {
			String at = (el.attr("srcdoc") != null) ? "about:srcdoc" : el.attr("src");
			loads.put(el, new String[] {at != null && !at.isBlank() ? at : "about:blank", "load"});
		}

		String srcdoc = object ? null : el.attr("srcdoc");
		String src = (srcdoc != null) ? "about:srcdoc" : el.attr(object ? "data" : "src");
		// A missing, blank or fragment-only address embeds nothing, although an iframe has already
		// been recorded above.
		if (src == null || src.isBlank() || src.startsWith("#")) {
			return;
		}

		boolean data = src.regionMatches(true, 0, "data:", 0, 5);
		String type = el.attr("type") == null ? "" : el.attr("type").toLowerCase(Locale.ROOT);
		// Cut query and fragment before the extension test.
		String file = beforeQuery(src);
		String path = file.toLowerCase(Locale.ROOT);
		// srcdoc and data: frames count as HTML up front; a data: body is checked against the
		// response's MIME type after the fetch.
		boolean html = srcdoc != null || data
				|| type.equals("text/html") || type.equals("application/xhtml+xml")
				|| htmlName(path);
		// An image type rejects even a srcdoc or an address that looks like HTML.
		if (!html || type.startsWith("image/")) {
			return;
		}

		String served = null;
		String encoding = parent.encoding;
		String text;
		if (srcdoc != null) {
			text = srcdoc;
		} else {
			// Fetched synchronously with the OBJECT or IFRAME destination, which a handed response
			// never matches.
			ResourceResponse r = source.get(source.request(src, object ? ResourceRequest.Destination.OBJECT
					: ResourceRequest.Destination.IFRAME));

			String mime = r.mimeType();
			if (r.ok() && data && !"text/html".equals(mime) && !"application/xhtml+xml".equals(mime))
				return; // a data: address whose body is not HTML

			// Only objects record a failed load; an iframe keeps the load entry written earlier.
			if (!r.ok()) {
				if (object && loads != null) {
					loads.put(el, new String[] {src, "error"});
				}

				return;
			}

			// A same-origin frame inherits the parent's encoding as its fallback.
			boolean same = ScriptEnvironment.sameOrigin(parent.url, r.url());
			// A frame served from the host's origin inherits the host's encoding label as its
			// fallback; a cross-origin frame gets null and is sniffed on its own.
			DocumentEncoding.Decoded decoded = decodeDocument(r, same ? Charsets.forLabel(parent.encoding) : null,
					source.profile().settings().primaryLocale());
			text = decoded.text();

			// The standard name of the charset that decoded the frame becomes the encoding its
			// nested frames inherit.
			encoding = DocumentEncoding.standardName(decoded.charset());

			// data: frames take no Content-Language, so language() falls back to the frame's own
			// meta, or to empty.
			served = data ? null : r.header("content-language");
		}

		// The lowercased address without query or fragment is passed to the parser as the source
		// name.
		Element inner = HtmlParser.parse(text, new ArrayList<>(), path);
		// A fetched file frame's relative references are rebased onto its own directory.
		if (srcdoc == null && !data) {
			rebase(inner, file);
		}
		// Framed content is always marked plain, whatever the host's mode.
		literal(inner);
		Element page = withHeadAndBody(inner);

		// Nested frames resolve against this frame's address, or the parent's for srcdoc and data: frames.
		embedDocuments(page, source, limits, depth + 1, null,
				new Parent(srcdoc == null && !data ? source.resolve(src) : parent.url, encoding));

		// Each framed document gets its own language, from its own meta or its own served header.
		language(page, page, served);

		// An iframe whose document asks to be sized by its content is marked for it.
		if (!object && sizedByContent(page)) {
			el.attrs().put("aw-responsive", "");
		}

		// The wrapper fills the frame and sets its own direction, writing mode and text
		// orientation, so the host's inherited values do not reach the framed html.
		Element wrapper = new Element("aw-document", Map.of(
				"style", "display:block;width:100%;height:100%;direction:ltr;writing-mode:horizontal-tb;text-orientation:mixed"),
				el.line());
		Element base = new Element("style", Map.of(), el.line());
		// The framed html fills the frame and contains its positioned descendants; in print it clips.
		base.append(new Text("@layer aw-embed { aw-document > html { position: relative; width: 100%; height: 100% }"
				+ " @media print { aw-document > html { overflow: hidden } } }", el.line()));
		wrapper.append(base);
		wrapper.append(page);
		Element shadow = new Element("template", Map.of(), el.line());
		shadow.append(wrapper);
		// The template becomes the element's shadow root, which is why an element that already has
		// one is skipped on later passes.
		el.attachShadow(shadow, false);
		// Objects record a successful load only once embedding has finished.
		if (object && loads != null) {
			loads.put(el, new String[] {src, "load"});
		}
	}

	/** Whether the document's head has {@code <meta name="responsive-embedded-sizing">}. */
	public static boolean sizedByContent(Element page) {
		// Only the direct children of head are checked, and the name is compared ignoring case.
		Element head = page.find("head");
		if (head == null) {
			return false;
		}
		for (Node hn : head.children()) {
			if (hn instanceof Element me) {
				if (me.tag().equals("meta")
						&& "responsive-embedded-sizing".equalsIgnoreCase(me.attr("name"))) {
					return true;
				}
			}
		}

		return false;
	}

	/** Set the document language: the first tag of a {@code <meta http-equiv="content-language">} without commas first, else the served Content-Language when it is a single non-blank value, else empty. */
	private static void language(Element top, Element root, String served) {
		// A one-element array lets the lambda write the result; walkLive skips plain templates, so
		// meta elements inside them are ignored.
		String[] pragma = {null};

		walkLive(top, e -> {
			if (e.tag().equals("meta") && "content-language".equalsIgnoreCase(String.valueOf(e.attr("http-equiv")).trim())) {
				String v = e.attr("content");
				if (v != null && v.indexOf(',') < 0) {
					String tag = v.strip().split("[\\t\\n\\f\\r ]", 2)[0];
					if (!tag.isEmpty()) {
						pragma[0] = tag;
					}

					return;
				}
			}
		});

		if (pragma[0] != null) {
			served = null;
		}

		// A served "en, fr" or a blank header is dropped; " de " becomes "de" after strip.
		if (served != null && (served.indexOf(',') >= 0 || served.isBlank())) {
			served = null;
		}

		// With neither value, the language is set to the empty string rather than left unset.
		root.documentLanguage(pragma[0] != null ? pragma[0] : served != null ? served.strip() : "");
	}

	/** Rewrite a framed document's relative references onto the directory of its address. */
	private static void rebase(Element doc, String address) {
		// "frames/a.html" gives the directory "frames/"; "a.html" has no slash, and an address
		// with a scheme is excluded, so both are left unchanged.
		int slash = address.lastIndexOf('/');
		if (slash < 0 || address.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			return; // no directory, or the address has a scheme
		}

		String dir = address.substring(0, slash + 1);
		// The top element's own text is treated as CSS only when it is itself a style element.
		rebase(doc, dir, doc.tag().equals("style"));
	}

	/** A CSS {@code url(...)} reference. */
	private static final java.util.regex.Pattern CSS_URL = java.util.regex.Pattern
			.compile("url\\(\\s*(['\"]?)([^)'\"]*?)\\1\\s*\\)");

	/** A reference joined onto {@code dir}, unless it is blank, root-relative, a fragment or has a scheme. */
	private static String rebaseUrl(String v, String dir) {
		// With dir "frames/", "pic.png" becomes "frames/pic.png", while "/pic.png", "#x",
		// "data:..." and blank values stay as written.
		if (v.isBlank() || v.startsWith("/") || v.startsWith("#")
				|| v.matches("^[a-zA-Z][a-zA-Z0-9+.-]*:.*")) {
			return v;
		}

		return dir + v;
	}

	/** Rewrite url() references in CSS text. */
	private static String rebaseCss(String css, String dir) {
		// Group 1 captures an optional quote that the closing quote must match; every match is
		// rewritten with double quotes, so url('b.png') becomes url("frames/b.png"), and
		// quoteReplacement keeps $ and backslashes from being read as group references.
		return CSS_URL.matcher(css).replaceAll(m -> java.util.regex.Matcher
				.quoteReplacement("url(\"" + rebaseUrl(m.group(2), dir) + "\")"));
	}

	/** Rewrite an element's src, data, poster and href attributes (not an anchor's), its inline style url()s and, inside style elements, text url()s, and recurse. */
	private static void rebase(Element el, String dir, boolean css) {
		// Anchor hrefs are left as written; every other element's src, data, poster and href are
		// rewritten, link hrefs included.
		for (String a : new String[] {"src", "data", "poster", "href"}) {
			String v = el.attr(a);
			if (v != null && !el.tag().equals("a")) {
				el.attrs().put(a, rebaseUrl(v, dir));
			}
		}

		String style = el.attr("style");
		// Only inline styles that contain "url(" are rewritten.
		if (style != null && style.contains("url(")) {
			el.attrs().put("style", rebaseCss(style, dir));
		}

		java.util.List<Node> kids = el.children();
		for (int i = 0; i < kids.size(); i++) {
			Node n = kids.get(i);
			if (n instanceof Element child) {
				rebase(child, dir, child.tag().equals("style"));
			} else if (css && n instanceof Text t) {
				if (t.text().contains("url(")) {
					t.setText(rebaseCss(t.text(), dir));
				}
			}
		}
	}

	private static String beforeQuery(String src) {
		// Cuts at whichever of ? or # comes first: "a.html#x?y" gives "a.html".
		for (int i = 0; i < src.length(); i++) {
			char c = src.charAt(i);
			if (c == '?' || c == '#') {
				return src.substring(0, i);
			}
		}

		return src;
	}

	/** An HTML document by path extension. */
	private static boolean htmlName(String path) {
		return path.endsWith(".html") || path.endsWith(".htm")
				|| path.endsWith(".xhtml") || path.endsWith(".xht");
	}

	private static void checkSize(Element doc, Limits limits) {
		int[] count = {0};
		// depth adds every element it visits to count, the starting node included, and returns the
		// length of the longest chain.
		int depth = depth(doc, count);
		if (depth > limits.maxDepth()) {
			throw new ViewException("Page nests deeper than " + limits.maxDepth(), 0);
		}

		if (count[0] > limits.maxElements()) {
			throw new ViewException("Page has more than " + limits.maxElements() + " elements", 0);
		}
	}

	private static int depth(Element el, int[] count) {
		// doc > html > body > p gives depth 4 and count 4; a template's content counts as further
		// children of the template, while shadow roots are not counted here.
		count[0]++;
		int most = 0;
		for (Node child : el.children()) {
			if (child instanceof Element e) {
				most = Math.max(most, depth(e, count));
			}
		}

		// Template content counts toward the limits too.
		if (el.content() != null) {
			for (Node child : el.content().children()) {
				if (child instanceof Element e) {
					most = Math.max(most, depth(e, count));
				}
			}
		}

		return most + 1;
	}

	/**
	 * Static, so it counts sheet parses through parseCss across all pages.
	 */
	private static final AtomicInteger PARSES = new AtomicInteger();

	public static int sheetParses() {
		return PARSES.get();
	}

	/** Whether a sheet's owner is an element in quirks mode. */
	static boolean quirks(Object owner) {
		return owner instanceof Element e && e.quirks();
	}

	/** Parse a sheet, counted and timed; a parse error names {@code where}. */
	static StyleSheet parseCss(String css, String where, StyleSheet.Imports imports, String base, Object owner, String media, String encoding) {
		long phase = Phases.start();
		long cpuPhase = Phases.cpuStart();
		PARSES.incrementAndGet();
		// The counter rises before parsing, so failed parses count too; the finally block records
		// the timings even when parsing throws.
		try {
			return StyleSheet.parse(css, imports, base, owner, media, quirks(owner), encoding);
		} catch (ViewException e) {
			// The new ViewException keeps the original as its cause and prefixes where, as in
			// "style.css: message".
			throw new ViewException(where + ": " + e.getMessage(), 0, e);
		} finally {
			Phases.add(Phases.CSS, phase);
			Phases.addCpu(Phases.CSS, cpuPhase);
		}
	}

	/**
	 * blocksRender tells sheets that hold back rendering apart from sheets that load without
	 * blocking it.
	 */
	public record PendingSheet(Element element, boolean blocksRender) {}

	private List<PendingSheet> pendingSheets = List.of();

	public boolean sheetPending(Element el) {
		for (PendingSheet p : pendingSheets) {
			// Compared by identity, like the identity maps that hold the loads.
			if (p.element() == el) {
				return true;
			}
		}

		return false;
	}

	/** Any linked sheets still loading, blocking or not. */
	public boolean sheetsLoading() {
		return !pendingSheets.isEmpty();
	}

	/** Any render-blocking sheets still loading. */
	public boolean sheetsBlockRender() {
		for (PendingSheet p : pendingSheets) {
			if (p.blocksRender()) {
				return true;
			}
		}

		return false;
	}

	public boolean live() {
		return live;
	}

	/** The live page's document, created on first use; null when the page is not live. */
	public Document document(dev.calbevel.armaweave.page.PageActor actor) {
		// A page that is not live never creates a Document, whatever actor is given.
		if (!live) {
			return null;
		}
		if (document == null) {
			// Created once with the first caller's actor; later calls return the same document and
			// ignore their actor.
			document = new Document(this, actor);
		}

		return document;
	}

	private static Page parse(String html, Source source, Limits limits, boolean plain, boolean live, boolean viewFrames) {
		String sourceName = source.url();

		// The character limit is checked on the raw markup before any parsing, so oversized input
		// never reaches the parser.
		if (html.length() > limits.maxChars()) {
			throw new ViewException("Page is larger than " + limits.maxChars() + " characters", 0);
		}

		List<String> htmlErrors = new ArrayList<>();
		Element doc = HtmlParser.parse(html, htmlErrors, sourceName, live, !plain);
		// Checked on the parsed tree now, and again after includes and frames have added to it.
		checkSize(doc, limits);
		if (!plain) {
			// Both counters start at the page's length: read[0] is the running total and read[1]
			// the base of the unbounded cap.
			expandIncludes(doc, source, limits, 0, new long[] {html.length(), html.length()});
		}
		Map<Element, String[]> frameLoads = new IdentityHashMap<>();
		if (!viewFrames) {
			// Frame loads collect in their own map and are merged after the sheet loads, so for
			// the same element the frame entry wins.
			embedDocuments(doc, source, limits, 0, frameLoads, new Parent(source.url(), source.encoding()));
		}
		if (plain) {
			literal(doc);
		}
		checkSize(doc, limits);
		Element root = withHeadAndBody(doc);
		// The language is set on the normalized root, with the served Content-Language as the
		// fallback.
		language(root.parent() != null ? root.parent() : root, root, source.headers().get("content-language"));

		StyleCache cache = new StyleCache();
		// The first derivation runs with scripting off and no sheet edits; the cache built here is
		// kept for later derivations.
		Styles styles = styles(root, html, source, limits, false, cache, null);

		Page page = new Page(root, styles.sheet, styles.linked);
		page.styleCache = cache;
		page.sheetParts = styles.parts;
		page.sheetBase = styles.base;
		page.key = Integer.toHexString(html.hashCode());
		page.source = source;
		page.htmlErrors = htmlErrors;
		page.loadErrors = styles.loadErrors;
		page.sheetLoads.putAll(styles.loads);
		page.sheetLoads.putAll(frameLoads);
		page.pendingSheets = styles.pending;
		// Declared last, from the sheet installed just above.
		page.loadFonts(source, limits);
		if (viewFrames) {
			// The page hosts its frames instead of embedding them.
			page.framesHosted = true;
			page.embedded = true;
			// Frames are marked from the normalized root, after the styles have been derived.
			page.hasFrames = markFrames(root);
		}

		return page;
	}

	public Source source() {
		return source;
	}

	/**
	 * Field initializers run before any constructor body, so a page built by of() keeps
	 * Source.NONE, while parse and growing assign their own source.
	 */
	private Source source = Source.NONE;
}
