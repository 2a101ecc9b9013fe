package dev.calbevel.armaweave.embed;

import java.util.List;

/**
 * Asks the embedder to pick a value for one form control, answered with values
 * or with files.
 */
public interface PickRequest extends ViewEvent {
    /** The layer this request belongs to. */
    int layer();

    /** The key of the control. */
    String key();

    /** The control's type. */
    String type();

    /** The control's current value. */
    String value();

    /** The control's {@code accept} filter. */
    String accept();

    /** Whether several values may be picked. */
    boolean multiple();

    /** Answers with {@code values}. */
    void answer(final List<String> values);

    /** Answers with {@code files}. */
    void answerFiles(final List<PickedFile> files);
}
