/*
 * Keeps one caption page per key, each owning a world surface that renders a CaptionPageModel into
 * a texture. request and preview pick a texel density and go through ask, which marks the page
 * used in a memory-bounded RecentlyUsed cache and trims the cache when the page's byte size
 * changes. Page.want rebuilds the surface when its size or density changes, lays the caption out
 * again when text, style or wrap width change, and on each new composite measures the body
 * element, asking CaptionLines.nextTenths for a new scale until it stops changing. tick has to be
 * called regularly for idle pages to be released.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.core.video.CaptionLines;
import com.callaza.soundstage.core.video.CaptionStyle;
import com.callaza.soundstage.core.video.RecentlyUsed;

import dev.calbevel.armalib.ui.StreamingTexture;
import dev.calbevel.armalib.ui.surface.WorldSurface;
import dev.calbevel.armaweave.embed.ElementBox;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Caption textures for display panels. Each caption is painted by its own page into a world surface, measured there, and laid
 * out again at a smaller size until it fits the configured number of lines.
 */
public final class CaptionPages {

    /** Texels the caption paints per world block it covers. */
    static final float TEXELS_PER_BLOCK = 256f;
    /** Bounds on the texel density per caption unit. */
    static final float MIN_TEXELS_PER_UNIT = 12f;
    static final float MAX_TEXELS_PER_UNIT = 32f;
    /** Largest surface side and area, in texels. */
    static final int MAX_SIDE = 4096;
    static final long MAX_TEXELS = 2_500_000L;
    /** The editor preview's texel density, and its widest surface side. */
    static final float PREVIEW_TEXELS_PER_UNIT = 10f;
    static final int PREVIEW_SIDE = 2048;
    /** CSS pixels per caption unit. */
    static final float CSS_PER_UNIT = 4f;
    /** Clear space below the caption, in caption units. */
    static final float MARGIN_UNITS = 1f;
    /**
     * Used both as the floor for the preview density and as the window padding, in caption units,
     * when the window is visible.
     */
    static final float SLACK_UNITS = 2f;
    /** How long a page may go unused before its surface is released. */
    static final long IDLE_RELEASE_NANOS = 10_000_000_000L;
    /** Frames a freshly laid-out page is repainted for. */
    static final int REPAINT_FRAMES = 10;
    static final String PAGE = "display-caption.html";
    /** Sample captions shown while a display's editor is open, keyed by display position. */
    private static final Map<BlockPos, String> SAMPLES = new ConcurrentHashMap<>();

    /** Texture memory every caption page together may take. */
    static final long ALL_BYTES = 64 * 1024 * 1024L;
    /** Pages used within this long are kept when trimming. */
    static final long IN_USE_NANOS = 1_000_000_000L;
    /**
     * Each page is weighed by its current texture bytes, and a page the cache drops is closed,
     * releasing its surface and texture.
     */
    private static final RecentlyUsed<String, Page> PAGES = new RecentlyUsed<>(ALL_BYTES, Page::bytes, (key, page) -> page.close());
    /**
     * Never reset, even by clear, so every registered caption texture gets a distinct path.
     */
    private static int nextId;

    private CaptionPages() {
    }

    /**
     * The texel density to paint a caption of this size at: clamped, rounded to quarter steps, then lowered until the surface
     * fits the side and area limits.
     */
    public static float texelsPerUnit(float blocksPerUnit, float widthUnits, float heightUnits) {
        // Clamped to 12 to 32; a scale of 1/16 block per unit gives 256/16 = 16.
        float u = Math.max(MIN_TEXELS_PER_UNIT, Math.min(MAX_TEXELS_PER_UNIT, TEXELS_PER_BLOCK * blocksPerUnit));
        // Rounds to the nearest quarter: 13.1 becomes 13.0 and 13.2 becomes 13.25.
        u = Math.round(u * 4f) / 4f; // quarter steps
        // Each quarter step is retested against both limits, and the loop stops at 1. Example: 56
        // × 42 units at 32 is 1792 × 1344 = 2,408,448 texels, within both limits, so 32 stays.
        while (u > 1f && (widthUnits * u > MAX_SIDE || (long) (widthUnits * u) * (long) (heightUnits * u) > MAX_TEXELS)) {
            u -= 0.25f;
        }
        return u;
    }

    /** What a caption page shows: its texture, its size in caption units, the foot, the line count and the crop origin. */
    public record Shown(Identifier texture, float widthUnits, float heightUnits,
                        float footUnits, float lines, float u0, float v0) {
    }

    /** The width in caption units of a caption page wrapping at {@code maxUnits}. */
    private static float width(int maxUnits) {
        // maxUnits 40 gives a 56-unit page.
        return maxUnits + 16f;
    }

    /** The height in caption units of a caption page for the style's line count. */
    private static float height(CaptionStyle style) {
        // Twelve units per line plus 6; three lines give 42 units.
        return style.lines() * 12f + 6f;
    }

