/*
 * Lets a host react to context-menu requests in an embedded view. Each request carries a float
 * position and a required HitTestResult. The default ignores the request, NONE keeps that default,
 * and Forwarding passes requests on to another handler unchanged.
 */
package dev.calbevel.armaweave.embed;

import java.util.Objects;

public interface ContextMenuHandler {
	public static ContextMenuHandler NONE = new ContextMenuHandler() {
	};

	default void onContextMenu(ContextMenu event) {
	}

	public final class ContextMenu extends Event {
		private final float x;
		private final float y;
		private final HitTestResult hit;

		public ContextMenu(View view, float x, float y, HitTestResult hit) {
			super(view);
			this.x = x;
			this.y = y;
			// The hit result is required, so a handler can read hit() without a null check. The
			// coordinates are stored as given.
			this.hit = Objects.requireNonNull(hit, "hit");
		}

		public float x() {
			return this.x;
		}

		public float y() {
			return this.y;
		}

		public HitTestResult hit() {
			return this.hit;
		}
	}

	/**
	 * Subclass and override onContextMenu to wrap another handler, calling super to keep the
	 * delegation.
	 */
	public static class Forwarding implements ContextMenuHandler {
		private final ContextMenuHandler to;

		public Forwarding(ContextMenuHandler to) {
			this.to = Objects.requireNonNull(to, "to");
		}

		@Override
		public void onContextMenu(ContextMenuHandler.ContextMenu event) {
			this.to.onContextMenu(event);
		}
	}
}
