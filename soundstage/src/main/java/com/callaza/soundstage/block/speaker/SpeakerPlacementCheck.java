/*
 * Queues speaker positions on the server and turns each one's surroundings into a packed placement
 * stored on its block entity. schedule, scheduleWithRun and runChanged add targets to PENDING, and
 * flush drains it through check, which runs measure and hands the result and the game time to the
 * block entity. measure gathers every cell the speaker and its run occupy and probes each outward
 * face of them. From those faces it folds the wall planes, the front coverage, the clearance and
 * port blocking into one int through Placement.pack. Any neighbour that cannot be read marks the
 * result dirty so it can be measured again.
 */
package com.callaza.soundstage.block.speaker;

import com.callaza.soundstage.core.acoustics.Aim;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;
import com.callaza.soundstage.core.acoustics.model.KindSpec;
import com.callaza.soundstage.core.acoustics.model.Outlet;
import com.callaza.soundstage.core.acoustics.model.Placement;
import com.callaza.soundstage.network.Coalescer;
import com.callaza.soundstage.network.SpeakerSettingsS2CPacket;
import com.callaza.soundstage.util.WorldAccess;

import dev.calbevel.armalib.platform.block.FaceCoverage;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.CarpetBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.Nullable;

/**
 * Measures the <strong>enclosure</strong> of every speaker: the surface planes its
 * outward faces rest against, how much of its firing face is covered, the clearance
 * weight in front of it and whether one of its ports is blocked.
 *
 * <p>Each surface is classified via {@link FaceCoverage} rather than a binary solid
 * test: a {@code FULL} face acts as a wall, a partial one is measured by area.
 * This class measures geometry only.
 */
public final class SpeakerPlacementCheck {
    public static final int RETRY_TICKS = 20;
    static final int WINDOW_TICKS = 20;

    /** Covered fraction of a port face at or above which the port counts as blocked. */
    private static final double PORT_CHOKE_COVERAGE = 0.5;

    /**
     * Tolerance, 1/64 of a block, within which a box of a neighbouring speaker
     * counts as flush with the shared face.
     */
    private static final double SPEAKER_FLUSH_EPS = 1.0 / 64.0;

    /** Directions searched for a hanging column's members. */
    private static final Direction[] VERTICAL_RUN = {Direction.UP, Direction.DOWN};
    /** Directions searched for a row's members. */
    private static final Direction[] HORIZONTAL_RUN = {
            Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST
    };

    /** A measured enclosure: the packed placement and whether it has to be measured again. */
    public record Result(int packed, boolean dirty) {
    }

    /** A queued location to measure. */
    private record Target(ServerLevel level, BlockPos pos) {
    }

    /**
     * Targets waiting for the next flush; only server levels are ever added, and flush or
     * forgetAll empties it.
     */
    private static final Coalescer<Target> PENDING = new Coalescer<>();

    private SpeakerPlacementCheck() {
    }

    /**
     * A client or null level is ignored, so measuring only ever happens on the server.
     */
    public static void schedule(@Nullable Level level, BlockPos pos) {
        if (level instanceof ServerLevel sl) {
            // Stored as immutable so a mutable position passed in by the caller cannot move the
            // queued target afterwards.
            PENDING.add(new Target(sl, pos.immutable()));
        }
    }

    /** Schedules the block and the same-kind speakers along its run axis on both sides. */
    public static void scheduleWithRun(@Nullable Level level, BlockPos pos, BlockState state) {
        if (level instanceof ServerLevel sl) {
            schedule(sl, pos);
            // A solo block has no group to walk.
            if (state.getBlock() instanceof SpeakerBlock s && s.kind().runGroupSize() > 1) {
                SpeakerKind kind = s.kind();
                // A row whose rotation is not one of the four cardinal values yields null, and
                // then only the block itself is queued.
                Direction ray = kind.run().next(state.getValue(AbstractSpeakerBlock.ROTATION));
                if (ray == null) {
                    return;
                }
                // Both directions are walked because pos may sit anywhere inside the run, not only
                // at one end.
                scheduleAlong(sl, pos, kind, ray);
                scheduleAlong(sl, pos, kind, ray.getOpposite());
            }
        }
    }

