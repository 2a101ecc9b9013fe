/*
 * Decides, per display anchor, whether the viewer can physically see a screen's picture, on top of
 * the engine's own visibility result. viewed is the per-frame entry point. It keeps one Sight per
 * anchor in SIGHTS, renewing or pruning entries by draw time, and rejects a viewer behind the
 * face. It then lays out the picture area and, when a check is due, casts rays from the camera to
 * sample points through VoxelRay. All rays in one render frame share a voxel-lookup budget; a
 * display that runs out keeps its ray cursor and resumes later. The map, budget and scratch arrays
 * are static and shared, so calls must not overlap.
 */
package com.callaza.soundstage.client.render;

import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.core.video.DisplaySight;
import com.callaza.soundstage.core.video.VoxelRay;

import dev.calbevel.armalib.render.Cameras;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * Physical visibility for displays.
 *
 * <p>Minecraft's own view test decides first; on top of it each display
 * shoots voxel rays from the camera to points on its picture and counts as
 * unseen when every ray is blocked by an opaque block.
 */
public final class ScreenSights {

    /**
     * A Sight not drawn for longer than this is replaced on its next viewed call, carrying over
     * only its picture size, so its verdict and ray cursor are discarded.
     */
    private static final long FRESH_NANOS = 1_000_000_000L;
    private static final long FORGET_NANOS = 10_000_000_000L;
    private static final long PRUNE_NANOS = 1_000_000_000L;

    private static final double TARGET_NUDGE = 0.01;

    /** Voxel lookups per render frame, shared by every display drawn in it. */
    static final int CELLS_PER_FRAME = 4096;

    private static final Map<BlockPos, Sight> SIGHTS = new HashMap<>();
    private static long prunedNanos;
    private static long budgetFrame = Long.MIN_VALUE;
    /**
     * Decremented on every OCCLUDERS call. The budget is checked only between rays, so a ray begun
     * with little budget left can drive this below zero.
     */
    private static int cellsLeft;

    /**
     * Scratch buffers overwritten on every call: POINTS holds ray points as across/up pairs, AREA
     * the picture rectangle as left, bottom, width and height in cells, and PLANE the plane
     * origin.
     */
    private static final double[] POINTS = new double[50];
    private static final double[] AREA = new double[4];
    private static final double[] PLANE = new double[3];
    private static final BlockPos.MutableBlockPos CELL = new BlockPos.MutableBlockPos();

