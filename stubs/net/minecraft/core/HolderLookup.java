// Stand-in for the game's registry lookup; the stand-in's registries are global, so a provider carries nothing.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
        Provider GLOBAL = new Provider() {};
    }
}
