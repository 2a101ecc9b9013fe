/*
 * Keeps per-video caption state and turns it into an overlay box. Markup `<track>` children are
 * re-read on each paint or menu call through read, then merged with the host pipeline's embedded
 * tracks into one indexed list. The chosen index survives list changes because the chosen track
 * itself is remembered. Host reports arrive through state, which records playback time and sorts
 * the host's showing track into echoes of ids this class asked for or new outside selections, then
 * calls changed to repaint and schedule the next cue wake. Sidecar WebVTT files are fetched once
 * per resolved src into a shared cache, and each result is posted back through the actor.
 */
package dev.calbevel.armaweave.page;

import dev.calbevel.armaweave.Page;
import dev.calbevel.armaweave.embed.MediaCommand;
import dev.calbevel.armaweave.embed.MediaState;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.html.Element;
import dev.calbevel.armaweave.html.Node;
import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.webvtt.Cue;
import dev.calbevel.armaweave.webvtt.VttFile;
import dev.calbevel.armaweave.webvtt.WebVtt;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/// Owns the text tracks of every `<video>`: reading their `<track>`
/// children and the host's embedded tracks, choosing the shown track,
/// fetching sidecar files, and turning the active cues into overlay boxes.
final class TextTracks {
    /// One text track of a video.
    record Track(String kind, String src, String lang, String label, boolean isDefault,
            int hostId, boolean autoselect, boolean forced) {
        /// A track without a host backing: a sidecar from the markup.
        Track(String kind, String src, String lang, String label, boolean isDefault) {
            // Sidecars carry no host id, count as autoselect so automatic may pick them by
            // language, and are never forced.
            this(kind, src, lang, label, isDefault, NONE, true, false);
        }

        /// Whether the track's cues are rendered: subtitles or captions.
        boolean shown() {
            // Only these two kinds render; kind() maps unknown attribute values to metadata, so
            // such tracks fail this test.
            return kind.equals("subtitles") || kind.equals("captions");
        }

        /// Whether the track belongs in the selection menu. Forced tracks
        /// are shown but never listed.
        boolean listed() {
            return shown() && !forced;
        }

        /// The name shown for the track: its label, else its language, else
        /// a number.
        String name(int i) {
            if (!label.isBlank()) {
                return label.strip();
            }
            if (!lang.isBlank()) {
                return lang.strip();
            }
            // The fallback number is one-based, so index 0 reads "Track 1".
            return "Track " + (i + 1);
        }
    }

    /// No host track backing this one.
    private static final int NONE = -1;
    /// A fetch in flight.
    private static final Object PENDING = new Object();
    /// A fetch that resolved to nothing usable: it stays the answer instead
    /// of refetching.
    private static final Object FAILED = new Object();

    /// Per-video text-track state, keyed by the `<video>` element.
    private final Map<Element, Media> media = new IdentityHashMap<>();

    /**
     * Mutable per-video record reached only through TextTracks; chosen indexes tracks, so the two
     * must always be replaced together.
     */
    private static final class Media {
        /// Sidecar `<track>`s from the markup, in document order.
        List<Track> own = List.of();
        /// The full track list in order -- own, then the host's embedded
        /// tracks -- so choices and menu rows index one list.
        List<Track> tracks = List.of();
        /// Index into [Media#tracks] of the chosen track, or -1 when none is.
        int chosen = -1;
        /// The choice was made by the user (or adopted from the host) rather
        /// than by automatic selection.
        boolean userChose;
        /// The chosen track, kept to find it again when the list changes, or
        /// `null`.
        Track wish;
        /// The last reported playback time and the clock when it arrived,
        /// for extrapolation while playing.
        double time;
        /**
         * Read by time(), which divides clock differences by 1e9, so the clock is taken to count
         * nanoseconds.
         */
        long at;
        boolean playing;
        /// The key of the retained box holding the `<video>`.
        String key;
        /// The host pipeline's embedded tracks.
        List<MediaState.TextTrack> host = List.of();
        /// The host audio's language ("" when unknown), for forced-track
        /// selection.
        String audioLanguage = "";
        /// The last host track id reported showing, a host selection still
        /// to adopt, and the ids requested from the host whose echoes are
        /// still due -- so an echo never reads as a new choice.
        int seen = NONE;
        /**
         * Null means nothing to adopt; the value NONE means the host switched every track off.
         */
        Integer adopt;
        /**
         * Requested ids, oldest first; peekLast is the latest request.
         */
        final ArrayDeque<Integer> asked = new ArrayDeque<>();
        /// Cue signature already drawn, for change detection.
        long drawn;
        /// Clock instant of the next cue change, for the main loop's wake.
        long wake = Long.MAX_VALUE;
    }

