/*
 * Turns playlist text into the master and media objects the player works from, and holds the
 * helpers both readers share. A master is read line by line into variants and renditions. A media
 * playlist is read line by line: tag lines update a mutable State, each URI line turns that state
 * into a Piece, and the per-piece part of the state is then cleared. When an earlier read of the
 * same playlist is passed in, the pieces it already holds are reused as the same objects and its
 * continuity numbering is carried on, so a refreshed live playlist lines up with the last one. URI
 * resolution and the number, date and hex readers serve both paths.
 */
package dev.calbevel.armaweave.media.hls;

import java.io.IOException;
import java.net.URI;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Static operations on playlists: the magic check, the master/media decision, URL resolution, and
 * the parsing of master and media playlists. No network, no decoder.
 */
final class HlsPlaylists {
    /**
     * Utility class.
     */
    private HlsPlaylists() {
    }

    /* -- identification ------------------------------------------------------------------------- */

    /**
     * Whether {@code head} begins a playlist rather than media: whether it opens with
     * {@code #EXTM3U}, after an optional UTF-8 byte-order mark and leading whitespace.
     */
    static boolean looksLikePlaylist(byte[] head) {
        int i = 0;
        // A UTF-8 byte-order mark is skipped.
        if (head.length >= 3 && (head[0] & 0xFF) == 0xEF && (head[1] & 0xFF) == 0xBB
                && (head[2] & 0xFF) == 0xBF) i = 3;
        // Stops at the first byte that is not whitespace, leaving i on it.
        for (; i < head.length; i++) {
            byte b = head[i];
            if (b == ' ' || b == '\t' || b == '\n' || b == '\r') continue;
            break;
        }
        byte[] tag = {'#', 'E', 'X', 'T', 'M', '3', 'U'};
        // Too few bytes are left to hold the seven-byte tag, for example a five-byte head with no
        // byte-order mark.
        if (head.length - i < tag.length) return false;
        for (int k = 0; k < tag.length; k++) if (head[i + k] != tag[k]) return false;
        return true;
    }

    /**
     * Whether a playlist lists other playlists rather than segments.
     */
    static boolean isMaster(String text) {
        // This is a plain substring test, so the tag text anywhere in the playlist makes it a
        // master.
        return text.contains("#EXT-X-STREAM-INF");
    }

    /* -- URI resolution -------------------------------------------------------------------------- */

    /**
     * Resolves {@code ref}, written relative to the playlist at {@code base}, against it.
     * A reference that carries its own scheme is absolute and stands as it is; otherwise it is
     * resolved with {@link URI}, and spliced onto the base by hand when either cannot be parsed.
     */
    static String resolve(String base, String ref) {
        // Surrounding whitespace is dropped so that both the scheme test and the URI parse see the
        // bare reference.
        ref = ref.strip();
        // For example, a reference starting with https: or data: is returned unchanged and is
        // never joined to base.
        if (hasScheme(ref)) return ref;
        try {
            // Spaces are percent-encoded because URI.create rejects them; any other illegal
            // character still throws and falls through to joined.
            return URI.create(base).resolve(URI.create(ref.replace(" ", "%20"))).toString();
        } catch (IllegalArgumentException unparseable) {
            return joined(base, ref);
        }
    }

