/*
 * Tracks which painted screen page the player's crosshair rests on and turns the use key into
 * presses, drags and clicks on that page. Each painted screen registers itself every frame through
 * shown(). track() raycasts from the camera, maps the hit onto the page's own coordinates, and
 * sends leave and move events. press() starts a press only on a button or a scrollable area that
 * has a clear line of sight. frame() must then run every frame to follow the pointer, turn a long
 * enough move into a scroll, and finish the click when the use key is let go. forget() must be
 * called for any page taken off air, so no static field keeps pointing at it.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.hive365.client.StationScreenPage;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Drives on-screen page controls from the player's crosshair.
 */
public final class ScreenTouch {

    /** Pick distance, in blocks. */
    public static final double RANGE = 24.0;

    /** Offset of the displayed face from the block centre, along the facing. */
    private static final double PLANE = -7.0 / 16.0;

    /** A screen painted more recently than this still receives input. */
    private static final long SHOWN_NANOS = 500_000_000L;

    /** Pointer travel, in page pixels, before a press on a scrollable area becomes a drag. */
    private static final float DRAG_START = 10.0F;

    /** A retained page and the last frame its screen painted. */
    private static final class Shown {
        /**
         * Not replaced when the same anchor paints again: shown() overwrites page and seen in
         * place.
         */
        StationScreenPage page;
        /**
         * A System.nanoTime() stamp; track() ignores the entry once it is SHOWN_NANOS or more old.
         */
        long seen;
    }

    /** The screens painted recently, by the block they hang from. */
    private static final Map<BlockPos, Shown> SHOWN = new HashMap<>();

    /**
     * The page under the crosshair. hoverX and hoverY are in page units, which are page pixels
     * divided by page.scale(). hoverX is NaN right after the hovered page changes.
     */
    private static StationScreenPage hovered;
    private static float hoverX;
    private static float hoverY;
    /** The anchor of the screen the crosshair is on. */
    private static BlockPos hoveredAnchor;
    /**
     * The point where the aim ray meets the face plane, in world coordinates. clearView() uses it
     * as the end of its entity sweep.
     */
    private static double aimX;
    private static double aimY;
    private static double aimZ;

    /**
     * Stays set across frames until frame() sees the use key released. pressedButton is null when
     * the press began on a scrollable area rather than on a button.
     */
    private static StationScreenPage pressed;
    private static String pressedButton;
    private static float downX;
    private static float downY;
    /**
     * The last Y already passed to scrollBy; each scroll step sends only the distance moved since
     * then.
     */
    private static float dragY;
    private static boolean dragging;

    private ScreenTouch() {}

    /** A screen painted this frame from {@code page}, {@code anchor} being the block its grid is read at. */
    public static void shown(BlockPos anchor, StationScreenPage page) {
        // get() matches by equals, so a mutable position works for lookups. Only the stored key
        // needs to be immutable().
        Shown s = SHOWN.get(anchor);
        if (s == null) {
            s = new Shown();
            SHOWN.put(anchor.immutable(), s);
        }
        s.page = page;
        s.seen = System.nanoTime();
    }

    /** A page was taken off air; drops every reference to it. */
    public static void forget(StationScreenPage page) {
        // Matches by identity, and removes the page from every anchor it is painted at.
        SHOWN.values().removeIf(s -> s.page == page);
        if (hovered == page) hovered = null;
        if (pressed == page) {
            pressed = null;
            pressedButton = null;
            dragging = false;
        }
    }

    /** Presses down on the card aimed at; false while nothing of ours is there. */
    public static boolean press() {
        // While a press is held, further presses are reported as handled without starting a new
        // one.
        if (pressed != null) {
            return true;
        }
        // Refreshes the hover first, so the decision below uses where the crosshair is now.
        track();
        if (hovered == null) {
            return false;
        }
        String button = hovered.button(hoverX, hoverY);
        // A press on empty page area, neither button nor scrollable, is not taken.
        if (button == null && !hovered.scrollable(hoverX, hoverY)) {
            return false;
        }
        // Nothing may stand between the eye and the card.
        if (!clearView()) {
            return false;
        }
        pressed = hovered;
        pressedButton = button;
        downX = hoverX;
        downY = hoverY;
        // Scroll deltas are measured from the press point at first.
        dragY = hoverY;
        dragging = false;
        if (button != null) {
            // Only a button gets a page press now. A press on a scroll area sends nothing until it
            // becomes a drag.
            pressed.page().press(hoverX, hoverY);
        }
        return true;
    }

