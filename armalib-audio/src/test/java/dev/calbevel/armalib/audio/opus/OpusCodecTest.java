/*
 * Encodes one stereo frame of a 440 Hz tone to an Opus packet and decodes it twice, checking the
 * packet size and that the tone survives.
 */
package dev.calbevel.armalib.audio.opus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class OpusCodecTest {

    @Test
    void encodesAndDecodesOneStereoFrame() {
        assertTrue(OpusCodec.available(), () -> "Opus is not available: " + OpusCodec.unavailableCause());
        short[] frame = new short[OpusCodec.FRAME_SIZE * OpusCodec.CHANNELS];
        // Each 440 Hz sample of amplitude 8000 goes into both interleaved channels.
        for (int i = 0; i < OpusCodec.FRAME_SIZE; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / OpusCodec.SAMPLE_RATE));
            frame[2 * i] = s;
            frame[2 * i + 1] = s;
        }
        try (OpusCodec.Encoder encoder = new OpusCodec.Encoder(); OpusCodec.Decoder decoder = new OpusCodec.Decoder()) {
            byte[] packet = encoder.encode(frame);
            assertNotNull(packet);
            assertTrue(packet.length > 0 && packet.length <= OpusCodec.MAX_PACKET_SIZE);
            short[] first = decoder.decode(packet);
            short[] second = decoder.decode(encoder.encode(frame));
            assertEquals(frame.length, first.length);
            long energy = 0;
            // The energy comes from the second decode, since a decoder's first frame may still
            // carry start-up delay.
            for (short s : second) {
                energy += Math.abs(s);
            }
            // The bound means a mean absolute sample above 1000. An undamaged sine of amplitude
            // 8000 averages about 5093.
            assertTrue(energy > frame.length * 1000L, "the decoded frame holds the tone");
        }
    }
}
