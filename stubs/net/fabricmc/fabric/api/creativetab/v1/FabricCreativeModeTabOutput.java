// Stand-in for Fabric API's output of a creative tab's items, handed to the tab events.
package net.fabricmc.fabric.api.creativetab.v1;

import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class FabricCreativeModeTabOutput {
    private final CreativeModeTab tab;
    private final CreativeModeTab.Output output;

    FabricCreativeModeTabOutput(CreativeModeTab tab, CreativeModeTab.Output output) {
        this.tab = tab;
        this.output = output;
    }

    public CreativeModeTab getTab() {
        return tab;
    }

    public void accept(ItemLike item) {
        output.accept(new ItemStack(item));
    }

    public void accept(ItemStack stack) {
        output.accept(stack);
    }
}
