/*
 * YouTube serves a video's thumbnail at a fixed address made from its eleven-character id, so a
 * track's artwork can be had without asking the site.
 */
package com.callaza.soundstage.core;

import java.util.regex.Pattern;

/** The thumbnail address of a YouTube track. */
public final class YoutubeThumbnail {

    private static final Pattern VIDEO_ID = Pattern.compile("[A-Za-z0-9_-]{11}");

    private YoutubeThumbnail() {
    }

    /** The thumbnail of the video {@code identifier} names (or {@code uri}'s v= names), else empty. */
    public static String forTrack(String identifier, String uri) {
        String id = identifier != null && VIDEO_ID.matcher(identifier).matches() ? identifier : fromUri(uri);
        return id == null ? "" : "https://i.ytimg.com/vi/" + id + "/hqdefault.jpg";
    }

    private static String fromUri(String uri) {
        if (uri == null) return null;
        int v = uri.indexOf("v=");
        if (v < 0 || (v > 0 && uri.charAt(v - 1) != '?' && uri.charAt(v - 1) != '&')) return null;
        String rest = uri.substring(v + 2);
        String id = rest.length() >= 11 ? rest.substring(0, 11) : rest;
        return VIDEO_ID.matcher(id).matches() ? id : null;
    }
}
