/*
 * Decides which media types the decoders play: playable checks the container part of a type
 * against a fixed set, then every codec named in any codecs parameter through takes. takes parses
 * one codec string and asks the Decoders about a default configuration, 0 by 0 for video and 48
 * kHz stereo for audio. canPlay builds its answer on playable.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.AudioDecoderConfig;
import dev.calbevel.armaweave.media.CodecString;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.codec.Decoders;

import java.util.Locale;
import java.util.Set;

/**
 * Which media types the {@link Decoders} play: {@link #playable} filters an element's sources, {@link #canPlay} answers
 * the page's {@code canPlayType}. A type without a {@code codecs} parameter passes when its container is known; a stated
 * {@code codecs} list must be supported in full.
 */
final class MediaTypes {

  // Container types that may be played; the codecs they carry are checked separately.
  private static final Set<String> CONTAINERS =
      Set.of(
          "video/mp4",
          "audio/mp4",
          "audio/x-m4a",
          "audio/m4a",
          "video/x-m4v",
          "video/webm",
          "audio/webm",
          "video/x-matroska",
          "audio/x-matroska",
          "audio/wav",
          "audio/wave",
          "audio/x-wav",
          "audio/vnd.wave",
          "audio/ogg",
          "application/ogg",
          "application/vnd.apple.mpegurl",
          "application/x-mpegurl",
          "audio/mpegurl",
          "audio/x-mpegurl");

  private MediaTypes() {}

  /** Whether the decoders play a declared source type; a missing type passes. */
  static boolean playable(String type, Decoders decoders) {
    // Untyped sources pass; they are left for loading to settle.
    if (type == null || type.isBlank()) return true;
    String[] parts = type.split(";");
    // The container is compared trimmed and lowercased; for example in "video/mp4;
    // codecs=\"avc1.42E01E, mp4a.40.2\"" both codecs must then pass.
    if (!CONTAINERS.contains(parts[0].strip().toLowerCase(Locale.ROOT))) return false;
    for (int i = 1; i < parts.length; i++) {
      String p = parts[i].strip();
      // Other parameters are ignored, and the codecs name matches in any case.
      if (!p.toLowerCase(Locale.ROOT).startsWith("codecs=")) continue;
      var list = p.substring(7).strip();
      if (list.length() >= 2 && list.startsWith("\"") && list.endsWith("\"")) {
        list = list.substring(1, list.length() - 1);
      }
      for (String c : list.split(",")) {
        // Blank entries are skipped, so an empty "codecs=" list passes.
        if (!c.isBlank() && !takes(c.strip(), decoders)) return false;
      }
    }
    return true;
  }

  /** The {@code canPlayType} advice for a MIME type: probably when codecs are stated and playable, maybe when no codec is stated, empty otherwise. */
  static String canPlay(String type, Decoders decoders) {
    if (type == null || type.isBlank() || !playable(type, decoders)) return "";
    // For example "video/mp4" gives "maybe", while a playable "audio/webm; codecs=opus" gives
    // "probably".
    return type.toLowerCase(Locale.ROOT).contains("codecs=") ? "probably" : "maybe";
  }

  // Whether the decoders take one codec string, asked with a default configuration.
  static boolean takes(String codec, Decoders decoders) {
    var stated = CodecString.parse(codec).orElse(null);
    // A codec string that does not parse is never taken.
    if (stated == null) return false;
    if (stated.codec().isVideo()) {
      // Any answer other than NO counts as taken.
      return decoders.supports(VideoDecoderConfig.of(codec, 0, 0)) != DecoderProvider.Support.NO;
    }
    if (stated.codec().isAudio()) {
      return decoders.supports(
              AudioDecoderConfig.builder()
                  .codec(stated.codec())
                  .codecString(codec)
                  .description(null)
                  .sampleRate(48000)
                  .channels(2)
                  .build())
          != DecoderProvider.Support.NO;
    }
    // A codec that is neither video nor audio is not taken.
    return false;
  }
}
