/*
 * Describes every speaker kind as one enum constant and derives per-kind collision shapes, mount
 * choices, aim pitches and default finishes from that data. Each constant passes authored boxes in
 * pixels, one per mount, and a lazily built table turns them into rotated, per-block VoxelShapes
 * for 16 rotations. Mount lookups fall back to the first allowed mount whenever a mount is null or
 * disallowed, so shape, pitch and gap queries always answer. The nested records and helper classes
 * only hold data for the constructor; nothing here changes after construction except the shape
 * table, which is filled once under a lock.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.block.PartyBoxBlock;
import com.callaza.soundstage.block.PartyBoxBlockEntity;
import com.callaza.soundstage.block.PortableMiniBlock;
import com.callaza.soundstage.block.PortableMiniBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockSpec.BlockLook;
import com.callaza.soundstage.block.speaker.SpeakerBlockSpec.TabGroup;
import com.callaza.soundstage.block.speaker.SpeakerBlockSpec.Tool;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.core.SpeakerAcoustics;
import com.callaza.soundstage.item.PortableMiniItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.joml.Quaternionf;

/**
 * Every buildable speaker: its block spec, its acoustics, its shape for each mount, how it aims,
 * its default finish, how it is posed as an item, and the channel modes it offers.
 */
public enum SpeakerKind {

  /**
   * Arguments run: spec, acoustics, floor, wall and ceiling boxes, allowed mounts, tilt, mirror,
   * aim, default finish, item pose, placement facings, then channel modes. A null item pose makes
   * itemPose() return null. The wall box ends at z 16, flush with the wall, and the ceiling box
   * ends at y 16, flush with the ceiling. Every y1 here is at most 16, so heightBlocks() is 1.
   */
  MAIN(SpeakerBlockSpec.of("speaker", Looks.WOOD, Tool.AXE),
      SpeakerAcoustics.MAIN,
      new Box(2.25, 0.00, 3.60, 13.75, 14.50, 13.80),
      new Box(2.25, 0.75, 2.40, 13.75, 15.25, 16.00),
      new Box(2.25, 0.00, 3.60, 13.75, 16.00, 13.80),
      SpeakerMount.ALL, true, false, Aim.FLAT, Finishes.standard(), null,
      8, ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT),

  /** A player with its own block and block entity. Its shape does not turn with rotation. */
  PARTY_BOX(SpeakerBlockSpec.of("party_box", Looks.WOOD, Tool.AXE)
      .shownWith(TabGroup.PLAYERS)
      .madeOf((kind, properties) -> new PartyBoxBlock(properties),
          (type, pos, state) -> new PartyBoxBlockEntity(pos, state)),
      SpeakerAcoustics.PARTY_BOX,
      Box.fixed(1.5, 0.00, 1.8, 14.5, 16.00, 14.2),
      Box.fixed(1.5, 0.00, 1.8, 14.5, 16.00, 14.2),
      Box.fixed(1.5, 0.00, 1.8, 14.5, 16.00, 14.2),
      SpeakerMount.FLOOR_ONLY, true, false, Aim.FLAT, Finishes.blackGrille(), null,
      4, ChannelMode.MONO),

  /** The small cabinet for the surround channels. */
  SATELLITE(SpeakerBlockSpec.of("satellite_speaker", Looks.WOOD, Tool.AXE),
      SpeakerAcoustics.SATELLITE,
      new Box(4.25, 0.00, 5.40, 11.75, 11.00, 13.50),
      new Box(4.25, 2.50, 4.20, 11.75, 13.50, 16.00),
      new Box(4.25, 3.40, 5.40, 11.75, 16.00, 13.50),
      SpeakerMount.ALL, true, false, Aim.FLAT, Finishes.standard(), null,
      8, ChannelMode.SURROUND_LEFT, ChannelMode.SURROUND_RIGHT),

  /** The centre-channel speaker: wide and low. */
  CENTER(SpeakerBlockSpec.of("center_speaker", Looks.WOOD, Tool.AXE),
      SpeakerAcoustics.CENTER,
      new Box(0.50, 0.00, 4.40, 15.50, 7.20, 13.60),
      new Box(0.50, 4.40, 3.20, 15.50, 11.60, 16.00),
      new Box(0.50, 7.20, 4.40, 15.50, 16.00, 13.60),
      SpeakerMount.ALL, true, false, Aim.FLAT, Finishes.standard(), null,
      8, ChannelMode.CENTER),

  /** A full-width cabinet for the floor. */
  SUBWOOFER(SpeakerBlockSpec.of("subwoofer", Looks.WOOD, Tool.AXE),
      SpeakerAcoustics.SUBWOOFER,
      new Box(0.00, 0.00, 0.80, 16.00, 16.00, 15.95),
      new Box(0.00, 0.00, 0.80, 16.00, 16.00, 15.95),
      new Box(0.00, 0.00, 0.80, 16.00, 16.00, 15.95),
      SpeakerMount.FLOOR_ONLY, true, false, Aim.FLAT, Finishes.blackGrille(), null,
      8, ChannelMode.LFE),

