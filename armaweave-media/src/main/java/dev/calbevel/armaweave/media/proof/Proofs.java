/*
 * Runs each decoder provider over each clip it accepts and collects one Proof per pair into a
 * Report. A video clip is decoded once with a CRC32 folded over every frame in a fixed plane, row
 * and sample order, and that CRC is compared with the clip's expected value. Only a correct clip
 * marked for speed is then decoded again on a fresh decoder to time pixels per second. An audio
 * clip is checked for sample rate and channels, a total frame count within 2400, and per-block RMS
 * loudness. Any MediaException or RuntimeException becomes a failed Proof, so one bad pair never
 * stops the run.
 */
package dev.calbevel.armaweave.media.proof;

import dev.calbevel.armaweave.host.VideoFrame;
import dev.calbevel.armaweave.media.AudioData;
import dev.calbevel.armaweave.media.AudioDecoder;
import dev.calbevel.armaweave.media.AudioDecoderConfig;
import dev.calbevel.armaweave.media.DecodedFrame;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.Failure;
import dev.calbevel.armaweave.media.FrameOutput;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.VideoDecoder;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.codec.Decoders;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.CRC32;

/**
 * Proves every decoder against every clip it will take, and hands back one line per pair. One
 * line proves one thing: <i>this decoder turns this clip into these bytes on this machine</i>.
 */
public final class Proofs {
    /** Frames to time. */
    private static final int TIMED_FRAMES = 24;

    /**
     * Supplies the providers for run(); prove never opens through it and builds its own
     * single-provider Decoders instead.
     */
    private final Decoders decoders;
    private final List<Clip> clips;

    /** Against the full catalog. */
    public Proofs(Decoders decoders) {
        this(decoders, Clips.all());
    }

    /** Against {@code clips} alone. */
    public Proofs(Decoders decoders, List<Clip> clips) {
        this.decoders = decoders;
        this.clips = clips;
    }

    /** Every provider, against every clip it will take. */
    public Report run() {
        List<Proof> out = new ArrayList<>();
        for (DecoderProvider p : decoders.providers()) {
            // A provider answering NO for a clip gets no Proof row at all, while any other answer,
            // partial support included, is proven.
            for (Clip c : clips) if (takes(p, c)) out.add(prove(p, c));
        }
        return Report.of(out);
    }

    /** One provider, against everything it will take. */
    public Report run(DecoderProvider p) {
        List<Proof> out = new ArrayList<>();
        for (Clip c : clips) if (takes(p, c)) out.add(prove(p, c));
        return Report.of(out);
    }

    private static boolean takes(DecoderProvider p, Clip c) {
        // The support question is asked with the same config that prove later opens with, so the
        // filter and the real open agree.
        return c.isVideo() ? p.supports(config(c)) != DecoderProvider.Support.NO
                : p.supports(audioConfig(c)) != DecoderProvider.Support.NO;
    }

    /** Prove one provider against one clip. */
    public Proof prove(DecoderProvider provider, Clip clip) {
        // Wrapping the one provider means openVideo and openAudio cannot fall through to another
        // provider, so the result speaks for this provider alone.
        Decoders only = new Decoders(List.of(provider));
        try {
            // A thrown exception yields decoded=false with the clip's own dimensions; a null
            // message turns into the note "null" through String.valueOf.
            return clip.isVideo() ? proveVideo(only, provider, clip) : proveAudio(only, provider, clip);
        } catch (MediaException | RuntimeException e) {
            return Proof.builder().provider(provider.id()).clip(clip.name()).codec(clip.codec())
                    .bitDepth(clip.bitDepth()).width(clip.width()).height(clip.height())
                    .decoded(false).correct(false).onCard(false).pixelsPerSecond(0)
                    .note(String.valueOf(e.getMessage())).build();
        }
    }

    /** The config a clip decodes under: its depth and dimensions as the clip states them. */
    static VideoDecoderConfig config(Clip c) {
        // The base config is used only for codec, codecString and hardware; the coded size and
        // depth come straight from the clip, with no colour and no low-latency mode.
        VideoDecoderConfig base = VideoDecoderConfig.of(c.codecString(), c.width(), c.height());
        return VideoDecoderConfig.builder()
                .codec(base.codec()).codecString(base.codecString()).description(c.description())
                .codedWidth(c.width()).codedHeight(c.height()).bitDepth(c.bitDepth())
                .color(null).hardware(base.hardware()).lowLatency(false).build();
    }

