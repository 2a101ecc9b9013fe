/*
 * Keeps relayed artwork in one folder, one entry per token: a small size, a large size and an
 * optional three-line meta, each named as the token plus a six-character suffix. store and
 * storeMeta write through put, which writes a part file, moves it over the target and stamps it by
 * the injected clock. load and meta read entries back, and load restamps what it serves. store and
 * start call evict, which groups files by the text before their first dot and deletes whole
 * groups, oldest stamp first, until the folder fits maxBytes. Every public method locks the
 * instance.
 */
package com.callaza.soundstage.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

/**
 * A bounded on-disk cache of relayed artwork.
 * <p>
 * An entry is a token's two encoded sizes, each in its own file, plus an optional meta file holding
 * its validators. Every file is written whole through a part file, and an entry answers only when
 * both sizes are present. Once the total passes the ceiling, the least recently used entries are
 * dropped whole.
 */
public final class ArtworkDiskCache
{
	/** The default ceiling: 256 MiB. */
	public static final long DEFAULT_MAX_BYTES = 256L * 1024 * 1024;

	/** The suffix of a file still being written. */
	public static final String PART_SUFFIX = ".part";

	static final String SMALL_SUFFIX = ".s.png";
	static final String LARGE_SUFFIX = ".l.png";
	static final String META_SUFFIX = ".m.txt";

	/**
	 * An entry's validators: when it was last checked, and the etag and last-modified the source
	 * answered with. Stored as three lines; an empty line reads back as null.
	 */
	public record Meta( long checkedAt, String etag, String lastModified )
	{
	}

	private final Path folder;
	private final long maxBytes;
	private final LongSupplier clockMillis;

	public ArtworkDiskCache( Path folder, long maxBytes )
	{
		this( folder, maxBytes, System::currentTimeMillis );
	}

	/** Over an injectable clock, so eviction order is tested rather than slept on. */
	public ArtworkDiskCache( Path folder, long maxBytes, LongSupplier clockMillis )
	{
		this.folder = folder.toAbsolutePath().normalize();
		// A negative ceiling becomes 0, and then store refuses every pair, since two non-empty
		// sizes always exceed it.
		this.maxBytes = Math.max( 0, maxBytes );
		this.clockMillis = clockMillis;
	}

	/** Drops what an interrupted write left behind, then evicts down to the ceiling; returns how many were dropped. */
	public synchronized int start()
	{
		int dropped = 0;
		// A folder that does not exist yet has nothing to drop; store creates it on the first
		// write.
		if ( !Files.isDirectory( folder ) )
			return dropped;
		try ( var entries = Files.newDirectoryStream( folder ) )
		{
			for ( Path file : entries )
			{
				String name = file.getFileName().toString();
				boolean orphan = name.endsWith( PART_SUFFIX );
				// Left-over part files, and names that are no entry file of this cache, are removed.
				if ( ( orphan || !isEntryName( name ) ) && deleteQuietly( file ) )
					dropped++;
			}
		}
		catch ( IOException ignored )
		{
			// A folder that cannot be scanned is left as it is.
		}
		// An entry with only one of its two sizes answers nothing: it is dropped whole, meta included.
		for ( String token : tokens() )
		{
			Path small = folder.resolve( token + SMALL_SUFFIX );
			Path large = folder.resolve( token + LARGE_SUFFIX );
			// tokens() lists only tokens with a size on disk, so an equal answer here means both
			// sizes are present.
			if ( Files.isRegularFile( small ) == Files.isRegularFile( large ) )
				continue;
			deleteQuietly( small );
			deleteQuietly( large );
			deleteQuietly( folder.resolve( token + META_SUFFIX ) );
			dropped++;
		}
		// Eviction runs after the sweep, so the total it measures leaves out the files just
		// dropped.
		evict();
		return dropped;
	}

	/** The stored sizes of {@code token}'s cover, or null when it is not held. */
	public synchronized RelayedArtwork.Sizes load( String token )
	{
		// Only a value RelayedArtwork.isToken accepts is ever turned into a file name.
		if ( !RelayedArtwork.isToken( token ) )
			return null;
		Path small = folder.resolve( token + SMALL_SUFFIX );
		Path large = folder.resolve( token + LARGE_SUFFIX );
		try
		{
			// Both sizes or no entry.
			if ( !Files.isRegularFile( small ) || !Files.isRegularFile( large ) )
				return null;
			// Read both before touching either, so a failed read leaves the use times as they were.
			byte[] smallBytes = Files.readAllBytes( small );
			byte[] largeBytes = Files.readAllBytes( large );
			// An empty file counts as absent, which matches store: it never writes an empty size.
			if ( smallBytes.length == 0 || largeBytes.length == 0 )
				return null;
			// Restamping marks the entry as recently used, because evict dates each group by its
			// newest stamp.
			touch( small );
			touch( large );
			// The meta's use time follows its bytes, so eviction treats the entry as one.
			Path meta = folder.resolve( token + META_SUFFIX );
			if ( Files.isRegularFile( meta ) )
				touch( meta );
			return new RelayedArtwork.Sizes( smallBytes, largeBytes );
		}
		catch ( IOException e )
		{
			// A read error is a miss; nothing is deleted here.
			return null;
		}
	}

