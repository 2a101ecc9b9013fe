/*
 * Draws one cell of a multi-block video display. Each cell gets a black fill, a bezel ring and a
 * casing, and may also get its slice of the current video frame or now-playing card, loading bars,
 * subtitle pictures, text captions and a docked soundbar. render hands off to draw. draw first
 * calls answers, which works out the per-display facts once per render frame and caches them by
 * the display's anchor position, so all cells share one frustum test and one frame lookup.
 * Geometry goes through a GeometrySink under the block-entity pose, while captions and subtitle
 * pictures are submitted in a later order so they cover the picture; when a screen overlay is
 * active, the picture, bars and captions are also recorded for it. Every position is built in a
 * face-local u, v, depth frame and turned into block space by corner, using the facing's right and
 * forward steps.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;
import com.callaza.soundstage.block.ScreenBlock;
import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerFinish;
import com.callaza.soundstage.client.audio.ClientAudioReceiver;
import com.callaza.soundstage.client.video.CaptionPages;
import com.callaza.soundstage.client.video.ClientSubtitlePictures;
import com.callaza.soundstage.client.video.ClientSubtitles;
import com.callaza.soundstage.client.video.ClientVideoReceivers;
import com.callaza.soundstage.client.video.NowPlayingCards;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.video.CaptionStyle;
import com.callaza.soundstage.core.video.DisplayLayout;
import com.callaza.soundstage.core.video.DisplayWait;
import com.callaza.soundstage.core.video.PictureEdge;
import com.callaza.soundstage.core.video.PictureWire;
import com.callaza.soundstage.core.video.SubtitlePlacement;

import dev.calbevel.armalib.render.ArmaBlockEntityRenderer;
import dev.calbevel.armalib.render.Cameras;
import dev.calbevel.armalib.render.DrawTarget;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.OrderedSubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector3fc;
import org.slf4j.LoggerFactory;

/**
 * Holds no per-instance state. The answer cache, its frame stamp and the scratch arrays PLANE and
 * PICTURE_PART are static, shared by every display this renderer draws, and reused without
 * locking.
 */
public class ScreenBlockEntityRenderer extends ArmaBlockEntityRenderer<ScreenBlockEntity> {

    // Receivers whose subtitle status has already been logged once.
    private static final Set<BlockPos> CAPTION_ANNOUNCED =
            ConcurrentHashMap.newKeySet();

    /**
     * Empties the logged-receiver set, so each receiver's subtitle status is logged once more the
     * next time a caption is due for it.
     */
    public static void forgetAnnounced() {
        CAPTION_ANNOUNCED.clear();
    }

    /**
     * The context is not kept; nothing is built per instance.
     */
    public ScreenBlockEntityRenderer(BlockEntityRendererProvider.Context context) {}

    private static final float DEPTH_UNITS = 1f;
    private static final float BEZEL_UNITS = 1f;
    // How far the bezel and casing front stand proud of the picture plane.
    private static final float BEZEL_DEPTH_EPSILON = 0.004f;

    // Packed light for full block and sky light.
    private static final int FULL_BRIGHT = 0xF000F0;

    // Dark grey of the casing faces.
    private static final int CASING_RGB = 0x1E1E1E;
    // Tint that dims the held picture while a show is loading.
    private static final int HELD_TINT = 0x4C4C4C;

    /**
     * Draw distance in blocks, returned by getViewDistance.
     */
    private static final int DRAW_DISTANCE = 512;
    // Widest the field of view is assumed to stretch when testing whether a display is in sight.
    private static final double FOV_MODIFIER_MAX = 1.5;

    /**
     * The display's draw distance, further than the default block-entity distance.
     */
    public int getViewDistance() {
        return DRAW_DISTANCE;
    }

    @Override
    public void render(ScreenBlockEntity be, float partialTick, PoseStack poseStack,
                       DrawTarget target, int packedLight, int packedOverlay) {
        // Removed block entities draw nothing. Each call wraps the pose stack and target in a
        // fresh geometry sink and a caption submitter before drawing.
        if (be.isRemoved()) return;
        draw(be, poseStack, GeometrySinks.of(poseStack, target), captionTextures(target), packedLight);
    }

    static final double PICTURE_FACE = -0.4375;

    @FunctionalInterface
    private interface CaptionTexture {
        /**
         * Draws one Overprint quad with the given matrix and colour; renderCaption passes an ARGB
         * value whose alpha byte carries the fade.
         */
        void caption(PoseStack poseStack, Matrix4f matrix, Overprint quad, int rgb);
    }

    // Captions are submitted in a later order than the display geometry so they draw over it.
    private static CaptionTexture captionTextures(DrawTarget target) {
        // The lambda captures this one collector, so every caption submitted through it lands in
        // the same later layer. Each quad gets the render type for its own texture and is written
        // by Overprint.draw with the pose current at submission.
        OrderedSubmitNodeCollector late = target.collector().order(1);
        return (poseStack, matrix, quad, rgb) ->
                late.submitCustomGeometry(poseStack, SoundstageRenderTypes.caption(quad.texture()),
                        (pose, consumer) -> Overprint.draw(pose.pose(), consumer, quad, rgb));
    }

    // Scratch buffer for the origin of the display's plane.
    private static final double[] PLANE = new double[3];

