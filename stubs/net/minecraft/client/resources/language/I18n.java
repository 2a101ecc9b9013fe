// Stand-in for the game's translation helper.
package net.minecraft.client.resources.language;

import net.minecraft.locale.Language;

public final class I18n {
    private I18n() {}

    public static String get(String key, Object... args) {
        String text = Language.getInstance().getOrDefault(key);
        // With no arguments the text is not formatted, so %% stays doubled, unlike the game's
        // I18n.
        return args.length == 0 ? text : String.format(text, args);
    }
}
