/*
 * Keeps the server's YouTube OAuth refresh token in the config, checks whether it still works,
 * runs device-code sign-ins, and signs out with a revocation at Google. Each slow step runs on a
 * daemon thread. A check turns the token into an access token and caches the answer in checked,
 * keyed by the token's hash. A sign-in fetches a device code, publishes it as signIn and polls
 * Google until a refresh token, an error, a cancel or the time limit. The sign-in and sign-out
 * threads hand config writes and listener calls back through server.execute. flow, which holds at
 * most one sign-in, and signIn change only under FLOW_LOCK.
 */
package com.callaza.soundstage.audio;

import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.OAuthPrompt;
import com.sedmelluq.discord.lavaplayer.tools.JsonBrowser;

import dev.calbevel.armalib.core.thread.DaemonThreads;
import dev.calbevel.armalib.net.ScreenedHttp;
import dev.lavalink.youtube.YoutubeAudioSourceManager;
import dev.lavalink.youtube.http.YoutubeOauth2Handler;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.minecraft.server.MinecraftServer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The server's YouTube sign-in.
 *
 * The refresh token is kept in the plugin's config. A player starts a device
 * sign-in from the settings panel; the token that comes back is stored and
 * handed to the YouTube source. Whether the stored token still works is
 * checked on request and the answer cached for a while.
 */
public final class YoutubeAccount {
    private static final Logger LOGGER = LoggerFactory.getLogger("Soundstage");

    /** No sign-in. */
    public static final String OUT = "out";
    /** Reaching Google. */
    public static final String CHECKING = "checking";
    /** Valid. */
    public static final String IN = "in";
    /** Refused by Google. */
    public static final String BROKEN = "broken";
    /** Not known: Google could not be reached, or no check was made. */
    public static final String UNKNOWN = "unknown";

    /** The last sign-out could not revoke the token at Google. */
    public static final String NOTE_NOT_REVOKED = "gui.soundstage.server.account.not_revoked";
    /** YouTube is turned off, so the sign-in is kept and not used. */
    public static final String NOTE_YOUTUBE_OFF = "gui.soundstage.server.account.youtube_off";

    /** Another player is already signing the server in. */
    public static final String PROBLEM_BUSY = "gui.soundstage.server.account.busy";
    /** The code ran out before anything was granted. */
    public static final String PROBLEM_EXPIRED = "gui.soundstage.server.account.expired";
    /** Google said no. */
    public static final String PROBLEM_DENIED = "gui.soundstage.server.account.denied";
    /** Anything else. */
    public static final String PROBLEM_FAILED = "gui.soundstage.server.account.failed";

    /** Where a sign-in stands, for whoever made it. */
    public interface SignInListener {
        /** The code is ready to read out; {@code signIn} is where to put it in. */
        void shown(SignIn signIn);

        /** The sign-in has ended: {@code "in"} when signed in, {@code null} when cancelled or interrupted, otherwise a problem key. */
        void ended(String problem);

        /** A listener that needs no more than {@code changed} told and {@code failed} written. */
        static SignInListener of(Runnable changed, Consumer<String> failed) {
            // shown only refreshes the panel; ended also reports the key through failed unless the
            // sign-in succeeded or was cancelled.
            return new SignInListener() {
                @Override public void shown(SignIn signIn) { changed.run(); }

                @Override public void ended(String problem) {
                    // failed runs before changed, so the message is written before the panel
                    // redraws.
                    if (problem != null && !problem.equals(IN)) failed.accept(problem);
                    changed.run();
                }
            };
        }
    }

    /** What a waiting player reads out: the address to go to and the code to type there. */
    public record SignIn(UUID player, String address, String code) {}

    /** The revocation endpoint, only reached when signing out. */
    private static final String REVOKE = "https://oauth2.googleapis.com/revoke";

    /** How long a revocation may take. */
    private static final Duration REVOKE_DEADLINE = Duration.ofSeconds(15);

    /**
     * Built once from rules(), so every request here can only reach oauth2.googleapis.com and
     * never follows a redirect.
     */
    private static final ScreenedHttp GOOGLE = rules().build();

    /** How long an answer about the token is trusted without asking again. */
    private static final long RECHECK_NANOS = 60_000_000_000L;

    /** How long a sign-in may be waited on. */
    private static final long SIGN_IN_LIMIT_NANOS = 15 * 60_000_000_000L;

    /** A 4xx status or an error answered by Google; anything else is taken as Google being out of reach. */
    private static final Pattern REFUSED = Pattern.compile("Invalid status code for .*: 4\\d\\d|returned error");

