// Stand-in for the game's Blaze3D helpers: there is no desktop here, so a link to open is logged, not opened.
package com.mojang.blaze3d;

import java.net.URI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Blaze3D {
    private static final Logger LOGGER = LoggerFactory.getLogger(Blaze3D.class);

    private Blaze3D() {}

    public static void openUri(URI uri) {
        LOGGER.info("Opening {} in the browser (stand-in: no browser)", uri);
    }
}