    private static AudioDecoderConfig audioConfig(Clip c) {
        // The codec string is the codec enum's name in lower case.
        return AudioDecoderConfig.builder().codec(c.codec()).codecString(c.codec().name().toLowerCase(Locale.ROOT))
                .description(c.description()).sampleRate(c.sampleRate()).channels(c.channels()).build();
    }

    private Proof proveVideo(Decoders only, DecoderProvider provider, Clip clip) throws MediaException {
        long crc;
        int frames;
        boolean onCard;
        String used, skipped;
        VideoDecoder d = only.openVideo(config(clip), FrameOutput.yuv());
        try {
            Run first = decode(d, clip, true);
            frames = first.frames;
            // Zero frames gives a failed proof noting the decoder's failure, or "no picture" when
            // it reports none; the finally block still closes the decoder.
            if (frames == 0) return failed(provider, clip, why(d, "no picture"));
            crc = first.crc;
            // These are read before the decoder is closed below, since only a live decoder is
            // queried.
            onCard = d.onCard();
            used = d.provider();
            skipped = d.skipped();
        } finally {
            d.close();
        }
        // Correct means an exact CRC match, with no tolerance.
        boolean correct = crc == clip.crc();
        double rate = 0;
        // Timing runs only after a correct decode, so an incorrect proof always reports a rate of
        // zero.
        if (correct && clip.speed()) rate = timed(only, clip);
        return Proof.builder()
                .provider(used == null ? provider.id() : used).clip(clip.name())
                .codec(clip.codec()).bitDepth(clip.bitDepth()).width(clip.width()).height(clip.height())
                .decoded(true).correct(correct).onCard(onCard).pixelsPerSecond(rate)
                .note(videoNote(correct, crc, clip, skipped)).build();
    }

    private static String videoNote(boolean correct, long crc, Clip clip, String skipped) {
        // %08x zero-pads to eight hex digits, so a CRC of 0x1a prints as 0000001a.
        String crcNote = correct ? "" : String.format("CRC %08x, expected %08x", crc, clip.crc());
        // Correct and nothing skipped gives ""; correct with skips gives "passed over: ..."; wrong
        // with skips joins both parts with "; ".
        return skipped == null ? crcNote : crcNote + (crcNote.isEmpty() ? "" : "; ") + "passed over: " + skipped;
    }

    /** Decode {@link #TIMED_FRAMES} frames and report pixels a second. */
    private static double timed(Decoders only, Clip clip) throws MediaException {
        // A fresh decoder keeps the timing free of state left by the checksum pass.
        VideoDecoder d = only.openVideo(config(clip), FrameOutput.yuv());
        try {
            long frames = 0;
            long t0 = System.nanoTime();
            // The whole clip is replayed until at least 24 frames are out; a pass giving more than
            // that counts in full, and a pass giving none ends the loop rather than spinning.
            while (frames < TIMED_FRAMES) {
                long got = decode(d, clip, false).frames;
                if (got == 0) break;
                frames += got;
            }
            // The clock starts after the open, so it covers decode, flush and poll, without any
            // checksum work.
            double seconds = (System.nanoTime() - t0) / 1_000_000_000.0;
            // For 1920x1080 with 48 frames in 0.5 s this gives 2,073,600 × 48 / 0.5 = 199,065,600;
            // the long product keeps width times height from overflowing int.
            return seconds <= 0 ? 0 : frames * (double) ((long) clip.width() * clip.height()) / seconds;
        } finally {
            d.close();
        }
    }

    private record Run(int frames, long crc) {}

