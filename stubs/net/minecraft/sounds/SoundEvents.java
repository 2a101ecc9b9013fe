// Stand-in for the game's built-in sound events that the mods play.
package net.minecraft.sounds;

import net.minecraft.resources.Identifier;

/**
 * Only a few of the game's sound events, put in no registry; each gets the default namespace and a
 * variable range.
 */
public final class SoundEvents {
    public static final SoundEvent STONE_BREAK = of("block.stone.break");
    public static final SoundEvent STONE_PLACE = of("block.stone.place");
    public static final SoundEvent WOOD_BREAK = of("block.wood.break");
    public static final SoundEvent WOOD_PLACE = of("block.wood.place");
    public static final SoundEvent WOOL_BREAK = of("block.wool.break");
    public static final SoundEvent WOOL_PLACE = of("block.wool.place");
    public static final SoundEvent METAL_BREAK = of("block.metal.break");
    public static final SoundEvent METAL_PLACE = of("block.metal.place");
    public static final SoundEvent SHEEP_SHEAR = of("entity.sheep.shear");
    public static final SoundEvent ITEM_PICKUP = of("entity.item.pickup");
    public static final SoundEvent UI_BUTTON_CLICK = of("ui.button.click");

    private SoundEvents() {}

    private static SoundEvent of(String name) {
        return new SoundEvent(Identifier.withDefaultNamespace(name));
    }
}
