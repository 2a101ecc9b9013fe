/*
 * Builds the acoustics dataset from three tab-separated files. Each file is read from the override
 * folder when that folder holds it, and otherwise from the classpath copy. load reads all three as
 * bytes and hashes them before parsing anything. It then parses constants before engine and kinds,
 * because the regions and the directional makeup list built from constants feed both later steps.
 * Every value is range-checked as it is read, and any violation becomes a DataException naming the
 * file and, where known, the line. Partial results gather in one Parts object, which is handed
 * whole to AcousticsData.
 */
package com.callaza.soundstage.core.acoustics.data;

import com.callaza.soundstage.core.acoustics.AirAbsorption;
import com.callaza.soundstage.core.acoustics.AirFilter;
import com.callaza.soundstage.core.acoustics.EqShape;
import com.callaza.soundstage.core.acoustics.VoiceRules;
import com.callaza.soundstage.core.acoustics.model.Driver;
import com.callaza.soundstage.core.acoustics.model.Fades;
import com.callaza.soundstage.core.acoustics.model.Ground;
import com.callaza.soundstage.core.acoustics.model.Hearing;
import com.callaza.soundstage.core.acoustics.model.KindOutlets;
import com.callaza.soundstage.core.acoustics.model.KindSpec;
import com.callaza.soundstage.core.acoustics.model.Kinds;
import com.callaza.soundstage.core.acoustics.model.PanTable;
import com.callaza.soundstage.core.acoustics.model.Placement;
import com.callaza.soundstage.core.acoustics.model.PlacementLevels;
import com.callaza.soundstage.core.acoustics.model.Playback;
import com.callaza.soundstage.core.acoustics.model.Programme;
import com.callaza.soundstage.core.acoustics.model.Propagation;
import com.callaza.soundstage.core.acoustics.model.ReachRules;
import com.callaza.soundstage.core.acoustics.model.Regions;
import com.callaza.soundstage.core.acoustics.model.RenderingMap;
import com.callaza.soundstage.core.acoustics.model.SoundEngine;
import com.callaza.soundstage.core.acoustics.model.Volume;
import com.callaza.soundstage.core.acoustics.model.WorldLoss;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Reads the override files, falls back to the bundled ones, and assembles the dataset. Nothing here
 * decides a number: it only reads the files and hands them where they belong, and the same fallback
 * rule binds all three - a file the override folder does not carry is taken from the bundled copy.
 */
final class AcousticsLoader {

  /**
   * These names find each file in both sources, label each file's bytes in the hash and begin
   * every error message about that file.
   */
  static final String KINDS     = "kinds.tsv";
  static final String CONSTANTS = "constants.tsv";
  static final String ENGINE    = "engine.tsv";

  /**
   * Classpath prefix for the bundled copies. With the leading slash, getResourceAsStream on the
   * class resolves it from the classpath root rather than from this package.
   */
  private static final String BUNDLED = "/soundstage/acoustics/";

  private AcousticsLoader() {}

  /**
   * A null overrideDir reads every file from the bundled copies. A malformed or out-of-range value
   * throws DataException, and an I/O failure throws UncheckedIOException.
   */
  static AcousticsData load(Path overrideDir) {
    Parts p = new Parts();
    byte[] kinds     = read(overrideDir, KINDS, p);
    byte[] constants = read(overrideDir, CONSTANTS, p);
    byte[] engine    = read(overrideDir, ENGINE, p);
    // The hash covers the raw bytes of all three files, so any change to their content alters it,
    // even one that parsing would ignore, such as trailing whitespace.
    p.hash = hash(kinds, constants, engine);

    // Each file is parsed against its required header columns, so a missing column fails before
    // any value is read.
    Values c = new Values(Tsv.parse(CONSTANTS, constants, "key", "value", "unit"));
    constants(c, p);
    // finish is called on c only after constants has made every read from it.
    c.finish();

    Values e = new Values(Tsv.parse(ENGINE, engine, "key", "value", "unit"));
    // This must run after constants, which sets p.regions and p.makeupDb; both would still be null
    // before it.
    p.engine = engine(e, p.regions, p.makeupDb);
    e.finish();

    // Kinds are built last because every kind spec also takes p.regions.
    p.kinds = kinds(Tsv.parse(KINDS, kinds, "id", "name", "usual", "rating_db_spl", "rating_condition",
        "half_size_m", "centre_m", "element_m", "splay_deg", "beam_deg", "rear_db", "played", "hp_hz", "hp_q",
        "peaks_hz_q_db", "lp_hz", "crossover_max_hz", "peaks_when_linked", "audience",
        "cones", "cone_cm2", "xmax_mm", "box", "loading"), p.regions);
    return new AcousticsData(p);
  }

