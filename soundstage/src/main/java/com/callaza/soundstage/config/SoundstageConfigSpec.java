/*
 * Declares every Soundstage server setting once, at class initialization, and registers the built
 * spec under "soundstage". The instance methods then implement SoundstageSettings by reading the
 * live value of each declared setting. All declarations happen in the Values constructor, which
 * must run before builder.build(); retired keys are added after it. Most defaults come from an
 * instance that overrides no SoundstageSettings method, so a fresh file and an uninstalled
 * platform start from the same values. Every instance reads the same static VALUES, and link
 * filtering is handed to SoundstageConfig, which consults whichever settings are installed there.
 */
package com.callaza.soundstage.config;

import com.callaza.soundstage.core.AudioSourceRegistry;
import com.sedmelluq.discord.lavaplayer.player.AudioConfiguration;

import dev.calbevel.armalib.config.Configs;
import dev.calbevel.armalib.core.config.BooleanSetting;
import dev.calbevel.armalib.core.config.ConfigSpec;
import dev.calbevel.armalib.core.config.EnumSetting;
import dev.calbevel.armalib.core.config.IntSetting;
import dev.calbevel.armalib.core.config.Scope;
import dev.calbevel.armalib.core.config.Setting;
import dev.calbevel.armalib.core.config.StringListSetting;
import dev.calbevel.armalib.core.config.StringSetting;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Locale;

/** Declares and registers the Soundstage server settings (soundstage.aon). */
public final class SoundstageConfigSpec implements SoundstageSettings {

    /**
     * Set once in the static block; save() writes this spec.
     */
    public static final ConfigSpec SPEC;

    private static final Values VALUES;

    static {
        ConfigSpec.Builder builder = ConfigSpec.builder("soundstage", Scope.COMMON);
        // The constructor defines every setting on the builder, so it has to run before build().
        // The handles it fills are what the getters below read.
        VALUES = new Values(builder);
        builder.retire(Values.RETIRED);
        SPEC = Configs.register("soundstage", builder.build());
    }

    /**
     * Holds one handle per declared setting. The getters call get() on these handles, and
     * setOauthRefreshToken calls set() on one of them.
     */
    static final class Values {

        /**
         * Source of the default for each define call. It overrides nothing, so each default
         * matches what SoundstageConfig returns before anything is installed.
         */
        private static final SoundstageSettings DEFAULTS = new SoundstageSettings() {};

        /** Keys of settings that were removed; an operator's file may still carry them. */
        static final String[] RETIRED = {
            "video.imageDisplaySeconds", "video.downloadFfmpeg", "sources.enableLiveInput",
        };

        /**
         * Translation key prefixes. Example: mark(setting, "sources", "youtube_search", ...) gives
         * the group "gui.soundstage.server_settings.group.sources" and the title
         * "gui.soundstage.server_settings.youtube_search".
         */
        private static final String GROUP = "gui.soundstage.server_settings.group.";
        private static final String TITLE = "gui.soundstage.server_settings.";

        /** Puts a setting on the server settings screen, in a group, with a title. */
        private static void mark(Setting<?> setting, String group, String title, Setting.Applies applies) {
            // Every marked setting gets the same editable level. A setting never passed here gets
            // no group or title from this class.
            setting.editable(2).group(GROUP + group).title(TITLE + title).applies(applies);
        }

        final StringSetting oauthRefreshToken;
        final StringSetting poToken;
        final StringSetting visitorData;
        final BooleanSetting allowYoutubeSearch;
        final StringListSetting youtubeClients;
        final BooleanSetting enableYoutube;
        final BooleanSetting enableSoundCloud;
        final BooleanSetting enableBandcamp;
        final BooleanSetting enableVimeo;
        final BooleanSetting enableTwitch;
        final BooleanSetting enableHttp;
        final BooleanSetting allowPrivateNetworkHosts;
        final BooleanSetting enableMediaFolder;
        final EnumSetting<AudioConfiguration.ResamplingQuality> resamplingQuality;
        final IntSetting reachCap;
        final BooleanSetting enableVideo;
        final IntSetting maxVideoHeight;
        final IntSetting maxPlayerKbps;
        final IntSetting maxUploadKbps;
        final IntSetting maxPicturesEncoding;
        final StringListSetting softwareEncodersOff;
        final StringListSetting urlAllowPatterns;
        final StringListSetting urlDenyPatterns;
        final IntSetting maxPlaylistTracks;
        final IntSetting maxQueueSize;
        final IntSetting maxPlayingReceivers;
        final StringSetting hive365Key;
        final StringSetting voteServerName;

