/*
 * Drives navigation for one view or frame. A request is checked against the sandbox and the host,
 * then fetched on the page actor with redirects handled here. The response becomes a parsed or
 * live document on the blocking pool, and that document is committed on the host thread into
 * session history. Each navigation takes a fresh id from a shared counter and stores it in
 * `current`. Every asynchronous step rechecks that id through `stale` or `dropped`, so a newer
 * navigation, `stop` or `close` silently discards older work and closes any response it held. The
 * path runs start, proceed, begin, fetch or parse, commit, commitNow, installed, then loaded.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.bind.Actions;
import dev.calbevel.armaweave.data.NavigationCommand;
import dev.calbevel.armaweave.data.Snapshot;
import dev.calbevel.armaweave.dom.NavigationHandoff;
import dev.calbevel.armaweave.embed.AppPage;
import dev.calbevel.armaweave.embed.Cancellation;
import dev.calbevel.armaweave.embed.History;
import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.LoadHandler;
import dev.calbevel.armaweave.embed.NavigationHandler;
import dev.calbevel.armaweave.embed.NavigationParams;
import dev.calbevel.armaweave.embed.NavigationRequest;
import dev.calbevel.armaweave.embed.Profile;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.ScriptEnvironment;
import dev.calbevel.armaweave.embed.Scripting;
import dev.calbevel.armaweave.html.DocumentEncoding;
import dev.calbevel.armaweave.html.ScriptHook;
import dev.calbevel.armaweave.load.Blocking;
import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.load.Urls;
import dev.calbevel.armaweave.page.PageView;
import dev.calbevel.armaweave.page.ParseCache;
import dev.calbevel.armaweave.text.Fonts;

import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;

/**
 * One frame (or the main view, when {@link #key()} is empty): its own
 * {@link SessionHistory} slice and the pipeline that turns an accepted
 * navigation request into the document the frame shows.
 * <p>
 * Only the main view reports load start, commit and end to the host; frames
 * report their loads through the frame calls.
 */
final class Navigation {

	/**
	 * Used only when a page build fails with an unexpected exception and when a committed
	 * document's title cannot be read.
	 */
	private static final System.Logger LOG = System.getLogger("ArmaWeave");
	/**
	 * Source of document ids, given at commit to any entry whose `doc` is still 0. It is shared by
	 * every navigation, so two entries carry the same id only when one was copied from the other
	 * by a fragment move. `sameDocument` relies on 0 meaning "not committed yet".
	 */
	private static final java.util.concurrent.atomic.AtomicLong DOCS = new java.util.concurrent.atomic.AtomicLong();

	/** Every navigation gets a fresh id; only the latest may commit. */
	private static final AtomicLong NAVIGATIONS = new AtomicLong();

	private final HostedView view;
	private final Downloads downloads;
	private final SessionHistory history;
	/**
	 * Empty for the main view; otherwise the key of this frame's slice in the shared history,
	 * passed to every history read and write.
	 */
	private final String key;

	/** The document actually shown; may be older than history's current. */
	private SessionHistory.Entry active;

	/** The navigation currently in flight (or actively loading). */
	private final AtomicLong current = new AtomicLong();
	/**
	 * Set by `fetch` on the page actor, and cleared by `cancelPending` or when that fetch's
	 * response arrives. It is volatile because `why` reads it as well.
	 */
	private volatile Cancellation pending;
	/**
	 * Kept only for `why`. It is not cleared with `pending`, so `why` checks `pending` before
	 * printing it.
	 */
	private volatile String pendingUrl = "";

	/**
	 * The entry being loaded, so that model and action updates arriving
	 * mid-navigation still reach an {@link AppPage} that has not committed yet.
	 */
	private SessionHistory.Entry arriving;

	/**
	 * Set by `begin` and cleared by `loaded`, `ended(long, …)`, `stop` and `objectFailed`. `stop`
	 * does nothing here while it is false.
	 */
	private boolean loading;

	/** The committed document's subresource load. */
	private final DocumentLoad load;

	/** The profile the shown document runs under; see {@link #documentProfile()}. */
	private volatile Profile shownProfile;

	/** The load handed to the host, still open: its id and the address it opened on. */
	private long opened;
	/**
	 * Reported back with `loadEnd` when the held load is closed early, for example as ABORTED by a
	 * superseding `begin` or by `stop`.
	 */
	private String openedUrl;

	/** How the in-flight navigation began. */
	private NavigationRequest.Cause startedBy = NavigationRequest.Cause.HOST;

	/** A cross-origin redirect between the request and its response. */
	private boolean crossOriginRedirect;

	/**
	 * PUSH adds an entry, except over the initial blank document where it replaces. REPLACE
	 * overwrites the current entry. TRAVERSE stores the entry at a given history index. The
	 * handoff's type string is derived from these values.
	 */
	private enum Kind { PUSH, REPLACE, TRAVERSE }

	/**
	 * Only the main view adopts history's current entry. A frame starts on a synthetic about:blank
	 * Blank entry with doc 0, so its first commit skips the swap-out and `record` replaces rather
	 * than pushes.
	 */
	Navigation(HostedView view, SessionHistory history, String key) {
		this.view = view;
		this.downloads = new Downloads(view);
		this.history = history;
		this.key = key;
		SessionHistory.Entry shown = key.isEmpty() ? history.current(key) : null;
		this.active = shown != null ? shown : new SessionHistory.Entry("about:blank", new SessionHistory.Blank(), 0L);
		this.load = new DocumentLoad(view);
		// The shown profile comes from the starting entry's source, and falls back to the view's
		// profile for the Blank entry.
		this.shownProfile = profileOf(active, view.profile());
	}

	SessionHistory sessionHistory() { return history; }

	String key() { return key; }

	/** The profile the shown document runs under. */
	Profile documentProfile() { return shownProfile; }

	/**
	 * The profile an entry's document runs under.
	 *
	 * @param e the entry
	 * @param otherwise the profile for an entry without a source of its own
	 */
	private static Profile profileOf(SessionHistory.Entry e, Profile otherwise) {
		// A Markup entry without a source, as made by `loadHtml`, falls through to the fallback
		// profile.
		if (e.content instanceof SessionHistory.Markup m && m.source() != null)
			return m.source().profile();
		if (e.content instanceof SessionHistory.Live l)
			return l.source().profile();
		return otherwise;
	}

	// ---- starting navigations --------------------------------------------

	/**
	 * Navigate toward a URL on the host's behalf.
	 *
	 * @param params what to fetch
	 * @param cause what started this
	 */
	void navigate(NavigationParams params, NavigationRequest.Cause cause) {
		this.navigate(params, cause, null);
	}

	/**
	 * Navigate toward a URL with the originating frame's sandbox applied.
	 * Same-document fragment changes are handled without fetching.
	 *
	 * @param params what to fetch
	 * @param cause what started this
	 * @param source the frame asking, or {@code null} for the host itself
	 */
	void navigate(NavigationParams params, NavigationRequest.Cause cause, NavigationSource source) {
		// The address resolves against the shown document's address. The sandbox check applies
		// only to an address that parses; an invalid one goes straight to the error path below.
		Url url = Url.parse(params.url(), Url.parse(active.url));
		if (url != null && !Sandbox.allowed(source, view.navigable(), url.scheme()))
			return;
		Kind kind = params.replace() ? Kind.REPLACE : Kind.PUSH;
		if (url == null) {
			// An invalid address still gets a history entry showing the error page.
			SessionHistory.Entry failed = new SessionHistory.Entry(params.url(), new SessionHistory.Fetch(params), 0L);
			// The invalid address takes a fresh id without asking the host through
			// `beforeNavigate`. `begin` still reports `loadStart` for the main view, and
			// `showError` commits the error page under the requested kind.
			long id = NAVIGATIONS.incrementAndGet();
			begin(id, failed.url, cause);
			onPage(() -> showError(id, failed, kind, -1, LoadError.INVALID_ADDRESS,
					"\"" + params.url() + "\" is not a valid address.", view.fonts()));
			return;
		}
		NavigationParams p = params.withUrl(url.href());
		// A non-POST request to the shown document that differs only by a fragment becomes a
		// same-document move. It replaces the entry when asked to, or when the address is
		// identical. For example, requesting page#a while page#a is shown replaces rather than
		// pushes.
		if (!p.post() && fragmentOfCurrent(url)) {
			fragment(url, p.replace() || url.href().equals(active.url), true);
			return;
		}
		// This path also needs scripting on the view's profile and a referrer. Without either,
		// about:blank is handled like any other address and goes through the Fetch entry below.
		if (cause == NavigationRequest.Cause.SCRIPT && p.referrer() != null
				&& view.profile().scripting() != null
				&& Urls.withoutFragment(url.href()).equalsIgnoreCase("about:blank")) {
			// A scripted about:blank is built empty under the referrer's origin
			// instead of being fetched.
			Page.Source base = view.source(Urls.withoutFragment(p.referrer()));
			start(new SessionHistory.Entry(url.href(), new SessionHistory.Markup(base, "", Map.of()), 0L),
					cause, kind, -1);
			return;
		}
		// Every other address goes through `start`, which asks the host and then the shown
		// document's unload prompt before anything is fetched.
		start(new SessionHistory.Entry(url.href(), new SessionHistory.Fetch(p), 0L), cause, kind, -1);
	}