    private final PageView pv;
    private final CueBoxes boxes;
    /// Fetched sidecar files, keyed by resolved src: `PENDING`, `FAILED`, or
    /// the parsed [VttFile] -- one fetch per file, shared by every track
    /// pointing at it.
    private final Map<String, Object> files = new HashMap<>();

    TextTracks(PageView pv) {
        this.pv = pv;
        boxes = new CueBoxes(pv);
    }

    // --- paint --------------------------------------------------------------

    /// The overlay box for a `<video>`'s active cues, or null when no track
    /// is shown or no cue is active.
    Box overlay(Box b, float w, float h) {
        // read re-reads the markup and may create state, so every paint also refreshes the track
        // list.
        Media m = read(b);
        List<Cue> cues = m == null ? null : showing(b.source, m);
        // Null covers a non-video box, no shown track, a fetch still pending or failed, and a host
        // track absent from the host list.
        if (cues == null) {
            if (m != null) {
                m.drawn = 0; // nothing drawn: a later showing draws afresh
            }
            return null;
        }
        double t = time(m, pv.clock.getAsLong());
        // A signature of 0 means no cue is active at t; storing it lets changed compare against
        // what this paint drew.
        m.drawn = CueBoxes.signature(cues, t);
        if (m.drawn == 0) {
            return null;
        }
        float area = pv.mediaControls.cueArea(b, h);
        // shown(m) is non-negative here, because showing returns non-null only when a track is
        // shown.
        return boxes.overlay(b, m.tracks.get(shown(m)), cues, t, w, h, area);
    }

    // --- chrome -------------------------------------------------------------

    /// The selectable tracks of a `<video>` in menu order, forced tracks
    /// excluded.
    List<Track> menu(Box b) {
        // Going through read means opening the menu also picks up edited markup.
        Media m = read(b);
        if (m == null) {
            return List.of();
        }
        List<Track> out = new ArrayList<>();
        for (Track t : m.tracks) {
            if (t.listed()) {
                out.add(t);
            }
        }
        return out;
    }

    /// The menu index of the chosen track, or -1 when none is chosen or the
    /// chosen track is not listed.
    int chosenInMenu(Box b) {
        // Unlike menu, this uses the stored state without re-reading the markup, so it reflects
        // the last read.
        Media m = media.get(b.source);
        if (m == null || m.chosen < 0) {
            return -1;
        }
        if (!m.tracks.get(m.chosen).listed()) {
            return -1;
        }
        // Converts a list index into a menu index by counting listed tracks before it; with
        // [forced, A, B] and chosen 2 the result is 1.
        int n = 0;
        for (int i = 0; i < m.chosen; i++) {
            if (m.tracks.get(i).listed()) {
                n++;
            }
        }
        return n;
    }

    /// Choose the track at the given menu index, or `-1` for off.
    void choose(Box b, int inMenu) {
        Media m = read(b);
        if (m == null) {
            return;
        }
        int n = -1;
        int pick = -1;
        for (int i = 0; i < m.tracks.size(); i++) {
            // n advances only on listed rows, so it tracks the menu index; -1 or an out-of-range
            // index leaves pick at -1, which records off.
            if (m.tracks.get(i).listed() && ++n == inMenu) {
                pick = i;
            }
        }
        m.chosen = pick;
        // A user choice stops retrack's automatic fallback and preferencesChanged from overriding
        // it; a null wish records an explicit off.
        m.userChose = true;
        m.wish = pick >= 0 ? m.tracks.get(pick) : null;
        // The host is told about a host-backed pick first, then the overlay repaints if the active
        // cues now differ.
        syncHost(b.source, m);
        changed(b.source, m);
    }