        Values(ConfigSpec.Builder builder) {
            // Help text key for each settings group.
            for (String group : new String[] {"sources", "sound", "video", "limits", "filters", "stations"}) {
                // Example: "sources" registers the help key
                // "gui.soundstage.server_settings.group.sources.help" for the group
                // "gui.soundstage.server_settings.group.sources", which is the same group string
                // mark builds.
                builder.groupHelp(GROUP + group, GROUP + group + ".help");
            }

            // General
            builder.push("general");
            {
                oauthRefreshToken = builder.define("oauthRefreshToken", DEFAULTS.oauthRefreshToken(),
                    "YouTube OAuth Refresh Token");
                // secret() is called on the handle right after define returns it. These three
                // handles, like hive365Key, are never passed to mark, so they get no group or
                // title.
                oauthRefreshToken.secret();
                poToken = builder.define("poToken", DEFAULTS.poToken(), "YouTube PO Token");
                poToken.secret();
                visitorData = builder.define("visitorData", DEFAULTS.visitorData(), "YouTube Visitor Data");
                visitorData.secret();
                allowYoutubeSearch = builder.define("allowYoutubeSearch",
                    DEFAULTS.allowYoutubeSearch(), "Allow YouTube Search");
                youtubeClients = builder.defineList("youtubeClients", DEFAULTS.youtubeClients(),
                    "Which YouTube clients to try, in order, by youtube-source class name.",
                    "YouTube periodically breaks one client or another, and a different order is the",
                    "usual fix. An unknown name is skipped with a warning.",
                    "The Tv client is appended automatically when an OAuth token is configured.");
            }
            builder.pop();
            mark(allowYoutubeSearch, "sources", "youtube_search", Setting.Applies.NOW);
            // The only marked setting that applies AFTER_RESTART; every other call to mark uses
            // NOW.
            mark(youtubeClients, "sources", "youtube_clients", Setting.Applies.AFTER_RESTART);
            // choices supplies the candidate names and ordered() marks the list as ordered,
            // matching the try-in-order rule in its help text. The check validates the whole list
            // against AudioSourceRegistry::isClientName, so the names it accepts follow the
            // registry.
            youtubeClients
                .choices(SettingChecks.YOUTUBE_CLIENT_CANDIDATES)
                .ordered()
                .check(list -> SettingChecks.youtubeClients(list, AudioSourceRegistry::isClientName));

            // Link sources
            builder.push("sources", "Which audio sources players are allowed to load from.");
            {
                enableYoutube = builder.define("enableYoutube", DEFAULTS.enableYoutube(), "Allow YouTube links");
                enableSoundCloud = builder.define("enableSoundCloud", DEFAULTS.enableSoundCloud(), "Allow SoundCloud links");
                enableBandcamp = builder.define("enableBandcamp", DEFAULTS.enableBandcamp(), "Allow Bandcamp links");
                enableVimeo = builder.define("enableVimeo", DEFAULTS.enableVimeo(), "Allow Vimeo links");
                enableTwitch = builder.define("enableTwitch", DEFAULTS.enableTwitch(), "Allow Twitch stream links");
                enableHttp = builder.define("enableHttp", DEFAULTS.enableHttp(),
                    "Allow arbitrary direct HTTP(S) media URLs.",
                    "OFF by default, and the only source that is. Every other source resolves through a",
                    "known platform's API; this one makes the SERVER fetch whatever URL a player types,",
                    "which can be used to probe hosts only the server can reach (other containers, the",
                    "local network, cloud metadata endpoints). Enable only on a trusted player base, and",
                    "preferably alongside urlAllowPatterns.");
                allowPrivateNetworkHosts = builder.define("allowPrivateNetworkHosts",
                    DEFAULTS.allowPrivateNetworkHosts(),
                    "Permit direct HTTP URLs that resolve to loopback, private, or link-local addresses,",
                    "for operators only: other players are always refused, including through redirects",
                    "and playlists. Only consulted when enableHttp is true. Leave false unless you are",
                    "deliberately streaming from another machine on the same LAN.");
                enableMediaFolder = builder.define("enableMediaFolder", DEFAULTS.enableMediaFolder(),
                    "Allow media:<name> to play a file from the soundstage-media folder in the server's",
                    "directory (in singleplayer, the game directory). A player names a file directly in",
                    "that folder and nothing else: no paths, no subfolders, no hidden files.");
            }
            builder.pop();
            mark(enableYoutube,        "sources", "enable_youtube",  Setting.Applies.NOW);
            mark(enableSoundCloud,     "sources", "enable_soundcloud", Setting.Applies.NOW);
            mark(enableBandcamp,       "sources", "enable_bandcamp", Setting.Applies.NOW);
            mark(enableVimeo,          "sources", "enable_vimeo",    Setting.Applies.NOW);
            mark(enableTwitch,         "sources", "enable_twitch",   Setting.Applies.NOW);
            mark(enableHttp,           "sources", "direct_links",    Setting.Applies.NOW);
            mark(allowPrivateNetworkHosts, "sources", "private_network", Setting.Applies.NOW);
            // Only meaningful while direct links are enabled.
            allowPrivateNetworkHosts.requires(enableHttp);
            mark(enableMediaFolder,    "sources", "media_folder",    Setting.Applies.NOW);

            // Sound
            builder.push("sound", "How the server makes the sound it sends.");
            {
                resamplingQuality = builder.defineEnum("resamplingQuality", DEFAULTS.resamplingQuality(),
                    "How carefully the server converts music and radio recorded at a rate other than 48 kHz",
                    "(44.1 kHz, as most are): LOW, MEDIUM or HIGH. Higher keeps more of the treble and costs the",
                    "server's processor more. A change applies from the next track.");
                reachCap = builder.defineInRange("reachCap", DEFAULTS.reachCap(), 0, 1024,
                    "How far, in blocks, any receiver's sound may carry: 16 to 1024, or 0 for no limit, where each",
                    "system carries as far as it would outdoors. A system still loud at the limit fades out before",
                    "it rather than stopping there. The server sends a receiver's sound to every player within",
                    "this distance who could hear it, so a larger limit sends more.");
            }
            builder.pop();
            mark(resamplingQuality, "sound", "resampling_quality", Setting.Applies.NOW);
            mark(reachCap,          "sound", "reach_cap",           Setting.Applies.NOW);
            // Runs on top of the 0..1024 range. The range alone would accept 1 to 15, which the
            // help text excludes.
            reachCap.check(SettingChecks::reachCap);

            // The choices come from RESAMPLING_STEPS, while the loop below labels every enum
            // constant, so a constant left out of the steps still has a label.
            resamplingQuality.choices(SettingChecks.RESAMPLING_STEPS);
            for (AudioConfiguration.ResamplingQuality quality : AudioConfiguration.ResamplingQuality.values()) {
                resamplingQuality.label(quality, "gui.soundstage.server_settings.resampling_quality."
                    + quality.name().toLowerCase(Locale.ROOT));
            }

            builder.push("video",
                "How the server makes video for screens. FFmpeg's libraries, when the server needs them, are",
                "set on the Video and audio decoders page.");
            {
                enableVideo = builder.define("enableVideo", DEFAULTS.enableVideo(),
                    "Whether screens show video. On by default. Off, a display shows what is playing",
                    "instead of a picture; the sound is the same either way.");
                // The range is 144..1080, and the interface default of 1080 sits at its top.
                maxVideoHeight = builder.defineInRange("maxVideoHeight", DEFAULTS.maxVideoHeight(), 144, 1080,
                    "Largest picture sent to screens, as the height of a 16:9 picture; a wider or",
                    "narrower one may have as many pixels. Every client decodes it on its own processor,",
                    "so larger costs every viewer more.");
                maxPicturesEncoding = builder.defineInRange("maxPicturesEncoding",
                    DEFAULTS.maxPicturesEncoding(), 0, 1024,
                    "Most receivers showing video at once. 0, the default, lets the server start another",
                    "whenever it has room. A receiver waiting its turn plays the sound, and its displays",
                    "show what is playing until its picture can start.");
                maxPlayerKbps = builder.defineInRange("maxPlayerKbps", DEFAULTS.maxPlayerKbps(), 0, 100_000,
                    "The most a picture may send each player, in kilobits a second. 0, the default, sets",
                    "none. A source with several versions (a YouTube format, a Twitch quality, a library's",
                    "own smaller stream) sends a smaller one; a file with one version is converted to fit.",
                    "The server's processor converts pictures of 1080 lines or fewer only; a larger one",
                    "needs its graphics card, or plays with sound only and the displays say why.");
                // The range for this total tops out at 10_000_000, a hundred times the 100_000 cap
                // on maxPlayerKbps. In both, 0 sets no limit.
                maxUploadKbps = builder.defineInRange("maxUploadKbps", DEFAULTS.maxUploadKbps(), 0, 10_000_000,
                    "The most every picture together may send from this server, in kilobits a second, for",
                    "every receiver and every player. 0, the default, sets none. Set it below your upload",
                    "speed, leaving room for the game itself: sound is never counted or held back. Pictures",
                    "that would go over are sent in a smaller version or converted to fit, as maxPlayerKbps",
                    "does; where neither can be done, the displays say the server can't keep up.");
                // The default is written as List.of() directly rather than
                // DEFAULTS.softwareEncodersOff(), which is equally empty.
                softwareEncodersOff = builder.defineList("softwareEncodersOff", List.of(),
                    "Encoders on the processor this server does not make copies with, by name, such as libavcodec,",
                    "openh264 or ffmpeg-pack. The others are used for pictures of 1080 lines or fewer when no",
                    "graphics card encoder fits; the codec pack's only once an operator agreed to its licence.");
            }
            builder.pop();
            // Configured here rather than through mark. It gets the same editable level but no
            // group or title, plus unlisted() and a check through SettingChecks.encoderNames.
            softwareEncodersOff.editable(2).unlisted().check(SettingChecks::encoderNames);
            mark(enableVideo,            "video", "enable_video",      Setting.Applies.NOW);
            mark(maxVideoHeight,         "video", "max_video_height",  Setting.Applies.NOW);
            maxVideoHeight.choices(SettingChecks.HEIGHT_STEPS);
            // Each HEIGHT_STEPS entry must parse as an int: "720" becomes the value 720, labelled
            // "720p". A non-numeric entry throws NumberFormatException inside the static
            // initializer, so the class fails to initialize.
            for (String height : SettingChecks.HEIGHT_STEPS) {
                maxVideoHeight.label(Integer.parseInt(height), height + "p");
            }
            mark(maxPicturesEncoding, "video", "max_pictures",      Setting.Applies.NOW);
            mark(maxPlayerKbps,          "video", "max_player_kbps",   Setting.Applies.NOW);
            maxPlayerKbps.unit("kbps");
            mark(maxUploadKbps,          "video", "max_upload_kbps",   Setting.Applies.NOW);
            maxUploadKbps.unit("kbps");

            // Regex filters applied to the links players ask to play; see urlAllowed.
            builder.push("filters",
                    "Regex filters applied to the links players ask to play, before they are resolved.",
                    "If allow is non-empty a URL must match at least one entry to be accepted, and deny",
                    "is not consulted. If allow is empty, any URL is accepted unless it matches deny.",
                    "Patterns are matched against the whole URL, case-insensitively. An address an operator",
                    "types in game for an add-on, such as a media library's, is not filtered.");
            {
                // Both lists are validated by SettingChecks::patterns below. SoundstageConfig
                // compiles them into one UrlPolicy and recompiles only when the list reference
                // returned by the getter changes.
                urlAllowPatterns = builder.defineList("urlAllowPatterns", DEFAULTS.urlAllowPatterns(),
                    "Example: [\"^https://(www\\\\.)?youtube\\\\.com/.*\"]");
                urlDenyPatterns = builder.defineList("urlDenyPatterns", DEFAULTS.urlDenyPatterns(),
                    "Example: [\".*\\\\.exe$\"]");
            }
            builder.pop();
            mark(urlAllowPatterns, "filters", "allow_patterns", Setting.Applies.NOW);
            urlAllowPatterns.check(SettingChecks::patterns);
            mark(urlDenyPatterns,  "filters", "deny_patterns",  Setting.Applies.NOW);
            urlDenyPatterns.check(SettingChecks::patterns);

            // Queue and receiver limits.
            builder.push("limits", "Bounds on queues, and on how many receivers may play at once.");
            {
                // Both this setting and maxQueueSize have a lower bound of 1, so zero cannot be
                // set. maxPlayingReceivers differs: there 0 means no limit.
                maxPlaylistTracks = builder.defineInRange("maxPlaylistTracks",
                        DEFAULTS.maxPlaylistTracks(), 1, 1000,
                        "Most tracks one playlist link may enqueue. A watch URL carrying '&list=' or a search",
                        "result queues only the track the player actually selected, so this applies to genuine",
                        "playlist links.");
                // The upper bound is the shared SoundstageSettings.MAX_QUEUE_SIZE (10,000), so the
                // interface constant and this range cannot drift apart.
                maxQueueSize = builder.defineInRange("maxQueueSize", DEFAULTS.maxQueueSize(),
                        1, SoundstageSettings.MAX_QUEUE_SIZE, "Most tracks a single receiver may hold queued at once.");
                maxPlayingReceivers = builder.defineInRange("maxPlayingReceivers",
                        DEFAULTS.maxPlayingReceivers(), 0, 1024,
                        "Most receivers and party boxes that may play at once on this server; 0 means no limit.",
                        "Each one playing decodes, encodes and streams audio to everyone nearby, and fetches from",
                        "its source. A player asked to start one beyond this is told to stop another first.");
            }
            builder.pop();
            mark(maxPlaylistTracks, "limits", "max_playlist", Setting.Applies.NOW);
            mark(maxQueueSize,      "limits", "max_queue",    Setting.Applies.NOW);
            mark(maxPlayingReceivers, "limits", "max_playing", Setting.Applies.NOW);

            builder.push("stations",
                    "Votes on a featured station's screens. Left empty, each player's own game sends their",
                    "votes to the station under the name they chose, and this server sends nothing.");
            {
                hive365Key = builder.define("hive365Key", DEFAULTS.hive365Key(),
                    "A Hive365 API key, given by Hive365 to servers that name their players with the server's",
                    "name. With it and serverName set, this server sends its players' votes itself, each under",
                    "the player's account name and the server's name. Kept on this server only.");
                hive365Key.secret();
                // Stored under the key "serverName", while the handle and its getter are named
                // voteServerName.
                voteServerName = builder.define("serverName", DEFAULTS.voteServerName(),
                    "The name this server's players' votes carry, such as \"Example SMP\": letters, digits,",
                    "spaces and punctuation, at most 32 characters. Used only with hive365Key.");
            }
            mark(voteServerName, "stations", "vote_server_name", Setting.Applies.NOW);
            builder.pop();
        }
    }

