/*
 * Builds small HTML pages shown in a PageScreen over the current screen, each backed by an object
 * whose public fields give the page its text and whose @UiAction methods handle its buttons.
 * confirm captures the parent screen, turns the components into plain strings, opens confirm.html
 * and then hands the resulting screen back to its Question, so the buttons can close it. The
 * parent must be read before the new screen opens, so the page returns to it when closed.
 */
package dev.calbevel.armalib.ui;

import dev.calbevel.armalib.ui.surface.ModResources;
import dev.calbevel.armalib.ui.surface.PageScreen;
import dev.calbevel.armaweave.bind.UiAction;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Small ready-made pages, each with the class that backs it.
 */
public final class UiPages {

    /**
     * Where the pages are loaded from.
     */
    private static final ModResources RESOURCES = ModResources.ownJar(UiPages.class, "assets/armalib_ui/ui")
            ;

    private UiPages() {
    }

    /**
     * Opens {@code confirm.html} over the current screen, with {@code onConfirm} to run
     * on Confirm.
     *
     * @param title the page title
     * @param message what the action does
     * @param confirm what the confirming button reads
     */
    public static Screen confirm(Component title, Component message, Component confirm, Runnable onConfirm) {
        var parent = UiScreens.current();

        // getString flattens each component to plain text now, so the page shows the text as it
        // was at opening.
        var question = new Question(title.getString(), message.getString(), confirm.getString(), onConfirm);

        var screen = PageScreen.open(title, RESOURCES, "confirm.html", question).over(parent);

        // Told to the question so its buttons can close the page they are on.
        question.screen = screen;

        return screen;
    }

    /**
     * Backs the confirm page: the text it shows and the actions its buttons call. The
     * screen is set once the page has been opened.
     */
    public static final class Question {

        public final String title;

        public final String message;

        public final String confirmLabel;

        private final Runnable onConfirm;

        /**
         * This stays null until confirm assigns it, so neither action may run before then.
         */
        private Screen screen;

        Question(String title, String message, String confirmLabel, Runnable onConfirm) {
            this.title = title;
            this.message = message;
            this.confirmLabel = confirmLabel;
            this.onConfirm = onConfirm;
        }

        @UiAction
        public void cancel() {
            screen.onClose();
        }

        @UiAction
        public void confirm() {
            // Closes the page first, then runs the action.
            screen.onClose();

            // onConfirm runs only after the page has been asked to close, never when Cancel is
            // pressed.
            this.onConfirm.run();
        }

    }

}