  /**
   * Floor-only, with mirroring but no tilt, and the spec routes motion through the grille; all
   * three boxes are equal, so only the floor one is ever read.
   */
  COMPACT_SUBWOOFER(
      SpeakerBlockSpec.of("compact_subwoofer", Looks.WOOD, Tool.AXE)
          .motionThroughGrille(),
      SpeakerAcoustics.COMPACT_SUBWOOFER,
      new Box(2.40, 0.00, 2.00, 13.60, 11.60, 14.05),
      new Box(2.40, 0.00, 2.00, 13.60, 11.60, 14.05),
      new Box(2.40, 0.00, 2.00, 13.60, 11.60, 14.05),
      SpeakerMount.FLOOR_ONLY, false, true, Aim.FLAT, Finishes.blackGrille(), null,
      8, ChannelMode.LFE),

  /** A wide, shallow subwoofer that can also hang on a wall. */
  SLIM_SUBWOOFER(
      SpeakerBlockSpec.of("slim_subwoofer", Looks.WOOD, Tool.AXE),
      SpeakerAcoustics.SLIM_SUBWOOFER,
      new Box(0.75, 0.00, 10.10, 15.25, 12.90, 15.95),
      new Box(0.75, 1.75, 10.10, 15.25, 14.25, 15.95),
      new Box(0.75, 0.00, 10.10, 15.25, 12.90, 15.95),
      SpeakerMount.FLOOR_AND_WALL, false, false, Aim.FLAT, Finishes.blackGrille(), null,
      8, ChannelMode.LFE),

  /** The plain subwoofer's shape, in the black wood finish. */
  STAGE_SUBWOOFER(
      SpeakerBlockSpec.of("stage_subwoofer", Looks.BLACK_WOOD, Tool.AXE),
      SpeakerAcoustics.STAGE_SUBWOOFER,
      new Box(0.00, 0.00, 0.80, 16.00, 16.00, 15.95),
      new Box(0.00, 0.00, 0.80, 16.00, 16.00, 15.95),
      new Box(0.00, 0.00, 0.80, 16.00, 16.00, 15.95),
      SpeakerMount.FLOOR_ONLY, false, false, Aim.FLAT, Finishes.blackGrille(), null,
      8, ChannelMode.LFE),

  /** A floor-standing tower, two blocks tall. */
  TOWER(SpeakerBlockSpec.of("tower_speaker", Looks.WOOD, Tool.AXE),
      SpeakerAcoustics.TOWER,
      new Box(1.60, 0.00, 2.60, 14.40, 30.00, 14.60),
      new Box(1.60, 0.00, 2.60, 14.40, 30.00, 14.60),
      new Box(1.60, 0.00, 2.60, 14.40, 30.00, 14.60),
      SpeakerMount.FLOOR_ONLY, false, false, Aim.FLAT, Finishes.standard(),
      // Scaled down so the whole tower fits the item frame.
      new ItemPose(0.5, 0.02, 0.5, 0.0f, 0.56f, -0.5, 0.0, -0.5),
      8, ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT),

  /** Joins with its neighbours in a row of up to four. */
  SOUNDBAR(SpeakerBlockSpec.of("soundbar", Looks.BLACK_METAL, Tool.AXE)
      .joins(SpeakerRun.row(SpeakerKind.SOUNDBAR_GROUP)),
      SpeakerAcoustics.SOUNDBAR,
      new Box(0.00, 0.00, 9.80, 16.00, 3.40, 14.60),
      new Box(0.00, 6.30, 11.20, 16.00, 9.70, 16.00),
      new Box(0.00, 11.00, 9.80, 16.00, 16.00, 14.60),
      SpeakerMount.ALL, true, false, Aim.FLAT, Finishes.standard(), null,
      8, ChannelMode.CENTER, ChannelMode.MONO),

  /**
   * Laid out like MAIN: the wall box is pushed back to z 16 and the ceiling box is raised to y 16.
   */
  STUDIO_MONITOR(SpeakerBlockSpec.of("studio_monitor", Looks.WOOD, Tool.AXE),
      SpeakerAcoustics.STUDIO_MONITOR,
      new Box(2.75, 0.00, 3.60, 13.25, 13.50, 13.70),
      new Box(2.75, 1.25, 2.40, 13.25, 14.75, 16.00),
      new Box(2.75, 1.00, 3.60, 13.25, 16.00, 13.70),
      SpeakerMount.ALL, true, false, Aim.FLAT, Finishes.standard(), null,
      8, ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT),

