/*
 * Guesses a media type from the text after the last dot of the final path segment, compared
 * case-insensitively against a fixed set of document, image, font, audio and video extensions.
 */
package dev.calbevel.armaweave.load;

import java.util.Locale;

/**
 * Extension-to-MIME mapping, taken from a path's suffix.
 */
public final class MimeTypes {

    private MimeTypes() {}

    /** MIME type for a path's suffix, or {@code null} when unknown. */
    public static String of(String path) {
        int slash = path.lastIndexOf('/');
        int dot = path.lastIndexOf('.');
        // dot <= slash means the last segment has no dot (e.g. "a.b/c") or the path has neither;
        // both give null.
        if (dot <= slash) {
            return null;
        }
        // A trailing dot gives an empty extension and null; a query is not stripped, so "x.css?v"
        // is unknown.
        return switch (path.substring(dot + 1).toLowerCase(java.util.Locale.ROOT)) {
            case "html", "htm" -> "text/html";
            case "xhtml", "xht" -> "application/xhtml+xml";
            case "xml" -> "application/xml";
            case "svg" -> "image/svg+xml";
            case "css" -> "text/css";
            case "js", "mjs" -> "text/javascript";
            case "json" -> "application/json";
            case "txt" -> "text/plain";
            case "png" -> "image/png";
            case "jpg", "jpeg" -> "image/jpeg";
            case "gif" -> "image/gif";
            case "webp" -> "image/webp";
            case "avif" -> "image/avif";
            case "bmp" -> "image/bmp";
            case "ico" -> "image/x-icon";
            case "woff" -> "font/woff";
            case "woff2" -> "font/woff2";
            case "ttf" -> "font/ttf";
            case "otf" -> "font/otf";
            case "mp4" -> "video/mp4";
            case "webm" -> "video/webm";
            case "ogg", "ogv" -> "video/ogg";
            case "mp3" -> "audio/mpeg";
            case "wav" -> "audio/wav";
            case "vtt" -> "text/vtt";
            default -> null;
        };
    }
}
