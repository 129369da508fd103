// Stand-in for AppUpdater's AppUpdaterUtils (library not served here): fetches the update JSON
// ({"latestVersion": "1.2", "url": "..."}) and reports on the main thread whether latestVersion
// is newer than the app's versionName.
package com.github.javiersantos.appupdater;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.github.javiersantos.appupdater.enums.AppUpdaterError;
import com.github.javiersantos.appupdater.enums.UpdateFrom;
import com.github.javiersantos.appupdater.objects.Update;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdaterUtils {

    public interface UpdateListener {
        void onSuccess(Update update, Boolean isUpdateAvailable);

        void onFailed(AppUpdaterError error);
    }

    private final Context context;
    private String updateJson;
    private UpdateListener listener;

    public AppUpdaterUtils(Context context) {
        this.context = context;
    }

    // JSON is the only source there is.
    public AppUpdaterUtils setUpdateFrom(UpdateFrom updateFrom) {
        // The argument is ignored here, while the library uses it to choose where to read the
        // latest version from, such as Google Play, GitHub or an XML file.
        return this;
    }

    public AppUpdaterUtils setUpdateJSON(String url) {
        this.updateJson = url;
        return this;
    }

    public AppUpdaterUtils withListener(UpdateListener listener) {
        this.listener = listener;
        return this;
    }

    public void start() {
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            String body;
            try {
                // Like an HTTP client library: outer whitespace is dropped and inner spaces are
                // percent-encoded.
                body = fetch(new URL(updateJson.trim().replace(" ", "%20")));
            } catch (IOException e) {
                main.post(() -> listener.onFailed(AppUpdaterError.NETWORK_ERROR));
                return;
            }
            try {
                JSONObject json = new JSONObject(body);
                Update update = new Update(json.getString("latestVersion"), new URL(json.getString("url")));
                String installed = context.getPackageManager()
                        .getPackageInfo(context.getPackageName(), 0).versionName;
                Boolean newer = compareVersions(update.getLatestVersion(), installed) > 0;
                main.post(() -> listener.onSuccess(update, newer));
            } catch (Exception e) {
                main.post(() -> listener.onFailed(AppUpdaterError.JSON_ERROR));
            }
        }).start();
    }

    private static String fetch(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    // Compares dot-separated versions number by number, so "1.10" is newer than "1.9" and
    // "1.0" equals "1".
    private static int compareVersions(String a, String b) {
        String[] x = a.trim().split("\\.");
        String[] y = b.trim().split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(part(x, i), part(y, i));
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    // The leading digits of part i ("3" of "3-beta"), 0 when missing.
    private static int part(String[] parts, int i) {
        String digits = i < parts.length ? parts[i].replaceAll("\\D.*", "") : "";
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }
}
