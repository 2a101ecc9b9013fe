/*
 * Shows a toast announcing the current track for a radio speaker. It fills a UiToast builder with
 * the translated heading, the title, the artist, the artwork and a card page, then displays it.
 */
package com.callaza.soundstage.client.gui;

import com.callaza.soundstage.client.armaweave.ArmaWeaveScreens;

import dev.calbevel.armalib.ui.UiToast;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

/**
 * The "now playing" toast: heading, title, artist, artwork and an ArmaWeave page
 * from {@code ArmaWeaveScreens}. This class only resolves the translatable heading
 * and hands everything to {@code UiToast}.
 */
public final class NowPlayingToast {

    private NowPlayingToast() {}

    /**
     * Show the now-playing toast for the radio speaker at {@code receiverPos}.
     *
     * @param artworkUrl the toast's artwork
     */
    public static void show(BlockPos receiverPos, String title, String artist, String artworkUrl) {
        // An immutable copy of the position is taken so the toast does not depend on a mutable
        // position that the caller may later reuse.
        UiToast.builder(receiverPos.immutable())
                .heading(Component.translatable("soundstage.toast.now_playing"))
                .title(title)
                .subtitle(artist)
                .artwork(artworkUrl)
                .page(ArmaWeaveScreens.cards(), "toast_page.html")
                .show();
    }
}