  /** Everything read from the files, whole. */
  static final class Parts {
    /**
     * Filled in load order: constants sets most fields, engine sets engine and kinds sets kinds,
     * while overridden and hash are set during reading.
     */
    Kinds          kinds;
    Regions        regions;
    Programme      programme;
    Volume         volume;
    Playback       playback;
    Fades          fades;
    AirAbsorption  air;
    Propagation    propagation;
    Hearing        hearing;
    PlacementLevels placement;
    ReachRules     reach;
    SoundEngine    engine;
    EqShape        eq;
    VoiceRules     voices;

    double   deliveryMarginBlocks;
    double   fullRangeCrossoverMaxHz;
    double   anchorDb;
    double   truePeakDbfs;
    double   subMatchDb;
    double[] makeupDb;
    double[] correlation;
    double[] filmChannelDb;
    double   coherenceMaxLiftDb;
    double   soundSpeed;
    double   hangBlocks;
    RenderingMap map;

    /**
     * SHA-256 of the three files as 64 lowercase hex characters.
     */
    String  hash;
    /**
     * True when at least one of the three files came from the override folder.
     */
    boolean overridden;
  }

  // ----- constants.tsv ---------------------------------------------------------------------------------------------

  private static void constants(Values c, Parts p) {
    // Four band centres and five band edges, each list ascending and within 10 to 24000 Hz.
    double[] centres = c.ascending("bands.centre_hz", 4, 10, 24_000);
    double[] edges   = c.ascending("bands.edge_hz", 5, 10, 24_000);
    // Each centre must lie strictly between its own two edges. For example, edges 20 and 100 with
    // a centre of 50 pass for band 0, while a centre of 100 fails because the comparison is
    // strict. The negated form also rejects NaN.
    for (int b = 0; b < 4; b++) {
      if (!(edges[b] < centres[b]) || !(centres[b] < edges[b + 1])) {
        throw c.error("bands.edge_hz", "region " + b + "'s edges do not surround its centre " + centres[b]);
      }
    }
    p.regions = new Regions(centres, edges);

    // The weighting list may have any length, taken from its own count. The dB list must match
    // that length entry for entry.
    double[] weightHz = c.ascending("programme.weighting_hz", c.count("programme.weighting_hz"), 1, 48_000);
    p.programme = new Programme(p.regions, weightHz,
        c.list("programme.weighting_db", weightHz.length, -60, 60));

    p.anchorDb = c.number("levels.anchor_db_spl", 60, 140);

    p.correlation    = c.list("programme.correlation", 4, 0, 1);
    p.filmChannelDb  = c.list("programme.film_channel_db", 5, -60, 0);
    p.truePeakDbfs   = c.number("programme.true_peak_dbfs", -60, 0);

    p.volume = new Volume(c.number("volume.curve", 1e-6, Math.PI / 200),
                          c.number("volume.max_percent", 100, 1000));

    p.playback = new Playback(c.number("playback.lfe_routing_db", 0, 20),
                              c.positive("playback.effects_share_seconds", 120),
                              c.number("playback.effects_band_hz", 20, 500),
                              c.number("playback.max_excess_gain", 1, 1000));
    p.fades = new Fades(c.positive("fades.full_at_db", 60),
                        c.number("fades.voice_hold_db", 0, 24));

    // The air range is capped at the distance AirFilter reports as fitted, so a configured
    // distance above that limit is rejected.
    double airMax = c.number("propagation.air_max_metres", 0, AirFilter.fittedMetres());
    p.air = new AirAbsorption(c.number("air.temperature_k", 223.15, 333.15),
                              c.number("air.humidity_pct", 0, 100),
                              c.positive("air.step_metres", 100),
                              c.number("air.hold_steps", 0, 100));

    Ground ground = new Ground(c.number("ground.factor", 0, 1),
                               c.number("ground.ear_height_m", 0, 4),
                               c.number("ground.reach_source_height_m", 0, 100), p.programme);

    WorldLoss world = new WorldLoss(
        c.list("world.foliage_db_per_m", 4, 0, 1),
        c.number("world.foliage_share", 0, 1),
        c.positive("world.foliage_max_m", 10_000),
        c.list("world.hill_db", 4, 0, 40),
        c.positive("world.hill_spacing_m", 100_000),
        c.number("world.hill_max_db", 0, 60),
        c.number("world.housing_db_per_m", 0, 1),
        c.number("world.built_share", 0, 1),
        c.number("world.housing_max_db", 0, 60),
        c.list("world.shadow_day_db", 4, 0, 40),
        c.positive("world.shadow_spread_m", 100_000));

    // Propagation combines objects built above, so programme, air, ground and world must all exist
    // first.
    p.propagation = new Propagation(airMax, p.programme, p.air, ground, world);

    p.hearing = new Hearing(c.list("hearing.threshold_db_spl", 4, -20, 100),
                            c.list("hearing.room_db_spl", 4, 0, 140),
                            c.list("hearing.rain_dbfs", 4, -200, 0),
                            c.list("hearing.storm_dbfs", 4, -200, 0),
                            p.anchorDb,
                            c.number("hearing.playback_db_spl", 60, 140),
                            c.list("programme.level_db", 4, -40, 20));

    p.soundSpeed           = c.number("air.sound_speed_m_s", 300, 400);
    p.coherenceMaxLiftDb   = c.number("coherence.max_lift_db", 0, 20);
    p.hangBlocks           = c.number("summing.hang_blocks", 1, 16);

    p.placement = new PlacementLevels(p.programme, p.soundSpeed,
                                      c.number("placement.hard_ground_db", 0, 12),
                                      c.positive("placement.wall_m", 4),
                                      c.list("placement.in_front_db", 4, -60, 0),
                                      c.list("placement.port_blocked_db", 4, -24, 0),
                                      c.positive("placement.gap_half_blocks", 16));

    p.reach = new ReachRules(c.number("reach.notice_db", -20, 40),
                             c.number("reach.faint_db", -20, 40),
                             c.positive("reach.bend_start_min_fraction", 0.99),
                             c.positive("reach.bend_start_max_fraction", 0.99),
                             c.positive("reach.bend_db_per_halving", 60));

    p.deliveryMarginBlocks = c.number("delivery.margin_blocks", 0, 256);
    // whole reads integer values, and the two dB values are narrowed to float for VoiceRules.
    p.voices = new VoiceRules(c.whole("voices.streaming_pool", 1, 256),
                              c.whole("voices.reserved_for_game", 0, 64),
                              c.whole("voices.steal_ticks", 1, 200),
                              (float) c.number("voices.steal_margin_db", 0, 40),
                              c.whole("voices.fade_ticks", 1, 100),
                              (float) c.number("voices.guarantee_db", -20, 40));

    double eqFloor = c.number("eq.floor_db", -120, 0);
    p.eq = new EqShape(c.positive("eq.step_db", 12), eqFloor, c.number("eq.ceiling_db", 0, 60),
        c.number("eq.low_shelf_min_db", -60, 0), c.number("eq.low_shelf_max_db", 0, 36),
        c.number("eq.high_shelf_min_db", -60, 0), c.number("eq.high_shelf_max_db", 0, 36),
        p.regions);
    p.fullRangeCrossoverMaxHz = c.number("crossover.full_range_max_hz", 20, 500);
    p.subMatchDb = c.number("subs.match_offset_db", -24, 24);
    p.makeupDb   = c.list("directional.makeup_db", 4, 0, 10);

    // Knees and ratios are each four values in the fixed order deep, bass, upper, treble, so the
    // two arrays match index for index.
    double[] knees  = {c.number("map.deep_knee_db", -60, 20), c.number("map.bass_knee_db", -60, 20),
                       c.number("map.upper_knee_db", -60, 20), c.number("map.treble_knee_db", -60, 20)};
    double[] ratios = {c.number("map.deep_ratio", 1, 20), c.number("map.bass_ratio", 1, 20),
                       c.number("map.upper_ratio", 1, 20), c.number("map.treble_ratio", 1, 20)};
    p.map = new RenderingMap(knees, ratios, c.positive("map.knee_width_db", 24),
                             c.positive("map.attack_seconds", 10),
                             c.positive("map.release_seconds", 10),
                             c.positive("map.tick_seconds", 1),
                             c.number("top.ceiling_dbtp", -20, 0),
                             p.truePeakDbfs,
                             c.number("top.filter_crest_db", 0, 20));
  }

