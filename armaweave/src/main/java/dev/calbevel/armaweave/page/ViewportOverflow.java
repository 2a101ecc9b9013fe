/*
 * Called as each element box is styled: a body box settles its parent, and a viewport-root box
 * settles itself. settle decides the root box's layout style. When nothing propagates, that is the
 * root's own style. Otherwise it is a view carrying the body's viewport overflow and, for an html
 * root, the direction used from the root and body styles. An existing matching view is reused.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.css.Overflow;
import dev.calbevel.armaweave.css.Style;

/**
 * Viewport overflow propagation: the root's layout style takes the body's viewport overflow, when a body child
 * provides one, and an {@code html} root takes the used direction resolved from the root and body styles.
 */
final class ViewportOverflow {

	private ViewportOverflow() { }

	/**
	 * Re-settle the root when a body or viewport root element box is styled.
	 *
	 * @param b The styled box.
	 * @param s Its style.
	 */
	static void styled(Box b, Style s) {
		// Generated boxes and non-element boxes never trigger propagation.
		if (b.kind != Box.Kind.ELEMENT || b.generated) return;
		if (s.body) { Instance up = b.inst.parent; if (up != null) settle(up); }
		else if (s.viewportRoot()) settle(b.inst);
	}

	/**
	 * Settle the holder's layout style: its own style when nothing is propagated, else a view of it with the
	 * propagated overflow and direction.
	 *
	 * @param holder The root instance.
	 */
	static void settle(Instance holder) {
		Box b = holder.box;
		Style own = holder.style;
		// The holder must still own its box and have a style; otherwise nothing is set.
		if (b == null || b.inst != holder || own == null) return;
		Style body = bodyOf(holder);
		/* an html root lays out in the direction used from the root and body styles */
		final boolean page = holder.parent == null && "html".equals(b.tag);
		// A root other than html, or one with a parent, keeps its own direction.
		final boolean layoutRtl = page ? WritingModes.usedDirection(own, body) : own.rtl;
		Overflow viewportX = own.overflowX, viewportY = own.overflowY;
		// A body with viewportX set supplies both axes; otherwise the root's own overflow stays.
		if (body != null && body.viewportX != null) { viewportX = body.viewportX; viewportY = body.viewportY; }
		// When nothing differs, the own style is used directly and no view is made.
		if (viewportX == own.overflowX && viewportY == own.overflowY && layoutRtl == own.rtl) {
			b.layoutStyle(own);
			return;
		}
		/* reuse the box's current style when it already is the matching view */
		Style shared = b.style;
		// Reusing a matching view avoids allocating a new style on every restyle.
		if (shared == null || !shared.viewOf(own, viewportX, viewportY, layoutRtl))
			shared = own.withViewport(viewportX, viewportY, layoutRtl);
		b.layoutStyle(shared);
	}

	/**
	 * The style of the holder's first body child.
	 *
	 * @param holder The holder.
	 * @return The body's style, or {@code null} when there is no body child.
	 */
	private static Style bodyOf(Instance holder) {
		for (Instance kid : holder.kids) {
			Style st = kid.style;
			if (st != null && st.body) return st;
		}
		return null;
	}
}
