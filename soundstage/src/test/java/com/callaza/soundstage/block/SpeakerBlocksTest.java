/*
 * Drives one in-game scenario on a launched server and client: a receiver and a main speaker are
 * placed, then tuning, placement measuring, linking, block interactions, the remote and the
 * Portable Mini are exercised in a fixed order. The steps share the Blocks fields (the Played
 * driver, the overworld and the list of packets heard) and build on each other's world state.
 * speakersAndScreensLink expects the volume of 80 tuned earlier, blocksAreWorked reuses the
 * two-screen wall linked before it, and the Mini step ends by halting the server and starting a
 * fresh one on the same world.
 */
package com.callaza.soundstage.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.callaza.soundstage.Played;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.ReceiverDirectory;
import com.callaza.soundstage.block.speaker.AbstractSpeakerBlock;
import com.callaza.soundstage.block.speaker.SpeakerBlockEntity;
import com.callaza.soundstage.block.speaker.SpeakerKind;
import com.callaza.soundstage.block.speaker.SpeakerMount;
import com.callaza.soundstage.block.speaker.SpeakerPlacementCheck;
import com.callaza.soundstage.core.ChannelMode;
import com.callaza.soundstage.network.DisplayUnlinkC2SPacket;
import com.callaza.soundstage.network.PortableCarrierS2CPacket;
import com.callaza.soundstage.core.view.ReceiverView;
import com.callaza.soundstage.network.ReceiverViewS2CPacket;
import com.callaza.soundstage.network.RemoteOpenS2CPacket;
import com.callaza.soundstage.network.SpeakerControlC2SPacket;
import com.callaza.soundstage.network.SpeakerSettingC2SPacket;
import com.callaza.soundstage.network.SpeakerSettingC2SPacket.Setting;
import com.callaza.soundstage.registry.ModItems;
import com.callaza.soundstage.util.ItemData;

import dev.calbevel.armalib.ui.surface.PageScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import launch.InLauncher;
import launch.Launcher;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ShearsItem;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Speakers, screens, the link tool, the remote and the Portable Mini, as a player places, clicks and tunes them. */
class SpeakerBlocksTest {
    /**
     * Both sit at y 64, four blocks apart on x, and every step refers back to them.
     */
    static final BlockPos RECEIVER = new BlockPos(2, 64, 0), SPEAKER = new BlockPos(-2, 64, 0);

    @Test
    void speakersAreTunedLinkedWorkedAndCarried(@TempDir Path dir) throws Throwable {
        // The JUnit temporary directory goes to InLauncher together with the scenario class.
        InLauncher.run(Blocks.class, dir);
    }

    static final class Blocks implements InLauncher.Scenario {
        Played played;
        ServerLevel level;
        List<Object> heard;

        @Override
        public void run(Launcher launcher) throws Exception {
            // try-with-resources closes the driver once the steps finish or one of them throws.
            try (Played played = new Played(launcher)) {
                this.played = played;
                level = launcher.server().overworld();
                // Later checks search this list for packets that went out to the player.
                heard = played.heard();
                played.place(ModItems.RECEIVER_ITEM.get(), RECEIVER);
                played.place(ModItems.speaker(SpeakerKind.MAIN).get(), SPEAKER);
                // The order is required: each step leaves blocks, links or settings that a later
                // step asserts on.
                speakerIsTuned();
                placementIsChecked();
                speakersAndScreensLink();
                blocksAreWorked();
                remoteOpensItsReceiver();
                portableMiniIsCarried(launcher);
            }
        }

        /** Each setting the speaker page sends lands on the speaker, and its block update goes out. */
        void speakerIsTuned() throws Exception {
            // Each call sends one setting packet for SPEAKER and then pauses; the two numbers are
            // the setting's values, and only AIM uses the second here.
            tune(Setting.VOLUME, 80, 0);
            tune(Setting.DELAY, 120, 0);
            tune(Setting.CHANNEL, ChannelMode.LEFT.ordinal(), 0);
            tune(Setting.AIM, -10, 20);
            tune(Setting.MIRROR, 1, 0); // this kind has no mirror: dropped
            tune(Setting.MOUNT, SpeakerMount.WALL.ordinal(), 0);
            tune(Setting.GRILLE, 0, 0);
            // The settings are compared only once the last packet has visibly landed, rather than
            // trusting tune's pause alone.
            Played.await(() -> !speaker().isGrille());
            // Field order here matches the tuned values: LEFT, aim -10 and 20, delay 120, volume
            // 80, and false because the mirror setting was dropped.
            assertEquals(new com.callaza.soundstage.block.speaker.SpeakerSettings(ChannelMode.LEFT, -10, 20, 120, 80, false),
                    speaker().settings());
            assertEquals(SpeakerMount.WALL, AbstractSpeakerBlock.mountOf(level.getBlockState(SPEAKER)));
            // A block-entity data packet for SPEAKER shows that the changed settings were sent to
            // clients.
            assertTrue(heard.stream().anyMatch(p -> p instanceof ClientboundBlockEntityDataPacket update && update.pos().equals(SPEAKER)));
            // The floor mount and the grille are restored, because the shears click in
            // blocksAreWorked expects the grille to start on.
            tune(Setting.MOUNT, SpeakerMount.FLOOR.ordinal(), 0);
            tune(Setting.GRILLE, 1, 0);
            Played.await(() -> speaker().isGrille());
        }

