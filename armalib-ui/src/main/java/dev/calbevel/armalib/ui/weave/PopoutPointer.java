/*
 * Tracks the pointer of a pop-out window and forwards its moves and button changes to the page
 * consumer. A bitmask of the buttons whose press reached the page is attached to every event,
 * together with the last modifiers, and releases are filtered against it so the page only ever
 * sees a release after its press.
 */
package dev.calbevel.armalib.ui.weave;

import dev.calbevel.armaweave.input.InputEvent;

import java.util.function.Consumer;

/**
 * The pointer of a pop-out window, deciding how its buttons reach the page.
 *
 * <p>A button the page saw go down gets its release, and a release is never sent
 * for a button the page never saw pressed.
 */
final class PopoutPointer {
	/**
	 * Bit of button 0, the only button mainButton can release.
	 */
	private static final int MAIN = InputEvent.Pointer.buttonBit(0);

	private final Consumer<InputEvent> page;
	/**
	 * Set by presses and cleared by releases or mainButton; a release whose bit is clear never
	 * reaches the page.
	 */
	private int buttons;
	/**
	 * Kept from the last modifiers call and attached to every event until it changes.
	 */
	private int modifiers;
	private float x;
	private float y;

	PopoutPointer(final Consumer<InputEvent> page) {
		this.page = page;
	}

	float x() {
		return x;
	}

	float y() {
		return y;
	}

	void modifiers(final int modifiers) {
		this.modifiers = modifiers;
	}

	void move(final float x, final float y) {
		this.x = x;
		this.y = y;
		page.accept(InputEvent.Pointer.move(x, y, buttons, modifiers));
	}

	void button(final boolean down, final int button, final float x, final float y) {
		final int bit = InputEvent.Pointer.buttonBit(button);
		if (!down && (buttons & bit) == 0) {
			// There is no press to release at the page.
			return;
		}

		this.x = x;
		this.y = y;
		// The mask is updated before sending, so a press event already includes its own button and
		// a release event no longer does.
		buttons = down ? (buttons | bit) : (buttons & ~bit);
		if (down) {
			page.accept(InputEvent.Pointer.press(x, y, button, buttons, modifiers));
		} else {
			page.accept(InputEvent.Pointer.release(x, y, button, buttons, modifiers));
		}
	}

	/** Tells the page the pointer has left the window. */
	void leave() {
		page.accept(InputEvent.Pointer.leave());
	}

	/**
	 * Releases the main button at the last pointer position when it is up but its
	 * press is still held at the page. Returns whether it did.
	 */
	boolean mainButton(final boolean down) {
		// A down report or an already-clear bit means nothing is owed; otherwise the release goes
		// out at the stored position, since none comes with this call.
		if (down || (buttons & MAIN) == 0) {
			return false;
		}

		buttons &= ~MAIN;
		page.accept(InputEvent.Pointer.release(x, y, 0, buttons, modifiers));
		return true;
	}
}
