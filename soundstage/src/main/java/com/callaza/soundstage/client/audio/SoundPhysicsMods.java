/*
 * Gives speaker playback a single answer: how far out the installed sound-physics mods occlude its
 * sound, or -1 if they don't. occlusionRange() takes the larger of the two probes' answers and
 * caches it for about a second. Each probe finds its mod's classes and fields by reflection on
 * first use and keeps them in static fields. Each probe's config is read again on every uncached
 * call. The first reflective failure marks that probe broken, and it answers -1 for good. An
 * unloaded mod is never probed.
 */
package com.callaza.soundstage.client.audio;

import dev.calbevel.armalib.platform.Platform;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.client.resources.sounds.SoundInstance;

import org.slf4j.LoggerFactory;

/**
 * Introspection into the installed sound-physics mods, so Soundstage can tell whether
 * either is present and occluding speaker audio, and if so stand down rather than apply
 * its own front-block muffle on top.
 * <p>
 * The configs are read reflectively and defensively: either mod may be absent, and its
 * layout may change. Anything that cannot be read reports that mod as not occluding,
 * which keeps Soundstage's own front-block muffle in place.
 */
final class SoundPhysicsMods {

    /** Whether the Sound Physics Remastered mod is loaded. */
    static final boolean REMASTERED = Platform.isModLoaded("sound_physics_remastered");

    /** Whether the Sound Physics Perfected mod is loaded. */
    static final boolean PERFECTED = Platform.isModLoaded("sound_physics_perfected");

    /** Shared empty-argument array for the reflective getters. */
    private static final Object[] NO_ARGS = new Object[0];

    /** The configs are read again no more than about once a second. */
    private static final long REFRESH_NANOS = 1_000_000_000L;

    /**
     * The nanoTime of the last real read, used against REFRESH_NANOS.
     */
    private static long lastCheckedNanos;
    /**
     * Separates never read from a cached value, since lastCheckedNanos starts at 0 and nanoTime
     * has no fixed origin.
     */
    private static boolean checked;
    /** The last result of {@link #occlusionRange()}. */
    private static double cachedRange = -1;

    private SoundPhysicsMods() {
    }

    /**
     * How far from the listener the installed sound-physics mods occlude speaker sound:
     * the largest distance bound reported by either mod, {@code +Infinity} when unbounded,
     * or {@code -1} when neither occludes. Cached for about a second.
     */
    static double occlusionRange() {
        // With neither mod loaded, it returns -1 without touching the probes or the cache.
        if (!REMASTERED && !PERFECTED) {
            return -1;
        }
        long now = System.nanoTime();
        // Comparing a difference of nanoTime values holds across wraparound; a call 0.4 s after a
        // read returns the cached value.
        if (checked && now - lastCheckedNanos < REFRESH_NANOS) {
            return cachedRange;
        }
        // Starting at -1 and taking the maximum: -1 with 200 gives 200, 200 with Infinity gives
        // Infinity, and -1 with -1 stays -1.
        double range = -1;
        if (REMASTERED) {
            range = Math.max(range, RemasteredProbe.range());
        }
        if (PERFECTED) {
            range = Math.max(range, PerfectedProbe.range());
        }
        cachedRange = range;
        lastCheckedNanos = now;
        checked = true;
        return range;
    }

