// Stand-in for AppUpdater's Update (library not served here): the latest version and its
// download URL, as read from the update JSON.
package com.github.javiersantos.appupdater.objects;

import java.net.URL;

/**
 * Holds no release notes or version code, unlike the library's Update.
 */
public class Update {

    private final String latestVersion;
    private final URL urlToDownload;

    public Update(String latestVersion, URL urlToDownload) {
        this.latestVersion = latestVersion;
        this.urlToDownload = urlToDownload;
    }

    public String getLatestVersion() {
        return latestVersion;
    }

    public URL getUrlToDownload() {
        return urlToDownload;
    }
}