    /** Nothing between the eye and the card the raycast picked: no entity, and no block but the hovered screen. */
    private static boolean clearView() {
        Minecraft mc = Minecraft.getInstance();
        Entity camera = mc.getCameraEntity();
        HitResult crosshair = mc.hitResult;
        // Without a camera or a crosshair result, the view counts as blocked.
        if (camera == null || crosshair == null) return false;
        if (crosshair.getType() == HitResult.Type.ENTITY) return false;
        // A block hit passes only if it is a screen block whose anchor is the hovered screen's
        // anchor. Any other block, or a different screen, blocks the view.
        if (crosshair instanceof BlockHitResult block && crosshair.getType() == HitResult.Type.BLOCK) {
            if (!(mc.level.getBlockEntity(block.getBlockPos()) instanceof ScreenBlockEntity screen)) return false;
            DisplayLayout layout = screen.getDisplayLayout();
            Direction facing = screen.getBlockState().getValue(ScreenBlock.FACING);
            return layout != null && ScreenBlockEntity.anchorPosition(block.getBlockPos(), facing,
                    layout).equals(hoveredAnchor);
        }
        // Reached when the crosshair result is neither an entity nor a block. It then searches for
        // pickable, non-spectator entities in a box swept from the eye to the aim point and grown
        // by one block.
        Vec3 eye = camera.getEyePosition(1.0F);
        Vec3 at = new Vec3(aimX, aimY, aimZ);
        AABB swept = camera.getBoundingBox().expandTowards(at.subtract(eye)).inflate(1.0);
        EntityHitResult between = ProjectileUtil.getEntityHitResult(camera, eye, at, swept,
                entity -> !entity.isSpectator() && entity.isPickable(), eye.distanceToSqr(at));
        return between == null;
    }

    /** Forwards motion while held, fires the button once on a press that did not become a drag. */
    public static void frame() {
        track();
        Minecraft mc = Minecraft.getInstance();
        if (pressed == null) {
            return;
        }
        StationScreenPage was = pressed;
        // Pointer motion is forwarded only while the crosshair is still on the pressed page.
        boolean on = hovered == was;
        // Manhattan distance from the press point. Pressed at (100,50), now at (104,57): 4+7=11 >
        // 10, so it becomes a drag, but only if the press point is scrollable.
        if (on && !dragging && Math.abs(hoverY - downY) + Math.abs(hoverX - downX) > DRAG_START
                && was.scrollable(downX, downY)) {
            dragging = true;
            // A button was pressed down; let go of it before scrolling.
            if (pressedButton != null) was.page().leave();
        }
        if (on && dragging && hoverY != dragY) {
            // Sends dragY minus hoverY. The pointer moving from y=50 to y=44 sends 6.
            was.page().scrollBy(downX, downY, 0.0F, dragY - hoverY);
            dragY = hoverY;
        }
        if (mc.options.keyUse.isDown()) {
            return; // the button is still held, the click is still in progress
        }
        String button = pressedButton;
        boolean dragged = dragging;
        // The press state is cleared before the page callbacks below run, so the next press()
        // starts fresh.
        pressed = null;
        pressedButton = null;
        dragging = false;
        if (button != null) {
            // Released where it was pressed, so no other button under the cursor now is touched.
            was.page().release(downX, downY);
        }
        if (on) {
            // Sends the current position again, so the page follows the pointer now that the press
            // has ended.
            was.page().move(hoverX, hoverY);
        } else {
            was.page().leave();
        }
        // A press that turned into a drag never fires its button.
        if (!dragged && button != null) {
            was.pressed(button);
        }
    }

