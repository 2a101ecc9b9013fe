/*
 * Result of a script fetch: either decoded text with its URL, status, MIME type and error-muting
 * flag, or a failure with a status, a LoadError and a debug detail. Instances come only from of
 * and failed, and success is decided by whether text is present.
 */
package dev.calbevel.armaweave.embed;

import java.util.Objects;

/**
 * The decoded text of a fetched script, or the fact that it could not be fetched.
 */
public final class ScriptResponse {

    private final String url;
    private final String mimeType;
    private final String text;
    private final String detail;
    /**
     * 0 when no HTTP response arrived, as failed allows.
     */
    private final int status;
    private final boolean mutedErrors;
    private final LoadError error;

    /**
     * A null detail becomes empty so detail() and toString never see null.
     */
    private ScriptResponse(String url, int status, String mimeType, String text, boolean mutedErrors, LoadError error, String detail) {
        this.url = Objects.requireNonNull(url, "url");
        this.status = status;
        this.mimeType = mimeType;
        this.text = text;
        this.mutedErrors = mutedErrors;
        this.error = error;
        this.detail = detail == null ? "" : detail;
    }

    /**
     * A successful response.
     *
     * @param url the response URL
     * @param status the HTTP status
     * @param mimeType the MIME type, or {@code null}
     * @param text the decoded text
     * @param mutedErrors whether errors from the script are to be muted
     * @return the response
     */
    public static ScriptResponse of(String url, int status, String mimeType, String text, boolean mutedErrors) {
        // Success requires text, which may be empty, and carries no error; the status is stored as
        // given.
        return new ScriptResponse(url, status, mimeType, Objects.requireNonNull(text, "text"), mutedErrors, null, "");
    }

    /**
     * A failed response.
     *
     * @param url the requested URL
     * @param status the HTTP status (0 when none was received)
     * @param error why the script could not be loaded
     * @param detail the failure's debug detail
     * @return the failed response
     */
    public static ScriptResponse failed(String url, int status, LoadError error, String detail) {
        // Text stays null, which is what makes ok() false; the MIME type is absent and errors are
        // not muted.
        return new ScriptResponse(url, status, null, null, false, error, detail);
    }

    /**
     * Whether the fetch produced text.
     *
     * @return true when the response carries text
     */
    public boolean ok() {
        // Decided by text alone, not status: of(url, 404, null, "x", false) still returns true,
        // and an empty script counts as ok.
        return this.text != null;
    }

    /**
     * The response URL.
     *
     * @return the URL
     */
    public String url() {
        return url;
    }

    /**
     * The HTTP status of the response.
     *
     * @return the status
     */
    public int status() {
        return status;
    }

    /**
     * The response's MIME type.
     *
     * @return the type, or {@code null}
     */
    public String mimeType() {
        return mimeType;
    }

    /**
     * The decoded text.
     *
     * @return the text, or {@code null} on failure
     */
    public String text() {
        return text;
    }

    /**
     * Whether errors from the script are to be muted.
     *
     * @return whether errors are muted
     */
    public boolean mutedErrors() {
        return mutedErrors;
    }

    /**
     * Why the fetch failed, or {@code null} on success.
     *
     * @return the failure cause, or {@code null}
     */
    public LoadError error() {
        return error;
    }

    /**
     * The failure's debug detail; empty when none was given.
     *
     * @return the failure detail, or empty
     */
    public String detail() {
        return detail;
    }

    @Override
    public String toString() {
        // Failed responses append their detail; successful ones show only status and URL.
        return "ScriptResponse[" + status + " " + url + (ok() ? "" : " failed " + detail) + "]";
    }
}