    private static Run decode(VideoDecoder d, Clip clip, boolean withCrc) {
        // Each packet is sent as a key chunk with a pts one above the last and a duration of 1.
        long pts = 0;
        for (byte[] p : clip.packets()) {
            d.decode(EncodedChunk.builder().data(p).ptsNanos(pts++).durationNanos(1).key(true).build());
        }
        // Flushing before polling lets buffered frames out, and polling until null drains them
        // all; each frame is closed once it has been read.
        d.flush();
        CRC32 crc = new CRC32();
        int frames = 0;
        DecodedFrame f;
        while ((f = d.poll()) != null) {
            frames++;
            if (withCrc) update(crc, f.frame());
            f.close();
        }
        // When withCrc is false the checksum is not used by the caller, and only the frame count
        // matters.
        return new Run(frames, crc.getValue());
    }

    /**
     * Fold a frame into the checksum in the one canonical order: every plane, every row, each row
     * trimmed of its padding, each sample whole and little-endian. The depth and the layout are the
     * frame's own, so the same picture checksums the same whichever way it arrived.
     */
    static void update(CRC32 crc, VideoFrame f) {
        // Any depth above 8 is held as a two-byte sample.
        int bytes = f.bitDepth() > 8 ? 2 : 1;
        // Chroma sizes round up, so a width of 1921 gives 961 chroma columns.
        int cw = (f.width() + 1) / 2, ch = (f.height() + 1) / 2;
        // semi-planar: one plane, halves alternate. planar: each half has its own.
        boolean semi = f.format() == VideoFrame.Format.NV12 || f.format() == VideoFrame.Format.P010;
        // P010 sits in the top of its word; shifting it down makes it checksum the same as
        // the same samples held in the low bits.
        int shift = f.format() == VideoFrame.Format.P010 ? 16 - f.bitDepth() : 0;
        // The luma plane is always read contiguously, with shift applied only for P010.
        rows(crc, f.planes()[0], f.strides()[0], f.width(), f.height(), bytes, 1, 0, shift);
        for (int c = 0; c < 2; c++) {
            // For semi-planar formats lane 0 and then lane 1 of plane 1 are read, so interleaved
            // chroma is folded in the same order as planar planes 1 and 2.
            if (semi) rows(crc, f.planes()[1], f.strides()[1], cw, ch, bytes, 2, c, shift);
            else rows(crc, f.planes()[1 + c], f.strides()[1 + c], cw, ch, bytes, 1, 0, 0);
        }
    }

    /** Rows of one plane into {@code crc}. {@code step} and {@code first} pick out the chroma lane
     * of an interleaved plane; the contiguous unshifted case copies a row at a time. {@code shift}
     * brings a padded depth down to its own. */
    private static void rows(CRC32 crc, java.nio.ByteBuffer plane, int stride, int width, int height,
                             int bytes, int step, int first, int shift) {
        // The duplicate takes little-endian order without changing the byte order of the caller's
        // buffer.
        java.nio.ByteBuffer p = plane.duplicate().order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // The row holds exactly width samples, so the stride padding past them never reaches the
        // checksum.
        byte[] row = new byte[width * bytes];
        for (int y = 0; y < height; y++) {
            int base = y * stride;
            // The fast path copies a whole row with one absolute bulk get.
            if (step == 1 && shift == 0) p.get(base, row);
            else {
                for (int x = 0; x < width; x++) {
                    // For 8-bit NV12, lane 1 at x=3 reads base + (3×2+1)×1 = base+7.
                    int at = base + (x * step + first) * bytes;
                    if (bytes == 1) row[x] = p.get(at);
                    else {
                        // For 10-bit P010 the shift is 6, so the word 0xFFC0 becomes 0x3FF.
                        int v = (p.getShort(at) & 0xFFFF) >> shift;
                        // The sample is written back low byte first, matching the little-endian
                        // order of unshifted samples.
                        row[2 * x] = (byte) v;
                        row[2 * x + 1] = (byte) (v >> 8);
                    }
                }
            }
            crc.update(row);
        }
    }