    /**
     * Forgets the cached run of the speaker and of the same-kind speakers lined up
     * with it along the run directions, and schedules those neighbours for measuring.
     */
    public static void runChanged(SpeakerBlockEntity speaker) {
        if (speaker.getLevel() instanceof ServerLevel sl) {
            SpeakerKind kind = speaker.kind();
            if (kind.runGroupSize() <= 1) {
                return;
            }
            speaker.forgetRun();
            // The rotation is not read here, so rows are searched along all four horizontals and
            // columns up and down; this also reaches neighbours on an axis the current rotation no
            // longer selects.
            Direction[] run = kind.run().hangs() ? VERTICAL_RUN : HORIZONTAL_RUN;
            BlockPos origin = speaker.getBlockPos();
            for (Direction ray : run) {
                // Each direction stops at the first position without a same-kind speaker entity,
                // and never goes beyond 64 blocks; the speaker itself is only forgotten here, not
                // scheduled.
                for (int k = 1; k <= BlockRun.SCAN_LIMIT; k++) {
                    BlockPos at = origin.relative(ray, k);
                    if (!(WorldAccess.existingBlockEntity(sl, at) instanceof SpeakerBlockEntity s)
                            || s.kind() != kind) {
                        break;
                    }
                    s.forgetRun();
                    schedule(sl, at);
                }
            }
        }
    }

    public static void flush() {
        for (Target t : PENDING.drain()) {
            check(t.level(), t.pos());
        }
    }

    public static void forgetAll() {
        PENDING.clear();
    }

    public static void check(ServerLevel level, BlockPos pos) {
        // A missing, non-speaker or removed block entity is skipped silently, since the block may
        // have changed after it was queued.
        if (!(WorldAccess.existingBlockEntity(level, pos) instanceof SpeakerBlockEntity speaker)
                || speaker.isRemoved()) {
            return;
        }
        Result result = measure(level, speaker);
        speaker.applyMeasuredPlacement(result.packed(), result.dirty(), level.getGameTime());
    }

