/*
 * Compares serialized origins. Same-origin is exact equality excluding "null". Same-site also
 * requires the same scheme and compares registrable domains from the public suffix data, falling
 * back to exact host equality. site builds the scheme plus registrable domain string.
 */
package dev.calbevel.armaweave.net.fetch;

import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.cookie.PublicSuffixes;

final class Sites {

    private Sites() {}

    static boolean sameOrigin(String a, String b) {
        return a != null && b != null && !a.equals("null") && a.equals(b);
    }

    static boolean sameSite(String a, String b) {
        if (a == null || b == null || a.equals("null") || b.equals("null")) {
            return false;
        }
        // Equal strings succeed without parsing.
        if (a.equals(b)) {
            return true;
        }
        Url x = Url.parse(a);
        Url y = Url.parse(b);
        if (x == null || y == null || x.host() == null || y.host() == null || !x.scheme().equals(y.scheme())) {
            return false;
        }
        String rx = PublicSuffixes.get().registrableDomain(x.host());
        String ry = PublicSuffixes.get().registrableDomain(y.host());
        if (rx == null || ry == null) {
            // When either host has no registrable domain, the hosts themselves must be identical.
            return x.host().equals(y.host());
        }
        return rx.equals(ry);
    }

    static String site(Url u) {
        String host = u.host() == null ? "" : u.host();
        String reg = PublicSuffixes.get().registrableDomain(host);
        return u.scheme() + "://" + (reg != null ? reg : host);
    }
}
