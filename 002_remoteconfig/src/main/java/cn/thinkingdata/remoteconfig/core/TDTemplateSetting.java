/*
 * Keeps the remote-config state of one app template: the fetch endpoint, custom request params and
 * bucket ids, default params and the currently applied server config, each persisted through a
 * lazily created storage plugin under numeric slots. initTemplateInfoAsync runs first; it builds
 * the URL, creates the plugin and loads stored values. Later reads reload defaultParams and
 * applyConfigs from storage only while they are null. updateRemoteConfigs persists each server
 * response and, for the "immediately" strategy, swaps it into applyConfigs and notifies listeners
 * on the main thread. getAll hands back the applied values only while they are unexpired, plus the
 * defaults.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.TDNetModel;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.sp.RemoteConfigStoragePlugin;
import cn.thinkingdata.remoteconfig.task.RemoteTimerTask;
import cn.thinkingdata.remoteconfig.task.TimerTaskInfo;
import cn.thinkingdata.remoteconfig.utils.AnalyticUtil;
import cn.thinkingdata.remoteconfig.utils.JsonUtil;
import cn.thinkingdata.remoteconfig.utils.LogUtil;
import cn.thinkingdata.remoteconfig.utils.TDRemoteConfigConstants;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TDTemplateSetting {

    // 拉取参数 Map
    private final Map<String, String> customParams = new HashMap<>();
    // 自定义 bucketId
    private Map<String, String> customBucketId;
    /**
     * Bound to the main looper, so fetch listeners are always called on the UI thread.
     */
    public final Handler mHandler;
    /**
     * Minute index (epoch millis / 1000 / 60) of the last counted fetch; together with
     * requestControlCount it drives per-minute throttling, and neither changes in debug mode.
     */
    private long lastFetchMinute;
    // 接口控频，3次
    private int requestControlCount = 0;

    // 上次拉取时间，超过6小时需要重新拉取
    public long lastFetchStamp = 0;
    /**
     * Static, so it is shared by every instance: at most one debug failure event is sent per
     * process, whatever the template.
     */
    private static boolean hasSendDebugEvent = false;
    /**
     * Volatile so the double-checked creation in checkTemplateStoragePluginSafe publishes a fully
     * built plugin to other threads.
     */
    private volatile RemoteConfigStoragePlugin mStoragePlugin;
    private final Object mStoragePluginObj = new Object();

    // 监听远程配置中心的回调
    private final List<TDRemoteConfig.OnConfigFetchListener> mFetchListener;
    private final TDRemoteConfigSettings mConfigSettings;
    private final Context mContext;
    private final TDAppSetting mAppSetting;
    /**
     * Stays null if the configured URL never parsed.
     */
    private String serverUrl;

    //defaultParams的锁与applyConfigs一致
    private JSONObject defaultParams;

    //applyConfigs的读写操作需要加锁
    private final Object applyConfigsObj = new JSONObject();
    /**
     * Null means not yet loaded from storage; loadDefaultAndApplyParams fills it, and afterwards
     * storage is not reread.
     */
    private JSONObject applyConfigs;
    /**
     * Absolute expiry in epoch seconds; 0 means never set and counts as expired in isExpired.
     */
    public long expiration_time;
    /**
     * "immediately" applies a fetched config at once; "next" keeps the applied values valid
     * regardless of expiry.
     */
    public String activationStrategy;
    public String mConfigMd5;

    public TDTemplateSetting(Context context, TDRemoteConfigSettings configSettings, TDAppSetting appSetting) {
        mHandler = new Handler(Looper.getMainLooper());
        mContext = context;
        mConfigSettings = configSettings;
        mAppSetting = appSetting;
        mFetchListener = new ArrayList<>();
    }

    public String getTempCode() {
        // The template code "default" is reported as an empty string; any other code is returned
        // as is.
        return TextUtils.equals(mConfigSettings.templateCode, "default") ? "" : mConfigSettings.templateCode;
    }

    public boolean isDebug() {
        return mConfigSettings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
    }

    /**
     * 初始化模版相关信息
     */
    public void initTemplateInfoAsync() {
        // 初始化服务器地址
        parseServerUrl();
        // 1. 合并静态/动态传入的自定义请求参数
        mergeCustomParams(mConfigSettings.getCustomFetchParams());
        // 2. 安全检查并初始化存储插件
        checkTemplateStoragePluginSafe();
        // 3. 从存储中读取自定义 bucketId（如果有）
        loadCustomBucketIdFromStorage();
        // 4. 合并静态/动态传入的自定义 bucketId
        mergeCustomBucketId(mConfigSettings.getCustomBucketId());
        // 5. 读取上次远程配置拉取时间
        lastFetchStamp = (long) mStoragePlugin.get(1001);
        // 6. 从存储插件加载配置数据
        synchronized (applyConfigsObj) {
            // Loading writes defaultParams, applyConfigs and expiration_time, which getAll and
            // updateRemoteConfigs share, so it runs under the same lock.
            loadDefaultAndApplyParams();
        }
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void parseServerUrl() {
        try {
            URL url = new URL(mConfigSettings.serverUrl);
            serverUrl = url.getProtocol() + "://" + url.getHost() +
                    (url.getPort() > 0 ? (":" + url.getPort()) : "");
            if (mConfigSettings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
                serverUrl += "/v1/remote-config/debug";
            } else {
                serverUrl += "/v1/remote-config/get";
            }
        } catch (MalformedURLException e) {
            // On a malformed URL serverUrl keeps its previous value, which is null on first use.
            e.printStackTrace();
        }
    }

    public void mergeCustomParams(JSONObject customParams) {
        if (customParams != null) {
            try {
                JsonUtil.mergeJsonToMap(customParams, this.customParams);
                LogUtil.infoFormat("custom fetch params result is %s", this.customParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void removeCustomParams(String key) {
        if (key == null) {
            return;
        }
        customParams.remove(key);
    }

    public Map<String, String> getCustomParams() {
        // Returns the internal map itself, so changes by the caller affect later requests.
        return customParams;
    }

    /**
     * 合并自定义 bucketId 并触发本地持久化
     * <p>
     * 新的 bucketId 会与已有的 bucketId 合并，若 key 相同则覆盖。
     * 合并后会立即持久化到本地存储。
     * </p>
     *
     * @param bucketId 自定义 bucketId map
     */
    public void mergeCustomBucketId(Map<String, String> bucketId) {
        if (bucketId == null || bucketId.isEmpty()) {
            return;
        }

        if (customBucketId == null) {
            customBucketId = new HashMap<>();
        }
        // Duplicate keys take the new value; e.g. existing {a=1} merged with {a=2,b=3} gives
        // {a=2,b=3}.
        customBucketId.putAll(bucketId);

        // 持久化到本地存储
        saveCustomBucketIdToStorage();

        LogUtil.infoFormat("custom bucket id result is %s", customBucketId);
    }

    public Map<String, String> getCustomBucketId() {
        // Null until some bucket id has been loaded or merged.
        return customBucketId;
    }

    /**
     * 添加远程配置监听
     *
     * @param onConfigUpdateListener 远程配置的监听
     */
    public void addConfigFetchListener(TDRemoteConfig.OnConfigFetchListener onConfigUpdateListener) {
        if (onConfigUpdateListener != null) {
            // Guarded by the list itself, the same lock the notification loop holds, so an add
            // during notification waits until it ends.
            synchronized (mFetchListener) {
                mFetchListener.add(onConfigUpdateListener);
            }
        }
    }

    /**
     * 设置默认参数
     */
    public void mergeDefaultParams(JSONObject defaultParams) {
        checkTemplateStoragePluginSafe();
        try {
            synchronized (applyConfigsObj) {
                // Loads first so that values already stored are merged with, not replaced by, the
                // new defaults.
                loadDefaultAndApplyParams();
                //把config合并到双级中，然后再把合并的结果拼接成原来的格式
                JsonUtil.mergeJSONObject(defaultParams, this.defaultParams);
                String finalResult = this.defaultParams.toString(4);
                LogUtil.infoFormat("set default params success , final result is %s", finalResult);

                // The merged defaults are converted back into the stored layout with "config" and
                // "type" objects that loadDefaultAndApplyParams parses.
                JSONObject saveString = JsonUtil.parseConfigToJson(this.defaultParams);
                mStoragePlugin.save(1008,
                        saveString.toString());
            }
            mAppSetting.updateLastModifyFile();
        } catch (Exception e) {
        }
    }

    /**
     * 清除默认缓存
     */
    public void clearDefaultParams() {
        checkTemplateStoragePluginSafe();
        try {
            synchronized (applyConfigsObj) {
                // Loading still runs so applyConfigs is initialised; defaults become empty in
                // memory and "{}" in storage.
                loadDefaultAndApplyParams();
                defaultParams = new JSONObject();
                LogUtil.i("clear default params success");
                mStoragePlugin.save(1008, "{}");
            }
            mAppSetting.updateLastModifyFile();
        } catch (Exception e) {
        }
    }

    /**
     * 从服务器获取配置，并持久化参数，同时通知监听者
     */
    public void updateRemoteConfigs(TDNetModel netModel) {
        // A response without data changes nothing, not even the throttling counters.
        if (netModel.data == null) {
            return;
        }
        // 更新最后一次拉取时间
        updateLastFetchTime();
        // The server timestamp is what isFetchExpired measures against, both in memory and in slot
        // 1001.
        lastFetchStamp = netModel.timeStamp;
        if (mStoragePlugin != null) {
            mStoragePlugin.save(1001, netModel.timeStamp);
            JSONObject config = netModel.data.optJSONObject("config");
            JSONObject configType = netModel.data.optJSONObject("type");
            long age = 0;
            JSONObject templateInfo = netModel.data.optJSONObject("templateInfo");
            if (templateInfo != null) {
                activationStrategy = templateInfo.optString("activationStrategy");
                age = templateInfo.optLong("expirationPeriod");
            }
            if (age <= 0) {
                // 默认有效期 12 小时（秒）
                age = TDRemoteConfigConstants.CONFIG_EXPIRED_TIME;
            }
            // Expiry is absolute: at 1000 s now with expirationPeriod 3600 it becomes 4600; a
            // missing or non-positive period falls back to the constant.
            expiration_time = System.currentTimeMillis() / 1000 + age;
            JSONObject dataToSave = new JSONObject();
            try {
                dataToSave.put("config", config);
                dataToSave.put("type", configType);
                dataToSave.put("expirationPeriod", expiration_time);
                // The stored "expirationPeriod" holds the absolute expiry, which
                // loadDefaultAndApplyParams reads back straight into expiration_time.
                mStoragePlugin.save(1002, dataToSave.toString());
                mAppSetting.updateLastModifyFile();
            } catch (Exception e) {
            }

            //debug回传 md5没变就不上传
            if (isDebug() && TextUtils.equals(mConfigSettings.templateCode, "default")) {
                String md5 = templateInfo != null ? templateInfo.optString("md5") : "";
                if (!TextUtils.equals(mConfigMd5, md5)) {
                    AnalyticUtil.trackClientDebugEvent(mConfigSettings.appId, config);
                    mConfigMd5 = md5;
                }
            }

            // For any other strategy the response is only persisted; applyConfigs keeps its value,
            // since it is reloaded from storage only while null.
            if (TextUtils.equals(activationStrategy, "immediately")) {
                JsonUtil.parseJsonConfig(config, configType);
                synchronized (applyConfigsObj) {
                    // A fresh object replaces the old one, so keys missing from the new config
                    // disappear rather than lingering.
                    applyConfigs = new JSONObject();
                    if (config != null) {
                        try {
                            JsonUtil.mergeJSONObject(config, applyConfigs);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }

                TDRemoteConfigObservable.getInstance().notifyOnConfigApplySuccess(mConfigSettings.appId,
                        mConfigSettings.templateCode, getClientUserId());
                // If the config has no "#strategy_status_map", put with a null value leaves sm
                // empty rather than failing.
                final JSONObject sm = new JSONObject();
                if (config != null) {
                    try {
                        sm.put("strategy_status_map", config.optJSONObject("#strategy_status_map"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The loop holds the list lock so a concurrent addConfigFetchListener
                        // cannot modify the list mid-iteration.
                        synchronized (mFetchListener) {
                            for (TDRemoteConfig.OnConfigFetchListener listener : mFetchListener) {
                                listener.onFetchSuccess(sm);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * 获取客户 ID
     *
     * @return clientUserId
     */
    public String getClientUserId() {
        return mAppSetting.getClientUserId();
    }

    /**
     * 获取最终配置：根据规则返回当前生效的参数
     *
     * @return 一对 JSONObject: first=applyConfigs, second=defaultParams
     */

    public Pair<JSONObject, JSONObject> getAll() {
        // The plugin must exist because loading may read from it.
        checkTemplateStoragePluginSafe();
        //当前生效的参数
        JSONObject applyParams = new JSONObject();
        JSONObject defaultParamsCopy = new JSONObject();
        Pair<JSONObject, JSONObject> result = new Pair<>(applyParams, defaultParamsCopy);
        try {
            synchronized (applyConfigsObj) {
                loadDefaultAndApplyParams();
                //当前生效的参数未过期时才放入applyParams，默认参数总是返回
                if (isStrategyNoExpired()) {
                    JsonUtil.mergeJSONObject(applyConfigs, applyParams);
                }
                JsonUtil.mergeJSONObject(defaultParams, defaultParamsCopy);
                // Both halves are new JSONObject instances filled by merge, not the internal
                // fields.
                return result;
            }
        } catch (Exception e) {
            // On failure whatever was merged so far is returned, possibly two empty objects.
            return result;
        }
    }

    /**
     * @return true 表示记录过期
     */
    public boolean isExpired() {
        boolean expired = System.currentTimeMillis() / 1000 > expiration_time;
        if (expired) {
            LogUtil.i("remote config is expired");
        }
        // True when expiration_time is 0 or now is past it; e.g. expiry 4600: now 4600 gives
        // false, now 4601 gives true.
        return !(expiration_time != 0 && !expired);
    }

    /**
     * @return true 表示6个小时内 未拉取最新的远程配置
     */
    public boolean isFetchExpired() {
        // Difference in milliseconds: 21,600,000 ms is six hours, and with lastFetchStamp 0 the
        // result is always true.
        return AnalyticUtil.getCurrentTimeStamp() - lastFetchStamp > 21600000L;
    }

    /**
     * 清除老版本的配置
     */
    public void clearOldConfig() {
        synchronized (applyConfigsObj) {
            // The in-memory values are cleared even when no plugin exists yet.
            applyConfigs = new JSONObject();
        }
        if (mStoragePlugin == null) {
            return;
        }
        mStoragePlugin.save(1002, "{}");
        mAppSetting.updateLastModifyFile();
    }

    public void addRequestCount() {
        if (isDebug()) {
            return;
        }
        requestControlCount++;
    }

    public boolean isRequestControl() {
        if (isDebug()) {
            return false;
        }
        long fetchTimeForMinute = System.currentTimeMillis() / 1000 / 60;
        if (fetchTimeForMinute == lastFetchMinute) {
            // Throttled once more than three requests fall in the same minute; e.g. a count of 4
            // within lastFetchMinute blocks and schedules a retry task.
            boolean control = requestControlCount > 3;
            if (control) {
                LogUtil.i("fetch config too frequently , try again 60s later");
                RemoteTimerTask.getInstance().sendFetchControlDelayTask(new TimerTaskInfo(mConfigSettings.appId, mConfigSettings.templateCode));
            }
            return control;
        } else {
            // A different minute is never throttled here; the counter itself is reset in
            // updateLastFetchTime when a response arrives.
            return false;
        }
    }

    public void downGradeMode() {
        if (mConfigSettings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            // Changes the shared settings object, so isDebug turns false and the URL is rebuilt
            // for the normal endpoint before the timer task is switched.
            mConfigSettings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
            parseServerUrl();
            RemoteTimerTask.getInstance().debugTaskToNormal(new TimerTaskInfo(mConfigSettings.appId, mConfigSettings.templateCode));
        }
    }

    public void uploadDebugEvent(int failCode) {
        if (isDebug() && !hasSendDebugEvent) {
            // The static flag is set before sending, so later calls from any instance skip the
            // event.
            hasSendDebugEvent = true;
            AnalyticUtil.trackDebugFailEvent(mConfigSettings.appId, failCode);
        }
    }

    /**
     * 当 mStoragePlugin 为空时，初始化更新
     */
    private void checkTemplateStoragePluginSafe() {
        // Double-checked locking: the unlocked check avoids the lock once the plugin exists; the
        // locked check stops two threads creating two plugins.
        if (mStoragePlugin == null) {
            synchronized (mStoragePluginObj) {
                if (mStoragePlugin == null) {
                    mStoragePlugin = new RemoteConfigStoragePlugin(mContext, mConfigSettings.appId, mConfigSettings.templateCode);
                }
            }
        }
    }

    /**
     * 从存储中加载自定义 bucketId
     * <p>
     * 存储 key: 1011
     * 存储格式: JSON 字符串 {"key1":"value1","key2":"value2"}
     * </p>
     */
    private void loadCustomBucketIdFromStorage() {
        try {
            String json = (String) mStoragePlugin.get(1011);
            // Empty or "{}" content leaves any bucket ids already in memory untouched.
            if (json == null || json.isEmpty() || json.equals("{}")) {
                return;
            }
            JSONObject jsonObject = new JSONObject(json);
            if (customBucketId == null) {
                customBucketId = new HashMap<>();
            }
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns non-string values into their string form, so every entry ends up
                // as text.
                customBucketId.put(key, jsonObject.optString(key));
            }
            LogUtil.infoFormat("load custom bucket id from storage: %s", customBucketId);
        } catch (Exception e) {
            LogUtil.e("load custom bucket id failed: " + e.getMessage());
        }
    }

    /**
     * 持久化自定义 bucketId 到本地存储
     * <p>
     * 存储 key: 1011
     * 存储格式: JSON 字符串 {"key1":"value1","key2":"value2"}
     * </p>
     */
    private void saveCustomBucketIdToStorage() {
        // An empty map writes nothing, so the stored value is left as it was.
        if (customBucketId == null || customBucketId.isEmpty()) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(customBucketId);
            mStoragePlugin.save(1011, jsonObject.toString());
            LogUtil.infoFormat("save custom bucket id to storage: %s", customBucketId);
        } catch (Exception e) {
            LogUtil.e("save custom bucket id failed: " + e.getMessage());
        }
    }

    private void loadDefaultAndApplyParams() {
        // Runs only once per field while null, so later storage changes by other code are not
        // picked up here.
        if (defaultParams == null) {
            defaultParams = new JSONObject();
            //刚开始第一次启动（或者是存储读写异常）的时候，defaultParams为null，applyParams为null
            String json = (String) mStoragePlugin.get(1008);
            try {
                // Any read or parse failure is swallowed and leaves defaultParams as the empty
                // object created above.
                JSONObject originDefaultParams = new JSONObject(json);
                JSONObject config = originDefaultParams.optJSONObject("config");
                JSONObject type = originDefaultParams.optJSONObject("type");
                JsonUtil.parseJsonConfig(config, type);
                if (config != null) {
                    JsonUtil.mergeJSONObject(config, defaultParams);
                }
            } catch (Exception e) {
            }
        }

        //如果applyParams为null，那么也需要把config的配置解析出来
        if (applyConfigs == null) {
            // Set before reading so a failed parse still leaves an empty, non-null object and no
            // retry happens on the next call.
            applyConfigs = new JSONObject();
            String json = (String) mStoragePlugin.get(1002);
            try {
                JSONObject applyParams = new JSONObject(json);
                JSONObject config = applyParams.optJSONObject("config");
                JSONObject type = applyParams.optJSONObject("type");
                expiration_time = applyParams.optLong("expirationPeriod");
                JsonUtil.parseJsonConfig(config, type);
                if (config != null) {
                    JsonUtil.mergeJSONObject(config, applyConfigs);
                }
            } catch (Exception e) {
            }
        }
    }

    private boolean isStrategyNoExpired() {
        // "next" never expires; every other strategy, including none, falls back to isExpired.
        if (TextUtils.equals(activationStrategy, "next")) {
            return true;
        }
        return !isExpired();
    }

    /**
     * 更新拉取配置接口的时间（即接口控频）
     */
    private void updateLastFetchTime() {
        if (isDebug()) {
            return;
        }
        long fetchTimeForMinute = System.currentTimeMillis() / 1000 / 60;
        if (fetchTimeForMinute != lastFetchMinute) {
            // A new minute restarts the count at 1; within the same minute the count set by
            // addRequestCount is kept.
            requestControlCount = 1;
        }
        lastFetchMinute = fetchTimeForMinute;
    }

}
