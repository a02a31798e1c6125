/*
 * Decides whether remote-config features are switched off for an app, using an in-memory list of
 * SystemConfigItem entries parsed from JSON. loadLocalConfig is the entry point. When the app has
 * no entry yet, it parses the copy cached in SharedPreferences and then starts an asynchronous GET
 * whose body is cached and parsed again. isRCCStop and isStrategyStop read the list and return
 * false while nothing matches. The list is shared by caller threads and the HTTP callback, and
 * every access takes configLock.
 */
package cn.thinkingdata.remoteconfig.sysconfig;

import android.text.TextUtils;

import cn.thinkingdata.core.network.Request;
import cn.thinkingdata.core.network.TDNetResponse;
import cn.thinkingdata.core.network.TEHttpCallback;
import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;
import cn.thinkingdata.remoteconfig.utils.SharedPrefsHelper;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemConfigManager {
    private static volatile SystemConfigManager instance;

    private final Object configLock = new Object();
    private final List<SystemConfigItem> systemConfigs = new ArrayList<>();

    private SystemConfigManager() {
    }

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

    /**
     * Each top-level key is a config name whose value is an object with "disabled" and an optional
     * "disabled_version_list". Values that are not objects are skipped. Items are put in front,
     * never replaced, so reparsing after a remote fetch puts newer entries before older ones.
     */
    private void parseSystemConfig(String ak, String response) {
        try {
            JSONObject data = new JSONObject(response);
            Iterator<String> keys = data.keys();

            while (keys.hasNext()) {
                String configName = keys.next();
                JSONObject config = data.optJSONObject(configName);
                if (config == null) {
                    continue;
                }

                SystemConfigItem item = new SystemConfigItem();
                item.appId = ak;
                item.configName = configName;
                // optBoolean gives false when 'disabled' is missing.
                item.disabled = config.optBoolean("disabled");
                JSONArray disabledVersionList = config.optJSONArray("disabled_version_list");
                if (disabledVersionList != null) {
                    // Left null when the array is missing, which isStop treats as no disabled
                    // versions.
                    item.disabledVersions = new ArrayList<>();
                    for (int i = 0; i < disabledVersionList.length(); ++i) {
                        item.disabledVersions.add(disabledVersionList.optString(i));
                    }
                }
                synchronized (this.configLock) {
                    this.systemConfigs.add(0, item);
                }
            }
        } catch (JSONException e) {
            // Malformed JSON stops parsing at that point, and items already added stay in the
            // list.
            e.printStackTrace();
        }
    }

    /**
     * Reports stopped when the first item for this app id and config name is disabled or lists the
     * version. Example: an item with disabled false and versions ['1.2.1'] makes isRCCStop true,
     * while strategy_client matches only callers passing that exact version.
     */
    private boolean isStop(String ak, String configName, String version) {
        synchronized (this.configLock) {
            for (SystemConfigItem item : this.systemConfigs) {
                // Only the first item matching app id and config name decides the result, so the
                // newest parsed entries take precedence over older ones.
                if (TextUtils.equals(ak, item.appId) && TextUtils.equals(configName, item.configName)) {
                    if (item.disabled) {
                        return true;
                    }
                    return item.disabledVersions != null && item.disabledVersions.contains(version);
                }
            }
        }
        return false;
    }

    public void loadLocalConfig(String ak, String serverUrl) {
        // A cached '{}' adds no items, so later calls for that app reload the cache and fetch
        // again until a response with an object entry is parsed.
        if (isFindAppIdConfig(ak)) { //内存如果找到相关配置则不加载
            return;
        }

        String config = SharedPrefsHelper.getInstance().preferences != null ? 
                            SharedPrefsHelper.getInstance().preferences.getString("td_system_config_" + ak, "{}") : "{}";
        parseSystemConfig(ak, config);
        // The fetch is started after the cached parse, so its items land in front and override
        // cached ones with the same name.
        loadRemoteSystemConfig(ak, serverUrl);
    }

    /**
     * Returns true once any item carries this app id, whatever its config name.
     */
    public boolean isFindAppIdConfig(String ak) {
        synchronized (configLock) {
            for (SystemConfigItem item : this.systemConfigs) {
                if (item != null && TextUtils.equals(item.appId, ak)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void loadRemoteSystemConfig(final String ak, String serverUrl) {
        if (serverUrl == null) {
            return;
        }

        try {
            URL url = new URL(serverUrl);
            String serviceUrl = url.getProtocol() + "://" + url.getHost() + (url.getPort() > 0 ? (":" + url.getPort()) : "");
            String configEndpoint = serviceUrl + "/v1/remote-config/config?appid=" + ak;
            TEHttpClient client = new TEHttpClient.Builder().build();
            Request request = new Request.Builder()
                    .url(configEndpoint)
                    .get()
                    .build();
            client.newCall(request)
                    .enqueue(new TEHttpCallback() {
                        @Override
                        public void onSuccess(TDNetResponse response) {
                            if(response == null){
                                return;
                            }
                            String data = response.responseData;
                            RemoteConfigLog.info("Get system config success : " + data);
                            // The raw body is cached before parsing, so a later loadLocalConfig
                            // that finds no entry for the app reads it back.
                            SharedPrefsHelper.getInstance().putValue("td_system_config_" + ak, data);
                            parseSystemConfig(ak, data);
                        }

                        @Override
                        public void onFailure(int statusCode, String errorMessage) {

                        }
                    });
        } catch (Exception ignored) {
        }
    }

    public boolean isRCCStop(String ak) {
        // Checks the rcc_client switch against the fixed version string '1.2.1'.
        return this.isStop(ak, "rcc_client", "1.2.1");
    }

    public boolean isStrategyStop(String ak, String version) {
        // Strategy is stopped when rcc_client is stopped, or when the strategy_client entry is
        // disabled or lists the caller's version.
        return this.isRCCStop(ak) || this.isStop(ak, "strategy_client", version);
    }
}
