/*
 * Keeps each entry as two files in one directory, id.meta and id.body, and never writes either in
 * place: content goes to a temporary file that is then moved over the target. kept doubles as
 * cleanup, deleting temporary leftovers and bodies with no metadata, so an interrupted write
 * leaves no half-written entry visible.
 */
package dev.calbevel.armaweave.net.cache;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import java.util.stream.Stream;

/**
 * Bodies and metadata as files in a directory, each written to a temporary file and then moved
 * into place.
 */
final class DiskStore implements CacheStore {
	
	private final Path dir;
	
	DiskStore(Path dir) {
		this.dir = dir;
		try {
			// Does nothing when the directory exists; a failure becomes unchecked because the
			// constructor declares no IOException.
			Files.createDirectories(dir);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}
	
	@Override
	public List<String> kept() {
		List<String> ids = new ArrayList<>();
		try (Stream<Path> files = Files.list(dir)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				String n = p.getFileName()
						.toString();
				// Branch order matters: "id.meta.tmp" ends in ".tmp" and is deleted here, never
				// taken as an id. A body is deleted only when its id.meta is absent.
				if (n.endsWith(".tmp"))
					deleteQuietly(p);
				else if (n.endsWith(".meta"))
					ids.add(n.substring(0, n.length() - ".meta".length()));
				else if (n.endsWith(".body") && !Files.exists(meta(n.substring(0, n.length() - ".body".length()))))
					deleteQuietly(p);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return ids;
	}
	
	@Override
	public List<String> readMeta(String id) throws IOException {
		return Files.readAllLines(meta(id), StandardCharsets.UTF_8);
	}
	
	@Override
	public long bodyLength(String id) {
		try {
			// A missing body throws, giving -1, the negative value the interface uses for "none
			// held".
			return Files.size(body(id));
		} catch (IOException e) {
			return -1;
		}
	}
	
	@Override
	public Writer create(String id) throws IOException {
		// The body's temporary file; a second create for the same id truncates it.
		Path tmp = dir.resolve(id + ".tmp");
		OutputStream out = Files.newOutputStream(tmp);
		return new Writer() {
			@Override
			public OutputStream out() {
				return out;
			}
			
			@Override
			public void commit() throws IOException {
				// Closing first flushes every byte before the file becomes the body.
				out.close();
				move(tmp, body(id));
			}
			
			@Override
			public void abandon() {
				try {
					out.close();
				} catch (IOException ignored) {
				}
				deleteQuietly(tmp);
			}
		};
	}
	
	@Override
	public InputStream read(String id) throws IOException {
		return Files.newInputStream(body(id));
	}
	
	@Override
	public void writeMeta(String id, Supplier<CharSequence> text) throws IOException {
		// A name distinct from the body's id.tmp, so body and metadata writes for one id never
		// share a temporary file.
		Path tmp = dir.resolve(id + ".meta.tmp");
		Files.writeString(tmp, text.get(), StandardCharsets.UTF_8);
		move(tmp, meta(id));
	}
	
	@Override
	public void remove(String id) {
		// Metadata goes first: if the body's deletion fails, kept later finds a body without
		// metadata and deletes it.
		deleteQuietly(meta(id));
		deleteQuietly(body(id));
	}
	
	@Override
	public long preferredSize() {
		try {
			return HttpCache.preferredSize(Files.getFileStore(dir)
					.getUsableSpace());
		} catch (IOException e) {
			// The fixed size used when the file store can't be queried.
			return 335544320L;
		}
	}
	
	private Path body(String id) {
		return dir.resolve(id + ".body");
	}
	
	private Path meta(String id) {
		return dir.resolve(id + ".meta");
	}
	
	// Not all filesystems support ATOMIC_MOVE; fall back to REPLACE_EXISTING there.
	private static void move(Path from, Path to) throws IOException {
		try {
			Files.move(from, to, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
		} catch (AtomicMoveNotSupportedException e) {
			Files.move(from, to, StandardCopyOption.REPLACE_EXISTING);
		}
	}
	
	private static void deleteQuietly(Path p) {
		try {
			Files.deleteIfExists(p);
		} catch (IOException ignored) {
		}
	}
}
