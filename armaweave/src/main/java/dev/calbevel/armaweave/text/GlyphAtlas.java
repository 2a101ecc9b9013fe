/*
 * Caches coverage bitmaps of glyphs and icons in square byte pages and reports which page regions
 * changed. A lookup packs its parameters into a long key and probes the cache under one lock. On a
 * miss it rasterises outside the lock, then place re-checks the cache and either records an empty
 * cell or finds room on a shelf, copies the texels and queues an Upload. When a height band is
 * full, newGeneration empties the whole band at once and tags its pages with a new epoch. pin and
 * unpin hold those pages back from nextRetired until earlier readers finish, and release then
 * drops a page and its origins.
 */
package dev.calbevel.armaweave.text;

import dev.calbevel.armaweave.data.Data;
import dev.calbevel.armaweave.font.IconSet;
import dev.calbevel.armaweave.font.Raster;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Predicate;

/// Store of rasterised glyphs and icons in shared texture pages.
///
/// Cells are packed on shelves into pages grouped by height into buckets. When a bucket holds
/// `pagesPerBucket` pages and needs another, all of its pages are emptied at once as a new
/// generation and their cached cells are dropped.
///
/// Every placement queues an [Upload] ([#nextUpload]) for the host. Pages of an emptied generation
/// are handed out through [#nextRetired] once every pin taken before the eviction is released.
public final class GlyphAtlas {

  /**
   * Side of an ordinary page in texels. The shared atlas uses it with 16 pages per band.
   */
  public static final int PAGE = 512;

  private final int pageSize;
  private final int pagesPerBucket;
  // Height bands: up to 16, 32 and 64 texels, and anything taller.
  private static final int BUCKETS = 4;

  // Set on icon keys so they never collide with glyph keys.
  private static final long KIND_ICON = 1L << 62;

  /// A placed cell: its page and texel origin, its size, its bearing offsets and the sequence
  /// number of its upload.
  public record Glyph(int page, int u, int v, int width, int height,
                      float left, float top, long seq) implements Data {}

  /// A region of a page written by a placement.
  public record Upload(int page, int x, int y, int width, int height, long seq) implements Data {
    /**
     * One byte per texel, so a 10 × 12 region is 120 bytes.
     */
    public int bytes() { return width * height; }
  }

  /// Cell → (face, glyph, size, subpixel) index. Populated by [#glyph] and read by [#origin];
  /// a page's entries are dropped when it is released.
  public record Origin(Face face, int glyph, float pixelSize, int sub) {}

  /**
   * Keyed by cell position rather than by glyph key, so a placed texel region can be traced back
   * to the face and glyph that produced it.
   */
  private final java.util.Map<Long, Origin> origins = new java.util.concurrent.ConcurrentHashMap<>();

  /**
   * The page goes in the high 32 bits, u in bits 16 to 31 and v in the low 16. For example, page 2
   * at (3, 5) gives 2 << 32 | 3 << 16 | 5.
   */
  private static long cell(int page, int u, int v) {
    return (long) page << 32 | (long) u << 16 | v;
  }

  public Origin origin(int page, int u, int v) {
    return origins.get(cell(page, u, v));
  }

  /// A cell that rasterised to nothing. Cached like any other, so a blank character is not
  /// retried; its page is -1.
  private static final Glyph EMPTY = new Glyph(-1, 0, 0, 0, 0, 0, 0, 0);

  private final Object lock = new Object();
  /**
   * Maps glyph and icon keys to placed cells. Every read and write of it happens under lock.
   */
  private final LongMap glyphs = new LongMap();
  // Pages of each height band, newest last.
  private final List<List<Page>> buckets = new ArrayList<>();
  // How many times each bucket has been emptied to make room.
  private final int[] generations = new int[BUCKETS];
  /**
   * Holds every page not yet released, including emptied ones. It is concurrent so that page and
   * pageCount can read it without the lock.
   */
  private final Map<Integer, Page> pages = new ConcurrentHashMap<>();
  private final Queue<Upload> uploads = new ConcurrentLinkedQueue<>();
  private final Queue<Integer> retired = new ConcurrentLinkedQueue<>();
  /**
   * A sorted map, so that publish can find the oldest pinned epoch with firstKey.
   */
  private final TreeMap<Integer, Integer> pins = new TreeMap<>();   // epoch -> pin count
  // Pages of emptied generations, waiting for older pins to be released.
  private final ArrayDeque<Retired> held = new ArrayDeque<>();
  /**
   * Raised once per newGeneration. Pins record its current value, and retired pages are tagged
   * with the raised value.
   */
  private int epoch;
  // Small numbers for (icon set, name) pairs, used in icon keys.
  private final Map<String, Integer> iconIds = new HashMap<>();
  /**
   * Page ids are never reused; each new page takes the next one.
   */
  private int nextPage;
  /**
   * Raised by one for each placement, so uploads and cells are numbered in placement order.
   */
  private long seq;

