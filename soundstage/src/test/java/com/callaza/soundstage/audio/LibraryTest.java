/*
 * Drives one scenario inside a started launcher. First it prepares a served tone, a served PNG
 * cover for the add-on's track, and a WAV in the server's media folder. Requests then go out
 * through the client connection, and each reply is picked from the collected payloads with
 * Played.first. The test browses the folder, opens the add-on's shelf and fetches its cover,
 * searches a list link, and queues files by name. A text file's failure is read from a track
 * listener, and the WAV's playback is confirmed by counting audio packets.
 */
package com.callaza.soundstage.audio;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.Played;
import com.callaza.soundstage.addon.TestAddon;
import com.callaza.soundstage.audio.media.SearchLibrary;
import com.callaza.soundstage.network.ArtworkRequestC2SPacket;
import com.callaza.soundstage.network.ArtworkS2CPacket;
import com.callaza.soundstage.network.AudioPacket;
import com.callaza.soundstage.network.LibraryBrowseC2SPacket;
import com.callaza.soundstage.network.LibraryPageS2CPacket;
import com.callaza.soundstage.network.MediaBrowseReplyS2CPacket;
import com.callaza.soundstage.network.MediaBrowseRequestC2SPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket.Action;
import com.sedmelluq.discord.lavaplayer.player.event.TrackExceptionEvent;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import launch.InLauncher;
import launch.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's media folder is listed to the player with the library tabs and its file plays (a text
 * file fails with why); a search opens a list link; an add-on library's page offers a cover, which the artwork relay
 * answers as a PNG and keeps on disk.
 */
class LibraryTest {

    @Test
    void theMediaFolderLibrariesAndArtworkAnswerThePlayer(@TempDir Path dir) throws Throwable {
        InLauncher.run(Browse.class, dir);
    }

    static final class Browse implements InLauncher.Scenario {
        public void run(Launcher launcher) throws Exception {
            try (Played played = new Played(launcher)) {
                // The query is added so the search treats the tone's address as a list link.
                String list = played.tone("440.wav", 30) + "?list=a";
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                // A blank 64 by 64 RGB image encoded as PNG serves as the cover.
                ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
                played.serve("/cover.png", png.toByteArray());
                // The track's artwork points at the test host, served by the same local HTTP
                // server.
                TestAddon.cover = played.testHostUrl("/cover.png");
                Path server = launcher.server().getServerDirectory();
                // Written before the browse request so the folder listing includes it.
                Files.write(server.resolve("soundstage-media").resolve("tone.wav"), Played.sine(880, 5));
                // Collects every payload sent to the player; the client no longer receives them.
                List<CustomPacketPayload> got = played.heard(CustomPacketPayload.class);
                BlockPos receiver = played.receiverWithSpeaker();

                launcher.client().getConnection().send(new MediaBrowseRequestC2SPacket(receiver));
                MediaBrowseReplyS2CPacket folder = Played.first(got, MediaBrowseReplyS2CPacket.class);
                assertEquals(List.of("tone.wav"), folder.names);
                // The built-in stations tab comes first, then the add-on's library, keyed by
                // add-on id and library id.
                assertEquals(List.of("soundstage:stations", "test_addon:shelf"),
                        folder.libraries.stream().map(MediaBrowseReplyS2CPacket.Tab::key).toList());

                // Request 1, with an empty path, returns the root page, where TestAddon puts the
                // track before the folder.
                launcher.client().getConnection().send(new LibraryBrowseC2SPacket(receiver, 1, "test_addon:shelf", "", "", 0));
                LibraryPageS2CPacket shelf = Played.first(got, LibraryPageS2CPacket.class);
                assertEquals("One", shelf.rows.getFirst().title());
                launcher.client().getConnection().send(new ArtworkRequestC2SPacket(shelf.rows.getFirst().art(), false));
                ArtworkS2CPacket art = Played.first(got, ArtworkS2CPacket.class);
                assertNotNull(art.png, "the cover");
                assertNotNull(ImageIO.read(new ByteArrayInputStream(art.png)));
                // The relay stores the fetched cover under the server's artwork cache folder.
                try (Stream<Path> kept = Files.list(server.resolve("soundstage-cache").resolve("artwork"))) {
                    assertTrue(kept.anyMatch(file -> file.toString().endsWith(".png")), "kept on disk");
                }

                // Cleared so the next Played.first finds the search reply and not the earlier
                // shelf page of the same type.
                got.clear();
                launcher.client().getConnection().send(new LibraryBrowseC2SPacket(receiver, 2, SearchLibrary.KEY, list, "", 0));
                LibraryPageS2CPacket found = Played.first(got, LibraryPageS2CPacket.class);
                assertFalse(found.failed);
                assertEquals(1, found.rows.size());

                // a text file in the folder, here one that begins with a link, fails with why, queued as the Library tab queues it
                Files.writeString(server.resolve("soundstage-media").resolve("notes.txt"), list + "\n");
                List<String> failures = new CopyOnWriteArrayList<>();
                // The player is fetched or created on the server thread, and the listener keeps
                // each failed track's message.
                played.on(() -> AudioManager.get().getOrCreatePlayer(receiver, launcher.server().overworld())).addListener(event -> {
                    if (event instanceof TrackExceptionEvent failed) failures.add(failed.exception.getMessage());
                });
                // "media:" plus a file name queues a file from the media folder by name.
                played.control(receiver, Action.QUEUE, "media:notes.txt", 0);
                Played.await(() -> failures.contains("Nothing on this server can play notes.txt."));
                played.control(receiver, Action.QUEUE, "media:tone.wav", 0);
                // More than ten audio packets for the queued WAV show that it plays.
                Played.await(() -> got.stream().filter(AudioPacket.class::isInstance).count() > 10);
            }
        }
    }
}