    // Tests the display's four corners against the camera frustum; it is out of view only if all
    // corners lie outside the same frustum plane.
    private static boolean displayInView(BlockPos pos, Direction facing, DisplayLayout layout) {
        Minecraft minecraft = Minecraft.getInstance();
        Camera camera = Cameras.main();
        // Without a camera the display is counted as visible, so it is never culled on missing
        // data.
        if (camera == null) return true;

        Vec3 eye = Cameras.position(camera);
        Vector3fc forward = Cameras.forward(camera);
        Vector3fc up = Cameras.up(camera);
        Vector3fc left = Cameras.left(camera);
        // Across the display means the facing's counter-clockwise direction, the same right axis
        // draw uses, so the width is stepped along it.
        Direction right = facing.getCounterClockWise();
        // ScreenSights.plane writes the plane origin into PLANE; the corners are then offset from
        // that origin by whole cells.
        ScreenSights.plane(pos, facing, layout, PLANE);
        double originX = PLANE[0], originY = PLANE[1], originZ = PLANE[2];

        // Both window sides are clamped to at least 1, so a zero-size window cannot divide by
        // zero.
        double aspect = (double) Math.max(1, minecraft.getWindow().getWidth())
                / Math.max(1, minecraft.getWindow().getHeight());
        // The configured fov is widened by FOV_MODIFIER_MAX, halved to a half-angle and capped at
        // 89 degrees so tan stays finite. For example, fov 70 gives 70 × 1.5 / 2 = 52.5 degrees,
        // so tanVertical is about 1.30.
        double tanVertical = Math.tan(Math.min(Math.toRadians(minecraft.options.fov().get()) * FOV_MODIFIER_MAX / 2,
                Math.toRadians(89)));
        // The horizontal half-angle tangent is taken as the vertical one times the aspect ratio;
        // at 16:9, 1.30 × 1.78 is about 2.32.
        double tanHorizontal = tanVertical * aspect;

        // Bit 0 means behind the camera, bits 1 and 2 the two sides, and bits 3 and 4 above and
        // below. The mask starts with all five set and is ANDed with each corner's bits, so a bit
        // survives only if every corner lies outside that plane.
        int outsideAll = 0b11111;
        for (int corner = 0; corner < 4; corner++) {
            // Bit 0 of corner picks the far end of the width and bit 1 the top, so corners 0 to 3
            // are the origin, origin plus width, origin plus height, and both.
            int across = (corner & 1) * layout.widthCells();
            int upward = (corner >> 1) * layout.heightCells();
            double dx = originX + right.getStepX() * across - eye.x;
            double dy = originY + upward - eye.y;
            double dz = originZ + right.getStepZ() * across - eye.z;
            // The offset from the eye is projected onto the camera's forward, left and up axes,
            // which gives depth and the two lateral distances.
            double depth = dx * forward.x() + dy * forward.y() + dz * forward.z();
            double sideways = dx * left.x() + dy * left.y() + dz * left.z();
            double height = dx * up.x() + dy * up.y() + dz * up.z();
            int outside = 0;
            if (depth < 0) outside |= 0b00001;
            // A point is past a side plane when its lateral distance exceeds depth times the
            // half-angle tangent. At depth 10 with tanHorizontal 2.32, that means more than 23.2
            // blocks to the side.
            if (sideways > depth * tanHorizontal) outside |= 0b00010;
            if (-sideways > depth * tanHorizontal) outside |= 0b00100;
            if (height > depth * tanVertical) outside |= 0b01000;
            if (-height > depth * tanVertical) outside |= 0b10000;
            outsideAll &= outside;
        }
        // The display is out of view only when all corners fail the same plane. A display that
        // straddles planes is still reported as in view, so this test can only over-draw, never
        // hide a visible display.
        return outsideAll == 0;
    }

    /** Everything the draw needs to know about a display: whether it is in view, which frame to
     *  show (if any), whether that is a card or a held loading frame, and the docked soundbar.
     *  Worked out once a frame per display and shared by all its cells. */
    private record DisplayAnswers(
            boolean inView,
            @Nullable ClientVideoReceivers.Frame frame,
            boolean card,
            boolean waiting,
            ScreenBlockEntity.FitMode fitMode,
            boolean hasSoundbar,
            SpeakerFinish soundbarFinish,
            boolean soundbarGrille,
            @Nullable BlockPos dockPos) {}

    /**
     * Per-frame answers keyed by anchor position. It is a plain HashMap that answers clears
     * whenever the frame stamp changes.
     */
    private static final Map<BlockPos, DisplayAnswers> ANSWERS = new HashMap<>();
    /**
     * Stamp of the frame the cache was filled for. It starts at -1, so any other stamp clears the
     * cache on first use.
     */
    private static long answersFrame = -1L;

    // How far captions, subtitle pictures and loading bars sit in front of the picture plane.
    private static final float CAPTION_DEPTH_EPSILON = 0.012f;

    // How far the picture quad is widened past the cell when edge smoothing is drawn.
    private static final float EDGE_REACH = 0.5f / 4;

    // Length of the caption fade in and out.
    static final long FADE_MILLIS = 200L;

    /** The soundbar docked under the display, centred on the display's width and drawn from the
     *  anchor cell. */
    private static void drawDockedSoundbar(ScreenBlockEntity be, DisplayLayout layout, int col, int row,
            Direction facing, int rx, int rz, @Nullable BlockPos sourcePos, DisplayAnswers answers,
            PoseStack poseStack, GeometrySink sink, int packedLight) {
        // Soundbar length in blocks, scaled with the display's width.
        float slices = layout.widthCells() == 1 ? 1f
                : (float) Math.min(4.0, Math.max(1.6, layout.widthCells() * 0.78));
        // Offset from this cell to the display's horizontal centre.
        float out = layout.widthCells() * 0.5f - (col + 0.5f);
        // Turns the soundbar model to the display's facing: the default case (north) is 0 degrees,
        // west 90, south 180 and east 270.
        float yaw = switch (facing) {
            case WEST -> 90f;
            case SOUTH -> 180f;
            case EAST -> 270f;
            default -> 0f;
        };
        poseStack.pushPose();
        // Moves from this cell to the display's horizontal centre along the right axis, and down
        // by row to the bottom row. For width 3 drawn from column 0, out is 1.5 − 0.5 = 1, one
        // cell to the right.
        poseStack.translate(rx * out, -row, rz * out);
        poseStack.rotate(Axis.YP.rotationDegrees(yaw));
        // After the rotation, this shifts back by half the extra length so the bar centres on the
        // cell instead of starting at it. Slices scale with the width: width 1 gives 1, width 2 is
        // clamped up to 1.6, width 3 gives 2.34 (a shift of −0.67), and width 6 is capped at 4.
        poseStack.translate(-(slices - 1) * 0.5, 0, 0);
        // The length is passed as slices × 16, in sixteenths of a block.
        SpeakerBlockEntityRenderer.renderDockedSoundbar(slices * 16f, answers.soundbarFinish(),
                answers.soundbarGrille(), sourcePos, answers.dockPos(), be.getBlockPos(),
                poseStack, sink, packedLight, OverlayTexture.NO_OVERLAY);
        // Restores the pose so the subtitle, bars and caption steps start from the centred cell
        // again.
        poseStack.popPose();
    }