    /**
     * Measures the speaker's enclosure at the block entity's aim: the surface planes
     * it rests against, the covered share of its firing face, the clearance weight
     * and whether a port is blocked. The result is dirty when a neighbour could not
     * be read.
     */
    public static Result measure(ServerLevel level, SpeakerBlockEntity speaker) {
        BlockState state = speaker.getBlockState();
        if (!(state.getBlock() instanceof SpeakerBlock s)) {
            // A block that is no longer a SpeakerBlock gets an empty placement that is not dirty,
            // so it is not retried.
            return new Result(0, false);
        }
        SpeakerKind kind = s.kind();
        AcousticsData data = AcousticsData.defaults();
        KindSpec spec = data.kinds().of(kind.acoustics());
        SpeakerMount mount = AbstractSpeakerBlock.mountOf(state);
        boolean mirrored = speaker.isMirrored();
        // A one-element array lets occupiedBlocks, including its lambda, and the face loop below
        // all set the same dirty flag.
        boolean[] cells = new boolean[1];
        List<BlockPos> occupied = occupiedBlocks(level, speaker.getBlockPos(), state, kind, cells);
        SpeakerSettingsS2CPacket.Placement aim = SpeakerPlacement.of(speaker);
        Direction firing = nearestDirection(
                Aim.dirX(aim.yawStep(), aim.pitchStep()),
                Aim.dirY(aim.pitchStep()),
                Aim.dirZ(aim.yawStep(), aim.pitchStep()));
        // Only used by localFace, to decide which side counts as up when the speaker fires
        // straight up or down.
        Direction horizontal = nearestHorizontal(aim.yawStep());

        int planes = 0;
        double frontCoverageSum = 0.0;
        int frontFaceCount = 0;
        boolean portBlocked = false;
        for (int i = 0, n = occupied.size(); i < n; i++) {
            BlockPos cell = occupied.get(i);
            for (Direction face : Direction.values()) {
                BlockPos neighbourPos = cell.relative(face);
                // With a single cell there is no interior, so the list scan is skipped.
                if (n > 1 && occupied.contains(neighbourPos)) {
                    continue; // the stack's own interior, not a plane it radiates into
                }
                boolean firingBand = face == firing;
                if (firingBand) {
                    // A firing face is counted even when the checks below skip it, so it lowers
                    // the averaged coverage; two front faces where one is fully covered and one
                    // lies above the build height average to 0.5.
                    frontFaceCount++;
                }
                // Nothing outside the build height bounds the speaker.
                if (level.isOutsideBuildHeight(neighbourPos)) {
                    continue;
                }
                // An unloaded neighbour is treated as unknown, not as air, so the result is marked
                // dirty instead of underestimating the enclosure.
                if (!chunkLoaded(level, neighbourPos)) {
                    cells[0] = true;
                    continue;
                }
                FaceCoverage coverage = FaceCoverage.of(level, cell, face);
                if (coverage == FaceCoverage.UNKNOWN) {
                    cells[0] = true;
                    continue;
                }
                BlockState neighbour = level.getBlockState(neighbourPos);
                if (isExcluded(neighbour)) {
                    continue;
                }
                boolean otherSpeaker = isSpeaker(neighbour);
                if (coverage == FaceCoverage.FULL && !otherSpeaker) {
                    // Only a full face of a non-speaker block becomes a wall plane; a neighbouring
                    // speaker can still cover the front and block a port below.
                    planes = Placement.combinePlanes(planes, planeOf(face).bit());
                }
                // Covered area of this face; -1 until computed, so it is computed at most once.
                double area = -1.0;
                if (firingBand) {
                    if (coverage == FaceCoverage.FULL) {
                        area = 1.0;
                    } else if (coverage != FaceCoverage.NONE) {
                        area = faceArea(neighbour.getCollisionShape(level, neighbourPos), face.getOpposite());
                    } else if (otherSpeaker) {
                        // A neighbouring speaker covers only with the boxes flush against the shared face.
                        area = speakerFaceArea(neighbour.getCollisionShape(level, neighbourPos), face.getOpposite());
                    }
                    if (area > 0) {
                        frontCoverageSum += area;
                    }
                }
                // A port on this face is blocked by a full face, or by a partial face or a
                // neighbouring speaker covering at least PORT_CHOKE_COVERAGE of it.
                if (!portBlocked && spec.ports && spec.chokesOn(localFace(face, firing, horizontal), mirrored)) {
                    if (coverage == FaceCoverage.FULL) {
                        portBlocked = true;
                    } else if (coverage == FaceCoverage.PARTIAL) {
                        // On the firing face the area is already known; on any other face it is
                        // still -1 and is computed here.
                        if (area < 0) {
                            area = faceArea(neighbour.getCollisionShape(level, neighbourPos), face.getOpposite());
                        }
                        if (area >= PORT_CHOKE_COVERAGE) {
                            portBlocked = true;
                        }
                    } else if (otherSpeaker && speakerCoversFace(neighbour.getCollisionShape(level, neighbourPos),
                            face.getOpposite())) {
                        portBlocked = true;
                    }
                }
            }
        }

        // Drop the niche sides relative to the firing plane, then the firing plane itself.
        Placement.Plane firingPlane = planeOf(firing);
        planes = Placement.withoutNicheSides(planes, firingPlane);
        planes = Placement.excludeFiring(planes, firingPlane);

        // Coverage is the mean over front faces: a two-cell stack firing north with one fully
        // covered and one half covered front face gives (1.0 + 0.5) / 2 = 0.75.
        double coverage = frontFaceCount > 0 ? frontCoverageSum / frontFaceCount : 0.0;
        // With nothing in front the clearance weight is zero; otherwise it comes from the gap the
        // kind has in front for this mount and firing side.
        double clearance = coverage <= 0 ? 0.0
                : data.placement().clearanceWeight(kind.frontGapBlocks(mount, firing));
        int packed = Placement.pack(planes, coverage, clearance, portBlocked);
        return new Result(packed, cells[0]);
    }

