/*
 * Runs a scenario inside a launched client and server in which the launcher's own client and a
 * second joined player both ask for a receiver's video stats, and only the client's payload list
 * may gain a stats packet. The client then asks for the mod's settings page, waits for a state
 * holding the media folder row, checks several rows, and sends three changes to the add-on's
 * settings. The results are read from TestAddon's static fields and from the refused id and
 * problem of the newest state. Throughout, the helpers state and rows read the client's growing
 * payload list.
 */
package com.callaza.soundstage.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.Played;
import com.callaza.soundstage.addon.AddonSettings;
import com.callaza.soundstage.addon.TestAddon;
import com.callaza.soundstage.network.ServerSettingsRows;
import com.callaza.soundstage.network.VideoServerStatsRequestC2SPacket;
import com.callaza.soundstage.network.VideoServerStatsS2CPacket;

import dev.calbevel.armalib.config.SettingsPayloads;
import dev.calbevel.armalib.core.config.SettingsView;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;

import launch.InLauncher;
import launch.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An operator's Video Decoders panel gets the server's stats (a plain player's ask gets nothing), and the
 * server settings page shows Soundstage's rows (decoders, YouTube account, media folder, the add-on's) and changes
 * the add-on's settings: a whole number in its row's range reaches the add-on, one out of it is refused.
 */
class OperatorPagesTest {

    @Test
    void operatorsSeeTheStatsAndTheSettingsRows(@TempDir Path dir) throws Throwable {
        InLauncher.run(Pages.class, dir);
    }

    static final class Pages implements InLauncher.Scenario {
        public void run(Launcher launcher) throws Exception {
            try (Played played = new Played(launcher)) {
                List<CustomPacketPayload> got = played.heard(CustomPacketPayload.class);
                // A second player joins under a random UUID, and its own Played wrapper records
                // only what that player hears, kept apart from got.
                Played plain = new Played(launcher, launcher.server().join(UUID.randomUUID(), "Plain", 0));
                List<VideoServerStatsS2CPacket> plainGot = plain.heard(VideoServerStatsS2CPacket.class);
                BlockPos receiver = played.receiverWithSpeaker();

                // The plain player's request goes first, so waiting for the client's reply also
                // gives the plain request time to be answered before plainGot is checked.
                plain.send(new VideoServerStatsRequestC2SPacket(receiver, true));
                launcher.client().getConnection().send(new VideoServerStatsRequestC2SPacket(receiver, true));
                Played.await(() -> got.stream().anyMatch(VideoServerStatsS2CPacket.class::isInstance));
                assertTrue(plainGot.isEmpty(), "a plain player sees no stats");

                launcher.client().getConnection().send(new SettingsPayloads.Request(ServerSettingsRows.MOD, true));
                // The wait needs the media folder row, not just a non-null state, and state is
                // read again on every poll because newer payloads keep arriving.
                Played.await(() -> state(got) != null && rows(state(got)).containsKey(ServerSettingsRows.MEDIA_FOLDER));
                Map<String, SettingsView.Row> rows = rows(state(got));
                assertTrue(rows.containsKey(ServerSettingsRows.DECODERS));
                assertTrue(rows.get(ServerSettingsRows.YOUTUBE).checkable());
                // The media folder row must carry exactly two actions, open then copy, in that
                // order.
                assertEquals(List.of(ServerSettingsRows.OPEN, ServerSettingsRows.COPY), rows.get(ServerSettingsRows.MEDIA_FOLDER)
                        .actions().stream().map(SettingsView.Action::value).toList());
                String loud = AddonSettings.path("test_addon", "loud"), volume = AddonSettings.path("test_addon", "volume");
                assertTrue(rows.containsKey(loud) && rows.containsKey(volume));
                // The three changes are sent in turn: loud is set true, volume 42 must reach the
                // add-on, then 51 must be refused.
                launcher.client().getConnection().send(new SettingsPayloads.Change(ServerSettingsRows.MOD, loud, true));
                Played.await(() -> TestAddon.loud);
                launcher.client().getConnection().send(new SettingsPayloads.Change(ServerSettingsRows.MOD, volume, 42));
                Played.await(() -> TestAddon.volume == 42);
                launcher.client().getConnection().send(new SettingsPayloads.Change(ServerSettingsRows.MOD, volume, 51));
                // A refusal shows as the newest state naming the volume row as refused, with a
                // non-empty problem text.
                Played.await(() -> volume.equals(state(got).refused()) && !state(got).problem().isEmpty());
                assertTrue(state(got).problem().contains("problem.range"), state(got).problem());
            }
        }

        /**
         * Walks got from newest to oldest, unwraps a LabelledState to its State and keeps a plain
         * State as it is, then returns the first whose modId is the Soundstage mod. Every other
         * payload maps to null and is filtered out, so the result is null until such a state
         * arrives.
         */
        private static SettingsPayloads.State state(List<CustomPacketPayload> got) {
            return got.reversed().stream().map(payload -> payload instanceof SettingsPayloads.LabelledState labelled
                    ? labelled.state() : payload instanceof SettingsPayloads.State state ? state : null)
                    .filter(state -> state != null && state.modId().equals(ServerSettingsRows.MOD)).findFirst().orElse(null);
        }

        private static Map<String, SettingsView.Row> rows(SettingsPayloads.State state) {
            // Keys the rows by id, and on a duplicate id keeps the first row, so a repeated id
            // never makes toMap throw.
            return state.rows().stream().collect(Collectors.toMap(SettingsView.Row::id, Function.identity(), (a, b) -> a));
        }
    }
}
