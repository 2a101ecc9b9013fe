/*
 * Parses and writes single DER tag-length-value elements over a byte array. It accepts only
 * definite lengths of at most three octets in minimal form and refuses any element that runs past
 * the given limit.
 */
package dev.calbevel.armaweave.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/** The DER reading and writing a certificate needs, and nothing else. */
final class Der {
	private Der() {
	}

	static final int INTEGER = 0x02;
	static final int BIT_STRING = 0x03;
	static final int OCTET_STRING = 0x04;
	static final int ENUMERATED = 0x0A;
	static final int OID = 0x06;
	static final int GENERALIZED_TIME = 0x18;
	static final int SEQUENCE = 0x30;

	/** The header of the element at {@code at}: its value position, then its length. */
	static int[] header(byte[] d, int at, int tag) throws IOException {
		return header(d, at, d.length, tag);
	}

	/**
	 * The returned pair of value start and length feeds end() to find where the next sibling
	 * element begins.
	 */
	static int[] header(byte[] d, int at, int limit, int tag) throws IOException {
		if (at < 0 || at + 2 > limit || (d[at] & 0xff) != tag) {
			throw new IOException("Unexpected DER at " + at);
		}
		var len = d[at + 1] & 0xff;
		var start = at + 2;
		// Example: 0x82 0x01 0x00 gives length 256, with the value starting four bytes after at;
		// 0x81 0x05 is refused because 5 fits the short form.
		if (len >= 0x80) {
			var n = len & 0x7f;
			if (n == 0 || n > 3 || start + n > limit) {
				throw new IOException("Bad DER length at " + at);
			}
			// DER lengths are minimal: a length padded with zero octets, or a
			// long form for a length the short form can hold, is refused.
			if (d[start] == 0) {
				throw new IOException("Non-canonical DER length at " + at);
			}
			len = 0;
			for (var i = 0; i < n; i++) {
				len = (len << 8) | (d[start++] & 0xff);
			}
			if (len < 0x80) {
				throw new IOException("Non-canonical DER length at " + at);
			}
		}
		// Comparing against limit - start keeps the check free of the overflow that start + len
		// could cause.
		if (len > limit - start) {
			throw new IOException("DER element runs past its end at " + at);
		}
		return new int[] {start, len};
	}

	/**
	 * Peeks at a tag without throwing, for optional fields that may be absent before end.
	 */
	static boolean is(byte[] d, int at, int end, int tag) {
		return at < end && (d[at] & 0xff) == tag;
	}

	static int end(int[] header) {
		return header[0] + header[1];
	}

	/** Writes one DER element: tag, length, then {@code parts} end to end. */
	static byte[] tlv(int tag, byte[]... parts) {
		var len = 0;
		for (var p : parts) {
			len += p.length;
		}
		var out = new ByteArrayOutputStream(len + 6);
		out.write(tag);
		if (len < 0x80) {
			out.write(len);
		} else {
			// The length is written big-endian in the fewest octets, the same minimal form that
			// header() demands when reading.
			var n = len < 0x100 ? 1 : len < 0x10000 ? 2 : 3;
			out.write(0x80 | n);
			for (var i = n - 1; i >= 0; i--) {
				out.write(len >>> (8 * i));
			}
		}
		for (var p : parts) {
			out.writeBytes(p);
		}
		return out.toByteArray();
	}
}