    /**
     * Returns this display's answers for the current frame, computing them only for the first cell
     * of the display that asks.
     */
    private static DisplayAnswers answers(ScreenBlockEntity be, @Nullable BlockPos sourcePos,
            Direction facing, DisplayLayout layout) {
        // A change in the render-frame value from ClientAudioReceiver means a new frame, so every
        // cached answer from the last one is dropped.
        long renderFrame = ClientAudioReceiver.renderFrame();
        if (renderFrame != answersFrame) {
            ANSWERS.clear();
            answersFrame = renderFrame;
        }
        // Answers are cached by the display's anchor so every cell of it shares them.
        BlockPos anchorPos = ScreenBlockEntity.anchorPosition(be.getBlockPos(), facing, layout);
        // Later cells of the same display reuse this entry unchanged, including the frame chosen
        // by the first cell.
        DisplayAnswers known = ANSWERS.get(anchorPos);
        if (known != null) return known;

        // Fit mode and soundbar come from the anchor's block entity.
        ScreenBlockEntity.FitMode fitMode = ScreenBlockEntity.FitMode.FIT;
        // These defaults (FIT, no soundbar) stand when the level is missing or the anchor position
        // holds no ScreenBlockEntity.
        boolean hasSoundbar = false;
        SpeakerFinish soundbarFinish = SpeakerFinish.DEFAULT;
        boolean soundbarGrille = false;
        BlockPos dockPos = null;
        if (be.getLevel() != null && be.getLevel().getBlockEntity(anchorPos) instanceof ScreenBlockEntity anchor) {
            fitMode = anchor.getFitMode();
            // dockHolder supplies the soundbar's finish, grille and position; when it returns
            // null, the display has no soundbar.
            ScreenBlockEntity dock = anchor.dockHolder();
            if (dock != null) {
                hasSoundbar = true;
                soundbarFinish = dock.getSoundbarFinish();
                soundbarGrille = dock.isSoundbarGrille();
                dockPos = dock.getBlockPos();
            }
        }

        // Without a receiver, inView is false and the frustum test is skipped.
        boolean inView = sourcePos != null && displayInView(be.getBlockPos(), facing, layout);
        // The display counts as viewed only when a receiver is set, a picture is still expected
        // from it, and ScreenSights.viewed agrees. That call is given the frustum result, whether
        // the picture fills, and the same 0.225 soundbar band draw uses. The viewed flag then
        // feeds both present and shown.
        boolean viewed = sourcePos != null && !ClientVideoReceivers.noPictureComing(sourcePos)
                && ScreenSights.viewed(anchorPos, be.getBlockPos(), facing, layout, inView,
                        fitMode == ScreenBlockEntity.FitMode.FILL,
                        hasSoundbar ? 0.225f : 0);
        // Asks for a frame sized to the whole display in cells, not to this cell.
        ClientVideoReceivers.Frame frame = sourcePos == null ? null
                : ClientVideoReceivers.present(sourcePos, viewed,
                        layout.widthCells(), layout.heightCells());

        boolean card = false;
        boolean waiting = false;
        if (sourcePos != null) {
            // shown picks loading, card, picture or another state from whether a frame arrived and
            // whether the display is viewed.
            switch (ClientVideoReceivers.shown(sourcePos, frame != null, viewed)) {
                // Loading: keep the current frame, or fall back to the held one, under the loading bars.
                case LOADING -> {
                    waiting = true;
                    // The held frame may also be null, in which case the display shows only black
                    // under the loading bars.
                    if (frame == null) frame = ClientVideoReceivers.held(sourcePos);
                }
                // The now-playing card stands in for the picture.
                case CARD -> {
                    // card is true only when a card frame exists; otherwise frame stays null and
                    // the display is black.
                    frame = NowPlayingCards.frame(sourcePos, anchorPos, layout.widthCells(), layout.heightCells());
                    card = frame != null;
                }
                // Passes the frame's pixel size to ScreenSights under the anchor position.
                case PICTURE -> ScreenSights.picture(anchorPos, frame.width(), frame.height());
                default -> { }
            }
        }
        DisplayAnswers answers = new DisplayAnswers(inView, frame, card, waiting, fitMode,
                hasSoundbar, soundbarFinish, soundbarGrille, dockPos);
        // Answers are cached even when there is no receiver, so cells without a source also share
        // one entry per frame.
        ANSWERS.put(anchorPos, answers);
        return answers;
    }