  // ----- engine.tsv ------------------------------------------------------------------------------------------------

  private static SoundEngine engine(Values e, Regions regions, double[] makeupDb) {
    // The azimuth count comes from the file itself. The list must ascend within 0 to 180, and its
    // ends must be exactly 0 and 180, which needs at least two entries. For example, 0, 90, 180
    // passes, while 15, 90, 180 fails on its first value.
    double[] azimuths   = e.ascending("pan.azimuth_deg", e.count("pan.azimuth_deg"), 0, 180);
    if (azimuths.length < 2 || azimuths[0] != 0 || azimuths[azimuths.length - 1] != 180) {
      throw e.error("pan.azimuth_deg", "does not run from 0 to 180");
    }
    double[] elevations = e.ascending("pan.elevation_deg", e.count("pan.elevation_deg"), -90, 90);

    // The tone count is read once, and both the Hz and the dB lists must hold exactly that many
    // values.
    int      tones = e.count("pan.hrtf.ahead_hz");
    if (tones < 2) throw e.error("pan.hrtf.ahead_hz", "needs at least two tones");
    // Both pan modes are read on the same azimuth and elevation grid.
    SoundEngine engine = new SoundEngine(
        pan(e, "off", azimuths, elevations, regions),
        pan(e, "hrtf", azimuths, elevations, regions),
        makeupDb,
        e.ascending("pan.hrtf.ahead_hz", tones, 10, 24_000),
        e.list("pan.hrtf.ahead_db", tones, -60, 30),
        regions);
    // This is checked after construction because SoundEngine derives centrePan. The negated
    // comparison also rejects NaN.
    if (!(engine.centrePan() >= 1e-3)) {
      throw e.error("pan.off", "puts no sound on either channel straight ahead");
    }
    return engine;
  }

