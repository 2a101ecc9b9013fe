package com.callaza.soundstage.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/** The client's rules for a receiver's frames: a speaker's share of a frame, the frames handed to its source, and which speakers hold a stream. */
class SpeakerFeedTest {

    private static byte[] stereo(short left, short right) {
        byte[] pcm = new byte[960 * 4];
        for (int i = 0; i < 960; i++) {
            pcm[i * 4] = (byte) left;
            pcm[i * 4 + 1] = (byte) (left >> 8);
            pcm[i * 4 + 2] = (byte) right;
            pcm[i * 4 + 3] = (byte) (right >> 8);
        }
        return pcm;
    }

    private static float render(ChannelMode mode, byte[] stereo, short[] surround) {
        ConfigurationRender render = new ConfigurationRender(
                new ConfigurationRender.Config(mode, null, false, 80, new SurroundDownmix.Layout(false, false, false)), 48000, null);
        ConfigurationRender.Frames frames = new ConfigurationRender.Frames() {
            public byte[] stereo(long sequence) { return sequence == 5 ? stereo : null; }
            public short[] surround(long sequence) { return sequence == 5 ? surround : null; }
        };
        return render.at(5, frames)[100];
    }

    @Test
    void eachSpeakerPlaysItsChannelOfTheFrame() {
        byte[] frame = stereo((short) 16384, (short) -8192);
        assertEquals(0.5f, render(ChannelMode.LEFT, frame, null), 1e-4);
        assertEquals(-0.25f, render(ChannelMode.RIGHT, frame, null), 1e-4);
        assertEquals(0.125f, render(ChannelMode.MONO, frame, null), 1e-4);
        // A 5.1 frame: the centre speaker plays only channel 2, whatever the stereo says.
        short[] six = new short[960 * 6];
        for (int i = 0; i < 960; i++) six[i * 6 + 2] = 8192;
        assertEquals(0.25f, render(ChannelMode.CENTER, frame, six), 1e-4);
        assertEquals(0f, render(ChannelMode.SURROUND_LEFT, frame, six), 1e-4);
    }

    @Test
    void handedFramesAreMirroredAndPlacedOnTheGroupAxis() {
        PcmHandoff handoff = PcmHandoff.FLOAT32;
        HandedFrameMap map = new HandedFrameMap();
        HeldFrame held = new HeldFrame(map, handoff);
        float[] tone = new float[960];
        java.util.Arrays.fill(tone, 0.5f);

        ByteBuffer read = handoff.window(handoff.newReadBuffer(), 2 * 960 * 4);
        held.take(tone, 10, 12, read);
        held.take(tone.clone(), 11, 13, read);
        held.handPlain(read);
        read.flip();
        assertTrue(map.handed(handoff.samples(read)));
        // The first frame after silence fades in from zero; the second is played as it came.
        assertTrue(read.getFloat(0) < 0.01f);
        assertEquals(0.5f, read.getFloat((960 + 5) * 4), 1e-6);

        // Offset 1000 in the queue lies 40 samples into the frame at group frame 13.
        assertTrue(map.locate(1000));
        assertEquals(13 * 960 + 40, map.locatedGroupSample(), 1e-9);
        assertEquals(2, map.heardDelays());
        assertEquals(960 + 40, map.queueOffsetOf(13 * 960 + 40), 1e-9);
        // A buffer the frames do not fill breaks the mirror; unqueuing more than was handed too.
        assertFalse(map.handed(480));
        assertFalse(map.retired(5));
        assertFalse(held.handTail(read));
    }

    @Test
    void dispatchKeepsOneStreamPerTargetedSpeaker() {
        SpeakerId a = new SpeakerId(1, 0, 0), b = new SpeakerId(2, 0, 0), c = new SpeakerId(3, 0, 0);
        List<String> calls = new ArrayList<>();
        Set<SpeakerId> held = new LinkedHashSet<>(List.of(a, b));
        SpeakerHost host = new SpeakerHost() {
            public Set<SpeakerId> heldSpeakers() { return held; }
            public boolean needsRestart(SpeakerId s) { return false; }
            public boolean hasLostItsChannel(SpeakerId s) { return s.equals(b); }
            public void release(SpeakerId s) { calls.add("release " + s.x()); }
            public void begin(SpeakerId s) { calls.add("begin " + s.x()); }
            public void keepAlive() { calls.add("alive"); }
        };
        SpeakerDispatch.reconcile(host, List.of(b, c));
        assertEquals(List.of("release 1", "release 2", "begin 2", "begin 3", "alive"), calls);
    }
}
