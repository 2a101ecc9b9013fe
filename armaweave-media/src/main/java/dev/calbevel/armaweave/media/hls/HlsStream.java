/*
 * Drives an HLS session from the first download to the reading of pieces. open fetches the URL;
 * when the body is a master playlist it keeps the decodable variants, builds a bandwidth-sorted
 * ladder of one codec set, picks a level and an audio rendition, and loads their media playlists;
 * otherwise the URL is the main lane's own playlist. Reloads go through load and then adopt, which
 * places each list on the timeline and moves the lane's next sequence number. read fetches a
 * piece, reuses or makes the lane's container reader, and returns rows under an epoch, while
 * measured, failover and failoverAudio move the level over the shared ladder, the failed sets and
 * pin.
 */
package dev.calbevel.armaweave.media.hls;

import dev.calbevel.armaweave.embed.Cancellation;
import dev.calbevel.armaweave.embed.ResourceLoader;
import dev.calbevel.armaweave.embed.ResourceRequest;
import dev.calbevel.armaweave.media.Codec;
import dev.calbevel.armaweave.media.CodecString;
import dev.calbevel.armaweave.media.container.MediaTrack;
import dev.calbevel.armaweave.media.container.Mp4Pieces;
import dev.calbevel.armaweave.media.container.PackedAudio;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/** An HLS stream: the playlists, their reloading, the reading of pieces, and the variant and rendition choice. */
final class HlsStream {

    /** A loaded media playlist and the time its request was made. */
    record Loaded(MediaPlaylist playlist, long requestedAt) {}

    /** The rows of one piece, the epoch that owns them, the time the fetch took, and the bytes it brought. */
    record Read(PieceRows rows, Epoch epoch, long fetchNanos, int bytes) {}

    /** The lanes walked at one time, main first, memoized for the audio lane they were built with. */
    private record Lanes(HlsLane audio, List<HlsLane> all) {}

    /**
     * Shared by every download of the stream; close releases it, and a failed open releases it
     * before rethrowing.
     */
    final HlsFetcher fetcher;
    final HlsOptions options;
    /**
     * Seeded from the options' estimate; choose asks it for the first level, and measured feeds it
     * samples and asks it for the next.
     */
    final HlsAbr abr;

    /** The master playlist when there was one, null when the URL was the media playlist itself. */
    MasterPlaylist master;
    /** The video or single-rendition lane, always present once constructed. */
    final HlsLane main;
    /** The separate audio lane, present when the chosen rendition has its own playlist. */
    volatile HlsLane audio;
    /** The master playlist and the chosen variant. */
    volatile HlsTexts texts = new HlsTexts(null, null);
    /** The memoized lane list, rebuilt when the audio lane changes. */
    private volatile Lanes lanes;

    /** The variant ladder: the usable variants of one codec set, cheapest first. */
    final List<HlsVariant> ladder = new ArrayList<>();
    /** The current level: an index into the ladder. */
    int level;
    /** The level the host pinned, or -1 to adapt. */
    int pin = -1;

    /** The size cap in pixels; no cap when both are zero or less. */
    int capWidth;
    /**
     * Copied from the options at construction; cap() turns the pair into a ladder index on each
     * call, so a change counts at the next pick.
     */
    int capHeight;

    /** The chosen rendition. */
    HlsRendition rendition;

    /** The variants and groups that failed: re-picks avoid them. */
    final Set<HlsVariant> failed = new HashSet<>();
    /**
     * Holds audio group ids: unusable rejects every variant whose group is here, so one failed
     * group rules out all variants that share it.
     */
    final Set<String> failedGroups = new HashSet<>();

    /**
     * Leaves the ladder empty, level at zero, pin at -1 and no audio lane; open fills these for a
     * master playlist and leaves them so for a lone media playlist.
     */
    private HlsStream(HlsFetcher fetcher, HlsOptions options, HlsLane main) {
        this.fetcher = fetcher;
        this.options = options;
        abr = new HlsAbr(options.estimate());
        this.main = main;
        capWidth = options.capWidth();
        capHeight = options.capHeight();
    }