  private static PanTable pan(Values e, String mode, double[] azimuths, double[] elevations, Regions regions) {
    // Tables are indexed as [elevation][band][azimuth]. Each band row is filled by e.list with one
    // gain in 0 to 4 per azimuth.
    double[][][] near = new double[elevations.length][4][];
    double[][][] far  = new double[elevations.length][4][];
    for (int el = 0; el < elevations.length; el++) {
      for (int b = 0; b < 4; b++) {
        // Keys are built from rounded numbers: mode off, elevation -30 and a band centre of 125 Hz
        // give pan.off.el-30.near.125 and pan.off.el-30.far.125. Two elevations that round to the
        // same integer read the same keys.
        String row = "pan." + mode + ".el" + Math.round(elevations[el]) + ".";
        String hz  = "." + Math.round(regions.centreHz(b));
        near[el][b] = e.list(row + "near" + hz, azimuths.length, 0, 4);
        far[el][b]  = e.list(row + "far" + hz, azimuths.length, 0, 4);
      }
    }
    return new PanTable(azimuths, elevations, near, far);
  }

  // ----- kinds.tsv -------------------------------------------------------------------------------------------------

  private static Kinds kinds(Tsv t, Regions regions) {
    // out keeps file order. ids catches repeated ids because add returns false for a duplicate.
    List<KindSpec> out = new ArrayList<>();
    Set<String>    ids = new HashSet<>();
    for (Tsv.Row r : t.rows) {
      String id = r.text("id");
      if (id.isEmpty() || !ids.add(id)) {
        throw r.error("kind id '" + id + "' is empty or repeated");
      }
      out.add(kind(r, id, regions));
    }
    // Every id that KindOutlets lists must have a row in the file; this check does not reject
    // extra kinds in the file.
    for (String id : KindOutlets.ids()) {
      if (!ids.contains(id)) {
        throw new DataException(t.file, 0, "no row for kind " + id + ", which has outlets");
      }
    }
    try {
      return new Kinds(out);
    } catch (IllegalArgumentException missing) {
      throw new DataException(t.file, 0, missing.getMessage());
    }
  }

