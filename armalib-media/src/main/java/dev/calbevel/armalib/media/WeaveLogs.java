/*
 * Bridges java.util.logging output from the armaweave logger tree into SLF4J: install attaches one
 * instance of this handler, and publish forwards each record to the SLF4J logger of the same name,
 * formatting its text through text.
 */
package dev.calbevel.armalib.media;

import java.text.MessageFormat;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.slf4j.LoggerFactory;

/**
 * Routes ArmaWeave's JUL logging into SLF4J.
 */
final class WeaveLogs extends Handler {
    private static final String ROOT = "armaweave";
    /**
     * A strong reference keeps the configured JUL logger, which the log manager only holds weakly,
     * from being collected; non-null also marks install as done.
     */
    private static Logger root;

    private WeaveLogs() {}

    static synchronized void install() {
        if (root != null) return;
        Logger logger = Logger.getLogger(ROOT);
        // Without this, records would also reach the root console handler and print twice.
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new WeaveLogs());
        root = logger;
    }

    @Override
    public void publish(LogRecord record) {
        if (record == null || record.getLevel() == null) return;

        org.slf4j.Logger to = LoggerFactory.getLogger(record.getLoggerName() == null ? ROOT : record.getLoggerName());
        String message = text(record);
        Throwable thrown = record.getThrown();
        // Levels fall into bands, for example CONFIG (700) is below INFO (800) and goes to debug.
        int level = record.getLevel().intValue();
        if (level >= Level.SEVERE.intValue()) {
            to.error(message, thrown);
        } else if (level >= Level.WARNING.intValue()) {
            to.warn(message, thrown);
        } else if (level >= Level.INFO.intValue()) {
            to.info(message, thrown);
        } else {
            to.debug(message, thrown);
        }
    }

    static String text(LogRecord record) {
        String message = record.getMessage();
        Object[] parameters = record.getParameters();
        if (message == null) return "";
        // Messages without parameters skip MessageFormat, so literal braces or quotes stay as
        // written; a malformed pattern below also falls back to the raw text.
        if (parameters == null || parameters.length == 0) return message;
        try {
            return MessageFormat.format(message, parameters);
        } catch (IllegalArgumentException malformed) {
            return message;
        }
    }

    @Override
    public void flush() {
    }

    @Override
    public void close() {
    }
}