	/**
	 * Holds {@code token}'s two sizes, replacing any held. A pair with an empty size, or larger than
	 * the whole ceiling, is refused. Returns whether both files were written.
	 */
	public synchronized boolean store( String token, RelayedArtwork.Sizes sizes )
	{
		// If a pair larger than the ceiling were written, evict would delete everything, the new
		// entry last, and still not fit.
		if ( !RelayedArtwork.isToken( token ) || sizes == null || sizes.small().length == 0
			|| sizes.large().length == 0 || sizes.bytes() > maxBytes )
			return false;
		try
		{
			Files.createDirectories( folder );
			// Small is written before large. If either write fails, the catch removes both, so no
			// lone size is left behind.
			put( folder.resolve( token + SMALL_SUFFIX ), sizes.small() );
			put( folder.resolve( token + LARGE_SUFFIX ), sizes.large() );
		}
		catch ( IOException e )
		{
			// A half-written pair is no entry: both files go.
			deleteQuietly( folder.resolve( token + SMALL_SUFFIX ) );
			deleteQuietly( folder.resolve( token + LARGE_SUFFIX ) );
			return false;
		}
		// put has just stamped the new files, so older entries are the first to go.
		evict();
		return true;
	}

	/** The validators held for {@code token}, or null when none are. */
	public synchronized Meta meta( String token )
	{
		if ( !RelayedArtwork.isToken( token ) )
			return null;
		try
		{
			// A missing meta throws NoSuchFileException, an IOException, and the catch below turns
			// it into no meta.
			List<String> lines = Files.readAllLines( folder.resolve( token + META_SUFFIX ) );
			if ( lines.isEmpty() )
				return null;
			// A first line that is not a number throws NumberFormatException, which is caught
			// below as no meta.
			long checkedAt = Long.parseLong( lines.get( 0 ).strip() );
			// An empty or missing line is a null.
			String etag = lines.size() > 1 && !lines.get( 1 ).isEmpty() ? lines.get( 1 ) : null;
			String lastModified = lines.size() > 2 && !lines.get( 2 ).isEmpty() ? lines.get( 2 ) : null;
			return new Meta( checkedAt, etag, lastModified );
		}
		catch ( IOException | RuntimeException ignored )
		{
			// A missing or unreadable meta is no meta.
			return null;
		}
	}

	/** Holds {@code meta} for {@code token}, written whole. Returns whether it was written. */
	public synchronized boolean storeMeta( String token, Meta meta )
	{
		if ( !RelayedArtwork.isToken( token ) || meta == null )
			return false;
		try
		{
			Files.createDirectories( folder );
			// Each value is kept to one line, so the three lines read back as written.
			String lines = meta.checkedAt() + "\n" + oneLine( meta.etag() ) + "\n" + oneLine( meta.lastModified() ) + "\n";
			// storeMeta does not evict; the meta's bytes are counted at the next store or start.
			put( folder.resolve( token + META_SUFFIX ), lines.getBytes( StandardCharsets.UTF_8 ) );
			return true;
		}
		catch ( IOException e )
		{
			return false;
		}
	}

	private static String oneLine( String value )
	{
		// Both kinds of line break become spaces, so a value cannot push the next field onto a
		// later line.
		return value == null ? "" : value.replace( '\n', ' ' ).replace( '\r', ' ' );
	}

	/** Bytes on disk. */
	public synchronized long bytes()
	{
		long total = 0;
		// Only regular files with entry names count; part files and stray names are left out.
		for ( Path file : files() )
			total += sizeOf( file );
		return total;
	}

