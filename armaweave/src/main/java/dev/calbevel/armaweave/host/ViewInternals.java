/*
 * Gives host code static access to a view's internals: its surface and page, layers, document
 * loads, the page actor and video sources. Every method that takes a View first passes it through
 * of(), which throws NullPointerException with the message "view" for null and ClassCastException
 * for a View that is not a HostedView. Everything else forwards to the HostedView or its PageView.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.bind.Actions;
import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.dom.Document;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.ScriptHook;
import dev.calbevel.armaweave.html.ScriptRef;
import dev.calbevel.armaweave.page.PageView;
import dev.calbevel.armaweave.page.ParseCache;

import java.util.Objects;
import java.util.concurrent.CompletionStage;
import java.util.function.Consumer;

/**
 * Host-side access to a view's internals.
 */
public final class ViewInternals {
	private ViewInternals() {
	}

	private static HostedView of(View view) {
		// The one place the View is narrowed; each public method that takes a View funnels through
		// here.
		return (HostedView) Objects.requireNonNull(view, "view");
	}

	/** The view's surface. */
	public static HostedSurface surface(View view) {
		return of(view).surface();
	}

	// ---- layers --------------------------------------------------------------------------------

	/**
	 * Opens a layer over an already-parsed page.
	 */
	public static int openLayer(View view, Open how,
								ParseCache.Parsed parsed, Object model, Actions actions) {
		return of(view).openLayer(how, parsed, model, actions);
	}

	/** The response the view hands for a document request. */
	public static ResourceResponse documentResponse(View view, ResourceRequest request) {
		return of(view).handed(request);
	}

	/**
	 * Why the last load produced nothing.
	 */
	public static String loadWhy(View view) {
		return of(view).loadWhy();
	}

	// ---- page access ---------------------------------------------------

	/**
	 * The view's page.
	 */
	public static PageView page(View view) {
		return of(view).page();
	}

	/** The page of a surface. */
	public static PageView page(HostedSurface surface) {
		// Takes the surface directly, so the HostedView check does not apply here.
		return surface.page();
	}

	/** Runs the task on the page's actor with its document. */
	public static void post(View view, Consumer<Document> task) {
		PageView page = of(view).page();
		// The page is resolved now, but its document is read only when the task runs on the actor.
		page.actor().post(() -> task.accept(page.document()));
	}

	/**
	 * Runs the task on the page's actor without passing a document.
	 */
	public static void post(View view, Runnable task) {
		of(view).page().actor().post(task);
	}

	public static Document document(View view) {
		return of(view).page().document();
	}

	/** Shows a pre-parsed page in the view. */
	public static void show(View view, ParseCache.Parsed parsed) {
		of(view).prebuilt(parsed);
	}

	// ---- live loads -------

	/** Loads markup as a live page into the view. */
	public static void loadLive(View view, Page.Source source, String contentType, String html,
								ScriptHook hook, boolean scripting) {
		of(view).live(source, contentType, html, hook, scripting);
	}

	/** Loads markup as a live page without scripts. */
	public static void loadLive(View view, Page.Source source, String html) {
		// Passes a null content type, the do-nothing script hook and scripting off.
		loadLive(view, source, null, html, NO_SCRIPTS, false);
	}

	/** Sets the source of a video element. */
	public static void video(View view, Element video, VideoSource source) {
		of(view).surface().video(video, source);
	}

	/** A script hook that runs nothing. */
	private static final ScriptHook NO_SCRIPTS = new ScriptHook() {
		@Override
		public CompletionStage<Void> classic(ScriptRef script) {
			return null;
		}

		@Override
		public void deferred(ScriptRef script) {
		}
	};
}
