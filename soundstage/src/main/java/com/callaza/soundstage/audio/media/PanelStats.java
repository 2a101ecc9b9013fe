/*
 * Builds the server's media-panel readout on demand from live shared state, caching nothing
 * between calls. build walks the picture-copy listing once to collect up to 64 rows and to count
 * sound-only, surround and card-encoded copies, then feeds those counts to strip and activity
 * while providers, notices and encoder rows are gathered separately. picturesByReceiver and
 * receiver walk the same listing again, so each call shows the copies as they stand at that
 * moment. Because listing drops stopped copies, every one of these walks also prunes the listing.
 */
package com.callaza.soundstage.audio.media;

import com.callaza.soundstage.audio.AudioEncoder;
import com.callaza.soundstage.audio.AudioManager;
import com.callaza.soundstage.audio.AudioManagerState;
import com.callaza.soundstage.audio.video.VideoRelay;
import com.callaza.soundstage.config.SoundstageConfig;
import com.callaza.soundstage.core.video.NoPictureReason;
import com.callaza.soundstage.core.video.PicturePressure;
import com.callaza.soundstage.core.video.ProcessorLoad;
import com.callaza.soundstage.core.video.VideoStream;
import com.callaza.soundstage.core.video.backend.Plan;
import com.callaza.soundstage.core.video.backend.ReceiverStats;
import com.callaza.soundstage.core.video.backend.ServerActivity;
import com.callaza.soundstage.core.video.backend.ServerVideoStats;

import dev.calbevel.armalib.media.ArmaMedia;
import dev.calbevel.armalib.media.MediaRuntime;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.DecoderProvider;
import dev.calbevel.armaweave.media.MediaException;
import dev.calbevel.armaweave.media.settings.Consent;
import dev.calbevel.armaweave.media.settings.MediaSettings;
import dev.calbevel.armaweave.media.settings.Pack;
import dev.calbevel.armaweave.media.settings.PackState;
import dev.calbevel.armaweave.widgets.SettingsSource;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

/**
 * The server's readout for the media panel: decoder providers, picture copies, activity and per-receiver stats.
 */
public final class PanelStats
{
    /**
     * Setting paths are framed by these two pieces, so "media.provider.x.enabled" yields provider
     * id "x".
     */
    private static final String PROVIDER = "media.provider.";
    private static final String ENABLED = ".enabled";
    static final String UNAVAILABLE = "unavailable";

    /**
     * Pairs a copy's panel row with the reason it shows no picture, as collected by
     * picturesByReceiver.
     */
    public record ReceiverPicture(ServerVideoStats.Row row, NoPictureReason noPicture)
    {
    }

    private PanelStats() {}

    /** The whole readout, walked fresh: the server's providers, picture copies and activity as they stand. */
    public static ServerVideoStats build()
    {
        // The planner's facts about this machine; strip and notices both read them.
        Plan.Server facts = ServerEncoders.PLANNER.server();
        List<ServerVideoStats.Row> rows = new ArrayList<>();
        int onCard = 0;
        int soundOnly = 0;
        int surround = 0;
        for(CopyRuns runs : PictureCopies.listed())
        {
            CopyRuns.Panel panel = runs.panel();
            if(panel == null)
                continue;
            // Sound-only and surround are counted before the 64-row cap and the null-row check, so
            // they cover every listed copy that has a panel.
            if(panel.soundOnly())
                soundOnly++;
            if(panel.surround())
                surround++;
            ServerVideoStats.Row row = panel.row();
            // At most 64 rows are listed.
            if(row == null || rows.size() >= 64)
                continue;
            // onCard counts only rows that were kept, so card copies past the 64th row are not
            // counted.
            if(row.way() == ServerVideoStats.Way.CARD)
                onCard++;
            rows.add(row);
        }
        return new ServerVideoStats(
            providers(),
            ArmaMedia.ffmpegFolder(),
            rows,
            strip(facts, onCard),
            notices(facts),
            activity(rows, soundOnly, surround),
            ServerEncoders.INSTANCE.rows());
    }

