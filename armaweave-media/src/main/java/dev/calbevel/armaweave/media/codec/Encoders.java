/*
 * Keeps an ordered list of encoder providers, filtered by the switch snapshot set through apply().
 * To open an encoder it tries the allowed takers in order until one opens, collecting each failure
 * message along the way. There is no fallback chain and no re-planning: once an encoder is
 * returned, later switch changes affect only future opens.
 */
package dev.calbevel.armaweave.media.codec;

import dev.calbevel.armaweave.media.AudioEncoder;
import dev.calbevel.armaweave.media.AudioEncoderConfig;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.EncoderProvider;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.VideoEncoder;
import dev.calbevel.armaweave.media.VideoEncoderConfig;
import dev.calbevel.armaweave.media.process.DecoderProcess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The ordered encoder plug-in registry, mirror of {@link Decoders}: first allowed taker wins. */
public final class Encoders {

    /**
     * Copy-on-write, so the take loops iterate a stable snapshot while providers are registered or
     * reordered.
     */
    private volatile List<EncoderProvider> providers = new CopyOnWriteArrayList<>();
    /**
     * Read on every take and by the suppliers from of(), so apply() reaches process encoders
     * without re-registering them.
     */
    private volatile DecoderProcess.Switches switches = DecoderProcess.Switches.NONE;

    public Encoders(final List<EncoderProvider> providers) {
        this.providers.addAll(providers);
    }

    /**
     * The registry served by a {@link DecoderProcess}: its encoders, following the registry's
     * current switches.
     */
    public static Encoders of(final DecoderProcess process) throws MediaException {
        final var e = new Encoders(List.of());
        // The encoder is created empty first so the supplier can capture it and read later switch
        // changes.
        e.providers.addAll(process.encoders(() -> e.switches));
        return e;
    }

    public synchronized void register(final EncoderProvider provider) {
        providers.add(provider);
    }

    /** Reorders the plug-ins most-preferred first, mirroring {@link Decoders#order(List)}. */
    public synchronized void order(final List<String> ids) {
        // Ids are collected in current order so that sorted() can place every registered provider.
        final var all = new ArrayList<String>(providers.size());
        for (final var p : providers) all.add(p.id());
        final var sorted = new ArrayList<EncoderProvider>(providers.size());
        for (final var id : DecoderProcess.Switches.sorted(all, ids)) {
            for (final var p : providers) if (p.id().equals(id)) sorted.add(p);
        }
        providers = new CopyOnWriteArrayList<>(sorted);
    }

    /** Applies the switch snapshot: order first, switched-off ids skipped on every take. */
    public void apply(final DecoderProcess.Switches s) {
        // Switches are stored before reordering so that later takes already filter by the new
        // allow rules.
        switches = s;
        order(s.order());
    }

    private boolean allowed(final EncoderProvider p) {
        return switches.allows(p.id());
    }

    /** The registered encoders, most preferred first. */
    public List<EncoderProvider> providers() {
        return List.copyOf(providers);
    }

    /** How video encoding for {@code config} is served: the best answer among the allowed providers. */
    public DecoderProvider.Support supports(final VideoEncoderConfig config) {
        var best = DecoderProvider.Support.NO;
        // Returns NO when no allowed provider answers, otherwise the strongest answer, by ordinal,
        // among them.
        for (final var p : providers) if (allowed(p)) best = better(best, p.supports(config));
        return best;
    }

    public DecoderProvider.Support supports(final AudioEncoderConfig config) {
        var best = DecoderProvider.Support.NO;
        for (final var p : providers) if (allowed(p)) best = better(best, p.supports(config));
        return best;
    }

    private static DecoderProvider.Support better(final DecoderProvider.Support a, final DecoderProvider.Support b) {
        // Ordinal order is treated as strength; on a tie the earlier answer is kept.
        return b.ordinal() > a.ordinal() ? b : a;
    }

    /** Opens a video encoder, first provider that both takes and opens the config wins. */
    public VideoEncoder openVideo(final VideoEncoderConfig config) throws MediaException {
        final var why = new StringBuilder();
        // Candidates are computed once per call from the current list and switches.
        for (final var p : candidates(provider -> provider.supports(config))) {
            // The first successful open wins. A MediaException appends "id: message; " and moves
            // to the next candidate, so two failures give "a: x; b: y; ". Other exceptions
            // propagate immediately.
            try { return p.openVideo(config); }
            catch (final MediaException e) { why.append(p.id()).append(": ").append(e.getMessage()).append("; "); }
        }
        // An empty message means no candidate existed; otherwise the collected failures become the
        // message.
        throw new MediaException(why.length() == 0 ? "no encoder takes " + config.codecString()
                : why.toString());
    }

    public AudioEncoder openAudio(final AudioEncoderConfig config) throws MediaException {
        final var why = new StringBuilder();
        for (final var p : candidates(provider -> provider.supports(config))) {
            // Same try-in-order loop as video, for audio configs.
            try { return p.openAudio(config); }
            catch (final MediaException e) { why.append(p.id()).append(": ").append(e.getMessage()).append("; "); }
        }
        throw new MediaException(why.length() == 0 ? "no encoder takes " + config.codecString()
                : why.toString());
    }

    /** The allowed takers in priority order, only the first decoder-process one kept. */
    private List<EncoderProvider> candidates(final Asks supports) {
        final var out = new ArrayList<EncoderProvider>();
        var process = false;
        for (final var p : providers) {
            // A provider is skipped when switched off or when it answers NO for the config.
            if (!allowed(p) || supports.of(p) == DecoderProvider.Support.NO) continue;
            // Only the first decoder-process taker is kept; later ones are skipped, while takers
            // with other placements all remain.
            if (p.placement() == DecoderProvider.Placement.DECODER_PROCESS && process) continue;
            process |= p.placement() == DecoderProvider.Placement.DECODER_PROCESS;
            out.add(p);
        }
        return out;
    }

    /**
     * Lets one candidates() routine serve both video and audio configs through a per-call support
     * test.
     */
    private interface Asks {
        DecoderProvider.Support of(EncoderProvider p);
    }
}
