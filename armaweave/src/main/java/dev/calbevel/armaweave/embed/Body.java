/*
 * Wraps a request or response payload from one of three sources: held bytes, a reopenable Source,
 * or a one-shot InputStream. Held bytes and a Source can be opened any number of times. A stream
 * body can be opened or read once. bytes() turns a stream body into held bytes, after which it
 * behaves like a held body. Every method except close is synchronized. close only clears the
 * volatile stream, and the reading methods check for that.
 */
package dev.calbevel.armaweave.embed;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Objects;

public final class Body implements Closeable {
	private static final byte[] NONE = new byte[0];
	/**
	 * One shared instance stands for every empty body. of(byte[]) returns it for a zero-length
	 * array.
	 */
	private static final Body EMPTY = new Body(NONE, null, null, 0L);
	private byte[] held;
	/**
	 * Volatile because close() reads and clears it without taking the lock. Null means either
	 * consumed or closed.
	 */
	private volatile InputStream stream;
	private final Source source;
	private final long length;
	/**
	 * Set when a stream body has been handed out or read, so a second open() fails instead of
	 * returning a half-read stream.
	 */
	private boolean opened;

	private Body(byte[] held, InputStream stream, Source source, long length) {
		this.held = held;
		this.stream = stream;
		this.source = source;
		this.length = length;
	}

	public static Body empty() {
		return EMPTY;
	}

	public static Body of(byte[] bytes) {
		Objects.requireNonNull(bytes, "bytes");
		return bytes.length == 0 ? EMPTY : new Body(bytes, null, null, bytes.length);
	}

	public static Body of(Source source, long length) {
		// Any negative length becomes -1, which length() then reports for a body whose size is not
		// known.
		return new Body(null, null, Objects.requireNonNull(source, "source"), length < 0 ? -1L : length);
	}

	public static Body of(InputStream in, long length) {
		return new Body(null, Objects.requireNonNull(in, "in"), null, length < 0 ? -1L : length);
	}

	public synchronized boolean reopenable() {
		return this.held != null || this.source != null;
	}

	public synchronized boolean isHeld() {
		return this.held != null;
	}

	public synchronized long length() {
		// A held body reports its exact array length. Otherwise this is the length given at
		// creation, or -1.
		return this.held != null ? this.held.length : this.length;
	}

	/**
	 * Each call gives held and Source bodies a fresh stream. A stream body hands over its own
	 * stream once, and the caller then owns it and must close it.
	 */
	public synchronized InputStream open() {
		if (this.held != null) {
			return new ByteArrayInputStream(this.held);
		}
		if (this.source != null) {
			try {
				return this.source.open();
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		InputStream in = this.stream;
		if (in == null) {
			throw new IllegalStateException("The body is closed");
		}
		if (this.opened) {
			throw new IllegalStateException("A streamed body is opened once");
		}
		this.opened = true;
		return in;
	}

	/**
	 * For a stream body this reads everything, closes the stream and keeps the bytes in held.
	 * Later calls return the same array, and the body becomes reopenable.
	 */
	public synchronized byte[] bytes() throws IOException {
		if (this.held != null) {
			return this.held;
		}
		if (this.source != null) {
			try (InputStream in = this.source.open()) {
				return in.readAllBytes();
			}
		}
		InputStream from = this.stream;
		if (from == null) {
			throw new IOException("The body is closed");
		}
		try (InputStream in = from) {
			byte[] all = in.readAllBytes();
			// close() can run during the read, since it does not take the lock. If the stream was
			// cleared meanwhile, the read bytes are discarded and the body stays closed.
			if (this.stream == null) {
				throw new IOException("The body is closed");
			}
			this.held = all;
		} finally {
			this.stream = null;
		}
		return this.held;
	}

	/**
	 * Returns at most len bytes starting at offset. For example, a 10-byte held body with offset 8
	 * and len 5 copies indexes 8 to 9, giving 2 bytes. An offset at or past the end gives an empty
	 * array.
	 */
	public synchronized byte[] read(long offset, int len) throws IOException {
		if (offset < 0 || len < 0) {
			throw new IllegalArgumentException("offset " + offset + ", length " + len);
		}
		byte[] held = this.held;
		if (held != null) {
			if (offset >= held.length || len == 0) {
				return NONE;
			}
			int start = (int) offset;
			int to = (int) Math.min((long) held.length, offset + (long) len);
			return Arrays.copyOfRange(held, start, to);
		}
		if (this.source != null) {
			try (InputStream in = this.source.open()) {
				// skipNBytes throws EOFException when the offset is past the end, and that case
				// returns an empty array, the same as for held bytes.
				in.skipNBytes(offset);
				return in.readNBytes(len);
			} catch (EOFException end) {
				return NONE;
			}
		}
		InputStream from = this.stream;
		if (from == null) {
			throw new IOException("The body is closed");
		}
		// A stream body is consumed by its first read, and the stream is closed and cleared even
		// on failure. Any later read or bytes() call reports the body as closed.
		try (InputStream in = from) {
			this.opened = true;
			in.skipNBytes(offset);
			return in.readNBytes(len);
		} catch (EOFException end) {
			return NONE;
		} finally {
			this.stream = null;
		}
	}

	@Override
	public void close() {
		InputStream in = this.stream;
		if (in == null) {
			return;
		}
		this.stream = null;
		try {
			in.close();
		} catch (IOException | RuntimeException ignored) {
		}
	}

	@FunctionalInterface
	public interface Source {
		InputStream open() throws IOException;
	}
}
