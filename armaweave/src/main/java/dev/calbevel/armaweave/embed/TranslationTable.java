/*
 * Wraps an immutable id-to-text map together with a markMissing flag; NONE holds no messages and
 * has markMissing false.
 */
package dev.calbevel.armaweave.embed;

import dev.calbevel.armaweave.data.Data;

import java.util.Map;

/**
 * A flat message table for a view's pages, keyed by message id.
 */
public record TranslationTable(Map<String, String> texts, boolean markMissing) implements Data {

   public TranslationTable {
      // Map.copyOf throws on null keys or values.
      texts = Map.copyOf(texts);
   }

   /** No messages. */
   public static final TranslationTable NONE = new TranslationTable(Map.of(), false);

   /** {@code null} for a missing key. */
   public String lookup(String key) {
      return texts.get(key);
   }
}
