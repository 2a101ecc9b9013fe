/*
 * Turns the server's private-network setting and the requester's operator standing into a yes or
 * no, into the kind of reference a load is described by, and into a chat key that explains a
 * refusal. permits is the single rule, and reference builds on it. messageFor finds a
 * PrivateAddressRefusedException in a failure and uses the platform flag set where it was thrown
 * to pick the key. Every member is static and stateless.
 */
package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.track.AudioReference;

/// Deciding what the private-network override admits, and saying why a load was refused.
///
/// The override admits a load only when the server allows it and the requester is an operator.
public final class PrivateNetworkAccess {

    /// Refused because the server does not allow operators to reach its own network.
    public static final String REFUSED_BY_SERVER = "chat.soundstage.refused.private_network";

    /// Refused because the requester may not read the server's network.
    public static final String REFUSED_NOT_OPERATOR = "chat.soundstage.refused.private_network_operator";

    /// Refused because a platform source resolved only to non-public addresses.
    public static final String REFUSED_PLATFORM = "chat.soundstage.refused.private_network_platform";

    /// A link that is written like a web address but that cannot be read as one.
    public static final String REFUSED_HOST_FORM = "chat.soundstage.refused.host_form";

    private PrivateNetworkAccess() {}

    /// Whether a load may reach this server's own non-public addresses: the server permits it,
    /// and the requester is one of its operators.
    public static boolean permits(boolean allowPrivateNetworkHosts, boolean operator) {
        return allowPrivateNetworkHosts && operator;
    }

    /// How a load describes itself. An admitted load is an [AdmittedReference]; any other is a
    /// plain [AudioReference].
    public static AudioReference reference(String identifier, boolean allowPrivateNetworkHosts, boolean operator) {
        // Both branches pass null for the remaining fields, so only the identifier and the type of
        // the reference carry the decision.
        return permits(allowPrivateNetworkHosts, operator)
                ? new AdmittedReference(identifier, null, null)
                : new AudioReference(identifier, null);
    }

    /// Whether an identifier is written like a web address but cannot be parsed as a link.
    public static boolean unreadableHost(String identifier) {
        // A null identifier answers false rather than throwing.
        return identifier != null && Link.isWebLink(identifier.strip()) && Link.parse(identifier) == null;
    }

    /// The key for a throwable naming a refused private address, walking the cause chain so the
    /// reason survives wrappers - or null when nothing in it was that refusal. A refusal from a
    /// platform is told apart from one caused by this server's setting.
    public static String messageFor(Throwable failure, boolean allowPrivateNetworkHosts) {
        // The next step is null when a throwable names itself as its cause, so a self-referencing
        // chain ends instead of looping. The first refusal found wins.
        for (var at = failure; at != null; at = at.getCause() == at ? null : at.getCause()) {
            if (at instanceof PrivateAddressRefusedException refused) {
                if (refused.platform()) {
                    return REFUSED_PLATFORM;
                }
                // With the setting off, every requester is refused by the server. With it on, a
                // refusal can only mean the requester was not an operator, so
                // allowPrivateNetworkHosts true gives REFUSED_NOT_OPERATOR.
                return allowPrivateNetworkHosts ? REFUSED_NOT_OPERATOR : REFUSED_BY_SERVER;
            }
        }
        return null;
    }
}
