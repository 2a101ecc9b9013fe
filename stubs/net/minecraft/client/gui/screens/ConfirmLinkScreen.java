// Stand-in for the game's link confirmation screen: Enter opens the link, Escape goes back without it.
package net.minecraft.client.gui.screens;

import com.mojang.blaze3d.Blaze3D;

import java.net.URI;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class ConfirmLinkScreen extends Screen {
    /** GLFW's code for the Enter key. */
    public static final int KEY_ENTER = 257;

    private final Screen parent;
    private final URI uri;

    public ConfirmLinkScreen(Screen parent, URI uri) {
        super(Component.literal("Open this link? " + uri));
        this.parent = parent;
        this.uri = uri;
    }

    public static void confirmLinkNow(Screen parent, URI uri) {
        net.minecraft.client.Minecraft.getInstance().setScreen(new ConfirmLinkScreen(parent, uri));
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == KEY_ENTER) {
            Blaze3D.openUri(uri);
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
