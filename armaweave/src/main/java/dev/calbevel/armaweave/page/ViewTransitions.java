/*
 * Drives at most one document-level view transition through the Phase machine. start or adopt
 * makes a run current and skips any earlier run. The page asks nextWake when to call step. step
 * captures the old state, and the update callback is posted as its own task. A timeout then runs
 * until the update settles. After that, activate sets pv.vt and builds the transition tree. drawn
 * substitutes that tree for the screen layer until the "vt/" motions end, then finishes the run.
 * Every exit goes through end, which clears current, pv.vt, the cached tree and the "vt/" motions
 * before notifying the listener.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.data.Open;
import dev.calbevel.armaweave.dom.ViewTransitionPort;
import dev.calbevel.armaweave.dom.ViewTransitionRun;

import java.util.Collection;
import java.util.Set;

/**
 * The document-level view transition engine: at most one transition runs at a time. A run captures the old state,
 * calls the page's update callback, captures the new state once the update settles, and animates between the two
 * until the animations finish. A new transition skips the running one; a hidden document, a viewport resize or an
 * update that takes too long skip it too. Cross-document transitions are handled by {@link CrossDocument}.
 */
final class ViewTransitions implements ViewTransitionPort {

	/** The lifecycle phase of a run. */
	enum Phase {
		/** Waiting for the old state to be captured. */
		PENDING_CAPTURE,
		/** The old state is captured; the update callback is queued. */
		CAPTURED,
		/** The update callback was called and has not settled yet. */
		UPDATE_CALLED,
		/** The update settled; the new state is captured at the next step. */
		UPDATE_DONE,
		/** Old and new states are animating. */
		ANIMATING,
		/** Finished or skipped. */
		DONE
	}

	/** The engine-side state of one transition. */
	static final class Run extends ViewTransitionRun {
		/**
		 * The phase only moves forward. step and nextWake dispatch on it, and once it is DONE,
		 * skip and updateSettled ignore the run.
		 */
		Phase phase = Phase.PENDING_CAPTURE;
		/**
		 * Guards callUpdate so the update callback runs at most once, although both captureOld and
		 * skip may post it.
		 */
		boolean updateCalled;
		/** When the update was called — the origin of {@link #UPDATE_TIMEOUT_NANOS}. */
		long calledAt;
		/** The captured old state. */
		ViewTransition.Captured old;
		/** The transition names shared by the old and new captures. */
		final ViewTransition.Names names = new ViewTransition.Names();

		/**
		 * @param owner The engine.
		 * @param types The transition types.
		 * @param listener The outcome listener.
		 */
		Run(ViewTransitions owner, Collection<String> types, ViewTransitionRun.Listener listener) { super(owner, types, listener); }
	}

	/**
	 * How long (4 s, in nanoseconds) an update may stay pending before the transition is skipped with a
	 * {@code TimeoutError}.
	 */
	static final long UPDATE_TIMEOUT_NANOS = 4_000_000_000L;

	/** The owning page. */
	private final PageView pv;
	/** The cross-document transition route. */
	final CrossDocument cross;
	/** The running transition, or {@code null}. */
	private Run current;
	/** The page changed while animating: the new capture is renewed before the next tree build. */
	private boolean stale;
	/** The assembled transition tree, reused within one clock instant. */
	private Box built;
	/** The clock instant {@link #built} was assembled at. */
	private long builtAt;

	/**
	 * A fresh engine over the page.
	 *
	 * @param pv The owning page.
	 */
	ViewTransitions(PageView pv) {
		this.pv = pv;
		this.cross = new CrossDocument(pv, this);
	}

	/**
	 * Create a run.
	 *
	 * @param types The transition types.
	 * @param listener The outcome listener.
	 * @return The run.
	 */
	private Run made(Collection<String> types, ViewTransitionRun.Listener listener) {
		// The hook compares against current, so type changes on a run that was replaced or already
		// ended rebuild nothing.
		final Run run = new Run(this, types, listener);
		/* changed types of the running transition rebuild the boxes when the page's styles read them */
		run.onTypesChanged(() -> {
			if (current == run && reads()) pv.buildAll("view transition types");
		});
		return run;
	}