    /**
     * A missing token becomes the empty string, so the rest of the class tests isEmpty() to mean
     * signed out.
     */
    private static String token() {
        return Objects.requireNonNullElse(SoundstageConfig.settings().oauthRefreshToken(), "");
    }

    /** The YouTube source of the audio manager. */
    private static YoutubeAudioSourceManager source() {
        return AudioManager.get().getYoutubeSource();
    }

    private static boolean youtubeOff() {
        return !SoundstageConfig.settings().enableYoutube();
    }

    /** What to show for the sign-in as it stands. */
    public static String state() {
        // Reads the config each time, so a token changed elsewhere is noticed at once.
        String token = token();
        if (token.isEmpty()) return OUT;
        Checked last = checked;
        // The cached answer is used only if it was measured for a token with the same hash; unlike
        // check, it is not aged out here.
        if (last != null && last.token() == token.hashCode()) return last.state();
        // While YouTube is off no check runs, so an unchecked sign-in is
        // reported as unknown rather than as checking.
        return !CHECKING_NOW.get() && youtubeOff() ? UNKNOWN : CHECKING;
    }

    /**
     * What is worth saying about the sign-in besides what it is one of.
     *
     * <p>Returned as a translation key; empty when there is nothing to say.
     */
    public static String note() {
        // The not-revoked note shows only while signed out; a later successful sign-in clears the
        // flag.
        if (notRevoked && token().isEmpty()) return NOTE_NOT_REVOKED;
        return youtubeOff() && !token().isEmpty() ? NOTE_YOUTUBE_OFF : "";
    }

    /** The sign-in going on right now, for the panel to read the code out of. */
    public static SignIn signIn() {
        return signIn;
    }

    /**
     * True while a check thread is running; it lets state() and check tell a check in progress
     * from none at all.
     */
    private static final AtomicBoolean CHECKING_NOW = new AtomicBoolean();

    /** What we measured, so reopening the panel does not ask Google again at once. */
    private record Checked(int token, String state, long atNanos) {}

    /**
     * Written by check threads and by the server thread; volatile so a reader sees either the old
     * record or the new one whole.
     */
    private static volatile Checked checked;

    /**
     * Checks in the background whether the stored token can still be exchanged
     * for an access token.
     *
     * <p>Skipped when a recent answer for the same token exists, unless forced.
     */
    public static void check(boolean force, Runnable changed) {
        String token = token();
        if (token.isEmpty() || youtubeOff()) return;
        YoutubeAudioSourceManager source = source();
        Checked last = checked;
        // With force false, an answer for the same token 30 s old skips the check; at 61 s old the
        // check runs again.
        if (!force && last != null && last.token() == token.hashCode()
                && System.nanoTime() - last.atNanos() < RECHECK_NANOS) return;
        // One check at a time.
        if (!CHECKING_NOW.compareAndSet(false, true)) return;
        // The handler is taken on the calling thread before the check thread starts.
        YoutubeOauth2Handler handler = source.getOauth2Handler();
        DaemonThreads.create("Soundstage-YouTube-Check", () -> {
            String state;
            try {
                // Any return without an exception counts as a working token.
                handler.createNewAccessToken(token);
                state = IN;
            } catch (RuntimeException e) {
                // A refusal by Google means the sign-in is broken; anything
                // else, such as a failed connection, leaves it unknown.
                state = refused(e) ? BROKEN : UNKNOWN;
                LOGGER.info("Soundstage: the YouTube sign-in check answered {} ({})", state, reason(e));
            } finally {
                CHECKING_NOW.set(false);
            }
            // The hash is of the token captured at the start, so if the config changed meanwhile,
            // state() will not use this answer.
            checked = new Checked(token.hashCode(), state, System.nanoTime());
            // Runs on the check thread, not the server thread.
            changed.run();
        }).start();
        // Called at once so the panel can show checking before the answer arrives.
        changed.run();
    }

