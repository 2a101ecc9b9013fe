/*
 * Keeps an ordered, mutable list of decoder providers and turns a video or audio configuration
 * into a decoder backed by a fallback chain. Opening runs plan() once. plan() drops providers that
 * the current switches forbid or that answer NO, records why each was dropped, and keeps at most
 * one decoder-process taker. The chain keeps that planner so it can re-plan later with the ids
 * that have already failed. apply() re-plans every chain still held in the weak open map, and
 * closing a chained decoder removes its chain from that map.
 */
package dev.calbevel.armaweave.media.codec;

import dev.calbevel.armaweave.media.AudioData;
import dev.calbevel.armaweave.media.AudioDecoder;
import dev.calbevel.armaweave.media.AudioDecoderConfig;
import dev.calbevel.armaweave.media.DecodedFrame;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.DecoderResources;
import dev.calbevel.armaweave.media.EncodedChunk;
import dev.calbevel.armaweave.media.Failure;
import dev.calbevel.armaweave.media.Fallback;
import dev.calbevel.armaweave.media.FrameOutput;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.ProviderAttempt;
import dev.calbevel.armaweave.media.VideoDecoder;
import dev.calbevel.armaweave.media.VideoDecoderConfig;
import dev.calbevel.armaweave.media.container.ContainerReader;
import dev.calbevel.armaweave.media.process.DecoderProcess;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * The ordered plug-in registry: it collects every registered {@link DecoderProvider} and opens the
 * decoders. For every configuration it offers them in order, and the allowed providers that take
 * the job form a fallback chain. When the registry was opened through a {@link DecoderProcess},
 * that process supplies the providers and the container reader.
 */
public final class Decoders {

    /**
     * Copy-on-write, so supports() and plan() iterate a stable snapshot while register() or
     * order() change the list.
     */
    private volatile List<DecoderProvider> providers = new CopyOnWriteArrayList<>();

    /**
     * Read by allowed() on every check and by the suppliers handed out in of(), so a later apply()
     * reaches both without re-registering anything.
     */
    private volatile DecoderProcess.Switches switches = DecoderProcess.Switches.NONE;

    /**
     * Volatile so a reader installed by of() or containers(reader) is seen by threads that later
     * call containers().
     */
    private volatile ContainerReader containers = ContainerReader.NONE;

    /** Open fallback chains, held weakly; re-planned when switches change. */
    private final Map<FallbackChain<?>, Boolean> open =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** @param providers the plug-ins, given in order of preference. */
    public Decoders(final List<DecoderProvider> providers) {
        // Keeps the caller's order, which is the initial preference order until order() or apply()
        // runs.
        this.providers.addAll(providers);
    }

    /**
     * The registry served by a {@link DecoderProcess}: its providers, and containers opened through
     * it, both following the registry's current switches.
     */
    public static Decoders of(final DecoderProcess process) throws MediaException {
        // Built empty first so the lambdas below can capture d and read its switches lazily each
        // time, not a value fixed at construction.
        final var d = new Decoders(List.of());
        d.providers.addAll(process.providers(() -> d.switches));
        // Every demuxer opened through the process gets the same live switches supplier as the
        // providers.
        d.containers = (file, clock) -> process.openDemuxer(file, clock, () -> d.switches);
        return d;
    }

    /**
     * The container reader the registry opens files by: {@link ContainerReader#NONE} by default,
     * the process's reader once served by a {@link DecoderProcess}.
     */
    public ContainerReader containers() {
        return containers;
    }

    /** Installs the reader {@link #containers()} returns; null restores {@link ContainerReader#NONE}. */
    public void containers(final ContainerReader reader) {
        // Normalising null here means containers() never returns null.
        containers = reader == null ? ContainerReader.NONE : reader;
    }

    /** Adds a plug-in, tried after those already registered. */
    public synchronized void register(final DecoderProvider provider) {
        providers.add(provider);
    }

