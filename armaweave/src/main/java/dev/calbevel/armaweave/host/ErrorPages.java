/*
 * Builds a complete HTML error page as one string from a LoadError, the failing address, an
 * optional detail and an optional retry target. html assembles the page, taking the title and
 * heading from title and the explanation from what, and passes every interpolated string through
 * esc before appending it. The images are data URIs and the styles are inline, so showing the page
 * needs nothing beyond the returned string. The class keeps no state, so its methods may be called
 * in any order.
 */
package dev.calbevel.armaweave.host;

import dev.calbevel.armaweave.embed.LoadError;

/**
 * Error pages, made inside the engine rather than fetched, from the
 * {@link LoadError} plus the failing address and an optional detail. All
 * text is escaped, and the page links no script or external resource.
 */
final class ErrorPages {
    /**
     * Background image, embedded as a data URI so the page fetches nothing; it is placed unquoted
     * and unescaped inside the CSS url(), so it must contain no character that would end that
     * url().
     */
    private static final String CHEVRONS = "data:image/svg+xml;base64,PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciIHdpZHRoPSI2NCIgaGVpZ2h0PSI1NiIgdmlld0JveD0iMCAwIDY0IDU2Ij48cGF0aCBkPSJNMzIgMTAgTDU0IDUwIEg0NiBMMzIgMjQgTDE4IDUwIEgxMCBaIiBmaWxsPSIjM0FBMERCIiBmaWxsLW9wYWNpdHk9IjAuMDkiLz48L3N2Zz4K";
    /**
     * Favicon, also a data URI; it is appended inside the double-quoted href without escaping, so
     * it must contain no double quote.
     */
    private static final String ICON = "data:image/svg+xml;base64,PHN2ZyB4bWxucz0iaHR0cDovL3d3dy53My5vcmcvMjAwMC9zdmciIHdpZHRoPSI2NCIgaGVpZ2h0PSI2NCIgdmlld0JveD0iMCAwIDY0IDY0IiByb2xlPSJpbWciIGFyaWEtbGFiZWw9IkFybWFkZXVzIj4KPHJlY3Qgd2lkdGg9IjY0IiBoZWlnaHQ9IjY0IiByeD0iMTQiIGZpbGw9IiMwRDE2MjAiLz48ZyB0cmFuc2Zvcm09InRyYW5zbGF0ZSg3LjA0IDcuMDQpIHNjYWxlKDAuNzgpIj48cGF0aCBkPSJNMzIgNiBMNTkgNTcgSDQ3LjUgTDMyIDI3LjUgTDE2LjUgNTcgSDUgWiIgZmlsbD0iI0U5RUVGMiIvPjxwYXRoIGQ9Ik0zMiAzOSBMNDEuNSA1NyBIMjIuNSBaIiBmaWxsPSIjM0FBMERCIi8+PC9nPgo8L3N2Zz4K";

    /**
     * Only static methods, so the class is never instantiated.
     */
    private ErrorPages() {
    }

    /** The page's title, which doubles as its heading. */
    static String title(LoadError code) {
        // A switch expression with no default must cover every LoadError constant, so a new
        // constant stops this from compiling until it gets a case. Several codes share a title,
        // such as the three blocking codes and the four connection failures; only what tells them
        // apart.
        return switch (code) {
            case INVALID_ADDRESS -> "This address is not valid";
            case UNSUPPORTED -> "This address can't be opened here";
            case ADDRESS_REFUSED -> "This address is not allowed";
            case TLS -> "The connection is not secure";
            case BLOCKED, BLOCKED_PORT, BLOCKED_MIXED -> "This request was blocked";
            case NETWORK, CONNECTION_REFUSED, CONNECTION_RESET, TIMED_OUT -> "This page can't be reached";
            case NAME_NOT_RESOLVED -> "This site can't be found";
            case TOO_MANY_REDIRECTS -> "This page isn't working";
            case FILE -> "This file can't be opened";
            case EMPTY_HTTP_ERROR -> "No page was sent";
            case BROKEN_PAGE -> "This page could not be shown";
            case CERT_REVOKED -> "This site's certificate was revoked";
            case INTEGRITY -> "This file was not what the page expected";
        };
    }