  private static final GlyphAtlas SHARED = new GlyphAtlas(PAGE, 16);

  /// The engine-wide atlas.
  public static GlyphAtlas shared() {
    return SHARED;
  }

  GlyphAtlas(int pageSize, int pagesPerBucket) {
    this.pageSize = pageSize;
    this.pagesPerBucket = pagesPerBucket;
    for (int i = 0; i < BUCKETS; i++) buckets.add(new ArrayList<>());
  }

  // Packs face (20 bits), glyph (21 bits), subpixel bucket (4 bits) and the size in quarter
  // pixels (17 bits, clamped) into one key.
  static long key(int face, int glyph, int quarter, int sub) {
    // Example: face 3, glyph 65 at 12 px (48 quarters) and sub 0 give 3 << 42 | 65 << 21 | 48.
    // Glyph keys are never 0 because quarter is at least 1, and icon keys set bit 62. LongMap
    // depends on this, since it uses 0 to mark an empty slot.
    return (long) (face & 0xFFFFF) << 42 | (long) (glyph & 0x1FFFFF) << 21
        | (long) (sub & 0xF) << 17 | Math.min(quarter, 0x1FFFF);
  }

  /// Rasterises and stores the cell of `glyph` in `face` at `pixelSize`, or returns the
  /// stored one.
  public Glyph glyph(Face face, int glyph, float pixelSize) {
    return glyph(face, glyph, pixelSize, 0);
  }

  /// Subpixel-bucketed cell. `sub` selects an offset of `(sub & 3) / 4` and `(sub >> 2) / 4`
  /// pixels; 0 disables.
  public Glyph glyph(Face face, int glyph, float pixelSize, int sub) {
    // Sizes snap to quarter pixels, with a minimum of one quarter. For example, 12.3 px gives
    // round(49.2) = 49 and is drawn at 12.25 px, while 0.1 px gives 1, which is 0.25 px.
    int quarter = Math.max(1, Math.round(pixelSize * 4));
    // Faces without subpixel rasterising share the bucket-0 cell.
    if (!face.subpixel()) sub = 0;
    long key = key(face.id(), glyph, quarter, sub);
    Glyph found;
    synchronized (lock) {
      found = glyphs.get(key);
      if (found != null) return found;
    }
    // Rasterise outside the lock; a face that fails to rasterise draws as nothing.
    Face.Coverage cover;
    try {
      // For sub 6, the offsets are (6 & 3) / 4 = 0.5 px in x and (6 >> 2) / 4 = 0.25 px in y.
      cover = sub == 0
          ? face.rasterise(glyph, quarter / 4f)
          : face.rasterise(glyph, quarter / 4f, (sub & 3) / 4f, (sub >> 2) / 4f);
    } catch (RuntimeException e) {
      cover = null;
    }
    Glyph made = place(key, cover);
    // Empty cells have page -1 and get no origin entry.
    synchronized (lock) {
      if (made.page() >= 0 && pages.containsKey(made.page())) {
        origins.put(cell(made.page(), made.u(), made.v()),
            new Origin(face, glyph, quarter / 4f, sub));
      }
    }
    return made;
  }

  /// Returns an already-placed cell without rasterising, or null.
  public Glyph find(Face face, int glyph, float pixelSize) {
    return find(face, glyph, pixelSize, 0);
  }

