package dev.calbevel.armalib.core.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigSpecTest {

    private static final class Spec {
        final ConfigSpec spec;
        final IntSetting reach;
        final StringListSetting clients;
        final StringSetting token;

        Spec() {
            ConfigSpec.Builder builder = ConfigSpec.builder("armalib-test", Scope.SERVER);
            builder.push("sound");
            reach = builder.defineInRange("reach", 64, 0, 1024, "How far sound carries.");
            reach.alias("old.reach", raw -> raw instanceof String s ? Integer.parseInt(s.strip()) : null);
            builder.pop();
            clients = builder.defineList("clients", List.of("a", "b"), "Clients, in order.");
            clients.editable(2);
            token = builder.define("token", "", "A secret.");
            token.secret();
            spec = builder.build();
        }
    }

    @Test
    void writesItsFileReadsItBackRefusesABadValueAndMigratesAnOldKey(@TempDir Path dir) throws Exception {
        Spec first = new Spec();
        AonFileStorage storage = AonFileStorage.in(dir, first.spec);
        List<String> warnings = new ArrayList<>();
        assertTrue(first.spec.load(storage, warnings::add).created());
        first.reach.set(300);
        first.token.set("hidden");
        assertThrows(IllegalArgumentException.class, () -> first.reach.set(5000));
        first.spec.save(storage);

        Spec second = new Spec();
        assertFalse(second.spec.load(storage, warnings::add).created());
        assertEquals(300, second.reach.get());
        assertEquals("hidden", second.token.get());
        assertFalse(second.spec.syncedTree().containsKey("token"), "a secret is never synced");
        assertEquals(List.of(), warnings);

        storage.write(Map.of("sound", Map.of("reach", "far"), "clients", List.of("c"), "old", Map.of("reach", "12")));
        Spec third = new Spec();
        third.spec.load(storage, warnings::add);
        assertEquals(64, third.reach.get(), "a value of the wrong kind is refused and the default kept");
        assertEquals(1, warnings.size());
        assertEquals(List.of("c"), third.clients.get());
        assertEquals("armalib_config.page.locked", SettingsView.change(third.clients, List.of("x"), 1));
        assertNull(SettingsView.change(third.clients, List.of("x"), 2));

        storage.write(Map.of("old", Map.of("reach", " 12 ")));
        Spec fourth = new Spec();
        assertEquals(List.of("old.reach as sound.reach"), fourth.spec.load(storage, warnings::add).migrated());
        assertEquals(12, fourth.reach.get());
    }
}