  /**
   * With maxUser 90, pitchStep() gives 22.5, so the player can add up to four steps beyond the
   * authored 35 or -15 degrees.
   */
  STAGE_MONITOR(SpeakerBlockSpec.of("stage_monitor", Looks.BLACK_WOOD, Tool.AXE),
      SpeakerAcoustics.STAGE_MONITOR,
      new Box(0.00, 0.00, 2.20, 16.00, 12.60, 14.20),
      new Box(0.00, 2.40, 2.60, 16.00, 13.60, 16.00),
      new Box(0.00, 4.00, 2.20, 16.00, 16.00, 14.20),
      SpeakerMount.ALL, true, true,
      // Angled up on the floor, down on walls and ceilings.
      new Aim(35.0f, -15.0f, -15.0f, 90.0f), Finishes.standard(), null,
      8, ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT,
      ChannelMode.SURROUND_LEFT, ChannelMode.SURROUND_RIGHT),

  /** A panel set into a ceiling or wall. */
  IN_CEILING(SpeakerBlockSpec.of("in_ceiling_speaker", Looks.QUARTZ_METAL, Tool.PICKAXE),
      SpeakerAcoustics.IN_CEILING,
      new Box(0.80, 14.00, 0.80, 15.20, 16.00, 15.20),
      new Box(0.80, 0.80, 14.00, 15.20, 15.20, 16.00),
      new Box(0.80, 14.00, 0.80, 15.20, 16.00, 15.20),
      SpeakerMount.WALL_AND_CEILING, true, false,
      new Aim(-90.0f, 0.0f, -90.0f, 15.0f),
      Finishes.of(() -> Blocks.QUARTZ_BLOCK, () -> Blocks.WOOL.white()),
      new ItemPose(0.5, 0.50, 0.5, 105.0f, 0.90f, -0.5, -0.94, -0.5),
      8, ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT, ChannelMode.SURROUND_LEFT,
      ChannelMode.SURROUND_RIGHT),

  /**
   * Floor pitch is level and wall or ceiling pitch is -15; the default finish resolves its
   * concrete and wool blocks only when defaultFinish() is called.
   */
  PA_HORN(SpeakerBlockSpec.of("pa_horn_speaker", Looks.METAL, Tool.PICKAXE),
      SpeakerAcoustics.PA_HORN,
      new Box(2.20, 0.00, 1.40, 13.80, 14.20, 14.80),
      new Box(2.20, 2.20, 1.40, 13.80, 13.80, 16.00),
      new Box(2.20, 1.80, 1.40, 13.80, 16.00, 14.80),
      SpeakerMount.ALL, true, false,
      new Aim(0.0f, -15.0f, -15.0f, 90.0f),
      Finishes.of(() -> Blocks.CONCRETE.lightGray(), () -> Blocks.WOOL.gray()),
      null, 8, ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT),

  /** A hung speaker that joins into a column of up to four, like {@link #SOUNDBAR} joins a row. */
  LINE_ARRAY(SpeakerBlockSpec.of("line_array_speaker", Looks.BLACK_METAL, Tool.PICKAXE)
      .joins(SpeakerRun.hangingColumn(4)),
      SpeakerAcoustics.LINE_ARRAY,
      hangBox(2.20, 13.80), hangBox(4.40, 16.00), hangBox(2.20, 13.80),
      SpeakerMount.ALL, true, false, Aim.FLAT,
      Finishes.of(() -> Blocks.CONCRETE.black(), () -> Blocks.WOOL.gray()),
      null, 8, ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT),

  /**
   * Floor-only with mirroring and a small 7-degree base pitch; the wall and ceiling aim values are
   * never chosen, because basePitch falls back to the floor mount.
   */
  HERITAGE_MONITOR(SpeakerBlockSpec.of("heritage_monitor", Looks.WOOD, Tool.AXE),
      SpeakerAcoustics.HERITAGE_MONITOR,
      new Box(0.50, 0.00, 2.50, 15.50, 16.00, 13.50),
      new Box(0.50, 0.00, 2.50, 15.50, 16.00, 13.50),
      new Box(0.50, 0.00, 2.50, 15.50, 16.00, 13.50),
      SpeakerMount.FLOOR_ONLY, false, true,
      new Aim(7.0f, 7.0f, 7.0f, 90.0f), Finishes.standard(), null,
      8, ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT),

  /** A stone bollard for outdoor use. */
  GARDEN_BOLLARD(SpeakerBlockSpec.of("garden_bollard", Looks.DEEPSLATE, Tool.PICKAXE)
      .motionThroughGrille(),
      SpeakerAcoustics.GARDEN_BOLLARD,
      new Box(3.90, 0.00, 3.90, 12.10, 16.00, 12.10),
      new Box(3.90, 0.00, 3.90, 12.10, 16.00, 12.10),
      new Box(3.90, 0.00, 3.90, 12.10, 16.00, 12.10),
      SpeakerMount.FLOOR_ONLY, false, false, Aim.FLAT,
      Finishes.of(() -> Blocks.DEEPSLATE_TILES, () -> Blocks.WOOL.black()), null,
      8, ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT),