  /// As [#find(Face, int, float)], for the subpixel bucket `sub`.
  public Glyph find(Face face, int glyph, float pixelSize, int sub) {
    // Uses the same quarter rounding and subpixel rule as glyph, so it looks up the same key. It
    // never places anything.
    long key = key(face.id(), glyph, Math.max(1, Math.round(pixelSize * 4)),
        face.subpixel() ? sub : 0);
    Glyph found;
    synchronized (lock) {
      found = glyphs.get(key);
    }
    return found;
  }

  /// The cell of the icon `name` in `set`, scaled to `pixels`, or an empty cell when the set
  /// lacks it or `pixels` is not positive.
  public Glyph icon(IconSet set, String name, int pixels) {
    if (!set.has(name) || pixels <= 0) return EMPTY;
    long key;
    synchronized (lock) {
      // Sets are told apart by identity hash plus name, and each new pair takes the next small
      // number.
      String id = System.identityHashCode(set) + "/" + name;
      Integer n = iconIds.get(id);
      if (n == null) iconIds.put(id, n = iconIds.size() + 1);
      // Icon keys use face 0, the pair number in place of the glyph, and pixels * 4 as the size,
      // with bit 62 set.
      key = KIND_ICON | key(0, n, pixels * 4, 0);
      Glyph found = glyphs.get(key);
      if (found != null) return found;
    }
    IconSet.Icon icon = set.icon(name);
    if (icon == null) return EMPTY;
    float scale = pixels / icon.size();
    // The raster is two texels larger than requested, and every point is shifted by one so the
    // outline sits inside that border.
    Raster r = new Raster(pixels + 2, pixels + 2);
    for (IconSet.Shape s : icon.shapes()) {
      float[] p = s.points();
      int n = p.length / 2;
      for (int i = 0; i < n; i++) {
        // j wraps to 0 on the last point, so each shape is traced as a closed outline.
        int j = (i + 1) % n;
        r.line(p[i * 2] * scale + 1, p[i * 2 + 1] * scale + 1,
            p[j * 2] * scale + 1, p[j * 2 + 1] * scale + 1);
      }
    }
    // Padded by one texel on each side so outlines on the edge keep their coverage.
    return place(key, new Face.Coverage(pixels + 2, pixels + 2, -1, -1, r.coverage()));
  }

  private Glyph place(long key, Face.Coverage cover) {
    synchronized (lock) {
      // Re-check: another thread may have placed the same cell while we were rasterising it.
      Glyph found = glyphs.get(key);
      if (found != null) return found;
      // A null cover comes from a rasterise that threw.
      if (cover == null || cover.width() <= 0 || cover.height() <= 0) {
        // Cache the emptiness too: the caller will ask again next frame.
        glyphs.put(key, EMPTY);
        return EMPTY;
      }
      int w = cover.width(), h = cover.height();
      Page page;
      if (w <= pageSize && h <= pageSize) {
        page = room(bucket(h), w, h);
      } else {
        // Larger than a page: a square page of its own in the last bucket, marked full.
        int side = Math.max(w, h);
        page = new Page(nextPage++, 3, side);
        // Setting shelfY to the page size marks the page full. This stops room from putting
        // another cell on it and sends this cell to the origin below.
        page.shelfY = side;
        List<Page> ob = buckets.get(3);
        // Evicting before the add keeps the new page out of the generation being emptied.
        if (ob.size() >= pagesPerBucket) newGeneration(3);
        ob.add(page);
        pages.put(page.id, page);
      }
      int u = page.cursorX, v = page.shelfY;
      // Only an oversized page reaches this point with a full shelf, and its single cell starts at
      // (0, 0).
      if (page.shelfY == page.size) { u = 0; v = 0; }
      // Copy the coverage into the page's texels.
      for (int row = 0; row < h; row++) {
        // Row-major copy: row r of the coverage lands on page row v + r, starting at column u.
        System.arraycopy(cover.alpha(), row * w, page.texels, (v + row) * page.size + u, w);
      }
      // One blank texel is left after each cell, and room leaves one after each shelf, so
      // neighbouring cells never touch.
      page.cursorX += w + 1;
      page.shelfH = Math.max(page.shelfH, h);
      Upload upload = new Upload(page.id, u, v, w, h, ++seq);
      uploads.add(upload);
      // The cell carries the sequence number of the upload that wrote it.
      found = new Glyph(page.id, u, v, w, h, cover.left(), cover.top(), upload.seq());
      glyphs.put(key, found);
      return found;
    }
  }