    /** A public field of {@code type}, or {@code null} when it is absent. */
    private static Field optionalField(Class<?> type, String name) {
        try {
            // getField finds only public fields, inherited ones included.
            return type.getField(name);
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    /** A class by name without initializing it, or {@code null} when it is absent (or fails to load). */
    private static Class<?> optionalClass(String name, ClassLoader loader) {
        try {
            // Passing false skips the class's static initializer. LinkageError covers a class that
            // is present but fails to link.
            return Class.forName(name, false, loader);
        } catch (ClassNotFoundException | LinkageError e) {
            return null;
        }
    }

    /** {@code haystack.contains(needle.substring(offset, offset + length))} ignoring case, without allocating. */
    private static boolean containsIgnoreCase(String haystack, String needle, int offset, int length) {
        // If the slice is longer than the haystack, limit is negative and the answer is false. For
        // the 22-character sound id and a length of 4, limit is 18, so start positions 0 to 18 are
        // tried.
        int limit = haystack.length() - length;
        for (int i = 0; i <= limit; i++) {
            if (haystack.regionMatches(true, i, needle, offset, length)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reader for the Remastered mod's config. Its fields are resolved once; if reading ever
     * fails, the probe stops and reports no occlusion from then on.
     */
    private static final class RemasteredProbe {
        /**
         * The mod class and its CONFIG field are looked up only once; if that lookup throws,
         * range() marks the probe broken.
         */
        private static boolean attempted;
        private static boolean broken;
        private static Field configField;
        private static Field enabledField;
        private static Field updateMovingField;
        private static Field maxDistanceField;
        private static Field maxOcclusionField;
        /**
         * Still null means the config object's fields are not resolved yet; they are resolved the
         * first time CONFIG is non-null.
         */
        private static Method getMethod;

        /** The occlusion distance bound, {@code +Infinity} when unbounded, or {@code -1} when it does not occlude. */
        static double range() {
            if (broken) {
                return -1;
            }
            try {
                // A null CONFIG gives -1 for now and is read again on the next uncached call.
                Object config = config();
                if (config == null) {
                    return -1;
                }
                // Boolean.TRUE.equals treats a null entry or a non-Boolean value as off, so
                // enabled and updateMovingSounds must both read true.
                if (!Boolean.TRUE.equals(readEntry(enabledField, config))) {
                    return -1;
                }
                if (!Boolean.TRUE.equals(readEntry(updateMovingField, config))) {
                    return -1;
                }
                // maxOcclusion is optional; only a number at or below zero turns occlusion off,
                // and any other value is ignored.
                if (maxOcclusionField != null) {
                    Object maxOcc = readEntry(maxOcclusionField, config);
                    if (maxOcc instanceof Number n && n.doubleValue() <= 0) {
                        return -1;
                    }
                }
                // A missing distance field or a non-number value reads as unbounded.
                if (maxDistanceField == null) {
                    return Double.POSITIVE_INFINITY;
                }
                Object maxDist = readEntry(maxDistanceField, config);
                if (!(maxDist instanceof Number n)) {
                    return Double.POSITIVE_INFINITY;
                }
                double d = n.doubleValue();
                // 64.0 gives 64. Zero, a negative value, NaN and Infinity all give -1, because
                // Infinity fails isFinite.
                return Double.isFinite(d) && d > 0 ? d : -1;
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                broken = true;
                LoggerFactory.getLogger("Soundstage").warn(
                        "Could not read Sound Physics Remastered config ({}); keeping Soundstage's front-block muffle", e.toString());
                return -1;
            }
        }

        /** The mod's live {@code CONFIG}, resolving the reflection on first use; {@code null} while it is not set. */
        private static Object config() throws ReflectiveOperationException {
            // attempted is set before the lookup, so a failed lookup is not tried again; the
            // thrown exception marks the probe broken.
            if (!attempted) {
                attempted = true;
                ClassLoader loader = SoundPhysicsMods.class.getClassLoader();
                Class<?> mod = Class.forName("com.sonicether.soundphysics.SoundPhysicsMod", false, loader);
                configField = mod.getField("CONFIG");
            }
            // CONFIG is static, so it is read with a null receiver.
            Object config = configField.get(null);
            if (config == null) {
                return null;
            }
            if (getMethod == null) {
                Class<?> configClass = config.getClass();
                enabledField = configClass.getField("enabled");
                updateMovingField = configClass.getField("updateMovingSounds");
                maxDistanceField = optionalField(configClass, "maxSoundProcessingDistance");
                maxOcclusionField = optionalField(configClass, "maxOcclusion");
                // get is found on the declared type of the enabled field and invoked on every
                // entry that readEntry reads.
                getMethod = enabledField.getType().getMethod("get");
            }
            return config;
        }

        private static Object readEntry(Field field, Object config) throws ReflectiveOperationException {
            Object entry = field.get(config);
            // A null entry reads as null, which range() treats as off for the flags and as
            // unbounded for the distance.
            return entry == null ? null : getMethod.invoke(entry, NO_ARGS);
        }
    }

    /**
     * Reader for the Perfected mod's config and raycasting state. Its fields are resolved once;
     * if reading ever fails, the probe stops and reports no occlusion from then on.
     */
    private static final class PerfectedProbe {
        /** The stream's class name, matched against blacklist entries. */
        private static final String STREAM_CLASS = StreamingSoundInstance.class.getName();

        /** The stream's sound id, matched against blacklist entries. */
        private static final String SOUND_ID = "soundstage:live_stream";

        private static boolean attempted;
        private static boolean broken;
        private static Method getConfig;
        private static Field procRangeField;
        private static Field raysCastField;
        private static Field maxSoundsField;
        private static Field blacklistField;
        private static Field fxHandlerField;
        private static Field efxInitField;

        /** The occlusion distance bound, {@code +Infinity} when nothing bounds it, or {@code -1} when it does not occlude. */
        static double range() {
            // With speaker attenuation set to NONE it answers -1 at once, before any reflection.
            if (broken || StreamingSoundInstance.SPEAKER_ATTENUATION == SoundInstance.Attenuation.NONE) {
                return -1;
            }
            try {
                if (!attempted) {
                    resolve();
                }
                // The EFX check runs only when both fields were found; a null handler or
                // uninitialized EFX means no occlusion.
                if (fxHandlerField != null && efxInitField != null) {
                    Object handler = fxHandlerField.get(null);
                    if (handler == null || !efxInitField.getBoolean(handler)) {
                        return -1;
                    }
                }
                // getInstance is called on every uncached read, so the live config is always used.
                Object config = getConfig.invoke(null, NO_ARGS);
                if (config == null) {
                    return -1;
                }
                // raysCast and maxSounds at or below zero mean no occlusion, and a missing field
                // skips its check. getInt on a field that isn't an int throws, which marks the
                // probe broken.
                if (raysCastField != null && raysCastField.getInt(config) <= 0) {
                    return -1;
                }
                if (maxSoundsField != null && maxSoundsField.getInt(config) <= 0) {
                    return -1;
                }
                if (blacklistField != null && blacklisted(blacklistField.get(config))) {
                    return -1;
                }
                if (procRangeField == null) {
                    return Double.POSITIVE_INFINITY;
                }
                int procRange = procRangeField.getInt(config);
                // -1 gives Infinity and 32 gives 32; 0 or -5 give -1.
                return procRange == -1 ? Double.POSITIVE_INFINITY : (procRange > 0 ? procRange : -1);
            } catch (ReflectiveOperationException | LinkageError | RuntimeException e) {
                broken = true;
                LoggerFactory.getLogger("Soundstage").warn(
                        "Could not read Sound Physics Perfected config ({}); keeping Soundstage's front-block muffle", e.toString());
                return -1;
            }
        }

        /** Resolves the config getter and the optional fields once, on first use. */
        private static void resolve() throws ReflectiveOperationException {
            // Set first, so a failed lookup is never repeated.
            attempted = true;
            ClassLoader loader = SoundPhysicsMods.class.getClassLoader();
            Class<?> configClass = Class.forName("com.redsmods.sound_physics_perfected.config.Config", false, loader);
            getConfig = configClass.getMethod("getInstance");
            procRangeField = optionalField(configClass, "procRange");
            raysCastField = optionalField(configClass, "raysCast");
            maxSoundsField = optionalField(configClass, "maxSounds");
            blacklistField = optionalField(configClass, "soundBlacklist");
            // If the raycasting helper is missing, the EFX check is simply skipped.
            Class<?> rayHelper = optionalClass("com.redsmods.sound_physics_perfected.RaycastingHelper", loader);
            if (rayHelper != null) {
                fxHandlerField = optionalField(rayHelper, "fxHandler");
                if (fxHandlerField != null) {
                    // efxInitialized is looked up on the declared type of fxHandler, not on the
                    // runtime value.
                    efxInitField = optionalField(fxHandlerField.getType(), "efxInitialized");
                }
            }
        }

        /** Whether any string entry of the blacklist matches the stream's class name or sound id. */
        private static boolean blacklisted(Object raw) {
            // Anything other than a non-empty List counts as not blacklisted.
            if (!(raw instanceof List<?> list) || list.isEmpty()) {
                return false;
            }
            for (int i = 0; i < list.size(); i++) {
                Object item = list.get(i);
                // Entries that aren't strings are skipped.
                if (item instanceof String entry && matchesBlacklist(entry)) {
                    return true;
                }
            }
            return false;
        }

        /** One blacklist entry, trimmed and checked, ignoring case, as contained in the stream's class name or sound id. */
        private static boolean matchesBlacklist(String entry) {
            int start = 0;
            int end = entry.length();
            // Trims characters at or below a space at both ends without making a substring. For "
            // Live_Stream ", start becomes 2 and len 11, and the slice matches inside the sound id
            // ignoring case.
            while (start < end && entry.charAt(start) <= ' ') {
                start++;
            }
            while (end > start && entry.charAt(end - 1) <= ' ') {
                end--;
            }
            int len = end - start;
            // An empty or blank entry must not match, because a zero-length region would match any
            // haystack.
            if (len == 0) {
                return false;
            }
            // Matching is containment, so a broad entry such as "soundstage" also blacklists the
            // stream.
            return containsIgnoreCase(STREAM_CLASS, entry, start, len)
                    || containsIgnoreCase(SOUND_ID, entry, start, len);
        }
    }
}
