/*
 * Routes media element calls from a document to its host shell, and state the shell reports back
 * to one listener. Each outgoing call checks document.host at call time, and the per-element calls
 * also need the element connected. Detached or hostless media therefore cause no shell calls,
 * while local bookkeeping such as generations and the scripted flag still changes.
 */
package dev.calbevel.armaweave.dom;

import dev.calbevel.armaweave.embed.MediaCommand;
import dev.calbevel.armaweave.embed.MediaState;
import dev.calbevel.armaweave.html.Element;

/**
 * The link between one document's media elements and the shell hosting the document.
 * Calls reach the shell only when the document has a host.
 */
public final class MediaLink {

    private final Document document;
    /**
     * Single slot: a later listener call replaces the previous one, and while it is null received
     * does nothing.
     */
    private Listener listener;
    private boolean activated;

    MediaLink(Document document) {
        this.document = document;
    }

    /** Installs the one listener every media element reports to. */
    public void listener(Listener listener) {
        this.listener = listener;
    }

    public void watch(Element media) {
        // The flag is set only once, so the shell hears of an element at most once; if the element
        // was unconnected or hostless at that first call, this method never tells the shell later.
        if (media.mediaScripted()) return;
        media.mediaScripted(true);
        if (document.host != null && document.connected(media)) document.host.mediaScripted(media);
    }

    /** Gives the element a new media generation, tells the shell when connected, and returns the generation. */
    public int reload(Element media) {
        // The generation advances even when the shell is not told.
        int generation = media.nextMediaGeneration();
        if (document.host != null && document.connected(media)) document.host.mediaReload(media);
        return generation;
    }

    /** Whether the element is connected to a document that has a shell. */
    public boolean playable(Element media) {
        return document.host != null && document.connected(media);
    }

    /** The shell's HTMLMediaElement.canPlayType answer, or the empty string with no shell. */
    public String canPlayType(String type) {
        return document.host == null ? "" : document.host.mediaCanPlay(type);
    }

    /** Passes a command to the shell, if there is one. */
    public void command(MediaCommand command) {
        if (document.host != null) document.host.mediaCommand(command);
    }

    /** State the shell reported for one element, passed on to the listener. */
    public void received(Element media, MediaState state) {
        if (listener != null) listener.state(media, state);
    }

    /** Marks the document's media as activated; this stays set. */
    public void activate() {
        activated = true;
    }

    public boolean activated() {
        return activated;
    }

    public interface Listener {
        void state(Element media, MediaState state);
    }
}