    private void draw(ScreenBlockEntity be, PoseStack poseStack, GeometrySink sink,
                       CaptionTexture captionTextures, int packedLight) {
        BlockState state = be.getBlockState();
        // If the state at this position is no longer a ScreenBlock, nothing is drawn, because
        // FACING cannot be read.
        if (!(state.getBlock() instanceof ScreenBlock)) return;
        Direction facing = state.getValue(ScreenBlock.FACING);
        DisplayLayout layout = be.getDisplayLayout();
        // Without a layout nothing is drawn, not even the casing.
        if (layout == null) return;
        // This block's cell within the display. Columns grow toward the right axis and rows grow
        // upward, matching the neighbour checks below, where row − 1 is the cell beneath.
        int col = layout.startCol();
        int row = layout.startRow();

        // The picture is one frame fitted to the whole display; this cell draws its part of it.
        BlockPos sourcePos = be.getReceiverPos();
        DisplayAnswers answers = answers(be, sourcePos, facing, layout);
        boolean inView = answers.inView();
        ClientVideoReceivers.Frame frame = answers.frame();
        boolean card = answers.card();
        boolean waiting = answers.waiting();
        ScreenBlockEntity.FitMode fitMode = answers.fitMode();
        boolean hasSoundbar = answers.hasSoundbar();
        // Height of the band along the foot that a docked soundbar takes from the picture.
        float soundbarBand = hasSoundbar ? 0.225f : 0;
        DisplayLayout.Slice slice = null;
        DisplayLayout.Rect picture = null;
        // pictureArea fits the frame's aspect ratio into the whole display, keeping soundbarBand
        // free at the foot. Fill cropping applies to video only, never to cards. slice is the part
        // of that area falling on this cell.
        if (frame != null) {
            picture = DisplayLayout.pictureArea(frame.width(), frame.height(), layout.widthCells(),
                    layout.heightCells(), fitMode == ScreenBlockEntity.FitMode.FILL && !card,
                    soundbarBand);
            slice = DisplayLayout.slice(picture, col, row);
        }
        // A side gets bezel only where the layout has no neighbouring cell, so interior edges
        // between cells stay seamless.
        boolean bezelLeft = !layout.contains(col - 1, row);
        boolean bezelRight = !layout.contains(col + 1, row);
        boolean bezelBottom = !layout.contains(col, row - 1);
        boolean bezelTop = !layout.contains(col, row + 1);

        // Vectors in the blockstate frame, so the quads orient with the facing rotation.
        Direction right = facing.getCounterClockWise();
        // rx, rz and fx, fz are −1, 0 or 1; corner uses them to turn face coordinates into block
        // space.
        int rx = right.getStepX(), rz = right.getStepZ();
        int fx = facing.getStepX(), fz = facing.getStepZ();

        // The picture plane sits 1/16 block in front of the back of the cell, and the bezel sits
        // BEZEL_DEPTH_EPSILON in front of it so the two never share a depth.
        float surface = 0.0625f;
        float bezel = surface + BEZEL_DEPTH_EPSILON;

        // The bezel runs along every side no neighbouring cell covers; with a soundbar docked the
        // bottom bezel grows to cover the soundbar band.
        float bezelWidth = 0.0625f;
        // With a soundbar docked the bottom bezel is 0.225 + 0.0625 × 0.45 = 0.253 blocks high;
        // otherwise it matches the 0.0625 side width.
        float bottomBezelHeight = hasSoundbar
                ? soundbarBand + bezelWidth * 0.45f
                : bezelWidth;

        boolean smooth = SoundstageRenderTypes.videoEdgesReady();
        // Our own video program is only used when no shader pack is active.
        boolean ownProgram = smooth && !IrisCompat.isShaderPackInUse();

        poseStack.pushPose();
        // Moves to the cell's centre, because corner returns offsets between −0.5 and 0.5.
        poseStack.translate(0.5, 0.5, 0.5);
        // A final copy, so the geometry lambda can capture the slice.
        final DisplayLayout.Slice finalSlice = slice;
        // The black fill, bezel and casing all go out in a single emit of the solid block-atlas
        // type.
        sink.emit(BEZEL_TYPE,
                AtlasSprites.white((pose, consumer) -> {
                    // Black fill over the part of the cell the picture does not cover.
                    if (finalSlice == null) {
                        // With no frame, the whole cell is black.
                        blackQuad(pose, consumer, rx, rz, fx, fz, 0, 1, 0, 1, surface, FULL_BRIGHT);
                    } else {
                        // The fill is up to four strips around the slice. The left and right
                        // strips are full height; the bottom and top strips run only between them,
                        // so no area is drawn twice. For example, a slice at cellX 0.2 with width
                        // 0.6 leaves strips over 0 to 0.2 and 0.8 to 1.
                        float left = (float) finalSlice.cellX();
                        float edge = left + (float) finalSlice.cellWidth();
                        float bottom = (float) finalSlice.cellY();
                        float top = bottom + (float) finalSlice.cellHeight();
                        if (left > 0) blackQuad(pose, consumer, rx, rz, fx, fz, 0, left, 0, 1, surface, FULL_BRIGHT);
                        if (edge < 1) blackQuad(pose, consumer, rx, rz, fx, fz, edge, 1, 0, 1, surface, FULL_BRIGHT);
                        if (bottom > 0) blackQuad(pose, consumer, rx, rz, fx, fz, left, edge, 0, bottom, surface, FULL_BRIGHT);
                        if (top < 1) blackQuad(pose, consumer, rx, rz, fx, fz, left, edge, top, 1, surface, FULL_BRIGHT);
                    }
                    // Bezel ring along the exposed edges, lit by the world.
                    if (bezelLeft || bezelRight || bezelBottom || bezelTop) {
                        // The top and bottom bezel strips span only between the left and right
                        // strips, so the corner squares are covered once. The bezel takes the
                        // world light, unlike the fill.
                        float bezelLeftUV = bezelLeft ? bezelWidth : 0f;
                        float bezelRightUV = 1f - (bezelRight ? bezelWidth : 0f);
                        float bezelBottomUV = bezelBottom ? bottomBezelHeight : 0f;
                        float bezelTopUV = 1f - (bezelTop ? bezelWidth : 0f);
                        if (bezelLeft) blackQuad(pose, consumer, rx, rz, fx, fz, 0, bezelLeftUV, 0, 1, bezel, packedLight);
                        if (bezelRight) blackQuad(pose, consumer, rx, rz, fx, fz, bezelRightUV, 1, 0, 1, bezel, packedLight);
                        if (bezelBottom) blackQuad(pose, consumer, rx, rz, fx, fz, bezelLeftUV, bezelRightUV, 0, bezelBottomUV, bezel, packedLight);
                        if (bezelTop) blackQuad(pose, consumer, rx, rz, fx, fz, bezelLeftUV, bezelRightUV, bezelTopUV, 1, bezel, packedLight);
                    }
                    // The casing's side faces reach forward to the bezel depth, so its front meets
                    // the bezel plane.
                    casing(pose, consumer, rx, rz, fx, fz, bezelLeft, bezelRight, bezelBottom, bezelTop, bezel, packedLight);
                }));

        // This cell's slice of the current frame, dimmed while loading.
        if (slice != null) {
            // While loading, the held frame is multiplied by a dark grey; otherwise a white tint
            // leaves it unchanged.
            int tint = waiting ? HELD_TINT : 0xFFFFFF;
            // The visible picture's edges in this cell's coordinates, used for edge smoothing.
            DisplayLayout.Rect seen = DisplayLayout.visible(picture, layout.widthCells(), layout.heightCells(),
                    bezelWidth, bottomBezelHeight);
            DisplayLayout.Rect edges = smooth ? new DisplayLayout.Rect(
                    seen.x() - col, seen.y() - row, seen.width(), seen.height()) : null;
            // With our own program the quad is widened and raised to the bezel plane; the program
            // cuts it at the picture's edges.
            DisplayLayout.Slice level = ownProgram ? slice.widened(EDGE_REACH) : slice;
            float levelDepth = ownProgram ? bezel : surface;
            sink.emit(SoundstageRenderTypes.video(frame.texture(), ownProgram),
                    (pose, consumer) -> quad(pose, consumer, rx, rz, fx, fz, levelDepth, level, tint,
                            ownProgram ? edges : null));
            // The overlay copy follows smooth rather than ownProgram: whenever smoothing is ready
            // it records the widened slice at bezel depth together with the edges.
            if (ScreenOverlay.active() && !waiting) {
                recordOverlay(poseStack.last(), frame.texture(), rx, rz, fx, fz,
                        edges != null ? bezel : surface, edges != null ? slice.widened(EDGE_REACH) : slice, edges);
            }
        }
        // The docked soundbar is drawn once, from the anchor cell.
        if (hasSoundbar && col == layout.anchorCol() && row == layout.anchorRow()) {
            // Only the anchor cell draws the soundbar, so it appears once per display.
            drawDockedSoundbar(be, layout, col, row, facing, rx, rz, sourcePos, answers, poseStack, sink, packedLight);
        }

        // Picture subtitles, clipped to this cell inside its bezels.
        if (picture != null && !waiting && !card && SoundstageAppearance.showSubtitles()) {
            // The subtitle picture is chosen by the frame's presentation time; inView is passed
            // along with it.
            ClientSubtitlePictures.Shown subtitle = ClientSubtitlePictures.shown(sourcePos, frame.ptsMillis(), inView);
            if (subtitle != null) {
                // Exposed sides pass their bezel width and interior sides pass 0, so the picture
                // is clipped only where a bezel is drawn.
                drawPicture(poseStack, captionTextures, facing, subtitle, picture, col, row, surface,
                        bezelLeft ? bezelWidth : 0f, bezelRight ? bezelWidth : 0f,
                        bezelBottom ? bottomBezelHeight : 0f, bezelTop ? bezelWidth : 0f);
            }
        }

        // Loading bars, drawn by the cell holding the display's centre.
        if (waiting) {
            // The bars belong to the cell that holds the display's centre. For a 3 × 2 display the
            // centre is (1.5, 1.0), which falls in cell (1, 1).
            float centreX = layout.widthCells() / 2f;
            float centreY = layout.heightCells() / 2f;
            int barsCol = Math.min(layout.widthCells() - 1, (int) Math.floor(centreX));
            int barsRow = Math.min(layout.heightCells() - 1, (int) Math.floor(centreY));
            if (col == barsCol && row == barsRow) {
                // The rectangles are relative to this cell and can reach into neighbouring cells.
                // That is harmless, because only this one cell draws them.
                float[] rects = loadingBars(centreX - col, centreY - row, layout.widthCells(), layout.heightCells(), System.nanoTime());
                // Just in front of the picture so the bars don't fight it for depth.
                float barsDepth = surface + CAPTION_DEPTH_EPSILON;
                // Every corner samples the palette's centre at 0.5, 0.5, so each bar is a single
                // flat colour under a white tint.
                sink.emit(SoundstageRenderTypes.video(BARS_PALETTE, ownProgram),
                        (pose, consumer) -> {
                            for (int r = 0; r < rects.length; r += 4)
                                quad(pose, consumer, rx, rz, fx, fz, barsDepth, rects[r], rects[r + 1], rects[r + 2], rects[r + 3],
                                        0.5f, 0.5f, 0.5f, 0.5f, 0xFFFFFF, null);
                        });
                // When smoothing, each overlay rectangle is widened by EDGE_REACH on every side,
                // and barEdges supplies the unwidened rectangle as the edge to cut against.
                if (ScreenOverlay.active()) {
                    float redrawReach = smooth ? EDGE_REACH : 0;
                    for (int r = 0; r < rects.length; r += 4)
                        recordOverlay(poseStack.last(), BARS_PALETTE, rx, rz, fx, fz, barsDepth,
                                rects[r] - redrawReach, rects[r + 1] - redrawReach,
                                rects[r + 2] + redrawReach, rects[r + 3] + redrawReach,
                                0.5f, 0.5f, 0.5f, 0.5f,
                                smooth ? barEdges(rects, r) : null);
                }
            }
        }

        // Text captions, drawn once by the anchor cell across the whole display. A caption sample
        // shown for this block takes precedence over the stream's subtitles; cards show none.
        if (frame != null && !waiting && col == layout.anchorCol() && row == layout.anchorRow()
                && SoundstageAppearance.showSubtitles()) {
            // A sample registered for this block's position replaces the stream text, and it is
            // shown even on cards.
            String sample = CaptionPages.sample(be.getBlockPos());
            String caption = sample != null ? sample : (card ? null : ClientSubtitles.activeText(sourcePos, frame.ptsMillis()));
            if (caption != null && !caption.isEmpty()) {
                CaptionStyle style = SoundstageAppearance.captionStyle();
                // Samples are never faded.
                float fade = (sample == null && style.fade()) ? fade(sourcePos, frame.ptsMillis()) : 1f;
                // The visible picture rectangle here has no bezel inset, so captions are laid out
                // against the full picture.
                DisplayLayout.Rect visible = DisplayLayout.visible(picture, layout.widthCells(), layout.heightCells(), 0);
                // captionArea returns null when the display has no room for a row. In that case
                // nothing is drawn, but the log line below still reports it.
                DisplayLayout.Rect area = layout.captionArea(visible);
                if (area != null && fade > 0f) {
                    // Samples are paged per block. Stream captions are paged per receiver and
                    // display size, so different-sized displays on one receiver wrap their text
                    // independently.
                    String key = sample != null
                            ? "sample/" + be.getBlockPos().toShortString()
                            : sourcePos.toShortString() + "/" + layout.widthCells() + "x" + layout.heightCells();
                    renderCaption(poseStack, captionTextures, facing, visible, area, layout.heightCells(), col, row, surface, caption, key, style, fade);
                }
                // Logged once per receiver: whether its subtitles are drawn or have no room.
                if (sample == null && CAPTION_ANNOUNCED.add(sourcePos)) {
                    // set.add returns false for a receiver already logged, which keeps this to one
                    // line per receiver until forgetAnnounced runs.
                    LoggerFactory.getLogger("Soundstage").info(area != null
                            ? "Soundstage: drawing subtitles for receiver {} on its display."
                            : "Soundstage: a subtitle is due for receiver {}, but its display has no row to draw it on.",
                            sourcePos.toShortString());
                }
            }
        }
        // Undoes the centring translate from the start of draw.
        poseStack.popPose();
    }