	/**
	 * Load an HTML document with no request behind it: nothing is fetched.
	 *
	 * @param html the document
	 * @param baseUrl where it notionally lives, or {@code null} for about:blank
	 * @param headers the headers it is served with
	 */
	void loadHtml(String html, String baseUrl, Map<String, String> headers) {
		// The markup has no source of its own, so `proceed` serves it from `view.source(url)` with
		// the given headers.
		String url = baseUrl == null ? "about:blank" : baseUrl;
		start(new SessionHistory.Entry(url, new SessionHistory.Markup(null, html, headers), 0L),
				NavigationRequest.Cause.HOST, Kind.PUSH, -1);
	}

	/** Show a typed model by its own page. */
	void show(AppPage page) {
		// The page's address becomes the entry's address. `app` later either parses the page's own
		// markup or fetches from that address.
		start(new SessionHistory.Entry(page.address(), new SessionHistory.App(page), 0L),
				NavigationRequest.Cause.HOST, Kind.PUSH, -1);
	}

	/**
	 * Show a document already built elsewhere.
	 *
	 * @param parsed the built document
	 */
	void prebuilt(ParseCache.Parsed parsed) {
		String url = parsed.path() == null ? "about:blank" : parsed.path();
		start(new SessionHistory.Entry(url, new SessionHistory.Prebuilt(parsed), 0L),
				NavigationRequest.Cause.HOST, Kind.PUSH, -1);
	}

	/**
	 * Run a live document.
	 *
	 * @param source the document's origin
	 * @param contentType the document's type
	 * @param html the markup
	 * @param hook the script hook
	 * @param scripting whether scripting is in effect
	 */
	void live(Page.Source source, String contentType, String html, ScriptHook hook, boolean scripting) {
		// A Live entry is committed by `proceed` directly, with no parse step.
		start(new SessionHistory.Entry(source.url(), new SessionHistory.Live(source, contentType, html, hook, scripting), 0L),
				NavigationRequest.Cause.HOST, Kind.PUSH, -1);
	}

	/**
	 * Runs when a frame is first set up. An entry kept in the frame's slice, for example after
	 * traversing back, is restored with TRAVERSE at the current index, so `record` stores it into
	 * that same slot. If `frameDocument` starts nothing, the frame is reported loaded at once as
	 * about:blank with status 200.
	 */
	void startFrame(String src, String srcdoc, String parentUrl) {
		// A frame that still has an entry in its own slice restores it at the
		// current history index.
		SessionHistory.Entry kept = history.current(key);
		if (kept != null) {
			start(kept, NavigationRequest.Cause.TRAVERSE, Kind.TRAVERSE, history.index());
			return;
		}
		// A src that repeats an ancestor is passed as null, so `frameDocument` treats the frame as
		// having no src.
		if (!frameDocument(skipsSrc(src, srcdoc) ? null : src, srcdoc, parentUrl, true,
				view.initialOpened())) {
			// Nothing to load: report the frame loaded right away.
			view.calls().frameLoad(view.frameInfo(), "about:blank", 200);
			view.frameLoaded(!view.initialOpened());
		}
	}

	/**
	 * Runs when the frame's src or srcdoc change. An ancestor-repeating src is ignored and the
	 * shown document stays. History is rewritten in place only while the frame still shows
	 * about:blank; otherwise the new document is pushed. `hasBlank` is false, so an emptied src
	 * builds a blank document when scripting is on.
	 */
	void frameAttributes(String src, String srcdoc, String parentUrl) {
		if (skipsSrc(src, srcdoc))
			return;
		frameDocument(src, srcdoc, parentUrl, active.url.equals("about:blank"), false);
	}

	/**
	 * Bring a frame's current document into line with its attributes. An
	 * {@code srcdoc} wins over a {@code src}; without a loadable {@code src}
	 * an empty about:blank document is built when scripting is on.
	 *
	 * @param src the frame's source
	 * @param srcdoc its inline document
	 * @param parentUrl the document declaring the frame, whose origin an
	 *			inline or blank document runs under
	 * @param replace whether this rewrites history in place
	 * @param hasBlank whether the frame already shows an initial about:blank
	 * @return whether a navigation was started
	 */
	private boolean frameDocument(String src, String srcdoc, String parentUrl, boolean replace, boolean hasBlank) {
		Kind kind = replace ? Kind.REPLACE : Kind.PUSH;
		// The comparison drops the fragment and ignores case, so ABOUT:BLANK#x counts as blank.
		// That src, fragment included, then becomes the entry's address.
		boolean blank = src != null && Urls.withoutFragment(src).equalsIgnoreCase("about:blank");
		// An srcdoc entry is named about:srcdoc and runs under the parent document's origin. Any
		// src is not loaded.
		if (srcdoc != null) {
			Page.Source base = view.source(Urls.withoutFragment(parentUrl));
			start(new SessionHistory.Entry("about:srcdoc", new SessionHistory.Markup(base, srcdoc, Map.of()), 0L),
					NavigationRequest.Cause.FRAME, kind, -1);
		} else if (src == null || src.isEmpty() || blank) {
			// Without scripting no empty document is built. The method returns false, so
			// `startFrame` reports the frame loaded itself.
			if (hasBlank || view.profile().scripting() == null)
				return false;
			Page.Source base = view.source(Urls.withoutFragment(parentUrl));
			start(new SessionHistory.Entry(blank ? src : "about:blank",
					new SessionHistory.Markup(base, "", Map.of()), 0L),
					NavigationRequest.Cause.FRAME, kind, -1);
		} else {
			// A real src goes through `navigate` with no source frame and the FRAME cause, so it
			// is fetched like a host request.
			navigate(NavigationParams.get(src).withReplace(replace), NavigationRequest.Cause.FRAME);
		}
		return true;
	}

	/**
	 * Whether a {@code src} is skipped because it would load one of the
	 * frame's ancestors again.
	 *
	 * @param src the frame's source
	 * @param srcdoc its inline document, or {@code null}
	 * @return whether the src is ignored
	 */
	private boolean skipsSrc(String src, String srcdoc) {
		// When an srcdoc is present the src would not be loaded, so it is never skipped.
		return srcdoc == null && src != null && repeatsAncestor(src);
	}

	/**
	 * Whether an address, fragment aside, is the address of one of the frame's
	 * ancestors.
	 *
	 * @param src the address the frame would load
	 * @return whether an ancestor shows it
	 */
	private boolean repeatsAncestor(String src) {
		String url = Urls.withoutFragment(src);
		// Walks the parent chain up to the top view, comparing exact strings with fragments
		// removed. A frame therefore never loads the address of any document that contains it.
		for (HostedView up = view.parentView(); up != null; up = up.parentView())
			if (Urls.withoutFragment(up.navigation().address()).equals(url))
				return true;
		return false;
	}

	// ---- history ----------------------------------------------------------

	void go(int delta) {
		// go(0) is a reload.
		if (delta == 0) {
			reload();
			return;
		}
		int i = history.index() + delta;
		// Steps beyond either end of history are ignored without any report.
		if (i < 0 || i >= history.size())
			return;
		SessionHistory.Entry target = history.at(i, key);
		// A step onto the shown document or a fragment entry of it moves without fetching. The
		// history index moves first, then `applyStep` updates this frame and its descendants. Any
		// other target is started with TRAVERSE, after a resubmit prompt when it is a POST.
		if (target == active || sameDocument(target)) {
			history.traverseTo(i);
			applyStep(i);
			stateChanged();
			return;
		}
		resubmitting(target, () -> start(target, NavigationRequest.Cause.TRAVERSE, Kind.TRAVERSE, i));
	}

