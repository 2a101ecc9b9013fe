/*
 * Walks a registrar through its two phases: before commit an entry has its id but no value, and
 * names must be unique; after commit the value is the one the game's item registry holds, and
 * further registrations or commits are refused.
 */
package dev.calbevel.armalib.platform.registry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.Item;

import org.junit.jupiter.api.Test;

class RegistrarTest {

    @Test
    void bindsEntriesAtCommitAndRefusesLateOnes() {
        Registrar<Item> items = Registrar.create("armalib_test", Registries.ITEM);
        RegistryEntry<Item> widget = items.register("widget", () -> new Item(new Item.Properties()));
        assertEquals("armalib_test:widget", widget.id().toString());
        assertFalse(widget.isBound());
        assertThrows(IllegalStateException.class, widget::get, "nothing is bound before commit");
        // A second widget is refused by its name even though the first is not yet bound.
        assertThrows(IllegalStateException.class, () -> items.register("widget", () -> new Item(new Item.Properties())));

        items.commit();
        assertTrue(widget.isBound());
        // Identity, not equality, is checked, so the entry hands back the very object the registry
        // stores.
        assertSame(widget.get(), BuiltInRegistries.ITEM.getValue(widget.id()));
        assertSame(widget.get(), widget.holder().value());
        assertThrows(IllegalStateException.class, () -> items.register("late", () -> new Item(new Item.Properties())));
        assertThrows(IllegalStateException.class, items::commit);
    }
}