    /**
     * Whether {@code ref} starts with {@code scheme:} — a letter, then letters, digits, {@code +},
     * {@code -} or {@code .}, before any {@code :}.
     */
    static boolean hasScheme(String ref) {
        // An empty reference, or one not opening with a letter such as ../a or /x, has no scheme.
        if (ref.isEmpty() || !isLetter(ref.charAt(0))) return false;
        for (int i = 1; i < ref.length(); i++) {
            char c = ref.charAt(i);
            if (c == ':') return true;
            if (isLetter(c) || (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.') continue;
            // Any other character before a colon, such as the / in dir/a:b, means that colon is
            // not a scheme separator.
            return false;
        }
        // The end was reached with no colon.
        return false;
    }

    /**
     * 看起来是不是个字母
     */
    private static boolean isLetter(char c) {
        return (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z');
    }

    /**
     * Splices {@code ref} onto {@code base} by hand: a leading {@code //} keeps only the base's
     * scheme, a leading {@code /} restarts from the authority, and otherwise everything after the
     * base's last {@code /} is replaced.
     */
    private static String joined(String base, String ref) {
        // scheme is the index of :// or -1; pathStart is the first / after the authority, or -1
        // when the base holds only a scheme and a host.
        int scheme = base.indexOf("://");
        int pathStart = scheme < 0 ? -1 : base.indexOf('/', scheme + 3);
        if (ref.startsWith("//") && scheme > 0) {
            // Protocol-relative: the base is kept up to and including its colon, then the
            // reference follows, for example https: plus //host/a.ts.
            return base.substring(0, scheme + 1) + ref;
        } else if (ref.startsWith("/") && scheme > 0) {
            // Root-relative: the scheme and authority are kept and the reference replaces the
            // whole path; a base with no path is kept whole.
            return (pathStart < 0 ? base : base.substring(0, pathStart)) + ref;
        } else {
            // The base's query and fragment are cut off before the splicing point is looked for:
            // a `/` inside them is not a path separator.
            int cut = base.length();
            for (int i = 0; i < base.length(); i++) {
                if (base.charAt(i) == '?' || base.charAt(i) == '#') {
                    cut = i;
                    break;
                }
            }
            // The search starts at cut-1, so only a / before any query counts; with none, a / is
            // put between base and ref.
            int slash = base.lastIndexOf('/', cut - 1);
            return (slash < 0 ? base + "/" : base.substring(0, slash + 1)) + ref;
        }
    }

    /* -- the master playlist --------------------------------------------------------------------- */

    /**
     * Reads a master playlist.
     * Each {@code EXT-X-STREAM-INF} carries the attributes of the variant taken up by the URI
     * line that follows it; each {@code EXT-X-MEDIA} is one rendition. A variant is recognised at
     * its URI line, so a repeated {@code STREAM-INF} before it replaces the one pending.
     */
    static MasterPlaylist parseMaster(String url, String text) throws IOException {
        List<HlsVariant> variants = new ArrayList<>();
        List<HlsRendition> renditions = new ArrayList<>();
        HlsAttributes pending = null; // the STREAM-INF waiting for its URI line
        int at = 0;
        int n = text.length();
        // Lines are split on \n and stripped, so \r\n endings and indentation are tolerated.
        while (at < n) {
            int nl = text.indexOf('\n', at);
            if (nl < 0) nl = n;
            String line = text.substring(at, nl).strip();
            at = nl + 1;
            if (line.isEmpty()) continue;
            if (line.startsWith("#EXT-X-STREAM-INF:")) {
                // 18 is the length of #EXT-X-STREAM-INF:, so only the attribute list is parsed.
                pending = HlsAttributes.parse(line.substring(18));
            } else if (line.startsWith("#EXT-X-MEDIA:")) {
                // 13 is the length of #EXT-X-MEDIA:.
                renditions.add(rendition(url, HlsAttributes.parse(line.substring(13))));
            } else if (line.charAt(0) != '#' && pending != null) {
                // The index is the position among the variants kept, so indices run 0, 1, 2 with
                // no gaps.
                variants.add(variant(url, variants.size(), pending, line));
                pending = null;
            }
        }
        if (variants.isEmpty()) {
            throw new IOException("a master playlist with no variant");
        }
        // Both lists are copied into unmodifiable lists before being handed out.
        return new MasterPlaylist(url, List.copyOf(variants), List.copyOf(renditions));
    }

    /**
     * One variant: its place, its rate and size, and where its pieces are.
     */
    private static HlsVariant variant(String base, int index, HlsAttributes a, String uri) {
        int w = 0;
        int h = 0;
        String res = a.get("RESOLUTION");
        // The x is found without regard to case and must not be first; 1280x720 gives x=4, w=1280
        // and h=720.
        int x = res == null ? -1 : res.toLowerCase(Locale.ROOT).indexOf('x');
        if (x > 0) {
            try {
                w = Integer.parseInt(res.substring(0, x).strip());
                h = Integer.parseInt(res.substring(x + 1).strip());
            }
            catch (NumberFormatException malformed) {
                // A half-readable size such as 1280xabc leaves both at 0, not just the height.
                w = 0;
                h = 0;
            }
        }
        // A missing BANDWIDTH or AVERAGE-BANDWIDTH reads as 0, a missing FRAME-RATE as 0.0 and
        // missing CODECS as empty; a missing AUDIO or SUBTITLES stays null.
        return new HlsVariant(index, resolve(base, uri),
                a.number("BANDWIDTH", 0L),
                a.number("AVERAGE-BANDWIDTH", 0L),
                w, h,
                a.decimal("FRAME-RATE", 0.0),
                a.get("CODECS", ""),
                a.get("AUDIO"), a.get("SUBTITLES"));
    }

    /**
     * One rendition the player may take up; its {@code URI}, where it is given, is where its
     * pieces are.
     */
    private static HlsRendition rendition(String base, HlsAttributes a) {
        String uri = a.get("URI");
        // TYPE is upper-cased so callers can compare it directly; the other text attributes
        // default to empty, and a missing URI stays null instead of being resolved.
        return new HlsRendition(a.get("TYPE", "").toUpperCase(Locale.ROOT),
                a.get("GROUP-ID", ""),
                a.get("NAME", ""),
                a.get("LANGUAGE", ""),
                uri == null ? null : resolve(base, uri),
                a.get("CHANNELS", ""),
                a.yes("DEFAULT"),
                // DEFAULT implies AUTOSELECT
                a.yes("AUTOSELECT") || a.yes("DEFAULT"),
                a.yes("FORCED"),
                a.get("CHARACTERISTICS", ""));
    }

    /* -- a media playlist ------------------------------------------------------------------------ */

    /**
     * What is carried from one tag to the next within a playlist.
     */
    private static final class State {
        /**
         * firstSn is the EXT-X-MEDIA-SEQUENCE value; sn is the number the next URI line receives.
         */
        long firstSn;
        long sn;
        /**
         * cc counts discontinuities as read from this text; ccShift is added to it to give each
         * piece's continuity number.
         */
        int cc;
        int ccShift;
        /**
         * Both are in nanoseconds; holdBack is -1 when no HOLD-BACK was given.
         */
        long target;
        long holdBack = -1;
        /**
         * MIN_VALUE means no EXT-X-START offset was read.
         */
        long startOffset = Long.MIN_VALUE;
        boolean ended;
        boolean gap;
        boolean sawIdentityKey;
        boolean startPrecise;
        long rangeLength = -1;
        long rangeOffset = -1;
        /**
         * The end of the previous piece's byte range, or -1 when it had none; piece() uses it with
         * prevUri to continue a range written with no offset.
         */
        long prevRangeEnd = -1;
        // PROGRAM-DATE-TIME applies to the piece it opens, and is carried to the pieces after it,
        // advanced by each piece's duration, until the next one.
        long dateMillis = Long.MIN_VALUE;
        /**
         * Long.MIN_VALUE in dateMillis or carriedDate means no date is known.
         */
        long carriedDate = Long.MIN_VALUE;
        String prevUri;
        /**
         * The pending #EXTINF line, kept whole and read only when its URI line arrives.
         */
        String extinf;
        String keyAttrs;
        // The key an EXT-X-MAP carries is the key the EXT-X-KEY above it named at the time the map
        // appeared; a later EXT-X-KEY cannot rewrite a map that already named its own.
        String mapAttrs;
        String mapKeyAttrs;
        /**
         * The most recently resolved key and init; every later piece uses them until a stale flag
         * forces a new resolution.
         */
        HlsKey key;
        Piece.Init init;
        // Set when a new key or map tag is to be resolved at the next piece.
        boolean keyStale;
        boolean mapStale;
    }

    /**
     * Reads one media playlist, against the one already held for it: a piece whose sequence
     * number {@code previous} already holds is handed back as the very object, not a copy of it.
     */
    static MediaPlaylist parseMedia(String url, String text, MediaPlaylist previous) throws IOException {
        // No numbering source and no shift, so continuity starts from the playlist's own
        // discontinuity count.
        return parseMedia(url, text, previous, null, 0);
    }

    /**
     * @param numbered a playlist whose pieces, matched by sequence number, give the continuity
     *                 numbering when {@code previous} is {@code null}.
     */
    static MediaPlaylist parseMedia(String url, String text, MediaPlaylist previous, MediaPlaylist numbered)
            throws IOException {
        return parseMedia(url, text, previous, numbered, 0);
    }

    /**
     * @param numbered a playlist whose pieces, matched by sequence number, give the continuity
     *                 numbering when {@code previous} is {@code null};
     * @param ccShift  how far the continuity numbering starts moved.
     */
    static MediaPlaylist parseMedia(String url, String text, MediaPlaylist previous,
                                    MediaPlaylist numbered, int ccShift) throws IOException {
        if (!text.stripLeading().startsWith("#EXTM3U")) {
            throw new IOException("not a playlist: no #EXTM3U");
        }
        State s = new State();
        s.ccShift = ccShift;
        List<Piece> pieces = new ArrayList<>();
        // Pieces are matched by sequence number against previous when it is given, else against
        // numbered; only a match in previous reuses the object itself.
        MediaPlaylist overlap = previous != null ? previous : numbered;
        int at = 0;
        int n = text.length();
        while (at < n) {
            int nl = text.indexOf('\n', at);
            if (nl < 0) nl = n;
            String line = text.substring(at, nl).strip();
            at = nl + 1;
            if (line.isEmpty()) continue;
            // Any line not starting with # is a URI line and becomes a piece at the current
            // sequence number.
            if (line.charAt(0) != '#') {
                piece(s, url, line, previous, overlap, pieces);
            } else tag(s, line);
        }
        // target and firstSn stay 0, and holdBack -1, when their tags are absent.
        return new MediaPlaylist(url, text, s.target, s.firstSn, List.copyOf(pieces), s.ended, s.holdBack,
                s.startOffset, s.startPrecise);
    }

    /**
     * One tag line, against the state. Tags that are not listed are ignored.
     */
    private static void tag(State s, String line) {
        if (line.startsWith("#EXTINF:")) {
            // Only the last #EXTINF before a URI line counts.
            s.extinf = line;
        } else if (line.startsWith("#EXT-X-BYTERANGE:")) {
            range(s, line.substring(17));
        } else if (line.startsWith("#EXT-X-DISCONTINUITY-SEQUENCE:")) {
            // 30 is the tag's length; the count read replaces cc, so later discontinuities count
            // up from it.
            s.cc = (int) number(line, 30);
        } else if (line.equals("#EXT-X-DISCONTINUITY")) {
            // For example, DISCONTINUITY-SEQUENCE:5 followed by one DISCONTINUITY gives the pieces
            // after it cc 6, before any shift is added.
            s.cc++;
        } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
            // sn is reset as well, so the numbering of pieces already read stays as it was, and
            // only the pieces after the tag count from the new value.
            s.firstSn = number(line, 22);
            s.sn = s.firstSn;
        } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
            // Stored in nanoseconds: 6 gives 6_000_000_000, and a value with no digits gives -1.
            s.target = seconds(line, 22);
        } else if (line.startsWith("#EXT-X-KEY:")) {
            key(s, line.substring(11));
        } else if (line.startsWith("#EXT-X-MAP:")) {
            s.mapAttrs = line.substring(11);
            // The key in force at this moment is frozen with the map.
            s.mapKeyAttrs = s.keyAttrs;
            s.mapStale = true;
        } else if (line.startsWith("#EXT-X-PROGRAM-DATE-TIME:")) {
            // An unreadable date gives MIN_VALUE, so the carried date is used for this piece
            // instead.
            s.dateMillis = date(line.substring(25));
        } else if (line.equals("#EXT-X-ENDLIST")) {
            s.ended = true;
        } else if (line.equals("#EXT-X-GAP")) {
            s.gap = true;
        } else if (line.startsWith("#EXT-X-SERVER-CONTROL:")) {
            // The distance from the live edge the server asks players to stay; the tag's other
            // attributes are not read.
            s.holdBack = secondsOf(HlsAttributes.parse(line.substring(22)).get("HOLD-BACK"), -1);
        } else if (line.startsWith("#EXT-X-START:")) {
            // Where the server wants this stream opened.
            start(s, HlsAttributes.parse(line.substring(13)));
        }
    }

    /**
     * An {@code EXT-X-START}'s offset and precision for this read.
     */
    private static void start(State s, HlsAttributes a) {
        // An absent or unreadable TIME-OFFSET keeps the MIN_VALUE marker; a negative offset keeps
        // its sign.
        s.startOffset = secondsOf(a.get("TIME-OFFSET"), Long.MIN_VALUE);
        s.startPrecise = a.yes("PRECISE");
    }

    /**
     * An {@code EXT-X-KEY} 行内容. An identity-format key is always taken; a key of another format
     * only while no identity key has been seen for the coming piece, and not when its method is
     * {@code NONE}.
     */
    private static void key(State s, String attrs) {
        // With no KEYFORMAT text anywhere the key counts as identity; otherwise the attribute's
        // value decides, and a missing value still counts as identity.
        boolean identity = !attrs.contains("KEYFORMAT")
                || HlsAttributes.parse(attrs).get("KEYFORMAT", "identity").equals("identity");
        if (identity) {
            // The mark makes later other-format keys before this piece's URI line be ignored;
            // next() clears it.
            s.sawIdentityKey = true;
            s.keyAttrs = attrs;
            s.keyStale = true;
        } else if (!s.sawIdentityKey && !attrs.contains("METHOD=NONE")) {
            s.keyAttrs = attrs;
            s.keyStale = true;
        }
    }

    /**
     * An {@code EXT-X-PROGRAM-DATE-TIME} value:
     * an ISO 8601 instant, with or without fractional seconds, with {@code Z} or an offset.
     * A value that cannot be read gives {@link Long#MIN_VALUE}, so the carried date applies.
     */
    private static long date(String v) {
        try {
            // A +hhmm offset first gets its colon so that OffsetDateTime accepts it; on failure,
            // Instant.parse is tried on the text as written.
            return OffsetDateTime.parse(colonOffset(v.strip())).toInstant().toEpochMilli();
        } catch (DateTimeParseException notOffset) {
            try {
                // 标准 ISO 时刻
                return Instant.parse(v.strip()).toEpochMilli();
            } catch (DateTimeParseException garbage) {
                return Long.MIN_VALUE;
            }
        }
    }

    /**
     * Completes a numeric offset the parser rejects: {@code 2024-06-01T20:15:00.123+0300}
     * to {@code …+03:00}.
     */
    static String colonOffset(String v) {
        int n = v.length();
        int t = v.indexOf('T');
        // A T and at least five characters are needed to hold a sign-and-four-digit tail.
        if (t < 0 || n < 5) return v;
        char sign = v.charAt(n - 5);
        // The sign must come after the T, so the hyphens of the date itself are never read as an
        // offset; +03:00 or Z has no sign five from the end and is returned unchanged.
        if (sign != '+' && sign != '-' || n - 5 <= t) return v;
        for (int i = n - 4; i < n; i++) if (v.charAt(i) < '0' || v.charAt(i) > '9') return v;
        // Puts a colon before the last two digits, so +0300 becomes +03:00.
        return v.substring(0, n - 2) + ":" + v.substring(n - 2);
    }

    /**
     * One URI line: a piece decided, or one carried from the previous playlist.
     */
    private static void piece(State s, String base, String uri, MediaPlaylist previous,
                              MediaPlaylist overlap, List<Piece> out) {
        // The sequence number is taken and advanced on every URI line, whether the piece is reused
        // or not.
        long sn = s.sn++;
        Piece match = overlap == null ? null : overlap.bySn(sn);
        // A match makes this piece's continuity number equal the matched one's: matched cc 7 with
        // local cc 2 gives shift 5, and the later pieces keep that shift.
        if (match != null) s.ccShift = match.cc - s.cc;
        if (match != null && overlap == previous) {
            // Handed over as it stands: the very object already held.
            out.add(match);
            s.prevUri = match.uri;
            // The state is updated from the reused piece, so a following range with no offset, or
            // a carried date, continues from it.
            s.prevRangeEnd = match.rangeOffset < 0 ? -1 : match.rangeOffset + match.rangeLength;
            s.carriedDate = match.dateMillis == Long.MIN_VALUE ? Long.MIN_VALUE
                    : match.dateMillis + match.extinfNanos / 1_000_000;
            next(s);
            return;
        }
        // The key and the map are captured as they stand at this line: a later EXT-X-KEY cannot
        // rewrite a map that already named its own, and neither rewrites a piece before it.
        if (s.keyStale) {
            s.key = key(s.keyAttrs, base);
            s.keyStale = false;
        }
        if (s.mapStale) {
            // The map's key comes from the attributes frozen when the map appeared, not from the
            // current key.
            s.init = init(s.mapAttrs, s.mapKeyAttrs == null ? null : key(s.mapKeyAttrs, base), base);
            s.mapStale = false;
        }
        // A byte range with no offset picks up where the range before it left off when it is on the
        // same file, and starts at 0 otherwise.
        String abs = resolve(base, uri);
        long offset = -1;
        long length = -1;
        if (s.rangeLength >= 0) {
            length = s.rangeLength;
            // For example, a 1000-byte range at 0 on a.ts followed by a 500-byte range with no
            // offset on a.ts gets offset 1000; on b.ts it gets 0.
            offset = s.rangeOffset >= 0 ? s.rangeOffset
                    : (abs.equals(s.prevUri) && s.prevRangeEnd >= 0 ? s.prevRangeEnd : 0);
        }
        // A missing #EXTINF, or one with no number, gives a duration of 0; the value is in
        // nanoseconds.
        long extinf = s.extinf == null ? 0 : Math.max(0, seconds(s.extinf, 8));
        // A date on this piece wins over the one carried from the piece before.
        long date = s.dateMillis != Long.MIN_VALUE ? s.dateMillis : s.carriedDate;
        // The key and init objects are shared by every piece that follows until they are resolved
        // again.
        out.add(new Piece(sn, s.cc + s.ccShift, abs,
                extinf, offset, length, s.key, s.init, s.gap, date));
        s.prevUri = abs;
        s.prevRangeEnd = offset < 0 ? -1 : offset + length;
        // The next piece's carried date is this one's date plus its duration in milliseconds.
        s.carriedDate = date == Long.MIN_VALUE ? Long.MIN_VALUE : date + extinf / 1_000_000;
        next(s);
    }

    /**
     * Clears what applies to one piece only.
     */
    private static void next(State s) {
        // Key choice, duration, range, gap and any fresh date apply to one piece only; the key,
        // the map, cc and the carried date persist.
        s.sawIdentityKey = false;
        s.extinf = null;
        s.rangeLength = -1;
        s.rangeOffset = -1;
        s.gap = false;
        s.dateMillis = Long.MIN_VALUE;
    }

    /**
     * One {@code EXT-X-BYTERANGE} value: {@code length[@offset]}.
     * A value that cannot be read is no byte range at all.
     */
    private static void range(State s, String v) {
        int at = v.indexOf('@');
        try {
            // 1000@200 gives length 1000 and offset 200; 1000 alone leaves the offset at -1 for
            // piece() to fill in.
            s.rangeLength = Long.parseLong((at < 0 ? v : v.substring(0, at)).strip());
            s.rangeOffset = at < 0 ? -1 : Long.parseLong(v.substring(at + 1).strip());
        } catch (NumberFormatException unreadable) {
            // Only the length is reset, and a length of -1 makes piece() ignore any offset that
            // was read.
            s.rangeLength = -1;
        }
    }

    /* -- keys, maps ------------------------------------------------------------------------------- */

    /**
     * A key from an {@code EXT-X-KEY} line's attributes, resolved against its playlist.
     * {@code METHOD=NONE} gives {@code null}; an identity-format {@code AES-128} key with a URI is
     * one the player can fetch; any other key is kept with a note of what it lacks.
     */
    private static HlsKey key(String attrs, String base) {
        HlsAttributes a = HlsAttributes.parse(attrs);
        // A missing METHOD counts as NONE.
        String method = a.get("METHOD", "NONE").toUpperCase(Locale.ROOT);
        if (method.equals("NONE")) return null;
        String format = a.get("KEYFORMAT", "identity");
        String uri = a.get("URI");
        // Only this combination gets a resolved URI and a parsed IV; any other key keeps its URI
        // as written, unresolved.
        if (method.equals("AES-128") && format.equals("identity") && uri != null) {
            return new HlsKey(method, resolve(base, uri), hex(a.get("IV")), null);
        } else {
            // A key this player has no system for is kept so that the piece using it can name what is missing.
            return new HlsKey(method, uri, null, method
                    + (format.equals("identity") ? "" : " with the key format " + format)
                    + " needs a key system this player has not");
        }
    }

    /**
     * An {@code EXT-X-MAP} line: where the initialisation section is, its byte range (offset 0 when
     * none is written), and the key that decrypts it.
     */
    private static Piece.Init init(String attrs, HlsKey key, String base) {
        HlsAttributes a = HlsAttributes.parse(attrs);
        String uri = a.get("URI");
        if (uri == null) return null; // a map with no URI is no map
        long offset = -1;
        long length = -1;
        String r = a.get("BYTERANGE");
        if (r != null) {
            int at = r.indexOf('@');
            try {
                length = Long.parseLong((at < 0 ? r : r.substring(0, at)).strip());
                // With no @offset the map starts at 0, unlike a piece's range, which continues
                // from the one before.
                offset = at < 0 ? 0 : Long.parseLong(r.substring(at + 1).strip());
            } catch (NumberFormatException unreadable) {
                // An unreadable BYTERANGE leaves both at -1, as if none were written.
                length = -1;
                offset = -1;
            }
        }
        return new Piece.Init(resolve(base, uri), offset, length, key);
    }

    /**
     * A key's {@code IV} as 16 bytes: the hex digits after an optional {@code 0x}, right-aligned
     * into the sixteen. {@code null} when missing, empty, longer than 32 digits, or not hex.
     */
    static byte[] hex(String v) {
        if (v == null) return null;
        String h = v.startsWith("0x") || v.startsWith("0X") ? v.substring(2) : v;
        if (h.isEmpty() || h.length() > 32) return null;
        // An odd digit count gets a leading 0 so the digits pair into bytes: 0xABC becomes 0ABC,
        // filling positions 14 and 15.
        if (h.length() % 2 == 1) h = "0" + h;
        byte[] out = new byte[16];
        int bytes = h.length() / 2;
        for (int i = 0; i < bytes; i++) {
            int hi = Character.digit(h.charAt(2 * i), 16);
            int lo = Character.digit(h.charAt(2 * i + 1), 16);
            // Any digit that is not hex voids the whole IV.
            if (hi < 0 || lo < 0) return null;
            // a value too short to fill sixteen bytes is taken as its low end: the high ones are 0.
            out[16 - bytes + i] = (byte) ((hi << 4) | lo);
        }
        return out;
    }

    /* -- number parsing ---------------------------------------------------------------------------- */

    /**
     * A nonnegative integer from {@code line} at {@code from}, read up to the first non-digit;
     * 0 when there is no digit.
     */
    private static long number(String line, int from) {
        long n = 0;
        for (int i = from; i < line.length(); i++) {
            char c = line.charAt(i);
            if (c < '0' || c > '9') break;
            n = n * 10 + (c - '0');
        }
        return n;
    }

    /**
     * The decimal seconds at {@code from}, up to any comma, in nanoseconds; -1 when there is no
     * number.
     */
    static long seconds(String line, int from) {
        // For #EXTINF:6.006,title the comma ends the number, so only 6.006 is read, giving
        // 6_006_000_000.
        int end = line.indexOf(',', from);
        return secondsOf(end < 0 ? line.substring(from) : line.substring(from, end), -1);
    }

    /**
     * A decimal number of seconds in nanoseconds: an optional sign, a digit string and an optional
     * fractional part (digits past the ninth ignored). {@code otherwise} when there is no digit in
     * it at all.
     */
    static long secondsOf(String v, long otherwise) {
        if (v == null) return otherwise;
        v = v.strip();
        boolean negative = v.startsWith("-");
        // A leading + or - is consumed here, and the sign is applied only after the magnitude is
        // built.
        int i = negative || v.startsWith("+") ? 1 : 0;
        long whole = 0;
        long frac = 0;
        int digits = 0;
        boolean any = false;
        while (i < v.length() && v.charAt(i) >= '0' && v.charAt(i) <= '9') {
            whole = whole * 10 + (v.charAt(i) - '0');
            any = true;
            i++;
        }
        if (i < v.length() && v.charAt(i) == '.') {
            i++;
            while (i < v.length() && v.charAt(i) >= '0' && v.charAt(i) <= '9') {
                any = true;
                // Digits past the ninth are read past but dropped, so the value is cut off, not
                // rounded.
                if (digits < 9) {
                    frac = frac * 10 + (v.charAt(i) - '0');
                    digits++;
                }
                i++;
            }
        }
        // A lone - or . gives otherwise; .5 still counts, because a fraction digit is a digit.
        if (!any) return otherwise;
        // Scales the fraction to nine digits: .5, read as 5 with one digit, becomes 500_000_000.
        for (; digits < 9; digits++) frac *= 10;
        long nanos = whole * 1_000_000_000L + frac;
        return negative ? -nanos : nanos;
    }
}