	/**
	 * Apply a traversed-onto history step to this frame and its descendants:
	 * an entry of the same document only moves to its fragment, any other
	 * entry is loaded.
	 *
	 * @param step the traversed-onto step
	 */
	private void applyStep(int step) {
		// The entry at that step in this frame's slice. It is null when the frame has no entry
		// there.
		SessionHistory.Entry target = history.at(step, key);
		if (target == null || target == active) {
			// Nothing changes here, but descendants may still move.
			view.eachFrame(f -> f.navigation().applyStep(step));
			return;
		}
		if (sameDocument(target)) {
			active = target;
			Url targetUrl = Url.parse(target.url);
			view.page().showFragment(targetUrl == null ? null : targetUrl.fragment());
			// Only the main view reports a same-document commit, under a fresh id. That id is not
			// stored in `current`, so it does not cancel a navigation in flight.
			if (key.isEmpty())
				view.calls().loadCommit(NAVIGATIONS.incrementAndGet(), target.url, true);
			view.scriptsNavigated(target.url, true);
			// Descendants apply the same step after this frame has moved to its fragment.
			view.eachFrame(f -> f.navigation().applyStep(step));
			return;
		}
		resubmitting(target, () -> start(target, NavigationRequest.Cause.TRAVERSE, Kind.TRAVERSE, step));
	}

	/** Whether the entry shows the document this frame shows now. */
	private boolean sameDocument(SessionHistory.Entry e) {
		// An entry with doc 0 never matches, so an uncommitted entry always loads. For example,
		// two entries that share doc 7 through a fragment move only scroll when traversing between
		// them.
		return e.doc != 0L && e.doc == active.doc;
	}

	void reload() {
		SessionHistory.Entry e = active;
		// The initial blank entry has nothing to reload.
		if (e.content instanceof SessionHistory.Blank)
			return;
		// The RELOAD cause makes `request` bypass caches and makes the handoff type "reload".
		// REPLACE keeps the history length unchanged.
		resubmitting(e, () -> start(e, NavigationRequest.Cause.RELOAD, Kind.REPLACE, -1));
	}

	/**
	 * A non-Fetch entry, or a Fetch that is not a POST, runs the step immediately on the caller's
	 * thread.
	 */
	private void resubmitting(SessionHistory.Entry e, Runnable go) {
		if (!(e.content instanceof SessionHistory.Fetch f) || !f.params().post()) {
			go.run();
			return;
		}
		// Re-running a POST entry resends the form: ask the host first, and go
		// only if nothing moved while it was asking.
		int step = history.index();
		long was = current.get();
		SessionHistory.Entry shown = active;
		// The answer arrives on the engine. The history index, current id and active entry are
		// snapshotted first, so a traversal, a new navigation or a commit made while the host
		// asked voids a yes.
		view.calls().confirmResubmit(e.url, yes -> view.engine().post(() -> {
			if (!yes || view.closed() || history.index() != step
					|| current.get() != was || active != shown)
				return;
			go.run();
		}));
	}

	/** Stop loading in this frame and every frame below it. */
	void stop() {
		// Descendants are stopped first, even when this frame itself is not loading.
		view.eachFrame(f -> f.navigation().stop());
		if (!loading)
			return;
		// A fresh id in `current` makes every queued step of the old navigation stale. No step is
		// ever handed this id, so none can match it.
		current.set(NAVIGATIONS.incrementAndGet());
		cancelPending();
		arriving = null;
		load.cancel();
		loading = false;
		// Closes the host's load only for the main view. `opened` stays 0 in frames, so nothing is
		// reported there.
		ended(LoadHandler.Outcome.ABORTED);
		view.frameSettled();
		stateChanged();
	}

	// ---- state ------------------------------------------------------------

	/** End the load the host still holds open, if any. */
	private void ended(LoadHandler.Outcome outcome) {
		// Non-zero only in the main view, between `begin` and the matching `loaded` or `ended`
		// call.
		long id = opened;
		if (id == 0L)
			return;
		opened = 0L;
		view.calls().loadEnd(id, openedUrl, 0, outcome);
	}

	void close() {
		// Same cancellation as `stop`, but it makes no host reports and leaves `loading`
		// untouched.
		current.set(NAVIGATIONS.incrementAndGet());
		// Work still queued for the old navigation drops when it runs: its id
		// is no longer current.
		cancelPending();
		arriving = null;
		load.cancel();
	}

	History history() {
		return history.snapshot();
	}

	String address() {
		// The shown document's address. It may lag history's current entry while a navigation
		// loads.
		return active.url;
	}

	String title() {
		return active.title;
	}

	boolean loading() {
		return loading;
	}

	/**
	 * Run {@code run} once the current document's pictures have settled.
	 *
	 * @param run what to run
	 */
	void whenPicturesSettled(Runnable run) {
		load.whenSettled(run);
	}

	void poll() {
		load.poll();
	}

	/**
	 * Publish a model into the app page being loaded or shown.
	 *
	 * @param model the state to show
	 * @return whether it went to a page still loading
	 */
	boolean published(Object model) {
		// The arriving entry wins because commit installs its content. When it takes the model,
		// the shown page is left unchanged and true is returned. The entry's content is replaced
		// by a new App value rather than changed in place.
		if (arriving != null && arriving.content instanceof SessionHistory.App a) {
			arriving.content = a.with(a.page().withModel(model));
			return true;
		}
		if (active.content instanceof SessionHistory.App a)
			active.content = a.with(a.page().withModel(model));
		return false;
	}

	/**
	 * Install actions into the app page being loaded or shown.
	 *
	 * @param actions the handlers
	 * @return whether they went to a page still loading
	 */
	boolean actions(Actions actions) {
		// Same rule as `published`: a page still loading takes the actions and the shown page is
		// left alone.
		if (arriving != null && arriving.content instanceof SessionHistory.App a) {
			arriving.content = a.with(a.page().withActions(actions));
			return true;
		}
		if (active.content instanceof SessionHistory.App a)
			active.content = a.with(a.page().withActions(actions));
		return false;
	}

	// ---- document commands ------------------------------------------------

	void received(NavigationCommand command) {
		// Commands of any other type are ignored.
		if (command instanceof NavigationCommand.Follow f)
			follow(f);
		else if (command instanceof NavigationCommand.Submit s)
			submit(s);
		else if (command instanceof NavigationCommand.Refresh r)
			refresh(r);
	}

	private void follow(NavigationCommand.Follow f) {
		// The document base is used when it parses; otherwise the shown address is the base. A
		// link that cannot be resolved does nothing.
		Url url = Url.parse(f.href(), base(f.base()));
		if (url == null)
			return;
		// The command's flag alone makes this a same-document move. No scroll is requested here,
		// unlike the fragment path in `navigate`. The entry is replaced only when the address
		// equals the shown one.
		if (f.sameDocument()) {
			fragment(url, url.href().equals(active.url), false);
			return;
		}
		// A case-insensitive "noreferrer" token in rel drops the referrer. Otherwise the shown
		// address is sent.
		NavigationParams params = NavigationParams.get(url.href())
				.withReferrer(hasToken(f.rel(), "noreferrer") ? null : active.url);
		// A download attribute is honoured only for data: and blob: addresses or addresses with
		// the shown document's scheme, host and port. Any other such link navigates normally.
		if (f.download() != null && downloadable(url)) {
			download(url, f.download(), params);
			return;
		}
		NavigationSource source = source(f.activated());
		// A new-tab link skips target lookup. A null from `choose`, for _blank or an unknown name,
		// opens a new window.
		Navigation to = f.newTab() ? null : choose(f.target(), source);
		if (to == null)
			newWindow(params, f.target(), f.newTab(), NavigationRequest.Cause.LINK, source);
		else
			to.navigate(params, NavigationRequest.Cause.LINK, source);
	}

	private void submit(NavigationCommand.Submit s) {
		// A missing method means get. The value is trimmed and lower-cased, and dialog forms never
		// navigate.
		String method = s.method() == null ? "get" : s.method().strip().toLowerCase(Locale.ROOT);
		if (method.equals("dialog"))
			return;
		// A blank action submits to the shown document's address.
		Url action = s.action().isBlank() ? Url.parse(active.url) : Url.parse(s.action().strip(), base(s.base()));
		if (action == null)
			return;
		Charset cs = FormEncoder.charset(s.acceptCharset());
		String target = s.target() == null ? "" : s.target().strip();
		String referrer = active.url;
		// Any method other than post submits as a GET. The query is replaced entirely by the
		// encoded entries and the fragment is kept. For example, action /s?old=1 with entry q=a
		// becomes /s?q=a.
		if (!method.equals("post")) {
			Url to = new Url(action.scheme(), action.username(), action.password(), action.host(),
					action.port(), action.path(), action.opaquePath(),
					FormEncoder.urlencoded(s.entries(), cs), action.fragment());
			submitted(NavigationParams.get(to.href()).withReferrer(referrer), target, s.activated());
			return;
		}
		// The body and its content-type header both come from the encoder's result for the form's
		// enctype, charset and files.
		FormEncoder.Body body = FormEncoder.body(s.enctype(), s.entries(), cs, s.files());
		submitted(NavigationParams.builder(action.href())
				.method("POST").body(body.body())
				.headers(Map.of("content-type", body.contentType()))
				.referrer(referrer).build(), target, s.activated());
	}

