/*
 * Parses and serialises the host part of an authority. Bracketed input goes through parseIpv6 and
 * serializeIpv6; opaque hosts are only checked for forbidden code points and percent-encoded;
 * domains are percent-decoded, converted to ASCII, checked for forbidden code points and, when the
 * last label is numeric, rewritten as dotted-decimal IPv4 by parseIpv4. Every failure is reported
 * as null rather than an exception.
 */
package dev.calbevel.armaweave.load;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The parsing of the part of an authority that names a host.
 */
final class Hosts {

	private Hosts() {
	}

	/**
	 * The serialised host, or {@code null} when there isn't one.
	 *
	 * @param opaque whether the host is parsed as an opaque host rather than a domain
	 */
	static String parse(String input, boolean opaque) {
		if (input.startsWith("[")) {
			// An opening bracket without a closing one is never a host.
			if (!input.endsWith("]")) return null;
			int[] pieces = parseIpv6(input.substring(1, input.length() - 1));
			return pieces == null ? null : '[' + serializeIpv6(pieces) + ']';
		}

		if (opaque) {
			return parseOpaque(input);
		}

		// Decoding happens only when a '%' is present; otherwise the input is used as it stands.
		String domain = input.indexOf('%') < 0 ? input : new String(Encoder.percentDecode(input), StandardCharsets.UTF_8);
		String ascii = domainToAscii(domain);
		// A domain whose ASCII form is empty is refused as well as one that failed conversion.
		if (ascii == null || ascii.isEmpty()) return null;
		for (int i = 0; i < ascii.length(); i++)
			if (forbiddenDomain(ascii.charAt(i))) return null;
		if (endsInNumber(ascii)) return parseIpv4(ascii);
		return ascii;
	}

	/**
	 * Code points that may not appear in any host.
	 */
	static boolean forbiddenHost(int c) {
		return switch (c) {
		case 0x0000, 0x0009, 0x000A, 0x000D, ' ', '#', '/', ':', '<', '>', '?', '@', '[', '\\', ']', '^', '|' -> true;
		default -> false;
		};
	}

	static boolean forbiddenDomain(int c) {
		// Domains also refuse C0 controls, '%' and DEL, which an opaque host would merely
		// percent-encode.
		return forbiddenHost(c) || c <= 0x001F || c == '%' || c == 0x007F;
	}

	private static String parseOpaque(String input) {
		for (int i = 0; i < input.length(); i++)
			if (forbiddenHost(input.charAt(i))) return null;
		// unlike a special host, this one is not lower-cased or turned into punycode
		return Encoder.encode(input, 0);
	}

	static String domainToAscii(String domain) {
		return Idna.domainToAscii(domain, false);
	}

	/**
	 * Whether the last label, ignoring one trailing empty label, is a number, so that the
	 * host has to be parsed as an IPv4 address.
	 */
	static boolean endsInNumber(String s) {
		List<String> parts = new ArrayList<>(List.of(Encoder.splitDots(s)));
		// One trailing empty label, as in "1.2.3.4.", is ignored; a string that is nothing but one
		// empty label is not a number.
		if (parts.get(parts.size() - 1).isEmpty()) {
			if (parts.size() == 1) return false;
			parts.remove(parts.size() - 1);
		}
		String last = parts.get(parts.size() - 1);
		// A run of decimal digits settles it at once; otherwise parseIpv4Number decides whether
		// hex or octal forms count.
		if (allDigits(last)) return true;
		return parseIpv4Number(last) != null;
	}

	private static boolean allDigits(String s) {
		if (s.isEmpty()) return false;
		for (int i = 0; i < s.length(); i++)
			if (s.charAt(i) < '0' || s.charAt(i) > '9') return false;
		return true;
	}

	/** {@code null} when this part is not a number at all. */
	private static BigInteger parseIpv4Number(String in) {
		if (in.isEmpty()) return null;
		int radix = 10;
		// "0x1A" is hex 26 and "010" is octal 8; a lone "0" stays decimal since its length is 1,
		// and "0x" alone is zero.
		if (in.length() >= 2 && (in.startsWith("0x") || in.startsWith("0X"))) {
			in = in.substring(2);
			radix = 16;
		} else if (in.length() >= 2 && in.charAt(0) == '0') {
			in = in.substring(1);
			radix = 8;
		}

		if (in.isEmpty()) return BigInteger.ZERO;
		for (int i = 0; i < in.length(); i++)
			if (Character.digit(in.charAt(i), radix) < 0 || in.charAt(i) > 0x7F) return null;
		return new BigInteger(in, radix);
	}

	static String parseIpv4(String s) {
		List<String> parts = new ArrayList<>(List.of(Encoder.splitDots(s)));
		if (parts.get(parts.size() - 1).isEmpty() && parts.size() > 1) parts.remove(parts.size() - 1);

		// At most four numbers make an address.
		if (parts.size() > 4) return null;
		List<BigInteger> nums = new ArrayList<>();
		for (String p : parts) {
			BigInteger n = parseIpv4Number(p);
			if (n == null) return null;
			nums.add(n);
		}

		// Every number but the last must fit one byte.
		for (int i = 0; i < nums.size() - 1; i++)
			if (nums.get(i).compareTo(BigInteger.valueOf(255)) > 0) return null;

		BigInteger last = nums.get(nums.size() - 1);
		// The last number may fill all remaining bytes: below 256^4 when it stands alone, below
		// 256 when it is the fourth.
		if (last.compareTo(BigInteger.valueOf(256).pow(5 - nums.size())) >= 0) return null;

		// the last number fills the bytes the others leave
		long ipv4 = last.longValue();
		for (int i = 0; i < nums.size() - 1; i++)
			ipv4 += nums.get(i).longValue() * (1L << (8 * (3 - i)));

		return ((ipv4 >> 24) & 0xFF) + "." + ((ipv4 >> 16) & 0xFF) + "." + ((ipv4 >> 8) & 0xFF) + "." + (ipv4 & 0xFF);
	}

