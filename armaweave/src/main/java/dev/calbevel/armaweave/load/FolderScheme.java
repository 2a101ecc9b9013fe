/*
 * Serves files under one root folder: load decodes the URL path, file() resolves it against the
 * normalised root and refuses anything that normalises outside it, and read() answers with the
 * whole file or, given a Range header, with a single byte range. bounds() parses that header with
 * number() into an inclusive first and last byte, and slice() opens a channel at the first byte
 * and caps the stream at the range length. Whole files are read into memory at once, while a
 * ranged body is opened only when its supplier runs. All answers are already completed futures.
 */
package dev.calbevel.armaweave.load;

import dev.calbevel.armaweave.embed.Body;
import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.SchemeHandler;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.SeekableByteChannel;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * Resources from a folder.
 *
 * <p>Paths are resolved against the folder, and anything that would end up outside it is
 * refused. Requests with a single byte range are answered with that part of the file.
 */
public final class FolderScheme implements SchemeHandler {

	private final Path root;

	/** Builds the handler over {@code root}; the folder is normalised on the way in. */
	public FolderScheme(Path root) {
		// Both sides of the startsWith check in file() are absolute and normalised, so they
		// compare like with like.
		this.root = root.toAbsolutePath().normalize();
	}

	@Override
	public CompletableFuture<ResourceResponse> load(ResourceRequest request) {
		String url = request.url();
		Path file = file(Urls.decode(Urls.path(url)));
		if (file == null) return CompletableFuture.completedFuture(ResourceResponse.error(url, LoadError.BLOCKED,
				"Outside the folder: " + url));
		return CompletableFuture.completedFuture(read(url, file, range(request)));
	}

	/** The file on disk for the decoded path {@code path}, or {@code null} when it is not in the folder. */
	Path file(String path) {
		int i = 0;
		// Leading slashes are skipped because resolving an absolute path would replace the root
		// instead of extending it.
		while (i < path.length() && path.charAt(i) == '/')
			i++;
		try {
			Path p = root.resolve(path.substring(i)).normalize();
			// Path.startsWith compares whole name elements: with root /srv/site, "../site2/x"
			// normalises to /srv/site2/x and is refused, although its text begins with the root's
			// text.
			return p.startsWith(root) ? p : null;
		} catch (InvalidPathException e) {
			// not a valid path on this platform, e.g. one with a NUL in it
			return null;
		}
	}

	/** The value of the request's Range header, or {@code null} when there is none. */
	static String range(ResourceRequest request) {
		// Header names are matched case-insensitively and the first match is used.
		for (var e : request.headers().entrySet())
			if (e.getKey().equalsIgnoreCase("range")) return e.getValue();
		return null;
	}

	/** The file, or whatever is answered in its place, as a whole or a part of it. */
	static ResourceResponse read(String url, Path file, String range) {
		try {
			// A folder has no bytes to serve, so it is answered as not found.
			if (Files.isDirectory(file)) return ResourceResponse.notFound(url);
			String type = MimeTypes.of(file.getFileName().toString());
			if (range == null) {
				return ResourceResponse.ok(url, type, Files.readAllBytes(file));
			}
			long size = Files.size(file);
			long[] r = bounds(range, size);
			Map<String, String> headers = new HashMap<>();
			if (r == null) {
				headers.put("content-range", "bytes */" + size);
				return ResourceResponse.of(416, url, headers, Body.empty());
			}
			// Bounds are inclusive, so "bytes=0-499" gives first 0 and n 500.
			long first = r[0], n = r[1] - r[0] + 1;
			if (type != null) headers.put("content-type", type);
			headers.put("content-length", Long.toString(n));
			headers.put("content-range", "bytes " + first + "-" + r[1] + "/" + size);
			// No channel is opened here; slice runs inside the supplier given to Body.of, and n is
			// passed as the length.
			return ResourceResponse.of(206, url, headers, Body.of(() -> slice(file, first, n), n));
		} catch (NoSuchFileException e) {
			return ResourceResponse.notFound(url);
		} catch (IOException | SecurityException e) {
			return ResourceResponse.error(url, LoadError.FILE, "Could not read " + file + ": " + e.getMessage());
		}
	}

	/**
	 * The first and last byte named by {@code header}, or {@code null} when there is none
	 * that will do, with the end run to the end of the file when none is named.
	 *
	 * <p>Only a single range is taken. A last byte past the end of the file is clamped to it.
	 */
	static long[] bounds(String header, long size) {
		String h = header.strip(), spec;
		if (!h.regionMatches(true, 0, "bytes=", 0, 6)) return null;
		spec = h.substring(6).strip();
		int dash = spec.indexOf('-');
		// a range needs a "-", and "," would make it more than one
		if (dash < 0 || spec.indexOf(',') >= 0) return null;
		long first = number(spec.substring(0, dash).strip());
		long last = number(spec.substring(dash + 1).strip());
		// A leading dash is a suffix range: with size 1000, "-500" gives [500, 999] and "-5000"
		// gives [0, 999]; "-0", "-" and a bad number all make last at most 0.
		if (dash == 0) {
			// "-n" is the last n bytes, for as many of them as there are
			if (last <= 0 || size == 0) return null;
			return new long[]{Math.max(0, size - last), size - 1};
		}
		// first below 0 means it was empty or not a number. With size 1000, "500-" gives [500,
		// 999], "0-5000" is clamped to [0, 999], and "1000-" or "5-3" gives null, hence 416.
		if (first < 0 || first >= size || last < -1 || (last >= 0 && last < first)) return null;
		return new long[]{first, last < 0 ? size - 1 : Math.min(last, size - 1)};
	}

	/** {@code -1} for an empty string, {@code -2} for anything that is not a non-negative number that fits a long. */
	private static long number(String s) {
		if (s.isEmpty()) return -1;
		long v = 0;
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// v * 10 + d fits exactly when v is at most (MAX - d) / 10, so 9223372036854775807 is
			// accepted and one more gives -2 without overflowing.
			if (c < '0' || c > '9' || v > (Long.MAX_VALUE - (c - '0')) / 10) return -2;
			v = v * 10 + (c - '0');
		}
		return v;
	}

	/** {@code n} bytes of the file, starting at offset {@code first}. */
	private static InputStream slice(Path file, long first, long n) throws IOException {
		// The channel is closed here only if positioning fails; otherwise it is owned by the
		// returned stream, and closing that stream closes it.
		SeekableByteChannel ch = Files.newByteChannel(file);
		try {
			ch.position(first);
		} catch (IOException e) {
			ch.close();
			throw e;
		}
		InputStream in = Channels.newInputStream(ch);
		return new java.io.FilterInputStream(in) {
			private long left = n;

			@Override
			public int read() throws IOException {
				if (left <= 0) return -1;
				int b = super.read();
				if (b >= 0) left--;
				return b;
			}

			@Override
			public int read(byte[] b, int off, int len) throws IOException {
				// A zero-length read returns 0 even at the end, as the InputStream contract asks.
				if (left <= 0) return len == 0 ? 0 : -1;
				// The cast cannot overflow because the minimum is never larger than len.
				int got = super.read(b, off, (int) Math.min(len, left));
				if (got > 0) left -= got;
				return got;
			}

			@Override
			public long skip(long k) throws IOException {
				long done = super.skip(Math.min(k, left));
				left -= done;
				return done;
			}

			@Override
			public int available() throws IOException {
				// The cast cannot overflow because the minimum is never larger than what
				// super.available() returned as an int.
				return (int) Math.min(super.available(), left);
			}
		};
	}
}
