/*
 * Holds one lazily created instance that writes strings through a SharedPreferences handle, which
 * callers must assign to the public field first.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.content.SharedPreferences;

public final class SharedPrefsManager {
    public static SharedPrefsManager instance;
    public SharedPreferences sharedPreferences;

    public static SharedPrefsManager getInstance() {
        if (instance == null) {
            instance = new SharedPrefsManager();
        }
        return instance;
    }

    public final void saveValue(String key, String value) {
        SharedPreferences preferences = this.sharedPreferences;
        // Until sharedPreferences is assigned, saves are silently dropped.
        if (preferences == null) {
            return;
        }
        // apply() updates memory at once and writes to disk in the background.
        preferences.edit().putString(key, value).apply();
    }
}
