/*
 * Keeps an immutable, numbered list of audio or subtitle tracks and a parallel array of on/off
 * flags that is guarded by the list's monitor. The factory methods build a list from container
 * tracks and choose the first active track. That choice can carry over from a list being replaced,
 * so a re-parsed container keeps the user's selection. The toggles `enabled(int, boolean)` and
 * `only` change the flags under the lock. They run the change callback after releasing it, and
 * only when a flag actually changed. The query methods read the same flags under the lock.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.container.MediaTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/// Audio or subtitle tracks.
///
/// Every track is numbered and labelled, so a player can list them and
/// switch between them. The toggle works on each track individually, with [#only] as the
/// convenience for the single-track case. An exclusive list turns the other tracks off when one
/// is turned on.
public final class TrackList {
    /// A selectable track.
    ///
    /// @param id       the host's track identifier
    /// @param kind     what kind of content the track delivers
    /// @param label    the track's name
    /// @param language the language tag, or empty when undetermined
    public record Track(int id, String kind, String label, String language) {}

    /**
     * Immutable copy, so `indexOf` and `tracks` can read it without the monitor; its indices line
     * up one to one with `on`.
     */
    private final List<Track> tracks;
    /**
     * When true, turning any track on clears every other flag first, so at most one track is on
     * after a toggle.
     */
    private final boolean exclusive;
    /**
     * The active flags, indexed like `tracks`; every read and write holds this object's monitor.
     */
    private final boolean[] on;
    /**
     * Runs after a toggle has changed the state, outside the monitor, so it may call back into
     * this list.
     */
    private final Runnable changed;

    /// Creates a list.
    ///
    /// @param tracks    the tracks
    /// @param exclusive whether turning one track on must turn the others off
    /// @param initial   the index of the initially active track, or -1 for none
    /// @param changed   invoked whenever a toggle changes a track's state
    TrackList(List<Track> tracks, boolean exclusive, int initial, Runnable changed) {
        // The flag array below is sized from the argument, which has the same length as this copy.
        this.tracks = List.copyOf(tracks);
        this.exclusive = exclusive;
        on = new boolean[tracks.size()];
        // `initial` must be -1 or a valid index; any other negative value leaves every track off,
        // and an index at or past the size throws.
        if (initial >= 0) on[initial] = true;
        this.changed = changed;
    }

    /// An empty list.
    ///
    /// @param exclusive whether the list is single-select
    /// @return a list with no tracks
    static TrackList none(boolean exclusive) {
        // Uses a no-op callback, because with no tracks no toggle can ever succeed.
        return new TrackList(List.of(), exclusive, -1, () -> {
        });
    }

    /// Translates container tracks into the selectable list.
    ///
    /// @param from      the container tracks
    /// @param exclusive whether the list is single-select
    /// @param changed   invoked on a state change
    /// @return the list, with the container's default track active
    static TrackList of(List<MediaTrack> from, boolean exclusive, Runnable changed) {
        // Delegates with no previous list, so the selection falls to the default track, else the
        // first.
        return of(from, exclusive, changed, null);
    }

    /// Translates container tracks, keeping the active track of a previous list where its id
    /// is still present.
    ///
    /// @param from      the container tracks
    /// @param exclusive whether the list is single-select
    /// @param changed   invoked on a state change
    /// @param previous  the list being replaced, or `null`
    /// @return the list, with the previously active track active when found, else the default
    /// track, else the first
    static TrackList of(List<MediaTrack> from, boolean exclusive, Runnable changed, TrackList previous) {
        // The selection is chosen in three steps, each overriding the one before: the first track,
        // then the first track flagged as default, then the previous list's active id. For
        // example, with ids [10, 11, 12], 11 the default and 12 previously active, `initial` ends
        // at 2.
        int initial = from.isEmpty() ? -1 : 0;
        for (int i = 0; i < from.size(); i++) if (from.get(i).defaultTrack) {
            initial = i;
            break;
        }
        Track kept = previous == null ? null : previous.first();
        if (kept != null)
            for (int i = 0; i < from.size(); i++) if (from.get(i).id == kept.id()) initial = i;
        List<Track> out = new ArrayList<>();
        for (int i = 0; i < from.size(); i++) {
            MediaTrack t = from.get(i);
            /// The initially active track without a kind is reported as the main track.
            String kind = t.kind.isEmpty() && i == initial ? "main" : t.kind;
            // The container's undetermined tag "und" is reported as an empty language, matching
            // the record's contract.
            out.add(new Track(t.id, kind, t.name, t.language.equals("und") ? "" : t.language));
        }
        return new TrackList(out, exclusive, initial, changed);
    }

    /// The index, in `others`, of this list's first active track, or -1.
    int firstIndexIn(List<Track> others) {
        // Maps this list's active track onto another list by id, so a caller can carry the
        // selection across lists whose order differs.
        Track t = first();
        if (t == null) return -1;
        for (int i = 0; i < others.size(); i++) if (others.get(i).id == t.id) return i;
        return -1;
    }

    /// The tracks in the order the host provided them.
    ///
    /// @return the tracks
    public List<Track> tracks() {
        return tracks;
    }

    /// The number of tracks.
    ///
    /// @return the number of tracks
    public int length() {
        return tracks.size();
    }

    /// Finds a track by identifier.
    ///
    /// @param id the track identifier
    /// @return the entry index, or -1 when there is no such track
    public int indexOf(int id) {
        // A linear scan over the immutable copy; it needs no lock because the list never changes.
        for (int i = 0; i < tracks.size(); i++) if (tracks.get(i).id == id) return i;
        return -1;
    }

    /// Tells whether the track is currently active.
    ///
    /// @param id the track identifier
    /// @return `true` when the track is active
    public synchronized boolean enabled(int id) {
        int i = indexOf(id);
        // Returns false for an unknown id rather than throwing.
        return i >= 0 && on[i];
    }

    /// The first active track.
    ///
    /// @return the first active track, or `null` when none is
    public synchronized Track first() {
        // Returns the lowest-indexed active track; in a non-exclusive list, later active tracks
        // are not reported.
        for (int i = 0; i < on.length; i++) if (on[i]) return tracks.get(i);
        return null;
    }

    /// Turns one track on or off.
    ///
    /// @param id the track identifier
    /// @param on whether the track should be active
    /// @return `true` when the state changed, `false` for an unknown track or a no-op
    public boolean enabled(int id, boolean on) {
        synchronized (this) {
            int i = indexOf(id);
            // Returning before any write keeps `changed` from firing for an unknown id or an
            // unchanged state.
            if (i < 0 || this.on[i] == on) return false;
            /// Single-select lists turn the other tracks off.
            if (exclusive && on) java.util.Arrays.fill(this.on, false);
            // In a non-exclusive list, turning a track on or off leaves the other flags alone. In
            // an exclusive list, turning one off can leave no track active. For example, with `on`
            // = [true, false, false] and exclusive, `enabled(id1, true)` gives [false, true,
            // false].
            this.on[i] = on;
        }
        // Runs outside the synchronized block, so a listener that queries this list does not run
        // while the monitor is held.
        changed.run();
        return true;
    }

    /// Turns one track on and every other track off.
    ///
    /// @param id the track identifier
    /// @return `true` when the state changed, `false` for an unknown track or a no-op
    public boolean only(int id) {
        synchronized (this) {
            int at = indexOf(id);
            if (at < 0) return false;
            boolean same = true;
            // Checks whether the flags already equal the target pattern. For example, [false,
            // true, false] with `at` = 1 is the same, while [true, true, false] is not and becomes
            // [false, true, false].
            for (int i = 0; i < on.length; i++) same &= on[i] == (i == at);
            if (same) return false;
            // Applies even when the list is not exclusive, leaving exactly one track on.
            for (int i = 0; i < on.length; i++) on[i] = i == at;
        }
        changed.run();
        return true;
    }
}
