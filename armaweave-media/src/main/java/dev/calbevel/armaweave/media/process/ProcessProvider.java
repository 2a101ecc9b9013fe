/*
 * Presents one worker-process decoder provider to callers. It answers identity, capability and
 * health from the provider info, its decoded limits, the live switch list and the process's off
 * reasons and marks. Video support first checks the per-codec limits and then the shared gate that
 * audio also uses. Opening hands off to DecoderProcess with an order that begins at this provider.
 * The open overloads without a fallback use Fallback.ERROR.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.AudioDecoder;
import dev.calbevel.armaweave.media.AudioDecoderConfig;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.Fallback;
import dev.calbevel.armaweave.media.FrameOutput;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.VideoDecoder;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.wire.Limit;
import dev.calbevel.armaweave.media.wire.Msg;

import java.util.EnumSet;
import java.util.Set;
import java.util.function.Supplier;

/**
 * The client-side view of one {@link DecoderProvider} that lives in the
 * {@code armaweave-media-process} JVM.
 *
 * <p>Capability is answered locally from the {@link Msg.ProviderInfo}, its limits and
 * the process's switch and health state.
 */
public final class ProcessProvider implements DecoderProvider {

    private final DecoderProcess process;
    private final Msg.ProviderInfo info;
    private final Limit[] limits;

    /** The operative switch list -- read per call. */
    private final java.util.function.Supplier<DecoderProcess.Switches> list;

    ProcessProvider(DecoderProcess process, Msg.ProviderInfo info,
                    java.util.function.Supplier<DecoderProcess.Switches> list) {
        this.process = process;
        this.info = info;
        this.list = list;
        // Limits are decoded once here, so each supports call only checks them.
        this.limits = new Limit[info.limits().length];
        for (int i = 0; i < limits.length; i++) limits[i] = Limit.decode(info.limits()[i]);
    }

    @Override public String id() { return info.id(); }
    @Override public ProviderKind kind() { return kind(info); }

    /** Shared with {@code ProcessEncoderProvider}: the kind ships as an ordinal and must not index out of bounds. */
    static ProviderKind kind(Msg.ProviderInfo info) {
        ProviderKind[] kinds = ProviderKind.values();
        // An ordinal outside the enum falls back to OS. For example, both -1 and 99 give OS.
        return info.kind() >= 0 && info.kind() < kinds.length ? kinds[info.kind()] : ProviderKind.OS;
    }

    @Override public Set<Codec> codecs() {
        Set<Codec> out = EnumSet.noneOf(Codec.class);
        for (String c : info.codecs()) {
            // Codec names this side does not know are skipped
            try { out.add(Codec.valueOf(c)); } catch (IllegalArgumentException ignored) {}
        }
        return out;
    }

    @Override public boolean hardware() { return info.hardware(); }
    @Override public boolean scalesOutput() { return info.scalesOutput(); }
    @Override public boolean convertsOutput() { return info.convertsOutput(); }

    @Override public State state() { return state(process, info, list.get()); }

    /**
     * The provider's state: disabled when switched off, failed when the process
     * reports a reason, otherwise ready.
     */
    static State state(DecoderProcess process, Msg.ProviderInfo info, DecoderProcess.Switches list) {
        // The switch is checked first, so a provider that is switched off reports DISABLED even
        // when the process also has an off reason for it.
        if (!process.on(info, list)) {
            return State.of(State.Code.DISABLED, "switched off");
        }
        String off = process.offReason(info);
        return off == null ? State.READY : State.failed(off);
    }

    /**
     * Refuses a config that a {@link Limit} for its codec does not accept, then applies
     * the shared gate.
     */
    @Override
    public Support supports(VideoDecoderConfig config) {
        // Only limits for the config's codec apply, and every one of them must accept. With two
        // H264 limits, one rejection gives NO.
        for (Limit l : limits) {
            if (l.codec().equals(config.codec().name())
                    && !l.accepts(config.codecString(), config.description(), config.bitDepth())) {
                return Support.NO;
            }
        }
        return support(config.codec().name());
    }

    @Override
    public Support supports(AudioDecoderConfig config) {
        return support(config.codec().name());
    }

    /**
     * The shared gate: switch, decoded codecs, reported health, and whether the codec
     * is marked for this provider.
     */
    private Support support(String codec) {
        // The health and mark checks are repeated on every call, so a provider that fails or is
        // marked while running stops being offered.
        if (!process.on(info, list.get()) || !info.decodes(codec)
                || process.offReason(info) != null
                || process.marked(info.id(), codec)) {
            return Support.NO;
        }
        // Only a provider that passes the gate reaches this line. The hardware flag then decides
        // between HARDWARE and SOFTWARE.
        return info.hardware() ? Support.HARDWARE : Support.SOFTWARE;
    }

    // -----------------------------------------------------------------------
    // Open
    // -----------------------------------------------------------------------

    @Override
    public VideoDecoder openVideo(VideoDecoderConfig config, FrameOutput output) throws MediaException {
        return openVideo(config, output, Fallback.ERROR);
    }

    @Override
    public VideoDecoder openVideo(VideoDecoderConfig config, FrameOutput output,
                                  Fallback fallback) throws MediaException {
        // The order begins at this provider's id, so it is tried first when the decoder is set up.
        java.util.List<String> order = process.orderFrom(info.id(), list.get());
        return process.openVideo(config, output, order, list, fallback);
    }

    @Override
    public AudioDecoder openAudio(AudioDecoderConfig config) throws MediaException {
        return openAudio(config, Fallback.ERROR);
    }

    @Override
    public AudioDecoder openAudio(AudioDecoderConfig config, Fallback fallback) throws MediaException {
        return process.openAudio(config, process.orderFrom(info.id(), list.get()), list, fallback);
    }

    @Override
    public Placement placement() { return Placement.DECODER_PROCESS; }
}
