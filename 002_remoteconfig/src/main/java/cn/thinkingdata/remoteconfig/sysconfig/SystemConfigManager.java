/*
 * Keeps per-app on/off switches parsed from JSON, where each top-level key names an item holding a
 * disabled flag and an optional list of disabled versions. loadLocalConfig parses the saved copy
 * for an app once and then asks the server; SystemConfigCallback saves and parses the reply
 * through parseSystemConfig. isRCCStop and isStrategyStop answer from the first matching entry,
 * and every read and write of the list happens under configLock.
 */
package cn.thinkingdata.remoteconfig.sysconfig;

import android.text.TextUtils;

import cn.thinkingdata.core.network.Request;
import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.remoteconfig.utils.SpUtils;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds system switches per app, read from the saved copy first and then refreshed from the
 * server; entries are put in front, never replaced, so a refresh adds items before the older ones.
 */
public class SystemConfigManager {

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile SystemConfigManager instance;

    private SystemConfigManager() {}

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

    private final Object configLock = new Object();

    /**
     * Guarded by configLock; lookups return on the first entry matching app and name, so newer
     * entries take precedence over older ones with the same name.
     */
    private final List<SystemConfigItem> systemConfigs = new ArrayList<>();


    /**
     * 解析流程
     */
    final void parseSystemConfig(String appId, String response) {
        try {
            // The constructor parses the whole string before any item is added, so malformed JSON
            // adds nothing and is only logged.
            JSONObject json = new JSONObject(response);

            Iterator<String> items = json.keys();
            while (items.hasNext()) {

                String itemName = items.next();
                JSONObject item = json.optJSONObject(itemName);

                // Keys whose value is not a JSON object are skipped.
                if (item == null) continue;

                SystemConfigItem systemConfigItem = new SystemConfigItem();
                systemConfigItem.appId = appId;
                systemConfigItem.name = itemName;
                // A missing flag reads as false.
                systemConfigItem.disabled = item.optBoolean("disabled");

                // version
                JSONArray versionListArray = item.optJSONArray("disabled_version_list");
                // With no version list the field stays null, which isStop reads as no version
                // disabled.
                if (versionListArray != null) {
                    systemConfigItem.disabledVersionList = new ArrayList<>();

                    for (int j = 0; j < versionListArray.length(); j++) {
                        systemConfigItem.disabledVersionList.add(versionListArray.optString(j));
                    }
                }

                synchronized (configLock) {
                    systemConfigs.add(0, systemConfigItem);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Only the first entry matching app and item decides: if it is enabled and lacks the version,
     * the result is false even when an older entry disabled it. Example: an rcc_client entry with
     * disabled false and versions [1.3.1] makes isRCCStop return true.
     */
    private boolean isStop(String appId, String itemName, String version) {
        synchronized (configLock) {
            for (SystemConfigItem item : systemConfigs) {
                // id和项目名都相同才代表与配置匹配
                if (TextUtils.equals(appId, item.appId) && TextUtils.equals(itemName, item.name)) {
                    // 全量停止返回true
                    if (item.disabled) return true;
                    // 版本号相同时返回true
                    return item.disabledVersionList != null && item.disabledVersionList.contains(version);
                }
            }
        }
        return false;
    }

    /**
     * 加载本地存储的配置, 若存在配置则不更新 {@link SystemConfigManager#systemConfigs }
     */
    public void loadLocalConfig(String appId, String url) {
        // 第一次不含有当前appID的才可执行loadLocalConfig方法
        if (isFindAppIdConfig(appId)) return;
        // With nothing saved, the default empty object parses to no entries.
        String savedConfig = SpUtils.getInstance().getString("td_system_config_" + appId, "{}");
        parseSystemConfig(appId, savedConfig);
        // Runs even when a saved copy was found, so the server result is put before the saved
        // items.
        loadRemoteSystemConfig(appId, url);
    }

    /**
     * True once any entry for the app exists; an app whose saved and fetched configs hold no item
     * objects never gets one, so loadLocalConfig repeats both steps on each call.
     */
    public boolean isFindAppIdConfig(String appId){
        synchronized (configLock) {
            for (SystemConfigItem item : systemConfigs) {
                if (item != null  && TextUtils.equals(item.appId, appId) ) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 加载远程配置
     * @param appId appId
     */
    public void loadRemoteSystemConfig(String appId, String url) {
        if (url == null) return;
        try {
            final URL urlBase = new URL(url);
            // Keeps only scheme, host and an explicit port; the path and query of url are dropped,
            // and a port of -1, meaning none was given, is left out.
            String baseUrl = urlBase.getProtocol() + "://" + urlBase.getHost() + (urlBase.getPort() > 0 ? (":" + urlBase.getPort()) : "");

            TEHttpClient httpClient = new TEHttpClient.Builder().build();
            // The request is queued, so this returns before the reply and parsing happens later in
            // the callback. Any exception, such as one from a malformed url, is swallowed.
            httpClient.newCall(new Request.Builder().url(baseUrl + "/v1/remote-config/config?appid=" + appId).get().build()).enqueue(new SystemConfigCallback(this, appId));
        } catch (Exception ignored) { }
    }

    /**
     * 判断RCC是否停止
     */
    public boolean isRCCStop(String appId) {
        // Checks the rcc_client item against the fixed version string 1.3.1.
        return isStop(appId, "rcc_client", "1.3.1");
    }

    /**
     * 判断策略是否停止
     */
    public boolean isStrategyStop(String appId, String version) {
        // The strategy counts as stopped if RCC is stopped or the strategy_client item disables
        // the given version.
        return isRCCStop(appId) || isStop(appId, "strategy_client", version);
    }
}
