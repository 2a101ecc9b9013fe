/*
 * Shows a notification through the game's toast manager, built with Builder and keyed by a token,
 * so a repeated show() refreshes the toast already up instead of adding another. update() turns
 * the display time into SHOW or HIDE. Each draw either paints the plain 200 by 40 panel with
 * ellipsized text or, when the content carries a page spec, hands the page values to a
 * ToastPageSurface and blits its pixel texture scaled by the GUI scale. The page surface is
 * created on the first page draw and released again while the content is plain.
 */
package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.core.ui.Theme;
import dev.calbevel.armalib.ui.surface.ModResources;
import dev.calbevel.armalib.ui.surface.WorldSurface;

import java.util.Objects;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;

/// A notification drawn where the game already draws its toasts.
///
/// The default layout is a plain bordered panel with a heading, title and
/// subtitle, plus optional artwork or an icon. `page` swaps in a page from
/// mod resources instead, inside the same frame.
public final class UiToast implements Toast {
    /**
     * Size of the plain layout in GUI units, and also the default page size in Builder.
     */
    public static final int WIDTH = 200;
    public static final int HEIGHT = 40;

    /// Size of the artwork panel left of the text.
    private static final int ART_WIDTH = 44;
    private static final int ART_HEIGHT = 30;

    /**
     * Identity the toast manager uses to find this toast again; show() looks it up together with
     * UiToast.class.
     */
    private final Object token;

    /**
     * Replaced by show() when a toast with the same token is already up; width, height, update and
     * draw all read the latest value.
     */
    private Content content;
    /**
     * Value of timeSinceLastVisible at the last start or restart; the display time is measured
     * from here.
     */
    private long shownAt;
    /**
     * Starts true so the first update() anchors shownAt; show() sets it again to restart the
     * countdown.
     */
    private boolean restarted = true;
    private Toast.Visibility visibility = Visibility.SHOW;
    /**
     * Null until a page is first drawn.
     */
    private ToastPageSurface<PageBacking> pages;

    public record PageValues(String heading, String title, String subtitle, String artwork) {
        /**
         * Nulls become empty strings, so a page bound to these values never receives null.
         */
        public PageValues {
            heading = heading == null ? "" : heading;
            title = title == null ? "" : title;
            subtitle = subtitle == null ? "" : subtitle;
            artwork = artwork == null ? "" : artwork;
        }
    }

    public static Builder builder(Object token) {
        return new Builder(token);
    }

    /**
     * Everything one show() describes; a non-null page selects the page layout over the plain one.
     */
    private record Content(
            Theme theme, UiIcon icon, Component heading, String title, String subtitle, String artworkUrl,
            long displayMillis, ToastPageSurface.Spec page) {
        PageValues values() {
            // A null heading and a null or blank artwork both become empty strings; any other
            // artwork is passed with the mc:art: prefix added.
            return new PageValues(heading == null ? "" : heading.getString(), title, subtitle,
                    artworkUrl == null || artworkUrl.isBlank() ? "" : "mc:art:" + artworkUrl);
        }
    }

    private UiToast(Object token, Content content) {
        this.token = token;
        this.content = content;
    }

    @Override
    public Object getToken() {
        return token;
    }

    @Override
    public int width() {
        // A page toast takes its size from the spec; a plain one is always 200 by 40.
        return content.page == null ? WIDTH : content.page.width();
    }

    @Override
    public int height() {
        return content.page == null ? HEIGHT : content.page.height();
    }

    @Override
    public Visibility getWantedVisibility() {
        return visibility;
    }

    @Override
    public void update(ToastManager manager, long timeSinceLastVisible) {
        // Anchoring on the first update after a restart means the countdown runs from that update,
        // not from when the toast was built.
        if (restarted) {
            shownAt = timeSinceLastVisible;
            restarted = false;
        }
        // Example: the default 5000 ms with a multiplier of 1.5 gives 7500, so with shownAt at 0
        // the toast stays shown while timeSinceLastVisible is below 7500 and is hidden from then
        // on.
        double lifetime = content.displayMillis * manager.getNotificationDisplayTimeMultiplier();
        visibility = timeSinceLastVisible - shownAt < lifetime
                ? Visibility.SHOW : Visibility.HIDE;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor raw, Font font, long timeSinceLastVisible) {
        draw(UiGraphics.of(raw), font);
    }