    private Proof proveAudio(Decoders only, DecoderProvider provider, Clip clip) throws MediaException {
        List<AudioData> out = new ArrayList<>();
        String used;
        AudioDecoder d = only.openAudio(audioConfig(clip));
        try {
            long pts = 0;
            for (byte[] p : clip.packets()) {
                // Packets go in the same way as for video: key chunks with rising pts and duration
                // 1.
                d.decode(EncodedChunk.builder().data(p).ptsNanos(pts++).durationNanos(1).key(true).build());
            }
            d.flush();
            for (AudioData a; (a = d.poll()) != null;) out.add(a);
            used = d.provider();
            // Returning here still closes the decoder in the finally block.
            if (out.isEmpty()) return failed(provider, clip, why(d, "no sound"));
        } finally {
            d.close();
        }

        // An empty string from compare means every check passed.
        String wrong = compare(clip, out);
        // Audio proofs carry a depth and size of zero, so Report queries for audio match on
        // bitDepth 0.
        return Proof.builder().provider(used == null ? provider.id() : used)
                .clip(clip.name()).codec(clip.codec()).bitDepth(0).width(0).height(0)
                .decoded(true).correct(wrong.isEmpty()).onCard(false).pixelsPerSecond(0).note(wrong).build();
    }

    /** Check the format, count the samples and check the loudness, all against the clip. */
    private static String compare(Clip clip, List<AudioData> out) {
        long frames = 0;
        for (AudioData a : out) {
            // The first block with a wrong rate or channel count ends the check, and its values
            // become the note.
            if (a.sampleRate() != clip.sampleRate() || a.channels() != clip.channels()) {
                return a.sampleRate() + " Hz, " + a.channels() + " channels";
            }
            frames += a.frames();
        }
        // The allowed count drift is 2400 frames either way, the same span as one loudness block.
        if (Math.abs(frames - clip.frames()) > 2400) {
            return frames + " frames, expected " + clip.frames();
        }
        int[] rms = loudness(out);
        // Only the blocks present in both the decoded output and the clip are compared.
        for (int i = 0; i < Math.min(rms.length, clip.rms().length); i++) {
            // The tolerance is 20 plus 2% of the expected value, in integer division: for an
            // expected 500 it is 30, so 470 to 530 pass.
            if (Math.abs(rms[i] - clip.rms()[i]) > 20 + clip.rms()[i] / 50) {
                return "block " + i + " has loudness " + rms[i] + ", expected " + clip.rms()[i];
            }
        }
        return "";
    }

    /**
     * RMS loudness per block of 2400 frames, averaged over the channels, in thousandths of full
     * scale: 1000 for an amplitude-1.0 square wave.
     */
    private static int[] loudness(List<AudioData> blocks) {
        List<Integer> rms = new ArrayList<>();
        int inBlock = 0;
        double acc = 0;
        for (AudioData a : blocks) {
            // The PCM is read as interleaved little-endian 32-bit floats, with frame j and channel
            // k at byte (j×channels+k)×4.
            java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(a.pcm()).order(java.nio.ByteOrder.LITTLE_ENDIAN);
            for (int j = 0; j < a.frames(); j++) {
                for (int k = 0; k < a.channels(); k++) {
                    double s = b.getFloat((j * a.channels() + k) * 4);
                    // Dividing by the channel count makes each frame add the mean square across
                    // its channels.
                    acc += s * s / a.channels();
                }
                // The running sum carries across AudioData boundaries, and a trailing partial
                // block is dropped.
                if (++inBlock == 2400) {
                    // A full-scale square wave has s² = 1 on every frame, giving sqrt(2400/2400) ×
                    // 1000 = 1000; at half amplitude it gives 500.
                    rms.add((int) Math.round(Math.sqrt(acc / 2400) * 1000));
                    acc = 0;
                    inBlock = 0;
                }
            }
        }
        int[] out = new int[rms.size()];
        for (int i = 0; i < out.length; i++) out[i] = rms.get(i);
        return out;
    }

    private static Proof failed(DecoderProvider p, Clip c, String note) {
        return Proof.builder().provider(p.id()).clip(c.name()).codec(c.codec()).bitDepth(c.bitDepth())
                .width(c.width()).height(c.height()).decoded(false).correct(false)
                .onCard(false).pixelsPerSecond(0).note(note).build();
    }

    /**
     * The note gives the decoder's failure as "kind: message", or the fallback text when no
     * failure is recorded.
     */
    private static String why(VideoDecoder d, String otherwise) { return describe(d.failure(), otherwise); }
    private static String why(AudioDecoder d, String otherwise) { return describe(d.failure(), otherwise); }

    private static String describe(Failure f, String otherwise) {
        return f == null ? otherwise : f.kind() + ": " + f.message();
    }
}