    /// Refresh the state of a `<video>` box from a fresh markup read plus
    /// the host's current tracks. Null for other boxes and for videos
    /// without any tracks.
    private Media read(Box b) {
        // Only `<video>` boxes built from an element carry tracks.
        if (b == null || b.source == null || !b.tag.equals("video")) {
            return null;
        }
        List<Track> own = tracks(b.source, b);
        Media m = media.get(b.source);
        // Markup tracks create state here; a video with only host tracks gets its state from
        // state().
        if (m == null && own.isEmpty()) {
            return null; // no tracks, no state
        }
        if (m == null) {
            media.put(b.source, m = new Media());
        }
        // The key is refreshed on every read so repaint can find the box again.
        m.key = b.key;
        m.own = own;
        // Sidecars come first in the merged list, so their indices stay stable when host tracks
        // come and go.
        retrack(m, withHost(own, m.host));
        syncHost(b.source, m);
        return m;
    }

    /// Adopt a new track list: keep the user's track where it still exists,
    /// leave a host track unresolved while no host tracks are present, and
    /// otherwise fall back to automatic selection. A pending host selection
    /// is applied afterwards either way.
    private void retrack(Media m, List<Track> now) {
        // Record list equality compares every component, so an unchanged read leaves the choice
        // alone; only a real change re-resolves it.
        if (!now.equals(m.tracks)) {
            m.tracks = now;
            // same matches the exact record first, then a listed track with equal kind, language
            // and label.
            int kept = m.userChose && m.wish != null ? same(now, m.wish) : -1;
            if (m.userChose && (m.wish == null || kept >= 0)) {
                // Explicit off, or the remembered track persists.
                m.chosen = kept;
            } else if (m.userChose && m.wish.hostId() != NONE && !hasHost(now)) {
                // A host track chosen while no host tracks are present:
                // unresolved for now.
                m.chosen = -1;
            } else {
                // Anything else: let the automatic selection decide.
                m.userChose = false;
                m.wish = null;
                m.chosen = automatic(now, pv.settings.captionLanguages());
            }
        }
        // Adoption runs even when the list is unchanged, so a pending host selection overrides
        // whatever was chosen above.
        if (m.adopt != null) {
            adopt(m);
        }
    }

    private static boolean hasHost(List<Track> tracks) {
        for (Track t : tracks) {
            if (t.hostId() != NONE) {
                return true;
            }
        }
        return false;
    }

    /// The index in `now` of the same track as `t`: an equal track first,
    /// then a listed track with the same kind, language and label.
    private static int same(List<Track> now, Track t) {
        // indexOf uses record equality, including src and hostId; the loose pass lets a choice
        // survive a changed src or a new host id.
        int exact = now.indexOf(t);
        if (exact >= 0) {
            return exact;
        }
        for (int k = 0; k < now.size(); k++) {
            Track n = now.get(k);
            if (n.listed() && n.kind().equals(t.kind())
                    && n.lang().equals(t.lang()) && n.label().equals(t.label())) {
                return k;
            }
        }
        return -1;
    }

    /// The index of the shown track: the chosen one, else a forced track
    /// matching the audio language, else -1.
    private static int shown(Media m) {
        // The bounds check guards against a chosen index left over from a longer list.
        if (m.chosen >= 0 && m.chosen < m.tracks.size()) {
            return m.chosen;
        }
        // Forced tracks show only when nothing is chosen, so an explicit off still lets a matching
        // forced track appear.
        return forced(m.tracks, m.audioLanguage);
    }

