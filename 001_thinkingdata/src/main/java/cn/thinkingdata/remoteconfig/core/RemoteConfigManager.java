/*
 * Keeps one manager per app id in a static map, with a default app id used when none is given.
 * fetchTemplate gathers the current login, distinct and user ids and drops an expired stored user
 * id. It then builds the request parameters and passes them to requestTemplate, which posts them
 * signed and acts on the returned status. Pending templates are fetched when
 * NetworkRecoveryObserver sees the network again, and loadTemplateParams reads cached values for
 * the caller.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.core.network.Request;
import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.core.preset.TDPresetModel;
import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.receiver.TDNetWorkObservable;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.ConfigResponse;
import cn.thinkingdata.remoteconfig.receiver.TDAccountObserver;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.RefreshScheduler;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.user.UserIdentity;
import cn.thinkingdata.remoteconfig.utils.JsonUtils;
import cn.thinkingdata.remoteconfig.utils.OpsTracker;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Per-app entry point that fetches remote config templates and resolves their current and default
 * values.
 */
public final class RemoteConfigManager {
    public final Context context;
    public final RemoteConfigClient configStore;
    public boolean observingNetwork = false;

    /**
     * Keyed by app id; getInstance reads it under the map's own monitor.
     */
    public static final HashMap instances;

    static {
        instances = new HashMap();
        // Runs once when the class loads, so the account observer is registered a single time for
        // all managers.
        TDAnalyticsObservable.getInstance().registerObserver(new TDAccountObserver());
    }

    public static String defaultAppId;
    /**
     * Template names waiting for the network; PendingFetchTask fetches them and then clears the
     * list.
     */
    public final ArrayList pendingTemplates;

    public RemoteConfigManager(Context context, TDRemoteConfigSettings settings) {
        // Keeps the application context, so the manager does not hold the context the caller
        // passed.
        this.context = context.getApplicationContext();
        this.configStore = new RemoteConfigClient(this.context, settings);
        this.pendingTemplates = new ArrayList();
    }


    public static RemoteConfigManager getInstance(String appId) {
        synchronized (instances) {
            // A null or empty appId falls back to defaultAppId, and an app id with no registered
            // manager yields null.
            if  (!TextUtils.isEmpty(appId)) {
                return (RemoteConfigManager) instances.get(appId);
            } else {
                // 未指定 appId 时使用 default appid
               return (RemoteConfigManager) instances.get(defaultAppId);
            }
        }
    }

    public static RemoteConfigClient getConfigStore(RemoteConfigManager manager) {
        return manager.configStore;
    }

    public static void registerNetworkObserver(RemoteConfigManager manager) {
        // The flag limits each manager to one NetworkRecoveryObserver, however often this is
        // called.
        if (!manager.observingNetwork) {
            manager.observingNetwork = true;
            TDNetWorkObservable.getInstance(manager.context).addNetWorkObserver(new NetworkRecoveryObserver(manager));
        }
    }


    public static ArrayList getPendingTemplates(RemoteConfigManager manager) {
        return manager.pendingTemplates;
    }


    public static void fetchPendingConfigs(RemoteConfigManager manager) {
        TaskExecutor.getInstance().execute(new PendingFetchTask(manager));
    }


    public final void fetchTemplate(String templateName, int retryCount, boolean checkFrequency) {

        // When remote config is stopped for this app, no request is built or sent.
        if (SystemConfigManager.getInstance().isRCCStop(this.configStore.appId)) {
            return;
        }
        String loginId = this.configStore.getLoginId();
        String distinctId = this.configStore.getDistinctId();
        RemoteConfigClient store = this.configStore;
        String userId = store.userId;
        // 读取本地 userId，已过期则清除
        String storedUserId;
        long expireTime;
        if (store.storage == null || (expireTime = (Long) store.storage.get(1007)) == -1L) {
            storedUserId = "";
        } else if (System.currentTimeMillis() / 1000L > expireTime) {
            if (store.storage != null) {
                store.storage.save(1010, "");
                store.storage.save(1007, -1L);
            }
            RemoteConfigLog.info("local userId has expired and has been cleared");
            storedUserId = "";
        } else {
            storedUserId = (String) store.storage.get(1010);
        }
        UserIdentity userIdentity = new UserIdentity(loginId, distinctId, userId, storedUserId);
        JSONObject params = RemoteConfigUtils.buildRequestParams(this.context, store.appId, store.getTemplate(templateName), userIdentity);
        this.requestTemplate(templateName, retryCount, params, checkFrequency);
    }

