/*
 * update() is meant to be called repeatedly with the model and the current scroll offsets, and it
 * returns true only on a call that refilled the model's lists. The fields remember the inputs of
 * the last rebuild. invalidate() forces the next call past both the time gate and the stamp
 * comparison. With art on, picture requests reach ArtworkCache on every call that passes the time
 * gate, even when no rebuild follows.
 */
package com.callaza.soundstage.hive365.client;

import com.callaza.soundstage.client.video.SubtitleLanguage;
import com.callaza.soundstage.core.hive365.HiveLists;
import com.callaza.soundstage.core.hive365.HiveLocale;
import com.callaza.soundstage.core.hive365.HivePictures;
import com.callaza.soundstage.core.hive365.ScrollWatch;
import com.callaza.soundstage.hive365.armaweave.StationTvModel;

import dev.calbevel.armalib.ui.ArtworkCache;

import java.time.ZoneId;
import java.util.BitSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

/**
 * Mirrors the station's lists into the TV model. Checks at most once a second unless something
 * arrived or scrolled, and rebuilds only when the lists, the minute, the page, the shown news, the
 * art setting or the number of loaded pictures changed.
 */
final class HiveListsView {
    private static final String STATION = "hive365";

    /**
     * Starting at Long.MIN_VALUE and -1 makes the first full comparison fail, so the first call
     * that gets that far always rebuilds.
     */
    private long stamp = Long.MIN_VALUE;
    private long minute = Long.MIN_VALUE;
    private int ready = -1;
    private String page = "";
    private boolean showArt;
    private int newsIndex = -1;
    /**
     * Millis of the last call that got past the cheap check; 0 lets the next call through at once.
     */
    private long checked;
    private final ScrollWatch scroll = new ScrollWatch();

    void invalidate() {
        stamp = Long.MIN_VALUE;
        checked = 0L;
    }

    /** Current scroll offsets of named rows. */
    interface Offsets { float of(String row); }

    boolean update(StationTvModel model, boolean art, int shownNews, Function<String, BitSet> inView,
            boolean arrived, Offsets offsets) {
        long now = System.currentTimeMillis();
        String on = model.getPage();
        boolean listed = on.equals("history") || on.equals("top40");
        // Scroll is tracked only on the history and top40 pages, using the first row of each list,
        // and the watcher is reset on any other page.
        boolean scrolled = listed && scroll.moved(offsets.of("recent-row-0"), offsets.of("top-row-0"));
        if (!listed) scroll.reset();
        // Example: with nothing new, a call 400 ms after the last check returns false here, while
        // a call at 1000 ms or later falls through to the full comparison.
        if (!arrived && !scrolled
                && now - checked < 1000L && HiveListsClient.stamp() == stamp
                && on.equals(page) && shownNews == newsIndex && art == showArt) {
            return false;
        }
        checked = now;

        HiveLists lists = HiveListsClient.get(STATION);
        long st = HiveListsClient.stamp();

        // Request the pictures of the rows in view; `fresh` marks new lists or art just turned on.
        if (art) {
            boolean fresh = st != stamp || !showArt;
            // Row visibility is passed as suppliers, so inView is applied only if
            // HivePictures.asked calls them.
            for (String url : HivePictures.asked(lists, on, () -> inView.apply("recent-row"),
                    () -> inView.apply("top-row"), fresh, ArtworkCache::failed)) {
                ArtworkCache.get(url);
            }
        }

        // Only pictures the active page shows, and only once loaded, count toward a rebuild.
        Set<String> shown = pictures(lists, on);
        java.util.function.Predicate<String> wanted = candidate -> art && candidate != null
                && !candidate.isEmpty() && shown.contains(candidate) && ArtworkCache.holds(candidate);
        // held counts the shown pictures the cache already holds. One more picture finishing its
        // load changes the count and forces a rebuild.
        int held = 0;
        for (String url : shown) {
            if (wanted.test(url)) held++;
        }
        // minute is now / 60000, so moving from 59,999 to 60,000 ms changes it, and the model is
        // rebuilt at least once a minute even with unchanged lists.
        if (st == stamp && now / 60000L == minute && held == ready
                && on.equals(page) && art == showArt && shownNews == newsIndex) {
            return false;
        }
        stamp = st;
        minute = now / 60000L;
        ready = held;
        page = on;
        showArt = art;
        newsIndex = shownNews;
        Locale locale = HiveLocale.forGameLanguage(SubtitleLanguage.gameLanguage());
        ZoneId zone = ZoneId.systemDefault();
        model.getLists().set(lists,
                HiveListsClient.heard(STATION, HiveLists.Part.RECENT),
                HiveListsClient.heard(STATION, HiveLists.Part.TOP40),
                HiveListsClient.heard(STATION, HiveLists.Part.SCHEDULE),
                now, zone, locale,
                (key, args) -> Component.translatable(key, args).getString(),
                wanted);
        return true;
    }

    /** The picture URLs the active page's rows show, whatever their state — chains included. */
    private static Set<String> pictures(HiveLists lists, String page) {
        // Pages other than history, top40 and schedule give an empty set, so held stays 0 there.
        // On either list page, both the recent and the top40 chains are collected.
        Set<String> out = new HashSet<>();
        switch (page) {
            case "history", "top40" -> {
                for (HiveLists.Played p : lists.recent()) out.addAll(HivePictures.chain(p.art()));
                for (HiveLists.Top40 t : lists.top40()) out.addAll(HivePictures.chain(t.art()));
            }
            case "schedule" -> {
                for (HiveLists.Show s : lists.schedule()) out.add(s.djArt());
            }
        }
        return out;
    }
}
