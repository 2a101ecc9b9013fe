/*
 * Registers the NVDEC provider under the id "nvdec". init loads the bridge through NvLibrary,
 * codecs stays empty until that load succeeds, and openVideo opens one NvVideo per stream. The
 * provider claims hardware decoding that scales and converts its output, and it refuses audio by
 * throwing.
 */
package dev.calbevel.armaweave.media.child.nvdec;

import dev.calbevel.armaweave.media.child.ChildProvider;
import dev.calbevel.armaweave.media.wire.Msg;

/**
 * <p>Decoding over the vendor's own GPU driver.</p>
 */
public final class NvProvider implements ChildProvider {

    @Override public String id() { return "nvdec"; }

    @Override public int kind() { return 0; }

    @Override public boolean hardware() { return true; }

    @Override public boolean scalesOutput() { return true; }

    @Override public boolean convertsOutput() { return true; }

    @Override public void init(Msg.Bootstrap boot) { NvLibrary.open(boot); }

    @Override public String[] codecs() { return NvLibrary.codecs(); }

    @Override public String[] libraries() { return LIBRARIES; }

    /**
     * Names of the bridge library and of the driver libraries, each with and without the lib
     * prefix where both appear.
     */
    private static final String[] LIBRARIES = {"libarmaweave_os", "armaweave_os", "libcuda", "libnvcuvid", "libnvidia"};

    @Override public ChildProvider.Video openVideo (Msg.VideoSetup  s) throws Exception { return new NvVideo(s); }

    @Override public ChildProvider.Sound openAudio(Msg.AudioSetup  s) { throw new IllegalStateException("NVDEC decodes video only"); }
}
