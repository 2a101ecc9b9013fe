/*
 * Checks the Brotli decoder by its two entry points: the one-shot decode over a byte range with a
 * cap on output size, and the InputStream wrapper. The same fixed stream must give TEXT both ways.
 * Failures must follow too: input cut short, or output past the cap, raises
 * IllegalArgumentException in memory and IOException from the stream.
 */
package dev.calbevel.armaweave.brotli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HexFormat;
import org.junit.jupiter.api.Test;

class BrotliTest {
    private static final String TEXT = "The quick brown fox jumps over the lazy dog. The quick brown fox jumps over the "
            + "lazy dog again, and then the dog sleeps.";
    /** TEXT compressed by Debian's brotli 1.0.9 command at quality 11 (it refers to the static dictionary). */
    private static final byte[] STREAM = HexFormat.of().parseHex("a1b8030060a4441ddf82581d912e504601bed0244977"
            + "15f6064e3870989525f94f7270bae7b0df2de1507bb65a8e2767d1c4a347179777da7fd814b40426d4f93ad1008eb16405");

    @Test
    void decodesInMemoryAndAsAStream() throws IOException {
        // TEXT is 120 ASCII bytes, so the cap of 1000 leaves room and the whole array, offset 0 to
        // STREAM.length, must decode without error.
        assertEquals(TEXT, new String(Brotli.decode(STREAM, 0, STREAM.length, 1000), StandardCharsets.UTF_8));
        try (InputStream in = Brotli.decoding(new ByteArrayInputStream(STREAM))) {
            assertEquals(TEXT, new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    @Test
    void refusesCutStreamsAndOutputPastTheLimit() {
        // Only 30 bytes of the stream are given here, so the decoder runs out of input before the
        // final block and must refuse rather than return a partial text.
        assertThrows(IllegalArgumentException.class, () -> Brotli.decode(STREAM, 0, 30, 1000));
        // With a cap of 50, the decoder must stop at the 120 bytes of TEXT instead of growing its
        // output.
        assertThrows(IllegalArgumentException.class, () -> Brotli.decode(STREAM, 0, STREAM.length, 50));
        InputStream cut = Brotli.decoding(new ByteArrayInputStream(Arrays.copyOf(STREAM, 30)));
        assertThrows(IOException.class, cut::readAllBytes);
        // A second read of the same cut stream must fail again, so the error stays in place and is
        // not mistaken for a clean end of data.
        assertThrows(IOException.class, cut::readAllBytes);
    }
}
