/*
 * Takes one SERVER config through disk round trips. Registering writes the defaults, and save and
 * reload restore values. A value of the wrong kind is refused, an old key is migrated, and an
 * unreadable file falls back to the defaults. The setting objects stay bound to the spec, so each
 * reload updates the same reach, clients and token that the asserts read. Each step writes the
 * file that the next reload reads.
 */
package dev.calbevel.armalib.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.platform.Platform;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSpecTest {

    @Test
    void aRegisteredConfigIsWrittenReadBackRefusesABadValueAndMigratesAnOldKey(@TempDir Path dir) throws Exception {
        FabricLoader.init(EnvType.SERVER, dir);
        ConfigSpec.Builder builder = ConfigSpec.builder("armalib-test", Scope.SERVER);
        builder.push("sound");
        IntSetting reach = builder.defineInRange("reach", 64, 0, 1024, "How far sound carries.");
        // The alias reads a String under old.reach, strips it and parses it; any other raw value
        // yields null.
        reach.alias("old.reach", raw -> raw instanceof String s ? Integer.parseInt(s.strip()) : null);
        builder.pop();
        StringListSetting clients = builder.defineList("clients", List.of("a", "b"), "Clients, in order.");
        clients.editable(2);
        StringSetting token = builder.define("token", "", "A secret.");
        token.secret();
        ConfigSpec spec = Configs.register("armalib_test", builder.build());
        assertTrue(Files.exists(Configs.file(spec)), "registering writes the defaults");

        reach.set(300);
        token.set("hidden");
        // 5000 lies outside 0..1024, so set throws and reach keeps 300 for the save.
        assertThrows(IllegalArgumentException.class, () -> reach.set(5000));
        Configs.save(spec);
        // The values are changed after saving, so only the reload can bring back 300 and hidden.
        reach.set(1);
        token.set("");
        ConfigSpec.LoadReport read = Configs.reload(spec);
        assertFalse(read.created());
        assertEquals(300, reach.get());
        assertEquals("hidden", token.get());
        assertFalse(spec.syncedTree().containsKey("token"), "a secret is never synced");

        AonFileStorage file = AonFileStorage.in(Platform.configDirectory(), spec);
        // reach gets text that an int setting cannot take, so only sound.reach is refused and
        // reach falls back to 64, while clients takes the list with c.
        file.write(Map.of("sound", Map.of("reach", "far"), "clients", List.of("c"), "old", Map.of("reach", "12")));
        assertEquals(List.of("sound.reach"), Configs.reload(spec).refused());
        assertEquals(64, reach.get(), "a value of the wrong kind is refused and the default kept");
        assertEquals(List.of("c"), clients.get());
        // clients was made editable at level 2, so a change at level 1 yields the locked key,
        // while level 2 yields null with no problem.
        assertEquals("armalib_config.page.locked", SettingsView.change(clients, List.of("x"), 1));
        assertNull(SettingsView.change(clients, List.of("x"), 2));

        // With only old.reach in the file, the alias turns " 12 " into 12, and the report names
        // the move to sound.reach.
        file.write(Map.of("old", Map.of("reach", " 12 ")));
        assertEquals(List.of("old.reach as sound.reach"), Configs.reload(spec).migrated());
        assertEquals(12, reach.get());

        Files.writeString(file.file(), "not an AON file");
        assertNotNull(Configs.reload(spec).unreadable());
        assertEquals(64, reach.get(), "an unreadable file gives the defaults");
    }
}
