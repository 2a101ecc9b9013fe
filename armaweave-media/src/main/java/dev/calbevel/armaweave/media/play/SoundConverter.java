/*
 * Converts each decoded buffer to a fixed output rate and channel count. A buffer already in that
 * format passes through unchanged and ends any carried history. Otherwise samples are decoded to
 * per-channel floats, mapped to the output channels, resampled when the rate differs, and
 * re-encoded in the buffer's own sample format. The fractional `position` and the last three input
 * frames carry from buffer to buffer, so calls must come in stream order.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.media.AudioData;

/// Resamples and remixes decoded PCM to the output's format with Catmull-Rom cubic
/// interpolation carried across buffers by a three-frame history, which restarts on
/// [#reset] or a change of input format.
final class SoundConverter
    {
    /**
     * Enough past frames for the cubic filter's left neighbour plus the two frames still needed
     * ahead at a buffer's end.
     */
    private static final int HISTORY = 3;

    /**
     * The output format; the constructor clamps both to at least 1.
     */
    private final int rate;
    private final int channels;

    private int inRate;
    private int inChannels;

    // Resampling cursor: tail frames carried to the next buffer, in input-frame time.
    private float[][] history;
    /**
     * Where the next output frame falls, measured from the second slot of the combined
     * history-plus-buffer array, in input frames.
     */
    private double position;

    SoundConverter(int rate, int channels)
        {
        this.rate = Math.max(1, rate);
        this.channels = Math.max(1, channels);
        }

    /// Forget the carried history.
    void reset()
        {
        this.history = null;
        }

    /// Convert one buffer to the output format.
    AudioData convert(AudioData data)
        {
        // A matching buffer needs no work; dropping the history makes the next mismatched buffer
        // start afresh.
        if (data.sampleRate() == rate && data.channels() == channels)
            {
            history = null;
            return data;
        }
        if (history == null || data.sampleRate() != inRate || data.channels() != inChannels)
            {
            inRate = data.sampleRate();
            inChannels = Math.max(1, data.channels());
            // A fresh history is zeros, so the first converted frames lean on silence.
            history = new float[channels][HISTORY];
            position = 0;
            }
        float[][] in = mapped(data);
        if (inRate == rate)
            {
            // Same rate: only the channels change, and the history is neither used nor updated.
            return data.toBuilder().pcm(encode(in, in[0].length, data.format())).channels(channels).build();
            }
        return resampled(data, in);
    }

    /// The buffer's samples mapped to the output channel count: channels map by index,
    /// wrapping when the output has more; a mono output averages the first two input channels.
    private float[][] mapped(AudioData data)
        {
        int n = data.frames();
        int ch = inChannels;
        float[][] out = new float[channels][n];
        for (int f = 0; f < n; f++)
            {
            for (int c = 0; c < channels; c++)
                {
                // Example: a 2-to-4 channel mapping gives outputs 0,1,0,1, while a 6-to-1 mapping
                // averages inputs 0 and 1 and ignores the rest.
                float v = channels == 1 && ch >= 2
                        ? (sample(data, f * ch) + sample(data, f * ch + 1)) / 2f
                        : sample(data, f * ch + (c < ch ? c : c % ch));
                out[c][f] = v;
            }
        }
        return out;
    }

    /// Resample with the cubic filter: history + buffer interpolate at fractional positions,
    /// and the buffer's tail carries as the next history.
    private AudioData resampled(AudioData data, float[][] in)
        {
        int n = in[0].length;
        int total = n + HISTORY;
        double step = (double) inRate / rate;
        // Output frames whose cubic support fits in the buffer; the rest carries over.
        int count = (int) Math.max(0, Math.ceil((total - 2 - (position + 1.0)) / step));
        float[][] out = new float[channels][count];
        for (int c = 0; c < channels; c++)
            {
            float[] all = new float[total];
            System.arraycopy(history[c], 0, all, 0, HISTORY);
            System.arraycopy(in[c], 0, all, HISTORY, n);
            for (int k = 0; k < count; k++)
                {
                out[c][k] = cubic(all, position + 1.0 + k * step);
            }
            // The new history is the last three combined frames; the next buffer's array therefore
            // starts n slots later, which is why n is subtracted from the position below.
            System.arraycopy(all, total - HISTORY, history[c], 0, HISTORY);
        }
        double first = (position + 1.0) - HISTORY;
        // The first output frame sits before the buffer start. With position 0 it is 2 frames
        // back, about −41,666 ns at 48000 Hz.
        long pts = data.ptsNanos() + (long) (first * 1e9 / inRate);
        // In the example above, 0 + 240·2 − 480 = 0, so the phase is unchanged for the next
        // buffer.
        position = position + count * step - n;
        return data.toBuilder()
                .pcm(encode(out, count, data.format()))
                .sampleRate(rate).channels(channels).ptsNanos(pts)
                .build();
    }

    /// Catmull-Rom interpolation of `buf` at the fractional position.
    private static float cubic(float[] buf, double at)
        {
        int i = (int) Math.floor(at);
        float x = (float) (at - i);
        // Neighbour indices clamp to the array ends, repeating the edge sample instead of reading
        // out of range.
        float prev = buf[Math.max(0, i - 1)];
        float cur = buf[i];
        float next = buf[Math.min(buf.length - 1, i + 1)];
        float after = buf[Math.min(buf.length - 1, i + 2)];
        // Catmull-Rom in Horner form: it gives `cur` at x = 0 and `next` at x = 1, and may
        // overshoot between them.
        return cur + 0.5f * x * (next - prev + x * (2f * prev - 5f * cur + 4f * next - after + x * (3f * (cur - next) + after - prev)));
        }

    /// The sample of `data` at the interleaved index, as a float; 0 past the end.
    private static float sample(AudioData data, int index)
        {
        byte[] pcm = data.pcm();
        if (data.format() == AudioData.Format.S16)
            {
            int at = index * 2;
            // Little-endian signed 16-bit: the low byte is masked and the high byte keeps its
            // sign, then dividing by 32768 maps to [-1, 1).
            return at + 1 < pcm.length ? (short) ((pcm[at] & 0xFF) | (pcm[at + 1] << 8)) / 32768f : 0f;
            }
        int at = index * 4;
        // Little-endian 32-bit float bits; a short buffer reads as silence past its end.
        return at + 3 < pcm.length ? Float.intBitsToFloat((pcm[at] & 0xFF) | ((pcm[at + 1] & 0xFF) << 8) | ((pcm[at + 2] & 0xFF) << 16) | (pcm[at + 3] << 24)) : 0f;
        }

    /// `samples` encoded as interleaved little-endian `format`.
    private byte[] encode(float[][] samples, int frames, AudioData.Format format)
        {
        int bytes = format.bytesPerSample();
        byte[] out = new byte[frames * channels * bytes];
        for (int f = 0; f < frames; f++)
            {
            for (int c = 0; c < channels; c++)
                {
                int at = (f * channels + c) * bytes;
                if (format == AudioData.Format.S16)
                    {
                    // Full scale 1.0 scales to 32768 and is clamped to 32767; float output below
                    // keeps values unclamped.
                    int v = Math.max(-32768, Math.min(32767, Math.round(samples[c][f] * 32768f)));
                    out[at] = (byte) v;
                    out[at + 1] = (byte) (v >> 8);
                }
                else
                    {
                    int v = Float.floatToRawIntBits(samples[c][f]);
                    out[at] = (byte) v;
                    out[at + 1] = (byte) (v >> 8);
                    out[at + 2] = (byte) (v >> 16);
                    out[at + 3] = (byte) (v >> 24);
                }
            }
        }
        return out;
    }
}
