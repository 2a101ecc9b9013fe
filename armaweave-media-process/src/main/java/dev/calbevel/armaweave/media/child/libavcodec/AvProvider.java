/*
 * Exposes the system libavcodec context as a ChildProvider in two instances told apart by the card
 * flag. The software instance decodes audio and video, encodes with software encoders and demuxes;
 * the card instance decodes and encodes video through VA-API only. init opens the shared
 * AvLibrary, and the other calls read it through AvLibrary.system(), so they fail or report
 * nothing until init has run. prepareEncoders must run before encodeLimits or encodes report
 * anything, and, for the card instance, before openVideoEncoder, which reads cards.
 */
package dev.calbevel.armaweave.media.child.libavcodec;

import dev.calbevel.armaweave.media.child.AvioCursor;
import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.wire.Limit;
import dev.calbevel.armaweave.media.wire.Msg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * libavcodec through the bridge library over the system context; the software and card
 * instances differ only by flag.
 */
abstract class AvProvider implements ChildProvider {

    /** Codecs in AvNative id order (H264 = 0 through MSMPEG4V1); the index is the id, the name the wire's codec. */
    private static final String[] NAMES = {
            "AVC", "HEVC", "AAC", "VP9", "AV1", "AC3", "EAC3", "DTS", "TRUEHD",
            "MPEG1", "MPEG2", "MPEG4", "WMV1", "WMV2", "WMV3", "VC1",
            "MP2", "WMA1", "WMA2", "WMAPRO",
            "MSMPEG4V2", "MSMPEG4V3", "H263", "FLV1", "MSMPEG4V1"
    };

    /** The native library names this provider loads. */
    private static final String[] LIBRARIES = {
            "libarmaweave_os", "armaweave_os",
            "libavcodec", "libavutil", "libavformat",
            "avcodec-", "avutil-", "avformat-"
    };

    private final String id;
    private final boolean card;

    /** The encoder offers, built once by {@link #prepareEncoders}. */
    private volatile Limit[] encodes;

    /**
     * The card vendors this provider's encoders use, set in prepareEncoders and read by its
     * open calls.
     */
    private volatile EncoderTable.Cards cards = EncoderTable.Cards.NONE;

    AvProvider(String id, boolean card) {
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

    /** Opens and probes the system library. */
    @Override
    public void init(Msg.Bootstrap boot) {
        AvLibrary.system(boot);
    }

    @Override
    public String[] codecs() {
        AvLibrary lib = AvLibrary.system();
        // The card instance reads the VA-API mask and the software instance the software mask;
        // with no library the mask is 0 and the list is empty.
        int mask = lib == null ? 0 : card ? lib.hardware() : lib.software();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < NAMES.length; i++) {
            // Bit i selects NAMES[i]: a mask of 5, bits 0 and 2, yields AVC and AAC.
            if ((mask >> i & 1) != 0) out.add(NAMES[i]);
        }
        return out.toArray(new String[0]);
    }

    @Override
    public String[] libraries() {
        return LIBRARIES;
    }

    /** The AvNative codec id for a wire codec name, or rejected. */
    static int codec(String name) {
        // A linear search over the 25 names that returns the index as the id, so NAMES must stay
        // in AvNative id order.
        for (int i = 0; i < NAMES.length; i++) {
            if (NAMES[i].equals(name)) return i;
        }
        // Unknown names, and null, fail here before any native call.
        throw new IllegalArgumentException("the libavcodec bridge does not take " + name);
    }

    /** Builds the encoder offers once; the card weighs what earlier providers already encode. */
    @Override
    public synchronized void prepareEncoders(List<ChildProvider> earlier) {
        // encodes doubles as the done marker: every branch sets it, so a second call returns here
        // even when the first found no library.
        if (encodes != null) return;
        AvLibrary lib = AvLibrary.system();
        if (lib == null) {
            encodes = new Limit[0];
        } else if (card) {
            CardDevices devices = CardDevices.read();
            boolean other = false;
            for (ChildProvider p : earlier) {
                // other ORs CardOffer.otherWay over every earlier provider's id and encode list.
                other |= CardOffer.otherWay(p.id(), p.encodes());
            }
            // Stored for openVideoEncoder, which builds its encoder names from the same vendors.
            this.cards = new EncoderTable.Cards(false, true,
                    CardOffer.vendor(devices.qsv(), other),
                    CardOffer.vendor(devices.amf(), other));
            encodes = CardOffer.claims(cards, VaapiCaps.read(), false, lib::hasEncoder);
        } else {
            List<Limit> out = new ArrayList<>();
            for (Limit l : EncoderTable.software()) {
                // A software limit stays only when has finds an encoder name for its codec in this
                // library.
                if (has(lib, l.codec())) out.add(l);
            }
            encodes = out.toArray(new Limit[0]);
        }
    }

