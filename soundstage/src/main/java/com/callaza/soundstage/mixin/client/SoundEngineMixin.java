/*
 * Runs at the end of every source update. It hands the engine's executor to QuietExit and, when a
 * sample is wanted, queues a device clock sample on that executor instead of taking it on the
 * calling thread.
 */
package com.callaza.soundstage.mixin.client;

import com.callaza.soundstage.client.audio.AudioDecoder;
import com.callaza.soundstage.client.audio.DeviceClockSampler;
import com.callaza.soundstage.client.audio.QuietExit;

import net.minecraft.client.Camera;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// After each source update, samples the device clock on the sound engine's executor while anything is being heard.
@Mixin(SoundEngine.class)
public class SoundEngineMixin {

    @Shadow @Final private SoundEngineExecutor executor;
    @Shadow private boolean loaded;

    @Inject(method = "updateSource", at = @At("TAIL"))
    private void soundstage$sampleDeviceClock(Camera camera, CallbackInfo ci) {
        // Called on every update, even when the engine is not loaded or nothing is heard.
        QuietExit.useSoundThread(executor);
        if (loaded && camera.isInitialized() && AudioDecoder.hearsAny()) {
            // The sample is queued rather than run here, so it runs later, in order with the
            // executor's other sound work.
            executor.execute(DeviceClockSampler::sample);
        }
    }
}
