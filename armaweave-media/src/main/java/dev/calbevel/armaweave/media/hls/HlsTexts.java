/*
 * Collects the subtitle renditions with a URI in the starting variant's subtitle group, each
 * wrapped in an `HlsText` with ids text0, text1 and so on. It exposes their lanes as a parallel
 * list and runs the cue or state listeners on request. The listener lists are copy-on-write, so
 * listeners can be added while a notification is running.
 */
package dev.calbevel.armaweave.media.hls;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The subtitle renditions of the starting variant's subtitle group. */
final class HlsTexts {

    /** All text renditions of the group, in master order. */
    final List<HlsText> all;
    final List<HlsLane> lanes;

    /** Notified when cues or the text state change. */
    final List<Runnable> cuesListeners = new CopyOnWriteArrayList<>();
    final List<Runnable> stateListeners = new CopyOnWriteArrayList<>();

    HlsTexts(MasterPlaylist master, HlsVariant start) {
        List<HlsText> out = new ArrayList<>();
        // Without a master, a starting variant or a subtitle group, the lists stay empty.
        if (master != null && start != null && start.subtitleGroup() != null)
            for (HlsRendition r : master.renditions)
                if (r.type().equals("SUBTITLES")
                        && r.groupId().equals(start.subtitleGroup()) && r.uri() != null)
                    out.add(new HlsText(r, "text" + out.size()));
        all = List.copyOf(out);
        List<HlsLane> lanes = new ArrayList<>(all.size());
        for (HlsText t : all) lanes.add(t.lane);
        this.lanes = List.copyOf(lanes);
    }

    /**
     * Listeners run on the calling thread, in the order they were registered.
     */
    void cuesChanged() { for (Runnable r : cuesListeners) r.run(); }
    void stateChanged() { for (Runnable r : stateListeners) r.run(); }

    /**
     * Both lookups compare by identity and return null when nothing matches.
     */
    HlsText of(HlsLane lane) { for (HlsText t : all) if (t.lane == lane) return t; return null; }
    HlsText of(HlsRendition r) { for (HlsText t : all) if (t.rendition == r) return t; return null; }
}