    /**
     * Opens the stream: fetches the URL (or takes the already-downloaded {@code first}), parses it as a master playlist when
     * it is one, chooses the variant and its audio rendition, then loads their media playlists.
     */
    static HlsStream open(ResourceLoader loader, ResourceRequest request, HlsFetcher.Text first, HlsOptions options,
                Predicate<String> decodable) throws IOException {
        // Made before the try so the catch can close it whichever step throws, including the check
        // for a request cancelled before anything was fetched.
        var fetcher = new HlsFetcher(loader, request, options);
        try {
            if (fetcher.closed()) throw new IOException("the stream's request was cancelled");
            return open(fetcher, request, first, options, decodable);
        } catch (IOException | RuntimeException e) {
            // The fetcher is released when the open fails.
            fetcher.close();
            // The failure is rethrown unchanged after the release, so callers see the fetch or
            // parse error itself.
            throw e;
        }
    }
    private static HlsStream open(HlsFetcher fetcher, ResourceRequest request, HlsFetcher.Text first, HlsOptions options,
                Predicate<String> decodable) throws IOException {
        // Taken before any fetch, so a lone media playlist's load time counts from the first
        // request; a master's variant load keeps its own time.
        long asked = System.nanoTime();
        // One cancellation token serves the master, variant and audio playlist downloads of the
        // open.
        var token = fetcher.calls().token();
        // A body the caller already downloaded is used instead of fetched again; its own url, not
        // the request's, is what the playlist is parsed against.
        var text = first != null ? first : fetcher.text(request.url(), token);
        if (!HlsPlaylists.isMaster(text.body())) {
            // With no master there is no ladder, rendition or audio lane, so group() returns empty
            // and pickRendition and other() return null for this stream.
            var stream = new HlsStream(fetcher, options, new HlsLane(true, request.url()));
            // With no previous list, no spacing list and the main lane, adopt places this first
            // list with nothing before it and a fallback of zero.
            stream.adopt(stream.main, HlsPlaylists.parseMedia(text.url(), text.body(), null, null), null, asked);
            return stream;
        }
        var master = HlsPlaylists.parseMaster(text.url(), text.body());
        var stream = new HlsStream(fetcher, options, new HlsLane(true, null));
        stream.master = master;
        // choose either fills the ladder and level or throws, so ladder.get(level) below always
        // has a variant.
        stream.choose(decodable);

        var variant = stream.ladder.get(stream.level);
        stream.texts = new HlsTexts(master, variant);
        // Set before the load so later reloads of the main lane fetch the chosen variant's
        // playlist.
        stream.main.url = variant.uri();
        var pl = stream.load(variant.uri(), null, null, token);
        stream.adopt(stream.main, pl.playlist(), null, pl.requestedAt());

        // No earlier rendition is given to match, so the host's audio chooser may make the pick.
        stream.rendition = stream.pickRendition(variant.audioGroup(), null);
        // A rendition without a URI has no playlist of its own: no audio lane is made and lanes()
        // returns only main.
        if (stream.rendition != null && stream.rendition.uri() != null) {
            stream.audio = new HlsLane(false, stream.rendition.uri());
            var audioPl = stream.load(stream.rendition.uri(), null, null, token);
            // Adopted after the main lane, since adopt places an audio list against main.playlist.
            stream.adopt(stream.audio, audioPl.playlist(), null, audioPl.requestedAt());
        }
        return stream;
    }

    /** Throws when a piece or init map of the playlist carries a refused key system. */
    private void refuseKeySystems(MediaPlaylist pl) throws IOException {
        // Runs on every adopted list, so a refusal met on a reload fails that reload; the first
        // refused key in list order gives the message.
        for (var piece : pl.pieces) {
            if (piece.key != null && piece.key.refusal != null) throw new IOException(piece.key.refusal);
            if (piece.init != null && piece.init.key() != null && piece.init.key().refusal != null)
                throw new IOException(piece.init.key().refusal);
        }
    }

