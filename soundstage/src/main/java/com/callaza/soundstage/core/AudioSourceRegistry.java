/*
 * Builds the player manager with a fixed source order. Every shared source is wrapped in a gate
 * that consults the settings on each open, so toggles take effect without a rebuild. YouTube is
 * the only source rebuilt at runtime: create records the client list it was built from in the
 * Result, and refreshYoutube compares the current settings against that list. On a change,
 * refreshYoutube swaps a freshly built source into the same gate and shuts the old one down. Web
 * links must pass both the enable gate and the URL policy, and redirect hops are held to the same
 * rules. Client names from settings are resolved reflectively inside the youtube-source clients
 * package.
 */
package com.callaza.soundstage.core;

import com.callaza.soundstage.core.hive365.FeaturedStations;
import com.callaza.soundstage.core.video.ScreenedTransport;
import com.sedmelluq.discord.lavaplayer.format.Pcm16AudioDataFormat;
import com.sedmelluq.discord.lavaplayer.player.AudioPlayerManager;
import com.sedmelluq.discord.lavaplayer.source.AudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.twitch.TwitchStreamAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.source.vimeo.VimeoAudioSourceManager;
import com.sedmelluq.discord.lavaplayer.tools.FriendlyException;
import com.sedmelluq.discord.lavaplayer.tools.io.HttpConfigurable;

import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.clients.IosWithThumbnail;
import dev.lavalink.youtube.clients.Tv;
import dev.lavalink.youtube.clients.Web;
import dev.lavalink.youtube.clients.skeleton.Client;

import java.lang.reflect.Modifier;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the shared {@link AudioPlayerManager}: the caller's own sources first, then the gated
 * YouTube, SoundCloud, Bandcamp, Vimeo, Twitch and HTTP sources.
 */
public final class AudioSourceRegistry {

  private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

  /** The package the {@code youtube-source} client classes live in; built from the class itself. */
  private static final String CLIENT_PACKAGE =
      Tv.class.getPackageName() + '.';
  /** The package prefix clients may be configured under in settings. */
  private static final String CONFIG_CLIENT_PACKAGE =
      String.join(".", "dev", "lavalink", "youtube", "clients") + '.';

  private AudioSourceRegistry() {
  }

  /** The manager plus the handles needed when settings change. */
  public static final class Result {
    private final AudioPlayerManager playerManager;
    /**
     * The manager keeps pointing at this one gate, so refreshYoutube swaps the delegate inside it
     * without re-registering anything.
     */
    private final GatedSourceManager<YoutubeAudioSourceManager> youtubeGate;
    /**
     * The list the current YouTube source was built from. It is volatile so the next comparison
     * sees a write made by refreshYoutube on another thread.
     */
    private volatile List<String> youtubeClients;

    Result(AudioPlayerManager playerManager, GatedSourceManager<YoutubeAudioSourceManager> youtubeGate,
           List<String> youtubeClients) {
      this.playerManager = playerManager;
      this.youtubeGate = youtubeGate;
      this.youtubeClients = youtubeClients;
    }

    public AudioPlayerManager playerManager() {
      return playerManager;
    }

    /** The current YouTube source behind the gate. */
    public YoutubeAudioSourceManager youtubeSource() {
      return youtubeGate.delegate();
    }
  }

  /** Builds the YouTube source for a given client list. */
  @FunctionalInterface
  public interface YoutubeSourceFactory {
    YoutubeAudioSourceManager create(boolean allowSearch, Client[] clients);
  }

  /** Builds an HTTP playback source for a given reach policy. */
  @FunctionalInterface
  public interface HttpSourceFactory {
    ScreenedHttpSource create(boolean admitPrivate, ScreenedTransport.Reach reach,
                              AudioSourceSettings settings);
  }

