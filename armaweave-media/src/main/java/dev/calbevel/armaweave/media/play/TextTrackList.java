/*
 * Exposes an HLS demuxer's text renditions as tracks, each with a mode that drives loading in the
 * demuxer. Each list reserves a block of ids from a shared counter, so id minus `base` gives the
 * index into the tracks, renditions and modes. Mode changes happen under the list's monitor and
 * call the demuxer's `loadText`. The `changed` callback runs after the lock is released. The
 * shared none list has no tracks, so every id is unknown to it and its demuxer is never touched.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.embed.MediaState;
import dev.calbevel.armaweave.media.hls.HlsDemuxer;
import dev.calbevel.armaweave.media.hls.HlsRendition;
import dev.calbevel.armaweave.webvtt.Cue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/// A player's subtitle and caption tracks, one per HLS text rendition.
public final class TextTrackList
    {
    /// One text track. Its id is fixed for the track's life.
    public static final class Track
        {
        /**
         * All fields are set once from the rendition, and nothing changes them later.
         */
        private final int id;
        private final String kind;
        private final String label;
        private final String language;
        private final boolean isDefault;
        private final boolean autoselect;
        private final boolean forced;

        Track(int id, String kind, String label, String language, boolean isDefault, boolean autoselect, boolean forced)
            {
            this.id = id;
            this.kind = kind;
            this.label = label;
            this.language = language;
            this.isDefault = isDefault;
            this.autoselect = autoselect;
            this.forced = forced;
        }

        /// An id never reused by any other track.
        public int id()
            {
            return id;
            }

        /// The track kind: `"subtitles"` or `"captions"`.
        public String kind()
            {
            return kind;
        }

        /// The track's label.
        public String label()
            {
            return label;
        }

        /// The track's language tag.
        public String language()
            {
            return language;
        }

        /// Whether the HLS manifest marked this track as a default.
        public boolean isDefault()
            {
            return isDefault;
        }

        /// Whether the HLS manifest marked this track autoselect.
        public boolean autoselect()
            {
            return autoselect;
        }

        /// Whether the HLS manifest marked this track forced.
        public boolean forced()
            {
            return forced;
        }

        @Override
        public String toString()
            {
            // For display only; the flag fields are left out.
            return "Track[" + id + " " + kind + " " + language + " " + label + "]";
            }
        }

    /// Next base id: ids are unique across all lists.
    private static final AtomicInteger NEXT_ID = new AtomicInteger();

    /**
     * With no tracks, every lookup misses before its null demuxer could be used.
     */
    private static final TextTrackList NONE_LIST =
            new TextTrackList(null, List.of(), List.of(), 0, () ->
            {
            });

    /// The demuxer feeding the list, null for the none list - gives the list its tracks and
    /// receives the mode changes.
    private final HlsDemuxer hls;
    /// The tracks, one per index - see `base`.
    private final List<Track> tracks;
    /// The media's text renditions, indexed by track index.
    private final List<HlsRendition> renditions;
    /// The first id of this list.
    private final int base;
    /// The tracks' modes.
    private final MediaState.TextTrack.Mode[] modes;
    /// Run after a mode change or a re-load.
    private final Runnable changed;

    private TextTrackList(HlsDemuxer hls, List<Track> tracks, List<HlsRendition> renditions, int base, Runnable changed)
        {
        this.hls = hls;
        this.tracks = tracks;
        this.renditions = renditions;
        this.base = base;
        // Every track starts disabled, so nothing loads until a mode is set.
        this.modes = new MediaState.TextTrack.Mode[tracks.size()];
        Arrays.fill(modes, MediaState.TextTrack.Mode.DISABLED);
        this.changed = changed;
    }

    static TextTrackList none()
        {
        return NONE_LIST;
    }

    static TextTrackList of(HlsDemuxer hls, Runnable changed, Runnable cuesChanged)
        {
        List<HlsRendition> all = hls.textRenditions();
        // Reserves one id per rendition. Example: with the counter at 5 and three renditions, the
        // ids are 5, 6 and 7, and the counter moves to 8.
        int base = NEXT_ID.getAndAdd(all.size());
        List<Track> out = new ArrayList<>();
        for (int i = 0; i < all.size(); i++)
            {
            HlsRendition rendition = all.get(i);
            // A rendition becomes captions only when it carries both accessibility
            // characteristics; one alone stays subtitles.
            boolean captions = rendition.characteristics().contains("public.accessibility.transcribes-spoken-dialog") && rendition.characteristics().contains("public.accessibility.describes-music-and-sound");
            out.add(new Track(base + i, captions ? "captions" : "subtitles", rendition.name(), rendition.language(), rendition.isDefault(), rendition.autoselect(), rendition.forced()));
            }
        // The demuxer is given both callbacks, so cue arrivals and load changes reach the caller
        // without going through this list.
        hls.addTextListener(cuesChanged, changed);
        // The track list is an immutable copy; the rendition list is kept as the demuxer returned
        // it, with indexes matching.
        return new TextTrackList(hls, List.copyOf(out), all, base, changed);
        }

    /// The tracks.
    public List<Track> tracks()
        {
        return tracks;
        }

    /// The track count.
    public int length()
        {
        return tracks.size();
        }

    /// The index of a track `id`, or -1 for an unknown one.
    public int indexOf(int id)
        {
        int i = id - base;
        // Id ranges of different lists never overlap, so an id from another list always lands
        // outside this range.
        return i >= 0 && i < tracks.size() ? i : -1;
        }

    /// A track's mode; [MediaState.TextTrack.Mode#DISABLED] for an unknown id.
    public synchronized MediaState.TextTrack.Mode mode(int id)
        {
        int i = indexOf(id);
        return i < 0 ? MediaState.TextTrack.Mode.DISABLED : modes[i];
        }

    /// True when any track is not disabled.
    public synchronized boolean active()
        {
        for (MediaState.TextTrack.Mode current : modes)
            {
            if (current != MediaState.TextTrack.Mode.DISABLED)
                {
                return true;
            }
        }
        return false;
    }

    /// Set a track's mode: any mode but disabled loads the rendition, disabled drops the
    /// load. Setting the current mode again re-loads a loaded track whose load failed.
    ///
    /// @return whether the mode changed or a re-load started
    public boolean mode(int id, MediaState.TextTrack.Mode mode)
        {
        synchronized (this)
            {
            int i = indexOf(id);
            // `retry` runs only when the mode is already the requested one, and it may start a
            // reload as its side effect.
            if (i < 0 || modes[i] == mode && !retry(i))
                {
                return false;
            }
            if (modes[i] != mode)
                {
                set(i, mode);
                }
            }
        // The callback runs after the monitor is released, so it can call back into this list.
        changed.run();
        return true;
    }

    /// Show the track `id` and disable any other showing track; `-1` disables every showing
    /// track. With nothing to change, a shown track whose load failed is re-loaded. A true
    /// result is a mode change or a re-load.
    public boolean show(int id)
        {
        synchronized (this)
            {
            int at = id == -1 ? -1 : indexOf(id);
            if (id != -1 && at < 0)
                {
                return false;
            }
            boolean any = false;
            for (int i = 0; i < modes.length; i++)
                {
                // The target becomes showing, any other showing track is disabled, and every other
                // mode is left as it is. Example: [SHOWING, X, DISABLED] with the third id gives
                // [DISABLED, X, SHOWING].
                MediaState.TextTrack.Mode want =
                        i == at ? MediaState.TextTrack.Mode.SHOWING : modes[i] == MediaState.TextTrack.Mode.SHOWING ? MediaState.TextTrack.Mode.DISABLED : modes[i];
                if (want != modes[i])
                    {
                    set(i, want);
                    any = true;
                }
            }
            // When nothing changed, only the target is retried; -1 never retries.
            if (!any && (at < 0 || !retry(at)))
                {
                return false;
            }
        }
        changed.run();
        return true;
        }

    /// Re-load a loaded track whose load failed.
    private boolean retry(int i)
        {
        // A disabled track is never reloaded, even if its last load failed.
        if (modes[i] != MediaState.TextTrack.Mode.DISABLED && hls.textFailure(renditions.get(i)) != null)
            {
            hls.loadText(renditions.get(i), true);
            return true;
            }
        return false;
        }

    /// Move one track to `mode`: the rendition loads for any mode but disabled and is
    /// dropped for disabled.
    private void set(int i, MediaState.TextTrack.Mode mode)
        {
        modes[i] = mode;
        // The demuxer learns of every mode change, with a flag saying whether the rendition should
        // be loaded.
        hls.loadText(renditions.get(i), mode != MediaState.TextTrack.Mode.DISABLED);
    }

    /// A track's cues - empty for an unknown id.
    public List<Cue> cues(int id)
        {
        int i = indexOf(id);
        // Not synchronized: it reads the fixed rendition list and asks the demuxer directly.
        return i < 0 ? List.of() : hls.cues(renditions.get(i));
    }

    /// The most recent error of the track's loads, or null.
    public String failure(int id)
        {
        int i = indexOf(id);
        // An unknown id gives null, the same as a track with no error.
        return i < 0 ? null : hls.textFailure(renditions.get(i));
    }
    }
