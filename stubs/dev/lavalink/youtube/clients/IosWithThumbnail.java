// Stand-in for the youtube-source plugin's IosWithThumbnail client (served by no registry).
package dev.lavalink.youtube.clients;

import dev.lavalink.youtube.clients.skeleton.UnreachableClient;

public class IosWithThumbnail extends UnreachableClient {
}