  private static KindSpec kind(Tsv.Row r, String id, Regions regions) {
    Placement.Usual placement;
    try {
      // valueOf needs the exact constant name, case included; text has already trimmed the cell.
      placement = Placement.Usual.valueOf(r.text("usual"));
    } catch (IllegalArgumentException e) {
      throw r.error(id + ": usual place '" + r.text("usual") + "' is not FREE, FLOOR, CEILING or WALL");
    }
    double rating = cell(r, id, "rating_db_spl", r.text("rating_db_spl"), 60, 160);
    String cond   = r.text("rating_condition");
    if (!cond.equals("FREE") && !cond.equals("HALF")) {
      throw r.error(id + ": rating_condition '" + cond + "' is not FREE or HALF");
    }
    double halfSize = cell(r, id, "half_size_m", r.text("half_size_m"), 0, 5);
    double centre   = cell(r, id, "centre_m", r.text("centre_m"), 0, 5);
    double element  = cell(r, id, "element_m", r.text("element_m"), 0, 5);
    // Splay is read only when element is above zero, and then as exactly two values. Otherwise it
    // is an empty array and the column's content goes unchecked.
    double[] splay  = element > 0 ? cells(r, id, "splay_deg", 2, 0, 30) : new double[0];
    if (splay.length == 2 && splay[0] > splay[1]) {
      throw r.error(id + ": splay_deg minimum above maximum");
    }
    // The four beam values form two inner/outer pairs at indices 0-1 and 2-3, and each inner angle
    // must not exceed its outer one.
    double[] beam = cells(r, id, "beam_deg", 4, 1, 360);
    if (beam[0] > beam[1] || beam[2] > beam[3]) {
      throw r.error(id + ": beam_deg inner angle above outer");
    }
    double[] rear   = cells(r, id, "rear_db", 4, -60, 0);
    double[] played = cells(r, id, "played", 4, 0, 1);
    boolean[] plays = new boolean[4];
    boolean any = false;
    // Each played flag must be exactly 0 or 1, so 0.5 is rejected, and at least one of the four
    // bands must play.
    for (int b = 0; b < 4; b++) {
      if (played[b] != 0 && played[b] != 1) throw r.error(id + ": played takes 0 or 1");
      plays[b] = played[b] == 1;
      any |= plays[b];
    }
    if (!any) throw r.error(id + " plays no band");

    double hp = cell(r, id, "hp_hz", r.text("hp_hz"), 5, 2000);
    double hq = cell(r, id, "hp_q", r.text("hp_q"), 0, 10);
    double lp = cell(r, id, "lp_hz", r.text("lp_hz"), 0, 24_000);
    // A low-pass of 0 means none. Any other value must be at least 500 Hz, so 300 fails and 500
    // passes.
    if (lp > 0 && lp < 500) throw r.error(id + ": lp_hz is 0 for none or at least 500");
    double crossoverMax = cell(r, id, "crossover_max_hz", r.text("crossover_max_hz"), 0, 500);
    // The band that KindSpec.refBand picks from crossoverMax must be one of the played bands.
    if (!plays[KindSpec.refBand(crossoverMax)]) {
      throw r.error(id + " does not play its reference band: band 0 for a subwoofer, else band 2");
    }
    double linkedPeaks = cell(r, id, "peaks_when_linked", r.text("peaks_when_linked"), 0, 1);
    if (linkedPeaks != 0 && linkedPeaks != 1) {
      throw r.error(id + ": peaks_when_linked takes 0 or 1");
    }
    double audience = cell(r, id, "audience", r.text("audience"), 0, 1);
    if (audience != 0 && audience != 1) {
      throw r.error(id + ": audience takes 0 or 1");
    }

    // The 0/1 cells and the HALF condition are passed on as booleans.
    return new KindSpec(id, r.text("name"), placement, rating, cond.equals("HALF"), halfSize, centre,
        element, splay, beam, rear, plays, hp, hq, peaks(r, id), lp, crossoverMax, linkedPeaks == 1,
        audience == 1, driver(r, id), KindOutlets.of(id), regions);
  }

  private static Driver driver(Tsv.Row r, String id) {
    double cones = cell(r, id, "cones", r.text("cones"), 1, 64);
    // rint leaves only whole numbers unchanged, so 2.5 fails. The int cast then loses nothing,
    // since the value is whole and within 1 to 64.
    if (cones != Math.rint(cones)) throw r.error(id + ": cones takes a whole number");
    Driver.Box box;
    try {
      box = Driver.Box.valueOf(r.text("box"));
    } catch (IllegalArgumentException e) {
      throw r.error(id + ": box '" + r.text("box") + "' is not SEALED, VENTED, PASSIVE_RADIATOR or HORN");
    }
    return new Driver((int) cones,
        cell(r, id, "cone_cm2", r.text("cone_cm2"), 1, 5000),
        cell(r, id, "xmax_mm", r.text("xmax_mm"), 0.1, 50),
        box,
        cell(r, id, "loading", r.text("loading"), 1, 100));
  }

