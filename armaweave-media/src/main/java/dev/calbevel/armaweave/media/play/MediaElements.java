/*
 * Plays each media element the surface reports, keeping one Entry per element object in an
 * identity map, and drives it from three surface callbacks: changed for new snapshots, command for
 * script actions and removed for teardown. An Entry turns a snapshot into candidate urls and opens
 * a MediaPlayer on one candidate at a time, moving to the next when the player reports an error.
 * Player events are tagged with a serial number, so events from a replaced player are dropped, and
 * the rest end in send. send builds a MediaState and pushes it to the surface only when it differs
 * from the last one sent. A video element gets one Switch, registered with the surface once, that
 * forwards to whichever player is current. Audio taps live in a shared map that each player's sink
 * is handed a lookup over.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.embed.MediaCommand;
import dev.calbevel.armaweave.embed.MediaElement;
import dev.calbevel.armaweave.embed.MediaState;
import dev.calbevel.armaweave.embed.MediaWatch;
import dev.calbevel.armaweave.embed.PartitionKey;
import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.embed.ResourceResponse;
import dev.calbevel.armaweave.embed.View;
import dev.calbevel.armaweave.host.VideoFrame;
import dev.calbevel.armaweave.host.VideoSource;
import dev.calbevel.armaweave.host.VideoStager;
import dev.calbevel.armaweave.host.ViewInternals;
import dev.calbevel.armaweave.media.codec.Decoders;
import dev.calbevel.armaweave.media.hls.HlsOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

/**
 * Plays the media elements of a view. Attached as the surface's media watch, it keeps one player per element, tries the
 * element's playable sources in order until one loads, applies the script's commands and sends the resulting state back
 * to the surface.
 */
public final class MediaElements implements MediaWatch, AutoCloseable {

  /** Fullscreen presentation handler. */
  public interface Fullscreen {

    /** Present the element's picture fullscreen, or stop presenting it. */
    void fullscreen(Object element, VideoSource picture, boolean on);
  }

  private final View view;
  private final ResourceLoader loader;
  private final Decoders decoders;
  private final Supplier<AudioSink> audio;
  /**
   * Keys are compared by identity, so two element objects that are equal by equals() still get
   * separate entries.
   */
  private final Map<Object, Entry> entries = new IdentityHashMap<>();
  // the latest tap of each element, looked up by the element's sinks
  private final Map<Object, MediaTap> taps = Collections.synchronizedMap(new IdentityHashMap<>());
  /**
   * Entry.command copies this into a local before testing and calling it, so a handler replaced in
   * between is never called after the null check failed.
   */
  private volatile Fullscreen fullscreen;
  /**
   * Once set, changed and command do nothing, and Entry.send returns early, so no state reaches
   * the surface after close.
   */
  private boolean closed;

  private MediaElements(View view, ResourceLoader loader, Decoders decoders, Supplier<AudioSink> audio) {
    this.view = view;
    this.loader = loader;
    this.decoders = decoders;
    this.audio = audio;
  }

  /**
   * Attach media element handling to a view, registering it as the surface's media watch.
   *
   * @param audio supplies a fresh {@link AudioSink} for each player; a {@code null} sink plays without audio
   */
  public static MediaElements attach(View view, ResourceLoader loader, Decoders decoders, Supplier<AudioSink> audio) {
    MediaElements m = new MediaElements(view, loader, decoders, audio);
    // The watch is registered only after construction finishes, so callbacks never see a
    // half-built object.
    view.surface().mediaWatch(m);
    return m;
  }

  /** The player playing the named element, if any. */
  public MediaPlayer player(Object element) {
    Entry e = entries.get(element);
    return e == null ? null : e.player;
  }

  /**
   * A new tap on the named element's decoded audio. The element's latest tap is the one receiving; closing a tap removes
   * it.
   */
  public MediaTap tap(Object element) {
    // The one-slot array lets the close action refer to the tap it belongs to before the
    // constructor returns.
    MediaTap[] self = new MediaTap[1];
    // The two-argument remove drops the mapping only while this tap is still the element's latest,
    // so closing an older tap never removes a newer one.
    self[0] = new MediaTap(() -> taps.remove(element, self[0]));
    // Replaces any earlier tap for the element; players' sinks are given a lookup over this map
    // rather than a fixed tap.
    taps.put(element, self[0]);
    return self[0];
  }

