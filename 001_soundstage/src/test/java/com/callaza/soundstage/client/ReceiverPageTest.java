package com.callaza.soundstage.client;

import com.callaza.soundstage.block.ReceiverBlockEntity;
import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;
import com.callaza.soundstage.client.armaweave.ReceiverModel;
import com.callaza.soundstage.registry.ModBlocks;

import java.nio.file.Path;

import net.minecraft.core.BlockPos;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The receiver's page, as the launcher's client opens it by using a receiver on the launcher's server. */
class ReceiverPageTest {
    @BeforeAll
    static void start(@TempDir Path dir) throws Throwable {
        PageRun.start(dir);
    }

    @AfterAll
    static void stop() throws Throwable {
        PageRun.stop();
    }

    /**
     * C2: using a receiver opens its page, which the receiver's view fills (its volume); the volume slider
     * and the loop button send their controls, and the server's receiver takes them.
     */
    @Test
    void usingAReceiverOpensItsPageWhoseControlsReachTheServer() throws Throwable {
        PageRun.in(getClass(), "receiverPage");
    }

    static void receiverPage(PageRun run) {
        BlockPos at = new BlockPos(2, 64, 0);
        run.place(at, ModBlocks.RECEIVER_BLOCK.get());
        ReceiverBlockEntity receiver = (ReceiverBlockEntity) run.launcher.server().overworld().getBlockEntity(at);
        run.server(() -> receiver.setVolume(80));
        run.use(at);
        run.until(() -> ArmaWeaveScreens.currentModel() instanceof ReceiverModel page
                && page.getPlayer().getVolume().get() == 80, "the receiver's view on its page");
        run.click("volume", 0.75);
        run.click("loop");
        run.until(() -> receiver.getVolume() > 120 && receiver.getLoopMode() == 1, "the volume and loop on the server");
    }
}