  /** A small carryable speaker with its own block, block entity and item; the item does not stack. */
  PORTABLE_MINI(SpeakerBlockSpec.of("portable_mini", Looks.GRAY_WOOL, Tool.AXE)
      .motionThroughGrille()
      .madeOf((kind, properties) -> new PortableMiniBlock(properties),
          (type, pos, state) -> new PortableMiniBlockEntity(pos, state))
      .itemOf((kind, block, properties) -> new PortableMiniItem(block, properties.stacksTo(1))),
      SpeakerAcoustics.PORTABLE_MINI,
      new Box(4.00, 0.00, 6.00, 12.00, 4.00, 10.00),
      new Box(4.00, 0.00, 6.00, 12.00, 4.00, 10.00),
      new Box(4.00, 0.00, 6.00, 12.00, 4.00, 10.00),
      SpeakerMount.FLOOR_ONLY, false, false, Aim.FLAT,
      Finishes.of(() -> Blocks.CONCRETE.gray(), () -> Blocks.WOOL.gray()),
      new ItemPose(0.5, 0.28, 0.5, 0.0f, 1.45f, -0.5, -0.125, -0.5),
      8, ChannelMode.MONO),

  /**
   * Wall mounting moves the cabinet's back from z 13.6 to 16 and its front from 2.0 to 0.8, so it
   * sits flush and deeper.
   */
  PA_TOP_15(SpeakerBlockSpec.of("pa_top_15", Looks.BLACK_METAL, Tool.PICKAXE),
      SpeakerAcoustics.PA_TOP_15,
      new Box(1.70, 0.00, 2.00, 14.30, 16.00, 13.60),
      new Box(1.70, 0.00, 0.80, 14.30, 16.00, 16.00),
      new Box(1.70, 0.00, 2.00, 14.30, 16.00, 13.60),
      SpeakerMount.ALL, true, false,
      new Aim(0.0f, -15.0f, -15.0f, 90.0f),
      Finishes.of(() -> Blocks.CONCRETE.black(), () -> Blocks.WOOL.black()), null,
      8, ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT),

  /**
   * All boxes reach the full block width and height but not the full depth (z 0.5 to 15.2), so
   * isFullBlock() is false and the shape is rotated.
   */
  CARDIOID_SUBWOOFER(SpeakerBlockSpec.of("cardioid_subwoofer", Looks.BLACK_WOOD, Tool.AXE)
      .motionThroughGrille(),
      SpeakerAcoustics.CARDIOID_SUBWOOFER,
      new Box(0.00, 0.00, 0.50, 16.00, 16.00, 15.20),
      new Box(0.00, 0.00, 0.50, 16.00, 16.00, 15.20),
      new Box(0.00, 0.00, 0.50, 16.00, 16.00, 15.20),
      SpeakerMount.FLOOR_ONLY, false, false, Aim.FLAT, Finishes.blackGrille(), null,
      8, ChannelMode.LFE),

  /** A horn-loaded subwoofer, two blocks tall. */
  HORN_SUBWOOFER(SpeakerBlockSpec.of("horn_subwoofer", Looks.BLACK_WOOD, Tool.AXE),
      SpeakerAcoustics.HORN_SUBWOOFER,
      new Box(0.00, 0.00, 0.10, 16.00, 31.00, 15.80),
      new Box(0.00, 0.00, 0.10, 16.00, 31.00, 15.80),
      new Box(0.00, 0.00, 0.10, 16.00, 31.00, 15.80),
      SpeakerMount.FLOOR_ONLY, false, false, Aim.FLAT, Finishes.blackGrille(),
      new ItemPose(0.5, 0.02, 0.5, 0.0f, 0.54f, -0.5, 0.0, -0.5),
      8, ChannelMode.LFE),

  /**
   * The last constant, ending the list; it uses the same layout and channel set as MAIN.
   */
  SEALED_BOOKSHELF(SpeakerBlockSpec.of("sealed_bookshelf", Looks.WOOD, Tool.AXE),
      SpeakerAcoustics.SEALED_BOOKSHELF,
      new Box(3.20, 0.00, 4.40, 12.80, 13.00, 13.80),
      new Box(3.20, 1.50, 3.20, 12.80, 14.50, 16.00),
      new Box(3.20, 1.50, 4.40, 12.80, 16.00, 13.80),
      SpeakerMount.ALL, true, false, Aim.FLAT, Finishes.standard(), null,
      8, ChannelMode.MONO, ChannelMode.LEFT, ChannelMode.RIGHT);

