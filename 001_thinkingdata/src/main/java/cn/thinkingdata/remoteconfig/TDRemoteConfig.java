/*
 * Static entry point that keeps one RemoteConfigManager per appId in the shared
 * RemoteConfigManager.instances map and routes each call to one of them. init registers a manager,
 * makes the first registered appId the default, and queues a ConfigInitTask for the template.
 * Later calls find the manager through RemoteConfigManager.getInstance. The short overloads pass
 * an empty appId and template code. Each call then picks a template and either acts under that
 * template's locks or queues work on the TaskExecutor singleton. Client parameters skip the
 * managers: they live in the ValueStore singleton, are read directly under its lock, and are
 * written through queued tasks.
 */
package cn.thinkingdata.remoteconfig;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.remoteconfig.core.ConfigFileTimestampTask;
import cn.thinkingdata.remoteconfig.core.ConfigInitTask;
import cn.thinkingdata.remoteconfig.core.FetchParamsUpdater;
import cn.thinkingdata.remoteconfig.core.LocalConfigLoader;
import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.core.RemoveFetchParamTask;
import cn.thinkingdata.remoteconfig.core.TDObject;
import cn.thinkingdata.remoteconfig.core.TemplateConfig;
import cn.thinkingdata.remoteconfig.task.IncrementTask;
import cn.thinkingdata.remoteconfig.task.RemoveKeyTask;
import cn.thinkingdata.remoteconfig.task.SaveJsonTask;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.task.ValueStore;
import cn.thinkingdata.remoteconfig.utils.JsonUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLog;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class TDRemoteConfig {
    /**
     * 设置日志开关
     *
     * @param canLog true : 打印， false：不打印
     */
    public static void enableLog(boolean canLog) {
        // This is a static flag, so it turns logging on or off for every appId at once.
        RemoteConfigLog.enabled = canLog;
    }

    /**
     * 初始化
     *
     * @param context   context
     * @param appId     云控平台应用的ID
     * @param serverURL 云控平台应用的请求地址
     */
    public static void init(Context context, String appId, String serverURL) {
        // Only appId and serverUrl are filled here; templateCode and mode are left unset on this
        // object.
        TDRemoteConfigSettings options = new TDRemoteConfigSettings();
        options.appId = appId;
        options.serverUrl = serverURL;
        init(context, options);
    }

    /**
     * 初始化
     *
     * @param context  Context
     * @param settings 初始化参数
     */
    public static void init(Context context, TDRemoteConfigSettings settings) {
        // Locking the instance map makes lookup, creation and registration one step, so two
        // concurrent init calls for the same appId cannot both create a manager.
        synchronized (RemoteConfigManager.instances) {
            TDRemoteConfigSettings copySettings = RemoteConfigUtils.copySettings(settings);
            // If the copy step yields null, or context is null, nothing is registered and no task
            // is queued.
            if (copySettings == null || context == null) {
                return;
            }
            RemoteConfigManager configManager = (RemoteConfigManager) RemoteConfigManager.instances.get(copySettings.appId);
            if (configManager == null) {
                configManager = new RemoteConfigManager(context, copySettings);
                // Only the first appId to be initialised fills defaultAppId; later apps leave it
                // as it is.
                if (TextUtils.isEmpty(RemoteConfigManager.defaultAppId)) {
                    RemoteConfigManager.defaultAppId = copySettings.appId;
                }
                RemoteConfigManager.instances.put(copySettings.appId, configManager);

                // Storage, the user ID, the cached config and the first fetch all happen in
                // ConfigInitTask on the executor, not on the caller's thread.
                TaskExecutor.getInstance().execute(new ConfigInitTask(configManager, copySettings));

            } else {
                // For an appId that is already known, addTemplate returns false when the template
                // code is already present, so a repeated init with the same code queues no second
                // init task.
                boolean addSuccess = configManager.configStore.addTemplate(copySettings);
                if (addSuccess) {
                    TaskExecutor.getInstance().execute(new ConfigInitTask(configManager, copySettings));
                }
            }
        }
    }

    /**
     * 清除本地默认值
     * 注意：
     * - 该接口适用于SDK处于初始化状态下的调用，若当前传入的 appId 为未初始化状态，默认不做任何处理
     *
     */
    public static void clearDefaultValues() {
        // Delegates with an empty appId and leaves the choice of manager to
        // RemoteConfigManager.getInstance.
        TDRemoteConfig.clearDefaultValues("");
    }


    /**
     * 清除本地默认值
     * 注意：
     * - 该接口适用于SDK处于初始化状态下的调用，若当前传入的 appId 为未初始化状态，默认不做任何处理
     *
     * @param appId 应用ID
     */
    public static void clearDefaultValues(String appId) {
        RemoteConfigManager configManager = RemoteConfigManager.getInstance(appId);
        if (configManager == null) {
            return;
        }
        // Only the template stored for an empty code is cleared, and getTemplate resolves an empty
        // code to the entry registered as "default".
        TemplateConfig config = configManager.configStore.getTemplate("");
        if (config == null) {
            return;
        }
        // Storage has to exist before the save below writes through config.storage.
        config.initStorage();
        try {
            synchronized (config.defaultsLock) {
                // The defaults are loaded before they are overwritten, so storage is initialised
                // and later readers see the cleared state.
                config.loadCachedConfig();
                // The defaults are replaced in memory with an empty object, and "{}" is then saved
                // under slot 1008, so a reload sees the same cleared state.
                config.defaultConfig = new JSONObject();
                RemoteConfigLog.info("clear default params success");
                config.storage.save(1008, "{}");
            }
            // The preferences file has just been written, so its modification-time fingerprint is
            // refreshed. Without this, the check in RemoteConfigClient.initialize would report
            // this write as a mismatch.
            TaskExecutor.getInstance().execute(new ConfigFileTimestampTask(config.client));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 设置本地默认值
     *
     * @param fileName JSON文件名称
     */
    public static void setDefaultValues(String fileName) {
        TDRemoteConfig.setDefaultValues(fileName, "");
    }


    /**
     * 设置本地默认值
     * 注意：
     * - 该接口适用于SDK处于初始化状态下的调用，若当前传入的 appId 为未初始化状态，默认不做任何处理
     *
     * @param fileName JSON文件名称
     * @param appId    应用ID
     */
    public static void setDefaultValues(String fileName, String appId) {
        RemoteConfigManager configManager = RemoteConfigManager.getInstance(appId);
        if (configManager == null) {
            return;
        }
        // Loading the JSON file is queued on the executor. A null fileName or a missing default
        // template does nothing.
        TemplateConfig config = configManager.configStore.getTemplate("");
        if (fileName != null && config != null) {
            TaskExecutor.getInstance().execute(new LocalConfigLoader(configManager, config, fileName));
        }
    }


    /**
     * 设置本地静默默认值
     *
     * @param data 数据
     */
    public static void setDefaultValues(JSONObject data) {
        TDRemoteConfig.setDefaultValues(data, "");
    }


    /**
     * 设置本地静默默认值
     * 注意：
     * - 该接口适用于SDK处于初始化状态下的调用，若当前传入的 appId 为未初始化状态，默认不做任何处理
     *
     * @param data  数据
     * @param appId 应用ID
     */
    public static void setDefaultValues(JSONObject data, String appId) {
        RemoteConfigManager configManager = RemoteConfigManager.getInstance(appId);
        if (configManager == null) {
            return;
        }
        TemplateConfig config = configManager.configStore.getTemplate("");
        if (config != null) {
            // Unlike the file variant, this calls into the template directly instead of queuing a
            // task.
            config.setDefaultParams(data);
        }
    }


    /**
     * 设置自定义拉取参数
     * 注意：
     * - 该接口适用于SDK处于初始化状态下的调用，若当前传入的 appId 为未初始化状态，默认不做任何处理
     *
     * @param customFetchParams 自定义拉取参数
     */
    public static void setCustomFetchParams(JSONObject customFetchParams) {
        setCustomFetchParams(customFetchParams, "", "");
    }

    /**
     * 设置自定义拉取参数
     * 注意：
     * - 该接口适用于SDK处于初始化状态下的调用，若当前传入的 appId 为未初始化状态，默认不做任何处理
     *
     * @param customFetchParams 自定义拉取参数
     * @param appId             应用ID
     * @param templateCode      模板
     */
    public static void setCustomFetchParams(JSONObject customFetchParams, String appId, String templateCode) {
        RemoteConfigManager configManager = RemoteConfigManager.getInstance(appId);
        if (configManager == null) {
            return;
        }
        // Here the template code is honoured, unlike the default-value methods, which always use
        // the template for an empty code.
        TemplateConfig config = configManager.configStore.getTemplate(templateCode);
        if (config != null) {
            // The update is queued on the executor rather than applied on the caller's thread.
            TaskExecutor.getInstance().execute(new FetchParamsUpdater(config, customFetchParams));
        }
    }


    /**
     * 移除自定义配置参数中的某个参数
     *
     * @param key 参数的key
     */
    public static void removeCustomFetchParam(String key) {
        removeCustomFetchParam(key, "", "");
    }

    /**
     * 移除自定义配置参数中的某个参数
     *
     * @param key          参数的key
     * @param appId        应用ID
     * @param templateCode 模板
     */
    public static void removeCustomFetchParam(String key, String appId, String templateCode) {
        RemoteConfigManager configManager = RemoteConfigManager.getInstance(appId);
        if (configManager == null) {
            return;
        }
        TemplateConfig config = configManager.configStore.getTemplate(templateCode);
        if (config != null) {
            // Removal is also queued, so it runs on the executor after any tasks already queued
            // there.
            TaskExecutor.getInstance().execute(new RemoveFetchParamTask(config, key));
        }
    }


    /**
     * 加载云控数据
     * 调用结果：
     * - 配置值缺失时，使用本地的默认数据。
     * 注意：
     * - 若当前传入的 appId 为未初始化状态，返回的对象不包含任何数据
     *
     * @return {@link TDObject}
     */
    public static TDObject getData() {
        return TDRemoteConfig.getData("", "");
    }

    /**
     * 加载云控数据
     * 调用结果：
     * - 配置值缺失时，使用本地的默认数据。
     *
     * @param appId        应用ID
     * @param templateCode 模板
     * @return {@link TDObject}
     */
    public static TDObject getData(String appId, String templateCode) {
        // With no manager, the pair stays null and the TDObject has neither config nor defaults.
        // On such an object, get returns early without applying its fallback, so the typed getters
        // return null.
        RemoteConfigManager configManager = RemoteConfigManager.getInstance(appId);
        Pair<JSONObject, JSONObject> configTemplate = null;
        if (configManager != null) {
            configTemplate = configManager.loadTemplateParams(templateCode);
        }
        return new TDObject(configTemplate);
    }

    /**
     * 拉取服务端的数据
     */
    public static void fetch() {
        TDRemoteConfig.fetch("", "");
    }


    /**
     * 拉取服务端的数据
     * <p>
     * - 该接口适用于SDK处于初始化状态下的调用，若当前传入的 appId 为未初始化状态，默认不做任何处理
     *
     * @param appId        应用ID
     * @param templateCode 模板
     */
    public static void fetch(String appId, String templateCode) {
        // The manager lookup runs inside the task on the executor thread. fetchTemplate gets 1 and
        // true here, while ConfigInitTask passes 3 and false.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                RemoteConfigManager configManager = RemoteConfigManager.getInstance(appId);
                if (configManager != null) {
                    configManager.fetchTemplate(templateCode, 1, true);
                }
            }
        });

    }


    /**
     * 获取当前SDK的版本号
     *
     * @return 版本号
     */
    public static String getSDKVersion() {
        // The same version literal appears in the init log message in ConfigInitTask, so the two
        // should be changed together.
        return "1.2.1";
    }


    /**
     * 添加配置拉取成功的监听
     * 注意：
     * - 该接口适用于SDK处于初始化状态下的调用，若当前传入的 appId 为未初始化状态，默认不做任何处理
     *
     * @param listener 监听器
     */

    public static void addConfigFetchListener(OnConfigFetchListener listener) {
        // This method always targets the manager for an empty appId and its default template; this
        // class offers no per-appId overload for listeners.
        RemoteConfigManager configManager = RemoteConfigManager.getInstance("");
        if (configManager == null) {
            return;
        }
        TemplateConfig config = configManager.configStore.getTemplate("");
        if (config != null && listener != null) {
            // The listener is added under the list's own monitor; any other code that touches
            // fetchListeners should lock the same object.
            synchronized (config.fetchListeners) {
                config.fetchListeners.add(listener);
            }
        }
    }


    /**
     * 添加客户端参数
     * 整个SDK通用的参数
     *
     * @param data 参数
     */
    public static void addClientParams(JSONObject data) {
        ValueStore valueStore = ValueStore.getInstance();
        if (data != null) {
            // Client params are shared by all appIds. Because the save is queued, a
            // getClientParamValueForKey call made right after may not see the new data yet.
            TaskExecutor.getInstance().execute(new SaveJsonTask(valueStore, data));
        }
    }

    /**
     * 移除客户端参数
     * 整个SDK通用的参数
     *
     * @param key 参数key
     */
    public static void removeClientParam(String key) {
        ValueStore valueStore = ValueStore.getInstance();
        if (key != null) {
            TaskExecutor.getInstance().execute(new RemoveKeyTask(valueStore, key));
        }
    }

    /**
     * 客户端累加值的统计
     *
     * @param key   参数key
     * @param value 累加值
     */
    public static void accumulateNum(String key, double value) {
        ValueStore valueStore = ValueStore.getInstance();
        // Null keys and a zero increment are skipped and queue no task.
        if (key != null && value != 0.0) {
            TaskExecutor.getInstance().execute(new IncrementTask(valueStore, key, value));
        }
    }

    /**
     * 获取客户端参数的具体值
     *
     * @param key 参数key
     * @return 参数的value
     */
    public static Object getClientParamValueForKey(String key) {
        ValueStore valueStore = ValueStore.getInstance();
        if (key == null) {
            return null;
        }
        // loadCache runs under the same lock as the read, so the cache is filled before opt looks
        // up the key.
        synchronized (valueStore.lock) {
            valueStore.loadCache();
            return valueStore.cache.opt(key);
        }
    }

    /**
     * 获取所有的客户端参数
     *
     * @return 包含所有参数的JSONObject
     */
    public static JSONObject getClientParams() {
        ValueStore valueStore = ValueStore.getInstance();
        JSONObject result;
        synchronized (valueStore.lock) {
            valueStore.loadCache();
            result = new JSONObject();
            try {
                // The result is a new JSONObject, separate from valueStore.cache. If copyInto
                // throws JSONException, the stack trace is printed and the possibly partial result
                // is still returned.
                JsonUtils.copyInto(valueStore.cache, result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


    /**
     * Instances are registered only through addConfigFetchListener, which stores them in the
     * default template's fetchListeners list.
     */
    public interface OnConfigFetchListener {
        void onFetchSuccess(JSONObject dict);
    }
}
