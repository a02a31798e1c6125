/*
 * Process-wide holder for the private "td_remote_config_sp" SharedPreferences. The single instance
 * is created lazily on first getInstance.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SharedPrefs 参数存取帮助类
 */
public final class SharedPrefsHelper {
    public static SharedPrefsHelper instance = null;

    public SharedPreferences preferences;

    /**
     * 单例模式
     */
    public static SharedPrefsHelper getInstance() {
        if (instance == null) {
            instance = new SharedPrefsHelper();
        }
        return instance;
    }

    public final void init(Context context) {
        // Later init calls keep the first preferences.
        if (preferences == null) {
            preferences = context.getSharedPreferences("td_remote_config_sp", Context.MODE_PRIVATE);
        }
    }

    /**
     * 存值
     */
    public final void putValue(String key, String value) {
        // Writes before init are silently dropped.
        if (preferences == null) return;
        // apply() writes asynchronously and reports no failure.
        preferences.edit().putString(key, value).apply();
    }
}
