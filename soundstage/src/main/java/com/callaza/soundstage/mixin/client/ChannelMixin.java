/*
 * Hands the play, pause and resume of a channel whose stream is a JitterAudioStream to that stream
 * and its group, in place of OpenAL's own calls. Every hook first tests the stream's type, so
 * channels with any other stream behave exactly as vanilla. Attaching a stream binds the channel's
 * source to it, and each refill pass reports unqueued and queued buffer counts. After each stream
 * update, the source's playback position is read in the most detailed form the device supports and
 * is passed on with a nanosecond timestamp and the device handle.
 */
package com.callaza.soundstage.mixin.client;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.audio.Channel;
import com.callaza.soundstage.client.audio.JitterAudioStream;
import com.callaza.soundstage.client.audio.QuietExit;

import net.minecraft.client.sounds.AudioStream;

import org.lwjgl.openal.AL10;
import org.lwjgl.openal.ALC10;
import org.lwjgl.openal.SOFTSourceLatency;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(Channel.class)
public class ChannelMixin {

    @Shadow @Final private int source;
    /**
     * Every hook reads this field to decide whether the channel is taken over; any stream that is
     * not a JitterAudioStream gets vanilla's calls.
     */
    @Shadow private AudioStream stream;
    /**
     * Output array reused by both 64-bit source queries, so reading the clock on each update
     * allocates nothing; element 0 receives the sample position and element 1 the value paired
     * with it.
     */
    @Unique private final long[] soundstage$sampleClock = new long[2];


    /// A stream joining its group starts aligned to the group clock, or else at the group's start; if neither
    /// applies, it plays as vanilla would.
    @WrapOperation(method = "play", at = @At(value = "INVOKE", target = "Lorg/lwjgl/openal/AL10;alSourcePlay(I)V"))
    private void soundstage$alignJoiningSource(int source, Operation<Void> original) {
        if (stream instanceof JitterAudioStream jitter) {
            if (QuietExit.closing()) {
                return; // Nothing starts while the sound engine is closing.
            }
            // The stream is told its source before either start attempt; a true result from an
            // attempt means the stream has handled the start, so vanilla's play call is skipped.
            jitter.starting(source);
            JitterAudioStream.probeDeviceClockSupport();
            if (jitter.playAlignedToGroup(source)) {
                return;
            }
            if (jitter.playAtGroupStart(source)) {
                return;
            }
        }
        // Reached for any other stream and when both attempts decline, so a jitter stream still
        // starts as vanilla would.
        original.call(source);
    }

    /// A paused stream pauses together with its group instead of through vanilla's call.
    @WrapOperation(method = "pause", at = @At(value = "INVOKE", target = "Lorg/lwjgl/openal/AL10;alSourcePause(I)V"))
    private void soundstage$pauseWithGroup(int source, Operation<Void> original) {
        if (stream instanceof JitterAudioStream jitter) {
            jitter.pauseWithGroup(source);
            // Vanilla's pause is never called for a jitter stream; pausing is left to the group.
            return;
        }
        original.call(source);
    }

    /// A resumed stream resumes together with its group instead of through vanilla's call.
    @WrapOperation(method = "unpause", at = @At(value = "INVOKE", target = "Lorg/lwjgl/openal/AL10;alSourcePlay(I)V"))
    private void soundstage$resumeWithGroup(int source, Operation<Void> original) {
        if (stream instanceof JitterAudioStream jitter) {
            jitter.resumeWithGroup(source);
            return;
        }
        original.call(source);
    }

    /**
     * Runs once attaching has finished; the attached argument is tested, so a non-jitter stream
     * binds nothing.
     */
    @Inject(method = "attachBufferStream", at = @At("TAIL"))
    private void soundstage$bindSource(AudioStream attached, CallbackInfo ci) {
        if (attached instanceof JitterAudioStream jitter) {
            jitter.bindSource(source);
        }
    }

    @Inject(method = "removeProcessedBuffers", at = @At("TAIL"))
    private void soundstage$trackUnqueuedBuffers(CallbackInfoReturnable<Integer> cir) {
        if (stream instanceof JitterAudioStream jitter) {
            // The injected method returns how many buffers it removed; a pass that removed none
            // sends no notice.
            int removed = cir.getReturnValueI();
            if (removed > 0) {
                jitter.onBuffersUnqueued(removed);
            }
        }
    }

    /// After each stream update, hands the stream its source properties and queued buffer count, and reports
    /// the source's playback clock while it is playing.
    @Inject(method = "updateStream", at = @At("TAIL"))
    private void soundstage$readRenderClock(CallbackInfo ci) {
        if (stream instanceof JitterAudioStream jitter) {
            jitter.writeProperties(source);
            jitter.followEnvironment(source);
            jitter.releaseHeldGroupIfDue();
            // Read at the end of the update, so the count includes any buffers the update just
            // queued.
            jitter.onBuffersQueued(AL10.alGetSourcei(source, AL10.AL_BUFFERS_QUEUED));
            // A stopped, paused or not-yet-started source returns here after its properties and
            // queue count are handed over, so it reports no clock.
            if (AL10.alGetSourcei(source, AL10.AL_SOURCE_STATE) != AL10.AL_PLAYING) {
                return;
            }
            // Three readings in order of preference: offset with device clock, then fixed-point
            // offset with latency, then a plain integer query with latency 0.
            if (JitterAudioStream.probeClockReadSupport()) {
                // The source's sample offset paired with the device clock.
                SOFTSourceLatency.alGetSourcei64vSOFT(source, 4610, soundstage$sampleClock);
                jitter.onDeviceClockMeasure(soundstage$sampleClock[0], soundstage$sampleClock[1]);
            } else {
                long context = ALC10.alcGetCurrentContext();
                // With no current context, device 0 is passed instead of a lookup on a missing
                // context.
                long device = context == 0 ? 0 : ALC10.alcGetContextsDevice(context);
                if (JitterAudioStream.probeSourceLatencySupport()) {
                    // Sample offset in 32.32 fixed point, paired with the source latency.
                    SOFTSourceLatency.alGetSourcei64vSOFT(source, 4608, soundstage$sampleClock);
                    // Dividing by 2^32 turns the 32.32 value into fractional samples; for example,
                    // a raw value of 3·2^32 + 2^31 becomes 3.5.
                    jitter.onRenderClock(soundstage$sampleClock[0] / 4294967296.0, soundstage$sampleClock[1], System.nanoTime(), device);
                } else {
                    // This fallback reads a plain int property, so the position has no fractional
                    // part, and the latency is passed as 0.
                    jitter.onRenderClock(AL10.alGetSourcei(source, 4133), 0L, System.nanoTime(), device);
                }
            }
        }
    }
}
