/*
 * Turns a Report into one readable line per video codec, and answers speed and card-proof
 * questions for a single provider. lines() looks up the 8-bit provider for each codec in VIDEO
 * order and finds the largest size the report calls smooth at 60 frames a second. It then asks
 * words for the display strings. onCard and cardProven both scan the report's proofs for a correct
 * one decoded on the card.
 */
package dev.calbevel.armaweave.media.settings;

import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.proof.Proof;
import dev.calbevel.armaweave.media.proof.Report;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Plain words about a host's decoding capabilities, one line per codec.
 */
public final class Capabilities {

  // Frame sizes tried for smooth playback, largest first.
  private static final int[][] SIZES = {
    {3840, 2160}, {2560, 1440}, {1920, 1080}, {1280, 720}, {854, 480}
  };

  /** Every video codec, in the order the lines list them. */
  private static final Codec[] VIDEO = {
    Codec.AV1, Codec.VP9, Codec.VP8, Codec.AVC, Codec.HEVC
  };

  private Capabilities() {}

  static List<String> lines(Report report, Function<String, String> words) {
    List<String> out = new ArrayList<>();
    for (Codec c : VIDEO) {
      // A null provider yields a "not decoded here" line and skips the smoothness probe.
      String who = report.provider(c, 8);
      String name = name(c);
      if (who == null) {
        out.add(name + ": not decoded here");
        continue;
      }
      String smooth = "not smooth at 60 frames a second";
      // SIZES runs largest first, so the first hit is the best. For example, if 2160 fails and
      // 1440 passes, the line reads "smooth to 1440p at 60".
      for (int[] s : SIZES) {
        if (report.smooth(c, 8, s[0], s[1], 60.0)) {
          smooth = "smooth to " + s[1] + "p at 60";
          break;
        }
      }
      boolean card = onCard(report, c, who);
      out.add(name + ": " + title(who, words) + ", "
          + words.apply(card ? "armaweave.media.card" : "armaweave.media.cpu") + ", " + smooth);
    }
    return out;
  }

  /**
   * A provider's display name from the word table, or its id when the
   * table has none.
   */
  private static String title(String id, Function<String, String> words) {
    String t = words.apply("armaweave.media.provider." + id);
    return t != null ? t : id;
  }

  private static boolean onCard(Report report, Codec c, String provider) {
    for (Proof p : report.proofs()) {
      // The codec must match here as well, unlike cardProven, which accepts any codec for the
      // provider.
      if (p.codec() == c && p.provider().equals(provider) && p.correct() && p.onCard()) {
        return true;
      }
    }
    return false;
  }

  /**
   * The best measured decoding speed of a provider, in frames a second at
   * 1080p, or {@code null} when nothing was measured.
   */
  public static String speed(Report report, String provider) {
    double best = 0;
    for (Proof p : report.proofs()) {
      if (p.provider().equals(provider) && p.correct()) {
        best = Math.max(best, p.pixelsPerSecond());
      }
    }
    // Only correct proofs raise best, so null means no correct measurement above zero.
    if (best <= 0) {
      return null;
    }
    // Pixels per second divided by one 1080p frame: 124416000 / 2073600 = 60.
    long fps1080 = Math.round(best / (1920.0 * 1080.0));
    return "about " + fps1080 + " frames a second at 1080p";
  }

  /** Whether decoding for this provider was proven correct on the graphics card. */
  static boolean cardProven(Report report, String provider) {
    for (Proof p : report.proofs()) {
      if (p.provider().equals(provider) && p.correct() && p.onCard()) {
        return true;
      }
    }
    return false;
  }

  /** The codec's usual name. */
  static String name(Codec c) {
    return switch (c) {
      case AVC -> "H.264";
      case HEVC -> "H.265 (HEVC)";
      default -> c.name();
    };
  }
}