    private void draw(UiGraphics g, Font font) {
        Content c = content;
        // The page layout draws only the page, with none of the plain frame below.
        if (c.page != null) {
            drawPage(g, c);
            return;
        }
        if (pages != null) {
            // Content can change from a page to plain through show(), so a page surface left from
            // earlier content is released on each plain draw.
            pages.release();
        }
        Theme theme = c.theme;

        // Border, inset fill.
        UiDraw.roundRect(g, 0, 0, WIDTH, HEIGHT, 5, theme.border());
        // Filling one unit inside the border colour with the panel colour leaves a one-unit border
        // ring.
        UiDraw.roundRect(g, 1, 1, WIDTH - 2, HEIGHT - 2, 4, theme.panel());

        int textX;
        // Artwork takes priority over the icon; a non-null result means it was drawn, and the text
        // then starts at 6 + 44 + 8 = 58.
        if (UiDraw.artwork(g, c.artworkUrl, 6, 5, ART_WIDTH, ART_HEIGHT, 3, theme.panel()) != null) {
            textX = 6 + ART_WIDTH + 8;
        } else if (c.icon != null) {
            // The icon is centred at x 18 on the vertical middle, y 20, and is 16 units across.
            UiDraw.iconCentred(g, c.icon, 18, HEIGHT / 2.0, 16, theme.accent());
            textX = 36;
        } else {
            textX = 11;
        }
        // A right margin of 7 leaves 135 units of text width after artwork, 157 after an icon and
        // 182 with neither.
        int textWidth = WIDTH - textX - 7;
        // Long text is ellipsized rather than wrapped.
        if (c.heading != null) {
            // The heading is a Component and is drawn without ellipsizing.
            g.text(font, c.heading, textX, 6, theme.accent());
        }
        if (c.title != null) {
            g.text(font, ellipsize(font, c.title, textWidth), textX, 17, theme.text());
        }
        // An empty subtitle is skipped along with a null one.
        if (c.subtitle != null && !c.subtitle.isEmpty()) {
            g.text(font, ellipsize(font, c.subtitle, textWidth), textX, 28, theme.muted());
        }
    }

    private void drawPage(UiGraphics g, Content c) {
        if (pages == null) {
            // PageBacking::open is what builds the backing for a spec.
            pages = new ToastPageSurface<>(PageBacking::open);
        }

        // A toast is drawn in GUI units while the page is backed by pixels:
        // scale down by the GUI scale and blit the texture 1:1.
        double guiScale = UiGraphics.guiScale();
        // The current spec, values and GUI scale are handed over on every frame.
        PageBacking backing = pages.update(c.page, c.values(), guiScale);
        Identifier id = backing.surface.id();
        // With no texture id yet, nothing is drawn this frame.
        if (id == null) {
            return;
        }
        // Example: at GUI scale 2 the unit is 0.5, so a 400 by 80 pixel texture covers 200 by 40
        // GUI units.
        float unit = (float) (1.0 / guiScale);
        g.pushPose();
        g.scale(unit, unit);
        g.blitPremultiplied(id, backing.surface.texture().width(),
                backing.surface.texture().height());
        g.popPose();
    }

    /**
     * Two seconds in nanoseconds, passed to closeAfterUnseen for each page surface.
     */
    private static final long PAGE_UNSEEN_NANOS = 2_000_000_000L;

    /**
     * Adapts a WorldSurface to the Backing calls that ToastPageSurface makes, forwarding each one.
     */
    private static final class PageBacking implements ToastPageSurface.Backing {
        private final WorldSurface surface;

        private PageBacking(WorldSurface surface) {
            this.surface = surface;
        }

        static PageBacking open(ToastPageSurface.Spec spec, PageValues values, float scale) {
            var surface = new WorldSurface(
                    spec.resources(), spec.page(), values, spec.width(), spec.height(), scale);
            surface.closeAfterUnseen(PAGE_UNSEEN_NANOS);
            return new PageBacking(surface);
        }