    /**
     * Reorders the plug-ins most-preferred first, in the order
     * {@link DecoderProcess.Switches#sorted} gives for the listed ids.
     */
    public synchronized void order(final List<String> ids) {
        // Rebuilds the list from the id sequence that Switches.sorted returns for all registered
        // ids. Every provider whose id equals a returned id is copied at that position, so
        // providers that share an id stay together, and a provider whose id is not returned is
        // dropped.
        final var sorted = new ArrayList<DecoderProvider>(providers.size());
        for (final var id : DecoderProcess.Switches.sorted(
                providers.stream().map(DecoderProvider::id).toList(), ids)) {
            for (final var p : providers) if (p.id().equals(id)) sorted.add(p);
        }
        // The new list replaces the old one whole, under this instance's lock, so a reader never
        // sees it empty and a concurrent register() is not lost.
        providers = new CopyOnWriteArrayList<>(sorted);
    }

    /**
     * Applies a switch snapshot: reorders the providers and re-plans every open chain.
     */
    public void apply(final DecoderProcess.Switches s) {
        // Switches are stored before reordering and re-planning so that both already see the new
        // allow rules.
        switches = s;
        order(s.order());
        final List<FallbackChain<?>> chains;
        // Iterating a synchronizedMap view needs the map's lock, so keys are copied under it.
        // replan() then runs outside the lock, which leaves close() free to remove chains
        // meanwhile.
        synchronized (open) { chains = new ArrayList<>(open.keySet()); }
        for (final var c : chains) c.replan();
    }

    private boolean allowed(final DecoderProvider p) {
        return switches.allows(p.id());
    }

    /** The attempt recording why a provider is left out, or null when it may take the job. */
    private ProviderAttempt leftOut(final DecoderProvider p, final VideoDecoderConfig config) {
        // The switch is checked first, so a switched-off provider reports "switched off" and is
        // never asked whether it supports the config.
        if (!allowed(p)) return switchedOff(p);
        // Only an answer of NO excludes a provider; any other support level makes it a taker.
        return p.supports(config) == DecoderProvider.Support.NO
                ? declined(p, config.codecString()) : null;
    }

    /**
     * Audio twin of the video check above, with the same order and outcome.
     */
    private ProviderAttempt leftOut(final DecoderProvider p, final AudioDecoderConfig config) {
        if (!allowed(p)) return switchedOff(p);
        return p.supports(config) == DecoderProvider.Support.NO
                ? declined(p, config.codecString()) : null;
    }

    private static ProviderAttempt switchedOff(final DecoderProvider p) {
        return new ProviderAttempt(p.id(), ProviderAttempt.Outcome.NOT_AVAILABLE, "switched off");
    }

    /**
     * A provider that is not ready is recorded as NOT_AVAILABLE with its state code and reason. A
     * ready provider that answered NO is recorded as DECLINED_FORMAT for the codec.
     */
    private static ProviderAttempt declined(final DecoderProvider p, final String codec) {
        final var state = p.state();
        if (!state.ready()) {
            return new ProviderAttempt(p.id(), ProviderAttempt.Outcome.NOT_AVAILABLE,
                    state.code() + ": " + state.reason());
        }
        return new ProviderAttempt(p.id(), ProviderAttempt.Outcome.DECLINED_FORMAT,
                "does not decode " + codec);
    }

    /**
     * A fallback chain's re-planner: the providers not yet failed, in registry order, those left out
     * recorded in the trail, and only the first decoder-process taker kept as a candidate.
     */
    private FallbackChain.Plan plan(final Function<DecoderProvider, ProviderAttempt> leftOut,
                                     final Set<String> failed) {
        // Candidates are opened in order, passed collects left-out attempts for the trail, and
        // takers lists every willing id, including skipped duplicates.
        final var candidates = new ArrayList<DecoderProvider>();
        final var passed = new ArrayList<ProviderAttempt>();
        final var takers = new ArrayList<String>();
        var process = false;
        for (final var p : providers) {
            // Failed ids are skipped outright and do not appear in passed either, so a re-plan
            // only offers untried providers.
            if (failed.contains(p.id())) continue;
            final var out = leftOut.apply(p);
            if (out != null) { passed.add(out); continue; }
            takers.add(p.id());
            // Only one decoder-process provider becomes a candidate. With providers A and B both
            // placed in the decoder process and C placed elsewhere, all taking the job, takers is
            // [A, B, C] and candidates is [A, C].
            if (p.placement() == DecoderProvider.Placement.DECODER_PROCESS && process) continue;
            process |= p.placement() == DecoderProvider.Placement.DECODER_PROCESS;
            candidates.add(p);
        }
        return new FallbackChain.Plan(candidates, passed, takers);
    }

