/*
 * Turns an origin reply's Content-Encoding header into a list of codings, then picks a body
 * wrapper for it. Identity-only bodies get a plain byte cap. Bodies with any coding outside the
 * decoded set pass through capped as Undecoded. A stack of known codings gets a Lazy stream that
 * builds the decoder chain on first read. response() drops the coding and length headers whenever
 * a coding was listed, and coded() later tells coded bodies from merely capped ones by the wrapper
 * type. The cap always sits outermost, so for decoded bodies it counts decoded bytes, not wire
 * bytes.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.brotli.Brotli;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Applies {@code Content-Encoding} to an origin reply, dispatching on the
 * codec names by hand.
 *
 * <p>Known codings ({@code gzip}, {@code x-gzip}, {@code deflate}, {@code br})
 * are decoded lazily, on the first read of the body. A body with any coding
 * outside that list is passed through as it arrived.</p>
 *
 * <p>Every stream here — raw and decoded, identity included, whatever the
 * headers claim — passes through a byte cap before anything reads it.</p>
 */
final class ContentDecoding {
	/** What the client advertises it can decode. */
	static final String ACCEPT_ENCODING = "gzip, deflate, br";

	private ContentDecoding() {
	}

	/**
	 * Membership is checked by exact string, so the list holds the trimmed, lower-cased forms that
	 * codings() produces.
	 */
	private static final List<String> DECODED = List.of("gzip", "x-gzip", "deflate", "br");

	/** The most codings a reply may stack before it is refused. */
	static final int MAX_CODINGS = 10;

	/** The codings an origin applied, each trimmed and lower-cased. */
	static List<String> codings(String contentEncoding) {
		// A missing header means no codings, which identityOnly treats as identity.
		if (contentEncoding == null) {
			return List.of();
		}
		List<String> out = new ArrayList<>();
		// The loop runs until start passes the length, so a trailing comma yields a final empty
		// entry: "gzip, br" gives ["gzip", "br"] and "gzip," gives ["gzip", ""].
		for (int start = 0; start <= contentEncoding.length(); ) {
			var end = contentEncoding.indexOf(',', start);
			if (end < 0) {
				end = contentEncoding.length();
			}
			out.add(contentEncoding.substring(start, end).trim().toLowerCase(Locale.ROOT));
			start = end + 1;
		}
		return out;
	}

	private static InputStream decode(InputStream raw, List<String> codings, long maxBytes) throws IOException {
		// Bodies that are not decoded are still capped.
		if (identityOnly(codings)) {
			return new Capped(raw, maxBytes);
		}
		for (var c : codings) {
			// One unknown coding anywhere leaves the whole body undecoded, so a partly decodable
			// stack is never half decoded.
			if (!c.isEmpty() && !c.equals("identity") && !DECODED.contains(c)) {
				return new Undecoded(raw, maxBytes);
			}
		}
		// The depth limit applies only to bodies that would be decoded; for example, eleven gzip
		// entries are refused before any decoder is built.
		if (codings.size() > MAX_CODINGS) {
			throw new IOException("The response has " + codings.size() + " content codings, more than " + MAX_CODINGS);
		}
		// Building the chain can read header bytes from raw (the gzip and deflate setups both do),
		// so it is deferred to the first read instead of happening here.
		return new Lazy(raw, () -> decodeNow(raw, codings, maxBytes));
	}

	/**
	 * Wraps an origin reply for the body a client actually reads, dropping the
	 * original framing once anything has been applied, since the bytes now
	 * served are not the bytes that framing described.
	 *
	 * @throws IOException if more codings are applied than {@link #MAX_CODINGS}
	 */
	static Response response(int status, Map<String, List<String>> headers, InetAddress remote,
							String version, InputStream raw, String reason, long maxBytes) throws IOException {
		// Header names are looked up in lower case, so the map is expected to be keyed that way
		// already.
		var encodings = headers.get("content-encoding");
		// Repeated header lines are joined with commas, so two lines "gzip" and "br" parse the
		// same as one "gzip, br".
		var codings = encodings == null || encodings.isEmpty()
				? List.<String>of() : codings(String.join(", ", encodings));
		var body = decode(raw, codings, maxBytes);
		// Both headers go whenever anything but identity was listed, even when the body is passed
		// through as Undecoded.
		if (!identityOnly(codings)) {
			headers.remove("content-encoding");
			headers.remove("content-length");
		}
		return new Response(status, Response.lowerCased(headers), remote, version, body, reason);
	}

	/**
	 * Empty entries and "identity" count as no coding, and an empty list is identity too.
	 */
	static boolean identityOnly(List<String> codings) {
		for (var c : codings) {
			if (!c.isEmpty() && !c.equals("identity")) {
				return false;
			}
		}
		return true;
	}

	/** Opens the decoding stream when it is first needed. */
	private interface Opener {
		InputStream open() throws IOException;
	}

