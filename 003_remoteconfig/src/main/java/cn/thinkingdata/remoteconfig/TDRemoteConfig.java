/*
 * Static entry point that routes each call to a per-appId RemoteConfigCore and, for
 * template-scoped calls, to that core's RemoteConfigController. init creates and registers cores
 * under the lock on RemoteConfigCore.instances, and most other calls only take effect after init
 * for the same appId. Writes such as fetches, default files, custom fetch params and client-param
 * edits are queued on the shared TaskExecutor instead of running on the caller's thread.
 * Client-param reads run inline under ClientValueStore.lock after reloading from storage. When a
 * lookup yields no core or controller, the call quietly returns.
 */
package cn.thinkingdata.remoteconfig;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.remoteconfig.core.ConfigInitTask;
import cn.thinkingdata.remoteconfig.core.ConfigParamsTask;
import cn.thinkingdata.remoteconfig.core.ConfigRemoveTask;
import cn.thinkingdata.remoteconfig.core.LocalConfigLoadTask;
import cn.thinkingdata.remoteconfig.core.RemoteConfigController;
import cn.thinkingdata.remoteconfig.core.RemoteConfigCore;
import cn.thinkingdata.remoteconfig.core.TDObject;
import cn.thinkingdata.remoteconfig.task.ClientValueStore;
import cn.thinkingdata.remoteconfig.task.IncrementClientValueTask;
import cn.thinkingdata.remoteconfig.task.MergeClientValueTask;
import cn.thinkingdata.remoteconfig.task.RemoveClientValueTask;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.utils.JsonUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;
import cn.thinkingdata.remoteconfig.utils.TdLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class TDRemoteConfig {

    /**
     * Sets a global flag on TdLogger, so it affects logging for every appId at once.
     */
    public static void enableLog(boolean enabled) {
        TdLogger.enabled = enabled;
    }

    /**
     * 设置SDK参数初始化配置并初始化参数。
     *
     * @param context   : context
     * @param appId     : appId
     * @param serverUrl : serverUrl
     */
    public static void init(Context context, String appId, String serverUrl) {
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = serverUrl;
        init(context, settings);
    }

    /**
     * 设置SDK参数初始化配置并初始化参数。
     *
     * @param context  : context
     * @param settings : settings
     */
    public static void init(Context context, TDRemoteConfigSettings settings) {
        // Holding the instances monitor makes the lookup, creation and put one step, so two
        // concurrent init calls for the same appId cannot create two cores.
        synchronized (RemoteConfigCore.instances) {
            // Further steps work on the copy rather than the caller's object; if copying yields
            // null, init does nothing.
            settings = RemoteConfigUtils.copySettings(settings);
            if (settings == null) return;
            if (context == null) return;

            RemoteConfigCore libInstance = RemoteConfigCore.instances.get(settings.appId);
            if (libInstance == null) {
                libInstance = new RemoteConfigCore(context, settings);
                // The first appId to be initialised becomes defaultAppId, and later inits for
                // other appIds leave it unchanged.
                if (TextUtils.isEmpty(RemoteConfigCore.defaultAppId)) {
                    RemoteConfigCore.defaultAppId = settings.appId;
                }
                RemoteConfigCore.instances.put(settings.appId, libInstance);
                TaskExecutor.getInstance().execute(new ConfigInitTask(libInstance, settings));
            } else {
                // For an appId that already has a core, only a template code it has not seen yet
                // gets a new ConfigInitTask; repeating init with the same appId and template
                // queues nothing.
                boolean isNew = libInstance.configInstance.registerTemplate(settings);
                if (isNew) {
                    TaskExecutor.getInstance().execute(new ConfigInitTask(libInstance, settings));
                }
            }
        }
    }

    /**
     * 删除本地保存的默认参数的值。
     */
    public static void clearDefaultValues() {
        // Passes an empty appId, so RemoteConfigCore.getInstance decides which core is used.
        clearDefaultValues("");
    }

    /**
     * 删除本地保存的默认参数的值。
     *
     * @param appId appId
     */
    public static void clearDefaultValues(String appId) {
        RemoteConfigCore libInstance = RemoteConfigCore.getInstance(appId);
        if (libInstance == null) return;
        libInstance.clearDefaultParams();
    }

    /**
     * 设置本地默认参数的值。
     *
     * @param configPath 本地文件路径
     */
    public static void setDefaultValues(String configPath) {
        setDefaultValues(configPath, "");
    }

    /**
     * 设置本地默认参数的值。
     *
     * @param configPath 本地文件路径
     * @param appId      appId
     */
    public static void setDefaultValues(String configPath, String appId) {
        RemoteConfigCore libInstance = RemoteConfigCore.getInstance(appId);
        if (libInstance == null) return;
        if (configPath == null) return;
        // Defaults always go to the template looked up with an empty code, whichever template the
        // caller uses for fetching.
        RemoteConfigController controller = libInstance.configInstance.getTemplate("");
        if (controller == null) return;
        // The file at configPath is read by LocalConfigLoadTask on the executor thread, not during
        // this call.
        TaskExecutor.getInstance().execute(new LocalConfigLoadTask(libInstance, configPath, controller));
    }

    /**
     * 设置json类型的参数的值。
     *
     * @param defaultValue defaultValue
     */
    public static void setDefaultValues(JSONObject defaultValue) {
        setDefaultValues(defaultValue, "");
    }

    /**
     * 设置json类型的参数的值。
     *
     * @param defaultValue defaultValue
     * @param appId        appId
     */
    public static void setDefaultValues(JSONObject defaultValue, String appId) {
        RemoteConfigCore libInstance = RemoteConfigCore.getInstance(appId);
        if (libInstance == null) return;
        RemoteConfigController controller = libInstance.configInstance.getTemplate("");
        if (controller == null) return;
        // Unlike the file overload, the JSON defaults are applied at once on the caller's thread.
        controller.setDefaultParams(defaultValue);
    }

    /**
     * 设置自定义的拉取参数。
     *
     * @param customParams customParams
     */
    public static void setCustomFetchParams(JSONObject customParams) {
        setCustomFetchParams(customParams, "", "");
    }

    /**
     * 设置自定义的拉取参数。
     *
     * @param customParams customParams
     * @param appId        appId
     * @param templateCode templateCode
     */
    public static void setCustomFetchParams(JSONObject customParams, String appId, String templateCode) {
        RemoteConfigCore libInstance = RemoteConfigCore.getInstance(appId);
        if (libInstance == null) return;
        // An empty templateCode makes getTemplate fall back to the template stored under
        // "default".
        RemoteConfigController controller = libInstance.configInstance.getTemplate(templateCode);
        if (controller == null) return;
        // The params are merged by ConfigParamsTask on the executor, so they are not yet in place
        // when this method returns.
        TaskExecutor.getInstance().execute(new ConfigParamsTask(controller, customParams));
    }

    /**
     * 删除自定义参数。
     *
     * @param key key
     */
    public static void removeCustomFetchParam(String key) {
        removeCustomFetchParam(key, "", "");
    }

    /**
     * 删除自定义参数。
     *
     * @param key          key
     * @param appId        appId
     * @param templateCode templateCode
     */
    public static void removeCustomFetchParam(String key, String appId, String templateCode) {
        RemoteConfigCore libInstance = RemoteConfigCore.getInstance(appId);
        if (libInstance == null) return;
        RemoteConfigController controller = libInstance.configInstance.getTemplate(templateCode);
        if (controller == null) return;
        // The key is removed later on the executor; a null key is passed through to
        // ConfigRemoveTask unchecked.
        TaskExecutor.getInstance().execute(new ConfigRemoveTask(controller, key));
    }

    /**
     * 读取 TDObject 对象中的数据，使用默认appId,templateCode读取,示例代码：
     * <pre>
     * TDObject data = TDRemoteConfig.getData();
     * TDObject person = data.get("person");
     * TDObject hobby = person.get("hobby");
     * TDObject clothing = hobby.get("clothing");
     * String pant = clothing.get(0).stringValue();
     * </pre>
     */
    public static TDObject getData() {
        return getData("", "");
    }

    /**
     * 读取 TDObject 对象中的数据，示例代码：
     * <pre>
     * TDObject data = TDRemoteConfig.getData();
     * TDObject person = data.get("person");
     * TDObject hobby = person.get("hobby");
     * TDObject clothing = hobby.get("clothing");
     * String pant = clothing.get(0).stringValue();
     * </pre>
     *
     * @param appId        appId
     * @param templateCode templateCode
     */
    public static TDObject getData(String appId, String templateCode) {
        // With no core the pair stays null, and the returned TDObject then yields null from every
        // typed accessor and "" from configValue.
        RemoteConfigCore libInstance = RemoteConfigCore.getInstance(appId);
        Pair<JSONObject, JSONObject> template = null;
        if (libInstance != null) {
            template = libInstance.getCachedConfig(templateCode);
        }
        return new TDObject(template);
    }

    /**
     * 拉取最新配置。
     */
    public static void fetch() {
        fetch("", "");
    }

    /**
     * 拉取最新配置。
     *
     * @param appId        appId
     * @param templateCode templateCode
     */
    public static void fetch(String appId, String templateCode) {
        // No core check happens here; RemoteConfigFetchTask resolves the appId on the executor
        // thread and drops the request if no core exists by then.
        TaskExecutor.getInstance().execute(new RemoteConfigFetchTask(appId, templateCode));
    }

    /**
     * 添加拉取监听。
     *
     * @param listener listener
     */
    public static void addConfigFetchListener(OnConfigFetchListener listener) {
        // Listeners can only be attached to the default template of the core returned for an empty
        // appId.
        RemoteConfigCore libInstance = RemoteConfigCore.getInstance("");
        if (libInstance == null) return;
        RemoteConfigController controller = libInstance.configInstance.getTemplate("");
        if (controller == null) return;
        // The null check comes after the lookups, so a null listener simply returns once a
        // controller is found.
        if (listener == null) return;
        // The listener list is shared with the fetch path, so additions hold its monitor.
        synchronized (controller.fetchListeners) {
            controller.fetchListeners.add(listener);
        }
    }

    public interface OnConfigFetchListener {
        void onFetchSuccess(JSONObject data);
    }

    /**
     * 获取sdk版本
     */
    public static String getSDKVersion() {
        return BuildConfig.SDK_VERSION_NAME;
    }

    /**
     * 添加自定义上报的参数
     *
     * @param params 参数
     */
    public static void addClientParams(JSONObject params) {
        ClientValueStore store = ClientValueStore.getInstance();
        if (params == null) return;
        // The merge runs later on the executor; a null params object is rejected before anything
        // is queued.
        TaskExecutor.getInstance().execute(new MergeClientValueTask(store, params));
    }

    /**
     * 删除自定义上报的参数
     *
     * @param key 参数名
     */
    public static void removeClientParam(String key) {
        ClientValueStore store = ClientValueStore.getInstance();
        if (key == null) return;
        TaskExecutor.getInstance().execute(new RemoveClientValueTask(store, key));
    }

    /**
     * 累加自定义参数
     *
     * @param key 参数名
     * @param num 累加值
     */
    public static void accumulateNum(String key, double num) {
        ClientValueStore store = ClientValueStore.getInstance();
        // A zero increment changes nothing, so it is dropped instead of queued.
        if (key == null || num == 0.0) return;
        TaskExecutor.getInstance().execute(new IncrementClientValueTask(store, key, num));
    }

    /**
     * 根据key获取自定义上报的参数的值
     *
     * @param key 自定义后台配置的参数的名字
     * @return 参数值
     */
    public static Object getClientParamValueForKey(String key) {
        ClientValueStore store = ClientValueStore.getInstance();
        if (key == null) return null;
        // Reloading from storage inside the lock means the value read reflects what is stored, and
        // no queued task can change data halfway through the read.
        synchronized (store.lock) {
            store.loadFromStorage();
            return store.data.opt(key);
        }
    }

    /**
     * 获取自定义配置
     *
     * @return JSONObject
     */

    public static JSONObject getClientParams() {
        ClientValueStore store = ClientValueStore.getInstance();
        JSONObject result;
        synchronized (store.lock) {
            store.loadFromStorage();
            // A new JSONObject is filled instead of handing out store.data itself; if the merge
            // throws, the partly filled result is still returned.
            result = new JSONObject();
            try {
                JsonUtils.mergeJson(store.data, result);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }


}
