/*
 * Lets the user drag the border of a box whose style allows resizing, and remembers the size the
 * box was dragged to. A press goes to startResize, which finds the topmost box border within the
 * grip band and records that box's key and the edges grabbed. Each later dragResize finds the box
 * again by its key, works out a size that brings the moving edge to the pointer, clamps it, and
 * stores it in USER_SIZES. It then rebuilds the top layer at once. startResize must run before the
 * first dragResize, because the ratio and last-move fields carry over between moves.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Resize;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

final class Resizing {

	/**
	 * Sizes the user dragged boxes to, as {width, height}, keyed by page path and box key.
	 */
	static final Map<String, float[]> USER_SIZES = new ConcurrentHashMap<>();

	/**
	 * Width of the edge where a resize grip sits, in pixels. A press inside this band grabs the
	 * border rather than the content.
	 */
	private static final float GRIP = 6f;
	/**
	 * Lower bounds for a dragged border, in pixels. Above these, the border is limited only by the
	 * page view's bounds.
	 */
	private static final float MIN_W = 160f;
	private static final float MIN_H = 120f;

	// Resize-edge bits: which borders a drag moves. Left/right drive width and the others drive
	// height; a corner ORs one of each, so it moves both at once.
	private static final int LEFT   = 1, RIGHT = 2;
	private static final int TOP    = 4, BOTTOM = 8;

	final PageView pv;

	Resizing(PageView pv) {
		this.pv = pv;
	}

	/**
	 * The top document's source path, used to key user sizes per page so each document keeps
	 * its own.
	 */
	String pageKey() {
		// Only layer 0 is read, which fits gripAt: a drag can start only on a page with a single
		// layer. Every page without a parsed source shares one key.
		ParseCache.Parsed p = pv.layers.get(0).parsed;
		return p == null ? "" : p.path();
	}

	/**
	 * A resizable box, the edge bits grabbed on it, and its position in window coordinates.
	 */
	private record Grip(Box box, int edges, float x, float y) {}

	/**
	 * The grip under a window point, or null. Only a page with a single layer can be resized.
	 */
	private Grip gripAt(float px, float py) {
		if (pv.layers.size() == 1 && pv.layers.get(0).box != null)
			return grip(pv.layers.get(0).box, px, py, 0, 0);
		return null;
	}

	/**
	 * The grip the point lands on: kids are tried last to first, before the box itself, so the
	 * topmost resizable box whose border is near the point wins.
	 */
	private static Grip grip(Box b, float px, float py, float ox, float oy) {
		if (b.kind == Box.Kind.TEXT)
			return null;
		float x = ox + b.x, y = oy + b.y;
		float cy = y - b.scrollY;
		// Kid offsets are shifted back by this box's scroll, so a scrolled child is tested where
		// it is drawn. This box's own border still uses the unscrolled y, since cy only reaches
		// the kids.
		for (int i = b.kids.size() - 1; i >= 0; i--) {
			Grip g = grip(b.kids.get(i), px, py, x - b.scrollX, cy);
			if (g != null)
				return g;
		}
		Resize r = b.style.resize;
		if (r == Resize.NONE)
			return null;

		int e = 0;
		// Side borders reach past the box vertically and vice versa by the grip, so the corners stay
		// reachable.
		boolean alongY = py >= y - GRIP && py <= y + b.h + GRIP;
		boolean alongX = px >= x - GRIP && px <= x + b.w + GRIP;
		// RIGHT is tested only when LEFT missed, so a box 12 pixels wide or less always takes
		// LEFT. For a box at x=100 with w=200 and h=50, a press at px=297 gives |297-300|=3 ≤ 6,
		// so the result is RIGHT. If py is also within 6 of y+50, BOTTOM is added too, giving a
		// corner grip.
		if (r != Resize.VERTICAL && alongY) {
			if (Math.abs(px - x) <= GRIP) e |= LEFT;
			else if (Math.abs(px - (x + b.w)) <= GRIP) e |= RIGHT;
		}
		if (r != Resize.HORIZONTAL && alongX) {
			if (Math.abs(py - y) <= GRIP) e |= TOP;
			else if (Math.abs(py - (y + b.h)) <= GRIP) e |= BOTTOM;
		}
		return e == 0 ? null : new Grip(b, e, x, y);
	}

	/**
	 * The grip for the box with the given key, found again each drag move from its key so the live
	 * Box can be read fresh. It carries no edges: a drag moves whatever bits the press set.
	 */
	private static Grip findGrip(Box b, String key, float ox, float oy) {
		if (b.kind == Box.Kind.TEXT)
			return null;
		float x = ox + b.x, y = oy + b.y;
		if (key.equals(b.key))
			return new Grip(b, 0, x, y);
		for (Box kid : b.kids) {
			Grip g = findGrip(kid, key, x - b.scrollX, y - b.scrollY);
			if (g != null)
				return g;
		}
		return null;
	}

	String resizeKey;
	private int resizeEdges;

	/**
	 * How far the moving edge travels per unit of size on each axis; negative for a left or top
	 * edge.
	 */
	private float ratioX, ratioY;
	/**
	 * Box size and moving edge at the last move, used to measure the ratios again as the drag runs.
	 */
	private float lastW = Float.NaN, lastH = Float.NaN, lastEdgeX, lastEdgeY;

	/**
	 * Starts a drag when a press lands on the grip of a box with {@code resize}. Returns true when a
	 * grip was hit.
	 */
	boolean startResize(float x, float y) {
		Grip g = gripAt(x, y);
		if (g == null)
			return false;
		resizeKey = g.box().key;
		resizeEdges = g.edges();
		// Each ratio starts at ±1 because a left or top edge moves against the growth of the size.
		// dragResize refines the ratios once it has seen real moves.
		ratioX = (g.edges() & LEFT) != 0 ? -1 : 1;
		ratioY = (g.edges() & TOP) != 0 ? -1 : 1;
		lastW = lastH = Float.NaN;
		return true;
	}

	/** Resizes the dragged box toward the pointer from its current size and rebuilds the page. */
	void dragResize(float px, float py) {
		// The search starts from the top layer's root at offset zero on every move, because each
		// move rebuilds the page and the Box seen at the press may be out of date.
		Grip g = findGrip(pv.layers.get(0).box, resizeKey, 0, 0);
		if (g == null)
			return; // the box is no longer in the tree
		Box b = g.box();

		float w = b.w, h = b.h;
		if ((resizeEdges & (LEFT | RIGHT)) != 0) {
			float edge = (resizeEdges & LEFT) != 0 ? g.x() : g.x() + w;
			// A ratio is measured only when the size changed by more than half a pixel since the
			// last move, so the division below never uses a near-zero denominator.
			if (!Float.isNaN(lastW) && Math.abs(w - lastW) > .5f)
				ratioX = measured(ratioX, (edge - lastEdgeX) / (w - lastW));
			lastW = w;
			lastEdgeX = edge;
			// Right edge at 300, pointer at 320, ratioX 1 gives w += 20. If the box grows about
			// its centre, the measured ratio is 0.5, so w += 40 and the edge still lands on the
			// pointer. Left edge at 100, pointer at 90, ratioX -1 gives w += 10.
			w += (px - edge) / ratioX;
		}
		if ((resizeEdges & (TOP | BOTTOM)) != 0) {
			float edge = (resizeEdges & TOP) != 0 ? g.y() : g.y() + h;
			if (!Float.isNaN(lastH) && Math.abs(h - lastH) > .5f)
				ratioY = measured(ratioY, (edge - lastEdgeY) / (h - lastH));
			lastH = h;
			lastEdgeY = edge;
			h += (py - edge) / ratioY;
		}
		// The upper bound is the view's width and the lower bound is MIN_W, unless the view is
		// narrower. With pv.width 100, both bounds are 100, so w becomes 100.
		w = Math.max(Math.min(MIN_W, pv.width), Math.min(pv.width, w));
		h = Math.max(Math.min(MIN_H, pv.height), Math.min(pv.height, h));

		USER_SIZES.put(pageKey() + "|" + resizeKey, new float[]{w, h});
		// Building right away, rather than waiting for the scheduled frame, lets the next drag
		// move read the box's new size and edge.
		pv.layers.get(0).markBuild("dragResize");
		pv.schedule();
		pv.pipeline.buildDirty(new long[2]);
	}

	/**
	 * The measured ratio, kept to a magnitude between 0.25 and 1; a NaN or near-zero measurement
	 * keeps the previous one.
	 */
	private static float measured(float previous, float seen) {
		if (Float.isNaN(seen) || Math.abs(seen) < .2f)
			return previous;
		// A seen ratio of -2 gives -1, 0.3 stays 0.3, and 0.1 keeps the previous ratio, because it
		// is under 0.2.
		return Math.signum(seen) * Math.max(.25f, Math.min(1f, Math.abs(seen)));
	}
}
