/*
 * Reports presentation changes from an embedded view to the host: announcements, link hovers,
 * titles, cursors, content size, favicons and console messages. Each one arrives as a small
 * immutable event class built around the view. Every callback defaults to doing nothing, so NONE
 * ignores them all. Forwarding passes every event unchanged to another handler and is meant to be
 * subclassed where only some events need overriding. The two list-carrying events copy their lists
 * when built.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.data.IconLink;

import java.util.List;
import java.util.Objects;

public interface DisplayHandler {
	/**
	 * A handler with no overrides, to use where no display handling is wanted.
	 */
	public static DisplayHandler NONE = new DisplayHandler() {
	};

	default void onAnnounce(Announce event) {
	}

	default void onLinkHover(LinkHover event) {
	}

	default void onTitleChange(TitleChange event) {
	}

	default void onCursorChange(CursorChange event) {
	}

	default void onContentSize(ContentSize event) {
	}

	default void onFaviconChange(FaviconChange event) {
	}

	default void onConsole(Console event) {
	}

	public final class Announce extends Event {
		private final String text;

		public Announce(View view, String text) {
			super(view);
			this.text = text;
		}

		public String text() {
			return this.text;
		}
	}

	/**
	 * Carries two strings, href and url, exactly as the caller passes them. Nothing here derives
	 * one from the other.
	 */
	public final class LinkHover extends Event {
		private final String href;
		private final String url;

		public LinkHover(View view, String href, String url) {
			super(view);
			this.href = href;
			this.url = url;
		}

		public String href() {
			return this.href;
		}

		public String url() {
			return this.url;
		}
	}

	public final class TitleChange extends Event {
		private final String title;

		public TitleChange(View view, String title) {
			super(view);
			this.title = title;
		}

		public String title() {
			return this.title;
		}
	}

	/**
	 * A cursor image URL with its hotspot offsets given as floats.
	 */
	public record CursorImage(String url, float hotspotX, float hotspotY) {
	}

	public final class CursorChange extends Event {
		private final String cursor;
		private final List<CursorImage> images;

		/**
		 * The cursor string is kept as given. images holds any cursor images that came with it.
		 */
		public CursorChange(View view, String cursor, List<CursorImage> images) {
			super(view);
			this.cursor = cursor;
			// List.copyOf takes an unmodifiable snapshot, so later changes to the caller's list do
			// not show here. A null list or a null element throws right away.
			this.images = List.copyOf(images);
		}

		public String cursor() {
			return this.cursor;
		}

		public List<CursorImage> images() {
			return this.images;
		}
	}

	/**
	 * Reports content dimensions as floats, exactly as passed.
	 */
	public final class ContentSize extends Event {
		private final float width;
		private final float height;

		public ContentSize(View view, float width, float height) {
			super(view);
			this.width = width;
			this.height = height;
		}

		public float width() {
			return this.width;
		}

		public float height() {
			return this.height;
		}
	}

	public final class FaviconChange extends Event {
		private final List<IconLink> icons;

		public FaviconChange(View view, List<IconLink> icons) {
			super(view);
			// Also copied with List.copyOf, so the icons cannot change after the event is built,
			// and null entries are rejected.
			this.icons = List.copyOf(icons);
		}

		public List<IconLink> icons() {
			return this.icons;
		}
	}

	/**
	 * A console message with its level, text, source, line, column and frame. None of them is
	 * checked here, so any of them may be null or zero.
	 */
	public final class Console extends Event {
		private final ConsoleLevel level;
		private final String text;
		private final String source;
		private final int line;
		private final int column;
		private final FrameInfo frame;

		public Console(View view, ConsoleLevel level, String text, String source, int line, int column,
				FrameInfo frame) {
			super(view);
			this.level = level;
			this.text = text;
			this.source = source;
			this.line = line;
			this.column = column;
			this.frame = frame;
		}

		public ConsoleLevel level() {
			return this.level;
		}

		public String text() {
			return this.text;
		}

		public String source() {
			return this.source;
		}

		public int line() {
			return this.line;
		}

		public int column() {
			return this.column;
		}

		public FrameInfo frame() {
			return this.frame;
		}
	}

	/**
	 * Delegates all seven callbacks. Override one and call super to keep passing that event on.
	 */
	public static class Forwarding implements DisplayHandler {
		private final DisplayHandler to;

		public Forwarding(DisplayHandler to) {
			this.to = Objects.requireNonNull(to, "to");
		}

		@Override
		public void onAnnounce(DisplayHandler.Announce event) {
			this.to.onAnnounce(event);
		}

		@Override
		public void onLinkHover(DisplayHandler.LinkHover event) {
			this.to.onLinkHover(event);
		}

		@Override
		public void onTitleChange(DisplayHandler.TitleChange event) {
			this.to.onTitleChange(event);
		}

		@Override
		public void onCursorChange(DisplayHandler.CursorChange event) {
			this.to.onCursorChange(event);
		}

		@Override
		public void onContentSize(DisplayHandler.ContentSize event) {
			this.to.onContentSize(event);
		}

		@Override
		public void onFaviconChange(DisplayHandler.FaviconChange event) {
			this.to.onFaviconChange(event);
		}

		@Override
		public void onConsole(DisplayHandler.Console event) {
			this.to.onConsole(event);
		}
	}
}