    /**
     * Returns true when a crossed voxel stops the ray; with no level loaded every cell counts as
     * open, yet still costs a lookup.
     */
    private static final VoxelRay.Cells OCCLUDERS = (x, y, z) -> {
        cellsLeft--;
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) {
            return false;
        }
        CELL.set(x, y, z);
        return hides(level.getBlockState(CELL), level, CELL);
    };

    private ScreenSights() {
    }

    /** One display's sight of the viewer. */
    private static final class Sight {
        final DisplaySight sight = new DisplaySight();
        long drawnNanos;
        int pictureWidth = 16;
        int pictureHeight = 9;
        /** Carry-over cursor: rays already judged on a frame that ran out of {@link #CELLS_PER_FRAME}, so the next frame resumes here instead of re-judging them. */
        int nextRay;
    }

    /**
     * The origin of the display's picture plane in world coordinates: the
     * face set back from the block centre, shifted to the layout's start
     * column and row.
     */
    static void plane(BlockPos pos, Direction facing, DisplayLayout layout, double[] out) {
        // Example: anchor (0, 64, 0) facing north, startCol 0, startRow 0. Right is west, so x =
        // 0.5 + 0.5 = 1.0, z = 0.5 + 0.4375 = 0.9375 and y = 64. The origin sits behind the block
        // centre, on the edge opposite right, and only horizontal steps are used.
        Direction right = facing.getCounterClockWise();
        double face = -0.4375;
        out[0] = pos.getX() + 0.5 + facing.getStepX() * face
                - right.getStepX() * (layout.startCol() + 0.5);
        out[1] = pos.getY() - layout.startRow();
        out[2] = pos.getZ() + 0.5 + facing.getStepZ() * face
                - right.getStepZ() * (layout.startCol() + 0.5);
    }

    /** The picture size every later {@link #viewed} will sample. */
    static void picture(BlockPos anchor, int width, int height) {
        Sight sight = SIGHTS.get(anchor);
        // Only an existing entry is updated, so a size given before the anchor's first viewed call
        // is dropped; zero or negative sizes are ignored.
        if (sight == null || width <= 0 || height <= 0) {
            return;
        }
        sight.pictureWidth = width;
        sight.pictureHeight = height;
    }

    /**
     * Whether the viewer may see the display's picture: the engine's own test,
     * conjoined with the voxel rays.
     */
    static boolean viewed(BlockPos anchor, BlockPos pos, Direction facing, DisplayLayout layout,
                          boolean inView, boolean fill, double bandCells) {
        long now = System.nanoTime();
        prune(now);

        Sight sight = SIGHTS.get(anchor);
        // A missing or stale entry is rebuilt; copying the old size keeps the next scan from
        // falling back to the 16 by 9 default.
        if (sight == null || now - sight.drawnNanos > FRESH_NANOS) {
            Sight fresh = new Sight();
            if (sight != null) {
                fresh.pictureWidth = sight.pictureWidth;
                fresh.pictureHeight = sight.pictureHeight;
            }
            sight = fresh;
            SIGHTS.put(anchor, sight);
        }
        sight.drawnNanos = now;

        Camera camera = Cameras.main();
        if (camera == null) {
            return inView;
        }
        Vec3 eye = Cameras.position(camera);
        ScreenSights.plane(pos, facing, layout, PLANE);
        // The viewer must be strictly in front of the face.
        boolean front = (eye.x - PLANE[0]) * facing.getStepX()
                + (eye.z - PLANE[2]) * facing.getStepZ() > 0.0;

        if (inView && front) {
            DisplayLayout.pictureArea(sight.pictureWidth, sight.pictureHeight,
                    layout.widthCells(), layout.heightCells(), fill, bandCells, AREA);
            clipToDisplay(layout, bandCells);
            Direction right = facing.getCounterClockWise();

            // When no check is due, the stored verdict is returned and any half-done scan is
            // abandoned by resetting the cursor.
            if (sight.sight.checkDue(true, now)) {
                sendRays(sight, eye, right, facing, now);
            } else {
                sight.nextRay = 0;
            }
            return sight.sight.viewed();
        }
        sight.sight.checkDue(false, now);
        sight.nextRay = 0;
        return false;
    }

    /**
     * A block that stops the viewer's sight: solid-rendering blocks only,
     * never a screen.
     */
    static boolean hides(BlockState state, BlockGetter level, BlockPos pos) {
        if (state.getBlock() instanceof ScreenBlock) {
            // Screens never hide each other.
            return false;
        }
        return state.isSolidRender();
    }

    public static void clear() {
        SIGHTS.clear();
    }

    /** Clips the picture area to the display, keeping it above the band. */
    private static void clipToDisplay(DisplayLayout layout, double bandCells) {
        // Example: AREA left -0.5 and width 5 on a 4-wide display gives left 0 and width min(4,
        // 4.5) - 0 = 4. A bottom of 0.5 with band 1 is raised to 1, so the height loses the part
        // under the band.
        double left = Math.max(0.0, AREA[0]);
        double bottom = Math.max(bandCells, AREA[1]);
        AREA[2] = Math.min(layout.widthCells(), AREA[0] + AREA[2]) - left;
        AREA[3] = Math.min(layout.heightCells(), AREA[1] + AREA[3]) - bottom;
        AREA[0] = left;
        AREA[1] = bottom;
    }

    /** Spends this frame's share of {@link #CELLS_PER_FRAME} on the display's rays, resuming at its cursor. */
    private static void sendRays(Sight sight, Vec3 eye, Direction right, Direction facing, long now) {
        // One budget per render frame no matter how many screens are drawn in it.
        long frame = ClientAudioReceiver.renderFrame();
        if (frame != budgetFrame) {
            budgetFrame = frame;
            cellsLeft = CELLS_PER_FRAME;
        }
        int count = DisplaySight.rayPoints(AREA[2], AREA[3], POINTS);
        while (sight.nextRay < count) {
            // Checked only before a ray, so a ray already started is never cut short by the
            // budget.
            if (cellsLeft <= 0) {
                // Out of budget: no verdict now, the remaining rays are tried on a later frame.
                return;
            }
            int i = sight.nextRay;
            double across = AREA[0] + POINTS[2 * i];
            double x = PLANE[0] + right.getStepX() * across + facing.getStepX() * TARGET_NUDGE;
            double y = PLANE[1] + AREA[1] + POINTS[2 * i + 1];
            double z = PLANE[2] + right.getStepZ() * across + facing.getStepZ() * TARGET_NUDGE;
            if (!VoxelRay.blocked(eye.x, eye.y, eye.z, x, y, z, OCCLUDERS)) {
                // One open ray is enough for the picture to be seen.
                sight.nextRay = 0;
                sight.sight.checked(false, now);
                return;
            }
            sight.nextRay++;
        }
        // Every ray was blocked: checked(true) records that, and the next scan starts again from
        // the first ray.
        sight.nextRay = 0;
        sight.sight.checked(true, now);
    }

    private static void prune(long now) {
        if (now - prunedNanos < PRUNE_NANOS) {
            return;
        }
        prunedNanos = now;
        SIGHTS.values().removeIf(sight -> now - sight.drawnNanos > FORGET_NANOS);
    }
}
