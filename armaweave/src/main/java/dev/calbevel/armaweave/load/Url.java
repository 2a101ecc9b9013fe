/*
 * Holds an immutable absolute URL and the state-machine parser that builds it. Parsing trims the
 * input, turns it into code points and runs one step per code point. A final step with the value
 * -1 marks the end of input so that buffered text is flushed. Each state writes into the parser's
 * component fields and a shared buffer. A state can move the cursor back to reprocess the same
 * code point in the next state. The with* setters and parseWith seed a parser from an existing URL
 * with an override state, and done stops it once that component is handled. href, serialize,
 * pathname and origin turn the fields back into strings.
 */
package dev.calbevel.armaweave.load;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * An absolute WHATWG URL: scheme, optional authority (credentials, host, port),
 * path, optional query, optional fragment — or an opaque path (such as
 * {@code javascript:}, {@code data:}, and {@code mailto:} URLs), which has a
 * single opaque path and no authority.
 *
 * <p>Values are immutable; the {@code with*} methods return a copy with one
 * component replaced, following the same state-machine rules the URL Standard
 * defines for the {@code URL} setters. Setters that cannot apply to a URL (for
 * example a host on an opaque-path URL) return this URL unchanged.</p>
 */
public record Url(
        String scheme,
        String username,
        String password,
        String host,
        int port,
        List<String> path,
        String opaquePath,
        String query,
        String fragment
) {

    /** Returns whether the given scheme is a WHATWG "special" scheme. */
    public static boolean isSpecial(String scheme) {
        // Membership in SPECIAL alone decides this, so "file" counts as special even though its
        // mapped port is -1.
        return SPECIAL.containsKey(scheme);
    }

    /** The default port for a special scheme, or -1 for a non-special scheme. */
    public static int defaultPort(String scheme) {
        // "file" maps to -1 as well, so a -1 result does not by itself tell a special scheme from
        // a non-special one.
        return SPECIAL.getOrDefault(scheme, -1);
    }

    /** Returns the scheme embedded in {@code input}, lowercased, or null. */
    public static String schemeOf(String input) {
        // Skips leading characters at or below space and requires an ASCII letter first. It then
        // lowercases scheme characters until ':'. For example " \tHt\ntp:x" yields "http", because
        // the leading space and tab are skipped and the inner newline is dropped.
        int i = 0;
        int n = input.length();
        while (i < n && input.charAt(i) <= ' ') i++;
        if (i >= n || !isAlpha(input.charAt(i))) return null;
        StringBuilder out = new StringBuilder();
        for (; i < n; i++) {
            char c = input.charAt(i);
            if (c == ':') return out.toString();
            // Tab, LF and CR are dropped here just as Parser.codePointsWithoutTabs drops them, so
            // "ht\ttp:" and "http:" agree.
            if (c == '\t' || c == '\n' || c == '\r') continue;
            if (isAlpha(c) || (c >= '0' && c <= '9') || c == '+' || c == '-' || c == '.') {
                out.append(Character.toLowerCase(c));
            } else {
                return null;
            }
        }
        // Input ended before any ':', so there is no scheme; "http" alone returns null, as does "a
        // b:" via the branch above.
        return null;
    }

    /** Parses an absolute URL, or returns null when it cannot be parsed. */
    public static Url parse(String input) {
        return parse(input, null);
    }

    /**
     * Parses {@code input} against an optional base URL; returns null when the
     * result cannot be parsed (the URL Standard's failure cases).
     */
    public static Url parse(String input, Url base) {
        if (input == null) return null;
        // Without a state override, any step that returns false makes run return null, so every
        // rejection surfaces as null here.
        return new Parser(input, base).run();
    }

    // ---- component setters (return a copy; unchanged when a state is a no-op) ----

    public Url withProtocol(String value) {
        return override(value + ":", State.SCHEME_START);
    }

    public Url withUsername(String value) {
        // The guard is true for a missing or empty host and for file URLs; otherwise the value
        // replaces the whole username, encoded with the same set (5) that AUTHORITY state uses for
        // credentials.
        if (cannotHaveCredentials()) return this;
        return new Url(scheme, Encoder.encode(value, 5), password, host, port, path, opaquePath, query, fragment);
    }

    public Url withPassword(String value) {
        // Same guard and encode set as withUsername; the old password is replaced, not extended.
        if (cannotHaveCredentials()) return this;
        return new Url(scheme, username, Encoder.encode(value, 5), host, port, path, opaquePath, query, fragment);
    }

    /** Sets host and port together, as the {@code host} setter does. */
    public Url withHost(String value) {
        // Opaque-path URLs carry no authority. In HOST state the override parse stores the host
        // and, on ':', continues in PORT, so "a.example:8080" sets both.
        if (opaquePath != null) return this;
        return override(value, State.HOST);
    }

    /** Sets the host alone, as the {@code hostname} setter does. */
    public Url withHostname(String value) {
        if (opaquePath != null) return this;
        // The constructor starts HOSTNAME in HOST state, but a ':' outside brackets ends the parse
        // before any host is stored, so "b.example:81" leaves the host as it was.
        return override(value, State.HOSTNAME);
    }

    public Url withPort(String value) {
        // Uses the credentials guard, so a host-less or file URL never gains a port.
        if (cannotHaveCredentials()) return this;
        // An empty value clears the port directly, because PORT state in override mode rejects an
        // empty buffer.
        if (value.isEmpty()) {
            return new Url(scheme, username, password, host, -1, path, opaquePath, query, fragment);
        }
        // In override mode any non-digit ends the port, so "8080abc" sets 8080. "abc" or a number
        // above 65535 is rejected before port is assigned, and "80" on http stores -1.
        return override(value, State.PORT);
    }

    public Url withPathname(String value) {
        if (opaquePath != null) return this;
        // The path is emptied first so the new pathname replaces the old segments instead of
        // appending to them. In override mode '?' and '#' are not terminators in PATH state and go
        // to Encoder.append like other path characters.
        Url emptied = new Url(scheme, username, password, host, port, List.of(), null, query, fragment);
        return emptied.override(value, State.PATH_START);
    }

    public Url withSearch(String value) {
        if (value.isEmpty()) {
            // An empty search removes the query entirely (null, not ""), then stripSpaces may trim
            // an opaque path that is now last.
            return stripSpaces(new Url(scheme, username, password, host, port, path, opaquePath, null, fragment));
        }
        String input = value.charAt(0) == '?' ? value.substring(1) : value;
        // Query is seeded as "" because QUERY state does query += ..., so the new search replaces
        // the old query instead of extending it. In override mode '#' is kept inside the query.
        Url emptied = new Url(scheme, username, password, host, port, path, opaquePath, "", fragment);
        return emptied.override(input, State.QUERY);
    }

    public Url withHash(String value) {
        if (value.isEmpty()) {
            // An empty hash removes the fragment (null), then trailing spaces of an opaque path
            // may be stripped.
            return stripSpaces(new Url(scheme, username, password, host, port, path, opaquePath, query, null));
        }
        String input = value.charAt(0) == '#' ? value.substring(1) : value;
        // Fragment starts as "" for the same reason as query in withSearch: FRAGMENT state appends
        // with +=.
        Url emptied = new Url(scheme, username, password, host, port, path, opaquePath, query, "");
        return emptied.override(input, State.FRAGMENT);
    }

    /**
     * The starting state of a partial parse, mirroring the WHATWG parser's
     * {@code state_override}.
     */
    public enum ParseState { HOSTNAME, PORT, PATH_START, QUERY, FRAGMENT }

    /**
     * Parses {@code input} starting in the given {@link ParseState}, applied to
     * this URL. Returns null when the parser rejects the input — only then,
     * unlike the component setters, which silently keep the URL unchanged.
     */
    public Url parseWith(String input, ParseState state) {
        // Maps the public enum onto the private states; HOSTNAME stays HOSTNAME here and the
        // Parser constructor turns it into HOST while remembering the override.
        State s = switch (state) {
            case HOSTNAME -> State.HOSTNAME;
            case PORT -> State.PORT;
            case PATH_START -> State.PATH_START;
            case QUERY -> State.QUERY;
            case FRAGMENT -> State.FRAGMENT;
        };
        Parser parser = new Parser(input, this, s);
        Url result = parser.run();
        // In override mode run does not return null on rejection; it breaks out and builds a Url
        // from whatever fields were set, so the failed flag is what tells the caller to get null.
        return parser.failed ? null : result;
    }

    /** Percent-encodes input the way an opaque path is encoded. */
    public static String encodeOpaque(String input) {
        // Set 0 is the same set OPAQUE_PATH state passes to Encoder.append for each code point.
        return Encoder.encode(input, 0);
    }

    private boolean cannotHaveCredentials() {
        // Host null means no authority, and an empty host also blocks credentials and port; file
        // URLs never take them.
        return host == null || host.isEmpty() || scheme.equals("file");
    }

    private Url stripSpaces(Url u) {
        // Applies only to opaque-path URLs that now have neither query nor fragment; for example
        // an opaque path "a  " becomes "a". Any other URL is returned as built.
        if (u.opaquePath != null && u.fragment == null && u.query == null) {
            int end = u.opaquePath.length();
            while (end > 0 && u.opaquePath.charAt(end - 1) == ' ') end--;
            // The path stays null, because opaque-path URLs carry no segment list.
            return new Url(u.scheme, u.username, u.password, u.host, u.port, null,
                    u.opaquePath.substring(0, end), null, null);
        }
        return u;
    }

    private Url override(String input, State state) {
        // Seeds a Parser with this URL's components so the state machine edits its own copies; the
        // record itself is never modified.
        Url r = new Parser(input, this, state).run();
        return r == null ? this : r;
    }

    /** The serialized path, including the leading slash of {@code /a/b}. */
    public String pathname() {
        // An opaque path is emitted verbatim. Otherwise each segment gets a leading '/', so
        // ["a","b"] gives "/a/b", [""] gives "/" and an empty list gives "".
        if (opaquePath != null) return opaquePath;
        StringBuilder sb = new StringBuilder();
        for (String s : path) sb.append('/').append(s);
        return sb.toString();
    }

    /** The full serialized URL, including a fragment when present. */
    public String href() {
        return serialize(false);
    }

    public String serialize(boolean excludeFragment) {
        StringBuilder sb = new StringBuilder(scheme).append(':');
        if (host != null) {
            sb.append("//");
            // Credentials and '@' appear only if either part is non-empty, and ':' only with a
            // password: user "u" with empty password serializes as "u@".
            if (!username.isEmpty() || !password.isEmpty()) {
                sb.append(username);
                if (!password.isEmpty()) sb.append(':').append(password);
                sb.append('@');
            }
            sb.append(host);
            if (port >= 0) sb.append(':').append(port);
        } else if (opaquePath == null && path.size() > 1 && path.get(0).isEmpty()) {
            sb.append("/.");
        }
        sb.append(pathname());
        if (query != null) sb.append('?').append(query);
        if (!excludeFragment && fragment != null) sb.append('#').append(fragment);
        return sb.toString();
    }

    public String origin() {
        return switch (scheme) {
            case "blob" -> {
                // parse with no base returns null for an unparsable inner URL, which falls to
                // "null" below.
                Url inner = opaquePath == null ? null : parse(opaquePath);
                yield inner != null && (inner.scheme.equals("http") || inner.scheme.equals("https"))
                        ? inner.origin() : "null";
            }
            case "ftp", "http", "https", "ws", "wss" -> scheme + "://" + host
                    + (port >= 0 ? ":" + port : "");
            default -> "null";
        };
    }

    // ---- the parser ----

    private static final Map<String, Integer> SPECIAL = Map.of(
            "ftp", 21, "file", -1, "http", 80, "https", 443, "ws", 80, "wss", 443);

    private static boolean isAlpha(int c) {
        return c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z';
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isWindowsDriveLetter(String s) {
        // Accepts both "C:" and "C|"; PATH state rewrites the first file segment to the ':' form.
        return s.length() == 2 && isAlpha(s.charAt(0)) && (s.charAt(1) == ':' || s.charAt(1) == '|');
    }

    private static boolean isNormalizedDriveLetter(String s) {
        // Only the ':' form; shorten and FILE_SLASH rely on this normalized spelling.
        return s.length() == 2 && isAlpha(s.charAt(0)) && s.charAt(1) == ':';
    }

    private static boolean isSingleDot(String s) {
        // Case-insensitive for the encoded form, so "%2E" also counts as a single dot.
        return s.equals(".") || s.equalsIgnoreCase("%2e");
    }

    private static boolean isDoubleDot(String s) {
        // Lowercasing first makes ".%2E" and "%2E%2e" match the listed spellings.
        return switch (s.toLowerCase(Locale.ROOT)) {
            case ".." , ".%2e", "%2e.", "%2e%2e" -> true;
            default -> false;
        };
    }

    /**
     * Internal states; the public ParseState exposes only the five that may start a partial parse.
     */
    private enum State {
        SCHEME_START, SCHEME, NO_SCHEME, SPECIAL_RELATIVE_OR_AUTHORITY, PATH_OR_AUTHORITY,
        RELATIVE, RELATIVE_SLASH, SPECIAL_AUTHORITY_SLASHES, SPECIAL_AUTHORITY_IGNORE_SLASHES,
        AUTHORITY, HOST, HOSTNAME, PORT, FILE, FILE_SLASH, FILE_HOST, PATH_START, PATH,
        OPAQUE_PATH, QUERY, FRAGMENT
    }

    /**
     * A single-use, mutable builder. The component fields mirror Url and run packs them into a
     * record at the end. The field p is the cursor into in. A state reprocesses the current code
     * point by doing p-- (the loop increments it again), and consumes a looked-at next code point
     * by doing p++.
     */
    private static final class Parser {
        /**
         * Code points after trimming and tab/newline removal, with lone surrogates replaced.
         */
        final int[] in;
        final Url base;

        String scheme = "";
        String username = "";
        String password = "";
        String host = null;
        int port = -1;
        List<String> path = new ArrayList<>();
        /**
         * Non-null marks an opaque-path URL; run then emits a null path.
         */
        String opaque = null;
        String query = null;
        String fragment = null;

        private State state;
        /**
         * Shared by the scheme, authority, host, port, path and query states; each clears it when
         * it commits a component.
         */
        private final StringBuilder buffer = new StringBuilder();
        /**
         * Set after the first '@'; a later '@' puts "%40" in front of the buffer so the earlier
         * '@' is kept as part of the credentials.
         */
        private boolean atSeen;
        /**
         * Tracks an open '[' so that a ':' inside a bracketed host is not taken as the port
         * separator.
         */
        private boolean inBrackets;
        /**
         * Once set it stays set, so every chunk after the first ':' in the credentials goes to the
         * password.
         */
        private boolean passwordSeen;
        private int p;
        private boolean done;
        /**
         * Pending encoded text for opaque paths and fragments, flushed into opaque or fragment at
         * a terminator or at end of input.
         */
        final StringBuilder tail = new StringBuilder();
        /**
         * Non-null for setter parses; it changes which characters terminate a state and lets
         * states stop the loop through done.
         */
        private final State override;
        /** True when a state-override parse stopped on input it rejected. */
        boolean failed;

        Parser(String input, Url base) {
            this.base = base;
            this.override = null;
            int start = 0;
            int end = input.length();
            while (start < end && input.charAt(start) <= ' ') start++;
            while (end > start && input.charAt(end - 1) <= ' ') end--;
            in = codePointsWithoutTabs(input, start, end);
            state = State.SCHEME_START;
        }

        /**
         * Constructs a state-override parse seeded from an existing URL: the
         * scheme, authority, path, query, and fragment are copied so that a
         * fragment-only or path-only transition behaves per the spec. A bare
         * HOSTNAME override is treated as the full HOST state.
         */
        Parser(String input, Url target, State override) {
            this.base = null;
            this.override = override;
            this.scheme = target.scheme;
            this.username = target.username;
            this.password = target.password;
            this.host = target.host;
            this.port = target.port;
            // A fresh ArrayList so that shorten and add can change it; an opaque-path target,
            // whose path is null, starts from an empty list.
            this.path = target.path == null ? new ArrayList<>() : new ArrayList<>(target.path);
            this.opaque = target.opaquePath;
            this.query = target.query;
            this.fragment = target.fragment;
            in = codePointsWithoutTabs(input, 0, input.length());
            // HOSTNAME runs in HOST state, while override keeps the value HOSTNAME so that HOST
            // state can stop at ':'.
            state = override == State.HOSTNAME ? State.HOST : override;
        }

        private static int[] codePointsWithoutTabs(String s, int start, int end) {
            // The UTF-16 length bounds the code-point count; the array is cut down with copyOf
            // when tabs or surrogate pairs made it shorter.
            int[] out = new int[end - start];
            int n = 0;
            for (int i = start; i < end; ) {
                int c = s.codePointAt(i);
                i += Character.charCount(c);
                if (c == '\t' || c == '\n' || c == '\r') continue;
                // codePointAt joins valid pairs into one code point above 0xFFFF, so only unpaired
                // surrogates fall in this range and become U+FFFD.
                out[n++] = (c >= 0xD800 && c <= 0xDFFF) ? 0xFFFD : c;
            }
            return n == out.length ? out : Arrays.copyOf(out, n);
        }

        boolean special() {
            return isSpecial(scheme);
        }

        /**
         * Refuses to switch between special and non-special, to switch to file while credentials
         * or a port are set, and to leave file while the host is empty.
         */
        private boolean schemeMayChange() {
            String next = buffer.toString();
            if (isSpecial(scheme) != isSpecial(next)) return false;
            if ((!username.isEmpty() || !password.isEmpty() || port >= 0) && next.equals("file")) {
                return false;
            }
            return !(scheme.equals("file") && host != null && host.isEmpty());
        }

        boolean startsWith(int p, int c) {
            // Looks at the code point after p, not at p: in SCHEME at ':', startsWith(p, '/') asks
            // whether a '/' follows the colon.
            return p + 1 < in.length && in[p + 1] == c;
        }

        boolean driveLetterAt(int p) {
            // True for a letter plus ':' or '|' at end of input or before / \ ? #: "C:/x" and "C|"
            // match, "C:x" does not.
            if (in.length - p < 2) return false;
            if (!isAlpha(in[p]) || (in[p + 1] != ':' && in[p + 1] != '|')) return false;
            if (in.length - p == 2) return true;
            int c = in[p + 2];
            return c == '/' || c == '\\' || c == '?' || c == '#';
        }

        void shorten() {
            // A file path holding only a normalized drive letter keeps it, so ".." cannot climb
            // above "C:". An empty path is left alone.
            if (scheme.equals("file") && path.size() == 1 && isNormalizedDriveLetter(path.get(0))) return;
            if (!path.isEmpty()) path.remove(path.size() - 1);
        }

        void copyFromBase(boolean withPathAndQuery) {
            // The authority is always taken from the base. RELATIVE_SLASH passes false because the
            // path then comes from the input.
            username = base.username;
            password = base.password;
            host = base.host;
            port = base.port;
            if (withPathAndQuery) {
                path = new ArrayList<>(base.path == null ? List.of() : base.path);
                query = base.query;
            }
        }

        Url run() {
            // The loop runs one step past the last code point, passing -1, so the states flush
            // their buffers. done ends it early in override mode, and p stays a field so that step
            // can rewind or advance it.
            for (p = 0; p <= in.length && !done; p++) {
                int c = p < in.length ? in[p] : -1;
                if (!step(c)) {
                    // A setter parse stops here but still falls through to build a Url from the
                    // fields as they stood.
                    if (override != null) {
                        failed = true;
                        break;
                    }
                    return null;
                }
            }
            return new Url(scheme, username, password, host, port,
                    opaque != null ? null : List.copyOf(path), opaque, query, fragment);
        }

        private boolean step(int c) {
            // The default branch covers PATH_START, PATH, OPAQUE_PATH, QUERY and FRAGMENT.
            switch (state) {
                case SCHEME_START, SCHEME, NO_SCHEME, SPECIAL_RELATIVE_OR_AUTHORITY,
                     PATH_OR_AUTHORITY, RELATIVE, RELATIVE_SLASH:
                    return schemeAndRelative(c);
                case SPECIAL_AUTHORITY_SLASHES, SPECIAL_AUTHORITY_IGNORE_SLASHES,
                     AUTHORITY, HOST, PORT:
                    return authority(c);
                case FILE, FILE_SLASH, FILE_HOST:
                    return file(c);
                default:
                    return path(c);
            }
        }

        private boolean schemeAndRelative(int c) {
            switch (state) {
                case SCHEME_START:
                    if (isAlpha(c)) {
                        // isAlpha limits c to an ASCII letter, so the char cast loses nothing.
                        buffer.append(Character.toLowerCase((char) c));
                        state = State.SCHEME;
                    } else if (override == null) {
                        state = State.NO_SCHEME;
                        // p-- makes NO_SCHEME see the same first code point.
                        p--;
                    } else return false;
                    break;
                case SCHEME:
                    if (isAlpha(c) || isDigit(c) || c == '+' || c == '-' || c == '.') {
                        buffer.append(Character.toLowerCase((char) c));
                    } else if (c == ':') {
                        // A refused change sets done, so the scheme stays as it was.
                        if (override != null && !schemeMayChange()) {
                            done = true;
                            break;
                        }
                        scheme = buffer.toString();
                        if (override != null) {
                            // A port equal to the new scheme's default is dropped, for example 443
                            // when switching to https.
                            if (port == defaultPort(scheme)) port = -1;
                            done = true;
                            break;
                        }
                        buffer.setLength(0);
                        // Picks the next state. file goes to FILE. A special scheme equal to the
                        // base's may be relative, and any other special scheme goes through
                        // authority slashes. A following '/' is consumed into PATH_OR_AUTHORITY.
                        // Anything else, as in "mailto:x", starts an empty opaque path.
                        if (scheme.equals("file")) state = State.FILE;
                        else if (special() && base != null && base.scheme.equals(scheme)) state = State.SPECIAL_RELATIVE_OR_AUTHORITY;
                        else if (special()) state = State.SPECIAL_AUTHORITY_SLASHES;
                        else if (startsWith(p, '/')) { state = State.PATH_OR_AUTHORITY; p++; }
                        else { opaque = ""; state = State.OPAQUE_PATH; }
                    } else if (override == null) {
                        buffer.setLength(0);
                        state = State.NO_SCHEME;
                        // p = -1 restarts the whole input in NO_SCHEME after the loop increments,
                        // so for "foo/bar" against a base, the '/' sends the parse back to treat
                        // "foo" as a relative path.
                        p = -1;
                    } else return false;
                    break;
                case NO_SCHEME:
                    // Fails without a base. Against an opaque base only a fragment can be added:
                    // "#f" on "mailto:a" gives "mailto:a#f", while "x" returns null.
                    if (base == null || (base.opaquePath != null && c != '#')) return false;
                    if (base.opaquePath != null) {
                        scheme = base.scheme;
                        opaque = base.opaquePath;
                        path = null;
                        query = base.query;
                        // The '#' itself is consumed here; the FRAGMENT state then appends the
                        // following code points to "".
                        fragment = "";
                        state = State.FRAGMENT;
                    } else {
                        state = base.scheme.equals("file") ? State.FILE : State.RELATIVE;
                        p--;
                    }
                    break;
                case SPECIAL_RELATIVE_OR_AUTHORITY:
                    if (c == '/' && startsWith(p, '/')) { state = State.SPECIAL_AUTHORITY_IGNORE_SLASHES; p++; }
                    else { state = State.RELATIVE; p--; }
                    break;
                case PATH_OR_AUTHORITY:
                    if (c == '/') state = State.AUTHORITY;
                    else { state = State.PATH; p--; }
                    break;
                case RELATIVE:
                    scheme = base.scheme;
                    if (c == '/') state = State.RELATIVE_SLASH;
                    else if (special() && c == '\\') state = State.RELATIVE_SLASH;
                    else {
                        copyFromBase(true);
                        if (c == '?') { query = ""; state = State.QUERY; }
                        else if (c == '#') { fragment = ""; state = State.FRAGMENT; }
                        else if (c != -1) {
                            query = null;
                            // Any other code point drops the base query and its last segment: base
                            // path ["a","b"] with "c" ends as /a/c.
                            shorten();
                            state = State.PATH;
                            p--;
                        }
                    }
                    break;
                case RELATIVE_SLASH:
                    // For special schemes, '/' or '\' twice means a new authority. For non-special
                    // schemes, only "//" does. A single slash keeps the base authority with a path
                    // taken from the input.
                    if (special() && (c == '/' || c == '\\')) state = State.SPECIAL_AUTHORITY_IGNORE_SLASHES;
                    else if (c == '/') state = State.AUTHORITY;
                    else { copyFromBase(false); state = State.PATH; p--; }
                    break;
                default:
                    return false;
            }
            return true;
        }

        private boolean authority(int c) {
            switch (state) {
                case SPECIAL_AUTHORITY_SLASHES:
                    state = State.SPECIAL_AUTHORITY_IGNORE_SLASHES;
                    // Consumes "//" when present and otherwise rewinds. IGNORE_SLASHES then skips
                    // any run of / and \, so "http:example.com" with no base still gets host
                    // example.com.
                    if (c == '/' && startsWith(p, '/')) p++;
                    else p--;
                    break;
                case SPECIAL_AUTHORITY_IGNORE_SLASHES:
                    if (c != '/' && c != '\\') { state = State.AUTHORITY; p--; }
                    break;
                case AUTHORITY:
                    if (c == '@') {
                        if (atSeen) buffer.insert(0, "%40");
                        atSeen = true;
                        StringBuilder u = new StringBuilder();
                        StringBuilder pw = new StringBuilder();
                        // Splits the text before this '@' at the first ':' into user and password.
                        // Each code point is encoded with set 5 and added to the existing values,
                        // so several '@' chunks concatenate.
                        for (int i = 0; i < buffer.length(); ) {
                            int cp = buffer.codePointAt(i);
                            i += Character.charCount(cp);
                            if (cp == ':' && !passwordSeen) { passwordSeen = true; continue; }
                            Encoder.append(passwordSeen ? pw : u, cp, 5);
                        }
                        username = username + u;
                        password = password + pw;
                        buffer.setLength(0);
                    } else if (c == -1 || c == '/' || c == '?' || c == '#'
                            || special() && c == '\\') {
                        if (atSeen && buffer.length() == 0) return false;
                        // Rewinds over the buffered text plus the current code point so HOST
                        // rescans the host from its start: buffer "h:8" before '/' moves p back 4,
                        // and the next step reads 'h'. The count is in code points because the
                        // buffer holds whole code points.
                        p -= buffer.codePointCount(0, buffer.length()) + 1;
                        buffer.setLength(0);
                        state = State.HOST;
                    } else buffer.appendCodePoint(c);
                    break;
                case HOST:
                    // File URLs in a setter parse go through FILE_HOST, which handles empty hosts
                    // and "localhost".
                    if (override != null && scheme.equals("file")) {
                        p--;
                        state = State.FILE_HOST;
                    } else if (c == ':' && !inBrackets) {
                        if (buffer.length() == 0) return false;
                        if (override == State.HOSTNAME) {
                            done = true;
                            break;
                        }
                        // The second argument is true for non-special schemes; a null result means
                        // Hosts rejected the host.
                        String h = Hosts.parse(buffer.toString(), !special());
                        if (h == null) return false;
                        host = h;
                        buffer.setLength(0);
                        state = State.PORT;
                    } else if (c == -1 || c == '/' || c == '?' || c == '#'
                            || special() && c == '\\') {
                        p--;
                        if (special() && buffer.length() == 0) return false;
                        // A setter cannot clear the host while credentials or a port are present.
                        if (override != null && buffer.length() == 0
                                && (!username.isEmpty() || !password.isEmpty() || port >= 0)) return false;
                        String h = Hosts.parse(buffer.toString(), !special());
                        if (h == null) return false;
                        host = h;
                        buffer.setLength(0);
                        state = State.PATH_START;
                        // The host setter stops once the host is stored, leaving path, query and
                        // fragment alone.
                        if (override != null) done = true;
                    } else {
                        if (c == '[') inBrackets = true;
                        if (c == ']') inBrackets = false;
                        buffer.appendCodePoint(c);
                    }
                    break;
                case PORT:
                    if (isDigit(c)) {
                        buffer.append((char) c);
                    } else if (c == -1 || c == '/' || c == '?' || c == '#'
                            || special() && c == '\\' || override != null) {
                        if (buffer.length() > 0) {
                            int n = 0;
                            for (int i = 0; i < buffer.length(); i++) {
                                // Checks the limit after each digit, so a long digit string fails
                                // before the int can overflow: "65536" fails at its last digit.
                                // "0080" on http becomes 80, and so -1.
                                n = n * 10 + (buffer.charAt(i) - '0');
                                if (n > 0xFFFF) return false;
                            }
                            port = n == defaultPort(scheme) ? -1 : n;
                            buffer.setLength(0);
                        } else if (override != null) return false;
                        if (override != null) {
                            done = true;
                            break;
                        }
                        state = State.PATH_START;
                        p--;
                    } else return false;
                    break;
                default:
                    return false;
            }
            return true;
        }

        private boolean file(int c) {
            switch (state) {
                case FILE:
                    scheme = "file";
                    host = "";
                    if (c == '/' || c == '\\') {
                        state = State.FILE_SLASH;
                    } else if (base != null && base.scheme.equals("file")) {
                        host = base.host;
                        path = new ArrayList<>(base.path);
                        query = base.query;
                        if (c == '?') { query = ""; state = State.QUERY; }
                        else if (c == '#') { fragment = ""; state = State.FRAGMENT; }
                        else if (c != -1) {
                            query = null;
                            if (!driveLetterAt(p)) shorten();
                            else path.clear();
                            state = State.PATH;
                            p--;
                        }
                    } else {
                        // Without a file base the input is read as a path with an empty host.
                        state = State.PATH;
                        p--;
                    }
                    break;
                case FILE_SLASH:
                    if (c == '/' || c == '\\') state = State.FILE_HOST;
                    else {
                        if (base != null && base.scheme.equals("file")) {
                            host = base.host;
                            if (!driveLetterAt(p) && base.path != null && !base.path.isEmpty()
                                    && isNormalizedDriveLetter(base.path.get(0))) {
                                path.add(base.path.get(0));
                            }
                        }
                        state = State.PATH;
                        p--;
                    }
                    break;
                case FILE_HOST:
                    if (c == -1 || c == '/' || c == '\\' || c == '?' || c == '#') {
                        p--;
                        if (override == null && isWindowsDriveLetter(buffer.toString())) {
                            state = State.PATH;
                        } else if (buffer.length() == 0) {
                            host = "";
                            state = State.PATH_START;
                            if (override != null) done = true;
                        } else {
                            String h = Hosts.parse(buffer.toString(), !special());
                            if (h == null) return false;
                            host = h.equals("localhost") ? "" : h;
                            buffer.setLength(0);
                            state = State.PATH_START;
                            if (override != null) done = true;
                        }
                    } else buffer.appendCodePoint(c);
                    break;
                default:
                    return false;
            }
            return true;
        }

        private boolean path(int c) {
            switch (state) {
                case PATH_START:
                    if (special()) {
                        state = State.PATH;
                        // Special paths always enter PATH; a leading '/' or '\' is consumed and
                        // any other code point is reprocessed as the first segment's text.
                        if (c != '/' && c != '\\') p--;
                    } else if (override == null && c == '?') { query = ""; state = State.QUERY; }
                    else if (override == null && c == '#') { fragment = ""; state = State.FRAGMENT; }
                    else if (c != -1) {
                        state = State.PATH;
                        if (c != '/') p--;
                    } else if (override != null && host == null) path.add("");
                    break;
                case PATH:
                    boolean ends = c == '?' || c == '#';
                    if (c == -1 || c == '/' || special() && c == '\\' || override == null && ends) {
                        String b = buffer.toString();
                        boolean slash = c == '/' || special() && c == '\\';
                        // "/a/.." ends as [""] ("/") because a non-slash terminator pushes an
                        // empty segment, while "/a/../b" ends as ["b"].
                        if (isDoubleDot(b)) {
                            shorten();
                            if (!slash) path.add("");
                        } else if (isSingleDot(b) && !slash) {
                            path.add("");
                        } else if (!isSingleDot(b)) {
                            if (scheme.equals("file") && path.isEmpty() && isWindowsDriveLetter(b)) {
                                b = b.charAt(0) + ":";
                            }
                            path.add(b);
                        }
                        buffer.setLength(0);
                        if (c == '?') { query = ""; state = State.QUERY; }
                        else if (c == '#') { fragment = ""; state = State.FRAGMENT; }
                    } else Encoder.append(buffer, c, 4);
                    break;
                case OPAQUE_PATH:
                    if (c == -1 || c == '?' || c == '#') {
                        int n = tail.length();
                        // Only when '?' or '#' follows, and only if the last character in tail is
                        // a literal space, that one space is written as "%20". At end of input it
                        // stays.
                        if (c != -1 && n > 0 && tail.charAt(n - 1) == ' ') {
                            tail.replace(n - 1, n, "%20");
                        }
                        opaque += tail;
                        tail.setLength(0);
                    }
                    if (c == '?') { query = ""; state = State.QUERY; }
                    else if (c == '#') { fragment = ""; state = State.FRAGMENT; }
                    else if (c != -1) Encoder.append(tail, c, 0);
                    break;
                case QUERY:
                    if (c == -1 || override == null && c == '#') {
                        // The query's raw code points are encoded in one pass here, with set 3 for
                        // special schemes and 2 otherwise. In override mode '#' never ends the
                        // query.
                        query = (query == null ? "" : query) + Encoder.encode(buffer.toString(),
                                special() ? 3 : 2);
                        buffer.setLength(0);
                        if (c == '#') { fragment = ""; state = State.FRAGMENT; }
                    } else buffer.appendCodePoint(c);
                    break;
                case FRAGMENT:
                    // Fragment code points are encoded one by one; a null fragment is treated as
                    // "" when the tail is added.
                    if (c != -1) Encoder.append(tail, c, 1);
                    else { fragment = (fragment == null ? "" : fragment) + tail; tail.setLength(0); }
                    break;
                default:
                    return false;
            }
            return true;
        }
    }
}
