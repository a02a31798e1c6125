/*
 * Manages the remote configuration of one instance: it builds the request URL, merges custom fetch
 * parameters, stores default values, and turns fetch responses into persisted and in-memory
 * applied configuration. Storage is created lazily by ensureStorage, which must run before
 * handleFetchResult or clearConfig can persist anything, since both return early while storage is
 * null; loadCachedConfig dereferences storage directly. defaultConfig and appliedConfig are
 * guarded by resultLock and filled lazily from storage. Fetch throttling shares currentMinute and
 * fetchCountPerMinute between handleFetchResult and checkFetchFrequency. In debug mode, pull
 * results and failures are sent as tracking events through TRouter, and switchToNormalMode moves
 * the config key between the scheduler's collections.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.utils.LogUtil;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.FetchResponse;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.sp.RemoteConfigStoragePlugin;
import cn.thinkingdata.remoteconfig.task.ConfigKey;
import cn.thinkingdata.remoteconfig.task.RemoteConfigScheduler;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.utils.JsonUtils;
import cn.thinkingdata.remoteconfig.utils.TdLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理单个 TD 实例的远程配置：拉取结果处理、默认参数与本地缓存
 */
public final class RemoteConfigController {

    /**
     * Used only to construct the storage plugin in ensureStorage.
     */
    public final Context context;

    /**
     * TD 实例的初始化参数
     */
    public final TDRemoteConfigSettings settings;

    /**
     * TD 实例
     */
    public final RemoteConfigInstance instance;

    /**
     * Assigned only by buildBaseUrl; it keeps its previous value if the server address fails to
     * parse.
     */
    public String baseUrl;

    /**
     * Volatile so the double-checked null test in ensureStorage sees a fully published instance
     * without taking storageLock.
     */
    public volatile RemoteConfigStoragePlugin storage;
    public final Object storageLock = new Object();

    /**
     * Starts as null, so the first debug result with a default template is reported even when its
     * md5 is an empty string, because TextUtils.equals(null, "") is false.
     */
    public String lastMd5;

    /**
     * Minute index, computed as epoch milliseconds / 1000 / 60, which is compared with the current
     * minute in checkFetchFrequency.
     */
    public long currentMinute;
    /**
     * Reset to 1 in handleFetchResult whenever a result arrives in a new minute;
     * checkFetchFrequency aborts once it exceeds 3 within the same minute.
     */
    public int fetchCountPerMinute = 0;

    /**
     * 自定义拉取参数
     */
    public final HashMap customFetchParams = new HashMap<>();

    /**
     * Bound to the main looper, so posted notifiers run on the UI thread regardless of which
     * thread handles the fetch result.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());

    public final ArrayList<TDRemoteConfig.OnConfigFetchListener> fetchListeners;

    /**
     * 上一次成功拉取远程配置的时间戳，未拉取时为 0
     */
    public long lastPullTime = 0;

    /**
     * 存储默认参数
     */
    public JSONObject defaultConfig;
    /**
     * 已生效的配置
     */
    public JSONObject appliedConfig;
    /**
     * 远程配置生效的策略，为 immediately 时立即生效
     */
    public String activationStrategy;

    /**
     * 调试模式下拉取失败事件仅上报一次
     */
    public static boolean pullFailReported = false;

    /**
     * Absolute expiry in epoch seconds: the fetch time plus the template's expiration period,
     * which defaults to 43200 seconds.
     */
    public long expirationTime;
    
    /**
     * 保护 defaultConfig 和 appliedConfig 的读写
     */
    public final JSONObject resultLock = new JSONObject();

    /**
     * Only stores references; the URL and storage are not prepared here, so buildBaseUrl and
     * ensureStorage must be called separately.
     */
    public RemoteConfigController(Context context, TDRemoteConfigSettings settings, RemoteConfigInstance instance) {
        this.context = context;
        this.settings = settings;
        this.instance = instance;
        this.fetchListeners = new ArrayList<>();
    }

