/*
 * Loads a bundled native library for the current platform only after its SHA-256 digest, as
 * lowercase hex, equals the pinned value. load returns null on success and otherwise a message:
 * nothing bundled, a digest mismatch, or the read or link error text. Callers therefore check the
 * returned string rather than catch exceptions.
 */
package dev.calbevel.armaweave.media.child;

import dev.calbevel.armaweave.media.wire.Platform;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

public final class NativeLoader {

  private NativeLoader() {}

  public static String load(String folder, String name) {
    String[] pin = Platform.pin(name);
    if (pin == null) {
      return "no " + name + " is bundled for " + Platform.key();
    }
    Path file = Path.of(folder, Platform.extractedName(pin)).toAbsolutePath();
    try {
      if (!pin[3].equals(sha256(Files.readAllBytes(file)))) {
        return file + " does not match its pin";
      }
      System.load(file.toString());
      return null;
    } catch (IOException | LinkageError e) {
      return e.toString();
    }
  }

  private static String sha256(byte[] bytes) {
    try {
      return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(bytes));
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException("every Java runtime has SHA-256", e);
    }
  }
}