    private static List<ServerVideoStats.Provider> providers()
    {
        MediaRuntime host = ArmaMedia.host();
        // With no running host or unreadable settings the panel simply lists no providers or
        // packs.
        if(!host.running())
            return List.of();
        MediaSettings settings;
        try
        {
            settings = host.settings();
        }
        catch(MediaException | RuntimeException e)
        {
            return List.of();
        }

        // Indexed by id so each settings entry can find its provider; with duplicate ids the later
        // provider wins.
        Map<String, DecoderProvider> byId = new HashMap<>();
        for(DecoderProvider p : settings.providers())
            byId.put(p.id(), p);

        List<ServerVideoStats.Provider> out = new ArrayList<>();
        // Entries, not providers, drive the loop, so a provider is listed only when it has a
        // matching enabled entry, and in entry order; providers with no codecs are dropped.
        for(SettingsSource.Entry e : settings.state().entries())
        {
            String path = e.path();
            if(!path.startsWith(PROVIDER) || !path.endsWith(ENABLED))
                continue;
            String id = path.substring(PROVIDER.length(), path.length() - ENABLED.length());
            DecoderProvider p = byId.get(id);
            // Boolean.TRUE.equals reads a null or non-Boolean value as off before
            // ServerDecoders.on weighs it against the host.
            ServerVideoStats.Provider listed = p == null ? null : provider(p, e.title(), ServerDecoders.on(host, Boolean.TRUE.equals(e.value())));
            if(listed != null)
                out.add(listed);
        }
        // Packs follow the providers; they carry no codec line, count as enabled only when READY,
        // and set the sixth flag true where providers set it false.
        for(Pack pack : settings.packs())
        {
            PackState state = settings.state(pack.id());
            String s = switch (state.code())
            {
                case READY -> "ready";
                case DOWNLOADING -> "downloading";
                case FAILED -> "failed:" + state.reason();
                // Any code other than the three above reads as not_installed.
                default -> "not_installed";
            };
            out.add(new ServerVideoStats.Provider(
                pack.id(),
                pack.title(),
                "",
                s,
                state.code() == PackState.Code.READY,
                true,
                agreement(settings.consent(pack.id()))));
        }
        return out;
    }

    /** One listed provider, or null when it decodes no codec. */
    public static ServerVideoStats.Provider provider(DecoderProvider p, String title, boolean on)
    {
        // providers() relies on this null to skip providers that decode nothing.
        if(p.codecs().isEmpty())
            return null;
        return new ServerVideoStats.Provider(p.id(), title, codecLine(p), providerState(p.state()), on, false, "");
    }

    /** The provider's codecs by their common names, sorted and comma-joined. */
    static String codecLine(DecoderProvider p)
    {
        List<String> names = new ArrayList<>();
        for(Codec c : p.codecs())
        {
            String name = c.name();
            // Renames AVC and HEVC before sorting, so codecs HEVC, AV1, AVC give "AV1, H.264,
            // H.265".
            names.add(name.equals("AVC") ? "H.264" : name.equals("HEVC") ? "H.265" : name);
        }
        names.sort(null);
        return String.join(", ", names);
    }

    static String providerState(DecoderProvider.State state)
    {
        // No default branch, so every state code must have a case here; FAILED keeps its reason
        // after the colon.
        return switch (state.code())
        {
            case READY -> "ready";
            case UNSUPPORTED -> "unavailable";
            case NEEDS_PACK -> "not_installed";
            case DISABLED -> "off";
            case FAILED -> "failed:" + state.reason();
        };
    }

    /** The consent for a pack flattened to who|day|from, or empty when there is none. */
    static String agreement(Consent consent)
    {
        if(consent == null)
            return "";
        // The day is taken in UTC; a missing time or source leaves its field empty but both bars
        // stay, so a consent by "a" with neither reads "a||".
        String day = consent.when() == null ? "" : consent.when().atZone(ZoneOffset.UTC).toLocalDate().toString();
        String from = consent.carriedFrom() == null ? "" : consent.carriedFrom();
        return consent.who() + "|" + day + "|" + from;
    }

    /**
     * Every listed copy's picture row and the reason it shows no picture, keyed by the thing that owns it. Copies without a row or an owner
     * are left out.
     */
    public static Map<Object, ReceiverPicture> picturesByReceiver()
    {
        // Keyed by owner, so when two copies share an owner the one iterated later replaces the
        // earlier.
        Map<Object, ReceiverPicture> rows = new HashMap<>();
        for(CopyRuns runs : PictureCopies.listed())
        {
            CopyRuns.Panel panel = runs.panel();
            if(panel == null || panel.row() == null || panel.owner() == null)
                continue;
            rows.put(panel.owner(), new ReceiverPicture(panel.row(), panel.noPicture()));
        }
        return rows;
    }

