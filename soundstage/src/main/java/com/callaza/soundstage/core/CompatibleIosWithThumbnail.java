/*
 * Extends the iOS YouTube client in two ways. First, each innertube track-info load records the
 * caption and audio tracks of the response per video id. These go into two access-ordered maps
 * capped at the most recently used videos, and the audio list is pushed to any watchers registered
 * for that id. Second, search falls back to walking elementRenderer rows when the upstream
 * extractor returns nothing. Lookups and loads share these maps, which are synchronized or
 * concurrent.
 */
package com.callaza.soundstage.core;

import com.callaza.soundstage.core.video.YoutubeAudioTracks;
import com.callaza.soundstage.core.video.YoutubeCaptions;
import com.sedmelluq.discord.lavaplayer.tools.DataFormatTools;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;

import dev.lavalink.youtube.CannotBeLoaded;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.clients.IosWithThumbnail;
import dev.lavalink.youtube.clients.skeleton.Client;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * iOS client that also remembers each loaded video's caption and audio tracks, and falls back to
 * parsing elementRenderer search rows.
 */
final class CompatibleIosWithThumbnail extends IosWithThumbnail implements
    YoutubeCaptions.Source, YoutubeAudioTracks.Source {

  /** How many videos keep their remembered tracks. */
  private static final int REMEMBERED_VIDEOS = 64;

  /** Each loaded video's caption tracks, bounded to the most recently used videos. */
  private final Map<String, List<YoutubeCaptions.Track>> captions = Collections.synchronizedMap(
      new LinkedHashMap<>(16, 0.75f, true) {
        // With access order on, both get and put refresh recency. Example: storing a 65th distinct
        // video evicts the one least recently read or written.
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<YoutubeCaptions.Track>> eldest) {
          return size() > REMEMBERED_VIDEOS;
        }
      });

  /** Each loaded video's audio tracks, bounded exactly as {@link #captions}. */
  private final Map<String, List<YoutubeAudioTracks.Track>> audioTracks =
      Collections.synchronizedMap(new LinkedHashMap<>(16, 0.75f, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, List<YoutubeAudioTracks.Track>> eldest) {
          return size() > REMEMBERED_VIDEOS;
        }
      });

  /** Observers per video, told the audio track list each time that video loads. */
  private final Map<String, List<Consumer<List<YoutubeAudioTracks.Track>>>> watchers =
      new ConcurrentHashMap<>();

  /**
   * The stored list is returned even when empty. An empty list means the video loaded with no
   * audio tracks; null means it was never loaded or has been evicted.
   */
  @Override
  public List<YoutubeAudioTracks.Track> audioTracksOf(final String videoId) {
    return audioTracks.get(videoId); // null: not loaded
  }

  @Override
  public AutoCloseable whenSeen(final String videoId,
                                final Consumer<List<YoutubeAudioTracks.Track>> seen) {
    // CopyOnWriteArrayList lets a load iterate the watchers while others add or remove observers,
    // without locking.
    watchers.compute(videoId, (id, list) -> {
      List<Consumer<List<YoutubeAudioTracks.Track>>> next =
          list == null ? new CopyOnWriteArrayList<>() : list;
      next.add(seen);
      return next;
    });
    // The handle removes this observer and drops the video's entry once its list is empty.
    // Returning null from computeIfPresent removes the key atomically.
    return () -> watchers.computeIfPresent(videoId, (id, list) -> {
      list.remove(seen);
      return list.isEmpty() ? null : list;
    });
  }

  @Override
  protected JsonBrowser loadTrackInfoFromInnertube(YoutubeAudioSourceManager source,
                                                   HttpInterface httpInterface,
                                                   String videoId,
                                                   Client.PlayabilityStatus playabilityStatus,
                                                   boolean validatePlayabilityStatus) throws CannotBeLoaded, IOException {
    // The normal load runs first. Nothing is recorded if it throws, returns null or has no id.
    JsonBrowser response = super.loadTrackInfoFromInnertube(source, httpInterface, videoId,
        playabilityStatus, validatePlayabilityStatus);
    if (response != null && videoId != null) {
      captions.put(videoId, YoutubeCaptions.tracksIn(response));
      // Stored even when empty, and passed on to any observers of this video.
      List<YoutubeAudioTracks.Track> tracks = YoutubeAudioTracks.tracksIn(response);
      audioTracks.put(videoId, tracks);
      List<Consumer<List<YoutubeAudioTracks.Track>>> waiting = watchers.get(videoId);
      if (waiting != null) {
        // Observers run synchronously on the loading thread, before the response is returned.
        for (Consumer<List<YoutubeAudioTracks.Track>> seen : waiting) {
          seen.accept(tracks);
        }
      }
    }
    return response;
  }

  @Override
  public List<YoutubeCaptions.Track> captionsOf(String videoId) {
    // Unlike audioTracksOf, a missing video yields an empty list rather than null.
    List<YoutubeCaptions.Track> tracks = captions.get(videoId);
    return tracks == null ? List.of() : tracks;
  }

  // Try the upstream extractor first; when it finds nothing, parse the elementRenderer rows.
  @Override
  protected List<AudioTrack> extractSearchResults(YoutubeAudioSourceManager source, JsonBrowser json) {
    List<AudioTrack> tracks = super.extractSearchResults(source, json);
    if (!tracks.isEmpty()) {
      return tracks;
    }
    // Fallback tracks are not streams. They use the video id as identifier and a standard watch
    // URL, and carry no ISRC.
    List<AudioTrack> compatible = new ArrayList<>();
    for (SearchEntry entry : extractElementSearchEntries(json)) {
      AudioTrackInfo info = new AudioTrackInfo(entry.title(), entry.author(), entry.durationMillis(),
          entry.videoId(), false, "https://www.youtube.com/watch?v=" + entry.videoId(),
          entry.thumbnailUrl(), null);
      compatible.add(source.buildAudioTrack(info));
    }
    return compatible;
  }

  /**
   * Pulls search entries from elementRenderer/compactVideoModel rows. Rows without an id, title or
   * parseable duration are skipped.
   */
  static List<SearchEntry> extractElementSearchEntries(JsonBrowser json) {
    List<SearchEntry> entries = new ArrayList<>();
    // A missing key along this path gives an empty browser rather than an exception, so an
    // unexpected layout produces no entries.
    JsonBrowser contents = json.get("contents").get("sectionListRenderer").get("contents");
    for (JsonBrowser section : contents.values()) {
      JsonBrowser items = section.get("itemSectionRenderer").get("contents");
      for (JsonBrowser item : items.values()) {
        JsonBrowser data = item.get("elementRenderer").get("newElement").get("type")
            .get("componentType").get("model").get("compactVideoModel").get("compactVideoData");
        JsonBrowser video = data.get("videoData");
        // Rows that are not video cards have no videoData and are skipped.
        if (video.isNull()) {
          continue;
        }
        // Two endpoint layouts are tried in order: the co-watch wrapper first, then a direct
        // watchEndpoint.
        String videoId = firstText(data,
            new String[]{
                "onTap",
                "innertubeCommand",
                "coWatchWatchEndpointWrapperCommand",
                "watchEndpoint",
                "watchEndpoint",
                "videoId"
            },
            new String[]{"onTap", "innertubeCommand", "watchEndpoint", "videoId"});
        String title = video.get("metadata").get("title").text();
        String author = video.get("metadata").get("byline").text();
        String durationText = video.get("thumbnail").get("timestampText").text();
        if (videoId == null || title == null || durationText == null) {
          continue;
        }
        // A missing or blank byline does not drop the row; it gets a placeholder author instead.
        if (author == null || author.isBlank()) {
          author = "Unknown artist";
        }
        // The last listed source wins.
        String thumbnail = null;
        JsonBrowser sources = video.get("thumbnail").get("image").get("sources");
        for (JsonBrowser source : sources.values()) {
          String candidate = source.get("url").text();
          if (candidate != null) {
            thumbnail = candidate;
          }
        }
        long duration;
        // Example: "3:25" gives 205000 ms. Text that fails to parse throws, and the row is
        // skipped.
        try {
          duration = DataFormatTools.durationTextToMillis(durationText);
        } catch (NumberFormatException e) {
          continue;
        }
        entries.add(new SearchEntry(videoId, title, author, duration, thumbnail));
      }
    }
    return entries;
  }

  /**
   * Walks each path in order and returns the first text found, or null when no path has one.
   */
  private static String firstText(JsonBrowser root, String[]... paths) {
    for (String[] path : paths) {
      JsonBrowser value = root;
      for (String part : path) {
        value = value.get(part);
      }
      String text = value.text();
      if (text != null) {
        return text;
      }
    }
    return null;
  }

  /** One parsed search row. */
  record SearchEntry(String videoId, String title, String author, long durationMillis,
                     String thumbnailUrl) {
  }
}