	private void submitted(NavigationParams params, String target, boolean activated) {
		NavigationSource source = source(activated);
		Navigation to = choose(target, source);
		if (to == null)
			newWindow(params, target, false, NavigationRequest.Cause.FORM, source);
		else
			to.navigate(params, NavigationRequest.Cause.FORM, source);
	}

	/** This frame as the source of a navigation. */
	private NavigationSource source(boolean activated) {
		return new NavigationSource(view.navigable(), activated);
	}

	private void refresh(NavigationCommand.Refresh r) {
		Url target = Url.parse(r.url(), Url.parse(active.url));
		if (target == null)
			return;
		// The timer is tied to both the navigation id and the document. It fires only if no
		// navigation began meanwhile and the same document is still shown.
		long id = current.get();
		long doc = active.doc; // the document that set it; it dies with it
		view.after(r.seconds(), () -> {
			if (view.closed() || current.get() != id || active.doc != doc)
				return;
			// The refresh replaces the current entry, so a repeating refresh never grows history.
			navigate(NavigationParams.get(target.href()).withReplace(true), NavigationRequest.Cause.REFRESH);
		});
	}

	// ---- downloads --------------------------------------------------------

	/**
	 * Whether a link's {@code download} attribute applies: to {@code data:}
	 * and {@code blob:} addresses, and to addresses of the shown document's
	 * scheme, host and port.
	 *
	 * @param url the address the download would fetch
	 * @return whether it is downloaded
	 */
	private boolean downloadable(Url url) {
		if (url.scheme().equals("data") || url.scheme().equals("blob"))
			return true;
		Url shown = Url.parse(active.url);
		// Host, scheme and port must all match. The hosts are compared with `Objects.equals`, so
		// two null hosts count as equal.
		return shown != null && shown.scheme().equals(url.scheme()) && Objects.equals(shown.host(), url.host())
				&& shown.port() == url.port();
	}

	/**
	 * Fetch an address and offer the response, or an error response, to the
	 * host as a download.
	 */
	private void download(Url url, String name, NavigationParams params) {
		// The fetch runs on the page actor with the link's params and the LINK cause. A failure
		// becomes an error response carrying the exception text, so the host is always offered
		// something.
		Page.Source source = view.source(url.href());
		ResourceRequest request = request(url.href(), params, NavigationRequest.Cause.LINK);
		onPage(() -> source.open(request).whenComplete((r, e) ->
				downloads.offer(r != null ? r
						: ResourceResponse.error(url.href(), String.valueOf(e)), name)));
	}

	// ---- windows ----------------------------------------------------------

	/**
	 * Ask the host for a new window and navigate it once made.
	 *
	 * @param params what the window shows
	 * @param target the window's name
	 * @param background whether it opens unfocused
	 * @param cause what started this
	 * @param source the frame asking
	 */
	private void newWindow(NavigationParams params, String target, boolean background,
			NavigationRequest.Cause cause, NavigationSource source) {
		// A blocked popup is dropped without telling anyone.
		if (popupsBlocked(source))
			return;
		view.calls().newWindow(params, target, background, cause, Requests.NewWindow.Details.LINK,
				made -> view.engine().post(() -> {
					if (made instanceof HostedView h) {
						h.navigable().createdBy(null, Sandbox.popupFlags(source.navigable().sandbox()));
						if (named(target))
							h.targetName(target);
						h.navigate(params, cause);
					} else if (made != null)
						made.navigate(params);
					// null: the host made no window.
				}));
	}

	/**
	 * Find the navigation a target name refers to from this frame.
	 *
	 * @param target the name
	 * @param source the frame naming it
	 * @return the matching navigation, or {@code null} for a new window
	 */
	private Navigation choose(String target, NavigationSource source) {
		// An empty name or _self means this frame, and _parent at the top also means this frame.
		// Any other name is searched from the source frame, and an unknown name returns null so a
		// new window is made.
		if (target == null || target.isEmpty() || target.equalsIgnoreCase("_self"))
			return this;
		if (target.equalsIgnoreCase("_parent"))
			return view.parentView() == null ? this : view.parentView().navigation();
		if (target.equalsIgnoreCase("_top"))
			return view.top().navigation();
		if (target.equalsIgnoreCase("_blank"))
			return null;
		HostedView found = view.findTarget(target, source);
		return found == null ? null : found.navigation();
	}

	/**
	 * Handle a script's window open: navigate an existing target, or ask the
	 * host for a new window. The call completes with {@code null} when nothing
	 * opened.
	 *
	 * @param call the pending open
	 * @param source the frame opening
	 */
	void open(WindowOpen call, NavigationSource source) {
		// An empty URL opens about:blank. A non-empty URL that does not resolve completes the call
		// with null.
		Url to = call.url().isEmpty() ? null : Url.parse(call.url(), Url.parse(active.url));
		if (!call.url().isEmpty() && to == null) {
			call.result().complete(null);
			return;
		}
		// A name that already points somewhere navigates that frame instead.
		NavigationParams params = NavigationParams.get(to == null ? "about:blank" : to.href())
				.withReferrer(call.features().noreferrer() ? null : source.navigable().url());
		// A missing or empty target is treated as _blank.
		String name = call.target() != null && !call.target().isEmpty() ? call.target() : "_blank";
		Navigation found = choose(name, source);
		// An existing target is navigated only when a URL was given. The result reports it as not
		// newly opened.
		if (found != null) {
			if (to != null)
				found.navigate(params, NavigationRequest.Cause.SCRIPT, source);
			call.result().complete(new WindowOpen.Opened(found.view, false, null));
			return;
		}
		if (popupsBlocked(source)) {
			call.result().complete(null);
			return;
		}
		// Carries the requested features and the activation flag, and keeps the opener unless
		// noopener was asked for.
		Requests.NewWindow.Details details = new Requests.NewWindow.Details(
				call.features(), call.activated(), !call.features().noopener());
		// `first` is null when no URL was given, so nothing is navigated. Unlike `newWindow`, this
		// callback is not posted to the engine; it completes the result directly.
		NavigationParams first = to == null ? null : params;
		view.calls().newWindow(params, name, false, NavigationRequest.Cause.SCRIPT, details, made -> {
			if (made instanceof HostedView h)
				call.result().complete(new WindowOpen.Opened(h, true, first));
			else {
				if (made != null && first != null)
					made.navigate(first);
				call.result().complete(null);
			}
		});
	}

	/**
	 * Whether the source's sandbox blocks popups.
	 * @param source what opens
	 * @return whether it may not open windows
	 */
	private static boolean popupsBlocked(NavigationSource source) {
		return (source.navigable().sandbox() & Sandbox.AUXILIARY) != 0;
	}

	private static boolean named(String target) {
		// Names starting with an underscore are keywords and are never stored as a window name.
		return target != null && !target.isEmpty() && !target.startsWith("_");
	}

	/**
	 * Whether a whitespace-separated token list contains a token, ignoring case.
	 * @param list the attribute, or {@code null}
	 * @param token the token sought
	 * @return whether it is there
	 */
	private static boolean hasToken(String list, String token) {
		if (list == null)
			return false;
		// Scans whitespace-separated tokens, and a token matches only if its length equals the
		// sought token's and the letters match ignoring case. For example, "NoReferrer opener"
		// matches noreferrer, while "noreferrerx" does not.
		int i = 0;
		int n = list.length();
		while (i < n) {
			while (i < n && java.lang.Character.isWhitespace(list.charAt(i)))
				i++;
			int from = i;
			while (i < n && !java.lang.Character.isWhitespace(list.charAt(i)))
				i++;
			if (i > from && list.regionMatches(true, from, token, 0, token.length())
					&& i - from == token.length())
				return true;
		}
		return false;
	}

	/**
	 * The base to resolve a reference against.
	 * @param documentBase the document's base, or {@code null}
	 * @return the base when it parses, the active address otherwise
	 */
	private Url base(String documentBase) {
		// A null, empty or unparseable document base falls back to the shown address.
		Url parsedBase = documentBase != null && !documentBase.isEmpty() ? Url.parse(documentBase) : null;
		return parsedBase != null ? parsedBase : Url.parse(active.url);
	}

	/**
	 * Whether an address with a fragment names the shown document, compared
	 * without fragments.
	 */
	private boolean fragmentOfCurrent(Url url) {
		// Needs a committed document and a fragment in the target. A plain address without a
		// fragment, even the shown one, is a full navigation.
		if (active.doc == 0L || url.fragment() == null)
			return false;
		Url shown = Url.parse(active.url);
		return shown != null && shown.serialize(true).equals(url.serialize(true));
	}

