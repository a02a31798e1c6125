/*
 * Keeps the remote config state of one app and template: defaults merged in by the caller, the
 * last fetched config, and a per-minute fetch counter. A server reply enters through
 * onConfigResponse, which updates the throttle counter, persists the payload through the storage
 * plugin and, when the activation strategy is "immediately", replaces immediateConfig and notifies
 * listeners on the main thread. loadCachedConfig fills defaultConfig and immediateConfig from
 * storage the first time they are null. defaultsLock guards both config objects, and
 * switchToNormalMode and isFetchTooFrequent feed messages back to the shared RefreshScheduler.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.ConfigResponse;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.sp.RemoteConfigStoragePlugin;
import cn.thinkingdata.remoteconfig.task.ConfigKey;
import cn.thinkingdata.remoteconfig.task.RefreshScheduler;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.utils.JsonUtils;
import cn.thinkingdata.remoteconfig.utils.OpsTracker;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one app/template pair's remote config state: the defaults, the config
 * that takes effect immediately, and per-minute fetch throttling.
 */
public final class TemplateConfig {
    public final Context context;

    public final TDRemoteConfigSettings settings;
    public final RemoteConfigClient client;
    /**
     * Request endpoint built by updateBaseUrl; stays null until a serverUrl has parsed
     * successfully.
     */
    public String baseUrl;
    /**
     * Bound to the main looper, so listener callbacks run there whatever thread delivered the
     * response.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Iterated on the main thread while holding this list's own monitor, so code that changes the
     * list should lock the same object.
     */
    public final ArrayList<TDRemoteConfig.OnConfigFetchListener> fetchListeners;
    /**
     * Minutes since the epoch at the last response outside DEBUG mode; isFetchTooFrequent compares
     * the current minute with it.
     */
    public long lastFetchMinute;
    /**
     * Fetches counted within lastFetchMinute; a response landing in a new minute resets it to 1.
     */
    public int fetchCount = 0;
    /**
     * Server timestamp of the latest response that carried data, also saved under key 1001.
     */
    public long responseTime = 0L;
    /**
     * Static, so across all instances in the process at most one debug pull failure is reported.
     */
    public static boolean debugReported = false;

    /**
     * Volatile so that the instance created under storageLock in initStorage is seen fully by
     * other threads.
     */
    public volatile RemoteConfigStoragePlugin storage;
    public final Object storageLock = new Object();
    public JSONObject defaultConfig; // 本地默认值
    public JSONObject immediateConfig; // 激活后生效的配置
    /**
     * Absolute epoch seconds, not a duration.
     */
    public long expirationTime; // 配置过期时间
    public String activationStrategy; // 激活策略
    /**
     * Guards defaultConfig and immediateConfig against concurrent merge, load and replacement.
     */
    public final Object defaultsLock = new Object();
    /**
     * Returned by reference from getExtraParams, so callers change this same map.
     */
    public final HashMap extraParams = new HashMap<>();
    /**
     * md5 of the last config reported as pulled; it starts null, so the first qualifying DEBUG
     * response always reports, even with an empty md5.
     */
    public String configMd5;

    public TemplateConfig(
            Context context, TDRemoteConfigSettings settings,
            RemoteConfigClient client) {
        this.context = context;

        this.settings = settings;
        this.client = client;
        this.fetchListeners = new ArrayList<>();
    }

    public final String getTemplateCode() {
        if (TextUtils.equals(settings.templateCode, "default")) {
            return "";
        }
        return settings.templateCode;
    }