  /** Rebuilds the YouTube source when the chosen client list changes at runtime. */
  public static void refreshYoutube(Result result, AudioSourceSettings settings,
                                    YoutubeSourceFactory factory) {
    // Resolved names are compared, not built clients. A null or empty setting compares equal to
    // the default list, so switching between those triggers no rebuild.
    List<String> wanted = requestedClients(settings);
    if (wanted.equals(result.youtubeClients)) {
      return;
    }
    // The old source is captured first and shut down last, after the new one is in the gate and
    // the list is recorded, so the gate never hands out a source that is already shut down.
    YoutubeAudioSourceManager old = result.youtubeGate.delegate();
    result.youtubeGate.replace(buildYoutube(settings, factory));
    result.youtubeClients = wanted;
    old.shutdown();
  }

  /**
   * Whether the YouTube source may open {@code address} now: only when YouTube is enabled, and
   * {@code ytsearch:} only with search on.
   */
  public static boolean youtubeOpens(AudioSourceSettings settings, String address) {
    // Example: with YouTube enabled and search off, a ytsearch: address gives false while a plain
    // video link gives true.
    return settings.enableYoutube()
        && (settings.allowYoutubeSearch() || !SourceKey.isYoutubeSearch(address));
  }

  /**
   * Whether the HTTP sources may open {@code address}: plain web links when {@code enableHttp} is
   * on, or a featured Hive365 station regardless of it. URL policy is not part of this check.
   */
  public static boolean webLinkOpens(AudioSourceSettings settings, String address) {
    // Featured stations bypass enableHttp. A null address skips the station lookup, so it passes
    // only when enableHttp is on.
    return settings.enableHttp()
        || (address != null && FeaturedStations.playing(address, address) != null);
  }

  /**
   * The web-link gate plus URL policy: false when the HTTP sources don't open the address, true
   * when it may play, and a {@link FriendlyException} when policy rejects an address the gate
   * would otherwise admit.
   */
  static boolean webLink(AudioSourceSettings settings, String address) {
    if (!webLinkOpens(settings, address)) {
      return false;
    }
    // A null address that got through the gate (enableHttp on) skips the policy check and is
    // admitted.
    if (address != null && !settings.urlAllowed(address)) {
      throw new FriendlyException("That URL is not permitted on this server.",
          FriendlyException.Severity.COMMON, null);
    }
    return true;
  }

  /** Whether a redirect hop passes the same web-link gate and URL policy. */
  static boolean hopAllowed(AudioSourceSettings settings, URI hop) {
    // Unlike webLink, a policy refusal here yields false rather than an exception, so a disallowed
    // hop simply fails the check.
    String address = hop.toString();
    return webLinkOpens(settings, address) && settings.urlAllowed(address);
  }

  /** Wraps a source so it only opens links while {@code enabled} holds. */
  public static <T extends AudioSourceManager> AudioSourceManager gated(T source, BooleanSupplier enabled) {
    return new GatedSourceManager<>(source, enabled);
  }

  /** The client list settings ask for, or the built-in default when none is chosen. */
  private static List<String> requestedClients(AudioSourceSettings settings) {
    List<String> requested = settings.youtubeClients();
    // List.copyOf gives an unmodifiable list, so the list stored in Result cannot change between
    // comparisons.
    return (requested == null || requested.isEmpty()) ? AudioSourceSettings.DEFAULT_YOUTUBE_CLIENTS : List.copyOf(requested);
  }