	/**
	 * Drops whole entries, least recently used first, until the total fits the ceiling. Returns how
	 * many files were deleted.
	 */
	public synchronized int evict()
	{
		// An entry's files are measured, dated and dropped together.
		final class Kept
		{
			final List<Path> files = new ArrayList<>();
			long size;
			/**
			 * Starting at Long.MIN_VALUE lets the first file's stamp win the max.
			 */
			long used = Long.MIN_VALUE;
		}
		Map<String, Kept> byToken = new HashMap<>();
		long total = 0;
		for ( Path file : files() )
		{
			long size = sizeOf( file );
			total += size;
			String name = file.getFileName().toString();
			int dot = name.indexOf( '.' );
			// Every entry suffix starts with a dot, so a token's files share one key, provided the
			// token itself holds no dot.
			Kept entry = byToken.computeIfAbsent( dot < 0 ? name : name.substring( 0, dot ), t -> new Kept() );
			entry.files.add( file );
			entry.size += size;
			// A group's age is its most recently stamped file, so a touched size keeps the meta of
			// the same entry alive too.
			entry.used = Math.max( entry.used, usedAt( file ) );
		}
		List<Kept> kept = new ArrayList<>( byToken.values() );
		// Oldest first. Ties follow HashMap iteration order, which is unspecified.
		kept.sort( Comparator.comparingLong( entry -> entry.used ) );
		int removed = 0;
		for ( Kept entry : kept )
		{
			// Example: with a ceiling of 100 and a total of 150, entries of 30 and 40 (oldest
			// first) leave 120 and then 80, so two entries go.
			if ( total <= maxBytes )
				break;
			for ( Path file : entry.files )
				if ( deleteQuietly( file ) )
					removed++;
			// The group's measured size is subtracted whether or not each delete succeeded.
			total -= entry.size;
		}
		return removed;
	}

	/** Writes {@code bytes} to {@code target} through a part file, stamping it with the cache's clock. */
	private void put( Path target, byte[] bytes ) throws IOException
	{
		// The part file sits beside its target with the .part suffix, which start removes if a
		// write was cut short.
		Path partial = target.resolveSibling( target.getFileName() + PART_SUFFIX );
		Files.write( partial, bytes );
		try
		{
			// An atomic rename means a reader sees either the old file or the whole new one.
			Files.move( partial, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING );
		}
		catch ( AtomicMoveNotSupportedException ignored )
		{
			// On a filesystem that cannot rename atomically, a plain replacing move is used
			// instead.
			Files.move( partial, target, StandardCopyOption.REPLACE_EXISTING );
		}
		// Stamping after the move sets the use time by the cache's clock, not the filesystem's.
		touch( target );
	}

	/** Whether {@code name} is one of an entry's files: a 32-character token followed by one of the suffixes. */
	private static boolean isEntryName( String name )
	{
		// Example: a 32-character token followed by ".s.png" makes 38 characters and passes. All
		// three suffixes are six characters long, so a single length test serves each of them.
		return ( name.endsWith( SMALL_SUFFIX ) || name.endsWith( LARGE_SUFFIX ) || name.endsWith( META_SUFFIX ) )
			&& RelayedArtwork.isToken( name.substring( 0, Math.min( RelayedArtwork.TOKEN_LENGTH, name.length() ) ) )
			&& name.length() == RelayedArtwork.TOKEN_LENGTH + SMALL_SUFFIX.length();
	}

	/** The tokens with at least one size on disk, each once. */
	private List<String> tokens()
	{
		List<String> tokens = new ArrayList<>();
		for ( Path file : files() )
		{
			String name = file.getFileName().toString();
			// The token is the name's first 32 characters.
			String token = name.substring( 0, RelayedArtwork.TOKEN_LENGTH );
			// contains keeps a token once when both of its sizes are present.
			if ( name.endsWith( SMALL_SUFFIX ) && !tokens.contains( token ) )
				tokens.add( token );
			if ( name.endsWith( LARGE_SUFFIX ) && !tokens.contains( token ) )
				tokens.add( token );
		}
		return tokens;
	}

	/** The entry files in the folder; anything else is ignored. */
	private List<Path> files()
	{
		List<Path> files = new ArrayList<>();
		if ( !Files.isDirectory( folder ) )
			return files;
		try ( var entries = Files.newDirectoryStream( folder ) )
		{
			for ( Path file : entries )
				if ( isEntryName( file.getFileName().toString() ) && Files.isRegularFile( file ) )
					files.add( file );
		}
		catch ( IOException ignored )
		{
			// What was listed before the error is returned.
		}
		return files;
	}

	private static long sizeOf( Path file )
	{
		try
		{
			return Files.readAttributes( file, BasicFileAttributes.class ).size();
		}
		catch ( IOException e )
		{
			// A size that cannot be read counts as 0 in every total.
			return 0;
		}
	}

	private static long usedAt( Path file )
	{
		try
		{
			return Files.getLastModifiedTime( file ).toMillis();
		}
		catch ( IOException e )
		{
			// A stamp that cannot be read counts as 0, so the file sorts before any positive stamp
			// and goes early.
			return 0;
		}
	}

	/** Stamps {@code file} now by the cache's clock, so eviction walks in cache time. */
	private void touch( Path file )
	{
		try
		{
			Files.setLastModifiedTime( file, FileTime.fromMillis( clockMillis.getAsLong() ) );
		}
		catch ( IOException ignored )
		{
			// A stamp that did not take only leaves the file sorting older.
		}
	}

	private static boolean deleteQuietly( Path file )
	{
		try
		{
			// A file already gone returns false and is not counted as removed.
			return Files.deleteIfExists( file );
		}
		catch ( IOException e )
		{
			return false;
		}
	}
}
