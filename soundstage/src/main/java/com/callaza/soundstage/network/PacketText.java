/*
 * Text fields are clipped before writeUtf so a long title is shortened on this side instead of
 * failing the packet on the other. An address can't be shortened and stay an address, so one that
 * doesn't fit is sent as empty, which readers map back to null.
 */
package com.callaza.soundstage.network;

/** Shortens packet strings to their field's limit. */
public final class PacketText {

    private PacketText() {
    }

    /** {@code text} cut to {@code max} characters; null becomes empty. */
    public static String clip(String text, int max) {
        if (text == null) return "";
        return text.length() <= max ? text : text.substring(0, max);
    }

    /** {@code url} when it fits in {@code max} characters, else empty; null becomes empty. */
    public static String address(String url, int max) {
        return url == null || url.length() > max ? "" : url;
    }
}