    /**
     * 根据服务器地址构建基础 URL，支持调试模式切换。
     *
     * 该方法会解析当前配置中的服务器地址（{@code settings.serverUrl}），提取协议、主机和端口信息，
     * 并根据调试模式（DEBUG）或正常模式（NON-DEBUG）组装最终用于请求的基础 URL。
     * 若服务器地址格式非法，将打印异常。
     */
    public final void buildBaseUrl() {
        try {
            URL url = new URL(settings.serverUrl);
            baseUrl = url.getProtocol() + "://"
                    + url.getHost()
                    + (url.getPort() > 0 ? ":" + url.getPort() : "");
            // The debug or normal endpoint is chosen from the mode at call time, which is why
            // switchToNormalMode calls this again after changing the mode.
            if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
                baseUrl += "/v1/remote-config/debug";
            } else {
                baseUrl += "/v1/remote-config/get";
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * 合并自定义 fetch 参数到已有参数中。
     *
     * 遍历传入的 JSON 对象 fetchParams，将其中的每个属性值转换为字符串后合并到 customFetchParams 中，
     * 开启日志时输出合并结果。
     *
     * @param fetchParams 要合并的 JSON 参数对象，可为 null。
     */
    public final void mergeCustomFetchParams(JSONObject fetchParams) {
        if (fetchParams != null) {
            try {
                if (customFetchParams != null) {
                    for (Iterator<String> it = fetchParams.keys(); it.hasNext(); ) {
                        String key = it.next();
                        Object value = fetchParams.opt(key);
                        // Null values are skipped; every other value, including nested objects, is
                        // stored as its toString form.
                        if (value != null) {
                            customFetchParams.put(key, value.toString());
                        }
                    }
                }
                if (TdLogger.enabled) {
                    LogUtil.i("TDRemoteConfigSDK", "[ThinkingData] Info: ".concat(String.format("custom fetch params result is %s", customFetchParams)));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 设置默认配置参数并触发配置更新回调。
     *
     * 将传入的 JSON 对象作为默认参数合并到现有配置中，若开启了日志则输出日志，
     * 同时将合并后的配置序列化保存至本地存储，并异步保存配置文件的时间戳。
     *
     * @param jsonObject 待设置的默认参数对象
     */
    public final void setDefaultParams(JSONObject jsonObject) {
        // Storage must exist before loadCachedConfig reads keys 1008 and 1002 from it.
        ensureStorage();
        try {
            synchronized (resultLock) {
                // Loads both cached objects first, so the new defaults merge on top of previously
                // saved defaults instead of replacing them.
                loadCachedConfig();
                JsonUtils.mergeJson(jsonObject, defaultConfig);
                String result = defaultConfig.toString(4);
                if (TdLogger.enabled) {
                    LogUtil.i("TDRemoteConfigSDK", "[ThinkingData] Info: ".concat("set default params success , final result is " + result));
                }
                // The saved string is the date-serialized copy, while the in-memory defaultConfig
                // keeps the original values.
                JSONObject serializeJson = JsonUtils.serializeDates(defaultConfig);
                storage.save(1008, serializeJson.toString());
            }
            // The timestamp save runs outside resultLock on the shared executor after the config
            // string has been written.
            TaskExecutor.getInstance().execute(new ConfigFileTimestampSaver(instance));
        } catch (Exception e) {
        }
    }

    /**
     * 处理获取响应结果的逻辑，包括更新拉取时间、频率计数、缓存配置及调试上报等功能。
     *
     * 该方法负责在配置拉取完成后更新本地缓存，调试模式下在 md5 变化时上报拉取结果，
     * 并在生效策略为立即生效时应用新配置并触发相应的回调。
     *
     * @param response 拉取到的远程配置响应对象，包含原始数据与时间戳
     */
    public final void handleFetchResult(FetchResponse response) {
        // A response without data leaves the pull time, the counters and the cache untouched.
        JSONObject configData = response.data;
        if (configData == null) {
            return;
        }
        // The counter only restarts on a new minute here; within the same minute it is left as it
        // is, and debug mode skips throttling entirely.
        if (settings.mode != TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            long thisMinute = System.currentTimeMillis() / 1000 / 60;
            if (thisMinute != currentMinute) {
                fetchCountPerMinute = 1;
            }
            currentMinute = thisMinute;
        }

        // Updated even when storage is null, so the in-memory pull time can advance without being
        // persisted.
        lastPullTime = response.timestamp;
        if (storage == null) {
            return;
        }
        storage.save(1001, response.timestamp);
        JSONObject configs = configData.optJSONObject("config");
        JSONObject types = configData.optJSONObject("type");

        // activationStrategy is only replaced when templateInfo is present; otherwise the previous
        // strategy decides whether this result is applied below.
        JSONObject templateInfo = configData.optJSONObject("templateInfo");
        long expirationPeriod = 0;
        if (templateInfo != null) {
            activationStrategy = templateInfo.optString("activationStrategy");
            expirationPeriod = templateInfo.optLong("expirationPeriod");
        }
        if (expirationPeriod <= 0) {
            // 默认值如果后台没返回
            expirationPeriod = 43200;
        }
        // Example: at 1000 seconds since epoch with no period returned, the expiry becomes 1000 +
        // 43200 = 44200.
        expirationTime = System.currentTimeMillis() / 1000 + expirationPeriod;

        // The cached object keeps config and type together so that loadCachedConfig can restore
        // typed values on the next start.
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("config", configs);
            jsonObject.put("type", types);
            // Despite the key name, the value stored is the absolute expiry in seconds, and
            // loadCachedConfig reads it back into expirationTime.
            jsonObject.put("expirationPeriod", expirationTime);
            storage.save(1002, jsonObject.toString());
            TaskExecutor.getInstance().execute(new ConfigFileTimestampSaver(instance));
        } catch (Exception exception) {
        }

        // Pull results are reported only in debug mode with the "default" template code, and only
        // when the md5 differs from the last reported one.
        if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG
                && TextUtils.equals(settings.templateCode, "default")) {
            String curMd5 = "";
            if (templateInfo != null) {
                curMd5 = templateInfo.optString("md5");
            }
            if (!TextUtils.equals(lastMd5, curMd5)) {
                // md5 不一致才上报
                String appId = settings.appId;
                try {
                    JSONObject properties = new JSONObject();
                    JSONObject jsonResult = new JSONObject();
                    jsonResult.put("business_type", "2");
                    jsonResult.put("is_pull_success", true);
                    jsonResult.put("ops_config_content", configs);
                    properties.put("#rcc_pull_result", jsonResult);
                    TRouter.getInstance().build("/thinkingdata/analytic").withAction("track")
                            .withString("eventName", "te_ops_client_debug_test")
                            .withString("appId", appId)
                            .withInt("from", 3)
                            .withObject("properties", properties)
                            .withInt("trackDebugType", 2).navigation();
                } catch (Exception e) {
                }
                // Recorded even if building or sending the event threw, so an unchanged md5 is not
                // reported again.
                lastMd5 = curMd5;
            }
        }
        // With any other strategy the new configuration is only written to storage; appliedConfig
        // and the listeners are left unchanged.
        if (TextUtils.equals(activationStrategy, "immediately")) {
            // Typed values are restored in place on configs before the copy, which is the same
            // conversion loadCachedConfig applies to cached data.
            JsonUtils.restoreDates(configs, types);
            synchronized (resultLock) {
                // Replaced with a fresh object rather than merged, so keys missing from the new
                // result disappear from the applied config.
                this.appliedConfig = new JSONObject();
                if (configs != null) {
                    try {
                        JsonUtils.mergeJson(configs, appliedConfig);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }

            // 通知配置已生效
            TDRemoteConfigObservable.getInstance().notifyOnConfigApplySuccess(settings.appId, settings.templateCode, instance.userId);
            // Only the "#strategy_status_map" entry of the config is handed to the success
            // notifier; an absent entry leaves the put with a null value.
            JSONObject resultJson = new JSONObject();
            if (configs != null) {
                try {
                    resultJson.put("strategy_status_map", configs.optJSONObject("#strategy_status_map"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            mainHandler.post(new FetchSuccessNotifier(this, resultJson));
        }
    }

    /**
     * 清除已应用的远程配置。
     *
     * 将当前的远程配置数据重置为空对象，并将本地存储中的远程配置内容置为空，
     * 然后触发异步任务来保存配置文件的时间戳。
     */
    public final void clearConfig() {
        // The in-memory config is cleared even when storage is not yet created; only the
        // persistent copy depends on storage.
        synchronized (resultLock) {
            this.appliedConfig = new JSONObject();
        }
        if (storage == null) {
            return;
        }
        // Writing "{}" makes a later loadCachedConfig parse an empty object, so appliedConfig
        // stays empty and expirationTime reads as 0.
        storage.save(1002, "{}");
        TaskExecutor.getInstance().execute(new ConfigFileTimestampSaver(instance));
    }

    /**
     * 检查配置拉取频率是否超出限制。
     *
     * 该方法用于判断在当前分钟内配置拉取请求的数量是否超过限制。如果超过三次，
     * 则认为是频繁请求，并通过调度器延迟 60 秒后重试；否则允许继续拉取。同时，
     * 在调试模式下不会进行频率检查。
     *
     * @return 如果配置拉取频率过高并应中断请求，则返回 true；否则返回 false。
     */
    public final boolean checkFetchFrequency() {
        // Debug mode is never throttled.
        if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            return false;
        }

        long thisMinute = System.currentTimeMillis() / 1000 / 60;
        boolean needAbort = false;
        // Only counts from the current minute matter; in a new minute no retry is scheduled and
        // the fetch goes ahead.
        if (thisMinute == currentMinute) {
            // Example: with fetchCountPerMinute at 4 in the same minute, needAbort is true and
            // message 3 carrying this config's key is queued for 60 seconds later.
            needAbort = fetchCountPerMinute > 3;
            if (needAbort) {
                TdLogger.info("fetch config too frequently , try again 60s later");
                RemoteConfigScheduler scheduler = RemoteConfigScheduler.getInstance();
                ConfigKey key = new ConfigKey(settings.appId, settings.templateCode);
                Message message = Message.obtain();
                message.what = 3;
                message.obj = key;
                scheduler.handler.sendMessageDelayed(message, 60 * 1000);
            }
        }
        return needAbort;
    }

    /**
     * 切换远程配置为正常模式。
     *
     * 当前仅当配置模式为 DEBUG 时，将其切换为 NORMAL 模式，并重新构建基础 URL，
     * 同时将配置从调度器的调试任务中移除，加入正常拉取任务。
     */
    public final void switchToNormalMode() {
        // A no-op when the mode is already normal, so repeated calls do not schedule anything
        // more.
        if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
            buildBaseUrl();
            RemoteConfigScheduler scheduler = RemoteConfigScheduler.getInstance();
            ConfigKey key = new ConfigKey(settings.appId, settings.templateCode);
            // The key is built fresh from appId and templateCode, so removal and the contains
            // check rely on ConfigKey equality rather than identity.
            scheduler.expiryConfigs.remove(key);
            // Pending messages of type 2 are dropped only when no other config is left in
            // expiryConfigs.
            if (scheduler.expiryConfigs.size() == 0) {
                scheduler.handler.removeMessages(2);
            }
            if (!scheduler.refreshConfigs.contains(key)) {
                // The flag is set before the key is added to refreshConfigs.
                key.needsRefresh = false;
                scheduler.refreshConfigs.add(key);
                // 尚无待处理的正常拉取时，30 秒后拉取
                if (!scheduler.handler.hasMessages(1)) {
                    // An already queued message of type 1 is left as it is, and this key is served
                    // by it instead of a new one.
                    scheduler.handler.sendEmptyMessageDelayed(1, 30000);
                }
            }
        }
    }

    /**
     * 在调试模式下上报拉取远程配置失败的事件。
     *
     * 如果当前为调试模式且尚未上报失败，则通过路由发送一个跟踪事件。
     * 该事件包含失败原因码、是否成功拉取等信息。
     *
     * @param failCode 拉取失败的原因码
     */
    public final void reportPullFailure(int failCode) {
        if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            // The flag is static, so after any controller reports a failure, no controller in the
            // process reports another until the flag is reset.
            if (!pullFailReported) {
                pullFailReported = true;
                String appId = settings.appId;
                try {
                    JSONObject properties = new JSONObject();
                    JSONObject jsonResult = new JSONObject();
                    jsonResult.put("business_type", "1");
                    jsonResult.put("is_pull_success", false);
                    jsonResult.put("pull_fail_code", failCode);
                    properties.put("#rcc_pull_result", jsonResult);
                    TRouter.getInstance().build("/thinkingdata/analytic").withAction("track")
                            .withString("eventName", "te_ops_client_debug_test")
                            .withString("appId", appId)
                            .withInt("from", 3)
                            .withObject("properties", properties)
                            .withInt("trackDebugType", 2).navigation();
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * 确保存储插件实例已初始化。
     *
     * 如果当前存储插件（storage）为空，则通过同步块创建新的 RemoteConfigStoragePlugin 实例，
     * 并关联到当前的应用 ID 和模板编码。该方法保证线程安全，并且只会创建一次存储插件。
     */
    public final void ensureStorage() {
        // The first check avoids taking the lock once storage exists; the second one, inside the
        // lock, stops two threads from each creating a plugin.
        if (storage == null) {
            synchronized (storageLock) {
                if (storage == null) {
                    storage = new RemoteConfigStoragePlugin(context, settings.appId, settings.templateCode);
                }
            }
        }
    }

    /**
     * 加载缓存的远程配置信息到当前对象中。
     *
     * 如果默认配置或已应用的配置尚未初始化，则从本地存储中读取相应的缓存数据，
     * 并通过 JsonUtils 工具类进行解析和合并操作。若读取失败，则忽略异常，仅创建空对象。
     */
    public final void loadCachedConfig() {
        // Each cache is read only while its field is null, so later calls keep the in-memory
        // objects and do not re-read storage.
        if (defaultConfig == null) {
            defaultConfig = new JSONObject();
            // A missing or unparsable cache makes the JSONObject constructor throw; the exception
            // is swallowed and the field stays an empty object.
            String defaultCache = (String) storage.get(1008);
            try {
                JSONObject remoteConfigJson = new JSONObject(defaultCache);
                JSONObject configCache = remoteConfigJson.optJSONObject("config");
                JSONObject typeCache = remoteConfigJson.optJSONObject("type");

                JsonUtils.restoreDates(configCache, typeCache);
                if (configCache != null) {
                    JsonUtils.mergeJson(configCache, defaultConfig);
                }
            } catch (Exception ignored) {
            }
        }
        // Not synchronized itself; setDefaultParams calls it while holding resultLock.
        if (appliedConfig == null) {
            appliedConfig = new JSONObject();
            String cache = (String) storage.get(1002);
            try {
                JSONObject remoteConfigJson = new JSONObject(cache);
                JSONObject configCache = remoteConfigJson.optJSONObject("config");
                JSONObject typeCache = remoteConfigJson.optJSONObject("type");

                // Missing in the cache yields 0, leaving expirationTime at zero.
                expirationTime = remoteConfigJson.optLong("expirationPeriod");

                JsonUtils.restoreDates(configCache, typeCache);
                if (configCache != null) {
                    JsonUtils.mergeJson(configCache, appliedConfig);
                }
            } catch (Exception ignored) {
            }
        }
    }
}
