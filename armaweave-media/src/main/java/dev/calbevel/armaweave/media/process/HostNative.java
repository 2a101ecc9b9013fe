/*
 * Loads the host transport library at most once per process and remembers the outcome. load looks
 * up this platform's bundled pin, checks the extracted file's SHA-256 against it, links the
 * library and compares the interface version it reports. The native methods are usable only after
 * load has returned null.
 */
package dev.calbevel.armaweave.media.process;

import dev.calbevel.armaweave.media.wire.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Loads the bundled native transport once, after checking it against its pinned hash and
 * interface version, and exposes its socket functions.
 */
final class HostNative {
  private HostNative() {}

  private static final String NAME = "armaweave_media_host";
  /** Interface version the native library must report. */
  private static final int ABI = 2;

  /**
   * tried is set before any work, so a failed load is never retried and why keeps its reason for
   * every later call.
   */
  private static boolean tried;
  private static String why;

  /** Null when the transport is verified and live; else the reason it is not. */
  static synchronized String load(Path folder) {
    if (tried) return why;
    tried = true;
    String[] pin = Platform.pin(NAME);
    if (pin == null) return why = "no " + NAME + " is bundled for " + Platform.key();
    // The file name comes from the pin and is resolved in folder; slot 3 of the pin holds the
    // expected hash.
    Path file = folder.resolve(Platform.extractedName(pin)).toAbsolutePath();
    try {
      // Verify against the pinned hash, not what the extracted copy reports about itself.
      if (!pin[3].equals(ProcessJar.sha256(Files.readAllBytes(file)))) {
        return why = file + " does not match its pin";
      }
      System.load(file.toString());
      // Checked only after linking, since abi0 cannot be called before the library is loaded.
      if (abi0() != ABI) return why = NAME + "'s interface is version " + abi0() + ", not " + ABI;
    } catch (IOException | LinkageError e) {
      // A read failure or a link error becomes the reason string.
      why = e.toString();
    }
    return why;
  }

  static native int abi0();

  /**
   * Handles are longs: the listener from listen0 goes into accept0, and links go to recv0, dup0
   * and the close calls.
   */
  static native long listen0(String name);

  static native long accept0(long listener, long timeoutMillis);

  static native int recv0(long link, byte[] into, long[] header);

  static native long dup0(long link);

  static native void close0(long link);

  static native void closeLink0(long link);
  static native void shutdown0(long link);
}
