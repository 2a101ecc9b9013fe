/*
 * Estimates a frame's pixel memory from its size and format, so a buffer can be bounded in bytes.
 */
package dev.calbevel.armaweave.media.play;

import dev.calbevel.armaweave.host.VideoFrame;

/// The pixel-buffer bytes of a [VideoFrame]: planar frames count all their planes together,
/// texture and GPU frames count nothing.
final class PictureBytes
    {
    private PictureBytes()
        {
        }

    static long of(VideoFrame frame)
        {
        long samples = (long) frame.width() * frame.height();
        return switch (frame.format())
            {
            // 4:2:0 adds two quarter-size chroma planes to the luma plane: 1920×1080 gives
            // 3,110,400 bytes.
            case I420, NV12 -> samples * 3 / 2;
            case I010, P010 -> samples * 3;
            case RGBA -> samples * 4;
            case TEXTURE, GPU -> 0;
            };
        }
    }