        /** The placement check measures the blocks around a speaker once they change. */
        void placementIsChecked() throws Exception {
            // The spot is placed well away from every other block, so its first measurement sees
            // open space.
            BlockPos alone = new BlockPos(-6, 64, -6);
            played.place(ModItems.speaker(SpeakerKind.MAIN).get(), alone);
            SpeakerBlockEntity speaker = (SpeakerBlockEntity) level.getBlockEntity(alone);
            // A reading of 0 is taken as not yet measured.
            Played.await(() -> speaker.acousticPlacement() != 0);
            int open = speaker.acousticPlacement();
            // Flag 3 makes setBlock notify neighbours and send the change to clients, which should
            // trigger a new measurement.
            for (Direction side : List.of(Direction.DOWN, Direction.WEST, Direction.EAST, Direction.SOUTH)) {
                played.on(() -> level.setBlock(alone.relative(side), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3));
            }
            Played.await(() -> speaker.acousticPlacement() != open);
            // The new value must equal a fresh measurement computed on the server thread through
            // played.on.
            assertEquals((int) played.on(() -> SpeakerPlacementCheck.measure(level, speaker).packed()), speaker.acousticPlacement());
        }

        /** The link tool saves the receiver, links a speaker and a wall of screens, refuses one too far, and unlinks. */
        void speakersAndScreensLink() throws Exception {
            // One stack carries the saved receiver from click to click.
            ItemStack tool = new ItemStack(ModItems.SPEAKER_LINK.get());
            // far lies 298 blocks from the receiver, beyond the 128-block limit quoted below;
            // screen and screen.east form a wall two cells wide.
            BlockPos far = new BlockPos(300, 64, 0), screen = new BlockPos(0, 64, 4);
            played.place(ModItems.speaker(SpeakerKind.MAIN).get(), far);
            played.place(ModItems.SCREEN_ITEM.get(), screen);
            played.place(ModItems.SCREEN_ITEM.get(), screen.east());
            // The sync request stands in for an open receiver panel, so the member list is later
            // sent in a ReceiverViewS2CPacket.
            played.send(new SpeakerControlC2SPacket(RECEIVER, SpeakerControlC2SPacket.Action.REQUEST_SYNC));
            // The receiver has to be clicked first to save it in the tool; then SPEAKER links, far
            // is refused and the screen click links both cells.
            for (BlockPos clicked : List.of(RECEIVER, SPEAKER, far, screen)) played.click(tool, clicked, Direction.UP, false);
            assertEquals(RECEIVER, speaker().getReceiverPos());
            assertNull(((SpeakerBlockEntity) level.getBlockEntity(far)).getReceiverPos());
            assertEquals(List.of(SPEAKER), receiver().getSpeakers());
            assertEquals(2, receiver().getScreens().size());
            // the open panel is told of its new speaker
            Played.await(() -> heard.stream().anyMatch(p -> p instanceof ReceiverViewS2CPacket view && view.has(ReceiverView.MEMBERS)
                    && view.view().members().stream().anyMatch(member -> member.pos() == SPEAKER.asLong())));
            // The first four messages follow the click order above.
            assertEquals(List.of("Receiver saved. Now use the tool on a speaker or screen.", "Speaker linked.",
                    "Too far from the receiver and its speakers (at most 128 blocks).",
                    "2 screens linked to the receiver."), said().subList(0, 4));
            // Unlinking one cell is expected to empty the receiver's screen list, taking both
            // cells of the wall with it.
            played.send(new DisplayUnlinkC2SPacket(screen)); // the display page's unlink
            Played.await(() -> receiver().getScreens().isEmpty());
            // A sneaking click unlinks the speaker; the plain click after it links it again, so
            // SPEAKER heads the list checked below.
            played.click(tool, SPEAKER, Direction.UP, true);
            assertNull(speaker().getReceiverPos());
            assertEquals(List.of(), receiver().getSpeakers());
            played.click(tool, SPEAKER, Direction.UP, false);
            // a speaker out of the receiver's reach links when it is within reach of one of its speakers
            BlockPos chain = new BlockPos(110, 64, 0), beyond = new BlockPos(200, 64, 0);
            for (BlockPos speaker : List.of(chain, beyond)) {
                played.place(ModItems.speaker(SpeakerKind.MAIN).get(), speaker);
                played.click(tool, speaker, Direction.UP, false);
            }
            assertEquals(List.of(SPEAKER, chain, beyond), receiver().getSpeakers());

            // Locked by its owner, the receiver takes no link and its speakers no tuning from a plain player.
            played.send(new SpeakerControlC2SPacket(RECEIVER, SpeakerControlC2SPacket.Action.TOGGLE_LOCK));
            Played.await(() -> receiver().isLocked());
            // A second player joins on the server thread and gets a driver of their own.
            Played alex = new Played(played.launcher, played.on(() -> played.launcher.server().join(UUID.randomUUID(), "Alex", 0)));
            BlockPos spare = new BlockPos(-2, 64, -3);
            played.place(ModItems.speaker(SpeakerKind.MAIN).get(), spare);
            ItemStack theirs = new ItemStack(ModItems.SPEAKER_LINK.get());
            // Alex's own tool tries to save the locked receiver and then link the spare speaker.
            for (BlockPos clicked : List.of(RECEIVER, spare)) alex.click(theirs, clicked, Direction.UP, false);
            alex.send(new SpeakerSettingC2SPacket(SPEAKER, Setting.VOLUME, 10, 0));
            // A refusal changes nothing that could be awaited, so a fixed pause stands in for
            // waiting.
            Thread.sleep(200);
            assertNull(((SpeakerBlockEntity) level.getBlockEntity(spare)).getReceiverPos());
            // 80 is still the volume tuned in speakerIsTuned, so Alex's 10 was ignored.
            assertEquals(80, speaker().settings().volumePercent());
            assertTrue(alex.player.messages().stream().anyMatch(line -> line.getString().equals("This receiver is locked.")));
        }