    /**
     * Blocks that leave a speaker's placement untouched: leaves, carpets and
     * liquids never count as a boundary.
     */
    public static boolean isExcluded(BlockState neighbour) {
        // Both the tags and the block classes are tested, so a block matching either one is
        // excluded.
        return neighbour.is(BlockTags.LEAVES) || neighbour.getBlock() instanceof LeavesBlock
                || neighbour.is(BlockTags.WOOL_CARPETS) || neighbour.getBlock() instanceof CarpetBlock
                || neighbour.getBlock() instanceof LiquidBlock;
    }

    /** Whether {@code state} is one of the speaker kinds. */
    public static boolean isSpeaker(BlockState state) {
        return state.getBlock() instanceof AbstractSpeakerBlock;
    }

    /**
     * The fraction of {@code face}'s 1&times;1 span covered by {@code shape},
     * clamped to [0, 1] so a shape that pokes outside the cell still reads as
     * covered rather than over-full.
     */
    public static double faceArea(VoxelShape shape, Direction face) {
        // getFaceShape gives the part of the shape lying on that face of the cell, so only boxes
        // touching the face are summed.
        VoxelShape slice = shape.getFaceShape(face);
        if (slice.isEmpty()) {
            return 0.0;
        }
        double[] area = {0.0};
        Direction.Axis axis = face.getAxis();
        // Each box adds its extent across the two axes other than the face's axis; a bottom slab
        // seen from the north adds 1.0 × 0.5 = 0.5.
        slice.forAllBoxes((x0, y0, z0, x1, y1, z1) -> area[0] += switch (axis) {
            case X -> (y1 - y0) * (z1 - z0);
            case Y -> (x1 - x0) * (z1 - z0);
            case Z -> (x1 - x0) * (y1 - y0);
        });
        return Math.min(1.0, Math.max(0.0, area[0]));
    }

    /** Speakers block a port at the same threshold as any other body. */
    private static boolean speakerCoversFace(VoxelShape shape, Direction face) {
        return speakerFaceArea(shape, face) >= PORT_CHOKE_COVERAGE;
    }

    /**
     * The area of {@code shape}'s boxes that reach within {@link #SPEAKER_FLUSH_EPS}
     * of {@code face}, capped at 1.
     */
    private static double speakerFaceArea(VoxelShape shape, Direction face) {
        // Unlike faceArea, this looks at every box of the whole shape and keeps those whose edge
        // lies within the flush tolerance of the face.
        if (shape.isEmpty()) {
            return 0.0;
        }
        double[] area = {0.0};
        Direction.Axis axis = face.getAxis();
        boolean positive = face.getAxisDirection() == Direction.AxisDirection.POSITIVE;
        // On the negative X face, a box starting at x0 = 0.01 counts, since 0.01 ≤ 1/64 ≈ 0.0156,
        // while one starting at x0 = 0.1 does not.
        shape.forAllBoxes((x0, y0, z0, x1, y1, z1) -> {
            boolean flush = switch (axis) {
                case X -> positive ? x1 >= 1.0 - SPEAKER_FLUSH_EPS : x0 <= SPEAKER_FLUSH_EPS;
                case Y -> positive ? y1 >= 1.0 - SPEAKER_FLUSH_EPS : y0 <= SPEAKER_FLUSH_EPS;
                case Z -> positive ? z1 >= 1.0 - SPEAKER_FLUSH_EPS : z0 <= SPEAKER_FLUSH_EPS;
            };
            if (!flush) {
                return;
            }
            area[0] += switch (axis) {
                case X -> (y1 - y0) * (z1 - z0);
                case Y -> (x1 - x0) * (z1 - z0);
                case Z -> (x1 - x0) * (y1 - y0);
            };
        });
        return Math.min(1.0, area[0]);
    }

