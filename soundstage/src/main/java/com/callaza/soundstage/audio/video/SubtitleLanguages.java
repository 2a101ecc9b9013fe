/*
 * Holds a process-wide map of each player's chosen code; tell fills it only with normalised, valid
 * codes, and forget empties it. of() prefers that choice, and otherwise normalises and checks what
 * the client reports. Every non-empty code it returns has therefore passed valid(). EPOCH rises
 * only when a stored code actually changes.
 */
package com.callaza.soundstage.audio.video;

import dev.calbevel.armalib.platform.Players;

import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The subtitle language each player told us, falling back to the language the client reports.
 *
 * <p>Codes are normalised to lowercase and must match a short language shape; anything else is rejected.
 *
 * <p>{@link #epoch} counts the changes to told languages, so holders of an older value can tell they are stale.
 */
public final class SubtitleLanguages {
    /**
     * Longest accepted language code.
     */
    public static final int MAX_LENGTH = 16;

    /**
     * Example: "en" and "pt_br" match, while "en-us" fails on the hyphen.
     */
    private static final Pattern CODE = Pattern.compile("[a-z]{2,8}(_[a-z0-9]{2,8})?");

    private static final Map<UUID, String> TOLD = new ConcurrentHashMap<>();
    private static final AtomicInteger EPOCH = new AtomicInteger();

    private SubtitleLanguages() {
    }

    /**
     * Whether {@code language} is non-null, at most {@link #MAX_LENGTH} long, and matches the accepted code shape.
     */
    public static boolean valid(String language) {
        // The length check is stricter than the pattern: "abcdefgh_ijklmnop" fits the pattern but
        // is 17 characters, so it is rejected.
        return language != null && language.length() <= MAX_LENGTH && CODE.matcher(language).matches();
    }

    /**
     * Remembers the player's chosen language. Only a change bumps the epoch.
     */
    public static void tell(UUID player, String language) {
        // Example: " EN_US " becomes "en_us" before validation.
        var code = code(language);
        // An invalid code is ignored, leaving any earlier choice in place.
        if (!valid(code)) return;
        // put returns the previous code, which is null on a first choice, so a first choice also
        // bumps the epoch while repeating the same code does not.
        if (!Objects.equals(TOLD.put(player, code), code)) EPOCH.incrementAndGet();
    }

    /**
     * The code the player told us, or null when they never did.
     */
    @Nullable
    public static String told(UUID player) {
        return TOLD.get(player);
    }

    /**
     * The player's told language, else the language its client reports if valid, else the empty string.
     */
    public static String of(ServerPlayer player) {
        var told = TOLD.get(player.getUUID());
        if (told != null) return told;
        var reported = code(Players.language(player));
        return valid(reported) ? reported : "";
    }

    private static String code(String language) {
        // null becomes the empty string, which fails valid().
        return language == null ? "" : language.strip().toLowerCase(Locale.ROOT);
    }

    /**
     * How many times a told language changed in this process.
     */
    public static int epoch() {
        return EPOCH.get();
    }

    /**
     * Drops the player's choice.
     */
    public static void forget(UUID player) {
        // Forgetting a player does not bump the epoch.
        TOLD.remove(player);
    }
}
