/*
 * Holds one navigable's tree links and per-window state behind the Navigable interface, with
 * package-level setters called as a window is created, loaded, opened from script and closed.
 * Children are kept by container element identity in a synchronized map; opened and removed change
 * it and then run the onChildren listener. Both closing and close feed closed(), and an opener
 * that reads closed is reported as none.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.dom.Document;
import dev.calbevel.armaweave.embed.Navigable;
import dev.calbevel.armaweave.html.Element;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * One frame's place in the navigable tree: its parent, its container element, its child frames
 * keyed by their elements, the document it has loaded, what opened it, and the view that shows it.
 *
 * <p>Mutable state is {@code volatile}, since it is read and written from more than one thread.
 */
final class FrameNavigable implements Navigable {

	private final FrameNavigable parent;
	private final Element container;
	/**
	 * Keys compare by identity, so distinct elements that are equal stay separate entries; the
	 * synchronized wrapper covers single calls, and iteration must hold its lock, as childList
	 * does.
	 */
	private final Map<Element, FrameNavigable> children = Collections.synchronizedMap(new IdentityHashMap<>());

	private volatile Document document;
	private volatile boolean closed;
	/** Set once closing starts, so {@link #closed()} already reads true. */
	private volatile boolean closing;

	private volatile FrameNavigable opener;
	private volatile String targetName = "";
	/** Whether a script opened this window. */
	private volatile boolean scriptCreated;
	private volatile Object scriptData;
	private volatile int sandbox;

	/**
	 * Set only by createdBy and, unlike opener, left alone by disownOpener.
	 */
	private volatile FrameNavigable navigator;
	private volatile String url = "";
	private volatile HostedView view;
	private volatile int popupFlags;
	private volatile Runnable onChildren;

	FrameNavigable(FrameNavigable parent, Element container) {
		this.parent = parent;
		this.container = container;
	}

	@Override public Navigable parent() { return parent; }
	@Override public Element container() { return container; }
	@Override public Document document() { return document; }

	@Override
	public Navigable child(Object container) {
		// A null container returns null before the map is touched.
		return container == null ? null : children.get(container);
	}

	@Override
	public boolean closed() { return closed || closing; }

	@Override
	public Navigable opener() {
		// Read once into a local, so the null check and the closed check see the same opener even
		// if another thread changes the field.
		FrameNavigable o = opener;
		// A closed opener reads as none.
		return o == null || o.closed() ? null : o;
	}

	@Override
	public void disownOpener() {
		opener = null;
	}

	@Override
	public String targetName() { return targetName; }

	@Override
	public void targetName(String name) { targetName = name; }

	/** This window was opened by a script; the opener is kept only when asked to. */
	void openedBy(FrameNavigable by, boolean keepOpener) {
		scriptCreated = true;
		// Without keepOpener the opener is cleared, so opener() returns null even though
		// scriptCreated is true.
		opener = keepOpener ? by : null;
	}

	/** What asked for this window, and the popup flags it asked with. */
	void createdBy(FrameNavigable by, int flags) {
		navigator = by;
		popupFlags = flags;
	}

	int popupFlags() {
		return popupFlags;
	}

	FrameNavigable navigator() {
		return navigator;
	}

	String url() {
		return url;
	}

	void url(String url) {
		this.url = url;
	}

	HostedView view() {
		return view;
	}

	void view(HostedView view) {
		this.view = view;
	}

	boolean scriptCreated() {
		return scriptCreated;
	}

	/** Marks the window as closing. */
	void closing() {
		closing = true;
	}

	@Override
	public Object scriptData() { return scriptData; }

	@Override
	public void scriptData(Object data) { scriptData = data; }

	@Override
	public void onChildren(Runnable listener) { onChildren = listener; }

	/** A snapshot of the child frames, never the live map. */
	FrameNavigable[] childList() {
		// Iterating a synchronized map's view requires holding its lock; the copied array lets
		// callers walk the children without it.
		synchronized (children) {
			return children.values().toArray(new FrameNavigable[0]);
		}
	}

	/** Adds a child under its container element and notifies the listener. */
	void opened(FrameNavigable child) {
		// A child with no container is never stored, yet the listener still runs; a second child
		// under the same element replaces the first.
		if (child.container != null) children.put(child.container, child);
		changed();
	}

	/** Removes a child under its container element and notifies the listener. */
	void removed(FrameNavigable child) {
		// The two-argument remove drops the entry only if it still maps to this child, so removing
		// a replaced child leaves its successor in place.
		if (child.container != null) children.remove(child.container, child);
		changed();
	}

	private void changed() {
		// The listener is read once, so a concurrent change cannot null it between the check and
		// the call.
		Runnable r = onChildren;
		if (r != null) r.run();
	}

	void document(Document document) { this.document = document; }

	/** Forgets the document only if it is still the one this frame holds. */
	void documentClosed(Document closing) {
		// Identity comparison stops a late close of an old document from clearing the newer one
		// that replaced it.
		if (document == closing) document = null;
	}

	int sandbox() { return sandbox; }
	void sandbox(int sandbox) { this.sandbox = sandbox; }

	/**
	 * Nothing here resets closed or closing, so once either is set, closed() stays true.
	 */
	void close() { closed = true; }
}