    /** Told that the token is refused, as opposed to Google being out of reach. */
    private static boolean refused(Throwable e) {
        // Walks the cause chain. A message such as "Invalid status code for ...: 401" anywhere
        // gives true; a connection reset with no match gives false.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t.getMessage() != null && REFUSED.matcher(t.getMessage()).find()) return true;
        }
        return false;
    }

    /** The root cause of a failure, for the log. */
    private static String reason(Throwable failure) {
        // Follows causes to the innermost one; a message is added only when there is one.
        Throwable root = failure;
        while (root.getCause() != null) root = root.getCause();
        return root.getClass().getSimpleName() + (root.getMessage() == null ? "" : ": " + root.getMessage());
    }

    // A sign-in is one per server and answers to the player who started it.
    private record Flow(UUID player, AtomicBoolean cancelled) {}

    /**
     * Guards flow and the writes of signIn that go with it.
     */
    private static final Object FLOW_LOCK = new Object();

    /**
     * Null when no sign-in is running; read and written only under FLOW_LOCK.
     */
    private static Flow flow;

    /**
     * Read without the lock by signIn(); set only once the code has passed the address and length
     * tests.
     */
    private static volatile SignIn signIn;

    /** Set when the last sign-out could not revoke the token at Google. */
    private static volatile boolean notRevoked;

    /**
     * Starts a device sign-in for {@code player}. Returns {@code null} when it
     * was started, or is already being made by the same player; otherwise a
     * problem key.
     */
    public static String startSignIn(UUID player, MinecraftServer server, SignInListener listener) {
        // Returns a note key here, not one of the PROBLEM keys.
        if (youtubeOff()) return NOTE_YOUTUBE_OFF;
        YoutubeAudioSourceManager source = source();
        // Created before the lock; the identity of mine tells the thread later whether it is still
        // the current sign-in.
        Flow mine = new Flow(player, new AtomicBoolean());
        synchronized (FLOW_LOCK) {
            // A second start by the same player returns null without starting another thread.
            if (flow != null) return flow.player().equals(player) ? null : PROBLEM_BUSY;
            flow = mine;
        }
        AtomicBoolean cancelled = mine.cancelled();
        YoutubeOauth2Handler handler = source.getOauth2Handler();
        DaemonThreads.create("Soundstage-YouTube-SignIn", () -> {
            String outcome = null;
            try {
                JsonBrowser response = handler.fetchDeviceCode();
                String address = response.get("verification_url").text();
                String code = response.get("user_code").text();
                String device = response.get("device_code").text();
                // Google's interval is in seconds, with a floor of 5 s: interval 8 gives 8000 ms,
                // a missing interval gives 0 and so 5000 ms.
                long pollMillis = Math.max(5_000, response.get("interval").asLong(0) * 1000);
                // Only a known verification address and a short code are shown
                // to players.
                if (!OAuthPrompt.isVerificationAddress(address) || code == null || code.length() > 64) {
                    outcome = PROBLEM_FAILED;
                    return;
                }
                SignIn shown = new SignIn(player, address, code);
                // Published before polling starts.
                synchronized (FLOW_LOCK) {
                    // The return still runs the finally block. flow no longer being mine means it
                    // was cancelled, so the listener is told null.
                    if (flow != mine) return;   // cancelled while asking: nothing to tell
                    signIn = shown;
                }
                server.execute(() -> listener.shown(shown));
                long until = System.nanoTime() + SIGN_IN_LIMIT_NANOS;
                while (true) {
                    // Checked both before and after sleeping, so a cancel during the sleep stops
                    // the thread before another request.
                    if (cancelled.get()) return;
                    // The 15-minute limit counts from when the code was published, not from the
                    // start.
                    if (System.nanoTime() > until) {
                        outcome = PROBLEM_EXPIRED;
                        return;
                    }
                    Thread.sleep(pollMillis);
                    if (cancelled.get()) return;
                    JsonBrowser answer = handler.fetchRefreshToken(device);
                    if (!answer.get("error").isNull()) {
                        String error = answer.get("error").text();
                        if (error.equals("authorization_pending")) continue;
                        if (error.equals("slow_down")) {
                            // Each slow_down adds 5 s for the rest of this sign-in: 5000 ms, then
                            // 10000, then 15000.
                            pollMillis += 5000;
                            continue;
                        }
                        // Only expired_token and access_denied get their own keys; every other
                        // error is reported as failed.
                        outcome = error.equals("expired_token") ? PROBLEM_EXPIRED
                                : error.equals("access_denied") ? PROBLEM_DENIED : PROBLEM_FAILED;
                        return;
                    }
                    String refresh = answer.get("refresh_token").text();
                    if (refresh == null || refresh.isEmpty()) {
                        outcome = PROBLEM_FAILED;
                        return;
                    }
                    // Set before the config write is queued, so the finally block reports success
                    // even though storing happens later on the server thread.
                    outcome = IN;
                    // Stored and handed to the source on the server thread.
                    server.execute(() -> {
                        SoundstageConfig.setOauthRefreshToken(refresh);
                        source.useOauth2(refresh, true);
                        notRevoked = false;
                        // Seeds the cache so state() shows signed in at once, without a check.
                        checked = new Checked(refresh.hashCode(), IN, System.nanoTime());
                        LOGGER.info("Soundstage: the server was signed in to YouTube");
                    });
                    return;
                }
            } catch (InterruptedException e) {
                // The interrupt flag is restored; outcome stays null, so the listener is told the
                // sign-in was interrupted.
                Thread.currentThread().interrupt();
            } catch (IOException | RuntimeException e) {
                LOGGER.warn("Soundstage: the YouTube sign-in failed ({})", reason(e));
                outcome = PROBLEM_FAILED;
            } finally {
                synchronized (FLOW_LOCK) {
                    // Clears the shared state only if no cancel or forget has already replaced it.
                    if (flow == mine) {
                        flow = null;
                        signIn = null;
                    }
                }
                // A cancelled sign-in always reports null, even if an outcome was reached.
                String ended = cancelled.get() ? null : outcome;
                server.execute(() -> listener.ended(ended));
            }
        }).start();
        // Returns at once; the code and the result reach the caller through the listener.
        return null;
    }

    /** Stops waiting on the sign-in started by {@code player}. */
    public static void cancelSignIn(UUID player) {
        synchronized (FLOW_LOCK) {
            // Only the player who started the sign-in can cancel it.
            if (flow == null || !flow.player().equals(player)) return;
            // The flag stops the thread at its next check. Because flow is cleared here, the
            // thread's finally block leaves the shared state alone.
            flow.cancelled().set(true);
            flow = null;
            signIn = null;
        }
    }

    /**
     * Signs the server out.
     *
     * <p>The token is first revoked at Google in the background; the sign-in
     * is dropped whether or not that worked.
     */
    public static void signOut(MinecraftServer server, Runnable changed) {
        String token = token();
        // Nothing happens when already signed out, and changed is not called.
        if (token.isEmpty()) return;
        DaemonThreads.create("Soundstage-YouTube-SignOut", () -> {
            // Revocation runs on its own thread; the token is cleared afterwards whatever the
            // answer.
            boolean revoked = revoke(token);
            server.execute(() -> {
                // The handler is reset only when AudioManagerState reports the manager created;
                // the config is cleared either way.
                if (AudioManagerState.created()) source().getOauth2Handler().setRefreshToken("", true);
                SoundstageConfig.setOauthRefreshToken("");
                // Dropped so a cached signed-in answer cannot outlive the token.
                checked = null;
                // Drives note(), which reports that the token was not revoked while signed out.
                notRevoked = !revoked;
                LOGGER.info("Soundstage: the server was signed out of YouTube from Server settings{}",
                        revoked ? "" : "; Google could not be reached to revoke the sign-in");
                changed.run();
            });
        }).start();
    }

    /** What a request to Google is allowed: only Google's OAuth host, without redirects. */
    static ScreenedHttp.Builder rules() {
        // Left unbuilt and package-private; the three-argument revoke takes any ScreenedHttp and
        // endpoint.
        return ScreenedHttp.builder()
                .hosts(List.of("oauth2.googleapis.com"))
                .maxRedirects(0)
                .connectTimeout(Duration.ofSeconds(10))
                .userAgent("Soundstage");
    }

    private static boolean revoke(String token) {
        return revoke(GOOGLE, REVOKE, token);
    }

    /**
     * Asks {@code endpoint} to revoke {@code token}. A 200 or a 400 counts as
     * revoked; anything else, or no answer, does not.
     */
    static boolean revoke(ScreenedHttp http, String endpoint, String token) {
        // The token is URL-encoded into a form body: token=<encoded token>.
        byte[] form = ("token=" + URLEncoder.encode(token, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8);
        try (ScreenedHttp.Response answer = http.request(endpoint)
                .method("POST", form, "application/x-www-form-urlencoded")
                .deadline(REVOKE_DEADLINE)
                .send()) {
            // Other statuses, such as 401 or 5xx, give false; try-with-resources closes the
            // response either way.
            return answer.status() == 200 || answer.status() == 400;
        } catch (IOException e) {
            LOGGER.info("Soundstage: the YouTube sign-in could not be revoked at Google ({})", reason(e));
            return false;
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and the sign-out still goes ahead with the token not
            // revoked.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Cancels any sign-in in progress and forgets it. */
    public static void forget() {
        // Unlike cancelSignIn, this ends a sign-in whoever started it.
        synchronized (FLOW_LOCK) {
            if (flow != null) flow.cancelled().set(true);
            flow = null;
            signIn = null;
        }
    }

    /**
     * Only static members, so no instances.
     */
    private YoutubeAccount() {}
}
