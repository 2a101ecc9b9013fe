/*
 * Classifies a response's MIME type into a Kind, turns that kind and a Content-Disposition value
 * into a default show-or-download decision, and builds the small HTML pages that display text,
 * images, audio or video inline. kind feeds byDefault, while text, image and media each write into
 * one StringBuilder, passing every inserted string through escape; image and media also title the
 * page with name. The class holds no state, so its methods may be called in any order.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.embed.NavigationHandler;

import java.util.Locale;

/**
 * How a navigation response is shown by default, and the documents the engine builds to show
 * text, images and media inline.
 */
final class ResponseDocuments {
    /** How a response of some MIME type can be shown. */
    enum Kind {
        HTML,
        TEXT,
        IMAGE,
        AUDIO,
        VIDEO,
        OTHER
    }

    private ResponseDocuments() {}

    /** The kind of a MIME type; a response without one is taken for HTML. */
    static Kind kind(String mime) {
        // Order matters: the HTML and SVG checks come before the generic text/ and +xml tests, so
        // "application/xhtml+xml" is HTML and "image/svg+xml" is an image rather than text.
        // Matching is exact and case-sensitive, so the type must come lowercased and without
        // parameters; "text/html; charset=utf-8" fails the first test and falls to the text/
        // prefix, becoming TEXT.
        if (mime == null || mime.equals("text/html") || mime.equals("application/xhtml+xml")) return Kind.HTML;
        if (mime.equals("image/svg+xml")) return Kind.IMAGE;
        if (mime.startsWith("text/") || mime.equals("application/json") || mime.endsWith("+json")
            || mime.equals("application/javascript") || mime.equals("application/ecmascript")
            || mime.equals("application/xml") || mime.endsWith("+xml")) return Kind.TEXT;
        return switch (mime) {
            case "image/png", "image/apng", "image/jpeg", "image/gif", "image/webp", "image/bmp",
                "image/x-icon", "image/vnd.microsoft.icon" -> Kind.IMAGE;
            // Anything left unmatched, such as "application/pdf", is OTHER and so downloads by
            // default.
            default -> mime.startsWith("audio/") ? Kind.AUDIO : mime.startsWith("video/") ? Kind.VIDEO : Kind.OTHER;
        };
    }

    /** What to do with a response when nothing else decides: attachments and unknown kinds download. */
    static NavigationHandler.ResponseDecision byDefault(Kind kind, String disposition, boolean media) {
        // An attachment wins over every kind, so even an HTML response marked as one downloads.
        if (attachment(disposition)) return NavigationHandler.ResponseDecision.DOWNLOAD;
        return switch (kind) {
            case HTML, TEXT, IMAGE -> NavigationHandler.ResponseDecision.SHOW;
            // The media flag says whether this view may play audio and video; without it they
            // download like unknown types.
            case AUDIO, VIDEO -> media ? NavigationHandler.ResponseDecision.SHOW : NavigationHandler.ResponseDecision.DOWNLOAD;
            case OTHER -> NavigationHandler.ResponseDecision.DOWNLOAD;
        };
    }

    /** Whether a {@code Content-Disposition} value asks for an attachment. */
    static boolean attachment(String disposition) {
        // Only the leading token is checked, after trimming and lowercasing, so " Attachment;
        // filename=a.txt" counts while "inline; filename=attachment" does not.
        return disposition != null && disposition.strip().toLowerCase(Locale.ROOT).startsWith("attachment");
    }

    /** The document a text view holds: the body, escaped, in a wrapping {@code pre}. */
    static String text(String body) {
        // The 160 extra characters cover the fixed markup; escaping can still make the builder
        // grow.
        StringBuilder page = new StringBuilder(body.length() + 160);
        page.append("<!DOCTYPE html><html><head><meta name=\"color-scheme\" content=\"light dark\"></head><body>")
            .append("<pre style=\"word-wrap: break-word; white-space: pre-wrap\">");
        // Escaping keeps the body literal, so "<b>" in the body shows as those three characters
        // rather than starting bold text.
        escape(page, body);
        return page.append("</pre></body></html>").toString();
    }

    /** The document an inline view holds: a plain page with the image centred. */
    static String image(String url) {
        // Twice the URL length leaves room for it appearing both in the title and in the src
        // attribute.
        StringBuilder page = new StringBuilder(url.length() * 2 + 160);
        page.append("<!DOCTYPE html><html><head><title>");
        escape(page, name(url));
        page.append("</title></head><body style=\"margin: 0\">")
            .append("<img style=\"display: block; margin: auto\" src=\"");
        escape(page, url);
        return page.append("\"></body></html>").toString();
    }

    /** The document a media view holds: one element with controls that plays on its own. */
    static String media(String url, boolean video) {
        String element = video ? "video" : "audio";
        StringBuilder page = new StringBuilder(url.length() * 2 + 160);
        page.append("<!DOCTYPE html><html><head><title>");
        escape(page, name(url));
        page.append("</title></head><body style=\"margin: 0\">")
            .append("<").append(element).append(" controls autoplay name=\"media\" src=\"");
        escape(page, url);
        return page.append("\"></").append(element).append(">")
            .append("</body></html>").toString();
    }

    /** The part of a URL after the last {@code /} and before any query or fragment. */
    private static String name(String url) {
        // Starting at the end means a URL with no ? or # is searched as a whole.
        int stop = url.length();
        for (int i = 0; i < url.length(); i++) {
            char c = url.charAt(i);
            if (c == '?' || c == '#') {
                stop = i;
                break;
            }
        }
        int slash = url.lastIndexOf('/', stop - 1);
        String tail = url.substring(slash + 1, stop);
        return tail.isEmpty() ? url : tail;
    }

    /**
     * Replaces the four characters that could end a text node or a double-quoted attribute; single
     * quotes pass through unchanged, and every attribute these pages build is written in double
     * quotes.
     */
    private static void escape(StringBuilder out, String raw) {
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                default -> out.append(c);
            }
        }
    }
}
