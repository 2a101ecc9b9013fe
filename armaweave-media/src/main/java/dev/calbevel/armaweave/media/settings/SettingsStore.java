package dev.calbevel.armaweave.media.settings;

/** Where the media settings keep their values: text by key, as the embedder stores them. */
public interface SettingsStore {

    /** The value stored under the key, or null. */
    String get(String key);

    /** Stores the value under the key; null removes it. */
    void set(String key, String value);
}