    /** The caption's opacity now: full inside its cue, eased in and out over
     *  {@link #FADE_MILLIS} at each end; full when the cue's bounds are unknown. */
    private static float fade(BlockPos sourcePos, long ptsMillis) {
        // For a cue from 1000 to 3000 ms: at pts 1100, in is 0.5 and out is 9.5, giving 0.5; at
        // pts 2950, out is 0.25. Times outside the cue clamp to 0.
        Long startAt = ClientSubtitles.startAt(sourcePos, ptsMillis);
        Long endAt = ClientSubtitles.endAt(sourcePos, ptsMillis);
        if (startAt == null || endAt == null) return 1f;
        float in = (ptsMillis - startAt) / (float) FADE_MILLIS;
        float out = (endAt - ptsMillis) / (float) FADE_MILLIS;
        return Math.max(0f, Math.min(1f, Math.min(in, out)));
    }

    private static void renderCaption(PoseStack poseStack, CaptionTexture captionTextures, Direction facing,
                                      DisplayLayout.Rect picture, DisplayLayout.Rect area, int heightCells, int col, int row,
                                      float surface, String caption, String key, CaptionStyle style, float fade) {
        // Line height follows the picture's height and the style's lines per picture.
        float lineHeightBlocks = (float) Math.max(0.06, picture.height() / style.linesPerPicture());
        // requireNonNull throws here if the client font is not yet available, before any caption
        // state is requested.
        Objects.requireNonNull(Minecraft.getInstance().font);
        float scale = lineHeightBlocks / 9f; // the em is nine unscaled units
        // Wrap width: nine tenths of the caption area, in unscaled units.
        int maxUnits = Math.max(20, (int) (0.9 * area.width() / scale));

        // For a 2-block picture at 15 lines per picture, the line height is 0.133 blocks and the
        // scale is 0.0148, so a 3-block-wide area wraps at 0.9 × 3 / 0.0148 = 182 units. A null
        // result or zero lines draws nothing.
        CaptionPages.Shown shown = CaptionPages.request(key, caption, maxUnits, scale, style);
        if (shown == null || shown.lines() == 0) return;

        float lines = shown.lines();
        // The stack height in blocks; for two lines at that scale, 2 × 12 × 0.0148 is about 0.36.
        float effectiveHeight = lines * CAPTION_LINE_ADVANCE * scale;

        // Bottom of the caption stack in display blocks, by the style's position.
        double footMargin = picture.height() * CAPTION_BOTTOM_MARGIN;
        // The margin is 7 percent of the picture height. FOOT rests the stack on the area's
        // bottom, INSIDE on whichever is higher of the area bottom and picture bottom, and TOP
        // hangs it that margin below the display's top.
        double stackBottom = switch (style.position()) {
            case FOOT -> area.y() + footMargin;
            case INSIDE -> Math.max(area.y(), picture.y()) + footMargin;
            case TOP -> heightCells - footMargin - effectiveHeight;
        };

        poseStack.pushPose();
        // Turns the pose so that x runs across the display face.
        float yaw = -facing.toYRot();
        poseStack.rotate(Axis.YP.rotationDegrees(yaw));

        // Centre on the caption area, relative to this cell, just in front of the picture.
        float xCenter = (float) ((area.x() + area.width() / 2.0) - (col + 0.5));
        // With y flipped by the scale below, text y CAPTION_BOX_BOTTOM lands at world height yBase
        // − 11.5 × scale, which is exactly stackBottom. xCenter is the area's centre minus this
        // cell's centre; for area x 0 and width 3 drawn from column 1, that is 1.5 − 1.5 = 0.
        float yBase = (float) (stackBottom - (row + 0.5)) + CAPTION_BOX_BOTTOM * scale;
        // surface − 0.5 converts the depth measured from the back into the centred frame, and the
        // epsilon puts the caption in front of the picture.
        float z = surface - 0.5f + CAPTION_DEPTH_EPSILON;
        poseStack.translate(xCenter, yBase, z);
        // Text units grow downwards; world y grows upwards.
        poseStack.scale(scale, -scale, scale);
        // The fade becomes the alpha byte; a fade of 0.5 rounds to 128, giving 0x80FFFFFF.
        int argb = (Math.round(fade * 255f) << 24) | 0xFFFFFF;
        Matrix4f matrix = poseStack.last().pose();
        overprint(poseStack, captionTextures, matrix, captionQuad(shown), argb);
        poseStack.popPose();
    }

