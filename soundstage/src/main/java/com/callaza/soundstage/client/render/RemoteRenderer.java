/*
 * The remote's geometry, centred on the block centre (8, 8, 8) in units: a slim body in the casing's
 * material (for a clear finish, its board and battery seen through the shell), a dark panel on top with one
 * pad per state of the linked receiver (playing, looping, shuffle, locked, sound buffered) lit in
 * its colour, the halos over the lit pads, and the press flash at the emitter in its nose.
 */
package com.callaza.soundstage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.callaza.soundstage.block.speaker.SpeakerFinish;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

/** Remote body, panel and glow geometry. */
final class RemoteRenderer {

    private RemoteRenderer() {
    }

    /** Halo texture over lit pads and around the flash. */
    static final Identifier HALO = Identifier.fromNamespaceAndPath("soundstage", "textures/block/tube_halo.png");
    /** The emitter lens's light. */
    static final Identifier LENS_LIGHT = Identifier.fromNamespaceAndPath("soundstage", "textures/block/led.png");

    private static final float X0 = 5.6f, X1 = 10.4f, Y0 = 7.3f, Y1 = 8.7f, Z0 = 2f, Z1 = 13.1f;
    private static final float PANEL_TOP = 8.9f;
    private static final float[] PAD_Z = {4.4f, 6.4f, 8.4f, 10.4f, 12.2f};
    private static final int[] PAD_RGB = {0x4CD964, 0x5AC8FA, 0xFFCC00, 0xFF3B30, 0x64D2FF};
    private static final int PAD_DARK = 0x2A2D31;
    private static final int FULL_BRIGHT = 0xF000F0;

    /** The clear body's panes. */
    static final CabinetRenderer.ClearShell CLEAR_SHELL = new CabinetRenderer.BoxShell(X0, Y0, Z0, X1, Y1, Z1, 0f, true);
    /** The same shell for the inventory icon. */
    static final CabinetRenderer.ClearShell ICON_CLEAR_SHELL = CLEAR_SHELL;

    /** Which pads are lit. */
    record Panel(boolean playing, boolean looping, boolean shuffle, boolean locked, boolean sound) {
        /** Unlinked or not yet known: nothing lit. */
        static final Panel DARK = new Panel(false, false, false, false, false);

        boolean lit(int pad) {
            return switch (pad) {
                case 0 -> playing;
                case 1 -> looping;
                case 2 -> shuffle;
                case 3 -> locked;
                default -> sound;
            };
        }
    }

    /** The inventory icon: the body under a dark panel. */
    static void icon(SpeakerFinish finish, GeometrySink out, int light, int overlay) {
        body(finish, out, light, overlay);
        panel(Panel.DARK, out, light, overlay);
    }

    /** The body in the casing's material, or the parts inside a clear one, and the emitter's bezel. */
    static void body(SpeakerFinish finish, GeometrySink out, int light, int overlay) {
        if (!finish.isTransparent()) {
            CabinetRenderer.renderWoodBox(finish, X0, Y0, Z0, X1, Y1, Z1, out, light, overlay);
        }
        out.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> {
            if (finish.isTransparent()) {
                Mesh.emitBoxUnits(pose, c, X0 + 0.4f, 7.8f, Z0 + 0.8f, X1 - 0.4f, 7.95f, Z1 - 0.4f, 0x1B462C, light, overlay);
                Mesh.emitBoxUnits(pose, c, 6.8f, 7.4f, 9.0f, 9.2f, 7.8f, 12.6f, 0x3A3E44, light, overlay);
            }
            Mesh.emitOffsetDisc(pose, c, 0f, 0f, 0.5f / 16f, CabinetRenderer.at(Z0 - 0.02f), 0x0C0D0F, -1f, light, overlay);
        }));
    }

    /** The panel plate and its pads, each in its colour when lit. */
    static void panel(Panel panel, GeometrySink out, int light, int overlay) {
        out.emit(AtlasSprites.CUTOUT, AtlasSprites.white((pose, c) -> {
            Mesh.emitBoxUnits(pose, c, X0 + 0.4f, Y1, Z0 + 1f, X1 - 0.4f, PANEL_TOP - 0.05f, Z1 - 0.5f, 0x15171A, light, overlay);
            for (int i = 0; i < PAD_Z.length; i++) {
                boolean lit = panel.lit(i);
                Mesh.emitBoxUnits(pose, c, 7.4f, PANEL_TOP - 0.05f, PAD_Z[i] - 0.6f, 8.6f, PANEL_TOP, PAD_Z[i] + 0.6f,
                        lit ? PAD_RGB[i] : PAD_DARK, lit ? FULL_BRIGHT : light, overlay);
            }
        }));
    }

    /** A halo over each lit pad. */
    static void panelGlow(Panel panel, GeometrySink out, RenderType type, int overlay) {
        out.emit(type, (pose, c) -> {
            for (int i = 0; i < PAD_Z.length; i++) {
                if (panel.lit(i)) flat(pose, c, 8f, PANEL_TOP + 0.02f, PAD_Z[i], 1.6f, PAD_RGB[i], overlay);
            }
        });
    }

    /** The press flash: the lens in the nose and a wider halo around it. */
    static void glow(GeometrySink out, RenderType lens, RenderType halo, int overlay) {
        out.emit(lens, (pose, c) -> facing(pose, c, Z0 - 0.05f, 0.6f, 0xFF5040, overlay));
        out.emit(halo, (pose, c) -> facing(pose, c, Z0 - 0.1f, 2.4f, 0xFF5040, overlay));
    }

    /** A full-bright square lying flat at height y, facing up. */
    private static void flat(PoseStack.Pose pose, VertexConsumer c, float x, float y, float z, float half, int rgb,
                             int overlay) {
        float a0 = CabinetRenderer.at(x - half), a1 = CabinetRenderer.at(x + half);
        float b0 = CabinetRenderer.at(z - half), b1 = CabinetRenderer.at(z + half), h = CabinetRenderer.at(y);
        Mesh.emitQuad(pose, c, a0, h, b0, a0, h, b1, a1, h, b1, a1, h, b0, rgb, 255, 0f, 1f, 0f, FULL_BRIGHT, overlay);
    }

    /** A full-bright square across the nose at depth z, facing forward. */
    private static void facing(PoseStack.Pose pose, VertexConsumer c, float z, float half, int rgb, int overlay) {
        float a = half / 16f, d = CabinetRenderer.at(z);
        Mesh.emitQuad(pose, c, -a, -a, d, -a, a, d, a, a, d, a, -a, d, rgb, 255, 0f, 0f, -1f, FULL_BRIGHT, overlay);
    }
}
