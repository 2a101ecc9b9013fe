/*
 * The client opens a server's sign-in screen only when its player asked for one: by sending the
 * sign-in command or clicking to sign in, a short while before the request arrives. Each ask opens
 * one screen. Only the device-sign-in page of the account provider counts as a verification address,
 * so a server can't send a player to a page of its choosing.
 */
package com.callaza.soundstage.core;

import java.net.URI;
import java.util.Locale;

/** One player's outstanding ask for a sign-in screen. */
public final class OAuthPrompt {

    /** How long an ask waits for the server's request. */
    static final long ASK_NANOS = 60_000_000_000L;

    private long askedAt;
    private boolean asking;

    /** Notes a command the player sent; the sign-in command counts as an ask. */
    public synchronized void commandSent(String command, long nowNanos) {
        String c = command == null ? "" : command.strip().toLowerCase(Locale.ROOT);
        if (c.startsWith("/")) c = c.substring(1);
        if (c.equals("soundstage oauth") || c.startsWith("soundstage oauth ")) asked(nowNanos);
    }

    /** Notes an ask. */
    public synchronized void asked(long nowNanos) {
        askedAt = nowNanos;
        asking = true;
    }

    /** Whether an ask is waiting at {@code nowNanos}; takes it when so. */
    public synchronized boolean take(long nowNanos) {
        boolean fresh = asking && nowNanos - askedAt <= ASK_NANOS;
        asking = false;
        return fresh;
    }

    /** Drops any ask, as on leaving a server. */
    public synchronized void forget() {
        asking = false;
    }

    /** Whether {@code url} is the provider's device sign-in page. */
    public static boolean isVerificationAddress(String url) {
        if (url == null) return false;
        try {
            URI uri = new URI(url.strip());
            String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
            String path = uri.getPath() == null ? "" : uri.getPath();
            return "https".equalsIgnoreCase(uri.getScheme()) && uri.getPort() == -1
                    && (host.equals("www.google.com") || host.equals("google.com"))
                    && (path.equals("/device") || path.equals("/device/")) && uri.getUserInfo() == null;
        } catch (Exception e) {
            return false;
        }
    }
}
