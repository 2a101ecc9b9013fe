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
import com.callaza.soundstage.core.video.SubtitleCue;
import com.callaza.soundstage.network.SubtitlePacket;
import com.callaza.soundstage.registry.ModBlocks;

import dev.calbevel.armalib.platform.network.Network;

import java.util.List;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The pages a speaker's and a display's blocks open when used on the launcher's client. */
class BlockPagesTest extends PageRun.Tests {

    /** C3: using a speaker opens its settings page with its values; the grille box and the volume slider reach the server. */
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

    /** C4: using a display linked to a receiver opens its menu; Fill reaches the server. */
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
     * C5: the display's decoders button opens the decoders page with this computer's packs; a pack's licence opens; the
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

    /** C6: the display's caption style button opens the caption page, its preview and the sample on the display; Fade changes the style. */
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

    /** C16: subtitles the server sends for a receiver are the caption its display's caption page lays out. */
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
        run.until(() -> {
            CaptionPages.Shown shown = CaptionPages.request("test", text, 60, 1 / 64f, SoundstageAppearance.captionStyle());
            return shown != null && shown.lines() >= 1;
        }, "the caption laid out on its page");
    }
}