	/** The eight pieces, or {@code null}. */
	static int[] parseIpv6(String in) {
		// a holds the eight 16-bit pieces; piece is the next one to fill, and compress is where
		// "::" was seen, or -1.
		int[] a = new int[8];
		int piece = 0;
		int compress = -1;
		int p = 0;
		final int n = in.length();

		// A leading ':' is valid only as part of "::".
		if (n > 0 && in.charAt(0) == ':') {
			if (n < 2 || in.charAt(1) != ':') return null;
			p += 2;
			compress = ++piece;
		}

		while (p < n) {
			if (piece == 8) return null;
			if (in.charAt(p) == ':') {
				// Only one "::" may appear.
				if (compress != -1) return null;
				compress = ++piece;
				p++;
				continue;
			}
			int value = 0, length = 0;
			// At most four hex digits make a piece; a fifth, as in "12345::", falls to the
			// any-other-character case and fails.
			while (length < 4 && p < n && hex(in.charAt(p)) >= 0) {
				value = value * 16 + hex(in.charAt(p));
				p++;
				length++;
			}
			if (p < n && in.charAt(p) == '.') {
				// an embedded IPv4 address
				if (length == 0) return null;
				// The digits just read are read again as the first decimal part of the IPv4
				// address.
				p -= length;
				// The IPv4 address needs two free pieces, so it cannot start after piece 6.
				if (piece > 6) return null;
				int seen = 0;
				while (p < n) {
					int ipv4Piece = -1;
					if (seen > 0) {
						if (in.charAt(p) != '.' || seen >= 4) return null;
						p++;
					}
					if (p >= n || !digit(in.charAt(p))) return null;
					while (p < n && digit(in.charAt(p))) {
						int num = in.charAt(p) - '0';
						if (ipv4Piece == -1) {
							ipv4Piece = num;
						} else if (ipv4Piece == 0) {
							return null; // a leading zero, as in "09", is not allowed
						} else {
							ipv4Piece = ipv4Piece * 10 + num;
						}
						if (ipv4Piece > 255) return null;
						p++;
					}
					a[piece] = a[piece] * 256 + ipv4Piece;
					if (++seen == 2 || seen == 4) piece++;
				}
				// fewer than four parts
				if (seen != 4) return null;
				break;
			} else if (p < n && in.charAt(p) == ':') {
				// A single ':' may not end the text.
				if (++p >= n) return null;
			} else if (p < n) {
				return null; // any other character
			}
			a[piece] = value;
			piece++;
		}

		// The pieces after "::" are swapped to the end: "1::2" parses as [1, 2, 0, ...] with
		// compress 1, and one swap gives [1, 0, 0, 0, 0, 0, 0, 2].
		if (compress != -1) {
			int swaps = piece - compress;
			piece = 7;
			while (piece != 0 && swaps > 0) {
				int t = a[compress + swaps - 1];
				a[compress + swaps - 1] = a[piece];
				a[piece] = t;
				piece--;
				swaps--;
			}
		} else if (piece != 8) {
			return null;
		}
		return a;
	}

	private static boolean digit(char c) {
		return c >= '0' && c <= '9';
	}

	private static int hex(char c) {
		if (c >= '0' && c <= '9') return c - '0';
		if (c >= 'a' && c <= 'f') return c - 'a' + 10;
		if (c >= 'A' && c <= 'F') return c - 'A' + 10;
		return -1;
	}

	/** The eight pieces written out, with the first longest run of zero pieces compressed to {@code ::}. */
	static String serializeIpv6(int[] a) {
		// the first longest run of two or more zero pieces
		int best = -1, bestLen = 1;
		// bestLen starts at 1, so only runs of two or more zero pieces are compressed, and a later
		// run of equal length does not replace an earlier one.
		int cur = -1, curLen = 0;
		for (int i = 0; i < 8; i++) {
			if (a[i] == 0) {
				if (cur == -1) {
					cur = i;
					curLen = 0;
				}
				if (++curLen > bestLen) {
					best = cur;
					bestLen = curLen;
				}
			} else {
				cur = -1;
			}
		}

		StringBuilder sb = new StringBuilder();
		boolean ignore0 = false;
		// [1, 0, 0, 0, 0, 0, 0, 2] prints "1:", then ":" at the run, skips its zeros and prints
		// "2", giving "1::2"; all zeros give "::".
		for (int i = 0; i < 8; i++) {
			if (ignore0 && a[i] == 0) continue;
			ignore0 = false;
			if (best == i) {
				sb.append(i == 0 ? "::" : ":");
				ignore0 = true;
				continue;
			}
			// Pieces are written in lower-case hex with no leading zeros.
			sb.append(Integer.toHexString(a[i]));
			if (i != 7) sb.append(':');
		}
		return sb.toString();
	}
}
