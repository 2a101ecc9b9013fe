/*
 * Describes how an overlay opens, as an immutable value. The factories fill typical settings: NaN
 * marks an unset position, and all kinds except toast close on Escape and on an outside press. The
 * two `closeOn` methods return modified copies.
 */
package dev.calbevel.armaweave.data;

/**
 * How an overlay opens: its {@link Kind}, an optional anchor id or position (NaN when unset), whether it opens at
 * the pointer, a time in seconds, and whether Escape or an outside press closes it.
 */
public record Open(Kind kind, String anchorId,
				   float x, float y, boolean atPointer,
				   float seconds, boolean closeOnEscape, boolean closeOnOutside)
		implements Data
{
	public static Open modal()
			{ return new Open(Kind.MODAL, null, Float.NaN, Float.NaN, false, 0, true, true); }

	public static Open popup(String anchorId)
			{ return new Open(Kind.POPUP, anchorId, Float.NaN, Float.NaN, false, 0, true, true); }

	/**
	 * The only factory that sets a fixed position. The others leave x and y as NaN.
	 */
	public static Open menuAt(float x, float y)
		{ return new Open(Kind.MENU, null, x, y, false, 0, true, true); }

	public static Open menuAtPointer()
			{ return new Open(Kind.MENU, null, Float.NaN, Float.NaN, true, 0, true, true); }

	/** A toast carrying `seconds`; neither Escape nor an outside press closes it. */
	public static Open toast(float seconds)
		{ return new Open(Kind.TOAST, null, Float.NaN, Float.NaN, false, seconds, false, false); } //toast does not need or use an escape key to close

	/**
	 * Returns a copy with every other component kept, so chained calls compose.
	 */
	public Open closeOnEscape(boolean v)
			{ return new Open(kind, anchorId, x, y, atPointer, seconds, v, closeOnOutside); }

	public Open closeOnOutside(boolean v)
			{ return new Open(kind, anchorId, x, y, atPointer, seconds, closeOnEscape, v); }


	public enum Kind
	{
		SCREEN, MODAL, POPUP, MENU, TOAST, TOOLTIP, GHOST
	}


}