        @Override
        public void publish(PageValues values) {
            surface.publish(values);
        }

        @Override
        public void resize(float width, float height, float scale) {
            // Resizing goes through the surface's view rather than through the surface itself.
            surface.view().resize(width, height, scale);
        }

        @Override
        public void seen(float projectedArea) {
            surface.seen(projectedArea);
        }

        @Override
        public boolean closed() {
            return surface.closed();
        }

        @Override
        public void close() {
            surface.close();
        }
    }

    public static final class Builder {
        private final Object token;
        /**
         * Defaults are the default theme and 5000 ms, with a page size of 200 by 40 and every
         * other field null.
         */
        private Theme theme = Theme.DEFAULT;
        private UiIcon icon;
        private Component heading;
        private String title;
        private String subtitle;
        private String artworkUrl;
        private long displayMillis = 5000L;
        private ModResources pageResources;
        private String pageName;
        private int pageWidth = WIDTH;
        private int pageHeight = HEIGHT;

        private Builder(Object token) {
            this.token = Objects.requireNonNull(token, "token");
        }

        public Builder theme(Theme value) {
            // The theme may not be null, because draw reads its colours without a check.
            this.theme = Objects.requireNonNull(value);
            return this;
        }

        public Builder icon(UiIcon value) {
            this.icon = value;
            return this;
        }

        public Builder heading(Component value) {
            this.heading = value;
            return this;
        }

        public Builder title(String value) {
            this.title = value;
            return this;
        }

        public Builder subtitle(String value) {
            this.subtitle = value;
            return this;
        }

        /// Artwork drawn left of the text, inside the fixed toast area. When it
        /// can't be drawn, the icon is used instead.
        public Builder artwork(String value) {
            this.artworkUrl = value;
            return this;
        }

        /// How long the toast stays on screen, before the game's display time
        /// multiplier is applied.
        public Builder displayMillis(long value) {
            this.displayMillis = value;
            return this;
        }

        /// A page to draw in place of the default plain layout, bound to
        /// [PageValues] so it can show the heading, title, subtitle and artwork.
        /// Nothing is drawn around the page.
        public Builder page(ModResources resources, String page) {
            this.pageResources = Objects.requireNonNull(resources, "resources");
            this.pageName = Objects.requireNonNull(page, "page");
            return this;
        }

        /// The area a `page` toast is given, in the same units as the plain
        /// toast's size. Does nothing unless `page` is also called.
        public Builder pageSize(int width, int height) {
            // Zero or negative sizes are rejected at once, so pageSize(0, 40) throws.
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("size " + width + "x" + height);
            }
            this.pageWidth = width;
            this.pageHeight = height;
            return this;
        }

        public void show() {
            // Only a named page produces a spec; pageSize on its own leaves the plain layout.
            ToastPageSurface.Spec page = pageName == null ? null
                    : new ToastPageSurface.Spec(pageResources, pageName, pageWidth, pageHeight);
            var content = new Content(theme, icon, heading, title, subtitle, artworkUrl,
                    displayMillis, page);
            var toasts = Minecraft.getInstance().gui.toastManager();
            UiToast existing = toasts.getToast(UiToast.class, token);
            if (existing != null) {
                // The existing toast's content is swapped instead of a second toast being added,
                // and restarted makes its next update re-anchor the display time.
                existing.content = content;
                existing.restarted = true;
            } else {
                toasts.addToast(new UiToast(token, content));
            }
        }
    }

    private static String ellipsize(Font font, String value, int maxWidth) {
        // Null, empty and fitting strings come back unchanged.
        if (value == null || value.isEmpty() || font.width(value) <= maxWidth) {
            return value;
        }
        // Room left for the head once the three dots are reserved; clamping at 0 means a width
        // narrower than the dots never asks for a negative head.
        int room = Math.max(0, maxWidth - font.width("..."));
        return font.getSplitter().plainHeadByWidth(value, room, Style.EMPTY) + "...";
    }
}
