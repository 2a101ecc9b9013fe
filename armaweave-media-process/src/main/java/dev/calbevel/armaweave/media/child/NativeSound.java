/*
 * Adapts a native audio decoder to the sound interface. Each chunk is copied into a direct buffer
 * and fed to the decoder, and then all output is pulled at once. That output is trimmed by the
 * chunk's discard times and emitted as one block of 32-bit float PCM stamped by PcmClock.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

public abstract class NativeSound implements ChildProvider.Sound {

  private static final int FORMAT_F32 = 1;

  private final int[] info = new int[2];
  private final ByteBuffer read =
      ByteBuffer.allocateDirect(65_536).order(ByteOrder.nativeOrder());
  private final PcmClock clock = new PcmClock();
  private ByteBuffer in = ByteBuffer.allocateDirect(4096);
  private byte[] block = new byte[16_384];


  protected abstract void feed(ByteBuffer buffer, int length, long ptsNanos)
      throws IOException;

  protected abstract void finish() throws IOException;

  protected abstract int pull(ByteBuffer dst, int[] out) throws IOException;

  protected abstract void drop();

  @Override
  public final void decode(Msg.Decode chunk, ChildProvider.Output out) throws Exception {
    // Chunks the clock refuses never reach the decoder.
    if (!clock.begin(chunk.ptsNanos(), chunk.durationNanos())) {
      return;
    }
    byte[] data = chunk.data();
    if (in.capacity() < data.length) {
      in = ByteBuffer.allocateDirect(Math.max(data.length, in.capacity() * 2));
    }
    in.clear();
    in.put(data);
    feed(in, data.length, chunk.ptsNanos());
    emit(out, chunk.discardStartNanos(), chunk.discardEndNanos());
  }

  @Override
  public final void flush(ChildProvider.Output out) throws Exception {
    finish();
    emit(out, 0, 0);
  }

  @Override
  public final void reset() {
    drop();
    clock.reset();
  }

  private void emit(ChildProvider.Output out, long discardStartNanos, long discardEndNanos)
      throws IOException {
    int used = 0;
    int n;
    // pull writes into read from index 0 each time and fills info with rate and channels. block
    // grows by doubling to hold everything pulled.
    while ((n = pull(read, info)) > 0) {
      if (used + n > block.length) block = Arrays.copyOf(block, Math.max(block.length * 2, used + n));
      read.get(0, block, used, n);
      used += n;
    }
    int rate = info[0];
    int channels = info[1];
    if (used == 0 || rate <= 0 || channels <= 0) return;
    // A frame is 4 * channels bytes, so 8192 bytes in stereo give 1024 frames. End discards are
    // trimmed first, then start discards.
    int all = PcmClock.trimmed(used / (4 * channels), rate, discardEndNanos);
    int front = PcmClock.front(all, rate, discardStartNanos);
    int frames = all - front;
    if (frames == 0) return;
    byte[] pcm = Arrays.copyOfRange(block, front * 4 * channels, all * 4 * channels);
    out.pcm(clock.stamp(frames, rate), rate, channels, FORMAT_F32, pcm);
  }
}