    /** Keeps the master playlist's variants whose codecs a decoder takes, builds the ladder from the ones with the same
     *  codec set as the taken or first variant, and chooses the level: the pin when the host chose a variant, otherwise
     *  the ABR's first pick. */
    private void choose(Predicate<String> decodable) throws IOException {
        List<HlsVariant> usable = new ArrayList<>();
        boolean video = false;
        for (var variant : master.variants) {
            if (!decodable(variant, decodable)) continue;
            usable.add(variant);
            // Turns true once any decodable variant has pictures.
            video |= hasPictures(variant);
        }
        // When any variant carries pictures, the ones without are dropped.
        if (video) usable.removeIf(variant -> !hasPictures(variant));
        if (usable.isEmpty())
            throw new IOException("no variant of the master playlist has codecs a decoder takes");
        // The host's pinned or chosen variant, if any.
        HlsVariant taken = null;
        // The pin is matched against each variant's index in the master list, not its place in the
        // ladder; a pinned variant dropped as undecodable or pictureless is an error, not a
        // fallback.
        if (options.variant() >= 0) {
            for (var variant : usable) if (variant.index() == options.variant()) taken = variant;
            if (taken == null)
                throw new IOException("the pinned variant " + options.variant() + " is not one whose codecs a decoder takes");
        } else if (options.variantChooser() != null) {
            // The chooser gets an unmodifiable copy, so it cannot change the usable list.
            taken = options.variantChooser().apply(List.copyOf(usable));
            if (taken == null || !usable.contains(taken))
                throw new IOException("the host's variant choice is not one of the offered variants");
        }
        // The ladder holds only the variants with the same codec set as the taken (or first) one.
        var family = codecSet(taken != null ? taken : usable.get(0));
        // With avc1+mp4a variants at 800k and 2M listed before an hvc1+mp4a one at 5M and nothing
        // taken, the family is the first's set and the ladder holds the two avc1 variants.
        for (var variant : usable) if (codecSet(variant).equals(family)) ladder.add(variant);
        // Cheapest first, so a higher level means more bandwidth; capOf and the ABR rely on this
        // order, and the stable sort keeps master order among equal bandwidths.
        ladder.sort(Comparator.comparingLong(HlsVariant::bandwidth));
        // A host choice, by index or by chooser, becomes a pin, so measured then keeps the level
        // and other() never fails over.
        if (taken != null) pin = ladder.indexOf(taken);
        level = pin >= 0 ? pin : abr.first(ladder, cap());
    }

    private static boolean decodable(HlsVariant variant, Predicate<String> decodable) {
        // A variant with an empty CODECS value yields no codecs and so counts as decodable.
        for (var codec : codecs(variant)) if (!decodable.test(codec)) return false;
        return true;
    }

    /**
     * Splits on commas, strips spaces and drops empty entries: "avc1.64001f, mp4a.40.2," gives two
     * codecs, and the loop ends once the index passes the final comma.
     */
    private static List<String> codecs(HlsVariant variant) {
        var out = new ArrayList<String>();
        var all = variant.codecs();
        int at = 0;
        while (at < all.length()) {
            int comma = all.indexOf(',', at);
            if (comma < 0) comma = all.length();
            var codec = all.substring(at, comma).strip();
            if (!codec.isEmpty()) out.add(codec);
            at = comma + 1;
        }
        return out;
    }

    /** Whether the variant carries a picture: a declared resolution does, and so does a video codec in its set. */
    private static boolean hasPictures(HlsVariant variant) {
        // A declared resolution counts with no video codec listed, and a video codec counts
        // without a resolution.
        if (variant.width() > 0 || variant.height() > 0) return true;
        for (var codec : codecSet(variant)) if (codec.isVideo()) return true;
        return false;
    }