    private <O> FallbackChain<O> opened(final FallbackChain<O> chain) {
        // The map is used as a weak set, so the value is just a marker. A chain dropped without
        // close() leaves the map once it is collected.
        open.put(chain, Boolean.TRUE);
        return chain;
    }

    private void closed(final FallbackChain<?> chain) {
        // Closed before removal, so a concurrent apply() that already copied it may still call
        // replan() on a closing chain.
        chain.close();
        open.remove(chain);
    }

    /** The registered plug-ins, most preferred first. */
    public List<DecoderProvider> providers() {
        // Immutable snapshot; changing it never affects the registry.
        return List.copyOf(providers);
    }

    /** How video decoding for {@code config} is served: the best answer among the allowed providers. */
    public DecoderProvider.Support supports(final VideoDecoderConfig config) {
        // Starts at NO and keeps the highest answer among allowed providers, so with none allowed
        // the result is NO.
        var best = DecoderProvider.Support.NO;
        for (final var p : providers) {
            if (allowed(p)) best = better(best, p.supports(config));
        }
        return best;
    }

    /** How audio decoding for {@code config} is served; PCM is handled in-process regardless. */
    public DecoderProvider.Support supports(final AudioDecoderConfig config) {
        // PCM is reported as SOFTWARE even when every provider is switched off, matching
        // openAudio, which serves PCM without consulting providers.
        if (PcmDecoder.takes(config)) return DecoderProvider.Support.SOFTWARE;
        var best = DecoderProvider.Support.NO;
        for (final var p : providers) {
            if (allowed(p)) best = better(best, p.supports(config));
        }
        return best;
    }

    private static DecoderProvider.Support better(final DecoderProvider.Support a, final DecoderProvider.Support b) {
        // Relies on Support constants being declared from weakest to strongest; on a tie the
        // earlier answer is kept.
        return b.ordinal() > a.ordinal() ? b : a;
    }

    /** Opens a video decoder, first provider that takes the config wins. */
    public VideoDecoder openVideo(final VideoDecoderConfig config, final FrameOutput output) throws MediaException {
        // Defaults the mid-stream policy to Fallback.ERROR.
        return openVideo(config, output, Fallback.ERROR);
    }

    /**
     * Opens a video decoder with an explicit mid-stream fallback policy.
     */
    public VideoDecoder openVideo(final VideoDecoderConfig config, final FrameOutput output,
                                  final Fallback fallback) throws MediaException {
        // The planner closes over config, so every re-plan applies the same left-out test with
        // whatever ids have failed by then.
        final FallbackChain.Planner planner = failed -> plan(p -> leftOut(p, config), failed);
        // The first plan starts with no failures, so every allowed taker is eligible.
        final var first = planner.plan(Set.of());
        if (first.candidates().isEmpty()) {
            // The exception carries each provider's left-out attempt, explaining why none took the
            // job.
            throw new MediaException("no decoder takes " + config.codecString(), first.passed());
        }
        // Each stage wraps the decoder that a candidate opens with the same config, output and
        // policy; DecodedFrame::close is passed as the chain's per-frame action.
        return new ChainedVideo(this, opened(new FallbackChain<>(
                first, planner, p -> new VideoStage(p.openVideo(config, output, fallback)),
                fallback, true, DecodedFrame::close)));
    }

    /** Opens an audio decoder: pure-PCM passthrough in-process, everything else by the first taker. */
    public AudioDecoder openAudio(final AudioDecoderConfig config) throws MediaException {
        return openAudio(config, Fallback.ERROR);
    }

    /**
     * Opens an audio decoder with an explicit mid-stream fallback policy.
     */
    public AudioDecoder openAudio(final AudioDecoderConfig config, final Fallback fallback)
            throws MediaException {
        // A PCM decoder is returned directly and never registered in open, so apply() never
        // re-plans it.
        final var pcm = PcmDecoder.of(config);
        if (pcm != null) return pcm;
        final FallbackChain.Planner planner = failed -> plan(p -> leftOut(p, config), failed);
        final var first = planner.plan(Set.of());
        if (first.candidates().isEmpty()) {
            throw new MediaException("no decoder takes " + config.codecString());
        }
        return new ChainedAudio(this, opened(new FallbackChain<>(
                first, planner, p -> new AudioStage(p.openAudio(config, fallback)),
                fallback, false, a -> {})));
    }

