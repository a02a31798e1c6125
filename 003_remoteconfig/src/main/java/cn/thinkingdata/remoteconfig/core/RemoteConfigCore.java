package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.core.network.Request;
import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.core.preset.TDPresetModel;
import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.utils.LogUtil;
import cn.thinkingdata.core.utils.MessageDigestUtils;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.FetchResponse;
import cn.thinkingdata.remoteconfig.receiver.ClientUserIdObserver;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.ConfigKey;
import cn.thinkingdata.remoteconfig.task.RemoteConfigScheduler;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.user.UserIdentity;
import cn.thinkingdata.remoteconfig.utils.AnalyticsBridge;
import cn.thinkingdata.remoteconfig.utils.JsonUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;
import cn.thinkingdata.remoteconfig.utils.TdLogger;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Remote configuration core container: instances are kept per appId, pull remote configurations
 * and read the cached ones.
 */
public final class RemoteConfigCore {
    /** Instances keyed by appId */
    public static final HashMap<String, RemoteConfigCore> instances = new HashMap<>();
    /** Default instance ID, used by getInstance for an empty appId */
    public static String defaultAppId;

    static {
        // Runs once on class load, so user ID changes are observed before any instance exists.
        TDAnalyticsObservable.getInstance().registerObserver(new ClientUserIdObserver());
    }

    /** Whether the network observer has been registered */
    public boolean initialized = false;
    /** Application context */
    public final Context context;
    /** Instance data (appId, templates, storage) */
    public final RemoteConfigInstance configInstance;
    /** Templates waiting for the network to become available */
    public final ArrayList<String> pendingTemplates;

    /**
     * Construct remote configuration core container
     *
     * @param context  Android Context interface (actually stores application context)
     * @param settings Remote configuration SDK configuration
     */
    public RemoteConfigCore(Context context, TDRemoteConfigSettings settings) {
        // Stores the application context to avoid holding an Activity.
        this.context = context.getApplicationContext();
        this.configInstance = new RemoteConfigInstance(this.context, settings);
        this.pendingTemplates = new ArrayList<>();
    }

    /**
     * Find remote configuration core instance by appId
     *
     * @param appId Present application ID, null/empty value fall back to default instance
     * @return Corresponding remote configuration core container, not found return null
     */
    public static RemoteConfigCore getInstance(String appId) {
        synchronized (instances) {
            if (!TextUtils.isEmpty(appId)) {
                // Looked up under the lock because instances is a plain HashMap.
                return instances.get(appId);
            } else {
                return instances.get(defaultAppId);
            }
        }
    }

    /**
     * Build the request parameters for the template and pull its configuration.
     *
     * @param templateCode 模板编码
     * @param retryTimes   重试次数
     * @param checkFrequency 为 true 时先检查拉取频率，超出限制则不拉取
     */
    public final void fetchConfig(String templateCode, int retryTimes, boolean checkFrequency) {
        if (SystemConfigManager.getInstance().isRCCStop(configInstance.appId)) {
            return;
        }
        String loginId = configInstance.getLoginId();
        String distinctId = configInstance.getDistinctId();
        // Note the client user id (userId) is passed as the third identity argument here.
        String clientUserId = configInstance.userId;
        String localUserId = "";
        // Get user ID (1010) unless its expiry time (1007, in seconds) has passed
        if (configInstance.storage != null) {
            long expiration = (long) configInstance.storage.get(1007);
            // -1 marks no preloaded user; otherwise the value is a seconds timestamp.
            if (expiration != -1) {
                // Has expired
                if (System.currentTimeMillis() / 1000 > expiration) {
                    // clear localUserId
                    if (configInstance.storage != null) {
                        configInstance.storage.save(1010, "");
                        configInstance.storage.save(1007, -1L);
                    }
                    TdLogger.info("local userId has expired and has been cleared");
                } else {
                    localUserId = (String) configInstance.storage.get(1010);
                }
            }
        }

        UserIdentity userIdentity = new UserIdentity(loginId, distinctId, clientUserId, localUserId);
        JSONObject params = RemoteConfigUtils.buildRequestParams(context, configInstance.appId, configInstance.getTemplate(templateCode), userIdentity);
        requestConfig(templateCode, retryTimes, params, checkFrequency);
    }