    static Set<Codec> codecSet(HlsVariant variant) {
        var out = EnumSet.noneOf(Codec.class);
        for (var codec : codecs(variant)) {
            // Strings CodecString cannot parse all become UNKNOWN and stay in the set, so two
            // variants with different unparsed codecs fall in the same family; duplicates collapse
            // in the EnumSet.
            var known = CodecString.parse(codec).map(CodecString::codec).orElse(Codec.UNKNOWN);
            // Text codecs are left out of the set.
            if (known.isText()) continue;
            out.add(known);
        }
        return out;
    }

    /** The cap as an index into the ladder. */
    int cap() { return capOf(ladder, capWidth, capHeight); }

    /** The index of the first variant whose width or height reaches the larger cap side and that is the last of its
     *  resolution; the top of the ladder when there is no cap or none reaches it. */
    static int capOf(List<HlsVariant> ladder, int capWidth, int capHeight) {
        // With a ladder of 640x360, 1280x720, 1280x720, 1920x1080 and a cap of 1280 by 0, the cap
        // is 1280; index 1 reaches it but is followed by the same resolution, so index 2, the
        // dearest 720-line variant, is returned.
        int top = ladder.size() - 1;
        int cap = Math.max(capWidth, capHeight);
        // Both sides at zero or below mean no cap; an empty ladder also returns top, which is then
        // -1.
        if (cap <= 0) return top;
        for (int i = 0; i < ladder.size(); i++) {
            var variant = ladder.get(i);
            boolean onlyOfItsResolution = i + 1 >= ladder.size()
                    || ladder.get(i + 1).width() != variant.width() || ladder.get(i + 1).height() != variant.height();
            if ((variant.width() >= cap || variant.height() >= cap) && onlyOfItsResolution) return i;
        }
        return top;
    }

    /** An audio rendition of the group: one matching {@code like} by name, then by language; otherwise the chooser's
     *  pick, then the DEFAULT and AUTOSELECT marks, then the first. */
    HlsRendition pickRendition(String group, HlsRendition like) {
        // A lone media playlist, or a variant with no AUDIO group, has no renditions to choose
        // from.
        if (group == null || master == null) return null;
        List<HlsRendition> in = new ArrayList<>();
        for (var rendition : master.renditions)
            if (rendition.type().equals("AUDIO") && rendition.groupId().equals(group)) in.add(rendition);
        if (in.isEmpty()) return null;
        // A rendition carried over from an earlier variant is matched first by name, then by
        // language, and an empty language never matches; the host's chooser is skipped whenever
        // like is given.
        if (like != null) {
            for (var rendition : in) if (rendition.name().equals(like.name())) return rendition;
            for (var rendition : in)
                if (!like.language().isEmpty() && rendition.language().equals(like.language())) return rendition;
        }
        HlsRendition pick = options.audioChooser() != null && like == null
                ? options.audioChooser().apply(List.copyOf(in)) : null;
        // Each loop fills pick only while it is null, so the chooser's pick beats DEFAULT, which
        // beats AUTOSELECT, each taking the first marked rendition in group order.
        for (var rendition : in) if (pick == null && rendition.isDefault()) pick = rendition;
        for (var rendition : in) if (pick == null && rendition.autoselect()) pick = rendition;
        return pick != null ? pick : in.get(0);
    }

    /** The audio group of the current variant. */
    List<HlsRendition> group() {
        // Empty for a lone media playlist; the group id is read from the variant at the current
        // level, so the result follows level changes, and a variant without a group matches
        // nothing.
        List<HlsRendition> out = new ArrayList<>();
        if (master == null || ladder.isEmpty()) return out;
        var group = ladder.get(level).audioGroup();
        for (var rendition : master.renditions)
            if (rendition.type().equals("AUDIO") && rendition.groupId().equals(group)) out.add(rendition);
        return out;
    }

