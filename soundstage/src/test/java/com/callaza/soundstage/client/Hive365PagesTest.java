package com.callaza.soundstage.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.config.SoundstageAppearance;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.callaza.soundstage.core.hive365.StationPalette;
import com.callaza.soundstage.hive365.armaweave.HiveTextModel;
import com.callaza.soundstage.hive365.armaweave.StationSettingsModel;
import com.callaza.soundstage.hive365.client.HiveTvState;
import com.callaza.soundstage.hive365.client.StationScreenPage;
import com.callaza.soundstage.hive365.client.StationVotes;

import dev.calbevel.armaweave.embed.FindOptions;

import java.util.List;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.Test;

/** The Hive365 TV a station's card shows, its requests page's typing dialog and the vote name page. */
class Hive365PagesTest extends PageRun.Tests {

    /**
     * The TV lays its page out for the station's now playing; touches at the centres of its requests button and a
     * request field open the requests page and the field's dialog, which saves the draft the TV sends.
     */
    @Test
    void theTvAndItsRequestDialog() throws Throwable {
        PageRun.in(getClass(), "tv");
    }

    static void tv(PageRun run) throws Exception {
        BlockPos receiver = new BlockPos(8, 64, 8);
        StationNowPlaying now = new StationNowPlaying("hive365", "A Song", "An Artist", "", false, false, "", "The Show",
                "", "Next Song", "Next Artist", 180_000, 30_000, "1", "", List.of(new StationNowPlaying.Played("Old Song", "Old Artist", "")));
        StationScreenPage tv = run.client(() -> new StationScreenPage(receiver));
        run.until(() -> {
            tv.update(now, StationPalette.HIVE_NIGHT, 30_000);
            tv.draw(960, 540);
            return tv.box("card-upnext") != null;
        }, "the TV's page with the just-played card");
        touch(run, tv, "nav-requests");
        run.until(() -> HiveTvState.page(receiver).equals("requests"), "the requests page");
        touch(run, tv, "field-title");
        run.until(() -> ArmaWeaveScreens.currentModel() instanceof HiveTextModel, "the typing dialog");
        run.keys("text", "Honey");
        assertEquals(0, run.client(() -> run.view().find("✓", FindOptions.DEFAULT)).get(5, TimeUnit.SECONDS).count(), "a ✓ before saving");
        run.click("save");
        run.until(() -> HiveTvState.title().equals("Honey"), "the request's title");
        run.client(() -> {
            tv.release();
            return null;
        });
    }

    /** A touch at the centre of the TV's element, as {@code ScreenTouch} hands it on once the element is laid out. */
    static void touch(PageRun run, StationScreenPage tv, String id) {
        float[] b = run.until(() -> {
            tv.draw(960, 540);
            return tv.box(id);
        }, "#" + id + " on the TV");
        run.client(() -> {
            String pressed = tv.button(b[0] + b[2] / 2, b[1] + b[3] / 2);
            if (pressed != null) tv.pressed(pressed);
            return null;
        });
    }

    /** The name page that votes are sent under saves the typed name. */
    @Test
    void theVoteNamePageSavesTheName() throws Throwable {
        PageRun.in(getClass(), "voteName");
    }

    static void voteName(PageRun run) {
        run.client(() -> {
            StationVotes.settings(new BlockPos(8, 64, 8), null);
            return null;
        });
        run.until(() -> ArmaWeaveScreens.currentModel() instanceof StationSettingsModel, "the name page");
        run.keys("name", "Bumble");
        run.click("save");
        run.until(() -> SoundstageAppearance.stationVoteName().equals("Bumble"), "the vote name");
        assertEquals("Bumble", SoundstageAppearance.stationVoteName());
    }
}
