/*
 * Stores media settings as "key=value" strings in one list setting of a config part, and runs a
 * save callback after each change. spec() declares that list, and entries() finds it again so a
 * store can be built over it. get() returns the first matching line. set() rebuilds the list, and
 * runs the save callback only when the result differs.
 */
package dev.calbevel.armalib.media;

import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.StringListSetting;
import dev.calbevel.armaweave.media.settings.SettingsStore;

/// The media page's saved settings, held as `key=value` lines in one list of
/// ArmaLib's config part — one store per scope, the client's and the
/// server's. Access is serialised, and every change is saved.
public final class MediaStore implements SettingsStore {
    private final StringListSetting entries;
    private final Runnable save;

    public MediaStore(StringListSetting entries, Runnable save) {
        this.entries = entries;
        this.save = save;
    }

    /// The part that backs a media page: one list, marked secret and unlisted.
    public static ConfigSpec spec(String name, dev.calbevel.armalib.core.config.Scope scope) {
        ConfigSpec.Builder builder = ConfigSpec.builder(name, scope);
        StringListSetting list = builder.defineList("entries", java.util.List.of(),
                "The video decoders' switches and order, and the optional downloads agreed to, as the media page keeps them.");
        list.secret();
        list.unlisted();
        return builder.build();
    }

    /// The list [#spec] declares, read back out for a store over it.
    @SuppressWarnings("unchecked")
    public static StringListSetting entries(ConfigSpec spec) {
        // The cast only holds for a spec built by spec(), whose "entries" path is a string list.
        return (StringListSetting) spec.find(java.util.List.of("entries"));
    }

    @Override
    public synchronized String get(String key) {
        // The prefix includes "=", so the key "a" never matches a line "ab=1"; the first matching
        // line wins.
        String prefix = key + "=";
        for (String line : entries.get()) {
            if (line.startsWith(prefix)) {
                return line.substring(prefix.length());
            }
        }
        return null;
    }

    @Override
    public synchronized void set(String key, String value) {
        // Every line with the key is dropped except the first, which is replaced. For example,
        // [x=1, a=2, a=3] with set("a", "5") becomes [x=1, a=5], and a null value removes all of
        // them.
        String prefix = key + "=";
        java.util.List<String> next = new java.util.ArrayList<>();
        boolean placed = false;
        for (String line : entries.get()) {
            if (!line.startsWith(prefix)) {
                next.add(line);
                continue;
            }
            if (value != null && !placed) {
                // A replace keeps the record where it was.
                next.add(prefix + value);
                placed = true;
            }
        }
        if (value != null && !placed) {
            // A new key is appended at the end.
            next.add(prefix + value);
        }
        // Save only a change.
        if (next.equals(entries.get())) {
            return;
        }
        entries.set(next);
        // The save runs while the lock is still held, so saves follow the order of the changes.
        save.run();
    }
}
