/*
 * Stand-in for the TelviNex SDK's helpers (com.telvinex.AppPlayerCommonFeatures.CommonFunc): the
 * SDK's user path (the app's files directory), copying an asset there, string settings in the
 * shared preferences the app hands over, and the SDK's downloader for DRM.
 */
package com.telvinex.AppPlayerCommonFeatures;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CommonFunc {
    private static final Object DOWNLOADER = new Object();
    private static SharedPreferences preferences;

    public static String getUserPath(Context context) {
        return context.getFilesDir().getPath();
    }

    public static void copyfile(Context context, String asset, String name) {
        try (InputStream in = context.getAssets().open(asset);
             OutputStream out = new FileOutputStream(new File(getUserPath(context), name))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
        } catch (IOException e) {
            Log.w("CommonFunc", "Cannot copy asset " + asset + ": " + e.getMessage());
        }
    }

    public static void setApplicationSharedPreference(SharedPreferences sharedPreferences) {
        preferences = sharedPreferences;
    }

    public static void saveStringPreferenceValue(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }

    public static String getStringPreferenceValue(String key) {
        return preferences.getString(key, "");
    }

    public static Object getCDownloader() {
        return DOWNLOADER;
    }
}