    private static List<Track> withHost(List<Track> own,
            List<MediaState.TextTrack> host) {
        // With no host tracks the markup list is returned as is, without a copy.
        if (host.isEmpty()) {
            return own;
        }
        List<Track> out = new ArrayList<>(own);
        for (MediaState.TextTrack h : host) {
            // Host tracks have an empty src; they are found by hostId, and loaded takes their cues
            // from the host list.
            out.add(new Track(h.kind(), "", h.language(), h.label(), h.isDefault(),
                    h.id(), h.autoselect(), h.forced()));
        }
        return out;
    }

    /// Apply a pending host selection: choose the track with that host id,
    /// or none when it is absent, as a user choice.
    private static void adopt(Media m) {
        int id = m.adopt;
        m.adopt = null;
        int at = -1;
        for (int i = 0; i < m.tracks.size(); i++) {
            // No break, so with duplicate ids the last match wins; an adopted NONE matches nothing
            // and leaves the video off.
            if (id != NONE && m.tracks.get(i).hostId() == id) {
                at = i;
            }
        }
        m.chosen = at;
        m.userChose = true;
        m.wish = at >= 0 ? m.tracks.get(at) : null;
    }

    /// Ask the host to show the shown track's host id (or none), unless that
    /// is what it last reported or was last asked for.
    private void syncHost(Element e, Media m) {
        // Videos without host tracks never get commands.
        if (m.host.isEmpty()) {
            return;
        }
        int at = shown(m);
        int want = at >= 0 ? m.tracks.get(at).hostId() : NONE;
        // Compares against the newest outstanding request, or the last reported showing id when
        // none is outstanding, so repeats post nothing; seen 3, asked empty, want 3 returns here.
        if (want == (m.asked.isEmpty() ? m.seen : m.asked.peekLast())) {
            return;
        }
        m.asked.add(want);
        // The window holds at most one more id than there are host tracks, so with two host tracks
        // three requests are kept; older ones are dropped from the front.
        while (m.asked.size() > m.host.size() + 1) {
            m.asked.pollFirst(); // keep the echo window bounded
        }
        // The command is posted to the actor rather than sent from here.
        pv.actor.post(() -> pv.mediaEvents.command(MediaCommand.textTrack(e, want)));
    }

    /// The shown track's cues: kicks off its fetch once, holds back until
    /// resolved, and is null when nothing can render.
    private List<Cue> showing(Element e, Media m) {
        int at = shown(m);
        if (at < 0) {
            return null;
        }
        Track t = m.tracks.get(at);
        // Only a sidecar with a src and no cache entry starts a fetch; the PENDING entry sends
        // later calls to loaded, which yields null until the file arrives.
        if (t.hostId() == NONE && !t.src().isEmpty() && files.get(t.src()) == null) {
            files.put(t.src(), PENDING);
            fetch(e, t.src());
            return null;
        }
        return loaded(m);
    }

    /// The shown track's cues as they stand now, without starting a fetch.
    private List<Cue> loaded(Media m) {
        int at = shown(m);
        if (at < 0) {
            return null;
        }
        Track t = m.tracks.get(at);
        if (t.hostId() != NONE) {
            // The cues come from the latest host list by id; an id no longer reported gives null.
            for (MediaState.TextTrack h : m.host) {
                if (h.id() == t.hostId()) {
                    return h.cues();
                }
            }
            return null;
        }
        // PENDING and FAILED are not VttFile, so both give null.
        return files.get(t.src()) instanceof VttFile f ? f.cues() : null;
    }

    // --- events -------------------------------------------------------------

    /// A media element's state arrived.
    void state(Element e, MediaState s) {
        // State may arrive before any paint has read the element; newMedia then builds it from the
        // markup.
        Media m = media.get(e);
        if (m == null) {
            media.put(e, m = newMedia(e));
        }
        m.time = s.currentTime();
        m.at = pv.clock.getAsLong();
        // An ended video counts as stopped, so time stops extrapolating.
        m.playing = !s.paused() && !s.ended();
        // Only videos take host tracks; other media elements just get timing.
        if (e.tag().equals("video")) {
            hostTracks(e, m, s);
        }
        changed(e, m);
    }