  /// The band a cell of height `h` belongs in: the first whose limit holds it.
  private static int bucket(int h) {
    // Heights 1–16 go to band 0, 17–32 to band 1, 33–64 to band 2, and anything taller to band 3.
    // For example, h = 20 passes 16, stops at 32 and returns 1.
    int b = 0, limit = 16;
    while (b < BUCKETS - 1 && h > limit) { b++; limit <<= 1; }
    return b;
  }

  /// The page a `w` × `h` cell of `bucket` belongs to, starting a new page — or a new
  /// generation — when none has room.
  private Page room(int bucket, int w, int h) {
    List<Page> list = buckets.get(bucket);
    Page page = list.isEmpty() ? null : list.get(list.size() - 1);
    // There is no room left on the current shelf, so a new shelf starts one texel below its
    // tallest cell.
    if (page != null && page.cursorX + w > pageSize) {
      page.shelfY += page.shelfH + 1;
      page.shelfH = 0;
      page.cursorX = 0;
    }
    // A new page is started when the band has none or the shelf would run off the bottom. A full
    // band is emptied first, so a band never holds more than pagesPerBucket pages.
    if (page == null || page.shelfY + h > pageSize) {
      if (list.size() >= pagesPerBucket) newGeneration(bucket);
      page = new Page(nextPage++, bucket, pageSize);
      list.add(page);
      pages.put(page.id, page);
    }
    return page;
  }

  // A page emptied at `epoch`, held until no older pin remains.
  private record Retired(int epoch, int page) {}

  // A bucket ran out: all of its pages are retired at once, their cached cells dropped, and the
  // bucket starts over empty.
  private void newGeneration(int bucket) {
    generations[bucket]++;
    // The new epoch tags these pages, and any pin taken before this point holds them back.
    epoch++;
    List<Page> list = buckets.get(bucket);
    Set<Integer> gone = new HashSet<>();
    for (Page p : list) {
      gone.add(p.id);
      held.add(new Retired(epoch, p.id));
    }
    list.clear();
    // Cached cells on those pages are forgotten, so the next request rasterises and places them
    // afresh. Their origins remain until release.
    glyphs.removeIf(g -> gone.contains(g.page()));
    // With no pins outstanding, the pages go to retired at once.
    publish();
  }

  /// Pins the current epoch: pages emptied after this are not retired before [#unpin] is called
  /// with the returned value.
  public int pin() {
    synchronized (lock) {
      // Example: at epoch 2 a pin returns 2. A later eviction tags its pages 3, and they stay held
      // until no pin older than 3 remains.
      pins.merge(epoch, 1, Integer::sum);
      return epoch;
    }
  }

  public void unpin(int pinned) {
    synchronized (lock) {
      // Removes the entry when its count reaches zero. An epoch that was never pinned is ignored.
      pins.computeIfPresent(pinned, (e, n) -> n == 1 ? null : n - 1);
      publish();
    }
  }

  // Moves to `retired` every held page whose epoch is not newer than the oldest pin.
  private void publish() {
    // Pins taken at or after a page's epoch do not hold it back. held fills in epoch order, so
    // stopping at the first newer page is enough.
    int oldest = pins.isEmpty() ? Integer.MAX_VALUE : pins.firstKey();
    while (!held.isEmpty() && held.peek().epoch() <= oldest) retired.add(held.poll().page());
  }

  public Upload nextUpload() {
    // Uploads come out in placement order; this returns null when none is queued.
    return uploads.poll();
  }

  /// The front upload without removing it.
  public Upload peekUpload() {
    return uploads.peek();
  }

  /// The sequence number of the latest upload.
  public long seq() {
    synchronized (lock) {
      return seq;
    }
  }

  /// The page with this id, or null once it was released.
  public Page page(int id) {
    return pages.get(id);
  }

  /// The id of a page that was emptied and is no longer pinned, or null.
  public Integer nextRetired() {
    return retired.poll();
  }

