/*
 * Builds, once per process, a picture of what this Linux host's VAAPI render nodes can encode. ask
 * lists the /dev/dri/renderD* nodes in sorted order and queries each through VaNative. parse turns
 * each flat profile and entrypoint list into per-codec answers, and pick merges them so that one
 * node supplies the codec claims and another may bound Quick Sync. Callers read claims as Limit
 * objects, all marked hardware, and clip other limits with underQuickSync.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import dev.calbevel.armaweave.media.wire.Limit;

import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

/**
 * What the host's VAAPI render nodes can encode, read from the slice-encode entrypoints each node reports.
 */
final class VaapiCaps {

  /**
   * The empty answer with libva present: it holds no codecs, so has is always false and
   * underQuickSync returns null for every codec.
   */
  static final VaapiCaps NONE = new VaapiCaps(null, Map.of(), true, Map.of());
  /** The answer off Linux, where there is no libva to ask. */
  static final VaapiCaps ELSEWHERE = new VaapiCaps(null, Map.of(), false, Map.of());

  /**
   * One codec's answer from a node: its profiles, the deepest bit depth, and whether it is offered
   * through the low-power entrypoint only.
   */
  record Codec(String codec, TreeSet<Integer> profiles, int maxBitDepth, boolean lowPowerOnly) {}

  /**
   * Path of the node the claims came from; null for NONE, for ELSEWHERE and when no node answered.
   */
  private final String node;

  private final Map<String, Codec> codecs;
  /**
   * False only for ELSEWHERE; it decides whether underQuickSync clips limits or passes them
   * through.
   */
  private final boolean libva;

  private VaapiCaps(String node, Map<String, Codec> codecs, boolean libva, Map<String, Codec> quickSync) {
    this.node = node;
    this.codecs = codecs;
    this.libva = libva;
    this.quickSync = quickSync;
  }

  /**
   * The cached host answer, guarded by the synchronized read method; null until first asked.
   */
  private static VaapiCaps read;

  /** This host's answer, read once: the render nodes on Linux, ELSEWHERE on any other system. */
  static synchronized VaapiCaps read() {
    if (read == null) {
      // Any system other than Linux never touches /dev/dri or the native bridge.
      read = System.getProperty("os.name", "").startsWith("Linux") ? ask() : ELSEWHERE;
    }
    return read;
  }

  String node() {
    return node;
  }

  boolean has(String codec) {
    return codecs.containsKey(codec);
  }

  /**
   * The limit bounded by what the Quick Sync node answers for its codec, null when that node lacks
   * the codec; unchanged without libva.
   */
  Limit underQuickSync(Limit own) {
    if (!libva) {
      return own;
    }
    Codec c = quickSync.get(own.codec());
    // For example, an own HEVC limit is passed to EncodeLimits.within together with the Quick Sync
    // node's HEVC limit; if that node lacks HEVC the result is null.
    return c == null ? null : EncodeLimits.within(own, limitOf(c));
  }

  /**
   * Codec answers of the node that bounds Quick Sync; for a single parsed node this is the same
   * map as codecs.
   */
  private final Map<String, Codec> quickSync;

  Codec codec(String codec) {
    return codecs.get(codec);
  }

  /** What the node answers, one limit a codec. */
  Limit[] limits() {
    // Iterates in the CODECS order that parse inserted, so AVC comes before HEVC, AV1, VP8 and
    // VP9.
    List<Limit> out = new ArrayList<>();
    for (String c : codecs.keySet()) {
      out.add(limit(c));
    }
    return out.toArray(new Limit[0]);
  }

  /** One codec's answer as a limit. */
  Limit limit(String codec) {
    // Requires has(codec) to be true, because limitOf reads the answer's fields without a null
    // check.
    return limitOf(codecs.get(codec));
  }

  private static Limit limitOf(Codec c) {
    // The TreeSet keeps profiles ascending, so the array comes out sorted; every limit built here
    // is marked hardware.
    int[] profiles = new int[c.profiles.size()];
    int i = 0;
    for (int p : c.profiles) {
      profiles[i++] = p;
    }
    return new Limit(c.codec, profiles, c.maxBitDepth, true);
  }