    /// State for an element first seen through its media state, with an
    /// automatic choice.
    private Media newMedia(Element e) {
        Media m = new Media();
        m.own = tracks(e, pv.boxOf(e));
        m.tracks = m.own;
        m.chosen = automatic(m.own, pv.settings.captionLanguages());
        return m;
    }

    /// Take in the host's embedded tracks: a new id set restarts the
    /// correlation, a showing change that is not an echo of a request is
    /// adopted, and the track list is rebuilt when needed.
    private void hostTracks(Element e, Media m, MediaState s) {
        List<MediaState.TextTrack> now = s.textTracks();
        // An audio language change also counts, because forced-track choice depends on it even
        // when every id and mode is unchanged.
        boolean shape = !sameShape(now, m.host) || !s.audioLanguage().equals(m.audioLanguage);
        boolean ids = sameIds(now, m.host);
        if (!ids) {
            restart(m); // a new embedded track set: stale state refers to nothing
        }
        m.host = now;
        m.audioLanguage = s.audioLanguage();

        // The first host track in SHOWING mode, or NONE.
        int showing = showing(now);
        if (showing != m.seen) {
            m.seen = showing;
            // An id found in asked is the echo of a request; anything else is a selection made
            // outside, adopted as a user choice.
            if (!echoed(m, showing)) {
                m.adopt = showing;
                m.asked.clear(); // an external request supersedes stale echoes
            }
        }
        if (!ids || m.adopt != null) {
            // With the same ids the merged list is unchanged, so retrack only applies the
            // adoption; new ids rebuild the list from own plus now.
            retrack(m, ids ? m.tracks : withHost(m.own, now));
        }
        if (shape) {
            repaint(e, m);
        }
        // Pushes the shown track again when it differs from what the host reports or was last
        // asked for.
        syncHost(e, m);
    }

    /// Forget the host correlation when the embedded track set changes.
    private static void restart(Media m) {
        m.seen = NONE;
        m.adopt = null;
        m.asked.clear();
    }

    /// Classify a `showing` observation as the answer to an outstanding
    /// request -- retiring it and everything older -- or as a new external
    /// selection.
    private static boolean echoed(Media m, int id) {
        // An id never requested is a new outside selection.
        if (!m.asked.contains(id)) {
            return false;
        }
        Integer head;
        // Pops oldest first through the matching id, retiring requests the host passed over; asked
        // [2, 5, 7] with echo 5 leaves [7].
        do {
            head = m.asked.pollFirst();
        } while (head != null && head != id);
        return true;
    }

    private static int showing(List<MediaState.TextTrack> tracks) {
        for (MediaState.TextTrack t : tracks) {
            // Only the first showing track counts.
            if (t.mode() == MediaState.TextTrack.Mode.SHOWING) {
                return t.id();
            }
        }
        return NONE;
    }