    /**
     * One receiver's stats, walked fresh: its picture row, whether it is passing, how many watch and hear it, and whether its copy plays
     * surround.
     */
    public static ReceiverStats receiver(ResourceKey<Level> dimension, BlockPos pos)
    {
        ServerVideoStats.Row row = null;
        NoPictureReason noPicture = NoPictureReason.NONE;
        int rateTenths = 0;
        boolean surround = false;
        for(CopyRuns runs : PictureCopies.listed())
        {
            CopyRuns.Panel panel = runs.panel();
            if(panel == null || panel.row() == null)
                continue;
            // Only copies owned by a VideoRelay at this position and dimension match; the first
            // match wins.
            if(!(panel.owner() instanceof VideoRelay relay) || !relay.position().equals(pos) || !relay.level().dimension().equals(dimension))
                continue;
            row = panel.row();
            noPicture = panel.noPicture();
            // Rate kept in tenths, rounded: 1.26 becomes 12.6 and then 13.
            rateTenths = (int) Math.round(panel.rate() * 10);
            surround = panel.surround();
            break;
        }
        boolean passing = false;
        int watching = 0;
        // A separate walk over live relays; with no live relay here passing stays false and
        // watching stays 0.
        for(VideoRelay relay : VideoRelay.live())
        {
            if(relay.position().equals(pos) && relay.level().dimension().equals(dimension))
            {
                passing = relay.passing();
                watching = relay.watcherIds().size();
                break;
            }
        }
        // AudioManager.get() is only reached when AudioManagerState reports a manager created;
        // otherwise no one counts as hearing.
        int hearing = AudioManagerState.created()
            ? AudioManager.get().listeners(dimension, pos, System.nanoTime()).size()
            : 0;
        return new ReceiverStats(row, passing, noPicture, rateTenths, watching, hearing, surround);
    }

    /** The activity numbers: playing receivers, pictures, sound senders, both audiences, rates, memory and totals. */
    private static ServerVideoStats.Activity activity(List<ServerVideoStats.Row> rows, int soundOnly, int surround)
    {
        // One timestamp serves encoder listeners and server rates, so both are measured at the
        // same instant.
        long now = System.nanoTime();
        int playing = 0;
        int sending = 0;
        // A set, so a player listening to several encoders counts once; sending counts only
        // encoders that have at least one listener.
        Set<UUID> hearing = new HashSet<>();
        if(AudioManagerState.created())
        {
            AudioManager manager = AudioManager.get();
            playing = manager.playingReceiverCount();
            for(AudioEncoder encoder : manager.encoders())
            {
                List<UUID> listeners = encoder.listeners(now);
                if(listeners.isEmpty())
                    continue;
                sending++;
                hearing.addAll(listeners);
            }
        }
        // Watchers are deduplicated across relays the same way, while held and surround bytes are
        // summed.
        Set<UUID> watching = new HashSet<>();
        long relayBytes = 0;
        long surroundBytes = 0;
        for(VideoRelay relay : VideoRelay.live())
        {
            watching.addAll(relay.watcherIds());
            relayBytes += relay.heldBytes();
            surroundBytes += relay.surroundBytes();
        }
        return new ServerVideoStats.Activity(
            playing,
            ServerVideoStats.Pictures.of(rows),
            new ServerVideoStats.Sound(sending, soundOnly, surround),
            new ServerVideoStats.Audience(watching.size(), hearing.size()),
            ServerActivity.SERVER.rates(now),
            new ServerVideoStats.Memory(relayBytes, surroundBytes),
            ServerActivity.SERVER.totals());
    }

    /** The Pictures strip: processor use in percent (-1 when unmeasured), copies running, the configured limit, the last pressure change and the copies on the card. */
    private static ServerVideoStats.Strip strip(Plan.Server facts, int onCard)
    {
        ProcessorLoad.Reading reading = PictureCopies.lastReading();
        PicturePressure.Status status = PictureCopies.pressure().status(System.nanoTime());
        // No change gives an empty string; any other change becomes a translation key ending in
        // its lowercased enum name.
        String change = status.last() == PicturePressure.Change.NONE
            ? ""
            : "gui.soundstage.page.decoders.change_" + status.last().name().toLowerCase(Locale.ROOT);
        // Processor use 0.37 becomes 37 percent; an unmeasured reading gives -1.
        return new ServerVideoStats.Strip(
            reading.measured() ? (int) Math.round(100 * reading.used()) : -1,
            PictureCopies.pictureCopies(),
            SoundstageConfig.maxPicturesEncoding(),
            change,
            status.settling(),
            status.resting(),
            // -1 when the card cannot encode 1080p H.264.
            facts.facts().cardEncodes(VideoStream.H264, 1920, 1080) ? onCard : -1);
    }

    /** The notices that fit this machine: a card notice when the card cannot both encode and decode 4K H.264. */
    private static List<String> notices(Plan.Server facts)
    {
        List<String> notices = new ArrayList<>();
        // Either failing, encode or decode at 3840x2160, adds the single card notice.
        if(!facts.facts().cardEncodes(VideoStream.H264, 3840, 2160) || !facts.facts().cardDecodes(VideoStream.H264, 3840, 2160))
            notices.add("gui.soundstage.page.decoders.notice_needs_card");
        return notices;
    }
}