  /** How many soundbars join into one run. */
  public static final int SOUNDBAR_GROUP = 4;

  /**
   * Supplies the id, tab group, run and grille-motion flag through the delegating accessors below.
   */
  private final SpeakerBlockSpec spec;
  private final SpeakerAcoustics acoustics;
  // One box per mount, in SpeakerMount order: floor, wall, ceiling.
  private final Box[] boxes;
  // Built lazily on first use; see shapes().
  private volatile VoxelShape[][] shapes;
  /**
   * Order matters: the first entry is the fallback used by defaultMount(), shapeIndex, basePitch,
   * mountForFace and frontGapBlocks. The array is stored as given, and only copies leave through
   * allowedMounts().
   */
  private final SpeakerMount[] allowedMounts;
  private final boolean supportsTilt;
  private final boolean supportsMirror;
  private final Aim aim;
  private final Supplier<SpeakerFinish> defaultFinish;
  private final ItemPose itemPose;
  /**
   * Every kind uses 8 except PARTY_BOX, which uses 4.
   */
  private final int placementFacings;
  /**
   * Stored as passed in the varargs array; validModes() hands out clones so callers cannot change
   * it.
   */
  private final ChannelMode[] modes;

  /** A full-width box for a hung cell, between the given depths. */
  private static Box hangBox(double z0, double z1) {
    // The cell spans the full 16-pixel width in x, Math.max and Math.min keep its y bounds inside
    // 0 to 16, and the caller picks the depth. LINE_ARRAY's wall cell, 4.40 to 16, therefore sits
    // against the wall.
    return new Box(0.0, Math.max(0.0, 0.10000000596046449),
        z0, 16.0, Math.min(16.0, 15.900000381469727), z1);
  }

  /**
   * A cabinet's bounds in pixels for one mount, before rotation. {@code turns} is false for
   * shapes that stay the same at every rotation.
   */
  private record Box(double x0, double y0, double z0, double x1, double y1, double z1,
                     boolean turns) {
    /**
     * Boxes built this way turn with rotation.
     */
    Box(double x0, double y0, double z0, double x1, double y1, double z1) {
      this(x0, y0, z0, x1, y1, z1, true);
    }

    /**
     * A fixed box makes rotatedShape keep x and z as authored, so all 16 rotations yield the same
     * shape.
     */
    static Box fixed(double x0, double y0, double z0, double x1, double y1, double z1) {
      return new Box(x0, y0, z0, x1, y1, z1, false);
    }

    /**
     * Only part 0 uses this check, letting a box that fills its whole block skip rotation and
     * return Shapes.block().
     */
    boolean isFullBlock() {
      return x0 <= 0 && y0 <= 0 && z0 <= 0 && x1 >= 16 && y1 >= 16 && z1 >= 16;
    }
  }

  /** The base pitch for each mount and the largest pitch the player may add, in degrees. */
  private record Aim(float floor, float wall, float ceiling, float maxUser) {
    /**
     * No base pitch at any mount and up to 90 degrees of user pitch, so pitchStep() is 22.5.
     */
    static final Aim FLAT = new Aim(0.0f, 0.0f, 0.0f, 90.0f);

    /**
     * The switch has no default branch, so it compiles only while it covers every SpeakerMount
     * constant. Callers pass a mount already checked against allowedMounts.
     */
    float base(SpeakerMount site) {
      return switch (site) {
        case FLOOR -> floor;
        case WALL  -> wall;
        case CEILING -> ceiling;
      };
    }
  }

  /**
   * How a speaker's model is posed when drawn as an item.
   *
   * @param tilt {@code rotateXDegrees} as a quaternion, or {@code null} when it is zero
   */
  public record ItemPose(double x, double y, double z,
                         float rotateXDegrees, float scale,
                         double backX, double backY, double backZ,
                         Quaternionf tilt) {
    /**
     * Precomputes the tilt quaternion once, or leaves it null for a zero angle. IN_CEILING's 105
     * degrees becomes a rotation of about 1.83 radians about the X axis.
     */
    public ItemPose(double x, double y, double z,
                    float rotateXDegrees, float scale,
                    double backX, double backY, double backZ) {
      this(x, y, z, rotateXDegrees, scale, backX, backY, backZ,
          rotateXDegrees == 0.0f ? null
              : new Quaternionf().rotationX((float) Math.toRadians(rotateXDegrees)));
    }
  }

  /** Default finishes: casing and grille blocks. */
  private static final class Finishes {

    /**
     * Each supplier is called by defaultFinish(), so block lookups happen at that time, not when
     * the enum is initialised.
     */
    static Supplier<SpeakerFinish> standard() {
      return () -> SpeakerFinish.DEFAULT;
    }

