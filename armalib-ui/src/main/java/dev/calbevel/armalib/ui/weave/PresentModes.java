/*
 * Picks a swap chain present mode from any enum by comparing constant names with Vulkan's mode
 * names, so it is not tied to the device API's own enum type.
 */
package dev.calbevel.armalib.ui.weave;

import java.util.Collection;
import java.util.List;

/**
 * The swap chain present modes a pop-out window may ask for through the device,
 * compared by their {@code VkPresentModeKHR} names.
 */
final class PresentModes {
	/** The order the modes are checked in, freest first. */
	static final List<String> ORDER = List.of("MAILBOX", "IMMEDIATE", "FIFO_RELAXED", "FIFO");

	private PresentModes() {
	}

	/** The first present mode of {@link #ORDER} that {@code supported} offers, else any one offered, else null. */
	static <E extends Enum<E>> E pick(final Collection<E> supported) {
		// ORDER is the outer loop, so preference decides rather than the order of supported:
		// offered FIFO then MAILBOX, MAILBOX is returned.
		for (final String name : ORDER) {
			for (final E mode : supported) {
				if (mode.name().equals(name)) {
					return mode;
				}
			}
		}
		return supported.isEmpty() ? null : supported.iterator().next();
	}

	/** Whether a mode waits for a vertical blank: FIFO or FIFO_RELAXED. */
	static boolean waitsForRefresh(final Enum<?> mode) {
		// A null mode counts as not waiting.
		return mode != null && (mode.name().equals("FIFO") || mode.name().equals("FIFO_RELAXED"));
	}
}
