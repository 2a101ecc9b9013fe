/*
 * Runs the HTML5 drag event sequence for one gesture at a time. start fills a DragStore and fires
 * dragstart. Each step fires drag, then dragenter and dragleave when the element under the pointer
 * changes, then dragover, and derives the operation. A timer replays the last step while the
 * pointer is still. conclude fires drop or falls back to a plain-text drop, and end fires dragend
 * and clears InputState. doc ties the gesture to the document that started it.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.dom.DomEvents;
import dev.calbevel.armaweave.dom.DragStore;
import dev.calbevel.armaweave.dom.DragStore.Mode;
import dev.calbevel.armaweave.html.Element;

import java.util.Map;
import java.util.Objects;

/// DOM `dragstart..dragend` dispatch, drop-effect arbitration, and synthetic movement repetition. The gesture object exists only for
/// active HTML5 drags; thresholding and built-in drops remain in the coordinator.
final class DragEvents {
	/// Period of synthetic movement while a drag is held still, so `dragover` keeps firing without pointer motion.
	static final long REPEAT_NANOS = 350_000_000L;
	private final PageView pv; private final InputState in;
	/// The active HTML5 drag gesture or null when the current press is an ordinary page drag.
	DragStore store; private Object doc; Element source; private Element target; private String operation="none";
	/// The last pointer position, replayed by the synthetic movement task ([#repeat]) while the
	/// pointer is held still. Recorded by [#step] before it fans out.
	private float lastX, lastY; private boolean lastInside; private long lastStep; private WakeTimer.Handle repeat;

	DragEvents(PageView pv, InputState in) { this.pv=pv; this.in=in; }

	/** False once the current document has replaced the one that owned the active gesture. */
	boolean active() { if (store != null && pv.liveDoc != doc) abandon(); return store != null; }

	/**
	 * Drops the gesture silently, without firing dragleave or dragend.
	 */
	private void abandon() {
		cancelRepeat(); in.dragImageKey=in.pressKey=in.dropKey=in.dragSourceKey=null;
		store=null; source=target=null;
	}

	boolean start(Box from, boolean selection, float x, float y) {
		DomEvents ev=pv.input.domEvents(); Element el=InputDispatch.elementOf(from); if (ev == null || el == null) return false;
		// Default items are added before dragstart, so handlers can read or replace them.
		DragStore s=new DragStore(); addDefaults(s, from, el, selection); store=s; doc=pv.liveDoc; source=el; target=null; operation="none";
		if (fire("dragstart", el, x, y, Mode.READ_WRITE, "none", null)) { store=null; source=null; return false; }
		// The ordinary pointer stream is cancelled only after dragstart was not cancelled.
		pv.pointerMoves.cancelStream(x, y); return true;
	}

	private void addDefaults(DragStore s, Box from, Element el, boolean selection) {
		if (selection) {
			String text=pv.selecting.selectedText();
			// An empty selection leaves the store with no items.
			if (!text.isEmpty()) s.items.add(new DragStore.Item("text/plain", text, null));
			return;
		}
		String ref = el.tag().equals("img") ? el.attr("src") : el.tag().equals("a") ? el.attr("href") : null;
		if (ref == null || ref.isEmpty()) return;
		String url=pv.links.resolveIn(from, el, ref);
		// The resolved URL of an img src or a href goes in both as a URI list and as plain text.
		s.items.add(new DragStore.Item("text/uri-list", url, null)); s.items.add(new DragStore.Item("text/plain", url, null));
	}

	void step(float x, float y, boolean inside) {
		// The position is recorded even without a store, so leave and modifiersChanged can replay
		// it.
		lastX=x; lastY=y; lastInside=inside; lastStep=System.nanoTime();
		if (store == null || pv.input.domEvents() == null) return;
		// A cancelled drag event sets the operation to none and skips target tracking for this
		// step.
		if (source != null && fire("drag", source, x, y, Mode.PROTECTED, "none", null)) { operation="none"; return; }
		Element now = inside ? elementAt(x, y) : null;
		String effect=DragStore.initialEffect(store.effectAllowed, in.shift(), in.ctrl(), in.alt());
		if (now != target) {
			Element old=target; target=now; dropKeyChanged();
			// dragenter on the new element fires before dragleave on the old one, and each carries
			// the other as relatedTarget.
			if (now != null) fire("dragenter", now, x, y, Mode.PROTECTED, effect, old);
			if (old != null) fire("dragleave", old, x, y, Mode.PROTECTED, "none", now);
		}
		if (target == null) { operation="none"; return; }
		boolean accepted=fire("dragover", target, x, y, Mode.PROTECTED, effect, null);
		// A cancelled dragover means handlers accepted it, so their dropEffect is reconciled with
		// effectAllowed. Otherwise the text-field fallback decides.
		operation=accepted ? DragStore.operation(store.dropEffect, store.effectAllowed) : textOperation(target);
	}

	/// Without an accepted `dragover`, text inputs and editing hosts still take plain text as a copy when copying is allowed.
	private String textOperation(Element el) {
		Box b=pv.elements.boxOf(el); boolean takes=b != null && (b.isTextInput() || b.isEditingHost());
		boolean copyAllowed=!DragStore.operation("copy", store.effectAllowed).equals("none");
		return takes && copyAllowed && store.plainText() != null ? "copy" : "none";
	}

	private void dropKeyChanged() {
		Box b=target == null ? null : pv.elements.boxOf(target); String old=in.dropKey; in.dropKey=b == null ? null : b.key;
		if (!Objects.equals(old, in.dropKey)) pv.stateChanged(old, in.dropKey);
	}

	void move(float x, float y) {
		step(x, y, true);
		// Only one timer is kept; repeat is null until the first move or after the task has run.
		if (repeat == null) schedule(REPEAT_NANOS);
	}
	void leave() { step(lastX, lastY, false); }
	void modifiersChanged() { step(lastX, lastY, lastInside); }

	/// Repeats the last step once the pointer has been idle for [#REPEAT_NANOS], then reschedules itself until the drag ends.
	private void schedule(long after) {
		repeat = pv.actor.postAfter(after, TaskSource.INPUT, () -> {
			repeat = null; if (store == null) return;
			long idle = System.nanoTime() - lastStep;
			if (idle >= REPEAT_NANOS) step(lastX, lastY, lastInside);
			// Idle time of 200 ms skips the step and waits 150 ms more. Idle time of 400 ms
			// replays the step and waits a full 350 ms.
			schedule(idle >= REPEAT_NANOS ? REPEAT_NANOS : REPEAT_NANOS - idle);
		});
	}
	private void cancelRepeat() { if (repeat != null) repeat.cancel(); repeat = null; }

	/**
	 * The release position gets its own step only when it differs from the last recorded one.
	 */
	void release(float x, float y) { if (x != lastX || y != lastY) step(x, y, true); conclude(x, y); }

	/// An external textual drag has no source element. Its transient store is destroyed immediately.
	void external(float x, float y, String text) {
		// Without DOM events, the text goes straight to the element under the pointer.
		if (pv.input.domEvents() == null) { pv.input.dropText(elementAt(x, y), x, y, text); return; }
		DragStore s=new DragStore(); if (text != null) s.items.add(new DragStore.Item("text/plain", text, null));
		// The store lives only through this single step and conclude.
		store=s; doc=pv.liveDoc; source=null; target=null; operation="none"; step(x, y, true); conclude(x, y);
	}

	void cancel() {
		if (store == null) return; if (target != null) fire("dragleave", target, lastX, lastY, Mode.PROTECTED, "none", null); operation="none"; end();
	}

	private void conclude(float x, float y) {
		Element t=target; if (store == null) return;
		if (t != null && !operation.equals("none")) {
			// A cancelled drop takes the operation from the handler's dropEffect. Otherwise a
			// successful default text drop counts as a copy.
			if (fire("drop", t, x, y, Mode.READ_ONLY, operation, null)) operation=DragStore.operation(store.dropEffect, store.effectAllowed);
			else operation = pv.input.dropText(t, x, y, store.plainText()) ? "copy" : "none";
		} else { if (t != null) fire("dragleave", t, x, y, Mode.PROTECTED, "none", null); operation="none"; }
		end();
	}

	private void end() {
		// Keys are cleared and repainted before dragend, so its handlers see no drag in progress.
		cancelRepeat(); String old=in.dragSourceKey, oldDrop=in.dropKey; in.dragImageKey=in.pressKey=in.dropKey=in.dragSourceKey=null;
		if (old != null || oldDrop != null) pv.stateChanged(old, oldDrop);
		Element src=source; if (src != null && pv.input.domEvents() != null) fire("dragend", src, lastX, lastY, Mode.PROTECTED, operation, null);
		store=null; source=target=null;
	}

	private boolean fire(String type, Element at, float x, float y, Mode mode, String effect, Element related) {
		DomEvents ev=pv.input.domEvents(); if (ev == null || store == null) return false;
		// The store mode is set for this event only and is reset to PROTECTED after dispatch. The
		// store travels in the event details.
		store.mode=mode; store.dropEffect=effect; Map<String,Object> d=pv.input.pointerDetails(x, y, 0); d.put("dragStore", store);
		if (related != null) d.put("relatedTarget", related);
		// dragleave and dragend are dispatched as not cancelable.
		boolean cancelable = !type.equals("dragleave") && !type.equals("dragend");
		boolean cancelled=pv.input.fireDom(ev, type, at, true, cancelable, d); if (store != null) store.mode=Mode.PROTECTED; return cancelled;
	}

	private Element elementAt(float x, float y) { PageView.Hit hit=pv.hits.hitAt(x, y); return hit.blocked() ? null : InputDispatch.elementOf(hit.box()); }
}