  public void release(int pageId) {
    // A page id that was already released or never created is ignored.
    Page p = pages.get(pageId);
    if (p == null) return;
    synchronized (lock) {
      // A page still in its bucket is live and stays.
      if (buckets.get(p.bucket).contains(p)) {
        return;
      }
      pages.remove(pageId);
    }
    // Drop the page's origins; the page id is the high half of every cell key (see [#cell]).
    origins.keySet().removeIf(k -> (int) (k >> 32) == pageId);
  }

  /// The number of generations started across all buckets.
  public int epoch() {
    synchronized (lock) {
      return epoch;
    }
  }

  /// How many times `bucket` has been emptied.
  public int generation(int bucket) {
    synchronized (lock) {
      return generations[bucket];
    }
  }

  /// The ids of the pages held, sorted.
  public List<Integer> pageIds() {
    List<Integer> out = new ArrayList<>(pages.keySet());
    out.sort(null);
    return out;
  }

  /// How many pages the atlas holds, including retired ones not yet released.
  public int pageCount() {
    return pages.size();
  }

  /// Open-addressed long → [Glyph] map, avoiding a boxed key per cached glyph.
  private static final class LongMap {
    /**
     * Capacity stays a power of two so that a mask can replace the modulo.
     */
    private long[] keys = new long[1024];   // 0 marks an empty slot
    private Glyph[] values = new Glyph[1024];
    private int size;

    Glyph get(long key) {
      int mask = keys.length - 1;
      // The loop always ends, because put keeps the table at most half full, so an empty slot
      // always exists.
      for (int i = slot(key, mask); ; i = (i + 1) & mask) {
        if (keys[i] == key) return values[i];
        if (keys[i] == 0) return null;
      }
    }

    void put(long key, Glyph value) {
      // Grows before the table passes half full; for example, 512 entries in 1024 slots triggers
      // growth to 2048.
      if (size * 2 >= keys.length) grow(keys.length * 2);
      int mask = keys.length - 1;
      int i = slot(key, mask);
      while (keys[i] != key && keys[i] != 0) i = (i + 1) & mask;
      // A matching key is overwritten in place without changing size.
      if (keys[i] == 0) size++;
      keys[i] = key;
      values[i] = value;
    }

    // Drops every glyph the predicate calls gone. Rebuilt rather than tombstoned, so linear
    // probing chains stay intact.
    void removeIf(java.util.function.Predicate<Glyph> gone) {
      long[] oldKeys = keys;
      Glyph[] oldValues = values;
      keys = new long[oldKeys.length];
      values = new Glyph[oldKeys.length];
      size = 0;
      for (int i = 0; i < oldKeys.length; i++) {
        if (oldKeys[i] != 0 && !gone.test(oldValues[i])) put(oldKeys[i], oldValues[i]);
      }
    }

    private void grow(int capacity) {
      long[] oldKeys = keys;
      Glyph[] oldValues = values;
      keys = new long[capacity];
      values = new Glyph[capacity];
      size = 0;
      for (int i = 0; i < oldKeys.length; i++) {
        if (oldKeys[i] != 0) put(oldKeys[i], oldValues[i]);
      }
    }

    private static int slot(long key, int mask) {
      long h = key * 0x9E3779B97F4A7C15L;          // Fibonacci hash
      // Takes the high bits of the product, then masks them down to the table size.
      return (int) (h >>> 40) & mask;
    }
  }

  /// A square texture page, `size` texels a side.
  public static final class Page {
    private final int id;
    private final int bucket;
    private final int size;
    private final byte[] texels;
    // Placement cursor: next free spot is (cursorX, shelfY), on a shelf of height shelfH.
    private int shelfY, shelfH, cursorX;

    Page(int id, int bucket, int size) {
      this.id = id;
      this.bucket = bucket;
      this.size = size;
      // The array starts zero-filled, so texels that hold no cell have no coverage.
      this.texels = new byte[size * size];
    }

    public int id() {
      return id;
    }

    public int size() {
      return size;
    }

    /// This page's coverage texels, `size`×`size`, row-major. Live array, not a copy.
    public byte[] texels() { return texels; }
  }
}
