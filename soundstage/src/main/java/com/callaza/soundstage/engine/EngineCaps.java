/*
 * Records which OpenAL and ALC extensions the current context offers, so other code can decide
 * what to write without asking again. read finds the context current on this thread and its
 * device, drains both error flags, queries each extension and drains the flags again.
 */
package com.callaza.soundstage.engine;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTHRTF;

/**
 * The OpenAL capabilities, probed from the live context.
 */
public record EngineCaps(
        boolean sourceDistanceModel,   // AL_EXT_source_distance_model: per-source falloff
        boolean sourceRadius,          // AL_EXT_SOURCE_RADIUS: placed-source extent
        boolean efx,                   // ALC_EXT_EFX: EFX effect slots + filters
        boolean deferredUpdates,       // AL_SOFT_deferred_updates: batch the per-tick rewrite; absent, apply immediately
        boolean float32,               // AL_EXT_FLOAT32: float sample buffers
        boolean hrtf                   // ALC_SOFT_HRTF present and HRTF currently enabled
) {

    /**
     * Probes the context current on this thread. Error flags are drained before and after, so probing neither sees a
     * stale error nor leaves one behind.
     */
    public static EngineCaps read() {
        long context = ALC10.alcGetCurrentContext();
        // With no current context the device stays 0, and every device-level capability reads
        // false instead of being queried on a null device.
        long device = context == 0 ? 0 : ALC10.alcGetContextsDevice(context);

        AL10.alGetError();
        if (device != 0) ALC10.alcGetError(device); // drain stale flags before probing

        // HRTF counts only when the extension exists and the device reports it enabled now, so a
        // device that supports HRTF with it switched off reads false.
        EngineCaps caps = new EngineCaps(
                AL10.alIsExtensionPresent("AL_EXT_source_distance_model"),
                AL10.alIsExtensionPresent("AL_EXT_SOURCE_RADIUS"),
                device != 0 && ALC10.alcIsExtensionPresent(device, "ALC_EXT_EFX"),
                AL10.alIsExtensionPresent("AL_SOFT_deferred_updates"),
                AL10.alIsExtensionPresent("AL_EXT_FLOAT32"),
                device != 0 && ALC10.alcIsExtensionPresent(device, "ALC_SOFT_HRTF")
                        && ALC10.alcGetInteger(device, SOFTHRTF.ALC_HRTF_SOFT) != ALC10.ALC_FALSE);

        AL10.alGetError();
        if (device != 0) ALC10.alcGetError(device);
        return caps;
    }
}
