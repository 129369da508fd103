// Stand-in for AppUpdater's AppUpdaterError (library not served here): why an update check failed.
package com.github.javiersantos.appupdater.enums;

/**
 * The library's enum has more values.
 */
public enum AppUpdaterError {
    NETWORK_ERROR,
    JSON_ERROR
}
