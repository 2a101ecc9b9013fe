/*
 * Hooks the audio library's startup and channel release. During init, the device's source count is
 * captured first and then used to size the streaming pool; this relies on vanilla calling
 * getChannelCount before its first clamp. If it did not, the count would stay 0 and the pool would
 * keep vanilla's size. At the end of init the speaker format and slot tracking are refreshed.
 * After that, every release the streaming pool accepts frees one slot.
 * The context is created with the HRTF stance of init's directional audio argument and the output
 * limiter merged in.
 */
package com.callaza.soundstage.mixin.client;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.mojang.blaze3d.audio.Library;
import com.callaza.soundstage.client.audio.SpeakerFormat;
import com.callaza.soundstage.client.audio.StreamingSlots;
import com.callaza.soundstage.core.ContextAttributes;
import com.callaza.soundstage.core.acoustics.data.AcousticsData;

import org.lwjgl.openal.ALC10;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/// Raises vanilla's streaming source pool and keeps [StreamingSlots] informed of its size and of freed slots.
@Mixin(Library.class)
public class LibraryMixin {

    /**
     * Stays 0 until init's getChannelCount call is seen; only the pool sizing reads it.
     */
    @Unique private int soundstage$deviceSources;

    /// The context takes the directional audio stance as its HRTF, where the device offers one, and the output limiter.
    @WrapOperation(method = "init", at = @At(value = "INVOKE", target = "Lorg/lwjgl/openal/ALC10;alcCreateContext(J[I)J"))
    private long soundstage$mergeContextAttributes(long device, int[] attributes, Operation<Long> create,
            @Local(argsOnly = true) boolean directionalAudio) {
        return create.call(device, ContextAttributes.merge(attributes, ALC10.alcIsExtensionPresent(device, "ALC_SOFT_HRTF"), directionalAudio));
    }

    /// Remembers how many sources the device offers.
    @ModifyExpressionValue(method = "init", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/audio/Library;getChannelCount()I"))
    private int soundstage$readDeviceSources(int sources) {
        soundstage$deviceSources = sources;
        return sources;
    }

    /// Raises the streaming pool to the configured size, capped at half the device's sources and never below
    /// vanilla's own size.
    @ModifyExpressionValue(method = "init", at = @At(value = "INVOKE", target = "Lnet/minecraft/util/Mth;clamp(III)I", ordinal = 0))
    private int soundstage$raiseStreamingPool(int streamingChannels) {
        int desired = AcousticsData.defaults().voices().streamingPool();
        // Example: vanilla's clamp gives 8, the configured size is 32 and the device has 256
        // sources, so the pool is max(8, min(32, 128)) = 32. With 40 sources it is max(8, min(32,
        // 20)) = 20. A configured size below 8 leaves 8.
        int pool = Math.max(streamingChannels, Math.min(desired, soundstage$deviceSources / 2));
        StreamingSlots.pool(pool);
        return pool;
    }

    /// Once the engine is up, speaker formats and streaming slots are refreshed.
    @Inject(method = "init", at = @At("TAIL"))
    private void soundstage$readEngineCaps(CallbackInfo ci) {
        SpeakerFormat.engineStarted();
        StreamingSlots.freed();
    }

    /// A channel released back to the streaming pool frees a streaming slot.
    @ModifyExpressionValue(
        method = "releaseChannel",
        at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/audio/Library$ChannelPool;release(Lcom/mojang/blaze3d/audio/Channel;)Z", ordinal = 1)
    )
    private boolean soundstage$streamingSlotFreed(boolean released) {
        // Ordinal 1 selects the second release call in releaseChannel; only a true result counts
        // as a freed slot.
        if (released) {
            StreamingSlots.freed();
        }
        return released;
    }
}
