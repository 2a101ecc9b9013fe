/*
 * Holds cache bodies in a concurrent map keyed by id, so nothing outlives the process. A body is
 * built in a buffer from create() and only reaches the map when its Writer commits. Reads and
 * lengths come straight from that map. Descriptions are dropped on write and refused on read. The
 * reported size is derived from the machine's physical memory.
 */
package dev.calbevel.armaweave.net.cache;

import com.sun.management.OperatingSystemMXBean;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

/**
 * An in-memory {@link CacheStore}: bodies live only in this store's map, no descriptions are kept, and nothing is
 * reported as kept from an earlier run.
 */
final class MemoryStore implements CacheStore {

  /** The size reported when physical memory is not known. */
  private static final long DEFAULT_BYTES = 10L * 1024 * 1024;

  /** The most a store reports. */
  private static final long MAX_BYTES = 50L * 1024 * 1024;

  /**
   * Holds only committed bodies. The concurrent map lets writers commit while other threads read
   * or remove.
   */
  private final Map<String, byte[]> bodies = new ConcurrentHashMap<>();

  @Override
  public List<String> kept() {
    // There is never anything to recover from an earlier run.
    return List.of();
  }

  @Override
  public List<String> readMeta(String id) throws IOException {
    // Every call fails, because writeMeta stores nothing.
    throw new IOException("A memory cache keeps no descriptions");
  }

  @Override
  public long bodyLength(String id) {
    var b = bodies.get(id);
    // Returns -1 for an id with no committed body, so callers can tell it apart from a committed
    // empty body of length 0.
    return b == null ? -1 : b.length;
  }

  @Override
  public Writer create(String id) {
    // Each writer owns its own buffer, so bytes written before commit are invisible to bodyLength
    // and read.
    var out = new ByteArrayOutputStream();
    return new Writer() {
      @Override public OutputStream out() { return out; }
      // Stores a copy of the buffer and replaces any earlier body under the same id. Calling it
      // again stores whatever has been written since.
      @Override public void commit() { bodies.put(id, out.toByteArray()); }
      // Clears the pending bytes only. A body committed earlier under this id stays in the map.
      @Override public void abandon() { out.reset(); }
    };
  }

  @Override
  public InputStream read(String id) throws IOException {
    var b = bodies.get(id);
    // A missing body is an error here, unlike bodyLength, which signals absence with -1.
    if (b == null) throw new IOException("No body " + id);
    return new ByteArrayInputStream(b);
  }

  @Override
  public void writeMeta(String id, Supplier<CharSequence> text) { }

  /**
   * Removing an absent id does nothing.
   */
  @Override
  public void remove(String id) { bodies.remove(id); }

  /** Two percent of physical memory, capped at {@link #MAX_BYTES}. */
  @Override
  public long preferredSize() {
    var total = physicalMemory();
    if (total <= 0) return DEFAULT_BYTES;
    // For example, 1 GiB gives 1073741824 * 2 / 100 = 21474836 bytes, and 16 GiB gives about 343
    // MB, which is capped to 52428800.
    return Math.min(MAX_BYTES, total * 2 / 100);
  }

  private static long physicalMemory() {
    // Returns 0 when the platform bean is not the extended type, which makes preferredSize fall
    // back to DEFAULT_BYTES.
    return ManagementFactory.getOperatingSystemMXBean()
        instanceof OperatingSystemMXBean os ? os.getTotalMemorySize() : 0;
  }
}