	/**
	 * Move within the shown document to a fragment: a new history entry for
	 * the same document, no fetch.
	 */
	private void fragment(Url url, boolean replace, boolean scroll) {
		// The new entry shares the shown content and doc id, so `sameDocument` holds between them
		// and a later traversal only scrolls. The title is carried over because nothing reloads.
		SessionHistory.Entry e = new SessionHistory.Entry(url.href(), active.content, active.doc);
		e.title = active.title;
		if (replace)
			history.replace(key, e);
		else
			history.push(key, e);
		active = e;
		if (scroll)
			view.page().showFragment(url.fragment());
		// The main view's host sees only a same-document commit, with no start or end. The id is
		// not stored in `current`, so a navigation in flight continues.
		if (key.isEmpty()) {
			long id = NAVIGATIONS.incrementAndGet();
			view.calls().loadCommit(id, e.url, true);
		}
		view.scriptsNavigated(e.url, false);
		stateChanged();
	}

	/**
	 * Ask the host whether to navigate, then ask the shown document whether it
	 * may be unloaded, then proceed.
	 */
	private void start(SessionHistory.Entry entry, NavigationRequest.Cause cause, Kind kind, int index) {
		// Entries that are not fetched are reported to the host as GET.
		String method = entry.content instanceof SessionHistory.Fetch f ? f.params().method() : "GET";
		long navigation = NAVIGATIONS.incrementAndGet();
		String referrer = entry.content instanceof SessionHistory.Fetch f
				? f.params().referrer() : null;
		// The host is asked synchronously. Any decision other than ALLOW drops the request before
		// any state changes. The id taken here is reused by `proceed`, so the host sees one id
		// from `beforeNavigate` through `loadStart`.
		var decision = view.calls().beforeNavigate(navigation, entry.url, method, cause,
				view.frameInfo(), false, referrer);
		if (decision != NavigationHandler.Decision.ALLOW || view.closed())
			return;
		// A blank document has nothing to prompt for.
		if (active.url.equals("about:blank")) {
			proceed(entry, cause, kind, index, navigation);
			return;
		}
		// Each prompt takes a serial, and only the latest prompt's answer proceeds. If two links
		// are followed while the first prompt is open, the first answer is discarded.
		long asked = promptSerial.incrementAndGet();
		view.promptToUnload(leave -> {
			if (!leave || asked != promptSerial.get() || view.closed())
				return; // refused, or a newer navigation's turn to ask
			proceed(entry, cause, kind, index, navigation);
		});
	}

	private final AtomicLong promptSerial = new AtomicLong();
	private static final int MAX_REDIRECTS = 20;

	/**
	 * One request in a redirect chain. The first request counts 0 redirects.
	 */
	private record Hop(NavigationParams params, NavigationRequest.Cause cause, int redirects) {}

	private void proceed(SessionHistory.Entry entry, NavigationRequest.Cause cause, Kind kind, int index,
			long id) {
		// Only now, after host and unload consent, is the previous navigation cancelled and the
		// host's load restarted.
		begin(id, entry.url, cause);
		Fonts fonts = view.fonts();
		if (entry.content instanceof SessionHistory.Fetch f) {
			Hop first = new Hop(f.params(), cause, 0);
			fetch(id, entry, view.source(entry.url), request(entry.url, f.params(), cause),
					r -> fetched(id, entry, first, r, kind, index, fonts));
		} else if (entry.content instanceof SessionHistory.Markup m) {
			// Markup with a source, such as srcdoc or a scripted blank document, runs under that
			// source. Other markup is served at the entry's address with its headers.
			Page.Source source = m.source() != null
					? view.viewed(m.source())
					: view.source(entry.url).served(entry.url, m.headers());
			// Scripting on the source's profile decides between a live document and a static
			// parse.
			Scripting scripts = source.profile().scripting();
			if (scripts != null)
				live(id, entry, kind, index, fonts, source, scripts, m::html, 200, null);
			else
				parsed(id, entry, kind, index, fonts,
						() -> ParseCache.shared().forView(source, m.html(), fonts, true));
		} else if (entry.content instanceof SessionHistory.App a)
			app(id, entry, a, kind, index, fonts);
		else if (entry.content instanceof SessionHistory.Prebuilt p)
			commit(id, entry, kind, index, p.parsed(), null, 200, null, null);
		else if (entry.content instanceof SessionHistory.Live)
			commit(id, entry, kind, index, null, null, 200, null, null);
	}

	/**
	 * Take up a navigation and drop whatever it supersedes: the pending fetch,
	 * the arriving entry and the running document load.
	 *
	 * @param id the new navigation
	 * @param url what it names
	 * @param cause what begins it
	 */
	private long begin(long id, String url, NavigationRequest.Cause cause) {
		// `current` is set before cancelling, so callbacks fired by the cancellation already see
		// the old id as stale.
		current.set(id);
		cancelPending();
		arriving = null;
		load.cancel();
		loading = true;
		startedBy = cause;
		crossOriginRedirect = false;
		// Frames skip host load reporting entirely.
		if (key.isEmpty()) {
			// End the superseded load before starting the new one, so the
			// host sees matching start/end pairs.
			ended(LoadHandler.Outcome.ABORTED);
			opened = id;
			openedUrl = url;
			view.calls().loadStart(id, url, cause);
		}
		stateChanged();
		return id;
	}

	private void cancelPending() {
		// The field is cleared before cancelling, so a concurrent caller cannot cancel the same
		// signal through this path.
		Cancellation c = pending;
		pending = null;
		if (c != null)
			c.cancel();
	}

	/** What is outstanding, for diagnosis. */
	String why() {
		// When no document request is out, only the subresource load state is reported.
		return (pending != null ? "document request out for " + pendingUrl + "; " : "")
				+ load.state() + "; ";
	}

	// ---- app pages --------------------------------------------------------

	/** A typed model's page: from its own markup or fetched from its address. */
	private void app(long id, SessionHistory.Entry entry, SessionHistory.App content, Kind kind, int index,
			Fonts fonts) {
		// Set before anything else so `published` and `actions` reach the page before it commits.
		arriving = entry;
		AppPage app = content.page();
		// A Snapshot model passes null as the type to `warmed`.
		Class<?> type = app.model() instanceof Snapshot ? null : app.model().getClass();
		Page.Source source = view.source(app.address());
		// Inline markup is parsed without fetching. Otherwise the page's address is fetched with a
		// plain document GET request.
		if (app.html() != null) {
			parsed(id, entry, kind, index, fonts,
					() -> warmed(ParseCache.shared().forView(source, app.html(), fonts, false), type));
			return;
		}
		fetch(id, entry, source, ResourceRequest.get(source.url(), ResourceRequest.Destination.DOCUMENT), r -> {
			if (!r.ok()) {
				r.close();
				// Status 0 means no response at all, and the response carries its own error. An
				// HTTP error status shows EMPTY_HTTP_ERROR.
				LoadError code = r.status() == 0 ? r.error() : LoadError.EMPTY_HTTP_ERROR;
				showError(id, entry, kind, index, code, r.failure(), fonts);
				return;
			}
			// Served with the response's final address and headers. `encoded` also records the
			// sniffed charset on the view.
			Page.Source served = source.served(r.url(), r.headers());
			parsed(id, entry, kind, index, fonts,
					() -> warmed(ParseCache.shared().forView(encoded(served, r), documentText(r),
							fonts, false), type),
					200, r);
		});
	}

	/** The parent document's charset, when the parent is of the same origin. */
	private Charset parentCharset(String url) {
		HostedView up = view.parentView();
		if (up == null)
			return null;
		// The charset is inherited only from a same-origin parent. Otherwise null is passed and
		// decoding relies on the response and the locale.
		return ScriptEnvironment.sameOrigin(url, up.navigation().address()) ? up.documentCharset() : null;
	}

	/**
	 * Decode a served document.
	 *
	 * @param r the document response
	 * @return its text
	 */
	private String documentText(ResourceResponse r) {
		// The parent's charset, when inherited, and the profile's primary locale are passed as
		// hints to the decoder.
		return Page.decodeDocument(r, parentCharset(r.url()),
				view.profile().settings().primaryLocale()).text();
	}

	/**
	 * The source named with the document's sniffed charset, which is also
	 * recorded on the view.
	 *
	 * @param served the document's source
	 * @param r its response
	 * @return the source with its encoding
	 */
	private Page.Source encoded(Page.Source served, ResourceResponse r) {
		java.nio.charset.Charset charset = Page.sniffDocument(r, parentCharset(r.url()),
				view.profile().settings().primaryLocale());
		// This charset is also recorded on the view, where child frames read it through
		// `parentCharset`.
		view.documentCharset(charset);
		return served.encoded(DocumentEncoding.standardName(charset));
	}