    /** Downloads one media playlist and parses it against its previous reload. A body identical to the previous reload's
     *  returns the previous playlist as it stands. */
    Loaded load(String url, MediaPlaylist previous, MediaPlaylist spacing, Cancellation token) throws IOException {
        // Taken before the download, so the lane's loadedAt, and the elapsed time in the restart
        // fallback, count from the request rather than from its arrival.
        long requestedAt = System.nanoTime();
        var body = fetcher.text(url, token);
        // The previous list serves only when the response came from the same URL; a list from
        // another URL is parsed with no history.
        var currentPrevious = previous != null && previous.url.equals(body.url()) ? previous : null;
        // Returning the same object is how adopt learns nothing changed: it skips placement and
        // halves the reload delay.
        if (currentPrevious != null && body.body().equals(currentPrevious.text)) return new Loaded(currentPrevious, requestedAt);
        var pl = HlsPlaylists.parseMedia(body.url(), body.body(), currentPrevious, spacing, 0);
        // A list that restarted below the previous window is reparsed on its own, its discontinuity sequences following
        // the previous list's highest.
        if (currentPrevious != null && restarted(currentPrevious, pl))
            pl = HlsPlaylists.parseMedia(body.url(), body.body(), null, null, highestCc(currentPrevious) + 1 - firstCc(pl));
        return new Loaded(pl, requestedAt);
    }

    private static boolean restarted(MediaPlaylist old, MediaPlaylist now) {
        // Both lists must hold pieces and the whole new list must lie below the old first number:
        // old 100–105 with new 3–8 is a restart, new 98–103 is not.
        return !now.pieces.isEmpty() && !old.pieces.isEmpty() && now.lastSn() < old.firstSn;
    }

    private static int highestCc(MediaPlaylist pl) {
        // Starts at zero, so a list with no pieces gives zero.
        int cc = 0;
        for (var piece : pl.pieces) cc = Math.max(cc, piece.cc);
        return cc;
    }

    private static int firstCc(MediaPlaylist pl) {
        return pl.pieces.isEmpty() ? 0 : pl.pieces.get(0).cc;
    }

    /** Adopts a download into a lane: refuses key systems, places a new list on the timeline (against the main lane's
     *  list for audio), swaps the playlist in, sets the reload delay, and moves the lane's next sequence number into the
     *  list. */
    void adopt(HlsLane lane, MediaPlaylist pl, MediaPlaylist spacing, long requestedAt) throws IOException {
        // Runs before any lane field changes, so a refused list leaves the lane on its old
        // playlist.
        refuseKeySystems(pl);
        var old = lane.playlist;
        // A new list is placed against the given spacing list, else the lane's old one; an audio
        // lane is also placed against the main lane's list, and the main lane gets the spacing
        // list there. The same object as before is not placed again.
        if (old != pl) HlsTimeline.place(pl, spacing != null ? spacing : old, lane.main ? spacing : main.playlist,
                fallback(lane, old, pl, requestedAt));
        lane.unchanged = old == pl;
        lane.playlist = pl;
        lane.loadedAt = requestedAt;
        // The target duration, or the retry delay in nanoseconds when the list has none; an
        // unchanged reload halves it, so a 6-second target gives a 3-second wait.
        long duration = pl.targetNanos > 0 ? pl.targetNanos : options.retryDelayMillis() * 1_000_000L;
        lane.reloadAfter = lane.unchanged ? duration / 2 : duration;
        // After a restart the old numbers mean nothing in the new list, so the next number is the
        // one whose piece holds the time in lane.indexedEnd, keeping reading at the same point on
        // the timeline.
        if (old != null && old != pl && restartedLane(old, pl))
            lane.nextSn = numberAt(pl, lane.indexedEnd);
        // A next number that fell below the window, as when the list moved past it, jumps to the
        // first listed piece.
        if (lane.nextSn < pl.firstSn) lane.nextSn = pl.firstSn;
    }