  /**
   * Creates the manager and registers the shared sources in a fixed order.
   *
   * @param first sources registered ahead of all others
   * @param youtubeFactory builds the YouTube source
   * @param twitchFactory creates a fresh Twitch source
   * @param httpFactory builds the HTTP playback sources
   */
  public static Result create(AudioSourceSettings settings, List<? extends AudioSourceManager> first,
                              YoutubeSourceFactory youtubeFactory,
                              Supplier<? extends TwitchStreamAudioSourceManager> twitchFactory,
                              HttpSourceFactory httpFactory) {
    // Resampling quality is handed over as a method reference to the settings, not as a fixed
    // value.
    AudioPlayerManager manager = new SeekToEndPlayerManager(settings::resamplingQuality);
    // These are registered first so they get the first try at every address, ahead of all the
    // shared sources.
    for (AudioSourceManager source : first) {
      manager.registerSourceManager(source);
    }
    // 48 kHz stereo, 960-sample (20 ms) frames.
    manager.getConfiguration().setOutputFormat(new Pcm16AudioDataFormat(2, 48_000, 960, true));

    // The predicate rereads the settings on every open, and the gate object itself is what
    // refreshYoutube later updates in place.
    GatedSourceManager<YoutubeAudioSourceManager> youtube = new GatedSourceManager<>(buildYoutube(settings, youtubeFactory),
        address -> youtubeOpens(settings, address));
    manager.registerSourceManager(youtube);
    // Each third-party source first has its connections screened by publicOnly. Its enable flag is
    // read through a method reference, so a toggle applies on the next open.
    manager.registerSourceManager(gated(publicOnly(SoundCloudSource.create()), settings::enableSoundCloud));
    manager.registerSourceManager(gated(publicOnly(new BandcampHostSource()), settings::enableBandcamp));
    manager.registerSourceManager(gated(publicOnly(new VimeoAudioSourceManager()), settings::enableVimeo));
    manager.registerSourceManager(gated(publicOnly(twitchFactory.get()), settings::enableTwitch));
    // Two HTTP sources: one whose reach follows the private-network setting, one public-only.
    manager.registerSourceManager(new GatedSourceManager<>(httpFactory.create(true,
            ScreenedTransport.Reach.admitted(settings::allowPrivateNetworkHosts), settings),
        address -> webLink(settings, address)));
    // The public-only source comes after the private-capable one and uses the same webLink gate,
    // so URL policy applies whichever of the two answers.
    manager.registerSourceManager(new GatedSourceManager<>(httpFactory.create(false,
            ScreenedTransport.Reach.publicOnly(), settings),
        address -> webLink(settings, address)));
    // The list is read again from the settings here, so the stored value is in the same form that
    // refreshYoutube compares against.
    return new Result(manager, youtube, requestedClients(settings));
  }

  private static YoutubeAudioSourceManager buildYoutube(AudioSourceSettings settings,
                                                        YoutubeSourceFactory factory) {
    // A null token is treated as empty, and an empty token means no OAuth2 setup.
    String refreshToken = Objects.requireNonNullElse(settings.oauthRefreshToken(), "");
    // resolveClients returns a new mutable ArrayList, which is what allows the Tv fallback below
    // to be appended.
    List<Client> clients = resolveClients(requestedClients(settings));
    // Without any Tv client in the list, append a signed-in one that is used only when a refresh
    // token is set.
    if (clients.stream().noneMatch(Tv.class::isInstance)) {
      // The supplier rereads the token on each call, rather than using the value captured above.
      clients.add(new SignedInTv(() -> !Objects.requireNonNullElse(settings.oauthRefreshToken(), "").isEmpty()));
    }
    // Search is always enabled on the source itself; youtubeOpens is what refuses ytsearch:
    // addresses when search is off.
    YoutubeAudioSourceManager youtube = factory.create(true, clients.toArray(new Client[0]));
    youtube.setCipherManager(SandboxedCipherManager.wrap(youtube.getCipherManager()));
    if (!refreshToken.isEmpty()) {
      youtube.useOauth2(refreshToken, true);
    }
    // Installed only when both halves are set.
    String poToken = Objects.requireNonNullElse(settings.poToken(), "");
    String visitorData = Objects.requireNonNullElse(settings.visitorData(), "");
    if (!poToken.isEmpty() && !visitorData.isEmpty()) {
      // This is a static call on Web, so the pair is not tied to this particular source instance.
      Web.setPoTokenAndVisitorData(poToken, visitorData);
    }
    // The YouTube HTTP client gets the same screened connections that publicOnly gives the other
    // sources, using a resolver named after this source.
    youtube.getHttpInterfaceManager()
        .configureBuilder(builder -> ScreenedConnections.install(builder,
            ScreenedDnsResolver.platform(youtube.getSourceName())));
    return youtube;
  }