	/**
	 * Prepare a build for the model's class.
	 *
	 * @param parsed the parsed page
	 * @param modelType the model's class, or {@code null} for a snapshot
	 * @return the parsed page
	 */
	private static ParseCache.Parsed warmed(ParseCache.Parsed parsed, Class<?> modelType) {
		// Hands the plan and the model type to `Warmer`, then returns the same parsed page.
		Warmer.once(parsed.plan(), modelType);
		return parsed;
	}

	// ---- the load pipeline -------------------------------------------------

	/** Fetch a request on the page actor, cancellable, and hand the response on unless superseded. */
	private void fetch(long id, SessionHistory.Entry entry, Page.Source source, ResourceRequest request,
			Consumer<ResourceResponse> then) {
		// Runs on the page actor and checks staleness before opening. The signal is stored as
		// `pending` so `begin`, `stop` and `close` can cancel it. Completion may come on another
		// thread, so staleness is checked there and again back on the actor, since a newer
		// navigation may begin in between. A failure without a response becomes an error response
		// carrying the exception text.
		onPage(() -> {
			if (stale(id))
				return;
			Cancellation signal = Cancellation.create();
			pending = signal;
			pendingUrl = request.url();
			CompletableFuture<ResourceResponse> f = source.open(request.cancellable(signal));
			f.whenComplete((r, e) -> {
				if (dropped(id, r))
					return;
				onPage(() -> {
					if (dropped(id, r))
						return;
					// Cleared only if no other fetch has replaced the signal since.
					if (pending == signal)
						pending = null;
					then.accept(r != null ? r
							: ResourceResponse.error(entry.url, String.valueOf(e)));
				});
			});
		});
	}

	/**
	 * The document request a navigation fetches with; a reload bypasses caches
	 * and redirects are handled here, not by the fetcher.
	 *
	 * @param url the request's location
	 * @param params the navigation
	 * @param cause what started it
	 * @return the request
	 */
	private static ResourceRequest request(String url, NavigationParams params, NavigationRequest.Cause cause) {
		// The fragment is stripped from the request's address. MANUAL redirects let `fetched` see
		// 3xx responses itself, and a reload asks for RELOAD caching.
		return ResourceRequest.builder(Urls.withoutFragment(url), ResourceRequest.Destination.DOCUMENT)
				.method(params.method())
				.headers(params.headers())
				.body(params.body())
				.mode(ResourceRequest.Mode.NAVIGATE)
				.credentials(ResourceRequest.Credentials.INCLUDE)
				.referrer(params.referrer())
				.cache(cause == NavigationRequest.Cause.RELOAD
						? ResourceRequest.Cache.RELOAD
						: ResourceRequest.Cache.DEFAULT)
				.redirect(ResourceRequest.Redirect.MANUAL)
				.build();
	}

	/** Builds a document off thread. */
	private interface Parse { ParseCache.Parsed run(); }

	/** Reads a document's text off thread. */
	private interface Text { String read(); }

	/**
	 * Checks in order: a followable redirect, an object-frame failure, no response, no content,
	 * then an error without HTML. Only the remaining responses go to the host, on the host thread.
	 */
	private void fetched(long id, SessionHistory.Entry entry, Hop hop, ResourceResponse r, Kind kind, int index,
			Fonts fonts) {
		int status = r.status();
		if (redirect(r))
			redirected(id, entry, hop, r, kind, index, fonts);
		else if (view.objectFrame() && (status == 0 || status >= 400
				|| ResponseDocuments.kind(r.mimeType()) != ResponseDocuments.Kind.HTML
				|| ResponseDocuments.attachment(r.header("content-disposition")))) {
			// An object frame shows only a successful HTML document; anything
			// else falls back.
			r.close();
			view.surface().toHost(() -> objectFailed(id));
		}
		else if (status == 0) {
			// No response at all: the response carries the error.
			r.close();
			showError(id, entry, kind, index, r.error(), r.message(), fonts);
		}
		// 204 and 205 have no content: the shown page stays.
		else if (status == 204 || status == 205) {
			r.close();
			// The load ends as NO_CONTENT and nothing is committed, so the current document and
			// history stay as they were.
			view.surface().toHost(() -> ended(id, LoadHandler.Outcome.NO_CONTENT));
		}
		else if (status >= 400 && ResponseDocuments.kind(r.mimeType()) != ResponseDocuments.Kind.HTML) {
			// An error status without an HTML body shows the error page.
			r.close();
			showError(id, entry, kind, index, LoadError.EMPTY_HTTP_ERROR, r.failure(), fonts);
		}
		else {
			view.surface().toHost(() -> respond(id, entry, hop, r, kind, index, fonts));
		}
	}

	/**
	 * Whether a response is a redirect to follow: 301, 302, 303, 307 or 308
	 * with a Location, on an http or https address.
	 *
	 * @param r the response
	 * @return whether it is followed
	 */
	private static boolean redirect(ResourceResponse r) {
		int status = r.status();
		// Only these five statuses with a Location header count. Responses from non-http(s)
		// addresses are never followed and go through normal handling.
		if ((status != 301 && status != 302 && status != 303 && status != 307 && status != 308)
				|| r.header("location") == null)
			return false;
		String scheme = Urls.scheme(r.url());
		return "http".equals(scheme) || "https".equals(scheme);
	}

	/**
	 * Follow a redirect: Location resolves against the response's address, the
	 * requested fragment carries over, and the host is asked again.
	 *
	 * @param id the navigation
	 * @param entry the history entry being loaded
	 * @param hop the request that was redirected
	 * @param r the redirect, closed here
	 * @param kind how it enters history
	 * @param index the history index of a traversal
	 * @param fonts the fonts to build with
	 */
	private void redirected(long id, SessionHistory.Entry entry, Hop hop, ResourceResponse r,
			Kind kind, int index, Fonts fonts) {
		r.close();
		// Location resolves against the response's address. The cross-origin flag stays set until
		// the next `begin` and is passed to the handoff.
		Url next = Url.parse(r.header("location"), Url.parse(r.url()));
		if (next != null && !ScriptEnvironment.sameOrigin(r.url(), next.href()))
			crossOriginRedirect = true;
		if (next == null || !(next.scheme().equals("http") || next.scheme().equals("https"))) {
			showError(id, entry, kind, index, LoadError.NETWORK,
					"Redirect to an invalid or non-HTTP address: " + r.header("location"), fonts);
			return;
		}
		// Hops are counted from 0. After 20 redirects the next one fails instead of being
		// followed, so at most 20 are followed.
		if (hop.redirects() >= MAX_REDIRECTS) {
			showError(id, entry, kind, index, LoadError.TOO_MANY_REDIRECTS,
					"Too many redirects (limit 20)", fonts);
			return;
		}
		// A POST through 301/302, and anything but GET or HEAD through 303,
		// becomes a GET without a body; other redirects replay the request.
		NavigationParams p = hop.params().withUrl(withFragment(next.href(), hop.params().url()));
		int status = r.status();
		if (((status == 301 || status == 302) && p.post())
				|| (status == 303 && !p.method().equals("GET") && !p.method().equals("HEAD")))
			p = NavigationParams.get(p.url()).withReferrer(p.referrer());
		Hop then = new Hop(p, hop.cause(), hop.redirects() + 1);
		// `beforeNavigate` is a host call, so the next hop continues on the host thread.
		view.surface().toHost(() -> followRedirect(id, entry, then, kind, index, fonts));
	}

	/**
	 * Ask the host again for a followed redirect, then fetch it.
	 *
	 * @param id the navigation
	 * @param entry the history entry being loaded
	 * @param hop the request to make
	 * @param kind how it enters history
	 * @param index the history index of a traversal
	 * @param fonts the fonts to build with
	 */
	private void followRedirect(long id, SessionHistory.Entry entry, Hop hop, Kind kind, int index, Fonts fonts) {
		// Staleness is checked both before and after the synchronous host call, since the host may
		// start another navigation during it.
		if (stale(id))
			return;
		NavigationParams p = hop.params();
		NavigationHandler.Decision decision = view.calls().beforeNavigate(id, p.url(), p.method(),
				hop.cause(), view.frameInfo(), true, p.referrer());
		if (view.closed() || stale(id))
			return;
		// A refused redirect ends the load as aborted, and the shown document stays.
		if (decision != NavigationHandler.Decision.ALLOW) {
			ended(id, LoadHandler.Outcome.ABORTED);
			return;
		}
		fetch(id, entry, view.source(p.url()), request(p.url(), p, hop.cause()),
				r -> fetched(id, entry, hop, r, kind, index, fonts));
	}