    public final void updateBaseUrl() {
        try {
            URL url = new URL(settings.serverUrl);
            baseUrl = url.getProtocol() + "://" + url.getHost() + (url.getPort() > 0 ? ":" + url.getPort() : "");

            if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
                baseUrl = baseUrl + "/v1/remote-config/debug";
            } else {
                baseUrl = baseUrl + "/v1/remote-config/get";
            }
        } catch (MalformedURLException e) {
            // On a malformed URL baseUrl keeps its previous value.
            e.printStackTrace();
        }
    }

    public final HashMap getExtraParams() {
        return this.extraParams;
    }

    /**
     * Merges the given defaults into defaultConfig and saves the result under key 1008.
     * Storage is created first because loadCachedConfig reads it without a null check.
     */
    public final void setDefaultParams(JSONObject defaultParams) {
        this.initStorage();

        try {
            synchronized(this.defaultsLock) {
                // Loads the stored defaults before the merge so previously saved keys remain in
                // what is written back.
                this.loadCachedConfig();
                JsonUtils.copyInto(defaultParams, this.defaultConfig);
                RemoteConfigLog.infoFormatted(
                        "set default params success , final result is %s",
                        this.defaultConfig.toString(4));
                JSONObject encodeData = JsonUtils.encodeDates(this.defaultConfig);
                this.storage.save(1008, encodeData.toString());
            }

            // Queued after the lock is released, as onConfigResponse also does after each save.
            TaskExecutor.getInstance()
                    .execute(new ConfigFileTimestampTask(this.client));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A response without data is ignored entirely, leaving throttle state, responseTime and
     * storage untouched.
     */
    public final void onConfigResponse(ConfigResponse response) {
        if (response.data != null) {
            boolean isDebugMode =
                    this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
            long currentMinute;
            // Minute index is milliseconds / 60 000; e.g. 125 000 ms is minute 2, so a reply at
            // 185 000 ms (minute 3) after one in minute 2 resets fetchCount to 1.
            if (!isDebugMode) {
                if ((currentMinute = System.currentTimeMillis() / 1000L / 60L) != this.lastFetchMinute) {
                    this.fetchCount = 1;
                }

                this.lastFetchMinute = currentMinute;
            }

            this.responseTime = response.timestamp;
            // Without storage only throttle state and responseTime change; nothing is persisted or
            // applied.
            if (this.storage == null) {
                return;
            }

            this.storage.save(1001, response.timestamp);
            JSONObject config = response.data.optJSONObject("config");
            JSONObject type = response.data.optJSONObject("type");
            JSONObject templateInfo = response.data.optJSONObject("templateInfo");
            long expirationPeriod = 0L;
            // Without templateInfo, activationStrategy keeps the value from an earlier response.
            if (templateInfo != null) {
                this.activationStrategy = templateInfo.optString("activationStrategy");
                expirationPeriod = templateInfo.optLong("expirationPeriod");
            }

            // A missing, zero or negative period falls back to 43 200 s (12 h); e.g. a response at
            // epoch second 1 000 expires at 44 200.
            if (expirationPeriod <= 0L) {
                expirationPeriod = 12 * 3600L;
            }

            this.expirationTime = System.currentTimeMillis() / 1000L + expirationPeriod;

            JSONObject cache = new JSONObject();

            try {
                cache.put("config", config);
                cache.put("type", type);
                // Stored under the "expirationPeriod" key but holds the absolute expirationTime,
                // which loadCachedConfig reads back into the field.
                cache.put("expirationPeriod", this.expirationTime);
                this.storage.save(1002, cache.toString());
                TaskExecutor.getInstance()
                        .execute(new ConfigFileTimestampTask(this.client));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            // Pull success is reported only in DEBUG mode with the default template, and only when
            // the md5 differs from the last reported one; missing templateInfo compares as the
            // empty string.
            if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG
                    && TextUtils.equals(this.settings.templateCode, "default")) {
                String md5 = "";
                if (templateInfo != null) {
                    md5 = templateInfo.optString("md5");
                }

                if (!TextUtils.equals(this.configMd5, md5)) {
                    OpsTracker.reportPullSuccess(this.settings.appId, config);
                    this.configMd5 = md5;
                }
            }

            // The whole immediateConfig is replaced rather than merged; a null config leaves it
            // empty.
            if (TextUtils.equals(this.activationStrategy, "immediately")) {
                JsonUtils.restoreDates(config, type);
                synchronized(this.defaultsLock) {
                    this.immediateConfig = new JSONObject();
                    if (config != null) {
                        try {
                            JsonUtils.copyInto(config, this.immediateConfig);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                TDRemoteConfigObservable.getInstance().notifyOnConfigApplySuccess(this.settings.appId, this.settings.templateCode, this.client.userId);
                // Listeners get a wrapper whose "strategy_status_map" comes from the config's
                // "#strategy_status_map"; it stays an empty object when config is null.
                final JSONObject strategyStatusMap = new JSONObject();
                if (config != null) {
                    try {
                        strategyStatusMap.put("strategy_status_map", config.optJSONObject("#strategy_status_map"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Posted rather than called directly, so listeners run on the main thread after
                // this method has returned.
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        synchronized (fetchListeners) {
                            for (TDRemoteConfig.OnConfigFetchListener listener : fetchListeners) {
                                listener.onFetchSuccess(strategyStatusMap);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Only counts outside DEBUG mode, where throttling applies.
     */
    public final void incrementFetchCount() {
        if (this.settings.mode != TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            ++this.fetchCount;
        }
    }

    /**
     * True only outside DEBUG mode, in the same minute as the last response, with fetchCount above
     * 3; e.g. 1 after a response plus three increments gives 4 and returns true.
     */
    public final boolean isFetchTooFrequent() {
        if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            return false;
        } else if (System.currentTimeMillis() / 1000L / 60L != this.lastFetchMinute) {
            return false;
        } else {
            boolean tooFrequent = this.fetchCount > 3;
            if (tooFrequent) {
                RemoteConfigLog.info("fetch config too frequently , try again 60s later");
                RefreshScheduler scheduler = RefreshScheduler.getInstance();
                ConfigKey key = new ConfigKey(this.settings.appId, this.settings.templateCode);
                // retry this fetch one minute later
                Message message = Message.obtain();
                message.what = 3;
                message.obj = key;
                // Each true result posts its own delayed message, so repeated calls queue several.
                scheduler.handler.sendMessageDelayed(message, 60 * 1000L);
            }

            return tooFrequent;
        }
    }

    /**
     * Acts only in DEBUG mode: rebuilds baseUrl for the normal endpoint and moves the key from the
     * scheduler's debug set to its normal set.
     */
    public final void switchToNormalMode() {
        if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            this.settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
            this.updateBaseUrl();
            RefreshScheduler scheduler = RefreshScheduler.getInstance();
            ConfigKey key = new ConfigKey(this.settings.appId, this.settings.templateCode);
            // stop debug polling once no debug keys are left
            scheduler.debugConfigs.remove(key);
            if (scheduler.debugConfigs.size() == 0) {
                scheduler.handler.removeMessages(2);
            }
            // hand the key over to the normal refresh cycle
            if (!scheduler.configs.contains(key)) {
                // debug is cleared only on a key newly added here.
                key.debug = false;
                scheduler.configs.add(key);
                // Starts message 1 after 30 s only if none is pending, so an existing cycle is not
                // doubled.
                if (!scheduler.handler.hasMessages(1)) {
                    scheduler.handler.sendEmptyMessageDelayed(1, 30000L);
                }
            }
        }
    }

    /**
     * Reports only in DEBUG mode and once per process, since the flag is static and this class
     * never resets it.
     */
    public final void sendDebugStatus(int status) {
        if (this.settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            if (!debugReported) {
                debugReported = true;
                OpsTracker.reportPullFailure(this.settings.appId, status);
            }
        }
    }

    /**
     * Double-checked creation: the unlocked check skips the lock once storage exists, the locked
     * one stops two threads from both creating it.
     */
    public final void initStorage() {
        if (this.storage == null) {
            synchronized (this.storageLock) {
                if (this.storage == null) {
                    this.storage = new RemoteConfigStoragePlugin(this.context, this.settings.appId, this.settings.templateCode);
                }
            }
        }
    }

    /**
     * Each part is loaded once, while it is still null: the defaults (1008) and the applied
     * config (1002). A missing or unparsable entry leaves an empty object.
     */
    public final void loadCachedConfig() {
        // Each branch swaps null for an empty object before reading, so after a failed parse the
        // field is non-null and the load is not retried.
        if (defaultConfig == null) {
            defaultConfig = new JSONObject();
            String configStr = (String) this.storage.get(1008);

            try {
                JSONObject root = new JSONObject(configStr);
                JSONObject config = root.optJSONObject("config");
                JSONObject type = root.optJSONObject("type");
                JsonUtils.restoreDates(config, type);
                if (config != null) {
                    JsonUtils.copyInto(config, this.defaultConfig);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (immediateConfig == null){
            immediateConfig = new JSONObject();
            String configStr = (String) this.storage.get(1002);

            try {
                JSONObject root = new JSONObject(configStr);
                JSONObject config = root.optJSONObject("config");
                JSONObject type = root.optJSONObject("type");
                // Restores the absolute expiry saved by onConfigResponse under this key; 0 when
                // absent.
                expirationTime = root.optLong("expirationPeriod");
                JsonUtils.restoreDates(config, type);
                if (config != null) {
                    JsonUtils.copyInto(config, this.immediateConfig);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
}
