/*
 * A thin wrapper around one GuiGraphicsExtractor that forwards text, fills, scissor, pose and blit
 * calls. It also holds a tint colour that every later blit uses until it is reset. Static helpers
 * register images as dynamic textures and release them, notifying GameSurfaces of both, and
 * convert ARGB arrays into images. Text colours pass through a check that logs each colour whose
 * top byte is zero only once.
 */
package dev.calbevel.armalib.ui;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.textures.FilterMode;

import dev.calbevel.armalib.ui.surface.GameSurfaces;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;

/**
 * A GUI graphics facade over vanilla's extractor: text, fills, scissor, tinted blits, pose changes, and
 * dynamic texture registration.
 */
public final class UiGraphics {

    /** The colours already warned about, so each costs one log line. */
    private static final Set<Integer> WARNED = ConcurrentHashMap.newKeySet();

    /**
     * Opaque white leaves blits uncoloured; UiDraw sets this per shape and restores it afterwards.
     */
    private int tint = 0xFF_FFFFFF;

    private final GuiGraphicsExtractor g;

    private UiGraphics(GuiGraphicsExtractor graphics) {
        g = graphics;
    }

    public static UiGraphics of(GuiGraphicsExtractor graphics) {
        return new UiGraphics(graphics);
    }

    /** Vanilla's own extractor. */
    public GuiGraphicsExtractor raw() {
        return g;
    }

    /** Warns once per colour when a text colour has no alpha byte, and passes the colour through. */
    private static int checked(int argb) {
        // add returns true only the first time a colour is seen; the exception is logged only for
        // its stack trace.
        if (argb >>> 24 == 0 && WARNED.add(argb)) {
            ArmaUi.LOGGER.warn("Text drawn in 0x{} has no alpha byte, and from Minecraft 1.21.6 draws as nothing; write 0xFF{}",
                    String.format("%06X", argb), String.format("%06X", argb & 0xFFFFFF),
                    new IllegalArgumentException("here"));
        }
        return argb;
    }

    public void text(Font font, String text, int x, int y, int argb) {
        g.text(font, text, x, y, checked(argb), false);
    }

    public void text(Font font, Component text, int x, int y, int argb) {
        g.text(font, text, x, y, checked(argb), false);
    }

    public void text(Font font, FormattedCharSequence text, int x, int y, int argb) {
        g.text(font, text, x, y, checked(argb), false);
    }

    /** Centres on {@code centreX}. */
    public void textCentred(Font font, Component text, int centreX, int y, int argb) {
        // Integer halving of the width shifts odd-width text left by half a pixel.
        g.text(font, text, centreX - font.width(text) / 2, y, checked(argb), false);
    }

    /** Draws a widget through its {@code extractRenderState}. */
    public void render(Renderable widget, int mouseX, int mouseY, float partialTick) {
        widget.extractRenderState(g, mouseX, mouseY, partialTick);
    }

    public void fill(int x0, int y0, int x1, int y1, int argb) {
        g.fill(x0, y0, x1, y1, argb);
    }

    public void enableScissor(int x0, int y0, int x1, int y1) {
        g.enableScissor(x0, y0, x1, y1);
    }

    public void disableScissor() {
        g.disableScissor();
    }

    public void blit(Identifier texture, int x, int y, int width, int height,
            float u, float v, int uWidth, int vHeight, int textureWidth, int textureHeight) {
        // The current tint is passed as the blit colour.
        g.blit(RenderPipelines.GUI_TEXTURED, texture, x, y, u, v,
                width, height, uWidth, vHeight, textureWidth, textureHeight, tint);
    }

    /** Blits a whole texture with premultiplied alpha, untinted. */
    public void blitPremultiplied(Identifier texture, int w, int h) {
        // The texture is drawn whole at the origin, at a size of w by h with no scaling.
        g.blit(RenderPipelines.GUI_TEXTURED_PREMULTIPLIED_ALPHA, texture, 0, 0, 0f, 0f, w, h, w, h, w, h);
    }