    /** Whether any software encoder name for the codec exists here. */
    private static boolean has(AvLibrary lib, String codec) {
        String sound = EncoderTable.sound(codec);
        // An audio codec is decided by its single encoder name, and a video codec by the first of
        // the table's software names that exists.
        if (sound != null) return lib.hasEncoder(sound);
        for (String name : EncoderTable.video(codec, false, false, EncoderTable.Cards.NONE)) {
            if (lib.hasEncoder(name)) return true;
        }
        return false;
    }

    @Override
    public Limit[] encodeLimits() {
        Limit[] e = encodes;
        // The clone keeps callers from altering the stored offers; before prepareEncoders this is
        // a fresh empty array.
        return e == null ? new Limit[0] : e.clone();
    }

    @Override
    public String[] encodes() {
        Limit[] limits = encodeLimits();
        String[] out = new String[limits.length];
        for (int i = 0; i < out.length; i++) out[i] = limits[i].codec();
        return out;
    }

    /**
     * The card instance scales output; it converts output only when the bridge is loaded and
     * can fit surfaces to the card.
     */
    @Override
    public boolean scalesOutput() {
        return card;
    }

    @Override
    public boolean convertsOutput() {
        // The && order matters: fitReady0 is a native call and is reached only once the bridge is
        // known to be loaded.
        return card && AvLibrary.bridgeLoaded() && AvNative.fitReady0() == null;
    }

    @Override
    public Video openVideo(Msg.VideoSetup setup) throws Exception {
        AvLibrary lib = library();
        try {
            return new AvVideo(lib, setup, card ? AvNative.DEVICE_VAAPI : 0, "VA-API");
        } catch (IOException e) {
            // A missing device withdraws the card's offer.
            if (card && String.valueOf(e.getMessage()).startsWith("no hardware device")) {
                // The test above uses String.valueOf, so a null message becomes "null" and does
                // not match. A match clears the library's VA-API mask, which empties this
                // instance's codec list, and the exception is still rethrown.
                lib.cardFailed(e.getMessage());
            }
            throw e;
        }
    }

    @Override
    public Sound openAudio(Msg.AudioSetup setup) throws Exception {
        if (card) throw new IllegalStateException("VA-API decodes video only");
        return new AvSound(library(), setup);
    }

    @Override
    public VideoEncoder openVideoEncoder(Msg.VideoEncodeSetup s) throws Exception {
        // The card flag selects card encoder names, with vendors resolved from cards and the
        // current VaapiCaps for this one codec.
        String[] names = EncoderTable.video(s.codec(), card, false,
                CardOffer.forCodec(cards, VaapiCaps.read(), false, s.codec()));
        return new AvVideoEncoder(library(), s, names, !card);
    }

    @Override
    public SoundEncoder openAudioEncoder(Msg.AudioEncodeSetup s) throws Exception {
        if (card) throw new IllegalStateException("VA-API encodes video only");
        return new AvSoundEncoder(library(), s);
    }

    /** Demux only on the software instance whose library reads containers. */
    @Override
    public boolean demuxes() {
        // formatMissing returns null only when the library can read containers.
        AvLibrary lib = AvLibrary.system();
        return !card && lib != null && lib.formatMissing() == null;
    }

    @Override
    public Demux openDemux(Msg.DemuxSetup setup, AvioCursor input) throws Exception {
        if (card) throw new IllegalStateException("the card provider reads no containers");
        return new AvDemux(library(), input);
    }

    private static AvLibrary library() throws IOException {
        AvLibrary lib = AvLibrary.system();
        // Null here means init never ran or the system library failed to open.
        if (lib == null) throw new IOException("no system libavcodec is open");
        return lib;
    }

}