    /** The caption page's quad in text units, centred horizontally, with its foot below the
     *  caption box bottom by the page's foot units. */
    static Overprint captionQuad(CaptionPages.Shown shown) {
        // u0 is the page's side inset, and u1 mirrors it, so the quad is as wide as the inked part
        // and centred on x 0. For u0 0.1 and a page 200 units wide, x runs from −80 to 80. The
        // foot is at CAPTION_BOX_BOTTOM plus the foot units, and the top is above it by the share
        // of the height from v0 down.
        float u0 = shown.u0();
        float u1 = 1f - u0;
        float v0 = shown.v0();
        float x1 = (0.5f - u0) * shown.widthUnits();
        float x0 = -x1;
        float y1 = CAPTION_BOX_BOTTOM + shown.footUnits();
        float y0 = y1 - (1f - v0) * shown.heightUnits();
        return new Overprint(shown.texture(), x0, y1, x1, y0, u0, 1f, u1, v0);
    }

    // Draws the quad in the world unless the screen overlay owns captions, and records it for the
    // overlay when that is active.
    private static void overprint(PoseStack poseStack, CaptionTexture captionTextures,
                                  Matrix4f matrix, Overprint quad, int argb) {
        // When the overlay owns captions, the world copy is skipped. The matrix is copied before
        // recording, so later changes to the pose stack do not move the recorded quad.
        if (!ScreenOverlay.ownsCaptions()) captionTextures.caption(poseStack, matrix, quad, argb);
        if (ScreenOverlay.active()) ScreenOverlay.recordCaption(new Matrix4f(matrix), quad, argb);
    }

    // Reused output buffer for SubtitlePlacement.onBlock.
    private static final float[] PICTURE_PART = new float[8];

    // Caption box extents and line advance, in unscaled text units.
    private static final float CAPTION_BOX_TOP = -0.5f;
    /**
     * renderCaption places this unit at stackBottom, and captionQuad uses it as the base of the
     * page's foot.
     */
    private static final float CAPTION_BOX_BOTTOM = 11.5f;
    private static final float CAPTION_LINE_ADVANCE = 12f;
    /**
     * A fraction of the picture height; a 2-block-high picture gets a 0.14-block margin.
     */
    private static final double CAPTION_BOTTOM_MARGIN = 0.07;

    /**
     * Draws the parts of the current subtitle picture that fall on this cell, each part taken from
     * its own rows of the subtitle texture.
     */
    private static void drawPicture(PoseStack poseStack, CaptionTexture captionTextures, Direction facing,
            ClientSubtitlePictures.Shown shown, DisplayLayout.Rect picture, int col, int row,
            float surface, float left, float right, float bottom, float top) {
        PictureWire wire = shown.wire();
        poseStack.pushPose();
        // Turns the pose so that x runs across the display face.
        poseStack.rotate(Axis.YP.rotationDegrees(-facing.toYRot()));
        // Moves to the cell's lower-left corner at caption depth, so the part positions from
        // onBlock are in cell units from 0 to 1.
        poseStack.translate(-0.5f, -0.5f, surface - 0.5f + CAPTION_DEPTH_EPSILON);
        Matrix4f matrix = poseStack.last().pose();
        // Parts are stacked one after another in the subtitle texture, so part i starts after the
        // summed heights of the parts before it.
        int atlasRow = 0;
        for (int i = 0; i < wire.parts(); i++) {
            // onBlock writes the clipped position and texture coordinates into PICTURE_PART and
            // returns false when the part does not land on this cell inside the given bezels.
            if (SubtitlePlacement.onBlock(picture, wire, i, atlasRow, col, row, left, right, bottom, top,
                    PICTURE_PART)) {
                // Positions come from slots 0 to 3 and texture coordinates from slots 4, 7, 6, 5,
                // reordered into the order the Overprint constructor takes.
                overprint(poseStack, captionTextures, matrix,
                        new Overprint(shown.texture(), PICTURE_PART[0], PICTURE_PART[1], PICTURE_PART[2],
                                PICTURE_PART[3], PICTURE_PART[4], PICTURE_PART[7], PICTURE_PART[6],
                                PICTURE_PART[5]), 0xFFFFFFFF);
            }
            // The row offset advances even for parts not drawn here, so later parts still read
            // their own rows.
            atlasRow += wire.height(i);
        }
        poseStack.popPose();
    }

