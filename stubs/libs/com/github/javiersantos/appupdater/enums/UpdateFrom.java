// Stand-in for AppUpdater's UpdateFrom (library not served here): where the latest version is
// read from; only a JSON file is supported.
package com.github.javiersantos.appupdater.enums;

/**
 * The library's enum has more sources than JSON.
 */
public enum UpdateFrom {
    JSON
}
