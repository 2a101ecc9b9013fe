/*
 * Records which provider turned down a stream and why, and parse rebuilds such records from one
 * joined reason string. parse walks the string part by part, using partEnd to find each split
 * point and isId to decide what counts as an id. A split point is a "; " only when an id and ": "
 * follow it. Parts that open with an id start a new attempt, and the rest extend the previous one.
 */
package dev.calbevel.armaweave.media;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * One provider's refusal of a stream.
 *
 * @param provider the provider's id, or {@code null} when none could be named
 * @param outcome  why the provider was not used
 * @param message  the provider's own message, empty when it gave none
 */
public record ProviderAttempt(String provider, Outcome outcome, String message) {

    /** Why the provider was not used. */
    public enum Outcome {
        /** It never offered the codec. */
        NOT_AVAILABLE,
        /** It will not carry this format. */
        DECLINED_FORMAT,
        /** It carries the format but failed to open. */
        FAILED_TO_OPEN,
        /** It opened and then failed during the stream. */
        FAILED_MID_STREAM
    }

    public ProviderAttempt {
        Objects.requireNonNull(outcome, "outcome");
        // Turns a missing message into an empty one, so message() is never null; provider may
        // still be null.
        message = message == null ? "" : message;
    }

    /**
     * Splits a combined reason of the form {@code "provider: message; other: message2"}
     * into one attempt per provider, all with the given outcome. A part without a
     * provider id belongs to the previously named provider, or becomes an attempt with
     * no provider when it comes first.
     */
    public static List<ProviderAttempt> parse(String reason, Outcome outcome) {
        List<ProviderAttempt> out = new ArrayList<>();
        if (reason == null) return out;
        int p = 0;
        while (p < reason.length()) {
            int q = partEnd(reason, p);
            String part = reason.substring(p, q).trim();
            if (part.endsWith(";")) part = part.substring(0, part.length() - 1);
            // Skips the two characters of "; " after the part; when q is the end of the string,
            // min stops p there and the loop ends.
            p = Math.min(reason.length(), q + 2);
            if (part.isEmpty()) continue;

            int colon = part.indexOf(": ");
            // Only the text before the first ": " is tested as an id, so a message may itself
            // contain ": ". For "a: x; y; b: z" the first part is "a: x; y", because the text
            // after the first "; " up to the next ": " is "y; b", which is no id. That part yields
            // provider a with message "x; y".
            if (colon > 0 && isId(part, colon)) {
                out.add(new ProviderAttempt(part.substring(0, colon), outcome,
                        part.substring(colon + 2)));
            }
            else if (out.isEmpty()) {
                out.add(new ProviderAttempt(null, outcome, part));
            }
            else {
                // No provider id: the text continues the previous provider's message.
                ProviderAttempt last = out.remove(out.size() - 1);
                out.add(new ProviderAttempt(last.provider(), outcome,
                        last.message() + "; " + part));
            }
        }
        return out;
    }

    /** Where one refusal ends: at the next {@code "; "} followed by a provider id and
     *  {@code ": "}, or at the end of the string. */
    private static int partEnd(String reason, int from) {
        int at = reason.indexOf("; ", from);
        while (at >= 0) {
            int next = at + 2;
            int colon = reason.indexOf(": ", next);
            // colon > next rejects an empty id, such as the one in "; : text".
            if (colon > next && isId(reason.substring(next, colon), colon - next)) {
                return at;
            }
            at = reason.indexOf("; ", at + 2);
        }
        return reason.length();
    }

    /** Provider ids are non-empty and made of lowercase letters, digits, '-', '_' and '.'. */
    private static boolean isId(String s, int length) {
        for (int i = 0; i < length; ++i) {
            char c = s.charAt(i);
            if ((c < 'a' || c > 'z') && (c < '0' || c > '9') && c != '-' && c != '_' && c != '.') {
                return false;
            }
        }
        // Checked last so that an empty candidate returns false even though the loop has nothing
        // to reject.
        return length > 0;
    }
}
