// Stand-in for the youtube-source plugin's CannotBeLoaded (the plugin is served by no registry).
package dev.lavalink.youtube;

/** A video that a client could not load. */
public class CannotBeLoaded extends Exception {
    public CannotBeLoaded(String message) {
        super(message);
    }
}
