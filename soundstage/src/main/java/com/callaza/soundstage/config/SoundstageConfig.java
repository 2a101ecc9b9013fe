/*
 * Exposes the engine's settings through static methods that read whichever SoundstageSettings was
 * last installed. Until then it falls back to an instance that uses only the interface defaults.
 * Both the installed reference and the derived link filter sit in volatile fields, so a reader on
 * any thread sees the latest install without locking. Link checks go through links(), which
 * compiles a new UrlPolicy only when the allow or deny list reference changes; every other getter
 * reads straight through on each call.
 */
package com.callaza.soundstage.config;

import com.callaza.soundstage.core.UrlPolicy;

import java.util.List;
import java.util.function.Predicate;

/**
 * Static facade over the platform's {@link SoundstageSettings}, delegating reads to whatever the
 * platform installed.
 */
public final class SoundstageConfig {

    private SoundstageConfig() {}

    /**
     * An anonymous implementation that overrides nothing, so each getter returns the interface
     * default and setOauthRefreshToken does nothing.
     */
    private static final SoundstageSettings DEFAULTS = new SoundstageSettings() {};

    private static volatile SoundstageSettings settings = DEFAULTS;

    /** Install the platform's settings. Until called, stock defaults apply. */
    public static void install(SoundstageSettings platformSettings) {
        // Passing null resets to the defaults rather than storing null, which keeps the getters
        // below free of null checks.
        settings = platformSettings == null ? DEFAULTS : platformSettings;
    }

    /** The installed settings; never {@code null}, static defaults if nothing was installed. */
    public static SoundstageSettings settings() {
        return settings;
    }

    /**
     * Filter state derived from the setting lists. The policy is rebuilt only when a list instance
     * changes; a change of the HTTP switch alone keeps the compiled policy.
     */
    private record Links(List<? extends String> allow, List<? extends String> deny,
                         boolean http, UrlPolicy policy) {}

    /**
     * Starts with null lists, so the first links() call that reads non-null lists treats them as
     * changed and builds a real snapshot from them.
     */
    private static volatile Links links =
            new Links(null, null, false, UrlPolicy.of(List.of(), List.of()));

    private static Links links() {
        Links now = links;
        List<? extends String> allow = settings.urlAllowPatterns();
        List<? extends String> deny = settings.urlDenyPatterns();
        boolean http = settings.enableHttp();
        // Lists are compared by reference, not by contents. A settings source that hands back a
        // new list object on every call therefore makes each check rebuild the snapshot and
        // recompile the policy.
        if (allow != now.allow() || deny != now.deny() || http != now.http()) {
            // Example: if only enableHttp flips from false to true while the same two list
            // instances come back, the old policy is kept and only the flag changes in the new
            // snapshot.
            UrlPolicy policy = allow == now.allow() && deny == now.deny()
                    ? now.policy() : UrlPolicy.of(allow, deny);
            now = new Links(allow, deny, http, policy);
            links = now;
        }
        return now;
    }

    /**
     * Whether {@code url} passes the configured allow/deny filters, with {@code resolverClaims}
     * telling whether a resolver claims the URL.
     */
    public static boolean isUrlAllowed(String url, Predicate<String> resolverClaims) {
        return links().policy().allows(url, resolverClaims);
    }

    /** The current link filter snapshot, returned opaquely. */
    public static Object linkPolicy() {
        // Hands out the Links record itself. The same instance comes back until a list reference
        // or the HTTP switch changes.
        return links();
    }

    public static boolean enableYoutube() {
        return settings.enableYoutube();
    }

    public static boolean enableSoundCloud() {
        return settings.enableSoundCloud();
    }

    public static boolean enableBandcamp() {
        return settings.enableBandcamp();
    }

    public static boolean enableVimeo() {
        return settings.enableVimeo();
    }

    public static boolean enableTwitch() {
        return settings.enableTwitch();
    }

    public static boolean enableHttp() {
        return settings.enableHttp();
    }

    public static boolean allowPrivateNetworkHosts() {
        return settings.allowPrivateNetworkHosts();
    }

    public static int maxPlaylistTracks() {
        return settings.maxPlaylistTracks();
    }

    public static int maxQueueSize() {
        return settings.maxQueueSize();
    }

    public static int maxPlayingReceivers() {
        return settings.maxPlayingReceivers();
    }

    public static boolean enableVideo() {
        return settings.enableVideo();
    }

    public static boolean enableMediaFolder() {
        return settings.enableMediaFolder();
    }

    public static int maxVideoHeight() {
        return settings.maxVideoHeight();
    }

    public static int maxPicturesEncoding() {
        return settings.maxPicturesEncoding();
    }

    public static List<String> softwareEncodersOff() {
        return settings.softwareEncodersOff();
    }

    public static int maxPlayerKbps() {
        return settings.maxPlayerKbps();
    }

    public static int maxUploadKbps() {
        return settings.maxUploadKbps();
    }

    public static int reachCap() {
        return settings.reachCap();
    }

    public static void setOauthRefreshToken(String token) {
        settings.setOauthRefreshToken(token);
    }
}