    /** Starts a new stratum, so the overlay draws above what was drawn before it. */
    public void beginOverlay() {
        g.nextStratum();
    }

    /** Ends an overlay pass; there is nothing to undo. */
    public void endOverlay() {
    }

    public void pushPose() {
        g.pose().pushMatrix();
    }

    public void popPose() {
        g.pose().popMatrix();
    }

    public void scale(float x, float y) {
        g.pose().scale(x, y);
    }

    /** Translates in x and y; {@code z} is ignored. */
    public void translate(double x, double y, double z) {
        // The pose is a 2D matrix, so there is no z axis.
        g.pose().translate((float) x, (float) y);
    }

    public void rotate(float radians) {
        g.pose().rotate(radians);
    }

    /** Applies to blits only - fills carry their own colour. */
    public void tint(int argb) {
        tint = argb;
    }

    public void resetTint() {
        tint = 0xFF_FFFFFF;
    }

    /**
     * Registers a {@link NativeImage} as a dynamic texture under a fresh id and returns that id to blit;
     * {@code smooth} samples it with linear filtering.
     */
    public static Identifier registerTexture(String prefix, NativeImage image, boolean smooth) {
        // A static counter makes every id unique, so repeated registrations never replace one
        // another.
        Identifier id = Identifier.withDefaultNamespace(
                "dynamic/" + prefix + "_" + NEXT_TEXTURE.incrementAndGet());
        // The anonymous subclass swaps in a linear-filtering, repeating sampler when smooth is
        // set.
        DynamicTexture texture = smooth
                ? new DynamicTexture(id::toString, image) {
                    { sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR); }
                }
                : new DynamicTexture(id::toString, image);
        Minecraft.getInstance().getTextureManager().register(id, texture);
        return id;
    }

    /** Registers ARGB pixels as a dynamic texture; see {@link #registerTexture(String, NativeImage, boolean)}. */
    public static Identifier registerTexture(String prefix, int width, int height, int[] argb, boolean smooth) {
        return registerTexture(prefix, image(width, height, argb), smooth);
    }

    /**
     * Registers ARGB pixels under a texture id the caller chose, replacing whatever was registered there.
     * Returns false when the id does not parse.
     */
    public static boolean putTexture(String id, int width, int height, int[] argb, boolean smooth) {
        // An unparsable id returns false before any image is built.
        Identifier location = Identifier.tryParse(id);
        if (location == null) {
            return false;
        }
        NativeImage image = image(width, height, argb);
        DynamicTexture texture = smooth
                ? new DynamicTexture(location::toString, image) {
                    { sampler = RenderSystem.getSamplerCache().getRepeat(FilterMode.LINEAR); }
                }
                : new DynamicTexture(location::toString, image);
        Minecraft.getInstance().getTextureManager().register(location, texture);
        // Surfaces are told of the change using the id's string form.
        GameSurfaces.textureChanged(location.toString());
        return true;
    }

    /** The image's pixels, row by row. */
    public static int[] argb(NativeImage image) {
        int w = image.getWidth(), h = image.getHeight();
        int[] argb = new int[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // The index is y * w + x, the same row-major order that image expects.
                argb[y * w + x] = image.getPixel(x, y);
            }
        }
        return argb;
    }

    public static void releaseTexture(String id) {
        Identifier location = Identifier.tryParse(id);
        if (location != null) {
            releaseTexture(location);
        }
    }

    static NativeImage image(int width, int height, int[] argb) {
        // argb must hold at least width * height entries, read in the same row-major order.
        NativeImage image = new NativeImage(width, height, false);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setPixel(x, y, argb[y * width + x]);
            }
        }
        return image;
    }

    private static final AtomicInteger NEXT_TEXTURE = new AtomicInteger();

    public static void releaseTexture(Identifier id) {
        Minecraft.getInstance().getTextureManager().release(id);
        // Releasing notifies GameSurfaces just as registering does.
        GameSurfaces.textureChanged(id.toString());
    }

    public static double guiScale() {
        return Minecraft.getInstance().getWindow().getGuiScale();
    }
}
