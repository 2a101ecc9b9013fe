/*
 * Holds a profile's file access switch, data directory and language list as an immutable value.
 * Each setter copies the other two fields into a new instance, and equals and hashCode compare all
 * three, so two settings built separately with the same values are equal.
 */
package dev.calbevel.armaweave.embed;

import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/**
 * What a profile lets a page reach and which languages it reports. Immutable: each setter
 * returns a new instance.
 */
public final class ProfileSettings {

    /** The restrictive defaults: no file access, no data directory, no chosen languages. */
    public static final ProfileSettings DEFAULT = new ProfileSettings(false, null, List.of());

    private final boolean fileAccess;
    private final Path dataDir;
    private final List<Locale> languages;

    private ProfileSettings(boolean fileAccess, Path dataDir, List<Locale> languages) {
        this.fileAccess = fileAccess;
        this.dataDir = dataDir;
        this.languages = languages;
    }

    /** Whether the profile may resolve {@code file:} at all; off, a {@code file:} load refuses. */
    public boolean fileAccess() {
        return fileAccess;
    }

    /** Where the profile may put its own persistent files, or {@code null} when it has none. */
    public Path dataDir() {
        return dataDir;
    }

    /** Reported languages, primary first; empty means the default locale is the primary one. */
    public List<Locale> languages() {
        return languages;
    }

    public Locale primaryLocale() {
        // Locale.getDefault is read on every call, so when no languages are chosen the primary
        // locale follows later changes to the JVM default.
        return languages.isEmpty() ? Locale.getDefault() : languages.get(0);
    }

    public ProfileSettings fileAccess(boolean enabled) {
        return new ProfileSettings(enabled, dataDir, languages);
    }

    public ProfileSettings dataDir(Path directory) {
        return new ProfileSettings(fileAccess, directory, languages);
    }

    public ProfileSettings languages(List<Locale> chosen) {
        // List.copyOf detaches the list from the caller's and throws on a null list or a null
        // element.
        return new ProfileSettings(fileAccess, dataDir, List.copyOf(chosen));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ProfileSettings x
                && fileAccess == x.fileAccess
                && Objects.equals(dataDir, x.dataDir)
                && languages.equals(x.languages);
    }

    @Override
    public int hashCode() {
        // Combines the same three fields that equals compares, so equal settings always hash
        // alike.
        return 31 * (31 * Boolean.hashCode(fileAccess) + Objects.hashCode(dataDir)) + languages.hashCode();
    }

    @Override
    public String toString() {
        return "ProfileSettings[fileAccess=" + fileAccess + ", dataDir=" + dataDir
                + ", languages=" + languages + "]";
    }
}
