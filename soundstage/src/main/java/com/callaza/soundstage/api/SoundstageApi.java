/*
 * The add-on API's own version, and the check Addons runs on each add-on's minimumApi: the
 * versions compare part by part as numbers, a missing part counting as 0. A minimum that is null,
 * blank or not dotted numbers says nothing an add-on can be held to, so it is refused.
 */
package com.callaza.soundstage.api;

/**
 * The version of the add-on API this Soundstage offers.
 */
public final class SoundstageApi {
    private SoundstageApi() {}

    /** This API's version, such as "1.1.0". */
    public static String version() {
        return ApiVersion.VALUE;
    }

    /** Whether this API is at least {@code minimum}, such as "1.0" or "1.1.0". */
    public static boolean satisfies(String minimum) {
        if (minimum == null || !minimum.strip().matches("\\d{1,9}(\\.\\d{1,9})*")) return false;
        String[] wanted = minimum.strip().split("\\.");
        String[] offered = ApiVersion.VALUE.split("\\.");
        for (int i = 0; i < Math.max(wanted.length, offered.length); i++) {
            int want = i < wanted.length ? Integer.parseInt(wanted[i]) : 0;
            int have = i < offered.length ? Integer.parseInt(offered[i]) : 0;
            if (have != want) return have > want;
        }
        return true;
    }
}
