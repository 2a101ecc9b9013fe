/*
 * Paints the Hive365 now-playing card into one retained WorldSurface that renders
 * station-card.html from a Model. show() rebuilds the surface when the block size changes. It then
 * builds a key from every input and refills the model, publishes and repaints only when that key
 * differs from the last one. fill() turns the StationCard layout into CSS strings and tiles.
 * frame() registers the texture under a fresh id the first time it has painted, and close()
 * releases the surface, the id and the key together.
 */
package com.callaza.soundstage.client.video;

import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.callaza.soundstage.core.video.StationCard;
import com.callaza.soundstage.hive365.armaweave.HivePopups;

import dev.calbevel.armalib.ui.ArtworkCache;
import dev.calbevel.armalib.ui.StreamingTexture;
import dev.calbevel.armalib.ui.surface.WorldSurface;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lombok.Getter;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * The Hive365 now-playing card painted as a live page for a screen.
 *
 * @implNote Holds one retained page. A size change rebuilds it; a content change with the same size
 *     repaints it.
 */
public final class StationCardPage {

    private static final String PAGE = "station-card.html";
    /**
     * Shared by every instance, so each page registers its texture under its own path.
     */
    private static int nextId;

    /** The page background used when it is not composed on the GPU. */
    static final String BARE_BACKGROUND = "background: #0e0e0e;";

    /** One history tile, with its styles baked to strings. */
    public record Tile(String style, String textWidth, String label, String title, String artist, String art) {}

    /** The data the page binds to; field names are the expression paths. */
    public static final class Model {
        /**
         * Every string starts empty and tiles starts as an empty list, so the page can bind before
         * the first fill.
         */
        @Getter String back = "";
        @Getter String colours = "";
        @Getter String tv = "";
        @Getter String station = "";
        @Getter String avatar = "";
        @Getter String onAir = "";
        @Getter String nameTop = "";
        @Getter boolean sub;
        @Getter boolean live;
        @Getter String autoDj = "";
        @Getter String show = "";
        @Getter String djftw = "";
        @Getter String cover = "";
        @Getter String logoAt = "";
        @Getter String stationAt = "";
        @Getter String onairAt = "";
        @Getter String nameW = "";
        @Getter String fit = "";
        @Getter String beeFit = "";
        @Getter String titleWidth = "";
        @Getter String poonAt = "";
        @Getter String choonAt = "";
        @Getter String artAt = "";
        @Getter String colAt = "";
        @Getter String title = "";
        @Getter String artist = "";
        @Getter String elapsed = "";
        @Getter String total = "";
        @Getter String poon = "";
        @Getter String choon = "";
        @Getter List<Tile> tiles = List.of();
    }

    /**
     * The same object is handed to the surface. fill() changes it in place before publish().
     */
    private final Model model = new Model();
    private @Nullable WorldSurface surface;
    private @Nullable Identifier id;
    private int width;
    private int height;
    /**
     * The last change key. close() empties it, so a rebuilt surface always repaints.
     */
    private String key = "";