    /**
     * Same as standard, but with the grille replaced by black wool.
     */
    static Supplier<SpeakerFinish> blackGrille() {
      return () -> SpeakerFinish.DEFAULT.withGrille(Blocks.WOOL.black());
    }

    /**
     * Both block suppliers are resolved on every call, casing first, then grille.
     */
    static Supplier<SpeakerFinish> of(Supplier<Block> casing, Supplier<Block> grille) {
      return () -> SpeakerFinish.DEFAULT.withCasing(casing.get()).withGrille(grille.get());
    }
  }

  /**
   * Shared block looks; the map colour and sound type are suppliers, so they are resolved only
   * when the spec reads them.
   */
  private static final class Looks {
    static final BlockLook WOOD = new BlockLook(() -> MapColor.WOOD, () -> SoundType.WOOD, 1.5f, 6);
    static final BlockLook BLACK_WOOD = new BlockLook(() -> MapColor.COLOR_BLACK, () -> SoundType.WOOD, 1.5f, 6);
    static final BlockLook BLACK_METAL = new BlockLook(() -> MapColor.COLOR_BLACK, () -> SoundType.METAL, 1.5f, 6);
    static final BlockLook QUARTZ_METAL = new BlockLook(() -> MapColor.QUARTZ, () -> SoundType.METAL, 1.5f, 6);
    static final BlockLook METAL = new BlockLook(() -> MapColor.METAL, () -> SoundType.METAL, 1.5f, 6);
    static final BlockLook DEEPSLATE = new BlockLook(() -> MapColor.DEEPSLATE, () -> SoundType.STONE, 2.0f, 6);
    static final BlockLook GRAY_WOOL = new BlockLook(() -> MapColor.COLOR_GRAY, () -> SoundType.WOOL, 1.0f, 4);
  }

  /**
   * The three boxes are stored in floor, wall, ceiling order because shapeIndex and frontGapBlocks
   * index them by SpeakerMount.ordinal(). The shape table is left null until first use.
   */
  SpeakerKind(SpeakerBlockSpec spec, SpeakerAcoustics acoustics,
              Box floor, Box wall, Box ceiling, SpeakerMount[] allowedMounts,
              boolean supportsTilt, boolean supportsMirror, Aim aim,
              Supplier<SpeakerFinish> defaultFinish, ItemPose itemPose, int placementFacings,
              ChannelMode... modes) {
    this.spec = spec;
    this.acoustics = acoustics;
    this.allowedMounts = allowedMounts;
    this.supportsTilt = supportsTilt;
    this.supportsMirror = supportsMirror;
    this.aim = aim;
    this.defaultFinish = defaultFinish;
    this.itemPose = itemPose;
    this.placementFacings = placementFacings;
    this.modes = modes;
    this.boxes = new Box[] { floor, wall, ceiling };
  }

  /**
   * The whole table {@link #shape(int, SpeakerMount, int)} reads: indexed by rotation, then
   * {@code part * 3 + mount}. Built on first use with double-checked locking.
   */
  private VoxelShape[][] shapes() {
    // Reading the volatile field once into a local avoids a second volatile read on the fast path.
    VoxelShape[][] built = shapes;
    if (built == null) {
      synchronized (this) {
        built = shapes;
        // The second check stops two threads that both saw null from building the table twice.
        if (built == null) {
          // Each row holds 3 columns per block of height: TOWER, with y1 30, gets 6, and a
          // one-block kind gets 3.
          built = new VoxelShape[16][3 * heightBlocks()];
          for (int rot = 0; rot < 16; rot++) {
            for (int m = 0; m < 3; m++) {
              for (int part = 0; part < heightBlocks(); part++) {
                // Column part * 3 + m: TOWER's ceiling box for its upper block lands in column 1 *
                // 3 + 2 = 5.
                built[rot][part * 3 + m] = rotatedShape(boxes[m], rot, part);
              }
            }
          }
          // The table is published only after it is fully filled, and the volatile write lets
          // other threads see the complete array.
          shapes = built;
        }
      }
    }
    return built;
  }

  /** The floor shape of the lowest block, unrotated. */
  public VoxelShape shape() { return shapes()[0][0]; }

  /** The shape of the lowest block at the given rotation and mount. */
  public VoxelShape shape(int rotation, SpeakerMount mount) { return shape(rotation, mount, 0); }

  /**
   * The shape for a part of a cabinet.
   *
   * <p>{@code part} is the block's offset measured up the cabinet, so the upper block of a
   * tower carries part 1 and holds only the slice of the same cabinet above the joint. Every
   * single-block speaker has height 1 and answers only part 0.
   */
  public VoxelShape shape(int rotation, SpeakerMount mount, int part) {
    // Masking with 0xF wraps any rotation into 0 to 15, so 17 reads row 1 and -1 reads row 15.
    return shapes()[rotation & 0xF][shapeIndex(mount, part)];
  }