        /** Shears, a casing block, a sneaking click, placement against a wall and a screen wall; the party box; a break. */
        void blocksAreWorked() throws Exception {
            // The grille was switched back on in speakerIsTuned, so the shears must turn it off.
            played.click(new ItemStack(new ShearsItem(new Item.Properties())), SPEAKER, Direction.UP, false);
            assertFalse(level.getBlockState(SPEAKER).getValue(AbstractSpeakerBlock.GRILLE));
            played.click(new ItemStack(new BlockItem(net.minecraft.world.level.block.Blocks.STONE, new Item.Properties())), SPEAKER, Direction.UP, false);
            assertEquals(net.minecraft.world.level.block.Blocks.STONE, speaker().getFinish().casingBlock());
            // A sneaking empty-hand click is expected to turn the LEFT channel tuned earlier into
            // RIGHT.
            played.click(ItemStack.EMPTY, SPEAKER, Direction.UP, true);
            assertEquals(ChannelMode.RIGHT, speaker().settings().channelMode());

            BlockPos wall = new BlockPos(-8, 64, 2);
            played.on(() -> level.setBlock(wall, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState(), 3));
            // Clicking the south face of the stone places the speaker at wall.south, mounted on
            // the wall.
            played.click(new ItemStack(ModItems.speaker(SpeakerKind.MAIN).get()), wall, Direction.SOUTH, false);
            assertEquals(SpeakerMount.WALL, AbstractSpeakerBlock.mountOf(level.getBlockState(wall.south())));
            // A yaw of 90 set on the server thread is expected to give the next floor speaker
            // rotation 12.
            played.on(() -> {
                played.player.setYRot(90);
                return null;
            });
            played.place(ModItems.speaker(SpeakerKind.MAIN).get(), wall.north());
            assertEquals(12, level.getBlockState(wall.north()).getValue(AbstractSpeakerBlock.ROTATION));

            BlockPos screen = new BlockPos(0, 64, 4);
            Direction facing = level.getBlockState(screen).getValue(ScreenBlock.FACING);
            // The screen wall from the linking step is found as one display two cells wide.
            assertEquals(2, ScreenBlockEntity.findDisplay(level, screen, facing).widthCells());

            BlockPos partyBox = new BlockPos(-4, 64, 3);
            played.place(ModItems.speaker(SpeakerKind.PARTY_BOX).get(), partyBox);
            // A party box answers as a receiver at its own position.
            assertTrue(ReceiverDirectory.receiver(level, partyBox) instanceof PartyBoxBlockEntity);

            // Breaking through the game mode, on the server thread, must also drop SPEAKER from
            // the receiver's list.
            assertTrue(played.on(() -> played.player.gameMode.destroyBlock(SPEAKER)));
            assertFalse(receiver().getSpeakers().contains(SPEAKER));
        }