	/**
	 * Make a new run current without scheduling a frame, skipping the one still running.
	 *
	 * @param types The transition types.
	 * @param listener The outcome listener.
	 * @return The run.
	 */
	Run adopt(Collection<String> types, ViewTransitionRun.Listener listener) {
		// Unlike start, there is no visibility check, no box rebuild and no frame request; the
		// caller must drive the run.
		final Run run = made(types, listener);
		// The old run gets its AbortError and done notifications before the new run becomes
		// current, and its end clears pv.vt and the cached tree.
		if (current != null)
			skip(current, new ViewTransitionRun.Reason("AbortError", "Transition was aborted because of invalid state"));
		current = run;
		return run;
	}

	/**
	 * The running run, or {@code null}.
	 *
	 * @return The running run, or {@code null}.
	 */
	Run current() { return current; }

	@Override
	public ViewTransitionRun start(Collection<String> types, ViewTransitionRun.Listener listener) {
		// The run is created before the visibility check, so the caller always receives a run,
		// even one that is skipped at once.
		final Run run = made(types, listener);
		/* a hidden document skips the new transition and leaves a running one alone */
		if (pv.liveDoc != null && pv.liveDoc.hidden()) {
			// This run is not current, so end leaves the page state alone; skip still posts its
			// update callback.
			skip(run, new ViewTransitionRun.Reason("InvalidStateError",
					"Skipping view transition because document visibility state has the value \"hidden\"."));
			return run;
		}
		if (current != null)
			skip(current, new ViewTransitionRun.Reason("AbortError", "Transition was aborted because of invalid state"));
		current = run;
		// Only a builder that reads the active transition needs its boxes rebuilt here.
		if (reads()) pv.buildAll("startViewTransition");
		// Requests a frame so the next step takes the old capture.
		pv.wantFrame();
		return run;
	}

	@Override
	public void skip(ViewTransitionRun run) {
		// The cast requires a run made by this engine.
		skip((Run) run, new ViewTransitionRun.Reason("AbortError", "Skipped view transition due to skipTransition() call"));
	}

	@Override
	public ViewTransitionRun active() { return current; }

	/** @return Is a transition running. */
	boolean running() { return current != null; }

	/** @return The running transition's types (empty when none runs). */
	Set<String> types() { return current == null ? Set.of() : Set.copyOf(current.types()); }

	/**
	 * Does the screen layer's box builder read the active view transition (so a start or end rebuilds the boxes).
	 *
	 * @return Does the builder read the active view transition.
	 */
	private boolean reads() { final BoxBuilder b = pv.layers.get(0).builder; return b != null && b.readsActiveViewTransition(); }

	/**
	 * Are transition frames drawn: a run past its old capture, or a held cross-document capture.
	 *
	 * @return Are transition frames drawn.
	 */
	boolean drawing() {
		// Relies on the declaration order of Phase: every constant from CAPTURED on counts as
		// drawing, so reordering the enum changes what is drawn.
		return (current != null && current.phase.ordinal() >= Phase.CAPTURED.ordinal()) || cross.holding();
	}

	/**
	 * The next instant the transition wants a step: now while a capture or activation is pending, the update timeout
	 * while an update is pending, else never.
	 *
	 * @return The next wake instant, or {@link Long#MAX_VALUE}.
	 */
	long nextWake() {
		if (current == null) return cross.wantsFrame() ? pv.clock.getAsLong() : Long.MAX_VALUE;
		return switch (current.phase) {
			case PENDING_CAPTURE, UPDATE_DONE -> pv.clock.getAsLong();
			// For example, an update called at 10_000_000_000 ns wants a wake at 14_000_000_000
			// ns, when step checks the timeout.
			case UPDATE_CALLED -> current.calledAt + UPDATE_TIMEOUT_NANOS;
			// These phases wait for outside events: the posted callUpdate in CAPTURED, and the end
			// of the motions, detected in drawn, while ANIMATING.
			case CAPTURED, ANIMATING, DONE -> Long.MAX_VALUE;
		};
	}