    /**
     * The cells the speaker occupies: the column of every member of its run, or its
     * own column when it has no run, leaving out cells outside the build height.
     * Sets {@code cells[0]} when a run member lies in an unloaded chunk.
     */
    private static List<BlockPos> occupiedBlocks(ServerLevel level, BlockPos root, BlockState state,
            SpeakerKind kind, boolean[] cells) {
        // Every run member adds a column of heightBlocks cells, so a two-high kind in a run of
        // three gives up to six cells.
        int height = kind.heightBlocks();
        List<BlockPos> occupied = new ArrayList<>(Math.max(height, kind.runGroupSize()));
        if (kind.runGroupSize() > 1) {
            Direction ray = kind.run().next(state.getValue(AbstractSpeakerBlock.ROTATION));
            if (ray != null) {
                var place = BlockRun.locate(k -> {
                    BlockPos at = root.relative(ray, k);
                    // The build height and unloaded chunks end the run; an unloaded chunk
                    // also marks the measurement dirty.
                    if (level.isOutsideBuildHeight(at)) {
                        return false;
                    }
                    if (!chunkLoaded(level, at)) {
                        cells[0] = true;
                        return false;
                    }
                    return SpeakerRuns.matches(state, level.getBlockState(at), kind);
                }, kind.runGroupSize());
                // place.index() is used as root's offset from the run's first member along ray, so
                // stepping back by it reaches that first member.
                BlockPos first = root.relative(ray, -place.index());
                for (int i = 0; i < place.length(); i++) {
                    // Columns are added from the first member onward for place.length() members,
                    // covering the whole run and not only the part past root.
                    addColumn(level, occupied, first.relative(ray, i), height);
                }
                return occupied;
            }
        }
        // Reached for kinds without runs and for rows whose rotation gives no run direction.
        addColumn(level, occupied, root, height);
        return occupied;
    }

    /**
     * Adds base and the cells above it up to height, skipping those above the build height, so a
     * tall speaker near the top yields fewer cells.
     */
    private static void addColumn(ServerLevel level, List<BlockPos> out, BlockPos base, int height) {
        for (int dy = 0; dy < height; dy++) {
            BlockPos cell = dy == 0 ? base : base.above(dy);
            if (!level.isOutsideBuildHeight(cell)) {
                out.add(cell);
            }
        }
    }

    /** Queues the speakers in one direction from root, out to the first gap or other kind. */
    private static void scheduleAlong(ServerLevel level, BlockPos root, SpeakerKind kind, Direction dir) {
        // Stops at the first gap or other kind, and never goes beyond 64 blocks; the speaker at
        // root is not scheduled here.
        for (int k = 1; k <= BlockRun.SCAN_LIMIT; k++) {
            BlockPos at = root.relative(dir, k);
            if (!(WorldAccess.existingBlockEntity(level, at) instanceof SpeakerBlockEntity s)
                    || s.kind() != kind) {
                return;
            }
            schedule(level, at);
        }
    }

    /**
     * getChunkNow returns only an already loaded chunk, so this test never loads one.
     */
    private static boolean chunkLoaded(ServerLevel level, BlockPos pos) {
        return level.getChunkSource().getChunkNow(
                SectionPos.blockToSectionCoord(pos.getX()),
                SectionPos.blockToSectionCoord(pos.getZ())) != null;
    }

