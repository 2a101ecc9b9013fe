package com.callaza.soundstage.hive365;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.callaza.soundstage.Played;
import com.callaza.soundstage.audio.ReceiverDirectory;
import com.callaza.soundstage.core.hive365.FeaturedStations;
import com.callaza.soundstage.core.hive365.StationVote;
import com.callaza.soundstage.core.hive365.VoteOutcome;
import com.callaza.soundstage.hive365.network.StationVoteC2SPacket;
import com.callaza.soundstage.hive365.network.StationVoteS2CPacket;
import com.callaza.soundstage.network.LibraryBrowseC2SPacket;
import com.callaza.soundstage.network.LibraryPageS2CPacket;
import com.callaza.soundstage.registry.ModBlocks;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.config.StringSetting;

import java.nio.file.Path;
import java.util.List;

import launch.InLauncher;
import launch.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * As far as it runs without the station's backend (its addresses are fixed in the code, with no setting): the
 * Stations tab lists the station, and a vote is refused without the server's station account, and fails, with nothing
 * sent, from a player not in front of a screen showing the station.
 */
class StationWiringTest {

    @Test
    void theStationIsListedAndVotesAreCheckedOnTheServer(@TempDir Path dir) throws Throwable {
        InLauncher.run(Station.class, dir);
    }

    static final class Station implements InLauncher.Scenario {
        public void run(Launcher launcher) throws Exception {
            List<CustomPacketPayload> got = new Played(launcher).heard(CustomPacketPayload.class);
            BlockPos receiver = new BlockPos(2, 64, 0);
            launcher.server().submit(() -> launcher.server().overworld()
                    .setBlock(receiver, ModBlocks.RECEIVER_BLOCK.get().defaultBlockState(), 3)).join();
            // the receiver joins the directory as its block entity loads, on the level's next tick
            Played.await(() -> launcher.server().submit(() -> ReceiverDirectory.receiver(launcher.server().overworld(), receiver)).join() != null);
            launcher.client().getConnection().send(new LibraryBrowseC2SPacket(receiver, 1, "soundstage:stations", "", "", 0));
            assertEquals(FeaturedStations.HIVE365.name(), Played.first(got, LibraryPageS2CPacket.class).rows.getFirst().title());

            String station = FeaturedStations.HIVE365.id();
            launcher.client().getConnection().send(new StationVoteC2SPacket(receiver, station, StationVote.CHOON));
            assertEquals(VoteOutcome.REFUSED, Played.first(got, StationVoteS2CPacket.class).outcome());
            got.clear();
            for (String key : List.of("hive365Key", "serverName"))
                ((StringSetting) Configs.byName("soundstage").find(List.of("stations", key))).set("test");
            launcher.client().getConnection().send(new StationVoteC2SPacket(receiver, station, StationVote.POON));
            assertEquals(VoteOutcome.FAILED, Played.first(got, StationVoteS2CPacket.class).outcome());
        }
    }
}
