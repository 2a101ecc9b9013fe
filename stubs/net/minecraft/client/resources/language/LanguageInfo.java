// Stand-in for the game's description of a language.
package net.minecraft.client.resources.language;

import net.minecraft.network.chat.Component;

public record LanguageInfo(String region, String name, boolean bidirectional) {
    public Component toComponent() {
        return Component.literal(name + " (" + region + ")");
    }
}