  /** Routes {@code source}'s HTTP connections through the screened public-only transport. */
  static <T extends AudioSourceManager & HttpConfigurable> T publicOnly(T source) {
    // The builder is configured on the source itself and the same instance is returned, so the
    // call can wrap a constructor inline.
    source.configureBuilder(builder -> ScreenedConnections.install(builder,
        ScreenedDnsResolver.platform(source.getSourceName())));
    return source;
  }

  /**
   * Resolves client names to instances by class name. A name that isn't a youtube-source client is
   * logged and skipped. {@code IosWithThumbnail} is replaced by {@link CompatibleIosWithThumbnail}.
   */
  static List<Client> resolveClients(List<String> names) {
    List<Client> clients = new ArrayList<>();
    for (String name : names) {
      // Names may be given fully qualified under the configuration package.
      String simple = name.startsWith(CONFIG_CLIENT_PACKAGE)
          ? name.substring(CONFIG_CLIENT_PACKAGE.length())
          : name;
      // Only a plain identifier may follow the package prefix, which keeps the lookup inside the
      // client package; for example, "skeleton.Client" fails here because of its dot.
      if (!isSimpleName(simple)) {
        LOGGER.warn("Soundstage: '{}' is not the name of a youtube-source client — skipping.", name);
        continue;
      }
      try {
        // Passing false loads the class without running its static initializers, so a class that
        // gets rejected is never initialized.
        Class<?> type = Class.forName(CLIENT_PACKAGE + simple, false, Tv.class.getClassLoader());
        if (!Client.class.isAssignableFrom(type)) {
          LOGGER.warn("Soundstage: '{}' is not a youtube-source client — skipping.", name);
          continue;
        }
        // Example: "IosWithThumbnail" yields a CompatibleIosWithThumbnail, while "Tv" is built
        // through its no-argument constructor.
        Object instance = (type == IosWithThumbnail.class)
            ? new CompatibleIosWithThumbnail()
            : type.getDeclaredConstructor().newInstance();
        clients.add((Client) instance);
      } catch (ReflectiveOperationException | LinkageError e) {
        LOGGER.warn("Soundstage: YouTube client '{}' is not available in this youtube-source ({}) — skipping.",
            name, e.toString());
      }
    }
    return clients;
  }

  /**
   * Whether {@code name} names a non-abstract client class of the bundled youtube source, resolved
   * the same way as {@link #resolveClients} but without instantiating or logging.
   */
  public static boolean isClientName(String name) {
    if (name == null) {
      return false;
    }
    String simple = name.startsWith(CONFIG_CLIENT_PACKAGE)
        ? name.substring(CONFIG_CLIENT_PACKAGE.length())
        : name;
    if (!isSimpleName(simple)) {
      return false;
    }
    try {
      Class<?> type = Class.forName(CLIENT_PACKAGE + simple, false, Tv.class.getClassLoader());
      // Abstract classes are rejected because they cannot be instantiated. The class is only
      // loaded here, never initialized or constructed.
      return Client.class.isAssignableFrom(type) && !Modifier.isAbstract(type.getModifiers());
    } catch (ClassNotFoundException | LinkageError e) {
      return false;
    }
  }

  /**
   * True only for a non-empty Java identifier. For example, "Tv" passes, while "clients.Tv", ""
   * and "a b" all fail.
   */
  private static boolean isSimpleName(String name) {
    if (name.isEmpty() || !Character.isJavaIdentifierStart(name.charAt(0))) {
      return false;
    }
    for (int i = 1; i < name.length(); i++) {
      if (!Character.isJavaIdentifierPart(name.charAt(i))) {
        return false;
      }
    }
    return true;
  }
}
