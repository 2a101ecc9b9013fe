/*
 * Holds the immutable result of parsing a WebVTT document: copies of its cue, region, style and
 * header lists plus a validity flag, with equality based on all five values. NONE is a shared
 * empty instance that is not valid.
 */
package dev.calbevel.armaweave.webvtt;

import java.util.List;
import java.util.Objects;

/** A parsed WebVTT document. */
public final class VttFile {
	public static final VttFile NONE = new VttFile(false, List.of(), List.of(), List.of(), List.of());

	private final boolean valid;
	private final List<Cue> cues;
	private final List<Region> regions;
	private final List<String> styles;
	private final List<String> headers;

	VttFile(boolean valid, List<Cue> cues, List<Region> regions, List<String> styles, List<String> headers) {
		this.valid = valid;
		// List.copyOf makes each stored list unmodifiable and unaffected by later changes to the
		// caller's list, and it rejects null elements.
		this.cues = List.copyOf(cues);
		this.regions = List.copyOf(regions);
		this.styles = List.copyOf(styles);
		this.headers = List.copyOf(headers);
	}

	/** Whether the input was recognised as WebVTT. */
	public boolean valid() { return valid; }

	public List<Cue> cues() { return cues; }

	public List<Region> regions() { return regions; }

	/** The payload of every STYLE block, in document order, kept verbatim. */
	public List<String> styles() { return styles; }

	/** Header lines, kept as text. */
	public List<String> headers() { return headers; }

	@Override
	public boolean equals(Object o) {
		// Every list is compared element by element, so two parses that produce equal cues,
		// regions, styles and headers are equal.
		return o instanceof VttFile f && valid == f.valid && cues.equals(f.cues) && regions.equals(f.regions)
			&& styles.equals(f.styles) && headers.equals(f.headers);
	}

	@Override
	public int hashCode() {
		return Objects.hash(valid, cues, regions, styles, headers);
	}

	@Override
	public String toString() {
		return "VttFile[valid=" + valid + ", " + cues.size() + " cues, " + regions.size() + " regions]";
	}
}
