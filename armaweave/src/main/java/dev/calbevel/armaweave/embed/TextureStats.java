/*
 * Immutable snapshot of three texture byte counts, made through of() or taken as NONE, from which
 * the tile-free share and the idle share are derived each time they are asked for.
 */
package dev.calbevel.armaweave.embed;

/**
 * Texture memory figures reported for a view.
 */
public final class TextureStats {
   public static final TextureStats NONE = new TextureStats(0, 0, 0);

   private final long held;
   private final long inUse;
   private final long tiles;

   private TextureStats(long held, long inUse, long tiles) {
      this.held = held;
      this.inUse = inUse;
      this.tiles = tiles;
   }

   public static TextureStats of(long held, long inUse, long tiles) {
      return new TextureStats(held, inUse, tiles);
   }

   /** All texture bytes held. */
   public long bytes() {
      return held;
   }

   /** Bytes currently in use. */
   public long inUse() {
      return inUse;
   }

   /** Bytes in use by tiles. */
   public long tiles() {
      return tiles;
   }

   /** In-use bytes not taken by tiles, never negative. */
   public long effects() {
      // Example: inUse 100 with tiles 120 yields 0, not -20.
      return Math.max(0, inUse - tiles);
   }

   /** Held bytes that are not in use. */
   public long idle() {
      // Example: held 500 and inUse 200 give 300; unlike effects(), no clamp is applied here.
      return held - inUse;
   }
}
