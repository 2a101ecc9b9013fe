/*
 * Offers the module's bundled software decoders as a ChildProvider. init loads the video and audio
 * libraries separately. Each counts as available only when it loads and reports ABI 1; any failure
 * is printed to standard error and leaves that half off. The codec list and both open calls follow
 * those two flags, so a missing audio library still leaves AV1, VP9 and VP8 working.
 */
package dev.calbevel.armaweave.media.child.bundled;

import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.child.NativeLoader;
import dev.calbevel.armaweave.media.wire.Msg;

import java.util.ArrayList;
import java.util.List;

/**
 * Decoding through the software libraries the module ships, one for video and one for
 * audio. These run on the processor and offer AV1, VP9, VP8, Opus, Vorbis, FLAC and MP3
 * whenever their library loaded.
 */
public final class BundledProvider implements ChildProvider {
    private static final String VIDEO_LIB = "armaweave_media";
    private static final String AUDIO_LIB = "armaweave_media_audio";
    /** The ABI both libraries must report before they are trusted with a frame. */
    private static final int ABI = 1;

    /**
     * Set only by init; both stay false until it runs, so codecs() is empty and both open calls
     * throw.
     */
    private boolean video;
    private boolean audio;

    @Override public String id() { return "bundled"; }
    @Override public int kind() { return 1; }
    @Override public boolean hardware() { return false; }

    @Override public void init(Msg.Bootstrap boot) {
        video = load(boot.nativesFolder(), VIDEO_LIB, true);
        audio = load(boot.nativesFolder(), AUDIO_LIB, false);
    }

    /** Loads one library and verifies its interface version, reporting why it is unusable. */
    private static boolean load(String folder, String name, boolean isVideo) {
        // A null reason means the library loaded; any other value is the reason printed below.
        String why = NativeLoader.load(folder, name);
        if (why == null) {
            try {
                int abi = isVideo ? VideoNative.abi0() : AudioNative.abi0();
                if (abi == ABI) return true;
                // A library reporting 2 is refused with "its interface is version 2, not 1".
                why = "its interface is version " + abi + ", not " + ABI;
            } catch (LinkageError e) {
                why = e.toString();
            }
        }
        System.err.println("bundled decoders: " + name + " is not available: " + why);
        return false;
    }

    /**
     * Lists only the codecs whose library passed load, video ones first.
     */
    @Override public String[] codecs() {
        List<String> c = new ArrayList<>();
        if (video) c.addAll(List.of("AV1", "VP9", "VP8"));
        if (audio) c.addAll(List.of("OPUS", "VORBIS", "FLAC", "MP3"));
        return c.toArray(new String[0]);
    }

    @Override public String[] libraries() {
        return new String[] {"libarmaweave_media", VIDEO_LIB};
    }

    @Override public Video openVideo(Msg.VideoSetup setup) throws Exception {
        if (!video) throw new IllegalStateException("the video library did not load");
        return new BundledVideo(setup);
    }

    @Override public Sound openAudio(Msg.AudioSetup setup) throws Exception {
        if (!audio) throw new IllegalStateException("the audio library did not load");
        return new BundledSound(setup);
    }
}
