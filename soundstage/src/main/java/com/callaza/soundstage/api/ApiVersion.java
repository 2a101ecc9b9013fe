/*
 * Holds the API's version string, visible only within this package.
 */
package com.callaza.soundstage.api;

/**
 * The version of the API.
 */
final class ApiVersion {
    private ApiVersion() {}

    /** This API's version. */
    static final String VALUE = "1.1.0";
}