  /** The quality measurements of the named element's player, if any. */
  public PlaybackQuality playbackQuality(Object element) {
    MediaPlayer p = player(element);
    return p == null ? null : p.playbackQuality();
  }

  /** The metadata the named element last presented a frame with, if any. */
  public FrameMetadata lastFrame(Object element) {
    MediaPlayer p = player(element);
    return p == null ? null : p.lastFrame();
  }

  /** Set the fullscreen handler the host gives page-requested fullscreen through. */
  public MediaElements fullscreen(Fullscreen handler) {
    fullscreen = handler;
    // Every entry is resent because the fullscreenOffered field of a video element's state depends
    // on whether a handler is set.
    for (Entry entry : entries.values()) {
      entry.send();
    }
    return this;
  }

  /** Report that a user left an element's page-requested fullscreen presentation. */
  public void leftFullscreen(Object element) {
    Entry entry = entries.get(element);
    if (entry != null) {
      // Only the sent state changes here; the handler is not called, because the user already left
      // the presentation.
      entry.fullscreen(false);
    }
  }

  /** The {@code HTMLMediaElement.canPlayType} advice for a MIME type the {@link Decoders} adjudicate. */
  public String canPlayType(String type) {
    return MediaTypes.canPlay(type, decoders);
  }

  public void command(MediaCommand command) {
    // Commands for unknown elements, or any command after close, are ignored.
    Entry entry = closed ? null : entries.get(command.element());
    if (entry != null) {
      entry.command(command);
    }
  }

  public void changed(MediaElement media) {
    if (closed) {
      return;
    }
    var entry = entries.get(media.element());
    if (entry == null) {
      // The first snapshot of an element creates its Entry, and for a video element that registers
      // its picture with the surface.
      entries.put(media.element(), entry = new Entry(media));
    }
    entry.update(media);
  }

  public void removed(MediaElement media) {
    var entry = entries.remove(media.element());
    if (entry != null) {
      // Stops the player and, for video, unregisters the picture; nothing happens for an element
      // never reported through changed.
      entry.close();
    }
  }

  /** Stop every player and decoder, detach from the view. */
  @Override
  public void close() {
    if (closed) {
      return;
    }
    // Set before the entries close, so any send their teardown triggers returns early.
    closed = true;
    view.surface().mediaWatch(null);
    for (Entry entry : entries.values()) {
      entry.close();
    }
    entries.clear();
  }

  // The element's src alone, or else the urls of its sources whose type the decoders play.
  private List<String> candidates(MediaElement m) {
    if (m.src() != null) {
      // A src attribute wins outright: the sources are then ignored, and src is not checked
      // against the decoders.
      return List.of(m.src());
    }
    // Sources without a type pass, and document order is kept, so the first playable source listed
    // is tried first.
    return m.sources().stream().filter(s -> MediaTypes.playable(s.type(), decoders))
        .map(MediaElement.Source::url).toList();
  }

  // One media element's playback: its source candidates, the current player and the state last sent to the surface.
  private final class Entry {

    private final Object element;
    private final boolean video;
    /**
     * Created once per entry, so the surface keeps one source for the element while players are
     * swapped behind it.
     */
    private final Switch picture = new Switch();
    private MediaElement media;
    private List<String> urls = List.of();
    /**
     * Position in urls of the candidate open or next to try; reaching urls.size() means every
     * candidate failed, and nothing reopens until the list or generation changes.
     */
    private int index;
    private MediaPlayer player;
    // bumped on every open and stop, so events of a replaced player are ignored
    private int serial;
    /**
     * A changed generation restarts loading even when the url list is identical.
     */
    private int generation;
    /**
     * 0 means no error; otherwise the code from the last candidate's failure, or 4 when no source
     * is playable.
     */
    private int failure;
    private String failureMessage = "";
    /**
     * Seeded from autoplay on each restart, set by PLAY, cleared by PAUSE and by playback ending.
     */
    private boolean playWanted;
    private boolean muted;
    private boolean inFullscreen;
    private double volume = 1;
    /**
     * Compared with equals in send so an unchanged state is never sent twice.
     */
    private MediaState told;
    // the text tracks as last sent, rebuilt only when the player's list or its tracks change
    private TextTrackList hostOf;
    private List<MediaState.TextTrack> hostTracks = List.of();
    /**
     * Set when the player reports changed tracks or cues, since the list object itself stays the
     * same and the identity check alone would miss the change.
     */
    private boolean hostStale;

