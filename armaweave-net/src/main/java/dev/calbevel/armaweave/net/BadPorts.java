/*
 * The Fetch standard's list of ports that requests must never reach, since other protocols listen
 * there. The settings' allowed ports lift entries from the list.
 */
package dev.calbevel.armaweave.net;

import dev.calbevel.armaweave.load.Url;

import java.util.Set;

/** The bad-port list of the Fetch standard. */
public final class BadPorts {

    private static final Set<Integer> BAD = Set.of(0, 1, 7, 9, 11, 13, 15, 17, 19, 20, 21, 22, 23, 25, 37,
            42, 43, 53, 69, 77, 79, 87, 95, 101, 102, 103, 104, 109, 110, 111, 113, 115, 117, 119, 123,
            135, 137, 139, 143, 161, 179, 389, 427, 465, 512, 513, 514, 515, 526, 530, 531, 532, 540,
            548, 554, 556, 563, 587, 601, 636, 989, 990, 993, 995, 1719, 1720, 1723, 2049, 3659, 4045,
            4190, 5060, 5061, 6000, 6566, 6665, 6666, 6667, 6668, 6669, 6679, 6697, 10080);

    private BadPorts() {
    }

    /** Whether {@code url}'s port (or its scheme's default) is blocked under {@code settings}. */
    public static boolean blocked(Url url, NetSettings settings) {
        int port = url.port() >= 0 ? url.port() : Url.defaultPort(url.scheme());
        return BAD.contains(port) && !settings.allowedPorts().contains(port);
    }
}
