/*
 * Gives the mod a static call into OpenAlUtil's format lookup. That lookup is also intercepted by
 * OpenAlUtilMixin, so calls through here map the speaker float format too.
 */
package com.callaza.soundstage.mixin.client;

import com.mojang.blaze3d.audio.OpenAlUtil;

import javax.sound.sampled.AudioFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/// Exposes vanilla's mapping from an AudioFormat to its OpenAL format code.
@Mixin(OpenAlUtil.class)
public interface OpenAlUtilInvoker {

    @Invoker("audioFormatToOpenAl")
    static int soundstage$audioFormatToOpenAl(AudioFormat format) {
        // Never runs once the mixin is applied, because Mixin replaces the body with the real
        // call.
        throw new AssertionError();
    }
}
