/*
 * Declares what a host plugin supplies to the media settings: a data folder, a resource loader, a
 * settings store and a scope, plus overridable defaults for whom actions are taken for and whether
 * the plugin decodes media.
 */
package dev.calbevel.armaweave.media.settings;

import dev.calbevel.armaweave.embed.ResourceLoader;

import java.nio.file.Path;

/**
 * Everything the media settings need from the plugin that owns them.
 */
public interface MediaHost {

  /** Where the plugin keeps its private data. */
  Path dataFolder();

  /** The resource loader. */
  ResourceLoader loader();

  /** The settings store. */
  SettingsStore store();

  /** The scope the settings apply to. */
  Scope scope();

  /** The person being acted for: the system user name, or "user". */
  default String who() {
    // The fallback "user" is used only when the user.name property is unset.
    return System.getProperty("user.name", "user");
  }

  /** Whether the plugin itself decodes media; true unless overridden. */
  default boolean decodes() {
    return true;
  }
}
