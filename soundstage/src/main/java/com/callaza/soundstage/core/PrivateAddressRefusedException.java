/*
 * Thrown where a link resolves only to private or special addresses. platform tells a refusal made
 * for a platform's own resolver (which ignores the server setting) from one made under the server's
 * allowPrivateNetworkHosts rule; PrivateNetworkAccess.messageFor picks the chat key by it.
 */
package com.callaza.soundstage.core;

import java.net.UnknownHostException;

/** A host refused because it resolves only to non-public addresses. */
public class PrivateAddressRefusedException extends UnknownHostException {

    private final boolean platform;

    public PrivateAddressRefusedException(String message, boolean platform) {
        super(message);
        this.platform = platform;
    }

    /** Whether a platform's resolver refused it, rather than this server's setting. */
    public boolean platform() {
        return platform;
    }
}
