// Stand-in for the game's client language: the translations the class path ships, kept in its own table.
package net.minecraft.client.resources.language;

import java.util.Map;

import net.minecraft.locale.Language;

public class ClientLanguage extends Language {
    private final Map<String, String> storage;

    private ClientLanguage(Map<String, String> storage) {
        super(storage);
        this.storage = storage;
    }

    /** The en_us translations of every mod on the class path. */
    public static ClientLanguage fromClassPath() {
        return new ClientLanguage(Map.copyOf(Language.loadDefault()));
    }
}
