/*
 * Holds completions until the page's load settles, which means the parser is closed, no background
 * jobs or real pass are pending, and the base layer has no declared font or style sheet still
 * loading. recheck drains the completions when all of these hold. It is called when a completion
 * is added, when the parser closes, after a queued pass through the actor, and when a loading font
 * settles. Each loading face gets its settle callback only once.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.font.DeclaredFace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

/**
 * Runs completions once the load has settled: the parser closed, no background jobs or real pass pending, and no declared
 * font or style sheet still loading. Rechecks when the parser closes and when a loading font settles.
 */
final class LoadCheck {
	private final PageView pv;
	/** Completions waiting for the load to settle, run once when recheck finds it settled. */
	private final List<Runnable> waiting = new ArrayList<>();
	/**
	 * Faces that already have a settle callback, held by identity.
	 */
	private final Set<DeclaredFace> heard = Collections.newSetFromMap(new IdentityHashMap<>());
	private boolean parsing;

	LoadCheck(PageView pv) {
		this.pv = pv;
	}

	/**
	 * The parser opened or closed: on the close the waiting completions are rechecked.
	 */
	void parsing(boolean open) {
		this.parsing = open;
		if (!parsing)
			recheck();
	}

	/** Run {@code done} once the load has settled. */
	void when(Runnable done) {
		waiting.add(done);
		// A completion may run at once, inside this call, when the load has already settled.
		recheck();
	}

	/**
	 * Runs every waiting completion when the load has settled; with a real pass queued, retries after it.
	 */
	void recheck() {
		if (waiting.isEmpty())
			return;
		// A queued real pass could start new loads, so the check is posted through the actor to
		// run after it.
		if (pv.scheduled && pv.realPending) {
			pv.actor.post(this::recheck);
			return;
		}
		if (parsing || pv.waiting.get() > 0 || fontsLoading() || sheetsLoading())
			return;
		// Copied and cleared before running, so a completion that calls when again is queued
		// afresh rather than changing the list being iterated.
		List<Runnable> run = new ArrayList<>(waiting);
		waiting.clear();
		for (Runnable job : run)
			job.run();
	}

	/** What the load is still waiting on, in words. */
	String why() {
		StringBuilder out = new StringBuilder();
		if (parsing)
			out.append("parser open; ");
		if (pv.waiting.get() > 0)
			out.append(pv.waiting.get()).append(" background jobs; ");
		if (pv.scheduled && pv.realPending)
			out.append("a pass queued; ");
		if (sheetsLoading()) {
			out.append("style sheets; ");
		}
		PageView.Layer lower = pv.layers.isEmpty() ? null : pv.layers.get(0);
		if (lower != null && lower.parsed != null)
			for (DeclaredFace d : lower.parsed.page().declaredFaces())
				if (d.status() == DeclaredFace.Status.LOADING)
					out.append("font ").append(d.key()).append("; ");
		// Trim removes only the final space, so the text ends in ";" unless nothing is pending, in
		// which case it is empty.
		return out.toString().trim();
	}

	/** Whether the base layer's page still has style sheets loading. */
	private boolean sheetsLoading() {
		PageView.Layer lower = pv.layers.isEmpty() ? null : pv.layers.get(0);
		return lower != null && lower.parsed != null && lower.parsed.page().sheetsLoading();
	}

	/**
	 * Whether a declared face of the base layer's page is still loading; each loading face is asked once to recheck when it
	 * settles.
	 */
	private boolean fontsLoading() {
		PageView.Layer lower = pv.layers.isEmpty() ? null : pv.layers.get(0);
		if (lower == null || lower.parsed == null)
			return false;
		boolean loading = false;
		for (DeclaredFace d : lower.parsed.page().declaredFaces()) {
			if (d.status() != DeclaredFace.Status.LOADING)
				continue;
			loading = true;
			// The settle trigger arms once per face.
			if (heard.add(d))
				d.onSettled(() -> pv.actor.post(this::recheck));
		}
		return loading;
	}
}