    /** Whether the new list no longer holds the old one's last piece and lies below the old window. */
    private static boolean restartedLane(MediaPlaylist old, MediaPlaylist now) {
        // Stricter than restarted: the old list's last number must also be gone from the new list.
        return now.bySn(old.lastSn()) == null && restarted(old, now);
    }

    /** The placement fallback read from the list before: for a restart, the old end plus the time since the last load
     *  less the new list's length; otherwise the old end plus the skipped pieces at the old list's mean length; zero when
     *  the old list has no placed last piece or the new one is empty. */
    private static long fallback(HlsLane lane, MediaPlaylist old, MediaPlaylist pl, long requestedAt) {
        // For a restart, an old end at 60 s, 10 s since the last load and a 30-second new list
        // give 40 s. Otherwise a new list starting two numbers after the old last, with a 6-second
        // mean length, gives 60 + 1 × 6 = 66 s.
        var last = old == null ? null : old.last();
        // Long.MIN_VALUE marks a piece that has no start on the timeline yet.
        if (last == null || last.start == Long.MIN_VALUE || pl.pieces.isEmpty()) return 0;
        if (restarted(old, pl))
            return last.end() + Math.max(0, requestedAt - lane.loadedAt) - pl.totalNanos();
        return last.end() + (pl.firstSn - old.lastSn() - 1) * HlsTimeline.meanLength(old);
    }

    /** The sequence number of the listed piece at the given time. */
    static long numberAt(MediaPlaylist pl, long time) {
        // Adds the position of the piece at that time to the first number, so the result counts
        // from firstSn by list position.
        return pl.firstSn + pl.indexAt(time);
    }

    /** The key URIs the wanted lanes' lists still carry, for pieces and init maps. */
    Set<String> listedKeys(List<HlsLane> read) {
        // Lanes that are not wanted or have no list add nothing, and the set collapses a key
        // shared by many pieces into one entry.
        var out = new HashSet<String>();
        for (var lane : read) {
            if (lane.playlist == null || !lane.wanted) continue;
            for (var piece : lane.playlist.pieces) {
                if (piece.key != null && piece.key.uri != null) out.add(piece.key.uri);
                if (piece.init != null && piece.init.key() != null && piece.init.key().uri != null)
                    out.add(piece.init.key().uri);
            }
        }
        return out;
    }

    /** The lowest discontinuity sequence of the first listed piece among the wanted lanes, or Integer.MAX_VALUE. */
    int lowestListedCc(List<HlsLane> read) {
        // Stays Integer.MAX_VALUE when no wanted lane has a piece.
        int floor = Integer.MAX_VALUE;
        for (var lane : read)
            if (lane.wanted && lane.playlist != null && !lane.playlist.pieces.isEmpty())
                floor = Math.min(floor, lane.playlist.pieces.get(0).cc);
        return floor;
    }

    /** The lanes the stream carries, memoized on the audio lane's identity. */
    List<HlsLane> lanes() {
        // Each volatile field is read once, so the check and the result come from one snapshot;
        // two racing callers only build equal lists twice.
        var currentAudio = audio;
        var snapshot = lanes;
        if (snapshot != null && snapshot.audio == currentAudio) return snapshot.all;
        var built = new Lanes(currentAudio, currentAudio == null ? List.of(main) : List.of(main, currentAudio));
        lanes = built;
        return built.all;
    }