    @Override
    public String oauthRefreshToken() {
        // Each getter calls get() on its handle on every call; nothing is cached in this class.
        return VALUES.oauthRefreshToken.get();
    }

    @Override
    public String poToken() {
        return VALUES.poToken.get();
    }

    @Override
    public String visitorData() {
        return VALUES.visitorData.get();
    }

    @Override
    public boolean allowYoutubeSearch() {
        return VALUES.allowYoutubeSearch.get();
    }

    @Override
    public boolean urlAllowed(String address) {
        // The predicate answers false for every address, so the policy is told that no resolver
        // claims it. The patterns used are those of the settings installed in SoundstageConfig,
        // which need not be this instance.
        return SoundstageConfig.isUrlAllowed(address, claimed -> false);
    }

    @Override
    public Object linkPolicy() {
        // Returns the snapshot SoundstageConfig builds from the installed settings, not from this
        // instance's handles directly.
        return SoundstageConfig.linkPolicy();
    }

    @Override
    public boolean enableYoutube() {
        return VALUES.enableYoutube.get();
    }

    @Override
    public boolean enableSoundCloud() {
        return VALUES.enableSoundCloud.get();
    }

    @Override
    public boolean enableBandcamp() {
        return VALUES.enableBandcamp.get();
    }

    @Override
    public boolean enableVimeo() {
        return VALUES.enableVimeo.get();
    }

