/*
 * Lets the mod's float speaker format reach OpenAL by answering OpenAlUtil's format lookup before
 * vanilla's own mapping runs.
 */
package com.callaza.soundstage.mixin.client;

import com.mojang.blaze3d.audio.OpenAlUtil;
import com.callaza.soundstage.client.audio.SpeakerFormat;

import javax.sound.sampled.AudioFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(OpenAlUtil.class)
public class OpenAlUtilMixin {

    /// The speaker format ([SpeakerFormat]) maps to 32-bit float mono (AL_FORMAT_MONO_FLOAT32); every other
    /// format falls through to vanilla untouched.
    @Inject(method = "audioFormatToOpenAl", at = @At("HEAD"), cancellable = true)
    private static void soundstage$monoFloat(AudioFormat format, CallbackInfoReturnable<Integer> cir) {
        if (SpeakerFormat.isSpeakerFloat(format)) {
            // Setting a return value in a cancellable HEAD inject ends the method there, so
            // vanilla's mapping never sees this format and cannot reject it.
            cir.setReturnValue(65552);
        }
    }

}
