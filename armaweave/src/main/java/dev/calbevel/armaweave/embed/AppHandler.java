/*
 * Defines the callbacks a host receives about an embedded app's actions, activations, regions and
 * closed layers, with one small immutable event class per callback. Every callback has an empty
 * default, so an implementation overrides only the events it needs. NONE ignores everything.
 * Forwarding passes each event on unchanged to another handler, so a subclass can override one
 * method and still delegate the rest.
 */
package dev.calbevel.armaweave.embed;

import java.util.Objects;

public interface AppHandler {
	/**
	 * A shared handler that keeps every default and ignores all events. Use it in place of null
	 * when no handler is wanted.
	 */
	public static AppHandler NONE = new AppHandler() {
	};

	default void afterAction(AfterAction event) {
	}

	default void onActionError(ActionError event) {
	}

	default void onActivated(Activated event) {
	}

	default void onRegion(Region event) {
	}

	default void onLayerClosed(LayerClosed event) {
	}

	/**
	 * Reported after an action runs on the given layer. ActionError is the matching event for an
	 * action that throws.
	 */
	public final class AfterAction extends Event {
		private final int layer;
		private final String action;

		public AfterAction(View view, int layer, String action) {
			super(view);
			this.layer = layer;
			this.action = action;
		}

		public int layer() {
			return this.layer;
		}

		public String action() {
			return this.action;
		}
	}

	/**
	 * Carries the RuntimeException an action threw, along with the layer and the action name, so
	 * the handler can tell which one failed.
	 */
	public final class ActionError extends Event {
		private final int layer;
		private final String action;
		private final RuntimeException error;

		public ActionError(View view, int layer, String action, RuntimeException error) {
			super(view);
			this.layer = layer;
			this.action = action;
			this.error = error;
		}

		public int layer() {
			return this.layer;
		}

		public String action() {
			return this.action;
		}

		public RuntimeException error() {
			return this.error;
		}
	}

	public final class Activated extends Event {
		private final int layer;
		private final String key;
		private final String tag;

		public Activated(View view, int layer, String key, String tag) {
			super(view);
			this.layer = layer;
			this.key = key;
			this.tag = tag;
		}

		public int layer() {
			return this.layer;
		}

		public String key() {
			return this.key;
		}

		public String tag() {
			return this.tag;
		}
	}

	/**
	 * Reports a keyed rectangle on a layer as x, y, width and height floats. The constructor takes
	 * them in that order.
	 */
	public final class Region extends Event {
		private final int layer;
		private final String key;
		private final float x;
		private final float y;
		private final float width;
		private final float height;

		public Region(View view, int layer, String key, float x, float y, float width, float height) {
			super(view);
			this.layer = layer;
			this.key = key;
			this.x = x;
			this.y = y;
			this.width = width;
			this.height = height;
		}

		public int layer() {
			return this.layer;
		}

		public String key() {
			return this.key;
		}

		public float x() {
			return this.x;
		}

		public float y() {
			return this.y;
		}

		public float width() {
			return this.width;
		}

		public float height() {
			return this.height;
		}
	}

	public final class LayerClosed extends Event {
		private final int layer;

		public LayerClosed(View view, int layer) {
			super(view);
			this.layer = layer;
		}

		public int layer() {
			return this.layer;
		}
	}

	/**
	 * Delegates every callback to the wrapped handler. Override a single method and call super to
	 * keep the delegation for that event.
	 */
	public static class Forwarding implements AppHandler {
		private final AppHandler to;

		public Forwarding(AppHandler to) {
			// The target is checked once here, so the forwarding methods never need a null check.
			this.to = Objects.requireNonNull(to, "to");
		}

		@Override
		public void afterAction(AppHandler.AfterAction event) {
			this.to.afterAction(event);
		}

		@Override
		public void onActionError(AppHandler.ActionError event) {
			this.to.onActionError(event);
		}

		@Override
		public void onActivated(AppHandler.Activated event) {
			this.to.onActivated(event);
		}

		@Override
		public void onRegion(AppHandler.Region event) {
			this.to.onRegion(event);
		}

		@Override
		public void onLayerClosed(AppHandler.LayerClosed event) {
			this.to.onLayerClosed(event);
		}
	}
}
