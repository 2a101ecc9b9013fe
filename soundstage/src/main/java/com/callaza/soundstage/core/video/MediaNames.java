/*
 * Sorts a client-supplied name for a folder into one of three outcomes, and never reaches outside
 * that folder. isAcceptable checks only the name's shape. lookup reruns that check, resolves and
 * normalises the path, requires its parent to be the folder, reads the attributes and then opens
 * the file once. resolve reduces lookup to an Optional. No state is kept between calls.
 */
package com.callaza.soundstage.core.video;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Optional;

/**
 * Resolving client-supplied file names inside the media folder without letting the name
 * choose where the server reads.
 *
 * <ol>
 * <li>shape — non-empty, bounded, not a dotfile, no path separators, no control
 * characters;</li>
 * <li>lexical containment — the resolved path normalises to a direct child of the
 * folder;</li>
 * <li>only a present, openable regular file is {@link Found#FILE}; a name that is absent or
 * not a regular file is {@link Found#MISSING}, and one whose attributes cannot be read or
 * that cannot be opened is {@link Found#UNREADABLE}.</li>
 * </ol>
 *
 * <p>Containment is lexical, not disk-truth: a symlink inside the folder is followed.
 */
public final class MediaNames {

	/** Longest accepted name, in characters. */
	public static final int MAX_LENGTH = 200;

	private MediaNames() {
	}

	/**
	 * Whether {@code name} is shaped like a playable file name: non-empty, at most
	 * {@link #MAX_LENGTH} characters, not starting with {@code .}, and free of path
	 * separators and control characters.
	 */
	public static boolean isAcceptable(String name) {
		// Null, empty and over-long names are rejected here, before charAt(0) could throw on an
		// empty string.
		if (name == null || name.isEmpty() || name.length() > MAX_LENGTH) {
			return false;
		}
		// A leading dot refuses ".", ".." and hidden files, but dots later in the name, as in
		// "a..b", still pass.
		if (name.charAt(0) == '.') {
			return false;
		}
		for (int i = 0; i < name.length(); i++) {
			char c = name.charAt(i);
			// isISOControl covers U+0000 to U+001F and U+007F to U+009F.
			if (c == '/' || c == '\\' || Character.isISOControl(c)) {
				return false;
			}
		}
		return true;
	}

	/** How a name resolved. */
	public enum Found {
		/** A readable regular file directly inside the folder. */
		FILE,
		/** Refused by shape or containment, absent, or not a regular file. */
		MISSING,
		/** Its attributes could not be read, or it could not be opened. */
		UNREADABLE
	}

	public record Lookup(Found found, Path file) {
		public static final Lookup MISSING = new Lookup(Found.MISSING, null);
		public static final Lookup UNREADABLE = new Lookup(Found.UNREADABLE, null);
	}

	/** The regular file named {@code name} directly inside {@code dir}, if there is one. */
	public static Optional<Path> resolve(Path dir, String name) {
		var lookup = lookup(dir, name);
		// Both MISSING and UNREADABLE become empty, so callers of resolve cannot tell an absent
		// file from an unreadable one.
		return lookup.found() == Found.FILE ? Optional.of(lookup.file()) : Optional.empty();
	}

	/**
	 * Classify {@code name} for {@code dir}. Only a regular file directly inside {@code dir}
	 * that could be opened reaches {@link Found#FILE}.
	 */
	public static Lookup lookup(Path dir, String name) {
		if (!isAcceptable(name)) {
			return Lookup.MISSING;
		}
		// The folder is normalised as well so that the parent comparison below compares like with
		// like.
		Path base = dir.toAbsolutePath().normalize();
		Path resolved;
		try {
			resolved = base.resolve(name).normalize();
		}
		catch (InvalidPathException e) {
			// A name that cannot even form a path cannot be in the folder.
			return Lookup.MISSING;
		}
		// Any name whose normalised path is not exactly one level below base is refused, however
		// the platform parsed it.
		if (!base.equals(resolved.getParent())) {
			return Lookup.MISSING;
		}
		BasicFileAttributes attrs;
		try {
			// Symbolic links are followed here, so a link is judged by its target's attributes.
			attrs = Files.readAttributes(resolved, BasicFileAttributes.class);
		}
		catch (NoSuchFileException e) {
			return Lookup.MISSING;
		}
		catch (IOException | RuntimeException e) {
			return Lookup.UNREADABLE;
		}
		// Directories and other non-regular entries count as absent, not unreadable.
		if (!attrs.isRegularFile()) {
			return Lookup.MISSING;
		}
		try {
			// Opening proves the file is readable; the stream is closed again at once.
			try (InputStream ignored = Files.newInputStream(resolved)) {
				return new Lookup(Found.FILE, resolved);
			}
		}
		catch (IOException | RuntimeException e) {
			return Lookup.UNREADABLE;
		}
	}
}
