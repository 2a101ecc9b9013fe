/*
 * The stream addresses a YouTube player answer gives are on the site's video servers. Every address
 * the server reads a YouTube stream from, including each redirect, must be one of them, so an
 * answer can't point the server anywhere else.
 */
package com.callaza.soundstage.core.video;

import java.net.URI;
import java.util.Locale;

/** Whether an address is a YouTube stream address. */
public final class YoutubeStreamUrls {

    private YoutubeStreamUrls() {
    }

    public static boolean isAcceptable(URI uri) {
        if (uri == null || uri.getHost() == null || uri.getUserInfo() != null) return false;
        String host = uri.getHost().toLowerCase(Locale.ROOT);
        return "https".equalsIgnoreCase(uri.getScheme()) && (uri.getPort() == -1 || uri.getPort() == 443)
                && host.endsWith(".googlevideo.com");
    }
}
