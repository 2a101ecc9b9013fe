/*
 * Holds one track's current audio offering and the key resolved from it, kept in step with the
 * controller's preferences. begin records and resolves a new offering, reapply resolves the stored
 * offering again without a new one, and withdraw clears both. Each of these reads the volatile
 * controller once into a local, so a concurrent host call cannot swap it partway through. The
 * offering and the key are only written inside synchronized blocks and read through the
 * synchronized accessors, while calls back to the controller happen outside the lock.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.video.SoundChoices;
import com.callaza.soundstage.core.video.AudioChoice;

import java.util.List;
import java.util.Objects;

import org.jetbrains.annotations.Nullable;

/// One track's audio choice: the variants the media offered and the
/// key resolved from them against the controller's language and its
/// choice for this track's identifier.
///
/// The offering and the key move together under one lock, so a
/// reader never sees a key resolved against a different offering.
final class TrackAudioChoice {

    /**
     * The key passed to every per-track lookup and report to the controller; it is fixed for the
     * object's life.
     */
    private final String identifier;
    /// The controller, or null while none is installed. Volatile,
    /// because it is read outside the lock.
    private volatile SoundChoices host;
    /// The variants the media last offered, read and written under
    /// the lock together with the key.
    private List<AudioChoice.Entry> entries;
    /// The resolved key, or null while nothing is resolved.
    private String key;

    TrackAudioChoice(String identifier) {
        this.identifier = identifier;
    }

    /// Installs the controller.
    void host(@Nullable SoundChoices host) {
        this.host = host;
    }

    /// Whether the controller has a language or a choice for this
    /// track, so that the variants are worth reading.
    boolean wanted() {
        // Read once, so the null check and both preference lookups all see the same controller
        // even if host is called meanwhile.
        SoundChoices told = host;
        return told != null && (told.language() != null || told.trackChoice(identifier) != null);
    }

    /// Records and resolves a fresh offering, then tells the
    /// controller that one was offered.
    String begin(List<AudioChoice.Entry> offered) {
        SoundChoices told = host;
        String resolved;
        synchronized (this) {
            // Copied, so later changes to the caller's list cannot alter the offering the key was
            // resolved against. A null list or null element throws before the key is touched.
            entries = List.copyOf(offered);
            key = AudioChoice.resolve(
                    entries,
                    told == null ? null : told.language(),
                    told == null ? null : told.trackChoice(identifier)
            );
            // Taken inside the lock, so the returned key belongs to this offering even if reapply
            // or withdraw runs right after.
            resolved = key;
        }
        // The controller is notified after the lock is released, so it never runs while this
        // object's monitor is held.
        if (told != null) {
            told.offered();
        }
        return resolved;
    }

    /// Resolves the key again against the current preference and the
    /// last offering. True when the key changed; false when nothing
    /// was offered or no controller is installed.
    boolean reapply() {
        SoundChoices told = host;
        synchronized (this) {
            // Without a controller the old key is kept rather than resolved against null
            // preferences, which differs from begin.
            if (entries == null || told == null) {
                return false;
            }
            String before = key;
            key = AudioChoice.resolve(entries, told.language(), told.trackChoice(identifier));
            // For example, null becoming a key, or one key becoming another, returns true; the
            // same key resolved twice returns false.
            return !Objects.equals(before, key);
        }
    }

    /// Reports this track as unread to the controller.
    void unread() {
        SoundChoices told = host;
        if (told != null) {
            told.unread(identifier);
        }
    }

    /// Reports this track as undecodable to the controller.
    void undecodable() {
        SoundChoices told = host;
        if (told != null) {
            told.undecodable(identifier);
        }
    }

    /// Forgets the offering and the key, then tells the controller.
    void withdraw() {
        // Both fields are cleared together, so no reader sees a null offering paired with a stale
        // key.
        synchronized (this) {
            entries = null;
            key = null;
        }
        // The controller is read after clearing and told offered; entries() and key() then return
        // null.
        SoundChoices told = host;
        if (told != null) {
            told.offered();
        }
    }

    @Nullable
    synchronized List<AudioChoice.Entry> entries() {
        return entries;
    }

    @Nullable
    synchronized String key() {
        return key;
    }

}
