/*
 * Defines the hooks through which an embedder steers a view's navigations, each with a default, so
 * an implementation overrides only what it needs. By default navigations are allowed,
 * resubmissions are cancelled, responses take the decision they carry, and failed loads keep the
 * engine's own error page. ErrorPage and Response are event objects holding the data for the last
 * two hooks, tied to a navigation by navigationId and to a frame by FrameInfo. Forwarding sends
 * every hook to another handler, so a subclass can override one hook and pass the rest through.
 */
package dev.calbevel.armaweave.embed;

import java.util.Objects;

/**
 * Observes one view's navigations: whether a target may be loaded, whether a
 * resubmission may go ahead, how a response is treated, and which page shows
 * when a load fails.
 */
public interface NavigationHandler {

    /** The outcome of asking about one navigation. */
    enum Decision {
        /** Go ahead with the navigation. */
        ALLOW,
        /** Drop it. */
        CANCEL,
        /** The handler has taken care of it. */
        HANDLED
    }

    /** What is done with a response: shown, downloaded or cancelled. */
    enum ResponseDecision { SHOW, DOWNLOAD, CANCEL }

    /** A handler that keeps every default: it allows every navigation. */
    NavigationHandler NONE = new NavigationHandler() {};

    /** Told of one navigation before it happens. */
    default Decision onBeforeNavigate(final NavigationRequest request) {
        // Because the default allows, a handler that overrides nothing, such as NONE, never blocks
        // a navigation.
        return Decision.ALLOW;
    }

    /**
     * A document is about to be posted again. Resolve it with
     * {@link ResubmitRequest#proceed()} or {@link ResubmitRequest#cancel()}; the
     * default cancels.
     */
    default void confirmResubmit(final ResubmitRequest request) {
        // Because the default cancels, a document is posted again only when an overriding handler
        // calls proceed.
        request.cancel();
    }

    /**
     * A response arrived; the answer decides whether it is shown, downloaded or
     * cancelled. The default is the response's own {@link Response#byDefault()}.
     */
    default ResponseDecision onResponse(final Response response) {
        // Returns the decision stored in the Response when it was built, so a handler that does
        // not override this leaves the outcome unchanged.
        return response.byDefault();
    }

    /**
     * A load failed. The answer is the HTML of the page to show instead, or
     * {@code null} to keep the engine's own; {@code null} is the default.
     */
    default String errorPage(final ErrorPage event) {
        return null;
    }

    /** A failed load. */
    @SuppressWarnings({"checkstyle:VisibilityModifier", "checkstyle:MemberName"})
    final class ErrorPage extends Event {
        private final long navigationId;
        private final String url;
        private final String detail;
        private final LoadError error;
        private final FrameInfo frame;

        // The argument order puts error before detail, unlike the field order; no argument is
        // checked for null.
        @SuppressWarnings("checkstyle:VisibilityModifier")
        public ErrorPage(
                final View view,
                final long navigationId,
                final String url,
                final LoadError error,
                final String detail,
                final FrameInfo frame) {
            super(view);
            this.navigationId = navigationId;
            this.url = url;
            this.error = error;
            this.detail = detail;
            this.frame = frame;
        }

        /** The id of the navigation this load belongs to. */
        public long navigationId() {
            return navigationId;
        }

        /** The URL that failed to load. */
        public String url() {
            return url;
        }

        /** Why the load failed. */
        public LoadError error() {
            return error;
        }

        /** Further detail on the failure. */
        public String detail() {
            return detail;
        }

        /** Which frame failed. */
        public FrameInfo frame() {
            return frame;
        }
    }

    /** A response that arrived for a navigation. */
    @SuppressWarnings({"checkstyle:VisibilityModifier", "checkstyle:MemberName"})
    final class Response extends Event {
        private final long navigationId;
        private final String url;
        private final String mimeType;
        private final String disposition;
        private final int status;
        private final FrameInfo frame;
        private final ResponseDecision byDefault;

        // status comes before mimeType and disposition, and byDefault comes last. Nothing is
        // checked, so a Response built with a null byDefault makes the default onResponse return
        // null.
        @SuppressWarnings("checkstyle:VisibilityModifier")
        public Response(
                final View view,
                final long navigationId,
                final String url,
                final int status,
                final String mimeType,
                final String disposition,
                final FrameInfo frame,
                final ResponseDecision byDefault) {
            super(view);
            this.navigationId = navigationId;
            this.url = url;
            this.status = status;
            this.mimeType = mimeType;
            this.disposition = disposition;
            this.frame = frame;
            this.byDefault = byDefault;
        }

        /** As in {@link ErrorPage#navigationId}. */
        public long navigationId() {
            return navigationId;
        }

        public String url() {
            return url;
        }

        public int status() {
            return status;
        }

        /** The response's media type. */
        public String mimeType() {
            return mimeType;
        }

        /** The {@code Content-Disposition} of the response. */
        public String disposition() {
            return disposition;
        }

        /** As in {@link ErrorPage#frame}. */
        public FrameInfo frame() {
            return frame;
        }

        /** What this response does without a handler. */
        public ResponseDecision byDefault() {
            return byDefault;
        }
    }

    /** Passes every call on to another handler. */
    class Forwarding implements NavigationHandler {
        /**
         * Checked for null at construction, so every delegated call has a target.
         */
        private final NavigationHandler to;

        public Forwarding(final NavigationHandler to) {
            this.to = Objects.requireNonNull(to, "to");
        }

        /**
         * All four hooks are overridden, so the wrapped handler's answers replace the interface
         * defaults entirely.
         */
        @Override
        public NavigationHandler.Decision onBeforeNavigate(final NavigationRequest request) {
            return to.onBeforeNavigate(request);
        }

        @Override
        public void confirmResubmit(final ResubmitRequest request) {
            to.confirmResubmit(request);
        }

        @Override
        public ResponseDecision onResponse(final NavigationHandler.Response response) {
            return to.onResponse(response);
        }

        @Override
        public String errorPage(final NavigationHandler.ErrorPage event) {
            return to.errorPage(event);
        }
    }
}