    /**
     * Paints {@code shown} at {@code widthBlocks}×{@code heightBlocks} and leaves the texture ready.
     *
     * @implNote Rebuilds the page when the size changes; otherwise repaints only when some input the
     * card reads has changed.
     */
    void show(StationCard.Shown shown, String coverUrl, int widthBlocks, int heightBlocks) {
        StationNowPlaying lead = shown.np();
        StationCard.Layout lay = StationCard.layout(widthBlocks, heightBlocks, lead);
        // The page measures widthBlocks/u by heightBlocks/u. If u were 1/200, a 4×2-block screen
        // would give an 800×400 page.
        float u = lay.u();

        if (surface == null || widthBlocks != width || heightBlocks != height) {
            close();
            surface = new WorldSurface(ArmaWeaveScreens.cards(), PAGE, model,
                    widthBlocks / u, heightBlocks / u, u, true, !GpuCompose.available());
            width = widthBlocks;
            height = heightBlocks;
        }

        StationNowPlaying np = shown.np();
        StationCard.Labels labels = shown.labels();
        // Passed to fill() as the model's back value.
        String src = GpuCompose.available() ? "" : BARE_BACKGROUND;
        String cover = np.placeholderArt() ? "" : art(coverUrl);
        String avatar = np.live() ? art(np.djArt()) : "";
        // The first history entry, or null when there is no history.
        StationNowPlaying.Played last = np.history().isEmpty() ? null : np.history().get(0);
        // A next track is shown only when no DJ is live and a next title exists.
        boolean next = !np.live() && !np.nextTitle().isEmpty();
        String playedArt = last == null ? "" : art(last.art());
        String nextArt = next ? art(np.nextArt()) : "";

        // Repaint only when something the card shows has changed.
        String now = np + "|" + shown.tokens() + "|" + labels + "|" + shown.time() + "|"
                + src + "|" + cover + "|" + avatar + "|" + playedArt + "|" + nextArt;
        // An unchanged key returns before publish and repaint, so the texture keeps its last
        // paint.
        if (now.equals(key)) return;
        key = now;

        fill(model, shown, cover, avatar, playedArt, nextArt, src, widthBlocks, heightBlocks);
        surface.publish();
        surface.repaint();
    }

    /** Binds one frame into the model the page reads. */
    static void fill(Model m, StationCard.Shown shown, String cover, String avatar,
                     String playedArt, String nextArt, String back, int widthBlocks, int heightBlocks) {
        StationNowPlaying np = shown.np();
        StationCard.Labels labels = shown.labels();
        // Recomputed from the same inputs as show(), so fill() also works on its own.
        StationCard.Layout lay = StationCard.layout(widthBlocks, heightBlocks, np);
        float u = lay.u();
        StationNowPlaying.Played last = np.history().isEmpty() ? null : np.history().get(0);
        boolean next = !np.live() && !np.nextTitle().isEmpty();

        m.back = back;
        m.colours = HivePopups.colours(shown.tokens());
        boolean tall = lay.portrait();
        // Portrait moves the header's pieces and narrows the name.
        m.logoAt = tall ? "left: 24px;" : "";
        m.stationAt = tall ? "left: 65px;" : "";
        m.onairAt = tall ? "left: 24px; width: 492px;" : "";
        m.nameW = "width: " + (tall ? "330px;" : "654px;");
        // The TV is centred on the page.
        m.tv = "left: " + px((widthBlocks / u - lay.w()) / 2) + "; top: "
                + px((heightBlocks / u - lay.h()) / 2) + "; width: " + px(lay.w())
                + "; height: " + px(lay.h()) + ";";
        m.titleWidth = "width: " + px(lay.colW() - 48.0F) + ";";
        m.poonAt = "left: " + px(lay.portrait() ? 150.0F : 118.0F) + ";";
        m.choonAt = "left: " + px(lay.portrait() ? 270.0F : 238.0F) + ";";
        m.station = labels.station();
        m.avatar = avatar; // empty unless a DJ is live
        m.onAir = np.onAirName();
        m.sub = !np.live() || !np.show().isEmpty(); // a live DJ without a show has no subtitle row
        // Depends on sub, so it must be set after sub.
        m.nameTop = "top: " + (m.sub ? "10px" : "19px") + ";";
        m.live = np.live();
        m.autoDj = labels.autoDj();
        m.show = np.show();
        m.djftw = labels.djftw();
        m.cover = cover;
        float side = lay.artSide();
        m.artAt = "left: " + px(lay.artX()) + "; top: " + px(lay.artY())
                + "; width: " + px(side) + "; height: " + px(side) + ";";
        m.fit = "width: " + px(side) + "; height: " + px(side) + ";";
        m.beeFit = "width: " + px(side / 2) + "; height: " + px(side * 0.42F) + ";";
        m.colAt = "left: " + px(lay.colX()) + "; top: " + px(lay.colTop())
                + "; width: " + px(lay.colW()) + ";";
        m.title = np.title();
        m.artist = np.artist();
        // The time arrives as "elapsed|total".
        String time = shown.time();
        int split = time.indexOf('|');
        // "1:23|4:56" gives elapsed "1:23" and total "4:56". A string without a bar becomes
        // elapsed in full, with total empty.
        m.elapsed = split < 0 ? time : time.substring(0, split);
        m.total = split < 0 ? "" : time.substring(split + 1);
        m.poon = labels.poon();
        m.choon = labels.choon();
        // Up to two tiles share the column, 12px apart.
        int count = (last != null ? 1 : 0) + (next ? 1 : 0);
        // With colW 400 and two tiles: (400 − 32 − 12)/2 = 178 each, so the text width is 102.
        // With one tile it is 368. With none, the width is 0 and no tile is added.
        float tileW = count == 0 ? 0 : (lay.colW() - 32.0F - 12 * (count - 1)) / count;
        String textWidth = "width: " + px(tileW - 76.0F) + ";";
        List<Tile> tiles = new ArrayList<>();
        // The first tile sits at 16. With the 178 example, a second tile sits at 16 + 178 + 12 =
        // 206.
        float tx = 16.0F;
        if (last != null) {
            tiles.add(new Tile(tile(tx, tileW), textWidth,
                    labels.justPlayed().toUpperCase(Locale.ROOT), last.title(), last.artist(), playedArt));
            tx += tileW + 12.0F;
        }
        if (next) {
            tiles.add(new Tile(tile(tx, tileW), textWidth,
                    labels.upNext().toUpperCase(Locale.ROOT), np.nextTitle(), np.nextArtist(), nextArt));
        }
        m.tiles = List.copyOf(tiles);
    }