  /**
   * VA profile numbers as the native query reports them; codecOf, numberOf and depthOf translate
   * them.
   */
  private static final int PROFILE_H264_BASELINE = 5;
  private static final int PROFILE_H264_MAIN = 6;
  private static final int PROFILE_H264_HIGH = 7;
  private static final int PROFILE_H264_CONSTRAINED_BASELINE = 13;
  private static final int PROFILE_VP8 = 14;
  private static final int PROFILE_HEVC_MAIN = 17;
  private static final int PROFILE_HEVC_MAIN10 = 18;
  private static final int PROFILE_VP9_PROFILE0 = 19;
  private static final int PROFILE_VP9_PROFILE2 = 21;
  private static final int PROFILE_AV1_PROFILE0 = 32;

  private static final String[] CODECS = {"AVC", "HEVC", "AV1", "VP8", "VP9"};

  /**
   * Matched against the second value of each pair.
   */
  private static final int ENTRYPOINT_ENC_SLICE = 6;
  private static final int ENTRYPOINT_ENC_SLICE_LP = 8;

  static VaapiCaps parse(String node, int[] pairs) {
    Map<String, TreeSet<Integer>> profiles = new LinkedHashMap<>();
    Map<String, Integer> depth = new LinkedHashMap<>();
    Map<String, Boolean> full = new LinkedHashMap<>();
    // Values are read two at a time and a trailing odd value is ignored. For example, {17, 8, 18,
    // 6} gives HEVC profiles {1, 2} and depth 10 from Main10, and lowPowerOnly is false because 6
    // is the full slice entrypoint. {17, 8} alone would give profile {1}, depth 8 and lowPowerOnly
    // true.
    for (int i = 0; i + 1 < pairs.length; i += 2) {
      int profile = pairs[i];
      int entry = pairs[i + 1];
      // Either slice-encode entrypoint offers the codec; only the full one clears it of low-power-only.
      boolean slice = entry == ENTRYPOINT_ENC_SLICE;
      boolean lowPower = entry == ENTRYPOINT_ENC_SLICE_LP;
      if (slice || lowPower) {
        String codec = codecOf(profile);
        if (codec != null) {
          profiles.computeIfAbsent(codec, k -> new TreeSet<>()).add(numberOf(profile));
          depth.merge(codec, depthOf(profile), Math::max);
          full.merge(codec, slice, Boolean::logicalOr);
        }
      }
    }
    Map<String, Codec> out = new LinkedHashMap<>();
    // Walking CODECS rather than the maps fixes the output order, whatever order the node
    // reported.
    for (String codec : CODECS) {
      if (profiles.containsKey(codec)) {
        out.put(
            codec,
            new Codec(
                codec,
                profiles.get(codec),
                depth.get(codec),
                !full.get(codec)));
      }
    }
    // A node with no encode entrypoint for any known codec yields the shared NONE instance, which
    // pick detects by identity; a single node bounds Quick Sync with its own answers.
    return out.isEmpty() ? NONE : new VaapiCaps(node, out, true, out);
  }

  /** The encoder's profile name for a codec's profile number, null for one without a name here. */
  static String profileName(String codec, int profile) {
    // Takes the numbers numberOf produces: 66, 77 and 100 for AVC, 1 and 2 for HEVC, 0 for AV1.
    // VP8, VP9 and any other value get null.
    switch (codec) {
      case "AVC":
        return profile == 66 ? "constrained_baseline" : profile == 77 ? "main" : profile == 100 ? "high" : null;
      case "HEVC":
        return profile == 1 ? "main" : profile == 2 ? "main10" : null;
      case "AV1":
        return profile == 0 ? "main" : null;
      default:
        return null;
    }
  }

  private static String codecOf(int profile) {
    return switch (profile) {
      case PROFILE_H264_CONSTRAINED_BASELINE, PROFILE_H264_BASELINE,
          PROFILE_H264_MAIN, PROFILE_H264_HIGH ->
          "AVC";
      case PROFILE_HEVC_MAIN, PROFILE_HEVC_MAIN10 -> "HEVC";
      case PROFILE_AV1_PROFILE0 -> "AV1";
      case PROFILE_VP8 -> "VP8";
      case PROFILE_VP9_PROFILE0, PROFILE_VP9_PROFILE2 -> "VP9";
      default -> null;
    };
  }

