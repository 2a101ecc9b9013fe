/*
 * Declares the callback an AddonCommand runs with its CommandContext.
 */
package com.callaza.soundstage.api.receiver;

/** Runs an add-on-registered command. */
@FunctionalInterface
public interface CommandHandler {
    void run(CommandContext ctx);
}
