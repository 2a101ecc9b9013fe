/*
 * Ends the process without shutdown hooks, as Runtime.halt skips them; halt runs when exit0 cannot
 * link or returns.
 */
package dev.calbevel.armaweave.media.child;

/**
 * Ends the process at once, through the native exit where it is available and by halting the
 * JVM otherwise.
 */
final class QuickExit {

	private QuickExit() {
	}

	static void now(int code) {
		try {
			exit0(code);
		} catch (UnsatisfiedLinkError ignored) {
		}
		Runtime.getRuntime().halt(code);
	}

	private static native void exit0(int code);
}
