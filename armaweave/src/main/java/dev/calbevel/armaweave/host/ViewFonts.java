/*
 * Exposes one view's page fonts as DocumentFonts. Every DeclaredFace, whether newly declared
 * through the FaceReader or listed by the page, is wrapped once, so callers always get the same
 * Face object for the same face. add and remove forward to the page and record which faces this
 * view added, so closed() can withdraw exactly those. Readiness and change listening go straight
 * to the page.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.FaceReader;
import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.embed.DocumentFonts;
import dev.calbevel.armaweave.font.DeclaredFace;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The {@link DocumentFonts} implementation over one view's page: each {@link DeclaredFace} maps to the same {@link DocumentFonts.Face} across calls, and add/remove register the face with the page.
 */
final class ViewFonts implements DocumentFonts {
	private final HostedView view;
	private final FaceReader reader;
	/**
	 * Keyed by identity, so each DeclaredFace instance maps to one wrapper; Wrapped keeps Object's
	 * equals, so the contains and remove calls on added also compare wrappers by identity.
	 */
	private final Map<DeclaredFace, Wrapped> faces = new IdentityHashMap<>();
	/** Faces this view added to the page; withdrawn when the view closes. */
	private final List<Wrapped> added = new ArrayList<>();

	ViewFonts(HostedView view, Page.Source source) {
		this.view = view;
		this.reader = new FaceReader(source, Page.Limits.DEFAULT);
	}

	/**
	 * Synchronized because IdentityHashMap is not thread-safe and declare and pageFaces can run on
	 * different threads.
	 */
	private synchronized Wrapped wrap(DeclaredFace d) {
		return faces.computeIfAbsent(d, Wrapped::new);
	}

	@Override
	public Face declare(String family, String src, Map<String, String> descriptors, byte[] data) {
		DeclaredFace d = reader.declare(family, src, descriptors, data);
		// A null from the reader is passed through as null rather than wrapped.
		return d == null ? null : wrap(d);
	}

	@Override
	public List<Face> pageFaces() {
		List<Face> out = new ArrayList<>();
		for (DeclaredFace d : view.page().declaredFaces()) {
			out.add(wrap(d));
		}
		return out;
	}

	@Override
	public void add(Face face) {
		// Only faces handed out by this object can be passed in; any other Face implementation
		// throws ClassCastException.
		Wrapped w = (Wrapped) face;
		synchronized (this) {
			// A repeated add is recorded once, but the page is still called every time.
			if (!added.contains(w)) {
				added.add(w);
			}
		}
		// The page call runs outside the lock, so this object's monitor is never held while the
		// page works.
		view.page().addFace(w.face);
	}

	@Override
	public void remove(Face face) {
		Wrapped w = (Wrapped) face;
		synchronized (this) {
			added.remove(w);
		}
		view.page().removeFace(w.face);
	}

	@Override
	public CompletableFuture<Void> ready() {
		return view.page().fontsReady();
	}

	@Override
	public Runnable onChange(Runnable listener) {
		return view.page().onFontChange(listener);
	}

	/** Withdraws everything this view added. */
	void closed() {
		// The list is copied and cleared under the lock, then the faces are removed from the page
		// without holding it.
		List<Wrapped> gone;
		synchronized (this) {
			gone = new ArrayList<>(added);
			added.clear();
		}
		for (Wrapped w : gone) {
			view.page().removeFace(w.face);
		}
	}

	/** A face that forwards to a {@link DeclaredFace}. */
	private static final class Wrapped implements Face {
		final DeclaredFace face;

		Wrapped(DeclaredFace face) {
			this.face = face;
		}

		@Override
		public Status status() {
			// Maps by constant name, so both status enums must share names; a name missing from
			// Status makes valueOf throw IllegalArgumentException.
			return Status.valueOf(face.status().name());
		}

		@Override
		public CompletableFuture<Void> start() {
			// Drops the loaded face so callers only learn completion or failure.
			return face.start().thenApply(f -> null);
		}

		@Override
		public String family() {
			return face.match().family();
		}

		@Override
		public int weight() {
			return face.match().weight();
		}

		@Override
		public int weightMax() {
			return face.match().weightMax();
		}

		@Override
		public boolean italic() {
			return face.match().italic();
		}

		@Override
		public String display() {
			return face.display();
		}

		@Override
		public int[] ranges() {
			return face.match().ranges();
		}
	}
}
