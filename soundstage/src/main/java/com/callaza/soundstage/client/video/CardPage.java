/*
 * Shares one world-surface page per Key between every reader, counting acquire and release calls
 * and closing the surface and its texture when the count drops to zero. show turns a
 * NowPlayingCardPainter description into CSS style strings through fill, skipping the work when
 * the description, art key and background are all unchanged, then publishes and repaints. frame
 * marks the surface wanted, registers its texture the first time one exists, and wraps it as a
 * receiver frame.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.core.video.NowPlayingCardPainter;

import dev.calbevel.armalib.ui.StreamingTexture;
import dev.calbevel.armalib.ui.surface.WorldSurface;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The now-playing card, painted by its own page into a world surface. One page is shared by every reader of the same key and
 * closed when the last of them releases it.
 */
public final class CardPage {

    /** What one shared card is keyed by. */
    public record Key(BlockPos receiver, int width, int height, boolean scene) {
    }

    private static final String PAGE = "card.html";
    /** The background the page paints itself when GPU compositing is unavailable. */
    static final String BARE_BACKGROUND = "background: #0b1016;";
    /** Cards shared by key. */
    private static final Map<Key, CardPage> SHARED = new HashMap<>();
    /** Numbers the registered card textures. */
    private static int nextId;

    /** A card's picture: its rectangle, its corner rounding, and the picture that sits in it. */
    public record Picture(String style, String src) {
    }

    /** A card's frames. */
    public record Box(String style) {
    }

    /** One line of a card's text, styled inline. */
    public record Line(String style, String dot, String clamp, String text, String tail) {
    }

    /** One card's text block: where it sits, where in it the lines go, and the lines. */
    public record Text(String style, List<Line> items) {
    }

    /** What the card's document is templated from. */
    public static final class Model {
        /**
         * Package-private so fill can write them; the page template reads them through the
         * getters.
         */
        String back = "";
        List<Picture> pictures = List.of();
        List<Box> boxes = List.of();
        List<Text> texts = List.of();

        public String getBack() {
            return back;
        }

        public List<Picture> getPictures() {
            return pictures;
        }

        public List<Box> getBoxes() {
            return boxes;
        }

        public List<Text> getTexts() {
            return texts;
        }
    }

    private final Model model = new Model();
    private final Key key;
    private final WorldSurface surface;
    @Nullable
    private Identifier id;
    private int users;
    /** What the model was last filled from, so an unchanged card is not refilled. */
    @Nullable
    private NowPlayingCardPainter.Shown shown;
    /** The art key the card shows, or empty while none is known. */
    private String art = "";
    /** The background the model was last filled with. */
    private String back = "";

    private CardPage(Key key) {
        this.key = key;
        // The last argument follows !GpuCompose.available(), the same test show uses to pick the
        // background.
        surface = new WorldSurface(
                ArmaWeaveScreens.cards(), PAGE, model, key.width(), key.height(), 1f, true,
                !GpuCompose.available());
    }

    static CardPage acquire(Key key) {
        // The page is created on the first acquire for a key; every acquire must be matched by one
        // release.
        CardPage page = SHARED.computeIfAbsent(key, CardPage::new);
        page.users++;
        return page;
    }

    Key key() {
        return key;
    }

    /** Fill the page from a card description and repaint it, unless nothing changed. */
    void show(NowPlayingCardPainter.Shown shown, String art) {
        // Without GPU compositing the page paints its own background.
        String back = GpuCompose.available() ? "" : BARE_BACKGROUND;
        // All three inputs are compared, so a change in GPU compositing availability alone still
        // refills the page.
        if (shown.equals(this.shown) && art.equals(this.art) && back.equals(this.back)) {
            return;
        }
        this.shown = shown;
        this.art = art;
        this.back = back;
        // With no art key the picture source is empty; otherwise the key gets the "mc:art:"
        // prefix.
        fill(model, shown, art.isEmpty() ? "" : "mc:art:" + art, back);
        surface.publish();
        surface.repaint();
    }

    /** Template a description into its model. */
    static void fill(Model model, NowPlayingCardPainter.Shown shown, String picture, String back) {
        List<Picture> pictures = new ArrayList<>();
        for (NowPlayingCardPainter.Picture p : shown.pictures()) {
            String style = rect(p.x(), p.y(), p.width(), p.height()) + radius(p.radius());
            // Placeholder pictures always show the music icon, whatever the art key is.
            pictures.add(p.placeholder() ?
                    new Picture(style + placeholder(p), "icon:music") :
                    new Picture(style, picture));
        }

        List<Box> boxes = new ArrayList<>();
        for (NowPlayingCardPainter.Box b : shown.boxes()) {
            String style = rect(b.x(), b.y(), b.width(), b.height()) + radius(b.radius());
            // A fill of 0 adds no background, and a border appears only for a positive width.
            if (b.fill() != 0) {
                style = style + "background: " + colour(b.fill()) + "; ";
            }
            if (b.borderWidth() > 0) {
                style = style + "border: " + px(b.borderWidth()) + " solid " + colour(b.border()) + "; ";
            }
            boxes.add(new Box(style));
        }

        List<Text> texts = new ArrayList<>();
        for (NowPlayingCardPainter.TextBlock t : shown.texts()) {
            List<Line> items = new ArrayList<>();
            for (NowPlayingCardPainter.Item i : t.items()) {
                // Empty items are dropped, and a block left with none is omitted entirely.
                if (!i.text().isEmpty()) {
                    items.add(line(i, t.align()));
                }
            }
            if (items.isEmpty()) {
                continue;
            }
            texts.add(new Text(
                    rect(t.x(), t.top(), t.width(), t.height()) +
                            "justify-content: " + place(t.place()) + "; " +
                            "text-align: " + align(t.align()) + "; ",
                    List.copyOf(items)));
        }

        // The lists are built first and assigned at the end as unmodifiable copies, so the model
        // holds no list that fill keeps changing.
        model.back = back;
        model.pictures = List.copyOf(pictures);
        model.boxes = List.copyOf(boxes);
        model.texts = List.copyOf(texts);
    }

