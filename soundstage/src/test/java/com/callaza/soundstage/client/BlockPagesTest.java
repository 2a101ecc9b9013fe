package com.callaza.soundstage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callaza.soundstage.block.ScreenBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.client.armaweave.CaptionStyleModel;
import com.callaza.soundstage.client.armaweave.DecodersModel;
import com.callaza.soundstage.client.armaweave.DisplayMenuModel;
import com.callaza.soundstage.client.armaweave.SpeakerSettingsModel;
import com.callaza.soundstage.client.video.CaptionPages;
import com.callaza.soundstage.client.video.ClientSubtitles;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.video.CaptionStyle;
import com.callaza.soundstage.core.video.SubtitleCue;
import com.callaza.soundstage.network.SubtitlePacket;
import com.callaza.soundstage.registry.ModBlocks;

import dev.calbevel.armalib.platform.network.Network;
import dev.calbevel.armalib.ui.surface.GameSurfaces;
import dev.calbevel.armaweave.data.OpChunk;
import dev.calbevel.armaweave.data.QuadBuffer;
import dev.calbevel.armaweave.embed.Capture;
import dev.calbevel.armaweave.host.RasterBackend;
import dev.calbevel.armaweave.image.DecodedImage;
import dev.calbevel.armaweave.text.GlyphAtlas;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The pages a speaker's and a display's blocks open when used on the launcher's client. */
class BlockPagesTest extends PageRun.Tests {

    /** Using a speaker opens its settings page with its values; the grille box and the volume slider reach the server. */
    @Test
    void usingASpeakerOpensItsSettings() throws Throwable {
        PageRun.in(getClass(), "speakerPage");
    }

    static void speakerPage(PageRun run) {
        BlockPos at = new BlockPos(3, 64, 1);
        run.place(at, ModBlocks.speaker(SpeakerKind.MAIN).get());
        SpeakerBlockEntity speaker = (SpeakerBlockEntity) run.launcher.server().overworld().getBlockEntity(at);
        run.server(() -> speaker.setVolumePercent(30));
        run.use(at);
        run.until(() -> ArmaWeaveScreens.currentModel() instanceof SpeakerSettingsModel page
                && page.getVolume().get() == 30, "the speaker's settings page");
        boolean grille = speaker.isGrille();
        run.click("grille");
        run.click("volume", 0.8);
        run.until(() -> speaker.isGrille() != grille && speaker.getVolumePercent() > 60, "the grille and volume on the server");
    }

    /** Using a display linked to a receiver opens its menu; Fill reaches the server. */
    @Test
    void usingADisplayOpensItsMenu() throws Throwable {
        PageRun.in(getClass(), "displayPage");
    }

    static void displayPage(PageRun run) {
        BlockPos receiver = new BlockPos(-2, 64, 0), at = new BlockPos(-2, 65, 3);
        run.place(receiver, ModBlocks.RECEIVER_BLOCK.get());
        run.place(at, ModBlocks.SCREEN_BLOCK.get());
        ScreenBlockEntity screen = (ScreenBlockEntity) run.launcher.server().overworld().getBlockEntity(at);
        run.server(() -> screen.setReceiverPos(receiver));
        run.use(at);
        run.until(() -> ArmaWeaveScreens.currentModel() instanceof DisplayMenuModel page && page.isEditable(), "the display's menu");
        run.click("tab-display");
        run.click("fill");
        run.until(() -> screen.getFitMode() == ScreenBlockEntity.FitMode.FILL, "Fill on the server");
    }

    /** A display linked to a receiver, its menu open. */
    static ScreenBlockEntity display(PageRun run, BlockPos receiver, BlockPos at) {
        run.place(receiver, ModBlocks.RECEIVER_BLOCK.get());
        run.place(at, ModBlocks.SCREEN_BLOCK.get());
        ScreenBlockEntity screen = (ScreenBlockEntity) run.launcher.server().overworld().getBlockEntity(at);
        run.server(() -> screen.setReceiverPos(receiver));
        run.use(at);
        run.until(() -> ArmaWeaveScreens.currentModel() instanceof DisplayMenuModel page && page.isEditable(), "the display's menu");
        return screen;
    }

    /**
     * The display's decoders button opens the decoders page with this computer's packs; a pack's licence opens; the
     * server view shows where the server reads its libraries from.
     */
    @Test
    void theDecodersPageShowsThePacksAndTheirLicences() throws Throwable {
        PageRun.in(getClass(), "decodersPage");
    }

    static void decodersPage(PageRun run) {
        display(run, new BlockPos(5, 64, -3), new BlockPos(5, 65, -5));
        run.click("tab-decoders");
        run.box("decodechart");
        run.click("decoders");
        run.until(() -> ArmaWeaveScreens.currentModel() instanceof DecodersModel page && page.isChartShown()
                && !page.getPacks().isEmpty(), "this computer's decoder packs");
        run.click("licence-openh264");
        run.box("licence-title");
        run.shows("OpenH264");
        run.click("view-server");
        run.shows("Folder:");
    }

    /** The display's caption style button opens the caption page, its preview and the sample on the display; Fade changes the style. */
    @Test
    void theCaptionPageShowsTheSampleAndChangesTheStyle() throws Throwable {
        PageRun.in(getClass(), "captionPage");
    }

