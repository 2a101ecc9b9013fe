// Stand-in for the youtube-source plugin's Web client (served by no registry).
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.UnreachableClient;

public class Web extends UnreachableClient {

    private static volatile String poToken;
    private static volatile String visitorData;

    public static void setPoTokenAndVisitorData(String poToken, String visitorData) {
        Web.poToken = poToken;
        Web.visitorData = visitorData;
    }
}
