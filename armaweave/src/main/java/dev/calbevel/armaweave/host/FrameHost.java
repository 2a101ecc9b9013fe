/*
 * Callback contract between a frame element and the window hosting it. create sizes the window and
 * comes before attach, which returns the Child page the frame serves. The remaining lifecycle
 * notices default to doing nothing, so a host overrides only the ones it needs. Subframe carries
 * what the element requested, and Child is sealed with Page as its only variant, made through
 * Child.page.
 */
package dev.calbevel.armaweave.host;

/**
 * What a frame element needs from the window that hosts it: sizing, the page it serves, and
 * notice of its lifecycle.
 */
interface FrameHost {

	/** Sizes the window for a frame, before {@link #attach}. Returns whether it did. */
	boolean create(Subframe frame);

	/** Makes the page this frame serves. */
	Child attach(Subframe frame);

	/** The page handed back by {@link #attach} has started. */
	default void started(Subframe frame, Child surface) {
	}

	/** The frame's window has shown or hidden. */
	default void shown(Subframe frame, boolean shown) {
	}

	/** The frame's window has changed. */
	default void changed(Subframe frame) {
	}

	/** The frame with this id is going away. */
	default void destroying(int id) {
	}

	/** The frame's window came off the host. */
	default void detached(Subframe frame) {
	}

	/** A frame element, carrying what it asked to be. */
	record Subframe(int id, int layer, Object element, String tag, String src, String srcdoc,
			String name, int ordinal, float width, float height,
			boolean dark, boolean preferDark,
			boolean scrolling, boolean placed, String parentUrl) {
	}

	/** The page a frame stands as. */
	sealed interface Child {
		/** A page a frame renders into a {@link HostedSurface} of its own. */
		record Page(HostedSurface surface) implements Child {}

		static Child page(HostedSurface surface) {
			return new Page(surface);
		}
	}
}