  /** The codec's own profile number for a VA profile. */
  private static int numberOf(int profile) {
    return switch (profile) {
      // Main maps to 1 and Main10 to 2, by offset from the Main constant.
      case PROFILE_HEVC_MAIN, PROFILE_HEVC_MAIN10 ->
          profile - PROFILE_HEVC_MAIN + 1;
      case PROFILE_VP9_PROFILE2 -> 2;
      case PROFILE_VP9_PROFILE0,
              PROFILE_AV1_PROFILE0,
              PROFILE_VP8 ->
          0;
      // Both baseline variants collapse to 66, so a node offering either shows one AVC profile.
      case PROFILE_H264_CONSTRAINED_BASELINE, PROFILE_H264_BASELINE -> 66;
      case PROFILE_H264_MAIN -> 77;
      case PROFILE_H264_HIGH -> 100;
      default -> 0;
    };
  }

  private static int depthOf(int profile) {
    // Only these three profiles raise a codec's depth to 10; parse keeps the maximum over all of a
    // codec's profiles.
    return profile == PROFILE_HEVC_MAIN10 || profile == PROFILE_VP9_PROFILE2 || profile == PROFILE_AV1_PROFILE0
        ? 10
        : 8;
  }

  /**
   * The host's answer out of what each node named: the first node with any answer holds the codec
   * claims, and the first Intel node (PCI vendor 0x8086) bounds Quick Sync, else the first node does.
   */
  static VaapiCaps pick(List<VaapiCaps> nodes, List<String> vendors) {
    VaapiCaps first = NONE;
    Map<String, Codec> intel = null;
    for (int i = 0; i < nodes.size(); i++) {
      // Compares identity with NONE, so a node that parsed to no codecs is skipped.
      if (first == NONE && nodes.get(i) != NONE) {
        first = nodes.get(i);
      }
      // vendors must line up index for index with nodes; an unreadable vendor is an empty string
      // and never matches.
      if (intel == null && "0x8086".equals(vendors.get(i))) {
        intel = nodes.get(i).codecs;
      }
    }
    // With no answering node, first stays NONE, so the result has a null node and no codecs but
    // still counts as having libva. For example, nodes [NONE, A, B] with B's vendor 0x8086 give
    // A's claims and B's Quick Sync bounds.
    return new VaapiCaps(first.node, first.codecs, true, intel != null ? intel : first.codecs);
  }

  private static VaapiCaps ask() {
    List<Path> paths = new ArrayList<>();
    // Any failure while listing /dev/dri, including its absence, yields NONE.
    try (DirectoryStream<Path> s = Files.newDirectoryStream(Path.of("/dev/dri"), "renderD*")) {
      for (Path p : s) {
        paths.add(p);
      }
    } catch (IOException e) {
      return NONE;
    }
    // Natural Path order keeps the node that counts as first the same from one run to the next.
    paths.sort(null);
    List<VaapiCaps> nodes = new ArrayList<>();
    List<String> vendors = new ArrayList<>();
    for (Path node : paths) {
      nodes.add(parse(node.toString(), pairs(node)));
      vendors.add(vendorOf(node));
    }
    return pick(nodes, vendors);
  }

  /** This node's PCI vendor id from sysfs, {@code ""} when it cannot be read. */
  private static String vendorOf(Path node) {
    Path vendor =
        Path.of("/sys/class/drm").resolve(node.getFileName()).resolve("device").resolve("vendor");
    try {
      // The raw sysfs text is handed to CardDevices.vendorOf before comparison in pick.
      return Files.isReadable(vendor) ? CardDevices.vendorOf(Files.readString(vendor)) : "";
    } catch (IOException e) {
      return "";
    }
  }

  private static int[] pairs(Path node) {
    // Without the bridge every node parses to NONE.
    if (!AvLibrary.bridgeLoaded()) {
      return new int[0];
    }
    try {
      int[] pairs = VaNative.query0(node.toString());
      return pairs == null ? new int[0] : pairs;
    } catch (LinkageError e) {
      return new int[0];
    }
  }
}