    /**
     * The axis direction nearest to a direction vector. Ties go to the vertical
     * axis first, then to Z over X; a zero component reads as positive.
     */
    static Direction nearestDirection(float x, float y, float z) {
        float ax = Math.abs(x);
        float ay = Math.abs(y);
        float az = Math.abs(z);
        // Vertical wins ties: (0.6, 0.6, 0.2) gives UP.
        if (ay >= ax && ay >= az) {
            return y >= 0 ? Direction.UP : Direction.DOWN;
        }
        // A tie between X and Z fails the strict test and falls through to Z: (0.5, 0.1, 0.5)
        // gives SOUTH.
        if (ax > az) {
            return x >= 0 ? Direction.EAST : Direction.WEST;
        }
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }

    /** The cardinal nearest to a yaw step, at 64 steps per quarter turn. */
    static Direction nearestHorizontal(int yawStep) {
        // Adding 32, half a quarter turn, rounds to the nearest cardinal: step 100 gives 132 >> 6
        // = 2, SOUTH; step -40 gives -8 >> 6 = -1, and & 3 gives 3, EAST.
        return switch (((yawStep + 32) >> 6) & 3) {
            case 0 -> Direction.NORTH;
            case 1 -> Direction.WEST;
            case 2 -> Direction.SOUTH;
            default -> Direction.EAST;
        };
    }

    /**
     * The body-relative face a world side maps to: the firing direction is the
     * front, and for vertical firing {@code horizontal} fixes which side is up.
     */
    static Outlet.Face localFace(Direction neighbour, Direction firing, Direction horizontal) {
        // For firing NORTH, WEST is counter-clockwise and maps to LEFT, EAST maps to RIGHT, and UP
        // and DOWN keep their own names.
        if (firing.getAxis().isHorizontal()) {
            if (neighbour == firing) {
                return Outlet.Face.FRONT;
            }
            if (neighbour == firing.getOpposite()) {
                return Outlet.Face.BACK;
            }
            if (neighbour == firing.getCounterClockWise()) {
                return Outlet.Face.LEFT;
            }
            if (neighbour == firing.getClockWise()) {
                return Outlet.Face.RIGHT;
            }
            return neighbour == Direction.DOWN ? Outlet.Face.DOWN : Outlet.Face.UP;
        }
        // Firing down, the side facing horizontal reads as the body's top and its opposite as the
        // bottom.
        if (firing == Direction.DOWN) {
            if (neighbour == Direction.DOWN) {
                return Outlet.Face.FRONT;
            }
            if (neighbour == Direction.UP) {
                return Outlet.Face.BACK;
            }
            if (neighbour == horizontal) {
                return Outlet.Face.UP;
            }
            if (neighbour == horizontal.getOpposite()) {
                return Outlet.Face.DOWN;
            }
            return neighbour == horizontal.getCounterClockWise() ? Outlet.Face.LEFT : Outlet.Face.RIGHT;
        }
        // Firing up, the mapping flips: the side facing horizontal reads as the body's bottom.
        if (neighbour == Direction.UP) {
            return Outlet.Face.FRONT;
        }
        if (neighbour == Direction.DOWN) {
            return Outlet.Face.BACK;
        }
        if (neighbour == horizontal) {
            return Outlet.Face.DOWN;
        }
        if (neighbour == horizontal.getOpposite()) {
            return Outlet.Face.UP;
        }
        return neighbour == horizontal.getCounterClockWise() ? Outlet.Face.LEFT : Outlet.Face.RIGHT;
    }

    /**
     * A one-to-one mapping from a world side to the plane of the same name.
     */
    static Placement.Plane planeOf(Direction face) {
        return switch (face) {
            case DOWN -> Placement.Plane.DOWN;
            case UP -> Placement.Plane.UP;
            case NORTH -> Placement.Plane.NORTH;
            case SOUTH -> Placement.Plane.SOUTH;
            case WEST -> Placement.Plane.WEST;
            case EAST -> Placement.Plane.EAST;
        };
    }
}
