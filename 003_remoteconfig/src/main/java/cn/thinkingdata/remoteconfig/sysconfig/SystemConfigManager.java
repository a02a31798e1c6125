package cn.thinkingdata.remoteconfig.sysconfig;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.thinkingdata.core.network.Request;
import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.remoteconfig.utils.SharedPrefsManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * SDK system-level configuration management class
 */
public class SystemConfigManager {
    private final List<SystemConfig> systemConfigs = new ArrayList<>();
    private final Object configLock = new Object();

    /**
     * Written only inside the synchronized block of getInstance; volatile lets other threads see
     * the finished object.
     */
    private static volatile SystemConfigManager instance;

    /**
     * Get the SystemConfigManager instance
     *
     * @return Instance object
     */
    public static SystemConfigManager getInstance() {
        if (instance == null) {
            synchronized (SystemConfigManager.class) {
                if (instance == null) {
                    instance = new SystemConfigManager();
                }
            }
        }
        return instance;
    }

    private SystemConfigManager() {
    }

    /**
     * Parse system configuration from JSON string
     * 
     * @param appId Application ID
     * @param jsonObjectStr JSON object string containing system configurations
     */
    final void parseSystemConfig(String appId, String jsonObjectStr) {
        try {
            JSONObject jsonObject = new JSONObject(jsonObjectStr);
            Iterator<String> keysIterator = jsonObject.keys();

            // Entries are put in front, never replaced. A later parse for the same appId adds a
            // second entry before the first, and isStop returns on the first match, so it decides.
            while (keysIterator.hasNext()) {
                String configName = keysIterator.next();
                JSONObject itemConfig = jsonObject.optJSONObject(configName);
                // Keys whose value is not a JSON object are skipped.
                if (itemConfig == null) {
                    continue;
                }
                SystemConfig systemConfig = new SystemConfig();
                systemConfig.appId = appId;
                systemConfig.configName = configName;
                // A missing "disabled" flag reads as false.
                systemConfig.disabled = itemConfig.optBoolean("disabled");
                // When the list is absent, disabledVersions stays null, and isStop treats null as
                // "no version disabled".
                JSONArray versions = itemConfig.optJSONArray("disabled_version_list");
                if (versions != null) {
                    systemConfig.disabledVersions = new ArrayList<>();
                    for (int i = 0; i < versions.length(); i++) {
                        systemConfig.disabledVersions.add(versions.optString(i));
                    }
                }
                synchronized (configLock) {
                    systemConfigs.add(0, systemConfig);
                }
            }
        } catch (JSONException e) {
            // Malformed JSON is only logged. Entries added before the failing key stay in the
            // list.
            e.printStackTrace();
        }
    }

    /**
     * Check if a client is disabled for a specific version
     * 
     * @param appId Application ID
     * @param configName Config name, such as rcc_client
     * @param version API version
     * @return true if disabled, false otherwise
     */
    private boolean isStop(String appId, String configName, String version) {
        // Only the first entry matching both appId and configName is consulted. A disabled flag on
        // that entry wins over its version list.
        synchronized (configLock) {
            for (SystemConfig systemConfig : systemConfigs) {
                if (TextUtils.equals(appId, systemConfig.appId) && TextUtils.equals(configName,
                    systemConfig.configName)) {
                    if (systemConfig.disabled) {
                        return true;
                    } else {
                        return systemConfig.disabledVersions != null && systemConfig.disabledVersions.contains(version);
                    }
                }
            }
        }
        // A name with no matching entry is never stopped.
        return false;
    }

    /**
     * Load local system configuration
     * 
     * @param appId Application ID
     * @param serverUrl Server URL
     */
    public void loadLocalConfig(String appId, String serverUrl) {
        // Local and remote loading runs at most once per appId while an entry exists. An appId
        // whose stored config parsed to no entries is loaded again on every call.
        if (isFindAppIdConfig(appId)) {
            return;
        }
        String key = "td_system_config_" + appId;
        // With no stored value, or no preferences, "{}" parses to no entries.
        String configJsonObject = "{}";
        SharedPreferences preferences = SharedPrefsManager.getInstance().sharedPreferences;
        if (preferences != null) {
            configJsonObject = preferences.getString(key, configJsonObject);
        }
        parseSystemConfig(appId, configJsonObject);
        // The cached copy is parsed first, so checks have data before the asynchronous remote
        // reply arrives.
        loadRemoteSystemConfig(appId, serverUrl);
    }

    /**
     * Check if configuration exists for a specific appId
     * 
     * @param appId Application ID
     * @return true if found, false otherwise
     */
    public boolean isFindAppIdConfig(String appId) {
        synchronized (configLock) {
            for (SystemConfig systemConfig : systemConfigs) {
                if (systemConfig != null && TextUtils.equals(systemConfig.appId, appId)) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Load system configuration from remote server
     * 
     * @param appId     Application ID
     * @param serverUrl Configuration server URL
     */
    public void loadRemoteSystemConfig(String appId, String serverUrl) {
        if (serverUrl != null) {
            try {
                URL url = new URL(serverUrl);
                String domain = url.getProtocol() + "://" + url.getHost()
                    + (url.getPort() > 0 ? ":" + url.getPort() : "");
                String requestUrl = domain + "/v1/remote-config/config?appid=" + appId;
                TEHttpClient httpClient = new TEHttpClient.Builder().build();
                Request request = new Request.Builder().url(requestUrl).get().build();
                httpClient.newCall(request).enqueue(new SystemConfigCallback(this, appId));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Check if remote config client is disabled
     * 
     * @param appId Application ID
     * @return true if disabled, false otherwise
     */
    public boolean isRCCStop(String appId) {
        // The remote config client is checked against the fixed version "1.2.6".
        return isStop(appId, "rcc_client", "1.2.6");
    }

    /**
     * Check if strategy client is disabled
     * 
     * @param appId Application ID
     * @param version API version
     * @return true if disabled, false otherwise
     */
    public boolean isStrategyStop(String appId, String version) {
        // A stopped remote config client also stops the strategy client, whatever the version.
        return isRCCStop(appId) || isStop(appId, "strategy_client", version);
    }
}