    // A point in the blockstate frame, turned into block space by the facing axes. u,v are the
    // local right/up coordinates of the point (0..1 across the face); d is local depth along the
    // facing.
    private record Corner(float x, float y, float z) {}

    /**
     * For a north-facing display, right is west (rx −1) and fz is −1. A point at u 1, v 0, d
     * 0.0625 then maps to (−0.5, −0.5, 0.4375).
     */
    private static Corner corner(int rx, int rz, int fx, int fz, float u, float v, float d) {
        float x = rx * (u - 0.5f) + fx * (d - 0.5f);
        float y = v - 0.5f;
        float z = rz * (u - 0.5f) + fz * (d - 0.5f);
        return new Corner(x, y, z);
    }

    // A black quad facing out of the screen, at the given depth.
    private static void blackQuad(PoseStack.Pose pose, VertexConsumer consumer, int rx, int rz, int fx, int fz,
                                  float left, float right, float bottom, float top, float depth, int light) {
        // Corners go left-bottom, right-bottom, right-top, left-top. The colour is 0 with alpha
        // 255, and the normal points along the facing.
        Corner c0 = corner(rx, rz, fx, fz, left, bottom, depth);
        Corner c1 = corner(rx, rz, fx, fz, right, bottom, depth);
        Corner c2 = corner(rx, rz, fx, fz, right, top, depth);
        Corner c3 = corner(rx, rz, fx, fz, left, top, depth);
        Mesh.emitQuad(pose, consumer, c0.x(), c0.y(), c0.z(),
                c1.x(), c1.y(), c1.z(), c2.x(), c2.y(), c2.z(), c3.x(), c3.y(), c3.z(),
                0, 255, fx, 0f, fz, light, OverlayTexture.NO_OVERLAY);
    }

    private static void casingQuad(PoseStack.Pose pose, VertexConsumer consumer, int rx, int rz, int fx, int fz,
                                   float u0, float v0, float d0, float u1, float v1, float d1,
                                   float u2, float v2, float d2, float u3, float v3, float d3,
                                   int nX, int nY, int nZ, int light) {
        // Unlike blackQuad, each corner has its own depth, so side faces can run from the back to
        // the front plane. The normal is passed in directly.
        Corner c0 = corner(rx, rz, fx, fz, u0, v0, d0);
        Corner c1 = corner(rx, rz, fx, fz, u1, v1, d1);
        Corner c2 = corner(rx, rz, fx, fz, u2, v2, d2);
        Corner c3 = corner(rx, rz, fx, fz, u3, v3, d3);
        Mesh.emitQuad(pose, consumer, c0.x(), c0.y(), c0.z(),
                c1.x(), c1.y(), c1.z(), c2.x(), c2.y(), c2.z(), c3.x(), c3.y(), c3.z(),
                CASING_RGB, 0xFF, nX, nY, nZ, light, OverlayTexture.NO_OVERLAY);
    }

    /**
     * The five loading bars as {@code x0,y0,x1,y1} rectangles in cell coordinates, centred on
     * the given point and sized to the display, each bar's height scaled by the clock.
     */
    private static final float BARS_WIDTH = 0.33333334f; // fraction of the display width the bars span
    /**
     * For a 4 × 2 display, the width limit of 1.33 is below the height limit of 2 × 0.6 × 84 / 50
     * = 2.02, so the width wins.
     */
    private static final float BARS_MAX_HEIGHT = 0.6f; // ...capped so a short display fits them vertically
    /**
     * Design units: five bars 12 wide on an 18-unit step span 4 × 18 + 12 = 84 units, and each bar
     * is up to 50 units high.
     */
    private static final float BAR_SPAN = 84f, BAR_WIDTH = 12f, BAR_STEP = 18f, BAR_HEIGHT = 50f;
    private static final Identifier BARS_PALETTE = Identifier.fromNamespaceAndPath("soundstage", "textures/misc/loading_bars.png");

    /**
     * Bars stand on a shared bottom edge at y, and only each bar's top y1 moves with
     * DisplayWait.barScale. For the 4 × 2 example, the scale is 1.33 / 84 = 0.0159, so each bar is
     * 0.19 wide and at most 0.79 high.
     */
    static float[] loadingBars(float centerU, float centerV, int widthCells, int heightCells, long nowNanos) {
        float span = Math.min(widthCells * BARS_WIDTH, heightCells * BARS_MAX_HEIGHT * BAR_SPAN / BAR_HEIGHT);
        float scale = span / BAR_SPAN;
        float x = centerU - span / 2f;
        float y = centerV - BAR_HEIGHT * scale / 2f;
        float[] rects = new float[20];
        int n = 0;
        for (int i = 0; i < 5; i++) {
            float x0 = x + i * BAR_STEP * scale;
            float x1 = x0 + BAR_WIDTH * scale;
            float y1 = y + BAR_HEIGHT * scale * DisplayWait.barScale(nowNanos, i);
            rects[n++] = x0; rects[n++] = y; rects[n++] = x1; rects[n++] = y1;
        }
        return rects;
    }

    /** The {@code x0,y0,x1,y1} rectangle starting at {@code offset} as an x, y, width, height rect. */
    private static DisplayLayout.Rect barEdges(float[] rects, int offset) {
        // Converts the corner pair at offset into x, y, width, height.
        return new DisplayLayout.Rect(rects[offset], rects[offset + 1],
                rects[offset + 2] - rects[offset], rects[offset + 3] - rects[offset + 1]);
    }

    /**
     * A solid entity type on the block atlas, used for the fill, bezel and casing in one emit.
     */
    private static final RenderType BEZEL_TYPE =
            SoundstageRenderTypes.entitySolid(TextureAtlas.LOCATION_BLOCKS);

