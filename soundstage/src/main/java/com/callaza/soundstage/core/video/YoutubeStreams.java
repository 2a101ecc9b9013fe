/*
 * Loads a YouTube video's formats through the source's clients and resolves them into a Streams
 * value: playback URLs, containers, picture format and kept captions. resolve and resolveSound
 * share one pattern. One HTTP interface carries the OAuth token from userData, each format-loading
 * client is tried in order with its OAuth flag set on the shared context, and the first client
 * yielding acceptable streams wins. The other clients' failures are gathered into one IOException.
 * Audio-language tracks and captions are not read from the formats. They are asked of clients
 * implementing YoutubeAudioTracks.Source or YoutubeCaptions.Source, which keep them per video id.
 */
package com.callaza.soundstage.core.video;

import com.callaza.soundstage.core.LogText;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import dev.lavalink.youtube.CannotBeLoaded;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.clients.skeleton.Client;
import dev.lavalink.youtube.track.format.StreamFormat;
import dev.lavalink.youtube.track.format.TrackFormats;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * The YouTube streams the renderer reads: a picture-only stream plus its sound-only partner,
 * or a sound-only stream alone.
 *
 * <p>The formats are loaded through {@link Client#loadFormats} of each client of the source that
 * supports format loading, in the source's order; the first client that yields usable streams
 * wins. The choice among the formats falls to {@link YoutubeVideoFormats}.</p>
 */
public final class YoutubeStreams {

  /**
   * The format of the chosen picture stream.
   */
  public record PictureFormat(String codecs, long bitsPerSecond, double frameRate) {

    /**
     * No picture stream was chosen.
     */
    public static final PictureFormat UNKNOWN = new PictureFormat("", 0, 0);

    public boolean h264() {
      // The check is by prefix only; the profile part after "avc1." is not looked at.
      return codecs.startsWith("avc1.");
    }

    /** The codec named by {@code codecs}, or {@code null} when it is none of AV1, VP9 and H.264. */
    public VideoCodec codec() {
      // Checked in order AV1, VP9, H.264. VP9 is recognised both as bare "vp9" and as "vp09." with
      // a profile suffix.
      if (codecs.startsWith("av01.")) {
        return VideoCodec.AV1;
      }
      if (codecs.equals("vp9") || codecs.startsWith("vp09.")) {
        return VideoCodec.VP9;
      }
      return h264() ? VideoCodec.H264 : null;
    }
  }

  /** The resolved streams: their URLs, containers and what they were chosen from. */
  public record Streams(URI video, StreamContainer videoContainer, URI audio, StreamContainer audioContainer,
                 int videoHeight, int chosenFor,
                 String client, int audioChannels, List<YoutubeCaptions.Track> captions,
                 PictureFormat picture, boolean fits) {
    /**
     * The captions are copied; a missing picture format is {@link PictureFormat#UNKNOWN}.
     */
    public Streams {
      // The copy is unmodifiable, and a null captions list throws here.
      captions = List.copyOf(captions);
      picture = picture == null ? PictureFormat.UNKNOWN : picture;
    }

    public boolean surround() {
      // Six or more channels, as in 5.1, count as surround.
      return audioChannels >= 6;
    }

    /**
     * The streams without the picture stream: sound only.
     */
    public Streams withoutPicture() {
      // videoHeight drops to 0 along with the picture URL, but picture and fits keep their old
      // values.
      return new Streams(null, null, audio, audioContainer, 0, chosenFor, client,
        audioChannels, captions, picture, fits);
    }

    /**
     * The same streams read from other URLs; everything else stays.
     */
    public Streams readFrom(URI video, URI audio) {
      // Used by YoutubeRelay to point both URLs at its relays; a null video stays null.
      return new Streams(video, videoContainer, audio, audioContainer, videoHeight, chosenFor, client,
        audioChannels, captions, picture, fits);
    }
  }

  private YoutubeStreams() {
  }

  /**
   * The audio language tracks of the video. Tracks already kept by a client are returned as they
   * are; otherwise the first client that keeps tracks and supports format loading loads the
   * formats, and what it kept then is returned. Empty when nothing could be loaded.
   */
  public static List<YoutubeAudioTracks.Track> audioTracks(YoutubeAudioSourceManager source,
                                                           String videoId, Object userData) {
    // A client may already hold tracks for this video, and then no request is made.
    List<YoutubeAudioTracks.Track> kept = audioTracksKept(source, videoId);
    if (kept != null) {
      return kept;
    }
    try (HttpInterface http = source.getInterface()) {
      injectToken(http, userData);
      for (Client client : source.getClients()) {
        if (!(client instanceof YoutubeAudioTracks.Source) || !client.supportsFormatLoading()) {
          continue;
        }
        // Set before each client's load because all clients share one HTTP context, so a flag from
        // the previous client must not carry over.
        http.getContext().setAttribute("yt-oauth-enabled-client", client.supportsOAuth());
        try {
          // The returned formats are ignored; only the tracks the client keeps afterwards are
          // read.
          client.loadFormats(source, http, videoId);
        } catch (Exception | LinkageError e) {
          // A failed load still leaves whatever tracks the client kept.
        }
        List<YoutubeAudioTracks.Track> asked = audioTracksKept(source, videoId);
        // Only the first such client is asked.
        return asked == null ? List.of() : asked;
      }
    } catch (IOException ignored) {
      // An unusable HTTP interface means no tracks.
    }
    return List.of();
  }

  /**
   * Registers {@code seen} with every client that keeps audio tracks; closing the returned handle
   * closes all these registrations.
   */
  public static AutoCloseable whenAudioTracksSeen(YoutubeAudioSourceManager source, String videoId,
                                                  Consumer<List<YoutubeAudioTracks.Track>> seen) {
    // Only clients implementing YoutubeAudioTracks.Source are registered, and the handle closes
    // their registrations in the same order.
    List<AutoCloseable> watching = new ArrayList<>();
    for (Client client : source.getClients()) {
      if (client instanceof YoutubeAudioTracks.Source kept) {
        watching.add(kept.whenSeen(videoId, seen));
      }
    }
    return () -> {
      for (AutoCloseable watch : watching) {
        watch.close();
      }
    };
  }

  /**
   * The audio tracks the first client keeps for the video, or {@code null} when none keeps any.
   */
  public static List<YoutubeAudioTracks.Track> audioTracksKept(YoutubeAudioSourceManager source, String videoId) {
    // Clients are searched in source order. An empty list counts as kept here, unlike in
    // captionsKept, which moves past empty lists.
    for (Client client : source.getClients()) {
      if (client instanceof YoutubeAudioTracks.Source kept) {
        List<YoutubeAudioTracks.Track> tracks = kept.audioTracksOf(videoId);
        if (tracks != null) {
          return tracks;
        }
      }
    }
    return null;
  }

  /**
   * A sound-only stream for the video. Clients are tried in order; the first that yields an
   * acceptable stream wins.
   *
   * @throws IOException naming every client's failure when none succeeds
   */
  public static Streams resolveSound(YoutubeAudioSourceManager source, String videoId,
                                     Object userData, boolean surround,
                                     YoutubeAudioTracks.Track track)
    throws IOException {
    // Gets one "client: reason" entry per failing client, in the order the clients were tried.
    List<String> failures = new ArrayList<>();
    try (HttpInterface http = source.getInterface()) {
      injectToken(http, userData);
      for (Client client : source.getClients()) {
        if (!client.supportsFormatLoading()) {
          continue;
        }
        // Reset per client because the HTTP context is shared across the loop.
        http.getContext().setAttribute("yt-oauth-enabled-client", client.supportsOAuth());
        String name = client.getIdentifier();
        try {
          TrackFormats formats = client.loadFormats(source, http, videoId);
          if (formats == null) {
            failures.add(name + ": no formats");
            continue;
          }
          // With a null track, the failure message below gets no " in …" suffix.
          Optional<StreamFormat> sound = YoutubeVideoFormats.chooseSound(
            formats.getFormats(), surround, track);
          if (sound.isEmpty()) {
            failures.add(name + ": no sound-only stream"
              + (track == null ? "" : " in " + track.label()));
            continue;
          }
          Optional<StreamContainer> container = containerOf(sound.get());
          if (container.isEmpty()) {
            failures.add(name + ": a stream in a container other than MP4 or WebM");
            continue;
          }
          // Deciphering may throw here, and that is then recorded as this client's failure.
          URI audio = playbackUrl(source, http, client, formats, sound.get());
          // Checked after deciphering, on the URL that will actually be read.
          if (!YoutubeStreamUrls.isAcceptable(audio)) {
            failures.add(name + ": a stream not on https://*.googlevideo.com");
            continue;
          }
          // A sound-only result: no video fields, chosenFor 0, no captions, the UNKNOWN picture
          // and fits true.
          return new Streams(null, null, audio, container.get(), 0, 0, name,
            (int) sound.get().getAudioChannels(), List.of(), PictureFormat.UNKNOWN, true);
        } catch (CannotBeLoaded e) {
          // The cause, when there is one, names the actual reason.
          failures.add(name + ": " + describe(e.getCause() != null ? e.getCause() : e));
        } catch (Exception e) {
          failures.add(name + ": " + describe(e));
        }
      }
    }
    // An empty list means no client supports format loading at all. Otherwise every client's
    // reason is joined with "; ".
    throw new IOException(failures.isEmpty() ? "no client of this YouTube source loads formats"
      : String.join("; ", failures));
  }

  /**
   * The two streams the renderer reads. Clients are tried in order; the first that yields an
   * acceptable picture-only and sound-only pair wins.
   *
   * @throws IOException naming every client's failure when none succeeds
   */
  public static Streams resolve(YoutubeAudioSourceManager source, String videoId,
                                int targetHeight, Object userData, boolean surround,
                                YoutubeAudioTracks.Track track, PictureRoom room) throws IOException {
    List<String> failures = new ArrayList<>();
    try (HttpInterface http = source.getInterface()) {
      injectToken(http, userData);
      for (Client client : source.getClients()) {
        if (!client.supportsFormatLoading()) {
          continue;
        }
        http.getContext().setAttribute("yt-oauth-enabled-client", client.supportsOAuth());
        String name = client.getIdentifier();
        try {
          TrackFormats formats = client.loadFormats(source, http, videoId);
          if (formats == null) {
            failures.add(name + ": no formats");
            continue;
          }
          // A null room selects the four-argument choose.
          Optional<YoutubeVideoFormats.Choice> choice = room == null
            ? YoutubeVideoFormats.choose(formats.getFormats(), targetHeight, surround, track)
            : YoutubeVideoFormats.choose(formats.getFormats(), targetHeight, surround, track, room);
          if (choice.isEmpty()) {
            failures.add(name + ": no picture-only and sound-only pair among "
              + formats.getFormats().size() + " formats");
            continue;
          }
          Optional<StreamContainer> videoContainer = containerOf(choice.get().video());
          Optional<StreamContainer> audioContainer = containerOf(choice.get().audio());
          if (videoContainer.isEmpty() || audioContainer.isEmpty()) {
            failures.add(name + ": a stream in a container other than MP4 or WebM");
            continue;
          }
          // Both URLs are resolved before either is checked, so a decipher failure on either
          // stream fails the whole client.
          URI video = playbackUrl(source, http, client, formats, choice.get().video());
          URI audio = playbackUrl(source, http, client, formats, choice.get().audio());
          if (!YoutubeStreamUrls.isAcceptable(video) || !YoutubeStreamUrls.isAcceptable(audio)) {
            failures.add(name + ": a stream not on https://*.googlevideo.com");
            continue;
          }
          // chosenFor keeps the requested targetHeight while videoHeight holds the chosen stream's
          // height. A request for 1080 that yielded a 720 stream stores 1080 and 720.
          return new Streams(video, videoContainer.get(), audio, audioContainer.get(),
            choice.get().videoHeight(), targetHeight, name, (int) choice.get().audio().getAudioChannels(),
            captionsKept(source, videoId),
            YoutubeVideoFormats.pictureFormat(choice.get().video()), choice.get().fits());
        } catch (CannotBeLoaded e) {
          // The cause, when there is one, names the actual reason.
          failures.add(name + ": " + describe(e.getCause() != null ? e.getCause() : e));
        } catch (Exception e) {
          failures.add(name + ": " + describe(e));
        }
      }
    }
    throw new IOException(failures.isEmpty() ? "no client of this YouTube source loads formats"
      : String.join("; ", failures));
  }

  /**
   * The first non-empty list of caption tracks a client keeps for the video, or an empty list.
   */
  private static List<YoutubeCaptions.Track> captionsKept(YoutubeAudioSourceManager source, String videoId) {
    // Clients are asked in source order; an empty list moves on to the next client.
    for (Client client : source.getClients()) {
      if (client instanceof YoutubeCaptions.Source kept) {
        List<YoutubeCaptions.Track> tracks = kept.captionsOf(videoId);
        if (!tracks.isEmpty()) {
          return tracks;
        }
      }
    }
    return List.of();
  }

  private static URI playbackUrl(YoutubeAudioSourceManager source, HttpInterface http,
                                 Client client,
                                 TrackFormats formats, StreamFormat format) throws Exception {
    // Clients that need the player script get their URL deciphered before it is transformed.
    URI url = format.getUrl();
    // Without a player script, the format's URL is used unchanged.
    if (client.requirePlayerScript()) {
      URI deciphered = source.getCipherManager().resolveFormatUrl(http, formats.getPlayerScriptUrl(), format);
      // transformPlaybackUri receives both the raw URL and the deciphered one.
      url = client.transformPlaybackUri(format.getUrl(), deciphered);
    }
    return url;
  }

  /**
   * The container named by the format's MIME type.
   */
  private static Optional<StreamContainer> containerOf(StreamFormat format) {
    // Empty for any MIME type StreamContainer does not map; the resolvers report that as a
    // container other than MP4 or WebM.
    return StreamContainer.ofMime(format.getType().getMimeType());
  }

  /**
   * Puts the OAuth token from {@code userData}'s JSON ({@code "oauth-token"}), when there is one,
   * into the HTTP context.
   */
  private static void injectToken(HttpInterface http, Object userData) {
    if (userData == null) {
      return;
    }
    try {
      // userData is read as JSON through its toString(). Text that does not parse is ignored, and
      // the requests then go out without a token.
      JsonBrowser json = JsonBrowser.parse(userData.toString());
      // A missing or null field sets nothing.
      if (!json.get("oauth-token").isNull()) {
        http.getContext().setAttribute("yt-oauth-token", json.get("oauth-token").text());
      }
    } catch (IOException ignored) {
    }
  }

  /**
   * The exception's class and message, with URLs removed from the message.
   */
  private static String describe(Throwable e) {
    String message = e.getMessage();
    // URLs are stripped since this text is joined into the failure IOException. A null message
    // gives just the class name, e.g. "SocketTimeoutException".
    return e.getClass().getSimpleName()
      + (message == null ? "" : " (" + LogText.withoutUrls(message) + ")");
  }


}