	/** Advance the cross-document route and the running transition by one step. */
	void step() {
		// The cross-document route advances even when no run is current.
		cross.reveal();
		// A local copy, because skip may set current to null during the switch.
		Run r = current;
		if (r == null) return;
		switch (r.phase) {
			case PENDING_CAPTURE -> captureOld(r);
			// The timeout fires only at or after calledAt + 4 s; a step at calledAt + 3.9 s does
			// nothing.
			case UPDATE_CALLED -> { if (pv.clock.getAsLong() - r.calledAt >= UPDATE_TIMEOUT_NANOS) skip(r, new ViewTransitionRun.Reason("TimeoutError", "Transition was aborted because of timeout in DOM update")); }
			case UPDATE_DONE -> activate(r);
			case CAPTURED, ANIMATING, DONE -> { }
		}
	}

	/**
	 * Capture the old state, queue the update callback on the DOM manipulation task source and redraw.
	 *
	 * @param r The run.
	 */
	private void captureOld(Run r) {
		// A failed capture has already skipped the run, and skip posts the update callback itself.
		if (!capture(r)) return;
		// Posting the call after setting CAPTURED means callUpdate finds that phase and starts the
		// timeout.
		pv.actor.post(TaskSource.DOM_MANIPULATION, () -> callUpdate(r));
		redraw();
	}

	/**
	 * Capture the old state of the screen layer, building dirty layers first. A failure skips the run with an
	 * {@code InvalidStateError}.
	 *
	 * @param r The run.
	 * @return Was the capture taken ({@code false}: the run was skipped).
	 */
	boolean capture(Run r) {
		PageView.Layer layer = pv.layers.get(0);
		if (layer.box == null || layer.builder == null) {
			skip(r, new ViewTransitionRun.Reason("InvalidStateError", "The document has nothing to capture"));
			return false;
		}
		// Dirty layers are built first, so the capture sees current styles and layout.
		if (pv.dirty()) pv.pipeline.buildDirty(new long[2]);
		try {
			// The box is read again after the build rather than reused from the earlier check.
			r.old = ViewTransition.capture(pv.layers.get(0).box, r.names);
		} catch (ViewTransition.Invalid e) {
			skip(r, new ViewTransitionRun.Reason("InvalidStateError", e.getMessage()));
			return false;
		}
		r.phase = Phase.CAPTURED;
		return true;
	}

	/**
	 * Call the update callback (at most once). After a capture this starts the update timeout; a throwing callback
	 * settles the update as rejected.
	 *
	 * @param r The run.
	 */
	void callUpdate(Run r) {
		if (r.updateCalled) return;
		r.updateCalled = true;
		// Reached through skip, the phase is PENDING_CAPTURE or DONE, so no timeout starts and no
		// wake is requested.
		if (r.phase == Phase.CAPTURED) {
			// The phase is set before the listener is called, so an update that settles
			// synchronously inside the call still finds UPDATE_CALLED in updateSettled.
			r.phase = Phase.UPDATE_CALLED;
			r.calledAt = pv.clock.getAsLong();
			pv.wantFrame();
		}
		// A throwing callback settles as rejected, with the exception as the reason passed on to
		// skipped.
		try { r.listener().callUpdate((ok, reason) -> updateSettled(r, ok, reason)); }
		catch (RuntimeException e) { updateSettled(r, false, e); }
	}