    Entry(MediaElement media) {
      element = media.element();
      video = media.video();
      if (video) {
        view.surface().video(element, picture);
      }
    }

    // A new snapshot of the element: a changed source list or generation restarts from the first candidate.
    synchronized void update(MediaElement m) {
      List<String> now = candidates(m);
      // The list is compared by content, so a new list object with the same urls and the same
      // generation keeps the running player.
      boolean same = now.equals(urls) && m.generation() == generation;
      // Muted is taken from the snapshot only at first or when the element's own value changes, so
      // a VOLUME command's muted survives later snapshots that leave it alone.
      if (media == null || media.muted() != m.muted()) {
        muted = m.muted();
      }
      media = m;
      if (!same) {
        // Stopping bumps serial before urls is replaced, so late events from the old player are
        // dropped.
        stop();
        urls = now;
        generation = m.generation();
        index = 0;
        // 4: MEDIA_ERR_SRC_NOT_SUPPORTED
        failure = m.hasResource() && now.isEmpty() ? 4 : 0;
        failureMessage = failure == 0 ? "" : "no source of the element has a type the decoders take";
        playWanted = m.autoplay();
      }
      // Opens only if idle with candidates left and loading is asked for; for example preload
      // "none" without autoplay waits for a PLAY command.
      if (player == null && index < urls.size() && (m.autoplay() || !"none".equals(m.preload()))) {
        open();
      }
      if (player != null) {
        // Loop and volume are reapplied on every snapshot, and play starts here if wanted and the
        // first data already arrived.
        player.loop(m.loop());
        player.volume(volume, muted);
        autoplay();
      }
      send();
    }

    // Applies a script command and sends the resulting state.
    synchronized void command(MediaCommand c) {
      switch (c.kind()) {
        case PLAY:
          playWanted = true;
          // With no player, PLAY opens the current candidate and playback starts later from data;
          // with a player but no data yet, play is deferred the same way through playWanted.
          if (player == null && index < urls.size()) {
            open();
          } else if (player != null && picture.ready) {
            player.play();
          }
          break;
        case PAUSE:
          playWanted = false;
          if (player != null) {
            player.pause();
          }
          break;
        case SEEK:
          if (player != null) {
            player.seek(c.time());
          }
          break;
        case VOLUME:
          // Stored even without a player, so the next player gets it when its metadata arrives.
          volume = c.volume();
          muted = c.muted();
          if (player != null) {
            player.volume(volume, muted);
          }
          break;
        case TEXT_TRACK:
          if (player != null) {
            player.textTracks().show(c.track());
          }
          break;
        case FULLSCREEN:
          var target = fullscreen;
          // Only video elements with a handler set go fullscreen; otherwise inFullscreen keeps its
          // value.
          if (target != null && video) {
            inFullscreen = c.fullscreen();
            target.fullscreen(element, picture, inFullscreen);
          }
          break;
        default:
          break;
      }
      // Runs after every command, even one that changed nothing, since send drops unchanged state.
      send();
    }

    // Playback ended or paused at the fragment's end: playing is no longer wanted.
    private synchronized void ended() {
      playWanted = false;
      send();
    }

    synchronized void fullscreen(boolean on) {
      inFullscreen = on;
      send();
    }

    // Sends the element's state to the surface when it differs from the state last sent.
    synchronized void send() {
      if (media == null || closed) {
        return;
      }
      // The player is read once so every field below comes from the same player.
      MediaPlayer p = player;
      TextTrackList texts = p == null ? TextTrackList.none() : p.textTracks();
      var b =
          MediaState.builder()
              .paused(p == null || !p.playing())
              .muted(muted)
              .seeking(p != null && p.seeking())
              .waiting(p != null && p.waiting());
      // Tracks are rebuilt only for a different list object or after a reported change; otherwise
      // the last built list is reused.
      if (texts != hostOf || hostStale) {
        hostOf = texts;
        hostStale = false;
        hostTracks = texts.length() == 0 ? List.of() : hostTracks(texts);
      }
      // Text tracks and the audio language are sent only when the player has text tracks.
      if (texts.length() > 0) {
        b.textTracks(hostTracks).audioLanguage(audioLanguage(p));
      }
      // Scripted elements also get generation, readyState, error and seekable ranges.
      if (media.scripted()) {
        b.generation(generation)
            .readyState(readyState(p))
            .error(failure, failureMessage)
            .seekable(p == null ? List.of() : p.seekable());
      }
      // Timing, volume and fullscreen fields go only to elements with controls, text tracks,
      // active texts or scripts; others send only paused, muted, seeking, waiting and any tracks.
      if (media.controls() || media.textTracks() || texts.active() || media.scripted()) {
        b.ended(p != null && p.ended())
            .currentTime(p == null ? 0 : p.currentTime())
            .duration(p == null ? Double.NaN : p.duration())
            .buffered(p == null ? List.of() : p.buffered())
            .volume(volume)
            .fullscreen(inFullscreen)
            .fullscreenOffered(video && fullscreen != null);
      }
      MediaState s = b.build();
      if (s.equals(told)) {
        return;
      }
      told = s;
      view.surface().mediaState(element, s);
    }

