/*
 * Turns a press and the following motion into one of three drag kinds. press only records a
 * candidate source in InputState. Once motion passes THRESHOLD, start either opens an HTML5
 * gesture through DragEvents (live documents) or records a bound drag source. over tracks the drop
 * target for bound drags. release hands the gesture to DragEvents, fires the target's onDrop
 * binding, or treats a press on the selection that never moved far enough as a click that clears
 * the selection.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.dom.DragStore;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.input.InputEvent;

import java.util.Objects;

/** Press/drag/drop policy for DOM drags, selection drags, and draggable auxiliary buttons. */
final class DragDrop {
	/**
	 * Movement on either axis must reach this distance from the press point before a drag begins.
	 */
	static final float THRESHOLD = 4f;
	private final PageView pv; private final InputState in; private final DragEvents events;

	DragDrop(PageView pv, InputState in) { this.pv=pv; this.in=in; events=new DragEvents(pv,in); }

	/** An *active drag*: a bound drag source or a DOM drag gesture. A primed press is not a drag yet. */
	boolean active() { return in.dragSourceKey != null || events.active(); }

	/**
	 * Unlike active, this ignores bound drags; it is true only while a DOM gesture is running.
	 */
	boolean owns() { return events.active(); }

	boolean onSelection(PageView.Hit hit, float x, float y) {
		// Requires a live document, a non-empty selection, an unblocked hit and a laid-out
		// selection layer.
		if (pv.liveDoc == null || pv.pageSel.isEmpty() || hit.blocked() || pv.selLayer == null || pv.selLayer.box == null) return false;
		return pv.pageSel.covers(pv.selLayer.box, x, y, pv.widthOf(pv.selLayer));
	}

	void press(Box target, Box focusable, boolean onSelection, float x, float y) {
		// A selection drag starts at the target; live documents use DOM draggability, other pages bound draggable attributes.
		Box source = onSelection ? target : pv.liveDoc != null ? documentSource(target) : boundSource(target, focusable);
		if (source == null) return;
		// Nothing starts here; startsAt and start later decide from these recorded values.
		in.pressKey = source.key; in.pressX = x; in.pressY = y; in.pressSelection = onSelection;
	}

	/// Focusable buttons are never bound drag sources; otherwise the nearest box with a `draggable` attribute other than "false".
	private static Box boundSource(Box target, Box focusable) {
		if (focusable != null && focusable.tag.equals("button")) return null;
		for (Box b=target; b!=null; b=b.parent) if (b.attrs.containsKey("draggable") && !"false".equals(b.attrs.get("draggable"))) return b;
		return null;
	}

	/// The nearest ordinary element that [dev.calbevel.armaweave.dom.DragStore#draggable] accepts.
	/// Text inputs, editing hosts, `select` and `textarea` stop the search: they are never drag sources.
	private static Box documentSource(Box target) {
		for (Box b=target; b!=null; b=b.parent) {
			// Anonymous, generated and sourceless boxes are passed over, and the search climbs on.
			if (b.kind != Box.Kind.ELEMENT || b.generated || b.source == null) continue;
			if (b.isTextInput() || b.isEditingHost() || b.tag.equals("select") || b.tag.equals("textarea")) return null;
			if (DragStore.draggable(b.source)) return b;
		}
		return null;
	}

	boolean startsAt(float x, float y) {
		// The distance is the larger axis difference. For a press at (10,10), a move to (13,14)
		// gives max(3,4)=4, which starts a drag. A drag already in progress blocks a second start.
		return in.pressKey != null && in.dragSourceKey == null && !events.active() && Math.max(Math.abs(x-in.pressX), Math.abs(y-in.pressY)) >= THRESHOLD;
	}

	boolean move(float x, float y) {
		// Bound drags return false here; their target is tracked by over instead.
		if (startsAt(x, y) && !start(x, y)) return false; if (!events.active()) return false;
		events.move(x, y); return true;
	}

	void over(PageView.Hit hit) { if (in.dragSourceKey != null && !events.active()) boundOver(hit); }

