/*
 * The Fetch standard's request: a mutable record that Fetcher walks through main fetch, preflight,
 * redirects and retries. Its URL list starts with the URL it is made for and grows by one on each
 * redirect; currentUrl is always the last entry. Headers are kept in a case-insensitive map. The
 * Mode, Credentials and Redirect constants share their names with the embed ResourceRequest's, so
 * FetchRequests copies them by name.
 */
package dev.calbevel.armaweave.net.fetch;

import dev.calbevel.armaweave.embed.Body;
import dev.calbevel.armaweave.load.Url;
import dev.calbevel.armaweave.net.AddressSpace;
import dev.calbevel.armaweave.net.NetHandler;
import dev.calbevel.armaweave.net.cache.CacheMode;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** A fetch request. */
public final class FetchRequest {

    /** The request mode. */
    public enum Mode { NAVIGATE, SAME_ORIGIN, NO_CORS, CORS }

    /** Whether cookies and HTTP logins go along. */
    public enum Credentials { OMIT, SAME_ORIGIN, INCLUDE }

    /** What a redirect does. */
    public enum Redirect { FOLLOW, ERROR, MANUAL }

    /** How the response may be exposed, decided during main fetch. */
    public enum Tainting { BASIC, CORS, OPAQUE }

    /** What the response is for. */
    public enum Destination { EMPTY, AUDIO, DOCUMENT, FONT, IFRAME, IMAGE, OBJECT, SCRIPT, SHAREDWORKER, STYLE, TRACK, VIDEO, WORKER }

    public String method = "GET";
    /** Case-insensitive names. */
    public final Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    public Body body;
    public Mode mode = Mode.NO_CORS;
    public Credentials credentials = Credentials.SAME_ORIGIN;
    public Redirect redirect = Redirect.FOLLOW;
    public Destination destination = Destination.EMPTY;
    public Tainting tainting = Tainting.BASIC;
    public ReferrerPolicy referrerPolicy = ReferrerPolicy.EMPTY;
    /** The referrer to send, or null for the client's URL. */
    public Url referrer;
    /** Set once no Referer is to be sent. */
    public boolean noReferrer;
    /** The serialized origin of the client, or null. */
    public String origin;
    /** The URL of the document or worker making the request, or null. */
    public Url clientUrl;
    /** The address space the client was served from, when known. */
    public AddressSpace clientSpace;
    /** The URL of the top-level document, or null. */
    public Url topLevelUrl;
    public int viewId;
    public CacheMode cache = CacheMode.DEFAULT;
    /** Every URL the request has been at, the current one last. */
    public final List<Url> urlList = new ArrayList<>();
    public int redirectCount;
    /** The Authorization value minted for a retry, or null. */
    public String authorization;
    /** The login the last attempt carried, or null. */
    public NetHandler.AuthCredentials sentLogin;
    public boolean useCorsPreflight;
    public boolean unsafeRequest;
    /** The initiator, such as {@code imageset}; empty for none. */
    public String initiator = "";
    public boolean userInitiated;
    public boolean userActivation;

    public FetchRequest(Url url) {
        urlList.add(url);
    }

    public Url currentUrl() {
        return urlList.get(urlList.size() - 1);
    }

    public void setCurrentUrl(Url url) {
        urlList.set(urlList.size() - 1, url);
    }

    /** Whether the request loads a document into a browsing context or an embedded object. */
    public boolean isNavigation() {
        return destination == Destination.DOCUMENT || destination == Destination.IFRAME
                || destination == Destination.OBJECT;
    }

    /** Appends a header value. */
    public FetchRequest header(String name, String value) {
        headers.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
        return this;
    }
}
