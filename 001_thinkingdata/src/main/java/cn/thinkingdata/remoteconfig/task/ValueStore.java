/*
 * Singleton holding the client value map as a JSONObject read lazily from preferences. The
 * increment, remove and save tasks each synchronize on its lock, call loadCache, change the map
 * and write it back whole.
 */
package cn.thinkingdata.remoteconfig.task;

import android.content.SharedPreferences;

import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.utils.SharedPrefsHelper;

import org.json.JSONObject;

public final class ValueStore {
    public static ValueStore instance;
    /**
     * Null until loadCache first runs; nothing here sets it back to null afterwards.
     */
    public JSONObject cache;
    /**
     * Lock shared by every task that reads or writes the cache.
     */
    public final Object lock = new Object();

    public ValueStore() {
    }

    public static ValueStore getInstance() {
        if (instance == null) {
            synchronized (ValueStore.class) {
                if (instance == null) {
                    instance = new ValueStore();
                }
            }
        }
        return instance;
    }

    /**
     * Does nothing once the cache exists, so only the first load reads storage.
     */
    public final void loadCache() {
        if (this.cache == null) {
            try {
                String stored = "";
                SharedPreferences preferences = SharedPrefsHelper.getInstance().preferences;
                if (preferences != null) {
                    stored = preferences.getString("td_client_value", stored);
                }
                // A missing stored value leaves the empty default, which the JSONObject
                // constructor rejects, sending control to the fallback.
                this.cache = new JSONObject(stored);
            } catch (Exception e) {
                // Fallback: read the same key from the td_strategy_sp file through the manager's
                // context; if that also fails, start from an empty object.
                try {
                    SharedPrefsHelper.getInstance();
                    String value = "{}";
                    if (RemoteConfigManager.getInstance("").context != null) {
                        value = RemoteConfigManager.getInstance("")
                                .context
                                .getSharedPreferences("td_strategy_sp", 0)
                                .getString("td_client_value", value);
                    }
                    this.cache = new JSONObject(value);
                } catch (Exception ex) {
                    this.cache = new JSONObject();
                }
            }
        }
    }
}