    /** The start: the requested timestamp when there was one, otherwise the playlist's start offset, or the first
     *  piece's start for an ended list, or the hold-back (three target durations when none) from the newest piece's end;
     *  clamped into the list. */
    long startNanos(long asked) {
        // Needs a main playlist. On a live list spanning 0–60 s with a 6-second target and no
        // hold-back, the start is 60 - 18 = 42 s; an offset of -12 s gives 48 s and one of +12 s
        // gives 12 s.
        var pl = main.playlist;
        if (pl.pieces.isEmpty()) return 0;
        var first = pl.pieces.get(0);
        var last = pl.last();
        boolean offset = asked == Long.MIN_VALUE && pl.startOffsetNanos != Long.MIN_VALUE;
        long start = asked != Long.MIN_VALUE ? asked
                : offset
                        // The start offset counts from the first piece's start when positive, from the end when negative.
                        ? (pl.startOffsetNanos < 0 ? last.end() : first.start) + pl.startOffsetNanos
                        : pl.ended ? first.start : last.end() - (pl.holdBackNanos > 0 ? pl.holdBackNanos : 3L * pl.targetNanos);
        // Clamped between the first piece's start and the last piece's end, so an asked time
        // outside the list lands on its edge.
        start = Math.max(first.start, Math.min(last.end(), start));
        var piece = pl.at(start);
        // When pl.at finds no piece for the clamped time, reading starts at the newest piece.
        if (piece == null) return last.start;
        // A start offset that is not precise moves to the start of the piece holding it.
        return offset && !pl.startPrecise ? piece.start : start;
    }

    /** Reads one piece: fetches its bytes, determines its container, and returns its rows under their epoch.
     *
     *  @param discontinuity whether the piece follows a discontinuity; it and a switch reset the reader.
     *  @param startNanos the start passed to the reader. */
    Read read(HlsLane lane, Piece piece, boolean discontinuity, boolean after, long startNanos, Cancellation token) throws IOException {
        var fetched = fetcher.piece(piece, token);
        byte[] bytes = fetched.bytes();
        byte[] tsHeader = null;
        PieceReader reader;
        if (piece.init != null) {
            // A transport stream init map is held once and prepended to each piece; a fragmented MP4 one gets a reader.
            var key = piece.init.uri() + "@" + piece.init.rangeOffset();
            reader = lane.mp4.get(key);
            // A map already held as a transport stream matches tsInitKey and is not fetched again;
            // only one such map is held per lane, and a different one replaces it.
            if (reader == null && !key.equals(lane.tsInitKey)) {
                byte[] map = fetcher.init(piece.init, token);
                if (isTs(map)) {
                    lane.tsInitKey = key;
                    lane.tsInit = map;
                } else {
                    lane.mp4.put(key, reader = new Mp4PieceReader(map));
                }
            }
            if (reader == null) {
                reader = tsReader(lane, after);
                tsHeader = lane.tsInit;
            }
        } else if (isTs(bytes)) reader = tsReader(lane, after);
        else if (Mp4Pieces.hasInit(bytes)) reader = fmp4(lane, "piece:" + piece.uri + "@" + piece.rangeOffset, bytes);
        else if (PackedAudio.probe(bytes) != null) reader = packedReader(lane, after);
        else throw new IOException("a piece that is neither MPEG-TS, packed audio nor a fragmented MP4 with its own moov (and no EXT-X-MAP): this container is not read");
        // The held map goes in front of the piece, so the reader sees the map's packets first.
        if (tsHeader != null) bytes = joined(tsHeader, bytes);
        // The flag given to the reader is true after a discontinuity or a switch; a switch has
        // also already replaced the TS or packed reader.
        var rows = reader.read(bytes, discontinuity || after, startNanos);
        // The byte count is the fetched piece alone, without a prepended map, so the ABR sample
        // matches the fetch time it is paired with.
        return new Read(rows, epoch(lane, reader), fetched.nanos(), fetched.bytes().length);
    }

    /** The lane's packed-audio reader, replaced when {@code fresh}. */
    private static PieceReader packedReader(HlsLane lane, boolean fresh) {
        // The packed reader is wrapped in the same adapter type as TS, so read handles both alike.
        if (lane.packed == null || fresh) {
            var packed = new PackedAudio.Reader();
            lane.packed = new TsPieceAdapter((bytes, resume, start) -> packed.read(bytes, resume, start));
        }
        return lane.packed;
    }

