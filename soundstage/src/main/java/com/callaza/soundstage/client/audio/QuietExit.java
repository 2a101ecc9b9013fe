/*
 * Handles leaving a world for the speakers, and gates other leaving work so that it runs only
 * once. begin() closes the gate, collects every receiver's streams, silences them on the sound
 * thread, stops them in the sound manager, and finally clears the decoders. Other code checks
 * closing() or routes its work through unlessClosing(), and joined() reopens the gate for the next
 * world. Silencing needs the executor supplied through useSoundThread(); until then it is skipped.
 */
package com.callaza.soundstage.client.audio;

import com.callaza.soundstage.core.ExitGate;

import dev.calbevel.armalib.media.ArmaMedia;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import net.minecraft.client.Minecraft;

import org.slf4j.LoggerFactory;

/**
 * Quiets the speakers on leaving a world. Silencing runs on the sound thread,
 * and leaving waits for it only a short time before going on.
 */
public final class QuietExit {
    /** The gate for leaving work, built on whether the media engine has shut down. */
    private static final ExitGate GATE = new ExitGate(ArmaMedia::isShutDown);

    /** How long leaving waits for the sound thread to silence the speakers. */
    private static final long SILENCE_WAIT_MILLIS = 500;

    /**
     * Written by useSoundThread() and read by begin() on another thread, so it is volatile. While
     * it is null, silencing is skipped.
     */
    private static volatile Executor soundThread;

    private QuietExit() {
    }

    /** Whether other leaving work should hold off: Soundstage is already on it. */
    public static boolean closing() {
        return !GATE.admits();
    }

    /**
     * Runs {@code action} behind this step's gate, skipping it once leaving has begun.
     *
     * @return true if it ran
     */
    public static boolean unlessClosing(Runnable action) {
        return GATE.runIfAdmitted(action);
    }

    /** Reopens for the next session. Further leaving work is admitted again. */
    public static void joined() {
        GATE.open();
    }

    /** The executor that runs work on the sound thread. */
    public static void useSoundThread(Executor executor) {
        soundThread = executor;
    }

    /**
     * Quiets the world's speakers as leaving a world begins: closes the gate,
     * silences and stops every stream, then clears the decoders.
     */
    public static void begin() {
        GATE.close();
        // The streams are copied while holding each receiver's own lock, so the loops below never
        // walk a map that another thread is changing.
        List<StreamingSoundInstance> streams = new ArrayList<>();
        for (ClientAudioReceiver receiver : AudioDecoder.receivers()) {
            synchronized (receiver) {
                streams.addAll(receiver.streams.values());
            }
        }
        // Silence first, then stop, then clear the decoders, which the streams were gathered from.
        silence(streams);
        Minecraft minecraft = Minecraft.getInstance();
        for (StreamingSoundInstance stream : streams) {
            minecraft.getSoundManager().stop(stream);
        }
        AudioDecoder.clear();
    }

    /**
     * Silences every speaker on the sound thread, waiting at most
     * {@link #SILENCE_WAIT_MILLIS}; a failure or timeout is logged and leaving goes on.
     */
    private static void silence(List<StreamingSoundInstance> streams) {
        Executor sound = soundThread;
        if (streams.isEmpty() || sound == null) {
            return;
        }
        // get waits at most 500 ms. On timeout the task may still run later on the sound thread,
        // while leaving carries on.
        try {
            CompletableFuture.runAsync(() -> {
                for (StreamingSoundInstance stream : streams) {
                    JitterAudioStream jitter = stream.getJitterStream();
                    if (jitter != null) {
                        jitter.silence();
                    }
                }
            }, sound).get(SILENCE_WAIT_MILLIS, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller, and leaving still continues.
            Thread.currentThread().interrupt();
        } catch (Exception e) {
            LoggerFactory.getLogger("Soundstage")
                    .warn("Soundstage: the speakers were not silenced in time on leaving", e);
        }
    }
}
