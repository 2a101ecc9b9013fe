/*
 * Exposes the viewer's subtitle, caption and visualizer settings to a bound page, which reads the
 * getters and calls the @UiWritable and @UiAction methods. Caption visibility, subtitle language
 * and visualizer style are local preferences kept in SoundstageAppearance. Subtitle tracks belong
 * to the receiver position and are read from the PageWorld, while a chosen track is sent to the
 * server for the block at the sentFor position. Every write first checks that the key is among the
 * choices currently offered, so stale or unknown keys are ignored.
 */
package com.callaza.soundstage.client.armaweave;

import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.network.SubtitleChoiceC2SPacket;

import dev.calbevel.armaweave.bind.UiAction;
import dev.calbevel.armaweave.bind.UiWritable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * The viewer's choices for subtitles, captions and visualizers, reached through
 * the {@link PageWorld} contract.
 */
public final class ViewerChoices {

  /**
   * Read again on every call, so the answers follow the current receiver; it may supply null,
   * which subtitleTrack checks for.
   */
  private final Supplier<PagePos> receiver;
  /**
   * Supplies the position whose block the subtitle packet targets, which need not be the receiver.
   */
  private final Supplier<PagePos> sentFor;
  /**
   * Delivers outgoing packet objects.
   */
  private final Consumer<Object> send;
  /**
   * Run when the page asks to change the caption style.
   */
  private final Runnable captionStyle;
  private final PageWorld game;

  ViewerChoices(PageWorld game, Supplier<PagePos> receiver, Supplier<PagePos> sentFor,
      Consumer<Object> send, Runnable captionStyle) {
    this.game = game;
    this.receiver = receiver;
    this.sentFor = sentFor;
    this.send = send;
    this.captionStyle = captionStyle;
  }

  // Captions: a local appearance preference.

  public boolean isSubtitles() {
    return SoundstageAppearance.showSubtitles();
  }

  @UiWritable
  public void setSubtitles(boolean on) {
    SoundstageAppearance.setShowSubtitles(on);
  }

  /** The subtitle tracks offered by the current receiver. */
  public List<PageWorld.Choice> getSubtitleTracks() {
    return game.subtitleTracks(receiver.get());
  }

  public String getSubtitleTrack() {
    var pos = receiver.get();
    // Empty when the remembered track is not among the offered ones.
    var chosen = game.chosenSubtitleTrack(pos);
    // Example: if the receiver offers "en" and "de" but "fr" is remembered, this returns "" while
    // "fr" stays remembered.
    return PageText.offers(game.subtitleTracks(pos), chosen) ? chosen : "";
  }

  public String getSubtitleTrackLabel() {
    var pos = receiver.get();
    // The label is looked up from the offered tracks using the remembered key, whether or not that
    // key is still offered.
    return PageText.labelOf(game.subtitleTracks(pos), game.chosenSubtitleTrack(pos));
  }

  @UiAction
  public void subtitleTrack(String key) {
    var pos = receiver.get();
    // Only a receiver that offers subtitles, and this track among them, accepts the choice.
    if (pos == null || !game.subtitlesOffered(pos)
        || !PageText.offers(game.subtitleTracks(pos), key)) {
      return;
    }
    // Sent to the server for the target block, and remembered locally for the receiver.
    send.accept(new SubtitleChoiceC2SPacket(PageGame.block(sentFor.get()), key));
    game.rememberSubtitleTrack(pos, key);
  }

  /**
   * A stable copy of the language list: it is only rebuilt when the game hands
   * back a different list instance.
   */
  private List<PageWorld.Choice> names = List.of();
  private List<PageWorld.Choice> namesFrom;

  public List<PageWorld.Choice> getSubtitleLanguages() {
    var rows = game.subtitleLanguages();
    // Identity check on purpose: a new list instance means new data.
    if (rows != namesFrom) {
      namesFrom = rows;
      // Copying into a new ArrayList before freezing keeps later changes to the game's list out of
      // this copy, and the same frozen instance is returned until the game hands back a different
      // list.
      names = StableList.frozen(new ArrayList<>(rows));
    }
    return names;
  }

  public String getSubtitleLanguage() {
    var code = SoundstageAppearance.subtitleLanguage();
    // An unoffered preference reads as empty without being overwritten.
    return PageText.offers(game.subtitleLanguages(), code) ? code : "";
  }

  @UiAction
  public void subtitleLanguage(String code) {
    // An unoffered code is ignored, so the stored preference keeps its previous value.
    if (PageText.offers(game.subtitleLanguages(), code)) {
      SoundstageAppearance.setSubtitleLanguage(code);
    }
  }

  public String getCaptionLook() {
    // The look is derived by the game from the stored caption style on each read.
    return game.captionLook(SoundstageAppearance.captionStyle());
  }

  @UiAction
  public void captionStyle() {
    captionStyle.run();
  }

  /** The visualizer style tiles, with the chosen one marked. */
  public List<VisualizerTiles.Tile> getStyles() {
    return VisualizerTiles.tiles(game);
  }

  /** The hover that animates a tile. */
  @UiAction
  public void pointAt(String key) {
    VisualizerTiles.pointAt(key);
  }

  @UiAction
  public void pointOff(String key) {
    VisualizerTiles.pointOff(key);
  }

  @UiAction
  public void visualizer(String key) {
    // Only keys that the game currently lists as visualizers are stored as the card style.
    if (PageText.offers(game.visualizers(), key)) {
      SoundstageAppearance.setCardStyle(key);
    }
  }
}