    /** The painted texture for world-space drawing, or null until the surface exists and has painted. */
    @Nullable StreamingTexture texture() {
        if (surface == null) return null;
        StreamingTexture texture = surface.texture();
        // A texture width of 0 means nothing has been painted yet.
        return texture.width() == 0 ? null : texture;
    }

    /** Marks the surface as seen while its screen is drawn. */
    void seen() {
        // Passes the screen's area in blocks, width times height.
        if (surface != null) surface.seen((float) width * height);
    }

    /** The surface's composite count, or 0 without a surface. */
    long composites() {
        return surface == null ? 0 : surface.composites();
    }

    /** The painted texture as a draw, or null before the page has painted. */
    @Nullable ClientVideoReceivers.Frame frame() {
        if (surface == null) return null;
        // Mark the surface as seen before reading its texture.
        seen();
        StreamingTexture texture = surface.texture();
        if (texture.width() == 0) return null;
        // Registered once per surface. close() releases it and clears id, so the next surface gets
        // a new one.
        if (id == null) {
            id = Identifier.fromNamespaceAndPath("soundstage",
                    "station_card_page/" + nextId++);
            Minecraft.getInstance().getTextureManager().register(id, texture);
        }
        return new ClientVideoReceivers.Frame(id, width, height, Long.MIN_VALUE);
    }

    /** Tears the page down. */
    void close() {
        if (surface != null) surface.close();
        if (id != null) Minecraft.getInstance().getTextureManager().release(id);
        surface = null;
        id = null;
        key = "";
    }

    private static String art(String url) {
        // Returns empty when the url is missing or the track-change toast artwork setting is off.
        if (url == null || url.isEmpty() || !SoundstageAppearance.trackChangeToastArtwork()) return "";
        // Only artwork already in ArtworkCache is referenced; otherwise the string stays empty.
        return ArtworkCache.get(url) == null ? "" : "mc:art:" + url;
    }

    private static String tile(float x, float w) {
        return "left: " + px(x) + "; width: " + px(w) + ";";
    }

    private static String px(float v) {
        // Locale.ROOT keeps the decimal point a '.', so 12.5 becomes "12.50px" in any locale.
        return String.format(Locale.ROOT, "%.2fpx", v);
    }
}