  private int shapeIndex(SpeakerMount mount, int part) {
    // A null or disallowed mount falls back to the first allowed one; PARTY_BOX asked for WALL
    // uses FLOOR.
    int m = mount != null && allowsMount(mount)
        ? mount.ordinal() : defaultMount().ordinal();
    // Out-of-range parts are clamped: on TOWER, part 5 reads part 1 and part -2 reads part 0. A
    // one-block kind always reads part 0.
    return Math.max(0, Math.min(heightBlocks() - 1, part)) * 3 + m;
  }

  public SpeakerBlockSpec spec() { return spec; }

  /** The registry id from the block spec. */
  public String id() { return spec.id(); }

  /**
   * The joining behaviour set by the spec, for example by joins(...) on SOUNDBAR and LINE_ARRAY.
   */
  public SpeakerRun run() { return spec.run(); }

  /** The kinds a tab lists, in declaration order. */
  public static List<SpeakerKind> inTabGroup(TabGroup group) {
    // The list is built from values(), so it keeps declaration order; List.copyOf returns an
    // unmodifiable list, which is empty when no kind matches.
    List<SpeakerKind> out = new ArrayList<>();
    for (SpeakerKind kind : values()) {
      if (kind.spec.tabGroup() == group) out.add(kind);
    }
    return List.copyOf(out);
  }

  public SpeakerAcoustics acoustics() { return acoustics; }

  /**
   * Decided by the acoustics, not by the mount or channel modes.
   */
  public boolean isSubwoofer() { return acoustics.isSubwoofer(); }

  /** Whether this kind can be placed with the given mount. */
  public boolean allowsMount(SpeakerMount mount) {
    // A linear scan, which is fine for at most three mounts.
    for (SpeakerMount m : allowedMounts) if (m == mount) return true;
    return false;
  }

  /** The first mount the speaker allows. */
  public SpeakerMount defaultMount() { return allowedMounts[0]; }

  /** A defensive copy - callers must not widen what the speaker allows. */
  public SpeakerMount[] allowedMounts() { return allowedMounts.clone(); }

  /** The authored pitch for a mount; an unset or disallowed mount uses the default mount. */
  public float basePitch(SpeakerMount site) {
    // STAGE_MONITOR on a wall gives -15. HERITAGE_MONITOR asked for WALL falls back to FLOOR and
    // gives 7.
    return aim.base(site != null && allowsMount(site) ? site : defaultMount());
  }

  /** The largest user pitch, in degrees away from the authored orientation. */
  public float maxUserPitch() {
    return aim.maxUser();
  }

  /** The pitch increment: 22.5 degrees when it divides the maximum evenly, otherwise 7.5. */
  public float pitchStep() {
    float max = aim.maxUser();
    // FLAT and most aims use 90, and 90 % 22.5 is 0, giving 22.5. IN_CEILING uses 15, and 15 %
    // 22.5 is 15, so it steps by 7.5, two steps to the maximum.
    return max % 22.5f == 0.0f ? 22.5f : 7.5f;
  }

  /** The mount a click on this face implies, or the default mount if that one is not allowed. */
  public SpeakerMount mountForFace(Direction clicked) {
    // Clicking the top face places the speaker on a floor, clicking the bottom face hangs it from
    // a ceiling, and any side face is a wall.
    SpeakerMount wanted = switch (clicked) {
      case UP -> SpeakerMount.FLOOR;
      case DOWN -> SpeakerMount.CEILING;
      default -> SpeakerMount.WALL;
    };
    // A floor-only kind clicked on a side face still gets FLOOR rather than a disallowed mount.
    return allowsMount(wanted) ? wanted : defaultMount();
  }

  public int runGroupSize() {
    // Greater than one marks a joined kind; drawsBeyondBlock relies on this.
    return spec.run().size();
  }

  /** How many blocks tall the floor box is, at least one. */
  public int heightBlocks() {
    // Uses the floor box only: TOWER's y1 of 30 gives ceil(1.875) = 2, and MAIN's 14.5 gives 1. A
    // y1 of 0 still yields 1.
    return Math.max(1, (int) Math.ceil(boxes[0].y1() / 16.0));
  }

  /** The gap between the block's face and the cabinet on the firing side, in blocks. */
  double frontGapBlocks(SpeakerMount site, Direction firing) {
    int m = site != null && allowsMount(site)
        ? site.ordinal() : defaultMount().ordinal();
    // Reads the unrotated box, with the same mount fallback as shapeIndex.
    Box b = boxes[m];
    // UP measures from the top of the whole cabinet, not of one block. TOWER firing UP gives 2 *
    // 16 - 30 = 2 pixels, which is 0.125 blocks. Every side direction reads z0: MAIN's floor box
    // gives 3.6 / 16 = 0.225.
    double px = switch (firing) {
      case DOWN -> b.y0();
      case UP -> heightBlocks() * 16.0 - b.y1();
      default -> b.z0();
    };
    // A negative pixel gap is clamped to 0 before being converted to blocks.
    return Math.max(0.0, px) / 16.0;
  }