    /** The casing: the back face, plus a side face on each exposed edge from the back to the
     *  front plane. */
    private static void casing(PoseStack.Pose pose, VertexConsumer consumer, int rx, int rz, int fx, int fz,
                               boolean exposedLeft, boolean exposedRight, boolean exposedBottom, boolean exposedTop,
                               float surface, int packedLight) {
        // The back face sits at depth 0 with its normal pointing away from the front. Each exposed
        // side face runs from depth 0 to the given front depth, which draw passes as the bezel
        // depth.
        casingQuad(pose, consumer, rx, rz, fx, fz, 0, 0, 0, 0, 1, 0, 1, 1, 0, 1, 0, 0, -fx, 0, -fz, packedLight); // back
        if (exposedLeft) casingQuad(pose, consumer, rx, rz, fx, fz, 0, 0, 0, 0, 0, surface, 0, 1, surface, 0, 1, 0, -rx, 0, -rz, packedLight); // left
        if (exposedRight) casingQuad(pose, consumer, rx, rz, fx, fz, 1, 0, 0, 1, 1, 0, 1, 1, surface, 1, 0, surface, rx, 0, rz, packedLight); // right
        if (exposedBottom) casingQuad(pose, consumer, rx, rz, fx, fz, 0, 0, 0, 1, 0, 0, 1, 0, surface, 0, 0, surface, 0, -1, 0, packedLight); // bottom
        if (exposedTop) casingQuad(pose, consumer, rx, rz, fx, fz, 0, 1, 0, 0, 1, surface, 1, 1, surface, 1, 1, 0, 0, 1, 0, packedLight); // top
    }

    /** Records a quad for the screen overlay, with its corners transformed by the pose. */
    private static void recordOverlay(PoseStack.Pose pose, Identifier texture, int rx, int rz, int fx, int fz,
                                      float depth, float u0, float v0, float u1, float v1,
                                      float texU0, float texV0, float texU1, float texV1,
                                      @Nullable DisplayLayout.Rect edges) {
        Corner c00 = corner(rx, rz, fx, fz, u0, v0, depth);
        Corner c10 = corner(rx, rz, fx, fz, u1, v0, depth);
        Corner c11 = corner(rx, rz, fx, fz, u1, v1, depth);
        Corner c01 = corner(rx, rz, fx, fz, u0, v1, depth);
        // Corners are transformed to the pose's space here, because the overlay draws them later
        // without this pose stack.
        float[] xyz = new float[12];
        Vector3f point = new Vector3f();
        Corner[] corners = {c00, c10, c11, c01};
        for (int i = 0; i < corners.length; i++) {
            pose.pose().transformPosition(corners[i].x(), corners[i].y(), corners[i].z(), point);
            xyz[i * 3] = point.x();
            xyz[i * 3 + 1] = point.y();
            xyz[i * 3 + 2] = point.z();
        }
        // Without edges, each corner's value is PictureEdge.NONE instead of a packed edge
        // position.
        int ne = PictureEdge.NONE;
        int[] light = {
                edge(edges, u0, v0, ne), edge(edges, u1, v0, ne),
                edge(edges, u1, v1, ne), edge(edges, u0, v1, ne),
        };
        // The lower corners take texV1 and the upper ones texV0, the same vertical flip quad uses.
        ScreenOverlay.record(texture, xyz, new float[] {texU0, texV1, texU1, texV1, texU1, texV0, texU0, texV0},
                light);
    }

    private static void recordOverlay(PoseStack.Pose pose, Identifier texture, int rx, int rz, int fx, int fz,
                                      float surface, DisplayLayout.Slice slice, @Nullable DisplayLayout.Rect edges) {
        // Unpacks the slice's cell rectangle and texture rectangle into the corner form above.
        recordOverlay(pose, texture, rx, rz, fx, fz, surface,
                (float) slice.cellX(), (float) slice.cellY(),
                (float) (slice.cellX() + slice.cellWidth()), (float) (slice.cellY() + slice.cellHeight()),
                (float) slice.u0(), (float) slice.v0(), (float) slice.u1(), (float) slice.v1(), edges);
    }

    /**
     * A textured, tinted quad facing out of the screen. With {@code edges} set, each corner's light
     * value carries its position packed against the picture's edges instead of full brightness.
     */
    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, int rx, int rz, int fx, int fz,
                             float surface, float u0, float v0, float u1, float v1,
                             float texU0, float texV0, float texU1, float texV1, int color,
                             @Nullable DisplayLayout.Rect edges) {
        Corner c00 = corner(rx, rz, fx, fz, u0, v0, surface);
        Corner c10 = corner(rx, rz, fx, fz, u1, v0, surface);
        Corner c11 = corner(rx, rz, fx, fz, u1, v1, surface);
        Corner c01 = corner(rx, rz, fx, fz, u0, v1, surface);
        // The normal along the facing is turned by the pose so lighting matches the transformed
        // quad.
        Vector3f n = pose.transformNormal(fx, 0, fz, new Vector3f());
        int full = FULL_BRIGHT;
        int zeroOverlay = OverlayTexture.NO_OVERLAY;
        // Each corner's light value is either full brightness or, with edges set, that corner's
        // position packed against the picture's edges.
        Mesh.addTintedVertex(consumer, pose, c00.x(), c00.y(), c00.z(), texU0, texV1, color, 255, n.x(), n.y(), n.z(), edge(edges, u0, v0, full), zeroOverlay);
        Mesh.addTintedVertex(consumer, pose, c10.x(), c10.y(), c10.z(), texU1, texV1, color, 255, n.x(), n.y(), n.z(), edge(edges, u1, v0, full), zeroOverlay);
        Mesh.addTintedVertex(consumer, pose, c11.x(), c11.y(), c11.z(), texU1, texV0, color, 255, n.x(), n.y(), n.z(), edge(edges, u1, v1, full), zeroOverlay);
        Mesh.addTintedVertex(consumer, pose, c01.x(), c01.y(), c01.z(), texU0, texV0, color, 255, n.x(), n.y(), n.z(), edge(edges, u0, v1, full), zeroOverlay);
    }

    private static void quad(PoseStack.Pose pose, VertexConsumer consumer, int rx, int rz, int fx, int fz,
                             float surface, DisplayLayout.Slice slice, int color, @Nullable DisplayLayout.Rect edges) {
        // Unpacks the slice's cell rectangle and texture rectangle into the corner form above.
        quad(pose, consumer, rx, rz, fx, fz, surface,
                (float) slice.cellX(), (float) slice.cellY(),
                (float) (slice.cellX() + slice.cellWidth()), (float) (slice.cellY() + slice.cellHeight()),
                (float) slice.u0(), (float) slice.v0(), (float) slice.u1(), (float) slice.v1(), color, edges);
    }

    private static int edge(@Nullable DisplayLayout.Rect edges, float cellX, float cellY, int otherwise) {
        // With no edges the fallback is returned unchanged; otherwise the cell position is packed
        // against the edge rectangle.
        return edges == null ? otherwise : PictureEdge.packed(cellX, cellY, edges);
    }

}
