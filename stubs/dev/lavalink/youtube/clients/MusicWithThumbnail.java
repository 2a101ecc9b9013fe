// Stand-in for the youtube-source plugin's MusicWithThumbnail client (served by no registry), one of the default clients.
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.UnreachableClient;

public class MusicWithThumbnail extends UnreachableClient {
}
