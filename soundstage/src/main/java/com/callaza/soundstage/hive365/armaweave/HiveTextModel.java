/*
 * Backs a single-field text popup. The constructor and every text edit run the input through
 * clean, so text always holds filtered input of at most max code points. getCounter reports that
 * length, save closes the screen before handing the stripped text to saved, and cancel closes
 * without calling saved at all.
 */
package com.callaza.soundstage.hive365.armaweave;

import com.callaza.soundstage.client.armaweave.PageGame;
import com.callaza.soundstage.core.hive365.StationPalette;
import com.callaza.soundstage.core.hive365.TextRequest;

import dev.calbevel.armaweave.bind.UiAction;

import java.util.function.Consumer;

import lombok.Getter;

/**
 * A popup with a single text field, a length counter and save/cancel.
 *
 * <p>Every edit is filtered and capped; saving closes the screen and then hands the stripped text
 * to {@code saved}.
 */
public final class HiveTextModel {
    @Getter
    private final String title;
    /** The line above the field. */
    @Getter
    private final String label;
    /** The ghost text for an empty field. */
    @Getter
    private final String placeholder;
    @Getter
    private final String icon;
    /** How many characters the field takes. */
    @Getter
    private final int max;
    @Getter
    private final String colours;
    @Getter
    private final Consumer<String> saved;
    @Getter
    private String text;

    public HiveTextModel(String title, String label, String placeholder, String icon, String text,
                         int max, StationPalette.Tokens tokens, Consumer<String> saved) {
        this.title = title;
        this.label = label;
        this.placeholder = placeholder;
        this.icon = icon;
        this.max = max;
        this.colours = HivePopups.colours(tokens);
        this.saved = saved;
        this.text = clean(text, max);
    }

    /** The length in code points against the maximum, as {@code n / max}. */
    public String getCounter() {
        // Code points are counted, not chars, so a character outside the basic plane counts once;
        // clean caps at the same max, so n never exceeds max.
        return text.codePointCount(0, text.length()) + " / " + max;
    }

    @UiAction
    public void text(String value) {
        // Each edit passes the whole field; it is filtered like the initial text.
        text = clean(value, max);
    }

    @UiAction
    public void save() {
        // The screen is closed before saved runs, so the callback runs after this popup is already
        // closed.
        PageGame.GAME.closeScreen();
        saved.accept(text.strip());
    }

    @UiAction
    public void cancel() {
        PageGame.GAME.closeScreen();
    }

    /**
     * Keeps spaces and the characters {@link TextRequest} accepts, turns every space into an ASCII
     * space, and stops after {@code max} code points; everything else is dropped.
     */
    public static String clean(String s, int max) {
        if (s == null) return "";
        var sb = new StringBuilder();
        // The count sits in an array because the lambda cannot change a local variable. Because of
        // &&, it only grows for kept characters, so dropped ones do not use up the cap. Example:
        // with max 2 and all characters kept, "abc" gives "ab".
        var count = new int[]{0};
        s.codePoints().forEach(c -> {
            var space = TextRequest.space(c);
            if ((space || TextRequest.kept(c)) && count[0]++ < max) {
                sb.appendCodePoint(space ? ' ' : c);
            }
        });
        return sb.toString();
    }
}
