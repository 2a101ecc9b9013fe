/*
 * Starts a LoopbackRelay for each YouTube stream and returns the Streams with its URLs replaced by
 * the relays' own. Each relay serves the ranges it is asked for by calling YoutubeFetch.open on
 * the original URL, so the reader sees a local URL while the bytes still come from YouTube. The
 * instance owns the relays from open until close.
 */
package com.callaza.soundstage.core.video;

import com.sedmelluq.discord.lavaplayer.tools.io.HttpInterface;

import java.io.Closeable;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

/**
 * The loopback relays of the YouTube path: one per stream, each a {@link LoopbackRelay}
 * over {@link YoutubeFetch}. Closing this closes all of them.
 */
public final class YoutubeRelay implements Closeable {

  /**
   * Unmodifiable copy of the relays opened: the video relay first when there is one, then the
   * audio relay.
   */
  private final List<LoopbackRelay> relays;
  private final YoutubeStreams.Streams streams;

  private YoutubeRelay(List<LoopbackRelay> relays, YoutubeStreams.Streams streams) {
    this.relays = relays;
    this.streams = streams;
  }

  /**
   * Relays the video stream (when there is one) and the audio stream behind {@code streams} and
   * rewrites their URLs to the relays'. Refuses a stream URL that is not acceptable; relays
   * already opened are closed again on any failure.
   */
  public static YoutubeRelay open(Supplier<HttpInterface> client, YoutubeStreams.Streams streams,
                                  String name) throws IOException {
    // Collects relays as they open, so that a failure on the audio stream closes a video relay
    // already started.
    List<LoopbackRelay> opened = new ArrayList<>();
    try {
      // A sound-only Streams keeps a null video URL and gets no relay.
      URI video = streams.video() == null ? null : relay(opened, client, streams.video(), name);
      URI audio = relay(opened, client, streams.audio(), name);
      return new YoutubeRelay(List.copyOf(opened), streams.readFrom(video, audio));
    } catch (IOException | RuntimeException e) {
      for (LoopbackRelay relay : opened) {
        relay.close();
      }
      // The original exception is rethrown after the cleanup.
      throw e;
    }
  }

  private static URI relay(List<LoopbackRelay> opened, Supplier<HttpInterface> client, URI url,
                           String name) throws IOException {
    // Checked here before any relay starts, not only inside each later fetch.
    if (!YoutubeStreamUrls.isAcceptable(url)) {
      throw new IOException("not a YouTube stream URL");
    }
    LoopbackRelay relay = LoopbackRelay.open(
      (from, to) -> YoutubeFetch.open(client, url, from, to), name);
    // Added only after open succeeds, so the cleanup never sees a relay that failed to start.
    opened.add(relay);
    return relay.url();
  }

  /**
   * The streams, with their URLs pointing at the relays.
   */
  public YoutubeStreams.Streams streams() {
    return streams;
  }

  @Override
  public void close() {
    for (LoopbackRelay relay : relays) {
      relay.close();
    }
  }
}
