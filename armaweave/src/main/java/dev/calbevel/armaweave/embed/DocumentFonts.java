/*
 * Manages the font faces a document can use: declare creates a Face from a family, a source,
 * descriptors and optional data; add and remove change the set of page faces; ready completes once
 * loading is done; onChange registers a listener. Each Face reports its load status and starts
 * loading through start().
 */
package dev.calbevel.armaweave.embed;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public interface DocumentFonts {
	/**
	 * A no-op implementation. declare returns null, there are never any faces, ready is already
	 * complete, and onChange returns a Runnable that does nothing.
	 */
	DocumentFonts NONE = new DocumentFonts() {
		@Override
		public Face declare(String family, String src, Map<String, String> descriptors, byte[] data) {
			return null;
		}

		@Override
		public List<Face> pageFaces() {
			return List.of();
		}

		@Override
		public void add(Face face) {
		}

		@Override
		public void remove(Face face) {
		}

		@Override
		public CompletableFuture<Void> ready() {
			return CompletableFuture.completedFuture(null);
		}

		@Override
		public Runnable onChange(Runnable listener) {
			return () -> {
			};
		}
	};

	Face declare(String family, String src, Map<String, String> descriptors, byte[] data);

	List<Face> pageFaces();

	void add(Face face);

	void remove(Face face);

	CompletableFuture<Void> ready();

	/**
	 * Returns a Runnable to the caller. In NONE it does nothing.
	 */
	Runnable onChange(Runnable listener);

	public interface Face {
		Face.Status status();

		CompletableFuture<Void> start();

		String family();

		int weight();

		int weightMax();

		boolean italic();

		String display();

		int[] ranges();

		/**
		 * The load states a face reports through status().
		 */
		public enum Status {
			UNLOADED,
			LOADING,
			LOADED,
			ERROR;
		}
	}
}