    /** The two arrays joined, header first. */
    private static byte[] joined(byte[] header, byte[] piece) {
        // Arrays.copyOf pads with zeros up to the full length, and the piece then overwrites that
        // tail.
        var out = Arrays.copyOf(header, header.length + piece.length);
        System.arraycopy(piece, 0, out, header.length, piece.length);
        return out;
    }

    /** The lane's transport stream reader, replaced when {@code fresh}. */
    private static PieceReader tsReader(HlsLane lane, boolean fresh) {
        if (lane.ts == null || fresh) lane.ts = new TsPieceAdapter();
        return lane.ts;
    }

    private static PieceReader fmp4(HlsLane lane, String key, byte[] init) throws IOException {
        // Reused per key, so later pieces of the same fragmented file keep one reader and its
        // state.
        var reader = lane.mp4.get(key);
        if (reader == null) lane.mp4.put(key, reader = new Mp4PieceReader(init));
        return reader;
    }

    /** Whether the bytes start like MPEG-TS packets. */
    private static boolean isTs(byte[] bytes) {
        // MPEG-TS uses 188-byte packets starting with sync byte 0x47; with more than one packet
        // the next sync byte is checked too, so a lone 0x47 at the start of other data is not
        // enough.
        return bytes.length >= 188 && bytes[0] == 0x47 && (bytes.length == 188 || bytes[188] == 0x47);
    }

    /** The lane's epoch for the reader's tracks, created when the lane has none for that set; it becomes the lane's
     *  current epoch. */
    private static Epoch epoch(HlsLane lane, PieceReader reader) {
        // The copied list is the key, compared by its elements, so a reader that returns to an
        // earlier track set gets the earlier epoch back.
        var now = List.copyOf(reader.tracks());
        Epoch epoch = lane.epochs.get(now);
        if (epoch == null) lane.epochs.put(now, epoch = new Epoch(reader, now.toArray(new MediaTrack[0])));
        lane.current = epoch;
        return epoch;
    }

    /** Samples a fetch and returns the variant to switch to, or null when the level stays; unusable variants are
     *  skipped toward the current level. */
    HlsVariant measured(Read read, Piece piece) {
        // The duration is given in seconds of media, so the ABR compares fetch time against play
        // time.
        abr.sample(read.bytes(), read.fetchNanos(), piece.extinfNanos / 1e9);
        // A pin holds the level whatever the estimate says.
        int next = pin >= 0 ? pin : abr.next(ladder, level, cap());
        while (next != level && unusable(ladder.get(next))) next += next > level ? -1 : 1;
        return next == level ? null : ladder.get(next);
    }

    /** Marks the variant as failed and returns another usable one, below first, then above; null when pinned or none. */
    HlsVariant failover(HlsVariant bad) {
        // A null variant marks nothing and only asks for another one.
        if (bad != null) failed.add(bad);
        return other();
    }

    /** Marks the current rendition's audio group as failed and returns another usable variant, or null. */
    HlsVariant failoverAudio() {
        if (rendition == null) return null;
        failedGroups.add(rendition.groupId());
        return other();
    }

    private HlsVariant other() {
        // A pinned stream never fails over, and an empty ladder has nothing to offer.
        if (pin >= 0 || ladder.isEmpty()) return null;
        // Below, the nearest usable level comes first; above, the loop runs from the top down, so
        // it returns the dearest usable variant, not the nearest.
        for (int i = level - 1; i >= 0; i--) if (!unusable(ladder.get(i))) return ladder.get(i);
        for (int i = ladder.size() - 1; i > level; i--) if (!unusable(ladder.get(i))) return ladder.get(i);
        return null;
    }

    boolean unusable(HlsVariant variant) {
        // A variant without an audio group is rejected only when it failed itself.
        return failed.contains(variant) || (variant.audioGroup() != null && failedGroups.contains(variant.audioGroup()));
    }

    void close() {
        // Releases the shared fetcher; the lanes and ladder are left as they are.
        fetcher.close();
    }
}