    // HTML readyState: HAVE_NOTHING, HAVE_METADATA, HAVE_CURRENT_DATA or HAVE_ENOUGH_DATA
    private int readyState(MediaPlayer p) {
      // Returns 0 until metadata gives a duration, 1 until first data, then 2 while waiting and 4
      // otherwise; 3 is never reported.
      if (p == null || Double.isNaN(p.duration())) {
        return 0;
      } else if (!picture.ready) {
        return 1;
      } else {
        return p.waiting() ? 2 : 4;
      }
    }

    private List<MediaState.TextTrack> hostTracks(TextTrackList list) {
      List<MediaState.TextTrack> out = new ArrayList<>(list.length());
      // One state track per list track in list order, with mode, failure and cues taken from the
      // list by track id.
      for (TextTrackList.Track t : list.tracks()) {
        MediaState.TextTrack.Mode mode = list.mode(t.id());
        out.add(
            MediaState.TextTrack.builder(t.id())
                .kind(t.kind())
                .label(t.label())
                .language(t.language())
                .isDefault(t.isDefault())
                .autoselect(t.autoselect())
                .forced(t.forced())
                .mode(mode)
                .failure(list.failure(t.id()))
                // a disabled track's cues are not sent
                .cues(
                    mode == MediaState.TextTrack.Mode.DISABLED
                        ? List.of()
                        : list.cues(t.id()))
                .build());
      }
      return out;
    }

    private String audioLanguage(MediaPlayer p) {
      // The language of the audio list's first() track, or an empty string when it returns none.
      TrackList.Track on = p.audioTracks().first();
      return on == null ? "" : on.language();
    }

    private synchronized void open() {
      // Each listener below keeps this number and acts only while it still matches serial, since
      // stop and each later open bump it.
      int mine = ++serial;
      MediaPlayer p =
          new MediaPlayer(
              decoders,
              () -> sink(element),
              new MediaPlayer.Listener() {
                @Override
                public void metadata(
                    double duration, int width, int height, boolean hasAudio, boolean hasVideo) {
                  synchronized (Entry.this) {
                    if (current(mine)) {
                      Entry.this.metadata();
                    }
                  }
                }

                @Override
                public void data() {
                  synchronized (Entry.this) {
                    if (current(mine)) {
                      Entry.this.data();
                    }
                  }
                }

                @Override
                public void error(int code, String message) {
                  synchronized (Entry.this) {
                    if (current(mine)) {
                      Entry.this.error(code, message);
                    }
                  }
                }

                @Override
                public void seeked(double time) {
                  if (current(mine)) {
                    send();
                  }
                }

                @Override
                public void textTracksChanged() {
                  if (current(mine)) {
                    textsChanged();
                  }
                }

                @Override
                public void textCuesChanged() {
                  if (current(mine)) {
                    textsChanged();
                  }
                }

                @Override
                public void audioTracksChanged() {
                  if (current(mine)) {
                    send();
                  }
                }

                @Override
                public void waiting(boolean waiting) {
                  if (current(mine)) {
                    send();
                  }
                }

                @Override
                public void ended(double time) {
                  synchronized (Entry.this) {
                    if (current(mine)) {
                      Entry.this.ended();
                    }
                  }
                }

                @Override
                public void pausedAt(double time) {
                  synchronized (Entry.this) {
                    if (current(mine)) {
                      Entry.this.ended();
                    }
                  }
                }

                @Override
                public void timeupdate(double time) {
                  if (current(mine)) {
                    send();
                  }
                }
              });
      player = p;
      // Pending makes the picture report playing from now until metadata arrives.
      picture.pending = true;
      // Hands the new player's source the stager already given to the picture.
      picture.current(p.videoSource());
      // A Media Fragments range in the address sets where loading starts and where playback pauses.
      ResourceRequest request =
          ResourceRequest.get(
                  urls.get(index),
                  video ? ResourceRequest.Destination.VIDEO : ResourceRequest.Destination.AUDIO,
                  view.address())
              .from(PartitionKey.NONE, view.id());
      // For example "clip.mp4#t=10,20" loads from 10 seconds and pauses at 20; an address with no
      // range gives NaN for both.
      MediaFragment at = MediaFragment.of(urls.get(index));
      p.pauseAt(at.end());
      // Loading goes through this entry's load, so the document's own responses come first.
      p.load(this::load, request, HlsOptions.defaults(), at.start());
    }

