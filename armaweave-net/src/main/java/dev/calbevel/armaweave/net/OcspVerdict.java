/*
 * Names every outcome OcspCheck can reach. known() splits real outcomes from failures to set how
 * long each is cached, and forgivenInStaple() picks the stapled failures that return to check for
 * the cache or a fetch instead of failing at once.
 */
package dev.calbevel.armaweave.net;

/**
 * A judgement about one certificate's revocation, from a stapled response or a fetched one.
 */
enum OcspVerdict {
    GOOD,
    REVOKED,
    /**
     * A fetched or unexpired stapled UNKNOWN refuses the certificate, and a cached one keeps
     * refusing it after its window ends.
     */
    UNKNOWN,

    /**
     * A good status whose response has run out.
     */
    OLD_RESPONSE,

    /**
     * The responder asked for a retry.
     */
    TRY_SERVER_LATER,

    /**
     * The certificate that signed the answer is not valid for it.
     */
    INVALID_SIGNING_CERT,

    /**
     * A signed answer that holds no status for the certificate asked about.
     */
    RESPONSE_FOR_CERT_MISSING,

    /** A malformed, unparseable or otherwise unusable answer. */
    INVALID,

    /**
     * No answer: a fetch that failed or returned no usable body.
     */
    NO_ANSWER;

    /**
     * Whether this verdict reports a real outcome. A fetched real outcome is cached for the answer's own lifetime;
     * every other fetched answer for {@link OcspCheck#FAILURE_DELAY}.
     */
    boolean known() {
        return this == GOOD || this == REVOKED || this == UNKNOWN;
    }

    /**
     * Whether a stapled, <em>unexpired</em> verdict of this kind lets the check continue rather than fail at once.
     */
    boolean forgivenInStaple() {
        return this == TRY_SERVER_LATER
                || this == INVALID_SIGNING_CERT
                || this == RESPONSE_FOR_CERT_MISSING;
    }
}
