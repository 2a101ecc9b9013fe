// Stand-in for the game's language selection: English (US) is the only language and is selected.
package net.minecraft.client.resources.language;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class LanguageManager {
    private final SortedMap<String, LanguageInfo> languages = new TreeMap<>(Map.of("en_us", new LanguageInfo("US", "English", false)));
    private final String selected = "en_us";

    public String getSelected() {
        return selected;
    }

    public LanguageInfo getLanguage(String code) {
        return languages.get(code);
    }

    public SortedMap<String, LanguageInfo> getLanguages() {
        return languages;
    }
}