        /** A sneaking use on the receiver binds the remote; a use in the air opens that receiver's panel on the client. */
        void remoteOpensItsReceiver() throws Exception {
            ItemStack remote = new ItemStack(ModItems.REMOTE.get());
            // The sneaking use binds the remote to RECEIVER.
            played.click(remote, RECEIVER, Direction.UP, true);
            assertEquals(RECEIVER, ItemData.remoteLink(remote).pos());
            played.on(() -> {
                // Shift is released so that the use opens the panel rather than binding again.
                played.player.setShiftKeyDown(false);
                return played.player.gameMode.useItem(played.player, level, remote, InteractionHand.MAIN_HAND);
            });
            assertTrue(heard.contains(new RemoteOpenS2CPacket(RECEIVER)));
            // The client reacting to the packet shows that the panel opened there, not only that
            // the packet was sent.
            Played.await(() -> played.launcher.client().screen instanceof PageScreen); // the client opens its panel
        }

        /** A playing Portable Mini scooped up plays on in the hand, and its session is saved with the world. */
        void portableMiniIsCarried(Launcher launcher) throws Exception {
            BlockPos mini = new BlockPos(3, 64, 3);
            played.place(ModItems.speaker(SpeakerKind.PORTABLE_MINI).get(), mini);
            // Queues a generated tone on the Mini through the control packet.
            played.send(new SpeakerControlC2SPacket(mini, SpeakerControlC2SPacket.Action.QUEUE, played.tone("mini.wav", 30), 0, 0));
            // The null check runs first, so isActivelyPlaying is only called once a scheduler
            // exists.
            Played.await(() -> AudioManagerState.scheduler(mini, level) != null && AudioManagerState.scheduler(mini, level).isActivelyPlaying());
            // A sneaking empty-hand click scoops the playing Mini into the hand, leaving air and a
            // session id on the item.
            played.click(ItemStack.EMPTY, mini, Direction.UP, true);
            assertTrue(level.getBlockState(mini).isAir());
            UUID session = ItemData.portableSession(played.player.getMainHandItem());
            Played.await(() -> heard.stream().anyMatch(PortableCarrierS2CPacket.class::isInstance));
            ItemStack carried = played.player.getMainHandItem();
            // A plain use of the carried item is expected to pause it, which the last chat line
            // confirms.
            played.on(() -> {
                played.player.setShiftKeyDown(false);
                return played.player.gameMode.useItem(played.player, level, carried, InteractionHand.MAIN_HAND);
            });
            assertEquals("Paused", said().get(said().size() - 1));
            // Halting the server writes the carried-speakers file that the next line reads.
            launcher.server().halt(true);
            String saved = Files.readString(launcher.server().getWorldPath(LevelResource.ROOT).resolve("soundstage/carried-speakers.json"));
            assertTrue(saved.contains("\"id\":\"" + session + "\"") && saved.contains("current_track"), saved);

            // The world opens again: the Mini placed from the hand takes up its saved track.
            MinecraftServer again = new MinecraftServer(launcher.server().getServerDirectory());
            again.start();
            try {
                // The rejoin, the placement and the capture all run on the new server's thread.
                PortableSpeakerState restored = again.submit(() -> {
                    ServerPlayer back = again.join(launcher.player().getUUID(), "Player", 4);
                    // The item kept from before the halt is put back in the hand and placed at the
                    // Mini's old spot.
                    back.setItemInHand(InteractionHand.MAIN_HAND, carried);
                    back.gameMode.useItemOn(back, back.level(), carried, InteractionHand.MAIN_HAND,
                            new BlockHitResult(Vec3.atCenterOf(mini), Direction.UP, mini, false));
                    return ((PortableMiniBlockEntity) back.level().getBlockEntity(mini)).capturePortableState(10);
                }).get(10, TimeUnit.SECONDS);
                // The restored track data must be non-empty and appear in the file saved before
                // the halt.
                assertTrue(saved.contains(restored.currentTrackData()) && !restored.currentTrackData().isEmpty());
            } finally {
                // The second server is halted even when the check fails.
                again.halt(true);
            }
        }

        void tune(Setting setting, float a, float b) throws Exception {
            played.send(new SpeakerSettingC2SPacket(SPEAKER, setting, a, b));
            // The 100 ms pause gives the server time to apply the packet before the next one is
            // sent.
            Thread.sleep(100);
        }

        /**
         * The block entity is looked up in the level on every call, so each step sees the current
         * state.
         */
        SpeakerBlockEntity speaker() {
            return (SpeakerBlockEntity) level.getBlockEntity(SPEAKER);
        }

        ReceiverBlockEntity receiver() {
            return (ReceiverBlockEntity) level.getBlockEntity(RECEIVER);
        }

        /**
         * The order matches the order the messages arrived, which the checks on the first four
         * lines and on the last line rely on.
         */
        List<String> said() {
            return played.player.messages().stream().map(Component::getString).toList();
        }
    }
}
