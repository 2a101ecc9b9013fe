/*
 * Holds an address and a code for the page, and lets the page open the address through UiLinks,
 * copy the code or close the screen. The status starts empty and is replaced with a localized
 * message after opening or copying.
 */
package com.callaza.soundstage.client.armaweave;

import dev.calbevel.armalib.ui.UiLinks;
import dev.calbevel.armaweave.bind.UiAction;

import java.net.URI;

import lombok.Getter;

public final class OAuthModel {

    @Getter
    private final String address;
    @Getter
    private final String code;

    @Getter
    private String status = "";

    private final PageWorld game;

    public OAuthModel(PageWorld game, String address, String code) {
        this.game = game;
        this.address = address;
        this.code = code;
    }

    @UiAction
    public void openPage() {
        UiLinks.open(URI.create(address));
        status = game.text("gui.soundstage.oauth.opened");
    }

    @UiAction
    public void copyCode() {
        game.copy(code);
        status = game.text("gui.soundstage.oauth.copied");
    }

    @UiAction
    public void close() {
        game.closeScreen();
    }

}