	/**
	 * The update settled: a rejection skips the run, a fulfilment lets the next step capture the new state.
	 *
	 * @param r The run.
	 * @param fulfilled Whether the update fulfilled.
	 * @param reason The rejection reason, when not fulfilled.
	 */
	private void updateSettled(Run r, boolean fulfilled, Object reason) {
		// A late settlement of a run that was already skipped or finished is ignored.
		if (r.phase == Phase.DONE) return;
		if (!fulfilled) { skip(r, reason); return; }
		// Only a run that is waiting on its update moves on; a run settled from the skip path
		// stays where it is.
		if (r.phase == Phase.UPDATE_CALLED) {
			r.phase = Phase.UPDATE_DONE;
			pv.wantFrame();
		}
	}

	/**
	 * Capture the new state and start animating: flush snapshots, build dirty layers, create the page's
	 * {@link ViewTransition} and draw the transition tree. A failed capture skips the run.
	 *
	 * @param r The run.
	 */
	private void activate(Run r) {
		pv.snapshots.flush();
		if (pv.dirty()) pv.pipeline.buildDirty(new long[2]);
		Box now = pv.layers.get(0).box;
		if (now == null) {
			skip(r, new ViewTransitionRun.Reason("InvalidStateError", "The document has nothing to capture"));
			return;
		}
		try {
			// The new capture reuses the run's names set from the old capture, and the clock
			// reading marks the start of the animations.
			pv.vt = new ViewTransition(r.old, ViewTransition.capture(now, r.names), pv.clock.getAsLong());
			// Drops a tree cached in this instant, so tree builds over the new pv.vt.
			forgetTree();
		} catch (ViewTransition.Invalid e) {
			skip(r, new ViewTransitionRun.Reason("InvalidStateError", e.getMessage()));
			return;
		}
		r.phase = Phase.ANIMATING;
		tree(pv.layers.get(0));
		redraw();
		// The listener hears of the animations only after the tree is built and a redraw is
		// requested.
		r.listener().animationsStarted();
	}

	/** The page changed while a transition animates: the next tree build renews the new capture. */
	void pageChanged() {
		// The flag is set only while pv.vt exists; tree consumes it at its next build.
		if (pv.vt != null) stale = true;
	}

	/** Finish the running transition without a skip reason. */
	void finish() {
		Run r = current;
		if (r == null) return;
		// No repaint: drawn calls this while drawing and then draws the live layer itself.
		end(r, null, false);
	}

	/** Drop all transition state when the document is replaced; the running run is dropped without notification. */
	void reset() {
		cross.documentReplaced();
		// The run is dropped without end, so its listener gets neither skipped nor done and its
		// phase stays unchanged.
		current = null;
		pv.vt = null;
		forgetTree();
	}

	/** The viewport resized: skip the running transition. */
	void viewportResized() {
		if (current != null) skip(current, new ViewTransitionRun.Reason("InvalidStateError",
				"Skipped view transition due to viewport size change"));
	}

	/**
	 * Skip the run with a reason. An update callback not yet called is still queued to run.
	 *
	 * @param r The run.
	 * @param reason The reason object.
	 */
	void skip(Run r, Object reason) {
		if (r.phase == Phase.DONE) return;
		// A run skipped before its update was called still has the callback posted, so the page's
		// update always happens.
		if (!r.updateCalled)
			pv.actor.post(TaskSource.DOM_MANIPULATION, () -> callUpdate(r));
		end(r, reason, true);
	}

	/**
	 * End the run: clear the transition state if it is current, then notify the listener.
	 *
	 * @param r The run.
	 * @param reason The skip reason, or {@code null} for a normal finish.
	 * @param repaint Redraw now when transition frames were drawn.
	 */
	private void end(Run r, Object reason, boolean repaint) {
		// Both values are read before the phase and current change, because drawing() depends on
		// both.
		boolean wasCurrent = current == r;
		boolean wasDrawing = wasCurrent && drawing();
		r.phase = Phase.DONE;
		if (wasCurrent) {
			current = null;
			pv.vt = null;
			forgetTree();
			// Forgets every motion keyed under the "vt/" prefix, which drawn checks to decide when
			// the animations are over.
			pv.motion.forget("vt/");
			if (reads()) pv.buildAll("endViewTransition");
			if (wasDrawing && repaint) redraw();
		}
		// Listener order: skipped (only with a reason) before done; finish passes null, so it
		// reports done alone.
		if (reason != null) r.listener().skipped(reason);
		r.listener().done();
	}

