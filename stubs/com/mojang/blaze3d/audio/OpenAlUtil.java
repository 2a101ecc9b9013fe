// Stand-in for the game's OpenAL helpers: the OpenAL buffer format of a PCM format.
package com.mojang.blaze3d.audio;

import javax.sound.sampled.AudioFormat;

public class OpenAlUtil {
    private static final int AL_FORMAT_MONO16 = 0x1101;
    private static final int AL_FORMAT_STEREO16 = 0x1103;

    static int audioFormatToOpenAl(AudioFormat format) {
        if (format.getEncoding() == AudioFormat.Encoding.PCM_SIGNED && format.getSampleSizeInBits() == 16) {
            if (format.getChannels() == 1) return AL_FORMAT_MONO16;
            if (format.getChannels() == 2) return AL_FORMAT_STEREO16;
        }
        throw new IllegalArgumentException("Unsupported audio format: " + format);
    }
}