	/**
	 * Opens its decoder the first time the body's bytes are actually read; if
	 * it never is, closing it closes the raw stream without decoding anything.
	 */
	private static final class Lazy extends InputStream {
		private final InputStream raw;
		private final Opener opener;
		private InputStream in;

		Lazy(InputStream raw, Opener opener) {
			this.raw = raw;
			this.opener = opener;
		}

		/**
		 * If open throws, in stays null and the next read tries again; once it succeeds, later
		 * reads reuse the built stream.
		 */
		private InputStream in() throws IOException {
			if (in == null) {
				in = opener.open();
			}
			return in;
		}

		@Override
		public int read() throws IOException {
			return in().read();
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return in().read(b, off, len);
		}

		/**
		 * Once opened, the decoder chain wraps raw, so closing it reaches raw too; before that,
		 * raw is closed directly.
		 */
		@Override
		public void close() throws IOException {
			(in != null ? in : raw).close();
		}
	}

	private static InputStream decodeNow(InputStream raw, List<String> codings, long maxBytes) throws IOException {
		var in = raw;
		// Codings are listed in the order they were applied, so undo them from
		// the last one back.
		for (var i = codings.size() - 1; i >= 0; i--) {
			// For example, "gzip, br" is undone as br first, then gzip.
			var c = codings.get(i);
			in = switch (c) {
				case "gzip", "x-gzip" -> new GZIPInputStream(in);
				// deflate may arrive zlib-wrapped or raw.
				case "deflate" -> inflate(in);
				case "br" -> Brotli.decoding(in);
				// Empty entries and identity apply no coding.
				case "", "identity" -> in;
				default -> throw new IOException("Unsupported Content-Encoding: " + c);
			};
		}
		// The cap wraps the outermost decoder, so maxBytes limits the decoded output.
		return new Capped(in, maxBytes);
	}

	private static InputStream inflate(InputStream in) throws IOException {
		// Two bytes of pushback let the peeked header be put back, so the inflater still sees the
		// stream from its start.
		var p = new PushbackInputStream(in, 2);
		var b0 = p.read();
		var b1 = b0 < 0 ? -1 : p.read();
		// The bytes are unread in reverse order, so b0 comes out first again.
		if (b1 >= 0) {
			p.unread(b1);
		}
		if (b0 >= 0) {
			p.unread(b0);
		}
		// A zlib header has compression method 8 and a check value divisible by 31.
		var zlib = b0 >= 0 && b1 >= 0 && (b0 & 0xF) == 8 && ((b0 << 8) | b1) % 31 == 0;
		// Example: 0x78 0x9C has method 8 in its low nibble, and 0x789C = 30876 = 31 × 996, so it
		// is treated as zlib; a stream failing either test is inflated with nowrap as raw deflate.
		var inflater = new Inflater(!zlib);
		return new InflaterInputStream(p, inflater) {
			@Override
			public void close() throws IOException {
				try {
					super.close();
				} finally {
					inflater.end();
				}
			}
		};
	}

	/** A body with a coding this does not decode, passed through as it arrived, still capped. */
	private static final class Undecoded extends Capped {
		Undecoded(InputStream in, long max) {
			super(in, max);
		}
	}

	/** Fails closed past {@code max} bytes — raw and decoded alike. */
	static class Capped extends FilterInputStream {
		private final long max;
		private long count;

		Capped(InputStream in, long max) {
			super(in);
			this.max = max;
		}

		@Override
		public int read() throws IOException {
			int b = super.read();
			if (b >= 0) {
				add(1);
			}
			return b;
		}

		@Override
		public int read(byte[] buf, int off, int len) throws IOException {
			var n = super.read(buf, off, len);
			if (n > 0) {
				add(n);
			}
			return n;
		}

		@Override
		public long skip(long n) throws IOException {
			// Skipped bytes count too, so skipping cannot step over the cap.
			var s = super.skip(n);
			if (s > 0) {
				add(s);
			}
			return s;
		}

		/**
		 * The count only grows, and the check trips on the read that takes it past max, so a body
		 * of exactly max bytes still succeeds.
		 */
		private void add(long n) throws IOException {
			count += n;
			if (count > max) {
				throw new IOException("Response body is larger than the limit of " + max + " bytes");
			}
		}

		/**
		 * Mark is refused because a reset would rewind the stream without rewinding count.
		 */
		@Override
		public boolean markSupported() {
			return false;
		}
	}

	/**
	 * Whether this reply's body is not just capped but actually coded, whether
	 * or not it is decoded here.
	 */
	static boolean coded(dev.calbevel.armaweave.net.Response response) {
		// The wrapper types record coding directly; a plain Capped body falls back to the headers,
		// which still carry content-encoding only when response() kept them.
		if (response.body() instanceof Lazy || response.body() instanceof Undecoded) {
			return true;
		}
		var encodings = response.headers().get("content-encoding");
		return encodings != null && !encodings.isEmpty() && !identityOnly(codings(String.join(", ", encodings)));
	}
}