    /// Whether both lists hold the same track ids in the same order.
    private static boolean sameIds(List<MediaState.TextTrack> a, List<MediaState.TextTrack> b) {
        if (a.size() != b.size()) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).id() != b.get(i).id()) {
                return false;
            }
        }
        return true;
    }

    /// Whether both lists hold the same track ids with the same modes.
    private static boolean sameShape(List<MediaState.TextTrack> a, List<MediaState.TextTrack> b) {
        // Used for the repaint decision: a mode change alone repaints, while new ids also restart
        // correlation.
        if (!sameIds(a, b)) {
            return false;
        }
        for (int i = 0; i < a.size(); i++) {
            if (a.get(i).mode() != b.get(i).mode()) {
                return false;
            }
        }
        return true;
    }

    // --- timing and refresh -------------------------------------------------

    /// The playback time at `now`, extrapolated from the last report while
    /// playing.
    private static double time(Media m, long now) {
        // Reported 10.0 s at clock 1e9, read at 1.5e9 while playing, gives 10.5 s; max clamps a
        // clock read older than the report.
        return m.playing ? m.time + Math.max(0L, now - m.at) / 1_000_000_000d : m.time;
    }

    /// Repaint when the active cues changed, and schedule a wake for the
    /// next cue change while playing.
    private void changed(Element e, Media m) {
        long now = pv.clock.getAsLong();
        List<Cue> cues = loaded(m);
        double t = time(m, now);
        // No cues signs as 0, the value overlay stores when nothing is drawn, so both agree on
        // empty.
        long sig = cues == null ? 0 : CueBoxes.signature(cues, t);
        if (sig != m.drawn) {
            repaint(e, m);
        }
        long was = m.wake;
        // A wake is kept only while playing with loaded cues; a paused video waits for its next
        // state report.
        m.wake = cues == null || !m.playing ? Long.MAX_VALUE : wake(m, CueBoxes.nextChange(cues, t));
        // A frame is requested only for a new finite wake, so the loop sees it through nextWake.
        if (m.wake != was && m.wake != Long.MAX_VALUE) {
            pv.wantFrame();
        }
    }

    /// The clock instant of the next cue change at media time `next`, or
    /// `Long.MAX_VALUE` when there is none or it would overflow.
    private static long wake(Media m, double next) {
        if (Double.isNaN(next)) {
            return Long.MAX_VALUE;
        }
        // next is media time, turned into a clock offset from the report; time 4.0 and next 6.25
        // give 2.25e9, and a next already behind clamps to 0, which is due at once.
        double ahead = Math.ceil(Math.max(0, next - m.time) * 1_000_000_000d);
        // Saturates instead of letting at plus ahead overflow past Long.MAX_VALUE.
        return ahead >= Long.MAX_VALUE - m.at ? Long.MAX_VALUE : m.at + (long) ahead;
    }

    private void repaint(Element e, Media m) {
        // The identity check skips a box whose key now belongs to another element.
        Box b = m.key == null ? null : pv.byKey.get(m.key);
        if (b != null && b.source == e) {
            pv.repaint(b);
        }
    }

    /// The earliest pending cue change over all media.
    long nextWake() {
        // Long.MAX_VALUE when no media exist or none has a pending change.
        long at = Long.MAX_VALUE;
        for (Media m : media.values()) {
            at = Math.min(at, m.wake);
        }
        return at;
    }

    /// The loop's tick: changes whose instant has come due.
    void tick() {
        if (media.isEmpty()) {
            return;
        }
        long now = pv.clock.getAsLong();
        for (Map.Entry<Element, Media> en : media.entrySet()) {
            // changed recomputes each due entry's wake and never adds or removes media entries
            // during this loop.
            if (en.getValue().wake <= now) {
                changed(en.getKey(), en.getValue());
            }
        }
    }

    /// Preference changed: re-run the automatic selection for media the user
    /// hasn't chosen for, and update the overlays.
    void preferencesChanged() {
        for (Map.Entry<Element, Media> en : media.entrySet()) {
            Media m = en.getValue();
            // User choices, explicit off included, are left alone.
            if (m.userChose) {
                continue;
            }
            int now = automatic(m.tracks, pv.settings.captionLanguages());
            if (now == m.chosen) {
                continue;
            }
            m.chosen = now;
            // As in choose: tell the host first, then repaint if the active cues changed.
            syncHost(en.getKey(), m);
            changed(en.getKey(), m);
        }
    }

    /// A media element left the tree.
    void gone(Element e) {
        // The cue box builder drops its state for the element too.
        media.remove(e);
        boxes.gone(e);
    }

    void reset() {
        // Clearing files means sidecars are fetched again; a fetch still in flight still posts
        // arrived and refills its entry.
        media.clear();
        files.clear();
        boxes.reset();
    }

    // --- selection ----------------------------------------------------------

    /// Automatic selection: for each preferred language in order, try exact
    /// then primary-subtag matches, autoselect tracks before all others.
    /// Without a match, the first listed default track; else none.
    static int automatic(List<Track> tracks, List<String> languages) {
        for (String want : languages) {
            // The passes are exact autoselect, primary autoselect, exact any, primary any; with
            // "fr" and tracks [fr-CA autoselect, fr plain], pass 1 picks fr-CA before pass 2 could
            // find fr.
            for (int pass = 0; pass < 4; pass++) {
                int i = match(tracks, want, pass % 2 == 0, pass < 2);
                if (i >= 0) {
                    return i;
                }
            }
        }
        for (int i = 0; i < tracks.size(); i++) {
            if (tracks.get(i).listed() && tracks.get(i).isDefault()) {
                return i; // the default track as a language-neutral fallback
            }
        }
        // NONE is -1, the index that means off.
        return NONE;
    }

    /// Forced-track selection: the first shown forced track matching the
    /// audio language, exact matches before same-primary ones; none when
    /// the audio language is unknown ("") or nothing matches.
    static int forced(List<Track> tracks, String audioLanguage) {
        // The wanted side is normalized once here; sameLanguage normalizes the track side.
        String w = audioLanguage.strip().toLowerCase(Locale.ROOT);
        if (w.isEmpty()) {
            return NONE;
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < tracks.size(); i++) {
                Track t = tracks.get(i);
                // shown rather than listed, because forced tracks are never listed.
                if (t.shown() && t.forced() && sameLanguage(t.lang(), w, pass == 0)) {
                    return i;
                }
            }
        }
        return NONE;
    }

    /// The first listed track whose language matches the wanted one,
    /// restricted to autoselect tracks when `autoselectOnly`.
    private static int match(List<Track> tracks, String want, boolean exact, boolean autoselectOnly) {
        // Blank preference entries match nothing.
        String w = want.strip().toLowerCase(Locale.ROOT);
        if (w.isEmpty()) {
            return NONE;
        }
        for (int i = 0; i < tracks.size(); i++) {
            Track t = tracks.get(i);
            if (t.listed() && (t.autoselect() || !autoselectOnly)
                    && sameLanguage(t.lang(), w, exact)) {
                return i;
            }
        }
        return NONE;
    }

    /// Language equality: a track's own language matches the wanted one
    /// exactly, or — when not asked to be exact — down to the primary subtag,
    /// so a "fr-CA" track matches the "fr" preference. Case-insensitive.
    private static boolean sameLanguage(String lang, String want, boolean exact) {
        String l = lang.strip().toLowerCase(Locale.ROOT);
        // A track with an empty language never matches.
        return !l.isEmpty() && (exact ? l.equals(want) : primary(l).equals(primary(want)));
    }

    private static String primary(String tag) {
        int dash = tag.indexOf('-');
        // Keeps the part before the first dash, so "zh-Hant-TW" gives "zh".
        return dash < 0 ? tag : tag.substring(0, dash);
    }

    /// Normalize a `kind` attribute: known keywords pass, anything else is
    /// interpreted as `metadata`, which never shows; a missing attribute
    /// means `subtitles`.
    static String kind(String attr) {
        if (attr == null) {
            return "subtitles";
        }
        String k = attr.strip().toLowerCase(Locale.ROOT);
        return switch (k) {
            case "subtitles", "captions", "descriptions", "chapters", "metadata" -> k;
            default -> "metadata";
        };
    }

    // --- markup -------------------------------------------------------------

    /// The text tracks a `<video>` declares, in document order, each `src`
    /// resolved against the base of the document the video lives in.
    /// Attributes come from the track's box when the video has one, else
    /// from the markup.
    private List<Track> tracks(Element video, Box b) {
        List<Track> out = null;
        // The box's layer selects the document base; without a box or layer, layer 0 is used.
        PageView.Layer layer = b == null ? null : pv.layerStack.layerOf(b.key);
        String base = null;
        for (Node k : video.children()) {
            if (k instanceof Element c && c.tag().equals("track")) {
                Map<String, String> a = b == null ? c.attrs() : attrsOf(c, b);
                // The base is looked up once, and only when a `<track>` child exists.
                if (base == null) {
                    base = pv.links.documentBase(layer == null ? 0 : layer.id, video);
                }
                String raw = a.get("src");
                // A blank src becomes empty, which showing never fetches and loaded never finds.
                String src = raw == null || raw.isBlank() ? "" : Links.resolve(base, raw.strip());
                if (out == null) {
                    out = new ArrayList<>(2);
                }
                out.add(new Track(kind(a.get("kind")), src == null ? "" : src,
                        a.getOrDefault("srclang", ""), a.getOrDefault("label", ""),
                        a.containsKey("default")));
            }
        }
        return out == null ? List.of() : out;
    }

    /// The live attribute map of a `<track>`: its box's map among the
    /// video's kids or hidden kids; the markup's only when no box exists.
    private static Map<String, String> attrsOf(Element c, Box media) {
        // Box attribute maps carry live changes; a track's box is found among the video's boxes by
        // source identity.
        for (Box k : media.kids) {
            if (k.source == c) {
                return k.attrs;
            }
        }
        if (media.hiddenKids != null) {
            for (Box k : media.hiddenKids) {
                if (k.source == c) {
                    return k.attrs;
                }
            }
        }
        return c.attrs();
    }

    // --- fetch --------------------------------------------------------------

    /// Fetch a sidecar file once through the viewed source as a TRACK
    /// request; the result is posted back to [#arrived].
    private void fetch(Element video, String src) {
        Page.Source source = pv.viewedSource();
        // The page URL is the viewed source's; a refused track caches FAILED so it is never
        // retried.
        if (!allowed(source.url(), src, video.has("crossorigin"))) {
            files.put(src, FAILED); // not allowed: the track stays empty
            return;
        }
        CompletableFuture<ResourceResponse> answer;
        try {
            // The crossorigin attribute's value is passed through to the request.
            answer = source.fetch(source
                    .request(src, ResourceRequest.Destination.TRACK)
                    .crossOrigin(video.attr("crossorigin")));
        } catch (RuntimeException e) {
            // A refused request must settle the file as failed, not leave it
            // pending forever.
            files.put(src, FAILED);
            return;
        }
        // The callback leaves files alone and posts arrived to the actor, the same route
        // syncHost's commands take.
        answer.whenComplete((r, e) -> {
            Object file = e == null && r != null ? read(r) : FAILED;
            pv.actor.post(() -> arrived(src, file));
        });
    }

    /// Whether a sidecar may be fetched: without `crossorigin`, a non-data
    /// src must share the page's origin. An opaque page origin or a URL that
    /// fails to parse lets it through; data URLs and `crossorigin` tracks
    /// always pass.
    static boolean allowed(String page, String src, boolean crossOrigin) {
        // regionMatches ignores case, so "DATA:" passes too.
        if (!crossOrigin && !src.regionMatches(true, 0, "data:", 0, 5)) {
            Url a = Url.parse(page == null ? "" : page);
            Url b = Url.parse(src);
            if (a != null && b != null) {
                String oa = a.origin();
                String ob = b.origin();
                // An opaque origin serializes as "null", which lets any src through.
                return oa.equals("null") || oa.equals(ob);
            }
            // A page or src URL that fails to parse lets the fetch go ahead.
            return true;
        }
        return true;
    }

    /// Parse a fetched file as WebVTT; an error response, an invalid file or
    /// any failure becomes the `FAILED` answer.
    private static Object read(ResourceResponse r) {
        try {
            if (!r.ok()) {
                return FAILED;
            }
            VttFile f = WebVtt.parse(r.bytes());
            // An invalid file becomes FAILED and stays cached, so it is not fetched again.
            return f.valid() ? f : FAILED;
        } catch (IOException | RuntimeException e) {
            return FAILED; // the file cannot render
        }
    }

    /// The file landed: redraw every video currently showing it.
    private void arrived(String src, Object file) {
        // FAILED is stored too; host tracks have an empty src, so only sidecars with this src
        // match below.
        files.put(src, file);
        for (Map.Entry<Element, Media> en : media.entrySet()) {
            Media m = en.getValue();
            int at = shown(m);
            if (at >= 0 && m.tracks.get(at).src().equals(src)) {
                changed(en.getKey(), m);
            }
        }
    }

}
