/*
 * Keeps one remote-config instance per appId and fetches template configs from the server for
 * each. init builds or extends an instance and queues initAsync on RemoteTaskManager, which loads
 * local system config, registers timers and the network observer, and fetches once or defers the
 * fetch until the network returns. fetchWithTempCode collects user identity into post params and
 * hands them to fetchSync, which signs and sends the request, then stores the result or acts on
 * the error code. doChangeAccount resolves a client user id, then clears and refetches every
 * template of the instance once the account is found to have changed.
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
import cn.thinkingdata.core.utils.NetWorkUtils;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.adapter.NetWorkChangeObserver;
import cn.thinkingdata.remoteconfig.model.TDNetModel;
import cn.thinkingdata.remoteconfig.receiver.AccountChangeObserver;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.RemoteTaskManager;
import cn.thinkingdata.remoteconfig.task.RemoteTimerTask;
import cn.thinkingdata.remoteconfig.task.TDTask;
import cn.thinkingdata.remoteconfig.user.ClientUserIdListener;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.remoteconfig.user.UserIdentity;
import cn.thinkingdata.remoteconfig.utils.AnalyticUtil;
import cn.thinkingdata.remoteconfig.utils.JsonUtil;
import cn.thinkingdata.remoteconfig.utils.LogUtil;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtil;
import cn.thinkingdata.remoteconfig.utils.SpUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TDRemoteInstance {
    /**
     * Registry of instances keyed by appId. Every read and write goes through a synchronized block
     * on this map.
     */
    private static final Map<String, TDRemoteInstance> sInstances = new HashMap<>();
    /**
     * Holds the application context from the constructor rather than the caller's context, so an
     * instance does not keep an Activity alive.
     */
    public final Context mContext;
    final TDAppSetting mAppSetting;

    /**
     * Guards registerNetWorkObserver so that each instance adds only one network observer, however
     * many templates are initialised on it.
     */
    private boolean isRegisterNetWorkReceiver = false;

    /**
     * Template codes whose first fetch found no network; tryFetch fetches each of them once and
     * then empties the list.
     */
    private final List<String> tempNetStatusList;
    /**
     * Set to the appId of the first instance that init creates, and never replaced after that;
     * getInstance falls back to it when given an empty appId.
     */
    public static String defaultAppId;

    public TDRemoteInstance(Context cxt, TDRemoteConfigSettings settings) {
        this.mContext = cxt.getApplicationContext();
        this.mAppSetting = new TDAppSetting(mContext, settings);
        this.tempNetStatusList = new ArrayList<>();
    }

    static {
        // Runs once when the class loads, so a single account-change observer serves all
        // instances.
        TDAnalyticsObservable.getInstance().registerObserver(new AccountChangeObserver());//注册账号体系变化监听
    }

    /**
     * 获取实例
     *
     * @param appId appId，为空时返回默认实例
     * @return TDRemoteConfig实例
     */
    public static TDRemoteInstance getInstance(String appId) {
        synchronized (sInstances) {
            TDRemoteInstance instance;
            // If no instance has been created yet, defaultAppId is still null and the lookup
            // yields null.
            if (TextUtils.isEmpty(appId)) {
                instance = sInstances.get(defaultAppId);
            } else {
                instance = sInstances.get(appId);
            }
            return instance;
        }
    }

    public static void init(Context cxt, TDRemoteConfigSettings remoteConfigSettings) {
        synchronized (sInstances) {
            TDRemoteConfigSettings settingsCompat = RemoteConfigUtil.buildSettings(remoteConfigSettings);
            // A null context, or settings that buildSettings rejects, makes init do nothing at
            // all.
            if (settingsCompat != null && cxt != null) {
                TDRemoteInstance instance = sInstances.get(settingsCompat.appId);
                if (instance != null) {
                    // For an appId that is already registered, initAsync runs again only when
                    // addTemplateCode reports a template code that the instance did not have
                    // before; a repeated code is ignored.
                    if (instance.addNewTemplateCode(settingsCompat)) {
                        instance.initAsync(settingsCompat);
                    }
                } else {
                    instance = new TDRemoteInstance(cxt, settingsCompat);
                    // Only the first successful init sets the default, so later apps never take
                    // over calls made with an empty appId.
                    if(TextUtils.isEmpty(defaultAppId)){
                        defaultAppId = settingsCompat.appId;
                    }
                    sInstances.put(settingsCompat.appId, instance);
                    instance.initAsync(settingsCompat);
                }
            }
        }
    }

    private void initAsync(final TDRemoteConfigSettings configSettings) {
        // All of the setup below runs as one queued task, keeping the init path off the caller's
        // thread.
        RemoteTaskManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                mAppSetting.initAppInfoAsync(configSettings.templateCode);
                SpUtils.getInstance().init(mContext);
                // The local system config must be loaded before the isRCCStop check below, because
                // the stop flag is read from it. When the flag is set, no lifecycle hook, timer
                // config, observer or fetch is added.
                SystemConfigManager.getInstance().loadLocalConfig(configSettings.appId, configSettings.serverUrl);//加载本地系统级配置
                if (SystemConfigManager.getInstance().isRCCStop(configSettings.appId)) {
                    return;
                }

                //注册Activity生命周期
                RemoteTimerTask.getInstance().registerActivityLifeCycle(mContext);
                RemoteTimerTask.getInstance().addNewConfigs(configSettings);
                registerNetWorkObserver();

                // With a network the fetch gets 3 attempts; without one the code is saved, and the
                // network observer fetches it later with a single attempt.
                if (NetWorkUtils.isNetWorkAvailable(mContext)) {
                    fetchWithTempCode(configSettings.getFetchTask(), configSettings.templateCode,
                            3, false);
                } else {
                    tempNetStatusList.add(configSettings.templateCode);
                }

                String appId = configSettings.appId;
                String tempCode = configSettings.templateCode;
                LogUtil.i("TDRemoteConfig SDK initialize success with appId = "
                        + appId + " , templateCode = " + tempCode + " , version = 1.3.1");
            }
        });
    }

    /**
     * 实例是否实现了新tempCode的拉取配置
     *
     * @return true 是，fetch config
     */
    private boolean addNewTemplateCode(TDRemoteConfigSettings settingsCompat) {
        // Returns true only when the settings bring a template code that is new to this instance,
        // which tells init to run initAsync for it.
        return mAppSetting.addTemplateCode(settingsCompat);
    }

    /**
     * A null task is allowed, because the timer and network paths fetch without a callback.
     */
    private void notifyTaskError(TDTask task, int errCode, String error) {
        if (task == null) return;
        task.onResultError(errCode, error);
    }

    private void notifyTaskSuccess(TDTask task) {
        if (task == null) return;
        task.onResultSuccess();
    }


    private String getClientUserId() {
        return mAppSetting.getClientUserId();
    }

    /**
     * 网络变化监听
     */
    private void registerNetWorkObserver() {
        // The flag is set before the observer is added, so a second call returns at once.
        if (isRegisterNetWorkReceiver) return;
        isRegisterNetWorkReceiver = true;
        TDNetWorkObservable.getInstance(mContext).addNetWorkObserver(new NetWorkChangeObserver() {
            @Override
            public void onNetWorkChanged() {
                // The observer also fires when the network goes away, so the availability check
                // keeps fetches to the times a connection is present.
                if (NetWorkUtils.isNetWorkAvailable(mContext)) {
                    tryFetch();
                }
            }
        });
    }

    private void tryFetch() {
        RemoteTaskManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {

                // Both the iteration and the clear run inside the same queued task, so each
                // deferred code is fetched once and then dropped.
                for (String tempCode : tempNetStatusList) {
                    LogUtil.i("network is available , fetch remote config");
                    fetchWithTempCode(tempCode, 1, false);
                }

                tempNetStatusList.clear();
            }
        });
    }

    /**
     * 拉取指定模板的配置
     */
    public void fetchWithTempCode(final String tempCode, final int retryTimes, boolean isForceFetch) {
        fetchWithTempCode(null, tempCode, retryTimes, isForceFetch);
    }


    /**
     * 拉取指定模板的配置
     *
     * @param task 结果回调
     */
    public void fetchWithTempCode(final TDTask task, final String tempCode,
                                  final int retryTimes, boolean isForceFetch) {
        // When RCC is stopped the task gets error -1 and no request parameters are built.
        boolean isRCCStop = SystemConfigManager.getInstance().isRCCStop(mAppSetting.getAppId());
        if (isRCCStop) {
            notifyTaskError(task, -1, "RCC is stopped");
            return;
        }

        // The identity combines the current account id, distinct id, client user id and user id
        // from mAppSetting, so the request describes the user at the moment of the call.
        final UserIdentity userIdentity = new UserIdentity(mAppSetting.getAccountId(),
                mAppSetting.getDistinctId(), getClientUserId(), mAppSetting.getUserId());
        JSONObject postParams = RemoteConfigUtil.obtainPostParams(mContext, mAppSetting.getAppId(),
                mAppSetting.getTemplateSetting(tempCode), userIdentity);
        fetchSync(task, tempCode, retryTimes, postParams, isForceFetch);
    }

    public TDTemplateSetting getTemplateSetting(String tempCode) {
        return mAppSetting.getTemplateSetting(tempCode);
    }

    /**
     * 同步方式拉取, 请在子线程中调用
     */
    public void fetchSync(String tempCode, int retryTimes, final JSONObject postParams, boolean isForceFetch) {
        fetchSync(null, tempCode, retryTimes, postParams, isForceFetch);
    }

    /**
     * @param task        任务
     * @param tempCode    模版code
     * @param retryTimes  重试次数
     * @param postParams  post 参数
     * @param isForceFetch 是否受请求控制
     */
    public void fetchSync(TDTask task, String tempCode, int retryTimes, final JSONObject postParams, boolean isForceFetch) {
        final TDTemplateSetting templateSetting = mAppSetting.getTemplateSetting(tempCode);
        // An unknown template code or missing params produce error -1 before any request is
        // counted.
        if (templateSetting == null || postParams == null) {
            notifyTaskError(task, -1, "templateSetting or postParams is null");
            return;
        }
        // The count goes up before the control check, so a request that request control refuses is
        // still counted, and so is every retry.
        templateSetting.addRequestCount();
        // Request control is only applied when isForceFetch is true; calls with false always go on
        // to the network.
        if (isForceFetch && templateSetting.isRequestControl()) {
            notifyTaskError(task, -1, "request is controlled");
            return;
        }
        try {
            String body;
            Request request;
            TEHttpClient client = new TEHttpClient.Builder()
                    .readTimeout(30000)
                    .connectTimeout(30000)
                    .build();

            body = postParams.toString();
            final long timeStamp = AnalyticUtil.getCurrentTimeStamp();
            // The sign is a SHA-256 over the timestamp string and the body. The same timeStamp
            // value goes into the timestamp header, so the sign and the header always match.
            String sign = RemoteConfigUtil.calculateSHA256(timeStamp + "", body);

            LogUtil.i("fetch config start with appId = "
                    + mAppSetting.getAppId() + "，template = " + tempCode + "，params = " + postParams.toString(4));
            request = new Request.Builder()
                    .url(mAppSetting.getServerUrl(tempCode))
                    .addHeader("sign", sign)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Connection", "close")
                    .addHeader("device_id", TDPresetModel.getInstance(mContext).getDeviceId())
                    .addHeader("template_code", templateSetting.getTempCode())
                    .addHeader("timestamp", timeStamp + "")
                    .addHeader("appid", mAppSetting.getAppId())
                    .post(body)
                    .build();

            // execute blocks this thread for up to the 30 s connect and 30 s read timeouts set
            // above.
            TDNetModel netModel = RemoteConfigUtil.toNetModel(client.newCall(request).execute(), mAppSetting.getAppId());
            // A code of 0 stores the app-level configs first and the template's configs second,
            // and only then reports success to the task.
            if (netModel.code == 0) {
                LogUtil.i("get remote config success = " + netModel.data.toString(4));
                mAppSetting.updateAppConfigs(netModel);
                templateSetting.updateRemoteConfigs(netModel);
                notifyTaskSuccess(task);
            } else {
                LogUtil.e("get remote config fail with reason " + netModel.msg);
                // The task hears about every failed attempt, including attempts that are retried
                // below.
                notifyTaskError(task, netModel.code, netModel.msg);

                int code = netModel.code;
                // Codes -1 to -99 upload a debug event and drop this template's timer task, so it
                // is not polled again.
                if (code < 0 && code > -100) {
                    templateSetting.uploadDebugEvent(code);
                    RemoteTimerTask.getInstance().removeSystemErrorTask(mAppSetting.getAppId(), tempCode);
                } else if ((code <= -100 && code >= -200) || code == -201) {
                    // The decremented count is passed on to the next call. With retryTimes 3 the
                    // first failure leaves 2 and retries, the second leaves 1 and retries, and the
                    // third leaves 0 and stops, which gives 3 attempts; with retryTimes 1 there is
                    // no retry.
                    if (--retryTimes > 0) {
                        LogUtil.i("retry fetch after 3 seconds");
                        Thread.sleep(3000L);
                        fetchSync(task, tempCode, retryTimes, postParams, isForceFetch);
                    }
                } else if (code == -202 || code == -203) {
                    // Codes -202 and -203 switch the template to downgrade mode but keep its timer
                    // task.
                    templateSetting.downGradeMode();
                } else if ((code >= 500 && code < 600) || code == -10001 || code == -10002) {
                    //5xx、-10001、-10002：保留任务
                } else {
                    //其余错误：移除任务
                    RemoteTimerTask.getInstance().removeSystemErrorTask(mAppSetting.getAppId(), tempCode);
                }
            }
        } catch (Exception e) {
            // Any exception, including an interrupt during the 3 s retry sleep, ends the fetch
            // with error -1 and the exception's message.
            LogUtil.e("get config fail with reason ", e);
            notifyTaskError(task, -1, e.getMessage());
        }
    }

    /**
     * The template is looked up on the caller's thread, and the merge is queued; an unknown code
     * drops the params without any error.
     */
    public void setCustomParams(final JSONObject params, String tempCode) {
        final TDTemplateSetting templateSetting = mAppSetting.getTemplateSetting(tempCode);
        if (templateSetting == null) return;
        RemoteTaskManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                templateSetting.mergeCustomParams(params);
            }
        });
    }

    /**
     * Like setCustomParams, the lookup happens now and the key is removed later on the task queue.
     */
    public void removeCustomFetchParams(final String key, String tempCode) {
        final TDTemplateSetting templateSetting = mAppSetting.getTemplateSetting(tempCode);
        if (templateSetting == null) return;
        RemoteTaskManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                templateSetting.removeCustomParams(key);
            }
        });
    }

    /**
     * Unlike the two methods above, the template lookup happens inside the queued task, so it sees
     * the templates present at the time the task runs.
     */
    public void setCustomBucketId(final Map<String, String> finalBucketIdMap, final String tempCode) {
        RemoteTaskManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                TDTemplateSetting templateSetting = mAppSetting.getTemplateSetting(tempCode);
                if (templateSetting == null) return;
                templateSetting.mergeCustomBucketId(finalBucketIdMap);
            }
        });
    }

    /**
     * Merges on the caller's thread without queueing, unlike the file-based overload below.
     */
    public void applyDefaultParams(final JSONObject defaultParams, String tempCode) {
        TDTemplateSetting templateSetting = mAppSetting.getTemplateSetting(tempCode);
        if (templateSetting == null) return;
        templateSetting.mergeDefaultParams(defaultParams);
    }

    public void addConfigFetchListener(final TDRemoteConfig.OnConfigFetchListener onConfigFetchListener, String tempCode) {
        TDTemplateSetting templateSetting = mAppSetting.getTemplateSetting(tempCode);
        if (templateSetting == null) return;
        templateSetting.addConfigFetchListener(onConfigFetchListener);
    }

    /**
     * A path containing "/" is read from the file system, while any other string is treated as the
     * name of an asset. Malformed JSON is printed and nothing is merged.
     */
    public void applyDefaultParams(final String filePath, String tempCode) {
        if (filePath == null) return;
        final TDTemplateSetting templateSetting = mAppSetting.getTemplateSetting(tempCode);
        if (templateSetting == null) return;
        RemoteTaskManager.getInstance().addTask(new Runnable() {
            @Override
            public void run() {
                try {
                    if (filePath.contains("/")) {
                        templateSetting.mergeDefaultParams(new JSONObject(JsonUtil.getJsonFromPath(filePath)));
                    } else {
                        templateSetting.mergeDefaultParams(new JSONObject(JsonUtil.getJsonFromAssets(filePath, mContext)));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void clearDefaultParams(String tempCode) {
        TDTemplateSetting templateSetting = mAppSetting.getTemplateSetting(tempCode);
        if (templateSetting == null) return;
        templateSetting.clearDefaultParams();
    }

    /**
     * An unknown template yields a pair of two new empty JSONObjects instead of null.
     */
    public Pair<JSONObject, JSONObject> getAll(String tempCode) {
        TDTemplateSetting templateSetting = mAppSetting.getTemplateSetting(tempCode);
        if (templateSetting != null) {
            return templateSetting.getAll();
        }
        return new Pair<>(new JSONObject(), new JSONObject());
    }


    /**
     * Stops at once when RCC is stopped. Otherwise all the work waits for the client user id
     * callback and then runs as a queued task.
     */
    public void doChangeAccount(final String accountId, final String distinctId) {
        boolean isRCCStop = SystemConfigManager.getInstance().isRCCStop(mAppSetting.getAppId());
        if (isRCCStop) return;
        ClientUserManager.getInstance(mContext).getClientUserId(mAppSetting.getAppId(), accountId,
                distinctId, new ClientUserIdListener() {
                    @Override
                    public void onClientUserIdSuccess(final String clientUserId) {

                        RemoteTaskManager.getInstance().addTask(new Runnable() {
                            @Override
                            public void run() {

                                // An app whose info has not finished initialising skips the
                                // account change entirely.
                                if (!mAppSetting.hasInitApp()) return;
                                LogUtil.i("do change account with appId = " + mAppSetting.getAppId()
                                        + " , accountId = " + accountId + " , distinctId = " + distinctId);
                                //1.clear user id
                                mAppSetting.clearUserId();

                                // Read before isChangeAccount is called, and isChangeAccount
                                // receives the new account id and client user id.
                                boolean isFirstChangeAccount = mAppSetting.isFirstChangeAccount();
                                //2.change account
                                boolean isChangeAccountByRCC = mAppSetting.isChangeAccount(accountId, clientUserId);
                                // All templates are cleared and refetched only when
                                // isChangeAccount returns true; otherwise nothing more happens.
                                if (isChangeAccountByRCC) {
                                    LogUtil.i("change account success");
                                    //3.remove delayed template messages, once, so a delay that request
                                    // control sets in the loop below stays
                                    RemoteTimerTask.getInstance().removeDelayTemplateMessage();
                                    for (String tempCode : mAppSetting.getTemplateConfigSettings().keySet()) {
                                        TDTemplateSetting templateSetting = mAppSetting.getTemplateSetting(tempCode);
                                        if (templateSetting == null) continue;

                                        //4.clear old config
                                        if (!isFirstChangeAccount) {
                                            // On the first account change the configs already
                                            // fetched are kept; on later changes they are cleared.
                                            templateSetting.clearOldConfig();
                                        }

                                        //5.notify on change account
                                        TDRemoteConfigObservable.getInstance().notifyOnChangeAccount(mAppSetting.getAppId(),
                                                tempCode, clientUserId);

                                        // Under request control this template is refetched 60 s later
                                        // instead; the templates after it are still refetched now.
                                        if (templateSetting.isRequestControl()) {
                                            continue;
                                        }

                                        //6.重新拉取配置
                                        UserIdentity userIdentity = new UserIdentity(accountId, distinctId,
                                                clientUserId, mAppSetting.getUserId());
                                        JSONObject postParams = RemoteConfigUtil.obtainPostParams(mContext, mAppSetting.getAppId(),
                                                mAppSetting.getTemplateSetting(tempCode), userIdentity);
                                        // Each template that is not under request control gets one
                                        // attempt with isForceFetch true. Because controlled
                                        // templates were skipped above, fetchSync's own control
                                        // check does not block these calls.
                                        fetchSync(tempCode, 1, postParams, true);
                                    }
                                }
                            }
                        });
                    }
                });
    }
}
