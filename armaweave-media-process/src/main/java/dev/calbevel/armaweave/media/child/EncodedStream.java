/*
 * Turns what an encoder gives out into Chunk messages for one session. H.264 and HEVC come out of
 * the encoders in Annex B; unless the host asked for Annex B they are rewritten length-prefixed,
 * and each new set of parameter sets becomes a new configuration record. Each chunk carries how
 * long the encoder took with it, from the time its input was sent.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.function.Consumer;

/** The encoded output of one session, sent to the host as Chunk messages. */
final class EncodedStream implements ChildProvider.Chunks {

    private final Consumer<ByteBuffer> send;
    private final int id;
    /** Rewrites Annex B to length-prefixed; null when the chunks go as they come. */
    private final AnnexB annexB;
    private final WorkClock clock = new WorkClock(true);
    /** The last facts given, so a new configuration record keeps the stream's size and colour. */
    private ChildProvider.Facts facts;

    EncodedStream(Consumer<ByteBuffer> send, int id, String codec, String codecString, boolean annexB) {
        this.send = send;
        this.id = id;
        boolean nal = "AVC".equals(codec) || "HEVC".equals(codec);
        this.annexB = nal && !annexB ? new AnnexB("HEVC".equals(codec), true) : null;
    }

    /** An input with this pts was handed to the encoder. */
    void sent(long ptsNanos) {
        clock.sent(ptsNanos, System.nanoTime());
    }

    /** Forgets the inputs still in the encoder. */
    void clear() {
        clock.clear();
    }

    @Override
    public void chunk(long ptsNanos, long durationNanos, boolean key, byte[] data, ChildProvider.Facts facts) {
        if (facts != null) {
            this.facts = facts;
        }
        boolean config = facts != null;
        byte[] description = facts != null ? facts.description() : null;
        if (annexB != null) {
            ByteBuffer out = ByteBuffer.allocate(AnnexB.capacity(data.length));
            try {
                int n = annexB.convert(ByteBuffer.wrap(data), data.length, out);
                data = Arrays.copyOf(out.array(), n);
            } catch (IOException e) {
                throw new IllegalStateException(e.getMessage(), e);
            }
            byte[] record = annexB.record();
            if (record != null) {
                config = true;
                description = record;
            }
        }
        var f = this.facts != null ? this.facts : ChildProvider.Facts.video(0, 0, 0, 0, 0, 0);
        send.accept(new Msg.Chunk(id, ptsNanos, durationNanos, key, data, config, description,
                f.width(), f.height(), f.sampleRate(), f.channels(), f.primaries(), f.transfer(),
                f.matrix(), f.range(), Math.max(0, clock.took(ptsNanos, System.nanoTime()))).write());
    }
}
