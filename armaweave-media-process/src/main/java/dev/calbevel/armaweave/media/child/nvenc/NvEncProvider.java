/*
 * Registers the encode-only provider under NvEncLibrary's id. init runs the bridge load and
 * negotiation, prepareEncoders later probes the driver's capabilities, and encodes and
 * encodeLimits report that probe, empty until it succeeds. Each encoder it opens gets the
 * negotiated revision; if negotiation failed, that revision is -1 and NvEncVideo throws an
 * IOException. Every decoding entry point is empty or throws.
 */
package dev.calbevel.armaweave.media.child.nvenc;

import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.wire.Limit;
import dev.calbevel.armaweave.media.wire.Msg;

/** Encoding through NVENC; this provider decodes nothing. */
public final class NvEncProvider implements ChildProvider {

    /**
     * The names cover the bridge and the driver libraries in both naming styles, with and without
     * the lib prefix.
     */
    private static final String[] LIBRARIES = { "libarmaweave_os", "armaweave_os", "libcuda", "libnvidia-encode", "libnvidia", "nvcuda", "nvEncodeAPI64" };

    @Override public String  id()       { return NvEncLibrary.ID; }
    @Override public int     kind()     { return 0; }
    @Override public boolean hardware() { return true; }
    @Override public boolean decodes()  { return false; }

    @Override public void init(Msg.Bootstrap boot) { NvEncLibrary.open(boot); }

    /** @return nothing, because this provider only encodes */
    @Override public String[] codecs() { return new String[0]; }

    @Override public String[] libraries() {
        return LIBRARIES;
    }

    @Override public void prepareEncoders() { NvEncLibrary.prepare(); }

    @Override public String[]          encodes()      { return NvEncLibrary.encodes(); }
    @Override public Limit[]           encodeLimits() { return NvEncLibrary.encodeLimits(); }

    @Override public ChildProvider.VideoEncoder openVideoEncoder(Msg.VideoEncodeSetup s) throws Exception {
        return new NvEncVideo(s, NvEncLibrary.version());
    }

    @Override public ChildProvider.Video openVideo (Msg.VideoSetup  s) { throw new IllegalStateException("NVENC decodes nothing"); }
    @Override public ChildProvider.Sound openAudio(Msg.AudioSetup  s) { throw new IllegalStateException("NVENC decodes nothing"); }
}
