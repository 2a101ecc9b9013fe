/*
 * Fills a 23-slot int array with one decoded frame's layout and colour-conversion numbers and
 * writes it out through PictureParams.put. readable gates frames first: the four known formats
 * need enough planes, and the deep ones need a depth above 8 bits. write picks the matrix, with an
 * HDR stream forcing BT.2020, and the coefficient set for full or limited range. It also sets the
 * plane layout slots and, for I010 and P010, the wide values via putWide. Every write call on one
 * instance shares the same array.
 */
package com.callaza.soundstage.client.video.media;

import com.callaza.soundstage.core.video.ColorMatrix;
import com.callaza.soundstage.core.video.PictureParams;
import com.callaza.soundstage.core.video.VideoStream;

import dev.calbevel.armaweave.host.VideoFrame;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Writes a decoded frame's picture parameters: plane layout, colour matrix
 * coefficients, sizes and, for the deep formats, the wide parameters
 * ({@link PictureParams#putWide}).
 */
public final class FrameParams {

    /**
     * Scratch space reused by every write and zeroed at the start of each call, so values from an
     * earlier frame never carry over.
     */
    private final int[] values = new int[23];

    /**
     * Whether a frame carries everything its format needs -- enough planes,
     * and for the deep formats a bit depth above 8.
     *
     * @param frame the frame
     * @return {@code true} when the frame can be read
     */
    public static boolean readable(final VideoFrame frame) {
        // Null planes or a non-positive size are refused before the format switch, so write only
        // ever sees positive sizes from readable frames.
        if (frame == null || frame.planes() == null || frame.width() <= 0 || frame.height() <= 0) {
            return false;
        }
        // Planar formats need three planes and semi-planar formats two; a deep-format frame
        // reporting 8 bits or less is refused.
        return switch (frame.format()) {
            case I420 -> frame.planes().length >= 3;
            case I010 -> frame.planes().length >= 3 && frame.bitDepth() > 8;
            case NV12 -> frame.planes().length >= 2;
            case P010 -> frame.planes().length >= 2 && frame.bitDepth() > 8;
            default -> false;
        };
    }

    /**
     * Whether the frame is one of the deep formats.
     *
     * @param frame the frame
     * @return {@code true} for the 10-bit formats
     */
    public static boolean deep(final VideoFrame frame) {
        return frame.format() == VideoFrame.Format.I010 || frame.format() == VideoFrame.Format.P010;
    }

    /**
     * A sample's byte width: {@code 2} for the deep formats.
     *
     * @param frame the frame
     * @return {@code 1} or {@code 2}
     */
    public static int bytesPerSample(final VideoFrame frame) {
        return deep(frame) ? 2 : 1;
    }

    /**
     * Whether the chroma planes interleave.
     *
     * @param frame the frame
     * @return {@code true} for the interleaved formats
     */
    private static boolean semiPlanar(final VideoFrame frame) {
        return frame.format() == VideoFrame.Format.NV12 || frame.format() == VideoFrame.Format.P010;
    }

    /**
     * The frame's matrix: BT.2020 for an HDR stream, else the frame's colour
     * space, BT.709 by default.
     *
     * @param frame  the frame
     * @param stream the stream
     * @return the matrix to convert with
     */
    static ColorMatrix matrix(final VideoFrame frame, final VideoStream stream) {
        // An HDR stream overrides whatever colour space the frame reports.
        if (stream.hdr()) {
            return ColorMatrix.BT2020;
        }
        return switch (frame.colorSpace()) {
            case BT2020 -> ColorMatrix.BT2020;
            case BT601 -> ColorMatrix.BT601;
            default -> ColorMatrix.BT709;
        };
    }

    /**
     * The frame's transfer: PQ or HLG when the frame says so, else the
     * stream's transfer.
     *
     * @param frame  the frame
     * @param stream the stream
     * @return the transfer
     */
    static VideoStream.Transfer transfer(final VideoFrame frame, final VideoStream stream) {
        return switch (frame.transfer()) {
            case PQ -> VideoStream.Transfer.PQ;
            case HLG -> VideoStream.Transfer.HLG;
            // The frame's own PQ or HLG tag wins; any other frame value defers to the stream.
            default -> stream.transfer();
        };
    }

    /**
     * Writes one frame's parameters; all fields are zeroed first, and deep
     * frames also get the wide parameters.
     *
     * @param frame  the frame
     * @param stream the stream
     * @param out    the buffer to write into
     */
    public void write(final VideoFrame frame, final VideoStream stream, final ByteBuffer out) {
        final ColorMatrix matrix = matrix(frame, stream);
        // Only FULL selects the full-range coefficients; every other range value gets the limited
        // set.
        final boolean full = frame.range() == VideoFrame.Range.FULL;
        final ColorMatrix.Coefficients c = matrix.coefficients(full);
        final boolean semi = semiPlanar(frame);
        Arrays.fill(values, 0);
        values[2] = frame.height();
        // Semi-planar frames get 1; planar frames get half the width rounded up, so a width of
        // 1279 gives 640.
        values[3] = semi ? 1 : (frame.width() + 1) / 2;
        // Interleaved chroma takes two components per sample; P010 samples
        // are shifted by 16 minus the bit depth.
        values[20] = semi ? 2 : 1;
        // A 10-bit P010 frame gives 16 - 10 = 6; I010 and the 8-bit formats give 0.
        values[22] = frame.format() == VideoFrame.Format.P010 ? 16 - frame.bitDepth() : 0;
        // Slots 4 to 9 receive the six coefficient values exactly as returned, with no scaling
        // here.
        values[4] = c.yScale256();
        values[5] = c.yOffset();
        values[6] = c.rCr256();
        values[7] = c.gCb256();
        values[8] = c.gCr256();
        values[9] = c.bCb256();

        // Both the visible size and the grid come from the frame's width and height, so slots 10
        // and 12, and 11 and 13, are always equal here.
        final int visibleWidth = frame.width();
        final int visibleHeight = frame.height();
        final int gridX = frame.width();
        final int gridY = frame.height();
        values[10] = visibleWidth;
        values[11] = visibleHeight;
        values[12] = gridX;
        values[13] = gridY;

        // Frames that are not deep leave the wide values at the zeros from the fill.
        if (deep(frame)) {
            PictureParams.putWide(values, frame.bitDepth(), transfer(frame, stream), matrix, full);
        }
        // The buffer is written only once every slot is set.
        PictureParams.put(out, values);
    }
}