	/**
	 * Ask the host what to do with a response: cancel, download or show it.
	 *
	 * @param id the navigation
	 * @param entry the history entry being loaded
	 * @param hop the request that got this response
	 * @param r the response
	 * @param kind how it enters history
	 * @param index the history index of a traversal
	 * @param fonts the fonts to build with
	 */
	private void respond(long id, SessionHistory.Entry entry, Hop hop, ResourceResponse r, Kind kind, int index,
			Fonts fonts) {
		// Runs on the host thread and closes the response if a newer navigation took over.
		if (dropped(id, r))
			return;
		ResponseDocuments.Kind type = ResponseDocuments.kind(r.mimeType());
		String disposition = r.header("content-disposition");
		NavigationHandler.ResponseDecision decision = view.calls().response(id, r.url(), r.status(),
				r.mimeType(), disposition, view.frameInfo(),
				ResponseDocuments.byDefault(type, disposition, view.surface().playsMedia()));
		if (view.closed() || dropped(id, r))
			return;
		switch (decision) {
			case CANCEL -> {
				r.close();
				ended(id, LoadHandler.Outcome.ABORTED);
			}
			case DOWNLOAD -> {
				// The response goes to downloads and is not closed here.
				downloads.offer(r, null);
				ended(id, LoadHandler.Outcome.DOWNLOAD);
			}
			// The document is built from the page actor.
			case SHOW -> onPage(() -> show(id, entry, hop, r, type, kind, index, fonts));
		}
	}

	private void show(long id, SessionHistory.Entry entry, Hop hop, ResourceResponse r, ResponseDocuments.Kind type,
			Kind kind, int index, Fonts fonts) {
		int status = r.status();
		// The landing address carries over the requested fragment when it has none of its own.
		String finalUrl = withFragment(r.url(), entry.url);
		NavigationParams params = hop.params();
		// A redirected navigation gets a fresh entry, so history records the landing address. A
		// POST becomes a plain GET there, so re-running the entry never resends the body. Without
		// a redirect the original entry is reused.
		SessionHistory.Entry shown = finalUrl.equals(entry.url)
				? entry
				: new SessionHistory.Entry(finalUrl,
						new SessionHistory.Fetch(
								params.post()
									? NavigationParams.get(finalUrl)
									: params.withUrl(finalUrl)), 0L);
		Page.Source served = view.source(finalUrl).served(finalUrl, r.headers());
		String address = Urls.withoutFragment(r.url());
		// Only HTML under a scripting profile runs live. Every other type is parsed statically.
		Scripting scripts = type == ResponseDocuments.Kind.HTML
				? served.profile().scripting() : null;
		if (scripts != null) {
			// The text is read on a pool thread inside `live`. The thrown `Failed` reaches
			// `failed` and shows the error page.
			live(id, shown, kind, index, fonts, served, scripts, () -> {
				String markup = documentText(r);
				// An error status with an empty body shows the error page.
				if (markup.isEmpty() && status >= 400)
					throw new Failed(LoadError.EMPTY_HTTP_ERROR, r.failure());
				return markup;
			}, status, r);
			return;
		}
		parsed(id, shown, kind, index, fonts, () -> {
			// Image and media documents are wrapper markup built from the address. Text and other
			// types wrap the decoded body.
			String markup = switch (type) {
				case HTML -> documentText(r);
				case IMAGE -> ResponseDocuments.image(address);
				case AUDIO, VIDEO -> ResponseDocuments.media(address, type == ResponseDocuments.Kind.VIDEO);
				case TEXT, OTHER -> ResponseDocuments.text(documentText(r));
			};
			if (markup.isEmpty() && status >= 400)
				throw new Failed(LoadError.EMPTY_HTTP_ERROR, r.failure());
			// Images and media hand the response body to the document itself.
			boolean hands = type == ResponseDocuments.Kind.IMAGE
					|| type == ResponseDocuments.Kind.AUDIO || type == ResponseDocuments.Kind.VIDEO;
			// Only HTML records a sniffed charset on the source and the view.
			Page.Source coded = type == ResponseDocuments.Kind.HTML
					? encoded(served, r)
					: served;
			// For image and media documents the source is given the response, so the built
			// document reads the body itself.
			return ParseCache.shared().plainFresh(hands ? coded.handing(r) : coded, markup, fonts);
		}, status, r);
	}

	/**
	 * The requested fragment carried over to the loaded address when that
	 * names none.
	 *
	 * @param finalUrl the loaded address
	 * @param asked the address that was requested
	 * @return the address with the request's fragment appended
	 */
	private static String withFragment(String finalUrl, String asked) {
		int hash = asked.indexOf('#');
		return hash >= 0 && finalUrl.indexOf('#') < 0 ? finalUrl + asked.substring(hash) : finalUrl;
	}

	/** A page failure carrying the error code it should show. */
	private static final class Failed extends RuntimeException {
		private final LoadError code;
		Failed(LoadError code, String detail) {
			// No stack trace or suppression: only the code and detail matter.
			super(detail, null, false, false);
			this.code = code;
		}
	}

	/**
	 * Build a document off thread, showing an error page on failure.
	 *
	 * @param id the navigation
	 * @param entry the history entry being loaded
	 * @param kind how it enters history
	 * @param index the history index of a traversal
	 * @param fonts the fonts to build with
	 * @param parse builds the document
	 */
	private void parsed(long id, SessionHistory.Entry entry, Kind kind, int index, Fonts fonts, Parse parse) {
		parsed(id, entry, kind, index, fonts, parse, 200, null);
	}

	/**
	 * Build a document off thread.
	 *
	 * @param id the navigation
	 * @param entry the history entry being loaded
	 * @param kind how it enters history
	 * @param index the history index of a traversal
	 * @param fonts the fonts to build with
	 * @param parse builds the document
	 * @param status the status it is shown under
	 * @param response the response the body came with, closed when a
	 *			superseding navigation drops it
	 */
	private void parsed(long id, SessionHistory.Entry entry, Kind kind, int index, Fonts fonts, Parse parse,
			int status, ResourceResponse response) {
		// Checked before queueing and again on the pool thread, since a newer navigation may begin
		// while the job waits.
		if (dropped(id, response))
			return;
		Blocking.pool().execute(() -> build(id, entry, kind, index, fonts, parse, status, response));
	}

	private void build(long id, SessionHistory.Entry entry, Kind kind, int index, Fonts fonts, Parse parse,
			int status, ResourceResponse response) {
		if (dropped(id, response))
			return;
		ParseCache.Parsed parsed;
		try {
			parsed = parse.run();
		} catch (RuntimeException e) {
			failed(id, entry, kind, index, fonts, e);
			return;
		}
		// A successful build commits on the host thread with no error.
		view.surface().toHost(() -> commit(id, entry, kind, index, parsed, null, status, null, null));
	}

	private void failed(long id, SessionHistory.Entry entry, Kind kind, int index, Fonts fonts, RuntimeException e) {
		// Known failures show their own code; anything else is logged and
		// shown as a broken page.
		if (e instanceof Failed f)
			onPage(() -> showError(id, entry, kind, index, f.code, f.getMessage(), fonts));
		else if (e instanceof UncheckedIOException u)
			onPage(() -> showError(id, entry, kind, index, LoadError.NETWORK,
					String.valueOf(u.getCause().getMessage()), fonts));
		else {
			LOG.log(System.Logger.Level.ERROR, "Page " + entry.url + " could not be built", e);
			onPage(() -> showError(id, entry, kind, index, LoadError.BROKEN_PAGE, String.valueOf(e.getMessage()),
					fonts));
		}
	}

	/**
	 * Run a live document: the markup is read and decoded off thread, and the
	 * script slot is made and committed on the host's thread.
	 */
	private void live(long id, SessionHistory.Entry entry, Kind kind, int index, Fonts fonts, Page.Source source,
			Scripting scripts, Text text, int status, ResourceResponse response) {
		if (dropped(id, response))
			return;
		Blocking.pool().execute(() -> {
			if (dropped(id, response))
				return;
			String html;
			Page.Source coded;
			try {
				html = text.read();
				// The charset is sniffed only when a response exists. Markup entries keep their
				// source unchanged.
				coded = response == null ? source : encoded(source, response);
			} catch (RuntimeException e) {
				failed(id, entry, kind, index, fonts, e);
				return;
			}
			view.surface().toHost(() -> {
				if (stale(id))
					return;
				// Made on the host thread. The script slot gets the source as passed in, while the
				// Live content gets the encoded one.
				SessionHistory.Live live = new SessionHistory.Live(coded, "text/html", html,
						new ScriptSlot(scripts, view, source, entry.url), true);
				commit(id, entry, kind, index, null, live, status, null, null);
			});
		});
	}

