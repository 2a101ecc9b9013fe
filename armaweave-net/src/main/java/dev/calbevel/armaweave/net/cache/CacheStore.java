/*
 * Storage behind HttpCache, keyed by ids it doesn't interpret. Metadata is text lines rewritten
 * whole, while a body is streamed through a Writer and becomes the entry's body only on commit.
 * kept lists the ids with metadata; readMeta, bodyLength and read give the rest, and remove drops
 * both parts.
 */
package dev.calbevel.armaweave.net.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Supplier;

/**
 * Byte storage for {@link HttpCache} entries: bodies and metadata under an opaque id.
 */
interface CacheStore {
	
	/**
	 * The ids whose metadata is stored; the disk store sweeps away leftover temporary files
	 * and orphaned bodies as it goes.
	 */
	List<String> kept();
	
	/**
	 * The metadata, one record per line.
	 */
	List<String> readMeta(String id) throws IOException;
	
	/**
	 * The body's current length, or a negative value when none is held.
	 */
	long bodyLength(String id);
	
	/**
	 * Opens a write of the entry's body.
	 */
	Writer create(String id) throws IOException;
	
	/**
	 * The stored body from the beginning.
	 */
	InputStream read(String id) throws IOException;
	
	/**
	 * Rewrites the metadata.
	 */
	void writeMeta(String id, Supplier<CharSequence> text) throws IOException;
	
	/**
	 * Lets the entry go, metadata and body both.
	 */
	void remove(String id);
	
	/**
	 * The byte size the store suggests for the cache.
	 */
	long preferredSize();
	
	/**
	 * A body getting written; {@link #commit} makes it the entry's body, {@link #abandon}
	 * discards it.
	 */
	interface Writer {
		
		/**
		 * The body's bytes go here; in DiskStore both commit and abandon close it.
		 */
		OutputStream out();
		
		void commit() throws IOException;
		
		void abandon();
	}
}
