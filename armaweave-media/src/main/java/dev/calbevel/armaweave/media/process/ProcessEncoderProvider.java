/*
 * Presents one worker-process encoder provider to callers. Its answers come from the provider info
 * sent by the worker and the operative switch list, and it uses no round trip. Support questions
 * go through a local gate and then EncoderRules. Opening hands off to DecoderProcess with a
 * provider order that begins at this provider.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.AudioEncoder;
import dev.calbevel.armaweave.media.AudioEncoderConfig;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.EncoderProvider;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.VideoEncoder;
import dev.calbevel.armaweave.media.VideoEncoderConfig;
import dev.calbevel.armaweave.media.wire.Limit;
import dev.calbevel.armaweave.media.wire.Msg;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The client-side view of one {@link EncoderProvider} that lives in the
 * {@code armaweave-media-process} JVM.
 *
 * <p>Capability is answered locally from the {@link Msg.ProviderInfo} and its limits,
 * using the rules in {@link EncoderRules}.
 */
public final class ProcessEncoderProvider implements EncoderProvider {

    private final DecoderProcess process;
    private final Msg.ProviderInfo info;
    /**
     * Built once from the info in the constructor and reused by every supports call.
     */
    private final Limit[] limits;

    /**
     * Read on each call, so switch changes take effect without building a new provider.
     */
    private final Supplier<DecoderProcess.Switches> list;

    ProcessEncoderProvider(DecoderProcess process, Msg.ProviderInfo info,
                           java.util.function.Supplier<DecoderProcess.Switches> list) {
        this.process = process;
        this.info = info;
        this.list = list;
        this.limits = EncoderRules.limits(info);
    }

    @Override public String id() { return info.id(); }
    @Override public DecoderProvider.ProviderKind kind() { return ProcessProvider.kind(info); }

    @Override
    public Set<Codec> codecs() {
        Set<Codec> out = EnumSet.noneOf(Codec.class);
        // Names are matched exactly against the enum. Unknown names are skipped, and repeated
        // names collapse into one entry in the set.
        for (String c : info.encodes()) {
            for (Codec k : Codec.values()) {
                if (k.name().equals(c)) out.add(k);
            }
        }
        return out;
    }

    @Override public boolean hardware() { return info.hardware(); }

    @Override public DecoderProvider.State state() { return ProcessProvider.state(process, info, list.get()); }

    // -----------------------------------------------------------------------
    // Capability -- answered locally
    // -----------------------------------------------------------------------

    @Override
    public DecoderProvider.Support supports(VideoEncoderConfig config) {
        return usable(config.codec().name())
                ? EncoderRules.video(info, limits, config) : DecoderProvider.Support.NO;
    }

    @Override
    public DecoderProvider.Support supports(AudioEncoderConfig config) {
        return usable(config.codec().name())
                ? EncoderRules.audio(info, limits, config) : DecoderProvider.Support.NO;
    }

    private boolean usable(String codec) {
        // The provider must be switched on and report no off reason. The encoder mark for the
        // codec must also not be set on this provider, because it is looked up through
        // RemoteEncoder.mark rather than the plain codec name.
        return process.on(info, list.get()) && process.offReason(info) == null
                && !process.marked(info.id(), RemoteEncoder.mark(codec));
    }

    // -----------------------------------------------------------------------
    // Open
    // -----------------------------------------------------------------------

    @Override
    public VideoEncoder openVideo(VideoEncoderConfig config) throws MediaException {
        // orderFrom starts the order at this provider's id, so this provider is tried first.
        return process.openVideoEncoder(config, process.orderFrom(info.id(), list.get()), list);
    }

    @Override
    public AudioEncoder openAudio(AudioEncoderConfig config) throws MediaException {
        return process.openAudioEncoder(config, process.orderFrom(info.id(), list.get()), list);
    }

    @Override
    public DecoderProvider.Placement placement() { return DecoderProvider.Placement.DECODER_PROCESS; }
}