	private boolean start(float x, float y) {
		Box pressed = pv.byKey.get(in.pressKey); if (pressed == null) return false;
		// A cancelled dragstart clears the press, so later moves cannot retry the start.
		if (pv.liveDoc != null && !events.start(pressed, in.pressSelection, x, y)) { in.pressKey = null; in.pressSelection = false; return false; }
		Box grabbed = pv.byKey.get(in.pressKey); // looked up again after dragstart handlers ran
		// Selection drags never become bound sources, so boundOver and boundDrop ignore them.
		in.dragSourceKey = grabbed == null || in.pressSelection ? null : in.pressKey;
		in.grabX = grabbed == null ? 0 : in.pressX - PageView.absX(grabbed); in.grabY = grabbed == null ? 0 : in.pressY - PageView.absY(grabbed);
		// useDragImage runs after the grab offset is computed, so an image offset set by dragstart
		// handlers overrides it.
		useDragImage(); pv.layerStack.closeTooltip(); pv.stateChanged(in.pressKey); return true;
	}

	/// A drag image set on the store replaces the default ghost with the element's box and moves the grab point to the image offset.
	private void useDragImage() {
		Element image = events.active() ? events.store.image : null;
		Box box = image == null ? null : pv.elements.boxOf(image);
		in.dragImageKey = box == null ? null : box.key;
		if (box != null) { in.grabX = events.store.imageX; in.grabY = events.store.imageY; }
	}

	/// Tracks the nearest box with a drop binding under the pointer and whether it lies below the source.
	private void boundOver(PageView.Hit hit) {
		String target = null; for (Box b=hit.box(); b!=null; b=b.parent) if (b.inst().onDrop != null) { target=b.key; break; }
		Box source=pv.byKey.get(in.dragSourceKey), over=target == null ? null : pv.byKey.get(target);
		// dropAfter is true when the source's top lies above the target's top.
		boolean after=source != null && over != null && PageView.absY(source) < PageView.absY(over);
		if (!Objects.equals(target, in.dropKey) || after != in.dropAfter) { String old=in.dropKey; in.dropKey=target; in.dropAfter=after; pv.stateChanged(old, target); }
	}

	void release(float x, float y) {
		// The cases are tried in order: a DOM gesture first, then a bound drag, then an unmoved
		// press on the selection.
		if (events.active()) events.release(x, y); else if (in.dragSourceKey != null) boundDrop();
		else if (in.pressSelection) { pv.pageSel.clear(); pv.selecting.repaintSelection(); }
		// The press is cleared in every case, so the next press starts fresh.
		in.pressKey = null; in.pressSelection = false;
	}

	private void boundDrop() {
		Box source=pv.byKey.get(in.dragSourceKey), target=in.dropKey == null ? null : pv.byKey.get(in.dropKey);
		// Drag state is cleared and repainted before the binding fires. A drop onto the source
		// itself, or onto no target, does nothing further.
		String oldSource=in.dragSourceKey, oldDrop=in.dropKey; in.pressKey=in.dropKey=in.dragSourceKey=null; pv.stateChanged(oldSource, oldDrop);
		if (source == null || target == null || source == target) return;
		// data-value takes precedence over value as the dropped payload.
		Object value=source.values.containsKey("data-value") ? source.values.get("data-value") : source.values.get("value");
		pv.bindings.fire(target, target.inst().onDrop, value);
	}

	void external(float x, float y, String text) { events.external(x, y, text); }

	void key(InputEvent.Key k) {
		String key = k.key();
		// Escape also drops any pending click state, so releasing after a cancel does not click.
		// Modifier changes re-run the last step, because the initial drop effect depends on them.
		if (k.down() && key.equals("Escape")) { events.cancel(); in.downElement=null; in.pressedLink=null; in.auxKey=null; in.clickPending=false; }
		else if (key.equals("Shift") || key.equals("Control") || key.equals("Alt")) events.modifiersChanged();
	}

	void leave() { events.leave(); }
}
