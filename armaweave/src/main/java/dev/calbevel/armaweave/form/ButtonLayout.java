/*
 * Lists the four placements a button row takes in Form.Builder.buttons.
 */
package dev.calbevel.armaweave.form;

/** Where a row of buttons sits. */
public enum ButtonLayout {

    START,

    /** Grouped in the middle. */
    CENTER,

    END,

    FULL
}
