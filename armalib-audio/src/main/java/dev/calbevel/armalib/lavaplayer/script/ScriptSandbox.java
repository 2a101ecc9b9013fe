/*
 * Confines the JavaScript that audio sources run, such as a video site's player script that
 * extracting a signature executes. install makes Rhino's global context factory a sandboxed one,
 * once: its scripts see no Java classes and are stopped once they have run longer than the time
 * limit. call runs a body inside a context of that factory, so scripts the body evaluates on this
 * thread run confined; the body's result and exceptions pass through unchanged. The resources of
 * this class's jar also carry the packed native libraries.
 */
package dev.calbevel.armalib.lavaplayer.script;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * The sandbox audio sources run scripts in.
 */
public final class ScriptSandbox {

    /** How long one script may run. */
    static final long TIME_LIMIT_MILLIS = 10_000;

    /** How often, in instructions, a running script's time is checked. */
    private static final int CHECK_EVERY = 10_000;

    private ScriptSandbox() {
    }

    /** A body that may throw {@code E}. */
    @FunctionalInterface
    public interface Body<T, E extends Exception> {
        T run() throws E;
    }

    /** Makes the sandbox Rhino's global factory; later calls do nothing. */
    public static synchronized void install() {
        if (!ContextFactory.hasExplicitGlobal()) {
            ContextFactory.initGlobal(new Sandboxed());
        }
    }

    /** Runs {@code body} inside a sandboxed script context. */
    public static <T, E extends Exception> T call(Body<T, E> body) throws E {
        install();
        ContextFactory.getGlobal().enterContext();
        try {
            return body.run();
        } finally {
            Context.exit();
        }
    }

    /** Contexts whose scripts reach no Java class and run for a limited time. */
    private static final class Sandboxed extends ContextFactory {

        @Override
        protected Context makeContext() {
            Timed context = new Timed(this);
            context.setClassShutter(className -> false);
            context.setInstructionObserverThreshold(CHECK_EVERY);
            return context;
        }

        @Override
        protected void observeInstructionCount(Context cx, int instructionCount) {
            if (System.currentTimeMillis() - ((Timed) cx).started > TIME_LIMIT_MILLIS) {
                throw new Error("a script ran longer than " + TIME_LIMIT_MILLIS + " ms and was stopped");
            }
        }
    }

    /** A context that knows when it was made. */
    private static final class Timed extends Context {
        final long started = System.currentTimeMillis();

        Timed(ContextFactory factory) {
            super(factory);
        }
    }
}