  /**
   * Each semicolon-separated item is one Hz/Q/dB triple; "-" or an empty cell gives no peaks.
   */
  private static double[][] peaks(Tsv.Row r, String id) {
    String[] items = Tsv.list(r.text("peaks_hz_q_db"));
    double[][] out = new double[items.length][];
    for (int i = 0; i < items.length; i++) {
      // The -1 limit keeps trailing empty fields. So "100/1/" yields three fields, and the empty
      // last one fails its range as NaN rather than failing the field count.
      String[] f = items[i].split("/", -1);
      if (f.length != 3) throw r.error(id + ": peak '" + items[i] + "' is not Hz/Q/dB");
      out[i] = new double[]{cell(r, id, "peak Hz", f[0], 10, 24_000),
                            cell(r, id, "peak Q", f[1], 0.1, 20),
                            cell(r, id, "peak dB", f[2], -24, 24)};
    }
    return out;
  }

  /**
   * The cell must hold exactly count semicolon-separated values, each within [min, max].
   */
  private static double[] cells(Tsv.Row r, String id, String column, int count, double min, double max) {
    String[] items = Tsv.list(r.text(column));
    if (items.length != count) {
      throw r.error(id + ": " + column + " has " + items.length + " values, not " + count);
    }
    double[] out = new double[count];
    for (int i = 0; i < count; i++) {
      out[i] = cell(r, id, column, items[i], min, max);
    }
    return out;
  }

  /** An unparsable cell reads as NaN and so falls outside every range. */
  private static double cell(Tsv.Row r, String id, String what, String text, double min, double max) {
    // Both bounds are inclusive.
    double v = parse(text);
    if (!(v >= min) || !(v <= max)) {
      throw r.error(id + ": " + what + " is " + text + ", outside [" + min + ", " + max + "]");
    }
    return v;
  }

  /**
   * Returns NaN instead of throwing, so cell reports a bad number through its range check, quoting
   * the offending text.
   */
  static double parse(String text) {
    try {
      return Double.parseDouble(text);
    } catch (NumberFormatException e) {
      return Double.NaN;
    }
  }

  // ----- file sources ------------------------------------------------------------------------------------------------

  private static byte[] read(Path overrideDir, String name, Parts p) {
    try {
      // The override folder is consulted per file, so it can replace any subset of the three.
      if (overrideDir != null) {
        Path file = overrideDir.resolve(name);
        // Only a regular file counts; a directory or a missing entry falls through to the bundled
        // copy.
        if (Files.isRegularFile(file)) {
          p.overridden = true;
          return Files.readAllBytes(file);
        }
      }
      try (InputStream in = AcousticsLoader.class.getResourceAsStream(BUNDLED + name)) {
        // A missing bundled file is a data error without a line, reported for example as
        // "engine.tsv: not bundled".
        if (in == null) throw new DataException(name, 0, "not bundled");
        return in.readAllBytes();
      }
    } catch (IOException e) {
      // The file name becomes the exception's message.
      throw new UncheckedIOException(name, e);
    }
  }

  /**
   * Names pair with files by position, so callers pass kinds, constants and engine in that order,
   * and at most three files.
   */
  static String hash(byte[]... files) {
    try {
      MessageDigest digest = MessageDigest.getInstance("SHA-256");
      String[]      names  = {KINDS, CONSTANTS, ENGINE};
      for (int i = 0; i < files.length; i++) {
        digest.update(names[i].getBytes(StandardCharsets.UTF_8));
        // Zero bytes separate each name from its content and each file from the next, so bytes
        // moved across a boundary change the hash.
        digest.update((byte) 0);
        digest.update(files[i]);
        digest.update((byte) 0);
      }
      StringBuilder hex = new StringBuilder();
      for (byte b : digest.digest()) {
        // Each byte becomes two lowercase hex digits, high nibble first. The & 0xF removes sign
        // extension, so byte -1 becomes "ff".
        hex.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
      }
      return hex.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-256, so this path is not expected to run.
      throw new IllegalStateException(e);
    }
  }
}