	private void showError(long id, SessionHistory.Entry entry, Kind kind, int index, LoadError code, String detail,
			Fonts fonts) {
		// Three hops: the host thread for the host's error page, the page actor to parse it, then
		// the host thread to commit. Each hop rechecks staleness.
		if (stale(id))
			return;
		view.surface().toHost(() -> {
			if (stale(id))
				return;
			// The host's own error page if it gives one, ours otherwise.
			String own = view.calls().errorPage(id, entry.url, code, detail);
			// No retry address is passed for an invalid address or a broken page.
			String retry = code == LoadError.INVALID_ADDRESS || code == LoadError.BROKEN_PAGE
					? null : entry.url;
			String html = own != null ? own : ErrorPages.html(code, entry.url, detail, retry);
			onPage(() -> {
				if (stale(id))
					return;
				ParseCache.Parsed page = ParseCache.shared().plainFresh(view.source(entry.url), html, fonts);
				// Status 0 and the error code are committed, so `commitNow` reports `loadError`
				// and `installed` marks the outcome FAILED.
				view.surface().toHost(() -> commit(id, entry, kind, index, page, null, 0, code, detail));
			});
		});
	}

	// ---- committing ------------------------------------------------------

	private void commit(long id, SessionHistory.Entry entry, Kind kind, int index, ParseCache.Parsed parsed,
			SessionHistory.Live live, int status, LoadError error, String detail) {
		if (stale(id)) {
			// A discarded build still closes any response it was handed.
			dropped(parsed);
			return;
		}
		// A shown document is swapped out first; the initial blank one is not.
		if (!(active.content instanceof SessionHistory.Blank) && !active.url.equals("about:blank")) {
			NavigationHandoff.Leaving leaving = leaving(entry, kind, index);
			view.page().swapOut(leaving, () -> view.surface().toHost(() -> {
				if (stale(id) || view.closed()) {
					view.page().swapAborted(leaving);
					dropped(parsed);
					return;
				}
				commitNow(id, entry, kind, index, parsed, live, status, error, detail);
			}));
			return;
		}
		commitNow(id, entry, kind, index, parsed, live, status, error, detail);
	}

	/** Release the response a discarded build was handed, if any. */
	private static void dropped(ParseCache.Parsed parsed) {
		// Only image and media builds carry a handed response; otherwise there is nothing to
		// close.
		Page.Handed handed = parsed == null ? null : parsed.page().source().handed();
		if (handed != null)
			handed.close();
	}

	private NavigationHandoff.Leaving leaving(SessionHistory.Entry entry, Kind kind, int index) {
		// A reload overrides the kind. The target index is one past the current index for PUSH,
		// the requested index for TRAVERSE, and the current index for REPLACE. For example,
		// pushing from index 3 gives 3 to 4.
		boolean reload = startedBy == NavigationRequest.Cause.RELOAD;
		String type = reload
				? "reload"
				: kind == Kind.PUSH
						? "push"
						: kind == Kind.REPLACE ? "replace" : "traverse";
		int at = history.index();
		int target = kind == Kind.PUSH ? at + 1 : kind == Kind.TRAVERSE ? index : at;
		return new NavigationHandoff.Leaving(type, active.url, entry.url, at, target,
				startedBy == NavigationRequest.Cause.HOST, crossOriginRedirect);
	}

	private void commitNow(long id, SessionHistory.Entry entry, Kind kind, int index, ParseCache.Parsed parsed,
			SessionHistory.Live live, int status, LoadError error, String detail) {
		if (stale(id)) {
			dropped(parsed);
			return;
		}
		// Cleared only if it is still this entry, so a newer arriving entry is kept.
		if (arriving == entry)
			arriving = null;
		// A doc id is given once. A traversed-onto entry keeps its id, so fragment entries made
		// from it still match.
		if (entry.doc == 0L)
			entry.doc = DOCS.incrementAndGet();
		// History and `active` change before install, so the installed document is already the
		// active one.
		record(kind, index, entry);
		view.install(entry.content, parsed, live);

		if (key.isEmpty()) {
			// The commit is reported before the error, and both use the same id.
			view.calls().loadCommit(id, entry.url, false);
			if (error != null)
				view.calls().loadError(id, entry.url, error, detail);
		}
		// Install and the host calls may close the view or begin another navigation, so state is
		// checked again.
		if (view.closed() || stale(id))
			return;
		stateChanged();
		// The title is read asynchronously. A failure is logged and an empty title is used, then
		// the load continues on the host thread.
		view.page().query(PageView::documentTitle).whenComplete((title, failed) -> {
			if (failed != null)
				LOG.log(System.Logger.Level.WARNING,
						"The title of " + entry.url + " could not be read", failed);
			view.surface().toHost(() -> installed(id, entry, status,
					title == null ? "" : title, error != null));
		});
	}

	/** Push, replace or traverse the session history to show this entry. */
	private void record(Kind kind, int index, SessionHistory.Entry e) {
		// A PUSH over the initial blank document becomes a replace, so the blank never stays in
		// history. A TRAVERSE moves the index only in the main view, and stores the entry only if
		// history now sits at the requested index.
		boolean initial = active.content instanceof SessionHistory.Blank;
		if (kind == Kind.TRAVERSE) {
			if (key.isEmpty())
				history.traverseTo(index);
			if (history.index() == index)
				history.set(index, key, e);
		}
		else if (kind == Kind.PUSH && !initial)
			history.push(key, e);
		else
			history.replace(key, e);
		active = e;
		// The shown profile always follows the active entry.
		shownProfile = profileOf(e, view.profile());
	}

	/** Take the title, then wait for the document load to finish. */
	private void installed(long id, SessionHistory.Entry entry, int status, String title, boolean failed) {
		if (stale(id))
			return;
		// A changed title is stored on the entry, and reported to the host only for the main view
		// while the entry is still shown.
		if (!title.equals(entry.title)) {
			entry.title = title;
			if (key.isEmpty() && active == entry)
				view.calls().title(title);
		}
		if (view.closed() || stale(id))
			return;
		LoadHandler.Outcome outcome = failed ? LoadHandler.Outcome.FAILED : LoadHandler.Outcome.COMPLETE;
		// `loaded` runs once the committed document's subresource load finishes.
		load.watch(() -> loaded(id, entry, status, outcome));
	}

	private void loaded(long id, SessionHistory.Entry entry, int status, LoadHandler.Outcome outcome) {
		if (stale(id))
			return;
		loading = false;
		if (key.isEmpty()) {
			// The held load is released only if it is this navigation's. A frame reports its own
			// load instead and tells its view it finished.
			if (opened == id)
				opened = 0L;
			view.calls().loadEnd(id, entry.url, status, outcome);
		}
		else {
			view.calls().frameLoad(view.frameInfo(), entry.url, status);
			view.frameLoaded(true);
		}
		stateChanged();
	}

	/**
	 * An object frame's response could not be shown: the frame falls back.
	 *
	 * @param id the navigation
	 */
	private void objectFailed(long id) {
		// Unlike `ended`, no host load is closed; the view is told the frame failed.
		if (stale(id))
			return;
		arriving = null;
		loading = false;
		view.frameFailed();
		stateChanged();
	}

	/**
	 * A stale id changes nothing. Otherwise the loading state is cleared, the host's load is
	 * closed with the outcome, and the view is told the frame settled.
	 */
	private void ended(long id, LoadHandler.Outcome outcome) {
		if (stale(id))
			return;
		arriving = null;
		loading = false;
		ended(outcome);
		view.frameSettled();
		stateChanged();
	}

	/** Report the loading state of the whole view tree to the host. */
	private void stateChanged() {
		// Always reports from the top view, so the host sees the loading state of the whole tree
		// and the top's history position.
		view.top().navigation().treeChanged();
	}

	private void treeChanged() {
		// Back needs an index above 0, and forward needs an entry past the index. For example,
		// index 0 of size 2 gives back false and forward true.
		view.calls().loadingState(view.treeLoading(), history.index() > 0,
				history.index() + 1 < history.size());
	}

	/**
	 * Any id other than the one in `current` is stale, including ids from `stop` and `close`.
	 */
	private boolean stale(long id) {
		return current.get() != id;
	}

	/**
	 * A stale step also closes the response it was holding, so no body stays open for a dropped
	 * navigation.
	 */
	private boolean dropped(long id, ResourceResponse response) {
		if (!stale(id))
			return false;
		if (response != null)
			response.close();
		return true;
	}

	private void onPage(Runnable task) {
		// Queues the task on the page's actor, where fetches and page parses run.
		view.page().actor().post(task);
	}
}
