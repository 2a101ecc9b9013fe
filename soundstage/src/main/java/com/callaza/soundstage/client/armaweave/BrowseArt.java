/*
 * Gives each browse row key a texture id on first request, uploads a one-pixel placeholder under
 * it and starts the art fetch. tick polls the artwork cache for pending keys, uploads images that
 * arrived and reports their addresses; keep and release free textures. Both maps are keyed by row
 * key, so rows with the same key share one texture.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.client.gui.ClientArtwork;

import dev.calbevel.armalib.ui.ArtworkCache;
import dev.calbevel.armalib.ui.UiGraphics;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The album art of the browse rows: each row's art draws under its own
 * texture id, a 1x1 placeholder until the fetched image arrives.
 */
final class BrowseArt {

  /** A fetch out this long is given up. */
  private static final long GIVE_UP_NANOS = 30_000_000_000L;
  /**
   * Static, so ids stay distinct across every instance; never reset.
   */
  private static int next;

  /** Row key → the id its art draws under. */
  private final Map<String, String> ids = new HashMap<>();
  /** The fetches not yet arrived, by when they began. */
  private final Map<String, Long> pending = new LinkedHashMap<>();

  /** The address an image asks for a row's art under, or null when it has none. */
  String src(String token) {
    String key = ClientArtwork.rowKey(token);
    // A token with no row key gets no art and no texture.
    if (key == null) return null;
    String id = ids.get(key);
    if (id == null) {
      // Example: the first key asked for gets suffix 0, the next 1.
      id = "soundstage:browse_art/" + next++;
      ids.put(key, id);
      // A single pixel of value 0 stands until the image is uploaded.
      UiGraphics.putTexture(id, 1, 1, new int[] {0}, false);
      pending.put(key, System.nanoTime());
      // The result is ignored; only the fetch this call starts matters here.
      ArtworkCache.get(key);   // starts the fetch now
    }
    // tick and keep compare against this same prefixed form.
    return "mc:" + id;
  }

  /** Upload the art that arrived, adding the addresses that changed to {@code into}. */
  Set<String> tick(Set<String> into) {
    if (pending.isEmpty()) return into;
    long now = System.nanoTime();
    Iterator<Map.Entry<String, Long>> it = pending.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, Long> asked = it.next();
      String key = asked.getKey();
      if (ArtworkCache.get(key) == null) {
        // Still absent: kept pending until 30 seconds pass, then dropped, leaving the placeholder.
        if (now - asked.getValue() > GIVE_UP_NANOS) it.remove();
        continue;
      }
      // Removed before copying, so an empty copy is not retried.
      it.remove();
      BufferedImage image = ArtworkCache.copyImage(key);
      String id = ids.get(key);
      if (image == null || id == null) continue;
      int width = image.getWidth();
      int height = image.getHeight();
      // getRGB fills packed ARGB pixels row by row with a scan width equal to the image width.
      UiGraphics.putTexture(id, width, height, image.getRGB(0, 0, width, height, null, 0, width), false);
      into.add("mc:" + id);
    }
    return into;
  }

  /** Free every texture whose address is not in {@code shown}. */
  void keep(Set<String> shown) {
    Iterator<Map.Entry<String, String>> it = ids.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<String, String> held = it.next();
      if (shown.contains("mc:" + held.getValue())) continue;
      UiGraphics.releaseTexture(held.getValue());
      // Dropping the pending fetch stops tick from uploading into a freed id.
      pending.remove(held.getKey());
      it.remove();
    }
  }

  /**
   * Frees every texture and forgets all rows and fetches; later src calls start afresh.
   */
  void release() {
    for (String id : ids.values()) UiGraphics.releaseTexture(id);
    ids.clear();
    pending.clear();
  }
}
