/*
 * Lets page code open, replace and leave pages without knowing whether they sit in the game or in
 * a popped-out window. present routes to push for a popped host and to ArmaWeaveScreens otherwise,
 * and GAME is the in-game host.
 */
package com.callaza.soundstage.client.armaweave;

/**
 * Where a page is shown: in the game, or popped out into its own window.
 */
public interface PageHost {

	/** True when the page is popped out into its own window. */
	boolean popped();

	/**
	 * Moves to another page in the same place; {@code null} when nothing was shown.
	 */
	Shown push(String title, String page, Object model, Runnable closed);

	/**
	 * Leaves this place; {@code inGame} runs when leaving to the game.
	 */
	void leave(Runnable inGame);

	/** Where this page's toasts show. */
	PageToasts toasts();

	/**
	 * Opens a page: pushed in place when popped out, otherwise as a new screen; {@code null} when it could not
	 * be shown.
	 */
	static Shown present(PageHost host, String title, String page, Object model, Runnable closed) {
		// Popped hosts replace the page in their own window, and the screen path is never tried.
		if (host.popped()) return host.push(title, page, model, closed);
		// A failed show gives null; on success the handle comes from ArmaWeaveScreens.shown().
		if (!ArmaWeaveScreens.show(title, page, model, closed)) return null;
		return ArmaWeaveScreens.shown();
	}

	/** The host for pages shown in the game. */
	PageHost GAME = new PageHost() {
		@Override
		public boolean popped() {
			return false;
		}

		@Override
		public Shown push(String title, String page, Object model, Runnable closed) {
			return null;
		}

		@Override
		public void leave(Runnable inGame) {
			if (inGame != null) inGame.run();
		}

		@Override
		public PageToasts toasts() {
			return ArmaWeaveScreens.toasts();
		}
	};
}