    static void captionPage(PageRun run) {
        BlockPos at = new BlockPos(-5, 65, -3);
        display(run, new BlockPos(-5, 64, -1), at);
        boolean fade = SoundstageAppearance.captionStyle().fade();
        run.click("tab-subtitles");
        run.click("caption-style");
        run.until(() -> ArmaWeaveScreens.currentModel() instanceof CaptionStyleModel && CaptionPages.sample(at) != null,
                "the caption page and the sample on the display");
        run.box("caption-preview");
        // the box colour select shows the style's swatch: Up steps to the one before it
        int box = CaptionStyle.COLOURS.indexOf(SoundstageAppearance.captionStyle().boxRgb());
        run.keys("box-colour", "");
        run.client.keyPressed(new KeyEvent(0x52, 0, 0)); // Up
        run.until(() -> SoundstageAppearance.captionStyle().boxRgb() == CaptionStyle.COLOURS.get(box - 1), "the swatch before the box's");
        run.click("fade");
        run.until(() -> SoundstageAppearance.captionStyle().fade() != fade, "the caption style's fade");
    }

    /** The display menu's subtitles switch turns the captions off and on again. */
    @Test
    void theSubtitlesSwitchTurnsTheCaptionsOffAndOn() throws Throwable {
        PageRun.in(getClass(), "subtitlesSwitch");
    }

    static void subtitlesSwitch(PageRun run) {
        display(run, new BlockPos(-8, 64, 5), new BlockPos(-8, 65, 7));
        run.click("tab-subtitles");
        run.click("subtitles");
        run.until(() -> !SoundstageAppearance.showSubtitles(), "the captions off");
        run.click("subtitles");
        run.until(SoundstageAppearance::showSubtitles, "the captions on again");
    }

    /** Subtitles the server sends for a receiver are the caption its display's caption page lays out. */
    @Test
    void subtitlesArriveAndShowOnTheCaptionPage() throws Throwable {
        PageRun.in(getClass(), "subtitles");
    }

    static void subtitles(PageRun run) {
        BlockPos receiver = new BlockPos(7, 64, 2);
        run.place(receiver, ModBlocks.RECEIVER_BLOCK.get());
        run.server(() -> Network.sendToPlayer(run.launcher.player(), new SubtitlePacket(receiver, 1, false,
                List.of(new SubtitleCue(0, 60_000, "Hello there", List.of())))));
        String text = run.until(() -> ClientSubtitles.activeText(receiver, 1_000), "the cue on the client");
        assertEquals("Hello there", text);
        run.client(() -> {
            CaptionPages.clear(); // this caption's page is the only one
            return null;
        });
        run.until(() -> {
            CaptionPages.Shown shown = CaptionPages.request("test", text, 60, 1 / 64f, SoundstageAppearance.captionStyle());
            return shown != null && shown.lines() >= 1;
        }, "the caption laid out on its page");
        // box opacity 0 draws no box; an outline draws twelve copies of the text's glyphs under it
        CaptionStyle style = SoundstageAppearance.captionStyle().withEdge(CaptionStyle.Edge.NONE).withWindowOpacity(0);
        int[] plain = paints(run, text, style, c -> c[1] > 0, "the caption's box");
        paints(run, text, style.withBoxOpacity(0), c -> c[0] == plain[0] && c[1] == 0, "the caption without its box");
        paints(run, text, style.withEdge(CaptionStyle.Edge.OUTLINE), c -> c[0] == 13 * plain[0], "the caption's outline");
    }

    /** The glyphs and shapes the caption's page paints for the style, once the check takes them: its view's capture, counted. */
    static int[] paints(PageRun run, String text, CaptionStyle style, Predicate<int[]> check, String what) {
        List<CompletableFuture<Capture>> shot = new ArrayList<>();
        return run.until(() -> {
            CaptionPages.request("test", text, 60, 1 / 64f, style);
            if (shot.isEmpty()) shot.add(GameSurfaces.get().engine().views().stream()
                    .filter(v -> v.name().equals("world display-caption.html")).findFirst().orElseThrow().capture(1));
            if (!shot.getFirst().isDone()) return null;
            int[] count = new int[2];
            RasterBackend counting = new RasterBackend() {
                @Override public Mode mode() { return Mode.DIRECT; }
                @Override public boolean quads() { return true; }
                @Override public void begin(int width, int height, float scale) {}
                @Override public void glyphs(GlyphAtlas.Page page, int x, int y, int width, int height) {}
                @Override public void freeGlyphs(int page) {}
                @Override public void image(DecodedImage image) {}
                @Override public void draw(OpChunk ops, QuadBuffer quads, Place place) {
                    // a layer at opacity 0 shows nothing
                    for (int i = 0; i < ops.size() && place.opacity > 0; i++) {
                        if (ops.kind(i) == OpChunk.GLYPH) count[0]++;
                        if (ops.kind(i) == OpChunk.RECT) count[1]++;
                    }
                }
                @Override public void end() {}
            };
            shot.removeFirst().join().draw(counting);
            return check.test(count) ? count : null;
        }, what);
    }
}