    /**
     * Clears the hover unless every gate passes: a page was shown, a level and player exist, no
     * GUI screen is open, the player is not sneaking, and a camera exists. Otherwise it picks
     * RANGE blocks without fluids.
     */
    private static void track() {
        Minecraft mc = Minecraft.getInstance();
        StationScreenPage at = null;
        float x = 0;
        float y = 0;
        if (!SHOWN.isEmpty() && mc.level != null && mc.player != null
                && Minecraft.getInstance().gui.screen() == null && !mc.player.isShiftKeyDown()
                && mc.getCameraEntity() != null) {
            Entity camera = mc.getCameraEntity();
            HitResult hit = camera.pick(RANGE, 1.0F, false);
            if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK
                    && mc.level.getBlockEntity(block.getBlockPos()) instanceof ScreenBlockEntity screen
                    && screen.getBlockState().getBlock() instanceof ScreenBlock) {
                BlockPos pos = block.getBlockPos();
                Direction facing = screen.getBlockState().getValue(ScreenBlock.FACING);
                DisplayLayout layout = screen.getDisplayLayout();
                // The lookup goes by anchor, so every block of a multi-block screen reaches the
                // same entry. A screen with no layout is ignored.
                Shown s = layout == null ? null
                        : SHOWN.get(ScreenBlockEntity.anchorPosition(pos, facing, layout));
                // Skips a screen not painted within the last half second, or a page with zero
                // width.
                if (s != null && System.nanoTime() - s.seen < SHOWN_NANOS && s.page.width() > 0) {
                    Vec3 eye = camera.getEyePosition(1.0F);
                    Vec3 look = camera.getViewVector(1.0F);
                    int fx = facing.getStepX();
                    int fz = facing.getStepZ();
                    double cx = pos.getX() + 0.5;
                    double cy = pos.getY() + 0.5;
                    double cz = pos.getZ() + 0.5;
                    // Distance along the look to the face plane; only rays heading into the face count.
                    double along = look.x * fx + look.z * fz;
                    double t = along < -1.0E-6
                            ? ((cx + fx * PLANE - eye.x) * fx + (cz + fz * PLANE - eye.z) * fz) / along
                            : -1.0;
                    if (t > 0.0) {
                        // u runs along the facing's counter-clockwise direction and v runs upward.
                        // The +0.5 shifts both to 0..1 across the hit block.
                        Direction right = facing.getCounterClockWise();
                        double u = (eye.x + look.x * t - cx) * right.getStepX()
                                + (eye.z + look.z * t - cz) * right.getStepZ() + 0.5;
                        double v = eye.y + look.y * t - cy + 0.5;
                        StationScreenPage page = s.page;
                        // Map the hit from screen cells onto the picture fitted inside them.
                        DisplayLayout.Rect picture = DisplayLayout.fit(page.width(), page.height(),
                                layout.widthCells(), layout.heightCells());
                        double px = (layout.startCol() + u - picture.x()) / picture.width();
                        double py = 1.0 - (layout.startRow() + v - picture.y()) / picture.height();
                        if (px >= 0 && px <= 1 && py >= 0 && py <= 1) {
                            at = page;
                            hoveredAnchor = ScreenBlockEntity.anchorPosition(pos, facing, layout);
                            aimX = eye.x + look.x * t;
                            aimY = eye.y + look.y * t;
                            aimZ = eye.z + look.z * t;
                            // Converts the 0..1 fractions to page units by scaling with the page
                            // size and dividing by its scale.
                            x = (float) (px * page.width() / page.scale());
                            y = (float) (py * page.height() / page.scale());
                        }
                    }
                }
            }
        }
        if (at != hovered) {
            // A page held by a press is not sent leave here; frame() ends it on release.
            if (hovered != null && hovered != pressed) hovered.page().leave();
            hovered = at;
            hoverX = Float.NaN; // forces the new page to be sent its first position
        }
        if (at != null && (x != hoverX || y != hoverY)) {
            hoverX = x;
            hoverY = y;
            // The pressed page gets no move events while held. Its motion goes through frame()'s
            // drag handling instead.
            if (at != pressed) at.page().move(x, y);
        }
    }
}