    /** The surface's texture, or null before its first composite. */
    @Nullable
    StreamingTexture texture() {
        StreamingTexture texture = surface.texture();
        // A zero width means the surface has not composited yet.
        return texture.width() == 0 ? null : texture;
    }

    /** Mark the surface as wanted this frame. */
    void seen() {
        // Marks the surface wanted, passing the card's area in page pixels.
        surface.seen((float) key.width() * key.height());
    }

    /** Composites done so far. */
    long composites() {
        return surface.composites();
    }

    /**
     * The composited card as a frame, registering its texture on first use. Null while it has not composited yet. Marks the
     * surface as wanted first.
     */
    @Nullable
    ClientVideoReceivers.Frame frame() {
        seen();
        StreamingTexture texture = texture();
        if (texture == null) {
            return null;
        }
        if (id == null) {
            id = Identifier.fromNamespaceAndPath("soundstage", "card_page/" + nextId++);
            Minecraft.getInstance().getTextureManager().register(id, texture);
        }
        return new ClientVideoReceivers.Frame(id, key.width(), key.height(), Long.MIN_VALUE);
    }

    void release() {
        // Only the last holder's release removes the shared entry, closes the surface and releases
        // the texture.
        if (--users > 0) {
            return;
        }
        SHARED.remove(key);
        surface.close();
        if (id != null) {
            Minecraft.getInstance().getTextureManager().release(id);
        }
        id = null;
    }

    /** Styles a placeholder picture: fixed colours, and padding that centres a glyph half the picture's size. */
    private static String placeholder(NowPlayingCardPainter.Picture p) {
        // An 80 × 60 picture gives a 30px glyph and padding of 15px top and bottom and 25px left
        // and right.
        float note = Math.min(p.width(), p.height()) * 0.5f;
        return "background: " + colour(0xFF243244) + "; color: " + colour(0xFF8593A1) + "; " +
                "padding: " + px((p.height() - note) / 2f) + " " + px((p.width() - note) / 2f) + "; ";
    }

    private static Line line(NowPlayingCardPainter.Item i, NowPlayingCardPainter.Align align) {
        String style = "font-size: " + px(i.size()) + "; " +
                "line-height: " + px(i.lineHeight()) + "; " +
                "color: " + colour(i.argb()) + "; ";
        String dot;
        if (i.dotArgb() != 0) {
            // The dot is square, followed by a gap of 60% of its size.
            dot = "width: " + px(i.dot()) + "; height: " + px(i.dot()) + "; " +
                    "margin-right: " + px(i.dot() * 0.6f) + "; " +
                    "background: " + colour(i.dotArgb()) + ";";
        } else {
            // A line without a dot hides it.
            dot = "display: none;";
        }
        // More than one line clamps the text to maxLines rows, breaking long words so the clamp
        // can apply.
        if (i.maxLines() > 1) {
            return new Line(
                    style,
                    dot,
                    "display: -webkit-box; " +
                            "-webkit-box-orient: vertical; " +
                            "-webkit-line-clamp: " + i.maxLines() + "; " +
                            "line-clamp: " + i.maxLines() + "; " +
                            "overflow: hidden; " +
                            "overflow-wrap: break-word;",
                    i.text(),
                    i.tail());
        }
        // A single line stays on one row and ends in an ellipsis when too long.
        return new Line(
                style + "display: flex; align-items: center; white-space: nowrap; justify-content: " + flexAlign(align) + ";",
                dot,
                "flex: 0 1 auto; " +
                        "min-width: 0; " +
                        "overflow: hidden; " +
                        "text-overflow: ellipsis;",
                i.text(),
                i.tail());
    }

    private static String place(NowPlayingCardPainter.Place place) {
        return switch (place) {
            case TOP -> "flex-start";
            case MIDDLE -> "center";
            case BOTTOM -> "flex-end";
        };
    }

    private static String align(NowPlayingCardPainter.Align align) {
        return switch (align) {
            case START -> "left";
            case CENTRE -> "center";
            case END -> "right";
        };
    }

    private static String flexAlign(NowPlayingCardPainter.Align align) {
        return switch (align) {
            case START -> "flex-start";
            case CENTRE -> "center";
            case END -> "flex-end";
        };
    }

    private static String rect(float x, float y, float w, float h) {
        return "left: " + px(x) + "; " +
                "top: " + px(y) + "; " +
                "width: " + px(w) + "; " +
                "height: " + px(h) + "; ";
    }

    private static String radius(float r) {
        // A radius of zero or less adds no rule.
        return r > 0 ? "border-radius: " + px(r) + "; " : "";
    }

    private static String px(float v) {
        // Locale.ROOT keeps a dot as the decimal separator, as CSS needs.
        return String.format(Locale.ROOT, "%.2fpx", v);
    }

    /** A CSS colour, written as {@code #rrggbbaa}. */
    private static String colour(int argb) {
        // Alpha moves from the front to the end: 0xFF243244 becomes "#243244ff".
        return String.format(Locale.ROOT, "#%06x%02x", argb & 0xFFFFFF, argb >>> 24);
    }
}
