package dev.calbevel.armaweave.embed;

/**
 * A request to confirm replaying a form submission.
 */
public interface ResubmitRequest extends ViewEvent {

    /**
     * @return the replayed request's URL, for the prompt
     */
    String url();

    /**
     * Confirm the resubmission.
     */
    void resubmit();

    /**
     * Refuse the resubmission.
     */
    void cancel();
}