    public final void requestTemplate(String templateName, int retryCount, JSONObject requestParams, boolean checkFrequency) {
        TemplateConfig config = this.configStore.getTemplate(templateName);
        if (config != null) {
            // The count rises before the throttle check, so a call rejected as too frequent is
            // still counted.
            config.incrementFetchCount();
            if (checkFrequency && config.isFetchTooFrequent()) {
                return;
            }

            try {
                TEHttpClient httpClient = new TEHttpClient.Builder().readTimeout(30000).connectTimeout(30000).build();
                String  params = requestParams.toString();
                long timestamp = OpsTracker.getTimestamp();
                // The sign covers the timestamp and the exact body string posted below, and both
                // are sent in headers; a retry recomputes them with a new timestamp.
                String sign = RemoteConfigUtils.computeSign("" + timestamp, params);
                RemoteConfigLog.info(String.format("fetch config start with appId = %s，template = %s，params = %s", this.configStore.getAppId(), templateName, requestParams.toString(4)));

                Request request = (new Request.Builder()).url(this.configStore.getTemplateUrl(templateName)).addHeader("sign", sign).addHeader("Content-Type", "application/json").addHeader("Connection", "close").addHeader("device_id", TDPresetModel.getInstance(this.context).getDeviceId()).addHeader("template_code", config.getTemplateCode()).addHeader("timestamp", "" + timestamp).addHeader("appid", this.configStore.getAppId()).post(params).build();

                ConfigResponse results = RemoteConfigUtils.parseResponse(httpClient.newCall(request).execute(), this.configStore.getAppId());
                if (results.status == 0) {
                    RemoteConfigLog.info(String.format("get remote config success = %s", results.data.toString(4)));
                    // The user id in the response is handled before the template consumes its
                    // config.
                    this.configStore.handleUserIdResponse(results);
                    config.onConfigResponse(results);
                } else {
                    RemoteConfigLog.error(String.format("get remote config fail with reason %s", results.message));
                    int resultCode = results.status;
                    // Status -1 to -99: the status is reported for debugging and the template is
                    // taken off the refresh schedule.
                    if (resultCode < 0 && resultCode > -100) {
                        config.sendDebugStatus(resultCode);
                        RefreshScheduler.getInstance().removeConfig(this.configStore.getAppId(), config.settings.templateCode);
                    } else if (resultCode <= -100 && resultCode >= -200 || resultCode == -201) {
                        --retryCount;
                        if (retryCount > 0) {
                            RemoteConfigLog.info("retry fetch after 3 seconds");
                            Thread.sleep(3000L);
                            this.requestTemplate(templateName, retryCount, requestParams, checkFrequency);
                        }

                    } else if (resultCode != -202 && resultCode != -203) {
                        if (resultCode < 500 || resultCode >= 600) {
                            if (resultCode != -10001 && resultCode != -10002) {
                                RefreshScheduler.getInstance().removeConfig(this.configStore.getAppId(), config.settings.templateCode);
                            }
                        }
                    } else {
                        // Reached only for -202 and -203.
                        config.switchToNormalMode();
                    }
                }
            } catch (Exception e) {
                // Network and parse exceptions end the request without a retry.
                RemoteConfigLog.logException(e);
            }
        }
    }

    /**
     * Returns the values to apply now and the defaults; both are empty when the template is
     * unknown or loading fails.
     */
    public final Pair<JSONObject, JSONObject> loadTemplateParams(String templateName) {
        TemplateConfig config = this.configStore.getTemplate(templateName);
        if (config != null) {
            config.initStorage();
            JSONObject immediateParams = new JSONObject();
            JSONObject defaultParams = new JSONObject();
            Pair pair = new Pair(immediateParams, defaultParams);
            try {
                // Loading the cache and copying both objects happen under defaultsLock, the same
                // lock AccountChangeTask takes when it resets immediateConfig.
                synchronized (config.defaultsLock) {
                    config.loadCachedConfig();
                    boolean active;
                    // With strategy "next", cached values apply regardless of expiry; otherwise
                    // they apply only while expirationTime is nonzero and the current time in
                    // seconds has not passed it.
                    if (TextUtils.equals(config.activationStrategy, "next")) {
                        active = true;
                    } else {
                        boolean expired = System.currentTimeMillis() / 1000L > config.expirationTime;
                        if (expired) {
                            RemoteConfigLog.info("remote config is expired");
                        }
                        // Example: expirationTime 0 logs "expired" and yields false, while 2000
                        // with now at 1500 s yields true.
                        active = config.expirationTime != 0L && !expired;
                    }
                    if (active) {
                        JsonUtils.copyInto(config.immediateConfig, immediateParams);
                    }
                    // Defaults are returned whether or not the current values apply.
                    JsonUtils.copyInto(config.defaultConfig, defaultParams);
                }
            } catch (Exception e) {
            }
            return pair;
        } else {
            return new Pair(new JSONObject(), new JSONObject());
        }
    }
}
