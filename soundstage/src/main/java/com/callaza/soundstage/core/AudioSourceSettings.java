/*
 * Every setting has a default, so an implementation overrides only what it configures. The
 * registry calls these methods again on each gate check and each rebuild rather than keeping the
 * values.
 */
package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.player.AudioConfiguration;

import java.util.List;

/**
 * The settings the shared source registry reads.
 */
public interface AudioSourceSettings {

  /** The default YouTube client order. */
  List<String> DEFAULT_YOUTUBE_CLIENTS = List.of("IosWithThumbnail", "AndroidWithThumbnail",
          "AndroidVrWithThumbnail", "MusicWithThumbnail", "WebWithThumbnail");

  /** Optional refresh token for the source's OAuth2 setup; blank means none. */
  default String oauthRefreshToken() {
    // The registry treats both blank and null as no token, and then skips the OAuth2 setup.
    return "";
  }

  /** Proof-of-origin token for the Web clients; used only together with {@link #visitorData()}. */
  default String poToken() {
    return "";
  }

  /** The visitor data the poToken needs with it; blank by default. */
  default String visitorData() {
    return "";
  }

  /** Whether YouTube searches may be opened. Defaults on. */
  default boolean allowYoutubeSearch() {
    return true;
  }

  /** The YouTube client classes to play through, in priority order. */
  default List<String> youtubeClients() {
    // A null or empty list also falls back to the default order in the registry. Names that do not
    // resolve to a client are skipped with a warning.
    return DEFAULT_YOUTUBE_CLIENTS;
  }

  // Which sources may open links.
  default boolean enableYoutube() {
    return true;
  }

  default boolean enableSoundCloud() {
    return true;
  }

  default boolean enableBandcamp() {
    return true;
  }

  default boolean enableVimeo() {
    return true;
  }

  default boolean enableTwitch() {
    return true;
  }

  default boolean enableHttp() {
    // Off by default: plain web links are refused unless this is enabled, but featured stations
    // still open.
    return false;
  }

  /**
   * The URL policy check for web links; see {@link AudioSourceRegistry#webLink}.
   */
  default boolean urlAllowed(String address) {
    // Consulted only for addresses the HTTP gate already admits. Returning false makes webLink
    // throw, and makes a redirect hop fail its check.
    return true;
  }

  default Object linkPolicy() {
    return null;
  }

  /** Whether the HTTP playback sources may open private-network hosts. Defaults off. */
  default boolean allowPrivateNetworkHosts() {
    return false;
  }

  /** The resampling quality. */
  default AudioConfiguration.ResamplingQuality resamplingQuality() {
    return Resampling.DEFAULT;
  }
}
