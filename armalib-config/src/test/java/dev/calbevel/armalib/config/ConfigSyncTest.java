package dev.calbevel.armalib.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.IntSetting;
import dev.calbevel.armalib.core.config.Scope;

import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.EnvType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A SERVER config's values reach a client joined from another process and are held there until it leaves. Server and
 * client share this JVM, so the client's own value is set after the server's has been sent.
 */
class ConfigSyncTest {

    @Test
    void aServerConfigsValuesReachAJoiningClientAndAreDroppedOnLeaving(@TempDir Path dir) throws Exception {
        try (TestGame game = new TestGame(dir, EnvType.CLIENT)) {
            ConfigSpec.Builder builder = ConfigSpec.builder("armalib-synctest", Scope.SERVER);
            IntSetting reach = builder.defineInRange("reach", 64, 0, 1024, "How far sound carries.");
            Configs.register("armalib_synctest", builder.build());
            reach.set(300);

            game.join(0, true);
            int held = CompletableFuture.supplyAsync(() -> {
                reach.set(5);
                return reach.get();
            }, game.client).get(10, TimeUnit.SECONDS);
            assertEquals(300, held, "the server's value is in force on the client");
            int own = CompletableFuture.supplyAsync(() -> {
                game.client.disconnect();
                return reach.get();
            }, game.client).get(10, TimeUnit.SECONDS);
            assertEquals(5, own, "leaving drops the server's value");
        }
    }
}
