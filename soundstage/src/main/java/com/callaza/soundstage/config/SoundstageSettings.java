/*
 * Defines the settings the engine reads as an interface whose default methods double as fallback
 * values. SoundstageConfig uses an instance that overrides nothing until the platform installs
 * one, and SoundstageConfigSpec feeds the same defaults into its file definitions, so the two
 * agree. Getters not declared here, such as enableYoutube and enableHttp, come from
 * AudioSourceSettings.
 */
package com.callaza.soundstage.config;

import com.callaza.soundstage.core.AudioSourceSettings;

import java.util.List;

/**
 * Settings the engine reads, supplied by the platform layer; the defaults here apply when nothing
 * is installed. See {@link SoundstageConfig}.
 */
public interface SoundstageSettings extends AudioSourceSettings {

    /** Upper bound for the configurable queue size. */
    int MAX_QUEUE_SIZE = 10_000;

    // Stores a new OAuth refresh token; does nothing by default.
    default void setOauthRefreshToken(String token) {}

    /**
     * Regex filters applied to the links a player asks to play. If {@link #urlAllowPatterns()} is
     * non-empty, a URL must match one of them to be accepted.
     */
    default List<String> urlAllowPatterns() {
        return List.of();
    }

    /**
     * Both lists default to empty. By the filter rules in SoundstageConfigSpec's help text, an
     * empty allow list together with an empty deny list accepts every URL.
     */
    default List<String> urlDenyPatterns() {
        return List.of();
    }

    /** The most tracks one link may expand into. */
    default int maxPlaylistTracks() {
        return 25;
    }

    /** The most tracks a single receiver may hold queued at once. */
    default int maxQueueSize() {
        return 100;
    }

    /** The most receivers (and party boxes) playing at once. 0 means uncapped. */
    default int maxPlayingReceivers() {
        // SoundstageConfigSpec allows 0..1024 here, where 0 removes the cap.
        return 16;
    }

    /** Whether screens show video. On by default; off, they show what is playing (the sound is the same). */
    default boolean enableVideo() {
        return true;
    }

    /**
     * Whether {@code media:} may play a file from the {@code soundstage-media} folder: a filename,
     * and nothing that changes where it looks (no path, no subfolders, no hidden files). On by
     * default.
     */
    default boolean enableMediaFolder() {
        return true;
    }

    /** The largest picture sent to screens, as the height of a 16:9 picture. */
    default int maxVideoHeight() {
        // 1080 is the top of SoundstageConfigSpec's 144..1080 range for this setting.
        return 1080;
    }

    /** Most receivers showing video at once. 0, the default, has no cap. */
    default int maxPicturesEncoding() {
        return 0;
    }

    /** Software encoders this server does not use, by name. Empty, the default, allows them all. */
    default List<String> softwareEncodersOff() {
        return List.of();
    }

    /** The most a picture may send each player, in kilobits a second. 0 sets none. */
    default int maxPlayerKbps() {
        return 0;
    }

    /** The most all pictures together may send from this server, in kilobits a second. 0 sets none. */
    default int maxUploadKbps() {
        return 0;
    }

    /** How far, in blocks, any receiver's sound may carry; 0 for no limit. */
    default int reachCap() {
        // 1000 lies inside SoundstageConfigSpec's 0..1024 range, between the help text's lower
        // bound of 16 and the maximum.
        return 1000;
    }

    /** A Hive365 API key for sending players' votes from the server. Blank, the server sends none. */
    default String hive365Key() {
        return "";
    }

    /** The name this server's players' votes carry; used only with {@link #hive365Key()}. */
    default String voteServerName() {
        return "";
    }
}