    /** The caption for {@code text} at this world scale; null until the surface has a texture. */
    @Nullable
    public static Shown request(String key, String text, int maxUnits, float blocksPerUnit, CaptionStyle style) {
        float w = width(maxUnits);
        float h = height(style);
        return ask(key, text, maxUnits, texelsPerUnit(blocksPerUnit, w, h), style);
    }

    /** The caption for the editor preview, painted at the preview's fixed texel density. */
    @Nullable
    public static Shown preview(String key, String text, int maxUnits, CaptionStyle style) {
        float u = PREVIEW_TEXELS_PER_UNIT;
        // Lower the density until the surface fits the preview side.
        while (u > SLACK_UNITS && width(maxUnits) * u > PREVIEW_SIDE) {
            u -= 0.5f;
        }
        return ask("preview/" + key, text, maxUnits, u, style);
    }

    /** The localised sample caption: a tag line and two lines of text. */
    public static String sampleText() {
        return Component.translatable("gui.soundstage.caption.sample.tag").getString() + "\n"
                + Component.translatable("gui.soundstage.caption.sample.line1").getString() + "\n"
                + Component.translatable("gui.soundstage.caption.sample.line2").getString();
    }

    /** Show a sample caption on a display. */
    public static void showSample(BlockPos display, String text) {
        // Stored under an immutable copy, so a caller's mutable position changing later cannot
        // move the key.
        SAMPLES.put(display.immutable(), text);
    }

    /** Stop showing a sample caption on a display. */
    public static void hideSample(BlockPos display) {
        SAMPLES.remove(display);
    }

    /** The sample caption shown on a display, if there is one. */
    @Nullable
    public static String sample(BlockPos display) {
        return SAMPLES.isEmpty() ? null : SAMPLES.get(display);
    }

    /** Releases pages that have gone unused for too long. */
    public static void tick() {
        // Pages unused for more than ten seconds are dropped and closed by the cache.
        PAGES.dropIdle(System.nanoTime(), IDLE_RELEASE_NANOS);
    }

    /** Drops every page and every sample. */
    public static void clear() {
        PAGES.clear();
        SAMPLES.clear();
    }

    @Nullable
    private static Shown ask(String key, String text, int maxUnits, float u, CaptionStyle style) {
        long now = System.nanoTime();
        // Returns the page under this key, creating an empty one on first use, and records it as
        // used now.
        Page page = PAGES.use(key, k -> new Page(), now);
        long before = page.bytes();
        Shown shown = page.want(text, maxUnits, u, style);
        // The size changes only when the surface was rebuilt; trimming then keeps pages used
        // within the last second.
        if (page.bytes() != before) {
            PAGES.trim(now, IN_USE_NANOS);
        }
        return shown;
    }

    /**
     * One caption page: its surface, the model it is templated from, and the state of fitting the current layout into the
     * configured lines.
     */
    private static final class Page {

        final CaptionPageModel model = new CaptionPageModel();
        @Nullable WorldSurface surface;
        @Nullable Identifier id;
        /** What the current layout was made from. */
        @Nullable String text;
        @Nullable CaptionStyle style;
        float widthUnits;
        float heightUnits;
        float texelsPerUnit;
        int maxUnits;
        /** Frames still to repaint after a layout. */
        int fresh;
        /** The text size in tenths of the configured size. */
        int tenths;
        /** Counts layouts; each layout's element ids carry it, so a new layout's elements are told apart from the old. */
        int generation;
        /** The last layout that finished fitting; negative until one has. */
        int settled = -1;
        /** The layout and the composite the last answer was read for. */
        int readGeneration = -1;
        /**
         * Together with readGeneration this lets want return the cached answer until something new
         * could be measured.
         */
        long readFrame = -1;
        /** The current layout has not been measured as fitting yet. */
        boolean fitting;
        /**
         * Empty before the first layout, so surface lookups find nothing.
         */
        String capId = "", bodyId = "", settledCapId = "";
        @Nullable Shown read;

        long bytes() {
            if (surface == null) {
                return 0;
            }
            // Four bytes per texel; 56 × 42 units at 16 texels per unit is 896 × 672 × 4 =
            // 2,408,448 bytes.
            return 4L * (long) (widthUnits * texelsPerUnit) * (long) (heightUnits * texelsPerUnit);
        }

