/*
 * Adapts the library's cached state to the ChildProvider interface, with one flag choosing between
 * the software half and the card half of Media Foundation. Every question about codecs, limits,
 * scaling and fitting goes to WindowsLibrary, and every encoder question goes to WindowsEncoders,
 * each passing that flag along. The open methods refuse the half that does not do that kind of
 * work, so audio decoding and audio encoding run only in software, and video encoding only on the
 * card.
 */
package dev.calbevel.armaweave.media.child.windows;

import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.wire.Limit;
import dev.calbevel.armaweave.media.wire.Msg;

import java.util.ArrayList;
import java.util.List;

/** Media Foundation as a provider, either in software or on the card. */
abstract class WindowsProvider implements ChildProvider {

    /** The libraries this provider may load. */
    private static final String[] LIBRARIES = {
            "armaweave_os", "mfplat", "mf", "msmpeg2vdec", "msmpeg2adec",
            "dxva2", "d3d11",
            // Card driver components.
            "nvwgf2umx", "atidxx64", "igd10iumd64", "igd11dxva64"};

    /** The H.264 profiles taken. */
    private static final int[] H264_PROFILES = {66, 77, 100};

    /**
     * Passed for every decoded video codec except AVC, which gets its own H.264 limit at 8.
     */
    private static final int MAX_DEPTH = 10;

    private final String id;
    private final boolean card;

    WindowsProvider(String id, boolean card) {
        this.id = id;
        this.card = card;
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public int kind() {
        return 0;
    }

    @Override
    public boolean hardware() {
        return card;
    }

    @Override
    public boolean scalesOutput() {
        // Short-circuits, so a software provider never makes the library probe the card.
        return card && WindowsLibrary.scales();
    }

    @Override
    public boolean convertsOutput() {
        return card && WindowsLibrary.fits();
    }

    @Override
    public void init(Msg.Bootstrap boot) {
        WindowsLibrary.open(boot);
    }

    @Override
    public String[] codecs() {
        return WindowsLibrary.codecs(card);
    }

    @Override
    public Limit[] limits() {
        List<Limit> out = new ArrayList<>();
        // Example: a software provider offering AVC and AAC yields one AVC limit, and AAC adds
        // none.
        for (String codec : codecs()) {
            if (codec.equals("AVC")) out.add(Limit.h264(8,
                    H264_PROFILES));
            else if (!codec.equals("AAC")) out.add(new Limit(codec, new int[0], MAX_DEPTH, true));
        }
        return out.toArray(new Limit[0]);
    }

    @Override
    public String[] libraries() {
        // The shared array itself is returned, not a copy.
        return LIBRARIES;
    }

    @Override
    public ChildProvider.Video openVideo(Msg.VideoSetup setup) throws Exception {
        return new WindowsVideo(setup, card);
    }

    @Override
    public ChildProvider.Sound openAudio(Msg.AudioSetup setup) throws Exception {
        // Checked before any native open, so a card provider fails without touching the bridge.
        if (card) throw new IllegalStateException("DXVA decodes video only");
        return new WindowsSound(setup);
    }

    @Override
    public void prepareEncoders() {
        if (card) WindowsEncoders.prepare();
    }

    @Override
    public String[] encodes() {
        return WindowsEncoders.encodes(card);
    }

    @Override
    public Limit[] encodeLimits() {
        return WindowsEncoders.encodeLimits(card);
    }

    @Override
    public ChildProvider.VideoEncoder openVideoEncoder(Msg.VideoEncodeSetup setup)
            throws Exception {
        // Video is encoded on the card only.
        if (!card) throw new IllegalStateException(
                "Media Foundation encodes video on the card only");
        return new MfVideoEncoder(setup);
    }

    @Override
    public ChildProvider.SoundEncoder openAudioEncoder(Msg.AudioEncodeSetup setup)
            throws Exception {
        // Audio is encoded in software only.
        if (card) throw new IllegalStateException("the card encodes video only");
        return new MfSoundEncoder(setup);
    }
}
