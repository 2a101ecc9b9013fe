/*
 * Holds the namespace Pipelines uses for this library's shader ids and a shared logger.
 */
package dev.calbevel.armalib.render;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ArmaRender {
    public static final String MOD_ID = "armalib_render";
    public static final Logger LOGGER = LoggerFactory.getLogger("ArmaLib Render");

    private ArmaRender() {}
}
