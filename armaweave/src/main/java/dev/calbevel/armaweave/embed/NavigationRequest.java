/*
 * Carries one pending navigation to NavigationHandler.onBeforeNavigate. Every field is set once in
 * the constructor and none is checked, so any reference may be null. A null frame is what marks
 * the main frame, and mainFrame derives its answer from that.
 */
package dev.calbevel.armaweave.embed;

/**
 * Data for a navigation request; see {@link NavigationHandler#onBeforeNavigate}.
 * It carries the target, the method, what caused the navigation, the frame asking,
 * whether it is a redirect, and the referrer.
 */
public final class NavigationRequest extends Event {
    /** What caused the navigation. */
    @SuppressWarnings("PMD.ShortVariable")
    public enum Cause {
        /** The embedder. */
        HOST,
        /** A link. */
        LINK,
        /** A form submission. */
        FORM,
        /** A refresh the page asked for. */
        REFRESH,
        /** A reload. */
        RELOAD,
        /** A history traversal. */
        TRAVERSE,
        /** A frame. */
        FRAME,
        /** Script. */
        SCRIPT,
    }

    /**
     * Response and ErrorPage events carry the same kind of id, which lets a handler match them
     * with this request.
     */
    private final long navigationId;
    private final String url;
    private final String method;
    private final Cause cause;
    private final FrameInfo frame;
    private final boolean redirect;
    private final String referrer;

    /**
     * @param frame    which frame is navigating, or {@code null} for the main frame
     * @param redirect whether this request answers a redirect
     * @param referrer the referrer of the request
     */
    @SuppressWarnings("checkstyle:VisibilityModifier")
    public NavigationRequest(
            final View view,
            final long navigationId,
            final String url,
            final String method,
            final Cause cause,
            final FrameInfo frame,
            final boolean redirect,
            final String referrer) {
        // Passes the view to Event; the other values are stored as given, with no checks.
        super(view);
        this.navigationId = navigationId;
        this.url = url;
        this.method = method;
        this.cause = cause;
        this.frame = frame;
        this.redirect = redirect;
        this.referrer = referrer;
    }

    /** Whether this request is a redirect. */
    public boolean redirect() {
        return redirect;
    }

    /** The referrer of the request. */
    public String referrer() {
        return referrer;
    }

    /** The id of this navigation. */
    public long navigationId() {
        return navigationId;
    }

    /** The target. */
    public String url() {
        return url;
    }

    /** The request method. */
    public String method() {
        return method;
    }

    /**
     * One of the Cause constants, or null if the constructor was given none.
     */
    public Cause cause() {
        return cause;
    }

    /** Which frame is navigating, or {@code null} for the main frame. */
    public FrameInfo frame() {
        return frame;
    }

    /** Whether the main frame is navigating, that is, whether {@link #frame} is absent. */
    public boolean mainFrame() {
        // Derived from frame rather than stored, so it always agrees with frame().
        return frame == null;
    }
}
