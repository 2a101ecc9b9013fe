package com.callaza.soundstage.audio;

import com.callaza.soundstage.api.LiveEnd;
import com.callaza.soundstage.api.receiver.EndReason;
import com.callaza.soundstage.api.receiver.StartCause;
import com.callaza.soundstage.audio.video.SoundChoices;
import com.callaza.soundstage.audio.video.VideoCapableTrack;
import com.callaza.soundstage.audio.video.VideoRelay;
import com.callaza.soundstage.block.IAudioReceiver;
import com.callaza.soundstage.core.FailureBreakers;
import com.callaza.soundstage.core.LoadFailureMessage;
import com.callaza.soundstage.core.PlayState;
import com.callaza.soundstage.core.PlayerText;
import com.callaza.soundstage.core.QueueLoopPolicy;
import com.callaza.soundstage.core.QueueUndo;
import com.callaza.soundstage.core.ShownPosition;
import com.callaza.soundstage.core.SourceKey;
import com.callaza.soundstage.core.StreamRedial;
import com.callaza.soundstage.core.TrackDuration;
import com.callaza.soundstage.core.TrackQueue;
import com.callaza.soundstage.core.TrackText;
import com.callaza.soundstage.core.YoutubeThumbnail;
import com.callaza.soundstage.core.hive365.FeaturedStation;
import com.callaza.soundstage.core.hive365.FeaturedStations;
import com.callaza.soundstage.core.hive365.StationNowPlaying;
import com.callaza.soundstage.core.video.AudioChoice;
import com.callaza.soundstage.core.view.ReceiverView;
import com.callaza.soundstage.hive365.StationFeeds;
import com.callaza.soundstage.hive365.StationsLibrary;
import com.callaza.soundstage.network.NowPlayingS2CPacket;
import com.callaza.soundstage.network.ReceiverNoticeS2CPacket;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayer;
import com.sedmelluq.discord.lavaplayer.player.event.AudioEventAdapter;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.track.AudioTrack;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackEndReason;
import com.sedmelluq.discord.lavaplayer.track.AudioTrackInfo;
import com.sedmelluq.discord.lavaplayer.track.TrackMarker;
import com.sedmelluq.discord.lavaplayer.track.TrackMarkerHandler;

import dev.calbevel.armalib.platform.network.Network;
import dev.lavalink.youtube.YoutubeAudioSourceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;

