/*
 * Paints each visualizer style tile by asking the PageWorld for a card image for the current
 * receiver position, and draws a plain rounded placeholder when it cannot. A static hover key,
 * shared by every screen and set by pointAt and pointOff, decides together with the chosen style
 * which tiles animate. Each painter holds the cards of one position at a time through holdCards
 * and releaseCards, switching when the receiver changes and releasing when it becomes null. The
 * tiles method builds the list the page shows, with the chosen style marked.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.client.video.VisualizerStyles;

import dev.calbevel.armaweave.Canvas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

/** Paints the visualizer style tiles. */
public final class VisualizerTiles implements Shown.Paint {

  /** One visualizer option and whether it is the chosen one. */
  public record Tile(String key, String name, boolean selected) {}

  /** The card height requested for each tile. */
  static final int CARD_HEIGHT = 144;
  /** The animation step: 100 ms, i.e. 10 Hz. */
  static final long TILE_STEP_NANOS = 100_000_000L;
  /** The steps requested for a tile that is not live. */
  static final int STILL_STEPS = 10;

  /** A tile animates while it is hovered or is the chosen style. */
  static boolean live(String key, String pointed, String chosen) {
    // Example: with key "wave", pointed "" and chosen "wave" the tile is live. Calling equals on
    // key means null pointed or chosen values are handled.
    return key.equals(pointed) || key.equals(chosen);
  }

  /** The hovered tile's key, shared by every screen; empty when none. */
  private static volatile String pointed = "";

  static void pointAt(String key) {
    // Null is stored as "", which keeps pointOff's equals call on the field from failing.
    pointed = key == null ? "" : key;
  }

  /** Clears only its own key, so one tile's exit doesn't clear another's hover. */
  static void pointOff(String key) {
    if (pointed.equals(key)) {
      pointed = "";
    }
  }

  /** The currently hovered key. */
  static String pointed() {
    return pointed;
  }

  private final Supplier<PagePos> receiver;
  private final PageWorld game;
  /** The position whose cards this painter currently holds. */
  private PagePos held;

  VisualizerTiles(PageWorld game, Supplier<PagePos> receiver) {
    this.game = game;
    this.receiver = receiver;
  }

  /** Read fresh on each call, so the chosen mark stays current. */
  static List<Tile> tiles(PageWorld game) {
    var chosen = VisualizerStyles.chosen();
    var out = new ArrayList<Tile>();
    for (var row : game.visualizers()) {
      out.add(new Tile(row.key(), row.label(), row.key().equals(chosen)));
    }
    return out;
  }

  /** Releases the held cards, if any. */
  void release() {
    if (held == null) {
      return;
    }
    game.releaseCards(held);
    // Clearing the field makes a second release a no-op.
    held = null;
  }

  @Override
  public void paint(Canvas c, Map<String, Object> values, float x, float y,
      float w, float h) {
    var pos = receiver.get();
    // The tile's style key arrives in the element's "data-style" value.
    Object style = values.get("data-style");
    if (pos == null) {
      // With no receiver, the cards of the previous position are released rather than kept.
      release();
    }
    if (pos == null || !(style instanceof String key) || key.isEmpty()) {
      c.fillRoundRect(x, y, w, h, 2, 0xFF1B232C);
      return;
    }
    // Hold the cards of the current receiver, releasing any previous one.
    if (!pos.equals(held)) {
      release();
      game.holdCards(pos);
      held = pos;
    }
    var card = game.card(pos, key, CARD_HEIGHT, TILE_STEP_NANOS,
        live(key, pointed, VisualizerStyles.chosen()) ? 0 : STILL_STEPS);
    if (card == null) {
      // No card yet: draw the placeholder.
      c.fillRoundRect(x, y, w, h, 2, 0xFF1B232C);
      return;
    }
    // The card is drawn in "cover" mode with the same corner radius of 2 that the placeholder
    // uses.
    c.image(card, x, y, w, h, "cover", 2);
  }
}
