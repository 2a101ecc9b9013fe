/*
 * How a vote or a request to the station ended, as the server tells the player who sent it. Sent as
 * an ordinal, so the order is part of the wire format.
 */
package com.callaza.soundstage.core.hive365;

import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.net.http.HttpTimeoutException;
import java.util.concurrent.TimeoutException;

/** The outcome of one send to the station. */
public enum VoteOutcome {
    /** The station took it. */
    VOTED,
    /** The station had it already. */
    COUNTED,
    /** It couldn't count, so nothing was sent. */
    NOT_COUNTED,
    /** The station or this server turned it away. */
    REFUSED,
    /** The station failed to answer properly. */
    SERVER,
    /** No answer in time. */
    TIMEOUT,
    /** The station couldn't be reached. */
    OFFLINE,
    /** Anything else. */
    FAILED;

    /** Whether the station counts it, so the sender's cooldown starts. */
    public boolean cast() {
        return this == VOTED || this == COUNTED;
    }

    /** The outcome of an HTTP answer. */
    public static VoteOutcome of(int status) {
        if (status >= 200 && status < 300) return VOTED;
        if (status == 409) return COUNTED;
        if (status == 408) return TIMEOUT;
        if (status >= 400 && status < 500) return REFUSED;
        if (status >= 500) return SERVER;
        return FAILED;
    }

    /** The outcome of a send that failed with {@code failure}. */
    public static VoteOutcome of(Throwable failure) {
        for (Throwable at = failure; at != null; at = at.getCause() == at ? null : at.getCause()) {
            if (at instanceof HttpTimeoutException || at instanceof SocketTimeoutException
                    || at instanceof TimeoutException) return TIMEOUT;
            if (at instanceof ConnectException || at instanceof UnknownHostException
                    || at instanceof NoRouteToHostException) return OFFLINE;
        }
        return FAILED;
    }
}