    // A fresh sink over the view's audio that also feeds the element's current tap; none when the view has no audio.
    private AudioSink sink(Object key) {
      // Called per player, so each gets a fresh sink; a null from the supplier means the player
      // runs without audio.
      AudioSink real = audio.get();
      return real == null
          ? null
          : new TappableSink(real, () -> taps.get(key));
    }

    // The document's own response for the request if it has one, otherwise the loader's.
    private CompletableFuture<ResourceResponse> load(ResourceRequest r) {
      var own = ViewInternals.documentResponse(view, r);
      // A response the document already holds is returned as a completed future, without asking
      // the loader.
      return own != null ? java.util.concurrent.CompletableFuture.completedFuture(own) : loader.load(r);
    }

    private synchronized boolean current(int mine) {
      // Also false once stopped, since stop clears player.
      return mine == serial && player != null;
    }

    private synchronized void textsChanged() {
      hostStale = true;
      send();
    }

    private synchronized void metadata() {
      // Loop and volume are reapplied because they may have changed while the media was loading.
      player.loop(media.loop());
      player.volume(volume, muted);
      picture.pending = false;
      send();
    }

    private synchronized void data() {
      // Marks first data, which lets autoplay start and raises readyState above 1.
      picture.ready = true;
      autoplay();
      send();
    }

    // Starts playback once it is wanted and the first data has arrived.
    private void autoplay() {
      if (playWanted && picture.ready && !player.playing()) {
        player.play();
        send();
      }
    }

    private synchronized void error(int code, String message) {
      // Example with urls [a, b]: an error on a opens b at index 1; an error on b makes index 2
      // and records the code and message.
      stop();
      if (++index < urls.size()) {
        open();
      } else {
        failure = code;
        failureMessage = message == null ? "" : message;
      }
      send();
    }

    private synchronized void stop() {
      // Bumping serial first makes every callback of the closing player fail its current check.
      serial++;
      if (player != null) {
        player.close();
      }
      player = null;
      picture.current(null);
      picture.pending = false;
      // Clearing both flags sends readyState back to 0 and stops the picture reporting playing.
      picture.ready = false;
    }

    void close() {
      synchronized (this) {
        // The player stops under the entry's lock, but the surface is told outside it.
        stop();
      }
      if (video) {
        view.surface().video(element, null);
      }
    }
  }

  /** The element's picture: a stable video source forwarding to the current player's source. */
  private static final class Switch implements VideoSource {

    /**
     * Read once into a local in each method, so a swap in the middle of a call cannot turn into a
     * null dereference.
     */
    volatile VideoSource current;
    // set from opening a player until its metadata arrives
    volatile boolean pending;
    // set once the current player delivered its first data
    volatile boolean ready;
    /**
     * Kept so a source set later through current gets the same stager.
     */
    private volatile VideoStager stager;

    void current(VideoSource next) {
      current = next;
      if (next != null) {
        next.stager(stager);
      }
    }

    @Override
    public void stager(VideoStager s) {
      stager = s;
      var c = current;
      if (c != null) {
        c.stager(s);
      }
    }

    @Override
    public VideoFrame frameAt(long presentationNanos) {
      var c = current;
      return c == null ? null : c.frameAt(presentationNanos);
    }

    @Override
    public int width() {
      var c = current;
      return c == null ? 0 : c.width();
    }

    @Override
    public int height() {
      var c = current;
      return c == null ? 0 : c.height();
    }

    @Override
    public boolean playing() {
      var c = current;
      // True while pending, so the picture counts as playing from open until metadata, even before
      // playback starts.
      return pending || (c != null && c.playing());
    }
  }
}
