/*
 * Describes what the mod needs from a pop-out window. Events is the callback side the window
 * reports into, registered through listen, while the remaining methods are commands and queries
 * the mod issues, from showing a target to size, placement, cursor and clipboard. Hit lets the
 * window classify a point as page, drag area or one of eight resize edges and corners, and Cursor
 * lists the shapes a page can request.
 */
package dev.calbevel.armalib.ui.weave;

import dev.calbevel.armalib.ui.surface.SurfaceTarget;
import dev.calbevel.armaweave.embed.DecodedPicture;
import dev.calbevel.armaweave.input.InputEvent;

/**
 * A pop-out's window as the mod sees it.
 */
interface PopoutSurface {
	/** What the window reports. */
	interface Events {
		/** What lies at the point. */
		Hit hit(int x, int y, boolean pressed);

		/** When the user asks to close the window. */
		void closeRequested();

		/** When the pointer enters or leaves the window. */
		void hovered(boolean over);

		/** When the window's state changes. */
		void stateChanged();

		/** When the window has to show the page again. */
		void redraw();

		/** When the modifier keys change. */
		void modifiers(boolean shift, boolean control);

		/**
		 * Pointer positions arrive as floats, unlike the int points handed to hit.
		 */
		void mouseMove(float x, float y);

		/** When a mouse button goes down or up. */
		void mouseButton(boolean down, int button, float x, float y);

		void wheel(float x, float y, boolean precise);

		void text(String text);

		void key(InputEvent.Key key);

		void zoom(int direction);

		void zoomReset();

		/** An event of a tracing window. */
		void traced(String event, int width, int height, boolean frameHasTime);
	}

	/** What is under a window point. */
	enum Hit {
		/**
		 * The resize constants go clockwise round the window, starting at the top-left corner.
		 */
		PAGE,
		DRAG,
		RESIZE_TOP_LEFT,
		RESIZE_TOP,
		RESIZE_TOP_RIGHT,
		RESIZE_RIGHT,
		RESIZE_BOTTOM_RIGHT,
		RESIZE_BOTTOM,
		RESIZE_BOTTOM_LEFT,
		RESIZE_LEFT
	}

	/** The cursor shapes a page asks of a window. */
	enum Cursor {
		DEFAULT,
		POINTER,
		TEXT,
		CROSSHAIR,
		MOVE,
		EW_RESIZE,
		NS_RESIZE,
		NWSE_RESIZE,
		NESW_RESIZE,
		NOT_ALLOWED
	}

	/**
	 * Sets the receiver of the Events callbacks declared above.
	 */
	void listen(Events events);

	/** Handles what the window has reported since the last call. */
	void pump();

	/** Puts a target of the surface on the window; returns whether it was shown. */
	boolean show(SurfaceTarget target);

	/** The framebuffer size in pixels. */
	int[] pixels();

	/** The window size in points, which scaling can leave apart from {@link #pixels()}. */
	int[] points();

	float density();

	float displayScale();

	boolean maximized();

	boolean minimized();

	boolean focused();

	boolean leftPressed();

	void minimize();

	void maximize();

	void restore();

	void raise();

	void size(int width, int height);

	void position(int x, int y);

	boolean keepOnScreen();

	void title(String title);

	void icon(DecodedPicture picture);

	void cursor(Cursor cursor);

	String clipboard();

	void clipboard(String text);

	/** A description of the window's state, for the trace. */
	String state();

	/** The video driver underneath, read for the record of {@link PopoutTrace}. */
	String driver();

	/**
	 * Ends the window; nothing in this interface reopens it.
	 */
	void close();
}
