/*
 * Keeps an engine-wide, ordered list of pluggable image decoders and picks one by sniffing a
 * file's leading bytes rather than trusting a declared type. Callers register decoders, then find
 * hands back the first one whose sniff accepts the data. That decoder's decode turns the bytes
 * into a DecodedImage, either directly or by passing its Raw frame on to ImageDecoder.fromRaw. The
 * shared list allows concurrent registration and lookup.
 */
package dev.calbevel.armaweave.image;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Open registry of contributed image decoders. Decoders are registered explicitly and are
 * consulted engine-wide:
 *
 * <pre>{@code
 * ImageDecoders.register(new MyAvifDecoder());
 * }</pre>
 *
 * <p>A decoder either produces a {@link DecodedImage} directly ({@link Decoder#decode}) or hands
 * back a decoded {@link Raw} frame ({@link Decoder#read}) which the default {@code decode} passes
 * to {@link ImageDecoder#fromRaw}. Sniffing runs on the leading <b>bytes</b> (magic), so a format
 * is recognised regardless of how it was delivered.
 */
public final class ImageDecoders {

	/** One registered decoder. */
	public interface Decoder {

		/** The primary MIME type this decoder renders (e.g. {@code image/avif}). */
		String mimeType();

		/** Cheap magic-byte test on the leading {@link ImageDecoders#HEAD} bytes. Runtime exceptions are ignored. */
		boolean sniff(byte[] head);

		/** Decode frames, or {@code null} if undecodable. Throw {@link IOException} on a corrupt file. */
		default Raw read(byte[] data) throws IOException { return null; }

		/** Decode straight to a render plan. The default builds it from {@link #read}'s result and
		 *  fails if {@code read} returns {@code null}. */
		default DecodedImage decode(byte[] data, int maxW, int maxH) throws IOException {
			// A decoder that overrides neither read nor decode reaches this default read, which
			// returns null, so the IOException below fires.
			Raw raw = read(data);
			if (raw == null) throw new IOException("decoder offers neither read nor decode");
			// An empty key and false are passed on; maxW and maxH go to fromRaw unchanged.
			return ImageDecoder.fromRaw("", raw, maxW, maxH, false);
		}
	}

	/**
	 * One decoded source frame plus optional metadata: the EXIF {@code orientation}, the embedded
	 * {@code icc} profile bytes (nullable), and a CICP code point {@code cicp} (nullable).
	 */
	public record Raw(int[] argb, int width, int height, int orientation, byte[] icc, Cicp cicp) {
		/** Shorthand for a frame with no color metadata (identity orientation, no profile / CICP). */
		public Raw(int[] argb, int width, int height) { this(argb, width, height, 1, null, null); }
	}

	/** H.273 color description — colour primaries and transfer characteristics code points. */
	public record Cicp(int primaries, int transfer) {}

	/**
	 * A copy-on-write list lets lookups iterate a snapshot while another thread registers or
	 * unregisters, with no ConcurrentModificationException. Iteration follows registration order.
	 */
	private static final List<Decoder> ALL = new CopyOnWriteArrayList<>();

	private ImageDecoders() {}

	/** Register a contributed decoder engine-wide. */
	public static void register(Decoder d) { ALL.add(Objects.requireNonNull(d)); }

	/** Remove a contributed decoder; returns whether it was present. */
	public static boolean unregister(Decoder d) { return ALL.remove(d); }

	/** Whether some registered decoder renders {@code mimeType}. */
	public static boolean supports(String mimeType) {
		if (mimeType == null) return false;
		// Surrounding whitespace is trimmed, so " IMAGE/AVIF " still matches a decoder reporting
		// image/avif.
		String t = mimeType.trim().toLowerCase(Locale.ROOT);

		for (Decoder d : ALL) {
			if (d.mimeType().equalsIgnoreCase(t)) return true;
		}

		return false;
	}

	/** First registered decoder claiming these bytes, or {@code null}. */
	static Decoder find(byte[] data) {
		if (ALL.isEmpty() || data == null) return null;
		// Data of at most HEAD bytes is handed to sniff as the same array. Longer data is cut to a
		// fresh 512-byte copy, so a 2000-byte file is sniffed on its first 512 bytes.
		byte[] head = data.length <= HEAD ? data : Arrays.copyOf(data, HEAD);

		for (Decoder d : ALL) {
			// A sniff that throws counts as a non-match, and the next decoder in registration
			// order is tried.
			try { if (d.sniff(head)) return d; } catch (RuntimeException e) { /* keep looking */ }
		}

		return null;
	}

	/**
	 * Caps how many leading bytes sniff ever sees, so a decoder's magic test must fit within them.
	 */
	static final int HEAD = 512;
}
