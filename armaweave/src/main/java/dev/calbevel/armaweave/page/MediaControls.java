/*
 * Keeps the control bar of each media element with controls up to date. The embedder reports
 * playback through state(e, s). Commands from presses, drags and keys are applied to that state at
 * once, then forwarded to MediaEvents. look records each element's box key and the drawn bar
 * state. refresh later finds the box again through pv.byKey and repaints only when that drawn
 * state changes. Pointer moves set the hovered element and a hide deadline about 2.5 s ahead on
 * the nanosecond clock, and tick with nextWake lets the bar hide once that deadline passes.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Font;
import dev.calbevel.armaweave.embed.MediaCommand;
import dev.calbevel.armaweave.embed.MediaState;
import dev.calbevel.armaweave.html.Element;

/// A `<video controls>` / `<audio controls>` element's control bar: whether it
/// shows, where it sits, and its pointer and keyboard input. The bar's layout
/// and hit testing are [MediaBar]; this keeps the per-element state and wires
/// it to the pointer, the keyboard and the embedder.
final class MediaControls {
	/// 13.3333 px is 10 pt.
	static final Font FONT = Font.of("system-ui", 13.3333F, false, false);

	private final PageView pv;

	/**
	 * The latest state per element, either reported by the embedder or predicted by send; an
	 * element with no entry reads as MediaState.INITIAL.
	 */
	private final java.util.Map<Element, MediaState> states = new java.util.IdentityHashMap<>();
	/**
	 * The box key each element was last drawn under, filled by look; refresh needs it to find the
	 * box again.
	 */
	private final java.util.Map<Element, String> keys = new java.util.IdentityHashMap<>();
	/// The last bar state drawn per element, so a change that alters nothing
	/// visible does not repaint.
	private final java.util.Map<Element, Long> drawn = new java.util.IdentityHashMap<>();
	/**
	 * The element with controls under the pointer, or null; only it uses hideAt.
	 */
	private Element hovered;
	/// True when the pointer is on the control row rather than on the picture.
	private boolean overRow;
	/**
	 * Clock time after which the hovered bar may hide, pushed 2.5 s ahead by pointer moves and by
	 * playback starting.
	 */
	private long hideAt;
	/**
	 * Key of the box whose timeline or volume is being dragged; non-null means a drag is in
	 * progress and the bar stays shown.
	 */
	private String dragKey;
	private MediaBar.Part dragPart = MediaBar.Part.NONE;
	/**
	 * Element of the last single press on the picture, kept with lastPressAt to detect a second
	 * press.
	 */
	private Element lastPress;
	/// The element whose captions menu is open, if any.
	private Element menuFor;
	private long lastPressAt;

	MediaControls(PageView pv) {
		this.pv = pv;
	}

	/// Whether this box shows a control bar at all.
	static boolean has(Box b) {
		// The controls attribute is read from the box's attributes, not the element's.
		return media(b) && b.attrs.containsKey("controls");
	}

	static boolean media(Box b) {
		return b != null
				&& b.kind == Box.Kind.ELEMENT
				&& b.source != null
				&& (b.tag.equals("video") || b.tag.equals("audio"));
	}

	/// The playing (1), muted (2), seeking (4) and waiting (8) bits.
	int flags(Element e) {
		MediaState s = states.get(e);
		if (s == null) {
			// Before any report only the muted attribute counts, so this gives 2 or 0.
			return e.has("muted") ? 2 : 0;
		}
		// Example: playing, muted and not seeking or waiting gives 1 | 2 = 3.
		return (s.paused() ? 0 : 1)
				| (s.muted() ? 2 : 0)
				| (s.seeking() ? 4 : 0)
				| (s.waiting() ? 8 : 0);
	}

	MediaState state(Element e) {
		MediaState s = states.get(e);
		return s == null ? MediaState.INITIAL : s;
	}

	/// The bar that would be drawn for this box in its current state.
	MediaBar bar(Box b) {
		PageView.Layer l = pv.layerStack.layerOf(b.key);
		// Without a layer there are no metrics, and text width falls back to 7 px per character,
		// so "0:05" measures 28.
		TextMetrics m = l == null ? null : l.metrics();
		// The bar is sized to the box minus its insets.
		return MediaBar.of(b.tag.equals("video"), b.w - b.insetX(), b.h - b.insetY(), state(b.source),
				captions(b),
				t -> m == null ? t.length() * 7D : m.textWidth(t, FONT));
	}

	/// The `<track>`s this player offers in its captions menu; only a `<video>` has one.
	private dev.calbevel.armaweave.page.MediaBar.Captions captions(Box b) {
		if (!b.tag.equals("video")) {
			return dev.calbevel.armaweave.page.MediaBar.Captions.NONE;
		}
		java.util.List<dev.calbevel.armaweave.page.TextTracks.Track> tracks = pv.textTracks.menu(b);
		if (tracks.isEmpty()) {
			return dev.calbevel.armaweave.page.MediaBar.Captions.NONE;
		}
		java.util.List<String> names = new java.util.ArrayList<>(tracks.size());
		for (int i = 0; i < tracks.size(); i++) {
			// The index is passed so a track can be named by its position.
			names.add(tracks.get(i).name(i));
		}
		return new dev.calbevel.armaweave.page.MediaBar.Captions(
				java.util.List.copyOf(names),
				pv.textTracks.chosenInMenu(b),
				b.source == menuFor);
	}

	/// How much of the surface cue text may use: all of it, except the part
	/// from the row down for a `<video>` whose bar is showing.
	float cueArea(Box b, float h) {
		if (!has(b) || !b.tag.equals("video") || !shows(b)) {
			return h;
		}
		// The row's top caps cue space, so cues stay above the bar.
		return Math.min(h, bar(b).rowY);
	}

	private boolean shows(Box b) {
		Element e = b.source;
		// The bar is kept by a drag on this box, by keyboard focus on it, or by the pointer on the
		// row or an open menu; only the hovered element passes a hide deadline, others pass 0.
		return MediaBar.shows(b.tag.equals("video"), state(e),
				b.key.equals(dragKey),
				pv.in.keyboardFocus && b.key.equals(pv.in.focusKey),
				e == hovered && overRow || e == menuFor,
				pv.clock.getAsLong(),
				e == hovered ? hideAt : 0L);
	}

	/// Records the box key and returns the bar to draw, or null when none shows.
	MediaBar look(Box b) {
		if (!has(b)) {
			return null;
		}
		keys.put(b.source, b.key);
		MediaBar bar = shows(b) ? bar(b) : null;
		/// Remembered so [#refresh] repaints only when this changes.
		drawn.put(b.source, bar == null ? 0L : bar.drawn(true));
		return bar;
	}

	private void refresh(Element e) {
		String key = keys.get(e);
		Box b = key == null ? null : pv.byKey.get(key);
		// A missing, replaced or no longer controlled box is skipped, so stale keys never repaint
		// another box.
		if (b == null || b.source != e || !has(b)) {
			return;
		}
		long now = shows(b) ? bar(b).drawn(true) : 0L;
		Long was = drawn.get(e);
		// No remembered state means the bar was never drawn, so it repaints.
		if (was == null || was != now) {
			pv.repaint(b);
		}
	}

	/// What the embedder reported about the element's playback.
	void state(Element e, MediaState s) {
		MediaState was = states.put(e, s);
		// Only the change from paused, or from unknown, to playing restarts the hide timer, and
		// only for the hovered element.
		if (e == hovered && !s.paused() && (was == null || was.paused())) {
			hideAt = pv.clock.getAsLong() + MediaBar.HIDE_NANOS;
		}
		refresh(e);
		// The flags change is announced after the repaint check.
		pv.mediaFlagsChanged(e);
	}

	void gone(Element e) {
		// All per-element data is dropped, and the hover and open menu are cleared if they were
		// this element.
		states.remove(e);
		keys.remove(e);
		drawn.remove(e);
		if (e == hovered) {
			hovered = null;
		}
		if (e == menuFor) {
			menuFor = null;
		}
	}

	void reset() {
		states.clear();
		keys.clear();
		drawn.clear();
		hovered = null;
		menuFor = null;
		dragKey = null;
	}

	/// Pointer position over the box, in window coordinates.
	void pointer(Box box, float x, float y) {
		// The old hover and row flag decide which bars need a refresh below.
		Element was = hovered;
		boolean row = overRow;
		if (has(box)) {
			hovered = box.source;
			MediaBar bar = bar(box);
			// Window coordinates become bar coordinates by subtracting the box's absolute position
			// and content offset.
			MediaBar.Part p = bar.hit(x - PageView.absX(box) - box.contentLeft(),
					y - PageView.absY(box) - box.contentTop());
			// The pointer counts as on the row when it hits a control, or when it is at or below
			// rowY even where no part is hit.
			overRow = p != MediaBar.Part.PICTURE
					&& p != MediaBar.Part.BIG_PLAY
					&& p != MediaBar.Part.NONE
					|| y - PageView.absY(box) - box.contentTop() >= bar.rowY;
			hideAt = pv.clock.getAsLong() + MediaBar.HIDE_NANOS;
		} else {
			hovered = null;
			overRow = false;
		}
		// The element left behind refreshes so its bar can hide.
		if (was != null && was != hovered) {
			refresh(was);
		}
		// The hovered element refreshes on every move, so a bar hidden by its deadline shows again.
		if (hovered != null) {
			refresh(hovered);
		}
	}

	/// Handles a press on a box with controls and returns true; returns false
	/// for any other box.
	boolean press(Box b, float x, float y) {
		if (!has(b)) {
			return false;
		}
		MediaBar bar = bar(b);
		float lx = x - PageView.absX(b) - b.contentLeft();
		float ly = y - PageView.absY(b) - b.contentTop();
		MediaBar.Part p = bar.hit(lx, ly);
		// The menu is handled first, so a press on the button or a row goes no further; any other
		// press also closes the menu.
		if (menu(b, bar, p, ly)) {
			return true;
		}
		// A press on no part or on the time readout is swallowed without a command.
		if (p == MediaBar.Part.NONE || p == MediaBar.Part.TIME) {
			return true;
		}
		long now = pv.clock.getAsLong();
		/// A second press on the picture within 400 ms toggles playback again
		/// and switches full screen where that is offered.
		boolean dbl = p == MediaBar.Part.PICTURE && lastPress == b.source && now - lastPressAt < PageView.DOUBLE_CLICK_NANOS;
		// After a double press lastPress is cleared, so presses at 0, 300 and 500 ms give one
		// double at 300 and a new single at 500.
		lastPress = p == MediaBar.Part.PICTURE && !dbl ? b.source : null;
		lastPressAt = now;
		if (dbl) {
			send(b, MediaBar.toggle(b.source, state(b.source)));
			if (state(b.source).fullscreenOffered()) {
				// send has already stored the toggled state, so this reads the state after the
				// toggle.
				send(b, MediaCommand.fullscreen(b.source, !state(b.source).fullscreen()));
			}
			return true;
		}
		if (p == MediaBar.Part.TIMELINE || p == MediaBar.Part.VOLUME) {
			// The drag starts here; the same press also gives the first command below, and later x
			// positions arrive through drag.
			dragKey = b.key;
			dragPart = p;
		}
		MediaCommand c = bar.press(b.source, p, lx);
		if (c != null) {
			send(b, c);
		}
		return true;
	}

	/// The captions menu: a press on its button toggles it, a press on a row
	/// chooses that track, and any other press closes it. Returns whether the
	/// press was on the button or a row.
	private boolean menu(Box b, MediaBar bar, MediaBar.Part p, float ly) {
		Element was = menuFor;
		if (p == MediaBar.Part.CAPTIONS) {
			// A second press on the same button closes the menu; a press on another player's
			// button moves it there.
			menuFor = was == b.source ? null : b.source;
		} else {
			menuFor = null;
			// A negative item means the press hit no row; row 0 passes -1.
			if (p == MediaBar.Part.MENU_ITEM && bar.item(ly) >= 0) {
				/// Row 0 stands for no track.
				pv.textTracks.choose(b, bar.item(ly) - 1);
			}
		}
		// The closed menu's player repaints, and so does the open one.
		if (was != null && was != menuFor) {
			refresh(was);
		}
		if (menuFor != null) {
			refresh(menuFor);
		}
		return p == MediaBar.Part.CAPTIONS || p == MediaBar.Part.MENU_ITEM;
	}

	boolean dragging() {
		return dragKey != null;
	}

	void drag(float x, boolean done) {
		Box b = pv.byKey.get(dragKey);
		// The part is read before a finishing drag clears it, so the release still sends its last
		// command.
		MediaBar.Part p = dragPart;
		if (done) {
			dragKey = null;
			dragPart = MediaBar.Part.NONE;
		}
		// If the box went away mid-drag, nothing is sent; a finished drag is already cleared.
		if (!has(b)) {
			return;
		}
		MediaCommand c = bar(b).press(b.source, p, x - PageView.absX(b) - b.contentLeft());
		if (c != null) {
			send(b, c);
		} else if (done) {
			refresh(b.source);
		}
	}

	boolean key(Box focused, String key) {
		if (!has(focused)) {
			return false;
		}
		// MediaBar decides the command from the key and current state; null leaves the key
		// unhandled.
		MediaCommand c = MediaBar.key(focused.source, state(focused.source), key);
		if (c == null) {
			return false;
		}
		send(focused, c);
		return true;
	}

	/// Apply the command to the known state first, then tell the embedder, so
	/// the bar shows the result without waiting for a reply.
	private void send(Box b, MediaCommand c) {
		// The predicted state is stored before anything else reads it.
		states.put(b.source, MediaBar.apply(state(b.source), c));
		// Starting playback under the pointer restarts the hide timer, like state(e, s) does.
		if (c.kind() == MediaCommand.Kind.PLAY && b.source == hovered) {
			hideAt = pv.clock.getAsLong() + MediaBar.HIDE_NANOS;
		}
		pv.mediaEvents.command(c);
		refresh(b.source);
		pv.mediaFlagsChanged(b.source);
	}

	/// When the hovered bar next wants to hide, or [Long#MAX_VALUE] when it does not.
	long nextWake() {
		// No wake while nothing is hovered, the pointer is on the row, or a drag holds the bar.
		if (hovered == null || overRow || dragKey != null) {
			return Long.MAX_VALUE;
		}
		MediaState s = state(hovered);
		// A deadline is returned only while playing and not ended, and only if it is still in the
		// future.
		return !s.paused() && !s.ended() && hideAt > pv.clock.getAsLong() ? hideAt : Long.MAX_VALUE;
	}

	void tick() {
		if (hovered == null) {
			return;
		}
		// The refresh repaints once the deadline has passed and the bar stops showing.
		refresh(hovered);
		if (nextWake() != Long.MAX_VALUE) {
			pv.wantFrame();
		}
	}
}