    @Override
    public boolean enableTwitch() {
        return VALUES.enableTwitch.get();
    }

    @Override
    public boolean enableHttp() {
        return VALUES.enableHttp.get();
    }

    @Override
    public boolean allowPrivateNetworkHosts() {
        return VALUES.allowPrivateNetworkHosts.get();
    }

    @Override
    public boolean enableMediaFolder() {
        return VALUES.enableMediaFolder.get();
    }

    @Override
    public AudioConfiguration.ResamplingQuality resamplingQuality() {
        return VALUES.resamplingQuality.get();
    }

    @Override
    public boolean enableVideo() {
        return VALUES.enableVideo.get();
    }

    @Override
    public int maxVideoHeight() {
        return VALUES.maxVideoHeight.get();
    }

    @Override
    public int maxPicturesEncoding() {
        return VALUES.maxPicturesEncoding.get();
    }

    @Override
    public List<String> softwareEncodersOff() {
        return VALUES.softwareEncodersOff.get();
    }

    @Override
    public int maxPlayerKbps() {
        return VALUES.maxPlayerKbps.get();
    }

    @Override
    public int maxUploadKbps() {
        return VALUES.maxUploadKbps.get();
    }

    @Override
    public int reachCap() {
        return VALUES.reachCap.get();
    }

