// Stand-in for the youtube-source plugin's Tv client (served by no registry).
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.UnreachableClient;

public class Tv extends UnreachableClient {
    @Override
    public boolean supportsOAuth() {
        return true;
    }
}
