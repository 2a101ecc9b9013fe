/*
 * Thin helpers over the media host: one hands back the host's server decoders and lets its
 * MediaException through, and one decides from the host's scope and a switch whether decoding may
 * be used.
 */
package com.callaza.soundstage.audio.media;

import dev.calbevel.armalib.media.MediaRuntime;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.codec.Decoders;
import dev.calbevel.armaweave.media.settings.Scope;

/** The server's decoders, as the media host provides them. */
final class ServerDecoders {
    private ServerDecoders() {}

    /** The server's decoders.
     *
     * @throws MediaException when the host cannot provide them */
    static Decoders of(MediaRuntime host) throws MediaException {
        // Nothing is cached here; every call asks the host.
        return host.serverDecoders();
    }

    /** Whether decoding may be used: always on a host not scoped to the server, otherwise
     *  only when {@code hostSwitch} is on. */
    static boolean on(MediaRuntime host, boolean hostSwitch) {
        return host.scope() != Scope.SERVER || hostSwitch;
    }
}