    /**
     * Pull configuration with a signed POST request (30s timeouts).
     * Errors are logged and not thrown.
     * - code == 0: the result is handed to the instance and the template
     * - code in (-100, 0): reported to the template, template removed from the scheduler
     * - code in [-200, -100] or -201: retried after 3 seconds while retries remain
     * - code -202 / -203: the template switches to normal mode
     * - code in [500, 600), -10001, -10002: ignored
     * - other codes: template removed from the scheduler
     */
    public final void requestConfig(String templateCode, int retryTimes, JSONObject params, boolean checkFrequency) {
        RemoteConfigController config = configInstance.getTemplate(templateCode);
        if (config != null) {
            if (config.settings.mode != TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
                // Debug mode does not count toward the per-minute limit; the count rises before
                // the check below.
                config.fetchCountPerMinute += 1;
            }
            if (checkFrequency && config.checkFetchFrequency()) {
                return;
            }
            try {
                TEHttpClient httpClient = new TEHttpClient.Builder().readTimeout(30000).connectTimeout(30000).build();
                String signData = params.toString();
                long timestamp = AnalyticsBridge.getCurrentTime();
                // Signature is SHA-256 of timestamp, body and a fixed suffix, concatenated as
                // strings; the body sent must be exactly signData.
                String sign = MessageDigestUtils.calculateSHA256(timestamp + "" + signData + "thinkingdata-remote-config");
                TdLogger.info("fetch config start with appId = " + configInstance.appId + "\uff0ctemplate = " + templateCode + "\uff0cparams = " + params.toString(4));
                RemoteConfigController urlConfig = configInstance.getTemplate(templateCode);
                // A missing template at this point yields an empty URL, and the call fails into
                // the catch.
                String url = urlConfig != null ? urlConfig.baseUrl : "";
                Request.Builder requestBuilder = new Request.Builder()
                        .url(url)
                        .addHeader("sign", sign)
                        .addHeader("Content-Type", "application/json")
                        .addHeader("Connection", "close")
                        .addHeader("device_id", TDPresetModel.getInstance(context).getDeviceId())
                        .addHeader("template_code", TextUtils.equals(config.settings.templateCode, "default") ? "" : config.settings.templateCode)
                        .addHeader("timestamp", timestamp + "")
                        .addHeader("appid", configInstance.appId)
                        .post(signData);

                FetchResponse response = RemoteConfigUtils.parseResponse(httpClient.newCall(requestBuilder.build()).execute(), configInstance.appId);

                if (response.code == 0) {
                    TdLogger.info("get remote config success = " + response.data.toString(4));
                    // User data is updated before the template handles the result.
                    configInstance.updateLocalUser(response);
                    config.handleFetchResult(response);
                } else {
                    TdLogger.error("get remote config fail with reason " + response.message);

                    int errorCode = response.code;
                    // Range is exclusive: -100 itself falls into the retry branch.
                    if (errorCode < 0 && errorCode > -100) {
                        config.reportPullFailure(errorCode);
                        RemoteConfigScheduler.getInstance().removeConfig(new ConfigKey(configInstance.appId, config.settings.templateCode));
                        return;
                    }
                    if (errorCode <= -100 && errorCode >= -200 || errorCode == -201) {
                        // Retry after 3 seconds while retries remain
                        int currentNum = retryTimes - 1;
                        // Example: retryTimes 3 gives up to 3 requests total, sleeping 3 s between
                        // them on this thread.
                        if (currentNum > 0) {
                            TdLogger.info("retry fetch after 3 seconds");
                            Thread.sleep(3000);
                            requestConfig(templateCode, currentNum, params, checkFrequency);
                        }
                        return;
                    } else if (errorCode == -202 || errorCode == -203) {
                        config.switchToNormalMode();
                        return;
                    } else if (errorCode >= 500 && errorCode < 600 || errorCode == -10001 || errorCode == -10002) {
                        // Keep the template scheduled for these errors
                        return;
                    }
                    // Any other failure code stops scheduled pulls for this template.
                    RemoteConfigScheduler.getInstance().removeConfig(new ConfigKey(configInstance.appId, config.settings.templateCode));
                }
            } catch (Exception e) {
                if (TdLogger.enabled) {
                    LogUtil.e("TDRemoteConfigSDK", "[ThinkingData] Error: get config fail with reason ", e);
                }
            }
        }
    }

    /**
     * Clear default parameters
     */
    public final void clearDefaultParams() {
        // Uses the template looked up by the empty code.
        RemoteConfigController config = configInstance.getTemplate("");
        if (config != null) {
            config.ensureStorage();
            try {
                synchronized (config.resultLock) {
                    config.loadCachedConfig();
                    // Memory and the stored copy (1008) are updated under the same lock so readers
                    // never see them disagree.
                    config.defaultConfig = new JSONObject();
                    TdLogger.info("clear default params success");
                    config.storage.save(1008, "{}");
                }
                // Persisted outside the lock.
                TaskExecutor.getInstance().execute(new ConfigFileTimestampSaver(config.instance));
            } catch (Exception e) {
            }
        }
    }

    /**
     * Get locally cached config data of a template.
     * The applied configuration is copied when the activation strategy is "next",
     * or when an expiration time is set and has not passed.
     *
     * @param templateCode The template code
     * @return Pair.first is a copy of the applied configuration, Pair.second a copy of the default configuration;
     * both are empty when the template is not found
     */
    public final Pair<JSONObject, JSONObject> getCachedConfig(String templateCode) {
        RemoteConfigController config = configInstance.getTemplate(templateCode);
        if (config != null) {
            config.ensureStorage();
            JSONObject appliedConfig = new JSONObject();
            JSONObject defaultConfig = new JSONObject();
            Pair<JSONObject, JSONObject> configPair = new Pair<>(appliedConfig, defaultConfig);
            try {
                synchronized (config.resultLock) {
                    config.loadCachedConfig();

                    boolean isValid;
                    if (TextUtils.equals(config.activationStrategy, "next")) {
                        isValid = true;
                    } else {
                        // Expiration is in seconds.
                        boolean isExpired = System.currentTimeMillis() / 1000 > config.expirationTime;
                        if (isExpired) {
                            TdLogger.info("remote config is expired");
                        }
                        // Zero means no expiry was set, which counts as invalid outside the "next"
                        // strategy.
                        isValid = config.expirationTime != 0 && !isExpired;
                    }
                    if (isValid) {
                        // Merged into fresh objects so callers cannot mutate the cached config.
                        JsonUtils.mergeJson(config.appliedConfig, appliedConfig);
                    }
                    JsonUtils.mergeJson(config.defaultConfig, defaultConfig);
                }
                return configPair;
            } catch (Exception e) {
                // On error the pair may hold partly merged data.
                return configPair;
            }
        }
        return new Pair<>(new JSONObject(), new JSONObject());
    }

}