    /** One open video generation behind the chain. */
    private record VideoStage(VideoDecoder d) implements FallbackChain.Stage<DecodedFrame> {
        /**
         * VideoStage forwards every call unchanged to the provider's decoder for one chain
         * generation.
         */
        @Override public void decode(final EncodedChunk chunk) { d.decode(chunk); }
        @Override public DecodedFrame poll() { return d.poll(); }
        @Override public void output(final Consumer<DecodedFrame> cb) { d.output(cb); }
        @Override public void flush() { d.flush(); }
        @Override public void reset() { d.reset(); }
        @Override public boolean alive() { return d.alive(); }
        @Override public Failure failure() { return d.failure(); }
        @Override public boolean onCard() { return d.onCard(); }
        @Override public String provider() { return d.provider(); }
        @Override public String skipped() { return d.skipped(); }
        @Override public List<ProviderAttempt> attempts() { return d.attempts(); }
        @Override public int reopened() { return d.reopened(); }
        @Override public long decoderWorkNanosAverage() { return d.decoderWorkNanosAverage(); }
        @Override public DecoderResources resources() { return d.resources(); }
        @Override public boolean fitsOutput() { return d.fitsOutput(); }
        @Override public boolean convertsOutput() { return d.convertsOutput(); }
        @Override public int held() { return d.held(); }
        @Override public void close() { d.close(); }
    }

    /**
     * One open audio generation behind the chain; audio is never on the card and holds nothing.
     */
    private record AudioStage(AudioDecoder d) implements FallbackChain.Stage<AudioData> {
        @Override public void decode(final EncodedChunk chunk) { d.decode(chunk); }
        @Override public AudioData poll() { return d.poll(); }
        @Override public void flush() { d.flush(); }
        @Override public void reset() { d.reset(); }
        @Override public boolean alive() { return d.alive(); }
        @Override public Failure failure() { return d.failure(); }
        /**
         * Fixed values stand in for the video-only queries that AudioDecoder does not supply.
         */
        @Override public boolean onCard() { return false; }
        @Override public String provider() { return d.provider(); }
        @Override public int held() { return 0; }
        @Override public void close() { d.close(); }
    }

    /** The chained video decoder: every call routes through the fallback chain. */
    private record ChainedVideo(Decoders owner, FallbackChain<DecodedFrame> chain)
            implements VideoDecoder {
        /**
         * Calls go through the chain, which can swap the underlying stage when a provider fails.
         */
        @Override public void decode(final EncodedChunk chunk) { chain.decode(chunk); }
        @Override public DecodedFrame poll() { return chain.poll(); }
        @Override public void output(final Consumer<DecodedFrame> cb) { chain.output(cb); }
        @Override public void flush() { chain.flush(); }
        @Override public void reset() { chain.reset(); }
        @Override public int held() { return chain.held(); }
        @Override public boolean alive() { return chain.alive(); }
        @Override public Failure failure() { return chain.failure(); }
        @Override public boolean onCard() { return chain.onCard(); }
        @Override public String provider() { return chain.provider(); }
        @Override public String skipped() { return chain.skipped(); }
        @Override public List<ProviderAttempt> attempts() { return chain.attempts(); }
        @Override public int reopened() { return chain.reopened(); }
        @Override public long decoderWorkNanosAverage() { return chain.decoderWorkNanosAverage(); }
        @Override public DecoderResources resources() { return chain.resources(); }
        @Override public boolean fitsOutput() { return chain.fitsOutput(); }
        @Override public boolean convertsOutput() { return chain.convertsOutput(); }
        /**
         * Closing goes through the owner so the chain is both closed and removed from the open
         * map.
         */
        @Override public void close() { owner.closed(chain); }
    }

    /** The chained audio decoder. */
    private record ChainedAudio(Decoders owner, FallbackChain<AudioData> chain)
            implements AudioDecoder {
        @Override public void decode(final EncodedChunk chunk) { chain.decode(chunk); }
        @Override public AudioData poll() { return chain.poll(); }
        @Override public void flush() { chain.flush(); }
        @Override public void reset() { chain.reset(); }
        @Override public boolean alive() { return chain.alive(); }
        @Override public Failure failure() { return chain.failure(); }
        @Override public String provider() { return chain.provider(); }
        /**
         * Same close path as video, so audio chains also leave the open map.
         */
        @Override public void close() { owner.closed(chain); }
    }
}
