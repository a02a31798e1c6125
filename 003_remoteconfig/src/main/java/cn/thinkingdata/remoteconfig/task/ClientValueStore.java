package cn.thinkingdata.remoteconfig.task;

import android.content.SharedPreferences;

import cn.thinkingdata.remoteconfig.core.RemoteConfigCore;
import cn.thinkingdata.remoteconfig.utils.SharedPrefsManager;

import org.json.JSONObject;

/**
 * Client value storage class
 * <p>
 * Manages app-level key-value pair storage for reporting client configuration values.
 */
public final class ClientValueStore {
    public final Object lock = new Object();
    public JSONObject data;
    /**
     * Assigned only inside the synchronized block; it is not volatile.
     */
    public static ClientValueStore instance;

    /**
     * Returns the singleton instance of ClientValueStore
     * 
     * @return ClientValueStore instance
     */
    public static ClientValueStore getInstance() {
        if (instance == null) {
            synchronized(ClientValueStore.class) {
                if (instance == null) {
                    instance = new ClientValueStore();
                }
            }
        }
        return instance;
    }


    /**
     * Loading values from storage
     * <p>
     * Attempts to load stored values from SharedPreferences if not already loaded in memory.
     * Falls back to the "td_strategy_sp" preferences of the core's context, then to an empty object.
     */
    public final void loadFromStorage() {
        // Loads once. After that the in-memory data is treated as authoritative and storage is not
        // re-read.
        if (this.data == null) {
            try {
                String storedValue = "";
                SharedPreferences preferences = SharedPrefsManager.getInstance().sharedPreferences;
                if (preferences != null) {
                    storedValue = preferences.getString("td_client_value", storedValue);
                }
                // Missing preferences leave the value as "", which cannot be parsed as JSON object
                // text, so the fallback branch runs.
                this.data = new JSONObject(storedValue);
            } catch (Exception e) {
                try {
                    // The fallback reads the "td_strategy_sp" preferences of the core registered
                    // under the "" key. If that core is absent and getInstance returns null, the
                    // inner catch falls back to an empty object.
                    String defaultValue = RemoteConfigCore.getInstance("").context != null
                        ? RemoteConfigCore.getInstance("").context.getSharedPreferences("td_strategy_sp", 0)
                        .getString("td_client_value", "{}") : "{}";
                    this.data = new JSONObject(defaultValue);
                } catch (Exception ex) {
                    // Loading never fails: data always ends non-null.
                    this.data = new JSONObject();
                }
            }
        }
    }
}