	/** Request a new recording of all layers. */
	private void redraw() {
		pv.needRecord = true;
		pv.markLayers();
		pv.schedule();
	}

	/** Forget the assembled transition tree. */
	private void forgetTree() {
		built = null;
		// The guard matters for reset, which may run when no layer or builder exists.
		if (!pv.layers.isEmpty() && pv.layers.get(0).builder != null)
			pv.layers.get(0).builder.vtBoxes.drop();
	}

	/**
	 * The transition tree over the layer, assembled at most once per clock instant unless the page changed.
	 *
	 * @param l The layer.
	 * @return The transition tree.
	 */
	private Box tree(PageView.Layer l) {
		long now = pv.clock.getAsLong();
		// The cache holds within one clock instant: two calls at the same reading share one tree,
		// while a new reading or a stale flag rebuilds it.
		if (built == null || builtAt != now || stale) {
			if (stale) {
				stale = false;
				/* a failed re-capture keeps the previous new state */
				try { pv.vt.renew(ViewTransition.capture(l.box, current.names)); }
				catch (ViewTransition.Invalid noop) { }
			}
			built = l.builder.vtBoxes.build(l.box, l.layout(), pv.vt, pv.canvasBackground());
			builtAt = now;
		}
		return built;
	}

	/**
	 * The box of the pseudo-element {@code ::name} in the transition tree.
	 *
	 * @param name The pseudo-element name without the leading {@code ::}.
	 * @return The box, or {@code null} when nothing animates or no such box exists.
	 */
	Box pseudo(String name) {
		// Both a run and pv.vt are required, so pseudo-elements exist only while animating.
		if (pv.vt == null || current == null) return null;
		PageView.Layer l = pv.layers.get(0);
		Box top = l.box == null ? null : tree(l);
		return top == null ? null : find(top, "::" + name);
	}

	/**
	 * Depth-first search for the first box with the tag.
	 *
	 * @param b Subtree root.
	 * @param tag The tag to match.
	 * @return The first match, or {@code null}.
	 */
	private static Box find(Box b, String tag) {
		// Preorder search, so the first match in tree order wins.
		if (b.tag.equals(tag)) return b;
		for (Box k : b.kids) {
			Box f = find(k, tag);
			if (f != null) return f;
		}
		return null;
	}

	/**
	 * The tree drawn in place of the screen layer: the held cross-document capture, the old capture before
	 * animating, or the transition tree while its animations are pending. A transition whose animations ran out is
	 * finished here.
	 *
	 * @param l The layer.
	 * @return The drawn tree, or {@code null} to draw the layer itself.
	 */
	Box drawn(PageView.Layer l) {
		Run r = current;
		// A held cross-document capture replaces only the screen layer, and only while no
		// same-document run is current.
		if (r == null && cross.holding() && l.kind == Open.Kind.SCREEN) return cross.carried().tree();
		if (r == null || l.kind != Open.Kind.SCREEN) return null;
		// Before activation the old capture is drawn frozen. Before that capture is taken, r.old
		// is null and the live layer is drawn.
		if (pv.vt == null) return r.old == null ? null : r.old.tree();
		Box over = tree(l);
		// The tree is drawn while any "vt/" motion is pending. Otherwise the run finishes here and
		// the live layer takes over in this same frame.
		if (over != null && pv.motion.pending("vt/")) return over;
		finish();
		return null;
	}
}