        @Nullable
        Shown want(String text, int maxUnits, float u, CaptionStyle style) {
            float w = width(maxUnits), h = height(style);
            // Density is in texels per unit while the surface takes texels per CSS pixel, hence
            // the division by CSS_PER_UNIT.
            if (surface == null || w != widthUnits || h != heightUnits || u != texelsPerUnit) {
                close();
                surface = new WorldSurface(
                        ArmaWeaveScreens.cards(),
                        CaptionPages.PAGE,
                        model,
                        w * CSS_PER_UNIT,
                        h * CSS_PER_UNIT,
                        u / CSS_PER_UNIT,
                        true, true);
                widthUnits = w;
                heightUnits = h;
                texelsPerUnit = u;
                this.text = null; // a fresh page has shown nothing
                settled = -1;     // nor measured anything
            }
            // Any change in text, style or wrap width restarts fitting from full size.
            if (!text.equals(this.text) || !style.equals(this.style) || maxUnits != this.maxUnits) {
                this.text = text;
                this.style = style;
                this.maxUnits = maxUnits;
                lay(10);
            }
            // Keep repainting for a few frames after a layout.
            if (fresh > 0) {
                fresh--;
                // A fresh layout is repainted on each of the next REPAINT_FRAMES calls.
                surface.repaint();
            }
            // Marks the surface wanted this frame, passing the page area in square CSS pixels.
            surface.seen(w * h * CSS_PER_UNIT * CSS_PER_UNIT);
            StreamingTexture texture = surface.texture();
            // A zero-width texture means the surface has not composited yet.
            if (texture.width() == 0) {
                return null;
            }

            if (id == null) {
                // Registered once per surface; close releases it, and the next rebuilt surface
                // gets a new path.
                id = Identifier.fromNamespaceAndPath("soundstage", "caption_page/" + nextId++);
                Minecraft.getInstance().getTextureManager().register(id, texture);
            }

            // Nothing new can be read until the surface composites again or the layout changes.
            long frame = surface.composites();
            if (read != null && frame == readFrame && generation == readGeneration) {
                return read;
            }

            ElementBox body = surface.find(bodyId);
            if (body != null) {
                // nextTenths gets the current scale, the measured body height and the fixed
                // allowed height; a changed scale starts a new layout, an unchanged one settles
                // the current layout.
                int next = CaptionLines.nextTenths(tenths, body.height(), CaptionPageModel.allowedHeight(style, CaptionPages.CSS_PER_UNIT));
                if (next != tenths) {
                    lay(next);
                } else if (fitting) {
                    fitting = false;
                    settled = generation;
                    settledCapId = capId;
                }
            }

            // While a layout is still being fitted, the frame of the last settled layout is the one measured.
            ElementBox cap = surface.find(fitting ? settledCapId : capId);
            // Until a layout has settled and its frame is found, the answer has zero foot and zero
            // lines, with a crop origin of (0.5, 1).
            read = cap != null && settled >= 0 ? shown(cap, w, h, style) : new Shown(id, w, h, 0, 0, 0.5f, 1);
            readFrame = frame;
            readGeneration = generation;
            return read;
        }

        /** Lay the caption out at this many tenths of the configured size and publish it. */
        private void lay(int tenths) {
            this.tenths = tenths;
            // The generation is bumped before the ids are derived, so the new layout's elements
            // never share ids with the old.
            generation++;
            this.capId = CaptionPageModel.capId(generation);
            this.bodyId = CaptionPageModel.bodyId(generation);
            fitting = true;
            model.set(CaptionLines.paragraphs(text, style), tenths, style, CaptionPages.CSS_PER_UNIT,
                    CaptionPages.MARGIN_UNITS, maxUnits, generation);
            // The model is filled before publish, so the page reads the new layout's values and
            // ids.
            surface.publish();
            fresh = CaptionPages.REPAINT_FRAMES;
        }

        private Shown shown(ElementBox cap, float w, float h, CaptionStyle style) {
            // The window padding on each side, in caption units.
            float window = style.windowOpacity() > 0 ? CaptionPages.SLACK_UNITS : 0;
            float pageW = w * CSS_PER_UNIT, pageH = h * CSS_PER_UNIT;
            // Half the visible width: from the page centre to the farther side of the frame, plus a margin.
            float half = Math.max(pageW / 2 - cap.x(), cap.x() + cap.width() - pageW / 2) + 12;
            // The frame height in units, less the window padding top and bottom, at 12 units per
            // line: a 152px frame with window 2 gives (38 − 4) / 12 ≈ 2.83.
            float lines = (cap.height() / CSS_PER_UNIT - 2 * window) / 12f;
            if (lines <= 0) {
                return new Shown(id, w, h, 0, 0, 0.5f, 1);
            }
            // Space from the bottom of the frame to the bottom of the page, in caption units.
            float foot = (pageH - cap.y() - cap.height()) / CSS_PER_UNIT + window;
            // With half 84 on a 224px page, u0 = 0.5 − 0.375 = 0.125; never negative.
            float u0 = Math.max(0, 0.5f - half / pageW);
            // The crop starts one caption unit above the frame, as a fraction of the page height,
            // and not above 0.
            float v0 = Math.max(0, (cap.y() - CSS_PER_UNIT) / pageH);
            return new Shown(id, w, h, foot, lines, u0, v0);
        }

        /**
         * The layout fields stay as they are; want clears text after rebuilding, which forces a
         * new layout.
         */
        void close() {
            if (surface != null) {
                surface.close();
            }
            if (id != null) {
                Minecraft.getInstance().getTextureManager().release(id);
            }
            surface = null;
            id = null;
            read = null;
            settled = -1;
        }
    }
}
