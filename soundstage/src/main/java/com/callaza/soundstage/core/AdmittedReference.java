/*
 * A load reference that may reach this server's own non-public addresses, because the server
 * permits it and an operator asked. Only the admitted HTTP source answers it; a redirect it finds
 * is handed back wrapped the same way, so the admission follows the redirect.
 */
package com.callaza.soundstage.core;

import com.sedmelluq.discord.lavaplayer.container.MediaContainerDescriptor;
import com.sedmelluq.discord.lavaplayer.track.AudioReference;

/// An [AudioReference] admitted to non-public addresses.
public final class AdmittedReference extends AudioReference {

    public AdmittedReference(String identifier, String title, MediaContainerDescriptor containerDescriptor) {
        super(identifier, title, containerDescriptor);
    }

    /// The same reference, admitted.
    public static AdmittedReference of(AudioReference reference) {
        return reference instanceof AdmittedReference admitted ? admitted
                : new AdmittedReference(reference.identifier, reference.title, reference.containerDescriptor);
    }
}