import lombok.Generated;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps an {@link AudioPlayer} and decides what plays next: the queue, loop and shuffle
 * modes, takeovers by stations and live shares, failure handling, and saving playback
 * state to the receiver's block entity.
 *
 * <p>Every change of the playing track is made under {@link #transitions}, so only one
 * change happens at a time.
 */
public class TrackScheduler extends AudioEventAdapter {

  private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");
  private final AudioPlayer player;
  private final TrackQueue queue;
  private final QueueUndo undo = new QueueUndo();
  private final Function<AudioTrack, String> encoder;
  /** Whether the track playing now takes over the receiver; set as each track starts. */
  private volatile boolean takenOver;
  /**
   * The tune-in in force, if any: the track tuned in, what it interrupted, and who to tell
   * when it leaves.
   */
  private volatile Leg leg;
  /** Where lifecycle events are reported; {@link ReceiverEvents#NONE} by default. */
  private final ReceiverEvents events;
  /** Tracks who started each track and how it ended, feeding {@link #events}. */
  private final PlaybackReport report;
  /** How many refused starts or failed tracks in a row end a run. */
  static final int REFUSALS_BEFORE_STOP = 3;
  private final BlockPos pos;
  private final Home home;
  private final ServerLevel level;
  private final IAudioReceiver receiver;

  /** The video relay behind this receiver, or {@code null} if it has none. */
  @Nullable private final VideoRelay videoRelay;

  /**
   * Lets a video track ask this receiver which audio to play, and report problems with
   * its sound.
   */
  private final SoundChoices soundChoices = new SoundChoices() {

    /** The receiver's remembered audio language. */
    @Override
    public String language() {
      return receiver == null ? null : receiver.audioLanguage();
    }

    @Override
    public String trackChoice(String identifier) {
      return TrackScheduler.this.trackChoice(identifier);
    }

    @Override
    public void offered() {
      syncMetadata(); // the audio menu can now list what was offered
    }

    @Override
    public void unread(String identifier) {
      announceOnce(identifier, "chat.soundstage.track.unread");
    }

    @Override
    public void undecodable(String identifier) {
      announceOnce(identifier, "chat.soundstage.track.no_sound_decoder");
    }
  };

  /** The identifier a sound notice was last given for, so each is given once. */
  private volatile String unreadAnnounced;
  /** The player recorded as having started playback here. */
  private volatile UUID starter;

  public UUID starter() {
    return starter;
  }

  public void starter(UUID player) {
    starter = player;
  }

  /** Tells a player their request was refused. Does nothing when there is no level. */
  public void refuse(ServerPlayer player, PlayerText text) {
    if (level != null) {
      ReceiverNotices.toPlayer(level, pos, player, text, ReceiverNoticeS2CPacket.Severity.REFUSED);
    }
  }

  /** Warns nearby players, once per track identifier. */
  private void announceOnce(String identifier, String key) {
    if (level == null || identifier == null || identifier.equals(unreadAnnounced)) {
      return;
    }
    unreadAnnounced = identifier;
    AudioManager.get().notifyReceiver(pos, level, this, PlayerText.of(key),
        ReceiverNoticeS2CPacket.Severity.WARNING);
  }

  /**
   * The remembered audio choice for a track, or {@code null} when none or "auto" is stored.
   */
  private String trackChoice(String identifier) {
    if (receiver == null || identifier == null) {
      return null;
    }
    String choice = receiver.audioChoices().get(identifier);
    return "auto".equals(choice) ? null : choice;
  }

  /**
   * The audio choices this receiver can offer for a track, or {@code null} when there are
   * none.
   */
  private AudioChoice.Offer audioOffer(AudioTrack track) {
    if (receiver == null || track == null) {
      return null;
    }
    List<AudioChoice.Entry> entries = track instanceof VideoCapableTrack video
        ? video.audioEntries() : null;
    String language = receiver.audioLanguage();
    if ((entries == null || entries.isEmpty()) && language == null) {
      return null;
    }
    return AudioChoice.offer(entries, language, trackChoice(track.getIdentifier()));
  }

  /** Creates a scheduler that reports no lifecycle events. */
  public TrackScheduler(AudioPlayer player, BlockPos pos, ServerLevel level, IAudioReceiver receiver,
      @Nullable VideoRelay videoRelay, Function<AudioTrack, String> encoder, Home home) {
    this(player, pos, level, receiver, videoRelay, encoder, ReceiverEvents.NONE, home);
  }

  /**
   * @param events where lifecycle events are reported
   * @param home what owns this scheduler and runs its tasks on the server thread
   */
  public TrackScheduler(AudioPlayer player, BlockPos pos, ServerLevel level, IAudioReceiver receiver,
      @Nullable VideoRelay videoRelay, Function<AudioTrack, String> encoder, ReceiverEvents events, Home home) {
    this.home = home;
    this.events = events;
    this.report = new PlaybackReport(new PlaybackReport.Sink() {
      @Override
      public void started(AudioTrack track, Start start) {
        events.started(track, start);
      }

      @Override
      public void paused(AudioTrack track, Start start) {
        events.paused(track, start == null ? null : start.addedBy());
      }

      @Override
      public void resumed(AudioTrack track, Start start) {
        events.resumed(track, start == null ? null : start.addedBy());
      }

      @Override
      public void ended(AudioTrack track, Start start, EndReason reason) {
        events.ended(track, start == null ? null : start.addedBy(), reason);
      }
    });
    this.player = player;
    this.encoder = encoder;
    this.queue = new TrackQueue(encoder);
    this.pos = pos;
    this.level = level;
    this.receiver = receiver;
    this.videoRelay = videoRelay;
    if (videoRelay != null) {
      videoRelay.followPlay(this::playState, this::heldPosition);
    }
  }

  /** What the player is doing, as the video relay follows it. */
  public PlayState playState() {
    return PlayState.of(player.getPlayingTrack() != null, player.isPaused(),
        shownPosition.waiting());
  }

  /** The position to hold the picture at while waiting, or {@code -1} when not waiting. */
  public long heldPosition() {
    return shownPosition.waiting() ? shownPosition.shown(0L) : -1L;
  }

  @Nullable
  public VideoRelay videoRelay() {
    return videoRelay;
  }

  /** Whether {@code candidate} is the receiver this scheduler belongs to. */
  boolean ownsReceiver(IAudioReceiver candidate) {
    return receiver != null && receiver == candidate;
  }

  private static String sourceOf(AudioTrack track) {
    return track == null ? "unknown" : SourceKey.forUrl(track.getInfo().uri);
  }

  /** Held for every change of the playing track, so only one happens at a time. */
  private final ReentrantLock transitions = new ReentrantLock();

  /**
   * A track that ended while {@link #transitions} was busy and whose handling was deferred
   * to {@link #afterEndLate} or {@link #shareEndLate}; taken by {@link #takeCurrent}.
   */
  private volatile AudioTrack ended;
  /**
   * The last track to leave the player through a change made here; read and written under
   * {@link #transitions}.
   */
  private AudioTrack lastLeft;

  /** Identifier last announced as now playing; lets {@link #announceIfChanged} fire only on an actual change. */
  private volatile String lastAnnouncedIdentifier;

  /** Per-source failure breakers that suspend automatic loads from a failing source. */
  private final FailureBreakers breakers = new FailureBreakers();

  /**
   * Tracks in a row that failed before playing {@link #SILENT_FAILURE_MILLIS}; at
   * {@link #REFUSALS_BEFORE_STOP} the receiver pauses.
   */
  private final AtomicInteger failedInARow = new AtomicInteger();

  /** The reason behind the most recent track failure, carried into the stop notice. */
  private volatile String lastFailureDetail = "";

  /** The source key of {@link #lastFailureDetail}. */
  private volatile String lastFailureSource = "unknown";

  /** How long a track must play before it counts as having played. */
  private static final long SILENT_FAILURE_MILLIS = 3_000;

  /**
   * The last track whose marker at {@link #SILENT_FAILURE_MILLIS} was reached, bypassed or
   * passed late.
   */
  private volatile AudioTrack windowReachedBy;

  /** The position shown to listeners, shared with the encoder through {@link #attach}. */
  private final ShownPosition shownPosition = new ShownPosition();

  /** Told when a seek or restart is requested, and when playback may go on. */
  public interface JumpListener {
    void seekRequested(long position, boolean retake);

    void restartRequested(boolean retake);

    /** Called when a track starts or the player resumes. */
    default void playable() {}
  }

  private static final JumpListener NO_JUMPS = new JumpListener() {
    @Override public void seekRequested(long position, boolean retake) {}
    @Override public void restartRequested(boolean retake) {}
  };

  /** Does nothing until an encoder is attached. */
  private volatile JumpListener jumps = NO_JUMPS;

  /**
   * Attaches the encoder that follows seeks and restarts, and shares the shown position
   * with it.
   */
  public void attach(AudioEncoder encoder) {
    jumps = encoder;
    encoder.setShownPosition(shownPosition);
  }

  // ----- Now Playing ---------------------------------------------------

  private volatile StationFeeds.Subscription stationFeed;

  /** The track the station feed is followed for. */
  private volatile AudioTrack stationTrack;

  /** What the station's feed last said is playing, and when it said so. */
  private volatile StationNowPlaying stationNow;
  private volatile long stationAt;

  /** The featured station being played. */
  private volatile FeaturedStation stationFollowed;

  /** The featured station playing here, or {@code null}. */
  public FeaturedStation featuredStation() {
    return stationTrack == null ? null : stationFollowed;
  }

  /**
   * Follows the featured station a track plays, if any: shows it on the relay and joins its
   * feed.
   */
  private void followStation(AudioTrack track) {
    leaveStation();
    AudioTrackInfo info = track.getInfo();
    FeaturedStation station = FeaturedStations.playing(info.uri, info.identifier);
    if (station == null) {
      return;
    }
    LOGGER.info("Receiver at {} is playing the featured station {}", pos, station.name());
    // Set before joining the feed, which may answer at once.
    stationTrack = track;
    stationFollowed = station;
    if (videoRelay != null) {
      videoRelay.station(new StationNowPlaying(station.id(), info.title, station.name(),
          "", true, false, station.name(), "", station.autoDjArt(), "",
          "", 0, 0, "", "", List.of()), "");
    }
    stationFeed = StationFeeds.join(station, now -> onServerThread(() -> stationSong(track, now)));
  }

  private void leaveStation() {
    var feed = stationFeed;
    stationFeed = null;
    stationTrack = null;
    stationFollowed = null;
    stationNow = null;
    if (feed != null) {
      feed.close();
    }
  }

  private void stationSong(AudioTrack track, StationNowPlaying now) {
    if (track != stationTrack || player.getPlayingTrack() != track) {
      return; // a song from a station no longer playing
    }
    StationNowPlaying before = stationNow;
    stationNow = now;
    stationAt = System.currentTimeMillis();
    if (videoRelay != null) {
      videoRelay.station(now, stationArt(now));
    }
    syncMetadata();
    // Announced only while playing, and only when the song changes.
    if (now.sameSong(before) || level == null || player.isPaused()) {
      return;
    }
    NowPlayingS2CPacket packet = new NowPlayingS2CPacket(pos, now.title(), now.artist(), stationArt(now));
    AudioManager.get().broadcastToNearby(pos, level, this, p -> Network.sendToPlayer(p, packet));
  }

  /** The DJ art when the song's art is a placeholder, else the song's art. */
  private static String stationArt(StationNowPlaying now) {
    return now.placeholderArt() ? now.djArt() : now.art();
  }

  // ----- scheduling -----------------------------------------------------

  /** 0 for none, 1 to repeat the track, 2 to repeat the queue. */
  private volatile int loopMode = 0;

  /** Set when the playing track threw or got stuck; read when it ends. */
  private volatile boolean currentTrackFailed = false;
  private volatile boolean shuffle = false;
  private volatile long pendingSeek = -1;

  public int getLoopMode() { return loopMode; }
  public void setLoopMode(int loopMode) { this.loopMode = loopMode; }

  public boolean isShuffle() { return shuffle; }
  public void setShuffle(boolean shuffle) { this.shuffle = shuffle; }

  public void setPendingSeek(long millis) {
    this.pendingSeek = millis;
    if (millis > 0) {
      // Shown before the track loads.
      shownPosition.seek(millis);
    }
  }

  /**
   * Adds a track to the queue, starting it straight away if nothing is playing.
   *
   * @return whether the track was queued; {@code false} when it started at once or was refused
   */
  public boolean queue(AudioTrack track, @Nullable UUID addedBy) {
    if (!isActiveSession()) {
      return false;
    }
    TrackQueue.Entry entry = null;
    transitions.lock();
    try {
      if (player.getPlayingTrack() == null) {
        // An add-on may refuse the start.
        if (!admit(track, Start.by(StartCause.PLAYER, addedBy))) {
          return false;
        }
        player.setPaused(false);
        player.startTrack(track, false);
      } else {
        entry = queue.add(track, addedBy);
      }
    } finally {
      transitions.unlock();
    }
    if (entry != null) {
      // Told after the lock, since a listener may read the queue.
      events.queued(entry.id(), track, addedBy);
    }
    syncMetadata();
    return entry != null;
  }

  /**
   * Queues tracks in order, starting the first if nothing is playing.
   *
   * @return how many tracks were taken; {@code 0} when none were or the first start was refused
   */
  public int queueAll(List<AudioTrack> tracks, @Nullable UUID addedBy) {
    if (tracks.isEmpty() || !isActiveSession()) {
      return 0;
    }
    // Collected so listeners are told after the lock is released.
    List<TrackQueue.Entry> added = new ArrayList<>(tracks.size());
    int from = 0;
    transitions.lock();
    try {
      if (player.getPlayingTrack() == null) {
        if (!admit(tracks.get(0), Start.by(StartCause.PLAYER, addedBy))) {
          return 0;
        }
        player.setPaused(false);
        player.startTrack(tracks.get(0), false);
        from = 1;
      }
      for (int i = from; i < tracks.size(); i++) {
        added.add(queue.add(tracks.get(i), addedBy));
      }
    } finally {
      transitions.unlock();
    }
    for (int i = 0; i < added.size(); i++) {
      events.queued(added.get(i).id(), tracks.get(from + i), addedBy);
    }
    syncMetadata();
    return tracks.size();
  }

  /** Starts a revived track, or queues it if something is already playing. */
  public void revive(AudioTrack track) {
    transitions.lock();
    try {
      report.carry(track);
      if (!player.startTrack(track, true)) {
        queue.add(track);
      }
    } finally {
      transitions.unlock();
    }
    syncMetadata();
  }

  /**
   * Restores a receiver's track and queue in one step under {@link #transitions}.
   *
   * @param playing whether to start the queue when there is no current track
   * @param resumesFirst whether the first queued track resumes the one that was playing
   */
  public void restore(@Nullable AudioTrack current, long resumeAtMillis,
                      List<AudioTrack> queued, boolean playing, boolean resumesFirst) {
    transitions.lock();
    try {
      for (int i = 0; i < queued.size(); i++) {
        if (i == 0 && resumesFirst && current == null) {
          queue.resumeFirst(queued.get(0));
        } else {
          queue.add(queued.get(i));
        }
      }
      Start restored = new Start(StartCause.RESTORE, null, null);
      if (current != null) {
        if (player.isPaused() || admit(current, restored)) {
          if (resumeAtMillis > 0) {
            setPendingSeek(resumeAtMillis);
          }
          player.startTrack(current, false);
        } else {
          // Refused: kept at the head of the queue rather than dropped.
          if (resumeAtMillis > 0 && current.isSeekable()) {
            current.setPosition(resumeAtMillis);
          }
          queue.resumeFirst(current);
        }
      } else if (playing) {
        advance(restored, queue.save(), null, null);
      }
    } finally {
      transitions.unlock();
    }
    syncMetadata();
  }

  /**
   * Puts a track at the head of the queue, or plays it now when {@code now} is set; plays it
   * straight away when nothing is playing.
   */
  public boolean queueNext(AudioTrack track, boolean now, @Nullable UUID addedBy) {
    if (!isActiveSession()) {
      return false;
    }
    transitions.lock();
    TrackQueue.Entry entry;
    try {
      AudioTrack playing = player.getPlayingTrack();
      if (playing == null) {
        return queue(track, addedBy); // nothing to cut in front of
      }
      TrackQueue.Saved before = queue.save();
      entry = queue.add(track, addedBy);
      queue.move(entry.id(), 0); // to the front
      if (now) {
        // A start that fails undoes the insertion.
        if (!playNow(entry.id(), addedBy)) {
          queue.restore(before);
        }
        return false;
      }
    } finally {
      transitions.unlock();
    }
    events.queued(entry.id(), track, addedBy);
    syncMetadata();
    persistToReceiver();
    return true;
  }

  /**
   * Whether a track takes over the receiver rather than riding its queue: a live share, or a
   * station stream.
   */
  public static boolean takesOver(AudioTrack track) {
    if (track instanceof LiveInputTrack) {
      return true;
    }
    var info = track == null ? null : track.getInfo();
    // Either identifier: the uri is the address dialled, the identifier what the source
    // manager called the stream.
    return info != null && (StationsLibrary.takesOver(info.uri) || StationsLibrary.takesOver(info.identifier));
  }

  /** As {@link #takesOver}, also counting the track tuned in through {@link #leg}. */
  private boolean takesOverHere(@Nullable AudioTrack track) {
    Leg on = leg;
    return takesOver(track) || on != null && track != null && on.track() == track;
  }

  /**
   * Plays a track over whatever is playing; an ordinary track that was playing goes back to
   * the head of the queue.
   */
  public boolean takeOver(AudioTrack track, Start start) {
    return takeOver(track, start, null);
  }

  /**
   * Plays a tuned-in track over this receiver until it leaves; {@code left} is told how it
   * ended. What it interrupted plays again afterwards when it still can.
   */
  public boolean tuneIn(AudioTrack track, Start start, Consumer<LiveEnd> left) {
    return takeOver(track, start, left);
  }

  private boolean takeOver(AudioTrack track, Start start, @Nullable Consumer<LiveEnd> left) {
    Leg replaced = null;
    transitions.lock();
    try {
      if (!admit(track, start)) {
        return false;
      }
      AudioTrack current = takeCurrent();
      AudioTrack held = takeHeldStream();
      if (current == null) {
        current = held;
      }
      Leg was = leg;
      AudioTrack interrupted = null;
      if (was != null && was.track() == current) {
        // A tune-in replacing another keeps what the first interrupted.
        replaced = was;
        interrupted = was.interrupted();
      } else if (left != null && resumable(current)) {
        interrupted = current;
      } else if (current != null && !takesOverHere(current)) {
        // An ordinary track goes back to the head of the queue at its shown position.
        AudioTrack resume = current.makeClone();
        if (current.isSeekable()) {
          resume.setPosition(heading(current));
        }
        queue.resumeFirst(resume, report.addedBy(current));
      }
      report.ended(current, EndReason.REPLACED);
      leaving(current);
      clearSuspension();
      takenOver = true;
      leg = left == null ? null : new Leg(track, interrupted, left);
      // Nothing will come back to an interrupted share without a tune-in.
      if (left == null && interrupted instanceof LiveInputTrack share) {
        share.session().end(LiveEnd.RECEIVER_MOVED_ON);
      }
      player.setPaused(false);
      player.startTrack(track, false);
    } finally {
      transitions.unlock();
    }
    // The replaced tune-in's listener is told outside the lock.
    if (replaced != null) {
      replaced.left().accept(LiveEnd.REPLACED);
    }
    syncMetadata();
    persistToReceiver();
    return true;
  }

  /**
   * Ends a tuned-in track: what it interrupted plays again when it still can; otherwise the
   * queue moves on if the receiver was playing, or playback stops.
   */
  public void tuneOut(AudioTrack track, boolean wasPlaying) {
    boolean stops = false;
    AudioTrack dropped = null;
    transitions.lock();
    try {
      Leg was = leg;
      if (was == null || was.track() != track) {
        return; // already replaced
      }
      leg = null;
      report.ended(track, EndReason.FINISHED);
      AudioTrack back = resumable(was.interrupted()) ? was.interrupted().makeClone() : null;
      if (back != null && admit(back, new Start(StartCause.RESTORE, null, null))) {
        leaving(track);
        player.setPaused(false);
        player.startTrack(back, false);
      } else {
        dropped = was.interrupted();
        if (wasPlaying) {
          takenOver = false;
          advance(Start.NEXT, null, null, null);
        } else {
          stops = true;
        }
      }
    } finally {
      transitions.unlock();
    }
    if (dropped instanceof LiveInputTrack share) {
      share.session().end(LiveEnd.RECEIVER_MOVED_ON);
    }
    if (stops) {
      stop(false);
    } else {
      syncMetadata();
      persistToReceiver();
    }
  }

  /**
   * Whether an interrupted track can play again: a live share still being shared, or another
   * takeover stream.
   */
  private static boolean resumable(@Nullable AudioTrack track) {
    if (track instanceof LiveInputTrack share) {
      return share.session().sharer() != null && !share.session().isEnded();
    }
    return track != null && takesOver(track);
  }

  /** Ends the tune-in whose track just ended and tells its listener. */
  private void legEnded(AudioTrack track) {
    Leg was = leg;
    if (was == null || was.track() != track) {
      return;
    }
    if (!transitions.tryLock()) {
      // A change holds the lock; the tune-in is ended on the server thread once it is done.
      onServerThread(() -> legEnded(track));
      return;
    }
    try {
      was = leg;
      if (was == null || was.track() != track) {
        return;
      }
      leg = null;
    } finally {
      transitions.unlock();
    }
    if (was.interrupted() instanceof LiveInputTrack share) {
      share.session().end(LiveEnd.RECEIVER_MOVED_ON);
    }
    was.left().accept(LiveEnd.RECEIVER_MOVED_ON);
  }

  /** The playing track, or else a track whose end is still waiting to be handled. */
  private AudioTrack takeCurrent() {
    AudioTrack current = player.getPlayingTrack();
    if (current != null) {
      return current;
    }
    AudioTrack unhandled = ended;
    ended = null;
    return unhandled;
  }

  /** Records the track leaving the player as {@link #lastLeft}. */
  private void leaving(AudioTrack track) {
    if (track != null) {
      lastLeft = track;
    }
  }

  /** The next queue entry, honouring shuffle. */
  private QueueEntry pollNext() {
    TrackQueue.Entry next = queue.pollNext(shuffle);
    return next == null ? null : new QueueEntry(next);
  }

  /**
   * Starts the next track the add-ons admit, or nothing. Refused tracks are dropped, up to
   * {@link #REFUSALS_BEFORE_STOP}; when {@code before} is given, a refusal restores the queue
   * and changes nothing.
   *
   * @return {@code false} when a refusal restored the queue
   */
  private boolean advance(Start how, @Nullable TrackQueue.Saved before,
                          @Nullable AudioTrack displaced, @Nullable EndReason skipped) {
    int refused = 0;
    QueueEntry next;
    for (;;) {
      next = pollNext();
      if (next == null || admit(next.track(), new Start(how.cause(), how.asker(), next.addedBy()))) {
        break;
      }
      if (before != null) {
        queue.restore(before);
        return false;
      }
      if (++refused >= REFUSALS_BEFORE_STOP) {
        next = null;
        break;
      }
    }
    if (displaced != null) {
      report.ended(displaced, skipped);
    }
    leaving(player.getPlayingTrack());
    if (next != null) {
      // An exhausted queue keeps its pause.
      player.setPaused(false);
    }
    player.startTrack(next == null ? null : next.track(), false);
    return true;
  }

  // ----- skipping -------------------------------------------------------

  /** Skips to the next track now. */
  public void skipTrack() {
    skipTrack(null);
  }

  /** Like {@link #skipTrack()}, attributed to {@code skippedBy}. */
  public void skipTrack(@Nullable UUID skippedBy) {
    skipBy(Start.by(StartCause.PLAYER, skippedBy));
  }

  /**
   * Skips the current track; on repeat-one with an empty queue it plays the track again
   * instead. A refused start leaves everything as it was.
   */
  public void skipBy(Start how) {
    transitions.lock();
    try {
      // Kept so a refused skip can put them back.
      AudioTrack endedBefore = ended;
      AudioTrack heldBefore = heldStream;
      AudioTrack current = takeCurrent();
      AudioTrack held = takeHeldStream();
      if (current == null) {
        current = held;
      }
      UUID addedBy = report.addedBy(current);
      if (loopMode == 1 && current != null && queue.isEmpty() && !takesOverHere(current)) {
        AudioTrack again = current.makeClone();
        if (!admit(again, new Start(how.cause(), how.asker(), addedBy))) {
          ended = endedBefore;
          heldStream = heldBefore;
          return;
        }
        report.ended(current, EndReason.SKIPPED);
        leaving(current);
        player.startTrack(again, false);
        player.setPaused(false);
        syncMetadata();
        return;
      }
      TrackQueue.Saved before = queue.save();
      requeueCurrent(current, addedBy, QueueLoopPolicy.Transition.SKIPPED);
      if (!advance(how, before, current, EndReason.SKIPPED)) {
        ended = endedBefore;
        heldStream = heldBefore;
        return;
      }
      leaving(current);
    } finally {
      transitions.unlock();
    }
    syncMetadata();
  }

  /** Puts the track that was playing back on the queue when the queue loops. */
  private void requeueCurrent(AudioTrack track, @Nullable UUID addedBy, QueueLoopPolicy.Transition transition) {
    if (track != null && !takesOverHere(track)
        && QueueLoopPolicy.shouldRequeue(loopMode == 2, transition)) {
      queue.addNextRound(track.makeClone(), addedBy);
    }
  }

  // ----- replaying -------------------------------------------------------

  /** Plays the current track again from where it is shown to be. */
  public void replayCurrent() {
    replay(false, false);
  }

  /**
   * Restarts the playing track from its shown position. Live shares are not replayed.
   *
   * @param keepPicture also tells the encoder and the relay, so the picture carries on
   * @param retake passed on to the encoder's restart
   */
  private void replay(boolean keepPicture, boolean retake) {
    transitions.lock();
    try {
      AudioTrack current = player.getPlayingTrack();
      if (current != null && !(current instanceof LiveInputTrack)) {
        // A clone starts at zero, so it is given the position first.
        AudioTrack again = current.makeClone();
        if (current.isSeekable()) {
          again.setPosition(heading(current));
        }

        leaving(current);
        report.carry(again);
        if (keepPicture) {
          jumps.restartRequested(retake);
          if (videoRelay != null) {
            videoRelay.carryPlace(current);
          }
        }
        player.startTrack(again, false);
      }
    } finally {
      transitions.unlock();
    }
    syncMetadata();
  }

  /** Replays a video track so its picture is taken again; otherwise only refreshes the view. */
  public void replayForPicture() {
    if (player.getPlayingTrack() instanceof VideoCapableTrack) {
      replayCurrent();
    } else {
      syncMetadata();
    }
  }

  // ----- undo -------------------------------------------------------------

  /**
   * Runs a queue change and offers an undo for it.
   *
   * @return the undo token
   */
  public long undoable(UUID by, Runnable change) {
    // Under the lock, so the undo restores against the queue this change produced.
    transitions.lock();
    try {
      TrackQueue.Saved before = queue.save();
      change.run();
      return undo.offer(before, queue.revision(), by, System.nanoTime());
    } finally {
      transitions.unlock();
    }
  }

  /** Undoes a change offered by {@link #undoable}, if it is still the latest. */
  public QueueUndo.Outcome undo(long token, UUID player) {
    QueueUndo.Outcome outcome;
    transitions.lock();
    try {
      QueueUndo.Taken taken = undo.take(token, player, queue.revision(), System.nanoTime());
      outcome = taken.outcome();
      if (outcome == QueueUndo.Outcome.RESTORED) {
        queue.restore(taken.saved());
      }
    } finally {
      transitions.unlock();
    }
    if (outcome == QueueUndo.Outcome.RESTORED) {
      syncMetadata();
      persistToReceiver();
    }
    return outcome;
  }

  /** Drops undo offers that have lapsed by {@code now}. */
  public void expireUndo(long now) {
    undo.expire(now);
  }

  // ----- editing ----------------------------------------------------------
  // Entries are addressed by id, since positions go stale with every change.

  /** Empties the queue without stopping the track that is playing. */
  public void clearQueue() {
    queue.clear();
    syncMetadata();
    persistToReceiver();
  }

  /** Moves a queue entry to {@code targetIndex}. */
  public boolean moveEntry(long entryId, int targetIndex) {
    if (!queue.move(entryId, targetIndex)) {
      return false;
    }
    syncMetadata();
    persistToReceiver();
    return true;
  }

  /** Drops a queue entry without playing it. */
  public boolean removeEntry(long entryId) {
    if (!queue.remove(entryId)) {
      return false;
    }
    syncMetadata();
    persistToReceiver();
    return true;
  }

  /**
   * Takes a queue entry and starts it, replacing the current track.
   *
   * @return whether it started; on {@code false} the queue is unchanged
   */
  public boolean playNow(long entryId) {
    return playNow(entryId, null);
  }

  public boolean playNow(long entryId, @Nullable UUID asker) {
    transitions.lock();
    try {
      TrackQueue.Saved before = queue.save();
      TrackQueue.Entry target = queue.take(entryId);
      if (target == null) {
        return false;
      }
      if (!admit(target.track(), new Start(StartCause.PLAYER, asker, target.addedBy()))) {
        queue.restore(before);
        return false;
      }
      AudioTrack current = takeCurrent();
      requeueCurrent(current, report.addedBy(current), QueueLoopPolicy.Transition.PLAY_NOW);
      report.ended(current, EndReason.REPLACED);
      leaving(current);
      clearSuspension();
      player.setPaused(false);
      player.startTrack(target.track(), false);
    } finally {
      transitions.unlock();
    }
    syncMetadata();
    persistToReceiver();
    return true;
  }

  // ----- track control --------------------------------------------------

  /**
   * Seeks the playing track, clamped to its duration when that is known.
   *
   * @return the position sought
   */
  public long seek(long position) {
    var track = player.getPlayingTrack();
    long target = track != null && TrackDuration.isKnown(track.getDuration())
        ? Math.min(position, track.getDuration()) : position;
    seek(target, false);
    return target;
  }

  /** The position to carry forward: where listeners were shown the track to be. */
  private long heading(AudioTrack track) {
    return shownPosition.shown(track.getPosition());
  }

  private void seek(long position, boolean retake) {
    AudioTrack track = player.getPlayingTrack();
    if (track != null && track.isSeekable()) {
      // Encoder and relay are told before the move.
      jumps.seekRequested(position, retake);
      if (videoRelay != null) {
        videoRelay.seeking(track);
      }
      shownPosition.seek(position);
      track.setPosition(position);
      syncMetadata();
    }
  }

  /**
   * Chooses the audio for the playing track and remembers it for this receiver.
   *
   * @return whether the choice was on offer
   */
  public boolean chooseAudio(String choice) {
    AudioTrack track = player.getPlayingTrack();
    AudioChoice.Offer offer = audioOffer(track);
    if (!AudioChoice.accepts(offer, choice)) {
      return false;
    }
    // "default" clears the language, "lang:" sets it, and anything else is a choice for this
    // track alone.
    String memoryKey = track.getIdentifier();
    if (choice.equals("default")) {
      receiver.setAudioLanguage(null);
      receiver.audioChoices().put(memoryKey, "auto");
    } else if (choice.startsWith("lang:")) {
      receiver.setAudioLanguage(choice.substring("lang:".length()));
      receiver.audioChoices().put(memoryKey, "auto");
    } else {
      receiver.audioChoices().put(memoryKey, choice);
    }
    VideoCapableTrack.PictureRetake retake = track instanceof VideoCapableTrack video
        ? video.applyAudio() : VideoCapableTrack.PictureRetake.NONE;
    if (retake == VideoCapableTrack.PictureRetake.REPLAY) {
      LOGGER.info("Soundstage: receiver {} plays its track again from where it is, in the audio chosen",
          pos.toShortString());
      replay(true, false);
      return true;
    }
    if (retake == VideoCapableTrack.PictureRetake.SEEK && track.isSeekable()) {
      LOGGER.info("Soundstage: receiver {} starts its copy again in the audio chosen", pos.toShortString());
      seek(heading(track));
      return true;
    }
    syncMetadata();
    return true;
  }

  /**
   * Takes the playing track again so a linked picture or speakers catch up.
   *
   * @param surround whether speakers linked part-way are catching up too
   */
  public void retake(boolean surround, VideoCapableTrack.PictureRetake picture) {
    AudioTrack track = player.getPlayingTrack();
    if (track == null) {
      return;
    }
    if (picture == VideoCapableTrack.PictureRetake.REPLAY) {
      LOGGER.info("Soundstage: receiver {} plays its track again from where it is, for its picture",
          pos.toShortString());
      replay(true, true);
      return;
    }
    if (!track.isSeekable()) {
      return;
    }
    boolean display = picture == VideoCapableTrack.PictureRetake.SEEK;
    LOGGER.info("Soundstage: receiver {} starts its copy again for {}", pos.toShortString(),
        display && surround ? "its picture and speakers linked part-way"
            : display ? "its picture" : "speakers linked part-way");
    seek(heading(track), true);
  }

  /** The position to report to listeners. */
  private long reportedPosition(AudioTrack track) {
    return shownPosition.shown(track.getPosition());
  }

  /** Stops playback and clears the queue. */
  public void stop() {
    stop(true);
  }

  /**
   * Stops playback. With {@code clearsQueue} an ordinary queue is cleared; the queue behind a
   * takeover is kept.
   */
  public void stop(boolean clearsQueue) {
    transitions.lock();
    try {
      AudioTrack current = takeCurrent();
      boolean ordinary = !takenOver && !takesOverHere(current)
          && (current != null || reclaimed || heldStream != null);
      report.ended(report.current(), EndReason.STOPPED);
      leaving(current);
      if (ordinary && clearsQueue) {
        queue.clear();
      }
      takenOver = false;
      player.stopTrack();
    } finally {
      transitions.unlock();
    }
    player.setPaused(false);
    reclaimed = false;
    reclaimedTrack = null;
    heldStream = null;
    if (videoRelay != null) {
      videoRelay.endPicture();
    }
    shownPosition.clear();
    syncMetadata();
  }

  /** Resumes playback; see {@link #resumeBy}. */
  public void resume(boolean respectQueue) {
    resume(respectQueue, null);
  }

  /** @return whether it resumed; {@code false} when an add-on refused */
  public boolean resume(boolean respectQueue, @Nullable UUID asker) {
    return resumeBy(respectQueue, Start.by(StartCause.PLAYER, asker));
  }

  /**
   * Resumes: a held stream starts again; a live stream resumed by a player reconnects at its
   * live edge; and with nothing playing, a player's resume starts the queue.
   */
  public boolean resumeBy(boolean respectQueue, Start how) {
    transitions.lock();
    try {
      AudioTrack held = heldStream;
      AudioTrack current = player.getPlayingTrack();
      if (!admitUnheard(held != null ? held : current, how)) {
        return false;
      }
      takeHeldStream();
      player.setPaused(false);
      if (held != null) {
        leaving(current);
        report.carry(held);
        player.startTrack(held, false);
      } else if (respectQueue && current != null && current.getInfo().isStream) {
        leaving(current);
        AudioTrack edge = current.makeClone();
        report.carry(edge);
        player.startTrack(edge, false);
      } else if (respectQueue && current == null && !queue.isEmpty()) {
        advance(how, queue.save(), null, null);
      }
    } finally {
      transitions.unlock();
    }
    syncMetadata();
    return true;
  }

  /**
   * Lifts the pause, unless an add-on refuses a track not yet heard. Returns whether it was
   * lifted.
   */
  public boolean unpause(@Nullable UUID asker) {
    return unpauseBy(Start.by(StartCause.PLAYER, asker));
  }

  /** {@link #unpause}, for a given {@link Start}. */
  public boolean unpauseBy(Start how) {
    transitions.lock();
    try {
      if (!admitUnheard(player.getPlayingTrack(), how)) {
        return false;
      }
      player.setPaused(false);
      return true;
    } finally {
      transitions.unlock();
    }
  }

  /** Asks the add-ons only about a track not heard yet; no track and heard tracks pass. */
  private boolean admitUnheard(@Nullable AudioTrack track, Start how) {
    return track == null || report.heard(track)
        || admit(track, new Start(how.cause(), how.asker(), report.addedBy(track)));
  }

  /** Asks the add-ons whether a track may start; a refusal is logged and reported. */
  private boolean admit(AudioTrack track, Start start) {
    PlayerText refused = events.refusal(track, start);
    if (refused == null) {
      report.starting(track, start);
      return true;
    }
    LOGGER.info("Receiver at {} did not start a track: an add-on refused it ({})", pos, start.cause());
    events.refused(this, start, refused);
    return false;
  }

  /** Who added {@code track}, if known. */
  @Nullable
  public UUID addedBy(@Nullable AudioTrack track) {
    return report.addedBy(track);
  }

  public List<QueueEntry> getQueue() {
    List<QueueEntry> out = new ArrayList<>();
    for (TrackQueue.Entry e : queue.snapshot()) {
      out.add(new QueueEntry(e));
    }
    return out;
  }

  // ----- AudioEventAdapter callbacks ------------------------------------

  @Override
  public void onTrackEnd(AudioPlayer player, AudioTrack track, AudioTrackEndReason endReason) {
    if (!isActiveSession()) {
      return;
    }
    LOGGER.info("Receiver at {} track ended: reason={} mayStartNext={} loop={} failed={} queue={} position={} paused={}",
        pos, endReason, endReason.mayStartNext, loopMode, currentTrackFailed, queue.size(),
        track == null ? -1 : track.getPosition(), player.isPaused());
    legEnded(track);
    if (videoRelay != null) {
      videoRelay.detach(track, endReason == AudioTrackEndReason.CLEANUP);
    }
    leaveStation();
    if (track instanceof LiveInputTrack share) {
      onShareEnded(share, endReason);
      return;
    }

    // A player reclaimed while idle keeps its track for revival.
    if (endReason == AudioTrackEndReason.CLEANUP) {
      reclaimed = true;
      persistSnapshot(track);
      return;
    }
    if (!endReason.mayStartNext) {
      report.ended(track,
          endReason == AudioTrackEndReason.REPLACED ? EndReason.REPLACED : EndReason.STOPPED);
      syncMetadata();
      persistToReceiver();
      return;
    }

    if (!transitions.tryLock()) {
      // A change holds the lock; the end is handled on the server thread once it is done.
      ended = track;
      onServerThread(() -> afterEndLate(track, endReason));
      return;
    }
    try {
      afterEnd(track, endReason);
    } finally {
      transitions.unlock();
    }
  }

  /**
   * Handles a track end deferred by {@link #onTrackEnd}, unless a change made since has
   * already dealt with it.
   */
  private void afterEndLate(AudioTrack track, AudioTrackEndReason endReason) {
    transitions.lock();
    try {
      if (!isActiveSession() || ended != track) {
        return;
      }
      ended = null;
      // A change already moved on from this track.
      if (lastLeft == track) {
        report.ended(track, EndReason.FINISHED);
        return;
      }
      if (player.getPlayingTrack() == null) {
        afterEnd(track, endReason);
        return;
      }
      // Something else is playing now, so only the queue loop is served.
      UUID addedBy = report.addedBy(track);
      report.ended(track, EndReason.FINISHED);
      requeueCurrent(track, addedBy, QueueLoopPolicy.Transition.FINISHED);
    } finally {
      transitions.unlock();
    }
    syncMetadata();
    persistToReceiver();
  }

  /**
   * Decides what follows a track's end: a run of failures pauses the receiver, a live stream
   * redials, otherwise the track repeats or the queue moves on. Called under
   * {@link #transitions}.
   */
  private void afterEnd(AudioTrack track, AudioTrackEndReason endReason) {
    long playedTime = track == null ? 0 : Math.max(0, track.getPosition());
    if (track != null && track == windowReachedBy) {
      playedTime = Math.max(playedTime, SILENT_FAILURE_MILLIS);
    }
    // A track that finished before it had played counts as a failure.
    boolean live = track != null && track.getInfo().isStream;
    boolean endedEarly = endReason == AudioTrackEndReason.FINISHED && track != null
        && playedTime < SILENT_FAILURE_MILLIS && (live || track.getDuration() > SILENT_FAILURE_MILLIS);
    boolean failedBeforeAudio = endedEarly || endReason == AudioTrackEndReason.LOAD_FAILED;
    // A failure already recorded by an exception or a stall is not counted again.
    if (failedBeforeAudio && !currentTrackFailed) {
      recordFailure(sourceOf(track),
          endedEarly ? "Tracks are ending immediately without playing."
                     : "A track failed before it played.");
    } else if (endReason == AudioTrackEndReason.FINISHED && !currentTrackFailed) {
      breakers.recordSuccess(sourceOf(track));
    }
    boolean failed = currentTrackFailed || failedBeforeAudio;
    if (playedTime >= SILENT_FAILURE_MILLIS) {
      failedInARow.set(0);
    } else if (failed && failedInARow.incrementAndGet() >= REFUSALS_BEFORE_STOP) {
      currentTrackFailed = false;
      report.ended(track, EndReason.FAILED);
      stopAfterFailedRun();
      persistToReceiver();
      return;
    }

    if (track != null && StreamRedial.shouldRedial(live, playedTime, SILENT_FAILURE_MILLIS)) {
      currentTrackFailed = false;
      AudioTrack again = track.makeClone();
      report.carry(again);
      if (player.isPaused()) {
        // Held until the receiver resumes.
        heldStream = again;
        persistSnapshot(track);
        LOGGER.info("Receiver at {} holding live stream for resume after {} ms (reason={})", pos, playedTime, endReason);
      } else {
        LOGGER.info("Receiver at {} reconnecting live stream after {} ms of playback (reason={})", pos, playedTime, endReason);
        player.startTrack(again, false);
        player.setPaused(false);
      }
      syncMetadata();
      persistToReceiver();
      return;
    }

    currentTrackFailed = false;
    UUID addedBy = report.addedBy(track);
    report.ended(track, failed ? EndReason.FAILED : EndReason.FINISHED);
    AudioTrack again = loopMode == 1 && !failed ? track.makeClone() : null;
    if (again != null && admit(again, new Start(StartCause.NEXT, null, addedBy))) {
      player.startTrack(again, false);
    } else if (loopMode == 1) {
      if (failed && level != null) {
        AudioManager.get().notifyReceiver(pos, level, this,
            PlayerText.of("chat.soundstage.track.skipping_repeat"),
            ReceiverNoticeS2CPacket.Severity.WARNING);
      }
      advance(Start.NEXT, null, null, null);
      syncMetadata();
    } else {
      if (failed && level != null) {
        AudioManager.get().notifyReceiver(pos, level, this,
            PlayerText.of("chat.soundstage.track.skipped"),
            ReceiverNoticeS2CPacket.Severity.WARNING);
      }
      requeueCurrent(track, addedBy, failed ? QueueLoopPolicy.Transition.FAILED : QueueLoopPolicy.Transition.FINISHED);
      advance(Start.NEXT, null, null, null);
      syncMetadata();
    }
    persistToReceiver();
  }

  /**
   * Handles the end of a live share's track: its session ends unless the share still plays
   * here or is held by a tune-in, and the queue moves on when it may.
   */
  private void onShareEnded(LiveInputTrack share, AudioTrackEndReason endReason) {
    currentTrackFailed = false;
    report.ended(share,
        endReason == AudioTrackEndReason.FINISHED ? EndReason.FINISHED
            : endReason == AudioTrackEndReason.REPLACED ? EndReason.REPLACED : EndReason.STOPPED);
    if (endReason == AudioTrackEndReason.CLEANUP) {
      share.session().end(LiveEnd.PAUSED);
    } else if ((!(player.getPlayingTrack() instanceof LiveInputTrack now) || now.session() != share.session())
        && !held(share)) {
      share.session().end(LiveEnd.RECEIVER_MOVED_ON);
    }
    if (endReason.mayStartNext) {
      if (transitions.tryLock()) {
        try {
          advance(Start.NEXT, null, null, null);
        } finally {
          transitions.unlock();
        }
      } else {
        // A change holds the lock; the queue moves on from the server thread once it is done.
        ended = share;
        onServerThread(() -> shareEndLate(share));
      }
    }
    syncMetadata();
    persistToReceiver();
  }

  /** Moves the queue on after a share's deferred end, unless a change since dealt with it. */
  private void shareEndLate(LiveInputTrack share) {
    transitions.lock();
    try {
      if (!isActiveSession() || ended != share) {
        return;
      }
      ended = null;
      if (lastLeft != share && player.getPlayingTrack() == null) {
        advance(Start.NEXT, null, null, null);
      }
    } finally {
      transitions.unlock();
    }
    syncMetadata();
    persistToReceiver();
  }

  /** Whether the tune-in in force interrupted this share's session. */
  private boolean held(LiveInputTrack share) {
    Leg on = leg;
    return on != null && on.interrupted() instanceof LiveInputTrack kept
        && kept.session() == share.session();
  }

  /**
   * Records why a track failed. For the playing track, its end then counts it as failed;
   * live shares are not counted.
   */
  @Override
  public void onTrackException(AudioPlayer player, AudioTrack track, FriendlyException exception) {
    if (!isActiveSession()) {
      return;
    }
    String detail = exception.getMessage() == null ? "unknown error" : exception.getMessage();
    if (track != player.getPlayingTrack()) {
      lastFailureSource = sourceOf(track);
      lastFailureDetail = "Playback failed: " + detail;
      return;
    }
    if (track instanceof LiveInputTrack) {
      return;
    }
    currentTrackFailed = true;
    recordFailure(sourceOf(track), "Playback failed: " + detail);
    syncMetadata();
  }

  /** A track stopped responding; its end then counts it as failed. */
  @Override
  public void onTrackStuck(AudioPlayer player, AudioTrack track, long thresholdMs) {
    if (!isActiveSession() || track instanceof LiveInputTrack) {
      return;
    }
    currentTrackFailed = true;
    recordFailure(sourceOf(track), "A track stopped responding and was skipped.");
    syncMetadata();
  }

  /** The source key for a URL. */
  private static String sourceKeyFor(String url) {
    return SourceKey.forUrl(url);
  }

  /** A FAULT trips the source's breaker at once; other load failures count towards it. */
  public void onLoadFailed(String url, FriendlyException exception) {
    String detail = exception.getMessage() == null ? "unknown error" : exception.getMessage();
    String source = sourceKeyFor(url);
    if (exception.severity == FriendlyException.Severity.FAULT) {
      trip(source, "Loading failed: " + detail);
    } else {
      recordFailure(source, "Loading failed: " + detail);
    }
  }

  /** Records a successful load for the URL's source. */
  public void onLoadSucceeded(String url) {
    breakers.recordSuccess(SourceKey.forUrl(url));
  }

  private void recordFailure(String source, String detail) {
    lastFailureSource = source;
    lastFailureDetail = detail;
    if (breakers.recordFailure(source, detail, false, System.currentTimeMillis())) {
      onTripped(source, detail);
    }
  }

  private void trip(String source, String detail) {
    lastFailureSource = source;
    lastFailureDetail = detail;
    breakers.recordFailure(source, detail, true, System.currentTimeMillis());
    onTripped(source, detail);
  }

  private void onTripped(String source, String detail) {
    LOGGER.warn("Receiver at {} suspended automatic {} loads after failures: {}", pos, source, detail);
  }

  /** Pauses after a run of failed tracks and tells nearby players why. */
  private void stopAfterFailedRun() {
    failedInARow.set(0);
    player.setPaused(true);
    String detail = lastFailureDetail;
    LOGGER.warn("Receiver at {} stopped after {} tracks in a row failed to play; the last: {}",
        pos, REFUSALS_BEFORE_STOP, detail);
    if (level != null) {
      AudioManager.get().notifyReceiver(pos, level, this,
          PlayerText.of("chat.soundstage.track.stopped", REFUSALS_BEFORE_STOP,
              ReceiverNotices.reason(LoadFailureMessage.forPlayer(lastFailureSource, detail))),
          ReceiverNoticeS2CPacket.Severity.REFUSED);
    }
    syncMetadata(); // so the controls show the pause
  }

  /** Whether automatic loads from this source are suspended. */
  public boolean isLoadingSuspended(String source) {
    return breakers.isSuspended(source, System.currentTimeMillis());
  }

  /** Whether automatic loads from this URL's source are suspended. */
  public boolean isLoadingSuspendedForUrl(String url) {
    return isLoadingSuspended(sourceKeyFor(url));
  }

  /** Resets every breaker and the count of failed tracks in a row. */
  public void clearSuspension() {
    breakers.clearAll();
    failedInARow.set(0);
  }

  public int queueSize() {
    return queue.size();
  }

  @Override
  public void onTrackStart(AudioPlayer player, AudioTrack track) {
    takenOver = takesOver(track);
    if (!isActiveSession()) {
      return;
    }
    report.started(track, player.isPaused());
    if (track instanceof VideoCapableTrack video) {
      video.setSoundChoices(soundChoices);
    }
    if (videoRelay != null) {
      videoRelay.attach(track, artworkFor(track));
    }
    followStation(track);
    // Marks the track as having played once it passes the silent-failure window.
    track.addMarker(new TrackMarker(SILENT_FAILURE_MILLIS, state -> {
      if (state == TrackMarkerHandler.MarkerState.REACHED
          || state == TrackMarkerHandler.MarkerState.BYPASSED
          || state == TrackMarkerHandler.MarkerState.LATE) {
        windowReachedBy = track;
      }
    }));
    reclaimed = false;
    reclaimedTrack = null;
    heldStream = null;
    currentTrackFailed = false;
    LOGGER.info("Receiver at {} track started: {} (seekable={}, pendingSeek={})",
        pos, track.getInfo().title, track.isSeekable(), pendingSeek);
    shownPosition.seek(pendingSeek >= 0 && track.isSeekable() ? pendingSeek : track.getPosition());
    // A pending seek applies to this track, once.
    if (pendingSeek >= 0) {
      if (track.isSeekable()) {
        track.setPosition(pendingSeek);
      }
      pendingSeek = -1;
    }
    syncMetadata();
    persistToReceiver();
    announceIfChanged(track);
    jumps.playable();
  }

  @Override
  public void onPlayerPause(AudioPlayer player) {
    if (isActiveSession()) {
      report.pausedNow();
    }
  }

  @Override
  public void onPlayerResume(AudioPlayer player) {
    if (isActiveSession()) {
      report.resumedNow();
    }
    jumps.playable();
  }

  // ----- now playing announcements --------------------------------

  /**
   * Announces a new track to nearby players, once per identifier. Paused and station tracks
   * are not announced here.
   */
  private void announceIfChanged(AudioTrack track) {
    if (track == null || player.isPaused() || track == stationTrack) {
      return;
    }
    String identifier = track.getIdentifier();
    if (identifier == null || identifier.equals(lastAnnouncedIdentifier)) {
      return;
    }
    lastAnnouncedIdentifier = identifier;
    broadcastNowPlaying(track);
  }

  private void broadcastNowPlaying(AudioTrack track) {
    if (level == null || track == null) {
      return;
    }
    AudioTrackInfo info = track.getInfo();
    NowPlayingS2CPacket packet = new NowPlayingS2CPacket(
        pos, TrackText.title(info), TrackText.artist(info), artworkFor(track));
    AudioManager.get().broadcastToNearby(pos, level, this,
        player -> Network.sendToPlayer(player, packet));
  }

  /**
   * A track's artwork: a thumbnail derived for YouTube tracks, else the track's own artwork
   * URL, else empty.
   */
  public static String artworkFor(AudioTrack track) {
    AudioTrackInfo info = track.getInfo();
    if (track.getSourceManager() instanceof YoutubeAudioSourceManager) {
      String derived = YoutubeThumbnail.forTrack(info.identifier, info.uri);
      if (!derived.isEmpty()) {
        return derived;
      }
    }
    return info.artworkUrl == null ? "" : info.artworkUrl;
  }

  /** Takes the live stream held for resume, if any. */
  public AudioTrack takeHeldStream() {
    AudioTrack held = heldStream;
    heldStream = null;
    return held;
  }

  /** Marks the scheduler as torn down and releases its station feed and tune-in. */
  public void beginTeardown() {
    report.ended(report.current(), EndReason.UNLOADED);
    tearingDown = true;
    leaveStation();
    Leg was = leg;
    leg = null;
    if (was != null) {
      was.left().accept(LiveEnd.RECEIVER_GONE);
    }
  }

  private volatile boolean tearingDown = false;
  /** A live stream redialled while paused, held until the receiver resumes. */
  private volatile AudioTrack heldStream;
  /** Whether the player was reclaimed while idle. */
  private volatile boolean reclaimed = false;
  /** What was playing when the player was reclaimed, shown until something plays. */
  private volatile ReclaimedTrack reclaimedTrack = null;

  /** Whether this scheduler still plays for its receiver. */
  private boolean isActiveSession() {
    return !tearingDown && home.registered(this);
  }

  /** Saves a reclaimed track and its position to the receiver's block entity for revival. */
  private void persistSnapshot(AudioTrack track) {
    if (track == null) {
      LOGGER.warn("Receiver at {} was reclaimed with no track to save", pos);
      return;
    }
    String encoded = encoder.apply(track);
    long trackPosition = track.getPosition();
    reclaimedTrack = new ReclaimedTrack(TrackText.title(track.getInfo()),
        TrackText.artist(track.getInfo()), artworkFor(track), trackPosition,
        TrackDuration.reported(track.getDuration()));
    home.onServerThread(() -> {
      if (!isActiveSession() || !home.current(this)) {
        return;
      }
      IAudioReceiver blockEntity = ReceiverDirectory.receiver(level, pos);
      if (blockEntity != null) {
        blockEntity.setCurrentTrackData(encoded);
        blockEntity.setCurrentTrackPosition(trackPosition);
        LOGGER.info("Receiver at {} reclaimed while idle; snapshotted at {}ms for revival.", pos, trackPosition);
      } else {
        LOGGER.warn("Receiver at {} was reclaimed but its block entity is gone; nothing saved.", pos);
      }
    });
  }

  public boolean isReclaimed() {
    return reclaimed;
  }

  private void onServerThread(Runnable task) {
    home.onServerThread(task);
  }

  /** Saves playback state to the block entity on the server thread. */
  public void persistToReceiver() {
    onServerThread(this::persistNow);
  }

  /** Saves playback state now, on the calling thread. */
  public void persistNowSync() {
    persistNow();
  }

  /** Writes the current track, queue and modes to the block entity. */
  void persistNow() {
    if (!isActiveSession() || !home.current(this)) {
      return;
    }
    IAudioReceiver blockEntity = ReceiverDirectory.receiver(level, pos);
    if (blockEntity != null) {
      AudioTrack current = player.getPlayingTrack();
      if (current instanceof LiveInputTrack) {
        // A live share is not saved.
        blockEntity.setCurrentTrackData("");
        blockEntity.setCurrentTrackPosition(0L);
      } else if (current != null) {
        blockEntity.setCurrentTrackData(encoder.apply(current));
        blockEntity.setCurrentTrackPosition(current.getPosition());
      } else if (!reclaimed && heldStream == null) {
        // A reclaimed or held track keeps its saved snapshot.
        blockEntity.setCurrentTrackData("");
        blockEntity.setCurrentTrackPosition(0);
      }
      List<String> dataList = new ArrayList<>();
      for (QueueEntry entry : getQueue()) {
        if (!entry.encoded().isEmpty()) {
          dataList.add(entry.encoded());
        }
      }
      blockEntity.setQueueData(dataList);
      blockEntity.setQueueResumes(queue.resumesFirst());
      blockEntity.setLoopMode(loopMode);
      blockEntity.setShuffle(shuffle);
      blockEntity.setPlaying(isActivelyPlaying());
    }
  }

  public boolean isActivelyPlaying() {
    return player.getPlayingTrack() != null && !player.isPaused();
  }

  /** Tells viewers of this receiver that its view changed. */
  public void syncMetadata() {
    home.onServerThread(() -> ReceiverViews.changed(level, pos));
  }

  /**
   * What the receiver view shows as playing, or {@code null} when this scheduler no longer
   * serves the receiver.
   */
  @Nullable
  ReceiverView.Track viewTrack() {
    if (!isActiveSession() || !home.current(this)) {
      return null;
    }
    AudioTrack track = player.getPlayingTrack();
    StationNowPlaying station = stationNow;
    AudioChoice.Offer audio = audioOffer(track);
    int seeks = shownPosition.seeks();
    if (track != null && station != null && track == stationTrack) {
      // A station's song and its position come from the station's feed.
      long duration = station.durationMillis();
      long position = Math.min(duration > 0 ? duration : Long.MAX_VALUE,
          station.elapsedMillis() + System.currentTimeMillis() - stationAt);
      return new ReceiverView.Track(station.title(), station.artist(),
          stationArt(station), playState(), position, duration, seeks, audio);
    }
    if (track != null) {
      return new ReceiverView.Track(TrackText.title(track.getInfo()),
          TrackText.artist(track.getInfo()), artworkFor(track), playState(),
          reportedPosition(track), TrackDuration.reported(track.getDuration()), seeks, audio);
    }
    ReclaimedTrack held = reclaimedTrack;
    if (held == null) {
      return new ReceiverView.Track("", "", "", playState(), 0, 0, seeks, audio);
    }
    return new ReceiverView.Track(held.title(), held.artist(), held.thumbnail(),
        playState(), held.position(), held.duration(), seeks, audio);
  }

  long queueRevision() {
    return queue.revision();
  }

  /** The queue as rows for the receiver view. */
  List<ReceiverView.QueueRow> viewQueue() {
    List<ReceiverView.QueueRow> rows = new ArrayList<>();
    for (TrackQueue.Entry entry : queue.snapshot()) {
      AudioTrackInfo info = entry.track().getInfo();
      rows.add(new ReceiverView.QueueRow(entry.id(), TrackText.title(info),
          TrackText.artist(info), TrackDuration.reported(entry.track().getDuration())));
    }
    return rows;
  }

  @Generated
  public AudioPlayer getPlayer() {
    return player;
  }

  /** A queue entry as seen outside the scheduler. */
  public static final class QueueEntry {
    private final TrackQueue.Entry delegate;
    QueueEntry(TrackQueue.Entry delegate) { this.delegate = delegate; }

    public long id() { return delegate.id(); }

    public AudioTrack track() { return delegate.track(); }

    public String encoded() { return delegate.encoded(); }
    public UUID addedBy() {
      return delegate.addedBy();
    }
  }

  /** A tune-in: its track, what it interrupted, and who to tell when it leaves. */
  record Leg(AudioTrack track, @Nullable AudioTrack interrupted, Consumer<LiveEnd> left) {}

  /** What owns this scheduler. */
  interface Home {
    /** Whether the scheduler is still registered. */
    boolean registered(TrackScheduler scheduler);

    /** Whether the scheduler is the current one for its receiver. */
    boolean current(TrackScheduler scheduler);

    /** Runs a task on the server thread. */
    void onServerThread(Runnable task);
  }

  /** What was playing when the player was reclaimed. */
  private record ReclaimedTrack(String title, String artist, String thumbnail, long position, long duration) {}
}
