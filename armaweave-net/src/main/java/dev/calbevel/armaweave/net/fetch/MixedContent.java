/*
 * Decides whether a URL or a serialized origin is potentially trustworthy: https or wss, loopback
 * addresses, localhost names, data URLs, about:blank and about:srcdoc, and file URLs with an
 * opaque origin. It then applies this to requests whose client origin is trustworthy. upgrade
 * rewrites plain-http image, audio and video loads to https, and blocked reports whether the
 * request's current URL must be refused.
 */
package dev.calbevel.armaweave.net.fetch;

import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.AddressSpace;

import java.net.Inet4Address;
import java.net.InetAddress;

final class MixedContent {

    private MixedContent() {}

    static boolean potentiallyTrustworthy(Url url) {
        if (url.scheme().equals("data")) {
            return true;
        }
        if (url.scheme().equals("about")) {
            return url.opaquePath() != null
                    && (url.opaquePath().equals("blank") || url.opaquePath().equals("srcdoc"));
        }
        // An origin of "null" marks the URL as opaque, and then only the file scheme counts.
        return trustworthyHost(url.scheme(), url.host(), url.origin().equals("null"));
    }

    static boolean potentiallyTrustworthyOrigin(String origin) {
        if (origin == null || origin.equals("null")) {
            return false;
        }
        Url u = Url.parse(origin);
        return u != null && trustworthyHost(u.scheme(), u.host(), false);
    }

    private static boolean trustworthyHost(String scheme, String host, boolean opaque) {
        if (opaque) {
            return scheme.equals("file");
        }
        if (scheme.equals("https") || scheme.equals("wss")) {
            return true;
        }
        if (host == null) {
            return false;
        }
        // IPv6 loopback is recognised only in this exact bracketed spelling.
        if (host.equals("[::1]")) {
            return true;
        }
        InetAddress lit = AddressSpace.literal(host);
        if (lit instanceof Inet4Address && (lit.getAddress()[0] & 0xFF) == 127) {
            return true;
        }
        // One trailing dot is ignored, so "app.localhost." is trustworthy.
        String h = host.endsWith(".") ? host.substring(0, host.length() - 1) : host;
        return h.equals("localhost") || h.endsWith(".localhost");
    }

    static boolean clientProhibits(FetchRequest r) {
        return potentiallyTrustworthyOrigin(r.origin);
    }

    static void upgrade(FetchRequest r) {
        Url u = r.currentUrl();
        // Nothing changes if the URL is already trustworthy, if its host is an IP literal, or if
        // the client origin is not trustworthy.
        if (potentiallyTrustworthy(u) || u.host() != null && AddressSpace.literal(u.host()) != null || !clientProhibits(r)) {
            return;
        }
        FetchRequest.Destination d = r.destination;
        // Only http image, audio and video requests are upgraded, and images whose initiator is
        // "imageset" are excluded.
        if (!(d == FetchRequest.Destination.IMAGE || d == FetchRequest.Destination.AUDIO
                || d == FetchRequest.Destination.VIDEO)
                || d == FetchRequest.Destination.IMAGE && r.initiator.equals("imageset")
                || !u.scheme().equals("http")) {
            return;
        }
        r.setCurrentUrl(new Url("https", u.username(), u.password(), u.host(),
                u.port() == 443 ? -1 : u.port(), u.path(), u.opaquePath(), u.query(), u.fragment()));
    }

    static boolean blocked(FetchRequest r) {
        if (!clientProhibits(r) || potentiallyTrustworthy(r.currentUrl())) {
            return false;
        }
        // A navigation to a document is never blocked here; any other untrustworthy URL from a
        // trustworthy client is blocked.
        return r.mode != FetchRequest.Mode.NAVIGATE || r.destination != FetchRequest.Destination.DOCUMENT;
    }
}
