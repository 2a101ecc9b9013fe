/*
 * Plugs the macOS bridge into the child provider interface. init loads the library through
 * AppleLibrary, and that load also links the encoders. After that, the codec lists and fit state
 * are read from AppleLibrary, encoder answers from AppleEncoders, and each open call builds a new
 * decoder or encoder object. Calls made before init see an empty codec list and no fitting.
 */
package dev.calbevel.armaweave.media.child.apple;

import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.wire.Limit;
import dev.calbevel.armaweave.media.wire.Msg;

/** VideoToolbox and AudioToolbox — macOS, by way of {@code armaweave_os}. */
public final class AppleProvider implements ChildProvider {
    // The libraries this provider's work runs through.
    private static final String[] LIBRARIES = {
            "libarmaweave_os", "armaweave_os",
            "VideoToolbox", "AudioToolbox", "CoreMedia", "CoreVideo",
            "AppleAVD", "AppleVideoDecoder", "VTDecoderXPCService", "AudioCodecs"};

    @Override
    public String id() {
        return "apple";
    }

    @Override
    public int kind() {
        return 0;
    }

    @Override
    public boolean hardware() {
        return true;
    }

    @Override
    public boolean scalesOutput() {
        return true;
    }

    /**
     * Said only when {@link AppleNative#fitReady0()} says frames can be
     * fitted at all.
     */
    @Override
    public boolean convertsOutput() {
        // False until init has loaded the bridge and fitReady0 returned null.
        return AppleLibrary.fits();
    }

    @Override
    public void init(Msg.Bootstrap boot) {
        AppleLibrary.open(boot);
    }

    @Override
    public String[] codecs() {
        return AppleLibrary.codecs();
    }

    @Override
    public String[] libraries() {
        return LIBRARIES;
    }

    @Override
    public ChildProvider.Video openVideo(Msg.VideoSetup setup) throws Exception {
        return new AppleVideo(setup);
    }

    @Override
    public ChildProvider.Sound openAudio(Msg.AudioSetup setup) throws Exception {
        return new AppleSound(setup);
    }

    @Override
    public void prepareEncoders() {
        // Only queries the bridge if init linked the encoders; otherwise no encoders are reported.
        AppleEncoders.prepare();
    }

    @Override
    public String[] encodes() {
        return AppleEncoders.encodes();
    }

    @Override
    public Limit[] encodeLimits() {
        return AppleEncoders.encodeLimits();
    }

    @Override
    public ChildProvider.VideoEncoder openVideoEncoder(Msg.VideoEncodeSetup setup) throws Exception {
        return new VtVideoEncoder(setup);
    }
}
