// Stand-in for the game's narrator: what it would say is logged.
package net.minecraft.client;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GameNarrator {
    private static final Logger LOGGER = LoggerFactory.getLogger(GameNarrator.class);

    public void saySystemNow(String text) {
        LOGGER.info("Narrator: {}", text);
    }
}
