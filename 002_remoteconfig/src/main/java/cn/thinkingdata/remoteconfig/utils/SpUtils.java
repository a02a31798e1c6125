/*
 * Wraps one private SharedPreferences file in a lazily created singleton. init must run before any
 * put or get call. Until it does, puts are dropped silently and gets return the caller's default.
 * getOldStrategyValue instead reads the separate "td_strategy_sp" file through the context held by
 * TDRemoteInstance.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.content.Context;
import android.content.SharedPreferences;

import cn.thinkingdata.remoteconfig.core.TDRemoteInstance;

public class SpUtils {
    public static final String KEY_REMOTE_CONFIG_SP = "td_remote_config_sp";
    public static final String KEY_CLIENT_VALUE = "td_client_value";
    public static final String KEY_SYSTEM_CONFIG = "td_system_config_";

    private static SpUtils instance;

    public static SpUtils getInstance() {
        if (instance == null) {
            instance = new SpUtils();
        }
        return instance;
    }

    private SpUtils() {

    }

    private SharedPreferences sp;

    /**
     * Only the first call with a context opens the file, and later calls do not replace it.
     */
    public void init(Context context) {
        if (sp == null) {
            sp = context.getSharedPreferences(KEY_REMOTE_CONFIG_SP, Context.MODE_PRIVATE);
        }
    }

    public void putString(String key, String value) {
        if (sp == null) {
            return;
        }
        // apply() writes to disk asynchronously, but getString sees the new value at once.
        sp.edit().putString(key, value).apply();
    }

    public String getString(String key, String defaultValue) {
        if (sp == null) {
            return defaultValue;
        }
        return sp.getString(key, defaultValue);
    }

    public void putLong(String key, long value) {
        if (sp == null) {
            return;
        }
        sp.edit().putLong(key, value).apply();
    }

    public long getLong(String key, long defaultValue) {
        if (sp == null) {
            return defaultValue;
        }
        return sp.getLong(key, defaultValue);
    }
    /**
     * The stored value is returned, or "{}" when the key is absent or TDRemoteInstance has no
     * context yet.
     */
    public String getOldStrategyValue() {
        if (TDRemoteInstance.getInstance("").mContext != null) {
            return TDRemoteInstance.getInstance("")
                    .mContext.getSharedPreferences("td_strategy_sp", Context.MODE_PRIVATE).getString(KEY_CLIENT_VALUE, "{}");
        }
        return "{}";
    }
}
