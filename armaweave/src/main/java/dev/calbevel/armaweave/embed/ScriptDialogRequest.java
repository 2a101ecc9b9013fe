package dev.calbevel.armaweave.embed;

/**
 * A page dialog.
 */
public interface ScriptDialogRequest extends ViewEvent {

    /**
     * The dialog kind.
     *
     * @return the kind
     */
    Type type();

    /**
     * The dialog's message text.
     *
     * @return the message
     */
    String message();

    /**
     * Pre-filled text for input dialogs.
     *
     * @return the default value
     */
    String defaultText();

    /**
     * The URL of the dialog's document.
     *
     * @return the URL
     */
    String url();

    /**
     * Accept the dialog.
     */
    void accept();

    /**
     * Accept a prompt with the given text.
     *
     * @param text the input
     */
    void accept(String text);

    /**
     * Dismiss the dialog as canceled.
     */
    void cancel();

    /**
     * The dialog kind.
     */
    enum Type { ALERT, CONFIRM, PROMPT }
}