  /** True when the model draws past its block: a joined run, or a cabinet taller than one block. */
  public boolean drawsBeyondBlock() {
    // TOWER and HORN_SUBWOOFER pass through their height. SOUNDBAR and LINE_ARRAY pass through
    // their run size.
    return runGroupSize() > 1 || boxes[0].y1() > 16.0;
  }

  public boolean movesBehindGrille() {
    return spec.movesBehindGrille();
  }

  /** A fresh default finish for a new speaker. */
  public SpeakerFinish defaultFinish() { return defaultFinish.get(); }

  /** How this model is posed as an item; see {@link ItemPose}. */
  public ItemPose itemPose() { return itemPose; }

  /** How many facings placement chooses between. */
  public int placementFacings() { return placementFacings; }

  public boolean supportsTilt() { return supportsTilt; }

  public boolean supportsMirror() { return supportsMirror; }

  /** The translation key of this kind's profile text. */
  public String profileKey() {
    // Locale.ROOT keeps the lowercasing independent of the default locale, so STAGE_MONITOR always
    // yields "gui.soundstage.speaker.profile.stage_monitor".
    return "gui.soundstage.speaker.profile." + name().toLowerCase(Locale.ROOT);
  }

  /** A copy of the channel modes this kind offers. */
  public ChannelMode[] validModes() { return modes.clone(); }

  /**
   * The shape for one block-high part of a box: the slice within that block, turned by
   * {@code rotation * 22.5} degrees about the block centre, as its bounding box clamped to
   * the block.
   */
  private static VoxelShape rotatedShape(Box b, int rotation, int part) {
    // Shifting by 16 per part cuts out the slice for that block. TOWER part 1 gets bottom max(0,
    // -16) = 0 and top min(16, 30 - 16) = 14.
    double bottom = Math.max(0.0, b.y0() - 16.0 * part);
    double top = Math.min(16.0, b.y1() - 16.0 * part);
    // A part that lies wholly above the box, such as part 1 of a one-block box, is empty.
    if (top <= bottom) return Shapes.empty();
    // A full block is the same at every rotation, so the trig is skipped.
    if (part == 0 && b.isFullBlock()) return Shapes.block();
    double rad = Math.toRadians(rotation * 22.5);
    double cos = Math.cos(rad);
    double sin = Math.sin(rad);

    // The horizontal footprint (x, z) turns; y is untouched.
    double[] xs = { b.x0(), b.x1() };
    double[] zs = { b.z0(), b.z1() };
    // The extremes start inverted, so the first corner always replaces them.
    double minX = 16, maxX = 0, minZ = 16, maxZ = 0;
    for (double x : xs) {
      for (double z : zs) {
        double dx = x - 8.0, dz = z - 8.0;
        // Rotates each corner about the block centre (8, 8). MAIN's floor box at rotation 4 (90
        // degrees, cos 0, sin 1) maps corner (2.25, 3.6) to (3.6, 13.75) and corner (13.75, 13.8)
        // to (13.8, 2.25). The result spans x 3.6 to 13.8 and z 2.25 to 13.75.
        double rx = b.turns() ? 8.0 + dx * cos + dz * sin : x;
        double rz = b.turns() ? 8.0 - dx * sin + dz * cos : z;
        if (rx < minX) minX = rx;
        if (rx > maxX) maxX = rx;
        if (rz < minZ) minZ = rz;
        if (rz > maxZ) maxZ = rz;
      }
    }
    // At diagonal rotations such as 2 (45 degrees), the bounding box of a wide cabinet can reach
    // past 0 or 16; clamping keeps the shape inside its own block.
    minX = clampCoord(minX); maxX = clampCoord(maxX);
    minZ = clampCoord(minZ); maxZ = clampCoord(maxZ);
    // A footprint clamped away to nothing falls back to the full width.
    if (maxX <= minX) { minX = 0; maxX = 16; }
    // Without this fallback, Shapes.box would get a zero or negative extent.
    if (maxZ <= minZ) { minZ = 0; maxZ = 16; }
    // Shapes.box takes block units, so every pixel value is divided by 16.
    return Shapes.box(
        minX / 16.0, bottom / 16.0, minZ / 16.0,
        maxX / 16.0, top / 16.0, maxZ / 16.0);
  }

  /**
   * Holds coordinates to the 0 to 16 pixel range of one block.
   */
  private static double clampCoord(double v) {
    return Math.max(0, Math.min(16, v));
  }
}