    /** What went wrong, in words a person may act on. */
    private static String what(LoadError code) {
        // Unlike title, each code gets its own sentence here; this is also an exhaustive switch
        // with no default, so a new LoadError needs a case here as well.
        return switch (code) {
            case INVALID_ADDRESS -> "Check the address and try again.";
            case UNSUPPORTED -> "Nothing here loads addresses of this kind.";
            case ADDRESS_REFUSED -> "The site is on a private or local network address. Only public addresses are connected to unless the network settings allow private ones.";
            case TLS -> "The site's certificate could not be verified or the secure connection failed, so nothing was loaded.";
            case CERT_REVOKED -> "The site's certificate was withdrawn by the authority that issued it, so the connection was refused. It can't be allowed.";
            case BLOCKED -> "The request was blocked before it was sent.";
            case BLOCKED_PORT -> "The address uses a port that browsers do not connect to, so nothing was sent.";
            case BLOCKED_MIXED -> "A secure page asked for something over an insecure connection, so it was not loaded.";
            case NETWORK -> "The site may be down, or the connection may be offline.";
            case CONNECTION_REFUSED -> "The site refused the connection. It may be down, or not serve this address.";
            case CONNECTION_RESET -> "The connection was cut off before the page arrived.";
            case TIMED_OUT -> "The site took too long to answer.";
            case NAME_NOT_RESOLVED -> "The site's name has no address. Check the address, or the connection may be offline.";
            case TOO_MANY_REDIRECTS -> "The site redirected too many times, or in a loop.";
            case FILE -> "The file may have moved or been deleted, it may not be readable, or file: access may be turned off.";
            case EMPTY_HTTP_ERROR -> "The address answered with an error status and no page to show.";
            case BROKEN_PAGE -> "Its markup arrived, but no page could be built from it. The log has the details.";
            case INTEGRITY -> "The file's contents do not match the integrity value its page gave, so it was not used.";
        };
    }

    /**
     * The page itself. Every string is escaped. {@code retryAddress} is the
     * address the "Try again" link loads; null leaves the page without a way
     * to try again.
     */
    static String html(LoadError code, String address, String detail, String retryAddress) {
        // 1024 is only a starting capacity; the builder grows as the data URIs and text are
        // appended.
        StringBuilder b = new StringBuilder(1024);
        // title(code) is computed and escaped twice, once for the tab title and once for the h1
        // heading, so both always show the same text.
        b.append("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>").append(esc(title(code)))
                .append("</title><link rel=\"icon\" type=\"image/svg+xml\" href=\"")
                .append(ICON).append("\"><style>")
                // the styles are inline: the page loads no stylesheet of its own
                .append("body{font:16px sans-serif;color:#E9EEF2;background:#0D1620 url(").append(CHEVRONS)
                .append(");margin:0;padding:72px 24px}")
                .append("main{max-width:560px;margin:0 auto}h1{font-size:24px;margin:0 0 12px}")
                .append("p{line-height:1.5;margin:0 0 12px}.d{color:#8FA3B5;font-size:13px;word-break:break-all}")
                .append("a{display:inline-block;margin-top:8px;padding:8px 16px;border-radius:6px;background:#3AA0DB;")
                .append("color:#0D1620;text-decoration:none}")
                .append("</style></head><body><main><h1>").append(esc(title(code))).append("</h1><p>")
                .append(esc(what(code))).append("</p>");
        // Null and empty both leave out the paragraph; the .d class gives the address and detail
        // small muted text, and its break-all lets one long address wrap.
        if (address != null && !address.isEmpty()) {
            b.append("<p class=\"d\">").append(esc(address)).append("</p>");
        }
        if (detail != null && !detail.isEmpty()) {
            b.append("<p class=\"d\">").append(esc(detail)).append("</p>");
        }
        // Only null leaves out the link; an empty retryAddress still writes an empty href, which
        // points at the current document. Escaping the double quote keeps the value inside the
        // href attribute.
        if (retryAddress != null) {
            b.append("<a href=\"").append(esc(retryAddress)).append("\">Try again</a>");
        }
        return b.append("</main></body></html>").toString();
    }

    /**
     * Replaces the four characters that can end text or a double-quoted attribute; single quotes
     * pass through unchanged, and every attribute the page writes is double-quoted. Example: a<b"c
     * becomes a&lt;b&quot;c. A null s throws at s.length(), so html checks address, detail and
     * retryAddress before calling it.
     */
    private static String esc(String s) {
        StringBuilder out = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&' -> out.append("&amp;");
                case '<' -> out.append("&lt;");
                case '>' -> out.append("&gt;");
                case '"' -> out.append("&quot;");
                default -> out.append(c);
            }
        }
        return out.toString();
    }
}