    @Override
    public int maxPlaylistTracks() {
        return VALUES.maxPlaylistTracks.get();
    }

    @Override
    public int maxQueueSize() {
        return VALUES.maxQueueSize.get();
    }

    @Override
    public int maxPlayingReceivers() {
        return VALUES.maxPlayingReceivers.get();
    }

    @Override
    public String hive365Key() {
        return VALUES.hive365Key.get();
    }

    @Override
    public String voteServerName() {
        return VALUES.voteServerName.get();
    }

    @Override
    public void setOauthRefreshToken(String token) {
        // The value is set in memory before save(). If the write fails, the UncheckedIOException
        // propagates while the handle still holds the new token.
        VALUES.oauthRefreshToken.set(token);
        save();
    }

    /** Writes the current values to disk; an I/O failure is rethrown unchecked. */
    public static void save() {
        try {
            // Wrapping the IOException lets setOauthRefreshToken, which implements an interface
            // method that declares no checked exception, call this method.
            Configs.save(SPEC);
        } catch (IOException e) {
            throw new UncheckedIOException("soundstage.aon could not be saved", e);
        }
    }

    @Override
    public List<String> youtubeClients() {
        return VALUES.youtubeClients.get();
    }

    @Override
    public List<String> urlAllowPatterns() {
        return VALUES.urlAllowPatterns.get();
    }

    @Override
    public List<String> urlDenyPatterns() {
        return VALUES.urlDenyPatterns.get();
    }
}
