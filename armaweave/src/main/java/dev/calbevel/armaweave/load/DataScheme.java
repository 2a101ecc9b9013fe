/*
 * Serves a data: URL from its own text: load drops the fragment, decode percent-decodes everything
 * after the first comma and base64-decodes it when the header ends in the base64 marker, and
 * mimeType derives the content type from that same header. base64() is the one test of the marker
 * both helpers share. A URL with no comma, or with base64 that will not decode, gives an
 * invalid-address error. Responses carry the request URL as given, fragment included, and every
 * answer is an already completed future.
 */
package dev.calbevel.armaweave.load;

import dev.calbevel.armaweave.embed.LoadError;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.SchemeHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.CompletableFuture;

/**
 * {@code data:} — a resource that is its own bytes.
 */
public final class DataScheme implements SchemeHandler {

	DataScheme() {
	}

	@Override
	public CompletableFuture<ResourceResponse> load(ResourceRequest request) {
		// The fragment does not travel with the data.
		String url = Urls.withoutFragment(request.url());
		byte[] body = decode(url);
		if (body == null)
			return CompletableFuture.completedFuture(
					ResourceResponse.error(request.url(), LoadError.INVALID_ADDRESS, "Not a valid data: address"));
		return CompletableFuture.completedFuture(ResourceResponse.ok(request.url(), mimeType(url), body));
	}

	/**
	 * The media type named in the header of a {@code data:} URL, without the {@code ;base64}
	 * marker; an empty one, or one made only of parameters, falls back to US-ASCII text.
	 */
	static String mimeType(String url) {
		int comma = url.indexOf(',');
		// With no comma the whole rest is the header; the text must begin with the five characters
		// of "data:".
		String meta = url.substring("data:".length(), comma < 0 ? url.length() : comma);
		if (base64(meta)) {
			// For "image/png;base64" this cuts the marker to leave "image/png;", whose trailing
			// semicolon the next line removes, giving "image/png".
			meta = meta.substring(0, meta.stripTrailing().length() - "base64".length()).stripTrailing();
		}
		if (meta.endsWith(";")) meta = meta.substring(0, meta.length() - 1);
		meta = meta.strip();
		if (!meta.isEmpty() && meta.charAt(0) != ';') return meta;
		// An empty header gives "text/plain;charset=US-ASCII"; a parameters-only header such as
		// ";charset=utf-8" is appended after that default.
		return "text/plain;charset=US-ASCII" + meta;
	}

	/**
	 * The bytes a {@code data:} URL carries, or {@code null} when there are none.
	 */
	public static byte[] decode(String src) {
		// data:[<mediatype>][;base64],<data>
		int comma = src.indexOf(',');
		// Without a comma there is no body, and load turns the null into an invalid-address error.
		if (comma < 0) return null;
		String meta = src.substring("data:".length(), comma);
		String body = src.substring(comma + 1);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] raw = body.getBytes(java.nio.charset.StandardCharsets.UTF_8);
		for (int i = 0; i < raw.length; i++) {
			// Escapes are decoded on the UTF-8 bytes: "%41" writes 0x41, while a '%' without two
			// hex digits after it, as in "%G1" or a trailing "%4", is written through unchanged.
			if (raw[i] == '%' && i + 2 < raw.length) {
				int hi = Character.digit(raw[i + 1], 16), lo = Character.digit(raw[i + 2], 16);
				if (hi >= 0 && lo >= 0) {
					out.write(hi * 16 + lo);
					i += 2;
					continue;
				}
			}
			out.write(raw[i]);
		}
		if (!base64(meta)) return out.toByteArray();
		StringBuilder text = new StringBuilder();
		for (byte c : out.toByteArray())
			// ASCII whitespace (space, tab, LF, FF, CR) is dropped before decoding
			if (c != ' ' && c != '\t' && c != '\n' && c != '\f' && c != '\r') text.append((char) (c & 0xFF));
		int n = text.length();
		// up to two '=' of padding are dropped when the length is a multiple of four
		if (n % 4 == 0) {
			// For example "QQ==" has length 4 and becomes "QQ"; the decoder below accepts input
			// without padding.
			if (n > 0 && text.charAt(n - 1) == '=') text.setLength(--n);
			if (n > 0 && text.charAt(n - 1) == '=') text.setLength(--n);
		}
		// No base64 text has a remainder of one, e.g. "QQQQQ", since one leftover character cannot
		// carry a whole byte.
		if (n % 4 == 1) return null;
		try {
			return java.util.Base64.getDecoder().decode(text.toString());
		} catch (IllegalArgumentException bad) {
			return null;
		}
	}

	/** Whether the header ends in {@code ;base64}, case-insensitively and ignoring whitespace. */
	private static boolean base64(String meta) {
		String m = meta.stripTrailing();
		if (m.length() < 6 || !m.regionMatches(true, m.length() - 6, "base64", 0, 6)) return false;
		// The semicolon is required, so "text/plainbase64" does not count, while "; BASE64 " does.
		return m.substring(0, m.length() - 6).stripTrailing().endsWith(";");
	}
}
